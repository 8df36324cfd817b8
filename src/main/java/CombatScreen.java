/*
 * Runs a turn-based battle between the player and one enemy. update advances a state machine kept
 * in the static screenState, handleKey moves cursors and commits commands, and paint draws
 * whatever the current state holds. A round goes from the command menu (1), or from a skill list
 * (4) or item list (5), through the player's attack (2), a short pause (0) and the enemy's turn
 * (3), then back to 1. State 6 holds the result until confirm calls leaveBattle. Damage, stat
 * limits, experience, level-ups, money and loot are all computed here, into playerStats,
 * enemyStats, the static level fields and the game menu's inventory. startBattle must run first,
 * and the sprites and images paint uses must be assigned before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CombatScreen implements GameConstants {

    private MainCanvas game;
    /**
     * Experience needed to leave each level, indexed by level - 1. With 21 entries, reading it
     * stays in range up to level 21.
     */
    public final int[] expTable;
    /**
     * One {base, per-level} pair for each of playerStats[2..6]. applyLevelStats computes stat =
     * base + level * growth, so the first row gives 20 + 20 * 1 = 40 at level 1 and 60 at level 2.
     */
    private byte[][] statBaseGrowth;
    /**
     * Row used in GameData.statGrowthTable, GameData.rangeBounds and enemyAnchors. It also scales
     * the money bound for kind 0 victories.
     */
    public int enemyIndex;
    /**
     * Pixels the player sprite is pushed right on its next paint. enemyAttack sets it to 1 on a
     * damaging hit, and drawPlayer counts it down.
     */
    public int playerShake;
    private int enemyShake;
    /**
     * Static, so every CombatScreen shares it and the constructor resets it. paint, update,
     * handleKey and moveCursor all branch on its value.
     */
    public static int screenState;
    /**
     * Indexed by menuCursor (0 to 3). The order matches the four command cases that handleKey runs
     * in state 1.
     */
    static String[] menuLabels = {"\u901a\u7075\u68cd\u6cd5", "\u6280\u80fd\u653b\u51fb", "\u4f7f\u7528\u7269\u54c1", "\u9003\u907f\u6218\u6597"};
    private int menuCursor;
    /**
     * Skill ids in state 4 and item ids in state 5, as returned by positiveIndices. menuCount
     * copies its length and bounds selectedIndex.
     */
    private int[] menuItems;
    private int menuCount;
    /**
     * First visible row of the item list. moveCursor keeps selectedIndex within five rows of it.
     */
    private int menuScroll;
    public int selectedIndex;
    /**
     * Skill passed to calcDamage in state 2. The value -1 means the plain attack.
     */
    private int skillId;
    /**
     * Update ticks spent in the current state. It is sometimes preset to a value other than zero:
     * 28 shortens state 0 and -10 delays the enemy's turn after an item.
     */
    private int stateTimer;
    private String[] resultMessages;
    private int resultLineCount;
    /**
     * {min, max} for each of playerStats[2..6]. recalcStats applies these limits after equipment
     * is added: the first stat never drops below 1, and the last two stay within 0 to 99.
     */
    private final int[][] statLimits;
    /**
     * Row 0 is the player's draw position and row 1 the enemy's. Effects, the enemy's projectile
     * tiles and floating numbers are all placed relative to these rows.
     */
    private int[][] layoutPositions;
    /**
     * 1 when enemy HP reaches zero, 2 when player HP reaches zero, 3 when command 3 ends a wild
     * battle. showResult sets it, and paint and leaveBattle read it.
     */
    public int resultType;
    /**
     * [0] and [1] are the current values that restoreHp and restoreMp refill from their maxima [2]
     * and [3]. [4] is base damage, [5] is scaled by a skill's bonus, and [6] is subtracted from
     * every enemy hit.
     */
    public int[] playerStats;
    /**
     * [0] is current HP and [2] its maximum. [3] to [4] is the attack range passed to enemyAttack,
     * and [5] to [6] is the range rolled off each player hit.
     */
    private int[] enemyStats;
    /**
     * Indexed by enemyIndex. Column 1 lifts floating damage numbers above the enemy sprite.
     */
    public int[][] enemyAnchors;

    public byte[][] animFrames = {
        {0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 1, 1, 2, 3, 4, 3},
        {0, 0, 1, 2, 3, 4, 5, 6},
        {0, 0, 1, 1, 2, 3, 4, 3}
    };

    // 内部控制
    private boolean enemyAlive;
    private boolean playerAlive;
    /**
     * Counter shared by both death animations. drawPlayer counts it to 20 on defeat and
     * drawEnemyIdle counts it to 100 on victory. It is reset to 0 when either side falls.
     */
    private byte hitAnimFrame;
    /**
     * Tile (0 or 1) of the victory effect. It toggles every third frame.
     */
    private byte flickerFrame;
    public Image backgroundImage;
    static Image uiSheet;
    public AnimatedSprite playerSprite;
    public AnimatedSprite enemySprite;
    /**
     * -1 for the plain attack, which makes drawPlayerAttack use frame set 1 and skips the effect
     * overlay. Otherwise it selects the skillSprites entry through skillEffectIds.
     */
    private int playerEffect;
    public boolean useAltSprite;
    /**
     * Frame of the attack animation. paint advances it, not update, so in state 2 it follows the
     * paint rate. State 1 paint and the plain-attack command reset it.
     */
    private int attackFrame;
    private int damage;
    public AnimatedSprite[] skillSprites;
    public AnimatedSprite battleIcon;
    /**
     * Static. applyDamageToEnemy sets it the first time a boss drops below half HP, and it stops
     * the tenfold boost from being applied again.
     */
    static boolean enraged;
    private boolean bossFight;
    /**
     * Kind 0 to 3 passed to startBattle. It chooses the loot branch in showResult, the
     * alternate-sprite attack sequence, and the battleIcon tile (kind - 1).
     */
    static byte battleKind;
    /**
     * Heal queued for the current hit. applyDamageToEnemy adds it to HP and zeroes it straight
     * away.
     */
    private int drainHeal;
    private boolean drainActive;
    /**
     * One-shot flag set by skill 5. applyDamageToEnemy skips the defense roll once and then clears
     * it.
     */
    private boolean ignoreDefense;
    /**
     * Ticks left for the red message pair at battleMessages 6 and 7. The enrage rule sets it to
     * 50, and update counts it down in every state.
     */
    private int flashTimer;

    /**
     * Only one floating number exists at a time. A new hit or heal overwrites one that is still
     * showing.
     */
    private int floatingValue;
    private int floatTimer;
    private int floatX;
    private int floatY;

    // 经验数据
    public static byte level = 1;
    /**
     * Experience carried within the current level. levelUp subtracts each threshold it passes.
     */
    public static int experience;
    /**
     * Threshold for the current level, copied from expTable[level - 1] by applyLevelStats and
     * levelUp.
     */
    private static int expToNextLevel = 50;

    static boolean isReleased;
    /**
     * Static sprite for the victory effect. drawEnemyIdle draws it in state 6 without checking for
     * null.
     */
    static AnimatedSprite defeatEffect;
    public boolean isWild;
    public Image victoryImage;
    public Image defeatImage;
    public AnimatedSprite defeatSprite;
    /**
     * Experience given on victory. loadEnemy sets it and doubles it when doubleExpEnabled is set.
     */
    private int expReward;
    /**
     * Ticks left for a refused-skill message. Only update in state 4 counts it down.
     */
    private byte messageTimer;
    /**
     * Values 1 to 3 pick the line pair (kind - 1) * 2 in battleMessages. The value 0 shows
     * nothing.
     */
    private byte messageKind;
    /**
     * Lines are read in pairs. Pairs 0 to 2 belong to messageKind 1 to 3, and pair 3 (entries 6
     * and 7) appears during flashTimer.
     */
    private String[] battleMessages = {
        "\u7f3a\u5c11\u2018\u62db\u56de\u77f3\u2019\uff0c\u65e0\u6cd5", "\u4f7f\u7528\u2018\u9b3c\u541f\u5492\u2019\u6280\u80fd",
        "\u7f3a\u5c11\u2018\u9b54\u6cd5\u77f3\u2019\u6216HP<50\uff0c", "\u65e0\u6cd5\u4f7f\u7528\u2018\u5929\u706b\u2019\u6280\u80fd",
        "\u4e3b\u89d2\u9b54\u529b\u4e0d\u591f\uff0c", "\u4e0d\u80fd\u4f7f\u7528\u672c\u6280\u80fd",
        "\u5723\u624b\u836f\u738b\u53d1\u52a8'\u8d85\u7ea7\u9632\u5fa1'", "\u5723\u624b\u836f\u738b\u9632\u5fa1\u63d0\u534710\u500d",
        
    };

    /**
     * Maps skillId to a skillSprites slot: skills 0 and 1 use effect 0, skills 2 and 3 use effect
     * 1, skill 4 uses 2 and skill 5 uses 3.
     */
    private int[] skillEffectIds = {0, 0, 1, 1, 2, 3};

    /**
     * Resets the static screenState, battleKind and experience, but leaves the static level
     * unchanged. enemyStats gets seven entries and skillSprites four empty slots.
     */
    public CombatScreen(MainCanvas game) {
        this.flickerFrame = 0;
        this.useAltSprite = false;
        this.skillSprites = null;
        this.drainActive = false;
        this.drainHeal = 0;
        this.ignoreDefense = false;
        this.messageTimer = 0;
        this.messageKind = 0;
        this.bossFight = false;
        this.flashTimer = 0;
        this.layoutPositions = new int[][]{{98, 82}, {21, 66}};
        this.statBaseGrowth = new byte[][]{{20, 20}, {20, 20}, {20, 3}, {5, 2}, {6, 2}};
        this.statLimits = new int[][]{{1, 999}, {0, 999}, {0, 999}, {0, 99}, {0, 99}};
        this.expTable = new int[]{50, 80, 150, 200, 300, 370, 430, 550, 600, 800, 1000, 1200, 1500, 1800, 2100, 2500, 3000, 3500, 4000, 5000, 999999};
        this.isWild = false;
        this.playerAlive = false;
        this.enemyAlive = false;
        this.hitAnimFrame = 0;
        this.useAltSprite = false;
        this.enemyAnchors = new int[][]{{35, 32}, {44, 32}, {44, 32}, {34, 32}, {44, 32}, {44, 32}, {45, 61}, {56, 63}, {52, 37}};
        this.game = game;
        this.stateTimer = 0;
        screenState = 0;
        this.menuCursor = 0;
        this.resultType = 0;
        this.resultLineCount = 0;
        this.menuScroll = 0;
        this.menuCount = 1;
        this.skillId = 0;
        this.playerAlive = true;
        experience = 0;
        this.attackFrame = 0;
        this.playerShake = 0;
        this.enemyAlive = true;
        this.enemyStats = new int[7];
        this.enemyShake = 0;
        this.skillSprites = new AnimatedSprite[4];
        battleKind = 0;
        game.messageTimer = 0;
    }

    /**
     * A value of 0 draws a fixed string instead of a number. Positive values use drawNumber style
     * 1 and negative values style 0. y is floatY + floatTimer, so the number rises one pixel per
     * paint: floatY 32 is drawn at 38, then 37, and last at 33.
     */
    private void drawFloat(Graphics g) {
        if (this.floatTimer > 0) {
            if (this.floatingValue == 0) {
                g.setColor(16711680);
                g.drawString("\u8eb2\u907f", this.floatX, this.floatY + this.floatTimer, 0);
            } else if (this.floatingValue > 0) {
                game.drawNumber(g, this.floatingValue, this.floatX + 5, this.floatY + this.floatTimer, 0, 1, true);
            } else {
                game.drawNumber(g, this.floatingValue, this.floatX + 5, this.floatY + this.floatTimer, 0, 0, true);
            }
            this.floatTimer--;
        }
    }

    /**
     * A random enemy is drawn from enemyIds, which must not be empty. The battle opens on the
     * command menu, so the player always moves first. The boss enrage rule applies only to kind 3
     * when the battle is not wild.
     */
    public void startBattle(byte[] enemyIds, boolean wild, byte kind) {
        // loadingGame stays true until releaseResources clears it.
        game.loadingGame = true;
        this.flashTimer = 0;
        this.messageTimer = 0;
        this.isWild = wild;
        // enemyIds must be non-empty, because randomInt takes its length as the bound.
        loadEnemy(enemyIds[game.randomInt(enemyIds.length)]);
        screenState = 1;
        this.stateTimer = 0;
        this.floatTimer = 0;
        battleKind = kind;
        // Only this flag turns on the enrage check in applyDamageToEnemy.
        this.bossFight = !wild && kind == 3;
        game.loadingBattle = true;
        // The non-defeat exit in leaveBattle also calls setState(5). What differs is the flag set
        // just before: loadingBattle here, reloadingMap there.
        game.setState((byte) 5);
    }

    private void leaveBattle() {
        // Runs on confirm in state 6. screenState returns to 1 before the images are dropped, so
        // the next battle does not start on the result screen.
        game.sleepMillis(50);
        screenState = 1;
        this.playerAlive = true;
        this.releaseResources();
        // On defeat, control goes to the game menu with message 3 instead of reloading the map.
        if (this.resultType == 2) {
            game.gameState = 2;
            game.menu.state = 5;
            game.menu.confirming = true;
            game.menu.menuIndex = 3;
            game.menu.inMessage = true;
            game.showText(game.menu.messages[3], 110, 5);
        } else {
            game.reloadingMap = true;
            game.setState((byte) 5);
        }
    }

    private void onStatsChanged() {
    }

    /**
     * Rebuilds stats from the level, then adds equipment, then clamps. Example: a base [5] of 7
     * plus equipment adding 100 clamps to 99. levelUp and resetGame both rely on it running before
     * HP and MP are refilled.
     */
    public void recalcStats() {
        this.applyLevelStats(level);
        for (int slot = 0; slot < 4; ++slot) {
            // A negative slot entry means nothing is equipped there.
            if (game.menu.slotItems[slot] < 0) {
                continue;
            }
            for (int stat = 0; stat < 5; ++stat) {
                int[] arrn = this.playerStats;
                // Effect columns 0 to 4 map onto playerStats[2..6], so current HP and MP are never
                // changed here.
                int n = stat + 2;
                arrn[n] = arrn[n] + GameData.effectTable[game.menu.slotItems[slot]][stat];
            }
        }
        // The maximum is checked first, so a value above max is cut to max, and one below min is
        // raised to min.
        for (int i = 0; i < 5; ++i) {
            if (this.playerStats[i + 2] > this.statLimits[i][1]) {
                this.playerStats[i + 2] = this.statLimits[i][1];
            }
            if (this.playerStats[i + 2] >= this.statLimits[i][0]) {
                continue;
            }
            this.playerStats[i + 2] = this.statLimits[i][0];
        }
        this.onStatsChanged();
    }

    /**
     * Rolls damage from the given range and subtracts playerStats[6], with a floor of zero.
     * Example: a roll of 12 against 8 gives 4. Against 15 it gives 0, which shows the zero string
     * and skips the shake.
     */
    private void enemyAttack(int n, int n2) {
        this.damage = game.randomRange(n, n2);
        this.damage -= this.playerStats[6];
        if (this.damage < 0) {
            this.damage = 0;
        }
        int[] arrn = this.playerStats;
        arrn[0] = arrn[0] - this.damage;
        if (this.damage > 0) {
            this.playerShake = 1;
        }
        this.floatTimer = 6;
        this.floatingValue = -this.damage;
        this.floatX = this.layoutPositions[0][0];
        // Places the number 50 px above the player: 82 - 50 = 32.
        this.floatY = this.layoutPositions[0][1] - 50;
        // hitAnimFrame restarts here so the defeat overlay in drawPlayer starts at frame 0.
        if (this.playerStats[0] <= 0) {
            this.playerAlive = false;
            this.hitAnimFrame = 0;
        }
    }

    public void paint(Graphics g) {
        int i;
        // Only the background is reloaded lazily. The other images and sprites must already be
        // set.
        if (this.backgroundImage == null) {
            this.backgroundImage = this.game.loadResourceImage((byte) 2, 2);
        }
        g.drawImage(this.backgroundImage, 0, 2, 0);
        this.game.drawStatusBars(g);
        // The HP bar stays hidden on the result screen.
        if (screenState != 6) {
            this.drawEnemyHpBar(g);
        }
        switch (screenState) {
            case 0: {
                this.drawPlayer(g, this.layoutPositions[0][0], this.layoutPositions[0][1]);
                this.drawEnemyIdle(g, this.layoutPositions[1][0], this.layoutPositions[1][1]);
                break;
            }
            case 1: {
                this.drawPlayer(g, this.layoutPositions[0][0], this.layoutPositions[0][1]);
                g.setColor(12191459);
                // The command strip is the 94 x 25 area of uiSheet drawn at (0, 63). Each of the
                // four cells is 23 px wide.
                g.setClip(0, 63, 94, 25);
                g.drawImage(uiSheet, 0, 63, 0);
                // The highlight takes columns from 94 onward of the sheet. Shifting the image left
                // by 94 lines that column up with the cell. Example: with cursor 2 the clip starts
                // at x 48 and the image is drawn at -46.
                g.setClip(this.menuCursor * 23 + 2, 57, 21, 11);
                g.drawImage(uiSheet, this.menuCursor * 23 + 2 - 94, 57, 0);
                g.setClip(this.menuCursor * 23 + 2, 83, 21, 11);
                // Drawing the image at y 69 with the clip at 83 shows sheet rows 14 to 24 as the
                // lower half of the highlight.
                g.drawImage(uiSheet, this.menuCursor * 23 + 2 - 94, 69, 0);
                g.setClip(0, 0, 128, 128);
                this.game.textRenderer.drawPulsingText(g, 68, 95, menuLabels[this.menuCursor], 255, 16777215, 20);
                this.drawEnemyIdle(g, this.layoutPositions[1][0], this.layoutPositions[1][1]);
                // Resetting here makes a skill chosen later from state 4 start its animation at
                // frame 0.
                this.attackFrame = 0;
                break;
            }
            case 2: {
                // The enemy is drawn first so the lunging player attack appears over it.
                this.drawEnemyIdle(g, this.layoutPositions[1][0], this.layoutPositions[1][1]);
                this.drawPlayerAttack(g, this.layoutPositions[0][0], this.layoutPositions[0][1], this.attackFrame);
                if (this.playerEffect >= 0) {
                    this.drawSkillEffect(g, this.playerEffect, this.attackFrame);
                }
                ++this.attackFrame;
                break;
            }
            case 3: {
                this.drawPlayer(g, this.layoutPositions[0][0], this.layoutPositions[0][1]);
                // The enemy attack animation plays only while stateTimer runs from 10 to 18, as
                // frames 0 to 8. The rest of state 3 shows the idle enemy.
                if (this.stateTimer >= 10 && this.stateTimer < 19) {
                    this.drawEnemyAnim(g, this.layoutPositions[1][0], this.layoutPositions[1][1], this.stateTimer - 10);
                    break;
                }
                this.drawEnemyIdle(g, this.layoutPositions[1][0], this.layoutPositions[1][1]);
                break;
            }
            case 4: {
                this.drawPlayer(g, this.layoutPositions[0][0], this.layoutPositions[0][1]);
                this.drawEnemyIdle(g, this.layoutPositions[1][0], this.layoutPositions[1][1]);
                // Until skill 2 is learned (learnedSkills[2] == 0) the sheet column for that skill
                // is skipped. The first two slots are drawn, then the rest come from 23 px further
                // right. Names shift by one past index 1 in the same way.
                if (game.menu.learnedSkills[2] == 0 && this.menuItems.length > 2) {
                    g.setClip(0, 63, 47, 25);
                    // Drawing the sheet at y 38 with the clip at 63 shows sheet rows 25 to 49, the
                    // skill strip.
                    g.drawImage(uiSheet, 0, 38, 0);
                    g.setClip(46, 63, (this.menuItems.length - 2) * 23 + 1, 25);
                    g.drawImage(uiSheet, -23, 38, 0);
                } else {
                    g.setClip(0, 63, this.menuItems.length * 23 + 1, 25);
                    g.drawImage(uiSheet, 0, 38, 0);
                }
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                // The frame outline's width follows the entry count: 23 px per skill plus 1.
                g.drawRect(0, 63, this.menuItems.length * 23 + 1, 24);
                g.setClip(this.selectedIndex * 23 + 2, 57, 21, 11);
                g.drawImage(uiSheet, this.selectedIndex * 23 + 2 - 94, 57, 0);
                g.setClip(this.selectedIndex * 23 + 2, 83, 21, 11);
                g.drawImage(uiSheet, this.selectedIndex * 23 + 2 - 94, 69, 0);
                g.setClip(0, 0, 128, 128);
                if (game.menu.learnedSkills[2] == 0 && this.selectedIndex > 1) {
                    this.game.textRenderer.drawPulsingText(g, 68, 95, GameData.skillNames[this.selectedIndex + 1], 255, 16777215, 20);
                } else {
                    this.game.textRenderer.drawPulsingText(g, 68, 95, GameData.skillNames[this.selectedIndex], 255, 16777215, 20);
                }
                // Drawn only while messageTimer is positive. messageKind is then 1 to 3, so the
                // pair index is never negative.
                if (this.messageTimer > 0) {
                    this.game.textRenderer.drawCenteredText(g, this.battleMessages[(this.messageKind - 1) * 2], 64, 28, 255, 255, 0);
                    this.game.textRenderer.drawCenteredText(g, this.battleMessages[(this.messageKind - 1) * 2 + 1], 64, 48, 255, 255, 0);
                    break;
                }
                break;
            }
            case 5: {
                this.drawPlayer(g, this.layoutPositions[0][0], this.layoutPositions[0][1]);
                this.drawEnemyIdle(g, this.layoutPositions[1][0], this.layoutPositions[1][1]);
                this.game.menu.paintList(g, 0, this.selectedIndex, this.menuScroll, this.menuItems);
                if (this.menuItems.length > 0) {
                    // Detail is painted only for a row inside the list whose item is still in
                    // stock.
                    if (this.selectedIndex < this.menuItems.length && this.game.menu.itemCounts[this.menuItems[this.selectedIndex]] > 0) {
                        this.game.menu.paintItemDetail(g, this.menuItems[this.selectedIndex], 0);
                    }
                    if (this.game.menu.itemCounts[this.menuItems[this.selectedIndex]] != 0) {
                        this.game.drawJoystick(g, 7, -1);
                    }
                }
                this.game.menu.titleIcon.drawTile(g, 36, 16, 4);
                this.game.drawJoystick(g, -1, 4);
                break;
            }
            case 6: {
                this.drawEnemyIdle(g, this.layoutPositions[1][0], this.layoutPositions[1][1]);
                this.drawPlayer(g, this.layoutPositions[0][0], this.layoutPositions[0][1]);
                // Covers the screen with a 7 x 9 grid of 16 px tiles starting at x 5, using the
                // image for the current result.
                for (i = 0; i < 7; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        if (this.resultType == 1) {
                            g.drawImage(this.victoryImage, 5 + i * 16, j * 16, 0);
                            continue;
                        }
                        g.drawImage(this.defeatImage, 5 + i * 16, j * 16, 0);
                    }
                }
                g.setColor(16777215);
                if (this.resultType == 1) {
                    for (i = 0; i < this.resultLineCount; ++i) {
                        g.drawString(this.resultMessages[i], 8, 3 + 20 * i, 20);
                    }
                    break;
                }
                g.drawString(this.resultMessages[0], 64, 44, 17);
                break;
            }
        }
        // The enrage message is drawn over every state while flashTimer runs.
        if (this.flashTimer > 0) {
            this.game.textRenderer.drawCenteredText(g, this.battleMessages[6], 64, 28, 255, 0, 0);
            this.game.textRenderer.drawCenteredText(g, this.battleMessages[7], 64, 48, 255, 0, 0);
        }
        // The floating number is drawn last so it sits on top.
        this.drawFloat(g);
    }

    /**
     * Each effect shows tiles only on attack frames 2 to 6, always at the enemy's position.
     * Example: effect 0 shows tiles 0, 0, 1, 1, 2. Ids outside 0 to 3 draw nothing.
     */
    private void drawSkillEffect(Graphics g, int id, int frame) {
        if (id == 0) {
            switch (frame) {
                case 2: {
                    this.skillSprites[0].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 0);
                    break;
                }
                case 3: {
                    this.skillSprites[0].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 0);
                    break;
                }
                case 4: {
                    this.skillSprites[0].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 1);
                    break;
                }
                case 5: {
                    this.skillSprites[0].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 1);
                    break;
                }
                case 6: {
                    this.skillSprites[0].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 2);
                    break;
                }
            }
        } else if (id == 1) {
            switch (frame) {
                case 2: {
                    this.skillSprites[1].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 0);
                    break;
                }
                case 3: {
                    this.skillSprites[1].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 1);
                    break;
                }
                case 4: {
                    this.skillSprites[1].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 2);
                    break;
                }
                case 5: {
                    this.skillSprites[1].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 2);
                    break;
                }
                case 6: {
                    this.skillSprites[1].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 3);
                    break;
                }
            }
        } else if (id == 2) {
            switch (frame) {
                case 2: {
                    this.skillSprites[2].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 0);
                    break;
                }
                case 3: {
                    this.skillSprites[2].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 1);
                    break;
                }
                case 4: {
                    this.skillSprites[2].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 2);
                    break;
                }
                case 5: {
                    this.skillSprites[2].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 1);
                    break;
                }
                case 6: {
                    this.skillSprites[2].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 2);
                    break;
                }
            }
        } else if (id == 3) {
            switch (frame) {
                case 2: {
                    this.skillSprites[3].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 0);
                    break;
                }
                case 3: {
                    this.skillSprites[3].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 1);
                    break;
                }
                case 4: {
                    this.skillSprites[3].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 2);
                    break;
                }
                case 5: {
                    this.skillSprites[3].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 3);
                    break;
                }
                case 6: {
                    this.skillSprites[3].drawTile(g, this.layoutPositions[1][0], this.layoutPositions[1][1], 4);
                    break;
                }
            }
        }
    }

    /**
     * frame comes from state 3 as stateTimer - 10 (0 to 8). Frame 0 rewinds frame set 0, and every
     * call advances it.
     */
    private void drawEnemyAnim(Graphics g, int x, int y, int frame) {
        if (frame == 0) {
            this.enemySprite.resetFrame(0);
        }
        if (frame >= 2 && frame <= 6) {
            // With the alternate sprite, tile 0 is the enemy body, and later tiles are drawn 38 px
            // to the right or at the player's position, so the attack travels across. battleKind
            // picks the tile sequence.
            if (this.useAltSprite) {
                if (battleKind == 1) {
                    switch (frame) {
                        case 2: {
                            this.enemySprite.drawTile(g, x, y, 1);
                            break;
                        }
                        case 3: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, x + 38, y + 10, 2);
                            break;
                        }
                        case 4: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, this.layoutPositions[0][0], this.layoutPositions[0][1] + 5, 3);
                            break;
                        }
                        case 5: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, this.layoutPositions[0][0], this.layoutPositions[0][1] + 5, 4);
                            break;
                        }
                        case 6: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, this.layoutPositions[0][0], this.layoutPositions[0][1] + 5, 3);
                            break;
                        }
                    }
                } else if (battleKind == 2) {
                    switch (frame) {
                        case 2: {
                            this.enemySprite.drawTile(g, x, y, 1);
                            break;
                        }
                        case 3: {
                            this.enemySprite.drawTile(g, x + 4, y, 2);
                            break;
                        }
                        case 4: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, x + 38, y + 10, 3);
                            break;
                        }
                        case 5: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, this.layoutPositions[0][0], this.layoutPositions[0][1] + 5, 4);
                            break;
                        }
                        case 6: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, this.layoutPositions[0][0], this.layoutPositions[0][1] + 5, 5);
                            break;
                        }
                    }
                } else if (battleKind == 3) {
                    switch (frame) {
                        case 2: {
                            this.enemySprite.drawTile(g, x + 16, y, 1);
                            break;
                        }
                        case 3: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, x + 38, y + 8, 2);
                            break;
                        }
                        case 4: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, this.layoutPositions[0][0], this.layoutPositions[0][1], 3);
                            break;
                        }
                        case 5: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, this.layoutPositions[0][0], this.layoutPositions[0][1], 4);
                            break;
                        }
                        case 6: {
                            this.enemySprite.drawTile(g, x, y, 0);
                            this.enemySprite.drawTile(g, this.layoutPositions[0][0], this.layoutPositions[0][1], 3);
                            break;
                        }
                    }
                }
            } else {
                // Without the alternate sprite, frames 2 to 6 draw the enemy at (21 + 67, 66 + 15)
                // = (88, 81), beside the player at (98, 82).
                this.enemySprite.drawFrame(g, x + 67, y + 15, 0);
            }
        } else if (this.useAltSprite) {
            this.enemySprite.drawTile(g, x, y, 0);
        } else {
            this.enemySprite.drawFrame(g, x, y, 0);
        }
        this.enemySprite.advanceFrame(0);
    }

    /**
     * Rewinding frame set 0 on every call keeps the idle enemy on its first frame.
     */
    private void drawEnemyIdle(Graphics g, int x, int y) {
        this.enemySprite.resetFrame(0);
        if (this.enemyAlive) {
            // A hit sets enemyShake to 1, so the sprite is drawn 1 px left for one paint.
            this.enemySprite.drawFrame(g, x - (this.enemyShake <= 0 ? 0 : this.enemyShake), y, 0);
        }
        if (this.enemyShake > 0) {
            --this.enemyShake;
        }
        // On victory, the defeat effect rises 2 px per frame for up to 100 frames. It alternates
        // between tiles 0 and 1 every 3 frames.
        if (screenState == 6 && this.resultType == 1 && this.hitAnimFrame < 100) {
            defeatEffect.drawTile(g, x - 2, y - this.hitAnimFrame * 2, this.flickerFrame);
            ++this.hitAnimFrame;
            if (this.hitAnimFrame % 3 == 0) {
                if (this.flickerFrame == 0) {
                    this.flickerFrame = 1;
                } else {
                    this.flickerFrame = 0;
                }
            }
        }
    }

    private void drawPlayerAttack(Graphics g, int x, int y, int frame) {
        // Only eight frames are drawn. After that state 2 draws just the enemy and the effect.
        if (frame < 8) {
            // Frame set 1 belongs to the plain attack and frame set 0 to skills.
            int index = this.playerEffect < 0 ? 1 : 0;
            if (frame == 0) {
                this.playerSprite.resetFrame(0);
                this.playerSprite.resetFrame(1);
            }
            if (frame >= 2 && frame <= 6 && index == 1) {
                // In frames 2 to 6 the plain attack moves the player to (98 - 65, 82 - 10) = (33,
                // 72), next to the enemy.
                this.playerSprite.drawFrame(g, x - 65, y - 10, index);
            } else {
                this.playerSprite.drawFrame(g, x, y, index);
            }
            this.playerSprite.advanceFrame(index);
        }
    }

    private void drawPlayer(Graphics g, int x, int y) {
        this.playerSprite.resetFrame(0);
        if (this.playerAlive) {
            this.playerSprite.drawFrame(g, x + (this.playerShake <= 0 ? 0 : this.playerShake), y, 0);
        }
        if (this.playerShake > 0) {
            --this.playerShake;
        }
        // On defeat the overlay shows tile 0 for 20 paints, then stays on tile 1.
        if (screenState == 6 && this.resultType == 2) {
            if (this.hitAnimFrame < 20) {
                ++this.hitAnimFrame;
                this.defeatSprite.drawTile(g, x - 2, y, 0);
            } else {
                this.defeatSprite.drawTile(g, x - 2, y, 1);
            }
        }
    }

    private void drawEnemyHpBar(Graphics g) {
        if (!this.isWild) {
            // Tile index is battleKind - 1, so a boss battle needs battleKind of at least 1.
            this.battleIcon.drawTile(g, 88, 5, battleKind - 1);
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(11974305);
        g.fillRect(40, 20, 40, 9);
        g.setColor(0);
        g.drawRect(42, 21, 36, 6);
        g.setColor(16711680);
        // The width is the HP percentage scaled to 35 px. Example: 45 of 120 HP gives 4500 / 120 =
        // 37, then 37 * 35 / 100 = 12 px. applyDamageToEnemy keeps HP at or above zero, so the
        // width is never negative.
        g.fillRect(43, 22, this.enemyStats[0] * 100 / this.enemyStats[2] * 35 / 100, 5);
        this.game.drawNumber(g, this.enemyStats[0], 40, 10, 0, 0, true);
    }

    /**
     * Switches to state 6, loads the images for the result, and builds the message lines. On
     * victory it also applies experience, money, items and learned skills to the game state.
     */
    private void showResult(int type) {
        screenState = 6;
        this.resultType = type;
        if (this.resultType == 2) {
            this.defeatSprite = new AnimatedSprite(this.game.loadResourceImage((byte) 3, 2), 34, 34);
        }
        if (this.resultType == 1) {
            this.victoryImage = this.game.loadResourceImage((byte) 5, 2);
        } else {
            this.defeatImage = this.game.loadResourceImage((byte) 6, 2);
        }
        this.stateTimer = 0;
        // Ten slots are enough. The longest list, kind 1 with a level-up and skill 2, uses eight.
        this.resultMessages = new String[10];
        this.resultMessages[0] = this.resultType == 1 ? "\u6218\u6597\u80dc\u5229" : (this.resultType == 2 ? "\u6218\u6597\u5931\u8d25" : "\u9003\u79bb\u6210\u529f");
        this.resultLineCount = 1;
        if (this.resultType == 1) {
            // The experience line fills index 1 without moving the counter. Each later line
            // increments first and then writes. The final increment makes the count cover the last
            // index written.
            this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u83b7\u5f97").append(this.expReward).append("\u70b9\u7ecf\u9a8c\u503c").toString();
            if (this.addExp(this.expReward)) {
                ++this.resultLineCount;
                this.messageTimer = 0;
                this.resultMessages[this.resultLineCount] = "\u606d\u559c\u4f60\u5347\u7ea7\u5566";
                // The level 10 check also catches a jump past 10 in one battle, as long as skill 2
                // is still unlearned.
                if (level == 10 || (level > 10 && game.menu.learnedSkills[2] == 0)) {
                    game.menu.learnedSkills[2] = 1;
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u5b66\u4f1a:").append(GameData.skillNames[2]).toString();
                }
            }
            switch (battleKind) {
                case 0: {
                    // The bound grows by 10 per enemy index. A roll of 0 adds neither money nor a
                    // line.
                    int drop = game.randomInt((this.enemyIndex + 1) * 10);
                    if (drop > 0) {
                        this.addMoney(drop);
                        ++this.resultLineCount;
                        this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u83b7\u5f97").append(drop).append("\u6587\u94b1").toString();
                    }
                    // A random entry from the enemy's rangeBounds row. A negative entry means no
                    // item, and even a valid one is given only when chance(50) passes.
                    int itemId = GameData.rangeBounds[this.enemyIndex][game.randomInt(GameData.rangeBounds[this.enemyIndex].length)];
                    if (itemId >= 0 && game.chance(50)) {
                        game.menu.itemCounts[itemId]++;
                        // Every stack this method touches is capped at 99.
                        if (game.menu.itemCounts[itemId] > 99) {
                            game.menu.itemCounts[itemId] = 99;
                        }
                        ++this.resultLineCount;
                        this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u83b7\u5f97").append(GameData.itemNames[itemId]).toString();
                    }
                    break;
                }
                // Kinds 1 to 3 give fixed rewards, and kind 1 also marks skill 3 as learned.
                case 1: {
                    this.addMoney(500);
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = "\u83b7\u5f97 500 \u6587\u94b1";
                    game.menu.itemCounts[26] += 10;
                    if (game.menu.itemCounts[26] > 99) {
                        game.menu.itemCounts[26] = 99;
                    }
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u83b7\u5f97").append(GameData.itemNames[26]).append("10\u4e2a").toString();
                    game.menu.itemCounts[3]++;
                    if (game.menu.itemCounts[3] > 99) {
                        game.menu.itemCounts[3] = 99;
                    }
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u83b7\u5f97").append(GameData.itemNames[3]).toString();
                    game.menu.learnedSkills[3] = 1;
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u5b66\u4f1a:").append(GameData.skillNames[3]).toString();
                    break;
                }
                case 2: {
                    this.addMoney(1000);
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = "\u83b7\u5f97 1000 \u6587\u94b1";
                    game.menu.itemCounts[26] += 20;
                    if (game.menu.itemCounts[26] > 99) {
                        game.menu.itemCounts[26] = 99;
                    }
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u83b7\u5f97").append(GameData.itemNames[26]).append("20\u4e2a").toString();
                    int n = 4;
                    game.menu.itemCounts[n] = game.menu.itemCounts[n] + 1;
                    if (game.menu.itemCounts[4] > 99) {
                        game.menu.itemCounts[4] = 99;
                    }
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = new StringBuffer().append("\u83b7\u5f97").append(GameData.itemNames[n]).toString();
                    break;
                }
                case 3: {
                    this.addMoney(2000);
                    ++this.resultLineCount;
                    this.resultMessages[this.resultLineCount] = "\u83b7\u5f97 2000 \u6587\u94b1";
                    ++this.resultLineCount;
                    // Kind 3 adds a message line only; no inventory count changes here.
                    this.resultMessages[this.resultLineCount] = "\u83b7\u5f97 \u201c\u795e\u79d8\u5377\u8f74\u201d";
                    break;
                }
            }
            ++this.resultLineCount;
        }
    }

    public int getExpPercent() {
        // Example: 40 of 80 gives 50.
        return experience * 100 / expToNextLevel;
    }

    public void resetGame() {
        level = 1;
        experience = 0;
        // A fresh zeroed array, filled by recalcStats before restoreHp and restoreMp copy the
        // maxima. Reversing the order would refill HP and MP to zero.
        this.playerStats = new int[7];
        this.playerAlive = true;
        this.recalcStats();
        this.restoreHp();
        this.restoreMp();
    }

    public void restoreHp() {
        this.playerStats[0] = this.playerStats[2];
    }

    public void restoreMp() {
        this.playerStats[1] = this.playerStats[3];
    }

    /**
     * Returns playerStats[4] for the plain attack or when MP is short. Otherwise it deducts the
     * cost from GameData.levelRequirements and adds playerStats[5] scaled by GameData.thresholds.
     * Example: 23 + 7 * (100 + 50) / 100 = 23 + 10 = 33.
     */
    private int calcDamage(int skill) {
        int mp = 0;
        int bonus = 0;
        if (skill >= 0) {
            mp = GameData.levelRequirements[skill];
            bonus = GameData.thresholds[skill];
        }
        if (skill < 0 || this.playerStats[1] < mp) {
            return this.playerStats[4];
        }
        this.playerStats[1] -= mp;
        return this.playerStats[4] + this.playerStats[5] * (100 + bonus) / 100;
    }

    private void applyDamageToEnemy(int dmg) {
        // Each hit is reduced by a roll from the enemy's [5] to [6] range. Example: 33 damage
        // against a roll of 6 leaves 27.
        int dmg2 = dmg - game.randomRange(this.enemyStats[5], this.enemyStats[6]);
        if (this.ignoreDefense) {
            dmg2 = dmg;
            this.ignoreDefense = false;
        }
        if (dmg2 < 0) {
            dmg2 = 0;
        }
        // Drain: the player heals 60% of the damage actually removed, so it is capped by
        // the enemy's remaining HP. 30 damage against 100 HP heals 18, and 30 damage against 20 HP
        // heals 12. The heal is clamped to max HP, and the drain flag and pending amount clear
        // after every hit.
        if (this.drainActive && dmg2 > 0) {
            if (this.enemyStats[0] > dmg2) {
                this.drainHeal = dmg2 * 6 / 10;
            } else {
                this.drainHeal = this.enemyStats[0] * 6 / 10;
            }
        }
        // The heal is added on every hit. It is zero unless drain set it above.
        int[] arrn = this.playerStats;
        arrn[0] = arrn[0] + this.drainHeal;
        if (this.playerStats[0] > this.playerStats[2]) {
            this.playerStats[0] = this.playerStats[2];
        }
        this.drainHeal = 0;
        this.drainActive = false;
        // Fires only on the hit that crosses half of max HP. Example: max 200, HP 120, 30 damage
        // leaves 90, which is under 100. The enemy's reduction range, say 4 to 8, then becomes 40
        // to 80 for later hits.
        if (this.bossFight && !enraged && this.enemyStats[0] >= this.enemyStats[2] / 2 && this.enemyStats[0] - dmg2 < this.enemyStats[2] / 2) {
            enraged = true;
            this.flashTimer = 50;
            this.enemyStats[5] = this.enemyStats[5] * 10;
            this.enemyStats[6] = this.enemyStats[6] * 10;
        }
        int[] arrn2 = this.enemyStats;
        arrn2[0] = arrn2[0] - dmg2;
        this.floatTimer = 6;
        this.floatingValue = -dmg2;
        this.floatX = this.layoutPositions[1][0] - 15;
        // Example: the enemy at y 66 with anchor 32 gives -15 + 66 - 32 = 19. The x position is 21
        // - 15 = 6.
        this.floatY = -15 + this.layoutPositions[1][1] - this.enemyAnchors[this.enemyIndex][1];
        if (dmg2 > 0) {
            this.enemyShake = 1;
        }
        // HP is clamped to 0 so the HP bar and number never go negative. hitAnimFrame restarts for
        // the victory effect.
        if (this.enemyStats[0] <= 0) {
            this.enemyStats[0] = 0;
            this.enemyAlive = false;
            this.hitAnimFrame = 0;
        }
    }

    /**
     * stat is 0 or 1, compared with its maximum at 2 + stat. Negative current values report 0.
     */
    public int getStatPercent(int stat) {
        int percent = this.playerStats[stat] * 100 / this.playerStats[2 + stat];
        if (percent < 0) {
            return 0;
        }
        return percent;
    }

    /**
     * No experience is added from level 20 on, but the threshold is still checked. Example: level
     * 1 with 40 of 50, gaining 100, gives 140, which reaches level 2 with 90. That passes 80, so
     * it reaches level 3 with 10.
     */
    private boolean addExp(int amount) {
        if (level < 20) {
            experience += amount;
        }
        if (experience >= expToNextLevel) {
            this.levelUp();
            return true;
        }
        return false;
    }

    /**
     * Each branch checks screenState, so one call acts on at most one menu.
     */
    private void moveCursor(int dir) {
        if (screenState == 1) {
            // The commands wrap. Only ±2 moves the cursor, since ±1 / 2 is 0 in integer division.
            // Example: cursor 0 with -2 gives (0 + 4 - 1) % 4 = 3.
            this.menuCursor = (this.menuCursor + 4 + dir / 2) % 4;
        }
        if (screenState == 5) {
            // Vertical list with a five-row window. Example: scroll 0 with row 4 selected, moving
            // down, gives row 5, and 5 - 0 >= 5 scrolls to 1.
            if (dir == -1 && this.selectedIndex > 0) {
                --this.selectedIndex;
                if (this.selectedIndex - this.menuScroll < 0) {
                    --this.menuScroll;
                }
            } else if (dir == 1 && this.selectedIndex < this.menuCount - 1) {
                ++this.selectedIndex;
                if (this.selectedIndex - this.menuScroll >= 5) {
                    ++this.menuScroll;
                }
            }
        }
        if (screenState == 4) {
            // The skill row moves horizontally and stops at both ends without wrapping.
            if (dir == -2 && this.selectedIndex > 0) {
                --this.selectedIndex;
            } else if (dir == 2 && this.selectedIndex < this.menuCount - 1) {
                ++this.selectedIndex;
            }
        }
    }

    public void handleKey(int key) {
        // Keys 2, 1, 5 and 6 become moves of -2, -1, 2 and 1. Keys 8 and -6 confirm, and -7 backs
        // out of the skill and item lists.
        switch (key) {
            case 2: {
                this.moveCursor(-2);
                break;
            }
            case 1: {
                this.moveCursor(-1);
                break;
            }
            case 5: {
                this.moveCursor(2);
                break;
            }
            case 6: {
                this.moveCursor(1);
                break;
            }
            case 8:
            case -6: {
                if (screenState == 1) {
                    switch (this.menuCursor) {
                        case 0: {
                            // The plain attack clears both one-shot flags so an earlier skill
                            // choice cannot carry over.
                            this.skillId = -1;
                            this.playerEffect = -1;
                            screenState = 2;
                            this.stateTimer = 0;
                            this.attackFrame = 0;
                            this.drainActive = false;
                            this.ignoreDefense = false;
                            break;
                        }
                        case 1: {
                            screenState = 4;
                            // Skill entries come from learnedSkills indices 0 to 5.
                            this.menuItems = game.menu.positiveIndices(game.menu.learnedSkills, 0, 6);
                            this.menuCount = this.menuItems.length;
                            this.selectedIndex = 0;
                            this.menuScroll = 0;
                            this.drainActive = false;
                            this.ignoreDefense = false;
                            break;
                        }
                        case 2: {
                            screenState = 5;
                            // The item list uses only inventory indices from 20 up.
                            this.menuItems = game.menu.positiveIndices(game.menu.itemCounts, 20, game.menu.itemCounts.length);
                            this.menuCount = this.menuItems.length;
                            this.selectedIndex = 0;
                            this.menuScroll = 0;
                            break;
                        }
                        // Escape only ends the battle when isWild is set. Otherwise the command
                        // does nothing.
                        case 3: {
                            if (this.isWild) {
                                this.showResult(3);
                            }
                            break;
                        }
                    }
                    break;
                }
                if (screenState == 4) {
                    // The MP check happens before any item is spent. Too little MP shows message
                    // pair 2 and stays in state 4.
                    if (this.playerStats[1] >= GameData.levelRequirements[this.menuItems[this.selectedIndex]]) {
                        if (this.menuItems[this.selectedIndex] == 4) {
                            // Skill 4 needs at least one of item 27. It consumes one and arms
                            // drain for this hit.
                            if (game.menu.itemCounts[27] <= 0) {
                                this.messageTimer = 30;
                                this.messageKind = 1;
                                break;
                            }
                            game.menu.itemCounts[27]--;
                            this.drainActive = true;
                        } else if (this.menuItems[this.selectedIndex] == 5) {
                            // Skill 5 needs HP above 50 and at least one of item 28. It consumes
                            // one and skips the next defense roll.
                            if (this.playerStats[0] <= 50 || game.menu.itemCounts[28] <= 0) {
                                this.messageTimer = 30;
                                this.messageKind = 2;
                                break;
                            }
                            game.menu.itemCounts[28]--;
                            this.ignoreDefense = true;
                        } else {
                            this.messageTimer = 0;
                            this.messageKind = 0;
                        }
                        this.skillId = this.menuItems[this.selectedIndex];
                        this.playerEffect = this.skillEffectIds[this.skillId];
                        this.stateTimer = 0;
                        screenState = 2;
                        break;
                    }
                    this.messageTimer = 30;
                    this.messageKind = 3;
                    break;
                }
                if (screenState == 5) {
                    // With an empty list, selectedIndex 0 is not below 0, so confirm does nothing.
                    if (this.selectedIndex < this.menuItems.length) {
                        game.menu.useItem(this.menuItems[this.selectedIndex]);
                        screenState = 3;
                        // Using an item costs the turn. Starting at -10 adds ten ticks before the
                        // enemy attack at 14.
                        this.stateTimer = -10;
                    }
                    break;
                }
                if (screenState != 6) {
                    break;
                }
                this.leaveBattle();
                break;
            }
            case -7: {
                // Backing out only works from the two lists, and it returns to the command menu
                // without changing the cursor.
                if (screenState != 4 && screenState != 5) {
                    break;
                }
                screenState = 1;
                break;
            }
        }
    }

    private void applyLevelStats(int lvl) {
        for (int i = 0; i < 5; ++i) {
            // Example: at level 3 the third row gives 20 + 3 * 3 = 29.
            this.playerStats[i + 2] = this.statBaseGrowth[i][0] + lvl * this.statBaseGrowth[i][1];
        }
        // The threshold is read from the static level, not from lvl.
        expToNextLevel = expTable[level - 1];
    }

    private void addMoney(int amount) {
        game.gold += amount;
        // Gold is capped at 9999.
        if (game.gold > 9999) {
            game.gold = 9999;
        }
    }

    /**
     * index is 0 or 1. The result is clamped only against the maximum at 2 + index. The amount is
     * shown as a floating number 55 px above the player.
     */
    public void adjustPlayerStat(int index, int amount) {
        int[] arrn = this.playerStats;
        int n = 0 + index;
        arrn[n] = arrn[n] + amount;
        if (this.playerStats[0 + index] > this.playerStats[2 + index]) {
            this.playerStats[0 + index] = this.playerStats[2 + index];
        }
        this.floatTimer = 6;
        this.floatingValue = amount;
        this.floatX = this.layoutPositions[0][0];
        this.floatY = this.layoutPositions[0][1] - 55;
    }

    private void loadEnemy(int id) {
        this.enemyIndex = id;
        // HP and max HP start at twice the table value, and so do both ends of the reduction
        // range. Example: 60 gives 120 HP.
        this.enemyStats[0] = this.enemyStats[2] = GameData.statGrowthTable[id][0] * 2;
        this.enemyStats[3] = GameData.statGrowthTable[id][1];
        this.enemyStats[4] = GameData.statGrowthTable[id][2];
        this.enemyStats[5] = GameData.statGrowthTable[id][3] * 2;
        this.enemyStats[6] = GameData.statGrowthTable[id][4] * 2;
        this.expReward = GameData.statGrowthTable[id][5];
        this.enemyAlive = true;
        if (game.menu.doubleExpEnabled) {
            this.expReward = GameData.statGrowthTable[id][5] * 2;
        }
    }

    /**
     * Clears the images and sprites, including the static uiSheet and defeatEffect, then requests
     * garbage collection. paint reloads only backgroundImage, so the rest must be assigned again
     * before the next battle is drawn.
     */
    void releaseResources() {
        game.loadingGame = false;
        this.backgroundImage = null;
        this.enemySprite = null;
        this.battleIcon = null;
        uiSheet = null;
        this.skillSprites[0] = null;
        this.skillSprites[1] = null;
        this.skillSprites[2] = null;
        this.skillSprites[3] = null;
        this.defeatSprite = null;
        this.playerSprite = null;
        this.victoryImage = null;
        this.defeatImage = null;
        isReleased = true;
        defeatEffect = null;
        System.gc();
    }

    public void update() {
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }
        switch (screenState) {
            // State 0 is entered from state 2 with stateTimer at 28, so it lasts two ticks before
            // the enemy's turn starts at 0.
            case 0: {
                ++this.stateTimer;
                if (this.stateTimer < 30) {
                    break;
                }
                this.stateTimer = 0;
                screenState = 3;
                break;
            }
            case 2: {
                // Damage lands on tick 4, the middle of the eight-tick attack.
                if (this.stateTimer == 4) {
                    this.applyDamageToEnemy(this.calcDamage(this.skillId));
                }
                ++this.stateTimer;
                if (this.stateTimer < 8) {
                    break;
                }
                screenState = 0;
                // This is set before the victory check. If the enemy died, showResult replaces the
                // state at once.
                this.stateTimer = 28;
                if (this.enemyAlive) {
                    break;
                }
                this.showResult(1);
                break;
            }
            case 3: {
                ++this.stateTimer;
                // The enemy hits on tick 14, which is frame 4 of the animation paint shows from
                // tick 10.
                if (this.stateTimer == 14) {
                    this.enemyAttack(this.enemyStats[3], this.enemyStats[4]);
                }
                if (this.stateTimer != 19) {
                    break;
                }
                // The turn returns to the command menu at tick 19, or goes to defeat if the hit
                // emptied HP.
                screenState = 1;
                if (this.playerAlive) {
                    break;
                }
                this.showResult(2);
                break;
            }
            case 4: {
                if (this.messageTimer > 0) {
                    --this.messageTimer;
                }
                break;
            }
        }
    }

    /**
     * Moves up one level, carries the leftover experience, refreshes stats, and refills HP and MP.
     * It repeats while the leftover still meets the new threshold. Example: 90 experience at level
     * 2, needing 80, becomes level 3 with 10.
     */
    private void levelUp() {
        ++level;
        experience -= expToNextLevel;
        expToNextLevel = expTable[level - 1];
        this.recalcStats();
        this.restoreHp();
        this.restoreMp();
        if (experience >= expToNextLevel) {
            this.levelUp();
        }
    }
}
