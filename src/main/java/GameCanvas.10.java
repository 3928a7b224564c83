import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    
    int frameCount2;
    boolean dirty2;
    int[] values;
    Image[] images;
    Image[] backgroundImages;
    public static final int KEY_FIRE = -5;
    
    
    int canvasWidth;
    int canvasHeight;
    int frameCounter;
    int lastCount;
    int counter;
    int originX;
    int originY;
    
    int areaWidth;
    int areaHeight;
    Graphics graphics;
    Player2 gameData;
    DataTable board;
    int animationTick;
    int bgTileX;
    Image bottomIcon;
    int baseY2;
    int loadIndex2;
    String[] introLines;
    String[] helpLines;
    
    public int getItemSlot(int itemId) {
    Object unused = null;
    if (Player2.isDisabled()) {
      return 0;
    }
    // The ranges do not overlap, so their order does not matter. Slots 3, 6 and 8 are never
    // returned, and unlisted ids give -1. When Player2.isDisabled() is true, every id maps to 0.
    if (itemId >= 2 && itemId <= 35) {
      return 0;
    } else if (itemId >= 36 && itemId <= 53) {
      return 1;
    } else if (itemId >= 54 && itemId <= 71) {
      return 2;
    } else if (itemId >= 92 && itemId <= 111) {
      return 4;
    } else if (itemId >= 72 && itemId <= 91) {
      return 5;
    } else if (itemId >= 112 && itemId <= 131) {
      return 7;
    } else {
      return itemId == 132 ? 9 : -1;
    }
  }
  
  /**
   * An unlisted status leaves the text empty but still draws the 118x30 box centred on originX,
   * originY.
   */
  public void drawStatusText(int status) {
    String text = "";
    switch (status) {
    case 0:
    	text = ("接続中");
    	break;
    case 1:
    	text = ("跳过中");
    	break;
    case 2:
        text = ("强化中");
    	break;
    case 3:
        text = ("付与中");
        break;
    case 7:
        text = ("保存中");
        break;
    case 11:
        text = ("初始化完毕！");
    }

    
    this.drawFrame2(this.originX - 59, this.originY - 15, 118, 30, 1840384, 16764705, 0);
    this.drawTextCentered(text, 1, this.originY - 30 + 24, 14989912);
  }
  
  public void fillScreen(int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * Fills the strips left, right and above the area. The strip below is drawn as counter one-pixel
   * lines starting at lastCount + areaHeight.
   */
  public void drawGridLines(int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, this.frameCounter, this.canvasHeight);
    this.graphics.fillRect(this.frameCounter + this.areaWidth, 0, this.canvasWidth - this.frameCounter - this.areaWidth, this.canvasHeight);
    this.graphics.fillRect(0, 0, this.canvasWidth, this.lastCount);
    
    for(int line = 0; line < this.counter; ++line) {
      this.graphics.drawLine(0, this.lastCount + this.areaHeight + line, this.canvasWidth, this.lastCount + this.areaHeight + line);
    }
    
  }
  
  /**
   * Text is placed one pixel up and left of the offset position.
   */
  public void drawTextLeft(String text, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawString(text, x + this.frameCounter - 1, y + this.lastCount - 1, 20);
  }
  
  public void drawTextCentered(String text, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawString(text, x + this.frameCounter + this.originX - 1, y + this.lastCount - 1, 16 | 1);
  }
  
  public void drawChars(char[] chars, int x, int y, int color) {
    this.graphics.setColor(color);
    this.graphics.drawChars(chars, 0, chars.length, x + this.frameCounter - 1, y + this.lastCount - 1, 20);
  }
  
  public void fillRectAt(int x, int y, int width, int height, int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(x + this.frameCounter, y + this.lastCount, width, height);
  }
  
  /**
   * The On variants use raw target coordinates without the frameCounter and lastCount offsets.
   * Their clip reset uses the canvas size whatever the target's size.
   */
  public void fillRectOn(int x, int y, int width, int height, int color, Graphics target) {
    Object unused = null;
    if (Player2.isDisabled()) {
      return;
    }
    
    target.setColor(color);
    target.fillRect(x, y, width, height);
  }
  
  public void fillRoundRectAt(int x, int y, int width, int height, int arcWidth, int arcHeight, int color) {
    this.graphics.setColor(color);
    this.graphics.fillRoundRect(x + this.frameCounter, y + this.lastCount, width, height, arcWidth, arcHeight);
  }
  
  /**
   * Subtracting 1 makes the outline cover exactly width by height pixels, since drawRect spans one
   * pixel more than its size.
   */
  public void drawRectAt(int x, int y, int width, int height, int color) {
    this.graphics.setColor(color);
    this.graphics.drawRect(x + this.frameCounter, y + this.lastCount, width - 1, height - 1);
  }
  
  public void drawRoundRectAt(int x, int y, int width, int height, int arcWidth, int arcHeight, int color) {
    this.graphics.setColor(color);
    this.graphics.drawRoundRect(x + this.frameCounter, y + this.lastCount, width - 1, height - 1, arcWidth, arcHeight);
  }
  
  public void drawLineAt(int x1, int y1, int x2, int y2, int color) {
    Object unused = null;
    if (Player2.isInactive()) {
      return;
    }
    
    this.graphics.setColor(color);
    this.graphics.drawLine(x1 + this.frameCounter, y1 + this.lastCount, x2 + this.frameCounter, y2 + this.lastCount);
  }
  
  /**
   * Every image helper resets the clip to the full canvas afterwards, and callers rely on that.
   */
  public void drawImageAt(Image image, int x, int y) {
    this.graphics.setClip(x + this.frameCounter, y + this.lastCount, image.getWidth(), image.getHeight());
    this.graphics.drawImage(image, x + this.frameCounter, y + this.lastCount, 20);
    this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  public void drawImageOn(Image image, int x, int y, Graphics target) {
    Object unused = null;
    if (Player2.isDisabled()) {
      return;
    }
    
    target.setClip(x, y, image.getWidth(), image.getHeight());
    target.drawImage(image, x, y, 20);
    target.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * Trims only the top and left edges. A negative screen position moves the source origin and
   * shrinks the size. With frameCounter 0, x = -5, width 20 and srcX 0, drawing starts at 0 with
   * width 15 and srcX 5. Right and bottom overhang is left to the clip.
   */
  public void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int width, int height) {
    int drawX = x + this.frameCounter;
    if (drawX < 0) {
      width += drawX;
      srcX -= drawX;
      if (width <= 0) {
        return;
      }

      drawX = 0;
    }

    int drawY = y + this.lastCount;
    if (drawY < 0) {
      height += drawY;
      srcY -= drawY;
      if (height <= 0) {
        return;
      }

      drawY = 0;
    }

    this.graphics.setClip(drawX, drawY, width, height);
    this.graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
    this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  public void drawImageRegionOn(Image image, int x, int y, int srcX, int srcY, int width, int height, Graphics target) {
    Object unused = null;
    if (Player2.isDisabled()) {
      return;
    }
    
    target.setClip(x, y, width, height);
    target.drawImage(image, x - srcX, y - srcY, 20);
    target.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  public void fillBorderedRect(int x, int y, int width, int height, int fillColor, int borderColor) {
    this.graphics.setColor(fillColor);
    this.graphics.fillRect(x + this.frameCounter, y + this.lastCount, width, height);
    this.graphics.setColor(borderColor);
    // The border sits one pixel inside the fill, from x+1 to x+width-2.
    this.graphics.drawRect(x + 1 + this.frameCounter, y + 1 + this.lastCount, width - 3, height - 3);
  }
  
  public void fillFramedRect(int x, int y, int width, int height, int fillColor, int borderColor) {
    this.graphics.setColor(fillColor);
    this.graphics.fillRect(x + this.frameCounter, y + this.lastCount, width, height);
    this.graphics.setColor(borderColor);
    this.graphics.drawRect(x + this.frameCounter, y + this.lastCount, width - 1, height - 1);
  }
  
  public void drawDigits(Image digitsImage, int x, int y, int digitWidth, int digitHeight, int value, int direction, int gap) {
    char[] digits = Integer.toString(value).toCharArray();
    int count = digits.length;
    // direction 0 centers the number on x
    if (direction == 0) {
      x -= count * (digitWidth + gap) / 2;
      direction = 1;
    }

    for(int index = 0; index < count; ++index) {
      this.graphics.setClip(x + this.frameCounter, y + this.lastCount, digitWidth, digitHeight);
      int digitIndex;
      if (direction < 0) {
        digitIndex = count - index - 1;
      } else {
        digitIndex = index;
      }

      // the digit strip holds 0-9 side by side
      this.graphics.drawImage(digitsImage, x + this.frameCounter - (digits[digitIndex] - 48) * digitWidth, y + this.lastCount, 20);
      x += (digitWidth + gap) * direction;
    }

    this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }
  
  /**
   * Only the right and bottom edges are drawn, one pixel outside the fill. drawLineAt skips them
   * when Player2.isInactive() is true.
   */
  public void drawFramedBox(int x, int y, int width, int height, int fillColor, int lineColor, boolean filled) {
    if (filled) {
      this.fillRectAt(x, y, width, height, fillColor);
    }

    this.drawLineAt(x + width, y, x + width, y + height, lineColor);
    this.drawLineAt(x, y + height, x + width, y + height, lineColor);
  }
  
  public void drawProgressBar(int x, int y, int width, int height, int inset, int barColor, int borderColor, int backColor, int steps, int position) {
    int spareX = 0;
    int spareY = 0;
    int spareZ = 0;
    // Returning here keeps the division by steps from ever seeing zero.
    if (steps < 1) {
      return;
    }
    
    // A negative color skips that layer.
    if (borderColor > -1) {
      this.drawRectAt(x, y, width, height, borderColor);
    }

    if (backColor > -1) {
      this.fillRectAt(x + 1, y + 1, width - 2, height - 2, backColor);
    }

    // Rows left over by the integer division go to the first segments. With height 24 and steps 6,
    // step is 3 and remainder is 2. Positions 0-2 start at y+2, y+6 and y+10, and position 3
    // starts at y+13.
    int step = (height - 4) / steps;
    int remainder = (height - 4) % steps;
    // overflow is positive only when the segment would pass the row height-2. The segment height
    // is then cut back.
    int overflow = (position + 1) * step - (height - 2);
    if (position <= remainder && remainder != 0) {
      if (inset == 0) {
        this.fillRectAt(x + 1, y + 2 + position * (step + 1), width - 2, step - (overflow > 0 ? overflow - 1 : 0), barColor);
      } else {
        this.fillRectAt(x + 1 + inset, y + 2 + position * (step + 1), width - 2 - inset * 2, step - (overflow > 0 ? overflow - 1 : 0), barColor);
      }
    } else if (inset == 0) {
      this.fillRectAt(x + 1, y + 2 + position * step + remainder, width - 2, step - (overflow > 0 ? overflow - 1 : 0), barColor);
    } else {
      this.fillRectAt(x + 1 + inset, y + 2 + position * step + remainder, width - 2 - inset * 2, step - (overflow > 0 ? overflow - 1 : 0), barColor);
    }

  }
  
  public void drawIconCentered(int x, int y, int offset, int shift, int width) {
    // The constants add up to x + 66 and y + 120. images[5] must be loaded.
    this.drawImageAt(this.images[5], x + 32 + 4 + shift + offset * 1 - width / 2 + 30, y + 114 + 4 + 2);
  }
  
  public void updateCredits(int mode) {
    this.fillScreen(0);
    this.dirty2 = false;
    if (this.animationTick * 1 % 20 == 0) {
      ++this.loadIndex2;
    }

    int extraLines = 0;
    if (mode == 0) {
      extraLines = 6;
    }

    // loadIndex2 rises once every 20 ticks, and each step scrolls the lines up 20 pixels. The tick
    // remainder gives the in-between pixels. Mode 0 ends after 32 steps, and every other mode ends
    // after 26.
    if (this.loadIndex2 > extraLines + 26) {
      this.gameData.creditsFinished = 1;
      this.startState(10);
    } else {
      int index;
      if (mode == 0) {
        for(index = 0; index < 26; ++index) {
          this.drawTextLeft(this.introLines[index], 15, this.originY + 45 - 8 - (this.loadIndex2 - index - 1) * 20 - this.animationTick * 1 % 20 + 100, 16777215);
        }
      } else if (mode == 88) {
        // Mode 88 draws 20 help lines. Any mode other than 0 and 88 draws no text but still counts
        // down to the end.
        for(index = 0; index < 20; ++index) {
          this.drawTextLeft(this.helpLines[index], 15, this.originY + 45 - 8 - (this.loadIndex2 - index - 1) * 20 - this.animationTick * 1 % 20 + 100, 16777215);
        }
      }

      // These are drawn after the lines so they sit on top of the scrolling text.
      this.drawImageAt(this.backgroundImages[0], 0, 0);
      this.fillRectAt(0, this.areaHeight - 14, this.areaWidth, 14, 0);
      this.drawSlotImage(3, this.areaWidth - 38, this.areaHeight - 6 - 6);
      this.fillRectAt(this.areaWidth - 30, this.areaHeight - 13, 27, 10, 0);
      this.drawImageAt(this.bottomIcon, this.areaWidth - 29, this.areaHeight - 13);
    }
  }
  
  public int computeColumnX(int side, int column, int spacing, int[] counts, int widthA, int widthB, int widthC) {
    int result;
    // Counts below 1 count as 0. counts[0] is always read, so counts needs at least column + 1
    // entries and never fewer than one.
    if (side == 0) {
      switch(column) {
        case 0:
          result = spacing + (counts[0] < 1 ? 0 : counts[0]) * widthC + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 1:
          result = spacing + (counts[1] < 1 ? 0 : counts[1]) * widthB + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 2:
          result = spacing + (counts[2] < 1 ? 0 : counts[2]) * widthC + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 3:
          result = spacing + (counts[3] < 1 ? 0 : counts[3]) * widthA / 2 + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 4:
          result = spacing + (counts[4] < 1 ? 0 : counts[4]) * widthB / 2 + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 5:
          // Precedence makes this counts[5] + random + widthA / 2. The random term means repeated
          // calls can return different values.
          result = spacing + ((counts[5] < 1 ? 0 : counts[5]) + this.randomInt(0, 3) + 1 * widthA / 2) + spacing * (counts[0] < 1 ? 0 : counts[0]);
          break;
        default:
          result = 0;
      }
    } else {
      switch(column) {
        case 0:
          result = spacing + (counts[0] < 1 ? 0 : counts[0]) * widthB / 3 + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 1:
          result = spacing + (counts[1] < 1 ? 0 : counts[1]) * widthC + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 2:
          result = spacing + (counts[2] < 1 ? 0 : counts[2]) * widthA + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 3:
          result = spacing + (counts[3] < 1 ? 0 : counts[3]) * widthB + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 4:
          result = spacing + (counts[4] < 1 ? 0 : counts[4]) * widthC / 3 + spacing / 2 * (counts[0] < 1 ? 0 : counts[0]);
          break;
        case 5:
          result = spacing + ((counts[5] < 1 ? 0 : counts[5]) + this.randomInt(0, 3) + 1 * widthB / 2) + spacing * (counts[0] < 1 ? 0 : counts[0]);
          break;
        default:
          result = 0;
      }
    }

    return result;
  }
  
  
  public int getBonusValue(int code) {
    Object unused = null;
    if (Player2.isInactive()) {
      return 0;
    }
    
    int extra = 0;
    int bonus = 0;
    // splitCode fills board.parts, and only parts 0, 1 and 3 are read. Any combination not matched
    // below returns 0.
    this.board.splitCode(code);
    if (this.board.parts[0] == 0) {
      if (this.board.parts[1] == 5) {
        bonus = 0;
      } else if (this.board.parts[1] == 4) {
        if (this.board.parts[3] != 0 && this.board.parts[3] != 1) {
          if (this.board.parts[3] != 2 && this.board.parts[3] != 8) {
            if (this.board.parts[3] >= 3 && this.board.parts[3] <= 7) {
              bonus = 99;
            } else if (this.board.parts[3] == 9) {
              bonus = 25;
            } else {
              bonus = 0;
            }
          } else {
            bonus = 50;
          }
        } else {
          bonus = 25;
        }
      } else if (this.board.parts[1] == 2) {
        if (this.board.parts[3] != 4 && this.board.parts[3] != 9) {
          bonus = 2;
        } else {
          bonus = 8;
        }
      } else if (this.board.parts[1] == 1) {
        if (this.board.parts[3] != 4 && this.board.parts[3] != 9) {
          bonus = 0;
        } else {
          bonus = 8;
        }
      }
    } else if (this.board.parts[0] == 1) {
      if (this.board.parts[1] == 6) {
        if (this.board.parts[3] == 1) {
          bonus = 10;
        } else if (this.board.parts[3] == 2) {
          bonus = 14;
        } else if (this.board.parts[3] == 3) {
          bonus = 17;
        } else if (this.board.parts[3] == 4) {
          bonus = 20;
        } else if (this.board.parts[3] == 5) {
          bonus = 30;
        } else if (this.board.parts[3] == 6) {
          bonus = 35;
        }
      } else {
        // The extra bonus is added only outside the parts[1] == 6 table. For example, parts 1, 2
        // and 3 give 11 + 4 = 15.
        if (this.board.parts[1] == 1) {
          extra = 2;
        } else if (this.board.parts[1] == 2) {
          extra = 4;
        }

        if (this.board.parts[3] == 1) {
          bonus = 4 + extra;
        } else if (this.board.parts[3] == 2) {
          bonus = 6 + extra;
        } else if (this.board.parts[3] == 3) {
          bonus = 11 + extra;
        } else if (this.board.parts[3] == 4) {
          bonus = 14 + extra;
        } else if (this.board.parts[3] == 5) {
          bonus = 21 + extra;
        } else if (this.board.parts[3] == 6) {
          bonus = 26 + extra;
        }
      }
    }

    return bonus;
  }
  
  /**
   * Only the low 8 bits of length are used, so at most 255 bytes are decoded; 300 becomes 44. data
   * must hold at least that many bytes. The char buffer can be this size because every char uses
   * at least one byte.
   */
  public String decodeUtf8(byte[] data, int length) throws IOException {
    int byteCount = length & 255;
    char[] chars = new char[byteCount];
    byte[] bytes = new byte[byteCount];
    int pos = 0;
    int charCount = 0;
    System.arraycopy(data, 0, bytes, 0, byteCount);

    while(pos < byteCount) {
      int lead = bytes[pos] & 255;
      // The top four bits of the lead byte pick the sequence length. Leads 0x80-0xBF and 0xF0 and
      // above are rejected, so four-byte sequences always throw.
      switch(lead >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          ++pos;
          chars[charCount++] = (char)lead;
          break;
        case 12:
        case 13:
          pos += 2;
          if (pos > byteCount) {
            throw new UTFDataFormatException();
          }

          byte second = bytes[pos - 1];
          if ((second & 192) != 128) {
            throw new UTFDataFormatException();
          }

          // For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
          chars[charCount++] = (char)((lead & 31) << 6 | second & 63);
          break;
        case 14:
          pos += 3;
          if (pos > byteCount) {
            throw new UTFDataFormatException();
          } else {
            byte middle = bytes[pos - 2];
            byte last = bytes[pos - 1];
            if ((middle & 192) == 128 && (last & 192) == 128) {
              // For example, 0xE4 0xB8 0xAD gives 0x4000 | 0xE00 | 0x2D = 0x4E2D.
              chars[charCount++] = (char)((lead & 15) << 12 | (middle & 63) << 6 | (last & 63) << 0);
              break;
            } else {
              throw new UTFDataFormatException();
            }
          }
        default:
          throw new UTFDataFormatException();
      }
    }

    return new String(chars, 0, charCount);
  }
  
  synchronized void onStatus(String first, String second) {
  }
  
  private void drawWarningText() {
    String[] lines = new String[]{"\u63095\u952e\u7ee7\u7eed\u6e38\u620f\uff0c\u5982\u679c",
        "\u7ee7\u7eed\u6e38\u620f\uff0c\u901a\u8bdd\u5c06\u53d7\u6e38",
        "\u620f\u97f3\u6548\u7684\u5f71\u54cd\u964d\u4f4e\u901a\u8bdd", "\u8d28\u91cf\u3002"};
    // Uses raw coordinates and leaves the clip at the area size. The four lines sit 24 pixels
    // apart, from 48 above centre down to 24 below it.
    this.graphics.setClip(0, 0, this.areaWidth, this.areaHeight);
    this.graphics.setColor(0, 0, 0);
    this.graphics.fillRect(0, 0, this.areaWidth, this.areaHeight);
    this.graphics.setColor(255, 0, 0);

    for(int line = 0; line < 4; ++line) {
      this.graphics.drawString(lines[line], this.areaWidth / 2, this.areaHeight / 2 - 48 + 24 * line, 16 | 1);
    }

  }
}
