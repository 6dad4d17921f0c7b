/*
 * Stand-in for the WheelPicker library, which no registry serves: a wheel built on
 * android.widget.NumberPicker that shows each item's toString(), with only the members the app
 * calls.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends NumberPicker implements NumberPicker.OnValueChangeListener {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private List data = new ArrayList();
    private OnItemSelectedListener listener;
    private int selected = 0;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(this);
    }

    public void setData(List data) {
        this.data = data;
        String[] shown = new String[data.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = data.get(i).toString();
        }
        // The old labels must go before the range shrinks below their count.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(shown.length - 1, 0));
        setDisplayedValues(shown.length == 0 ? null : shown);
        setValue(selected);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Also applies to data set later. */
    public void setSelectedItemPosition(int position) {
        selected = position;
        setValue(position);
    }

    public int getCurrentItemPosition() {
        return getValue();
    }

    public void setCyclic(boolean cyclic) {
        setWrapSelectorWheel(cyclic);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        selected = newVal;
        if (listener != null) {
            listener.onItemSelected(this, data.get(newVal), newVal);
        }
    }
}
