import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

/** The level reader: arm chains linked in order with one group, path riders bound to their path and aimed at the next node, a spinner that turns when touched. */
public class LevelReaderTest extends GameDriver {
    @Test
    public void chainsAndRidersAreLinked() throws Exception {
        toMainMenu();
        Game.cheatMode = true;
        startGame(Game.text(9), 2);
        assertEquals(5, level().levelId);
        List<Sprite> arms = actors(2, 2);
        assertEquals(3, arms.size());
        for (Sprite arm : arms) {
            assertSame(arms.get(0), arm.children[1]);
            assertEquals(arms.get(0).ints[34], arm.ints[34]);
        }
        assertSame(arms.get(1), arms.get(0).children[2]);
        assertSame(arms.get(2), arms.get(1).children[2]);
        assertEquals("the next arm lies along +x", 0, arms.get(0).ints[30]);
        assertEquals("a bunch counts ten", 10, level().bonusesTotal);

        skipLevel();
        assertEquals(6, level().levelId);
        Sprite path = actors(8, -1).get(0);
        // A target riding a path is marked in ints[17]; the landing target is not.
        Sprite label = actors(7, -1).stream().filter(t -> t.ints[17] == 1).findFirst().get();
        Sprite rider = actors(2, 1).get(0);
        assertSame(path, label.children[0]);
        assertSame(path, rider.children[0]);
        assertEquals(1, label.ints[16]);
        assertEquals("the last node of an open path turns back", 0, rider.ints[31]);
        assertEquals("two fans of two parts", 4, level().obstacles.length);

        // The spinning platform turns once the ball touches it.
        Sprite spinner = actors(2, 3).get(0);
        int angle = spinner.ints[19];
        putBall(spinner.position.x >> 8, (spinner.position.y >> 8) - 30);
        waitFor("the spinner to turn", () -> spinner.ints[19] != angle);
    }
}
