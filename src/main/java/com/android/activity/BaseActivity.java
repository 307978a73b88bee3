/*
 * Abstract base of the screens, giving each one layout, toolbar and view-setup hooks, email and
 * share helpers, and a flag that follows the start and stop lifecycle.
 */
package com.android.activity;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;

/**
 * Base of every screen: the layout and toolbar it shows, and whether it is stopped.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set true in onStop and false in onStart, so it is false from creation until the first stop.
     */
    protected boolean isActivityStop = false;

    public abstract int activityRes();

    public abstract int getToolbar();

    public abstract void initView();

    /**
     * The label from the manifest, read through the package manager.
     */
    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    protected void sendEmail(String message) {
        // The message becomes the mailto address part, and the subject is the app's label.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", message, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getAppName());
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Shares a store link built from the given package name as plain text.
     */
    protected void share(String packageAppName) {
        // share to all application
        ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle("Share URL")
                .setText("https://play.google.com/store/apps/details?id=" + packageAppName)
                .startChooser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityStop = false;
    }

    @Override
    protected void onStop() {
        // Set before super.onStop so the flag already reads stopped during the rest of the stop.
        isActivityStop = true;
        super.onStop();
    }
}
