/*
 * Decodes the picture of the intent's Uri into bitmap and lets the user turn and crop it. Done
 * reports the saved file's path through MenuActivityHelper.cropImgPath, not through the result
 * intent. bitmap and crop are the shared state: rotation replaces bitmap and turns crop with it,
 * touches rewrite crop, and showCrop maps crop onto the yellow overlay frame.
 */
package com.zenroto.spparty.frame.editor.hdnew.CropLibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenroto.spparty.frame.editor.hdnew.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picture of the intent's data Uri. Rotate turns it 90 degrees, a drag over it sets the
 * crop rectangle, and Done writes the turned, cropped picture in the crop folder.
 */
public class CropRotateImageActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    private ImageView cropImage;
    private Bitmap bitmap;
    /**
     * The part of bitmap that Done keeps, in the bitmap's pixels.
     */
    private Rect crop;
    /**
     * Drawn in the view's overlay, so it sits over the picture. Its bounds are view pixels, set by
     * showCrop.
     */
    private final GradientDrawable cropFrame = new GradientDrawable();
    /**
     * Bitmap pixel where the current touch went down; each later move spans crop from this corner.
     */
    private int startX, startY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_rotate);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            Toast.makeText(this, "The picture could not be loaded.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The crop starts as the whole picture, so Done without a drag keeps all of it.
        crop = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        cropImage = findViewById(R.id.cropImage);
        cropImage.setImageBitmap(bitmap);
        cropImage.setOnTouchListener(this);
        cropFrame.setStroke(3, Color.YELLOW);
        cropImage.getOverlay().add(cropFrame);
        // The picture's place in the view is known once the view is laid out.
        cropImage.post(new Runnable() {
            @Override
            public void run() {
                showCrop();
            }
        });
        findViewById(R.id.rotateBtn).setOnClickListener(this);
        findViewById(R.id.doneBtn).setOnClickListener(this);
    }

    private void showCrop() {
        RectF shown = new RectF(crop);
        // The image matrix takes bitmap pixels to view pixels, so the frame follows the view's
        // scaling and centring.
        cropImage.getImageMatrix().mapRect(shown);
        cropFrame.setBounds(Math.round(shown.left), Math.round(shown.top), Math.round(shown.right), Math.round(shown.bottom));
        cropImage.invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Matrix inverse = new Matrix();
        // The inverse brings the touch back to bitmap pixels, the space crop is kept in.
        cropImage.getImageMatrix().invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        // Clamping to the bitmap's size keeps crop within it for createBitmap on Done. A touch
        // left of the picture counts as column 0.
        int x = Math.max(0, Math.min(bitmap.getWidth(), Math.round(point[0])));
        int y = Math.max(0, Math.min(bitmap.getHeight(), Math.round(point[1])));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = x;
            startY = y;
        } else if (x != startX && y != startY) {
            crop.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
            showCrop();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rotateBtn) {
            Matrix turn = new Matrix();
            turn.setRotate(90);
            // Read before bitmap is replaced, because the turned picture is this many pixels wide.
            // For a 100×60 picture, crop (10, 20)-(50, 40) becomes (20, 10)-(40, 50) in the 60×100
            // one.
            int height = bitmap.getHeight();
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height, turn, true);
            // The crop rectangle turns with the picture: (x, y) goes to (height - y, x).
            crop.set(height - crop.bottom, crop.left, height - crop.top, crop.right);
            cropImage.setImageBitmap(bitmap);
            showCrop();
        } else {
            File folder = MenuActivityHelper.getCropFolder(this);
            folder.mkdirs();
            File file = new File(folder, "crop_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height())
                        .compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                Toast.makeText(this, "The picture could not be saved.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The result carries only RESULT_OK; the path travels in the helper's static field.
            MenuActivityHelper.cropImgPath = file.getAbsolutePath();
            setResult(RESULT_OK);
            finish();
        }
    }
}
