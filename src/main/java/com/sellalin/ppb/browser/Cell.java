package com.sellalin.ppb.browser;

import java.util.Vector;

/**
 * A group of elements: the page root, header and footer, a table cell or a div. x and y are
 * relative to the parent group.
 */
final class Cell {

	/**
	 * The table that owns this cell; set only for cells of navigable tables.
	 */
	NullNavigator owner = null;

	/**
	 * Holds Element objects only; elementAt and last cast without a check.
	 */
	Vector elements = new Vector();

	int x;
	int y;
	int width;
	/**
	 * A preset height; layout only ever grows it to fit the content.
	 */
	int height;
	int layoutHeight;
	int contentHeight;
	/**
	 * 3 centres the content, 6 puts it at the bottom.
	 */
	int valign;

	/**
	 * Background colour; -1 falls back to the page default.
	 */
	int fill = -1;

	Cell() {
		// A group with no owning table, as for the page root, header, footer and divs.
		this(null);
	}

	Cell(NullNavigator owner) {
		super();
		this.owner = owner;
	}

	final Element elementAt(int i) {
		return (Element) elements.elementAt(i);
	}

	/**
	 * Returns the last element, or null when the group is empty.
	 */
	final Element last() {
		if (elements.isEmpty()) {
			return null;
		}
		return (Element) elements.lastElement();
	}

	final int size() {
		return elements.size();
	}

	/**
	 * Sets the size and background of the group. The id is not stored.
	 */
	final void setArea(String id, int width, int height, int fill) {
		this.width = width;
		this.height = height;
		// layoutHeight restarts from the preset height each time the area is set, so any earlier
		// growth is dropped.
		this.layoutHeight = height;
		this.fill = fill;
	}
}
