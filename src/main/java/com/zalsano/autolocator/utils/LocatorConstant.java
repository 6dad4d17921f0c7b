/*
 * Collects the app's shared constants as static fields: Bluetooth UUID strings, broadcast action
 * and extra-key strings, timer periods, request codes and store lookup URIs for map apps. Nothing
 * here has behaviour, and other classes read these fields directly. The three capture-image
 * request codes are the case labels that CaptureImageManager.onActivityResult switches on. Fields
 * that are static but not final can be reassigned by any code at run time.
 */
package com.zalsano.autolocator.utils;

public class LocatorConstant {
    /**
     * UUID 0000ffe0-0000-1000-8000-00805f9b34fb
     */
    public final static String SER_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * 0000ffe1-0000-1000-8000-00805f9b34fb
     */
    public final static String WRITER_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public final static int TURN_ON_ARROW_DISTANCE = 10;
    public final static int TURN_ON_ARROW_DISTANCE_DEGREE_90 = 1500;
    public final static int TURN_ON_ARROW_DISTANCE_DEGREE_120 = 600;
    public final static String TROUBLE_Q = "q";
    public final static String TROUBLE_A = "a";
    /**
     * Not final, so the host and port can be replaced at run time, and later reads get whatever
     * was last assigned.
     */
    public static String VALID_ADDRESS = "locator-server.example";
    public static int VALID_ADDRESS_PORT = 38008;
    public static String AUTO_LOCATOR_SHARED = "autolocator";
    public static String AUTO_LOCATOR_CHECKED = "checked";
    public static String AUTO_LOCATOR_BINDED = "binded";
    public static String AUTO_LOCATOR_CONFIG = "config";
    /**
     * An intent action matches only on the exact string, so senders and receivers should both use
     * these fields rather than copied literals.
     */
    public static final String CONFIG_BROADCAST_ALERTS = "com.zalsano.autolocato.alerts";
    public static final String CONFIG_BROADCAST_NOTIFY = "com.zalsano.autolocato.notifier";
    public static final String CONFIG_BROADCAST_UNITS = "com.zalsano.autolocato.units";
    public static final String CONFIG_BROADCAST_MAP = "com.zalsano.autolocato.map";
    public static String CONFIG_PARK_PHOTO = "parkPhoto";
    public static String CONFIG_PARK_PHOTO_TAG = "parkPhotoTag";
    public static final String ALARM_TRIGGLE_BROADCAST_URI = "com.zalsano.autolocato.alarm.triggle";
    public static final String ALARM_BROADCAST_URI = "com.zalsano.autolocato.alarm";

    /**
     * Holds the same text as ALARM_BROADCAST_URI, so comparing a string against either field gives
     * the same result.
     */
    public static final String ALARM_BROADCAST_KEY = "com.zalsano.autolocato.alarm";
    public static final String ALARM_DATA_URI = "content://com.zalsano.autolocato/alarm";

    public static final String ALARM_ACTION = "com.zalsano.autolocator";
    public final static int LOCATOR_ACCURACY = 100;
    public final static int LOCATOR_ACCURACY_VALID_PERIOD = 3000;
    public static final String DISTANCE_KEY = "distance";
    public static final String DISTANCE_LAT = "lat";
    public static final String DISTANCE_LNG = "lng";
    public static final String DISTANCE_VALUE = "distance.val";
    public static final String DISTANCE_NOW_LAT = "now.lat";
    public static final String DISTANCE_NOW_LNG = "now.lng";
    public static final String DISTANCE_NOW_RADIUS = "now.radius";
    public static final String IBEACON_LOCATION_TAG = "com.zalsano.autolocator.location";
    public static final String IBEACON_DELETED_TAG = "com.zalsano.autolocator.delete";
    public static final String IBEACON_CONNECTED_TAG = "com.zalsano.autolocator.connected";
    public static final String IBEACON_DISCONNECTED_TAG = "com.zalsano.autolocator.disconnected";
    public static final String TABHOST_BLE_SERVICE_CONNECT = "com.zalsano.autolocator.service.connected";
    public static final String IBEACON_SCANNING_START_TAG = "com.zalsano.autolocator.scanning.start";
    public static final String IBEACON_SCANNING_STOP_TAG = "com.zalsano.autolocator.scanning.stop";
    /**
     * 锁屏
     */
    public static final String APP_RESUME = "com.zalsano.autolocato.appresume";
    public static final String APP_PAUSE = "com.zalsano.autolocato.apppause";
    /**
     * 距离实时更新时间间隔
     */
    public static final int kRSSI_TIMER = 2 * 1000;
    /**
     * 断开计时器延时
     */
    public static final int DEL_CONNECTING_TIMER_DELAY = 5 * 1000;

    /**
     * 15 × 1000 = 15000. The night variant below is twelve times longer, at 180 × 1000 = 180000.
     */
    public static final int RSSI_SCAN_IDLE_TIME_PEROID = 15 * 1000;

    public static final int RSSI_MIDLENIGHT_SCAN_IDLE_TIME_PEROID = 180 * 1000;

    /**
     * 5 × 1000 = 5000, one third of the 15000 idle period.
     */
    public static final int RSSI_SCAN_TIMEOUT_PERIOD = 5 * 1000;

    /**
     * Start 21 is greater than end 7, so as hours of the day the span wraps past midnight: 21 to
     * 23, then 0 to 6.
     */
    public static final int RSSI_MIDLENIGHT_START_HOUR = 21;

    public static final int RSSI_MIDLENIGHT_END_HOUR = 7;
    /**
     * 请求
     */
    public static String SERIALIZE = "serialize";

    /**
     * 请求
     */
    public static String AUTO_LOCATOR = "Auto";


    /**
     * 更新地址
     */
    public static String AUTO_LOCATOR_UPDATE_URL = "http://locator-server.example:38009/update";
    /**
     * 信息请求包名
     */
    public static String AUTO_LOCATOR_PACKAGE_KEY = "package";
    /**
     * 应用包名
     */
    public static String AUTO_LOCATOR_PACKAGE = "com.zalsano.autolocator";
    /**
     * 应用版本
     */
    public static String AUTO_LOCATOR_VER_KEY = "ver";
    /**
     * 渠道
     */
    public static String AUTO_LOCATOR_CHANNEL_KEY = "channel";
    /**
     * 渠道值
     */
    public static String AUTO_LOCATOR_CHANNEL_VALUE = "qq";
    /**
     * 请求
     */
    public static final String REQUEST = "kind";

    /**
     * Each map app has a package name and a market URI whose id parameter repeats that package
     * name, so the two must be changed together.
     */
    public static final String GOOGLE_MAP_PACKAGE = "com.google.android.apps.maps";
    public static final String GOOGLE_MAP_URI = "market://details?id=com.google.android.apps.maps";

    public static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";
    public static final String BAIDU_MAP_URI = "market://details?id=com.baidu.BaiduMap";

    public static final String GAODE_MAP_PACKAGE = "com.autonavi.minimap";
    public static final String GAODE_MAP_URI = "market://details?id=com.autonavi.minimap";

    public static final String BLE_NOT_SUPPORT = "device ble not support";
    public static final int kCompass_Parked_Time_Selected = 0xFEF0;     // 设置闹钟选中
    public static final int kCompass_Parked_Time_Selected_Dismiss = 0xFEF1; // 停止警告
    public static final int kCompass_Parked_Time_Cancel = 0xFEF2; // 取消

    // image capture request codes 获取图像请求码
    public static final int kCaptureImageManager_Storage_Image_Code = 3824;
    /**
     * Together with 3824 above, these are the case labels of CaptureImageManager.onActivityResult
     * for the gallery pick, the camera shot and the finished crop. A switch rejects duplicate case
     * labels, so the three values must stay different.
     */
    public static final int kCaptureImageManager_Capture_Image_Code = 3825;
    public static final int kCaptureImageManager_Process_Finish_Image_Code = 3826;

    /**
     * 最大的磁场方向振幅
     */
    public static final float MAX_ROATE_DEGREE = 1.0f;

}
