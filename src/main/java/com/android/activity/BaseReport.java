/*
 * Report screen that fills four text views from intent extras, offers menu actions for app
 * selection, speed test, contact and share, and shows the rate dialog once per fresh creation.
 * Subclasses supply the icons, target screens, email and package name through the abstract
 * getters.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.android.dialog.RateDialog;
import com.valtavo.vpnlib.R;

/**
 * Shown after a disconnect: the country, uploaded, downloaded and duration that BaseMain puts in the intent.
 */
public abstract class BaseReport extends BaseActivity {

    /**
     * Used as the mailto address when Contact is chosen.
     */
    protected abstract String getEmail();

    protected abstract int getDrawableAppIgnore();

    protected abstract int getBackButton();

    /**
     * Goes into the store link shared by the Share item.
     */
    protected abstract String getPackageAppName();

    protected abstract Class<? extends BaseAppUse> getSelectApp();

    protected abstract int getDrawableSpeedTest();

    protected abstract Class<?> getSpeedTestClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(activityRes());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The layout must hold R.id.toolbar, or getSupportActionBar returns null here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getBackButton());

        // With no extras, an empty Bundle is used so each value falls back to "".
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        setText(R.id.report_tvCountry, R.string.report_country, extras.getString("country_name", ""));
        setText(R.id.report_tvUpload, R.string.report_uploaded, extras.getString("uploaded", ""));
        setText(R.id.report_tvDownload, R.string.report_downloaded, extras.getString("downloaded", ""));
        setText(R.id.report_tvDuration, R.string.report_duration, extras.getString("duration", ""));
        initView();
        if (savedInstanceState == null) {
            // Skipped when the screen is recreated from saved state, so the dialog does not
            // reappear after rotation.
            RateDialog.show(this);
        }
    }

    /**
     * The value fills the first argument of the format string.
     */
    private void setText(int viewId, int formatId, String value) {
        ((TextView) findViewById(viewId)).setText(getString(formatId, value));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 to 4 are the values onOptionsItemSelected checks; the first two are icon-only and
        // always in the bar, and the last two have titles and no action flag.
        menu.add(Menu.FIRST, 1, 1, "").setIcon(getDrawableAppIgnore()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.FIRST, 2, 2, "").setIcon(getDrawableSpeedTest()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.FIRST, 3, 3, R.string.report_contact);
        menu.add(Menu.FIRST, 4, 4, R.string.report_share);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == 1) {
            open(getSelectApp());
        } else if (item.getItemId() == 2) {
            open(getSpeedTestClass());
        } else if (item.getItemId() == 3) {
            sendEmail(getEmail());
        } else if (item.getItemId() == 4) {
            share(getPackageAppName());
        }
        // Returns the superclass result for every item, including ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        // The new screen slides in from the right while this one stays put.
        overridePendingTransition(R.anim.right_in, R.anim.stay);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This screen slides out to the right over the one below, which stays put.
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
