/*
 * Checked exception carrying the reason code taken from a server FAIL line.
 */
package kano.proxy.agent;

public final class ProxyException extends Exception
{
    public ProxyException(String msg)
    {
        super(msg);
    }
}
