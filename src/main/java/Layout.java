	public class Layout extends SettingsData {
		byte mode2 = 0;
		int posX = 0;
		int posY = 0;
		int size = 4;
		/**
		 * Copies size at construction, so both fields start at 4.
		 */
		int gridSize = size;
	}
