/*
 * Keeps one process-wide holder that opens four private SharedPreferences files from a Context and
 * returns them through getters. initialize must run before getInstance, which returns null until
 * then, and each getter returns the same object opened in the constructor.
 */
package com.zalsano.autolocator.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Persist {

    private static Persist instance = null;
    private Context ctx;
    private SharedPreferences shared;
    private SharedPreferences checked;
    private SharedPreferences binded;
    private SharedPreferences cache;


    /**
     * Only the first call builds the holder; later calls, even with a different Context, change
     * nothing, and the first Context stays referenced.
     */
    public static void initialize(Context ctx) {
        if (instance == null) {
            instance = new Persist(ctx);
        }
    }

    public static Persist getInstance() {
        return instance;
    }

    private Persist(Context ctx) {
        this.ctx = ctx;
        this.shared = this.ctx.getSharedPreferences(LocatorConstant.AUTO_LOCATOR_SHARED, Context.MODE_PRIVATE);
        this.checked = this.ctx.getSharedPreferences(LocatorConstant.AUTO_LOCATOR_CHECKED, Context.MODE_PRIVATE);
        this.binded = this.ctx.getSharedPreferences(LocatorConstant.AUTO_LOCATOR_BINDED, Context.MODE_PRIVATE);
        this.cache = this.ctx.getSharedPreferences(LocatorConstant.AUTO_LOCATOR_CONFIG, Context.MODE_PRIVATE);
    }

    public SharedPreferences getShared() {
        return shared;
    }

    public SharedPreferences getChecked() {
        return checked;
    }

    public SharedPreferences getBinded() {
        return binded;
    }

    public SharedPreferences getCache() {
        return cache;
    }
}
