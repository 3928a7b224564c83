import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	static private  String storeName = "ssky";
	Font font;
	boolean active;
	int tileCols;
	int tileRows;
	byte screenMode;
	boolean inGame;
	boolean busy;
	int selection;
	int route;
	int[] values;
	int[] slotValues;
	int[] extraValues;
	int[] positions;
	int total;
	int[] params;
	int roll;
	int timer;
	String[] texts;
	Image[] cachedImages;
	Image[] backgroundImages;
	static final byte MAX_BYTE = (byte) 8;
	public static final int KEY_BACK = -4;
	public static final int KEY_FIRE = -5;
	int keyCode;
	int cursor;
	int screenWidth;
	int screenHeight;
	int gameMode;
	static final int MODE_TITLE = (byte) 4;
	static final int MODE_GAME = (byte) 9;
	int ticks;
	static boolean paused = false;
	private Thread thread;
	SoundManager sound;
	MoApp app;
	MainMenu mainMenu;
	Player2 game;
	DataTable table;
	int delay;
	boolean visible;
	Image[] icons;
	int loadStep;
	int loadPhase;
	boolean newGame;
	int stageId;
	int entryId;
	byte[] frameX;
	byte[] frameY;
	byte[] frameW;
	byte[] frameH;
	boolean loaded;
	int elapsed;
	boolean battleReady;
	int counter;
	boolean dirty;
	private boolean started;

	// Runs one loading step per call; loadStep advances until it reaches 100.
	public void loadResources() {
		// One tile more than fits, or two when the width is not a multiple of 16, so a partly
		// shown tile at each edge is still covered; 176 px gives 12 columns, 180 px gives 13.
		tileCols = screenWidth % 16 == 0 ? screenWidth / 16 + 1 : screenWidth / 16 + 2;
		tileRows = screenHeight % 16 == 0 ? screenHeight / 16 + 1 : screenHeight / 16 + 2;
		// Mode 5 shares the title load sequence and differs only at step 80.
		switch (gameMode) {
			case MODE_TITLE :
			case 5 :
				switch (loadStep) {
					case 0 :
						cachedImages = null;
						mainMenu = new MainMenu(this);
						setMenu(mainMenu);
						slotValues = new int[15];
						loadStep = 20;
						break;
					case 20 :
						sound.playMidi(0, 1);
						loadStep = 40;
						break;
					case 40 :
						loadImages(11, "title.ida", 0, 0);
						loadStep = 60;
						break;
					// Step 60 does no work and only moves the sequence on.
					case 60 :
						loadStep = 80;
						break;
					case 80 :
						sound.playLoop(-1);
						// In mode 5 the menu opens directly, with entry 1 preselected when any
						// save exists.
						if (gameMode == 5) {
							mainMenu.inMenu = true;
							if(hasAnySave())
								mainMenu.selected = 1;
						}
						loadPhase = 0;
						loadStep = 100;
						loaded = true;
						break;
				}
				break;
			case MODE_GAME :
				switch (loadStep) {
					case 0 :
						game = new Player2(this);
						setMenu(game);
						// Every per-slot table here holds 15 rows, so a slot index (index + 2 +
						// flagCount in steps 80 and 85) must stay below 15. The w, v, i and m
						// tables hold 8 rows and are indexed by the off argument of
						// loadPackedBytes.
						game.spriteFrames = new Image[15][];
						table.nullRows = new byte[15][];
						table.longRows = new byte[15][];
						table.sRows = new byte[15][];
						table.bRows = new byte[15][];
						table.jRows = new byte[15][];
						table.caseRows = new byte[15][];
						table.rRows = new byte[15][];
						table.forRows = new byte[15][];
						table.hRows = new byte[15][];
						table.newRows = new byte[15][];
						table.qRows = new byte[15][];
						table.ifRows = new byte[15][];
						table.wRows = new byte[8][];
						table.vRows = new byte[8][];
						table.iRows = new byte[8][];
						table.mRows = new byte[8][];
						// A new game loads only the base images and stage 0, then jumps straight
						// to step 100 and skips steps 10 to 95.
						if (newGame) {
							cachedImages = null;
							loadImages(10, "u/li.ida", 0, 0);
							counter = 0;
							loadPhase = 5;
							try {
								backgroundImages = new Image[1];
								backgroundImages[0] = Image.createImage("/img/bg.png");
							} catch (Exception e) {
							}
							game.setStage((byte) 0);
							loadStep = 100;
							break;
						}
						loadStep = 10;
						counter = 0;
						break;
					case 10 :
						// Each step asks the VM to collect garbage before it allocates, so memory
						// freed by the previous step can be reused.
						System.gc();
						if (backgroundImages != null) {
							backgroundImages = null;
						}
						game.initData();
						sound.loadBaseSounds();
						loadStep = 25;
						break;
					case 25 :
						System.gc();
						game.loadAssets();
						loadStep = 30;
						break;
					case 30 :
						System.gc();
						game.extraImages = new Image[3];
						// Slots 0 and 1 come from ce_0 as the base frame and frame 1; slot 2 is
						// the base frame of ce_1.
						for (int index = 0; index < 2; index++) {
							loadImageSheet(99, "e/ce_0.idb", index, index);
						}
						loadImageSheet(99, "e/ce_1.idb", 2, 0);
						loadStep = 35;
						break;
					case 35 :
						System.gc();
						loadImages(7, "u/mi.ida", 0, 0);
						loadImages(8, "u/pi.ida", 0, 0);
						loadStep = 40;
						break;
					case 40 :
						System.gc();
						cachedImages = null;
						game.attach(stageId);

						loadStep = 45;
						break;
					case 45 :
						System.gc();
						game.buildTables();
						loadStep = 50;
						break;
					case 50 :
						System.gc();
						game.itemImages = new Image[game.itemTypeCount];
						for (int index = 0; index < game.itemTypeCount; index++) {
							// A positive flag selects frame flag - 1 of the item's own sheet;
							// otherwise the item comes from tile.ida.
							if (game.itemFlags[index] > 0) {
								loadImageSheet(101, (new StringBuffer())
										.append(game.itemNames[index]).append(".idb")
										.toString(), index,
										game.itemFlags[index] - 1);
							} else {
								loadImages(3, "tile.ida", index,
										game.itemNames[index]);
							}
						}
						loadStep = 55;
						break;
					case 55 :
						System.gc();
						game.setScreen(stageId);
						loadStep = 60;
						break;
					case 60 :
						System.gc();
						game.buildBoards();
						roll = 85 + randomRange(0, 4);
						loadStep = 65;
						break;
					case 65 :
						System.gc();
						game.buildLayouts();
						loadStep = 67;
						break;
					case 67 :
						System.gc();
						game.setFlag(false);
						loadStep = 69;
						break;
					case 69 :
						System.gc();
						game.setup();
						loadStep = 70;
						break;
					case 70 :
						System.gc();
						sound.playMidi(route, game.sceneSounds);
						game.initDataFor(entryId);
						loadStep = 75;
						break;
					case 75 :
						System.gc();
						game.finishSetup();
						loadStep = 80;
						break;
					case 80 :
						System.gc();
						// Sprite slots start at 2; step 85 continues after the last slot used
						// here.
						for (int i = 0; i < table.flagCount; i++) {
							loadSpriteFrames(i + 2, table.aRows[i][0], table.aRows[i][4]);
						}
						loadStep = 85;
						break;
					case 85 :
						System.gc();
						for (int index = 0; index < table.slotCount; index++) {
							byte spriteId = table.oRows[index][0];
							byte spriteType = table.oRows[index][4];
							// Types 40 to 43 use shared sheets, and the sprite id minus the
							// sheet's base is the index inside it; for example id 63 of type 40 is
							// entry 3 of c/60.
							if (spriteType == 40) {
								loadPackedBytes(index + 2 + table.flagCount,
										"c/60.idc", 0);
								loadImages(18, "c/60.ida",
										index + 2 + table.flagCount, spriteId - 60);
							} else if (spriteType == 41) {
								loadPackedBytes(index + 2 + table.flagCount,
										"c/70.idc", 0);
								loadImages(18, "c/70.ida",
										index + 2 + table.flagCount, spriteId - 70);
							} else if (spriteType == 42) {
								loadPackedBytes(index + 2 + table.flagCount,
										"c/90.idc", 0);
								loadImages(18, "c/90.ida",
										index + 2 + table.flagCount, spriteId - 90);
							} else if (spriteType == 43) {
								loadPackedBytes(index + 2 + table.flagCount,
										"c/100.idc", 0);
								loadImages(18, "c/100.ida",
										index + 2 + table.flagCount, spriteId - 100);
							} else {
								loadSpriteFrames(index + 2 + table.flagCount, spriteId, spriteType);
							}
						}
						loadStep = 90;
						break;
					case 90 :
						System.gc();
						game.keyState = stageId;
						if (!newGame) {
							game.applyPlacement(game.mapInfo.mapX, game.mapInfo.mapY);
							game.refreshState();
							if (game.battleState != 3) {
								loadPhase = 5;
								if (route == 1 && game.selectedPage == 29
										&& stageId == 126) {
									game.exitFlag = true;
								}
								boolean warned = false;
								// The warning is raised at most once, when any unit is 10 or more
								// levels above the map level.
								for (int index = 0; index < game.unitCount; index++) {
									if (!warned
											&& game.units[index].level
													- game.mapInfo.level >= 10) {
										if (game.flags[0] != 1 && stageId != 130
												&& stageId != 145) {
											loadResource(0, 358 + route);
											warned = true;
										}
									}
								}
								game.setStage((byte) 1);
							} else {
								game.statsPanel.refresh();
							}
							if (game.needsSave) {
								game.refreshView();
							}
						} else {
							game.applyPlacement(game.mapInfo.mapX, game.mapInfo.mapY);
							newGame = false;
							screenMode = (byte) 1;
							inGame = true;
							// Route 0 starts on page 0 with value 0; any other route starts on
							// page 15 with value 29.
							if (route == 0) {
								game.selectedPage = 0;
								loadData(16, game.selectedPage, 0, 0);
								loadData(19, 0, 0, 0);
								game.statsPanel.value = 0;
								game.refreshState();
							} else {
								game.selectedPage = 15;
								loadData(16, game.selectedPage, 0, 0);
								loadData(19, 29, 0, 0);
								game.statsPanel.value = 29;
								game.refreshState();
							}
							sound.playLoop(-1);
							loadPhase = 5;
							game.setStage((byte) 3);
						}
						System.gc();
						loadStep = 95;
						break;
					case 95 :
						System.gc();
						battleReady = true;
						loadPhase = 0;
						loadStep = 100;
						loaded = true;
						break;
				}
				break;
		}
	}

	/**
	 * width is the target slot, height the sprite id and data the sprite type. Returns without
	 * loading when Player2.isExpired() is true. Types 40 and above load nothing.
	 */
	public void loadSpriteFrames(int width, int height, int data) {
		if (Player2.isExpired()) {
			return;
		} else if (data > -1) {
			// These ids, when data is 0, are split across two sheets _0 and _1, and both are
			// loaded at frame 0.
			if (data == 0 && (height == 24 || height == 26 || height == 27
					|| height == 30 || height == 31 || height == 32)) {
				game.spriteFrames[width] = new Image[2];
				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append("_0.idc")
								.toString(), 0);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append("_0.idb")
								.toString(), 0, 0);

				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append("_1.idc")
								.toString(), 1);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append("_1.idb")
								.toString(), 1, 0);
			} else if (data < 30) {
				// Types 0 to 29 use one sheet, and the type itself is the frame, where 0 means the
				// unpatched base image.
				game.spriteFrames[width] = new Image[1];
				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append(".idc")
								.toString(), 0);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append(".idb")
								.toString(), 0, data);
			} else if (data < 40) {
				// Types 30 to 39 use two sheets; the frame is data - 30 + (width - 50), so data 32
				// in slot 52 gives frame 4.
				game.spriteFrames[width] = new Image[2];
				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append("_0.idc")
								.toString(), 0);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append("_0.idb")
								.toString(), 0, data - 30 + (width - 50));

				this.loadPackedBytes(width, "c/"
						+ (new StringBuffer()).append(height).append("_1.idc")
								.toString(), 1);
				this.loadImageSheet(width, "c/"
						+ (new StringBuffer()).append(height).append("_1.idb")
								.toString(), 1, data - 30 + (width - 50));
			}
		} else {
			// A negative type loads the whole .ida file into the slot.
			this.loadImages(0, "c/"
					+ (new StringBuffer()).append(height).append(".ida")
							.toString(), width, 0);
		}
	}

	/**
	 * Reads four equal-length byte arrays from /img/<filePath>. data 0 fills the w/v/i/m rows at
	 * off. data 1 to 99 fills the group of four rows picked by off (0, 1 or 2) at row data. 100
	 * fills the f/e/else/d rows, and 101 fills frameX..frameH.
	 */
	public void loadPackedBytes(int data, String filePath, int off) {
		InputStream stream = null;
		if (Player2.isBlocked()) {
			return;
		}
		try {
			stream = Player2.openStream(this.getClass(),
					"/img/" + (new StringBuffer()).append(filePath).toString());
			byte[] header = new byte[4];
			// A single signed byte gives the count for all four arrays, so it must be 0 to 127; a
			// larger value reads as negative and the allocation throws.
			stream.read(header, 0, 1);

			// Slot 0 clears its old data before its rows are replaced.
			if (data == 0) {
				table.clearSlot(off);
				table.wRows[off] = new byte[header[0]];
				stream.read(table.wRows[off], 0, header[0]);
				table.vRows[off] = new byte[header[0]];
				stream.read(table.vRows[off], 0, header[0]);
				table.iRows[off] = new byte[header[0]];
				stream.read(table.iRows[off], 0, header[0]);
				table.mRows[off] = new byte[header[0]];
				stream.read(table.mRows[off], 0, header[0]);
			} else if (data < 100) {
				switch (off) {
					case 0 :
						table.nullRows[data] = new byte[header[0]];
						stream.read(table.nullRows[data], 0, header[0]);
						table.longRows[data] = new byte[header[0]];
						stream.read(table.longRows[data], 0, header[0]);
						table.sRows[data] = new byte[header[0]];
						stream.read(table.sRows[data], 0, header[0]);
						table.bRows[data] = new byte[header[0]];
						stream.read(table.bRows[data], 0, header[0]);
						break;
					case 1 :
						table.jRows[data] = new byte[header[0]];
						stream.read(table.jRows[data], 0, header[0]);
						table.caseRows[data] = new byte[header[0]];
						stream.read(table.caseRows[data], 0, header[0]);
						table.rRows[data] = new byte[header[0]];
						stream.read(table.rRows[data], 0, header[0]);
						table.forRows[data] = new byte[header[0]];
						stream.read(table.forRows[data], 0, header[0]);
						break;
					case 2 :
						table.hRows[data] = new byte[header[0]];
						stream.read(table.hRows[data], 0, header[0]);
						table.newRows[data] = new byte[header[0]];
						stream.read(table.newRows[data], 0, header[0]);
						table.qRows[data] = new byte[header[0]];
						stream.read(table.qRows[data], 0, header[0]);
						table.ifRows[data] = new byte[header[0]];
						stream.read(table.ifRows[data], 0, header[0]);
						break;
				}
			} else {
				switch (data) {
					case 100 :
						table.fRows[off] = new byte[header[0]];
						stream.read(table.fRows[off], 0, header[0]);
						table.eRows[off] = new byte[header[0]];
						stream.read(table.eRows[off], 0, header[0]);
						table.elseRows[off] = new byte[header[0]];
						stream.read(table.elseRows[off], 0, header[0]);
						table.dRows[off] = new byte[header[0]];
						stream.read(table.dRows[off], 0, header[0]);
						break;
					case 101 :
						frameX = new byte[header[0]];
						stream.read(frameX, 0, header[0]);
						frameY = new byte[header[0]];
						stream.read(frameY, 0, header[0]);
						frameW = new byte[header[0]];
						stream.read(frameW, 0, header[0]);
						frameH = new byte[header[0]];
						stream.read(frameH, 0, header[0]);
						break;
				}
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Decodes one image from /img/<filePath> into the array chosen by data. Below 99 it is
	 * spriteFrames[data], which must already be allocated. 99 selects extraImages, 100 a new
	 * one-element portrait array, and 101 itemImages. Frame 0 decodes the base image unchanged.
	 */
	public void loadImageSheet(int data, String filePath, int off0, int frame) {
		InputStream stream = null;
		Image[] images = null;
		if (Player2.isBlocked()) {
			return;
		}
		try {
			stream = Player2.openStream(this.getClass(),
					"/img/" + (new StringBuffer()).append(filePath).toString());
			byte[] header = new byte[4];
			byte[] chunk = null;
			// The file layout is a 4-byte length, then the base image bytes, then optionally a
			// chunk offset, a chunk size and the fixed-size frame chunks.
			stream.read(header, 0, 4);
			int length = ByteUtils.readInt(header, 0);
			byte[] imageData = new byte[length];
			stream.read(imageData, 0, length);

			if (data < 99) {
				images = game.spriteFrames[data];
			} else {
				switch (data) {
					case 99 :
						images = game.extraImages;
						break;
					case 100 :
						game.portraits[off0] = new Image[1];
						images = game.portraits[off0];
						break;
					case 101 :
						images = game.itemImages;
						break;
				}
			}
			// A frame above zero patches that frame's bytes into the base image data before decoding.
			if (frame > 0) {
				stream.read(header, 0, 4);
				int chunkOffset = ByteUtils.readInt(header, 0);
				stream.read(header, 0, 4);
				int chunkSize = ByteUtils.readInt(header, 0);
				// Frame chunks are stored back to back, so frame 3 with a 200-byte chunk skips 400
				// bytes.
				stream.skip(chunkSize * (frame - 1));
				chunk = new byte[chunkSize];
				stream.read(chunk, 0, chunkSize);
				System.arraycopy(chunk, 0, imageData, chunkOffset, chunk.length);
			}
			if (data < 100) {
				images[off0] = Image.createImage(imageData, 0, imageData.length);
			} else if (data == 100) {
				// A portrait always goes into element 0 of its own array, which is stored at
				// portraits[off0].
				images[0] = Image.createImage(imageData, 0, imageData.length);
			} else {
				images[off0] = Image.createImage(imageData, 0, imageData.length);
			}
			stream.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}
}
