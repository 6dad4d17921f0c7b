/*
 * Drives a compass screen that shows whether a locator is online and, when it is offline, how far
 * away it is, when it was parked, and an optional alert countdown and parking photo. The shared
 * state is the LocatorInfo returned by the host MainTabActivity, and updatedata reads it to choose
 * between connected() and disconnected(). onResume registers a broadcast receiver and the
 * orientation sensor, and starts a runnable on mHandler that reposts itself every 20 ms; onPause
 * undoes all three. The sensor listener only sets target angles, and the runnable eases the ring
 * and arrow views toward them, refreshes the countdown and draws the offline distance once per
 * reset of ui_initialize. Alert pickers report back through mHandler messages, and photo changes
 * arrive as EventBus PhotoChangeEvents while the view exists.
 */
package com.zalsano.autolocator.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalsano.autolocator.MainTabActivity;
import com.zalsano.autolocator.R;
import com.zalsano.autolocator.events.LocationStateChangeEvent;
import com.zalsano.autolocator.events.PhotoChangeEvent;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Persist;
import com.zalsano.autolocator.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Each click is dispatched by view id in onClick, and the photo toggle's changes go to
 * onCheckedChanged; the fragment's layout is built in onCreateView.
 */
public class CompassFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SensorManager mSensorManager;
    private ImageView iv_pic;
    private RelativeLayout rl_connected_tips;
    private RelativeLayout rl_disconnected_pic;
    private RelativeLayout rl_connected_coord;
    private RelativeLayout rl_disconnected_coord;
    private RelativeLayout rl_disconnected_park_layout;
    private ImageView iv_arrow;
    private TextView tv_distance;
    private TextView tv_unit;
    private TextView ctv_parked_time;
    private RelativeLayout rl_parked_btn;
    private RelativeLayout rl_disconnected_nearby;
    private RelativeLayout rl_disconnected_far;
    private TextView ctv_nearby;
    private TextView tv_parked_alert;
    private ImageView iv_disconnected_nearby;
    private int iv_arrow_type = -1;
    private ToggleButton toggle_park_photo;
    private RelativeLayout rl_photo;
    private ImageView iv_photo;
    private TextView tv_photo_tag;
    /**
     * Bitmap decoded from photoSrc and scaled by Utils.cutImg to the screen height; null means
     * there is no photo to show, and showPhoto tests it.
     */
    private Bitmap parkPhoto;
    /**
     * File path of the parking photo, passed as an extra to PhotoActivity.
     */
    private String photoSrc;
    /**
     * Caption shown under the photo; an empty value hides the caption label.
     */
    private String photoTag;

    private ImageView iv_arrow_coord;
    /**
     * The last bundle whose "distance" flag was true, kept so updatedata can replay it; it is set
     * to null when an update arrives while the locator is online.
     */
    private Bundle mExtraBundle;
    /**
     * Starting point, taken from the first bundle's "lat"/"lng" and kept until the locator is seen
     * online again.
     */
    private LatLng mLocation;
    /**
     * Current point, overwritten from "now.lat"/"now.lng" on every distance bundle.
     */
    private LatLng mTargetLocation;
    /**
     * Set once initialize_disconnected_ui has run with a LocatorInfo; reset to false in onResume
     * and on the disconnected broadcast, so the next updater tick redraws the distance once.
     */
    private boolean ui_initialize;

    public static CompassFragment newInstance() {
        CompassFragment fragment = new CompassFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the whole fragment lifetime because onResume and onPause register and
        // unregister the listener on it.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_compass, container, false);

        // register to listen to event of disconnected or  connect location
        EventBus.getDefault().register(this);

        rl_connected_coord = (RelativeLayout) rootView.findViewById(R.id.compass_connected_coord_layout);
        rl_disconnected_coord = (RelativeLayout) rootView.findViewById(R.id.compass_disconnected_coord_layout);
        rl_disconnected_nearby = (RelativeLayout) rootView.findViewById(R.id.compass_ring_disconnect_nearby_layout);
        ctv_nearby = (TextView) rootView.findViewById(R.id.ctv_compass_ring_disconnect_nearby_val);
        iv_disconnected_nearby = (ImageView) rootView.findViewById(R.id.compass_ring_disconnect_nearby);
        rl_disconnected_far = (RelativeLayout) rootView.findViewById(R.id.compass_ring_disconnect_far_layout);
        iv_arrow_coord = (ImageView) rootView.findViewById(R.id.compass_ring_content);

        tv_distance = (TextView) rootView.findViewById(R.id.compass_disconnect_distance);
        tv_unit = (TextView) rootView.findViewById(R.id.compass_disconnect_distance_unit);
        iv_arrow = (ImageView) rootView.findViewById(R.id.compass_coord_arrow);

        rl_disconnected_pic = (RelativeLayout) rootView.findViewById(R.id.compass_disconnected_costom_pic_layout);
        iv_pic = (ImageView) rootView.findViewById(R.id.compass_disconnected_costom_pic);
        rl_connected_tips = (RelativeLayout) rootView.findViewById(R.id.rl_compass_connected_tips);
        rl_disconnected_park_layout = (RelativeLayout) rootView.findViewById(R.id.rl_compass_park_layout);
        ctv_parked_time = (TextView) rootView.findViewById(R.id.ctv_compass_disconnected_tips);
        rl_parked_btn = (RelativeLayout) rootView.findViewById(R.id.v_compass_disconnected_bt);
        tv_parked_alert = (TextView) rootView.findViewById(R.id.tv_compass_alert_label);
        toggle_park_photo = (ToggleButton) rootView.findViewById(R.id.toggle_photo);
        rl_photo = (RelativeLayout) rootView.findViewById(R.id.rl_photo);
        iv_photo = (ImageView) rootView.findViewById(R.id.iv_photo);
        tv_photo_tag = (TextView) rootView.findViewById(R.id.tv_photo_tag);

        // All three views share this fragment as listener, so any new clickable view needs a
        // matching case in onClick.
        rl_disconnected_pic.setOnClickListener(this);
        rl_parked_btn.setOnClickListener(this);
        rl_photo.setOnClickListener(this);
        toggle_park_photo.setOnCheckedChangeListener(this);

        // Must run after the views are looked up, because it shows toggle_park_photo when a photo
        // path is cached.
        makePhoto();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces the first updater tick to redraw the offline distance layouts from the current
        // LocatorInfo.
        ui_initialize = false;
        // monitor the message
        registerReceiver();
        updatedata();
        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees, which the listener turns into
        // the ring's target rotation.
        mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);

        // Starts the animation loop; mUpdater reposts itself with the same 20 ms delay, so it must
        // be removed in onPause or it keeps running.
        mHandler.postDelayed(mUpdater, 20);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume step for step so that the receiver, the sensor listener and the update
        // loop do not outlive the visible fragment.
        unregisterReceiver();
        mSensorManager.unregisterListener(mSensorEventListener);

        mHandler.removeCallbacks(mUpdater);

    }

    @Override
    public View initView(LayoutInflater layoutInflater) {
        // Returns no view; the layout is inflated in onCreateView instead.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints the current state as soon as the view exists; onResume calls updatedata again
        // afterwards.
        updatedata();
    }

    /**
     * Requires the host to be a MainTabActivity. If getLocatorInfo returns null, nothing on screen
     * changes. Otherwise the online flag picks connected() or disconnected(), and any stored
     * distance bundle is then reapplied so the near/far layouts survive the reset that restore()
     * does.
     */
    public void updatedata() {
        LocatorInfo eloc = ((MainTabActivity) getActivity()).getLocatorInfo();
        if (eloc != null) {
            if (eloc.isOnline()) {
                connected();
            } else {
                disconnected();
            }

            if (mExtraBundle != null) {
                updateLocation(mExtraBundle);
            }

        }
    }


    /**
     * Hides the five top-level layouts and posts LocationStateChangeEvent(false); every caller
     * then shows the one it wants, and disconnected() may post true afterwards when the locator
     * flag is off.
     */
    void restore() {
        rl_connected_coord.setVisibility(View.GONE);
        rl_disconnected_coord.setVisibility(View.GONE);
        rl_disconnected_pic.setVisibility(View.GONE);
        rl_connected_tips.setVisibility(View.GONE);
        rl_disconnected_park_layout.setVisibility(View.GONE);
        EventBus.getDefault().post(new LocationStateChangeEvent(false));
    }


    /**
     * Builds the offline screen from LocatorInfo. With the locator flag set it shows the distance
     * layout, and otherwise it shows the custom-picture layout and posts
     * LocationStateChangeEvent(true). It then writes the parked time when one is stored, and
     * styles the alert button according to whether an alert is running.
     */
    public void disconnected() {
        LocatorInfo eloc = ((MainTabActivity) getActivity()).getLocatorInfo();
        if (eloc != null) {
            restore();
            rl_disconnected_park_layout.setVisibility(View.VISIBLE);

            if (eloc.isLocator()) {
                rl_disconnected_coord.setVisibility(View.VISIBLE);
                // A distance unit of 1 selects feet, and any other value selects metres.
                if (eloc.getDistance_unit() == 1) {
                    tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_feet));
                    // The stored distance is in metres, so it is converted to feet, truncated to
                    // int and passed through Utils.adjust before being formatted.
                    tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust(((int) Utils.metreToFeet(eloc.getDistance())))));
                } else {
                    tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_metre));
                    tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust(((int) eloc.getDistance()))));
                }
            } else {
                rl_disconnected_pic.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new LocationStateChangeEvent(true));
            }

            // A parked time from today uses the short template with only hour and minute; an
            // earlier day uses the template that also takes year, month and day.
            Date now = new Date();
            Date date = eloc.getParked_time();
            if (date != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar.HOUR is the 12-hour field 0–11, so noon and midnight show as 12; MONTH
                // is zero-based, hence the +1.
                int hour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
                // Example: parked today at 14:05, and Utils.isAm reports afternoon, gives hour 2
                // and minute 5 in the pm template.
                if (Utils.isSameDate(now, date)) {
                    if (Utils.isAm(date)) {
                        ctv_parked_time.setText(String.format(getString(R.string.compass_ctv_disconnected_am_tips), hour, cal.get(Calendar.MINUTE)));
                    } else {
                        ctv_parked_time.setText(String.format(getString(R.string.compass_ctv_disconnected_pm_tips), hour, cal.get(Calendar.MINUTE)));
                    }
                } else {
                    if (Utils.isAm(date)) {
                        ctv_parked_time.setText(String.format(getString(R.string.compass_ctv_disconnected_prev_day_am_tips), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), hour, cal.get(Calendar.MINUTE)));
                    } else {
                        ctv_parked_time.setText(String.format(getString(R.string.compass_ctv_disconnected_prev_day_pm_tips), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), hour, cal.get(Calendar.MINUTE)));
                    }
                }
            }

            // While an alert runs, the button turns orange and its label is rewritten every tick
            // by updateCountdown; otherwise the button is white with a fixed label.
            if (eloc.isAlert()) {
                rl_parked_btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_corner_5_dp_orange));
            } else {
                rl_parked_btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_corner_5_dp_white));
                tv_parked_alert.setText(getString(R.string.compass_disconnected_alert_btn_tips));

            }
        }
    }


    /**
     * Switches to the online layout and drops the in-memory photo and tag. It also clears every
     * entry in the cache preferences and commits synchronously, so makePhoto will find no stored
     * photo path later.
     */
    public void connected() {
        restore();
        rl_connected_coord.setVisibility(View.VISIBLE);

        rl_connected_tips.setVisibility(View.VISIBLE);
        toggle_park_photo.setVisibility(View.GONE);
        rl_photo.setVisibility(View.GONE);
        parkPhoto = null;
        photoTag = "";
        SharedPreferences config = Persist.getInstance().getCache();
        SharedPreferences.Editor editor = config.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Hides both distance layouts so the caller can show exactly one of them.
     */
    void restoreDistance() {
        rl_disconnected_nearby.setVisibility(View.GONE);
        rl_disconnected_far.setVisibility(View.GONE);
    }

    /**
     * Acts only while the locator is offline and the bundle's "distance" flag is true. It stores
     * the bundle for replay, fixes the start point on the first call, updates the current point,
     * and writes "distance.val" back into LocatorInfo so disconnected and
     * initialize_disconnected_ui read the same value.
     */
    public void updateLocation(Bundle b) {
        LocatorInfo eloc = ((MainTabActivity) getActivity()).getLocatorInfo();

        if (eloc != null) {
            if (!eloc.isOnline()) {
                boolean isDist = b.getBoolean("distance");
                if (isDist) {
                    mExtraBundle = b;
                    restoreDistance();
                    if (mLocation == null) {
                        mLocation = new LatLng(b.getDouble("lat"), b.getDouble("lng"));
                    }

                    mTargetLocation = new LatLng(b.getDouble("now.lat"), b.getDouble("now.lng"));
                    // The distance arrives as an int in metres and replaces the distance stored in
                    // LocatorInfo.
                    int dist = b.getInt("distance.val");
                    eloc.setDistance(dist);

                    // Same 10-metre threshold as initialize_disconnected_ui.
                    if (dist <= LocatorConstant.TURN_ON_ARROW_DISTANCE) {
                        // At or below the threshold, a ring with a fixed text is shown instead of
                        // a number.
                        rl_disconnected_nearby.setVisibility(View.VISIBLE);
                        if (eloc.getDistance_unit() == 1) {
                            int range = ((int) Utils.metreToFeet(dist));
                            String.format(getString(R.string.compass_coord_disconnected_nearby_feet_tips), range);
                        }
                        ctv_nearby.setText(getString(R.string.compass_coord_disconnected_nearby_tips));
                    } else {
                        // Above the threshold, the numeric distance is shown in the chosen unit,
                        // formatted as in disconnected().
                        rl_disconnected_far.setVisibility(View.VISIBLE);
                        if (eloc.getDistance_unit() == 1) {
                            tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_feet));
                            tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust(((int) Utils.metreToFeet(dist)))));
                        } else {
                            tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_metre));
                            tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust(dist)));
                        }
                    }
                }
            } else {
                // Clearing these means the next offline session takes a new start point and does
                // not replay an old bundle.
                mLocation = null;
                mExtraBundle = null;
            }
        }
    }


    /**
     * Compute angle between A and B
     */
    public static double getAngle(MyLatLng A, MyLatLng B) {
        // Treats the surface near A as flat: each radian difference is multiplied by A's east or
        // north radius from MyLatLng to give east and north offsets in metres.
        double dx = (B.m_RadLo - A.m_RadLo) * A.radiusEast;
        double dy = (B.m_RadLa - A.m_RadLa) * A.radiusNorth;
        // atan2 of |dx| and |dy| gives 0–90° off the north-south axis; the branches below map it
        // to 0–360° clockwise from north. With angle 30: east-south gives 150, west-south 210,
        // west-north 330, east-north stays 30. If A and B coincide the result is 0; if only dy is
        // 0, it is 90.
        double angle = Math.atan2(Math.abs(dx), Math.abs(dy)) * 180.0 / Math.PI;
        // The quadrant is chosen from the signs of the plain degree differences; the radian values
        // only set the size of the angle.
        double dLo = B.m_Longitude - A.m_Longitude;
        double dLa = B.m_Latitude - A.m_Latitude;
        if (dLo > 0 && dLa <= 0) {
            angle = (90 - angle) + 90;
        } else if (dLo <= 0 && dLa < 0) {
            angle = angle + 180;
        } else if (dLo < 0 && dLa >= 0) {
            angle = (90 - angle) + 270;
        }
        return angle;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; no request codes are handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.compass_disconnected_costom_pic_layout:
                // The dialog is shown through the activity's framework FragmentManager under a
                // fixed tag.
                TakePictureDialogFragment fragment = TakePictureDialogFragment.newInstance();
                fragment.show(getActivity().getFragmentManager(), "TakePictureDialogFragment");
                break;
            case R.id.rl_photo:
                // PhotoActivity receives the path and tag under the same config keys that
                // makePhoto reads.
                Intent toPhotoIntent = new Intent(getActivity(), PhotoActivity.class);
                toPhotoIntent.putExtra(LocatorConstant.CONFIG_PARK_PHOTO, photoSrc);
                toPhotoIntent.putExtra(LocatorConstant.CONFIG_PARK_PHOTO_TAG, photoTag);
                startActivity(toPhotoIntent);
                break;
            case R.id.v_compass_disconnected_bt:
                dispatchAlertEvent();
                break;
        }
    }

    /**
     * Created at field initialisation, so it is bound to the looper of the thread that builds the
     * fragment. The pickers get it in dispatchAlertEvent and send one of three codes. For a
     * selected time, msg.obj must be an Integer number of seconds, because the cast unboxes it.
     * The dismiss code clears the alert flag, and the cancel code only broadcasts alarm-off. The
     * same handler also runs mUpdater.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LocatorConstant.kCompass_Parked_Time_Selected:
                    registerAlarm((int) msg.obj);
                    break;
                case LocatorConstant.kCompass_Parked_Time_Selected_Dismiss:
                    unregisterAlarm(true);
                    break;
                case LocatorConstant.kCompass_Parked_Time_Cancel:
                    unregisterAlarm(false);
                    break;

            }
        }
    };


    /**
     * Does nothing while online. Without an alert it opens the picker that sets one, and with an
     * alert it opens the cancel picker with the seconds left. Example: alert set at time T with a
     * tick of 600, opened 120 s later, gives an alarm at T+600 s and passes 480. After the alarm
     * time, the value passed is negative.
     */
    void dispatchAlertEvent() {
        LocatorInfo eloc = ((MainTabActivity) getActivity()).getLocatorInfo();
        if (eloc != null) {
            if (!eloc.isOnline()) {
                if (!eloc.isAlert()) {
                    ParkedStandardPicker standardPicker = new ParkedStandardPicker(getContext(), mHandler);
                    standardPicker.show();
                } else {
                    long ticks = eloc.getAlert_countdown_tick();
                    Date alert = eloc.getSet_alert_time();
                    Date alarm = new Date(alert.getTime() + ticks * 1000);
                    Date now = new Date();
                    ParkedCancelPicker cancelPicker = new ParkedCancelPicker(getContext(), mHandler, (int) (alarm.getTime() - now.getTime()) / 1000, true);
                    cancelPicker.show();
                }
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When showPhoto finds no bitmap, it unchecks the toggle, which re-enters this method with
        // false and hides the panel.
        if (isChecked) {
            showPhoto();
        } else {
            rl_photo.setVisibility(View.GONE);
        }
    }

    /**
     * An alert that is already running is cleared first through unregisterAlarm(true), which also
     * broadcasts alarm-off and refreshes the screen. The new alert then stores delayer as its
     * countdown in seconds and now as its start time, pushes LocatorInfo back to the activity and
     * refreshes again. Example: delayer 1800 expires 30 minutes after the call.
     */
    void registerAlarm(int delayer) {
        LocatorInfo eloc = ((MainTabActivity) getActivity()).getLocatorInfo();
        if (eloc != null) {
            if (eloc.isAlert()) {
                unregisterAlarm(true);
            }

            eloc.setAlert(true);
            eloc.setAlert_countdown_tick(delayer);
            eloc.setSet_alert_time(new Date());

            ((MainTabActivity) getActivity()).updateLocatorInfo(eloc);

        }
        updatedata();

    }

    /**
     * With unreg true, the alert flag is cleared and saved only when it was set. In both cases, an
     * alarm broadcast carrying a false extra is sent and the screen is refreshed.
     */
    void unregisterAlarm(boolean unreg) {
        if (unreg) {
            LocatorInfo eloc = ((MainTabActivity) getActivity()).getLocatorInfo();
            if (eloc != null) {
                if (eloc.isAlert()) {
                    eloc.setAlert(false);
                    ((MainTabActivity) getActivity()).updateLocatorInfo(eloc);
                }
            }
        }
        Intent aIntent = new Intent("com.zalsano.autolocato.alarm");
        aIntent.putExtra("com.zalsano.autolocato.alarm", false);
        getContext().sendBroadcast(aIntent);
        updatedata();
    }


    /**
     * Adding 720 keeps any input down to -720 non-negative before the remainder. Example: -30
     * becomes 690 % 360 = 330, and 400 becomes 1120 % 360 = 40.
     */
    private float normalizeDegree(float degree) {
        return (degree + 720) % 360;
    }


    /**
     * The ring's shown angle and its sensor target; the two fields after them do the same for the
     * arrow. The sensor listener writes the targets, and mUpdater moves the shown values toward
     * them.
     */
    private float mDirection;
    private float mTargetDirection;
    private double mRotation;
    private double mTargetRotation;

    /**
     * With the default factor, getInterpolation(x) returns x squared, so an input of 0.3 gives
     * 0.09.
     */
    private AccelerateInterpolator mInterpolator = new AccelerateInterpolator();

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The azimuth is negated so the ring turns against the device heading, then brought
            // into 0–360.
            float direction = event.values[0] * -1.0f;
            mTargetDirection = normalizeDegree(direction);
            // The arrow target is updated only once both points are known from an offline distance
            // bundle; until then it keeps its last value.
            if (mTargetLocation != null && mLocation != null) {
                // The current point is A and the start point is B, so the result is the bearing
                // from the current position back to the start point, offset by the ring angle so
                // that it is relative to the screen. MyLatLng takes longitude first.
                mTargetRotation = getAngle(new MyLatLng(mTargetLocation.longitude, mTargetLocation.latitude),
                        new MyLatLng(mLocation.longitude, mLocation.latitude));
                mTargetRotation += mTargetDirection;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private Runnable mUpdater = new Runnable() {
        @Override
        public void run() {

            // Eases the ring toward its target by the shorter way round. The speed is clamped to
            // at most MAX_ROATE_DEGREE, so the 0.3 branch is taken and each tick covers 9% of the
            // remaining gap. Example: shown 350 and target 10 give a difference of -340, so the
            // target is shifted to 370; the gap is 20, the step is 1.8, and the new value is
            // 351.8.
            if (mDirection != mTargetDirection) {

                // calculate the short routine
                float to = mTargetDirection;
                if (to - mDirection > 180) {
                    to -= 360;
                } else if (to - mDirection < -180) {
                    to += 360;
                }

                float speed = to - mDirection;
                if (Math.abs(speed) > LocatorConstant.MAX_ROATE_DEGREE) {
                    if (speed > 0) {
                        speed = LocatorConstant.MAX_ROATE_DEGREE;
                    } else {
                        speed = -LocatorConstant.MAX_ROATE_DEGREE;
                    }
                }

                mDirection = normalizeDegree(mDirection +
                        ((to - mDirection) * mInterpolator.getInterpolation(
                                Math.abs(speed) > LocatorConstant.MAX_ROATE_DEGREE ? 0.4f : 0.3f)));
                synchronized (iv_arrow_coord) {
                    iv_arrow_coord.setRotation(mDirection);
                }
            }

            // Same easing for the arrow, kept in double and narrowed to float when it is
            // normalised.
            if (mRotation != mTargetRotation) {

                // calculate the short routine
                double to = mTargetRotation;
                if (to - mRotation > 180) {
                    to -= 360;
                } else if (to - mRotation < -180) {
                    to += 360;
                }

                double speed = to - mRotation;
                if (Math.abs(speed) > LocatorConstant.MAX_ROATE_DEGREE) {
                    if (speed > 0) {
                        speed = LocatorConstant.MAX_ROATE_DEGREE;
                    } else {
                        speed = -LocatorConstant.MAX_ROATE_DEGREE;
                    }
                }

                mRotation = normalizeDegree((float) (mRotation +
                        ((to - mRotation) * mInterpolator.getInterpolation(
                                Math.abs(speed) > LocatorConstant.MAX_ROATE_DEGREE ? 0.4f : 0.3f))));
                synchronized (iv_arrow) {
                    iv_arrow.setRotation((float) mRotation);
                }
            }

            // Runs on every tick even when no angle changed, so the countdown label stays current
            // and the one-time distance draw happens on the first tick after a reset.
            updateCountdown();

            initialize_disconnected_ui();

            // Reposting keeps the loop alive until onPause removes the callback.
            mHandler.postDelayed(mUpdater, 20);
        }
    };

    /**
     * Splits the seconds left into hours, minutes and seconds. Example: 3725 s gives hour 1,
     * leaves 125, minute 2 and second 5. Once the target time has passed, it calls updatedata
     * instead of writing the label.
     */
    private void updateCountdown() {
        LocatorInfo eloc = ((MainTabActivity) getActivity()).getLocatorInfo();
        if (eloc != null) {
            if (eloc.isAlert()) {
                long phase = eloc.getAlert_countdown_tick();
                Date start = eloc.getSet_alert_time();
                Date target = new Date(start.getTime() + phase * 1000);
                Date now = new Date();
                if (now.before(target)) {
                    long delta = (target.getTime() - now.getTime()) / 1000;
                    long hour_seconds = 60 * 60;
                    long hour = delta / hour_seconds;
                    delta = delta % hour_seconds;
                    long minute = delta / 60;
                    long second = delta % 60;
                    tv_parked_alert.setText(String.format(getContext().getString(R.string.compass_disconnected_alert_btn_countdown_tips), hour, minute, second));
                } else {
                    updatedata();
                }
            }

        }
    }


    /**
     * Holds one point in degrees and radians with a simple earth-radius model. radiusNorth goes
     * linearly from the polar radius at latitude 90 to the equatorial radius at latitude 0, and
     * radiusEast scales it by cos(latitude) to give the radius of that latitude circle. Example:
     * latitude 45 gives 6356725 + 21412 × 0.5 = 6367431 and about 4502454.
     */
    static class MyLatLng {

        double m_Longitude;
        double m_Latitude;

        double m_LoDeg, m_LoMin, m_LoSec;
        double m_LaDeg, m_LaMin, m_LaSec;

        double m_RadLo;
        double m_RadLa;
        double radiusNorth;
        double radiusEast;

        static final double EQUATORIAL_RADIUS = 6378137.0;
        static final double POLAR_RADIUS = 6356725.0;

        public MyLatLng(final double longitude, final double latitude) {
            m_LoDeg = (int) longitude;
            m_LoMin = (int) ((longitude - m_LoDeg) * 60);
            m_LoSec = (longitude - m_LoDeg - m_LoMin / 60) * 3600;

            m_LaDeg = (int) latitude;
            m_LaMin = (int) ((latitude - m_LaDeg) * 60);
            m_LaSec = (latitude - m_LaDeg - m_LaMin / 60) * 3600;

            m_Longitude = longitude;
            m_Latitude = latitude;
            m_RadLo = longitude * Math.PI / 180.;
            m_RadLa = latitude * Math.PI / 180.;
            radiusNorth = POLAR_RADIUS
                    + (EQUATORIAL_RADIUS - POLAR_RADIUS) * (90 - m_Latitude) / 90;
            radiusEast = radiusNorth * Math.cos(m_RadLa);
        }
    }


    /**
     * Maps five actions to screen refreshes. The delete action clears the alert. The connected
     * action refreshes, clears the alert and sets the ring image, in that order. The disconnected
     * action first resets ui_initialize so the updater redraws the distance, then swaps the ring
     * image and refreshes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.zalsano.autolocator.service.connected".equals(action)) {
                    updatedata();
                } else if ("com.zalsano.autolocator.delete".equals(action)) {
                    unregisterAlarm(true);
                } else if ("com.zalsano.autolocator.connected".equals(action)) {
                    updatedata();
                    unregisterAlarm(true);
                    iv_disconnected_nearby.setBackgroundResource(R.mipmap.compass_ring);
                } else if ("com.zalsano.autolocator.disconnected".equals(action)) {
                    ui_initialize = false;
                    iv_disconnected_nearby.setBackgroundResource(R.mipmap.discompass_ring);
                    updatedata();
                } else if ("com.zalsano.autolocato.alarm.triggle".equals(action)) {
                    updatedata();
                }
            }
        }
    };

    /**
     * Registered through the Utils helper in onResume and removed in onPause, so each resume
     * registers the receiver exactly once.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalsano.autolocator.service.connected");
        filter.addAction("com.zalsano.autolocator.delete");
        filter.addAction("com.zalsano.autolocator.connected");
        filter.addAction("com.zalsano.autolocator.disconnected");
        filter.addAction("com.zalsano.autolocato.alarm.triggle");
        Utils.registerReceiver(getContext(), receiver, filter);
    }

    private void unregisterReceiver() {
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Runs at most once per reset of ui_initialize. The flag is set only when LocatorInfo exists,
     * so the method retries on each tick until it is available. While offline, it redraws the near
     * or far layout from the stored distance truncated to int; while online, it only sets the
     * flag.
     */
    private void initialize_disconnected_ui() {
        if (!ui_initialize) {
            LocatorInfo eloc = ((MainTabActivity) getActivity()).getLocatorInfo();
            if (eloc != null) {
                ui_initialize = true;
                if (!eloc.isOnline()) {
                    restoreDistance();
                    int dist = (int) eloc.getDistance();
                    eloc.setDistance(dist);

                    if (dist <= LocatorConstant.TURN_ON_ARROW_DISTANCE) {
                        rl_disconnected_nearby.setVisibility(View.VISIBLE);
                        if (eloc.getDistance_unit() == 1) {
                            int range = ((int) Utils.metreToFeet(dist));
                        }
                        ctv_nearby.setText(getString(R.string.compass_coord_disconnected_nearby_tips));
                    } else {
                        rl_disconnected_far.setVisibility(View.VISIBLE);
                        if (eloc.getDistance_unit() == 1) {
                            tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_feet));
                            tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust(((int) Utils.metreToFeet(dist)))));
                        } else {
                            tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_metre));
                            tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust(dist)));
                        }
                    }
                }
            }
        }
    }


    /**
     * Restores the photo state from the cache preferences. When a path is stored, it shows the
     * toggle and decodes the bitmap scaled to the screen height; otherwise the fields keep their
     * current values.
     */
    private void makePhoto() {
        SharedPreferences config = Persist.getInstance().getCache();
        String parkPhotoSrc = config.getString(LocatorConstant.CONFIG_PARK_PHOTO, "");
        String parkPhotoTag = config.getString(LocatorConstant.CONFIG_PARK_PHOTO_TAG, "");
        if (!TextUtils.isEmpty(parkPhotoSrc)) {
            toggle_park_photo.setVisibility(View.VISIBLE);
            parkPhoto = Utils.cutImg(parkPhotoSrc, Utils.getScreenHeight(getActivity()));
            photoSrc = parkPhotoSrc;
            photoTag = parkPhotoTag;
        }
    }

    /**
     * Shows the panel only when a bitmap exists; otherwise it unchecks the toggle and shows a
     * short toast.
     */
    private void showPhoto() {
        if (parkPhoto == null) {
            toggle_park_photo.setChecked(false);
            Toast.makeText(getContext(), R.string.text_no_photo, Toast.LENGTH_SHORT).show();
        } else {
            rl_photo.setVisibility(View.VISIBLE);
            iv_photo.setImageBitmap(parkPhoto);
            if (!TextUtils.isEmpty(photoTag)) {
                tv_photo_tag.setVisibility(View.VISIBLE);
                tv_photo_tag.setText(photoTag);
            } else {
                tv_photo_tag.setVisibility(View.GONE);
            }

        }
    }

    /**
     * A SAVE event decodes the new photo, stores its path and tag, and shows the panel. If the
     * toggle was unchecked, setChecked(true) also triggers showPhoto through onCheckedChanged
     * before the explicit call. Any other flag hides the toggle and panel and clears the bitmap,
     * path and tag.
     */
    @Subscribe
    public void onPhotoSave(PhotoChangeEvent event) {
        if (event.getFlag() == PhotoChangeEvent.Flag.SAVE) {
            toggle_park_photo.setVisibility(View.VISIBLE);
            String photoSrc = event.getPhotoPath();
            String tag = event.getPhotoTag();
            parkPhoto = Utils.cutImg(photoSrc, Utils.getScreenHeight(getActivity()));
            this.photoSrc = photoSrc;
            this.photoTag = tag;
            rl_photo.setVisibility(View.VISIBLE);
            toggle_park_photo.setChecked(true);
            showPhoto();
        } else {
            toggle_park_photo.setVisibility(View.GONE);
            rl_photo.setVisibility(View.GONE);
            toggle_park_photo.setChecked(false);
            parkPhoto = null;
            photoSrc = "";
            photoTag = "";
        }
    }

}
