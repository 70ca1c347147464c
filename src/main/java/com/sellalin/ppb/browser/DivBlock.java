package com.sellalin.ppb.browser;

/**
 * A div: a type 10 element whose payload is the group holding the div's content.
 */
final class DivBlock extends Element {

	DivBlock(String id, int width, int height, int fill, int align) {
		// The payload group has no owner; the id reaches setArea but is not kept.
		super(10, new Cell(null), align);
		getGroup().setArea(id, width, height, fill);
	}

	/**
	 * Returns the group of the div, which the parser pushes as the current group.
	 */
	final Cell getGroup() {
		return (Cell) payload;
	}
}
