/*
 * These tests check that pausing freezes play and that resuming continues it. They pause in three
 * ways: from the right soft key, from the phone covering the canvas with another screen, and
 * through the MIDlet's pauseApp and startApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 9 of the program: the pause menu, and the phone pausing and hiding the MIDlet.
 */
public class PauseJobTest {

	@After
	public void stopPhone() {
		Phone.current.stop();
	}

	@Test
	public void rightSoftKeyInPlayPausesAndResumeGameGoesOnWithTheRally() {
		final Phone phone = Phone.startMatch(0, true, false);
		final GameScreen screen = phone.screen;
		phone.serve();

		phone.key(-7);
		assertEquals(11, Phone.state());
		// lastMenu keeps the state that the pause menu returns to, here play (7).
		assertEquals(7, screen.lastMenu);
		phone.waitForMenuDrawn(11);
		// The ball height stays the same over three frames, which shows the rally is frozen while
		// paused.
		int height = screen.ballHeight;
		phone.frames(3);
		assertEquals(height, screen.ballHeight);

		phone.key(-6);
		assertEquals(7, Phone.state());
		phone.waitFor("the ball to move on", () -> screen.ballHeight != height);
	}

	@Test
	public void pauseOnChoosePlayerOpensSettingsThatReturnThereAndBackToTitle() {
		final Phone phone = Phone.atMainMenu(true);
		final GameScreen screen = phone.screen;
		phone.key(-6);
		phone.waitForState(5);
		// Pause also opens from the choose player screen (state 5).
		phone.key(-7);
		assertEquals(11, Phone.state());

		phone.key(-2);
		// The second pause item opens settings, and back from there returns to choose player, not
		// to the title.
		phone.key(-6);
		assertEquals(4, Phone.state());
		phone.key(-7);
		assertEquals(5, Phone.state());

		phone.key(-7);
		// One step up from where the cursor stands brings it to item 2, back to title.
		phone.key(-1);
		assertEquals(2, screen.menuIndex);
		phone.key(-6);
		phone.waitForMainMenu();
	}

	@Test
	public void thePhoneHidingThePlayScreenOpensThePauseMenu() {
		final Phone phone = Phone.startMatch(1, false, false);
		Display display = Display.getDisplay(phone.midlet);
		// Showing a Form in place of the canvas hides it, and the game responds by opening its
		// pause menu.
		display.setCurrent(new Form("Incoming call"));
		phone.waitForState(11);
		display.setCurrent(phone.screen);
		phone.key(-6);
		assertEquals(7, Phone.state());
		assertTrue(phone.screen.running);
	}

	@Test
	public void thePhonePausingAndResumingTheMidletLeavesTheMainMenuWorking() throws Exception {
		final Phone phone = Phone.atMainMenu(true);
		final GameScreen screen = phone.screen;
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		// The test calls pauseApp then startApp as the phone would. It then checks that the menu's
		// phaseTimer still advances and that a select still reaches choose player.
		access.pauseApp();
		access.startApp();

		final int timer = screen.phaseTimer;
		phone.waitFor("the menu to blink on", () -> screen.phaseTimer != timer);
		phone.key(-6);
		phone.waitFor("the choose player screen ready", () -> Phone.state() == 5 && screen.phaseTimer > 0);
	}
}
