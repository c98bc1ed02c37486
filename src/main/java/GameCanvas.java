/*
 * Full-screen canvas that links device callbacks to the static Game state: numbered commands route
 * to Game's music routines, key codes become bit masks, hide and show set Game's pause flags, and
 * paintBars draws a staggered wipe overlay. paint draws nothing. paintBars fills with the color
 * last stored by setColor, so setColor has to run first for the wipe to use a chosen color; until
 * then the color is 0.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas {
  public static boolean bitmapFonts = true;
  public static int[] fontModes = new int[] { 0, 0, 1, 1, 1 };
  public static final int[] SHADOW_COLORS = new int[] { 16600066, 16600066, -1, -1, -1 };
  public static final Font[] FONTS = new Font[] { Font.getFont(0, 1, 8), Font.getFont(0, 1, 0), Font.getFont(0, 1, 16) };
  public static final int[] FONT_METRICS = new int[] { 7, 5, 4, 0, 9, 3, 1, 0, 12, 4, 1, 0 };
  public static final int[] FONT_STYLES = new int[] { 0, 16777215, 2, 16777215, 1, 16777215, 2, 16777215, 0, 16600066 };
  public static final int[] FONT_RESOURCES = new int[] { 65606, 65605, 65604, 65603 };
  public static final int[] BITMAP_FONT_IDS = new int[] { 0, -1, 1, -1 };

  private static int color;

  /**
   * Uses argument 0, which only command 3 reads.
   */
  public final int dispatchCommand(int command) {
    return dispatchCommand(command, 0);
  }

  /**
   * Returns 1 only when command 2 finds ensureMusic true, or when command 4 finds
   * musicNeedsRestart true while screenState is not 4. Every other command, including unknown
   * ones, returns 0. Only command 3 uses argument, passing it to playMusic.
   */
  public static final int dispatchCommand(int command, int argument) {
    switch(command) {
      case 0:
        Game.loadMidi();
        break;
      case 1:
        Game.stopMusic();
        break;
      case 2:
        if(Game.ensureMusic()) {
          return 1;
        }
        break;
      case 3:
        Game.playMusic(argument);
        break;
      case 4:
        if(Game.screenState != 4 && Game.musicNeedsRestart()) {
          return 1;
        }
    }

    return 0;
  }

  /**
   * A null value throws here. bitmapFonts is set only for exactly "1"; any other string clears it.
   */
  public static final int platformAction(int action, String value)
      throws Exception {
    switch(action) {
      case 0:
        ((MIDlet) Game.midlet).platformRequest(value);
        break;
      case 1:
        bitmapFonts = value.equals("1");
    }

    return 0;
  }

  /**
   * Does nothing while vibrationEnabled is false; otherwise vibrates at a fixed level of 30 for
   * the given duration.
   */
  public static final void vibrate(int duration) {
    if(Game.vibrationEnabled) {
      DeviceControl.startVibra(30, duration);
    }
  }

  /**
   * Sets both flags, but showNotify clears only suspended, so a pause request raised here stays
   * set after the canvas is shown again.
   */
  public final void hideNotify() {
    Game.pauseRequested = true;
    Game.suspended = true;
  }

  public final void showNotify() {
    Game.suspended = false;
  }

  /**
   * Keypad codes are tested before getGameAction, so they keep fixed masks even on devices that
   * map them to game actions. The soft keys swap masks when softKeysSwapped is set. Unmatched keys give
   * 8192.
   */
  public final int keyToMask(int keyCode) {
    if(keyCode == KEY_NUM5) {
      return 65536;
    } else if(keyCode == -6) {
      return !Game.softKeysSwapped ? 64 : 128;
    } else {
      if(keyCode == -7) {
        return !Game.softKeysSwapped ? 128 : 64;
      }

      if(keyCode == KEY_NUM2) {
        return 1;
      }

      if(keyCode == KEY_NUM8) {
        return 2;
      }

      if(keyCode == KEY_NUM4) {
        return 4;
      }

      if(keyCode == KEY_NUM6) {
        return 8;
      }

      if(keyCode == KEY_NUM1) {
        return 256;
      }

      if(keyCode == KEY_NUM3) {
        return 512;
      }

      if(keyCode == KEY_NUM7) {
        return 1024;
      }

      if(keyCode == KEY_NUM9) {
        return 2048;
      }

      if(keyCode == KEY_STAR) {
        return 4096;
      }

      if(keyCode == KEY_POUND) {
        return 16384;
      }

      if(keyCode == KEY_NUM0) {
        return 32768;
      }

      // Only keys not matched above reach this point. So FIRE (mask 16) comes from keys other than
      // keypad 5, which gives 65536.
      switch(this.getGameAction(keyCode)) {
        case UP:
          return 1;
        case LEFT:
          return 4;
        case RIGHT:
          return 8;
        case DOWN:
          return 2;
        case FIRE:
          return 16;
        default:
          return 8192;
      }
    }
  }

  public void paint(Graphics graphics) {
  }

  /**
   * The suffix names keypad 4, which keyToMask maps to mask 4, the same mask as the LEFT game
   * action.
   */
  public static final String leftKeyLabel() {
    return (new StringBuffer()).append(Game.text(83)).append("/4").toString();
  }

  /**
   * The suffix names keypad 6, which keyToMask maps to mask 8, the same mask as the RIGHT game
   * action.
   */
  public static final String rightKeyLabel() {
    return (new StringBuffer()).append(Game.text(84)).append("/6").toString();
  }

  /**
   * Picks text 88 or 87 by softKeysSwapped, following the same swap that keyToMask applies to the
   * soft keys.
   */
  public static final String menuKeyLabel() {
    return Game.text(!Game.softKeysSwapped ? 88 : 87);
  }

  /**
   * Only newColor is kept; the coordinates and the image are ignored.
   */
  public static final void setColor(int unusedX, int unusedY, int newColor, Image image) {
    color = newColor;
  }

  public static final void paintBars(Graphics graphics) {
    graphics.setColor(color);

    int column;
    int x = 0;
    int y = 0;
    int width = 17;
    // Draws eight 17-pixel columns, 136 pixels wide and 128 tall, starting at y 0. Each column
    // lags one overlayTimer step behind the column to its left, so column 7 fills last, at
    // overlayTimer 16.
    for(column = 0; column < 8; ++column) {

      int filled;
      if((filled = Game.overlayTimer - column) < 0) {
        filled = 0;
      }

      if(filled >= 9) {
        width = 17;
      } else {
        // Uses integer division. For overlayTimer 5 at column 2, filled is 3 and width is 17*3/9 =
        // 5.
        width = 17 * filled / 9;
      }

      // State 1 draws the part to the right of width instead, so the same timer makes the bars
      // shrink: in the example above, x is 39 and width is 12. In state 1 a column with filled 0
      // is drawn in full, while other states draw nothing for it.
      if(Game.overlayState == 1) {
        x = column * 17 + width;
        width = 17 - width;
      } else {
        x = column * 17;
      }
      graphics.fillRect(x, y, width, 128);
    }
  }
}
