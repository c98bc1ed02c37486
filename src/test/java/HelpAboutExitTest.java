/*
 * Walks three main-menu items in order, returning to the main menu (0) after each. The four help
 * pages and About each open the dialog panel (menu 14), and SOFT_RIGHT leaves it. Exit opens the
 * question menu (1) twice: "no" must leave Game.running true, and "yes" must clear it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help pages, About with the version from the JAD, and Exit with confirm. */
public class HelpAboutExitTest extends GameDriver {
    @Test
    public void helpAboutThenExit() throws Exception {
        toMainMenu();
        choose(Game.text(6));
        waitForMenu(17);
        for (int page = 0; page < 4; page++) {
            choose(Game.menuItems[17][page]);
            waitForMenu(14);
            // Help page n has title text 28 + 2n, so pages 0 to 3 use texts 28, 30, 32 and 34.
            assertEquals(Game.text(28 + 2 * page), Game.menuTitles[14]);
            press(SOFT_RIGHT);
            waitForMenu(17);
        }
        press(SOFT_RIGHT);
        waitForMenu(0);

        choose(Game.text(7));
        waitForMenu(14);
        assertEquals(Game.text(7), Game.menuTitles[14]);
        // The panel's lines are joined so the version string is found whichever line holds it.
        assertTrue(String.join(" ", Game.menuItems[14]).contains("1.0.0"));
        press(SOFT_RIGHT);
        waitForMenu(0);

        choose(Game.text(8));
        waitForMenu(1);
        assertEquals(Game.text(46), Game.menuTitles[1]);
        // Text 44 answers no here as it does for the music question, so the game keeps running.
        choose(Game.text(44));
        waitForMenu(0);
        assertTrue(Game.running);
        choose(Game.text(8));
        waitForMenu(1);
        choose(Game.text(43));
        waitFor("the game to end", () -> !Game.running);
        assertFalse(Game.running);
    }
}
