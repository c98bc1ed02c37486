import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas {
  public static boolean soundOn = true;
  public static int[] modes = new int[] { 0, 0, 1, 1, 1 };
  public static final int[] COLORS = new int[] { 16600066, 16600066, -1, -1, -1 };
  public static final Font[] FONTS = new Font[] { Font.getFont(0, 1, 8), Font.getFont(0, 1, 0), Font.getFont(0, 1, 16) };
  public static final int[] LAYOUT_A = new int[] { 7, 5, 4, 0, 9, 3, 1, 0, 12, 4, 1, 0 };
  public static final int[] LAYOUT_B = new int[] { 0, 16777215, 2, 16777215, 1, 16777215, 2, 16777215, 0, 16600066 };
  public static final int[] PATTERN_X = new int[] { 65606, 65605, 65604, 65603 };
  public static final int[] PATTERN_Y = new int[] { 0, -1, 1, -1 };

  private static int color;

  static {
    String[] keys = new String[] { "2", "8", "4", "6", "1", "3", "7", "9" };
  }

  public final int handleKey(int command) {
    return dispatchCommand(command, 0);
  }

  /**
   * Returns 1 only for commands 2 and 4 when their checks pass; every other path returns 0.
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
        if(Game.screenState != 4 && Game.isMusicActive()) {
          return 1;
        }
    }

    return 0;
  }

  /**
   * A null value throws here. Sound turns on only for exactly "1"; any other string turns it off.
   */
  public static final int platformAction(int action, String value)
      throws Exception {
    switch(action) {
      case 0:
        ((MIDlet) Game.midlet).platformRequest(value);
        break;
      case 1:
        soundOn = value.equals("1");
    }

    return 0;
  }

  public static final void vibrate(int number) {
    if(Game.vibrationEnabled) {
      DeviceControl.startVibra(30, number);
    }
  }

  /**
   * Hiding also pauses, but showing does not unpause.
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
    if(keyCode == 53) {
      return 65536;
    } else if(keyCode == -6) {
      return !Game.softKeysSwapped ? 64 : 128;
    } else {
      if(keyCode == -7) {
        return !Game.softKeysSwapped ? 128 : 64;
      }

      if(keyCode == 50) {
        return 1;
      }

      if(keyCode == 56) {
        return 2;
      }

      if(keyCode == 52) {
        return 4;
      }

      if(keyCode == 54) {
        return 8;
      }

      if(keyCode == 49) {
        return 256;
      }

      if(keyCode == 51) {
        return 512;
      }

      if(keyCode == 55) {
        return 1024;
      }

      if(keyCode == 57) {
        return 2048;
      }

      if(keyCode == 42) {
        return 4096;
      }

      if(keyCode == 35) {
        return 16384;
      }

      if(keyCode == 48) {
        return 32768;
      }

      switch(this.getGameAction(keyCode)) {
        case 1:
          return 1;
        case 2:
          return 4;
        case 5:
          return 8;
        case 6:
          return 2;
        case 8:
          return 16;
        default:
          return 8192;
      }
    }
  }

  public void paint(Graphics graphics) {
  }

  public static final String getPrimaryLink() {
    return (new StringBuffer()).append(Game.text(83)).append("/4").toString();
  }

  public static final String getSecondaryLink() {
    return (new StringBuffer()).append(Game.text(84)).append("/6").toString();
  }

  public static final String getLinkByMode() {
    return Game.text(!Game.softKeysSwapped ? 88 : 87);
  }

  /**
   * Only the color is stored; the coordinates and image are ignored.
   */
  public static final void setColor(int unusedX, int unusedY, int newColor, Image image) {
    color = newColor;
  }

  /**
   * Draws eight 17-pixel columns, 128 high, each filled in ninths of progress. For example, with
   * progress 5, column 1 gets 4 and width 17*4/9 = 7. With direction 1, the unfilled remainder is
   * drawn instead: x = 24, width 10.
   */
  public static final void paintBars(Graphics graphics) {
    graphics.setColor(color);

    int column;
    int x = 0;
    int y = 0;
    int width = 17;
    for(column = 0; column < 8; ++column) {

      int percentage;
      if((percentage = Game.overlayTimer - column * 1) < 0) {
        percentage = 0;
      }

      if(percentage >= 9) {
        width = 17;
      } else {
        width = 17 * percentage / 9;
      }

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
