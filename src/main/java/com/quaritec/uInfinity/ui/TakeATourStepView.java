/*
 * Renders one step of a take-a-tour sequence as a content image over a glow background. The
 * constructor only stores the context and the chair parameter, and initView must be called
 * afterwards to inflate the given layout and decode both images into bitmaps. The step image comes
 * from the general array when no parameter was given, from the luxe array for chair OS848, and
 * from the plain array otherwise. Each bitmap is kept in its ImageView's tag so that freeBitmap
 * can recycle it.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;

public class TakeATourStepView extends LinearLayout{
	private Context mContext;
	
	/**
	 * Each array has five entries, so tourPageIndex in initView must be 0 to 4.
	 */
	private static final int[] STEP_IMG_RES_ARRAY = {
		R.drawable.take_a_tour_step_1,
		R.drawable.take_a_tour_step_2,
		R.drawable.take_a_tour_step_3,
		R.drawable.take_a_tour_step_4,
		R.drawable.take_a_tour_step_5,
	};
	
	private static final int[] STEP_IMG_RES_ARRAY_LUXE = {	
		R.drawable.take_a_tour_step_1_luxe,
		R.drawable.take_a_tour_step_2,
		R.drawable.take_a_tour_step_3_luxe,
		R.drawable.take_a_tour_step_4_luxe,
		R.drawable.take_a_tour_step_5_luxe,
	};
	
	private static final int[] STEP_IMG_RES_ARRAY_GENERAL = {	
		R.drawable.take_a_tour_step_1_general,
		R.drawable.take_a_tour_step_2,
		R.drawable.take_a_tour_step_3_luxe,
		R.drawable.take_a_tour_step_4_luxe,
		R.drawable.take_a_tour_step_5_general,
	};
	
	private ImageView mBgImageView;
	private ImageView mContentImageView;
	private uInfinityComProtocol.uInfinityParameter muInfinityParameter;
	
	public TakeATourStepView(Context context, uInfinityComProtocol.uInfinityParameter stParameter) {
		super(context);
		mContext = context;
		muInfinityParameter = stParameter;
	}
	
	public void initView(int layoutId, int tourPageIndex) {
		LayoutInflater.from(mContext).inflate(layoutId, this, true);
		
		// Set image resource
		int resId = STEP_IMG_RES_ARRAY_GENERAL[tourPageIndex];
		
		if(muInfinityParameter != null)
		{
			if(muInfinityParameter.getChairId() == uInfinityComProtocolConstants.UINFINITY_CHAIRID.OS848)
			{
				resId = STEP_IMG_RES_ARRAY_LUXE[tourPageIndex];
			}
			else
			{
				resId = STEP_IMG_RES_ARRAY[tourPageIndex];
			}
		}
		
		Bitmap bitmap = BitmapHelper.decodeFromRes(mContext, resId);
		mContentImageView = (ImageView) findViewById(R.id.tour_content_image);
		mContentImageView.setImageBitmap(bitmap);
		// The tag keeps a reference to the decoded bitmap, because freeBitmap clears the image
		// before recycling it.
		mContentImageView.setTag(bitmap);
		
		bitmap = BitmapHelper.decodeFromRes(mContext, R.drawable.tour_page_glow_bg);
		mBgImageView = (ImageView) findViewById(R.id.tour_bg_img);
		mBgImageView.setImageBitmap(bitmap);
		mBgImageView.setTag(bitmap);
	}
	
	/**
	 * Needs initView to have run first, or both image views are still null. Each image is detached
	 * before recycle so the view never draws a recycled bitmap.
	 */
	public void freeBitmap() {
		mContentImageView.setImageBitmap(null);
		Bitmap bitmap = (Bitmap) mContentImageView.getTag();
		if (bitmap != null) {
			bitmap.recycle();
		}
		
		mBgImageView.setImageBitmap(null);
		Bitmap bgBitmap = (Bitmap) mBgImageView.getTag();
		if (bgBitmap != null) {
			bgBitmap.recycle();
		}
	}
}
