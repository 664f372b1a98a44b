package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the one member the
 * game calls.
 */
public interface DirectGraphics {

	/**
	 * Sets the colour of later drawing to 0xAARRGGBB, alpha included.
	 */
	void setARGBColor(int argb);
}
