/*
 * Lists troubleshooting topics under a header with a back button. Each of the seven topic views
 * opens TroubleDetailActivity through Utils.entry, passing the topic's question and answer string
 * resources as the "q" and "a" extras. One listener, this activity, handles every view and tells
 * them apart by id.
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

import com.zalsano.autolocator.utils.Utils;

public class TroubleTipsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_trouble_lineout);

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
        // Each view registered here needs a matching case in onClick; an id without one is ignored
        // by the switch.
        findViewById(R.id.tv_trouble_connect).setOnClickListener(this);
        findViewById(R.id.tv_trouble_bluetooth).setOnClickListener(this);
        findViewById(R.id.tv_trouble_app_noti).setOnClickListener(this);
        findViewById(R.id.tv_trouble_distance).setOnClickListener(this);
        findViewById(R.id.tv_trouble_wifi).setOnClickListener(this);
        findViewById(R.id.tv_trouble_running_app).setOnClickListener(this);
        findViewById(R.id.tv_trouble_tracking).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The back case closes the screen; every other case follows the same pattern with a
        // different resource pair.
        switch (view.getId()) {
            case R.id.fl_left_btn:
                finish();
                break;
            // Braces give each case its own Intent variable i, so the seven cases can reuse the
            // name.
            case R.id.tv_trouble_connect: {
                Intent i = new Intent();
                // The keys "q" and "a" must match the ones TroubleDetailActivity reads, or it
                // shows nothing for them.
                i.putExtra("q", getString(R.string.settings_trouble_connect_q));
                i.putExtra("a", getString(R.string.settings_trouble_connect_a));
                // The new intent carries only the extras; the target class is passed to
                // Utils.entry separately.
                Utils.entry(this, TroubleDetailActivity.class, i);
                break;
            }
            case R.id.tv_trouble_bluetooth: {
                Intent i = new Intent();
                i.putExtra("q", getString(R.string.settings_trouble_bluetooth_q));
                i.putExtra("a", getString(R.string.settings_trouble_bluetooth_a));
                Utils.entry(this, TroubleDetailActivity.class, i);
                break;
            }
            case R.id.tv_trouble_app_noti: {
                Intent i = new Intent();
                i.putExtra("q", getString(R.string.settings_trouble_app_noti_q));
                i.putExtra("a", getString(R.string.settings_trouble_app_noti_a));
                Utils.entry(this, TroubleDetailActivity.class, i);
                break;
            }
            case R.id.tv_trouble_distance: {
                Intent i = new Intent();
                i.putExtra("q", getString(R.string.settings_trouble_distance_q));
                i.putExtra("a", getString(R.string.settings_trouble_distance_a));
                Utils.entry(this, TroubleDetailActivity.class, i);
                break;
            }
            case R.id.tv_trouble_wifi: {
                Intent i = new Intent();
                i.putExtra("q", getString(R.string.settings_trouble_wifi_q));
                i.putExtra("a", getString(R.string.settings_trouble_wifi_a));
                Utils.entry(this, TroubleDetailActivity.class, i);
                break;
            }
            case R.id.tv_trouble_running_app: {
                Intent i = new Intent();
                i.putExtra("q", getString(R.string.settings_trouble_running_app_q));
                i.putExtra("a", getString(R.string.settings_trouble_running_app_a));
                Utils.entry(this, TroubleDetailActivity.class, i);
                break;
            }
            // A new topic needs a view in the layout, a registration in initUI, a case here, and
            // its own _q and _a string resources.
            case R.id.tv_trouble_tracking:{
                Intent i = new Intent();
                i.putExtra("q", getString(R.string.settings_trouble_tracking_q));
                i.putExtra("a", getString(R.string.settings_trouble_tracking_a));
                Utils.entry(this, TroubleDetailActivity.class, i);
                break;
            }
        }
    }
}
