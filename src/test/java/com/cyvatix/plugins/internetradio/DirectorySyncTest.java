/*
 * Runs InternetRadioPlugin end to end against a local DirectoryServer, which the JVM reaches
 * through its https.proxyPort setting, with plug-in data kept in a per-test temporary folder.
 * serve starts the server. host builds a StubContext and can write internetradio.properties first.
 * PluginHostTest.start runs init on the EDT and returns the registered tab. The sync runs on a
 * thread named InternetRadioSync, so each test calls waitForSync before it reads the tab, the
 * cache or the notification label. stop runs after every test and uses server, so every test must
 * call serve.
 */
package com.cyvatix.plugins.internetradio;

import static com.cyvatix.plugins.internetradio.PluginHostTest.click;
import static com.cyvatix.plugins.internetradio.PluginHostTest.find;
import static com.cyvatix.plugins.internetradio.PluginHostTest.onEdt;
import static com.cyvatix.plugins.internetradio.PluginHostTest.rows;
import static com.cyvatix.plugins.internetradio.PluginHostTest.start;
import static com.cyvatix.plugins.internetradio.PluginHostTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubContext;
import stubserver.DirectoryServer;

/** Sync and click reports, through the plug-in, the stand-in host's context and the directory stand-in. */
class DirectorySyncTest {

    /**
     * JUnit gives each test a fresh folder; tests that build several contexts give each one its
     * own subfolder, because StubContext keeps plugin.db under the base folder and the plug-in id.
     */
    @TempDir File base;
    DirectoryServer server;
    /**
     * These are the same JSONObject instances the server holds, so the clickcount increments its
     * url handler makes can be read here.
     */
    JSONArray stations;

    /** Starts the directory stand-in on a free port and points this JVM's HTTPS proxy at it. */
    void serve(JSONArray list) throws Exception {
        stations = list;
        server = new DirectoryServer(list, 0);
        // The proxy socket was opened on port 0, so the system picked a free port; the property is
        // JVM-wide and each serve call replaces it.
        System.setProperty("https.proxyPort", Integer.toString(server.port()));
    }

    void serveStationFile() throws Exception {
        serve(new JSONArray(Files.readString(Path.of("stubs/stubserver/stations.json"))));
    }

    @AfterEach
    void stop() throws Exception { server.stop(); }

    static StubContext host(File dir, String config) throws Exception {
        StubContext ctx = new StubContext(dir, "com.cyvatix.internetradio");
        // getPluginDataDir creates the folder, and the file exists before init reads the settings;
        // a null config leaves the defaults in place.
        if (config != null) Files.writeString(new File(ctx.getPluginDataDir(), "internetradio.properties").toPath(), config);
        return ctx;
    }

    /** Waits until no sync thread runs, then until the tab has shown its result. */
    static void waitForSync() throws Exception {
        // Polls at most 600 times 50 ms (30 seconds) while any live thread has that name. The
        // empty invokeAndWait then returns only after events already queued on the EDT, such as
        // the sync's result, have run.
        for (int i = 0; i < 600 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("InternetRadioSync")); i++) Thread.sleep(50);
        onEdt(() -> { });
    }

    /**
     * Reads column 1 of the single row, so it suits one-row aggregates such as COUNT or MIN.
     */
    static int cached(StubContext ctx, String sql) throws Exception {
        try (ResultSet rs = ctx.getPluginDatabase().createStatement().executeQuery(sql)) {
            return rs.getInt(1);
        }
    }

    @Test
    void firstStartOnAnEmptyCacheSyncsByItself() throws Exception {
        serveStationFile();
        InternetRadioPlugin plugin = new InternetRadioPlugin();
        StubContext ctx = host(base, null);
        Container tab = start(plugin, ctx);
        waitForSync();
        // The cache is empty and no config exists, so init starts the sync on its own; the two
        // names checked next must be among the entries it leaves out.
        assertEquals("Sync complete — 25 stations cached.", status(tab));
        assertEquals(25, rows(tab).size());
        assertTrue(!rows(tab).contains("Broken Beats") && !rows(tab).contains("Gospel Hour"));
        JTree genres = find(tab, JTree.class).get(0);
        List<String> genreRows = new ArrayList<>();
        for (int i = 0; i < genres.getRowCount(); i++) genreRows.add(genres.getPathForRow(i).getLastPathComponent().toString());
        assertEquals(List.of("All Stations", "jazz", "news", "pop"), genreRows);
        // Index 3 counts JLabels in find's depth-first order over the settings panel, so
        // reordering that panel changes which label is read.
        String cachedLabel = find(plugin.getConfigPanel(), JLabel.class).get(3).getText();
        assertTrue(cachedLabel.startsWith("Cached: 25 stations. Last sync: 2"), cachedLabel);
        assertEquals(" ", ctx.status.getText()); // an automatic sync shows no notification
    }

    @Test
    void manualSyncNotifiesAndAnUnreachableDirectoryFails() throws Exception {
        serveStationFile();
        StubContext ctx = host(base, null);
        Container tab = start(new InternetRadioPlugin(), ctx);
        waitForSync();
        click(tab, "Sync Directory");
        waitForSync();
        // Only this manual sync posts a notification; StubContext shows it with invokeLater, and
        // the flush in waitForSync lets it through.
        assertEquals("Internet Radio: synced 25 stations", ctx.status.getText());

        // With the proxy socket closed the next sync cannot connect, so it must report failure in
        // the tab and as an error notification (StubContext adds "Error: "), and re-enable the
        // button.
        server.stop();
        click(tab, "Sync Directory");
        waitForSync();
        assertTrue(status(tab).startsWith("Sync failed"), status(tab));
        assertTrue(ctx.status.getText().startsWith("Error: Internet Radio: sync failed"), ctx.status.getText());
        assertTrue(find(tab, JButton.class).stream().filter(b -> b.getText().equals("Sync Directory")).findFirst().get().isEnabled());
    }

    @Test
    void aCacheOlderThanAutoSyncDaysSyncsAtStartUnlessManualOnly() throws Exception {
        serveStationFile();
        for (String config : new String[]{"autoSyncDays=3", "autoSyncDays=0"}) {
            StubContext ctx = host(new File(base, config), config);
            StationStore store = new StationStore(ctx.getPluginDatabase(), ctx.getLogger());
            Map<String, Integer> tags = new HashMap<>();
            store.insertPage(List.of(StationStoreTest.station("old", "Old Station", "http://old/", "", 0, 0)), tags);
            store.finishSync(tags);
            // Ages the cache by 4 days (4 × 86,400,000 ms). With autoSyncDays=3 it is past the
            // limit and start syncs, giving 25 rows; with autoSyncDays=0 the single seeded row
            // stays.
            try (PreparedStatement ps = ctx.getPluginDatabase().prepareStatement("UPDATE meta SET value=? WHERE key='last_sync_ms'")) {
                ps.setString(1, Long.toString(System.currentTimeMillis() - 4 * 86_400_000L));
                ps.executeUpdate();
            }
            start(new InternetRadioPlugin(), ctx);
            waitForSync();
            assertEquals(config.endsWith("0") ? 1 : 25, cached(ctx, "SELECT COUNT(*) FROM stations"), config);
        }
    }

    @Test
    void addToFillerReportsAClickToTheDirectory() throws Exception {
        serveStationFile();
        Container tab = start(new InternetRadioPlugin(), host(base, null));
        waitForSync();
        JTable table = find(tab, JTable.class).get(0);
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        click(tab, "Add to Filler");
        JSONObject top = stations.getJSONObject(0);
        // The click report does not finish on the test thread, so this polls up to 100 times 50
        // ms. The test expects table row 0 to be the first listed station, whose count was 4120.
        for (int i = 0; i < 100 && top.getInt("clickcount") == 4120; i++) Thread.sleep(50);
        assertEquals(4121, top.getInt("clickcount"));
    }

    @Test
    void syncPagesUpToMaxStationsAndShutdownStopsBetweenPages() throws Exception {
        JSONArray big = new JSONArray();
        for (int i = 0; i < 12_000; i++) big.put(StationStoreTest.station("g" + i, "Gen " + i, "http://gen/" + i, "", 128, i));
        serve(big);
        StubContext ctx = host(new File(base, "paged"), "maxStations=7000");
        Container tab = start(new InternetRadioPlugin(), ctx);
        waitForSync();
        assertEquals("Sync complete — 7000 stations cached.", status(tab));
        // The stations carry clickcount 0 to 11,999. Having 7000 rows with a minimum of 5000 means
        // exactly the most clicked were kept: 11,999 − 7000 + 1 = 5000.
        assertEquals(5000, cached(ctx, "SELECT MIN(clickcount) FROM stations"));

        InternetRadioPlugin stopped = new InternetRadioPlugin();
        StubContext other = host(new File(base, "stopped"), "maxStations=12000");
        start(stopped, other);
        stopped.shutdown();
        waitForSync();
        // At most 5000 rows may have been stored, and an empty meta table shows that the step
        // recording last_sync_ms never ran.
        assertTrue(cached(other, "SELECT COUNT(*) FROM stations") <= 5000);
        assertEquals(0, cached(other, "SELECT COUNT(*) FROM meta"));
    }
}
