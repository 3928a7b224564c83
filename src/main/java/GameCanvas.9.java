import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	int count;
	boolean evaMode;
	int counter;
	int state;
	int gold;
	int charIndex;
	int[] itemIds;
	int[] indexMap;
	int menuCursor;
	int[] values;
	String[] messages;
	int tabNum;
	String[] info;
	Image[] hudImages;
	Image[] images;
	public static final int KEY_FIRE = -5;
	int originX;
	int originY;
	int areaWidth;
	int areaHeight;
	static boolean running = false;
	Player2 player;
	DataTable dt;
	byte[] actionValue;
	int[] storytable;
	int textStartY;
	int currentMap;
	int textY;
	Image[] tileImages;
	Image[] heroImages;
	String[] Talk;
	int step;
	char[][][] texts;
	int[] codes;
	Image bottomIcon;

	public void paintDialog() {
		int cruX, cruY;
		if (player != null) {
			drawPanelFrame(8);
		} else {
			drawPanelFrame(8);
		}
		// An empty first info line selects the confirm dialog with price and gold. Otherwise the
		// info lines are listed and the line at tabNum is drawn red.
		if (info[0].length() == 0) {// 确定对话框
			int value = 0;
			if (tabNum < 2 && player.currentRunner == null) {
				drawDigits(images[1], originX + 44 - 9, originY - 33 + 5, 5,
						7, gold, -1, -1);
				drawImageAt(
						images[9],
						(originX + 44 + 7 - 9),
						(originY - 33 + 4));
				
			}
			cruX = originX + (-59) + 32 - 14;
			cruY = originY + (-33) + 38 - 19;
			fillRectAt(cruX, cruY, 14, 14, 0x00000000);
			drawRectAt(cruX - 1, cruY - 1, 16, 16, 0x00FF0000);
			// Divisor for every price below; evaMode halves them before any multiplying.
			int gasDoll=1;
			if(evaMode)
				gasDoll=2;
			// Only modes 1 to 3 set value, and only with select 0 or 1. Every other case shows 0.
			switch (player.currentRunner.mode) {
			case 1:
			case 2:
			case 3:
				if (player.currentRunner.select == 0) {
					int code = indexMap[player.currentRunner.code];
					drawTileIcon(originX - 59 + 19, originY - 33 + 20, code);
					// Price per unit is the limit divided by gasDoll, then times 4 and times tier.
					// The division truncates first, so a limit of 101 in evaMode gives 50, then
					// 200 per tier.
					value = dt.limits[code] / gasDoll;
					value *= 4;
					value *= player.currentRunner.tier;

				} else if (player.currentRunner.select == 1) {
					int code = itemIds[player.currentRunner.code];// 背包中的索引
					drawTileIcon(originX - 59 + 19, originY - 33 + 20, code);
					// For codes whose ten-thousands-and-up part is exactly 1, the price is four
					// fifths, otherwise a quarter. With a base of 50 and tier 1 that is 40 or 12,
					// both truncated.
					if (dt.codes[code] / 100000 == 1) {// 买卖不一样
						value = dt.limits[code] / gasDoll;
						value = 4 * value / 5;
						value *= player.currentRunner.tier;
					} else {
						value = dt.limits[code] / gasDoll;
						value /= 4;
						value *= player.currentRunner.tier;
					}
				}

				break;
			}
			if (tabNum < 2 || tabNum == 3) {
				drawImageClipped(images[1], originX - 59 + 47, originY - 33 + 22, 86, 0, 7, 7);
				// The four arrow sprites are hidden only in mode 2 with select 0.
				if (player == null || player.currentRunner == null || player.currentRunner.mode != 2
						|| player.currentRunner.select != 0) {
					drawImageAt(player.currentRunner.sprites[1][27], originX - 59 + 80, originY - 33 + 15);
					drawImageAt(player.currentRunner.sprites[1][28], originX - 59 + 80, originY - 33 + 34);
					drawImageAt(player.currentRunner.sprites[0][15], originX - 59 + 66, originY - 33 + 24);
					drawImageAt(player.currentRunner.sprites[0][16], originX - 59 + 97, originY - 33 + 24);
				}

			}
			if (tabNum < 2) {
				drawDigits(images[1], originX + (-59) + 82, originY - 33 + 23,
						5, 7, player.currentRunner.tier, 0, -1);
				drawDigits(images[1], originX - 59 + 17, originY - 33 + 36, 5, 7, value, 1, -1);
			}
			drawButtonFrame(originX - 15 - 10, originY - 33 + 11 + 3 + 15 + 17 - 2, 50, 26, 0x00991900,
					0x00DFD97B);
			drawTextCentered("确认", 1, originY - 33 + 11 + 3 + 16 + 20, 0xffffff);

		} else if (player != null) {
			switch (tabNum) {
			case 0:
				drawTextCentered(info[0], 0, originY - 33 + 11 + 10 + 7 - 4, 0xff0000);
				// The marker's y tracks the red line: rows are 20 apart, so the offsets 11, 31 and
				// 51 select lines 0, 1 and 2.
				drawImageAt(images[21], originX - 45, originY - 33 + 11 + 11 + 7 - 4);
				break;
			case 1:
				drawTextCentered(info[0], 5, originY - 33 + 11 + 10 - 4, 0xff0000);
				drawTextCentered(info[1], 5, originY - 33 + 11 + 10 + 20 - 4, 0xffffff);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 11 - 4);
				break;
			case 2:
				drawTextCentered(info[0], 5, originY - 33 + 11 + 10 - 4, 0xffffff);
				drawTextCentered(info[1], 5, originY - 33 + 11 + 10 + 20 - 4, 0xff0000);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 31 - 4);
				break;
			default:
				break;
			}
		} else {

			// Without a player there are three lines, and all rows move up 14 pixels (12 + 2) to
			// fit them.
			switch (tabNum) {
			case 0:
				drawTextCentered(info[0], 0, originY - 33 + 11 + 10 + 7 - 12 - 2, 0xff0000);
				drawImageAt(images[21], originX - 45, originY - 33 + 11 + 11 + 7 - 12 - 2);
				break;
			case 1:
				drawTextCentered(info[0], 5, originY - 33 + 11 + 10 - 12 - 2, 0xff0000);
				drawTextCentered(info[1], 5, originY - 33 + 11 + 10 + 20 - 12 - 2, 0xffffff);
				drawTextCentered(info[2], 5, originY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 0xffffff);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 11 - 12 - 2);
				break;
			case 2:
				drawTextCentered(info[0], 5, originY - 33 + 11 + 10 - 12 - 2, 0xffffff);
				drawTextCentered(info[1], 5, originY - 33 + 11 + 10 + 20 - 12 - 2, 0xff0000);
				drawTextCentered(info[2], 5, originY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 0xffffff);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 31 - 12 - 2);
				break;
			case 3:
				drawTextCentered(info[0], 5, originY - 33 + 11 + 10 - 12 - 2, 0xffffff);
				drawTextCentered(info[1], 5, originY - 33 + 11 + 10 + 20 - 12 - 2, 0xffffff);
				drawTextCentered(info[2], 5, originY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 0xff0000);
				drawImageAt(images[21], 5 + originX - 45, originY - 33 + 11 + 51 - 12 - 2);
				break;
			default:
				break;
			}
		}
	}

	public void drawTileIcon(int dx, int dy, int code) {

		// Returning here leaves dt.parts as the previous code set them.
		if (Player2.skipDrawing()) {
			return;
		}
	
		dt.splitCode(code);
		// splitCode fills dt.parts, and parts[0] picks the icon family. Each icon is a 12x12 cell
		// of images[2]: column c, row r is clipped at (12*c, 12*r).
		switch (dt.parts[0]) {
			case 0:
				if (dt.parts[1] == 9)
				{
					if (dt.parts[3] == 0) {
						drawImageClipped(images[2], dx, dy, 0, 0, 12, 12);
					} else if (dt.parts[3] == 1) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else if (dt.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 4, 0, 12, 12);
					}
				} else if (dt.parts[1] == 8 || dt.parts[1] == 6 || dt.parts[1] == 5) {
					drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
				} else if (dt.parts[1] == 7) {
					if (dt.parts[3] <= 2) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					}
				} else if (dt.parts[1] == 4) {
					if (dt.parts[3] == 0 || dt.parts[3] == 9) {
						drawImageClipped(images[2], dx, dy, 0, 12, 12, 12);
					} else if (dt.parts[3] == 1) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else if (dt.parts[3] == 2) {
						drawImageClipped(images[2], dx, dy, 12, 12 * 2, 12, 12);
					} else if (dt.parts[3] == 3 || dt.parts[3] == 4 || dt.parts[3] == 6) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 12, 12, 12);
					} else if (dt.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12, 12, 12, 12);
					} else if (dt.parts[3] == 7 || dt.parts[3] == 8) {
						drawImageClipped(images[2], dx, dy, 12, 0, 12, 12);
					}

				} else if (dt.parts[1] == 3)
				{
					if (dt.parts[3] == 0 || dt.parts[3] == 4) {
						drawImageClipped(images[2], dx, dy, 0, 0, 12, 12);
					} else if (dt.parts[3] == 1 || dt.parts[3] == 2 || dt.parts[3] == 5) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					}
				} else if (dt.parts[1] == 2 || dt.parts[1] == 1) {
					drawImageClipped(images[2], dx, dy, 12 * 4, 12, 12, 12);
				}

				else {
					if (dt.parts[3] == 0) {
						drawImageClipped(images[2], dx, dy, 12 * 3, 0, 12, 12);
					} else {
						drawImageClipped(images[2], dx, dy, 12 * 4, 12, 12, 12);
					}
				}
				break;
			case 1:
				// drawSlotIcon reads dt.parts, so it must run right after splitCode for the same
				// code.
				drawSlotIcon(dx, dy);
				break;
			case 2:
				// This family is matched on the raw code, not on its split parts.
				if (code >= 133 && code <= 136) {
					drawImageClipped(images[2], dx, dy, 0, 24, 12, 12);
				} else if (code == 137) {
					drawImageClipped(images[2], dx, dy, 12 * 4, 24, 12, 12);
				} else if (code == 138)
				{
					drawImageClipped(images[2], dx, dy, 12 * 3, 24, 12, 12);

				} else if (code >= 139 && code <= 142) {
					drawImageClipped(images[2], dx, dy, 12 * 2, 24, 12, 12);
				} else if (code >= 143 && code <= 145) {
					drawImageClipped(images[2], dx, dy, 0, 12, 12, 12);
				} else if (code == 146 || code == 147) {
					drawImageClipped(images[2], dx, dy, 12 * 3, 12 * 3, 12, 12);
				} else {
					drawImageClipped(images[2], dx, dy, 12, 12 * 2, 12, 12);
				}
				break;
			case 3:
				if (dt.parts[1] == 9) {
					if (dt.parts[3] == 0 || dt.parts[3] == 2) {
						drawImageClipped(images[2], dx, dy, 12, 12 * 3, 12, 12);
					} else if (dt.parts[3] == 1 || dt.parts[3] == 3) {
						drawImageClipped(images[2], dx, dy, 12 * 2, 3 * 12, 12, 12);
					}
				} else {
					drawImageClipped(images[2], dx, dy, 0, 12 * 3, 12, 12);

				}
				break;
			case 4:
				if (dt.parts[1] == 9) {
					drawImageClipped(images[2], dx, dy, 12 * 4, 3 * 12, 12, 12);
				}
				break;
		}


	}

	public void drawSlotIcon(int dx, int dy) {

		// Precondition: dt.parts already holds the split of the code being drawn.
		switch (dt.parts[2]) {
			case 1:
				if (dt.parts[1] == 9) {
					if (dt.parts[3] == 0) {
						drawImageClipped(hudImages[2], dx, dy, 0, 0, 12, 12);
					} else {
						drawImageClipped(hudImages[2], dx, dy, 12, 0, 12, 12);
					}

				}  else if (dt.parts[1] == 8) {
					drawImageClipped(hudImages[2], dx, dy, 12, 0, 12, 12);
				} else if (dt.parts[1] == 7 || dt.parts[1] == 6) {
					drawImageClipped(hudImages[2], dx, dy, 12 * 2, 0, 12, 12);
				} else if (dt.parts[1] < 6 && dt.parts[1] > 2) {
					// The column moves with charIndex. charIndex 0 gives x 48, charIndex 1 gives x
					// 36.
					drawImageClipped(hudImages[2], dx, dy, 12 * (4 - charIndex), 0, 12,
							12);
				}
				else if (dt.parts[1] == 2) {
					drawImageClipped(hudImages[2], dx, dy, 12 * (4 + 1), 0, 12, 12);
				} else {
					if (dt.parts[3] == 0 || dt.parts[3] == 1) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 6, 0, 12, 12);
					} else if (dt.parts[3] == 2 || dt.parts[3] == 3) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 7, 0, 12, 12);
					} else if (dt.parts[3] == 4) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 8, 0, 12, 12);
					} else if (dt.parts[3] == 5) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 9, 0, 12, 12);
					} else if (dt.parts[3] == 6) {
						drawImageClipped(hudImages[2], dx, dy, 12 * 10, 0, 12, 12);
					}
				}
				break;
			case 2:
				if (dt.parts[1] == 1) {
					drawImageClipped(hudImages[3], dx, dy, 12 * dt.parts[3], 12, 12, 12);
				} else {
					// The column is 9 - parts[1]. parts[1] = 9 gives column 0, and parts[1] = 2
					// gives column 7, at x 84.
					drawImageClipped(hudImages[3], dx, dy, 12 * (9 - dt.parts[1]), 0, 12,
							12);
				}
				break;
			case 5:
				if (dt.parts[1] == 1) {
					drawImageClipped(hudImages[4], dx, dy, 12 * dt.parts[3], 12, 12, 12);
				} else {
					// This is the same column rule as the sheet above, 9 - parts[1].
					drawImageClipped(hudImages[4], dx, dy, 12 * (8 - dt.parts[1] + 1), 0,
							12, 12);
				}
				break;
			case 6: {
				int kind;
				int sheet;
				// 编号从42起的使用第二张图
				if (dt.parts[1] < 10) {
					// Kinds 42 and up map to 0 and up on the second sheet. A value from 10 to 41
					// gives a negative kind and falls to the last branch.
					kind = dt.parts[1];
					sheet = 0;
				} else {
					kind = dt.parts[1] - 42;
					sheet = 1;
				}
				if (kind == 9)
				{
					drawImageClipped(hudImages[sheet], dx, dy, 0, 0, 12, 12);
				}
				
				else if (kind == 8 || kind == 7)
				{
					drawImageClipped(hudImages[sheet], dx, dy, 12, 0, 12, 12);
				} else if (kind == 6 || kind == 5) {
					drawImageClipped(hudImages[sheet], dx, dy, 12 * 2, 0, 12, 12);
				} else if (kind == 4 || kind == 3 || kind == 2) {
					drawImageClipped(hudImages[sheet], dx, dy, 12 * 3, 0, 12, 12);
				} else {
					if (dt.parts[3] == 0 || dt.parts[3] == 1) {
						drawImageClipped(hudImages[sheet], dx, dy, 12 * 4, 0, 12, 12);
					} else {
						// parts[3] = 2 gives column 5 (x 60). Values 0 and 1 share column 4.
						drawImageClipped(hudImages[sheet], dx, dy, 12 * (dt.parts[3] + 3), 0, 12,
								12);
					}
				}
				break;
			}
			case 8:
				drawImageAt(hudImages[5], dx, dy);
				break;
		}

	}

	public void drawFrameBorder() {
		int frameY = areaHeight - 62;
		int frameH = 62;
		int frameX = 0;
		int frameW = 233 + 7;
		// Fill first, inset by one pixel, so the border rectangles drawn after it stay visible.
		// The bottom panel is 62 pixels high and 240 wide.
		fillRectAt(frameX + 1, frameY + 1, frameW - 2, frameH - 2, 0);

		// 中间1
		drawRectAt(frameX + 2, frameY, frameW - 4, frameH, 0x001c1500);
		// 最外框2
		drawRectAt(frameX + 1, frameY + 1, frameW - 2, frameH - 2, 0x00ffcf21);
		drawRectAt(frameX, frameY, frameW, frameH, 0x001c1500);
	}

	public void drawBadge(byte face, int x, int y) {

		// 展示当前人物的头像
		if (face < 4) {
			// Faces 0 to 3 also get a hero overlay picked by the story row y, not by face. Other
			// faces are placed relative to x.
			drawImageAt(tileImages[face], 12, areaHeight - tileImages[face].getHeight() - 58 - 33 + 4);
			if (heroImages != null) {
				if (face == 0) {
					drawImageAt(heroImages[y], 24 + 5 + 7, areaHeight - heroImages[y].getHeight() - 58 - 14 - 2 + 5 - 33 + 4);
				} else if (face == 1) {
					drawImageAt(heroImages[y], 28 + 6 + 6, areaHeight - heroImages[y].getHeight() - 58 - 14 - 5 + 6 - 33 + 4);
				} else if (face == 2) {
					drawImageAt(heroImages[y], 26 + 6 + 8, areaHeight - heroImages[y].getHeight() - 58 - 14 - 4 + 6 - 33 + 4);
				} else if (face == 3) {
					drawImageAt(heroImages[y], 37, areaHeight - heroImages[y].getHeight() - 58 - 14 - 7 + 10 - 33 + 4);
				}

			}
		} else {
			drawImageAt(tileImages[face], x - 17 + 5, areaHeight - tileImages[face].getHeight() - 58 - 33 + 4);
		}

	}

	public void paintMap() {
		int z = 0;
		int defaultY_pos = 0;
		int y = -1;
		byte face = -1;
		// 画出底部的框
		drawFrameBorder();
		if (textY > -1) {
			y = storytable[currentMap];
			// This override runs before the face lookup, so the face comes from the replaced row.
			if (count == 215 && y == 2) {
				y = 54;
			}
			if (y > -1) {
				face = actionValue[y];
			}
			if (face > -1) {

				// Right-aligns the portrait. A 40-pixel-wide portrait on a 240-wide area gives z =
				// 200.
				z = areaWidth - tileImages[actionValue[y]].getWidth();

				drawBadge(face, z, y);
			}
		}
		if (textY > -1) {
			// 对话框
			if (y > 15) {
				z = areaWidth - 84;
				drawFrame2(z - 30, areaHeight - 40 - 18 + defaultY_pos - 33 + 4, 114, 26, 0x001c1500, 0xffcf21, 0x000000);
			} else {
				drawFrame2(0, areaHeight - 40 - 18 + defaultY_pos - 33 + 4, 84, 26, 0x001c1500, 0xffcf21, 0x000000);
			}
		}

		// print the string
		drawChars(texts[currentMap][textStartY], 5, areaHeight - 35 + defaultY_pos - 20, 0xffffff);
		// if the text do not finish, it will be printed.
		if (textStartY + 1 < codes[currentMap]) {
			drawChars(texts[currentMap][textStartY + 1], 5, areaHeight - 15 + defaultY_pos - 20, 0xffffff);
		}
		if (textY > -1) {
			if (y > -1) {
				if (face == 0) {
					// For areaWidth 240 this offset is -78.
					drawTextCentered("南宫风", (-areaWidth + 84) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0x00ffff);
				} else if (face == 1) {
					drawTextCentered("柳月英", (-areaWidth + 84) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0xffff00);
				} else if (face == 2) {
					drawTextCentered("黑龙", (-areaWidth + 84) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0x00c8c8c8);
				} else if (face == 3) {
					drawTextCentered("西花", (-areaWidth + 84) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0x00ff80ff);
				} else {
					drawTextCentered(Talk[y], z + (-areaWidth + 84 - 30) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0xa042ff);
				}
			} else {
				// With no story row, a generic label is shown.
				drawTextCentered("村民", z + (-areaWidth + 84 - 30) / 2, areaHeight - 40 - 14 + defaultY_pos - 33 + 6, 0xa042ff);
			}
		}
		drawSlotImage(3, areaWidth - 38, areaHeight - 6 - 8);

		fillRectAt(areaWidth - 30, areaHeight - 15, 27, 10, 0x000000);
		drawImageAt(bottomIcon, areaWidth - 29, areaHeight - 15);
	}

	
    public void drawMemoryInfo() {
    	if(Player2.skipDrawing())
    		return;
    	// Narrowed to int, then shown in KB.
    	int free = (int) Runtime.getRuntime().freeMemory();
    	int total = (int) Runtime.getRuntime().totalMemory();

    	int used = total - free;
    	
    	String pri="F";
    	String freeStr=pri+(int)(free / 1024);
    	
    	String usedStr=",U"+(int)(used / 1024);
    	String totaltr=",T"+(int)(total / 1024);
    	String menStr=":"+menuCursor;
    	fillRectAt(areaWidth - 120, 0, 120, 15, 0x00000000);
    	drawTextLeft(freeStr+usedStr+totaltr+menStr, areaWidth - 120, 0, 0x00ffffff);

    }

	public int getTimeColor(int times) {
		// Here d = startDelay - times. d > 6 is red, d from 4 to 6 is yellow, and d from -3 to 3
		// is green. Below -3 there are two further colors. For example, startDelay 10 and times 2
		// give d = 8, which is red.
		if ((player.stage.startDelay - times) > 6) {
			return 0xff0000;
		} else if ((player.stage.startDelay - times) > 3) {
			return 0xffff00;
		} else if ((player.stage.startDelay - times) < -6) {
			return 6902940;
		} else if ((player.stage.startDelay - times) < -3) {
			return 6999807;
		} else {
			return 0x00ff00;
		}

	}

	// 判断等级显示颜色
	public int getLevelColor(int code) {
		int level = getLevelValue(code);
		int color = 0;
		// Only exactly 20, 40 and 60 get a color. Any other level, including a fallback from
		// getItemSlot, is white.
		if (level == 20) {
			color = 0x000000ff;
		} else if (level == 40) {
			color = 0x0011cc11;
		} else if (level == 60) {
			color = 0xff0000;// 红色
		} else {
			color = 0xffffff;
		}
		return color;
	}

	public int getLevelValue(int code) {
		int level = 0;
		// A pData entry below 1 falls back to getItemSlot. Otherwise 1, 2 and 3 give 20, 40 and
		// 60.
		if (dt.pData[code] < 1)
			level = getItemSlot(code);
		else
			level = (dt.pData[code] * 20);

		return level;
	}

	public boolean isSoftKeyCode(int keyCode) {
		if(Player2.skipKeyCheck())
    		return false;
		// Only 180 and 181 count, and skipKeyCheck forces false before any test.
		if (keyCode == 180 || keyCode == 181) {
			return true;
		} else {
			return false;
		}

	}

}
