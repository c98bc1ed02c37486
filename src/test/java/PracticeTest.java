import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Practice: a finished level is played again, and its best score goes into that level's table with the name. */
public class PracticeTest extends GameDriver {
    @Test
    public void finishedLevelRepeatsAndKeepsItsBest() throws Exception {
        startGame(Game.text(10), 0);
        roll(RIGHT);
        assertEquals(7, level().state);
        int score = level().totalScore;
        fireUntil("the level again", () -> level().state < 3);
        waitForPlay();
        assertEquals(0, level().levelId);
        int[][] values = (int[][]) field(Game.class, "tableScores");
        String[][] labels = (String[][]) field(Game.class, "tableNames");
        assertEquals(score, values[1][0]);
        assertEquals(Game.slotNames[0], labels[1][0]);
    }
}
