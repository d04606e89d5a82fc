/*
 * Shows a tutorial screen before stretch mode starts: a background image plus a content image,
 * chosen by whether the chair is a Luxe chair. Each decoded bitmap is kept in its view's tag so
 * onDestroy can free it. Leaving is only possible through the top-panel back or home buttons,
 * because the system back key is ignored.
 */
package com.quaritec.uInfinity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.util.BitmapHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

/**
 * stretch模式开始前的教程提示页
 */
public class StretchStartTutorialActivity extends CommonActivity implements View.OnClickListener {

	private ImageView mBgImageView;
	private ImageView mContentImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stretch_start_tutorial);
		initView();
	}

	//init view
	private void initView() {
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);

		Bitmap bg = BitmapHelper.decodeFromRes(getApplicationContext(),
				R.drawable.tour_page_bg);
		mBgImageView = (ImageView)findViewById(R.id.tour_bg_img);
		mBgImageView.setImageBitmap(bg);
		// The bitmap is stored as the tag so onDestroy can find and free it after the activity is
		// torn down.
		mBgImageView.setTag(bg);

		Bitmap content_img = null;
		// The Luxe chair gets its own step-one image; every other chair uses take_a_tour_step_1.
		if(uInfinityProgramConstants.getIsLuxeChair()){
			content_img = BitmapHelper.decodeFromRes(getApplicationContext(),
					R.drawable.take_a_tour_step_1_luxe);
		}else{
			content_img = BitmapHelper.decodeFromRes(getApplicationContext(),
					R.drawable.take_a_tour_step_1);
		}
		mContentImageView = (ImageView)findViewById(R.id.tour_content_image);
		mContentImageView.setImageBitmap(content_img);
		mContentImageView.setTag(content_img);

	}

	/**
	 * Frees both bitmaps that initView stored as view tags.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		freeBitmap((Bitmap) mBgImageView.getTag());
		freeBitmap((Bitmap) mContentImageView.getTag());
	}

	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		}
	}

	/**
	 * Left empty so the hardware back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}
}
