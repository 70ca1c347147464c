package com.sellalin.ppb.browser;

/**
 * Runs the page switches and media starts that the canvas asks for from its paint. Everything
 * runs synchronously on the calling thread.
 */
final class MediaController {

    private final BrowserCanvas canvas;

    /**
     * True only while play runs. The canvas then shows "Loading..." and keeps its loop running.
     */
    volatile boolean loading = false;

    MediaController(BrowserCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Mode 1 shows the first page after the site has loaded. Mode 2 shows the page chosen by
     * gotoPage or the "next" action. Modes 3 and 4 (4 for .3gp) play a music link; a video link
     * has already opened its own VideoCanvas.
     */
    void play(int mode, String url) {
        // Reset in finally, so the loop is not left showing "Loading..." when activation throws.
        loading = true;
        try {
            switch (mode) {
                case 1:
                    canvas.pendingLoad = false;
                    canvas.activatePage(true);
                    // Music starts only after the page is active.
                    canvas.startPageMusic();
                    break;
                case 2:
                    // Cleared first, so a forward action that asks for another page during
                    // activatePage is kept for the next paint.
                    canvas.loadingNext = false;
                    // The old page is released before the new one is activated.
                    canvas.releaseCurrentPage();
                    canvas.activatePage(true);
                    canvas.startPageMusic();
                    break;
                case 3:
                case 4:
                    if (!canvas.playMedia(url)) {
                        // Only a failed start changes mediaPlaying here.
                        canvas.mediaPlaying = false;
                    }
                    break;
                default:
                    break;
            }
        } finally {
            loading = false;
        }
    }

    /**
     * Stops music and any video.
     */
    void close() {
        // Music is stopped before any video.
        canvas.stopMusic();
        canvas.stopVideo();
    }
}
