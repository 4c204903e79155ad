package com.zenroto.spparty.frame.editor.hdnew.Constants;

import com.zenroto.spparty.frame.editor.hdnew.R;

/**
 * The frame picker returns an index into imageGallery, so reordering it changes which frame each
 * index means.
 */
public class Constant {

    /**
     * The ten frames the editor offers, by drawable id.
     */
    public static int[] imageGallery = {R.drawable.frame0, R.drawable.frame1, R.drawable.frame2,
            R.drawable.frame3, R.drawable.frame4, R.drawable.frame5, R.drawable.frame6,
            R.drawable.frame7, R.drawable.frame8, R.drawable.frame9};
}
