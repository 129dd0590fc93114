/*
 * Provides a shared ObjectEncoder INSTANCE and, when the class is initialized, hands F0_2.x a
 * seven-level nested chain of o and p calls, each o receiving Payload.class.
 */
package wire;

public final class SchemaRegistration7 implements encoding.ObjectEncoder {
    /**
     * Static initializers run in textual order, so this field is assigned before the static block
     * below calls F0_2.x.
     */
    public static final SchemaRegistration7 INSTANCE = new SchemaRegistration7();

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
        Class<Payload> payloadClass6 = Payload.class;
        // Built inside out from o(payloadClass, new Ordinal(1)); each outer level calls p with the
        // next integer, from 2 up to 7, and wraps the result in another o, so seven o calls and
        // six p calls reach x.
        com.horcrux.svg.F0_2.x(com.horcrux.svg.F0_2.o(Payload.class,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass6,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass5,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass4,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass3,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass2,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass, new Ordinal(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }
}
