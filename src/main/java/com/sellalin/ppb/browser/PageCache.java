package com.sellalin.ppb.browser;

import java.util.Hashtable;

/**
 * In-memory store of downloaded pages, keyed by URL.
 */
final class PageCache {

    /**
     * Nothing in this class puts entries into the table; load only reads it.
     */
    private static Hashtable pages = new Hashtable();

    /**
     * Returns the cached bytes of a page, or null when the URL is not cached.
     */
    static byte[] load(String url) {
        // A null URL returns null here and never reaches Hashtable.get, which throws on a null
        // key.
        if (url == null) {
            return null;
        }
        return (byte[]) pages.get(url);
    }
}
