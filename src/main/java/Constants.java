/**
 * Gathers named int constants for the rest of the program; the class has no state or behavior.
 * Each group shares a prefix, and many groups reuse the same small integers, so the prefix rather
 * than the value shows which group a constant belongs to. Config.step passes STATE_STORY to
 * host.changeState. The BIT and MASK values are powers of two and unions of them, the SHIFT and
 * MASK pairs mark out bit fields that do not overlap, and every COLOR value fits in 24 bits.
 */
public class Constants {
    /**
     * Values 0 to 3 and 5 to 7 are declared, 4 has no constant, and STATE_5 is declared after
     * STATE_7.
     */
    static final int STATE_0 = 0;
    static final int STATE_1 = 1;
    static final int STATE_2 = 2;
    static final int STATE_PLAY = 3;
    /**
     * Config.step passes this value to host.changeState right after setting the story mode.
     */
    static final int STATE_STORY = 6;
    static final int STATE_7 = 7;
    static final int STATE_5 = 5;
    static final int MODE_1 = 1;
    static final int MODE_2 = 2;
    static final int MODE_3 = 3;
    static final int MODE_4 = 4;
    /**
     * Each BIT_n equals 1 shifted left by n, so BIT_10 is 1024; bits 12 to 15 have no BIT
     * constant, even though the masks below use them.
     */
    static final int BIT_0 = 1;
    static final int BIT_1 = 2;
    static final int BIT_2 = 4;
    static final int BIT_3 = 8;
    static final int BIT_4 = 16;
    static final int BIT_5 = 32;
    static final int BIT_6 = 64;
    static final int BIT_7 = 128;
    static final int BIT_8 = 256;
    static final int BIT_9 = 512;
    static final int BIT_10 = 1024;
    static final int BIT_11 = 2048;
    static final int BIT_16 = 65536;
    static final int BIT_17 = 131072;
    static final int BIT_18 = 262144;
    /**
     * 4100 = 4096 + 4, which sets bits 2 and 12.
     */
    static final int MASK_2_12 = 4100;
    /**
     * 16640 = 16384 + 256, which sets bits 8 and 14.
     */
    static final int MASK_8_14 = 16640;
    /**
     * 8256 = 8192 + 64, which sets bits 6 and 13.
     */
    static final int MASK_6_13 = 8256;
    /**
     * 32784 = 32768 + 16, which sets bits 4 and 15.
     */
    static final int MASK_4_15 = 32784;
    /**
     * 327712 = 262144 + 65536 + 32, the same as BIT_5 | BIT_16 | BIT_18.
     */
    static final int MASK_5_16_18 = 327712;
    /**
     * 262176 = 262144 + 32, which is MASK_5_16_18 without BIT_16.
     */
    static final int MASK_5_18 = 262176;
    static final int SIDE_1 = 1;
    static final int SIDE_2 = 2;
    static final int ACTION_0 = 0;
    static final int ACTION_1 = 1;
    static final int ACTION_2 = 2;
    static final int ACTION_3 = 3;
    static final int ACTION_4 = 4;
    static final int ACTION_5 = 5;
    static final int ACTION_6 = 6;
    static final int ACTION_7 = 7;
    static final int PHASE_NONE = 0;
    static final int PHASE_FIGHT = 1;
    static final int PHASE_2 = 2;
    static final int PHASE_WON = 3;
    static final int PHASE_LOST = 4;
    static final int OFFSET_0 = 0;
    static final int OFFSET_15 = 15;
    static final int OFFSET_22 = 22;
    static final int OFFSET_27 = 27;
    static final int OFFSET_33 = 33;
    static final int OFFSET_44 = 44;
    static final int SELECT_0 = 0;
    static final int SELECT_1 = 1;
    static final int SELECT_2 = 2;
    /**
     * TEXT_SPACING and LINE_SPACING share the value 10, and ROW_HEIGHT, COLUMN_WIDTH and CELL_SIZE
     * all equal 18.
     */
    static final int TEXT_SPACING = 10;
    static final int TEXT_HEIGHT = 14;
    static final int LINE_SPACING = 10;
    static final int LINE_HEIGHT = 16;
    static final int ROW_HEIGHT = 18;
    static final int COLUMN_WIDTH = 18;
    static final int CELL_SIZE = 18;
    static final int LIMIT_43 = 43;
    static final int LIMIT_36 = 36;
    static final int LIMIT_45 = 45;
    static final int LIMIT_46 = 46;
    static final int SPEED_1 = 1;
    static final int SPEED_2 = 2;
    static final int SPEED_3 = 3;
    /**
     * The first four pairs cover bits 0 to 4 (0 to 31), 5 to 10 (0 to 63), bit 11 alone, and 12 to
     * 15 (0 to 15), together filling 16 bits with no overlap; read as (value >> SHIFT) & MASK,
     * 0x1820 gives FIRST 0, SECOND 1, bit 11 set and FOURTH 1.
     */
    static final int FIRST_SHIFT = 0;
    static final int FIRST_MASK = 31;
    static final int SECOND_SHIFT = 5;
    static final int SECOND_MASK = 63;
    static final int THIRD_SHIFT = 11;
    /**
     * 2048 is 1 << THIRD_SHIFT, the same value as BIT_11; this field is given as a unit value
     * rather than as a mask.
     */
    static final int THIRD_UNIT = 2048;
    static final int FOURTH_SHIFT = 12;
    static final int FOURTH_MASK = 15;
    /**
     * The last four pairs cover bits 0 to 3, 4 to 9, 10 to 15 and 16 to 23 with no overlap; read
     * the same way, 0x12345 gives 5, 52, 8 and 1.
     */
    static final int FIFTH_SHIFT = 0;
    static final int FIFTH_MASK = 15;
    static final int SIXTH_SHIFT = 4;
    static final int SIXTH_MASK = 63;
    static final int SEVENTH_SHIFT = 10;
    static final int SEVENTH_MASK = 63;
    static final int EIGHTH_SHIFT = 16;
    static final int EIGHTH_MASK = 255;
    static final int STEP_2 = 2;
    static final int STEP_3 = 3;
    static final int STEP_4 = 4;
    static final int STEP_5 = 5;
    static final int STEP_6 = 6;
    static final int STEP_7 = 7;
    static final int BASE_0 = 0;
    static final int TOGGLE_OFF = 0;
    static final int TOGGLE_ON = 1;
    static final int ITEM_1 = 1;
    static final int ITEM_2 = 2;
    static final int ITEM_3 = 3;
    static final int ITEM_4 = 4;
    static final int ITEM_5 = 5;
    static final int ITEM_6 = 6;
    static final int ITEM_7 = 7;
    static final int ITEM_8 = 8;
    static final int ITEM_9 = 9;
    static final int ITEM_10 = 10;
    static final int ITEM_11 = 11;
    static final int ITEM_12 = 12;
    static final int ITEM_13 = 13;
    static final int ITEM_14 = 14;
    static final int ITEM_19 = 19;
    static final int PLAYER_1 = 1;
    static final int PLAYER_2 = 2;
    static final int INDEX_29 = 29;
    static final int INDEX_37 = 37;
    static final int INDEX_38 = 38;
    static final int DIR_0 = 0;
    static final int DIR_1 = 1;
    static final int DIR_2 = 2;
    static final int DIR_3 = 3;
    static final int OBJECT_0 = 0;
    static final int OBJECT_1 = 1;
    static final int OBJECT_2 = 2;
    static final int OBJECT_3 = 3;
    static final int OBJECT_4 = 4;
    static final int OBJECT_5 = 5;
    static final int OBJECT_6 = 6;
    static final int OBJECT_7 = 7;
    static final int OBJECT_8 = 8;
    static final int OBJECT_9 = 9;
    static final int OBJECT_10 = 10;
    static final int OBJECT_11 = 11;
    static final int OBJECT_12 = 12;
    static final int OBJECT_13 = 13;
    static final int OBJECT_14 = 14;
    static final int OBJECT_15 = 15;
    static final int OBJECT_16 = 16;
    static final int OBJECT_17 = 17;
    static final int OBJECT_18 = 18;
    static final int OBJECT_19 = 19;
    static final int OBJECT_20 = 20;
    static final int OBJECT_21 = 21;
    static final int OBJECT_22 = 22;
    static final int OBJECT_23 = 23;
    static final int OBJECT_24 = 24;
    static final int OBJECT_25 = 25;
    static final int OBJECT_26 = 26;
    static final int OBJECT_27 = 27;
    /**
     * Has the same value as OBJECT_19, which lies inside the 0 to 27 run of OBJECT constants.
     */
    static final int OBJECT_BOUND = 19;
    static final int SOUND_0 = 0;
    static final int SOUND_1 = 1;
    static final int SOUND_2 = 2;
    static final int SOUND_3 = 3;
    static final int SOUND_4 = 4;
    static final int SOUND_5 = 5;
    static final int MENU_0 = 0;
    static final int MENU_1 = 1;
    static final int MENU_2 = 2;
    static final int MENU_3 = 3;
    static final int MENU_4 = 4;
    static final int MENU_5 = 5;
    static final int MENU_6 = 6;
    static final int MENU_7 = 7;
    static final int MENU_8 = 8;
    static final int MENU_9 = 9;
    static final int MENU_10 = 10;
    /**
     * Equals MENU_6, inside the 0 to 10 run of MENU constants.
     */
    static final int MENU_BOUND = 6;
    static final int SCREEN_0 = 0;
    static final int SCREEN_1 = 1;
    static final int SCREEN_2 = 2;
    static final int SCREEN_3 = 3;
    static final int SCREEN_4 = 4;
    static final int SCREEN_5 = 5;
    static final int ANIM_0 = 0;
    static final int ANIM_1 = 1;
    static final int ANIM_2 = 2;
    static final int ANIM_3 = 3;
    static final int ANIM_4 = 4;
    static final int ANIM_5 = 5;
    static final int ANIM_6 = 6;
    static final int ANIM_7 = 7;
    static final int ALIGN_0 = 0;
    static final int ALIGN_1 = 1;
    static final int ALIGN_2 = 2;
    static final int ALIGN_3 = 3;
    static final int TIME_0 = 0;
    static final int TIME_250 = 250;
    static final int TIME_15 = 15;
    static final int TILE_0 = 0;
    static final int TILE_1 = 1;
    static final int TILE_2 = 2;
    static final int TILE_3 = 3;
    static final int TILE_4 = 4;
    static final int TILE_5 = 5;
    static final int TILE_6 = 6;
    static final int TILE_7 = 7;
    static final int TILE_8 = 8;
    static final int TILE_9 = 9;
    static final int TILE_10 = 10;
    static final int TILE_11 = 11;
    static final int TILE_12 = 12;
    static final int TILE_13 = 13;
    static final int TILE_14 = 14;
    static final int LAYER_0 = 0;
    static final int LAYER_1 = 1;
    static final int LAYER_2 = 2;
    static final int LAYER_3 = 3;
    static final int LAYER_4 = 4;
    static final int LAYER_5 = 5;
    static final int LAYER_6 = 6;
    static final int FONT_0 = 0;
    static final int FONT_1 = 1;
    static final int FONT_2 = 2;
    static final int FONT_3 = 3;
    static final int FACING_0 = 0;
    static final int FACING_1 = 1;
    static final int EVENT_0 = 0;
    static final int EVENT_1 = 1;
    static final int EVENT_2 = 2;
    static final int EVENT_3 = 3;
    static final int EVENT_4 = 4;
    static final int EVENT_5 = 5;
    static final int EVENT_6 = 6;
    static final int EVENT_7 = 7;
    static final int EVENT_8 = 8;
    static final int EVENT_9 = 9;
    static final int EVENT_10 = 10;
    static final int EVENT_11 = 11;
    static final int EVENT_12 = 12;
    static final int EVENT_13 = 13;
    static final int EVENT_14 = 14;
    static final int EVENT_15 = 15;
    static final int EVENT_16 = 16;
    static final int EVENT_17 = 17;
    static final int EVENT_18 = 18;
    static final int EVENT_19 = 19;
    static final int EVENT_20 = 20;
    static final int RESULT_0 = 0;
    static final int RESULT_1 = 1;
    static final int CHOICE_0 = 0;
    static final int CHOICE_1 = 1;
    static final int SWITCH_0 = 0;
    static final int SWITCH_1 = 1;
    static final int STAGE_0 = 0;
    static final int STAGE_1 = 1;
    static final int STAGE_2 = 2;
    static final int STAGE_3 = 3;
    /**
     * STAT_4 is declared last, after STAT_19, and 12 to 18 have no STAT constant.
     */
    static final int STAT_0 = 0;
    static final int STAT_1 = 1;
    static final int STAT_2 = 2;
    static final int STAT_3 = 3;
    static final int STAT_5 = 5;
    static final int STAT_6 = 6;
    static final int STAT_7 = 7;
    static final int STAT_8 = 8;
    static final int STAT_9 = 9;
    static final int STAT_10 = 10;
    static final int STAT_11 = 11;
    static final int STAT_19 = 19;
    static final int STAT_4 = 4;
    /**
     * Three size groups repeat the same numbers: PANEL, BAR and GAUGE are 100 by 6, BOX, CELL and
     * ICON are 24 by 5, and MARK is one less in each dimension, 23 by 4.
     */
    static final int PANEL_WIDTH = 100;
    static final int PANEL_HEIGHT = 6;
    static final int BAR_WIDTH = 100;
    static final int BAR_HEIGHT = 6;
    static final int BOX_WIDTH = 24;
    static final int BOX_HEIGHT = 5;
    static final int CELL_WIDTH = 24;
    static final int CELL_HEIGHT = 5;
    static final int ICON_WIDTH = 24;
    static final int ICON_HEIGHT = 5;
    static final int GAUGE_WIDTH = 100;
    static final int GAUGE_HEIGHT = 6;
    static final int MARK_WIDTH = 23;
    static final int MARK_HEIGHT = 4;
    /**
     * 16777215 is 0xFFFFFF, all 24 low bits set; in hex, COLOR_RED is 0xFF0000 and COLOR_YELLOW is
     * 0xFFFF00.
     */
    static final int COLOR_WHITE = 16777215;
    /**
     * 51293 is 0x00C85D.
     */
    static final int COLOR_GREEN = 51293;
    /**
     * 38655 is 0x0096FF.
     */
    static final int COLOR_BLUE = 38655;
    static final int COLOR_RED = 16711680;
    /**
     * 16750080 is 0xFF9600.
     */
    static final int COLOR_ORANGE = 16750080;
    /**
     * 13158400 is 0xC8C800.
     */
    static final int COLOR_OLIVE = 13158400;
    /**
     * 16737430 is 0xFF6496.
     */
    static final int COLOR_PINK = 16737430;
    static final int COLOR_YELLOW = 16776960;
    /**
     * 200 is 0xC8, the same byte that appears in COLOR_GREEN and COLOR_OLIVE.
     */
    static final int COLOR_SHADE = 200;
    /**
     * Shares the values 0 and 1 with TOGGLE_OFF and TOGGLE_ON.
     */
    static final int SOUND_OFF = 0;
    static final int SOUND_ON = 1;
    static final int TASK_0 = 0;
    static final int TASK_1 = 1;
    static final int TASK_2 = 2;
    static final int TASK_3 = 3;
    static final int TASK_4 = 4;
    static final int RANGE_0 = 0;
    static final int RANGE_10 = 10;
    static final int RANGE_20 = 20;
    static final int RANGE_21 = 21;
    static final int RANGE_22 = 22;
    static final int INPUT_0 = 0;
    static final int INPUT_1 = 1;
    static final int INPUT_2 = 2;
    static final int INPUT_3 = 3;
    static final int SLOT_0 = 0;
    static final int SLOT_1 = 1;
    static final int SLOT_2 = 2;
    /**
     * SLOT_99 is declared between SLOT_2 and SLOT_5, far outside the 0 to 5 range of the other
     * SLOT values.
     */
    static final int SLOT_99 = 99;
    static final int SLOT_5 = 5;
    static final int EFFECT_0 = 0;
    static final int EFFECT_1 = 1;
    static final int EFFECT_2 = 2;
    static final int EFFECT_3 = 3;
    static final int EFFECT_4 = 4;
    static final int EFFECT_6 = 6;
    /**
     * BATTLE_6 has no constant, so the group runs 0 to 5 and then 7.
     */
    static final int BATTLE_0 = 0;
    static final int BATTLE_1 = 1;
    static final int BATTLE_2 = 2;
    static final int BATTLE_3 = 3;
    static final int BATTLE_4 = 4;
    static final int BATTLE_5 = 5;
    static final int BATTLE_7 = 7;
    static final int PAGE_0 = 0;
    static final int PAGE_1 = 1;
    static final int PAGE_2 = 2;
    static final int PAGE_3 = 3;
    static final int PAGE_4 = 4;
    static final int PAGE_5 = 5;
    static final int PAGE_6 = 6;
    static final int CURSOR_0 = 0;
    static final int CURSOR_1 = 1;
    static final int CURSOR_2 = 2;
    static final int DIALOG_0 = 0;
    static final int DIALOG_1 = 1;
    static final int DIALOG_2 = 2;
    static final int DIALOG_3 = 3;
    static final int DIALOG_4 = 4;
    static final int DIALOG_5 = 5;
    static final int DIALOG_6 = 6;
    static final int DIALOG_7 = 7;
    static final int DIALOG_8 = 8;
    static final int DIALOG_9 = 9;
    static final int STATUS_0 = 0;
    static final int STATUS_3 = 3;
    static final int STATUS_4 = 4;
    static final int STATUS_5 = 5;
    static final int STATUS_6 = 6;
    static final int TARGET_0 = 0;
    static final int TARGET_1 = 1;
    static final int TARGET_2 = 2;
    static final int TARGET_3 = 3;
    static final int REWARD_0 = 0;
    static final int REWARD_1 = 1;
    static final int REWARD_2 = 2;
    static final int REWARD_3 = 3;
    /**
     * REWARD_50 breaks the 0 to 3 run of the other REWARD values.
     */
    static final int REWARD_50 = 50;
    static final int MESSAGE_0 = 0;
    static final int MESSAGE_1 = 1;
    static final int MESSAGE_2 = 2;
    static final int MESSAGE_3 = 3;
    static final int MESSAGE_4 = 4;
    static final int MESSAGE_5 = 5;
    static final int MESSAGE_6 = 6;
    static final int MESSAGE_7 = 7;
    static final int MESSAGE_8 = 8;
    static final int MESSAGE_9 = 9;
    static final int MESSAGE_10 = 10;
    static final int MESSAGE_11 = 11;
    static final int MESSAGE_12 = 12;
    static final int MESSAGE_13 = 13;
    static final int MESSAGE_14 = 14;
    static final int MESSAGE_15 = 15;
    static final int MESSAGE_16 = 16;
    static final int MESSAGE_17 = 17;
    static final int MESSAGE_18 = 18;
    static final int MESSAGE_19 = 19;
    static final int MESSAGE_20 = 20;
    static final int MESSAGE_21 = 21;
    static final int MESSAGE_22 = 22;
    static final int MESSAGE_23 = 23;
    static final int MESSAGE_24 = 24;
    static final int MESSAGE_25 = 25;
    static final int MESSAGE_26 = 26;
    static final int MESSAGE_27 = 27;
    static final int MESSAGE_28 = 28;
    static final int MESSAGE_29 = 29;
    static final int MESSAGE_30 = 30;
    static final int MESSAGE_31 = 31;
    static final int MESSAGE_32 = 32;
    static final int MESSAGE_33 = 33;
    static final int MESSAGE_34 = 34;
    static final int MESSAGE_35 = 35;
    static final int MESSAGE_36 = 36;
    static final int MESSAGE_37 = 37;
    static final int MESSAGE_38 = 38;
    /**
     * Values 2 to 48 match the literal case labels in Config.step; step has no case for 1, so an
     * instruction with opcode 1 only has its operands copied and pc advanced.
     */
    static final int COMMAND_1 = 1;
    static final int COMMAND_2 = 2;
    static final int COMMAND_3 = 3;
    static final int COMMAND_4 = 4;
    static final int COMMAND_5 = 5;
    static final int COMMAND_6 = 6;
    static final int COMMAND_7 = 7;
    static final int COMMAND_8 = 8;
    static final int COMMAND_9 = 9;
    static final int COMMAND_10 = 10;
    static final int COMMAND_11 = 11;
    static final int COMMAND_12 = 12;
    static final int COMMAND_13 = 13;
    static final int COMMAND_14 = 14;
    static final int COMMAND_15 = 15;
    static final int COMMAND_16 = 16;
    static final int COMMAND_17 = 17;
    static final int COMMAND_18 = 18;
    static final int COMMAND_19 = 19;
    static final int COMMAND_20 = 20;
    static final int COMMAND_21 = 21;
    static final int COMMAND_22 = 22;
    static final int COMMAND_23 = 23;
    static final int COMMAND_24 = 24;
    static final int COMMAND_25 = 25;
    static final int COMMAND_26 = 26;
    static final int COMMAND_27 = 27;
    static final int COMMAND_28 = 28;
    static final int COMMAND_29 = 29;
    static final int COMMAND_30 = 30;
    static final int COMMAND_31 = 31;
    static final int COMMAND_32 = 32;
    static final int COMMAND_33 = 33;
    static final int COMMAND_34 = 34;
    static final int COMMAND_35 = 35;
    static final int COMMAND_36 = 36;
    static final int COMMAND_37 = 37;
    static final int COMMAND_38 = 38;
    static final int COMMAND_39 = 39;
    static final int COMMAND_40 = 40;
    static final int COMMAND_41 = 41;
    static final int COMMAND_42 = 42;
    static final int COMMAND_43 = 43;
    static final int COMMAND_44 = 44;
    static final int COMMAND_45 = 45;
    static final int COMMAND_46 = 46;
    static final int COMMAND_47 = 47;
    /**
     * Matches the last case in Config.step, which stores host.lastScript into a variable.
     */
    static final int COMMAND_48 = 48;
}
