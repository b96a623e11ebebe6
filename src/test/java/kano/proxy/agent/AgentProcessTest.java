/*
 * Runs the agent as a separate JVM through Harness.agentProcess, each time from a fresh temporary
 * copy of the installed layout, and checks its start-up from the child's output and exit status.
 * The second argument goes in front of the child's PATH, so a directory of stub programs, such as
 * the reg stub that reads registry.txt, is found before any other. The awaited lines come from
 * AgentProcess ("proxy=host:port"), from the dialog watcher it starts, or from the agent's own
 * messages.
 */
package kano.proxy.agent;

import static kano.proxy.agent.Harness.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

/** Starts of the agent as a program of its own: the system proxy, a missing server list, the tray server. */
public class AgentProcessTest {
    /**
     * Each call makes a new directory, so a test that deletes or rewrites files there leaves the
     * other tests and the working directory alone.
     */
    static Path layout() throws Exception {
        Path dir = Files.createTempDirectory("agent");
        install(dir);
        return dir;
    }

    @Test
    public void job06_startTakesTheSystemProxyFromTheRegistry() throws Exception {
        // The stubs from BASE answer the registry query. The awaited text is what AgentProcess
        // prints from getProxyHost and getProxyPort once the controller is built.
        agentProcess(layout(), BASE.resolve("stubs").toString()).await("proxy=127.0.0.1:8888").stop();
    }

    @Test
    public void job06_systemProxyPointingAtTheAgentIsIgnored() throws Exception {
        Path stubs = Files.createTempDirectory("stubs");
        Files.copy(BASE.resolve("stubs/reg"), stubs.resolve("reg"));
        Files.writeString(stubs.resolve("registry.txt"), "[HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings]\n"
            + "ProxyEnable REG_DWORD 0x1\nProxyServer REG_SZ 127.0.0.1:4444\n");
        agentProcess(layout(), stubs.toString()).await("Proxy address is the KProxy Agent address").await("proxy=null:-1").stop();
    }

    @Test
    public void job01_missingServerListStopsTheAgent() throws Exception {
        Path dir = layout();
        Files.delete(dir.resolve("resources/proxyagent.dat"));
        Program agent = agentProcess(dir, "");
        // The exit status is checked first. The output is then polled, because the drain thread
        // may still be appending to it after the process ends.
        assertEquals(1, agent.process.waitFor());
        agent.await("servers not loaded");
    }

    @Test
    public void job15_trayServerTalksToTheOutsideTrayProgram() throws Exception {
        Path dir = layout();
        // conf.dat is read and written back through the cipher streams, in the format the agent
        // reads, with only trayserver changed.
        Properties conf = settings(dir.resolve("resources/conf.dat").toString());
        conf.setProperty("trayserver", "true");
        try (OutputStream out = new CipherFileOutputStream(dir.resolve("resources/conf.dat").toString())) {
            conf.store(out, null);
        }

        Program agent = agentProcess(dir, "").await("listening at port 4445");
        // This one starts in the same directory while the first is listening, and it ends with
        // status 1.
        Program second = agentProcess(dir, "");
        assertEquals(1, second.process.waitFor());
        second.await("There is another instance of KProxy Agent running");
        try (Socket tray = new Socket("127.0.0.1", 4445)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(tray.getInputStream()));
            // The first line a tray client gets is the start message in bracketed fields. Closing
            // the socket after "[show]" makes the agent exit with status 0.
            assertEquals("[msg|KProxy Agent|KProxy Agent started!]", in.readLine());
            tray.getOutputStream().write("[show]\n".getBytes());
        }
        assertEquals("ends when the tray program disconnects", 0, agent.process.waitFor());

        agent = agentProcess(dir, "").await("listening at port 4445");
        try (Socket tray = new Socket("127.0.0.1", 4445)) {
            // a command may reach the agent over two lines
            tray.getOutputStream().write("[ex\nit]\n".getBytes());
            assertEquals(0, agent.process.waitFor());
        }
        // The exit command's confirmation went through the dialog watcher, which answers OK when
        // no answer is queued.
        agent.await("Exit KProxy Agent?");
    }
}
