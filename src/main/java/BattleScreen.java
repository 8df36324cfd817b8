/*
 * Runs a turn-based fight: start loads a randomly chosen opponent and opens the command menu,
 * update advances a per-tick state machine, paint draws the scene for the current phase, and onKey
 * drives the menus. The static state field selects the phase: 1 command menu, 4 skill bar, 5 item
 * list, 2 the player's strike, 0 a short pause, 3 the opponent's strike, and 6 the result screen.
 * A player strike resolves through calcDamage and hitEnemy. The opponent then answers through
 * takeDamage, and control returns to the menu unless one side reached zero HP, which leads to
 * showResult. Level, exp and expNeeded are static, and updateStats rebuilds playerStats from level
 * and equipment.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Constants {
   /**
    * Set to true by releaseResources once the battle's images have been dropped.
    */
   static boolean isCleaned = false;
   private GameCanvas game;
   public AnimSprite enemySprite;
   public AnimSprite bossLabel;
   static Image barImage;
   static AnimSprite defeatEffect;
   public AnimSprite fighterSprite;
   /**
    * Shared tick count for the end-of-battle animations. It is zeroed when a side dies, then
    * drives the rising defeat effect on a win (up to 100) or the over sprite on a loss (up to 20).
    */
   private byte resultTimer = 0;
   private byte defeatEffectFrame = 0;
   private int menuCursor;
   /**
    * Phase selector read by paint, update, onKey and moveCursor: 0 pause, 1 command menu, 2 player
    * strike, 3 opponent strike, 4 skill bar, 5 item list, 6 result.
    */
   public static int state;
   /**
    * Lines for the result panel. showResult allocates 10 slots, and the longest win (type 1 with a
    * level-up and a new skill) fills 8 of them.
    */
   private String[] resultMessages;
   private int resultLineCount;
   /**
    * Tick count within the current phase, advanced by update. In state 3 it may start negative so
    * that the opponent's strike comes later.
    */
   private int phaseTimer;
   /**
    * Skill id passed to calcDamage at the hit tick. -1 means the plain attack.
    */
   private int currentSkill;
   /**
    * When true, drawEnemyAttack composes the strike from separate sheet cells laid out per
    * battleType. Otherwise it plays the sprite's sequence 0.
    */
   public boolean bossSheet;
   /**
    * Layout: 0 current HP, 1 current MP, 2 max HP, 3 max MP. Index 4 is the base damage used by
    * calcDamage, 5 is the skill-scaled part, and 6 is the amount subtracted from each incoming hit
    * in takeDamage.
    */
   public int[] playerStats;
   /**
    * Per stat i, {base, per-level} for playerStats[i + 2], applied by computeStats.
    */
   private byte[][] statGrowth;
   /**
    * Exp threshold for the current level, always taken as expTable[level - 1].
    */
   private static int expNeeded = 50;
   public static byte level = 1;
   /**
    * Ticks left for the defence-up banner, set to 50 by the boss phase and counted down in update.
    */
   private int bannerTimer;
   private int[] skillEffects;
   /**
    * Ticks left for the floating number. It is set to 6 by every hit or heal, and drawDamage uses
    * it both as a countdown and as the label's vertical offset.
    */
   private int damageTimer;
   /**
    * 1 win, 2 loss, 3 escape; set by showResult.
    */
   public int outcome;
   /**
    * Animation frame of the player's strike, counted per paint call, not per update tick. paint
    * zeroes it while the menu is shown.
    */
   private int frameCounter;
   /**
    * Effect sprite for the current strike, from skillEffects. -1 marks the plain attack, which
    * draws no effect and moves the player sprite instead.
    */
   private int effectIndex;
   /**
    * One-shot flags set by onKey for skills 4 and 5 and cleared by hitEnemy after the next hit.
    */
   private boolean drainActive;
   private boolean ignoreDefence;
   /**
    * skillMsgTimer counts down in update while state is 4. skillMsgType 1..3 selects hint pair
    * (type - 1) * 2 in skillHints.
    */
   private byte skillMsgTimer;
   private byte skillMsgType;
   private String[] skillHints;
   /**
    * Signed amount shown by drawDamage: negative for damage taken or dealt, positive for a heal,
    * zero for a missed hit.
    */
   private int lastDamage;
   private boolean enemyAlive;
   /**
    * True only for a non-wild fight of type 3. It enables the one-time defence boost in hitEnemy.
    */
   private boolean isFinalBoss;
   /**
    * Static, so once set it stays set across later battles within this class.
    */
   static boolean bossPhaseTriggered;
   private int enemyShake;
   /**
    * Layout: 0 current HP, 2 max HP, 3 and 4 the opponent's damage roll range, 5 and 6 the defence
    * roll range subtracted from each player hit.
    */
   private int[] enemyStats;
   public AnimSprite overSprite;
   /**
    * HP returned to the player by the drain skill on the current hit. It is zeroed right after
    * being applied.
    */
   private int absorbed;
   /**
    * Exp granted on a win, fixed when loadEnemy runs.
    */
   private int expGain;
   public Image winImage;
   public Image loseImage;
   /**
    * Row into GameData.enemyTable, GameData.dropTable and enemyOffsets for the current opponent.
    * The type-0 money roll also scales with it.
    */
   public int enemyIndex;
   private int damageDealt;
   public byte[][] enemyFrames;
   /**
    * Per opponent, the second value lifts hitEnemy's damage label above the sprite.
    */
   public int[][] enemyOffsets;
   /**
    * Index 0 is the side hit by takeDamage and healed by healStat. Index 1 is the side hit by
    * hitEnemy. Damage labels are placed relative to these points.
    */
   private int[][] screenPos;
   public static int exp;
   /**
    * Exp required to leave level L is expTable[L - 1]. The table has 21 entries and ends in a very
    * large value.
    */
   public final int[] expTable;
   public Image mapImage;
   /**
    * Only wild fights allow escape from the menu. Non-wild fights also draw bossLabel in
    * drawEnemyHp.
    */
   public boolean isWild;
   private boolean playerAlive;
   /**
    * Inclusive {min, max} clamp for each of playerStats[2..6]. Max HP never drops below 1.
    */
   private final int[][] statLimits;
   /**
    * Position in skillList, shared by the skill bar (state 4) and the item list (state 5).
    */
   public int cursor;
   private int skillCount;
   /**
    * First visible row of the item list. moveCursor keeps the cursor within a five-row window
    * starting here.
    */
   private int scrollTop;
   public AnimSprite[] effectSprites;
   /**
    * Holds learned skill ids while in state 4 and item ids while in state 5. onKey rebuilds it
    * each time one of these menus opens.
    */
   private int[] skillList;
   /**
    * playerShake and enemyShake offset a sprite by one pixel for a single paint after a damaging
    * hit.
    */
   public int playerShake;
   /**
    * 0 is the ordinary fight with random rewards. Types 1..3 pick fixed rewards in showResult, the
    * strike layout in drawEnemyAttack, and the bossLabel cell (battleType - 1).
    */
   static byte battleType;
   /**
    * Screen anchor of the floating number, set by takeDamage, hitEnemy or healStat.
    */
   private int damageX;
   private int damageY;
   /**
    * Four command captions, indexed by menuCursor in state 1.
    */
   static String[] commandNames = new String[]{"通灵棍法", "技能攻击", "使用物品", "逃避战斗"};

   public BattleScreen(GameCanvas game) {
      this.bossSheet = false;
      this.effectSprites = null;
      this.drainActive = false;
      this.absorbed = 0;
      this.ignoreDefence = false;
      this.skillMsgTimer = 0;
      this.skillMsgType = 0;
      this.isFinalBoss = false;
      this.bannerTimer = 0;
      // Four two-line pairs: pairs 0..2 are the skill failure hints picked by skillMsgType 1..3,
      // and pair 3 (entries 6 and 7) is the banner shown while bannerTimer runs.
      this.skillHints = new String[]{"缺少‘招回石’，无法", "使用‘鬼吟咒’技能", "缺少‘魔法石’或HP<50，", "无法使用‘天火’技能", "主角魔力不够，", "不能使用本技能", "圣手药王发动'超级防御'", "圣手药王防御提升10倍"};
      this.enemyFrames = new byte[][]{{0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 3, 4, 3}, {0, 0, 1, 2, 3, 4, 5, 6}, {0, 0, 1, 1, 2, 3, 4, 3}};
      // One {x, y} pair per opponent row.
      this.enemyOffsets = new int[][]{{35, 32}, {44, 32}, {44, 32}, {34, 32}, {44, 32}, {44, 32}, {45, 61}, {56, 63}, {52, 37}};
      // Maps a skill id (0..5) to the effect sprite drawn by drawSkillEffect (0..3). Skills 0 and 1
      // share effect 0.
      this.skillEffects = new int[]{0, 0, 1, 1, 2, 3};
      this.screenPos = new int[][]{{163, 202}, {53, 192}};
      // With these values, level 1 gives max HP 20 + 20 = 40, max MP 40, base damage 23, scaled
      // part 7 and defence 8, before equipment.
      this.statGrowth = new byte[][]{{20, 20}, {20, 20}, {20, 3}, {5, 2}, {6, 2}};
      // Order matches statGrowth: max HP, max MP, base damage, scaled part, defence.
      this.statLimits = new int[][]{{1, 999}, {0, 999}, {0, 999}, {0, 99}, {0, 99}};
      this.expTable = new int[]{50, 80, 150, 200, 300, 370, 430, 550, 600, 800, 1000, 1200, 1500, 1800, 2100, 2500, 3000, 3500, 4000, 5000, 999999};
      this.isWild = false;
      this.playerAlive = false;
      this.enemyAlive = false;
      this.game = game;
      this.phaseTimer = 0;
      // state is static, so a new instance also resets the phase seen by any other reader.
      state = 0;
      this.menuCursor = 0;
      this.outcome = 0;
      this.resultLineCount = 0;
      this.scrollTop = 0;
      // skillCount starts at 1 until a menu list is built. moveCursor uses it as the exclusive
      // upper bound.
      this.skillCount = 1;
      this.currentSkill = 0;
      this.playerAlive = true;
      exp = 0;
      this.frameCounter = 0;
      this.playerShake = 0;
      this.enemyAlive = true;
      this.enemyStats = new int[7];
      this.enemyShake = 0;
      this.effectSprites = new AnimSprite[4];
      battleType = 0;
      this.game.messageTimer = 0;
   }

   /**
    * The label rises one pixel per paint as damageTimer falls from 6 to 1. Non-zero amounts go
    * through drawNumber, whose style argument is 1 for heals and 0 for losses.
    */
   private void drawDamage(Graphics graphics) {
      if (this.damageTimer > 0) {
         // A fully blocked or missed hit shows a fixed red word instead of a number.
         if (this.lastDamage == 0) {
            graphics.setColor(16711680);
            graphics.drawString("躲避", this.damageX, this.damageY + this.damageTimer, 0);
         } else if (this.lastDamage > 0) {
            this.game.drawNumber(graphics, this.lastDamage, this.damageX + 5, this.damageY + this.damageTimer, 0, 1, true);
         } else {
            this.game.drawNumber(graphics, this.lastDamage, this.damageX + 5, this.damageY + this.damageTimer, 0, 0, true);
         }

         --this.damageTimer;
      }
   }

   /**
    * Picks one id at random from enemyIds, so a single-element array always gives the same
    * opponent. Only a non-wild fight of type 3 enables the half-HP defence phase in
    * hitEnemy.
    */
   public void start(byte[] enemyIds, boolean wild, byte type) {
      // Stays set until releaseResources clears it.
      GameCanvas.mapFrozen = true;
      this.bannerTimer = 0;
      this.skillMsgTimer = 0;
      this.isWild = wild;
      // The opponent's stats are set before the menu opens. Only mapImage is loaded lazily by
      // paint, so enemySprite, fighterSprite, barImage and the other sprites must already be
      // assigned before the first paint.
      this.loadEnemy(enemyIds[GameCanvas.randomInt(enemyIds.length)]);
      state = 1;
      this.phaseTimer = 0;
      this.damageTimer = 0;
      battleType = type;
      this.isFinalBoss = !wild && type == 3;

      GameCanvas.battleMode = true;
      // battleMode and setState(5) hand control to this screen.
      this.game.setState((byte)5);
   }

   /**
    * The short pause lets the last frame show before the images are dropped. Afterwards state and
    * playerAlive are reset so the next start opens at the menu, but HP is not restored here.
    */
   private void finishBattle() {
      GameCanvas.pauseMillis(50);
      state = 1;
      this.playerAlive = true;
      this.releaseResources();
      // A loss opens a confirmation dialog through game.stats and showTalk. A win or an escape
      // returns to game state 5 with spritesPending set.
      if (this.outcome == 2) {
         GameCanvas.gameState = 2;
         this.game.stats.tabIndex = 5;
         this.game.stats.smsPending = true;
         this.game.stats.menuIndex = 3;
         this.game.stats.dialogOpen = true;
         this.game.showTalk(this.game.stats.confirmTexts[3], 220, 5);
      } else {
         this.game.spritesPending = true;
         this.game.setState((byte)5);
      }

   }

   private void afterStatUpdate() {
   }

   /**
    * Steps: level-based values from computeStats, plus the five bonus values of every equipped
    * item, then a clamp into statLimits. For example, a level 1 base damage of 23 plus a +10 item
    * gives 33, and a defence summing past 99 is held at 99.
    */
   public void updateStats() {
      this.computeStats(level);

      int i;
      for(i = 0; i < 4; ++i) {
         // A negative slot value means nothing is equipped there.
         if (this.game.stats.equippedSlots[i] >= 0) {
            for(int j = 0; j < 5; ++j) {
               this.playerStats[j + 2] += GameData.itemStats[this.game.stats.equippedSlots[i]][j];
            }
         }
      }

      for(i = 0; i < 5; ++i) {
         if (this.playerStats[i + 2] > this.statLimits[i][1]) {
            this.playerStats[i + 2] = this.statLimits[i][1];
         }

         if (this.playerStats[i + 2] < this.statLimits[i][0]) {
            this.playerStats[i + 2] = this.statLimits[i][0];
         }
      }

      this.afterStatUpdate();
   }

   /**
    * The roll in [min, max] is reduced by playerStats[6] and floored at zero. For example, a roll
    * of 15 against defence 8 costs 7 HP. A roll of 5 costs nothing, shows the zero label and does
    * not shake the sprite.
    */
   private void takeDamage(int min, int max) {
      this.damageDealt = GameCanvas.randomRange(min, max);
      this.damageDealt -= this.playerStats[6];
      if (this.damageDealt < 0) {
         this.damageDealt = 0;
      }

      this.playerStats[0] -= this.damageDealt;
      if (this.damageDealt > 0) {
         this.playerShake = 1;
      }

      this.damageTimer = 6;
      this.lastDamage = -this.damageDealt;
      this.damageX = this.screenPos[0][0];
      // The label sits 50 px above the player anchor.
      this.damageY = this.screenPos[0][1] - 50;
      // resultTimer restarts so the loss animation in drawPlayerSprite begins from zero once
      // showResult runs.
      if (this.playerStats[0] <= 0) {
         this.playerAlive = false;
         this.resultTimer = 0;
      }

   }

   public void paint(Graphics graphics) {
      // The background is loaded on first use and kept until releaseResources clears it.
      if (this.mapImage != null) {
         graphics.drawImage(this.mapImage, 0, 2, 0);
      } else {
         this.mapImage = GameCanvas.loadImage("/images/fight_map.png");
         graphics.drawImage(this.mapImage, 0, 2, 0);
      }

      this.game.drawHud(graphics);
      // The result screen hides the opponent's HP bar.
      if (state != 6) {
         this.drawEnemyHp(graphics);
      }

      switch(state) {
      case 0:
         this.drawPlayerSprite(graphics, this.screenPos[0][0], this.screenPos[0][1]);
         this.drawEnemy(graphics, this.screenPos[1][0], this.screenPos[1][1]);
         break;
      case 1:
         this.drawPlayerSprite(graphics, this.screenPos[0][0], this.screenPos[0][1]);
         graphics.setColor(12191459);
         // The first 94 px of barImage hold the command icons. The highlight frame stored to its
         // right is clipped into two 21x11 pieces above and below the selected 23 px cell.
         graphics.setClip(0, 242, 94, 25);
         graphics.drawImage(barImage, 0, 242, 0);
         graphics.setClip(this.menuCursor * 23 + 2, 236, 21, 11);
         graphics.drawImage(barImage, this.menuCursor * 23 + 2 - 94, 236, 0);
         graphics.setClip(this.menuCursor * 23 + 2, 262, 21, 11);
         graphics.drawImage(barImage, this.menuCursor * 23 + 2 - 94, 248, 0);
         graphics.setClip(0, 0, 240, 320);
         this.game.menu.drawShadowText(graphics, 180, 274, commandNames[this.menuCursor], 255, 16777215, 20);
         this.drawEnemy(graphics, this.screenPos[1][0], this.screenPos[1][1]);
         // Holding the counter at zero here makes the next strike animation start at frame 0.
         this.frameCounter = 0;
         break;
      case 2:
         this.drawEnemy(graphics, this.screenPos[1][0], this.screenPos[1][1]);
         this.drawPlayerAttack(graphics, this.screenPos[0][0], this.screenPos[0][1], this.frameCounter);
         if (this.effectIndex >= 0) {
            this.drawSkillEffect(graphics, this.effectIndex, this.frameCounter);
         }

         // Counts paint calls, so the strike animation speed follows the paint rate rather than
         // update's eight ticks.
         ++this.frameCounter;
         break;
      case 3:
         this.drawPlayerSprite(graphics, this.screenPos[0][0], this.screenPos[0][1]);
         // The opponent's attack animation covers phaseTimer 10..18, passed to drawEnemyAttack as
         // frames 0..8. drawEnemyAttack only draws the strike poses for frames 2..6.
         if (this.phaseTimer >= 10 && this.phaseTimer < 19) {
            this.drawEnemyAttack(graphics, this.screenPos[1][0], this.screenPos[1][1], this.phaseTimer - 10);
         } else {
            this.drawEnemy(graphics, this.screenPos[1][0], this.screenPos[1][1]);
         }
         break;
      case 4:
         this.drawPlayerSprite(graphics, this.screenPos[0][0], this.screenPos[0][1]);
         this.drawEnemy(graphics, this.screenPos[1][0], this.screenPos[1][1]);
         // Without skill 2 (learnedSkills[2] == 0), one 23 px icon cell is cut out of the bar. The
         // remaining icons are drawn in two pieces so they stay contiguous.
         if (this.game.stats.learnedSkills[2] == 0 && this.skillList.length > 2) {
            graphics.setClip(0, 242, 47, 25);
            graphics.drawImage(barImage, 0, 217, 0);
            graphics.setClip(46, 242, (this.skillList.length - 2) * 23 + 1, 25);
            graphics.drawImage(barImage, -23, 217, 0);
         } else {
            graphics.setClip(0, 242, this.skillList.length * 23 + 1, 25);
            graphics.drawImage(barImage, 0, 217, 0);
         }

         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.drawRect(0, 242, this.skillList.length * 23 + 1, 24);
         graphics.setClip(this.cursor * 23 + 2, 236, 21, 11);
         graphics.drawImage(barImage, this.cursor * 23 + 2 - 94, 236, 0);
         graphics.setClip(this.cursor * 23 + 2, 262, 21, 11);
         graphics.drawImage(barImage, this.cursor * 23 + 2 - 94, 248, 0);
         graphics.setClip(0, 0, 240, 320);
         // With skill 2 unlearned, the icon at cursor 2 and beyond sits after the removed cell, so
         // the caption index skips one.
         if (this.game.stats.learnedSkills[2] == 0 && this.cursor > 1) {
            this.game.menu.drawShadowText(graphics, 180, 274, GameData.skillNames[this.cursor + 1], 255, 16777215, 20);
         } else {
            this.game.menu.drawShadowText(graphics, 180, 274, GameData.skillNames[this.cursor], 255, 16777215, 20);
         }

         if (this.skillMsgTimer > 0) {
            // skillMsgType 1..3 maps to hint pairs 0, 2 and 4.
            this.game.menu.drawPulsingText(graphics, this.skillHints[(this.skillMsgType - 1) * 2], 120, 220, 255, 255, 0);
            this.game.menu.drawPulsingText(graphics, this.skillHints[(this.skillMsgType - 1) * 2 + 1], 120, 240, 255, 255, 0);
         }
         break;
      case 5:
         this.drawPlayerSprite(graphics, this.screenPos[0][0], this.screenPos[0][1]);
         this.drawEnemy(graphics, this.screenPos[1][0], this.screenPos[1][1]);
         this.game.stats.drawItemList(graphics, 0, this.cursor, this.scrollTop, this.skillList);
         if (this.skillList.length > 0) {
            if (this.cursor < this.skillList.length && this.game.stats.itemCounts[this.skillList[this.cursor]] > 0) {
               this.game.stats.drawItemInfo(graphics, this.skillList[this.cursor], 0);
            }

            // The use-button hint appears only while the selected item has stock.
            if (this.game.stats.itemCounts[this.skillList[this.cursor]] != 0) {
               this.game.drawButtons(graphics, 7, -1);
            }
         }

         this.game.stats.titleIcons.drawFrame(graphics, 36, 16, 4);
         this.game.drawButtons(graphics, -1, 4);
         break;
      case 6:
         this.drawEnemy(graphics, this.screenPos[1][0], this.screenPos[1][1]);
         this.drawPlayerSprite(graphics, this.screenPos[0][0], this.screenPos[0][1]);

         // The panel background is tiled from a 16 px image in a 7 by 9 grid, covering 112 x 144
         // px starting at (64, 20).
         for(int col = 0; col < 7; ++col) {
            for(int row = 0; row < 9; ++row) {
               if (this.outcome == 1) {
                  graphics.drawImage(this.winImage, 64 + col * 16, 20 + row * 16, 0);
               } else {
                  graphics.drawImage(this.loseImage, 64 + col * 16, 20 + row * 16, 0);
               }
            }
         }

         graphics.setColor(16777215);
         if (this.outcome == 1) {
            for(int line = 0; line < this.resultLineCount; ++line) {
               graphics.drawString(this.resultMessages[line], 64, 20 + line * 20, 20);
            }
         } else {
            graphics.drawString(this.resultMessages[0], 120, 80, 17);
         }
      }

      // The banner is drawn over any phase until bannerTimer runs out.
      if (this.bannerTimer > 0) {
         this.game.menu.drawPulsingText(graphics, this.skillHints[6], 120, 220, 255, 255, 0);
         this.game.menu.drawPulsingText(graphics, this.skillHints[7], 120, 240, 255, 255, 0);
      }

      this.drawDamage(graphics);
   }

   /**
    * Effects appear only during frames 2..6 of the strike and are drawn at the opponent's anchor.
    * Each skill index uses its own sprite, with its own cell order for those five frames.
    */
   private void drawSkillEffect(Graphics graphics, int skill, int frame) {
      if (skill == 0) {
         switch(frame) {
         case 2:
            this.effectSprites[0].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 0);
            break;
         case 3:
            this.effectSprites[0].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 0);
            break;
         case 4:
            this.effectSprites[0].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 1);
            break;
         case 5:
            this.effectSprites[0].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 1);
            break;
         case 6:
            this.effectSprites[0].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 2);
         }
      } else if (skill == 1) {
         switch(frame) {
         case 2:
            this.effectSprites[1].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 0);
            break;
         case 3:
            this.effectSprites[1].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 1);
            break;
         case 4:
            this.effectSprites[1].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 2);
            break;
         case 5:
            this.effectSprites[1].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 2);
            break;
         case 6:
            this.effectSprites[1].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 3);
         }
      } else if (skill == 2) {
         switch(frame) {
         case 2:
            this.effectSprites[2].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 0);
            break;
         case 3:
            this.effectSprites[2].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 1);
            break;
         case 4:
            this.effectSprites[2].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 2);
            break;
         case 5:
            this.effectSprites[2].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 1);
            break;
         case 6:
            this.effectSprites[2].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 2);
         }
      } else if (skill == 3) {
         switch(frame) {
         case 2:
            this.effectSprites[3].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 0);
            break;
         case 3:
            this.effectSprites[3].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 1);
            break;
         case 4:
            this.effectSprites[3].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 2);
            break;
         case 5:
            this.effectSprites[3].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 3);
            break;
         case 6:
            this.effectSprites[3].drawFrame(graphics, this.screenPos[1][0], this.screenPos[1][1], 4);
         }
      }

   }

   /**
    * Frame 0 restarts the sequence. During frames 2..6 a sheet opponent keeps cell 0 as its body
    * and adds a second cell that travels from beside it to 5 px below the player anchor. A
    * non-sheet opponent instead plays its sequence 97 px to the right, toward the player.
    */
   private void drawEnemyAttack(Graphics graphics, int x, int y, int frame) {
      if (frame == 0) {
         this.enemySprite.resetSequence(0);
      }

      if (frame >= 2 && frame <= 6) {
         if (this.bossSheet) {
            if (battleType == 1) {
               switch(frame) {
               case 2:
                  this.enemySprite.drawFrame(graphics, x, y, 1);
                  break;
               case 3:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, x + 38, y + 12, 2);
                  break;
               case 4:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, this.screenPos[0][0], this.screenPos[0][1] + 5, 3);
                  break;
               case 5:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, this.screenPos[0][0], this.screenPos[0][1] + 5, 4);
                  break;
               case 6:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, this.screenPos[0][0], this.screenPos[0][1] + 5, 3);
               }
            } else if (battleType == 2) {
               switch(frame) {
               case 2:
                  this.enemySprite.drawFrame(graphics, x, y, 1);
                  break;
               case 3:
                  this.enemySprite.drawFrame(graphics, x + 4, y, 2);
                  break;
               case 4:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, x + 38, y + 12, 3);
                  break;
               case 5:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, this.screenPos[0][0], this.screenPos[0][1] + 5, 4);
                  break;
               case 6:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, this.screenPos[0][0], this.screenPos[0][1] + 5, 5);
               }
            } else if (battleType == 3) {
               switch(frame) {
               case 2:
                  this.enemySprite.drawFrame(graphics, x + 16, y, 1);
                  break;
               case 3:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, x + 38, y + 11, 2);
                  break;
               case 4:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, this.screenPos[0][0], this.screenPos[0][1] + 5, 3);
                  break;
               case 5:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, this.screenPos[0][0], this.screenPos[0][1] + 5, 4);
                  break;
               case 6:
                  this.enemySprite.drawFrame(graphics, x, y, 0);
                  this.enemySprite.drawFrame(graphics, this.screenPos[0][0], this.screenPos[0][1] + 5, 3);
               }
            }
         } else {
            this.enemySprite.drawSequence(graphics, x + 97, y + 11, 0);
         }
      } else if (this.bossSheet) {
         this.enemySprite.drawFrame(graphics, x, y, 0);
      } else {
         this.enemySprite.drawSequence(graphics, x, y, 0);
      }

      this.enemySprite.advanceSequence(0);
   }

   /**
    * enemyShake moves the sprite left one pixel for one frame and then decays. On a win, the effect
    * rises 2 px per frame for 100 frames, with its frame toggling every 3 ticks.
    */
   private void drawEnemy(Graphics graphics, int x, int y) {
      // The sequence is rewound on every call, so the resting pose always starts from the same
      // frame.
      this.enemySprite.resetSequence(0);
      if (this.enemyAlive) {
         this.enemySprite.drawSequence(graphics, x - (this.enemyShake <= 0 ? 0 : this.enemyShake), y, 0);
      }

      if (this.enemyShake > 0) {
         --this.enemyShake;
      }

      if (state == 6 && this.outcome == 1 && this.resultTimer < 100) {
         // Example: at resultTimer 30 the effect is drawn 60 px above the opponent.
         defeatEffect.drawFrame(graphics, x - 2, y - this.resultTimer * 2, this.defeatEffectFrame);
         ++this.resultTimer;
         if (this.resultTimer % 3 == 0) {
            if (this.defeatEffectFrame == 0) {
               this.defeatEffectFrame = 1;
            } else {
               this.defeatEffectFrame = 0;
            }
         }
      }

   }

   private void drawPlayerAttack(Graphics graphics, int x, int y, int frame) {
      if (frame < 8) {
         // Anim 1 (plain attack, effectIndex < 0) is drawn 100 px left during frames 2..6, which
         // puts the sprite near the target. Skills stay in place and draw an effect instead.
         int anim = this.effectIndex < 0 ? 1 : 0;
         // Both sequences are rewound at the first frame, because the plain attack and skills use
         // different ones.
         if (frame == 0) {
            this.fighterSprite.resetSequence(0);
            this.fighterSprite.resetSequence(1);
         }

         if (frame >= 2 && frame <= 6 && anim == 1) {
            this.fighterSprite.drawSequence(graphics, x - 100, y - 10, anim);
         } else {
            this.fighterSprite.drawSequence(graphics, x, y, anim);
         }

         this.fighterSprite.advanceSequence(anim);
      }
   }

   /**
    * The sprite shakes to the right, mirroring drawEnemy's shift to the left. After a loss the
    * over sprite shows cell 0 for 20 paints, then stays on cell 1.
    */
   private void drawPlayerSprite(Graphics graphics, int x, int y) {
      this.fighterSprite.resetSequence(0);
      if (this.playerAlive) {
         this.fighterSprite.drawSequence(graphics, x + (this.playerShake <= 0 ? 0 : this.playerShake), y, 0);
      }

      if (this.playerShake > 0) {
         --this.playerShake;
      }

      if (state == 6 && this.outcome == 2) {
         if (this.resultTimer < 20) {
            ++this.resultTimer;
            this.overSprite.drawFrame(graphics, x - 2, y, 0);
         } else {
            this.overSprite.drawFrame(graphics, x - 2, y, 1);
         }
      }

   }

   /**
    * Bar width is HP scaled to 35 px. For example, 50 of 200 HP gives 50 * 100 / 200 = 25, then 25
    * * 35 / 100 = 8 px. The integer division rounds each step down.
    */
   private void drawEnemyHp(Graphics graphics) {
      if (!this.isWild) {
         this.bossLabel.drawFrame(graphics, 95, 5, battleType - 1);
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(11974305);
      graphics.fillRect(40, 20, 40, 9);
      graphics.setColor(0);
      graphics.drawRect(42, 21, 36, 6);
      graphics.setColor(16711680);
      graphics.fillRect(43, 22, this.enemyStats[0] * 100 / this.enemyStats[2] * 35 / 100, 5);
      this.game.drawNumber(graphics, this.enemyStats[0], 40, 10, 0, 0, true);
   }

   /**
    * Loads the outcome's panel image (an escape uses the loss image) and builds the message lines.
    * Only a win adds exp, money and items. Each added line pre-increments resultLineCount, except
    * the exp line written at index 1, and the final increment at the end turns the last index into
    * a count.
    */
   private void showResult(int result) {
      state = 6;
      this.outcome = result;
      if (this.outcome == 2) {
         this.overSprite = new AnimSprite(GameCanvas.loadImage("/images/fight_over.png"), 34, 34);
      }

      if (this.outcome == 1) {
         this.winImage = GameCanvas.loadImage("/images/PNG24.png");
      } else {
         this.loseImage = GameCanvas.loadImage("/images/PNG24_0.png");
      }

      this.phaseTimer = 0;
      this.resultMessages = new String[10];
      this.resultMessages[0] = this.outcome == 1 ? "战斗胜利" : (this.outcome == 2 ? "战斗失败" : "逃离成功");
      this.resultLineCount = 1;
      if (this.outcome == 1) {
         this.resultMessages[this.resultLineCount] = "获得" + this.expGain + "点经验值";
         if (this.addExp(this.expGain)) {
            ++this.resultLineCount;
            this.skillMsgTimer = 0;
            this.resultMessages[this.resultLineCount] = "恭喜你升级啦";
            // Skill 2 is granted on reaching level 10, or on any later level-up if it was never
            // learned.
            if (level == 10 || level > 10 && this.game.stats.learnedSkills[2] == 0) {
               this.game.stats.learnedSkills[2] = 1;
               ++this.resultLineCount;
               this.resultMessages[this.resultLineCount] = "学会:" + GameData.skillNames[2];
            }
         }

         int money;
         switch(battleType) {
         case 0:
            // In a type-0 fight, money is random in [0, (enemyIndex + 1) * 10) and a zero roll
            // adds no line. The item comes from the enemy's dropTable row, where a negative entry
            // means no drop, and is given with a 50 percent chance.
            money = this.game.randomInt((this.enemyIndex + 1) * 10);
            if (money > 0) {
               this.addMoney(money);
               ++this.resultLineCount;
               this.resultMessages[this.resultLineCount] = "获得" + money + "文钱";
            }

            int item = GameData.dropTable[this.enemyIndex][this.game.randomInt(GameData.dropTable[this.enemyIndex].length)];
            if (item >= 0 && this.game.chance(50)) {
               ++this.game.stats.itemCounts[item];
               if (this.game.stats.itemCounts[item] > 99) {
                  this.game.stats.itemCounts[item] = 99;
               }

               ++this.resultLineCount;
               this.resultMessages[this.resultLineCount] = "获得" + GameData.itemNames[item];
            }
            break;
         case 1:
            // Fixed rewards by type: 500 money, ten of item 26, one of item 3 and skill 3 for type
            // 1; 1000 money, twenty of item 26 and one of item 4 for type 2; for type 3, 2000
            // money plus a text line only. Item stacks are capped at 99.
            this.addMoney(500);
            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "获得 500 文钱";
            this.game.stats.itemCounts[26] += 10;
            if (this.game.stats.itemCounts[26] > 99) {
               this.game.stats.itemCounts[26] = 99;
            }

            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "获得" + GameData.itemNames[26] + "10个";
            ++this.game.stats.itemCounts[3];
            if (this.game.stats.itemCounts[3] > 99) {
               this.game.stats.itemCounts[3] = 99;
            }

            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "获得" + GameData.itemNames[3];
            this.game.stats.learnedSkills[3] = 1;
            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "学会:" + GameData.skillNames[3];
            break;
         case 2:
            this.addMoney(1000);
            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "获得 1000 文钱";
            this.game.stats.itemCounts[26] += 20;
            if (this.game.stats.itemCounts[26] > 99) {
               this.game.stats.itemCounts[26] = 99;
            }

            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "获得" + GameData.itemNames[26] + "20个";
            ++this.game.stats.itemCounts[4];
            if (this.game.stats.itemCounts[4] > 99) {
               this.game.stats.itemCounts[4] = 99;
            }

            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "获得" + GameData.itemNames[4];
            break;
         case 3:
            this.addMoney(2000);
            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "获得 2000 文钱";
            ++this.resultLineCount;
            this.resultMessages[this.resultLineCount] = "获得 “神秘卷轴”";
         }

         ++this.resultLineCount;
      }

   }

   /**
    * Example: 25 exp toward a threshold of 50 gives 50.
    */
   public int getExpPercent() {
      return exp * 100 / expNeeded;
   }

   /**
    * Starts a fresh character: level 1 stats are rebuilt with any equipment, then HP and MP are
    * filled to their new maxima.
    */
   public void reset() {
      level = 1;
      exp = 0;
      this.playerStats = new int[7];
      this.playerAlive = true;
      this.updateStats();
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
    * A skill costs skillMpCosts[skill] MP and scales playerStats[5] by skillBonuses[skill] percent.
    * Example: attack 30, scale 10, bonus 50 gives 30 + 10 * 150 / 100 = 45. If MP is short, or for
    * the plain attack (-1), only base attack is used and no MP is spent.
    */
   private int calcDamage(int skill) {
      int cost = 0;
      int bonus = 0;
      if (skill >= 0) {
         cost = GameData.skillMpCosts[skill];
         bonus = GameData.skillBonuses[skill];
      }

      // MP is spent here at the hit tick, not when the skill is picked in onKey.
      if (skill >= 0 && this.playerStats[1] >= cost) {
         this.playerStats[1] -= cost;
         return this.playerStats[4] + this.playerStats[5] * (bonus + 100) / 100;
      } else {
         return this.playerStats[4];
      }
   }

   private void hitEnemy(int attack) {
      // Each hit rolls the opponent's defence anew from enemyStats[5..6]. For example, attack 45
      // against a roll of 12 deals 33.
      int damage = attack - GameCanvas.randomRange(this.enemyStats[5], this.enemyStats[6]);
      if (this.ignoreDefence) {
         // the special skill ignores the enemy's defence
         damage = attack;
         this.ignoreDefence = false;
      }

      if (damage < 0) {
         damage = 0;
      }

      // the drain skill drains 60% of the dealt damage back as HP
      if (this.drainActive && damage > 0) {
         // If the hit is lethal, the 60 percent is taken from the remaining HP instead. For
         // example, 50 damage against 30 HP drains 18.
         if (this.enemyStats[0] > damage) {
            this.absorbed = damage * 6 / 10;
         } else {
            this.absorbed = this.enemyStats[0] * 6 / 10;
         }
      }

      // Healing from the drain is capped at max HP.
      this.playerStats[0] += this.absorbed;
      if (this.playerStats[0] > this.playerStats[2]) {
         this.playerStats[0] = this.playerStats[2];
      }

      this.absorbed = 0;
      this.drainActive = false;
      // Checked before HP is reduced, so it fires only on the hit that crosses half of max HP. For
      // example, with max 1000, a hit of 40 at 520 HP triggers it, while any hit starting below
      // 500 does not. The defence range is multiplied by ten from then on.
      if (this.isFinalBoss && !bossPhaseTriggered && this.enemyStats[0] >= this.enemyStats[2] / 2 && this.enemyStats[0] - damage < this.enemyStats[2] / 2) {
         bossPhaseTriggered = true;
         this.bannerTimer = 50;
         this.enemyStats[5] *= 10;
         this.enemyStats[6] *= 10;
      }

      this.enemyStats[0] -= damage;
      this.damageTimer = 6;
      this.lastDamage = -damage;
      this.damageX = this.screenPos[1][0] - 15;
      // The label is placed 15 px left of the opponent anchor and raised by the opponent's own
      // height offset.
      this.damageY = -15 + this.screenPos[1][1] - this.enemyOffsets[this.enemyIndex][1];
      if (damage > 0) {
         this.enemyShake = 1;
      }

      if (this.enemyStats[0] <= 0) {
         this.enemyStats[0] = 0;
         // Zeroing HP keeps the bar from going negative. update reads enemyAlive after the strike
         // to start the win screen.
         this.enemyAlive = false;
         this.resultTimer = 0;
      }

   }

   /**
    * stat 0 reads HP and stat 1 reads MP against their maxima. For example, 30 of 40 HP gives 75.
    * Negative values report 0.
    */
   public int getStatPercent(int stat) {
      int percent = this.playerStats[stat] * 100 / this.playerStats[2 + stat];
      return percent < 0 ? 0 : percent;
   }

   /**
    * Exp stops growing at level 20. The result is true if at least one level was gained, which
    * showResult uses to add the level-up line.
    */
   private boolean addExp(int amount) {
      if (level < 20) {
         exp += amount;
      }

      if (exp >= expNeeded) {
         this.levelUp();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Directions are -1/1 for vertical keys and -2/2 for horizontal keys.
    */
   private void moveCursor(int direction) {
      if (state == 1) {
         // In the command menu only the horizontal keys act, because -1 / 2 and 1 / 2 are 0 in
         // integer division. It wraps around: cursor 0 with direction -2 gives (0 + 4 - 1) % 4 =
         // 3.
         this.menuCursor = (this.menuCursor + 4 + direction / 2) % 4;
      }

      if (state == 5) {
         if (direction == -1 && this.cursor > 0) {
            --this.cursor;
            // The item list scrolls one row whenever the cursor leaves the five-row window.
            if (this.cursor - this.scrollTop < 0) {
               --this.scrollTop;
            }
         } else if (direction == 1 && this.cursor < this.skillCount - 1) {
            ++this.cursor;
            if (this.cursor - this.scrollTop >= 5) {
               ++this.scrollTop;
            }
         }
      }

      if (state == 4) {
         // The skill bar moves horizontally without wrapping.
         if (direction == -2 && this.cursor > 0) {
            --this.cursor;
         } else if (direction == 2 && this.cursor < this.skillCount - 1) {
            ++this.cursor;
         }
      }

   }

   /**
    * Key -7 backs out of the skill or item list. Keys -6 and 8 confirm. Keys 1 and 6 move
    * vertically, and keys 2 and 5 move horizontally.
    */
   public void onKey(int key) {
      switch(key) {
      case -7:
         if (state != 4 && state != 5) {
            break;
         }

         state = 1;
         break;
      case -6:
      case 8:
         if (state == 1) {
            switch(this.menuCursor) {
            case 0:
               this.currentSkill = -1;
               this.effectIndex = -1;
               state = 2;
               this.phaseTimer = 0;
               this.frameCounter = 0;
               this.drainActive = false;
               this.ignoreDefence = false;
               break;
            case 1:
               state = 4;
               // Skills are listed from learnedSkills ids 0 up to 6. Items come from itemCounts
               // from index 20 onward.
               this.skillList = this.game.stats.positiveIndices(this.game.stats.learnedSkills, 0, 6);
               this.skillCount = this.skillList.length;
               this.cursor = 0;
               this.scrollTop = 0;
               this.drainActive = false;
               this.ignoreDefence = false;
               break;
            case 2:
               state = 5;
               this.skillList = this.game.stats.positiveIndices(this.game.stats.itemCounts, 20, this.game.stats.itemCounts.length);
               this.skillCount = this.skillList.length;
               this.cursor = 0;
               this.scrollTop = 0;
               break;
            case 3:
               // Escape is possible only in wild fights. In any other fight this choice does
               // nothing.
               if (this.isWild) {
                  this.showResult(3);
               }
            }
         } else if (state == 4) {
            // The MP check comes first, so any skill lacking MP shows hint type 3. Skill 4 also
            // needs and uses one of item 27. Skill 5 needs more than 50 HP and one of item 28, and
            // both of its failures show hint type 2.
            if (this.playerStats[1] >= GameData.skillMpCosts[this.skillList[this.cursor]]) {
               if (this.skillList[this.cursor] == 4) {
                  if (this.game.stats.itemCounts[27] <= 0) {
                     this.skillMsgTimer = 30;
                     this.skillMsgType = 1;
                     return;
                  }

                  --this.game.stats.itemCounts[27];
                  this.drainActive = true;
               } else if (this.skillList[this.cursor] == 5) {
                  if (this.playerStats[0] <= 50) {
                     this.skillMsgTimer = 30;
                     this.skillMsgType = 2;
                     return;
                  }

                  if (this.game.stats.itemCounts[28] <= 0) {
                     this.skillMsgTimer = 30;
                     this.skillMsgType = 2;
                     return;
                  }

                  --this.game.stats.itemCounts[28];
                  this.ignoreDefence = true;
               } else {
                  this.skillMsgTimer = 0;
                  this.skillMsgType = 0;
               }

               this.currentSkill = this.skillList[this.cursor];
               this.effectIndex = this.skillEffects[this.currentSkill];
               this.phaseTimer = 0;
               state = 2;
            } else {
               this.skillMsgTimer = 30;
               this.skillMsgType = 3;
            }
         } else if (state == 5) {
            if (this.cursor < this.skillList.length) {
               this.game.stats.useItem(this.skillList[this.cursor]);
               // Using an item takes the player's turn. phaseTimer starts at -10, so the opponent
               // strikes 24 ticks later instead of 14.
               state = 3;
               this.phaseTimer = -10;
            }
         } else if (state == 6) {
            this.finishBattle();
         }
         break;
      case 1:
         this.moveCursor(-1);
         break;
      case 2:
         this.moveCursor(-2);
         break;
      case 5:
         this.moveCursor(2);
         break;
      case 6:
         this.moveCursor(1);
      }

   }

   /**
    * Each of playerStats[2..6] becomes base + lvl * growth. For example, level 5 max HP is 20 + 5
    * * 20 = 120. The exp threshold is refreshed from the static level.
    */
   private void computeStats(int lvl) {
      for(int i = 0; i < 5; ++i) {
         this.playerStats[i + 2] = this.statGrowth[i][0] + lvl * this.statGrowth[i][1];
      }

      expNeeded = this.expTable[level - 1];
   }

   /**
    * Money is kept in GameCanvas.gold and capped at 9999.
    */
   private void addMoney(int amount) {
      GameCanvas.gold += amount;
      if (GameCanvas.gold > 9999) {
         GameCanvas.gold = 9999;
      }

   }

   /**
    * stat 0 heals HP and stat 1 heals MP, capped at the matching maximum. The shown number is the
    * requested amount, even when the cap cuts it.
    */
   public void healStat(int stat, int amount) {
      this.playerStats[0 + stat] += amount;
      if (this.playerStats[0 + stat] > this.playerStats[2 + stat]) {
         this.playerStats[0 + stat] = this.playerStats[2 + stat];
      }

      this.damageTimer = 6;
      this.lastDamage = amount;
      this.damageX = this.screenPos[0][0];
      this.damageY = this.screenPos[0][1] - 55;
   }

   /**
    * Opponent HP and defence come from enemyTable doubled, while the attack range is taken as is.
    * Exp is doubled while ShopScreen.doubleExpActive is set.
    */
   private void loadEnemy(int index) {
      this.enemyIndex = index;
      this.enemyStats[2] = this.enemyStats[0] = GameData.enemyTable[index][0] * 2;
      this.enemyStats[3] = GameData.enemyTable[index][1];
      this.enemyStats[4] = GameData.enemyTable[index][2];
      this.enemyStats[5] = GameData.enemyTable[index][3] * 2;
      this.enemyStats[6] = GameData.enemyTable[index][4] * 2;
      this.expGain = GameData.enemyTable[index][5];
      if (ShopScreen.doubleExpActive) {
         this.expGain = GameData.enemyTable[index][5] * 2;
      }

      // Marks the opponent alive again, since hitEnemy cleared the flag after the previous kill.
      this.enemyAlive = true;
   }

   /**
    * Drops every image and sprite reference so the heap can shrink between battles. The static
    * barImage and defeatEffect must be loaded again before the next battle draws.
    */
   void releaseResources() {
      GameCanvas.mapFrozen = false;
      this.mapImage = null;
      this.enemySprite = null;
      this.bossLabel = null;
      barImage = null;
      this.effectSprites[0] = null;
      this.effectSprites[1] = null;
      this.effectSprites[2] = null;
      this.effectSprites[3] = null;
      this.overSprite = null;
      this.fighterSprite = null;
      this.winImage = null;
      this.loseImage = null;
      // isCleaned records that this release has run.
      isCleaned = true;
      defeatEffect = null;
      System.gc();
   }

   public void update() {
      // The banner counts down in every state, including the result screen.
      if (this.bannerTimer > 0) {
         --this.bannerTimer;
      }

      switch(state) {
      case 0:
         ++this.phaseTimer;
         // After a player strike this wait starts at 28, so the opponent acts two ticks later,
         // beginning at phaseTimer 0 in state 3.
         if (this.phaseTimer >= 30) {
            this.phaseTimer = 0;
            state = 3;
         }
         break;
      case 2:
         // Damage lands at tick 4, mid-animation. The phase ends at tick 8, and a kill goes
         // straight to the win screen, skipping the opponent's turn.
         if (this.phaseTimer == 4) {
            this.hitEnemy(this.calcDamage(this.currentSkill));
         }

         ++this.phaseTimer;
         if (this.phaseTimer >= 8) {
            state = 0;
            this.phaseTimer = 28;
            if (!this.enemyAlive) {
               this.showResult(1);
               return;
            }
         }
         break;
      case 3:
         ++this.phaseTimer;
         // The hit lands at tick 14, inside the drawn attack window of 10..18. Tick 19 returns to
         // the menu, or to the loss screen if HP ran out.
         if (this.phaseTimer == 14) {
            this.takeDamage(this.enemyStats[3], this.enemyStats[4]);
         }

         if (this.phaseTimer == 19) {
            state = 1;
            if (!this.playerAlive) {
               this.showResult(2);
            }
         }
         break;
      case 4:
         if (this.skillMsgTimer > 0) {
            --this.skillMsgTimer;
         }
      }

   }

   /**
    * Carries leftover exp forward and recurses while it still covers the next threshold. HP and MP
    * are refilled at each step. For example, 140 exp at level 1 (threshold 50) becomes level 2
    * with 90 (threshold 80), then level 3 with 10 (threshold 150).
    */
   private void levelUp() {
      ++level;
      exp -= expNeeded;
      expNeeded = this.expTable[level - 1];
      this.updateStats();
      this.restoreHp();
      this.restoreMp();
      if (exp >= expNeeded) {
         this.levelUp();
      }

   }

}
