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
	public static final String[] ALIGNMENTS = {"none", "left", "right", "center", "even", "top", "bottom"};

	int type = 0;
	boolean hidden = false;

	Object data = null;

	Cell content   = null;
	NullNavigator style = null;

	String caption = null;
	String hint    = null;

	String description;
	String title;
	String subtitle;

	boolean focusable = false;

	// Widget area
	int height = 0;
	/**
	 * -1 means not yet laid out.
	 */
	int top = -1;
	int y   = -1;
	int left = -1;
	int right = -1;

	int paddingTop  = -1;
	int paddingBottom = -1;
	int gap = -1;


	// Hit areas; when set they are used instead of the widget area
	Vector regions = null;

	public final boolean isHidden() {
		return this.hidden;
	}

	public Element(int type, Object data, int spacing) {
		super();
		this.type = type;
		this.data = data;
		this.spacing = spacing;
	}

	final void setData(Object data) {
		this.data = data;
	}

	/**
	 * The type argument is ignored. This always builds an E_ROW, with style used as the width.
	 */
	public Element(int type, int style, boolean scaleWidth, boolean isOption, int spacing) {
		super();
		this.type = E_ROW;
		this.width = style;
		this.scaleWidth = scaleWidth;
		this.bandOption = isOption;
		this.spacing = spacing;
	}

	public Element(int type, String title, String subtitle, String label, int spacing) {
		super();
		this.type = type;
		this.title = title;
		this.subtitle = subtitle;
		this.spacing = spacing;
		this.bandOption = false;
	}

	/**
	 * Returns the y position of the element.
	 */
	public final int getY() {
		// Type 8 elements take their position from their Block. Others add the canvas scroll
		// offset to y.
		if (type == 8) {
			Block block = (Block)data;
			return block.y;
		}
		return y + MainMidlet.instance.canvas.yOffset;
	}

	/**
	 * Edges do not count as inside. When regions is set, only regions are tested, and an empty set
	 * matches nothing.
	 */
	public final boolean contains(int x, int y) {
		if (regions != null) {
			for (int k = 0; k < regions.size(); k++) {
				Rect r = (Rect)regions.elementAt(k);
				if (x > r.x && x < r.x + r.width && y > r.y && y < r.y + r.height) {
					return true;
				}
			}
			return false;
		} else if (x > left && x < right && y > top && y < top + height) {
			return true;
		}
		return false;
	}

	// Element Types

	// Table structure
	static final int  E_ROW = 2;

	int cellOffset;

	int width;
	boolean scaleWidth = false;
	int spacing;

	int priority = 0;

	boolean bandOption;
}
