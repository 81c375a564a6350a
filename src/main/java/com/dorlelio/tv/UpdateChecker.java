package com.dorlelio.tv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Reads the update feed at the stored server and installs a newer release of the app. */
public final class UpdateChecker {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /** A downloaded release that waits until the app may install packages. */
    private static File pending;
    /** The newest version code downloaded in this process, so each release is offered once. */
    private static long offered;

    private UpdateChecker() {}

    /**
     * The feed is {"versionCode": n, "apk": "name or address"}; a relative apk name is taken
     * against the feed's address. A missing, unreadable or not newer feed changes nothing.
     */
    public static void check(Context context) {
        Context app = context.getApplicationContext();
        String feed = AppPrefs.clean(AppPrefs.server(app)) + "/update.json";
        IO.execute(() -> {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                download(new URL(feed), body);
                JSONObject release = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                long code = release.getLong("versionCode");
                if (code <= Math.max(offered, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)) return;
                File apk = new File(app.getCacheDir(), "update.apk");
                try (OutputStream out = new FileOutputStream(apk)) { download(new URL(new URL(feed), release.getString("apk")), out); }
                offered = code;
                new Handler(Looper.getMainLooper()).post(() -> {
                    pending = apk;
                    if (allowed(app)) install(app);
                    else app.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                });
            } catch (Exception ignored) {}
        });
    }

    /** Opens the installer for a pending download once the app may install packages. */
    public static void resume(Context context) { if (pending != null && allowed(context)) install(context.getApplicationContext()); }

    private static boolean allowed(Context context) { return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls(); }

    private static void install(Context context) {
        Uri apk = FileProvider.getUriForFile(context, context.getPackageName() + ".files", pending);
        pending = null;
        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static void download(URL url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000); connection.setReadTimeout(60000);
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally { connection.disconnect(); }
    }
}
