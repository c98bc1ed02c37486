import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: music and vibration switches, reset data with confirm, all kept in the record store. */
public class OptionsTest extends GameDriver {
    @Test
    public void switchesAreSavedAndResetNeedsConfirm() throws Exception {
        toMainMenu();
        choose(Game.text(5));
        waitForMenu(7);
        assertFalse(Game.musicEnabled);
        choose(Game.text(19));
        waitFor("music on", () -> Game.musicEnabled && Game.menuItems[7][0] == Game.text(18));
        choose(Game.text(20));
        waitFor("vibration off", () -> !Game.vibrationEnabled && Game.menuItems[7][1] == Game.text(21));

        // What was saved comes back on the next start.
        Game.vibrationEnabled = true;
        Game.savedNames[0] = "ANN";
        Game.saveScores(0);
        Game.instance.initData();
        assertNull(Game.savedNames[0]);
        Game.instance.loadScores(0);
        assertTrue(Game.vibrationEnabled);
        assertEquals("ANN", Game.savedNames[0]);

        // In demo mode without a link, fire on the reset dialog still asks the question.
        java.lang.reflect.Field demoMode = Game.class.getDeclaredField("demoMode");
        demoMode.setAccessible(true);
        demoMode.setInt(null, 1);
        choose(Game.text(22));
        confirmDialog();
        waitForMenu(1);
        demoMode.setInt(null, 0);
        assertEquals(Game.text(50), Game.menuTitles[1]);
        choose(Game.text(43));
        confirmDialog();
        waitForMenu(7);
        assertNull(Game.savedNames[0]);
        Game.instance.loadScores(0);
        assertNull(Game.savedNames[0]);
    }
}
