/*
 * Drives the browser in an emulated phone through SMS, dial and WAP links, music, alerts, video
 * and timed page changes. Each test builds a site from an XML snippet, starts it, presses keys,
 * then checks what was printed, the platform request, the strings drawn, or which package files
 * were looked up. Printed output is copied into a shared buffer, and the package's file table is
 * swapped for one that records every lookup into asked.
 */
package com.sellalin.ppb.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.io.*;
import java.util.*;

import javax.microedition.lcdui.*;

import org.junit.jupiter.api.*;
import org.microemu.device.j2se.*;

/** Jobs 10 (SMS), 11 (dial, wap), 12 (music, alerts), 13 (video), 14 (timed elements). */
class DeviceTest {
    /**
     * Never reset between tests, so the tests search its text or compare its size before and
     * after.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /** Package files looked up since start: DeviceActions.play looks up the file it plays. */
    static final java.util.List<String> asked = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void captureOut() {
        PrintStream sys = System.out;
        System.setOut(new PrintStream(out, true) {
            // Each line is echoed to the real console and also written into the buffer.
            public void println(String s) { sys.println(s); super.println(s); }
        });
    }

    /**
     * Only one test sets Reference (R7), and the second SMS test expects the keyword followed
     * directly by the number.
     */
    @AfterEach
    void reset() { Phone.props.remove("Reference"); }

    /**
     * The snippet is wrapped in a data element as index.xml, beside beep.wav, tune.mid and
     * clip.3gp, the files the tests refer to.
     */
    static String site(String name, String xml) throws Exception {
        return Phone.site(name, "index.xml", "<data>" + xml + "</data>", "beep.wav", null, "tune.mid", null, "clip.3gp", null);
    }

    static void start(String name, String xml) throws Exception {
        Phone.start(site(name, xml));
        // Cleared after the start, so lookups made while starting are not counted.
        asked.clear();
        // watch() is always true and only installs the recorder; the page is ready once something
        // has focus or it has no selectable elements.
        Phone.waitFor(() -> watch() && (Phone.focus() != null || ((Vector<?>) Phone.get(Phone.page(), "selectable")).isEmpty()));
    }

    /** Keeps a recording table in place of the package's (a reload replaces it). */
    @SuppressWarnings("unchecked")
    static boolean watch() {
        Hashtable<Object, Object> files = (Hashtable<Object, Object>) Phone.get(unnamed.ResourcePackage.class, "files");
        // An exact class check: the recorder is an anonymous subclass, so it is not wrapped twice,
        // while a reload's plain Hashtable is wrapped again.
        if (files.getClass() == Hashtable.class) {
            Hashtable<Object, Object> t = new Hashtable<>() {
                // ResourcePackage.loadBytes reads through get, so every file lookup is logged,
                // including lookups of missing files.
                public synchronized Object get(Object k) { asked.add((String) k); return super.get(k); }
            };
            // Copies the current entries so that lookups still find their files.
            t.putAll(files);
            Phone.set(unnamed.ResourcePackage.class, "files", t);
        }
        return true;
    }

    static void frames(long ms) throws InterruptedException {
        // Paints a frame about every 20 ms and reinstalls the recorder before each one;
        // frames(300) gives about 15 frames.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && watch(); Thread.sleep(20)) Phone.paint();
    }

    /**
     * Blocks until the file has been looked up since asked was last cleared.
     */
    static void waitAsked(String file) { Phone.waitFor(() -> watch() && asked.contains(file)); }

    /** The strings one frame draws, dots dropped. */
    static java.util.List<String> drawn(Canvas c) {
        java.util.List<String> s = new ArrayList<>();
        J2SEMutableImage img = new J2SEMutableImage(c.getWidth(), c.getHeight());
        Graphics2D g = (Graphics2D) img.getImage().getGraphics();
        g.setClip(0, 0, c.getWidth(), c.getHeight());
        // Only drawString is captured, with dots removed, so a string matches whatever dots it
        // carries.
        Graphics rec = new J2SEDisplayGraphics(g, img) {
            public void drawString(String str, int x, int y, int a) { s.add(str.replace(".", "")); }
        };
        Phone.onEventThread(() -> { if (c instanceof VideoCanvas v) v.paint(rec); else ((BrowserCanvas) c).paint(rec); });
        return s;
    }

    static <T> T waitCurrent(Class<T> c) throws InterruptedException {
        Display d = Display.getDisplay(Phone.midlet);
        // Polls up to 250 times, 20 ms apart (about 5 s), and then the assertion fails the test if
        // the display never showed a c.
        for (int i = 0; i < 250 && !c.isInstance(d.getCurrent()); i++) Thread.sleep(20);
        return assertInstanceOf(c, d.getCurrent());
    }

    /**
     * Tests read null as nothing playing and use the class name to recognise the MIDI player.
     */
    static Object player() { return Phone.get(Phone.canvas.deviceActions, "player"); }

    /** Fire on the number field, type into its TextBox, OK. */
    static void enterNumber(String number) throws Exception {
        Phone.keys(Phone.FIRE);
        TextBox box = waitCurrent(TextBox.class);
        box.setString(number);
        // Reads the private listener of the TextBox so that InputField's okCommand can be
        // delivered as if OK had been pressed.
        java.lang.reflect.Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((CommandListener) f.get(box)).commandAction((Command) Phone.get(InputField.class, "okCommand"), box);
        waitCurrent(BrowserCanvas.class);
    }

    /**
     * A send-to-friend form, followed by an SMS link whose txt is filled in by formatted.
     */
    static final String FRIEND = "<page><sendtofriend target='12345' keyword='JOIN' buttonlabel='Send'/>"
            + "<a type='sms' href='12345' txt='%s'>Tell us</a></page>";

    @Test
    void sendToFriendAndSmsLinkSendTheirMessages() throws Exception {
        Phone.props.put("Reference", "R7");
        start("sms", FRIEND.formatted("HELLO"));
        enterNumber("+447700900123");
        // Down moves to the Send button, and fire sends.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        // The message is keyword, reference and number, separated by spaces.
        Phone.waitFor(() -> out.toString().contains("SMS to 12345: JOIN R7 +447700900123\n"));
        Phone.waitFor(() -> drawn(Phone.canvas).contains("SMS sent"));
        // First fire on the popup, then down to the SMS link and fire on it; its txt is sent
        // unchanged.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> out.toString().contains("SMS to 12345: HELLO\n"));
    }

    @Test
    void sendToFriendNeedsANumberAndSendsWithoutAMissingReference() throws Exception {
        // The link text is 170 characters long; only 160 are expected in the message.
        start("sms2", FRIEND.formatted("x".repeat(170)));
        enterNumber("");
        // Any send after the empty number would show up as growth from this size.
        int sent = out.size();
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.canvas.popupVisible);
        assertTrue(((String) Phone.get(PopupMessage.getInstance(), "text")).contains("phone number must be entered"));
        frames(300);
        assertEquals(sent, out.size(), "nothing sent");
        Phone.keys(Phone.FIRE, Phone.UP);
        enterNumber("5551234");
        Phone.keys(Phone.DOWN, Phone.FIRE);
        // No Reference is set, so the message holds only the keyword and the number.
        Phone.waitFor(() -> out.toString().contains("SMS to 12345: JOIN 5551234\n") && Phone.canvas.popupVisible);
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> out.toString().contains("SMS to 12345: " + "x".repeat(160) + "\n"));
    }

    @Test
    void dialAndWapLinksReachPlatformRequest() throws Exception {
        start("dial", "<page><a type='dial' href=' 555 0100 '>Call us</a>"
                + "<a type='wap' href='http://example.com/a b'>Open</a></page>");
        // Spaces inside and around the href are dropped and tel: is put in front: " 555 0100 "
        // gives tel:5550100.
        Phone.keys(Phone.FIRE);
        assertEquals("tel:5550100", Phone.platformRequest);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        // The space is encoded as %20, not as the '+' that UrlEncoder.encode gives.
        assertEquals("http://example.com/a%20b", Phone.platformRequest);
    }

    @Test
    void musicPlaysInTheBackgroundOnPagesAndFromLinks() throws Exception {
        start("music", "<res type='music' src='tune.mid' attr='2'/><page id='home'>"
                + "<a type='music' href='tune.mid'>Play</a><a href='two'>Two</a></page><page id='two' music='beep.wav'/>");
        // The attr of 2 on the res element becomes the loop count.
        assertEquals(2, Phone.canvas.musicLoopCount);
        assertTrue(player().getClass().getName().endsWith("MidiAudioPlayer"), "background tune.mid playing");
        Phone.keys(Phone.FIRE);
        frames(500);
        assertTrue(drawn(Phone.canvas).contains("Playing"), "the link's progress stays on screen");
        // Only one lookup of tune.mid after start, so the background music is not started again
        // over the link.
        assertEquals(1, Collections.frequency(asked, "tune.mid"), "background music not restarted over the link");
        Phone.keys(Phone.DOWN);
        frames(300);
        assertFalse(drawn(Phone.canvas).contains("Playing"), "a key stops the link");
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> "two".equals(Phone.page().name));
        waitAsked("beep.wav");
        asked.clear();
        frames(300);
        // Once beep.wav plays on page two, tune.mid is not looked up again.
        assertFalse(asked.contains("tune.mid"), "page music ends the background music");
    }

    @Test
    void soundToggleSilencesMusicUntilTurnedBackOn() throws Exception {
        start("sound", "<res type='music' src='tune.mid' attr='2'/><m action='sound' txt='Sound'/>"
                + "<page><a type='music' href='beep.wav'>Play</a></page>");
        // Soft left opens the menu and fire picks Sound, turning sound off and leaving no player.
        Phone.keys(Phone.SOFT_LEFT, Phone.FIRE);
        frames(300);
        assertNull(player());
        Phone.keys(Phone.FIRE);
        frames(300);
        assertFalse(asked.contains("beep.wav"));
        Phone.keys(Phone.SOFT_LEFT, Phone.FIRE);
        waitAsked("tune.mid");
        assertNotNull(player());
    }

    @Test
    void alertPlaysOncePerNewSeqAcrossRestarts() throws Exception {
        String alert = "<page><alert id='a1' type='audio' seq='%d' target='local://beep.wav'/></page>";
        start("alert", alert.formatted(1));
        waitAsked("beep.wav");
        // The played seq is stored per alert id under alert.seq, which is what survives a restart.
        assertEquals("1", RecordStorage.getInstance("PPFieldStore").getInSection("alert.seq", "a1"));
        Phone.restart(site("alert", alert.formatted(1)));
        asked.clear();
        // 2.5 seconds with the same seq must bring no replay.
        frames(2500);
        assertFalse(asked.contains("beep.wav"), "same seq again");
        Phone.restart(site("alert", alert.formatted(2)));
        asked.clear();
        waitAsked("beep.wav");
    }

    @Test
    void videoLinkPlaysOnlyInItsVideoCanvasAndAKeyReturns() throws Exception {
        start("video", "<page><a type='video' href='clip.3gp'>Watch</a></page>");
        // The key goes straight to the canvas on the event thread, not through Phone.keys.
        Phone.onEventThread(() -> Phone.canvas.keyPressed(Phone.FIRE));
        VideoCanvas video = waitCurrent(VideoCanvas.class);
        // With no video player, the first drawn line must be a nonempty start of statusText, so
        // text split over lines still matches.
        String error = ((String) Phone.get(video, "statusText")).replace(".", ""), line = drawn(video).get(0);
        assertTrue(!line.isEmpty() && error.startsWith(line), "no video player: it draws an error text");
        // stopVideo must cope with there being no player.
        Phone.onEventThread(Phone.canvas::stopVideo); // a stop while it has no player
        Phone.onEventThread(() -> video.keyPressed(Phone.FIRE));
        // Paints once at once, before the package is loaded again.
        Phone.paint(); // the first frame back, before the package is loaded again
        waitCurrent(BrowserCanvas.class);
        frames(300);
        assertEquals(1, Collections.frequency(asked, "clip.3gp"), "read by the VideoCanvas alone, no sound player");
    }

    @Test
    void refreshLinkGoesToItsPageAfterItsDelay() throws Exception {
        start("refresh", "<page id='home'><a href='two' refresh='2'>Soon</a></page><page id='two'/>");
        long t0 = System.currentTimeMillis();
        Phone.waitFor(() -> "two".equals(Phone.page().name));
        // 1800 ms leaves 200 ms of slack against the 2 second delay.
        assertTrue(System.currentTimeMillis() - t0 > 1800, "not before its delay");
    }

    @Test
    void aSettingPresentAndNotEnabledKeepsTimedElementsFromFiring() throws Exception {
        // Both settings are present but hold values that do not enable them, so neither the
        // refresh nor the alert fires.
        start("off", "<set name='midlet.var.updates' value='no'/><set name='midlet.var.alerts' value='0'/>"
                + "<page id='home'><a href='two' refresh='1'>Soon</a>"
                + "<alert id='a2' type='audio' seq='1' target='beep.wav'/></page><page id='two'/>");
        frames(3000);
        assertEquals("home", Phone.page().name);
        assertFalse(asked.contains("beep.wav"));
        // A condition that names a setting set to TRUE lets the refresh go ahead.
        start("on", "<set name='go' value='TRUE'/><page id='home'><a href='two' refresh='1' condition='go'>Soon</a>"
                + "</page><page id='two'/>");
        Phone.waitFor(() -> "two".equals(Phone.page().name));
    }
}
