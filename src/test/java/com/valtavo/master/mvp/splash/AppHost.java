/*
 * Follows the app's own sequence of screens, starting from the launcher activity, and prints each
 * screen's name and the texts it shows. Each round builds the activity from the intent the
 * previous screen started and shows its window through StartTest.showWindow. It then pumps the
 * main looper until that activity starts another one or the wait ends. A screen that starts
 * nothing ends the loop.
 */
package com.valtavo.master.mvp.splash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here (not a test: surefire runs it only when named, see README).
 * Launches the manifest's launcher activity as Android would, lets the main looper run, follows each screen the
 * app opens by itself, and prints the screens and the texts they show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match and throws IndexOutOfBoundsException if the manifest declares no
        // launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent next = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        while (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            StartTest.showWindow(activity);
            next = null;
            // Up to 60 rounds of 50 ms real sleep plus 100 ms of looper time, about 3 s real and 6
            // s app time, for worker threads and delayed posts.
            for (int i = 0; i < 60 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(activity).getNextStartedActivity();
            }
            List<String> texts = new ArrayList<>();
            // Texts are collected after the wait, so they show the screen as it was when it moved
            // on or timed out.
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("Screen: " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            System.out.println("  texts: " + texts);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped together with its whole subtree, so children of a
        // hidden parent are left out even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
