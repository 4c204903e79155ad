package com.zenroto.spparty.frame.editor.hdnew.DraggableView;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A photo laid over the frame: its bitmap, and in matrix where it is drawn (place, scale and turn).
 */
public class DraggableBitmap {

    final Bitmap bitmap;
    /**
     * Maps bitmap pixels to view pixels; it stays identity until the photo is added to a view.
     */
    final Matrix matrix = new Matrix();

    public DraggableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
