package com.zenroto.spparty.frame.editor.hdnew.Constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImageToStorage {

    /**
     * Writes the picture under a new name in a folder of its own inside the app's pictures folder,
     * and tells the media scanner about it. Throws when the file cannot be written.
     */
    public static void saveReal(Bitmap bitmap, Context context) throws IOException {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Frames");
        // An existing folder is fine; if it cannot be made, createTempFile below throws.
        folder.mkdirs();
        // createTempFile puts a new unique part between prefix and suffix, so saves never
        // overwrite one another.
        File file = File.createTempFile("Frame_", ".png", folder);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress reports failure only by returning false, so that is turned into an
            // exception here.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not write " + file);
            }
        }
        // The scan runs after the stream is closed, so it sees the whole file.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
