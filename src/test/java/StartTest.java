/*
 * Follows start-up from the music question through the logos and title to the main menu, pressing
 * FIRE on the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: music question, logos, title, any key to the main menu. */
public class StartTest extends GameDriver {
    @Test
    public void musicQuestionLogosTitleThenMainMenu() throws Exception {
        waitForMenu(6);
        assertEquals(Game.text(42), Game.menuTitles[6]);
        choose(Game.text(43));
        waitFor("the logos", () -> Game.screenState == 5);
        waitFor("the title", () -> Game.screenState == 2 && !Game.isOverlayActive());
        // Choosing text 43 at the question is expected to turn music on.
        assertEquals(true, Game.musicEnabled);
        press(FIRE);
        waitForMenu(0);
        assertEquals(Game.text(3), Game.menuItems[0][0]);
    }
}
