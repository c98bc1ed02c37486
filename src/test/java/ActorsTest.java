/*
 * Covers bumpers, fans, moving platforms and deadly borders by placing the ball by hand next to
 * each actor and polling the live level state until the expected reaction shows. cheatMode is set
 * before the game starts so that skipLevel's # key can carry the test on to level 2. Positions are
 * fixed point with 8 fraction bits, so >> 8 converts them to pixels and << 8 converts pixels back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What acts on the ball in play: bumpers knock it away, fans blow it, moving platforms travel, deadly borders end the try. */
public class ActorsTest extends GameDriver {
    @Test
    public void bumperFanPlatformAndBorder() throws Exception {
        toMainMenu();
        Game.cheatMode = true;
        startGame(Game.text(9), 0, 1);
        Sprite bumper = actors(6, -1).get(0);
        // The ball starts 12 pixels left of the bumper, so a bump must drive it left; -2048 is -8
        // pixels in fixed point.
        putBall((bumper.position.x >> 8) - 12, bumper.position.y >> 8);
        waitFor("the bump", () -> level().player.velocity.x < -2048);

        skipLevel();
        skipLevel();
        // Two skips from the second listed row must land on level id 2, where the rider and the
        // fan stream are found.
        assertEquals(2, level().levelId);
        Sprite rider = actors(2, 1).get(0);
        // The rider's x is taken before the fan wait, so that wait also gives the platform time to
        // move.
        int riderX = rider.position.x;
        Sprite stream = actors(5, -1).get(0);
        putBall(stream.position.x >> 8, (stream.position.y >> 8) - 8);
        // The product is positive only when the ball's x velocity has the same sign as the
        // stream's ints[0].
        waitFor("the fan to blow the ball along its stream", () -> level().player.velocity.x * stream.ints[0] > 0);
        assertNotEquals("the platform moves along its path", riderX, rider.position.x);

        putBall(100, 470);
        waitFor("the border to end the try", () -> level().state == 5);
        // State 5 is the lost try. The ball, dropped at y 470, must still be above 490 pixels, so
        // it stopped within 20 pixels.
        assertTrue(level().player.position.y < 490 << 8);
    }
}
