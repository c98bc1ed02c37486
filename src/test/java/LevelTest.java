import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level: tilting onto the target, its bonus and results, the next level and unlock, falling out, hurry and time up. */
public class LevelTest extends GameDriver {
    @Test
    public void landingFallingAndTimeUp() throws Exception {
        startGame(Game.text(9), 0);
        assertEquals(0, Game.highestUnlocked[0]);
        roll(RIGHT);
        assertEquals("the ball lands on the target to the right", 7, level().state);
        assertTrue(level().landingBonus > 0);
        // More than half the time left doubles the time bonus.
        assertEquals(level().landingBonus + 2 * (level().timeLeft / 10), level().levelScore);
        assertEquals("the next level is unlocked", 1, Game.highestUnlocked[0]);
        int total = level().levelScore + 100 * level().bonusesCollected;
        fireUntil("the results", () -> level().levelId != 0);
        assertEquals("the level score and a hundred a banana", total, GameScreen.scores[0]);
        waitForPlay();
        assertEquals(GameScreen.levelSequences[0][1], level().levelId);

        // Level 1's target is to the left: tilting right rolls the ball off, a life is lost.
        roll(RIGHT);
        assertEquals(5, level().state);
        waitFor("the retry", () -> level().state != 5);
        waitForPlay();
        assertEquals(1, level().lives[0]);
        assertEquals(GameScreen.levelSequences[0][1], level().levelId);

        level().timeLeft = 10100;
        waitFor("the hurry warning", () -> level().showHurry);
        level().timeLeft = 100;
        waitFor("time up", () -> level().state == 6);
        waitFor("the retry", () -> level().state != 6);
        waitForPlay();
        assertEquals(0, level().lives[0]);
        assertFalse(level().showHurry);
    }
}
