import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts GameMIDlet in MicroEmulator's headless 240x320 device inside the test JVM (the system
 * class loader, so the game's static fields are the ones seen here) and drives its canvas the
 * way the phone does, through keyPressed and keyReleased. Surefire gives every test class a
 * fresh JVM, so each class starts at the splash screen with an empty record store.
 */
public abstract class GameHarness {
    static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclassloader", "system", "GameMIDlet"});
        waitFor("the MIDlet", () -> GameMIDlet.instance != null && GameMIDlet.instance.canvas != null);
        canvas = GameMIDlet.instance.canvas;
        waitFor("the title menu", GameHarness::onTitle);
    }

    @AfterClass
    public static void leaveGame() {
        GameCanvas.running = false;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The top-line message, GameCanvas's private messageText. */
    static String message() throws Exception {
        return (String) field(GameCanvas.class, canvas, "messageText");
    }

    static boolean onTitle() {
        return GameCanvas.gameState == 1 && MainScreen.gameState == 0 && !MainScreen.inGameMode;
    }

    /** A wild battle against enemy 0, started from the idle map (map 0 has no encounters). */
    static void startBattle() throws Exception {
        startBattle(0, true, 0);
    }

    /** A battle against enemy, wild or of the given boss type, started from the idle map. */
    static void startBattle(int enemy, boolean wild, int type) throws Exception {
        waitFor("the map", () -> GameCanvas.gameState == 0 && !GameCanvas.inTransition && !GameCanvas.isMoving);
        GameCanvas.battle.start(new byte[]{(byte) enemy}, wild, (byte) type);
        waitFor("the battle menu", () -> GameCanvas.gameState == 3 && BattleScreen.state == 1);
    }

    /** Moves the battle command cursor (0 attack, 1 skill, 2 item, 3 flee) with RIGHT and fires. */
    static void command(int c) throws Exception {
        int at = (Integer) field(BattleScreen.class, GameCanvas.battle, "menuCursor");
        press(RIGHT, (c - at + 4) % 4);
        press(FIRE);
    }

    /** A short press: down, a frame of the game, up. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(30);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Presses key n times. */
    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Holds a direction on the map until the player has turned to it and taken one step, or was
     * blocked (facing it, standing, after a few frames).
     */
    static void step(int key) throws Exception {
        int row = GameCanvas.playerRow, col = GameCanvas.playerCol;
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end && GameCanvas.playerRow == row && GameCanvas.playerCol == col
                && GameCanvas.gameState == 0 && !GameCanvas.inTransition) {
            Thread.sleep(10);
        }
        canvas.keyReleased(key);
        waitFor("the step to end", () -> GameCanvas.gameState != 0 || canvas.moveSteps == 0 && !GameCanvas.isMoving);
        Thread.sleep(120);
    }

    /** From the title menu: New Game, then wait for map 0. */
    static void newGame() throws Exception {
        MainScreen.selection = 0;
        press(FIRE);
        waitFor("map 0", () -> GameCanvas.gameState == 0 && !GameCanvas.inTransition);
        Thread.sleep(300);
    }
}
