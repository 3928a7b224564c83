import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Modal dialogs are drawn by drawMessageBox from dialogLines and choice, and set up by setMessage.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Values: -1 hides the button row, 0 shows a single 确认 button, and 1 or 2 shows a 是/否 pair
     * with that button selected. Any other value above -1 still draws the button strip but no
     * buttons.
     */
    int choice;             // dialog button selection; -1 hides the button row
    String[] dialogLines;   // popup dialog lines (6 max)
    MainMenu menuScreen;

    SoundManager menuPanel;

    Player2 shopScreen;

    DataTable itemTable;

    Image[] images;

    boolean highRes;

    int[] itemIds;

    int[] altItemIds;
    int originX;
    int originY;
    int[] numbers;
    String[] texts;
    int counter;
    int timer;
    byte flag;

    /**
     * Draws the shadow fill first so the three staggered outlines and the corner images land on
     * top of it. The corner images are drawn last so they cover the square rect corners.
     */
    public void drawFrame2(int x, int y, int w, int h, int outerColor, int innerColor, int shadowColor) {
        fillRectAt(x + 1, y + 1,     w - 2, h - 2,     shadowColor); // solid fill
        // This rect is inset 2 px horizontally and the one at line 36 is inset 2 px vertically.
        // Together they leave the corners open for the corner images.
        drawRectAt(x + 2, y,     w - 4, h,         outerColor);  // outer 1px frame
        drawRectAt(x + 1, y + 1, w - 2, h - 2, innerColor);  // middle 1px frame (different color)
        drawRectAt(x, y + 2,     w,     h - 4, outerColor);
        drawImageAt(images[16], x, y); // TL
        drawImageAt(images[17], x + w - images[17].getHeight(), y); // TR
        // The bottom corners are placed a fixed 9 px above the bottom edge.
        drawImageAt(images[18], x, y + h - 9);  // BL
        drawImageAt(images[19], x + w - images[19].getHeight(), y + h - 9);  // BR
    }

    // Draws 消息弹窗 — message/prompt box.
    public void drawMessageBox() {
        int btnYOff;   // y offset for the button row
        int panelHalf;
        int colorSel;  // text color

        // Pick panel height based on how many lines are populated.
        if (dialogLines[2].length() == 0) {
            panelHalf = 30;
        } else if (dialogLines[3].length() == 0) {
            panelHalf = 60;
        } else if (dialogLines[4].length() == 0) {
            panelHalf = 80;
        } else {
            panelHalf = 60;
        }

        btnYOff = 0;
        if (this.highRes) {
            colorSel = 0x6d696c;
        } else {
            btnYOff = 3;
            colorSel = 0x321d0f;
        }

        drawPanelFrame(panelHalf);

        // The high-res strip sits around the button row. The low-res box instead spans the whole
        // text area, with a height of 24 + panelHalf.
        if (this.choice > -1) {
            if (this.highRes) {
                fillRectAt(originX - 56 - 15, originY + 8 + panelHalf / 2 - 2 - 10, 142, 30, 0xffeac4);
                drawLineAt(originX - 56 - 15, originY + 8 + panelHalf / 2 - 3 - 10,
                              originX - 57 + 112 + 15, originY + 8 + panelHalf / 2 - 3 - 10, 0x7f5225);
                drawLineAt(originX - 56 - 15, originY + 8 + panelHalf / 2 - 2 + 20,
                              originX - 57 + 112 + 15, originY + 8 + panelHalf / 2 - 2 + 20, 0x7f5225);
            } else {
                fillRectAt(originX - 57 + 4 - 15, originY - 33 - panelHalf / 2 + 6,
                              136, 24 + panelHalf, 0xeee0ae);
                drawRectAt(originX - 57 + 4 - 15, originY - 33 - panelHalf / 2 + 6,
                              136, 24 + panelHalf, 0x000000);
            }
        }

        // Lines after the first empty one are never drawn, even if they hold text.
        if (this.dialogLines[1].length() == 0) {
            drawTextCentered(this.dialogLines[0], 1, originY - 33 + 12, colorSel);
        } else if (this.dialogLines[2].length() == 0) {
            drawTextCentered(this.dialogLines[0], 1, originY - 34, colorSel);
            drawTextCentered(this.dialogLines[1], 1, originY - 34 + 24, colorSel);
        } else if (this.dialogLines[3].length() == 0) {
            drawTextCentered(this.dialogLines[0], 1, originY - 31 - 15, colorSel);
            drawTextCentered(this.dialogLines[1], 1, originY - 31 + 24 - 15, colorSel);
            drawTextCentered(this.dialogLines[2], 1, originY - 31 + 48 - 15, colorSel);
        } else if (this.dialogLines[4].length() == 0) {
            drawTextCentered(this.dialogLines[0], 2, originY - 33 + 11 + 3 - 15 - 4, colorSel);
            drawTextCentered(this.dialogLines[1], 2, originY - 33 + 11 + 3 + 15 - 15 - 4, colorSel);
            drawTextCentered(this.dialogLines[2], 2, originY - 33 + 11 + 3 + 30 - 15 - 4, colorSel);
            drawTextCentered(this.dialogLines[3], 2, originY - 33 + 11 + 3 + 45 - 15 - 4, colorSel);
        } else {
            drawTextCentered(this.dialogLines[0], 1, originY - 33 + 11 + 3 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[1], 1, originY - 33 + 11 + 3 + 15 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[2], 1, originY - 33 + 11 + 3 + 30 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[3], 1, originY - 33 + 11 + 3 + 45 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[4], 1, originY - 33 + 11 + 3 + 60 - 30 - 4, colorSel);
            drawTextCentered(this.dialogLines[5], 1, originY - 33 + 11 + 3 + 75 - 30 - 4, colorSel);
        }

        // Example: high-res with panelHalf 30 gives btnY = originY + 13 and textY = originY + 18.
        // Low-res adds 3 to both.
        int btnY = originY + 8 + panelHalf / 2 + btnYOff - 10;
        int textY = originY - 33 + 11 + 3 + 15 + 18 + panelHalf / 2 - 4 + btnYOff - 7;
        switch (this.choice) {
        case 0: { // single 确认 button
            if (this.highRes) {
                drawFramedBox(originX - 21 - 10, btnY, 60, 26, 0xdcffe7, 0x6a6660, true);
                drawTextCentered("确认", 0, textY, 0x411c05);
                break;
            }
            fillRectAt(originX - 21 - 10, btnY, 60, 26, 0x311c08);
            drawRectAt(originX - 21 - 10, btnY, 60, 26, 0xdf0e00);
            drawTextCentered("确认", 0, textY, 0xffcd42);
            break;
        }
        case 1:
        case 2: { // 是 / 否 pair; 1 or 2 marks the selected button
            // noX - yesX = 51, which the low-res highlight offset at line 135 relies on.
            int yesX = originX - 21 - 26;
            int noX = originX - 21 + 25;
            if (this.highRes) {
                drawFramedBox(yesX, btnY, 40, 26, 0xdcffe7, 0x6a6660, this.choice == 1);
                drawFramedBox(noX, btnY, 40, 26, 0xdcffe7, 0x6a6660, this.choice == 2);
                drawTextCentered("是", -26, textY, (this.choice == 1) ? 0x411c05 : 0x5e5544);
                drawTextCentered("否", 25, textY, (this.choice == 2) ? 0x411c05 : 0x5e5544);
                break;
            }
            fillRectAt(yesX, btnY, 40, 26, 0x311c08);
            fillRectAt(noX, btnY, 40, 26, 0x311c08);
            // choice 1 puts the outline on yesX, and choice 2 puts it on yesX + 51, which equals
            // noX.
            int boxX = yesX + 51 * (this.choice - 1);
            drawRectAt(boxX, btnY, 40, 26, 0xdf0e00);
            drawTextCentered("是", -26, textY, (this.choice == 1) ? 0xffcd42 : 0x8d9049);
            drawTextCentered("否", 25, textY, (this.choice == 2) ? 0xffcd42 : 0x8d9049);
            break;
        }
        default:
            break;
        }
    }

    // Swaps the Yes/No selection (1 <-> 2).
    public void toggleYesNo() {
        if (this.choice == 1) {
            this.choice = 2;
        } else if (this.choice == 2) {
            this.choice = 1;
        }
    }

    // Helper: swap Yes/No selection (1 <-> 2).
    public void swapYesNo() {
        if (this.choice == 1) {
            this.choice = 2;
        } else if (this.choice == 2) {
            this.choice = 1;
        }
    }

    /**
     * Sets choice and the dialog text for message id. Pass choice -1 for no buttons, 0 for 确认, or
     * 1 or 2 for 是/否.
     */
    public void setMessage(int id, int choice) {
        // Only ids 120 and 90 open with 否 selected; for all other ids a requested 2 becomes 1.
        if (id == 120 || id == 90) {
            choice = 2; // these prompts start on 否
        } else if (choice == 2) {
            choice = 1;
        }
        this.choice = choice;
        // Only lines 1 to 5 are cleared. An id without a case, such as 90, keeps whatever line 0
        // already held.
        for (int i = 1; i < 6; i++) {
            this.dialogLines[i] = "";
        }
        switch (id) {
        case 0:
            dialogLines[0] = "保存完毕。";
            break;
        case 1:
            dialogLines[0] = "要退出到";
            dialogLines[1] = "主菜单？";
            break;
        case 2:
            dialogLines[0] = "没有地方了。";
            break;
        case 3:
            dialogLines[0] = "门派令牌不足";
            dialogLines[1] = "，无法购买。";
            break;
        case 4:
            dialogLines[0] = "门派令牌不足。";
            break;
        case 5:
            dialogLines[0] = "无法使用秘籍。";
            break;
        case 6:
            dialogLines[0] = "空位不足！";
            dialogLines[1] = "任务进行失败！";
            // The vibration fires when the message is set, not when it is drawn.
            menuPanel.vibrate(500);
            break;
        case 7:
            dialogLines[0] = "任务进行中！";
            menuPanel.vibrate(500);
            break;
        case 8:
            dialogLines[0] = "完成任务！";
            menuPanel.vibrate(500);
            break;
        case 9:
            dialogLines[0] = "金钱不足！";
            break;
        case 10:
            dialogLines[0] = "已经购买！";
            break;
        case 11:
            dialogLines[0] = "无法买入！";
            break;
        case 12:
            dialogLines[0] = "已经卖出！";
            break;
        case 13:
            dialogLines[0] = "无法卖出！";
            break;
        case 14:
            dialogLines[0] = "没有物品！";
            break;
        case 15:
            dialogLines[0] = "闭关修炼中";
            dialogLines[1] = "，无法进入。";
            break;
        case 16:
            dialogLines[0] = "选择时消耗";
            dialogLines[1] = "1000两。";
            dialogLines[2] = "是否制造？";
            break;
        case 17:
            dialogLines[0] = "制造成功！";
            break;
        case 18:
            dialogLines[0] = "制造失败！";
            menuPanel.vibrate(500);
            break;
        case 19:
            dialogLines[0] = "物品快捷键。";
            break;
        case 20:
            dialogLines[0] = "材料不足。";
            break;
        case 21:
            dialogLines[0] = itemTable.names[2];
            dialogLines[1] = "制造成功！";
            break;
        case 22:
            dialogLines[0] = "制造失败！";
            menuPanel.vibrate(500);
            break;
        case 23:
            dialogLines[0] = "快速登陆物品。";
            break;
        case 24:
            dialogLines[0] = "无法使用";
            dialogLines[1] = "该物品。";
            break;
        case 25:
            dialogLines[0] = "取消任务后";
            dialogLines[1] = "，会有惩罚。";
            dialogLines[2] = "是否取消？";
            break;
        case 26:
            dialogLines[0] = "不能取消。";
            break;
        case 27:
            dialogLines[0] = "无法装备。";
            break;
        case 28:
            dialogLines[0] = "物品不足。";
            break;
        case 29:
            dialogLines[0] = "是否买入？";
            break;
        case 30:
            dialogLines[0] = "买入情报需要";
            // The price comes from menuScreen.stats at index menuScreen.pending, so pending must
            // be set before this id is shown.
            dialogLines[1] = menuScreen.stats[menuScreen.pending] + " 钱。";
            dialogLines[2] = "买入吗？";
            break;
        case 31:
            dialogLines[0] = "消除了。";
            break;
        case 32:
            dialogLines[0] = "没有指定的";
            dialogLines[1] = "地方。";
            break;
        case 33:
            dialogLines[0] = "是否保存？";
            break;
        case 34:
            dialogLines[0] = "是否接受任务？";
            break;
        case 35:
            dialogLines[0] = "无法使用";
            dialogLines[1] = "该武器。";
            break;
        case 36:
            dialogLines[0] = "无法使用武功。";
            break;
        case 37:
            dialogLines[0] = "无法保存。";
            break;
        case 38:
            dialogLines[0] = "习得武功。";
            break;
        case 39:
            dialogLines[0] = "等级不足。";
            break;
        case 40:
            dialogLines[0] = "是否攻击门派？";
            break;
        case 41:
            dialogLines[0] = "无法使用。";
            break;
        case 43:
            dialogLines[0] = "没有保存的";
            dialogLines[1] = "文件。";
            break;
        case 44:
            dialogLines[0] = "无法交易的";
            dialogLines[1] = "物品。";
            break;
        case 47:
            dialogLines[0] = "没有买入的";
            dialogLines[1] = "物品。";
            break;
        case 48:
            dialogLines[0] = "是否取消卖出？";
            break;
        case 53:
            dialogLines[0] = "准备中。";
            break;
        case 54:
            dialogLines[0] = "击败掌门人。";
            dialogLines[1] = "返回村庄。";
            break;
        case 55:
            dialogLines[0] = "空位不足";
            dialogLines[1] = "但因空位不足";
            dialogLines[2] = "任务失败！";
            menuPanel.vibrate(500);
            break;
        case 58:
            dialogLines[0] = "不能在买入了。";
            break;
        case 59:
            dialogLines[0] = "物品已经满了。";
            break;
        case 60:
            dialogLines[0] = "完成任务！";
            dialogLines[1] = "退出到主菜单。";
            break;
        case 64:
            dialogLines[0] = "要使用马车吗？";
            break;
        case 65:
            dialogLines[0] = "无法移动。";
            break;
        case 66:
            // The stored value is multiplied by 5. For example, a stored 3 shows "需要15级".
            dialogLines[0] = "需要" + shopScreen.table.wRows[shopScreen.table.names][shopScreen.table.vRows + 1] * 5 + "级";
            dialogLines[1] = "以上的轻功。";
            break;
        case 67:
            dialogLines[0] = "成功占领！";
            dialogLines[1] = "门派闭关中…";
            break;
        case 68:
            dialogLines[0] = "任务进行中。";
            dialogLines[1] = "不能丢弃物品。";
            break;
        case 69:
            dialogLines[0] = "不选择轻功的话";
            dialogLines[1] = "不能使用马车。";
            dialogLines[2] = "请选择轻功。";
            break;
        case 70:
            dialogLines[0] = "任务已满！";
            dialogLines[1] = "不能在接";
            dialogLines[2] = "受任务了。";
            break;
        case 80:
            dialogLines[0] = "是否复活？";
            break;
        case 84:
            dialogLines[0] = "要取消保管吗？";
            break;
        case 85:
            dialogLines[0] = "返回主菜单。";
            break;
        case 95:
            dialogLines[0] = "以学会副业。";
            break;
        case 98:
            dialogLines[0] = "是否确认选择？";
            break;
        case 102:
            dialogLines[0] = "是否登陆？";
            break;
        case 103:
            dialogLines[0] = "是否买入？";
            break;
        case 105:
            dialogLines[0] = "是否加入？";
            break;
        case 109:
            dialogLines[0] = "数量设定";
            break;
        case 120:
            dialogLines[0] = "保存的";
            dialogLines[1] = "游戏被消除。";
            dialogLines[2] = "继续吗？";
            break;
        case 200:
            dialogLines[0] = "连接失败！";
            break;
        case 206:
            dialogLines[0] = "没有保存的";
            dialogLines[1] = "信息。";
            break;
        }
    }

    // ----------------------------------------------------------------
    // Item drop panel.
    // ----------------------------------------------------------------

    // Draws the drop panel with its "丢弃" button; the item icon id is
    // taken from itemIds, or from altItemIds when tailAddFigure is set.
    public void drawDiscardPanel(boolean tailAddFigure) {
        // Shifts every element of the panel 3 px upward.
        int panelY = -3;

        drawPanelFrame(0);
        drawImageClipped(this.images[1], originX - 59 + 47, originY - 33 + 22 + panelY, 86, 0, 7, 7);
        drawImageAt(shopScreen.table.icons[1][27], originX - 59 + 80, originY - 33 + 15 + panelY);
        drawImageAt(shopScreen.table.icons[1][28], originX - 59 + 80, originY - 33 + 34 + panelY);
        drawImageAt(shopScreen.table.icons[0][15], originX - 59 + 66, originY - 33 + 24 + panelY);
        drawImageAt(shopScreen.table.icons[0][16], originX - 59 + 97, originY - 33 + 24 + panelY);
        // A 16x16 black backdrop placed 2 px up and left of the icon. It is drawn before the icon
        // so the icon stays on top.
        fillRectAt(originX - 59 + 19 - 2, originY - 33 + 20 - 2 + panelY, 16, 16, 0);
        // Draws shopScreen.table.count as digits from images[1], using 5x7 cells.
        drawDigits(this.images[1], originX - 59 + 82, originY - 33 + 23 + panelY, 5, 7, shopScreen.table.count, 0, 0);

        fillBorderedRect(originX - 30, originY - 33 + 11 + 3 + 15 + 17 - 3 + panelY, 60, 26, 0x991900, 0xdfd97b);
        drawTextCentered("丢弃", 1, originY - 33 + 11 + 3 + 15 + 18 + panelY + 2, 0xffffff);

        // shopScreen.table.vRows must be a valid index into whichever id array is chosen.
        if (!tailAddFigure) {
            int iconId = itemIds[shopScreen.table.vRows];
            drawTileIcon(originX - 59 + 19, originY - 33 + 20 + panelY, iconId);
        } else {
            int iconId = altItemIds[shopScreen.table.vRows];
            drawTileIcon(originX - 59 + 19, originY - 33 + 20 + panelY, iconId);
        }
    }
}
