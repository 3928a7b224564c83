/*
 * Stand-in for Nokia's device API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * Only the member the game calls is here. There is no vibrator in the emulator: the call just
 * records the last request so that a run can see it.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	static int lastFrequency;
	static long lastDuration;

	public static void startVibra(int freq, long duration) {
		if (freq < 0 || freq > 100 || duration < 0)
			throw new IllegalArgumentException();
		lastFrequency = freq;
		lastDuration = duration;
	}
}
