/*
 * A three-step level indicator with a button. While the control is marked selected, each click on
 * the button advances the level and relights the low, mid and high images as a filling bar. While
 * it is not selected, a click leaves the level alone but still schedules a report. Reports go
 * through one shared Runnable on a Handler that is removed and re-posted on every click, so a
 * burst of clicks yields a single onSelect call carrying the id and the level ordinal. Each image
 * and button drawable comes in an enabled and a disabled variant, chosen from the button's enabled
 * state.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;

public class AdjustmentImageControl extends LinearLayout implements View.OnClickListener {

	public enum ImageLevel {
		LOW,
		MID,
		HIGH,
	}
	
    /**
     * Delays in milliseconds before the listener is told: the longer one after a click that
     * changed the level, the shorter one after a click on an unselected control.
     */
    private static int ON_CHOICE_CHANGE_DELAY = 500;
    private static int ON_SELECT_DELAY = 200;

    private Context mContext;

    private View mControlBtn;
    private ImageView mLowImageView;
    private ImageView mMidImageView;
    private ImageView mHighImageView;
    private TextView mBtnTextView;
    private ImageView mBtnImageView;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    private Handler mHandler = new Handler();
    /**
     * When true, clicks step the level; when false, clicks only schedule a report of the current
     * level.
     */
    private boolean mIsSelected = true;
    /**
     * Sent as the first onSelect argument; set through setId.
     */
    private int mId = 0;
    private ImageLevel mImageLevel;
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener;
    /**
     * Any value other than 3 makes the click cycle skip LOW.
     */
    private int mNumOfLevel = 3;

    public AdjustmentImageControl(Context context) {
        this(context, null);
    }

    public AdjustmentImageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Must be set before initView, which passes it to setImageLevel; a null level would make
        // that switch throw.
        mImageLevel = ImageLevel.LOW;
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER);
        LayoutInflater.from(mContext).inflate(R.layout.view_adjustment_image_control, this, true);
        mLowImageView = (ImageView) findViewById(R.id.adjustment_control_img_low);
        mMidImageView = (ImageView) findViewById(R.id.adjustment_control_img_mid);
        mHighImageView = (ImageView) findViewById(R.id.adjustment_control_img_high);
        mControlBtn = findViewById(R.id.adjustment_control_button);
        mBtnTextView = (TextView) findViewById(R.id.adjustment_control_btn_text);
        mBtnImageView = (ImageView) findViewById(R.id.adjustment_control_button_img);
        mControlBtn.setOnClickListener(this);
        setImageLevel(mImageLevel);
    }

    /**
     * Lights the images cumulatively: LOW lights low, MID lights low and mid, and HIGH lights all
     * three. With two levels, MID lights only mid, since low is hidden then.
     */
    public void setImageLevel(ImageLevel imageLevel) {
        switch (imageLevel) {
            case LOW :
                setIsLowImgOn(true);
                setIsMidImgOn(false);
                setIsHignImgOn(false);
                break;
            case MID :
                if(mNumOfLevel == 2) {
                    setIsLowImgOn(false);
                    setIsHignImgOn(false);
                } else {
                    setIsLowImgOn(true);
                    setIsHignImgOn(false);
                }
                setIsMidImgOn(true);
                break;
            case HIGH :
                setIsLowImgOn(true);
                setIsMidImgOn(true);
                setIsHignImgOn(true);
                break;
        }
        mImageLevel = imageLevel;
    }

    /**
     * Each image setter picks the on or off drawable in its enabled or disabled form from the
     * button's current enabled state, so it must run after any change to that state for the change
     * to show.
     */
    private void setIsLowImgOn(boolean isOn) {
    		if(mControlBtn.isEnabled()){
    		mLowImageView.setImageResource(isOn
    				? R.drawable.adjustment_control_img_low_on
    				: R.drawable.adjustment_control_img_low_off);
    		}else{
    			mLowImageView.setImageResource(isOn
        				? R.drawable.adjustment_control_img_low_on_disabled
        				: R.drawable.adjustment_control_img_low_off_disabled);
    		}
    }

    private void setIsMidImgOn(boolean isOn) {
    		if(mControlBtn.isEnabled()){
    			mMidImageView.setImageResource(isOn
    					? R.drawable.adjustment_control_img_mid_on
    							: R.drawable.adjustment_control_img_mid_off);
    		}else{
    			mMidImageView.setImageResource(isOn
    					? R.drawable.adjustment_control_img_mid_on_disabled
    					: R.drawable.adjustment_control_img_mid_off_disabled);
    		}
    	
    }

    private void setIsHignImgOn(boolean isOn) {
    		if(mControlBtn.isEnabled()){
    			mHighImageView.setImageResource(isOn
    					? R.drawable.adjustment_control_img_high_on
    							: R.drawable.adjustment_control_img_high_off);
    		}else{
    			mHighImageView.setImageResource(isOn
    					? R.drawable.adjustment_control_img_high_on_disabled
    					: R.drawable.adjustment_control_img_high_off_disabled);
    		}
    }

    @Override
    public void onClick(View v) {
        if(v == mControlBtn) {
            if (mIsSelected) {
                // Steps through the enum ordinals and wraps: with three levels the cycle is
                // LOW(0), MID(1), HIGH(2), then 0 again. With two levels the wrap to 0 becomes 1,
                // so HIGH(2) goes to MID and the cycle is MID, HIGH.
                int nextImageLevelOrdinal =  (mImageLevel.ordinal() + 1) % ImageLevel.values().length;
                if (mNumOfLevel != 3 && nextImageLevelOrdinal == 0) {
					nextImageLevelOrdinal = 1;
				}
                mImageLevel = ImageLevel.values()[nextImageLevelOrdinal];
                setImageLevel(mImageLevel);
                // Removing before re-posting restarts the delay, so only the last of several quick
                // clicks reaches the listener.
                mHandler.removeCallbacks(mOnSelectedRunnable);
                mHandler.postDelayed(mOnSelectedRunnable, ON_CHOICE_CHANGE_DELAY);
            } else {
                // No level change here; the current level is reported after the shorter delay.
                mHandler.removeCallbacks(mOnSelectedRunnable);
                mHandler.postDelayed(mOnSelectedRunnable, ON_SELECT_DELAY);
            }
        }
    }

    public void setBtnText(String text) {
        mBtnTextView.setText(text);
    }

    public void setBtnText(int strId) {
        mBtnTextView.setText(strId);
    }

    /**
     * The selected look depends on whether the button is enabled, while an unselected button is
     * always dim. The flag also decides what onClick does.
     */
    public void setBtnIsSelected(boolean isSelected) {
        if(isSelected) {
            mBtnImageView.setImageResource(mControlBtn.isEnabled() ? R.drawable.adjustment_control_btn : R.drawable.adjustment_control_btn_disabled);
            mBtnTextView.setTextColor(getResources().getColor(mControlBtn.isEnabled() ? R.color.adjustment_control_btn_text : R.color.adjustment_control_btn_text_dim));
        } else {
            mBtnImageView.setImageResource(R.drawable.adjustment_control_btn_unselected);
            mBtnTextView.setTextColor(getResources().getColor(R.color.adjustment_control_btn_text_dim));
        }
        mIsSelected = isSelected;
    }

    /**
     * Stores the id only in mId, which is sent with each onSelect; it is not passed on to the View
     * superclass.
     */
    @Override
    public void setId(int id) {
        mId = id;
    }

    public void setAdjustmentControlChangedListener(AdjustmentControlChangedListener adjustmentControlChangedListener) {
        mAdjustmentControlChangedListener = adjustmentControlChangedListener;
    }

    private Runnable mOnSelectedRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending copy, so one delay yields one callback.
            mHandler.removeCallbacks(mOnSelectedRunnable);
            if(mAdjustmentControlChangedListener != null) {
                mAdjustmentControlChangedListener.onSelect(mId, mImageLevel.ordinal());
            }
        }
    };

	public void setNumOfLevel(int numOfLevel) {
		mNumOfLevel = numOfLevel;
		// Any value up to 2 hides the low image (INVISIBLE keeps its space) and resets the level
		// to MID.
		if(numOfLevel <= 2) {
			mLowImageView.setVisibility(View.INVISIBLE);
			mImageLevel = ImageLevel.MID;
			setImageLevel(mImageLevel);
		} else {
			mLowImageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Maps 0, 1 and 2 to LOW, MID and HIGH; any other ordinal gives null.
	 */
	public static ImageLevel getImageLevelFromOrdinal(int ordinal){
		ImageLevel imageLevel = null;
		switch (ordinal) {
		case 0:
			imageLevel = ImageLevel.LOW;
			break;
		case 1:
			imageLevel = ImageLevel.MID;
			break;
		case 2: 
			imageLevel = ImageLevel.HIGH;
			break;
		}
		return imageLevel;
	}

	public void setBtnEnabled(boolean enabled) {
		// Does nothing when the state is unchanged.
		if(mControlBtn.isEnabled() == enabled){
    		return;
    	}
		mControlBtn.setEnabled(enabled);
    		mBtnImageView.setImageResource(enabled
    				? (mIsSelected ? R.drawable.adjustment_control_btn : R.drawable.adjustment_control_btn_unselected)
    				: R.drawable.adjustment_control_btn_disabled);
		if(enabled && mIsSelected) {
			mBtnTextView.setTextColor(getResources().getColor(R.color.adjustment_control_btn_text));
		}else{
			mBtnTextView.setTextColor(getResources().getColor(R.color.adjustment_control_btn_text_dim));
		}
		// Runs after setEnabled because the image setters read the button's enabled state to
		// choose the disabled drawables.
		setImageLevel(mImageLevel);
	}
	
	
}
