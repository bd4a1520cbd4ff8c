package com.cyvatix.plugin;

import java.awt.Color;
import java.io.File;
import java.sql.Connection;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Stand-in for the host application's plug-in context (the host is not available here).
 * Holds only the members that the Internet Radio plug-in calls.
 */
public interface PluginContext {
    Logger getLogger();
    File getPluginDataDir();
    Connection getPluginDatabase();
    String getAppVersion();
    void registerMediaTab(String title, JComponent tab);
    void showNotification(String text, boolean error);
    Map<String, Color> getSkinColors();
    void applyStandardListStyle(JTable table);
    void addListStyleToggle(JPopupMenu menu);
    boolean addFillerUrl(String url, String name);
    boolean queueUrlToPlaylist(String url, String name);
}
