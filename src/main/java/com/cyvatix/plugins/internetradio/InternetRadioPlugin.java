/*
 * Registers an internet radio browser with the host: it loads three settings from a properties
 * file in the plugin data dir, opens a station cache on the host's plugin database, and adds a
 * browse panel as a media tab. init runs in a fixed order: config, then the store, then the API
 * client and panel. If the database or its schema setup fails, init returns early and leaves
 * store, api and panel null. A background sync pages through the remote directory into the store
 * and reports progress to the panel, and only one sync runs at a time. The panel reads the bitrate
 * filter through getMinBitrate and starts manual syncs through startSync.
 */
package com.cyvatix.plugins.internetradio;

import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.QUPPlugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Internet Radio plugin.
 *
 * <p>Adds a "Internet Radio" tab to the Media Library that browses a local
 * cache of the radio-browser.info directory and lets the user queue
 * stations as playlist entries or filler entries. The station directory is
 * cached locally ({@link StationStore}); the directory API is only hit to
 * sync and to report clicks.
 */
public class InternetRadioPlugin implements QUPPlugin {

    private static final String ID      = "com.cyvatix.internetradio";
    private static final String NAME    = "Internet Radio";
    private static final String VERSION = "1.0.0";

    /** Stations fetched per API request while paging through the directory. */
    private static final int SYNC_PAGE_SIZE = 5000;

    private PluginContext ctx;
    private Logger log;
    private File dataDir;

    /**
     * All three stay null when init returns early, so startSync and getConfigPanel check store,
     * api or panel for null before using them.
     */
    private StationStore      store;
    private RadioBrowserApi   api;
    private RadioBrowserPanel panel;

    // Config (internetradio.properties in the plugin data dir)
    private int maxStations  = 30000; // synced directory size cap
    /**
     * The panel reads this through getMinBitrate on every search, so a change applies at the next
     * refresh without a resync.
     */
    private int minBitrate  = 0;      // browse-time filter, kbps (0 = any)
    private int autoSyncDays = 7;     // re-sync the directory every N days (0 = manual only)

    /**
     * startSync claims this with compareAndSet and the worker clears it in its finally block, so a
     * second request while a sync runs returns without doing anything, whether it comes from the
     * auto check or a button.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);
    /**
     * shutdown writes this on the host thread and the sync worker reads it between pages, which is
     * why it is volatile. The worker checks it only before fetching the next page, so a request
     * already in flight still runs until it finishes or times out.
     */
    private volatile boolean shuttingDown = false;

    @Override public String getId()          { return ID; }
    @Override public String getName()        { return NAME; }
    @Override public String getVersion()     { return VERSION; }
    @Override public String getAuthor()      { return "QUP"; }
    @Override public String getDescription() {
        return "Browse internet radio stations (radio-browser.info) and queue them as filler or playlist entries.";
    }

    /**
     * Config must load first because autoSyncDays drives the staleness check at the end. The store
     * must also exist before the panel, because the panel constructor queries it.
     */
    @Override
    public void init(PluginContext ctx) {
        this.ctx     = ctx;
        this.log     = ctx.getLogger();
        this.dataDir = ctx.getPluginDataDir();

        loadConfig();

        Connection db = this.ctx.getPluginDatabase();
        // Without a database no tab is registered and store stays null, so a later sync request
        // does nothing.
        if (db == null) {
            log.severe("[InternetRadio] plugin database unavailable — plugin disabled");
            return;
        }
        try {
            this.store = new StationStore(db, log);
        } catch (Exception e) {
            log.severe("[InternetRadio] schema init failed: " + e.getMessage());
            return;
        }

        this.api   = new RadioBrowserApi(log, this.ctx.getAppVersion());
        this.panel = new RadioBrowserPanel(this.ctx, this.store, this.api, this);
        this.ctx.registerMediaTab("Internet Radio", this.panel);

        log.info("[InternetRadio] initialized — " + store.stationCount() + " stations cached");

        // Kick off a first-run (or stale) directory sync in the background.
        long age = System.currentTimeMillis() - store.lastSyncMs();
        // With autoSyncDays 7 the threshold is 7 × 86,400,000 = 604,800,000 ms. The long literal
        // keeps the product out of int range; as an int it would overflow from 25 days up. If
        // lastSyncMs returns 0, the age is the whole epoch time, far past any threshold.
        boolean stale = autoSyncDays > 0 && age > autoSyncDays * 86_400_000L;
        // An empty cache syncs even when autoSyncDays is 0. Passing true marks the sync as
        // automatic, which suppresses the host notifications on success and on failure.
        if (store.stationCount() == 0 || stale) {
            startSync(true);
        }
    }

    /**
     * Builds a fresh form on each call. Each spinner writes its field and saves the file on every
     * change, so values persist before onConfigPanelClosed. The cached-count label is read once
     * here and does not update while the form is open.
     */
    @Override
    public JPanel getConfigPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 8, 4, 8);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill   = GridBagConstraints.HORIZONTAL;
        gc.gridx = 0; gc.gridy = 0;
        panel.add(new JLabel("Max stations to cache:"), gc);
        gc.gridx = 1;
        JSpinner maxSpin = new JSpinner(new SpinnerNumberModel(maxStations, 1000, 100_000, 1000));
        maxSpin.addChangeListener(e -> { maxStations = (Integer) maxSpin.getValue(); saveConfig(); });
        panel.add(maxSpin, gc);
        gc.gridx = 0; gc.gridy = 1;
        panel.add(new JLabel("Minimum bitrate (kbps, 0 = any):"), gc);
        gc.gridx = 1;
        // Range is 0 to 320 in steps of 32. Only this setting refreshes the browse tab at once, on
        // the EDT. maxStations is read when a sync runs and autoSyncDays when init runs.
        JSpinner bitSpin = new JSpinner(new SpinnerNumberModel(minBitrate, 0, 320, 32));
        bitSpin.addChangeListener(e -> {
            minBitrate = (Integer) bitSpin.getValue();
            saveConfig();
            if (this.panel != null) SwingUtilities.invokeLater(this.panel::refreshResults);
        });
        panel.add(bitSpin, gc);
        gc.gridx = 0; gc.gridy = 2;
        panel.add(new JLabel("Auto re-sync after (days, 0 = manual):"), gc);
        gc.gridx = 1;
        JSpinner syncSpin = new JSpinner(new SpinnerNumberModel(autoSyncDays, 0, 90, 1));
        syncSpin.addChangeListener(e -> { autoSyncDays = (Integer) syncSpin.getValue(); saveConfig(); });
        panel.add(syncSpin, gc);
        gc.gridx = 0; gc.gridy = 3; gc.gridwidth = 2;
        JButton syncBtn = new JButton("Sync Station Directory Now");
        syncBtn.addActionListener(e -> startSync(false));
        panel.add(syncBtn, gc);
        gc.gridy = 4;
        // store is null if init stopped early; the label then shows 0 stations and "never".
        long lastSync = store != null ? store.lastSyncMs() : 0L;
        String syncText = lastSync > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastSync)) : "never";
        int cached = store != null ? store.stationCount() : 0;
        panel.add(new JLabel("Cached: " + cached + " stations. Last sync: " + syncText + "."), gc);
        gc.gridy = 5; gc.weighty = 1; gc.fill = GridBagConstraints.BOTH;
        panel.add(new JLabel(), gc); // spacer
        return panel;
    }

    @Override
    public void onConfigPanelClosed() { saveConfig(); }

    /**
     * Only raises the flag. A running sync notices it before its next page, and its thread is a
     * daemon, so it does not keep the JVM alive.
     */
    @Override
    public void shutdown() {
        shuttingDown = true;
        log.info("[InternetRadio] shutdown");
    }

    // -------------------------------------------------------------------------
    // Sync
    // -------------------------------------------------------------------------

    /** Starts a directory sync on a background thread. No-op if one is running. */
    void startSync(boolean automatic) {
        // Returns before init has built both the store and the client. compareAndSet checks and
        // claims the flag in one step, so two callers can't both start workers.
        if (store == null || api == null) return;
        if (!syncRunning.compareAndSet(false, true)) return;
        // done=false disables the panel's sync button until the worker reports completion or
        // failure.
        if (panel != null) panel.onSyncProgress("Syncing station directory…", false);
        Thread t = new Thread(() -> {
            int total = 0;
            try {
                // beginSync and finishSync bracket the page inserts. tagCounts collects counts
                // across all pages and is passed to finishSync once at the end.
                store.beginSync();
                Map<String, Integer> tagCounts = new HashMap<>();
                int offset = 0;
                while (offset < maxStations) {
                    if (shuttingDown) {
                        // Returning here skips finishSync and the completion messages, but the
                        // finally block still clears syncRunning.
                        log.info("[InternetRadio] sync abandoned at " + total + " stations (shutting down)");
                        return;
                    }
                    // With maxStations 12,000 the requests are 5,000 at offset 0, 5,000 at offset
                    // 5,000, then 2,000 at offset 10,000, so the fetch never passes the cap.
                    int limit = Math.min(SYNC_PAGE_SIZE, maxStations - offset);
                    List<JSONObject> page = api.fetchStationsPage(limit, offset);
                    if (page.isEmpty()) break;
                    // total adds what insertPage reports, while offset advances by the fetched
                    // page size so the paging stays aligned with the API.
                    total += store.insertPage(page, tagCounts);
                    offset += page.size();
                    if (panel != null) panel.onSyncProgress("Syncing… " + total + " stations", false);
                    // A page shorter than requested means the directory is exhausted, which saves
                    // one more request that would come back empty.
                    if (page.size() < limit) break; // short page = end of directory
                }
                store.finishSync(tagCounts);
                log.info("[InternetRadio] sync complete: " + total + " stations");
                if (panel != null) panel.onSyncProgress("Sync complete — " + total + " stations cached.", true);
                if (!automatic) ctx.showNotification("Internet Radio: synced " + total + " stations", false);
            } catch (Exception e) {
                log.warning("[InternetRadio] sync failed: " + e.getMessage());
                if (panel != null) panel.onSyncProgress("Sync failed: " + e.getMessage(), true);
                if (!automatic) ctx.showNotification("Internet Radio: sync failed — " + e.getMessage(), true);
            } finally {
                syncRunning.set(false);
            }
        }, "InternetRadioSync");
        t.setDaemon(true);
        t.start();
    }

    int getMinBitrate() { return minBitrate; }

    // -------------------------------------------------------------------------
    // Config
    // -------------------------------------------------------------------------

    private File configFile() { return new File(dataDir, "internetradio.properties"); }

    /**
     * A missing file or a failed read leaves p empty, so each key falls back to the same default
     * the field is declared with.
     */
    private void loadConfig() {
        Properties p = new Properties();
        File f = configFile();
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception e) {
                log.warning("[InternetRadio] config load failed: " + e.getMessage());
            }
        }
        maxStations   = parseInt(p.getProperty("maxStations"),   30000);
        minBitrate    = parseInt(p.getProperty("minBitrate"),    0);
        autoSyncDays  = parseInt(p.getProperty("autoSyncDays"),  7);
    }

    /**
     * Rewrites the whole file with the three current values; a write error is only logged.
     */
    private void saveConfig() {
        Properties p = new Properties();
        p.setProperty("maxStations",   Integer.toString(maxStations));
        p.setProperty("minBitrate",    Integer.toString(minBitrate));
        p.setProperty("autoSyncDays",  Integer.toString(autoSyncDays));
        try (FileOutputStream out = new FileOutputStream(configFile())) {
            p.store(out, "Internet Radio plugin configuration");
        } catch (Exception e) {
            log.warning("[InternetRadio] config save failed: " + e.getMessage());
        }
    }

    /**
     * Trims surrounding spaces first, so " 64 " parses as 64. Returns dflt for null or non-numeric
     * text, and does no range check.
     */
    private static int parseInt(String s, int dflt) {
        try { return s != null ? Integer.parseInt(s.trim()) : dflt; }
        catch (NumberFormatException e) { return dflt; }
    }
}
