/*
 * Single-method callback that hands a ResourceLoader to its implementer.
 */
package com.sellalin.ppb.browser;

public interface LoadListener {
	public void onLoaded(ResourceLoader loader);
}
