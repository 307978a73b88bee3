/*
 * Runs the main VPN screen as an abstract activity whose subclasses supply the target screens,
 * menu icons, contact email and share name. On creation it restores the persisted connected and
 * connecting flags, corrects them against whether OpenVPNService is running, and registers itself
 * with VpnManager for state and traffic callbacks. The connect button walks a small state machine:
 * choose a country, ask for VPN permission, start, or stop. VpnManager callbacks (onConnected,
 * onDisconnected, onConnectFailed, onUpdate) drive the screen through connect() and disconnect().
 * The fields isConnected, isConnecting and country, and the Saver keys "isConnected",
 * "isConnecting", "timeStartVpn" and "current_country", are shared by these paths.
 */
package com.android.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;

import com.android.dialog.DialogPolicy;
import com.android.dialog.RateDialog;
import com.android.feature.ServerData;
import com.android.model.Country;
import com.android.utils.TrackingManager;
import com.android.view.ClockView;
import com.android.view.ConnectButtonShadowView;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;
import com.valtavo.vpnlib.VpnManager;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Implements both VpnManager listener interfaces, so VpnManager calls back into this activity once
 * onCreate registers it.
 */
@SuppressLint("WrongViewCast")
public abstract class BaseMain extends BaseActivity implements VpnManager.OnVPNStateListener, VpnManager.OnTrafficUpdate {
    /**
     * The handler is created with the activity, so posted runnables run on the main thread. The
     * stop-service runnable is posted 3 seconds after a disconnect or failure and removed in
     * onDestroy.
     */
    private Handler handler = new Handler();
    private Runnable runnableStopService = () -> VpnManager.getInstance().stopVpn(BaseMain.this, false);
    /**
     * isConnecting is true from onConnecting until onConnected, onDisconnected, onConnectFailed or
     * disconnect clears it.
     */
    boolean isConnecting = false;
    /**
     * isGetResult is set when VPN permission is granted, so the next onResume starts the VPN once.
     */
    boolean isGetResult = false;
    Country country;
    /**
     * 991 separates the country picker result from VpnManager.REQUEST_CODE_VPN_PERMISSION and from
     * the request code 0 that the other screens use.
     */
    private final int REQUEST_CODE_SELECT_COUNTRY = 991;
    ImageView ivContact, ivPolicy, ivShare, ivRate;
    ConnectButtonShadowView connectBtn;
    CardView cvSelectCountry;
    Group groupConnected;
    TextView tvDownload, tvUpload;
    ClockView clockViewDuration;
    CountDownTimer timer;
    boolean isConnected = false;
    /**
     * isAccept starts true and is recomputed by checkVpnAvailable in every onResume. While it is
     * false, the connect button asks for permission instead of starting.
     */
    boolean isAccept = true;

    RelativeLayout timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(activityRes());
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The persisted flags are read first and then corrected. If the service is not running,
        // both are cleared. If it is running and not connecting, it counts as connected. For
        // example, stored false/false with the service running gives isConnected true, so initView
        // restores the connected UI.
        isConnected = Saver.readBoolean(this, "isConnected", false);
        isConnecting = Saver.readBoolean(this, "isConnecting", false);

        Log.d("MainActivity", "isConnected: " + isConnected);
        Log.d("MainActivity", "isConnecting: " + isConnecting);

        // Listeners are registered before initView, so callbacks can arrive once the views exist.
        VpnManager.getInstance().setStateListener(this);
        VpnManager.getInstance().setTrafficListener(this);

        if (!isMyServiceRunning(OpenVPNService.class)) {
            isConnecting = false;
            isConnected = false;
        } else if (!isConnecting) {
            isConnected = true;
        }
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the ones onOptionsItemSelected matches. Both actions are ignored
        // while a connection is in progress.
        MenuItem menuAppIgnore = menu.add(Menu.FIRST, 1, 1, "");
        menuAppIgnore.setIcon(getDrawableAppIgnore());
        menuAppIgnore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem menuSpeedTest = menu.add(Menu.FIRST, 2, 2, "");
        menuSpeedTest.setIcon(getDrawableSpeedTest());
        menuSpeedTest.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == 1) {
            if (!isConnecting) {
                startSelectApp();
            }
        } else if (item.getItemId() == 2) {
            if (!isConnecting) {
                onSpeedTestAction();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract Class<? extends BaseAppUse> getSelectApp();

    protected abstract Class<?> getSpeedTestClass();

    protected abstract int getDrawableAppIgnore();

    protected abstract int getDrawableSpeedTest();

    protected abstract Class<? extends BaseActivity> getSelectCountryClass();

    protected abstract Class<? extends BaseReport> getDisconnectClass();

    /**
     * Views are looked up before setupConnectButton and onOpen use them. The country is then
     * loaded, and the connecting or connected UI is restored from the flags that onCreate settled.
     */
    public void initView() {
        tvUpload = findViewById(R.id.main_tvUpload);
        tvDownload = findViewById(R.id.main_tvDownload);
        cvSelectCountry = findViewById(R.id.main_cvSelectCountry);
        groupConnected = findViewById(R.id.groupConnected);
        timeout = findViewById(R.id.rl_timeout);
        clockViewDuration = findViewById(R.id.main_ClockViewDuration);

        setupConnectButton();
        onOpen();

        countryChange();
        if (cvSelectCountry != null) {
            cvSelectCountry.setOnClickListener(view -> startServerListScreen());
        }
        if (isConnecting)
            onConnecting();
        // isAccept is still true at creation, so a running session restores its connected UI here
        // without a permission check.
        if (isConnected && isAccept) {
            connect();
        }
    }

    /**
     * Reloads the selected country from ServerData each time. A null result makes the connect
     * button open the country picker.
     */
    private void countryChange() {
        country = ServerData.getCountry(getApplicationContext());
        if (country != null) {
            country.createConfigData(this);
        }
    }

    private void setupConnectButton() {
        connectBtn = findViewById(R.id.main_btnConnect);
        connectBtn.setOnClickListener(onBtnConnectClick);
        // Status 1 is the idle state set here and in disconnect. onConnecting sets 2, connect sets
        // 3, and update checks for 3.
        connectBtn.setStatus(1);

        ivContact = findViewById(R.id.menu_contact);
        ivPolicy = findViewById(R.id.menu_policy);
        ivRate = findViewById(R.id.menu_rate);
        ivShare = findViewById(R.id.menu_share);

        ivContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(getEmail());
            }
        });

        ivPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPolicyView();
            }
        });

        ivRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateDialog.showWithoutCount(BaseMain.this);
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(getPackageAppName());
            }
        });
    }

    /**
     * A null country opens the picker. Without permission the button requests it. Otherwise the
     * button stops a live or pending connection (passing false when connected and true when
     * connecting) or starts a new one.
     */
    private View.OnClickListener onBtnConnectClick = view -> {

        if (country == null) {
            startServerListScreen();
        } else {
            if (!isAccept) {
                VpnManager.getInstance().startRequestActivity(this);
            } else {
                if (isConnected) {
                    Log.d("ICT", "onBtConnectClicked: report_activity");
                    VpnManager.getInstance().stopVpn(getApplicationContext(), false);
                } else if (isConnecting) {
                    VpnManager.getInstance().stopVpn(getApplicationContext(), true);
                } else {
                    prepareStartVPN();
                }
            }
        }
    };

    /**
     * Passes straight through to startVpn.
     */
    private void prepareStartVPN() {
        startVpn();
    }

    private void onSpeedTestAction() {
        Intent intent = new Intent(this, getSpeedTestClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 0 is matched by neither branch of onActivityResult, so this screen's result
        // is ignored.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.right_in, R.anim.stay);
    }

    private void startPolicyView() {
        new DialogPolicy().buildDialog(BaseMain.this).show();
    }

    private void startSelectApp() {
        Intent intent = new Intent(this, getSelectApp());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.right_in, R.anim.stay);
    }

    private void startServerListScreen() {
        Intent intent = new Intent(getApplicationContext(), getSelectCountryClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REQUEST_CODE_SELECT_COUNTRY);
        overridePendingTransition(R.anim.right_in, R.anim.stay);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == VpnManager.REQUEST_CODE_VPN_PERMISSION) {
            isAccept = true;
            isGetResult = true;
            Log.d("ICT", "onActivityResult: ");
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_COUNTRY) {
            if (!isMyServiceRunning(OpenVPNService.class)) {
                countryChange();
                connectBtn.callOnClick();
            }
        }
    }

    /**
     * Without a country this only logs. Otherwise onConnecting switches the UI first, then type
     * "1" starts with empty credentials and any other type passes the country's username and
     * password.
     */
    private void startVpn() {
        Log.d("ICT", "onBtConnectClicked: vpn check");
        if (country == null) {
            Log.d("ICT", "startVpn: country null");
            return;
        }
        onConnecting();
        Log.d("ICT", "onBtConnectClicked: connect");
        Log.d("ICT", "onBtConnectClicked: " + country.getConfigDatas());
        if (country.getType().equals("1")) {
            Log.d("ICT", "start type 1");
            VpnManager.getInstance().startVpn(this, country.getConfigDatas(), "", "");
        } else {
            Log.d("ICT", "start type 2");
            VpnManager.getInstance().startVpn(this, country.getConfigDatas(),
                    country.getUsername(),
                    country.getPassword());
        }

        TrackingManager.getInstanse().onStartPressed();
    }


    /**
     * Extras are added only when a country is set, and disconnect calls this before it clears the
     * country. The duration uses "timeStartVpn". If that key is missing it defaults to now, which
     * gives "00h 00m 00s".
     */
    public void startActivityDisconnect() {
        Intent intent = new Intent(getApplicationContext(), getDisconnectClass());
        Bundle bundle = new Bundle();
        if (country != null) {
            bundle.putString("country_name", country.getCountryLong());
            bundle.putString("country_code", country.getCountryShort());
            bundle.putString("uploaded", tvUpload.getText().toString());
            bundle.putString("downloaded", tvDownload.getText().toString());
            bundle.putString("duration", formatTime(System.currentTimeMillis() - Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis())));
        }
        intent.putExtras(bundle);

        startActivityForResult(intent, 0);

        overridePendingTransition(R.anim.right_in, R.anim.stay);
    }

    /**
     * Cancels the per-second traffic timer that connect started.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (connectBtn != null) {
            connectBtn.setPauseAnimation();
        }
        VpnManager.getInstance().onPause(this);

        if (timer != null) {
            timer.cancel();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Resets the screen to idle, showing and enabling the country card and icons again and hiding
     * the connected group. close false opens the report screen. The country is cleared only after
     * that, because startActivityDisconnect reads it.
     */
    protected void disconnect(boolean close) {
        isConnected = false;
        isConnecting = false;
        connectBtn.setStatus(1);
        if (timer != null) {
            timer.cancel();
        }
        if (clockViewDuration != null) {
            clockViewDuration.setVisibility(View.INVISIBLE);
        }
        if (tvDownload != null) {
            tvDownload.setVisibility(View.INVISIBLE);
        }
        if (tvUpload != null) {
            tvUpload.setVisibility(View.INVISIBLE);
        }
        if (cvSelectCountry != null) {
            cvSelectCountry.setAlpha(1f);
            cvSelectCountry.setVisibility(View.VISIBLE);
            cvSelectCountry.setEnabled(true);
        }
        if (ivPolicy != null) {
            ivPolicy.setAlpha(1f);
            ivPolicy.setEnabled(true);
        }
        if (ivContact != null) {
            ivContact.setAlpha(1f);
            ivContact.setEnabled(true);
        }
        if (ivRate != null) {
            ivRate.setAlpha(1f);
            ivRate.setEnabled(true);
        }

        if (ivShare != null) {
            ivShare.setAlpha(1f);
            ivShare.setEnabled(true);
        }

        if (groupConnected != null) {
            groupConnected.setVisibility(View.GONE);
        }
        if (timeout != null) {
            timeout.setVisibility(View.GONE);
        }


        if (!close) {
            startActivityDisconnect();
        }

        country = null;
        // Clears the stored selection, so the next countryChange does not reuse the disconnected
        // server.
        Saver.write(this, "current_country", "");
    }

    /**
     * Restarts the clock from the stored start time and rechecks permission on every resume.
     * isGetResult is reset before startVpn, so a permission grant starts the VPN once and not on
     * every later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (connectBtn != null) {
            connectBtn.setResumeAnimation();
        }
        VpnManager.getInstance().onResume(this);

        if (clockViewDuration != null) {
            clockViewDuration.setTimeStart(Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis()));
        }
        isAccept = VpnManager.getInstance().checkVpnAvailable(this);
        countryChange();
        if (country == null) {
            return;
        }
        if (isGetResult) {
            Log.d("ICT", "onResume: ");
            isGetResult = false;
            startVpn();
            return;
        }
    }

    /**
     * Splits milliseconds into zero-padded hours, minutes and seconds. For example, 3,723,500 ms
     * gives 3723 s, so hour 1, minutes 123/60 = 2 and second 3. The result is "01h 02m 03s". Hours
     * are not capped, so 100 hours prints as "100h".
     */
    private String formatTime(long time) {
        long second = time / 1000;
        long hour = second / 3600;
        long minutes = (second % 3600) / 60;
        second %= 60;
        return (hour < 10 ? "0" + hour : hour) + "h " + (minutes < 10 ? "0" + minutes : minutes) + "m " + (second < 10 ? "0" + second : second) + "s";
    }

    /**
     * Persists the connecting flag so a recreated activity restores this state. The country card
     * and the four icons are dimmed to half alpha and disabled until connect or disconnect
     * restores them.
     */
    protected void onConnecting() {
        isConnecting = true;
        Saver.write(this, "isConnecting", true);
        connectBtn.setStatus(2);

        if (cvSelectCountry != null) {
            cvSelectCountry.setAlpha(0.5f);
            cvSelectCountry.setEnabled(false);
        }
        if (ivPolicy != null) {
            ivPolicy.setAlpha(0.5f);
            ivPolicy.setEnabled(false);
        }
        if (ivContact != null) {
            ivContact.setAlpha(0.5f);
            ivContact.setEnabled(false);
        }
        if (ivRate != null) {
            ivRate.setAlpha(0.5f);
            ivRate.setEnabled(false);
        }

        if (ivShare != null) {
            ivShare.setAlpha(0.5f);
            ivShare.setEnabled(false);
        }
    }

    /**
     * Switches to the connected UI. The country card is hidden instead of dimmed, and the icons
     * are re-enabled.
     */
    protected void connect() {
        isConnected = true;
        isConnecting = false;
        connectBtn.setStatus(3);

        if (tvUpload != null && tvDownload != null) {
            // A Long.MAX_VALUE duration with a 1-second tick makes the timer repeat until it is
            // cancelled. Each tick copies the "traffic_in" and "traffic_out" strings from Saver,
            // defaulting to "0 kb".
            timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    tvDownload.setText(Saver.readString(getApplicationContext(), "traffic_in", "0 kb"));
                    tvUpload.setText(Saver.readString(getApplicationContext(), "traffic_out", "0 kb"));
                }

                @Override
                public void onFinish() {

                }
            };
            timer.start();
        }

        if (clockViewDuration != null) {
            clockViewDuration.setVisibility(View.VISIBLE);
            clockViewDuration.setTimeStart(Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis()));
        }
        if (tvDownload != null) {
            tvDownload.setVisibility(View.VISIBLE);
        }
        if (tvUpload != null) {
            tvUpload.setVisibility(View.VISIBLE);
        }
        if (clockViewDuration != null) {
            clockViewDuration.setVisibility(View.VISIBLE);
        }
        if (cvSelectCountry != null) {
            cvSelectCountry.setVisibility(View.INVISIBLE);
            cvSelectCountry.setEnabled(false);
        }
        if (ivPolicy != null) {
            ivPolicy.setAlpha(1f);
            ivPolicy.setEnabled(true);
        }
        if (ivContact != null) {
            ivContact.setAlpha(1f);
            ivContact.setEnabled(true);
        }
        if (ivRate != null) {
            ivRate.setAlpha(1f);
            ivRate.setEnabled(true);
        }

        if (ivShare != null) {
            ivShare.setAlpha(1f);
            ivShare.setEnabled(true);
        }

        if (groupConnected != null) {
            groupConnected.setVisibility(View.VISIBLE);
        }
        if (timeout != null) {
            timeout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped while finishing. A traffic update that arrives while the flag or button status is
     * not yet connected promotes the screen through onConnected, which also resets the start time.
     * The texts are then set directly.
     */
    protected void update(String in, String out) {
        if (isFinishing()) {
            return;
        }

        Log.d("ICT", "update " + in + "/" + out);
        Log.d("ICT", "isConnected " + isConnected);
        if (isConnected && connectBtn.getStatus() == 3) {
        } else {
            onConnected();
        }

        tvDownload.setText(in);
        tvUpload.setText(out);
    }

    /**
     * Hides the traffic counters and clock until a connection is established.
     */
    protected void onOpen() {

        if (tvUpload != null) {
            tvUpload.setVisibility(View.INVISIBLE);
        }

        if (tvDownload != null) {
            tvDownload.setVisibility(View.INVISIBLE);
        }

        if (clockViewDuration != null) {
            clockViewDuration.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ids with no view are skipped. Hidden views become INVISIBLE, not GONE, so they keep their
     * layout space.
     */
    protected void setVisible(boolean visible, int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * The flags and start timestamp are written before connect(), so the clock that connect starts
     * reads the new time.
     */
    @Override
    public void onConnected() {
        isConnected = true;
        isConnecting = false;
        Saver.write(this, "isConnected", true);
        Saver.write(this, "isConnecting", false);
        Saver.write(this, "timeStartVpn", System.currentTimeMillis());
        connect();

        TrackingManager.getInstanse().onConnected();
    }

    @Override
    public void onDisconnected() {
        // Acts only if a session was live or pending, so repeated disconnect callbacks after the
        // first do nothing. The flags are cleared at once, and the UI work runs on the UI thread.
        if (isConnected || isConnecting) {
            isConnected = false;
            isConnecting = false;
            Saver.write(this, "isConnecting", false);
            Saver.write(this, "isConnected", false);
            runOnUiThread(() -> {
                disconnect(false);
                // The stop call runs 3 seconds after the report screen is opened.
                handler.postDelayed(runnableStopService, 3000);
            });
            TrackingManager.getInstanse().onDisconnected();
        }
    }

    @Override
    public void onConnectFailed() {
        // Tracking receives the country before it is nulled. disconnect(true) skips the report
        // screen.
        if (isConnected || isConnecting) {
            TrackingManager.getInstanse().onConnectFailed(country);
            isConnected = false;
            isConnecting = false;
            country = null;
            Saver.write(this, "current_country", "");
            Saver.write(this, "isConnecting", false);
            Saver.write(this, "isConnected", false);
            runOnUiThread(() -> {
                disconnect(true);
                handler.postDelayed(runnableStopService, 3000);
                // The dialog is shown only while the activity is neither finishing nor flagged
                // stopped.
                if (!isFinishing() && !isActivityStop) {
                    new AlertDialog.Builder(BaseMain.this)
                            .setMessage(getString(R.string.alert_connect_failed))
                            .setPositiveButton("OK", (dialogInterface, i) -> {
                            })
                            .show();
                }
            });
        }
    }

    @Override
    public void onUpdate(String in, String out) {
        // Forwards each traffic callback to update, which may also complete the connection.
        update(in, out);
    }

    /**
     * Used by the share icon.
     */
    protected abstract String getPackageAppName();

    /**
     * Matches running services by fully qualified class name and returns false if none match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        Log.d("nhatnhatnhatnhat", "onDestroy: ");
        // Removes a pending delayed stop so it does not run after the activity is destroyed.
        handler.removeCallbacks(runnableStopService);
        super.onDestroy();
    }


    /**
     * Used as the recipient when the contact icon is tapped.
     */
    protected abstract String getEmail();
}
