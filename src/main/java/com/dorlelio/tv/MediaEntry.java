/*
 * Holds an immutable menu category or playable item and converts it to and from JSON for storage.
 * key() is the identity used for favorites and recent items.
 */
package com.dorlelio.tv;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaEntry {
    public final String id;
    public final String name;
    public final String type;
    public final String extension;
    public final String subtitle;
    public final String url;
    public final String image;
    public final boolean category;

    public MediaEntry(String id, String name, String type, String extension, String subtitle, String url, String image, boolean category) {
        this.id = id; this.name = name; this.type = type; this.extension = extension;
        this.subtitle = subtitle; this.url = url; this.image = image; this.category = category;
    }

    /**
     * Joins type, id and url with colons, so "live", "3" and url "u" give "live:3:u". A null field
     * appears as "null".
     */
    public String key() { return type + ":" + id + ":" + url; }

    public JSONObject json() throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("type", type)
                .put("extension", extension).put("subtitle", subtitle).put("url", url)
                .put("image", image).put("category", category);
    }

    /**
     * Missing string fields become "" and a missing category becomes false, so partial JSON still
     * gives an entry.
     */
    public static MediaEntry from(JSONObject value) {
        return new MediaEntry(value.optString("id"), value.optString("name"), value.optString("type"),
                value.optString("extension"), value.optString("subtitle"), value.optString("url"),
                value.optString("image"), value.optBoolean("category"));
    }
}
