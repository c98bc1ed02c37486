/*
 * Walks a single game's setup by key presses through mode, character, name entry, difficulty and
 * the first level in the list, then checks the level that starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play, single game: mode, character, name entry (blank refused), difficulty, level list, the level. */
public class SingleGameTest extends GameDriver {
    @Test
    public void setupLeadsIntoTheFirstLevel() throws Exception {
        toMainMenu();
        choose(Game.text(3));
        waitForMenu(15);
        choose(Game.text(9));
        waitForMenu(9);
        choose(Game.menuItems[9][1]);
        waitFor("name entry", () -> Game.screenState == 20 && !Game.isOverlayActive());
        // SOFT_RIGHT is pressed at most seven times, stopping once the name buffer is all blank.
        for (int i = 0; i < 7; i++) {
            press(SOFT_RIGHT);
            if (new String(Game.nameChars).trim().length() == 0) {
                break;
            }
        }
        press(SOFT_LEFT);
        sleep(300);
        assertEquals("a blank name is refused", 20, Game.screenState);
        // 52 and 50 are the keypad 4 and 2 keys: 4 twice, a pause, then 2 gives HA, multi-tap
        // style.
        press(52);
        press(52);
        sleep(1200);
        press(50);
        press(SOFT_LEFT);
        waitForMenu(11);
        assertEquals("HA", Game.slotNames[0]);
        assertEquals(1, Game.slotCharacters[0]);
        choose(Game.text(24));
        waitForMenu(10);
        choose(Game.menuItems[10][0]);
        waitForPlay();
        assertEquals(GameScreen.levelSequences[0][0], level().levelId);
        assertTrue(level().player != null && level().target != null);
    }
}
