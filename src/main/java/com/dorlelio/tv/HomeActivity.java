/*
 * Shows the home screen, a horizontal row of menu tiles, and sends a user with no saved login to
 * the login screen first. A tile or the Watch Live button calls open with a type string, which
 * starts either the settings screen or the catalog with that type as an extra. While a login is
 * saved, every resume runs the update checker.
 */
package com.dorlelio.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HomeActivity extends AppCompatActivity {

    /**
     * Each row holds the icon, title, subtitle and the type passed to open. Row order is tile
     * order. Only "settings" leads to SettingsActivity, and every other type goes to
     * CatalogActivity.
     */
    private static final String[][] ITEMS = {
            {"● LIVE", "LIVE TV", "Watch channels now", "live"},
            {"▶", "MOVIES", "Browse the movie library", "movie"},
            {"▤", "SERIES", "Shows, seasons and episodes", "series"},
            {"★", "FAVORITES", "Your saved channels and titles", "favorites"},
            {"↻", "CONTINUE", "Resume where you stopped", "recent"},
            {"⚙", "SETTINGS", "Categories, updates and account", "settings"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return stops onCreate before setContentView, so the findViewById calls below never
        // run without a layout.
        if (!AppPrefs.hasLogin(this)) { goLogin(); return; }
        setContentView(R.layout.activity_home);

        RecyclerView grid = findViewById(R.id.home_grid);
        grid.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        grid.setAdapter(new HomeAdapter());

        findViewById(R.id.watch_live).setOnClickListener(v -> open("live"));
        // Clears the saved prefs before going to login, so the check in onCreate and onResume
        // fails from then on.
        findViewById(R.id.logout).setOnClickListener(v -> {
            AppPrefs.clear(this);
            goLogin();
        });
        // Gives the Watch Live button the first focus instead of the grid.
        findViewById(R.id.watch_live).requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same login check as onCreate keeps the update checker from running once the prefs
        // are cleared.
        if (AppPrefs.hasLogin(this)) {
            UpdateChecker.resume(this);
            UpdateChecker.check(this);
        }
    }

    private void open(String type) {
        // type comes from the ITEMS table, so it is never null here.
        Intent intent = type.equals("settings")
                ? new Intent(this, SettingsActivity.class)
                : new Intent(this, CatalogActivity.class).putExtra("type", type);
        startActivity(intent);
    }

    private void goLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing removes this screen from the back stack, so Back from login does not return to
        // it.
        finish();
    }

    private class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.Holder> {
        @Override public int getItemCount() { return ITEMS.length; }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home, parent, false));
        }

        @Override public void onBindViewHolder(Holder holder, int position) {
            final String[] item = ITEMS[position];
            holder.icon.setText(item[0]);
            holder.title.setText(item[1]);
            holder.subtitle.setText(item[2]);
            // The listener captures this row's type, and each rebind of a recycled holder replaces
            // it.
            holder.itemView.setOnClickListener(v -> open(item[3]));
        }

        class Holder extends RecyclerView.ViewHolder {
            TextView icon, title, subtitle;
            Holder(View v) {
                super(v);
                icon = v.findViewById(R.id.home_icon);
                title = v.findViewById(R.id.home_title);
                subtitle = v.findViewById(R.id.home_subtitle);
            }
        }
    }
}
