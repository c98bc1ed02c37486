import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race: each player runs the chosen level in turn, the results table ranks them by time. */
public class RaceTest extends GameDriver {
    @Test
    public void raceResultsRankThePlayersByTime() throws Exception {
        setUpTwoPlayers(Game.text(12));
        waitForMenu(10);
        choose(Game.menuItems[10][0]);
        waitForPlay();
        roll(LEFT);
        assertEquals(5, level().state);
        nextTurn(1);
        roll(RIGHT);
        assertEquals(7, level().state);
        fireUntil("the race results", () -> inMenu(14) && Game.dialogKind == 12);
        String[] places = Game.panelLeftTexts;
        String[] times = Game.panelRightTexts;
        assertTrue(places[0].startsWith("1.") && places[0].endsWith("D"));
        assertTrue(places[1].startsWith("2.") && places[1].endsWith("A"));
        assertEquals(Game.formatTime(level().bestTimes[1], true), times[0]);
        assertEquals("-", times[1]);
        // A row with a full five-letter name and a time fits the table's panel.
        assertTrue(Game.textWidth(0, "1. > ABCDE") + Game.textWidth(0, "0:00:00") + 10 < Game.panelTargetW);
        nextTurn(0);
    }
}
