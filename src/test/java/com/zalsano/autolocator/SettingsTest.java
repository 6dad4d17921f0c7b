/*
 * Opens the settings tab of a bound main screen and follows each entry. It checks the version
 * label and the notify settings, whose switches write into the locator info and the mapSwitch
 * preference. It opens the support web page and the tutorial pager with its indicator images, then
 * the troubleshooting question and answer. Last, it confirms disconnect, which forgets the locator
 * and returns to pairing.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

    /**
     * A locator is bound first so the main screen opens rather than pairing; the pump lets the tab
     * switch take effect.
     */
    private MainTabActivity settingsTab() {
        host.bound("00:11:22:33:44:55");
        MainTabActivity main = (MainTabActivity) host.start(MainTabActivity.class);
        main.findViewById(R.id.ll_settings).performClick();
        host.pump();
        return main;
    }

    @Test
    public void theSwitchesAreStoredInTheLocatorInfoAndTheMapChoiceInThePreferences() {
        MainTabActivity main = settingsTab();
        assertEquals("Version 1.0.0", ((TextView) main.findViewById(R.id.tv_more_app_version)).getText().toString());
        main.findViewById(R.id.tv_more_settings).performClick();
        Activity settings = host.pump();
        assertTrue(settings instanceof NotifySettingsActivity);
        Switch alerts = settings.findViewById(R.id.sw_alerts);
        Switch units = settings.findViewById(R.id.sw_units);
        // Both switches start checked, so each click below turns its setting off.
        assertTrue(alerts.isChecked() && units.isChecked());

        alerts.performClick();
        settings.findViewById(R.id.sw_notify).performClick();
        // Toggling units moves the stored distance_unit to 2.
        units.performClick();
        settings.findViewById(R.id.sw_map).performClick();
        host.pump();
        assertFalse(app.getLocatorInfo().isAlert_switch());
        assertFalse(app.getLocatorInfo().isNotify_switch());
        assertEquals(2, app.getLocatorInfo().getDistance_unit());
        // The default passed is true, so false can only come from the stored value.
        assertFalse(app.getSharedPreferences("sp", Context.MODE_PRIVATE).getBoolean("mapSwitch", true));
    }

    @Test
    public void supportTutorialAndTroubleshootingPagesOpenFromTheSettingsTab() {
        MainTabActivity main = settingsTab();
        main.findViewById(R.id.tv_more_support).performClick();
        WebView web = host.pump().findViewById(R.id.shopping_webview);
        // The shadow WebView reports the asset page the support screen loaded.
        assertEquals("file:///android_asset/support.html", shadowOf(web).getLastLoadedUrl());
        host.top().findViewById(R.id.fl_left_btn).performClick();
        // The title bar's left button closes the page and returns to the main screen.
        assertEquals(main, host.pump());

        main.findViewById(R.id.tv_more_tutorial).performClick();
        Activity tutorial = host.pump();
        ((ViewPager) tutorial.findViewById(R.id.tutorial_view_flipper)).setCurrentItem(2);
        assertEquals(R.mipmap.indicators_selected, shadowOf(((ImageView) tutorial.findViewById(R.id.iv_indicators_three)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.indicators_tag, shadowOf(((ImageView) tutorial.findViewById(R.id.iv_indicators_one)).getDrawable()).getCreatedFromResId());
        tutorial.findViewById(R.id.fl_left_btn).performClick();
        host.pump();

        main.findViewById(R.id.tv_more_troubleshooting).performClick();
        // The Wi-Fi entry opens an answer screen holding that entry's question and answer strings.
        host.pump().findViewById(R.id.tv_trouble_wifi).performClick();
        Activity answer = host.pump();
        assertEquals(app.getString(R.string.settings_trouble_wifi_q), ((TextView) answer.findViewById(R.id.tv_trouble_q)).getText().toString());
        assertEquals(app.getString(R.string.settings_trouble_wifi_a), ((TextView) answer.findViewById(R.id.tv_trouble_a)).getText().toString());
    }

    @Test
    public void disconnectingTheLocatorForgetsItAndGoesBackToPairing() throws Exception {
        MainTabActivity main = settingsTab();
        main.findViewById(R.id.bt_more_disconnect).performClick();
        // The confirmation is a framework AlertDialog, which ShadowAlertDialog returns.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.pump() instanceof ConnectAutoLocatorActivity);
        // await waits until the app no longer reports being bound, after which the address is null
        // and binding is false.
        host.await(() -> !app.isBinded());
        assertNull(app.getLocatorInfo().getAddress());
        assertFalse(app.getLocatorInfo().isBinding());
    }
}
