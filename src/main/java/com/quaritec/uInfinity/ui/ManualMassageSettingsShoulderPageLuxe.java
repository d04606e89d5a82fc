/*
 * Lets the user step a shoulder position through nine levels with up and down arrows, showing an
 * index marker beside a frame-animated body, and sends the matching command to the listener. Taps
 * change mCurrentPositionIndex, and updateArrowImage then clamps it to 0..8 and enables only the
 * arrows that can still move. The new marker is drawn, and the send is delayed 200 ms through a
 * Handler, with each new tap cancelling the previous delayed send. Callers can preset the position
 * with setShoulderPostion, which updates the display only.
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

public class ManualMassageSettingsShoulderPageLuxe extends LinearLayout implements View.OnClickListener {

    public static final String EXTRA_INIT_SHOULDER_POS_IDX = "EXTRA_INIT_SHOULDER_POS_IDX";
    /**
     * Nine marker images; index 0 is position 1 and index 8 is position 9. Their count bounds the
     * clamp in updateArrowImage.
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
     * Same order as the marker images, so the index shown is the index whose command is sent.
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
     * Milliseconds to wait after a tap before sending; a further tap within this window restarts
     * the wait.
     */
    private static final int CMD_PENDING_DELAY = 200;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the delayed send
     * runs on that thread.
     */
    private Handler mHandler = new Handler();

    private Context mContext;
    private ImageView mPositionIndexImageView;
    private ImageView mUpImageView;
    private ImageView mDownImageView;
    private ImageView mPersonImageView;
    /**
     * Zero until set, so the page opens on the first marker with up disabled.
     */
    private int mCurrentPositionIndex;
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;


    private Runnable mSendCmdRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mSendCmdRunnable);
            // Sends whatever index is current at run time, which is the result of the last tap.
            setPosition();
        }
    };


    public ManualMassageSettingsShoulderPageLuxe(Context context) {
        this(context, null);
    }

    public ManualMassageSettingsShoulderPageLuxe(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * No command is sent here. A value outside 0..8 is clamped, e.g. 9 shows position 9 at index
     * 8.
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
        // Starting the animation relies on the body resource being an AnimationDrawable; otherwise
        // the cast fails with ClassCastException.
        AnimationDrawable frameAnimation =
                (AnimationDrawable) mPersonImageView.getDrawable();
        frameAnimation.start();
        updateArrowImage();
        mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
    }

    @Override
    public void onClick(View view) {
        // Each branch clamps before indexing the image array, so an enabled arrow at an edge
        // cannot push the index out of 0..8.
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
        // Example: index 3 enables both arrows; index 0 disables up; index 8 or more becomes 8 and
        // disables down.
        if (mCurrentPositionIndex < 0) {
            mCurrentPositionIndex = 0;
        } else if (mCurrentPositionIndex >= POSITION_INDEX_IMG_RES_ARRAY.length - 1) {
            mCurrentPositionIndex = POSITION_INDEX_IMG_RES_ARRAY.length - 1;
        }

        mUpImageView.setEnabled(mCurrentPositionIndex != 0);
        mDownImageView.setEnabled(mCurrentPositionIndex != POSITION_INDEX_IMG_RES_ARRAY.length - 1);
    }

    private void prepareSetPosition() {
        // Removing before posting keeps at most one send queued. Five quick up taps from index 6
        // send SHOULDER_POS_2 once.
        mHandler.removeCallbacks(mSendCmdRunnable);
        mHandler.postDelayed(mSendCmdRunnable, CMD_PENDING_DELAY);
    }

    private void setPosition() {
        // No listener means the tap changes only the display.
        if (mMassageProgramSetCmdListener != null) {
            mMassageProgramSetCmdListener.requestWriteBtCmd(SHOULDER_CMD_ARRAY[mCurrentPositionIndex]);
        }
    }

    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener massageProgramSetCmdListener) {
        mMassageProgramSetCmdListener = massageProgramSetCmdListener;
    }

    /**
     * Sets both arrows together, ignoring the current position; the next updateArrowImage call
     * restores the edge-based state.
     */
    public void setIsEnableArrow(boolean isEnableArrow) {
        mUpImageView.setEnabled(isEnableArrow);
        mDownImageView.setEnabled(isEnableArrow);
    }
}
