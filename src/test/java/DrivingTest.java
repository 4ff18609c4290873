/*
 * Tests for the player car's driving rules, run against the static game state. Each test starts a
 * run with Play.start(mode, car), places the player with Play.before, advances with Play.steps,
 * then checks fields of GameCanvas and Car. Key presses are simulated by writing keyStates
 * directly: 2 and 4 are digits 1 and 3, and 11, 12, 13 and 15 are UP, DOWN, LEFT and FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class DrivingTest {
	private static Car player() {
		return Play.player;
	}

	@Test
	public void everyModeStartsAndRunsWithEitherCar() {
		for (int car = 0; car < 2; car++) {
			for (int mode = 0; mode < 6; mode++) {
				Play.start(mode, car);
				boolean rolling = mode >= 1 && mode <= 4;
				assertEquals(rolling ? 0 : 1, player().lap);
				// Rolling starts in modes 1..4 begin on lap 0 in reverse gear (-1); the other
				// modes start on lap 1 in gear 1.
				assertEquals(rolling ? -1 : 1, player().gear);
				assertEquals(mode != 2 && mode != 3, GameCanvas.rival.active);
				assertTrue(GameCanvas.hudItem.active);
				Play.steps(75);
				assertEquals(1, player().lap);
				assertEquals(1, player().gear);
				assertTrue(player().rpm > 0);
			}
		}
	}

	@Test
	public void carCruisesBrakesSteersKeepsToTheRoadAndCountsLaps() {
		Play.start(2, 0);
		Play.before(1, 200);
		player().rpm = 0;
		Play.steps(90);
		assertEquals(1, player().gear);
		int cruise = player().rpm;
		// Cruising settles just under gear 1's target of 204800.
		assertTrue(cruise > 190000);
		GameCanvas.keyStates[12] = 1;
		Play.steps(5);
		assertEquals(0, player().gear);
		assertTrue(player().rpm < cruise);
		GameCanvas.keyStates[12] = 0;
		Play.steps(1);
		assertEquals(1, player().gear);

		Play.before(1, 200);
		GameCanvas.keyStates[13] = 1;
		Play.steps(10);
		assertTrue(player().worldX < 100);
		assertTrue(player().steerLevel < 0);
		GameCanvas.keyStates[13] = 0;

		// curves push outwards
		Play.before(Play.curve(1) + 1, 0);
		Play.steps(10);
		assertTrue(player().worldX > 0);
		Play.before(Play.curve(-1) + 1, 0);
		Play.steps(10);
		assertTrue(player().worldX < 0);

		// a barrier bumps the car back, off the road it slows
		Play.before(1, 700);
		Play.steps(1);
		assertEquals(650, player().worldX);
		assertTrue(player().collided);
		Play.before(5, 1000);
		Play.steps(40);
		assertTrue(player().rpm < 100000);

		player().placeAt(1, GameCanvas.trackLength - 1, 1000, 0);
		player().rpm = 204800;
		Play.steps(1);
		assertEquals(2, player().lap);
	}

	@Test
	public void boostShiftsUpForAPriceRenewsWhileHeldAndFallsBack() {
		Play.start(2, 0);
		Play.before(1, 200);
		GameCanvas.keyStates[15] = 1;
		Play.steps(1);
		assertEquals(2, player().gear);
		// Each FIRE upshift costs 512 of the 4096 boost, an eighth.
		assertEquals(4096 - 512, GameCanvas.boost);
		GameCanvas.keyStates[15] = 1;
		Play.steps(1);
		assertEquals(3, player().gear);
		assertEquals(4096 - 1024, GameCanvas.boost);
		Play.steps(130);
		assertEquals(3, player().gear);
		// Holding FIRE for 130 more steps costs one more 512, and the car stays in gear 3.
		assertEquals(4096 - 1536, GameCanvas.boost);
		GameCanvas.keyStates[15] = 0;
		Play.steps(130);
		assertEquals(1, player().gear);
		assertFalse(player().airborne);

		// With no boost left, UP does not shift.
		GameCanvas.boost = 0;
		GameCanvas.keyStates[11] = 1;
		Play.steps(1);
		assertEquals(1, player().gear);
	}

	@Test
	public void slideStartsInACurveScoresInMode2AndEndsOnTheStraight() {
		Play.start(2, 0);
		int curve = Play.curve(1);
		Play.before(curve + 1, 0);
		GameCanvas.keyStates[2] = 1;
		Play.steps(1);
		GameCanvas.keyStates[2] = 0;
		Play.steps(5);
		// Six steps at 200 points each: the step of the press plus the five after it.
		assertEquals(6 * 200, GameCanvas.slideScore);
		Play.steps(60);
		int score = GameCanvas.slideScore;
		// The slide ends before step 66 on its own, and the score stays put after it.
		assertTrue(score < 66 * 200);
		Play.steps(5);
		assertEquals(score, GameCanvas.slideScore);

		// a slide against the curve is refused, a hard steer into it starts one
		GameCanvas.slideScore = 0;
		Play.before(curve + 1, 0);
		GameCanvas.keyStates[4] = 1;
		Play.steps(1);
		GameCanvas.keyStates[4] = 0;
		Play.steps(1);
		assertEquals(0, GameCanvas.slideScore);
		Play.before(curve + 1, 0);
		GameCanvas.keyStates[13] = 1;
		Play.steps(15);
		assertTrue(GameCanvas.slideScore > 0);
	}

	/**
	 * Waits up to 10 steps for the car to leave the ground, then up to 100 steps for it to land,
	 * and returns the highest height seen.
	 */
	private static int flight() {
		int peak = 0;
		for (int i = 0; i < 10 && player().height == 0; i++) {
			Play.steps(1);
		}
		for (int i = 0; i < 100 && player().height != 0; i++) {
			peak = Math.max(peak, player().height);
			Play.steps(1);
		}
		assertEquals(0, player().height);
		return peak;
	}

	@Test
	public void rampAndCrestLaunchTheCarAndItLandsWithAShake() {
		Play.start(2, 0);
		Play.before(Play.find(0x7000, 0), -400);
		assertTrue(flight() > 100);
		assertTrue(GameCanvas.shakeTimer > 0);
		int crest = 1;
		// Finds the first segment whose pitch drops from the previous one by more than
		// LAUNCH_DROP.
		while (GameCanvas.pitch[crest - 1] - GameCanvas.pitch[crest] <= Car.LAUNCH_DROP) {
			crest++;
		}
		Play.before(crest, 200);
		assertTrue(flight() > 100);
	}

	@Test
	public void solidObjectsAndPiecesPushTheCarAsideOrCrashIt() {
		Play.start(2, 0);
		int object = Play.find(0x1000, 0);
		// The first object marker is 0x1000 | 1: a solid of width 300 at x = -200.
		int x = GameCanvas.objectX[GameCanvas.segmentData[object] & 0x7FF];
		Play.before(object, x + 250);
		Play.steps(3);
		// From 250 off centre the car is pushed out to exactly one object width, 300; a hit on the
		// centre crashes it.
		assertEquals(x + 300, player().worldX);
		assertFalse(player().airborne);
		Play.before(object, x);
		Play.steps(3);
		assertTrue(player().airborne);
		// The piece at marker 0x3000 | 0 spans -800..-400, so -600 hits it and 600 passes.
		Play.before(Play.find(0x3000, 0), -600);
		Play.steps(3);
		assertTrue(player().airborne);
		Play.before(Play.find(0x3000, 0), 600);
		Play.steps(3);
		assertFalse(player().airborne);
	}

	@Test
	public void crashZoneCrashesOnlyACarOffTheRoad() {
		Play.start(2, 0);
		int zone = 0;
		while ((GameCanvas.surface[zone] & 0xFF) != 0xD0) {
			zone++;
		}
		Play.before(zone, 0);
		Play.steps(3);
		assertFalse(player().airborne);
		Play.before(zone, 700);
		Play.steps(3);
		assertTrue(player().airborne);
	}

	@Test
	public void breakableBonusSmashesAndInMode3HalvesSpeedForAPenalty() {
		Play.start(3, 0);
		// The second object marker is 0x1000 | 3, kind 5, the breakable bonus.
		int bonus = Play.find(0x1000, Play.find(0x1000, 0) + 1);
		Play.before(bonus, GameCanvas.objectX[GameCanvas.segmentData[bonus] & 0x7FF]);
		Play.steps(3);
		assertTrue(Car.smashTimer > 0);
		assertEquals(1L, GameCanvas.penalties);
		// Below 110000, about half the cruise speed of roughly 204800.
		assertTrue(player().rpm < 110000);
		assertFalse(player().airborne);
	}

	@Test
	public void launchMarkerThrowsTheCarUpWithoutCrashEffects() {
		Play.start(2, 0);
		GameCanvas.shakeTimer = 0;
		Play.before(Play.find(0x8000, 0), 0);
		Play.steps(3);
		assertTrue(player().airborne);
		assertEquals(0, GameCanvas.shakeTimer);
	}

	@Test
	public void markersSetTimeTrafficAndTimeOutEndsTheRun() {
		Play.start(0, 0);
		Play.before(Play.find(0x6000, 0), 200);
		Play.steps(3);
		// Marker 0x6000 | 45 sets 45 s, and the steps that follow have already counted 164 ticks
		// off it.
		assertEquals((45 << 12) - 164, GameCanvas.timeLeft);
		int traffic = Play.find(0x9000, 0);
		Play.before(traffic, 200);
		Play.steps(3);
		assertTrue(GameCanvas.trafficRangeOn);
		assertTrue(GameCanvas.trafficOn);
		// The low 12 bits times 1000: 0x9000 | 8 gives an interval of 8000; the next 0x9000 marker
		// turns traffic off.
		assertEquals((GameCanvas.segmentData[traffic] & 0xFFF) * 1000, GameCanvas.trafficInterval);
		Play.before(Play.find(0x9000, traffic + 1), 200);
		Play.steps(3);
		assertFalse(GameCanvas.trafficRangeOn);
		assertFalse(GameCanvas.trafficOn);
		// 100 ticks is less than one step, so the countdown runs out on the next step.
		GameCanvas.timeLeft = 100;
		Play.steps(1);
		assertTrue(GameCanvas.runOver);
	}

	@Test
	public void afterACrashTheCarStopsWaitsAndIsPutBackOnTheRoad() {
		Play.start(2, 0);
		int piece = Play.find(0x3000, 0);
		Play.before(piece, -600);
		Play.steps(3);
		assertTrue(player().airborne);
		for (int i = 0; i < 400 && !GameCanvas.recovering; i++) {
			Play.steps(1);
		}
		assertTrue(GameCanvas.recovering);
		int progress = player().progress;
		Play.steps(2);
		assertEquals(progress, player().progress);
		for (int i = 0; i < 10 && GameCanvas.recovering; i++) {
			Play.steps(1);
		}
		assertFalse(player().airborne);
		// After the wait the car is put back at x = 200 and can speed up again.
		assertEquals(200, player().worldX);
		Play.steps(25);
		assertTrue(player().rpm > 100000);
	}

	@Test
	public void lastLapEndsTheRunWithASignalledDriftThenANewRunStarts() {
		Play.start(0, 0);
		// On lap 3 at the last segment, crossing the line makes lap 4, which is over the 3 laps.
		player().placeAt(3, GameCanvas.trackLength - 1, 1000, 0);
		player().rpm = 204800;
		Play.steps(1);
		assertTrue(GameCanvas.runOver);
		boolean signalled = false;
		for (int i = 0; i < 200 && GameCanvas.runOver; i++) {
			Play.steps(1);
			signalled |= Car.signalState == 11 || Car.signalState == 13;
		}
		assertTrue(signalled);
		assertFalse(GameCanvas.runOver);
		// Mode 0 restarts standing, on lap 1.
		assertEquals(1, player().lap);

		// a plain stop before the last lap in mode 1, and with car 1
		Play.start(1, 0);
		// Mode 1 runs out of time before its last lap and stops in gear 0; car 1 stops with no
		// signal at all.
		Play.before(5, 200);
		GameCanvas.timeLeft = 100;
		Play.steps(2);
		assertTrue(GameCanvas.runOver);
		assertEquals(0, player().gear);
		Play.start(0, 1);
		player().placeAt(3, GameCanvas.trackLength - 1, 1000, 0);
		player().rpm = 204800;
		Play.steps(2);
		assertEquals(0, player().gear);
		assertEquals(-1, Car.signalState);
	}

	@Test
	public void eventMarkersShowOneAtATimeByPriority() throws Exception {
		// eventId is private, so it is read by reflection.
		Field event = Car.class.getDeclaredField("eventId");
		event.setAccessible(true);
		Play.start(2, 0);
		Play.before(5, 700);
		Play.steps(1);
		assertEquals(16, event.getInt(null));
		player().worldX = 1100;
		Play.steps(1);
		// Event 16 from the barrier at 700 stays shown while the car stays off the road at 1100.
		assertEquals(16, event.getInt(null));
		Play.before(Play.find(0x3000, 0), -600);
		Play.steps(3);
		for (int i = 0; i < 100 && event.getInt(null) != 20; i++) {
			Play.steps(1);
		}
		assertEquals(20, event.getInt(null));
	}

	@Test
	public void pauseHoldsTheGameUntilAKey() {
		Play.start(2, 0);
		Play.before(5, 200);
		GameCanvas.paused = true;
		int progress = player().progress;
		Play.steps(10);
		assertEquals(progress, player().progress);
		// Key -1 ends the pause without recording a key.
		GameCanvas.pressKey(-1);
		Play.steps(1);
		assertTrue(player().progress != progress);
	}

	@Test
	public void theChosenCarIsEveryCarsTemplate() {
		for (int choice = 0; choice < 2; choice++) {
			Play.start(0, choice);
			for (int i = 0; i < GameCanvas.cars.length; i++) {
				assertEquals(choice == 1, GameCanvas.cars[i].autoDrive);
				assertEquals(204800, GameCanvas.cars[i].gearTargets[1]);
			}
		}
	}
}
