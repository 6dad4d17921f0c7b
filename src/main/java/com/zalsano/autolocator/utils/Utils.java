/*
 * Stateless static helpers: starting activities and registering receivers, turning a radius into a
 * map camera zoom level and a zoom level back into a scale value for several map variants,
 * calendar checks, spherical distance, short number labels, a fixed coordinate transform, alarm
 * playback, screen size and low-memory bitmap decoding. The methods do not call one another except
 * the entry overloads, and the only shared field is x_pi, read by bd_encrypt.
 */
package com.zalsano.autolocator.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Utils {

    /**
     * Pi times 3000/180, about 52.36; bd_encrypt multiplies each coordinate by it inside the sine
     * and cosine of its small perturbation terms.
     */
    private static double x_pi = 3.14159265358979324 * 3000.0 / 180.0;


    /**
     * Retargets the caller's intent to clazz in place, keeping any extras or flags already set,
     * and starts it from ctx.
     */
    public static void entry(Context ctx, Class<?> clazz, Intent i) {
        i.setClass(ctx, clazz);
        ctx.startActivity(i);
    }

    public static void entry(Context ctx, Class<?> clazz) {
        Intent i = new Intent(ctx, clazz);
        entry(ctx, clazz, i);
    }

    /**
     * From API 33, RECEIVER_NOT_EXPORTED accepts the app's custom actions only from this app;
     * system broadcasts still arrive.
     */
    public static void registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }


    /**
     * Rotates a view about its own centre from from to to degrees in 500 ms at constant speed. A
     * repeat count of 1 plays it twice, so the run lasts 1000 ms, and with fill-after off the view
     * ends unrotated.
     */
    public static Animation rotate(float from, float to) {
        RotateAnimation mRotateAnimation = new RotateAnimation(from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mRotateAnimation.setFillAfter(false);
        mRotateAnimation.setDuration(500);
        mRotateAnimation.setRepeatCount(1);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        return mRotateAnimation;
    }


    /**
     * Bands: below 500 gives 16, 500 to 1500 gives 15, up to 5000 gives 14, up to 15000 gives 13,
     * up to 30000 gives 12, anything larger jumps to 8. The first bound is exclusive and the rest
     * inclusive, so 1500 gives 15 and 1501 gives 14; zero or negative radii give 16.
     */
    public static int cameraZoom(int radius) {

        if (radius < 500) {
            return 16;
        } else if (radius <= 1500) {
            return 15;
        } else if (radius <= 5000) {
            return 14;
        } else if (radius <= 15000) {
            return 13;
        } else if (radius <= 30000) {
            return 12;
        }

        return 8;
    }


    /**
     * 高德地图相机缩放取
     *
     * @param radius 范围半径
     * @return 缩放
     */

    public static int getAmapCameraZoom(int radius) {
        int mapPanelZoom;

        // Bounds are tested from largest down with strict greater-than, so a radius equal to a
        // bound lands one level closer: 5000 gives 14 while 5001 gives 12. Levels 3 and 13 are
        // never produced, and zero or negative radii give 20.
        if (radius > 5000000) {
            mapPanelZoom = 2;
        } else if (radius > 2000000) {
            mapPanelZoom = 4;
        } else if (radius > 1000000) {
            mapPanelZoom = 5;
        } else if (radius > 500000) {
            mapPanelZoom = 6;
        } else if (radius > 200000) {
            mapPanelZoom = 7;
        } else if (radius > 100000) {
            mapPanelZoom = 8;
        } else if (radius > 50000) {
            mapPanelZoom = 9;
        } else if (radius > 20000) {
            mapPanelZoom = 10;
        } else if (radius > 10000) {
            mapPanelZoom = 11;
        } else if (radius > 5000) {
            mapPanelZoom = 12;
        } else if (radius > 2000) {
            mapPanelZoom = 14;
        } else if (radius > 1000) {
            mapPanelZoom = 15;
        } else if (radius > 500) {
            mapPanelZoom = 16;
        } else if (radius > 200) {
            mapPanelZoom = 17;
        } else if (radius > 100) {
            mapPanelZoom = 18;
        } else if (radius > 50) {
            mapPanelZoom = 19;
        } else {
            mapPanelZoom = 20;
        }

        return mapPanelZoom;
    }

    /**
     * 谷歌地图相机缩放取值
     *
     * @param radius  范围半径
     * @param density 设备分辨率
     * @return 缩放
     */
    public static int getGmapCameraZoom(int radius, int density) {
        int mapPanelZoom;

        // Each bound is 156543.03392 halved once per level and multiplied by density; the first
        // bound radius exceeds gives the level, else 19. With density 1, radius 1000 misses
        // 1222.99 and passes 611.50, giving 8; with density 2 the bounds double, so it passes only
        // at level 9. Density 0 makes every bound 0, so any positive radius gives 0.
        if (radius > 156543.03392 * density) {
            mapPanelZoom = 0;
        } else if (radius > 78271.51696 * density) {
            mapPanelZoom = 1;
        } else if (radius > 39135.75848 * density) {
            mapPanelZoom = 2;
        } else if (radius > 19567.87924 * density) {
            mapPanelZoom = 3;
        } else if (radius > 9783.93962 * density) {
            mapPanelZoom = 4;
        } else if (radius > 4891.96981 * density) {
            mapPanelZoom = 5;
        } else if (radius > 2445.98490 * density) {
            mapPanelZoom = 6;
        } else if (radius > 1222.99245 * density) {
            mapPanelZoom = 7;
        } else if (radius > 611.49622 * density) {
            mapPanelZoom = 8;
        } else if (radius > 305.74811 * density) {
            mapPanelZoom = 9;
        } else if (radius > 152.87405 * density) {
            mapPanelZoom = 10;
        } else if (radius > 76.43702 * density) {
            mapPanelZoom = 11;
        } else if (radius > 38.21851 * density) {
            mapPanelZoom = 12;
        } else if (radius > 19.10925 * density) {
            mapPanelZoom = 13;
        } else if (radius > 9.55462 * density) {
            mapPanelZoom = 14;
        } else if (radius > 4.77731 * density) {
            mapPanelZoom = 15;
        } else if (radius > 2.38865 * density) {
            mapPanelZoom = 16;
        } else if (radius > 1.19432 * density) {
            mapPanelZoom = 17;
        } else if (radius > 0.59716 * density) {
            mapPanelZoom = 18;
        } else {
            mapPanelZoom = 19;
        }

        return mapPanelZoom;
    }


    /**
     * 高德地图轨迹绘制缩放等级
     *
     * @param zoom 缩放等级
     * @return 缩放级别
     */
    public static int getAmapScale(int zoom) {
        // Reverses getAmapCameraZoom by returning the band's lower radius bound, so radius 3000
        // gives zoom 14 and back 2000. The starting 1000 serves zoom 15, whose case is empty, and
        // any zoom outside 2 to 20; zooms 3 and 4 share 2000000, 13 and 14 share 2000.
        int razio = 1000;

        switch (zoom) {
            case 2:
                razio = 5000000;
                break;
            case 3:
            case 4:
                razio = 2000000;
                break;
            case 5:
                razio = 1000000;
                break;
            case 6:
                razio = 500000;
                break;
            case 7:
                razio = 200000;
                break;
            case 8:
                razio = 100000;
                break;
            case 9:
                razio = 50000;
                break;
            case 10:
                razio = 20000;
                break;
            case 11:
                razio = 10000;
                break;
            case 12:
                razio = 5000;
                break;
            case 13:
            case 14:
                razio = 2000;
                break;
            case 15:
                break;
            case 16:
                razio = 500;
                break;
            case 17:
                razio = 200;
                break;
            case 18:
                razio = 100;
                break;
            case 19:
                razio = 50;
                break;
            case 20:
                razio = 20;
                break;
            default:
                break;
        }

        return razio;
    }


    public static int getBdmapScale(int zoom) {
        // For zooms 1 to 17 the value is 2 to the power 18 minus zoom, e.g. zoom 10 gives 2^8 =
        // 256; every other zoom, including 0 and 18, keeps the starting 1.
        int razio = 1;

        switch (zoom) {
            case 1:
                razio = 131072;
                break;
            case 2:
                razio = 65536;
                break;
            case 3:
                razio = 32768;
                break;
            case 4:
                razio = 16384;
                break;
            case 5:
                razio = 8192;
                break;
            case 6:
                razio = 4096;
                break;
            case 7:
                razio = 2048;
                break;
            case 8:
                razio = 1024;
                break;
            case 9:
                razio = 512;
                break;
            case 10:
                razio = 256;
                break;
            case 11:
                razio = 128;
                break;
            case 12:
                razio = 64;
                break;
            case 13:
                razio = 32;
                break;
            case 14:
                razio = 16;
                break;
            case 15:
                razio = 8;
                break;
            case 16:
                razio = 4;
                break;
            case 17:
                razio = 2;
                break;
            default:
                break;
        }

        return razio;
    }


    /**
     * 谷歌地图缩放级别
     *
     * @param zoom 放大缩小
     * @return 实际精度
     */
    public static double getGmapScale(int zoom) {

        // Returns the per-level values that getGmapCameraZoom multiplies by density, each half the
        // previous, plus 0.29858 for level 19. The starting 19.10925 is level 13's value, reached
        // through the empty case 13 and also returned for any zoom outside 0 to 19.
        double razio = 19.10925;

        switch (zoom) {
            case 0:
                razio = 156543.03392;
                break;
            case 1:
                razio = 78271.51696;
                break;
            case 2:
                razio = 39135.75848;
                break;
            case 3:
                razio = 19567.87924;
                break;
            case 4:
                razio = 9783.93962;
                break;
            case 5:
                razio = 4891.96981;
                break;
            case 6:
                razio = 2445.98490;
                break;
            case 7:
                razio = 1222.99245;
                break;
            case 8:
                razio = 611.49622;
                break;
            case 9:
                razio = 305.74811;
                break;
            case 10:
                razio = 152.87405;
                break;
            case 11:
                razio = 76.43702;
                break;
            case 12:
                razio = 38.21851;
                break;
            case 13:
                break;
            case 14:
                razio = 9.55462;
                break;
            case 15:
                razio = 4.77731;
                break;
            case 16:
                razio = 2.38865;
                break;
            case 17:
                razio = 1.19432;
                break;
            case 18:
                razio = 0.59716;
                break;
            case 19:
                razio = 0.29858;
                break;
            default:
                break;
        }

        return razio;
    }


    ///是否是同天
    public static boolean isSameDate(Date date1, Date date2) {
        // Both dates are read through Calendars in the default time zone, so the answer can change
        // with the device zone. Year, month and day of month are chained, so a later match only
        // counts when the earlier ones held: 3 May and 3 June differ at the month.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean isSameMonth = isSameYear
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean isSameDate = isSameMonth
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);

        return isSameDate;
    }

    /**
     * AM_PM is read in the default time zone; hours 0 to 11 give true and 12 to 23 give false, so
     * 12:00 noon counts as afternoon.
     */
    public static boolean isAm(Date date) {
        GregorianCalendar ca = new GregorianCalendar();
        ca.setTime(date);

        int amOrPm = ca.get(GregorianCalendar.AM_PM);

        return amOrPm != Calendar.PM;
    }


    /*
     * 计算两地之间的距离(米)
     */
    public static double distance(double longitude1, double latitude1,
                                  double longitude2, double latitude2) {
        // Haversine distance on a sphere of radius Rad metres; each point is passed longitude
        // first. Two points one degree of latitude apart on one meridian give a = 0.0174533 rad, b
        // = 0, s = a, and 0.0174533 × 6378137 ≈ 111319 m.
        double Rad = 6378137;
        double radLat1 = latitude1 * Math.PI / 180.0;
        double radLat2 = latitude2 * Math.PI / 180.0;
        double a = radLat1 - radLat2;
        double b = (longitude1 - longitude2) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        s = s * Rad;
        return s;
    }

    // 1米 = 3.2808英尺
    public static double metreToFeet(double metre) {
        // The factor is a float literal widened to double; 100 m gives about 328.08 feet.
        return metre * 3.2808f;
    }


    /**
     * Up to 99999 the number is printed as is; up to 9999999 it is divided by 1000 with truncation
     * and suffixed k; above that divided by 1000000 and suffixed m. So 123456 gives 123k and
     * 12345678 gives 12m; negative values stay in the first branch.
     */
    public static String adjust(int dis) {
        if (dis <= 99999) {
            return String.valueOf(dis);
        }

        if (dis <= 9999999) {
            return String.valueOf(dis / 1000) + "k";
        }

        return String.valueOf(dis / 1000000) + "m";
    }


    public static double[] bd_encrypt(double gg_lat, double gg_lon) {
        // Takes latitude then longitude and returns {latitude, longitude}. With longitude as x and
        // latitude as y, the point goes to polar form, its radius is nudged by 0.00002·sin(y·x_pi)
        // and its angle by 0.000003·cos(x·x_pi), then it is shifted by 0.0065 in x and 0.006 in y.
        // For (0, 0), z is 0, giving {0.006, 0.0065}.
        double x = gg_lon, y = gg_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new double[]{bd_lat, bd_lon};
    }


    /**
     * The player must be in a state that accepts setDataSource, such as freshly created or reset.
     * The default alarm sound plays once on the music stream, only when that stream's volume is
     * non-zero; otherwise the player comes back with its source set but not prepared or started.
     * prepare blocks the calling thread, and setup errors reach the caller.
     */
    public static MediaPlayer ring(Context context, MediaPlayer mMediaPlayer) throws Exception, IOException {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mMediaPlayer.setDataSource(context, uri);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        }

        return mMediaPlayer;
    }

    /**
     * Pixel width of the default display from its DisplayMetrics; getScreenHeight reads the height
     * the same way.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }


    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * RGB_565 stores 2 bytes per pixel with no alpha; an inSampleSize of 2 decodes half the width
     * and height, a quarter of the pixels.
     */
    public static BitmapFactory.Options getOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * 按较长边缩小图片并按照图片方向旋转
     */
    public static Bitmap cutImg(String img, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, allocating no pixels.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(img, opts);

        // maxHeight must be non-zero, or the integer division below throws ArithmeticException.
        int h = opts.outHeight;
        int w = opts.outWidth;

        // The longer side is divided by maxHeight and truncated. E.g. 4000x3000 with 800 gives 5,
        // which the decoder rounds down to a power of two, 4. Images under maxHeight on both sides
        // give 0, which decodes at full size.
        int base = h > w ? h / maxHeight : w / maxHeight;

        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        opts.inSampleSize = base;
        // Must be cleared, or the second decode would again read only bounds and return no bitmap.
        opts.inJustDecodeBounds = false;


        Bitmap bm = BitmapFactory.decodeFile(img, opts);
        // A missing or undecodable image gives no bitmap.
        if (bm == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.reset();
        // Rotation in degrees comes from FileUtils.readPictureDegree for the same path.
        matrix.setRotate(FileUtils.readPictureDegree(img));

        // With filtering on, the rotation is applied with smoothing, and the result is sized to
        // the rotated bounds, so a 90 degree turn swaps width and height.
        return Bitmap.createBitmap(
                bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

    }

}
