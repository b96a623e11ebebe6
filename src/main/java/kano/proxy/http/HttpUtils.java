/*
 * Reads HTTP header blocks and relays one message at a time between streams. readHeaders uses
 * readLine to parse the first line and the name-value headers into an HttpHeaders. relayMessage,
 * reached through relay, relayRequest and relayResponse, picks a body copier from those headers,
 * writes the headers, runs the copier on the calling thread, and reports whether the connection
 * should close. Stream errors surface as the original exceptions, rethrown unchecked.
 */
package kano.proxy.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpUtils
{
    public static final byte[] CRLF= "\r\n".getBytes();

    /**
     * Reads bytes one at a time, mapping each to the char of the same value. Carriage returns are
     * dropped, a line feed ends the line, and the result is trimmed; end of stream before a line
     * feed throws "Connection Closed".
     */
    public static String readLine(InputStream is) {
            boolean readLine= true;
            try
            {
                final StringBuffer sb= new StringBuffer();
                int chari;
                char c;

                while (readLine)
                {
                    chari= is.read();
                    if (chari == -1)
                    {
                        throw new Exception("Connection Closed");
                    }
                    c= (char) chari;
                    if (c != '\n' && c != '\r')
                    {
                        sb.append(c);
                    }
                    else
                    {
                        if (c == '\n')
                        {
                            readLine= false;
                        }
                    }
                }
                return sb.toString().trim();
            }
            catch (Exception e)
            {
                throw HttpUtils.<RuntimeException> sneakyThrow(e);
            }
        }
        
        /*
         * Lee y envía hasta final del stream o error
         */
    public static void relay(boolean chunking, HttpHeaders fromResponse,
                InputStream in, OutputStream out, CloseListener listener)
                throws IOException {
        // The chunking flag is not used, and messages sent this way are always treated as
        // responses, so HTTP/1.0 alone does not mark them for closing.
        relayMessage(true, fromResponse, in, out, listener, null);
    }

    /*
     * @param out2 Stream destiny
    * @return true if connection should be closed, false otherwise
     */
    private static boolean relayMessage(boolean response,
                HttpHeaders headers, InputStream in, OutputStream out2,
                CloseListener listener, OutputStreamSource outgetter)
                throws IOException {

        // Closing is requested by a "close" value in Connection or Proxy-Connection, and, for a
        // message relayed with response false, also by a version other than HTTP/1.1.
        boolean doClose= false;

        String connection= headers.getHeaderValue("connection");
        String proxyConnection= headers.getHeaderValue("proxy-connection");

        if ((connection != null && connection.equalsIgnoreCase("close"))
                    || (proxyConnection != null && proxyConnection.equalsIgnoreCase("close")))
        {
            doClose= true;
        }

        if (!response && !headers.isHttp11())
        {
            doClose= true;
        }

        Runnable r= null;

        // Regreso el contenido
        String len= headers.getHeaderValue("content-length");
        // Choice of body copier: a Content-Length such as 512 gives a fixed copy of 512 bytes, and
        // "chunked" copies chunks. The "chunkedkproxy" marker is decoded and removed from the
        // headers. A closing non-response without a length is chunk-encoded and marked
        // "chunkedkproxy". A closing message whose first line begins "HTTP/" is piped until the
        // stream ends. Otherwise no body is copied.
        if (len == null)
        {
            String enc= headers.getHeaderValue("transfer-encoding");
            if (enc != null && enc.equalsIgnoreCase("chunked"))
            {
                r= new ChunkedRelay(in, out2, listener);
            }
            else if (enc != null && enc.equalsIgnoreCase("chunkedkproxy"))
            {
                r= new ChunkedBodyRelay(in, out2, listener);
                // Header edits here must happen before the headers are serialized below, because
                // that serialization is what gets sent.
                headers.removeHeader("transfer-encoding");
            }
            else if (!response && doClose)
            {
                r= new ChunkedEncoder(in, out2, listener);
                headers.setHeader("transfer-encoding", "chunkedkproxy");
            }
            else if (doClose && headers.getRequestLine().startsWith("HTTP/"))
            {
                // a response relayed as it came, up to the close that ends it
                r= new StreamPipe("relay", in, out2, listener);
            }
        }
        else
        {
            final long contentLength= Long.parseLong(len);
            r= new FixedLengthRelay(in, out2, contentLength, listener);
        }
        boolean done= false;

        // Serialized once, so a retry on a replacement stream sends the same bytes.
        final byte[] headerBytes= headers.toString().getBytes("US-ASCII");

        while (!done)
        {
            try
            {
                out2.write(headerBytes);
                out2.flush();
                done= true;
            }
            catch (Exception e)
            {
                // When a stream source is supplied, a failed header write is retried on a fresh
                // stream from it; without one, the error propagates.
                if (outgetter != null)
                {
                    out2= outgetter.getOutputStream();
                }
                else
                {
                    throw e;
                }
            }
        }

        // Write body if necessary
        if (r != null)
        {
            // The body copy runs synchronously, so this returns only after the whole body has been
            // relayed.
            r.run();
        }

        return doClose;
    }

    /**
     * Reads the next header block from in and relays it with its body; the chunking flag is
     * ignored.
     */
    public static boolean relayRequest(boolean chunking, InputStream in,
                OutputStream out, CloseListener listener) throws IOException {
        HttpHeaders headers= readHeaders(in);
        return relayMessage(false, headers, in, out, listener, null);
    }

    /**
     * Like relayRequest, but treated as a response and with a stream source for retries; the close
     * decision is not returned.
     */
    public static void relayResponse(boolean chunking,
                boolean metodoDelete, InputStream in, OutputStream out,
                CloseListener listener, OutputStreamSource outgetter)
                throws IOException {

        HttpHeaders headers= readHeaders(in);
        relayMessage(true, headers, in, out, listener, outgetter);
    }

    public static HttpHeaders readHeaders(InputStream in) {
            HttpHeaders headers= new HttpHeaders();

            boolean requestLine=true;
            while (true)
            {
                final String linea= HttpUtils.readLine(in);
                // index is the position of the first colon, so "Host: a:80" splits into "Host" and
                // "a:80".
                int index=linea.indexOf(":");                
                // A blank line ends the block; the first non-blank line is stored as the request
                // or status line.
                if (linea.length() == 0)
                {
                break;
                }
                if (!requestLine)
                    headers.addHeader(linea.substring(0, index).trim(), linea.substring(index+1).trim());
                else{
                    headers.setRequestLine(linea);
                    requestLine=false;
                }
            }
            return headers;
        }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

}
