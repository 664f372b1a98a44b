import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * Starts GameMidlet in MicroEmulator's Headless host, as the phone loads it, with the record
 * store kept in files under target/phone-home, and drives the GameScreen that the MIDlet shows.
 */
class Phone {
	static final File HOME = new File("target/phone-home").getAbsoluteFile();

	static {
		// MicroEmulator keeps its record stores under user.home; read once, at its first use.
		System.setProperty("user.home", HOME.getPath());
	}

	static Phone current;

	GameMidlet midlet;
	GameScreen screen;

	/** Starts the MIDlet, after ending the last one; a fresh phone has an empty record store. */
	static Phone start(boolean fresh) {
		if (current != null) {
			current.stop();
		}
		if (fresh) {
			delete(new File(HOME, ".microemulator"));
		}
		Sound.lastPlayed = null;
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
		final Phone phone = new Phone();
		phone.waitFor("the MIDlet shows its GameScreen", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (!(m instanceof GameMidlet) || m == before) {
				return false;
			}
			phone.midlet = (GameMidlet) m;
			Object current = Display.getDisplay(m).getCurrent();
			phone.screen = current instanceof GameScreen ? (GameScreen) current : null;
			return phone.screen != null;
		});
		current = phone;
		return phone;
	}

	/** Starts the MIDlet and waits for the main menu, with its items counted. */
	static Phone atMainMenu(boolean fresh) {
		Phone phone = start(fresh);
		phone.waitForMainMenu();
		return phone;
	}

	void waitForMainMenu() {
		waitFor("the main menu", () -> state() == 2 && screen.phaseTimer >= 2);
	}

	/** Waits for a menu screen that the loop draws once and then pauses on. */
	void waitForMenuDrawn(final int state) {
		waitFor("state " + state + " drawn", () -> state() == state && !screen.running);
	}

	/**
	 * From a fresh main menu, chooses player n (0..5) for a tournament and waits for play. When
	 * playerServes, the player is drawn to serve; with gaugeFull, the super attack gauge is full,
	 * so play opens with the prompt.
	 */
	static Phone startMatch(int n, final boolean playerServes, final boolean gaugeFull) {
		final Phone phone = atMainMenu(true);
		phone.key(-6);
		phone.waitForState(5);
		for (int i = 0; i < n; i++) {
			phone.key(-4);
		}
		phone.key(-6);
		phone.waitFor("the serving side drawn", () -> state() == 6 && phone.screen.pendingAction == 1);
		synchronized (phone.screen) {
			if (playerServes) {
				phone.screen.server = -1;
			}
			if (gaugeFull) {
				phone.screen.playerHits = 24;
				phone.screen.attackReady = true;
			}
		}
		phone.waitForState(7);
		return phone;
	}

	/** Says yes to the super attack prompt, waits for the magic's intro and serves. */
	void useSuperAttack() {
		waitFor("the super attack prompt", () -> screen.attackPrompt);
		key(-6);
		waitFor("the serve after the magic intro", () -> screen.gameMode == 2);
		serve();
	}

	/** The player's serve: 0 tosses the ball, and # or * hits it across to the other half. */
	void serve() {
		key(48);
		waitFor("the toss", () -> screen.gameMode == 3);
		key(screen.ballX <= 7625 ? 35 : 42);
		waitFor("the served ball", () -> screen.leftMove);
	}

	/** Plays out the next point, serving when the player serves and hitting nothing else. */
	void playPoint() {
		waitFor("the serve", () -> screen.gameMode == 2);
		if (screen.hitSide == -1) {
			serve();
		}
		waitFor("the point to end", () -> screen.pointOver);
		waitFor("the next point", () -> !screen.pointOver || state() != 7);
	}

	/** Ends this MIDlet's game thread, as the phone ends the VM, so the next start runs alone. */
	void stop() {
		try {
			Field f = GameScreen.class.getDeclaredField("thread");
			f.setAccessible(true);
			Thread t = (Thread) f.get(screen);
			t.interrupt();
			t.join(2000);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int state() {
		return FlagHolder.flag;
	}

	void key(int code) {
		screen.keyPressed(code);
		screen.keyReleased(code);
	}

	void waitForState(final int state) {
		waitFor("state " + state, () -> state() == state);
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", mode " + screen.gameMode + ", ball " + screen.ballX + "," + screen.ballY + "," + screen.ballHeight + ", running " + screen.running + ")");
			}
			sleep(10);
		}
	}

	/** Waits for the game loop to run n more frames. */
	void frames(int n) {
		sleep(n * 120);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
