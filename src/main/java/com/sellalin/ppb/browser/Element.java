package com.sellalin.ppb.browser;

import java.util.Vector;

import unnamed.Rect;

/**
 * A drawable structure within a page.
 */
class Element {

	/**
	 * Alignment names, indexed by position, so the order must not change.
	 */
	public static final String[] ALIGN_NAMES = {"none", "left", "right", "center", "even", "top", "bottom"};

	int type = 0;
	boolean hidden = false;

	Object payload = null;

	Cell group   = null;
	NullNavigator parent = null;

	String text = null;
	String rawText    = null;

	String linkType;
	String href;
	String param;

	boolean exitAfter = false;

	// Widget area
	int height = 0;
	/**
	 * -1 means not yet laid out.
	 */
	int absoluteY = -1;
	int y   = -1;
	int x = -1;
	int right = -1;

	int nextX  = -1;
	int lastY = -1;
	int lastRight = -1;


	// Hit areas; when set they are used instead of the widget area
	Vector rects = null;

	public final boolean isHidden() {
		return this.hidden;
	}

	public Element(int type, Object data, int align) {
		super();
		this.type = type;
		this.payload = data;
		this.align = align;
	}

	final void setLines(Object data) {
		this.payload = data;
	}

	/**
	 * The type argument is ignored. This always builds an E_ROW.
	 */
	public Element(int type, int color, boolean keepNewlines, boolean bold, int align) {
		super();
		this.type = E_ROW;
		this.color = color;
		this.keepNewlines = keepNewlines;
		this.bold = bold;
		this.align = align;
	}

	public Element(int type, String href, String param, String label, int align) {
		super();
		this.type = type;
		this.href = href;
		this.param = param;
		this.align = align;
		this.bold = false;
	}

	/**
	 * Returns the y position of the element on the page, below the canvas header, in the frame of
	 * the canvas's scroll limits.
	 */
	public final int getY() {
		return absoluteY + MainMidlet.midlet.canvas.headerHeight;
	}

	/**
	 * Edges do not count as inside. When rects is set, only rects are tested, and an empty set
	 * matches nothing.
	 */
	public final boolean contains(int x, int y) {
		if (rects != null) {
			for (int k = 0; k < rects.size(); k++) {
				Rect r = (Rect)rects.elementAt(k);
				if (x > r.x && x < r.x + r.width && y > r.y && y < r.y + r.height) {
					return true;
				}
			}
			return false;
		} else if (x > this.x && x < right && y > this.y && y < this.y + height) {
			return true;
		}
		return false;
	}

	// Element Types

	// Table structure
	static final int  E_ROW = 2;

	int hAlign;

	int color;
	boolean keepNewlines = false;
	int align;

	int vAlign = 0;

	boolean bold;
}
