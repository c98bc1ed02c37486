    public class IntPoint {
        public int x = 0;
        public int y = 0;

        public IntPoint() {
        }

        public IntPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public final void setFrom(IntPoint other) {
            this.x = other.x;
            this.y = other.y;
        }

        public final void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Returns a new point and leaves both operands unchanged.
         */
        public final IntPoint add(IntPoint other) {
            return new IntPoint(this.x + other.x, this.y + other.y);
        }

        /**
         * Each coordinate goes through Game.fixMul, not plain multiplication.
         */
        public final void scale(int factor) {
            this.x = Game.fixMul(this.x, factor);
            this.y = Game.fixMul(this.y, factor);
        }

        public final IntPoint copy() {
            IntPoint result;
            (result = new IntPoint()).x = this.x;
            result.y = this.y;
            return result;
        }

        public final boolean isZero() {
            return this.x == 0 && this.y == 0;
        }

        /**
         * Integer square root of the squared distance from the origin, so the result rounds as
         * sqrtLong does.
         */
        public final int length() {
            return (int) Game.sqrtLong(Game.distSq(0, 0, this.x, this.y));
        }

        /**
         * Returns the angle of the point seen from the origin, in degrees (0 along +x, 90 up).
         */
        public final int angle() {
            return Game.angleDeg(0, 0, this.x, this.y);
        }

        /**
         * Points compare equal when both coordinates map to the same fixToInt value, even if the raw
         * values differ.
         */
        public final boolean sameCell(IntPoint other) {
            return Game.fixToInt(this.x) == Game.fixToInt(other.x) && Game.fixToInt(this.y) == Game.fixToInt(other.y);
        }
    }
