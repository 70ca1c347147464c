package com.sellalin.ppb.browser;

/**
 * One back-history step: the page URL (or name, or index) with its scroll position and focus.
 */
final class HistoryEntry {

    private String url;
    private int scroll;
    /**
     * Fields start as null and 0 until set; no value is checked here.
     */
    private int focus;

    final String getUrl() {
        return url;
    }

    final void setUrl(String url) {
        this.url = url;
    }

    final int getScroll() {
        return scroll;
    }

    final void setScroll(int scroll) {
        this.scroll = scroll;
    }

    final int getFocus() {
        return focus;
    }

    final void setFocus(int focus) {
        this.focus = focus;
    }
}
