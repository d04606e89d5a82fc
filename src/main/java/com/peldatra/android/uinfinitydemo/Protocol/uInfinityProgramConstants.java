/*
 * Converts between the massage-program enum ordinals of the protocol layer, the program indices
 * used for titles and lookup tables, and the Bluetooth operation commands sent to the chair. It
 * also holds process-wide static state. This state covers the localized texts of the current
 * downloaded program, three luxe flags, the last timer command, and two per-control arrays whose
 * disagreement marks a control as dirty. An ordinal becomes an index through
 * getProgramIndexFromOrdinal. That index then feeds getOperationCommand, getTimerCommand and
 * getProgramTitleFromIndex. The first two read the luxe special flag, so setIsLuxeSpecial has to
 * reflect the connected model before they run.
 */
package com.peldatra.android.uinfinitydemo.Protocol;

import android.content.Context;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;

public class uInfinityProgramConstants {
    /**
     * Program ordinals begin at this value, and it is subtracted before the mapping table is
     * indexed. Any ordinal below it other than manual converts to index 0.
     */
    public static final int PROGRAM_ORDINAL_START_OFFSET                    = 2;

    /**
     * Maps from enum ordinal (minus <code>PROGRAM_ORDINAL_START_OFFSET</code>) to massage program index,
     * used for enum ordinals below <code>MASSAGE_PROGRAM_ORDINAL_FIRST_DOWNLOAD_SLOT</code>.
     */
    private static final int[] PROGRAM_ORDINAL_TO_INDEX_MAPPING_ARRAY   =
    {
        2,
        0,
        4,
        5,
        6,
        10,
        11,
        12,
        13,
        14,
        3,
        1,
        9,
        8,
        7,
        18,
        15,
        0,
        16,
        17,
    };

    /**
     * First ordinal of luxe program, currently the first luxe program is scholar relaxation.
     */
    public static final int MASSAGE_PROGRAM_ORDINAL_FIRST_LUXE_PROGRAM_SLOT =
            uInfinityComProtocolConstants.UINFINITY_PROGRAM.SCHOLAR_RELAX.ordinal();
    /**
     * First ordinal for downloaded program slot.
     */
    public static final int MASSAGE_PROGRAM_ORDINAL_FIRST_DOWNLOAD_SLOT     =
            uInfinityComProtocolConstants.UINFINITY_PROGRAM.PROG_21.ordinal();
    /**
     * Special ordinal for Manual program.
     */
    public static final int MASSAGE_PROGRAM_ORDINAL_MANUAL                  =
            uInfinityComProtocolConstants.UINFINITY_PROGRAM.MANUAL.ordinal();

    /**
     * First command ordinal for downloaded program slot.
     */
    public static final int MASSAGE_PROGRAM_ORDINAL_FIRST_DOWNLOAD_SLOT_CMD =
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.PROG_21.ordinal();

    /**
     * Delay used when sending BT commands.
     */
    public static final int BT_CMD_SEND_DELAY           = 280;
    /**
     * Delay used when sending BT parameter commands.
     */
    public static final int BT_PARA_CMD_SEND_DELAY      = 320;


    /**
     * These fields hold texts and file names for the one current downloaded program. Each setter
     * overwrites them, and until a setter runs the matching getter returns null.
     */
    private static String sCurrentDownloadProgTitleEng              = null;
    private static String sCurrentDownloadProgTitleTradChi          = null;
    private static String sCurrentDownloadProgTitleSimpChi          = null;
    private static String sCurrentDownloadProgIconFileName          = null;
    private static String sCurrentDownloadProgThumbnailName         = null;
    private static String sCurrentDownloadProgShortDescEng          = null;
    private static String sCurrentDownloadProgShortDescTradChi      = null;
    private static String sCurrentDownloadProgShortDescSimpChi      = null;
    private static String sCurrentDownloadProgDetailDescEng         = null;
    private static String sCurrentDownloadProgDetailDescTradChi     = null;
    private static String sCurrentDownloadProgDetailDescSimpChi     = null;

    /**
     * Whether the current chair is a luxe chair.
     */
    private static boolean sIsLuxeChair                             = false;
    /**
     * Whether the current model supports luxe special programs.
     */
    private static boolean sIsLuxeSpecial                           = false;
    /**
     * Only stored and returned through its setter and getter; no conversion in this class reads
     * it.
     */
    private static boolean sIsLuxeProgramInProgress                 = false;
    /**
     * Each constant's ordinal is its slot in the current and changed command arrays. TOTAL_CMD
     * only supplies the array length, so it has no slot and must not be passed to the accessors.
     */
    public enum ControlCmdType
    {
        MANUAL_ROLLING,
        MANUAL_ROLLING_SPEED,
        MANUAL_WIDTH,
        LOWER_BACK_STRENGTH,
        SHOULDER_STRENGTH,
        MANUAL_UPPER_ARMS,
        MANUAL_LOWER_ARMS,
        MANUAL_THIGHS,
        MANUAL_SEAT,
        HEAD_STRENGTH,
        UPPER_ARMS_STRENGTH,
        LOWER_ARMS_STRENGTH,
        THIGHS_STRENGTH,
        SEAT_STRENGTH,
        MANUAL_WARM_AIR,
        MANUAL_CALF_GLIDE,
        MANUAL_VIBRATION,
        MANUAL_HEAD_AIR,
        MANUAL_HEAD_TAPPING,
        AUTO_WARM_AIR,
        AUTO_CALF_GLIDE,
        AUTO_VIBRATION,
        BACK_WARM_AIR,
        AUTO_HEAD_AIR,
        AUTO_HEAD_TAPPING,
        TOTAL_CMD
    }
    /**
     * Stores the current control commands.
     */
    private static UINFINITY_OPERATION_COMMAND[] CONTROL_CMD_CURRENT_ARRAY =
            new UINFINITY_OPERATION_COMMAND[ControlCmdType.TOTAL_CMD.ordinal()];
    /**
     * Stores the changed control commands.
     */
    private static UINFINITY_OPERATION_COMMAND[] CONTROL_CMD_CHANGED_ARRAY =
            new UINFINITY_OPERATION_COMMAND[ControlCmdType.TOTAL_CMD.ordinal()];

    /**
     * Indices -1 and -2 are sentinels for manual and stopped. The range 75 to 78 is where
     * getProgramTitleFromIndex reads the luxe title array. Indices 0 to 22 match positions in
     * PROGRAM_BT_CMD.
     */
    public static final int MASSAGE_PROGRAM_INDEX_MANUAL                = -1;
    public static final int MASSAGE_PROGRAM_INDEX_STOPPED               = -2;
    public static final int MASSAGE_PROGRAM_INDEX_NEW_PROG_START        = 75;
    public static final int MASSAGE_PROGRAM_INDEX_NEW_PROG_END          = 78;
    public static final int MASSAGE_PROGRAM_INDEX_NECK                  = 0;
    public static final int MASSAGE_PROGRAM_INDEX_LUMBAR                = 1;
    public static final int MASSAGE_PROGRAM_INDEX_QUICK                 = 2;
    public static final int MASSAGE_PROGRAM_INDEX_STRETCH               = 3;
    public static final int MASSAGE_PROGRAM_INDEX_RELAX                 = 4;
    public static final int MASSAGE_PROGRAM_INDEX_ENERGISE              = 5;
    public static final int MASSAGE_PROGRAM_INDEX_DEEP_TISSUE           = 6;
    public static final int MASSAGE_PROGRAM_INDEX_SPORTS                = 7;
    public static final int MASSAGE_PROGRAM_INDEX_BEAUTY                = 8;
    public static final int MASSAGE_PROGRAM_INDEX_AIR_BED               = 9;
    public static final int MASSAGE_PROGRAM_INDEX_MORNING               = 10;
    public static final int MASSAGE_PROGRAM_INDEX_NIGHT                 = 11;
    public static final int MASSAGE_PROGRAM_INDEX_ANTI_STRESS            = 12;
    public static final int MASSAGE_PROGRAM_INDEX_SENIOR                  = 13;
    public static final int MASSAGE_PROGRAM_INDEX_JUNIOR                  = 14;
    public static final int MASSAGE_PROGRAM_INDEX_TENNIS                  = 15;
    public static final int MASSAGE_PROGRAM_INDEX_CEO                   = 16;
    public static final int MASSAGE_PROGRAM_INDEX_TAITAI                = 17;
    public static final int MASSAGE_PROGRAM_INDEX_GOLFER                = 18;
    public static final int MASSAGE_PROGRAM_INDEX_SCHOLAR_RELAX         = 19;
    public static final int MASSAGE_PROGRAM_INDEX_SCHOLAR_ENERGIZE      = 20;
    /**
     * Shares the value 21 with the first download slot, so getOperationCommand treats this index
     * as a downloaded program and never reads PROGRAM_BT_CMD for it.
     */
    public static final int MASSAGE_PROGRAM_INDEX_HOT_STONE             = 21;
    /**
     * First index for downloaded program slot.
     */
    public static final int MASSAGE_PROGRAM_INDEX_FIRST_DOWNLOAD_SLOT   = 21;
    /**
     * Position of PROG_SCHOLAR_RELAX in PROGRAM_BT_CMD. On a luxe special model
     * getOperationCommand adds it, so indices 0 to 3 select scholar relax, scholar energise, hot
     * stone and air spa.
     */
    public static final int MASSAGE_PROGRAM_LUXE_OFFSET                 = 19;
    public static final int MASSAGE_PROGRAM_INDEX_AIR_SPA               = 22;

    public static final int CMD_DIRTY                                   = 1;
    public static final int CMD_UNCHANGED                               = 0;
    /**
     * Last timer command, compared against to detect timer command changes.
     */
    public static UINFINITY_OPERATION_COMMAND sLastTimerCommand         = null;
    /**
     * Helper method to convert from enum ordinal to program index.
     *
     * @param inProgramOrdinal the ordinal of the enum program value, note the
     *                         massage program ordinal starts at 2.
     * @return the converted program index, which starts at 0.
     */
    public static int getProgramIndexFromOrdinal(final int inProgramOrdinal) {
        // Passes isLuxe as true, so download-range ordinals at or past the scholar relax ordinal
        // are shifted by the luxe amount.
        return getProgramIndexFromOrdinal(inProgramOrdinal, true);
    }

    /**
     * Helper method to convert from enum ordinal to program index.
     *
     * @param inProgramOrdinal the ordinal of the enum program value, note the
     *                         massage program ordinal starts at 2.
     * @return the converted program index, which starts at 0.
     */
    public static int getProgramIndexFromOrdinal(final int inProgramOrdinal, final boolean isLuxe) {
        // Ordinals 0 and 1 are not programs unless one of them is manual, and they fall back to
        // index 0.
        if (inProgramOrdinal < PROGRAM_ORDINAL_START_OFFSET && inProgramOrdinal != MASSAGE_PROGRAM_ORDINAL_MANUAL) {
            return 0;
        }

        // Built-in programs go through the table, whose 20 entries cover ordinals 2 to 21. For
        // example, ordinal 2 reads entry 0 and gives index 2, and ordinals 3 and 19 both give
        // index 0.
        if (inProgramOrdinal < MASSAGE_PROGRAM_ORDINAL_FIRST_DOWNLOAD_SLOT && inProgramOrdinal != MASSAGE_PROGRAM_ORDINAL_MANUAL) {
            return PROGRAM_ORDINAL_TO_INDEX_MAPPING_ARRAY[inProgramOrdinal - PROGRAM_ORDINAL_START_OFFSET];
        }

        // Manual is tested here, after both range checks have excluded it, so it maps to -1
        // wherever it sits in the enum.
        if (inProgramOrdinal == MASSAGE_PROGRAM_ORDINAL_MANUAL) {
            return MASSAGE_PROGRAM_INDEX_MANUAL;
        }

        // Download-range ordinals are shifted by a fixed amount. Without luxe, the shift is the
        // first download ordinal minus 21, so that ordinal maps to index 21 and each later one
        // adds one. With isLuxe and an ordinal at or past scholar relax, the shift is 76, so an
        // ordinal of 80 gives 4.
        final int number = inProgramOrdinal >= MASSAGE_PROGRAM_ORDINAL_FIRST_LUXE_PROGRAM_SLOT && isLuxe ?
                (MASSAGE_PROGRAM_INDEX_NEW_PROG_START + 1) :
                (MASSAGE_PROGRAM_ORDINAL_FIRST_DOWNLOAD_SLOT - MASSAGE_PROGRAM_INDEX_FIRST_DOWNLOAD_SLOT);
        return inProgramOrdinal - number;
    }

    /**
     * Stores all three language variants together; getCurrentDownloadProgTitle picks one of them
     * at read time.
     */
    public static void setCurrentDownloadProgTitle(String titleEng, String titleTradChi,
                                                   String titleSimpChi) {
        sCurrentDownloadProgTitleEng = titleEng;
        sCurrentDownloadProgTitleTradChi = titleTradChi;
        sCurrentDownloadProgTitleSimpChi = titleSimpChi;
    }

    public static String getCurrentDownloadProgTitle(Context context) {
        // Language 0 selects the Eng field, 1 TradChi and 2 SimpChi, and any other value falls
        // back to Eng. The empty initial string is always replaced, so the result is null if no
        // title was set.
        int lang = AppSettings.getAppLanguage(context);

        String returnStr = "";
        if (lang == 0) {
            returnStr = sCurrentDownloadProgTitleEng;
        } else if (lang == 1) {
            returnStr = sCurrentDownloadProgTitleTradChi;
        } else if (lang == 2) {
            returnStr = sCurrentDownloadProgTitleSimpChi;
        } else {

            returnStr = sCurrentDownloadProgTitleEng;
        }
        return returnStr;
    }

    public static void setCurrentDownloadProgIconFileName(String iconFileName) {
        sCurrentDownloadProgIconFileName = iconFileName;
    }

    public static String getCurrentDownloadProgIconFileName() {
        return sCurrentDownloadProgIconFileName;
    }

    public static void setCurrentDownloadProgShortDesc(String descEng, String descTradChi,
                                                       String descSimpChi) {
        sCurrentDownloadProgShortDescEng = descEng;
        sCurrentDownloadProgShortDescTradChi = descTradChi;
        sCurrentDownloadProgShortDescSimpChi = descSimpChi;
    }

    public static String getCurrentDownloadProgShortDesc(Context context) {
        // Same language selection as the title getter, applied to the short description fields;
        // null if never set.
        int lang = AppSettings.getAppLanguage(context);

        String returnStr = "";
        if (lang == 0) {
            returnStr = sCurrentDownloadProgShortDescEng;
        } else if (lang == 1) {
            returnStr = sCurrentDownloadProgShortDescTradChi;
        } else if (lang == 2) {
            returnStr = sCurrentDownloadProgShortDescSimpChi;
        } else {

            returnStr = sCurrentDownloadProgShortDescEng;
        }
        return returnStr;
    }

    public static void setCurrentDownloadProgDetailDesc(String descEng, String descTradChi,
                                                        String descSimpChi) {
        sCurrentDownloadProgDetailDescEng = descEng;
        sCurrentDownloadProgDetailDescTradChi = descTradChi;
        sCurrentDownloadProgDetailDescSimpChi = descSimpChi;
    }

    public static String getCurrentDownloadProgdetailDesc(Context context) {
        // Same language selection again, over the detail description fields.
        int lang = AppSettings.getAppLanguage(context);

        String returnStr = "";
        if (lang == 0) {
            returnStr = sCurrentDownloadProgDetailDescEng;
        } else if (lang == 1) {
            returnStr = sCurrentDownloadProgDetailDescTradChi;
        } else if (lang == 2) {
            returnStr = sCurrentDownloadProgDetailDescSimpChi;
        } else {

            returnStr = sCurrentDownloadProgDetailDescEng;
        }
        return returnStr;
    }

    public static void setCurrentDownloadProgThumbFileName(String thumbnailName) {
        sCurrentDownloadProgThumbnailName = thumbnailName;
    }

    public static String getCurrentDownloadProgThumbFileName() {
        return sCurrentDownloadProgThumbnailName;
    }

    /**
     * BT program commands by program index; luxe special programs start at
     * <code>MASSAGE_PROGRAM_LUXE_OFFSET</code>.
     */
    private static final UINFINITY_OPERATION_COMMAND[] PROGRAM_BT_CMD =
            {
                    UINFINITY_OPERATION_COMMAND.PROG_NECK_SHOULDER,
                    UINFINITY_OPERATION_COMMAND.PROG_LUMBAR_CARE,
                    UINFINITY_OPERATION_COMMAND.PROG_QUICK_START,
                    UINFINITY_OPERATION_COMMAND.PROG_STRETCH,
                    UINFINITY_OPERATION_COMMAND.PROG_RELAX,
                    UINFINITY_OPERATION_COMMAND.PROG_ENERGISE,
                    UINFINITY_OPERATION_COMMAND.PROG_DEEP_TISSUE,
                    UINFINITY_OPERATION_COMMAND.PROG_SPORTS_RECOVERY,
                    UINFINITY_OPERATION_COMMAND.PROG_BEAUTY,
                    UINFINITY_OPERATION_COMMAND.PROG_AIR_BED,
                    UINFINITY_OPERATION_COMMAND.PROG_MORNING,
                    UINFINITY_OPERATION_COMMAND.PROG_NIGHT,
                    UINFINITY_OPERATION_COMMAND.PROG_ANTISTRESS,
                    UINFINITY_OPERATION_COMMAND.PROG_SENIRO,
                    UINFINITY_OPERATION_COMMAND.PROG_JUNIOR,
                    UINFINITY_OPERATION_COMMAND.PROG_TENNIS,
                    UINFINITY_OPERATION_COMMAND.PROG_CEO,
                    UINFINITY_OPERATION_COMMAND.PROG_TAITAI,
                    UINFINITY_OPERATION_COMMAND.PROG_GOLFER,
                    UINFINITY_OPERATION_COMMAND.PROG_SCHOLAR_RELAX,
                    UINFINITY_OPERATION_COMMAND.PROG_SCHOLAR_ENERGISE,
                    UINFINITY_OPERATION_COMMAND.PROG_HOT_STONE,
                    UINFINITY_OPERATION_COMMAND.PROG_AIR_SPA,

            };
    /**
     * Helper method to get program command.
     *
     * @param inProgramIndex the program index.
     * @return the corresponding command value of the program index.
     */
    public static UINFINITY_OPERATION_COMMAND getOperationCommand(int inProgramIndex) {
        int offset;

        // Indices from 21 up are downloaded slots. They count forward from the PROG_21 command
        // ordinal, so index 21 yields PROG_21 and index 23 yields the command two places after it
        // in the enum.
        if (inProgramIndex >= MASSAGE_PROGRAM_INDEX_HOT_STONE) {
            final int cmdNumber = MASSAGE_PROGRAM_ORDINAL_FIRST_DOWNLOAD_SLOT_CMD + (inProgramIndex - MASSAGE_PROGRAM_INDEX_HOT_STONE);
            return UINFINITY_OPERATION_COMMAND.values()[cmdNumber];
        }

        boolean isLuxe = uInfinityProgramConstants.getIsLuxeSpecial();

        // Luxe special models read from position 19 onward, so for example index 1 reads entry 20,
        // scholar energise. Otherwise indices 0 to 20 read the table directly. The index plus the
        // offset must land in 0 to 22.
        offset = isLuxe ? uInfinityProgramConstants.MASSAGE_PROGRAM_LUXE_OFFSET : 0;
        return PROGRAM_BT_CMD[inProgramIndex + offset];
    }

    /**
     * Get timer command from the timer setting; for the quick program on a non luxe special
     * model the timer command is always 5 minutes.
     */
    public static UINFINITY_OPERATION_COMMAND getTimerCommand(Context context, int inProgramIndex) {
        int timerSetting = AppSettings.getMassageTimer(context);
        // Settings 5 and 10 map to their own commands; any other value, including 15, gives the
        // 15-minute command.
        UINFINITY_OPERATION_COMMAND cmd = timerSetting == 5 ? UINFINITY_OPERATION_COMMAND.TMR_5MIN :
                        timerSetting == 10 ? UINFINITY_OPERATION_COMMAND.TMR_10MIN : UINFINITY_OPERATION_COMMAND.TMR_15MIN;
        // The quick program on a model without luxe special is forced to 5 minutes whatever the
        // setting says.
        if (inProgramIndex == uInfinityProgramConstants.MASSAGE_PROGRAM_INDEX_QUICK && !getIsLuxeSpecial()) {
            cmd = UINFINITY_OPERATION_COMMAND.TMR_5MIN;
        }
        return cmd;
    }

    /**
     * Check if the given timer command differs from the last timer command.
     */
    public static boolean isTimerCmdChanged(UINFINITY_OPERATION_COMMAND currentCmd) {
        // Enum constants are singletons, so identity comparison is equality here. The stored value
        // starts null, so the first non-null command counts as changed. A change keeps being
        // reported until setLastTimerCmd records the new command.
        return currentCmd != sLastTimerCommand;
    }

    /**
     * Store the last timer command.
     */
    public static void setLastTimerCmd(UINFINITY_OPERATION_COMMAND currentCmd) {
        // Overwrites the value isTimerCmdChanged compares against. Storing null makes any non-null
        // command count as changed again.
        sLastTimerCommand = currentCmd;
    }

    /**
     *
     * Get program title for the given program index.
     *
     * @param context               AndroidContext
     * @param programTypeIndex      the program index
     * @param isLuxe                unused
     * @return                      the corresponding program title for the program index
     */
    public static String getProgramTitleFromIndex(Context context, int programTypeIndex, boolean isLuxe)
    {
        String returnStr;

        // && binds tighter than ||, so this branch takes indices 21 to 74, anything above 78, and
        // manual. Every downloaded index shares the one current download title, not a per-slot
        // name.
        if (programTypeIndex >= MASSAGE_PROGRAM_INDEX_FIRST_DOWNLOAD_SLOT && programTypeIndex < MASSAGE_PROGRAM_INDEX_NEW_PROG_START ||
                programTypeIndex > MASSAGE_PROGRAM_INDEX_NEW_PROG_END || programTypeIndex == MASSAGE_PROGRAM_INDEX_MANUAL)
        {
            if (programTypeIndex != MASSAGE_PROGRAM_INDEX_MANUAL)
            {
                returnStr = getCurrentDownloadProgTitle(context);
            }
            else
            {
                // Manual uses a fixed resource string rather than the download title.
                returnStr = context.getResources().getString(R.string.manual_program_name);
            }
        }
        else
        {
            // luxe program indices start at MASSAGE_PROGRAM_INDEX_NEW_PROG_START
            if (programTypeIndex >= MASSAGE_PROGRAM_INDEX_NEW_PROG_START)
            {
                // For example, index 76 reads entry 1 of the luxe name array.
                returnStr = context.getResources().getStringArray(R.array.massage_program_name_luxe)[programTypeIndex - MASSAGE_PROGRAM_INDEX_NEW_PROG_START];
            }
            else
            {
                // Every index below 21 other than -1 reaches here and is used directly as a
                // position in the standard name array, so it must be a valid position there.
                returnStr = context.getResources().getStringArray(R.array.massage_program_name)[programTypeIndex];
            }
        }

        return returnStr;
    }

    /**
     * Check if the command is dirty, that is, the current command is not the same as the
     * changed command.
     *
     * @param cmdType           Control cmd of the current control
     *
     * @return                  if the command is dirty
     */
    public static boolean isCmdDirty(ControlCmdType cmdType)
    {
        AppLog.e("is cmd dirty for " + cmdType + ": init " + getCurrentCmd(cmdType) + " changed " + getChangedCmd(cmdType));
        // Compares by identity. Both arrays start filled with null, so a control never set reports
        // not dirty. A control changed through setChangedCmd alone stays dirty until setCurrentCmd
        // records the same command.
        return getCurrentCmd(cmdType) == getChangedCmd(cmdType) ? false : true;
    }

    /**
     * Set the current control command.
     *
     * @param cmdType       The control command
     * @param cmd           The command value
     */
    public static void setCurrentCmd(ControlCmdType cmdType, UINFINITY_OPERATION_COMMAND cmd)
    {
        AppLog.e("setCurrentCmd: " + cmdType + " ---cmd: " + cmd);
        CONTROL_CMD_CURRENT_ARRAY[cmdType.ordinal()] = cmd;
    }

    /**
     * Set the changed command.
     */
    public static void setChangedCmd(ControlCmdType cmdType, UINFINITY_OPERATION_COMMAND cmd)
    {
        AppLog.e("setChangedCmd: " + cmdType + " ---cmd: " + cmd);
        CONTROL_CMD_CHANGED_ARRAY[cmdType.ordinal()] = cmd;
    }

    /**
     * Set both the current command and the changed command.
     */
    public static void setInitCmd(ControlCmdType cmdType, UINFINITY_OPERATION_COMMAND cmd)
    {
        AppLog.e("setInitCmd: " + cmdType + " -- " + cmd);
        // Writing both arrays leaves the control clean, so this records a baseline without marking
        // it dirty.
        setCurrentCmd(cmdType, cmd);
        setChangedCmd(cmdType, cmd);
    }

    /**
     * Return the current command.
     */
    public static UINFINITY_OPERATION_COMMAND getCurrentCmd(ControlCmdType cmdType)
    {
        return CONTROL_CMD_CURRENT_ARRAY[cmdType.ordinal()];
    }

    /**
     * Return the changed command.
     */
    public static UINFINITY_OPERATION_COMMAND getChangedCmd(ControlCmdType cmdType)
    {
        return CONTROL_CMD_CHANGED_ARRAY[cmdType.ordinal()];
    }

    public static void setIsLuxeChair(boolean isLuxChair)
    {
        // Only stored and returned; no conversion in this class reads it.
        sIsLuxeChair = isLuxChair;
    }

    public static boolean getIsLuxeChair()
    {
        return sIsLuxeChair;
    }

    public static void setIsLuxeSpecial(boolean isLuxeSpecial)
    {
        // Read by getOperationCommand and getTimerCommand, so it must match the connected model
        // before program or timer commands are built.
        sIsLuxeSpecial = isLuxeSpecial;
    }

    public static boolean getIsLuxeSpecial()
    {
        return sIsLuxeSpecial;
    }

    public static void setIsLuxeProgramInProgress(boolean isLuxeProgramInProgress)
    {
        sIsLuxeProgramInProgress = isLuxeProgramInProgress;
    }

    public static boolean getIsLuxeProgramInProgress()
    {
        return sIsLuxeProgramInProgress;
    }

}
