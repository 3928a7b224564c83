import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator (headless, in this JVM) behind the start-up checks: its MIDlet
 * raises Player2's authLevel as the splash does after the payload check, then calls
 * MoApp.showMainUi(). Keys go in through the emulator's display, as a player's would.
 */
public class Emu extends MoApp {
	static Emu app;

	protected void startApp() {
		app = this;
		try {
			Field f = Player2.class.getDeclaredField("authLevel");
			f.setAccessible(true);
			f.setInt(null, 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		showMainUi();
	}

	/** Starts the emulator once per JVM and waits for the game canvas. */
	static GameCanvas start() throws Exception {
		if (app == null) {
			org.microemu.app.Headless.main(new String[] { "--logCallLocation", "false", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "Emu" });
		}
		for (int i = 0; i < 100 && !(current() instanceof GameCanvas); i++)
			Thread.sleep(50);
		return (GameCanvas) current();
	}

	/** Starts the game and answers the logos, the sound question (yes) and the title, up to the menu list. */
	static GameCanvas toMainMenu() throws Exception {
		final GameCanvas g = start();
		// the three logos pass by themselves, then the sound question waits for a key
		org.junit.Assert.assertTrue(waitFor(10000, () -> g.gameState == 111));
		press(-6);
		org.junit.Assert.assertTrue(waitFor(10000, () -> g.gameState == 4 && g.loadStep == -1));
		press(-5);
		org.junit.Assert.assertTrue(waitFor(3000, () -> g.menuScreen.inMenu));
		return g;
	}

	/** From the menu list: 新的历练 with the first hero on slot 1, the intro skipped, into play. */
	static GameCanvas toPlay() throws Exception {
		final GameCanvas g = toMainMenu();
		press(-5);
		press(-5);
		press(-6);
		press(-5);
		org.junit.Assert.assertTrue(waitFor(3000, () -> g.gameState == 9 && g.logic != null && g.logic.state == 0));
		Thread.sleep(1000);
		press('#');
		org.junit.Assert.assertTrue(waitFor(15000, () -> g.loadStep == -1 && g.logic.state == 1));
		return g;
	}

	/** Warps to the map's arrival point 0 as a warp cell does (Player2.openScreen) and waits for play. */
	static void enter(int map) throws Exception {
		final GameCanvas g = (GameCanvas) current();
		Thread.sleep(500);
		g.logic.openScreen(map, 0);
		org.junit.Assert.assertTrue(waitFor(10000, () -> g.mapId == map && g.loadStep == -1 && g.logic.state == 1));
	}

	/** From now on every roll of the game comes out 0. */
	static void fixRolls() {
		((GameCanvas) current()).random = new java.util.Random() {
			public int nextInt() {
				return 0;
			}
		};
	}

	/**
	 * Walks row first, then column, pressing a step again when a busy frame missed it, until the
	 * hero stands there, a message shows or play gives way (a script starts).
	 */
	static void walkTo(int col, int row) throws Exception {
		GameCanvas g = (GameCanvas) current();
		TimedNode hero = g.logic.player;
		for (int i = 0; i < 24 && (hero.col != col || hero.row != row) && g.logic.state == 1 && g.choice < 0; i++) {
			int key = hero.row != row ? (hero.row < row ? -2 : -1) : (hero.col < col ? -4 : -3);
			int c = hero.col, r = hero.row;
			for (int j = 0; j < 3 && c == hero.col && r == hero.row && g.logic.state == 1 && g.choice < 0; j++)
				hold(key, 90);
		}
	}

	/** As a player fights: steps up to the enemy, turns to face it and strikes until it falls. */
	static void beat(Player2 p, Config enemy) throws Exception {
		for (int i = 0; i < 80 && enemy.hp > 0; i++) {
			int dx = enemy.col - p.player.col, dy = enemy.row - p.player.row;
			int dir = dy < 0 ? 0 : dx > 0 ? 1 : dy > 0 ? 2 : 3;
			int key = new int[] { -1, -4, -2, -3 }[Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : dir];
			if (Math.abs(dx) + Math.abs(dy) != 1 || p.player.direction != dir)
				hold(key, 90);
			else
				press(-5);
		}
		org.junit.Assert.assertTrue("the enemy falls", enemy.hp <= 0);
	}

	static DisplayAccess display() {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		return ma == null ? null : ma.getDisplayAccess();
	}

	static Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	/**
	 * One key press and release. The game takes the pressed key on its next frame and a release
	 * in play clears it, so the key is held for a few frames, as a finger does.
	 */
	static void press(int key) throws InterruptedException {
		hold(key, 150);
	}

	/** A press held for ms; in play a direction held past one step (two frames) walks on. */
	static void hold(int key, int ms) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(ms);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	interface Cond {
		boolean ok() throws Exception;
	}

	/** Waits up to ms for cond; returns whether it came true. */
	static boolean waitFor(long ms, Cond cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (cond.ok())
				return true;
			Thread.sleep(50);
		}
		return cond.ok();
	}

	static BufferedImage screen() {
		MutableImage mi = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
		return (BufferedImage) ((J2SEMutableImage) mi).getImage();
	}

	/** Whether the screen at (x, y) shows something other than the white of a buffer never drawn. */
	static boolean drawnAt(int x, int y) {
		return (screen().getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
	}

	/** Saves the emulator's screen to target/shots/name.png. */
	static void shot(String name) throws Exception {
		File dir = new File("target/shots");
		dir.mkdirs();
		ImageIO.write(screen(), "png", new File(dir, name + ".png"));
	}
}
