/*
 * These tests drive the options menu, the tab bar, the home grid and popups. Keys and taps are
 * sent through Phone, and some results are read from private fields with Phone.get. Others are
 * read from pixels: drawn paints a full frame into an offscreen image and scans one row for a
 * colour. Most tests use MENU followed by PAGES. MENU lists six top-level items and a submenu with
 * Help and About. PAGES holds a home page with a link and a form, plus pages two and three.
 */
package com.sellalin.ppb.browser;

import static com.sellalin.ppb.browser.Phone.keys;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import unnamed.ScrollController;

/** Job 3 (options menu), job 4 (tab bar, home grid), job 15 (popups). */
class MenuTest {
    /**
     * Help keeps its line breaks because of keep_lf. About has none, so its "About\nus" is shown
     * as "About us".
     */
    static final String MENU = """
            <data><menu color="ffffff" bgcolor="0000ff"/>
            <m action="page" txt="Third" uri="three"/><m action="next" txt="Next"/>
            <m action="submenu" txt="Info"/><s action="help" txt="Help"/><s action="about" txt="About"/>
            <m action="show_btn" txt="Tabs"/><m action="sound" txt="Sound"/><m action="exit" txt="Exit"/>
            <help keep_lf="yes">Help 0
            """ + "Help line\n".repeat(30) + "</help><about>About\nus</about>";
    static final String PAGES = """
            <page id="home"><a href="three">Go</a>
            <form><input type="submit"/><input type="text" name="q" required="yes"/></form></page>
            <page id="two"/><page id="three"/></data>""";

    static boolean menuOpen() {
        return (Boolean) Phone.get(Phone.canvas, "menuOpen");
    }

    static String popup() {
        return Phone.canvas.popupVisible ? (String) Phone.get(PopupMessage.getInstance(), "text") : null;
    }

    /** Waits for the page, focused when it has links. */
    static void await(String name) {
        Phone.waitFor(() -> {
            Page p = Phone.page();
            // When the page has selectable links, the test also waits for one to be focused, so
            // key presses act on a settled page.
            return p != null && name.equals(p.name) && (p.selectable.isEmpty() || p.getSelectedLink() != null);
        });
    }

    static void tap(int x, int y) throws InterruptedException {
        Thread.sleep(110); // the program drops a tap within 100 ms of the last
        Phone.tap(x, y);
    }

    /** Whether a whole new frame has this colour on row y between x0 and x1. */
    static boolean drawn(int y, int x0, int x1, int rgb) {
        int w = Phone.canvas.getWidth();
        Image img = Image.createImage(w, Phone.canvas.getHeight());
        Phone.onEventThread(() -> {
            // A repaint is requested first so that paint draws the whole frame, not just changed
            // parts. Running it on the event thread keeps it from overlapping the program's own
            // painting.
            Phone.canvas.requestRepaint();
            Phone.canvas.paint(img.getGraphics());
        });
        int[] px = new int[x1 - x0];
        // This reads one row from x0 up to, but not including, x1. For example, drawn(1, 0, 5, c)
        // checks pixels 0 to 4 of row 1.
        img.getRGB(px, 0, w, x0, y, x1 - x0, 1);
        // The mask drops the alpha byte, so only the RGB value is compared.
        for (int p : px) if ((p & 0xffffff) == rgb) return true;
        return false;
    }

    @Test
    void optionsMenuRunsItsItemsAndCancelClosesIt() throws Exception {
        Phone.start(Phone.site("menu", "index.xml", MENU + PAGES));
        await("home");
        keys(Phone.SOFT_LEFT, Phone.DOWN);
        assertTrue(menuOpen());
        keys(Phone.SOFT_RIGHT);
        assertFalse(menuOpen());
        // The DOWN went to the menu, so the page focus is still on Go.
        assertEquals("Go", Phone.focus().text, "the menu takes the keys");

        keys(Phone.SOFT_LEFT, Phone.FIRE);
        await("three");
        int w = Phone.canvas.getWidth(), h = Phone.canvas.getHeight();
        // This presses inside the left soft key, 5 pixels from the left edge and 3 from the
        // bottom, without releasing.
        Phone.onEventThread(() -> Phone.canvas.pointerPressed(5, h - 3));
        boolean back = false;
        // The test scans every row of the bottom status band in the right half for the bar colour.
        for (int y = h - Phone.canvas.statusHeight; y < h; y++) back |= drawn(y, w / 2 + 1, w, Phone.canvas.renderer.barColor);
        assertTrue(back, "Back stays drawn while the left soft key is held");
        Thread.sleep(110);
        Phone.onEventThread(() -> Phone.canvas.pointerReleased(w / 2, h / 2)); // off the key: nothing runs
        keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        // From "three", the last page, Next wraps to home, and the next Next opens "two".
        await("home"); // next wraps after the last page
        keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        await("two");
        keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(menuOpen(), "submenu open");
        keys(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals("About us", popup());
        keys(Phone.FIRE);
        // The cursor starts on the first of six items. Two UP presses wrap through Exit to Sound.
        // A later single UP wraps to Exit, which ends the task runner.
        keys(Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.FIRE);
        assertFalse((Boolean) Phone.get(Phone.canvas, "soundEnabled"));
        keys(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> !Phone.canvas.taskRunner.isAlive());
    }

    @Test
    void submenuIsLeftByCancelAndWorksByTaps() throws Exception {
        Phone.start(Phone.site("taps", "index.xml", MENU + PAGES));
        int h = Phone.canvas.getHeight(), line = Phone.canvas.statusHeight;
        // Back in the submenu returns to the top level of the menu, and the next Back closes the
        // menu.
        keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        assertTrue(menuOpen(), "Cancel in the submenu returns to the top level");
        keys(Phone.SOFT_RIGHT);
        assertFalse(menuOpen());

        tap(5, h - 3);
        assertTrue(menuOpen(), "left soft key tapped");
        tap(150, 20);
        assertFalse(menuOpen(), "a tap outside closes it");
        tap(5, h - 3);
        // The taps are measured in statusHeight steps up from the bottom edge: 5 pixels into the
        // fifth step opens Info, then 5 pixels into the third step hits Help.
        tap(10, h - 5 * line + 5);
        assertTrue(menuOpen(), "tapping Info .. opens the submenu");
        tap(40, h - 3 * line + 5);
        assertTrue(String.valueOf(popup()).startsWith("Help 0\n"), "Help, tapped in the submenu");
    }

    @Test
    void showBtnHidesAndShowsTabBarAndSoftKeys() throws Exception {
        Phone.start(Phone.site("show", "index.xml",
                MENU + "<buttons bgcolor=\"00ff00\"><btn txt=\"A\"/><btn txt=\"B\"/></buttons>" + PAGES));
        int w = Phone.canvas.getWidth(), h = Phone.canvas.getHeight();
        for (boolean shown : new boolean[] {true, false, true}) {
            // Green on row 1 means the tab bar is shown, and menu blue in the middle of the bottom
            // rows means the soft-key bar is shown. Three UP presses from the first item reach
            // Tabs, which toggles both.
            assertEquals(shown, drawn(1, 0, 5, 0x00ff00), "tab bar");
            assertEquals(shown, drawn(h - 2, w / 2 - 5, w / 2 + 5, 0x0000ff), "soft-key bar");
            keys(Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        }
    }

    @Test
    void tabBarMarksTheCurrentPageWithCaptionsOrImages() throws Exception {
        String btn = "<btn sel=\"sel.png\" unsel=\"unsel.png\" txt=\"Tab\"/>";
        for (String draw : new String[] {"yes", "no"}) {
            Phone.start(Phone.site("tabs" + draw, "index.xml", "<data><buttons selbgcolor=\"ff0000\" draw=\"" + draw + "\">"
                    + btn + btn + "</buttons><m action=\"next\"/><page id=\"a\"/><page id=\"b\"/></data>",
                    "sel.png", null, "unsel.png", null));
            int w = Phone.canvas.getWidth();
            // There are two tabs, each half the width. Only the half of the current page should
            // show the red selbgcolor. The check runs with and without drawn captions.
            assertTrue(drawn(4, 0, w / 2, 0xff0000) && !drawn(4, w / 2, w, 0xff0000), draw);
            keys(Phone.SOFT_LEFT, Phone.FIRE);
            await("b");
            assertTrue(!drawn(4, 0, w / 2, 0xff0000) && drawn(4, w / 2, w, 0xff0000), draw);
        }
    }

    @Test
    void homeGridIsMovedOverWithArrowsAndOpensPages() throws Exception {
        String btn = "<btn sel=\"sel.png\" unsel=\"unsel.png\"/>";
        Phone.start(Phone.site("grid", "index.xml", "<data><buttons table=\"yes\" layout=\"grid\" cols=\"2\" draw=\"no\">"
                + btn + btn + btn + "</buttons><page id=\"a\"/><page id=\"b\"/><page id=\"c\"/></data>",
                "sel.png", null, "unsel.png", null));
        await("home");
        int[] keys = {Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT};
        StringBuilder seen = new StringBuilder(Phone.focus().href);
        for (int key : keys) {
            keys(key);
            // The hrefs of the three buttons are 1, 2 and 3. The keys go from 1: RIGHT gives 2,
            // DOWN gives 3, RIGHT from the last cell wraps to 1, UP from 1 gives 3, and LEFT gives
            // 2.
            seen.append(Phone.focus().href);
        }
        assertEquals("123132", seen.toString(), "focused links, to pages 1 to 3");
        // two 40x20 cells a row, centred in the content area
        int mid = Phone.canvas.getWidth() / 2, y = (Phone.canvas.getHeight() - Phone.canvas.statusHeight) / 2 - 15;
        // Button 2 is focused, so red should appear in the right cell of the top row and not in
        // the left one.
        assertTrue(drawn(y, mid, mid + 40, 0xff0000) && !drawn(y, mid - 40, mid, 0xff0000), "focused cell selected");

        keys(Phone.FIRE);
        await("b");
        keys(Phone.SOFT_RIGHT);
        await("home");
        // This taps inside the left top cell, 20 pixels left of centre, which opens page a.
        tap(mid - 20, y + 5);
        await("a");
    }

    @Test
    void popupsScrollWithUpDownAndCloseOnAnyOtherKeyOrATap() throws Exception {
        Phone.start(Phone.site("help", "index.xml", MENU + PAGES));
        await("home");
        // Two FIRE presses: the first opens the Info submenu and the second runs Help, its first
        // item.
        keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(popup().startsWith("Help 0\nHelp line\n"), "help keeps its line breaks");
        ScrollController s = (ScrollController) Phone.get(PopupMessage.getInstance(), "scroller");
        keys(Phone.DOWN, Phone.DOWN);
        Phone.waitFor(() -> !s.isMoving());
        int down = s.getPosition();
        keys(Phone.UP);
        Phone.waitFor(() -> !s.isMoving());
        // DOWN makes the position negative. UP then raises it, but not back to zero.
        assertTrue(down < s.getPosition() && s.getPosition() < 0, down + " then " + s.getPosition());
        assertEquals("Go", Phone.focus().text, "the page focus stays");
        keys(Phone.FIRE);
        // Two frames are painted so that the key that closed the popup has been handled before the
        // check.
        Phone.paint();
        Phone.paint();
        assertNull(popup());
        assertEquals("home", Phone.page().name, "the closing key opens no link");

        // DOWN moves from Go to submit. The required field q is empty, so the popup appears and
        // nothing is sent.
        keys(Phone.DOWN, Phone.FIRE);
        assertEquals("Please complete all fields to submit your search.", popup());
        tap(80, 100);
        assertNull(popup());
    }
}
