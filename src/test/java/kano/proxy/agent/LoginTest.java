/*
 * Starts the agent in the test JVM and the account server from stubs through standIn(), then fills
 * in and submits the login form on the event thread. Tests run in name order: job08 logs out the
 * account job07 logged in. The z_ test sorts last because it stops the server the others need.
 */
package kano.proxy.agent;

import static kano.proxy.agent.Harness.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The login form and the logout link, checked with the account site of the KProxy server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    static ProxyAgentController c;
    static Program standIn;

    @BeforeClass
    public static void start() throws Exception {
        c = startAgent();
        standIn = standIn();
    }

    static void openLoginForm() throws Exception {
        // The Username label showing confirms that the form replaced the guest view.
        onEdt(find(c.frame, JButton.class, "Login to your Account")::doClick);
        assertNotNull(find(c.frame, JLabel.class, "Username:"));
    }

    @Test
    public void job07_loginChecksTheAccountAndSavesIt() throws Exception {
        openLoginForm();
        // GO BACK leaves the form, so opening it again checks it can be reopened.
        click(find(c.frame, JLabel.class, "GO BACK"), MouseEvent.BUTTON1);
        openLoginForm();

        // postActionEvent submits as Enter does. Here it is sent from the password field, and the
        // next attempt sends it from the username field.
        onEdt(() -> { c.usernameField.setText("demo"); c.passwordField.setText("wrong"); c.passwordField.postActionEvent(); });
        awaitDialog("Invalid Login/Password");

        onEdt(() -> { c.usernameField.setText("demo"); c.passwordField.setText("demo123"); c.usernameField.postActionEvent(); });
        await(() -> find(c.frame, JLabel.class, "Logout") != null);
        assertNotNull(find(c.frame, JLabel.class, "demo"));
        // A successful login is saved to user.dat, password included.
        assertEquals("demo", settings("resources/user.dat").getProperty("login"));
        assertEquals("demo123", settings("resources/user.dat").getProperty("password"));
    }

    @Test
    public void job08_logoutReturnsToTheGuestAccount() throws Exception {
        // Logout puts the guest login back in user.dat.
        click(find(c.frame, JLabel.class, "Logout"), MouseEvent.BUTTON1);
        await(() -> find(c.frame, JButton.class, "Login to your Account") != null);
        assertEquals("*testuser", settings("resources/user.dat").getProperty("login"));
    }

    @Test
    public void z_job07_unreachableServerIsSaid() throws Exception {
        // With the server stopped, the login attempt reaches nothing and an error dialog is
        // expected.
        standIn.stop();
        openLoginForm();
        onEdt(() -> { c.usernameField.setText("demo"); c.passwordField.setText("demo123"); c.loginButton.doClick(); });
        awaitDialog("Unable to connect to KProxy Server");
    }
}
