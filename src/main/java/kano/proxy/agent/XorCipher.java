package kano.proxy.agent;

public final class XorCipher
{
    private static final byte KEY= (byte) "KProxyAgent10".hashCode();

    private int counter= 0;

    public final void transformBytes(byte[] where, final int off,
                final int len)
    {
        for (int i= off; i < off + len; i++)
        {
            where[i]= (byte) transformByte(where[i]);
        }
    }

    public final int transformByte(int where)
    {
        counter++;
        return where ^ KEY ^ -counter;
    }
}
