import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The championship from a new save slot through a race against three AI cars to the standings and the saved progress. */
public class ChampionshipTest {
	/**
	 * Shared by every test. Each test uses its own slot and ends on the title menu, so the tests
	 * can run in any order.
	 */
	static Game game;

	@BeforeClass
	public static void start() {
		game = GameDriver.startFresh();
	}

	static void openSlots() {
		// Entry 0 of the title menu leads to the save slots, screen 5.
		GameDriver.choose(game, 0);
		GameDriver.waitForScreen(game, 5);
	}

	/* the rivals' cars can no longer accelerate, so that the player takes the lead */
	static void holdRivalsBack() {
		for (int i = 0; i < game.aiCars.length; i++)
			game.aiCars[i].disqualified = true;
	}

	static void untilScreen(final int screen) {
		GameDriver.drive(game, 90000, new GameDriver.Condition() {
			public boolean holds() {
				return game.state == 22 && game.screen == screen;
			}
		});
	}

	@Test
	public void winFromANewSlotShowsTheStandingsAndSavesTheNextTrack() {
		openSlots();
		// An empty slot shows its name as -----.
		assertEquals(" - ----- -", game.menuTexts[0][0]);
		GameDriver.raceInNewSlot(game, 0, "Zo\u00eb");
		assertEquals(3, game.aiCars.length);
		// raceInNewSlot takes the second car, model 1.
		assertEquals(1, game.player.model);
		holdRivalsBack();
		untilScreen(9);
		assertEquals(1, game.place);
		// the race time is the clock at the line: it ran on one tick, then while the results waited
		assertEquals(game.countdown - game.countdownMillis, game.raceTime, game.tickLength());
		assertEquals("1 - Zo\u00eb", game.menuTexts[0][0]);
		// The standings fill every other entry: places 2 to 4 sit at 2, 4 and 6.
		for (int i = 1; i < 4; i++)
			assertTrue(game.menuTexts[2 * i][0].startsWith((i + 1) + " - "));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(game, 10);
		assertEquals(game.texts[31][0], game.menuTexts[0][0]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(game, 11);
		assertEquals("Next race", game.menuTexts[0][0]);
		// Read back with loadSaves: the slot is at level 1 with car 1.
		game.loadSaves();
		assertEquals("Zo\u00eb", game.slotNames[0]);
		assertEquals(1, game.slotLevels[0]);
		assertEquals(1, game.slotCars[0]);
		// Entry 1 leads back to the title menu for the next test.
		GameDriver.choose(game, 1);
		GameDriver.waitForScreen(game, 0);
	}

	@Test
	public void wreckedCarIsOutOfTheRaceAndMakesNoProgress() {
		openSlots();
		GameDriver.raceInNewSlot(game, 1, "Bo");
		holdRivalsBack();
		GameDriver.drive(game, 30000, new GameDriver.Condition() {
			public boolean holds() {
				return game.currentPosition == 1;
			}
		});
		// in the lead, damage just under the limit, then into the left wall
		game.player.damage = 340;
		// The key stays down until screen 10, so the car keeps pressing into the wall.
		GameDriver.display().keyPressed(GameDriver.LEFT);
		GameDriver.waitForScreen(game, 10);
		GameDriver.display().keyReleased(GameDriver.LEFT);
		assertEquals(game.texts[34][0], game.menuTexts[0][0]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(game, 11);
		assertEquals("Retry race", game.menuTexts[0][0]);
		// A wreck leaves the slot at level 0.
		assertEquals(0, game.slotLevels[1]);
		GameDriver.choose(game, 1);
		GameDriver.waitForScreen(game, 0);
	}

	@Test
	public void deleteEmptiesTheSlot() {
		openSlots();
		GameDriver.raceInNewSlot(game, 2, "Cy");
		// Quitting still keeps the new name in the slot.
		GameDriver.quitRace(game);
		openSlots();
		assertEquals(" - Cy -", game.menuTexts[2][0]);
		GameDriver.choose(game, 2);
		GameDriver.waitForScreen(game, 12);
		GameDriver.choose(game, 1);
		GameDriver.waitForScreen(game, 5);
		assertEquals("-----", game.slotNames[2]);
		assertEquals(" - ----- -", game.menuTexts[2][0]);
		// The slot is filled again and left, so that the test ends on the title menu.
		GameDriver.raceInNewSlot(game, 2, "Cy");
		GameDriver.quitRace(game);
	}
}
