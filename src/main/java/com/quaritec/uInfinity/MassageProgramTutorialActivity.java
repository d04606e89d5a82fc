package com.quaritec.uInfinity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.util.BitmapHelper;

/**
 * One-page tutorial screen. Done opens the program list and closes this screen, and the back key
 * is ignored, so Done is the only way out.
 */
public class MassageProgramTutorialActivity extends CommonActivity implements View.OnClickListener{
    private ImageView mBgImageView;
    private ImageView mContentImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Set the content view to the layout
        setContentView(R.layout.activity_massage_program_tutorial);
        initView();
    }

    private void initView(){
        // Show / hide top panel button(s)
        setTopPanelDoneBtnVisible(true);
        setTopPanelIsAllowShowBanner(false);

        // Load the background bitmap and set it to the background view
        Bitmap bgBitmap = BitmapHelper.decodeFromRes(this.getApplicationContext(), R.drawable.tour_page_bg);
        mBgImageView = (ImageView) findViewById(R.id.tour_bg_img);
        // Both bitmaps are decoded here and stored in the view tags, because onDestroy frees them
        // by reading the tags back.
        mBgImageView.setImageBitmap(bgBitmap);
        // Save the image instance to its tag, for clean up on destroy
        mBgImageView.setTag(bgBitmap);

        // Load the content bitmap and set it to the content view
        Bitmap contentBitmap = BitmapHelper.decodeFromRes(this.getApplicationContext(), R.drawable.after_pairing_tut);
        mContentImageView = (ImageView) findViewById(R.id.tour_content_image);
        mContentImageView.setImageBitmap(contentBitmap);
        // Save the image instance to its tag for clean up on destroy
        mContentImageView.setTag(contentBitmap);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The tags must still hold the Bitmaps set in initView, or these casts fail.
        freeBitmap((Bitmap)mBgImageView.getTag());
        freeBitmap((Bitmap)mContentImageView.getTag());
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.top_panel_done_btn){
            Intent intent = new Intent(MassageProgramTutorialActivity.this, MassageProgramListActivity.class);
            // finish() after startActivity keeps the tutorial out of the back stack, so going back
            // from the list does not return here.
            startActivity(intent);
            // Finish self
            finish();
        }
    }

    // Disable the back button
    @Override
    public void onBackPressed(){

    }
}
