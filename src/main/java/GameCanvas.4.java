import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	public static final int KEY_FIRE = -5;
	int[] values;

	boolean active2;
	int frameCount;
	int gold2;
	int status;
	MenuScreen menuScreen;
	Player2 shopScreen;
	DataTable board;
	int phase;
	int total;

	boolean discounted;
	/**
	 * Loads one record, chosen by situation, into board or shopScreen. IOException is only
	 * printed, so a failed read leaves whatever fields were already filled.
	 */
	public void loadData(int situation, int id, int number, int state) {
		int i = 0;
		int i2 = 0;
		InputStream inputstream3 = null;
		int index = 0;
		System.out.println("nKind ========= " + situation);
		System.out.println("nId -------------- " + id);
		System.out.println("nOption ********** " + state);
		try {
			byte[] buffer = new byte[4];
			switch (situation)
			{
			case 0:
				inputstream3 = Player2.openResource(getClass(), "/dat/cha.gcr");
				inputstream3.skip(id * 4);
				inputstream3.read(buffer, 0, 4);
				// The stored offset counts from the end of entry id in the index table, because
				// skip works from the current position. For id = 2, the code skips 8 bytes and
				// reads bytes 8 to 11, then skips the offset from byte 12.
				inputstream3.skip(ByteUtil.readInt(buffer, 0));
				inputstream3.read(buffer, 0, 1);
				// The length prefix is one byte read as signed, so a name can hold at most 127
				// bytes.
				final byte[] chaSrc = new byte[buffer[0]];
				inputstream3.read(chaSrc, 0, buffer[0]);
				board.texts[number] = decodeUtf8(chaSrc, buffer[0]);
				inputstream3.read(board.stats[number], 0, 10);
				final byte[] values = new byte[3 * 4];
				inputstream3.read(values, 0, 3 * 4);
				board.hVals[number] = ByteUtil.readInt(values, 0);
				board.gVals[number] = ByteUtil.readInt(values, 4);
				board.fVals[number] = ByteUtil.readInt(values, 8);
				break;

			case 1:
				index = id * 10;
				inputstream3 = Player2.openResource(getClass(), "/dat/cha.gnr");
				inputstream3.skip(index);
				// Fixed 10-byte records: 6 bytes of character data followed by one 4-byte int. For
				// id = 3, the read starts at byte 30.
				inputstream3.read(board.charData[number], 0, 6);
				inputstream3.read(buffer, 0, 4);
				board.dVals[number] = ByteUtil.readInt(buffer, 0);
				break;

			case 3:
				inputstream3 = Player2.openResource(getClass(), "/dat/anief.gaf");
				// Two header bytes: byte 0 is the effect count and byte 1 is the outer size of the
				// image table. The inner image arrays are left null here.
				inputstream3.read(buffer, 0, 2);
				shopScreen.effectImages = new Image[buffer[1]][];
				shopScreen.effectCount = buffer[0];
				shopScreen.effectFrames = new byte[buffer[0]];
				inputstream3.read(shopScreen.effectFrames, 0, buffer[0]);
				break;

			case 5:
				inputstream3 = Player2.openResource(getClass(), "/dat/item.git");
				inputstream3.read(buffer, 0, 4);
				final int itemCount = ByteUtil.readInt(buffer, 0);
				board.itemCount = itemCount;
				board.itemValues = new int[itemCount];
				board.limits = new int[itemCount];
				board.oData = new byte[itemCount];
				board.mData = new byte[itemCount];
				board.tData = new byte[itemCount];
				board.pData = new byte[itemCount];
				board.shorts = new short[itemCount];
				// The layout is column by column: all value ints, then all limit ints, then four
				// byte columns, then one short per item. This buffer is reused for the second int
				// column because both are the same size.
				final byte[] itemInts = new byte[itemCount * 4];
				inputstream3.read(itemInts, 0, itemCount * 4);
				int pos = 0;
				for (i = 0; i < itemCount; i++) {
					board.itemValues[i] = ByteUtil.readInt(itemInts, pos);
					pos += 4;
				}
				inputstream3.read(itemInts, 0, itemCount * 4);
				pos = 0;
				for (i = 0; i < itemCount; i++) {
					board.limits[i] = ByteUtil.readInt(itemInts, pos);
					pos += 4;
					// negative prices are clamped to 1
					if (board.limits[i] < 0) {
						board.limits[i] = 1;
					}
				}
				inputstream3.read(board.oData, 0, itemCount);
				inputstream3.read(board.mData, 0, itemCount);
				inputstream3.read(board.tData, 0, itemCount);
				inputstream3.read(board.pData, 0, itemCount);
				final byte[] itemShorts = new byte[itemCount * 2];
				inputstream3.read(itemShorts, 0, itemCount * 2);
				for (i = 0; i < itemCount; i++) {
					board.shorts[i] = ByteUtil.readShort(itemShorts, i * 2);
				}
				break;

			case 12:
			case 13:
			case 14:
			case 15:
			case 10:
			case 11:
			case 20:
			case 21:
			case 27:
			case 22:
			case 24:
			case 25:
			case 26:
				if ((situation == 10) || (situation == 11) || (situation == 20) || (situation == 21) || (situation == 27)) {
					if (menuScreen != null) {
						inputstream3 = Player2.openResource(getClass(), "/dat/item0.giu");
					}
					else {
						inputstream3 = Player2.openResource(getClass(), "/dat/item.giu");
					}
				}
				else if (situation == 12) {
					inputstream3 = Player2.openResource(getClass(), "/dat/cskill.giu");
				}
				else if (situation == 15) {
					inputstream3 = Player2.openResource(getClass(), "/dat/point.giu");
				}
				else if (situation == 24) {
					inputstream3 = Player2.openResource(getClass(), "/dat/hskill.giu");
				}
				else if (situation == 22) {
					inputstream3 = Player2.openResource(getClass(), "/dat/help.giu");
				}
				else {
					inputstream3 = Player2.openResource(getClass(), "/dat/quest" + number + ".giu");
				}
				// Same index layout as the character file: a 4-byte offset per id, counted from
				// just past that id's own entry.
				inputstream3.skip(id * 4);
				inputstream3.read(buffer, 0, 4);
				inputstream3.skip(ByteUtil.readInt(buffer, 0));
				inputstream3.read(buffer, 0, 1);
				final byte[] chaGq = new byte[buffer[0]];
				inputstream3.read(chaGq, 0, buffer[0]);
				final byte nameLen = buffer[0];
				// Situations 14 and 27 need only the name string and stop before the line count is
				// read.
				if (situation == 14) {
					shopScreen.currentItems.cursor[state] = null;
					shopScreen.currentItems.cursor[state] = decodeUtf8(chaGq, nameLen);
					break;
				}
				if (situation == 27) {
					board.title = null;
					board.title = decodeUtf8(chaGq, nameLen);
					break;
				}
				board.names = null;
				inputstream3.read(buffer, 0, 1);
				// After the name comes a one-byte count of text lines. Slots below first are
				// filled here as header lines, and file lines go into first up to offset.
				index = buffer[0];
				int first;
				if ((situation == 11) || (situation == 20) || (situation == 21) || (situation == 10)) {
					// This must run before board.parts is read below, since the branches depend on
					// it.
					board.splitCode(id);
					int l;
					// Situations 20 and 21 reserve slot 0 for the price line set further down, so
					// every header line shifts by one.
					if (situation >= 20) {
						l = 1;
					}
					else {
						l = 0;
					}
					if (board.parts[0] == 1) {
						if (board.parts[2] == 8)
						{
							first = 3 + l;
							board.offset = index + first;
							board.names = new String[board.offset];
							board.names[0 + l] = "护身符";
							board.names[1 + l] = "设定 :";
							if (state > 0) {
								// state packs the stat kind in its hundreds and the value passed
								// to scaleValue in the rest. For example, 305 selects case 3 with
								// value 5. Cases 6 and 7 multiply the result by 10.
								switch (state / 100) {
								case 1:
									board.names[1 + l] = board.names[1 + l] + "攻击 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 3:
									board.names[1 + l] = board.names[1 + l] + "暴击 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 4:
									board.names[1 + l] = board.names[1 + l] + "抵抗 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 2:
									board.names[1 + l] = board.names[1 + l] + "防御 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 9:
									board.names[1 + l] = board.names[1 + l] + "敏捷 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 5:
									board.names[1 + l] = board.names[1 + l] + "回避 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								case 7:
									board.names[1 + l] = board.names[1 + l] + "内力 +" + board.scaleValue(board.pData[id], state % 100) * 10;
									break;

								case 6:
									board.names[1 + l] = board.names[1 + l] + "体力 +" + board.scaleValue(board.pData[id], state % 100) * 10;
									break;

								case 8:
									board.names[1 + l] = board.names[1 + l] + "力量 +" + board.scaleValue(board.pData[id], state % 100);
									break;
								}

							}
							else {
								board.names[1 + l] += "0";
							}
							board.names[2 + l] = "";
							board.names[2 + l] += "普通";
						}
						else {
							first = 4 + l;
							board.offset = index + first;
							board.names = new String[board.offset];
							if (board.parts[2] == 6) // 攻击类
							{
								// A value of 23 gives "2 段 3 级". Values under 10 show only the "级"
								// part, so 7 gives "7 级".
								if (board.shorts[id] / 10 > 0) {
									board.names[0 + l] = "" + board.shorts[id] / 10 + " 段 " + board.shorts[id] % 10 + " 级";
								}
								else {
									board.names[0 + l] = "" + board.shorts[id] % 10 + " 级";
								}
								board.names[1 + l] = "攻: ";
								board.names[1 + l] = board.names[1 + l] + "" + ByteUtil.toUnsigned(board.oData[id]);
								board.names[1 + l] = board.names[1 + l] + " +" + board.computeLength4(board.pData[id], number);
							}
							else {
								if (board.shorts[id] / 10 > 0) {
									board.names[0 + l] = "" + board.shorts[id] / 10 + " 段 " + board.shorts[id] % 10 + " 级";
								}
								else {
									board.names[0 + l] = "" + board.shorts[id] % 10 + " 级";
								}

								board.names[1 + l] = "防: ";
								board.names[1 + l] = board.names[1 + l] + "" + ByteUtil.toUnsigned(board.oData[id]);
								board.names[1 + l] = board.names[1 + l] + " +" + board.computeLength2(board.pData[id], number);
							}
							board.names[2 + l] = "" + "强化: " + number;
							board.names[3 + l] = "";
							switch (board.pData[id])
							{
							case 1: // 珍贵
								board.names[3 + l] += "珍贵 ";
								break;

							case 2: // 现金
								board.names[3 + l] += "现金 ";
								break;

							case 0: // 普通
								board.names[3 + l] += "普通 ";
								break;

							case 3: // 传言
								board.names[3 + l] += "传言 ";
								break;

							case 4: // 四
								board.names[3 + l] += "4 ";
								break;
							}
							if (state > 0) {
								switch (state / 100)
								{
								case 1: // 攻击
									board.names[3 + l] = board.names[3 + l] + " 攻击 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 暴击
								case 3:
									board.names[3 + l] = board.names[3 + l] + " 暴击 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 抵抗
								case 4:
									board.names[3 + l] = board.names[3 + l] + " 抵抗 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 防御
								case 2:
									board.names[3 + l] = board.names[3 + l] + " 防御 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 敏捷
								case 9:
									board.names[3 + l] = board.names[3 + l] + " 敏捷 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 回避
								case 5:
									board.names[3 + l] = board.names[3 + l] + " 回避 +" + board.scaleValue(board.pData[id], state % 100);
									break;

								// 内力
								case 7:
									board.names[3 + l] = board.names[3 + l] + " 内力 +" + board.scaleValue(board.pData[id], state % 100) * 10;
									break;

								// 体力
								case 6:
									board.names[3 + l] = board.names[3 + l] + " 体力 +" + board.scaleValue(board.pData[id], state % 100) * 10;
									break;

								// 力量
								case 8:
									board.names[3 + l] = board.names[3 + l] + " 力量 +" + board.scaleValue(board.pData[id], state % 100);
									break;
								}

							}
							else {
								board.names[3 + l] += " 0";
							}

						}
					}
					else if (board.parts[0] == 2) {
						board.offset = index + l + 1;
						first = l + 1;
						board.names = new String[board.offset];
						board.names[l] = "" + (board.parts[1] + 1) + " 等级";
					}
					else {
						board.offset = index + l;
						first = l;
						board.names = new String[board.offset];
					}
					if (situation == 20) {
						int i3 = 1;
						// A discount halves the base before the ratio is applied, with integer
						// division at each step. A limit of 100 shows 80 or 25, and with the
						// discount 40 or 12.
						if (discounted) {
							i3 = 2;
						}
						if (board.parts[0] == 1) {
							board.names[0] = "价格: " + (board.limits[id] / i3) * 4 / 5;
						}
						else {
							board.names[0] = "价格: " + (board.limits[id] / i3) / 4;
						}
					}
					else if (situation == 21) {
						int i4 = 1;
						if (discounted) {
							i4 = 2;
						}
						if (shopScreen != null && shopScreen.currentItems != null && shopScreen.currentItems.oRows == 3) {
							// The buy price is four times the base, so 100 shows 400, or 200 with
							// the discount. The token amount is added only when oRows is 3.
							board.names[0] = "价格:" + (board.limits[id] / i4) * 4 + " 令牌:" + getBonusValue(id);
						}
						else {
							board.names[0] = "价格:" + (board.limits[id] / i4) * 4;
						}
					}
				}
				else {
					board.offset = index;
					first = 0;
					if (situation == 13) {
						board.offset = index + 1;
						first = 1;
					}
					board.names = new String[board.offset];
				}
				board.cursor = 0;
				board.title = null;
				board.title = decodeUtf8(chaGq, nameLen);
				for (i2 = first; i2 < board.offset; i2++) {
					inputstream3.read(buffer, 0, 1);
					final byte[] line = new byte[buffer[0]];
					inputstream3.read(line, 0, buffer[0]);
					board.names[i2] = decodeUtf8(line, buffer[0]);
				}
				// Slot 0 was skipped by the loop because first is 1, so it is set to an empty line
				// here.
				if (situation == 13) {
					board.names[0] = "";
				}
				break;
			case 16:
				inputstream3 = Player2.openResource(getClass(), "/dat/quest0.gqt");
				// Fixed 48-byte records: a 4-byte header followed by 11 ints. For id = 2, the read
				// starts at byte 96.
				inputstream3.skip(id * 48);
				inputstream3.read(shopScreen.questHeader, 0, 4);
				final byte[] questSrc = new byte[44];
				inputstream3.read(questSrc, 0, 44);
				int chapter = 0;
				for (i = 0x0; i < 11; ++i) {
					shopScreen.questValues[i] = ByteUtil.readInt(questSrc, chapter);
					chapter += 4;
				}
				break;
			case 17:
				if (gold2 == 0) {
					inputstream3 = Player2.openResource(getClass(), "/dat/quest1.gqt");
				}
				else if (gold2 == 1) {
					inputstream3 = Player2.openResource(getClass(), "/dat/quest2.gqt");
				}
				// A one-byte count, then every 4-byte header, then every 44-byte block of 11 ints.
				// The two groups are stored one after the other, not interleaved.
				inputstream3.read(buffer, 0, 1);
				shopScreen.dataSize = buffer[0];
				shopScreen.doneFlags = new byte[buffer[0]];
				shopScreen.questBytes = new byte[buffer[0]][4];
				shopScreen.questStats = new int[buffer[0]][11];
				for (i = 0; i < shopScreen.dataSize; i++) {
					shopScreen.doneFlags[i] = 0;
					inputstream3.read(shopScreen.questBytes[i], 0, 4);
				}
				for (i = 0; i < shopScreen.dataSize; i++) {
					final byte[] statSrc = new byte[0x2c];
					inputstream3.read(statSrc, 0, 0x2c);
					int chapter_2 = 0;
					for (i2 = 0x0; i2 < 11; ++i2) {
						shopScreen.questStats[i][i2] = ByteUtil.readInt(statSrc, chapter_2);
						chapter_2 += 4;
					}
				}
				break;
			case 19:
				inputstream3 = Player2.openResource(getClass(), "/dat/scenario.gsn");
				inputstream3.skip(id * 4);
				inputstream3.read(buffer, 0, 4);
				inputstream3.skip(ByteUtil.readInt(buffer, 0));
				// Three header bytes: a kind, an id or chapter, and the number of 8-byte entries
				// that follow.
				inputstream3.read(buffer, 0, 3);
				// A negative id byte ends the load with no entries, except for scenario 0.
				if ((buffer[1] < 0) && (id != 0)) {
					shopScreen.scenario.count = 0;
					break;
				}
				if (buffer[0] == 0) {
					// For kind 0, a non-negative id byte must match the current chapter.
					if ((buffer[1] > -1) && (shopScreen.chapter != buffer[1])) {
						shopScreen.scenario.count = 0;
						break;
					}
					for (i = 0; i < 5; i++) {
						if ((shopScreen.slotFlags[i] == 0) && state != 1) {
							// The first empty slot gets 229 - id, cast to a byte. For id = 5, that
							// gives 224, which is stored as -32. A state of 1 leaves the slots
							// unchanged.
							shopScreen.slotFlags[i] = (byte)(229 - id);
							break;
						}
					}
				}
				else {
					boolean flag = false;
					for (i = 0; i < shopScreen.count; i++) {
						if ((shopScreen.kindsList[i] != buffer[0]) || (buffer[1] <= -1) || (shopScreen.idsList[i] != buffer[1])) {
							continue;
						}
						flag = true;
						shopScreen.marks[i] = (byte)(229 - id);
						break;
					}
					// If no listed kind and id pair matches, the scenario loads with no entries.
					if (!flag) {
						shopScreen.scenario.count = 0;
						break;
					}
				}
				shopScreen.scenario.count = buffer[2];
				shopScreen.scenario.kinds = new byte[buffer[2]];
				shopScreen.scenario.ids = new int[buffer[2]];
				shopScreen.scenario.flagsA = new byte[buffer[2]];
				shopScreen.scenario.flagsM = new byte[buffer[2]];
				shopScreen.scenario.flagsL = new byte[buffer[2]];
				for (i = 0; i < shopScreen.scenario.count; i++) {
					final byte[] entry = new byte[8];
					inputstream3.read(entry, 0, 8);
					// Entry layout: a kind byte, a 4-byte int at offset 1, then three flag bytes.
					shopScreen.scenario.kinds[i] = entry[0];
					shopScreen.scenario.ids[i] = ByteUtil.readInt(entry, 1);
					shopScreen.scenario.flagsA[i] = entry[5];
					shopScreen.scenario.flagsM[i] = entry[6];
					shopScreen.scenario.flagsL[i] = entry[7];
				}
				break;
			}
			inputstream3.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			// The finally block also closes the stream when a read throws before the close above
			// is reached.
			try {
				if (inputstream3 != null) {
					inputstream3.close();
				}
			}
			catch (Exception ex2) { }
		}
		System.gc();
	}
}
