/*
 * Checks the update prompt on the main screen against a local UpdateServer: a newer latest version
 * offers a download that opens the server's link, and an equal one shows nothing. The tests expect
 * the installed version to count as older than 1.1.0 but not older than 1.0.0.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.zalsano.autolocator.utils.LocatorConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

public class UpdateTest extends AppTest {

    /** Opens the main screen against an update server whose latest version is this one. */
    private void mainScreenWithLatest(String latest) throws Exception {
        HttpServer server = UpdateServer.start(0, latest);
        try {
            // The update URL is a static field, so it must point at this run's free port before
            // the main screen starts the check.
            LocatorConstant.AUTO_LOCATOR_UPDATE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
            host.bound("00:11:22:33:44:55");
            host.start(MainTabActivity.class);
            // The check runs on a thread named update-check. Joining it, for at most 10 seconds,
            // makes sure the answer is in, and pump then runs the dialog it posted to the main
            // looper.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("update-check")) {
                    thread.join(10000);
                }
            }
            host.pump();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anOlderVersionIsOfferedTheDownload() throws Exception {
        mainScreenWithLatest("1.1.0");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 1.1.0", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent download = host.system.get(host.system.size() - 1);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(true, download.getDataString().endsWith("/download/com.zalsano.autolocator-1.1.0.apk"));
    }

    @Test
    public void theLatestVersionIsLeftAlone() throws Exception {
        mainScreenWithLatest("1.0.0");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
