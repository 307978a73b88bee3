/*
 * Checks the start flow. The splash finishes and opens the intro on the first run and the main
 * screen on the next run. The intro pages through four images before it opens the main screen.
 * runSplash builds a splash, marks its window shown so the animation can play, and pumps the main
 * looper until the splash finishes, then returns the intent it started.
 */
package com.valtavo.master.mvp.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.valtavo.master.mvp.introd.ActivityIntroD;
import com.valtavo.master.mvp.mainactivity.ActivityBaseMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

import ultra.vpnspeed.vpnproxy.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent runSplash() throws InterruptedException {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        showWindow(splash);
        // The animation loads on a worker thread, then plays on the main looper.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails clearly here if the splash never finished, instead of failing later on a null
        // intent.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Robolectric leaves the window's views unshown; a device shows them, and Lottie plays only when shown. */
    static void showWindow(Activity activity) {
        try {
            // dispatchVisibilityAggregated is a hidden View method, so it is looked up by
            // reflection and made accessible; calling it on the decor view with true tells the
            // whole view tree that it is visible.
            Method dispatch = View.class.getDeclaredMethod("dispatchVisibilityAggregated", boolean.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity.getWindow().getDecorView(), true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void firstRunOpensIntroThenLaterRunsOpenMain() throws InterruptedException {
        // Order matters: the second run relies on the state left by the first, so this expects the
        // intro first and then the main screen.
        assertEquals(ActivityIntroD.class.getName(), runSplash().getComponent().getClassName());
        assertEquals(ActivityBaseMain.class.getName(), runSplash().getComponent().getClassName());
    }

    @Test
    public void introPagesThroughFourImagesThenOpensMain() {
        ActivityIntroD intro = Robolectric.buildActivity(ActivityIntroD.class).setup().get();
        ImageView image = intro.findViewById(R.id.intro_image);
        // Four taps: before each one an image is shown and nothing has started, and only the
        // fourth tap finishes the intro.
        for (int page = 0; page < 4; page++) {
            assertTrue(image.getDrawable() != null);
            assertNull(shadowOf(intro).getNextStartedActivity());
            intro.findViewById(R.id.intro_next).performClick();
        }
        assertTrue(intro.isFinishing());
        assertEquals(ActivityBaseMain.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
