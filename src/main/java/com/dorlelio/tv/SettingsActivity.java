/*
 * Shows the stored account and app version and offers a hidden-category choice per type, plus a
 * manual update check. Each type button loads its categories through CatalogActivity.categories,
 * so the list matches the catalogue's API. It then opens a multi-choice dialog whose checks mirror
 * AppPrefs.hidden. Each toggle goes straight to AppPrefs.setHidden, which CatalogActivity.show
 * reads the next time it builds a list.
 */
package com.dorlelio.tv;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Set;

/** Categories, updates and account. */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        String version;
        // Falls back to "unknown" if the package manager cannot find this app's own package.
        try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); version = info.versionName + " (" + info.versionCode + ")"; }
        catch (PackageManager.NameNotFoundException e) { version = "unknown"; }
        ((TextView) findViewById(R.id.settings_account)).setText("Server: " + AppPrefs.server(this) + "\nUser: " + AppPrefs.user(this)
                + "\nLogin: " + (AppPrefs.m3u(this) ? "M3U playlist" : "Xtream account") + "\nVersion: " + version);
        findViewById(R.id.settings_live).setOnClickListener(v -> categories("live"));
        findViewById(R.id.settings_movie).setOnClickListener(v -> categories("movie"));
        findViewById(R.id.settings_series).setOnClickListener(v -> categories("series"));
        findViewById(R.id.settings_update).setOnClickListener(v -> {
            Toast.makeText(this, "Checking for updates…", Toast.LENGTH_SHORT).show();
            // UpdateChecker reports nothing back; a newer release leads to the installer or to the
            // install-permission screen.
            UpdateChecker.check(this);
        });
    }

    private void categories(String type) {
        CatalogActivity.categories(this, type, new XtreamApi.Callback<List<MediaEntry>>() {
            public void ok(List<MediaEntry> value) { runOnUiThread(() -> choose(type, value)); }
            // A failed load shows only this toast; no dialog opens.
            public void error(String message) { runOnUiThread(() -> Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show()); }
        });
    }

    /** A checked category is hidden from the catalogue; each change is stored at once. */
    private void choose(String type, List<MediaEntry> categories) {
        Set<String> hidden = AppPrefs.hidden(this, type);
        // names and checked are index-aligned with categories, so the listener's which maps back
        // to categories.get(which).id. Example: hidden {"2"} with categories ids "1" and "2" gives
        // checked {false, true}.
        String[] names = new String[categories.size()];
        boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) { names[i] = categories.get(i).name; checked[i] = hidden.contains(categories.get(i).id); }
        // Done has no listener because every toggle is already saved; it only closes the dialog.
        new AlertDialog.Builder(this).setTitle("Hidden categories").setPositiveButton("Done", null)
                .setMultiChoiceItems(names, checked, (dialog, which, hide) -> AppPrefs.setHidden(this, type, categories.get(which).id, hide)).show();
    }
}
