/*
 * Robolectric tests of PlayerActivity. They cover stream address building, resuming and saving
 * movie progress, the playback error text, and channel keys walking a live list with its EPG line.
 * The first test starts the player directly with a movie entry built by CatalogActivity.with. The
 * second goes through the catalogue, so PlaybackQueue is filled from the News list first.
 */
package com.dorlelio.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaEntry movie = new MediaEntry("201", "The Long Road", "movie", "mkv", "", "", "", false);

    @Test public void playsTheStreamAddressResumesSavesProgressAndShowsErrors() throws Exception {
        Stand.login(false);
        // A saved position of 120000 ms, which the player must seek to on start.
        LibraryStore.saveProgress(app, movie.key(), 120_000, 0);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, CatalogActivity.with(app, PlayerActivity.class, movie)).setup();
        VideoView video = player.get().findViewById(R.id.player_video);
        // The entry's url is empty, so the address comes from XtreamApi.streamUrl.
        assertEquals(Stand.server() + "/movie/demo/secret/201.mkv", shadowOf(video).getVideoURIString());
        assertEquals(120_000, video.getCurrentPosition());
        assertEquals(movie.key(), LibraryStore.recent(app).get(0).key());
        shadowOf(video).setDuration(600_000);
        video.seekTo(300_000);
        // A pause at 300000 ms is above 0, so onPause stores it.
        player.pause().resume();
        assertEquals(300_000, LibraryStore.progress(app, movie.key()));
        // Left in its last minute, the movie starts from the beginning next time.
        video.seekTo(590_000);
        player.pause();
        assertEquals(0, LibraryStore.progress(app, movie.key()));
        // onError must return true so VideoView shows no dialog of its own, and the text carries
        // the what code 1.
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
        assertEquals("The Long Road\nPlayback failed (1).", Stand.text(player.get(), R.id.player_info));
    }

    @Test public void channelKeysWalkTheListAndShowWhatIsOn() throws Exception {
        Stand.login(false);
        CatalogActivity news = Stand.choose(Stand.catalog("live"), "News");
        // Clicking a live row hands the News list to PlaybackQueue and starts the player.
        Stand.row(news, "News, Weather").performClick();
        PlayerActivity player = Stand.open(PlayerActivity.class, Stand.next(news));
        // The info line joins the channel name and the EPG line; the hours vary, so they are
        // matched as digits.
        Stand.await(() -> Stand.text(player, R.id.player_info).matches("News, Weather\n\\d\\d:00–\\d\\d:00  Morning Bulletin  •  Headlines and the forecast"));
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.player_video));
        int[] keys = {KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_DOWN};
        // Expected stream ids after channel up, D-pad up, then channel down.
        String[] ids = {"103", "101", "103"};
        for (int i = 0; i < keys.length; i++) {
            player.onKeyDown(keys[i], new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            assertEquals(Stand.server() + "/live/demo/secret/" + ids[i] + ".ts", video.getVideoURIString());
        }
    }
}
