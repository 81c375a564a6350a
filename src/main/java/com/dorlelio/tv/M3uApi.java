/*
 * Downloads an M3U playlist from a get.php address built from server, user and password, and turns
 * it into category and stream entries. All network work runs on a single background thread, so
 * requests run one after another, and callbacks are invoked on that thread. load parses the
 * playlist into Rows once per address and keeps the result. categories and streams then filter
 * those rows by kind and group, and a cache hit calls back at once on the caller's thread.
 * authenticate only checks that the reply starts like a playlist.
 */
package com.dorlelio.tv;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uApi {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Captures the quoted attribute value, which may be empty.
     */
    private static final Pattern GROUP = Pattern.compile("group-title=\"([^\"]*)\"");
    private static final Pattern LOGO = Pattern.compile("tvg-logo=\"([^\"]*)\"");
    /**
     * Set only after a full parse, and served only to calls for the same address, that is the
     * same server, user and password.
     */
    private static List<Row> cache;
    private static String cacheAddress;

    private M3uApi() {}

    private static String address(String server, String user, String password) {
        // The Uri builder encodes the query values. The full string also serves as the cache key,
        // so changing any credential misses the cache.
        return Uri.parse(AppPrefs.clean(server) + "/get.php").buildUpon()
                .appendQueryParameter("username", user).appendQueryParameter("password", password)
                .appendQueryParameter("type", "m3u_plus").appendQueryParameter("output", "ts").build().toString();
    }

    public static void authenticate(String server, String user, String password, XtreamApi.Callback<Boolean> callback) {
        IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address(server, user, password)).openConnection();
                configure(connection);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) { callback.error("Provider connection failed (" + code + ")."); return; }
                // Only the first line is read. After trimming, it must start with "#EXTM3U".
                String first = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (first == null || !first.trim().startsWith("#EXTM3U")) callback.error("Provider did not return an M3U playlist.");
                else callback.ok(true);
            } catch (Exception ignored) { callback.error("Could not reach the M3U service."); }
            finally { if (connection != null) connection.disconnect(); }
        });
    }

    public static void categories(String server, String user, String password, String type, XtreamApi.Callback<List<MediaEntry>> cb) {
        load(server, user, password, new XtreamApi.Callback<List<Row>>() {
            public void ok(List<Row> rows) {
                // LinkedHashSet keeps groups in order of first appearance and drops duplicates.
                // Each group becomes a category entry whose id and name are both the group text.
                Set<String> groups = new LinkedHashSet<>();
                for (Row row : rows) if (row.kind.equals(type)) groups.add(row.group);
                List<MediaEntry> items = new ArrayList<>();
                for (String group : groups) items.add(new MediaEntry(group, group, type, "", "Browse collection", "", "", true));
                cb.ok(items);
            }
            public void error(String message) { cb.error(message); }
        });
    }

    public static void streams(String server, String user, String password, String type, String category, XtreamApi.Callback<List<MediaEntry>> cb) {
        load(server, user, password, new XtreamApi.Callback<List<Row>>() {
            public void ok(List<Row> rows) {
                // Ids are positions in this filtered list, so the third matching row gets "3". The
                // same channel can get a different id in another category.
                List<MediaEntry> items = new ArrayList<>(); int id = 0;
                for (Row row : rows) if (row.kind.equals(type) && row.group.equals(category)) {
                    // Rows of kind series are returned as episode entries.
                    String entryType = type.equals("series") ? "episode" : type;
                    items.add(new MediaEntry(String.valueOf(++id), row.name, entryType, "", "Hold OK to favorite", row.url, row.logo, false));
                }
                cb.ok(items);
            }
            public void error(String message) { cb.error(message); }
        });
    }

    private static void load(String server, String user, String password, XtreamApi.Callback<List<Row>> callback) {
        String url = address(server, user, password);
        // On a hit the callback runs synchronously, before load returns.
        if (cache != null && url.equals(cacheAddress)) { callback.ok(cache); return; }
        IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                configure(connection);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) { callback.error("M3U connection failed (" + code + ")."); return; }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                List<Row> rows = new ArrayList<>(); String line, group = "Other", name = "", logo = "";
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#EXTINF")) {
                        // A missing or blank group-title falls back to "Other".
                        Matcher groupMatch = GROUP.matcher(line); group = groupMatch.find() && !groupMatch.group(1).trim().isEmpty() ? groupMatch.group(1).trim() : "Other";
                        Matcher logoMatch = LOGO.matcher(line); logo = logoMatch.find() ? logoMatch.group(1).trim() : "";
                        // The name is the text after the first comma outside the quoted
                        // attributes, so "#EXTINF:-1,News, Weather" yields "News, Weather".
                        int comma = -1; boolean quoted = false;
                        for (int i = 0; i < line.length() && comma < 0; i++) { char c = line.charAt(i); if (c == '"') quoted = !quoted; else if (c == ',' && !quoted) comma = i; }
                        // A line with no unquoted comma gets the name "Untitled".
                        name = comma >= 0 ? line.substring(comma + 1).trim() : "Untitled";
                    } else if (line.startsWith("http://") || line.startsWith("https://")) {
                        // Kind comes from the stream URL path, with "/movie/" checked before
                        // "/series/", and anything else is live.
                        String lower = line.toLowerCase(Locale.ROOT), kind = lower.contains("/movie/") ? "movie" : lower.contains("/series/") ? "series" : "live";
                        // Lines that are neither #EXTINF nor http(s) URLs, including other
                        // directives, are skipped and do not reset the pending metadata.
                        rows.add(new Row(name.isEmpty() ? "Untitled" : name, group, line.trim(), kind, logo));
                        // Each entry's metadata applies only to the next stream line
                        group = "Other"; name = ""; logo = "";
                    }
                }
                // Only a complete parse is cached. On failure the cache is left as it was, so the next
                // call for this address downloads again.
                cacheAddress = url; cache = rows; callback.ok(rows);
            } catch (Exception ignored) { callback.error("Could not read the M3U playlist."); }
            finally { if (connection != null) connection.disconnect(); }
        });
    }

    private static void configure(HttpURLConnection connection) {
        // Sets a 15 second connect timeout and a 60 second read timeout, and follows redirects.
        connection.setConnectTimeout(15000); connection.setReadTimeout(60000); connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20"); connection.setRequestProperty("Accept", "*/*");
    }

    /**
     * One parsed stream. kind is "movie", "series" or "live", and group is never blank.
     */
    private static final class Row {
        final String name, group, url, kind, logo;
        Row(String name, String group, String url, String kind, String logo) {
            this.name = name; this.group = group; this.url = url; this.kind = kind; this.logo = logo;
        }
    }
}
