/*
 * Persists favorites and recent items as JSON arrays in one SharedPreferences file, newest first,
 * with entries matched by MediaEntry.key(). Resume positions are stored as separate longs under
 * "progress_" plus a key. Each call reads or writes the prefs directly, with no copy kept in
 * memory.
 */
package com.dorlelio.tv;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Persists favorites, recent watches and simple resume positions. */
public final class LibraryStore {
    private static final String PREFS = "dorlelio_library";
    private static final String FAVORITES = "favorites";
    private static final String RECENT = "recent";
    private static final String PROGRESS = "progress_";

    private LibraryStore() {}

    public static boolean isFavorite(Context context, MediaEntry item) {
        // Matching uses the key, which includes type, id and url, so the same name with a
        // different url is a different entry.
        for (MediaEntry existing : read(context, FAVORITES)) if (existing.key().equals(item.key())) return true;
        return false;
    }

    public static boolean toggleFavorite(Context context, MediaEntry item) {
        List<MediaEntry> items = read(context, FAVORITES);
        // If the entry is present it is removed, otherwise it is added at the front. The return
        // value is true when the item is now a favorite, and the list is cut to its first 200
        // entries.
        boolean removed = remove(items, item.key());
        if (!removed) items.add(0, item);
        write(context, FAVORITES, items, 200);
        return !removed;
    }

    public static void addRecent(Context context, MediaEntry item) {
        List<MediaEntry> items = read(context, RECENT);
        // An existing entry moves to the front instead of being duplicated, and at most 50 are
        // kept.
        remove(items, item.key());
        items.add(0, item);
        write(context, RECENT, items, 50);
    }

    public static List<MediaEntry> favorites(Context context) { return read(context, FAVORITES); }
    public static List<MediaEntry> recent(Context context) { return read(context, RECENT); }

    public static void saveProgress(Context context, String key, long position, long duration) {
        if (key == null || key.isEmpty()) return;
        long value = position;
        // Positions near the end are stored as 0. For a duration of 3,000,000 the limits are
        // 2,940,000 and 2,850,000, so a position of 2,900,000 resets. When duration is 60,000 or
        // less, any position resets. A duration of zero or less keeps the position unchanged.
        if (duration > 0 && (position >= duration - 60_000 || position > duration * 95 / 100)) value = 0;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(PROGRESS + key, value).apply();
    }

    public static long progress(Context context, String key) {
        // A null key, or one with nothing saved, gives 0.
        return key == null ? 0 : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PROGRESS + key, 0);
    }

    private static List<MediaEntry> read(Context context, String key) {
        List<MediaEntry> items = new ArrayList<>();
        try {
            // A missing list reads as "[]". Bad JSON or a bad element ends the loop and returns
            // the entries parsed up to that point.
            JSONArray array = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) items.add(MediaEntry.from(array.getJSONObject(i)));
        } catch (Exception ignored) {}
        return items;
    }

    private static void write(Context context, String key, List<MediaEntry> items, int max) {
        JSONArray array = new JSONArray();
        // Only the first max entries are written. If json() throws, the entries before it are
        // still saved.
        try { for (int i = 0; i < Math.min(max, items.size()); i++) array.put(items.get(i).json()); } catch (Exception ignored) {}
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, array.toString()).apply();
    }

    private static boolean remove(List<MediaEntry> items, String key) {
        // Removes only the first match.
        for (int i = 0; i < items.size(); i++) if (items.get(i).key().equals(key)) { items.remove(i); return true; }
        return false;
    }
}
