/*
 * Player listener that sets Game.musicInterrupted on a deviceUnavailable event and ignores every
 * other event, including a null one.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

		public class SoundListener implements PlayerListener {
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event != null && event.equals("deviceUnavailable")) {
            Game.musicInterrupted = true;
        }
    }
}
