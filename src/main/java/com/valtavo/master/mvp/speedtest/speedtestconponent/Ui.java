/*
 * Runs a speed-test screen: a tap hands the hosts loaded from speedtesthosting.json to Connect and
 * plays a preparing animation. When Connect completes, the code sweeps the gauge and passes the
 * host results to Presenter.onGoClick. The non-empty Imp.View callbacks, which are registered with
 * Presenter through attachView, post their view work to the UI thread. The dial, a separately
 * rotated needle image and two speed labels serve both the download and upload phases. The
 * downloadFinished flag links the phases: updateMeter sets it and recolours the gauge so later
 * showDownload calls are ignored, and uploadFinished clears it and restores the idle tap-to-test
 * state.
 */
package com.valtavo.master.mvp.speedtest.speedtestconponent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.valtavo.master.mvp.speedtest.Connect;
import com.valtavo.master.mvp.speedtest.ConnectObject;
import com.valtavo.master.mvp.speedtest.Const;
import com.valtavo.master.mvp.speedtest.DongHoView;
import com.valtavo.master.mvp.speedtest.JsonLoader;

import java.util.List;

import ultra.vpnspeed.vpnproxy.unlimited.R;

/**
 * Only showDownload, showUpload, updateMeter and uploadFinished act on Imp.View calls. They wrap
 * their view changes in runOnUiThread, which runs the work at once on the UI thread and otherwise
 * posts it there.
 */
public class Ui extends AppCompatActivity implements Imp.View {

    /**
     * Holds the gauge scale labels. Half of its measured width is the radius at which the labels
     * are placed.
     */
    RelativeLayout rlNumber;

    /**
     * Made visible when Connect reports at least one host, and hidden again by uploadFinished.
     */
    RelativeLayout rlMeter;


    private Toolbar toolbar;

    /**
     * Set on each tap in onGoClick and null before the first tap, so onDestroy checks it before
     * calling StopAll.
     */
    private Connect pingmanager;

    /**
     * Progress dial. setValue receives whole speeds capped at 120 by showDownload and showUpload,
     * and values from 0 to 121 during the warm-up sweep.
     */
    DongHoView dlDongHoView;

    /**
     * True from updateMeter until uploadFinished. While it is true, showDownload drops its
     * updates, so late download readings cannot overwrite the upload display.
     */
    private boolean downloadFinished = false ;

    Presenter mPresenter;

    /**
     * ivGo is the looping tap-to-test animation; ivPre is the preparing animation shown while
     * Connect works.
     */
    LottieAnimationView ivGo;
    LottieAnimationView ivPre;

    LinearLayout llAds;

    ImageView ivUploadspeed;

    ImageView ivDownloadspeed;

    TextView tvUploadspeed;

    TextView tvDownloadspeed;

    TextView tvTapToTest;

    /**
     * Rotated directly in degrees. It is hidden during the warm-up sweep and shown again at the
     * reset just before measuring begins.
     */
    private ImageView imageViewNeedle;

    // Delayed start of the measurement after the warm-up; cancelled when the screen is destroyed
    private ValueAnimator measureStartAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speedtest_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        // These flags let the layout extend under the status bar while keeping insets stable, so
        // content shows through the transparent bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Order matters. initUI looks up ivGo, which animation() then plays, so swapping them
        // would use a null view. The presenter is created first so onDestroy can always call
        // stopAll.
        initPresenter();
        initUI();
        animation();
        initEvent();
        initData();

    }

    private void animation() {
        dlDongHoView = findViewById(R.id.dlGauge);
        imageViewNeedle = findViewById(R.id.imageViewNeedle);
        ivDownloadspeed = findViewById(R.id.iv_down);
        ivUploadspeed = findViewById(R.id.iv_up);
        ivGo.playAnimation();
    }

    private void initUI() {
        // getSupportActionBar is non-null here only because onCreate installed the toolbar with
        // setSupportActionBar beforehand.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.server_ic_arrowback);
        ivGo = findViewById(R.id.iv_go);
        // This status label id comes from the R class of the com.valtavo.vpnlib package, not from
        // this app's R.
        tvTapToTest = findViewById(com.valtavo.vpnlib.R.id.tv_status);
        ivPre = findViewById(R.id.iv_prepare);
        tvDownloadspeed = findViewById(R.id.main_tvDownload);
        tvUploadspeed = findViewById(R.id.main_tvUpload);

        rlMeter = findViewById(R.id.rl_meter);
        rlNumber = findViewById(R.id.rl_number);
        // Place the gauge scale labels (0..120) around the dial once the layout has its size
        rlNumber.post(new Runnable() {
            @Override
            public void run() {
                TextView textView0, textView1, textView2, textView3, textView4, textView5, textView6, textView7, textView8;
                textView0 = new TextView(Ui.this);
                textView1 = new TextView(Ui.this);
                textView2 = new TextView(Ui.this);
                textView3 = new TextView(Ui.this);
                textView4 = new TextView(Ui.this);
                textView5 = new TextView(Ui.this);
                textView6 = new TextView(Ui.this);
                textView7 = new TextView(Ui.this);
                textView8 = new TextView(Ui.this);
                // The post defers this until rlNumber is laid out, so getWidth and getHeight
                // return real sizes. With a 600 by 600 layout the center is (300, 300) and each
                // label sits 300 px out.
                PointF centerPointF = new PointF(rlNumber.getWidth() / 2.0f, rlNumber.getHeight() / 2.0f);
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto_black.ttf");

                textView0.setText("0");
                textView0.setTypeface(font);
                textView0.setTextColor(Color.parseColor("#14D8C8"));

                textView1.setText("15");
                textView1.setTypeface(font);
                textView1.setTextColor(Color.parseColor("#14D8C8"));

                textView2.setText("30");
                textView2.setTypeface(font);
                textView2.setTextColor(Color.parseColor("#14D8C8"));

                textView3.setText("45");
                textView3.setTypeface(font);
                textView3.setTextColor(Color.parseColor("#14D8C8"));

                textView4.setText("60");
                textView4.setTypeface(font);
                textView4.setTextColor(Color.parseColor("#14D8C8"));

                textView5.setText("75");
                textView5.setTypeface(font);
                textView5.setTextColor(Color.parseColor("#14D8C8"));

                textView6.setText("90");
                textView6.setTypeface(font);
                textView6.setTextColor(Color.parseColor("#14D8C8"));

                textView7.setText("105");
                textView7.setTypeface(font);
                textView7.setTextColor(Color.parseColor("#14D8C8"));

                textView8.setText("120");
                textView8.setTypeface(font);
                textView8.setTextColor(Color.parseColor("#14D8C8"));

                RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params0.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params0.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                // Labels step 33.75 degrees, from 135 (lower left) through 270 (top) to 45 (lower
                // right): a 270-degree arc split into 8 gaps. For 135 in the 600 by 600 example, x
                // = 300 - 212.1 and y = 300 + 212.1, giving leftMargin 87 and topMargin 512.
                PointF pointFNumber0 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 135);
                params0.leftMargin = (int) pointFNumber0.x;
                params0.topMargin = (int) pointFNumber0.y;
                rlNumber.addView(textView0, params0);

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF pointFNumber1 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 168.75f);
                params1.leftMargin = (int) pointFNumber1.x;
                params1.topMargin = (int) pointFNumber1.y;
                rlNumber.addView(textView1, params1);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF pointFNumber2 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 202.5f);
                params2.leftMargin = (int) pointFNumber2.x;
                params2.topMargin = (int) pointFNumber2.y;
                rlNumber.addView(textView2, params2);

                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params3.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF pointFNumber3 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 236.25f);
                params3.leftMargin = (int) pointFNumber3.x;
                params3.topMargin = (int) pointFNumber3.y;
                rlNumber.addView(textView3, params3);

                RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // At 270 degrees the 60 label lands at the top center of the circle, so it uses a
                // horizontal-centering rule instead of left-edge alignment.
                params4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params4.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF pointFNumber4 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 270);
                params4.leftMargin = (int) pointFNumber4.x;
                params4.topMargin = (int) pointFNumber4.y;
                rlNumber.addView(textView4, params4);

                RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params5.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF pointFNumber5 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 303.75f);
                // Labels right of center anchor to the right edge. rightMargin is the gap from the
                // computed point to that edge, so the label's right side, not its left, meets the
                // circle.
                params5.rightMargin = (int) (rlNumber.getWidth() - pointFNumber5.x);
                params5.topMargin = (int) pointFNumber5.y;
                rlNumber.addView(textView5, params5);

                RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params6.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF pointFNumber6 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 337.5f);
                params6.rightMargin = (int) (rlNumber.getWidth() - pointFNumber6.x);
                params6.topMargin = (int) pointFNumber6.y;
                rlNumber.addView(textView6, params6);

                RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params7.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                // 11.25 is 371.25 - 360, the step after 337.5 wrapped back into 0..360. The cosine
                // and sine are the same either way.
                PointF pointFNumber7 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 11.25f);
                params7.rightMargin = (int) (rlNumber.getWidth() - pointFNumber7.x);
                params7.topMargin = (int) pointFNumber7.y;
                rlNumber.addView(textView7, params7);

                RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params8.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF pointFNumber8 = getPosition(centerPointF, rlNumber.getWidth() / 2.0f, 45);
                params8.rightMargin = (int) (rlNumber.getWidth() - pointFNumber8.x);
                params8.topMargin = (int) pointFNumber8.y;
                rlNumber.addView(textView8, params8);
            }
        });

    }

    // Point on the circle of the given radius around the center, at the given angle
    private PointF getPosition(PointF centerPointF, float radius, float angleInDegrees) {
        PointF point = new PointF();
        double angleInRadians = Math.toRadians(angleInDegrees);
        point.x = (float) (centerPointF.x + radius * Math.cos(angleInRadians));
        // Screen y grows downward, so adding the sine makes angles run clockwise: 90 is straight
        // below the center and 270 straight above. With center (300, 300) and radius 300, an angle
        // of 270 gives (300, 0).
        point.y = (float) (centerPointF.y + radius * Math.sin(angleInRadians));
        return point;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow goes through onBackPressed, so it gets the same exit transition
        // as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initEvent() {

    }

    private void initData() {
    }

    private void initPresenter() {
        mPresenter = new Presenter(this);
        mPresenter.attachView(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the stay and right_out animations replace the
        // default transition for this finish.
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pingmanager != null) {
            pingmanager.StopAll();
        }
        mPresenter.stopAll();
        // Cancelling before the final frame means the update listener never sees value 9, so
        // mPresenter.onGoClick is not reached after the screen is destroyed.
        if (measureStartAnimator != null) {
            measureStartAnimator.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("speedtest", "onStop: ");
    }

    /**
     * The View parameter fits the click-handler signature. Each call builds a new Connect and
     * overwrites pingmanager.
     */
    public void onGoClick(View view) {

        pingmanager = new Connect(JsonLoader.getURLList(Ui.this, "speedtesthosting.json"), new Connect.PingManagerCallBack() {
            @Override
            public void onStart() {
                // Swaps the idle tap-to-test view for the looping preparing animation, and resets
                // both speed labels to 0 Mbps.
                ivGo.setVisibility(View.INVISIBLE);
                tvTapToTest.setVisibility(View.INVISIBLE);
                ivGo.cancelAnimation();
                ivPre.setVisibility(View.VISIBLE);
                ivPre.playAnimation();
                // One listener at a time: each tap would otherwise add another
                ivPre.removeAllAnimatorListeners();
                ivPre.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                        // After the first pass, later loops play from frame 15, so the opening
                        // frames run only once. onCompleted restores the 0 to 1000 range before
                        // cancelling.
                        ivPre.setMinAndMaxFrame(15,1000);
                    }
                });
                tvDownloadspeed.setText("0 Mbps");
                tvUploadspeed.setText("0 Mbps");
            }

            @Override
            public void onCompleted(final List<ConnectObject> objects) {
                Ui.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result list takes the else branch, which restores the idle
                        // screen and skips measuring.
                        if (objects.size() > 0) {
                            rlMeter.setVisibility(View.VISIBLE);
                            ivPre.setVisibility(View.INVISIBLE);
                            // Resetting the frame range undoes the 15 to 1000 limit set on repeat,
                            // so the next tap starts from frame 0.
                            ivPre.setMinAndMaxFrame(0,1000);
                            ivPre.cancelAnimation();
                            imageViewNeedle.setVisibility(View.INVISIBLE);
                            // Warm-up sweep: the dial fills from 0 to 121 once over 1200 ms while
                            // the needle is hidden. Its end listener only calls super.
                            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 121);
                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int progress = (int) animation.getAnimatedValue();
                                    dlDongHoView.setValue(progress);
                                }
                            });
                            valueAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                            valueAnimator.setRepeatCount(0);
                            valueAnimator.setDuration(1200L);
                            valueAnimator.start();

                            // Acts as a timer. After a 1500 ms delay it runs for 800 ms, so
                            // measuring starts about 2300 ms after the results arrive, once the
                            // 1200 ms sweep has finished.
                            measureStartAnimator = ValueAnimator.ofInt(0, 9);
                            measureStartAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int progress = (int) animation.getAnimatedValue();
                                    // IntEvaluator truncates, so the value reaches 9 only on the
                                    // final frame. The reset and the presenter call therefore run
                                    // once per completed tap.
                                    if (progress == 9) {
                                        imageViewNeedle.setVisibility(View.VISIBLE);
                                        imageViewNeedle.setRotation(0);
                                        dlDongHoView.setValue(0);
                                        mPresenter.onGoClick(objects);
                                    }
                                }
                            });
                            measureStartAnimator.setRepeatCount(0);
                            measureStartAnimator.setDuration(800L);
                            measureStartAnimator.setStartDelay(1500L);
                            measureStartAnimator.start();
                        } else {
                            ivPre.setVisibility(View.INVISIBLE);
                            ivPre.setMinAndMaxFrame(0,1000);
                            ivPre.cancelAnimation();
                            tvTapToTest.setVisibility(View.VISIBLE);
                            ivGo.setVisibility(View.VISIBLE);
                            ivGo.playAnimation();
                            // Reports Const.NOHOST through onError, whose body here is empty, so
                            // the restored idle screen is the only visible result.
                            onError(Const.NOHOST);
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("speedtest", "restart: ");
    }

    @Override
    public void showDownload(final Double speed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // intValue truncates: a speed of 45.78 shows as the text 45.78 but moves the dial
                // only to 45. Readings above 120 pin the dial at 120.
                int progress = speed.intValue();
                if (!downloadFinished) {
                    // %.2f follows the default locale, so some devices show a comma as the decimal
                    // separator.
                    tvDownloadspeed.setText(String.format("%.2f", speed) + " Mbps");
                    if (progress >= 120) progress = 120;
                    dlDongHoView.setValue(progress);
                    // The needle turns 2.19166667 degrees per Mbps. Full scale, 120, gives 263
                    // degrees of rotation, and 60 gives 131.5.
                    imageViewNeedle.setRotation((float) (progress * 2.19166667));
                }

            }
        });

    }

    @Override
    public void showUpload(final Double speed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same truncation, cap and needle scaling as showDownload, but without
                // the downloadFinished check, so upload readings always reach the dial and needle.
                int progress = speed.intValue();
                tvUploadspeed.setText(String.format("%.2f", speed) + " Mbps");
                if (progress >= 120) progress = 120;
                dlDongHoView.setValue(progress);
                imageViewNeedle.setRotation((float) (progress * 2.19166667));

            }
        });
    }

    @Override
    public void uploadFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag lets the next test's download readings through again.
                downloadFinished=false;
                // Returns to the idle state: the go animation and prompt are visible, the meter is
                // hidden, the dial and needle are at zero and the fill colour is back to #39B54A.
                ivGo.setVisibility(View.VISIBLE);
                ivGo.playAnimation();
                tvTapToTest.setVisibility(View.VISIBLE);
                rlMeter.setVisibility(View.INVISIBLE);
                imageViewNeedle.setRotation(0);
                dlDongHoView.setValue(0);
                dlDongHoView.setFillColor(Color.parseColor("#39B54A"));
            }
        });

    }

    @Override
    public void updateMeter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // From here showDownload ignores updates, and the dial restarts at zero filled in
                // #F7931E.
                downloadFinished=true;
                imageViewNeedle.setRotation(0);
                dlDongHoView.setValue(0);
                dlDongHoView.setFillColor(Color.parseColor("#F7931E"));
            }
        });

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
