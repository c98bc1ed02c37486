import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bananas: each counts and scores, a hundred give a life; collecting all in the bonus level ends it with the top bonus. */
public class BananaTest extends GameDriver {
    /** Puts the ball on a single banana not yet taken. */
    static void takeBanana() throws Exception {
        Sprite banana = level().bonuses[0];
        for (Sprite bonus : level().bonuses) {
            if (bonus.ints[0] == 0 && !bonus.bools[0]) {
                banana = bonus;
            }
        }
        level().player.setPosition(banana.position.x, banana.position.y);
        Sprite taken = banana;
        waitFor("the banana to be taken", () -> taken.bools[0]);
    }

    @Test
    public void bananasCountAndTheBonusLevelEndsWhenAllAreTaken() throws Exception {
        toMainMenu();
        Game.cheatMode = true;
        startGame(Game.text(9), 0);
        level().itemCounts[0] = 99;
        takeBanana();
        assertEquals(1, level().bonusesCollected);
        assertEquals(100, GameScreen.scores[0]);
        assertEquals("a hundred bananas give a life", 3, level().lives[0]);
        assertEquals(0, level().itemCounts[0]);

        skipLevel();
        skipLevel();
        assertTrue(level().bonusLevel);
        level().bonusesCollected = level().bonusesTotal - 1;
        takeBanana();
        waitFor("the bonus level to end", () -> level().state == 7);
        assertEquals(GameScreen.landingBonuses[2], level().landingBonus);
        assertEquals("the bonus level unlocks nothing", 0, Game.highestUnlocked[0]);
    }
}
