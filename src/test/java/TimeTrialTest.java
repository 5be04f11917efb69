import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A time trial for two players: the turns, each player's best lap and the ghost of the best lap. */
public class TimeTrialTest {
	static Game game;

	@BeforeClass
	public static void start() {
		game = GameDriver.startFresh();
	}

	@Test
	public void twoPlayersTakeTurnsAndTheGhostDrivesTheBestLap() {
		GameDriver.startTimeTrial(game, 2);
		GameDriver.drive(game, 60000, new GameDriver.Condition() {
			public boolean holds() {
				return game.currentPlayer == 1;
			}
		});
		// Player 1's turn ended on a lap. Player 2 has no best lap yet, but the ghost of player
		// 1's lap is loaded.
		assertTrue(game.playerBestLaps[0] > 0);
		assertEquals(0, game.playerBestLaps[1]);
		assertTrue(game.replay.loaded);
		GameDriver.drive(game, 20000, new GameDriver.Condition() {
			public boolean holds() {
				return game.lapCount == 1;
			}
		});
		int ghostX = game.replay.getX();
		int ghostY = game.replay.getY();
		// The ghost has moved within 1.5 s.
		GameDriver.sleep(1500);
		assertTrue(ghostX != game.replay.getX() || ghostY != game.replay.getY());
		// player 2's car, in the middle of the view, is in player 2's colour
		int[] pixel = new int[1];
		// screenX and screenY put the player at half the width and two thirds down. getRGB also
		// returns alpha, which is masked off below.
		game.canvas.buffer.getRGB(pixel, 0, 1, game.canvas.width / 2, game.canvas.height * 2 / 3, 1, 1);
		assertEquals(game.playerColors[1], pixel[0] & 0xffffff);
		GameDriver.quitRace(game);
	}
}
