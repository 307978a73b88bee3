/*
 * Splash screen that plays a Lottie animation between optional frame bounds and, when it ends,
 * chooses the next screen by comparing the stored version code with the current one.
 */
package com.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.airbnb.lottie.LottieAnimationView;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;

/**
 * Launcher screen: plays the splash animation, then opens the introduction on the first run of this version, else the
 * main screen.
 */
public abstract class BaseSplash extends BaseActivity {
    /**
     * The defaults play the whole animation; initView reads these once, so setMinMaxFrame must run
     * before onCreate reaches it.
     */
    private int minFrame = 0;
    private int maxFrame = Integer.MAX_VALUE;

    protected abstract Class<?> getMainActivity();

    protected abstract Class<?> getIntroductionActivity();

    protected abstract String getVersionCode();

    protected abstract int getLayoutId();

    protected abstract int getRawResAnimation();

    public void setMinMaxFrame(int min, int max) {
        minFrame = min;
        maxFrame = max;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(activityRes());
        initView();
    }

    @Override
    public int activityRes() {
        return getLayoutId();
    }

    @Override
    public int getToolbar() {
        // Zero means the splash has no toolbar.
        return 0;
    }

    @Override
    public void initView() {
        LottieAnimationView animationView = findViewById(R.id.splash_animation);
        animationView.setAnimation(getRawResAnimation());
        animationView.setMinAndMaxFrame(minFrame, maxFrame);
        // Navigation happens only when the animation ends.
        animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openNext();
            }
        });
        animationView.playAnimation();
    }

    private void openNext() {
        // Stops a second end event or a closing screen from starting another activity.
        if (isFinishing()) {
            return;
        }
        Class<?> next = getMainActivity();
        // On first run the stored value is null, so the intro opens and the code is saved; a new
        // version code shows the intro again once. getVersionCode must not return null.
        if (!getVersionCode().equals(Saver.readString(this, "version_code", null))) {
            Saver.write(this, "version_code", getVersionCode());
            next = getIntroductionActivity();
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
