/*
 * Checks that the arrow sequence on the main menu sets cheatMode, and that rebuilding the level
 * menu after that lists every numbered level of difficulty 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main-menu key sequence that lists every level. */
public class LevelListSequenceTest extends GameDriver {
    @Test
    public void sequenceOnMainMenuShowsEveryLevel() throws Exception {
        toMainMenu();
        // With nothing above level 0 unlocked in difficulty 1, the rebuilt list holds a single
        // row.
        Game.highestUnlocked[1] = 0;
        Game.instance.buildLevelMenu(1);
        assertEquals(1, Game.menuItems[10].length);
        int[] keys = {UP, RIGHT, DOWN, LEFT};
        // Up, right, down, left is pressed three times, twelve taps in all.
        for (int round = 0; round < 3; round++) {
            for (int key : keys) {
                press(key);
            }
        }
        waitFor("the sequence", () -> Game.cheatMode);
        Game.instance.buildLevelMenu(1);
        assertEquals(GameScreen.numberedLevels[1].length, Game.menuItems[10].length);
        assertTrue(GameScreen.numberedLevels[1].length > 1);
    }
}
