/*
 * Full-screen canvas that plays 3GPP video, either streamed from a network URL or read from the
 * resource package. It returns to the browser through resumeMain on a key press or when the player
 * closes. For an http URL with action "dwnload", the constructor starts a ResourceLoader whose
 * onLoaded callback keeps the data; every other case plays at once. Player events are moved to the
 * UI thread with callSerially. END_OF_MEDIA and STOPPED close the player, and the CLOSED event
 * that follows hands control back. stop closes a running player or, before one exists, records the
 * request.
 */
package com.sellalin.ppb.browser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import unnamed.ResourcePackage;

final class VideoCanvas extends Canvas implements LoadListener, PlayerListener {

	private final MainMidlet midlet;

	private String statusText = "";

	private BrowserCanvas canvas;

	private String action;

	/**
	 * Once non-null, paint draws only the black background.
	 */
	private byte[] data;

	private ResourceLoader loader;

	private final String url;

	private Player player;

	private InputStream inputStream;

	private InputConnection connection;

	private boolean finished = false;
	/**
	 * Set by stop when it is called before any player exists.
	 */
	private boolean stopRequested;

	VideoCanvas(MainMidlet midlet, BrowserCanvas canvas, String url,
			String action) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.action = action;
		this.url = url;

		this.data = null;
		stopRequested = false;

		// Becomes current before loading or playback starts, so status text and alerts appear over
		// this canvas.
		Display.getDisplay(MainMidlet.midlet).setCurrent(this);

		
		if(this.url.startsWith("http://") && this.action.equals("dwnload") ) {
			// An empty base URL leaves the http URL unchanged in the loader.
			loader = new ResourceLoader(this.url, "", this);
			loader.start();
		} else {
			startPlayback();
			return;
		}
		
	}

	public final void paint(Graphics g) {
		setFullScreenMode(false);
		int w = this.getWidth();
		int h = this.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		g.setColor(0x00FFFFFF);

		if (data != null) {
			return;
		}

		if (statusText.length() > 0) {
			TextRenderer.drawText(g, canvas.smallFont, statusText, 1, 1, w);
		}

		// While a loader is pending, the status bar shows "Buffering" with its progress;
		// afterwards it shows the Back soft key.
		if (loader != null) {
			int pr = loader.getProgress();			
			TextRenderer.drawStatus(g, canvas.normalFont, 0x00FFFFFF , 0,
					0,
					h - MainMidlet.midlet.canvas.statusHeight,
                    w, MainMidlet.midlet.canvas.statusHeight, "Buffering", pr);
		} else {
			TextRenderer.drawSoftKeys(g, canvas.normalFont, 0x00FFFFFF , 0,
					0,
					h - MainMidlet.midlet.canvas.statusHeight,
                    w, MainMidlet.midlet.canvas.statusHeight, "",
                    "Back", false, BrowserCanvas.softKeyPressed);
		}
	}

	/**
	 * Runs on the loader's thread. Clearing loader switches paint to the soft keys, and a total
	 * size of 0 resumes the browser; the data is stored in every case.
	 */
	public final void onLoaded(ResourceLoader loader) {
		this.loader = null;
		if (loader.totalSize == 0) {
			canvas.resumeMain();
		}
		data = loader.getData();
	}

	public final void keyPressed(int key) {
		int action;
		// Any key other than action 7 leaves playback; with a pending stop request, a player that
		// has started is closed by stop instead, and its CLOSED event returns to the browser.
		if ((action = BrowserCanvas.keyToAction(key)) != 7) {
			if (stopRequested && (player != null)) {
				stop();
				return;
			}
			
			releasePlayer();
			canvas.resumeMain();
		}
	}

	final void stop() {
		if (player != null) {
			player.close();
		} else {
			stopRequested = true;
		}
	}

	private void startPlayback() {

		// A stop requested before playback resumes the browser, but the setup below still runs.
		if (stopRequested) canvas.resumeMain();
		
		if (url == null) {
			showError("No video file specified");
			return;

		}

		try {
			if (url.startsWith("rtsp://") || url.startsWith("rtp://")
					|| url.startsWith("http://")) {
				// Network URLs are streamed through an InputConnection, while other URLs are read
				// whole from the resource package.
				connection = (InputConnection) Connector.open(url);
				inputStream = connection.openInputStream();
				player = Manager
						.createPlayer(inputStream, "video/3gpp");
			} else {
                                 
				byte[] data = ResourcePackage
						.getFile(url, (byte) 0);

				ByteArrayInputStream bais = new ByteArrayInputStream(data);

				player = Manager.createPlayer(bais, "video/3gpp");
			}



			player.addPlayerListener(this);

			// The player must be realized before getControl can return its VideoControl.
			player.realize();

			VideoControl vc = (VideoControl) player
					.getControl("VideoControl");
			if (vc == null) {
				showError("VideoControl not supported");
				return;
			}

			vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			int w = this.getWidth();
			int h = this.getHeight();
			int vw = vc.getDisplayWidth();
			int vh = vc.getDisplayHeight();
			// Centres the video; a 240x320 canvas with a 176x144 video places it at (32, 88).
			vc.setDisplayLocation((w - vw) / 2, (h - vh) / 2);
			vc.setVisible(true);

			player.start();
		} catch (IOException e) {
			// Each failure closes any player and shows a tagged exception message as status text
			// instead of leaving the canvas.
			releasePlayer();
			statusText = "IOE: " + e.getMessage();
			this.repaint();
			return;
		} catch (MediaException e) {
			releasePlayer();
			statusText = "ME: " + e.getMessage();
			this.repaint();
			return;
		} catch (SecurityException e) {
			releasePlayer();
			statusText = "SE: " + e.getMessage();
			this.repaint();
			return;
		} catch (IllegalArgumentException e) {
			releasePlayer();
			statusText = "IAE: " + e.getMessage();
			this.repaint();
			return;
		} catch (Exception e) {
			releasePlayer();
			statusText = "E: " + e.getMessage();
			this.repaint();
			return;
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	private void showError(String errorText) {
		Alert alert = new Alert("MMT:", errorText, null, AlertType.ERROR);
		Display d = Display.getDisplay(midlet);
		Displayable current = d.getCurrent();
		// Shows the alert over the current screen, which returns when it is dismissed, unless an
		// Alert is already showing.
		if (!(current instanceof Alert)) {
			d.setCurrent(alert, current);
		}
	}

	public final void playerUpdate(final Player player, final String ev,
			final Object obj) {
		Display display;
		display = Display.getDisplay(midlet);
		// Player callbacks arrive on the player's own thread, so callSerially hands the event to a
		// PlayerEventThread run in the UI event sequence.
		display.callSerially(new PlayerEventThread(this, player, ev, obj));
	}

	public final void onPlayerEvent(Player player, String ev) {
		repaint();
		if (ev == PlayerListener.END_OF_MEDIA) {
			// Closing the player produces a CLOSED event, which clears the player and resumes the
			// browser.
			player.close();
		} else if (ev == PlayerListener.CLOSED) {
			this.player = null;
			canvas.resumeMain();
		} else if (ev == PlayerListener.STOPPED) {
			player.close();
		}
	}

	public final int getProgress() {
		int r = 0;

		// 0 with no player (none started, or it failed), or while the duration is 0 or unknown.
		if (player == null) {
			return r;
		}
		long mt = player.getMediaTime();
		long d = player.getDuration();
		if (d <= 0) {
			return r;
		}

		// Media time and duration are in microseconds; for example, 5,000,000 of 20,000,000 gives
		// 25.
		r = (int) (mt * 100 / d);

		return r;
	}

}
