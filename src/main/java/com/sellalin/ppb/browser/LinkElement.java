package com.sellalin.ppb.browser;

import javax.microedition.lcdui.Display;

import unnamed.Settings;

/**
 * Hidden timed element that fires its link on the canvas and can vibrate. An optional named setting can
 * disable it.
 */
public final class LinkElement extends Element implements TimedTask {
	private boolean triggered = false;
	private long startedAt;
	private long minInterval;
	private long timeout;
	boolean vibrate = false;

	public LinkElement(int type, int minInterval, int timeout, String href, String param, String label, int align, String name) {
		super(4, href, param, label, align);
		this.hidden = true;

	    // Intervals are given in seconds
		this.minInterval = minInterval * 1000;
		this.timeout     = timeout * 1000;
		this.settingName = name;
	}

	/**
	 * Restarts the timer and clears the triggered flag.
	 **/
	public final void restart() {
		this.startedAt  = System.currentTimeMillis();
		this.triggered = false;
	}

	/** Marks the task as run at the given time and fires it unless its setting disables it **/
	public final boolean tryExecute(long time) {

		this.startedAt  = time;
		this.triggered  = true;

		if (settingName != null) {
			String key = "--" + settingName + "--";
			String value = Settings.resolve(key, null).toLowerCase();
			// A setting that is present and not enabled skips the action
			if (!value.equals(key.toLowerCase()) && !value.equals("1") && !value.equals("yes") && !value.equals("true")) {
				return true;
			}
		}

		MainMidlet.midlet.canvas.handleLink(this);


		if (vibrate) {
			Display.getDisplay(MainMidlet.midlet).vibrate(2000);

		}
		// Reread because restart() clears the flag if it runs during handleLink.
		return this.triggered;
	}

	/**
	 * Returns true when there is no timeout or the minimum interval or the timeout has passed since start-up.
	 **/
	public final boolean isReady() {

		if (timeout > 0) {
			// Elapsed time counts from application start, not startedAt. Readiness comes once it
			// exceeds either limit, so effectively the smaller one. For example, minInterval 5 s
			// and timeout 10 s gives ready after 5 s.
			long elapsed = System.currentTimeMillis() - MainMidlet.startTime;
			if (minInterval < elapsed)  {
			    return true;
			}
			if (elapsed > timeout) {
			    return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the task was triggered.
	 **/
	public final boolean isDone() {
		return this.triggered;
	}

	/**
	 * Returns the minimum interval in milliseconds.
	 **/
	public final long getDelay() {
		return minInterval;
	}

	public final long getLastRunTime() {
		return startedAt;
	}


	private String settingName = null;
}
