/*
 * These tests send soft key and arrow codes to a fresh MIDlet, then check Phone.state(), the
 * GameScreen's menu fields and the stubbed Sound's last tune. Some tests restart without clearing
 * the record store to prove that settings persist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/**
 * Jobs 1 to 5 and 11 of the program, driven through the real MIDlet's keys.
 */
public class MenuJobsTest {

	@After
	public void stopPhone() {
		Phone.current.stop();
	}

	@Test
	public void startShowsSplashIntroAndMainMenuAndPlaysTheIntroTune() throws Exception {
		final Phone phone = Phone.start(true);
		final List<Integer> seen = new ArrayList<Integer>();
		// Each state is recorded only when it changes, so seen ends up as the order of screens up
		// to the main menu.
		phone.waitFor("the main menu", () -> {
			int s = Phone.state();
			if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
				seen.add(s);
			}
			return s == 2;
		});
		assertEquals(Arrays.asList(0, 1, 2), seen);

		// The expected tune comes from SoundPlayer's private static field, read by reflection, and
		// the played tune must match it byte for byte with a loop count of 0.
		Field intro = SoundPlayer.class.getDeclaredField("introTune");
		intro.setAccessible(true);
		final byte[] introTune = (byte[]) intro.get(null);
		phone.waitFor("the intro tune", () -> Sound.lastPlayed != null && Sound.lastPlayed.playing);
		assertArrayEquals(introTune, Sound.lastPlayed.data);
		assertEquals(0, Sound.lastPlayed.loops);
	}

	@Test
	public void mainMenuCursorWrapsSelectOpensAndBackExits() {
		Phone phone = Phone.atMainMenu(true);
		GameScreen screen = phone.screen;
		assertEquals(5, screen.menuCount);
		// The cursor wraps: up from item 0 lands on 4, the last of five items, and down from 4
		// comes back to 0.
		phone.key(-1);
		assertEquals(4, screen.menuCursor);
		phone.key(-2);
		assertEquals(0, screen.menuCursor);

		phone.key(-6);
		assertEquals(5, Phone.state());

		// The exit check needs a new MIDlet. Storing it in current lets the @After step stop that
		// one.
		Phone.current = phone = Phone.atMainMenu(true);
		phone.key(-7);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void settingsToggleAndAreKeptAcrossARestart() {
		Phone phone = Phone.atMainMenu(true);
		final GameScreen screen = phone.screen;
		assertTrue(screen.soundOn);
		assertTrue(screen.vibrateOn);
		phone.key(-2);
		phone.key(-6);
		// Settings is drawn once and the loop then pauses, so the test waits for running to be
		// false before pressing keys.
		phone.waitForMenuDrawn(4);

		// Turning sound off also stops the tune that is playing.
		phone.key(-6);
		assertFalse(phone.screen.soundOn);
		assertFalse(Sound.lastPlayed.playing);
		phone.key(-2);
		phone.key(-6);
		assertFalse(phone.screen.vibrateOn);
		assertEquals(1, phone.screen.menuFlags[1]);
		assertEquals(1, phone.screen.menuFlags[2]);

		phone.key(-7);
		assertEquals(2, Phone.state());
		phone.key(-7);

		// After the restart both settings are still off, and in three frames of the menu no sound
		// is played.
		phone = Phone.atMainMenu(false);
		assertFalse(phone.screen.soundOn);
		assertFalse(phone.screen.vibrateOn);
		phone.frames(3);
		assertNull(Sound.lastPlayed);
	}

	@Test
	public void instructionsPageWithUpAndDownAndBackReturns() {
		final Phone phone = Phone.atMainMenu(true);
		final GameScreen screen = phone.screen;
		phone.key(-2);
		phone.key(-2);
		phone.key(-6);
		phone.waitForMenuDrawn(14);

		// Paging stops at both ends: two ups from page 1 stay at 0, and more downs than there are
		// pages stop on the last page.
		phone.key(-2);
		assertEquals(1, screen.instructionPage);
		assertTrue(screen.pageMarked[1]);
		assertFalse(screen.pageMarked[0]);
		phone.key(-1);
		phone.key(-1);
		assertEquals(0, screen.instructionPage);
		for (int i = 0; i < screen.instructionPages + 2; i++) {
			phone.key(-2);
		}
		assertEquals(screen.instructionPages - 1, screen.instructionPage);

		phone.key(-7);
		assertEquals(2, Phone.state());
		// Going back restarts the game loop.
		assertTrue(screen.running);
	}

	@Test
	public void aboutHasTwoPagesAndBackReturns() {
		final Phone phone = Phone.atMainMenu(true);
		final GameScreen screen = phone.screen;
		phone.key(-1);
		phone.key(-1);
		phone.key(-6);
		phone.waitForMenuDrawn(13);

		// The about screen keeps its page in confirmIndex, which moves between 0 and 1.
		phone.key(-2);
		assertEquals(1, screen.confirmIndex);
		phone.key(-1);
		assertEquals(0, screen.confirmIndex);

		phone.key(-7);
		assertEquals(2, Phone.state());
		assertTrue(screen.running);
	}
}
