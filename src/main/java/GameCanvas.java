import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's screen: an off-screen buffer that the menus and the race view draw into, the keys, and the sound. */
public class GameCanvas extends Canvas {

	/* the race view: pixels per track unit, car size and road half-width in track units (lateral >> 8) */
	public static final int SCALE = 2;
	public static final int CAR_WIDTH = 8;
	public static final int CAR_LENGTH = 12;
	/**
	 * 4096 lateral is 16 track units, so the road reaches 32 pixels either side of its centre line
	 * at SCALE 2.
	 */
	public static final int ROAD = 4096 >> 8;
	/**
	 * 7204 >> 8 is 28. Drawn under the road, the verge shows as a green band 12 units (24 pixels)
	 * wide on each side.
	 */
	public static final int VERGE = 7204 >> 8;

	public Game game;
	public int width, height;
	public boolean active;
	public Image logoImage;
	public int vertical, horizontal, action, pressedKey, heldKey;

	public Image buffer;
	public Graphics g;
	public Player music;

	/* the race view's centre and turn, and the place of the car last placed */
	public int viewX, viewY, viewSin, viewCos, placeX, placeY;

	public GameCanvas(Game game) {
		this.game = game;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
	}

	public final void init() {
		buffer = Image.createImage(width, height);
		g = buffer.getGraphics();
	}

	/**
	 * Draws one frame into the buffer. The screen gets it only when paint runs, which present
	 * waits for.
	 */
	public final void render() {
		if (game.state == 22) {
			game.paint(g);
		} else if (game.racing) {
			drawRace();
		}
		// The logo goes over this one frame only and is then dropped.
		if (logoImage != null) {
			drawCentered(logoImage);
			logoImage = null;
		}
		repaint();
	}

	public final void present() {
		serviceRepaints();
	}

	protected void paint(Graphics screen) {
		// Nothing is shown until init has made the buffer.
		if (buffer != null)
			screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		pressedKey = keyCode;
		heldKey = keyCode;
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		// Any release clears heldKey, even while another key is still down. pressedKey keeps the
		// last press.
		heldKey = 0;
		setKey(keyCode, false);
	}

	// Arrows or 2/4/6/8 move and steer, fire or 5 selects, the left soft key is OK, the right one back.
	public final void setKey(int keyCode, boolean down) {
		int value = down ? 1 : 0;
		// The soft keys are tested by code before getGameAction. Left gives action 2 and right
		// gives -1, and releasing either of them, or fire, sets action back to 0.
		if (keyCode == -6) {
			action = 2 * value;
		} else if (keyCode == -7) {
			action = -value;
		} else {
			int gameAction = getGameAction(keyCode);
			// Releasing either direction on an axis sets that axis to 0, whichever of the two is
			// still held.
			if (keyCode == KEY_NUM2 || gameAction == UP) {
				vertical = -value;
			} else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
				vertical = value;
			} else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
				horizontal = -value;
			} else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
				horizontal = value;
			} else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
				action = value;
			}
		}
	}

	public final void clear(int rgb) {
		fill(rgb);
	}

	public final void fill(int rgb) {
		// The clip is reset so that one left by earlier drawing cannot limit the fill.
		g.setClip(0, 0, width, height);
		g.setColor(rgb);
		g.fillRect(0, 0, width, height);
	}

	public final Image loadImage(String name) {
		// Null where the image is missing or unreadable, so callers must check.
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	public final void drawCentered(Image img) {
		g.drawImage(img, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void drawImage(Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Centred across the screen, moved by x, with its top at y.
	public final void drawImageAligned(Image img, int x, int y) {
		g.drawImage(img, (width >> 1) + x, y, Graphics.HCENTER | Graphics.TOP);
	}

	public final void drawTiled(Image img, int dx, int dy) {
		int w = img.getWidth();
		int h = img.getHeight();
		// Starting a tile before the offset covers the left and top edges for either sign. Java's
		// % keeps the sign, so dx -20 on a 16-pixel tile starts at -20 and dx 5 at -11. An image
		// of zero width or height throws ArithmeticException.
		for (int y = dy % h - h; y < height; y += h) {
			for (int x = dx % w - w; x < width; x += w) {
				drawImage(img, x, y);
			}
		}
	}

	// A paragraph wrapped to the screen less x on each side, centred on it, lineHeight pixels a line.
	public final void drawTextBlock(String text, int x, int y, int color, int lineHeight) {
		// The wrap width is the screen less x on each side and 8 pixels more.
		game.setBounds(x, y, width - 2 * x - 8, height);
		String[] lines = game.wrapText(0, text);
		g.setFont(game.getMenuFont(0));
		g.setColor(color);
		// The block is centred on the screen height, then moved down by y: four 20-pixel lines on
		// a 320-pixel screen start at y + 120.
		int top = y + (height - lines.length * lineHeight) / 2;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], width >> 1, top + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public final void vibrate(int millis) {
		if (game.vibrationOn)
			Display.getDisplay(game).vibrate(millis);
	}

	public final void playFeedback(int millis) {
		vibrate(millis);
	}

	// Plays /music<index>.mid, over and over where loop is 0; where the host can play nothing, the game goes on.
	public final void playMusic(int index, int loop) {
		// Only one player is kept, and the old one is closed first.
		stopSound();
		try {
			InputStream in = getClass().getResourceAsStream("/music" + index + ".mid");
			music = Manager.createPlayer(in, "audio/midi");
			// The loop count has to be set before start. -1 loops until the player is closed.
			music.setLoopCount(loop == 0 ? -1 : loop);
			music.start();
		} catch (Exception e) {
			music = null;
		}
	}

	public final void stopSound() {
		// Cleared after close, so a second call does nothing.
		if (music != null) {
			music.close();
			music = null;
		}
	}

	/* The race from above, centred on the player's car and turned so that the track ahead points up. */
	public final void drawRace() {
		Rider player = game.player;
		int[] samples = player.path.samples;
		int count = samples.length / 3;
		viewSin = MathUtil.sin(player.trackAngle);
		viewCos = MathUtil.cos(player.trackAngle);
		// The view centre comes from the player's place, so it has to be set before any screenX or
		// screenY call below.
		place(player);
		viewX = placeX;
		viewY = placeY;

		fill(0x505050);
		// The verge goes first, so that the road covers all of it but the outer band.
		drawRoad(samples, VERGE, 0x2f8f2f);
		drawRoad(samples, ROAD, 0x808080);

		// the finish line, across the road
		int finish = ((game.trackStart >> 7) + game.finishOffsets[game.track]) % count;
		int next = (finish + 1) % count;
		int fx = screenX(samples[finish * 3], samples[finish * 3 + 1]);
		int fy = screenY(samples[finish * 3], samples[finish * 3 + 1]);
		int dx = screenX(samples[next * 3], samples[next * 3 + 1]) - fx;
		int dy = screenY(samples[next * 3], samples[next * 3 + 1]) - fy;
		// The + 1 keeps the divisor above 0 where both samples fall on one pixel.
		int length = (int) Math.sqrt(dx * dx + dy * dy) + 1;
		g.setColor(0xffffff);
		// The line runs across the road's way on screen, ROAD * SCALE (32) pixels to each side.
		g.drawLine(fx - ROAD * SCALE * dy / length, fy + ROAD * SCALE * dx / length, fx + ROAD * SCALE * dy / length, fy - ROAD * SCALE * dx / length);

		// The ghost is an outline and keeps no screen box. It is drawn first, under the cars.
		if (game.replay != null && game.replay.loaded && game.lapCount != 0) {
			drawCar(game.replay, 0xffffff, false);
		}
		for (int i = 0; i < game.cars.length; i++) {
			Rider car = game.cars[i];
			drawCar(car, car == player ? game.playerColors[game.currentPlayer] : 0xffff00, true);
			// The position shown is the player's index in game.cars plus one.
			if (car == player)
				game.currentPosition = i + 1;
		}
		drawHud();
	}

	public final void drawRoad(int[] samples, int halfWidth, int color) {
		int r = halfWidth * SCALE;
		g.setColor(color);
		for (int i = 0; i < samples.length; i += 3) {
			int x = screenX(samples[i], samples[i + 1]);
			int y = screenY(samples[i], samples[i + 1]);
			// Each sample is a disc of the given radius, and together the discs make the band.
			// Discs wholly off screen are skipped.
			if (x > -r && x < width + r && y > -r && y < height + r)
				g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
		}
	}

	// Draws a car and keeps its screen box for the collisions, all 0 where it is not on screen.
	public final void drawCar(Rider car, int color, boolean solid) {
		place(car);
		// The box is 16 by 24 pixels at SCALE 2, centred on the car's place.
		int x = screenX(placeX, placeY) - CAR_WIDTH * SCALE / 2;
		int y = screenY(placeX, placeY) - CAR_LENGTH * SCALE / 2;
		int w = CAR_WIDTH * SCALE;
		int h = CAR_LENGTH * SCALE;
		if (x + w < 0 || x > width || y + h < 0 || y > height) {
			car.leftEdge = car.rightEdge = car.top = car.bottom = 0;
			return;
		}
		g.setColor(color);
		// Only solid cars keep their box. An outline leaves the old edges as they are.
		if (solid) {
			g.fillRect(x, y, w, h);
			car.leftEdge = x;
			car.rightEdge = x + w;
			car.top = y;
			car.bottom = y + h;
		} else {
			g.drawRect(x, y, w, h);
		}
	}

	/* a car's place on the track, into placeX and placeY: the centre line moved to the left of the way ahead by its lateral */
	public final void place(Rider car) {
		int angle = MathUtil.atan2(car.slopeX(), car.slopeY());
		placeX = car.getX() + ((car.getLateral() * MathUtil.cos(angle)) >> MathUtil.shift);
		placeY = car.getY() - ((car.getLateral() * MathUtil.sin(angle)) >> MathUtil.shift);
	}

	public final int screenX(int x, int y) {
		// The view centre lands at half the width and two thirds down, so more of the track ahead
		// shows above the car. MathUtil.shift takes out the fixed-point scale of the sine and
		// cosine.
		return (width >> 1) - (((x - viewX) * viewCos - (y - viewY) * viewSin) * SCALE >> MathUtil.shift);
	}

	public final int screenY(int x, int y) {
		return height * 2 / 3 - (((x - viewX) * viewSin + (y - viewY) * viewCos) * SCALE >> MathUtil.shift);
	}

	public final void drawHud() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int line = font.getHeight();
		g.setFont(font);
		g.setColor(0);
		// A black band two text lines high holds the lap, position and best lap.
		g.fillRect(0, 0, width, line * 2);
		g.setColor(0xffffff);
		g.drawString("Lap " + game.lapCount + "  " + game.formatTime(game.lapTime), 2, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(game.currentPosition + "/" + game.cars.length, width - 2, 0, Graphics.TOP | Graphics.RIGHT);
		// The flash counts down once per frame and stops at 0.
		if (game.bestLapFlash > 0)
			game.bestLapFlash--;
		// The best lap is hidden while bit 4 of the count is set. From 8, the frames at 7 to 4
		// hide it and it shows from 3 on.
		if ((game.bestLapFlash & 4) == 0)
			g.drawString("Best " + game.formatTime(game.bestLap), 2, line, Graphics.TOP | Graphics.LEFT);
		if (game.playerCount > 1) {
			for (int i = 0; i < game.playerCount; i++) {
				g.setColor(game.playerColors[i]);
				// One line per player, counting up from the bottom. The player at the wheel is
				// marked with >.
				g.drawString((i == game.currentPlayer ? "> P" : "  P") + (i + 1) + " " + game.formatTime(game.playerBestLaps[i]), 2,
						height - (game.playerCount - i) * line, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (game.countdown < 0) {
			g.setFont(game.getMenuFont(0));
			g.setColor(0xffffff);
			// Whole seconds, rounded up from a negative count: -1 to -1000 shows 1, and -1001
			// shows 2.
			g.drawString(String.valueOf((999 - game.countdown) / 1000), width >> 1, height / 3, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
