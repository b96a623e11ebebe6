/*
 * Reversible keystream cipher for file bytes: byte n of a stream, counted from 1, is XORed with a
 * fixed key byte and with -n. Applying it twice at the same positions restores the input, so a
 * reader and a writer that each start at counter zero undo each other.
 */
package kano.proxy.agent;

public final class XorCipher
{
    /**
     * Only the low eight bits of the string's hash code are kept.
     */
    private static final byte KEY= (byte) "KProxyAgent10".hashCode();

    private int counter= 0;

    public final void transformBytes(byte[] bytes, final int off,
                final int len)
    {
        for (int i= off; i < off + len; i++)
        {
            bytes[i]= (byte) transformByte(bytes[i]);
        }
    }

    public final int transformByte(int b)
    {
        counter++;
        // For the first byte -counter is -1, with all bits set, so the low eight bits of b are
        // inverted as well as XORed with KEY.
        return b ^ KEY ^ -counter;
    }
}
