import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Resume a saved single game: the question shows when one is stored, yes goes back to its level. */
public class ResumeTest extends GameDriver {
    @Test
    public void savedGameIsOfferedAndResumed() throws Exception {
        startGame(Game.text(9), 1);
        int levelId = level().levelId;
        quitToMainMenu();

        // The saved game survives a restart through the record store.
        Game.savedState = null;
        Game.instance.loadScores(0);
        assertNotNull(Game.savedState);
        assertEquals(1, Game.savedState[3]);

        choose(Game.text(3));
        waitForMenu(15);
        choose(Game.text(9));
        waitForMenu(1);
        assertEquals(Game.text(48), Game.menuTitles[1]);
        choose(Game.text(43));
        waitForPlay();
        assertEquals(levelId, level().levelId);
        assertEquals(1, level().course);
    }
}
