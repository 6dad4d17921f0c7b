/*
 * Shows a dialog pinned to the bottom of the screen with three text options. A tap on one is
 * passed to the registered OnNavClickListener, and then the dialog dismisses itself. onCreateView
 * inflates the layout and sends all three views' clicks to onClick, and onResume sizes and places
 * the window. setOnNavClickListener can be called any time before a tap; with no listener set, a
 * tap only dismisses the dialog.
 */
package com.zalsano.autolocator.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalsano.autolocator.R;

public class ChangeMapFragment extends DialogFragment implements View.OnClickListener {


    private TextView tv_aMap;
    private TextView tv_gMap;
    private TextView tv_bdMap;

    /**
     * One callback per option, matching the three text views.
     */
    public interface OnNavClickListener {
        void onAmapClick();
        void onGmapClick();
        void onBDmapClick();
    }

    private OnNavClickListener listener;

    public ChangeMapFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested before the content view is returned, so no title bar
        // appears above the options.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_changemap, container);
        tv_aMap = (TextView) view.findViewById(R.id.tv_aMap);
        tv_gMap = (TextView) view.findViewById(R.id.tv_gMap);
        tv_bdMap = (TextView) view.findViewById(R.id.tv_bdMap);
        tv_aMap.setOnClickListener(this);
        tv_gMap.setOnClickListener(this);
        tv_bdMap.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sheet spans the screen width and is only as tall as its content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Window settings go here rather than in onCreateView because the dialog window is only
        // ready by resume; BOTTOM gravity pins the sheet to the lower screen edge.
        getDialog().getWindow().setWindowAnimations(R.style.dialogAnim);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
    }

    public void setOnNavClickListener(OnNavClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each case calls its callback first and then dismisses; any other id matches no case and
        // does nothing.
        switch (v.getId()) {
            case R.id.tv_aMap:
                if(listener != null)
                    listener.onAmapClick();
                dismiss();
                break;
            case R.id.tv_gMap:
                if(listener != null)
                    listener.onGmapClick();
                dismiss();
                break;
            case R.id.tv_bdMap:
                if(listener != null)
                    listener.onBDmapClick();
                dismiss();
                break;
        }
    }
}
