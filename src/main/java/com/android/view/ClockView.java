/*
 * Text view that shows the time elapsed since a start moment as hours, minutes and seconds,
 * refreshed once a second while attached to a window. A Timer created on attach ticks on its own
 * thread. Each tick is posted to a main-looper Handler, because the text may only be changed on
 * the UI thread. The timer is cancelled on detach, and a new one is made on each attach.
 */
package com.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("AppCompatCustomView")
public class ClockView extends TextView {
    private Timer timer;
    /**
     * Start moment in epoch ms; it holds the construction time until setTimeStart replaces it.
     */
    long time = System.currentTimeMillis();
    private Handler handler =new Handler( Looper.getMainLooper());
    private void init() {


    }

    public ClockView(Context context) {
        super(context);
        init();
    }


    public ClockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ClockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setClock();
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
    }

    private void setClock() {
        this.setText(formatTime(System.currentTimeMillis() - time));
    }

    /**
     * Splits ms into fields and zero-pads each one below 10. For example, 3,725,000 ms is 3725 s,
     * giving 01:02:05. Hours do not wrap, so 100 hours prints as 100.
     */
    private String formatTime(long ms) {
        long timeInSecond = ms / 1000;
        long hour = timeInSecond / 3600;
        long minutes = (timeInSecond % 3600) / 60;
        long second = (timeInSecond % 3600) % 60;
        return (hour < 10 ? "0" + hour : hour) +
                ":" +
                (minutes < 10 ? "0" + minutes : minutes) +
                ":" +
                (second < 10 ? "0" + second : second)+"";
    }

public void setTimeStart(long timeStart){
    time =timeStart;
    setClock();
}
}
