package com.sellalin.ppb.browser;

public final class Row {
	int height  = 0;
	int cellCount  = 0;
	Cell[] cells = null;

	/**
	 * Allocates columnCount slots. capacity is not stored.
	 */
	Row(int capacity, int columnCount) {
		cells = new Cell[columnCount];
	}
}
