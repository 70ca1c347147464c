package com.sellalin.ppb.browser;

public final class Row {
	int head  = 0;
	int tail  = 0;
	Cell[] slots = null;

	/**
	 * Allocates k slots. capacity is not stored.
	 */
	Row(int capacity, int k) {
		slots = new Cell[k];
	}
}
