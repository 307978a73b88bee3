/*
 * Intro screen that shows one image at a time from a list the subclass hands in, advancing on each
 * next tap and opening the main screen after the last one.
 */
package com.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.valtavo.vpnlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Introduction: pages through the given images, then opens the main screen.
 */
public abstract class BaseIntroD extends BaseActivity {
    private final List<Drawable> listDrawable = new ArrayList<>();
    /**
     * Index into listDrawable; it may pass the end, which is the cue to leave.
     */
    private int page = 0;
    private ImageView ivIntro;

    public abstract Class<?> getMainClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(activityRes());
        ivIntro = findViewById(R.id.intro_image);
        findViewById(R.id.intro_next).setOnClickListener(view -> next());
        // Runs after ivIntro is found, so a subclass can call setListDrawable from initView.
        initView();
    }

    /**
     * Replaces the list and restarts at the first image.
     */
    public void setListDrawable(List<Drawable> list) {
        listDrawable.clear();
        listDrawable.addAll(list);
        page = 0;
        showPage();
    }

    private void next() {
        page++;
        // With three images, taps move page 0 to 1, 1 to 2, and then 3, which opens the main
        // screen; with an empty list the first tap leaves.
        if (page >= listDrawable.size()) {
            startActivity(new Intent(this, getMainClass()));
            finish();
        } else {
            showPage();
        }
    }

    private void showPage() {
        // Guard for an empty list, where nothing is shown.
        if (page < listDrawable.size()) {
            ivIntro.setImageDrawable(listDrawable.get(page));
        }
    }
}
