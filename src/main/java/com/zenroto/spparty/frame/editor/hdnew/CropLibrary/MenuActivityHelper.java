package com.zenroto.spparty.frame.editor.hdnew.CropLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class MenuActivityHelper {

    /**
     * The file that the crop screen wrote since the crop folder was last emptied, or null.
     */
    static String cropImgPath;

    /**
     * The folder, in the app's own storage, where the crop screen writes its pictures.
     */
    static File getCropFolder(Context context) {
        return new File(context.getFilesDir(), "crop");
    }

    public static void deleteFolder(Context context) {
        // A missing folder gives null from listFiles and is skipped; only files directly inside
        // are removed.
        File[] files = getCropFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // Cleared with the files so it never names a removed file.
        cropImgPath = null;
    }

    public static void callGalleryApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The picker's answer comes back to this activity's onActivityResult under request code
        // 201.
        activity.startActivityForResult(intent, 201);
    }

    public static String getCropImgPath() {
        return cropImgPath;
    }
}
