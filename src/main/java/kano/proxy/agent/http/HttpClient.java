package kano.proxy.agent.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import kano.proxy.agent.ProxyAgentController;
import kano.proxy.http.ChunkedBodyRelay;
import kano.proxy.http.FixedLengthRelay;
import kano.proxy.http.HttpHeaders;
import kano.proxy.http.HttpUtils;
import kano.proxy.http.StreamPipe;

public class HttpClient {
    /**
     * Opened anew by each fetch and closed in its finally block.
     */
    private Socket socket = null;
    /**
     * Sent verbatim as the Proxy-Authorization header value when not null, and masked as **** in
     * the logged copy of the request.
     */
    private String proxyAuth = null;
    private String userAgent = null;
    private String url = null;

    public HttpClient() {
    }

    /** Reads the proxy server from the Windows Internet Settings, or null if no proxy is enabled. */
    public static String getSystemProxy() {
        try {
            // The registry query prints the key's values as text lines of name, type and data.
            Process process = Runtime.getRuntime().exec("reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\"");
            StreamCollector collector = new StreamCollector(process.getInputStream());
            collector.start();
            // Reading stdout on the collector thread keeps the child from blocking on a full pipe
            // while this thread waits; join then makes the whole text visible here.
            process.waitFor();
            collector.join();
            String result = collector.getText();
            boolean enabled = false;
            // Finds the type after the ProxyEnable name and reads the rest of that line; the DWORD
            // data is printed in hex, so trimmed data such as 0x1 loses its first two characters
            // and leaves 1, meaning enabled.
            int enableIndex = result.indexOf("ProxyEnable");
            if (enableIndex == -1) {
                return null;
            }
            int typeIndex = result.indexOf("REG_DWORD", enableIndex);
            if (typeIndex == -1) {
                return null;
            }
            int start = typeIndex + "REG_DWORD".length();
            // If no newline follows, end is -1 and substring throws; like any other failure here,
            // that lands in the catch and gives null.
            int end = result.indexOf("\n", start);
            String value = result.substring(start, end);
            enabled = value.trim().substring(2).equals("1");
            if (!enabled) {
                return null;
            }
            // The same search runs for the ProxyServer string, which is returned trimmed.
            int proxyIndex = result.indexOf("ProxyServer");
            if (proxyIndex == -1) {
                return null;
            }
            typeIndex = result.indexOf("REG_SZ", proxyIndex);
            if (typeIndex == -1) {
                return null;
            }
            start = typeIndex + "REG_SZ".length();
            end = result.indexOf("\n", start);
            value = result.substring(start, end);
            return value.trim();
        }
        catch (Exception exc) {
            return null;
        }
    }

    public HttpClient(String url, String userAgent, String proxyAuth) {
        this.url = url;
        this.userAgent = userAgent;
        this.proxyAuth = proxyAuth;
    }

    public String fetch(String fileToStore) {
        OutputStream fos = null;
        try {
            // Every request goes to the local listener on the controller's port, not straight to
            // the target host.
            this.socket = new Socket("127.0.0.1", ProxyAgentController.getInstance().getKproxyPort());
            URL url = new URL(this.url);
            int port = url.getPort();
            String protocol = url.getProtocol();
            if (port == -1) {
                port = protocol.equals("http") ? 80 : 443;
            }
            String host = url.getHost() + ":" + port;
            // The request line carries the full URL; compressed encodings are given q=0, and the
            // auth header is added only when proxyAuth is not null.
            String request = "GET " + this.url + " HTTP/1.0\r\nHost: " + host + "\r\n" + "User-Agent: " + this.userAgent + "\r\n" + "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n" + "Accept-Encoding: compress;q=0, gzip;q=0\r\n" + "Accept-Language: en-us,en;q=0.7,es;q=0.3\r\n" + "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n" + (this.proxyAuth != null ? "Proxy-Authorization: " + this.proxyAuth + "\r\n" : "") + "\r\n";
            // proxy credentials are masked before logging
            String loggedRequest = this.proxyAuth != null && this.proxyAuth.length() > 0 ? request.replace(this.proxyAuth, "****") : request;
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "new version " + loggedRequest);
            OutputStream os = this.socket.getOutputStream();
            os.write(request.getBytes());
            os.flush();
            InputStream is = this.socket.getInputStream();
            // A file download is written to the target name plus .tmp and moved into place only
            // after a complete, non-empty body; mkdirs creates the parent folders first.
            if (fileToStore != null) {
                new File(fileToStore).getParentFile().mkdirs();
                fos = new FileOutputStream(fileToStore + ".tmp");
            } else {
                fos = new ByteArrayOutputStream();
            }
            HttpHeaders headers = HttpUtils.readHeaders(is);
            // Any status line without 200 in it fails the download, with that line in the message.
            if (headers.getRequestLine().indexOf("200") == -1) {
                throw new Exception("Can't download file: " + headers.getRequestLine());
            }
            Runnable relay = null;
            // A Content-Length copies that many bytes, chunked transfer-encoding decodes chunks,
            // and Connection or Proxy-Connection close copies until end of stream; any other
            // response is rejected before its body is read.
            String value = headers.getHeaderValue("content-length");
            if (value != null) {
                int contentLength = Integer.parseInt(value);
                relay = new FixedLengthRelay(is, fos, contentLength, null);
            } else {
                value = headers.getHeaderValue("transfer-encoding");
                if (value != null && value.equalsIgnoreCase("chunked")) {
                    relay = new ChunkedBodyRelay(is, fos, null);
                } else {
                    String connection = headers.getHeaderValue("connection");
                    String proxyConnection = headers.getHeaderValue("proxy-connection");
                    if (connection != null && connection.equalsIgnoreCase("close") || proxyConnection != null && proxyConnection.equalsIgnoreCase("close")) {
                        relay = new StreamPipe("getresponse", is, fos, null);
                    } else {
                        throw new Exception("Invalid response");
                    }
                }
            }
            // Runs the relay on this thread, so fetch returns only after the body is copied.
            relay.run();
            fos.flush();
            // In memory mode the body is decoded with the platform default charset and trimmed;
            // the socket is still closed by finally.
            if (fos instanceof ByteArrayOutputStream) {
                return ((ByteArrayOutputStream)fos).toString().trim();
            }
            fos.close();
            if (fileToStore == null) return "OK";
            File downloadedFile = new File(fileToStore + ".tmp");
            // An empty download is discarded and any existing target is left as it is, yet the
            // call still returns OK.
            if (downloadedFile.length() == 0) {
                downloadedFile.delete();
                return "OK";
            }
            File targetFile = new File(fileToStore);
            // The old target is deleted first because File.renameTo can fail when the destination
            // exists on some platforms.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            downloadedFile.renameTo(new File(fileToStore));
            return "OK";
        }
        catch (Exception exc) {
            // Checked and unchecked failures alike leave fetch unwrapped through sneakyThrow.
            throw HttpClient.<RuntimeException>sneakyThrow(exc);
        }
        finally {
            // Close errors are ignored so they cannot replace the result or exception already on
            // its way out.
            try {
                this.socket.close();
            }
            catch (Exception exc) {}
            try {
                // Only the file stream needs closing; a ByteArrayOutputStream holds no resource.
                if (fos instanceof FileOutputStream) {
                    fos.close();
                }
            }
            catch (Exception exc) {}
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is; with T
        // inferred as RuntimeException no throws clause is required, and the return type lets
        // callers write throw.
        throw (T) thrown;
    }
}
