/*
 * Sends browser requests with curl through the agent on port 4444, on to the account server from
 * standIn() and then to a local origin that echoes each request's method, path and body. It also
 * calls the HttpUtils relay methods directly on in-memory streams. Tests run in name order: job02b
 * and job11 wait for the background update that the first relayed request starts, and the z_ test
 * sorts last because it stops the server. Some tests set login, password or lastNotification on
 * the controller directly and put the guest values back afterwards.
 */
package kano.proxy.agent;

import static kano.proxy.agent.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kano.proxy.http.CloseListener;
import kano.proxy.http.ConnectionPool;
import kano.proxy.http.HttpUtils;
import kano.proxy.http.PooledConnection;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Browser requests through the agent and the KProxy server stand-in to a local origin. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelayTest {
    static ProxyAgentController c;
    static Program standIn;
    /**
     * Base URL of the echo origin, on the free port Harness.origin was given.
     */
    static String origin;

    @BeforeClass
    public static void start() throws Exception {
        c = startAgent();
        standIn = standIn();
        origin = "http://127.0.0.1:" + origin();
    }

    @Test
    public void job02_relaysRequestsAndBodiesOverKeptConnections() throws Exception {
        // Two URLs in one curl run go through the agent one after the other. -d turns a request
        // into a POST with a length, and the forced chunked header makes curl send the body in
        // chunks. In both cases the origin must see the plain body.
        String out = curl(origin + "/a", origin + "/b");
        assertTrue(out, out.contains("GET /a ") && out.contains("GET /b "));
        out = curl("-d", "fixed length body", origin + "/fixed");
        assertTrue(out, out.contains("POST /fixed fixed length body"));
        out = curl("-H", "Transfer-Encoding: chunked", "-d", "chunked body", origin + "/chunked");
        assertTrue(out, out.contains("POST /chunked chunked body"));
    }

    @Test
    public void job02b_connectionToTheServerIsKeptForTheNextRequest() throws Exception {
        // once the background update is done, it no longer moves the focus off the PRO server
        await(() -> Files.exists(Path.of("update/newversion.zip")));
        curl(origin + "/kept");
        // the agent hands connections back to the pool just after curl has the response; the update's closed one may lie on top.
        // Closed ones taken here stay out of the pool, so that they can't bury the open one.
        await(() -> {
            // Each poll takes up to three connections. A closed one is dropped, and the first open
            // one goes back to the pool and ends the wait.
            for (int i = 0; i < 3; i++) {
                PooledConnection taken = ConnectionPool.getInstance().getConnection(c.getCurrentServerHost(), 443, true);
                if (taken.isOpen()) {
                    ConnectionPool.getInstance().release(taken);
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void job02c_relaysTellTheirListenerAndWriteTheHeadAgainOnAFreshStream() throws Exception {
        int[] closed = {0};
        CloseListener listener = () -> closed[0]++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] post = "POST / HTTP/1.1\r\nContent-Length: 2\r\n\r\nhi".getBytes();
        InputStream request = new ByteArrayInputStream(post);
        // relay, relayResponse and relayRequest each tell the listener once, so the count ends at
        // 3.
        HttpUtils.relay(true, HttpUtils.readHeaders(request), request, out, listener);
        HttpUtils.relayResponse(true, false, new ByteArrayInputStream(post), out, listener, null);
        HttpUtils.relayRequest(false, new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes()), out, listener);
        assertEquals(3, closed[0]);

        // Every write to this stream throws. relayResponse then asks the supplier for a fresh
        // stream and writes the request head there again.
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("closed");
            }
        };
        ByteArrayOutputStream fresh = new ByteArrayOutputStream();
        HttpUtils.relayResponse(true, false, new ByteArrayInputStream("GET / HTTP/1.1\r\nHost: h\r\n\r\n".getBytes()), broken, null, () -> fresh);
        assertTrue(fresh.toString(), fresh.toString().startsWith("GET / HTTP/1.1\r\nHost: h"));
    }

    /**
     * Returns what was copied and checks relayRequest's result, which is true when the connection
     * is to close after this response.
     */
    static String relayed(String response, boolean closes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(closes, HttpUtils.relayRequest(false, new ByteArrayInputStream(response.getBytes()), out, null));
        return out.toString();
    }

    @Test
    public void job02d_responsesEndWhereTheirFramingSays() throws Exception {
        InputStream kept = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nokHTTP/1.1 204 No Content\r\n\r\n".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Content-Length 2 lets only "ok" through, so the following 204 response is left in the
        // stream and readLine gets its status line without the CRLF.
        HttpUtils.relayRequest(false, kept, out, null);
        assertTrue(out.toString(), out.toString().endsWith("\r\n\r\nok"));
        assertEquals("the next response stays unread", "HTTP/1.1 204 No Content", HttpUtils.readLine(kept));

        // A chunk size with an extension after ';' still frames the body. The zero chunk ends it
        // and the connection is kept.
        assertTrue(relayed("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2;name=value\r\nok\r\n0\r\n\r\n", false).endsWith("ok\r\n0\r\n\r\n"));
        // An HTTP/1.0 response without a length is read to the end of the stream and sent on as
        // chunked, ending with a zero chunk. The connection closes.
        assertTrue(relayed("HTTP/1.0 200 OK\r\n\r\nbody", true).endsWith("body\r\n0\r\n\r\n"));
        // A "Connection: Close" header, mixed case included, also ends the connection.
        relayed("HTTP/1.1 200 OK\r\nConnection: Close\r\nContent-Length: 2\r\n\r\nok", true);
    }

    @Test
    public void job03_tunnelsConnect() throws Exception {
        // -p makes curl open a CONNECT tunnel through the agent and send its request inside it.
        String out = curl("-p", origin + "/tunnelled");
        assertTrue(out, out.contains("200 Connection established") && out.contains("GET /tunnelled "));
    }

    @Test
    public void job04a_invalidLoginRedirectsToTheLoginPage() throws Exception {
        c.login = "demo";
        c.password = "wrong";
        // Reset to 0 so the wait below only passes on a notification raised by this request.
        c.lastNotification = 0;
        String out = curl(origin + "/page");
        c.login = "*testuser";
        c.password = "";
        assertTrue(out, out.contains("302") && out.contains("Location: http://tunnelo.example/kpagentlogin.jsp"));
        await(() -> c.lastNotification > 0);
    }

    /**
     * One curl run with 101 requests, enough to pass the free-use limit; the response to check is
     * near the end of the output.
     */
    static String pastFreeUse() throws Exception {
        List<String> args = new ArrayList<>();
        for (int i = 0; i < 101; i++) args.add(origin + "/" + i);
        return curl(args.toArray(new String[0]));
    }

    @Test
    public void job04b_freeUseLimitRedirectsToTheUpgradePage() throws Exception {
        c.lastNotification = 0;
        String out = pastFreeUse();
        assertTrue(out, out.contains("302") && out.contains("Location: http://tunnelo.example/upgrade2.jsp"));
        await(() -> c.lastNotification > 0);
        // A raw request without a Connection header. readAllBytes returns only once the agent
        // closes the socket, and the 10 s timeout fails the test if it never does.
        try (Socket browser = new Socket("127.0.0.1", 4444)) {
            browser.setSoTimeout(10000);
            browser.getOutputStream().write(("GET " + origin + "/limit HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            assertTrue("the redirect ends with the close it announces", new String(browser.getInputStream().readAllBytes()).contains("302"));
        }

        // With valid credentials the upgrade redirect goes through the login submission, carrying
        // the login, the password and the upgrade page.
        c.login = "demo";
        c.password = "demo123";
        out = pastFreeUse();
        c.login = "*testuser";
        c.password = "";
        assertTrue(out, out.contains("Location: http://tunnelo.example/submit.jsp?action=LoginJSPAction&login=demo&passwd=demo123&page=upgrade2.jsp"));
    }

    @Test
    public void job11_firstRequestStartsTheBackgroundUpdate() throws Exception {
        // The saved server list is checked only after the update file exists, so the list has been
        // refreshed by then.
        await(() -> Files.exists(Path.of("update/newversion.zip")));
        String servers = settings("resources/proxyagent.dat").getProperty("servers");
        assertFalse("an unpaid account's list has no PRO server", servers.contains("PRO"));
        assertEquals(2, c.serverListPanel.getItems().size());
    }

    @Test
    public void z_job04_unreachableServerGivesTheConnectionErrorPage() throws Exception {
        // With the server stopped, the agent answers 407 with its connection error page and raises
        // a notification.
        standIn.stop();
        c.lastNotification = 0;
        String out = curl(origin + "/down");
        assertTrue(out, out.contains("407") && out.contains("Unable to connect to KProxy Server"));
        await(() -> c.lastNotification > 0);
    }
}
