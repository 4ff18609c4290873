/*
 * Runs a pseudo-3D driving game: it expands the TRACK table into per-segment arrays, advances the
 * cars and timers held in static fields that Car also reads, and draws the road, cars and a text
 * HUD. setupCars must run before startGame, and startGame builds the track arrays on its first
 * call. A thread calls step with the elapsed time in 1/4096 s, then repaint, and waits for the
 * paint before the next step. paint projects the road from a camera behind the player, draws
 * segments far to near, then cars sorted by depth, then the HUD line.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Number of segments projected ahead of the camera; it sizes the slot arrays and limits which
	 * cars drawCars considers.
	 */
	private static final int VIEW = 40;
	/**
	 * In track units, where one segment is 1024 long, so the camera sits about one and a half
	 * segments back.
	 */
	private static final int CAMERA_BACK = 1500;
	private static final int EYE_HEIGHT = 500;
	/**
	 * Road quads are clipped to this depth, so the projections in drawRoad never divide by zero or
	 * by a negative depth.
	 */
	private static final int NEAR_DEPTH = 100;
	/**
	 * Scales a segment's curve value into the change of sideways slope per segment; a curve of 12
	 * turns dx by 96 each segment.
	 */
	private static final int BEND = 8;
	/**
	 * MIDI note numbers for Manager.playTone, indexed by the effect number.
	 */
	private static final int[] TONES = {55, 60, 50, 43, 67, 72, 79};
	// The track as runs: segments, curve, slope, barriers and closed lanes, surface, and the
	// marker on the run's first segment.
	private static final int[][] TRACK = {
		{2, 0, 0, 3, 0, 0},
		{2, 0, 0, 3, 0, 0x6000 | 45},
		{4, 0, 0, 0, 0, 0x9000 | 8},
		{8, 12, 0, 0, 0, 0},
		{4, 0, 0, 0, 0, 0x4000 | 0},
		{8, -12, 0, 2, 0, 0},
		{4, 0, 0, 0, 0, 0x1000 | 1},
		{6, 0, 16, 0, 0, 0},
		{2, 0, 0, 0, 0, 0},
		{6, 0, -16, 0, 0, 0},
		{4, 0, 0, 0, 0, 0x3000 | 0},
		{4, 8, 0, 0x04, 0, 0x4000 | 2},
		{6, 0, 0, 3, 0xC0, 0x4000 | 4},
		{4, 0, 0, 0, 0, 0x7000 | 1200},
		{6, 0, 0, 0, 0, 0x1000 | 3},
		{3, 0, 20, 0, 0, 0},
		{4, 0, -80, 0, 0, 0},
		{4, 0, 0, 0, 0xD0, 0},
		{4, -10, 0, 0, 0, 0x3000 | 0x800 | 0},
		{2, 0, 0, 0, 0, 0x5000},
		{4, 0, 0, 0, 0, 0x4000 | 5},
		{4, 0, 0, 0, 0, 0x9000 | 4095},
		{4, 0, 0, 0, 0, 0x8000},
		{6, 0, 0, 0, 0, 0x9000 | 6},
		{8, 0, 0, 0, 0, 0}
	};

	/**
	 * Stays 0 until buildTrack runs, and startGame tests it for that; the table as given yields
	 * 113 segments.
	 */
	static int trackLength;
	static int[] curve;
	// The pitch is kept as -512 + slope, so that Car's cosine read gives the rise, sin(slope).
	static int[] pitch;
	/**
	 * drawRoad reads bits 2..3 as the count of lanes closed on the left and bits 4..5 as those on
	 * the right.
	 */
	static int[] roadEdges;
	/**
	 * A value with both top bits set (0xC0) is drawn as the dark covered surface.
	 */
	static byte[] surface;
	/**
	 * Only the first segment of each run gets a marker; all other segments hold 0. The top nibble
	 * picks the marker and the low bits carry its argument.
	 */
	static short[] segmentData;
	/**
	 * Indexed by the low 11 bits of an object marker; marker 0x1000 | 1 puts object 1 at x = -200
	 * with kind 4, a solid.
	 */
	static short[] objectX = {200, -200, 600, 200, 200, 600};
	static byte[] objectKind = {0, 4, 2, 5, 1, 3};
	// Kinds 0..3 are pickups with the effect of the same number, 4 is solid, 5 breaks.
	static int[] kindWidth = {0, 0, 0, 0, 300, 300};
	/**
	 * Only kind 5, the breakable one, has frames.
	 */
	static int[][] bonusFrames = {null, null, null, null, null, {7, 0}};
	static int[] pickupHeight = {80, 80, 80, 80, 0, 0};
	static byte[][] pickupEffects = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 0}, {0, 0}};
	static short[][] pieceShapes = {{-800, -400}};
	static int laps = 3;

	static int halfWidth = 800;
	/**
	 * Four lanes, each 400 wide, centred at -600, -200, 200 and 600, which fill the road's
	 * -800..800.
	 */
	static byte laneCount = 4;
	static int laneWidth = 400;
	static int laneStartOffset = -600;
	static int laneMask = 0x3;
	static int activeLaneCount = 2;
	static int edgeMargin = 600;

	/**
	 * drawRoad projects with screen y = horizonY - height * focalLength / depth and screen x = 400
	 * + x * focalLength / depth.
	 */
	static int focalLength = 750;
	static int horizonY = 200;
	/**
	 * One entry per view slot k: values at the slot's near edge, plus deltas across its 1024-unit
	 * depth. Deltas are stored at four times the per-segment change, and drawRoad shifts them back
	 * by 2.
	 */
	static int[] slotDepth = new int[VIEW];
	static int[] slotX = new int[VIEW];
	static int[] slotHeight = new int[VIEW];
	static int[] slotXDelta = new int[VIEW];
	static int[] slotDepthDelta = new int[VIEW];
	static int[] slotHeightDelta = new int[VIEW];
	static Graphics graphics;
	static int frameTick;
	static int speedLineColor = 0xFFFFFF;
	static Sprite labelSprite;
	static Sprite[] sprites = new Sprite[22];
	/**
	 * Four 200-pixel columns across the 800-pixel-wide picture.
	 */
	static int[] screenLeft = {0, 200, 400, 600};
	static int[] screenWidth = {200, 200, 200, 200};
	static int hudSlotBlend;
	static int curveSum;
	static int pitchSum;
	static int baseY;
	static int cameraLag;
	static boolean needsRedraw;
	static int dirtyFlags;

	/**
	 * These role fields alias entries of cars, which setupCars assigns.
	 */
	static Car player;
	static Car rival;
	static Car pursuer;
	static Car roadblock;
	static Car hudItem;
	static Car[] pickups;
	static Car[] trafficCars;
	static Car[] cars;

	static int gameMode;
	static int carCount;
	/**
	 * 0 while up, 1 on the step after a press, then counts held steps up to 127.
	 */
	static byte[] keyStates = new byte[16];
	static boolean runOver;
	static boolean paused;
	static boolean paused3;
	static boolean slidesAllowed;
	static boolean trafficOn;
	static boolean trafficRangeOn;
	static int trafficInterval;
	static int trafficCountdown;
	static int boost;
	static int levelIndex = 2048;
	static int heat;
	static int cash;
	static int[] rewards = {0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 250};
	static int[] bestScores = new int[14];
	static int slideScore;
	static int coinCount;
	static long penalties;
	static long runClock;
	static int pursuerStrength = 128;
	static byte[] stateBytes = {0, 0, 0, 10, 0};
	static int checkpoint;
	static int spawnClock;
	static int recoverTimer;

	static int timeLeft;
	static int takedowns;
	static boolean recovering;
	/**
	 * A release is only flagged here, so that a press and a release between two steps still leave
	 * the key at 1 for one whole step.
	 */
	private static boolean[] keyReleases = new boolean[16];
	static int shakeTimer;
	private static int shakeX;
	private static int shakeY;
	private static int shakeAmount;
	static int popupAmount;
	static int popupTimer;
	private static int cameraLap;
	private static int cameraSegment;
	private Thread thread;

	/**
	 * Makes every car, each with the chosen car's stats.
	 */
	static void setupCars(int choice) {
		Car template = Resources.carTemplate(choice);
		cars = new Car[10];
		// Car types by index, in the same order as the roles set below: 0 player, 1 rival, 2
		// pursuer, 3 roadblock, 4 HUD item, 5 and 6 pickups, 7 to 9 traffic.
		int[] types = {0, 1, 3, 6, 5, 4, 4, 2, 2, 2};
		for (int i = 0; i < 10; i++) {
			cars[i] = new Car(types[i]);
			cars[i].copyFrom(template);
		}
		player = cars[0];
		rival = cars[1];
		pursuer = cars[2];
		roadblock = cars[3];
		hudItem = cars[4];
		pickups = new Car[] {cars[5], cars[6]};
		trafficCars = new Car[] {cars[7], cars[8], cars[9]};
	}

	/**
	 * Works in two passes: it sums the run lengths to size the arrays, then copies each run's
	 * values into every segment of that run.
	 */
	private static void buildTrack() {
		int length = 0;
		for (int r = 0; r < TRACK.length; r++) {
			length += TRACK[r][0];
		}
		curve = new int[length];
		pitch = new int[length];
		roadEdges = new int[length];
		surface = new byte[length];
		segmentData = new short[length];
		int seg = 0;
		for (int r = 0; r < TRACK.length; r++) {
			int[] run = TRACK[r];
			segmentData[seg] = (short) run[5];
			for (int i = 0; i < run[0]; i++) {
				curve[seg] = run[1];
				// A slope of 16 is stored as -496, and updateView then reads sinTable[1008], about
				// 201, which gives a rise of 50 per segment.
				pitch[seg] = run[2] - 512;
				roadEdges[seg] = run[3];
				surface[seg] = (byte) run[4];
				seg++;
			}
		}
		trackLength = length;
	}

	static void startGame() {
		if (trackLength == 0) {
			buildTrack();
		}
		runOver = false;
		slidesAllowed = true;
		boost = 4096;
		heat = 0;
		timeLeft = 0;
		slideScore = 0;
		penalties = 0;
		runClock = 0;
		takedowns = 0;
		spawnClock = 0;
		recovering = false;
		trafficOn = false;
		trafficRangeOn = false;
		trafficCountdown = 0;
		// Mode 4 has one more opponent to count.
		carCount = gameMode == 4 ? 6 : 5;
		// Every car other than the player starts inactive, and the logic for each mode switches on
		// the ones it uses.
		for (int i = 1; i < cars.length; i++) {
			cars[i].active = false;
		}
		player.active = true;
		if (gameMode >= 1 && gameMode <= 4) {
			// a rolling start from a few segments before the line
			player.placeAt(0, trackLength - 4, 0, 0);
			player.gear = Car.GEAR_REVERSE;
			// Half the gear 1 target, so 102400 with the templates' 204800.
			player.rpm = player.gearTargets[1] >> 1;
		} else {
			player.placeAt(1, 0, 0, 0);
		}
		// Column 1 of the first seven rows is set to 30; row 7 stays at zero.
		Car.health = new int[8][2];
		for (int i = 0; i < 7; i++) {
			Car.health[i][1] = 30;
		}
		Car.clearEvent();
		Car.signalState = -1;
		Car.setupRaceStart();
		if (gameMode == 5) {
			rival.placeAt(player.lap, player.segment, player.progress, 4608);
			rival.active = true;
		}
		Car.showHudItem();
	}

	/**
	 * One step of the game, dt in 1/4096 s.
	 */
	static void step(int dt) {
		if (paused) {
			return;
		}
		// While recovering, the player is frozen and only the timers run; when the wait ends the
		// player is placed again at the same lap, segment and progress.
		if (recovering) {
			recoverTimer -= dt;
			if (recoverTimer <= 0) {
				recovering = false;
				player.placeAt(player.lap, player.segment, player.progress, 0);
			}
		} else {
			// Each AI car runs its own update, then the object scan, the collision check and the
			// decay, in that order, after the player has moved.
			player.update(dt);
			player.scanTrackObjects();
			player.updateDecay(dt);
			if (rival.active) {
				rival.updateRival(dt);
				rival.scanTrackObjects();
				rival.checkCollision();
				rival.updateDecay(dt);
			}
			if (pursuer.active) {
				pursuer.updatePursuer(dt);
				pursuer.scanTrackObjects();
				pursuer.checkCollision();
				pursuer.updateDecay(dt);
			}
			roadblock.updateRoadblock(dt);
			for (int i = 0; i < 3; i++) {
				trafficCars[i].updateTraffic(dt);
				if (trafficCars[i].active) {
					trafficCars[i].checkCollision();
				}
			}
			for (int i = 0; i < 2; i++) {
				pickups[i].followPlayer(dt);
				if (pickups[i].active) {
					pickups[i].checkCollision();
				}
			}
			hudItem.updateHudItem(dt);
			// The call repeats on every step while heat is positive, so one point of heat is
			// enough to bring the pursuer.
			if (heat > 0 && gameMode != 2 && gameMode != 3) {
				Car.spawnPursuer();
			}
			// a roadblock ahead about every 8 s of the chase
			if (pursuer.active && spawnClock > 32768) {
				Car.placeRoadblock();
				// Resetting the clock means the next roadblock needs another 32768 ticks.
				spawnClock = 0;
			}
			if (!runOver) {
				// A timeLeft of 0 means no countdown, so time only ends the run when it drops from
				// positive to 0 or below.
				if (timeLeft > 0) {
					timeLeft -= dt;
					if (timeLeft <= 0) {
						runOver = true;
					}
				}
				// With laps = 3, finishing the third lap makes lap 4, which ends the run.
				if (player.lap > laps) {
					runOver = true;
				}
			} else if (player.rpm == 0) {
				startGame();
			}
			runClock += dt;
		}
		// Keys are aged after the logic has run, so a tap is seen as 1 for exactly one step. The
		// cap at 127 keeps the byte from overflowing.
		for (int i = 0; i < 16; i++) {
			if (keyReleases[i]) {
				keyReleases[i] = false;
				keyStates[i] = 0;
			} else if (keyStates[i] > 0 && keyStates[i] < 127) {
				keyStates[i]++;
			}
		}
		if (shakeTimer > 0) {
			shakeTimer -= dt;
		}
		if (popupTimer > 0) {
			popupTimer -= dt;
		}
	}

	static void startRecovery(int mode, int nextMode) {
		recovering = true;
	}

	/**
	 * paint shifts the picture by (dx, dy) times amount, and flips the sign each frame while
	 * shakeTimer is positive.
	 */
	static void startShake(int duration, int dx, int dy, int amount) {
		shakeTimer = duration;
		shakeX = dx;
		shakeY = dy;
		shakeAmount = amount;
	}

	/**
	 * The effect number indexes TONES, so only 0..6 are valid; each tone lasts 120 ms at volume
	 * 60.
	 */
	static void playEffect(int effect) {
		try {
			Manager.playTone(TONES[effect], 120, 60);
		} catch (Exception e) {
			// no sound on this device
		}
	}

	static void startCountdown(int seconds) {
		// Seconds to 1/4096 s units: 45 becomes 184320.
		timeLeft = seconds << 12;
	}

	static void onCarEvent(Car car, int type) {
		// a wrecked pursuer ends the chase
		if (car == pursuer && type == 0) {
			// Any other event, from any car, adds one point of heat.
			heat = 0;
		} else {
			heat++;
		}
	}

	static void onOpponentCrash() {
		takedowns++;
	}

	static void showReward(int id, boolean toHud) {
		// Rewards add up while a popup is still showing: 100 and then 250 within a second show
		// +350. A reward after the popup has expired starts again from 0.
		if (popupTimer <= 0) {
			popupAmount = 0;
		}
		popupAmount += rewards[id];
		popupTimer = 4096;
	}

	static void drawScoreDelta(int x, int y) {
		if (popupTimer > 0) {
			graphics.setColor(0xFFFF00);
			graphics.drawString(new StringBuffer().append('+').append(popupAmount).toString(), x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Draws a model at the size step nearest its scale (4096 = full size, step 6) and returns the
	 * step.
	 */
	static int drawModel(int model, int scale, int x, int y, int flags) {
		// Half a scale, 2048, gives (14336 + 2048) >> 12 = 4, so step 3; a scale of 0 gives -1,
		// which is clamped to step 0.
		int step = ((scale * 7 + 2048) >> 12) - 1;
		if (step < 0) {
			step = 0;
		} else if (step > 6) {
			step = 6;
		}
		sprites[step].drawFrame(graphics, model, 0, x, y, flags);
		return step;
	}

	/**
	 * Fills the projection slots from the camera, which follows the player CAMERA_BACK behind.
	 * The heading at the camera is taken off so that the road turns smoothly between segments.
	 */
	private static void updateView() {
		// Absolute position in track units, minus the camera offset. With the player at segment 1
		// and progress 0 this is -476, which wraps to segment 112 with progress 476 of the
		// previous lap.
		int back = (player.segment << 10) + player.progress - CAMERA_BACK;
		cameraLap = player.lap;
		while (back < 0) {
			back += trackLength << 10;
			cameraLap--;
		}
		cameraSegment = back >> 10;
		int cameraProgress = back & 1023;
		// The part of the camera segment's turn already passed; it is subtracted from every slot
		// so the road ahead turns with no jump at segment boundaries.
		int heading = -(curve[cameraSegment] * BEND * cameraProgress >> 10);
		// The climb already made within the camera segment, plus the eye height; slot heights are
		// stored relative to this.
		int cameraHeight = ((Resources.sinTable[(512 - pitch[cameraSegment]) & 2047] >> 2) * cameraProgress >> 10) + EYE_HEIGHT;
		int x = 0;
		int dx = 0;
		int height = 0;
		for (int k = 0; k < VIEW; k++) {
			int seg = (cameraSegment + k) % trackLength;
			int rise = Resources.sinTable[(512 - pitch[seg]) & 2047] >> 2;
			int depth = (k << 10) - cameraProgress;
			slotDepth[k] = depth;
			slotDepthDelta[k] = 4096;
			slotX[k] = x - (heading * depth >> 10) - (player.worldX >> 1);
			slotXDelta[k] = (dx - heading) << 2;
			slotHeight[k] = height - cameraHeight;
			slotHeightDelta[k] = rise << 2;
			// x integrates dx, the sideways slope, which each segment's curve bends; height
			// integrates the rise. Half the player's worldX shifts the whole road sideways.
			x += dx;
			dx -= curve[seg] * BEND;
			height += rise;
		}
	}

	private static void drawRoad(Graphics g) {
		// Drawing far to near lets nearer segments paint over farther ones, which also hides road
		// behind a crest.
		for (int k = VIEW - 1; k >= 0; k--) {
			int seg = (cameraSegment + k) % trackLength;
			int near = slotDepth[k];
			int far = near + 1024;
			if (far <= NEAR_DEPTH) {
				continue;
			}
			int x0 = slotX[k];
			int h0 = slotHeight[k];
			int x1 = x0 + (slotXDelta[k] >> 2);
			int h1 = h0 + (slotHeightDelta[k] >> 2);
			// Moves a near edge that lies behind NEAR_DEPTH forward along the segment. For near =
			// -400 the factor is 500/1024, about 49% of the way to the far edge.
			if (near < NEAR_DEPTH) {
				x0 += (x1 - x0) * (NEAR_DEPTH - near) >> 10;
				h0 += (h1 - h0) * (NEAR_DEPTH - near) >> 10;
				near = NEAR_DEPTH;
			}
			// On flat road with the camera 500 above it, a far edge at depth 1024 lands at y = 200
			// + 500 * 750 / 1024 = 566.
			int y0 = horizonY - h0 * focalLength / near;
			int y1 = horizonY - h1 * focalLength / far;
			// Alternating shades by segment parity give the ground its stripes.
			g.setColor((seg & 1) == 0 ? 0x2E8B2E : 0x267326);
			g.fillRect(0, y1, 800, y0 - y1);
			// Each closed lane moves an edge in by one lane width; 0x04 puts the left edge at -800
			// + 400 = -400.
			int left = -halfWidth + ((roadEdges[seg] >> 2) & 3) * laneWidth;
			int right = halfWidth - ((roadEdges[seg] >> 4) & 3) * laneWidth;
			if ((surface[seg] & 0xC0) == 0xC0) {
				g.setColor(0x404040);
			} else {
				g.setColor((seg & 1) == 0 ? 0x808080 : 0x767676);
			}
			int l0 = 400 + (x0 + left) * focalLength / near;
			int r0 = 400 + (x0 + right) * focalLength / near;
			int l1 = 400 + (x1 + left) * focalLength / far;
			int r1 = 400 + (x1 + right) * focalLength / far;
			// The road quad is drawn as two triangles.
			g.fillTriangle(l0, y0, r0, y0, r1, y1);
			g.fillTriangle(l0, y0, r1, y1, l1, y1);
		}
	}

	/**
	 * Projects every active car and draws them far to near.
	 */
	private static void drawCars() {
		Car[] order = new Car[cars.length];
		int[] depths = new int[cars.length];
		int count = 0;
		for (int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			// The car's segment counted from the camera, across laps; only slots 0..VIEW-1 that
			// project onto the screen are drawn.
			int slot = (car.lap - cameraLap) * trackLength + car.segment - cameraSegment;
			if (car.active && slot >= 0 && slot < VIEW && car.projectToScreen(slot)) {
				int depth = (slot << 10) + car.progress;
				int j = count++;
				// An insertion sort on depth (slot * 1024 + progress), in descending order, so the
				// farthest car is drawn first and nearer ones overlap it.
				while (j > 0 && depths[j - 1] < depth) {
					order[j] = order[j - 1];
					depths[j] = depths[j - 1];
					j--;
				}
				order[j] = car;
				depths[j] = depth;
			}
		}
		for (int i = 0; i < count; i++) {
			order[i].draw();
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		// Must come first, since drawRoad and drawCars read the slots and cameraSegment that it
		// sets.
		updateView();
		int shake = 0;
		if (shakeTimer > 0) {
			shake = (frameTick & 1) == 0 ? shakeAmount : -shakeAmount;
		}
		g.translate(shakeX * shake, shakeY * shake);
		g.setColor(0x78B4F0);
		// Both fills reach 8 pixels past each side, so a shaken picture shows no gaps at the
		// edges.
		g.fillRect(-8, -8, 816, horizonY + 8);
		g.setColor(0x2E8B2E);
		g.fillRect(-8, horizonY, 816, 488 - horizonY);
		drawRoad(g);
		drawCars();
		if (hudItem.active) {
			hudItem.drawHudItem();
		}
		StringBuffer line = new StringBuffer();
		line.append("LAP ").append(player.lap).append('/').append(laps);
		line.append("  TIME ").append(timeLeft > 0 ? String.valueOf(timeLeft >> 12) : "-");
		// Boost is out of 4096, so 4096 shows 100%; time is shown in whole seconds by the shift of
		// 12.
		line.append("  RPM ").append(player.rpm).append("  BOOST ").append(boost * 100 >> 12).append('%');
		line.append("  CASH ").append(cash).append("  HEAT ").append(heat).append("  SCORE ").append(slideScore);
		line.append("  PEN ").append(penalties).append("  TAKEDOWNS ").append(takedowns);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(0xFFFFFF);
		g.drawString(line.toString(), 4, 2, Graphics.TOP | Graphics.LEFT);
		// Takes the shake offset off again once the frame is drawn.
		g.translate(-shakeX * shake, -shakeY * shake);
		frameTick++;
	}

	protected void keyPressed(int keyCode) {
		pressKey(keyIndex(keyCode));
	}

	protected void keyReleased(int keyCode) {
		int key = keyIndex(keyCode);
		if (key >= 0) {
			keyReleases[key] = true;
		}
	}

	/**
	 * Any key ends a pause; else the key's state starts at 1 for the next step.
	 */
	static void pressKey(int key) {
		// A press while paused only resumes the game; that key is not recorded, and -1 is accepted
		// for this.
		if (paused) {
			paused = false;
		} else if (key >= 0) {
			keyStates[key] = 1;
			keyReleases[key] = false;
		}
	}

	/**
	 * keyStates index: digit + 1 for the number keys, 11..15 for UP, DOWN, LEFT, RIGHT and FIRE.
	 * Digits come first, as some of them are game actions too.
	 */
	private int keyIndex(int keyCode) {
		// Number keys are checked before game actions; index 0 is never returned.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0 + 1;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 11;
		case DOWN:
			return 12;
		case LEFT:
			return 13;
		case RIGHT:
			return 14;
		case FIRE:
			return 15;
		default:
			return -1;
		}
	}

	final void start() {
		thread = new Thread(this);
		thread.start();
	}

	final void stop() {
		// Clearing the field makes the loop condition in run false, so the thread ends after its
		// current frame.
		thread = null;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// go on with the next frame
			}
			long now = System.currentTimeMillis();
			// Elapsed time is capped at 100 ms, so a stall cannot produce one huge step; 30 ms
			// becomes 30 * 4096 / 1000 = 122 ticks.
			int ms = (int) Math.min(now - last, 100);
			last = now;
			step(ms * 4096 / 1000);
			repaint();
			// serviceRepaints blocks until the paint is done, so step never changes state while a
			// frame is being drawn.
			serviceRepaints();
		}
	}
}
