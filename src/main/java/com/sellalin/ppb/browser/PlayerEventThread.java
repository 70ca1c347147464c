package com.sellalin.ppb.browser;

import javax.microedition.media.Player;

/**
 * Calls the player listener in its own thread.
 */
public final class PlayerEventThread extends Thread {
	private Object owner;

	private Player player = null;
	private String eventType = null;
	private Object eventData = null;

	PlayerEventThread(Object owner, Player player, String eventType, Object eventData) {
		this.owner = owner;
		this.player = player;
		this.eventType = eventType;
		this.eventData = eventData;
	}

	/**
	 * Runs the owner's handler, a VideoCanvas or DeviceActions, off the caller's thread, passing
	 * only the player and the event type.
	 */
	public final void run() {
		if (owner instanceof VideoCanvas) {
			((VideoCanvas) owner).onPlayerEvent(player, eventType);
			return;
		}
		((DeviceActions) owner).handlePlayerEvent(player, eventType);
	}
}
