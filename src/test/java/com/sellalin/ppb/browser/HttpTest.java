/*
 * These tests check loading pages and images over HTTP. A local com.sun HttpServer logs each
 * request, and its hold latch can delay the answers to some paths. Each test starts the program on
 * a small site whose "server" variable is that server's URL, so that --server-- in the markup
 * points at it. The tests then press keys until a page or image arrives. The static helpers fire,
 * settle, waitForPage and text are shared with FormTest and MenuTest. The AfterEach releases any
 * hold before stopping the server, so that waiting handlers end.
 */
package com.sellalin.ppb.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 7 (pages over HTTP, errors, history, cancel) and job 8 (remote images). */
class HttpTest {
    /** Serves *.png from the sample site, /bad.png as junk, /missing* as 404 and any other path as a page. */
    static final class Server {
        final HttpServer http;
        final String url;
        /** "METHOD /path?query", plus " type body" when a body came. */
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        /** While set, paths with "slow" or ".png" wait for it. */
        volatile CountDownLatch hold;
        /**
         * The semaphore is released once per answered "slow" path, after the exchange is closed. A
         * test can therefore wait until the late answer has really gone out.
         */
        final Semaphore answeredSlow = new Semaphore(0);

        Server() throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", x -> {
                // The body is read in full before the request is logged, so a POST line carries
                // its content type and data.
                String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
                got.add(x.getRequestMethod() + " " + x.getRequestURI()
                        + (body.isEmpty() ? "" : " " + x.getRequestHeaders().getFirst("Content-Type") + " " + body));
                // hold is read once into h, so a test that swaps the latch while this request runs
                // does not change what the request waits on.
                CountDownLatch h = hold;
                try {
                    // The wait is capped at 9 seconds, and an interrupt simply ends it early.
                    // After that the answer is sent anyway.
                    if (h != null && (path.contains("slow") || path.endsWith(".png"))) h.await(9, TimeUnit.SECONDS);
                } catch (InterruptedException e) { }
                // Rules are tried in order. Paths under /missing get no body. /bad.png gets four
                // bytes of text. Other .png paths are read from src/main/site. Everything else
                // gets a one-text page.
                byte[] out = path.startsWith("/missing") ? null : path.equals("/bad.png") ? "junk".getBytes()
                        : path.endsWith(".png") ? Files.readAllBytes(Path.of("src/main/site" + path))
                        : "<body id=\"res\"><text>Done</text></body>".getBytes();
                // A length of -1 sends the 404 with no body. For 200 the length is the exact byte
                // count.
                x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
                if (out != null) x.getResponseBody().write(out);
                x.close();
                if (path.contains("slow")) answeredSlow.release();
            });
            http.start();
            url = "http://127.0.0.1:" + http.getAddress().getPort();
        }

        /** Starts the program on a site of pages "home" and "two" with this markup. */
        void start(String name, String home, String two) throws Exception {
            Phone.start(Phone.site(name, "index.xml", "<data><set name=\"server\" value=\"" + url + "\"/><page id=\"home\">"
                    + home + "</page><page id=\"two\"><text>Two</text>" + two + "</page></data>"));
        }
    }

    Server server;

    @AfterEach
    void stop() {
        // Counting the latch down frees any handler still waiting, before stop(0) closes the
        // server at once.
        if (server.hold != null) server.hold.countDown();
        server.http.stop(0);
    }

    /** Moves the focus down to an element that matches and presses fire. */
    static void fire(Predicate<Element> which) {
        // The loop presses DOWN at most 20 times and stops as soon as the focus matches. If
        // nothing matches, the assertion that follows fails the test.
        for (int i = 0; i < 20 && (Phone.focus() == null || !which.test(Phone.focus())); i++) Phone.keys(Phone.DOWN);
        assertTrue(which.test(Phone.focus()), "focus found");
        Phone.keys(Phone.FIRE);
    }

    static void fire(String text) {
        fire(e -> text.equals(e.text));
    }

    /** Paints frames for a while, so that what has arrived is handled. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition turns true only after the end time, so waitFor keeps running frames for
        // the whole interval.
        Phone.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the page of that name (site pages) or URL (HTTP pages). */
    static void waitForPage(String id) {
        // This waits until no next page is still loading, so the old page's matching name is not
        // taken for the new one. Site pages match by name and HTTP pages by URL.
        Phone.waitFor(() -> Phone.page() != null && !Phone.canvas.loadingNext
                && (id.equals(Phone.page().name) || id.equals(Phone.page().url)));
        settle(200);
    }

    /** The texts of the current page. */
    static String text() {
        Page page = Phone.page();
        StringBuilder s = new StringBuilder();
        // The text of each link element is followed by '|'. A page of one "Done" text therefore
        // gives "Done|", and an empty or missing page gives "".
        for (int i = 0; page != null && i < page.links.size(); i++) s.append(page.getLinkElement(i).text).append('|');
        return s.toString();
    }

    @Test
    void linkOpensPageOverHttpAndBackReturns() throws Exception {
        server = new Server();
        server.start("http", "<text>Home</text><a href=\"--server--/page.xml\">Go</a>", "");
        fire("Go");
        waitForPage(server.url + "/page.xml");
        assertEquals("Done|", text());
        assertEquals(List.of("GET /page.xml"), server.got);
        Phone.keys(Phone.SOFT_RIGHT);
        waitForPage("home");
    }

    @Test
    void failedRequestsShowTheErrorPage() throws Exception {
        server = new Server();
        // Opening a socket on port 0 and closing it yields a port with no listener, so the Closed
        // link fails with a refused connection.
        ServerSocket socket = new ServerSocket(0);
        int closed = socket.getLocalPort();
        socket.close();
        server.start("err", "<text>Home</text><a href=\"--server--/missing.xml\">404</a>"
                + "<a href=\"http://127.0.0.1:" + closed + "/x.xml\">Closed</a>", "");
        fire("404");
        waitForPage("httperror");
        assertTrue(text().contains("HTTP 404"), text());
        Phone.keys(Phone.SOFT_RIGHT);
        waitForPage("home");
        fire("Closed");
        Phone.waitFor(() -> text().contains("Connection refused"));
        assertEquals("httperror", Phone.page().name);
        // The second error is added to the same error page. The first error's text is still found
        // there.
        assertTrue(text().contains("HTTP 404"), "the error page keeps earlier errors");
    }

    @Test
    void backDuringRequestCancelsItAndKeepsTheHistory() throws Exception {
        server = new Server();
        // The markup for "two" closes that page and opens a third page, "three", with
        // history="no".
        server.start("cancel", "<text>Home</text><a href=\"two\">Two</a><a href=\"three\">Three</a>",
                "<form filter=\"--server--/slow\"><input type=\"submit\"/></form><a href=\"--server--/slow.xml\">Slow</a>"
                // and a page kept out of the history, whose link therefore adds no entry
                + "</page><page id=\"three\" history=\"no\"><a href=\"--server--/slow3.xml\">Slower</a>");
        fire("Two");
        waitForPage("two");
        for (Predicate<Element> start : List.<Predicate<Element>>of(e -> e.type == 8, e -> "Slow".equals(e.text))) {
            server.hold = new CountDownLatch(1);
            // The count is taken before firing, so the wait below knows the request has reached
            // the server and is still held there.
            int sent = server.got.size();
            fire(start);
            Phone.waitFor(() -> server.got.size() > sent);
            assertTrue(RequestManager.busy, "spinner");
            Phone.keys(Phone.SOFT_RIGHT);
            assertFalse(RequestManager.busy, "spinner gone");
            assertEquals("two", Phone.page().name, "Back only cancels");
            server.hold.countDown();
            // This waits up to 5 seconds for the held answer to be sent. The settle after it lets
            // the program handle that answer, which must not change the page.
            assertTrue(server.answeredSlow.tryAcquire(5, TimeUnit.SECONDS));
            settle(500);
            assertEquals("two", Phone.page().name, "the late answer is dropped");
        }
        Phone.keys(Phone.SOFT_RIGHT);
        waitForPage("home"); // Back still returns to the page before

        fire("Three");
        waitForPage("three");
        server.hold = new CountDownLatch(1);
        fire("Slower");
        Phone.waitFor(() -> RequestManager.busy);
        Phone.keys(Phone.SOFT_RIGHT);
        // The first Back only cancels. The second leaves "three", and because "three" added no
        // history entry, it lands on home.
        assertEquals("three", Phone.page().name, "Back only cancels");
        Phone.keys(Phone.SOFT_RIGHT);
        waitForPage("home"); // the entry before is still there
    }

    @Test
    void remoteImagesAndImageLinkStatesArriveAndThePageIsLaidOutAgain() throws Exception {
        server = new Server();
        // hold is set before the program starts, so every .png answer waits and the preset sizes
        // can be checked.
        server.hold = new CountDownLatch(1);
        server.start("img", "<text>Home</text><img src=\"--server--/logo.png\"/><a sel=\"--server--/logo.png\" "
                + "unsel=\"--server--/sel.png\" overlay=\"--server--/star.png\" href=\"two\"/>", "");
        Element img = Phone.page().getLinkElement(1), link = Phone.page().getLinkElement(2);
        assertTrue(img.height < 24 && link.height < 20, "preset sizes while loading");
        ImageLink states = (ImageLink) link.payload;
        server.hold.countDown();
        // the last answer, the overlay, is handled and the page is laid out with the images' sizes
        Phone.waitFor(() -> states.getOverlayImage() != null && img.height >= 24 && link.height >= 20);
        // There are four requests: logo.png for the img, logo.png again for sel, sel.png for
        // unsel, and star.png for the overlay. The same URL is fetched once per use.
        assertEquals(List.of("GET /logo.png", "GET /logo.png", "GET /sel.png", "GET /star.png"), server.got);
        assertEquals(48, ((PageImage) img.payload).getImage().getWidth());
        assertEquals(48, states.getImage(true).getWidth(), "selected");
        assertEquals(40, states.getImage(false).getWidth(), "unselected");
        assertEquals(10, states.getOverlayImage().getWidth(), "overlay");
        assertTrue(img.height >= 24 && link.height >= 20, "elements measured again");
        // The link must now sit at least 24 pixels below the img, and the content height must
        // include the link's 20 pixels. Both show the page was laid out again with the loaded
        // sizes.
        assertTrue(link.y >= img.y + 24 && Phone.page().contentHeight >= link.y + 20, "page laid out again");
        fire(e -> e == link);
        waitForPage("two");
    }

    @Test
    void failedImagesShowThePlaceholderAndSharedUrlsFillEveryState() throws Exception {
        server = new Server();
        String s = "--server--/";
        server.start("imgerr", "<text>Home</text><img src=\"" + s + "missing.png\"/><img src=\"" + s + "bad.png\"/>"
                + "<a sel=\"" + s + "missing.png\" unsel=\"" + s + "sel.png\" href=\"two\"/>"
                + "<a sel=\"" + s + "star.png\" unsel=\"" + s + "star.png\" overlay=\"" + s + "star.png\" href=\"two\"/>", "");
        Page page = Phone.page();
        ImageLink same = (ImageLink) page.getLinkElement(4).payload;
        // Seven requests means one for each of the seven src, sel, unsel and overlay attributes.
        // Element 0 is the Home text, so the images start at index 1.
        Phone.waitFor(() -> server.got.size() == 7 && same.getOverlayImage() != null); // its answers come last
        Image none = BrowserCanvas.placeholderImage;
        assertSame(none, ((PageImage) page.getLinkElement(1).payload).getImage(), "404");
        assertSame(none, ((PageImage) page.getLinkElement(2).payload).getImage(), "not an image");
        ImageLink half = (ImageLink) page.getLinkElement(3).payload;
        assertSame(none, half.getImage(true));
        // Only the failed selected state falls back to the placeholder. The unselected sel.png
        // still loads at 40 wide.
        assertEquals(40, half.getImage(false).getWidth());
        for (Image i : new Image[] {same.getImage(true), same.getImage(false), same.getOverlayImage()}) assertEquals(10, i.getWidth());
    }
}
