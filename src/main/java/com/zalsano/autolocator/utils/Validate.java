package com.zalsano.autolocator.utils;

import android.content.Context;

/**
 * Validation of the locator with the server; RemoteBeaconProvider only creates it.
 */
public class Validate {
    private Context ctx;

    public Validate(Context ctx) {
        this.ctx = ctx;
    }
}
