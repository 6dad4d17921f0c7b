/*
 * Shows a full-screen splash, checks that the device has Bluetooth LE, and then walks the runtime
 * permission chain before leaving for the next screen. onPostCreate calls show() and
 * requestPermissionState(). That method asks for one permission per call and is re-entered from
 * onRequestPermissionsResult and from the Bluetooth state receiver. Once the chain ends, Bluetooth
 * that is missing or off sends the user to RequestActivity. Otherwise BeaconService is started and
 * launch() picks a screen from the AutoApp flags. Because those flags live on the application
 * object, a second splash in the same process skips the delay.
 */
package com.zalsano.autolocator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalsano.autolocator.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

public class SplashActivity extends AppCompatActivity {

    /**
     * Each code comes back in onRequestPermissionsResult and is also the key stored in refused, so
     * the four values only need to be distinct.
     */
    private static final int REQUEST_ENABLE_READ_PHONE_STATE = 1;
    private static final int REQUEST_FINE_LOCATION = 2;
    private static final int REQUEST_WRITE_STORAGE = 3;
    private static final int REQUEST_READ_STORAGE = 4;
    /**
     * Milliseconds mDelayer waits; only the path where AutoApp was not yet boosting uses it.
     */
    private static int DELAYER_TIME_TICK = 3500;

    private RelativeLayout mContentView;
    /**
     * Stays null when BLE is unsupported, which makes requestPermissionState open RequestActivity
     * and keeps onDestroy from unregistering a receiver that was never registered.
     */
    private BluetoothAdapter adapter;
    /**
     * Created at most once per activity instance, so re-entering requestPermissionState does not
     * start BeaconService again.
     */
    private ServiceAttachManager attach;
    /**
     * Built while the activity is constructed, so mDelayer runs on that thread's looper, the main
     * thread.
     */
    private Handler mHandler = new Handler();
    /** Request codes the user refused here; they are not asked again until the next launch. */
    private final Set<Integer> refused = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mContentView = (RelativeLayout) findViewById(R.id.splash_rl_content);

        // All three failure branches show the same toast and leave adapter null, with no receiver
        // registered.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
            } else {
                adapter = bluetoothManager.getAdapter();
                if (adapter == null) {
                    Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    // This is the only registration, which matches the adapter check in onDestroy.
                    registerReceiver(mReceiver, filter);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so adapter is settled before requestPermissionState reads it.
        show();
        requestPermissionState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics agent's pause and resume calls stay paired with the activity lifecycle.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is only registered when a Bluetooth adapter was found
        if (adapter != null)
            unregisterReceiver(mReceiver);
        // The next screen opens only from a splash that is still there.
        mHandler.removeCallbacks(mDelayer);
    }

    /**
     * If an earlier splash already set boosting, this goes straight to the tab screen or the
     * connect screen and finishes. Otherwise it sets the flag and waits, so the first launch shows
     * the splash for 3500 ms and later ones do not.
     */
    private void launch() {
        AutoApp app = (AutoApp) getApplication();
        if (app.isBoosting()) {
            if (app.isBinded())
                Utils.entry(this, MainTabActivity.class);
            else
                Utils.entry(this, ConnectAutoLocatorActivity.class);
            finish();
        } else {
            app.setBoosting(true);
            delay();
        }
    }

    private void delay() {
        mHandler.postDelayed(mDelayer, DELAYER_TIME_TICK);
    }

    /**
     * On the first run isChecked is false, so the flag is set and IntroduceActivity opens once;
     * later runs choose by binding. finish() keeps Back from returning to the splash.
     */
    private Runnable mDelayer = new Runnable() {
        @Override
        public void run() {
            AutoApp app = (AutoApp) getApplication();
            if (app.isChecked()) {
                if (app.isBinded())
                    Utils.entry(SplashActivity.this, MainTabActivity.class);
                else
                    Utils.entry(SplashActivity.this, ConnectAutoLocatorActivity.class);
            } else {
                app.checked();
                Utils.entry(SplashActivity.this, IntroduceActivity.class);
            }
            finish();
        }
    };

    /**
     * The annotation silences the lint warning for flag constants added at API levels above the
     * minimum.
     */
    @SuppressLint("InlinedApi")
    private void show() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Hides the status and navigation bars; the sticky immersive flag lets a swipe show them
        // briefly, after which they hide again.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Asks for at most one missing permission per call and then returns.
     * onRequestPermissionsResult() calls back in, so the order is phone state, coarse location,
     * write storage, read storage; one the user refused is skipped. Below API 23 the whole chain
     * is skipped because permissions are granted at install.
     */
    private void requestPermissionState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!refused.contains(REQUEST_ENABLE_READ_PHONE_STATE) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast only adds text; the request still follows in the same call.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    Toast.makeText(this, getString(R.string.app_need_read_phone_state), Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_ENABLE_READ_PHONE_STATE);
                // Returning here leaves the next step to onRequestPermissionsResult, which calls
                // back into this method.
                return;
            }

            if (!refused.contains(REQUEST_FINE_LOCATION) && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, getString(R.string.app_need_turn_on_gps), Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_FINE_LOCATION);
                return;
            }

            if (!refused.contains(REQUEST_WRITE_STORAGE) && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, getString(R.string.app_need_turn_on_gps), Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                return;
            }

            if (!refused.contains(REQUEST_READ_STORAGE) && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, getString(R.string.app_need_turn_on_gps), Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
                return;
            }
        }

        // Reached once every permission is granted or in refused, so a refused permission does not
        // block startup. Missing or disabled Bluetooth opens RequestActivity with kind 3 and
        // closes the splash.
        if (adapter == null || !adapter.isEnabled()) {
            Intent intent = new Intent();
            intent.putExtra("kind", 3);
            Utils.entry(this, RequestActivity.class, intent);
            finish();
        } else {
            // Guards against re-entry from the result callback or the receiver starting the
            // service twice.
            if (attach == null) {
                attach = new ServiceAttachManager(this);
                if (attach != null)
                    attach.startService(BeaconService.class);
            }
            launch();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For the four own codes, a grant breaks out to super and the chain continues; a refusal
        // is recorded and the chain continues without super. For example, denying phone state
        // gives refused {1}, and the next call asks for coarse location. Any other code goes to
        // super and also re-enters the chain.
        switch (requestCode) {
            case REQUEST_ENABLE_READ_PHONE_STATE:
            case REQUEST_FINE_LOCATION:
            case REQUEST_WRITE_STORAGE:
            case REQUEST_READ_STORAGE:
                // An empty or null result, as when the dialog is dismissed, counts as a refusal.
                if (grantResults != null && grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                refused.add(requestCode);
                requestPermissionState();
                return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requestPermissionState();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // -1 is the default when the extra is absent and matches no adapter state.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only turning off acts. Re-running the chain reaches the adapter check, which
                // then sends the user to RequestActivity.
                if (state == BluetoothAdapter.STATE_OFF && adapter != null) {
                    requestPermissionState();
                }
            }
        }
    };
}
