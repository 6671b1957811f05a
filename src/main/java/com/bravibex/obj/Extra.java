package com.bravibex.obj;

/**
 * Layout settings from the config's "extra" object. Plain data holder; cycleTime is in seconds,
 * colour components are 0-255.
 */
public class Extra {
	/**
	 * 0 keeps the first shown ad for good and stops retrying; see
	 * BraviBexLayout.scheduleNextCycle.
	 */
	public int cycleTime;
	public int locationOn;
	public int transition;
	public int bgRed;
	public int bgGreen;
	public int bgBlue;
	public int bgAlpha;
	public int fgRed;
	public int fgGreen;
	public int fgBlue;
	public int fgAlpha;
}
