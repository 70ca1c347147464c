/*
 * Checks how the program turns its XML site description into a Page of Elements and how layout
 * places them. The first test starts a site using each kind of element and reads the parsed page
 * through getLinkElement, header, footer and selectable. The second lays out text, an image,
 * tables and a link, then checks positions against the screen width. Its remote image comes from a
 * local HTTP server that stalls four seconds and then answers 404, so the image is still loading
 * while its preset size is checked.
 */
package com.sellalin.ppb.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 2: the site description becomes pages; the layout rules they are drawn with. */
class PageTest {

    @Test
    void siteDescriptionBecomesPages() throws Exception {
        // The set element defines who for --who-- substitution; the null content copies logo.png
        // from the sample site.
        Phone.start(Phone.site("page", "index.xml", """
                <data><set name="who" value="World"/>
                <page id="home">
                 <div id="header"><text>Top</text></div>
                 <text style="bold" filtered="yes">Hello --who--</text>
                 <text keep_lf="yes">one
                two</text>
                 <br/>
                 <img src="logo.png"/>
                 <a href="two">Second</a>
                 <table columns="2" navigation="row"><td><text>A</text></td><td><a href="two">B</a></td></table>
                 <div><text>Inside</text></div>
                 <form target="f" filter="http://x/s"><input type="text" name="q"/></form>
                 <ticker bgcolor="000080" speed="10">News</ticker>
                 <div id="footer"><text>Bottom</text></div>
                </page>
                <page id="two"><text>Second page</text></page></data>
                """, "logo.png", null));
        Page page = Phone.page();
        // Divs with id header and footer fill the page's header and footer lists rather than the
        // body.
        assertEquals("Top", page.header.elementAt(0).text);
        assertEquals("Bottom", page.footer.elementAt(0).text);

        // The header's Top is not counted, so the body starts with the bold filtered text, where
        // --who-- has become World.
        Element hello = page.getLinkElement(0);
        assertEquals("Hello World", hello.text);
        assertTrue(hello.bold);
        // The payload holds the laid-out lines; keep_lf keeps one and two on separate lines.
        assertEquals(2, ((Vector<?>) page.getLinkElement(1).payload).size(), "keep_lf keeps the line break");
        // Index 2 is the br, so the image is index 3; the sample logo is expected to be 48 px
        // wide.
        assertEquals(48, ((PageImage) page.getLinkElement(3).payload).getWidth(), "packaged image");

        Element link = page.getLinkElement(4);
        assertEquals("two", link.href);
        assertEquals("Second", link.text);

        // navigation="row" gives the table mode 3.
        TableNavigator table = (TableNavigator) page.getLinkElement(5);
        assertEquals(3, table.mode);
        Row row = (Row) table.rows.elementAt(0);
        assertEquals(2, row.cellCount);
        assertEquals("A", row.cells[0].elementAt(0).text);
        // Link B's parent is the table, not its cell, so focus on B goes through the
        // TableNavigator.
        assertSame(table, row.cells[1].elementAt(0).parent, "links in a navigable table focus through it");

        // The plain div has type 10, and its payload is a Cell holding its children.
        Element div = page.getLinkElement(8);
        assertEquals(10, div.type);
        assertEquals("Inside", ((Cell) div.payload).elementAt(0).text);

        // The input's payload is a FormInput named by its name attribute.
        Element input = page.getLinkElement(10);
        assertEquals("q", ((FormInput) input.payload).name);
        assertEquals(12, page.getLinkElement(11).type, "ticker");
        assertTrue(page.floating, "a ticker keeps the page repainting");
        // Only Second, B and the text input are selectable; texts, the image and the ticker are
        // not.
        assertEquals(3, page.selectable.size(), "the two links and the input take focus");
    }

    @Test
    void layoutWrapsTextSplitsTablesKeepsPresetImageSizesAndHitsLinks() throws Exception {
        // Port 0 picks a free port; each request waits four seconds, inside waitFor's five-second
        // limit, before the 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            try { Thread.sleep(4000); } catch (InterruptedException e) { }
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        // formatted fills %d with the port, so --server-- in the img src resolves to the local
        // server.
        Phone.start(Phone.site("layout", "index.xml", """
                <data><set name="server" value="http://127.0.0.1:%d"/><page>
                 <text>Some words that are far too many to fit on one line of this small screen</text>
                 <img src="--server--/slow.png" width="30" height="40"/>
                 <table columns="2"><td><text>A</text></td><td><text>B</text></td></table>
                 <a href="x">Link</a>
                 <table columns="40"><td><text>Wide</text></td></table>
                 <text keep_lf="yes">&#10;&#10;</text><text>After</text>
                </page></data>""".formatted(server.getAddress().getPort())));
        Page page = Phone.page();
        int width = Phone.canvas.screenWidth;

        Element text = page.getLinkElement(0);
        assertTrue(((Vector<?>) text.payload).size() > 1, "long text wraps");
        for (Object r : text.rects) {
            unnamed.Rect rect = (unnamed.Rect) r;
            // Each wrapped line keeps a margin of at least 4 px on both sides of the screen.
            assertTrue(rect.x >= 4 && rect.x + rect.width <= width - 4, "each line fits");
        }

        Element image = page.getLinkElement(1);
        PageImage loading = (PageImage) image.payload;
        assertEquals(40, loading.getHeight(), "a remote image keeps its preset size while it loads");
        // The 30 px image is centred: on a 240 px screen its x is (240 - 30) / 2 = 105.
        assertEquals((width - 30) / 2, image.x);
        assertTrue(image.y >= text.y + text.height);

        TableNavigator table = (TableNavigator) page.getLinkElement(2);
        Row row = (Row) table.rows.elementAt(0);
        // The two cells split the width between them; for a 241 px screen the second starts at 120
        // and the widths still total 241.
        assertEquals(0, row.cells[0].x);
        assertEquals(width / 2, row.cells[1].x);
        assertEquals(width, row.cells[0].width + row.cells[1].width);
        assertTrue(table.y >= image.y + 40);

        Element link = page.getLinkElement(5);
        assertTrue(link.y >= table.y + table.height);
        // hitLink gives the index among selectable elements, 0 for the only link here, and -1 when
        // no link is under the point.
        assertEquals(0, page.hitLink(link.x + 1, link.y + 1), "a point on the link hits it");
        assertEquals(-1, page.hitLink(link.x + 1, link.y + link.height + 1), "below it misses");

        // Forty columns make each cell narrower than one letter, so Wide is laid out one letter a
        // line, four lines.
        Element narrow = ((Row) ((TableNavigator) page.getLinkElement(6)).rows.elementAt(0)).cells[0].elementAt(0);
        assertEquals(4, ((Vector<?>) narrow.payload).size(), "a cell narrower than a letter takes one a line");
        // The two character references become two line breaks, which produce no laid-out line, and
        // the next text still follows.
        Element breaks = page.getLinkElement(8);
        assertEquals("\n\n", breaks.text);
        assertEquals(0, ((Vector<?>) breaks.payload).size(), "only line breaks: no line");
        assertEquals("After", page.getLinkElement(9).text);
        // Stops the server only after the checks, so the image stays in its loading state
        // throughout.
        server.stop(0);
    }
}
