package com.sellalin.ppb.browser;

import javax.microedition.lcdui.Image;

/**
 * An image link with three images: one shown when selected, one when unselected, and an overlay
 * drawn over either.
 */
final class ImageLink {

	/**
	 * The URLs of the selected, unselected and overlay images, in that order.
	 */
	String selectedUrl;
	String unselectedUrl;
	String overlayUrl;

	private PageImage selectedImage;
	private PageImage unselectedImage;
	private PageImage overlayImage;

	/**
	 * The size is the preset size of the selected and unselected images; the overlay has none.
	 */
	ImageLink(int width, int height) {
		super();
		selectedImage = new PageImage(width, height);
		unselectedImage = new PageImage(width, height);
		// The overlay has no preset size.
		overlayImage = new PageImage(0, 0);
	}

	/**
	 * Stores the URLs and starts loading every image that has one. A "local://" URL is read from
	 * the package and stored without the prefix, an "http://" URL is fetched, and any other URL
	 * follows remote.
	 */
	final void init(String selUrl, String unselUrl, String overlayUrl, Element e, boolean remote) {
		this.selectedUrl = start(selectedImage, selUrl, e, remote);
		this.unselectedUrl = start(unselectedImage, unselUrl, e, remote);
		this.overlayUrl = start(overlayImage, overlayUrl, e, remote);
	}

	/**
	 * Starts loading one image and returns the URL to store for it.
	 */
	private static String start(PageImage image, String url, Element e, boolean remote) {
		if ((url == null) || (url.length() == 0)) {
			// A null or empty URL is stored as it is and nothing is loaded.
			return url;
		}
		if (url.startsWith("local://")) {
			remote = false;
			url = url.substring(8);
		} else if (url.startsWith("http://")) {
			// Any other scheme keeps the caller's flag.
			remote = true;
		}
		// The flag is set before load is called.
		image.setRemote(remote);
		image.load(url, e);
		return url;
	}

	/**
	 * Returns the selected or the unselected bitmap.
	 */
	final Image getImage(boolean selected) {
		return getPageImage(selected).getImage();
	}

	/**
	 * Returns the overlay bitmap.
	 */
	final Image getOverlayImage() {
		return overlayImage.getImage();
	}

	final PageImage getPageImage(boolean selected) {
		return selected ? selectedImage : unselectedImage;
	}

	/**
	 * Returns the overlay image.
	 */
	final PageImage getOverlay() {
		return overlayImage;
	}

	final void reload() {
		selectedImage.startLoad();
		unselectedImage.startLoad();
		overlayImage.startLoad();
	}

	final void release() {
		selectedImage.release();
		unselectedImage.release();
		overlayImage.release();
	}
}
