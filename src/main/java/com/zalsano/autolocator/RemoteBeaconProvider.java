/*
 * Binds one Bluetooth LE locator device, keeps a GATT connection to it, and tracks the phone's
 * position to report distance from the parking point. Platform callbacks do no work themselves.
 * Scan results go through queue to a per-scan dispatch thread, and GATT events, location fixes and
 * timer ticks go as Message objects through message_queue to one worker thread that runs the proc
 * methods. The bound beacon is shared under synchr. Broadcasts and notifications leave through
 * handler. setup must run before cleanup, and Bluetooth state broadcasts call active and idle in
 * between.
 */
package com.zalsano.autolocator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.LocatorRpc;
import com.zalsano.autolocator.utils.Utils;
import com.zalsano.autolocator.utils.Validate;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteBeaconProvider extends IBeaconApp.Stub {
    private Context ctx;
    private ScreenBroadcastReceiver mScreenReceiver;
    private Validate validate;

    /**
     * Only the queues, the receiver and validate are created here. The scanner, player, rpc,
     * location client and threads appear only when active runs. Both queues live as long as the
     * provider and are reused across active and idle cycles, which is why the exiting threads
     * clear them instead of replacing them.
     */
    public RemoteBeaconProvider(Context c) {
        ctx = c;
        queue = new LinkedBlockingQueue<>();
        message_queue = new LinkedBlockingQueue<>();
        mScreenReceiver = new ScreenBroadcastReceiver();
        validate = new Validate(ctx);
    }

    /** 启动蓝牙、定位及工作线程,可能被多次调用 */
    void active() {
        // Must be cleared before the threads below start, or the timer and worker would exit at
        // once. Each call starts a fresh timer thread and worker thread, and the fresh timer has
        // no ticks pending; a tick dropped at the last shutdown would otherwise stall it.
        shutdown.set(false);
        timer_count.set(0);

        // startBleScan and stopBleScan test adapter for null, so a missing adapter turns scanning
        // off rather than failing there.
        manager = (BluetoothManager) ctx.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        // BluetoothLeScanner exists only from API 21. Below that, scanning goes through
        // adapter.startLeScan with cb, and mscanner is never set.
        if (Build.VERSION.SDK_INT >= 21) {
            mscanner = adapter.getBluetoothLeScanner();
        }
        // Each activation gets a new player, because idle releases the previous one and nulls the
        // field.
        tone_player = new MediaPlayer();
        // A new client is made for each activation, matching the rpc.shutdown call at the start of
        // idle.
        rpc = new LocatorRpc(LocatorConstant.VALID_ADDRESS, LocatorConstant.VALID_ADDRESS_PORT);

        // The client must exist before startLocation below. The app pause and resume broadcasts
        // also test locationClient for null.
        initLocation();
        // This restores a beacon saved in LocatorInfo as Idle and offline. With no saved address,
        // the field is left as it is.
        makeBeacon();
        new Thread(timer, "provider::timer").start();
        new Thread(worker, "provider::worker").start();

        // Location updates start only when a beacon is bound. location_flag makes a second start a
        // no-op.
        synchronized (synchr) {
            if (beacon != null) {
                startLocation();
            }
        }
    }
    /** 停止扫描、定位及工作线程 */
    void idle() {
        // This needs active to have run at least once, because rpc, tone_player and locationClient
        // are created there.
        rpc.shutdown();
        // When idle is reached from the STATE_OFF broadcast, ble_turn_on_flag is already false, so
        // stopBleScan makes no change on that path.
        if (scanning.get()) {
            stopBleScan();
        }
        // A running worker, blocked in take, is woken by a Discard message so it ends now rather
        // than at the next message.
        if (!shutdown.getAndSet(true)) {
            Message discard = new Message();
            discard.machine_state = kMachine_State_Discard;
            message_queue.offer(discard);
        }
        // After this, locationClient is null, so the pause and resume broadcasts do nothing until
        // active builds a new client.
        destroyLocation();
        // The receiver and the later alarm code check tone_player for null before touching the
        // released player.
        if (tone_player != null) {
            if (tone_player.isPlaying()){
                tone_player.stop();
            }
            tone_player.release();
            tone_player = null;
        }
    }
    /**
     * The receiver is registered first, so Bluetooth STATE_OFF and STATE_ON broadcasts can call
     * idle and active from then on.
     */
    public void setup() {
        registerScreen();
        active();
    }
    /**
     * Unregistering first means no Bluetooth broadcast can call active again while idle is tearing
     * down.
     */
    public void cleanup() {
        unregisterScreen();
        idle();
    }

    private void registerScreen() {
        // 注册接收Screen广播
        IntentFilter filter = new IntentFilter();
        // Bluetooth state drives idle and active. The screen actions drive the alarm tone, and the
        // custom actions carry settings switches and app pause or resume.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.zalsano.autolocato.alarm");
        filter.addAction("com.zalsano.autolocato.alerts");
        filter.addAction("com.zalsano.autolocato.notifier");
        filter.addAction("com.zalsano.autolocato.units");
        filter.addAction("com.zalsano.autolocato.apppause");
        filter.addAction("com.zalsano.autolocato.appresume");

        Utils.registerReceiver(ctx, mScreenReceiver, filter);
    }
    private void unregisterScreen() {
        ctx.unregisterReceiver(mScreenReceiver);
    }
    private Map<String, Boolean> checker_store = new HashMap<String, Boolean>();

    /**
     * Each branch handles one registered action. Settings actions change the app's shared
     * LocatorInfo and commit it at once. screen_locked and alarm_tone_raising are plain fields
     * written here without synchr.
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 开屏
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {  // 锁屏
                screen_locked = true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {  // 解锁
                screen_locked = false;
                // Unlocking the screen silences a ringing alarm. reset returns the player to its
                // idle state so it can be prepared again for the next ring.
                if (alarm_tone_raising) {
                    alarm_tone_raising = false;
                    if (tone_player != null && tone_player.isPlaying()) {
                        tone_player.stop();
                        tone_player.reset();
                    }
                }
            } else if ("com.zalsano.autolocato.alarm".equals(action)) {  // 驻车警示
                 // The extra defaults to false, so an alarm broadcast that lacks it also silences
                 // the tone. A true value changes nothing here.
                 boolean alarm = intent.getBooleanExtra("com.zalsano.autolocato.alarm", false);
                if (!alarm) {
                    alarm_tone_raising = false;
                    if (tone_player != null && tone_player.isPlaying()) {
                        tone_player.stop();
                        tone_player.reset();
                    }
                }
            }  else if ("com.zalsano.autolocato.alerts".equals(action)) {  // 预警
                // Each settings broadcast sets one switch and commits it. A missing extra counts
                // as false.
                AutoApp app = (AutoApp) ctx.getApplicationContext();
                LocatorInfo info = app.getLocatorInfo();
                info.setAlert_switch(intent.getBooleanExtra("com.zalsano.autolocato.alerts", false));
                app.commitLocatorInfo();
            }  else if ("com.zalsano.autolocato.notifier".equals(action)) {  // 通知中心
                AutoApp app = (AutoApp) ctx.getApplicationContext();
                LocatorInfo info = app.getLocatorInfo();
                info.setNotify_switch(intent.getBooleanExtra("com.zalsano.autolocato.notifier", false));
                app.commitLocatorInfo();
            }  else if ("com.zalsano.autolocato.units".equals(action)) {  // 度量单位
                AutoApp app = (AutoApp) ctx.getApplicationContext();
                LocatorInfo info = app.getLocatorInfo();
                // true maps to distance unit 1, and false or a missing extra maps to unit 2.
                info.setDistance_unit(intent.getBooleanExtra("com.zalsano.autolocato.units", false)?1:2);
                app.commitLocatorInfo();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default matches neither branch. A missing state extra, or the
                // STATE_TURNING_ON and STATE_TURNING_OFF values, changes nothing.
                int r = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (r == BluetoothAdapter.STATE_OFF) {
                    // This flag lets repeated STATE_OFF broadcasts post the Bluetooth-off
                    // notification once. It is cleared again only by STATE_ON.
                    if (!ble_turn_off_triggered) {
                        ble_turn_off_triggered = true;
                        handler.obtainMessage(kBluetooth_Event_Turnoff_Type).sendToTarget();
                    }
                    // The flag goes false before idle runs. From then on, startBleScan refuses to
                    // start and kDistance_Type broadcasts are dropped until STATE_ON.
                    ble_turn_on_flag.set(false);
                    idle();
                } else if (r == BluetoothAdapter.STATE_ON) {
                    ble_turn_off_triggered = false;
                    ble_turn_on_flag.set(true);
                    // Each STATE_ON builds a new timer, worker, player, rpc and location client
                    // through active, and rebuilds the beacon from LocatorInfo.
                    active();
                }
            } else if ("com.zalsano.autolocato.appresume".equals(action)) {
                // Pause and resume only switch location updates on or off while a client exists.
                // After idle they are ignored.
                if (locationClient != null) {
                    startLocation();
                }
            } else if ("com.zalsano.autolocato.apppause".equals(action)) {
                if (locationClient != null) {
                    stopLocation();
                }
            }
        }
    }

    // Bluetooth low power scanner
    private ScanCallback mcb;
    private BluetoothLeScanner mscanner;
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    /**
     * This is true from startBleScan until stopBleScan, a failed start or the dispatch exit.
     * compareAndSet on it keeps one dispatch thread per scan.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * The same callback instance is passed to startLeScan and stopLeScan, so the stop call matches
     * the scan it started.
     */
    private BluetoothAdapter.LeScanCallback cb = new MyLeScanCallback();

    /**
     * Scan results from either scan callback, plus end markers, flow to the dispatch thread.
     */
    private LinkedBlockingQueue<Holder> queue;
    /**
     * All worker events go through this queue. It is created without a capacity, so put does not
     * wait for room.
     */
    private LinkedBlockingQueue<Message> message_queue;

    // Locator profile
    class Beacon {


        /**
         * Holds the values of one scanned device. The bound instance is beacon, whose state uses
         * the kBeacon_State values. The Date getters below fill in the current time on first read.
         */
        private String address;
        private String name;
        private int rssi;
        private byte[] scanRecord;
        private BluetoothGatt gatt;
        private BluetoothDevice ibeacon;
        private BluetoothGattCharacteristic bluetoothGattCharacteristic;
        public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
            return bluetoothGattCharacteristic;
        }

        public void setBluetoothGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
        }


        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public byte[] getScanRecord() {
            return scanRecord;
        }

        public void setScanRecord(byte[] scanRecord) {
            this.scanRecord = scanRecord;
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public void setGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        public BluetoothDevice getIbeacon() {
            return ibeacon;
        }

        public void setIbeacon(BluetoothDevice ibeacon) {
            this.ibeacon = ibeacon;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        /**
         * A time that was never set reads as the time of the first call and is then kept.
         */
        public Date getLast_rssi_step_time() {
            if (last_rssi_step_time == null) {
                last_rssi_step_time = new Date();
            }
            return last_rssi_step_time;
        }

        public void setLast_rssi_step_time(Date last_rssi_step_time) {
            this.last_rssi_step_time = last_rssi_step_time;
        }

        public Date getLast_disconnected_time() {
            if (last_disconnected_time == null) {
                last_disconnected_time = new Date();
            }
            return last_disconnected_time;
        }

        public void setLast_disconnected_time(Date last_disconnected_time) {
            this.last_disconnected_time = last_disconnected_time;
        }

        /**
         * Example: a beacon that has just become Connected has no poll time, so the first read
         * returns now and the difference is 0. The first RSSI poll therefore waits a full
         * kRSSI_TIMER.
         */
        public Date getLast_epoll_time() {
            if (last_epoll_time == null) {
                last_epoll_time = new Date();
            }
            return last_epoll_time;
        }

        public void setLast_epoll_time(Date last_epoll_time) {
            this.last_epoll_time = last_epoll_time;
        }

        /**
         * Unlike the three getters above, this returns null until set. procDoingWorkConnecting
         * sets it before the state becomes Connecting.
         */
        public Date getConnect_time() {
            return connect_time;
        }

        public void setConnect_time(Date connect_time) {
            this.connect_time = connect_time;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        private int state;
        private Date last_rssi_step_time;
        private Date last_disconnected_time;
        private Date last_epoll_time;
        private Date connect_time;
        private boolean online;
    }
    /**
     * The bound locator, or null when none is bound. The dispatch thread and makeBeacon set it,
     * and disconnected clears it.
     */
    private Beacon beacon;
    /**
     * This is a lock object. new Integer gives an instance of its own, unlike a boxed literal,
     * which can be a shared cached object.
     */
    private Integer synchr = new Integer(0);

    /**
     * Copies each pre-21 scan result into a new Beacon and queues it. All matching happens on the
     * dispatch thread.
     */
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public  void 	onLeScan (final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            Beacon b = new Beacon();
            b.setName(device.getName());
            b.setAddress(device.getAddress());
            b.setRssi(rssi);
            b.setScanRecord(scanRecord);
            try {
                queue.put(new Holder(b, false));
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stays true until active() runs. Setting it again in idle() ends the timer thread within one
     * 100 ms step and, with the Discard message idle() queues, the worker at once.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(true);
    /**
     * Queue entry for the dispatch thread; end set marks the end of a scan.
     */
    class Holder {
        public Holder(Beacon beacon, boolean end) {
            this.beacon = beacon;
            this.end = end;
        }

        public Beacon getBeacon() {
            return beacon;
        }

        public void setBeacon(Beacon beacon) {
            this.beacon = beacon;
        }

        public boolean isEnd() {
            return end;
        }

        public void setEnd(boolean end) {
            this.end = end;
        }

        private Beacon beacon;
        private boolean end;
    }

    private Date stop_scanning_time = null;
    private AtomicInteger timer_count = new AtomicInteger(0);
    private Date scanning_time = null;
    /**
     * Dispatch thread, one per scan. It turns raw scan results from queue into the tracked beacon.
     * It ends when scanning is cleared or when it takes an end marker, a Holder with end set.
     * stopBleScan, onScanFailed and a failed start all queue one, so the blocking take returns.
     */
    private Runnable dispatch = new Runnable() {
        @Override
        public void run() {
            // Scan start is announced through handler, which sends the scanning.start broadcast.
            handler.sendEmptyMessage(kScanning_Enter_Type);
            for (;;) {
                Holder h = null;
                try {
                    // An interrupt goes back to take, so only the scanning check or an end marker
                    // ends the loop.
                    h = queue.take();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                // This is checked after take, so a result taken after scanning was cleared ends
                // the thread and is dropped.
                if (!scanning.get()) {
                    break;
                }
                if (h == null || h.end) {
                    break;
                }
                Beacon b = h.beacon;
                if (b != null) {
                    synchronized (synchr) {
                        // With nothing bound, the first device named AUTO_LOCATOR whose RSSI
                        // magnitude is at most 87 is bound. For example, -80 is taken and -90 is
                        // skipped.
                        if (beacon == null) {
                            if (b.getName() != null && b.getName().equals(LocatorConstant.AUTO_LOCATOR)) {
                                if (Math.abs(b.getRssi()) <= 87) {
                                    // The scanned object itself becomes beacon. Its state field
                                    // defaults to 0, kBeacon_State_Idle, and with online set the
                                    // next timer tick tries to connect.
                                    beacon = b;
                                    beacon.setOnline(true);
                                    beacon.setGatt(b.getGatt());
                                    beacon.setIbeacon(b.getIbeacon());
                                    beacon.setRssi(b.getRssi());
                                }
                            }
                        } else {
                            // Once a beacon is bound, only results with its address count. They
                            // mark it online and refresh its RSSI, and an Idle beacon is connected
                            // on the next tick.
                            if (beacon.getAddress().equals(b.getAddress())) {
                                // Neither scan callback sets gatt or the device, so an offline
                                // beacon loses its old ones here. procDoingWorkConnecting then
                                // looks the device up by address and opens a new GATT connection.
                                if (!beacon.isOnline()) {
                                    beacon.setGatt(b.getGatt());
                                    beacon.setIbeacon(b.getIbeacon());
                                }
                                beacon.setOnline(true);
                                beacon.setRssi(b.getRssi());
                            }
                        }
                    }
                }
            }
            // Only an end marker from onScanFailed reaches this point with scanning still true.
            // Here that scan is stopped and the flag cleared.
            if (scanning.compareAndSet(true, false)) {
                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (mcb != null) {
                            mscanner.stopScan(mcb);
                        }
                    } else {
                        adapter.stopLeScan(cb);
                    }
                } catch (java.lang.Exception ignore) {}
            }
            // procTimer measures the idle gap before the next scan from this time.
            stop_scanning_time = new Date();
            // Results and end markers left from this scan are dropped, so the next dispatch thread
            // does not start with them.
            queue.clear();
            handler.sendEmptyMessage(kScanning_Exit_Type);
        }
    };

    /**
     * Event passed from callbacks to the worker. It shadows android.os.Message inside this class,
     * which is why the Handler code names the platform type in full. status also carries the state
     * passed to DeleteBeaconTask and the location_index from onLocationChanged.
     */
    class Message {
        /**
         * machine_state picks the worker's branch. The other fields are filled only for the
         * branches that read them.
         */
        public int machine_state;
        public Beacon beacon;
        public BluetoothGatt gatt;
        public int rssi;
        public int status;
        public BluetoothGattCharacteristic charact;
        public AMapLocation loc;
    }

    /**
     * These are handler what codes. They only need to differ from each other and from any other
     * code sent to this Handler.
     */
    private static final int kScanning_Enter_Type = -283938576;
    private static final int kScanning_Exit_Type = -283938575;
    private static final int kConnected_Type = -283938574;
    private static final int kDisconnected_Type = -283938573;
    private static final int kDistance_Type = -283938572;
    private static final int kBluetooth_Event_Connected_Type = -283938571;
    private static final int kBluetooth_Event_Disconnected_Type = -283938570;
    private static final int kBluetooth_Event_Turnoff_Type = -283938569;
    private static final int kAppMeterEvent = -283938568;

    // should know machine
    private static final int kMachine_State_Connected = 1;
    private static final int kMachine_State_Disconnected = 2;
    private static final int kMachine_State_WritedCompleted = 3;
    private static final int kMachine_State_ReadCompleted = 4;
    private static final int kMachine_State_ReadRSSI = 5;
    private static final int kMachine_State_Discovered = 6;
    private static final int kMachine_State_Discard = 7;
    private static final int kMachine_State_Timer = 8;
    private static final int kMachine_State_Proc_Connecting = 9;
    private static final int kMachine_State_Proc_Disconnecting = 10;
    private static final int kMachine_State_Proc_Location = 11;

    private boolean screen_locked = false;
    /**
     * These are the beacon connection states that procTimer switches on. A new Beacon starts at 0,
     * Idle.
     */
    public static final int kBeacon_State_Idle = 0;
    public static final int kBeacon_State_Connecting = 1;
    public static final int kBeacon_State_Connected = 2;
    public static final int kBeacon_State_Disconnecting = 3;
    private boolean alarm_tone_raising = false;
    private boolean ble_turn_off_triggered = false;
    /**
     * This starts true, so Bluetooth counts as on until a STATE_OFF broadcast arrives.
     */
    private AtomicBoolean ble_turn_on_flag = new AtomicBoolean(true);
    /**
     * The no-argument constructor binds this Handler to the looper of the thread that builds the
     * provider. Broadcasts and notifications from this class are all sent here, not from the
     * worker, dispatch or binder threads.
     */
    private Handler handler= new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            AutoApp app = (AutoApp) ctx.getApplicationContext();
            switch (msg.what) {
                case kScanning_Enter_Type:
                    ctx.sendBroadcast(new Intent("com.zalsano.autolocator.scanning.start"));
                    break;
                case kScanning_Exit_Type:
                    ctx.sendBroadcast(new Intent("com.zalsano.autolocator.scanning.stop"));
                    break;
                case kConnected_Type:
                    // The shared online flag is set here without commitLocatorInfo.
                    app.getLocatorInfo().setOnline(true);
                    ctx.sendBroadcast(new Intent("com.zalsano.autolocator.connected"));
                    break;
                case kDisconnected_Type:
                    app.getLocatorInfo().setOnline(false);
                    ctx.sendBroadcast(new Intent("com.zalsano.autolocator.disconnected"));
                    synchronized (synchr) {
                    }
                    break;
                case kDistance_Type:
                    // While Bluetooth is reported off, position updates are not broadcast.
                    if (ble_turn_on_flag.get()) {
                        // Positions go to this app's receivers only.
                        ctx.sendBroadcast(new Intent("com.zalsano.autolocator.location").setPackage(ctx.getPackageName()).putExtras(msg.getData()));
                    }
                    break;
                case kBluetooth_Event_Disconnected_Type:
                    LocatorInfo info = app.getLocatorInfo();
                    // Each notification here depends on the user's notify switch, read fresh from
                    // LocatorInfo.
                    if (info.isNotify_switch()) {
                        AlertNotification.notify(ctx, ctx.getString(R.string.app_name), ctx.getString(R.string.app_location_detect),"", 0);
                    }
                    break;
                case kBluetooth_Event_Turnoff_Type:
                    info = app.getLocatorInfo();
                    if (info.isNotify_switch()) {
                        AlertNotification.notify(ctx, ctx.getString(R.string.app_location_warnning), ctx.getString(R.string.app_location_bluetooth_off), "", 0);
                    }
                    break;
                case kAppMeterEvent:
                    // setClass makes the broadcast explicit, so it goes to AlarmReceiver. The
                    // parked-alarm notification follows only if notifications are on.
                    Intent intent = new Intent("com.zalsano.autolocator");
                    intent.setClass(ctx, AlarmReceiver.class);
                    intent.setData(Uri.parse("content://com.zalsano.autolocato/alarm"));
                    ctx.sendBroadcast(intent);

                    info = app.getLocatorInfo();
                    if (info.isNotify_switch()) {
                        AlertNotification.notify(ctx, ctx.getString(R.string.compass_parked_alarm_title), ctx.getString(R.string.compass_parked_alarm_content), "", 0);
                    }
                    break;
            }
        }
    };

    /**
     * Each handled callback only packs its arguments into a Message under synchr and queues it.
     * The worker then handles them one at a time, in arrival order.
     */
    private BluetoothGattCallback gatt = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Message msg = new Message();
            synchronized (synchr) {
                // States other than connected and disconnected leave machine_state at 0, which no
                // worker case matches, so such a message is ignored.
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED:
                        msg.machine_state = kMachine_State_Connected;
                        // msg.beacon captures the bound beacon at callback time. After an unbind
                        // it is null.
                        msg.beacon = beacon;
                        msg.gatt = gatt;
                        msg.status = status;
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        msg.machine_state = kMachine_State_Disconnected;
                        msg.beacon = beacon;
                        msg.gatt = gatt;
                        msg.status = status;
                        break;
                }
                try {
                    message_queue.put(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The service list is read later by procDiscovered on the worker, from the gatt passed
            // along.
            Message msg = new Message();
            synchronized (synchr) {
                msg.beacon = beacon;
                msg.gatt = gatt;
                msg.machine_state = kMachine_State_Discovered;
                try {
                    message_queue.put(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI goes onto beacon at once, and procRssi writes it again on the worker to the
            // beacon captured here.
            Message msg = new Message();
            synchronized (synchr) {
                if (beacon != null) {
                    beacon.setRssi(rssi);
                }
                msg.machine_state = kMachine_State_ReadRSSI;
                msg.beacon = beacon;
                msg.gatt = gatt;
                msg.rssi = rssi;
                msg.status = status;
                try {
                    message_queue.put(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Runs on its own thread. It wipes the binding and saved address from LocatorInfo and commits,
     * then queues Proc_Disconnecting so the worker closes the old beacon's GATT.
     */
    class DeleteBeaconTask implements  Runnable {

        public DeleteBeaconTask(Beacon b, int state) {
            this.b = b;
            this.state = state;
        }

        Beacon b = null;
        int state = 0;

        @Override
        public void run() {
            AutoApp app = (AutoApp) ctx.getApplicationContext();
            LocatorInfo info = app.getLocatorInfo();
            info.setOnline(false);
            info.setParked(false);
            info.setBinding(false);
            info.setAlert(false);
            info.setAddress(null);
            info.setName(null);
            app.commitLocatorInfo();

            Message msg = new Message();
            msg.beacon = b;
            msg.machine_state = kMachine_State_Proc_Disconnecting;
            msg.status = state;
            try {
                message_queue.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * disconnected calls this while holding synchr. The task itself takes no lock before queueing.
     */
    public void deleteBeaconT(Beacon b, int state) {
        new Thread(new DeleteBeaconTask(b, state), "deleteBeaconT").start();
    }

    /**
     * This is the only consumer of message_queue. GATT calls and LocatorInfo changes made by the
     * proc methods therefore run one at a time, in queue order.
     */
    private Runnable worker = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                Message msg = null;
                try {
                    msg = message_queue.take();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                // This is checked after take. Once idle sets shutdown, the next message taken ends
                // the loop without being handled.
                if (shutdown.get()) {
                    break;
                }
                if (msg == null) {
                    continue;
                }
                // If active clears shutdown before the old worker takes the Discard, this check
                // still ends the old worker, and the new one carries on.
                if (msg.machine_state == kMachine_State_Discard) {
                    break;
                }
                switch (msg.machine_state) {
                    case kMachine_State_Connected:
                        procConnected(msg);
                        break;
                    case kMachine_State_Discovered:
                        procDiscovered(msg);
                        break;
                    case kMachine_State_Disconnected:
                        procDisconnected(msg);
                        break;
                    case kMachine_State_ReadRSSI:
                        procRssi(msg);
                        break;
                    case kMachine_State_Discard:
                        break;
                    case kMachine_State_WritedCompleted:
                        break;
                    case kMachine_State_ReadCompleted:
                        break;
                    // Every Timer message must reach procTimer, which decrements timer_count.
                    // While the count stays nonzero, the timer thread queues no more ticks.
                    case kMachine_State_Timer:
                        procTimer();
                        break;
                    case kMachine_State_Proc_Connecting:
                        procDoingWorkConnecting(msg);
                        break;
                    case kMachine_State_Proc_Disconnecting:
                        procDoingWorkDisconnecting(msg);
                        break;
                    case kMachine_State_Proc_Location:
                        procLocation(msg);
                    default:
                        break;
                }
            }
            // Pending events, ticks included, are dropped when the worker ends.
            message_queue.clear();
        }
    };
    /**
     * Runs on the worker for each good fix. It stores the current position and, while parked, the
     * distance to the parking point, then posts both to handler as a kDistance_Type bundle.
     */
    void procLocation(Message msg) {
        AutoApp app = (AutoApp) ctx.getApplicationContext();
        LocatorInfo info = app.getLocatorInfo();
        // This marks that a current fix exists. procDisconnected reads it to take the parking
        // point from the last fix.
        info.setNow_locator_state(1);
        info.setNow_lat(msg.loc.getLatitude());
        info.setNow_lng(msg.loc.getLongitude());
        info.setNow_radius((int)msg.loc.getAccuracy());

        android.os.Message message = handler.obtainMessage(kDistance_Type);
        Bundle b = new Bundle();
        if (info.isParked()) {
            int dist = 0;
            boolean first = false;
            // Locator_state 0 means this parking has not been handled yet. The first fix then
            // takes its own position as the parking point if disconnect saved none.
            if (info.getLocator_state() == 0) {
                if (!info.isLocator()) {
                    if (info.getNow_locator_state() == 1) {
                        info.setLocator(true);
                        info.setLat(msg.loc.getLatitude());
                        info.setLng(msg.loc.getLongitude());
                        info.setLocator_state(1);
                    } else {
                        Date now = new Date();
                        // This branch waits 3 s after parking before settling without a point.
                        // Returning skips the broadcast for this fix.
                        if (now.getTime() - info.getParked_time().getTime() < 3000) {
                            return;
                        }
                        info.setLocator_state(1);
                    }
                    // first skips the distance step, so the first fix after parking reports
                    // distance.val 0.
                    first = true;
                } else {
                    info.setLocator_state(1);
                }
                app.commitLocatorInfo();
            }
            if (!first) {
                if (info.getNow_locator_state() == 1 && info.isLocator()) {
                    dist = (int) Utils.distance(info.getNow_lng(), info.getNow_lat(), info.getLng(), info.getLat());
                    // A new distance is stored only if the fix's accuracy is below it or below 30.
                    // With accuracy 50, a distance of 120 is stored. With a distance of 40 the old
                    // value stays stored, but the bundle still carries 40.
                    if (msg.loc.getAccuracy() < dist || msg.loc.getAccuracy() < 30) {
                        info.setDistance(dist);
                    }
                } else {
                    // Without a fix-based parking point, the last stored distance is reported.
                    dist = (int) info.getDistance();
                }
            }

            b.putBoolean("distance", true);
            b.putDouble("now.lat", info.getNow_lat());
            b.putDouble("now.lng", info.getNow_lng());
            b.putInt("now.radius", info.getNow_radius());
            b.putDouble("lat", info.getLat());
            b.putDouble("lng", info.getLng());
            b.putInt("distance.val", dist);
        } else {
            b.putBoolean("distance", false);
            b.putDouble("now.lat", info.getNow_lat());
            b.putDouble("now.lng", info.getNow_lng());
            b.putInt("now.radius", info.getNow_radius());
        }
        message.setData(b);
        message.sendToTarget();
    }
    /**
     * Worker step for a queued connect. It stops any scan, then reconnects the existing GATT or
     * opens a new one with the shared callback. The beacon is left in Connecting so procTimer can
     * time it out.
     */
    void procDoingWorkConnecting(Message msg) {
        synchronized (synchr) {
            // disconnected() may have cleared beacon since this connect was queued.
            if (beacon == null) {
                return;
            }
            // msg.beacon is the beacon captured by connectBeaconT, and its address is copied onto
            // the current beacon.
            beacon.setAddress(msg.beacon.getAddress());
        }
        boolean state = scanning.get();
        if (state) {
            stopBleScan();
        }
        beacon.setConnect_time(new Date());
        // An offline beacon is not connected. Only its disconnected time is recorded.
        if (beacon.isOnline()) {
            beacon.setState(kBeacon_State_Connecting);
            if (beacon.getIbeacon() == null) {
                // getRemoteDevice needs only the saved address, so a beacon restored by makeBeacon
                // can connect once a scan has marked it online.
                beacon.setIbeacon(adapter.getRemoteDevice(beacon.getAddress()));
            }
            if (beacon.getIbeacon() != null) {
                if (beacon.getGatt() != null) {
                    beacon.getGatt().connect();
                } else {
                    // With autoConnect false, connectGatt makes a direct connection attempt. The
                    // outcome arrives in gatt's onConnectionStateChange as a Connected or
                    // Disconnected message.
                    beacon.setGatt(beacon.getIbeacon().connectGatt(ctx, false, gatt));
                }
                return;
            }
        }
        beacon.setLast_disconnected_time(new Date());
    }
    /**
     * Worker step queued by DeleteBeaconTask. It closes the old beacon's GATT and resets it to
     * Idle, clears the saved address and name again, and announces the disconnect through handler.
     */
    void procDoingWorkDisconnecting(Message msg) {
        AutoApp app = (AutoApp) ctx.getApplicationContext();
        app.unBinded();
        synchronized (synchr) {
            Beacon b = msg.beacon;
            if (b != null) {
                b.setOnline(false);
                if (b.getGatt() != null) {
                    // close follows disconnect so the client is released at once. The old beacon
                    // is no longer bound, so its callbacks are not waited for.
                    b.getGatt().disconnect();
                    b.getGatt().close();
                }
                b.setState(kBeacon_State_Idle);
                b.setIbeacon(null);
                b.setGatt(null);
            }
        }
        LocatorInfo info = app.getLocatorInfo();
        info.setAddress(null);
        info.setName(null);
        app.commitLocatorInfo();
        handler.sendEmptyMessage(kDisconnected_Type);
    }
    /**
     * Timer thread. A tick is queued only when message_queue is empty, so ticks never pile up
     * behind pending events. timer_count counts ticks that procTimer has not finished; while it is
     * nonzero the thread sleeps in 100 ms steps, ten per pass, so ticks come about once a second
     * at most. Shutdown ends the wait at once, and the thread.
     */
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                // A new Message each pass, because the worker may still be holding the previous
                // tick.
                Message msg = new Message();
                msg.machine_state = kMachine_State_Timer;
                try {
                    if (message_queue.size() == 0) {
                        message_queue.put(msg);
                        timer_count.incrementAndGet();
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (timer_count.get() != 0 && !shutdown.get()) {
                    for (int i = 10; !shutdown.get() && i > 0; ) {
                        --i;
                        try {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // After shutdown no further tick is queued, and the thread ends.
                if (shutdown.get()) {
                    break;
                }
            }
        }
    };
    /**
     * Runs once per tick on the worker. Both return paths decrement timer_count, which lets the
     * timer thread queue the next tick.
     */
    void procTimer() {
        Date now = new Date();
        if (scanning.get()) {
            // scanning only becomes true in startBleScan, which sets scanning_time first, so the
            // time is set here.
            if (now.getTime() - scanning_time.getTime() >= LocatorConstant.RSSI_SCAN_TIMEOUT_PERIOD) {
                stopBleScan();
            }
        }
        synchronized (synchr) {
            if (beacon == null) {
                timer_count.decrementAndGet();
                return;
            }
        }
        boolean try_connect = false;
        synchronized (synchr) {
            // -1, for a beacon that disconnected() cleared since the check above, matches no state.
            switch (beacon != null ? beacon.getState() : -1) {
                case kBeacon_State_Idle:
                    Date tick;
                    // An Idle beacon that a scan marked online leads to a connect below. An
                    // offline Idle beacon is left to the scan step.
                    if (beacon.isOnline()) {
                        try_connect = true;
                    }
                    break;
                case kBeacon_State_Connecting:
                    tick = beacon.getConnect_time();
                    // A connect that has not completed within DEL_CONNECTING_TIMER_DELAY is given
                    // up. online goes false, so a scan must see the beacon again before another
                    // try.
                    if (now.getTime() - tick.getTime() >= LocatorConstant.DEL_CONNECTING_TIMER_DELAY) {
                        beacon.setOnline(false);
                        beacon.getGatt().disconnect();
                        beacon.getGatt().close();
                        beacon.setLast_disconnected_time(now);
                        beacon.setState(kBeacon_State_Idle);
                        handler.sendEmptyMessage(kDisconnected_Type);
                    }
                    break;
                case kBeacon_State_Connected:
                    tick = beacon.getLast_epoll_time();
                    // Polls every kRSSI_TIMER. The answer to readRemoteRssi comes back as a
                    // ReadRSSI message, and the characteristic kept by procDiscovered also gets a
                    // write.
                    if (now.getTime() - tick.getTime() >= LocatorConstant.kRSSI_TIMER) {
                        Log.i("RemoteBeaconProvider", "timer");
                        if (beacon.getGatt() != null) {
                            beacon.getGatt().readRemoteRssi();
                            BluetoothGattCharacteristic bluetoothGattCharacteristic = beacon.getBluetoothGattCharacteristic();
                            if (bluetoothGattCharacteristic != null) {
                                bluetoothGattCharacteristic.setValue("12");
                                beacon.getGatt().writeCharacteristic(bluetoothGattCharacteristic);
                            }
                        }
                        beacon.setLast_epoll_time(now);
                    }
                    break;
                case kBeacon_State_Disconnecting:
                    tick = beacon.getLast_disconnected_time();
                    // A beacon still Disconnecting after DEL_CONNECTING_TIMER_DELAY is closed and
                    // returned to Idle, and the disconnect is announced.
                    if (now.getTime() - tick.getTime() >= LocatorConstant.DEL_CONNECTING_TIMER_DELAY) {
                        beacon.setOnline(false);
                        if (beacon.getGatt() != null) {
                            beacon.getGatt().close();
                        }
                        beacon.setLast_disconnected_time(new Date());
                        beacon.setState(kBeacon_State_Idle);

                        handler.sendEmptyMessage(kDisconnected_Type);
                    }
                    break;
            }
        }
        // This is read before the connect step. A scan running at this tick lets the step below
        // restart at once, without waiting for the idle gap.
        boolean scanning_state = scanning.get();
        if (try_connect) {
            if (scanning_state) {
                stopBleScan();
            }
            connectBeaconT();
        }
        // A new scan starts right after a scan that was running this tick, when no scan has ended
        // yet, or once RSSI_SCAN_IDLE_TIME_PEROID has passed since the last one ended.
        if (!scanning.get() && (scanning_state || stop_scanning_time == null || now.getTime() - stop_scanning_time.getTime() >= LocatorConstant.RSSI_SCAN_IDLE_TIME_PEROID)) {
            boolean try_switch = true;
            synchronized (synchr) {
                // Only a bound but offline beacon is searched for here. Finding an unbound locator
                // takes the startScan binder call.
                try_switch = beacon != null && !beacon.isOnline();
            }
            if (try_switch) {
                startBleScan();
            }
        }
        // The alarm check runs on every tick under synchr, after the connection and scan steps.
        synchronized (synchr) {
            procAlarm();
        }
        timer_count.decrementAndGet();
    }

    /**
     * Fires the parking countdown once. When alert is on and the countdown has run out, it posts
     * kAppMeterEvent, may ring, and clears the alert so later ticks skip it.
     */
    void procAlarm() {
        AutoApp app = (AutoApp) ctx.getApplicationContext();
        if (app != null) {
            LocatorInfo info = app.getLocatorInfo();
            if (info.isAlert()) {
                long countdown_tick = info.getAlert_countdown_tick();

                Date set_time = info.getSet_alert_time();
                // countdown_tick counts seconds, and the long multiply avoids int overflow.
                // Example: set at time T with 600, it fires on the first tick after T plus 600000
                // ms.
                Date explode = new Date(set_time.getTime() + 1000 * countdown_tick);
                Date now = new Date();
                if (now.after(explode)) {
                    handler.obtainMessage(kAppMeterEvent).sendToTarget();
                    if (info.isNotify_switch()) {
                        try {
                            // alarm_tone_raising keeps a second ring from starting until screen
                            // unlock or an alarm-off broadcast clears it.
                            if (!alarm_tone_raising) {
                                if (info.isAlert_switch()) {
                                    Utils.ring(ctx, tone_player);
                                    alarm_tone_raising = true;
                                }
                            }
                        } catch (java.lang.Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                    // The alert is cleared and committed whether or not a tone played, so the
                    // countdown fires at most once.
                    info.setAlert(false);
                    info.setSet_alert_time(null);
                    app.commitLocatorInfo();
                }
            }
        }
    }
    private MediaPlayer tone_player;

    /**
     * Queues a Proc_Connecting message from a short-lived thread. The worker handles it after any
     * events already queued.
     */
    void connectBeaconTImpl(Beacon b) {
        class ConnectBeaconTask implements  Runnable {
            Beacon b = null;
            public ConnectBeaconTask(Beacon b) {
                this.b = b;
            }
            @Override
            public void run() {
                Message msg = new Message();
                msg.beacon = b;
                msg.machine_state = kMachine_State_Proc_Connecting;
                try {
                    message_queue.put(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        new Thread(new ConnectBeaconTask(b), "connectBeaconT").start();
    }
    /**
     * Acts only for the current beacon while it is online. It takes the reported gatt, moves to
     * Connected and starts service discovery, whose result arrives as a Discovered message.
     */
    void procConnected(Message msg) {
        if (beacon != null && beacon.isOnline()) {
            synchronized (synchr) {
                beacon.setGatt(msg.gatt);
                beacon.setState(kBeacon_State_Connected);
                beacon.getGatt().discoverServices();
            }
            // A new connection resets the parking record: not parked, no parking point, no alert,
            // no picture and no current fix.
            AutoApp app =  (AutoApp)ctx.getApplicationContext();
            LocatorInfo info = app.getLocatorInfo();
            info.setBinding(true);
            info.setAddress(beacon.getAddress());
            info.setName(beacon.getName());
            info.setParked(false);
            info.setLocator(false);
            info.setAlert(false);

            info.setOnline(true);
            info.setLocator_pic(null);
            info.setNow_locator_state(0);
            app.commitLocatorInfo();
            app.binded();

            handler.sendEmptyMessage(kConnected_Type);
            android.os.Message hmsg = handler.obtainMessage(kBluetooth_Event_Connected_Type, beacon.getAddress());
            hmsg.sendToTarget();
        }
    }
    /**
     * Closes the reported gatt and resets the beacon captured with the event. deleted is true when
     * the beacon was unbound in the meantime.
     */
    void procDisconnected(Message msg) {
        boolean deleted = false;
        synchronized (synchr) {
            if (msg.gatt != null) {
                msg.gatt.close();
            }
            if (msg.beacon != null) {
                msg.beacon.setOnline(false);
                msg.beacon.setGatt(null);
                msg.beacon.setIbeacon(null);
                msg.beacon.setState(kBeacon_State_Idle);
            }
            if (beacon == null) {
                deleted = true;
            }
        }
        AutoApp app = (AutoApp) ctx.getApplicationContext();
        LocatorInfo info = app.getLocatorInfo();
        // Each GATT disconnect counts as parking. The parked time starts now, and the last fix, if
        // any, becomes the point that procLocation measures against.
        info.setParked(true);
        info.setParked_time(new Date());
        if (info.getNow_locator_state() == 1) {
            info.setLocator(true);
            info.setLat(info.getNow_lat());
            info.setLng(info.getNow_lng());
        }
        info.setOnline(false);
        info.setDistance(0);
        app.commitLocatorInfo();

        handler.sendEmptyMessage(kDisconnected_Type);
        // The disconnect notification is posted only while a beacon is still bound, not after an
        // unbind.
        if (!deleted) {
            android.os.Message hmsg = handler.obtainMessage(kBluetooth_Event_Disconnected_Type, msg.gatt.getDevice().getAddress());
            hmsg.sendToTarget();
        }
    }
    /**
     * Updates the beacon captured with the reading, which may differ from the current one after an
     * unbind.
     */
    void procRssi(Message msg) {
        if (msg.beacon != null) {
            msg.beacon.setRssi(msg.rssi);
        }
    }
    /**
     * Keeps characteristic ffe1 of service ffe0 for the poll in procTimer. UUID.toString gives
     * lowercase, matching this lowercase literal. A missing characteristic stores null, and the
     * poll then writes nothing. It goes to the beacon the discovery was for, none after an unbind.
     */
    void procDiscovered(Message msg) {
        List<BluetoothGattService> gattServices = msg.gatt.getServices();
        if (gattServices == null) {
            return;
        }

        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                UUID uuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
                BluetoothGattCharacteristic ch = gattService.getCharacteristic(uuid);
                if (msg.beacon != null) {
                    msg.beacon.setBluetoothGattCharacteristic(ch);
                }
            }
        }
    }

    /**
     * Captures beacon under synchr and hands it to the connect thread. It returns true in every
     * case.
     */
    boolean connectBeaconT() {
        synchronized (synchr) {
            connectBeaconTImpl(beacon);
        }
        return true;
    }
    /**
     * Rebuilds the bound beacon only from a non-empty saved address. The device and gatt are
     * looked up later, at connect time.
     */
    void makeBeacon() {
        AutoApp app = (AutoApp)ctx.getApplicationContext();
        LocatorInfo info = app.getLocatorInfo();
        if (info.getAddress() != null && info.getAddress().length() != 0) {
            beacon = new Beacon();

            beacon.setName(info.getName());
            beacon.setAddress(info.getAddress());
            beacon.setState(kBeacon_State_Idle);
            beacon.setOnline(false);
        }
    }
    @Override
    public void startScan() throws RemoteException {
        // Binder entry points may run on binder threads. The scan methods rely on the atomic
        // scanning flag for that.
        startBleScan();
    }

    @Override
    public void stopScan() throws RemoteException {
        stopBleScan();
    }

    @Override
    public boolean isScanning() throws RemoteException {
        return scanning.get();
    }

    /**
     * Unbinds the locator. beacon is cleared at once under synchr, so scans and ticks stop using
     * it. The old object is cleaned up by DeleteBeaconTask and the worker. Returns false when
     * nothing was bound.
     */
    @Override
    public boolean disconnected() throws RemoteException {
        // The scan is stopped before unbinding, so the dispatch thread cannot bind a device from a
        // late result.
        stopBleScan();
        synchronized (synchr) {
            if (beacon != null) {
                deleteBeaconT(beacon, 0);
                beacon = null;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getLocatorInfo(LocatorInfo info) throws RemoteException {
        AutoApp app =  (AutoApp)ctx.getApplicationContext();
        app.getLocatorInfo().copy(info);
        return true;
    }

    @Override
    public boolean setLocatorInfo(LocatorInfo info) throws RemoteException {
        AutoApp app =  (AutoApp)ctx.getApplicationContext();
        // The passed object replaces the app's LocatorInfo and is committed at once.
        app.setLocatorInfo(info);
        app.commitLocatorInfo();
        return true;
    }

    private void startBleScan() {
        // compareAndSet lets only one caller start a scan and its dispatch thread. Nothing starts
        // while Bluetooth is reported off.
        if (adapter != null && ble_turn_on_flag.get() && scanning.compareAndSet(false, true)) {
            Log.i("RemoteBeaconProvider", "Scan");
            scanning_time = new Date();
            // dispatch is started before the platform scan, so it is already waiting on queue when
            // results arrive.
            new Thread(dispatch, "provider::dispatch").start();
            if (Build.VERSION.SDK_INT >= 21) {
                // The ScanCallback is built once and reused, so stopScan and the dispatch exit
                // pass the same instance that startScan got.
                if (mcb == null) {
                    mcb = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                Beacon b = new Beacon();
                                BluetoothDevice dev = result.getDevice();
                                b.setName(dev.getName());
                                b.setAddress(dev.getAddress());
                                b.setRssi(result.getRssi());
                                b.setScanRecord(result.getScanRecord().getBytes());
                                try {
                                    queue.put(new Holder(b, false));
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        @Override
                        public void onScanFailed(int errorCode) {
                            try {
                                // A failed scan queues only an end marker. The dispatch thread
                                // then stops the scan and clears scanning.
                                queue.put(new Holder(null, true));
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                }
                try {
                    mscanner.startScan(mcb);
                } catch (java.lang.Exception e1) {
                    // A failed start clears scanning first, then the end marker ends the dispatch
                    // thread started above.
                    scanning.set(false);
                    try {
                        queue.put(new Holder(null, true));
                    } catch (InterruptedException e2) {}
                }
            } else {
                try {
                    adapter.startLeScan(cb);
                } catch (java.lang.Exception e1) {
                    scanning.set(false);
                    try {
                        queue.put(new Holder(null, true));
                    } catch (InterruptedException e2) {}
                }
            }
        }
    }

    /**
     * Clears scanning, then queues an end marker to wake the dispatch thread blocked in take.
     * Errors from the platform stop are ignored, so the marker is still queued. Nothing happens
     * while Bluetooth is reported off.
     */
    private void stopBleScan() {
        if (adapter != null && ble_turn_on_flag.get() && scanning.compareAndSet(true, false)) {
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (mcb != null) {
                        mscanner.stopScan(mcb);
                    }
                } else {
                    adapter.stopLeScan(cb);
                }
            } catch (java.lang.Exception ignore) {}
            try {
                queue.put(new Holder(null, true));
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    private LocatorRpc rpc;

    // GPS locator
    private AMapLocationClient locationClient = null;
    /**
     * True while location updates run. compareAndSet makes repeated starts and stops no-ops.
     */
    private AtomicBoolean location_flag = new AtomicBoolean(false);
    /**
     * Counts location starts. Each fix carries the value current at arrival in msg.status.
     */
    private AtomicInteger location_index = new AtomicInteger(0);

    private void initLocation(){
        //初始化client
        locationClient = new AMapLocationClient(this.ctx);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }
    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption(){
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式
        mOption.setGpsFirst(false);//可选，设置是否gps优先
        mOption.setHttpTimeOut(10000);//可选，设置网络请求超时时间
        mOption.setInterval(3000);//可选，设置定位间隔
        mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//可选，设置是否单次定位
        mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新
        // setLocationProtocol is static, so it applies to all clients, not just this option
        // object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);//可选， 设置网络请求的协议
        mOption.setSensorEnable(true);//可选，设置是否使用传感器
        mOption.setWifiScan(true); //可选，设置是否开启wifi扫描
        mOption.setLocationCacheEnable(false); //可选，设置是否使用缓存定位
        return mOption;
    }

    //声明定位回调监听器
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation loc) {
            // Null fixes and fixes with a nonzero error code are dropped. Only good fixes reach
            // procLocation on the worker.
            if (loc != null) {
                if(loc.getErrorCode() == 0){
                    Message msg = new Message();
                    msg.status = location_index.get();
                    msg.loc = loc;
                    msg.machine_state = kMachine_State_Proc_Location;
                    try {
                        message_queue.put(msg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Returns the start count, which rises only when updates were actually off.
     */
    private int startLocation() {
        if (location_flag.compareAndSet(false, true)) {
            location_index.incrementAndGet();
            locationClient.setLocationOption(getDefaultOption());
            locationClient.startLocation();
        }
        return location_index.get();
    }
    private void stopLocation() {
        if (location_flag.compareAndSet(true, false)) {
            locationClient.stopLocation();
        }
    }
    /**
     * stopLocation clears location_flag before onDestroy. Nulling the field is what the pause,
     * resume and destroy paths test.
     */
    private void destroyLocation() {
        if (locationClient != null) {
            stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
    }
}
