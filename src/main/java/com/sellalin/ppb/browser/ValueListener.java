package com.sellalin.ppb.browser;

/**
 * Receives the menu item the user chose.
 */
public interface ValueListener
{
	void accept(MenuItem result);
}
