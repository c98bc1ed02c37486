/*
 * Drains the lives twice in the Game.text(9) mode. The first time the retry is accepted and the
 * level restarts; the second time it is declined, the game ends, and the score table is read back
 * by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import org.junit.Test;

/** Losing the last life: the retry question (yes spends a continue), game over, the score entered in the table with the name. */
public class GameOverTest extends GameDriver {
    static void runOutOfLives() throws Exception {
        // With no lives and only 100 left on the clock, time runs out and the retry question (menu
        // 1) opens. Its title shows the continues that will remain after one is spent.
        level().lives[0] = 0;
        level().timeLeft = 100;
        waitForMenu(1);
        assertEquals(Game.text(47) + " (" + (level().continues[0] - 1) + ")", Game.menuTitles[1]);
    }

    @Test
    public void retryThenGameOverEntersTheRecord() throws Exception {
        startGame(Game.text(9), 0);
        runOutOfLives();
        choose(Game.text(43));
        waitForPlay();
        // Accepting leaves 4 continues and 2 lives, and play restarts at level 0.
        assertEquals(4, level().continues[0]);
        assertEquals(2, level().lives[0]);
        assertEquals(0, level().levelId);

        // Level 0's target lies to the right, so this roll lands and firing moves on past the
        // results.
        roll(RIGHT);
        fireUntil("the next level", () -> level().levelId != 0);
        waitForPlay();
        // The score is saved before the second loss so its row can be found in table 0.
        int score = GameScreen.scores[0];
        runOutOfLives();
        choose(Game.text(44));
        waitFor("game over", () -> Game.screenState == 100 && level().state == 8);
        fireUntil("the score table", () -> inMenu(14) && Game.dialogKind == 5);
        int[][] values = (int[][]) field(Game.class, "tableScores");
        String[][] labels = (String[][]) field(Game.class, "tableNames");
        // This is the first row whose score equals the run's score, or -1 if none does.
        int row = IntStream.range(0, values[0].length).filter(i -> values[0][i] == score).findFirst().orElse(-1);
        assertTrue("the score is in the table", row >= 0);
        assertEquals(Game.slotNames[0], labels[0][row]);
        assertEquals(0, Game.currentTable);
    }
}
