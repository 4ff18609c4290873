import static org.junit.Assert.fail;

/**
 * Starts runs and puts the player at places on the track, for the tests.
 */
final class Play {
	static Car player;

	static void start(int mode, int car) {
		GameCanvas.gameMode = mode;
		GameCanvas.paused = false;
		for (int i = 0; i < 16; i++) {
			GameCanvas.keyStates[i] = 0;
		}
		GameCanvas.setupCars(car);
		GameCanvas.startGame();
		player = GameCanvas.player;
	}

	/**
	 * The player at cruise, half a segment before segment seg of lap 1, at x.
	 */
	static void before(int seg, int x) {
		player.placeAt(1, seg, 0, -512);
		player.worldX = x;
		player.rpm = player.gearTargets[1];
	}

	/**
	 * The player -offset behind car, in its line, at 204800 rpm.
	 */
	static void behind(Car car, int offset) {
		player.placeAt(car.lap, car.segment, car.progress, offset);
		player.worldX = car.worldX;
		player.rpm = 204800;
	}

	static void steps(int count) {
		for (int i = 0; i < count; i++) {
			GameCanvas.step(164);
		}
	}

	/**
	 * The first segment from segment from on whose marker has the given kind.
	 */
	static int find(int kind, int from) {
		for (int seg = from; seg < GameCanvas.trackLength; seg++) {
			if ((GameCanvas.segmentData[seg] & 0xF000) == kind) {
				return seg;
			}
		}
		fail("no marker " + Integer.toHexString(kind));
		return -1;
	}

	/**
	 * The first segment of a curve turning the given way (1 left, -1 right).
	 */
	static int curve(int sign) {
		int seg = 0;
		while (GameCanvas.cameraPos[seg] * sign <= 0) {
			seg++;
		}
		return seg;
	}
}
