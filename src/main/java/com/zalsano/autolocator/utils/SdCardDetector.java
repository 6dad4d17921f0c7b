/*
 * Reports whether external storage is mounted by comparing its state string, and returns the
 * external storage root directory.
 */
package com.zalsano.autolocator.utils;

import android.os.Environment;

import java.io.File;

public class SdCardDetector {

	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public static File getStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

}
