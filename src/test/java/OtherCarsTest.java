/*
 * Tests for every car other than the player: traffic, pickups, race opponents, the pursuer,
 * roadblocks and the HUD item. Helpers here place the player and trigger a spawn, and the tests
 * then drive the shared state through Play.steps and check positions, lanes, aiState and the
 * counters in GameCanvas and Car.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OtherCarsTest {
	private static Car player() {
		return Play.player;
	}

	/**
	 * Lets one traffic car spawn with the player at segment seg, and returns it.
	 */
	private static Car spawnTraffic(int seg) {
		// Clears all traffic, then forces a spawn on the next step by arming traffic with a zero
		// countdown; the new car is expected in slot 0.
		for (int i = 0; i < 3; i++) {
			GameCanvas.trafficCars[i].active = false;
		}
		player().placeAt(1, seg, 0, 0);
		player().rpm = 204800;
		GameCanvas.trafficOn = true;
		GameCanvas.trafficInterval = 8000;
		GameCanvas.trafficCountdown = 0;
		Play.steps(1);
		return GameCanvas.trafficCars[0];
	}

	private static int lane(Car car) {
		// The lane number from x: worldX 200 gives (200 + 600) / 400 = 2.
		return (car.worldX - GameCanvas.laneStartOffset) / GameCanvas.laneWidth;
	}

	@Test
	public void trafficSpawnsBothWaysInOpenLanesAndVanishesFarAway() {
		Play.start(2, 0);
		int closed = 0;
		// The first segment with a closed left lane is in the run marked 0x04, which closes lane
		// 0.
		while ((GameCanvas.roadEdges[closed] & 0x0C) == 0) {
			closed++;
		}
		boolean sameWay = false;
		boolean oncoming = false;
		for (int i = 0; i < 60; i++) {
			Car car = spawnTraffic(closed - 10);
			assertTrue(car.active);
			int lane = lane(car);
			// Lane 0 is closed, so no car spawns there; oncoming cars use only lane 1 and same-way
			// cars lanes 2 and 3.
			assertTrue(lane > 0);
			if (car.targetRpm < 0) {
				oncoming = true;
				assertEquals(1, lane);
			} else {
				sameWay = true;
				assertTrue(lane >= 2);
			}
		}
		assertTrue(sameWay && oncoming);
		// Thirty segments back from the spawn point, the traffic car is removed.
		player().placeAt(1, closed - 30, 0, 0);
		Play.steps(1);
		assertFalse(GameCanvas.trafficCars[0].active);
	}

	@Test
	public void sameWayTrafficHoldsItsLaneAndLeavesTheRoadBeforeALaunchMarker() {
		Play.start(2, 0);
		int launch = Play.find(0x8000, 0);
		Car car;
		do {
			car = spawnTraffic(launch - 20);
		} while (car.targetRpm < 0);
		int home = car.worldX;
		Play.steps(3);
		assertEquals(home, car.worldX);
		Play.steps(85);
		// Before the launch marker, the car has left the road, past the half-width of 800.
		assertTrue(Math.abs(car.worldX) > GameCanvas.halfWidth);
	}

	@Test
	public void bumpingTrafficPushesBothApartAndRaisesHeatHittingOncomingCrashes() {
		Play.start(2, 0);
		Car car;
		do {
			car = spawnTraffic(10);
		} while (car.targetRpm < 0);
		Play.behind(car, -300);
		Play.steps(1);
		assertTrue(car.collided && player().collided);
		// A bump with same-way traffic raises heat by exactly one and does not crash the player;
		// an oncoming car crashes it.
		assertEquals(1, GameCanvas.heat);
		assertFalse(player().airborne);
		do {
			car = spawnTraffic(10);
		} while (car.targetRpm >= 0);
		Play.behind(car, -300);
		Play.steps(1);
		assertTrue(player().airborne);
	}

	/**
	 * Drives over the pickup spawn marker from segment from on, then into the pickup.
	 */
	private static Car takePickup(int from) {
		// The pickup appears 20 segments after the spawn marker and is taken by driving onto its
		// segment and x.
		int spawn = Play.find(0x4000, from);
		Play.before(spawn, 0);
		Play.steps(3);
		Car pickup = GameCanvas.pickups[0];
		assertTrue(pickup.active);
		assertEquals(spawn + 20, pickup.segment);
		Play.before(pickup.segment, pickup.worldX);
		Play.steps(3);
		assertTrue(pickup.collided);
		return pickup;
	}

	@Test
	public void pickupsSpawnAheadApplyTheirEffectThenRideAlongAndFade() {
		Play.start(2, 0);
		GameCanvas.heat = 3;
		Car pickup = takePickup(0);
		// The first pickup, marker 0x4000 | 0, clears heat.
		assertEquals(0, GameCanvas.heat);
		Play.steps(3);
		assertEquals(player().segment, pickup.segment);
		Play.steps(10);
		assertFalse(pickup.active);

		int cash = GameCanvas.cash;
		takePickup(Play.find(0x4000, 0) + 1);
		// The second pays reward 11, which is 250, and shows it as a popup.
		assertEquals(cash + GameCanvas.rewards[11], GameCanvas.cash);
		assertEquals(GameCanvas.rewards[11], GameCanvas.popupAmount);
		assertTrue(GameCanvas.popupTimer > 0);
		Play.steps(10);

		GameCanvas.boost = 1000;
		takePickup(Play.find(0x4000, Play.find(0x4000, 0) + 1) + 1);
		// The third adds levelIndex / 4 = 512 to boost, so 1512.
		assertEquals(1000 + GameCanvas.levelIndex / 4, GameCanvas.boost);
		Play.steps(10);

		// one not taken vanishes behind
		int spawn = Play.find(0x4000, 0);
		Play.before(spawn, 0);
		Play.steps(3);
		// Passing 22 segments beyond the marker, past the pickup at 20, removes a pickup that was
		// not taken.
		Play.before(spawn + 22, 0);
		Play.steps(1);
		assertFalse(GameCanvas.pickups[0].active);
	}

	@Test
	public void raceOpponentsComeInAheadOrBehindAndLoseHealthByGear() {
		Play.start(0, 0);
		Car rival = GameCanvas.rival;
		assertEquals(4, rival.lane);
		// In mode 0 the rival starts in lane 4, 4608 ahead.
		assertEquals(4608, rival.distanceTo(player()));
		rival.setPosition(player(), -2000);
		Play.steps(1);
		// A rival dropped 2000 behind changes to lane 3 and more than 9000 ahead; one 10000 ahead
		// changes back to lane 4 and behind the player.
		assertEquals(3, rival.lane);
		assertTrue(rival.distanceTo(player()) > 9000);
		rival.setPosition(player(), 10000);
		Play.steps(1);
		assertEquals(4, rival.lane);
		assertTrue(rival.distanceTo(player()) < 0);

		for (int i = 0; i < 2; i++) {
			GameCanvas.keyStates[15] = 1;
			Play.steps(1);
		}
		assertEquals(3, player().gear);
		rival.setPosition(player(), 100);
		rival.worldX = player().worldX + 100;
		Play.steps(1);
		// A hit from a player in gear 3 takes 9 of the 30 health.
		assertEquals(30 - 9, Car.health[rival.lane][0]);
	}

	@Test
	public void aWreckedOpponentCountsAndInMode1LeavesTheRace() {
		Play.start(1, 0);
		Car rival = GameCanvas.rival;
		Play.before(10, 0);
		for (int left = 5; left > 0; left--) {
			assertEquals(left, GameCanvas.carCount);
			// Health 1 makes the next hit a wreck; each wreck adds a takedown, and carCount falls
			// from 5 to 0.
			Car.health[rival.lane][0] = 1;
			rival.setPosition(player(), 100);
			rival.worldX = player().worldX + 100;
			Play.steps(1);
			assertTrue(rival.airborne);
			assertEquals(6 - left, GameCanvas.takedowns);
			for (int i = 0; i < 200 && GameCanvas.carCount == left; i++) {
				Play.steps(1);
			}
			player().placeAt(1, 10, 0, 0);
		}
		assertEquals(0, GameCanvas.carCount);
		assertFalse(rival.active);
	}

	@Test
	public void theSixthOpponentRidesAlongsideAndTheDuelOpponentKeepsUp() {
		for (int mode = 4; mode <= 5; mode++) {
			Play.start(mode, 0);
			Play.before(10, 0);
			Car rival = GameCanvas.rival;
			rival.active = true;
			// Mode 4 uses lane 5 and mode 5 lane 0; after 75 steps from 500 behind, the opponent
			// is still within 1500.
			assertEquals(mode == 4 ? 5 : 0, rival.lane);
			rival.setPosition(player(), -500);
			rival.worldX = -600;
			rival.rpm = player().rpm;
			Play.steps(75);
			assertEquals(mode == 4 ? 5 : 0, rival.lane);
			assertTrue(rival.distanceTo(player()) > -1500);
		}
	}

	@Test
	public void heatCallsThePursuerOutsideModes2And3AndItStopsTraffic() {
		Play.start(2, 0);
		GameCanvas.heat = 1;
		Play.steps(1);
		assertFalse(GameCanvas.pursuer.active);
		Play.start(0, 0);
		Play.before(10, 0);
		GameCanvas.trafficOn = true;
		GameCanvas.heat = 1;
		Play.steps(1);
		assertTrue(GameCanvas.pursuer.active);
		// The pursuer comes in more than 1000 behind and switches traffic off.
		assertTrue(GameCanvas.pursuer.distanceTo(player()) < -1000);
		assertFalse(GameCanvas.trafficOn);
	}

	/**
	 * Starts a run and raises heat so that the pursuer comes, and returns it.
	 */
	private static Car chase() {
		Play.start(0, 0);
		Play.before(10, 0);
		GameCanvas.heat = 1;
		Play.steps(1);
		return GameCanvas.pursuer;
	}

	@Test
	public void thePursuerCatchingTheSlowPlayerStartsTheRunAgain() {
		Car pursuer = chase();
		player().rpm = 50000;
		pursuer.setPosition(player(), 0);
		pursuer.worldX = player().worldX;
		Play.steps(1);
		// Mode 0 restarts standing at segment 0.
		assertEquals(0, player().segment);
		assertEquals(0, GameCanvas.heat);
		assertFalse(pursuer.active);
	}

	@Test
	public void aWreckedPursuerDropsOutAndTrafficComesBack() {
		Car pursuer = chase();
		GameCanvas.trafficRangeOn = true;
		// Row 7 of health is the pursuer's.
		Car.health[7][0] = 1;
		pursuer.setPosition(player(), 100);
		pursuer.worldX = player().worldX - 300;
		Play.steps(1);
		assertTrue(pursuer.airborne);
		assertEquals(1, GameCanvas.takedowns);
		for (int i = 0; i < 300 && pursuer.active; i++) {
			Play.steps(1);
		}
		assertFalse(pursuer.active);
		// Traffic comes back because trafficRangeOn is set; the heat cleared by the wreck keeps
		// the pursuer from returning.
		assertTrue(GameCanvas.trafficOn);
		Play.steps(10);
		assertFalse(pursuer.active);
	}

	/**
	 * Starts a chase and lets the first roadblock be placed.
	 */
	private static Car roadblock() {
		chase();
		// 40000 is over the 32768 needed to place a roadblock on the next step.
		GameCanvas.spawnClock = 40000;
		Play.steps(1);
		return GameCanvas.roadblock;
	}

	@Test
	public void roadblocksComeAheadDuringAChaseAndOnlyGear3KnocksThemAside() {
		Car block = roadblock();
		assertTrue(block.active);
		// The block is 450 off centre and more than 19 segments ahead.
		assertEquals(450, Math.abs(block.worldX));
		assertTrue(block.distanceTo(player()) > 19 * 1024);
		Play.behind(block, -1500);
		for (int i = 0; i < 2; i++) {
			GameCanvas.keyStates[15] = 1;
			Play.steps(1);
		}
		Play.steps(6);
		// In gear 3, after two FIRE upshifts, the block is knocked aside (state 2) and the player
		// stays up; in a lower gear the player crashes and the block enters state 1.
		assertEquals(2, block.aiState);
		assertFalse(player().airborne);

		block = roadblock();
		Play.behind(block, -300);
		Play.steps(1);
		assertTrue(player().airborne);
		assertEquals(1, block.aiState);

		block = roadblock();
		// Putting the player right at the block's position makes the block go away.
		player().placeAt(block.lap, block.segment, block.progress, 1000);
		Play.steps(1);
		assertFalse(block.active);
	}

	@Test
	public void theHudItemFliesInHoversLeavesForACoveredStretchAndFliesOffAtTheEnd() {
		Play.start(2, 0);
		Car item = GameCanvas.hudItem;
		assertEquals(1, item.aiState);
		Play.steps(30);
		assertEquals(0, item.aiState);
		// The hover point is the centre of screen column 2, x = 500.
		int anchor = GameCanvas.screenLeft[2] + GameCanvas.screenWidth[2] / 2;
		assertTrue(Math.abs(item.worldX - anchor) <= 10);
		int covered = 0;
		while ((GameCanvas.surface[covered] & 0xC0) != 0xC0) {
			covered++;
		}
		// Five segments before a covered stretch (0xC0), the item leaves with state 3; past it, it
		// flies in again with state 1.
		Play.before(covered - 5, 0);
		Play.steps(1);
		assertEquals(3, item.aiState);
		Play.before(covered + 10, 0);
		Play.steps(1);
		assertEquals(1, item.aiState);
		GameCanvas.runOver = true;
		Play.steps(30);
		assertFalse(item.active);
	}

	@Test
	public void aType7CarIsDrawn() throws Exception {
		// Draws a type 7 car on a test screen and passes if no exception is thrown.
		Play.screen();
		new Car(7).draw();
	}
}
