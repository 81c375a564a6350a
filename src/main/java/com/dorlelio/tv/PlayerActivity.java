/*
 * Plays one entry at a time in a VideoView and re-enters play for each channel change. play
 * records the entry as recent and builds the Xtream stream address unless the entry carries its
 * own url. It also resumes non-live entries from LibraryStore's saved position and, for Xtream
 * live channels, fetches a short EPG line. onPause saves the position of non-live entries. The
 * entry field always names what is playing, and live(), the error text and the EPG callback all
 * read it.
 */
package com.dorlelio.tv;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/** Plays the MediaEntry handed over in the "entry" extra. */
public class PlayerActivity extends AppCompatActivity {
    private VideoView video;
    private TextView info;
    /**
     * Replaced on every channel change.
     */
    private MediaEntry entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        video = findViewById(R.id.player_video);
        info = findViewById(R.id.player_info);
        // A stream that fails is reported on screen; returning true stops VideoView's own dialog.
        video.setOnErrorListener((player, what, extra) -> { info.setText(entry.name + "\nPlayback failed (" + what + ")."); return true; });
        play(CatalogActivity.entry(getIntent()));
    }

    private boolean live() { return entry.type.equals("live"); }

    private void play(MediaEntry item) {
        entry = item;
        String server = AppPrefs.server(this), user = AppPrefs.user(this), password = AppPrefs.password(this);
        LibraryStore.addRecent(this, item);
        info.setText(item.name);
        // Example: Xtream movie "201" with extension "mkv" becomes server +
        // "/movie/demo/secret/201.mkv" for user demo and password secret.
        String url = item.url.isEmpty() ? XtreamApi.streamUrl(server, user, password, item.type, item.id, item.extension) : item.url;
        video.setVideoURI(Uri.parse(url));
        // The seek comes before start so playback begins at the saved position; live streams
        // always start at their current point.
        if (!live()) video.seekTo((int) LibraryStore.progress(this, item.key()));
        video.start();
        // The now-playing line is shown only while the same channel is still on screen.
        if (live() && !AppPrefs.m3u(this)) XtreamApi.shortEpg(server, user, password, item.id, new XtreamApi.Callback<String>() {
            // The identity check drops answers for a channel that has since been switched away
            // from.
            public void ok(String line) { runOnUiThread(() -> { if (entry == item) info.setText(item.name + "\n" + line); }); }
            public void error(String message) {}
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Channel up and D-pad up give +1, channel down and D-pad down give -1, any other key
        // gives 0.
        int delta = keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1
                : keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? -1 : 0;
        // Other keys, non-live entries and an unavailable PlaybackQueue all get the default key
        // handling.
        if (delta == 0 || !live() || !PlaybackQueue.available()) return super.onKeyDown(keyCode, event);
        // The neighbour goes through play in full, so it is also recorded as recent and gets its
        // own EPG request.
        play(PlaybackQueue.move(delta));
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position 0 means playback never started, which must not overwrite a saved position.
        if (!live() && video.getCurrentPosition() > 0) LibraryStore.saveProgress(this, entry.key(), video.getCurrentPosition(), video.getDuration());
    }
}
