/*
 * Keeps the agent's server list and program update current, using the client's own User-Agent and
 * Proxy-Authorization values for the downloads. updateCredentials records those values from each
 * forwarded request and, the first time, starts an UpdateTask, which calls downloadUpdate and
 * pause in a loop; resume ends that wait early. The credential fields are guarded by the instance
 * monitor, while pause and the paused flag use the separate lock object. Failures surface as the
 * original exception, rethrown unchecked.
 */
package kano.proxy.agent;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import kano.proxy.agent.http.HttpClient;
import kano.proxy.http.HttpHeaders;
import kano.proxy.http.TaskExecutor;

public final class UpdateManager
{
    /**
     * Null until the first request has passed through updateCredentials; downloadUpdate returns at
     * once while it is null.
     */
    private String userAgent= null;

    private String proxyAuth= null;

    /**
     * Monitor for pause and resume, shared with UpdateTask, which sets paused while holding it.
     */
    Object lock= new Object();
    
    private boolean updateTaskStarted= false;

    /**
     * False until the first successful download; after that, pause waits up to an hour instead of
     * a minute.
     */
    boolean paused= false;

    public final void downloadUpdate()
    {
        try
        {
            String agentStr;
            String authStr;
            synchronized (this)
            {
                // Both values are copied under the monitor, so the slow network calls below run
                // without holding it.
                agentStr= userAgent;
                authStr= this.proxyAuth;
            }
            if (agentStr == null) return;
            Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Downloading update");

            // The configured servers address is a format template whose two %s slots take the
            // URL-encoded login and password.
            HttpClient client= new HttpClient(String.format(
                        ProxyAgentController.getInstance()
                                    .getNewServers(),
                        URLEncoder.encode(ProxyAgentController
                                    .getInstance().getLogin(), "UTF-8"),
                        URLEncoder.encode(ProxyAgentController
                                    .getInstance().getPassword(), "UTF-8")),
                        agentStr, authStr);
            String servers= client.fetch(null);
            // A valid reply starts with "SERVERS_OK=", and the rest is handed to importServers;
            // any other reply aborts before the update is fetched.
            if (servers.startsWith("SERVERS_OK="))
            {
                servers= servers.substring("SERVERS_OK=".length());
                ProxyAgentController.getInstance().importServers(
                            servers);

            }
            else
            {
                throw new Exception("Invalid servers");
            }
            client= new HttpClient(
                        ProxyAgentController.getInstance()
                                    .getUpdateUrl()
                                    + ProxyAgentController.getInstance()
                                                .getVersion(),
                        agentStr, authStr);
            // The update for the current version is saved to ./update/newversion.zip.
            client.fetch("./update/newversion.zip");
            Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Update downloaded");
        }
        catch (Exception e)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        "Can't finish update process", e);
            throw UpdateManager.<RuntimeException> sneakyThrow(e);
        }
    }

    public final synchronized void updateCredentials(HttpHeaders myHeaders)
    {
        this.userAgent= myHeaders.getHeaderValue("user-agent");
        this.proxyAuth=
                    myHeaders.getHeaderValue("proxy-authorization");
        // The flag means a single UpdateTask is submitted however many requests arrive; it is
        // checked and set under the same monitor as the credentials.
        if (!updateTaskStarted) 
        {
            TaskExecutor.getInstance().execute(new UpdateTask(this));
            updateTaskStarted= true;
        }
    }

    /**
     * Sends the same servers request with "&checklogin=true" appended and downloads no update.
     * Unlike downloadUpdate, it runs even if no User-Agent has been recorded yet, passing nulls.
     */
    public final void checkLogin()
    {
        try
        {
            String agentStr= null;
            String authStr= null;
            synchronized (this)
            {
                agentStr= userAgent;
                authStr= this.proxyAuth;
            }

            HttpClient client= new HttpClient(String.format(
                        ProxyAgentController.getInstance()
                                    .getNewServers()
                                    + "&checklogin=true", URLEncoder
                                    .encode(ProxyAgentController
                                                .getInstance()
                                                .getLogin(), "UTF-8"),
                        URLEncoder.encode(ProxyAgentController
                                    .getInstance().getPassword(),
                                    "UTF-8")), agentStr, authStr);
            String servers= client.fetch(null);
            if (servers.startsWith("SERVERS_OK="))
            {
                servers= servers.substring("SERVERS_OK=".length());
                ProxyAgentController.getInstance().importServers(
                            servers);
               
            }
            else
            {
                throw new Exception("Invalid servers: " + servers);
            }
        }
        catch (Exception e)
        {
            throw UpdateManager.<RuntimeException> sneakyThrow(e);
        }
    }

    /**
     * Blocks the calling task for up to an hour once paused is set, otherwise for up to a minute.
     * resume or a spurious wakeup ends the wait sooner, and an interrupt is rethrown.
     */
    public final void pause()
    {
        try
        {
            synchronized (lock)
            {

                if (paused)
                {
                    lock.wait(3600000);
                }
                else
                {
                    lock.wait(60000);
                }
            }
        }
        catch (InterruptedException e)
        {
            throw UpdateManager.<RuntimeException> sneakyThrow(e);
        }

    }

    /**
     * notify wakes the task waiting in pause, so its next refresh starts right away.
     */
    public final void resume()
    {
        synchronized (lock)
        {
            lock.notify();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // T is inferred as RuntimeException at each call, so the unchecked cast throws the
        // original checked exception unchanged; the RuntimeException return type only lets callers
        // write throw.
        throw (T) t;
    }
}
