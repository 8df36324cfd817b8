/*
 * Runs the game's main canvas: a worker thread calls updateState over and over, and each mode it
 * selects ends in waitFrame, which repaints synchronously and sleeps to pace the frame. In map
 * mode, direction keys become a pending action, loadTile checks the target cell, and the MapData
 * view scrolls four frames per tile while cell events go to QuestRunner. State 5 spreads the asset
 * loading for a map or a battle over ten countdown frames and draws a progress bar meanwhile.
 * Menu, shop and battle modes are handed to MainScreen, ShopScreen and BattleScreen, which share
 * many static fields with this class. Dialog text is wrapped and paged here, the HUD and soft keys
 * are drawn here, and progress is saved as a single RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 小游戏窗体
 */
public class GameCanvas extends Canvas implements Runnable, Constants {
    /**
     * Counts paints while the soft-key hint blinks; drawSoftKeys uses it for the blink phase and
     * resets it to 0 once it passes 100.
     */
    static int frameCounter;
    /**
     * Encounter data for the current map, taken from GameData.encounterTable by loadMapData;
     * updateMove starts a battle with it only when its length is above zero.
     */
    private int encounterCount;
    private byte[] encounters;
    static Image talkBackground;
    /**
     * Filled by loadTile from the cell the player is about to enter: tileFlag comes from
     * cellFlags, tileType from cellCounts and tileEvent from cellEvents. A nonzero tileType blocks
     * walking except on maps 6 and 12.
     */
    private byte tileType;
    /**
     * Paints left for the top-line message; showMessage sets it to 50 and drawMessage counts it
     * down.
     */
    public int messageTimer;
    /**
     * Frames left in the current one-tile walk. startWalk sets it to 4 and updateMove subtracts
     * one per frame, so a new direction is read only when it is back at 0.
     */
    public int moveSteps;
    public static QuestRunner questRunner;
    private byte tileEvent;
    private int entryCount;
    /**
     * Triples of (id, row, col) placed by id: entry k starts at index (k-1)*3, so the 42 bytes
     * hold ids 1 to 14. loadMapData rebuilds it for every map.
     */
    public static byte[] startPosition;
    public static GameData textData;
    static boolean soundEnabled = true;
    /**
     * Cleared by startTalk while it loads the dialog images, so keyPressed drops keys until the
     * first line has been set up.
     */
    static boolean inputEnabled = true;
    private AnimSprite buttonImage;
    /**
     * Two cell-kind values stored in the save record; when a loaded game finishes loading map 16
     * or map 4, one of them is written back into the cell of startPosition entry 2.
     */
    static byte[] savedFlags = new byte[]{0, 0};
    static int[] flagTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0};
    static int mapRows;
    private Image dimImage;
    /**
     * Direction of the walk in progress as a DIR_ value, or 0 when the player stands still.
     */
    public static int moveDirection;
    public static boolean inDialog = false;
    private int talkHeadIndex;
    public static BattleScreen battle;
    /**
     * Walking frames left before a random battle; updateMove counts it down and refills it.
     */
    private int stepCounter;
    public static boolean battleMode;
    public int lineHeight;
    public int linesPerPage;
    private AnimSprite fontImage;
    static Graphics screenGraphics;
    /**
     * Selects the mode for updateState, paint and handleKey: 0 map, 1 MainScreen, 2, 4 and 6
     * ShopScreen views, 3 battle, 5 loading.
     */
    public static byte gameState;
    /**
     * Last direction the player turned to. drawOverlay picks walk sequence facing-1 from it, and a
     * step on a plain tile starts only when the requested direction already equals it.
     */
    public int facing;
    /**
     * Id in startPosition where loadMapData puts the player. A value of 0 or below keeps the
     * current row and column, which is how a loaded save keeps its position.
     */
    public static int startSlot;
    public static int playerCol;
    /**
     * Tile coordinates. stepX changes playerRow for left and right, stepY changes playerCol for up
     * and down, and cells are indexed as row * mapColumns + col.
     */
    public static int playerRow;
    private AnimSprite playerSprite;
    private int targetRow;
    private int targetCol;
    /**
     * One row per Scene image: the first two values go to the AnimSprite constructor and the next
     * two to setOffset. Rows are picked by the ids in mapLayout[map][1].
     */
    static int[][] sceneTable = new int[][]{{40, 91, 15, 79, 4}, {40, 49, 15, 40, 5}, {40, 92, 15, 84, 12}, {40, 76, 15, 66, 8},
            {42, 104, 15, 96, 3}, {42, 93, 15, 83, 10}, {42, 108, 15, 98, 5}, {30, 30, 15, 22, 7},
            {40, 44, 15, 34, 13}, {40, 73, 15, 63, 4}, {40, 80, 15, 70, 6}, {40, 108, 15, 95, 5},
            {40, 61, 15, 51, 8}, {40, 32, 15, 22, 2}, {40, 125, 15, 113, 5}, {40, 80, 15, 70, 7},
            {40, 53, 15, 50, 12}};
    static int[] sceneFlags = new int[]{1, 1, 0, 0, 0, 1, 2, 1, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 1};
    /**
     * Same layout as sceneTable, for the "/images/00" object images named by the ids in
     * mapLayout[map][2].
     */
    static int[][] mapTable = new int[][]{{40, 80, 15, 70, 3}, {40, 40, 15, 30, 7}, {40, 67, 15, 57, 5}, {40, 100, 15, 90, 1},
            {40, 80, 15, 125, 14}, {24, 21, 8, 12, 3}};
    static int[] levelCounts = new int[]{1, 4, 5, 3, 3};
    public int scrollOffset;
    public static boolean blinkingHint;
    private boolean loadingFlag;
    public static boolean isMoving;
    /**
     * While true, tile triggers are skipped. Once the player stands still outside a dialog, each
     * map frame goes to QuestRunner.advanceQuest instead of to walking.
     */
    public static boolean inTransition;
    private boolean blinkToggle;
    private boolean talkActive;
    public static boolean dirty;
    /**
     * When true the map is frozen: paint shows the win image or a full-screen text page, and only
     * the fire key, through finishWin, leaves this mode. BattleScreen also sets it for the
     * length of a battle, so that AnimSprite advances the battle sprites' frames.
     */
    static boolean mapFrozen = false;
    public static boolean showSoftKeys;
    /**
     * Makes state 5 take the lighter path that rebuilds map sprites and the player without reading
     * the map file again.
     */
    static boolean spritesPending;
    public static boolean running = true;
    /**
     * Set after a kind-4 trigger on the standing cell has started. The next fire press tries kind
     * 4 again and clears the flag if that starts.
     */
    static boolean eventTriggered;
    /**
     * Set when a map finishes loading. It blocks the fire-key tile check until updateState has
     * counted just over 100 map frames.
     */
    static boolean waitingTurn;
    /**
     * Shows the destination name on the loading screen and calls QuestRunner.triggerAutoResults
     * during the load; the last loading frame clears it.
     */
    public static boolean travelMode;
    static boolean showSoftKeysFlag = true;
    public static boolean musicEnabled;
    /**
     * Freezes the state 5 countdown, so loading stays on its current slice.
     */
    public static boolean animationPaused;
    private boolean winShown;
    /**
     * Direction asked for by the held key, as a DIR_ value. keyReleased sends key 0, which clears
     * it, and every dialog paint clears it too.
     */
    private byte pendingAction;
    private int waitCounter;
    static AnimSprite levelDigits;
    /**
     * Loading countdown for state 5. setState sets it to 10, and each frame runs the slice for the
     * current value and then subtracts one, so slice 10 runs first and slice 0 ends the load.
     */
    private int transitionFrames;
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    public static final int TALK_Y = 270;
    public static final byte STATE_MENU = 1;
    public static MapData mapScene;
    private byte tileFlag;
    /**
     * For each map: [0] the map image numbers, [1] Scene ids (sceneTable rows) and [2] object ids
     * (mapTable rows). Loading puts [1][k] into MapData.sprites[2+k], [2][k] into sprites[8+k],
     * and the map images into sprites 0 and 1.
     */
    static int[][][] mapLayout = new int[][][]{{{0}, {0, 1, 8, 16}, {1, 5}}, {{0}, {0, 1, 8, 16}, {1, 5}}, {{0}, {0, 1, 5}, {5}},
            {{2}, {7, 5}, {5}}, {{2}, {7, 6}, {5}}, {{1}, {11, 8, 16}, {1, 5}}, {{1}, {11, 12, 8}, {0, 1, 5}},
            {{1}, {11, 8, 16}, {1, 5}}, {{2}, {6, 7}, {5}}, {{2}, {7, 5}, {5}}, {{2}, {6, 7, 16}, {5}},
            {{2}, {6, 7, 16}, {5}}, {{3}, {6, 7, 13}, {2, 5}}, {{3}, {6, 7, 5}, {2, 5}}, {{4, 5}, {14, 15}, {3, 5}},
            {{4}, {14, 1, 8, 16}, {1, 5}}, {{2}, {2, 3, 4, 6, 7, 16}, {4, 1, 5}}, {{1}, {10, 9, 8, 16}, {0, 1, 5}},
            {{1}, {10, 9, 8, 16}, {1, 5}}};
    static final int DIR_UP = 1;
    static final int DIR_DOWN = 2;
    static final int DIR_LEFT = 3;
    static final int DIR_RIGHT = 4;
    /**
     * Indexes mapLayout, the map file name and the GameData tables; QuestRunner always receives
     * currentMap + 1.
     */
    public static int currentMap = 0;
    static MainScreen menu;
    private GameMIDlet midlet;
    public static int gold = 0;
    public static byte previousState;
    private static Random random = new Random();
    private static final String RECORD_NAME = "GameRecord";
    private RecordStore recordStore;
    static int mapColumns;
    public static ShopScreen stats;
    public PaymentManager paymentManager;
    public static AnimSprite softKeyImage;
    static SoundPlayer musicPlayer;
    private String messageText;
    private String[] talkLines;
    private byte talkIndex;
    static Image hudImage;
    static Image borderImage;
    private AnimSprite talkHeadSprite;
    static Image panelImage;
    private Thread gameThread;
    private boolean paused;
    /**
     * Timestamps around each synchronous repaint, used by waitFrame to work out how long to sleep.
     */
    private long frameStartTime;
    private long frameEndTime;
    private long frameElapsed;
    /**
     * Wrapped lines for the dialog or the text page. advanceTalk removes a page from the front,
     * and drawLines draws from scrollOffset.
     */
    public Vector textLines;
    private Image winImage;
    private int winTimer;

    /**
     * Builds the text state first, because initText reads the font height and loads the soft-key
     * sprite, then starts in menu state 1. The game thread is started only after every field is
     * set, since updateState begins running at once.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.talkActive = false;
        this.blinkToggle = false;
        this.winShown = false;
        this.transitionFrames = 10;
        this.loadingFlag = false;
        this.paused = false;
        this.dimImage = null;
        setFullScreenMode(true);
        initText();
        menu = new MainScreen(this);
        this.facing = 0;
        this.winTimer = 0;
        this.messageTimer = 0;
        this.linesPerPage = 0;
        this.scrollOffset = 0;
        moveDirection = 0;
        this.moveSteps = 0;
        isMoving = false;
        gameState = 1;
        this.frameStartTime = 0L;
        this.frameEndTime = 0L;
        this.frameElapsed = 0L;
        this.midlet = midlet;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Looks at the tile in front of the player through loadTile, which may already fire a kind-1
     * trigger. When the player is idle and the tile is a blocking one with an event id, kind 1 is
     * asked for again.
     */
    private void checkTileEvent() {
        loadTile(this.facing);
        if (this.moveSteps == 0 && this.tileType > 0 && this.tileEvent > 0 && !inTransition) {
            questRunner.tryStartQuest(currentMap + 1, this.tileEvent, 1);
        }
    }

    /**
     * Switches the map mode to the win screen. paint draws win.png and finishes after 80 paints,
     * or sooner on fire after 20.
     */
    public void showWin() {
        this.winImage = loadImage("/images/win.png");
        this.winShown = true;
        mapFrozen = true;
    }

    /**
     * Draws button.png frames left and right at the bottom-left and bottom-right corners; a
     * negative index skips that side.
     */
    public void drawButtons(Graphics graphics, int left, int right) {
        if (left >= 0) {
            this.buttonImage.drawFrame(graphics, 2, 306, left);
        }
        if (right >= 0) {
            this.buttonImage.drawFrame(graphics, 213, 306, right);
        }
    }

    /**
     * One frame of the mode in gameState. Every branch ends in waitFrame except the quest branch
     * of state 0, which returns right after advanceQuest.
     */
    public void updateState() {
        switch (gameState) {
            case 0:
                // A transition in progress with the player idle and no dialog open: the quest
                // runner drives the scene, and walking input is not read.
                if (this.moveSteps == 0 && inTransition && !inDialog && !mapFrozen) {
                    questRunner.advanceQuest(QuestRunner.currentQuest);
                    return;
                }
                if (!inDialog && !mapFrozen) {
                    updateMove();
                }
                // Counts map frames after a load; after 101 of them waitingTurn clears, so at the
                // 100 ms pace the fire check stays blocked for about ten seconds.
                if (waitingTurn) {
                    if (this.waitCounter > 100) {
                        waitingTurn = false;
                        this.waitCounter = 0;
                    }
                    this.waitCounter++;
                }
                // Both branches pace map frames to at least 100 ms.
                if (isMoving) {
                    waitFrame(100, true);
                    return;
                }
                waitFrame(100, false);
                return;
            case 1:
                // MainScreen state 8 is the game-over picture set by setState. After more than 100
                // of its frames the menu images are restored and MainScreen goes back to its state
                // 0.
                if (MainScreen.gameState == 8 && MainScreen.frameCounter > 100) {
                    menu.ensureImages();
                    MainScreen.gameState = 0;
                    MainScreen.inGameMode = false;
                    menu.backImage = null;
                    MainScreen.frameCounter = 0;
                }
                waitFrame(50, false);
                return;
            case 3:
                battle.update();
                waitFrame(60, false);
                return;
            case 5:
                // Sprite-only reload. The countdown loads objects in slices 3 to 1, scenes in
                // slices 9 to 4 and map layers in slice 10, then slice 0 places the player and
                // returns to the map.
                if (spritesPending) {
                    switch (this.transitionFrames) {
                        case 0:
                            if (this.playerSprite == null) {
                                initPlayerSprite();
                            }
                            // Map 12 uses its own player anchor (117, 67); every other map uses
                            // (112, 76).
                            if (currentMap == 12) {
                                this.playerSprite.setPosition(117, 67);
                            } else {
                                this.playerSprite.setPosition(112, 76);
                            }
                            spritesPending = false;
                            gameState = 0;
                            break;
                        case 1:
                            // Example: on map 3, mapLayout[3][2] is {5}, so only slice 3 loads
                            // anything: /images/005.png, built with mapTable[5] values 24 and 21
                            // and offset (8, 12) into sprites[8].
                            if (mapLayout[currentMap][2].length > 2) {
                                MapData.sprites[10] = new AnimSprite(loadImage("/images/00" + mapLayout[currentMap][2][2] + ".png"), mapTable[mapLayout[currentMap][2][2]][0], mapTable[mapLayout[currentMap][2][2]][1]);
                                MapData.sprites[10].setOffset(mapTable[mapLayout[currentMap][2][2]][2], mapTable[mapLayout[currentMap][2][2]][3]);
                            }
                            break;
                        case 2:
                            if (mapLayout[currentMap][2].length > 1) {
                                MapData.sprites[9] = new AnimSprite(loadImage("/images/00" + mapLayout[currentMap][2][1] + ".png"), mapTable[mapLayout[currentMap][2][1]][0], mapTable[mapLayout[currentMap][2][1]][1]);
                                MapData.sprites[9].setOffset(mapTable[mapLayout[currentMap][2][1]][2], mapTable[mapLayout[currentMap][2][1]][3]);
                            }
                            break;
                        case 3:
                            if (mapLayout[currentMap][2].length > 0) {
                                MapData.sprites[8] = new AnimSprite(loadImage("/images/00" + mapLayout[currentMap][2][0] + ".png"), mapTable[mapLayout[currentMap][2][0]][0], mapTable[mapLayout[currentMap][2][0]][1]);
                                MapData.sprites[8].setOffset(mapTable[mapLayout[currentMap][2][0]][2], mapTable[mapLayout[currentMap][2][0]][3]);
                            }
                            break;
                        case 4:
                            if (mapLayout[currentMap][1].length > 4) {
                                MapData.sprites[6] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][4] + ".png"), sceneTable[mapLayout[currentMap][1][4]][0], sceneTable[mapLayout[currentMap][1][4]][1]);
                                MapData.sprites[6].setOffset(sceneTable[mapLayout[currentMap][1][4]][2], sceneTable[mapLayout[currentMap][1][4]][3]);
                            }
                            break;
                        case 5:
                            if (mapLayout[currentMap][1].length > 3) {
                                MapData.sprites[5] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][3] + ".png"), sceneTable[mapLayout[currentMap][1][3]][0], sceneTable[mapLayout[currentMap][1][3]][1]);
                                MapData.sprites[5].setOffset(sceneTable[mapLayout[currentMap][1][3]][2], sceneTable[mapLayout[currentMap][1][3]][3]);
                            }
                            break;
                        case 6:
                            if (mapLayout[currentMap][1].length > 2) {
                                MapData.sprites[4] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][2] + ".png"), sceneTable[mapLayout[currentMap][1][2]][0], sceneTable[mapLayout[currentMap][1][2]][1]);
                                MapData.sprites[4].setOffset(sceneTable[mapLayout[currentMap][1][2]][2], sceneTable[mapLayout[currentMap][1][2]][3]);
                            }
                            break;
                        case 7:
                            if (mapLayout[currentMap][1].length > 1) {
                                MapData.sprites[3] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][1] + ".png"), sceneTable[mapLayout[currentMap][1][1]][0], sceneTable[mapLayout[currentMap][1][1]][1]);
                                MapData.sprites[3].setOffset(sceneTable[mapLayout[currentMap][1][1]][2], sceneTable[mapLayout[currentMap][1][1]][3]);
                            }
                            break;
                        case 8:
                            if (mapLayout[currentMap][1].length > 5) {
                                MapData.sprites[7] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][5] + ".png"), sceneTable[mapLayout[currentMap][1][5]][0], sceneTable[mapLayout[currentMap][1][5]][1]);
                                MapData.sprites[7].setOffset(sceneTable[mapLayout[currentMap][1][5]][2], sceneTable[mapLayout[currentMap][1][5]][3]);
                            }
                            break;
                        case 9:
                            // Scene slot 0 and map layer 0 are loaded without a length check, so
                            // every mapLayout entry needs at least one id in [0] and [1].
                            MapData.sprites[2] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][0] + ".png"), sceneTable[mapLayout[currentMap][1][0]][0], sceneTable[mapLayout[currentMap][1][0]][1]);
                            MapData.sprites[2].setOffset(sceneTable[mapLayout[currentMap][1][0]][2], sceneTable[mapLayout[currentMap][1][0]][3]);
                            break;
                        case 10:
                            // Map layers get fixed sizes here, 40x21 for layer 0 and 40x32 for
                            // layer 1, instead of table values.
                            MapData.sprites[0] = new AnimSprite(loadImage("/images/map" + mapLayout[currentMap][0][0] + ".png"), 40, 21);
                            if (mapLayout[currentMap][0].length > 1) {
                                MapData.sprites[1] = new AnimSprite(loadImage("/images/map" + mapLayout[currentMap][0][1] + ".png"), 40, 32);
                                MapData.sprites[1].setOffset(0, 0);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (battleMode) {
                    // Battle loading. The countdown order matters: slice 10 drops the player and
                    // map sprites, slice 5 creates enemySprite before slice 4 gives it an image and
                    // slice 3 sets its offset, and slice 0 switches to battle state 3.
                    switch (this.transitionFrames) {
                        case 0:
                            battleMode = false;
                            gameState = 3;
                            break;
                        case 2:
                            battle.mapImage = loadImage("/images/fight_map.png");
                            break;
                        case 3:
                            // The horizontal offset is half the width in enemyOffsets; the
                            // vertical offset is the full height.
                            battle.enemySprite.setOffset(battle.enemyOffsets[battle.enemyIndex][0] / 2, battle.enemyOffsets[battle.enemyIndex][1]);
                            // Non-wild battles add monster.png as the boss label and a boss image
                            // with bossSheet set; wild ones use Enemy<index>.png.
                            if (!battle.isWild) {
                                battle.bossLabel = new AnimSprite(loadImage("/images/monster.png"), 49, 13);
                            }
                            BattleScreen.defeatEffect = new AnimSprite(loadImage("/images/Enemy_over.png"), 13, 29);
                            break;
                        case 4:
                            if (!battle.isWild) {
                                battle.bossSheet = true;
                                battle.enemySprite.setImage(loadImage("/images/boss" + BattleScreen.battleType + ".png"));
                                break;
                            }
                            battle.bossSheet = false;
                            battle.enemySprite.setImage(loadImage("/images/Enemy" + battle.enemyIndex + ".png"));
                            break;
                        case 5:
                            battle.enemySprite = new AnimSprite(battle.enemyOffsets[battle.enemyIndex][0], battle.enemyOffsets[battle.enemyIndex][1]);
                            battle.enemySprite.addSequence(battle.enemyFrames[battle.enemyIndex], (byte) 1);
                            break;
                        case 6:
                            // Effect sprites are loaded only for the learnedSkills entries that
                            // equal 1, so effectSprites slots 1 to 3 can stay null.
                            if (stats.learnedSkills[5] == 1) {
                                battle.effectSprites[3] = new AnimSprite(loadImage("/images/Sorcery4.png"), 63, 36);
                                battle.effectSprites[3].setOffset(31, 36);
                            }
                            break;
                        case 7:
                            if (stats.learnedSkills[2] == 1 || stats.learnedSkills[3] == 1) {
                                battle.effectSprites[1] = new AnimSprite(loadImage("/images/Sorcery2.png"), 18, 54);
                                battle.effectSprites[1].setOffset(9, 54);
                            }
                            if (stats.learnedSkills[4] == 1) {
                                battle.effectSprites[2] = new AnimSprite(loadImage("/images/Sorcery3.png"), 40, 40);
                                battle.effectSprites[2].setOffset(20, 40);
                            }
                            break;
                        case 8:
                            battle.fighterSprite = new AnimSprite(loadImage("/images/fight.png"), 31, 41);
                            battle.fighterSprite.setFrames(new byte[][]{new byte[]{0, 1, 2, 3, 4, 4, 5, 5}, new byte[]{3, 3, 4, 4, 4, 4, 4, 5}}, new byte[]{1, 2});
                            battle.fighterSprite.setOffset(15, 41);
                            break;
                        case 9:
                            BattleScreen.barImage = loadImage("/images/warmenu.png");
                            battle.effectSprites[0] = new AnimSprite(loadImage("/images/Sorcery1.png"), 43, 63);
                            battle.effectSprites[0].setOffset(21, 63);
                            break;
                        case 10:
                            this.playerSprite = null;
                            mapScene.clearSprites();
                            break;
                        default:
                            break;
                    }
                } else {
                    // Full map load. Slice 10 refreshes the menu images and clears the sprites,
                    // slices 9 to 4 load images, slice 3 reads the map, slice 2 makes the player,
                    // slice 1 positions things, and slice 0 hands control to the map with
                    // waitingTurn set.
                    switch (this.transitionFrames) {
                        case 0:
                            gameState = 0;
                            travelMode = false;
                            waitingTurn = true;
                            break;
                        case 1:
                            // The view starts at scrollX -6 and scrollY 0. startPosition and
                            // cellKinds are valid here only because slice 3 ran loadMap two frames
                            // earlier.
                            mapScene.scrollX = -6;
                            mapScene.scrollY = 0;
                            // The saved cell kinds are put back only when the load did not come
                            // from starting a new game.
                            if (!MainScreen.startingGame) {
                                if (currentMap == 16) {
                                    MapData.cellKinds[startPosition[4]][startPosition[5]] = savedFlags[0];
                                }
                                if (currentMap == 4) {
                                    MapData.cellKinds[startPosition[4]][startPosition[5]] = savedFlags[1];
                                }
                            }
                            mapScene.redrawBuffers();
                            if (currentMap != 12) {
                                this.playerSprite.setPosition(112, 76);
                                break;
                            } else {
                                this.playerSprite.setPosition(117, 67);
                                break;
                            }
                        case 2:
                            // During travel, QuestRunner.triggerAutoResults runs once the map has
                            // been read in slice 3.
                            if (travelMode) {
                                questRunner.triggerAutoResults();
                            }
                            if (this.playerSprite == null) {
                                initPlayerSprite();
                                break;
                            }
                            break;
                        case 3:
                            // Clears any step in progress before the cell arrays are replaced;
                            // loadMap also runs loadMapData, which may move the player to
                            // startSlot.
                            resetActions();
                            loadMap(currentMap);
                            mapScene.fillViewWindow();
                            break;
                        case 4:
                            // Slices 4 to 7 load two sprites each. For example, map 3 has scene
                            // ids {7, 5}: slice 8 loads Scene7 into sprites[2] and slice 7 loads
                            // Scene5 into sprites[3], using sceneTable rows 7 and 5.
                            if (mapLayout[currentMap][2].length > 1) {
                                MapData.sprites[9] = new AnimSprite(loadImage("/images/00" + mapLayout[currentMap][2][1] + ".png"), mapTable[mapLayout[currentMap][2][1]][0], mapTable[mapLayout[currentMap][2][1]][1]);
                                MapData.sprites[9].setOffset(mapTable[mapLayout[currentMap][2][1]][2], mapTable[mapLayout[currentMap][2][1]][3]);
                            }
                            if (mapLayout[currentMap][2].length > 2) {
                                MapData.sprites[10] = new AnimSprite(loadImage("/images/00" + mapLayout[currentMap][2][2] + ".png"), mapTable[mapLayout[currentMap][2][2]][0], mapTable[mapLayout[currentMap][2][2]][1]);
                                MapData.sprites[10].setOffset(mapTable[mapLayout[currentMap][2][2]][2], mapTable[mapLayout[currentMap][2][2]][3]);
                                break;
                            }
                            break;
                        case 5:
                            if (mapLayout[currentMap][1].length > 4) {
                                MapData.sprites[6] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][4] + ".png"), sceneTable[mapLayout[currentMap][1][4]][0], sceneTable[mapLayout[currentMap][1][4]][1]);
                                MapData.sprites[6].setOffset(sceneTable[mapLayout[currentMap][1][4]][2], sceneTable[mapLayout[currentMap][1][4]][3]);
                            }
                            if (mapLayout[currentMap][2].length > 0) {
                                MapData.sprites[8] = new AnimSprite(loadImage("/images/00" + mapLayout[currentMap][2][0] + ".png"), mapTable[mapLayout[currentMap][2][0]][0], mapTable[mapLayout[currentMap][2][0]][1]);
                                MapData.sprites[8].setOffset(mapTable[mapLayout[currentMap][2][0]][2], mapTable[mapLayout[currentMap][2][0]][3]);
                                break;
                            }
                            break;
                        case 6:
                            if (mapLayout[currentMap][1].length > 2) {
                                MapData.sprites[4] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][2] + ".png"), sceneTable[mapLayout[currentMap][1][2]][0], sceneTable[mapLayout[currentMap][1][2]][1]);
                                MapData.sprites[4].setOffset(sceneTable[mapLayout[currentMap][1][2]][2], sceneTable[mapLayout[currentMap][1][2]][3]);
                            }
                            if (mapLayout[currentMap][1].length > 3) {
                                MapData.sprites[5] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][3] + ".png"), sceneTable[mapLayout[currentMap][1][3]][0], sceneTable[mapLayout[currentMap][1][3]][1]);
                                MapData.sprites[5].setOffset(sceneTable[mapLayout[currentMap][1][3]][2], sceneTable[mapLayout[currentMap][1][3]][3]);
                                break;
                            }
                            break;
                        case 7:
                            if (mapLayout[currentMap][1].length > 5) {
                                MapData.sprites[7] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][5] + ".png"), sceneTable[mapLayout[currentMap][1][5]][0], sceneTable[mapLayout[currentMap][1][5]][1]);
                                MapData.sprites[7].setOffset(sceneTable[mapLayout[currentMap][1][5]][2], sceneTable[mapLayout[currentMap][1][5]][3]);
                            }
                            if (mapLayout[currentMap][1].length > 1) {
                                MapData.sprites[3] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][1] + ".png"), sceneTable[mapLayout[currentMap][1][1]][0], sceneTable[mapLayout[currentMap][1][1]][1]);
                                MapData.sprites[3].setOffset(sceneTable[mapLayout[currentMap][1][1]][2], sceneTable[mapLayout[currentMap][1][1]][3]);
                                break;
                            }
                            break;
                        case 8:
                            MapData.sprites[2] = new AnimSprite(loadImage("/images/Scene" + mapLayout[currentMap][1][0] + ".png"), sceneTable[mapLayout[currentMap][1][0]][0], sceneTable[mapLayout[currentMap][1][0]][1]);
                            MapData.sprites[2].setOffset(sceneTable[mapLayout[currentMap][1][0]][2], sceneTable[mapLayout[currentMap][1][0]][3]);
                            break;
                        case 9:
                            MapData.sprites[0] = new AnimSprite(loadImage("/images/map" + mapLayout[currentMap][0][0] + ".png"), 40, 21);
                            if (mapLayout[currentMap][0].length > 1) {
                                MapData.sprites[1] = new AnimSprite(loadImage("/images/map" + mapLayout[currentMap][0][1] + ".png"), 40, 32);
                                MapData.sprites[1].setOffset(0, 0);
                                break;
                            }
                            break;
                        case 10:
                            menu.clearImages();
                            mapScene.clearSprites();
                            break;
                        default:
                            break;
                    }
                }
                // The countdown stops at 0, so slice 0 runs again every frame until gameState
                // changes, and it is held while animationPaused is set.
                if (!animationPaused && this.transitionFrames > 0) {
                    this.transitionFrames--;
                }
                waitFrame(30, false);
                return;
            default:
                waitFrame(30, false);
                return;
        }
    }

    /**
     * Turns the player and scrolls one frame toward dir. Every direction shifts the view on both
     * axes, 4 pixels across and 2 down or up per frame, and only the row or the column changes
     * when the boundary is reached.
     */
    private void setDirection(int dir) {
        this.facing = dir;
        switch (dir) {
            case 1:
                scrollMap(2, -1, 0, -1);
                return;
            case 2:
                scrollMap(-2, 1, 0, 1);
                return;
            case 3:
                scrollMap(-2, -1, -1, 0);
                return;
            case 4:
                scrollMap(2, 1, 1, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Empties the text buffer and also leaves the frozen text-page mode.
     */
    public void clearText() {
        this.textLines.removeAllElements();
        mapFrozen = false;
    }

    /**
     * Reads /data/map<n>.map: one byte for rows, one for columns, then per cell the bytes flag,
     * count and kind. Event ids start at zero and are filled in afterwards by loadMapData.
     */
    private void loadMap(int map) {
        try {
            InputStream is = getClass().getResourceAsStream("/data/map" + map + ".map");
            // The byte cast turns header values of 128 or more into negative sizes.
            mapRows = (byte) is.read();
            mapColumns = (byte) is.read();
            MapData.cellFlags = null;
            MapData.cellKinds = null;
            MapData.cellCounts = null;
            MapData.cellEvents = null;
            MapData.cellFlags = new byte[mapRows][mapColumns];
            MapData.cellKinds = new byte[mapRows][mapColumns];
            MapData.cellCounts = new byte[mapRows][mapColumns];
            MapData.cellEvents = new byte[mapRows][mapColumns];
            // columns are stored in reverse order in the map file
            for (int i = 0; i < mapRows; i++) {
                for (int i2 = mapColumns; i2 > 0; i2--) {
                    int i3 = i2 - 1;
                    // The byte order inside a cell is flag, count, kind; changing it would shift
                    // every following cell.
                    MapData.cellFlags[i][i3] = (byte) is.read();
                    MapData.cellCounts[i][i3] = (byte) is.read();
                    MapData.cellKinds[i][i3] = (byte) is.read();
                    MapData.cellEvents[i][i3] = 0;
                }
            }
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Runs after the cell arrays exist, because it writes event ids into cellEvents.
        loadMapData(map);
    }

    /**
     * One map frame of player movement: triggers on the standing cell, then turning or starting a
     * step from pendingAction, then one scroll frame, and finally clean-up when the step ends.
     */
    private void updateMove() {
        // Input and standing-cell triggers are checked only between steps. The non-short-circuit
        // OR evaluates both comparisons.
        if (this.moveSteps == 4 | (this.moveSteps == 0)) {
            // A kind-3 trigger that starts on the current cell stops this frame before any
            // movement. Kind 4 is tried only once until the fire key handles it.
            if (MapData.getCellEvent(playerRow * mapColumns + playerCol) > 0) {
                if (questRunner.tryStartQuest((currentMap + 1), MapData.getCellEvent(playerRow * mapColumns + playerCol), 3)) {
                    return;
                }
                if (!eventTriggered && questRunner.tryStartQuest((currentMap + 1), MapData.getCellEvent(playerRow * mapColumns + playerCol), 4)) {
                    eventTriggered = true;
                }
            }
            if (this.pendingAction != 0) {
                moveDirection = this.pendingAction;
                loadTile(moveDirection);
                // A blocking tile is passable only on map 6 for tileType 6 to 13 and on map 12 for
                // tileType 13; both also move the sprite to the (117, 67) anchor.
                if (this.tileType != 0) {
                    switch (currentMap) {
                        case 6:
                            if (this.tileType <= 5 || this.tileType >= 14) {
                                isMoving = false;
                            } else {
                                this.playerSprite.setPosition(117, 67);
                                startWalk();
                            }
                            break;
                        case 12:
                            if (this.tileType == 13) {
                                this.playerSprite.setPosition(117, 67);
                                startWalk();
                            } else {
                                isMoving = false;
                            }
                            break;
                        default:
                            isMoving = false;
                            break;
                    }
                } else if (this.tileFlag <= 0 || moveDirection != this.facing) {
                    isMoving = false;
                } else {
                    this.playerSprite.setPosition(112, 76);
                    startWalk();
                }
                this.facing = moveDirection;
            }
        }
        // One scroll frame per call, so a step takes four frames.
        if (isMoving) {
            setDirection(moveDirection);
            this.stepCounter--;
            this.moveSteps--;
            // The counter starts at 0, so the first walking frame takes it to -1 and it is
            // refilled. After that a battle begins when it reaches exactly 0.
            if (this.stepCounter == 0 && this.encounterCount > 0) {
                battle.start(this.encounters, true, (byte) 0);
            }
            if (this.stepCounter < 0) {
                // randomRange(100, 200) / 4 gives 25 to 50 frames; at four frames a tile that is
                // about 6 to 12 tiles of walking between battles.
                this.stepCounter = randomRange(100, 200) / 4;
            }
        }
        // The step has ended: the sprite returns to its standing frame and the overlay is shown
        // again.
        if (this.moveSteps == 0) {
            this.playerSprite.setFrameTick(0);
            moveDirection = 0;
            isMoving = false;
            MapData.showOverlay = true;
            // After a battle the held direction is dropped, so the player does not walk on without
            // a new key press.
            if (BattleScreen.isCleaned) {
                BattleScreen.isCleaned = false;
                this.pendingAction = 0;
            }
        }
    }

    /**
     * Scripted walk that blocks the caller: it scrolls in groups of four 30 ms frames, first along
     * columns and then along rows, until playerCol and playerRow equal the target. The loops rely
     * on scrollMap updating those coordinates at the scroll boundary.
     */
    public void moveTo(int targetRow, int targetCol) {
        isMoving = true;
        MapData.showOverlay = false;
        while (targetCol < playerCol) {
            for (int i = 4; i > 0; i--) {
                setDirection(DIR_UP);
                waitFrame(30, true);
            }
        }
        while (targetCol > playerCol) {
            for (int i = 4; i > 0; i--) {
                setDirection(DIR_DOWN);
                waitFrame(30, true);
            }
        }
        while (targetRow < playerRow) {
            for (int i = 4; i > 0; i--) {
                setDirection(DIR_LEFT);
                waitFrame(30, true);
            }
        }
        while (targetRow > playerRow) {
            for (int i = 4; i > 0; i--) {
                setDirection(DIR_RIGHT);
                waitFrame(30, true);
            }
        }
        this.moveSteps = 0;
        isMoving = false;
        MapData.showOverlay = true;
    }

    /**
     * Fire or the advance keys call this. With more than a page buffered, one page is removed from
     * the front; otherwise the next dialog line is wrapped and shown. After the last line the
     * dialog closes. For example, 5 lines at 2 per page show 2, then 2, then 1 before the next
     * line.
     */
    private void advanceTalk() {
        if (inDialog) {
            if (this.textLines.size() > this.linesPerPage) {
                for (int i = 0; i < this.linesPerPage; i++) {
                    this.textLines.removeElementAt(0);
                }
                return;
            }
            clearText();
        }
        if (this.talkIndex < this.talkLines.length) {
            String str = this.talkLines[this.talkIndex];
            // Each dialog line starts with a two-digit portrait number: "00" draws the HUD
            // portrait, and any other n draws talkHead frame n-1. The rest is wrapped to 185
            // pixels, two lines per page.
            this.talkHeadIndex = Integer.parseInt(str.substring(0, 2));
            showTalk(str.substring(2, str.length()), 185, 2);
            this.talkIndex = (byte) (this.talkIndex + 1);
            return;
        }
        this.talkActive = false;
        inDialog = false;
        this.talkHeadSprite = null;
        talkBackground = null;
        this.talkIndex = 0;
        clearText();
    }

    /**
     * Solid panel behind the text area, with two nested outlines inset by one and two pixels.
     */
    public void drawPanel(Graphics graphics) {
        graphics.setColor(34047);
        graphics.fillRect(0, TALK_Y, SCREEN_WIDTH, 48);
        graphics.setColor(3425879);
        graphics.drawRect(1, 273, 238, 46);
        graphics.setColor(3775994);
        graphics.drawRect(2, 274, 236, 44);
    }

    /**
     * New-game defaults: tile (8, 8) on map 0 and startSlot 3, so the first loadMapData moves the
     * player to startPosition entry 3. The quest tables, shop data and battle data are reset with
     * it.
     */
    public void resetGame() {
        gold = 0;
        this.pendingAction = 0;
        playerCol = 8;
        playerRow = 8;
        currentMap = 0;
        startSlot = 3;
        questRunner.resetQuests();
        stats.resetData();
        battle.reset();
        this.loadingFlag = false;
        dirty = true;
    }

    /**
     * Works out the cell one step in direction dir and caches its flag, count and event id.
     */
    private void loadTile(int dir) {
        this.targetRow = playerRow + stepX(dir);
        this.targetCol = playerCol + stepY(dir);
        // Outside the map: movement is cleared and a kind-2 trigger is tried for the cell the
        // player is standing on, unless a transition is running.
        if (this.targetRow < 0 || this.targetRow >= mapRows || this.targetCol < 0 || this.targetCol >= mapColumns) {
            resetActions();
            if (MapData.getCellEvent(playerRow * mapColumns + playerCol) > 0) {
                if (!inTransition) {
                    questRunner.tryStartQuest((currentMap + 1), MapData.getCellEvent(playerRow * mapColumns + playerCol), 2);
                }
                return;
            }
            return;
        }
        this.tileFlag = MapData.getCellFlag(this.targetRow * mapColumns + this.targetCol);
        this.tileType = MapData.getCellCount(this.targetRow * mapColumns + this.targetCol);
        this.tileEvent = MapData.getCellEvent(this.targetRow * mapColumns + this.targetCol);
        // Walking up to a blocking tile that has an event id fires its kind-1 trigger right away.
        if (this.tileEvent > 0 && this.tileType != 0 && !inTransition) {
            questRunner.tryStartQuest((currentMap + 1), this.tileEvent, 1);
        }
    }

    /**
     * Digit keys 0 to 9, both soft keys, 8, # and * keep their raw codes; every other key is
     * turned into its Canvas game action.
     */
    int mapKeyCode(int keyCode) {
        if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != KEY_SOFT_RIGHT && keyCode != KEY_SOFT_LEFT && keyCode != 8 && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR) {
            keyCode = getGameAction(keyCode);
        }
        return keyCode;
    }

    /**
     * Returns null if the image cannot be read, and callers pass the result on without a check.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Draws the map HUD from talk.png and talk1.png cut-outs, with every piece clipped and the
     * clip reset to full screen at the end.
     */
    void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(panelImage, 0, TALK_Y, 20);
        graphics.setClip(9, 281, 32, 30);
        graphics.drawImage(hudImage, 9, 281, 20);
        graphics.setClip(43, 291, 18, 22);
        graphics.drawImage(hudImage, 10, 291, 20);
        // Level digits, drawn with the small level.png strip.
        drawNumber(graphics, BattleScreen.level, 48, 301, 2, 0, false);
        // Bar frames: rows at y 278, 292 and 306; the first two rows have 10 segments of 8 pixels
        // and the third has 16. The first segment of each row comes from a different source
        // column.
        for (int i2 = 0; i2 < 3; i2++) {
            for (int i3 = 0; i3 < (i2 == 2 ? 16 : 10); i3++) {
                graphics.setClip((i3 * 8) + 75, (i2 * 14) + 278, 9, 7);
                if (i3 == 0) {
                    graphics.drawImage(hudImage, 51, ((i2 * 14) + 278) - 30, 20);
                } else {
                    graphics.drawImage(hudImage, (((i3 * 8) + 75) - 25), ((i2 * 14) + 278) - 30, 20);
                }
            }
        }
        // Bars are painted one pixel column at a time through a 1x5 clip. The first two rows have
        // 79 columns at 100 percent; for example, 50 percent gives 50 * 79 / 100 = 39 columns. The
        // experience bar uses 127.
        for (int i4 = 0; i4 < ((battle.getStatPercent(0) * 79) / 100); i4++) {
            graphics.setClip(76 + i4, 279, 1, 5);
            graphics.drawImage(hudImage, 76 + i4, 248, 20);
        }
        for (int i5 = 0; i5 < ((battle.getStatPercent(1) * 79) / 100); i5++) {
            graphics.setClip(76 + i5, 293, 1, 5);
            graphics.drawImage(hudImage, (76 + i5) - 8, 262, 20);
        }
        for (int i6 = 0; i6 < ((battle.getExpPercent() * 127) / 100); i6++) {
            graphics.setClip(76 + i6, 307, 1, 5);
            graphics.drawImage(hudImage, (76 + i6) - 16, 276, 20);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Paints the dialog box: borders, background, portrait, text and a blinking arrow.
     */
    void drawTalk(Graphics graphics) {
        drawBorders(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(talkBackground, 0, TALK_Y, 20);
        if (this.talkHeadIndex == 0) {
            graphics.setClip(6, 277, 23, 22);
            graphics.drawImage(hudImage, 6, 277, 20);
        } else {
            this.talkHeadSprite.drawFrame(graphics, 7, 278, this.talkHeadIndex - 1);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawLines(graphics, 37, 275);
        // The arrow moves one pixel up and down on alternate paints.
        if (this.blinkToggle) {
            menu.scrollArrows.drawFrame(graphics, 220, 307, 1);
        } else {
            menu.scrollArrows.drawFrame(graphics, 220, 308, 1);
        }
        this.blinkToggle = !this.blinkToggle;
        // Clearing this on every dialog paint stops a direction pressed during the dialog from
        // starting a step afterwards.
        this.pendingAction = 0;
    }

    /**
     * Draws number value at (x, y). With useFont set, it uses fonts.png, where style picks a
     * block of 11 frames (digits 0 to 9 at offsets 0 to 9, the padding glyph at offset 10),
     * left-padded to width glyphs, 8 pixels per glyph. Without useFont, it uses the level.png
     * strip.
     */
    public void drawNumber(Graphics graphics, int value, int x, int y, int width, int style, boolean useFont) {
        if (useFont) {
            String string = String.valueOf(Math.abs(value));
            // Example: value=7, width=3 and style=0 draw padding frame 10 at x and x+8, then digit
            // frame 7 at x+16. Only the absolute value is drawn.
            if (string.length() < (value < 0 ? width - 1 : width)) {
                for (int i = 0; i < (width - string.length()); i++) {
                    fontImage.drawFrame(graphics, x, y, 10 + (style * 11));
                    x += 8;
                }
            }
            for (int i = 0; i < string.length(); i++) {
                fontImage.drawFrame(graphics, x + (i * 8), y, string.charAt(i) - '0' + (style * 11));
            }
            return;
        }
        // The level strip holds 1 to 9 at frames 0 to 8 and 0 at frame 9. For example, 20 draws
        // frame 1 and then frame 9 at x+4, and a single digit such as 7 draws frame 6 moved 2
        // pixels right.
        if (value >= 10) {
            levelDigits.drawFrame(graphics, x, y, (value / 10) - 1);
            if (value % 10 == 0) {
                levelDigits.drawFrame(graphics, x + 4, y, 9);
            } else {
                levelDigits.drawFrame(graphics, x + 4, y, (value % 10) - 1);
            }
        } else {
            levelDigits.drawFrame(graphics, x + 2, y, value - 1);
        }
    }

    public void drawTextBlock(Graphics graphics, int x, int y, boolean hasPortrait) {
        drawLines(graphics, x, y);
    }

    /**
     * Map frame in layer order: the map, then the player and overlay, then the HUD, then the
     * location strip for the current map.
     */
    public void drawFrame(Graphics g) {
        mapScene.paint(g);
        drawOverlay(g);
        drawHud(g);
        drawPlaceName(g, currentMap, 170, 288);
    }

    /**
     * Counts the message down once per paint and drops the text when it reaches 0. paint calls
     * this only outside dialogs.
     */
    private void drawMessage(Graphics graphics) {
        if (this.messageTimer > 0) {
            if (this.messageText != null) {
                graphics.setColor(10804312);
                graphics.drawString(this.messageText, SCREEN_WIDTH / 2, 1, 17);
            }
            this.messageTimer--;
            if (this.messageTimer == 0) {
                this.messageText = null;
            }
        }
    }

    void drawLines(Graphics graphics, int x, int y) {
        graphics.setFont(fontMedium);
        graphics.setColor(255, 255, 255);
        for (int i3 = this.scrollOffset; i3 < (this.textLines.size() - this.scrollOffset >= this.linesPerPage ? this.linesPerPage + this.scrollOffset : this.textLines.size()); i3++) {
            graphics.drawString((String) this.textLines.elementAt(i3), x + 6, y + ((this.lineHeight + 1) * (i3 - this.scrollOffset)), 0);
        }
    }

    /**
     * Tiles talk2.png over two rows of ten 26-pixel cells at y 270 and 294; the end cells use
     * corner cut-outs. Four 16x16 corners are then drawn on top.
     */
    void drawBorders(Graphics graphics) {
        for (int i = 0; i < 2; i++) {
            for (int i2 = 0; i2 < 10; i2++) {
                if (i == 0 && i2 == 0) {
                    graphics.setClip(0, TALK_Y, 26, 26);
                    graphics.drawImage(borderImage, 0, TALK_Y, 20);
                } else if (i == 0 && i2 == 9) {
                    graphics.setClip(214, TALK_Y, 26, 26);
                    graphics.drawImage(borderImage, SCREEN_WIDTH - 32, TALK_Y, 20);
                } else if (i == 1 && i2 == 0) {
                    graphics.setClip(0, 294, 26, 26);
                    graphics.drawImage(borderImage, 0, 288, 20);
                } else if (i == 1 && i2 == 9) {
                    graphics.setClip(214, 294, 26, 26);
                    graphics.drawImage(borderImage, SCREEN_WIDTH - 32, 288, 20);
                } else if (i == 0) {
                    graphics.setClip(i2 * 26, TALK_Y, 26, 26);
                    graphics.drawImage(borderImage, (i2 * 26) - 3, TALK_Y, 20);
                } else if (i == 1) {
                    graphics.setClip(i2 * 26, 294, 26, 26);
                    graphics.drawImage(borderImage, (i2 * 26) - 3, 288, 20);
                }
            }
        }
        graphics.setClip(0, TALK_Y, 16, 16);
        graphics.drawImage(borderImage, -32, TALK_Y, 20);
        graphics.setClip(224, TALK_Y, 16, 16);
        // Anchor 24 is TOP|RIGHT and anchor 40 is BOTTOM|RIGHT, so these corners are placed from
        // the right edge of the image.
        graphics.drawImage(borderImage, 240, TALK_Y, 24);
        graphics.setClip(0, 304, 16, 16);
        graphics.drawImage(borderImage, -32, 288, 20);
        graphics.setClip(224, 304, 16, 16);
        graphics.drawImage(borderImage, SCREEN_WIDTH, 331, 40);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Black full-screen page with each buffered line centred horizontally and 20 pixels apart,
     * starting at y 70.
     */
    private void drawTextPage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(16777215);
        for (int i = 0; i < this.textLines.size(); i++) {
            graphics.drawString((String) this.textLines.elementAt(i), SCREEN_WIDTH / 2, 70 + (i * 20), 17);
        }
    }

    /**
     * Facing values 1 to 4 choose walk sequences 0 to 3; facing 0 keeps the current sequence.
     */
    private void drawOverlay(Graphics graphics) {
        if (this.facing > 0 && this.facing < 5) {
            this.playerSprite.setSequence(this.facing - 1);
        }
        this.playerSprite.paint(graphics);
        mapScene.drawForeground(graphics);
    }

    /**
     * Loading screen. The bar grows with the countdown: level 7 of max 10 gives (10 - 7) * 100 /
     * 10 = 30 pixels from x 70.
     */
    private void drawLoading(Graphics graphics, int level, int max, boolean drawBorder) {
        if (drawBorder) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        graphics.setColor(15009017);
        if (travelMode) {
            graphics.drawString("前往 “" + GameData.locationNames[currentMap] + "”", SCREEN_WIDTH / 2, 60, 17);
        }
        graphics.drawString("载入中....", SCREEN_WIDTH / 2, 90, 17);
        graphics.setColor(33535);
        graphics.drawRect(69, 129, 102, 5);
        graphics.setColor(16742400);
        graphics.drawLine(70, 132, 70 + (((max - level) * 100) / max), 132);
        graphics.setColor(16760832);
        graphics.drawLine(70, 131, 70 + (((max - level) * 100) / max), 131);
        graphics.setColor(8272897);
        graphics.drawRect(70, 130, ((max - level) * 100) / max, 3);
    }

    /**
     * Draws the location strip at (x, y) for map index 0 to 18. A 39x13 clip, and for most maps a
     * second 26x13 or 13x13 clip beside it, shows a chosen 13-pixel band of diming.png; the draw
     * offsets select the source band. Index 1, for example, shows source (0, 0) on the left and
     * (0, 52) on the right.
     */
    private void drawPlaceName(Graphics graphics, int index, int x, int y) {
        switch (index) {
            case 0:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y, 20);
                break;
            case 1:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, x + 39, y - 52, 20);
                break;
            case 2:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, x + 39, y - 65, 20);
                break;
            case 3:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 13, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, x + 39, y - 65, 20);
                break;
            case 4:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 13, 20);
                break;
            case 5:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 13, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, (x + 39) - 26, y - 52, 20);
                break;
            case 6:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 13, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, (x + 39) - 26, y - 65, 20);
                break;
            case 7:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 13, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, (x + 39) - 52, y - 52, 20);
                break;
            case 8:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 26, 20);
                graphics.setClip(x + 39, y, 13, 13);
                graphics.drawImage(this.dimImage, (x + 39) - 39, y - 39, 20);
                break;
            case 9:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 26, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, x + 39, y - 65, 20);
                break;
            case 10:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 26, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, (x + 39) - 52, y - 52, 20);
                break;
            case 11:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 26, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, (x + 39) - 52, y - 39, 20);
                break;
            case 12:
                graphics.setClip(x, y, 52, 13);
                graphics.drawImage(this.dimImage, x, y - 39, 20);
                break;
            case 13:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 39, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, x + 39, y - 65, 20);
                break;
            case 14:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 39, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, (x + 39) - 52, y - 65, 20);
                break;
            case 15:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x, y - 39, 20);
                graphics.setClip(x + 39, y, 26, 13);
                graphics.drawImage(this.dimImage, (x + 39) - 52, y - 52, 20);
                break;
            case 16:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x - 39, y, 20);
                break;
            case 17:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x - 39, y - 13, 20);
                break;
            case 18:
                graphics.setClip(x, y, 39, 13);
                graphics.drawImage(this.dimImage, x - 39, y - 26, 20);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * The left soft-key icon is always drawn; the right one is drawn unless a hint, loading or the
     * flag hides it.
     */
    void drawSoftKeys(Graphics graphics) {
        if (!blinkingHint && !this.loadingFlag && showSoftKeysFlag) {
            softKeyImage.drawFrame(graphics, 226, 308, 0);
        }
        softKeyImage.drawFrame(graphics, 2, 308, 3);
        // The hint shows for 10 paints and hides for 10, alternating, and stops after more than
        // 100 paints.
        if (blinkingHint) {
            if ((frameCounter / 10) % 2 == 0) {
                softKeyImage.drawFrame(graphics, 226, 308, 0);
            }
            frameCounter++;
            if (frameCounter > 100) {
                blinkingHint = false;
                frameCounter = 0;
            }
        }
    }

    /**
     * Creates the text tables and the map scene, which the map and loading states need.
     */
    public void initData() {
        textData = new GameData();
        mapScene = new MapData(this);
    }

    /**
     * Stops music and sets both loop flags, so the run loop ends.
     */
    public void exitGame() {
        stopMusic();
        pauseMillis(40);
        this.paused = true;
        running = false;
    }

    /**
     * Starts a four-frame step and hides the map overlay while walking.
     */
    private void startWalk() {
        isMoving = true;
        MapData.showOverlay = false;
        this.moveSteps = 4;
        dirty = true;
    }

    /**
     * Horizontal tile step, applied to rows: -1 for DIR_LEFT, +1 for DIR_RIGHT, 0 otherwise.
     */
    private int stepX(int direction) {
        if (direction == 3) {
            return -1;
        }
        return direction == 4 ? 1 : 0;
    }

    /**
     * Vertical tile step, applied to columns: -1 for DIR_UP, +1 for DIR_DOWN, 0 otherwise.
     */
    private int stepY(int direction) {
        if (direction == 1) {
            return -1;
        }
        return direction == DIR_DOWN ? 1 : 0;
    }

    /**
     * Pausing stops the inner update loop in run until showNotify.
     */
    protected void hideNotify() {
        this.paused = true;
    }

    /**
     * Reads a record in the order buildSaveData writes it. Without applyToGame, only the three
     * purchase flags at the start are read. The array lengths must match those used when saving,
     * or every later field shifts.
     */
    private void loadSaveData(byte[] record, boolean applyToGame) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        if (dis.readByte() == 1) {
            ShopScreen.nextScenePurchased = true;
        } else {
            ShopScreen.nextScenePurchased = false;
        }
        if (dis.readByte() == 1) {
            ShopScreen.fullGamePurchased = true;
        } else {
            ShopScreen.fullGamePurchased = false;
        }
        if (dis.readByte() == 1) {
            ShopScreen.doubleExpActive = true;
        } else {
            ShopScreen.doubleExpActive = false;
        }
        if (applyToGame) {
            playerRow = dis.readInt();
            playerCol = dis.readInt();
            currentMap = dis.readInt();
            gold = dis.readInt();
            BattleScreen.exp = dis.readInt();
            BattleScreen.level = dis.readByte();
            ShopScreen.storyIndex = dis.readByte();
            if (dis.readByte() == 1) {
                MainScreen.soundOn = true;
            } else {
                MainScreen.soundOn = false;
            }
            for (int i = 0; i < battle.playerStats.length; i++) {
                battle.playerStats[i] = dis.readInt();
            }
            for (int i2 = 0; i2 < stats.itemCounts.length; i2++) {
                stats.itemCounts[i2] = dis.readInt();
            }
            for (int i3 = 0; i3 < stats.equippedSlots.length; i3++) {
                stats.equippedSlots[i3] = dis.readInt();
            }
            // Quest flags are stored as raw bytes, exactly QuestRunner.flags.length of them.
            dis.read(QuestRunner.flags);
            for (int i4 = 0; i4 < stats.learnedSkills.length; i4++) {
                stats.learnedSkills[i4] = dis.readInt();
            }
            savedFlags[0] = dis.readByte();
            savedFlags[1] = dis.readByte();
            // A negative startSlot makes loadMapData keep the saved row and column instead of
            // moving to a start entry.
            startSlot = -1;
        }
        bais.close();
        dis.close();
    }

    /**
     * Cancels any step in progress and forgets the cached target tile and the pending direction.
     */
    public void resetActions() {
        this.moveSteps = 0;
        isMoving = false;
        this.tileFlag = 0;
        this.tileType = 0;
        this.tileEvent = 0;
        this.pendingAction = 0;
    }

    /**
     * Routes a game-action key by mode. In map mode, dialog keys come first, then the frozen win
     * or text page, then normal walking keys.
     */
    public void handleKey(int key) {
        switch (gameState) {
            case 0:
                if (this.talkActive) {
                    // Right or down turns the page; fire closes the whole dialog at once.
                    if (key == 6 || key == 5) {
                        advanceTalk();
                    }
                    if (key == 8) {
                        this.talkActive = false;
                        inDialog = false;
                        this.talkIndex = 0;
                        this.talkHeadSprite = null;
                        talkBackground = null;
                        clearText();
                        return;
                    }
                    return;
                } else if (mapFrozen) {
                    // Fire ends the win screen only after more than 20 paints of it.
                    if (key == 8 && this.winShown && this.winTimer > 20) {
                        finishWin();
                        return;
                    }
                    return;
                } else {
                    handleMapKey(key);
                    return;
                }
            case 1:
                menu.handleKey(key);
                return;
            case 2:
                stats.handleKey(key);
                return;
            case 3:
                battle.onKey(key);
                return;
            case 4:
            case 6:
                stats.handleListKey(key);
                return;
            default:
                return;
        }
    }

    /**
     * Maps game actions and the keypad digits 2, 4, 6, 8 and 5 onto the actions UP 1, LEFT 2,
     * RIGHT 5, DOWN 6 and FIRE 8, and passes both soft keys through.
     */
    protected void keyPressed(int key) {
        if (inputEnabled) {
            switch (mapKeyCode(key)) {
                case ACTION_UP:
                case Canvas.KEY_NUM2:
                    handleKey(ACTION_UP);
                    return;
                case ACTION_LEFT:
                case Canvas.KEY_NUM4:
                    handleKey(ACTION_LEFT);
                    return;
                case ACTION_RIGHT:
                case Canvas.KEY_NUM6:
                    handleKey(ACTION_RIGHT);
                    return;
                case ACTION_DOWN:
                case Canvas.KEY_NUM8:
                    handleKey(ACTION_DOWN);
                    return;
                case ACTION_FIRE:
                case Canvas.KEY_NUM5:
                    handleKey(ACTION_FIRE);
                    return;
                case KEY_SOFT_LEFT:
                    handleKey(KEY_SOFT_LEFT);
                    return;
                case KEY_SOFT_RIGHT:
                    handleKey(KEY_SOFT_RIGHT);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Key 0 reaches handleMapKey's default case in map mode and clears the held direction.
     */
    public void keyReleased(int key) {
        handleKey(0);
    }

    /**
     * Map-mode keys: the soft keys open menu screens, the direction actions set pendingAction, and
     * fire checks triggers.
     */
    private void handleMapKey(int key) {
        switch (key) {
            // The right soft key opens MainScreen state 9 only while standing outside a
            // transition; a blinking hint preselects entry 5.
            case -7:
                if (!isMoving && !inTransition) {
                    if (MainScreen.soundOn) {
                        stopMusic();
                    }
                    MainScreen.selection = 0;
                    MainScreen.gameState = 9;
                    if (blinkingHint) {
                        MainScreen.selection = 5;
                    } else {
                        MainScreen.selection = 0;
                    }
                    clearText();
                    blinkingHint = false;
                    frameCounter = 0;
                    blinkingHint = false;
                    frameCounter = 0;
                    gameState = 1;
                    return;
                }
                return;
            // The left soft key hides the soft keys, paints one frame and opens MainScreen state
            // 6.
            case -6:
                if (gameState != 1 && !inTransition) {
                    if (MainScreen.soundOn) {
                        stopMusic();
                    }
                    showSoftKeysFlag = false;
                    waitFrame(30, false);
                    MainScreen.gameState = 6;
                    gameState = 1;
                    this.messageTimer = 0;
                    return;
                }
                return;
            // Game actions become DIR_ values: UP 1 to 1, LEFT 2 to 3, RIGHT 5 to 4, DOWN 6 to 2.
            case 1:
                this.pendingAction = 1;
                return;
            case 2:
                this.pendingAction = 3;
                return;
            case 5:
                this.pendingAction = 4;
                return;
            case 6:
                this.pendingAction = 2;
                return;
            // Fire first tries to finish a pending kind-4 trigger; if none starts, and no
            // transition or post-load wait is active, it checks the facing tile.
            case 8:
                if (eventTriggered && questRunner.tryStartQuest((currentMap + 1), MapData.getCellEvent(playerRow * mapColumns + playerCol), 4)) {
                    eventTriggered = false;
                    return;
                } else if (!inTransition && !waitingTurn) {
                    checkTileEvent();
                    return;
                } else {
                    return;
                }
            default:
                if (key == 0) {
                    this.pendingAction = 0;
                    return;
                }
                return;
        }
    }

    private void initMusic() {
        musicPlayer = new SoundPlayer();
    }

    /**
     * Loads the digit font, the shop screen, the corner buttons and the location strip image;
     * drawNumber, drawButtons and drawPlaceName need these.
     */
    public void loadImages() {
        this.fontImage = new AnimSprite(loadImage("/images/fonts.png"), 8, 10);
        stats = new ShopScreen(this);
        this.buttonImage = new AnimSprite(loadImage("/images/button.png"), 25, 15);
        this.dimImage = loadImage("/images/diming.png");
    }

    /**
     * Turns the map's GameData.mapEvents entry, triples of (id, row, col), into cell event
     * ids and into startPosition, then places the player and takes the encounter data.
     */
    private void loadMapData(int index) {
        startPosition = new byte[42];
        byte[] data = GameData.mapEvents[index];
        this.entryCount = GameData.mapEvents[index].length / 3;
        for (int i = 0; i < this.entryCount; i++) {
            // Marks each listed cell with its id, so stepping on or facing it can start the quest
            // with that id.
            MapData.cellEvents[data[(i * 3) + 1]][data[(i * 3) + 2]] = data[i * 3];
        }
        for (int i2 = 0; i2 < this.entryCount; i2++) {
            for (int j = 0; j < 3; j++) {
                // Entry id k is copied to indices (k-1)*3 to (k-1)*3+2; for example id 3 at row 5,
                // column 9 fills startPosition[6..8] with 3, 5, 9.
                startPosition[((data[i2 * 3] - 1) * 3) + j] = data[(i2 * 3) + j];
            }
        }
        this.entryCount = 14;
        // startSlot 3 reads startPosition[7] and [8], the row and column of entry id 3.
        if (startSlot > 0) {
            playerRow = startPosition[((startSlot - 1) * 3) + 1];
            playerCol = startPosition[((startSlot - 1) * 3) + 2];
        }
        this.encounters = GameData.encounterTable[index];
        this.encounterCount = this.encounters.length;
    }

    /**
     * Pages forward only when lines remain past the current page, and back by a page, never below
     * 0.
     */
    public void scrollText(int direction) {
        if (this.textLines.size() - this.scrollOffset > this.linesPerPage && direction == 1) {
            this.scrollOffset += this.linesPerPage;
        }
        if (this.scrollOffset > 0 && direction == -1) {
            this.scrollOffset -= this.linesPerPage;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
    }

    /**
     * Loads the HUD and dialog images that drawHud, drawTalk and drawBorders need.
     */
    public void loadHudImages() {
        hudImage = loadImage("/images/talk1.png");
        panelImage = loadImage("/images/talk.png");
        borderImage = loadImage("/images/talk2.png");
        levelDigits = new AnimSprite(loadImage("/images/level.png"), 3, 5);
    }

    /**
     * Shifts the view by twice the offsets, negated. When scrollY reaches plus or minus 4, the
     * player's tile changes by the deltas and MapData refills and scrolls its window.
     */
    private void scrollMap(int xOffset, int yOffset, int rowDeltaOnBoundary, int colDeltaOnBoundary) {
        mapScene.moveScroll(-xOffset * 2, -yOffset * 2);
        if (mapScene.scrollY == 4 || mapScene.scrollY == -4) {
            playerRow += rowDeltaOnBoundary;
            playerCol += colDeltaOnBoundary;
            mapScene.fillViewWindow();
            mapScene.scrollMap(rowDeltaOnBoundary, colDeltaOnBoundary);
        }
    }

    /**
     * Creates the quest runner, battle screen and payment manager that the map, loading and save
     * code use.
     */
    void initGameObjects() {
        questRunner = new QuestRunner(this);
        battle = new BattleScreen(this);
        this.paymentManager = new PaymentManager();
    }

    /**
     * Player sprite with 23x43 frames and four walk sequences, one per direction, each going
     * stand, step, stand, step.
     */
    public void initPlayerSprite() {
        this.playerSprite = new AnimSprite(23, 43);
        this.playerSprite.setFrames(new byte[][]{new byte[]{0, 1, 0, 2}, new byte[]{3, 4, 3, 5}, new byte[]{6, 7, 6, 8}, new byte[]{9, 10, 9, 11}}, new byte[]{1, 1, 1, 1});
        this.playerSprite.setImage(loadImage("/images/player.png"));
    }

    /**
     * Draws the mode in gameState; the top-line message is drawn last, except during dialogs.
     */
    public void paint(Graphics g) {
        // Keeps the first Graphics passed in.
        if (screenGraphics == null) {
            screenGraphics = g;
        }
        g.setFont(fontMedium);
        switch (gameState) {
            case 0:
                if (inDialog) {
                    // The dialog images are reloaded if they were dropped while the dialog was
                    // still open.
                    if (this.talkHeadSprite == null || talkBackground == null) {
                        this.talkHeadSprite = new AnimSprite(loadImage("/images/talkHead.png"), 23, 22);
                        talkBackground = loadImage("/images/NPCtalk.png");
                    }
                    drawTalk(g);
                    break;
                } else if (mapFrozen) {
                    if (this.winShown) {
                        g.drawImage(this.winImage, 0, 0, 20);
                        this.winTimer++;
                        // Each paint of the win screen counts toward the automatic exit after 80.
                        if (this.winTimer > 80) {
                            finishWin();
                        }
                        break;
                    }
                    drawTextPage(g);
                    break;
                } else {
                    drawFrame(g);
                    drawSoftKeys(g);
                    break;
                }
            case 1:
                menu.paint(g);
                break;
            case 2:
                drawHud(g);
                stats.paint(g);
                break;
            case 3:
                battle.paint(g);
                break;
            case 4:
                drawHud(g);
                stats.drawBuyTab(g);
                break;
            case 5:
                drawLoading(g, this.transitionFrames, 10, true);
                break;
            case 6:
                drawHud(g);
                stats.drawSellTab(g);
                break;
            default:
                break;
        }
        if (!inDialog) {
            drawMessage(g);
        }
    }

    /**
     * Asks for garbage collection and then sleeps, ignoring any interruption.
     */
    public static void pauseMillis(int millis) {
        System.gc();
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns 0 to bound-1, or 0 for a bound of 0 or less.
     */
    public static int randomInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Inclusive of both ends: randomRange(100, 200) is 100 plus 0 to 100.
     */
    public static int randomRange(int low, int high) {
        return low + randomInt((high - low) + 1);
    }

    /**
     * True with about probability percent: chance(30) is true for the draws 0 to 29 of 0 to 99.
     */
    public static boolean chance(int probability) {
        return randomInt(100) < probability;
    }

    /**
     * Uses record 1 of "GameRecord". Returns false when the store has never had a record; a
     * saveSlot of 0 only tests for a save, and any other value reads it.
     */
    public boolean loadGame(int saveSlot, boolean applyToGame) {
        try {
            this.recordStore = RecordStore.openRecordStore(RECORD_NAME, true);
            // A next record id of 1 means no record has been added yet.
            if (this.recordStore.getNextRecordID() == 1) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
                return false;
            }
            if (saveSlot != 0) {
                byte[] data = this.recordStore.getRecord(1);
                loadSaveData(data, applyToGame);
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Record layout: three purchase bytes; ints for row, column, map, gold and experience;
     * bytes for level, selection and sound; then stats, item counts and equipped slots as ints,
     * quest flags as bytes, default items as ints, and the two saved cell kinds.
     */
    private byte[] buildSaveData() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        if (ShopScreen.nextScenePurchased) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (ShopScreen.fullGamePurchased) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (ShopScreen.doubleExpActive) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        dos.writeInt(playerRow);
        dos.writeInt(playerCol);
        dos.writeInt(currentMap);
        dos.writeInt(gold);
        dos.writeInt(BattleScreen.exp);
        dos.writeByte(BattleScreen.level);
        dos.writeByte(ShopScreen.storyIndex);
        if (MainScreen.soundOn) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        for (int i = 0; i < battle.playerStats.length; i++) {
            dos.writeInt(battle.playerStats[i]);
        }
        for (int i2 = 0; i2 < stats.itemCounts.length; i2++) {
            dos.writeInt(stats.itemCounts[i2]);
        }
        for (int i3 = 0; i3 < stats.equippedSlots.length; i3++) {
            dos.writeInt(stats.equippedSlots[i3]);
        }
        dos.write(QuestRunner.flags);
        for (int i4 = 0; i4 < stats.learnedSkills.length; i4++) {
            dos.writeInt(stats.learnedSkills[i4]);
        }
        dos.writeByte(savedFlags[0]);
        dos.writeByte(savedFlags[1]);
        baos.close();
        dos.close();
        return baos.toByteArray();
    }

    /**
     * Writes the current game as record 1, adding it the first time and overwriting it after that.
     */
    public void saveGame() {
        try {
            this.recordStore = RecordStore.openRecordStore(RECORD_NAME, true);
            byte[] data = buildSaveData();
            if (this.recordStore.getNextRecordID() == 1) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update loop on the game thread: it runs updateState while not paused, and once running is
     * cleared it stops music and ends the MIDlet.
     */
    public void run() {
        initMusic();
        while (running) {
            while (!this.paused) {
                updateState();
            }
        }
        exitGame();
        this.midlet.notifyDestroyed();
        // running is set true again after the MIDlet has been told to stop.
        running = true;
    }

    /**
     * Changes mode and runs the setup for that mode; previousState records where it came from.
     */
    public void setState(byte state) {
        previousState = gameState;
        gameState = state;
        switch (gameState) {
            case 1:
                // Reaching the menu from a battle shows the game-over picture, which updateState
                // removes after 100 frames.
                if (previousState == 3) {
                    menu.backImage = loadImage("/images/gameover.png");
                    MainScreen.gameState = 8;
                    inTransition = false;
                    return;
                }
                return;
            case 2:
                stats.cursor = 0;
                stats.scrollOffset = 0;
                stats.refreshList();
                return;
            case 3:
                return;
            case 4:
                stats.showAllItems();
                return;
            case 5:
                // Every load restarts the countdown at 10; sprite-only and battle loads need no
                // other setup.
                this.transitionFrames = 10;
                if (spritesPending) {
                    return;
                }
                if (battleMode) {
                    return;
                }
                // Leaving the map for a load cancels any step, so the new map starts still.
                if (previousState == 0) {
                    this.moveSteps = 0;
                    resetActions();
                    return;
                } else if (previousState == 1) {
                    // Continuing resets everything, then loads record 1 with applyToGame on, and
                    // hands the loaded stats to the battle screen.
                    if (MainScreen.loadingGame) {
                        resetGame();
                        loadGame(1, true);
                        battle.updateStats();
                        running = true;
                        animationPaused = false;
                        return;
                    }
                    // A new game resets everything, adds item 20 through addItem(20, 2), and
                    // faces the player up.
                    resetGame();
                    running = true;
                    stats.addItem(20, 2);
                    this.facing = 1;
                    return;
                } else {
                    return;
                }
            case 6:
                stats.refreshOwnedList();
                return;
            default:
                return;
        }
    }

    protected void showNotify() {
        this.paused = false;
    }

    /**
     * Repaints synchronously, then sleeps for whatever remains of delay. For example, a 20 ms
     * paint with delay 100 sleeps 80 ms; a paint longer than delay does not sleep.
     */
    public void waitFrame(long delay, boolean fast) {
        this.frameStartTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        this.frameEndTime = System.currentTimeMillis();
        this.frameElapsed = this.frameEndTime - this.frameStartTime;
        if (this.frameElapsed < delay) {
            try {
                Thread.sleep(delay - this.frameElapsed);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Only names ending in "0" start music, and they always load mightsword0.mid, looping without
     * end, unless music is already playing.
     */
    public static final void playMusic(String name) {
        if (soundEnabled) {
            if (name.endsWith("0") && !musicPlayer.isPlaying()) {
                musicPlayer.load("/sounds/mightsword0.mid");
                musicPlayer.setLoopCount(-1);
                musicPlayer.play();
            }
        }
    }

    static final void stopMusic() {
        if (soundEnabled) {
            musicPlayer.release();
        }
    }

    /**
     * Starts a new page set at offset 0 and appends the wrapped text to whatever is already in
     * textLines.
     */
    public void showTalk(String text, int width, int linesPerPage2) {
        this.scrollOffset = 0;
        this.linesPerPage = linesPerPage2;
        if (text != null) {
            wrapText(text, width);
        }
        inDialog = true;
    }

    /**
     * Loads the dialog images, takes the line set dialogId from GameData.dialogueLines and shows
     * its first line, with keys disabled until that has happened.
     */
    public void startTalk(byte dialogId) {
        inputEnabled = false;
        this.talkActive = false;
        inDialog = false;
        this.talkLines = null;
        this.talkHeadSprite = new AnimSprite(loadImage("/images/talkHead.png"), 23, 22);
        talkBackground = loadImage("/images/NPCtalk.png");
        this.talkLines = GameData.dialogueLines[dialogId];
        this.talkActive = true;
        inDialog = true;
        this.talkIndex = 0;
        advanceTalk();
        inputEnabled = true;
    }

    /**
     * Needs fontMedium for the line height; also loads the soft-key icons used in every map frame.
     */
    public void initText() {
        this.talkIndex = 0;
        this.lineHeight = fontMedium.getHeight();
        this.textLines = new Vector();
        softKeyImage = new AnimSprite(loadImage("/images/softkey.png"), 14, 12);
    }

    /**
     * Splits text into textLines at each two-character "/n" marker and wherever the running width
     * would go over maxWidth. Setting i to 0 restarts the scan on the remaining text.
     */
    public void wrapText(String text, int maxWidth) {
        for (int i = 1; i <= text.length(); i++) {
            // Example: "ab/ncd" gives "ab" at the marker, and "cd" is added at the end.
            if (i > 1 && text.substring(i - 2, i).equals("/n")) {
                this.textLines.addElement(text.substring(0, i - 2));
                text = text.substring(i);
                i = 0;
            }
            // When the prefix of length i is too wide, the prefix of i-1 characters is added; with
            // 10-pixel characters and maxWidth 185, that is 18 characters per line.
            if (!(i == 0 || fontMedium.stringWidth(text.substring(0, i)) <= maxWidth)) {
                this.textLines.addElement(text.substring(0, i - 1));
                text = text.substring(i - 1);
                i = 0;
            }
        }
        if (text.length() > 0) {
            this.textLines.addElement(text);
        }
    }

    /**
     * Shows message for 50 paints.
     */
    public void showMessage(String message) {
        this.messageTimer = 50;
        this.messageText = message;
    }

    /**
     * Ends the win screen: returns to MainScreen state 0 in menu mode and clears the win and
     * transition state along with the text.
     */
    void finishWin() {
        menu.ensureImages();
        MainScreen.gameState = 0;
        MainScreen.inGameMode = false;
        gameState = STATE_MENU;
        this.winTimer = 0;
        this.winImage = null;
        this.winShown = false;
        inTransition = false;
        clearText();
    }
}
