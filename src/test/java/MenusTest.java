/*
 * The tests share one Game, started once from an empty record store, and most of them steer it
 * only with key presses sent through GameDriver, then read its menu fields (menuIndex, menuTexts,
 * screen) to check the result. The menu tests expect the game to be on the title menu at entry 0
 * when they begin, and each one returns it there. The settings test exits the game and puts a
 * newly started one in the shared field. The text-parsing and save-slot tests call the game's
 * methods directly, with no keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the title menu, Help, About, Sound, Vibration and Exit, played with keys; then the text file and the save slots. */
public class MenusTest {
	static Game game;

	@BeforeClass
	public static void start() {
		game = GameDriver.startFresh();
	}

	@Test
	public void titleMenuHoldsSevenEntriesAndWrapsRound() {
		assertEquals(7, game.menuEntries.length);
		assertEquals("Championship", game.menuTexts[0][0]);
		assertEquals("Exit", game.menuTexts[6][0]);
		// UP from entry 0 wraps to the last entry, 6, and DOWN from there wraps back to 0.
		GameDriver.press(GameDriver.UP);
		assertEquals(6, game.menuIndex);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, game.menuIndex);
	}

	@Test
	public void helpAndAboutPageThroughAndComeBack() {
		// Help is entry 4 and opens screen 2; About is entry 5 and opens screen 3, hence entry - 2
		// and entry - 4 below.
		int[] leastPages = { 2, 1 };
		for (int entry = 4; entry <= 5; entry++) {
			GameDriver.choose(game, entry);
			GameDriver.waitForScreen(game, entry - 2);
			int pages = 0;
			while (game.screen != 0) {
				// The cap of ten presses stops a screen that never leads back from looping
				// forever.
				assertTrue("no way back from screen " + game.screen, pages < 10);
				GameDriver.press(GameDriver.FIRE);
				pages++;
			}
			assertTrue(pages >= leastPages[entry - 4]);
			GameDriver.waitForScreen(game, 0);
		}
	}

	@Test
	public void soundAndVibrationAreKeptAfterExitAndRestart() {
		// One choice of each entry flips its setting, and from a fresh store the asserts expect
		// both to end off.
		GameDriver.choose(game, 2);
		GameDriver.choose(game, 3);
		assertFalse(game.soundOn);
		assertFalse(game.vibrationOn);
		GameDriver.choose(game, 6);
		GameDriver.waitForScreen(game, 16);
		assertEquals("Thanks for playing!", game.menuTexts[0][0]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the game to quit", 5000, new GameDriver.Condition() {
			public boolean holds() {
				// The next start reads getCurrentMIDlet, so it must wait until that no longer
				// returns the old game and the old thread has ended.
				return MIDletBridge.getCurrentMIDlet() != game && !game.thread.isAlive();
			}
		});
		// start keeps the record store, so the settings must come back from it.
		game = GameDriver.start();
		assertFalse(game.soundOn);
		assertFalse(game.vibrationOn);
		assertEquals("Sound: off", game.menuTexts[2][game.menuEntries[2][2]]);
		assertEquals("Vibration: off", game.menuTexts[3][game.menuEntries[3][2]]);
	}

	@Test
	public void parseTextMakesAnEntryALineAndAGroupOfBracesAndBars() {
		// Seven lines give five entries: a bare line is one entry, braces gather bar-separated
		// parts and the lines up to the closing brace into one entry, and a "-" line becomes a
		// single space.
		String[][] texts = game.parseText("One\n{Two|Three}\n{Four\nFive\n}\n-\nSix\n".getBytes());
		assertEquals(5, texts.length);
		assertArrayEquals(new String[] { "One" }, texts[0]);
		assertArrayEquals(new String[] { "Two", "Three" }, texts[1]);
		assertArrayEquals(new String[] { "Four", "Five" }, texts[2]);
		assertArrayEquals(new String[] { " " }, texts[3]);
		assertArrayEquals(new String[] { "Six" }, texts[4]);
	}

	@Test
	public void saveSlotsAreWrittenAndReadBack() {
		game.slotNames[1] = "Beatrice";
		game.slotLevels[1] = 3;
		game.slotCars[1] = 1;
		game.saveRecords();
		// The slot is cleared in memory only, so the values read back can come only from the
		// store.
		game.slotNames[1] = "";
		game.slotLevels[1] = 0;
		game.slotCars[1] = 0;
		game.loadSaves();
		assertEquals("Beatrice", game.slotNames[1]);
		assertEquals(3, game.slotLevels[1]);
		assertEquals(1, game.slotCars[1]);
		// Slot 2 was never written, so it reads back as the empty-slot name.
		assertEquals("-----", game.slotNames[2]);
	}
}
