/**
 * Computer-controlled rider. Each update derives accelerate and steer flags from the track angle,
 * yaw rate, lateral position and random jitter. It then folds any pending boost, bump or brake
 * events into extraForce and hands everything to the shared stepPhysics. The long constructor
 * places the car at a start distance and randomizes its minimum speed and steering offset.
 */
public final class AiCar extends Rider {

	public int targetSpeed = 50;
	public int minSpeed = 0;
	public int offset = 0;
	public int lowerBound;
	public int upperBound;

	public AiCar(BezierPath path) {
		super(path);
	}

	public AiCar(BezierPath path, int startDistance, int speedBonus) {
		this(path);
		position = startDistance;
		targetSpeed = (speedBonus - 33);
		// minSpeed lands in 28..59 and offset in -15..16.
		minSpeed = (Game.instance.random.nextInt() & 31) + 28;

		offset = (Game.instance.random.nextInt() & 31) - 15;
	}

	public final void update(int tick, boolean playerRacing) {
		boolean accel = false;
		boolean brake = false;
		int steer = 0;

		// Each jitter value lies in -256..255; the bounds shift the steering and lateral
		// thresholds below.
		int rangeL = (Game.instance.random.nextInt() & 511) - 256;
		int rangeR = (Game.instance.random.nextInt() & 511) - 256;
		lowerBound = (lowerBound + rangeL) >> 1;
		upperBound = (lowerBound + rangeR) >> 1;

		if (speed < targetSpeed)
			accel = true;
		if ((trackAngle - yawRate + offset) > 500 + lowerBound) {
			if (speed > targetSpeed >> 1)
				accel = ((rangeL & 1) == 0);
			steer = -1;
		} else if ((trackAngle - yawRate + offset) < -500 + upperBound) {
			if (speed > targetSpeed >> 1)
				accel = ((rangeL & 1) == 0);
			steer = 1;
		}
		if (lateral > lowerBound + 4096)
			steer = 1;
		else if (lateral < upperBound - 4096)
			steer = -1;

		if (speed < minSpeed)
			accel = true;

		extraForce = 0;

		if (boostPending) {
			accel = true;
			extraForce += Game.instance.aiExtraForce[Game.instance.trackId];
			boostPending = false;

		}
		if (bumpPending) {
			extraForce += 1;
			bumpPending = false;

		}
		if (brakePending) {
			brake = true;
			extraForce -= 4;
			brakePending = false;

		}

		extraForce += Game.instance.aiExtraForce[Game.instance.trackId];
		stepPhysics(tick, accel, brake, steer, playerRacing);
	}
}
