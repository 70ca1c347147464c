package com.sellalin.ppb.browser;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. It builds the single BrowserCanvas the first time it is started and
 * holds the state that other classes read through the static fields.
 */
public class MainMidlet extends MIDlet {

    /**
     * The running instance, set in the constructor so the canvas constructor can read application
     * properties through it.
     */
    static MainMidlet midlet = null;

    /**
     * The browser screen. Assigned as soon as it is built, because the canvas loop thread reads it
     * through MainMidlet.midlet shortly afterwards.
     */
    volatile BrowserCanvas canvas = null;

    /**
     * JAR resource that holds the site package. It must start with "/".
     */
    static String baseUrl = "/site.tar";

    /**
     * startTime is set when the MIDlet is built; lastInputTime is not set here.
     */
    static long startTime = 0;
    static long lastInputTime = 0;

    /**
     * Set only by BrowserCanvas. When the canvas is shown again while this is set, the
     * application exits.
     */
    static boolean paused = false;

    /**
     * The MIDlet-Version application property.
     */
    static String version = null;

    /**
     * The platform name found by the canvas. Null until the canvas is built.
     */
    static String brandSuffix = null;

    public MainMidlet() {
        // Set first, before any application property is read through it.
        midlet = this;
        startTime = System.currentTimeMillis();
        version = getAppProperty("MIDlet-Version");
    }

    /**
     * Opens a resource from the JAR. The path must start with "/".
     */
    static InputStream openResource(String path) throws IOException {
        // getResourceAsStream gives null for a missing resource; it is turned into an IOException
        // so callers handle one kind of failure.
        InputStream in = midlet.getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("resource not found: " + path);
        }
        return in;
    }

    static void keepAlive() {
    }

    static void log(String tag, String message) {
    }

    /**
     * Called by the AMS and again by BrowserCanvas.showNotify each time the canvas is shown, so
     * only the first call builds the canvas and makes it current.
     */
    public void startApp() {
        if (canvas != null) {
            return;
        }
        BrowserCanvas c = new BrowserCanvas(true, null);
        canvas = c;
        // Read only after the canvas is built, because the canvas sets platform.
        brandSuffix = BrowserCanvas.platform;
        Display.getDisplay(this).setCurrent(c);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Stops media and the timed tasks, then ends the application.
     */
    void exitApp() {
        // The volatile field is read once into a local for the whole shutdown.
        BrowserCanvas c = canvas;
        if (c != null) {
            c.stopMusic();
            // Queued tasks are dropped before the runner stops.
            c.taskRunner.clear();
            c.taskRunner.shutdown();
        }
        // notifyDestroyed does not call destroyApp, so it is called here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Stops media and asks the AMS to pause the application.
     */
    void suspendApp() {
        BrowserCanvas c = canvas;
        if (c != null) {
            c.stopMusic();
        }
        // notifyPaused does not call pauseApp, so music is stopped here first.
        notifyPaused();
    }
}
