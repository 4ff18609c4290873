/**
 * Simulates, collides and draws one car or track object per instance; carType picks the collision
 * and drawing rules, and static fields hold what all instances share: the event slot, smoke ring,
 * health table, timers and sprites. Position is lap, segment and progress (1024 units per segment)
 * plus lateral worldX. Each frame a role method such as update, updatePursuer, updateRival,
 * updateTraffic or updateRoadblock moves the instance, the driven ones through updatePhysics,
 * which saves prev* before advancing with advanceTrack. checkCollision and scanTrackObjects sweep
 * from prev* to the current position, updateDecay runs down hit timers, and draw uses what
 * projectToScreen stored.
 */
final class Car {
	static final int LAUNCH_DROP = 22;
	/**
	 * Reverse gear: updatePhysics neither decays nor eases rpm in it, update skips key handling
	 * and keeps targetRpm, and in modes 1 to 4 it is forced back to gear 1 while lap is 1.
	 */
	static final byte GEAR_REVERSE = -1;
	/**
	 * steerLevel stays in -2..2: it indexes wheelPoints[6 ± steerLevel] for half widths and
	 * effectPoints[steerLevel + 2], and the player's body frame is 2 + steerLevel.
	 */
	static final short STEER_LEFT = -2;
	static final short STEER_SLIGHT_LEFT = -1;
	static final short STEER_STRAIGHT = 0;
	static final short STEER_SLIGHT_RIGHT = 1;
	static final short STEER_RIGHT = 2;
	static final int MAX_SMOKE_BUDDIES = 5;
	/**
	 * Rows of (x, y, flags) byte triples read by drawEffects; row steerLevel + 2 is used when
	 * homeX is 0 and row 5 otherwise. A null row draws nothing.
	 */
	static byte[][] effectPoints;
	/**
	 * Set to 3276 when the player brakes to gear 0 or sits at rpm 0 in a forward gear, then
	 * counted down by update; while positive the slide effects are drawn, and after the run smoke
	 * spawns while it is above 2048.
	 */
	static int slideTimer;
	/**
	 * Set to 1638 when a smashable object is hit and counted down in update; draw plays the bonus
	 * animation with 1638 - smashTimer as progress.
	 */
	static int smashTimer;
	/**
	 * Index into speedThresholds: update raises it while rpm exceeds speedThresholds[speedTier]
	 * and lowers it while rpm is below speedThresholds[speedTier - 1], never lowering it past 1.
	 */
	static int speedTier;
	/**
	 * -1 when no steering signal shows; otherwise the markerSprite frame, 11 for left full lock
	 * and 13 for right.
	 */
	static int signalState;
	/**
	 * Per-lane health rows: [0] is current and [1] the maximum that resetHealth restores. Row 7
	 * belongs to the pursuer. Only carType 1 and 3 read or reduce it.
	 */
	static int[][] health;
	/**
	 * Each counts down by dt while its sound condition holds and plays one effect per 4096 of dt,
	 * keeping the remainder when it wraps.
	 */
	static int oncomingSoundTimer;
	static int engineSoundTimer;
	/**
	 * Set to 20480 when a boost gear starts; when it runs out update renews it for another payment
	 * or drops back to gear 1. Holding the key reaches gear 3 only while it is below 12288.
	 */
	static int boostTimer;
	/**
	 * Vertical jitter added to the player's body, re-rolled by updateBob whenever bobTimer runs
	 * out; the timer refills faster at larger steer.
	 */
	private static int bobOffset;
	private static int bobTimer;
	/**
	 * Sprite index, frame and horizontal offset of the smash animation, chosen in scanTrackObjects
	 * and drawn while smashTimer is positive.
	 */
	private static int bonusSprite;
	private static int bonusFrame;
	private static int bonusOffsetX;
	/**
	 * Computed only when carType 0 runs updatePhysics and subtracted from rpmNow for whichever car
	 * runs it; half of any rpm above 261688 goes into it.
	 */
	private static int speedOffset;
	/**
	 * A single event slot shared by all cars: queueEvent fills it, updateEvent advances
	 * eventElapsed, and draw shows eventId as a markerSprite frame animated over eventDuration.
	 * eventId -1 means empty.
	 */
	private static int eventId;
	private static int eventElapsed;
	private static int eventDuration;
	private static boolean eventLoop;
	private static int eventPriority;
	/**
	 * Advances while signalState is set and animates the signal marker modulo 1024; after the run
	 * ends it paces the automatic steering instead.
	 */
	private static int blinkTimer;
	int variant;
	/**
	 * Countdown after a hit: 12288 for crash codes 0 and 4, 1638 otherwise. drawCar picks crash
	 * frames from it and updateDecay clears collided when it ends.
	 */
	int hitTimer;
	/**
	 * Set by handleCollision for codes 0 and 4 and cleared by other codes, so it marks a crash in
	 * progress rather than height above the road. The HUD item reuses it as a one-frame flag.
	 */
	boolean airborne;
	/**
	 * Change made by the rpm easing in the last updatePhysics, without the fixed climb; update
	 * compares rpm with rpm - rpmChange to decide a redraw.
	 */
	private int rpmChange;
	/**
	 * Distance along the track moved in the last step, ((rpm * dt) >> 12) / 40; rpm 227555 at dt
	 * 4096 gives 5688 units, about 5.5 segments.
	 */
	private int forwardStep;
	/**
	 * steerLevel at the start of update, used for the hysteresis when choosing the next steerLevel
	 * and to spot a change into or out of full lock.
	 */
	private int prevSteer;
	/**
	 * 0 when no slide runs, 1 for left and 2 for right. slideArmed is true only on the first
	 * update after startSlide; slideBlocked makes the next update end the slide.
	 */
	private int slideDirection;
	private boolean slideArmed;
	private boolean slideBlocked;
	/**
	 * Track and lateral position before the last move; checkCollision and scanTrackObjects sweep
	 * from these to the current values, so each mover must save them before moving.
	 */
	private int prevSegment;
	private int prevWorldX;
	private int prevProgress;
	/**
	 * Highest height reached in the current jump; a normal landing scales the camera shake by it.
	 */
	private int peakHeight;
	/**
	 * 3072000 / depth from projectToScreen, which is 4096 at depth 750; used as the draw scale.
	 */
	private int depthScale;
	/**
	 * Shared between roles: for a driving car, the pitch of the current segment; for a collected
	 * pickup, its lateral offset from the player; for the roadblock, its distance ahead of the
	 * player; for the HUD item, a flag.
	 */
	private int contactOffset;
	/**
	 * Role-dependent: traffic keeps its spawn lane x here, a pickup keeps its effect code, and the
	 * player uses 1 to draw with effectPoints row 5.
	 */
	private int homeX;
	/**
	 * Vertical speed with 12 extra fraction bits: each step adds ((verticalSpeed >> 12) * dt) >>
	 * 12 to height, and gravity removes dt * 2200.
	 */
	private int verticalSpeed;
	/**
	 * True only for the updatePhysics step in which height reached 0 or below.
	 */
	private boolean bounced;
	/**
	 * 0 on the road, 1 partly past an edge, 2 wholly past it; recomputed on every updatePhysics.
	 */
	private int offRoadLevel;
	/**
	 * 1 for the left edge, 2 for the right; written only while past an edge, so it keeps the last
	 * edge touched.
	 */
	private int contactEdge;
	/**
	 * When set, the rival's speed cap is the player's full gear 1 target rather than a lane-scaled
	 * share.
	 */
	private boolean pinned;
	/**
	 * Countdown reused per role: pickup fade after collection, the pursuer's hold beside the
	 * player, the HUD item's slide progress out of 4096, and the marker animation for carType 7.
	 */
	private int fadeTimer;
	/**
	 * Lateral push from the track curve in the player's last step. Static, so checkCollision and
	 * handleCollision can compare slip against it; reset to 0 when the player stops.
	 */
	private static int curvePush;
	/**
	 * Smoke slots form a ring buffer: spawning writes at smokeIndex and moves on, so the sixth
	 * puff overwrites the oldest.
	 */
	private static final int SMOKE_BUDDIES_LIFETIME = 2048;
	private static final int SMOKE_BUDDIES_ALPHA = 2048;
	private static final int SMOKE_BUDDIES_SPAWN_INTERVAL = 409;
	private static int[] smokeLife = new int[MAX_SMOKE_BUDDIES];
	private static int[] smokeAlpha = new int[MAX_SMOKE_BUDDIES];
	private static int[] smokeX = new int[MAX_SMOKE_BUDDIES];
	private static int[] smokeY = new int[MAX_SMOKE_BUDDIES];
	private static int smokeSpawnTimer = 0;
	private static int smokeIndex = 0;
	/**
	 * Sprites shared by all instances; each must be loaded before draw runs.
	 */
	static Sprite carSprite = null;
	static Sprite altCarSprite = null;
	static Sprite wreckSprite = null;
	static Sprite skidSprite = null;
	static Sprite markerSprite = null;
	static Sprite debrisSprite = null;
	static Sprite tireSprite = null;
	static Sprite shadowSprite = null;
	boolean active;
	/**
	 * Role state value whose meaning depends on which update method drives this instance; placeAt
	 * sets it to -1.
	 */
	int aiState;
	/**
	 * Reused per role: opponents index health with it, the HUD item counts down to its next flag,
	 * and the player counts wheel-spray frames.
	 */
	int lane;
	int worldX;
	int lap;
	/**
	 * Twelve tuning values: [0] divides steering response, [1] divides slip recovery, [6 ±
	 * steerLevel] are the left and right half widths, and [9] is the length used as reach.
	 */
	short[] wheelPoints;
	int torqueBase;
	int torque;
	/**
	 * Target rpm per gear, indexed 0 to 3; placeAt uses gearTargets[1].
	 */
	int[] gearTargets;
	int gear;
	int rpm;
	int targetRpm;
	/**
	 * Sideways rate: the player's steer target is -grip or grip and slip recovers by dt * grip /
	 * wheelPoints[1]. clampToRoad overwrites it for AI cars, and pickups reuse it for a segment or
	 * gap.
	 */
	int grip;
	/**
	 * Lateral speed: updatePhysics adds (slip * dt) >> 12 to worldX each step, halved in the air.
	 */
	int slip;
	int steerLevel;
	int segment;
	int progress;
	/**
	 * Height above the road surface; 0 means grounded and any positive value selects the flight
	 * branch of updatePhysics.
	 */
	int height;
	int prevLap;
	int screenX;
	int screenY;
	boolean collided;
	int carType;
	int[] speedThresholds;
	boolean autoDrive;

	/**
	 * Stores carType through a byte cast and allocates the four gear targets; wheelPoints and
	 * speedThresholds stay null until copyFrom fills them.
	 */
	Car(int type) {
		this.carType = (byte) type;
		this.gearTargets = new int[4];
		this.autoDrive = false;
	}

	// Signed distance along the track, in 1/1024 segment units.
	private static int trackDistance(int lap1, int segment1, int progress1, int lap2, int segment2, int progress2) {
		// Same lap, segment 5 progress 100 against segment 3 progress 900 gives (2 << 10) + 100 -
		// 900 = 1248.
		return ((((lap1 - lap2) * GameCanvas.trackLength) + (segment1 - segment2)) << 10) + progress1 - progress2;
	}

	/**
	 * Draws a crashed car from the hitTimer timeline, with the sign of worldX choosing left or
	 * right frames. For a manual body the span from 10752 down to 6144 is replaced by a
	 * markerSprite animation whose progress is 10752 - hitTimer out of 4608, exactly that span: at
	 * hitTimer 8448 it is halfway.
	 */
	private void drawCar(int x, int y) {
		boolean useSprite = true;
		int frame;
		if (autoDrive) {
			if (hitTimer > 10240) {
				frame = 0;
				if (worldX > 0) {
					frame = 4;
				}
			} else if (hitTimer > 5120) {
				frame = 4;
				if (worldX > 0) {
					frame = 0;
				}
			} else {
				frame = 7;
			}
		} else if (hitTimer > 10752) {
			if (worldX < 0) {
				frame = 4;
			} else {
				frame = 0;
			}
		} else if (hitTimer > 6144) {
			frame = 2;
			if (worldX < 0) {
				frame = 0;
			}
			useSprite = false;
		} else if (worldX < 0) {
			frame = 6;
		} else {
			frame = 7;
		}
		if (useSprite) {
			if (carType == 0) {
				if (autoDrive) {
					carSprite.drawFrame(GameCanvas.graphics, frame, 0, x, y, 0);
				} else {
					drawBody(x, y, frame, -1);
				}
			} else if (carType == 3) {
				wreckSprite.drawFrame(GameCanvas.graphics, frame, 0, x, y, 0);
			} else {
				// Model mirroring for other types: bit 2 for frames 6 and 7 and bit 1 for frames 6
				// and 0, only when autoDrive is off.
				int flags = 0;
				if (!autoDrive) {
					if (frame == 6 || frame == 7) {
						flags = 2;
					}
					if (frame == 6 || frame == 0) {
						flags |= 1;
					}
				}
				GameCanvas.drawModel(1, 4096, x, y, flags);
			}
		} else {
			drawProgressSprite(markerSprite, frame, x, y, 10752 - hitTimer, 4608);
		}
	}

	/**
	 * Marks an opponent relative to the player: up to 1000 ahead and off either side of the
	 * 800-wide screen it draws an edge arrow, otherwise carType 1 gets a label 32 pixels above at
	 * unit scale; more than 300 behind it draws an arrow at the bottom edge.
	 */
	private void drawPositionMarker(int x, int y, int scale) {
		int dist = distanceTo(GameCanvas.player);
		if (carType == 1) {
			GameCanvas.graphics.setColor(0xFF0000);
		} else {
			GameCanvas.graphics.setColor(0xFF);
		}
		if (!GameCanvas.paused) {
			if (dist > -300) {
				int edge = 0;
				if (dist < 1000) {
					if (x >= 800) {
						edge = 1;
						GameCanvas.fillTriangle(788, 379, 788, 367, 800, 373);
					} else if (x <= 0) {
						edge = 1;
						GameCanvas.fillTriangle(12, 379, 12, 367, 0, 373);
					}
				}
				if (edge == 0 && carType == 1) {
					int frameIdx;
					// Label frame: mode 4 uses 22 for lane 5 and 21 otherwise, mode 5 always 22,
					// and other modes 9 + lane, one higher when lane equals the checkpoint, so
					// lane 2 at checkpoint 2 draws frame 12.
					if (GameCanvas.gameMode == 4) {
						frameIdx = lane == 5 ? 22 : 21;
					} else if (GameCanvas.gameMode == 5) {
						frameIdx = 22;
					} else {
						frameIdx = 9 + lane;
						if (GameCanvas.checkpoint == lane) {
							frameIdx++;
						}
					}
					GameCanvas.labelSprite.draw(GameCanvas.graphics, frameIdx, x, y + (scale * -32 >> 12), 0);
				}
			} else {
				// Far behind, x is pulled toward 0 when scale exceeds 8192: x * 8192 / scale, so
				// scale 16384 halves it.
				if (scale > 8192) {
					x = (x << 13) / scale;
				}
				GameCanvas.fillTriangle(x, 480, x + 6, 474, x - 6, 474);
			}
		}
	}

	/**
	 * Ages every smoke slot by elapsed and, while spawn is true, starts a new puff at the car's
	 * screen position each time smokeSpawnTimer runs out, then resets the timer to 409.
	 */
	private void updateSmoke(int elapsed, int arg2, int arg3, boolean spawn) {
		for (int slot = 0; slot < MAX_SMOKE_BUDDIES; slot++) {
			if (smokeLife[slot] > 0) {
				smokeLife[slot] -= elapsed;
			}
		}
		if (spawn) {
			if (smokeSpawnTimer > 0) {
				smokeSpawnTimer -= elapsed;
			}
			if (smokeSpawnTimer <= 0) {
				smokeLife[smokeIndex] = SMOKE_BUDDIES_LIFETIME;
				smokeAlpha[smokeIndex] = SMOKE_BUDDIES_ALPHA;
				smokeSpawnTimer = SMOKE_BUDDIES_SPAWN_INTERVAL;
				smokeX[smokeIndex] = screenX + Resources.randomInt(-1, 2);
				smokeY[smokeIndex] = screenY;
				smokeIndex = (smokeIndex + 1) % MAX_SMOKE_BUDDIES;
			}
		}
	}

	/**
	 * Advances a car by dt: eases rpm toward targetRpm, moves slip toward targetSteer, adds the
	 * curve push when applyAccel is set, moves sideways and forward, runs the jump arc and
	 * classifies road-edge contact. A collided car skips the rpm and slip update and keeps moving
	 * on what it has.
	 */
	private void updatePhysics(int dt, int targetSteer, boolean applyAccel) {
		prevWorldX = worldX;
		prevProgress = progress;
		prevSegment = segment;
		prevLap = lap;
		if (!collided) {
			// With no target, rpm coasts down by (torque * dt) >> 12 and stops at 0; in reverse it
			// holds.
			if (targetRpm == 0) {
				rpmChange = -((torque * dt) >> 12);
				if (gear == GEAR_REVERSE) {
					rpmChange = 0;
				}
				rpm += rpmChange;
				if (rpm < 0) {
					rpm = 0;
				}
			} else if (gear != GEAR_REVERSE) {
				rpmChange = rpm;
				// The easing fraction is (dt * torqueBase) >> 12 clamped to 0..4096; torqueBase
				// 2048 and dt 1024 give 512, so one eighth of the gap to targetRpm closes this
				// step.
				rpm += (Math.min(Math.max((dt * torqueBase) >> 12, 0), 4096) * (targetRpm - rpm)) >> 12;
				// rpmChange holds only the eased change. The fixed climb on the next line is
				// added after it is taken, and the rpm check near the end of update relies on this
				// value.
				rpmChange = rpm - rpmChange;
				rpm += (dt * 2000) >> 12;
				// A slide needs rpm of at least 102400, the same floor startSlide checks, so
				// falling below it ends the slide.
				if (slideDirection != 0) {
					if (rpm < 102400) {
						slideBlocked = true;
					}
				}
			}
			// A stopped car loses its slip, and the player also loses its curve push.
			if (rpm == 0) {
				slip = 0;
				if (carType == 0) {
					curvePush = 0;
				}
			} else {
				int step;
				if (slideDirection != 0) {
					// Wraps to the last segment at segment 0 so the curve comparison works across
					// the lap line.
					int prevSeg = segment - 1;
					if (prevSeg < 0) {
						prevSeg += GameCanvas.trackLength;
					}
					int markCur = GameCanvas.curve[segment];
					int markPrev = GameCanvas.curve[prevSeg];
					// the slide ends on a flat segment or where the curve changes direction
					if (markCur == 0 || (markCur ^ markPrev) < 0) {
						slideBlocked = true;
					}
				}
				// No steering: slip moves toward 0 by dt * grip / wheelPoints[1] and snaps to 0
				// once the step reaches it. With grip 1000, wheelPoints[1] 2000 and dt 512 the
				// step is 256.
				if (targetSteer == 0) {
					step = (dt * grip) / wheelPoints[1];
					if (Math.abs(step) >= Math.abs(slip)) {
						slip = 0;
					} else if (slip >= 0) {
						if (slip > 0) {
							slip -= step;
						}
					} else {
						slip += step;
					}
				} else {
					// Steering: the target shrinks to 1/16 during a slide, the step is the
					// remaining gap times dt over wheelPoints[0], a zero step becomes 1 with the
					// target's sign while slip differs from it, and the step doubles in the air.
					if (slideDirection != 0) {
						targetSteer >>= 4;
					}
					step = (dt * (targetSteer - slip)) / wheelPoints[0];
					if (slip != targetSteer && step == 0) {
						step = targetSteer >= 0 ? 1 : -1;
					}
					if (height != 0) {
						step <<= 1;
					}
					slip += step;
				}
			}
		}
		int rpmNow = rpm;
		// For the player, half of any rpm above 261688 is held back from motion: rpm 300000 gives
		// speedOffset 19156 and an effective 280844.
		if (carType == 0) {
			if (rpmNow > 261688) {
				speedOffset = rpmNow - 261688 - ((rpmNow - 261688) >> 1);
			} else {
				speedOffset = 0;
			}
		}
		rpmNow = rpmNow - speedOffset;
		if (applyAccel && slideDirection == 0) {
			// Curves push the car sideways in proportion to speed. The push is kept in curvePush
			// so that collisions and wall bumps can compare slip against it.
			int accelA = (GameCanvas.curve[segment] << 12) / 91;
			// With curve 91 and rpmNow 91022, accelA is 4096 and accelB is 1100, so the car drifts
			// 1100 lateral units per 4096 of dt; the push grows linearly with both.
			int accelB = ((((((rpmNow << 12) / 91022)) * 1100) >> 12) * accelA) >> 12;
			worldX += (accelB * dt) >> 12;
			curvePush = accelB;
		}
		// In the air only half of slip moves the car sideways.
		if (height == 0) {
			worldX += (slip * dt) >> 12;
		} else {
			worldX += ((slip >> 1) * dt) >> 12;
		}
		forwardStep = ((rpmNow * dt) >> 12) / 40;
		// Pitch is sampled before and after the move so a sharp drop across segments can launch
		// the car.
		int pitchBefore = GameCanvas.pitch[segment];
		advanceTrack(forwardStep);
		contactOffset = GameCanvas.pitch[segment];
		bounced = false;
		if (height == 0) {
			// height is the height above the road, which projectToScreen adds to screen y. A drop
			// in pitch larger than LAUNCH_DROP between segments launches the car.
			if (pitchBefore - contactOffset > LAUNCH_DROP) {
				// The launch speed is forwardStep per dt scaled by the sinTable entry for the old
				// pitch; the first height is one step of that speed less the new slope times
				// progress into the segment.
				verticalSpeed = (Resources.sinTable[(512 - pitchBefore) & 2047] * forwardStep) / dt;
				height = ((verticalSpeed >> 12) * dt) >> 12;
				height -= (Resources.sinTable[(512 - contactOffset) & 2047] * progress) >> 12;
				peakHeight = height;
			}
		} else {
			// In flight, height follows verticalSpeed and is adjusted by the road's slope over
			// forwardStep.
			height += ((verticalSpeed >> 12) * dt) >> 12;
			height -= (Resources.sinTable[(512 - contactOffset) & 2047] * forwardStep) >> 12;
			if (height > peakHeight) {
				peakHeight = height;
			}
			verticalSpeed -= dt * 2200;
			if (height <= 0) {
				bounced = true;
				// On landing, a hard downward hit rebounds. A car that is still flagged airborne
				// and moving keeps a quarter of its speed, and a flat landing keeps a third.
				// height is set to 1 rather than 0 so the car stays in the jump branch.
				if (airborne && rpm > 0 && verticalSpeed < -4915200) {
					// -4915200 is -1200 shifted by 12; a crashed car landing at -6000000 rebounds
					// at 1500000.
					verticalSpeed = -verticalSpeed / 4;
					height = 1;
				} else if (verticalSpeed < -4915200 && contactOffset == 0) {
					// A flat landing at -6000000 rebounds at 2000000.
					verticalSpeed = -(verticalSpeed / 3);
					height = 1;
				} else {
					verticalSpeed = 0;
					height = 0;
				}
			}
		}
		offRoadLevel = 0;
		// The half widths come from wheelPoints[6 ± steerLevel], so steerLevel must stay within
		// -5..5 for the 12-entry array. offRoadLevel is 1 when the car is partly past a road
		// edge and 2 when it is wholly past it. The right-edge test runs second and wins.
		int leftLim = worldX - wheelPoints[6 + steerLevel];
		int rightLim = worldX + wheelPoints[6 - steerLevel];
		int leftPos = leftEdge();
		if (leftLim < leftPos) {
			contactEdge = 1;
			if (rightLim < leftPos) {
				offRoadLevel = 2;
			} else {
				offRoadLevel = 1;
			}
		}
		int rightPos = rightEdge();
		if (rightLim > rightPos) {
			contactEdge = 2;
			if (leftLim > rightPos) {
				offRoadLevel = 2;
			} else {
				offRoadLevel = 1;
			}
		}
	}

	/**
	 * Fills the event slot when it is empty or when the new priority number is smaller than the
	 * current one; equal or larger numbers are dropped. With event 8 at priority 10 showing, event
	 * 20 at priority 0 replaces it and event 15 at priority 10 does not. The replacement starts
	 * from elapsed 0.
	 */
	static void queueEvent(int id, int duration, boolean loop, int priority) {
		if (eventId == -1 || eventPriority > priority) {
			eventId = id;
			eventElapsed = 0;
			eventDuration = duration;
			eventLoop = false;
			eventPriority = priority;
		}
	}

	/**
	 * Recycles the rival as another opponent in modes 0, 1 and 4, moving lane down when ahead is
	 * true and up otherwise, then respawns it around the player's previous position with that
	 * lane's health restored.
	 */
	private void switchOpponent(boolean ahead, boolean wrecked) {
		if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 4) {
			if (wrecked) {
				if (GameCanvas.gameMode == 1) {
					// In mode 1 a wrecked opponent's health row moves to the end and the rows
					// after it shift down one, so carCount counts remaining opponents; with none
					// left the rival goes inactive.
					int[] removed = health[lane];
					for (int j = lane + 1; j < GameCanvas.carCount; j++) {
						health[j - 1] = health[j];
					}
					GameCanvas.carCount--;
					health[GameCanvas.carCount] = removed;
					if (GameCanvas.carCount == 0) {
						active = false;
						return;
					}
				}
				// A wrecked opponent is replaced by the previous lane placed ahead, or at lane 0
				// by the same lane placed behind.
				if (lane != 0) {
					ahead = true;
					lane--;
				} else {
					ahead = false;
				}
			} else {
				lane += ahead ? -1 : 1;
			}
			// Respawns 9 segments ahead (9216) when moving ahead, otherwise 1000 units behind the
			// player's previous position.
			placeAt(GameCanvas.player.prevLap, GameCanvas.player.prevSegment, GameCanvas.player.prevProgress, ahead ? 9216 : -1000);
			if (ahead) {
				aiState = 0;
			} else {
				aiState = 3;
			}
			worldX = 0;
			active = true;
			rpm = GameCanvas.player.rpm;
			resetHealth();
		}
	}

	/**
	 * Maps progress out of total onto the frames of one sprite row: 8 frames at 2304 of 4608 shows
	 * frame 4. It holds the last frame once progress reaches total and returns true from then on.
	 */
	static boolean drawProgressSprite(Sprite sprite, int frame, int x, int y, int progress, int total) {
		boolean clipped = false;
		int count = sprite.frameCount(frame);
		int pos = progress * count / total;
		if (pos > count - 1) {
			pos = count - 1;
			clipped = true;
		}
		sprite.drawFrame(GameCanvas.graphics, frame, pos, x, y, 0);
		return clipped;
	}

	/**
	 * Moves an object collected in checkCollision: it is pinned to the player's position plus half
	 * the player's length, then offset by contactOffset and grip scaled by fadeTimer / 1228, so it
	 * starts where it was hit and closes onto the player as fadeTimer runs out, then deactivates.
	 * Uncollected, it stays put and deactivates once more than a segment behind.
	 */
	final void followPlayer(int dt) {
		if (active) {
			if (collided) {
				worldX = GameCanvas.player.worldX;
				progress = GameCanvas.player.progress + (GameCanvas.player.wheelPoints[9] >> 1);
				segment = GameCanvas.player.segment;
				lap = GameCanvas.player.lap;
				if (fadeTimer > 0) {
					fadeTimer -= dt;
					if (fadeTimer < 0) {
						fadeTimer = 0;
					}
					worldX -= (contactOffset * fadeTimer) / 1228;
					advanceTrack(-(grip * fadeTimer) / 1228);
				} else {
					active = false;
					airborne = false;
				}
			} else {
				// Keeping prev equal to current gives the collision sweeps a zero-length path for
				// this stationary object.
				prevProgress = progress;
				prevSegment = segment;
				prevWorldX = worldX;
				prevLap = lap;
				slip = 0;
				if (distanceTo(GameCanvas.player) < -1024) {
					active = false;
				}
			}
		}
	}

	/**
	 * Resets driving state and places the car at the given track position moved by offset, which
	 * advanceTrack may carry across segments and laps. worldX starts at 200, which several callers
	 * then set to 0.
	 */
	final void placeAt(int lap, int segment, int progress, int offset) {
		worldX = 200;
		prevWorldX = worldX;
		this.lap = lap;
		this.segment = segment;
		this.progress = progress;
		advanceTrack(offset);
		prevLap = this.lap;
		prevProgress = this.progress;
		prevSegment = this.segment;
		height = 0;
		verticalSpeed = 0;
		contactOffset = 0;
		homeX = 0;
		rpm = 0;
		rpmChange = 0;
		forwardStep = 0;
		gear = 1;
		targetRpm = gearTargets[gear];
		collided = false;
		hitTimer = 0;
		airborne = false;
		slip = 0;
		steerLevel = 0;
		prevSteer = steerLevel;
		// For the player, lane 2 keeps the wheel-spray counter idle until a segment resets it, and
		// the bob timer restarts at 1228.
		if (carType == 0) {
			bobOffset = 0;
			bobTimer = 1228;
			lane = 2;
		}
		aiState = -1;
		offRoadLevel = 0;
	}

	/**
	 * Copies another car's track position and moves it by offset; worldX and the prev* snapshot
	 * are left as they were.
	 */
	final void setPosition(Car other, int offset) {
		segment = other.segment;
		progress = other.progress;
		lap = other.lap;
		advanceTrack(offset);
	}

	/**
	 * Resets this car with placeAt, then copies the tuning; wheelPoints and speedThresholds get
	 * fresh arrays while gearTargets is filled in place, so other must have all three set and at
	 * least 12 wheelPoints.
	 */
	final void copyFrom(Car other) {
		placeAt(0, 0, 0, 0);
		autoDrive = other.autoDrive;
		torque = other.torque;
		torqueBase = other.torqueBase;
		for (int i = 0; i < 4; i++) {
			gearTargets[i] = other.gearTargets[i];
		}
		speedThresholds = new int[other.speedThresholds.length];
		for (int i = 0; i < other.speedThresholds.length; i++) {
			speedThresholds[i] = other.speedThresholds[i];
		}
		wheelPoints = new short[12];
		for (int i = 0; i < 12; i++) {
			wheelPoints[i] = other.wheelPoints[i];
		}
		grip = other.grip;
		variant = other.variant;
	}

	/**
	 * Tests this object against the player over the step just taken and applies the outcome,
	 * returning true on contact. Heights must be within 100, and lateral boxes are widened by half
	 * widths plus 300 (150 for carType 4) and swept from prev* to current. carType 6 only reports,
	 * carType 4 is collected, negative targetRpm wrecks the player, and other cars trade slip and
	 * rpm and take damage.
	 */
	final boolean checkCollision() {
		boolean hit;
		if (this.collided) {
			hit = false;
		} else {
			Car player = GameCanvas.player;
			if (GameCanvas.runOver) {
				hit = false;
			} else if (Math.abs(height - player.height) > 100) {
				hit = false;
			} else {
				int leftPad;
				int rightPad;
				short reach;
				if (carType == 4) {
					leftPad = 150;
					rightPad = 150;
					reach = 200;
				} else {
					leftPad = wheelPoints[6 + steerLevel] + 300;
					rightPad = wheelPoints[6 - steerLevel] + 300;
					reach = wheelPoints[9];
				}
				short otherLeft = player.wheelPoints[6 + player.steerLevel];
				short otherRight = player.wheelPoints[6 - player.steerLevel];
				short otherReach = player.wheelPoints[9];
				int dist = distanceTo(player);
				// The along-track range covers the previous and current gaps plus this object's
				// reach: gaps of -100 before and 300 now with reach 400 give lo -100 and hi 700.
				int trackGap = trackDistance(prevLap, prevSegment, prevProgress, player.prevLap, player.prevSegment, player.prevProgress);
				int lo;
				int hi;
				if (trackGap > dist) {
					lo = dist;
					hi = trackGap + reach;
				} else {
					lo = trackGap;
					hi = dist + reach;
				}
				if (otherReach >= lo && hi >= 0) {
					int myLeft = worldX - leftPad;
					int myRight = worldX + rightPad;
					int otherMin;
					int otherMax;
					// The player's lateral span covers both its previous and current x, so a fast
					// sideways move cannot skip over this object.
					if (player.worldX < player.prevWorldX) {
						otherMin = player.worldX - otherLeft;
						otherMax = player.prevWorldX + otherRight;
					} else {
						otherMin = player.prevWorldX - otherLeft;
						otherMax = player.worldX + otherRight;
					}
					if (otherMax >= myLeft && myRight >= otherMin) {
						if (carType == 6) {
							hit = true;
						} else if (carType == 4) {
							this.collided = true;
							// For carType 4, homeX selects the pickup effect. It is loaded from
							// pickupEffects when the object is spawned.
							switch (homeX) {
							case 0:
								if (GameCanvas.heat > 0) {
									GameCanvas.heat = 0;
									GameCanvas.dirtyFlags |= 0x2;
								}
								break;
							case 1:
								if (GameCanvas.boost < 4096) {
									// Adds levelIndex / 4, so levelIndex 8000 adds 2000, capped at
									// 4096.
									GameCanvas.boost += (1024 * GameCanvas.levelIndex) >> 12;
									if (GameCanvas.boost > 4096) {
										GameCanvas.boost = 4096;
									}
									GameCanvas.dirtyFlags |= 0x80000;
								}
								break;
							case 2: {
								GameCanvas.cash += GameCanvas.rewards[11];
								GameCanvas.bestScores[13] += GameCanvas.rewards[11];
								GameCanvas.dirtyFlags |= 0x40;
								GameCanvas.showReward(11, GameCanvas.hudItem.active);
								break;
							}
							case 3: {
								GameCanvas.cash += GameCanvas.rewards[8];
								GameCanvas.bestScores[13] += GameCanvas.rewards[8];
								GameCanvas.dirtyFlags |= 0x40;
								GameCanvas.showReward(8, GameCanvas.hudItem.active);
								break;
							}
							default:
								break;
							}
							// fadeTimer 1228, the player's lateral offset and the negated gap let
							// followPlayer start the pickup where it was hit and ease it onto the
							// player.
							fadeTimer = 1228;
							contactOffset = player.worldX - worldX;
							grip = -distanceTo(player);
							hit = true;
						} else if (targetRpm < 0) {
							player.handleCollision(0);
							hit = true;
						} else {
							// Relative motion of this object against the player this step: dxRel
							// sideways, dyRel along the track. carType 3 ignores the along-track
							// part and keeps dxRel at least 1, signed by which side of the player
							// it was on.
							int dWorld = worldX - prevWorldX;
							int myStep = forwardStep;
							int otherWorldDelta = player.worldX - player.prevWorldX;
							int otherStep = player.forwardStep;
							int dxRel = dWorld - otherWorldDelta;
							int dyRel = myStep - otherStep;
							if (carType == 3) {
								dyRel = 0;
								dxRel = Math.abs(dxRel);
								if (dxRel == 0) {
									dxRel = 1;
								}
								if (prevWorldX > player.prevWorldX) {
									dxRel = -dxRel;
								}
							}
							// wx and wy split 4096 by the squared direction: dxRel 3 and dyRel 4
							// give 1474 and 2621, so a mostly forward hit trades mainly rpm. A
							// zero vector is treated as purely forward.
							int lenSq = dxRel * dxRel + dyRel * dyRel;
							if (lenSq == 0) {
								lenSq = dyRel = 1;
							}
							int wx = (dxRel * dxRel << 12) / lenSq;
							int wy = (dyRel * dyRel << 12) / lenSq;
							// The lateral kick is half the slip difference, counting the player's
							// curve push, weighted by wx, at least 500 and signed by dxRel; the
							// rpm kick is the rpm difference weighted by wy, at least 11377 when
							// dyRel is nonzero and never below -79644.
							int dpVal = (Math.abs(slip - (player.slip + curvePush)) * wx >> 12) << 11 >> 12;
							if (dpVal < 500) {
								dpVal = 500;
							}
							if (dxRel < 0) {
								dpVal = -dpVal;
							}
							int dr = (Math.abs(rpm - player.rpm) * wy >> 12) << 12 >> 12;
							if (dyRel != 0 && dr < 11377) {
								dr = 11377;
							}
							if (dyRel < 0) {
								dr = -dr;
							}
							if (dr < -79644) {
								dr = -79644;
							}
							// Kicks are equal and opposite. If dr was negative, so this car sped
							// up, and the player is still faster, this car is set 22755 above the
							// player.
							slip -= dpVal;
							player.slip += dpVal;
							rpm -= dr;
							player.rpm += dr;
							if (dr < 0 && player.rpm > rpm) {
								rpm = player.rpm + 22755;
							}
							boolean touched = false;
							// Mostly longitudinal hits (wy above a quarter) separate the cars
							// along the track when they overlap sideways: this car moves to the
							// end of the player's reach if it was ahead, or back to distance 0 if
							// behind. Otherwise a close side hit places it beside the player on
							// the side it came from.
							if (wy > 1024) {
								if (worldX + rightPad > player.worldX - otherLeft && worldX - leftPad < player.worldX + otherRight) {
									if (trackGap > 0 && dist < otherReach) {
										advanceTrack(otherReach - dist);
									} else if (trackGap < 0 && dist > 0) {
										advanceTrack(-dist);
									}
								}
							} else if (dist >= 0 && dist <= otherReach) {
								if (prevWorldX < player.prevWorldX) {
									worldX = player.worldX - otherLeft - rightPad;
								} else {
									worldX = player.worldX + otherRight + leftPad;
								}
								touched = true;
							}
							// Damage follows the player's gear: 6 in gear 2, 9 in gear 3, 3
							// otherwise.
							if (player.gear == 2) {
								reduceHealth(6);
							} else if (player.gear == 3) {
								reduceHealth(9);
							} else {
								reduceHealth(3);
							}
							int healthNow = getHealth();
							// For the player, code 1 pushes toward positive worldX and code 2
							// toward negative, so a player right of this car gets 1. An empty
							// health bar wrecks this car with code 0, and a contact without a
							// lateral touch gives code 3.
							if (worldX < player.worldX) {
								if (healthNow <= 0) {
									handleCollision(0);
								} else if (touched) {
									handleCollision(2);
								} else {
									handleCollision(3);
								}
								player.handleCollision(1);
							} else {
								if (healthNow <= 0) {
									handleCollision(0);
								} else if (touched) {
									handleCollision(1);
								} else {
									handleCollision(3);
								}
								player.handleCollision(2);
							}
							hit = true;
						}
					} else {
						hit = false;
					}
				} else {
					hit = false;
				}
			}
		}
		return hit;
	}

	/**
	 * Positive when this car is ahead of other, in 1/1024 segment units.
	 */
	final int distanceTo(Car other) {
		return trackDistance(lap, segment, progress, other.lap, other.segment, other.progress);
	}

	/**
	 * Walks every segment entered since prevSegment, up to and including segment, and reacts to
	 * the type in the top four bits of segmentData, with the lower bits carrying a value or index
	 * for that type. Most reactions apply only to the player. It returns at once for crashed cars
	 * or after the run; after the walk a car past a barrier edge is pushed back (player) or
	 * wrecked (others).
	 */
	final void scanTrackObjects() {
		if (GameCanvas.runOver || airborne) {
			return;
		}
		short leftHalf = wheelPoints[6 + steerLevel];
		short rightHalf = wheelPoints[6 - steerLevel];
		int scanLeft = worldX - leftHalf;
		int scanRight = worldX + rightHalf;
		int idx = prevSegment;
		while (idx != segment) {
			idx = (idx + 1) % GameCanvas.trackLength;
			short data = GameCanvas.segmentData[idx];
			int kind = data & 0xF000;
			// Ramp (0x7000) on the ground: the launch speed is the low 12 bits, scaled down below
			// rpm 227555, so 800 at rpm 113777 gives 399 << 12. height 1 puts the car into the
			// flight branch of updatePhysics.
			if (kind == 0x7000 && height == 0) {
				int speedVal = data & 0xFFF;
				if (rpm < 227555) {
					verticalSpeed = ((speedVal * rpm) / 227555) << 12;
				} else {
					verticalSpeed = speedVal << 12;
				}
				height = 1;
			}
			if (carType == 0) {
				// A surface byte of 0xD0 wrecks the player if it is off the road there.
				if ((GameCanvas.surface[idx] & 0xFF) == 0xD0) {
					if (offRoadLevel != 0) {
						handleCollision(0);
					}
				}
				// Pieces (0x3000) list lateral spans as (from, to) pairs, and bit 0x800 mirrors a
				// span [a, b] to [-b, -a]. An overlap under 100 on the left or right pushes the
				// car clear with a side hit; a deeper one moves it along the track and wrecks it.
				if (kind == 0x3000) {
					short[] shapes = GameCanvas.pieceShapes[data & 0x7FF];
					if (shapes == null) {
						return;
					}
					int mirror = data & 0x800;
					int len = shapes.length;
					for (int p = 0; p < len; p += 2) {
						int px = shapes[p];
						int py = shapes[p + 1];
						if (mirror != 0) {
							int tmp = px;
							px = -py;
							py = -tmp;
						}
						int dy = py - scanLeft;
						int dx = scanRight - px;
						if (dy > 0 && dx > 0) {
							if (dy < 100) {
								worldX = py + leftHalf;
								prevWorldX = worldX;
								handleCollision(1);
							} else if (dx < 100) {
								worldX = px - rightHalf;
								prevWorldX = worldX;
								handleCollision(2);
							} else {
								advanceTrack(-progress + ((segment - idx) << 10));
								handleCollision(0);
							}
						}
					}
				} else {
					// Objects (0x1000) are centred at objectX with width kindWidth. Without bonus
					// frames they act like pieces; with them they are smashed: the animation
					// starts at the projected offset (laneX - worldX) * focalLength / 750, and in
					// mode 3 the player loses half its rpm and gains a penalty.
					if (kind == 0x1000) {
						int objIdx = data & 0x7FF;
						short laneX = GameCanvas.objectX[objIdx];
						int kindIdx = GameCanvas.objectKind[objIdx] & 0xFF;
						int span = GameCanvas.kindWidth[kindIdx];
						if (span == 0) {
							return;
						}
						int left = laneX - (span >> 1);
						int right = laneX + (span >> 1);
						int dxA = right - scanLeft;
						int dyA = scanRight - left;
						if (dxA > 0 && dyA > 0) {
							if (GameCanvas.bonusFrames[kindIdx] == null) {
								if (dxA < 100) {
									worldX = right + leftHalf;
									prevWorldX = worldX;
									handleCollision(1);
									continue;
								}
								if (dyA < 100) {
									worldX = left - rightHalf;
									prevWorldX = worldX;
									handleCollision(2);
									continue;
								}
								advanceTrack(-progress + ((segment - idx) << 10));
								handleCollision(0);
							} else {
								if (GameCanvas.gameMode == 3) {
									GameCanvas.player.rpm >>= 1;
									GameCanvas.penalties++;
								}
								bonusSprite = GameCanvas.bonusFrames[kindIdx][0];
								bonusFrame = GameCanvas.bonusFrames[kindIdx][1];
								smashTimer = 1638;
								bonusOffsetX = (laneX - worldX) * GameCanvas.focalLength / 750;
								GameCanvas.playEffect(6);
								GameCanvas.startShake(1638, 0, 1, 2);
							}
						}
					} else if (kind == 0x4000) {
						// Pickup triggers (0x4000) place a pickup 20 segments ahead, wrapping into
						// the next lap, in the first of the two inactive slots; none is placed
						// from lap laps on once fewer than 20 segments remain. steerLevel holds
						// kindIdx + 10, which draw uses as the model, homeX the effect code and
						// grip the trigger segment.
						int objIdx = data & 0x7FF;
						short laneX = GameCanvas.objectX[objIdx];
						int kindIdx = GameCanvas.objectKind[objIdx] & 0xFF;
						if (lap < GameCanvas.laps || idx + 20 < GameCanvas.trackLength) {
							for (int j = 0; j < 2; j++) {
								Car slot = GameCanvas.pickups[j];
								if (!slot.active) {
									slot.active = true;
									slot.collided = false;
									slot.segment = idx + 20;
									slot.lap = lap;
									if (slot.segment >= GameCanvas.trackLength) {
										slot.segment -= GameCanvas.trackLength;
										slot.lap++;
									}
									slot.progress = 0;
									slot.worldX = laneX;
									slot.height = GameCanvas.pickupHeight[kindIdx];
									slot.prevSegment = slot.segment;
									slot.prevProgress = slot.progress;
									slot.prevWorldX = slot.worldX;
									slot.prevLap = slot.lap;
									slot.steerLevel = kindIdx + 10;
									slot.homeX = GameCanvas.pickupEffects[kindIdx][1];
									slot.grip = idx;
									break;
								}
							}
						}
					} else {
						// 0x8000 on the ground crashes the car with code 4, which sets airborne
						// without a pop-up.
						if (kind == 0x8000) {
							if (height == 0) {
								handleCollision(4);
							}
						} else if (kind == 0x5000) {
							// Effect 5 plays only on lap 2 and not in modes 4 or 5.
							if (lap == 2 && GameCanvas.gameMode != 5 && GameCanvas.gameMode != 4) {
								GameCanvas.playEffect(5);
							}
						} else if (kind == 0x6000) {
							// Countdown from the low 12 bits, only while lap is within the race
							// laps.
							if (lap <= GameCanvas.laps) {
								GameCanvas.startCountdown(data & 0xFFF);
							}
						} else if (kind == 0x9000) {
							// Traffic zones (0x9000), outside modes 2 and 3: value 4095 turns
							// traffic off and any other sets the spawn interval to value * 1000.
							// The setting reaches trafficOn at once only while the rival (mode 5)
							// or the pursuer is inactive; endPursuit applies it later.
							if (GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3) {
								int flagVal = data & 0xFFF;
								if (flagVal == 4095) {
									GameCanvas.trafficRangeOn = false;
								} else {
									GameCanvas.trafficRangeOn = true;
									GameCanvas.trafficInterval = flagVal * 1000;
								}
								if (GameCanvas.gameMode == 5) {
									if (!GameCanvas.rival.active) {
										GameCanvas.trafficOn = GameCanvas.trafficRangeOn;
									}
								} else if (!GameCanvas.pursuer.active) {
									GameCanvas.trafficOn = GameCanvas.trafficRangeOn;
								}
							}
						}
					}
				}
			}
		}
		if (!airborne && offRoadLevel != 0) {
			// roadEdges bits 0 and 1 mark barriers on the left and right. The player hitting a
			// barrier is put back just inside with a side hit; another car already collided that
			// touches a barrier or is wholly off road loses all health and is wrecked.
			int sideBits = GameCanvas.roadEdges[segment] & 3;
			boolean leftFlag = sideBits == 3 || sideBits == 1;
			boolean rightFlag = sideBits == 3 || sideBits == 2;
			if (carType == 0) {
				if (contactEdge == 1 && leftFlag) {
					worldX = leftEdge() + leftHalf;
					handleCollision(1);
				}
				if (contactEdge == 2 && rightFlag) {
					worldX = rightEdge() - rightHalf;
					handleCollision(2);
				}
			} else if (collided && (offRoadLevel == 1 && contactEdge == 1 && leftFlag || offRoadLevel == 1 && contactEdge == 2 && rightFlag || offRoadLevel == 2)) {
				reduceHealth(getHealth());
				handleCollision(0);
			}
		}
	}

	/**
	 * Drives the pursuer: after the run it matches the player's speed, while crashed it coasts,
	 * and otherwise it runs state 1 (beside the player, then closing on its x) and state 2
	 * (catching up from behind). Reaching a slow player, within 150 along the track and 500 across
	 * or with the player wholly off road, calls startGame.
	 */
	final void updatePursuer(int dt) {
		if (active) {
			if (GameCanvas.runOver) {
				targetRpm = GameCanvas.player.rpm;
				rpm = targetRpm;
				slip = 0;
				steerLevel = 0;
				updatePhysics(dt, 0, false);
			} else {
				if (airborne) {
					updatePhysics(dt, 0, false);
				} else {
					GameCanvas.spawnClock += dt;
					Car player = GameCanvas.player;
					Car rival = GameCanvas.rival;
					int topRpm = player.gearTargets[2];
					int playerX = player.worldX;
					int playerRpm = player.rpm;
					boolean rivalNear = false;
					if (rival.active) {
						if (!rival.airborne) {
							if (Math.abs(rival.distanceTo(player)) < 2000) {
								rivalNear = true;
							}
						}
					}
					boolean playerAir = player.airborne;
					boolean playerOffRoad = player.offRoadLevel == 2;
					boolean slow = player.rpm <= 79644;
					int absX = Math.abs(worldX - player.worldX);
					int absDist = Math.abs(distanceTo(player));
					// While the player is in the air the pursuer matches its speed, steers 500 to
					// its side and closes the along-track gap by min(2 * dt, 4096)/4096 each step,
					// so dt 512 removes a quarter of the gap.
					if (playerAir) {
						targetRpm = player.rpm;
						rpm = targetRpm;
						updatePhysics(dt, clampToRoad(worldX < playerX ? playerX - 500 : playerX + 500), false);
						int gapNow = distanceTo(player);
						setPosition(player, gapNow + ((Math.min(Math.max(dt << 1, 0), 4096) * (0 - gapNow)) >> 12));
					} else {
						if (absX > 500 && !playerOffRoad || absDist > 150 || !slow) {
							switch (aiState) {
							// State 1: while fadeTimer runs it holds 500 to the side, then aims at
							// the player's x. Its speed is capped at the player's gear 2 target
							// and, under that cap, its track position locks to the player's. A
							// near rival or falling behind returns it to state 2.
							case 1:
								if (fadeTimer >= 0) {
									fadeTimer -= dt;
									playerX = worldX > playerX ? playerX + 500 : playerX - 500;
								}
								int target = clampToRoad(playerX);
								if (collided) {
									// A collision restarts the 2048 hold so the pursuer moves back
									// to the side.
									fadeTimer = 2048;
									updatePhysics(dt, target, false);
								} else {
									if (playerRpm <= topRpm) {
										rpm = playerRpm;
										targetRpm = rpm;
										updatePhysics(dt, target, false);
										segment = player.segment;
										progress = player.progress;
										forwardStep = player.forwardStep;
									} else {
										rpm = topRpm;
										targetRpm = rpm;
										updatePhysics(dt, target, false);
									}
								}
								if (rivalNear || distanceTo(player) < 0) {
									aiState = 2;
								}
								break;
							// State 2: it aims 400 to the inside of the player and sets rpm from
							// the player's plus 22755 per 220 units of error against speedGoal, so
							// gap -110 with goal 10 adds 12411. Goal -220 keeps it behind while a
							// rival is near or it is already within 300 across.
							case 2:
								int speedGoal;
								if (!rivalNear && Math.abs(worldX - playerX) >= 300) {
									speedGoal = 10;
								} else {
									speedGoal = -220;
								}
								int gap = trackDistance(lap, segment, progress, player.prevLap, player.prevSegment, player.prevProgress);
								if (!collided) {
									rpm = playerRpm;
									if (gap > -220) {
										rpm += (22755 * (speedGoal - gap)) / 220;
									} else {
										rpm += 22755;
									}
									if (rpm > topRpm) {
										rpm = topRpm;
									}
									targetRpm = rpm;
								}
								updatePhysics(dt, clampToRoad(playerX + (playerX < 0 ? 400 : -400)), false);
								int distNow = distanceTo(player);
								// Once level or ahead with room to the side, it snaps to the
								// player's track position and starts state 1 with a 2048 hold.
								if (distNow >= 0 && speedGoal >= 0 && Math.abs(worldX - playerX) >= 200) {
									advanceTrack(-distNow);
									fadeTimer = 2048;
									aiState = 1;
								}
								break;
							default:
								break;
							}
						} else {
							GameCanvas.startGame();
						}
					}
				}
			}
		}
	}

	/**
	 * Animates the HUD item in screen space, using worldX and progress as its x and y. State 0
	 * hovers by the anchor, 1 slides from its saved point to the anchor, 2 slides out to (-20,
	 * -20) and hides, and 3 slides out while covered and comes back through 1. The run ending
	 * forces state 2.
	 */
	final void updateHudItem(int dt) {
		if (active) {
			if (!GameCanvas.paused) {
				if (GameCanvas.runOver) {
					if (aiState != 2) {
						aiState = 2;
						prevWorldX = worldX;
						prevProgress = progress;
						fadeTimer = 4096;
						contactOffset = 0;
						GameCanvas.dirtyFlags |= 0x400;
					}
				} else if ((GameCanvas.runClock & 0x800) == 0) {
					if (height == 0) {
						GameCanvas.dirtyFlags |= 0x200;
						height = 1;
					}
				} else if (height == 1) {
					GameCanvas.dirtyFlags |= 0x400;
					height = 0;
				}

				boolean coveredAhead = false;
				// Covered when any of the seven segments from the player's has both 0xC0 surface
				// bits set; the item then stays out until that clears.
				for (int i = 0; i < 7; i++) {
					int idx = (GameCanvas.player.segment + i) % GameCanvas.trackLength;
					if ((GameCanvas.surface[idx] & 0xC0) == 0xC0) {
						coveredAhead = true;
						break;
					}
				}

				if (fadeTimer > 0) {
					fadeTimer -= dt;
					if (fadeTimer < 0) {
						fadeTimer = 0;
					}
				}

				int anchorBase = GameCanvas.screenLeft[2] + (GameCanvas.screenWidth[2] >> 1);
				// The anchor is interpolated between screen slots 2 and 3 by hudSlotBlend/1024.
				int anchorX = anchorBase + (((GameCanvas.screenLeft[3] + (GameCanvas.screenWidth[3] >> 1) - anchorBase) * GameCanvas.hudSlotBlend) >> 10);

				switch (aiState) {
				case 0:
					if (coveredAhead) {
						aiState = 3;
						prevWorldX = worldX;
						prevProgress = progress;
						fadeTimer = 4096;
						contactOffset = 0;
					} else {
						// hover around the anchor point
						segment += dt >> 2;
						segment &= 0x3FFF;
						worldX = anchorX + ((10 * ((Resources.sinTable[(512 - (segment >> 2)) & 2047] * Resources.sinTable[(segment >> 1) & 2047]) >> 12)) >> 12);
						progress = 62 + ((10 * Resources.sinTable[(512 - (segment >> 1)) & 2047]) >> 12);
					}
					break;
				case 1:
					// Linear slide: at fadeTimer 2048 the item is halfway between its saved point
					// and the anchor.
					worldX = anchorX + ((prevWorldX - anchorX) * fadeTimer) / 4096;
					progress = 62 + ((prevProgress - 62) * fadeTimer) / 4096;
					if (fadeTimer == 0) {
						segment = 0;
						contactOffset = 1;
						aiState = 0;
					}
					break;
				case 2:
					worldX = -20 + (((prevWorldX + 20) * fadeTimer) / 4096);
					progress = -20 + (((prevProgress + 20) * fadeTimer) / 4096);
					if (fadeTimer <= 0) {
						hideHudItem();
					}
					break;
				case 3:
					worldX = -20 + (((prevWorldX + 20) * fadeTimer) / 4096);
					progress = -20 + (((prevProgress + 20) * fadeTimer) / 4096);
					if (!coveredAhead) {
						prevWorldX = worldX;
						prevProgress = progress;
						fadeTimer = 4096;
						aiState = 1;
					}
					break;
				default:
					break;
				}

				// lane counts down to the next one-frame airborne flag, which drawHudItem shows as
				// an extra frame; the delay is re-rolled from randomInt(4096, 32768).
				lane -= dt;
				airborne = false;
				if (lane <= 0) {
					airborne = true;
					lane = Resources.randomInt(4096, 32768);
				}
			}
		}
	}

	/**
	 * Projects the car through view slot idx, interpolating the slot's depth, x and height by
	 * progress, into screenX, screenY and depthScale; returns false and leaves them unchanged when
	 * the point is at or behind the camera. Screen x is 400 + px * focalLength / depth, and depth
	 * 750 gives scale 4096.
	 */
	final boolean projectToScreen(int idx) {
		int depth = (GameCanvas.slotDepthDelta[idx] * progress >> 12) + GameCanvas.slotDepth[idx];
		boolean visible;
		if (depth <= 0) {
			visible = false;
		} else {
			int px = ((GameCanvas.slotXDelta[idx] * progress) >> 12) + worldX + GameCanvas.slotX[idx];
			int py = ((GameCanvas.slotHeightDelta[idx] * progress) >> 12) + GameCanvas.slotHeight[idx];
			int sx = 400 + px * GameCanvas.focalLength / depth;
			int sy = GameCanvas.horizonY - (py * GameCanvas.focalLength / depth);
			// Height above the road lifts the screen point through the same perspective divide.
			if (height != 0) {
				int pyAdj = py + height;
				sy = GameCanvas.horizonY - (pyAdj * GameCanvas.focalLength / depth);
			}
			int scale = 3072000 / depth;
			screenX = sx;
			screenY = sy;
			depthScale = scale;
			visible = true;
		}
		return visible;
	}

	/**
	 * Drives the rival: its speed cap is a share of the player's gear 1 target that drops with
	 * lane, its aim avoids the pursuer and swings aside when behind, and the gap to the player
	 * decides when switchOpponent hands over to another opponent.
	 */
	final void updateRival(int dt) {
		if (active) {
			if (GameCanvas.runOver) {
				targetRpm = GameCanvas.player.rpm;
				rpm = targetRpm;
				slip = 0;
				updatePhysics(dt, 0, false);
				steerLevel = 0;
			} else {
				if (airborne) {
					updatePhysics(dt, 0, false);
				} else {
					Car player = GameCanvas.player;
					int playerX = player.worldX;
					int leftCarX = GameCanvas.pursuer.worldX;
					int gap = trackDistance(lap, segment, progress, player.prevLap, player.prevSegment, player.prevProgress);
					int speedCap;
					int aim;
					if (pinned) {
						speedCap = GameCanvas.player.gearTargets[1];
					} else {
						// The cap is (28 - lane / 2) / 32 of the player's gear 1 target, so lane 4
						// gets 26/32.
						speedCap = (GameCanvas.player.gearTargets[1] * (28 - (lane >> 1))) >> 5;
					}
					// Close to the pursuer it aims at the midpoint of pursuer and player, pushed
					// 1500 across when they are within 1000; when behind the player it aims 1500
					// across from it.
					if (GameCanvas.pursuer.active && Math.abs(leftCarX - worldX) < 500) {
						int absDelta = Math.abs(playerX - leftCarX);
						int mid = (playerX + leftCarX) >> 1;
						aim = absDelta < 1000 ? biasAway(mid) : mid;
					} else if (gap < 0) {
						aim = biasAway(playerX);
					} else {
						aim = playerX;
					}
					// The gap is taken against the player's previous position. More than 9716
					// ahead, the last opponent slows to a sixteenth and others swap for the next
					// opponent behind; more than 1500 behind, lane 0 matches the player and others
					// swap for one ahead.
					if (gap > 9716) {
						if (lane == GameCanvas.carCount - 1) {
							aiState = 2;
							speedCap >>= 4;
						} else {
							switchOpponent(false, false);
						}
					} else if (gap > 2048) {
						pinned = false;
					} else if (gap > -1000) {
						aiState = 1;
					} else if (gap < -1500) {
						aiState = 3;
						if (lane == 0) {
							targetRpm = player.rpm;
						} else {
							switchOpponent(true, false);
						}
					}
					// In mode 4, when behind, the lane 5 opponent takes the player's speed,
					// progress and lap.
					if (lane == 5 && gap < 0 && GameCanvas.gameMode == 4) {
						targetRpm = GameCanvas.player.rpm;
						rpm = targetRpm;
						progress = GameCanvas.player.prevProgress;
						lap = GameCanvas.player.prevLap;
					}
					if (lane == 0 && gap < 0 && GameCanvas.gameMode == 5) {
						pinned = true;
					}
					// Unless collided, worldX is pulled toward 0 by 12/16 of dt/4096 per step
					// (worldX 800 at dt 4096 becomes 200), and targetRpm becomes the speed cap,
					// replacing any value set above.
					if (!collided) {
						worldX += (dt * ((-worldX * 12) >> 4)) >> 12;
						targetRpm = speedCap;
					}
					updatePhysics(dt, clampToRoad(aim), false);
				}
			}
		}
	}

	/**
	 * Draws the HUD item at its screen-space worldX and progress, alternating frames with
	 * frameTick and adding frame 2 while the airborne flag is up.
	 */
	final void drawHudItem() {
		shadowSprite.drawFrame(GameCanvas.graphics, 0, GameCanvas.frameTick & 1, worldX, progress, 0);
		if (airborne) {
			shadowSprite.draw(GameCanvas.graphics, 2, worldX, progress, 0);
		}
	}

	/**
	 * State 0 waits for contact: a player in gear 3 knocks it aside into state 2 with a 2867
	 * animation, a slower player is wrecked and it stays in state 1, and once passed it
	 * deactivates. State 2 rides contactOffset ahead of the player while sliding past the road
	 * edge on its side, and disappears at 1000 behind; from 100 that takes 22528 of dt.
	 */
	final void updateRoadblock(int dt) {
		if (active) {
			if (aiState == 0) {
				if (checkCollision()) {
					if (GameCanvas.player.gear >= 3) {
						aiState = 2;
						contactOffset = 100;
						hitTimer = 2867;
					} else {
						GameCanvas.player.handleCollision(0);
						aiState = 1;
					}
				} else if (distanceTo(GameCanvas.player) < 0) {
					active = false;
				}
			} else if (aiState == 2) {
				if (hitTimer > 0) {
					hitTimer -= dt;
				}
				setPosition(GameCanvas.player, contactOffset);
				if (worldX > 0) {
					worldX += (Math.min(Math.max(dt, 0), 4096) * ((rightEdge() + 200) - worldX)) >> 12;
				} else {
					worldX += (Math.min(Math.max(dt, 0), 4096) * ((leftEdge() - 200) - worldX)) >> 12;
				}
				contactOffset -= (dt * 200) >> 12;
				if (contactOffset < -1000) {
					active = false;
				}
			}
		}
	}

	/**
	 * Draws the car with rules chosen by carType, reading screenX, screenY and depthScale from the
	 * last projectToScreen.
	 */
	final void draw() {
		switch (carType) {
		case 0:
			int x = screenX;
			int y = screenY;
			// While paused, an indicator from sprites[21] shows on the side of worldX unless
			// stateBytes[4] is 1.
			if (GameCanvas.paused && GameCanvas.stateBytes[4] != 1) {
				GameCanvas.sprites[21].draw(GameCanvas.graphics, worldX < 0 ? 2 : 1, x, y, 0);
			}
			if (smashTimer > 0) {
				drawProgressSprite(GameCanvas.sprites[bonusSprite], bonusFrame, x + bonusOffsetX, y, 1638 - smashTimer, 1638);
			}
			int bodyY = y + bobOffset;
			if (airborne) {
				drawCar(x, bodyY);
			} else {
				if (height == 0) {
					// Slide effects (flag 16) draw on the ground while slideTimer runs or a signal
					// shows.
					if (slideTimer > 0 || signalState >= 0) {
						drawEffects(16, 0);
					}
				}
				if (signalState >= 0) {
					// The signal marker shifts against slip: slip equal to grip moves it 15
					// pixels.
					int markX = x - (15 * slip) / grip;
					drawProgressSprite(markerSprite, signalState, markX, bodyY, blinkTimer & 0x3FF, 1024);
				}
				// autoDrive frames: 2 when braking in gear 0, 6 in the air or in the first 4096 of
				// a boost (homeX 1 also switches the effect row), else 2 + steerLevel; frames
				// flicker with frameTick while rpm is positive.
				if (autoDrive) {
					homeX = 0;
					int frame = 2;
					if (gear == 0) {
						frame = 2;
					} else if (height != 0) {
						homeX = 1;
						frame = 6;
					} else if (steerLevel != 0) {
						frame = 2 + steerLevel;
					} else if (20480 - boostTimer < 4096) {
						homeX = 1;
						frame = 6;
					}
					int flip = rpm > 0 ? (GameCanvas.frameTick & 1) : 0;
					carSprite.drawFrame(GameCanvas.graphics, frame, flip, x, bodyY, 0);
				} else {
					// Manual body frame 5 when braking straight, 2 + steerLevel otherwise.
					drawBody(x, bodyY, steerLevel == 0 ? (gear == 0 ? 5 : 2) : 2 + steerLevel, -1);
					// Wheel spray: entering every 4th segment on covered surface or every 8th
					// elsewhere resets lane to 0, and frames 0 and 1 of row 8 play on the next two
					// draws.
					if (steerLevel == 0) {
						if (gear > 0) {
							if (segment != prevSegment) {
								if (((GameCanvas.surface[segment] & 0xC0) == 0xC0 ? segment & 3 : segment & 7) == 0) {
									lane = 0;
								}
							}
							if (lane < 2) {
								carSprite.drawFrame(GameCanvas.graphics, 8, lane, x, bodyY, 0);
								lane++;
							}
						}
					}
				}
				int flagBits = 0;
				if (GameCanvas.gameMode == 4) {
					flagBits = 32;
				}
				// Debris (bit 1) shows only on the ground in gear 2 or 3; mode 4 adds bit 0x20.
				drawEffects(gear > 1 && height == 0 ? flagBits | 1 : flagBits, bobOffset);
			}
			// The event marker shows only in the air or in gear 0 or 1, shifted 17 pixels per
			// steer level.
			if (height != 0 || gear <= 1) {
				int eventX = x - steerLevel * 17;
				if (eventId >= 0) {
					drawProgressSprite(markerSprite, eventId, eventX, bodyY, eventElapsed, eventDuration);
				}
			}
			if (!GameCanvas.paused3 && !GameCanvas.paused) {
				GameCanvas.drawScoreDelta(x, bodyY - 30);
			}
			break;
		case 1:
			x = screenX;
			y = screenY;
			int depth = depthScale;
			if (airborne) {
				drawCar(x, y);
				if (hitTimer > 11469) {
					drawProgressSprite(markerSprite, 19, x, y, 12288 - hitTimer, 819);
				}
			} else {
				// Opponent models: below scale 4096 (beyond depth 750) the straight model; nearer,
				// the turning model when steering, mirrored when steerLevel is not negative.
				int mode;
				int flipFlag;
				if (depth < 4096) {
					mode = 0;
					flipFlag = 0;
				} else {
					mode = steerLevel == 0 ? 0 : 1;
					flipFlag = steerLevel < 0 ? 0 : 1;
				}
				GameCanvas.drawModel(mode, depth, x, y, flipFlag);
				if (!GameCanvas.runOver) {
					// A negative lane hides the marker.
					if (lane >= 0) {
						drawPositionMarker(x, y, depth);
					}
				}
			}
			break;
		case 2:
			x = screenX;
			y = screenY;
			depth = depthScale;
			// Oncoming traffic, with negative targetRpm, uses model 3.
			if (targetRpm < 0) {
				GameCanvas.drawModel(3, depth, x, y, 0);
			} else {
				GameCanvas.drawModel(2, depth, x, y, 0);
			}
			break;
		case 3:
			x = screenX;
			y = screenY;
			depth = depthScale;
			if (airborne) {
				drawCar(x, y);
			} else {
				// Wreck frame 2 + 2 * steerLevel, so steer -1, 0 and 1 give frames 0, 2 and 4.
				wreckSprite.drawFrame(GameCanvas.graphics, 2 + (steerLevel << 1), 0, x, y, 0);
				if (!GameCanvas.runOver) {
					drawPositionMarker(x, y, depth);
				}
			}
			break;
		case 4:
			x = screenX;
			y = screenY;
			GameCanvas.drawModel(steerLevel, 4096, x, y, 0);
			break;
		case 6:
			x = screenX;
			y = screenY;
			depth = depthScale;
			// State 0 draws the model and four animated markers placed by a scale derived from
			// drawModel's return value; state 2 shows the knocked-aside frame and the 2867 hit
			// animation.
			if (aiState == 0) {
				int scale = ((GameCanvas.drawModel(4, depth, x, y, 0) + 1) << 12) / 7;
				markerSprite.drawFrame(GameCanvas.graphics, 9, GameCanvas.frameTick % 3, x - ((scale * -3) >> 12), y - ((scale * 38) >> 12), 0);
				markerSprite.drawFrame(GameCanvas.graphics, 10, GameCanvas.frameTick % 4, x - ((scale * -1) >> 12), y - ((scale * 38) >> 12), 0);
				markerSprite.drawFrame(GameCanvas.graphics, 10, (GameCanvas.frameTick + 2) % 4, x - ((scale * 4) >> 12), y - ((scale * 37) >> 12), 0);
				markerSprite.drawFrame(GameCanvas.graphics, 9, (GameCanvas.frameTick + 1) % 3, x - ((scale * 8) >> 12), y - ((scale * 36) >> 12), 0);
			} else if (aiState == 2) {
				markerSprite.drawFrame(GameCanvas.graphics, worldX > 0 ? 0 : 2, hitTimer > 0 ? 0 : 1, x, y, 0);
				if (hitTimer > 0) {
					drawProgressSprite(markerSprite, 19, x, y, 2867 - hitTimer, 2867);
				}
			}
			break;
		case 7:
			x = screenX;
			y = screenY;
			depth = depthScale;
			// The model is shifted by twice worldX at the current scale, opposite to worldX.
			GameCanvas.drawModel(0, 4096, x + -((worldX << 1) * depth >> 12), y, 0);
			markerSprite.draw(GameCanvas.graphics, 0, x, y, 0);
			drawProgressSprite(markerSprite, homeX, x, y, fadeTimer, 2457);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the player for one frame: reads keys into a steer target and gear, sets targetRpm,
	 * calls updatePhysics, then picks steerLevel, events, sounds and redraw flags. After the run
	 * ends it coasts down and, unless autoDrive is set or a mode 1 or 4 race is unfinished, weaves
	 * with smoke.
	 */
	final void update(int dt) {
		prevSteer = steerLevel;
		updateEvent(dt);
		if (smashTimer > 0) {
			smashTimer -= dt;
		}
		if (GameCanvas.runOver) {
			slip = 0;
			boostTimer = 0;
			// Once the run is over, rpm drops by 113777 per 4096 dt and never goes below 0.
			rpm -= (dt * 113777) >> 12;
			if (rpm < 0) {
				rpm = 0;
			}
			targetRpm = rpm;
			updatePhysics(dt, 0, false);
			System.out.println(new StringBuffer().append("Drift Timer : ").append(dt).toString());
			blinkTimer += dt;
			if (!airborne) {
				if (autoDrive || lap <= GameCanvas.laps && (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 4)) {
					gear = 0;
					signalState = -1;
					steerLevel = STEER_STRAIGHT;
				} else {
					gear = 1;
					// Above rpm 68266 the car leans toward the centre 1228 after going straight,
					// then tightens one level every 819 up to full lock with the signal showing;
					// smoke spawns while steering or while slideTimer exceeds 2048.
					if (rpm > 68266) {
						if (steerLevel == 0) {
							if (blinkTimer > 1228) {
								if (worldX > 0) {
									steerLevel = STEER_SLIGHT_LEFT;
								} else {
									steerLevel = STEER_SLIGHT_RIGHT;
								}
								blinkTimer = 0;
							}
							signalState = -1;
						} else {
							if (blinkTimer > 819) {
								blinkTimer = 0;
								if (steerLevel < 0) {
									if (steerLevel > STEER_LEFT) {
										steerLevel--;
									}
								} else if (steerLevel > 0 && steerLevel < STEER_RIGHT) {
									steerLevel++;
								}
								signalState = steerLevel < 0 ? 11 : 13;
							}
						}
						if (height == 0) {
							updateSmoke(dt, 2048, 1, steerLevel != 0 || slideTimer > 2048);
						}
					} else {
						resetSmoke();
						signalState = -1;
					}
				}
			}
			GameCanvas.dirtyFlags |= 0x10000;
			while (speedTier > 1 && rpm < speedThresholds[speedTier - 1]) {
				speedTier--;
			}
		} else {
			boolean wasOnGround = height == 0;
			// On the ground the steer target starts at 0 to recentre; in the air slip keeps
			// growing by slip / 16 per 4096 of dt.
			int steerTarget = wasOnGround ? 0 : slip + ((slip >> 4) * dt >> 12);
			byte fireKey = GameCanvas.keyStates[15];
			byte upKey = GameCanvas.keyStates[11];
			byte key5 = GameCanvas.keyStates[6];
			byte key2 = GameCanvas.keyStates[3];
			// A key state of exactly 1 counts as a fresh press and any positive state as held.
			boolean boostPressed = fireKey == 1 || upKey == 1 || key5 == 1 || key2 == 1;
			boolean boostHeld = fireKey > 0 || upKey > 0 || key5 > 0 || key2 > 0;
			if (!airborne && gear != GEAR_REVERSE) {
				// Left and right set the steer target to -grip or grip; without them, keys 2 and 4
				// try a left or right slide.
				if (GameCanvas.keyStates[13] > 0 || GameCanvas.keyStates[5] > 0) {
					steerTarget = -grip;
				} else if (GameCanvas.keyStates[14] > 0 || GameCanvas.keyStates[7] > 0) {
					steerTarget = grip;
				} else if (GameCanvas.keyStates[2] > 0) {
					startSlide(1);
				} else if (GameCanvas.keyStates[4] > 0) {
					startSlide(2);
				}
				// Without brake keys, a fresh press with boost affordable steps gear 0 or 1 to 2
				// and 2 to 3, holding in gear 2 reaches 3 while boostTimer is below 12288, and
				// otherwise the car returns to gear 1 once boostTimer is spent. Braking drops to
				// gear 0 unless sliding.
				if (!(GameCanvas.keyStates[12] > 0 || GameCanvas.keyStates[9] > 0)) {
					// Upshifting needs at least levelIndex/4 of boost, which setGear spends.
					if (boostHeld && GameCanvas.boost >= (1024 * GameCanvas.levelIndex) >> 12) {
						if (boostPressed) {
							if (gear < 2) {
								setGear(2);
							} else if (gear == 2) {
								setGear(3);
							}
						} else if (boostHeld && gear == 2 && boostTimer < 12288) {
							setGear(3);
						}
					} else if (boostTimer <= 0) {
						gear = 1;
					}
				} else if (gear != 0) {
					if (slideDirection == 0) {
						slideTimer = 3276;
						if (gear > 1) {
							boostTimer = 0;
						}
						gear = 0;
						GameCanvas.baseY = 6144;
					}
				}
			}
			// In modes 1 to 4 reverse gear is cleared on lap 1 and traffic is switched off.
			if (GameCanvas.gameMode == 3 || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 4) {
				if (gear == GEAR_REVERSE && segment >= 0 && lap == 1) {
					gear = 1;
					GameCanvas.trafficOn = false;
					GameCanvas.needsRedraw = true;
				}
			}
			if (boostTimer > 0) {
				// When boostTimer expires, the gear is renewed if a key is held and the cost can be
				// paid. Otherwise the car drops to gear 1.
				boostTimer -= dt;
				if (boostTimer <= 0) {
					if (boostHeld && GameCanvas.boost >= (1024 * GameCanvas.levelIndex) >> 12) {
						boostTimer = 20480;
						GameCanvas.boost -= (1024 * GameCanvas.levelIndex) >> 12;
						GameCanvas.dirtyFlags |= 0x80000;
					} else {
						gear = 1;
						GameCanvas.baseY = 6144;
					}
				}
			}
			// In the air targetRpm follows the current rpm instead of the gear target.
			if (gear != GEAR_REVERSE) {
				if (!wasOnGround) {
					targetRpm = rpm;
				} else {
					targetRpm = gearTargets[gear];
				}
			}
			// Off road, boost gears lose a quarter of their target and gear 1 is held to 136533
			// partly off or 56888 wholly off.
			if (offRoadLevel != 0) {
				if (gear != 0 && wasOnGround) {
					if (gear >= 2) {
						targetRpm = (targetRpm * 3) >> 2;
					} else if (offRoadLevel == 1) {
						targetRpm = 136533;
					} else {
						targetRpm = 56888;
					}
				}
			}
			// A standing start in a forward gear restarts slideTimer; in gear 0 it ends once rpm
			// drops below 56888.
			if (gear > 0 && rpm == 0) {
				slideTimer = 3276;
			}
			if (slideTimer > 0) {
				slideTimer -= dt;
				if (gear < 1) {
					if (rpm < 56888) {
						slideTimer = 0;
					}
				}
			}
			// The curve push applies only if the car was on the ground before the step and is not
			// crashed.
			updatePhysics(dt, steerTarget, wasOnGround && !airborne);
			if (prevLap != lap) {
				GameCanvas.dirtyFlags |= 8;
			}
			boolean onGround = height == 0;
			// Off-road events use priority 10, so they do not displace a lower-numbered event
			// already showing.
			if (rpm > 0 && onGround) {
				if (offRoadLevel == 2) {
					queueEvent(17, 2048, false, 10);
				} else if (offRoadLevel == 1) {
					queueEvent(contactEdge == 1 ? 15 : 16, 2048, false, 10);
				}
			}
			if (gear != 0 && rpm != 0) {
				// While sliding, steerLevel is forced: slight on the first frame or once blocked,
				// full lock otherwise, and a blocked slide is then cleared. In mode 2 each sliding
				// frame adds coinCount + 200 to slideScore.
				if (slideDirection != 0) {
					if (GameCanvas.gameMode == 2) {
						System.out.println("This is always");
						GameCanvas.slideScore += GameCanvas.coinCount + 200;
					}
					if (slideDirection == 1) {
						if (slideArmed || slideBlocked) {
							steerLevel = STEER_SLIGHT_LEFT;
						} else {
							steerLevel = STEER_LEFT;
						}
					} else {
						if (slideArmed || slideBlocked) {
							steerLevel = STEER_SLIGHT_RIGHT;
						} else {
							steerLevel = STEER_RIGHT;
						}
					}
					if (slideArmed) {
						slideArmed = false;
					}
					if (slideBlocked) {
						clearSlide();
					}
					GameCanvas.playEffect(4);
				} else {
					// Thresholds scale with grip out of 1024, with hysteresis: full lock at 800,
					// or 600 when already at full lock; slight at 200, or 100 when already slight.
					// For grip 1024 and prevSteer -2, slip -650 keeps full lock. Otherwise
					// steerLevel steps one toward straight.
					int t200 = (grip * 200) >> 10;
					int t800 = (grip * 800) >> 10;
					int t100 = (grip * 100) >> 10;
					int t600 = (grip * 600) >> 10;
					if (slip <= -t800 || slip <= -t600 && prevSteer == STEER_LEFT) {
						steerLevel = STEER_LEFT;
					} else if (slip >= t800 || slip >= t600 && prevSteer == STEER_RIGHT) {
						steerLevel = STEER_RIGHT;
					} else if (slip <= -t200 || slip <= -t100 && prevSteer == STEER_SLIGHT_LEFT) {
						steerLevel = STEER_SLIGHT_LEFT;
					} else if (slip >= t200 || slip >= t100 && prevSteer == STEER_SLIGHT_RIGHT) {
						steerLevel = STEER_SLIGHT_RIGHT;
					} else if (steerLevel > STEER_STRAIGHT) {
						steerLevel--;
					} else if (steerLevel < STEER_STRAIGHT) {
						steerLevel++;
					}
				}
			} else {
				steerLevel = STEER_STRAIGHT;
			}
			// A landing during a crash queues event 20 at priority 0, or 19 on a rebound; a normal
			// landing shakes by peakHeight / 300 capped at 1, so peakHeight 150 gives 1638 of
			// shake at strength 3.
			if (bounced) {
				if (airborne) {
					if (height == 0) {
						queueEvent(20, 6144, false, 0);
					} else {
						queueEvent(19, 2457, false, 1);
					}
				} else {
					int scale = (peakHeight << 12) / 300;
					if (scale > 4096) {
						scale = 4096;
					}
					GameCanvas.startShake(819 + ((scale * 1638) >> 12), 0, 1, (scale * 6) >> 12);
					GameCanvas.playEffect(3);
					queueEvent(8, 2048, false, 10);
				}
			}
			// rpm / 2048 changing marks the speed display dirty; 4000 to 4200 crosses from 1 to 2.
			if ((rpm << 1) >> 12 != ((rpm - rpmChange) << 1) >> 12) {
				GameCanvas.dirtyFlags |= 0x10000;
			}
			// The car is held within halfWidth + edgeMargin of centre, and hitting that limit ends
			// a slide.
			if (worldX >= GameCanvas.halfWidth + GameCanvas.edgeMargin) {
				worldX = GameCanvas.halfWidth + GameCanvas.edgeMargin;
				if (slideDirection != 0) {
					slideBlocked = true;
				}
			} else if (worldX <= -(GameCanvas.halfWidth + GameCanvas.edgeMargin)) {
				worldX = -(GameCanvas.halfWidth + GameCanvas.edgeMargin);
				if (slideDirection != 0) {
					slideBlocked = true;
				}
			}
			// The tier rises while rpm exceeds the current threshold and falls below the previous
			// one, so rpm between them leaves it unchanged.
			while (speedTier < speedThresholds.length - 1 && rpm > speedThresholds[speedTier]) {
				speedTier++;
			}
			while (speedTier > 1 && rpm < speedThresholds[speedTier - 1]) {
				speedTier--;
			}
			if (rpm > 0) {
				// Engine sound fires every 4096 of dt above rpm 227555, effect 1 above 341333.
				if (rpm > 227555) {
					engineSoundTimer -= dt;
					if (engineSoundTimer < 0) {
						engineSoundTimer += 4096;
						GameCanvas.playEffect(rpm > 341333 ? 1 : 0);
					}
				}
				// Lane cell from worldX; division truncates toward zero, so negative positions
				// subtract one: pos -10 with laneWidth 100 gives cell -1, not 0. A clear laneMask
				// bit, leftmost lane in the highest bit, marks a lane for oncoming traffic and
				// plays effect 2.
				int pos = worldX + GameCanvas.halfWidth;
				int cell;
				if (pos < 0) {
					cell = (pos / GameCanvas.laneWidth) - 1;
				} else {
					cell = pos / GameCanvas.laneWidth;
				}
				if (cell < GameCanvas.laneCount && cell >= 0 && (((GameCanvas.laneMask >> (GameCanvas.laneCount - cell - 1)) & 1) == 0)) {
					oncomingSoundTimer -= dt;
					if (oncomingSoundTimer < 0) {
						oncomingSoundTimer += 4096;
						GameCanvas.playEffect(2);
					}
				}
				updateBob(dt);
			}
			if (!autoDrive) {
				if (onGround) {
					// Steering into full lock on the ground starts a slide that way, skipping the
					// armed frame, and shows the signal; leaving full lock clears it.
					if (prevSteer != steerLevel || bounced) {
						if (Math.abs(steerLevel) == 2) {
							signalState = steerLevel < 0 ? 11 : 13;
							blinkTimer = 0;
							startSlide(steerLevel < 0 ? 1 : 2);
							slideArmed = false;
						} else {
							if (Math.abs(prevSteer) == 2) {
								signalState = -1;
							}
						}
					}
				} else if (signalState >= 0) {
					signalState = -1;
				}
			}
			if (signalState >= 0) {
				blinkTimer += dt;
			}
		}
	}

	/**
	 * Re-rolls bobOffset each time bobTimer runs out and refills it by 1228 straight, 819 at
	 * slight steer and 409 at full lock, keeping any overshoot.
	 */
	final void updateBob(int dt) {
		bobTimer -= dt;
		if (bobTimer <= 0) {
			bobOffset = Resources.randomInt(-1, 2);
			if (steerLevel == 0) {
				bobTimer += 1228;
			} else if (Math.abs(steerLevel) == 1) {
				bobTimer += 819;
			} else {
				bobTimer += 409;
			}
		}
	}

	/**
	 * Only carType 1 and 3 have health rows; others report 100.
	 */
	final int getHealth() {
		return carType != 1 && carType != 3 ? 100 : health[lane][0];
	}

	/**
	 * Moves an active traffic car or, when inactive and traffic is on, counts down to spawning it.
	 * An active car eases rpm toward targetRpm, holds its home lane in state 0, swerves toward a
	 * road edge away from the player in other states, and despawns outside -5620..15860 of the
	 * player.
	 */
	final void updateTraffic(int dt) {
		if (active) {
			prevWorldX = worldX;
			prevSegment = segment;
			prevProgress = progress;
			prevLap = lap;
			// A 0x8000 segment five ahead makes it swerve in state 2; a collision sets state 1.
			if ((GameCanvas.segmentData[(segment + 5) % GameCanvas.trackLength] & 0xF000) == 0x8000) {
				aiState = 2;
			}
			if (collided) {
				aiState = 1;
			} else {
				if (rpm != targetRpm) {
					// rpm moves 34133 per 4096 of dt toward targetRpm without overshooting.
					int step = (dt * 34133) >> 12;
					if (rpm < targetRpm) {
						rpm += step;
						if (rpm > targetRpm) {
							rpm = targetRpm;
						}
					} else {
						rpm -= step;
						if (rpm < targetRpm) {
							rpm = targetRpm;
						}
					}
				}
				int goal;
				if (aiState != 0) {
					// The swerve goal lies on the side away from the player: wheelPoints[6] plus
					// 50 inside the edge if a barrier is there, otherwise 200 past it. targetRpm
					// moves 79644 toward 0 per call, not per dt.
					int barriers = GameCanvas.roadEdges[segment] & 3;
					int frontier;
					if (GameCanvas.player.worldX - worldX < 0) {
						boolean blockedRight = barriers == 3 || barriers == 2;
						if (blockedRight) {
							frontier = rightEdge() - wheelPoints[6] - 50;
						} else {
							frontier = rightEdge() + 200;
						}
					} else {
						boolean blockedLeft = barriers == 3 || barriers == 1;
						if (blockedLeft) {
							frontier = leftEdge() + wheelPoints[6] + 50;
						} else {
							frontier = leftEdge() - 200;
						}
					}
					if (targetRpm < 0) {
						targetRpm += 79644;
						if (targetRpm > 0) {
							targetRpm = 0;
						}
					} else if (targetRpm > 0) {
						targetRpm -= 79644;
						if (targetRpm < 0) {
							targetRpm = 0;
						}
					}
					goal = frontier - worldX;
				} else {
					goal = homeX - worldX;
				}
				// slip eases toward the remaining lateral gap by min(4 * dt, 4096)/4096, so at dt
				// 1024 or more it takes the whole gap.
				slip += (Math.min(Math.max(dt << 2, 0), 4096) * (goal - slip)) >> 12;
			}
			worldX += (slip * dt) >> 12;
			forwardStep = ((rpm * dt) >> 12) / 40;
			advanceTrack(forwardStep);
			int dist = distanceTo(GameCanvas.player);
			if (dist < -5620 || dist > 15860) {
				active = false;
			}
		} else if (GameCanvas.trafficOn) {
			GameCanvas.trafficCountdown -= dt;
			if (GameCanvas.trafficCountdown <= 0) {
				GameCanvas.trafficCountdown = GameCanvas.trafficInterval;
				// Oncoming when randomInt(0, 100) is below 20. It spawns ten segments ahead if
				// oncoming or if the player exceeds a quarter of its gear 1 target, otherwise 1000
				// units behind.
				boolean oncoming = Resources.randomInt(0, 100) < 20;
				boolean fast = GameCanvas.player.rpm > GameCanvas.player.gearTargets[1] >> 2;
				if (!GameCanvas.runOver) {
					slip = 0;
					rpmChange = 0;
					forwardStep = 0;
					height = 0;
					collided = false;
					hitTimer = 0;
					airborne = false;
					setPosition(GameCanvas.player, oncoming || fast ? 10240 : -1000);
					prevProgress = progress;
					prevSegment = segment;
					prevWorldX = worldX;
					prevLap = lap;
					int directionLanes;
					int laneMaskVal;
					if (oncoming) {
						directionLanes = GameCanvas.laneCount - GameCanvas.activeLaneCount;
						laneMaskVal = ~GameCanvas.laneMask;
					} else {
						directionLanes = GameCanvas.activeLaneCount;
						laneMaskVal = GameCanvas.laneMask;
					}
					// Speed falls with the chosen lane: with two lanes pick 1 gives 125156 and
					// pick 2 gives 102400; oncoming cars take -1/8 of that.
					int pick = Resources.randomInt(1, directionLanes + 1);
					rpm = 147911 - ((pick * 45511) / directionLanes);
					if (oncoming) {
						rpm = -(rpm >> 3);
					}
					targetRpm = rpm;
					// Lanes closed at either road side for this segment cannot be chosen.
					int closedLeft = (GameCanvas.roadEdges[segment] >> 2) & 3;
					int closedRight = (GameCanvas.roadEdges[segment] >> 4) & 3;
					int idxPos = 0;
					// pick the n-th free lane; fall back to the first free lane on the road
					while (true) {
						if (idxPos >= GameCanvas.laneCount) {
							idxPos = 0;
							while (true) {
								if (idxPos < GameCanvas.laneCount) {
									if (((laneMaskVal >> (GameCanvas.laneCount - idxPos - 1)) & 1) == 1) {
										// Lanes closed by closedLeft on the left or by closedRight on the right are
										// never chosen. If no lane is free, idxPos is -1 and the
										// car stays inactive.
										if (idxPos > closedLeft - 1 && idxPos < GameCanvas.laneCount - closedRight) {
											break;
										}
									}
									idxPos++;
								} else {
									idxPos = -1;
									break;
								}
							}
							break;
						}
						if (((laneMaskVal >> (GameCanvas.laneCount - idxPos - 1)) & 1) == 1) {
							pick--;
						}
						if (pick <= 0 && idxPos > closedLeft - 1 && idxPos < GameCanvas.laneCount - closedRight) {
							break;
						}
						idxPos++;
					}
					// worldX is the lane position laneStartOffset + laneWidth * lane, also kept as
					// homeX to return to after a swerve.
					if (idxPos >= 0) {
						worldX = GameCanvas.laneStartOffset + GameCanvas.laneWidth * idxPos;
						homeX = worldX;
						slip = 0;
						aiState = 0;
						active = true;
					}
				}
			}
		}
	}

	/**
	 * Adds delta to progress and carries whole segments into segment and lap in either direction,
	 * leaving progress in 0..1023; the player adds each segment it leaves forward into curveSum
	 * and pitchSum. A delta of 2500 from progress 0 moves two segments and leaves 452.
	 */
	final void advanceTrack(int delta) {
		progress += delta;
		while (progress >= 1024) {
			if (carType == 0) {
				GameCanvas.curveSum += GameCanvas.curve[segment];
				GameCanvas.pitchSum += GameCanvas.pitch[segment];
			}
			progress -= 1024;
			segment++;
			if (segment == GameCanvas.trackLength) {
				lap++;
				segment = 0;
			}
		}
		while (progress < 0) {
			progress += 1024;
			segment--;
			if (segment < 0) {
				segment = GameCanvas.trackLength - 1;
				lap--;
			}
		}
	}

	/**
	 * While crashed, counts hitTimer to 0; the player sheds rpm and slip by min(1.5 * dt,
	 * 4096)/4096 per step, and other cars are held under the player's speed until they fall a
	 * segment behind and are retired. Without a crash, hitTimer ending clears collided.
	 */
	final void updateDecay(int dt) {
		if (airborne) {
			if (hitTimer > dt) {
				hitTimer -= dt;
			} else {
				hitTimer = 0;
			}
			if (carType == 0) {
				// dt 1024 removes 1536/4096 of rpm in one step.
				rpm += (Math.min(Math.max((dt * 3) >> 1, 0), 4096) * (0 - rpm)) >> 12;
				slip += (Math.min(Math.max((dt * 3) >> 1, 0), 4096) * (0 - slip)) >> 12;
				// Once nearly stopped on the ground with the timer done: outside modes 2 and 3 an
				// active, uncrashed pursuer or a roadblock in state 1 calls startGame; otherwise
				// recovery starts.
				if (rpm < 11377 && Math.abs(slip) < 50) {
					if (height == 0 && hitTimer == 0) {
						if (!GameCanvas.runOver) {
							if (GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && (GameCanvas.pursuer.active && !GameCanvas.pursuer.airborne || GameCanvas.roadblock.active && GameCanvas.roadblock.aiState == 1)) {
								GameCanvas.startGame();
							} else {
								GameCanvas.recoverTimer = 819;
								GameCanvas.startRecovery(51, 47);
							}
						}
					}
				}
			} else if (!GameCanvas.runOver) {
				// The cap is 28/32 of the player's rpm less 5688.
				int limit = ((GameCanvas.player.rpm * 28) >> 5) - 5688;
				if (limit < rpm) {
					rpm = limit;
				}
				if (rpm <= 0) {
					rpm = 0;
					slip = 0;
				}
				if (distanceTo(GameCanvas.player) < -1024) {
					collided = false;
					airborne = false;
					if (carType == 1) {
						switchOpponent(true, true);
					} else if (carType == 3) {
						endPursuit();
					}
				}
			}
		} else if (hitTimer > 0) {
			hitTimer -= dt;
			if (hitTimer <= 0) {
				collided = false;
				if (carType != 0) {
					steerLevel = 0;
				}
			}
		}
	}

	/**
	 * Drops the tuning arrays; physics, collision and clampToRoad index them, so this car must not
	 * be updated again before they are reassigned.
	 */
	final void releaseResources() {
		gearTargets = null;
		wheelPoints = null;
		System.gc();
	}

	/**
	 * Clamps the aim inside the road less wheelPoints[6] on each side and returns its offset from
	 * worldX as a steering target, also setting grip to offset / 64. Road -1000..1000, margin 100,
	 * aim 1500 and worldX 200 give 700 and grip 10.
	 */
	private int clampToRoad(int target) {
		short margin = wheelPoints[6];
		int low = leftEdge() + margin;
		int high = rightEdge() - margin;
		if (target < low) {
			target = low;
		} else if (target > high) {
			target = high;
		}
		int diff = target - worldX;
		grip = diff >> 6;
		return diff;
	}

	private static void resetSmoke() {
		for (int i = 0; i < MAX_SMOKE_BUDDIES; i++) {
			smokeLife[i] = 0;
		}
		smokeSpawnTimer = 0;
		smokeIndex = 0;
	}

	private int leftEdge() {
		// Bits 2 and 3 of roadEdges count lanes closed on the left; rightEdge reads bits 4 and 5.
		int side = (GameCanvas.roadEdges[segment] >> 2) & 3;
		// halfWidth is the half-width of the road. Each count in the side bits closes one lane of
		// width laneWidth.
		return -GameCanvas.halfWidth + side * GameCanvas.laneWidth;
	}

	/**
	 * Moves value 1500 toward and past zero: 800 becomes -700 and -200 becomes 1300.
	 */
	private static int biasAway(int value) {
		return value + (value > 0 ? -500 : 500) * 3;
	}

	private int rightEdge() {
		int side = (GameCanvas.roadEdges[segment] >> 4) & 3;
		return GameCanvas.halfWidth - side * GameCanvas.laneWidth;
	}

	/**
	 * Enters boost gear 2 or 3: spends levelIndex / 4 of boost, starts a 20480 boostTimer and a
	 * camera shake of strength 2 or 3. Callers check the boost balance first.
	 */
	private void setGear(int newGear) {
		gear = newGear;
		GameCanvas.baseY = 6144;
		if (gear == 2) {
			GameCanvas.cameraLag = 0;
			GameCanvas.startShake(6144, 0, 1, 2);
		} else {
			GameCanvas.cameraLag = 0;
			GameCanvas.startShake(6144, 0, 1, 3);
		}
		boostTimer = 20480;
		GameCanvas.boost -= (1024 * GameCanvas.levelIndex) >> 12;
		GameCanvas.dirtyFlags |= 0x80000;
	}

	private void clearSlide() {
		slideDirection = 0;
		slideArmed = false;
		slideBlocked = false;
	}

	/**
	 * Starts a slide only at rpm 102400 or more, uncollided, on the ground, with slides allowed
	 * and none running, and not against the curve: direction 2 is refused on a positive curve and
	 * 1 on a negative one. slip restarts at 0.
	 */
	private void startSlide(int dir) {
		if (rpm >= 102400 && !collided && GameCanvas.slidesAllowed && height <= 0 && slideDirection == 0) {
			if ((GameCanvas.curve[segment] <= 0 || dir != 2) && (GameCanvas.curve[segment] >= 0 || dir != 1)) {
				slideDirection = dir;
				slideArmed = true;
				slideBlocked = false;
				slip = 0;
			}
		}
	}

	/**
	 * Refills current health from the maximum for this lane.
	 */
	final void resetHealth() {
		health[lane][0] = health[lane][1];
	}

	private void reduceHealth(int dmg) {
		// && binds tighter than ||: type 1 always takes damage, while type 3 takes damage only
		// once its hitTimer is spent.
		if (carType == 1 || carType == 3 && hitTimer <= 0) {
			health[lane][0] -= dmg;
			if (health[lane][0] < 0) {
				health[lane][0] = 0;
			}
		}
	}

	/**
	 * Applies a hit code: 0 wrecks (12288 timer, pop-up if grounded, drift), 1 and 2 are side
	 * hits, 4 crashes without a pop-up, and any other code is a short 1638 hit. Every code sets
	 * collided and ends the player's slide; non-player cars report each code through onCarEvent.
	 */
	private void handleCollision(int type) {
		collided = true;
		airborne = false;
		if (carType == 0) {
			clearSlide();
		}
		if (type == 1) {
			if (carType == 0) {
				// The player's net sideways speed after a code 1 hit is at least 50: with
				// curvePush 30 and slip 0, slip becomes 20.
				if (slip + curvePush < 50) {
					slip = 50 - curvePush;
				}
				queueEvent(4, 819, false, 10);
				GameCanvas.startShake(1638, 1, 0, 2);
			} else {
				steerLevel = -1;
			}
			hitTimer = 1638;
		} else if (type == 2) {
			if (carType == 0) {
				if (slip + curvePush > -50) {
					slip = -50 - curvePush;
				}
				queueEvent(5, 819, false, 10);
				GameCanvas.startShake(1638, 1, 0, 2);
			} else {
				steerLevel = 1;
			}
			hitTimer = 1638;
		} else if (type == 0) {
			airborne = true;
			hitTimer = 12288;
			// The crash drift totals -2 * worldX over the 12288 timer before damping: worldX 600
			// gives slip -400.
			slip = ((-(worldX << 1)) << 12) / hitTimer;
			if (height == 0) {
				// randomInt(600, 1000) shifted by 12 lifts a grounded car into the flight branch.
				verticalSpeed = Resources.randomInt(600, 1000) << 12;
				height = 1;
			}
			if (carType == 0) {
				gear = 1;
				GameCanvas.baseY = 6144;
				boostTimer = 0;
				GameCanvas.startShake(1638, 0, 1, 4);
			} else {
				GameCanvas.onOpponentCrash();
				GameCanvas.startShake(2457, Resources.randomInt(-1, 2), Resources.randomInt(-1, 2), 4);
			}
		} else if (type == 4) {
			airborne = true;
			hitTimer = 12288;
		} else {
			hitTimer = 1638;
		}
		if (carType != 0) {
			GameCanvas.onCarEvent(this, type);
		}
	}

	/**
	 * Draws the triples of the effectPoints row for this steer or air state, keeping only the flag
	 * bits also set in flags; bit 0x80 of an entry mirrors its sprite, and offsetY is added to
	 * each y.
	 */
	private void drawEffects(int flags, int offsetY) {
		byte[] data;
		if (homeX == 0) {
			data = effectPoints[steerLevel + 2];
		} else {
			data = effectPoints[5];
		}
		if (data != null) {
			int length = data.length;
			int pos = 0;
			// entries are (x offset, y offset, flag bits) triples
			while (pos < length) {
				int offX = data[pos++];
				int offY = data[pos++] + offsetY;
				byte entryBits = data[pos++];
				int mirror = (entryBits & 0x80) != 0 ? 1 : 0;
				int bits = entryBits & flags;
				// Bit 1: debris, using frame 1 in gear 3.
				if ((bits & 1) != 0) {
					int frameOff = 0;
					if (gear == 3) {
						frameOff++;
					}
					debrisSprite.drawFrame(GameCanvas.graphics, frameOff, GameCanvas.frameTick & 1, screenX + offX, screenY + offY, mirror);
				}
				if ((bits & 0x10) != 0) {
					int span = offX * 17 >> 4;
					GameCanvas.graphics.setColor(GameCanvas.speedLineColor);
					int ox = screenX + offX;
					int oy = screenY + offY;
					for (int k = -2; k < 2; k++) {
						GameCanvas.graphics.drawLine(ox + k, oy, ox + k + span, oy + 50);
					}
				}
				// Bit 0x20: marker frame 21, with x offsets beyond 14 tripled.
				if ((bits & 0x20) != 0) {
					if (offX > 14) {
						offX *= 3;
					}
					markerSprite.drawFrame(GameCanvas.graphics, 21, GameCanvas.frameTick & 1, screenX + offX - 10, screenY + offY - 25, mirror);
				}
			}
		}
	}

	private void drawBody(int x, int y, int frame, int unusedFlag) {
		// The frame column alternates with frameTick while rpm is nonzero.
		int frameFlip = rpm == 0 ? 0 : GameCanvas.frameTick & 1;
		carSprite.drawFrame(GameCanvas.graphics, frame, frameFlip, x, y, 0);
	}

	/**
	 * Spawns the pursuer 1500 units behind the player unless paused, the player is crashed or one
	 * is active; it matches the player's speed, starts in state 2, gets fresh health in row 7, and
	 * switches traffic off except in mode 5.
	 */
	static void spawnPursuer() {
		if (!GameCanvas.paused && !GameCanvas.player.airborne) {
			Car pursuer = GameCanvas.pursuer;
			Car player = GameCanvas.player;
			if (!pursuer.active) {
				pursuer.placeAt(player.lap, player.segment, player.progress, -1500);
				pursuer.active = true;
				pursuer.worldX = 0;
				pursuer.lane = 7;
				pursuer.rpm = player.rpm;
				pursuer.targetRpm = player.rpm;
				// Pursuer health is 50·pursuerStrength/128.
				health[7][1] = (50 * GameCanvas.pursuerStrength) >> 7;
				// With pursuerStrength 256 the maximum is 100, and current starts full.
				health[7][0] = health[7][1];
				pursuer.aiState = 2;
				GameCanvas.spawnClock = 0;
				if (GameCanvas.gameMode != 5) {
					GameCanvas.trafficOn = false;
				}
			}
		}
	}

	/**
	 * Retires the pursuer and, except in mode 5, restores traffic to the last zone setting.
	 */
	static void endPursuit() {
		GameCanvas.pursuer.active = false;
		if (GameCanvas.gameMode != 5) {
			GameCanvas.trafficOn = GameCanvas.trafficRangeOn;
		}
	}

	/**
	 * Starts the HUD item off screen at (-20, -20) in state 1, so updateHudItem slides it to the
	 * anchor over 4096 of dt; lane 0 makes the flag countdown expire on the first update.
	 */
	static void showHudItem() {
		Car hudItem = GameCanvas.hudItem;
		if (!hudItem.active) {
			hudItem.active = true;
			hudItem.aiState = 1;
			hudItem.worldX = -20;
			hudItem.progress = -20;
			hudItem.prevWorldX = hudItem.worldX;
			hudItem.prevProgress = hudItem.progress;
			hudItem.height = 0;
			hudItem.fadeTimer = 4096;
			hudItem.airborne = true;
			hudItem.lane = 0;
		}
	}

	/**
	 * Advances the event; once elapsed exceeds duration, a looping event wraps back by one
	 * duration and any other clears the slot.
	 */
	static void updateEvent(int dt) {
		if (eventId >= 0) {
			eventElapsed += dt;
			if (eventElapsed > eventDuration) {
				if (eventLoop) {
					eventElapsed -= eventDuration;
				} else {
					clearEvent();
				}
			}
		}
	}

	static void hideHudItem() {
		GameCanvas.hudItem.active = false;
		GameCanvas.dirtyFlags |= 0x400;
	}

	static void clearEvent() {
		// eventId -1 lets queueEvent fill the slot with any priority.
		eventId = -1;
		eventElapsed = 0;
		eventPriority = 100;
	}

	/**
	 * In modes 0, 1 and 4 places the rival 4608 units (4.5 segments) ahead as the last opponent,
	 * lane carCount - 1, with its health refilled; mode 4 then sets row 0 to 20. Mode 5 keeps one
	 * inactive opponent in lane 0 with 50 health. Other modes leave the rival as it is.
	 */
	static void setupRaceStart() {
		Car rivalCar = GameCanvas.rival;
		int mode = GameCanvas.gameMode;
		if (mode != 0 && mode != 1 && mode != 4) {
			if (mode == 5) {
				GameCanvas.carCount = 1;
				rivalCar.active = false;
				rivalCar.lane = 0;
				rivalCar.pinned = false;
				health[0][1] = 50;
				health[0][0] = 50;
				rivalCar.resetHealth();
			}
		} else {
			rivalCar.placeAt(GameCanvas.player.lap, GameCanvas.player.segment, GameCanvas.player.progress, 4608);
			rivalCar.lane = GameCanvas.carCount - 1;
			rivalCar.active = true;
			rivalCar.worldX = 0;
			rivalCar.aiState = 0;
			rivalCar.rpm = 0;
			rivalCar.resetHealth();
			if (mode == 4) {
				health[0][1] = 20;
				health[0][0] = health[0][1];
			}
		}
	}

	/**
	 * Places an inactive roadblock 20 segments ahead, or 20 + stateBytes[3] in mode 5, when any
	 * lane is open there. Its x is counted in eighths of a lane: 3/8 past the first open lane's
	 * position or 3/8 before the last's, picked at random; with closedLeft 1 that is laneWidth *
	 * 11 / 8 from laneStartOffset.
	 */
	static void placeRoadblock() {
		Car roadblock = GameCanvas.roadblock;
		if (!roadblock.active) {
			int spawnAt = GameCanvas.gameMode == 5 ? GameCanvas.stateBytes[3] + 20 : 20;
			roadblock.setPosition(GameCanvas.player, spawnAt << 10);
			int closedLeft = (GameCanvas.roadEdges[roadblock.segment] >> 2) & 3;
			int closedRight = (GameCanvas.roadEdges[roadblock.segment] >> 4) & 3;
			if (closedLeft + closedRight < GameCanvas.laneCount) {
				int lanePick = Resources.randomInt(0, 2) == 0 ? (closedLeft << 3) + 3 : (GameCanvas.laneCount - closedRight - 1 << 3) - 3;
				roadblock.worldX = GameCanvas.laneStartOffset + ((GameCanvas.laneWidth * lanePick) >> 3);
				roadblock.active = true;
				roadblock.prevWorldX = roadblock.worldX;
				roadblock.prevProgress = roadblock.progress;
				roadblock.prevSegment = roadblock.segment;
				roadblock.prevLap = roadblock.lap;
				roadblock.aiState = 0;
			}
		}
	}
}
