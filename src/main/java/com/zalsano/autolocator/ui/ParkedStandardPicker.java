/*
 * Offers six preset parking durations as radio buttons and sends the chosen one in seconds to the
 * handler. A click on a radio button only stores its index in select_index_, and updateRadios then
 * checks that button alone. Commit looks up the seconds for the index in getSelectParkedTime and
 * dismisses. More opens ParkedCustomPicker with the same handler and closes this dialog; cancel
 * closes it with no message. setCancelable(false) keeps back presses and outside taps from closing
 * it.
 */
package com.zalsano.autolocator.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalsano.autolocator.R;
import com.zalsano.autolocator.utils.LocatorConstant;

/**
 * Preset parking durations. Commit sends the chosen seconds in message
 * kCompass_Parked_Time_Selected, the same message the custom picker sends.
 */
public class ParkedStandardPicker extends Dialog implements View.OnClickListener {
    private RadioButton minutes30, minutes45, hour, hours2, hours3, hours4;
    private TextView more;
    private Button commit_, cancel_;

    /**
     * Index into both the radio list and the seconds table; 0, the 30 minute option, is
     * preselected.
     */
    private int select_index_ = 0;
    private Handler handler;

    public ParkedStandardPicker(Context context, Handler handler_) {
        super(context);

        handler = handler_;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_packed_standard_timepicker);
        setCancelable(false);

        initWidgets();
        updateRadios();
    }

    private void initWidgets(){
        minutes30 = (RadioButton)findViewById(R.id.rb_parked_standar_30);
        minutes45 = (RadioButton)findViewById(R.id.rb_parked_standar_45);
        hour = (RadioButton)findViewById(R.id.rb_parked_standar_1_hour);
        hours2 = (RadioButton)findViewById(R.id.rb_parked_standar_2_hours);
        hours3 = (RadioButton)findViewById(R.id.rb_parked_standar_3_hours);
        hours4 = (RadioButton)findViewById(R.id.rb_parked_standar_4_hours);
        more = (TextView)findViewById(R.id.tv_more_customs);
        commit_ = (Button)findViewById(R.id.dialog_datepicker_btn_commit);
        cancel_ = (Button)findViewById(R.id.dialog_datepicker_btn_cancle);

        minutes30.setOnClickListener(this);
        minutes45.setOnClickListener(this);
        hour.setOnClickListener(this);
        hours2.setOnClickListener(this);
        hours3.setOnClickListener(this);
        hours4.setOnClickListener(this);

        more.setOnClickListener(this);
        commit_.setOnClickListener(this);
        cancel_.setOnClickListener(this);
    }

    private void updateRadios(){
        // Checks are set by hand on every click, so exactly the button at select_index_ is
        // checked.
        RadioButton[] rbs = {minutes30, minutes45, hour, hours2, hours3, hours4};

        for (int i = 0; i < rbs.length; i++){
            rbs[i].setChecked(i == select_index_);
        }
    }

    /**
     * Maps the index to seconds, e.g. index 3 gives 2 * 3600 = 7200; an index outside 0 to 5 gives
     * 0.
     */
    public int getSelectParkedTime(){
        int[] times = {30 * 60, 45 * 60, 60 * 60, 2 * 60 * 60, 3 * 60 * 60, 4 * 60 * 60};
        int ret = 0;
        for (int i = 0; i < times.length; ++i){
            if(i == select_index_){
                ret = times[select_index_];
                break;
            }
        }

        return ret;
    }

    private void finished(){
        Message m = handler.obtainMessage(LocatorConstant.kCompass_Parked_Time_Selected, Integer.valueOf(getSelectParkedTime()));
        m.sendToTarget();
        dismiss();
    }

    private void moreSelected(){
        // The custom picker gets the same handler, so its result arrives as the same message kind;
        // it is shown before this dialog is dismissed.
        ParkedCustomPicker custom = new ParkedCustomPicker(getContext(), handler);
        custom.show();

        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rb_parked_standar_30:
                select_index_ = 0;
                break;
            case R.id.rb_parked_standar_45:
                select_index_ = 1;
                break;
            case R.id.rb_parked_standar_1_hour:
                select_index_ = 2;
                break;
            case R.id.rb_parked_standar_2_hours:
                select_index_ = 3;
                break;
            case R.id.rb_parked_standar_3_hours:
                select_index_ = 4;
                break;
            case R.id.rb_parked_standar_4_hours:
                select_index_ = 5;
                break;
            case R.id.tv_more_customs:
                moreSelected();
                break;
            case R.id.dialog_datepicker_btn_commit:
                finished();
                // Returns instead of breaking, so the radios are not updated after the dialog is
                // dismissed.
                return;
            case R.id.dialog_datepicker_btn_cancle:
                cancel();
                break;
        }

        // Runs after every radio click, and also after the more and cancel cases.
        updateRadios();
    }
}
