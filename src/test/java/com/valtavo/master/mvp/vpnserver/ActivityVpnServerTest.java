/*
 * Tests the server list screen and the ServerData and Country rules it relies on. The screen loads
 * categories on a loader thread and caches them in the static ServerData.listCategories.
 * resetCache clears that field before and after each test so no test sees another's cache. open
 * builds the screen and pumps the main looper until the progress bar is gone. The tests cover the
 * tabs built from the bundled list, saving a tapped country with RESULT_OK, reuse of the cache on
 * reopening, config building and the dropping of empty categories.
 */
package com.valtavo.master.mvp.vpnserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.feature.ServerData;
import com.android.model.Category;
import com.android.model.Country;
import com.google.android.material.tabs.TabLayout;
import com.valtavo.vpnlib.Saver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ultra.vpnspeed.vpnproxy.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityVpnServerTest {

    @Before
    @After
    public void resetCache() {
        ServerData.listCategories = null;
    }

    /** Opens the screen and waits for its loader thread to hand over the categories. */
    private static ActivityVpnServer open() throws InterruptedException {
        ActivityVpnServer activity = Robolectric.buildActivity(ActivityVpnServer.class).setup().get();
        View loading = activity.findViewById(R.id.progressBar);
        // At most 500 rounds of 10 ms sleep, about 5 s, before the GONE assertion reports a loader
        // that never finished.
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, loading.getVisibility());
        return activity;
    }

    private static TabLayout tabs(Activity activity) {
        return activity.findViewById(R.id.server_tabLayout);
    }

    @Test
    public void listFromAssetPicksTappedCountry() throws Exception {
        ActivityVpnServer activity = open();
        // servers.json: ALL, US, UK and SG have servers, JP is empty
        assertEquals(4, tabs(activity).getTabCount());
        // Index 2 comes after ALL and US, so the tab order follows the order in the file.
        assertEquals("United Kingdom", tabs(activity).getTabAt(2).getText());

        RecyclerView rows = activity.findViewById(R.id.rvCountry);
        rows.getChildAt(1).performClick();
        // getCountry reads back what the tap saved, so the chosen country is stored before the
        // activity finishes.
        Country current = ServerData.getCountry(activity);
        assertEquals("GB", current.getCountryShort());
        assertEquals("vpnuser", current.getUsername());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // A reopened screen must not load again: assertSame checks that the cache is the very same
        // list object.
        List<Category> cache = ServerData.listCategories;
        assertEquals(4, tabs(open()).getTabCount());
        assertSame(cache, ServerData.listCategories);
    }

    @Test
    public void rules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty saved value makes getCountry return null rather than a Country.
        Saver.write(context, "current_country", "");
        assertNull(ServerData.getCountry(context));

        Country us = country("US", List.of("192.0.2.1", "192.0.2.2"));
        us.createConfigData(context);
        // createConfigData appends one "remote" line per IP to the base config, in list order.
        assertEquals("client\ndev tun\nproto udp\nremote 192.0.2.1\nremote 192.0.2.2\n", us.getConfigDatas());
        Country none = country("SG", List.of());
        none.createConfigData(context);
        assertFalse(none.getConfigDatas().contains("remote"));

        // A preset cache is used without loading, and the JP category, which has no countries,
        // gets no tab, so only US remains.
        ServerData.listCategories = List.of(new Category("US", List.of(us), null), new Category("JP", List.of(), null));
        TabLayout tabs = tabs(open());
        assertEquals(1, tabs.getTabCount());
        assertEquals("US", tabs.getTabAt(0).getText());
    }

    private static Country country(String code, List<String> ip) {
        // Only the IP list and the code vary; the base config "client\ndev tun\n" is the prefix
        // the expected config above starts with.
        return new Country(ip, code, code, "1", "udp", "0", "1", false, 0, List.of(), 0f,
                "client\ndev tun\n", "1", "", "");
    }
}
