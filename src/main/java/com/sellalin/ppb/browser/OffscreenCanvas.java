package com.sellalin.ppb.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for off-screen drawing.
 */
public class OffscreenCanvas {

	protected int topOffset;
	protected int position;
	protected int scrollPos;
	protected int scrollTarget;
	protected int screenHeight;
	protected int bufferWidth;
	protected int bufferHeight;
	protected Font font = null;

	/**
	 * Releases the off-screen image and its graphics.
	 */
	public final void releaseBuffer() {
		this.bufferGraphics = null;
		this.buffer = null;
 		// Collects right after dropping the references so the old image can be reclaimed before
 		// createBuffer allocates a new one.
 		System.gc();
	}

	/**
	 * Returns the off-screen image buffer.
	 */
	public final Image getBuffer() {
		return buffer;
	}

	/**
	 * Returns the off-screen graphics.
	 */
	public final Graphics getBufferGraphics() {
		return this.bufferGraphics;
	}

	Image background = null;

	/** Off-screen image **/
	protected Image buffer;

	/** Graphics for above */
	protected Graphics bufferGraphics;

	/**
	 * Returns the current position.
	 */
	public final int getPosition() {
		return this.position;
	}

	final void setScrollTarget(int v) {
		this.scrollTarget = v;
	}

	/**
	 * Returns the current position relative to the top offset.
	 */
	public final int getRelativePosition() {
		return this.position - this.topOffset;
	}

	public final void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

	protected Page screen;

	/**
	 * Clips the off-screen graphics to the buffer area at the current position.
	 */
	public void applyClip() {
		// The visible area sits at y = position inside the buffer.
		bufferGraphics.setClip(0, position, bufferWidth, bufferHeight);
	}

	public void init(Font f, int bufferWidth, int target, Page screen) {
		this.font = f;
		this.bufferWidth = bufferWidth;
		this.scrollTarget = target;
		this.screen = screen;
		this.screenHeight = screen.getContentHeight();
		// Only a height change recreates the buffer. A new width with the same height keeps the
		// old image.
		if (this.bufferHeight != this.screenHeight) {
		    this.bufferHeight = this.screenHeight;
		    createBuffer();
		}
		reset();
	}

	public void reset() {
		// The top offset follows the page's horizontal scroll, negated.
		this.topOffset = -this.screen.scrollX;
		this.scrollPos = 0;
		// Negative positions are clamped to 0, and positive ones are kept.
		if (this.position < 0) {
			this.position = 0;
		}
	}


	protected final void createBuffer() {
 		// Releasing first keeps two full images from being held at once.
 		releaseBuffer();
		this.buffer = Image.createImage(bufferWidth, bufferHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		this.bufferGraphics.setFont(font);
	}

	public final void setScreenHeight(int v) {
		this.screenHeight = v;
 	}

	public void refresh() {
	}

	public synchronized void onKeyDown(int type) {
	}
	public synchronized void onKeyUp(int type) {
	}

 	public void onFocusChanged(boolean hasFocus) {
	}
}
