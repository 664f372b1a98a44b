package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's vibra and
 * backlight are a device: this keeps what it was last asked and drives nothing.
 */
public class DeviceControl {

	public static int vibraStrength;
	public static long vibraDuration;
	public static int vibraCount;
	public static int lightNumber;
	public static int lightLevel;

	public static void startVibra(int strength, long duration) {
		vibraStrength = strength;
		vibraDuration = duration;
		vibraCount++;
	}

	public static void setLights(int num, int level) {
		lightNumber = num;
		lightLevel = level;
	}
}
