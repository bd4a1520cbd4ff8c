package com.cyvatix.plugins.internetradio;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * SQLite-backed store for the radio directory mirror.
 *
 * <p>Two tables: {@code stations} (the mirror — rebuilt on every sync) and
 * {@code tag_counts} (tag → station count, cached so tag lists need no scan of
 * the stations table). {@code meta} holds misc key/value pairs like last-sync time.</p>
 */
final class StationStore
{
	private final Connection db;
	private final Logger log;

	StationStore(Connection db, Logger log) throws Exception
	{
		this.db = db;
		this.log = log;
		// IF NOT EXISTS keeps the data of an existing database when the store is reopened.
		try (Statement st = db.createStatement())
		{
			st.execute("CREATE TABLE IF NOT EXISTS stations ("
					+ "uuid TEXT PRIMARY KEY,"
					+ "name TEXT NOT NULL,"
					+ "url TEXT NOT NULL,"
					+ "tags TEXT DEFAULT '',"
					+ "codec TEXT DEFAULT '',"
					+ "country TEXT DEFAULT '',"
					+ "bitrate INTEGER DEFAULT 0,"
					+ "clickcount INTEGER DEFAULT 0)");

			// Case-insensitive index on the station name.
			st.execute("CREATE INDEX IF NOT EXISTS idx_stations_name "
					+ "ON stations(name COLLATE NOCASE)");

			// tag_counts: pre-aggregated tag frequency — rebuilt on every sync.
			st.execute("CREATE TABLE IF NOT EXISTS tag_counts ("
					+ "tag TEXT PRIMARY KEY, cnt INTEGER NOT NULL)");

			// Sync metadata — records the last full-sync timestamp.
			st.execute("CREATE TABLE IF NOT EXISTS meta ("
					+ "key TEXT PRIMARY KEY, value TEXT)");
		}
	}

	synchronized void beginSync() throws Exception
	{
		// The meta table is kept, so last_sync_ms survives a restart of the sync. tag_counts stays
		// empty until finishSync runs.
		try (Statement st = db.createStatement())
		{
			// Full DELETE instead of TRUNCATE (SQLite has no TRUNCATE).
			st.execute("DELETE FROM stations");
			st.execute("DELETE FROM tag_counts");
		}
	}

	synchronized int insertPage(List<JSONObject> rows, Map<String, Integer> tagCounts) throws Exception
	{
		int n = 0;
		// Each page is committed as one transaction, and autocommit is always restored afterwards
		// so that the single-statement methods commit on their own.
		db.setAutoCommit(false);
		try (var ps = db.prepareStatement("INSERT OR IGNORE INTO stations "
				+ "(uuid,name,url,tags,codec,country,bitrate,clickcount) VALUES (?,?,?,?,?,?,?,?)"))
		{
			for (JSONObject o : rows)
			{
				// The resolved URL is preferred; the raw url field is used only when the resolved
				// one is blank.
				String url = o.optString("url_resolved", "").trim();
				if (url.isEmpty()) url = o.optString("url", "").trim();
				String name = o.optString("name", "").trim();
				if (url.isEmpty() || name.isEmpty()) continue;
				// Only URLs starting with "http" in any case are kept, which admits both http and
				// https.
				if (!url.regionMatches(true, 0, "http", 0, 4)) continue;
				String tagsStr = o.optString("tags", "");
				// A missing stationuuid binds as an empty string, so only the first such row
				// survives; INSERT OR IGNORE drops later rows whose uuid already exists, and those
				// count neither in n nor in the tag counts.
				ps.setString(1, o.optString("stationuuid", ""));
				ps.setString(2, name);
				ps.setString(3, url);
				ps.setString(4, tagsStr);
				ps.setString(5, o.optString("codec", ""));
				ps.setString(6, o.optString("country", ""));
				ps.setInt(7, o.optInt("bitrate", 0));
				ps.setInt(8, o.optInt("clickcount", 0));
				if (ps.executeUpdate() == 0) continue;
				n++;
				// Tags are counted once per stored station into the caller's map, so the totals
				// accumulate across every page of one sync.
				for (String tag : tagsStr.split(","))
				{
					tag = tag.trim().toLowerCase();
					// Skip empty tags (e.g. from trailing commas) and tags longer
					// than 32 characters.
					if (tag.isEmpty() || tag.length() > 32) continue;
					tagCounts.merge(tag, 1, Integer::sum);
				}
			}
			db.commit();
		}
		finally
		{
			db.setAutoCommit(true);
		}
		return n;
	}

	/**
	 * Finalise a sync: write tag_counts and update last-sync timestamp.
	 *
	 * @param tagCounts all tags observed; those with count < 5 are skipped.
	 */
	synchronized void finishSync(Map<String, Integer> tagCounts) throws Exception
	{
		db.setAutoCommit(false);
		try (var ps = db.prepareStatement("INSERT OR REPLACE INTO tag_counts (tag,cnt) VALUES (?,?)"))
		{
			for (var e : tagCounts.entrySet())
			{
				// The threshold applies to totals over all pages, so this must receive the same
				// map that was passed to every insertPage call of the sync.
				if (e.getValue() < 5) continue; // skip rare tags
				ps.setString(1, e.getKey());
				ps.setInt(2, e.getValue());
				ps.addBatch();
			}
			ps.executeBatch();
			db.commit();
		}
		finally
		{
			db.setAutoCommit(true);
		}
		// Record the last-sync timestamp.
		setMeta("last_sync_ms", Long.toString(System.currentTimeMillis()));
	}

	synchronized int stationCount()
	{
		try (Statement st = db.createStatement();
			 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM stations"))
		{
			// This returns 0 both on error and for an empty table.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	synchronized long lastSyncMs()
	{
		String v = getMeta("last_sync_ms");
		// This returns 0 when no sync has been recorded or the stored value is not a number.
		try { return v != null ? Long.parseLong(v) : 0; }
		catch (NumberFormatException ex) { return 0; }
	}

	/**
	 * Tag list — the most-used tags (up to {@code limit}) are selected in SQL,
	 * then sorted alphabetically in Java.
	 */
	synchronized List<String> topTags(int limit)
	{
		List<String> tags = new ArrayList<>();
		try (var ps = db.prepareStatement("SELECT tag FROM tag_counts ORDER BY cnt DESC LIMIT ?"))
		{
			ps.setInt(1, limit);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next()) tags.add(rs.getString(1));
			}
		}
		catch (Exception ex)
		{
			log.warning("[InternetRadio] topTags failed: " + ex.getMessage());
		}
		// The alphabetical order depends on the default locale's Collator. If the query fails, the
		// result is an empty list.
		tags.sort(Collator.getInstance()::compare);
		return tags;
	}

	/**
	 * Search rows and return {@code (results, seconds)} — the elapsed wall-clock
	 * time of the search in seconds.
	 */
	synchronized SearchResult search(String query, String tag, int minBitrate, int maxRows)
	{
		long t0 = System.nanoTime();
		List<Station> rows = new ArrayList<>();

		StringBuilder sql = new StringBuilder("SELECT uuid,name,url,tags,codec,country,bitrate,clickcount FROM stations WHERE 1=1");
		List<Object> params = new ArrayList<>();

		// A non-blank query takes precedence over the tag filter.
		if (query != null && !query.isBlank())
		{
			sql.append(" AND (name LIKE ? OR tags LIKE ?)");
			String like = "%" + query.trim() + "%";
			params.add(like);
			params.add(like);
		}
		else if (tag != null && !tag.isBlank())
		{
			// Tags are stored comma-separated; wrapping both sides in commas
			// makes the match a whole tag rather than a substring.
			sql.append(" AND (',' || tags || ',') LIKE ?");
			// Example: stored "rock,pop" becomes ",rock,pop,", which matches "%,pop,%", while the
			// tag "po" does not.
			params.add("%," + tag.trim() + ",%");
		}

		if (minBitrate > 0)
		{
			sql.append(" AND bitrate >= ?");
			params.add(minBitrate);
		}

		sql.append(" ORDER BY clickcount DESC LIMIT ?");
		// Parameters are bound in list order, so this order must match the placeholder order built
		// above.
		params.add(maxRows);

		try (var ps = db.prepareStatement(sql.toString()))
		{
			for (int i = 0; i < params.size(); i++)
			{
				Object p = params.get(i);
				// The list only ever holds Integer and String values.
				if (p instanceof Integer intp)
				{
					ps.setInt(i + 1, intp);
				}
				else
				{
					ps.setString(i + 1, (String) p);
				}
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					rows.add(new Station(
							rs.getString(1), rs.getString(2), rs.getString(3),
							rs.getString(4), rs.getString(5), rs.getString(6),
							rs.getInt(7), rs.getInt(8)));
				}
			}
		}
		catch (Exception ex)
		{
			// If the query fails, any rows read before the failure are still returned with the
			// elapsed time.
			log.warning("[InternetRadio] search failed: " + ex.getMessage());
		}

		// Example: 2,500,000 ns gives 0.0025 seconds.
		double seconds = (System.nanoTime() - t0) / 1_000_000_000.0;
		return new SearchResult(rows, seconds);
	}

	private void setMeta(String key, String value)
	{
		try (var ps = db.prepareStatement("INSERT OR REPLACE INTO meta (key,value) VALUES (?,?)"))
		{
			ps.setString(1, key);
			ps.setString(2, value);
			ps.executeUpdate();
		}
		catch (Exception ex)
		{
			log.warning("[InternetRadio] setMeta failed: " + ex.getMessage());
		}
	}

	private String getMeta(String key)
	{
		try (var ps = db.prepareStatement("SELECT value FROM meta WHERE key=?"))
		{
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	// ── Value types ──────────────────────────────────────────────────────────────

	/** One row from the {@code stations} mirror. */
	static final class Station
	{
		final String uuid, name, url, tags, codec, country;
		final int bitrate, clickcount;

		Station(String uuid, String name, String url, String tags, String codec, String country, int bitrate, int clickcount)
		{
			this.uuid = uuid;
			this.name = name;
			this.url = url;
			this.tags = tags;
			this.codec = codec;
			this.country = country;
			this.bitrate = bitrate;
			this.clickcount = clickcount;
		}
	}

	/** Search outcome: the matching rows plus the elapsed time in seconds. */
	static final class SearchResult
	{
		final List<Station> stations;
		final double seconds;

		SearchResult(List<Station> s, double sec)
		{
			stations = s;
			seconds = sec;
		}
	}
}
