package com.sellalin.ppb.browser;

/**
 * Receives a computed Value.
 */
public interface ValueListener
{
	void accept(Value result);
}
