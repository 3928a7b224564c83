import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Player2 extends Canvas implements Callback, Runnable {
	int frame;
	boolean debugOn;
	static final byte LAYER_COUNT2 = 5;
	GameCanvas game;
	Image[] bonusImages;
	byte[] tileData;
	static final byte BORDER = 2;
	static final short fullValue = 255;
	Layout[] enemies;
	ScriptRunner menu;
	TimedNode player;
	int count;
	int[] achievements;
	int[] cooldowns3;
	int[] delays;
	int[] equipment;
	int[] cooldowns2;
	int KEY_FIRE;
	byte[] effectType;
	byte[] effectValue;
	byte[] counts;
	byte[] flags;
	byte[] equipped;
	byte[] cooldownBytes;
	byte selection;
	byte lastIndex;
	byte cursor;
	byte itemCount;
	byte auxByte;
	int[][] tileLookup;
	boolean countdownActive;
	int countdown;
	short effectId;
	boolean confirm;
	boolean alertActive;
	int score;
	int lastPieceType;
	private static String[] encStrings;
	private static byte[] data;
	private int decodeIndex = 0;
	private int blockSize;
	private long totalTime;
	private static long elapsed;
	private static MIDlet midlet;
	private Image logo;
	private byte magic = 2;
	private final byte[] sbox = new byte[256];
	private int sboxI;
	private int sboxJ;
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	private long byteCount;
	private int bufferLen;
	private byte[] block;
	private int[] words;
	private static int authLevel;
	private static long expected1 = 19545;
	private static int expected4 = -588453484;
	private static int expected12 = 456141970;

	public void openScreen(int tileX, int tileY) {
		game.menuPanel.selectedSlot();
		game.bgTileX = tileX;
		game.bgTileY = tileY;
		game.startState(40);
	}

	public void openScreenWithState(int tileX, int slot, int sub) {
		game.menuPanel.selectedSlot();
		game.bgTileX = tileX;
		player.selectedSlot = slot;
		player.subSlot = sub;
		game.finished = false;
		game.startState(40);
	}

	public void openScreenWithMode(int tileX, int slot, int sub, byte mode) {
		player.portraitImages = mode;
		this.openScreenWithState(tileX, slot, sub);
	}

	private void handleDebugKey(int key) {
		int index = 0;
		switch (key) {
			// Key codes are MIDP's '#' (35), '*' (42) and '0'..'9' (48..57).
			case 35:
				this.useSkillSlot(4);
				break;
			case 42:
				this.resetGame();
				break;
			case 48:
				// Raises an existing item 159 to type 99, or otherwise puts it in the first empty
				// (-1) slot.
				for (int i = 0; i < game.enemyCount; ++i) {
					if (game.itemIds[i] == 159) {
						if (game.enemyTypes[i] >= 99) continue;
						game.enemyTypes[i] = 99;
						break;
					}
					if (game.itemIds[i] != -1) continue;
					game.itemIds[i] = 159;
					game.enemyTypes[i] = 99;
					break;
				}
				break;
			case 49:
				this.refreshAll();
				break;
			case 50:
				this.debugOn = !this.debugOn;
				break;
			case 51:
				for (index = 0; index < 5; ++index) {
					if (this.cooldowns2[index] <= 0) continue;
					this.cooldowns2[index] = 0;
				}
				break;
			case 52:
				game.isBusy = true;
				break;
			case 53:
				game.active2 = !game.active2;
				break;
			case 54:
				game.showBottomBar = !game.showBottomBar;
				break;
			case 55:
				for (index = 0; index < 28; ++index) {
					this.cooldowns3[index] = 0;
				}
				break;
			case 56:
				for (index = 0; index < 28; ++index) {
					this.applyItem(index);
				}
				break;
			case 57:
				for (index = 0; index < 28; ++index) {
					// Only positive counters are bumped, and their delays are cleared.
					if (this.achievements[index] <= 0) continue;
					int[] counters = this.achievements;
					int slot = index;
					counters[slot] = counters[slot] + 1;
					this.delays[index] = 0;
				}
		}
	}

	/**
	 * Indexes above 149 map to -1; negative values pass through unchanged.
	 */
	private int clampIndex(int index) {
		if (index > 149) {
			return -1;
		}
		return index;
	}

	public void resetGame() {
		game.bgFrame = 1;
		game.sceneId = player.startDelay;
		// A charIndex other than 0 or 1 keeps the previous position and slots.
		if (game.charIndex == 0) {
			game.bgTileX = 90;
			player.selectedSlot = 30;
			player.subSlot = 2;
		} else if (game.charIndex == 1) {
			game.bgTileX = 91;
			player.selectedSlot = 2;
			player.subSlot = 31;
		}
		player.portraitImages = 0;
		this.cursor = 0;
		this.lastIndex = -1;
		this.selection = 0;
		for (int i = 0; i < this.itemCount; ++i) {
			this.flags[i] = 0;
		}
		for (int i = 0; i < 5; ++i) {
			this.effectValue[i] = -1;
			this.effectType[i] = -1;
			this.counts[i] = 0;
			this.cooldownBytes[i] = -1;
		}
		for (int i = 0; i < 5; ++i) {
			this.equipped[i] = 0;
		}
		for (int i = 0; i < 5; ++i) {
			this.equipment[i] = -1;
		}
		for (int i = 0; i < 5; ++i) {
			this.cooldowns2[i] = -1;
		}
		for (int i = 0; i < 4; ++i) {
			game.ids[i] = 1;
			game.values[i] = 0;
		}
		game.writeGameState();
		this.refreshCounts();
		game.writeSlot(0);
		game.changeState(5);
	}

	private void stopCountdown(boolean stop) {
		this.countdownActive = false;
		this.countdown = 0;
	}

	public void startCountdown(int seconds) {
		this.countdownActive = true;
		// Ticks, not seconds: startCountdown(1) gives 600 ticks, and drawCountdown shows countdown
		// / 10, starting at 60.
		this.countdown = seconds * 600;
	}

	private void tickCountdown() {
		if (this.countdownActive) {
			--this.countdown;
			// countdownActive is cleared before advanceStage, which only advances when no
			// countdown is running.
			if (this.countdown == 0) {
				this.countdown = 0;
				this.countdownActive = false;
				this.advanceStage(2);
			}
		}
	}

	private void drawCountdown() {
		if (this.countdownActive) {
			game.drawFrame2(game.fullValue - 40, 10, 80, 20, 3089956, 14126865, 0);
			game.drawTextCentered(new StringBuffer().append("").append(this.countdown / 10).append(" \u79d2").toString(), 0, 14, 16777215);
		}
	}

	/**
	 * Only stage 2 does anything: key 12 goes to 13 and 20 to 21 for charIndex 0, and 38 goes to
	 * 39 for other characters, each then reloading and entering state 3.
	 */
	public void advanceStage(int stage) {
		int advanced = 0;
		if (stage == 2) {
			if (game.charIndex == 0) {
				if (this.menu.lastKey == 12 && !this.countdownActive) {
					this.menu.lastKey = 13;
					game.loadData(19, 13, 0, 0);
					advanced = 1;
				} else if (this.menu.lastKey == 20 && !this.countdownActive) {
					this.menu.lastKey = 21;
					game.loadData(19, 21, 0, 0);
					advanced = 1;
				}
			} else if (this.menu.lastKey == 38 && !this.countdownActive) {
				this.menu.lastKey = 39;
				game.loadData(19, 39, 0, 0);
				advanced = 1;
			}
			if (advanced != 0) {
				this.menu.prepare();
				this.setState((byte) 3);
			}
		}
	}

	public void loadImages() {
		for (int index = 0; index < 2; ++index) {
			// Loads nothing once bonusImages is set; otherwise requests indices 0 and 1.
			if (this.bonusImages != null) continue;
			game.loadImages(21, "c/Etc.ida", index, 0);
		}
	}

	public void onButtonPressed(int button) {
		// Buttons below 14 only dismiss the alert; 14 to 17 map to slots 0 to 3 of extras, values
		// and ids.
		if (button - 14 < 0) {
			this.alertActive = false;
			return;
		}
		game.extras[button - 14]++;
		game.values[button - 14] = 0x8ca0;
		this.player.portraitImages = 2;
		if (button == 14) {
			this.openScreen(92, 0);
		} else if (button == 15) {
			this.openScreen(89, 1);
		} else if (button == 16) {
			this.openScreen(90, 1);
		} else if (button == 17) {
			this.openScreen(94, 1);
		}
		game.ids[button - 14] = 0;
		this.alertActive = false;
		this.lastPieceType = 0;
	}

	private void initRc4(byte[] key) {
		for (int k = 0; k < 256; ++k) {
			this.sbox[k] = (byte)k;
		}
		int j = 0;
		for (int i = 0; i < 256; ++i) {
			// Signed sbox bytes are fine here because the sum is masked to 0..255; key must not be
			// empty or the modulo throws.
			j = j + this.sbox[i] + key[i % key.length] & 0xFF;
			byte tmp = this.sbox[i];
			this.sbox[i] = this.sbox[j];
			this.sbox[j] = tmp;
		}
		this.sboxI = 0;
		this.sboxJ = 0;
	}

	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			// Bytes are folded from last to first and are signed; an empty string hashes to 147.
			while (length > 0) {
				hash = hash * 147 ^ bytes[--length];
			}
		}
		catch (Exception e) {
			// empty catch block
		}
		return hash;
	}

	public static long currentTime() {
		if (authLevel >= 1) {
			return System.currentTimeMillis();
		}
		return 0;
	}

	public static InputStream openResource(Class cls, String name) {
		if (authLevel >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(name);
			}
			// Without a class, the name is made absolute, because a relative name would resolve
			// against the String class's package.
			if (!name.startsWith("/")) {
				name = new StringBuffer().append("/").append(name).toString();
			}
			return "".getClass().getResourceAsStream(name);
		}
		return null;
	}

	private String decodeString(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		int pos = (char)0;
		for (int i = 0; i < chars.length; ++i) {
			// Each char becomes (c - 1) XOR its index; 'A' (65) at index 0 gives '@' (64).
			chars[i] = (char)((char)(chars[i] - 1) ^ pos++);
		}
		return new String(chars);
	}

	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		int x = this.sboxI;
		int y = this.sboxJ;
		for (int n = 0; n < len; ++n) {
			x = x + 1 & 0xFF;
			y = y + this.sbox[x] & 0xFF;
			byte tmp = this.sbox[x];
			this.sbox[x] = this.sbox[y];
			this.sbox[y] = tmp;
			// sboxI and sboxJ are saved after the loop, so consecutive calls continue one
			// keystream rather than restarting it.
			dst[dstOff + n] = (byte)(src[srcOff + n] ^ this.sbox[this.sbox[x] + this.sbox[y] & 0xFF]);
		}
		this.sboxI = x;
		this.sboxJ = y;
	}

	private final void initSha1() {
		this.hashA = 1732584193;
		this.hashB = -271733879;
		this.hashC = -1732584194;
		this.hashD = 271733878;
		this.hashE = 0;
		this.byteCount = 0L;
		this.bufferLen = 0;
		// Only this second assignment matters; hashE ends at the standard SHA-1 initial E value.
		this.hashE = -1009589776;
		this.block = new byte[64];
		this.words = new int[80];
	}

	private static void writeInt(byte[] buf, int off, int value) {
		buf[off] = (byte)(value >>> 24);
		buf[off + 1] = (byte)(value >>> 16);
		buf[off + 2] = (byte)(value >>> 8);
		buf[off + 3] = (byte)(value >>> 0);
	}

	private void processBlock(byte[] src, int off) {
		int[] w = this.words;
		int t = 0;
		while (t < 16) {
			w[t] = (src[off] << 24) | ((src[off + 1] & 0xFF) << 16) | ((src[off + 2] & 0xFF) << 8) | (src[off + 3] & 0xFF);
			++t;
			off += 4;
		}
		for (int i = 16; i < 80; ++i) {
			int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = x << 1 | x >>> 31;
		}
		int va = this.hashA;
		int vb = this.hashB;
		int vc = this.hashC;
		int vd = this.hashD;
		int ve = this.hashE;
		int r = 0;
		while (r < 20) {
			int tmp = (va << 5 | va >>> 27) + (vb & vc | ~vb & vd) + ve + w[r] + 1518500249;
			ve = vd;
			vd = vc;
			vc = vb << 30 | vb >>> 2;
			vb = va;
			va = tmp;
			++r;
		}
		while (r < 40) {
			int tmp = (va << 5 | va >>> 27) + (vb ^ vc ^ vd) + ve + w[r] + 1859775393;
			ve = vd;
			vd = vc;
			vc = vb << 30 | vb >>> 2;
			vb = va;
			va = tmp;
			++r;
		}
		while (r < 60) {
			int tmp = (va << 5 | va >>> 27) + (vb & vc | vb & vd | vc & vd) + ve + w[r] + -1894007588;
			ve = vd;
			vd = vc;
			vc = vb << 30 | vb >>> 2;
			vb = va;
			va = tmp;
			++r;
		}
		while (r < 80) {
			int tmp = (va << 5 | va >>> 27) + (vb ^ vc ^ vd) + ve + w[r] + -899497514;
			ve = vd;
			vd = vc;
			vc = vb << 30 | vb >>> 2;
			vb = va;
			va = tmp;
			++r;
		}
		this.hashA += va;
		this.hashB += vb;
		this.hashC += vc;
		this.hashD += vd;
		this.hashE += ve;
		// byteCount holds bits, not bytes: 512 per 64-byte block, and finishDigest adds the
		// buffered bytes times 8.
		this.byteCount += 512;
	}

	private final void finishDigest(byte[] out, int off) {
		byte[] pad = this.block;
		if (pad != null) {
			int pos = this.bufferLen;
			long bits = this.byteCount + (long)(pos << 3);
			pad[pos++] = -128;
			// After the 0x80 byte, more than 56 used bytes leaves no room for the 8-byte length,
			// so one extra padded block is hashed first. With 60 buffered bytes, pos becomes 61
			// and two blocks result.
			if (pos > 56) {
				while (pos < 64) {
					pad[pos++] = 0;
				}
				this.processBlock(pad, 0);
				pos = 0;
			}
			while (pos < 56) {
				pad[pos++] = 0;
			}
			Player2.writeInt(pad, 56, (int)(bits >> 32));
			Player2.writeInt(pad, 60, (int)bits);
			this.processBlock(pad, 0);
			// Clearing the buffers makes a repeated call skip padding and only re-emit the state;
			// initSha1 must run again before any further update.
			this.block = null;
			this.words = null;
		}
		Player2.writeInt(out, off, this.hashA);
		Player2.writeInt(out, off + 4, this.hashB);
		Player2.writeInt(out, off + 8, this.hashC);
		Player2.writeInt(out, off + 12, this.hashD);
		Player2.writeInt(out, off + 16, this.hashE);
	}

	private final byte[] digest() {
		byte[] out = new byte[20];
		this.finishDigest(out, 0);
		return out;
	}

	private final void updateDigest(byte[] input, int offset, int length) {
		int fill;
		// Tops up a partly filled block first. With bufferLen 50 and length 20, 14 bytes complete
		// the block and 6 stay buffered.
		if (this.bufferLen > 0 && length >= (fill = 64 - this.bufferLen)) {
			System.arraycopy(input, offset, this.block, this.bufferLen, fill);
			this.processBlock(this.block, 0);
			this.bufferLen = 0;
			offset += fill;
			length -= fill;
		}
		while (length >= 64) {
			this.processBlock(input, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(input, offset, this.block, this.bufferLen, length);
		this.bufferLen += length;
	}

	public static Displayable currentDisplayable() {
		// Returns null until authLevel reaches 1, even when a screen is current.
		return Display.getDisplay(midlet).getCurrent() == null ? null : (authLevel < 1 ? null : Display.getDisplay(midlet).getCurrent());
	}

	private void raiseAuthLevel() {
		++authLevel;
	}

	private static int readInt(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
	}

	// Decrypts the payload with RC4 keyed by SHA-1 of its header and the key, then checks its SHA-1 trailer.
	private byte[] decryptPayload(byte[] key, byte[] payload) {
		int length = payload.length;
		// Payloads shorter than 36 bytes are rejected: 8 header bytes, 8 bytes of size and flag,
		// and a 20-byte SHA-1 trailer.
		if (length >= 36 && payload[0] == this.magic) {
			this.initSha1();
			// The RC4 key is the SHA-1 of header bytes 1..7 followed by the caller's key, so a
			// different header or key yields a different keystream.
			this.updateDigest(payload, 1, 7);
			this.updateDigest(key, 0, key.length);
			this.initRc4(this.digest());
			byte[] plain = new byte[length - 8];
			this.rc4Crypt(payload, 8, plain, 0, length - 8);
			this.initSha1();
			this.updateDigest(payload, 0, 8);
			// The check digest covers all 8 header bytes plus the plaintext up to, but not
			// including, its last 20 bytes, which hold the expected digest.
			this.updateDigest(plain, 0, length - 28);
			byte[] check = this.digest();
			for (int i = 0; i < 20; ++i) {
				if (check[i] != plain[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			int size = Player2.readInt(plain, 0);
			int flag = Player2.readInt(plain, 4);
			byte[] result = new byte[size];
			if (flag == -1) {
				// Only length-36 body bytes are copied, so size must be at least that or arraycopy
				// throws; any extra bytes in result stay zero.
				System.arraycopy(plain, 8, result, 0, length - 36);
				return result;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	private byte[] loadPayload() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(this.decodeString("948cc>e2").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decodeString("47<2bdcf").getBytes(), 0, key, 8, 8);
			return this.decryptPayload(key, data);
		}
		catch (Exception e) {
			return null;
		}
	}

	private void initResources() {
		try {
			data = this.loadPayload();
			int offset = 0;
			for (int index = 0; index < encStrings.length; ++index) {
				// Each entry becomes the decimal text of a big-endian int; 20 entries use bytes
				// 0..79, which is where the image begins.
				encStrings[index] = new StringBuffer().append("").append(((Player2.data[offset] & 0xFF) << 24) | ((Player2.data[offset + 1] & 0xFF) << 16) | ((Player2.data[offset + 2] & 0xFF) << 8) | (Player2.data[offset + 3] & 0xFF)).toString();
				offset += 4;
			}
			this.logo = Image.createImage(data, 80, data.length - 80);
			data = null;
			// If loadPayload fails, data is null, the loop throws, and the catch below ends the
			// MIDlet.
			if (this.logo == null) {
				midlet.notifyDestroyed();
			}
		}
		catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
		graphics.setColor(0);
		// Drawing at four one-pixel offsets in black gives an outline under the white text; 20
		// anchors at top-left.
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

	public void runStartup() throws Exception {
		((MoApp)midlet).showMainUi();
		((MoApp)midlet).resumeSession();
	}

	private void updateFrame() {
	}

	public Player2(MIDlet dlet, int unused) {
		this.blockSize = 64;
		this.totalTime = 2048L;
		elapsed = 0L;
		midlet = dlet;
		this.initResources();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	@Override
	public void run() {
		while (elapsed < totalTime) {
			// While the canvas is hidden this spins without sleeping and elapsed stays put, so the
			// splash lasts until it is shown.
			if (!this.isShown()) continue;
			long startMillis = System.currentTimeMillis();
			this.updateFrame();
			this.repaint();
			this.serviceRepaints();
			int frameTime = (int)(System.currentTimeMillis() - startMillis);
			if (frameTime < this.blockSize) {
				try {
					Thread.sleep(this.blockSize - frameTime);
				}
				catch (Exception exception) {
					// empty catch block
				}
				// elapsed grows by blockSize per frame whatever the real time; 2048 / 64 = 32
				// frames, so it finishes at exactly 2048.
				Player2.elapsed += (long)this.blockSize;
				continue;
			}
			Player2.elapsed += (long)this.blockSize;
		}
		// Raising authLevel unlocks currentTime, openResource and currentDisplayable and ends the
		// splash branch of paint.
		this.raiseAuthLevel();
		try {
			this.runStartup();
		}
		catch (Exception exception) {
			// empty catch block
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	@Override
	public void paint(Graphics graphics) {
		if (authLevel < 1) {
			if (this.decodeIndex < 20) {
				// Decodes at most one of the first 20 entries per repaint while authLevel is below
				// 1.
				encStrings[this.decodeIndex] = this.decodeString(encStrings[this.decodeIndex]);
				++this.decodeIndex;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(0xFFFFFF);
			if (this.logo != null) {
				graphics.drawImage(this.logo, this.getWidth() / -2, this.getHeight() / -2, 3);
			}
			return;
		}
	}

	public static boolean verifyKey4() {
		// Returns true when the values differ; elapsed is 2048 once the splash loop has finished.
		return expected4 != Player2.hashString(encStrings[4]) - Player2.elapsed;
	}

	public static boolean verifyKey12() {
		return expected12 != Player2.hashString(encStrings[12]) - Player2.elapsed;
	}

	public static boolean verifyKey1() {
		return expected1 != Player2.hashString(encStrings[1]) - Player2.elapsed;
	}
}
