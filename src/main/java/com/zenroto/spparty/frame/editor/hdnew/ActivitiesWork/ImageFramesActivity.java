/*
 * Fills a grid with one tappable image per gallery drawable and finishes on the first tap.
 * onCreate stores each image's position as its view tag, and onClick reads that tag back as the
 * result.
 */
package com.zenroto.spparty.frame.editor.hdnew.ActivitiesWork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.zenroto.spparty.frame.editor.hdnew.Constants.Constant;
import com.zenroto.spparty.frame.editor.hdnew.R;

/**
 * Shows the frames of Constant.imageGallery. A tapped frame is returned as its index, a String in
 * the "result" extra.
 */
public class ImageFramesActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frames);
        GridLayout grid = findViewById(R.id.framesGrid);
        // Each cell gets an equal share of the screen width. With 1080 px and 3 columns a cell is
        // 360 px wide and, below, 540 px high.
        int width = getResources().getDisplayMetrics().widthPixels / grid.getColumnCount();
        for (int i = 0; i < Constant.imageGallery.length; i++) {
            ImageView frame = new ImageView(this);
            frame.setImageResource(Constant.imageGallery[i]);
            frame.setPadding(4, 4, 4, 4);
            // The Integer index set here is what onClick turns into the result string.
            frame.setTag(i);
            frame.setOnClickListener(this);
            grid.addView(frame, width, width * 3 / 2);
        }
    }

    @Override
    public void onClick(View v) {
        setResult(RESULT_OK, new Intent().putExtra("result", String.valueOf(v.getTag())));
        finish();
    }
}
