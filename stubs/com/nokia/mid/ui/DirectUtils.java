package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
 * hands out keeps the alpha: MicroEmulator's Graphics (J2SEDisplayGraphics) draws through the
 * java.awt.Graphics2D that its getGraphics() returns, whose colour is set with the alpha, so later
 * fills are translucent. The method is found by reflection because MicroEmulator may load the
 * MIDlet's copy of that class in another class loader.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		Graphics2D found = null;
		try {
			found = (Graphics2D) g.getClass().getMethod("getGraphics").invoke(g);
		} catch (Exception e) {
		}
		final Graphics2D awt = found;
		return new DirectGraphics() {
			public void setARGBColor(int argb) {
				if (awt != null) {
					awt.setColor(new Color(argb, true));
				} else {
					g.setColor(argb);
				}
			}
		};
	}
}
