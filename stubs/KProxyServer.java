// Stand-in for the vendor's KProxy server and account site, so that KProxy Agent can run and be tested
// on this machine. KProxy server: TLS on port 443 of every address in servers.txt. Account site: plain
// HTTP on 127.0.0.1:8090 (the address the shipped conf.dat names). Start it with stubs/start.
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLServerSocketFactory;

public class KProxyServer {
    static final String SITE_HOST = "127.0.0.1";
    static final int SITE_PORT = 8090;
    // Every account is unpaid: past this many requests a login gets KPSB-Access
    static final int FREE_USES = 100;
    static final Set<String> HOP_HEADERS = Set.of("connection", "proxy-connection", "keep-alive", "transfer-encoding", "content-length");
    static final Map<String, String> accounts = new HashMap<>();
    static final List<String> servers = new ArrayList<>();
    static final Map<String, Integer> uses = new ConcurrentHashMap<>();

    interface Handler { void handle(Socket s) throws Exception; }

    public static void main(String[] args) throws Exception {
        for (String line : data("accounts.txt")) {
            String[] a = line.split("\\s+");
            accounts.put(a[0], a[1]);
        }
        servers.addAll(data("servers.txt"));
        for (String server : servers) {
            ServerSocket ss = SSLServerSocketFactory.getDefault().createServerSocket(443, 50, InetAddress.getByName(server.split(";")[1]));
            new Thread(() -> serve(ss, KProxyServer::relay)).start();
        }
        ServerSocket site = new ServerSocket(SITE_PORT, 50, InetAddress.getByName(SITE_HOST));
        System.out.println("KProxy server stand-in ready");
        serve(site, KProxyServer::site);
    }

    static List<String> data(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file)))
            if (!line.isBlank() && !line.startsWith("#")) lines.add(line.trim());
        return lines;
    }

    static void serve(ServerSocket ss, Handler handler) {
        while (true) {
            try {
                Socket s = ss.accept();
                new Thread(() -> {
                    try { handler.handle(s); } catch (Exception e) { } finally { close(s); }
                }).start();
            } catch (IOException e) { }
        }
    }

    static boolean allowed(String login, String password) {
        return "*testuser".equals(login) || (password != null && password.equals(accounts.get(login)));
    }

    // The account site: the server list for a valid login, and the update of a version
    static void site(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        URI uri = URI.create(readLine(in).split(" ")[1]);
        while (!readLine(in).isEmpty()) { }
        byte[] body = new byte[0];
        if (uri.getPath().startsWith("/update/")) {
            Path zip = Path.of("update", uri.getPath().substring("/update/".length()) + ".zip");
            if (Files.isRegularFile(zip)) body = Files.readAllBytes(zip);
        } else if (uri.getPath().equals("/servers")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            List<String> unpaid = new ArrayList<>();
            for (String server : servers) if (!server.startsWith("PRO")) unpaid.add(server);
            body = (allowed(query.get("login"), query.get("password")) ? "SERVERS_OK=" + String.join("@", unpaid) : "LOGIN_ERROR").getBytes();
        }
        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
        s.getOutputStream().write(body);
    }

    // The KProxy server: one KPROXY_CONNECT or KPROXY_CONNECT_TUNNEL line, then a request or a tunnel, in a loop
    static void relay(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            int at = line.indexOf('@'), space = line.lastIndexOf(' '), hash = line.indexOf('#', at);
            String target = line.substring(space + 1);
            String login = line.substring(at + 1, hash);
            String password = line.substring(hash + 1, line.indexOf("___KPA_MAC___", hash));
            String fail = target.equals(SITE_HOST + ":" + SITE_PORT) ? null
                : !allowed(login, password) ? "KPSB-Login"
                : uses.merge(login, 1, Integer::sum) > FREE_USES ? "KPSB-Access" : null;
            if (fail != null) {
                out.write(("KPSB: FAIL###" + fail + "\r\n").getBytes());
                return;
            }
            boolean tunnel = line.startsWith("KPROXY_CONNECT_TUNNEL@");
            int colon = target.lastIndexOf(':');
            String host = colon < 0 ? target : target.substring(0, colon);
            int port = colon < 0 ? (tunnel ? 443 : 80) : Integer.parseInt(target.substring(colon + 1));
            out.write("KPSB: OK\r\n".getBytes());
            if (tunnel) {
                Socket origin = new Socket(host, port);
                new Thread(() -> { try { origin.getInputStream().transferTo(out); } catch (IOException e) { } finally { close(s); } }).start();
                try { in.transferTo(origin.getOutputStream()); } finally { close(origin); }
                return;
            }
            String[] request = readLine(in).split(" ");
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write((request[0] + " " + request[1] + " HTTP/1.0\r\n").getBytes());
            Map<String, String> headers = readHeaders(in, head);
            byte[] body = readBody(in, headers);
            if (body.length > 0 || headers.containsKey("content-length"))
                head.write(("Content-Length: " + body.length + "\r\n").getBytes());
            head.write("Connection: close\r\n\r\n".getBytes());
            byte[] response;
            try (Socket origin = new Socket(host, port)) {
                origin.getOutputStream().write(head.toByteArray());
                origin.getOutputStream().write(body);
                response = origin.getInputStream().readAllBytes();
            } catch (IOException e) {
                response = ("HTTP/1.0 502 Bad Gateway\r\n\r\n" + target + " can't be reached\n").getBytes();
            }
            answer(response, out);
        }
    }

    // Writes the origin's response back with its own Content-Length, so the agent can keep the connection
    static void answer(byte[] response, OutputStream out) throws IOException {
        InputStream in = new java.io.ByteArrayInputStream(response);
        String status = readLine(in);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(("HTTP/1.1 " + status.substring(status.indexOf(' ') + 1) + "\r\n").getBytes());
        readHeaders(in, head);
        byte[] body = in.readAllBytes();
        head.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes());
        out.write(head.toByteArray());
        out.write(body);
        out.flush();
    }

    // Reads header lines up to the blank one, copies all but the hop-by-hop ones to head
    static Map<String, String> readHeaders(InputStream in, ByteArrayOutputStream head) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim().toLowerCase();
            headers.put(name, line.substring(colon + 1).trim());
            if (!HOP_HEADERS.contains(name)) head.write((line + "\r\n").getBytes());
        }
        return headers;
    }

    static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if (headers.containsKey("content-length"))
            return in.readNBytes(Integer.parseInt(headers.get("content-length")));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) { }
        }
        return body.toByteArray();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    static void close(Socket s) {
        try { s.close(); } catch (IOException e) { }
    }
}
