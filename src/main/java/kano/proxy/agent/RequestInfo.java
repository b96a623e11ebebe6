/*
 * Holds what run parsed from one request line; path receives the text after the target, which is
 * the protocol version.
 */
package kano.proxy.agent;

public final class RequestInfo
{
    String method;

    String host;

    String path= "";

    boolean secure= false;
}
