package com.sellalin.ppb.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The ticker: one line of text moving from right to left over a background.
 */
final class TextBlock {

	/**
	 * Must be set before measure or draw.
	 */
	Font font = null;
	/**
	 * Set by the caller; measure sets only height.
	 */
	int width;
	int height;
	/**
	 * The align given to init: 5 puts the block in the page header, 6 in the footer, anything else
	 * in the body.
	 */
	int area;

	private int textColor;
	private int bgColor;
	/**
	 * Milliseconds per pixel of movement; at least 1.
	 */
	private int speed = 1;
	private StringBuffer text = new StringBuffer();
	/**
	 * The scroll position is counted from this time, so init does not restart the movement.
	 */
	private long start;

	TextBlock() {
		super();
		start = System.currentTimeMillis();
	}

	final void init(int textColor, int bgColor, int speed, int align, String text) {
		this.textColor = textColor;
		this.bgColor = bgColor;
		this.speed = (speed < 1) ? 1 : speed;
		this.area = align;
		this.text.setLength(0);
		this.text.append(text);
	}

	final void append(String s) {
		text.append(s);
	}

	/**
	 * The height is one line of the font plus 2 pixels.
	 */
	final int measure() {
		height = font.getHeight() + 2;
		return height;
	}

	/**
	 * Fills the block and draws the text at the position given by the time since creation. The
	 * text enters at the right edge and leaves at the left one, then starts again.
	 */
	final void draw(Graphics g, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		Font oldFont = g.getFont();

		// clipRect intersects with the current clip, so nothing is drawn outside the block; the
		// old clip is put back at the end.
		g.clipRect(x, y, width, height);
		g.setColor(bgColor);
		g.fillRect(x, y, width, height);

		String s = text.toString();
		int textWidth = font.stringWidth(s);
		int span = width + textWidth;
		// span > 0 also keeps the modulo below from dividing by zero.
		if ((s.length() > 0) && (span > 0)) {
			long elapsed = System.currentTimeMillis() - start;
			// Example: width 100, text 60 wide, speed 10 and 2500 ms elapsed give offset 250 % 160
			// = 90, so the text starts at x + 10.
			int offset = (int) ((elapsed / speed) % span);
			g.setFont(font);
			g.setColor(textColor);
			g.drawString(s, x + width - offset, y + 1, Graphics.TOP | Graphics.LEFT);
		}

		g.setFont(oldFont);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
