package com.zalsano.autolocator.utils;

/**
 * One wheel entry: a number and its unit, shown as "value unit".
 */
public class PickerDescriptor {
    private int value;
    private String tip;

    public PickerDescriptor(int value, String tip) {
        this.value = value;
        this.tip = tip;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + " " + tip;
    }
}
