import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Every numbered level of every difficulty, played in practice by holding the key toward its target:
 * on the way the ball takes every banana, bounces off every bumper, passes through every fan's
 * stream, turns every arm chain and spinner, rides every moving platform, and lands. A ball resting
 * on a moving platform is carried along. The HUD's figures fit the view.
 */
public class LevelWayTest extends GameDriver {
    @Test
    public void theWayToEachTargetMeetsEveryObject() throws Exception {
        toMainMenu();
        Game.cheatMode = true;
        startGame(Game.text(10), 0);
        assertTrue("a six-digit score fits the view", level().scoreTextX - Game.textWidth(0, "999999") >= 0);
        assertTrue("four-digit banana counts fit the view", level().itemsTextX <= 128);
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            for (int row = 0; row < GameScreen.numberedLevels[difficulty].length; row++) {
                if (difficulty + row > 0) {
                    // The pause menu's level list; left and right switch its difficulty.
                    press(SOFT_LEFT);
                    waitForMenu(5);
                    choose(Game.text(13));
                    waitForMenu(10);
                    while (Game.instance.difficultyIndex != difficulty) {
                        press(RIGHT);
                        waitForMenu(10);
                    }
                    choose(Game.menuItems[10][row]);
                    waitForPlay();
                }
                assertEquals(GameScreen.numberedLevels[difficulty][row], level().levelId);
                if (level().levelId == 2) {
                    // The ball drops onto the moving platform; with no key held it rides along.
                    Sprite rider = actors(2, 1).get(0);
                    waitFor("the ball on the platform", () -> Math.abs(level().player.position.y - rider.position.y) < 25 << 8);
                    int start = level().player.position.x;
                    sleep(2000);
                    assertTrue("carried", level().player.position.x - start > 20 << 8);
                    assertTrue("still on the platform", Math.abs(level().player.position.y - rider.position.y) < 30 << 8);
                }
                playTowardTarget();
                fireUntil("the level again", () -> level().state < 3);
                waitForPlay();
            }
        }
    }

    /** Holds the key toward the target until the roll ends, watching what the ball meets. */
    static void playTowardTarget() throws Exception {
        Map<Sprite, Integer> angles = new HashMap<>();
        for (Sprite arm : actors(2, 2)) {
            angles.put(arm, arm.ints[19]);
        }
        for (Sprite spinner : actors(2, 3)) {
            angles.put(spinner, spinner.ints[19]);
        }
        List<Sprite> streams = actors(5, -1);
        List<Sprite> riders = actors(2, 1);
        Set<Sprite> met = new HashSet<>();
        int key = level().target.position.x < level().player.position.x ? LEFT : RIGHT;
        Game.instance.keyPressed(key);
        try {
            waitFor("the roll to end", () -> {
                Sprite ball = level().player;
                for (Sprite stream : streams) {
                    // The stream pushes the ball while their circles overlap.
                    long reach = stream.width + ball.width >> 1;
                    long dx = stream.position.x - ball.position.x, dy = stream.position.y - ball.position.y;
                    if (dx * dx + dy * dy < reach * reach) {
                        met.add(stream);
                    }
                }
                if (riders.contains(level().activePlatform)) {
                    met.add(level().activePlatform);
                }
                return level().state != 0;
            });
        } finally {
            Game.instance.keyReleased(key);
        }
        String where = "level " + level().levelId + ": ";
        assertEquals(where + "lands on the target", 7, level().state);
        assertEquals(where + "takes every banana", level().bonusesTotal, level().bonusesCollected);
        for (Sprite bumper : actors(6, -1)) {
            assertNotEquals(where + "bounces off the bumper", -300, bumper.ints[4]);
        }
        for (Map.Entry<Sprite, Integer> turning : angles.entrySet()) {
            assertNotEquals(where + "turns the arms and spinners", turning.getValue().intValue(), turning.getKey().ints[19]);
        }
        assertTrue(where + "passes through every fan's stream", met.containsAll(streams));
        assertTrue(where + "rides every moving platform", met.containsAll(riders));
    }
}
