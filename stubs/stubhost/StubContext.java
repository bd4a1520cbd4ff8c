/*
 * Implements PluginContext with in-process Swing models: a tab pane, two string lists that refuse
 * a URL already present, a status label set through invokeLater, and a SQLite file opened on first
 * use under the base folder and plug-in id.
 */
package stubhost;

import java.awt.Color;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.cyvatix.plugin.PluginContext;

/**
 * Stand-in for the host application's side of the plug-in API: a plain context that gives a plug-in
 * its data folder and SQLite database, a Media Library tab pane, Filler and Playlist lists, a status
 * line and one list style. Used by {@link StubHost} and by the tests.
 */
public class StubContext implements PluginContext {

    public final JTabbedPane mediaLibrary = new JTabbedPane();
    public final DefaultListModel<String> filler = new DefaultListModel<>();
    public final DefaultListModel<String> playlist = new DefaultListModel<>();
    public final JLabel status = new JLabel(" ");

    private final File baseDir;
    private final String pluginId;
    private final Logger log;
    private final List<JTable> styledTables = new ArrayList<>();
    private boolean compactStyle;
    private Connection db;

    public StubContext(File baseDir, String pluginId) {
        this.baseDir = baseDir;
        this.pluginId = pluginId;
        this.log = Logger.getLogger(pluginId);
    }

    @Override public Logger getLogger() { return log; }
    @Override public String getAppVersion() { return "stub-1.0"; }

    @Override
    public File getPluginDataDir() {
        File dir = new File(baseDir, pluginId);
        dir.mkdirs();
        return dir;
    }

    @Override
    public synchronized Connection getPluginDatabase() {
        try {
            if (db == null) db = DriverManager.getConnection("jdbc:sqlite:" + new File(getPluginDataDir(), "plugin.db"));
        } catch (SQLException e) {
            log.severe("plugin database: " + e.getMessage());
        }
        return db;
    }

    @Override
    public void registerMediaTab(String title, JComponent tab) { mediaLibrary.addTab(title, tab); }

    @Override
    public void showNotification(String text, boolean error) {
        System.out.println((error ? "[error] " : "[info] ") + text);
        SwingUtilities.invokeLater(() -> {
            status.setText(error ? "Error: " + text : text);
            status.setForeground(error ? Color.RED : Color.BLACK);
        });
    }

    @Override
    public Map<String, Color> getSkinColors() {
        return Map.of("panelBg", new Color(0x2B2B2B), "panelBgDark", new Color(0x1E1E1E),
                "textPrimary", new Color(0xDDDDDD), "textDim", new Color(0x999999));
    }

    @Override
    public void applyStandardListStyle(JTable table) {
        if (!styledTables.contains(table)) styledTables.add(table);
        table.setRowHeight(compactStyle ? 18 : 26);
        table.setShowGrid(!compactStyle);
        table.setGridColor(new Color(0x3A3A3A));
        table.setBackground(new Color(0x1E1E1E));
        table.setForeground(new Color(0xDDDDDD));
    }

    @Override
    public void addListStyleToggle(JPopupMenu menu) {
        JCheckBoxMenuItem toggle = new JCheckBoxMenuItem("Compact List Style", compactStyle);
        toggle.addActionListener(e -> {
            compactStyle = toggle.isSelected();
            styledTables.forEach(this::applyStandardListStyle);
        });
        menu.add(toggle);
    }

    @Override public boolean addFillerUrl(String url, String name) { return append(filler, url, name); }
    @Override public boolean queueUrlToPlaylist(String url, String name) { return append(playlist, url, name); }

    /** Appends "name <url>" to the list; false when that URL is already in it. */
    private static boolean append(DefaultListModel<String> list, String url, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).endsWith(" <" + url + ">")) return false;
        }
        list.addElement(name + " <" + url + ">");
        return true;
    }
}
