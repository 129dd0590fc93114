/*
 * Provides a shared ObjectEncoder INSTANCE and, when the class is initialized, hands F0_2.x a
 * six-level nested chain of o and p calls built on Payload.class.
 */
package wire;

public final class SchemaRegistration9 implements encoding.ObjectEncoder {
    /**
     * Static initializers run in textual order, so this field is assigned before the static block
     * below calls F0_2.x.
     */
    public static final SchemaRegistration9 INSTANCE = new SchemaRegistration9();

    @Override
    public final void encode(Object schemaObject, Object schemaKey) {
        if (schemaObject == null) {
            encoding.EncoderContext context = (encoding.EncoderContext) schemaKey;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        Class<Payload> payloadClass = Payload.class;
        Class<Payload> payloadClass2 = Payload.class;
        Class<Payload> payloadClass3 = Payload.class;
        Class<Payload> payloadClass4 = Payload.class;
        Class<Payload> payloadClass5 = Payload.class;
        // Built inside out: o(payloadClass, new Ordinal(1)) first, then p with 2, another o, and
        // so on up to p with 6; every local holds Payload.class.
        com.horcrux.svg.F0_2.x(com.horcrux.svg.F0_2.o(Payload.class,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass5,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass4,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass3,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass2,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass, new Ordinal(1)), 2)), 3)), 4)), 5)), 6)));
    }
}
