/*
 * Builds an update-check URL from the installed package name, its version name and a fixed channel
 * value, then hands it to UpdateManager to run the check, after UpdateError.initialize has been
 * given the Context.
 */
package com.zalsano.autolocator.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ezy.boost.update.UpdateError;
import ezy.boost.update.UpdateManager;

public class UpdateHelper {

    public static void update(Context ctx) {
        ///初始化提示信息
        UpdateError.initialize(ctx);
        UpdateManager.create(ctx).setUrl(makeUrl(ctx)).check();
    }

    public static String makeUrl(Context ctx) {
        String url = "";
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            url = LocatorConstant.AUTO_LOCATOR_UPDATE_URL + "?";
            url += LocatorConstant.AUTO_LOCATOR_PACKAGE_KEY + "=" + ctx.getPackageName();
            url += "&" + LocatorConstant.AUTO_LOCATOR_VER_KEY + "=" + packInfo.versionName;
            url += "&" + LocatorConstant.AUTO_LOCATOR_CHANNEL_KEY + "=" + LocatorConstant.AUTO_LOCATOR_CHANNEL_VALUE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }
}
