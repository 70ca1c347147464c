/*
 * Holds a menu entry's name, label and action, set once in the constructor, plus a Vector of child
 * entries that turns it into a submenu.
 */
package com.sellalin.ppb.browser;

import java.util.Vector;

/**
 * A logical item can be selected
 */
final class MenuItem {
	private String name;
	private String label;
	private String action;
	Vector subItems = new Vector();
	public MenuItem(String name, String label, String action) {
		this.name = name;
		this.action = action;
		this.label = label;
	}
	final String getName() {
		return name;
	}
	final String getLabel() {
		return label;
	}
	final String getAction() {
		return action;
	}
}
