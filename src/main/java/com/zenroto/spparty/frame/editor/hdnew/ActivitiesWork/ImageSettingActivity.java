/*
 * Lets the user lay photos over a full-screen background image and save the combined picture. A
 * background is picked at random in onCreate, or chosen later through ImageFramesActivity (request
 * 4). It is drawn into both canvasImage and bgImageView. Camera (200) and gallery (201) results
 * both go through CropRotateImageActivity (202), and the cropped file is loaded with ImageLoader
 * and added as an overlay on canvasImage. Saving brings bgImageView to the front and snapshots
 * canvasLayout's drawing cache into SaveImageToStorage, but only once savebool has been set by an
 * added overlay. An AdMob banner and interstitial and the StartApp SDK are set up alongside.
 */
package com.zenroto.spparty.frame.editor.hdnew.ActivitiesWork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zenroto.spparty.frame.editor.hdnew.Constants.Constant;
import com.zenroto.spparty.frame.editor.hdnew.Constants.SaveImageToStorage;
import com.zenroto.spparty.frame.editor.hdnew.CropLibrary.CropRotateImageActivity;
import com.zenroto.spparty.frame.editor.hdnew.CropLibrary.MenuActivityHelper;
import com.zenroto.spparty.frame.editor.hdnew.CropLibrary.PhotoConstant;
import com.zenroto.spparty.frame.editor.hdnew.DraggableView.DraggableBitmap;
import com.zenroto.spparty.frame.editor.hdnew.DraggableView.DraggableImageView;
import com.zenroto.spparty.frame.editor.hdnew.R;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class ImageSettingActivity extends Activity implements View.OnClickListener {

    /**
     * The three views are static so the static showvisible and showInvisible can reach them
     * without an instance; they are assigned in onCreate, so those methods must not run before it.
     */
    private static DraggableImageView canvasImage;
    private static ImageView bgImageView;
    private static RelativeLayout canvasLayout;
    /**
     * Holds the last snapshot taken by saveImage; onDestroy resets the views only when this is
     * non-null.
     */
    public Bitmap final_bitmap;
    private ImageView categoryBtn, cameraBtn, phonegalleryBtn, saveBtn, clearBtn;
    /**
     * Filled in onCreate and used to scale every background to exactly the screen size, without
     * keeping aspect ratio: a 1000x1500 resource on a 1080x1920 screen becomes 1080x1920.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * The current scaled background; removeImage puts this back into both views after clearing the
     * overlays.
     */
    private Bitmap frameBgBitmap;
    /**
     * Maps the running counter nextKey to the value returned by canvasImage.addOverlayBitmap for
     * each photo added.
     */
    private HashMap<Integer, Integer> replaceMap = new HashMap<Integer, Integer>();
    private boolean anyChange = false;
    /**
     * Gates the save button: set true in the crop callback after an overlay is added, and set
     * false again by removeImage.
     */
    public boolean savebool = false;
    private int nextKey = 0;
    /**
     * The output location handed to the camera app; read back when request 200 returns.
     */
    private Uri mCurrentPhotoUri;
    private InterstitialAd mInterstitialAd;
    private RelativeLayout ADD;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flag are requested before super.onCreate and
        // setContentView, because requestWindowFeature must come before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        // ImageLoader must be initialized here, before the loadImage call made for request 202.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        StartAppSDK.init(ImageSettingActivity.this, getString(R.string.accountID), getString(R.string.appID));
        setContentView(R.layout.image_changingactivity);

        // Runs after setContentView because it looks up ad_view and ADD in the inflated layout.
        adsCollection();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;


        canvasImage = findViewById(R.id.canvasImage);
        bgImageView = findViewById(R.id.bgImageView);
        canvasLayout = findViewById(R.id.canvasLayout);
        try {
            initialValue();
            // decodeResource returns null when the resource can't be decoded, so the background is
            // scaled and shown only when a bitmap came back.
            if (frameBgBitmap != null) {
                frameBgBitmap = Bitmap.createScaledBitmap(frameBgBitmap, screenWidth, screenHeight, true);
                canvasImage.setImageBitmap(frameBgBitmap);
                bgImageView.setImageBitmap(frameBgBitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Puts the draggable layer above the plain background copy; the save path later reverses
        // this order.
        canvasImage.bringToFront();

        cameraBtn = findViewById(R.id.cameraBtn);
        phonegalleryBtn = findViewById(R.id.phonegalleryBtn);
        categoryBtn = findViewById(R.id.categoryBtn);
        saveBtn = findViewById(R.id.saveBtn);
        clearBtn = findViewById(R.id.clearBtn);

        cameraBtn.setOnClickListener(this);
        phonegalleryBtn.setOnClickListener(this);
        categoryBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
    }

    /**
     * Picks an index in [0, length) of Constant.imageGallery, e.g. 0 to 9 for ten entries. It
     * stores the decoded bitmap in frameBgBitmap and also returns it.
     */
    private Bitmap initialValue() throws IOException {

        frameBgBitmap = BitmapFactory.decodeResource(ImageSettingActivity.this.getResources(),
                Constant.imageGallery[new Random().nextInt(Constant.imageGallery.length)]);
        return frameBgBitmap;
    }

    /**
     * Raises bgImageView above canvasImage and invalidates the parent so the new stacking order is
     * redrawn.
     */
    public static void showvisible(Context cxt) {
        bgImageView.bringToFront();
        canvasLayout.invalidate();
    }

    /**
     * Restores canvasImage to the top and redraws, undoing showvisible.
     */
    public static void showInvisible(Context cxt) {
        canvasImage.bringToFront();
        canvasLayout.invalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cameraBtn: { //Camera Button

                // MenuActivityHelper.deleteFolder runs before each new capture or pick, ahead of
                // the crop step that follows.
                MenuActivityHelper.deleteFolder(this);
                dispatchTakePictureIntent();
                break;
            }
            case R.id.phonegalleryBtn: {//Gallery Button

                MenuActivityHelper.deleteFolder(this);
                MenuActivityHelper.callGalleryApp(this);
                break;
            }
            case R.id.categoryBtn: { //Background images
                // The chosen background comes back in onActivityResult under request code 4.
                startActivityForResult(new Intent(ImageSettingActivity.this, ImageFramesActivity.class), 4);
                break;
            }
            case R.id.clearBtn: { //Clear Button
                // The confirmation dialog opens only when ActiveBitmap() returns 0; any other
                // value shows the toast instead.
                if (canvasImage.ActiveBitmap() == 0) {
                    removeImage();
                } else {
                    Toasty.error(ImageSettingActivity.this, "First Select Image", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.saveBtn: {//Save Button
                if (savebool) {
                    // bgImageView is raised before the snapshot, so the captured drawing cache
                    // shows that layer on top. The interstitial is then shown, or requested if
                    // none is loaded yet.
                    bgImageView.bringToFront();
                    canvasLayout.invalidate();
                    saveImage();
                    showInterstitial();
                } else {
                    Toasty.error(ImageSettingActivity.this, "First Set Image", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, so cancelled picks, captures and crops leave the screen
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {


                case 4://Background Gallery Images

                    if (data != null) {
                        // The picker returns the gallery index as a string extra, so "3" selects
                        // Constant.imageGallery[3].
                        int result = Integer.valueOf(data.getStringExtra("result"));
                        // Both views drop their old bitmap and drawing cache before the new
                        // background is decoded and scaled.
                        canvasImage.setImageBitmap(null);
                        canvasImage.destroyDrawingCache();
                        bgImageView.setImageBitmap(null);
                        bgImageView.destroyDrawingCache();
                        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ImageSettingActivity.this.getResources(), Constant.imageGallery[result]), screenWidth, screenHeight, true);
                        canvasImage.setImageBitmap(bitmap);
                        bgImageView.setImageBitmap(bitmap);
                        frameBgBitmap = bitmap;
                        // Puts the draggable layer back above bgImageView, in case a save had
                        // raised bgImageView.
                        canvasImage.bringToFront();
                        anyChange = true;
                    }
                    break;

                case 200: { //Camera Images
                    try {
                        // If no output URI was recorded, the thrown exception is only logged and
                        // no crop starts.
                        if (mCurrentPhotoUri == null) {
                            throw new Exception();
                        }
                        Intent mIntent = new Intent(this, CropRotateImageActivity.class);
                        mIntent.setData(mCurrentPhotoUri);
                        startActivityForResult(mIntent, 202);

                    } catch (Exception e) {
                        Log.v("", e.toString());
                    }
                    break;
                }
                case 201: { //GALLERY Images

                    // The gallery result intent is reused: its class is switched to the crop
                    // activity, so the picked URI travels on as its data.
                    if (data != null && data.getData() != null) {
                        data.setClass(this, CropRotateImageActivity.class);
                        startActivityForResult(data, 202);
                    }
                    break;
                }
                case 202: {
                    String mImgPath = null;
                    String uriPicture = MenuActivityHelper.getCropImgPath();
                    if (uriPicture != null) {
                        mImgPath = Uri.parse("file:///" + uriPicture).toString();
                    }
                    if (mImgPath != null) {
                        // Loading is asynchronous; the overlay is added only in onLoadingComplete.
                        ImageLoader.getInstance().loadImage(mImgPath, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // A failed decode shows the PhotoConstant error alert and adds
                                // nothing.
                                PhotoConstant.errorAlert(ImageSettingActivity.this);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                DraggableBitmap addBitmap = new DraggableBitmap(loadedImage);
                                // Adds the photo only if nextKey has no entry yet. The photo is
                                // then kept under key nextKey, and nextKey moves on.
                                if (!replaceMap.containsKey(nextKey)) {
                                    replaceMap.put(nextKey, canvasImage.addOverlayBitmap(addBitmap));
                                    nextKey++;
                                    anyChange = true;
                                    savebool = true;
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    private void removeImage() {
        // Asks for confirmation first; Cancel closes the dialog without changing anything.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setTitle("Remove Image!");

        alertDialogBuilder
                .setMessage("Are you sure to want to remove selected image?")
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The reset runs only when a background exists to fall back to. It
                                // removes every overlay, puts the background back into both views
                                // and turns saving off again.
                                if (frameBgBitmap != null) {
                                    canvasImage.removeAll();
                                    bgImageView.setImageBitmap(null);
                                    bgImageView.destroyDrawingCache();
                                    canvasImage.setImageBitmap(frameBgBitmap);
                                    bgImageView.setImageBitmap(frameBgBitmap);
                                    // The map is emptied but nextKey is not reset, so later keys
                                    // keep counting from where they were.
                                    replaceMap = new HashMap<>();
                                    savebool = false;
                                }
                            }
                        })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void saveImage() {
        try {
            // The cache is enabled just long enough to read it. createBitmap copies it, so the
            // snapshot outlives the disabled cache.
            canvasLayout.setDrawingCacheEnabled(true);
            final_bitmap = Bitmap.createBitmap(canvasLayout.getDrawingCache());
            canvasLayout.setDrawingCacheEnabled(false);
            SaveImageToStorage.saveReal(final_bitmap, ImageSettingActivity.this);
            Toasty.success(ImageSettingActivity.this, "Image Saved Successfully..!", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toasty.error(ImageSettingActivity.this, "Error!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing unless some app can handle ACTION_IMAGE_CAPTURE. If the temp file can't be
     * created, photoFile stays null and no camera is started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {

            }

            if (photoFile != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        takePictureIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        mCurrentPhotoUri = FileProvider.getUriForFile(this,
                                "com.zenroto.spparty.frame.editor.hdnew.provider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
                        // The camera writes to EXTRA_OUTPUT, so the image is found through
                        // mCurrentPhotoUri when request 200 returns, not through the result data.
                        startActivityForResult(takePictureIntent, 200);
                    } else {
                        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mCurrentPhotoUri = FileProvider.getUriForFile(this,
                                "com.zenroto.spparty.frame.editor.hdnew.provider",
                                photoFile);
                        // Below API 24 the camera is given a plain file URI built from the same
                        // temp file.
                        mCurrentPhotoUri = Uri.fromFile(photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
                        startActivityForResult(takePictureIntent, 200);
                    }
                } catch (Exception e) {
                    // Failures here are swallowed, so no camera is started and mCurrentPhotoUri
                    // may keep its old value.
                }
            }
        }
    }

    /**
     * The prefix is a yyyyMMdd_HHmmss stamp, and createTempFile adds random characters, so two
     * captures in the same second still get distinct files. If getExternalFilesDir returns null,
     * createTempFile falls back to the default temp directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                timeStamp,      /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is destroyed with the activity.
        if (adView != null) {
            adView.destroy();
        }
        // After a save, the views are pointed at the saved snapshot and the overlay map is cleared
        // before a garbage collection is requested.
        if (final_bitmap!=null) {
            canvasImage.removeAll();
            bgImageView.setImageBitmap(null);
            bgImageView.destroyDrawingCache();
            canvasImage.setImageBitmap(final_bitmap);
            bgImageView.setImageBitmap(final_bitmap);
            replaceMap = new HashMap<>();
            System.gc();
        }
    }

    private void adsCollection() {
        // Sets up the interstitial and banner. The listener reloads the interstitial when it
        // closes, so the next save can show a fresh one.
        MobileAds.initialize(ImageSettingActivity.this, getString(R.string.appIDbanner));
        mInterstitialAd = new InterstitialAd(ImageSettingActivity.this);
        mInterstitialAd.setAdUnitId(getString(R.string.adMobInter));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        ADD = findViewById(R.id.ADD);
        // The banner still loads either way; only the ADD container's visibility depends on
        // connectivity.
        if (isOnline()) {
            ADD.setVisibility(View.VISIBLE);
        } else {
            ADD.setVisibility(View.GONE);
        }
    }

    private void requestNewInterstitial() {
        // Skips the request while one is loading or already loaded, so repeated saves don't stack
        // ad requests.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    private void showInterstitial() {
        // If nothing is loaded yet, this save shows no ad and a load is started for a later save.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            requestNewInterstitial();
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, such as with no connection at all, counts as offline; connecting
        // counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner's resume and pause follow the activity's own lifecycle callbacks.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the banner here stops its activity while this screen is in the background.
        if (adView != null) {
            adView.pause();
        }
    }
}
