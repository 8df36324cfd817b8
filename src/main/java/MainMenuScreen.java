/*
 * Drives the front-end screens on a 128x128 display: an intro countdown that shows two logos and
 * loads resources, a title menu, sound and help sub-menus, a save confirmation, an in-game item
 * list, a pause menu and an end-text screen. handleKey turns key codes into actions. It calls
 * updateState to confirm, moveSelection to move the cursor, and handles the back code itself. The
 * public static fields state and selection choose what render draws and which entry is
 * highlighted. While inSubScreen is set, a scrollable text panel replaces every state. After
 * clearImages the title images must be restored through ensureResources before the title is drawn
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen implements GameConstants {
   /**
    * Signed amount added to fadeValue on each drawPulsingText call. Its sign flips at each end of
    * the 0..255 range.
    */
   private int fadeStep;
   private int fadeValue;
   private MainCanvas canvas;
   public Image gameBackground;
   public Image gameOverImage;
   private AnimatedSprite itemSprite;
   private AnimatedSprite tabSprite;
   /**
    * Counts frames rendered in state 8.
    */
   public static int frameCount;
   /**
    * Indices 0..2 are help pages picked by the help-list cursor. Index 3 is the text shown by the
    * title menu's entry 4.
    */
   private String[] helpTexts;
   /**
    * When true, render draws the text panel, cursor keys scroll it, and updateState ignores
    * confirm.
    */
   private boolean inSubScreen;
   /**
    * Counts down one per intro frame from 60. Above 40 it shows logoImage0, 21..40 shows
    * logoImage1, and 1..20 shows the loading bar.
    */
   private byte introTimer;
   private Image logoImage1;
   private Image logoImage0;
   public Image titleImage;
   public AnimatedSprite scrollArrow;
   public static boolean gameRunning = false;
   /**
    * Screen id. -2 is the intro (the starting value). 0 is the title, or the item list once
    * gameRunning is set. 1 is sound, 3 is help, 5 follows a save, 6 draws the paused text, 8 draws
    * gameOverImage, 9 is the pause menu, 11 is the end text, and startGame sets -3.
    */
   public static byte state = -2;
   public static byte selection;
   public static boolean soundEnabled;
   private AnimatedSprite toggleSprite;
   /**
    * Flipped every title frame so the two side arrows shift by one pixel and appear to jiggle.
    */
   private boolean animToggle;
   private int toggleOffset;
   private boolean flashing;
   /**
    * Cursor entry to restore when a sub-menu or text panel is left.
    */
   private byte savedSelection;
   /**
    * Alternates 0 and 1 each panel frame to bob the scroll arrows one pixel.
    */
   private byte scrollPhase;
   /**
    * 1 means the text panel was opened from the title's entry 4, 2 means it holds a help page.
    * This decides where back returns.
    */
   private int subScreenType;
   static boolean startingGame;
   public static boolean loadRequested;
   public AnimatedSprite menuButtons;
   private AnimatedSprite menuSprite;

   /**
    * Loads only the two logos. Every other image is created at fixed steps of the intro countdown.
    */
   public MainMenuScreen(MainCanvas var1) {
      this.helpTexts = new String[]{"当今之世，魔教中四大派系为首并立，分别为合欢派、万毒门、长生堂、鬼王宗，近年来，魔教之中内斗日益惨烈，鬼王宗本是魔教中四大派阀之一，这十年来宗主鬼王更是励精图治，雄才大略，将鬼王宗调理的日益壮大，其中最惹人瞩目的，是鬼王宗年轻的一代，倍受鬼王看重的鬼厉，鬼王不惜破格将他提为副宗主，这个故事，便是从“鬼王宗”开始的。", "游戏中，鬼厉在去消灭魔教其余3个门派的时候，中间机缘巧合得到了天书和不死印法，并且救了千年的九尾灵狐，帮助她们母子团聚，最后统一了魔教。在游戏过程中，玩家练级的同时，会遇到不同的NPC，接受到不同的任务，玩家根据任务的提示，可以很快的熟悉游戏", "方向键/数字键2、4、6、8：控制主角行走/n确定键/数字键5：确定，跳过对话/n在路口的标记处按确定键：场景转换/n左软键：确定/菜单/n右软键：返回/暂停", "发行商：示例发行/客服电话：000-00000000/客服油箱：support@publisher.example/内容提供:示例工作室/www.provider.example"};
      this.itemSprite = null;
      this.tabSprite = null;
      this.inSubScreen = false;
      this.animToggle = false;
      this.fadeStep = 10;
      this.fadeValue = 0;
      this.scrollPhase = 0;
      selection = 0;
      this.introTimer = 60;
      this.inSubScreen = false;
      this.canvas = var1;
      soundEnabled = true;
      this.gameRunning = false;
      this.logoImage1 = this.canvas.loadImageFile("/images/logo1.png");
      this.logoImage0 = this.canvas.loadImageFile("/images/logo0.png");
      MainCanvas.gameState = 1;
   }

   /**
    * Reloads all three title images if any one is missing. It is used when the game returns to the
    * title after clearImages dropped them.
    */
   public void ensureResources() {
      if (this.gameBackground == null || this.titleImage == null || this.menuButtons == null) {
         this.gameBackground = this.canvas.loadImageFile("/images/game.png");
         this.titleImage = this.canvas.loadResourceImage((byte)9, 1);
         this.menuButtons = new AnimatedSprite(this.canvas.loadResourceImage((byte)8, 1), 49, 14);
      }

   }

   /**
    * Performs the confirm action for the current state and cursor. It does nothing while a text
    * panel is open.
    */
   private void updateState() {
      if (!this.inSubScreen) {
         switch(state) {
         case 0:
            // In-game entries: 0 sets MainCanvas.gameState to 0, 1 saves and shows state 5, 2
            // opens sound, 3 opens help, 4 clears map sprites and goes to the title, 5 shuts down.
            if (this.gameRunning) {
               switch(selection) {
               case 0:
                  selection = 0;
                  MainCanvas.gameState = 0;
                  break;
               case 1:
                  this.canvas.saveGame();
                  state = 5;
                  selection = 0;
                  this.savedSelection = 1;
                  break;
               case 2:
                  state = 1;
                  // The sound cursor starts on the current setting, 0 for on and 1 for off.
                  if (soundEnabled) {
                     selection = 0;
                  } else {
                     selection = 1;
                  }

                  // Remembers the entry that opened the sub-menu so back can put the cursor there.
                  this.savedSelection = 2;
                  break;
               case 3:
                  state = 3;
                  selection = 0;
                  this.savedSelection = 3;
                  break;
               case 4:
                  MainCanvas.tileMap.clearSprites();
                  this.ensureResources();
                  selection = 0;
                  state = 0;
                  this.gameRunning = false;
                  break;
               case 5:
                  this.canvas.shutdown();
               }
            } else {
               switch(selection) {
               case 0:
                  startingGame = true;
                  // A new game zeroes the first two saveFlags before startGame switches the canvas
                  // state.
                  MainCanvas.saveFlags[0] = 0;
                  MainCanvas.saveFlags[1] = 0;
                  this.startGame();
                  ShopMenu.storyIndex = 0;
                  // The title images are freed once play begins. ensureResources brings them back.
                  this.clearImages();
                  break;
               case 1:
                  // This is the same call moveSelection uses to test for a save. On failure
                  // nothing changes except the cursor reset below.
                  if (this.canvas.loadGame(0, true)) {
                     startingGame = false;
                     // loadRequested is true only for the duration of this setState call.
                     loadRequested = true;
                     MainCanvas.quitting = true;
                     this.canvas.setState((byte)5);
                     loadRequested = false;
                     this.gameRunning = true;
                     state = -3;
                     selection = 0;
                  }

                  // Runs whether or not the load succeeded.
                  selection = 0;
                  break;
               case 2:
                  state = 1;
                  if (soundEnabled) {
                     selection = 0;
                  } else {
                     selection = 1;
                  }

                  this.savedSelection = 2;
                  break;
               case 3:
                  state = 3;
                  selection = 0;
                  this.savedSelection = 3;
                  break;
               case 4:
                  // Opens the text panel with helpTexts[3]. Type 1 sends back to state 0 with the
                  // cursor on entry 4.
                  this.canvas.showText(this.helpTexts[3], 108, 4);
                  this.inSubScreen = true;
                  this.subScreenType = 1;
                  selection = 0;
                  this.savedSelection = 4;
                  break;
               case 5:
                  this.canvas.shutdown();
               }
            }
            break;
         case 3:
            // The cursor indexes helpTexts directly. moveSelection keeps it within 0..2 in this
            // state.
            this.canvas.showText(this.helpTexts[selection], 108, 4);
            this.inSubScreen = true;
            this.subScreenType = 2;
            this.savedSelection = selection;
            break;
         // Confirming the save screen returns to the menu on the entry that saved.
         case 5:
            state = 0;
            selection = this.savedSelection;
            break;
         // Leaving state 8 rebuilds the title images, drops gameOverImage and shows the title
         // menu.
         case 8:
            this.ensureResources();
            state = 0;
            this.gameRunning = false;
            this.gameOverImage = null;
            selection = 0;
            break;
         // Entry 0 returns to state 0. Entries 1..6 pass selection-1 to MainCanvas.menu.state and
         // switch the canvas to state 2; for example, entry 3 sets menu.state to 2.
         case 9:
            switch(selection) {
            case 0:
               state = 0;
               selection = 0;
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               MainCanvas.menu.state = (byte)(selection - 1);
               this.canvas.setState((byte)2);
               break;
            default:
               break;
            }
            break;
         case 10:
            selection = 0;
            this.canvas.clearText();
            MainCanvas.gameState = 0;
            break;
         // Ends play, so the next state 0 frame draws the title rather than the item list.
         case 11:
            this.gameRunning = false;
            state = 0;
            selection = 0;
            this.canvas.clearText();
         }

      }
   }

   /**
    * Draws the world, then the ShopMenu.titleIcon frame chosen by the cursor. For one frame after
    * a move, each arrow sits one pixel further out, and that frame clears flashing.
    */
   private void drawPauseMenu(Graphics var1) {
      this.canvas.drawWorld(var1);
      ShopMenu.titleIcon.drawTile(var1, 11, 75, selection);
      if (this.flashing) {
         this.toggleSprite.drawTile(var1, 2, 77, 2);
         this.toggleSprite.drawTile(var1, 36, 76, 3);
         this.flashing = false;
      } else {
         this.toggleSprite.drawTile(var1, 1, 77, 2);
         this.toggleSprite.drawTile(var1, 37, 76, 3);
      }

      MainCanvas.arrowSprite.drawTile(var1, 114, 116, 2);
   }

   /**
    * Stamps the text at the four diagonal one-pixel offsets in colour var5, then draws it once in
    * var6 on top. var7 is the anchor.
    */
   void drawOutlinedText(Graphics var1, int var2, int var3, String var4, int var5, int var6, int var7) {
      var1.setColor(var5);
      var1.drawString(var4, var2 - 1, var3 - 1, var7);
      var1.drawString(var4, var2 + 1, var3 - 1, var7);
      var1.drawString(var4, var2 - 1, var3 + 1, var7);
      var1.drawString(var4, var2 + 1, var3 + 1, var7);
      var1.setColor(var6);
      var1.drawString(var4, var2, var3, var7);
   }

   /**
    * Six rows 15 pixels apart. The selected row uses tab frame 1 and item frame 2n+1, the others
    * tab frame 0 and item frame 2n; with row 2 selected its item frame is 5.
    */
   private void drawItemList(Graphics var1) {
      this.canvas.drawWorld(var1);

      for(int var2 = 0; var2 < 6; ++var2) {
         if (var2 == selection) {
            this.tabSprite.drawTile(var1, 0, 15 * var2, 1);
            this.itemSprite.drawTile(var1, 4, 2 + 15 * var2, var2 * 2 + 1);
         } else {
            this.tabSprite.drawTile(var1, 0, 15 * var2, 0);
            this.itemSprite.drawTile(var1, 4, 2 + 15 * var2, var2 * 2);
         }
      }

   }

   private void drawTitleScreen(Graphics var1) {
      if (this.animToggle) {
         this.toggleOffset = 0;
      } else {
         this.toggleOffset = 1;
      }

      // Resets any smaller clip left by earlier drawing.
      var1.setClip(0, 0, 128, 128);
      var1.drawImage(this.gameBackground, 0, 0, 20);
      // Shifts the title block. The inverse translate below must follow, or every later draw would
      // be offset by (10,-35).
      var1.translate(10, -35);
      var1.drawImage(this.titleImage, 64, 90, 17);
      this.toggleSprite.drawTile(var1, 16 + this.toggleOffset, 98, 0);
      this.toggleSprite.drawTile(var1, 104 - this.toggleOffset, 98, 1);
      this.menuButtons.drawTile(var1, 39, 96, selection);
      var1.translate(-10, 35);
      this.animToggle = !this.animToggle;
      // Holds each title frame for 100 ms on top of the normal loop time.
      this.canvas.sleepMillis(100);
   }

   /**
    * An open text panel takes precedence over every state. Otherwise most states are drawn onto a
    * cleared black screen.
    */
   public void render(Graphics var1) {
      if (this.inSubScreen) {
         this.drawFrame(var1);
         if (this.subScreenType == 1) {
            this.drawOutlinedText(var1, 64, 10, "关  于", 3617525, 16777215, 17);
         } else {
            this.menuSprite.drawTile(var1, 39, 10, selection);
         }

         var1.setColor(255, 255, 255);
         this.canvas.drawTextRows(var1, 3, 35);
         this.canvas.drawJoystick(var1, -1, 4);
         // Up arrow while scrolled down. Down arrow while more rows remain than fit; for example,
         // 10 rows at offset 2 with 5 visible gives 8 > 5, so it shows.
         if (this.canvas.scrollOffset > 0) {
            this.scrollArrow.drawTile(var1, 59, 104 + this.scrollPhase, 0);
         }

         if (this.canvas.textRows.size() - this.canvas.scrollOffset > this.canvas.visibleLines) {
            this.scrollArrow.drawTile(var1, 59, 114 + this.scrollPhase, 1);
         }

         if (this.scrollPhase == 0) {
            this.scrollPhase = 1;
         } else {
            this.scrollPhase = 0;
         }

      } else {
         // States 0 and 6 are not cleared. State 0 paints its own full background, and state 6
         // writes over the previous frame.
         if (state >= -2 && state < 9 && state != 6 && state != 0) {
            var1.setColor(0, 0, 0);
            var1.fillRect(0, 0, 128, 128);
         }

         switch(state) {
         case -2:
            this.drawIntro(var1);
            break;
         case 0:
            if (this.gameRunning) {
               this.drawItemList(var1);
            } else {
               this.drawTitleScreen(var1);
            }
            break;
         case 1:
            this.drawSoundMenu(var1);
            this.canvas.drawJoystick(var1, -1, 4);
            break;
         case 2:
         case 7:
         default:
            break;
         case 3:
            this.drawHelpMenu(var1);
            break;
         case 4:
            var1.setClip(0, 0, 128, 128);
            var1.setColor(16770948);
            this.canvas.drawTextRows(var1, 2, 15);
            break;
         case 5:
            this.drawFrame(var1);
            this.drawOutlinedText(var1, 64, 64, "保 存 成 功", 3617525, 16777215, 17);
            break;
         case 6:
            var1.setColor(255, 255, 255);
            this.drawOutlinedText(var1, 64, 64, "游戏暂停", 255, 16777215, 17);
            break;
         case 8:
            var1.setColor(0, 0, 0);
            ++frameCount;
            var1.drawImage(this.gameOverImage, 0, 0, 20);
            MainCanvas.arrowSprite.drawTile(var1, 2, 116, 0);
            break;
         case 9:
            this.drawPauseMenu(var1);
            this.canvas.drawStatusBars(var1);
            break;
         case 11:
            this.canvas.drawTextRows(var1, 5, 20);
            var1.drawString("结束游戏", 64, 86, 17);
            MainCanvas.arrowSprite.drawTile(var1, 20, 86, 2);
         }

      }
   }

   public void drawPulsingText(Graphics var1, String var2, int var3, int var4, int var5, int var6, int var7) {
      // Scales each channel by fadeValue/255 and packs it as 0xRRGGBB; fadeValue 128 with
      // (255,0,0) gives red 128, that is 0x800000. The colour is taken before the step.
      var1.setColor(this.fadeValue * var5 / 255 * 65536 + this.fadeValue * var6 / 255 * 256 + this.fadeValue * var7 / 255);
      this.fadeValue += this.fadeStep;
      // With step 10 the value runs 0, 10, ..., 250, then 260 clamps to 255 and the step becomes
      // -10. It falls to 5, then -5 clamps to 0 and the step turns positive again.
      if (this.fadeValue >= 255) {
         this.fadeValue = 255;
         this.fadeStep = -this.fadeStep;
      } else if (this.fadeValue <= 0) {
         this.fadeValue = 0;
         this.fadeStep = -this.fadeStep;
      }

      var1.drawString(var2, var3, var4, 17);
   }

   /**
    * The chosen option is drawn with a red outline. A 16x11 window of frameImage marks it.
    */
   private void drawSoundMenu(Graphics var1) {
      this.drawFrame(var1);
      this.drawOutlinedText(var1, 64, 20, "声  音  设  置", 3617525, 16777215, 17);
      switch(selection) {
      case 0:
         this.drawOutlinedText(var1, 64, 50, "声音  开", 16711680, 16777215, 17);
         this.drawOutlinedText(var1, 64, 80, "声音  关", 3617525, 16777215, 17);
         // The clip window sits 32 pixels below the image origin, so the same frameImage area
         // appears as in the other option.
         var1.setClip(16, 52, 16, 11);
         var1.drawImage(MainCanvas.frameImage, 16, 20, 20);
         var1.setClip(0, 0, 128, 128);
         break;
      case 1:
         this.drawOutlinedText(var1, 64, 50, "声音  开", 3617525, 16777215, 17);
         this.drawOutlinedText(var1, 64, 80, "声音  关", 16711680, 16777215, 17);
         var1.setClip(16, 82, 16, 11);
         var1.drawImage(MainCanvas.frameImage, 16, 50, 20);
         var1.setClip(0, 0, 128, 128);
      }

   }

   /**
    * Fills the panel and draws two borders, then cuts four 16x16 corners from frameImage by
    * clipping. Anchors 24 (top-right) and 40 (bottom-right) align the image edge with the screen
    * edge.
    */
   private void drawFrame(Graphics var1) {
      var1.setColor(6697881);
      var1.fillRect(0, 0, 128, 128);
      var1.setColor(14196784);
      var1.drawRect(0, 0, 128, 128);
      var1.setColor(8338697);
      var1.drawRect(1, 1, 126, 126);
      var1.setClip(0, 0, 16, 16);
      var1.drawImage(MainCanvas.frameImage, 0, 0, 20);
      var1.setClip(112, 0, 16, 16);
      var1.drawImage(MainCanvas.frameImage, 128, 0, 24);
      var1.setClip(0, 112, 16, 16);
      var1.drawImage(MainCanvas.frameImage, 0, 96, 20);
      var1.setClip(112, 112, 16, 16);
      var1.drawImage(MainCanvas.frameImage, 128, 139, 40);
      // Restores the full-screen clip so callers draw unclipped.
      var1.setClip(0, 0, 128, 128);
   }

   private void drawHelpMenu(Graphics var1) {
      this.drawFrame(var1);
      this.drawOutlinedText(var1, 64, 20, "游  戏  帮  助", 3617525, 16777215, 17);

      // Four rows 30 pixels apart from y 50. Only the selected row gets the frameImage marker.
      for(int var2 = 0; var2 < 4; ++var2) {
         if (selection == var2) {
            var1.setClip(20, 52 + 30 * var2, 16, 11);
            var1.drawImage(MainCanvas.frameImage, 20, 52 + 30 * var2 - 32, 20);
            var1.setClip(0, 0, 128, 128);
         }

         this.menuSprite.drawTile(var1, 39, 50 + 30 * var2, var2);
      }

      this.canvas.drawJoystick(var1, -1, 4);
   }

   // Counts down the intro: shows both logos, then loads resources at fixed steps.
   private void drawIntro(Graphics var1) {
      if (this.introTimer > 40) {
         var1.setColor(16777215);
         var1.fillRect(0, 0, 128, 128);
         var1.drawImage(this.logoImage0, 64, 64, 3);
      } else if (this.introTimer > 20) {
         var1.setColor(255, 255, 255);
         var1.fillRect(0, 0, 128, 128);
         var1.drawImage(this.logoImage1, 64, 64, 3);
      } else if (this.introTimer > 0) {
         this.canvas.drawLoading(var1, this.introTimer, 20, true);
      }

      // Each case fires once as the counter passes its value, spreading loading over many frames.
      // logoImage0 is dropped at 38, after its last frame above 40. logoImage1 is dropped at 18,
      // after its last frame above 20.
      switch(this.introTimer) {
      case 2:
         MainCanvas.playMusicFor("0");
         break;
      case 5:
         this.canvas.initPlayerSprite();
         this.canvas.initObjects();
         break;
      case 6:
         this.canvas.loadGame(1, false);
         break;
      case 8:
         this.canvas.initSprites();
         break;
      case 12:
         this.menuSprite = new AnimatedSprite(this.canvas.loadResourceImage((byte)6, 1), 49, 14);
         this.scrollArrow = new AnimatedSprite(this.canvas.loadResourceImage((byte)14, 1), 9, 8);
         break;
      case 15:
         this.itemSprite = new AnimatedSprite(this.canvas.loadResourceImage((byte)3, 1), 33, 11);
         this.tabSprite = new AnimatedSprite(this.canvas.loadResourceImage((byte)4, 1), 41, 15);
         break;
      case 18:
         if (this.logoImage1 != null) {
            this.logoImage1 = null;
         }

         this.canvas.sleepMillis(40);
         break;
      case 20:
         this.toggleSprite = new AnimatedSprite(this.canvas.loadResourceImage((byte)10, 1), 10, 10);
         this.menuButtons = new AnimatedSprite(this.canvas.loadResourceImage((byte)8, 1), 49, 14);
         break;
      case 25:
         this.titleImage = this.canvas.loadResourceImage((byte)9, 1);
         break;
      case 32:
         this.gameBackground = this.canvas.loadImageFile("/images/game.png");
         break;
      case 38:
         if (this.logoImage0 != null) {
            this.logoImage0 = null;
         }
         break;
      case 45:
         this.canvas.initResources();
         break;
      case 55:
         this.canvas.loadImages();
      }

      if (this.introTimer > 0) {
         --this.introTimer;
      }

      // The counter stops at 0, so this switches to the title every frame from then on.
      if (this.introTimer == 0) {
         state = 0;
         selection = 0;
      }

   }

   /**
    * Code -7 goes back, -6 and 8 confirm, 5 and 6 move by +1, and 1 and 2 move by -1.
    */
   public void handleKey(int var1) {
      switch(var1) {
      case -7:
         // Closing a panel returns to the title (type 1) or the help list (type 2) with the saved
         // cursor.
         if (this.inSubScreen) {
            if (this.subScreenType == 1) {
               state = 0;
               selection = this.savedSelection;
            } else if (this.subScreenType == 2) {
               state = 3;
               selection = this.savedSelection;
            }

            this.subScreenType = 0;
            MainCanvas.textPanelOpen = false;
            // If state is 8 the panel text and inSubScreen are left as they are.
            if (state != 8) {
               this.canvas.clearText();
               this.inSubScreen = false;
            }
         } else {
            switch(state) {
            case 0:
               if (this.gameRunning) {
                  state = 9;
                  selection = 0;
               }
               break;
            // Back on the sound menu applies the highlighted option. 0 enables sound and starts
            // music "0", 1 disables it and stops music.
            case 1:
               if (selection == 0) {
                  soundEnabled = true;
                  MainCanvas.playMusicFor("0");
               } else {
                  soundEnabled = false;
                  MainCanvas.stopMusic();
               }

               state = 0;
               selection = this.savedSelection;
               break;
            case 2:
            case 4:
            case 7:
            default:
               break;
            // Back from help returns to the title on entry 3.
            case 3:
               state = 0;
               selection = 3;
               break;
            case 5:
               state = 0;
               selection = this.savedSelection;
               break;
            // States 6 and 9 resume play by setting MainCanvas.gameState to 0, restarting music if
            // sound is on. State 6 also sets showHint.
            case 6:
               if (soundEnabled) {
                  MainCanvas.playMusicFor("0");
               }

               selection = 0;
               MainCanvas.showHint = true;
               MainCanvas.gameState = 0;
               break;
            case 9:
               selection = 0;
               if (soundEnabled) {
                  MainCanvas.playMusicFor("0");
               }

               MainCanvas.gameState = 0;
            }
         }
         break;
      case -6:
      case 8:
         this.updateState();
         break;
      case 5:
      case 6:
         this.moveSelection((byte)1);
         break;
      case 1:
      case 2:
         this.moveSelection((byte)-1);
      }

   }

   /**
    * After this, ensureResources must run before the title can be drawn.
    */
   public void clearImages() {
      this.gameBackground = null;
      this.titleImage = null;
      this.menuButtons = null;
   }

   /**
    * Marks play as running and parks this screen in state -3 while the canvas switches to its
    * state 5.
    */
   private void startGame() {
      this.gameRunning = true;
      state = -3;
      this.canvas.setState((byte)5);
   }

   /**
    * Inside a panel the step scrolls the text. Otherwise the cursor wraps over var2 entries.
    */
   private void moveSelection(byte var1) {
      if (this.inSubScreen) {
         this.canvas.scroll(var1);
      } else {
         int var2 = 1;
         switch(state) {
         case 0:
            if (this.gameRunning) {
               var2 = 6;
            } else {
               var2 = 6;
               // Without a saved game the "continue" entry is skipped.
               if (!this.canvas.loadGame(0, true)) {
                  // Without a save, entry 1 is jumped over; from 0 moving down gives 1, then 2,
                  // and from 2 moving up gives 1, then 0.
                  selection = (byte)((selection + var1 + var2) % var2);
                  if (selection == 1 && var1 == 1) {
                     ++selection;
                  } else if (selection == 1 && var1 == -1) {
                     --selection;
                  }

                  return;
               }
            }
            break;
         case 1:
            var2 = 2;
            break;
         case 2:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 10:
         case 11:
         // With one entry the result is always 0, for example (0+1+1)%1 = 0.
         default:
            break;
         case 3:
            var2 = 3;
            break;
         case 9:
            // A move in state 9 also sets flashing for one frame and wraps over entries 0..6.
            this.flashing = true;
            var2 = 7;
         }

         // Adding var2 before the modulo keeps the result non-negative; 0 moving up with 6 entries
         // gives (0-1+6)%6 = 5.
         selection = (byte)((selection + var1 + var2) % var2);
      }
   }

   static {
      // The constructor later sets soundEnabled to true.
      soundEnabled = false;
      loadRequested = false;
      startingGame = false;
   }
}
