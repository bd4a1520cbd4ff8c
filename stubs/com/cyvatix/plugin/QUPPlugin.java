package com.cyvatix.plugin;

import javax.swing.JPanel;

/**
 * Stand-in for the host application's plug-in interface (the host is not available here).
 * Holds only the members that the Internet Radio plug-in overrides.
 */
public interface QUPPlugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();
    void init(PluginContext ctx);
    JPanel getConfigPanel();
    void onConfigPanelClosed();
    void shutdown();
}
