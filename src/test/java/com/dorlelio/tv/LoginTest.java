/*
 * Robolectric tests of sign-in and Home routing: a launch without a stored login, successful
 * Xtream and M3U sign-ins, each failure message with nothing stored, and Home's tiles, quick-watch
 * button and logout. submit fills the login form with user "demo", picks the API button and
 * presses sign in. opened reads which activity class the screen started last.
 */
package com.dorlelio.tv;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A fresh LoginActivity per call, so one case's disabled button or message never carries into
     * the next.
     */
    private LoginActivity submit(String server, String password, boolean m3u) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.login_server)).setText(server);
        ((EditText) screen.findViewById(R.id.login_user)).setText("demo");
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        // LoginActivity reads only login_m3u's checked state, so clicking login_xtream must leave
        // it unchecked.
        screen.findViewById(m3u ? R.id.login_m3u : R.id.login_xtream).performClick();
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    private static String opened(android.app.Activity from) { return Stand.next(from).getComponent().getClassName(); }

    @Test public void launchWithoutLoginOpensLogin() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), opened(home));
        assertTrue(home.isFinishing());
    }

    @Test public void xtreamAndM3uLoginsAreStoredAndOpenHome() throws Exception {
        for (boolean m3u : new boolean[] {false, true}) {
            // The trailing "/" shows that a server typed with a slash still signs in.
            LoginActivity screen = submit(Stand.server() + "/", "secret", m3u);
            // Only the success path calls finish, so isFinishing marks a completed sign-in.
            Stand.await(screen::isFinishing);
            assertEquals(HomeActivity.class.getName(), opened(screen));
            assertEquals("demo", AppPrefs.user(app));
            assertEquals(m3u, AppPrefs.m3u(app));
        }
    }

    @Test public void failedLoginsShowTheMessageAndStoreNothing() throws Exception {
        // Wrong Xtream password, wrong M3U password answered with 401, an unreachable port, and an
        // empty server that is refused before any request.
        String[][] cases = {
                {Stand.server(), "wrong", "false", "Login was rejected by the provider."},
                {Stand.server(), "wrong", "true", "Provider connection failed (401)."},
                {"http://127.0.0.1:1", "secret", "false", "Could not reach the provider. Check the server address and internet connection."},
                {"", "secret", "false", "Enter the server, username and password."}};
        for (String[] c : cases) {
            LoginActivity screen = submit(c[0], c[1], Boolean.parseBoolean(c[2]));
            Stand.await(() -> Stand.text(screen, R.id.login_message).equals(c[3]));
            // Only the success callback saves, so every case leaves no stored login.
            assertFalse(AppPrefs.hasLogin(app));
        }
    }

    @Test public void homeTilesOpenTheirScreensAndLogoutForgetsTheLogin() throws Exception {
        // A dead server keeps Home's update check from starting anything.
        AppPrefs.save(app, "http://127.0.0.1:1", "demo", "secret", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Six tiles: the five catalogue types plus Settings.
        Stand.await(() -> Stand.titles(home, R.id.home_grid, R.id.home_title).size() == 6);
        RecyclerView grid = home.findViewById(R.id.home_grid);
        List<String> types = List.of("live", "movie", "series", "favorites", "recent");
        // Tiles one to five open CatalogActivity with the types in this order.
        for (int i = 0; i < 5; i++) {
            grid.getChildAt(i).performClick();
            assertEquals(types.get(i), Stand.next(home).getStringExtra("type"));
        }
        grid.getChildAt(5).performClick();
        assertEquals(SettingsActivity.class.getName(), opened(home));
        // The separate watch_live button also opens the live catalogue.
        home.findViewById(R.id.watch_live).performClick();
        assertEquals("live", Stand.next(home).getStringExtra("type"));
        home.findViewById(R.id.logout).performClick();
        // Logout must remove the stored login and send the user back to LoginActivity.
        assertFalse(AppPrefs.hasLogin(app));
        assertEquals(LoginActivity.class.getName(), opened(home));
    }
}
