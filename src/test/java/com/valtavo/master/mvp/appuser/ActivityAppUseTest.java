/*
 * Robolectric test of the app selection screen. It installs four fake packages with launcher
 * entries, opens the screen, and checks the listed labels, search filtering, select/unselect all,
 * a single row toggle, and the JSON lists saved on apply. It then reopens the screen to check the
 * saved choice is restored. Helpers wait for the list to load, read the saved JSON and collect
 * visible row labels filtered by check state.
 */
package com.valtavo.master.mvp.appuser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.valtavo.vpnlib.Saver;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import ultra.vpnspeed.vpnproxy.unlimited.R;

/**
 * A tall screen so every row is laid out as a RecyclerView child; shown reads only attached
 * children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ActivityAppUseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Parallel lists: all.get(i) is the label of pkgs.get(i). Both are mutable because the test
     * appends and reorders them.
     */
    private final List<String> pkgs = new ArrayList<>(List.of("a.chrome", "b.chromium", "a.chrono", "a.mail"));
    private final List<String> all = new ArrayList<>(List.of("Chrome", "Chromium", "Chrono", "Mail"));

    @Test
    public void listsSearchesSelectsAndSavesApps() throws Exception {
        var pm = shadowOf(context.getPackageManager());
        for (int i = 0; i < 4; i++) {
            var info = new PackageInfo();
            ApplicationInfo app = info.applicationInfo = new ApplicationInfo();
            info.packageName = app.packageName = pkgs.get(i);
            app.nonLocalizedLabel = all.get(i);
            pm.installPackage(info);
            // Chrome: two launcher entries, listed once.
            for (int n = 0; n < (i == 0 ? 2 : 1); n++) {
                var resolve = new ResolveInfo();
                resolve.activityInfo = new ActivityInfo();
                resolve.activityInfo.packageName = app.packageName;
                pm.addResolveInfoForIntent(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
            }
        }
        // The app under test also has a launcher entry, so the expected lists gain it as a fifth
        // row after the four fakes.
        var screen = open();
        // This app has a launcher entry too.
        pkgs.add(context.getPackageName());
        all.add(screen.getAppName());
        // On first open every row is checked and the toggle offers Unselect All.
        assertEquals(all, shown(screen, true));
        assertEquals("Unselect All", text(screen));

        var search = (EditText) screen.findViewById(R.id.edtSearch);
        // Matching ignores case: "chrome" keeps Chrome but not Chromium, whose label lacks the
        // final e, while "chr" keeps the first three.
        search.setText("chrome");
        assertEquals(List.of("Chrome"), shown(screen, null));
        search.setText("chr");
        assertEquals(all.subList(0, 3), shown(screen, null));
        // A query of only a space brings back every row, so blank input acts as no filter.
        search.setText(" ");
        assertEquals(all, shown(screen, null));

        // The toggle flips every row, then its own label.
        screen.findViewById(R.id.tvSelectAll).performClick();
        assertEquals(all, shown(screen, false));
        assertEquals("Select All", text(screen));
        screen.findViewById(R.id.tvSelectAll).performClick();
        assertEquals(all, shown(screen, true));
        assertEquals("Unselect All", text(screen));
        ((RecyclerView) screen.findViewById(R.id.rvApps)).getChildAt(3).performClick();
        // Clicking the fourth child, Mail, unchecks only that row.
        assertEquals(List.of("Mail"), shown(screen, false));

        // Apply saves the checked packages and the unchecked ones as two JSON arrays, in list
        // order.
        screen.findViewById(R.id.btnApply).performClick();
        pkgs.remove("a.mail");
        assertEquals(pkgs, saved("selectedApp"));
        assertEquals(List.of("a.mail"), saved("notSelectedApp"));

        // Reopened: the saved choice, selected first.
        all.add(all.remove(3));
        // On reopening Mail, the only unchecked app, moves to the end. Because not all rows are
        // checked, the toggle reads Select All.
        screen = open();
        assertEquals(all, shown(screen, null));
        assertEquals(all.subList(0, 4), shown(screen, true));
        assertEquals("Select All", text(screen));
    }

    /**
     * Polls up to 1000 times, with 10 ms real sleeps (about 10 s), idling the main looper each
     * time. The test treats the apply button becoming visible as the list having loaded.
     */
    private static ActivityAppUse open() throws Exception {
        ActivityAppUse a = Robolectric.buildActivity(ActivityAppUse.class).setup().get();
        var apply = a.findViewById(R.id.btnApply);
        for (int i = 0; i < 1000 && apply.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, apply.getVisibility());
        return a;
    }

    /**
     * Gson turns the saved JSON array into a List of strings.
     */
    private List<?> saved(String key) {
        return new Gson().fromJson(Saver.readString(context, key, ""), List.class);
    }

    private static String text(ActivityAppUse a) {
        return a.<TextView>findViewById(R.id.tvSelectAll).getText().toString();
    }

    /** Labels of the visible rows; if checked is set, only of rows whose check icon matches. */
    private static List<String> shown(ActivityAppUse a, Boolean checked) {
        // Idling 100 ms lets posted filter and redraw work finish before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        var rv = (RecyclerView) a.findViewById(R.id.rvApps);
        var labels = new ArrayList<String>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            var row = rv.getChildAt(i);
            var icon = shadowOf(row.<ImageView>findViewById(R.id.ivCheck).getDrawable());
            // Check state is read from the resource the icon drawable was created from.
            boolean on = icon.getCreatedFromResId() == R.drawable.ic_check_appuse;
            // Rows filtered out by search can remain children, so only VISIBLE rows count.
            if (row.getVisibility() == View.VISIBLE && (checked == null || checked == on)) {
                labels.add(row.<TextView>findViewById(R.id.Apk_Name).getText().toString());
            }
        }
        return labels;
    }
}
