package kano.proxy.agent;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

/** Starts the agent, its peers and a local origin for the tests, and answers the agent's dialogs. */
final class Harness {
    /**
     * The project root; the basedir system property overrides the default of two levels up.
     */
    static final Path BASE = Path.of(System.getProperty("basedir", "../.."));
    /** The title and text of every dialog answered so far. */
    static final List<String> dialogs = new CopyOnWriteArrayList<>();
    /** Answers for the next dialogs; a dialog with none queued gets OK / Yes. */
    static final BlockingQueue<Consumer<JOptionPane>> answers = new LinkedBlockingQueue<>();

    /** Copies the installed layout into dir, without what a run saved or downloaded there. */
    static void install(Path dir) throws IOException {
        Files.createDirectories(dir.resolve("resources"));
        // user.dat is deleted and never copied, so every run starts with default user settings.
        Files.deleteIfExists(dir.resolve("resources/user.dat"));
        // Deleted so that tests waiting for this file see this run's download.
        Files.deleteIfExists(dir.resolve("update/newversion.zip"));
        try (var files = Files.list(BASE.resolve("install/resources"))) {
            // The cast lets the listing stream be used in a for-each.
            for (Path f : (Iterable<Path>) files::iterator)
                if (!f.endsWith("user.dat"))
                    Files.copy(f, dir.resolve("resources").resolve(f.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Starts the agent as its main class does, from a fresh installed layout in the working directory. */
    static ProxyAgentController startAgent() throws Exception {
        // The empty path is the working directory, which the agent reads its resources from.
        install(Path.of(""));
        watchDialogs();
        // A daemon thread, so a blocked main does not keep the JVM alive.
        Thread t = new Thread(() -> KProxyAgent.main(new String[0]));
        t.setDaemon(true);
        t.start();
        // The agent counts as started once port 4444 accepts connections.
        await(() -> listening(4444));
        return ProxyAgentController.getInstance();
    }

    static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Answers each JOptionPane dialog that shows up, then records its title and text. A dialog is answered once it has
     * shown for a few polls: an answer given while its show() is still under way is lost and can leave show() blocked.
     */
    static void watchDialogs() {
        // Poll counts per dialog, used only by the watcher thread; weak keys let disposed dialogs
        // go.
        Map<Window, Integer> polls = new WeakHashMap<>();
        Thread t = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    // A dialog is answered exactly once, on the third poll it shows for, about 200
                    // ms after it was first seen.
                    if (w instanceof JDialog && w.isShowing() && polls.merge(w, 1, Integer::sum) == 3) {
                        JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
                        // Answers are taken in the order dialogs show up, so queued answers meet
                        // dialogs in order.
                        Consumer<JOptionPane> answer = answers.poll();
                        // The pane is read and answered on the event thread, as Swing requires.
                        SwingUtilities.invokeLater(() -> {
                            String text = ((JDialog) w).getTitle() + ": " + text(pane.getMessage());
                            (answer != null ? answer : (Consumer<JOptionPane>) p -> p.setValue(0)).accept(pane);
                            System.out.println("DIALOG " + text);
                            // Recorded after answering, so awaitDialog returns only once the
                            // dialog has been answered.
                            dialogs.add(text);
                        });
                    }
                }
                sleep(100);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static String text(Object message) {
        // A message that is not a component uses its string form; a component gives the text of
        // its labels and text fields, depth first.
        if (!(message instanceof Component)) return String.valueOf(message);
        StringBuilder sb = new StringBuilder();
        if (message instanceof JLabel) sb.append(((JLabel) message).getText()).append(' ');
        if (message instanceof JTextComponent) sb.append(((JTextComponent) message).getText()).append(' ');
        if (message instanceof Container)
            for (Component c : ((Container) message).getComponents()) sb.append(text(c));
        return sb.toString();
    }

    /** Waits for a dialog whose title or text holds part. */
    static String awaitDialog(String part) throws Exception {
        String[] found = new String[1];
        await(() -> {
            for (String d : dialogs)
                if (d.contains(part)) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    /** The first showing component of that type under root whose text holds part (any, for null). */
    static <T extends Component> T find(Container root, Class<T> type, String part) {
        for (Component c : root.getComponents()) {
            // Only labels and buttons carry text here; any other type matches only when part is
            // null.
            String text = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
            // Components that are not showing are skipped, so a view swapped out never matches.
            if (type.isInstance(c) && c.isShowing() && (part == null || (text != null && text.contains(part))))
                return type.cast(c);
            if (c instanceof Container) {
                T t = find((Container) c, type, part);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks a component as the mouse does: its listeners get the MOUSE_CLICKED event. */
    static void click(Component c, int button) throws Exception {
        // A single click at 5,5, dispatched on the event thread and waited for.
        onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, button)));
    }

    static JMenuItem menuItem(Container root, String menu, String item) {
        JMenu m = find(root, JMenu.class, menu);
        for (int i = 0; i < m.getItemCount(); i++)
            if (m.getItem(i).getText().contains(item)) return m.getItem(i);
        return null;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // 300 polls 100 ms apart: about 30 s, plus the time each condition takes.
        for (int i = 0; i < 300; i++) {
            if (condition.call()) return;
            sleep(100);
        }
        fail("condition not met in 30 s");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a ciphered settings file as the agent does. */
    static Properties settings(String file) throws IOException {
        Properties p = new Properties();
        try (var in = new CipherFileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    /** A program run beside the tests, with its output kept; it is stopped when the JVM ends. */
    static final class Program {
        final Process process;
        /**
         * StringBuffer, because the drain thread appends while the test thread searches.
         */
        final StringBuffer output = new StringBuffer();

        Program(ProcessBuilder pb) throws IOException {
            process = pb.redirectErrorStream(true).start();
            // The process is still killed if a test fails before calling stop.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
            Thread drain = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Every line is echoed to the test output and kept for await.
                    for (String line; (line = r.readLine()) != null; output.append(line).append('\n'))
                        System.out.println(line);
                } catch (IOException e) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        }

        Program await(String part) throws Exception {
            Harness.await(() -> output.indexOf(part) >= 0);
            return this;
        }

        void stop() throws InterruptedException {
            // Waits for the exit, so the next start does not find the old process still running.
            process.destroy();
            process.waitFor();
        }
    }

    /** The KProxy server stand-in of stubs/, started as the README says. */
    static Program standIn() throws Exception {
        return new Program(new ProcessBuilder("bash", BASE.resolve("stubs/start").toString())).await("stand-in ready");
    }

    /** The agent in a process of its own, from the installed layout in dir, answering its dialogs. */
    static Program agentProcess(Path dir, String path) throws IOException {
        // The classpath and PATH are joined with ':', the Unix separator.
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", BASE.resolve("target/classes") + ":" + BASE.resolve("target/test-classes"),
            AgentProcess.class.getName()).directory(dir.toFile());
        // path comes first, so its programs shadow the system ones of the same name.
        pb.environment().put("PATH", path + ":" + System.getenv("PATH"));
        return new Program(pb);
    }

    /** A local origin server answering each request with its method, path and body. */
    static int origin() throws IOException {
        // Port 0 takes any free port; the port bound is returned.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The echo of method, URI and body shows what reached the origin through the agent.
            byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Runs curl through the agent, as a browser's request; returns the response with its headers. */
    static String curl(String... args) throws Exception {
        // -i keeps the headers, -m 30 caps each run at 30 s, and -x routes through the agent on
        // 4444.
        List<String> cmd = new ArrayList<>(List.of("curl", "-s", "-i", "-m", "30", "-x", "http://127.0.0.1:4444"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
