/*
 * Counts down a parking time in a dialog and lets the user end it early. updater runs on loop once
 * a second, lowering count_down_cnt and redrawing through updateTicks until the count reaches
 * zero, which dismisses the dialog. dismiss removes any pending updater, so no tick runs after the
 * dialog closes. Results go to the caller's handler: confirming in the cancel prompt sends
 * kCompass_Parked_Time_Selected_Dismiss, and cancel sends kCompass_Parked_Time_Cancel when control
 * is false. control also decides whether rl_control_layout is shown.
 */
package com.zalsano.autolocator.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.autolocator.R;
import com.zalsano.autolocator.utils.LocatorConstant;

public class ParkedCancelPicker extends Dialog implements View.OnClickListener {

    private RelativeLayout mark;
    private View dialog_timepicker_cancel_layout;
    private TextView count_down_tick;
    private Button cancel_, continue_;

    /**
     * Seconds left, given by the constructor and lowered by one on each tick.
     */
    private int count_down_cnt = 0;
    /**
     * When true, rl_control_layout stays visible and taps on the dialog layout do nothing;
     * updateTicks sets it to false when the count runs out.
     */
    private boolean control = false;
    private Handler handler;

    //runnable to update cnt ticks
    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            count_down_cnt--;

            if(updateTicks()){
                loop.postDelayed(updater, 1000);
            }
        }
    };

    /**
     * Created with the constructing thread's looper, which runs updater.
     */
    private Handler loop = new Handler();

    public ParkedCancelPicker(Context context, Handler handler_, int cnt, boolean ctrl) {
        super(context, R.style.alert_dialog_theme);
        handler =handler_;
        count_down_cnt = cnt;
        control = ctrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_packed_timepicker_cancel);

        initWidgets();
        // The first tick is posted before the count is drawn; if the count is already below 1,
        // updateTicks dismisses and dismiss removes the posted tick.
        loop.postDelayed(updater, 1000);
        updateTicks();
    }

    /**
     * Returns true while time is left. The count is shown as hours, minutes and seconds, e.g. 3725
     * gives 1, 2 and 5.
     */
    boolean updateTicks(){
        boolean ret = false;
        if(count_down_cnt < 1){
            count_down_cnt = 0;
            // At zero the count is clamped, drawn in the alarm colour and the controls are hidden
            // before the dialog closes.
            count_down_tick.setTextColor(ContextCompat.getColor(getContext(), R.color.application_alarm_text_color));
            control = false;
            mark.setVisibility(View.GONE);
            dismiss();
        }else{
            ret = true;
            int h = count_down_cnt / 3600;
            int m = (count_down_cnt % 3600) / 60;
            int s = count_down_cnt % 60;
            count_down_tick.setText( String.format(getContext().getString(R.string.compass_disconnected_alert_btn_countdown_tips), h, m, s ));
        }

        return ret;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing after super.dismiss stops the loop whichever path closed the dialog.
        loop.removeCallbacks(updater);
    }

    /**
     * Message kCompass_Parked_Time_Cancel reaches the handler only when control is false.
     */
    @Override
    public void cancel() {
        super.cancel();

        // control is read after super.cancel, so its current value decides whether the cancel
        // message is sent.
        if(!control){
            Message m = handler.obtainMessage(LocatorConstant.kCompass_Parked_Time_Cancel);
            m.sendToTarget();
        }

        dismiss();
    }

    private void initWidgets(){
        dialog_timepicker_cancel_layout = findViewById(R.id.dialog_timepicker_cancel_layout);
        count_down_tick = (TextView)findViewById(R.id.tv_timepicker_cancel_title);
        mark = (RelativeLayout)findViewById(R.id.rl_control_layout);
        cancel_ = (Button)findViewById(R.id.dialog_datepicker_btn_cancle);
        continue_ = (Button)findViewById(R.id.dialog_datepicker_btn_continue);

        dialog_timepicker_cancel_layout.setOnClickListener(this);
        cancel_.setOnClickListener(this);
        continue_.setOnClickListener(this);

        // The primary colour is used only while time remains; updateTicks switches to the alarm
        // colour at zero.
        if(count_down_cnt > 0){
            count_down_tick.setTextColor(ContextCompat.getColor(getContext(), R.color.application_primary_text_color));
        }

        if(!control){
            mark.setVisibility(View.GONE);
        }
    }

    /**
     * Sends kCompass_Parked_Time_Selected_Dismiss, then dismisses. It is reached through the
     * confirmation's positive button.
     */
    private void finished(){
        Message m = handler.obtainMessage(LocatorConstant.kCompass_Parked_Time_Selected_Dismiss);
        m.sendToTarget();
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // A tap on the dialog layout cancels only when control is false.
            case R.id.dialog_timepicker_cancel_layout:
                if(!control)
                    cancel();
                break;
            case R.id.dialog_datepicker_btn_cancle:
                // The cancel button asks for confirmation in a non-cancelable prompt: its negative
                // button calls cancel() and its positive button calls finished().
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.my_alert_dialog_theme);
                builder.setCancelable(false);
                builder.setMessage(getContext().getString(R.string.compass_timepicker_cancel_title));
                builder.setNegativeButton(getContext().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                });

                builder.setPositiveButton(getContext().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finished();
                    }
                });

                AlertDialog confirm = builder.create();
                confirm.show();
                break;
            case R.id.dialog_datepicker_btn_continue:
                // Continue closes through cancel(), so it follows the same control rule for the
                // cancel message.
                cancel();
                break;
        }
    }
}
