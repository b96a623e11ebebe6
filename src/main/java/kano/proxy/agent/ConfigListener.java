package kano.proxy.agent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ConfigListener implements PropertyChangeListener
{
    private ProxyAgentController settings;

    ConfigListener(ProxyAgentController controller)
    {
        settings= controller;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt)
    {
        if (settings.serverListPanel.getSelected() != null)
        {
            settings.serverListPanel
                        .setFocused(settings.serverListPanel.getSelected());
        }
    }
}
