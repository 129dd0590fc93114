/*
 * Abstract sink that subclasses implement to accept a slice of a byte array.
 */
package wire;

public abstract class ByteSink {
    public abstract void write(byte[] bytes, int offset, int length);
}
