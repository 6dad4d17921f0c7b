/*
 * Shows a single troubleshooting question and its answer, taken from the "q" and "a" string extras
 * of the starting intent, under a header whose back button closes the screen.
 */
package com.zalsano.autolocator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class TroubleDetailActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView troubleq;
    private TextView troublea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_tips);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        initUI();
    }

    private void initUI() {
        TextView title = (TextView) findViewById(R.id.tv_center_title);
        title.setText(getText(R.string.settings_tv_troubleshooting));
        FrameLayout left_navigate = (FrameLayout) findViewById(R.id.fl_left_btn);
        ImageView navigate = new ImageView(this);
        navigate.setImageResource(R.mipmap.ic_prev_back);
        left_navigate.addView(navigate);
        left_navigate.setOnClickListener(this);

        troubleq = (TextView) findViewById(R.id.tv_trouble_q);
        troublea = (TextView) findViewById(R.id.tv_trouble_a);

        // TroubleTipsActivity fills both keys from a pair of string resources; a key that is
        // missing makes getStringExtra return null.
        Intent i = getIntent();
        if (i != null) {
            troubleq.setText(i.getStringExtra("q"));
            troublea.setText(i.getStringExtra("a"));
        }
    }

    @Override
    public void onClick(View view) {
        // The back button is the only view given this listener, so its case is the only one.
        switch (view.getId()) {
            case R.id.fl_left_btn:
                finish();
                break;
        }
    }
}
