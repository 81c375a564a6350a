/*
 * Keeps one shared list of live channels and a current index for stepping to the previous or next
 * channel. Every method is synchronized on the class.
 */
package com.dorlelio.tv;

import java.util.ArrayList;
import java.util.List;

/** Ordered live-channel queue. */
public final class PlaybackQueue {
    private static final List<MediaEntry> ITEMS = new ArrayList<>();
    private static int index = -1;

    private PlaybackQueue() {}

    public static synchronized void set(List<MediaEntry> source, MediaEntry current) {
        ITEMS.clear();
        // Only non-category live items are kept. If current is not found, the index stays at 0.
        for (MediaEntry item : source) if (!item.category && item.type.equals("live")) ITEMS.add(item);
        index = 0;
        for (int i = 0; i < ITEMS.size(); i++) if (ITEMS.get(i).id.equals(current.id) && ITEMS.get(i).name.equals(current.name)) { index = i; break; }
    }

    public static synchronized MediaEntry move(int delta) {
        if (ITEMS.isEmpty()) return null;
        // Wraps around both ends: with 5 items, index 0 and delta -1 give (0 - 1 + 5) % 5 = 4.
        index = (index + delta + ITEMS.size()) % ITEMS.size();
        return ITEMS.get(index);
    }

    /**
     * Switching needs at least two channels.
     */
    public static synchronized boolean available() { return ITEMS.size() > 1; }
}
