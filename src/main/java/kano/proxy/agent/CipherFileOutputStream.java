/*
 * Encrypts bytes on their way to a file with its own XorCipher, the counterpart of
 * CipherFileInputStream. Each write variant advances the cipher by the number of bytes written.
 */
package kano.proxy.agent;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CipherFileOutputStream extends FileOutputStream
{
    private XorCipher cipher= new XorCipher();

    public CipherFileOutputStream(String file)
                throws FileNotFoundException
    {
        super(file);
    }

    public final void write(byte[] b, int off, int len)
                throws IOException
    {
        // The caller's array is cloned so that encryption does not alter the buffer it passed in;
        // only off to off+len of the copy is transformed.
        b= b.clone();
        cipher.transformBytes(b, off, len);
        super.write(b, off, len);
    }

    public final void write(byte[] b) throws IOException
    {
        b= b.clone();
        cipher.transformBytes(b, 0, b.length);
        super.write(b);
    }

    public final void write(int b) throws IOException
    {
        super.write(cipher.transformByte(b));
    }
}
