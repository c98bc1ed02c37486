import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fixed-point maths the physics rests on (8 fraction bits): products, roots, angles, distances to segments. */
public class FixedPointTest extends GameDriver {
    @Test
    public void productsRootsAndLengths() {
        assertEquals(768, Game.fixMul(384, 512));
        assertEquals(-768, Game.fixMul(-384, 512));
        assertEquals(384, Game.fixDiv(768, 512));
        assertEquals(512, Game.sqrtFix(1024));
        assertEquals(1280, new IntPoint(768, 1024).length());
        IntPoint unit = Game.normalize(new IntPoint(0, -2560));
        assertEquals(0, unit.x);
        assertEquals(-256, unit.y);
    }

    @Test
    public void anglesAgreeWithSineAndCosine() {
        // A vector is built from an angle as (cos, -sin) with y growing downwards; angle reads the angle back.
        for (int angle = 0; angle < 360; angle += 15) {
            IntPoint v = new IntPoint(Game.fixMul(2560, Game.cosDeg(angle)), Game.fixMul(2560, -Game.sinDeg(angle)));
            int error = Math.abs(v.angle() - angle);
            assertTrue("angle " + angle + " read back as " + v.angle(), Math.min(error, 360 - error) <= 6);
        }
        assertEquals(330, Game.normAngle(-30));
        assertEquals(5, Game.normAngle(725));
    }

    @Test
    public void distanceToASegmentUsesItsEndsBeyondThem() {
        int x1 = 0, y = 0, x2 = 25600;
        assertTrue(Game.segmentNear(x1, y, x2, y, 12800, 768, 1024));
        assertFalse(Game.segmentNear(x1, y, x2, y, 12800, 768, 512));
        assertEquals(Game.fixMul(768, 768) + Game.fixMul(768, 768), Game.segmentDistSq(x1, y, x2, y, x2 + 768, 768));
        assertEquals(x2, Game.hitX);
    }
}
