/**
 * Records a rider's motion as seven-int frames of time, x, y, z, position, lateral and an extra
 * value, then plays it back. record fills recordBuffer, and keep copies the finished buffer into
 * replayData and clears recording state. playback locates the frames around a timestamp and
 * interpolates linearly between them. The getter overrides return these interpolated values and
 * raw frame-to-frame deltas in place of Rider's path-sampled ones.
 */
public final class Replay extends Rider {

	public int[] replayData;
	public int[] recordBuffer;
	public int replayCount;
	public int recordIndex;
	public long replayTime;
	public int interpX, interpY, interpZ, interpPosition, interpLateral, deltaX, deltaY, deltaZ;

	public int currentIndex = 0;
	public boolean loaded = false;

	public Replay(BezierPath path) {
		super(path);
		// Room for 300 frames each.
		replayData = new int[7 * 300];
		recordBuffer = new int[7 * 300];
		replayCount = 0;
		recordIndex = 0;
		frameIndex = 0;
		loaded = false;
	}

	public final void record(int time, int x, int y, int z, int pos, int lat, int extra) {
		// Frames past capacity are dropped.
		if (recordIndex < replayData.length / 7) {
			recordBuffer[recordIndex * 7 + 0] = time;
			recordBuffer[recordIndex * 7 + 1] = x;
			recordBuffer[recordIndex * 7 + 2] = y;
			recordBuffer[recordIndex * 7 + 3] = z;
			recordBuffer[recordIndex * 7 + 4] = pos;
			recordBuffer[recordIndex * 7 + 5] = lat;
			recordBuffer[recordIndex * 7 + 6] = extra;
			recordIndex++;
		}
	}

	public final void keep() {
		System.arraycopy(recordBuffer, 0, replayData, 0, recordIndex * 7);
		replayCount = recordIndex;
		loaded = true;
		// Clears recordIndex so the next recording starts over, while replayData keeps the kept
		// frames.
		reset();
	}

	public final void reset() {
		recordIndex = 0;
		interpX = 0;
		interpY = 0;
		interpZ = 0;
		interpPosition = 0;
		interpLateral = 0;
		deltaX = 0;
		deltaY = 0;
		deltaZ = 0;
		currentIndex = 0;
	}

	public final void playback(long timestamp) {
		replayTime = timestamp;
		if (replayTime < 0) {
			replayTime = 0;
		}

		if (replayCount == 0) {
			return;
			
		}

		int keyIndex;
		// Finds the first frame at or after replayTime, then steps back one so the time falls
		// between currentIndex and the next frame. Past the last frame, the previous state is left
		// as it was.
		for (keyIndex = 0; keyIndex < replayCount; keyIndex++) {
			if (replayData[keyIndex * 7 + 0] >= replayTime) {
				break;
			}
		}
		if (keyIndex >= replayCount) {
			return;
		}

		if (keyIndex > 0) {
			keyIndex--;
		}
		currentIndex = keyIndex;

		int startTimestamp = replayData[currentIndex * 7 + 0];
		int endTimestamp = replayData[(currentIndex + 1) * 7 + 0];
		int timeSpan = endTimestamp - startTimestamp;
		if (timeSpan == 0) {
			timeSpan = 1;
		}

		// Fraction in 1/4096 steps: start 100, end 140 and time 120 give (20 << 12) / 40 = 2048,
		// half way.
		int percent = (int) ((replayTime - startTimestamp) << 12) / timeSpan;
		int idx = currentIndex * 7;

		if (idx < 0) {
			idx = 0;
		}

		if (percent < 0) {
			return;
		}

		// Start plus difference times fraction: x going from 1000 to 1200 at 2048 gives (200*2048
		// + 1000*4096) >> 12 = 1100.
		interpX = ((replayData[idx + 1 + 7] - replayData[idx + 1]) * percent + (replayData[idx + 1] << 12)) >> 12;
		interpY = ((replayData[idx + 2 + 7] - replayData[idx + 2]) * percent + (replayData[idx + 2] << 12)) >> 12;
		interpZ = ((replayData[idx + 3 + 7] - replayData[idx + 3]) * percent + (replayData[idx + 3] << 12)) >> 12;
		interpPosition = ((replayData[idx + 4 + 7] - replayData[idx + 4]) * percent + (replayData[idx + 4] << 12)) >> 12;
		interpLateral = ((replayData[idx + 5 + 7] - replayData[idx + 5]) * percent + (replayData[idx + 5] << 12)) >> 12;


		// Unscaled differences between the two frames, returned by the heading and slope getters.
		deltaX = (replayData[idx + 1 + 7] - replayData[idx + 1]);
		deltaY = (replayData[idx + 2 + 7] - replayData[idx + 2]);
		deltaZ = (replayData[idx + 3 + 7] - replayData[idx + 3]);

		position = interpPosition;
		segment = position >> 7;
	}

	@Override
	public final int getX() {
		return interpX;
	}

	@Override
	public final int getY() {
		return interpY;
	}

	@Override
	public final int getZ() {
		return interpZ;
	}

	@Override
	public final int getSinHeading() {
		return deltaX;
	}

	@Override
	public final int getCosHeading() {
		return deltaY;
	}

	@Override
	public final int getSlope() {
		return deltaZ;
	}

	@Override
	public final int getLateral() {
		return interpLateral;
	}
}
