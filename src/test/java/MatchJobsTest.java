/*
 * Each test starts its own MIDlet through Phone and presses keys on the GameScreen, or sets its
 * fields directly, before checking its state. The tests cover the serve draw, scoring, round and
 * match ends, and saving and restoring a match. The screen fields read here show which side is
 * which: -1 is the player's side and -2 the opponent's. That is how startMatch forces the player
 * to serve, and a match won by -2 names the opponent as winner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 6, 7, 10 and 11 of the program, and the rules of rounds and matches, driven through the
 * real MIDlet's keys.
 */
public class MatchJobsTest {

	/**
	 * Interrupting and joining the game thread after each test keeps an earlier loop from running
	 * beside the next test's MIDlet.
	 */
	@After
	public void stopPhone() {
		Phone.current.stop();
	}

	@Test
	public void choosingAPlayerDrawsAnotherOpponentAndPlayStartsWithTheServe() {
		// A fresh record store holds no saved match, so the main menu opens with five items and
		// the first select goes to choose player.
		final Phone phone = Phone.atMainMenu(true);
		final GameScreen screen = phone.screen;
		phone.key(-6);
		phone.waitForState(5);
		phone.key(-4);
		phone.key(-4);
		phone.key(-2);
		assertEquals(5, screen.playerCursor);
		phone.key(-6);
		phone.waitForState(6);
		assertEquals(5, screen.playerIndex);
		assertNotEquals(5, screen.opponentIndex);
		// With player 5 chosen, the only indices left for the drawn opponent are 0 to 4.
		assertTrue(screen.opponentIndex >= 0 && screen.opponentIndex < 5);

		// The server is read only once the draw phase has run past 12 ticks; it must be one of the
		// two sides.
		phone.waitFor("who serves", () -> screen.phaseTimer > 12);
		int serving = screen.server;
		assertTrue(serving == -1 || serving == -2);
		// In play, gameMode 2 is the wait for a serve, and the side due to hit is the side that
		// was drawn.
		phone.waitForState(7);
		assertEquals(2, screen.gameMode);
		assertEquals(serving, screen.hitSide);
	}

	@Test
	public void aPointPlayedThroughTheKeysIsCountedForTheSideThatWonIt() {
		Phone phone = Phone.startMatch(0, true, false);
		GameScreen screen = phone.screen;
		phone.serve();
		// The scores are read at least three ticks into the point-over phase.
		phone.waitFor("the point to end", () -> screen.pointOver && screen.phaseTimer >= 3);
		// lastHit is the side that lost the point ("Player loses" for -1).
		if (screen.lastHit == -1) {
			assertEquals(0, screen.leftScore);
			assertEquals(1, screen.rightScore);
		} else {
			assertEquals(1, screen.leftScore);
			assertEquals(0, screen.rightScore);
		}
	}

	@Test
	public void aRoundNeedsTwentyOnePointsAndALeadOfTwo() {
		// The player does not serve here, so playPoint only waits while the opponent serves and
		// the point plays out.
		Phone phone = Phone.startMatch(1, false, false);
		GameScreen screen = phone.screen;
		// From 20-20 the next point makes 21-20 or 20-21, a lead of one, so the round goes on: 41
		// points in all, round 1, no wins.
		screen.leftScore = 20;
		screen.rightScore = 20;
		phone.playPoint();
		assertEquals(41, screen.leftScore + screen.rightScore);
		assertEquals(1, screen.roundIndex);
		assertEquals(0, screen.leftWins + screen.rightWins);

		// From 21-0 either result, 22-0 or 21-1, leaves the left side 21 or more and at least two
		// ahead, so it takes round 1. The scores reset, round 2 begins with its banner and the
		// match is saved.
		screen.leftScore = 21;
		screen.rightScore = 0;
		phone.playPoint();
		assertEquals(1, screen.leftWins);
		assertEquals(0, screen.rightWins);
		assertEquals(2, screen.roundIndex);
		assertEquals(0, screen.leftScore + screen.rightScore);
		assertTrue(screen.justArrived);
		assertTrue(screen.hasSave);
	}

	@Test
	public void twoRoundWinsEndTheMatchOnTheResultScreenAndBackGoesToTheTitle() {
		Phone phone = Phone.startMatch(2, false, false);
		final GameScreen screen = phone.screen;
		// The right side already has one round win, and at 21-0 the next point wins it a second
		// round either way, which ends the match on the result screen (state 8). The save is
		// cleared.
		screen.rightWins = 1;
		screen.rightScore = 21;
		phone.playPoint();
		phone.waitForState(8);
		assertEquals(-2, screen.winner);
		assertEquals(screen.opponentIndex, screen.winnerIndex);
		assertFalse(screen.hasSave);

		// With no save left, the main menu goes back to five items.
		phone.key(-6);
		phone.waitFor("the main menu without continue", () -> Phone.state() == 2 && screen.menuCount == 5);
	}

	@Test
	public void continueOnTheMainMenuRestoresTheSavedMatch() {
		Phone phone = Phone.startMatch(3, false, false);
		final GameScreen screen = phone.screen;
		phone.playPoint();
		assertTrue(screen.hasSave);
		byte left = screen.leftScore;
		byte right = screen.rightScore;
		int opponent = screen.opponentIndex;

		// After a point the saved match adds continue to the menu as its first item, where the
		// cursor starts.
		backToTitle(phone);
		phone.waitFor("continue on the main menu", () -> screen.menuCount == 6);
		assertEquals(0, screen.menuCursor);
		continueMatch(phone, left, right, 3, opponent);
	}

	@Test
	public void exitSavesSettingsAndMatchAndTheNextStartReadsThemBack() {
		Phone phone = Phone.startMatch(4, false, false);
		GameScreen screen = phone.screen;
		phone.playPoint();
		byte left = screen.leftScore;
		byte right = screen.rightScore;
		int opponent = screen.opponentIndex;
		backToTitle(phone);
		// Continue now heads the six items, so settings sits one step lower than on a fresh menu.
		phone.key(-2);
		phone.key(-2);
		phone.key(-6);
		phone.waitForState(4);
		// The first settings item turns sound off. Back returns to the main menu, and a second
		// back exits the MIDlet.
		phone.key(-6);
		phone.key(-7);
		phone.key(-7);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());

		// Not fresh: the record store from the last run is kept, so the settings and the match
		// must be read back from it.
		phone = Phone.atMainMenu(false);
		screen = phone.screen;
		assertFalse(screen.soundOn);
		assertEquals(6, screen.menuCount);
		continueMatch(phone, left, right, 4, opponent);
	}

	/** "continue" on the main menu: play resumes the saved match, with the round banner. */
	private static void continueMatch(Phone phone, byte left, byte right, int player, int opponent) {
		GameScreen screen = phone.screen;
		// Continue goes into play at once, with the scores, round 1 and both players restored.
		phone.key(-6);
		assertEquals(7, Phone.state());
		assertEquals(left, screen.leftScore);
		assertEquals(right, screen.rightScore);
		assertEquals(1, screen.roundIndex);
		assertEquals(player, screen.playerIndex);
		assertEquals(opponent, screen.opponentIndex);
		assertTrue(screen.justArrived);
	}

	/** The right soft key in play, then "back to title" in the pause menu. */
	private static void backToTitle(final Phone phone) {
		// The right soft key in play opens the pause menu (state 11), and its third item leads
		// back to the title.
		phone.key(-7);
		assertEquals(11, Phone.state());
		phone.key(-2);
		phone.key(-2);
		phone.key(-6);
		phone.waitForMainMenu();
	}
}
