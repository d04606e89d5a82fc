/*
 * Declares the byte-level vocabulary of a command and response protocol: message ids, payload
 * sizes and byte offsets, single-bit flags, and mask-and-shift pairs for the multi-bit fields
 * inside status and parameter bytes, plus enums that turn decoded numbers into named values.
 * Because everything sits in an interface, each field is implicitly public static final and can be
 * used directly by any class that implements or imports it. Most enums share one lookup: get(int)
 * returns the constant with that ordinal and falls back to a catch-all constant for larger values.
 * The two operation enums instead carry explicit byte ids and resolve a received byte through a
 * static map that is filled once during class initialization.
 */
package com.peldatra.android.uinfinitydemo.Protocol;

import java.util.HashMap;
import java.util.Map;

public interface uInfinityComProtocolConstants {

    /**
     * Bounds of the numbered programs, matching the PROG_21 to PROG_74 names used further down; 21
     * to 74 inclusive is 54 programs. These are program numbers, not ordinals of
     * UINFINITY_PROGRAM.
     */
    byte UINFINITY_MIN_PROG_NUM = 21;
    byte UINFINITY_MAX_PROG_NUM = 74;

    /* CMDs */
    byte RFA_UINFINITY_OPCMD                        = -126;
    /**
     * The operation command payload is two bytes: a command byte at offset 0 and a mode byte at
     * offset 1. The command slot is a Java byte, so listed command ids above 127 occupy it as
     * negative values.
     */
    int  RFA_UINFINITY_OPCMD_SIZE                   = 2;
    int  RFA_UINFINITY_OPCMD_OFFSET_CMD             = 0;
    int  RFA_UINFINITY_OPCMD_OFFSET_MODE            = 1;

    //Operation mode parameter
    byte RFA_UINIFINITY_OPCMD_MODE_ONESHOT          = 0;
    /**
     * These mode byte values equal the ids of UINFINITY_OPERATION_MODE.ONESHOT and REPEAT, so
     * UINFINITY_OPERATION_MODE.fromID on either byte resolves to the matching constant.
     */
    byte RFA_UINIFINITY_OPCMD_MODE_REPEAT           = 1;

    byte RFA_UINFINITY_ACK                          = 34;
    byte RFA_UINFINITY_NACK                         = 35;

    /**
     * Negative literals here and below are ordinary signed Java bytes. A byte read from a buffer
     * compares equal to them without any widening or masking, whereas an unsigned int form of the
     * same bit pattern would not.
     */
    byte RFA_UINFINITY_PROG_DOWNLOAD                = -95;
    int  PROG_DOWNLOAD_SIZE                         = 2;
    int  PROG_DOWNLOAD_OFFSET_SIZE                  = 0; //0, 1


    /* Response Length */
    int  RFA_UINFINITY_STATUS_SIZE                  = 12;
    /**
     * An all-versions reply needs at least its two header bytes, the entry count at offset 0 and
     * the completion byte at offset 1, before any five-byte entry.
     */
    int  RFA_UINFINITY_ALL_PROG_VER_MIN_SIZE        = 2;
    int  RFA_UINFINITY_PROGRAM_SIZE                 = 1;
    int  RFA_UINFINITY_PROG_NUM_SIZE                = 1;
    /**
     * Five bytes, the same as PROG_VER_ENTRY_SIZE, so a single version reply has the layout of one
     * entry of the all-versions list.
     */
    int  RFA_UINFINITY_PROG_VER_SIZE                = 5;
    int  RFA_UINFINITY_PARA0_SIZE                   = 5;
    int  RFA_UINFINITY_PARA1_SIZE                   = 5;
    /**
     * The minimum of 2 covers only the page index, which spans offsets 0 and 1 because the data
     * starts at DATA_PAGE_OFFSET_DATA = 2. A reply of exactly 2 bytes therefore carries an empty
     * page.
     */
    int  RFA_UINFINITY_DATA_PAGE_MIN_SIZE           = 2;
    int  RFA_UINFINITY_RC_LANG_SIZE                 = 1;
    int  RFA_UINFINITY_RC_TMR_SIZE                  = 1;
    int  RFA_UINFINITY_ALL_PROG_LOAD_STATUS_SIZE    = 7;
    int  RFA_UINFINITY_ALL_UI_DOWNLOAD_STATUS_SIZE  = 7;
    /**
     * Seven bytes, per the GET_DATA_PAGES offsets: a four-byte address at offsets 0 to 3, a
     * two-byte total page count at 4 and 5, and a one-byte page size at 6.
     */
    int  RFA_UINFINITY_GET_DATA_PAGES_SIZE          = 7;
    int  UIBITMAP_DOWNLOAD_SIZE                     = 4;

     /* RESPs */
    int  RFA_UINFINITY_STATUS_OFFSET_STATUS0        = 0;
    /**
     * The twelve-byte status reply holds eight bit-field bytes at offsets 0 to 7, which the
     * STATUS0 to STATUS7 flags and masks below address. It ends with one byte each for command,
     * program, timer and language at 8 to 11, and 11 is the last index allowed by
     * RFA_UINFINITY_STATUS_SIZE.
     */
    int  RFA_UINFINITY_STATUS_OFFSET_STATUS1        = 1;
    int  RFA_UINFINITY_STATUS_OFFSET_STATUS2        = 2;
    int  RFA_UINFINITY_STATUS_OFFSET_STATUS3        = 3;
    int  RFA_UINFINITY_STATUS_OFFSET_STATUS4        = 4;
    int  RFA_UINFINITY_STATUS_OFFSET_STATUS5        = 5;
    int  RFA_UINFINITY_STATUS_OFFSET_STATUS6        = 6;
    int  RFA_UINFINITY_STATUS_OFFSET_STATUS7        = 7;
    int  RFA_UINFINITY_STATUS_OFFSET_COMMAND        = 8;
    int  RFA_UINFINITY_STATUS_OFFSET_PROGRAM        = 9;
    int  RFA_UINFINITY_STATUS_OFFSET_TMR            = 10;
    int  RFA_UINFINITY_STATUS_OFFSET_LANGUAGE       = 11;

    /**
     * Both one-byte replies carry their value at offset 0, which is their whole payload since
     * RFA_UINFINITY_PROGRAM_SIZE and RFA_UINFINITY_PROG_NUM_SIZE are 1.
     */
    int  RFA_UINFINITY_PROGRAM_OFFSET_NUM           = 0;
    int  RFA_UINFINITY_PROG_NUM_OFFSET_NUM          = 0;

    /**
     * One version entry holds the program number, the version, then year, month and day at one
     * byte each; offsets 0 to 4 fill PROG_VER_ENTRY_SIZE exactly.
     */
    int  PROG_VER_OFFSET_PROG_NUM                   = 0;
    int  PROG_VER_OFFSET_VER                        = 1;
    int  PROG_VER_OFFSET_YEAR                       = 2;
    int  PROG_VER_OFFSET_MONTH                      = 3;
    int  PROG_VER_OFFSET_DAY                        = 4;
    int  PROG_VER_ENTRY_SIZE                        = 5;

    /**
     * Five parameter bytes, matching RFA_UINFINITY_PARA0_SIZE; each PARA0 mask and flag below
     * names which of BYTE0 to BYTE4 it applies to.
     */
    int  RFA_UINFINITY_PARA0_OFFSET_BYTE0           = 0;
    int  RFA_UINFINITY_PARA0_OFFSET_BYTE1           = 1;
    int  RFA_UINFINITY_PARA0_OFFSET_BYTE2           = 2;
    int  RFA_UINFINITY_PARA0_OFFSET_BYTE3           = 3;
    int  RFA_UINFINITY_PARA0_OFFSET_BYTE4           = 4;

    int  RFA_UINFINITY_PARA1_OFFSET_BYTE0           = 0;

    int  RFA_UINFINITY_RC_LANG_OFFSET_LANG          = 0;
    int  RFA_UINFINITY_RC_TMR_OFFSET_TMR            = 0;

    /**
     * Entries begin after the two header bytes. With entries laid one after another, entry k
     * starts at 2 + 5k, so three entries need 2 + 15 = 17 bytes.
     */
    int  ALL_PROG_VER_OFFSET_ENTRY_NUM              = 0;
    int  ALL_PROG_VER_OFFSET_COMPLETED              = 1;
    int  ALL_PROG_VER_OFFSET_ENTRY                  = 2;

    int  DATA_PAGE_OFFSET_PAGE_INDEX                = 0;
    int  DATA_PAGE_OFFSET_DATA                      = 2;

    int  GET_DATA_PAGES_OFFSET_ADDR                 = 0;
    int  GET_DATA_PAGES_OFFSET_TOTAL_PAGES          = 4;
    int  GET_DATA_PAGES_OFFSET_PAGE_SIZE            = 6;

    int  UIBITMAP_DOWNLOAD_OFFSET_SIZE              = 0;


    /**
     * Flags are single bits built as (byte)(1 << n). Bit 7 gives (byte)128, which is -128 as a
     * signed byte, yet a test such as (b & flag) != 0 still works because both sides widen to int
     * with the same sign extension.
     */
    byte RFA_UINFINITY_STATUS                       = 2;
    byte RFA_UINFINITY_STATUS0_FLAG_KNEAD_MOTOR     = (byte)(1 << 0);
    byte RFA_UINFINITY_STATUS0_FLAG_TAP_MOTOR       = (byte)(1 << 1);
    byte RFA_UINFINITY_STATUS0_FLAG_ROLLER_MOTOR    = (byte)(1 << 2);
    byte RFA_UINFINITY_STATUS0_FLAG_FOOT_KNEAD      = (byte)(1 << 3);
    byte RFA_UINFINITY_STATUS0_FLAG_VIBRATE         = (byte)(1 << 4);
    byte RFA_UINFINITY_STATUS0_FLAG_HEATER          = (byte)(1 << 5);
    byte RFA_UINFINITY_STATUS0_FLAG_INIT            = (byte)(1 << 6);
    byte RFA_UINFINITY_STATUS0_FLAG_STRETCH_READY   = (byte)(1 << 7);

    byte RFA_UINFINITY_STATUS1_FLAG_SHOULDER_AIR    = (byte)(1 << 0);
    byte RFA_UINFINITY_STATUS1_FLAG_ARM_AIR         = (byte)(1 << 1);
    byte RFA_UINFINITY_STATUS1_FLAG_THIGH_AIR          = (byte)(1 << 2);
    byte RFA_UINFINITY_STATUS1_FLAG_SEAT_AIR        = (byte)(1 << 3);

    /**
     * Multi-bit fields come as an int mask plus a shift. Masking first with the int mask drops the
     * sign extension of a negative byte: status byte 0xA3 is -93, -93 & 0xf0 is 0xA0 = 160, and
     * 160 >> 4 gives 10, so this field reads 0 to 15.
     */
    int RFA_UINFINITY_STATUS1_MASK_ROLLER = 0xf0;
    byte RFA_UINFINITY_STATUS1_ROLLER_SHIFT_BITS    = (byte)4;

    byte RFA_UINFINITY_STATUS2_FLAG_HEAD_AIR_TAPPING    = (byte)(1 << 6);
    byte RFA_UINFINITY_STATUS2_FLAG_BACK_WARM_AIR       = (byte)(1 << 5);
    byte RFA_UINFINITY_STATUS2_FLAG_FOOT_ACTION_READY   = (byte)(1 << 7);

    /**
     * Error code in the low five bits with no shift, 0 to 31. UINFINITY_ERROR.get names codes 0 to
     * 19 and gives UNKNOWN for 20 to 31; for example, byte 0x93 masks to 19, which is
     * _3D_NO_SESNOR_SIG.
     */
    int RFA_UINFINITY_STATUS2_MASK_ERROR = 0x1f; //00011111
    byte RFA_UINFINITY_STATUS2_ERROR_SHIFT_BITS = 0;

    /**
     * A two-bit value taken from bits 5 and 6: byte 0x40 masks to 0x40 and shifts down to 2.
     */
    int RFA_UINFINITY_STATUS2_MASK_BUZZER = 0x60; //01100000
    byte RFA_UINFINITY_STATUS2_BUZZER_SHIFT_BITS = 5;

    /**
     * These flags are declared out of bit order, but each uses a distinct bit, and together they
     * cover bits 0 to 7 of status byte 3.
     */
    byte RFA_UINFINITY_STATUS3_FLAG_RECLINE_FOOT_LIFE_MOTOR_RUN  = (byte)(1 << 5);
    byte RFA_UINFINITY_STATUS3_FLAG_SHOULDER_POS_DETECT = (byte)(1 << 3);
    byte RFA_UINFINITY_STATUS3_FLAG_TESTMODE            = (byte)(1 << 4);
    byte RFA_UINFINITY_STATUS3_FLAG_CHAIR_ARM_RESET     = (byte)(1 << 2);
    byte RFA_UINFINITY_STATUS3_FLAG_SHOULDER_SEARCH_BUSY     = (byte)(1 << 0);
    byte RFA_UINFINITY_STATUS3_FLAG_ROLLER_AT_SHOULDER_POS     = (byte)(1 << 6);
    byte RFA_UINFINITY_STATUS3_FLAG_SHOULDER_SET_BUSY     = (byte)(1 << 1);
    byte RFA_UINFINITY_STATUS3_FLAG_PWR_ONOFF_CMD       = (byte)(1 << 7);

    /**
     * A four-bit value in the low nibble, 0 to 15; byte 0x3C gives 12.
     */
    int RFA_UINFINITY_STATUS4_MASK_PASS_TIME = 15; //00001111
    byte RFA_UINFINITY_STATUS4_PASS_TIME_SHIFT_BITS = 0;

    byte RFA_UINFINITY_STATUS4_FLAG_COVER_SW_OPEN   = (byte)(1 << 7);
    byte RFA_UINFINITY_STATUS4_FLAG_ACTION          = (byte)(1 << 4);
    byte RFA_UINFINITY_STATUS4_FLAG_PAUSE_TIME_OVER = (byte)(1 << 5);
    byte RFA_UINFINITY_STATUS4_FLAG_ACTION_PAUSE    = (byte)(1 << 6);

    /**
     * The shoulder position sits in the low nibble of status byte 5 and the four limit-switch
     * flags below take the high nibble, so the two never share a bit.
     */
    int RFA_UINFINITY_STATUS5_MASK_SHOULDER_POS     = 15; //00001111
    byte RFA_UINFINITY_STATUS5_SHOULDERPOS_SHIFT_BITS = 0;

    byte RFA_UINFINITY_STATUS5_FLAG_FOOT_LIFT_UP_LIM_SW = (byte)(1 << 7);
    byte RFA_UINFINITY_STATUS5_FLAG_FOOT_LIFT_DN_LIM_SW = (byte)(1 << 6);
    byte RFA_UINFINITY_STATUS5_FLAG_RECLINE_UP_LIM_SW = (byte)(1 << 5);
    byte RFA_UINFINITY_STATUS5_FLAG_RECLINE_DN_LIM_SW = (byte)(1 << 4);

    /**
     * Each bit 0 to 7 of status byte 6 is used by exactly one flag here, including bit 4, which is
     * declared after bit 5.
     */
    byte RFA_UINFINITY_STATUS6_FLAG_RC_STOP_KEY         = (byte)(1 << 0);
    byte RFA_UINFINITY_STATUS6_FLAG_STORAGE             = (byte)(1 << 1);
    byte RFA_UINFINITY_STATUS6_FLAG_BT_PAIRED           = (byte)(1 << 2);
    byte RFA_UINFINITY_STATUS6_FLAG_BT_PAIRING          = (byte)(1 << 3);
    byte RFA_UINFINITY_STATUS6_FLAG_BT_ON               = (byte)(1 << 5);
    byte RFA_UINFINITY_STATUS6_FLAG_MANUAL_PARA_STATUS  = (byte)(1 << 4);

    byte RFA_UINFINITY_STATUS6_FLAG_ROLLER_UP_LIM_SW   = (byte)(1 << 7);
    byte RFA_UINFINITY_STATUS6_FLAG_ROLLER_DN_LIM_SW   = (byte)(1 << 6);

    /**
     * Status byte 7 uses only bits 0 to 4; bits 5 to 7 have no constant.
     */
    byte RFA_UINFINITY_STATUS7_FLAG_HAT_CONNECTED       = (byte)(1 << 4);
    byte RFA_UINFINITY_STATUS7_FLAG_BACKREST_UP_BUTTON  = (byte)(1 << 3);
    byte RFA_UINFINITY_STATUS7_FLAG_BACKREST_DN_BUTTON  = (byte)(1 << 2);
    byte RFA_UINFINITY_STATUS7_FLAG_FOOTREST_UP_BUTTON  = (byte)(1 << 1);
    byte RFA_UINFINITY_STATUS7_FLAG_FOOTREST_DN_BUTTON  = (byte)(1 << 0);


    /**
     * Byte 0 of this parameter block holds two two-bit values (type in bits 3-4, rolling in bits
     * 5-6) and four one-bit flags at bits 0, 1, 2 and 7, all at distinct bits.
     */
    byte RFA_UINFINITY_PARA0                        = -123;
    byte RFA_UINFINITY_PARA0_RESP                   = 5;

    /**
     * A two-bit type value, 0 to 3, which fits the four constants of UINFINITY_TYPE before
     * UNKNOWN; byte 0x18 gives 3.
     */
    int  RFA_UINFINITY_PARA0_MASK_TYPE              = 0x18;  //00011000
    byte RFA_UINFINITY_PARA0_BYTE0_TYPE_SHIFT_BITS  = 3;

    /**
     * UINFINITY_ROLLING names only 0 to 2, so a raw 3 passed to its get() lands on ordinal 3,
     * which is UNKNOWN itself.
     */
    int  RFA_UINFINITY_PARA0_MASK_ROLLING           = 0x60; //01100000
    byte RFA_UINFINITY_PARA0_BYTE0_ROLLING_SHIFT_BITS   = 5;

    byte RFA_UINFINITY_PARA0_BYTE0_FLAG_UPPER_ARM       = (byte)(1 << 0);
    byte RFA_UINFINITY_PARA0_BYTE0_FLAG_LOWER_ARM       = (byte)(1 << 1);
    byte RFA_UINFINITY_PARA0_BYTE0_FLAG_SEAT_AIR        = (byte)(1 << 2);
    byte RFA_UINFINITY_PARA0_BYTE0_FLAG_KNEAD_DIR       = (byte)(1 << 7);

    /**
     * Byte 1 splits into four two-bit fields that use every bit: speed in bits 0-1, width in 2-3,
     * calf glide in 4-5 and vibration in 6-7. For example, byte 0xB6 gives speed 2, width 1, calf
     * glide 3 and vibration 2.
     */
    int  RFA_UINFINITY_PARA0_MASK_SPEED             = 3; //00000011
    byte RFA_UINFINITY_PARA0_BYTE1_SPEED_SHIFT_BITS = 0;
    int  RFA_UINFINITY_PARA0_MASK_WIDTH             = 12; //00001100
    byte RFA_UINFINITY_PARA0_BYTE1_WIDTH_SHIFT_BITS = 2;
    int  RFA_UINFINITY_PARA0_MASK_CALF_GLIDE        = 48; //00110000
    byte RFA_UINFINITY_PARA0_BYTE1_CALF_GLIDE_SHIFT_BITS = 4;
    int  RFA_UINFINITY_PARA0_MASK_VIBRATION         = 192; //11000000
    byte RFA_UINFINITY_PARA0_BYTE1_VIBRATION_SHIFT_BITS = 6;

    /**
     * Byte 2 holds the warm-air flag at bit 0, two-bit shoulder and low-back strengths at bits 1-2
     * and 3-4, and three air-strength flags at bits 5 to 7. UINFINITY_3D_STRENGTH names only 0 to
     * 2, so a strength of 3 maps to its UNKNOWN.
     */
    int  RFA_UINFINITY_PARA0_MASK_SHOULDER_STRENGTH = 6; //00000110
    byte RFA_UINFINITY_PARA0_BYTE2_SHOULDER_STRENGTH_SHIFT_BITS = 1;
    int  RFA_UINFINITY_PARA0_MASK_LOW_BACK_STRENGTH = 24; //00011000
    byte RFA_UINFINITY_PARA0_BYTE2_LOW_BACK_STRENGTH_SHIFT_BITS = 3;
    byte RFA_UINFINITY_PARA0_BYTE2_FLAG_SHOULDER_AIR_STRENGTH = (byte)(1 << 5);
    byte RFA_UINFINITY_PARA0_BYTE2_FLAG_ARM_AIR_STRENGTH = (byte)(1 << 6);
    byte RFA_UINFINITY_PARA0_BYTE2_FLAG_SEAT_AIR_STRENGTH = (byte)(1 << 7);
    byte RFA_UINFINITY_PARA0_BYTE2_FLAG_WARM_AIR = (byte)(1 << 0);

    /**
     * Together with the language field (bits 1-2) and the rolling speed field (bits 3-4) declared
     * further down, byte 4 uses bits 1 to 6 with no overlap.
     */
    byte RFA_UINFINITY_PARA0_BYTE4_FLAG_THIGH_AIR = (byte)(1 << 5);
    byte RFA_UINFINITY_PARA0_BYTE4_FLAG_THIGH_AIR_STRENGTH = (byte)(1 << 6);

    /**
     * Byte 3 holds the timer in bits 0-1, auto calf glide in 2-3, auto vibration in 4-5 and the
     * auto warm-air flag at bit 6. Timer values 0 to 2 name the three UINFINITY_TIMESET entries,
     * and 3 gives UNKNOWN.
     */
    int  RFA_UINFINITY_PARA0_MASK_TIMER             = 3; //00000011
    byte RFA_UINFINITY_PARA0_BYTE3_TIMER_SHIFT_BITS = 0;
    int  RFA_UINFINITY_PARA0_MASK_AUTO_CALF_GLIDE   = 12; //00001100
    byte RFA_UINFINITY_PARA0_BYTE3_AUTO_CALF_GLIDE_SHIFT_BITS = 2;
    /**
     * This mask is declared among the byte-3 fields, but its shift constant is named for byte 4. A
     * value of 0 to 3 covers all four named UINFINITY_LANGUAGE constants.
     */
    int  RFA_UINFINITY_PARA0_MASK_LANGUAGE          = 6; //00000110
    byte RFA_UINFINITY_PARA0_BYTE4_LANGUAGE_SHIFT_BITS = 1;
    int  RFA_UINFINITY_PARA0_MASK_ROLLING_SPEED     = 24; //00011000
    byte RFA_UINFINITY_PARA0_BYTE4_ROLLING_SPEED_SHIFT_BITS = 3;
    int  RFA_UINFINITY_PARA0_MASK_AUTO_VIBRATION    = 48; //00110000
    byte RFA_UINFINITY_PARA0_BYTE3_AUTO_VIBRATION_SHIFT_BITS = 4;
    byte RFA_UINFINITY_PARA0_BYTE3_FLAG_AUTO_WARM_AIR = (byte)(1 << 6);

    byte RFA_UINFINITY_PARA1                        = -122;
    byte RFA_UINFINITY_PARA1_RESP                   = 6;

    int  RFA_UINFINITY_PARA1_MASK_AIRBED_VIB_SPEED  = 0x3; //00000011
    byte RFA_UINFINITY_PARA1_BYTE0_AIRBED_VIB_SPEED_SHIFT_BITS = 0;
    byte RFA_UINFINITY_PARA1_BYTE0_FLAG_AIRBED_VIB_SPEED       = (byte)(1 << 0);
    int  RFA_UINFINITY_PARA1_MASK_AIRBED_FOOT_SPEED             = 0xc; //00001100
    byte RFA_UINFINITY_PARA1_BYTE0_AIRBED_FOOT_SPEED_SHIFT_BITS = (byte)2;
    /**
     * Shifted down by 4, this single bit gives 0 or 1, so UINFINITY_APPID.get yields only iOS or
     * Android from it.
     */
    int  RFA_UINFINITY_PARA1_MASK_APPID                         = 0x10;//00010000
    byte RFA_UINFINITY_PARA1_BYTE0_APPID_SHIFT_BITS             = (byte)4;
    byte RFA_UINFINITY_PARA1_HEAD_AIR                           = (byte)(1 << 2);
    byte RFA_UINFINITY_PARA1_HEAD_TAPPING                       = (byte)(1 << 3);
    byte RFA_UINFINITY_PARA1_BYTE0_FLAG_HEAD_STRENGTH           = (byte)(1 << 5);
    /**
     * (byte)(1 << 6) is 0x40, the same bit value as RFA_UINFINITY_PARA1_MASK_CHAIRID.
     */
    byte RFA_UINFINITY_PARA1_CHAIR_ID                            = (byte)(1 << 6);
    /**
     * Shifting the bit-5 head strength flag down by 5 gives 0 or 1, the ordinals of
     * UINFINITY_HEAD_STRENGTH.LOW and HIGH.
     */
    byte RFA_UINFINITY_PARA1_BYTE0_HEAD_STRENGTH_SHIFT_BITS     = (byte)5;

    /**
     * Shifted down by 6, this bit gives 0 or 1, which UINFINITY_CHAIRID.get turns into OS838 or
     * OS848; UNKNOWN needs an argument of 2 or more.
     */
    int  RFA_UINFINITY_PARA1_MASK_CHAIRID                       = 0x40; //01000000
    byte RFA_UINFINITY_PARA1_BYTE1_CHAIRID_SHIFT_BITS           = (byte)6;

    /**
     * A two-bit value at bits 4-5 of byte 1; 0x20 gives 2.
     */
    int  RFA_UINFINITY_PARA1_MASK_BACK_WARM_AIR                       = 0x30; //00110000
    byte RFA_UINFINITY_PARA1_BYTE1_BACK_WARM_AIR_SHIFT_BITS           = (byte)4;

    byte RFA_UINFINITY_PROG_VER                     = 33;
    byte RFA_UINFINITY_ALL_PROG_VER                 = 17;

    byte RFA_UINFINITY_PROG_NUM                     = -96;
    byte RFA_UINFINITY_ALL_PROG_LOAD_STATUS         = 16;
    byte RFA_UINFINITY_ALL_UI_DOWNLOAD_STATUS       = 18;

    /**
     * The eighteen byte-valued message ids in this interface, from RFA_UINFINITY_OPCMD to
     * RFA_UINFINITY_UIBITMAP_DOWNLOAD and including ACK, NACK and the two _RESP ids, all differ,
     * so one byte tells them apart.
     */
    byte RFA_UINFINITY_PROG_DELETE                  = -92;
    byte RFA_UINFINITY_GET_DATA_PAGES               = 32;
    byte RFA_UINFINITY_DATA_PAGE                    = -93;

    byte RFA_UINFINITY_UIBITMAP_DOWNLOAD             = -94;

    //chairid
    enum UINFINITY_CHAIRID {
        OS838,
        OS848,
        UNKNOWN;
        /**
         * This is the lookup shared by every get(int) below. A value below values().length returns
         * the constant with that ordinal, and anything larger returns the fallback. A negative
         * argument is not caught and throws ArrayIndexOutOfBoundsException, so the argument must
         * be non-negative, such as a masked field. values() builds a new array on each call, which
         * here means twice per lookup.
         */
        public static UINFINITY_CHAIRID get(int i) {
            return (i < UINFINITY_CHAIRID.values().length)? UINFINITY_CHAIRID.values()[i] : UNKNOWN;
        }
    }

    //APPID
    enum UINFINITY_APPID {
        iOS,
        Android,
        Reserved,
        iOS_With_Control;
        public static UINFINITY_APPID get(int i) {
            // Falls back to Reserved rather than a dedicated UNKNOWN: get(2) and get(9) both
            // return Reserved, while get(3) returns iOS_With_Control.
            return (i < UINFINITY_APPID.values().length)? UINFINITY_APPID.values()[i] : Reserved;
        }
    }

    //knead dir
    enum UINFINITY_KNEAD_DIRECTION {
        DOWN,
        UP,
        UNKNOWN;

        /**
         * DOWN and UP sit at ordinals 0 and 1, so a bit shifted down to 0 or 1 maps straight onto
         * them; get(2) returns UNKNOWN.
         */
        public static UINFINITY_KNEAD_DIRECTION get(int i) {
            return (i < UINFINITY_KNEAD_DIRECTION.values().length)? UINFINITY_KNEAD_DIRECTION.values()[i] : UNKNOWN;
        }
    }

    //roller
    enum UINFINITY_ROLLING {
        OFF,
        PART,
        FULL,
        UNKNOWN;
        public static UINFINITY_ROLLING get(int i) {
            return (i < UINFINITY_ROLLING.values().length)? UINFINITY_ROLLING.values()[i] : UNKNOWN;
        }
    }

    enum UINFINITY_TYPE {
        OFF,
        DUAL,
        TAP,
        KNEAD,
        UNKNOWN;
        public static UINFINITY_TYPE get(int i) {
            return (i < UINFINITY_TYPE.values().length)? UINFINITY_TYPE.values()[i] : UNKNOWN;
        }
    }

    //air
    enum UINFINITY_AIR_STRENGTH {
        WEAK,
        STRONG,
        UNKNOWN;
        public static UINFINITY_AIR_STRENGTH get(int i) {
            return (i < UINFINITY_AIR_STRENGTH.values().length)? UINFINITY_AIR_STRENGTH.values()[i] : UNKNOWN;
        }
    }
    //3D width
    enum UINFINITY_WIDTH {
        WIDE,
        MIDDLE,
        NARROW,
        AUTO,
        UNKNOWN;

        /**
         * Ordinals 0 to 3 cover every value of a two-bit width field, so UNKNOWN comes only from
         * arguments of 4 or more.
         */
        public static UINFINITY_WIDTH get(int i) {
            return (i < UINFINITY_WIDTH.values().length)? UINFINITY_WIDTH.values()[i] : UNKNOWN;
        }
    }

    //3D strength
    enum UINFINITY_3D_STRENGTH {
        WEAK,
        MIDDLE,
        STRONG,
        UNKNOWN;

        public static UINFINITY_3D_STRENGTH get(int i) {
            return (i < UINFINITY_3D_STRENGTH.values().length)? UINFINITY_3D_STRENGTH.values()[i] : UNKNOWN;
        }
    }

    //head
    enum UINFINITY_HEAD_STRENGTH {
        LOW,
        HIGH,
        UNKNOWN;

        public static UINFINITY_HEAD_STRENGTH get(int i) {
            return (i < UINFINITY_HEAD_STRENGTH.values().length)? UINFINITY_HEAD_STRENGTH.values()[i] : UNKNOWN;
        }
    }

    //CALF, VIBRATION
    enum UINFINITY_STRENGTH {
        OFF,
        LOW,
        HIGH,
        AUTO,
        UNKNOWN;

        /**
         * A two-bit value always lands on OFF, LOW, HIGH or AUTO; only an argument of 4 or more
         * returns UNKNOWN.
         */
        public static UINFINITY_STRENGTH get(int i) {
            return (i < UINFINITY_STRENGTH.values().length)? UINFINITY_STRENGTH.values()[i] : UNKNOWN;
        }
    }

    //language
    enum UINFINITY_LANGUAGE{
        ENGLISH,
        SIMPLIFIED_CHINESE,
        TRADITIONAL_CHINESE,
        KOREAN,
        UNKNOWN;

        public static UINFINITY_LANGUAGE get(int i) {
            return (i < UINFINITY_LANGUAGE.values().length)? UINFINITY_LANGUAGE.values()[i] : UNKNOWN;
        }
    }

    enum UINFINITY_TIMESET{
        TIMESET_5MIN,
        TIMESET_10MIN,
        TIMESET_15MIN,
        UNKNOWN;

        /**
         * Only 0 to 2 name a duration. An argument of 3 selects UNKNOWN by ordinal and anything
         * larger selects it by the fallback, with the same result.
         */
        public static UINFINITY_TIMESET get(int i) {
            return (i < UINFINITY_TIMESET.values().length)? UINFINITY_TIMESET.values()[i] : UNKNOWN;
        }
    }

    enum UINFINITY_PROGRAM{
        STOP,
        MANUAL,
        QUICK_START,
        NECK_SHOULDER,
        RELAX,
        ENERGISE,
        DEEP_TISSUE,
        MORNING,
        NIGHT,
        ANTISTRESS,
        SENIRO,
        JUNIOR,
        STRETCH,
        LUMBAR_CARE,
        AIR_BED,
        BEAUTY,
        SPORTS_RECOVERY,
        GOLFER,
        TENNIS,
        ENTERTAINMENT,
        CEO,
        TAITAI,
        PROG_21,
        PROG_22,
        PROG_23,
        PROG_24,
        PROG_25,
        PROG_26,
        PROG_27,
        PROG_28,
        PROG_29,
        PROG_30,
        PROG_31,
        PROG_32,
        PROG_33,
        PROG_34,
        PROG_35,
        PROG_36,
        PROG_37,
        PROG_38,
        PROG_39,
        PROG_40,
        PROG_41,
        PROG_42,
        PROG_43,
        PROG_44,
        PROG_45,
        PROG_46,
        PROG_47,
        PROG_48,
        PROG_49,
        PROG_50,
        PROG_51,
        PROG_52,
        PROG_53,
        PROG_54,
        PROG_55,
        PROG_56,
        PROG_57,
        PROG_58,
        PROG_59,
        PROG_60,
        PROG_61,
        PROG_62,
        PROG_63,
        PROG_64,
        PROG_65,
        PROG_66,
        PROG_67,
        PROG_68,
        PROG_69,
        PROG_70,
        PROG_71,
        PROG_72,
        PROG_73,
        PROG_74,
        SCHOLAR_RELAX,
        SCHOLAR_ENERGISE,
        HOT_STONE,
        AIR_SPA,
        UNKNOWN;

        /**
         * Looks up by ordinal, not by program number. STOP is 0, TAITAI is 21 and PROG_n sits at n
         * + 1, so get(21) returns TAITAI, get(22) returns PROG_21 and get(75) returns PROG_74. The
         * four named programs after PROG_74 take ordinals 76 to 79, and UNKNOWN is 80.
         */
        public static UINFINITY_PROGRAM get(int i) {
            return (i < UINFINITY_PROGRAM.values().length)? UINFINITY_PROGRAM.values()[i] : UNKNOWN;
        }
    }
    enum UINFINITY_ERROR{
        NO_ERROR,
        ROLL_UP_DN_LIMIT_SW,
        ROLL_NO_SENSOR_SIG,
        ROLL_IN_SAME_DIR,
        ROLL_NOT_MOVE_TO_SHOULDER_POS,
        KNEAD_NO_SENSOR_SIG_30S,
        KNEAD_NO_SENSOR_SIG_20S,
        FOOT_KNEAD_NO_SESNOR_SIG_30S,
        FOOT_KNEAD_NO_SESNOR_SIG_15S,
        RECLINE_UP_DN_LIMIT_SW,
        RECLINE_IN_SAME_DIR,
        RECLINE_SAFE_SW_ON,
        LIFT_UP_DN_LIMIT_SW,
        LIFT_IN_SAME_DIR,
        LIFT_COVER_SW_OPEN,
        HEATER_TEMP,
        HEATER_NO_PWR_SIG,
        LIFT_SAFE_SW,
        _3D_UP_DN_LIMIT_SW,
        _3D_NO_SESNOR_SIG,
        UNKNOWN;

        /**
         * Ordinals 0 to 19 are the named codes, 20 is UNKNOWN itself, and 21 or more falls back to
         * UNKNOWN, so any five-bit error value from 20 to 31 reads as UNKNOWN.
         */
        public static UINFINITY_ERROR get(int i) {
            return (i < UINFINITY_ERROR.values().length)? UINFINITY_ERROR.values()[i] : UNKNOWN;
        }
    }

    /**
     * Unlike the ordinal lookups above, this enum carries an explicit byte id for each constant
     * and resolves a received byte through a map keyed by that id.
     */
    public enum UINFINITY_OPERATION_MODE {
        ONESHOT(0),
        REPEAT(1),
        UNKNOWN(-1);

        /**
         * The map is filled in the static block rather than in the constructor because an enum
         * constructor may not read a non-constant static field. The constants are created first,
         * then this map, then the loop runs.
         */
        private static final Map<Byte, UINFINITY_OPERATION_MODE> idMap = new HashMap<>();
        static {
            for (UINFINITY_OPERATION_MODE t : values()) {
                idMap.put(t.id, t);
            }
        }

        /**
         * Boxes the byte and looks it up, so an id absent from the map, for example 5, returns
         * UNKNOWN. UNKNOWN's own id -1 is in the map too, so fromID((byte) -1) returns UNKNOWN as
         * well.
         */
        public static UINFINITY_OPERATION_MODE fromID(byte id) {
            UINFINITY_OPERATION_MODE type = idMap.get(id);
            return type == null ? UNKNOWN : type;
        }

        private final byte id;

        /**
         * Takes an int so constants can be written as plain literals; the cast keeps the low eight
         * bits, so -1 stays -1.
         */
        private UINFINITY_OPERATION_MODE(final int id) {
            this.id = (byte) id;
        }

        public byte getID() {
            return id;
        }
    }

    /**
     * Each constant pairs a command id with a repetitive flag. The flag is true only for BTN_UP
     * through BTN_RESET_POSITION and for BTN_PAUSE_CANCEL.
     */
    public enum UINFINITY_OPERATION_COMMAND {
        NONE(0, false),
        BTN_UP(1, true),
        BTN_DN(2, true),
        BTN_OUT(3, true),
        BTN_IN(4, true),
        BTN_STOP(5, true),
        BTN_PAUSE(6, true),
        BTN_POWER(7, true),
        BTN_RESET_POSITION(8, true),
        SHOULDER_3D_STRENGTH_1(11, false),
        SHOULDER_3D_STRENGTH_2(12, false),
        SHOULDER_3D_STRENGTH_3(13, false),
        LOWBACK_3D_STRENGTH_1(15, false),
        LOWBACK_3D_STRENGTH_2(16, false),
        LOWBACK_3D_STRENGTH_3(17, false),
        SHOULDER_AIR_INTENSITY_1(19, false),
        SHOULDER_AIR_INTENSITY_2(20, false),
        ARM_PALM_AIR_INTENSITY_1(22, false),
        ARM_PALM_AIR_INTENSITY_2(23, false),
        SEAT_THIGH_AIR_INTENSITY_1(25, false),
        SEAT_THIGH_AIR_INTENSITY_2(26, false),
        MANUAL_KNEAD_UP_LOW(27, false),
        MANUAL_KNEAD_UP_HIGH(28, false),
        MANUAL_KNEAD_UP_AUTO(29, false),
        MANUAL_KNEAD_UP_OFF(30, false),
        MANUAL_KNEAD_DN_LOW(31, false),
        MANUAL_KNEAD_DN_HIGH(32, false),
        MANUAL_KNEAD_DN_AUTO(33, false),
        MANUAL_KNEAD_DN_OFF(34, false),
        MANUAL_TAP_LOW(35, false),
        MANUAL_TAP_HIGH(36, false),
        MANUAL_TAP_AUTO(37, false),
        MANUAL_TAP_OFF(38, false),
        MANUAL_KNEAD_UP_TAP_OFF(39, false),
        MANUAL_KNEAD_UP_TAP_LOW(40, false),
        MANUAL_KNEAD_UP_TAP_HIGH(41, false),
        MANUAL_KNEAD_UP_TAP_AUTO(42, false),
        MANUAL_KNEAD_DN_TAP_OFF(43, false),
        MANUAL_KNEAD_DN_TAP_LOW(44, false),
        MANUAL_KNEAD_DN_TAP_HIGH(45, false),
        MANUAL_KNEAD_DN_TAP_AUTO(46, false),
        MANUAL_ROLLING_OFF(47, false),
        MANUAL_ROLLING_PART(48, false),
        MANUAL_ROLLING_FULL(49, false),
        MANUAL_WIDTH_WIDE(50, false),
        MANUAL_WIDTH_MIDDLE(51, false),
        MANUAL_WIDTH_NARROW(52, false),
        MANUAL_WIDTH_AUTO(53, false),
        MANUAL_CALF_GLIDE_OFF(54, false),
        MANUAL_CALF_GLIDE_LOW(55, false),
        MANUAL_CALF_GLIDE_HIGH(56, false),
        MANUAL_CALF_GLIDE_AUTO(57, false),
        MANUAL_VIBRATING_OFF(58, false),
        MANUAL_VIBRATING_LOW(59, false),
        MANUAL_VIBRATING_HIGH(60, false),
        MANUAL_VIBRATING_AUTO(61, false),
        MANUAL_WARM_AIR_OFF(62, false),
        MANUAL_WARM_AIR_ON(63, false),
        AUTO_CALF_GLIDE_OFF(64, false),
        AUTO_CALF_GLIDE_LOW(65, false),
        AUTO_CALF_GLIDE_HIGH(66, false),
        AUTO_CALF_GLIDE_AUTO(67, false),
        AUTO_VIBRATING_OFF(68, false),
        AUTO_VIBRATING_LOW(69, false),
        AUTO_VIBRATING_HIGH(70, false),
        AUTO_VIBRATING_AUTO(71, false),
        AUTO_WARM_AIR_OFF(72, false),
        AUTO_WARM_AIR_ON(73, false),
        MANUAL_SHOULDER_AIR_OFF(74, false),
        MANUAL_SHOULDER_AIR_ON(75, false),
        MANUAL_ARM_AIR_OFF(76, false),
        MANUAL_ARM_AIR_ON(77, false),
        MANUAL_SEAT_AIR_OFF(78, false),
        MANUAL_SEAT_AIR_ON(79, false),
        SHOULDER_POS_SET_START(80, false),
        SHOULDER_POS_SET_END(81, false),
        SHOULDER_POS_1(83, false),
        SHOULDER_POS_2(84, false),
        SHOULDER_POS_3(85, false),
        SHOULDER_POS_4(86, false),
        SHOULDER_POS_5(87, false),
        SHOULDER_POS_6(88, false),
        SHOULDER_POS_7(89, false),
        SHOULDER_POS_8(90, false),
        SHOULDER_POS_9(91, false),
        TMR_5MIN(92, false),
        TMR_10MIN(93, false),
        TMR_15MIN(94, false),
        PROG_MANUAL(95, false),
        PROG_QUICK_START(96, false),
        PROG_NECK_SHOULDER(97, false),
        PROG_RELAX(98, false),
        PROG_ENERGISE(99, false),
        PROG_DEEP_TISSUE(100, false),
        PROG_MORNING(101, false),
        PROG_NIGHT(102, false),
        PROG_ANTISTRESS(103, false),
        PROG_SENIRO(104, false),
        PROG_JUNIOR(105, false),
        PROG_STRETCH(106, false),
        /**
         * The ids 14, 18 and 21 are also used by WARM_NEW_PROG_1 to WARM_NEW_PROG_3 further down.
         */
        PROG_SCHOLAR_RELAX(14, false),
        PROG_SCHOLAR_ENERGISE(18, false),
        PROG_HOT_STONE(21, false),
        PROG_AIR_SPA(122, false),
        BTN_MANUAL_UP(107, false),
        BTN_MANUAL_DN(108, false),
        PROG_SHOULDER_DET(109, false),
        BTN_DOUBLE(110, false),
        TEST_MODE(111, false),
        BTN_STOP_AND_KEY(113, false),
        BTN_STORAGE_AND_KEY(114, false),
        BTN_PWR_AND_KEY(115, false),
        PARA_REQ_CMD(116, false),
        INIT_RESTART(117, false),
        LANG_ENG(118, false),
        LANG_CHI(119, false),
        LANG_KOR(120, false),
        BTN_PAUSE_CANCEL(121, true),
        PROG_LUMBAR_CARE(123, false),
        PROG_AIR_BED(124, false),
        LANG_TCHI(125, false),
        ROLLER_HIGH(126, false),
        ROLLER_LOW(127, false),
        /**
         * Ids of 128 and above do not fit a signed byte, so the constructor's cast wraps them by
         * subtracting 256. ROLLER_AUTO is therefore stored as -128, and HEAD_STRENGTH_HIGH (235)
         * as -21.
         */
        ROLLER_AUTO(128, false),
        BLUETOOTH_ON(129, false),
        BLUETOOTH_OFF(130, false),
        THIGHS_AIR_STRENGTH_WEAK(131, false),
        THIGHS_AIR_STRENGTH_MIDDLE(132, false),
        THIGHS_AIR_STRENGTH_STRONG(133, false),
        THIGHS_AIR_ON(134, false),
        THIGHS_AIR_OFF(135, false),
        ACTION_TIME_OVER(136, false),
        PROG_BEAUTY(137, false),
        PROG_SPORTS_RECOVERY(138, false),
        PROG_GOLFER(139, false),
        PROG_TENNIS(140, false),
        PROG_ENTERTAINMENT(141, false),
        PROG_CEO(142, false),
        PROG_TAITAI(143, false),

        /**
         * PROG_21 to PROG_68 take ids n + 123, so PROG_21 is 144 and PROG_68 is 191.
         */
        PROG_21(144, false),
        PROG_22(145, false),
        PROG_23(146, false),
        PROG_24(147, false),
        PROG_25(148, false),
        PROG_26(149, false),
        PROG_27(150, false),
        PROG_28(151, false),
        PROG_29(152, false),
        PROG_30(153, false),
        PROG_31(154, false),
        PROG_32(155, false),
        PROG_33(156, false),
        PROG_34(157, false),
        PROG_35(158, false),
        PROG_36(159, false),
        PROG_37(160, false),
        PROG_38(161, false),
        PROG_39(162, false),
        PROG_40(163, false),
        PROG_41(164, false),
        PROG_42(165, false),
        PROG_43(166, false),
        PROG_44(167, false),
        PROG_45(168, false),
        PROG_46(169, false),
        PROG_47(170, false),
        PROG_48(171, false),
        PROG_49(172, false),
        PROG_50(173, false),

        PROG_51(174, false),
        PROG_52(175, false),
        PROG_53(176, false),
        PROG_54(177, false),
        PROG_55(178, false),
        PROG_56(179, false),
        PROG_57(180, false),
        PROG_58(181, false),
        PROG_59(182, false),
        PROG_60(183, false),
        PROG_61(184, false),
        PROG_62(185, false),
        PROG_63(186, false),
        PROG_64(187, false),
        PROG_65(188, false),
        PROG_66(189, false),
        PROG_67(190, false),
        PROG_68(191, false),

        /**
         * The ids jump from 191 to 208 here, so no single formula gives a program's id across the
         * whole range. PROG_69 to PROG_74 follow n + 139, ending with PROG_74 at 213, which is
         * stored as the byte -43.
         */
        PROG_69(208, false),
        PROG_70(209, false),
        PROG_71(210, false),
        PROG_72(211, false),
        PROG_73(212, false),
        PROG_74(213, false),
        /* New program available start */
        WARM_NEW_PROG_1(14, false),
        /**
         * These share their ids with PROG_SCHOLAR_RELAX, PROG_SCHOLAR_ENERGISE and PROG_HOT_STONE.
         * The map is filled in declaration order and put overwrites, so fromID returns
         * WARM_NEW_PROG_1, 2 and 3 for 14, 18 and 21, and those three PROG_ constants are never
         * returned by fromID. getID still gives both sets the same byte.
         */
        WARM_NEW_PROG_2(18, false),
        WARM_NEW_PROG_3(21, false),
        /* New program available end */
        UIBITMAP_DOWNLOAD_END(217, false),
        UPPER_AREA_MASSAGE(218, false),
        LOWBACK_AREA_MASSAGE(219, false),
        BUTT_AREA_MASSAGE(220, false),
        UPPER_LOWER_AREA_MASSAGE(221, false),
        LOWBACK_BUTT_AREA_MASSAGE(222, false),

        ROLLER_STORAGE(226, false),
        BACK_WARM_AIR_OFF(228, false),
        BACK_WARM_AIR_LOW(229, false),
        /**
         * Its id of 24 lies far below the other back warm air ids, 228 and 229, and no other
         * constant here uses 24.
         */
        BACK_WARM_AIR_HIGH(24, false),
        HEAD_AIR_OFF(230, false),
        HEAD_AIR_ON(231, false),
        HEAD_TAPPING_OFF(232, false),
        HEAD_TAPPING_ON(233, false),
        HEAD_STRENGTH_LOW(234, false),
        HEAD_STRENGTH_HIGH(235, false),


        /**
         * Fallback for fromID; its id of -1 is also in the map. No other listed id reaches 255,
         * the one value that would wrap to -1, because the largest is 235.
         */
        UNKNOWN(-1, false);

        /**
         * Same static-block pattern as UINFINITY_OPERATION_MODE. Once all constants exist, the
         * loop adds each id in declaration order, and a later constant with a repeated id replaces
         * the earlier one.
         */
        private static final Map<Byte, UINFINITY_OPERATION_COMMAND> idMap = new HashMap<>();
        static {
            for (UINFINITY_OPERATION_COMMAND t : values()) {
                idMap.put(t.id, t);
            }
        }

        /**
         * Takes the wire byte as it is: fromID((byte) 209) returns PROG_70, whose id was stored as
         * -47.
         */
        public static UINFINITY_OPERATION_COMMAND fromID(byte id) {
            UINFINITY_OPERATION_COMMAND type = idMap.get(id);
            return type == null ? UNKNOWN : type;
        }

        private final byte id;
        private final boolean repetitive;

        private UINFINITY_OPERATION_COMMAND(final int id, final boolean repetitive) {
            this.id = (byte) id;
            this.repetitive = repetitive;
        }

        /**
         * Returns the signed byte, so ids above 127 come back negative. (getID() & 0xFF) recovers
         * the listed number; for example, -43 & 0xFF is 213.
         */
        public byte getID() {
            return id;
        }

        /**
         * Reports only the flag set in the constructor; nothing in this enum acts on it.
         */
        public boolean isRepetitive() {
            return repetitive;
        }
    }
}
