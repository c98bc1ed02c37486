import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode (record store in memory)
 * and plays it through the canvas's key handlers, reading the program's own state back.
 */
public abstract class GameDriver {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        if (Game.instance == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "target/game.jad", "GameMidlet"});
        }
        waitFor("the first screen", () -> Game.screenState == 10 || Game.screenState == 100);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Fires, again and again, through results and dialogs until the condition holds. */
    static void fireUntil(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            press(FIRE);
            return condition.call();
        });
    }

    /** A private static of Game or of an object, read by reflection. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** One tap: held for three frames so a tick sees it, then released. */
    static void press(int key) throws Exception {
        Game.instance.keyPressed(key);
        sleep(150);
        Game.instance.keyReleased(key);
        sleep(100);
    }

    static boolean inMenu(int menu) {
        return Game.screenState == 10 && Game.menuIndex == menu && !Game.isOverlayActive();
    }

    static void waitForMenu(int menu) throws Exception {
        waitFor("menu " + menu + " (at screen " + Game.screenState + ", menu " + Game.menuIndex + ")", () -> inMenu(menu));
    }

    /** Turns the current wheel or list to the item with this label and fires it. */
    static void choose(String label) throws Exception {
        int menu = Game.menuIndex;
        int target = Arrays.asList(Game.menuItems[menu]).indexOf(label);
        assertTrue("no item " + label + " in menu " + menu, target >= 0);
        int key = Game.menuKinds[menu] == 1 ? RIGHT : DOWN;
        for (int i = 0; Game.menuScroll[menu] != target; i++) {
            assertTrue("cannot reach " + label, i < 40);
            waitFor("the menu to settle", () -> Game.menuKinds[menu] != 1 || Game.animPhase == 2);
            press(key);
        }
        waitFor("the menu to settle", () -> Game.menuKinds[menu] != 1 || Game.animPhase == 2);
        press(FIRE);
    }

    /** Fires through the dialog panel (menu 14) on screen. */
    static void confirmDialog() throws Exception {
        waitForMenu(14);
        waitFor("the panel to open", () -> Game.animPhase == 2);
        press(FIRE);
    }

    /** Name entry (screen 20): clears the preset, types the first letter of a key (2 types A) and confirms. */
    static void enterName(int key) throws Exception {
        waitFor("name entry", () -> Game.screenState == 20 && !Game.isOverlayActive());
        for (int i = 0; i < 7 && new String(Game.nameChars).trim().length() > 0; i++) {
            press(SOFT_RIGHT);
        }
        press(key);
        press(SOFT_LEFT);
    }

    /** From the main menu through Play, a mode, character and name to the given difficulty and first listed level. */
    static void startGame(String mode, int difficulty) throws Exception {
        startGame(mode, difficulty, 0);
    }

    /** As above, starting the given row of the level list. */
    static void startGame(String mode, int difficulty, int row) throws Exception {
        toMainMenu();
        choose(Game.text(3));
        waitForMenu(15);
        choose(mode);
        waitForMenu(9);
        choose(Game.menuItems[9][0]);
        enterName(50);
        if (Game.instance.playMode != 1) {
            waitForMenu(11);
            choose(Game.text(24 + difficulty));
        }
        waitForMenu(10);
        choose(Game.menuItems[10][row]);
        waitForPlay();
    }

    static GameScreen level() {
        return Game.instance.levelScreen;
    }

    /** Waits through the level intro, the fly-over and ready/go until the ball can be steered. */
    static void waitForPlay() throws Exception {
        waitFor("the level", () -> level() != null && level().player != null);
        for (int i = 0; i < 200 && !(Game.screenState == 100 && level().state == 0); i++) {
            // Tips for the level's features come up as dialogs first.
            if (inMenu(14) && Game.animPhase == 2) {
                press(FIRE);
            }
            sleep(100);
        }
        waitFor("play", () -> Game.screenState == 100 && level().state == 0);
    }

    /** Holds a key down for the given time. */
    static void hold(int key, long ms) throws Exception {
        Game.instance.keyPressed(key);
        sleep(ms);
        Game.instance.keyReleased(key);
    }

    /** From a level through the pause menu's quit and its confirm to the main menu. */
    static void quitToMainMenu() throws Exception {
        press(SOFT_LEFT);
        waitForMenu(4);
        choose(Game.text(2));
        waitForMenu(1);
        choose(Game.text(43));
        waitForMenu(0);
    }

    /** Tilts with the key held until the roll ends the play state (landing, falling out or time up). */
    static void roll(int key) throws Exception {
        Game.instance.keyPressed(key);
        try {
            waitFor("the roll to end", () -> level().state != 0);
        } finally {
            Game.instance.keyReleased(key);
        }
    }

    /** Multiplayer setup: player count 2, then character and name for each (A and D), then difficulty 0 where asked. */
    static void setUpTwoPlayers(String mode) throws Exception {
        toMainMenu();
        choose(Game.text(3));
        waitForMenu(15);
        choose(mode);
        waitForMenu(12);
        choose("2");
        for (int p = 0; p < 2; p++) {
            waitForMenu(9);
            assertEquals(p, Game.nameIndex);
            choose(Game.menuItems[9][p]);
            enterName(50 + p);
        }
        waitFor("the difficulty or level list", () -> inMenu(11) || inMenu(10));
        assertArrayEquals(new String[]{"A", "D"}, Game.slotNames);
        assertArrayEquals(new int[]{0, 1}, Game.slotCharacters);
        if (Game.menuIndex == 11) {
            choose(Game.text(24));
        }
    }

    /** Ends the current turn: fire through results, dialogs and tips until the next player is in play. */
    static void nextTurn(int player) throws Exception {
        waitFor("player " + player + "'s turn", () -> {
            if (Game.screenState == 100 && level().state >= 5 || inMenu(14) && Game.animPhase == 2) {
                press(FIRE);
            }
            sleep(100);
            return Game.nameIndex == player && Game.screenState == 100 && level().state <= 3;
        });
        waitForPlay();
    }

    /** Skips to the next level in the sequence with the key (#) the main-menu sequence enables. */
    static void skipLevel() throws Exception {
        int levelId = level().levelId;
        // A press that comes while a fall or a dialog holds the level is lost, so press until the skip is under way.
        waitFor("the skip", () -> {
            if (Game.overlayState == 0) {
                press(35);
            }
            return Game.overlayTarget == 10 && Game.overlayState == 2 || level().levelId != levelId;
        });
        waitFor("the next level", () -> level().levelId != levelId);
        waitForPlay();
    }

    /** Puts the ball, at rest, at a point of the level given in pixels, with the camera on it. */
    static void putBall(int x, int y) {
        Sprite ball = level().player;
        ball.setPosition(x << 8, y << 8);
        ball.velocity.setXY(0, 0);
        level().cameraPos.setFrom(ball.position);
    }

    /** The level's actors of a kind, and of a sub-kind (ints[16]) unless that is negative, in list order. */
    static List<Sprite> actors(int kind, int subKind) {
        List<Sprite> found = new ArrayList<>();
        for (Sprite actor = level().firstActor; actor != null; actor = actor.next) {
            if (actor.kind == kind && (subKind < 0 || actor.ints[16] == subKind)) {
                found.add(actor);
            }
        }
        return found;
    }

    /** From the music question (answered no) through the logos and the title to the main menu. */
    static void toMainMenu() throws Exception {
        if (Game.menuIndex != 6) {
            return;
        }
        waitForMenu(6);
        choose(Game.text(44));
        waitFor("the title", () -> Game.screenState == 2 && !Game.isOverlayActive());
        press(FIRE);
        waitForMenu(0);
    }
}
