package com.sellalin.ppb.browser;

import static com.sellalin.ppb.browser.Phone.keys;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;

import unnamed.ScrollController;

/** Job 5 (links and focus), job 6 (back, local part), job 17 (scrolling). */
class NavigationTest {
    /** Taps the link with this label where it is drawn, or else the point x, y. */
    static void tap(String label, int x, int y) throws InterruptedException {
        // Waiting 110 ms rather than exactly 100 leaves a margin, so a tap soon after an earlier
        // one in the same test is still taken.
        Thread.sleep(110); // the program drops a tap within 100 ms of the last
        // Holding the canvas lock, as waitFor does, keeps the page from being swapped or laid out
        // while link positions are read.
        synchronized (Phone.canvas) {
            Page p = Phone.page();
            // Every selectable element is scanned; if several carry the label the last one wins,
            // and if none does the given x and y stay as the tap point.
            for (int i = 0; i < p.selectable.size(); i++) {
                Element e = p.getSelectableElement(i);
                if (label.equals(e.text)) {
                    // Aims at the element's centre: x midway between its edges, y from getY
                    // shifted by scrollY, which is negative once the page has scrolled down. For
                    // example, getY 300, scrollY -120 and height 20 give y 190.
                    x = (e.x + e.right) / 2;
                    y = e.getY() + p.scrollY + e.height / 2;
                }
            }
        }
        // Phone.tap runs after the lock is released; it presses and releases at one point on the
        // event thread, then paints a frame.
        Phone.tap(x, y);
    }

    /** Waits for the page and a focused link (with this label, unless null). */
    static void await(String page, String focus) {
        // The page must have this name and some link must be focused; a null label accepts any
        // focused link, so a page with nothing focusable never satisfies it.
        Phone.waitFor(() -> {
            Page p = Phone.page();
            Element e = p == null ? null : p.getSelectedLink();
            return e != null && page.equals(p.name) && (focus == null || focus.equals(e.text));
        });
    }

    /** Keys, then frames enough for a page switch that must not come. */
    static void stay(String page, int... codes) {
        // keys already paints one frame per code; the two further paints give a page switch that
        // was wrongly started time to show before the name is checked.
        keys(codes);
        Phone.paint();
        Phone.paint();
        assertEquals(page, Phone.page().name);
    }

    static void settle() {
        // Reads the canvas's private scroller field and paints frames until it stops, so positions
        // are read only after smooth scrolling has ended.
        Phone.waitFor(() -> !((ScrollController) Phone.get(Phone.canvas, "scroller")).isMoving());
    }

    @Test
    void arrowsMoveFocusAndFireOrTapOpensLinks() throws Exception {
        Phone.start(Phone.site("links", "index.xml", """
                <data><page id="home"><a href="two">By name</a><a href="2">By index</a><a type="relay" href="two">Relay</a>
                <a href="pp://three">Internal</a></page><page id="two"><a href="pp://back">Back</a></page><page id="three"><a href="1">Two</a></page></data>"""));
        await("home", "By name");
        // DOWN focuses By index; its href 2 counts pages from zero in document order (home 0, two
        // 1, three 2), so three opens.
        keys(Phone.DOWN, Phone.FIRE);
        await("three", null);
        // Page three's only link, href 1, opens page two.
        keys(Phone.FIRE);
        await("two", null);
        keys(Phone.FIRE);
        await("three", null); // pp://back
        // An empty label leaves the point at 5 px from the right and 3 px from the bottom edge.
        // Back from three pops to home with the focus it had when it was left.
        tap("", Phone.canvas.getWidth() - 5, Phone.canvas.getHeight() - 3);
        await("home", "By index"); // right soft key tapped
        // DOWN focuses Relay, whose relay type still opens the page named by its href, two.
        keys(Phone.DOWN, Phone.FIRE);
        await("two", null);
        tap("Back", 0, 0);
        await("home", "Relay");
        keys(Phone.DOWN, Phone.FIRE);
        await("three", null); // pp:// and a page name
    }

    @Test
    void focusMovesByRowAndColumnInsideAGridTable() throws Exception {
        Phone.start(Phone.site("table", "index.xml", """
                <data><page id="p"><a>Top</a><table columns="2" navigation="grid"><td><a>A</a></td><td><a>B</a></td>
                <td><a>C</a></td><td><a>D</a></td></table><a>End</a></page></data>"""));
        await("p", "Top");
        StringBuilder seen = new StringBuilder();
        // From Top, DOWN enters the grid at A, RIGHT goes to B, DOWN to D beneath it, LEFT to C,
        // and DOWN leaves the table to End; then UP re-enters at C, UP reaches A, RIGHT reaches B,
        // and UP leaves to Top.
        for (int key : new int[] {Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.UP, Phone.UP, Phone.RIGHT, Phone.UP}) {
            keys(key);
            // keys has already painted a frame, so each entry records where that key left focus.
            seen.append(Phone.focus().text).append(' ');
        }
        assertEquals("A B D C End C A B Top ", seen.toString());
    }

    @Test
    void ppLinksGoHomeRefreshAndExit() throws Exception {
        Phone.start(Phone.site("pp", "index.xml", """
                <data><page id="home"><a href="two">Two</a><a href="pp://exit">Exit</a></page>
                <page id="two"><a href="three">Three</a></page>
                <page id="three"><a href="pp://home">Home</a><a href="pp://refresh">Refresh</a></page></data>"""));
        await("home", null);
        keys(Phone.FIRE);
        await("two", null);
        keys(Phone.FIRE);
        await("three", null);
        // DOWN focuses Refresh; firing it reloads page three.
        keys(Phone.DOWN, Phone.FIRE);
        await("three", "Home"); // reloaded, focus back on the first link
        keys(Phone.FIRE);
        await("home", "Two");
        stay("home", Phone.SOFT_RIGHT); // pp://home left no history
        keys(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> !Phone.canvas.taskRunner.isAlive());
    }

    @Test
    void backReturnsWithScrollAndFocusSkippingPagesOutOfHistory() throws Exception {
        // Thirty text and link pairs make home long enough to scroll; history="no" keeps page skip
        // out of the back history.
        Phone.start(Phone.site("back", "index.xml", "<data><page id=\"home\">"
                + "<text>Line</text><a href=\"skip\">L</a>".repeat(30) + """
                </page><page id="skip" history="no"><a href="two">Two</a></page><page id="two"><a href="1">Stay</a></page></data>"""));
        await("home", null);
        // Each DOWN is waited out with settle, so the position read afterwards is final.
        for (int i = 0; i < 8; i++) {
            keys(Phone.DOWN);
            settle();
        }
        int scroll = Phone.page().scrollY;
        Element focus = Phone.focus();
        assertTrue(scroll < 0);
        keys(Phone.FIRE);
        await("skip", null);
        keys(Phone.FIRE);
        await("two", null);
        // Back from two passes over skip and lands directly on home.
        keys(Phone.SOFT_RIGHT);
        await("home", null);
        // assertSame requires the very Element focused before, so the earlier home page object is
        // shown again, not a newly parsed copy.
        assertSame(focus, Phone.focus());
        assertEquals(scroll, Phone.page().scrollY);
        stay("home", Phone.SOFT_RIGHT); // at the first page
    }

    @Test
    void keysScrollSmoothlyByDefaultAndDragMovesThePage() throws Exception {
        Phone.start(Phone.site("smooth", "index.xml", "<data><page>" + "<text>Line</text>".repeat(50) + "</page></data>"));
        keys(Phone.DOWN);
        // One smooth key scroll covers a third of the canvas's contentHeight; after one key and
        // one frame the page has moved only part of that.
        int first = Phone.page().scrollY, third = (Integer) Phone.get(Phone.canvas, "contentHeight") / 3;
        assertTrue(first < 0 && first > -third, "part of the way in one frame: " + first);
        settle();
        assertEquals(-third, Phone.page().scrollY);

        // Waits out the program's 100 ms gap between taps before pressing.
        Thread.sleep(110);
        int[] dragged = new int[1];
        // Press, both drags and release run as one event-thread job, so no frame is painted in
        // between and the position read after the drags comes from the drag alone.
        Phone.onEventThread(() -> {
            Phone.canvas.pointerPressed(80, 150);
            Phone.canvas.pointerDragged(80, 130);
            Phone.canvas.pointerDragged(80, 110);
            dragged[0] = Phone.page().scrollY;
            Phone.canvas.pointerReleased(80, 110);
        });
        // The finger moves 40 px up (150 to 130 to 110), so scrollY moves exactly 40 further
        // negative.
        assertEquals(-third - 40, dragged[0], "the page follows the finger");
        settle();
        // After release the scroller keeps going in the drag's direction, so it settles past the
        // point where the finger left.
        assertTrue(Phone.page().scrollY < -third - 40, "and glides on after release");
    }

    @Test
    void steppedScrollingMovesTwoLinesPerKeyAndStopsAtTheEnd() throws Exception {
        Phone.start(Phone.site("stepped", "index.xml",
                "<data smooth_scroll=\"no\"><page>" + "<text>Line</text>".repeat(50) + "</page></data>"));
        // The expected step is the height of two lines in the small plain proportional font.
        int step = 2 * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        keys(Phone.DOWN);
        assertEquals(-step, Phone.page().scrollY, "a whole step in one frame");
        // Sideways and up keys together leave the position unchanged at one step down.
        keys(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.LEFT);
        assertEquals(-step, Phone.page().scrollY);
        // Sixty steps overrun the content, and the position stops at the canvas's contentHeight
        // minus the page's contentHeight, the same bound as view minus content in PackageTest.
        for (int i = 0; i < 60; i++) keys(Phone.DOWN);
        assertEquals((Integer) Phone.get(Phone.canvas, "contentHeight") - Phone.page().contentHeight, Phone.page().scrollY);
    }
}
