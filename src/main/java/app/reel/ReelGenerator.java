/*
 * Turns a remaining score and a dart number into a randomized DartThrow. Each constructor call
 * fills two score-to-throw maps, a shared ring of the twenty board numbers in board order, and
 * five weighted tables whose contents depend on the variant. lookup maps the score to a start
 * throw through one of the maps. A start whose score is 25 goes to rollBonus, which yields a bull
 * or a random single; any other start goes to pickNearby, which steps a picked offset left or
 * right around the ring and draws a multiplier from a table chosen by the start's multiplier.
 */
package app.reel;

import app.scoreboard.WeightedTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.darts.match.DartThrow;

public class ReelGenerator {
    /**
     * Values are ring steps, from 0 up to 7 in the default branch; a step of 0 keeps the start
     * number itself.
     */
    WeightedTable offsetTable;
    /**
     * Multiplier choices for a start whose multiplier is neither 2 nor 3; in every branch value 1
     * carries the large majority of the listed weight, e.g. 92 against 8 for variant 2.
     */
    WeightedTable primaryWeights;
    /**
     * Multiplier choices for a start with multiplier 2; from variant 2 to variant 20 the weight
     * listed for value 2 climbs from 12 to 80.
     */
    WeightedTable secondaryWeights;
    /**
     * Multiplier choices for a start with multiplier 3; the weight listed for value 3 climbs from
     * 1 at variant 2 to 56 at variant 20, and value 1 takes most of the rest.
     */
    WeightedTable tertiaryWeights;
    /**
     * Values 2, 1 and 0 as read by rollBonus; the weight on value 2 rises from 2 at variant 2 to
     * 60 at variant 20, so higher variants roll a doubled bull more often.
     */
    WeightedTable bonusWeights;

    /**
     * Read by lookup for every dartNumber except 2; keys run from 1 to 91 without gaps, then a
     * sparse set up to 139, and any score without a key goes to the fallback pick near 20.
     */
    HashMap<Integer, DartThrow> firstEntries;
    /**
     * Read by lookup only when dartNumber is 2; keys run from 1 to 98 without gaps, then 100, 101,
     * 104, 107 and 110.
     */
    HashMap<Integer, DartThrow> secondEntries;

    /**
     * Static, so every constructor call replaces the list that all instances share with a new one
     * holding the same twenty numbers; pickNearby wraps its indices around the size of 20.
     */
    private static List<Integer> ring;
    /**
     * Selects a branch in each weight and offset init; the five init methods do not test it the
     * same way, as noted at initOffsetTable.
     */
    private final long variant;

    /**
     * Decides left or right in pickNearby; none of the init methods read it, so assigning it last
     * in the constructor is harmless.
     */
    final Random random;

    /**
     * variant must be assigned before the init calls because each weight and offset init branches
     * on it; the inits read nothing but variant, so their order among themselves carries no
     * dependency.
     */
    public ReelGenerator(long variant) {
        this.variant = variant;
        initRing();
		initFirstEntries();
		initSecondEntries();
        this.initOffsetTable();
        this.initPrimaryWeights();
        this.initSecondaryWeights();
        this.initTertiaryWeights();
        this.initBonusWeights();
        random = new Random();
    }
    
    /**
     * Variants 2 to 20 each get their own split, e.g. variant 10 lists 16 for value 2, 49 for
     * value 1 and 35 for value 0. Every other variant, including 0, 1, negatives and anything
     * above 20, falls to the default, which lists 1, 4 and 95.
     */
    private void initBonusWeights() {
    	bonusWeights = new WeightedTable();
    	if (variant == 2L) {
    		bonusWeights.add(2,2);
    		bonusWeights.add(13,1);
    		bonusWeights.add(85,0);
    	} else if (variant == 3L) {
    		bonusWeights.add(4,2);
    		bonusWeights.add(21,1);
    		bonusWeights.add(75,0);
    	} else if (variant == 4L) {
    		bonusWeights.add(6,2);
    		bonusWeights.add(30,1);
    		bonusWeights.add(64,0);
    	} else if (variant == 5L) {
    		bonusWeights.add(7,2);
    		bonusWeights.add(35,1);
    		bonusWeights.add(58,0);
    	} else if (variant == 6L) {
    		bonusWeights.add(8,2);
    		bonusWeights.add(42,1);
    		bonusWeights.add(50,0);
    	} else if (variant == 7L) {
    		bonusWeights.add(10,2);
    		bonusWeights.add(52,1);
    		bonusWeights.add(39,0);
    	} else if (variant == 8L) {
    		bonusWeights.add(12,2);
    		bonusWeights.add(51,1);
    		bonusWeights.add(37,0);
    	} else if (variant == 9L) {
    		bonusWeights.add(14,2);
    		bonusWeights.add(50,1);
    		bonusWeights.add(36,0);
    	} else if (variant == 10L) {
    		bonusWeights.add(16,2);
    		bonusWeights.add(49,1);
    		bonusWeights.add(35,0);
    	} else if (variant == 11L) {
    		bonusWeights.add(19,2);
    		bonusWeights.add(47,1);
    		bonusWeights.add(34,0);
		} else if (variant == 12L) {
    		bonusWeights.add(22,2);
    		bonusWeights.add(46,1);
    		bonusWeights.add(32,0);
		} else if (variant == 13L) {
    		bonusWeights.add(25,2);
    		bonusWeights.add(46,1);
    		bonusWeights.add(29,0);
		} else if (variant == 14L) {
    		bonusWeights.add(30,2);
    		bonusWeights.add(43,1);
    		bonusWeights.add(27,0);
		} else if (variant == 15L) {
    		bonusWeights.add(35,2);
    		bonusWeights.add(50,1);
    		bonusWeights.add(15,0);
		} else if (variant == 16L) {
    		bonusWeights.add(40,2);
    		bonusWeights.add(45,1);
    		bonusWeights.add(15,0);
		} else if (variant == 17L) {
    		bonusWeights.add(45,2);
    		bonusWeights.add(42,1);
    		bonusWeights.add(13,0);
		} else if (variant == 18L) {
    		bonusWeights.add(50,2);
    		bonusWeights.add(40,1);
    		bonusWeights.add(10,0);
		} else if (variant == 19L) {
    		bonusWeights.add(55,2);
    		bonusWeights.add(38,1);
    		bonusWeights.add(7,0);
		} else if (variant == 20L) {
    		bonusWeights.add(60,2);
    		bonusWeights.add(35,1);
    		bonusWeights.add(5,0);
		} else {
    		bonusWeights.add(1,2);
    		bonusWeights.add(4,1);
    		bonusWeights.add(95,0);
    	}
    }
    
    /**
     * Variants 4 and 5 share one branch. Only variants 2, 3 and the default list value 2, and only
     * the default lists value 0, so a multiplier of 0 comes from this table only for variants
     * outside 2 to 20.
     */
    private void initTertiaryWeights() {
    	tertiaryWeights = new WeightedTable();
    	if (variant == 2L) {
    		tertiaryWeights.add(1,3);
    		tertiaryWeights.add(199,1);
    		tertiaryWeights.add(1,2);
    	} else if (variant == 3L) {
    		tertiaryWeights.add(2,3);
    		tertiaryWeights.add(110, 1);
    		tertiaryWeights.add(1,2);
    	} else if (variant == 4L || variant == 5L) {
    		tertiaryWeights.add(5,3);
    		tertiaryWeights.add(95, 1);
    	} else if (variant == 6L) {
    		tertiaryWeights.add(6,3);
    		tertiaryWeights.add(94,1);
    	} else if (variant == 7L) {
    		tertiaryWeights.add(7,3);
    		tertiaryWeights.add(93,1);
    	} else if (variant == 8L) {
    		tertiaryWeights.add(9,3);
    		tertiaryWeights.add(91,1);
    	} else if (variant == 9L) {
   		tertiaryWeights.add(11,3);
    		tertiaryWeights.add(88,1);
    	} else if (variant == 10L) {
    		tertiaryWeights.add(15,3);
    		tertiaryWeights.add(85,1);
    	} else if (variant == 11L) {
    		tertiaryWeights.add(18, 3);
    		tertiaryWeights.add(82,1);
		} else if (variant == 12L) {
    		tertiaryWeights.add(23, 3);
    		tertiaryWeights.add(77,1);
		} else if (variant == 13L) {
    		tertiaryWeights.add(27, 3);
    		tertiaryWeights.add(73,1);
		} else if (variant == 14L) {
    		tertiaryWeights.add(31, 3);
    		tertiaryWeights.add(69,1);
		} else if (variant == 15L) {
    		tertiaryWeights.add(35, 3);
    		tertiaryWeights.add(65,1);
		} else if (variant == 16L) {
    		tertiaryWeights.add(39, 3);
    		tertiaryWeights.add(61,1);
		} else if (variant == 17L) {
    		tertiaryWeights.add(42, 3);
    		tertiaryWeights.add(57,1);
		} else if (variant == 18L) {
    		tertiaryWeights.add(47, 3);
    		tertiaryWeights.add(53,1);
		} else if (variant == 19L) {
    		tertiaryWeights.add(52, 3);
    		tertiaryWeights.add(48,1);
		} else if (variant == 20L) {
    		tertiaryWeights.add(56, 3);
    		tertiaryWeights.add(44,1);
		} else {
			tertiaryWeights.add(2,3);
    		tertiaryWeights.add(399, 1);
    		tertiaryWeights.add(1,2);
    		tertiaryWeights.add(1,0);
    	}
    }

    /**
     * Only variant 2 and the default list value 3, so only there can a start with multiplier 2
     * come out as a treble; variants 3 to 20 pick among 2, 1 and 0.
     */
    private void initSecondaryWeights() {
    	secondaryWeights = new WeightedTable();
    	if (variant == 2L) {
    		secondaryWeights.add(12,2);
    		secondaryWeights.add(43,1); 
    		secondaryWeights.add(44,0);
    		secondaryWeights.add(1,3);
    	} else if (variant == 3L) {
    		secondaryWeights.add(14,2);
    		secondaryWeights.add(43,1);
    		secondaryWeights.add(43,0); 
    	} else if (variant == 4L) {
    		secondaryWeights.add(16,2);
    		secondaryWeights.add(42,1); 
    		secondaryWeights.add(42,0); 
    	} else if (variant == 5L) {
    		secondaryWeights.add(18,2);
    		secondaryWeights.add(40,1); 
    		secondaryWeights.add(42,0); 
    	} else if (variant == 6L) {
    		secondaryWeights.add(20,2); 
    		secondaryWeights.add(39,1); 
    		secondaryWeights.add(41,0); 
    	} else if (variant == 7L) {
    		secondaryWeights.add(22,2); 
    		secondaryWeights.add(37,1); 
    		secondaryWeights.add(41,0); 
    	} else if (variant == 8L) {
    		secondaryWeights.add(25,2); 
    		secondaryWeights.add(35,1); 
    		secondaryWeights.add(40,0); 
    	} else if (variant == 9L) {
   		secondaryWeights.add(28,2); 
    		secondaryWeights.add(32,1); 
    		secondaryWeights.add(40,0); 
    	} else if (variant == 10L) {
    		secondaryWeights.add(31,2); 
    		secondaryWeights.add(30,1); 
    		secondaryWeights.add(39,0); 
    	} else if (variant == 11L) {
    		secondaryWeights.add(35, 2); 
    		secondaryWeights.add(26,1); 
    		secondaryWeights.add(39,0); 
	} else if (variant == 12L) {
    		secondaryWeights.add(40, 2); 
    		secondaryWeights.add(25,1); 
    		secondaryWeights.add(35,0); 
	} else if (variant == 13L) {
    		secondaryWeights.add(45,2);
    		secondaryWeights.add(22,1);
    		secondaryWeights.add(33,0); 
	} else if (variant == 14L) {
    		secondaryWeights.add(50,2);
    		secondaryWeights.add(20,1); 
    		secondaryWeights.add(30,0); 
	} else if (variant == 15L) {
    		secondaryWeights.add(55,2);
    		secondaryWeights.add(17,1); 
    		secondaryWeights.add(28,0); 
	} else if (variant == 16L) {
    		secondaryWeights.add(60,2);
    		secondaryWeights.add(15,1); 
    		secondaryWeights.add(25,0); 
	} else if (variant == 17L) {
    		secondaryWeights.add(65,2);
    		secondaryWeights.add(13,1);
    		secondaryWeights.add(22,0); 
	} else if (variant == 18L) {
    		secondaryWeights.add(70,2);
    		secondaryWeights.add(11,1);
    		secondaryWeights.add(19,0); 
	} else if (variant == 19L) {
    		secondaryWeights.add(75,2);
    		secondaryWeights.add(10,1);
    		secondaryWeights.add(15,0); 
	} else if (variant == 20L) {
    		secondaryWeights.add(80,2);
    		secondaryWeights.add(7,1);
    		secondaryWeights.add(13,0); 
	} else {
    		secondaryWeights.add(10,2);
    		secondaryWeights.add(44,1);
    		secondaryWeights.add(44,0);
    		secondaryWeights.add(2,3);
	}
    }

    /**
     * Unlike the bonus, secondary and tertiary inits, this method and initPrimaryWeights test
     * variant >= 16. So every variant above 20 gets the 199-to-1 table here while those three fall
     * to their defaults, and only variants below 2 reach this default with steps 0 to 7. Higher
     * variants put ever more weight on step 0, e.g. variant 9 lists 29 for step 0 and 1 for step
     * 1.
     */
    private void initOffsetTable() {
    	offsetTable = new WeightedTable();
    	if (variant == 2L) {
    		offsetTable.add(5, 0);
    		offsetTable.add(4,1);
    		offsetTable.add(3,2);
    		offsetTable.add(2,3);
    		offsetTable.add(1,4);
    	} else if (variant == 3L) {
    		offsetTable.add(5,0);
    		offsetTable.add(3,1);
    		offsetTable.add(2,2);
    		offsetTable.add(1,3);
    	} else if (variant == 4L) {
    		offsetTable.add(5,0);
    		offsetTable.add(3,1);
    		offsetTable.add(2,2);
    	} else if (variant == 5L) {
    		offsetTable.add(5,0);
    		offsetTable.add(2,1);
    		offsetTable.add(2,2);
    	} else if (variant == 6L) {
    		offsetTable.add(9,0);
    		offsetTable.add(2,1);
    		offsetTable.add(2,2);
    	} else if (variant == 7L) {
    		offsetTable.add(14,0);
    		offsetTable.add(2,1);
    	} else if (variant == 8L) {
    		offsetTable.add(13,0);
    		offsetTable.add(1,1);
    	} else if (variant == 9L) {
   		offsetTable.add(29,0);
    		offsetTable.add(1,1);
    	} else if (variant == 10L) {
    		offsetTable.add(46,0);
    		offsetTable.add(1,1);
    	} else if (variant == 11L) {
    		offsetTable.add(74, 0);
    		offsetTable.add(1,1);
		} else if (variant == 12L) {
			offsetTable.add(74,0);
			offsetTable.add(1,1);
		} else if (variant == 13L) {
			offsetTable.add(99,0);
			offsetTable.add(1,1);
		} else if (variant == 14L) {
			offsetTable.add(99,0);
			offsetTable.add(1,1);
		} else if (variant == 15L) {
			offsetTable.add(99,0);
			offsetTable.add(1,1);
		} else if (variant >= 16L) {
			offsetTable.add(199,0);
			offsetTable.add(1,1);
    	} else {
    		offsetTable.add(4,0);
    		offsetTable.add(4,1);
    		offsetTable.add(3,2);
    		offsetTable.add(3,3);
    		offsetTable.add(2,4);
    		offsetTable.add(2,5);
    		offsetTable.add(1,6);
    		offsetTable.add(1,7);
    	}
    }

    /**
     * Uses the same variant ranges as initOffsetTable: >= 16 covers every higher variant, and only
     * variants below 2 reach the default. Value 0 appears only for variants 2 to 4 and the
     * default, and value 2 only for variants up to 9 and the default.
     */
    private void initPrimaryWeights() {
    	primaryWeights = new WeightedTable();
    	if (variant == 2L) {
    		primaryWeights.add(92,1);
    		primaryWeights.add(2,2);
    		primaryWeights.add(5,3);
    		primaryWeights.add(1,0);
    	} else if (variant == 3L) {
    		primaryWeights.add(93,1);
    		primaryWeights.add(2,2);
    		primaryWeights.add(4,3);
    		primaryWeights.add(1,0);
    	} else if (variant == 4L) {
    		primaryWeights.add(94,1);
    		primaryWeights.add(1,2);
    		primaryWeights.add(4,3);
    		primaryWeights.add(1,0);
    	} else if (variant == 5L) {
    		primaryWeights.add(95,1);
    		primaryWeights.add(1,2);
    		primaryWeights.add(4,3);
    	} else if (variant == 6L) {
    		primaryWeights.add(96,1);
    		primaryWeights.add(1,2);
    		primaryWeights.add(3,3);
    	} else if (variant == 7L) {
    		primaryWeights.add(97,1);
    		primaryWeights.add(1,2);
    		primaryWeights.add(2,3);
    	} else if (variant == 8L) {
    		primaryWeights.add(98,1);
    		primaryWeights.add(1,2);
    		primaryWeights.add(1,3);
		} else if (variant == 9L) {
			primaryWeights.add(99, 1);
			primaryWeights.add(1,2);
			primaryWeights.add(1,3);
		} else if (variant == 10L) {
			primaryWeights.add(99, 1);
			primaryWeights.add(1,3);
		} else if (variant == 11L) {
			primaryWeights.add(149, 1);
			primaryWeights.add(1,3);
		} else if (variant == 12L) {
			primaryWeights.add(149, 1);
			primaryWeights.add(1,3);
		} else if (variant == 13L) {
			primaryWeights.add(249,1);
			primaryWeights.add(1,3);
		} else if (variant == 14L) {
			primaryWeights.add(249,1);
			primaryWeights.add(1,3);
		} else if (variant == 15L) {
			primaryWeights.add(249,1);
			primaryWeights.add(1,3);
		} else if (variant >= 16L) {
			primaryWeights.add(399,1);
			primaryWeights.add(1,3);
    	} else {
    		primaryWeights.add(90,1);
    		primaryWeights.add(3,2);
    		primaryWeights.add(5,3);
    		primaryWeights.add(2,0);
    	}
    }

    // Start throw for each score; a score of 25 means a bull roll.
    private void initFirstEntries() {
		// Up to 40, an even score starts as its half with multiplier 2 and doubled true (32 maps
		// to 16, 2, true), and an odd score starts as a single. From 41 to 60 the start is the
		// single score minus 40. From 61 on, every entry is a treble except 125 and 132, which
		// start a bull roll with multiplier 1 and 2.
		firstEntries = new HashMap<>();
		firstEntries.put(1, new DartThrow(1, 1, false));
		firstEntries.put(2, new DartThrow(1, 2, true));
		firstEntries.put(3, new DartThrow(1, 1, false));
		firstEntries.put(4, new DartThrow(2, 2, true));
		firstEntries.put(5, new DartThrow(1, 1, false));
		firstEntries.put(6, new DartThrow(3, 2, true));
		firstEntries.put(7, new DartThrow(3, 1, false));
		firstEntries.put(8, new DartThrow(4, 2, true));
		firstEntries.put(9, new DartThrow(1, 1, false));
		firstEntries.put(10, new DartThrow(5, 2, true));
		firstEntries.put(11, new DartThrow(3, 1, false));
		firstEntries.put(12, new DartThrow(6, 2, true));
		firstEntries.put(13, new DartThrow(5, 1, false));
		firstEntries.put(14, new DartThrow(7, 2, true));
		firstEntries.put(15, new DartThrow(7, 1, false));
		firstEntries.put(16, new DartThrow(8, 2, true));
		firstEntries.put(17, new DartThrow(1, 1, false));
		firstEntries.put(18, new DartThrow(9, 2, true));
		firstEntries.put(19, new DartThrow(3, 1, false));
		firstEntries.put(20, new DartThrow(10, 2, true));
		firstEntries.put(21, new DartThrow(5, 1, false));
		firstEntries.put(22, new DartThrow(11, 2, true));
		firstEntries.put(23, new DartThrow(7, 1, false));
		firstEntries.put(24, new DartThrow(12, 2, true));
		firstEntries.put(25, new DartThrow(9, 1, false));
		firstEntries.put(26, new DartThrow(13, 2, true));
		firstEntries.put(27, new DartThrow(11, 1, false));
		firstEntries.put(28, new DartThrow(14, 2, true));
		firstEntries.put(29, new DartThrow(13, 1, false));
		firstEntries.put(30, new DartThrow(15, 2, true));
		firstEntries.put(31, new DartThrow(15, 1, false));
		firstEntries.put(32, new DartThrow(16, 2, true));
		firstEntries.put(33, new DartThrow(1, 1, false));
		firstEntries.put(34, new DartThrow(17, 2, true));
		firstEntries.put(35, new DartThrow(3, 1, false));
		firstEntries.put(36, new DartThrow(18, 2, true));
		firstEntries.put(37, new DartThrow(5, 1, false));
		firstEntries.put(38, new DartThrow(19, 2, true));
		firstEntries.put(39, new DartThrow(7, 1, false));
		firstEntries.put(40, new DartThrow(20, 2, true));
		firstEntries.put(41, new DartThrow(1, 1, false));
		firstEntries.put(42, new DartThrow(2, 1, false));
		firstEntries.put(43, new DartThrow(3, 1, false));
		firstEntries.put(44, new DartThrow(4, 1, false));
		firstEntries.put(45, new DartThrow(5, 1, false));
		firstEntries.put(46, new DartThrow(6, 1, false));
		firstEntries.put(47, new DartThrow(7, 1, false));
		firstEntries.put(48, new DartThrow(8, 1, false));
		firstEntries.put(49, new DartThrow(9, 1, false));
		firstEntries.put(50, new DartThrow(10, 1, false));
		firstEntries.put(51, new DartThrow(11, 1, false));
		firstEntries.put(52, new DartThrow(12, 1, false));
		firstEntries.put(53, new DartThrow(13, 1, false));
		firstEntries.put(54, new DartThrow(14, 1, false));
		firstEntries.put(55, new DartThrow(15, 1, false));
		firstEntries.put(56, new DartThrow(16, 1, false));
		firstEntries.put(57, new DartThrow(17, 1, false));
		firstEntries.put(58, new DartThrow(18, 1, false));
		firstEntries.put(59, new DartThrow(19, 1, false));
		firstEntries.put(60, new DartThrow(20, 1, false));
		firstEntries.put(61, new DartThrow(15, 3, false));
		firstEntries.put(62, new DartThrow(10, 3, false));
		firstEntries.put(63, new DartThrow(13, 3, false));
		firstEntries.put(64, new DartThrow(16, 3, false));
		firstEntries.put(65, new DartThrow(19, 3, false));
		firstEntries.put(66, new DartThrow(10, 3, false));
		firstEntries.put(67, new DartThrow(17, 3, false));
		firstEntries.put(68, new DartThrow(20, 3, false));
		firstEntries.put(69, new DartThrow(19, 3, false));
		firstEntries.put(70, new DartThrow(18, 3, false));
		firstEntries.put(71, new DartThrow(13, 3, false));
		firstEntries.put(72, new DartThrow(16, 3, false));
		firstEntries.put(73, new DartThrow(19, 3, false));
		firstEntries.put(74, new DartThrow(14, 3, false));
		firstEntries.put(75, new DartThrow(13, 3, false));
		firstEntries.put(76, new DartThrow(20, 3, false));
		firstEntries.put(77, new DartThrow(15, 3, false));
		firstEntries.put(78, new DartThrow(18, 3, false));
		firstEntries.put(79, new DartThrow(13, 3, false));
		firstEntries.put(80, new DartThrow(20, 3, false));
		firstEntries.put(81, new DartThrow(15, 3, false));
		firstEntries.put(82, new DartThrow(14, 3, false));
		firstEntries.put(83, new DartThrow(17, 3, false));
		firstEntries.put(84, new DartThrow(16, 3, false));
		firstEntries.put(85, new DartThrow(15, 3, false));
		firstEntries.put(86, new DartThrow(18, 3, false));
		firstEntries.put(87, new DartThrow(17, 3, false));
		firstEntries.put(88, new DartThrow(20, 3, false));
		firstEntries.put(89, new DartThrow(19, 3, false));
		firstEntries.put(90, new DartThrow(18, 3, false));
		firstEntries.put(91, new DartThrow(17, 3, false));
		firstEntries.put(93, new DartThrow(19, 3, false));
		firstEntries.put(94, new DartThrow(18, 3, false));
		firstEntries.put(95, new DartThrow(19, 3, false));
		firstEntries.put(97, new DartThrow(19, 3, false));
		firstEntries.put(99, new DartThrow(19, 3, false));
		firstEntries.put(101, new DartThrow(17, 3, false));
		firstEntries.put(103, new DartThrow(19, 3, false));
		firstEntries.put(107, new DartThrow(19, 3, false));
		firstEntries.put(109, new DartThrow(19, 3, false));
		firstEntries.put(119, new DartThrow(19, 3, false));
		firstEntries.put(122, new DartThrow(18, 3, false));
		firstEntries.put(123, new DartThrow(19, 3, false));
		firstEntries.put(125, new DartThrow(25, 1, false));
		firstEntries.put(126, new DartThrow(19, 3, false));
		firstEntries.put(128, new DartThrow(18, 3, false));
		firstEntries.put(129, new DartThrow(19, 3, false));
		firstEntries.put(132, new DartThrow(25, 2, false));
		firstEntries.put(137, new DartThrow(19, 3, false));
		firstEntries.put(139, new DartThrow(19, 3, false));
    }

    // Start throw for each score at the second dart of a visit.
    private void initSecondEntries() {
		// Keys 1 to 60 match firstEntries entry for entry; from 61 on every entry is a treble, and
		// several differ, e.g. 61 starts near 11 here but near 15 in firstEntries. No entry has
		// score 25, so at the second dart lookup never reaches rollBonus.
		secondEntries = new HashMap<>();
		secondEntries.put(1, new DartThrow(1, 1, false));
		secondEntries.put(2, new DartThrow(1, 2, true));
		secondEntries.put(3, new DartThrow(1, 1, false));
		secondEntries.put(4, new DartThrow(2, 2, true));
		secondEntries.put(5, new DartThrow(1, 1, false));
		secondEntries.put(6, new DartThrow(3, 2, true));
		secondEntries.put(7, new DartThrow(3, 1, false));
		secondEntries.put(8, new DartThrow(4, 2, true));
		secondEntries.put(9, new DartThrow(1, 1, false));
		secondEntries.put(10, new DartThrow(5, 2, true));
		secondEntries.put(11, new DartThrow(3, 1, false));
		secondEntries.put(12, new DartThrow(6, 2, true));
		secondEntries.put(13, new DartThrow(5, 1, false));
		secondEntries.put(14, new DartThrow(7, 2, true));
		secondEntries.put(15, new DartThrow(7, 1, false));
		secondEntries.put(16, new DartThrow(8, 2, true));
		secondEntries.put(17, new DartThrow(1, 1, false));
		secondEntries.put(18, new DartThrow(9, 2, true));
		secondEntries.put(19, new DartThrow(3, 1, false));
		secondEntries.put(20, new DartThrow(10, 2, true));
		secondEntries.put(21, new DartThrow(5, 1, false));
		secondEntries.put(22, new DartThrow(11, 2, true));
		secondEntries.put(23, new DartThrow(7, 1, false));
		secondEntries.put(24, new DartThrow(12, 2, true));
		secondEntries.put(25, new DartThrow(9, 1, false));
		secondEntries.put(26, new DartThrow(13, 2, true));
		secondEntries.put(27, new DartThrow(11, 1, false));
		secondEntries.put(28, new DartThrow(14, 2, true));
		secondEntries.put(29, new DartThrow(13, 1, false));
		secondEntries.put(30, new DartThrow(15, 2, true));
		secondEntries.put(31, new DartThrow(15, 1, false));
		secondEntries.put(32, new DartThrow(16, 2, true));
		secondEntries.put(33, new DartThrow(1, 1, false));
		secondEntries.put(34, new DartThrow(17, 2, true));
		secondEntries.put(35, new DartThrow(3, 1, false));
		secondEntries.put(36, new DartThrow(18, 2, true));
		secondEntries.put(37, new DartThrow(5, 1, false));
		secondEntries.put(38, new DartThrow(19, 2, true));
		secondEntries.put(39, new DartThrow(7, 1, false));
		secondEntries.put(40, new DartThrow(20, 2, true));
		secondEntries.put(41, new DartThrow(1, 1, false));
		secondEntries.put(42, new DartThrow(2, 1, false));
		secondEntries.put(43, new DartThrow(3, 1, false));
		secondEntries.put(44, new DartThrow(4, 1, false));
		secondEntries.put(45, new DartThrow(5, 1, false));
		secondEntries.put(46, new DartThrow(6, 1, false));
		secondEntries.put(47, new DartThrow(7, 1, false));
		secondEntries.put(48, new DartThrow(8, 1, false));
		secondEntries.put(49, new DartThrow(9, 1, false));
		secondEntries.put(50, new DartThrow(10, 1, false));
		secondEntries.put(51, new DartThrow(11, 1, false));
		secondEntries.put(52, new DartThrow(12, 1, false));
		secondEntries.put(53, new DartThrow(13, 1, false));
		secondEntries.put(54, new DartThrow(14, 1, false));
		secondEntries.put(55, new DartThrow(15, 1, false));
		secondEntries.put(56, new DartThrow(16, 1, false));
		secondEntries.put(57, new DartThrow(17, 1, false));
		secondEntries.put(58, new DartThrow(18, 1, false));
		secondEntries.put(59, new DartThrow(19, 1, false));
		secondEntries.put(60, new DartThrow(20, 1, false));
		secondEntries.put(61, new DartThrow(11, 3, false));
		secondEntries.put(62, new DartThrow(12, 3, false));
		secondEntries.put(63, new DartThrow(13, 3, false));
		secondEntries.put(64, new DartThrow(14, 3, false));
		secondEntries.put(65, new DartThrow(15, 3, false));
		secondEntries.put(66, new DartThrow(16, 3, false));
		secondEntries.put(67, new DartThrow(17, 3, false));
		secondEntries.put(68, new DartThrow(18, 3, false));
		secondEntries.put(69, new DartThrow(19, 3, false));
		secondEntries.put(70, new DartThrow(20, 3, false));
		secondEntries.put(71, new DartThrow(13, 3, false));
		secondEntries.put(72, new DartThrow(16, 3, false));
		secondEntries.put(73, new DartThrow(19, 3, false));
		secondEntries.put(74, new DartThrow(14, 3, false));
		secondEntries.put(75, new DartThrow(17, 3, false));
		secondEntries.put(76, new DartThrow(20, 3, false));
		secondEntries.put(77, new DartThrow(19, 3, false));
		secondEntries.put(78, new DartThrow(18, 3, false));
		secondEntries.put(79, new DartThrow(19, 3, false));
		secondEntries.put(80, new DartThrow(20, 3, false));
		secondEntries.put(81, new DartThrow(19, 3, false));
		secondEntries.put(82, new DartThrow(18, 3, false));
		secondEntries.put(83, new DartThrow(17, 3, false));
		secondEntries.put(84, new DartThrow(20, 3, false));
		secondEntries.put(85, new DartThrow(19, 3, false));
		secondEntries.put(86, new DartThrow(18, 3, false));
		secondEntries.put(87, new DartThrow(17, 3, false));
		secondEntries.put(88, new DartThrow(20, 3, false));
		secondEntries.put(89, new DartThrow(19, 3, false));
		secondEntries.put(90, new DartThrow(18, 3, false));
		secondEntries.put(91, new DartThrow(17, 3, false));
		secondEntries.put(92, new DartThrow(20, 3, false));
		secondEntries.put(93, new DartThrow(19, 3, false));
		secondEntries.put(94, new DartThrow(18, 3, false));
		secondEntries.put(95, new DartThrow(19, 3, false));
		secondEntries.put(96, new DartThrow(20, 3, false));
		secondEntries.put(97, new DartThrow(19, 3, false));
		secondEntries.put(98, new DartThrow(20, 3, false));
		secondEntries.put(100, new DartThrow(20, 3, false));
		secondEntries.put(101, new DartThrow(17, 3, false));
		secondEntries.put(104, new DartThrow(18, 3, false));
		secondEntries.put(107, new DartThrow(19, 3, false));
		secondEntries.put(110, new DartThrow(20, 3, false));
    }

	/**
	 * Board numbers in clockwise order from 20, so adjacent indices are adjacent segments;
	 * pickNearby depends on both this order and the size of 20 for its wrap-around.
	 */
	private void initRing() {
		ring = new ArrayList<Integer>();
		ring.add(20);
		ring.add(1);
		ring.add(18);
		ring.add(4);
		ring.add(13);
		ring.add(6);
		ring.add(10);
		ring.add(15);
		ring.add(2);
		ring.add(17);
		ring.add(3);
		ring.add(19);
		ring.add(7);
		ring.add(16);
		ring.add(8);
		ring.add(11);
		ring.add(14);
		ring.add(9);
		ring.add(12);
		ring.add(5);
	}

    /**
     * isDoubled passes straight into the result in both branches; the table is consulted once per
     * call.
     */
    public DartThrow rollBonus(boolean isDoubled) {
    	// A positive pick is a bull multiplier; otherwise a random single.
    	int pick = (Integer) bonusWeights.pick();
    	// Any positive picked value becomes the bull multiplier as it stands; the tables built
    	// here hold only 1 and 2 as positive values.
    	if (pick > 0) {
    		return new DartThrow(25, pick, isDoubled);
    	} else {
        	// nextInt(20) yields 0 to 19, so the single lands on 1 to 20 with multiplier 1.
        	int shot = new Random().nextInt(20) + 1;
        	return new DartThrow(shot, 1, isDoubled);
    	}
	}

	/**
	 * A startMultiplier of 2 or 3 selects its own table; any other value, 0 included, uses
	 * primaryWeights. lookup only passes a startScore from 1 to 20 here, each of which is on the
	 * ring.
	 */
	public DartThrow pickNearby(int startScore, int startMultiplier, boolean isDoubled) {
		WeightedTable table;
		if (startMultiplier == 2) {
			table = secondaryWeights;
		} else if (startMultiplier == 3) {
			table = tertiaryWeights;
		} else {
			table = primaryWeights;
		}

		int ringIndex = ring.indexOf(startScore);
		// The step always comes from offsetTable, whatever the start multiplier; only the
		// multiplier table depends on it.
		int offset = (Integer) offsetTable.pick();
		int newIndex;

		int size = ring.size();

		// Pick left and right with equal[ish] chance.
		if (random.nextBoolean()) {
			newIndex = ringIndex + offset;
		} else {
			newIndex = ringIndex - offset;
		}

		// The largest step any offset branch lists is 7, so newIndex lies between -7 and 26 and a
		// single add or subtract of size brings it into 0 to 19. For example, start 20 at index 0
		// stepping 3 to the left gives -3, which becomes 17, the number 9.
		if (newIndex < 0) {
			// We've fallen off the bottom. Go around to the top.
			newIndex = size + newIndex;
		}

		// For example, start 5 at index 19 stepping 2 to the right gives 21, which wraps to 1, the
		// number 1.
		if (newIndex >= size) {
			newIndex = newIndex - size;
		}

		int score = ring.get(newIndex);
		
		
		// Multiplier from the table for the start's multiplier.
		int multiplier = (Integer) table.pick();
		return new DartThrow(score, multiplier, isDoubled);
	}
        
 	/**
	 * Picks a throw for the given score at the given dart (1 to 3) of a visit.
	 */
	public DartThrow lookup(int score, int dartNumber) { 
		// A dartNumber of 2 selects secondEntries; any other value uses firstEntries. The
		// doubled flag of the result comes from the table entry, not from dartNumber, and
		// the fallback for a missing score, including 0 or a negative score, always passes false.
		HashMap<Integer, DartThrow> lookupTable = firstEntries;
		if (dartNumber == 2) {
			lookupTable = secondEntries;
		}
		// Missing keys include 92 and 96 at the first and third dart and 99 at the second; those
		// go to the fallback, whose multiplier comes from tertiaryWeights.
		if (lookupTable.containsKey(score)) {
			DartThrow dartThrow = lookupTable.get(score);
			// At the third dart, score 50 becomes a doubled bull roll instead of a throw near 10.
			// At any other dart, 50 keeps its table entry.
			if (score == 50 && dartNumber == 3) {
				// The override builds a new DartThrow, so the shared map entry for 50 is left as
				// it is for later calls.
				dartThrow = new DartThrow(25, 2, true);
			}
			// For example, lookup(125, 1) finds 25, 1, false and calls rollBonus(false), while
			// lookup(32, 1) finds 16, 2, true and calls pickNearby(16, 2, true), which draws its
			// multiplier from secondaryWeights.
			if (dartThrow.getScore() == 25) {
				return rollBonus(dartThrow.isDoubled());
			} else {
				return pickNearby(dartThrow.getScore(), dartThrow.getMultiplier(), dartThrow.isDoubled());
			}
		} else {
			// No entry for this score: pick near 20 with the treble weights.
			return pickNearby(20, 3, false);
		}
	}
}
