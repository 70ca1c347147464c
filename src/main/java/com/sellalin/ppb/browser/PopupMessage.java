/*
 * Shows one shared message box centred over the browser canvas. show must run before paint,
 * because it sets the text, position and size and decides whether scrolling is needed. paint then
 * draws a shadow, the box, the clipped and scroll-offset text, and a scroll bar when needed.
 */
package com.sellalin.ppb.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.ScrollController;

public final class PopupMessage {

    private PopupMessage() {
    }

    public final void paint(Graphics graphics) {
        // draw border & fill
        int y2 = 0;
        // The black shadow sits 2 pixels right of and below the white box, which is drawn at y -
        // 2.
        graphics.setColor(0);
        graphics.fillRect(x + 2, y, width, height + 1);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x, y - 2, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y - 2, width, height);

        // get vertical offset
        if (scrollable) {
            // The scroller advances one step per paint, so scrolling moves only as fast as
            // repaints arrive.
            if (scrollable && scroller.isMoving()) scroller.step();
            y2 = scroller.getPosition();
        }

        // draw the text
        graphics.setClip(x, y, width, height);
        graphics.setFont(font);
        TextRenderer.drawText(graphics, font, text, x + 5, y + 2 + y2, x + 5
                + width - 2);
        
        // main clip
        graphics.setClip(0, 0, MainMidlet.midlet.canvas.screenWidth, 
                MainMidlet.midlet.canvas.screenHeight);

        // draw scrollbar
        if (scrollable) {
            TextRenderer.drawScrollBar(graphics, -scroller.getPosition(), textHeight, x, 
                    y, width, height);
        }
    }
    
    static PopupMessage getInstance() {
        if (instance == null) {
            instance = new PopupMessage();
        }
        return instance;
    }

    public final void scrollTo(int i) {
        scroller.scroll(i);
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void show(String message) {
        // Multiplying by 922 and shifting right by 10 gives about 90 percent. A 240-pixel screen
        // gives width 216 and x 12, since the minus binds tighter than the shift.
        width = MainMidlet.midlet.canvas.screenWidth * 922 >> 10;
        x = MainMidlet.midlet.canvas.screenWidth - width >> 1;
        int maxHeight = (MainMidlet.midlet.canvas.screenHeight - MainMidlet.midlet.canvas.statusHeight) * 922 >> 10;
        text = message;
        text = text.replace('\r', ' ');
        boolean keep = keepLineBreaks;
        // Mode 1 uses keepLineBreaksAbout to decide whether newlines are kept; other modes use
        // keepLineBreaks.
        if (mode == 1)
            keep = keepLineBreaksAbout;
        // Carriage returns always become spaces, while newlines become spaces only when keep is
        // false.
        if(!keep) text = text.replace('\n', ' ');
        textHeight = TextRenderer.measureText(font, text, x + 5, (x + 5) + width - 2) + 10;
        // Taller text is capped at maxHeight and made scrollable, with the scroller reset to the
        // viewport and content heights.
        if (textHeight > maxHeight) {
            height = maxHeight;
            scrollable = true;
            scroller.reset(height, textHeight);
        } else {
            height = textHeight;
            scrollable = false;
        }
        // Centres the box vertically in the area above the status bar.
        y = MainMidlet.midlet.canvas.screenHeight - MainMidlet.midlet.canvas.statusHeight - height >> 1;
    }

    static boolean keepLineBreaks = false;
    static boolean keepLineBreaksAbout = false;
    private int x;
    private int y;
    private int width;
    private int height;
    private int textHeight = 0;
    private int mode = 0;
    private String text = "";
    private Font font = null;
    private boolean scrollable = false;
    private ScrollController scroller = new ScrollController();
    private static PopupMessage instance = null;
}
