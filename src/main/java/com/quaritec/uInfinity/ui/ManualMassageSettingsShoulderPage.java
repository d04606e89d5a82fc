/*
 * Shows a nine-step shoulder position picker with up and down arrows over an animated body image,
 * and sends the chosen position as a protocol command. Each arrow tap moves mCurrentPositionIndex;
 * updateArrowImage clamps it to 0..8 and sets which arrows are enabled, and then the index image
 * is redrawn and a send is scheduled. Sends are debounced through a Handler: prepareSetPosition
 * replaces any queued runnable, so only the position reached after the last tap within 200 ms goes
 * to the MassageProgramSetCmdListener. setShoulderPostion sets the position from outside without
 * sending anything.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;

public class ManualMassageSettingsShoulderPage extends LinearLayout implements View.OnClickListener {

    public static final String EXTRA_INIT_SHOULDER_POS_IDX = "EXTRA_INIT_SHOULDER_POS_IDX";
    /**
     * Index i shows the marker for position i + 1. The array length sets the valid range 0..8 that
     * updateArrowImage enforces.
     */
    private static final int[] POSITION_INDEX_IMG_RES_ARRAY = new int[]{
            R.drawable.shoulder_adjustment_index_border_1,
            R.drawable.shoulder_adjustment_index_border_2,
            R.drawable.shoulder_adjustment_index_border_3,
            R.drawable.shoulder_adjustment_index_border_4,
            R.drawable.shoulder_adjustment_index_border_5,
            R.drawable.shoulder_adjustment_index_border_6,
            R.drawable.shoulder_adjustment_index_border_7,
            R.drawable.shoulder_adjustment_index_border_8,
            R.drawable.shoulder_adjustment_index_border_9,
    };
    /**
     * Parallel to POSITION_INDEX_IMG_RES_ARRAY, so one index picks both the image and the command.
     */
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] SHOULDER_CMD_ARRAY =
            new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_1,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_2,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_3,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_4,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_5,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_6,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_7,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_8,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_9,};

    /**
     * Delay in milliseconds between the last tap and the send.
     */
    private static final int CMD_PENDING_DELAY = 200;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the view.
     */
    private Handler mHandler = new Handler();

    private Context mContext;
    private ImageView mPositionIndexImageView;
    private ImageView mUpImageView;
    private ImageView mDownImageView;
    private ImageView mPersonImageView;
    /**
     * Defaults to 0, so a new page shows the first position until setShoulderPostion changes it.
     */
    private int mCurrentPositionIndex;
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;


    private Runnable mSendCmdRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mSendCmdRunnable);
            // Reads mCurrentPositionIndex when the runnable runs rather than when it was posted,
            // so the latest position is sent.
            setPosition();
        }
    };


    public ManualMassageSettingsShoulderPage(Context context) {
        this(context, null);
    }

    public ManualMassageSettingsShoulderPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * Out-of-range input is clamped through updateArrowImage, e.g. 12 becomes 8 and -3 becomes 0.
     * The image and arrows are updated, but no command is sent.
     */
    public void setShoulderPostion(int positionIndex) {
        mCurrentPositionIndex = positionIndex;

        if (mPositionIndexImageView != null) {
            updateArrowImage();
            mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
        }
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_shoulder_adjustment, this, true);
        mPositionIndexImageView = (ImageView) findViewById(R.id.shoulder_adjustment_position_index_img);
        mUpImageView = (ImageView) findViewById(R.id.shoulder_adjustment_up_img);
        mUpImageView.setOnClickListener(this);
        mDownImageView = (ImageView) findViewById(R.id.shoulder_adjustment_down_img);
        mDownImageView.setOnClickListener(this);
        mPersonImageView = (ImageView) findViewById(R.id.shoulder_adjustment_person_img);
        mPersonImageView.setImageResource(R.drawable.shoulder_position_adjustment_body);
        // The cast requires shoulder_position_adjustment_body to be an animation-list drawable;
        // any other drawable type throws ClassCastException here.
        AnimationDrawable frameAnimation =
                (AnimationDrawable) mPersonImageView.getDrawable();
        frameAnimation.start();
        updateArrowImage();
        mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
    }

    @Override
    public void onClick(View view) {
        // Up lowers the index toward position 1 and down raises it. The clamp runs before the
        // array lookup, so the index stays in range even if an arrow was left enabled at a
        // boundary.
        if (view == mUpImageView) {
            --mCurrentPositionIndex;
            updateArrowImage();
            mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
            prepareSetPosition();
        } else if (view == mDownImageView) {
            ++mCurrentPositionIndex;
            updateArrowImage();
            mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
            prepareSetPosition();
        }

    }

    private void updateArrowImage() {
        // Example: at index 8, a down tap makes 9, which is clamped back to 8, and down becomes
        // disabled. At index 0, up is disabled.
        if (mCurrentPositionIndex < 0) {
            mCurrentPositionIndex = 0;
        } else if (mCurrentPositionIndex >= POSITION_INDEX_IMG_RES_ARRAY.length - 1) {
            mCurrentPositionIndex = POSITION_INDEX_IMG_RES_ARRAY.length - 1;
        }

        mUpImageView.setEnabled(mCurrentPositionIndex != 0);
        mDownImageView.setEnabled(mCurrentPositionIndex != POSITION_INDEX_IMG_RES_ARRAY.length - 1);
    }

    private void prepareSetPosition() {
        // Example: three down taps from index 2 within 200 ms leave one queued runnable, which
        // sends SHOULDER_POS_6 once.
        mHandler.removeCallbacks(mSendCmdRunnable);
        mHandler.postDelayed(mSendCmdRunnable, CMD_PENDING_DELAY);
    }

    private void setPosition() {
        // With no listener set, the position is shown but never sent.
        if (mMassageProgramSetCmdListener != null) {
            mMassageProgramSetCmdListener.requestWriteBtCmd(SHOULDER_CMD_ARRAY[mCurrentPositionIndex]);
        }
    }

    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener massageProgramSetCmdListener) {
        mMassageProgramSetCmdListener = massageProgramSetCmdListener;
    }

    /**
     * Overrides the boundary rule from updateArrowImage until the next clamp recomputes both
     * arrows.
     */
    public void setIsEnableArrow(boolean isEnableArrow) {
        mUpImageView.setEnabled(isEnableArrow);
        mDownImageView.setEnabled(isEnableArrow);
    }
}
