/**
 * Groups the program's shared numeric codes as byte, short and int constants with no behaviour of
 * their own. Most families simply count up from 0 or 1: ids, modes, phases, options, events,
 * items, objects and per-object states. The SPRITE_ flags are the bits that Sprite.setFrame tests
 * with its 0x1, 0x2 and 0x4 masks, and that paint and the range methods compare kind against.
 * State numbers restart at 0 for every object, so a state value only has meaning next to an object
 * id.
 */
public class Constants 
{
    /**
     * Screen size as shorts, 176 across by 208 down. Both values fit in a short but not in a byte,
     * unlike most values here.
     */
    public static final short SCREEN_WIDTH = 176;
    public static final short SCREEN_HEIGHT = 208;

    /**
     * The ID_ values are not contiguous: they run 1 to 10, then 20 to 22, then 25 and 26. A loop
     * from ID_1 to ID_26 would therefore visit numbers with no name.
     */
    public static final byte ID_1 = 1;
    public static final byte ID_2 = 2;
    public static final byte ID_3 = 3;
    public static final byte ID_4 = 4;
    public static final byte ID_5 = 5;
    public static final byte ID_6 = 6;
    public static final byte ID_7 = 7;
    public static final byte ID_8 = 8;
    public static final byte ID_9 = 9;
    public static final byte ID_10 = 10;
    public static final byte ID_20 = 20;
    public static final byte ID_21 = 21;
    public static final byte ID_22 = 22;
    public static final byte ID_25 = 25;
    public static final byte ID_26 = 26;
    /**
     * There are only two modes, numbered from 1 rather than 0, so 0 is not a named mode.
     */
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    /**
     * Eight phases, 0 to 7, without gaps.
     */
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte PHASE_3 = 3;
    public static final byte PHASE_4 = 4;
    public static final byte PHASE_5 = 5;
    public static final byte PHASE_6 = 6;
    public static final byte PHASE_7 = 7;
    /**
     * OPTION_NONE is -1, below the 0 to 2 range of the real options, so it cannot clash with any
     * of them. A byte holds it without a cast.
     */
    public static final byte OPTION_NONE = -1;
    public static final byte OPTION_0 = 0;
    public static final byte OPTION_1 = 1;
    public static final byte OPTION_2 = 2;
	
    /**
     * Same pattern as the options: -1 for no event, then 0 to 14 with no gaps, fifteen events in
     * all.
     */
    public static final byte EVENT_NONE = -1;
    public static final byte EVENT_0 = 0;
    public static final byte EVENT_1 = 1;
    public static final byte EVENT_2 = 2;
    public static final byte EVENT_3 = 3;
    public static final byte EVENT_4 = 4;
    public static final byte EVENT_5 = 5;
    public static final byte EVENT_6 = 6;
    public static final byte EVENT_7 = 7;
    public static final byte EVENT_8 = 8;
    public static final byte EVENT_9 = 9;
    public static final byte EVENT_10 = 10;
    public static final byte EVENT_11 = 11;
    public static final byte EVENT_12 = 12;
    public static final byte EVENT_13 = 13;
    public static final byte EVENT_14 = 14;
    
    /**
     * Twenty-seven item codes, 0 to 26, all contiguous, so the highest plus one is the count.
     */
    public static final byte ITEM_0 = 0;
    public static final byte ITEM_1 = 1;
    public static final byte ITEM_2 = 2;
    public static final byte ITEM_3 = 3;
    public static final byte ITEM_4 = 4;
    public static final byte ITEM_5 = 5;
    public static final byte ITEM_6 = 6;
    public static final byte ITEM_7 = 7;
    public static final byte ITEM_8 = 8;
    public static final byte ITEM_9 = 9;
    public static final byte ITEM_10 = 10;
    public static final byte ITEM_11 = 11;
    public static final byte ITEM_12 = 12;
    public static final byte ITEM_13 = 13;
    public static final byte ITEM_14 = 14;
    public static final byte ITEM_15 = 15;
    public static final byte ITEM_16 = 16;
    public static final byte ITEM_17 = 17;
    public static final byte ITEM_18 = 18;
    public static final byte ITEM_19 = 19;
    public static final byte ITEM_20 = 20;
    public static final byte ITEM_21 = 21;
    public static final byte ITEM_22 = 22;
    public static final byte ITEM_23 = 23;
    public static final byte ITEM_24 = 24;
    public static final byte ITEM_25 = 25;
    public static final byte ITEM_26 = 26;
    
    //sprite kind flags
    public static final byte SPRITE_REGION = 1;
    /**
     * The flag values are distinct powers of two, so they can be combined in one kind byte. A kind
     * of 5 has the region and animated bits set: setFrame takes its animated branch and advance
     * runs because 5 is not below 4. Yet paint and the range methods do not treat it as a plain
     * region, because they test kind == SPRITE_REGION by equality.
     */
    public static final byte SPRITE_FRAME = 2;
    /**
     * Sprite.advance refuses any kind below this value, so only kinds of 4 or more ever step
     * through timings. This is the same threshold at which AnimationData.read starts reading
     * timings.
     */
    public static final byte SPRITE_ANIMATED = 4;
    
    /**
     * Object ids run 0 to 15 with no gaps. OBJECT_COUNT at the end equals that count, 16.
     */
    public static final byte OBJECT_0 = 0;
	
    /**
     * OBJECT_0 has the longest state list, 0 to 37, thirty-eight states in all, and every one fits
     * in a byte.
     */
    public static final byte OBJECT_0_STATE_0 = 0;
    public static final byte OBJECT_0_STATE_1 = 1;
    public static final byte OBJECT_0_STATE_2 = 2;
    public static final byte OBJECT_0_STATE_3 = 3;
    public static final byte OBJECT_0_STATE_4 = 4;
    public static final byte OBJECT_0_STATE_5 = 5;
    public static final byte OBJECT_0_STATE_6 = 6;
    public static final byte OBJECT_0_STATE_7 = 7;
    public static final byte OBJECT_0_STATE_8 = 8;
    public static final byte OBJECT_0_STATE_9 = 9;
    public static final byte OBJECT_0_STATE_10 = 10;
    public static final byte OBJECT_0_STATE_11 = 11;
    public static final byte OBJECT_0_STATE_12 = 12;
    public static final byte OBJECT_0_STATE_13 = 13;
    public static final byte OBJECT_0_STATE_14 = 14;
    public static final byte OBJECT_0_STATE_15 = 15;
    public static final byte OBJECT_0_STATE_16 = 16;
    public static final byte OBJECT_0_STATE_17 = 17;
    public static final byte OBJECT_0_STATE_18 = 18;
    public static final byte OBJECT_0_STATE_19 = 19;
    public static final byte OBJECT_0_STATE_20 = 20;
    public static final byte OBJECT_0_STATE_21 = 21;
    public static final byte OBJECT_0_STATE_22 = 22;
    public static final byte OBJECT_0_STATE_23 = 23;
    public static final byte OBJECT_0_STATE_24 = 24;
    public static final byte OBJECT_0_STATE_25 = 25;
    public static final byte OBJECT_0_STATE_26 = 26;
    public static final byte OBJECT_0_STATE_27 = 27;
    public static final byte OBJECT_0_STATE_28 = 28;
    public static final byte OBJECT_0_STATE_29 = 29;
    public static final byte OBJECT_0_STATE_30 = 30;
    public static final byte OBJECT_0_STATE_31 = 31;
    public static final byte OBJECT_0_STATE_32 = 32;
    public static final byte OBJECT_0_STATE_33 = 33;
    public static final byte OBJECT_0_STATE_34 = 34;
    public static final byte OBJECT_0_STATE_35 = 35;
    public static final byte OBJECT_0_STATE_36 = 36;
    public static final byte OBJECT_0_STATE_37 = 37;
    public static final byte OBJECT_1 = 1;
    /**
     * OBJECT_1 states run 0 to 14. The numbers overlap with OBJECT_0's, so OBJECT_1_STATE_3 and
     * OBJECT_0_STATE_3 are both 3.
     */
    public static final byte OBJECT_1_STATE_0 = 0;
    public static final byte OBJECT_1_STATE_1 = 1;
    public static final byte OBJECT_1_STATE_2 = 2;
    public static final byte OBJECT_1_STATE_3 = 3;
    public static final byte OBJECT_1_STATE_4 = 4;
    public static final byte OBJECT_1_STATE_5 = 5;
    public static final byte OBJECT_1_STATE_6 = 6;
    public static final byte OBJECT_1_STATE_7 = 7;
    public static final byte OBJECT_1_STATE_8 = 8;
    public static final byte OBJECT_1_STATE_9 = 9;
    public static final byte OBJECT_1_STATE_10 = 10;
    public static final byte OBJECT_1_STATE_11 = 11;
    public static final byte OBJECT_1_STATE_12 = 12;
    public static final byte OBJECT_1_STATE_13 = 13;
    public static final byte OBJECT_1_STATE_14 = 14;
    /**
     * Four consecutive ids, 2 to 5, declared together and sharing the one state list below.
     */
    public static final byte OBJECT_2 = 2;
    public static final byte OBJECT_3 = 3;
    public static final byte OBJECT_4 = 4;
    public static final byte OBJECT_5 = 5;
    /**
     * One state list, 0 to 12, serves all four ids from OBJECT_2 to OBJECT_5.
     */
    public static final byte OBJECT_2_TO_5_STATE_0 = 0;
    public static final byte OBJECT_2_TO_5_STATE_1 = 1;
    public static final byte OBJECT_2_TO_5_STATE_2 = 2;
    public static final byte OBJECT_2_TO_5_STATE_3 = 3;
    public static final byte OBJECT_2_TO_5_STATE_4 = 4;
    public static final byte OBJECT_2_TO_5_STATE_5 = 5;
    public static final byte OBJECT_2_TO_5_STATE_6 = 6;
    public static final byte OBJECT_2_TO_5_STATE_7 = 7;
    public static final byte OBJECT_2_TO_5_STATE_8 = 8;
    public static final byte OBJECT_2_TO_5_STATE_9 = 9;
    public static final byte OBJECT_2_TO_5_STATE_10 = 10;
    public static final byte OBJECT_2_TO_5_STATE_11 = 11;
    public static final byte OBJECT_2_TO_5_STATE_12 = 12;
    
    public static final byte OBJECT_6 = 6;
	
    /**
     * OBJECT_6 has three states, 0 to 2.
     */
    public static final byte OBJECT_6_STATE_0 = 0;
    public static final byte OBJECT_6_STATE_1 = 1;
    public static final byte OBJECT_6_STATE_2 = 2;
	
    public static final byte OBJECT_7 = 7;
	
    /**
     * OBJECT_7 states run 0 to 4.
     */
    public static final byte OBJECT_7_STATE_0 = 0;
	
    public static final byte OBJECT_7_STATE_1 = 1;
    public static final byte OBJECT_7_STATE_2 = 2;
    public static final byte OBJECT_7_STATE_3 = 3;
    public static final byte OBJECT_7_STATE_4 = 4;
	
    /**
     * OBJECT_8 has no state constants of its own.
     */
    public static final byte OBJECT_8 = 8;
	
    public static final byte OBJECT_9 = 9;
	
    /**
     * OBJECT_9 states run 0 to 21, twenty-two in all.
     */
    public static final byte OBJECT_9_STATE_0 = 0;
    public static final byte OBJECT_9_STATE_1 = 1;
    public static final byte OBJECT_9_STATE_2 = 2;
    public static final byte OBJECT_9_STATE_3 = 3;
    public static final byte OBJECT_9_STATE_4 = 4;
    public static final byte OBJECT_9_STATE_5 = 5;
    public static final byte OBJECT_9_STATE_6 = 6;
    public static final byte OBJECT_9_STATE_7 = 7;
    public static final byte OBJECT_9_STATE_8 = 8;
    public static final byte OBJECT_9_STATE_9 = 9;
    public static final byte OBJECT_9_STATE_10 = 10;
    public static final byte OBJECT_9_STATE_11 = 11;
    public static final byte OBJECT_9_STATE_12 = 12;
    public static final byte OBJECT_9_STATE_13 = 13;
    public static final byte OBJECT_9_STATE_14 = 14;
    public static final byte OBJECT_9_STATE_15 = 15;
    public static final byte OBJECT_9_STATE_16 = 16;
    public static final byte OBJECT_9_STATE_17 = 17;
    public static final byte OBJECT_9_STATE_18 = 18;
    public static final byte OBJECT_9_STATE_19 = 19;
    public static final byte OBJECT_9_STATE_20 = 20;
    public static final byte OBJECT_9_STATE_21 = 21;
    
    public static final byte OBJECT_10 = 10;
    /**
     * OBJECT_10 has four states, 0 to 3.
     */
    public static final byte OBJECT_10_STATE_0 = 0;
    public static final byte OBJECT_10_STATE_1 = 1;
    public static final byte OBJECT_10_STATE_2 = 2;
    public static final byte OBJECT_10_STATE_3 = 3;
    public static final byte OBJECT_11 = 11;
    public static final byte OBJECT_12 = 12;
    /**
     * OBJECT_11 and OBJECT_12 share this four-state list, 0 to 3, just as ids 2 to 5 share theirs.
     */
    public static final byte OBJECT_11_12_STATE_0 = 0;
    public static final byte OBJECT_11_12_STATE_1 = 1;
    public static final byte OBJECT_11_12_STATE_2 = 2;
    public static final byte OBJECT_11_12_STATE_3 = 3;
    public static final byte OBJECT_13 = 13;
    public static final byte OBJECT_14 = 14;
    /**
     * Shared by OBJECT_13 and OBJECT_14: thirteen states, 0 to 12.
     */
    public static final byte OBJECT_13_14_STATE_0 = 0;
    public static final byte OBJECT_13_14_STATE_1 = 1;
    public static final byte OBJECT_13_14_STATE_2 = 2;
    public static final byte OBJECT_13_14_STATE_3 = 3;
    public static final byte OBJECT_13_14_STATE_4 = 4;
    public static final byte OBJECT_13_14_STATE_5 = 5;
    public static final byte OBJECT_13_14_STATE_6 = 6;
    public static final byte OBJECT_13_14_STATE_7 = 7;
    public static final byte OBJECT_13_14_STATE_8 = 8;
    public static final byte OBJECT_13_14_STATE_9 = 9;
    public static final byte OBJECT_13_14_STATE_10 = 10;
    public static final byte OBJECT_13_14_STATE_11 = 11;
    public static final byte OBJECT_13_14_STATE_12 = 12;
    
    public static final byte OBJECT_15 = 15;
    /**
     * OBJECT_15 states run 0 to 20. It is the last object id, one below OBJECT_COUNT.
     */
    public static final byte OBJECT_15_STATE_0 = 0;
    public static final byte OBJECT_15_STATE_1 = 1;
    public static final byte OBJECT_15_STATE_2 = 2;
    public static final byte OBJECT_15_STATE_3 = 3;
    public static final byte OBJECT_15_STATE_4 = 4;
    public static final byte OBJECT_15_STATE_5 = 5;
    public static final byte OBJECT_15_STATE_6 = 6;
    public static final byte OBJECT_15_STATE_7 = 7;
    public static final byte OBJECT_15_STATE_8 = 8;
    public static final byte OBJECT_15_STATE_9 = 9;
    public static final byte OBJECT_15_STATE_10 = 10;
    public static final byte OBJECT_15_STATE_11 = 11;
    public static final byte OBJECT_15_STATE_12 = 12;
    public static final byte OBJECT_15_STATE_13 = 13;
    public static final byte OBJECT_15_STATE_14 = 14;
    public static final byte OBJECT_15_STATE_15 = 15;
    public static final byte OBJECT_15_STATE_16 = 16;
    public static final byte OBJECT_15_STATE_17 = 17;
    public static final byte OBJECT_15_STATE_18 = 18;
    public static final byte OBJECT_15_STATE_19 = 19;
    public static final byte OBJECT_15_STATE_20 = 20;
    
    /**
     * An int rather than a byte like the ids. With ids 0 to 15 it is one past the highest, so
     * counting from OBJECT_0 up to but not including OBJECT_COUNT covers every object once.
     */
    public static final int OBJECT_COUNT = 16;      
}
