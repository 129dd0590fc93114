/*
 * Provides a shared ObjectEncoder INSTANCE and, when the class is first initialized, hands F0_2.x
 * a twelve-level chain of o and p calls, and each o call receives Payload.class.
 */
package wire;

public final class SchemaRegistration11 implements encoding.ObjectEncoder {
    /**
     * Static initializers run in textual order, so this field is set before the static block
     * further down calls F0_2.x.
     */
    public static final SchemaRegistration11 INSTANCE = new SchemaRegistration11();

    @Override
    public final void encode(Object schemaObject, Object schemaKey) {
        if (schemaObject == null) {
            encoding.EncoderContext context = (encoding.EncoderContext) schemaKey;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        // All eleven locals hold Payload.class, and they feed the o calls from the inside outward,
        // starting with payloadClass.
        Class<Payload> payloadClass = Payload.class;
        Class<Payload> payloadClass2 = Payload.class;
        Class<Payload> payloadClass3 = Payload.class;
        Class<Payload> payloadClass4 = Payload.class;
        Class<Payload> payloadClass5 = Payload.class;
        Class<Payload> payloadClass6 = Payload.class;
        Class<Payload> payloadClass7 = Payload.class;
        Class<Payload> payloadClass8 = Payload.class;
        Class<Payload> payloadClass9 = Payload.class;
        Class<Payload> payloadClass10 = Payload.class;
        Class<Payload> payloadClass11 = Payload.class;
        // Read inside out: o(payloadClass, new Ordinal(1)), then p(..., 2), o(payloadClass2, ...),
        // p(..., 3), and so on until p(..., 12) is wrapped in o(Payload.class, ...), whose result
        // goes to x.
        com.horcrux.svg.F0_2.x(com.horcrux.svg.F0_2.o(Payload.class,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass11,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass10,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass9,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass8,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass7,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass6,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass5,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass4,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass3,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass2,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass, new Ordinal(1)), 2)), 3)), 4)), 5)), 6)), 7)), 8)), 9)), 10)),
                11)), 12)));
    }
}
