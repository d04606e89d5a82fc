/*
 * A choice selector: a button steps a highlight through up to four text slots, and the chosen
 * level is reported to a listener after a short delay. setLayoutMode picks which of four
 * sub-layouts is shown and must come first. setChoices reads that mode to find the slot TextViews
 * and fills the choices right-aligned into the last slots. The level is a slot index from 0 to 3,
 * not an index into the choices array. Clicks re-post one shared Runnable on a Handler, so a burst
 * of clicks gives a single onSelect call. The selected flag sets both the click behaviour and
 * whether the texts are bright or dim.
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

public class AdjustmentTextControl extends LinearLayout implements View.OnClickListener {
	/**
	 * Delays in milliseconds: the longer one after a click that moved the highlight, the shorter
	 * one after a click on an unselected control.
	 */
	private static int ON_CHOICE_CHANGE_DELAY = 300;
    private static int ON_SELECT_DELAY = 200;
    public enum LayoutMode {
		FUNCTION_HEAD,
		FUNCTION_FOOT,
		FUNCTION_AIR,
		FUNCTION_BACK,
	}
	
    private Context mContext;
    
    private View mControlBtn;
    private TextView mBtnTextView;
    private ImageView mBtnImageView;
    private Handler mHandler = new Handler();
    /**
     * Read by setTextSelected for colours and by onClick for behaviour; setBtnIsSelected updates
     * it before repainting.
     */
    private boolean mIsControlSelected = true;
    private int mId = 0;
    /**
     * Slot index from 0 to 3 of the highlighted text. setChoices sets it to the first filled slot,
     * and it is reported as is to the listener.
     */
    private int mSelectedLevel;
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener;
    /**
     * Length of the last array given to setChoices; decides which leading slots onClick skips.
     */
    private int mNumOfChoice;
    private TextView mChoiceText1;
    private TextView mChoiceText2;
    private TextView mChoiceText3;
    private TextView mChoiceText4;
    /**
     * Null until setLayoutMode is called; setChoices switches on it and would throw on null.
     */
    private LayoutMode mLayoutMode;

    public AdjustmentTextControl(Context context) {
        this(context, null);
    }

    public AdjustmentTextControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * The choice TextViews are not looked up here; setChoices finds them for the current layout
     * mode.
     */
    private void initView() {
		setGravity(Gravity.CENTER);
		LayoutInflater.from(mContext).inflate(R.layout.view_adjustment_text_control, this, true);
		mControlBtn = findViewById(R.id.adjustment_control_button);
		mBtnTextView = (TextView) findViewById(R.id.adjustment_control_btn_text);
		mBtnImageView = (ImageView) findViewById(R.id.adjustment_control_button_img);
		mControlBtn.setOnClickListener(this);
    }

    public void setBtnText(String text) {
        mBtnTextView.setText(text);
    }

    public void setBtnText(int strId) {
        mBtnTextView.setText(strId);
    }

    public void setBtnIsSelected(boolean isSelected) {
    	// Set first because setSelectedLevel, through setTextSelected, reads it to pick bright or
    	// dim colours.
    	mIsControlSelected = isSelected;
        if(isSelected) {
            mBtnImageView.setImageResource(mControlBtn.isEnabled() ? R.drawable.adjustment_control_btn : R.drawable.adjustment_control_btn_disabled);
            mBtnTextView.setTextColor(getResources().getColor(mControlBtn.isEnabled() ? R.color.adjustment_control_btn_text : R.color.adjustment_control_btn_text_dim));
            // Repaints the choice texts in the colours that match the new selected state.
            setSelectedLevel(mSelectedLevel);
        } else {
        	if(mControlBtn.isEnabled()){
        		mBtnImageView.setImageResource(R.drawable.adjustment_control_btn_unselected);
        		mBtnTextView.setTextColor(getResources().getColor(R.color.adjustment_control_btn_text_dim));
        		setSelectedLevel(mSelectedLevel);
        	}else{
        		setBtnEnabled(false);
        	}
        }
        
    }

    @Override
    public void setId(int id) {
        // Stores the id only in mId, which is sent with each onSelect; it is not passed on to the
        // View superclass.
        mId = id;
    }

    public void setAdjustmentControlChangedListener(AdjustmentControlChangedListener adjustmentControlChangedListener) {
        mAdjustmentControlChangedListener = adjustmentControlChangedListener;
    }

    /**
     * Fills the slots from the end. Two choices go to slots 3 and 4 (levels 2 and 3), three go to
     * slots 2 to 4 (levels 1 to 3), and four fill every slot (levels 0 to 3). The starting level
     * is the first filled slot, but colours are not repainted here; setSelectedLevel or
     * setBtnIsSelected does that. In head, foot and back modes, a length outside 2 to 4 still
     * looks up the views but leaves texts, visibility and level unchanged.
     */
    public void setChoices(String[] choices) {
        mNumOfChoice = choices.length;
        switch (mLayoutMode) {
		case FUNCTION_HEAD:
			mChoiceText1 = (TextView) findViewById(R.id.adjustment_control_head_text_1);
			mChoiceText2 = (TextView) findViewById(R.id.adjustment_control_head_text_2);
			mChoiceText3 = (TextView) findViewById(R.id.adjustment_control_head_text_3);
			mChoiceText4 = (TextView) findViewById(R.id.adjustment_control_head_text_4);
			if(mNumOfChoice == 2) {
	            mChoiceText1.setVisibility(View.INVISIBLE);
	            mChoiceText2.setVisibility(View.INVISIBLE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText3.setText(choices[0]);
	            mChoiceText4.setText(choices[1]);
	            // 2 is the index of slot 3, the first slot filled when there are two choices.
	            mSelectedLevel = 2;
	        } else if(mNumOfChoice == 3) {
	            mChoiceText1.setVisibility(View.INVISIBLE);
	            mChoiceText2.setVisibility(View.VISIBLE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText2.setText(choices[0]);
	            mChoiceText3.setText(choices[1]);
	            mChoiceText4.setText(choices[2]);
	            mSelectedLevel = 1;
	        } else if(mNumOfChoice == 4) {
	            mChoiceText1.setVisibility(View.VISIBLE);
	            mChoiceText2.setVisibility(View.VISIBLE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText1.setText(choices[0]);
	            mChoiceText2.setText(choices[1]);
	            mChoiceText3.setText(choices[2]);
	            mChoiceText4.setText(choices[3]);
	            mSelectedLevel = 0;
	        }
			break;
		case FUNCTION_FOOT:
			mChoiceText1 = (TextView) findViewById(R.id.adjustment_control_foot_text_1);
			mChoiceText2 = (TextView) findViewById(R.id.adjustment_control_foot_text_2);
			mChoiceText3 = (TextView) findViewById(R.id.adjustment_control_foot_text_3);
			mChoiceText4 = (TextView) findViewById(R.id.adjustment_control_foot_text_4);
			if(mNumOfChoice == 2) {
	            mChoiceText1.setVisibility(View.INVISIBLE);
	            mChoiceText2.setVisibility(View.INVISIBLE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText3.setText(choices[0]);
	            mChoiceText4.setText(choices[1]);
	            mSelectedLevel = 2;
	        } else if(mNumOfChoice == 3) {
	            mChoiceText1.setVisibility(View.INVISIBLE);
	            mChoiceText2.setVisibility(View.VISIBLE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText2.setText(choices[0]);
	            mChoiceText3.setText(choices[1]);
	            mChoiceText4.setText(choices[2]);
	            mSelectedLevel = 1;
	        } else if(mNumOfChoice == 4) {
	            mChoiceText1.setVisibility(View.VISIBLE);
	            mChoiceText2.setVisibility(View.VISIBLE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText1.setText(choices[0]);
	            mChoiceText2.setText(choices[1]);
	            mChoiceText3.setText(choices[2]);
	            mChoiceText4.setText(choices[3]);
	            mSelectedLevel = 0;
	        }
			break;
		// Air mode has only two text views, kept as slots 3 and 4, and always takes the first two
		// choices, so the array needs at least two entries. Slots 1 and 2 keep whatever views they
		// held before, null on a first call, and setTextSelected skips null.
		case FUNCTION_AIR:
			mChoiceText3 = (TextView) findViewById(R.id.adjustment_control_air_text_1);
			mChoiceText4 = (TextView) findViewById(R.id.adjustment_control_air_text_2);
            mChoiceText3.setVisibility(View.VISIBLE);
            mChoiceText4.setVisibility(View.VISIBLE);
            mChoiceText3.setText(choices[0]);
            mChoiceText4.setText(choices[1]);
            mSelectedLevel = 2;
			break;
		case FUNCTION_BACK:
			mChoiceText1 = (TextView) findViewById(R.id.adjustment_control_back_text_1);
			mChoiceText2 = (TextView) findViewById(R.id.adjustment_control_back_text_2);
			mChoiceText3 = (TextView) findViewById(R.id.adjustment_control_back_text_3);
			mChoiceText4 = (TextView) findViewById(R.id.adjustment_control_back_text_4);
			// Back mode hides some unused slots with GONE, which also frees their space: slot 2
			// with two choices and slot 1 with three. Slot 1 with two choices stays INVISIBLE.
			if(mNumOfChoice == 2) {
	            mChoiceText1.setVisibility(View.INVISIBLE);
	            mChoiceText2.setVisibility(View.GONE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText3.setText(choices[0]);
	            mChoiceText4.setText(choices[1]);
	            mSelectedLevel = 2;
	        } else if(mNumOfChoice == 3) {
	            mChoiceText1.setVisibility(View.GONE);
	            mChoiceText2.setVisibility(View.VISIBLE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText2.setText(choices[0]);
	            mChoiceText3.setText(choices[1]);
	            mChoiceText4.setText(choices[2]);
	            mSelectedLevel = 1;
	        } else if(mNumOfChoice == 4) {
	            mChoiceText1.setVisibility(View.VISIBLE);
	            mChoiceText2.setVisibility(View.VISIBLE);
	            mChoiceText3.setVisibility(View.VISIBLE);
	            mChoiceText4.setVisibility(View.VISIBLE);
	            mChoiceText1.setText(choices[0]);
	            mChoiceText2.setText(choices[1]);
	            mChoiceText3.setText(choices[2]);
	            mChoiceText4.setText(choices[3]);
	            mSelectedLevel = 0;
	        }
			break;
		}
        
    }

    /**
     * Highlights exactly one slot: levels 0, 1 and 2 pick slots 1, 2 and 3, and every other value,
     * including 3 or anything out of range, picks slot 4. The value is stored as given.
     */
    public void setSelectedLevel(int level) {
        if(level == 0) {
        	setTextSelected(mChoiceText1, true);
        	setTextSelected(mChoiceText2, false);
        	setTextSelected(mChoiceText3, false);
        	setTextSelected(mChoiceText4, false);
        } else if(level == 1) {
        	setTextSelected(mChoiceText1, false);
        	setTextSelected(mChoiceText2, true);
        	setTextSelected(mChoiceText3, false);
        	setTextSelected(mChoiceText4, false);
        }else if(level == 2) {
        	setTextSelected(mChoiceText1, false);
        	setTextSelected(mChoiceText2, false);
        	setTextSelected(mChoiceText3, true);
        	setTextSelected(mChoiceText4, false);
        }else{
        	setTextSelected(mChoiceText1, false);
        	setTextSelected(mChoiceText2, false);
        	setTextSelected(mChoiceText3, false);
        	setTextSelected(mChoiceText4, true);
        }
        mSelectedLevel = level;
    }

    private void setTextSelected(TextView textView, boolean isChoiced) {
       // Slots not looked up for the current mode are null and are skipped.
       if(textView == null) {
           return;
       }
       // Four colours: highlighted or plain, each in a bright form while the control is selected
       // and a dim form otherwise.
       if(mIsControlSelected){
           if(isChoiced) {
               textView.setTextColor(getResources().getColor(R.color.adjustment_control_choice_text_selected));
           } else {
               textView.setTextColor(getResources().getColor(R.color.adjustment_control_choice_text));
           }
       }else{
            if(isChoiced) {
                textView.setTextColor(getResources().getColor(R.color.adjustment_control_choice_text_selected_dim));
            } else {
                textView.setTextColor(getResources().getColor(R.color.adjustment_control_choice_text_dim));
            }
       }
    }

	/**
	 * Only turns the chosen sub-layout visible and never hides another; the mode is kept for
	 * setChoices.
	 */
	public void setLayoutMode(LayoutMode layoutMode) {
		mLayoutMode = layoutMode;
		switch (layoutMode) {
		case FUNCTION_HEAD:
			findViewById(R.id.adjustment_control_text_control_head_layout).setVisibility(View.VISIBLE);
			break;
		case FUNCTION_FOOT:
			findViewById(R.id.adjustment_control_text_control_foot_layout).setVisibility(View.VISIBLE);
			break;
		case FUNCTION_AIR:
			findViewById(R.id.adjustment_control_text_control_air_layout).setVisibility(View.VISIBLE);
			break;
		case FUNCTION_BACK:
			findViewById(R.id.adjustment_control_text_control_back_layout).setVisibility(View.VISIBLE);
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
	    if(v == mControlBtn) {
	        if (mIsControlSelected) {
	            // Steps through slots 0 to 3, wraps, then skips empty leading slots. With 2
	            // choices, 3 wraps to 0 and becomes 2, so the cycle is 2, 3. With 3 choices, 3
	            // wraps to 0 and becomes 1, so the cycle is 1, 2, 3. With 4 choices every slot is
	            // visited.
	            int nextLevel =  (mSelectedLevel + 1) % 4;
	            if (mNumOfChoice == 2 && nextLevel < 2) {
					nextLevel = nextLevel + 2;
				}else if(mNumOfChoice == 3 && nextLevel < 1){
					nextLevel = nextLevel + 1;
				}
	            mSelectedLevel = nextLevel;
	            setSelectedLevel(mSelectedLevel);
	            // Removing before re-posting restarts the delay, so only the last of several quick
	            // clicks reaches the listener.
	            mHandler.removeCallbacks(mOnSelectedRunnable);
	            mHandler.postDelayed(mOnSelectedRunnable, ON_CHOICE_CHANGE_DELAY);
	        } else {
	            // On an unselected control a click does not move the highlight; it only reports
	            // the current level after the shorter delay.
	            mHandler.removeCallbacks(mOnSelectedRunnable);
	            mHandler.postDelayed(mOnSelectedRunnable, ON_SELECT_DELAY);
	        }
	    }
    }
	
	private Runnable mOnSelectedRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending copy, so one delay yields one callback.
            mHandler.removeCallbacks(mOnSelectedRunnable);
            if(mAdjustmentControlChangedListener != null) {
                mAdjustmentControlChangedListener.onSelect(mId, mSelectedLevel);
            }
        }
    };

	/**
	 * Repaints only the button image and its text; the choice texts keep their current colours.
	 */
	public void setBtnEnabled(boolean enabled){
    	if(mControlBtn.isEnabled() == enabled){
    		return;
    	}
    	mControlBtn.setEnabled(enabled);
    	mBtnImageView.setImageResource(enabled ? (mIsControlSelected ? R.drawable.adjustment_control_btn : R.drawable.adjustment_control_btn_unselected): R.drawable.adjustment_control_btn_disabled);
		if(enabled && mIsControlSelected) {
			mBtnTextView.setTextColor(getResources().getColor(R.color.adjustment_control_btn_text));
		}else{
			mBtnTextView.setTextColor(getResources().getColor(R.color.adjustment_control_btn_text_dim));
		}
    }
}
