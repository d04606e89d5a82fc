/*
 * Builds a clickable welcome-menu button from an inflated layout, with a text label that can be
 * set from a string or a resource id. Its background is one of two drawables, chosen by whether
 * the button is in the upper or the lower position. The position is upper by default and is
 * applied both at construction and whenever it changes.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaritec.uInfinity.R;

public class WelcomeMenuBtn extends LinearLayout {
	private Context mContext;

	private TextView mBtnTextView;
	/**
	 * Defaults to true so that the constructor applies the upper background before any caller sets
	 * a position.
	 */
	private boolean mIsTopPosition = true;

	public WelcomeMenuBtn(Context context) {
		this(context, null);
	}

	public WelcomeMenuBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	private void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.view_welcome_menu_btn, this, true);

		mBtnTextView = (TextView) findViewById(R.id.welcome_menu_btn_text);

		setClickable(true);
		setUpBackground();
	}

	public void setButtonText(String textString) {
		mBtnTextView.setText(textString);
	}

	public void setButtonText(int resId) {
		mBtnTextView.setText(resId);
	}

	/**
	 * Set the button background position
	 *
	 * @param isTopPosition true for upper, false for lower
	 */
	public void setIsTopPosition(boolean isTopPosition) {
		mIsTopPosition = isTopPosition;
		// The background is reapplied at once, so a position change shows without any further
		// call.
		setUpBackground();
	}

	private void setUpBackground() {
		setBackgroundResource(mIsTopPosition ? R.drawable.welcome_menu_btn_upper_bg :
				R.drawable.welcome_menu_btn_lower_bg);
	}
}
