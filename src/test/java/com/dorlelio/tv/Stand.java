package com.dorlelio.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Provider;

/** Test helpers: the provider stand-in in-process, waiting for callbacks, reading screens. */
final class Stand {
    private static String server;

    private Stand() {}

    /** The stand-in with the shipped catalogue, or with its release line replaced. */
    static String server() throws Exception { return server == null ? server = server("release|2|0.3") : server; }

    static String server(String release) throws Exception {
        Path catalogue = Files.createTempFile("catalogue", ".txt");
        Files.writeString(catalogue, Files.readString(Path.of("stubs/catalogue.txt")).replace("release|2|0.3", release));
        return "http://127.0.0.1:" + Provider.start(0, catalogue).getAddress().getPort();
    }

    static void login(boolean m3u) throws Exception { AppPrefs.save(RuntimeEnvironment.getApplication(), server(), "demo", "secret", m3u); }

    /** Runs the main looper, with frames, until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) { return Robolectric.buildActivity(screen, intent).setup().get(); }

    static CatalogActivity catalog(String type) { return open(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class).putExtra("type", type)); }

    static Intent next(Activity from) { return shadowOf(from).getNextStartedActivity(); }

    /** Chooses a catalogue row and opens the list that it leads to. */
    static CatalogActivity choose(CatalogActivity from, String title) throws Exception {
        row(from, title).performClick();
        return open(CatalogActivity.class, next(from));
    }

    static String text(View screen, int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    static String text(Activity screen, int id) { return text(screen.getWindow().getDecorView(), id); }

    /** The titles of a list's rows: Home's tiles or a catalogue's entries. */
    static List<String> titles(Activity screen, int list, int title) {
        List<String> out = new ArrayList<>();
        RecyclerView rows = screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) out.add(text(rows.getChildAt(i), title));
        return out;
    }

    static List<String> titles(CatalogActivity screen) { return titles(screen, R.id.catalog_list, R.id.entry_title); }

    /** Waits for a catalogue row and returns it. */
    static View row(CatalogActivity screen, String title) throws Exception {
        await(() -> titles(screen).contains(title));
        return ((RecyclerView) screen.findViewById(R.id.catalog_list)).getChildAt(titles(screen).indexOf(title));
    }
}
