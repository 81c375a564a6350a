/*
 * Robolectric tests of the settings screen and of UpdateChecker, run against a local catalogue
 * server that Stand starts and points AppPrefs at. The first test opens the settings screen,
 * toggles a live category in its dialog and checks the result both in AppPrefs and on a catalogue
 * screen. The second feeds UpdateChecker catalogues with different release lines and checks which
 * activity, if any, it starts.
 */
package com.dorlelio.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started() throws Exception {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it polls, because getNextStartedActivity
        // removes each intent it returns and a second call would miss it.
        Stand.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private void offer(String release, boolean allowed) throws Exception {
        // The release line replaces the catalogue's own, so update.json reports its second field
        // as the version code.
        AppPrefs.save(app, Stand.server(release), "demo", "secret", false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
        UpdateChecker.check(app);
    }

    private static void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.dorlelio.tv.files/updates/update.apk", intent.getData().toString());
    }

    @Test public void showsTheAccountAndHidesCategories() throws Exception {
        Stand.login(false);
        SettingsActivity settings = Stand.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The version shown here, code 1, is the one that the release lines in the second test are
        // compared with.
        assertEquals("Server: " + Stand.server() + "\nUser: demo\nLogin: Xtream account\nVersion: 0.2 (1)", Stand.text(settings, R.id.settings_account));
        settings.findViewById(R.id.settings_live).performClick();
        Stand.await(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists the two live categories once they have loaded.
        Stand.await(() -> list.getChildCount() == 2);
        // Clicking row 0 hides category "1", so the catalogue below shows only "Sports"; clicking
        // it again at 58 shows it once more.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Set.of("1"), AppPrefs.hidden(app, "live"));
        CatalogActivity live = Stand.catalog("live");
        Stand.await(() -> Stand.titles(live).equals(List.of("Sports")));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(AppPrefs.hidden(app, "live").isEmpty());
    }

    /** One test, as FileProvider keeps the first cache folder that it is asked about. */
    @Test public void onlyANewerReleaseIsInstalledOnceTheAppMayInstallPackages() throws Exception {
        // Neither release is newer: code 1 equals the app's, and "x" gives update.json an
        // unparsable version code.
        for (String release : new String[] {"release|1|0.2", "release|x|0.3"}) offer(release, true);
        // The wait and the idle let any background check finish, so the null below means nothing
        // was started.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        offer("release|2|0.3", false);
        // Code 2 is newer, but installs are not yet allowed, so the user is first sent to the
        // unknown-sources settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        // Resuming while installs are still refused starts nothing.
        UpdateChecker.resume(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateChecker.resume(app);
        assertInstaller(shadowOf(app).getNextStartedActivity());
        offer("release|3|0.4", true);
        assertInstaller(started());
    }
}
