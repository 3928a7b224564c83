import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: draws the map, units, effects and the HUD.
 */
public class Player2 extends Canvas implements Callback, Runnable {
    int frame;
    
    /**
     * Draws one frame in a fixed order: back buffer, effects, units and decorations row by row,
     * post-pass slots, HUD via updateTick, spotlight, then the countdown. Any early return skips
     * the later steps and leaves game.needsPaint set.
     */
    public void paintFrame() {
    
        // Skip the gameplay paint while the menu panel is open, unless a repaint was requested.
	if ((this.game.menuPanel.open) && (!this.game.needsPaint))
	{
	    return;
	}

	// Clear the screen to black.
	this.game.fillScreen(0);

	// Map view bounds
	int tx1 = this.viewLeft;
	int ty1 = this.viewTop;
	int tx2 = this.viewRight;
	int ty2 = this.viewBottom;

	// Pending redraw of the back buffer.
	if (this.lastMusic > 0)
	{
	    // Values 2 to 5 pass lastMusic - 2 (0 to 3) as the third argument. The first two arguments
	    // depend on graphicsIndex: (0, 1) for buffer 0, (1, 0) for buffer 1.
	    switch (this.lastMusic)
	    {
	    case 1:  // redraw the whole buffer and tile layer
		this.game.fillRectOn(0, 0,
		    TILE_SIZE * this.game.viewCols, TILE_SIZE * this.game.viewRows, 0,
		    this.backGraphics[this.graphicsIndex]);
		drawTileLayer(tx1, ty1, tx2, ty2, 0, 0);
		break;
	    case 2:
		if (this.graphicsIndex == 0)
		    redrawEdge(0, 1, 0);
		else
		    redrawEdge(1, 0, 0);
		break;
	    case 3:
		if (this.graphicsIndex == 0)
		    redrawEdge(0, 1, 1);
		else
		    redrawEdge(1, 0, 1);
		break;
	    case 4:
		if (this.graphicsIndex == 0)
		    redrawEdge(0, 1, 2);
		else
		    redrawEdge(1, 0, 2);
		break;
	    case 5:
		if (this.graphicsIndex == 0)
		    redrawEdge(0, 1, 3);
		else
		    redrawEdge(1, 0, 3);
		break;
	    }
	    
            // Prevent a repeated redraw.
	    this.lastMusic = 0;
	}

	// Full back buffer redraw.
	if (this.game.fullRedraw)
	{
	    this.game.fillRectOn(0, 0,
	        TILE_SIZE * this.game.viewCols, TILE_SIZE * this.game.viewRows, 0,
	        this.backGraphics[this.graphicsIndex]);
	    drawTileLayer(tx1, ty1, tx2, ty2, 0, 0);
	    this.game.fullRedraw = false;
	}

	// Timed screen effects.
	switch (animMode)
	{
	case 2:
	    // Once animStep reaches animLength the mode is reset and this frame falls through to a
	    // normal map paint.
	    if (this.animStep >= this.animLength)
	    {
		resetAction();
		break;
	    }
	    // Steps 0, 3, 6, ... end the frame on a white screen after the HUD tick. Other steps paint
	    // the map as usual.
	    if (this.animStep % 3 == 0)
	    {
		// Flash white every third step.
		this.game.fillScreen(0xFFFFFF);
		updateTick();
		this.animStep++;
		return;
	    }
	    this.animStep++;
	    break;

	case 3:
	    if (this.animStep >= this.animLength)
	    {
		resetAction();
		break;
	    }
	    // Only the HUD tick runs over the black screen until the step count runs out.
	    updateTick();
	    this.animStep++;
	    return;

	case 4:  // days later
	case 14: // months later
	    if (this.animStep >= this.animLength)
	    {
		resetAction();
		break;
	    }
	    if (this.animMode == 14)
		this.game.drawText("\u51e0\u4e2a\u6708\u540e\u2026", 0, this.game.originY - 5, 0xFFFFFF);
	    else
		this.game.drawText("\u51e0\u5929\u540e\u2026", 0, this.game.originY - 5, 0xFFFFFF);
	    this.animStep++;
	    return;
	}

	// Blit back buffer.
	this.game.drawImage(this.backBuffers[this.graphicsIndex], -this.camX + this.cursorX, -this.camY + this.cursorY);

	// Black out the side margins when the map is narrower than the screen.
	if (this.drawOffsetX > 0)
	{
	    this.game.fillRect(0, 0, this.drawOffsetX, this.game.areaHeight, 0);
	    this.game.fillRect(this.game.areaWidth - this.drawOffsetX, 0, this.drawOffsetX, this.game.areaHeight, 0);
	}

	// Markers below the units on map 127.
	if (this.game.mapId == 127 && this.sprites[7] != null)
	    drawCursor(0);

	// Draw simple timed area effects from effects[].
	for (int i = 0; i < this.effectCount; i++)
	{
	    if (!this.effects[i].visible)
		continue;

	    // Effects sit 2 px right of and 1 px above their tile. The shadow is drawn at dx - 1, dy +
	    // 14.
	    int dx = this.effects[i].col * TILE_SIZE - this.offsetX + 2 + this.drawOffsetX;
	    int dy = this.effects[i].row * TILE_SIZE - 1 - this.offsetY + this.drawOffsetY;
	    
            // Draw shadow.
	    this.game.drawImage(this.sprites[6], dx - 1, dy + 14);
	    
            // Draw effect; it blinks once it is older than 180 frames.
	    if (this.effects[i].age > 180)
	    {
		// Past age 180 the effect shows only on every third frame and 1 px lower. It is hidden
		// after 216, so the blinking lasts 36 frames, or 12 flashes.
		if (this.effects[i].age % 3 == 0)
		    this.game.drawRegion(this.effectImages[1], dx, dy + 1,
		        this.effects[i].type * TILE_SIZE, 0, TILE_SIZE, TILE_SIZE);
	    }
	    else
	    {
		this.game.drawRegion(this.effectImages[1], dx, dy,
		    this.effects[i].type * TILE_SIZE, 0, TILE_SIZE, TILE_SIZE);
	    }

            // Effects do not age while the state is 3.
	    if (this.state != 3)
	    {
		// While state is 3, effects neither age nor expire.
		this.effects[i].age++;
		// Remove the effect after 216 frames.
		if (this.effects[i].age > 216)
		    this.effects[i].visible = false;
	    }
	}

	// Set to 0 once the screen has been cleared for the unit pass.
	int preDrawActive = 1;
	
	// While busy, black out the screen outside a band, then handle the turn end.
	if ((this.busy) && (this.alertPanel % 10 == 0))
	{
	    // Only a band around originY stays visible. It is 40 px narrower per animationTick: with
	    // originY 160 and tick 2, rows 120 to 199 remain.
	    this.game.fillRect(0, 0, this.game.areaWidth, this.game.originY - this.game.animationTick * 20, 0);
	    this.game.fillRect(0, this.game.originY + this.game.animationTick * 20, this.game.areaWidth, this.game.originY - this.game.animationTick * 20, 0);
	    
            // Proceed to turn end.
	    checkTurnEnd();
	    // Returning here skips updateTick, so checkTurnEnd still runs once per frame.
	    return;
	}

	// Pre-pass - clear the screen before a moving hero or trap slot is drawn.
	boolean active = isHeroMoving();
	// The clear happens at most once per frame and wipes the blitted map. When it happens, the
	// decoration pass below is skipped.
	if ((active) && (preDrawActive != 0))
	{
	    this.game.fillScreen(0);
	    preDrawActive = 0;
	}
	for (int i = 0; i < this.slotCount; i++)
	{
	    // Slots of kind -100 are number displays. They are drawn only in the post pass.
	    if ((!this.enemies[i].visible) || (this.enemies[i].kind == -100))
		continue;
	    if ((active) && (preDrawActive != 0))
	    {
		this.game.fillScreen(0);
		preDrawActive = 0;
	    }
	    // Trap slots (type 42) animate here, under the units. The post pass skips them, so each
	    // advances once per frame.
	    if (isTrapTile(this.enemies[i].type))
	    {
	   	if (preDrawActive != 0)
		{
		    this.game.fillScreen(0);
		    preDrawActive = 0;
		}
		stepAnimation(this.enemies[i]);
	    }
	}

	// Expand the tile range.
	ty1--;
	// The range grows one tile left, up and right and two rows down, clamped to the map. For
	// example, view 0-9 x 0-7 on a 20 x 15 map gives columns 0-10 and rows 0-9.
	if (--tx1 < 0) tx1 = 0;
	if (ty1 < 0) ty1 = 0;
	// Any exception abandons the remaining rows silently. The passes after the catch still run.
	try
	{
	    tx2++;
	    if (tx2 >= this.mapWidth) tx2 = this.mapWidth - 1;
	    ty2 += 2;
	    if (ty2 >= this.mapHeight) ty2 = this.mapHeight - 1;

	    // Unit and decoration layer, row by row.
	    for (int r = ty1; r <= ty2; r++)
	    {
		for (int c = tx1; c <= tx2; c++)
		{
		    // Tiles are row-major: index = r * mapWidth + c. With byte dimensions a map is at most
		    // 127 x 127.
		    short tid = this.tiles[r * this.mapWidth + c];
		    
		    int wx = c * TILE_SIZE - this.offsetX + this.drawOffsetX;
		    int wy = r * TILE_SIZE - this.offsetY + this.drawOffsetY;

		    // Tile ids in [300, 320) and [330, 350) are units. They are drawn with false only
		    // while paused and the hero moves.
		    if (((tid >= 330) && (tid < 350)) || ((tid >= 300) && (tid < 320)))
		    {
			if (this.paused == true && active)
			    drawUnit(tid, false);
			else
			    drawUnit(tid, true);
		    }
		}

	        // Player on this row.
	        if (!this.isPaused && this.player.row == r)
	        {
	            if (this.paused == true && active)
	                drawUnit((short)490, false);
	            else
	                drawUnit((short)490, true);
	        }

	        boolean redrawTrapDigit = false;
	        int trapDigit = 0;
		// Decoration tiles [350-370).
		if (preDrawActive != 0)
		{
		    // Decorations are drawn only if no pre-pass clear happened this frame.
		    for (int c = tx1; c <= tx2; c++)
		    {
		        short tid = this.tiles[r * this.mapWidth + c];
		        if ((tid < 350) || (tid >= 370))
		            continue;

		        byte oxx, oyy;
		        // Decoration 7 gets an extra 24 px on both axes on top of its table offset.
		        if (tid - 350 == 7)
		        {
		            oxx = (byte)(this.tileOffsetX[tid - 350] + 24);
		            oyy = (byte)(this.tileOffsetY[tid - 350] + 24);
		        }
		        else
		        {
		            oxx = this.tileOffsetX[tid - 350];
		            oyy = this.tileOffsetY[tid - 350];
		        }
		        // Decorations shift by twice cursorX/cursorY, while the back buffer shifts by the
		        // plain value.
		        int wx = c * TILE_SIZE - this.offsetX + oxx + this.drawOffsetX + (this.cursorX * 2);
		        int wy = r * TILE_SIZE - this.offsetY + oyy + this.drawOffsetY + (this.cursorY * 2);
		        this.game.drawImage(this.decorImages[tid - 350], wx, wy);
		    }
		}
	    }
	}
	catch (Exception ex)
	{
	}

	// Player marker on map 63.
	if (this.game.mapId == 63 && this.sprites[7] != null)
	    drawCursor(1);

	// Post pass - loop all active slots.
	for (int i = 0; i < this.slotCount; i++)
	{
	    if (!this.enemies[i].visible)
		continue;
	    
	    if (this.enemies[i].kind == -100)
	    {
		drawNumber(this.enemies[i]);
	    }
	    else
	    {
		if (isTrapTile(this.enemies[i].type))
		    continue;
		stepAnimation(this.enemies[i]);
	    }
	}

	// The HUD is drawn after all units, so it sits on top. The spotlight below can still black it
	// out.
	updateTick();

	// Spotlight on the focus target while animMode is 5 (opening) or 6 (closing).
	if ((this.focusTarget != null) && ((this.animMode == 5) || (this.animMode == 6)) && (this.animStep < this.animLength))
	{
	    int cx = this.focusTarget.posX - this.offsetX + this.drawOffsetX + this.focusOffsetX;
	    int cy = this.focusTarget.posY - this.offsetY + this.drawOffsetY - TILE_SIZE + this.focusOffsetY;
	    // Step 0 is fully black. Steps 1, 2 and 3 open a 160 px wide band of 10, 32 and 96 px
	    // around the target. Later steps draw nothing.
	    switch (this.animStep)
	    {
	    case 0:
	        this.game.fillScreen(0x000000);
	        break;
	    case 1:
	        // Black out everything outside the band around the target.
	        this.game.fillRect(0, 0, this.game.areaWidth, cy - 5, 0x000000);
			this.game.fillRect(0, cy + 5, this.game.areaWidth, this.game.areaHeight - (cy + 5), 0x000000);
			this.game.fillRect(0, cy - 5, cx - 80, 10, 0x000000);
			this.game.fillRect(cx + 80, cy - 5, this.game.areaWidth - (cx + 80), 10, 0x000000);
	        // Outline the band.
	        this.game.drawRect(cx - TILE_SIZE * 5, cy - 5, TILE_SIZE * 10, 10, 0xCEBA8C);
	        break;
	    case 2:
	        // Black out everything outside the band around the target.
	        this.game.fillRect(0, 0, this.game.areaWidth, cy - TILE_SIZE, 0x000000);
			this.game.fillRect(0, cy + TILE_SIZE, this.game.areaWidth, this.game.areaHeight - (cy + TILE_SIZE), 0x000000);
			this.game.fillRect(0, cy - TILE_SIZE, cx - 80, TILE_SIZE * 2, 0x000000);
			this.game.fillRect(cx + 80, cy - TILE_SIZE, this.game.areaWidth - (cx + 80), TILE_SIZE * 2, 0x000000);
	        // Outline the band.
	        this.game.drawRect(cx - TILE_SIZE * 5, cy - TILE_SIZE, TILE_SIZE * 10, TILE_SIZE * 2, 0xCEBA8C);
	        break;
	    case 3:
	        // Black out everything outside the band around the target.
	        this.game.fillRect(0, 0, this.game.areaWidth, cy - TILE_SIZE * 3, 0x000000);
			this.game.fillRect(0, cy + TILE_SIZE * 3, this.game.areaWidth, this.game.areaHeight - (cy + TILE_SIZE * 3), 0x000000);
			this.game.fillRect(0, cy - TILE_SIZE * 3, cx - 80, TILE_SIZE * 6, 0x000000);
			this.game.fillRect(cx + 80, cy - TILE_SIZE * 3, this.game.areaWidth - (cx + 80), TILE_SIZE * 6, 0x000000);
	        // Outline the band.
	        this.game.drawRect(cx - TILE_SIZE * 5, cy - TILE_SIZE * 3, TILE_SIZE * 10, TILE_SIZE * 6, 0xCEBA8C);
	        break;
	    }

	    // Mode 5 stops at animLength - 1 and holds there. Mode 6 counts down and resets once the
	    // step goes below 0.
	    if (this.animMode == 5)
	    {
	        this.animStep++;
	     if (this.animStep == this.animLength)
	         this.animStep--;
	    }
	    else if (this.animMode == 6)
	    {
	     this.animStep--;
	     if (this.animStep < 0)
	         resetAction();
	    }
	}

	drawCountdown();

	// Reset the repaint request at the end of the gameplay paint.
	if (this.game.needsPaint)
	    this.game.needsPaint = false;
    }
    
    public void drawCursor(int type)
    {
	int wx = 0;
	int wy = 0;
	int tid = 0;
	int checkingTrap = 0;

	// Type 0 keeps four random markers near the player. Type 1 shows a marker on the player.
	if (type == 0)
	{
	    for (int i = 0; i < 4; i++)
	    {
		if (this.effectLives[i] > 0)
		{
		    wx = this.effectCols[i] * TILE_SIZE - this.offsetX + this.drawOffsetX - 6;
		    wy = this.effectRows[i] * TILE_SIZE - this.offsetY + this.drawOffsetY - 6;
		    // The player occupies tile id 490, so stepping onto an armed marker fires event 77 and
		    // clears that slot to -1.
		    if (this.tiles[this.effectRows[i] * this.mapWidth + this.effectCols[i]] == 490)
		    {
			spawnEvent(77, this.effectCols[i], this.effectRows[i], 0, 0, (byte)-1, 0);
			triggerIfInside(this.effectCols[i], this.effectRows[i], this.effectCols[i], this.effectRows[i], -1000);
			this.effectLives[i] = 0;
			this.effectCols[i] = -1;
			this.effectRows[i] = -1;
		    }
		    else
		    {
			this.game.drawImage(this.sprites[7], wx, wy);
		    }
		}
		else
		{
		    // Pick a random tile up to 3 steps ahead of the player.
		    int ranrech = this.game.randomRange(0, 4);
		    int hitx = 0;
		    int hity = 0;
		    // dir 0 steps +row, 1 steps -col, 2 steps -row and 3 steps +col.
		    switch (this.player.dir)
		    {
		    case 0:
		        hity = 1;
		        break;
		    case 1:
		        hitx = -1;
		        break;
		    case 2:
		        hity = -1;
		        break;
		    case 3:
		        hitx = 1;
		        break;
		    }
		    this.effectCols[i] = this.player.col + ranrech*hitx;
		    this.effectRows[i] = this.player.row + ranrech*hity;
		    if (this.effectCols[i] <= 0) this.effectCols[i] = 0;
		    if (this.effectRows[i] <= 0) this.effectRows[i] = 0;
		    if (this.effectCols[i] >= this.mapWidth) this.effectCols[i] = this.mapWidth - 1;
		    if (this.effectRows[i] >= this.mapHeight) this.effectRows[i] = this.mapHeight - 1;
		    // A slot is armed only on tile 250. Otherwise it is re-rolled on the next call.
		    if (this.tiles[this.effectRows[i] * this.mapWidth + this.effectCols[i]] == 250)
		    {
			this.effectLives[i] = 1;
		    }
		}
	    }
	}
	else if (type == 1)
	{
	    if (this.showPlayerMarker)
	    {
		// The player's direction is forced to 0 on every frame the marker is shown.
		this.player.dir = 0;
		wx = this.player.col * TILE_SIZE - this.offsetX + this.drawOffsetX;
		wy = this.player.row * TILE_SIZE - this.offsetY + this.drawOffsetY;
		this.game.drawImage(this.sprites[7], wx, wy);
	    }
	}
    }

    /**
     * Whether the player is currently moving.
     */
    private boolean isHeroMoving() {
	if (this.player.speed2 > 0)
	    return true;
	return false;
    }

    /**
     * Whether the slot type is the trap type 42.
     */
    private boolean isTrapTile(byte trapIndex)
    {
	if ((trapIndex >= 0) && (trapIndex == 42))
	    return true;
	return false;
    }

    /**
     * Draws the equipment icons with their cooldown bars and the buff icons.
     */
    public void drawStatusIcons() {
    	// Every y below subtracts 33, so this translate nets to zero. It must be undone at the
    	// end, or all later drawing shifts.
    	this.game.graphics.translate(0, 33);

	int i = 0;
	int fs = 0;
	int dui = 0;
	int yup = 0;
	for (; i < 3; i++)
	{
	    if (this.equipment[i] > -1)
	    {
		this.game.drawRegion(this.sprites[2], 5,
		    this.game.areaHeight - 47 + i * 13 + 6 - 33, this.equipment[i] * TILE_SIZE * 3 / 4, 0, TILE_SIZE * 3 / 4, TILE_SIZE * 3 / 4);
		if (this.cooldowns3[this.equipment[i]] > 0)
		{
		    // The bar height is the cooldown scaled to the 12 px icon. For example, cooldown 5
		    // with priority 10 gives 6 px.
		    dui = this.cooldowns3[this.equipment[i]] * TILE_SIZE * 3 / 4 / getPriority(this.equipment[i]);
		    this.game.fillRect(5, this.game.areaHeight - 47 + i * 13 + 6 - 33, TILE_SIZE * 3 / 4, dui, 0);
		}
	    }
	    // Only rows 0 and 1 carry buff icons.
	    if (i != 2)
	    {
		if (this.buffs[i] > -1)
		{
		    this.game.drawBuffIcon(this.game.areaWidth - 17,
		    this.game.areaHeight - 47 + i * 13 + 6 - 33, this.buffs[i]);
		    this.game.drawDigits(this.game.images[1], this.game.areaWidth - 9,
		    this.game.areaHeight - 47 + i * 13 + 6 + 6 - 33, 5, 7, this.buffTurns[i], -1, -1);
		}
	    }
	}
	if (this.equipment[3] > -1)
	{
	    this.game.drawRegion(this.sprites[4],
	        this.game.originX - 9 + 3, this.game.areaHeight - 28 + 3 - 33, TILE_SIZE * 3 / 4 * this.equipment[3], 0, TILE_SIZE * 3 / 4, TILE_SIZE * 3 / 4);
	    // Equipment slot 3 keeps its cooldown at index + 16.
	    if ((this.cooldowns3[this.equipment[3] + 16] > 0) && (!this.bonusActive2))
	    {
		dui = this.cooldowns3[this.equipment[3] + 16] * TILE_SIZE * 3 / 4 / getBaseChance();
		this.game.fillRect(this.game.originX - 9 + 3,
		    this.game.areaHeight - 28 + 3 - 33, TILE_SIZE * 3 / 4, dui, 0);
	    }
	}
    	
    	this.game.graphics.translate(0, -33);
    }

    /**
     * Respawns the effects of the active buffs.
     */
    public void refreshBuffs() {
	if (this.cooldowns2[0] > 0)
	    spawnEvent(48,
	        this.player.col, this.player.row, 0,
	        -TILE_SIZE * 2, (byte)-1, 0);

	if (this.cooldowns2[1] > 0)
	{
	    spawnEvent(49, this.player.col, this.player.row, 0, 0, (byte)-1, 0);
	    this.player.zoom = 4;
	    // posZoom = 16 / 4 = 4. Expiry restores zoom 2, which gives 8.
	    this.posZoom = TILE_SIZE / this.player.zoom;
	    this.player.zoomBase = this.player.zoom;
	}
	if (this.cooldowns2[2] > 0)
	    spawnEvent(50,
	        this.player.col, this.player.row, 0,
	        -TILE_SIZE * 2, (byte)-1, 0);

	if (this.cooldowns2[3] > 0)
	    spawnEvent(51,
	        this.player.col, this.player.row, 0,
	        0, (byte)-1, 0);

	if (this.cooldowns2[4] > 0)
	    spawnEvent(52,
	        this.player.col, this.player.row, 0,
	        0, (byte)-1, 0);

	this.redrawNeeded = false;
    }

    /**
     * Per-frame update of buffs, timers, panels and messages.
     */
    public void updateTick() {
	int k = 0;
	int child = -1;
	int s = 0;
	int v = 0;
	if (this.bonusActive2)
	{
	    this.showBuffIcon(this.equipment[3] % 6);
	}
	
	// Standing in front of tile 250 for 10 frames triggers the equipped item.
	if (this.hasTarget)
	{
	    child = -1;
	    // Off the map (-1) is treated as 255, which never matches 250.
	    s = stepIndex(this.player.col, this.player.row, this.player.dir, 1);
	    if (s > -1)
	    {
		v = this.tiles[s];
	    }
	    else
	    {
		v =255;
	    }
	    if (v == 250)
	    {
		this.hoverX++;
		// Every 10th frame spent facing tile 250 fires equipment 4.
		if (this.hoverX == 10)
		{
		    drawArrows(this.equipment[4], 1);
		    this.hoverX = 0;
		}
	    }
	}
	
	// Count down the short timer.
	if (this.cooldown2 > -1)
	{
	    this.cooldown2--;
	    if (this.cooldown2 == -1)
	    {
		this.cooldown2 = -1;
	    }
	}
	int dn = 0;
	for (int i = 0; i < 12; i++)
	{
	    // Buff timers freeze while the player moves (speed2 > 0).
	    if ((this.cooldowns2[i] > 0) && (this.player.speed2 == 0))
	    {
		// Buff 0 drains 3% every 10 ticks, but never below 1.
		if ((i == 0) && ((this.game.animationTick % (10 + k) == 0) && (this.game.choice <0)))
		{
		    // The drain is 3% of duration with a minimum of 1, capped so elapsed stays at least 1.
		    // For example, duration 200 gives 6, but with elapsed 4 only 3 is taken.
		    if (this.game.discounted)
		        k = this.player.duration * 3 / 100;
		    else
		        k = this.player.duration * 3 / 100;
		    if (k < 1)
		        k = 1;
		    if (this.player.elapsed - k < 1)
		        k = this.player.elapsed - 1;
		    if (this.state ==3)
		    {
		    }
		    else
		        changeStat(-k, true);
		}

        // Buff 4 drains 2% and reduces stats[2] by 5% every 20 ticks.
        if ((i == 4) && ((this.game.animationTick % 20 == 0) && (this.game.choice < 0)))
        {
            changeStat(-((this.player.duration * 2) / 100), true);
            // Integer percent: 40 drops to 38, and values below 20 lose nothing.
            this.stats[2] -= ((this.stats[2] * 5)/100);
            if (this.stats[2] < 0)
                this.stats[2] = 0;
        }
		
		dn++;
		if (this.state != 3)
		{
		    if ((this.cutsceneDelay == 0) && (this.game.choice < 0))
		    {
		        // Counting also pauses during cutscenes and while a choice is open.
		        this.cooldowns2[i]--;
		    }
		    // A buff whose effect slot exists but was hidden gets its effect respawned.
		    if ((heldSlots[0] != null) && ((this.cooldowns2[0] > 0) && (!heldSlots[0].visible)))
		    {
		        spawnEvent(48,
		            this.player.col, this.player.row, 0,
		            -TILE_SIZE * 2, (byte)-1, 0);
		    }
		    if ((heldSlots[1] != null) && ((this.cooldowns2[1] > 0) && (!heldSlots[1].visible)))
		    {
		        spawnEvent(49,
		        this.player.col, this.player.row, 0, 0, (byte)-1, 0);
		    }
		    if ((heldSlots[2] != null) && ((this.cooldowns2[2] > 0) && (!heldSlots[2].visible)))
		    {
		        spawnEvent(50,
		        this.player.col, this.player.row, 0,
		        -TILE_SIZE * 2, (byte)-1, 0);
		    }
		    if ((heldSlots[3] != null) && ((this.cooldowns2[3] > 0) && (!heldSlots[3].visible)))
		    {
		        spawnEvent(51,
		        this.player.col, this.player.row, 0,TILE_SIZE/2, (byte)-1, 0);
		    }
		    if ((heldSlots[4] != null) && ((this.cooldowns2[4] > 0) && (!heldSlots[4].visible)))
		    {
		        spawnEvent(52,
		        this.player.col, this.player.row, 0, 0, (byte)-1, 0);
		    }
		}
	    }
	    else if (this.cooldowns2[i] == 0)
	    {
		// 0 marks an expired timer awaiting cleanup, and -1 marks it inactive.
		if ((i == 0) || (i == 2) || (i == 3) || (i == 4))
		{
		    this.cooldowns2[i] = -1;
		    if (heldSlots[i] != null)
		    {
		        heldSlots[i].visible = false;
		        heldSlots[i] = null;
		    }
		    heldSlots[i] = null;
		}
		else if (i == 1)
		{
		    // Buff 1 expired: back to the normal speed.
		    if ((this.player.zoom == 4) && (this.player.zoom == this.player.zoomBase))
		    {
		        TimedNode p = this.player;
		        this.player.zoom = 2;
		        p.zoomBase = 2;
		        this.posZoom = TILE_SIZE / this.player.zoom;
		        this.cooldowns2[i] = -1;
		        if (heldSlots[i] != null)
		        {
		            heldSlots[i].visible = false;
		            heldSlots[i] = null;
		        }
		    }
		}
		else
		{
		    this.cooldowns2[i] = -1;
		}
	    }
	}
	if (!this.game.active)
	{
	    drawHud();
	}

	// Only one of panels 2, 3 and 5 shows at a time, in that priority. Showing one zeroes the
	// others and cancels the combo panel.
	if (this.cooldowns[0] > 0)
	{
	    if (this.cooldowns[1] > 0)
	        this.cooldowns[1] = 0;
	    if (this.cooldowns[2] > 0)
	        this.cooldowns[2] = 0;
	    this.comboCount = -1;
	
	    drawPanel(2);
		this.cooldowns[0]--;
	}
	else if (this.cooldowns[1] > 0)
	{
	    if (this.cooldowns[0] > 0)
	        this.cooldowns[0] = 0;
	    if (this.cooldowns[2] > 0)
	        this.cooldowns[2] = 0;
	    this.comboCount = -1;
	    
	    drawPanel(3);
		this.cooldowns[1]--;
	}
	else if (this.cooldowns[2] > 0)
	{
	    if (this.cooldowns[0] > 0)
	        this.cooldowns[0] = 0;
	    if (this.cooldowns[1] > 0)
	        this.cooldowns[1] = 0;
	    this.comboCount = -1;
	    
	    drawPanel(5);
		this.cooldowns[2]--;
	}
	else if (this.comboCount > 0)
	{
	    this.cooldowns[0] = 0;
	    this.cooldowns[1] = 0;
	    this.cooldowns[2] = 0;
	    drawPanel(6);
		this.comboCount--;
	}

	if (this.delayTimer > 0)
	{
	    drawPanel(1);
		this.delayTimer--;
		if (this.delayTimer == 0)
		{
		}
	}

	// Timed message boxes at the right edge.
	int c = 0;
	int buttonTopPadding = 0;
	int boxX = 0;
	// There are four message slots, 26 px apart, from y = 36. Slot 2 sits at y = 88.
	for (c = 0; c < 4; c++)
	{
	    if (this.counters[c] > 0)
	    {
		boxX = this.game.areaWidth - 110;
		buttonTopPadding = 4;
		this.game.drawBox(boxX, buttonTopPadding + 28 + 4 + c * 26, 110, 26, 3089956, 14126865, 8286734);
		if (this.messageKinds[c] > -1)
		{
		    this.game.drawBox(boxX, buttonTopPadding + 28 + 4 + c * 26, 110, 26, 3089956, 14126865, 8286734);
		    if (this.game.itemRank(this.messageKinds[c]) < 20)
		        this.game.drawText(this.labels[c], boxX / 2, buttonTopPadding + 28 + 4 + 5 + c * 26 + 1, 0xFFFFFF);
		    else
		        this.game.drawText(this.labels[c], boxX / 2, buttonTopPadding + 28 + 4 + 5 + c * 26 + 1, this.game.itemColor(this.messageKinds[c]));
		}
		else if ((this.messageKinds[c] == -1) || (this.messageKinds[c] == -2))
		{
		    if (this.messageKinds[c] == -1)
		    {
		        // Kind -1 uses a wider 150 px box, extended 40 px to the left.
		        this.game.drawBox(boxX - 40, buttonTopPadding + 28 + 4 + c * 26, 150, 26, 3089956, 14126865, 8286734);
		        this.game.drawText(this.labels[c],
		            boxX / 2 - 20, buttonTopPadding + 28 + 4 + 5 + c * 26 + 1, 0xFFFFFF);
		    }
		    else
		    {
		        this.game.drawBox(boxX, buttonTopPadding + 28 + 4 + c * 26, 110, 26, 3089956, 14126865, 8286734);
		        this.game.drawText(this.labels[c], boxX / 2, buttonTopPadding + 28 + 4 + 5 + c * 26 + 1, 0xFFFFFF);
		    }
		}
		this.counters[c]--;
	    }
	}
	if (this.busy)
	{
	    drawPanel(this.alertPanel);

	    // Proceed to turn end.
	    checkTurnEnd();
	}

	// Debug output: map id, player position and speed.
	if (this.game.debugMode)
	{
	    this.game.drawDigits(this.game.images[1], 0, 1, 5, 7, this.game.mapId, 1, 0);
	    this.game.drawDigits(this.game.images[1], this.game.originX, 1, 5, 7, this.player.col, 0, -1);
	    this.game.drawDigits(this.game.images[1], this.game.originX + 10, 1, 5, 7, this.player.row, 0, -1);
	    this.game.drawDigits(this.game.images[1], this.game.originX + 22, 1, 5, 7, this.player.zoom, 0, -1);
	}
    }

    byte[] tileOffsetX;
    byte[] tileOffsetY;

    int animStep;
    int animLength;
    int animMode;

    int cursorX;
    int cursorY;

    static final byte DRAW_LAYERS = 3;

    byte state;

    GameCanvas game;

    Image[] decorImages;
    Image[] effectImages;
    Image[] sprites;

    boolean busy;
    int alertPanel;

    /**
     * These are counts of tiles, capped at 127 by the byte type.
     */
    byte mapWidth;
    byte mapHeight;
    short[] tiles;
    byte[] tileData;

    int camX;
    int camY;

    int viewLeft;
    int viewTop;
    int viewRight;
    int viewBottom;

    int drawOffsetX;
    int drawOffsetY;

    // Frames per tile step.
    int posZoom;

    static final int TILE_SIZE = 16;

    // Scroll position of the map in pixels.
    int offsetX;
    int offsetY;

    // Pending back buffer redraw request.
    int lastMusic;

    Image[] backBuffers;
    Graphics[] backGraphics;
    /**
     * Selects the current entry in backBuffers and backGraphics.
     */
    byte graphicsIndex;

    static final byte BORDER = 2;
    static final byte LAYER_COUNT = 4;

    int delayTimer;
    int actionTimer;
    boolean paused;

    Layout[] enemies;
    Layout[] heldSlots;
    int slotCount;

    TimedNode player;
    TimedNode focusTarget;

    Layout[] effects;

    int[] counters;
    String[] labels;
    int[] messageKinds;

    byte effectCount;

    static final byte MAX_DIR = 8;
    static final byte MAX_BARS = 3;

    int[] stats;
    int[] cooldowns3;
    int[] equipment;
    int[] cooldowns2;
    int[] buffs;
    int[] buffTurns;

    byte cursor;
    byte direction;
    byte columnCount;
    byte pendingMode;

    byte[][] itemParams;
    int[][] tileLookup;

    boolean cancelled;
    boolean isPaused;
    byte maxSlots;

    int focusOffsetX;
    int focusOffsetY;

    boolean comboState;
    int[] cooldowns;
    int cutsceneDelay;
    boolean bonusActive2;
    boolean redrawNeeded;
    boolean showPlayerMarker;
    byte cooldown2;
    int hoverX;
    boolean hasTarget;
    int comboCount;

    int[] effectCols;
    int[] effectRows;
    int[] effectLives;

    boolean forceRedraw;
    boolean flashing;
}
