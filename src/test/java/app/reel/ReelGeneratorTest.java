/*
 * Checks, by sampling, what a ReelGenerator built with 2 returns for lookup(50, 3). Every throw
 * must report isDoubled, and each must be either a 25 with multiplier 1 or 2, or a 1 to 20 single.
 */
package app.reel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.darts.match.DartThrow;
import org.junit.Test;

public class ReelGeneratorTest {

    @Test
    public void botAimingAtBullHitsBullOrASingleAsTheBonusWeightsSay() {
        ReelGenerator generator = new ReelGenerator(2);
        int bulls = 0;
        for (int i = 0; i < 2000; i++) {
            DartThrow bull = generator.lookup(50, 3);
            assertTrue(bull.isDoubled());
            if (bull.getScore() == 25) {
                bulls++;
                assertTrue(bull.getMultiplier() == 1 || bull.getMultiplier() == 2);
            } else {
                assertEquals(1, bull.getMultiplier());
                assertTrue(bull.getScore() >= 1 && bull.getScore() <= 20);
            }
        }
        // variant 2 weighs bull 2 + 13 of 100: about 300 of 2000
        assertTrue("bulls " + bulls, bulls > 180 && bulls < 450);
    }
}
