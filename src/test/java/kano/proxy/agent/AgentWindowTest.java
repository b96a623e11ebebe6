/*
 * Starts the agent once in the test JVM through Harness.startAgent and drives its Swing window,
 * menus and tray icon on the event thread. It reads the saved files back with Harness.settings,
 * relative to the working directory. Tests run in name order and build on each other: job10
 * connects to Germany and bans France, job11 relies on that focus and ban, and job12 and job16
 * save the port and proxy that job16b checks in a separate agent process. Dialog answers are
 * queued in Harness.answers before the action that opens them, one per dialog, in the order the
 * dialogs appear.
 */
package kano.proxy.agent;

import static kano.proxy.agent.Harness.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The agent's window, menus, tray and saved settings, with no KProxy server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentWindowTest {
    /**
     * Set once in startAgent and shared by every test.
     */
    static ProxyAgentController c;

    @BeforeClass
    public static void startAgent() throws Exception {
        c = Harness.startAgent();
    }

    /**
     * Server names in the order the list panel holds them.
     */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (ProxyServer s : c.serverListPanel.getItems()) names.add(s.name);
        return names;
    }

    static void chooseFromContextMenu(String server, String item) throws Exception {
        // A right click (BUTTON3) on the panel row holding the server's label opens its context
        // menu.
        click(find(c.serverListPanel, JLabel.class, server).getParent(), MouseEvent.BUTTON3);
        JMenuItem menuItem = null;
        // The popup can show in a window of its own, so every window is searched and the first
        // match is kept.
        for (Window w : Window.getWindows())
            if (menuItem == null) menuItem = find(w, JMenuItem.class, item);
        // Copied into a final local so the lambda run on the event thread can use it.
        JMenuItem chosen = menuItem;
        onEdt(chosen::doClick);
    }

    @Test
    public void job01_startReadsTheSettingsAndShowsTheGuestView() throws Exception {
        assertEquals(List.of("PRO United States", "Public France", "Public Germany"), names());
        assertEquals("127.0.0.1", c.getCurrentServerHost());
        // Before any login the account is the guest "*testuser", which job08 in LoginTest also
        // expects after logout.
        assertEquals("*testuser", c.getLogin());
        assertTrue(c.frame.isVisible());
        assertNotNull(find(c.frame, JLabel.class, "Free user"));
        assertNotNull(find(c.frame, JButton.class, "Login to your Account"));
        assertNotNull("tray icon", c.trayIcon);
    }

    @Test
    public void job09_getProShowsHowToGetPro() throws Exception {
        click(find(c.frame, JLabel.class, "GET PRO"), MouseEvent.BUTTON1);
        assertTrue(awaitDialog("GET PRO").contains("HOW TO GET PRO ACCESS"));
    }

    @Test
    public void job10_serverListConnectsAndMarksBanned() throws Exception {
        chooseFromContextMenu("Public Germany", "Connect to server");
        assertEquals("127.0.0.2", c.getCurrentServerHost());
        chooseFromContextMenu("Public France", "Mark as banned");
        // Saved explicitly so the ban is in proxyagent.dat. There each server is stored as
        // ';'-separated fields with the ban flag last.
        ProxyAgentController.saveSettings(c, false);
        assertTrue(settings("resources/proxyagent.dat").getProperty("servers").contains("Public France;127.0.0.3;fr;true"));
    }

    @Test
    public void job11_importMergesTheServerListAndKeepsTheFocusedServer() throws Exception {
        // Germany is focused at the end of the list, which the import shrinks to two
        c.importServers("Public Germany 2;127.0.0.2;de;false@Public France;127.0.0.3;fr;false");
        assertEquals(List.of("Public France", "Public Germany 2"), names());
        assertEquals("127.0.0.2", c.getCurrentServerHost());
        // France arrives with ban flag false, yet the mark set in job10 stays.
        assertTrue("ban mark kept", c.serverListPanel.getItems().get(0).banned);
        c.importServers("Public Germany 2;127.0.0.2;de;false@Public France;127.0.0.3;fr;false@Public Spain;127.0.0.4;es;false");
        assertEquals(List.of("Public France", "Public Germany 2", "Public Spain"), names());
        // This import is in proxyagent.dat without a call to saveSettings.
        assertTrue(settings("resources/proxyagent.dat").getProperty("servers").contains("Public Spain;127.0.0.4;es;false"));
    }

    @Test
    public void job12_portIsANumberAndIsSaved() throws Exception {
        // Three dialogs in turn: the port dialog gets non-numeric text and OK; the error that
        // follows gets OK; the port dialog shown again gets 4555 and OK. The restart notice after
        // that gets the watcher's default OK.
        answers.add(p -> { c.kproxyPortField.setText("port"); p.setValue(0); });
        answers.add(p -> p.setValue(0));
        answers.add(p -> { c.kproxyPortField.setText("4555"); p.setValue(0); });
        onEdt(menuItem(c.frame, "File", "Configure port...")::doClick);
        awaitDialog("Port must be a number");
        awaitDialog("Restart KProxy Agent to finish the changes");
        assertEquals("4555", settings("resources/user.dat").getProperty("kproxy_port"));
    }

    @Test
    public void job13_aboutShowsNameVersionAndContact() throws Exception {
        onEdt(menuItem(c.frame, "Help", "About KProxy Agent...")::doClick);
        String about = awaitDialog("About KProxy Agent");
        assertTrue(about, about.contains("Version: 2.0.4") && about.contains("Visit: http://127.0.0.1:8090/") && about.contains("Contact: support@127.0.0.1"));
    }

    @Test
    public void job14_hideAndShowFromTheTrayAndConfirmExit() throws Exception {
        onEdt(find(c.frame, JButton.class, "Hide")::doClick);
        assertFalse(c.frame.isVisible());
        // The tray menu's first item is driven by calling its listener directly with a "Configure"
        // event.
        onEdt(() -> c.trayIcon.getPopupMenu().getItem(0).getActionListeners()[0].actionPerformed(new ActionEvent(c.trayIcon, 0, "Configure")));
        await(c.frame::isVisible);

        dialogs.clear();
        // 2 is JOptionPane.CANCEL_OPTION. Cancelling the confirmation from closing the window
        // keeps the frame showing.
        answers.add(p -> p.setValue(2));
        onEdt(() -> c.frame.dispatchEvent(new WindowEvent(c.frame, WindowEvent.WINDOW_CLOSING)));
        awaitDialog("Exit KProxy Agent?");
        assertTrue(c.frame.isVisible());

        onEdt(menuItem(c.frame, "File", "Exit")::doClick);
        assertFalse("File > Exit hides to the tray", c.frame.isVisible());
        // A single left click on the tray icon shows the frame again.
        onEdt(() -> c.trayIcon.getMouseListeners()[0].mouseClicked(new MouseEvent(c.frame, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
        await(c.frame::isVisible);

        dialogs.clear();
        // Cancelled again, so the tray's Exit item only asks and the test JVM keeps running.
        answers.add(p -> p.setValue(2));
        onEdt(() -> c.trayIcon.getPopupMenu().getItem(1).getActionListeners()[0].actionPerformed(new ActionEvent(c.trayIcon, 0, "Exit")));
        awaitDialog("Exit KProxy Agent?");
    }

    @Test
    public void job16_proxySettingsAreCheckedSavedAndRestoredOnCancel() throws Exception {
        // As in job12, a non-numeric port is refused and the dialog comes back. This time the
        // second entry, 3128, goes into user.dat with the host.
        answers.add(p -> { c.useProxyCheckBox.doClick(); c.hostField.setText("127.0.0.1"); c.proxyPortField.setText("port"); p.setValue(0); });
        answers.add(p -> p.setValue(0));
        answers.add(p -> { c.proxyPortField.setText("3128"); p.setValue(0); });
        onEdt(find(c.frame, JButton.class, "Proxy configuration")::doClick);
        awaitDialog("Port must be a number");
        Properties user = settings("resources/user.dat");
        assertEquals("127.0.0.1", user.getProperty("proxy_host"));
        assertEquals("3128", user.getProperty("proxy_port"));

        // Cancelling after editing the host puts both the field and the controller back to the
        // saved host.
        answers.add(p -> { c.hostField.setText("elsewhere"); p.setValue(2); });
        onEdt(find(c.frame, JButton.class, "Proxy configuration")::doClick);
        assertEquals("127.0.0.1", c.hostField.getText());
        assertEquals("127.0.0.1", c.getProxyHost());
    }

    @Test
    public void job16b_restartReadsBackWhatWasSaved() throws Exception {
        Program restarted = agentProcess(Path.of("").toAbsolutePath(), "").await("proxy=127.0.0.1:3128");
        await(() -> listening(4555));
        restarted.stop();

        // a part of a buffer, written from an offset, reads back as it was, and the buffer is left as it was
        byte[] buffer = "skipped\nkept=yes\n".getBytes();
        try (OutputStream out = new CipherFileOutputStream("resources/part.dat")) {
            // Offset 8 and length 9 select "kept=yes\n" and skip the 8 bytes of "skipped\n".
            out.write(buffer, 8, 9);
        }
        assertEquals("yes", settings("resources/part.dat").getProperty("kept"));
        assertEquals("skipped\nkept=yes\n", new String(buffer));
    }
}
