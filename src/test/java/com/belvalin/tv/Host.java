package com.belvalin.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The TV's part, played by Robolectric: starts the launcher activity as the manifest declares it,
 * opens each activity that the app starts, keeps the main looper running and reads the screen.
 */
final class Host {
    final List<Intent> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    Activity current;

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Stores the settings that Config reads. */
    static void settings(String server, String password) {
        app().getSharedPreferences("belvalin", Context.MODE_PRIVATE).edit()
                .putString("server", server).putString("password", password).commit();
    }

    Activity launch() throws Exception {
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // As on the TV, the screen underneath is paused and stopped while the new one is shown.
        if (current != null && !current.isFinishing()) stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        current = c.get();
        return current;
    }

    /** The back key: the current screen closes and the one underneath resumes. */
    void back() {
        stack.remove(stack.size() - 1).pause().stop().destroy();
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        current = c.restart().resume().get();
    }

    /** Lets the app run for ms of its time, with short real pauses for its background threads. */
    void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) step();
    }

    /** Runs until the condition holds; false if it did not within ms of app time. */
    boolean until(BooleanSupplier done, long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            step();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(5);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next);
            if (next.getComponent() != null) open(next);
        }
    }

    /** The texts that the current screen shows, one a line. */
    String screen() {
        StringBuilder sb = new StringBuilder();
        texts(current.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
