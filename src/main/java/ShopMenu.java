/*
 * Runs the bag, status and shop screens and a paid-unlock menu. It keeps per-item counts, four
 * equipment slots and learned-skill flags, and draws and handles keys for six modes chosen by
 * `mode`. refreshList must run after `mode` changes, because it rebuilds visibleItems, resets
 * cursor and scrollOffset and fills or clears the text rows that paint and the key handlers then
 * read. Buy and sell lists go through paintBuyList, paintSellList and onKeyNavigate, which move
 * MainCanvas.gold by the price in effectTable column 5. In mode 5 a first select shows
 * messages[menuIndex] and a second calls confirmPurchase, which grants each reward only when
 * game.ui.showMessageBox returns true.
 */
import javax.microedition.lcdui.Graphics;

public class ShopMenu
    implements GameConstants
{

    private MainCanvas game;
    private AnimatedSprite slotIcon;
    private String newline = "/n";
    /**
     * Item index held in each slot, or -1 when empty; equipItem picks slot itemIndex / 5, so items
     * 0 to 19 fill slots 0 to 3.
     */
    public int[] slotItems = new int[4];
    /**
     * Count of each item index 0 to 28; addItem refuses to raise any count above 999.
     */
    public int[] itemCounts = new int[29];
    public int cursor;
    public int mode;
    /**
     * Read only by refreshList to build the mode 0 slot list.
     */
    private int[] initialCounts;
    /**
     * Entries above zero are the skills listed in mode 2.
     */
    public int[] learnedSkills;
    /**
     * List index of the top visible row; drawItemsList shows three rows from here.
     */
    public int scrollOffset;
    static AnimatedSprite bagIcon;
    public static AnimatedSprite titleIcon;
    private AnimatedSprite heroIcon;
    private AnimatedSprite coinIcon;
    /**
     * Set by confirmPurchase case 4 just before game.saveGame().
     */
    public static boolean nextSceneBought = false;
    /**
     * Set by confirmPurchase case 5 just before game.saveGame().
     */
    public static boolean fullGameBought = false;
    /**
     * Once set, paintMenu draws entry 0 in blue and moveCursor stops selecting index 0.
     */
    public static boolean doubleExpEnabled = false;
    /**
     * True after a first select in mode 5 without confirming; it blocks menu navigation and makes
     * paintMenu show the chosen label above the text.
     */
    private static boolean waitingReply = false;
    /**
     * Indexes menuLabels (0 to 2) and messages (0 to 5); confirmPurchase handles all six values,
     * but only 0 to 2 have labels in the menu.
     */
    public static int menuIndex = 0;
    public static String[] menuLabels = {
        "\u53CC\u500D\u7ECF\u9A8C", "\u5151\u6362\u91D1\u94B1", "\u5FEB\u901F\u5347\u7EA7"
    };
    public static String messages[] = {
        "\u8D2D\u4E70\'\u53CC\u500D\u7ECF\u9A8C\'\uFF0C\u53EF\u4EE5\u66F4\u52A0\u5FEB\u901F\u7684\u63D0\u5347\u7B49\u7EA7\uFF0C\u60A8\u53EA\u9700\u8FDE\u7EED\u53D1\u90012\u6761\u77ED\u4FE1\u606F,\uFF081\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u606F\uFF09\u786E\u8BA4\u53D1\u9001\uFF1F"
        , "\u8D2D\u4E70\'\u5151\u6362\u91D1\u94B1\'\uFF0C\u53EF\u4EE5\u589E\u52A0\u91D1\u94B1\'400\',\u80FD\u591F\u5230\u9634\u9633\u5BEE\u4ED3\u5E93\u7BA1\u7406\u5458\u5904\u8D2D\u4E70\u9AD8\u7EA7\u88C5\u5907\uFF0C\u60A8\u53EA\u9700\u8FDE\u7EED\u53D1\u90012\u6761\u77ED\u4FE1\u606F,\uFF081\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u606F\uFF09\u786E\u8BA4\u53D1\u9001\uFF1F"
        , "\u8D2D\u4E70\'\u5FEB\u901F\u5347\u7EA7\'\uFF0C\u53EF\u4EE5\u5FEB\u901F\u63D0\u53471\u7EA7\uFF0C\u4EAB\u53D7\u4E00\u4E0B\u9AD8\u7B49\u53CA\u6740\u602A\u7684\u5FEB\u611F,\u60A8\u53EA\u9700\u8FDE\u7EED\u53D1\u90012\u6761\u77ED\u4FE1\u606F,\uFF081\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u606F\uFF09\u786E\u8BA4\u53D1\u9001\uFF1F"
        , "\u60F3\u7ACB\u5373\u590D\u6D3B\uFF0C\u7EE7\u7EED\u4F53\u9A8C\u5417\uFF1F\uFF0C\u60A8\u53EA\u9700\u8FDE\u7EED\u53D1\u90012\u6761\u77ED\u4FE1\u606F,\uFF081\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u606F\uFF09\u786E\u8BA4\u53D1\u9001\uFF1F"
        , "\u60F3\u7EE7\u7EED\u4F53\u9A8C\u4E0B\u9762\u7684\u7CBE\u5F69\u5185\u5BB9\u5417\uFF1F,\u80FD\u591F\u8FDB\u5165\u4E0B\u4E00\u573A\u666F\u7EE7\u7EED\u6E38\u620F,\u60A8\u53EA\u9700\u8FDE\u7EED\u53D1\u90012\u6761\u77ED\u4FE1\u606F,\uFF081\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u606F\uFF09\u786E\u8BA4\u53D1\u9001\uFF1F"
        , "\u60F3\u8FDB\u5165\u66F4\u591A\u7CBE\u5F69\u6E38\u620F\u5267\u60C5\uFF1F\u60A8\u53EA\u9700\u8FDE\u7EED\u53D1\u90014\u6761\u77ED\u4FE1\u606F\uFF0C\u5C31\u53EF\u83B7\u5F97\u6C38\u4E45\u514D\u8D39\u4F7F\u7528\uFF0C\uFF081\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u606F\uFF09\u786E\u8BA4\u53D1\u9001\uFF1F"
    };
    /**
     * When true, a first select in mode 5 shows the message without setting waitingReply, and the
     * back key resets the mode.
     */
    public static boolean confirming = false;
    public static int storyIndex = 0;
    /**
     * Length of the current list after moveSelection, otherwise 1; moveCursor uses it as the
     * modulus for cursor.
     */
    private int cursorDelta;
    /**
     * Item or slot indices currently listed; static, so every instance and paint path reads the
     * same array.
     */
    public static int visibleItems[];
    /**
     * True while messages[menuIndex] is on screen; the next select calls confirmPurchase.
     */
    public static boolean inMessage = false;
    public static String separator = " / ";

    public ShopMenu(MainCanvas game)
    {
        cursor = 0;
        mode = 0;
        scrollOffset = 0;
        this.game = game;
        // The numbers after each image are the tile width and height that drawTile uses to slice
        // it.
        heroIcon = new AnimatedSprite(MainCanvas.loadImageFile("/images/bb.png"), 59, 26);
        slotIcon = new AnimatedSprite(game.loadResourceImage((byte)13, 1), 23, 23);
        titleIcon = new AnimatedSprite(MainCanvas.loadImageFile("/images/bagtitle.png"), 25, 13);
        bagIcon = new AnimatedSprite(game.loadResourceImage((byte)1, 1), 23, 23);
        coinIcon = new AnimatedSprite(game.loadResourceImage((byte)5, 1), 15, 11);
    }

    /**
     * Draws MainCanvas.gold, the balance that tryBuy spends and sellItem adds to, 12 px above
     * y.
     */
    private void drawGold(Graphics g, int x, int y)
    {
        g.setColor(0xffffff);
        game.drawNumber(g, MainCanvas.gold, x, y - 12, 0, 1, true);
    }

    /**
     * Each case asks game.ui.showMessageBox with a count (4 for case 5, 2 for the rest) and
     * applies its reward only when that returns true. Every failure branch clears waitingReply and
     * shows the same failure text.
     */
    private void confirmPurchase()
    {
        switch(menuIndex)
        {
        case 0: // '\0'
            if(game.ui.showMessageBox(2))
            {
                doubleExpEnabled = true;
                waitingReply = false;
                game.saveGame();
                menuIndex++;
                game.showMessage("\u53CC\u500D\u7ECF\u9A8C\u529F\u80FD\u5F00\u542F");
            } else
            {
                waitingReply = false;
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u5931\u8D25");
            }
            break;

        case 1: // '\001'
            // Checked before any message box: with 99700 gold, 99700 + 400 = 100100 exceeds 99999,
            // so nothing is asked or granted.
            if(MainCanvas.gold + 400 > 99999)
            {
                game.showMessage("\u5DF2\u662F\u6700\u5927\u91D1\u5E01");
                break;
            }
            if(game.ui.showMessageBox(2))
            {
                MainCanvas.gold += 400;
                waitingReply = false;
                game.showMessage("\u8D2D\u4E70400\u91D1\u5E01\u6210\u529F");
            } else
            {
                waitingReply = false;
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u5931\u8D25");
            }
            break;

        case 2: // '\002'
            // Level 20 is the cap, so no message box is shown at or above it.
            if(MainCanvas.battle.level >= 20)
            {
                game.showMessage("\u5DF2\u662F\u6700\u9AD8\u7B49\u7EA7");
                break;
            }
            if(game.ui.showMessageBox(2))
            {
                MainCanvas.battle.level++;
                game.battle.recalcStats();
                game.battle.restoreHp();
                game.battle.restoreMp();
                waitingReply = false;
                game.showMessage("\u7B49\u7EA7\u63D0\u53471\u7EA7");
            } else
            {
                waitingReply = false;
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u5931\u8D25");
            }
            break;

        // Success restores HP and MP and reloads the map through state 5. Failure leaves the
        // game-over screen (main menu state 8) in place.
        case 3: // '\003'
            if(game.ui.showMessageBox(2))
            {
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u6210\u529F");
                MainCanvas.textMode = false;
                game.clearText();
                MainCanvas.battle.restoreHp();
                MainCanvas.battle.restoreMp();
                MainCanvas.reloadingMap = true;
                game.setState((byte)5);
            } else
            {
                waitingReply = false;
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u5931\u8D25");
                MainCanvas.mainMenu.gameOverImage = MainCanvas.loadImageFile("/images/gameover.png");
                MainCanvas.mainMenu.state = 8;
                MainCanvas.gameState = 1;
                MainCanvas.locked = false;
            }
            confirming = false;
            break;

        case 4: // '\004'
            if(game.ui.showMessageBox(2))
            {
                nextSceneBought = true;
                game.saveGame();
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u6210\u529F");
                MainCanvas.textMode = false;
                game.clearText();
                MainCanvas.gameState = 0;
            } else
            {
                waitingReply = false;
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u5931\u8D25");
                MainCanvas.locked = false;
            }
            // Cases 4 and 5 go back to the main menu whatever the reply.
            resetMode();
            confirming = false;
            break;

        case 5: // '\005'
            if(game.ui.showMessageBox(4))
            {
                fullGameBought = true;
                game.saveGame();
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u6210\u529F");
                MainCanvas.textMode = false;
                game.clearText();
                MainCanvas.gameState = 0;
            } else
            {
                waitingReply = false;
                game.showMessage("\u77ED\u4FE1\u53D1\u9001\u5931\u8D25");
                MainCanvas.locked = false;
            }
            resetMode();
            confirming = false;
            break;
        }
    }

    /**
     * Returns the slot's item to itemCounts and empties the slot. slotItems[i] must be 0 or more,
     * or the count lookup uses index -1; onSelect checks this before calling.
     */
    private boolean unequipSlot(int i)
    {
        itemCounts[slotItems[i]]++;
        slotItems[i] = -1;
        game.battle.recalcStats();
        return true;
    }

    public void resetItems()
    {
        itemCounts = null;
        // In slotItems -1 marks an empty slot. initialCounts are all 1 so mode 0 lists all four
        // slots; only the first two learnedSkills are positive, so mode 2 lists indices 0 and 1.
        itemCounts = new int[29];
        slotItems = (new int[] {
            -1, -1, -1, -1
        });
        initialCounts = (new int[] {
            1, 1, 1, 1
        });
        learnedSkills = (new int[] {
            1, 1, 0, 0, 0, 0
        });
    }

    /**
     * Copies the array reference, not its contents, so visibleItems and resources.itemIds share
     * one array until visibleItems is reassigned.
     */
    void loadTables()
    {
        visibleItems = game.resources.itemIds;
    }

    /**
     * Total price is column 5 times j. Gold is taken only after addItem accepts the items. With
     * price 30, j = 1 and 25 gold it returns false. With enough gold but a count already at 999,
     * addItem refuses and gold stays the same.
     */
    private boolean tryBuy(int i, int j)
    {
        int k = game.resources.effectTable[i][5] * j;
        if(k <= MainCanvas.gold && addItem(i, j))
        {
            MainCanvas.gold -= game.resources.effectTable[i][5] * j;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Two passes over [j, k): the first counts the entries above zero so the result has exactly
     * that length, and the second fills in their indices. For {0, 2, 0, 5} over 0 to 4 it gives
     * {1, 3}; an empty range gives a zero-length array.
     */
    public int[] positiveIndices(int i[], int j, int k)
    {
        int l = 0;
        for(int i1 = j; i1 < k; i1++)
            if(i[i1] > 0)
                l++;

        int ai[] = null;
        ai = new int[l];
        int j1 = 0;
        for(int k1 = j; k1 < k; k1++)
            if(i[k1] > 0)
            {
                ai[j1] = k1;
                j1++;
            }

        return ai;
    }

    public void paint(Graphics g)
    {
        // This switch draws the body of each mode. The one below overlays the bag tile on the text
        // and skill screens, and the title tile mode + 1 is drawn for every mode.
        switch(mode)
        {
        case 0: // '\0'
            paintEquipSlot(g);
            break;

        case 1: // '\001'
            drawPanel(g, false, 0, 0, 0);
            game.drawStatusBars(g);
            g.setColor(0xffffff);
            game.drawTextRows(g, 5, 26);
            game.drawJoystick(g, -1, 4);
            break;

        case 2: // '\002'
            game.drawStatusBars(g);
            drawItemsList(g, 1, cursor, scrollOffset, visibleItems);
            game.drawJoystick(g, -1, 4);
            break;

        case 3: // '\003'
            paintUsedSlot(g);
            break;

        case 4: // '\004'
            drawPanel(g, false, 0, 0, 0);
            game.drawStatusBars(g);
            g.setColor(0xffffff);
            game.drawTextRows(g, 5, 26);
            game.drawJoystick(g, -1, 4);
            break;
        }
        switch(mode)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
            bagIcon.drawTile(g, 7, 99, 0);
            bagIcon.drawTile(g, 7, 99, mode + 1);
            break;
        }
        titleIcon.drawTile(g, 51, 5, mode + 1);
        // paintMenu fills the whole screen black, so in mode 5 it covers the title drawn just
        // above.
        if(mode == 5)
            paintMenu(g);
    }

    /**
     * Held-items screen. The joystick hint is 5 for equipable items (index below 20), 7 for
     * consumables and -1 when nothing is selected.
     */
    private void paintUsedSlot(Graphics g)
    {
        drawItemsList(g, 0, cursor, scrollOffset, visibleItems);
        if(cursor < visibleItems.length && itemCounts[visibleItems[cursor]] > 0)
            drawItemDetail(g, visibleItems[cursor], 0);
        // The cursor < length checks keep an empty list from indexing visibleItems.
        if(cursor < visibleItems.length && visibleItems.length > 0 && itemCounts.length > 0)
        {
            if(itemCounts[visibleItems[cursor]] == 0)
                game.drawJoystick(g, -1, 4);
            else
            if(visibleItems[cursor] < 20)
                game.drawJoystick(g, 5, 4);
            else
                game.drawJoystick(g, 7, 4);
        } else
        {
            game.drawJoystick(g, -1, 4);
        }
    }

    /**
     * Slot screen: hint 6 appears only when the slot under the cursor holds an item, which is when
     * a select will unequip it.
     */
    private void paintEquipSlot(Graphics g)
    {
        drawItemsList(g, 3, cursor, scrollOffset, visibleItems);
        if(slotItems[cursor] >= 0)
            game.drawJoystick(g, 6, 4);
        else
            game.drawJoystick(g, -1, 4);
    }

    /**
     * Draws i1 gold bars 2 px high, l px apart; drawPanel uses two of them at y 43 and 65 to
     * separate the three rows.
     */
    private void drawDivider(Graphics g, int i, int j, int k, int l, int i1)
    {
        g.setClip(0, 0, 128, 128);
        for(int j1 = 0; j1 < i1; j1++)
        {
            g.setColor(0xdea231);
            g.fillRect(i, j + j1 * l, k, 2);
        }

    }

    /**
     * Detail mode 1 shows the full price that tryBuy charges; title tile 6 marks the buy screen.
     */
    public void paintBuyList(Graphics g)
    {
        drawItemsList(g, 2, cursor, scrollOffset, visibleItems);
        if(cursor < visibleItems.length)
            drawItemDetail(g, visibleItems[cursor], 1);
        game.drawJoystick(g, 2, 4);
        titleIcon.drawTile(g, 51, 5, 6);
        drawGold(g, 80, 18);
    }

    /**
     * When no message or reply is pending, labels are centred (anchor 17) at y 34, 64 and 94. The
     * selected one is red, the others green, and entry 0 turns blue once double experience is
     * bought.
     */
    private void paintMenu(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        if(!inMessage)
        {
            if(confirming)
                game.drawTextLines(g, 5, 30, false);
            else
            if(!waitingReply)
            {
                for(int i = 0; i < menuLabels.length; i++)
                {
                    if(i == menuIndex)
                        g.setColor(0xff0000);
                    else
                        g.setColor(65280);
                    if(i == 0 && doubleExpEnabled)
                        g.setColor(255);
                    g.drawString(menuLabels[i], 64, 34 + i * 30, 17);
                }

            } else
            {
                g.drawString(menuLabels[menuIndex], 64, 5, 17);
                game.drawTextLines(g, 5, 30, false);
            }
            game.drawJoystick(g, 0, 4);
        } else
        {
            game.drawTextLines(g, 5, 30, false);
            game.drawJoystick(g, 1, 4);
        }
    }

    /**
     * Icon group: items 0 to 19 use index / 5 (item 12 gives 2), 20 to 22 use 4, 23 to 25 use 5,
     * and 26 to 28 use 6. Items 26, 27 and 28 draw a heroIcon tile in place of stats.
     */
    public void drawItemDetail(Graphics g, int itemIndex, int mode)
    {
        drawBackground(g);
        int icon = 0;
        if(itemIndex < 20)
            icon = itemIndex / 5;
        else
        if(itemIndex < 23)
            icon = 4;
        else
        if(itemIndex < 26)
            icon = 5;
        else
            icon = 6;
        g.setColor(0xffffff);
        slotIcon.drawTile(g, 7, 99, 0);
        slotIcon.drawTile(g, 7, 99, icon + 1);
        int row = 0;
        if(itemIndex == 26)
            heroIcon.drawTile(g, 40, 92, 0);
        else
        if(itemIndex == 27)
            heroIcon.drawTile(g, 40, 92, 1);
        else
        if(itemIndex != 28)
        {
            // Non-zero stat columns 0 to 4 fill a grid two lines high: row / 2 picks the column
            // and row % 2 the line, so the third shown stat sits at x 80, y 99.
            for(int stat = 0; stat < 5; stat++)
                if(game.resources.effectTable[itemIndex][stat] != 0)
                {
                    coinIcon.drawTile(g, 37 + 43 * (row / 2), 99 + 12 * (row % 2), stat);
                    g.setColor(0xffff00);
                    g.drawString(String.valueOf(game.resources.effectTable[itemIndex][stat]), 52 + 43 * (row / 2), 97 + 12 * (row % 2), 20);
                    row++;
                }

        } else
        {
            heroIcon.drawTile(g, 40, 92, 2);
        }
        if(mode > 0)
        {
            coinIcon.drawTile(g, 80, 111, 5);
            g.setColor(0xffff00);
            // Mode 1 is the buy price. Any other positive mode shows half, rounded down by integer
            // division (25 gives 12), which matches sellItem.
            int price = 0;
            switch(mode)
            {
            case 1: // '\001'
                price = game.resources.effectTable[itemIndex][5];
                break;

            default:
                price = game.resources.effectTable[itemIndex][5] / 2;
                break;
            }
            game.drawNumber(g, price, 92, 111, 0, 2, true);
        }
    }

    /**
     * Detail mode 2 shows the half price that sellItem pays; title tile 7 marks the sell screen.
     */
    public void paintSellList(Graphics g)
    {
        drawItemsList(g, 0, cursor, scrollOffset, visibleItems);
        if(cursor < visibleItems.length)
            drawItemDetail(g, visibleItems[cursor], 2);
        game.drawJoystick(g, 3, 4);
        titleIcon.drawTile(g, 51, 5, 7);
        drawGold(g, 80, 18);
    }

    private void drawBackground(Graphics g)
    {
        game.drawBottomPanel(g);
        g.drawImage(MainCanvas.bannerImage, 0, 90, 20);
    }

    /**
     * Fills the 128 by 89 list panel with a double border and clips frameImage into each 16 by 16
     * corner. When clipping is set it also draws the scrollbar.
     */
    private void drawPanel(Graphics g, boolean clipping, int top, int current, int totel)
    {
        g.setColor(6697881);
        g.fillRect(0, 0, 128, 89);
        g.setColor(0xd8a030);
        g.drawRect(0, 0, 127, 88);
        g.fillRect(0, 22, 128, 1);
        g.setColor(0x7f3d09);
        g.drawRect(1, 1, 126, 86);
        g.fillRect(1, 21, 126, 1);
        g.setClip(0, 0, 16, 16);
        g.drawImage(MainCanvas.frameImage, 0, 0, 20);
        g.setClip(112, 0, 16, 16);
        g.drawImage(MainCanvas.frameImage, 128, 0, 24);
        g.setClip(0, 73, 16, 16);
        g.drawImage(MainCanvas.frameImage, 0, 57, 20);
        g.setClip(112, 73, 16, 16);
        g.drawImage(MainCanvas.frameImage, 128, 100, 40);
        g.setClip(0, 0, 128, 128);
        if(clipping)
        {
            g.setColor(0xdea231);
            g.fillRect(110, 23, 2, 88);
            drawDivider(g, 1, 43, 110, 22, 2);
            g.setColor(0x323212);
            int column = 60;
            g.fillRect(116, 24, 4, column);
            // The thumb appears only with more than three entries. Its height is 60 / totel and
            // its offset 60 * current / totel: with 6 entries and current 3 it is 10 px tall at y
            // 54.
            if(totel > 3)
            {
                int item = 60 / totel;
                int y = 60 * current / totel;
                g.setColor(0x8f8f63);
                g.fillRect(116, 24 + y, 4, item);
            }
        }
    }

    /**
     * Applies effect columns 0 and 1 through adjustPlayerStat, then spends one unit. The count is
     * not checked here; onSelect only calls this when it is above zero.
     */
    public void useItem(int i)
    {
        if(game.resources.effectTable[i][0] != 0)
            game.battle.adjustPlayerStat(0, game.resources.effectTable[i][0]);
        if(game.resources.effectTable[i][1] != 0)
            game.battle.adjustPlayerStat(1, game.resources.effectTable[i][1]);
        itemCounts[i]--;
    }

    /**
     * Slot is itemIndex / 5, so item 13 goes to slot 2. An occupied slot first returns its item to
     * itemCounts, so no unit is lost in the swap.
     */
    private boolean equipItem(int itemIndex)
    {
        int slot = itemIndex / 5;
        if(slotItems[slot] == -1)
        {
            slotItems[slot] = itemIndex;
            itemCounts[itemIndex]--;
        } else
        {
            itemCounts[slotItems[slot]]++;
            slotItems[slot] = itemIndex;
            itemCounts[itemIndex]--;
        }
        game.battle.recalcStats();
        return true;
    }

    /**
     * Leaves the count unchanged and returns false if the total would pass 999; a count of 998
     * plus 2 is refused.
     */
    public boolean addItem(int itemIndex, int amount)
    {
        if(itemCounts[itemIndex] + amount > 999)
            return false;
        itemCounts[itemIndex] += amount;
        return true;
    }

    /**
     * Returns to main menu state 0 and game state 0 with the text rows cleared.
     */
    private void resetMode()
    {
        MainCanvas.mainMenu.state = 0;
        MainCanvas.textMode = false;
        game.clearText();
        MainCanvas.gameState = 0;
    }

    /**
     * Modes 1 and 4 scroll the text, while modes 0, 2 and 3 move the list selection and return.
     * Mode 5 changes menuIndex only when no message or reply is pending.
     */
    private void moveCursor(int i)
    {
        cursorDelta = 1;
        switch(mode)
        {
        case 1: // '\001'
        case 4: // '\004'
            game.scroll(i);
            return;

        case 0: // '\0'
        case 2: // '\002'
        case 3: // '\003'
            moveSelection(i);
            return;

        case 5: // '\005'
            if(inMessage)
                game.scroll(i);
            if(!inMessage && !waitingReply)
            {
                // The assignment overwrites the post-increment, so the result is the old value % 2
                // + 1. That toggles between 1 and 2 whatever the direction, and never selects 0.
                if(doubleExpEnabled)
                    menuIndex = menuIndex++ % 2 + 1;
                else
                    menuIndex = (menuIndex + i + 3) % 3;
            }
            break;
        }
        // Only mode 5 gets here. cursorDelta is still 1, so the modulus leaves cursor at 0.
        if(mode != 3 && cursorDelta != 0 && mode != 2 || mode != 0)
            cursor = (cursor + i + cursorDelta) % cursorDelta;
    }

    /**
     * Key -6 goes to onSelect, keys 1 and 6 move by -1 and +1, and -7 backs out according to mode
     * and menu state.
     */
    public void onKeyAction(int key)
    {
        switch(key)
        {
        case -6:
            onSelect();
            return;

        case 1:
            moveCursor(-1);
            return;

        case 6:
            moveCursor(1);
            return;

        case -7:
            game.textRows.removeAllElements();
            if(mode == 5)
            {
                // Backing out of menu entry 3 clears every menu flag and shows the game-over
                // screen.
                if(menuIndex == 3)
                {
                    confirming = false;
                    inMessage = false;
                    MainCanvas.gameState = 1;
                    waitingReply = false;
                    MainCanvas.mainMenu.gameOverImage = MainCanvas.loadImageFile("/images/gameover.png");
                    MainCanvas.mainMenu.state = 8;
                    MainCanvas.locked = false;
                    return;
                }
                if(confirming)
                {
                    MainCanvas.locked = false;
                    resetMode();
                    confirming = false;
                } else
                if(waitingReply)
                {
                    waitingReply = false;
                } else
                {
                    resetMode();
                }
                inMessage = false;
            } else
            if(mode == 4)
            {
                MainCanvas.mainMenu.state = 0;
                if(MainCanvas.mainMenu.soundEnabled)
                    MainCanvas.playMusicFor("0");
                MainCanvas.gameState = 0;
            } else
            {
                if(mode == 1)
                {
                    MainCanvas.textMode = false;
                    game.clearText();
                }
                MainCanvas.mainMenu.state = 9;
                MainCanvas.gameState = 1;
            }
            break;
        }
    }

    /**
     * Key handler for the buy and sell lists. Game state 4 means buying; any other state sells.
     */
    public void onKeyNavigate(int key)
    {
        switch(key)
        {
        case -6:
            if(MainCanvas.gameState == 4)
                tryBuy(visibleItems[cursor], 1);
            else
            if(visibleItems.length > 0)
            {
                sellItem(visibleItems[cursor], 1);
                refreshVisible();
                if(cursor >= visibleItems.length)
                    moveSelection(-1);
            }
            return;

        case 1:
            moveSelection(-1);
            return;

        case 6:
            moveSelection(1);
            return;

        case -7:
            cursor = 0;
            scrollOffset = 0;
            game.setState((byte)0);
            break;
        }
    }

    /**
     * Mode 3 lists held items, mode 2 the positive learnedSkills and mode 0 all four slots. Cursor
     * and scroll always restart at the top.
     */
    public void refreshList()
    {
        cursorDelta = 1;
        if(mode == 3)
            visibleItems = positiveIndices(itemCounts, 0, itemCounts.length);
        else
        if(mode == 2)
            visibleItems = positiveIndices(learnedSkills, 0, learnedSkills.length);
        if(mode == 0)
            visibleItems = positiveIndices(initialCounts, 0, initialCounts.length);
        // With double experience already bought, the menu opens on index 1, since index 0 offers
        // nothing more.
        if(mode == 5)
            if(doubleExpEnabled)
                menuIndex = 1;
            else
                menuIndex = 0;
        cursor = 0;
        scrollOffset = 0;
        // Mode 1 builds the stats text and mode 4 shows questTexts[storyIndex]. Every other mode
        // clears the rows so old text is not drawn.
        if(mode == 1)
            showStats();
        else
        if(mode == 4)
            game.showText(game.resources.questTexts[storyIndex], 118, 3);
        else
            game.textRows.removeAllElements();
    }

    /**
     * Rebuilds the list from every item index with a positive count.
     */
    void refreshVisible()
    {
        visibleItems = positiveIndices(itemCounts, 0, itemCounts.length);
    }

    /**
     * Pays half the price per unit, rounded down (price 25 gives 12 gold). With amount 1, as
     * onKeyNavigate passes, the positive-count check keeps the count from going below zero.
     */
    private void sellItem(int itemIndex, int amount)
    {
        if(itemCounts[itemIndex] > 0)
        {
            MainCanvas.gold += (game.resources.effectTable[itemIndex][5] / 2) * amount;
            itemCounts[itemIndex] -= amount;
        }
    }

    /**
     * Builds eight lines, each ended by the newline field, and hands them to showText. The
     * experience line reads expTable[level - 1], so level must be at least 1.
     */
    private void showStats()
    {
        String s = "";
        String lines[] = new String[8];
        lines[0] = "\u751F\u547D\uFF1A" + game.battle.playerStats[0] + separator + game.battle.playerStats[2];
        lines[1] = "\u9B54\u6CD5\uFF1A" + game.battle.playerStats[1] + separator + game.battle.playerStats[3];
        lines[2] = "\u7269\u653B\uFF1A" + game.battle.playerStats[4];
        lines[3] = "\u9B54\u653B\uFF1A" + game.battle.playerStats[5];
        lines[4] = "\u9632\u5FA1\uFF1A" + game.battle.playerStats[6];
        lines[5] = "\u91D1\u5E01\uFF1A" + MainCanvas.gold;
        lines[6] = "\u7B49\u7EA7\uFF1A" + game.battle.level;
        lines[7] = "\u7ECF\u9A8C\uFF1A" + game.battle.experience + separator + game.battle.expTable[game.battle.level - 1];
        for(int l = 0; l < lines.length; l++)
            s = s + lines[l] + newline;

        game.showText(s, 118, 3);
    }

    public void drawItemsList(Graphics g, int mode, int current, int top, int list[])
    {
        drawPanel(g, true, current - top, current, list.length);
        g.setColor(0xffffff);
        int i = top;
        // Shows at most three rows from top. With 5 entries and top 3, 5 - 3 = 2 < 3 gives limit 5
        // (rows 3 and 4); with top 1 the limit is 4.
        for(int limit = list.length - i < 3 ? list.length : i + 3; i < limit; i++)
        {
            if(current == i)
            {
                g.setColor(0xffff00);
                // The 16 by 11 clip with the image raised 32 px shows only one part of frameImage
                // as the row marker.
                g.setClip(4, 25 + (current - top) * 22, 16, 11);
                g.drawImage(MainCanvas.frameImage, 4, 25 + (current - top) * 22 - 32, 20);
                g.setClip(0, 0, 128, 128);
            } else
            {
                g.setColor(0xffffff);
            }
            if(mode == 0 && itemCounts[list[i]] > 0)
            {
                g.drawString(game.resources.itemNames[list[i]], 22, 23 + (i - top) * 22, 20);
                g.drawString(String.valueOf(itemCounts[list[i]]), 110, 23 + (i - top) * 22, 24);
            }
            if(mode == 1)
            {
                // A skill is dimmed when playerStats[1] is below its levelRequirements entry.
                int statI = game.battle.playerStats[1];
                if(statI < game.resources.levelRequirements[list[i]])
                    g.setColor(0x29454a);
                g.drawString(game.resources.skillNames[list[i]], 22, 23 + (i - top) * 22, 20);
                g.drawString(String.valueOf(game.resources.levelRequirements[list[i]]), 110, 23 + (i - top) * 22, 24);
            }
            if(mode == 2)
            {
                g.drawString(game.resources.itemNames[list[i]], 22, 23 + (i - top) * 22, 20);
                g.drawString(String.valueOf(itemCounts[list[i]]), 110, 23 + (i - top) * 22, 24);
            }
            if(mode == 3)
            {
                g.drawString(game.resources.itemCategoryNames[i], 22, 23 + (i - top) * 22, 20);
                String itemLabel = slotItems[i] >= 0 ? game.resources.itemNames[slotItems[i]] : "";
                g.drawString(itemLabel, 110, 23 + (i - top) * 22, 24);
                // The slot under the cursor shows its item details in the bottom panel; every
                // other slot redraws the bag tile there.
                if(i == cursor && slotItems[i] >= 0)
                    drawItemDetail(g, slotItems[i], 0);
                else
                {
                    bagIcon.drawTile(g, 7, 99, 0);
                    bagIcon.drawTile(g, 7, 99, this.mode + 1);
                }
            }
        }

    }

    /**
     * Ignores steps other than -1 and +1 and keeps cursor within 0 to length - 1. scrollOffset
     * follows so the cursor stays within the three visible rows: moving from 2 to 3 at offset 0
     * gives 3 - 0 >= 3, so the offset becomes 1.
     */
    private void moveSelection(int step)
    {
        if(step != -1 && step != 1)
            return;
        cursorDelta = visibleItems.length;
        if(step == -1 && cursor > 0)
        {
            cursor--;
            if(cursor - scrollOffset < 0)
                scrollOffset--;
        } else
        if(step == 1 && cursor < cursorDelta - 1)
        {
            cursor++;
            if(cursor - scrollOffset >= 3)
                scrollOffset++;
        }
    }

    /**
     * In mode 3, items below 20 are equipped and the rest used, then the held list is rebuilt and
     * the cursor pulled back if it ran off the end. Mode 0 unequips through the shared
     * MainCanvas.shopMenu instance.
     */
    private void onSelect()
    {
        switch(mode)
        {
        case 3: // '\003'
            if(visibleItems.length <= 0 || itemCounts[visibleItems[cursor]] <= 0)
                break;
            if(visibleItems[cursor] < 20)
                equipItem(visibleItems[cursor]);
            else
                useItem(visibleItems[cursor]);
            if(mode == 3)
            {
                visibleItems = positiveIndices(itemCounts, 0, itemCounts.length);
                if(cursor >= visibleItems.length)
                    moveSelection(-1);
            }
            break;

        case 0: // '\0'
            if(slotItems[cursor] >= 0)
                MainCanvas.shopMenu.unequipSlot(cursor);
            break;

        case 5: // '\005'
            MainCanvas.textMode = false;
            game.clearText();
            // The first press shows messages[menuIndex] and sets inMessage; when not confirming it
            // also sets waitingReply. The next press calls confirmPurchase and clears inMessage.
            if(!inMessage)
                if(confirming)
                {
                    String msg = messages[menuIndex];
                    game.showText(msg, 110, 5);
                    inMessage = true;
                } else
                {
                    waitingReply = true;
                    MainCanvas.textMode = false;
                    game.clearText();
                    String msg = messages[menuIndex];
                    game.showText(msg, 110, 5);
                    inMessage = true;
                }
            else
            {
                confirmPurchase();
                inMessage = false;
            }
            break;
        }
    }

}
