package com.sellalin.ppb.browser;

public final class Row {
	int height  = 0;
	int cellCount  = 0;
	Cell[] cells = null;

	/**
	 * Allocates k slots. capacity is not stored.
	 */
	Row(int capacity, int k) {
		cells = new Cell[k];
	}
}
