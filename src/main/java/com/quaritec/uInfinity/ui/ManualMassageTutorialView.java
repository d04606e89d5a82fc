/*
 * Shows one page of the manual-massage tutorial: initView inflates the given layout into this view
 * and fills its background and content images with bitmaps chosen by step and by whether
 * uInfinityProgramConstants reports a luxe chair. Each decoded bitmap is also stored as the tag of
 * its ImageView, and freeBitmap reads those tags back to recycle the bitmaps, so initView must run
 * before freeBitmap.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class ManualMassageTutorialView extends LinearLayout {
    private Context mContext;

    /**
     * Background images for steps 0 to 2 on non-luxe chairs; every array here has three entries,
     * so step must be 0, 1 or 2.
     */
    private static final int[] STEP_IMG_RES_ARRAY = {
            R.drawable.manual_massage_tutorial_1,
            R.drawable.manual_massage_tutorial_2,
            R.drawable.tour_page_bg,
    };

    private static final int[] STEP_IMG_RES_ARRAY_LUXE = {
            R.drawable.tour_page_bg,
            R.drawable.tour_page_bg,
            R.drawable.tour_page_bg,
    };

    private static final int[] STEP_IMG_TUT_RES_ARRAY_LUXE = {
            R.drawable.manual_massage_tutorial_1_luxe,
            R.drawable.manual_massage_tutorial_2_luxe,
            R.drawable.manual_massage_tutorial_3_luxe,
    };

    private ImageView mBgImageView, mContentImageView;

    public ManualMassageTutorialView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Step indexes the arrays directly; on a non-luxe chair only step 2 sets the content image, so
     * steps 0 and 1 keep whatever the layout supplies there.
     */
    public void initView(int layoutId, int step) {
        LayoutInflater.from(mContext).inflate(layoutId, this, true);
        mContentImageView = (ImageView) findViewById(R.id.manual_massage_tutorial_content_image);
        mBgImageView = (ImageView) findViewById(R.id.tour_bg_img);

        if(uInfinityProgramConstants.getIsLuxeChair()){
            Bitmap bmTour = BitmapHelper.decodeFromRes(mContext, STEP_IMG_RES_ARRAY_LUXE[step]);
            mBgImageView.setImageBitmap(bmTour);
            // The tag keeps a reference to the bitmap so freeBitmap can recycle it later.
            mBgImageView.setTag(bmTour);

            Bitmap bm = BitmapHelper.decodeFromRes(mContext, STEP_IMG_TUT_RES_ARRAY_LUXE[step]);
            mContentImageView.setImageBitmap(bm);
            mContentImageView.setTag(bm);
        }else {
            Bitmap bmTourTmp = BitmapHelper.decodeFromRes(mContext, STEP_IMG_RES_ARRAY[step]);
            mBgImageView.setImageBitmap(bmTourTmp);
            mBgImageView.setTag(bmTourTmp);

            if (step == 2) {
                Bitmap bmTour = BitmapHelper.decodeFromRes(mContext, R.drawable.manual_massage_tutorial_3);
                mContentImageView.setImageBitmap(bmTour);
                mContentImageView.setTag(bmTour);
            }
        }
    }

    public void freeBitmap() {
        // Each bitmap is detached from its view before it is recycled, so the view never draws a
        // recycled bitmap; the null check skips views where initView stored no bitmap, such as the
        // content image on non-luxe steps 0 and 1.
        mContentImageView.setImageBitmap(null);
        Bitmap lastTmp = (Bitmap)mContentImageView.getTag();
        if(lastTmp != null){
            lastTmp.recycle();
        }

        mBgImageView.setImageBitmap(null);
        lastTmp = (Bitmap)mBgImageView.getTag();
        if(lastTmp != null){
            lastTmp.recycle();
        }
    }
}
