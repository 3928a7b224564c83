import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The real start: without the /_bb payload the start-up check ends the MIDlet before the game. */
public class StartTest {
	@Test
	public void startWithoutPayloadEndsAtTheCheck() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--logCallLocation", "false", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "MoApp" });
		// the emulator's launcher takes over once the MIDlet is destroyed
		assertTrue(Emu.waitFor(5000, () -> Emu.current() instanceof List));
		Thread.sleep(3000);
		assertFalse(Emu.current() instanceof GameCanvas);
	}
}
