/*
 * Keeps the game's whole working state in public arrays and numbered gameVars slots, which the
 * subclass's state machine reads, and does the work of every screen. Start-up loads images,
 * sounds, texts and records. initNewGame or loadState then fills a run, enterRoom places the
 * actors from thingData, and updatePlay and drawRoom run each tick while nextState is 4. Screens
 * share gameVars slots for their cursors, for the wait gameVars[30] and for text paging (34, 35,
 * 69), so each draw method expects its open or prepare method to have run first. Every drawing
 * goes into the off-screen buffer that paintBackground copies out, and the purchase connection
 * paints its progress from its own thread through showProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The game's own base of MainCanvas (not the MIDP GameCanvas): the back buffer and what draws into
 * it, the three timers that gameTick reads, the art, sounds, texts and world that loading fills,
 * and the work of every screen that MainCanvas enters.
 *
 * The world, as MainCanvas.loadDataFiles reads it (bytes, read unsigned where they can pass 127):
 * - roomData: 191 rooms of 5 bytes: floor, room number, map column, map row, layout.
 * - mapData: 31 layouts of 10x9 cells of 15 px: [0] the tileImages tile of a cell, [1] 1 for a wall.
 * - thingData: 210 things of 5 bytes: room, kind, cell (row * 10 + column), text, value. Kind 1 is
 *   a door (value: the room it leads to), 2 an item (text: its id), 3 an actor (text: its type);
 *   from 11 up the kind is the screen the object opens, its text the message and its value what
 *   that screen needs (seconds, a room, a container, the item a monologue gives).
 * - tableData: tables as id, length, bytes, up to an id of 0: 68 the floor list (label, floor,
 *   room), 73/74 start x/y by actor type - 126, 41 what the containers hold.
 */
public abstract class GameCanvas extends Canvas {

	/**
	 * The plain font draws soft-key labels and the HUD; the bold smallFont below draws texts,
	 * menus and lists.
	 */
	public static final Font SMALL_FONT_PLAIN = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Every draw method here goes through graphics, and paintBackground copies backBuffer to the
	 * screen, drawing nothing while it is still null.
	 */
	public Image backBuffer;
	public Graphics graphics;
	/**
	 * setupLayout sets the panel edges from the layout option; the boxes and digit rows are placed
	 * around centerX and centerY.
	 */
	public int centerX, centerY, panelX, panelRight, panelBottom, panelWidth, areaTop;
	// drawTextSafe's style: textSpacing is the gap between lines, textAlign 1 centres on x
	private Font textFont;
	private int textColour, textSpacing, textAlign;

	/**
	 * gameVars is the shared store of screen state by fixed slot; tickMod2 alternates the walk
	 * frames and lets enemies move only every second tick.
	 */
	public int nextState, gameKey, loopCounter, flagIndex, code, tickMod2, tickMod3, tickMod5, gameTimer;
	public boolean redrawBackground;
	// the main tick, the action timer and the event timer, each stopped while its ...Stopped flag
	// is set; a one-shot flag of 1 stops each after its next run
	public boolean tickStopped, actionTimerStopped, eventTimerStopped = true, pendingEvent, watchTicked, leaveWatch;
	/**
	 * sleepTime starts at 30 ms, the menu pace that returnToMainMenu and updateCountdown restore;
	 * actionInterval starts at one second.
	 */
	public int tickOneShot, tickDelay, sleepTime = 30, actionOneShot, actionInterval = 1000, eventOneShot, eventInterval;

	/**
	 * Seven digit slots, shared by the digit pad (all 7) and the countdown (6: hh mm ss).
	 */
	public static int[] digitBuffer = new int[7];
	/**
	 * flagArray marks found items and files by id (1 = found), and also holds the switch
	 * permissions at 46..50 and item 64; flags holds option bits that setBit writes and
	 * saveOptions stores.
	 */
	public int[] gameVars = new int[120];
	public int[] flagArray = new int[130];
	public int[] flags = new int[1];
	/**
	 * Indexed by table id from tableData; tables[48] is rebuilt by listFloorRooms for the map.
	 */
	public byte[][] tables = new byte[75][];
	/**
	 * Two planes, tiles and walls, each 31 layouts of 90 cells: 31 * 90 = 2790.
	 */
	public byte[][] mapData = new byte[2][2790];
	/**
	 * Sized to the world: 210 things * 5 = 1050 bytes, 191 rooms * 5 = 955 bytes.
	 */
	public byte[] thingData = new byte[1050], roomData = new byte[955], tableData = new byte[320];
	/**
	 * The bare-handed player frames as ARGB pixels, filled by loadSpriteData and drawn with
	 * drawRGB and its alpha.
	 */
	public int[][] doctorPixels;

	// actors, index 0 the player
	public int[] actorTypes = new int[8], actorActions = new int[8], actionDelay = new int[8], directions = new int[8],
			facing = new int[8], health = new int[8], actorFlags = new int[8], actorX = new int[8], actorY = new int[8],
			actorStates = new int[8];
	/**
	 * supplies[0..2] are the reserve rounds of slots 3..5 and supplies[3] the med kits;
	 * clockValues[0..2] hold the play time and clockValues[6..8] the watch and the countdown.
	 */
	public int[] bossIds = new int[4], containerItems = new int[8], supplies = new int[4], clockValues = new int[9];

	public static Image[] splashImages, tileImages, objectImages, effectImages, zombieImages, doctorGunImages, doctorAxeImages,
			doctorRifleImages, itemImages, doctorSwordImages, doctorKnifeImages;
	public static int[] doctorWidths, doctorHeights;
	public int[] splashWidths, splashHeights, tileWidths, tileHeights, objectWidths, objectHeights, effectWidths, effectHeights,
			doctorGunWidths, doctorGunHeights, doctorAxeWidths, doctorAxeHeights, doctorRifleWidths, doctorRifleHeights, itemWidths,
			itemHeights, doctorSwordWidths, doctorSwordHeights, zombieWidths, zombieHeights, doctorKnifeWidths, doctorKnifeHeights;
	/**
	 * offsets[i][0] and [i][1] are added to the drawing position of frame i, so every frame is
	 * placed against one common anchor.
	 */
	public int[][] splashOffsets, tileOffsets, objectOffsets, effectOffsets, doctorOffsets, doctorGunOffsets, doctorAxeOffsets,
			doctorRifleOffsets, itemOffsets, doctorSwordOffsets, zombieOffsets, doctorKnifeOffsets;

	// rounds a magazine holds, for weapon slots 3, 4 and 5; damage and reach (px) of each slot
	private static final int[] MAGAZINE = { 12, 6, 30 };
	/**
	 * Damage by weapon slot 0..5; slot 4, for example, takes 30 health off an enemy.
	 */
	private static final int[] DAMAGE = { 10, 20, 15, 15, 30, 20 };
	/**
	 * The three melee slots reach 20 to 30 px, and the firearms 150 px, the whole room width.
	 */
	private static final int[] REACH = { 20, 24, 30, 150, 150, 150 };
	// what saveGame stores besides whole arrays: floor, room, weapon slot, loaded rounds, their slot
	private static final int[] SAVED_VARS = { 111, 91, 114, 102, 103 };

	/**
	 * Drives the blood drops; seedRandom replaces it, so the same seed gives the same drops.
	 */
	private Random random = new Random();
	private byte[][] sounds;
	private Player player;
	private Hashtable texts;
	/**
	 * Empty at first, so drawLines draws nothing until a text has been laid out.
	 */
	private String[] textLines = new String[0];

	public GameCanvas() {
		// the game paints the whole 176x208 screen itself, soft-key labels included
		setFullScreenMode(true);
	}

	// ---- start-up and loading ----

	public Image loadImage(String name) {
		try {
			// Resources are looked up at the root of the archive; any failure returns null, and
			// drawTile skips null frames.
			return Image.createImage("/" + name);
		} catch (Exception e) {
			return null;
		}
	}

	// clears the buffer before captureTime writes the start-up time into it
	public void clearBuffer(int[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
	}

	// the time of day: hour, minute, second
	public void captureTime(int[] buffer) {
		// HOUR_OF_DAY gives the 24-hour hour, 0..23, in the device's default time zone.
		Calendar now = Calendar.getInstance();
		buffer[0] = now.get(Calendar.HOUR_OF_DAY);
		buffer[1] = now.get(Calendar.MINUTE);
		buffer[2] = now.get(Calendar.SECOND);
	}

	public void seedRandom(int seed) {
		// A new generator each time, so the seed decides the whole sequence that follows.
		random = new Random(seed);
	}

	// the font of the text screens; it runs before the back buffer exists, so graphics takes it later
	public void applyFont(Font font) {
		textFont = font;
	}

	// the image sets and their metrics, sized as loadAssets and loadTables fill them
	public void initBuffers() {
		// The counts match the number of images that loading puts into each set; drawFrame wraps
		// indices by these lengths.
		splashImages = new Image[11];
		tileImages = new Image[126];
		objectImages = new Image[97];
		effectImages = new Image[39];
		zombieImages = new Image[27];
		doctorGunImages = new Image[23];
		doctorAxeImages = new Image[24];
		doctorRifleImages = new Image[42];
		itemImages = new Image[13];
		doctorSwordImages = new Image[25];
		doctorKnifeImages = new Image[23];
		splashWidths = new int[11]; splashHeights = new int[11]; splashOffsets = new int[11][2];
		tileWidths = new int[126]; tileHeights = new int[126]; tileOffsets = new int[126][2];
		objectWidths = new int[97]; objectHeights = new int[97]; objectOffsets = new int[97][2];
		effectWidths = new int[39]; effectHeights = new int[39]; effectOffsets = new int[39][2];
		doctorWidths = new int[27]; doctorHeights = new int[27]; doctorOffsets = new int[27][2];
		doctorGunWidths = new int[23]; doctorGunHeights = new int[23]; doctorGunOffsets = new int[23][2];
		doctorAxeWidths = new int[24]; doctorAxeHeights = new int[24]; doctorAxeOffsets = new int[24][2];
		doctorRifleWidths = new int[42]; doctorRifleHeights = new int[42]; doctorRifleOffsets = new int[42][2];
		itemWidths = new int[13]; itemHeights = new int[13]; itemOffsets = new int[13][2];
		doctorSwordWidths = new int[25]; doctorSwordHeights = new int[25]; doctorSwordOffsets = new int[25][2];
		zombieWidths = new int[27]; zombieHeights = new int[27]; zombieOffsets = new int[27][2];
		doctorKnifeWidths = new int[23]; doctorKnifeHeights = new int[23]; doctorKnifeOffsets = new int[23][2];
		// Only the outer array is made here; loadSpriteData allocates each frame's pixel row to
		// its size.
		doctorPixels = new int[27][];
		// the clock's period in ms (countPlayTime on the action timer, updateCountdown in state 59)
		gameVars[100] = 1000;
	}

	// sounds by id as s<id>.wav, kept whole: a player plays once, so playSound makes a new one each time
	public void loadSounds() {
		// Ten sounds, s0..s9; a missing file leaves its slot null, and playSound then plays
		// nothing for it.
		sounds = new byte[10][];
		for (int i = 0; i < 10; i++) {
			sounds[i] = readResource("s" + i + ".wav");
		}
	}

	// An image file holds PNG images one after another, each behind its length in two bytes (high
	// byte first). x images are passed over, then count go into set from index from.
	public void loadImageSet(String file, Image[] set, int from, int count, int x) {
		byte[] data = readResource(file);
		int pos = 0;
		// i starts at -x, so the first x entries are only stepped over; with x = 2 and count = 3,
		// i runs -2, -1 (skipped) and then 0..2 fills set[from..from+2]. A missing file (data
		// null) leaves the set untouched.
		for (int i = -x; data != null && i < count; i++) {
			// A big-endian 16-bit length: bytes 0x01 0x2C give 300, so one image can be at most
			// 65535 bytes.
			int length = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			if (i >= 0) {
				set[from + i] = Image.createImage(data, pos + 2, length);
			}
			// The next entry starts after the two length bytes and the image itself.
			pos += 2 + length;
		}
	}

	// doctor.dat is an image file as above whose frames are kept as pixels, sized by test.dat
	public void loadSpriteData(String file, int[] widths, int[] heights, int[][] data) {
		// The decoded images are temporary; only their pixels are kept in data.
		Image[] frames = new Image[data.length];
		loadImageSet(file, frames, 0, data.length, 0);
		for (int i = 0; i < data.length; i++) {
			// widths and heights must already be filled in from test.dat before this runs, because
			// they size each pixel array and the getRGB read, whose scan length is the frame
			// width.
			data[i] = new int[widths[i] * heights[i]];
			frames[i].getRGB(data[i], 0, widths[i], 0, 0, widths[i], heights[i]);
		}
	}

	// test.dat keeps sizes at two thirds; the screen is 1.5 times larger
	public int scale15(byte b) {
		// The byte stays signed, so offsets keep their sign: 20 gives 30, and -5 gives -15 / 2 =
		// -7, because Java's division truncates toward zero.
		return b * 3 / 2;
	}

	public int readTable(byte[] table, int i) {
		// Reads a table byte as 0..255: the stored byte -56 reads as 200.
		return table[i] & 0xff;
	}

	// layouts 0..2 narrow the panel by 6 px a side each; the room (150x135) fits in all three
	public void setupLayout() {
		// Layout 2 gives an inset of 12: the panel runs from x 12 to 164 (152 wide) and from y 32
		// to 176 (144 high), still room for the 150x135 room.
		int inset = gameVars[110] * 6;
		panelX = inset;
		panelRight = 176 - inset;
		panelWidth = panelRight - panelX;
		areaTop = 20 + inset;
		panelBottom = 188 - inset;
	}

	// Record 1 holds the options and flags (saveOptions), record 2 the saved game (saveGame).
	// gameVars[108] is 99 while no game is saved, so that a new game opens with its prologue.
	public void loadState() {
		// The options record holds three ints: the sound option, the layout and the option bits.
		int[] options = readRecord(1);
		if (options != null) {
			gameVars[88] = options[0];
			gameVars[110] = options[1];
			flags[0] = options[2];
		}
		int[] saved = readRecord(2);
		// No saved game sets gameVars[108] to 99, which the main menu also uses to label its first
		// entry.
		gameVars[108] = saved == null ? 99 : 0;
		if (saved != null) {
			// The order must mirror saveGame: the five SAVED_VARS, health, then supplies (4),
			// clockValues (9), containerItems (8) and flagArray (130), 157 ints in all.
			int n = 0;
			for (int i = 0; i < SAVED_VARS.length; i++) {
				gameVars[SAVED_VARS[i]] = saved[n++];
			}
			health[0] = saved[n++];
			int[][] arrays = savedArrays();
			for (int a = 0; a < arrays.length; a++) {
				for (int i = 0; i < arrays[a].length; i++) {
					arrays[a][i] = saved[n++];
				}
			}
		}
	}

	public void saveOptions() {
		// All three options are rewritten together as record 1.
		writeRecord(1, new int[][] { { gameVars[88], gameVars[110], flags[0] } });
	}

	public void saveGame() {
		// The head holds the five SAVED_VARS values followed by the player's health.
		int[] head = new int[SAVED_VARS.length + 1];
		for (int i = 0; i < SAVED_VARS.length; i++) {
			head[i] = gameVars[SAVED_VARS[i]];
		}
		head[SAVED_VARS.length] = health[0];
		int[][] arrays = savedArrays();
		int[][] parts = new int[arrays.length + 1][];
		parts[0] = head;
		// The arrays follow the head in savedArrays' order; writeRecord then writes every part as
		// one flat run of ints.
		System.arraycopy(arrays, 0, parts, 1, arrays.length);
		writeRecord(2, parts);
	}

	private int[][] savedArrays() {
		// This order and these lengths form the record layout that loadState reads back, so a
		// change here makes saves written before it read into the wrong arrays.
		return new int[][] { supplies, clockValues, containerItems, flagArray };
	}

	// erases everything stored; the options in use are stored again by the next saveOptions
	public void eraseSaves() {
		try {
			// Deleting the store removes both records at once; a failure, such as a store that
			// does not exist, is ignored.
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
		// With gameVars[108] at 99, the next game starts new, with its prologue.
		gameVars[108] = 99;
		flags[0] = 0;
	}

	private int[] readRecord(int id) {
		try {
			// Opening with true creates an empty store if there is none.
			RecordStore store = RecordStore.openRecordStore("save", true);
			try {
				// An id at or above the next record id was never added: in a fresh store the next
				// id is 1, so reading record 1 gives null.
				if (store.getNextRecordID() <= id) {
					return null;
				}
				byte[] data = store.getRecord(id);
				if (data == null) {
					return null;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// Four bytes per int, as writeRecord wrote them; a placeholder record added empty
				// holds no values.
				int[] values = new int[data.length / 4];
				for (int i = 0; i < values.length; i++) {
					values[i] = in.readInt();
				}
				return values;
			} finally {
				// The finally block closes the store on every path, including the early returns.
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private void writeRecord(int id, int[][] parts) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// DataOutputStream writes each int as four big-endian bytes, the form that readInt
			// reads back.
			DataOutputStream out = new DataOutputStream(bytes);
			for (int p = 0; p < parts.length; p++) {
				for (int i = 0; i < parts[p].length; i++) {
					out.writeInt(parts[p][i]);
				}
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			// record ids count from 1 and are never reused, so the empty ones before id come first
			while (store.getNextRecordID() <= id) {
				store.addRecord(null, 0, 0);
			}
			// setRecord replaces the whole record, so a shorter save leaves no old tail behind.
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			// A failed write is only printed; the game goes on with the record as it was before.
			System.out.println("save:" + e);
		}
	}

	private byte[] readResource(String name) {
		try {
			// getResourceAsStream returns null for a missing resource, which is passed on as null.
			InputStream in = getClass().getResourceAsStream("/" + name);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// ---- drawing into the back buffer ----

	public void paintBackground(Graphics g) {
		if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void clearScreen(int r, int g, int b) {
		// Packs the three channels into one RGB value: (255, 255, 255) gives 0xffffff.
		clearWithColor((r << 16) | (g << 8) | b);
	}

	public void clearWithColor(int rgb) {
		// The clip is reset first, so the clear covers the whole screen even after a drawing left
		// a panel clip set.
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, 176, 208);
	}

	public void setDrawColor(int rgb) {
		graphics.setColor(rgb);
	}

	public void fillRectBounds(int x1, int y1, int x2, int y2) {
		// Takes corners with the right and bottom edges exclusive: (0, 194, 176, 208) fills 176x14
		// px.
		graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	public void drawTile(int x, int y, Image[] set, int i) {
		// A frame that failed to load stays null and is skipped.
		if (set[i] != null) {
			graphics.drawImage(set[i], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// frame i of a set at (x, y) moved by its offsets from test.dat; frames past the set's end wrap
	private void drawFrame(Image[] set, int[][] offsets, int i, int x, int y) {
		// Wraps past the end: with 27 frames, index 29 draws frame 2.
		i %= set.length;
		drawTile(x + offsets[i][0], y + offsets[i][1], set, i);
	}

	public void setTextStyle(Font font, int colour, int spacing, int align) {
		textFont = font;
		textColour = colour;
		textSpacing = spacing;
		textAlign = align;
	}

	// safe: a missing text draws nothing
	public void drawTextSafe(int x, int y, String s) {
		if (s == null) {
			return;
		}
		graphics.setFont(textFont);
		graphics.setColor(textColour);
		// Centring subtracts half the string's width from x.
		graphics.drawString(s, textAlign == 1 ? x - textFont.stringWidth(s) / 2 : x, y, Graphics.TOP | Graphics.LEFT);
	}

	private int lineHeight() {
		// The vertical step between lines, used for layout and for the paging counts.
		return textFont.getHeight() + textSpacing;
	}

	// textLines from..from+count-1 downwards from y, as far as there are lines
	private void drawLines(int x, int y, int from, int count) {
		// Lines past the end of textLines are not drawn, so a short text simply stops early.
		for (int i = from; i < from + count && i < textLines.length; i++) {
			drawTextSafe(x, y + (i - from) * lineHeight(), textLines[i]);
		}
	}

	private void drawBox(int x1, int y1, int x2, int y2) {
		// A black fill with a white 1-px border inside the bounds; drawRect covers width + 1
		// pixels, hence the -1.
		setDrawColor(0);
		fillRectBounds(x1, y1, x2, y2);
		setDrawColor(0xffffff);
		graphics.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
	}

	// the labels of the left and right soft keys along the bottom edge
	private void drawSoftKeys(String left, String right) {
		setDrawColor(0);
		// The soft-key strip covers y 194..208 under everything else.
		fillRectBounds(0, 194, 176, 208);
		setTextStyle(SMALL_FONT_PLAIN, 0xffffff, 0, 0);
		drawTextSafe(2, 195, left);
		// The right label ends at x 174; an empty label has width 0 and draws nothing.
		drawTextSafe(174 - SMALL_FONT_PLAIN.stringWidth(right), 195, right);
	}

	// a panel with a title and a list of entries, the cursor's entry marked
	private void drawMenuPanel(String title, String[] entries, int cursor, int x, int right) {
		drawBox(x, areaTop, right, panelBottom);
		setTextStyle(smallFont, 0xffff00, 4, 0);
		drawTextSafe(x + 6, areaTop + 4, title);
		for (int i = 0; i < entries.length; i++) {
			// Entries start one line below the title: entry i sits at areaTop + 8 + (i + 1) *
			// lineHeight.
			int y = areaTop + 8 + (i + 1) * lineHeight();
			if (i == cursor) {
				// The cursor's highlight is filled before its text, so the text stays on top.
				setDrawColor(0x804000);
				fillRectBounds(x + 2, y - 2, right - 2, y + lineHeight() - 2);
			}
			setTextStyle(smallFont, 0xffffff, 4, 0);
			drawTextSafe(x + 10, y, entries[i]);
		}
	}

	// one more drop of blood a tick; the drops stay in the back buffer, so the screen slowly reddens
	public void drawBlood() {
		// State 76 is the title.
		if (nextState == 76) {
			// the title's own count: past 30 gameTick goes on to the main menu
			gameVars[31]++;
		}
		// x stays at least 4 px inside the panel's right edge, because a drop is 3 px wide.
		int x = panelX + random.nextInt(panelWidth - 4);
		// The 20-px margin keeps a drop of 4..19 px in height above the panel bottom.
		int y = areaTop + random.nextInt(panelBottom - areaTop - 20);
		setDrawColor(0xa00000);
		fillRectBounds(x, y, x + 3, y + 4 + random.nextInt(16));
	}

	// after a screen is drawn: the full clip again, and one tick off the shared wait gameVars[30]
	public void reset() {
		// Drawings that set a panel clip leave it set, so it is widened again here.
		graphics.setClip(0, 0, 176, 208);
		if (gameVars[30] > 0) {
			gameVars[30]--;
		}
	}

	// ---- timers and sound ----

	public void startTick(int ms, int oneShot) {
		// The main tick runs every ms milliseconds while it is not stopped.
		tickDelay = ms;
		tickOneShot = oneShot;
		tickStopped = false;
	}

	public void stopTick() {
		tickStopped = true;
	}

	public void startActionTimer(int ms, int oneShot) {
		actionInterval = ms;
		actionOneShot = oneShot;
		actionTimerStopped = false;
	}

	public void stopActionTimer() {
		actionTimerStopped = true;
	}

	public void sleepMillis(int ms) {
		try {
			// An interruption only ends the sleep early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// one second of play time in clockValues[0..2] (hours, minutes, seconds), counted in play only
	public void countPlayTime() {
		// Only state 4 counts, so menus and messages do not add to the time played.
		if (nextState != 4) {
			return;
		}
		// Carries over on 60: 0:59:59 becomes 1:00:00.
		if (++clockValues[2] == 60) {
			clockValues[2] = 0;
			if (++clockValues[1] == 60) {
				clockValues[1] = 0;
				clockValues[0]++;
			}
		}
	}

	// one second off clockValues[6..8] (hours, minutes, seconds); true once all are 0
	private boolean countDown() {
		// Borrows from the next larger unit: 1:00:00 becomes 0:59:59; at 0:00:00 nothing changes
		// and true is returned again.
		if (clockValues[8] > 0) {
			clockValues[8]--;
		} else if (clockValues[7] > 0) {
			clockValues[7]--;
			clockValues[8] = 59;
		} else if (clockValues[6] > 0) {
			clockValues[6]--;
			clockValues[7] = 59;
			clockValues[8] = 59;
		}
		return clockValues[6] + clockValues[7] + clockValues[8] == 0;
	}

	private String twoDigits(int n) {
		// Pads to two digits: 7 gives "07".
		return (n < 10 ? "0" : "") + n;
	}

	private String clockText(int from) {
		// clockText(0) is the time played and clockText(6) the watch or countdown, as hh:mm:ss.
		return twoDigits(clockValues[from]) + ":" + twoDigits(clockValues[from + 1]) + ":" + twoDigits(clockValues[from + 2]);
	}

	// Plays sound n (1 error, 2 confirm, 3 and 9 the loops of play and of the prologue) and arms the
	// event timer for its length, so that soundEnded, or for a loop playSound again, follows its end.
	// With the sound option (gameVars[88]) off nothing plays.
	public void playSound(int n) {
		if (gameVars[88] == 0 || sounds == null || sounds[n] == null) {
			return;
		}
		// The previous player is closed first, so only one sound plays at a time.
		stopSound();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[n]), "audio/x-wav");
			if (player != null) {
				// The cast relies on the subclass being a PlayerListener; any exception here drops
				// the player but still arms the timer below.
				player.addPlayerListener((PlayerListener) this);
				player.start();
			}
		} catch (Exception e) {
			player = null;
		}
		// Only the loops are remembered in gameVars[105], for soundEnded to start again.
		if (n == 3 || n == 9) {
			gameVars[105] = n;
		}
		// gameVars[106] is the sound now playing and gameVars[107] is 1 while it plays.
		gameVars[106] = n;
		gameVars[107] = 1;
		// a plain wav header: bytes per second at 28, data length at 40, little-endian
		eventInterval = (int) ((long) littleEndian(sounds[n], 40) * 1000 / littleEndian(sounds[n], 28));
		// One-shot, so the event timer fires once, at the sound's end.
		eventOneShot = 1;
		eventTimerStopped = false;
	}

	private int littleEndian(byte[] b, int at) {
		// Four little-endian bytes: 44 AC 00 00 read as 0xAC44 = 44100.
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	// the sound's time is up: it is freed, and the loop that an effect cut off plays on
	public void soundEnded() {
		stopSound();
		gameVars[106] = 0;
		if (gameVars[105] != 0) {
			// Starting the loop again also arms the event timer again for the loop's length.
			playSound(gameVars[105]);
		}
	}

	// stops and frees the sound playing: on pause, and when its player reports the end
	public void stopSound() {
		// The field is cleared before closing, so a second call finds nothing to close.
		Player p = player;
		player = null;
		gameVars[107] = 0;
		if (p != null) {
			p.removePlayerListener((PlayerListener) this);
			p.close();
		}
	}

	// stops the music for good: no loop to take up again, the event timer stopped
	public void stopMusic() {
		// Clearing gameVars[105] first keeps soundEnded from starting a loop again.
		gameVars[105] = 0;
		gameVars[106] = 0;
		eventTimerStopped = true;
		stopSound();
	}

	// ---- title, main menu and settings ----

	// to the main menu with the cursor on its first entry
	public void openMainMenu() {
		// gameVars[14] is the main menu's cursor.
		gameVars[14] = 0;
		returnToMainMenu();
	}

	// back to the main menu where it was left: the sound stops, and the main tick, which a connection
	// stops and state 59 slows down, runs again at its pace
	public void returnToMainMenu() {
		stopMusic();
		nextState = 77;
		// Restores the usual 30-ms pace that state 59 slows down.
		sleepTime = 30;
		startTick(sleepTime, 0);
	}

	public void drawMainMenu() {
		clearWithColor(16512);
		// The first entry's label depends on whether a save exists (gameVars[108] not 99).
		drawMenuPanel("异度空间", new String[] { gameVars[108] == 99 ? "开始游戏" : "继续游戏", "设置", "帮助", "正式版", "退出" },
				gameVars[14], panelX + 20, panelRight - 20);
		drawSoftKeys("确定", "返回");
	}

	// the settings (61); after a layout change the old, larger panel has to go as well
	public void enterSettings() {
		nextState = 61;
		clearWithColor(16512);
	}

	public void drawSettingsList() {
		// The cursor is gameVars[74]; the layout option, 0..2, is shown counted from 1.
		drawMenuPanel("设置", new String[] { "声音：" + (gameVars[88] == 1 ? "开" : "关"), "界面：" + (gameVars[110] + 1), "清除记录" },
				gameVars[74], panelX, panelRight);
		drawSoftKeys("确定", "返回");
	}

	// the back key on the title shows the information screen (79)
	public void showInfo() {
		nextState = 79;
	}

	public void updateInfoScreen() {
		showText("info");
		drawSoftKeys("", "返回");
	}

	// a whole-panel text on black, laid out anew, for the screens that show one fixed text
	private void showText(String key) {
		clearWithColor(0);
		setTextStyle(smallFont, 0xffffff, 2, 0);
		// A margin of 6 px on each side of the panel.
		layoutText(text(key), panelWidth - 12);
		drawLines(panelX + 6, areaTop + 4, 0, textLines.length);
	}

	// ---- texts ----

	// texts.txt holds "key=text" a line: t<id> item, weapon, file and page texts, m<id> messages,
	// and a few named ones; a missing key shows as itself
	private String text(String key) {
		// Loaded once, on the first use; a read failure leaves the table empty, so every key then
		// shows as itself.
		if (texts == null) {
			texts = new Hashtable();
			try {
				// A missing file gives null to the String constructor; the exception is caught
				// below.
				String all = new String(readResource("texts.txt"), "UTF-8");
				for (int start = 0, end; start < all.length(); start = end + 1) {
					// A last line without a newline ends at the end of the file.
					end = all.indexOf('\n', start);
					if (end < 0) {
						end = all.length();
					}
					// Lines with no '=' before their end, or with '=' as their first character,
					// are skipped.
					int equals = all.indexOf('=', start);
					if (equals > start && equals < end) {
						// The value is trimmed, which also drops a carriage return at the line's
						// end; the key is taken as written.
						texts.put(all.substring(start, equals), all.substring(equals + 1, end).trim());
					}
				}
			} catch (Exception e) {
				System.out.println("texts:" + e);
			}
		}
		String s = (String) texts.get(key);
		return s == null ? key : s;
	}

	// the part of a text before its first '|', the name that lists show
	private String firstLine(String s) {
		// Texts without a '|' are returned whole.
		int bar = s.indexOf('|');
		return bar < 0 ? s : s.substring(0, bar);
	}

	// Breaks s into textLines no wider than width px in the current font, after a space where the
	// line has one; a '|' breaks too. gameVars[4] counts the lines.
	private void layoutText(String s, int width) {
		Vector lines = new Vector();
		int start = 0;
		// i runs up to the length itself, so the last segment is always added, even when empty.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '|') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
			} else if (textFont.substringWidth(s, start, i - start + 1) > width) {
				// Breaks at the last space after start, dropping that space; with no space on the
				// line, it breaks before i, so character i begins the next line.
				int space = s.lastIndexOf(' ', i);
				int end = space > start ? space : i;
				lines.addElement(s.substring(start, end));
				start = space > start ? space + 1 : i;
			}
		}
		textLines = new String[lines.size()];
		lines.copyInto(textLines);
		// gameVars[4] holds the line count that drawMessage sizes its box by.
		gameVars[4] = textLines.length;
	}

	// lays out the whole-panel text of 27 (file gameVars[49]), 42/43 (page gameVars[70]), 44 (the
	// erase question) and 45 (erased). drawTextLines shows its lines one a tick (gameVars[69]), the
	// first being gameVars[34], gameVars[35] to a page.
	public void prepareTextPage() {
		setTextStyle(smallFont, 0xffffff, 2, 0);
		// 27 shows file gameVars[49], 44 and 45 their fixed texts, and the page states page
		// gameVars[70].
		layoutText(text(nextState == 27 ? "t" + gameVars[49] : nextState == 44 ? "erase" : nextState == 45 ? "erased" : "t" + gameVars[70]),
				panelWidth - 12);
		gameVars[34] = 0;
		gameVars[69] = 0;
		// The number of lines per page: a 168-px panel with a 14-px line step holds (168 - 8) / 14
		// = 11.
		gameVars[35] = (panelBottom - areaTop - 8) / lineHeight();
	}

	public void drawTextLines() {
		// The counter stops at the page size + 3; the first 3 ticks show nothing, then one more
		// line appears each tick.
		if (gameVars[69] < gameVars[35] + 3) {
			gameVars[69]++;
		}
		clearWithColor(0);
		setTextStyle(smallFont, 0xffffff, 2, 0);
		// With gameVars[69] at 5, two lines show, never more than one page.
		drawLines(panelX + 6, areaTop + 4, gameVars[34], Math.min(Math.max(gameVars[69] - 3, 0), gameVars[35]));
		// State 44 asks a yes/no question with keys 1 and 3.
		if (nextState == 44) {
			drawSoftKeys("1 是", "3 否");
		} else {
			drawSoftKeys("确定", nextState == 27 ? "返回" : "");
		}
		reset();
	}

	// the text pages gameVars[42]..gameVars[43] (43), one a confirm
	public void showPages() {
		nextState = 43;
		// Starts at the first of the pages.
		gameVars[70] = gameVars[42];
		prepareTextPage();
	}

	// ---- messages and monologues ----

	// lays out the monologue gameVars[44]; drawMonologue shows two lines from gameVars[45]
	public void prepareMonologue() {
		setTextStyle(smallFont, 0xffffff, 2, 0);
		// The monologue box leaves 16 px of margin in all.
		layoutText(text("m" + gameVars[44]), panelWidth - 16);
		gameVars[45] = 0;
		// A short wait of 2 ticks.
		gameVars[30] = 2;
		if (gameVars[44] == 32) {
			// the blood scene (19) after this monologue counts from 96 where item 64 makes it end
			// with a visitor at 111, and from 0 to its plain end at 15 otherwise
			gameVars[71] = flagArray[64] == 1 ? 96 : 0;
		}
	}

	public void drawMonologue() {
		setTextStyle(smallFont, 0xffffff, 2, 0);
		// The box is two lines tall, at the bottom of the panel.
		int top = panelBottom - 2 * lineHeight() - 12;
		drawBox(panelX + 2, top, panelRight - 2, panelBottom - 2);
		drawLines(panelX + 8, top + 4, gameVars[45], 2);
		reset();
	}

	// Lays out and draws a message box: the item just obtained (35), the save's success (22), the
	// answer to prompt 30 (29, its object's value gameVars[46]), else message gameVars[44]. The
	// timed boxes get their time here.
	public void drawMessageBox() {
		setTextStyle(smallFont, 0xffffff, 2, 1);
		// State 35 joins the word for obtained with the item's name, the first line of its text.
		String s = nextState == 35 ? text("obtained") + " " + firstLine(text("t" + gameVars[49]))
				: text(nextState == 22 ? "saved" : "m" + (nextState == 29 ? gameVars[46] : gameVars[44]));
		layoutText(s, panelWidth - 24);
		// Timed boxes stay for 40 ticks; box 23 waits 3 ticks before it takes confirm.
		if (timedBox()) {
			gameVars[30] = 40;
		} else if (nextState == 23) {
			gameVars[30] = 3;
		}
		drawMessage();
	}

	private void drawMessage() {
		setTextStyle(smallFont, 0xffffff, 2, 1);
		// Three lines at a 14-px step give h = 50, so the box spans centerY - 25 to centerY + 25.
		int h = gameVars[4] * lineHeight() + 8, top = centerY - h / 2;
		drawBox(panelX + 8, top, panelRight - 8, top + h);
		drawLines(centerX, top + 4, 0, gameVars[4]);
		// 21 and 30..32 are questions, answered with keys 1 and 3.
		boolean yesNo = nextState == 21 || nextState >= 30 && nextState <= 32;
		drawSoftKeys(yesNo ? "1 是" : "确定", yesNo ? "3 否" : "");
	}

	// the boxes of 20..23, 28..33 and 35, each tick: the timed ones (20, 28, 29, 33) close by
	// themselves when gameVars[30] runs below 0, which is also when 22 and 23 take confirm
	public void drawDialogLines() {
		drawMessage();
		// Counts down to -1 and stops there.
		if (gameVars[30] >= 0) {
			gameVars[30]--;
		}
		if (gameVars[30] < 0 && timedBox()) {
			resumePlay();
		}
	}

	private boolean timedBox() {
		return nextState == 20 || nextState == 28 || nextState == 29 || nextState == 33;
	}

	// ---- new game and play ----

	// a new run: the world's tables read, nothing found, no weapon, floor 1 room 1, the clock at 0
	public void initNewGame() {
		// Walks records of id, length and bytes: 68, 3, a, b, c makes tables[68] = {a, b, c}, and
		// the next record starts 5 bytes on. An id of 0, or reaching byte 318, ends the walk.
		for (int at = 0; at < 318 && tableData[at] != 0; at += 2 + tableData[at + 1]) {
			tables[tableData[at]] = new byte[tableData[at + 1]];
			System.arraycopy(tableData, at + 2, tables[tableData[at]], 0, tableData[at + 1]);
		}
		for (int i = 0; i < flagArray.length; i++) {
			flagArray[i] = 0;
		}
		for (int i = 0; i < 9; i++) {
			clockValues[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			supplies[i] = 0;
		}
		for (int i = 0; i < containerItems.length; i++) {
			// The first 8 bytes of table 41 are what the containers hold at the start.
			containerItems[i] = readTable(tables[41], i);
		}
		// Floor 1, room 1; gameVars[9] at -1 means no room yet, so enterRoom finds no door leading
		// back, and -1 in 114 and 103 means no weapon and no loaded slot.
		gameVars[111] = 1;
		gameVars[91] = 1;
		gameVars[9] = -1;
		gameVars[114] = -1;
		gameVars[102] = 0;
		gameVars[103] = -1;
		resetPlayer();
	}

	// the player's state for play: full health, standing and facing right, nothing pending
	public void resetPlayer() {
		health[0] = 100;
		actorActions[0] = 0;
		actionDelay[0] = 0;
		// Directions: 1 left, 2 right, 3 up, 4 down, as stepPlayer moves.
		directions[0] = 2;
		facing[0] = 2;
		gameVars[89] = 0;
	}

	// back to play; the room's background is drawn anew and the clock runs again
	public void resumePlay() {
		nextState = 4;
		redrawBackground = true;
		// The action timer runs at the clock's period, so the play time counts again.
		startActionTimer(gameVars[100], 0);
	}

	private int roomIndex(int floor, int number) {
		// A linear search through all rooms; when none matches, room index 0 is returned.
		for (int r = 0; r < 191; r++) {
			// The floor compares as a signed byte, the room number unsigned.
			if (roomData[r * 5] == floor && (roomData[r * 5 + 1] & 0xff) == number) {
				return r;
			}
		}
		return 0;
	}

	private int thing(int e, int field) {
		return thingData[e * 5 + field] & 0xff;
	}

	// the thing of this kind (0: any object) in the current room at cell, or -1; a found item is gone
	private int thingAt(int kind, int cell) {
		for (int e = 0; e < 210; e++) {
			int k = thing(e, 1);
			// A kind of 0 matches any object, a kind above 10; items whose flag is set count as
			// found and are passed over.
			if (thing(e, 0) == gameVars[9] && thing(e, 2) == cell && (k == kind || kind == 0 && k > 10)
					&& !(k == 2 && flagArray[thing(e, 3)] == 1)) {
				return e;
			}
		}
		return -1;
	}

	private int cellOf(int i) {
		// The cell under the feet: x 37, y 52 is row 3, column 2, cell 32.
		return actorY[i] / 15 * 10 + actorX[i] / 15;
	}

	private boolean isWall(int x, int y) {
		// Anything outside the 150x135 room counts as a wall, like a wall cell of the current
		// room's layout.
		return x < 0 || y < 0 || x >= 150 || y >= 135 || mapData[1][roomData[gameVars[9] * 5 + 4] * 90 + y / 15 * 10 + x / 15] != 0;
	}

	// actors move by their feet; a wall stops them
	private void moveActor(int i, int dx, int dy) {
		// A blocked step is refused whole; there is no sliding along the wall.
		if (!isWall(actorX[i] + dx, actorY[i] + dy)) {
			actorX[i] += dx;
			actorY[i] += dy;
		}
	}

	// Enters room gameVars[111]/gameVars[91]: its actors from the world, the player at the door
	// that leads back to the room he left, or else at his type's start place.
	public void enterRoom() {
		// The room being left is kept, to find the door that leads back to it.
		int from = gameVars[9];
		gameVars[9] = roomIndex(gameVars[111], gameVars[91]);
		// The player is type 126, so index 0 of tables 73 and 74 (type - 126) is his start place.
		actorTypes[0] = 126;
		actorFlags[0] |= 1;
		actorX[0] = readTable(tables[73], 0);
		actorY[0] = readTable(tables[74], 0);
		int n = 1;
		// The other actors are cleared, so no one from the previous room stays.
		for (int i = 1; i < 8; i++) {
			actorFlags[i] = 0;
		}
		for (int e = 0; e < 210; e++) {
			if (thing(e, 0) != gameVars[9]) {
				continue;
			}
			// Things stand at the bottom centre of their cell: cell 32 gives x 37, y 59.
			int x = thing(e, 2) % 10 * 15 + 7, y = thing(e, 2) / 10 * 15 + 14;
			// A door whose value is the room just left is where the player appears.
			if (thing(e, 1) == 1 && thing(e, 4) == from) {
				actorX[0] = x;
				actorY[0] = y;
			} else if (thing(e, 1) == 3 && n < 8) {
				actorTypes[n] = thing(e, 3);
				actorX[n] = x;
				actorY[n] = y;
				actorActions[n] = 1;
				actionDelay[n] = 0;
				health[n] = 30;
				actorFlags[n] = 1;
				n++;
			}
		}
		// The arrival cell is recorded, so updatePlay reacts only once the player leaves it;
		// arriving on a door does not lead straight back.
		gameVars[94] = cellOf(0);
		gameVars[92] = thingAt(0, gameVars[94]);
		resumePlay();
	}

	// the way to room index room, through the darkening of 7/8/9
	private void startDoor(int room) {
		// gameVars[8] holds the target room index, and gameVars[5] counts the darkening steps.
		gameVars[8] = room;
		gameVars[5] = 0;
		nextState = 7;
	}

	// the room after this one on the floor
	public void jumpNextRoom() {
		// If the next room number does not exist, roomIndex gives room 0.
		startDoor(roomIndex(gameVars[111], gameVars[91] + 1));
	}

	// yes to prompt 31: through to the room its object names
	public void toPromptRoom() {
		startDoor(gameVars[46]);
	}

	// a way to another room: the panel darkens (7), the room is entered (8), it shows (9), play goes on
	public void updateDoorway() {
		switch (nextState) {
		case 7:
			setDrawColor(0);
			// Black bands grow 15 px a tick from the top and the bottom, until the counter passes
			// 6.
			fillRectBounds(panelX, areaTop, panelRight, areaTop + gameVars[5] * 15);
			fillRectBounds(panelX, panelBottom - gameVars[5] * 15, panelRight, panelBottom);
			if (++gameVars[5] > 6) {
				nextState = 8;
			}
			break;
		case 8:
			// The room index is turned back into the floor and number that enterRoom reads.
			gameVars[111] = roomData[gameVars[8] * 5];
			gameVars[91] = roomData[gameVars[8] * 5 + 1] & 0xff;
			enterRoom();
			nextState = 9;
			gameVars[5] = 0;
			break;
		default:
			// State 9 shows the new room for 3 ticks before play resumes.
			drawSceneBackground();
			drawRoom();
			if (++gameVars[5] > 2) {
				resumePlay();
			}
			break;
		}
	}

	// States 5 and 6 open a game: 5 enters the room and the play music, 6 lets the player walk in.
	// Otherwise (play, and a monologue in 25) it is the player's step: a walk moves him 2 px a tick
	// and a run 4, and when actionDelay[0] runs out his action ends.
	public void stepPlayer() {
		if (nextState == 5) {
			enterRoom();
			nextState = 6;
			playSound(3);
			// Action 4 is a walk, here 6 ticks into the room.
			actorActions[0] = 4;
			actionDelay[0] = 6;
		}
		if (actorActions[0] == 4 || actorActions[0] == 5) {
			// Action 4 gives 2 px a tick and action 5 gives 4 px.
			int d = actorActions[0] * 2 - 6;
			moveActor(0, directions[0] == 1 ? -d : directions[0] == 2 ? d : 0, directions[0] == 3 ? -d : directions[0] == 4 ? d : 0);
		}
		// Counts down only while it is positive; reaching 0 ends the action.
		if (actionDelay[0] > 0 && --actionDelay[0] == 0) {
			switch (actorActions[0]) {
			case 16:
			case 17:
			case 18:
				// a blow lands at the end of its swing
				strike(gameVars[114]);
				actorActions[0] = 0;
				break;
			case 7:
			case 9:
			case 11:
				// after a shot the firearm is held ready again
				actorActions[0]--;
				break;
			case 6:
			case 8:
			case 10:
			case 27:
				// held ready, or knocked down until a key is pressed
				break;
			default:
				actorActions[0] = 0;
				break;
			}
		}
		// The walk-in (6) becomes play once its delay is over.
		if (nextState == 6 && actionDelay[0] == 0) {
			resumePlay();
		}
	}

	// The nearest living enemy in the player's facing direction, within the slot's reach and 10 px
	// of his line, takes its damage: it is hurt (3), or below 0 dies (12).
	private void strike(int slot) {
		if (slot < 0) {
			return;
		}
		// Starting at reach + 1 admits enemies up to exactly the reach.
		int best = -1, bestDistance = REACH[slot] + 1;
		for (int i = 1; i < 8; i++) {
			// Measures along the facing direction; enemies behind the player give negative values
			// and are skipped.
			int d = facing[0] == 1 ? actorX[0] - actorX[i] : actorX[i] - actorX[0];
			int dy = actorY[i] - actorY[0];
			// Only enemies that are present and not dying, in front, and within 10 px vertically
			// (dy * dy <= 100).
			if ((actorFlags[i] & 1) != 0 && health[i] >= 0 && d >= 0 && d < bestDistance && dy * dy <= 100) {
				best = i;
				bestDistance = d;
			}
		}
		if (best > 0) {
			health[best] -= DAMAGE[slot];
			// An enemy with 30 health hit by slot 4 (30) falls to 0 and is hurt; the next hit
			// brings it below 0 and it dies.
			actorActions[best] = health[best] < 0 ? 12 : 3;
			actionDelay[best] = health[best] < 0 ? 8 : 4;
		}
	}

	// Every tick of play: the player's step, the enemies walking at him (at half his pace) or
	// winding up a blow once in reach and recovered from the last, their timers, and what he
	// stands on: a door leads on, an object (gameVars[92]) waits for fire.
	public void updatePlay() {
		stepPlayer();
		for (int i = 1; i < 8; i++) {
			// Only enemies in their walking action (1) act here.
			if ((actorFlags[i] & 1) == 0 || actorActions[i] != 1) {
				continue;
			}
			int dx = actorX[0] - actorX[i], dy = actorY[0] - actorY[i];
			directions[i] = dx < 0 ? 1 : 2;
			// Within 14 px across and 8 px down or up, a recovered enemy (delay 0) winds up a blow
			// for 8 ticks; a dead player is not attacked.
			if (health[0] >= 0 && actionDelay[i] == 0 && dx * dx < 196 && dy * dy < 64) {
				actorActions[i] = 2;
				actionDelay[i] = 8;
			} else if (tickMod2 == 1) {
				moveActor(i, dx > 0 ? 1 : dx < 0 ? -1 : 0, 0);
				moveActor(i, 0, dy > 0 ? 1 : dy < 0 ? -1 : 0);
			}
		}
		updateEnemies();
		int cell = cellOf(0);
		// Only in play, not during the walk-in or the menus.
		if (cell != gameVars[94] && nextState == 4) {
			gameVars[94] = cell;
			gameVars[92] = thingAt(0, cell);
			int door = thingAt(1, cell);
			// Stepping onto a door leads to the room its value names.
			if (door >= 0) {
				startDoor(thing(door, 4));
			}
		}
	}

	// The enemies' actions run out: a blow lands if the player is still in reach and the enemy
	// walks 20 ticks before the next, a hurt enemy walks again, a dying one is gone.
	public void updateEnemies() {
		for (int i = 1; i < 8; i++) {
			// Skips enemies that are absent, idle, or whose delay has not yet run out.
			if ((actorFlags[i] & 1) == 0 || actionDelay[i] == 0 || --actionDelay[i] > 0) {
				continue;
			}
			if (actorActions[i] == 12) {
				// A dying enemy is removed when its delay ends.
				actorFlags[i] &= ~1;
				continue;
			}
			int dx = actorX[0] - actorX[i], dy = actorY[0] - actorY[i];
			// The blow lands if the player is within 16 px across and 10 px vertically, a little
			// more than the wind-up needs.
			if (actorActions[i] == 2 && health[0] >= 0 && dx * dx < 256 && dy * dy < 100) {
				hurtPlayer(10);
			}
			if (actorActions[i] == 2) {
				// After a blow the enemy walks, and updateEnemies keeps counting these 20 ticks
				// down before updatePlay lets it wind up again.
				actionDelay[i] = 20;
			}
			actorActions[i] = 1;
		}
	}

	// Below 0 health the player is dead: locked (15) until gameVars[89] runs out in gameOver. A blow
	// while he is already locked knocks him down (27, until a key), else it stuns him (15).
	private void hurtPlayer(int damage) {
		health[0] -= damage;
		if (health[0] < 0) {
			actorActions[0] = 15;
			actionDelay[0] = 0;
			// 30 ticks of death before the game-over.
			gameVars[89] = 30;
			return;
		}
		// Actions 15..27 count as already locked.
		actorActions[0] = actorActions[0] > 14 && actorActions[0] < 28 ? 27 : 15;
		actionDelay[0] = 6;
	}

	// the dead player's countdown ran out: the game-over screen (74) for 40 ticks
	public void gameOver() {
		nextState = 74;
		gameVars[56] = 40;
		stopMusic();
	}

	public void drawGameOver() {
		showText("gameover");
		gameVars[56]--;
	}

	// Readies weapon slot gameVars[114]: rounds left in the last firearm go back to its reserve, and
	// a firearm (3..5) loads what its magazine holds from supplies. Slot 5 takes its ready stance
	// (10) here; 3 and 4 take theirs when fire is pressed.
	public void readyWeapon() {
		// The rounds still loaded go back to the reserve of the slot they came from.
		if (gameVars[103] >= 3) {
			supplies[gameVars[103] - 3] += gameVars[102];
		}
		gameVars[102] = 0;
		gameVars[103] = gameVars[114];
		if (gameVars[114] >= 3) {
			int reserve = gameVars[114] - 3;
			// Slot 3 with 20 rounds in reserve loads 12 and leaves 8.
			gameVars[102] = Math.min(supplies[reserve], MAGAZINE[reserve]);
			supplies[reserve] -= gameVars[102];
			if (gameVars[114] == 5) {
				actorActions[0] = 10;
				actionDelay[0] = 3;
			}
		}
	}

	// one round fired from the slot's magazine
	public void fireRound() {
		// Fires from gameVars[102]; this method itself does not check that a round is left.
		gameVars[102]--;
		strike(gameVars[114]);
	}

	// the pause menu (18): resume, the sound option, quit
	public void openPause() {
		// gameVars[0] is the pause menu's cursor, which the in-game menu also uses.
		gameVars[0] = 0;
		nextState = 18;
	}

	public void drawPauseMenu() {
		drawMenuPanel("暂停", new String[] { "继续", "声音：" + (gameVars[88] == 1 ? "开" : "关"), "退出" }, gameVars[0], panelX + 20,
				panelRight - 20);
		drawSoftKeys("确定", "继续");
	}

	// the black around the panel, clear of what the screen before left
	public void drawSceneBackground() {
		clearWithColor(0);
	}

	// the room, its things and actors, and the HUD, into the back buffer; the pause key's label in play
	public void drawRoom() {
		// The room is centred in the panel: layout 0 gives ox = 13 and oy = 20 + (168 - 135) / 2 =
		// 36.
		int ox = panelX + (panelWidth - 150) / 2, oy = areaTop + (panelBottom - areaTop - 135) / 2;
		// Offset of this room's layout in both map planes.
		int layout = roomData[gameVars[9] * 5 + 4] * 90;
		if (nextState == 4) {
			drawSoftKeys("暂停", "");
		}
		// Clipped to the panel, so the room does not spill into the HUD or the soft-key strip.
		graphics.setClip(panelX, areaTop, panelWidth, panelBottom - areaTop);
		setDrawColor(0);
		fillRectBounds(panelX, areaTop, panelRight, panelBottom);
		for (int c = 0; c < 90; c++) {
			int x = ox + c % 10 * 15, y = oy + c / 10 * 15;
			drawTile(x, y, tileImages, mapData[0][layout + c] & 0xff);
			// Wall cells get a black 15-px outline.
			if (mapData[1][layout + c] != 0) {
				setDrawColor(0);
				graphics.drawRect(x, y, 14, 14);
			}
		}
		for (int e = 0; e < 210; e++) {
			int kind = thing(e, 1);
			// Skips other rooms, kind 0, actors (drawn below) and items already found.
			if (thing(e, 0) != gameVars[9] || kind == 0 || kind == 3 || kind == 2 && flagArray[thing(e, 3)] == 1) {
				continue;
			}
			int x = ox + thing(e, 2) % 10 * 15 + 7, y = oy + thing(e, 2) / 10 * 15 + 14;
			if (kind == 2) {
				// Items draw by their id, other things by their kind; both wrap through drawFrame.
				drawFrame(itemImages, itemOffsets, thing(e, 3), x, y);
			} else {
				drawFrame(objectImages, objectOffsets, kind, x, y);
			}
		}
		// Drawn from the last actor down, so the player (0) ends up on top.
		for (int i = 7; i >= 0; i--) {
			if ((actorFlags[i] & 1) == 0) {
				continue;
			}
			int x = ox + actorX[i], y = oy + actorY[i];
			if (i == 0) {
				drawPlayer(x, y);
			} else {
				// A walking enemy alternates frames 0 and 1; otherwise its action number is its
				// frame.
				drawFrame(zombieImages, zombieOffsets, actorActions[i] == 1 ? tickMod2 : actorActions[i], x, y);
				if (actorActions[i] == 3) {
					drawFrame(effectImages, effectOffsets, 1, x, y - 20);
				}
			}
		}
		graphics.setClip(0, 0, 176, 208);
		// the HUD above the panel: health, the weapon slot with its rounds, the med kits
		setDrawColor(0);
		fillRectBounds(0, 0, 176, areaTop);
		setDrawColor(0x404040);
		fillRectBounds(4, 4, 54, 10);
		setDrawColor(health[0] > 30 ? 0x00c000 : 0xc00000);
		// The bar is 50 px at 100 health: 60 health gives 30 px, and 30 or less turns it red.
		fillRectBounds(4, 4, 4 + Math.max(health[0], 0) / 2, 10);
		setTextStyle(SMALL_FONT_PLAIN, 0xffffff, 0, 0);
		// The weapon's name is the first line of text t69..t74.
		String weapon = gameVars[114] < 0 ? "" : firstLine(text("t" + (69 + gameVars[114])));
		if (gameVars[114] >= 3) {
			// Firearms add loaded/reserve, as in "9/12".
			weapon += " " + gameVars[102] + "/" + supplies[gameVars[114] - 3];
		}
		drawTextSafe(60, 1, weapon);
		drawTextSafe(150, 1, "+" + supplies[3]);
	}

	// the player by his weapon slot's set; bare-handed by the doctor frames, kept as pixels
	private void drawPlayer(int x, int y) {
		// Frame 0 standing, 1 or 2 walking, 3 for every other action.
		int f = actorActions[0] == 4 || actorActions[0] == 5 ? 1 + tickMod2 : actorActions[0] == 0 ? 0 : 3;
		switch (gameVars[114]) {
		case 0:
			drawFrame(doctorKnifeImages, doctorKnifeOffsets, f, x, y);
			break;
		case 1:
			drawFrame(doctorAxeImages, doctorAxeOffsets, f, x, y);
			break;
		case 2:
			drawFrame(doctorSwordImages, doctorSwordOffsets, f, x, y);
			break;
		case 3:
			drawFrame(doctorGunImages, doctorGunOffsets, f, x, y);
			break;
		case 4:
		case 5:
			drawFrame(doctorRifleImages, doctorRifleOffsets, f, x, y);
			break;
		default:
			// With no weapon (-1), the bare-handed pixels are drawn with their alpha.
			graphics.drawRGB(doctorPixels[f], 0, doctorWidths[f], x + doctorOffsets[f][0], y + doctorOffsets[f][1], doctorWidths[f],
					doctorHeights[f], true);
			break;
		}
		// Actions 7, 9 and 11 are the shots.
		if (actorActions[0] == 7 || actorActions[0] == 9 || actorActions[0] == 11) {
			// the muzzle's flash
			drawFrame(effectImages, effectOffsets, 0, x + (facing[0] == 1 ? -16 : 16), y - 14);
		}
	}

	// ---- objects and items ----

	// 5/fire on an item not yet found takes it and shows it (35)
	public int tryPickupItem() {
		// Looks only for items not yet found in the player's current cell.
		int e = thingAt(2, cellOf(0));
		if (e < 0) {
			return 0;
		}
		gameVars[49] = thing(e, 3);
		nextState = 35;
		drawMessageBox();
		// giveItem sets the item's flag, so thingAt and drawRoom pass it over from now on.
		giveItem(gameVars[49]);
		gameVars[30] = 2;
		return 1;
	}

	// Uses the object gameVars[92]: its kind is the screen it opens, its text that screen's message
	// (gameVars[44]), its value (gameVars[46]) what the screen needs.
	public void useObject() {
		// Expects gameVars[92] to hold the object the player stands on.
		int e = gameVars[92];
		gameVars[44] = thing(e, 3);
		gameVars[46] = thing(e, 4);
		// The object's kind becomes the next state.
		nextState = thing(e, 1);
		switch (nextState) {
		case 11:
			// the floor list up to entry value, the selection on this floor's entry
			gameVars[20] = 0;
			// The floor list runs from entry 0 up to the object's value.
			gameVars[21] = gameVars[46];
			gameVars[22] = 0;
			for (int i = 0; i <= gameVars[21]; i++) {
				// Table 68 has 3 bytes per entry (label, floor, room); the last entry on the
				// current floor becomes the selection.
				if (readTable(tables[68], i * 3 + 1) == gameVars[111]) {
					gameVars[22] = i;
				}
			}
			break;
		case 14:
			// the watch runs down from value seconds and shows them at once
			clockValues[6] = 0;
			// One second more, because drawWatch first counts one off: 90 becomes 91 = 1:31, shown
			// as 1:30.
			clockValues[7] = (gameVars[46] + 1) / 60;
			clockValues[8] = (gameVars[46] + 1) % 60;
			drawWatch();
			break;
		case 15:
			gameVars[23] = 0;
			for (int i = 24; i < 29; i++) {
				gameVars[i] = 0;
			}
			break;
		case 24:
		case 25:
		case 38:
			// a monologue's value is the item it gives at its end
			gameVars[48] = gameVars[46] > 0 ? 1 : 0;
			gameVars[49] = gameVars[46];
			if (nextState == 25) {
				prepareMonologue();
			} else if (nextState == 38) {
				drawMessageBox();
			}
			break;
		case 41:
			gameVars[10] = gameVars[46];
			drawMessageBox();
			break;
		case 46:
			// the roll: its lines one a confirm
			gameVars[78] = 0;
			gameVars[69] = 0;
			stopMusic();
			setTextStyle(smallFont, 0xffffff, 2, 1);
			layoutText(text("roll"), panelWidth - 12);
			break;
		case 60:
			clearScreen(255, 255, 255);
			break;
		case 64:
		case 67:
			onStart();
			break;
		case 34:
		case 69:
		case 71:
		case 73:
		case 80:
			break;
		default:
			drawMessageBox();
			break;
		}
	}

	// Gives item or file id (flagArray[id] = 1) with the confirm sound. Items 0..2 are rounds for
	// slots 3..5, item 3 a med kit.
	public void giveItem(int id) {
		// Items 0..2 add one magazine's worth: item 1 gives 6 rounds to slot 4's reserve.
		if (id < 3) {
			supplies[id] += MAGAZINE[id];
		} else if (id == 3) {
			supplies[3]++;
		}
		flagArray[id] = 1;
		playSound(2);
	}

	public void markFlag(int id) {
		flagArray[id] = 1;
	}

	public void setBit(int[] bits, int bit, int value) {
		if (value == 1) {
			// Word bit >> 5, bit bit & 31: bit 37 is word 1, bit 5; flags has a single word, bits
			// 0..31.
			bits[bit >> 5] |= 1 << (bit & 31);
		} else {
			bits[bit >> 5] &= ~(1 << (bit & 31));
		}
	}

	// A container opened (41): its item is given and shown (35); an empty one (item 5) shows the
	// message emptyText (23). Either box takes confirm once wait has run out.
	public void openContainer(int emptyText, int item, int wait) {
		// Item 5 stands for an empty container.
		if (item == 5) {
			gameVars[44] = emptyText;
			nextState = 23;
			drawMessageBox();
		} else {
			gameVars[49] = item;
			nextState = 35;
			drawMessageBox();
			giveItem(item);
		}
		// Set after drawMessageBox, so this wait replaces the one drawMessageBox set.
		gameVars[30] = wait;
	}

	// ---- in-game menu, map and lists ----

	// the scene, frozen, under the in-game menu and its screens; a walk stops
	public void enterMenu() {
		// Only a walk is stopped; other actions are kept as they are.
		if (actorActions[0] == 4 || actorActions[0] == 5) {
			actorActions[0] = 0;
			actionDelay[0] = 0;
		}
		drawRoom();
	}

	// back from a list to the in-game menu
	public void backToGameMenu() {
		nextState = 47;
		enterMenu();
	}

	// the in-game menu slides in from the panel's right edge (gameVars[12]) to 80 px wide
	public void updateGameMenu() {
		// Slides 16 px a tick to 80 px wide: from 176 in layout 0, 160, 144, 128, 112, then 96.
		if (gameVars[12] > panelRight - 80) {
			gameVars[12] = Math.max(gameVars[12] - 16, panelRight - 80);
		}
		drawMenuPanel("菜单", new String[] { "物品", "地图", "文件", "武器", "状态" }, gameVars[0], gameVars[12], panelRight);
		drawSoftKeys("确定", "返回");
	}

	// the map view (48) opens on the player's floor, unshifted
	public void openMap() {
		gameVars[95] = 0;
		gameVars[96] = 0;
		listFloorRooms();
	}

	// tables[48]: the rooms on floor gameVars[111], which the map draws
	public void listFloorRooms() {
		// Room indices are collected into a 191-byte buffer, then trimmed to the count found.
		byte[] rooms = new byte[191];
		int n = 0;
		for (int r = 0; r < 191; r++) {
			if (roomData[r * 5] == gameVars[111]) {
				// Stored as bytes and read back unsigned, so indices up to 190 survive.
				rooms[n++] = (byte) r;
			}
		}
		tables[48] = new byte[n];
		System.arraycopy(rooms, 0, tables[48], 0, n);
	}

	// each room at its map place (24x18 px a step), shifted by gameVars[95]/[96]; the player's room filled
	public void drawMap() {
		clearWithColor(0);
		graphics.setClip(panelX, areaTop, panelWidth, panelBottom - areaTop);
		for (int i = 0; i < tables[48].length; i++) {
			int r = readTable(tables[48], i);
			// Each map step is 24 px across and 18 px down, moved by the shift in gameVars[95] and
			// [96].
			int x = panelX + 10 + roomData[r * 5 + 2] * 24 + gameVars[95], y = areaTop + 24 + roomData[r * 5 + 3] * 18 + gameVars[96];
			setDrawColor(0x00c000);
			graphics.drawRect(x, y, 20, 14);
			// Compares only the room number, which is enough because the list holds this floor's
			// rooms.
			if ((roomData[r * 5 + 1] & 0xff) == gameVars[91]) {
				setDrawColor(0xc00000);
				fillRectBounds(x + 2, y + 2, x + 19, y + 13);
			}
		}
		graphics.setClip(0, 0, 176, 208);
		setTextStyle(smallFont, 0xffff00, 0, 0);
		drawTextSafe(panelX + 4, areaTop + 2, "地图  " + gameVars[111] + "F");
		drawSoftKeys("", "返回");
	}

	// A list window: the cursor gameVars[cursor] within first..last (first when outside), the rows
	// gameVars[top]..gameVars[top + 1] from the cursor on, gameVars[36] of them.
	private void listWindow(int cursor, int first, int last, int top) {
		setTextStyle(smallFont, 0xffffff, 4, 0);
		// The rows that fit in the panel, less one.
		gameVars[36] = (panelBottom - areaTop - 12) / lineHeight() - 1;
		// A cursor outside the list's range goes back to its first entry.
		if (gameVars[cursor] < first || gameVars[cursor] > last) {
			gameVars[cursor] = first;
		}
		// The window starts at the cursor; the slot after top holds the last row shown.
		gameVars[top] = gameVars[cursor];
		gameVars[top + 1] = gameVars[top] + gameVars[36] - 1;
	}

	// the status list (49): items 22..52
	public void openStatusList() {
		listWindow(1, 22, 52, 6);
	}

	// the files (51): 75..105
	public void openFileList() {
		listWindow(3, 75, 105, 38);
	}

	// the weapons (53): slots 69..74 and the med kits (75)
	public void openWeaponList() {
		listWindow(2, 69, 75, 40);
	}

	// the help list (62): 111..115, the cursor from gameVars[6]
	public void openHelpList() {
		// The help cursor starts where gameVars[6] was left.
		gameVars[1] = gameVars[6];
		listWindow(1, 111, 115, 6);
	}

	// Lays out the text of 50 (gameVars[1]), 52 (gameVars[3]), 54 (gameVars[2]), 63 (gameVars[1])
	// and the state of the game (55) for drawListScreen, from line gameVars[34].
	public void layoutDetailText() {
		setTextStyle(smallFont, 0xffffff, 4, 0);
		// The text id comes from the cursor slot of the list each state belongs to.
		int id = nextState == 52 ? gameVars[3] : nextState == 54 ? gameVars[2] : gameVars[1];
		// State 55 builds its text from the health and the play time.
		layoutText(nextState == 55 ? text("state") + "|" + health[0] + "  " + clockText(0) + "|" + text("quit") : text("t" + id),
				panelWidth - 12);
		gameVars[34] = 0;
		gameVars[35] = (panelBottom - areaTop - 12) / lineHeight() - 1;
	}

	// the lists 49, 51, 53 and 62, and the texts 50, 52, 54, 55 and 63
	public void drawListScreen() {
		drawBox(panelX, areaTop, panelRight, panelBottom);
		setTextStyle(smallFont, 0xffffff, 4, 0);
		// The id range of each list: 49 is 22..52, 51 is 75..105, 53 is 69..75, and help 111..115.
		int first = nextState == 49 ? 22 : nextState == 51 ? 75 : nextState == 53 ? 69 : 111;
		int last = nextState == 49 ? 52 : nextState == 51 ? 105 : nextState == 53 ? 75 : 115;
		int cursor = gameVars[nextState == 51 ? 3 : nextState == 53 ? 2 : 1];
		// The help list always starts from its first entry.
		int top = nextState == 62 ? first : gameVars[nextState == 51 ? 38 : nextState == 53 ? 40 : 6];
		if (nextState == 49 || nextState == 51 || nextState == 53 || nextState == 62) {
			for (int id = top; id <= last && id < top + gameVars[36]; id++) {
				int y = areaTop + 6 + (id - top) * lineHeight();
				// Entries not found show as unknown; help entries are always named.
				String s = flagArray[id] == 1 || nextState == 62 ? firstLine(text("t" + id)) : "？？？";
				if (nextState == 53 && id == 75) {
					// Row 75 of the weapons list shows the med kits.
					s = text("medkit") + " " + supplies[3];
				} else if (nextState == 53 && id >= 72 && flagArray[id] == 1) {
					// Found firearm slots 72..74 show their reserve, supplies[id - 72].
					s += " " + supplies[id - 72];
				}
				if (id == cursor) {
					setDrawColor(0x804000);
					fillRectBounds(panelX + 2, y - 2, panelRight - 2, y + lineHeight() - 2);
				}
				setTextStyle(smallFont, 0xffffff, 4, 0);
				drawTextSafe(panelX + 8, y, s);
			}
		} else {
			// The text screens show one page from gameVars[34].
			drawLines(panelX + 6, areaTop + 6, gameVars[34], gameVars[35]);
		}
		drawSoftKeys("确定", "返回");
	}

	// ---- puzzles ----

	// the floor list (11), the higher entries higher up, the selection gameVars[22] marked
	public void drawFloorList() {
		drawBox(centerX - 30, areaTop, centerX + 30, panelBottom);
		setTextStyle(smallFont, 0xffffff, 4, 1);
		// Entries go upward from the bottom, so entry gameVars[20] is the lowest.
		for (int i = gameVars[20]; i <= gameVars[21]; i++) {
			int y = panelBottom - 8 - (i - gameVars[20] + 1) * lineHeight();
			if (i == gameVars[22]) {
				setDrawColor(0x804000);
				fillRectBounds(centerX - 28, y - 2, centerX + 28, y + lineHeight() - 2);
			}
			setTextStyle(smallFont, 0xffffff, 4, 1);
			// The first byte of each table-68 entry is the floor's label.
			drawTextSafe(centerX, y, readTable(tables[68], i * 3) + "F");
		}
		drawSoftKeys("确定", "返回");
	}

	// the PIN (12): four digits gameVars[24..27] from 0, the cursor gameVars[23] on the first
	public void initPinEntry() {
		nextState = 12;
		gameVars[23] = 0;
		for (int i = 24; i < 28; i++) {
			gameVars[i] = 0;
		}
	}

	// a row of count digit boxes around the centre, the cursor's underlined
	private void drawDigits(int[] digits, int from, int count, int cursor) {
		drawBox(panelX + 8, centerY - 24, panelRight - 8, centerY + 24);
		setTextStyle(smallFont, 0xffffff, 0, 1);
		for (int i = 0; i < count; i++) {
			// Digits 18 px apart, centred: with 4 digits, x runs from centerX - 27 to centerX +
			// 27.
			int x = centerX + (i * 2 - count + 1) * 9;
			// -1 shows as an underscore, an empty pad slot.
			drawTextSafe(x, centerY - 8, digits[from + i] < 0 ? "_" : "" + digits[from + i]);
			if (i == cursor) {
				// The underline marks the cursor's digit.
				fillRectBounds(x - 4, centerY + 8, x + 5, centerY + 10);
			}
		}
	}

	public void drawPinEntry() {
		drawDigits(gameVars, 24, 4, gameVars[23]);
		drawSoftKeys("确定", "返回");
	}

	// the digit pad (13) for n digits: gameVars[51] counts those still to come; the pad is emptied
	public void openDigitalPad(int n) {
		nextState = 13;
		gameVars[51] = n;
		for (int i = 0; i < n; i++) {
			// Only the first n slots are emptied.
			digitBuffer[i] = -1;
		}
	}

	// the pad's seven slots in their order, slot 0 on the left; they fill from the right
	public void drawDigitalPad() {
		drawDigits(digitBuffer, 0, 7, gameVars[51] - 1);
		drawSoftKeys("确定", "返回");
	}

	// the five switches (15) gameVars[24..28], those that may move (flagArray[46..50]) framed, and
	// the confirm row under them, marked in 16
	public void drawSwitches() {
		drawBox(panelX + 8, centerY - 30, panelRight - 8, centerY + 30);
		for (int i = 0; i < 5; i++) {
			// Five switches 22 px apart, starting 50 px left of the centre.
			int x = centerX - 50 + i * 22;
			setDrawColor(gameVars[24 + i] == 1 ? 0x00c000 : 0x404040);
			fillRectBounds(x, centerY - 20, x + 12, centerY);
			// A white frame marks a switch whose flag in flagArray[46..50] is set.
			setDrawColor(flagArray[46 + i] == 1 ? 0xffffff : 0x808080);
			graphics.drawRect(x - 2, centerY - 22, 15, 23);
			if (nextState == 15 && i == gameVars[23]) {
				setDrawColor(0xffff00);
				fillRectBounds(x, centerY + 3, x + 12, centerY + 5);
			}
		}
		setTextStyle(smallFont, nextState == 16 ? 0xffff00 : 0x808080, 0, 1);
		drawTextSafe(centerX, centerY + 10, "确定");
		drawSoftKeys("确定", "返回");
	}

	// the watch (14) on the action timer: a second down, then its time
	public void drawWatch() {
		// The second is counted off before the time shows, so the first call after useObject shows
		// the time it set, less one second.
		countDown();
		drawBox(centerX - 40, centerY - 16, centerX + 40, centerY + 16);
		setTextStyle(smallFont, 0xffffff, 0, 1);
		drawTextSafe(centerX, centerY - 7, clockText(6));
		drawSoftKeys("确定", "返回");
	}

	// ---- intro, round start, endings and timed screens ----

	// the intro (75) after monologue 6: it takes confirm after 20 ticks
	public void startIntro() {
		nextState = 75;
		// gameVars[30] is the wait that reset counts down.
		gameVars[30] = 20;
	}

	public void updateIntro() {
		showText("intro");
		// The confirm label appears once the wait is over.
		drawSoftKeys(gameVars[30] > 0 ? "" : "确定", "");
		reset();
	}

	public void endIntro() {
		resumePlay();
	}

	// the round start (58) after monologue 97: its banner for 30 ticks
	public void startRoundBanner() {
		gameVars[30] = 30;
	}

	public void updateRoundStart() {
		setTextStyle(smallFont, 0xffff00, 0, 1);
		drawBox(panelX + 8, centerY - 12, panelRight - 8, centerY + 12);
		drawTextSafe(centerX, centerY - 6, text("round"));
		// Play resumes once the banner's wait reaches 0.
		if (gameVars[30] == 0) {
			resumePlay();
		}
	}

	// the roll (46): its first gameVars[78] + 1 lines, then the presses still wanted of the 20
	public void updateRoll() {
		clearWithColor(0);
		setTextStyle(smallFont, 0xffffff, 2, 1);
		drawLines(centerX, areaTop + 4, 0, gameVars[78] + 1);
		// After 9 advances, the count of presses still wanted (20 - gameVars[69]) shows as well.
		if (gameVars[78] >= 9) {
			drawTextSafe(centerX, panelBottom - lineHeight(), (20 - gameVars[69]) + "");
		}
		drawSoftKeys("确定", "");
	}

	public void advanceRoll() {
		gameVars[78]++;
		playSound(2);
	}

	// the roll is over: the five-second count (59) on black
	public void startCountdown() {
		clearWithColor(0);
	}

	// Once a tick, a second at 59's pace: clockValues[6..8] count down, their digits go to
	// digitBuffer and show. At 0 the ending (57) follows, with its 30-tick wait, at the usual pace.
	public void updateCountdown() {
		boolean over = countDown();
		// The loopCounter field serves as the index.
		for (loopCounter = 0; loopCounter < 3; loopCounter++) {
			// Splits each unit into tens and ones: 0:01:05 gives the digits 0 0 0 1 0 5.
			digitBuffer[loopCounter << 1] = clockValues[loopCounter + 6] / 10;
			digitBuffer[(loopCounter << 1) + 1] = clockValues[loopCounter + 6] % 10;
		}
		// A cursor of -1 underlines no digit.
		drawDigits(digitBuffer, 0, 6, -1);
		if (over) {
			nextState = 57;
			gameVars[30] = 30;
			// The countdown's slower pace ends.
			sleepTime = 30;
		}
	}

	public void updateEnding() {
		showText("ending");
		drawSoftKeys(gameVars[30] > 0 ? "" : "确定", "");
		reset();
	}

	// the clock screen (73): the time played
	public void updateClockScreen() {
		clearWithColor(0);
		setTextStyle(smallFont, 0xffffff, 0, 1);
		drawTextSafe(centerX, centerY - 20, text("clock"));
		drawTextSafe(centerX, centerY, clockText(0));
		drawSoftKeys("返回", "返回");
	}

	// ---- the trial's purchase ----

	// a purchase page (64, 65, 67) starts: the sound stops, and the main tick, which a connection
	// stops, runs again
	public void onStart() {
		stopMusic();
		// A connection stops the tick, so it is started again here.
		startTick(sleepTime, 0);
	}

	// Connects in the background to the purchase server (the setting purchase.server, host:port, or
	// the address given) and asks for the full version. gameVars[85] is the progress: 1 connected,
	// 2 asked, 3 answered, 4 closed; the end is 5 when the server answered (the trial build knows
	// no answer that unlocks it) and 6 when it could not be reached. A cancel (-1) ends it.
	public void onNotify(String host, int port) {
		// The purchase.server property, when set, takes the place of the host and port given.
		String setting = System.getProperty("purchase.server");
		final String address = "socket://" + (setting != null ? setting : host + ":" + port);
		// The state is taken now and sent in the request; later changes to nextState do not affect
		// it.
		final int point = nextState;
		// The connection runs on its own thread, so the game's tick goes on meanwhile.
		new Thread() {
			public void run() {
				StreamConnection connection = null;
				String answer = "";
				try {
					showProgress(0, "");
					connection = (StreamConnection) Connector.open(address);
					showProgress(1, "");
					OutputStream out = connection.openOutputStream();
					out.write(("BUY " + point + "\n").getBytes());
					out.flush();
					showProgress(2, "");
					InputStream in = connection.openInputStream();
					// Reads until a newline, the end of the stream (-1) or a zero byte.
					for (int c; (c = in.read()) > 0 && c != '\n';) {
						answer += (char) c;
					}
					showProgress(3, answer);
					in.close();
					out.close();
				} catch (Exception e) {
					// Any failure leaves the answer null, which gives the end step 6.
					answer = null;
				}
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
				// Step 4 reports the close, then the end step follows.
				showProgress(4, answer);
				showProgress(answer == null ? 6 : 5, answer);
			}
		}.start();
	}

	// the connection's step, unless it was cancelled, with its bar and words
	private synchronized void showProgress(int step, String answer) {
		// Synchronized on the canvas, so two calls never draw at once; after a cancel (-1),
		// nothing more is drawn.
		if (gameVars[85] < 0) {
			return;
		}
		gameVars[85] = step;
		clearWithColor(0);
		setDrawColor(0x404040);
		fillRectBounds(36, centerY, 140, centerY + 10);
		setDrawColor(0x09ac01);
		// 26 px a step, up to step 4: 104 px fills the bar from 36 to 140.
		fillRectBounds(36, centerY, 36 + Math.min(step, 4) * 26, centerY + 10);
		setTextStyle(smallFont, 0xffffff, 0, 1);
		drawTextSafe(centerX, centerY - 30, step < 5 ? "连接中…" : step == 5 ? "未付费：仍为试玩版" : "连接失败");
		// A null answer draws nothing.
		drawTextSafe(centerX, centerY + 20, answer);
		drawSoftKeys(step < 5 ? "" : "确定", "返回");
		// Called from the connection thread, so it asks for a repaint itself.
		repaint();
	}
}
