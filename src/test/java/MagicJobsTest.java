import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/**
 * Job 8 (the super attack and its magics) and job 12 (vibration and backlight), driven through
 * the real MIDlet's keys.
 */
public class MagicJobsTest {

	@After
	public void stopPhone() {
		Phone.current.stop();
	}

	@Test
	public void goodHitsFillTheSuperAttackGauge() {
		final Phone phone = Phone.startMatch(2, true, false);
		final GameScreen screen = phone.screen;
		phone.waitFor("the empty gauge", () -> screen.attackLevel == 0);
		phone.key(48);
		phone.waitFor("the toss", () -> screen.gameMode == 3);
		// COCO's accuracy of 3 adds 6 to the gauge per hit; the eighth hit passes its 47.
		for (int i = 0; i < 8; i++) {
			phone.key(48);
		}
		assertEquals(8, screen.playerHits);
		phone.waitFor("the gauge to fill", () -> screen.attackReady);
		assertEquals(screen.maxAttackLevel, screen.attackLevel);
	}

	@Test
	public void rockyShakeRocksChangeTheBallsCourseWhereOverlapsBallSaysTheyHitIt() {
		final Phone phone = startMagic(3);
		final GameScreen screen = phone.screen;

		// A rock lying where a low ball passes is under it: the ball keeps its course.
		phone.waitFor("a low ball with the first rock landed", () -> {
			synchronized (screen) {
				return screen.rocks[0].getFallHeight() == 0 && screen.motionStep >= 4 && screen.ballHeight < 2000
						&& !screen.rocks[1].overlapsBall() && !screen.rocks[2].overlapsBall();
			}
		});
		int xStep;
		synchronized (screen) {
			placeUnderBall(screen, screen.rocks[0]);
			assertFalse(screen.rocks[0].overlapsBall());
			xStep = screen.xStep;
		}
		nextStep(phone);
		assertEquals(xStep, screen.xStep);

		// A landed rock at the place of a ball in the air knocks it: a new drift and speed.
		phone.waitFor("a ball in the air over the table", () -> screen.ballHeight > 2310 && screen.ballY >= 0);
		synchronized (screen) {
			placeUnderBall(screen, screen.rocks[0]);
			assertTrue(screen.rocks[0].overlapsBall());
		}
		nextStep(phone);
		assertTrue("xStep " + screen.xStep, Arrays.asList(300, 600, 900).contains(screen.xStep));
	}

	/** Player n's super attack, from a full gauge: the prompt, yes, the magic's intro, the serve. */
	private static Phone startMagic(int n) {
		Phone phone = Phone.startMatch(n, true, true);
		phone.useSuperAttack();
		assertEquals(n, phone.screen.magicIndex);
		return phone;
	}

	private static void placeUnderBall(GameScreen screen, HitZone rock) {
		rock.setOriginX(screen.ballX - 2000);
		rock.setOriginY(screen.ballY - 3000);
		rock.setFallHeight(0);
	}

	private static void nextStep(final Phone phone) {
		final int step = phone.screen.motionStep;
		phone.waitFor("the next step", () -> phone.screen.motionStep != step);
	}

	@Test
	public void thunderAttackShowsSprite96ThenSprite97() {
		final Phone phone = startMagic(4);
		final GameScreen screen = phone.screen;

		// The renderer asks thunderAttack for the sprite once per frame while wallHit is set.
		final List<Integer> sprites = new ArrayList<Integer>();
		final int[] seen = {0};
		phone.waitFor("one cycle of steps 1 to 10", () -> {
			synchronized (screen) {
				int step = screen.motionStep;
				if (screen.wallHit && step == seen[0] + 1) {
					seen[0] = step;
					sprites.add(screen.thunderAttack());
				}
			}
			return seen[0] == 10;
		});
		assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 96, 96, 97, 97), sprites);
	}

	@Test
	public void withVibrationOnAShakeReachesTheVibraAndWithItOffItDoesNot() {
		final int before = DeviceControl.vibraCount;
		final Phone phone = startMagic(5);
		final GameScreen screen = phone.screen;
		assertEquals(100, DeviceControl.lightLevel);
		assertEquals(0, DeviceControl.lightNumber);
		phone.waitFor("the shake to vibrate", () -> DeviceControl.vibraCount > before);
		assertEquals(20, DeviceControl.vibraStrength);
		assertEquals(50L, DeviceControl.vibraDuration);

		phone.key(-7);
		phone.key(-2);
		phone.key(-6);
		assertEquals(4, Phone.state());
		phone.key(-2);
		phone.key(-6);
		assertFalse(screen.vibrateOn);
		phone.key(-7);
		assertEquals(7, Phone.state());

		final int count = DeviceControl.vibraCount;
		final List<Integer> offsets = new ArrayList<Integer>();
		phone.waitFor("four more shake steps", () -> {
			if (offsets.isEmpty() || offsets.get(offsets.size() - 1) != screen.sceneX) {
				offsets.add(screen.sceneX);
			}
			return offsets.size() > 4;
		});
		assertEquals(count, DeviceControl.vibraCount);
	}
}
