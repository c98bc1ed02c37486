import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Multiplayer by turns: a character and name per player, turns in order, lives and progress per player. */
public class TurnsTest extends GameDriver {
    @Test
    public void playersTakeTurnsWithTheirOwnLives() throws Exception {
        setUpTwoPlayers(Game.text(11));
        waitForPlay();
        assertEquals(0, Game.nameIndex);
        roll(RIGHT);
        assertEquals(7, level().state);
        nextTurn(1);
        assertEquals("player 1 starts at the first level", 0, level().levelId);
        roll(LEFT);
        assertEquals(5, level().state);
        nextTurn(0);
        assertEquals(GameScreen.levelSequences[0][1], level().levelId);
        assertArrayEquals(new int[]{2, 1}, level().lives);
        assertArrayEquals(new int[]{1, 0}, level().stageProgress);
        assertTrue(GameScreen.scores[0] > 0);

        // Quitting during player 1's turn, then practice: the one player's character pick goes on to the name.
        roll(LEFT);
        nextTurn(1);
        quitToMainMenu();
        startGame(Game.text(10), 0);
    }
}
