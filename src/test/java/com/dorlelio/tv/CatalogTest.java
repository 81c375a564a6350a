/*
 * Robolectric tests that drive CatalogActivity against the Stand helper's provider data, under
 * both Xtream and M3U logins. They cover hidden categories, streams with posters, series episodes,
 * error status, the movie plot dialog and the favorites and recent lists. Each test starts with
 * Stand.login choosing the API flag. Expectations are written as Stand.await conditions because
 * API answers arrive off the main thread.
 */
package com.dorlelio.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void xtreamListsShownCategoriesThenStreamsWithPosters() throws Exception {
        Stand.login(false);
        // Hiding category "2" before the screen opens leaves "News" as the only live category
        // listed.
        AppPrefs.setHidden(app, "live", "2", true);
        CatalogActivity live = Stand.catalog("live");
        Stand.await(() -> Stand.titles(live).equals(List.of("News")));
        CatalogActivity news = Stand.choose(live, "News");
        // The "### INTERNATIONAL ###" separator is left out.
        Stand.await(() -> Stand.titles(news).equals(List.of("News, Weather", "World Report")));
        // A nested screen takes its parent category's name as title.
        assertEquals("News", news.getTitle());
        View poster = Stand.row(news, "World Report").findViewById(R.id.entry_image);
        // The poster turns visible only through ImageLoader's callback, so this waits for it
        // instead of asserting at once.
        Stand.await(() -> poster.getVisibility() == View.VISIBLE);
    }

    @Test public void seriesListTheirEpisodes() throws Exception {
        Stand.login(false);
        // Category, then series, then episodes: the series row reaches XtreamApi.seriesEpisodes.
        CatalogActivity episodes = Stand.choose(Stand.choose(Stand.catalog("series"), "Comedy"), "Office Days");
        Stand.await(() -> Stand.titles(episodes).equals(List.of("Pilot", "Deadline", "New Boss")));
        assertEquals("Season 2", Stand.text(Stand.row(episodes, "New Boss"), R.id.entry_subtitle));
        // After switching to M3U, the same category lists episodes directly as streams, with
        // series and season folded into each name.
        Stand.login(true);
        CatalogActivity playlist = Stand.choose(Stand.catalog("series"), "Comedy");
        Stand.await(() -> Stand.titles(playlist).equals(List.of("Office Days S1 Pilot", "Office Days S1 Deadline", "Office Days S2 New Boss")));
    }

    @Test public void m3uKeepsCommaNamesAndReloadsForAnotherLogin() throws Exception {
        Stand.login(true);
        // Finding the row is the check: the comma inside "News, Weather" survives M3U parsing.
        Stand.row(Stand.choose(Stand.catalog("live"), "News"), "News, Weather");
        // Same server with a wrong password, so the next load is refused with the provider's 401.
        AppPrefs.save(app, Stand.server(), "demo", "wrong", true);
        CatalogActivity refused = Stand.catalog("live");
        Stand.await(() -> Stand.text(refused, R.id.catalog_status).equals("M3U connection failed (401)."));
        // The error path empties the list as well as showing the message.
        assertTrue(Stand.titles(refused).isEmpty());
    }

    @Test public void movieShowsItsPlotWithPlay() throws Exception {
        Stand.login(false);
        CatalogActivity drama = Stand.choose(Stand.catalog("movie"), "Drama");
        // An Xtream movie opens the plot dialog rather than the player.
        Stand.row(drama, "The Long Road").performClick();
        Stand.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A driver crosses the country to make amends.", Stand.text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's queued click run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("201", CatalogActivity.entry(Stand.next(drama)).id);
    }

    @Test public void longPressTogglesFavoritesAndListsComeFromTheLibrary() throws Exception {
        Stand.login(false);
        View report = Stand.row(Stand.choose(Stand.catalog("live"), "News"), "World Report");
        report.performLongClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        CatalogActivity favorites = Stand.catalog("favorites");
        Stand.await(() -> Stand.titles(favorites).equals(List.of("World Report")));
        // A second long press on the same row removes the favorite again.
        report.performLongClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        // Recent is filled directly, without the player, to check that the library list reads it.
        LibraryStore.addRecent(app, new MediaEntry("201", "The Long Road", "movie", "mkv", "", "", "", false));
        CatalogActivity recent = Stand.catalog("recent");
        Stand.await(() -> Stand.titles(recent).equals(List.of("The Long Road")));
    }
}
