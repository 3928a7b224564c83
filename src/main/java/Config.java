	/**
	 * Level starts at zero, paused2 starts false and active3 starts true.
	 */
	public class Config extends TimedNode {
		int level = 0;
		int maxLevel;
		int score;
		boolean paused2 = false;
		boolean active3 = true;
	}
