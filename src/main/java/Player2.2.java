import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level canvas: holds map, hero, unit and effect state, reads map files and draws the static map
 * image.
 */
public class Player2 extends Canvas implements Callback, Runnable {
	int frameCounter;
	int keyState;
	int updateTick;
	int animMode;
	int cursorX;
	int cursorY;
	GameCanvas game;
	Image[][] spriteImages;
	Image[] hudImages;
	Image[] buttonImages;
	Image[] effectImages;
	byte[][] cachedFrames;
	byte[][] bodyData;
	Image mapImage;
	Image[] sprites;
	byte[] mapHeader;
	byte mapWidth;
	byte mapHeight;
	byte tileCount;
	byte[] tileMap;
	short[] tiles;
	byte[] tileData;
	int[] pointFlags;
	int[] pointOffsets;
	int[] pointIds;
	int drawOffsetX;
	int drawOffsetY;
	byte[] tileColumns;
	byte[] tileBoundaries;
	byte[] tileMetaC;
	byte[] tileMetaD;
	int pointCount;
	String mapName;
	int tileSize;
	int lastMusic;
	Image[] backBuffers;
	Graphics[] backGraphics;
	static final byte BORDER = 2;
	DataTable unitTable;
	int unitCount;
	Config[] enemies2;
	byte[][] tileMap2;
	byte[][] animData;
	int actionTimer;
	int current;
	boolean paused;
	boolean effectActive;
	Layout[] enemies;
	Layout[] heldSlots;
	int frameBudget;
	int slotCount;
	int cgCount;
	boolean[] blockedFlags;
	ScriptRunner menu;
	InventoryScreen menuScreen;
	static final byte MODE_STORY = 1;
	TimedNode player;
	TimedNode hoverAction;
	TimedNode focusTarget;
	Layout[] effects;
	int[] counters;
	String[] labels;
	int[] messageKinds;
	byte effectCount;
	static final byte STATE_IDLE = 0;
	int[] stats;
	int[] achievements;
	int[] cooldowns3;
	int[] delays;
	int[] equipment;
	int[] cooldowns2;
	int[] buffs;
	int[] buffTurns;
	int[] itemIds;
	int levelIndex;
	int phase;
	int baseDelay;
	int lastTurn;
	int moveRange;
	int level;
	int selectedMode;
	byte[] effectType;
	byte[] effectValue;
	byte[] counts;
	byte[] codes;
	byte[] flagBytes;
	byte[] equipped;
	byte[] cooldownBytes;
	byte selection;
	byte lastIndex;
	byte cursor;
	byte maxSlots;
	byte direction;
	byte columnCount;
	byte spawnState;
	byte modeFlag;
	boolean isPlaying;
	boolean disabled;
	boolean isPaused;
	byte hintMode;
	short effectId;
	int moveX;
	int delayTimer;
	int[] cooldowns;
	boolean running;
	String[][] labels2;
	boolean endTurn;
	int score;
	int[] effectCols;
	int[] effectRows;
	int[] effectLives;
	private int hashD;

	public void loadImages2() {
		int sw = 0;
		try {
			backBuffers = new Image[2];
			backGraphics = new Graphics[2];
			for (int i = 0; i < 2; i++) {
				// Each buffer is 16 pixels per view cell, e.g. 11 x 13 cells gives 176 x 208.
				backBuffers[i] = Image.createImage(16 * game.viewCols, 16 * game.viewRows);
				backGraphics[i] = backBuffers[i].getGraphics();
			}
			// Entries 5 and 7 stay null here; 7 is filled per map by resetLevel. Any failed load
			// skips every later entry.
			sprites = new Image[12];
			sprites[0] = Image.createImage("/img/dt.png");
			sprites[1] = Image.createImage("/img/mn.png");
			sprites[2] = Image.createImage("/img/u/s" + game.heroIndex + ".png");
			sprites[3] = Image.createImage("/img/u/p" + game.heroIndex + ".png");
			sprites[4] = Image.createImage("/img/u/s.png");
			sprites[6] = Image.createImage("/img/is.png");
			sprites[8] = Image.createImage("/img/u/sd0.png");
			sprites[9] = Image.createImage("/img/u/sd1.png");
			sprites[10] = Image.createImage("/img/u/sd2.png");
			sprites[11] = Image.createImage("/img/u/sd3.png");
			hudImages = new Image[9];
			buttonImages = new Image[13];
		} catch (Exception e) {
		}
	}

	public void resetLevel(int i) {
		int start = 0;
		effectId = -1;
		animMode = -1;
		cursorY = 0;
		cursorX = 0;
		isPaused = false;
		disabled = false;
		isPlaying = false;
		paused = false;
		effectActive = false;
		hintMode = 0;
		actionTimer = 0;
		delayTimer = 0;
		moveX = 0;
		for (int k = 0; k < 3; k++) {
			cooldowns[k] = 0;
		}
		for (int k = 0; k < 4; k++) {
			counters[k] = 0;
			messageKinds[k] = -1;
		}
		for (int k = 0; k < effectCount; k++) {
			effects[k].active = false;
		}
		for (int k = 0; k < slotCount; k++) {
			// Units of kinds 18 to 22 stay active across a level change; all others are cleared.
			if (enemies[k].active && enemies[k].kind != 18
					&& enemies[k].kind != 19 && enemies[k].kind != 20
					&& enemies[k].kind != 21 && enemies[k].kind != 22) {
				enemies[k].active = false;
			}
		}
		lastMusic = -1;
		// Old level data is released before the next map is read so both are never held at once.
		releaseLevelData();
		loadMapData(i);
		// Centre the map when it is smaller than the screen
		drawOffsetX = game.screenWidth - mapWidth * 16;
		if (drawOffsetX > 0) {
			drawOffsetX /= 2;
		} else {
			drawOffsetX = 0;
		}
		drawOffsetY = game.screenHeight - mapHeight * 16;
		if (drawOffsetY > 0) {
			drawOffsetY /= 2;
		} else {
			drawOffsetY = 0;
		}
		int unused = -1;
		// The track depends on mapHeader, so it must be picked after loadMapData.
		int t = pickMusicTrack();
		if (t > -1) {
			game.menuPanel.playTrack("/snd/B" + t + ".mid", -1);
		}
		if (game.mapId == 127) {
			effectCols = new int[4];
			effectRows = new int[4];
			effectLives = new int[4];
			effectLives[0] = 1;
			effectCols[0] = 21;
			effectRows[0] = 9;
			effectLives[1] = 1;
			effectCols[1] = 23;
			effectRows[1] = 17;
			effectLives[2] = 1;
			effectCols[2] = 14;
			effectRows[2] = 16;
			effectLives[3] = 1;
			effectCols[3] = 18;
			effectRows[3] = 19;
			try {
				// The old image is dropped before the new one loads so both do not use memory
				// together.
				sprites[7] = null;
				sprites[7] = Image.createImage("/img/e/Gu.png");
			} catch (IOException e) {
			}
		} else if (game.mapId == 63) {
			try {
				sprites[7] = null;
				sprites[7] = Image.createImage("/img/e/In.png");
			} catch (IOException e2) {
			}
		} else if (effectCols != null) {
			effectCols = null;
			effectRows = null;
			effectLives = null;
		}
	}

	private int pickMusicTrack() {
		byte track = -1;
		// mapHeader[0] from 1 to 3 names the track directly, with 1 played as 12; any other value
		// picks by mapHeader[1].
		if (mapHeader[0] <= 0 || mapHeader[0] >= 4) {
			if (mapHeader[1] == 1) {
				track = 6;
			} else if (mapHeader[1] == 3) {
				track = 6;
			} else if (mapHeader[1] == 2) {
				track = 6;
			} else if (mapHeader[1] == 0) {
				track = 6;
			} else if (mapHeader[1] == 6) {
				track = 9;
			} else if (mapHeader[1] == 7) {
				track = 9;
			} else if (mapHeader[1] == 5) {
				track = 6;
			} else if (mapHeader[1] == 4) {
				track = 6;
			}
			// Maps 130 and 145 override the choice, even when mapHeader[1] matched nothing.
			if (game.mapId == 130 || game.mapId == 145) {
				track = 12;
			}
		} else {
			track = mapHeader[0];
			if (mapHeader[0] == 1) {
				track = 12;
			}
		}
		// -1 means no music starts for this map.
		return track;
	}

	private void triggerAction(int action, boolean confirmed) {
		// Cleared first so an action outside 18 to 21, or a confirmed case that sets no key,
		// returns before loading.
		menu.lastKey = -1;
		switch (action) {
		case 18:
			if (game.heroIndex == 0) {
				if (confirmed) {
					break;
				} else {
					menu.lastKey = 1;
					break;
				}
			} else {
				menu.lastKey = 31;
				break;
			}
		case 19:
			menu.lastKey = 10;
			break;
		case 20:
			menu.lastKey = 47;
			break;
		case 21:
			if (game.heroIndex == 0) {
				if (confirmed) {
					break;
				} else {
					menu.lastKey = 26;
					break;
				}
			} else if (confirmed) {
				break;
			} else {
				menu.lastKey = 52;
				break;
			}
		}
		if (menu.lastKey < 0) {
			return;
		}
		// The unconfirmed variant uses the next entry, so action 19 loads 10 when confirmed and 11
		// otherwise.
		if (!confirmed) {
			menu.lastKey++;
		}
		game.loadData(19, menu.lastKey, 0, 1);
		// The hint is only set when loadData left entries in the runner: 1 for confirmed, 2 for
		// unconfirmed.
		if (menu.count > 0) {
			if (confirmed) {
				hintMode = 1;
			} else {
				hintMode = 2;
			}
		}
	}

	public void loadMapData(int i) {
		InputStream r = null;
		try {
			try {
				byte[] buffer = new byte[4];
				// Eight maps share one file: map 19 is read from m2.tmb and takes its name from
				// labels2[2][3].
				String resName = "/dat/m/m" + (i / 8) + ".tmb";
				Class cls = getClass();
				r = openResource(cls, resName);
				r.read(buffer, 0, 4);
				int mapCount = RecordStoreUtil.readInt(buffer, 0);
				r.read(buffer, 0, 4);
				int headerSize = RecordStoreUtil.readInt(buffer, 0);
				byte[] headers = new byte[headerSize * 4];
				r.read(headers, 0, headerSize * 4);
				// Maps in a file follow the header table; a map past the first mapCount + 1 is
				// reached by skipping the offset stored at (i - mapCount - 1) * 4, the others
				// start here.
				int idx = i - mapCount - 1;
				if (idx > -1) {
					r.skip(RecordStoreUtil.readInt(headers, idx * 4));
				}
				r.read(buffer, 0, 1);
				// The stored name is read only to step past it; the shown name comes from labels2.
				byte[] theNameBuffer = new byte[buffer[0]];
				r.read(theNameBuffer, 0, buffer[0]);
				mapName = labels2[i / 8][i % 8];
				r.read(mapHeader, 0, 3);
				// Four bytes: width, height, tile kind count and point count; all are signed, so
				// each must stay below 128.
				r.read(buffer, 0, 4);
				mapWidth = buffer[0];
				mapHeight = buffer[1];
				tileCount = buffer[2];
				tileColumns = new byte[tileCount];
				tileBoundaries = new byte[tileCount];
				tileMetaC = new byte[tileCount];
				tileMetaD = new byte[tileCount];
				r.read(tileColumns, 0, tileColumns.length);
				r.read(tileBoundaries, 0, tileBoundaries.length);
				r.read(tileMetaC, 0, tileMetaC.length);
				r.read(tileMetaD, 0, tileMetaD.length);
				// tileMap and tiles are allocated by initGame with 1600 entries, so width * height
				// may not exceed 1600 (a 40 x 40 map at most), and initGame must have run first.
				r.read(tileMap, 0, mapWidth * mapHeight);
				byte[] shortBuf = new byte[(mapWidth * mapHeight) * 2];
				// Each tile takes two bytes, so a 20 x 10 map reads 400 bytes here.
				r.read(shortBuf, 0, (mapWidth * mapHeight) * 2);
				for (int k = 0; k < mapWidth * mapHeight; k++) {
					tiles[k] = RecordStoreUtil.readShort(shortBuf, k * 2);
				}
				pointCount = buffer[3];
				// Each point has 3 bytes here, followed by three int tables of pointCount entries
				// each, read in the order ids, offsets, flags.
				tileData = new byte[pointCount * 3];
				r.read(tileData, 0, tileData.length);
				byte[] intBuf = new byte[pointCount * 4];
				r.read(intBuf, 0, intBuf.length);
				pointIds = new int[pointCount];
				for (int k = 0; k < pointCount; k++) {
					pointIds[k] = RecordStoreUtil.readInt(intBuf, k * 4);
				}
				r.read(intBuf, 0, intBuf.length);
				pointOffsets = new int[pointCount];
				for (int k = 0; k < pointCount; k++) {
					pointOffsets[k] = RecordStoreUtil.readInt(intBuf, k * 4);
				}
				r.read(intBuf, 0, intBuf.length);
				pointFlags = new int[pointCount];
				for (int k = 0; k < pointCount; k++) {
					pointFlags[k] = RecordStoreUtil.readInt(intBuf, k * 4);
				}
				// Two counts: the number of low and then of high object ids that follow.
				r.read(buffer, 0, 2);
				byte[] lowBuf = null;
				// Collecting before each allocation leaves the most heap for the object images
				// loaded from these lists.
				System.gc();
				lowBuf = new byte[buffer[0]];
				r.read(lowBuf, 0, lowBuf.length);
				for (int k = 0; k < buffer[0]; k++) {
					game.loadImages(14, "olow.ida", lowBuf[k], lowBuf[k]);
				}
				lowBuf = null;
				System.gc();
				lowBuf = new byte[buffer[1]];
				r.read(lowBuf, 0, lowBuf.length);
				for (int k = 0; k < buffer[1]; k++) {
					game.loadImages(15, "ohigh.ida", lowBuf[k], lowBuf[k]);
				}
				r.close();
				r = null;
				buffer = null;
				byte[] unused = null;
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Expects a unit tile of 330 or more; the unit's row, column 3, picks the icon column, and -1
	 * means the plain marker instead of an icon.
	 */
	public int getTileKind(short tile) {
		TimedNode node = null;
		if (tile >= 330) {
			node = enemies2[tile - 330];
		}
		switch (unitTable.oRows[node.index][3]) {
		case 1:
			return 1;
		case 2:
			return 3;
		case 3:
			return -1;
		case 4:
			return 4;
		case 5:
			return 10;
		case 10:
			return 0;
		default:
			return -1;
		}
	}

	public void renderMap() {
		int col = 0;
		int row = 0;
		int kind = -1;
		try {
			mapImage = null;
			mapImage = Image.createImage(game.cellSize * mapWidth,
					game.cellSize * mapHeight);
		} catch (Exception e) {
		}
		Image img = null;
		game.fillRectOn(0, 0, mapWidth * game.cellSize, mapHeight
				* game.cellSize, 3223601, mapImage.getGraphics());
		for (int idx = 0; idx < mapHeight; idx++) {
			for (int jdx = 0; jdx < mapWidth; jdx++) {
				short tile = tiles[(idx * mapWidth) + jdx];
				// Tile 255 and tiles 350 to 469 keep only the background fill.
				if (tile != 255 && (tile < 350 || tile >= 470)) {
					if (tile <= 249 && tile >= 229) {
						game.drawImageRegionOn(sprites[1], jdx * game.cellSize,
								idx * game.cellSize, 0 * game.cellSize, 0,
								game.cellSize, game.cellSize, mapImage
										.getGraphics());
					} else {
						game.drawImageRegionOn(sprites[1], jdx * game.cellSize,
								idx * game.cellSize, 5 * game.cellSize, 0,
								game.cellSize, game.cellSize, mapImage
										.getGraphics());
					}
				}
			}
		}
		// Unit tiles (330-349) of kind 3 become tile 250 unless mapId equals roundTimer
		for (int idx2 = 0; idx2 < mapHeight; idx2++) {
			for (int jdx2 = 0; jdx2 < mapWidth; jdx2++) {
				short tile2 = tiles[(idx2 * mapWidth) + jdx2];
				if (tile2 >= 330 && tile2 < 350) {
					TimedNode tnode = null;
					TimedNode node2 = enemies2[tile2 - 330];
					if (unitTable.oRows[node2.index][3] == 3
							&& game.mapId != game.roundTimer) {
						tile2 = 250;
						tiles[(idx2 * mapWidth) + jdx2] = tile2;
					}
					TimedNode unused = null;
				}
			}
		}
		for (int idx3 = 0; idx3 < mapHeight; idx3++) {
			for (int jdx3 = 0; jdx3 < mapWidth; jdx3++) {
				short tile3 = tiles[(idx3 * mapWidth) + jdx3];
				// After the previous pass, kind 3 units are already tile 250 and fall outside this
				// range.
				if (tile3 >= 330 && tile3 < 350) {
					TimedNode tnode2 = null;
					TimedNode node3 = enemies2[tile3 - 330];
					if (unitTable.oRows[node3.index][3] == 3
							&& game.mapId != game.roundTimer) {
						tile3 = 250;
						tiles[(idx3 * mapWidth) + jdx3] = tile3;
					}
					TimedNode unused2 = null;
					int tileKind = getTileKind(tile3);
					if (tileKind < 0) {
						game.drawImageRegionOn(sprites[1], jdx3 * game.cellSize,
								idx3 * game.cellSize, 2 * game.cellSize, 0,
								game.cellSize, game.cellSize, mapImage
										.getGraphics());
					} else {
						if (tileKind != 4) {
							// Icons are 11 pixels wide in one strip, so kind 3 starts at x 33;
							// they sit one cell up and left, one pixel lower.
							game.drawImageRegionOn(effectImages[9], (jdx3 - 1)
									* game.cellSize, (idx3 - 1)
									* game.cellSize + 1, 11 * tileKind, 0, 11,
									11, mapImage.getGraphics());
						}
						// Kind 4 uses its own image instead of the strip; kind 10 draws both the
						// strip column at x 110 and its extra image.
						if (tileKind == 4) {
							game.drawImageOn(effectImages[12], (jdx3 - 1)
									* game.cellSize, (idx3 - 1)
									* game.cellSize + 1, mapImage.getGraphics());
						}
						if (tileKind == 10) {
							game.drawImageOn(effectImages[13], (jdx3 - 1)
									* game.cellSize, (idx3 - 1)
									* game.cellSize + 1, mapImage.getGraphics());
						}
					}
				}
			}
		}
	}

	/**
	 * Checks all five equipment entries; -1 marks an empty one in a new game.
	 */
	public boolean containsSlot(int n) {
		int unused = 0;
		for (int idx = 0; idx < 5; idx++) {
			if (equipment[idx] == n) {
				return true;
			}
		}
		return false;
	}

	public void initGame() {
		int i = 0;
		int j = 0;
		player = new TimedNode();
		player.offsetX = 490;
		player.kind = 2;
		TimedNode tnode = player;
		player.duration = 100;
		tnode.elapsed = 100;
		player.index = 0;
		spriteImages[0] = new Image[4];
		menu = new ScriptRunner(this);
		menuScreen = new InventoryScreen(game, this);
		menuScreen.loadImageSets();
		focusTarget = null;
		hoverAction = null;
		counters = new int[4];
		labels = new String[4];
		messageKinds = new int[4];
		cooldowns = new int[3];
		stats = new int[15];
		game.allocateStats();
		equipment = new int[5];
		buffs = new int[2];
		buffTurns = new int[2];
		cooldowns3 = new int[28];
		delays = new int[28];
		achievements = new int[28];
		effectValue = new byte[maxSlots];
		effectType = new byte[maxSlots];
		counts = new byte[maxSlots];
		cooldownBytes = new byte[maxSlots];
		codes = new byte[4];
		itemIds = new int[26];
		equipped = new byte[5];
		game.ids = new byte[4];
		game.values = new int[4];
		game.extras = new int[4];
		game.loadData(17, 0, 0, 0);
		enemies = new Layout[slotCount];
		for (int idx = 0; idx < slotCount; idx++) {
			enemies[idx] = new Layout();
			enemies[idx].active = false;
			enemies[idx].gridSize = 0;
		}
		heldSlots = new Layout[5];
		for (int idx2 = 0; idx2 < 5; idx2++) {
			heldSlots[idx2] = null;
		}
		cooldowns2 = new int[12];
		for (int idx3 = 0; idx3 < 12; idx3++) {
			cooldowns2[idx3] = -1;
		}
		game.loadData(3, 0, 0, 0);
		// These three arrays are sized by cgCount as it stands after loadData(3).
		blockedFlags = new boolean[cgCount];
		cachedFrames = new byte[cgCount][];
		bodyData = new byte[cgCount][];
		// A save is loaded when music is off or a save slot is chosen; otherwise a new game starts
		// from defaults.
		if (!game.musicOn || game.saveSlot != 0) {
			game.loadPlayerData();
			game.loadBattleState(0);
			if (game.heroIndex == 0) {
				endTurn = true;
			}
			if (lastIndex < 30) {
				game.loadData(16, lastIndex, 0, 0);
			}
		} else {
			game.resetArrays();
			for (int idx4 = 0; idx4 < 5; idx4++) {
				game.counters[idx4] = -1;
				game.skillFlags[idx4] = 0;
				game.cellValues[idx4] = 0;
				// -1 marks an empty slot; slots 0, 3 and 4 are set to 0 further down.
				equipment[idx4] = -1;
			}
			for (int idx5 = 0; idx5 < 2; idx5++) {
				buffs[idx5] = -1;
				buffTurns[idx5] = 0;
			}
			for (int idx6 = 0; idx6 < 4; idx6++) {
				game.ids[idx6] = 1;
				game.values[idx6] = 0;
				game.extras[idx6] = 0;
			}
			for (int idx7 = 0; idx7 < 28; idx7++) {
				delays[idx7] = 0;
				cooldowns3[idx7] = 0;
				achievements[idx7] = 0;
			}
			grantStartItem(0);
			grantStartItem(6);
			grantStartItem(7);
			grantStartItem(16);
			grantStartItem(22);
			for (int idx8 = 0; idx8 < game.itemCapacity; idx8++) {
				game.itemIds[idx8] = -1;
				game.enemyTypes[idx8] = 0;
				game.enemyLevels[idx8] = 0;
			}
			for (int idx9 = 0; idx9 < game.altItemCapacity; idx9++) {
				game.altItemIds[idx9] = -1;
				game.entryFlags[idx9] = 0;
			}
			// Only five entries are set, so maxSlots must be at least 5.
			for (int idx10 = 0; idx10 < 5; idx10++) {
				effectValue[idx10] = -1;
				effectType[idx10] = -1;
			}
			for (int idx11 = 0; idx11 < 5; idx11++) {
				equipped[idx11] = 0;
			}
			levelIndex = 0;
			phase = 0;
			cursor = 0;
			lastIndex = -1;
			selection = 0;
			selectedMode = -1;
			level = -1;
			modeFlag = 0;
			spawnState = 0;
			columnCount = 0;
			direction = 0;
			loadStats(true);
			game.gold = 10000;
			// The new game starts with effect 2 for 10 turns and effect 10 for 5 turns.
			buffs[0] = 2;
			buffTurns[0] = 10;
			buffs[1] = 10;
			buffTurns[1] = 5;
			equipment[0] = 0;
			equipment[3] = 0;
			equipment[4] = 0;
			if (game.heroIndex == 0) {
				endTurn = true;
			}
			if (game.fastMode) {
				game.gold = 10030000;
				// Fills 21 item and 5 alternate entries, so itemCapacity must be at least 21 and
				// altItemCapacity at least 5.
				int idx12 = 0;
				game.itemIds[idx12] = 149;
				game.enemyTypes[idx12] = 99;
				int idx13 = idx12 + 1;
				game.itemIds[idx13] = 150;
				game.enemyTypes[idx13] = 99;
				int idx14 = idx13 + 1;
				game.itemIds[idx14] = 157;
				game.enemyTypes[idx14] = 99;
				int idx15 = idx14 + 1;
				game.itemIds[idx15] = 158;
				game.enemyTypes[idx15] = 99;
				int idx16 = idx15 + 1;
				game.itemIds[idx16] = 3;
				game.enemyTypes[idx16] = 30;
				int idx17 = idx16 + 1;
				game.itemIds[idx17] = 11;
				game.enemyTypes[idx17] = 30;
				int idx18 = idx17 + 1;
				game.itemIds[idx18] = 30;
				game.enemyTypes[idx18] = 30;
				int idx19 = idx18 + 1;
				// Ids depend on the hero: hero 1 gets 54 here and 56 below.
				game.itemIds[idx19] = 36 + (game.heroIndex * 18);
				game.enemyTypes[idx19] = 30;
				int idx20 = idx19 + 1;
				game.itemIds[idx20] = 38 + (game.heroIndex * 18);
				game.enemyTypes[idx20] = 15;
				int idx21 = idx20 + 1;
				game.itemIds[idx21] = 72;
				game.enemyTypes[idx21] = 1;
				int idx22 = idx21 + 1;
				game.itemIds[idx22] = 92;
				game.enemyTypes[idx22] = 1;
				int idx23 = idx22 + 1;
				game.itemIds[idx23] = 112;
				game.enemyTypes[idx23] = 1;
				int idx24 = idx23 + 1;
				game.itemIds[idx24] = 149;
				game.enemyTypes[idx24] = 10;
				int idx25 = idx24 + 1;
				game.itemIds[idx25] = 150;
				game.enemyTypes[idx25] = 10;
				int idx26 = idx25 + 1;
				game.itemIds[idx26] = 155;
				game.enemyTypes[idx26] = 10;
				int idx27 = idx26 + 1;
				game.itemIds[idx27] = 159;
				game.enemyTypes[idx27] = 50;
				int idx28 = idx27 + 1;
				game.itemIds[idx28] = 180;
				game.enemyTypes[idx28] = 10;
				int idx29 = idx28 + 1;
				game.itemIds[idx29] = 181;
				game.enemyTypes[idx29] = 10;
				int idx30 = idx29 + 1;
				game.itemIds[idx30] = 182;
				game.enemyTypes[idx30] = 1;
				int idx31 = idx30 + 1;
				game.itemIds[idx31] = 183;
				game.enemyTypes[idx31] = 99;
				int idx32 = idx31 + 1;
				game.itemIds[idx32] = 184;
				game.enemyTypes[idx32] = 1;
				int idx33 = idx32 + 1;
				game.itemIds[idx33] = 185;
				game.enemyTypes[idx33] = 1;
				int idx34 = 0;
				game.altItemIds[idx34] = 133;
				game.entryFlags[idx34] = 20;
				int idx35 = idx34 + 1;
				game.altItemIds[idx35] = 137;
				game.entryFlags[idx35] = 20;
				int idx36 = idx35 + 1;
				game.altItemIds[idx36] = 138;
				game.entryFlags[idx36] = 20;
				int idx37 = idx36 + 1;
				game.altItemIds[idx37] = 139;
				game.entryFlags[idx37] = 20;
				int idx38 = idx37 + 1;
				game.altItemIds[idx38] = 143;
				game.entryFlags[idx38] = 20;
				int idx39 = idx38 + 1;
			} else if (game.discounted) {
			}
			setupStartState();
		}
		for (int idx40 = 0; idx40 < 4; idx40++) {
			hasSlot(idx40, 0, true, 0);
		}
		game.saveVersion = 0;
		game.checksum = 0;
		if (game.discounted || !game.musicOn) {
			onSelectAction();
			onSelectTurn();
		}
		tileMap2 = new byte[40][];
		animData = new byte[40][];
		unitTable.scratchBuffer[0] = 0;
		unitTable.scratchBuffer[1] = 20;
		for (int idx41 = 0; idx41 < 5; idx41++) {
			loadResource(-2, "h/" + game.heroIndex + "_" + idx41 + ".ani", idx41, 0);
		}
		loadResource(-2, "h/" + game.heroIndex + "_19.ani", 19, 0);
		moveRange = 7;
		baseDelay = 0;
		lastTurn = 0;
		player.step = 2;
		// With a step of 2 this is 8.
		tileSize = 16 / player.step;
		flagBytes = new byte[2];
		flagBytes[0] = 0;
		flagBytes[1] = 0;
		effects = new Layout[effectCount];
		for (int idx42 = 0; idx42 < effectCount; idx42++) {
			effects[idx42] = new Layout();
			effects[idx42].active = false;
		}
		initEnemies();
		loadAnimations();
		unitTable.scratchBuffer[2] = unitTable.scratchBuffer[1];
		// With scratchBuffer[1] still 20 this gives 22.
		unitTable.scratchBuffer[2] += 2;
		stopCountdown(true);
		// Allocated last, so loadMapData can only run after initGame.
		tileMap = new byte[1600];
		tiles = new short[1600];
	}
}
