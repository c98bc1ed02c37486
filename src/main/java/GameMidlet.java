/*
 * MIDlet that creates the Game with itself, sets Game.pauseRequested on pauseApp, and on destroy
 * saves scores and then clears Game.running.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private Game game = new Game(this);

    public final void startApp() {

    }

    public final void pauseApp() {
        if (this.game != null) {
            Game.pauseRequested = true;
        }
    }

    public final void destroyApp(boolean unconditional) {
        Game.saveScores(0);
        Game.running = false;
    }
}
