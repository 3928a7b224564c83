	/**
	 * respawnDelay starts at zero, passive starts false and respawns starts true.
	 */
	public class Config extends TimedNode {
		int respawnDelay = 0;
		int homeCol;
		int homeRow;
		boolean passive = false;
		boolean respawns = true;

		// attack strength (initSprite: from the level; used as damage by the unit's attacks)
		int power;
		// hit/defence threshold from initSprite
		int accuracy;
		// attack pattern chosen in maybeApply (0, 1, 2, 3)
		byte action = 0;
		byte subState = 0;
		int timer;
		// one AI update is skipped, then it clears itself
		boolean skipTurn = false;
		// home position saved by ScriptRunner.syncNode
		int prevHomeCol;
		int prevHomeRow;
	}
