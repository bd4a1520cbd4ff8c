/*
 * Loads InternetRadioPlugin into a StubContext and checks the tab, the settings panel and the host
 * calls; the cache is seeded straight through StationStore, so no directory is needed. The static
 * helpers are shared with DirectorySyncTest. start runs init on the EDT and returns tab 0, find
 * walks the component tree depth first, and status and rows read the last JLabel and column 0 of
 * the first JTable. Each test gets a new plugin and context in its own temp folder, so settings
 * saved by one test never reach another.
 */
package com.cyvatix.plugins.internetradio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubContext;

/** The plug-in's jobs in the tab and the settings, loaded by the stand-in host's context. */
class PluginHostTest {

    @TempDir File base;
    StubContext ctx;
    InternetRadioPlugin plugin = new InternetRadioPlugin();

    @BeforeEach
    void host() { ctx = new StubContext(base, plugin.getId()); }

    /** Caches 5 "rock" stations (64..320 kbps) and 2 "jazz" ones (32 kbps), synced just now. */
    void seed() throws Exception {
        StationStore store = new StationStore(ctx.getPluginDatabase(), ctx.getLogger());
        List<JSONObject> page = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Rock i = 0..4 gets 64, 128, 192, 256 and 320 kbps, clicks 0..4 and tags rock plus
            // pop0..pop4, so only rock is used five times. Jazz 5 and Jazz 6 get 105 and 106
            // clicks.
            page.add(i < 5 ? StationStoreTest.station("r" + i, "Rock " + i, "http://rock/" + i, "rock,pop" + i, 64 * (i + 1), i)
                    : StationStoreTest.station("j" + i, "Jazz " + i, "http://jazz/" + i, "jazz", 32, 100 + i));
        }
        Map<String, Integer> tags = new HashMap<>();
        store.insertPage(page, tags);
        store.finishSync(tags);
    }

    /**
     * invokeAndWait blocks until the runnable has run and rethrows its failure wrapped; it must
     * not be called from the EDT itself.
     */
    static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            // Every Container is searched, even one that matched itself, so results follow
            // component order and fixed indices depend on the layout.
            if (child instanceof Container) out.addAll(find((Container) child, type));
        }
        return out;
    }

    static void click(Container c, String text) throws Exception {
        // Needs the exact button text, or it throws NoSuchElementException; doClick on the EDT
        // runs the listeners before onEdt returns.
        AbstractButton b = find(c, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().orElseThrow();
        onEdt(b::doClick);
    }

    static String status(Container tab) {
        List<JLabel> labels = find(tab, JLabel.class);
        return labels.get(labels.size() - 1).getText();
    }

    static List<String> rows(Container tab) {
        JTable table = find(tab, JTable.class).get(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) names.add((String) table.getValueAt(i, 0));
        return names;
    }

    Container start() throws Exception { return start(plugin, ctx); }

    /** Loads the plug-in as the host does and returns the tab it registered. */
    static Container start(InternetRadioPlugin plugin, StubContext ctx) throws Exception {
        onEdt(() -> plugin.init(ctx));
        return (Container) ctx.mediaLibrary.getComponentAt(0);
    }

    /**
     * Uses the same folder, so the properties file saved through ctx is still read, but there is
     * no database.
     */
    StubContext noDatabase() {
        return new StubContext(base, plugin.getId()) {
            @Override public Connection getPluginDatabase() { return null; }
        };
    }

    @Test
    void initCreatesTheSchemaAndRegistersTheTab() throws Exception {
        seed();
        // Dropping a table after seeding checks that init recreates it, bringing the count back to
        // 3.
        ctx.getPluginDatabase().createStatement().execute("DROP TABLE tag_counts");
        start();
        assertEquals("Internet Radio", ctx.mediaLibrary.getTitleAt(0));
        try (ResultSet rs = ctx.getPluginDatabase().createStatement()
                .executeQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table'")) {
            assertEquals(3, rs.getInt(1));
        }
    }

    @Test
    void withoutDatabaseThePluginRegistersNothingAndItsSettingsStillOpen() throws Exception {
        ctx = noDatabase();
        onEdt(() -> plugin.init(ctx));
        assertEquals(0, ctx.mediaLibrary.getTabCount());
        assertTrue(find(plugin.getConfigPanel(), JLabel.class).stream()
                .anyMatch(l -> l.getText().equals("Cached: 0 stations. Last sync: never.")));
    }

    @Test
    void addToFillerAndPlaylistReachTheHostsLists() throws Exception {
        seed();
        Container tab = start();
        JTable table = find(tab, JTable.class).get(0);
        onEdt(() -> table.setRowSelectionInterval(0, 1));
        click(tab, "Add to Filler");
        // Rows 0 and 1 are the two most clicked, Jazz 6 and Jazz 5; StubContext stores each as
        // "name <url>".
        assertEquals(List.of("Jazz 6 <http://jazz/6>", "Jazz 5 <http://jazz/5>"), List.of(ctx.filler.toArray()));
        assertEquals("Added 2 stations to filler queue.", status(tab));
        onEdt(() -> table.setRowSelectionInterval(0, 2));
        click(tab, "Add to Filler");
        // Rows 0..2 add Rock 4, but both jazz URLs are already in the filler, so StubContext
        // refuses them and only 1 counts.
        assertEquals("Added 1 station to filler queue.", status(tab));
        click(tab, "Add to Playlist");
        assertEquals(3, ctx.playlist.size());
        assertEquals("Added 3 stations to playlist.", status(tab));
        onEdt(table::clearSelection);
        click(tab, "Add to Playlist");
        assertEquals("Select a station first.", status(tab));
    }

    @Test
    void theHostsListStyleAndItsToggleReachTheTable() throws Exception {
        seed();
        JTable table = find(start(), JTable.class).get(0);
        // 26 and 18 are StubContext's normal and compact row heights; the toggle restyles every
        // table that was styled before.
        assertEquals(26, table.getRowHeight());
        click(table.getComponentPopupMenu(), "Compact List Style");
        assertEquals(18, table.getRowHeight());
    }

    @Test
    void settingsAreSavedReadBackAndRefilterTheTab() throws Exception {
        seed();
        Container tab = start();
        List<JSpinner> spinners = find(plugin.getConfigPanel(), JSpinner.class);
        // Spinner 0 holds maxStations and spinner 1 holds minBitrate, as the read-back below
        // shows. The empty onEdt lets the queued refilter run, and 128 kbps drops Rock 0 (64) and
        // both jazz stations (32).
        onEdt(() -> { spinners.get(0).setValue(2000); spinners.get(1).setValue(128); });
        onEdt(() -> { });
        assertEquals(List.of("Rock 4", "Rock 3", "Rock 2", "Rock 1"), rows(tab));

        InternetRadioPlugin again = new InternetRadioPlugin();
        again.init(noDatabase());
        assertEquals(List.of(2000, 128, 7), values(again));
        Files.writeString(new File(ctx.getPluginDataDir(), "internetradio.properties").toPath(),
                "maxStations=lots\nminBitrate= 64 \n");
        again = new InternetRadioPlugin();
        again.init(noDatabase());
        // "lots" does not parse, so 30000 is shown; " 64 " still reads as 64; the third setting,
        // absent from the file, shows 7.
        assertEquals(List.of(30000, 64, 7), values(again));
    }

    static List<Object> values(InternetRadioPlugin p) {
        return find(p.getConfigPanel(), JSpinner.class).stream().map(JSpinner::getValue).collect(Collectors.toList());
    }

    @Test
    void browseByGenreAndSearch() throws Exception {
        seed();
        Container tab = start();
        JTree genres = find(tab, JTree.class).get(0);
        assertEquals(2, genres.getRowCount()); // "All Stations" and the one tag used 5 times
        onEdt(() -> genres.setSelectionRow(1));
        assertEquals(List.of("Rock 4", "Rock 3", "Rock 2", "Rock 1", "Rock 0"), rows(tab));
        assertTrue(status(tab).matches("Found 5 of 7 stations in \\d+\\.\\d{4} sec\\."), status(tab));
        onEdt(() -> find(tab, JTextField.class).get(0).setText("jazz"));
        for (int i = 0; i < 50 && rows(tab).size() == 5; i++) Thread.sleep(100); // the search is debounced
        // The query "jazz" wins over the selected rock genre.
        assertEquals(List.of("Jazz 6", "Jazz 5"), rows(tab));
    }
}
