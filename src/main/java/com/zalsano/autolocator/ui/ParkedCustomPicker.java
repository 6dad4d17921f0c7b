/*
 * Lets the user pick a parking time on two wheels, hours 0 to 11 and minutes 0 to 55 in steps of
 * 5. onItemSelected stores each wheel's value, and updateBtn then greys out and disables commit
 * while the total is zero. Commit converts the choice to seconds in finished, sends it and
 * dismisses; the other button dismisses without a message. setCancelable(false) keeps back presses
 * and outside taps from closing it.
 */
package com.zalsano.autolocator.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.aigestudio.wheelpicker.WheelPicker;
import com.zalsano.autolocator.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.PickerDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Hour and minute wheel dialog. The choice goes to the handler as seconds in message
 * kCompass_Parked_Time_Selected.
 */
public class ParkedCustomPicker extends Dialog implements View.OnClickListener, WheelPicker.OnItemSelectedListener {
    private Button commit_, cancel_;
    private WheelPicker wheelHours, wheelMinutes;

    /**
     * Both start at 0, so commit starts disabled until a wheel selection changes one of them.
     */
    private int selected_hours = 0;
    private int selected_minutes = 0;
    PickerDescriptor[] hours, minutes;


    private Handler handler;
    public ParkedCustomPicker(Context context, Handler handler_) {
        super(context);

        handler = handler_;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_packed_custom_timepicker);
        setCancelable(false);

        initWidget();
        makeDatas();
    }

    private void initWidget(){
        wheelHours = (WheelPicker) findViewById(R.id.compass_timepicker_hours);
        wheelMinutes = (WheelPicker) findViewById(R.id.compass_timepicker_minutes);
        commit_ = (Button)findViewById(R.id.dialog_timepicker_btn_commit);
        cancel_ = (Button)findViewById(R.id.dialog_timepicker_btn_cancel);

        wheelHours.setOnItemSelectedListener(this);
        wheelMinutes.setOnItemSelectedListener(this);

        commit_.setOnClickListener(this);
        cancel_.setOnClickListener(this);

        updateBtn();
    }

    private void updateBtn(){
        if(getSelectedTicks() == 0){
            commit_.setClickable(false);
            commit_.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
        }else{
            commit_.setClickable(true);
            commit_.setTextColor(ContextCompat.getColor(getContext(), R.color.title_white_color));
        }
    }

    /**
     * Total in seconds, e.g. 2 hours and 15 minutes give 7200 + 900 = 8100.
     */
    private int getSelectedTicks(){
        return selected_hours * 60 * 60 + selected_minutes * 60;
    }

    /**
     * Runs after initWidget because the wheels must be found first. Each item is a
     * PickerDescriptor holding a value and a unit label, which onItemSelected casts back to read
     * the value.
     */
    void makeDatas() {
        String tip_h = getContext().getString(R.string.text_hour);
        String tip_m = getContext().getString(R.string.text_min);

        this.hours = new PickerDescriptor[] {
                new PickerDescriptor(0, tip_h), new PickerDescriptor(1, tip_h), new PickerDescriptor(2, tip_h),
                new PickerDescriptor(3, tip_h), new PickerDescriptor(4, tip_h), new PickerDescriptor(5, tip_h),
                new PickerDescriptor(6, tip_h), new PickerDescriptor(7, tip_h), new PickerDescriptor(8, tip_h),
                new PickerDescriptor(9, tip_h), new PickerDescriptor(10, tip_h), new PickerDescriptor(11, tip_h)
        };

        this.minutes = new PickerDescriptor[] {
                new PickerDescriptor(0, tip_m), new PickerDescriptor(5, tip_m), new PickerDescriptor(10, tip_m),
                new PickerDescriptor(15, tip_m), new PickerDescriptor(20, tip_m), new PickerDescriptor(25, tip_m),
                new PickerDescriptor(30, tip_m), new PickerDescriptor(35, tip_m), new PickerDescriptor(40, tip_m),
                new PickerDescriptor(45, tip_m), new PickerDescriptor(50, tip_m), new PickerDescriptor(55, tip_m)
        };

        // The arrays are copied into lists because setData is given a List.
        List hours_ = new ArrayList();
        for (PickerDescriptor d: hours){
            hours_.add(d);
        }

        List minutes_ = new ArrayList();
        for (PickerDescriptor d: this.minutes){
            minutes_.add(d);
        }
        wheelHours.setData(hours_);
        wheelMinutes.setData(minutes_);
    }

    private void finished(){
        int sec = getSelectedTicks();
        // A zero total sends nothing and leaves the dialog open, on top of the commit button being
        // made unclickable.
        if(sec > 0){
            // The seconds travel as the message's obj, boxed as an Integer.
            Message m = handler.obtainMessage(LocatorConstant.kCompass_Parked_Time_Selected, Integer.valueOf(sec));
            m.sendToTarget();
            dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_timepicker_btn_commit:
                finished();
                break;
            // Any other registered view, in practice the cancel button, closes the dialog with no
            // message.
            default:
                dismiss();
        }
    }

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        // The picker's id tells which wheel moved; the position is not used.
        switch (picker.getId()){
            case R.id.compass_timepicker_hours:
                PickerDescriptor hour = (PickerDescriptor)data;
                selected_hours = hour.getValue();
                break;
            case R.id.compass_timepicker_minutes:
                PickerDescriptor m = (PickerDescriptor)data;
                selected_minutes = m.getValue();
                break;
        }

        updateBtn();
    }
}
