/*
 * Starts the launcher activity from the manifest, prints the visible text of each screen and then
 * opens whatever that screen started during setup. The run ends at the first screen that starts
 * nothing.
 */
package com.dorlelio.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, for the README's start command: starts the launcher activity that the manifest
 * names, as Android's launcher does, prints what each screen shows and follows what it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Each next intent is one that the screen just opened started while it was being set up.
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            Activity screen = Stand.open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            StringJoiner shown = new StringJoiner(" | ");
            print(screen.getWindow().getDecorView(), shown);
            System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : "") + ": " + shown);
        }
    }

    private static void print(View view, StringJoiner shown) {
        // isShown leaves out text views that are hidden themselves or sit under a hidden parent.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, and one with neither text nor hint is
            // skipped.
            if (text.length() > 0 || text.getHint() != null) shown.add(text.length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
        }
        // Children are visited depth-first in order, so the text follows the view tree's order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), shown);
    }
}
