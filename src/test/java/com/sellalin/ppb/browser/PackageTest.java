/*
 * Calls ResourcePackage, Settings and ScrollController directly, without starting the program. The
 * first test loads the package built from the sample site, reads files back, and checks that
 * corrupt data is refused while the package loaded earlier stays in use. The other tests check
 * --name-- substitution and the clamping of scroll positions.
 */
package com.sellalin.ppb.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import unnamed.ResourcePackage;
import unnamed.ParseError;
import unnamed.ScrollController;
import unnamed.Settings;

/** The rules under the site description: package format, settings substitution, scrolling. */
class PackageTest {

    @Test
    void packageBuiltFromTheSampleSiteReadsBackAndBadDataIsRefused() throws Exception {
        // The build writes this package, so the test needs the build's output first.
        byte[] pkg = Files.readAllBytes(Paths.get("target/classes/site.tar"));
        // Later calls read the package through static methods, so loading it makes it the package
        // they see.
        new ResourcePackage((byte) 0).load(pkg);
        assertTrue(new String(ResourcePackage.getFile("index.xml", (byte) 0), "UTF-8").contains("<data"));
        byte[] logo = ResourcePackage.decode("logo.png", (byte) 0);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/site/logo.png")), logo);
        // For a missing file, loadBytes returns null while getFile throws ParseError.
        assertNull(ResourcePackage.loadBytes("missing.png", (byte) 0));
        assertThrows(ParseError.class, () -> ResourcePackage.getFile("missing.png", (byte) 0));

        byte[] bad = pkg.clone();
        bad[0] ^= 1; // the first header's checksum no longer matches
        assertThrows(ParseError.class, () -> new ResourcePackage((byte) 0).load(bad));
        // A hundred zero bytes are refused as well.
        assertThrows(ParseError.class, () -> new ResourcePackage((byte) 0).load(new byte[100]));
        assertNotNull(ResourcePackage.loadBytes("logo.png", (byte) 0), "a refused package keeps the old one");
    }

    @Test
    void settingsSubstituteKnownNamesAndLeaveUnknownOnes() {
        Phone.rms.deleteStores();
        Settings.setProperty("who", "World");
        assertEquals("Hello World, --nobody--!", Settings.resolve("Hello --who--, --nobody--!"));
        assertEquals("--nobody--", Settings.resolve("--nobody--", null), "unset reads back as the key");
    }

    @Test
    void scrollingIsClampedAtBothEnds() {
        ScrollController s = new ScrollController();
        // reset(100, 250) means view 100 and content 250, so positions run from 0 down to 100 -
        // 250 = -150.
        s.reset(100, 250);
        s.setPosition(30);
        assertEquals(0, s.getPosition(), "never above the top");
        s.setPosition(-500);
        assertEquals(-150, s.getPosition(), "never below the last view");
        s.setSmooth(false);
        // With stepped scrolling, scroll(1) moves down; at -150 it has nowhere to go.
        s.scroll(1);
        s.step();
        assertEquals(-150, s.getPosition());
        s.scroll(-1);
        while (s.isMoving()) s.step();
        // scroll(-1) moves up by exactly one step from the bottom.
        assertEquals(-150 + s.getStep(), s.getPosition());
        // Content 60 is shorter than the view of 100, so the range shrinks to 0 alone.
        s.reset(100, 60);
        s.scroll(1);
        s.step();
        assertEquals(0, s.getPosition(), "content shorter than the view does not scroll");
    }
}
