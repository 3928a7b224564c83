public class TimedNode extends Layout {
	// 行为状态
	short offsetX, offsetY;

	byte speed2 = 0;
	byte phase=0; // 行为控制
	int elapsed, duration; // 行为已行时间
	int startDelay = 0;
	byte state = 0;
	boolean active = false;
	byte facing = -1;
	
	TimedNode next=null;
	boolean paused=false;
	int counter=0;
	
	/**
	 * Restoring gridSize to size lets the next applyStepNode call begin a new step.
	 */
	public void reset(){
		direction=2;
		tick=0;
		phase=0;
		gridSize=size;
	}

	// 累加已行时间，不超过总时长
	public void advance(int deltaTime) {
		elapsed += deltaTime;
		if (elapsed > duration)
			elapsed = duration;
	}

	// pixel position of the sprite (tile centre, 4 px lower; moved by tileSize while a step plays)
	int pixelX, pixelY;
	// row of the unit in its table (aRows for 300..329, oRows for 330..)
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
