package com.sellalin.ppb.browser;

/**
 * Addresses an element by its group and its position in that group.
 */
final class LinkRef {

	final Cell group;
	final int index;

	/**
	 * The index is not updated when elements of the group are added or removed.
	 */
	LinkRef(Cell group, int index) {
		super();
		this.group = group;
		this.index = index;
	}
}
