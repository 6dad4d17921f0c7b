/*
 * Full-screen viewer for a stored parking photo: onCreate reads the image path and optional tag
 * from the launching Intent, onResume shows them, and lifting a finger anywhere closes the screen.
 */
package com.zalsano.autolocator.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.autolocator.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Utils;

public class PhotoActivity extends AppCompatActivity{

    private ImageView ivPhoto;
    private TextView tvTag;

    private Bitmap bm;
    private String tag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        initView();
    }

    private void initView() {
        ivPhoto = ((ImageView) findViewById(R.id.iv_photo));
        tvTag = ((TextView) findViewById(R.id.tv_tag));

        // Both extras use the same keys that hold the photo path and tag in the preferences cache,
        // so callers can pass stored values straight through.
        String src = getIntent().getStringExtra(LocatorConstant.CONFIG_PARK_PHOTO);
        tag = getIntent().getStringExtra(LocatorConstant.CONFIG_PARK_PHOTO_TAG);
        // The decoded bitmap is kept in a field so onResume can reapply it each time the activity
        // returns to the foreground.
        bm = Utils.cutImg(src,Utils.getScreenHeight(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ivPhoto.setImageBitmap(bm);
        // The tag view stays in its layout state unless a non-empty tag arrived.
        if(!TextUtils.isEmpty(tag)){
            tvTag.setVisibility(View.VISIBLE);
            tvTag.setText(tag);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Finishing only on ACTION_UP closes the viewer once the touch ends; returning true
        // consumes every event so the down event is not passed on.
        if(event.getAction() == MotionEvent.ACTION_UP){
            finish();
        }
        return true;
    }
}
