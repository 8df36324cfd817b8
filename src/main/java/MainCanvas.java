/*
 * Runs a 128-pixel-square tile game on one thread: run calls update in a loop, update advances the
 * mode that gameState selects (map walking, staged loading, battle or menus), and frameDelay then
 * requests a repaint and sleeps out the rest of the frame. paint and handleKey switch on the same
 * gameState, and setState is where entering a mode resets cursors, loads shop tables or prepares a
 * load. Loading a level, its map sprites or a battle is spread over eleven frames while
 * transitionTimer counts from 10 to 0, so steps that rely on earlier ones must keep their order.
 * Most state is in static fields used together with the map, event, shop, battle and menu classes,
 * and progress is saved to record 1 of the "GameRecord" record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets the constructor hand this canvas to the game thread. fontMedium, used for all text
 * here, is not declared in this class, so it comes from GameConstants.
 */
public class MainCanvas extends FullCanvas implements Runnable, GameConstants {

    /**
     * Values of gameState. ITEM_MENU, SHOP_BUY and SHOP_SELL have no case in update, so they get
     * its default 30 ms frame and do their work inside key handling and paint.
     */
    static final byte GAME = 0;
    static final byte MAIN_MENU = 1;
    static final byte ITEM_MENU = 2;
    static final byte BATTLE = 3;
    static final byte SHOP_BUY = 4;
    static final byte LOADING = 5;
    static final byte SHOP_SELL = 6;
    /**
     * Anchor for drawImage: 20 is Graphics.TOP plus Graphics.LEFT, so the given x and y are the
     * image's top-left corner.
     */
    static final byte H_ALIGN = 20;
    /**
     * Frames left in the current one-tile step. startMove sets 4 and updateMovement lowers it by
     * one on each moving frame, so a step takes four GAME frames of 100 ms. At 0 the player stands
     * and input is read.
     */
    public int moveStep; //当前移动状态
    /**
     * Direction being walked, 1 to 4 as dirX and dirY define them. It is copied from inputCommand
     * when a step is asked for and reset to 0 when moveStep reaches 0.
     */
    public static int pendingMove; //待移动方向
    /**
     * Row of levelLayout, number of the /data/map<n>.map file and index into the GameData tables;
     * event calls get it as levelIndex + 1.
     */
    public static int levelIndex = 0; //当前关卡编号
    public static byte gameState; //游戏状态
    /**
     * Kept by setState so MAIN_MENU entered from BATTLE shows the game-over picture, and so
     * LOADING can tell a load started from the map from one started in the menu.
     */
    public static byte previousState; //上一状态
    /**
     * Gates playMusicFor and stopMusic. It is a separate flag from MainMenuScreen.soundEnabled,
     * which is the one written to the save record.
     */
    static boolean soundEnabled = true; //音乐开关
    private AnimatedSprite buttonSprite;
    private Thread gameThread; //游戏线程
    /**
     * Set by hideNotify and cleared by showNotify; while it is set, run stops calling update.
     */
    private boolean paused; //游戏暂停
    /**
     * Unit-layer value of the cell updateTile last examined. A nonzero value blocks a step, except
     * unit 13 on level 12, and together with an event marker it makes the cell respond to the fire
     * key.
     */
    private byte tileFlag;
    /**
     * Counted down once per drawMessage call from the 50 that showMessage sets.
     */
    public int messageTimer; //提示信息显示时间
    /**
     * Event-layer marker of the examined cell; 0 when the cell has none.
     */
    private byte tileEvent; //事件标记
    private int entryCount;
    /**
     * idleTimer counts moving frames until the next random battle check; dataLength is the length
     * of the level's dataBlock, and when it is 0 no random battle starts.
     */
    private int dataLength, idleTimer;
    public static int gold = 0;
    /**
     * Ground-layer value of the examined cell; a step needs it above 0.
     */
    private byte tileType;
    /**
     * GameData.skillSlots row for the current level, passed to battle.startBattle when idleTimer
     * reaches 0.
     */
    private byte[] dataBlock;
    /**
     * tileImage is image 2 of /data/1.dat, cut into strips by drawCell. endImage is held only
     * while the end screen is up and is dropped by returnToMenu.
     */
    private Image tileImage, endImage;
    //状态判定
    public static boolean started;
    /**
     * Set after the standing cell's type-4 event has fired in updateMovement. While it is set,
     * updateMovement does not try type 4 again; the fire key retries it and clears the flag on
     * success.
     */
    static boolean alertShown;
    public static boolean running = true; //游戏运行
    /**
     * showTextBlock clears this while it swaps in a script, so keyPressed drops presses during
     * that time.
     */
    static boolean keysEnabled = true; //键盘接受开关
    /**
     * Makes drawPrompt blink the left arrow for about 100 paints. It also picks menu entry 5 when
     * soft key -6 opens the menu.
     */
    public static boolean flashing = false;
    public static boolean textMode = false; //文本模式
    /**
     * loadingBattle selects the battle branch of LOADING. saving makes the full level load clear
     * events at step 2. quitting stops the countdown, so the current loading step runs again on
     * each frame.
     */
    public static boolean loadingBattle, saving, quitting;
    /**
     * Set when a full level load finishes. GAME frames count bannerTimer past 100 before clearing
     * it, about ten seconds at 100 ms, and while it is set the fire key does not interact.
     */
    static boolean effectActive = false;
    /**
     * Selects the LOADING branch that rebuilds map sprites and the player position without reading
     * the map file again.
     */
    static boolean reloadingMap = false;
    public static boolean muted = false;
    public static boolean pressedKey = false;
    public static boolean moving = false;
    /**
     * While this is set and the player is idle, update passes GAME frames to
     * eventManager.startScene instead of movement. The events fired by updateTile and interact are
     * skipped, and both soft-key menus are refused.
     */
    public static boolean locked = false;
    /**
     * drawPrompt draws the left arrow only while this is set and nothing is flashing or waiting;
     * opening the menu with -7 clears it.
     */
    static boolean showHint = true;
    /**
     * hasText marks a script from showTextBlock in progress. blinkPhase flips on each dialog paint
     * so the arrow moves up and down by one pixel.
     */
    private boolean hasText, blinkPhase;
    /**
     * endScreen keeps the map hidden and routes keys to the end-screen rule; endActive lets paint
     * draw endImage and count endTimer.
     */
    private boolean endActive, endScreen = false;
    /**
     * Direction 1 to 4 from the last directional key, cleared on key release and by resetMove.
     * updateMovement reads it on each idle frame, so a held key walks one tile after another.
     */
    private byte inputCommand;
    /**
     * portraitIndex comes from the first two characters of a script line, bannerTimer times
     * effectActive, targetRow and targetCol are the cell updateTile examined, and transitionTimer
     * is the loading step.
     */
    private int portraitIndex, bannerTimer, targetRow, targetCol, transitionTimer;
    /**
     * Index of the first textRows entry drawn; scroll moves it in steps of visibleLines.
     */
    public int scrollOffset;
    //地图动画
    private AnimatedSprite playerSprite;
    /**
     * portrait holds speaker pictures (image 16 of /data/1.dat). digitSprite holds the digits
     * drawNumber uses in its zero-padded mode.
     */
    private AnimatedSprite portrait, digitSprite;
    /**
     * drawNumber's other mode reads tile d-1 for digit d from 1 to 9, and tile 9 for 0.
     */
    static AnimatedSprite numberSprite;
    /**
     * Built in initText from image 4 of /data/0.dat; drawPrompt uses its tiles 0 and 3.
     */
    public static AnimatedSprite arrowSprite;
    //图片引用
    static Image bannerImage, frameImage, panelImage, iconImage;
    //保存、读取标志
    static byte[] saveFlags = {0, 0};
    //地图相关参数
    static int mapRows, mapCols;
    /**
     * Marker number whose cell loadLevelData moves the player to. resetGame sets 3; loadState sets
     * -1, and any value of 0 or less keeps the current tileRow and tileCol.
     */
    public static int startPoint;
    /**
     * The player's cell. slide changes it when the view crosses a tile, and the map layers are
     * read at index tileRow * mapCols + tileCol.
     */
    public static int tileRow, tileCol;
    /**
     * Last direction 1 to 4. drawMap shows frame sequence facing - 1, and a step starts only when
     * the requested direction already equals facing.
     */
    public int facing;
    //事件、菜单类
    private GameMIDlet midlet;
    public GameUi ui;
    public static MapRenderer tileMap;
    public static EventManager eventManager;
    public static ShopMenu menu;
    static SoundPlayer sound;
    static MainMenuScreen mainMenu;
    public static CombatScreen battle;
    public static GameData resources;
    /**
     * Paint counter for drawPrompt's blinking; reset when the blinking ends or the menu opens.
     */
    static int blinkCounter = 0;
    /**
     * 14 slots of three bytes (marker, row, column) filled by loadLevelData; marker m is stored
     * from index (m - 1) * 3.
     */
    public static byte[] positions;
    private static Random random = new Random();
    /**
     * Opened and closed within loadGame and saveGame, and null between calls.
     */
    private RecordStore recordStore;
    /**
     * Counts end-screen paints: the fire key returns to the menu after 20, and paint returns by
     * itself after 80.
     */
    private int endTimer;

    /**
     * One row per levelIndex, each with three lists. List 0 picks map sprites 0 and 1 from image 6
     * + n of /data/4.dat. List 1 picks sprites 2 to 5 from image n of /data/5.dat, sized by
     * spriteCoords[n]. List 2 picks sprites 6 to 8 from image n of /data/4.dat, sized by
     * characterCoords[n]. The loaders read at most two, four and three entries, and read list 1's
     * first entry without a length check. Example: level 14's {4,5} loads images 10 and 11 of
     * /data/4.dat as sprites 0 and 1.
     */
    static byte levelLayout [][][] = {
        {{ 0}, { 0,  6, 13}, {1,5}},
        {{ 0}, { 0,  6, 13}, {1,5}},
        {{ 0}, { 0}, {5}}, 
        {{ 2}, { 3,  5},  {5}},
        {{ 2}, { 5},  {5}},
        {{ 1}, { 9, 6, 13}, {1,5}},
        {{ 1}, { 9}, {0,5}},
        
        {{ 1}, {  9, 13}, {5}},
        {{ 2}, { 5},  {5}},
        
        {{ 2}, { 3,  5}, {5}},
        {{ 2}, { 5, 13}, {5}},
        {{ 2},{ 5, 13}, {5}},
        {{ 3},{ 4,10,5}, {2,5}},
        {{ 3},{ 4,  5}, {2,5}},
        
        {{ 4,5}, { 11, 12}, {3,5}},
        {{ 4}, { 11, 6, 13}, {5}},
        {{ 4}, { 1, 2, 5, 13}, {4,1,5}},
        {{ 1},{8,6,7, 13},{0,1,5}},
        {{ 1},{8,6,13},{1,5}}
    };
    static int levelCounts[] = new int[]{1,1,0,0,0,1,2,1,0,0,0,0,1,1,1,1,2,2,1};
    /**
     * Indexed by the numbers in levelLayout list 1. The first two values of a row go to the
     * AnimatedSprite constructor with the image, and the third and fourth go to setOffset.
     * Example: entry 13 gives 30 and 40 with offset 15, 38.
     */
    static int [][] spriteCoords ={
         {30,68,16, 60,5},
         {30,69,15, 61,12},
         {30,62,15, 54,7},
         {30,40,15, 32,2},
         {30,82,15, 74,1},
         {30,30,15, 22,5},
         {30,33,15, 25,8},
         {30,40,15, 32,2},
         {30,53,15, 45,3},
         {30,65,15, 57,5},
         {30,24,15, 16,1},
         {30,78,15, 70,5},
         {30,41,15, 33,7},
         {30,40,15, 38,12}
        
    };
    /**
     * Same layout as spriteCoords, but indexed by levelLayout list 2. Example: entry 5 gives 16
     * and 14 with offset 8, 8.
     */
    static int characterCoords [][] = {
        {30,51,15, 40, 3},
        {30,27,15 ,25, 6},
        {30,50,15, 42, 3},
        {30,75,15 ,80,1},
        {30 ,60,15, 85, 14}, 
        {16,14,8,8,3}
    };
    // offset/length pairs of the images packed into each /data/N.dat
    static int [][]resourceOffsets = {
            {0,530,530,475,1005,2941,3946,1746,5692,216,5908,403,6311,430,6741,2346},
            {0,560,560,759,1319,1056,2375,672,3047,167,3214,200,3414,445,3859,123,3982,687,4669,
             159,4828,170,4998,290,5288,1656,6944,684,7628,147,7775,346,8121,2034},
            {0,316,316,1022,1338,2270,3608,447,4055,402,4457,95,4552,97,4649,847,5496,588,6084,
             971,7055,1004,8059,1815},
            {0,1315,1315,1662,2977,1275,4252,869,5121,737,5858,713,6571,587,7158,616,7774,625},
            {0,691,691,663,1354,346,1700,434,2134,1892,4026,260,4286,297,4583,478,5061,408,5469,
             619,6088,720,6808,640},
            {0,1235,1235,2537,3772,1878,5650,797,6447,457,6904,1146,8050,1538,9588,417,10005,330,
             10335,1891,12226,301,12527,1599,14126,1291,15417,2782},
    };

    /**
     * initText runs first because it needs fontMedium's height and builds arrowSprite for paint.
     * The thread starts last, after every field set here, and its first update finds gameState at
     * MAIN_MENU.
     */
    public MainCanvas(GameMIDlet midlet) {
        hasText = false;
        blinkPhase = false;
        endActive = false;
        transitionTimer = 10;
        waiting = false;
        paused = false;
        tileImage = null;
        initText();
        mainMenu = new MainMenuScreen(this);
        facing = 0;
        endTimer = 0;
        messageTimer = 0;
        visibleLines = 0;
        scrollOffset = 0;
        pendingMove = 0;
        moveStep = 0;
        moving = false;
        gameState = MAIN_MENU;
        frameStart = 0L;
        frameEnd = 0L;
        frameTime = 0L;
        this.midlet = midlet;
        gameThread = null;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Fire-key action. It re-examines the cell in front of the player through updateTile, then
     * fires that cell's event with type 1 when the player is idle, the cell has a unit above 0 and
     * an event marker, and no scene is locked.
     */
    private void interact() {
        updateTile(this.facing);
        if (moveStep == 0 && tileFlag > 0 && this.tileEvent > 0 && !locked) {
            eventManager.triggerEvent(levelIndex + 1, this.tileEvent, 1);
        }
    }

    /**
     * Loads image 7 of /data/0.dat. While endActive is set, paint draws it over the whole screen
     * in place of the map and counts endTimer.
     */
    public void showEndScreen() { //结束
        endImage = loadResourceImage((byte) 7, 0);
        endActive = true;
        endScreen = true;
    }

    /**
     * Draws buttonSprite tile i at the lower left and tile j at the lower right; a negative index
     * leaves that side blank.
     */
    public void drawJoystick(Graphics g, int i, int j) {
        if (i >= 0) {
            buttonSprite.drawTile(g, 2, 114, i);
        }
        if (j >= 0) {
            buttonSprite.drawTile(g, 101, 114, j);
        }
    }

    /**
     * One loop step for the current state. Each branch normally ends in frameDelay, which sets the
     * frame rate: 100 ms on the map, 30 ms while loading, 60 ms in battle, 50 ms in the main menu
     * and 30 ms otherwise.
     */
    public void update() {
        switch (gameState) {
            default:
                frameDelay(30L, true);
                break;

            case GAME: //游戏过场动画及人物移动
                // With the player idle and a scene locked, the frame goes to the event script. The
                // break also skips the banner timing and frameDelay, so no repaint or sleep comes
                // from this branch.
                if (moveStep == 0 && locked //锁定状态
                        && !textMode && !endScreen) {
                    eventManager.startScene(EventManager.sceneStart);
                    break;
                }
                if (!textMode && !endScreen) {
                    updateMovement();
                }
                // bannerTimer climbs by one per GAME frame while effectActive is set, and the flag
                // clears once the count has passed 100.
                if (effectActive) {
                    if (bannerTimer > 100) {
                        effectActive = false;
                        bannerTimer = 0;
                    }
                    bannerTimer++;
                }
                
                if (moving) {
                    frameDelay(100L, true);
                } else {
                    frameDelay(100L, false);
                }
                break;

            case LOADING: // 资源加载状态
                // reloadingMap reloads only the map sprites, loadingBattle loads the battle screen,
                // and the last branch loads a whole level including its map file.
                if (reloadingMap) {
                    // Each case runs on the frame where transitionTimer holds its value; 5 and 4
                    // have no case here, so those are idle frames.
                    switch (transitionTimer) {
                        default:
                            break;

                        case 10:
                            MapRenderer.sprites[0] = new AnimatedSprite(loadResourceImage((byte) (6 + levelLayout[levelIndex][0][0]), 4), 30, 16);
                            if (levelLayout[levelIndex][0].length>1){
                                MapRenderer.sprites[1] = new AnimatedSprite(loadResourceImage((byte) (6 + levelLayout[levelIndex][0][1]), 4), 30, 24);
                                MapRenderer.sprites[1].setOffset(0, 0);
                            }
                            break;

                        case 9:
                            MapRenderer.sprites[2] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][1][0], 5), spriteCoords[levelLayout[levelIndex][1][0]][0],spriteCoords[levelLayout[levelIndex][1][0]][1]);
                            MapRenderer.sprites[2].setOffset(spriteCoords[levelLayout[levelIndex][1][0]][2],spriteCoords[levelLayout[levelIndex][1][0]][3]);
                            break;

                        case 8:
                            if (levelLayout[levelIndex][1].length>1){
                                MapRenderer.sprites[3] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][1][1], 5), spriteCoords[levelLayout[levelIndex][1][1]][0],spriteCoords[levelLayout[levelIndex][1][1]][1]);
                                MapRenderer.sprites[3].setOffset(spriteCoords[levelLayout[levelIndex][1][1]][2],spriteCoords[levelLayout[levelIndex][1][1]][3]);
                            } 
                            break;

                        case 7:
                            if (levelLayout[levelIndex][1].length>2){
                                MapRenderer.sprites[4] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][1][2], 5), spriteCoords[levelLayout[levelIndex][1][2]][0],spriteCoords[levelLayout[levelIndex][1][2]][1]);
                                MapRenderer.sprites[4].setOffset(spriteCoords[levelLayout[levelIndex][1][2]][2],spriteCoords[levelLayout[levelIndex][1][2]][3]);
                            }
                            break;
                            
                        case 6:
                            if (levelLayout[levelIndex][1].length>3){
                            MapRenderer.sprites[5] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][1][3], 5), spriteCoords[levelLayout[levelIndex][1][3]][0],spriteCoords[levelLayout[levelIndex][1][3]][1]);
                            MapRenderer.sprites[5].setOffset(spriteCoords[levelLayout[levelIndex][1][3]][2],spriteCoords[levelLayout[levelIndex][1][3]][3]);
                            }
                            break;
                            
                        case 3:
                            if (levelLayout[levelIndex][2].length>0){
                                MapRenderer.sprites[6] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][2][0], 4), characterCoords[levelLayout[levelIndex][2][0]][0],characterCoords[levelLayout[levelIndex][2][0]][1]);
                                MapRenderer.sprites[6].setOffset(characterCoords[levelLayout[levelIndex][2][0]][2],characterCoords[levelLayout[levelIndex][2][0]][3]);
                            }
                            break;
                        case 2:
                            if (levelLayout[levelIndex][2].length>1){
                                MapRenderer.sprites[7] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][2][1], 4), characterCoords[levelLayout[levelIndex][2][1]][0],characterCoords[levelLayout[levelIndex][2][1]][1]);
                                MapRenderer.sprites[7].setOffset(characterCoords[levelLayout[levelIndex][2][1]][2],characterCoords[levelLayout[levelIndex][2][1]][3]);
                            }
                            break;
                        case 1:
                            if (levelLayout[levelIndex][2].length>2){
                                MapRenderer.sprites[8] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][2][2], 4), characterCoords[levelLayout[levelIndex][2][2]][0],characterCoords[levelLayout[levelIndex][2][2]][1]);
                                MapRenderer.sprites[8].setOffset(characterCoords[levelLayout[levelIndex][2][2]][2],characterCoords[levelLayout[levelIndex][2][2]][3]);
                            }
                            break;    

                        // The player sprite is rebuilt if a battle load dropped it. Level 12 puts
                        // it at 51,41 and other levels at 48,47, the same screen points
                        // updateMovement uses.
                        case 0:
                            if (this.playerSprite == null) {
                                initPlayerSprite();
                            }
                            if (levelIndex == 12) {
                                playerSprite.setPosition(51, 41);
                            } else {
                                playerSprite.setPosition(48, 47);
                            }
                            reloadingMap = false;
                            gameState = GAME;
                            break;
                    }
                } else if (loadingBattle) {
                    switch (this.transitionTimer) {
                        default:
                            break;

                        case 10:
                            // Dropping playerSprite here forces initPlayerSprite to rebuild it when the
                            // map is reloaded after the battle.
                            this.playerSprite = null;
                            tileMap.clearSprites();
                            break;

                        case 9:
                            CombatScreen.overlayImage = loadResourceImage((byte) 11, 2);
                            battle.equipSprites[0] = new AnimatedSprite(loadResourceImage((byte) 7, 2), 43, 63);
                            battle.equipSprites[0].setOffset(21, 63);
                            break;

                        case 8:
                            battle.effectSprite = new AnimatedSprite(loadResourceImage((byte) 1, 2), 31, 41);
                            // The effect sprite gets two frame sequences of eight frames each.
                            battle.effectSprite.setFrames(new byte[][]
                                {
                                    {
                                        1, 2, 3, 4, 4, 4, 5, 5
                                    }, {
                                        3, 3, 4, 4, 4, 4, 4, 5
                                    }
                                }, new byte[]{1, 2});
                            battle.effectSprite.setOffset(15, 41);
                            break;

                        case 7:
                            // Equipment sprites are built only for skills whose learnedSkills
                            // entry is 1: entry 2 or 3 gives sprite 1 and entry 4 gives sprite 2,
                            // and at step 6 entry 5 gives sprite 3. Slots for skills not learned
                            // keep what they held before.
                            if (menu.learnedSkills[2] == 1 || menu.learnedSkills[3] == 1) {
                                battle.equipSprites[1] = new AnimatedSprite(loadResourceImage((byte) 8, 2), 18, 54);
                                battle.equipSprites[1].setOffset(9, 54);
                            }
                            if (menu.learnedSkills[4] == 1) {
                                battle.equipSprites[2] = new AnimatedSprite(loadResourceImage((byte) 9, 2), 40, 40);
                                battle.equipSprites[2].setOffset(20, 40);
                            }
                            break;

                        case 6:
                            if (menu.learnedSkills[5] == 1) {
                                battle.equipSprites[3] = new AnimatedSprite(loadResourceImage((byte) 10, 2), 63, 36);
                                battle.equipSprites[3].setOffset(31, 36);
                            }
                            break;

                        case 5:
                            // The enemy sprite is made without an image from the enemyAnchors row
                            // for enemyIndex. Step 4 sets its image and step 3 its offset, so
                            // these three steps must stay in this order.
                            battle.enemySprite = new AnimatedSprite(battle.enemyAnchors[battle.enemyIndex][0], battle.enemyAnchors[battle.enemyIndex][1]);
                            battle.enemySprite.applyFrames(battle.stageFrames[battle.enemyIndex], (byte) 1);
                            break;

                        case 4:
                            if (!battle.isWild) {
                                battle.useAltSprite = true;
                                // A boss fight uses image battleKind-1 from /data/3.dat; a
                                // wild one uses image 3+enemyIndex.
                                battle.enemySprite.setImage(loadResourceImage((byte)(CombatScreen.battleKind - 1), 3));
                            } else {
                                battle.useAltSprite = false;
                                battle.enemySprite.setImage(loadResourceImage((byte)(3 + battle.enemyIndex), 3));
                            }
                            break;

                        case 3:
                            // The x offset is half of the first enemyAnchors value and the y
                            // offset is the full second value. Boss fights also get battleIcon,
                            // image 4 of /data/2.dat.
                            battle.enemySprite.setOffset(battle.enemyAnchors[battle.enemyIndex][0] / 2, battle.enemyAnchors[battle.enemyIndex][1]);
                            if (!battle.isWild) {
                                battle.battleIcon = new AnimatedSprite(loadResourceImage((byte) 4, 2), 49, 13);
                            }
                            CombatScreen.defeatEffect = new AnimatedSprite(loadResourceImage((byte) 0, 2), 13, 29);
                            break;

                        case 2:
                            battle.backgroundImage = loadResourceImage((byte) 2, 2);
                            break;

                        // Step 1 has no work; at 0 the battle takes over the loop.
                        case 0:
                            loadingBattle = false;
                            gameState = BATTLE;
                            break;
                    }
                } else {
                    // Full level load, entered from the main menu or from the map. Step 10 frees
                    // menu resources, 9 to 4 rebuild the map sprites, 3 reads the map, 2 prepares
                    // the player, 1 sets up the view, and 0 enters GAME.
                    switch (transitionTimer) {
                        default:
                            break;

                        case 10:
                            mainMenu.freeResources();
                            tileMap.clearSprites();
                            break;

                        case 9:
                            MapRenderer.sprites[0] = new AnimatedSprite(loadResourceImage((byte) (6 + levelLayout[levelIndex][0][0]), 4), 30, 16);
                            if (levelLayout[levelIndex][0].length>1){
                                MapRenderer.sprites[1] = new AnimatedSprite(loadResourceImage((byte) (6 + levelLayout[levelIndex][0][1]), 4), 30, 24);
                                MapRenderer.sprites[1].setOffset(0, 0);
                            }
                            break;

                        case 8:
                            MapRenderer.sprites[2] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][1][0], 5), spriteCoords[levelLayout[levelIndex][1][0]][0],spriteCoords[levelLayout[levelIndex][1][0]][1]);
                            MapRenderer.sprites[2].setOffset(spriteCoords[levelLayout[levelIndex][1][0]][2],spriteCoords[levelLayout[levelIndex][1][0]][3]);
                            break;

                        case 7:
                            if (levelLayout[levelIndex][1].length>1){
                                MapRenderer.sprites[3] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][1][1], 5), spriteCoords[levelLayout[levelIndex][1][1]][0],spriteCoords[levelLayout[levelIndex][1][1]][1]);
                                MapRenderer.sprites[3].setOffset(spriteCoords[levelLayout[levelIndex][1][1]][2],spriteCoords[levelLayout[levelIndex][1][1]][3]);
                            } 
                            break;

                        case 6:
                            if (levelLayout[levelIndex][1].length>2){
                                MapRenderer.sprites[4] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][1][2], 5), spriteCoords[levelLayout[levelIndex][1][2]][0],spriteCoords[levelLayout[levelIndex][1][2]][1]);
                                MapRenderer.sprites[4].setOffset(spriteCoords[levelLayout[levelIndex][1][2]][2],spriteCoords[levelLayout[levelIndex][1][2]][3]);
                            }
                            if (levelLayout[levelIndex][1].length>3){
                            MapRenderer.sprites[5] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][1][3], 5), spriteCoords[levelLayout[levelIndex][1][3]][0],spriteCoords[levelLayout[levelIndex][1][3]][1]);
                            MapRenderer.sprites[5].setOffset(spriteCoords[levelLayout[levelIndex][1][3]][2],spriteCoords[levelLayout[levelIndex][1][3]][3]);
                            }
                            break;
                        case 5:
                            if (levelLayout[levelIndex][2].length>0){
                                MapRenderer.sprites[6] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][2][0], 4), characterCoords[levelLayout[levelIndex][2][0]][0],characterCoords[levelLayout[levelIndex][2][0]][1]);
                                MapRenderer.sprites[6].setOffset(characterCoords[levelLayout[levelIndex][2][0]][2],characterCoords[levelLayout[levelIndex][2][0]][3]);
                            }
                            break;
                            
                        case 4:
                            if (levelLayout[levelIndex][2].length>1){
                                MapRenderer.sprites[7] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][2][1], 4), characterCoords[levelLayout[levelIndex][2][1]][0],characterCoords[levelLayout[levelIndex][2][1]][1]);
                                MapRenderer.sprites[7].setOffset(characterCoords[levelLayout[levelIndex][2][1]][2],characterCoords[levelLayout[levelIndex][2][1]][3]);
                            }
                            if (levelLayout[levelIndex][2].length>2){
                                MapRenderer.sprites[8] = new AnimatedSprite(loadResourceImage(levelLayout[levelIndex][2][2], 4), characterCoords[levelLayout[levelIndex][2][2]][0],characterCoords[levelLayout[levelIndex][2][2]][1]);
                                MapRenderer.sprites[8].setOffset(characterCoords[levelLayout[levelIndex][2][2]][2],characterCoords[levelLayout[levelIndex][2][2]][3]);
                            }
                            break;
                        // resetMove clears stale tile information before loadMap replaces the
                        // layers. loadMap also runs loadLevelData, which places the player at
                        // startPoint, so fillVisibleCells sees the new position.
                        case 3:
                            resetMove();
                            loadMap(levelIndex);
                            tileMap.fillVisibleCells();
                            break;

                        case 2:
                            // When saving is set, the level's event state is cleared before play;
                            // step 0 resets the flag.
                            if (saving) {
                                eventManager.clearEvents();
                            }
                            if (playerSprite == null) {
                                initPlayerSprite();
                            }
                            break;    
                        case 1:
                            tileMap.scrollX = -6;
                            tileMap.scrollY = 0;
                            // For a loaded game (startingGame not set), the saved flag is written
                            // back into the effect layer at marker 2's cell on level 16 or 4.
                            // positions[4] and positions[5] hold marker 2's row and column, so
                            // this needs step 3 to have filled positions and effectLayer.
                            if (!MainMenuScreen.startingGame) {
                                if (levelIndex == 16) {
                                    MapRenderer.effectLayer[positions[4]][positions[5]] = saveFlags[0];
                                }
                                if (levelIndex == 4) {
                                    MapRenderer.effectLayer[positions[4]][positions[5]] = saveFlags[1];
                                }
                            }
                            tileMap.resetBuffers();
                            if (levelIndex==12){
                                playerSprite.setPosition(51, 41);
                            }else{
                                 playerSprite.setPosition(48, 47);
                            }
                            break;

                        // effectActive starts the banner timing and keeps the fire key from
                        // interacting for about 100 frames.
                        case 0:
                            gameState = GAME;
                            saving = false;
                            effectActive = true;
                            break;
                    }
                }
                // While quitting is set, transitionTimer stays put and the same step runs again on
                // the next frame; setState clears the flag when it loads a saved game.
                if (!quitting) {
                    if (transitionTimer > 0) {
                        transitionTimer--;
                    }
                }
                frameDelay(30L, false);
                break;

            case BATTLE:
                battle.update();
                frameDelay(60L, false);
                break;

            // State 8 is the game-over picture that setState prepares after a battle. Once
            // MainMenuScreen.frameCount passes 100, the menu's resources are restored and the
            // picture is dropped.
            case MAIN_MENU:
                if (MainMenuScreen.state == 8) {
                    if (MainMenuScreen.frameCount > 100) {
                        mainMenu.ensureResources();
                        MainMenuScreen.state = 0;
                        MainMenuScreen.gameRunning = false;
                        mainMenu.gameOverImage = null;
                        MainMenuScreen.frameCount = 0;
                    }
                }
                frameDelay(50L, true);
                break;
        }
    }

    /**
     * One quarter of a tile step. It records facing and shifts the view through slide: directions
     * 1 and 2 change the column and 3 and 4 change the row, matching dirY and dirX.
     */
    private void moveInDirection(int direction) {
        facing = direction;
        switch (direction) {
            case 1:
                slide(2, -1, 0, -1);
                break;

            case 2:
                slide(-2, 1, 0, 1);
                break;

            case 3:
                slide(-2, -1, -1, 0);
                break;

            case 4:
                slide(2, 1, 1, 0);
                break;

            default:
                break;
        }
    }


    /**
     * Also clears endScreen, so a call that ends a dialog leaves the end screen too.
     */
    public void clearText() {
        textRows.removeAllElements();
        endScreen = false;
    }

    /**
     * Replaces all four MapRenderer layers with the contents of /data/map<level>.map. eventLayer
     * starts at zero and gets its markers from loadLevelData.
     */
    private void loadMap(int level) {
        try {
            InputStream is = null;
            is = getClass().getResourceAsStream(new StringBuffer().
                                                append("/data/map")
                                                .append(level)
                                                .append(".map")
                                                .toString());
            // The map file starts with one byte for the row count and one for the column count.
            // Then, for each cell, come three bytes: ground, unit, effect. Every value is cast to
            // byte, so stored values above 127 come back negative.
            mapRows = (byte) is.read();
            mapCols = (byte) is.read();
            MapRenderer.groundLayer = null;
            MapRenderer.effectLayer = null;
            MapRenderer.unitLayer = null;
            MapRenderer.eventLayer = null;
            MapRenderer.groundLayer = new byte[mapRows][mapCols];
            MapRenderer.effectLayer = new byte[mapRows][mapCols];
            MapRenderer.unitLayer = new byte[mapRows][mapCols];
            MapRenderer.eventLayer = new byte[mapRows][mapCols];
            for (int i = 0; i < mapRows; i++) {
                // columns are stored in reverse order
                int col = mapCols;
                // Example: with mapCols 3, the three triples of a row land in columns 2, 1 and 0.
                for (int j = 0; j < mapCols; j++) {
                    col--;
                    MapRenderer.groundLayer[i][col] = (byte) is.read();
                    MapRenderer.unitLayer[i][col] = (byte) is.read();
                    MapRenderer.effectLayer[i][col] = (byte) is.read();
                    MapRenderer.eventLayer[i][col] = (byte) 0;
                }
            }
            is.close();
        } catch (IOException e) {
            // After an IOException the layers may be only partly filled, and loadLevelData still
            // runs.
            e.printStackTrace();
        }
        // This must run after the four layers are allocated, because loadLevelData writes markers
        // into the freshly zeroed eventLayer.
        loadLevelData(level);
    }

    /**
     * Runs on GAME frames while no dialog or end screen is shown. Between steps it fires the
     * standing cell's events and turns input into a step; during a step it moves a quarter tile
     * and times random battles.
     */
    private void updateMovement() {
        // Input and standing-cell events are checked only between steps; frames in the middle of a
        // step go straight to the movement part.
        if (moveStep == 4 | moveStep == 0) {
            // The standing cell's event is fired with type 3 first, and a true result ends this
            // frame before input is read, so no step starts. Type 4 is tried only while alertShown
            // is clear.
            if (MapRenderer.getEvent(tileRow * mapCols + tileCol) > 0) {
                if (eventManager.triggerEvent(levelIndex + 1,
                        MapRenderer.getEvent(tileRow * mapCols + tileCol), 3)) {
                    return;
                }
                if (!alertShown) {
                    if (eventManager.
                            triggerEvent(levelIndex + 1,
                            MapRenderer.getEvent(tileRow *
                            mapCols + tileCol), 4)) {
                        alertShown = true;
                    }
                }
            }
            if (inputCommand != 0) {
                pendingMove = inputCommand;
                updateTile(pendingMove);
                // A unit on the target cell blocks the step. On level 12, unit 13 can be walked
                // onto, and the sprite is placed at 51,41 first.
                if (tileFlag != 0) {
                    switch (levelIndex) {
                        case 12:
                            if ((tileFlag == 13)) {
                                playerSprite.setPosition(51, 41);
                                startMove();
                            } else {
                                moving = false;
                            }
                            break;
                        default:
                            moving = false;
                            break;
                    }
                } else {
                    // The move starts only onto a tile with a positive ground value and only when
                    // facing that way. A press in a new direction just turns the player.
                    if (tileType > 0 && pendingMove == facing) {
                        playerSprite.setPosition(48, 47);
                        startMove();
                    } else {
                            moving = false;
                    }

                }
                // facing is updated even when the step is refused, so a press in a new direction
                // turns the player and the next press walks.
                this.facing = pendingMove;
            }
        }
        // Example of the battle timer: idleTimer starts at 0, the first moving frame takes it to
        // -1, and it is reset to randomRange(100,200)/4, from 25 to 50. It then drops by one per
        // moving frame, four per tile, so a battle check comes after about 6 to 13 tiles. It
        // starts a battle only if the level's dataBlock is non-empty.
        if (moving) {
            moveInDirection(pendingMove);
            idleTimer--;
            moveStep--;
            if (idleTimer==0){
                if (dataLength>0){
                    battle.startBattle(dataBlock, true,(byte)0);
                }
            }if (idleTimer<0){
                idleTimer = randomRange(100,200)/4;
            }
        }
        // Step finished: the sprite returns to frame 0 and the overlay is shown again. A pending
        // CombatScreen.isReleased is consumed here and drops the held direction.
        if (moveStep == 0) {
            playerSprite.setFrameIndex(0);
            pendingMove = 0;
            moving = false;
            MapRenderer.showOverlay=true;
            if (CombatScreen.isReleased){
                CombatScreen.isReleased = false;
                inputCommand = 0;
            }

        }
    }

    /**
     * Scripted walk that blocks the calling thread. It moves along columns first and then rows,
     * four quarter steps with a 30 ms frameDelay per tile, without checking ground or units. Each
     * loop ends only when slide has brought tileCol or tileRow to its target. frameDelay repaints
     * during the walk, and moveStep is reset at the end.
     */
    public void walkTo(int targetRowIndex, int targetColIndex) {
        moving = true;
        MapRenderer.showOverlay=false;
        while (targetColIndex < tileCol) {
            for (int step = 4; step > 0; step--) {
                this.moveInDirection(1);
                frameDelay(30L, true);
            }
        }
        while (targetColIndex > tileCol) {
            for (int step = 4; step > 0; step--) {
                this.moveInDirection(2);
                frameDelay(30L, true);
            }
        }
        while (targetRowIndex < tileRow) {
            for (int step = 4; step > 0; step--) {
                this.moveInDirection(3);
                frameDelay(30L, true);
            }
        }
        while (targetRowIndex > tileRow) {
            for (int step = 4; step > 0; step--) {
                this.moveInDirection(4);
                frameDelay(30L, true);
            }
        }
        this.moveStep = 0;
        moving = false;
        MapRenderer.showOverlay=true;
    }

    /**
     * Moves the dialog one page or one script line on. If the shown text has more rows than
     * visibleLines, it drops the shown page and returns; otherwise it starts the next line of
     * textLines.
     */
    private void advanceText() {
        if (textMode) {
            if (textRows.size() > visibleLines) {
                for (int i = 0; i < visibleLines; i++) {
                    textRows.removeElementAt(0);
                }
                return;
            } else {
                clearText();
            }
        }
        if (lineIndex < textLines.length) {
            // the first two characters of a line hold the portrait number
            String s = textLines[lineIndex];
            // Each script line must start with two decimal digits for the portrait, or parseInt
            // throws NumberFormatException. Example: "03..." sets portraitIndex to 3, and the rest
            // is wrapped to 80 px with one visible line.
            portraitIndex = Integer.parseInt(s.substring(0, 2));
            showText(s.substring(2, s.length()), 80, 1);
            lineIndex++;
            s = null;
        } else {
            // End of script: the dialog state is reset and textMode is cleared so the map is drawn
            // again.
            hasText = false;
            textMode = false;
            portrait = null;
            lineIndex = 0;
            clearText();
        }
    }

    /**
     * New-game values. startPoint 3 makes the next loadLevelData move the player to the cell
     * recorded for marker 3, replacing the 8,8 set here.
     */
    public void resetGame() {
        gold = 0;
        this.inputCommand = 0;
        tileCol = 8;
        tileRow = 8;
        levelIndex = 0;
        startPoint = 3;
        eventManager.resetEvents();
        menu.resetItems();
        battle.resetGame();
        waiting = false;
        started = true;
    }

    /**
     * Examines the cell one step from the player in the given direction: its ground, unit and
     * event marker go into tileType, tileFlag and tileEvent, and a marked cell with a unit fires
     * its event with type 1. A target outside the map clears the step state and fires the standing
     * cell's event with type 2. Example: at row 0, direction 3 gives targetRow -1, so the type-2
     * branch runs.
     */
    private void updateTile(int direction) {
        this.targetRow = tileRow + dirX(direction);
        this.targetCol = tileCol + dirY(direction);
        if (this.targetRow >= 0 && this.targetRow < mapRows && this.targetCol >= 0
                && this.targetCol < mapCols) {
            this.tileType = MapRenderer.getGround(this.targetRow * mapCols
                    + this.targetCol);
            this.tileFlag = MapRenderer.getUnit(this.targetRow * mapCols
                    + this.targetCol);
            this.tileEvent = MapRenderer.getEvent(this.targetRow * mapCols + this.targetCol);
            if (this.tileEvent > 0 && this.tileFlag != 0) {
                if (!locked) {
                    eventManager.triggerEvent(levelIndex + 1, this.tileEvent, 1);
                }
            }
        } else {
            resetMove();
            if (MapRenderer.getEvent(tileRow *
                    mapCols + tileCol) > 0) {
                if (!locked) {
                    eventManager.triggerEvent(levelIndex + 1, MapRenderer.getEvent(tileRow * mapCols + tileCol), 2);
                }
            }
        }
    }

    /**
     * 48 to 57 are the number keys 0 to 9, 35 is '#' and 42 is '*'. These, the soft-key codes and
     * raw 8 pass through unchanged, so raw 8 then matches FIRE in keyPressed. Other codes become
     * game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, or 0.
     */
    int mapKey(int i) {
        int j;
        // number keys, soft keys and a few raw codes pass through unchanged
        if ((i >= 48 && i <= 57)
                || (i == -7) || (i == -6) || (i == 8) || (i == 35) || (i == 42)) {
            j = i;
        } else {
            j = getGameAction(i);
        }
        return j;
    }

    /**
     * Returns null when the image cannot be read; the IOException is only printed.
     */
    public static Image loadImageFile(String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Bottom status panel: panel image, two crops of iconImage, the combat level as a number, and
     * three bars. Each fill is 55 px times a percentage over 100; for example, 40 percent gives 22
     * px.
     */
    void drawStatusBars(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(panelImage, 0, 91, H_ALIGN);
        g.setClip(7, 99, 23, 22);
        g.drawImage(iconImage, 7, 99, H_ALIGN);
        g.setClip(25, 109, 17, 17);
        g.drawImage(iconImage, 2, 109, H_ALIGN);
        drawNumber(g, CombatScreen.level, 30, 117, 2, 0, false);
        for (int i = 0; i < 3; i++) {
            g.setColor(8947848);
            g.fillRect(52, 96 + i * 10, 57, 7);
            g.setColor(16305475);
            g.drawRect(52, 96 + i * 10, 56, 6);
        }
        g.setColor(16711680);
        g.fillRect(53, 97, (55 * battle.getStatPercent(0)) / 100, 5);
        g.setColor(30719);
        g.fillRect(53, 107, (55 * battle.getStatPercent(1)) / 100, 5);
        g.setColor(16755200);
        g.fillRect(53, 117, (55 * battle.getExpPercent()) / 100, 5);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the dialog: bottom panel, banner, speaker picture, text rows and the moving arrow.
     * portraitIndex 0 shows a crop of iconImage, and n of 1 or more shows portrait tile n - 1.
     * inputCommand is cleared on each dialog paint, so a direction held while the dialog is open
     * is dropped.
     */
    void drawPortraitDialog(Graphics g) {
        drawBottomPanel(g);
        g.setClip(0, 0, 128, 128);
        g.drawImage(bannerImage, 0, 78, H_ALIGN);
        if (portraitIndex == 0) {
            g.setClip(6, 85, 23, 22);
            g.drawImage(iconImage, 6, 85, H_ALIGN);
        } else {
            portrait.drawTile(g, 7, 86, portraitIndex - 1);
        }
        g.setClip(0, 0, 128, 128);
        drawTextRows(g, 37, 95);
        if (blinkPhase) {
            mainMenu.scrollArrow.drawTile(g, 25, 115, 1);
        } else {
            mainMenu.scrollArrow.drawTile(g, 25, 116, 1);
        }
        blinkPhase = !blinkPhase;
        inputCommand = 0;
    }

    /**
     * With withZero, it pads to digits places with tile 10 + line * 11, then draws digit tiles d +
     * line * 11, 8 px apart. Example: x 7 with digits 3 draws two pad tiles, then 7 at x2 + 16.
     * The other mode uses numberSprite: 25 draws tiles 1 and 4, 30 draws tiles 2 and 9, and a
     * single digit is drawn 2 px to the right.
     */
    public void drawNumber(Graphics g, int x, int x2, int y, int digits, int line, boolean withZero) {

        if (withZero) {
            String s = String.valueOf(Math.abs(x));
            if (s.length() < (x < 0 ? digits - 1 : digits)) {
                for (int i = 0; i < digits - s.length(); i++) {
                    digitSprite.drawTile(g, x2, y, 10+line*11);
                    x2 += 8;
                }
            }
            for (int i = 0; i < s.length(); i++) {
                int digit = (s.charAt(i)) - '0';
                digitSprite.drawTile(g, x2 + i * 8, y, digit+line*11);
            }
            s = null;
        } else {
            if (x >= 10) {
                numberSprite.drawTile(g, x2, y, x / 10 - 1);
                if (x % 10 == 0) {
                    numberSprite.drawTile(g, x2 + 4, y, 9);
                } else {
                    numberSprite.drawTile(g, x2 + 4, y, x % 10 - 1);
                }
            } else {
                numberSprite.drawTile(g, x2 + 2, y, x - 1);
            }
        }
    }

    /**
     * The flag argument is not read; this only delegates to drawTextRows.
     */
    public void drawTextLines(Graphics g, int i, int j, boolean flag) {
        drawTextRows(g, i, j);
    }

    /**
     * Order matters: the map first, then the player and the foreground drawn over it, then the
     * status panel, then the per-level strip at 5,5.
     */
    public void drawWorld(Graphics g) {
        tileMap.paint(g);
        drawMap(g);
        drawStatusBars(g);
        drawCell(g,levelIndex,5,5);
    }

    /**
     * Anchor 17 is Graphics.TOP plus HCENTER, so the message is centred at x 64. The timer falls
     * only when this runs, and paint skips it in text mode.
     */
    private void drawMessage(Graphics g) {
        if (messageTimer > 0) {
            if(message!=null){
                g.setColor(10804312);
                g.drawString(message, 64, 1, 17);
            }
            messageTimer--;
            if (messageTimer == 0) {
                message = null;
            }
        }
    }

    /**
     * Draws rows from scrollOffset up to scrollOffset + visibleLines or the end of textRows,
     * lineHeight + 1 px apart. Example: with 5 rows, visibleLines 2 and scrollOffset 4, only row 4
     * is drawn.
     */
    void drawTextRows(Graphics g, int x, int y) {
        g.setFont(fontMedium);
        g.setColor(255, 255, 255);
        for (int i = scrollOffset; i < (
                (textRows.size() - scrollOffset) >= visibleLines
                ? (visibleLines + scrollOffset) : textRows.size()); i++) {
            g.drawString((String) textRows.elementAt(i), x + 6, y + (lineHeight + 1) * (i - scrollOffset), 0);
        }
    }

    /**
     * Fills the lower panel and draws a corner of frameImage at each of its four corners, each
     * clipped to 16x16. Anchor 24 is TOP plus RIGHT and anchor 40 is BOTTOM plus RIGHT, so each
     * corner shows a different region of the image.
     */
    void drawBottomPanel(Graphics g) {
        g.setColor(6697881);
        g.fillRect(0, 91, 128, 37);
        g.setColor(14196784);
        g.drawRect(0, 91, 128, 37);
        g.setColor(8338697);
        g.drawRect(1, 92, 126, 36);
        g.setClip(0, 91, 16, 16);
        g.drawImage(frameImage, 0, 91, H_ALIGN);
        g.setClip(112, 91, 16, 16);
        g.drawImage(frameImage, 128, 91, 24);
        g.setClip(0, 112, 16, 16);
        g.drawImage(frameImage, 0, 96, H_ALIGN);
        g.setClip(112, 112, 16, 16);
        g.drawImage(frameImage, 128, 139, 40);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * A facing outside 1 to 4 keeps the sprite's current frame sequence; the map foreground is
     * drawn over the player.
     */
    private void drawMap(Graphics g) {
        if (facing > 0&&facing<5) {
            playerSprite.setCurrentFrame(this.facing - 1);
        }
        playerSprite.paint(g);
        tileMap.drawForeground(g);
    }

    /**
     * i is the number of steps left and j the total: the bar is (j - i) * 50 / j px, so i 10 gives
     * 0 and i 4 gives 30 when j is 10. j must not be 0.
     */
    void drawLoading(Graphics g, int i, int j, boolean flag
    ) {
        if (flag) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
        }
        g.setColor(15009017);
        g.drawString("载入中....", 64, 30, 17);
        g.setColor(33535);
        g.drawRect(38, 89, 52, 5);
        g.setColor(16742400);
        g.drawLine(39, 92, 39 + (j - i) * 50 / j, 92);
        g.setColor(16760832);
        g.drawLine(39, 91, 39 + (j - i) * 50 / j, 91);
        g.setColor(8272897);
        g.drawRect(39, 90, (j - i) * 50 / j, 3);
    }

    /**
     * Draws a strip of tileImage chosen by level: a 39x13 piece, and for most levels a second
     * piece 26 or 13 px wide to its right. The image is drawn at a negative offset so the clip
     * window shows the wanted region; in case 1 the second piece shows the image area from x 0, y
     * 52. Levels above 18 draw nothing.
     */
    private void drawCell(Graphics g, int a, int i, int j) {
        switch (a) {
            default:
                break;

            case 0:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j, H_ALIGN);
                break;

            case 1:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i+39,j-52,H_ALIGN);
                break;

            case 2:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i+39,j-65,H_ALIGN);
                break;

            case 3:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 13, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i+39,j-65,H_ALIGN);
                break;

            case 4:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j-13, H_ALIGN);
                break;    

            case 5:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 13, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i+39-26,j-52,H_ALIGN);
                break;

            case 6:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 13, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i+39-26,j-65,H_ALIGN);
                break;

            case 7:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 13, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i + 39 - 52,j-52,H_ALIGN);
                break;

            case 8:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 26, H_ALIGN);
                g.setClip(i + 39, j, 13, 13);
                g.drawImage(tileImage,i + 39-39,j-39,H_ALIGN);
                break;

            case 9:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 26, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i + 39,j-65,H_ALIGN);
                break;

            case 10:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 26, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i + 39 - 52,j-52,H_ALIGN);
                break;

            case 11:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 26, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i + 39 - 52,j-39,H_ALIGN);
                break;

            case 12:
                g.setClip(i, j, 52, 13);
                g.drawImage(tileImage, i, j - 39, H_ALIGN);
                break;

            case 13:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 39, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage,i + 39,j-65,H_ALIGN);
                break;

            case 14:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 39, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage, i + 39 - 52, j-65,H_ALIGN);
                break;

            case 15:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i, j - 39, H_ALIGN);
                g.setClip(i + 39, j, 26, 13);
                g.drawImage(tileImage, i + 39 - 52, j-52,H_ALIGN);
                break;

            case 16:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i - 39, j, H_ALIGN);
                break;

            case 17:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i - 39, j - 13, H_ALIGN);
                break;

            case 18:
                g.setClip(i, j, 39, 13);
                g.drawImage(tileImage, i - 39, j - 26, H_ALIGN);
                break;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Tile 3 at the lower right is drawn on each call. While flashing, tile 0 at the left is on
     * when blinkCounter / 10 is even, so counts 0 to 9 show it and 10 to 19 hide it, until the
     * count passes 100.
     */
    void drawPrompt(Graphics g) {
        if (!flashing && !waiting && showHint) {
            arrowSprite.drawTile(g, 2, 116, 0);
        }
        arrowSprite.drawTile(g, 114, 116, 3);
        if (flashing) {
            if ((blinkCounter / 10) % 2 == 0) {
                arrowSprite.drawTile(g, 2, 116, 0);
            }
            blinkCounter++;
            if (blinkCounter > 100) {
                flashing = false;
                blinkCounter = 0;
            }
        }
    }

    /**
     * Builds the game data and the map renderer that update and paint use through the static
     * fields.
     */
    public void initResources() {
        resources = new GameData();
        tileMap = new MapRenderer(this);
    }

    /**
     * Stops music, waits 40 ms with a garbage collection, then sets paused and clears running, so
     * run's loops end.
     */
    public void shutdown() {
        stopMusic();
        sleepMillis(40);
        paused = true;
        running = false;
    }

    /**
     * Begins a four-frame step and hides the map overlay until updateMovement finishes the step.
     */
    private void startMove() {
        moving = true;
        MapRenderer.showOverlay=false;
        moveStep = 4;
        if (!started) {
            started = true;
        }
    }

    /**
     * Row change for a direction: 3 gives -1, 4 gives +1, and any other value gives 0.
     */
    private int dirX(int direction) {
        if (direction == 3) {
            return -1;
        }
        return direction != 4 ? 0 : 1;
    }

    /**
     * Column change for a direction: 1 gives -1, 2 gives +1, and any other value gives 0.
     */
    private int dirY(int i) {
        if (i == 1) {
            return -1;
        }
        return i != 2 ? 0 : 1;
    }

    /**
     * Called when the canvas leaves the screen; the game loop stops updating until showNotify.
     */
    protected void hideNotify() {
        paused = true;
    }

    /**
     * Reads a record in the order serializeState writes it. With m false only the three purchase
     * flags are read. The arrays are filled to their current lengths, which must equal their
     * lengths when the record was written. startPoint becomes -1 so the next level load keeps the
     * saved tile.
     */
    private void loadState(byte[] data, boolean m) throws IOException {
        ByteArrayInputStream byArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(byArrayInputStream);
        if (dis.readByte() == 1) {
            ShopMenu.nextSceneBought = true;
        } else {
            ShopMenu.nextSceneBought = false;
        }
        if (dis.readByte() == 1) {
            ShopMenu.fullGameBought = true;
        } else {
            ShopMenu.fullGameBought = false;
        }
         if (dis.readByte() == 1) {
            ShopMenu.doubleExpEnabled = true;
        } else {
            ShopMenu.doubleExpEnabled = false;
        }
        if (m) {
            tileRow = dis.readInt();
            tileCol = (dis.readInt());
            levelIndex = dis.readInt();
            gold = dis.readInt();
            CombatScreen.experience = (dis.readInt());
            CombatScreen.level = dis.readByte();
            ShopMenu.storyIndex = (dis.readByte());
            if (dis.readByte() == 1) {
                MainMenuScreen.soundEnabled = true;
            } else {
                MainMenuScreen.soundEnabled = false;
            }
            for (int i = 0; i < battle.playerStats.length; i++) {
                battle.playerStats[i] = dis.readInt();
            }
            for (int j = 0; j < menu.itemCounts.length; j++) {
                menu.itemCounts[j] = dis.readInt();
            }
            for (int j = 0; j < menu.slotItems.length; j++) {
                menu.slotItems[j] = dis.readInt();
            }
            // Fills EventManager.inventory from the next bytes, matching the dos.write in
            // serializeState.
            dis.read(EventManager.inventory);
            for (int i = 0; i < menu.learnedSkills.length; i++) {
                menu.learnedSkills[i]=dis.readInt();
            }
            saveFlags[0] = dis.readByte();
            saveFlags[1] = dis.readByte();
            startPoint = -1;
        }
        byArrayInputStream.close();
        dis.close();
        byArrayInputStream = null;
        dis = null;
    }

    /**
     * Clears the step and the examined-cell values, so a stale tile does not block or trigger
     * after a load or an edge bump.
     */
    public void resetMove() {
        moveStep = 0;
        moving = false;
        tileType = 0;
        tileFlag = 0;
        tileEvent = 0;
        inputCommand = 0;
    }

    /**
     * Sends a command code to the active screen: 1 up, 2 left, 5 right, 6 down, 8 fire, the soft
     * keys -6 and -7, or 0 from keyReleased. In GAME with a script showing, 5 or 6 moves the text
     * on and 8 closes the whole script.
     */
    public void handleKey(int keyCode) {
        switch (gameState) {
            default:
                break;

            case MAIN_MENU:
                mainMenu.handleKey(keyCode);
                return;

            case ITEM_MENU:
                menu.onKeyAction(keyCode);
                return;

            case BATTLE:
                battle.handleKey(keyCode);
                return;

            case GAME:
                if (hasText) {
                    if (keyCode == 6 || keyCode == 5) {
                        advanceText();
                    }
                    if (keyCode == 8) {
                        hasText = false;
                        textMode = false;
                        lineIndex = 0;
                        portrait = null;
                        clearText();
                    }
                    return;
                }
                // On the end screen, only the fire key counts, and only after 20 paints.
                if (endScreen) {
                    if (keyCode == 8
                            && (endActive && endTimer > 20)) {
                        returnToMenu();
                    }
                } else {
                    handleControl(keyCode);
                }
                return;

            case SHOP_BUY:
            case SHOP_SELL:
                menu.onKeyNavigate(keyCode);
                return;
        }
    }
    //输入

    protected void keyPressed(int key) {
        // Presses are dropped while keysEnabled is clear. Number keys 2, 4, 6, 8 and 5 send the
        // same codes as up, left, right, down and fire.
        if (keysEnabled) {
            key = mapKey(key);
            if (key == -6) {
                handleKey(-6);
            } else if (key == -7) {
                handleKey(-7);
            } else {
                // game actions (1 up, 2 left, 5 right, 6 down, 8 fire) and number keys
                switch (key) {
                    case 1:
                    case 50:
                        handleKey(1);
                        break;

                    case 2:
                    case 52:
                        handleKey(2);
                        break;

                    case 5:
                    case 54:
                        handleKey(5);
                        break;

                    case 6:
                    case 56:
                        handleKey(6);
                        break;

                    case 8:
                    case 53:
                        handleKey(8);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Any release sends 0. In GAME this clears inputCommand, so a held walk stops after its
     * current step; other screens get the 0 as well.
     */
    public void keyReleased(int j) {
        handleKey(0);
    }

    /**
     * Map-mode keys: the soft keys open menus, directions set inputCommand for updateMovement, and
     * fire interacts.
     */
    private void handleControl(int nKeyCode) {
        switch (nKeyCode) {
            case -7:
                // -7 opens main-menu state 6 unless a scene is locked, stopping music when sound
                // is on and clearing the message timer.
                if (gameState != MAIN_MENU && !locked) {
                if (MainMenuScreen.soundEnabled) {
                    stopMusic();
                }
                showHint = false;
                frameDelay(30L, false);
                MainMenuScreen.state = 6;
                gameState = MAIN_MENU;
                messageTimer = 0;
                }
                break;
            case -6: // 二级菜单控制
                // -6 opens menu state 9 only while the player is idle and unlocked. Selection 5 is
                // chosen while the prompt is flashing; dialog text and the flashing are cleared.
                if (!moving && !locked) {
                    if (MainMenuScreen.soundEnabled) {
                        stopMusic();
                    }
                    MainMenuScreen.selection = 0;
                    MainMenuScreen.state = 9;
                    if (flashing) {
                        MainMenuScreen.selection = 5;
                    } else {
                        MainMenuScreen.selection = 0;
                    }
                    clearText();
                    flashing = false;
                    blinkCounter = 0;
                    flashing = false;
                    blinkCounter = 0;
                    gameState = MAIN_MENU;
                }
                break;

            // Key codes become map directions: up gives 1, down 2, left 3 and right 4, matching
            // dirX, dirY and moveInDirection.
            case 1:
                inputCommand = 1;
                break;

            case 2:
                inputCommand = 3;
                break;

            case 5:
                inputCommand = 4;
                break;

            case 6:
                inputCommand = 2;
                break;

            case 8:
            {
                // If the type-4 event can fire on the standing cell, that uses up the press;
                // otherwise the player interacts with the cell ahead unless locked or the banner
                // is active.
                if (alertShown) {
                    if (eventManager.triggerEvent(levelIndex + 1, MapRenderer.getEvent(tileRow * mapCols + tileCol), 4)) {
                        alertShown = false;
                        break;
                    }
                }
                if ((!locked) && !effectActive){
                interact();
                }
        }
            break;
            default:
                break;
        }

        if (nKeyCode == 0) {
            inputCommand = 0;
        }
    }

    /**
     * Cuts image num_pic out of /data/<num_sources>.dat. It skips resourceOffsets[n][2k] bytes,
     * reads resourceOffsets[n][2k + 1] bytes and decodes them. Example: loadResourceImage(2, 1)
     * skips 1319 bytes and decodes the next 1056. Any failure, including an index outside the
     * table, gives null.
     */
    public Image  loadResourceImage(byte num_pic, int num_sources) {
        InputStream   i = getClass().getResourceAsStream("/data/" + num_sources + ".dat");
        Image image = null;
        int offset_start = 0;
        int size = 0;
        byte buf[] = null;
        try {
            try {
                int offset = resourceOffsets[num_sources][num_pic * 2];
                size = resourceOffsets[num_sources][num_pic * 2 + 1];
                buf = new byte[size];
                DataInputStream in = new DataInputStream(i);
                in.skipBytes(offset);
                in.readFully(buf, offset_start, size);
                image = Image.createImage(buf, 0, size);
            } catch (Exception e) {
            } finally {
                i.close();
            }
        } catch (Throwable e) {
        }
        return image;
    }


    /**
     * Runs at the start of the game thread, before the first update; playMusicFor and stopMusic
     * use the player created here.
     */
    private void initGame() {
        sound = new SoundPlayer();
    }

    /**
     * Loads the number digits, the button tiles and the tileImage that drawCell cuts, and creates
     * the shop menu.
     */
    public void initSprites() {
        digitSprite = new AnimatedSprite(loadResourceImage((byte)1, 0), 8, 10);
        menu = new ShopMenu(this);
        buttonSprite = new AnimatedSprite(loadImageFile("/images/button.png"), 25, 15);
        tileImage = loadResourceImage((byte)2, 1);
    }

    /**
     * Writes the level's markers into eventLayer and into positions, then places the player and
     * selects the encounter data. Entries are triples; for example (3, 5, 7) sets eventLayer[5][7]
     * to 3 and positions[6..8] to 3, 5, 7, so with startPoint 3 the player goes to row 5, column
     * 7. Marker numbers must lie from 1 to 14 to fit positions.
     */
    private void loadLevelData(int level) {
        if (positions != null) {
            positions = null;
        }
        positions = new byte[42];
        // entries are triples: marker number, row, column
        byte[] pairedBytes = GameData.pairedByteTable[level];
        entryCount = GameData.pairedByteTable[level].length / 3;
        for (int i = 0; i < entryCount; i++) {
            MapRenderer.eventLayer[pairedBytes[i * 3 + 1]][pairedBytes[i * 3 + 2]] = pairedBytes[i * 3];
        }
        for (int i = 0; i < entryCount; i++) {
            for (int j = 0; j < 3; j++) {
                positions[(pairedBytes[i * 3] - 1) * 3 + j] = pairedBytes[i * 3 + j];
            }
        }
        // 14 is the number of marker slots in positions.
        entryCount = 14;
        // A startPoint of 0 or less keeps the current tileRow and tileCol; that is how a loaded
        // game, with startPoint -1, keeps its saved position.
        if (startPoint > 0) {
            tileRow = positions[(startPoint - 1) * 3 + 1];
            tileCol = positions[(startPoint - 1) * 3 + 2];
        }

        this.dataBlock = GameData.skillSlots[level];
        this.dataLength = dataBlock.length;
    }

    /**
     * Pages textRows by visibleLines. Forward moves only while more rows remain, and back stops at
     * 0. Example: with 5 rows and 2 visible, offsets go 0, 2, 4 and stop.
     */
    public void scroll(int direction) {
        if (textRows.size() - scrollOffset > visibleLines && direction == 1) {
            scrollOffset += visibleLines;
        }
        if (scrollOffset > 0 && direction == -1) {
            scrollOffset -= visibleLines;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Loads the static images shared by the status panel, the dialog frame and the banner, and the
     * small number sprite.
     */
    public void loadImages() {

        iconImage = loadResourceImage((byte) 6, 0);
        panelImage = loadResourceImage((byte) 5, 0);
        frameImage = loadResourceImage((byte)15, 1);
        bannerImage = loadResourceImage((byte)11, 1);
        numberSprite = new AnimatedSprite(loadResourceImage((byte)7, 1), 3, 5);
    }

    /**
     * Shifts the map view by twice the given amounts. Once tileMap.scrollY reaches 4 or -4, the
     * player's cell moves by rowStep and colStep, the visible cells are refilled, and scrollView
     * rebases the view.
     */
    private void slide(int viewX, int viewY, int rowStep, int colStep) {
        tileMap.moveView(-(viewX*2), -(viewY*2));
        if (tileMap.scrollY == 4 || tileMap.scrollY == -4) {
            tileRow += rowStep;
            tileCol += colStep;
            tileMap.fillVisibleCells();
            tileMap.scrollView(rowStep,colStep);
        }
    }

    /**
     * Creates the event manager, the battle screen and the UI helper; other methods here read
     * eventManager and battle without null checks.
     */
    void initObjects() {
        eventManager = new EventManager(this);
        battle = new CombatScreen(this);
        this.ui = new GameUi();
    }

    /**
     * Four frame sequences, one per facing, each returning to its first frame on every other step;
     * the image is 12 of /data/1.dat.
     */
    public void initPlayerSprite() {
        playerSprite = new AnimatedSprite(17, 32);
        playerSprite.setFrames(new byte[][]{{0, 1, 0, 2}, {3, 4, 3, 5}, {6, 7, 6, 8}, {9, 10, 9, 11}}, new byte[]{1, 1, 1, 1});
        playerSprite.setImage(loadResourceImage((byte) 12, 1));
    }

    /**
     * Draws the active mode. In GAME the dialog, the end screen and the map shut each other out,
     * in that order of priority.
     */
    public void paint(Graphics g) {
        g.setFont(fontMedium);

        switch (gameState) {
            default:
                break;

            case MAIN_MENU:
                mainMenu.render(g);
                break;

            case GAME:

                // The portrait is reloaded if it was dropped when a script ended or was closed.
                if (textMode && hasText) {//加载文本
                    if (portrait == null) {
                        this.portrait = new AnimatedSprite(loadResourceImage((byte)16,1),23,22);
                    }
                    drawPortraitDialog(g);
                } else if (endScreen) {
                    if (endActive) {
                        g.drawImage(endImage, 0, 0, H_ALIGN);
                        // endTimer counts paints, not update calls.
                        endTimer++;
                        if (endTimer > 80) {
                            returnToMenu();
                        }
                    }
                } else {
                    drawWorld(g);
                    drawPrompt(g);
                }
                break;
            case ITEM_MENU:
                drawStatusBars(g);
                menu.paint(g);
                break;

            case BATTLE:
                battle.paint(g);
                break;

            case SHOP_BUY:
                drawStatusBars(g);
                menu.paintBuyList(g);
                break;

            case LOADING:
                drawLoading(g,transitionTimer,10,true);
                break;

            case SHOP_SELL:
                drawStatusBars(g);
                menu.paintSellList(g);
                break;

        }
        // The message overlay is drawn over any mode except while text is showing, and its timer
        // waits during that time.
        if (!textMode) {
            drawMessage(g);
        }

    }

    /**
     * Collects garbage before sleeping; an interrupt just ends the sleep early.
     */
    public static void sleepMillis(int millis) {
        System.gc();
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 to a - 1, or 0 when a is 0 or less.
     */
    public static int randomInt(int a) {
        if (a <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % a;
    }

    /**
     * Inclusive range: randomRange(100, 200) returns 100 to 200.
     */
    public static int randomRange(int a, int b) {
        return a + randomInt((b - a) + 1);
    }

    /**
     * True when a draw from 0 to 99 is below a, so chance(30) is true for draws 0 to 29.
     */
    public static boolean chance(int a) {
        return randomInt(100) < a;
    }

    /**
     * A store whose next record ID is 1 has never had a record added, so it is reported as having
     * no game. With level 0 only that check is made; otherwise record 1 is read and passed to
     * loadState with m.
     */
    public boolean loadGame(int level,boolean m) {
        boolean bFoundGame = false;
        try {
            this.recordStore = RecordStore.openRecordStore("GameRecord", true);
            if (this.recordStore.getNextRecordID() == 1) {
                recordStore.closeRecordStore();
                recordStore = null;
                return bFoundGame;
            }
            if (level != 0) {
                byte[] data = null;
                data = this.recordStore.getRecord(1);
                loadState(data, m);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        bFoundGame = true;
        return bFoundGame;
    }

    /**
     * Record layout: three flag bytes; ints for row, column, level, gold and experience; bytes
     * for combat level, shop index and sound; then int arrays, the raw inventory bytes, equip ints
     * and the two saveFlags bytes.
     */
    private byte[] serializeState() throws IOException {
        // The field order must match loadState exactly; adding a field means changing both, and
        // records written before the change would no longer read correctly.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        if (ShopMenu.nextSceneBought) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        if (ShopMenu.fullGameBought) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
         if (ShopMenu.doubleExpEnabled) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        dos.writeInt(tileRow);
        dos.writeInt(tileCol);
        dos.writeInt(levelIndex);
        dos.writeInt(gold);
        dos.writeInt(CombatScreen.experience);
        dos.writeByte(CombatScreen.level);
        dos.writeByte(ShopMenu.storyIndex);
        if (MainMenuScreen.soundEnabled) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        for (int i = 0; i < battle.playerStats.length; i++) {
           dos.writeInt(battle.playerStats[i]);
        }
        for (int j = 0; j < menu.itemCounts.length; j++) {
            dos.writeInt(menu.itemCounts[j]);
        }
        for (int j = 0; j < menu.slotItems.length; j++) {
           dos.writeInt(menu.slotItems[j]);
        }
        dos.write(EventManager.inventory);
        for (int i = 0; i < menu.learnedSkills.length; i++) {
           dos.writeInt(menu.learnedSkills[i]);
        }
        dos.writeByte(saveFlags[0]);
        dos.writeByte(saveFlags[1]);
        baos.close();
        dos.close();
        return baos.toByteArray();
    }

    /**
     * The save is kept in record 1: the first save adds it to the empty store, and later saves
     * overwrite it.
     */
    public void saveGame() {
        try {
            this.recordStore = RecordStore.openRecordStore("GameRecord",true);
            byte[] data = serializeState();
            if (this.recordStore.getNextRecordID() == 1) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loops until running is cleared; while paused, the outer loop keeps cycling without calling
     * update. On exit it shuts down, tells the MIDlet it is destroyed, and resets running.
     */
    public void run() {
        initGame();

        while (running) {
            while (!paused) {
                update();
            }
        }

        shutdown();
        midlet.notifyDestroyed();
        running=true;
    }

    /**
     * Switches mode and does the setup that mode needs; the old mode is kept in previousState.
     */
    public void setState(byte b) {
        previousState = gameState;
        gameState = b;
        switch (gameState) {
            default:
                break;

            case MAIN_MENU:
                // After a battle, the menu shows the game-over picture in state 8, which update
                // clears after about 100 frames.
                if (previousState == BATTLE) {
                    mainMenu.gameOverImage = loadResourceImage((byte) 3, 0);
                    MainMenuScreen.state = 8;
                    locked = false;
                    return;
                }
                break;

            case ITEM_MENU:
                menu.cursor = 0;
                menu.scrollOffset = 0;
                menu.refreshList();
                break;

            case BATTLE:
                return;

            case SHOP_BUY:
                menu.loadTables();
                break;

            // Every load restarts the countdown at 10. A map-sprite reload or a battle load needs
            // nothing more. A load from the map clears the step; a load from the menu resets the
            // game and either reads the full save or begins a new game with menu.addItem(20, 2)
            // and facing 1.
            case LOADING:
                transitionTimer = 10;
                if (reloadingMap) {
                    return;
                }
                if (loadingBattle) {
                    return;
                }

                if (previousState == GAME) {
                    moveStep = 0;
                    resetMove();
                }else if (previousState == MAIN_MENU) {
                   if (MainMenuScreen.loadRequested) {
                       resetGame();
                       loadGame(1,true);
                       battle.recalcStats();
                       running=true;
                       quitting=false;
                   }else{
                       resetGame();
                       running=true;
                       menu.addItem(20,2);
                       facing=1;
                   }
                }
                break;

            case SHOP_SELL:
                menu.refreshVisible();
                break;
        }
    }

    /**
     * The canvas is visible again, so the loop resumes calling update.
     */
    protected void showNotify() {
        paused = false;
    }
    /**
     * Timing values used only inside frameDelay.
     */
    private long frameStart, frameEnd, frameTime;

    /**
     * Requests a repaint and sleeps for what is left of millis. repaint only schedules painting,
     * so the measured time covers the request. Example: millis 100 and 12 ms elapsed gives an 88
     * ms sleep. Both branches currently do the same work.
     */
    public void frameDelay(long millis, boolean isSkill) {
        if (isSkill) {
            frameStart = System.currentTimeMillis();
            repaint();
            frameEnd = System.currentTimeMillis();
            frameTime = frameEnd - frameStart;
            if (frameTime < millis) {
                try {
                    Thread.sleep(millis - frameTime);
                } catch (Exception e) {
                }
            }
        } else {
            frameStart = System.currentTimeMillis();
            repaint();
            frameEnd = System.currentTimeMillis();
            frameTime = frameEnd - frameStart;
            if (frameTime < millis) {
                try {
                    Thread.sleep(millis - frameTime);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only names ending in "0" start music, and then only when nothing is playing; the same MIDI
     * file is loaded each time, with setLoops(-1).
     */
    public final static void playMusicFor(String name) {
        if (!soundEnabled) {
            return;
        }
        if (name.endsWith("0") && (!sound.isPlaying())) {
            sound.load("/sounds/mightsword0.mid");
            sound.setLoops(-1);
            sound.play();
        }
    }

    /**
     * Does nothing while this class's soundEnabled is clear; the soft-key handlers also check
     * MainMenuScreen.soundEnabled before calling it.
     */
    final static void stopMusic() {
        if (!soundEnabled) {
            return;
        }
        sound.stop();
    }

    /**
     * Appends wrapped rows to textRows without clearing it, resets the scroll to the top, and
     * shows maxLines rows per page. A null text only switches text mode on.
     */
    public void showText(String format, int maxWidth, int maxLines) {
        scrollOffset = 0;
        visibleLines = maxLines;
        if (format != null) {
            wrapText(format, maxWidth);
        }
        textMode = true;
    }

    /**
     * Starts dialogue script n from GameData.dialogueScripts with keys disabled, so no press lands
     * while the dialog state is half set up; advanceText then shows the first line.
     */
    public void showTextBlock(byte n) {
        keysEnabled=false;
        hasText = false;
        textMode = false;
        textLines = null;
        portrait = new AnimatedSprite(loadResourceImage((byte)16,1),23,22);
        textLines =GameData.dialogueScripts[n];

        hasText=true;
        textMode=true;
        lineIndex=0;
        advanceText();
        keysEnabled=true;
    }
    /**
     * Lines of the script being shown; lineIndex is the next line advanceText will show.
     */
    private String[] textLines;

    private byte lineIndex;
    /**
     * waiting hides the left arrow in drawPrompt.
     */
    private boolean waiting;
    public int lineHeight;
    public int visibleLines;
    private String message;

    /**
     * Prepares text state before anything is drawn: the row height comes from fontMedium, and
     * arrowSprite is needed by drawPrompt and the menu.
     */
    public void initText() {
        lineIndex = 0;
        lineHeight = fontMedium.getHeight();
        textRows = new Vector<>();
        arrowSprite = new AnimatedSprite(loadResourceImage((byte)4,0), 14, 12);
    }
    /**
     * Wrapped rows waiting to be drawn; showText appends to it and clearText or advanceText
     * empties it.
     */
    public Vector textRows;

    // splits text into rows at "/n" markers and wherever a row gets wider than maxWidth
    public void wrapText(String text, int maxWidth) {
        // The marker is the two characters "/n", not a newline. Example: "ab/ncd" adds "ab" when i
        // reaches 4 and continues with "cd". When a prefix of i characters is wider than maxWidth,
        // the first i - 1 go to a row; maxWidth must fit at least one character.
        for (int i = 1; i <= text.length(); i++) {
            if (i > 1 && text.substring(i - 2, i).equals("/n")) {
                String temp1 = text.substring(0, i - 2);
                textRows.addElement(temp1);
                text = text.substring(i);
                i = 0;
            }
            if (i != 0) {
                if ((fontMedium.stringWidth(text.substring(0, i))) > maxWidth) {
                    String temp = text.substring(0, i - 1);
                    textRows.addElement(temp);
                    text = text.substring(i - 1);
                    i = 0;
                }
            }
        }
        if (text.length() > 0) {
            textRows.addElement(text);
        }
    }

    /**
     * Shows the message at the top for 50 paints, replacing any message still showing.
     */
    public void showMessage(String message) {
        messageTimer = 50;
        this.message = message;
    }
    
    /**
     * Returns from the end screen or game over to the main menu, restoring its resources and
     * clearing the end image, the lock and any dialog text.
     */
    void returnToMenu() {
        mainMenu.ensureResources();
        MainMenuScreen.state = 0;
        MainMenuScreen.gameRunning = false;
        gameState = MAIN_MENU;
        endTimer = 0;
        endImage = null;
        endActive = false;
        locked = false;
        clearText();
    }
}
