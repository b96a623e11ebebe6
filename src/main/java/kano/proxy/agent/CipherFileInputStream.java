/*
 * Decrypts bytes read from a file with its own XorCipher, so a file written through
 * CipherFileOutputStream reads back as its original bytes when read from the start. Each read
 * variant passes only the bytes actually returned through the cipher, which keeps its position in
 * step with the file.
 */
package kano.proxy.agent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CipherFileInputStream extends FileInputStream
{
    private XorCipher cipher= new XorCipher();

    public CipherFileInputStream(String file)
                throws FileNotFoundException
    {
        super(file);
    }

    public final int read() throws IOException
    {
        int b= super.read();
        return cipher.transformByte(b);
    }

    public final int read(byte[] b, int off, int len)
                throws IOException
    {
        int red= super.read(b, off, len);
        // At end of stream red is -1, so the transform loop runs zero times and the cipher
        // position does not move.
        cipher.transformBytes(b, off, red);
        return red;
    }

    public final int read(byte[] b) throws IOException
    {
        int red= super.read(b);
        cipher.transformBytes(b, 0, red);
        return red;
    }

}
