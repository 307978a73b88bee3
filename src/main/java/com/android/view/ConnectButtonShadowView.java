/*
 * Connect button as a TextView whose text, background colour and pulse follow a status number set
 * through setStatus. Status 2 starts an endless alpha pulse, and any other status stops it and
 * shows the connected look for 3 or the idle look otherwise; pause and resume act only on a
 * running pulse.
 */
package com.android.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.valtavo.vpnlib.R;

/**
 * The connect button. Status 1 idle, 2 connecting (pulsing), 3 connected.
 */
@SuppressLint("AppCompatCustomView")
public class ConnectButtonShadowView extends TextView {
    private int status = 1;
    /**
     * Non-null only while status is 2.
     */
    private ObjectAnimator pulse;

    private void init() {
        setGravity(Gravity.CENTER);
        setTextColor(ContextCompat.getColor(getContext(), R.color.vpn_btn_text));
        // Every constructor ends here, so each button starts idle.
        setStatus(1);
    }

    public ConnectButtonShadowView(Context context) {
        super(context);
        init();
    }

    public ConnectButtonShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConnectButtonShadowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This constructor needs API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ConnectButtonShadowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setStatus(int status) {
        this.status = status;
        if (status == 2) {
            setText(R.string.vpn_btn_connecting);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vpn_btn_connecting));
            // Created only once, so repeated calls with 2 do not restart the pulse.
            if (pulse == null) {
                // Fades from full to half opacity and back, 700 ms each way, with no end.
                pulse = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.5f);
                pulse.setDuration(700);
                pulse.setRepeatMode(ValueAnimator.REVERSE);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.start();
            }
            return;
        }
        if (pulse != null) {
            // Cancelling can leave alpha at a middle value, which is why it is reset to 1 just
            // below.
            pulse.cancel();
            pulse = null;
        }
        setAlpha(1f);
        if (status == 3) {
            setText(R.string.vpn_btn_connected);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vpn_btn_connected));
        } else {
            setText(R.string.vpn_btn_connect);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vpn_btn_idle));
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * No-op when there is no pulse or it is not running.
     */
    public void setPauseAnimation() {
        if (pulse != null && pulse.isRunning()) {
            pulse.pause();
        }
    }

    public void setResumeAnimation() {
        // Resumes only a pulse that was paused, so it does nothing after setStatus has cleared the
        // pulse.
        if (pulse != null && pulse.isPaused()) {
            pulse.resume();
        }
    }
}
