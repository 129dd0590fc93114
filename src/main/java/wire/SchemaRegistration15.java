/*
 * Provides a shared ObjectEncoder INSTANCE and, on class initialization, hands F0_2.x a two-level
 * chain built on Payload.class.
 */
package wire;

public final class SchemaRegistration15 implements encoding.ObjectEncoder {
    /**
     * Assigned first, since static initializers run in textual order.
     */
    public static final SchemaRegistration15 INSTANCE = new SchemaRegistration15();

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
        // The result of o(payloadClass, new Ordinal(1)) goes to p with 2 and is then wrapped in a
        // second o with Payload.class.
        com.horcrux.svg.F0_2.x(com.horcrux.svg.F0_2.o(Payload.class,
                com.horcrux.svg.F0_2.p(com.horcrux.svg.F0_2.o(payloadClass, new Ordinal(1)), 2)));
    }
}
