package com.cyvatix.plugins.internetradio;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal client for the radio-browser.info community API.
 *
 * <p>Requests block — {@link #fetchStationsPage} must run off the EDT;
 * {@link #reportClick} runs on its own daemon thread.
 */
final class RadioBrowserApi {

    /** Lists the available API servers; the first one listed is used. */
    private static final String ALL_MIRRORS = "https://all.api.radio-browser.info/json/servers";
    private static final String FALLBACK_MIRROR = "https://de1.api.radio-browser.info";

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final Logger log;
    private final String userAgent;
    private final HttpClient http;

    /** Resolved lazily on first use; pinned for the whole session. */
    private volatile String mirror;

    RadioBrowserApi(Logger log, String appVersion) {
        this.log = log;
        this.userAgent = "CyvaTixEngine/" + appVersion + " (internetradio-plugin)";
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Double-checked lazy init on the volatile field. The first listed server wins, and the
     * fallback is used if the list is empty or fails to load. Either choice is kept for the rest
     * of the session, with no retry.
     */
    private String mirror() {
        String m = mirror;
        if (m != null) return m;
        synchronized (this) {
            // Re-read under the lock so concurrent first callers resolve the mirror only once.
            if (mirror != null) return mirror;
            try {
                // get() does not call mirror(), so this request cannot recurse.
                JSONArray servers = new JSONArray(get(ALL_MIRRORS));
                if (servers.length() > 0) {
                    mirror = "https://" + servers.getJSONObject(0).getString("name");
                    log.info("[InternetRadio] using mirror " + mirror);
                    return mirror;
                }
            } catch (Exception e) {
                log.warning("[InternetRadio] mirror resolution failed ("
                        + e.getMessage() + "), falling back to " + FALLBACK_MIRROR);
            }
            mirror = FALLBACK_MIRROR;
            return mirror;
        }
    }

    /**
     * Fetches one page of the active (non-broken) station directory, ordered
     * by clickcount, most popular first.
     */
    List<JSONObject> fetchStationsPage(int limit, int offset) throws Exception {
        // Broken stations are excluded server-side. Sorting by clickcount keeps the most popular
        // stations when maxStations truncates the directory.
        String url = mirror()
                + "/json/stations/search?hidebroken=true&order=clickcount&reverse=true"
                + "&limit=" + limit + "&offset=" + offset;
        JSONArray arr = new JSONArray(get(url));
        List<JSONObject> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        return out;
    }

    /**
     * Fire-and-forget station-click ping on a daemon thread. Never blocks
     * the caller; failures are only logged.
     */
    void reportClick(String uuid) {
        if (uuid == null || uuid.isBlank()) return;
        Thread t = new Thread(() -> {
            try {
                get(mirror() + "/json/url/" + URLEncoder.encode(uuid, StandardCharsets.UTF_8));
            } catch (Exception e) {
                log.fine("[InternetRadio] click ping failed: " + e.getMessage());
            }
        }, "RadioClickPing");
        t.setDaemon(true);
        t.start();
    }

    private String get(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("User-Agent", userAgent)
                .GET()
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Redirects have already been followed by the client. Any other non-200 status becomes an
        // exception that names the URL.
        if (resp.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + resp.statusCode() + " from " + url);
        }
        return resp.body();
    }
}
