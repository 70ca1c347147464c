/*
 * Starts the program on small sites and checks what happens up to the first page: the loading
 * screen and animated splash, the homepage and Upgrade-URL settings, settings kept in the record
 * store, and the key table chosen from application properties. PAGES supplies two pages and the
 * closing tag, so each site writes only its opening data tag and settings. Phone.start clears the
 * record store and settings before starting; Phone.restart keeps them, and the settings test
 * relies on that difference.
 */
package com.sellalin.ppb.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 1 (start), job 16 (settings kept in the record store) and job 18 (key maps). */
class StartTest {
    /**
     * Callers prepend the opening data tag and any set or res elements.
     */
    static final String PAGES = """
            <page id="home"><text>Home page</text></page>
            <page id="two"><text>Second page</text></page>
            </data>""";

    @Test
    void loadingScreenThenSplashFramesThenFirstPage() throws Exception {
        // splash_time 1 is checked below as at least one second; src lists two frames separated by
        // a semicolon, both copied from the sample site.
        String site = Phone.site("splash", "index.xml", """
                <data splash_time="1"><res type="splash" src="splash.png;splash2.png" align="center"/>
                """ + PAGES, "splash.png", null, "splash2.png", null);
        long start = System.currentTimeMillis();
        boolean[] seen = new boolean[3];
        // The condition runs after every painted frame, so each flag records whether its state
        // appeared in any frame before the first page.
        Phone.start(site, () -> {
            seen[0] |= Phone.get(Phone.canvas, "pageLoader") != null;
            Object frames = Phone.get(Phone.canvas, "splashFrames");
            seen[1] |= frames != null && ((Object[]) frames).length == 2;
            seen[2] |= (Boolean) Phone.get(Phone.canvas, "animatedSplash");
            return Phone.page() != null;
        });
        assertTrue(seen[0], "loading screen with the loader running");
        assertTrue(seen[1] && seen[2], "animated splash of two frames");
        assertTrue(System.currentTimeMillis() - start >= 1000, "splash held for splash_time");
        assertEquals("home", Phone.page().name);
    }

    @Test
    void homepageAndUpgradeSettingsChooseTheFirstPage() throws Exception {
        // Setting homepage to two makes that the first page instead of home.
        Phone.start(Phone.site("home", "index.xml",
                "<data><set name=\"homepage\" value=\"two\"/>" + PAGES));
        assertEquals("two", Phone.page().name);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server answers /upgrade with a page body holding one text element.
        server.createContext("/upgrade", x -> {
            byte[] body = "<body><text>Get version 3</text></body>".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upgrade";
        // With Upgrade-URL set, start waits until the current page's url is that URL, so the first
        // page shown is the one fetched from the server.
        Phone.start(Phone.site("upgrade", "index.xml",
                "<data><set name=\"Upgrade-URL\" value=\"" + url + "\"/>" + PAGES),
                () -> Phone.page() != null && url.equals(Phone.page().url));
        assertEquals("Get version 3", Phone.page().getLinkElement(0).text);
        server.stop(0);
    }

    @Test
    void settingsAreKeptInTheRecordStoreAndOverriddenOnlyWhenAsked() throws Exception {
        String page = "<page><text filtered=\"yes\">--greeting-- visitor</text></page></data>";
        Phone.start(Phone.site("set1", "index.xml", "<data><set name=\"greeting\" value=\"Hi\"/>" + page));
        assertEquals("Hi visitor", Phone.page().getLinkElement(0).text);

        // restart keeps the record store, so the stored Hi wins over the package's new Bye.
        Phone.restart(Phone.site("set2", "index.xml", "<data><set name=\"greeting\" value=\"Bye\"/>" + page));
        assertEquals("Hi visitor", Phone.page().getLinkElement(0).text);
        assertEquals("Hi", RecordStorage.getInstance("PPFieldStore").getInSection("set", "greeting"));

        // override="yes" replaces the stored value, both on the page and in the record store.
        Phone.restart(Phone.site("set3", "index.xml",
                "<data><set name=\"greeting\" value=\"Bye\" override=\"yes\"/>" + page));
        assertEquals("Bye visitor", Phone.page().getLinkElement(0).text);
        assertEquals("Bye", RecordStorage.getInstance("PPFieldStore").getInSection("set", "greeting"));
    }

    @Test
    void manufacturerPicksTheKeyTableAndPropertiesOverrideSoftKeys() throws Exception {
        String site = Phone.site("keys", "index.xml", "<data>" + PAGES);
        // brand_name chooses the table even though Manufacturer is still Nokia.
        Phone.props.put("brand_name", "Motorola");
        Phone.start(site);
        // For Motorola, -21 is the left soft key (action 5), while -6, the left soft key code in
        // Phone's defaults, means down (action 1).
        assertEquals(5, BrowserCanvas.keyToAction(-21), "Motorola left soft key");
        assertEquals(1, BrowserCanvas.keyToAction(-6), "Motorola down");

        Phone.props.put("brand_name", "Nokia");
        // j2me_left_softkey_code replaces the left soft key code, so 57 gives action 5; it is
        // removed at once so later starts do not see it.
        Phone.props.put("j2me_left_softkey_code", "57");
        Phone.start(site);
        assertEquals(5, BrowserCanvas.keyToAction(57));
        Phone.props.remove("j2me_left_softkey_code");

        Phone.props.put("brand_name", "HTC");
        Phone.start(site);
        assertEquals(6, BrowserCanvas.keyToAction(57346), "HTC right soft key, a positive code");
        Phone.props.remove("brand_name");

        // The finally block puts Manufacturer back even if start fails, since the other tests in
        // this class expect it.
        Phone.props.remove("Manufacturer");
        try {
            Phone.start(site); // neither name given: the default table
        } finally {
            Phone.props.put("Manufacturer", "Nokia");
        }
        // In the default table, -7, Phone's right soft key code, gives action 6.
        assertEquals(6, BrowserCanvas.keyToAction(-7));
    }
}
