/*
 * Runs the title screen, the in-game menu and their sub-screens. The sub-screens are sound
 * settings, help, about, the save notice, pause and the stats bar. paint draws according to the
 * static gameState, and handleKey sends keys to selectEntry and moveCursor, which change gameState
 * and selection. These statics, along with inGameMode and soundOn, are shared by every method here
 * and by other classes. The splash countdown (state -2) must finish before any menu is used,
 * because it loads the images, sprites and data the menus draw. clearImages releases the title
 * images when a game starts, and ensureImages reloads them before the title menu is shown again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScreen implements Constants {

	/**
	 * Signed step added to colorLevel on each drawPulsingText call. Its sign flips at the limits:
	 * from 0 with step 10 the level goes 10, 20 … 250, clamps at 260 to 255, then falls by 10
	 * until it clamps at 0 and rises again.
	 */
	private int colorStep;

	/**
	 * Brightness from 0 to 255 that scales each RGB channel in drawPulsingText.
	 */
	private int colorLevel;
	public Image gameImage;
	private GameCanvas gameCanvas;
	public Image backImage;
	private AnimSprite gameMenuSprite;
	private AnimSprite gameMenuBarSprite;
	/**
	 * Incremented once for each paint while gameState is 8.
	 */
	public static int frameCounter;
	private String[] infoTexts;
	private AnimSprite helpSprite;
	/**
	 * Decremented once per drawSplash call, starting at 60. Certain values trigger load steps, and
	 * 0 ends the splash. It is a byte, so the start value must stay at or below 127.
	 */
	private byte splashTimer;
	/**
	 * While set, paint draws only the dialog, selectEntry does nothing, and up/down keys scroll
	 * the text instead of moving the cursor.
	 */
	private boolean textShowing;
	/**
	 * Chooses what state 0 shows: the six-row in-game menu when true, the title menu when false.
	 */
	public static boolean inGameMode;
	public static boolean soundOn;
	static boolean startingGame;
	public static boolean loadingGame;
	// 0: none, 1: about text, 2: help text
	private int dialogType;
	private Image logoImage1;
	public AnimSprite menuButtons;
	public Image menuImage1;
	private AnimSprite menuImage3;
	/**
	 * Starts at -2 (splash). The value -3 is set while control passes to the canvas through
	 * setState(5); no case here matches it, so paint draws nothing then.
	 */
	public static byte gameState = -2;
	/**
	 * Index of the highlighted entry. It also serves as the frame index for menuButtons,
	 * titleIcons and helpSprite, and as the infoTexts index for help pages.
	 */
	public static byte selection;
	private int menuOffset;
	private boolean flipIndicator;
	private boolean blinkToggle;
	/**
	 * Entry restored when a sub-screen returns to its menu.
	 */
	private byte savedSelection;
	/**
	 * Toggles between 0 and 1 on each dialog paint, so the scroll arrows bob by one pixel.
	 */
	private byte scrollPhase;
	public AnimSprite scrollArrows;
	private Image logoImage0;

	/**
	 * Only the two logos are loaded here; drawSplash loads everything else. The static flags are
	 * reset here, and the canvas-level GameCanvas.gameState is set to 1.
	 */
	public MainScreen(GameCanvas gameCanvas) {
		this.infoTexts = new String[]{
						"当今之世，魔教中四大派系为首并立，分别为合欢派、万毒门、长生堂、鬼王宗，近年来，魔教之中内斗日益惨烈，鬼王宗本是魔教中四大派阀之一，这十年来宗主鬼王更是励精图治，雄才大略，将鬼王宗调理的日益壮大，其中最惹人瞩目的，是鬼王宗年轻的一代，倍受鬼王看重的鬼厉，鬼王不惜破格将他提为副宗主，这个故事，便是从“鬼王宗”开始的。",
						"游戏中，鬼厉在去消灭魔教其余3个门派的时候，中间机缘巧合得到了天书和不死印法，并且救了千年的九尾灵狐，帮助她们母子团聚，最后统一了魔教。在游戏过程中，玩家练级的同时，会遇到不同的NPC，接受到不同的任务，玩家根据任务的提示，可以很快的熟悉游戏",
						"方向键/数字键2、4、6、8：控制主角行走/n确定键/数字键5键：确定，跳过对话/n在路口的标记处按确定键：场景转换/n左软键：确定/暂停/n右软键：返回/菜单",
						"发行商：示例科技/客服电话：010-00000000/客服油箱：game@publisher.example/内容提供:示例工作室/www.studio.example" };
		this.textShowing = false;
		this.blinkToggle = false;
		this.colorStep = 10;
		this.colorLevel = 0;
		this.scrollPhase = 0;
		selection = 0;
		this.splashTimer = 60;
		this.textShowing = false;
		this.gameCanvas = gameCanvas;
		soundOn = true;
		inGameMode = false;
		this.logoImage1 = gameCanvas.loadImage("/images/logo1.png");
		this.logoImage0 = gameCanvas.loadImage("/images/logo0.png");
		GameCanvas.gameState = 1;
	}

	/**
	 * Reloads all three title images if any one is null. Without this, drawMenu would draw null
	 * images after clearImages.
	 */
	public void ensureImages() {
		if (this.gameImage == null || this.menuImage1 == null
				|| this.menuButtons == null) {
			this.gameImage = this.gameCanvas.loadImage("/images/game.png");
			this.menuImage1 = this.gameCanvas.loadImage("/images/menu1.png");
			this.menuButtons = new AnimSprite(this.gameCanvas
					.loadImage("/images/menu0.png"), 49, 14);
		}
	}

	/**
	 * Does nothing while a dialog is showing, so only key -7 can close one.
	 */
	private void selectEntry() {
		if (this.textShowing) {
			return;
		}
		switch (gameState) {
		case 10:
			selection = 0;
			this.gameCanvas.clearText();
			GameCanvas.gameState = 0;
			break;
		case 9:
			switch (selection) {
			case 0:
				gameState = 0;
				selection = 0;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// Entries 1 to 6 open stats tabs 0 to 5; for example, selection 3 opens tab 2.
				this.gameCanvas.stats.tabIndex = (byte) (selection - 1);
				this.gameCanvas.setState((byte) 2);
				break;
			}
			break;
		case 8:
			ensureImages();
			gameState = 0;
			inGameMode = false;
			this.backImage = null;
			selection = 0;
			break;
		case 11:
			inGameMode = false;
			gameState = 0;
			selection = 0;
			this.gameCanvas.clearText();
			break;
		case 0:
			if (inGameMode) {
				switch (selection) {
				case 0:
					selection = 0;
					GameCanvas.gameState = 0;
					break;
				case 1:
					this.gameCanvas.saveGame();
					selection = 0;
					// State 5 paints the save notice. Select or key -7 returns to state 0 with
					// entry 1 highlighted again.
					savedSelection = 1;
					gameState = 5;
					break;
				case 2:
					gameState = 1;
					// The sound screen opens with the current setting highlighted: entry 0 when
					// sound is on, 1 when off.
					if (soundOn) {
						selection = 0;
					} else {
						selection = 1;
					}
					savedSelection = 2;
					break;
				case 3:
					gameState = 3;
					selection = 0;
					savedSelection = 3;
					break;
				case 4:
					// Returning to the title menu reloads the title images before drawMenu needs
					// them.
					GameCanvas.mapScene.clearSprites();
					ensureImages();
					selection = 0;
					gameState = 0;
					inGameMode = false;
					break;
				case 5:
					this.gameCanvas.exitGame();
					break;
				}
			} else {
				switch (selection) {
				case 0:
					// The first two saved flags are reset before startGame hands over to the
					// canvas. The title images are then released because the menu is no longer
					// drawn.
					startingGame = true;
					this.gameCanvas.savedFlags[0] = 0;
					this.gameCanvas.savedFlags[1] = 0;
					startGame();
					this.gameCanvas.stats.storyIndex = 0;
					clearImages();
					break;
				case 1:
					// Acts only when loadGame(0, true) returns true. loadingGame is raised just
					// for the duration of setState(5), and selection ends at 0 in either case.
					if (this.gameCanvas.loadGame(0, true)) {
						startingGame = false;
						loadingGame = true;
						GameCanvas.animationPaused = true;
						this.gameCanvas.setState((byte) 5);
						loadingGame = false;
						inGameMode = true;
						gameState = -3;
						selection = 0;
					}
					selection = 0;
					break;
				case 2:
					gameState = 1;
					if (soundOn) {
						selection = 0;
					} else {
						selection = 1;
					}
					savedSelection = 2;
					break;
				case 3:
					gameState = 3;
					selection = 0;
					savedSelection = 3;
					break;
				case 4:
					// Shows infoTexts[3] as the about dialog. dialogType 1 makes key -7 return to
					// state 0 with entry 4 restored.
					this.gameCanvas.showTalk(this.infoTexts[3], 220, 12);
					this.textShowing = true;
					dialogType = 1;
					selection = 0;
					savedSelection = 4;
					break;
				case 5:
					this.gameCanvas.exitGame();
				}
			}
			break;
		case 5:
			gameState = 0;
			selection = savedSelection;
			break;
		case 3:
			// Help entries 0 to 3 index infoTexts directly. dialogType 2 makes key -7 return to
			// the help list on the same entry.
			this.gameCanvas.showTalk(this.infoTexts[selection], 220, 12);
			this.textShowing = true;
			dialogType = 2;
			savedSelection = selection;
			break;
		}
	}

	/**
	 * flipIndicator is set by moveCursor and cleared after a single paint, so the two indicator
	 * frames step one pixel inward for one frame after each cursor move.
	 */
	private void drawMenuBar(Graphics graphics) {
		this.gameCanvas.drawFrame(graphics);
		graphics.translate(192, 0);
		ShopScreen.titleIcons.drawFrame(graphics, 11, 254, selection);
		if (flipIndicator) {
			this.menuImage3.drawFrame(graphics, 2, 256, 2);
			this.menuImage3.drawFrame(graphics, 36, 256, 3);
			flipIndicator = false;
		} else {
			this.menuImage3.drawFrame(graphics, 1, 256, 2);
			this.menuImage3.drawFrame(graphics, 37, 256, 3);

		}
		// Undoes the translate so the soft key is placed in screen coordinates.
		graphics.translate(-192, 0);
		this.gameCanvas.softKeyImage.drawFrame(graphics, 226, 308, 2);
	}

	/** Draws text with an outline in the shadow color **/
	void drawShadowText(Graphics g, int x, int y, String text, int shadowColor, int textColor, int anchor) {
		// Four diagonal one-pixel offsets form the outline, and the final draw covers the centre.
		g.setColor(shadowColor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(textColor); // Main text color
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Rows are 15 px apart. The selected row uses bar frame 1 and label frame i*2+1, and other
	 * rows use frames 0 and i*2; for example, with row 2 selected its label is frame 5.
	 */
	private void drawInGame(Graphics graphics) {
		this.gameCanvas.drawFrame(graphics);
		graphics.translate(198, 0);
		for (int i = 0; i < 6; i++) {
			if (i == selection) {
				this.gameMenuBarSprite.drawFrame(graphics, 0, i * 15, 1);
				this.gameMenuSprite.drawFrame(graphics, 4, 2 + i * 15, i * 2 + 1);
			} else {
				this.gameMenuBarSprite.drawFrame(graphics, 0, i * 15, 0);
				this.gameMenuSprite.drawFrame(graphics, 4, 2 + i * 15, i * 2);
			}
		}
		graphics.translate(-198, 0);
	}

	/**
	 * blinkToggle flips on each call, so the two arrow frames move one pixel in and out on
	 * alternate paints.
	 */
	private void drawMenu(Graphics graphics) {
		if (this.blinkToggle) {
			this.menuOffset = 0;
		} else {
			this.menuOffset = 1;
		}
		graphics.setClip(0, 0, 240, 320);
		// Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, so menu1 is centred on x 120.
		graphics.drawImage(this.gameImage, 0, 0, 20);
		graphics.drawImage(this.menuImage1, 120, 282, 17);
		this.menuImage3.drawFrame(graphics, 76 + this.menuOffset, 290, 0);
		this.menuImage3.drawFrame(graphics, 160 - this.menuOffset, 290, 1);
		this.menuButtons.drawFrame(graphics, 95, 288, selection);
		this.blinkToggle = !this.blinkToggle;
		this.gameCanvas.pauseMillis(100);
	}

	public void paint(Graphics graphics) {
		// An open dialog takes priority over every gameState, and the method returns early.
		if (this.textShowing) {
			drawBackground(graphics);
			if (dialogType == 1) {
				drawShadowText(graphics, 120, 10, "关  于", 3617525, 0xFFFFFF, 17);
			} else {
				this.helpSprite.drawFrame(graphics, 95, 10, selection);
			}
			graphics.setColor(255, 255, 255);
			this.gameCanvas.drawLines(graphics, 3, 35);
			this.gameCanvas.drawButtons(graphics, -1, 4);
			// The up arrow appears once the text is scrolled. The down arrow appears while more
			// lines lie below the page; for example, 12 lines at offset 3 with 8 per page gives 9
			// > 8.
			if (this.gameCanvas.scrollOffset > 0) {
				this.scrollArrows.drawFrame(graphics, 115, 296 + this.scrollPhase, 0);
			}
			if (this.gameCanvas.textLines.size() - this.gameCanvas.scrollOffset > this.gameCanvas.linesPerPage) {
				this.scrollArrows.drawFrame(graphics, 115, 306 + this.scrollPhase, 1);
			}
			if (this.scrollPhase == 0) {
				this.scrollPhase = 1;
			} else {
				this.scrollPhase = 0;
			}
			return;
		}
		// Clears to black for states -2 to 8 except 0 and 6. State 0 draws a full menu or canvas
		// frame, and state 6 draws its text over whatever is already on screen.
		if (gameState >= -2 && gameState < 9 && gameState != 6
				&& gameState != 0) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 240, 320);
		}
		switch (gameState) {
		case 5:
			drawBackground(graphics);
			drawShadowText(graphics, 120, 160, "保 存 成 功", 3617525, 0xFFFFFF, 17);
			break;
		case 6:
			graphics.setColor(255, 255, 255);
			drawShadowText(graphics, 120, 160, "游戏暂停", 255, 0xFFFFFF, 17);
			break;
		case 8:
			graphics.setColor(0, 0, 0);
			frameCounter++;
			graphics.drawImage(this.backImage, 0, 0, 20);
			this.gameCanvas.softKeyImage.drawFrame(graphics, 2, 308, 0);
			break;
		case -2:
			drawSplash(graphics);
			break;
		case 9:
			drawMenuBar(graphics);
			this.gameCanvas.drawHud(graphics);
			break;
		case 11:
			this.gameCanvas.drawLines(graphics, 5, 20);
			graphics.drawString("结束游戏", 64, 86, 17);
			break;
		case 0:
			if (inGameMode) {
				drawInGame(graphics);
			} else {
				drawMenu(graphics);
			}
			break;
		case 1:
			drawSoundSettings(graphics);
			this.gameCanvas.drawButtons(graphics, -1, 4);
			break;
		case 3:
			drawHelp(graphics);
			break;
		case 4:
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(16770948);
			this.gameCanvas.drawLines(graphics, 2, 15);
			break;
		}
	}

	/**
	 * Each channel is scaled by colorLevel/255 and packed as 0xRRGGBB; for example, level 128 with
	 * (255, 0, 0) gives 0x800000. The colour is set before the level steps, so the pulse shows
	 * across successive calls.
	 */
	public void drawPulsingText(Graphics g, String text, int x, int y, int r, int green, int b) {
		int color = (colorLevel * r / 255) * 65536 +
					(colorLevel * green / 255) * 256 +
					(colorLevel * b / 255);
		g.setColor(color);
		colorLevel += colorStep;
		if (colorLevel >= 255) {
			colorLevel = 255;
			colorStep = -colorStep;
		} else if (colorLevel <= 0) {
			colorLevel = 0;
			colorStep = -colorStep;
		}
		g.drawString(text, x, y, 17); // Centered alignment
	}

	/**
	 * The highlighted option gets a red outline and a 16x11 marker beside it. The marker is the
	 * part of borderImage that starts 32 px down, because the image is drawn 32 px above the clip.
	 */
	private void drawSoundSettings(Graphics graphics) {
		drawBackground(graphics);
		drawShadowText(graphics, 120, 20, "声  音  设  置", 3617525, 0xFFFFFF, 17); // White title
		switch (selection) {
		case 0:
			drawShadowText(graphics, 120, 70, "声音  开", 0xff0000, 0xFFFFFF, 17);
			drawShadowText(graphics, 120, 100, "声音  关", 3617525, 0xFFFFFF, 17);
			graphics.setClip(76, 72, 16, 11);
			graphics.drawImage(this.gameCanvas.borderImage, 76, 40, 20);
			graphics.setClip(0, 0, 240, 320);
			break;
		case 1:
			drawShadowText(graphics, 120, 70, "声音  开", 3617525, 0xFFFFFF, 17);
			drawShadowText(graphics, 120, 100, "声音  关", 0xff0000, 0xFFFFFF, 17);
			graphics.setClip(76, 102, 16, 11);
			graphics.drawImage(this.gameCanvas.borderImage, 76, 70, 20);
			graphics.setClip(0, 0, 240, 320);
			break;
		}
	}

	/**
	 * Tiles a 10x13 grid of 26 px cells with parts of borderImage, drawn through per-cell clips.
	 * Edge cells are pinned to the screen edges; for example, the last column clips at x 214
	 * rather than 234. Inner cells shift the image by -3, so cell (2,3) clips at 52,78 and draws
	 * at 49,75.
	 */
	private void drawBackground(Graphics graphics) {
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 13; j++) {
				if (i == 0 && j == 0) {
					graphics.setClip(0, 0, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, 0, 0, 20);
				} else if (i == 0 && j == 12) {
					graphics.setClip(0, 294, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, 0, 288, 20);
				} else if (i == 9 && j == 0) {
					graphics.setClip(214, 0, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, 208, 0, 20);
				} else if (i == 9 && j == 12) {
					graphics.setClip(214, 294, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, 208, 288, 20);
				} else if (i == 0) {
					graphics.setClip(0, j * 26, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, 0, (j * 26) - 3, 20);
				} else if (i == 9) {
					graphics.setClip(214, j * 26, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, 208, (j * 26) - 3, 20);
				} else if (j == 0) {
					graphics.setClip(i * 26, 0, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, (i * 26) - 3, 0, 20);
				} else if (j == 12) {
					graphics.setClip(i * 26, 294, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, (i * 26) - 3, 288, 20);
				} else {
					graphics.setClip(i * 26, j * 26, 26, 26);
					graphics.drawImage(this.gameCanvas.borderImage, (i * 26) - 3, (j * 26) - 3, 20);
				}
			}
		}
		// Four 16x16 corner patches are drawn over the tiles. Anchors 24 (TOP|RIGHT) and 40
		// (BOTTOM|RIGHT) place the image by its right edge at x 240.
		graphics.setClip(0, 0, 16, 16);
		graphics.drawImage(this.gameCanvas.borderImage, (0 - 16) * 2, 0, 20);
		graphics.setClip(224, 0, 16, 16);
		graphics.drawImage(this.gameCanvas.borderImage, 240, 0, 24);
		graphics.setClip(0, 304, 16, 16);
		graphics.drawImage(this.gameCanvas.borderImage, (0 - 16) * 2, 288, 20);
		graphics.setClip(224, 304, 16, 16);
		graphics.drawImage(this.gameCanvas.borderImage, 240, 331,
				40);
		// Restores the full-screen clip for the text drawn by callers.
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws four page labels 30 px apart, and marks the selected one the same way as the sound
	 * screen.
	 */
	private void drawHelp(Graphics graphics) {
		drawBackground(graphics);
		drawShadowText(graphics, 120, 20, "游  戏  帮  助", 3617525, 0xFFFFFF, 17);
		for (int i = 0; i < 4; i++) {
			if (selection == i) {
				graphics.setClip(74, 52 + (i * 30), 16, 11);
				graphics.drawImage(this.gameCanvas.borderImage, 74, (52 + (i * 30)) - 32, 20);
				graphics.setClip(0, 0, 240, 320);
			}
			this.helpSprite.drawFrame(graphics, 95, 50 + (i * 30), i);
		}
		this.gameCanvas.drawButtons(graphics, -1, 4);
	}

	/**
	 * Shows logo0 while the timer is above 40, logo1 while above 20, then the title image. Each
	 * logo is dropped after its phase, at 38 and at 18. Load steps run in timer order 55, 45, 38,
	 * 32, 25, 20, 18, 15, 12, 8, 6, 5, 2, so gameImage is loaded at 32, before the phase that
	 * draws it.
	 */
	private void drawSplash(Graphics graphics) {
		if (this.splashTimer > 40) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(this.logoImage0, 120, 160, 3);
		} else if (this.splashTimer > 20) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(this.logoImage1, 120, 160, 3);
		} else if (this.splashTimer > 0) {
			graphics.drawImage(this.gameImage, 120, 0, 17);
		}
		// Resources are loaded step by step while the splash counts down
		switch (this.splashTimer) {
		case 55:
			this.gameCanvas.loadHudImages();
			break;
		case 8:
			this.gameCanvas.loadImages();
			break;
		case 20:
			this.menuImage3 = new AnimSprite(this.gameCanvas
					.loadImage("/images/menu3.png"), 10, 10);
			this.menuButtons = new AnimSprite(this.gameCanvas
					.loadImage("/images/menu0.png"), 49, 14);
			break;
		case 5:
			this.gameCanvas.initPlayerSprite();
			this.gameCanvas.initGameObjects();
			break;
		case 12:
			this.helpSprite = new AnimSprite(this.gameCanvas
					.loadImage("/images/help.png"), 49, 14);
			this.scrollArrows = new AnimSprite(this.gameCanvas
					.loadImage("/images/scroll_arrows.png"), 9, 8);
			break;
		case 2:
			this.gameCanvas.playMusic("0");
			break;
		case 6:
			this.gameCanvas.loadGame(1, false);
			break;
		case 15:
			this.gameMenuSprite = new AnimSprite(this.gameCanvas
					.loadImage("/images/game_menu.png"), 33, 11);
			this.gameMenuBarSprite = new AnimSprite(this.gameCanvas
					.loadImage("/images/gamemenu.png"), 41, 15);
			break;
		case 18:
			if (this.logoImage1 != null) {
				this.logoImage1 = null;
			}
			this.gameCanvas.pauseMillis(40);
			break;
		case 38:
			if (this.logoImage0 != null) {
				this.logoImage0 = null;
			}
			break;
		case 25:
			this.menuImage1 = this.gameCanvas
					.loadImage("/images/menu1.png");
			break;
		case 32:
			this.gameImage = this.gameCanvas.loadImage("/images/game.png");
			break;
		case 45:
			this.gameCanvas.initData();
			break;
		}
		// The switch runs before each decrement and the timer only falls, so each listed step runs
		// exactly once. When the timer reaches 0, the title menu opens on entry 0.
		if (this.splashTimer > 0) {
			this.splashTimer--;
		}
		if (this.splashTimer == 0) {
			gameState = 0;
			selection = 0;
		}
	}

	/**
	 * Key -7 closes a dialog or backs out of a state. Keys 1 and 2 move the cursor up, and 5 and 6
	 * move it down.
	 */
	public void handleKey(int keyCode) {
		switch (keyCode) {
		case -7:
			// The about dialog returns to state 0 and the help dialog returns to the help list,
			// each with the saved entry.
			if (this.textShowing) {
				if (dialogType == 1) {
					gameState = 0;
					selection = savedSelection;
				} else if (dialogType == 2) {
					gameState = 3;
					selection = savedSelection;
				}
				dialogType = 0;
				GameCanvas.inDialog = false;
				if (gameState != 8) {
					this.gameCanvas.clearText();
					this.textShowing = false;
				}
				break;
			} else {
				switch (gameState) {
				case 9:
					selection = 0;
					if (soundOn) {
						this.gameCanvas.playMusic("0");
					}
					GameCanvas.gameState = 0;
					break;
				case 0:
					if (inGameMode) {
						gameState = 9;
						selection = 0;
					}
					break;
				case 1:
					// Leaving the sound screen applies the highlighted option: 0 turns sound on
					// and starts music, 1 turns it off and stops music.
					if (selection == 0) {
						soundOn = true;
						this.gameCanvas.playMusic("0");
					} else {
						soundOn = false;
						this.gameCanvas.stopMusic();
					}
					gameState = 0;
					selection = savedSelection;
					break;
				case 3:
					// Restores entry 3, the help entry in both menus.
					gameState = 0;
					selection = 3;
					break;
				case 5:
					gameState = 0;
					selection = savedSelection;
					break;
				}
				break;
			}
		case -6:
			if (gameState == 6) {
			   if (soundOn) {
				   this.gameCanvas.playMusic("0");
				}
				selection = 0;
				this.gameCanvas.showSoftKeysFlag = true;
				GameCanvas.gameState = 0;
				break;
			}
			// outside the pause screen this key acts as select
		case 8:
			selectEntry();
			break;
		case 1:
		case 2:
			moveCursor((byte) -1);
			break;
		case 5:
		case 6:
			moveCursor((byte) 1);
			break;
		}
	}

	/**
	 * Releases the title images; ensureImages reloads them.
	 */
	public void clearImages() {
		this.gameImage = null;
		this.menuImage1 = null;
		this.menuButtons = null;
	}

	/**
	 * Sets state -3, which paint skips, before setState(5) switches the canvas over.
	 */
	private void startGame() {
		MainScreen.inGameMode = true;
		gameState = -3;
		this.gameCanvas.setState((byte) 5);
	}

	/**
	 * Wraps selection within the current state's entry count. Adding the count before % keeps the
	 * result non-negative: 0 moved by -1 with 4 entries gives (0 - 1 + 4) % 4 = 3.
	 */
	private void moveCursor(byte direction) {
		if (this.textShowing) {
			this.gameCanvas.scrollText(direction);
			return;
		}
		int entryCount = 1;
		switch (gameState) {
		case 0:
			if (inGameMode) {
				selection = (byte) ((selection + direction + 6) % 6);
			} else {
				// loadGame(0, true) is checked on every title-menu move, so whether entry 1 is
				// reachable reflects its result at that moment.
				if (this.gameCanvas.loadGame(0, true)) {
					selection = (byte) ((selection + direction + 6) % 6);
				} else {
					selection = (byte) ((selection + direction + 6) % 6);

					// skip the "continue" entry when there is no saved game
					if (selection == 1 && direction == 1) {
						// For example, moving down from 0 lands on 1 and skips to 2, and moving up
						// from 2 lands on 1 and skips to 0.
						selection++;
					} else if (selection == 1 && direction == -1) {
						selection--;
					}
				}
			}
			return;
		case 1:
			entryCount = 2;
			break;
		case 3:
			entryCount = 4;
			break;
		case 9:
			this.flipIndicator = true;
			// Entry 0 returns to the in-game menu and entries 1 to 6 open the stats tabs.
			entryCount = 7;
			break;
		}
		// States with no case here keep entryCount = 1, so the selection is pinned at 0. The help
		// state wraps over the 4 entries that drawHelp draws.
		selection = (byte) ((selection + direction + entryCount) % entryCount);
	}
}
