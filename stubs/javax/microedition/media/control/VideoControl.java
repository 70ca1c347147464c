/*
 * Host stand-in, not shipped in the MIDlet jar: MicroEmulator 2.0.4 has no JSR-135 video, so this
 * plain interface carries only what VideoCanvas calls. Put it on the emulator's class path (JVM -cp
 * or --classpath), never inside the MIDlet jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Shows a player's video on a Canvas.
 */
public interface VideoControl extends Control {

    /**
     * The JSR-135 interface also declares USE_GUI_PRIMITIVE and more methods.
     */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getDisplayWidth();

    int getDisplayHeight();

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);
}
