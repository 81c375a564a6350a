/*
 * Shows one level of the catalogue: a type's categories, a category's streams, a series' episodes,
 * or the favorites and recent lists from LibraryStore. Remote lists are loaded once in onCreate
 * through XtreamApi or M3uApi, chosen by the stored m3u flag. Library lists are re-read on every
 * onResume instead. Both paths end in show, which drops hidden categories into items and refreshes
 * the adapter. Picking a row opens a deeper CatalogActivity, a movie's plot dialog or
 * PlayerActivity. The entry travels between screens as JSON in the "entry" extra, written by with
 * and read back by entry.
 */
package com.dorlelio.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the categories of the "type" extra (live, movie, series), the favorites or the recent
 * entries; with an "entry" extra it lists that category's streams or that series' episodes.
 */
public class CatalogActivity extends AppCompatActivity {
    /**
     * The filtered rows the adapter draws, in display order; play also hands this same list to
     * PlaybackQueue, so channel order in the player follows it.
     */
    private final List<MediaEntry> items = new ArrayList<>();
    private final EntryAdapter adapter = new EntryAdapter();
    private TextView status;
    private String type;
    /**
     * Null for a top-level list; otherwise the category or series whose children this screen
     * lists.
     */
    private MediaEntry entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        status = findViewById(R.id.catalog_status);
        RecyclerView list = findViewById(R.id.catalog_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // The "type" extra must be present for top-level screens, since library() calls
        // type.equals whenever entry is null; with always sets it.
        type = getIntent().getStringExtra("type");
        entry = entry(getIntent());
        // Nested screens are titled with their parent's name, top-level ones with the raw type
        // string such as "live".
        setTitle(entry != null ? entry.name : type);
        // Library lists skip load because onResume, which follows onCreate, fills them.
        if (!library()) load();
    }

    /** Favorites and recent are read again whenever the screen comes back. */
    @Override
    protected void onResume() {
        super.onResume();
        if (library()) show(type.equals("favorites") ? LibraryStore.favorites(this) : LibraryStore.recent(this));
    }

    /**
     * Only top-level screens can be library lists; a nested screen's type is its entry's stream
     * type.
     */
    private boolean library() { return entry == null && (type.equals("favorites") || type.equals("recent")); }

    /**
     * A missing extra and unparsable JSON both give null, so callers handle a single "no entry"
     * case.
     */
    static MediaEntry entry(Intent intent) {
        String json = intent.getStringExtra("entry");
        try { return json == null ? null : MediaEntry.from(new JSONObject(json)); } catch (JSONException e) { return null; }
    }

    /**
     * The child's own type goes into "type", so the next screen looks up hidden categories for
     * that type; the checked JSONException becomes unchecked so callers need no try block.
     */
    static Intent with(Context context, Class<?> screen, MediaEntry item) {
        try { return new Intent(context, screen).putExtra("type", item.type).putExtra("entry", item.json().toString()); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    /** Loads the categories of a type through the API that the stored login names. */
    static void categories(Context c, String type, XtreamApi.Callback<List<MediaEntry>> cb) {
        // SettingsActivity uses this too, so its hidden-category dialog lists the same categories
        // as the catalogue.
        if (AppPrefs.m3u(c)) M3uApi.categories(AppPrefs.server(c), AppPrefs.user(c), AppPrefs.password(c), type, cb);
        else XtreamApi.categories(AppPrefs.server(c), AppPrefs.user(c), AppPrefs.password(c), type, cb);
    }

    private void load() {
        status.setText("Loading…");
        String server = AppPrefs.server(this), user = AppPrefs.user(this), password = AppPrefs.password(this);
        XtreamApi.Callback<List<MediaEntry>> cb = new XtreamApi.Callback<List<MediaEntry>>() {
            public void ok(List<MediaEntry> value) { runOnUiThread(() -> show(value)); }
            // show runs first so the list is emptied and its "Nothing to show" text is then
            // replaced by the error message; reversing the two would hide the message.
            public void error(String message) { runOnUiThread(() -> { show(new ArrayList<>()); status.setText(message); }); }
        };
        // Without an entry the type's categories load. A non-category entry here is a series,
        // because choose only opens this screen for categories and series, and its episodes always
        // come from XtreamApi. A category's streams come from whichever API the login uses.
        if (entry == null) categories(this, type, cb);
        else if (!entry.category) XtreamApi.seriesEpisodes(server, user, password, entry, cb);
        else if (AppPrefs.m3u(this)) M3uApi.streams(server, user, password, entry.type, entry.id, cb);
        else XtreamApi.streams(server, user, password, entry.type, entry.id, cb);
    }

    private void show(List<MediaEntry> value) {
        // Clearing first keeps repeated onResume calls from appending the same library rows twice.
        items.clear();
        // Categories hidden in Settings are left out.
        Set<String> hidden = AppPrefs.hidden(this, type);
        // Only category rows are filtered; a stream whose id matches a hidden category id is kept.
        // Example: hidden "live" set {"2"} drops category "2" and nothing else.
        for (MediaEntry item : value) if (!item.category || !hidden.contains(item.id)) items.add(item);
        adapter.notifyDataSetChanged();
        status.setText(items.isEmpty() ? "Nothing to show here yet." : "");
    }

    /**
     * Categories and series go one level deeper, Xtream movies show their plot first, and
     * everything else, M3U movies and episodes included, plays at once.
     */
    private void choose(MediaEntry item) {
        if (item.category || item.type.equals("series")) startActivity(with(this, CatalogActivity.class, item));
        else if (item.type.equals("movie") && !AppPrefs.m3u(this)) details(item);
        else play(item);
    }

    /**
     * The dialog appears on success and on failure alike, so Play is always offered.
     */
    private void details(MediaEntry item) {
        XtreamApi.details(AppPrefs.server(this), AppPrefs.user(this), AppPrefs.password(this), item, new XtreamApi.Callback<JSONObject>() {
            public void ok(JSONObject value) {
                // optJSONObject gives null for a missing or non-object "info" and optString gives
                // "" for a missing plot, so both cases end in "No plot was supplied.".
                JSONObject info = value.optJSONObject("info");
                String plot = info == null ? "" : info.optString("plot");
                runOnUiThread(() -> dialog(item, plot.isEmpty() ? "No plot was supplied." : plot));
            }
            public void error(String message) { runOnUiThread(() -> dialog(item, message)); }
        });
    }

    private void dialog(MediaEntry item, String text) {
        new AlertDialog.Builder(this).setTitle(item.name).setMessage(text).setPositiveButton("Play", (d, which) -> play(item)).show();
    }

    private void play(MediaEntry item) {
        // Channel up/down in the player walks the list the channel was chosen from.
        if (item.type.equals("live")) PlaybackQueue.set(items, item);
        startActivity(with(this, PlayerActivity.class, item));
    }

    private class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.Holder> {
        @Override public int getItemCount() { return items.size(); }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_entry, parent, false));
        }

        @Override public void onBindViewHolder(Holder holder, int position) {
            final MediaEntry item = items.get(position);
            holder.title.setText(item.name);
            holder.subtitle.setText(item.subtitle);
            // The poster stays hidden until ImageLoader has set it.
            holder.image.setVisibility(View.GONE);
            // ImageLoader calls back only to reveal the poster; the rows depend on it to undo the
            // GONE set above.
            ImageLoader.into(holder.image, item.image, () -> holder.image.setVisibility(View.VISIBLE));
            holder.itemView.setOnClickListener(v -> choose(item));
            holder.itemView.setOnLongClickListener(v -> {
                // Returning false for category rows leaves the long press unhandled, so categories
                // can never become favorites.
                if (item.category) return false;
                // toggleFavorite returns true when the entry is now a favorite, which picks the
                // toast text.
                boolean added = LibraryStore.toggleFavorite(CatalogActivity.this, item);
                Toast.makeText(CatalogActivity.this, added ? "Added to favorites" : "Removed from favorites", Toast.LENGTH_SHORT).show();
                return true;
            });
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView title, subtitle;
            Holder(View v) {
                super(v);
                image = v.findViewById(R.id.entry_image);
                title = v.findViewById(R.id.entry_title);
                subtitle = v.findViewById(R.id.entry_subtitle);
            }
        }
    }
}
