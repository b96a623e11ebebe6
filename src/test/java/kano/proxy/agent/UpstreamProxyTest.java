/*
 * Checks that the agent, given a local tinyproxy as its proxy through the configuration dialog,
 * reaches the server by a CONNECT to port 443, and that a proxy refusing that CONNECT passes on
 * its 403 page.
 */
package kano.proxy.agent;

import static kano.proxy.agent.Harness.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.Test;

/** The agent reaching the KProxy server stand-in through the user's proxy, Debian's tinyproxy. */
public class UpstreamProxyTest {
    @Test
    public void job05_proxyConfigurationSendsTheAgentThroughTheProxy() throws Exception {
        ProxyAgentController c = startAgent();
        standIn();
        String origin = "http://127.0.0.1:" + origin();
        Path conf = Files.createTempFile("tinyproxy", ".conf");
        Files.writeString(conf, "Port 18888\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort 443\nLogLevel Info\n");
        Program tinyproxy = new Program(new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())).await("Accepting connections");

        answers.add(p -> { c.useProxyCheckBox.doClick(); c.hostField.setText("127.0.0.1"); c.proxyPortField.setText("18888"); p.setValue(0); });
        onEdt(find(c.frame, JButton.class, "Proxy configuration")::doClick);

        String server = c.getCurrentServerHost();
        String out = curl(origin + "/proxied");
        assertTrue(out, out.contains("GET /proxied "));
        // The tinyproxy log has to show a tunnel to the current server on 443, so the request
        // really went through the proxy.
        tinyproxy.await("CONNECT " + server + ":443");

        // a proxy refusing the CONNECT answers with a page that ends when it closes the connection
        Files.writeString(conf, "Port 18889\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort 563\n");
        new Program(new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())).await("Accepting connections");
        // This proxy allows CONNECT only to port 563, so the agent's CONNECT to 443 is refused;
        // the port is set on the controller field directly.
        c.proxyPort = 18889;
        out = curl("-m", "5", origin + "/refused");
        assertTrue(out, out.contains("403") && out.contains("The CONNECT method not allowed"));
    }
}
