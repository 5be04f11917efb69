/*
 * Runs a racing game as a MIDlet. The constructor shows the canvas, loads four save slots from a
 * record store and starts a thread whose run loop aims at 40 ms per frame: it copies input from
 * the canvas, advances the current state and renders. The integer state chooses between the intro
 * and race step machine (runStateMachine), timed logos and menus. setScreen builds a menu from the
 * parsed text table and switches to the menu state; handleCommand reacts to each chosen command,
 * often by calling setScreen again or by closing the menu so that runStateMachine goes on. A race
 * loads a track file into a BezierPath, scales it, places the player and AI cars, and stepRace
 * advances them by a fixed tick, counting laps and keeping the cars ordered by distance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One object is the MIDlet, the Runnable of the game thread and the CommandListener of the name
 * TextBox, so the platform callbacks and the game loop run on different threads and share only
 * these fields, such as paused, quit and state.
 */
public class Game extends MIDlet implements Runnable, CommandListener {

    /**
     * Fixed number of milliseconds that stepRace adds to the lap, countdown and finish timers each
     * frame, whatever the real frame time; at 149 ms the 4000 ms countdown takes 27 frames.
     */
    public int tickMillis = 149;
    /**
     * Music id last started through playMusic; setting it to -1 makes the next playMusic call
     * start music again.
     */
    public int currentMusic = -1;
    public GameCanvas canvas;
    public int backgroundOffset = 0;
    public int raceStart = 0;
    public String name = "Player 1";
    public TextBox nameBox = null;
    public boolean enteringName = false;
    public boolean exitOnBack = false;
    /**
     * State to restore when the name TextBox is confirmed; startNameEntry sets state to 10000,
     * which updateState ignores meanwhile.
     */
    public int savedState;
    /**
     * The four save slots, read by loadSaves and written by saveRecords, are index-aligned with
     * slotLevels and slotCars; a name of "-----" marks an empty slot.
     */
    public String[] slotNames;
    public byte[] slotLevels;
    public byte[] slotCars;
    public byte currentSlot;
    /**
     * Index 0..5 of the current track, used for trackStarts, finishOffsets, trackPath and the
     * intro texts; in mode 1 it is also the progress level stored in the slot.
     */
    public int track;
    /**
     * Copied from track by resetRace in mode 1 and stored as the slot level when a name is
     * entered.
     */
    public int savedTrack;
    public int opponentCount = 0;
    public int replayEnabled = 0;
    public int returnToMainMenu = 0;
    public int trackStart;
    public int carSelect = 0;
    public int car = 0;
    /**
     * 0 starts the race right after a track is chosen; 1 stores the car in the slot, shows the
     * track intro text first and finishes a race on the third finish-line crossing.
     */
    public int mode = 0;
    public int lapCount = 0;
    public int lastSegment = 0;
    public long lapTime = 0L;
    public long bestLap = 0L;
    public long raceTime = 0L;
    public int lastMenuIndex = -1;
    public int place = 0;
    public int bestLapFlash = 0;
    public int currentPosition = 0;
    public int playerCount = 0;
    public boolean pauseMenuShown = false;
    public long frame = 0L;
    public Image carImage;
    /**
     * Per-track number of segments added to trackStart >> 7 to get the segment whose entry counts
     * as crossing the finish line.
     */
    public int[] finishOffsets = {6, 4, 9, 6, 6, 6};
    /**
     * Per-track starting distance of the player; resetRace places the AI cars further along from
     * it.
     */
    public int[] trackStarts = {2560, 128, 2688, 768, 384, 768};
    /**
     * Colour tables indexed by track; drawText reads index 5 of the main, shade and shadow tables.
     */
    public int[] trackColor = {3832216, 5803649, 8694623, 11914297, 14805784, 16776960};
    public int[] trackColorShade = {3832216, 5803432, 8694974, 11914712, 14805999, 16777215};
    public int[] trackColorShadow = {3832216, 3237761, 2378846, 1453625, 594710, 0};
    public int menuTicks;
    public int currentSegment;
    public int showingTimes;
    public int backTarget;
    public int lapsAfterFinish;
    public int[] playerBestLaps;
    public Replay replay;
    public long lastReplaySample;
    public int currentPlayer;
    public int[] playerColors;
    public int showingResults;
    public int[] ghostData;
    public int showingIntro;
    public boolean redraw;
    public Thread thread;
    public int menuMusic;
    public int raceMusic;
    public boolean quit;
    public boolean paused;
    public long frameStart;
    public int sleepTime;
    public int randomIndex;
    public int[] randomState;
    public int action;
    public int horizontal;
    public int vertical;
    public int pressedKey;
    public int heldKey;
    public int lastAction;
    public int lastHorizontal;
    public int lastVertical;
    /**
     * 0 runs runStateMachine, 11 shows timed logos, 22 runs the menu; any other value, such as
     * 10000 during name entry, makes updateState do nothing.
     */
    public int state;
    public boolean soundOn;
    public boolean vibrationOn;
    public String[][] texts;
    public int logoCount;
    public int logoIndex;
    public int[] logoColors;
    public int logoDelay;
    public long logoTime;
    public boolean dirty;
    public boolean menuClosed;
    public Image background;
    /**
     * 2 scrolls all entries upward, 3 is a selectable list, 4 shows the entries as fixed pages of
     * text.
     */
    public int menuType;
    public int menuIndex;
    public int command;
    public int menuX;
    public int menuWidth;
    public int menuHeight;
    public int scrollY;
    public int scrollLimit;
    public int pageStart;
    public int pageLines;
    public Font menuFont;
    public String[][] menuTexts;
    public int[][] menuEntries;
    /**
     * Current step of runStateMachine; handleCommand and stepRace also set it, for example to 20
     * to start a track and to 40 to show results.
     */
    public int introStep;
    public byte[] settings;
    public int screen;
    public Image logo;
    public Image arrow;
    public int arrowOffset;
    public Image scroll0;
    public Image scroll1;
    public Image scroll2;
    public int scrollTicks;
    public boolean racing;
    public int raceExit;
    public static Game instance;
    public Rider player;
    public AiCar[] aiCars;
    public Rider[] cars;
    public Random random;
    public boolean evenFrame;
    public BezierPath path;
    public int[] offsetTable;
    public int padding;
    public int scrollOffset;
    public int lineSpacing;
    public int countdown;
    public int raceOver;
    public int countdownMillis;
    public int trackId;
    public int[] aiExtraForce;


    public Game() {
        this.menuTicks = 0;
        this.showingTimes = 0;
        this.backTarget = 0;
        this.lapsAfterFinish = 2;
        this.playerBestLaps = new int[4];
        this.replay = null;
        this.lastReplaySample = -1L;
        this.currentPlayer = 0;
        this.playerColors = new int[]{16711680, 65280, 255, 0};
        this.showingResults = 0;
        this.showingIntro = 0;
        this.redraw = true;
        this.menuMusic = 0;
        this.raceMusic = 1;
        this.quit = false;
        this.paused = false;
        this.randomIndex = 0;
        // Fixed five-word seed for nextRandom, so the same sequence of values is produced on every
        // run.
        this.randomState = new int[]{440777937, 1385877358, -210086711, 541049956, 838251821};
        this.state = 0;
        this.soundOn = true;
        this.vibrationOn = true;
        this.logoCount = 0;
        this.logoIndex = 0;
        this.introStep = 0;
        this.logo = null;
        this.arrow = null;
        this.arrowOffset = 0;
        this.scroll0 = null;
        this.scroll1 = null;
        this.scroll2 = null;
        this.scrollTicks = 0;
        this.random = new Random();
        this.evenFrame = false;
        this.offsetTable = new int[]{7, 16, 31, 46, 61, 77, 93, 109, 124};
        this.padding = 40;
        this.scrollOffset = 0;
        this.lineSpacing = 40;
        this.countdown = 0;
        this.raceOver = 0;
        this.countdownMillis = 0;
        this.aiExtraForce = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4};

        System.gc();

        // The canvas is built and shown before the saves are loaded and before the thread starts,
        // because run calls canvas.init and canvas.render on it; loadSaves runs here on the
        // calling thread, so the slot arrays exist before any menu is built.
        this.canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(this.canvas);

        System.gc();
        loadPreferences();
        this.thread = new Thread(this);
        System.gc();
        this.thread.start();
    }


    // Each of the four save slots takes 30 bytes.
    public final void initSaveBuffer(byte[] sb) {
        for(int slot = 0; slot < 4; slot++) {
            int offset = slot * 30;
            sb[offset + 0] = 5;
            sb[offset + 1] = 45;
            sb[offset + 2] = 45;
            sb[offset + 3] = 45;
            sb[offset + 4] = 45;
            sb[offset + 5] = 45;

            for(int i_ = 6; i_ < 30; ++i_) {
                sb[offset + i_] = (byte)slot;
            }
        }

    }


    /**
     * Opens or creates the "tocadata" store, adds the default record if the store is empty, then
     * parses record 1 as four 30-byte slots; any failure is only printed, leaving the slot arrays
     * null or partly filled.
     */
    public final void loadSaves() {
        byte[] savebuffer = new byte[120];
        this.initSaveBuffer(savebuffer);

        try {
            RecordStore recordstore = RecordStore.openRecordStore("tocadata", true);
            int numberOfRecords = recordstore.getNumRecords();
            if(numberOfRecords == 0) {
                recordstore.addRecord(savebuffer, 0, savebuffer.length);
            }

            this.slotNames = new String[4];
            this.slotLevels = new byte[4];
            this.slotCars = new byte[4];

            // Record ids in a new store start at 1, so the record added above is the one read
            // here.
            byte[] record = recordstore.getRecord(1);
            ByteArrayInputStream inputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(inputstream);


            for(int slot = 0; slot < 4; slot++) {
                byte nameSize = datainputstream.readByte();
                byte[] name = new byte[nameSize];
                datainputstream.readFully(name, 0, nameSize);

                this.slotNames[slot] = new String(name);
                this.slotLevels[slot] = datainputstream.readByte();
                this.slotCars[slot] = datainputstream.readByte();

                // skip
                int skip = 30 - (nameSize + 2 + 1 + 1 + 1);
                // A slot is read as 1 length byte, the name, a level byte, a car byte and 27 -
                // nameSize padding bytes, which totals 30; the name must be at most 27 bytes for
                // that count to stay non-negative. For "-----" 22 padding bytes are skipped.
                datainputstream.readFully(new byte[30], 0, skip + 2);
            }

            this.currentSlot = 0;
            recordstore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("exception " + e + " " + e.getMessage());
        }

    }


    public final void loadPreferences() {
        this.loadSaves();
    }


    /**
     * Rebuilds the whole record from the slot arrays and overwrites record 1; the store is opened
     * without creating it, so it relies on loadSaves having created it, and any failure is only
     * printed.
     */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream arrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(arrayoutputstream);

            for(int slot = 0; slot < 4; slot++) {
                byte[] nameBytes = this.slotNames[slot].getBytes();
                int length = nameBytes.length;
                dataoutputstream.writeByte(length);
                dataoutputstream.write(nameBytes);
                dataoutputstream.writeByte(this.slotLevels[slot]);
                dataoutputstream.writeByte(this.slotCars[slot]);

                // skip
                int padding = 30 - (length + 2 + 1 + 1 + 1) + 2;
                // The padding keeps each slot at 30 bytes to match loadSaves: a 7-byte name writes
                // 1 + 7 + 1 + 1 bytes and then 30 - 12 + 2 = 20 zeros.
                for(int i_ = 0; i_ < padding; i_++) {
                    dataoutputstream.writeByte(0);
                }
            }

            RecordStore recordstore = RecordStore.openRecordStore("tocadata", false);
            recordstore.setRecord(1, arrayoutputstream.toByteArray(), 0, arrayoutputstream.toByteArray().length);
            recordstore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("exception " + e + " :: " + e.getMessage());
        }

    }


    /**
     * Called by the platform at start and on resume; if name entry was open its TextBox is shown
     * again, otherwise the canvas, and clearing paused lets the run loop resume its logic.
     */
    public final void startApp() {
        if(this.enteringName) {
            Display.getDisplay(this).setCurrent(this.nameBox);
        } else if(this.canvas != null) {
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.active = true;
        }

        this.paused = false;
    }


    /**
     * While paused is set, the run loop still sleeps each frame but skips input, logic and
     * drawing.
     */
    public final void pauseApp() {
        this.paused = true;
        this.notifyPaused();
    }


    /**
     * Saves slots and settings before telling the platform the MIDlet is done; run calls this
     * after shutdown, so on a normal quit both saves happen twice.
     */
    public final void destroyApp(boolean unconditional) {
        this.saveRecords();
        this.saveSettings();
        this.quit = true;
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }


    /**
     * Loads the text table and initialises the canvas on the game thread before the first frame,
     * so setScreen can read texts; each frame then copies input, updates, renders and presents,
     * and exceptions from the logic are printed without ending the loop.
     */
    public final void run() {
        System.gc();
        this.loadTexts();
        System.gc();
        this.canvas.init();
        System.gc();
        this.initPreferences();
        System.gc();

        while(!this.quit) {
            if(!this.paused) {
                this.frameStart = System.currentTimeMillis();
                this.syncFromCanvas();

                try {
                    this.updateState();
                    this.canvas.render();
                } catch (Exception e) {
                    System.out.println("*** Exception en la parte L\u00f3gica ***");
                    e.printStackTrace();
                }

                if(this.canvas.active) {
                    this.canvas.present();
                }
            }

            // paint raises the arrow by 5 - arrowOffset pixels, which this value makes zero.
            this.arrowOffset = 5;
            // Aims at 40 ms per frame: a frame that took 15 ms sleeps 25 ms, and one that took 60
            // ms still sleeps the 1 ms minimum.
            this.sleepTime = 40 - (int)(System.currentTimeMillis() - this.frameStart);
            if(this.sleepTime < 1) {
                this.sleepTime = 1;
            }

            try {
                Thread.sleep(this.sleepTime);
            } catch (Exception exception) {
            }
        }

        // Reached once quit is set; sound stops and data is saved before the MIDlet is destroyed.
        this.canvas.stopSound();
        this.shutdown();
        this.destroyApp(true);
    }


    // Simple xor-shuffle generator returning a value in [0, bound).
    public final int nextRandom(int bound) {
        // Each call XORs one state word with its neighbour, then takes 8 bits shifted right by the
        // index, which cycles through 1..23 and then 0. The 8-bit value v maps to v * bound >> 8,
        // which stays in [0, bound) for a positive bound: v = 200 with bound 5 gives 1000 >> 8 =
        // 3.
        this.randomState[this.randomIndex % 5] ^= this.randomState[++this.randomIndex % 5];
        if(this.randomIndex > 23) {
            this.randomIndex = 0;
        }

        return (this.randomState[this.randomIndex % 5] >> this.randomIndex & 255) * bound >> 8;
    }

    /**
     * Reads a resource in two passes because its size is not known beforehand: the first counts
     * bytes through a 1 KB scratch array, the second opens the resource again and reads into an
     * array of exactly that size.
     */
    public final byte[] readResource(String name) {
        System.gc();
        InputStream inputstream = this.getClass().getResourceAsStream(name);
        byte[] buffer = new byte[1024];

        try {
            // first pass only measures the resource size
            int total = 0;
            int read;
            while((read = inputstream.read(buffer, 0, buffer.length)) > 0) {
                total += read;
            }

            System.gc();
            buffer = new byte[total];
            InputStream second = this.getClass().getResourceAsStream(name);

            // A read may return fewer bytes than asked, so reading continues from len; the loop
            // ends only when len reaches the counted total.
            for(int len = second.read(buffer, 0, buffer.length); len < buffer.length; len += second.read(buffer, len, buffer.length - len)) {
                ;
            }

            second.close();
        } catch (Exception exception) {
        }

        // After an exception the buffer is returned as it stands: the 1 KB scratch array if the
        // first pass failed, or the partly filled exact-size array.
        System.gc();
        return buffer;
    }

    // Splits the text file into entries; "{...}" groups several lines into one entry,
    // stored as (start, length) pairs with a negative line count in front of each group.
    public final String[][] parseText(byte[] data) {
        // offsets lists, in reading order, a negative line count for each "{" group followed by
        // that group's (start, length) pairs, or a lone (start, length) pair for a line outside
        // any group; count is the number of entries, one per group or ungrouped line.
        int pos = 0;
        int groupStart = 0;
        // Values are shorts in a 1024-slot table, so character positions must stay below 32768 and
        // the text must have fewer than 512 lines.
        short[] offsets = new short[1024];
        boolean inString = false;
        boolean inGroup = false;
        boolean skipNewline = true;
        int count = 0;
        String text = new String(data);
        char[] chars = text.toCharArray();
        System.gc();

        // A single pass: outside a line, a printable character starts one; inside a line, a
        // control character, "|" or "}" ends it, so "|" splits one source line into two lines.
        for(int i_ = 0; i_ < chars.length; ++i_) {
            if(inString) {
                if(chars[i_] == '}') {
                    inGroup = false;
                    inString = true;
                }

                // The length is the distance from the stored start: for "Play|Quit" beginning at
                // position 0, the first line gets start 0 and length 4.
                if(chars[i_] < ' ' && chars[i_] >= '\0' || chars[i_] == '|' || chars[i_] == '}') {
                    offsets[pos + 1] = (short)(i_ - offsets[pos]);
                    pos += 2;
                    inString = false;
                }
            } else if(chars[i_] == '}') {
                inGroup = false;
            } else if(chars[i_] == '{') {
                groupStart = pos;
                offsets[pos++] = 0;
                inString = false;
                inGroup = true;
                ++count;
            } else if(inGroup && chars[i_] == '\n') {
                if(skipNewline) {
                    skipNewline = false;
                } else {
                    offsets[pos++] = (short)i_;
                    offsets[pos++] = 1;
                    if(!inGroup) {
                        ++count;
                    } else {
                        --offsets[groupStart];
                    }
                }
            } else if(chars[i_] >= ' ') {
                inString = true;
                offsets[pos] = (short)i_;
                if(!inGroup) {
                    ++count;
                } else {
                    --offsets[groupStart];
                }

                skipNewline = true;
            }
        }

        String[][] entries = new String[count][];
        int index = 0;

        // A negative value at the current position is a group header giving the line count;
        // anything else is the start of a single line.
        for(int i_ = 0; i_ < count; ++i_) {
            int lines;
            short first = offsets[index];
            if(first < 0) {
                lines = first * -1;
                ++index;
            } else {
                lines = 1;
            }

            entries[i_] = new String[lines];

            for(int id = 0; id < lines; ++id) {
                entries[i_][id] = new String(chars, offsets[index], offsets[index + 1]);
                index += 2;
                // Lines shorter than two characters become the literal " "; handleMenuKey finds
                // blank lines by comparing references with " ", which matches this interned
                // literal.
                if(entries[i_][id].length() < 2) {
                    entries[i_][id] = " ";
                }
            }
        }

        return entries;
    }

    /**
     * Keeps the previous frame's action and directions next to the new ones, so menus and the race
     * can treat a change between the two as a press; pressedKey and heldKey have no previous copy.
     */
    public final void syncFromCanvas() {
        this.lastAction = this.action;
        this.lastHorizontal = this.horizontal;
        this.lastVertical = this.vertical;
        this.action = this.canvas.action;
        this.horizontal = this.canvas.horizontal;
        this.vertical = this.canvas.vertical;
        this.pressedKey = this.canvas.pressedKey;
        this.heldKey = this.canvas.heldKey;
    }

    /**
     * The table is indexed by entry number; for example texts[54] is the default player name and
     * texts[37] to texts[46] are opponent names.
     */
    public final void loadTexts() {
        this.texts = this.parseText(this.readResource("/text_en.txt"));
    }

    public final void initPreferences() {
        this.loadSettings();
    }

    public final void shutdown() {
        this.saveRecords();
        this.saveSettings();
    }

    /**
     * The logo and menu states set state back to 0 when they finish, so runStateMachine resumes at
     * its current introStep.
     */
    public final void updateState() {
        switch (this.state)
        {
        case 0:
            this.runStateMachine();
            return;

        case 11:
            if(this.updateLogos()) {
                this.state = 0;
            }
            return;

        case 22:
            if(this.updateMenu()) {
                this.state = 0;
            }
            return;

        default:
            return;
        }
    }


    /**
     * logoTime is set one delay in the past so that updateLogos shows the first logo on its first
     * call; colors needs at least steps entries.
     */
    public final void startLogos(int steps, int[] colors, int delay) {
        this.logoCount = steps;
        this.logoIndex = 0;
        this.logoColors = colors;
        this.logoDelay = delay;
        this.logoTime = System.currentTimeMillis() - this.logoDelay;
        this.dirty = false;
        this.state = 11;
    }

    /**
     * Each time the delay has passed, clears to the next colour and loads "/Logo<index>.png";
     * after the last logo it waits one more delay and returns true. With 2 steps of 2000 ms, Logo0
     * appears at once, Logo1 after 2 s, and true comes after 4 s.
     */
    public final boolean updateLogos() {
        if(System.currentTimeMillis() - this.logoTime < this.logoDelay) {
            return false;
        }

        if(this.logoIndex == this.logoCount) {
            this.dirty = true;
            return true;
        }

        this.canvas.clear(this.logoColors[this.logoIndex]);
        this.canvas.logoImage = this.canvas.loadImage("/Logo" + this.logoIndex + ".png");
        ++this.logoIndex;
        this.logoTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Runs one menu frame and returns true once a command has closed the menu.
     */
    public final boolean updateMenu() {
        if(this.menuTicks < 100) {
            ++this.menuTicks;
        }

        ++this.scrollTicks;
        // On scrolling and paged text, an action that changes to -1 or 2 acts as back (-2) without
        // going through handleMenuKey.
        if((this.menuType == 2 || this.menuType == 4) && (this.action == -1 || this.action == 2) && this.action != this.lastAction) {
            this.handleCommand(-2);
        } else {
            // Only changes count: a held direction moves the selection once, and a vertical change
            // wins over a horizontal one in the same frame.
            int keyCode = this.vertical != this.lastVertical ? this.vertical : (this.horizontal != this.lastHorizontal ? this.horizontal : 0);
            // Select fires only on the frame where action changes to a positive value.
            boolean selected = this.action != this.lastAction ? this.action > 0 : false;

            if(this.handleMenuKey(keyCode, selected)) {
                this.handleCommand(this.command);
            }
        }

        return this.menuClosed;
    }


    public final void setBounds(int x, int y, int width, int height) {
        this.menuX = x;
        this.menuWidth = width;
        this.menuHeight = height;
    }


    public final void clearMenu() {
        this.menuTexts = null;
        this.menuEntries = null;
        this.menuIndex = 0;
    }


    /**
     * Text wider than menuWidth is split by wrapText and added as one entry per line, so each
     * wrapped line gets its own height when pages are laid out.
     */
    public final void addMenuText(int type, String text) {
        Font font = this.getMenuFont(type);
        int width = font.stringWidth(text);
        if(width <= this.menuWidth) {
            this.addMenuEntry(type, new String[]{text}, 0, 0);
        } else {
            String[] lines = this.wrapText(type, text);
            for(int z = 0; z < lines.length; ++z) {
                this.addMenuEntry(type, new String[]{lines[z]}, 0, 0);
            }
        }
    }

    public final void addMenuItems(int type, String[] items) {
        for(int i_ = 0; i_ < items.length; ++i_) {
            this.addMenuText(type, items[i_]);
        }
    }

    public final void addMenuItemAt(int type, String items, int index) {
        this.addMenuEntry(type, new String[]{items}, index, 0);
    }

    /**
     * Only the first string of items is used, so this entry has a single option.
     */
    public final void addMenuLine(int type, String[] items, int index) {
        this.addMenuEntry(type, new String[]{items[0]}, index, 0);
    }

    // Entry layout: {type, command, selected option, width, height}
    public final void addMenuEntry(int type, String[] items, int index, int id) {
        // Both arrays are copied into arrays one longer, which keeps menuTexts and menuEntries the
        // same length and index-aligned; adding n entries copies O(n²) references.
        int length = 0;
        if(this.menuEntries != null) {
            length = this.menuEntries.length;
        }

        int[][] entries = new int[length + 1][];
        String[][] entryTexts = new String[length + 1][];

        for(int z = 0; z < length; ++z) {
            entries[z] = this.menuEntries[z];
            entryTexts[z] = this.menuTexts[z];
        }

        Font font = this.getMenuFont(type);
        // The width is the widest of the entry's option strings, at least 8.
        int width = 8;
        for(int i_ = 0; i_ < items.length; ++i_) {
            int strWidth = font.stringWidth(items[i_]);
            if(width < strWidth) {
                width = strWidth;
            }
        }

        entryTexts[length] = items;
        entries[length] = new int[]{type, index, id, width, font.getHeight()};
        this.menuTexts = entryTexts;
        this.menuEntries = entries;
    }

    /**
     * Every type gets the same bold, medium, proportional font, so all entries have equal heights.
     */
    public final Font getMenuFont(int type) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public final void showMenu() {
        this.setMenuState(0);
    }

    /**
     * Turns the built entries into a selectable list with the given entry highlighted.
     */
    public final void setMenuState(int index) {
        this.menuIndex = index;
        this.menuType = 3;
    }

    /**
     * Starts paged display at entry 0 and takes entries while their summed height stays below
     * menuHeight; with 20-pixel entries and menuHeight 100, four fit because the fifth brings the
     * sum to 100.
     */
    public final void layoutMenuPage() {
        this.menuType = 4;
        this.pageStart = 0;
        this.pageLines = 0;
        int height = 0;

        for(int id = 0; id < this.menuEntries.length; ++id) {
            height += this.menuEntries[id][4];
            if(height >= this.menuHeight) {
                break;
            }

            ++this.pageLines;
        }

    }

    /**
     * Applies one frame of input to the current menu type and returns true when command holds
     * something for handleCommand; -2 stands for back and -3 for select on scrolling text.
     */
    public final boolean handleMenuKey(int keyCode, boolean select) {

        if(this.menuType == 3) {
            // -1 moves to the previous entry and 1 to the next, wrapping at both ends.
            if(keyCode == -1 && this.menuIndex > 0) {
                --this.menuIndex;
                this.dirty = true;
            } else if(keyCode == 1 && this.menuIndex < this.menuEntries.length - 1) {
                ++this.menuIndex;
                this.dirty = true;
            } else if(keyCode == -1 && this.menuIndex == 0) {
                this.menuIndex = this.menuEntries.length - 1;
                this.dirty = true;
            } else if(keyCode == 1 && this.menuIndex == this.menuEntries.length - 1) {
                this.menuIndex = 0;
                this.dirty = true;
            }

            // Select also advances the entry's option index through its strings: a two-string
            // toggle at option 1 goes to 2, which equals the length and wraps to 0, and
            // handleCommand reads that 0 through getMenuSelection.
            if(select) {
                int[] entry = this.menuEntries[this.menuIndex];
                ++entry[2];
                if(this.menuEntries[this.menuIndex][2] == this.menuTexts[this.menuIndex].length) {
                    this.menuEntries[this.menuIndex][2] = 0;
                }

                this.command = this.menuEntries[this.menuIndex][1];
                this.dirty = true;
                return true;
            }
        }

        if(this.menuType == 2) {
            // Scrolling text moves up one pixel per frame; once scrollY passes -scrollLimit it
            // closes as back, and select closes it as -3.
            --this.scrollY;
            if(this.scrollY < -this.scrollLimit) {
                this.command = -2;
                return true;
            }

            if(select) {
                this.command = -3;
                return true;
            }
        }

        // Any key or select turns the page: leading blank entries are skipped, the page fills up
        // to menuHeight, and trailing blanks are dropped.
        if(this.menuType == 4 && (select || keyCode != 0)) {
            this.pageStart += this.pageLines;
            this.pageLines = 0;
            int height = 0;

            for(int id = this.pageStart; id < this.menuEntries.length && this.menuTexts[id][0] == " "; ++id) {
                ++this.pageStart;
            }

            for(int line = this.pageStart; line < this.menuEntries.length; ++line) {
                height += this.menuEntries[line][4];
                if(height >= this.menuHeight) {
                    break;
                }

                ++this.pageLines;
            }

            // trailing blank lines are left for the next page
            for(int line = this.pageStart + this.pageLines - 1; line > this.pageStart; --line) {
                if(this.menuTexts[line][0] != " ") {
                    break;
                }

                --this.pageLines;
            }

            // No lines means only blank entries, or none, were left, so turning past the last page
            // closes it as back.
            if(this.pageLines == 0) {
                this.command = -2;
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Returns the option index of the highlighted entry, which handleMenuKey has already advanced
     * for the select press.
     */
    public final int getMenuSelection() {
        return this.menuEntries[this.menuIndex][2];
    }

    /**
     * Draws the current menu over the full canvas: screen 0 shows the logo on white with the
     * arrow, other screens tile the background over white, then the entries are drawn for menu
     * types 2, 3 and 4.
     */
    public final void paint(Graphics g) {
        if(this.menuClosed) {
            return;
        }

        g.setClip(0, 0, this.canvas.width, this.canvas.height);

        if(this.screen == 0) {
            if(this.logo != null) {
                this.canvas.fill(0xffffff);
                this.canvas.drawCentered(this.logo);
            }

            // The arrow sits 2 pixels in from the right and bottom edges.
            this.canvas.drawImage(this.arrow,
                this.canvas.width - this.arrow.getWidth() - 2,
                this.canvas.height - this.arrow.getHeight() - 2 - (5 - this.arrowOffset));
        } else {
            this.canvas.fill(0xffffff);
            if(this.background != null) {
                this.canvas.drawTiled(this.background, this.backgroundOffset, this.backgroundOffset);
            }
        }

        this.menuFont = this.getMenuFont(0);
        g.setFont(this.menuFont);

        switch (this.menuType)
        {
        case 2:
        {
            int y = this.scrollY;

            for(int i_ = 0; i_ < this.menuTexts.length; ++i_) {
                this.drawText(g, 0, this.menuTexts[i_][0], 0, y);
                y += this.menuEntries[i_][4];
            }
            break;
        }

        case 3:
        {
            // Spreads entries evenly: gap is the free height divided by the entry count plus one;
            // height 320 with four 20-pixel entries gives gap 48 and rows at y 48, 116, 184 and
            // 252.
            int strHeight = this.menuTexts.length * this.menuFont.getHeight();
            int gap = (this.canvas.height - strHeight) / (this.menuTexts.length + 1);
            int y = gap;

            // Car selection shows the image of the highlighted car, "/car_<index + 1>.png", loaded
            // again when the highlight changes, and its label near the bottom; it returns before
            // dirty is cleared.
            if(this.carSelect == 1) {
                if(this.menuIndex != this.lastMenuIndex) {
                    this.carImage = null;
                    this.lastMenuIndex = this.menuIndex;
                }

                if(this.carImage == null) {
                    try {
                        this.menuTicks = 0;
                        int carNumber = this.menuIndex + 1;
                        this.carImage = Image.createImage("/car_" + carNumber + ".png");
                    } catch (Exception e) {
                    }
                }

                if(this.carImage != null) {
                    this.canvas.drawImageAligned(this.carImage, 0, 5);
                }

                this.drawText(g, 0, this.menuTexts[this.menuIndex][this.menuEntries[this.menuIndex][2]], 0, this.canvas.height - this.menuFont.getHeight() - 8);
                return;
            }

            // Outside car selection the car image is released.
            if(this.carImage != null) {
                this.carImage = null;
                System.gc();
            }

            // The main menu shows only the highlighted entry framed by "> <", centred in the
            // bottom third: height 320 with a 16-pixel font gives y = 320 - 53 - 8 = 259.
            if(this.screen == 0) {
                if(this.menuIndex != this.lastMenuIndex) {
                    this.menuTicks = 0;
                    this.lastMenuIndex = this.menuIndex;
                }

                String text = this.menuTexts[this.menuIndex][this.menuEntries[this.menuIndex][2]];
                String label = "> " + text + " <";
                int textY = this.canvas.height - (this.canvas.height / 3 >> 1) - (this.menuFont.getHeight() >> 1);
                if(this.scroll0 != null) {
                    // The three strips move right by 4, 3 and 2 pixels per tick; each is drawn at
                    // x and again at x - width so the wrap point is covered. At tick 100 with
                    // width 240 the first strip is drawn at 160 and at -80.
                    this.canvas.drawImage(this.scroll0, this.scrollTicks * 4 % this.canvas.width, textY - (this.scroll0.getHeight() >> 1));
                    this.canvas.drawImage(this.scroll0, this.scrollTicks * 4 % this.canvas.width - this.canvas.width, textY - (this.scroll0.getHeight() >> 1));
                    this.canvas.drawImage(this.scroll1, (this.canvas.width / 7 + this.scrollTicks * 3) % this.canvas.width, textY);
                    this.canvas.drawImage(this.scroll1, (this.canvas.width / 7 + this.scrollTicks * 3) % this.canvas.width - this.canvas.width, textY);
                    this.canvas.drawImage(this.scroll2, (this.canvas.width / 3 + this.scrollTicks * 2) % this.canvas.width, textY + (this.scroll2.getHeight() >> 1));
                    this.canvas.drawImage(this.scroll2, (this.canvas.width / 3 + this.scrollTicks * 2) % this.canvas.width - this.canvas.width, textY + (this.scroll2.getHeight() >> 1));
                }

                this.drawText(g, 0, label, 0, textY, false);
            } else {
                // Other lists show every entry with its current option, the highlighted one framed
                // by "> <".
                for(int i_ = 0; i_ < this.menuTexts.length; ++i_) {
                    String text = this.menuTexts[i_][this.menuEntries[i_][2]];
                    if(i_ == this.menuIndex) {
                        text = "> " + text + " <";
                    }

                    this.drawText(g, 0, text, 0, y, i_ == this.menuIndex);
                    y = y + gap + this.menuFont.getHeight();
                }
            }

            this.dirty = false;
            break;
        }

        case 4:
        {
            // Centres the page vertically within menuHeight: four 20-pixel lines in 100 pixels
            // start at y 10.
            int total = 0;

            for(int i_ = this.pageStart; i_ < this.pageStart + this.pageLines; ++i_) {
                total += this.menuEntries[i_][4];
            }

            int y = (this.menuHeight - total) / 2;
            for(int i_ = this.pageStart; i_ < this.pageStart + this.pageLines; ++i_) {
                this.drawText(g, 0, this.menuTexts[i_][0], 0, y);
                y += this.menuEntries[i_][4];
            }

            // dirty is cleared here only while redraw is set, and redraw is then cleared.
            if(this.redraw) {
                this.dirty = false;
                this.redraw = false;
            }
            break;
        }

        default:
            break;
        }
    }

    public final void drawText(Graphics g, int type, String text, int align, int y) {
        this.drawText(g, type, text, align, y, false);
    }

    /**
     * Centres the text in the menu bounds, draws four copies offset diagonally by one pixel in the
     * shadow colour as an outline, then the text itself in the main colour when selected or the
     * shade colour otherwise.
     */
    public final void drawText(Graphics g, int type, String text, int align, int y, boolean selected) {
        int x = this.menuX + (this.menuWidth - this.menuFont.stringWidth(text)) / 2;
        g.setClip(0, 0, this.canvas.width, this.canvas.height);
        g.setColor(this.trackColorShadow[5]);
        g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        if(selected) {
            g.setColor(this.trackColor[5]);
        } else {
            g.setColor(this.trackColorShade[5]);
        }

        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Greedy wrap: from the line start, character widths are summed until menuWidth is reached and
     * the line breaks at the last space seen; the next line starts after that space, so the space
     * itself is dropped.
     */
    public final String[] wrapText(int type, String text) {
        String[] lines = new String[0];
        int currentIndex = 0;
        int lineEnd = 0;
        Font font = this.getMenuFont(type);

        while(lineEnd < text.length()) {
            int id = currentIndex;
            char ch;

            // break at the last space that still fits
            for(int lineWidth = 0; lineWidth < this.menuWidth; lineWidth += font.charWidth(ch)) {
                if(id == text.length()) {
                    lineEnd = id;
                    break;
                }

                if((ch = text.charAt(id++)) == ' ') {
                    lineEnd = id - 1;
                }
            }

            // When no space fitted, the line is extended over following characters from '0'
            // upward, which stops at spaces and most punctuation, so a word wider than the menu
            // stays whole on its own line.
            if(lineEnd - currentIndex < 1) {
                while(id < text.length() && text.charAt(id) >= '0') {
                    ++id;
                }

                lineEnd = id;
            }

            // The result array grows by one per line, copying the earlier lines.
            int count = lines.length;
            String[] grown = new String[count + 1];
            int i_;

            for(i_ = 0; i_ < count; ++i_) {
                grown[i_] = lines[i_];
            }

            lines = grown;
            grown[i_] = text.substring(currentIndex, lineEnd);
            currentIndex = lineEnd + 1;
        }

        return lines;
    }

    /**
     * Blocks the game thread; no input is read and no frames run meanwhile.
     */
    public final void sleepFor(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
        }

    }


    // Writes the buffer when one is given, otherwise reads the stored one.
    public final byte[] saveBuffer(byte[] buffer) {
        // Uses record 1 of "prefs", created on first use; a read returns null when the store is
        // empty, and any exception returns null, even for a write.
        try {
            RecordStore recordstore = RecordStore.openRecordStore("prefs", true);
            if(buffer == null || buffer.length <= 0) {
                if(recordstore.getNumRecords() == 0) {
                    buffer = null;
                } else {
                    buffer = recordstore.getRecord(1);
                }
            } else if(recordstore.getNumRecords() == 0) {
                recordstore.addRecord(buffer, 0, buffer.length);
            } else {
                recordstore.setRecord(1, buffer, 0, buffer.length);
            }

            recordstore.closeRecordStore();
        } catch (Exception e) {
            buffer = null;
        }

        return buffer;
    }


    /**
     * Swaps the canvas for a TextBox of at most 8 characters and parks the loop in state 10000
     * until commandAction restores the saved state; the slot starts at track 0.
     */
    public final void startNameEntry() {
        this.savedState = this.state;
        this.enteringName = true;
        this.nameBox = null;
        System.gc();
        // The default text, title and OK label come from entries 54, 55 and 1 of the text table.
        this.name = this.texts[54][0];
        this.track = 0;
        this.savedTrack = 0;
        this.nameBox = new TextBox(this.texts[55][0], this.name, 8, TextField.ANY);
        this.nameBox.addCommand(new Command(this.texts[1][0], Command.OK, 1));
        this.nameBox.setCommandListener(this);
        this.state = 10000;
        Display.getDisplay(this).setCurrent(this.nameBox);
    }


    /**
     * Called by the platform when OK is chosen. Newlines become spaces so the name stays on one
     * menu line; the slot's name and level, 0 after startNameEntry, are saved at once and the car
     * selection screen is built.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.enteringName = false;
        this.setScreen(6);
        this.name = this.nameBox.getString().replace('\n', ' ');
        this.slotNames[this.currentSlot] = this.name;
        this.slotLevels[this.currentSlot] = (byte)this.savedTrack;
        this.saveRecords();
        // setScreen(6) has just set state 22; this restores the state saved when entry began,
        // which is also 22 because name entry is started only by menu commands.
        this.state = this.savedState;
        Display.getDisplay(this).setCurrent(this.canvas);
    }


    /**
     * Drives the intro, main menu and race flow one step per call; steps that open logos or a menu
     * move state away from 0, and this method continues at introStep when they finish.
     */
    public final void runStateMachine() {
        switch (this.introStep)
        {
            case 0:
                // Two logos on white, 2 s each.
                this.startLogos(2, new int[]{16777215, 16777215, 16777215}, 2000);
                this.introStep = 1;
                return;

            case 1:
                this.canvas.clear(16777215);
                // Steps 1 and 2 each show a text block and block the thread for 4 s.
                this.canvas.drawTextBlock(this.texts[59][0], 0, 0, 0, 26);
                this.canvas.render();
                this.sleepFor(4000);
                this.introStep = 2;
                return;

            case 2:
                this.canvas.clear(16777215);
                this.canvas.drawTextBlock(this.texts[67][0], 0, 0, 0, 26);
                this.canvas.render();
                this.sleepFor(4000);
                this.introStep = 5;
                return;

            case 5:
                // After the logos logoIndex equals 2, so the third colour from step 0 is used, and
                // the image stays for one logo delay.
                this.canvas.clear(this.logoColors[this.logoIndex]);
                this.canvas.logoImage = this.canvas.loadImage("/Logo2.png");
                this.canvas.render();
                this.sleepFor(this.logoDelay);
                this.introStep = 10;
                return;

            case 10:
                this.background = this.canvas.loadImage("/background.png");
                // Opening the main menu sets state 22; the menu runs until a command closes it,
                // and the machine then continues at step 20.
                this.setScreen(0);
                this.introStep = 20;
                return;

            case 20:
                // No break: step 20 continues into step 21, which starts the selected track; step
                // 22 also returns to 21 when a race ends without raceExit 3, restarting the same
                // track.
                ++this.introStep;

            case 21:
                this.updateScreen();
                this.raceExit = 0;
                ++this.introStep;
                return;

            case 22:
                // A press that newly makes action -1 opens the pause menu through step 25, which
                // comes back to step 22 once the menu closes.
                if(this.action == -1 && this.lastAction != -1) {
                    this.introStep = 25;
                    return;
                }

                // updateRacing steps the race and returns true only once raceExit is set; the
                // pause menu's leave command (5) sets it to 3.
                if(!this.updateRacing()) {
                    return;
                }

                // raceExit 3 goes to step 30, which shows the screen 15 message and later lets
                // step 20 start a track again.
                --this.introStep;
                switch (this.raceExit)
                {
                case 3:
                    this.introStep = 30;
                    break;

                default:
                    break;
                }

                this.raceExit = 0;
                return;

            case 25:
                this.setScreen(1);
                this.introStep = 22;
                return;

            case 30:
                this.racing = false;
                this.setScreen(15);
                this.introStep = 20;
                return;

            case 40:
                // stepRace sets step 40 when playerCount is 0 and the race has been over for more
                // than 2500 ms of ticks; a disqualified player skips the times table and gets
                // place 4.
                if(this.player.disqualified) {
                    this.place = 4;
                    this.setScreen(10);
                    return;
                }

                this.setScreen(9);
                break;

            default:
                break;
        }

    }


    /**
     * Defaults to sound and vibration on when nothing is stored; the third byte is kept and
     * written back unchanged.
     */
    public final void loadSettings() {
        this.settings = this.saveBuffer(null);
        if(this.settings == null) {
            this.settings = new byte[]{1, 1, 0};
        }

        this.soundOn = this.settings[0] != 0;
        this.vibrationOn = this.settings[1] != 0;
    }

    public final void saveSettings() {
        this.settings[0] = (byte)(this.soundOn ? 1 : 0);
        this.settings[1] = (byte)(this.vibrationOn ? 1 : 0);
        this.saveBuffer(this.settings);
    }

    /**
     * Formats mm:ss:mmm with zero padding, 0 meaning no time: 83045 ms is 1 minute, 23 seconds and
     * 45 ms, giving "01:23:045"; minutes above 99 just use more digits.
     */
    public final String formatTime(long millis) {
        if(millis == 0L) {
            return "--:--:---";
        } else {
            int minutes = (int)(millis / 60000L);
            int seconds = (int)(millis / 1000L) % 60;
            int ms = (int)(millis % 1000L);
            boolean minutesOneDigit = false;
            boolean secondsOneDigit = false;
            boolean millisUnder10 = false;
            boolean millisUnder100 = false;
            if(minutes < 10) {
                minutesOneDigit = true;
            }

            if(seconds < 10) {
                secondsOneDigit = true;
            }

            if(ms < 10) {
                millisUnder10 = true;
            }

            if(ms < 100) {
                millisUnder100 = true;
            }

            StringBuffer stringbuffer = new StringBuffer();
            if(minutesOneDigit) {
                stringbuffer.append("0");
            }

            stringbuffer.append(minutes);
            stringbuffer.append(":");
            if(secondsOneDigit) {
                stringbuffer.append("0");
            }

            stringbuffer.append(seconds);
            stringbuffer.append(":");
            if(millisUnder100) {
                stringbuffer.append("0");
            }

            if(millisUnder10) {
                stringbuffer.append("0");
            }

            stringbuffer.append(ms);
            return stringbuffer.toString();
        }
    }

    /**
     * Builds the menu for a screen number and switches to menu state 22 in every case; each call
     * also drops the logo, resets the bounds to the full canvas and starts menu music if other
     * music is current.
     */
    public final void setScreen(int screen) {
        this.exitOnBack = false;
        if(screen == 1) {
            this.pauseMenuShown = true;
        } else {
            this.pauseMenuShown = false;
        }

        this.logo = null;
        System.gc();
        if(screen == 0) {
            // Forgetting the current music makes the playMusic call below start the menu music
            // again.
            this.currentMusic = -1;
        }

        this.lastMenuIndex = -1;
        this.playMusic(this.menuMusic, 0);
        this.screen = screen;
        this.dirty = true;
        this.menuClosed = false;
        this.setBounds(0, 0, this.canvas.width, this.canvas.height);

        switch (screen)
        {
        case 0:
            // The scroll and arrow images are loaded once and kept, while the logo is loaded on
            // each visit; if loading fails only the logo is dropped and paint draws none.
            try {
                this.logo = Image.createImage("/Logo2.png");
                if(this.scroll0 == null) {
                    this.scroll0 = Image.createImage("/scroll0.png");
                    this.scroll1 = Image.createImage("/scroll1.png");
                    this.scroll2 = Image.createImage("/scroll2.png");
                }

                if(this.arrow == null) {
                    this.arrow = Image.createImage("/arrow.png");
                }
            } catch (Exception e) {
                this.logo = null;
            }

            this.clearMenu();
            // Main menu commands: 30 for the save-slot mode, 16 for mode 0 via screen 4, 6 and 7
            // for the toggles, 2 and 3 for text pages, 39 for the exit page.
            this.addMenuLine(0, this.texts[0], 30);
            this.addMenuLine(0, this.texts[13], 16);
            // A toggle starts at option 1 when its flag is on, so the first select turns it off.
            this.addMenuEntry(0, this.texts[2], 6, this.soundOn ? 1 : 0);
            this.addMenuEntry(0, this.texts[3], 7, this.vibrationOn ? 1 : 0);
            this.addMenuLine(0, this.texts[6], 2);
            this.addMenuLine(0, this.texts[7], 3);
            this.addMenuLine(0, this.texts[9], 39);
            this.showMenu();
            break;

        case 1:
            this.clearMenu();
            // Pause menu: 1 resumes, since handleCommand closes the menu, 6 and 7 are the toggles,
            // 34 opens screen 14 whose back returns here, and 5 leaves the race.
            this.addMenuLine(0, this.texts[1], 1);
            this.addMenuEntry(0, this.texts[2], 6, this.soundOn ? 1 : 0);
            this.addMenuEntry(0, this.texts[3], 7, this.vibrationOn ? 1 : 0);
            this.addMenuLine(0, this.texts[6], 34);
            this.addMenuLine(0, this.texts[8], 5);
            this.showMenu();
            break;

        case 2:
            // backTarget 1 sends back to the main menu; screen 14 uses 2 to return to the pause
            // menu.
            this.backTarget = 1;
            this.clearMenu();
            this.addMenuItems(0, this.texts[11]);
            this.redraw = false;
            this.layoutMenuPage();
            break;

        case 3:
            this.backTarget = 1;
            this.clearMenu();
            this.addMenuItems(0, this.texts[12]);
            this.redraw = false;
            this.layoutMenuPage();
            break;

        case 4:
            this.clearMenu();
            // Entries map to commands 12 to 15, which set playerCount 1 to 4 before car selection.
            this.addMenuLine(0, this.texts[15], 12);
            this.addMenuLine(0, this.texts[16], 13);
            this.addMenuLine(0, this.texts[17], 14);
            this.addMenuLine(0, this.texts[18], 15);
            this.showMenu();
            break;

        case 5:
            this.clearMenu();

            for(int i_ = 0; i_ < 4; ++i_) {
                // Commands 26 to 29 select slots 0 to 3.
                this.addMenuItemAt(0, " - " + this.slotNames[i_] + " -", 26 + i_);
            }

            this.showMenu();
            break;

        case 6:
            // carSelect switches paint to the car image view; two cars are listed, commands 23 and
            // 24.
            this.carSelect = 1;
            this.lastMenuIndex = -1;
            this.clearMenu();
            this.addMenuLine(0, this.texts[56], 23);
            this.addMenuLine(0, this.texts[57], 24);
            this.showMenu();
            break;

        case 7:
            this.clearMenu();
            // Commands 17 to 22 choose tracks 0 to 5.
            this.addMenuLine(0, this.texts[19], 17);
            this.addMenuLine(0, this.texts[21], 18);
            this.addMenuLine(0, this.texts[23], 19);
            this.addMenuLine(0, this.texts[25], 20);
            this.addMenuLine(0, this.texts[27], 21);
            this.addMenuLine(0, this.texts[29], 22);
            this.showMenu();
            break;

        case 8:
        {
            this.clearMenu();
            int textIndex = 0;
            // The intro text index is 20 + 2 * track, so track 3 uses texts[26]; any other track
            // leaves index 0.
            switch (this.track)
            {
            case 0:
                textIndex = 20;
                break;

            case 1:
                textIndex = 22;
                break;

            case 2:
                textIndex = 24;
                break;

            case 3:
                textIndex = 26;
                break;

            case 4:
                textIndex = 28;
                break;

            case 5:
                textIndex = 30;
                break;

            default:
                break;
            }

            // the first "0" in the text is replaced by the player's name
            int indexOf;
            String text;
            if((indexOf = this.texts[textIndex][0].indexOf("0")) >= 0) {
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append(this.texts[textIndex][0].substring(0, indexOf));
                stringbuffer.append(this.name);
                stringbuffer.append(this.texts[textIndex][0].substring(indexOf + 1));
                text = stringbuffer.toString();
            } else {
                text = this.texts[textIndex][0];
            }

            this.addMenuText(0, text);
            // showingIntro makes the back at the end of these pages go to screen 13, which starts
            // the race.
            this.showingIntro = 1;
            this.redraw = false;
            this.layoutMenuPage();
            break;
        }

        case 9:
        {
            // pick distinct opponent names
            int[] opponents = new int[this.opponentCount];

            // Draws indices 0..4 until each differs from all earlier ones, so opponentCount must
            // be at most 5 for the loop to end; the slot mode uses 3.
            for(int i_ = 0; i_ < opponents.length; ++i_) {
                boolean unique = false;

                while(!unique)
                {
                    int pick = this.nextRandom(5);
                    unique = true;

                    for(int other = 0; other < i_ && unique; ++other) {
                        if(opponents[other] == pick) {
                            unique = false;
                        }
                    }

                    opponents[i_] = pick;
                }
            }

            this.clearMenu();
            this.showingTimes = 1;
            boolean passedPlayer = false;
            // playerIndex is the player's row in the sorted cars array, derived from place; the
            // player's segment is copied into that row before spacing.
            int playerIndex = this.place - 1;
            int time = 0;
            this.cars[playerIndex].segment = this.player.segment;

            // Cars on the player's segment are moved so no gap is zero: an earlier car and all
            // before it gain 2, a later car and all after it lose 2.
            for(int i_ = 0; i_ < this.cars.length; ++i_) {
                if(i_ < playerIndex && this.cars[i_].segment == this.cars[playerIndex].segment) {
                    for(int other = 0; other <= i_; ++other) {
                        this.cars[other].segment += 2;
                    }
                }

                if(i_ > playerIndex && this.cars[i_].segment == this.cars[playerIndex].segment) {
                    for(int other = i_; other < this.cars.length; ++other) {
                        this.cars[other].segment -= 2;
                    }
                }
            }

            // Segments are then forced to fall strictly down the order: [10, 10, 9, 9] becomes
            // [10, 9, 8, 7].
            int previous = this.cars[0].segment;

            for(int i_ = 1; i_ < this.cars.length; ++i_) {
                int current = this.cars[i_].segment;
                if(previous - current < 1) {
                    current = previous - 1;
                }

                this.cars[i_].segment = current;
                previous = current;
            }

            // Opponent times are the race time moved by 350 ms per segment of gap plus 1 to 35
            // random ms, earlier for cars ahead and later for cars behind: with raceTime 90000, a
            // car 3 segments ahead gets 90000 - 1050 - r.
            for(int i_ = 0; i_ < this.cars.length; ++i_) {
                if(i_ == playerIndex) {
                    this.addMenuText(0, String.valueOf(this.place) + " - " + this.name);
                    this.addMenuText(0, this.formatTime(this.raceTime));
                    passedPlayer = true;
                } else {
                    // Rows after the player use the previous pick, since the player takes a row;
                    // tracks 3 to 5 use the second set of five names.
                    int opponent = i_;
                    if(passedPlayer) {
                        --opponent;
                    }

                    int nameIndex = opponents[opponent];
                    if(this.track > 2) {
                        nameIndex += 5;
                    }

                    this.addMenuText(0, String.valueOf(i_ + 1) + " - " + String.valueOf(this.texts[37 + nameIndex][0]));
                    if(i_ < playerIndex) {
                        int gap = this.cars[i_].segment - this.cars[playerIndex].segment;
                        time = (int)this.raceTime - gap * 350 - (this.nextRandom(35) + 1);
                    }

                    if(i_ > playerIndex) {
                        int gap = this.cars[playerIndex].segment - this.cars[i_].segment;
                        time = (int)(this.raceTime + gap * 350 + (this.nextRandom(35) + 1));
                    }

                    this.addMenuText(0, this.formatTime(time));
                }
            }

            this.redraw = true;
            this.layoutMenuPage();
            break;
        }

        case 10:
            System.out.println("showing results!!");
            this.showingResults = 1;
            // Frees the track path and ghost data before the message is built.
            this.reportMemory();
            this.clearMenu();
            if(this.player.disqualified) {
                this.addMenuItems(0, this.texts[34]);
            } else {
                // First, second, and third or fourth place each get their own text, with a
                // separate first-place text on track 5; place -1 uses the disqualified text.
                switch (this.place)
                {
                case -1:
                    this.addMenuItems(0, this.texts[34]);
                    break;

                case 1:
                    if(this.track == 5) {
                        this.addMenuItems(0, this.texts[66]);
                        break;
                    }

                    this.addMenuItems(0, this.texts[31]);
                    break;

                case 2:
                    this.addMenuItems(0, this.texts[32]);
                    break;

                case 3:
                case 4:
                    this.addMenuItems(0, this.texts[33]);
                    break;

                default:
                    break;
                }
            }

            this.redraw = true;
            this.layoutMenuPage();
            break;

        case 11:
            this.clearMenu();
            // Both entries run command 32, the next track intro, or 31, the main menu; the label
            // of the first depends on whether the player won.
            if(this.place == 1) {
                this.addMenuLine(0, this.texts[48], 32);
            } else {
                this.addMenuLine(0, this.texts[52], 32);
            }

            this.addMenuLine(0, this.texts[50], 31);
            this.showMenu();
            break;

        // For an existing slot, 32 continues with its track intro and 33 clears the slot.
        case 12:
            this.clearMenu();
            this.addMenuLine(0, this.texts[1], 32);
            this.addMenuLine(0, this.texts[53], 33);
            this.showMenu();
            break;

        case 13:
            this.showingIntro = 0;
            // Loads ghost data for the track and shows one blank page with raceStart 2, so the
            // back that ends it closes the menu and the race starts.
            this.preloadGhost(this.trackPath(this.track));
            this.clearMenu();
            this.addMenuText(0, " ");
            this.raceStart = 2;
            this.redraw = false;
            this.layoutMenuPage();
            break;

        case 14:
            this.backTarget = 2;
            this.clearMenu();
            this.addMenuItems(0, this.texts[11]);
            this.redraw = false;
            this.layoutMenuPage();
            break;

        case 15:
            this.reportMemory();
            // returnToMainMenu makes back from this page go to the main menu.
            this.returnToMainMenu = 1;
            this.clearMenu();
            this.addMenuItems(0, this.texts[5]);
            this.redraw = true;
            this.layoutMenuPage();
            break;

        case 16:
            this.clearMenu();
            this.backTarget = 1;
            // exitOnBack makes back from this page end the game loop.
            this.exitOnBack = true;
            this.addMenuItems(0, this.texts[61]);
            this.layoutMenuPage();
            break;

        default:
            break;
        }

        this.state = 22;
    }

    /**
     * Runs a menu command; action is cleared here and in the canvas so the same press is not seen
     * again next frame.
     */
    public final void handleCommand(int id) {
        this.action = 0;
        this.canvas.action = 0;
        this.pauseMenuShown = false;
        this.menuTicks = 0;
        switch (id)
        {
        case -3:
        case -2:
            // Back (-2) and select on scrolling text (-3) check in this order: quit, main menu
            // after leaving a race, backTarget pages, times table to results, results to the
            // follow-up menu, intro text to race start, and race start itself.
            if(this.exitOnBack) {
                this.quit = true;
                return;
            }

            if(this.returnToMainMenu == 1) {
                this.returnToMainMenu = 0;
                this.setScreen(0);
                return;
            }

            if(this.backTarget == 1) {
                this.backTarget = 0;
                this.setScreen(0);
                return;
            }

            if(this.backTarget == 2) {
                this.backTarget = 0;
                this.setScreen(1);
                return;
            }

            if(this.showingTimes != 0) {
                this.showingTimes = 0;
                this.setScreen(10);
                return;
            }

            // After results a win moves the slot to the next track and saves it; winning track 5
            // keeps track 5 and returns to the main menu without saving.
            if(this.showingResults != 0) {
                this.showingResults = 0;
                if(this.place == 1) {
                    ++this.track;
                    if(this.track == 6) {
                        this.track = 5;
                        this.introStep = 20;
                        this.setScreen(0);
                        return;
                    }

                    this.slotLevels[this.currentSlot] = (byte)this.track;
                    this.saveRecords();
                }

                this.introStep = 20;
                this.setScreen(11);
                return;
            }

            if(this.showingIntro == 1) {
                this.showingIntro = 0;
                this.setScreen(13);
                return;
            }

            // raceStart 2 comes from screen 13; closing the menu returns control to
            // runStateMachine, which starts the track at step 20.
            if(this.raceStart == 2) {
                this.raceStart = 1;
                this.menuClosed = true;
                this.racing = false;
                return;
            }
            // A back that none of the checks handled, and commands 0 and 1, reach the end of the
            // method, which closes the menu.
            break;

        case 0:
        case 1:
            break;

        case 2:
            this.setScreen(2);
            return;

        case 3:
            this.setScreen(3);
            return;

        case 4:
            this.quit = true;
            return;

        case 5:
            this.menuClosed = true;
            this.raceExit = 3;
            return;

        case 6:
            // The option index after the select press sets the flag; turning sound off stops the
            // music at once.
            this.soundOn = this.getMenuSelection() != 0;
            if(!this.soundOn) {
                this.currentMusic = -1;
                this.canvas.stopSound();
                return;
            }

            this.playMusic(this.menuMusic, 0);
            return;

        case 7:
            this.vibrationOn = this.getMenuSelection() != 0;
            if(this.vibrationOn) {
                // A 250 ms vibration confirms that vibration is on.
                this.canvas.vibrate(250);
                return;
            }
            return;

        // Commands 11 to 15 set up a race without AI cars, with replay recording, for 1 to 4
        // players taking turns, and open car selection.
        case 11:
            this.opponentCount = 0;
            this.replayEnabled = 1;
            this.playerCount = 1;
            this.playerBestLaps[0] = 0;
            this.currentPlayer = 0;
            this.setScreen(6);
            return;

        case 12:
            this.opponentCount = 0;
            this.replayEnabled = 1;
            this.playerCount = 1;
            this.playerBestLaps[0] = 0;
            this.currentPlayer = 0;
            this.setScreen(6);
            return;

        case 13:
            this.opponentCount = 0;
            this.replayEnabled = 1;
            this.playerCount = 2;
            this.playerBestLaps[0] = 0;
            this.playerBestLaps[1] = 0;
            this.currentPlayer = 0;
            this.setScreen(6);
            return;

        case 14:
            this.opponentCount = 0;
            this.replayEnabled = 1;
            this.playerCount = 3;
            this.playerBestLaps[0] = 0;
            this.playerBestLaps[1] = 0;
            this.playerBestLaps[2] = 0;
            this.currentPlayer = 0;
            this.setScreen(6);
            return;

        case 15:
            this.opponentCount = 0;
            this.replayEnabled = 1;
            this.playerCount = 4;
            this.playerBestLaps[0] = 0;
            this.playerBestLaps[1] = 0;
            this.playerBestLaps[2] = 0;
            this.playerBestLaps[3] = 0;
            this.currentPlayer = 0;
            this.setScreen(6);
            return;

        case 16:
            this.mode = 0;
            this.setScreen(4);
            return;

        case 17:
            // Track commands: mode 0 goes straight to screen 13 and the race, mode 1 shows the
            // track intro first.
            this.track = 0;
            switch (this.mode)
            {
            case 0:
                this.setScreen(13);
                break;

            case 1:
                this.setScreen(8);
                break;

            default:
                break;
            }

            return;

        case 18:
            this.track = 1;
            switch (this.mode)
            {
            case 0:
                this.setScreen(13);
                break;

            case 1:
                this.setScreen(8);
                break;

            default:
                break;
            }

            return;

        case 19:
            this.track = 2;
            // The menu built by setScreen(8) is replaced by the call below; in mode 0 screen 13
            // also clears showingIntro again.
            this.setScreen(8);
            switch (this.mode)
            {
            case 0:
                this.setScreen(13);
                break;

            case 1:
                this.setScreen(8);
                break;

            default:
                break;
            }

            return;

        case 20:
            this.track = 3;
            this.setScreen(8);
            switch (this.mode)
            {
            case 0:
                this.setScreen(13);
                break;

            case 1:
                this.setScreen(8);
                break;

            default:
                break;
            }

            return;

        case 21:
            this.track = 4;
            this.setScreen(8);
            switch (this.mode)
            {
            case 0:
                this.setScreen(13);
                break;

            case 1:
                this.setScreen(8);
                break;

            default:
                break;
            }

            return;

        case 22:
            this.track = 5;
            switch (this.mode)
            {
            case 0:
                this.setScreen(13);
                break;

            case 1:
                this.setScreen(8);
                break;

            default:
                break;
            }

            return;

        case 23:
            // Car commands: in mode 1 the car is stored in the slot and the track intro follows;
            // otherwise the track list opens.
            this.carSelect = 0;
            this.car = 0;
            if(this.mode == 1) {
                this.slotCars[this.currentSlot] = (byte)this.car;
                this.setScreen(8);
                return;
            }

            this.setScreen(7);
            return;

        case 24:
            this.carSelect = 0;
            this.car = 1;
            if(this.mode == 1) {
                this.slotCars[this.currentSlot] = (byte)this.car;
                this.setScreen(8);
                return;
            }

            this.setScreen(7);
            return;

        case 25:
            this.setScreen(5);
            return;

        case 26:
            this.currentSlot = 0;
            // A "-----" name marks an empty slot and opens name entry instead of the continue
            // menu.
            this.name = this.slotNames[0];
            this.track = this.slotLevels[0];
            this.car = this.slotCars[0];
            if(this.name.compareTo("-----") == 0) {
                this.startNameEntry();
                return;
            }

            this.setScreen(12);
            return;

        case 27:
            this.currentSlot = 1;
            this.name = this.slotNames[1];
            this.track = this.slotLevels[1];
            this.car = this.slotCars[1];
            if(this.name.compareTo("-----") == 0) {
                this.startNameEntry();
                return;
            }

            this.setScreen(12);
            return;

        case 28:
            this.currentSlot = 2;
            this.name = this.slotNames[2];
            this.track = this.slotLevels[2];
            this.car = this.slotCars[2];
            if(this.name.compareTo("-----") == 0) {
                this.startNameEntry();
                return;
            }

            this.setScreen(12);
            return;

        case 29:
            this.currentSlot = 3;
            this.name = this.slotNames[3];
            this.track = this.slotLevels[3];
            this.car = this.slotCars[3];
            if(this.name.compareTo("-----") == 0) {
                this.startNameEntry();
                return;
            }

            this.setScreen(12);
            return;

        case 30:
            // Save-slot mode: three AI opponents, no replay, and playerCount 0, which makes
            // stepRace finish the race through step 40 instead of moving to the next player.
            this.opponentCount = 3;
            this.replayEnabled = 0;
            this.mode = 1;
            this.playerCount = 0;
            this.currentPlayer = 0;
            this.replay = null;
            this.setScreen(5);
            return;

        case 31:
            this.setScreen(0);
            return;

        case 32:
            this.setScreen(8);
            return;

        case 33:
            // Only the slot in memory is cleared; the record changes at the next saveRecords.
            this.slotNames[this.currentSlot] = "-----";
            this.slotLevels[this.currentSlot] = 0;
            this.track = 0;
            this.savedTrack = 0;
            this.setScreen(5);
            return;

        case 34:
            this.setScreen(14);
            return;

        case 35:
            this.carSelect = 0;
            this.car = 2;
            if(this.mode == 1) {
                this.slotCars[this.currentSlot] = (byte)this.car;
                this.setScreen(8);
                return;
            }

            this.setScreen(7);
            return;

        case 36:
            this.carSelect = 0;
            this.car = 3;
            if(this.mode == 1) {
                this.slotCars[this.currentSlot] = (byte)this.car;
                this.setScreen(8);
                return;
            }

            this.setScreen(7);
            return;

        case 37:
            this.carSelect = 0;
            this.car = 4;
            if(this.mode == 1) {
                this.slotCars[this.currentSlot] = (byte)this.car;
                this.setScreen(8);
                return;
            }

            this.setScreen(7);
            return;

        case 38:
            this.carSelect = 0;
            this.car = 5;
            if(this.mode == 1) {
                this.slotCars[this.currentSlot] = (byte)this.car;
                this.setScreen(8);
                return;
            }

            this.setScreen(7);
            return;

        case 39:
            this.setScreen(16);
            return;

        default:
            return;
        }

        // Closes the menu; currentMusic -1 makes the next playMusic call start music again.
        this.raceStart = 0;
        this.menuClosed = true;
        this.currentMusic = -1;
    }


    public final void updateScreen() {
        this.startSelectedTrack();
    }


    /**
     * Returns true without stepping once raceExit is set, so the caller can leave the race.
     */
    public final boolean updateRacing() {
        if(this.raceExit != 0) {
            return true;
        } else {
            this.racing = true;
            this.stepRace();
            return false;
        }
    }

    // Converts the raw track coordinates to the fixed-point values used in the race.
    public final void loadTrack(String fileName) {
        System.out.println("Loading track");
        this.path = null;
        System.gc();
        // readTrack builds a new path on each call, so the in-place scaling below is applied once
        // per load.
        this.readTrack(fileName);

        for(int nSeg = 0; nSeg < this.path.pathSegments.length; ++nSeg) {
            BezierSegment segment = this.path.pathSegments[nSeg];
            int j_;

            if(segment != null) {
                // Curves are 9-int records: values 0 to 3 are coordinates, 4 and 5 are scaled
                // separately, and 7 holds flags; flag 2 replaces values 0 and 2 with -1200 and
                // flag 4 replaces 1 and 3 with 1200 before scaling.
                for(j_ = 0; j_ < segment.curves.length; j_ += 9) {
                    int data = segment.curves[j_ + 7];

                    if((data & 2) != 0) {
                        segment.curves[j_ + 2] = segment.curves[j_] = -1200;
                    }

                    if((data & 4) != 0) {
                        segment.curves[j_ + 3] = segment.curves[j_ + 1] = 1200;
                    }

                    // Coordinates become (v - 200) * 256 / 6: raw 800 gives 600, then 153600, then
                    // 25600, and the forced -1200 gives -59733 after truncation.
                    segment.curves[j_] -= 200;
                    segment.curves[j_ + 1] -= 200;
                    segment.curves[j_ + 2] -= 200;
                    segment.curves[j_ + 3] -= 200;

                    segment.curves[j_] <<= 8;
                    segment.curves[j_ + 1] <<= 8;
                    segment.curves[j_ + 2] <<= 8;
                    segment.curves[j_ + 3] <<= 8;

                    segment.curves[j_] /= 6;
                    segment.curves[j_ + 1] /= 6;
                    segment.curves[j_ + 2] /= 6;
                    segment.curves[j_ + 3] /= 6;

                    // Values 4 and 5 become v * 65536 / 140, so 70 becomes 32768.
                    segment.curves[j_ + 4] <<= 16;
                    segment.curves[j_ + 4] /= 140;
                    segment.curves[j_ + 5] <<= 16;
                    segment.curves[j_ + 5] /= 140;
                }

                // Lines are 6-int records: values 0 and 2 are scaled as coordinates, and values 1
                // and 3 like curve values 4 and 5.
                for(j_ = 0; j_ < segment.lines.length; j_ += 6) {

                    segment.lines[j_] -= 200;
                    segment.lines[j_ + 2] -= 200;

                    segment.lines[j_] <<= 8;
                    segment.lines[j_ + 2] <<= 8;

                    segment.lines[j_] /= 6;
                    segment.lines[j_ + 2] /= 6;

                    segment.lines[j_ + 1] <<= 16;
                    segment.lines[j_ + 3] <<= 16;

                    segment.lines[j_ + 1] /= 140;
                    segment.lines[j_ + 3] /= 140;
                }
            }
        }

        for(int nSeg = 0; nSeg < this.path.secondarySegments.length; ++nSeg) {
            BezierSegment segment = this.path.secondarySegments[nSeg];
            if(segment != null) {
                for(int j_ = 0; j_ < segment.curves.length; j_ += 9) {

                    segment.curves[j_] -= 200;
                    segment.curves[j_ + 1] -= 200;
                    segment.curves[j_ + 2] -= 200;
                    segment.curves[j_ + 3] -= 200;

                    segment.curves[j_] <<= 8;
                    segment.curves[j_ + 1] <<= 8;
                    segment.curves[j_ + 2] <<= 8;
                    segment.curves[j_ + 3] <<= 8;

                    segment.curves[j_] /= 6;
                    segment.curves[j_ + 1] /= 6;
                    segment.curves[j_ + 2] /= 6;
                    segment.curves[j_ + 3] /= 6;

                    // In secondary segments, curve values 4 and 5 and line values 1 and 3 become
                    // (v - 140) >> 2 instead, so 180 becomes 10.
                    segment.curves[j_ + 4] -= 140;
                    segment.curves[j_ + 5] -= 140;

                    segment.curves[j_ + 4] >>= 2;
                    segment.curves[j_ + 5] >>= 2;
                }

                for(int j_ = 0; j_ < segment.lines.length; j_ += 6) {

                    segment.lines[j_] -= 200;
                    segment.lines[j_ + 2] -= 200;

                    segment.lines[j_] <<= 8;
                    segment.lines[j_ + 2] <<= 8;

                    segment.lines[j_] /= 6;
                    segment.lines[j_ + 2] /= 6;

                    segment.lines[j_ + 1] -= 140;
                    segment.lines[j_ + 3] -= 140;

                    segment.lines[j_ + 1] >>= 2;
                    segment.lines[j_ + 3] >>= 2;
                }
            }

        }

    }


    /**
     * Reads an int count and then count records of int, int and byte into ghostData, three ints
     * per record; on failure the message is printed and ghostData stays null or partly filled.
     */
    public final void preloadGhost(String file) {
        System.out.println("pre-loading :: " + file);
        this.ghostData = null;
        System.gc();

        try {
            InputStream is = this.getClass().getResourceAsStream(file);
            DataInputStream stream = new DataInputStream(is);
            int count = stream.readInt();
            this.ghostData = new int[count * 3];

            for(int j_ = 0; j_ < count; ++j_) {
                this.ghostData[j_ * 3 + 0] = stream.readInt();
                this.ghostData[j_ * 3 + 1] = stream.readInt();
                this.ghostData[j_ * 3 + 2] = stream.readByte();
            }

            is.close();
        } catch (Exception e) {
            System.out.println("exception == " + e.getMessage());
        }

        System.gc();
    }

    /**
     * Reads in order: the points (count, then x, y and flags each), the main segment table, one
     * tag byte per entry, a block of ints that is skipped, the secondary segment table and the
     * alpha bytes; on an exception the trace is printed and the path is still finished from what
     * was read.
     */
    public final void readTrack(String file) {
        this.path = new BezierPath();

        try {
            InputStream inputstream = this.getClass().getResourceAsStream(file);
            DataInputStream stream = new DataInputStream(inputstream);
            int pointCount = stream.readInt();

            for(int i_ = 0; i_ < pointCount; ++i_) {
                int x = stream.readInt();
                int y = stream.readInt();
                byte flags = stream.readByte();
                this.path.addPoint(x, y, flags);
            }

            byte extraSlots = stream.readByte();
            byte segmentCount = stream.readByte();
            // Each table has extraSlots + segmentCount slots and each segment is stored at the
            // index it names, so slots not named stay null, which loadTrack checks for.
            this.path.pathSegments = new BezierSegment[extraSlots + segmentCount];

            for(int i_ = 0; i_ < segmentCount; ++i_) {
                byte index = stream.readByte();
                // A segment is a short count of curve ints and the ints, then the same for line
                // ints.
                int[] curves = new int[stream.readShort()];

                for(int k = 0; k < curves.length; ++k) {
                    curves[k] = stream.readInt();
                }

                int[] lines = new int[stream.readShort()];

                for(int k = 0; k < lines.length; ++k) {
                    lines[k] = stream.readInt();
                }

                BezierSegment segment = new BezierSegment(curves, lines);
                this.path.pathSegments[index] = segment;
            }

            int tagCount = stream.readInt();
            this.path.sampleTags = new byte[tagCount];

            for(int i_ = 0; i_ < this.path.sampleTags.length; ++i_) {
                this.path.sampleTags[i_] = stream.readByte();
            }

            // this block of ints is read and skipped
            int skipped = stream.readInt();
            System.out.println("----" + skipped);

            for(; skipped > 0; --skipped) {
                stream.readInt();
            }

            byte extraSlots2 = stream.readByte();
            byte segmentCount2 = stream.readByte();
            this.path.secondarySegments = null;
            System.gc();
            this.path.secondarySegments = new BezierSegment[extraSlots2 + segmentCount2];

            for(int i_ = 0; i_ < segmentCount2; ++i_) {
                byte index = stream.readByte();
                int[] curves = new int[stream.readShort()];

                for(int k = 0; k < curves.length; ++k) {
                    curves[k] = stream.readInt();
                }

                int[] lines = new int[stream.readShort()];

                for(int k = 0; k < lines.length; ++k) {
                    lines[k] = stream.readInt();
                }

                BezierSegment segment = new BezierSegment(curves, lines);
                this.path.secondarySegments[index] = segment;
            }

            int alphaCount = stream.readInt();
            this.path.sampleAlphas = new byte[alphaCount];

            for(int i_ = 0; i_ < this.path.sampleAlphas.length; ++i_) {
                this.path.sampleAlphas[i_] = stream.readByte();
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both run after all data is read, and also after a failed read.
        this.path.computeSegmentSteps();
        this.path.rebuild();
        System.out.println("Updated track.. all ok");
    }

    public final void startSelectedTrack() {
        // Publishes this object in the static instance before the race is built.
        instance = this;
        this.startRace(this.track);
    }

    /**
     * Any index outside 0..5 gives the empty string.
     */
    private final String trackPath(int value) {
        String path = "";
        switch(value) {
        case 0:
            path = "/A1-ring.trk";
            break;
        case 1:
            path = "/Catalunya.trk";
            break;
        case 2:
            path = "/Nurburgring.trk";
            break;
        case 3:
            path = "/Kyalami.trk";
            break;
        case 4:
            path = "/Road_America.trk";
            break;
        case 5:
            path = "/manthorp_park.trk";
            break;
        default:
            break;
        }

        return path;
    }


    /**
     * Frees the ghost data, loads and scales the track, builds the AI cars, the player and the car
     * array, then resetRace places them on the grid.
     */
    public final void startRace(int trackIndex) {
        this.ghostData = null;
        System.gc();
        this.loadTrack(this.trackPath(trackIndex));
        this.trackId = trackIndex;

        this.aiCars = new AiCar[this.opponentCount];

        for(int i_ = 0; i_ < this.opponentCount; ++i_) {
            // The second argument is (i + 1) << 7, giving 128, 256 and 384 for three cars, and the
            // third grows by 8 per car from 150; AI and replay cars use model (car + 2) % 4, so
            // car 3 gives model 1.
            this.aiCars[i_] = new AiCar(null, i_ + 1 << 7, 150 + i_ * 8);
            int model = (this.car + 2) % 4;
            this.aiCars[i_].model = model;
        }

        this.player = new Rider(null);
        this.player.path = this.path;
        // One slot per AI car plus the player, filled and ordered by sortCars.
        this.cars = new Rider[this.aiCars.length + 1];
        this.sortCars();

        for(int i_ = 0; i_ < this.aiCars.length; ++i_) {
            this.aiCars[i_].path = this.path;
        }

        if(this.replayEnabled != 0) {
            this.replay = new Replay(this.path);
            this.replay.model = (this.car + 2) % 4;
            this.lastReplaySample = 0L;
        }

        this.bestLap = 0L;
        this.resetRace();
    }


    /**
     * Puts every car back on the grid and restarts the timers, at race start and for each next
     * player's turn; countdown starts at -4000 and stepRace adds the tick, so controls open after
     * 27 ticks of 149 ms.
     */
    public final void resetRace() {
        if(this.mode == 1) {
            this.savedTrack = this.track;
        }

        this.trackStart = this.trackStarts[this.track];
        this.lapTime = 0L;
        this.countdown = -4000;
        this.bestLapFlash = 0;
        this.raceOver = 0;
        this.countdownMillis = 0;
        this.player.speed = 0;
        this.player.status = 0;
        this.showingTimes = 0;
        // A fresh Rider replaces the player, so no state from the previous run carries over.
        this.player = new Rider(null);
        this.player.model = this.car;
        this.player.path = this.path;
        this.player.distance = this.trackStart;
        this.player.lateral = -3072;
        this.lapCount = 0;
        this.lastSegment = this.trackStart - 1;
        this.player.updatePosition();
        this.player.prevDistance = this.player.position;
        this.player.renderPosition = this.player.position;
        this.player.damage = 0;
        this.player.disqualified = false;
        if(this.replay != null) {
            this.replay.reset();
        }

        // AI cars start 358 units plus 128 per car ahead of the player on alternating sides: with
        // trackStart 2560, car 0 starts at 2918 with lateral 3072 and car 1 at 3046 with -3072.
        for(int i_ = 0; i_ < this.aiCars.length; ++i_) {
            this.aiCars[i_].speed = 0;
            this.aiCars[i_].status = 0;
            this.aiCars[i_].distance = this.trackStart + (i_ << 7) + 358;
            if((i_ & 1) == 1) {
                this.aiCars[i_].lateral = -3072;
            } else {
                this.aiCars[i_].lateral = 3072;
            }

            this.aiCars[i_].updatePosition();
            this.aiCars[i_].prevDistance = this.aiCars[i_].position;
            this.aiCars[i_].renderPosition = this.aiCars[i_].position;
        }

        this.frame = 0L;
    }


    // Orders the cars by distance covered, leader first.
    public final void sortCars() {
        // Once the race is over the order is frozen, which keeps the finishing positions.
        if(this.raceOver != 1) {
            this.cars[0] = this.player;

            for(int i_ = 0; i_ < this.aiCars.length; ++i_) {
                this.cars[i_ + 1] = this.aiCars[i_];
            }

            // Selection sort by descending distance; only a strictly greater distance replaces the
            // best, so on ties the earlier car, at first the player, keeps its place.
            for(int v1 = 0; v1 < this.cars.length; ++v1) {
                Rider original = this.cars[v1];
                Rider best = original;
                int bestIndex = v1;

                for(int j_ = v1 + 1; j_ < this.cars.length; ++j_) {
                    if(best.distance < this.cars[j_].distance) {
                        best = this.cars[j_];
                        bestIndex = j_;
                    }
                }

                this.cars[v1] = best;
                this.cars[bestIndex] = original;
            }

        }
    }

    /**
     * Sets follow flags between neighbours in the order, then tests the player's box against every
     * other car and records collision side and opponent.
     */
    public final void updateCollisions() {
        this.evenFrame = !this.evenFrame;

        // For each neighbour pair except the last car: the front car gets boostPending when the
        // gap is under 256, the leader also gets bumpPending under 640, and a car more than 1408
        // ahead of the player gets brakePending.
        for(int i_ = 0; i_ < this.cars.length - 1; ++i_) {
            if(this.cars[i_].distance - this.cars[i_ + 1].distance < 256) {
                this.cars[i_].boostPending = true;
            }

            if(i_ == 0 && this.cars[i_].distance - this.cars[i_ + 1].distance < 640) {
                this.cars[i_].bumpPending = true;
            }

            if(this.cars[i_].distance - this.player.distance > 1408) {
                this.cars[i_].brakePending = true;
            }
        }

        int left = this.player.leftEdge;
        int top = this.player.top;
        int right = this.player.rightEdge;
        int bottom = this.player.bottom;
        int centerX = left + right >> 1;
        int centerY = top + bottom >> 1;
        this.player.colliding = false;

        for(int i_ = 0; i_ < this.cars.length; ++i_) {
            if(this.player != this.cars[i_]) {
                this.cars[i_].colliding = false;
                if(this.player == this.cars[i_]) {
                    this.cars[i_].colliding = true;
                }

                int otherLeft = this.cars[i_].leftEdge;
                int otherRight = this.cars[i_].rightEdge;
                // A car whose left and right edges are both 0 is skipped.
                if(otherLeft != 0 || otherRight != 0) {
                    int otherTop = this.cars[i_].top;
                    int otherBottom = this.cars[i_].bottom;
                    // Overlap means one of the player's edges lies within the other car's span, on
                    // both axes.
                    boolean overlapX = left >= otherLeft && left <= otherRight || right >= otherLeft && right <= otherRight;
                    boolean overlapY = top >= otherTop && top <= otherBottom || bottom >= otherTop && bottom <= otherBottom;
                    if(overlapX && overlapY) {
                        this.cars[i_].colliding = true;
                        this.cars[i_].opponent = this.player;
                        this.player.colliding = true;
                        this.player.opponent = this.cars[i_];
                        int otherCenterX = otherLeft + otherRight >> 1;
                        int otherCenterY = otherTop + otherBottom >> 1;
                        int dx = otherCenterX - centerX;
                        int dy = otherCenterY - centerY;
                        // The side is horizontal when dx² / 2 > dy²: dx 10 and dy 5 give 50 > 25,
                        // so side 3 for dx > 0 and 2 for dx < 0; otherwise side 0 for dy < 0 and 1
                        // for the rest.
                        if(dx * dx >> 1 > dy * dy) {
                            if(dx < 0) {
                                this.player.collisionSide = 2;
                            } else {
                                this.player.collisionSide = 3;
                            }
                        } else if(dy < 0) {
                            this.player.collisionSide = 0;
                        } else {
                            this.player.collisionSide = 1;
                        }
                    }
                }
            }
        }

    }

    /**
     * Prints free memory before and after dropping the path and ghost data.
     */
    public final void reportMemory() {
        System.out.println("before: " + Runtime.getRuntime().freeMemory());
        this.path = null;
        this.ghostData = null;
        System.gc();
        System.out.println("aftah: " + Runtime.getRuntime().freeMemory());
    }


    /**
     * Used before collisions start and after the race ends, so no car keeps a collision flag from
     * an earlier frame.
     */
    public final void clearCarFlags() {
        this.player.colliding = false;

        for(int i_ = 0; i_ < this.cars.length; ++i_) {
            this.cars[i_].colliding = false;
        }

    }

    public final long tickLength() {
        return this.tickMillis;
    }

    /**
     * Advances the race by one fixed tick: ends a finished run, updates timers, samples the
     * replay, detects finish-line crossings, then applies input and moves the cars.
     */
    public final void stepRace() {
        this.frame += 1L;
        // More than 2500 ms after raceOver is set, playerCount 0 moves runStateMachine to step 40;
        // otherwise the next player in turn, modulo playerCount, gets a fresh run, which with one
        // player restarts the same run.
        if(this.countdownMillis > 2500) {
            if(this.playerCount == 0) {
                this.introStep = 40;
                return;
            }

            this.currentPlayer = (this.currentPlayer + 1) % this.playerCount;
            this.resetRace();
        }

        long now = System.currentTimeMillis();
        long tick = this.tickLength();
        this.lapTime += tick;
        if(this.raceOver == 1) {
            this.countdownMillis = (int)(this.countdownMillis + tick);
        }

        // Replay samples are taken at most once per second of real time, independent of the fixed
        // tick.
        if(this.replayEnabled != 0 && now - this.lastReplaySample > 1000L) {
            this.lastReplaySample = now;
            this.replay.record((int)this.frame, this.player.getX(), this.player.getY(), this.player.getZ(), this.player.distance, this.player.getLateral(), this.player.status);
        }

        // The segment index wraps at samples.length / 3.
        this.currentSegment = this.player.segment % (this.player.path.samples.length / 3);
        // The finish segment is the start segment plus the track's offset: track 0 gives 2560 >> 7
        // = 20, plus 6, so segment 26.
        int startSegment = this.trackStart >> 7;

        // crossing the finish line completes a lap
        if(this.lastSegment < startSegment + this.finishOffsets[this.track] && this.currentSegment == startSegment + this.finishOffsets[this.track]) {
            ++this.lapCount;
            // The first crossing, from the grid, and laps no faster than the best only restart the
            // replay; a faster lap becomes bestLap, sets bestLapFlash to 64 and the replay keeps
            // that lap.
            if(this.lapTime >= this.bestLap && this.bestLap != 0L || this.lapCount == 1) {
                if(this.replayEnabled != 0) {
                    this.frame = 0L;
                    this.replay.reset();
                }
            } else {
                this.bestLap = this.lapTime;
                this.bestLapFlash = 64;
                if(this.replayEnabled != 0) {
                    this.frame = 0L;
                    this.replay.record((int)this.frame, this.player.getX(), this.player.getY(), this.player.getZ(), this.player.segment, this.player.getLateral(), this.player.status);
                    this.replay.keep();
                }
            }

            // With several players each gets one timed lap: the second crossing ends the turn, and
            // only that lap, not the grid crossing, can set the player's best.
            if(this.playerCount > 1) {
                if((this.lapTime < this.playerBestLaps[this.currentPlayer] || this.playerBestLaps[this.currentPlayer] == 0) && this.lapCount != 1) {
                    this.playerBestLaps[this.currentPlayer] = (int)this.lapTime;
                }

                if(this.lapCount > 1) {
                    this.lapCount = 0;
                    this.raceOver = 1;
                    this.frame = 0L;
                }
            }

            // Mode 1 finishes on the third crossing, the grid crossing counting as the first;
            // countdown has counted up from -4000, so it holds the time since controls opened and
            // becomes raceTime, and place is taken from currentPosition.
            if(this.lapCount > 2 && this.mode == 1) {
                this.raceTime = this.countdown;
                this.place = this.currentPosition;
                this.raceOver = 1;
                this.lapCount = this.lapsAfterFinish;
            }

            // After the finish the lap clock shows the race time.
            this.lapTime = 0L;
            if(this.raceOver == 1) {
                this.lapTime = this.raceTime;
            }

            this.lastSegment = this.currentSegment;
            if(this.replayEnabled != 0) {
                this.lastReplaySample = now;
                this.replay.record((int)this.frame, this.player.getX(), this.player.getY(), this.player.getZ(), this.player.segment, this.player.getLateral(), this.player.status);
            }
        } else if(this.lastSegment < this.currentSegment - 1 || this.lastSegment > this.currentSegment + 1) {
            this.lastSegment = this.currentSegment - 1;
        }

        // Playback starts only after the first crossing.
        if(this.replayEnabled != 0) {
            if(this.playerCount > 1) {
                if(this.lapCount != 0) {
                    this.replay.playback((int)this.frame);
                }
            } else if(this.lapCount != 0) {
                this.replay.playback((int)this.frame);
            }
        }

        this.countdown = (int)(this.countdown + tick);
        // Input and collisions apply only between the end of the countdown and the end of the
        // race; up sets throttle 1, down -1, and releasing clears only a negative throttle, so
        // forward throttle stays on.
        if(this.countdown > 0 && this.raceOver == 0) {
            try {
                this.player.path = this.path;
                if(this.vertical == -1) {
                    this.player.throttle = 1;
                }

                if(this.vertical == 1) {
                    this.player.throttle = -1;
                }

                if(this.vertical == 0 && this.player.throttle < 0) {
                    this.player.throttle = 0;
                }

                for(int i_ = 0; i_ < this.aiCars.length; ++i_) {
                    this.aiCars[i_].path = this.path;
                    this.aiCars[i_].update((int)tick, false);
                }

                this.player.update((int)tick, this.horizontal, true);
                this.sortCars();
                // During the first 1000 ms after the start collisions stay off.
                if(this.countdown > 1000) {
                    this.updateCollisions();
                } else {
                    this.clearCarFlags();
                }
            } catch (Exception e) {
            }
        } else {
            // Before the start and after the finish the cars still move without steering, and
            // collision flags are cleared.
            try {
                this.player.update((int)tick, 0, false);
                for(int i_ = 0; i_ < this.aiCars.length; ++i_) {
                    this.aiCars[i_].path = this.path;
                    this.aiCars[i_].update((int)tick, 0, false);
                }

                this.sortCars();
                this.clearCarFlags();
            } catch (Exception e) {
            }
        }

        // Called every frame; playMusic starts the race music only when different music is
        // current.
        this.playMusic(this.raceMusic, 0);
    }


    /**
     * Starts music only when sound is on and it differs from currentMusic, so per-frame calls do
     * nothing; with sound off currentMusic is left unchanged.
     */
    public final void playMusic(int music, int loop) {
        if(this.canvas == null) {
            return;
        }

        if(this.currentMusic != music && this.soundOn) {
            this.canvas.playMusic(music, loop);
            this.currentMusic = music;
        }
    }


}
