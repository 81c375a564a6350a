package com.dorlelio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private LoginActivity submit(String server, String password, boolean m3u) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.login_server)).setText(server);
        ((EditText) screen.findViewById(R.id.login_user)).setText("demo");
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(m3u ? R.id.login_m3u : R.id.login_xtream).performClick();
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    private static String message(LoginActivity screen) { return ((TextView) screen.findViewById(R.id.login_message)).getText().toString(); }

    @Test public void launchWithoutLoginOpensLogin() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test public void xtreamLoginStoresAccountAndOpensHome() throws Exception {
        LoginActivity screen = submit(Stand.server() + "/", "secret", false);
        Stand.await(screen::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("demo", AppPrefs.user(app));
        assertFalse(AppPrefs.m3u(app));
    }

    @Test public void m3uLoginRemembersThePlaylist() throws Exception {
        LoginActivity screen = submit(Stand.server(), "secret", true);
        Stand.await(screen::isFinishing);
        assertTrue(AppPrefs.hasLogin(app));
        assertTrue(AppPrefs.m3u(app));
    }

    @Test public void failedLoginsShowTheMessageAndStoreNothing() throws Exception {
        String[][] cases = {
                {Stand.server(), "wrong", "false", "Login was rejected by the provider."},
                {Stand.server(), "wrong", "true", "Provider connection failed (401)."},
                {"http://127.0.0.1:1", "secret", "false", "Could not reach the provider. Check the server address and internet connection."},
                {"", "secret", "false", "Enter the server, username and password."}};
        for (String[] c : cases) {
            LoginActivity screen = submit(c[0], c[1], Boolean.parseBoolean(c[2]));
            Stand.await(() -> message(screen).equals(c[3]));
            assertFalse(screen.isFinishing());
            assertFalse(AppPrefs.hasLogin(app));
        }
    }

    @Test public void homeTilesOpenTheirScreens() {
        // A dead server keeps Home's update check from starting anything.
        AppPrefs.save(app, "http://127.0.0.1:1", "demo", "secret", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Stand.await(() -> Stand.titles(home, R.id.home_grid, R.id.home_title).size() == 6);
        assertEquals(List.of("LIVE TV", "MOVIES", "SERIES", "FAVORITES", "CONTINUE"), Stand.titles(home, R.id.home_grid, R.id.home_title).subList(0, 5));
        String[] types = {"live", "movie", "series", "favorites", "recent"};
        androidx.recyclerview.widget.RecyclerView grid = home.findViewById(R.id.home_grid);
        for (int i = 0; i < 6; i++) {
            grid.getChildAt(i).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            if (i < 5) assertEquals(types[i], next.getStringExtra("type"));
            else assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        }
        home.findViewById(R.id.watch_live).performClick();
        assertEquals("live", shadowOf(home).getNextStartedActivity().getStringExtra("type"));
    }

    @Test public void logoutClearsLoginAndOpensLogin() {
        AppPrefs.save(app, "http://127.0.0.1:1", "demo", "secret", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.logout).performClick();
        assertFalse(AppPrefs.hasLogin(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
