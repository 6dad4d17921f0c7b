/*
 * Drives the parking timer through the UI: choosing a standard or custom duration on a parked main
 * screen, cancelling a running countdown, the alarm when time runs out, and the ParkedCancelPicker
 * dialog on its own. Advancing host's clock lets scheduled countdown updates run before the screen
 * is read.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.zalsano.autolocator.ui.ParkedCancelPicker;
import com.zalsano.autolocator.utils.LocatorInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimerTest extends AppTest {

    private MainTabActivity parkedMainScreen() {
        host.parked(48.8566, 2.3522);
        return (MainTabActivity) host.start(MainTabActivity.class);
    }

    private String label(Activity main) {
        host.clock(40);
        return ((TextView) main.findViewById(R.id.tv_compass_alert_label)).getText().toString();
    }

    @Test
    public void aStandardTimerCountsDownOnTheButtonUntilItIsCancelled() {
        MainTabActivity main = parkedMainScreen();
        assertEquals("Parking timer", label(main));
        // With no timer running, this button opens the standard durations; with one running, as at
        // the second click, it opens the countdown dialog.
        main.findViewById(R.id.v_compass_disconnected_bt).performClick();
        Dialog standard = ShadowDialog.getLatestDialog();
        standard.findViewById(R.id.rb_parked_standar_1_hour).performClick();
        standard.findViewById(R.id.dialog_datepicker_btn_commit).performClick();
        // One hour is stored as 3600 seconds, and the label reads 01:00:00 or a few seconds less
        // by the time it is read, hence the pattern.
        assertTrue(label(main).matches("00:59:5\\d|01:00:00"));
        assertEquals(3600, app.getLocatorInfo().getAlert_countdown_tick());

        main.findViewById(R.id.v_compass_disconnected_bt).performClick();
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) countdown.findViewById(R.id.tv_timepicker_cancel_title)).getText().toString().startsWith("00:59:"));
        // Cancelling asks for confirmation in a framework AlertDialog; its positive button stops
        // the timer, which clears the alert flag and restores the label.
        countdown.findViewById(R.id.dialog_datepicker_btn_cancle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Parking timer", label(main));
        assertFalse(app.getLocatorInfo().isAlert());
    }

    @Test
    public void aCustomTimeIsTurnedOnTheWheelsAndZeroIsRefused() {
        MainTabActivity main = parkedMainScreen();
        main.findViewById(R.id.v_compass_disconnected_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_more_customs).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        // Both wheels still stand at zero, so committing must leave the dialog open.
        custom.findViewById(R.id.dialog_timepicker_btn_commit).performClick();
        assertTrue(custom.isShowing());

        // Hour position 2 is expected to mean 2 hours and minute position 3 to mean 15 minutes:
        // 2*3600 + 15*60 = 8100 seconds.
        turn(custom.findViewById(R.id.compass_timepicker_hours), 2);
        turn(custom.findViewById(R.id.compass_timepicker_minutes), 3);
        custom.findViewById(R.id.dialog_timepicker_btn_commit).performClick();
        host.clock(40);
        assertFalse(custom.isShowing());
        assertEquals(2 * 3600 + 15 * 60, app.getLocatorInfo().getAlert_countdown_tick());
    }

    /** The user turns a wheel to this position. */
    static void turn(WheelPicker wheel, int position) {
        int old = wheel.getValue();
        wheel.setValue(position);
        // NumberPicker.setValue does not call the value listener, so the listener the shadow
        // recorded (for WheelPicker, the wheel itself) is called by hand, as a user's turn would.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, position);
    }

    @Test
    public void whenTheTimeRunsOutTheAlarmNotifiesRingsAndPromptsUntilDismissed() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created so the alarm's player can be checked afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // ShadowMediaPlayer rejects a data source it has no MediaInfo for, so the default alarm
        // tone is registered as 60 seconds long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        LocatorInfo info = host.parked(48.8566, 2.3522);
        info.setAlert(true);
        info.setAlert_countdown_tick(60);
        // A 60-second timer set 61 seconds ago has already run out by one second when the screen
        // opens, so the alarm fires at once.
        info.setSet_alert_time(new Date(System.currentTimeMillis() - 61000));
        app.commitLocatorInfo();
        host.start(MainTabActivity.class);

        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.compass_parked_alarm_content),
                ((TextView) alarm.findViewById(android.R.id.message)).getText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.compass_parked_alarm_title),
                shadowOf(notifications).getNotification(0).extras.getString("android.title"));
        // Firing the alarm clears the alert flag, and the first player created is expected to be
        // the tone.
        assertFalse(app.getLocatorInfo().isAlert());
        MediaPlayer tone = players.get(0);
        assertTrue(tone.isPlaying());

        ((android.support.v7.app.AlertDialog) alarm).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.pump();
        assertFalse(tone.isPlaying());
    }

    @Test
    public void theCountdownDialogTicksEverySecondAndClosesAtZero() {
        Activity screen = host.start(ToturialActivity.class);
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(msg -> messages.add(msg.what));
        // 3725 seconds is 1 h 2 min 5 s, shown as 01:02:05; one clock second later it reads
        // 01:02:04.
        ParkedCancelPicker picker = new ParkedCancelPicker(screen, handler, 3725, false);
        picker.show();
        TextView tick = picker.findViewById(R.id.tv_timepicker_cancel_title);
        assertEquals("01:02:05", tick.getText().toString());
        host.clock(1000);
        assertEquals("01:02:04", tick.getText().toString());

        ParkedCancelPicker ending = new ParkedCancelPicker(screen, handler, 1, true);
        ending.show();
        host.clock(1000);
        assertFalse(ending.isShowing());
        // Closing a controlled dialog sends nothing; an uncontrolled one sends 65266.
        assertTrue(messages.isEmpty());
        // Pump delivers the message that the continue button sends through the handler, so the
        // list holds exactly that one value.
        picker.findViewById(R.id.dialog_datepicker_btn_continue).performClick();
        host.pump();
        assertEquals(List.of(65266), messages);
    }
}
