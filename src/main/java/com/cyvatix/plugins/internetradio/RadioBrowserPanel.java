/*
 * Builds a Swing tab that searches the local station cache and hands chosen stations to the host
 * as filler or playlist entries. A genre list built from the store's most-used tags sits beside a
 * results table. Typing (debounced) or a genre selection change calls refreshResults, which
 * queries the store with the plugin's minimum bitrate and refills the table and currentResults
 * together. addSelected maps selected rows back to stations through currentResults, adds each one
 * through the host context, and sends a click report for each success. The sync worker calls
 * onSyncProgress, which hands off to the EDT to toggle the sync button and rebuild the list and
 * results when a sync ends.
 */
package com.cyvatix.plugins.internetradio;

import com.cyvatix.plugin.PluginContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Media Library tab for the Internet Radio plugin — genre tree + instant
 * local search over the synced station directory, with Add to Filler /
 * Add to Playlist actions.
 */
final class RadioBrowserPanel extends JPanel {

    /**
     * Label of the tree root; having the root selected means no genre filter.
     */
    private static final String ALL_STATIONS = "All Stations";
    /**
     * Passed to store.search as the row cap. A result of this size or more is reported as "first
     * 500" in the status line.
     */
    private static final int RESULT_LIMIT = 500; // UI cap on search results

    private final PluginContext ctx;
    private final StationStore store;
    private final RadioBrowserApi api;
    /**
     * Used for the current minimum bitrate on each search and to start a manual sync.
     */
    private final InternetRadioPlugin plugin;

    private final JTextField searchField = new JTextField();
    private final JTree genreTree;
    private final DefaultMutableTreeNode genreRoot = new DefaultMutableTreeNode(ALL_STATIONS);
    private final DefaultTableModel tableModel;
    private final JTable table;
    private final JLabel statusLabel = new JLabel(" ");
    private final JButton syncBtn = new JButton("Sync Directory");
    private final Timer searchDebounce;

    /** Stations backing the visible table rows, by model-row index. */
    private List<StationStore.Station> currentResults = Collections.emptyList();

    /**
     * Builds every component, then fills the tree and table at the end. Because that needs the
     * store, the plugin creates the panel only after the store has opened.
     */
    RadioBrowserPanel(PluginContext ctx, StationStore store, RadioBrowserApi api,
                      InternetRadioPlugin plugin) {
        this.ctx    = ctx;
        this.store  = store;
        this.api    = api;
        this.plugin = plugin;

        // Each missing skin key falls back to a fixed dark default, so an empty map still gives a
        // usable look.
        Map<String, Color> theme = ctx.getSkinColors();
        Color panelBg      = theme.getOrDefault("panelBg",      new Color(0x2B2B2B));
        Color panelBgDark  = theme.getOrDefault("panelBgDark",  new Color(0x222222));
        Color textPrimary  = theme.getOrDefault("textPrimary",  Color.LIGHT_GRAY);
        Color textDim      = theme.getOrDefault("textDim",      Color.GRAY);

        setLayout(new BorderLayout(4, 4));
        setBackground(panelBg);
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // ---- Search bar ----
        JPanel searchBar = new JPanel(new BorderLayout(6, 0));
        searchBar.setOpaque(false);
        JLabel searchLabel = new JLabel("Search:");
        searchLabel.setForeground(textPrimary);
        searchBar.add(searchLabel, BorderLayout.WEST);
        searchBar.add(searchField, BorderLayout.CENTER);
        add(searchBar, BorderLayout.NORTH);
        // Debounce so the (cheap but still) search doesn't rerun per keystroke.
        searchDebounce = new Timer(200, e -> refreshResults());
        // One-shot timer: each edit restarts the 200 ms countdown, so typing "jazz" quickly runs
        // one search 200 ms after the last key instead of four.
        searchDebounce.setRepeats(false);
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { searchDebounce.restart(); }
            @Override public void removeUpdate(DocumentEvent e)  { searchDebounce.restart(); }
            @Override public void changedUpdate(DocumentEvent e) { searchDebounce.restart(); }
        });

        // ---- Genre tree (left) ----
        genreTree = new JTree(new DefaultTreeModel(genreRoot));
        genreTree.setRootVisible(true);
        genreTree.setShowsRootHandles(false);
        genreTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        genreTree.setBackground(panelBgDark);
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setBackgroundNonSelectionColor(panelBgDark);
        renderer.setTextNonSelectionColor(textPrimary);
        renderer.setTextSelectionColor(Color.WHITE);
        renderer.setLeafIcon(null);
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        genreTree.setCellRenderer(renderer);
        // Any selection change reruns the search; the root node means all genres.
        genreTree.addTreeSelectionListener(e -> refreshResults());
        JScrollPane genreScroll = new JScrollPane(genreTree);
        genreScroll.getViewport().setBackground(panelBgDark);
        genreScroll.setMinimumSize(new Dimension(120, 0));

        // ---- Station table (right) ----
        tableModel = new DefaultTableModel(new Object[]{"Name", "Genres", "Codec", "Bitrate", "Country"}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
            // Declaring column 3 as Integer makes the row sorter order bitrates numerically rather
            // than as text, with unknown bitrates stored as null.
            @Override public Class<?> getColumnClass(int c) { return c == 3 ? Integer.class : String.class; }
        };
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Sorting reorders view rows only. Model rows keep the order of currentResults, which
        // addSelected relies on through convertRowIndexToModel.
        TableRowSorter<DefaultTableModel> rowSorter = new TableRowSorter<>(tableModel);
        table.setRowSorter(rowSorter);
        ctx.applyStandardListStyle(table);
        table.getColumnModel().getColumn(0).setPreferredWidth(240);
        table.getColumnModel().getColumn(1).setPreferredWidth(220);
        table.getColumnModel().getColumn(2).setPreferredWidth(50);
        table.getColumnModel().getColumn(3).setPreferredWidth(55);
        table.getColumnModel().getColumn(4).setPreferredWidth(110);
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.getViewport().setBackground(panelBgDark);

        // ---- Context menu; double-click adds to filler ----
        JPopupMenu menu = new JPopupMenu();
        JMenuItem addFiller = new JMenuItem("Add to Filler");
        JMenuItem addPlaylist = new JMenuItem("Add to Playlist");
        addFiller.addActionListener(e -> addSelected(true));
        addPlaylist.addActionListener(e -> addSelected(false));
        menu.add(addFiller);
        menu.add(addPlaylist);
        ctx.addListStyleToggle(menu);
        table.setComponentPopupMenu(menu);
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                // The first click of the pair has already selected the row, so a left double-click
                // queues it, plus any rows already selected, as filler.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) addSelected(true);
            }
        });

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, genreScroll, tableScroll);
        split.setDividerLocation(200);
        split.setContinuousLayout(true);
        split.setOneTouchExpandable(false);
        split.setBorder(null);
        split.setBackground(panelBg);
        add(split, BorderLayout.CENTER);

        // ---- Button bar + status ----
        JPanel south = new JPanel(new BorderLayout(8, 0));
        south.setOpaque(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        buttons.setOpaque(false);
        JButton addFillerBtn = new JButton("Add to Filler");
        JButton addPlaylistBtn = new JButton("Add to Playlist");
        addFillerBtn.addActionListener(e -> addSelected(true));
        addPlaylistBtn.addActionListener(e -> addSelected(false));
        syncBtn.addActionListener(e -> plugin.startSync(false));
        buttons.add(addFillerBtn);
        buttons.add(addPlaylistBtn);
        buttons.add(syncBtn);
        south.add(buttons, BorderLayout.WEST);
        statusLabel.setForeground(textDim);
        statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        south.add(statusLabel, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        // Re-apply the standard list style whenever the tab becomes shown.
        addHierarchyListener(e -> {
            // Acts only when the showing state flips to visible, not on other hierarchy changes
            // such as resizes or reparenting.
            if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                ctx.applyStandardListStyle(table);
            }
        });

        rebuildGenreTree();
        refreshResults();
    }

    // -------------------------------------------------------------------------

    /** Rebuilds the top-100 genre list from the synced directory. */
    void rebuildGenreTree() {
        // Clearing and reloading the model discards the old genre nodes. Selecting row 0, the
        // root, then resets the filter to all stations.
        genreRoot.removeAllChildren();
        for (String tag : store.topTags(100)) {
            genreRoot.add(new DefaultMutableTreeNode(tag));
        }
        ((DefaultTreeModel) genreTree.getModel()).reload();
        genreTree.setSelectionRow(0);
    }

    /** Reruns the current search + genre-tree selection against the local cache. */
    void refreshResults() {
        // Reads every filter input from the widgets, so any trigger on the EDT can call this with
        // no arguments.
        String query = searchField.getText();
        String genre = null;
        DefaultMutableTreeNode sel = genreTree.getLastSelectedPathComponent() instanceof DefaultMutableTreeNode
                ? (DefaultMutableTreeNode) genreTree.getLastSelectedPathComponent() : null;
        // No selection or the root node searches without a genre filter. Otherwise the node's
        // label is the tag passed to the store.
        if (sel != null && sel != genreRoot) genre = sel.getUserObject().toString();

        // The minimum bitrate comes from the plugin on every call, so a change in the config form
        // shows at the next refresh.
        StationStore.SearchResult result = store.search(query, genre, plugin.getMinBitrate(), RESULT_LIMIT);
        // currentResults and the table rows are replaced together, so model row i always describes
        // currentResults.get(i).
        currentResults = result.stations;
        tableModel.setRowCount(0);
        for (StationStore.Station s : result.stations) {
            tableModel.addRow(new Object[]{
                    s.name,
                    s.tags,
                    s.codec.toUpperCase(),
                    s.bitrate > 0 ? Integer.valueOf(s.bitrate) : null,
                    s.country
            });
        }
        int total = store.stationCount();
        // A zero total means the cache itself is empty; that message takes priority over reporting
        // an empty search.
        if (total == 0) {
            statusLabel.setText("No stations cached — click Sync Directory to download the station list.");
        } else {
            // When the store returns RESULT_LIMIT rows or more, the true match count may be
            // higher, so the text reads "first 500". Otherwise the exact size is shown, for
            // example "37".
            String shown = result.stations.size() >= RESULT_LIMIT ? "first " + RESULT_LIMIT
                    : String.valueOf(result.stations.size());
            // Seconds are formatted to four decimals, for example "0.0123 sec.".
            statusLabel.setText("Found " + shown + " of " + total + " stations in "
                    + String.format("%.4f", result.seconds) + " sec.");
        }
    }

    /** Reports sync state back into the panel (called from the sync worker). */
    void onSyncProgress(String text, boolean done) {
        // Called from the sync worker thread, so all Swing updates are posted to the EDT. The sync
        // button stays disabled until done. The genre tree and results are rebuilt only then, also
        // after a failed sync; the text is set last so that their status line does not replace it.
        SwingUtilities.invokeLater(() -> {
            syncBtn.setEnabled(done);
            if (done) {
                rebuildGenreTree();
                refreshResults();
            }
            statusLabel.setText(text);
        });
    }

    /**
     * Adds the current table selection to the engine — filler queue or general
     * playlist — and reports a click for each station that was added.
     */
    private void addSelected(boolean asFiller) {
        // These are view indices, which can differ from model indices once the table is sorted.
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            statusLabel.setText("Select a station first.");
            return;
        }
        int added = 0;
        for (int viewRow : rows) {
            int modelRow = table.convertRowIndexToModel(viewRow);
            // Guards the lookup so an index with no matching station is skipped instead of
            // throwing.
            if (modelRow < 0 || modelRow >= currentResults.size()) continue;
            StationStore.Station s = currentResults.get(modelRow);
            boolean ok = asFiller
                    ? ctx.addFillerUrl(s.url, s.name)
                    : ctx.queueUrlToPlaylist(s.url, s.name);
            // Only stations the host accepted are counted and get a click report. reportClick
            // returns at once and ignores a blank uuid.
            if (ok) {
                added++;
                api.reportClick(s.uuid);
            }
        }
        String target = asFiller ? "filler queue" : "playlist";
        // The second argument is true when nothing was added, the same flag startSync passes on
        // failure, so adding nothing is reported as an error.
        ctx.showNotification("Internet Radio: added " + added + " station" + (added == 1 ? "" : "s")
                + " to " + target, added == 0);
        statusLabel.setText("Added " + added + " station" + (added == 1 ? "" : "s") + " to " + target + ".");
    }
}
