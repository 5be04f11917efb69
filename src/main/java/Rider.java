/**
 * A vehicle moving along a looped path: position counts path units, 128 per xyz sample, and
 * lateral is its sideways offset. Each tick stepPhysics turns accelerate, brake and steer inputs
 * into speed, steering and thrust. It resolves contact with the player and with flagged curves in
 * the current segments, advances position, then calls updateTrack to refresh track direction and
 * smoothed heading. Accumulated damage can disqualify the rider and end the race through
 * Game.instance.
 */
public class Rider {
	public BezierPath path;

	public int netForce;
	public int sampleOffset = 107;

	public int trackAngle;
	public int prevTrackAngle;

	public int throttle;

	public boolean boostPending, brakePending, collided, bumpPending;
	public boolean disqualified, colliding, braking;
	public Rider opponent;
	public int frameIndex, collisionSide;

	public int heading, yawRate;
	public int steer, speed, thrust, lateral, lateralEnergy;
	public int position, segment, distance, prevDistance, carLength, leftEdge, rightEdge, rearGap;
	public int damage, damageLevel, steps;

	public int smoothedForce, recentDamage;
	public boolean badlyDamaged;
	public int extraForce;

	public int spareOffset, spareValue, spareCount, spareIndex, spareLimit;
	public int model, status, renderPosition, top, bottom;

	public Rider(BezierPath path) {
		this.path = path;
		throttle = 0;
	}

	public final void updateTrack() {

		trackAngle = MathUtil.atan2(slopeX(), slopeY());

		int angleDiff = trackAngle - prevTrackAngle;
		// A jump beyond halfCycle means the angle wrapped across ±halfCycle, so the smoothed
		// values flip sign rather than sweep the long way.
		if (angleDiff > MathUtil.halfCycle || angleDiff < -MathUtil.halfCycle) {
			yawRate = -yawRate;
			heading = -heading;
		}
		// heading becomes (3*heading + trackAngle)/4, then yawRate becomes an eighth of its old
		// value plus seven eighths of the new heading.
		heading = (heading + heading + heading + trackAngle) >> 2;
		yawRate = (yawRate + (heading << 3) - heading) >> 3;
		prevTrackAngle = trackAngle;

		prevDistance = distance;
		distance = position;
	}

	public final void updatePosition() {
		position = distance;
	}

	/* samples are stored as x, y, z triples, one per 128 units of distance */
	public final int sampleX(int dist) {
		// Linear interpolation between samples idx and idx+1, with indices wrapped by modulo so
		// the path loops. For example, dist 300 gives idx 2, dx 44, and samples[6] + ((samples[9]
		// - samples[6]) * 44 >> 7).
		int idx = dist >> 7;
		int dx = dist & 0x7f;
		int ti = (idx * 3) % path.samples.length;
		int bi = (idx * 3 + 3) % path.samples.length;
		return path.samples[ti] + (((path.samples[bi] - path.samples[ti]) * dx) >> 7);
	}

	public final int sampleY(int dist) {
		int idx = dist >> 7;
		int dx = dist & 0x7f;
		int ti = (idx * 3) % path.samples.length;
		int bi = (idx * 3 + 3) % path.samples.length;
		return path.samples[ti + 1] + (((path.samples[bi + 1] - path.samples[ti + 1]) * dx) >> 7);
	}

	public final int sampleZ(int dist) {
		int idx = dist >> 7;
		int dx = dist & 0x7f;
		int ti = (idx * 3) % path.samples.length;
		int bi = (idx * 3 + 3) % path.samples.length;
		return path.samples[ti + 2] + (((path.samples[bi + 2] - path.samples[ti + 2]) * dx) >> 7);
	}

	public int getX() {
		return sampleX(position);
	}

	public int getY() {
		return sampleY(position);
	}

	public int getZ() {
		return sampleZ(position);
	}

	public int getSinHeading() {
		return MathUtil.sin(heading);
	}

	public int getCosHeading() {
		return MathUtil.cos(heading);
	}

	public int getSlope() {
		return slopeZ();
	}

	public final int slopeX() {
		return sampleX(position + 512) - sampleX(position);
	}

	public final int slopeY() {
		return sampleY(position + 512) - sampleY(position);
	}

	public final int slopeZ() {
		return sampleZ(position + 512) - sampleZ(position);
	}

	public int getLateral() {
		return lateral >> 8;
	}

	public final void update(int tick, int steerInput, boolean playerRacing) {
		stepPhysics(tick, throttle == 1, throttle == -1, steerInput, playerRacing);
	}

	public final void stepPhysics(int tick, boolean accelerate, boolean brake, int steerInput, boolean playerRacing) {
	
		int segIndex, alpha;
		BezierSegment pathOuter, pathMiddle;
		int[] params;

		boolean isPlayer = (Game.instance.player == this);

		braking = brake;
		// Saved before netForce is recomputed, so impact damage scales with last tick's force:
		// oldForce 64 adds 15 on a side hit.
		int oldForce = netForce;

		segment = position >> 7;

		/* collision logic for AIs */
		if (playerRacing && colliding == true && !collided) {
			if (isPlayer)
				Game.instance.canvas.playFeedback(250);
			// Sides 2 and 3 shove steer and lateral in opposite directions, cutting speed by 25
			// only when this rider had over 20 more force than the opponent. Other cases halve
			// speed.
			if (collisionSide == 2) {
				steer = steer + 2;
				lateral = lateral + 25;
				accelerate = false;

				if (netForce - 20 > opponent.netForce) {
					System.out.println(" RED ");
					speed = speed - 25;
					damage += (15 * oldForce) >> 6;
					recentDamage += 15;
				}
				System.out.println("");

			} else if (collisionSide == 3) {
				steer = steer - 2;
				lateral = lateral - 25;
				accelerate = false;
				if (netForce - 20 > opponent.netForce) {
					speed = speed - 25;
					damage += (15 * oldForce) >> 6;
					recentDamage += 15;
				}
			} else if (collisionSide == 0 || netForce - 20 > opponent.netForce) {
				speed = speed >> 1;
				if (accelerate)
					speed -= 4;
				if (speed < 0)
					speed = 0;
				damage += (20 * oldForce) >> 6;
				recentDamage += 20;

			}
			if (speed < 0)
				speed = 0;
		}
		if ((disqualified == false) && accelerate == true)
			speed = speed + 5;
		if (brake == true) {
			if (speed > 2)
				speed -= 3;
			else
				speed = 0;
		}
		// Input moves steer by 6 within ±18, and the decay below pulls it 2 back toward zero. A
		// held input therefore settles at 16: 16 + 6 clamps to 18, minus 2 is 16.
		if (steerInput < 0) {
			steer = steer - 6;
			if (steer < -18)
				steer = -18;
		}
		if (steerInput > 0) {
			steer = steer + 6;
			if (steer > 18)
				steer = 18;

		}
		if (steer > 0) {
			steer -= 2;
			if (steer < 0)
				steer = 0;
		} else if (steer < 0) {
			steer += 2;
			if (steer > 0)
				steer = 0;
		}

		/* Collision logic between player and AIs */
		if (!isPlayer && Game.instance.player.prevDistance < prevDistance) {

			if (Game.instance.player.distance + carLength - rearGap >= distance) {

				int a0 = leftEdge;
				int a1 = rightEdge;
				int b0 = Game.instance.player.leftEdge;
				int b1 = Game.instance.player.rightEdge;
				boolean leftInside = (a0 >= b0 && a0 <= b1);
				boolean rightInside = (a1 >= b0 && a1 <= b1);
				int center = (a0 + a1) >> 1;
				int playerCenter = (b0 + b1) >> 1;
				if (center - playerCenter > 0)
					lateral -= 16;
				else
					lateral += 16;
				if (leftInside == true || rightInside == true) {
					if (center - playerCenter > 0)
						lateral -= 32;
					else
						lateral += 32;
					Game.instance.player.collided = true;
					speed -= 15;
					speed = speed >> 2;

					if (speed < 0)
						speed = 0;

				}

			}
		}

		// drag
		if ((speed > 0))

		{
			// Quadratic plus linear drag: speed 100 loses 4 then 1, ending at 95. The negative
			// branch adds the square, so reverse speed also shrinks.
			speed -= (speed * speed) / 2500;

			speed -= (speed) / 70;

		} else {

			speed += (speed * speed) / 2500;

			speed -= (speed) / 70;
		}
		// SPEED RELATIVE TO STEERING
		lateralEnergy = ((lateralEnergy + (steer * steer))) >> 1;
		thrust = (200 - lateralEnergy) * speed;

		thrust = thrust >> 10;
		/* boost */
		if (isPlayer && speed > 40 && lateralEnergy < 13) {
			if (Game.instance.evenFrame)
				thrust++;
			thrust++;
		}
		/* rubber band */
		if (!isPlayer && (Game.instance.player.position - position) > 1111) {
			thrust += 11;
		}
		
		/* total thrust */
		netForce = speed + thrust + extraForce;

		position += netForce;
		// Only a negative position is wrapped here, by the full path length; the samplers wrap
		// large values with modulo.
		if (position < 0)
			position += path.sampleTags.length << 7;
		collided = false;
		if (speed < 0)
			speed = 0;
		
		smoothedForce = (smoothedForce + smoothedForce + smoothedForce + netForce) >> 2;

		/* apply banking force and centripetal force */
		if (speed != 0)
			lateral += ((MathUtil.fromFixed(359 * (-trackAngle + yawRate)) * (MathUtil
					.fromFixed(MathUtil.log(MathUtil.toFixed(speed))) << 4)) >> 3);
		// The push above scales with the integer part of ln(speed), 4 at speed 100. Steering then
		// turns heading by steer/150 and yawRate by steer/512, both in fixed point.
		heading -= (MathUtil.toFixed(steer) / 150);
		yawRate -= MathUtil.toFixed(steer) >> 9;
		if (heading < trackAngle - MathUtil.halfCycle / 4)
			heading = trackAngle - MathUtil.halfCycle / 4;
		if (heading > trackAngle + MathUtil.halfCycle / 4)
			heading = trackAngle + MathUtil.halfCycle / 4;
		if (speed != 0)
			lateral -= ((steer * (MathUtil.fromFixed(MathUtil.log(MathUtil.toFixed(speed))) << 4)) >> 3);
		// Clamped to ±24576, which getLateral reports as ±96.
		if (lateral > 24576)
			lateral = 24576;
		if (lateral < -24576)
			lateral = -24576;

		// The tag picks the outer segment and the alpha the middle one. Curves are read as 9-int
		// records, with coordinates at 0..3 and flags at 7.
		int sample = ((position + sampleOffset) >> 7) % path.sampleTags.length;
		segIndex = path.sampleTags[sample];
		alpha = path.sampleAlphas[sample];

		pathOuter = path.pathSegments[segIndex];
		pathMiddle = path.secondarySegments[alpha];
		params = pathOuter.curves;

		for (int i = 0; i < params.length; i += 9) {
			int lx0 = params[i];
			int ly0 = params[i + 1];
			int lx1 = params[i + 2];
			int ly1 = params[i + 3];

			int flags = params[i + 7];
			// Flag 16 on the outer segment marks a span between scaled midpoints. Being inside it
			// costs an eighth of speed and, when racing above speed 10, one damage.
			if ((flags & 16) != 0) {
				if ((-lateral > scaleLateral((lx0 + lx1) >> 1)) && (-lateral < scaleLateral((ly0 + ly1) >> 1))) {
					speed = (speed * 7) >> 3;
					if (playerRacing == true && speed > 10)
						damage++;
				}
			}
		}
		boolean soundPlayed = false;
		params = pathMiddle.curves;
		for (int i = 0; i < params.length; i += 9) {
			int lx0 = params[i];
			int ly0 = params[i + 1];
			int lx1 = params[i + 2];
			int ly1 = params[i + 3];
			int flags = params[i + 7];
			int lx = (lx0 + lx1) >> 1;
			int ly = (ly0 + ly1) >> 1;

			if ((flags & 16) != 0) {
				int hitX = -scaleLateral(lx);
				int hitY = -scaleLateral(ly);

				// obstacle hit
				boolean hitA = (hitX >= lateral - 987 && hitX <= lateral + 987);
				boolean hitB = (hitY >= lateral - 987 && hitY <= lateral + 987);

				if (hitA == true || hitB == true) {
					speed = speed >> 2;

					if (playerRacing) {
						damage += (9 * oldForce) >> 6;
						recentDamage += 9;
					}

					if (isPlayer && !soundPlayed && speed > 0) {
						soundPlayed = true;
						Game.instance.canvas.playFeedback(250);
					}
				}
			}

			// WALL

			if ((flags & 2) != 0) {

				// Flags 2 and 4 are opposite walls, with flag 2 checked first. Crossing one moves
				// lateral half way back toward the limit, costs damage when racing, and may trim
				// the player's speed by 3.
				if (-lateral < scaleLateral(ly) + 987) {

					lateral = (-scaleLateral(ly) - 987 + lateral) >> 1;
					if (playerRacing) {
						damage += (3 * oldForce) >> 6;
						recentDamage += 5;
					}
					if (isPlayer && !soundPlayed && speed > 1) {
						if (speed > 3)
							speed = speed - 3;
						soundPlayed = true;
						Game.instance.canvas.playFeedback(250);
					}
				}

			} else if ((flags & 4) != 0) {

				if (-lateral > scaleLateral(lx) - 987) {

					lateral = (-scaleLateral(lx) + 987 + lateral) >> 1;
					if (playerRacing) {
						damage += (3 * oldForce) >> 6;
						recentDamage += 5;
					}
					if (isPlayer && !soundPlayed && speed > 1) {
						if (speed > 3)
							speed = speed - 3;
						soundPlayed = true;
						Game.instance.canvas.playFeedback(250);
					}
				}

			}
		}

		updateTrack();
		steps++; 
		// damageLevel is damage / 32; badlyDamaged is set once, above level 5 with recent damage
		// over 9.
		damageLevel = damage >> 5;
		if (badlyDamaged == false && damageLevel > 5 && recentDamage > 9) {
			badlyDamaged = true;
			recentDamage = 0;

		}
		// Past level 10 the player is disqualified once, which ends the race, and has speed halved
		// each tick. Any rider with recent damage over 10 is disqualified and capped at level 10.
		if (damageLevel > 10) {
			if (!disqualified && isPlayer == true) {
				disqualified = true;
				Game.instance.raceOver = 1;
				if (Game.instance.replayEnabled != 0)
					Game.instance.frame = 0L;
				Game.instance.canvas.playFeedback(350);
			}
			if (isPlayer == true)
				speed = speed >> 1;

			if (recentDamage > 10) {
				disqualified = true;
				damageLevel = 10;
				recentDamage = 0;
			}

		}
		// recentDamage decays to three quarters each tick, for example from 20 to 15.
		recentDamage = (recentDamage + recentDamage + recentDamage) >> 2;
	}

	public final int scaleLateral(int x) {
		// Scales by 384/200 with integer division: 100 becomes 192.
		return ((x * 6) * 2 * 16) / 200;
	}
}
