public class TimedNode extends Layout {
	// id of the node (as written into the tile map) and the tile value it covers
	short id, coveredTile;

	byte attack = 0;
	byte phase=0; // 行为控制
	int hp, maxHp; // hit points and their maximum
	int level = 0;
	byte state = 0;
	boolean active = false;
	byte facing = -1;
	
	TimedNode next=null;
	boolean paused=false;
	int counter=0;
	
	/**
	 * Restoring step to steps lets the next applyStepNode call begin a new step.
	 */
	public void reset(){
		direction=2;
		tick=0;
		phase=0;
		step=steps;
	}

	// adds to hp, at most up to maxHp
	public void addHp(int amount) {
		hp += amount;
		if (hp > maxHp)
			hp = maxHp;
	}

	// pixel position of the sprite (tile centre, 4 px lower; moved by tileSize while a step plays)
	int pixelX, pixelY;
	// row of the unit in its table (unitRows for 300..329, objectRows for 330..)
	byte index;
	// actor this one fights or talks to
	TimedNode target = null;
	// ready counter, compared with delay
	int cooldown;
	// set to 1 after the player talked to or used the unit in front
	byte interaction;
	// set for the tick after the hero takes damage
	boolean hurt;
}
