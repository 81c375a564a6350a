/*
 * Signs in: reads server, user, password and the M3U choice, checks them through M3uApi or
 * XtreamApi, and only on success stores them with AppPrefs and opens HomeActivity. The button
 * stays disabled while a request is in flight and is re-enabled only on failure. A failed sign-in
 * leaves the stored login untouched.
 */
package com.dorlelio.tv;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        message = findViewById(R.id.login_message);
        findViewById(R.id.login_button).setOnClickListener(v -> login());
    }

    /**
     * Trimmed, so a field holding only spaces counts as empty.
     */
    private String text(int id) { return ((EditText) findViewById(id)).getText().toString().trim(); }

    private void login() {
        String server = text(R.id.login_server), user = text(R.id.login_user), password = text(R.id.login_password);
        boolean m3u = ((CompoundButton) findViewById(R.id.login_m3u)).isChecked();
        // An empty field is reported here and nothing is sent to the provider.
        if (server.isEmpty() || user.isEmpty() || password.isEmpty()) { message.setText("Enter the server, username and password."); return; }
        message.setText("Signing in…");
        // Blocks a second request while one is running; only the error path turns it back on,
        // since success finishes the screen.
        findViewById(R.id.login_button).setEnabled(false);
        if (m3u) M3uApi.authenticate(server, user, password, result(server, user, password, true));
        else XtreamApi.authenticate(server, user, password, result(server, user, password, false));
    }

    /** Both APIs call back on a worker thread; the result is shown on the UI thread. */
    private <T> XtreamApi.Callback<T> result(String server, String user, String password, boolean m3u) {
        // The callback's value is never read; any successful answer counts as a valid login.
        return new XtreamApi.Callback<T>() {
            public void ok(T value) {
                runOnUiThread(() -> {
                    // The server is stored as typed, trailing slash included; UpdateChecker
                    // applies AppPrefs.clean before building its address.
                    AppPrefs.save(LoginActivity.this, server, user, password, m3u);
                    startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                    // Finishing removes the login screen, so Back from Home does not return to it.
                    finish();
                });
            }
            public void error(String text) {
                runOnUiThread(() -> { message.setText(text); findViewById(R.id.login_button).setEnabled(true); });
            }
        };
    }
}
