/*
 * Answers two questions about the active network through ConnectivityManager: whether it is
 * connected, and whether a mobile connection uses a WAP APN. isWap first checks whether the
 * preferred APN row's user column starts with ctwap. If not, it compares the network's extra info
 * against the three other WAP names. Both methods catch any exception, log it and return false,
 * and neither keeps state between calls.
 */
package com.zalsano.autolocator.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class NetworkHelper {

    public static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    public static final String WAP_CT = "ctwap";
    public static final String WAP_CM = "cmwap";
    public static final String WAP_3G = "3gwap";
    public static final String WAP_UNI = "uniwap";
    private static final String TAG = "NetworkHelper";


    // 检测网络是否可用
    public static boolean isConnected(Context ctx) {
        // A null context or a missing service throws inside the try and is reported as not
        // connected.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isConnected exception = " + e.toString());
        }
        return false;
    }

    public static boolean isWap(Context ctx) {
        boolean isWap = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // This test uses isAvailable rather than isConnected, so the two methods can disagree
            // about the same network.
            if (info != null && info.isAvailable()) {
                int nType = info.getType();
                switch (nType) {
                    case ConnectivityManager.TYPE_MOBILE:
                        String proxyHost = "";
                        String net = "";
                        Cursor c = ctx.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
                        if (c != null) {
                            // The return value is not checked. On an empty result the getString
                            // below throws, and the outer catch returns the isWap value so far,
                            // which is false.
                            c.moveToFirst();
                            net = c.getString(c.getColumnIndex("user"));
                            if (!TextUtils.isEmpty(net)) {
                                proxyHost = c.getString(c.getColumnIndex("proxy"));
                                Log.i("", "=====================>代理：" + proxyHost);
                                // The user column is matched with startsWith, so "ctwap2" counts.
                                // The cmwap, 3gwap and uniwap names are not tested against this
                                // column.
                                if (net != null && net.startsWith(WAP_CT)) {
                                    Log.i("", "=====================>电信wap网络");
                                    isWap = true;
                                    c.close();
                                    // This break leaves the switch and skips the second close and
                                    // the extra-info test, which is why the cursor is closed just
                                    // above.
                                    break;
                                }
                            }
                        }
                        if (c != null) {
                            c.close();
                        }

                        // The names below are matched exactly and case-sensitively: "cmwap" counts
                        // as WAP, but "CMWAP" does not.
                        String netMode = info.getExtraInfo();
                        Log.i("", "netMode ================== " + netMode);
                        if (netMode != null) {
                            // 通过apn名称判断是否是联通和移动wap
                            if (WAP_CM.equals(netMode) || WAP_3G.equals(netMode) || WAP_UNI.equals(netMode)) {
                                Log.i("", "=====================>移动联通wap网络");
                                isWap = true;
                            }
                        }
                        break;
                    // Wi-Fi and every other network type leave isWap false.
                    case ConnectivityManager.TYPE_WIFI:
                        Log.i(TAG, "当前为wifi连接!");
                        break;
                    default:
                        break;
                }
            } else {
                Log.i(TAG, "当前无网络!");
            }
        } catch (Exception e) {
            Log.e(TAG, "isWap exception = " + e.toString());
        }
        return isWap;
    }
}
