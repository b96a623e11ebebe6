/*
 * Background loop that refreshes the servers and the update, then waits in UpdateManager.pause. A
 * successful refresh sets paused under the shared lock, so later waits are long. Download failures
 * are swallowed and retried after the short wait, while a failure inside pause, such as an
 * interrupt, is logged and ends the task.
 */
package kano.proxy.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

final class UpdateTask implements Runnable
{
    private UpdateManager manager;

    UpdateTask(UpdateManager updateManager)
    {
        this.manager= updateManager;
    }

    public final void run()
    {
        while (true)
        {
            try
            {
                manager.downloadUpdate();
                synchronized (manager.lock)
                {
                    manager.paused= true;
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                this.manager.pause();
            }
            catch (Exception e)
            {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        "Error en pause", e);
                return;
            }
        }
    }

}
