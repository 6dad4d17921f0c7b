package com.zalsano.autolocator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The pairing screen's connect button: a TextView whose text the layout centres.
 */
public class CenterTextView extends TextView {

    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
