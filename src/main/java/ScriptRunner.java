/**
 * Plays a scripted sequence for Player2: instruction pc is entry pc of the parallel arrays
 * opcodes, paramA, paramB, paramC and args, which hold count entries. Callers fill the arrays and
 * count, then call prepare; step advances pc and sets up that instruction, while update, called
 * repeatedly, polls it and calls step again once its move, turn, scroll or delay counter has
 * finished. Past the last entry, finishStep clears the arrays, returns logic to state 1 and may
 * chain straight into script 55. A # key sets skipping, which makes update jump through
 * instructions and finish moves at once.
 */
public class ScriptRunner {

	Player2 logic;
	
	TimedNode curNode;
	byte [] opcodes;
	byte[] paramA;
	byte[] paramB;
	byte[] paramC;

	// 扩展参数
	int[] args;

	/**
	 * pc stays -1 until step pre-increments it, so the first instruction run is index 0; update
	 * does nothing while pc is negative or count is below 1.
	 */
	int pc;
	int count;
	/**
	 * delay climbs by one per update until it equals delayTarget, which is how most opcodes decide
	 * they are done.
	 */
	int delay, delayTarget;
	int scriptId = 0;

	// 状态常量
	static final byte STATE_IDLE = 0;
	static final byte STATE_MOVE = 1;
	static final byte STATE_HOLD = 2;
	static final byte STATE_TURN = 3;
	static final byte STATE_SKIP = 4;
	static final byte STATE_CHAR = 5;
	static final byte STATE_CAST = 6;
	static final byte STATE_DONE = 7;
	static final byte STATE_WAIT = 8;

	/**
	 * subOp and subStep drive opcode 4: subOp picks the scroll direction and subStep counts cursor
	 * calls between advances.
	 */
	byte subOp;
	int subStep;
	/**
	 * For moves these hold the current and goal row or column; for opcode 3 targetIndex is a
	 * counter toward targetValue.
	 */
	int targetIndex;
	int targetValue;

	boolean skipping;
	boolean needsRefresh;

	ScriptRunner(Player2 parent) {
		logic = parent;
	}

	public void resetState() {
		args = null;
		opcodes = null;
		paramA=null;
		paramB=null;
		paramC=null;
		pc = -1;
		count = 0;
	}

	/**
	 * A # press is dropped while busy is set and pendingMode is a multiple of 10.
	 */
	public void handleKey(int keyCode) {
		switch (keyCode) {
		case 35:
			if (logic.busy
					&& logic.pendingMode%10 == 0) {
				break;
			}
			skipping = true;
			break;
		}
	}

	public void onKeyRepeat(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
	}

	/**
	 * Must follow loading of the arrays and count; setting pc to -1 before step makes the script
	 * start at entry 0.
	 */
	public void prepare() {
		skipping = false;
		needsRefresh = false;
		pc = -1;
		logic.game.active = true;
		step();
	}
	
	
	private void loadCurrentNode(){
		// 设置节点
		curNode=null;
		// args[pc] packs the actor kind in its last three decimal digits (0 means the player) and
		// a chain mode in the thousands; for example 2007 picks kind 7 and links same-type actors.
		if ((args[pc] % 1000) == 0)
			curNode = logic.player;
		else
			curNode = logic.findActorByKind((args[pc] % 1000));
		// Chain modes other than 1 and 2 clear next, so the chained loops in step and update touch
		// only the head.
		if ((args[pc] / 1000) == 1)
			logic.linkUnitChain(curNode);
		else if ((args[pc] / 1000) == 2)
			logic.linkSameType(curNode);
		else
			curNode.next = null;
	}
	
	private void loadCurrent(){
		// 设置标记
		delayTarget = paramC[pc];// 预设标记
		delay = 0;
	}

	private void syncNode(Config node){
		// While Player2 reports blocked, the previous home cell is left as it was.
		if (Player2.isBlocked()) {
			return;
		}
		node.prevHomeCol = node.homeCol;
		node.prevHomeRow = node.homeRow;
	}
	
	
	
	public void step() {
		int distance = 0;

		// 自动运行后续指令
		pc++;
		// 检测指令完成
		if (pc >= count) {
			if(logic.game.charIndex==0){	
				if (logic.lastIndex==14&&logic.mode2 == 1&&logic.confirmed){
					logic.game.setMessage(60, 0);
				}
			}else{	
				if(logic.lastIndex==29&&logic.confirmed){
					logic.game.setMessage(60, 0);
				}
			}
			finishStep();
			return;
		}

		// Defaults only; loadCurrent or the opcode case below replaces them for every opcode
		// except 4, which does not use the delay.
		delay = 100;
		delayTarget = 100; // 预设标记
		switch (opcodes[pc]) {
		case 0:
			loadCurrentNode();
			loadCurrent();

			// An id 490 node skips preparation and only has its phase and tick reset.
			if(this.curNode.id == 490){
				this.curNode.phase=0;
				this.curNode.tick=0;
				
				break;
			}
			
			// Opcode 0 places the head and at most three chained followers, each synced and turned
			// to paramB.
			logic.placeActor(curNode);
			syncNode((Config)curNode);
			curNode.direction = paramB[pc];
			if (curNode.next != null) {
				logic.placeActor(curNode.next);
				syncNode((Config)curNode.next);
				curNode.next.direction = paramB[pc];
				if (curNode.next.next != null) {
					logic.placeActor(curNode.next.next);
					syncNode((Config)curNode.next.next);
					curNode.next.next.direction = paramB[pc];
					if (curNode.next.next.next != null) {
						logic.placeActor(curNode.next.next.next);
						syncNode((Config)curNode.next.next.next);
						curNode.next.next.next.direction = paramB[pc];
					}
				}
			}
			break;
		case 1:
			loadCurrentNode();
			loadCurrent();

			// For an id 490 node opcode 1 never removes anything: thousands digit 1 enters boss
			// mode with phase 4, any other value sets isPaused.
			if(this.curNode.id == 490){
					if ((args[pc] / 1000) == 1){
						logic.bossMode=true;
						curNode.phase=4;
					}else{
							logic.isPaused=true;
					}
				break;
			}

			boolean keyDown = false;
			logic.bossMode = false;
			// A paramA of 0 or more becomes the removal effect and makes removeActor get true for
			// each removed node.
			if (paramA[pc] > -1) {
				logic.removalEffect = paramA[pc];
				keyDown = true;
			} else {
				logic.removalEffect = -1;
			}

			if ((args[pc] / 1000) == 1){
				logic.bossMode = true;
				curNode.phase=0;
			}
			
			// Boss mode keeps the actors in place; update then only waits out the delay.
			if (logic.bossMode)
				break;

			logic.removeActor(curNode, keyDown);
			curNode.reset();
			if (curNode.next != null) {
				logic.removeActor(curNode.next, keyDown);
				curNode.next.reset();

				if (curNode.next.next != null) {
					logic.removeActor(curNode.next.next, keyDown);
					curNode.next.next.reset();

					if (curNode.next.next.next != null) {
						logic.removeActor(curNode.next.next.next, keyDown);
						curNode.next.next.next.reset();
					}
				}
			}
			break;
		case 2:
			loadCurrentNode();
			loadCurrent();

			// The head's direction is copied to up to four followers.
			curNode.direction = paramB[pc];
			
			if (curNode.next != null) {	
				curNode.next.direction = curNode.direction;
				if (curNode.next.next != null) {	
					curNode.next.next.direction = curNode.direction;
					if (curNode.next.next.next != null) {
						curNode.next.next.next.direction = curNode.direction;
						if (curNode.next.next.next.next != null) {
							curNode.next.next.next.next.direction = curNode.direction;
						}
					}
				}
			}
			
			if(this.curNode.id == 490){
				// The id 490 node is driven through heldKey, mapping directions 0 to 3 onto -1,
				// -4, -2 and -3.
				switch (this.curNode.direction) {
				case 0:
					logic.heldKey = -1;
					break;
				case 1:
					logic.heldKey = -4;
					break;
				case 2:
					logic.heldKey = -2;
					break;
				case 3:
					logic.heldKey = -3;
					break;
				}
			}

			// 根据标记决定移动距离
			switch (paramB[pc]) {
			case 0: // 向上
				// 记录初始目标
				targetIndex = curNode.row;
				targetValue = targetIndex - paramA[pc];
				// 检查动作
				if (logic.flagBytes[0] == 0) {
					for (distance = 1; distance <= paramA[pc]; distance++) {
						if (logic.tiles[(curNode.row - distance)
								* logic.mapWidth + curNode.col] < 300
								|| logic.tiles[(curNode.row - distance)
										* logic.mapWidth + curNode.col] >= 320) {
							continue;
						}
						logic.removeActor(
								logic.npcs[logic.tiles[(curNode.row - distance)
										* logic.mapWidth + curNode.col]
										- 300], false);
					}
				}
				break;
			case 1: // 向右
				// 记录初始目标
				targetIndex = curNode.col;
				targetValue = targetIndex + paramA[pc];
				// 检查动作
				if (logic.flagBytes[0] == 0) {
					for (distance = 1; distance <= paramA[pc]; distance++) {
						if (logic.tiles[curNode.row * logic.mapWidth
								+ curNode.col + distance] < 300
								|| logic.tiles[curNode.row
										* logic.mapWidth + curNode.col
										+ distance] >= 320) {
							continue;
						}
						logic.removeActor(
								logic.npcs[logic.tiles[curNode.row
										* logic.mapWidth + curNode.col
										+ distance]
										- 300], false);
					}
				}
				break;
			case 2: // 向下
				// 记录初始目标
				targetIndex = curNode.row;
				targetValue = targetIndex + paramA[pc];
				// 检查动作
				if (logic.flagBytes[0] == 0) {
					for (distance = 1; distance <= paramA[pc]; distance++) {
						if (logic.tiles[(curNode.row + distance)
								* logic.mapWidth + curNode.col] < 300
								|| logic.tiles[(curNode.row + distance)
										* logic.mapWidth + curNode.col] >= 320) {
							continue;
						}
						logic.removeActor(
								logic.npcs[logic.tiles[(curNode.row + distance)
										* logic.mapWidth + curNode.col]
										- 300], false);
					}
				}
				break;
			case 3: // 向左
				// 记录初始目标
				targetIndex = curNode.col;
				targetValue = targetIndex - paramA[pc];
				// 检查动作
				if (logic.flagBytes[0] == 0) {
					for (distance = 1; distance <= paramA[pc]; distance++) {
						if (logic.tiles[curNode.row * logic.mapWidth
								+ curNode.col - distance] < 300
								|| logic.tiles[curNode.row
										* logic.mapWidth + curNode.col
										- distance] >= 320) {
							continue;
						}
						logic.removeActor(
								logic.npcs[logic.tiles[curNode.row
										* logic.mapWidth + curNode.col
										- distance]
										- 300], false);
					}
				}
				break;
			}

			break;
		case 3:
			loadCurrentNode();
			loadCurrent();

			if(this.curNode.id == 490){
				logic.heldKey = -5;
			}
			curNode.direction = paramB[pc];
			targetIndex = 0;
			// A paramA of -1 counts as one turn step.
			if (paramA[pc] == -1) {
				targetValue = 1;
			} else {
				targetValue = paramA[pc];
			}
			break;
		// Opcode 4 scrolls the view rather than an actor; subStep starts at 2 so the first update
		// advances targetIndex at once.
		case 4:
			// 记录方向
			subOp = paramB[pc];
			// 重置步进
			subStep = 2;
			// 记录初始目标
			switch (subOp) {
			case 0: // 向上
				targetIndex = logic.player.row;
				targetValue = targetIndex - paramA[pc];
				break;
			case 1: // 向右
				targetIndex = logic.player.col;
				targetValue = targetIndex + paramA[pc];
				break;
			case 2: // 向下
				targetIndex = logic.player.row;
				targetValue = targetIndex + paramA[pc];
				break;
			case 3: // 向左
				targetIndex = logic.player.col;
				targetValue = targetIndex - paramA[pc];
				break;
			}
			break;
		case 5: // 触发事件
			// Clearing skipping makes a skip run stop at each event.
			skipping = false;
			logic.openScreenWithMode(args[pc], paramA[pc], paramB[pc], paramC[pc]);
			delayTarget = 100;
			delay = 0;
			break;
		case 6:
			// A short wait of 2 updates; update also holds this opcode while a dialog is open.
			delayTarget = 2;
			delay = 0;

			// 设置节点
			curNode=logic.player;

			// paramA 1 links an enemy in the player's current facing.
			if (paramA[pc] == 1){
				logic.linkEnemy(curNode, curNode.direction);
			}
			// paramB 1 or 2 restores selected and assigns itemIds[0] or [1] with that resource
			// kind; other values load kind 0.
			if (paramB[pc] == 1) {
				if (logic.selected != null)
					logic.player.next = logic.selected;
				logic.assignQuest(logic.itemIds[0], logic.lastIndex, (byte)0);
				logic.game.loadResource(1, args[pc]);
			} else if (paramB[pc] == 2) {
				if (logic.selected != null)
					logic.player.next = logic.selected;
				logic.assignQuest(logic.itemIds[1], logic.lastIndex, (byte)0);
				logic.game.loadResource(2, args[pc]);
			} else {
				logic.game.loadResource(0, args[pc]);
			}
			break;
		case 7:
			// 设定标记
			loadCurrent();
			// setAction is left out while skipping and when paramA is 0 or more.
			if (!skipping && paramA[pc]<0) {
				logic.setAction(args[pc], paramB[pc]);
			}
			break;
		case 8: // 使用道具
			// distance is reused here as the item slot; -1 means the code was not found and
			// nothing is given.
			distance = logic.tables.indexOfCode(args[pc]);
			if (distance > -1) {
				int result = logic.game.giveItem(distance, paramA[pc], 0, false, 0);
				// Result 1 uses the slot. Result 0 re-arms the event and calls showMessage with -1.
				// Other results do nothing.
				if (result == 1) {
					logic.showMessage(distance, paramA[pc]);
				} else if (result == 0) {
					// The removed item id depends on the script, for example scriptId 2 gives 227.
					logic.removeItem((byte) (229-scriptId));
					logic.showMessage(-1, 0);
				}
			}
			delayTarget = 1;
			delay = 0;
			break;
		}
	}

	/**
	 * Runs once per request: re-centers on the main node and resets heldKey and effectId.
	 */
	private void applyRefresh() {
		if (!needsRefresh)
			return;

		needsRefresh = false;
		logic.heldKey = 0;
		logic.setPixelPosition(logic.player);
		logic.effectId = -1;
		logic.centerViewOn(logic.player.col, logic.player.row);
	}


	/**
	 * When Player2 is blocked nothing is reset, so the script state stays until a later call.
	 */
	public void finishStep() {
		if (Player2.isBlocked()) {
			return;
		}
		resetState();
		if(logic.game.charIndex==0){
			if (scriptId !=13){
				logic.setState((byte)1);
			}
		}else{
			logic.setState((byte)1);
		}

		// A skip still pending at the end becomes a refresh; actionState 5 also applies action 6.
		if (skipping) {
			needsRefresh = true;
			skipping = false;
			if (logic.animMode == 5)
				logic.setAction(6, 0);
		}

		applyRefresh();

		// In charIndex 0, script 13 loads data for script 55 and restarts at once, skipping
		// setState and leaving the game active; script 0 or 2 and any charIndex 1 script end
		// inactive.
		if (logic.game.charIndex==0){
			if (scriptId!=2){
				if (scriptId == 0) {
					logic.game.active = false;
				} else if (scriptId ==13){
					logic.game.loadData(19, 55, 0, 0);
					scriptId=55;
					prepare();
					return;
				}
			}
		}
		
		logic.game.active = false;
	}

	public void onTick() {
	}

	public void update() {

		if (count < 1 || pc < 0) {
			return;
		
		}
		// In charIndex 1, script 29 hides sprite 2 while pc is 12 to 35 and shows it otherwise.
		if (logic.game.charIndex==1){
			if(scriptId == 29){
				if(pc>11&&pc<36){
					logic.loadSprite(2, -1, false, 0);
				}else{
					logic.loadSprite(2, 0, true, 0);
				}
			}
		}
		
		
		// 处理脚本状态
		if (skipping) {
				// A skip during opcode 6 with loadPhase 1 or 2 releases the resources and ends the
				// skip without advancing pc.
				if (opcodes[pc] == 6 && logic.game.loadPhase > 0
						&& logic.game.loadPhase < 3) {
					logic.game.releaseResources();
					needsRefresh = true;
					applyRefresh();
					skipping = false;
					return;
				}

				// The head jumps straight to its goal: direction 1 from column 4 with targetValue
				// 7 swaps occupancy from row*mapWidth+4 to row*mapWidth+7. Followers are not
				// moved.
				if (opcodes[pc] == 2) { // 角色移动
					int colTarget = curNode.col;
					int rowTarget = curNode.row;
					if (curNode.direction == 0 || curNode.direction == 2) {
						rowTarget = targetValue;
					} else {
						colTarget = targetValue;
					}
					logic.swapOccupancy(curNode, curNode.row
							* logic.mapWidth + curNode.col, rowTarget
							* logic.mapWidth + colTarget);
					curNode.col = colTarget;
					curNode.row = rowTarget;
					if(this.curNode.id != 490)
					logic.setPixelPosition(curNode);
					curNode.step = curNode.steps;
				}
				// skipping stays set, so each later update advances one more instruction until an
				// event, a load or the end clears it.
				step();
				return;
		}

		if (delay < delayTarget)
			delay++;

		switch (opcodes[pc]) {
		case 0:
			if (delay != delayTarget)
				break;

				// Once the delay is up, opcode 0 clears boss mode and the head's phase before
				// moving on.
				logic.bossMode = false;
				curNode.phase=0;
				step();
			break;
		case 1:
			if (delay != delayTarget)
				break;
			step();
			break;
		case 2:
			if (curNode == null) {
				step();
				break;
			}
			// Keep stepping while the target cell is not reached or a step is still in progress,
			// shown by step differing from steps.
			if (targetIndex != targetValue
					|| curNode.step != curNode.steps) {
				// For an id 490 node the head uses updateLogic instead of applyStepNode; only
				// the followers are stepped.
				if(this.curNode.id == 490){
					logic.updateLogic();
					if (curNode.next != null) {
						applyStepNode(curNode.next);
						if (curNode.next.next != null) {
							applyStepNode(curNode.next.next);
							if (curNode.next.next.next != null) {
								applyStepNode(curNode.next.next.next);
							}
						}
					}
				}else{
					applyStepNode(curNode);
					if (curNode.next != null) {
						applyStepNode(curNode.next);
						if (curNode.next.next != null) {
							applyStepNode(curNode.next.next);
							if (curNode.next.next.next != null) {
								applyStepNode(curNode.next.next.next);
							}
						}
					}
				}

				// targetIndex follows the head's actual column or row, so the loop ends when the
				// head reaches targetValue.
				if (curNode.direction == 1 ||curNode.direction == 3){
					targetIndex = curNode.col;
				}else{
					targetIndex = curNode.row;
				}
				break;
			}
			if (delay != delayTarget)
				break;
			if(this.curNode.id == 490){
				logic.heldKey = 0;
				logic.player.phase=3;
			}
			step();
			break;
		case 3:
			if (curNode == null) {
				curNode.phase=0;
				curNode.tick=0;
				step();
				break;
			}

			// targetIndex only advances on updates where phase is not 2; for other nodes that same
			// update sets phase 2, so later counts wait until phase changes again.
			if (targetIndex != targetValue) {
				if (curNode.phase != 2) {
					if (this.curNode.id == 490){
						logic.heldKey=-5;
					}else{
						curNode.phase = 2;
						curNode.tick=0;
					}
					
					targetIndex++;
				}
				if(this.curNode.id == 490)
					logic.updateLogic();
				break;
			}
			if (delay != delayTarget)
				break;

			curNode.phase=0;
			curNode.tick=0;
			if(this.curNode.id == 490){
				logic.heldKey = 0;
			}
			step();
			break;
		case 4:
			// Each cell costs two moveCursor calls: scrolling right 2 from column 5 advances to 6,
			// calls moveCursor twice, advances to 7, calls it twice, then steps when subStep is
			// back at 2.
			if (targetIndex != targetValue) {
				if (subStep >= 2) {
					if (subOp == 1 || subOp == 2) {
						targetIndex++;
					} else {
						targetIndex--;
					}
					subStep = 0;
				}
			} else {
				if (subStep == 2)
					step();
			}

			if (subStep < 2) {
				moveCursor();
				subStep++;
			}

			break;
		case 5: // 触发事件
			if (delay != delayTarget)
				break;
			step();
			break;
		case 6:
			if (logic.game.inDialog || delay != delayTarget)
				break;
			step();
			break;
		case 7:
			if (delay != delayTarget)
				break;
			step();
			break;
		case 8: // 使用道具
			if (delay != delayTarget)
				break;
			step();
			break;
		}
	}

	/**
	 * A new step starts only after the previous one completed, when step equals steps;
	 * animateMove runs on every call.
	 */
	private void applyStepNode(TimedNode node) {

		if (node.step == node.steps) {
			switch (node.direction) {
			case 0: // 向上
				logic.moveUp(node);
				break;
			case 1: // 向右
				logic.moveRight(node);
				break;
			case 2: // 向下
				logic.moveDown(node);
				break;
			case 3: // 向左
				logic.moveLeft(node);
				break;
			}
			// phase 1 marks that a step has just been started.
			node.phase=1;
		}

		logic.animateMove(node);
	}

	/**
	 * targetIndex is passed to the clamp method chosen by subOp.
	 */
	private void moveCursor() {
		switch (subOp) {
		case 0: // 向上
			logic.clampScrollX(targetIndex);
			break;
		case 1: // 向右
			logic.clampScrollDown(targetIndex);
			break;
		case 2: // 向下
			logic.clampScrollRight(targetIndex);
			break;
		case 3: // 向左
			logic.clampScrollUp(targetIndex);
			break;
		}
	}
}
