package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
 * device: this keeps what it was last asked (tune, format, gain, loop count, playing or stopped)
 * and makes no sound. lastPlayed is the Sound that was last asked to play.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;

	public static Sound lastPlayed;

	public byte[] data;
	public int type;
	public int gain;
	public int loops;
	public boolean playing;
	public SoundListener listener;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.type = type;
		playing = false;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		this.loops = loops;
		playing = true;
		lastPlayed = this;
	}

	public void stop() {
		playing = false;
	}
}
