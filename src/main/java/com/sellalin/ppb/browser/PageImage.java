package com.sellalin.ppb.browser;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.ResourcePackage;

/**
 * One image of a page, read from the resource package or fetched over HTTP. Until the bitmap is
 * there, the preset size stands in for it.
 */
final class PageImage {

	/**
	 * True while remote loads are outstanding.
	 */
	static boolean loading = false;

	static Vector cache = new Vector();

	/**
	 * Elements whose remote loads are outstanding, one entry per request.
	 */
	static Vector pending = new Vector();

	private Image image = null;
	private int presetWidth;
	private int presetHeight;
	private boolean remote = false;
	private String uri = null;
	private Element element = null;
	/**
	 * Set while a remote request for this image is outstanding.
	 */
	private boolean requested = false;

	/**
	 * A size of 0,0 means unknown.
	 */
	PageImage(int width, int height) {
		super();
		this.presetWidth = width;
		this.presetHeight = height;
	}

	final void setRemote(boolean remote) {
		this.remote = remote;
	}

	/**
	 * Remembers the uri and the element that holds this image, then starts loading.
	 */
	final void load(String uri, Element e) {
		this.uri = uri;
		this.element = e;
		startLoad();
	}

	/**
	 * Does nothing when the bitmap is there, there is no uri, or a remote request is outstanding.
	 * A local image is decoded at once; a remote one is requested, and the response comes back to
	 * the canvas with the holding element as the request.
	 */
	final void startLoad() {
		// An empty uri counts as no uri, so such an image keeps its preset size and never loads.
		if ((image != null) || (uri == null) || (uri.length() == 0)) {
			return;
		}
		if (remote) {
			if (requested) {
				return;
			}
			// Only one request per image is outstanding at a time; release clears this flag so a
			// later startLoad can ask again.
			requested = true;
			loading = true;
			// The same element is queued in pending and passed as the request object, so the
			// response carries it back.
			pending.addElement(element);
			BrowserCanvas canvas = MainMidlet.midlet.canvas;
			canvas.requestManager.start(uri, "get", "", null, element, canvas);
		} else {
			try {
				byte[] data = ResourcePackage.decode(uri, (byte)0);
				image = Image.createImage(data, 0, data.length);
			} catch (Throwable t) {
				// Any failure, such as a missing package file, bad image data or lack of memory,
				// falls back to the placeholder, so image is never null after a local load.
				image = BrowserCanvas.placeholderImage;
			}
		}
	}

	/**
	 * Decodes the bytes into the bitmap; on failure the placeholder is used.
	 */
	final void load(byte[] data) {
		try {
			image = Image.createImage(data, 0, data.length);
		} catch (Throwable t) {
			image = BrowserCanvas.placeholderImage;
		}
	}

	final void setImage(Image image) {
		this.image = image;
	}

	final Image getImage() {
		return image;
	}

	/**
	 * Until the bitmap exists the preset size is reported, 0 when unknown, so the size can change
	 * when the image arrives.
	 */
	final int getWidth() {
		if (image != null) {
			return image.getWidth();
		}
		return presetWidth;
	}

	final int getHeight() {
		if (image != null) {
			return image.getHeight();
		}
		return presetHeight;
	}

	/**
	 * Drops the bitmap so that startLoad loads it again.
	 */
	final void release() {
		image = null;
		requested = false;
	}
}
