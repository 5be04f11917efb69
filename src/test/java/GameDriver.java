import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's Headless host, in this process, and plays it with keys sent through its canvas. */
public class GameDriver {
	/* the key codes of MicroEmulator's default device */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Condition {
		boolean holds();
	}

	/** Starts the game with the record stores of earlier runs removed. */
	public static Game startFresh() {
		// With --rms file the record stores live under this folder. Removing it starts every test
		// class with empty slots and default settings.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return start();
	}

	/** Starts the game as a player does, and waits for the title menu. */
	public static Game start() {
		// The game runs in this process, so tests read and set its fields directly.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "Game" });
		final Game game = (Game) MIDletBridge.getCurrentMIDlet();
		waitFor("the title menu", 60000, new Condition() {
			public boolean holds() {
				return game.state == 22 && game.screen == 0;
			}
		});
		return game;
	}

	public static void delete(File file) {
		// listFiles is null for a plain file or a missing folder, which ends the recursion.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		file.delete();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, each held long enough for the game's frame to see it. */
	public static void press(int keyCode) {
		display().keyPressed(keyCode);
		sleep(150);
		display().keyReleased(keyCode);
		sleep(150);
	}

	/** Moves the menu to an entry, from the top, and selects it. */
	public static void choose(Game game, int index) {
		// Moves only down, relying on the menu wrapping round. An index the menu does not hold
		// never ends the loop.
		while (game.menuIndex != index)
			press(DOWN);
		press(FIRE);
	}

	public static void waitFor(String what, long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			// Checked only after the condition fails, so a condition that already holds never
			// times out.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Waits for the screen, then for the menu to take keys. */
	public static void waitForScreen(final Game game, final int screen) {
		waitFor("screen " + screen, 20000, new Condition() {
			public boolean holds() {
				return game.state == 22 && game.screen == screen && !game.menuClosed;
			}
		});
		// The extra 150 ms lets the menu settle before the next key.
		sleep(150);
	}

	public static void waitForStart(final Game game) {
		waitFor("the start", 10000, new Condition() {
			public boolean holds() {
				// The countdown turns positive once the race runs. drawHud shows it while it is
				// negative.
				return game.racing && game.countdown > 0;
			}
		});
	}

	/** Drives the player's car with the keys, keeping to the road and clear of the cars ahead, until the condition holds. */
	public static void drive(final Game game, long millis, Condition until) {
		waitForStart(game);
		display().keyPressed(UP);
		sleep(100);
		display().keyReleased(UP);
		int held = 0;
		int last = 0;
		long end = System.currentTimeMillis() + millis;
		while (!until.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out driving");
			Rider player = game.player;
			int lateral = player == null ? 0 : player.lateral;
			// Lateral a few turns ahead, judged from the last change: 1000 now and 800 before
			// gives 1800.
			int ahead = lateral + 4 * (lateral - last);
			last = lateral;
			int target = 0;
			for (int i = 0; player != null && i < game.cars.length; i++) {
				Rider car = game.cars[i];
				int gap = car.distance - player.distance;
				// A car from 200 behind to 900 ahead, near the target line, is passed 2900 to its
				// side towards the centre.
				if (car != player && gap > -200 && gap < 900 && Math.abs(car.lateral - target) < 2800)
					target = car.lateral > 0 ? car.lateral - 2900 : car.lateral + 2900;
			}
			// Kept to ±3000, inside the road half-width of 4096 behind GameCanvas's ROAD.
			target = Math.max(-3000, Math.min(3000, target));
			// A dead band of 768 either way stops the car from weaving.
			int steer = ahead - target > 768 ? RIGHT : ahead - target < -768 ? LEFT : 0;
			// Keys change only when the steer does, with the old key released first.
			if (steer != held) {
				if (held != 0)
					display().keyReleased(held);
				if (steer != 0)
					display().keyPressed(steer);
				held = steer;
			}
			sleep(40);
		}
		// No key is left down for the next step.
		if (held != 0)
			display().keyReleased(held);
	}

	/** From the title menu, a time trial for that many players on the first car and the first track. */
	public static void startTimeTrial(Game game, int players) {
		choose(game, 1);
		waitForScreen(game, 4);
		choose(game, players - 1);
		waitForScreen(game, 6);
		press(FIRE);
		waitForScreen(game, 7);
		press(FIRE);
		waitForScreen(game, 13);
		press(FIRE);
	}

	/** From the save slots, a new driver's race: the name, the second car, the briefing, then the start. */
	public static void raceInNewSlot(final Game game, int slot, String name) {
		choose(game, slot);
		waitFor("the name entry", 5000, new Condition() {
			public boolean holds() {
				return game.state == 10000;
			}
		});
		// The name is set straight into the box and sent with a null command, with no typing.
		game.nameBox.setString(name);
		game.commandAction(null, game.nameBox);
		waitForScreen(game, 6);
		choose(game, 1);
		waitForScreen(game, 8);
		press(FIRE);
		waitForScreen(game, 13);
		press(FIRE);
		waitForStart(game);
	}

	/** Pauses the race, quits it, and reads the message on the way back to the title menu. */
	public static void quitRace(Game game) {
		press(SOFT_RIGHT);
		waitForScreen(game, 1);
		choose(game, 4);
		waitForScreen(game, 15);
		if (!game.menuTexts[0][0].equals(game.texts[5][0]))
			throw new AssertionError("no message after quitting");
		press(FIRE);
		waitForScreen(game, 0);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt ends the test as a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
