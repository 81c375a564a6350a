package com.dorlelio.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** The stored login (server, user, password, which API) and the categories hidden per type. */
public final class AppPrefs {
    private static final String PREFS = "dorlelio_prefs";
    private static final String HIDDEN = "hidden_";

    private AppPrefs() {}

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public static boolean hasLogin(Context context) { return !server(context).isEmpty(); }

    public static void save(Context context, String server, String user, String password, boolean m3u) {
        prefs(context).edit().putString("server", server).putString("user", user).putString("password", password).putBoolean("m3u", m3u).apply();
    }

    /** Logging out forgets the whole login, hidden categories included. */
    public static void clear(Context context) { prefs(context).edit().clear().apply(); }

    public static String server(Context context) { return prefs(context).getString("server", ""); }
    public static String user(Context context) { return prefs(context).getString("user", ""); }
    public static String password(Context context) { return prefs(context).getString("password", ""); }
    public static boolean m3u(Context context) { return prefs(context).getBoolean("m3u", false); }

    public static Set<String> hidden(Context context, String type) { return prefs(context).getStringSet(HIDDEN + type, new HashSet<>()); }

    public static void setHidden(Context context, String type, String id, boolean hidden) {
        Set<String> ids = new HashSet<>(hidden(context, type));
        if (hidden) ids.add(id); else ids.remove(id);
        prefs(context).edit().putStringSet(HIDDEN + type, ids).apply();
    }

    /**
     * Trims the address, adds "http://" when no scheme is given and drops trailing slashes, so
     * paths such as "/player_api.php" can be appended.
     */
    public static String clean(String server) {
        String value = server == null ? "" : server.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value.isEmpty() || value.contains("://") ? value : "http://" + value;
    }
}
