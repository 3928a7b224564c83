/*
 * Stand-in for the launch-trial library that MoApp and GameCanvas call, which no registry serves.
 * It counts the MIDlet's launches in a RecordStore; once they pass LAUNCHES, it shows that the trial
 * has ended and tells the caller to stop. There is no key, setting or date that lifts it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
	static final int LAUNCHES = 20;
	static final String STORE = "trial.launches";
	/** Standard MIDP key codes: no remapping. */
	public static boolean remapKeys = false;
	static int launches = -1;

	/** Counts this launch; true once the trial has run out, after showing so on the MIDlet's display. */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		launches = countLaunch();
		if (launches <= LAUNCHES)
			return false;
		Display.getDisplay(midlet).setCurrent(new Alert("Trial", "The trial has ended.", null, AlertType.INFO));
		return true;
	}

	/** Whether this launch was counted and lies within the trial. */
	public static boolean lshjavaCheckedExpiration() {
		return launches > 0 && launches <= LAUNCHES;
	}

	private static int countLaunch() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, true);
			int n = 1;
			if (rs.getNumRecords() == 0) {
				rs.addRecord(new byte[4], 0, 4);
			} else {
				byte[] b = rs.getRecord(1);
				n = ((b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff)) + 1;
			}
			byte[] b = { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
			rs.setRecord(1, b, 0, 4);
			return n;
		} catch (Exception e) {
			// A store that can't be read or written counts as a spent trial.
			return LAUNCHES + 1;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
