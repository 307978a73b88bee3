/*
 * Drives the speed-test screen under Robolectric against a local server and checks what its views
 * show at each stage. The stages are a full download-then-upload run, a run with no host, leaving
 * during the warm-up, and a presenter detached during the upload. Worker threads post their
 * results to the main looper, which Robolectric runs only when told, so each test advances it
 * through idle. The stages are read from view visibility: go hidden and prepare shown while
 * pinging, the meter shown after the pings, and go shown again at the end. Measured speeds are
 * read from the Mbps text fields through mbps.
 */
package com.valtavo.master.mvp.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valtavo.master.mvp.speedtest.speedtestconponent.Presenter;
import com.valtavo.master.mvp.speedtest.speedtestconponent.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ultra.vpnspeed.vpnproxy.unlimited.R;

// Needs the speed test server stand-in on port 80: python3 stubs/speedtest_server.py &
@RunWith(RobolectricTestRunner.class)
public class SpeedTestUiTest {

    // Ui whose assets lose speedtesthosting.json once hideHosts is set, so the go button finds no host
    public static class NoHostsUi extends Ui {
        /**
         * Read on every getAssets call, so setting it after setup lets the activity build normally
         * and only later asset reads get the system assets.
         */
        boolean hideHosts;

        @Override
        public AssetManager getAssets() {
            return hideHosts ? Resources.getSystem().getAssets() : super.getAssets();
        }
    }

    @Test
    public void goMeasuresDownloadThenUploadAndReturnsToGo() throws Exception {
        Ui ui = Robolectric.buildActivity(Ui.class).setup().get();
        View go = ui.findViewById(R.id.iv_go);
        TextView download = ui.findViewById(R.id.main_tvDownload);
        TextView upload = ui.findViewById(R.id.main_tvUpload);
        View meter = ui.findViewById(R.id.rl_meter);
        // Lets the work started by setup run once before the click; since the condition is already
        // true, idle returns after its first pass.
        idle(() -> true, 1000);

        go.performClick();
        assertEquals(View.INVISIBLE, go.getVisibility());
        assertEquals(View.VISIBLE, ui.findViewById(R.id.iv_prepare).getVisibility());
        idle(() -> meter.getVisibility() == View.VISIBLE, 10_000); // pings done
        // warm-up sweep, then the presenter starts the download
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, ui.findViewById(R.id.imageViewNeedle).getVisibility());

        idle(() -> mbps(upload) > 0, 20_000); // download window (10 s), then upload starts
        // The field's text is the failure message, so a failing run shows what the field actually
        // held.
        assertTrue(download.getText().toString(), mbps(download) > 0);
        idle(() -> go.getVisibility() == View.VISIBLE, 20_000); // upload window (10 s)

        assertTrue(download.getText().toString(), mbps(download) > 0);
        assertTrue(upload.getText().toString(), mbps(upload) > 0);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.tv_status).getVisibility());
        assertEquals(View.INVISIBLE, meter.getVisibility());
    }

    @Test
    public void noHostAnsweringGivesIdleScreen() throws Exception {
        NoHostsUi ui = Robolectric.buildActivity(NoHostsUi.class).setup().get();
        View go = ui.findViewById(R.id.iv_go);
        View status = ui.findViewById(R.id.tv_status);
        View prepare = ui.findViewById(R.id.iv_prepare);
        idle(() -> true, 1000);
        // Set only after setup, so the screen builds with its hosts and only the click below finds
        // none.
        ui.hideHosts = true;

        go.performClick();
        // Without a host, go must come back within 5 s, and the asserts then check that the screen
        // returned to idle rather than to the meter.
        idle(() -> go.getVisibility() == View.VISIBLE, 5000);

        assertEquals(View.VISIBLE, go.getVisibility());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.INVISIBLE, prepare.getVisibility());
        assertEquals(View.INVISIBLE, ui.findViewById(R.id.rl_meter).getVisibility());
    }

    @Test
    public void leavingDuringWarmUpStartsNoMeasurement() throws Exception {
        ActivityController<Ui> controller = Robolectric.buildActivity(Ui.class).setup();
        Ui ui = controller.get();
        View needle = ui.findViewById(R.id.imageViewNeedle);
        View meter = ui.findViewById(R.id.rl_meter);
        idle(() -> true, 1000);

        ui.findViewById(R.id.iv_go).performClick();
        // At most 200 rounds of 50 ms real sleep, about 10 s, give the ping threads time to post
        // their results.
        for (int i = 0; i < 200 && meter.getVisibility() != View.VISIBLE; i++) { // pings done
            Thread.sleep(50);
            // one task at a time, to stop as soon as the warm-up begins
            while (!shadowOf(Looper.getMainLooper()).isIdle() && meter.getVisibility() != View.VISIBLE) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals(View.VISIBLE, meter.getVisibility());
        // The activity is destroyed while the meter shows; the 2.5 s clock advance then runs
        // anything still queued, and that must not show the needle.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        assertEquals(View.INVISIBLE, needle.getVisibility());
    }

    @Test
    public void detachedViewGetsNoMoreCalls() throws Exception {
        Ui ui = Robolectric.buildActivity(Ui.class).setup().get();
        TextView upload = ui.findViewById(R.id.main_tvUpload);
        // A CopyOnWriteArrayList is used because the handler runs on whichever thread threw, while
        // the test thread reads the list.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // As the default handler, it records an exception on any thread that has no handler of its
        // own instead of letting it end that thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A second presenter on the same activity drives the run directly with a single localhost
        // host instead of through the go button.
        Presenter presenter = new Presenter(ui);
        presenter.attachView(ui);
        ConnectObject host = new ConnectObject();
        host.setHost("localhost");
        presenter.onGoClick(new ArrayList<>(List.of(host)));
        idle(() -> mbps(upload) > 0, 20_000);
        assertTrue(upload.getText().toString(), mbps(upload) > 0);

        presenter.detachView(); // while the upload runs: progress and completion still come
        // Waits out the rest of the upload window and returns early only if a crash has been
        // recorded.
        idle(() -> !crashes.isEmpty(), 12_000);
        // Restores the previous handler before asserting, so a failure does not leave it installed
        // for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Comparing with an empty list prints the recorded crashes themselves when this fails.
        assertEquals(List.of(), crashes);
    }

    private static double mbps(TextView view) {
        // Expects text such as "12.5 Mbps"; any other text throws NumberFormatException and so
        // fails the test.
        return Double.parseDouble(view.getText().toString().replace(" Mbps", ""));
    }

    // Runs the main looper (where the worker threads post their results) until done or timeout
    private static void idle(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // Wall-clock time is used because the wait is for real worker threads; each round idles
        // the looper, checks done, then sleeps 50 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // On timeout it idles once more and returns without failing, so the caller's assertions
        // report what state was reached.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
