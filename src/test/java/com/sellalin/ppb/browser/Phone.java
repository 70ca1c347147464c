package com.sellalin.ppb.browser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: a headless MicroEmulator device in the test JVM that starts the program as its
 * AMS does, packs small sites, and sends keys, taps and paints on the display's event thread, as
 * the host does. Each test class runs in its own JVM.
 */
final class Phone {
    /** Application properties, as a JAD would give them. */
    static final Map<String, String> props = new HashMap<>();
    /**
     * Record stores live in memory. Each start deletes them.
     */
    static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    /** The last URL the program handed to platformRequest. */
    static volatile String platformRequest;

    static {
        // MIDlet-1 is name, icon, class, with the icon left empty.
        props.put("MIDlet-1", "Test, , com.sellalin.ppb.browser.MainMidlet");
        props.put("MIDlet-Version", "2.0.0");
        // With no brand_name property, the key table is chosen from Manufacturer, as StartTest
        // shows.
        props.put("Manufacturer", "Nokia");
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            // Returning false tells the program that it need not exit for the request to be
            // served.
            public boolean platformRequest(String url) { platformRequest = url; return false; }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(ctx, Phone.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        MicroEmulator emu = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return props.get(key); }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // 1 means the permission is allowed.
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { platformRequest = url; return false; }
        };
        // The record store manager is bound to this emulator before the emulator becomes the
        // bridge's current one.
        rms.init(emu);
        MIDletBridge.setMicroEmulator(emu);
    }

    static MainMidlet midlet;
    static BrowserCanvas canvas;
    private static DisplayAccess display;
    private static Graphics graphics;

    /**
     * Writes a site package to the test class path and returns its resource name. Entries are
     * name/content pairs; a content of null copies the file of that name from the sample site.
     */
    static String site(String name, String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = entries[i + 1] != null ? entries[i + 1].getBytes("UTF-8")
                    : java.nio.file.Files.readAllBytes(new File("src/main/site", entries[i]).toPath());
            // This builds a 512-byte tar header. The name fills bytes 0 to 99, so names must fit
            // in 100 bytes. Mode is at 100, size at 124, and type '0' (a regular file) is at 156.
            byte[] header = new byte[512];
            byte[] n = entries[i].getBytes("UTF-8");
            System.arraycopy(n, 0, header, 0, n.length);
            octal(header, 100, 8, 0644);
            octal(header, 124, 12, data.length);
            header[156] = '0';
            // The checksum is summed with its own eight bytes set to spaces, as tar requires, and
            // then written over them.
            for (int k = 148; k < 156; k++) header[k] = ' ';
            int sum = 0;
            for (byte b : header) sum += b & 0xff;
            octal(header, 148, 7, sum);
            out.write(header);
            out.write(data);
            // This pads the data to a 512-byte block. 700 bytes get 324 zeros, and an exact
            // multiple gets none.
            out.write(new byte[(512 - data.length % 512) % 512]);
        }
        // Two zero blocks end the archive.
        out.write(new byte[1024]);
        // target/test-classes is on the class path, so the program finds the package as
        // "/name.tar".
        File file = new File("target/test-classes", name + ".tar");
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(out.toByteArray());
        }
        return "/" + name + ".tar";
    }

    private static void octal(byte[] h, int at, int len, int value) {
        // The value is zero-padded to len − 1 digits with the last byte left 0, so octal(h, 100,
        // 8, 0644) writes "0000644". A value needing more digits would be cut.
        String s = Integer.toOctalString(value);
        while (s.length() < len - 1) s = "0" + s;
        for (int k = 0; k < len - 1; k++) h[at + k] = (byte) s.charAt(k);
    }

    /**
     * Installs afresh (empty record store, no settings) and starts the program on the site
     * package as the AMS does, then waits for its first page.
     */
    static BrowserCanvas start(String sitePackage) {
        return start(sitePackage, () -> page() != null);
    }

    /** As start, painting frames until the given condition holds. */
    static BrowserCanvas start(String sitePackage, BooleanSupplier until) {
        // Clearing the store, the RecordStorage instance and the Settings table keeps one test's
        // settings out of the next.
        rms.deleteStores();
        set(RecordStorage.class, "instance", null);
        ((java.util.Hashtable) get(unnamed.Settings.class, "settings")).clear();
        return restart(sitePackage, until);
    }

    /** Starts the program again, keeping what it stored. */
    static BrowserCanvas restart(String sitePackage) {
        return restart(sitePackage, () -> page() != null);
    }

    private static BrowserCanvas restart(String sitePackage, BooleanSupplier until) {
        if (midlet != null) {
            midlet.exitApp(); // its timed tasks would otherwise fire into the new program
            display.clean(); // and, as the host ends it, its display: its loop would paint the new canvas
        }
        // baseUrl is static and must be set before the program is made.
        MainMidlet.baseUrl = sitePackage;
        midlet = new MainMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        canvas = midlet.canvas;
        // Frames are drawn into an offscreen image the size of the canvas.
        graphics = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        waitFor(until);
        paint(); // the frame that shows the page, as a user sees it before a key: it focuses the first link
        return canvas;
    }

    /**
     * Runs a job on the display's event thread, where the host sends keys, taps and paints one at
     * a time, and waits until it has run.
     */
    static void onEventThread(Runnable job) {
        // Queuing from the event thread and then waiting would block forever, since the job needs
        // this very thread.
        if (EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            job.run(); // already there: a condition that paints
            return;
        }
        FutureTask<Object> task = new FutureTask<>(job, null);
        display.getDisplay().callSerially(task);
        try {
            // If the job fails or takes over ten seconds, it comes back as IllegalStateException.
            task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One frame, as the display draws it. */
    static void paint() {
        onEventThread(() -> canvas.paint(graphics));
    }

    /**
     * Paints frames until the condition holds; fails after five seconds. The condition is read
     * after each frame on the event thread, holding the canvas, so that it sees no page that a
     * paint or the loop thread is swapping or laying out.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // An array lets the lambda hand its result out.
        boolean[] holds = new boolean[1];
        while (true) {
            onEventThread(() -> {
                paint();
                synchronized (canvas) {
                    holds[0] = condition.getAsBoolean();
                }
            });
            if (holds[0]) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Presses and releases keys, painting a frame after each. */
    static void keys(int... codes) {
        for (int code : codes) {
            onEventThread(() -> {
                // Press and release run in one job, so no frame falls between them.
                canvas.keyPressed(code);
                canvas.keyReleased(code);
            });
            paint();
        }
    }

    static void tap(int x, int y) {
        onEventThread(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
        });
        paint();
    }

    static Page page() {
        return (Page) get(canvas, "currentPage");
    }

    /** The focused element, or null. */
    static Element focus() {
        return page().getSelectedLink();
    }

    /** Reads a field of an object, or a static field when owner is a Class. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * These codes act through the key table chosen for Manufacturer Nokia, which is set above.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
