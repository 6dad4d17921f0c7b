/*
 * Exercises the park-photo flow from the main screen. The custom-picture layout opens
 * TakePictureDialogFragment, whose list picks camera, gallery or clear. The host plays the camera
 * or gallery by writing a JPEG and delivering RESULT_OK. A wheel dialog then sets the floor, with
 * a typed entry from its last position. Saving stores the tag in Persist and shows it on the main
 * screen; the full-screen PhotoActivity closes on a touch release. Clearing empties the stored
 * photo, and a typed floor of five characters leaves the tag hidden.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.zalsano.autolocator.ui.PhotoActivity;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Persist;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class PhotoTest extends AppTest {

    /** The camera app: writes a photo where the app asked for it and returns. */
    private void camera(Activity main, Intent request) throws Exception {
        // The capture request names its output file in EXTRA_OUTPUT. Only that Uri's last path
        // segment is reused; the file goes into a pic folder on external storage, or into
        // filesDir/pic when the external one is not a directory.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File dir = new File(Environment.getExternalStorageDirectory(), "pic");
        if (!new File(dir, output.getLastPathSegment()).getParentFile().isDirectory()) {
            dir = new File(app.getFilesDir(), "pic");
        }
        // A blank 1600x1200 RGB image is encoded as JPEG under the file name the app asked for, so
        // it has a real picture to load.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, output.getLastPathSegment()));
        // The camera result carries no data intent, as the app reads back the file it named
        // itself.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        host.pump();
    }

    private Fragment photoDialog(Activity main) {
        main.findViewById(R.id.compass_disconnected_costom_pic_layout).performClick();
        host.pump();
        // The dialog lives in the framework FragmentManager, not the support one, and is found by
        // its tag.
        return main.getFragmentManager().findFragmentByTag("TakePictureDialogFragment");
    }

    /** Picks an entry of the photo source list: 0 camera, 1 gallery, 2 clear. */
    private void source(Fragment dialog, int which) {
        ((DialogFragment) dialog).getDialog().findViewById(R.id.rl_select_Photo).performClick();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both set to which; no row view is passed.
        sources.getListView().performItemClick(null, which, which);
        host.pump();
    }

    @Test
    public void aCameraPhotoWithAFloorFromTheWheelIsSavedShownFullScreenAndCleared() throws Exception {
        host.parked(48.8566, 2.3522);
        MainTabActivity main = (MainTabActivity) host.start(MainTabActivity.class);
        Fragment dialog = photoDialog(main);
        source(dialog, 0);
        // The last intent the app sent out is the camera request made by the pick above.
        Intent request = host.system.get(host.system.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        camera(main, request);

        Dialog wheelDialog = ShadowDialog.getLatestDialog();
        // Turning the wheel to index 1 is what yields the B2 tag asserted below.
        TimerTest.turn((WheelPicker) wheelDialog.findViewById(R.id.floorPicker), 1);
        wheelDialog.findViewById(R.id.tv_confirm).performClick();
        // The save button belongs to the picture dialog, not to the wheel dialog that was just
        // confirmed.
        View sheet = ((DialogFragment) dialog).getDialog().findViewById(R.id.btn_save);
        sheet.performClick();
        host.pump();

        assertEquals("B2", Persist.getInstance().getCache().getString(LocatorConstant.CONFIG_PARK_PHOTO_TAG, ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_photo).getVisibility());
        assertEquals("B2", ((TextView) main.findViewById(R.id.tv_photo_tag)).getText().toString());

        main.findViewById(R.id.rl_photo).performClick();
        Activity photo = host.pump();
        assertTrue(photo instanceof PhotoActivity);
        assertEquals("B2", ((TextView) photo.findViewById(R.id.tv_tag)).getText().toString());
        assertNotNull(((ImageView) photo.findViewById(R.id.iv_photo)).getDrawable());
        // A touch release at 0,0 is enough to close the full-screen photo and return to the main
        // screen.
        photo.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(main, host.pump());

        // Entry 2 clears the photo, and the picture dialog is opened anew for it.
        source(photoDialog(main), 2);
        assertEquals("", Persist.getInstance().getCache().getString(LocatorConstant.CONFIG_PARK_PHOTO, ""));
        assertEquals(View.GONE, main.findViewById(R.id.toggle_photo).getVisibility());
    }

    /** Picks a photo in the gallery app, then types this floor. */
    private void galleryWithTypedFloor(Activity main, Fragment dialog, String floor) throws Exception {
        source(dialog, 1);
        // The gallery request is checked by its data Uri, the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, host.system.get(host.system.size() - 1).getData());
        File picture = new File(app.getFilesDir(), "gallery.jpg");
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // The result's data is a file Uri to a freshly written 600x400 JPEG, standing as the
        // picked image.
        shadowOf(main).receiveResult(host.system.get(host.system.size() - 1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        host.pump();
        Dialog wheelDialog = ShadowDialog.getLatestDialog();
        WheelPicker wheel = wheelDialog.findViewById(R.id.floorPicker);
        // Turning to getMaxValue selects the wheel's last entry, and confirming that entry opens
        // the text dialog read next.
        TimerTest.turn(wheel, wheel.getMaxValue());
        wheelDialog.findViewById(R.id.tv_confirm).performClick();
        AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.et)).setText(floor);
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aGalleryPhotoTakesATypedFloorOfAtMostFourCharacters() throws Exception {
        host.parked(48.8566, 2.3522);
        MainTabActivity main = (MainTabActivity) host.start(MainTabActivity.class);
        Fragment dialog = photoDialog(main);
        // The tag view is taken once, because both gallery picks below go through the same picture
        // dialog.
        TextView tag = ((DialogFragment) dialog).getDialog().findViewById(R.id.tv_tag);
        // "Roof5" has five characters and leaves the tag gone, while "Roof" below has four and is
        // shown, so the limit is four.
        galleryWithTypedFloor(main, dialog, "Roof5");
        assertEquals(View.GONE, tag.getVisibility());
        galleryWithTypedFloor(main, dialog, "Roof");
        assertEquals("Roof", tag.getText().toString());
    }
}
