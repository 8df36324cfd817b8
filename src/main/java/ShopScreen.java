/*
 * Runs the in-game menu pages, chosen by tabIndex: equipment slots, stats, a skill list, an
 * inventory list, story text and a paid-option dialog. paint draws the current page. handleKey and
 * handleListKey send key presses to moveCursor, scrollCursor, performAction and the buy and sell
 * helpers. refreshList rebuilds visibleItems and resets the cursor for the current tab. Item
 * counts, equipped slots and learned skills are held per instance, while gold, level and the
 * paid-option flags are static fields shared with GameCanvas and BattleScreen. A paid option takes
 * two confirm presses: the first shows its price text, and the second sends the SMS and applies
 * the reward.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Constants supplies ANCHOR_TOP_HCENTER, used to centre the option labels in drawConfirm.
 */
public class ShopScreen implements Constants {
    private GameCanvas game;
    /**
     * Selected row. On list tabs it indexes visibleItems and on tab 0 it indexes the category
     * rows. moveCursor wraps it at the ends, and scrollCursor stops it there.
     */
    public int cursor;
    /**
     * Row count for moveCursor's wrap. It is reset to 1 before each use, so tabs without a list
     * keep the cursor at 0.
     */
    private int itemTotal;
    /**
     * Static, so every instance shares one list. positiveIndices results, showAllItems and
     * refreshOwnedList replace the array rather than edit it.
     */
    public static int[] visibleItems;     //可视区间额全部索引列表
    /**
     * Page selector, read by paint, moveCursor, performAction and refreshList: 0 slots, 1 stats, 2
     * skills, 3 inventory, 4 story text, 5 paid dialog.
     */
    public int tabIndex;
    /**
     * Index of the first list row on screen. scrollCursor keeps the cursor within seven rows of
     * it.
     */
    public int scrollOffset;
    private AnimSprite statusIcon;
    static AnimSprite tabIcons;
    public static AnimSprite titleIcons;
    /**
     * Labels for menuIndex 0 to 2. confirmTexts uses the same index and has three more entries, 3
     * to 5, which handlePurchase treats as revive, next scene and full game.
     */
    public static String[] optionLabels = new String[]{"双倍经验", "兑换金钱", "快速升级"};
    public static String[] confirmTexts = new String[]{"购买'双倍经验'，可以更加快速的提升等级，您只需连续发送2条短信息,（1元/条，不含通信息）确认发送？", "购买'兑换金钱'，可以增加金钱'400',能够到阴阳寮仓库管理员处购买高级装备，您只需连续发送2条短信息,（1元/条，不含通信息）确认发送？", "购买'快速升级'，可以快速提升1级，享受一下高等及杀怪的快感,您只需连续发送2条短信息,（1元/条，不含通信息）确认发送？", "想立即复活，继续体验吗？，您只需连续发送2条短信息,（1元/条，不含通信息）确认发送？", "想继续体验下面的精彩内容吗？,能够进入下一场景继续游戏,您只需连续发送2条短信息,（1元/条，不含通信息）确认发送？", "想进入更多精彩游戏剧情？您只需连续发送4条短信息，就可获得永久免费使用，（1元/条，不含通信息）确认发送？"};
    /**
     * Selects which storyLines entry refreshList wraps for tab 4.
     */
    public static int storyIndex = 0;
    /**
     * Item id worn in each of four slots, or -1 when the slot is empty. equipItem picks the slot
     * as id / 5.
     */
    public int[] equippedSlots;
    private Image goldIcon;
    public static boolean nextScenePurchased = false;
    public static boolean fullGamePurchased = false;
    /**
     * Once set, moveCursor and refreshList keep menuIndex off option 0, and drawConfirm paints
     * that option blue.
     */
    public static boolean doubleExpActive = false;
    /**
     * True between the first and second confirm press on tab 5. The second press runs
     * handlePurchase.
     */
    public static boolean dialogOpen = false;
    /**
     * Set when the price text is reached from the option list. While it is set, drawConfirm shows
     * the chosen label over the text and moveCursor leaves menuIndex alone.
     */
    private static boolean awaitingSms = false;
    /**
     * When set, the dialog skips the option list and goes straight to the price text.
     * handlePurchase clears it for options 3 to 5.
     */
    public static boolean smsPending = false;
    /**
     * Chosen paid option, used as the index into optionLabels and confirmTexts.
     */
    public static int menuIndex = 0;
    /**
     * Placed between a current value and its maximum on the stats page.
     */
    public static String separator = " / ";
    //各物品持有数量（0-19 装备，其余为可使用物品）
    public int[] itemCounts;
    /**
     * One flag per skill id. On tab 2 refreshList lists the ids whose entry is positive. The field
     * stays null until resetData runs.
     */
    public int[] learnedSkills;

    /**
     * Category icons for drawItemInfo, where frame 0 is the background and the icon frames follow
     * it.
     */
    private AnimSprite itemIcon;

    public ShopScreen(GameCanvas game) {
        // resetData later sets every slot to -1, meaning empty.
        equippedSlots = new int[4]; //装备插槽id
        // 29 entries, one per item id 0 to 28, the range that drawItemInfo handles.
        itemCounts = new int[29];//全部持有物品
        cursor = 0;
        tabIndex = 0;
        scrollOffset = 0;
        this.game = game;
        statusIcon = new AnimSprite(GameCanvas.loadImage("/images/aa.png"), 83, 13);
        itemIcon = new AnimSprite(GameCanvas.loadImage("/images/product.png"), 23, 23);
        titleIcons = new AnimSprite(GameCanvas.loadImage("/images/bagtitle.png"), 25, 13);
        tabIcons = new AnimSprite(GameCanvas.loadImage("/images/bagtitle1.png"), 23, 23);
        goldIcon = GameCanvas.loadImage("/images/gold.png");
    }

    //绘制金币数量
    private void drawGold(Graphics g, int px, int py) {
        g.setColor(0xFFFFFF);
        // The figure is drawn 12 px above py, so the py of 25 used by the buy and sell tabs puts
        // it at y 13.
        game.drawNumber(g, GameCanvas.gold, px, py - 12, 0, 1, true);
    }

    /**
     * Runs on the second confirm press and acts on menuIndex. Each case sends the number of SMS
     * its confirm text states (4 for option 5, 2 otherwise) and grants the reward only when
     * sendSms returns true. The gold and level caps are checked before sending, so a capped player
     * is not charged.
     */
    private void handlePurchase() {
        switch (menuIndex) {
            case 0:
                //双倍经验
                if (game.paymentManager.sendSms(2)) {
                    doubleExpActive = true;

                    awaitingSms = false;
                    game.saveGame();
                    // Moves the selection off double experience, matching moveCursor and
                    // refreshList, which skip option 0 once it is active.
                    menuIndex++;
                    game.showMessage("双倍经验功能开启");
                } else {
                    awaitingSms = false;
                    game.showMessage("短信发送失败");
                }
                break;
            // Gold is capped at 99999. With 99700 gold, 99700 + 400 = 100100 is over the cap, so
            // the SMS is never sent.
            case 1:
                //兑换金钱
                if (GameCanvas.gold
                        + 400 > 99999) {
                    awaitingSms = false;
                    game.showMessage("已是最大金币");
                } else if (game.paymentManager.sendSms(2)) {
                    GameCanvas.gold
                            += 400;
                    awaitingSms = false;

                    game.showMessage("购买400金币成功");
                } else {
                    awaitingSms = false;
                    game.showMessage("短信发送失败");
                }
                break;
            // Level is capped at 20. updateStats runs before restoreHp and restoreMp, so the
            // refills see the new level's stats.
            case 2:
                //快速升级
                if (BattleScreen.level >= 20) {
                    awaitingSms = false;
                    game.showMessage("已是最高等级");
                } else if (game.paymentManager.sendSms(2)) {
                    BattleScreen.level++;
                    game.battle.updateStats();
                    game.battle.restoreHp();
                    game.battle.restoreMp();

                    awaitingSms = false;
                    game.showMessage("等级提升1级");
                } else {
                    awaitingSms = false;
                    game.showMessage("短信发送失败");
                }
                break;
            // Both outcomes clear smsPending. A failed send loads gameover.png as the menu
            // background and sets MainScreen.gameState to 8 instead of refilling HP and MP.
            case 3:
                //复活
                if (game.paymentManager.sendSms(2)) {
                    game.showMessage("短信发送成功");
                    GameCanvas.inDialog = false;
                    game.clearText();
                    game.battle.restoreHp();
                    game.battle.restoreMp();
                    GameCanvas.spritesPending = true;
                    game.setState((byte) 5);
                } else {
                    awaitingSms = false;
                    game.showMessage("短信发送失败");

                    GameCanvas.menu.backImage = GameCanvas.loadImage("/images/gameover.png");
                    MainScreen.gameState = 8;
                    GameCanvas.gameState = 1;
                    GameCanvas.inTransition = false;
                }
                smsPending = false;
                break;
            // Options 4 and 5 call resetState whether or not the SMS went through, so the dialog
            // closes either way. Only a successful send sets the flag and saves.
            case 4:
                //进入下一场景
                if (game.paymentManager.sendSms(2)) {
                    nextScenePurchased = true;

                    game.saveGame();
                    game.showMessage("短信发送成功");
                    GameCanvas.inDialog = false;
                    game.clearText();
                    GameCanvas.gameState = 0;
                } else {
                    awaitingSms = false;
                    game.showMessage("短信发送失败");
                    GameCanvas.inTransition = false;
                }
                resetState();
                smsPending = false;
                break;
            case 5:
                //永久免费使用
                if (game.paymentManager.sendSms(4)) {
                    fullGamePurchased = true;

                    game.saveGame();
                    game.showMessage("短信发送成功");
                    GameCanvas.inDialog = false;
                    game.clearText();
                    GameCanvas.gameState = 0;
                } else {
                    awaitingSms = false;
                    game.showMessage("短信发送失败");
                    GameCanvas.inTransition = false;
                }
                resetState();
                smsPending = false;
                break;
        }
    }

    /**
     * Moves the slot's item back into the inventory count and empties the slot. The slot must hold
     * an item, since itemCounts[-1] throws, so performAction checks equippedSlots[cursor] >= 0
     * before calling.
     */
    private boolean unequipSlot(int slot) {
        itemCounts[equippedSlots[slot]]++;
        equippedSlots[slot] = -1;
        game.battle.updateStats();
        return true;
    }

    /**
     * Clears the inventory, empties all four slots with -1 and leaves only skills 0 and 1 learned.
     */
    public void resetData() {
        itemCounts = null;
        itemCounts = new int[29];

        equippedSlots = new int[]{-1, -1, -1, -1};
        learnedSkills = new int[]{1, 1, 0, 0, 0, 0};
    }

    /**
     * Assigns the shop's stock array itself, so the buy list shows every stocked item whatever the
     * player owns.
     */
    void showAllItems() {
        visibleItems = GameCanvas.textData.shopStock;
    }

    //购买
    private boolean buyItem(int itemId, int quantity) {
        // Column 5 of itemStats holds the unit price, and columns 0-4 hold the stats shown in
        // drawItemInfo.
        int totalCost = GameCanvas.textData.itemStats[itemId][5] * quantity;
        //判断金币 和当前商品数量是否溢出
        if (totalCost > GameCanvas.gold || !addItem(itemId, quantity)) {
            // Reached when gold is short or addItem hits its 999 cap. Because || short-circuits,
            // addItem only runs once the gold is known to suffice, so a failed buy changes neither
            // gold nor counts.
            return false;
        }
        // Gold is taken only after the items were added. For example, price 120 with 300 gold
        // leaves 180.
        GameCanvas.gold
                -= GameCanvas.textData.itemStats[itemId][5] * quantity;
        return true;
    }

    //返回区间内值大于0 的索引
    public int[] positiveIndices(int[] numbers, int start, int end) {
        // The first pass counts the matches so the result can be sized exactly; the second pass
        // fills it in. When nothing is positive the result is an empty array, not null. The end
        // is exclusive.
        int totalFound = 0;
        //遍历物品数据
        for (int i = start; i < end; i++) {
            // For numbers {0,3,0,1} over 0 to 4 the result is {1,3}: it holds indices, not values.
            if (numbers[i] > 0) {
                totalFound++;
            }
        }
        //转换后数组
        int[] result = new int[totalFound];
        // The counter is reused as the write position for the second pass.
        totalFound = 0;
        for (int i = start; i < end; i++) {
            if (numbers[i] > 0) {
                result[totalFound] = i;

                totalFound++;
            }
        }
        return result;
    }

    /**
     * Draws the page for tabIndex, then the tab icon in the bottom-left box for tabs 1, 2 and 4,
     * then title frame tabIndex + 1. Tab 5 has no page of its own, and drawConfirm paints over the
     * whole screen last.
     */
    public void paint(Graphics g) {
        switch (tabIndex) {
            case 0:
                drawMainMenu(g);
                break;
            case 1:
                drawFrame(g, false, 0, 0, 0);
                game.drawHud(g);
                g.setColor(0xFFFFFF);
                // HP pairs playerStats 0 with 2, and MP pairs 1 with 3, with separator between
                // each pair.
                g.drawString("生命：" + game.battle.playerStats[0] + separator + game.battle.playerStats[2], 25, 33, 0);
                g.drawString("魔法：" + game.battle.playerStats[1] + separator + game.battle.playerStats[3], 25, 53, 0);
                g.drawString("物攻：" + game.battle.playerStats[4], 25, 73, 0);
                g.drawString("魔攻：" + game.battle.playerStats[5], 25, 93, 0);
                g.drawString("防御：" + game.battle.playerStats[6], 25, 113, 0);

                g.drawString("金币：" + GameCanvas.gold, 25, 133, 0);
                // expTable is indexed by level - 1, so at level 1 the target shown is expTable[0].
                g.drawString("经验：" + game.battle.exp + separator + game.battle.expTable[game.battle.level - 1], 25, 153, 0);
                g.drawString("等级：" + game.battle.level, 25, 173, 0);
                game.drawButtons(g, -1, 4);
                break;
            case 2:
                game.drawHud(g);
                drawItemList(g, 1, cursor, scrollOffset, visibleItems);
                game.drawButtons(g, -1, 4);
                break;
            case 3:
                drawSlotPanel(g);
                break;
            case 4:
                drawFrame(g, false, 0, 0, 0);
                game.drawHud(g);
                g.setColor(0xFFFFFF);
                // Prints the lines refreshList wrapped from storyLines, 24 px apart starting at y
                // 48.
                for (int i = 0; i < game.textLines.size(); i++) {
                    g.drawString((String) game.textLines.elementAt(i), 40, 48 + i * 24, 0);
                }
                game.drawButtons(g, -1, 4);
                break;
        }
        switch (tabIndex) {
            case 1:
            case 2:
            case 4:
                // Frame 0 is the box and frame tabIndex + 1 is the icon drawn over it.
                tabIcons.drawFrame(g, 14, 285, 0);
                tabIcons.drawFrame(g, 14, 285, tabIndex + 1);
                break;
        }
        titleIcons.drawFrame(g, 107, 12, tabIndex + 1);
        if (tabIndex == 5) {
            drawConfirm(g);
        }
    }

    /**
     * Inventory page: the owned list with counts and the selected item's stats without a price.
     * The button set depends on the item: 5 for equipment ids below 20, 7 for usable items, and -1
     * when nothing is selectable. The cursor < length test comes first so an empty list is never
     * indexed.
     */
    private void drawSlotPanel(Graphics g) {
        drawItemList(g, 0, cursor, scrollOffset, visibleItems);
        if (cursor < visibleItems.length && itemCounts[visibleItems[cursor]] > 0) {
            drawItemInfo(g, visibleItems[cursor], 0);
        }
        if (cursor < visibleItems.length && visibleItems.length > 0 && itemCounts.length > 0) {
            if (itemCounts[visibleItems[cursor]] == 0) {
                game.drawButtons(g, -1, 4);
            } else if (visibleItems[cursor] < 20) {
                game.drawButtons(g, 5, 4);
            } else {
                game.drawButtons(g, 7, 4);
            }
        } else {
            game.drawButtons(g, -1, 4);
        }
    }

    //主菜单 栏
    private void drawMainMenu(Graphics g) {
        // Passes 4 as the row count, but with hasRightPanel false no scroll bar is drawn.
        drawFrame(g, false, cursor, cursor, 4);

        // Draws six separator bars 24 px apart from y 52, under the category rows.
        drawLines(g, 21, 52, 198, 24, 6);
        // Each row indexes equippedSlots[i], so categoryNames must have at most four entries.
        for (int i = 0; i < game.textData.categoryNames.length; i++) {
            if (cursor == i) {
                //绘制选项栏 图标
                g.setClip(24, i * 24 + 34, 16, 11);
                // The clip exposes a 16x11 window of borderImage as the selection marker. Drawing
                // 32 px higher puts the image rows from 32 downward in that window.
                g.drawImage(GameCanvas.borderImage, 24, i * 24 + 34 - 32, 20);
                // Resets the clip to the full 240x320 screen so the row text is not cut off.
                g.setClip(0, 0, 240, 320);
                g.setColor(0xFFFF00);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(game.textData.categoryNames[i], 42, i * 24 + 32, 20);
            // Anchor 24 (TOP|RIGHT) right-aligns the item name at x 215. An empty slot shows an
            // empty string.
            g.drawString(equippedSlots[i] < 0 ? "" : GameCanvas.textData.itemNames[equippedSlots[i]], 215, i * 24 + 32, 24);

            // The selected row, when it holds an item, fills the bottom panel with that item's
            // stats. Every other row redraws the tab icon there instead.
            if (i == cursor && equippedSlots[i] >= 0) {
                //绘制物品属性面板
                drawItemInfo(g, equippedSlots[i], 0);
            } else {
                tabIcons.drawFrame(g, 14, 285, 0);
                tabIcons.drawFrame(g, 14, 285, tabIndex + 1);
            }
        }
        // Button set 6 appears exactly when confirm will unequip, which is when the selected slot
        // holds an item.
        if (equippedSlots[cursor] >= 0) {
            game.drawButtons(g, 6, 4);
        } else {
            game.drawButtons(g, -1, 4);
        }
    }

    /**
     * Resets the clip first so the 2-px bars are not cut by an earlier tile clip.
     */
    private void drawLines(Graphics g, int x, int y, int width, int gap, int count) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < count; i++) {
            g.setColor(0xDEA231);
            g.fillRect(x, y + gap * i, width, 2);
        }
    }

    /**
     * Shop list (type 2) with the selected item's full price (mode 1), title frame 6 and the
     * player's gold. Item info is drawn only when the cursor lies inside the list.
     */
    public void drawBuyTab(Graphics g) {
        drawItemList(g, 2, cursor, scrollOffset, visibleItems);
        if (cursor < visibleItems.length) {
            drawItemInfo(g, visibleItems[cursor], 1);
        }
        game.drawButtons(g, 2, 4);
        titleIcons.drawFrame(g, 107, 12, 6);
        drawGold(g, 140, 25);
    }

    /**
     * Blacks out the screen and draws one of four states: the open dialog (text with button set
     * 1), pending SMS text, the option list, or the chosen option's label over its text. The last
     * three use button set 0.
     */
    private void drawConfirm(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        if (!dialogOpen) {
            if (smsPending) {
                game.drawTextBlock(g, 5, 30, false);
            } else if (!awaitingSms) {
                for (int i = 0; i < optionLabels.length; i++) {
                    // The selected option is red and the others green. Once bought, double
                    // experience turns blue, which overrides the red.
                    if (i == menuIndex) {
                        g.setColor(0xFF0000);
                    } else {
                        g.setColor(0x00FF00);
                    }
                    if (i == 0 && doubleExpActive) {
                        g.setColor(0x0000FF);
                    }
                    g.drawString(optionLabels[i], 120, 130 + 30 * i, ANCHOR_TOP_HCENTER);
                }
            } else {
                g.drawString(optionLabels[menuIndex], 120, 5, ANCHOR_TOP_HCENTER);
                game.drawTextBlock(g, 5, 30, false);
            }
            game.drawButtons(g, 0, 4);
        } else {
            game.drawTextBlock(g, 5, 30, false);
            game.drawButtons(g, 1, 4);
        }
    }

    /**
     * Fills the bottom panel for itemId with a category icon, then its stats or a status graphic.
     * Mode 0 shows no price, mode 1 the full price, and any higher mode half the price.
     */
    public void drawItemInfo(Graphics g, int itemId, int mode) {
        g.drawImage(GameCanvas.panelImage, 0, 270, 20);
        // Equipment ids 0 to 19 map five per icon (13 gives 2), 20 to 22 give 4, 23 to 25 give 5,
        // and 26 or higher give 6.
        int iconIndex = itemId < 20 ? itemId / 5 : (itemId < 23 ? 4 : (itemId < 26 ? 5 : 6));
        int j = 0;
        g.setColor(0xFFFFFF);
        itemIcon.drawFrame(g, 14, 285, 0);
        itemIcon.drawFrame(g, 14, 285, iconIndex + 1);
        // Ids 26 to 28 show a status graphic instead of stat text.
        if (itemId == 26) {
            statusIcon.drawFrame(g, 75, 280, 0);
        } else if (itemId == 27) {
            statusIcon.drawFrame(g, 75, 280, 1);
        } else if (itemId == 28) {
            statusIcon.drawFrame(g, 75, 280, 2);
        } else {
            // Only the non-zero stats among columns 0 to 4 are printed, two per column. j / 2
            // picks the column, 70 px apart, and j % 2 picks the row, so the third stat printed
            // lands at x 145, y 275.
            for (int i = 0; i < 5; i++) {
                if (GameCanvas.textData.itemStats[itemId][i] == 0) {
                    continue;
                }
                g.drawString(game.textData.statLabels[i] + ":" + GameCanvas.textData.itemStats[itemId][i], 75 + 70 * (j / 2), 275 + 20 * (j % 2), 0);

                j++;
            }
        }
        if (mode > 0) {
            g.drawImage(goldIcon, 145, 295, 0);
            // The half price is the same per-unit amount that refundItem pays back.
            game.drawNumber(g, mode != 1 ? GameCanvas.textData.itemStats[itemId][5] / 2 : GameCanvas.textData.itemStats[itemId][5], 160, 295, 0, 2, true);
        }
    }

    /**
     * Owned-items list (type 0) with the selected item's half price (mode 2), title frame 7 and
     * the player's gold.
     */
    public void drawSellTab(Graphics g) {
        drawItemList(g, 0, cursor, scrollOffset, visibleItems);
        if (cursor < visibleItems.length) {
            drawItemInfo(g, visibleItems[cursor], 2);
        }
        game.drawButtons(g, 3, 4);
        titleIcons.drawFrame(g, 107, 12, 7);
        drawGold(g, 140, 25);
    }

    //商品 框
    private void drawFrame(Graphics g, boolean hasRightPanel, int itemIndex, int cursorIndex, int rows) {
        // Tiles an 8x8 grid of 26-px cells from (20, 5). Each cell is clipped, and borderImage is
        // drawn shifted so its corner, edge or fill part lands in the cell. Bottom-row cells sit
        // at y 174 rather than 5 + 7 * 26.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                //最左上角
                if (i == 0 && j == 0) {
                    //设置行绘制区域
                    g.setClip(20, 5, 26, 26);
                    g.drawImage(GameCanvas.borderImage, 20, 5, 20);
                } else if (i == 0 && j == 7) {
                    //最左下角
                    g.setClip(20, 174, 26, 26);
                    g.drawImage(GameCanvas.borderImage, 20, 168, 20);
                } else if (i == 7 && j == 0) {
                    //最右上角
                    g.setClip(194, 5, 26, 26);
                    g.drawImage(GameCanvas.borderImage, 188, 5, 20);
                } else if (i == 7 && j == 7) {
                    //最右下角
                    g.setClip(194, 174, 26, 26);
                    g.drawImage(GameCanvas.borderImage, 188, 168, 20);
                } else if (i == 0) {
                    //最左边
                    g.setClip(20, 5 + j * 26, 26, 26);
                    g.drawImage(GameCanvas.borderImage, 20, 5 + j * 26 - 3, 20);
                } else if (i == 7) {
                    //最右边
                    g.setClip(194, 5 + j * 26, 26, 26);
                    g.drawImage(GameCanvas.borderImage, 188, 5 + j * 26 - 3, 20);
                } else if (j == 0) {
                    //最上边
                    g.setClip(20 + i * 26, 5, 26, 26);
                    g.drawImage(GameCanvas.borderImage, 20 + i * 26 - 3, 5, 20);
                } else if (j == 7) {
                    //最下边
                    g.setClip(20 + i * 26, 174, 26, 26);
                    g.drawImage(GameCanvas.borderImage, -3 + 20 + i * 26, 168, 20);
                } else {
                    //中间拼接区域
                    g.setClip(20 + i * 26, 5 + j * 26, 26, 26);
                    g.drawImage(GameCanvas.borderImage, -3 + 20 + i * 26, 5 + j * 26 - 3, 20);
                }

                // Row 1 also gets a 10-px strip at y 20, cut from near the top of borderImage.
                if (j == 1) {
                    if (i == 0) {
                        g.setClip(20, 20, 26, 10);
                        g.drawImage(GameCanvas.borderImage, 20, -2, 20);
                    } else if (i == 7) {
                        g.setClip(194, 20, 26, 10);
                        g.drawImage(GameCanvas.borderImage, 188, -2, 20);
                    } else {
                        g.setClip(20 + i * 26, 20, 26, 10);
                        g.drawImage(GameCanvas.borderImage, -3 + 20 + i * 26, -2, 20);
                    }
                }
            }
        }

        // Four 16x16 corner pieces are then drawn over the tiled corners, using anchors 20, 24 and
        // 40 to place the image by its top-left, top-right or bottom-right.
        g.setClip(20, 5, 16, 16);
        g.drawImage(GameCanvas.borderImage, -12, 5, 20);
        g.setClip(204, 5, 16, 16);
        g.drawImage(GameCanvas.borderImage, 220, 5, 24);
        g.setClip(20, 184, 16, 16);
        g.drawImage(GameCanvas.borderImage, -12, 168, 20);
        g.setClip(204, 184, 16, 16);
        g.drawImage(GameCanvas.borderImage, 220, 211, 40);

        // The clip must be restored here, or the scroll bar would be limited to the last corner
        // clip.
        g.setClip(0, 0, 240, 320);

        if (hasRightPanel) {
            //商品滚动条背景
            g.setColor(0xDEA231);
            g.fillRect(200, 30, 2, 166);
            //商品选项栏
            drawLines(g, 21, 52, 180, 24, 6);
            //滚动进度条
            g.setColor(0x323212);
            g.fillRect(207, 40, 6, 140);
            // The thumb appears only above 6 rows. Its top is 40 + 140 * cursorIndex / rows and
            // its height 140 / rows, so 14 rows with cursorIndex 7 give y 110 and height 10.
            if (rows > 6) {
                g.setColor(0x8F8F63);
                g.fillRect(207, 40 + 140 * cursorIndex / rows, 6, 140 / rows);
            }
        }
    }

    //使用 消耗品
    public void useItem(int itemId) {
        // Applies columns 0 and 1 of itemStats through healStat and uses up one unit. The count
        // must be positive, which performAction checks before calling.
        if (GameCanvas.textData.itemStats[itemId][0] != 0) {
            game.battle.healStat(0, GameCanvas.textData.itemStats[itemId][0]);
        }
        if (GameCanvas.textData.itemStats[itemId][1] != 0) {
            game.battle.healStat(1, GameCanvas.textData.itemStats[itemId][1]);
        }
        itemCounts[itemId]--;
    }

    //装备 物品
    private boolean equipItem(int itemId) {
        // The slot is id / 5, so ids 0 to 4 go to slot 0 and ids 15 to 19 to slot 3. performAction
        // sends only ids below 20 here.
        int targetSlot = itemId / 5;
        if (equippedSlots[targetSlot] == -1) {
            equippedSlots[targetSlot] = itemId;
            itemCounts[itemId]--;
        } else {
            // A swap returns the old item to the inventory before the new one is taken out, so the
            // total held stays the same.
            itemCounts[equippedSlots[targetSlot]]++;
            equippedSlots[targetSlot] = itemId;
            itemCounts[itemId]--;
        }
        // updateStats runs after every change so that battle stats follow the slots.
        game.battle.updateStats();
        return true;
    }

    //添加商品
    public boolean addItem(int itemId, int quantity) {
        // Per-item cap of 999. Holding 995 and adding 5 gives 1000, so nothing is added and false
        // is returned.
        if (itemCounts[itemId] + quantity > 999) {
            return false;
        }
        itemCounts[itemId] += quantity;
        return true;
    }

    /**
     * Leaves the dialog by setting both state fields to 0 and clearing the dialog text.
     */
    private void resetState() {
        MainScreen.gameState = 0;
        GameCanvas.inDialog = false;
        game.clearText();
        GameCanvas.gameState = 0;
    }

    //移动光标 函数
    private void moveCursor(int direction) {
        // Starting at 1 means tabs 4 and 5 take the cursor modulo 1, which keeps it at 0.
        itemTotal = 1;
        //物品列表
        if (tabIndex == 3 || tabIndex == 2) {
            // List tabs use scrollCursor, which stops at the ends instead of wrapping.
            scrollCursor(direction);
            return;
        }
        switch (tabIndex) {
            case 0:
                //主menu
                itemTotal = game.textData.categoryNames.length;
                break;
            case 4:
                break;
            case 5:
                if (dialogOpen) {
                    // While the dialog is open, the keys scroll its text instead of changing the
                    // option.
                    game.scrollText(direction);
                }
                if (!dialogOpen && !awaitingSms) {
                    // With double experience bought, menuIndex toggles between 1 and 2 whatever
                    // the direction. The assignment overwrites the post-increment, so 1 gives 1 %
                    // 2 + 1 = 2, and 2 gives 0 + 1 = 1.
                    if (doubleExpActive) {
                        //双倍经验已开启 只在兑换金钱与快速升级间切换
                        menuIndex = menuIndex++ % 2 + 1;
                    } else {
                        // Adding 3 keeps the sum non-negative before %, so 0 with -1 gives 2.
                        menuIndex = (menuIndex + direction + 3) % 3;
                    }
                }
                break;
        }
        // itemTotal != 0 avoids a modulo by zero. On tab 0 with 5 rows, cursor 0 moved by -1 gives
        // 4.
        if (tabIndex != 3 && itemTotal != 0 && tabIndex != 2) {
            cursor = (cursor + direction + itemTotal) % itemTotal;
        }
    }

    /**
     * 菜单 键盘事件
     */
    public void handleKey(int keyCode) {
        // Codes 1 and 6 move the cursor by -1 and +1 through moveCursor. Any other code not listed
        // is ignored.
        switch (keyCode) {
            case -6:
                //确认
                performAction();
                break;
            case -7:
                //返回
                game.textLines.removeAllElements();
                // Back on the paid dialog goes up one level. Option 3 loads gameover.png as a
                // failed revive does. A pending SMS or the plain option list leave through
                // resetState. From the price text it only returns to the option list.
                if (tabIndex == 5) {
                    if (menuIndex == 3) {
                        smsPending = false;
                        dialogOpen = false;
                        GameCanvas.inDialog = false;
                        GameCanvas.gameState = 1;
                        awaitingSms = false;
                        GameCanvas.menu.backImage = GameCanvas.loadImage("/images/gameover.png");
                        MainScreen.gameState = 8;
                        GameCanvas.inTransition = false;
                        return;
                    }
                    if (smsPending) {
                        GameCanvas.inTransition = false;
                        resetState();
                        smsPending = false;
                    } else if (awaitingSms) {
                        awaitingSms = false;
                    } else {
                        resetState();
                    }
                    dialogOpen = false;
                    return;
                }
                // Tab 4 returns MainScreen to state 0 and restarts track "0" when sound is on.
                // Other tabs set MainScreen state 9.
                if (tabIndex == 4) {
                    MainScreen.gameState = 0;
                    if (MainScreen.soundOn) {
                        game.playMusic("0");
                    }
                    GameCanvas.gameState = 0;
                } else {
                    MainScreen.gameState = 9;
                    GameCanvas.gameState = 1;
                }
                break;
            case 1:
                moveCursor(-1);
                break;
            case 6:
                moveCursor(1);
                break;
        }
    }

    //商店列表 按键事件
    public void handleListKey(int key) {
        // While game.gameState is 4, confirm buys one of the selected item. Otherwise it sells one
        // back, but only if the list is not empty.
        switch (key) {
            case -7:
                //返回
                cursor = 0;
                scrollOffset = 0;
                // Back resets cursor and scroll so the next list opens at the top.
                game.setState((byte) 0);
                break;
            case -6:
                if (game.gameState == 4) {
                    buyItem(visibleItems[cursor], 1);
                } else if (visibleItems.length > 0) {
                    refundItem(visibleItems[cursor], 1);

                    // The owned list is rebuilt after a refund, so an item whose count drops to 0
                    // disappears from the list, and the cursor moves up when its row went.
                    refreshOwnedList();
                    if (cursor >= visibleItems.length) {
                        scrollCursor(-1);
                    }
                }
                break;
            case 1:
                scrollCursor(-1);
                break;
            case 6:
                scrollCursor(1);
                break;
        }
    }

    //根据 当前栏 刷新商品id索引 并重置光标
    public void refreshList() {
        itemTotal = 1;
        // Rebuilds visibleItems for tab 3 (owned items) and tab 2 (skill ids whose learnedSkills
        // entry is positive). Other tabs keep the previous list.
        if (tabIndex == 3) {
            visibleItems = positiveIndices(itemCounts, 0, itemCounts.length);
        } else if (tabIndex == 2) {
            visibleItems = positiveIndices(learnedSkills, 0, learnedSkills.length);
        }
        if (tabIndex == 5) {
            // Opens the paid menu on option 1 when double experience is already bought.
            if (doubleExpActive) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
        }
        cursor = 0;
        scrollOffset = 0;
        if (tabIndex == 4) {
            // Wraps the current story line at width 170 into game.textLines. Every other tab
            // clears those lines.
            game.wrapText(game.textData.storyLines[storyIndex], 170);
        } else {
            game.textLines.removeAllElements();
        }
    }

    /**
     * Same rebuild as tab 3 in refreshList, but it keeps the cursor and scroll position so
     * handleListKey can stay in place after a sale.
     */
    void refreshOwnedList() {
        visibleItems = positiveIndices(itemCounts, 0, itemCounts.length);
    }

    /**
     * Pays half the unit price per item, halving before multiplying, so a price of 75 returns 37
     * each. Nothing happens when none are held.
     */
    private void refundItem(int itemId, int quantity) {
        if (itemCounts[itemId] > 0) {
            GameCanvas.gold

                    += GameCanvas.textData.itemStats[itemId][5] / 2 * quantity;
            itemCounts[itemId] -= quantity;
        }
    }

    //绘制商品列表
    public void drawItemList(Graphics g, int type, int cursor, int scrollOffset, int[] itemIds) {
        // The scroll bar is given the full item count as its rows and the absolute cursor.
        drawFrame(g, true, cursor - scrollOffset, cursor, itemIds.length);
        g.setColor(0xFFFFFF);
        // Draws at most seven rows from scrollOffset. With 10 items and offset 2, rows 2 to 8
        // show; with 5 items and offset 0, all five show.
        for (int i = scrollOffset; i < (itemIds.length - scrollOffset >= 7 ? 7 + scrollOffset : itemIds.length); i++) {
            //选中绘制
            if (cursor == i) {
                g.setColor(0xFFFF00);
                g.setClip(24, (cursor - scrollOffset) * 24 + 34, 16, 11);
                g.drawImage(GameCanvas.borderImage, 24, (cursor - scrollOffset) * 24 + 34 - 32, 20);
                g.setClip(0, 0, 240, 320);
                //非选中绘制
            } else {
                g.setColor(0xFFFFFF);
            }
            //绘制商品数据
            if (type == 0 && itemCounts[itemIds[i]] > 0) {
                // Type 0 leaves rows with a count of 0 blank.
                g.drawString(game.textData.itemNames[itemIds[i]], 42, (i - scrollOffset) * 24 + 32, 20);
                //数量
                g.drawString(String.valueOf(itemCounts[itemIds[i]]), 198, (i - scrollOffset) * 24 + 32, 24);
            }
            //技能计算
            if (type == 1) {
                // A skill costing more MP than playerStats[1] is drawn in a dim colour.
                if (game.battle.playerStats[1] < GameCanvas.textData.skillMpCosts[itemIds[i]]) {
                    g.setColor(0x29454A);
                }
                g.drawString(game.textData.skillNames[itemIds[i]], 42, (i - scrollOffset) * 24 + 32, 20);

                g.drawString(String.valueOf(GameCanvas.textData.skillMpCosts[itemIds[i]]), 198, (i - scrollOffset) * 24 + 32, 24);
            }
            if (type == 2) {
                g.drawString(game.textData.itemNames[itemIds[i]], 42, (i - scrollOffset) * 24 + 32, 20);
                //数量
                g.drawString(String.valueOf(itemCounts[itemIds[i]]), 198, (i - scrollOffset) * 24 + 32, 24);
            }
        }
    }

    //滚动光标
    private void scrollCursor(int direction) {
        // Only steps of exactly -1 or +1 move the cursor, and it stops at 0 and at the last item.
        if (direction != -1 && direction != 1) {
            return;
        }
        itemTotal = visibleItems.length;
        if (direction == -1 && cursor > 0) {
            cursor--;
            // Keeps the cursor inside the seven visible rows. Moving to row 7 from offset 0 shifts
            // the offset to 1.
            if (cursor - scrollOffset < 0) {
                scrollOffset--;
            }
        } else if (direction == 1 && cursor < itemTotal - 1) {
            cursor++;
            if (cursor - scrollOffset >= 7) {
                scrollOffset++;
            }
        }
    }

    //确认键 操作
    private void performAction() {
        //根据 tabIndex 是菜单栏
        switch (tabIndex) {
            // On tab 0, confirm unequips the selected slot's item.
            case 0:
                //快捷卸载 快捷 键
                if (equippedSlots[cursor] >= 0) {
                    unequipSlot(cursor);
                }
                break;
            case 3:
                //装备
                if (!(visibleItems.length <= 0 || itemCounts[visibleItems[cursor]] <= 0)) {
                    //装备
                    if (visibleItems[cursor] < 20) {
                        // Ids below 20 are equipment and go into a slot. Higher ids are used up at
                        // once.
                        equipItem(visibleItems[cursor]);
                        //技能
                    } else {
                        useItem(visibleItems[cursor]);
                    }
                    //显示列表
                    if (tabIndex == 3) {
                        // The list is rebuilt after the stock changes, so items whose count
                        // reached 0 are no longer shown, and the cursor moves up when its row went.
                        visibleItems = positiveIndices(itemCounts, 0, itemCounts.length);
                        if (cursor >= visibleItems.length) {
                            scrollCursor(-1);
                        }
                    }
                }
                break;
            case 5:
                //确认购买
                GameCanvas.inDialog = false;
                game.clearText();
                // The first press shows confirmTexts[menuIndex] and opens the dialog. The second
                // runs handlePurchase and closes it.
                if (!dialogOpen) {
                    //短信提示
                    if (smsPending) {
                        game.showTalk(confirmTexts[menuIndex], 220, 5);
                        dialogOpen = true;
                    } else {
                        // Records that the text came from the option list, so that back returns
                        // there.
                        awaitingSms = true;
                        GameCanvas.inDialog = false;
                        game.clearText();
                        game.showTalk(confirmTexts[menuIndex], 220, 5);
                        dialogOpen = true;
                    }
                    //确认发送
                } else {
                    handlePurchase();
                    dialogOpen = false;
                }
                break;
        }
    }
}
