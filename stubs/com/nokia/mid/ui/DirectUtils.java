package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
 * hands out keeps the alpha: MicroEmulator's Graphics draws through a java.awt.Graphics2D, whose
 * colour is set with the alpha, so later fills are translucent.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void setARGBColor(int argb) {
				if (g instanceof J2SEDisplayGraphics) {
					((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argb, true));
				} else {
					g.setColor(argb);
				}
			}
		};
	}
}
