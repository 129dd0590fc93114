/*
 * Provides a shared ObjectEncoder INSTANCE and, on class initialization, hands F0_2.x a
 * three-level chain built on Payload.class.
 */
package wire;

public final class SchemaRegistration5 implements encoding.ObjectEncoder {
    /**
     * Set before the static block below, because static initializers run in order.
     */
    public static final SchemaRegistration5 INSTANCE = new SchemaRegistration5();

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
        // Inside out: o(payloadClass, new Ordinal(1)), then p with 2, o, and p with 3, all wrapped
        // in a final o.
        com.horcrux.svg.F0_2.x(com.horcrux.svg.F0_2.o(Payload.class,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass2,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass, new Ordinal(1)), 2)), 3)));
    }
}
