/*
 * Checks StationStore on a new in-memory SQLite database per test, feeding it pages built by
 * station() as the sync does, and reading back through search, topTags, stationCount and
 * lastSyncMs.
 */
package com.cyvatix.plugins.internetradio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The store's rules, on a real SQLite connection, called as the sync and the tab call them. */
class StationStoreTest
{
	private StationStore store;

	/**
	 * Also used by the other tests; codec and country are fixed.
	 */
	static JSONObject station(String uuid, String name, String url, String tags, int bitrate, int clicks)
	{
		return new JSONObject().put("stationuuid", uuid).put("name", name).put("url_resolved", url)
				.put("tags", tags).put("codec", "MP3").put("country", "Germany")
				.put("bitrate", bitrate).put("clickcount", clicks);
	}

	@BeforeEach
	void open() throws Exception
	{
		// Each ":memory:" connection opens its own empty database, so tests share nothing.
		store = new StationStore(DriverManager.getConnection("jdbc:sqlite::memory:"), Logger.getLogger("test"));
	}

	private List<String> names(String query, String tag, int minBitrate, int maxRows)
	{
		return store.search(query, tag, minBitrate, maxRows).stations.stream().map(s -> s.name).collect(Collectors.toList());
	}

	@Test
	void insertPageKeepsUsableStationsOnce() throws Exception
	{
		Map<String, Integer> tags = new HashMap<>();
		int n = store.insertPage(List.of(
				station("a", "Resolved", "https://a.example/stream", "rock", 128, 1).put("url", "http://a.example/raw"),
				station("b", "Fallback", " ", "rock", 128, 2).put("url", "http://b.example/raw"),
				station("c", "Ftp", "ftp://c.example/stream", "rock", 128, 3),
				station("d", " ", "http://d.example/stream", "rock", 128, 4),
				station("e", "No url", "", "rock", 128, 5),
				station("a", "Repeated", "http://a2.example/stream", "rock", 128, 6)), tags);
		// Of the six entries, a keeps url_resolved and b falls back to url because url_resolved is
		// blank. c (ftp), d (blank name) and e (no URL) are dropped, and the second a repeats a
		// uuid and is skipped. That leaves 2 stored, and only those count toward rock.
		assertEquals(2, n);
		assertEquals(2, store.stationCount());
		assertEquals(Map.of("rock", 2), tags);
		Map<String, String> urls = store.search("", null, 0, 10).stations.stream()
				.collect(Collectors.toMap(s -> s.name, s -> s.url));
		assertEquals(Map.of("Resolved", "https://a.example/stream", "Fallback", "http://b.example/raw"), urls);
	}

	@Test
	void tagsCountOverAllPagesOfOneSyncAndKeepFromFiveUses() throws Exception
	{
		store.beginSync();
		Map<String, Integer> tags = new HashMap<>();
		store.insertPage(List.of(station("1", "S1", "http://x/1", "rock,Zouk", 0, 0),
				station("2", "S2", "http://x/2", "rock,zouk,jazz", 0, 0),
				station("3", "S3", "http://x/3", "rock, zouk ,jazz,", 0, 0)), tags);
		store.insertPage(List.of(station("4", "S4", "http://x/4", "rock,zouk,jazz,ambient", 0, 0),
				station("5", "S5", "http://x/5", "rock,zouk,ambient", 0, 0)), tags);
		store.finishSync(tags);
		// Counts run across both pages and ignore case and spaces: rock 5, zouk 5, jazz 3, ambient
		// 2. The empty tag after the trailing comma is not counted, and only the two tags with 5
		// uses are kept.
		assertEquals(List.of("rock", "zouk"), store.topTags(100));
		assertTrue(store.lastSyncMs() > 0);
	}

	@Test
	void searchFiltersAndOrders() throws Exception
	{
		store.insertPage(List.of(station("1", "Rock Antenne", "http://x/1", "rock,pop", 128, 50),
				station("2", "Jazz FM", "http://x/2", "jazz,smooth", 320, 90),
				station("3", "Classic Hits", "http://x/3", "pop,classic rock", 64, 70),
				station("4", "Poprock Radio", "http://x/4", "poprock", 192, 10)), new HashMap<>());
		// A query searches name and tags, wins over the genre, and lists the most clicked first.
		assertEquals(List.of("Classic Hits", "Rock Antenne", "Poprock Radio"), names("rock", "jazz", 0, 10));
		// A genre matches whole tags only.
		assertEquals(List.of("Classic Hits", "Rock Antenne"), names(" ", "pop", 0, 10));
		// A blank query counts as none, so the genre applies; Classic Hits is left out because its
		// tag is "classic rock", not rock.
		assertEquals(List.of("Rock Antenne"), names(null, "rock", 0, 10));
		// Min 128 kbps leaves Jazz FM (90 clicks), Rock Antenne (50) and Poprock Radio (10);
		// maxRows 2 keeps the two most clicked.
		assertEquals(List.of("Jazz FM", "Rock Antenne"), names(null, null, 128, 2));
	}

	@Test
	void beginSyncEmptiesTheCacheButKeepsTheLastSyncTime() throws Exception
	{
		Map<String, Integer> tags = new HashMap<>();
		store.insertPage(List.of(station("1", "S1", "http://x/1", "a", 0, 0), station("2", "S2", "http://x/2", "a", 0, 0),
				station("3", "S3", "http://x/3", "a", 0, 0), station("4", "S4", "http://x/4", "a", 0, 0),
				station("5", "S5", "http://x/5", "a", 0, 0)), tags);
		store.finishSync(tags);
		long last = store.lastSyncMs();
		// Five uses of tag a made it a top tag before beginSync, so the empty list shows the tag
		// counts were cleared as well.
		store.beginSync();
		assertEquals(0, store.stationCount());
		assertEquals(List.of(), store.topTags(100));
		assertEquals(last, store.lastSyncMs());
	}
}
