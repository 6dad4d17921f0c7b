/*
 * Bottom-anchored dialog for attaching a parking photo and a floor tag. On opening it shows any
 * photo and tag already stored in the Persist preferences cache. A tap on the photo area offers
 * camera, gallery and, once a photo is shown, a clear option. Camera results come through
 * CaptureImageManager and its listener, gallery results through onActivityResult; both paths lead
 * to showAndSavePhoto, which records the path and opens the floor picker that sets the tag. Save
 * writes the path and tag to the cache, posts a PhotoChangeEvent on the default EventBus and
 * removes the fragment; clear wipes the cache and posts a CLEAR event.
 */
package com.zalsano.autolocator.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.WheelPicker;
import com.zalsano.autolocator.R;
import com.zalsano.autolocator.events.PhotoChangeEvent;
import com.zalsano.autolocator.utils.CaptureImageListener;
import com.zalsano.autolocator.utils.CaptureImageManager;
import com.zalsano.autolocator.utils.FileUtils;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Persist;
import com.zalsano.autolocator.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TakePictureDialogFragment extends DialogFragment implements View.OnClickListener,CaptureImageListener{

    /**
     * Request code for the gallery pick; camera results use the capture manager's own code, so
     * onActivityResult can tell the two apart.
     */
    private static final int GET_PHOTO_TAG = 300;// 获取选择照片
    private static final int GET_TAKE_PHOTO = LocatorConstant.kCaptureImageManager_Capture_Image_Code;
    private RelativeLayout rlRec;
    private ImageView ivPhoto;
    private TextView tvTag;
    private Button btnConfirm;
    private RelativeLayout rlGetPhoto;
    private CaptureImageManager capture;
    /**
     * Path of the newly picked photo and its floor label; both start empty so the save handler can
     * tell whether anything was chosen in this session.
     */
    private String photoSrc = "";
    private String tag = "";

    private View view = null;

    /**
     * Floor labels from the floors array resource; the last entry has its own meaning in the
     * picker and opens free-text input.
     */
    private List<String> floors;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the content view is attached, which is why
        // this comes before inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.dialog_take_picture, container);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rlGetPhoto = (RelativeLayout) view.findViewById(R.id.rl_select_Photo);
        rlRec = ((RelativeLayout) view.findViewById(R.id.rl_rec));

        ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
        tvTag = (TextView) view.findViewById(R.id.tv_tag);
        btnConfirm = (Button) view.findViewById(R.id.btn_save);
        rlGetPhoto.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        capture = new CaptureImageManager(getActivity());
        // The capture file is named from the creation time using the pattern
        // year-month-day-hour-minute-second with a .jpg suffix, so every dialog instance gets its
        // own name down to the second.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String t = format.format(new Date());
        capture.setStorageFileName(t+".jpg");
        capture.setCaptureImageListener(this);

        floors = new ArrayList<>();
        String[] strs = getResources().getStringArray(R.array.floors);
        for(int i = 0; i< strs.length ; i++){
            floors.add(strs[i]);
        }
        // Runs after every view is found, because it reads and changes them.
        makePhoto();
    }

    private void makePhoto() {
        SharedPreferences config = Persist.getInstance().getCache();
        String parkPhotoSrc = config.getString(LocatorConstant.CONFIG_PARK_PHOTO,"");
        String parkPhotoTag = config.getString(LocatorConstant.CONFIG_PARK_PHOTO_TAG,"");
        // An empty stored path means no photo has been saved, so the placeholder area stays
        // visible and the tag is not shown either.
        if(!TextUtils.isEmpty(parkPhotoSrc)){
            rlRec.setVisibility(View.GONE);
            ivPhoto.setVisibility(View.VISIBLE);
            // The second argument to cutImg is half the screen width, for example 540 on a
            // 1080-pixel-wide screen.
            ivPhoto.setImageBitmap(Utils.cutImg(parkPhotoSrc, Utils.getScreenWidth(getActivity()) /2));
            if(!TextUtils.isEmpty(parkPhotoTag)){
                tvTag.setVisibility(View.VISIBLE);
                tvTag.setText(parkPhotoTag);
            }
        }
    }

    /**
     * Opens the source chooser 500 ms after the call, on the Handler of the calling thread's
     * looper.
     */
    private void delay(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog();
            }
        },500);
    }

    public static TakePictureDialogFragment newInstance(){
        Bundle args = new Bundle();
        TakePictureDialogFragment fragment = new TakePictureDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams  lp = window.getAttributes();
        // A dim amount of 0 with FLAG_DIM_BEHIND keeps the flag set but leaves the screen behind
        // undimmed; with the transparent background, full width and bottom gravity, only the
        // layout's own content is visible at the bottom edge.
        lp.dimAmount=0f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_select_Photo: // 选择照片
                showDialog();
                break;
            case R.id.btn_save:
                SharedPreferences.Editor editor = Persist.getInstance().getCache().edit();
                // The path and tag are written only if a new photo was chosen; an empty tag leaves
                // any stored tag unchanged, and no event is posted when no photo was picked.
                if(!TextUtils.isEmpty(photoSrc)){
                    editor.putString(LocatorConstant.CONFIG_PARK_PHOTO,photoSrc);

                    if(!TextUtils.isEmpty(tag)){
                        editor.putString(LocatorConstant.CONFIG_PARK_PHOTO_TAG,tag);
                    }
                    PhotoChangeEvent event = new PhotoChangeEvent(photoSrc,tag, PhotoChangeEvent.Flag.SAVE);
                    EventBus.getDefault().post(event);
                }
                // commit runs even when nothing was written, and it finishes synchronously before
                // the fragment is removed.
                editor.commit();
                // The dialog is closed by removing the fragment in a transaction of the activity's
                // fragment manager.
                FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();
                trans.remove(this);
                trans.commit();
                break;
        }
    }

    private void showDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.my_alert_dialog_theme);
        String[] items = null;
        // The clear item is offered only while a photo is shown, so index 2 in the click handler
        // can only be reached in that case.
        if(ivPhoto.getVisibility() == View.VISIBLE){
            items = new String[]{getString(R.string.text_camera),getString(R.string.text_gallery),getString(R.string.text_clear)};
        }else
            items = new String[]{getString(R.string.text_camera),getString(R.string.text_gallery)};

        dialog.setItems(items,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        takePicture();
                        break;
                    case 1:
                        openGallery();
                        break;
                    case 2:
                        clearPhoto();
                        break;
                }
            }
        }).setTitle(getString(R.string.text_select_photo)).setCancelable(true).setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog d = dialog.create();
        d.show();
    }

    private void clearPhoto() {
        ivPhoto.setVisibility(View.GONE);
        tvTag.setVisibility(View.GONE);
        rlRec.setVisibility(View.VISIBLE);
        SharedPreferences config = Persist.getInstance().getCache();
        SharedPreferences.Editor editor = config.edit();
        // clear() removes every key in the cache preferences, not only the photo path and tag, and
        // apply writes them in the background.
        editor.clear();
        editor.apply();
        // The CLEAR event carries no path or tag; only its flag is set.
        PhotoChangeEvent event = new PhotoChangeEvent();
        event.setFlag(PhotoChangeEvent.Flag.CLEAR);
        EventBus.getDefault().post(event);
        FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();
        trans.remove(this);
        trans.commit();
    }

    private void takePicture() {
        capture.captureImage();
    }

    private void openGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, GET_PHOTO_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first forwarded to the capture manager so it can handle its own request
        // code before the gallery and camera branches below.
        capture.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == GET_PHOTO_TAG && data != null){
                try {
                    Uri imageUri = data.getData();
                    // If the returned URI is the whole image collection rather than a single item,
                    // no file can be resolved, so the user is asked to pick again.
                    if(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().equals(imageUri.toString())) {// 选择Files 图
                        Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.text_select_again, Toast.LENGTH_SHORT);
                        t.setText(R.string.text_select_again);
                        t.setDuration(Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER,0,0);
                        t.show();
                    }else {
                        // 获取真实路径
                        String path = FileUtils.getRealFilePath(getActivity(),imageUri);

                        if(!TextUtils.isEmpty(path)){
                            // The root view is made visible before decoding, but decoding and
                            // showAndSavePhoto run even when the path is empty; any exception
                            // there is caught and printed.
                            view.setVisibility(View.VISIBLE);
                        }
                        Bitmap pic = Utils.cutImg(path, Utils.getScreenWidth(getActivity())/2);
                        showAndSavePhoto(pic,path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode == GET_TAKE_PHOTO){
                String path = "";
                File file = capture.getFile();
                if (file != null){
                    path = file.getAbsolutePath();
                }
                if(!TextUtils.isEmpty(path)){
                    view.setVisibility(View.VISIBLE);
                    Bitmap pic = Utils.cutImg(path, Utils.getScreenWidth(getActivity())/2);
                    ivPhoto.setVisibility(View.VISIBLE);
                    ivPhoto.setImageBitmap(pic);
                }
            }
        }
    }

    @Override
    public void onImageCompleted(File file) {
        // 成功获取照片
        Bitmap pic = Utils.cutImg(file.getAbsolutePath(), Utils.getScreenWidth(getActivity())/2);
        showAndSavePhoto(pic,file.getAbsolutePath());
    }

    private void showFloorPicker(){
        View alertView = View.inflate(getActivity(),R.layout.dialog_wheel,null);
        final WheelPicker wheel = (WheelPicker) alertView.findViewById(R.id.floorPicker);
        TextView tvCancel = (TextView) alertView.findViewById(R.id.tv_cancel);
        TextView tvConfirm = (TextView) alertView.findViewById(R.id.tv_confirm);
        // The wheel starts in the middle of the list, for example index 4 for nine floors.
        wheel.setSelectedItemPosition(floors.size()/2);
        wheel.setData(floors);
        wheel.setCyclic(false);

        // Not cancelable, so the picker closes only through its own cancel or confirm text
        // buttons.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(),R.style.alert_dialog_theme_white)
                .setView(alertView)
                .setCancelable(false)
                .create();
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears the tag both in memory and in the stored cache at once,
                // without waiting for save.
                tvTag.setVisibility(View.GONE);
                tag = "";
                SharedPreferences config = Persist.getInstance().getCache();
                SharedPreferences.Editor editor = config.edit();
                editor.putString(LocatorConstant.CONFIG_PARK_PHOTO_TAG,"");
                editor.commit();
                dialog.cancel();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = wheel.getCurrentItemPosition();
                // Choosing the last entry swaps the picker for a free-text dialog instead of using
                // the entry's label.
                if(pos == floors.size() -1 ){
                    dialog.cancel();
                    View view = View.inflate(getActivity(), R.layout.dialog_editor,null);
                    final EditText editor = (EditText) view.findViewById(R.id.et);
                    new AlertDialog.Builder(getActivity(),R.style.my_alert_dialog_theme)
                            .setTitle(R.string.text_input_floor)
                            .setView(view)
                            .setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String msg = editor.getText().toString();
                                    // Only 1 to 4 characters are accepted: "B2" becomes the tag,
                                    // while "Level3" (6 characters) is ignored and the previous
                                    // tag stays.
                                    if(!TextUtils.isEmpty(msg) && msg.length() <= 4){
                                        tvTag.setVisibility(View.VISIBLE);
                                        tvTag.setText(msg);
                                        tag = msg;
                                    }
                                    dialog.cancel();
                                }
                            })
                            .show();

                }else{
                    // Any other position uses its label directly as the tag; it is stored only
                    // when save is pressed.
                    String floor = floors.get(pos);
                    tvTag.setVisibility(View.VISIBLE);
                    tvTag.setText(floor);
                    tag = floor;
                }
                // On the free-text path the picker has already been cancelled above, so this
                // second cancel does nothing more.
                dialog.cancel();
            }
        });
        dialog.show();
        // The size is set after show, when the window exists: 85% of screen width wide and 70% of
        // screen width high, for example 918 by 756 on a 1080-pixel-wide screen.
        dialog.getWindow().setLayout((int) (Utils.getScreenWidth(getActivity()) * 0.85),(int)(Utils.getScreenWidth(getActivity())* 0.7));
    }

    /**
     * Shared end point of the camera and gallery paths: it replaces the placeholder with the
     * photo, records the path for the save handler and then asks for the floor tag.
     */
    private void showAndSavePhoto(Bitmap photo, String path){
        rlRec.setVisibility(View.GONE);
        ivPhoto.setVisibility(View.VISIBLE);
        ivPhoto.setImageBitmap(photo);
        photoSrc = path;
        showFloorPicker();
    }
}
