/*
 * Exercises both pause paths in the Game.text(9) mode and one in the practice mode. The pause menu
 * (4) is opened with SOFT_LEFT; its help and options return to it on SOFT_RIGHT, and its quit
 * reaches the main menu through the question menu (1). Hiding the canvas must freeze timeLeft
 * until a key press clears the pause notice (screen 4).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause in a level (continue, level list, options, help, quit with confirm) and pause when hidden. */
public class PauseTest extends GameDriver {
    @Test
    public void pauseMenuAndHiding() throws Exception {
        startGame(Game.text(9), 0);
        press(SOFT_LEFT);
        waitForMenu(4);
        // Text 16 continues, returning straight to the level screen (100).
        choose(Game.text(16));
        waitFor("the level again", () -> Game.screenState == 100);

        // Hiding the canvas pauses: the notice shows once it is visible again, any key resumes.
        int time = level().timeLeft;
        Game.instance.hideNotify();
        sleep(600);
        // timeLeft has not moved after 600 ms hidden, so the clock is stopped.
        assertEquals(time, level().timeLeft);
        Game.instance.showNotify();
        waitFor("the pause notice", () -> Game.screenState == 4);
        sleep(300);
        // The clock stays stopped while the notice is on screen, until a key is pressed.
        assertEquals(time, level().timeLeft);
        press(FIRE);
        waitFor("the level again", () -> Game.screenState == 100);

        press(SOFT_LEFT);
        waitForMenu(4);
        choose(Game.text(6));
        waitForMenu(17);
        press(SOFT_RIGHT);
        waitForMenu(4);
        choose(Game.text(5));
        waitForMenu(7);
        // From a level, options lists only two items, the music and vibration switches, without
        // the reset-data entry.
        assertEquals(2, Game.menuItems[7].length);
        press(SOFT_RIGHT);
        waitForMenu(4);
        choose(Game.text(2));
        waitForMenu(1);
        // Quitting a level asks with title text 45, not the text 46 that the main menu's Exit
        // uses.
        assertEquals(Game.text(45), Game.menuTitles[1]);
        choose(Game.text(43));
        waitForMenu(0);
    }

    @Test
    public void practicePauseMenuOffersTheLevelList() throws Exception {
        startGame(Game.text(10), 0);
        press(SOFT_LEFT);
        // Practice pauses into menu 5 instead of 4, and text 13 there opens the level list (menu
        // 10).
        waitForMenu(5);
        choose(Game.text(13));
        waitForMenu(10);
        choose(Game.menuItems[10][0]);
        waitForPlay();
    }
}
