/*
 * Drives the running game through GameDriver to check the score tables. One test opens the records
 * menu after a score goes into table 3 and steps through the tables with LEFT and RIGHT as a ring.
 * The other reaches the private score and name arrays by reflection and fills them with known
 * values. It then checks ordered insertion, the compare rule for time tables and a
 * save-then-reload through the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Records: the score tables, switching between them, how a new score takes its place, and what the record store keeps. */
public class RecordsTest extends GameDriver {
    @Test
    public void tablesSwitchWithLeftAndRightInARing() throws Exception {
        toMainMenu();
        Game.insertScore(3, 4200, "ZED");
        choose(Game.text(4));
        waitForMenu(14);
        // The menu is expected to open on table 3, the table that just got a score.
        assertEquals(3, Game.currentTable);
        assertTrue(Arrays.asList(Game.menuItems[14]).contains(Game.text(25)));
        press(RIGHT);
        waitFor("the next table", () -> Game.currentTable == 4);
        for (int i = 0; i < 5; i++) {
            press(LEFT);
        }
        // From table 4, five LEFT presses go 3, 2, 1, 0 and then wrap to 8, so the ring holds
        // tables 0 to 8.
        waitFor("the ring to wrap", () -> Game.currentTable == 8);
        press(SOFT_RIGHT);
        waitForMenu(0);
    }

    @Test
    public void scoresKeepDescendingOrderAndTimesPreferLower() throws Exception {
        toMainMenu();
        int[][] values = (int[][]) field(Game.class, "tableScores");
        String[][] labels = (String[][]) field(Game.class, "tableNames");
        int[] table = values[0];
        for (int i = 0; i < table.length; i++) {
            // Table 0 becomes 90, 80, 70 and so on, named A, B, C, so the last entry is the
            // lowest.
            table[i] = 90 - 10 * i;
            labels[0][i] = "" + (char) ('A' + i);
        }
        int last = table[table.length - 1];
        // Only a strictly greater score beats the lowest; an equal one does not.
        assertTrue(Game.beatsLowest(0, last + 1));
        assertFalse(Game.beatsLowest(0, last));
        Game.insertScore(0, 85, "NEW");
        // 85 goes between 90 and 80, and every later entry moves down one place.
        assertArrayEquals(new int[]{90, 85, 80}, Arrays.copyOf(table, 3));
        assertArrayEquals(new String[]{"A", "NEW", "B"}, Arrays.copyOf(labels[0], 3));
        Game.insertScore(0, 100, "TOP");
        assertEquals("TOP", labels[0][0]);

        // Time tables: 0 is no time yet, and a lower time is better.
        int timeTable = 2;
        values[timeTable][0] = 0;
        assertTrue(Game.isBetterScore(timeTable, 0, 9000));
        values[timeTable][0] = 5000;
        assertTrue(Game.isBetterScore(timeTable, 0, 4000));
        assertFalse(Game.isBetterScore(timeTable, 0, 6000));
        values[1][0] = 5;
        // In table 1 the higher value 6 beats 5, the opposite rule to time table 2.
        assertTrue(Game.isBetterScore(1, 0, 6));

        // The tables and the unlocked levels come back from the record store on the next start.
        Game.highestUnlocked[1] = 1;
        Game.saveScores(0);
        Game.instance.initData();
        Game.instance.loadScores(0);
        // After 85 and 100 were inserted the top three read 100, 90, 85, as saved by
        // saveScores(0).
        assertArrayEquals(new int[]{100, 90, 85}, Arrays.copyOf(((int[][]) field(Game.class, "tableScores"))[0], 3));
        assertEquals("TOP", ((String[][]) field(Game.class, "tableNames"))[0][0]);
        assertEquals(1, Game.highestUnlocked[1]);
    }
}
