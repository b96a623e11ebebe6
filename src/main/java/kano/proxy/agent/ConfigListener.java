/*
 * Keeps the server list focused on its selected entry whenever a watched property changes, by
 * passing the panel's current selection back to setFocused; nothing happens while no entry is
 * selected.
 */
package kano.proxy.agent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ConfigListener implements PropertyChangeListener
{
    private ProxyAgentController controller;

    ConfigListener(ProxyAgentController controller)
    {
        this.controller= controller;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt)
    {
        if (controller.serverListPanel.getSelected() != null)
        {
            controller.serverListPanel
                        .setFocused(controller.serverListPanel.getSelected());
        }
    }
}
