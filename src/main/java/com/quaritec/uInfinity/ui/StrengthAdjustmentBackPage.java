/*
 * Shows the back-strength page, with one adjustment control for the shoulder and one for the lower
 * back, each picking one of three 3D strength levels. Picking a level maps its index to an
 * operation command. It stores the level in static fields shared with
 * ManualMassageSettingsBackSecondPage and in two app-settings slots, and registers the command
 * with uInfinityProgramConstants. The command is then held as pending, and it goes out through the
 * MassageProgramSetCmdListener only when the control that reported it is already the selected one.
 * The static levels outlive any single page, so a new page starts from the last adjusted levels,
 * or from the defaults while none is set.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.AppSettings.MassageSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants.ControlCmdType;

/**
 * The view for adjusting back strength
 */
public class StrengthAdjustmentBackPage extends LinearLayout {
	/**
	 * These ids are set on the two controls in initView, and onSelect's controlId is compared
	 * against them to tell the controls apart.
	 */
	private static final int CONTROL_SHOULDER_ID = 1;
	private static final int CONTROL_LOWER_BACK_ID = 2;
	
	/**
	 * Indexed by the level position reported by a control, so a position must be 0, 1 or 2; any
	 * other value throws ArrayIndexOutOfBoundsException in setPendingBtCommand.
	 */
	public static final UINFINITY_OPERATION_COMMAND[] CMD_SHOULDER_ARRAY = {
		UINFINITY_OPERATION_COMMAND.SHOULDER_3D_STRENGTH_1,
		UINFINITY_OPERATION_COMMAND.SHOULDER_3D_STRENGTH_2,
		UINFINITY_OPERATION_COMMAND.SHOULDER_3D_STRENGTH_3,
	};
	
	public static final UINFINITY_OPERATION_COMMAND[] CMD_LOWER_BACK_ARRAY = {
		UINFINITY_OPERATION_COMMAND.LOWBACK_3D_STRENGTH_1,
		UINFINITY_OPERATION_COMMAND.LOWBACK_3D_STRENGTH_2,
		UINFINITY_OPERATION_COMMAND.LOWBACK_3D_STRENGTH_3,
	};
	
	public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_SHOULDER =
			AdjustmentImageControl.ImageLevel.LOW;
	public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_LOWER_BACK =
			AdjustmentImageControl.ImageLevel.LOW;
	
	/**
	 * Null means no level has been picked or restored yet, and initView then falls back to the
	 * DEFAULT_LEVEL constants.
	 */
	public static AdjustmentImageControl.ImageLevel sCurrentShoulderLevel = null;	// Adjusted current shoulder level
	public static AdjustmentImageControl.ImageLevel sCurrentLowerBackLevel = null;	// Adjusted current lower back level
	
	private Context mContext;
	
	private AdjustmentImageControl mShoulderControl;
	private AdjustmentImageControl mLowerBackControl;
	
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
	
	/**
	 * Holds the last chosen command until writeAndClearPendingBtCmd sends it; a newer selection
	 * overwrites an unsent one.
	 */
	private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;
	/**
	 * Starts at 0, which matches neither control, so the setSelectedBtn call in initView always
	 * takes the switching path and highlights the shoulder.
	 */
	private int mCurrentControlId;
	private int mMassageProgramIndex;
	
	private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {
		@Override
		public void onSelect(int controlId, int position) {
			// The order matters: the command must be pending before setSelectedBtn, because
			// reselecting the current control sends it right away.
			setPendingBtCommand(controlId, position);
			setSelectedBtn(controlId);
		}
	};
	
	public StrengthAdjustmentBackPage(Context context) {
		this(context, null);
	}
		
	public StrengthAdjustmentBackPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		
       initView();
	}
	
	private void initView() {
		// The layout must supply both control ids, because the lines below dereference the found
		// views without a null check.
		LayoutInflater.from(mContext).inflate(R.layout.view_strength_adjustment_back, this, true);
		
		mShoulderControl = (AdjustmentImageControl) findViewById(R.id.strength_adjustment_page_control_shoulder);
		mLowerBackControl = (AdjustmentImageControl) findViewById(R.id.strength_adjustment_page_control_lower_back);
		
		mShoulderControl.setBtnText(R.string.adjustment_shoulder);
		mLowerBackControl.setBtnText(R.string.adjustment_lower_back);
		
		mShoulderControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
		mLowerBackControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
		
		mShoulderControl.setId(CONTROL_SHOULDER_ID);
		mLowerBackControl.setId(CONTROL_LOWER_BACK_ID);
		
		setSelectedBtn(CONTROL_SHOULDER_ID);
		
		// A restored static level wins over the default, so a page rebuilt after an adjustment
		// shows the level last chosen.
		mShoulderControl.setImageLevel(sCurrentShoulderLevel == null ? DEFAULT_LEVEL_SHOULDER : sCurrentShoulderLevel);
		mLowerBackControl.setImageLevel(sCurrentLowerBackLevel == null ? DEFAULT_LEVEL_LOWER_BACK : sCurrentLowerBackLevel);
	}
	
	private void setPendingBtCommand(int btnId, int newLevelIndex) {
		if (btnId == CONTROL_SHOULDER_ID) {
			mPendingBtCmd = CMD_SHOULDER_ARRAY[newLevelIndex];
			// Also mirrored to the manual settings page's static level, so both pages show the
			// same shoulder strength.
			sCurrentShoulderLevel = AdjustmentImageControl.getImageLevelFromOrdinal(newLevelIndex);
			ManualMassageSettingsBackSecondPage.sCurrentManualShoulderLevel = sCurrentShoulderLevel ;
			
			AppSettings.setSettingsPrefWithIndex(MassageSettings.BACK_SECOND_SHOULDER.ordinal(), newLevelIndex);
			AppSettings.setSettingsPrefWithIndex(MassageSettings.AUTO_STRENGTH_BACK_SHOULDER.ordinal(), newLevelIndex); // Restored by clearSettings
			
			// Both branches record the same command under SHOULDER_STRENGTH; only the store
			// differs, chosen by whether any program is active.
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(ControlCmdType.SHOULDER_STRENGTH, mPendingBtCmd);
			} else {
				uInfinityProgramConstants.setChangedCmd(ControlCmdType.SHOULDER_STRENGTH, mPendingBtCmd);	
			}
		} else if (btnId == CONTROL_LOWER_BACK_ID) {
			// Same steps as the shoulder branch, using the lower-back commands, settings slots and
			// command type; an id matching neither control changes nothing.
			mPendingBtCmd = CMD_LOWER_BACK_ARRAY[newLevelIndex];
			sCurrentLowerBackLevel = AdjustmentImageControl.getImageLevelFromOrdinal(newLevelIndex);
			ManualMassageSettingsBackSecondPage.sCurrentManualLowerBackLevel = sCurrentLowerBackLevel;
			
			AppSettings.setSettingsPrefWithIndex(MassageSettings.BACK_SECOND_LOWER_BACK.ordinal(), newLevelIndex);
			AppSettings.setSettingsPrefWithIndex(MassageSettings.AUTO_STRENGTH_BACK_LOWER_BACK.ordinal(), newLevelIndex); // Restored by clearSettings
			
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(ControlCmdType.LOWER_BACK_STRENGTH, mPendingBtCmd);
			} else {
				uInfinityProgramConstants.setChangedCmd(ControlCmdType.LOWER_BACK_STRENGTH, mPendingBtCmd);	
			}
		}
	}
	
	private void setSelectedBtn(int btnId) {
		// Reselecting the current control flushes the pending command. Switching controls only
		// moves the highlight. For example, choosing level index 2 on the selected shoulder
		// control sends SHOULDER_3D_STRENGTH_3 at once, while choosing index 1 on the unselected
		// lower-back control leaves LOWBACK_3D_STRENGTH_2 pending.
		if (mCurrentControlId == btnId) {
			writeAndClearPendingBtCmd();
			return;
		}
		
		mCurrentControlId = btnId;
		
		// Both are cleared first so that at most one stays highlighted; an unknown id leaves
		// neither highlighted, since the switch has no default.
		mShoulderControl.setBtnIsSelected(false);
		mLowerBackControl.setBtnIsSelected(false);
		
		switch (btnId) {
		case CONTROL_SHOULDER_ID:
			mShoulderControl.setBtnIsSelected(true);
			break;
			
		case CONTROL_LOWER_BACK_ID:
			mLowerBackControl.setBtnIsSelected(true);
			break;
		}
	}
	
	public void isDisableAllControls(boolean isDisable) {
		mShoulderControl.setBtnEnabled(!isDisable);
		mLowerBackControl.setBtnEnabled(!isDisable);
	}
	
	private void writeAndClearPendingBtCmd() {
		// Without a listener, the command stays pending rather than being dropped; clearing after
		// the write stops the same command from being sent twice.
		if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null) {
			mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
			mPendingBtCmd = null;
		}
	}
	
	public void setMassageProgramIndex(final int massageProgramIndex) {
		mMassageProgramIndex = massageProgramIndex;
		
		// Only the value 3 hides the lower-back control, and no path here makes it visible again.
		if (mMassageProgramIndex == 3) {
			mLowerBackControl.setVisibility(View.GONE);
		}
	}
	
	public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener) {
		mMassageProgramSetCmdListener = listener;
	}
	
	/**
	 * Reloads the static levels from the AUTO_STRENGTH slots that setPendingBtCommand also writes;
	 * controls already on screen keep their levels until a page is built again.
	 */
	public static void clearSettings() {
		int shoulderIndex = AppSettings.getSettingsPrefWithIndex(MassageSettings.AUTO_STRENGTH_BACK_SHOULDER.ordinal());
		int lowerBackIndex = AppSettings.getSettingsPrefWithIndex(MassageSettings.AUTO_STRENGTH_BACK_LOWER_BACK.ordinal());
		
		sCurrentShoulderLevel = AdjustmentImageControl.getImageLevelFromOrdinal(shoulderIndex);
		sCurrentLowerBackLevel = AdjustmentImageControl.getImageLevelFromOrdinal(lowerBackIndex);
	}
}
