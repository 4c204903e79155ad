/*
 * Drives the editor end to end under Robolectric. Each test starts it through the launch intent,
 * answers its result requests with receiveResult, and checks views, toasts, dialogs and written
 * files. addPhoto chains the helpers: pickAndCrop answers the gallery request (201), checks the
 * crop request (202) and presses Done. addPhoto then returns that result to the editor and polls
 * until the photo list grows. Photos and matrices are read by reflection from DraggableImageView's
 * private fields bitmaps and matrix, so renaming them breaks these tests.
 */
package com.zenroto.spparty.frame.editor.hdnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenroto.spparty.frame.editor.hdnew.ActivitiesWork.ImageFramesActivity;
import com.zenroto.spparty.frame.editor.hdnew.ActivitiesWork.ImageSettingActivity;
import com.zenroto.spparty.frame.editor.hdnew.Constants.Constant;
import com.zenroto.spparty.frame.editor.hdnew.CropLibrary.CropRotateImageActivity;
import com.zenroto.spparty.frame.editor.hdnew.CropLibrary.MenuActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the editor as the launcher starts it, and plays the other apps (gallery, camera) for it. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** The README's start command runs this one. */
    @Test
    public void launcherShowsAFrameAtScreenSizeAndTheBanner() throws Exception {
        ImageSettingActivity editor = startEditor();
        // The top-left pixel of the shown frame identifies which gallery frame is up. The loop
        // finds its index and throws ArrayIndexOutOfBoundsException if no gallery frame matches.
        int shownColor = shown(editor, R.id.canvasImage).getPixel(0, 0);
        assertFrame(editor, shownColor);
        int frame = 0;
        while (frameColor(editor, frame) != shownColor) {
            frame++;
        }
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ADD).getVisibility());
        System.out.println("The editor came up from the launcher with frame " + frame);
    }

    @Test
    public void bannerIsGoneWithoutNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the editor must hide the banner entirely, GONE rather than
        // INVISIBLE.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(View.GONE, startEditor().findViewById(R.id.ADD).getVisibility());
    }

    @Test
    public void pickedFrameIsShownAndStaysWhenPhotosAreCleared() throws Exception {
        ImageSettingActivity editor = startEditor();
        editor.findViewById(R.id.categoryBtn).performClick();
        // The frame button asks for a result with request code 4, and its intent is used to build
        // the picker screen directly.
        IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(4, request.requestCode);
        ImageFramesActivity frames = Robolectric.buildActivity(ImageFramesActivity.class, request.intent).setup().get();
        ((ViewGroup) frames.findViewById(R.id.framesGrid)).getChildAt(3).performClick();
        assertEquals("3", shadowOf(frames).getResultIntent().getStringExtra("result"));
        // Passing the picker's code and intent back to the editor does what the system would on
        // return. The editor must then show frame 3 in both views.
        shadowOf(editor).receiveResult(request.intent, shadowOf(frames).getResultCode(), shadowOf(frames).getResultIntent());
        int frameColor = frameColor(editor, 3);
        assertFrame(editor, frameColor);

        addPhoto(editor, Color.BLUE);
        editor.findViewById(R.id.clearBtn).performClick();
        assertEquals("First Select Image", ShadowToast.getTextOfLatestToast());
        // (160, 150) lies on the photo fitted to the view, so this touch selects it for the next
        // Clear; the negative answer then keeps it.
        touch(editor.findViewById(R.id.canvasImage), MotionEvent.ACTION_DOWN, 160, 150);
        editor.findViewById(R.id.clearBtn).performClick();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, photos(editor).size());
        editor.findViewById(R.id.clearBtn).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, photos(editor).size());
        assertFrame(editor, frameColor);
        editor.findViewById(R.id.saveBtn).performClick();
        assertEquals("First Set Image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragMovesTheTouchedPhotoOnlyAndTwoFingersScaleAndTurnIt() throws Exception {
        ImageSettingActivity editor = startEditor();
        addPhoto(editor, Color.RED);
        addPhoto(editor, Color.BLUE);
        View canvas = editor.findViewById(R.id.canvasImage);
        // Both photos are fitted to the same place, so the touch selects the topmost, the later
        // blue one. The move by (30, 40) shifts only that one.
        touch(canvas, MotionEvent.ACTION_DOWN, 160, 150);
        touch(canvas, MotionEvent.ACTION_MOVE, 190, 190);
        float[] under = {0, 0}, moved = {0, 0}, side = {1, 0};
        // Photo 0's origin stays put, so the offset between the two mapped origins is exactly the
        // drag.
        matrix(editor, 0).mapPoints(under);
        matrix(editor, 1).mapPoints(moved);
        assertEquals(under[0] + 30, moved[0], 0.01);
        assertEquals(under[1] + 40, moved[1], 0.01);

        // Fingers 100 px apart side by side, then 200 px apart one above the other: the photo, fitted
        // at 3.2 times its size, is twice that and turned a quarter.
        canvas.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 140, 190, 240, 190));
        // POINTER_DOWN reset the finger count to 0, so this move only records middle (190, 190),
        // span 100 and angle 0. The next move, with span 200 and angle 90 about the same middle,
        // applies scale 2 and the turn.
        canvas.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 140, 190, 240, 190));
        canvas.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 190, 90, 190, 290));
        // mapVectors leaves out translation, so the unit x vector shows scale and turn alone: 3.2
        // doubled and turned a quarter gives (0, 6.4).
        matrix(editor, 1).mapVectors(side);
        assertEquals(0, side[0], 0.01);
        assertEquals(2 * 3.2, side[1], 0.01);
    }

    @Test
    public void galleryPhotoIsCroppedOntoTheFrame() throws Exception {
        // A second editor in the same process adds photos too.
        addPhoto(startEditor(), Color.RED);
        ImageSettingActivity editor = startEditor();
        addPhoto(editor, Color.RED);
        // The second editor must hold only its own photo, so photos added in the first do not
        // carry over; savebool must then be true.
        assertEquals(1, photos(editor).size());
        assertTrue(editor.savebool);
    }

    @Test
    public void cameraShotGoesToTheCropScreen() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        ImageSettingActivity editor = startEditor();
        // Registers an app that answers ACTION_IMAGE_CAPTURE, so the package manager resolves the
        // camera intent.
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        editor.findViewById(R.id.cameraBtn).performClick();
        IntentForResult shot = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(200, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 40×30 green PNG to the Uri the editor named in EXTRA_OUTPUT, as a camera app
        // would, then returns RESULT_OK with no data intent.
        writePicture(editor.getContentResolver().openOutputStream(output), Color.GREEN, 40, 30);
        shadowOf(editor).receiveResult(shot.intent, Activity.RESULT_OK, null);

        IntentForResult cropRequest = shadowOf(editor).getNextStartedActivityForResult();
        // The editor must pass that same Uri on to the crop screen.
        assertEquals(output, cropRequest.intent.getData());
        CropRotateImageActivity crop = Robolectric.buildActivity(CropRotateImageActivity.class, cropRequest.intent).setup().get();
        // (20, 15) is the middle of the 40×30 shot, so the crop screen shows what the camera
        // wrote.
        assertEquals(Color.GREEN, shown(crop, R.id.cropImage).getPixel(20, 15));
    }

    @Test
    public void rotateAndDragGiveTheTurnedCroppedPicture() throws Exception {
        Intent intent = new Intent().setData(pictureFile(Color.RED, 100, 60));
        CropRotateImageActivity crop = Robolectric.buildActivity(CropRotateImageActivity.class, intent).setup().get();
        crop.findViewById(R.id.rotateBtn).performClick();
        ImageView image = crop.findViewById(R.id.cropImage);
        // From (10, 20) to (50, 80) of the turned picture, which is 60 wide and 100 high.
        float[] corners = {10, 20, 50, 80};
        // Mapping bitmap points through the image matrix gives the view positions to touch,
        // whatever fit scaling the layout applied.
        image.getImageMatrix().mapPoints(corners);
        touch(image, MotionEvent.ACTION_DOWN, corners[0], corners[1]);
        touch(image, MotionEvent.ACTION_MOVE, corners[2], corners[3]);
        crop.findViewById(R.id.doneBtn).performClick();
        Bitmap written = BitmapFactory.decodeFile(MenuActivityHelper.getCropImgPath());
        // The drag spans 50 - 10 = 40 columns and 80 - 20 = 60 rows of the turned picture, so that
        // is the size written.
        assertEquals(40, written.getWidth());
        assertEquals(60, written.getHeight());
    }

    @Test
    public void unreadableCropFileBringsTheErrorAlert() throws Exception {
        ImageSettingActivity editor = startEditor();
        // After pickAndCrop the crop file exists but holds text, so decoding fails once the crop
        // result reaches the editor.
        IntentForResult cropRequest = pickAndCrop(editor, Color.RED);
        try (FileOutputStream out = new FileOutputStream(MenuActivityHelper.getCropImgPath())) {
            out.write("not a picture".getBytes());
        }
        shadowOf(editor).receiveResult(cropRequest.intent, Activity.RESULT_OK, null);
        // The alert comes only after the background load, so the test polls for it.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveWritesTheFrameOverThePhotos() throws Exception {
        ImageSettingActivity editor = startEditor();
        addPhoto(editor, Color.BLUE);
        editor.findViewById(R.id.saveBtn).performClick();
        assertEquals("Image Saved Successfully..!", ShadowToast.getTextOfLatestToast());
        // Save must write exactly one file under the app's Pictures/Frames folder, where
        // SaveImageToStorage puts it.
        File[] saved = new File(editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Frames").listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved picture's left edge at mid height must match the background view's top-left
        // pixel, and its centre must be close to pure blue.
        assertEquals(shown(editor, R.id.bgImageView).getPixel(0, 0), picture.getPixel(1, picture.getHeight() / 2));
        int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        assertTrue(Color.blue(middle) > 240 && Color.red(middle) < 16 && Color.green(middle) < 16);
    }

    /**
     * Resolves the launcher activity from the launch intent instead of naming a class, so the cast
     * fails if the launcher is not the editor.
     */
    static ImageSettingActivity startEditor() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (ImageSettingActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    static int frameColor(Activity activity, int frame) {
        // Decodes the gallery drawable and takes its top-left pixel as that frame's fingerprint.
        return BitmapFactory.decodeResource(activity.getResources(), Constant.imageGallery[frame]).getPixel(0, 0);
    }

    static void assertFrame(ImageSettingActivity editor, int frameColor) {
        for (int view : new int[]{R.id.canvasImage, R.id.bgImageView}) {
            // The canvas and the background view must each hold the frame at 320×470 with the
            // fingerprint pixel.
            Bitmap frame = shown(editor, view);
            assertEquals(320, frame.getWidth());
            assertEquals(470, frame.getHeight());
            assertEquals(frameColor, frame.getPixel(0, 0));
        }
    }

    static Bitmap shown(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    static void writePicture(OutputStream out, int color, int width, int height) throws IOException {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Closes the stream, so each caller hands over a fresh one it no longer needs.
        out.close();
    }

    static Uri pictureFile(int color, int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + System.nanoTime() + ".png");
        writePicture(new FileOutputStream(file), color, width, height);
        return Uri.fromFile(file);
    }

    /** Gallery, a picture of one colour from the picker, and Done on the crop screen; returns its request. */
    static IntentForResult pickAndCrop(ImageSettingActivity editor, int color) throws IOException {
        // The gallery button must ask for a picture with request code 201.
        editor.findViewById(R.id.phonegalleryBtn).performClick();
        IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(201, picker.requestCode);
        Uri picture = pictureFile(color, 100, 100);
        // Answers the picker with the file Uri. The editor must then start the crop screen, code
        // 202, on that same Uri.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        IntentForResult cropRequest = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(202, cropRequest.requestCode);
        assertEquals(picture, cropRequest.intent.getData());
        CropRotateImageActivity crop = Robolectric.buildActivity(CropRotateImageActivity.class, cropRequest.intent).setup().get();
        // Done without a drag writes the whole picture and records its path in MenuActivityHelper.
        crop.findViewById(R.id.doneBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return cropRequest;
    }

    static void addPhoto(ImageSettingActivity editor, int color) throws IOException {
        int before = photos(editor).size();
        // Delivers the crop screen's RESULT_OK under the crop request. The photo arrives
        // asynchronously, so waitFor polls for it.
        shadowOf(editor).receiveResult(pickAndCrop(editor, color).intent, Activity.RESULT_OK, null);
        waitFor(() -> photos(editor).size() > before);
    }

    static List<?> photos(ImageSettingActivity editor) {
        return ReflectionHelpers.getField(editor.findViewById(R.id.canvasImage), "bitmaps");
    }

    static Matrix matrix(ImageSettingActivity editor, int photo) {
        return ReflectionHelpers.getField(photos(editor).get(photo), "matrix");
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] places = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer 0 keeps id 0. The caller's POINTER_DOWN packs index 1 into the action bits,
        // meaning the second finger came down.
        fingers[1].id = 1;
        places[0].x = x0;
        places[0].y = y0;
        places[1].x = x1;
        places[1].y = y1;
        return MotionEvent.obtain(0, 0, action, 2, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void answerDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits a bounded time for ImageLoader's threads and the main looper. */
    static void waitFor(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms, about five seconds. The assert below fails the test if the
        // condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
