	public class Layout extends SettingsData {
		byte direction = 0;
		int tick = 0;
		int value = 0;
		int steps = 4;
		/**
		 * Copies steps at construction, so both fields start at 4.
		 */
		int step = steps;

		// effect kind (frame set) or icon column of a drop
		byte kind;
		// pixel offset of an effect from its cell centre
		int drawX = 0;
		int drawY = 0;
		// drop contents
		int itemId;
		int amount;
	}
