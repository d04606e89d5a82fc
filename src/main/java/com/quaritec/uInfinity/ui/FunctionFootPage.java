/*
 * Shows three foot massage controls (warm air, calf glide, vibration) and turns each level the
 * user picks into a device command. A selection goes from the shared listener to
 * setPendingBtCommand, which maps the level to a command, remembers the level in static fields and
 * preferences, and records the command in uInfinityProgramConstants. setSelectedBtn then either
 * moves the highlight to that control or, if it was already highlighted, hands the pending command
 * to MassageProgramSetCmdListener. setMassageProgramIndex must run before use, because it builds
 * each control's choices and restores the saved levels.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.AppSettings.MassageSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants.ControlCmdType;

public class FunctionFootPage extends LinearLayout {
	/**
	 * Kept from the constructor so initView can inflate the layout with it.
	 */
	private Context mContext;
	
	/**
	 * Given to the controls through setId and reported back as the id in onSelect; none is 0, so
	 * the field default of mCurrentControlId matches no control.
	 */
	private final static int CONTROL_WARM_AIR_ID = 1;
	private final static int CONTROL_CALF_GLIDE_ID = 2;
	private final static int CONTROL_VIBRATION_ID = 3;
	
	/**
	 * The warm air levels are 2 and 3, so they index the ON and OFF slots of CMD_WARM_AIR_ARRAY.
	 */
	private final static int CHOICE_WARM_AIR_ON = 2;
	private final static int CHOICE_WARM_AIR_OFF = 3;
	
	public final static int CHOICE_CALF_GLIDE_AUTO = 0;
	public final static int CHOICE_CALF_GLIDE_HIGH = 1;
	public final static int CHOICE_CALF_GLIDE_LOW = 2;
	public final static int CHOICE_CALF_GLIDE_OFF = 3;
	/**
	 * Used by initControlsValue when no level is stored; the _AIR_BED variants apply when the
	 * program index is 9.
	 */
	public final static int DEFAULT_LEVEL_CALF_GLIDE = CHOICE_CALF_GLIDE_AUTO;
	public final static int DEFAULT_LEVEL_CALF_GLIDE_AIR_BED = CHOICE_CALF_GLIDE_HIGH;
	
	public final static int CHOICE_VIBRATION_AUTO = 0;
	public final static int CHOICE_VIBRATION_HIGH = 1;
	public final static int CHOICE_VIBRATION_LOW = 2;
	public final static int CHOICE_VIBRATION_OFF = 3;
	public final static int DEFAULT_LEVEL_VIBRATION = CHOICE_VIBRATION_AUTO;
	public final static int DEFAULT_LEVEL_VIBRATION_AIR_BED = CHOICE_VIBRATION_OFF;

	public final static int DEFAULT_LEVEL_WARM_AIR = CHOICE_WARM_AIR_OFF;
	
	private AdjustmentTextControl mWarmAirControl, mCalfGlideControl, mVibrationControl;
	
	/**
	 * Indexed by the selected level; slots 0 and 1 hold NONE, so only levels 2 and 3 produce a
	 * warm air command.
	 */
	public final static UINFINITY_OPERATION_COMMAND[] CMD_WARM_AIR_ARRAY = {
		UINFINITY_OPERATION_COMMAND.NONE,	// unused
		UINFINITY_OPERATION_COMMAND.NONE,	// unused
		UINFINITY_OPERATION_COMMAND.AUTO_WARM_AIR_ON,	// Press Warm Air ON
		UINFINITY_OPERATION_COMMAND.AUTO_WARM_AIR_OFF,	// Press Warm Air OFF
	};
    
	/**
	 * Indexed by the CHOICE_CALF_GLIDE_* values; a level outside 0..3 makes the lookup throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static UINFINITY_OPERATION_COMMAND[] CMD_CALF_GLIDE_ARRAY = {
		UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_AUTO, 	    // Press Calf Glide AUTO
	    UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_HIGH, 	    // Press Calf Glide HIGH
	    UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_LOW, 	    // Press Calf Glide LOW
	    UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_OFF       // Press Calf Glide OFF
	};
    
	/**
	 * Indexed by the CHOICE_VIBRATION_* values, with the same 0..3 range.
	 */
	public final static UINFINITY_OPERATION_COMMAND[] CMD_VIBRATION_ARRAY_COMMANDS = {
		UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_AUTO,	// Press Vibrating AUTO
	    UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_HIGH, 	// Press Vibrating HIGH
	    UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_LOW,		// Press Vibrating LOW
	    UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_OFF		// Press Vibrating OFF
	};
    
    // Last selected levels, -1 when not set.
	public static int sCurrentWarmAirLevel = -1;
	/**
	 * Static, so every instance shares these levels and they outlive the view; setPendingBtCommand
	 * and clearSettings write them, and initControlsValue reads them.
	 */
	public static int sCurrentCalfGlideLevel = -1;
	public static int sCurrentVibrationLevel = -1;
	
	private int mCurrentControlId;
	/**
	 * Set only by setMassageProgramIndex; the value 9 switches to the air bed choices, defaults
	 * and preference keys.
	 */
	private int mMassageProgramIndex;
	
	/**
	 * Command from the latest selection; each selection overwrites it, and it is sent only when
	 * the same control is selected twice in a row.
	 */
	private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

    
    /**
     * Stays null until setMassageProgramSetCmdListener is called; while null, no command is sent
     * and the pending one is kept.
     */
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

	
    public FunctionFootPage(Context context) {
        this(context, null);
    }

    /**
     * The one-argument constructor passes null attrs here, so both paths inflate the same layout.
     */
    public FunctionFootPage(Context context, AttributeSet attrs) {
    	super(context, attrs);
		mContext = context;
		initView();    
    }
    
    private void initView() {
        // Passing this with attachToRoot true puts the inflated views inside this layout, so
        // findViewById below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.view_function_foot, this, true);    
        
        // init buttons
        mWarmAirControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_warm_air);
        mCalfGlideControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_calf_glide);
        mVibrationControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_vibration);
        
        mWarmAirControl.setBtnText(R.string.adjustment_warm_air);
        mCalfGlideControl.setBtnText(R.string.adjustment_calf_glide);
        mVibrationControl.setBtnText(R.string.adjustment_vibration);
                
        mWarmAirControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_FOOT);
        mCalfGlideControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_FOOT);
        mVibrationControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_FOOT);
        
        mWarmAirControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mCalfGlideControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mVibrationControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        
        // Must follow the findViewById calls, because setId replaces the layout ids; these small
        // ids are what onSelect receives.
        mWarmAirControl.setId(CONTROL_WARM_AIR_ID);//1
        mCalfGlideControl.setId(CONTROL_CALF_GLIDE_ID);//2
        mVibrationControl.setId(CONTROL_VIBRATION_ID);//3
        
        // Highlights warm air at startup; mCurrentControlId is still 0, so this goes through the
        // full select path.
        setSelectedBtn(CONTROL_WARM_AIR_ID);
    }

    private void initControlsValue() {
    	// Controls start disabled
    	boolean isReset = true;
    	// Disables all three controls; nothing in this class enables them again, so a caller must
    	// pass false to isDisableAllControl.
    	isDisableAllControl(isReset);
    	
    	// Program index 9 is the air bed program
    	boolean isHomeCalfGlide = (mMassageProgramIndex == 9);
    	
    	mWarmAirControl.setSelectedLevel(sCurrentWarmAirLevel != -1 ? sCurrentWarmAirLevel : DEFAULT_LEVEL_WARM_AIR);
    	// A stored AUTO level is replaced on the air bed because its list has no AUTO; e.g. stored
    	// 0 with index 9 selects HIGH (1), stored -1 with index 3 selects AUTO (0), and stored 2
    	// stays 2 in both cases.
    	mCalfGlideControl.setSelectedLevel((sCurrentCalfGlideLevel != -1 && !(isHomeCalfGlide && sCurrentCalfGlideLevel == CHOICE_CALF_GLIDE_AUTO)) ? sCurrentCalfGlideLevel : (!isHomeCalfGlide ? DEFAULT_LEVEL_CALF_GLIDE : DEFAULT_LEVEL_CALF_GLIDE_AIR_BED));
    	// Unlike calf glide, any stored vibration level is kept as it is; OFF (3) is the default
    	// only when none is stored on the air bed.
    	mVibrationControl.setSelectedLevel(sCurrentVibrationLevel != -1 ? sCurrentVibrationLevel : (!isHomeCalfGlide ? DEFAULT_LEVEL_VIBRATION : DEFAULT_LEVEL_VIBRATION_AIR_BED));
    }

	private void setPendingBtCommand(int id, int level) {
        boolean isAirbed = false;
        if (mMassageProgramIndex == 9){
        	isAirbed = true;
        }
        // An id other than the three control ids changes nothing, leaving the previous pending
        // command in place.
        if (id == CONTROL_WARM_AIR_ID) {
            mPendingBtCmd = CMD_WARM_AIR_ARRAY[level];
            sCurrentWarmAirLevel = level;
            // Warm air uses one preference key whatever the program, while the other two controls
            // switch keys on the air bed.
            AppSettings.setSettingsPrefWithIndex(MassageSettings.AUTO_FOOT_WARM_AIR.ordinal(), level);

            // setInitCmd is used while CommonActivity reports any program active, and
            // setChangedCmd otherwise.
            if (CommonActivity.getIsAnyProgramActive()){
            	uInfinityProgramConstants.setInitCmd(ControlCmdType.AUTO_WARM_AIR, mPendingBtCmd);
            }else{
            	uInfinityProgramConstants.setChangedCmd(ControlCmdType.AUTO_WARM_AIR, mPendingBtCmd);
            }
            
        } else if (id == CONTROL_CALF_GLIDE_ID) {
            mPendingBtCmd = CMD_CALF_GLIDE_ARRAY[level];
            sCurrentCalfGlideLevel = level;
            // Saves under the air bed key when the program index is 9, so the two programs keep
            // separate calf glide levels.
            AppSettings.setSettingsPrefWithIndex((!isAirbed ? MassageSettings.AUTO_FOOT_CALF_GLIDE : MassageSettings.AUTO_FOOT_CALF_GLIDE_AIR_BED).ordinal(), level);
            
            if (CommonActivity.getIsAnyProgramActive()){
            	uInfinityProgramConstants.setInitCmd(ControlCmdType.AUTO_CALF_GLIDE, mPendingBtCmd);
            }else{
            	uInfinityProgramConstants.setChangedCmd(ControlCmdType.AUTO_CALF_GLIDE, mPendingBtCmd);
            }
        } else if (id == CONTROL_VIBRATION_ID) {
            mPendingBtCmd = CMD_VIBRATION_ARRAY_COMMANDS[level];
            sCurrentVibrationLevel = level;
            AppSettings.setSettingsPrefWithIndex((!isAirbed ? MassageSettings.AUTO_FOOT_VIBRATION : MassageSettings.AUTO_FOOT_VIBRATION_AIR_BED).ordinal(), level);
            
            if (CommonActivity.getIsAnyProgramActive()){
            	uInfinityProgramConstants.setInitCmd(ControlCmdType.AUTO_VIBRATION, mPendingBtCmd);
            }else{
            	uInfinityProgramConstants.setChangedCmd(ControlCmdType.AUTO_VIBRATION, mPendingBtCmd);
            }
        }
	}
	
	private void writeAndClearPendingBtCmd() {
	    // Clears the command only after it is handed to the listener; with no listener it stays
	    // pending.
	    if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null) {
	        mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
	        mPendingBtCmd = null;
	    }
	}
	
	private void setSelectedBtn(int id) {
	    // A repeat selection on the highlighted control is what sends the command. E.g. with
	    // vibration highlighted, choosing LOW sends AUTO_VIBRATING_LOW here; choosing it from calf
	    // glide only moves the highlight.
	    if (mCurrentControlId == id) {
	        writeAndClearPendingBtCmd();
	        return;
	    }
	    
	    mCurrentControlId = id;
	    
	    // Clears every highlight first, so exactly one control ends up highlighted after the
	    // switch.
	    mWarmAirControl.setBtnIsSelected(false);
	    mCalfGlideControl.setBtnIsSelected(false);
	    mVibrationControl.setBtnIsSelected(false);
	    
	    switch (mCurrentControlId) {
			case CONTROL_WARM_AIR_ID: {
			    mWarmAirControl.setBtnIsSelected(true);
				break;
			}
			case CONTROL_CALF_GLIDE_ID: {
			    mCalfGlideControl.setBtnIsSelected(true);
				break;
			}
			case CONTROL_VIBRATION_ID: {
			    mVibrationControl.setBtnIsSelected(true);
				break;
			}
		}
	}
	
	public void setMassageProgramSetCmdListener (MassageProgramSetCmdListener listener) {
	    mMassageProgramSetCmdListener = listener;
	}
	
	/**
	 * Sets each control's choices before initControlsValue picks levels, so the restored level
	 * refers to the current list.
	 */
	public void setMassageProgramIndex (int programIndex) {
	    mMassageProgramIndex = programIndex;
	    
	    mWarmAirControl.setChoices(new String[] {
	   		getResources().getString(R.string.adjustment_level_on),
	   		getResources().getString(R.string.adjustment_level_off),
		});
	    
	    // Program index 9 is the air bed program
	    boolean isDualHomeCalfGlide = (mMassageProgramIndex == 9);
	    
	    // Other programs offer AUTO, HIGH, LOW and OFF in the same order as the command arrays.
	    if (!isDualHomeCalfGlide) {
		    mVibrationControl.setChoices(new String[] {
			   		getResources().getString(R.string.adjustment_level_auto),
			   		getResources().getString(R.string.adjustment_level_high),
			   		getResources().getString(R.string.adjustment_level_low),
				    getResources().getString(R.string.adjustment_level_off),
			});
		    
		    mCalfGlideControl.setChoices(new String[] {
			   		getResources().getString(R.string.adjustment_level_auto),
			   		getResources().getString(R.string.adjustment_level_high),
			   		getResources().getString(R.string.adjustment_level_low),
				    getResources().getString(R.string.adjustment_level_off),
			});
	    } else {
	    	// On the air bed, vibration offers only ON and OFF.
	    	mVibrationControl.setChoices(new String[] {
			   		getResources().getString(R.string.adjustment_level_on),
				    getResources().getString(R.string.adjustment_level_off),
			});
		    
	    	// On the air bed, calf glide has no AUTO choice, which initControlsValue accounts for.
	    	mCalfGlideControl.setChoices(new String[] {
			   		getResources().getString(R.string.adjustment_level_high),
			   		getResources().getString(R.string.adjustment_level_low),
				    getResources().getString(R.string.adjustment_level_off),
			});
	    }
	    
	    initControlsValue();
	}
	
	/**
	 * true disables all three controls and false enables them.
	 */
	public void isDisableAllControl(boolean isSet) {
	    mWarmAirControl.setBtnEnabled(!isSet);
	    mCalfGlideControl.setBtnEnabled(!isSet);
	    mVibrationControl.setBtnEnabled(!isSet);
	}
	
	private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {
		
		@Override
		public void onSelect(int id, int selectLevel) {
		    // foot controls
            AppLog.e("foot control onSelect id:" + id + " select level:" + selectLevel);
            // The pending command is stored first so that setSelectedBtn can send it at once when
            // this control is already highlighted.
            setPendingBtCommand(id, selectLevel);
            setSelectedBtn(id);
		}
	};
	
	// Reload saved settings from prefs
	public static void clearSettings() {
		// Reads only the non air bed keys, so the calf glide and vibration levels restored here
		// are those saved outside program 9.
		sCurrentWarmAirLevel = AppSettings.getSettingsPrefWithIndex(MassageSettings.AUTO_FOOT_WARM_AIR.ordinal());
		sCurrentCalfGlideLevel = AppSettings.getSettingsPrefWithIndex(MassageSettings.AUTO_FOOT_CALF_GLIDE.ordinal());
		sCurrentVibrationLevel = AppSettings.getSettingsPrefWithIndex(MassageSettings.AUTO_FOOT_VIBRATION.ordinal());
	}
}
