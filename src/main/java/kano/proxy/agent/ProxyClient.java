/*
 * Serves one client connection of the local agent, handling its HTTP requests in a loop and
 * forwarding them over an upstream connection taken from ConnectionPool. run parses each request
 * line into a RequestInfo and calls connectUpstream to reach the configured server directly or
 * through an HTTP proxy. A CONNECT request then becomes a tunnel of two StreamPipe threads; any
 * other request gets a KPROXY_CONNECT preamble, is relayed upstream, and has its reply relayed
 * back. The fields hold the per-connection streams, the current headers and request, and the
 * pipes, and onClose, called back by the pipes, closes both sides. Protocol failures are turned
 * into an HTTP error page or redirect written to the client.
 */
package kano.proxy.agent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import kano.proxy.http.CloseListener;
import kano.proxy.http.ConnectionPool;
import kano.proxy.http.DebugInputStream;
import kano.proxy.http.DebugOutputStream;
import kano.proxy.http.HttpHeaders;
import kano.proxy.http.HttpUtils;
import kano.proxy.http.PooledConnection;
import kano.proxy.http.StreamPipe;

public final class ProxyClient implements Runnable, CloseListener
{
    private Socket socket= null;

    /**
     * Non-null only while a request holds a pooled connection; it is set back to null after
     * release, so the next connectUpstream asks the pool again in proxy mode.
     */
    private PooledConnection connection= null;

    /**
     * Upstream server port, used both in the CONNECT line sent through a proxy and for a direct
     * pool connection.
     */
    private int port= 443;

    private HttpHeaders headers= null;

    private InputStream clientIn= null;

    private OutputStream clientOut= null;

    private InputStream serverIn= null;

    private OutputStream serverOut= null;

    private RequestInfo request= null;

    private StreamPipe senderBridge= null;

    private StreamPipe receiverBridge= null;

    /**
     * Passed to the pool for direct connections; when true, a newly opened proxied connection is
     * upgraded to TLS after the proxy grants the CONNECT.
     */
    private boolean retry= true;

    public ProxyClient(Socket s)
    {
        socket= s;
    }

    @Override
    public void run()
    {
        // Declared outside the loop and reassigned for each request, so it holds the host of the
        // request being parsed.
        String myHost= "";
        try
        {
            java.util.logging.Logger.getLogger(getClass().getName()).info("ProxyClient started");
            clientIn= new DebugInputStream("CLI", socket.getInputStream());
            clientOut= new DebugOutputStream("CLO", socket
                        .getOutputStream());
            while (true)
            {
                // Each pass reads one request's header block; readHeaders rethrows end of stream,
                // which ends the loop through the generic catch.
                headers= HttpUtils.readHeaders(clientIn);
                request= new RequestInfo();
                String requestLine= headers.getRequestLine();
                String tmp= requestLine.trim();
                int firstSpace= tmp.indexOf(' ');
                int secondSpace= tmp.indexOf(' ', firstSpace + 1);
                myHost= tmp.substring(firstSpace + 1, secondSpace);
                request.method= requestLine.substring(0, firstSpace)
                            .toUpperCase();
                request.path= requestLine.substring(secondSpace + 1).trim();
                if (!request.method.equals("CONNECT"))
                {
                    int schemeEnd= myHost.indexOf("//");
                    if (schemeEnd >= 0) myHost= myHost.substring(schemeEnd + 2);
                    int firstSlash= myHost.indexOf("/");
                    if (firstSlash >= 0)
                    {
                        myHost= myHost.substring(0, firstSlash);
                    }
                }
                request.host= myHost;
                // WE CONNECT
                this.connectUpstream();
                // A CONNECT becomes a tunnel. The preamble carries the credentials and the target,
                // and the server's one-line reply is checked. The client then gets a 200 line
                // built from its own version text, and two daemon pipes copy bytes in each
                // direction. break ends run while the pipes keep going.
                if (request.method.equals("CONNECT"))
                {
                    serverOut
                                .write(("KPROXY_CONNECT_TUNNEL@"
                                            + ProxyAgentController
                                                        .getInstance().getCredentials()
                                            + " "
                                            + request.host + "\r\n")
                                            .getBytes());
                    serverOut.flush();
                    this.readConnectResponse();

                    clientOut.write((request.path + " 200 Connection established\r\n")
                                .getBytes());
                    clientOut.write("\r\n".getBytes());
                    clientOut.flush();
                    serverOut.flush();
                    // The receiver pipe is started before the sender exists, which is why onClose
                    // checks senderBridge for null.
                    receiverBridge= new StreamPipe("Receiver agent",
                                serverIn, clientOut, this);
                    Thread t= new Thread(receiverBridge);
                    t.setDaemon(true);
                    t.start();
                    senderBridge= new StreamPipe("Sender agent",
                                clientIn, serverOut, this);
                    t= new Thread(senderBridge);
                    t.setDaemon(true);
                    t.start();
                    break;
                }
                else
                {

                    java.util.logging.Logger.getLogger(getClass().getName()).info(
                        "send request Connection " + connection);
                    // Sending request
                    this.sendConnect();
                    java.util.logging.Logger.getLogger(getClass().getName()).info(
                                "send response Connection " + connection);
                    // forwardResponse reports whether the reply asked for the connection to close.
                    // If relaying fails, the upstream connection is closed and the request is sent
                    // once more on a new one; a second failure goes to the outer handlers.
                    boolean doCloseClient= false;
                    try
                    {
                        doCloseClient= forwardResponse();
                    }
                    catch (Exception ex)
                    {
                        try
                        {
                            connection.close();
                        }
                        catch (Exception e)
                        {}
                        this.connectUpstream();
                        this.sendConnect();
                        doCloseClient= forwardResponse();
                    }
                    java.util.logging.Logger.getLogger(getClass().getName()).info(
                        "end send response Connection "
                                    + connection);
                    // Devolvemos la conexión
                    ConnectionPool.getInstance().release(connection);
                    java.util.logging.Logger.getLogger(getClass().getName()).info(
                        "released Connection " + connection);
                    // Clearing the field after release makes the next request ask the pool again
                    // rather than reuse the released connection.
                    connection= null;
                    java.util.logging.Logger.getLogger(getClass().getName()).info(
                        "nulled Connection " + connection);
                    // When the reply was marked to close, the client socket is closed and run ends
                    // without updating credentials.
                    if (doCloseClient)
                    {
                        try
                        {
                            socket.close();
                            return;
                        }
                        catch (Exception e)
                        {
                            return;
                        }
                    }
                    // Each completed request passes its headers to the update manager, so it keeps
                    // the latest User-Agent and Proxy-Authorization values; exceptions here are
                    // ignored so that they do not end the client loop.
                    try
                    {
                        ProxyAgentController.getInstance()
                                    .getUpdateManager().updateCredentials(headers);

                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (kano.proxy.http.ProxyException e)
        {
            // A ProxyException from the http package, raised while reaching the upstream, is
            // answered with a 407 page sent as a single chunk, and the user is shown a
            // configuration warning.
            try
            {
                final SimpleDateFormat sdf=
                            new SimpleDateFormat(
                                        "EEE, dd MMM yyyy HH:mm:ss z");
                String errorResponse=
                            "HTTP/1.1 407 Forbidden\r\nServer: KPSB1.0\r\n"
                                        + "Transfer-Encoding: chunked\r\n"
                                        + "Date: "
                                        + (sdf
                                                    .format(new Date()))
                                        + "\r\n" + "Connection: close\r\n"
                                        + "\r\n";
                String cuerpo=
                            readResource("/resources/connectionerror.html");
                ProxyAgentController
                            .getInstance()
                            .showMessage(
                                        "Tunnelo Agent: Unable to connect to Tunnelo Server",
                                        "Please, check your Tunnelo Agent configuration.\n"
                                                    + "If you can't fix the problem, please,"
                                                    + " check the Tunnelo forum or send an email to support@tunnelo.example,"
                                                    + " we will help you to make it work.",
                                        true);
                // The chunk size line is the body length in hex, so a 300-character page gives
                // "12c". The body and the zero-length final chunk follow it.
                errorResponse= errorResponse + Integer.toHexString(cuerpo.length()) + "\r\n" + cuerpo
                        + "\r\n0\r\n\r\n";
                InputStream in =
                            new ByteArrayInputStream(errorResponse
                                        .getBytes());
                // The canned response is parsed and relayed like an upstream reply, so its chunked
                // header selects the chunk relay for the body.
                HttpUtils.relayRequest(false, in, clientOut, null);
                clientOut.flush();

            }
            catch (Exception e2)
            {
                java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            "Error sending connection error", e2);
            }
            // The two closes are attempted separately, so a failure or a null connection on one
            // does not skip the other.
            try
            {
                socket.close();
            }
            catch (Exception e2)
            {}
            try
            {
                connection.close();
            }
            catch (Exception e2)
            {}
        }
        catch (ProxyException e)
        {
            // This is the agent's own ProxyException, thrown by readConnectResponse with the
            // reason text from the server's FAIL line.
            String msg= e.getMessage();
            try
            {
                // The %1s placeholder receives the redirect location; the body is only the empty
                // final chunk.
                String redirect=
                            "HTTP/1.0 302 Moved Temporarily\r\nServer: KPSB1.0\r\n"
                                        + "Location: %1s\r\n"
                                        + "Transfer-Encoding: chunked\r\n"
                                        + "Date: "
                                        + (new SimpleDateFormat(
                                                    "EEE, dd MMM yyyy HH:mm:ss z")
                                                    .format(new Date()))
                                        + "\r\n"
                                        + "Connection: close\r\n"
                                        + "\r\n0\r\n\r\n";
                // "KPSB-Login" redirects to a login page and reports bad credentials.
                // "KPSB-Access" redirects to an upgrade page and reports the usage limit; for the
                // login "*testuser" that page's address carries no credentials.
                if (msg.equals("KPSB-Login"))
                {
                    redirect=
                                String
                                            .format(
                                                        redirect,
                                                        "http://tunnelo.example/kpagentlogin.jsp");
                    ProxyAgentController
                                .getInstance()
                                .showMessage(
                                            "Tunnelo Agent: Invalid login/password",
                                            "Please, check your login data.\n"
                                                        + "If you don't have an account, please, visit tunnelo.example and create it.\n\n"
                                                        + "You will be able to surf Tunnelo site without a valid account to fix the problem.",
                                            true);
                }
                else if (msg.equals("KPSB-Access"))
                {
                    String delegate=
                                String
                                            .format(
                                                        "http://tunnelo.example/submit.jsp?action=LoginJSPAction&login=%s&passwd=%s&page=upgrade2.jsp",
                                                        ProxyAgentController
                                                                    .getInstance()
                                                                    .getLogin(),
                                                        ProxyAgentController
                                                                    .getInstance()
                                                                    .getPassword());
                    if (ProxyAgentController.getInstance()
                                .getLogin().equals("*testuser"))
                    {
                        delegate=
                                    String.format(
                                                "http://tunnelo.example/upgrade2.jsp");
                    }
                    redirect= String.format(redirect, delegate);
                    ProxyAgentController
                                .getInstance()
                                .showMessage(
                                            "Tunnelo Agent: Access limit exceeded",
                                            "You have reached the limit to use Tunnelo Agent for free today.\n\n"
                                                        + "Please wait 20 minutes to continue surfing or visit tunnelo.example and purchase"
                                                        + " the premium access to enjoy unlimited use of Tunnelo.\n\n"
                                                        + "You are still allowed to surf Tunnelo site freely.",
                                            false);
                }
                // Relayed like a server reply, so the chunked header routes the trailing empty
                // chunk to the client.
                InputStream in= new ByteArrayInputStream(redirect
                            .getBytes());
                HttpUtils.relayRequest(false, in, clientOut, null);
                clientOut.flush();
            }
            catch (Exception e2)
            {
                java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            "Error sending redirect", e2);
            }
            try
            {
                socket.close();
            }
            catch (Exception e2)
            {}
            try
            {
                connection.close();
            }
            catch (Exception e2)
            {}
        }
        catch (Exception ecx)
        {
            // Any other failure, including end of stream from the client, ends this client by
            // closing both sides.
            ecx.printStackTrace();
            try
            {
                socket.close();
            }
            catch (Exception e)
            {}
            try
            {
                connection.close();
            }
            catch (Exception e)
            {}
            java.util.logging.Logger.getLogger(getClass().getName()).info(
                        "Closing Connection " + connection);
            // headers is null only when the failure came before the first request was read.
            if (headers != null)
            {
                java.util.logging.Logger.getLogger(getClass().getName()).info(
                            "Headers " + headers.toString());
            }
        }
    }

    /**
     * Reads the server's one-line answer to a KPROXY_CONNECT or KPROXY_CONNECT_TUNNEL preamble. A
     * line such as "KPSB: FAIL###KPSB-Login" throws ProxyException("KPSB-Login"), a line starting
     * "KPSB: OK" returns normally, and anything else throws a plain Exception.
     */
    private void readConnectResponse() throws ProxyException,
                Exception
    {
        System.out.println("Leyendo respuesta");
        String buffer= HttpUtils.readLine(serverIn);

        System.out.println("Respuesta leída: " + buffer);
        if (buffer.startsWith("KPSB: FAIL"))
        {
            String[] fail= buffer.split("###");
            throw new ProxyException(fail[1]);
        }
        else if (buffer.startsWith("KPSB: OK"))
        {

        }
        else
        {
            throw new Exception("Protocol error");
        }

    }

    /**
     * Loads a classpath text resource line by line. Each line is prefixed with a newline, so the
     * result starts with "\n" and has no trailing one, and an empty resource gives "".
     */
    private String readResource(final String res) throws IOException
    {
        InputStream in= this.getClass().getResourceAsStream(res);
        BufferedReader reader=
                    new BufferedReader(new InputStreamReader(in));
        String salida= "";
        String line;
        boolean read= true;
        while (read)
        {
            line= reader.readLine();
            if (line == null) read= false;
            else
            salida= salida + "\n" + line;
        }
        reader.close();
        return salida;
    }

    /**
     * Sends the per-request preamble with the credentials and the target host; if the write fails,
     * the connection is reopened once and the preamble written again. The client's request headers
     * and body are relayed upstream only after the server answers OK, using the headers already
     * parsed in run.
     */
    private void sendConnect() throws Exception
    {
        try
        {
            serverOut
                        .write(("KPROXY_CONNECT@"
                                    + ProxyAgentController
                                                .getInstance()
                                                .getCredentials() + " "
                                    + request.host + "\r\n")
                                    .getBytes());
            serverOut.flush();
        }
        catch (Exception e)
        {
            connection.close();
            this.connectUpstream();
            serverOut
                        .write(("KPROXY_CONNECT@"
                                    + ProxyAgentController
                                                .getInstance()
                                                .getCredentials() + " "
                                    + request.host + "\r\n")
                                    .getBytes());
        }
        readConnectResponse();
        // relay writes the saved headers first, then copies the body from the client stream as
        // those headers describe.
        HttpUtils.relay(true, headers, clientIn, serverOut, null);
    }

    /**
     * Returns true when the relayed reply signals that the connection should close.
     */
    private boolean forwardResponse() throws IOException
    {
        return HttpUtils.relayRequest(false, serverIn, clientOut, null);
    }

    /**
     * Makes connection, serverIn and serverOut point at a usable upstream. With a proxy host
     * configured, the pooled proxy connection is reused while the field is set. A newly opened one
     * is first sent CONNECT host:port with the client's version text, plus the client's User-Agent
     * and Proxy-Authorization lines. It then waits for a 200 and is upgraded to TLS. Without a
     * proxy, a pooled direct connection to the current server is opened if it is not already open.
     */
    private void connectUpstream() throws IOException, kano.proxy.http.ProxyException
    {

        if (ProxyAgentController.getInstance().getProxyHost() != null)
        {
            if (connection == null)
                connection=
                            ConnectionPool.getInstance().getConnection(
                                        ProxyAgentController.getInstance()
                                                    .getProxyHost(),
                                        ProxyAgentController
                                                    .getInstance()
                                                    .getProxyPort());
            boolean newConnection= (!connection.isOpen());
            System.out.println("New Connection: " + newConnection);
            if (newConnection) connection.connect();
            serverIn= connection.getInputStream();
            serverOut= connection.getOutputStream();
            if (newConnection)
            {
                // Through the proxy the request line reads like "CONNECT server:443 HTTP/1.1",
                // since request.path holds the client's version token.
                serverOut
                            .write(("CONNECT "
                                        + ProxyAgentController
                                                    .getInstance()
                                                    .getCurrentServerHost()
                                        + ":"
                                        + port
                                        + " "
                                        + request.path + "\r\n")
                                        .getBytes());

                String userAgent=
                            headers.getHeaderLine("user-agent");
                if (userAgent != null)
                {
                    serverOut.write((userAgent + "\r\n").getBytes());
                }

                serverOut.write(("Proxy-Connection: keep-alive" + "\r\n")
                            .getBytes());

                String auth=
                            headers.getHeaderLine("proxy-authorization");
                if (auth != null)
                {
                    serverOut.write((auth + "\r\n").getBytes());
                }
                serverOut.write("\r\n".getBytes());
                serverOut.flush();
                // The tunnel must be granted before any TLS bytes are sent, so the upgrade comes
                // after waitForOk.
                waitForOk();
                if (retry)
                {
                    if (ProxyAgentController.getInstance()
                                .getProxyHost() != null)
                    {
                        connection.upgradeToTls();

                    }
                }
            }
        }
        else
        {
            connection=
                        ConnectionPool.getInstance().getConnection(
                                    ProxyAgentController.getInstance()
                                                .getCurrentServerHost(),
                                    port, retry);
            boolean newConnection= (!connection.isOpen());
            if (newConnection) connection.connect();
        }
        // The streams are read again after the optional upgrade, so later writes use the streams
        // the connection exposes at this point.
        serverIn= connection.getInputStream();
        serverOut= connection.getOutputStream();
    }

    /**
     * Reads proxy replies until one has a status line containing "200". Any other reply, such as a
     * 407 challenge, is relayed to the client, and the client's next request is relayed back to
     * the proxy, so the client can answer the challenge on the same connection.
     */
    private void waitForOk() throws IOException
    {
        HttpHeaders myHeaders;

        String m;

        boolean waiting= true;
        while (waiting)
        {
            myHeaders= HttpUtils.readHeaders(serverIn);
            m= myHeaders.getRequestLine();
            // The test is a substring match on the whole status line, not a parsed status code.
            boolean is200= m.contains("200");
            if (is200) waiting= false;
            if (waiting)
                HttpUtils.relay(true, myHeaders, serverIn, clientOut,
                            null);
            if (waiting)
                HttpUtils
                            .relayResponse(true, false, clientIn, serverOut,
                                        null, null);
        }
    }

    /**
     * Called when either pipe ends. It stops both pipes and closes the client socket and the
     * upstream connection, ignoring errors on each close.
     */
    @Override
    public final void onClose()
    {
        java.util.logging.Logger.getLogger(getClass().getName()).info(
                    "Closing bridge...");
        if (senderBridge != null) senderBridge.stop();
        receiverBridge.stop();
        try
        {
            socket.close();
        }
        catch (Exception e)
        {}
        try
        {
            connection.close();
        }
        catch (Exception e)
        {}

    }

}
