/*
 * Plays fixed tone sequences through the Nokia Sound API and drives the vibra motor and backlight
 * through DeviceControl. Every tune goes through playBytes, which reuses a single Sound object.
 * That object is built on the first call and then re-initialised with new bytes for each play, so
 * a new tune takes over from whatever was playing. Failures are ignored silently.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

class SoundPlayer implements SoundListener {

	private static final byte[] introTune = {2, 74, 58, 64, 4, 0, 51, 30, 78, 4, 32, 78, 5, 104, 94, -92, 32, 106, -92, 32,
			-94, 100, 65, -56, 16, -127, -54, 36, -115, 9, -44, -124, 12, 84, -124, 13, -112, -46, 9, 32, -101, 0, 0};
	private static final byte[] hitTune = {2, 74, 58, 64, 4, 0, 7, 24, -125, 72, 0};
	private static final byte[] serveTune = {2, 74, 58, 64, 4, 0, 7, 42, -126, -60, 0};
	private static final byte[] rallyTune = {2, 74, 58, 64, 4, 0, 65, 20, -126, 48, 33, 2, 112, 33, 2, 48, 33, 2, 112, 33, 2,
			48, 33, 2, 112, 33, 2, 48, 33, 2, 112, 35, 2, 16, 39, 2, 16, 35, 2, 16, 39, 2, 16, 35, 2, 16, 39, 2, 16, 35, 2,
			16, 39, 0, 0};
	private static final byte[] missTune = {2, 74, 58, 64, 4, 0, 31, 18, -126, 112, 32, -62, 16, 47, 18, 12, 33, 66, 112, 32,
			-62, 16, 47, 2, 12, 39, 82, 104, 0};
	private static final byte[] winTune = {2, 74, 58, 64, 4, 0, 11, 24, -125, 81, 73, 54, 0, 0};
	private static final byte[] loseTune = {2, 74, 58, 64, 4, 0, 13, 40, -125, 112, 53, 3, 16, 45, 0, 0};
	private static final byte[] pointTune = {2, 74, 58, 64, 4, 0, 7, 24, -126, 104, 0};
	private static final byte[] chimeTune = {2, 74, 58, 64, 4, 0, 19, 30, 78, -92, 32, 78, -92, 32, 78, -92, 32, -125, -116,
			0};

	private Sound createdSound = null;
	private Sound playingSound = null;
	private Sound soundToDiscard = null;

	public SoundPlayer() {
	}

	/**
	 * The listener is registered in playBytes, but state changes are not acted on.
	 */
	public void soundStateChanged(Sound arg0, int arg1) {
	}

	/**
	 * The intro, rally and miss tunes pass 0 as loops and the rest pass 1; the value goes straight
	 * to Sound.play.
	 */
	private void playBytes(byte[] bytes, int loops) {
		try {
			if (playingSound == null) {
				playingSound = new Sound(bytes, Sound.FORMAT_TONE);
				playingSound.setSoundListener(this);
				// The listener and gain are applied only when the Sound is first built, not on
				// later plays.
				playingSound.setGain(250);
			}
			playingSound.init(bytes, Sound.FORMAT_TONE);
			playingSound.play(loops);
		} catch (Exception e) {
		}
	}

	public void stopSound() {
		// Nothing happens before the first tune, because the Sound is created lazily in playBytes.
		if (playingSound != null) {
			playingSound.stop();
		}
	}

	public void playIntro() {
		playBytes(introTune, 0);
	}

	public void playHit() {
		playBytes(hitTune, 1);
	}
	
	public void playServe() {
		playBytes(serveTune, 1);
	}
	
	public void playRally() {
		playBytes(rallyTune, 0);
	}
	
	public void playMiss() {
		playBytes(missTune, 0);
	}
	
	public void playWin() {
		playBytes(winTune, 1);
	}
	
	public void playLose() {
		playBytes(loseTune, 1);
	}
	
	public void playPoint() {
		playBytes(pointTune, 1);
	}
	
	public void playChime() {
		playBytes(chimeTune, 1);
	}

	public void vibrate() {
		try {
			// Starts the vibra at level 20 for 50 milliseconds.
			DeviceControl.startVibra(20, 50L);
		} catch (Exception e) {
		}
	}

	public void setLights(int brightness) {
		try {
			// Sets light number 0 to the given brightness level.
			DeviceControl.setLights(0, brightness);
		} catch (Exception e) {
		}
	}
}
