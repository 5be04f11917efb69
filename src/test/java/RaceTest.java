/*
 * A time trial is first played with keys, as a player would. The remaining tests work on the
 * shared game's track data and on Rider objects updated directly, outside the game's own loop.
 * They build cars side by side on the same stretch of track and compare them after the same
 * updates. MathUtil.atan2 is checked against Math.atan2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A one-player time trial driven with keys, then the track files and the rules of the road under it. */
public class RaceTest {
	static Game game;

	@BeforeClass
	public static void start() {
		game = GameDriver.startFresh();
	}

	@Test
	public void timeTrialLapIsCountedThenPauseAndQuit() {
		GameDriver.startTimeTrial(game, 1);
		GameDriver.drive(game, 60000, new GameDriver.Condition() {
			public boolean holds() {
				// lapCount reaches 2 only once a full lap has been counted, which is why bestLap
				// must then be set.
				return game.lapCount == 2;
			}
		});
		assertTrue(game.bestLap > 0);
		assertEquals(1, game.currentPosition);
		GameDriver.quitRace(game);
	}

	@Test
	public void everyTrackFileGivesEachSampleItsSegments() {
		// The order matters: index t also picks trackStarts[t] and finishOffsets[t].
		String[] tracks = { "/A1-ring.trk", "/Catalunya.trk", "/Nurburgring.trk", "/Kyalami.trk", "/Road_America.trk", "/manthorp_park.trk" };
		for (int t = 0; t < tracks.length; t++) {
			game.readTrack(tracks[t]);
			BezierPath path = game.path;
			int count = path.totalSteps();
			// This is the finish sample that drawRace finds, (trackStart >> 7) + offset, which
			// must fall inside the samples before the modulo.
			assertTrue(count > (game.trackStarts[t] >> 7) + game.finishOffsets[t]);
			assertEquals(count, path.sampleTags.length);
			assertEquals(count, path.sampleAlphas.length);
			// There are three ints per sample; drawRace reads x at i * 3 and y at i * 3 + 1.
			assertEquals(count * 3, path.samples.length);
			for (int i = 0; i < count; i++) {
				assertNotNull(path.pathSegments[path.sampleTags[i]]);
				assertNotNull(path.secondarySegments[path.sampleAlphas[i]]);
			}
		}
	}

	/* the A1-Ring loaded, with a player of its own that the cars under test are not */
	static void onTheA1Ring() {
		game.loadTrack("/A1-ring.trk");
		Game.instance = game;
		// A Rider of its own as the player, so none of the cars built below is game.player.
		game.player = new Rider(game.path);
	}

	/* a car on the first straight of the A1-Ring, settled there as the countdown settles the grid */
	static Rider carAt(int lateral) {
		Rider car = new Rider(game.path);
		car.distance = game.trackStarts[0];
		car.updatePosition();
		// Thirty updates settle each car before lateral and speed are set, so the cars in a test
		// differ only in what is set afterwards.
		for (int i = 0; i < 30; i++)
			car.update(149, 0, false);
		car.lateral = lateral;
		car.speed = 80;
		return car;
	}

	@Test
	public void grassSlowsACarAndTheWallsPushItBack() {
		onTheA1Ring();
		// Going by GameCanvas, the road's half-width is 4096 and the verge's 7204 in these units,
		// so 0 is the centre line, 5000 is on the grass, and ±9000 is past the verge on either
		// side.
		Rider road = carAt(0);
		Rider grass = carAt(5000);
		Rider left = carAt(9000);
		Rider right = carAt(-9000);
		for (int i = 0; i < 5; i++) {
			road.update(149, 0, false);
			grass.update(149, 0, false);
			left.update(149, 0, true);
			right.update(149, 0, true);
		}
		// Over five updates, the car on the grass must end more than 20 speed units slower than
		// the car on the road.
		assertTrue(grass.speed < road.speed - 20);
		assertTrue(left.lateral < 7500);
		assertTrue(right.lateral > -7500);
		assertTrue(left.damage > 0);
		assertTrue(right.damage > 0);
	}

	@Test
	public void aHitFromEitherSideCostsTheSameOnce() {
		onTheA1Ring();
		Rider fromLeft = carAt(0);
		Rider fromRight = carAt(0);
		Rider[] hit = { fromLeft, fromRight };
		for (int i = 0; i < 2; i++) {
			// Both cars get the same force and a new opponent, and differ only in collisionSide, 2
			// or 3.
			hit[i].netForce = 80;
			hit[i].opponent = new Rider(game.path);
			hit[i].colliding = true;
			hit[i].collisionSide = 2 + i;
			hit[i].update(149, 0, true);
		}
		assertEquals(fromRight.speed, fromLeft.speed);
		assertEquals(fromRight.recentDamage, fromLeft.recentDamage);
	}

	@Test
	public void steepAnglesKeepTheirQuarterTurn() {
		int[][] slopes = { { 1, 1 }, { 300, 1 }, { 5000, 1 }, { 300, -1 }, { -300, -1 } };
		for (int i = 0; i < slopes.length; i++) {
			// The expected angle is in radians scaled by MathUtil.one; the slopes range from 1:1
			// to 5000:1 and include negative second arguments, and each may differ by up to 8
			// units.
			double expected = Math.atan2(slopes[i][0], slopes[i][1]) * MathUtil.one;
			assertEquals(expected, MathUtil.atan2(slopes[i][0], slopes[i][1]), 8);
		}
	}
}
