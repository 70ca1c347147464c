package com.sellalin.ppb.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for off-screen drawing.
 */
public class OffscreenCanvas {

	protected int contentTop;
	protected int bufferTop;
	protected int offsetX;
	protected int viewHeight;
	protected int contentHeight;
	protected int viewWidth;
	protected int bufferHeight;
	protected Font font = null;

	/**
	 * Releases the off-screen image and its graphics.
	 */
	public final void releaseBuffer() {
		this.graphics = null;
		this.buffer = null;
 		// Collects right after dropping the references so the old image can be reclaimed before
 		// createBuffer allocates a new one.
 		System.gc();
	}

	/**
	 * Returns the off-screen image buffer.
	 */
	public final Image getImage() {
		return buffer;
	}

	/**
	 * Returns the off-screen graphics.
	 */
	public final Graphics getBufferGraphics() {
		return this.graphics;
	}

	Image backgroundImage = null;

	/** Off-screen image **/
	protected Image buffer;

	/** Graphics for above */
	protected Graphics graphics;

	/**
	 * Returns the current position.
	 */
	public final int getOffset() {
		return this.bufferTop;
	}

	final void setViewHeight(int v) {
		this.viewHeight = v;
	}

	/**
	 * Returns the current position relative to the top offset.
	 */
	public final int getPaintOffset() {
		return this.bufferTop - this.contentTop;
	}

	public final void setContentTop(int contentTop) {
		this.contentTop = contentTop;
	}

	protected Page page;

	/**
	 * Clips the off-screen graphics to the buffer area at the current position.
	 */
	public void update() {
		// The visible area sits at y = position inside the buffer.
		graphics.setClip(0, bufferTop, viewWidth, bufferHeight);
	}

	public void configure(Font f, int viewWidth, int target, Page page) {
		this.font = f;
		this.viewWidth = viewWidth;
		this.viewHeight = target;
		this.page = page;
		this.contentHeight = page.getContentHeight();
		// Only a height change recreates the buffer. A new width with the same height keeps the
		// old image.
		if (this.bufferHeight != this.contentHeight) {
		    this.bufferHeight = this.contentHeight;
		    createBuffer();
		}
		reset();
	}

	public void reset() {
		// The top offset follows the page's vertical scroll, negated.
		this.contentTop = -this.page.scrollY;
		this.offsetX = 0;
		// Negative positions are clamped to 0, and positive ones are kept.
		if (this.bufferTop < 0) {
			this.bufferTop = 0;
		}
	}


	protected final void createBuffer() {
 		// Releasing first keeps two full images from being held at once.
 		releaseBuffer();
		this.buffer = Image.createImage(viewWidth, bufferHeight);
		this.graphics = this.buffer.getGraphics();
		this.graphics.setFont(font);
	}

	public final void setContentHeight(int v) {
		this.contentHeight = v;
 	}

	public void rebuild() {
	}

	public synchronized void scrollDown(int type) {
	}
	public synchronized void scrollUp(int type) {
	}

 	public void refresh(boolean hasFocus) {
	}
}
