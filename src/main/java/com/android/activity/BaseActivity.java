package com.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: the layout and toolbar it shows, and whether it is stopped.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected boolean isActivityStop = false;

    public abstract int activityRes();

    public abstract int getToolbar();

    public abstract void initView();

    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityStop = false;
    }

    @Override
    protected void onStop() {
        isActivityStop = true;
        super.onStop();
    }
}
