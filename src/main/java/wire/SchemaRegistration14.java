/*
 * Provides a shared ObjectEncoder INSTANCE and, on class initialization, passes F0_2.x the result
 * of o(Payload.class, new Ordinal(1)) with no p levels.
 */
package wire;

public final class SchemaRegistration14 implements encoding.ObjectEncoder {
    /**
     * Set before the static block runs.
     */
    public static final SchemaRegistration14 INSTANCE = new SchemaRegistration14();

    @Override
    public final void encode(Object schemaObject, Object schemaKey) {
        if (schemaObject == null) {
            encoding.EncoderContext context = (encoding.EncoderContext) schemaKey;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        com.horcrux.svg.F0_2.x(com.horcrux.svg.F0_2.o(Payload.class, new Ordinal(1)));
    }
}
