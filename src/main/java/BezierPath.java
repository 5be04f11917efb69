/**
 * Stores a chain of cubic Bezier segments as control points and turns it into a table of points
 * along the path. Each control point has an x, a y and a flag byte. Consecutive segments share
 * their end points, so points 0–3 form segment 0 and points 3–6 form segment 1. After points are
 * added with addPoint, rebuild must run. It measures each segment's length to choose how many
 * samples that segment gets, then fills samples from those counts. Evaluation writes into the
 * shared resultX and resultY fields rather than returning a point.
 */
public final class BezierPath {
	/**
	 * Interleaved x,y pairs, so point i sits at indices 2i and 2i+1.
	 */
	public int[] controlCoords;
	/**
	 * One flag per control point, parallel to the point index.
	 */
	public byte[] pointFlags;
	/**
	 * Sample count for each segment, filled by computeSegmentSteps and read by fillSamples.
	 */
	public int[] segmentSteps;
	/**
	 * Three ints per sample: x, y and the interpolated flag.
	 */
	public int[] samples;
	public byte[] sampleTags;
	public byte[] sampleAlphas;
	public int cachedCount;
	public int sampleScale = 32;
	public BezierSegment[] pathSegments;
	public BezierSegment[] secondarySegments;
	public int resultX;
	public int resultY;

	public BezierPath() {
		controlCoords = new int[0];
		pointFlags = new byte[0];
	}

	public final int pointCount() {
		return controlCoords.length >> 1;
	}

	public final int segmentCount() {
		// Seven points give (7-1)/3 = 2 segments, and leftover points beyond a full segment are
		// ignored.
		return (pointCount() - 1) / 3;
	}

	public final int getX(int index) {
		// The point index wraps modulo the point count before doubling, so any non-negative index
		// maps to an existing pair.
		int offset = index % (controlCoords.length >> 1) << 1;
		return controlCoords[offset];
	}

	public final int getY(int index) {
		int offset = index % (controlCoords.length >> 1) << 1;
		return controlCoords[offset + 1];
	}

	public final byte getFlag(int index) {
		int offset = index % (controlCoords.length >> 1);
		return pointFlags[offset];
	}

	public final int getSegmentSteps(int index) {
		// The index wraps modulo the segment count, like the point accessors.
		return segmentSteps[index % segmentCount()];
	}

	public final int totalSteps() {
		int total = 0;
		for (int i = 0; i < segmentCount(); i++) {
			total += getSegmentSteps(i);
		}
		return total;
	}

	// Evaluates the cubic Bezier segment at the fixed-point parameter and stores the point in resultX/resultY.
	public final void evaluate(int segment, int fraction) {
		// With three or fewer points there is no full segment, and resultX/resultY keep their
		// previous values.
		if (pointCount() > 3) {
			// The segment index wraps, and base is its first control point; for segment 1 that is
			// point 3.
			int base = segment % ((pointCount() - 1) / 3) * 3;
			int x0 = getX(base);
			int y0 = getY(base);
			int x1 = getX(base + 1);
			int y1 = getY(base + 1);
			int x2 = getX(base + 2);
			int y2 = getY(base + 2);
			int x3 = getX(base + 3);
			int y3 = getY(base + 3);
			int t = fraction;
			int oneMinusT = MathUtil.toFixed(1) - t;
			int tSq = MathUtil.fixedMul(t, t);
			int mtSq;
			int mtCube = MathUtil.fixedMul(mtSq = MathUtil.fixedMul(oneMinusT, oneMinusT), oneMinusT);
			int termA = 3 * MathUtil.fixedMul(t, mtSq);
			int termB = 3 * MathUtil.fixedMul(tSq, oneMinusT);
			int tCube = MathUtil.fixedMul(tSq, t);
			// Fixed-point weights multiply plain integer coordinates, so the sums are in fixed
			// form and fromFixed brings them back to coordinates.
			int sumX = mtCube * x0 + termA * x1 + termB * x2 + tCube * x3;
			int sumY = mtCube * y0 + termA * y1 + termB * y2 + tCube * y3;
			resultX = MathUtil.fromFixed(sumX);
			resultY = MathUtil.fromFixed(sumY);
		}
	}

	// Interpolates the per-point flags of the segment with the same Bezier weights.
	public final int evaluateFlag(int segment, int fraction) {
		if (pointCount() > 3) {
			int base = segment % ((pointCount() - 1) / 3) * 3;
			byte flag0 = getFlag(base);
			byte flag1 = getFlag(base + 1);
			byte flag2 = getFlag(base + 2);
			byte flag3 = getFlag(base + 3);
			int t = fraction;
			int oneMinusT = MathUtil.toFixed(1) - t;
			int tSq = MathUtil.fixedMul(t, t);
			int mtSq;
			return MathUtil.fixedMul(mtSq = MathUtil.fixedMul(oneMinusT, oneMinusT), oneMinusT) * flag0
					+ 3 * MathUtil.fixedMul(t, mtSq) * flag1 + 3 * MathUtil.fixedMul(tSq, oneMinusT) * flag2
					+ MathUtil.fixedMul(tSq, t) * flag3;
		}
		// This is returned when there is no complete segment.
		return 0;
	}

	// Samples every segment into triples of x, y and interpolated flag.
	public final void fillSamples() {
		int sampleIndex = 0;
		int totalCount = totalSteps();
		// The samples array is reallocated on every call, while the tag and alpha arrays are kept
		// when their length already matches and are not written here.
		samples = new int[totalCount * 3];
		if (sampleTags == null || sampleTags.length != totalCount) {
			sampleTags = new byte[totalCount];
		}
		if (sampleAlphas == null || sampleAlphas.length != totalCount) {
			sampleAlphas = new byte[totalCount];
		}
		for (int segment = 0; segment < segmentCount(); segment++) {
			int steps = segmentSteps[segment];
			int stepSize = MathUtil.div(MathUtil.one, MathUtil.toFixed(steps));
			// t runs from 0 up to one step short of 1, so a segment's end point is sampled only as
			// the next segment's start, and the path's final point is never sampled.
			for (int step = 0; step < steps; step++) {
				evaluate(segment, step * stepSize);
				samples[sampleIndex] = resultX;
				samples[sampleIndex + 1] = resultY;
				samples[sampleIndex + 2] = evaluateFlag(segment, step * stepSize);
				sampleIndex += 3;
			}
		}
	}

	/**
	 * The step counts must be computed before sampling, because fillSamples sizes and iterates by
	 * segmentSteps.
	 */
	public final void rebuild() {
		computeSegmentSteps();
		fillSamples();
	}

	public final int addPoint(int x, int y, byte flag) {
		System.gc();
		int newCoordLength = controlCoords.length + 2;
		int newFlagLength = pointFlags.length + 1;
		int[] newCoords = new int[newCoordLength];
		byte[] newFlags = new byte[newFlagLength];
		System.arraycopy(controlCoords, 0, newCoords, 0, controlCoords.length);
		System.arraycopy(pointFlags, 0, newFlags, 0, pointFlags.length);
		newCoords[newCoordLength - 2] = x;
		newCoords[newCoordLength - 1] = y;
		newFlags[newFlagLength - 1] = flag;
		controlCoords = newCoords;
		pointFlags = newFlags;
		// The returned value is the new point's index, which equals the point count minus one.
		return newFlagLength - 1;
	}

	public final void computeSegmentSteps() {
		int count = segmentCount();
		segmentSteps = new int[count];
		for (int i = 0; i < count; i++) {
			// The measured length is in fixed form, so dividing by 8 before conversion gives about
			// one sample per 8 units; a length of 80 units yields 10 steps.
			segmentSteps[i] = MathUtil.fromFixed(measureSegment(i) / 8);
		}
	}

	// Approximates the segment's arc length by summing ten sampled chords.
	public final int measureSegment(int segment) {
		int length = 0;
		int base = segment % ((pointCount() - 1) / 3) * 3;
		if (pointCount() > 0) {
			int prevX = MathUtil.toFixed(getX(base));
			int prevY = MathUtil.toFixed(getY(base));
			int x0 = getX(base);
			int y0 = getY(base);
			int x1 = getX(base + 1);
			int y1 = getY(base + 1);
			int x2 = getX(base + 2);
			int y2 = getY(base + 2);
			int x3 = getX(base + 3);
			int y3 = getY(base + 3);
			for (int step = 0; step < 10; step++) {
				// Dividing by 9 makes t reach exactly 1 on the tenth step, so the chords span the
				// whole segment.
				int t = MathUtil.toFixed(step) / 9;
				int oneMinusT;
				int mtCube = MathUtil.fixedMul(MathUtil.fixedMul(oneMinusT = MathUtil.toFixed(1) - t, oneMinusT), oneMinusT);
				int termA = 3 * MathUtil.fixedMul(MathUtil.fixedMul(t, oneMinusT), oneMinusT);
				int termB = 3 * MathUtil.fixedMul(MathUtil.fixedMul(t, t), oneMinusT);
				int tCube = MathUtil.fixedMul(MathUtil.fixedMul(t, t), t);
				// These points stay in fixed form, unlike in evaluate, so the chord lengths and
				// the returned total are fixed-point too.
				int x = mtCube * x0 + termA * x1 + termB * x2 + tCube * x3;
				int y = mtCube * y0 + termA * y1 + termB * y2 + tCube * y3;
				length += MathUtil.sqrt(MathUtil.fixedMul(x - prevX, x - prevX)
						+ MathUtil.fixedMul(y - prevY, y - prevY));
				prevX = x;
				prevY = y;
			}
		}
		return length;
	}
}
