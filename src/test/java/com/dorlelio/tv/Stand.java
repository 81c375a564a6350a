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

/** Test helpers: the provider stand-in in-process, waiting for callbacks, reading lists. */
final class Stand {
    private static String server;

    private Stand() {}

    /** The stand-in with the shipped catalogue, started once. */
    static String server() throws Exception {
        if (server == null) server = start(Path.of("stubs/catalogue.txt"));
        return server;
    }

    /** A stand-in whose catalogue offers the given release line ("release|code|name"). */
    static String server(String release) throws Exception {
        Path catalogue = Files.createTempFile("catalogue", ".txt");
        Files.writeString(catalogue, Files.readString(Path.of("stubs/catalogue.txt")).replace("release|2|0.3", release));
        return start(catalogue);
    }

    private static String start(Path catalogue) throws Exception { return "http://127.0.0.1:" + Provider.start(0, catalogue).getAddress().getPort(); }

    static void login(boolean m3u) throws Exception { AppPrefs.save(RuntimeEnvironment.getApplication(), server(), "demo", "secret", m3u); }

    /** Runs the main looper, with frames, until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) { return Robolectric.buildActivity(screen, intent).setup().get(); }

    static CatalogActivity catalog(String type) { return open(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class).putExtra("type", type)); }

    /** The titles of a list's rows, or of Home's tiles. */
    static List<String> titles(Activity screen, int list, int title) {
        List<String> out = new ArrayList<>();
        RecyclerView rows = screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) out.add(((TextView) rows.getChildAt(i).findViewById(title)).getText().toString());
        return out;
    }

    static List<String> titles(CatalogActivity screen) { return titles(screen, R.id.catalog_list, R.id.entry_title); }

    static View row(CatalogActivity screen, String title) {
        RecyclerView rows = screen.findViewById(R.id.catalog_list);
        return rows.getChildAt(titles(screen).indexOf(title));
    }

    static String status(CatalogActivity screen) { return ((TextView) screen.findViewById(R.id.catalog_status)).getText().toString(); }
}
