// Stand-in for the handset maker's DeviceControl API, for running under MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class DeviceControl {

    private DeviceControl() {
    }

    /** Vibrates through the current MIDlet's Display; never throws. */
    public static void startVibra(int freq, long duration) {
        try {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                Display.getDisplay(midlet).vibrate((int) Math.min(duration, Integer.MAX_VALUE));
            }
        } catch (Throwable e) {
            // no vibra: ignore
        }
    }
}
