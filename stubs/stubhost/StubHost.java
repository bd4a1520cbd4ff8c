/*
 * Runs the plug-in in one window: init on the EDT, the context's tab pane beside the filler and
 * playlist lists, and a menu item that opens getConfigPanel in a modal dialog and calls
 * onConfigPanelClosed when it closes; closing the window calls shutdown, then exits.
 */
package stubhost;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugins.internetradio.InternetRadioPlugin;

/**
 * Stand-in for the host application (not available here): loads the Internet Radio plug-in with a
 * {@link StubContext} and shows one window with the Media Library, the Filler and Playlist lists,
 * the status line and a menu entry for the plug-in's settings.
 * Usage: StubHost [data folder] (default: host-data).
 */
public final class StubHost {

    public static void main(String[] args) throws Exception {
        QUPPlugin plugin = new InternetRadioPlugin();
        StubContext ctx = new StubContext(new File(args.length > 0 ? args[0] : "host-data"), plugin.getId());
        SwingUtilities.invokeAndWait(() -> {
            plugin.init(ctx);
            JFrame frame = new JFrame("Stand-in host " + ctx.getAppVersion());

            JMenuItem settings = new JMenuItem(plugin.getName() + " " + plugin.getVersion() + " by " + plugin.getAuthor());
            settings.setToolTipText(plugin.getDescription());
            settings.addActionListener(e -> {
                JDialog dialog = new JDialog(frame, plugin.getName() + " Settings", true);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.add(plugin.getConfigPanel());
                dialog.addWindowListener(new WindowAdapter() {
                    @Override public void windowClosed(WindowEvent ev) { plugin.onConfigPanelClosed(); }
                });
                dialog.pack();
                dialog.setLocationRelativeTo(frame);
                dialog.setVisible(true);
            });
            JMenu plugins = new JMenu("Plug-ins");
            plugins.add(settings);
            JMenuBar bar = new JMenuBar();
            bar.add(plugins);
            frame.setJMenuBar(bar);

            JTabbedPane library = new JTabbedPane();
            library.addTab("Media Library", ctx.mediaLibrary);
            JPanel queues = new JPanel(new GridLayout(2, 1, 0, 6));
            queues.add(titled("Filler", new JScrollPane(new JList<>(ctx.filler))));
            queues.add(titled("Playlist", new JScrollPane(new JList<>(ctx.playlist))));
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, library, queues);
            split.setResizeWeight(0.75);
            frame.add(split, BorderLayout.CENTER);
            ctx.status.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            frame.add(ctx.status, BorderLayout.SOUTH);

            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent e) {
                    plugin.shutdown();
                    System.exit(0);
                }
            });
            frame.setSize(1200, 700);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    private static JPanel titled(String title, JScrollPane content) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(content);
        return panel;
    }
}
