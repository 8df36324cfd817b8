import static org.junit.Assert.*;

/**
 * Play helpers shared by the story tests (VillageTest, FieldTest, EndingTest): walking with wild
 * battles fled, closing talks, the menus, and the way from a New Game to the field.
 */
public abstract class StoryHarness extends GameHarness {

    static boolean at(int row, int col) {
        return GameCanvas.playerRow == row && GameCanvas.playerCol == col;
    }

    static void assertAt(int row, int col) {
        assertEquals("row", row, GameCanvas.playerRow);
        assertEquals("col", col, GameCanvas.playerCol);
    }

    static boolean inBattle() {
        return GameCanvas.gameState == 3 || GameCanvas.gameState == 5 && GameCanvas.battleMode;
    }

    /** Steps in direction key until the player stands on (row, col), fleeing wild battles on the way. */
    static void walk(int key, int row, int col) throws Exception {
        for (int i = 0; i < 3 && !at(row, col); i++) {
            step(key);
            fleeWild();
        }
        assertAt(row, col);
    }

    /** If a wild battle has begun: flee (command 3, fire, fire on the result) and wait for the map. */
    static void fleeWild() throws Exception {
        if (!inBattle()) {
            return;
        }
        waitFor("the battle menu", () -> GameCanvas.gameState == 3 && BattleScreen.state == 1);
        assertTrue("a wild battle", GameCanvas.battle.isWild);
        command(3);
        waitFor("the flee result", () -> BattleScreen.state == 6);
        press(FIRE);
        waitFor("the map after the battle", () -> GameCanvas.gameState == 0 && canvas.moveSteps == 0 && !GameCanvas.isMoving);
        Thread.sleep(150);
    }

    /** In a battle's command menu: attacks with the given attack and waits for the result or the next turn. */
    static void strike(int attack) throws Exception {
        waitFor("the command menu", () -> GameCanvas.gameState == 3 && BattleScreen.state == 1);
        GameCanvas.battle.playerStats[4] = attack;
        command(0);
        waitFor("the turn to end", () -> BattleScreen.state == 6 || BattleScreen.state == 1);
    }

    /** Wins the boss battle that follows a boss's talk and waits for the boss quest to end. */
    static void beatBoss() throws Exception {
        strike(999);
        assertEquals(6, BattleScreen.state);
        assertEquals(1, GameCanvas.battle.outcome);
        press(FIRE);
        waitFor("the map after the boss", () -> GameCanvas.gameState == 0 && !GameCanvas.inTransition);
    }

    /** Waits for a talk to show, then closes it with fire. */
    static void closeTalk() throws Exception {
        waitFor("a dialogue", () -> GameCanvas.inDialog && GameCanvas.inputEnabled && GameCanvas.gameState == 0);
        Thread.sleep(100);
        press(FIRE);
        assertFalse(GameCanvas.inDialog);
    }

    static void waitMap(int map) throws Exception {
        waitFor("map " + map, () -> GameCanvas.currentMap == map && GameCanvas.gameState == 0 && !GameCanvas.travelMode
                && !GameCanvas.inTransition);
        Thread.sleep(150);
    }

    /** In a MainScreen list: DOWN until entry is selected, then fire. */
    static void pick(int entry) throws Exception {
        for (int i = 0; i < 7 && MainScreen.selection != entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, MainScreen.selection);
        press(FIRE);
    }

    /** From the idle map: menu bar entry 0, then the system menu's entry. */
    static void systemMenu(int entry) throws Exception {
        waitFor("the idle map", () -> GameCanvas.gameState == 0 && !GameCanvas.inTransition && !GameCanvas.isMoving
                && !GameCanvas.inDialog);
        press(SOFT_RIGHT);
        assertEquals(9, MainScreen.gameState);
        for (int i = 0; i < 7 && MainScreen.selection != 0; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(0, MainScreen.gameState);
        assertTrue(MainScreen.inGameMode);
        pick(entry);
    }

    /** Back to the title (system menu entry 4) unless there already, then New Game. */
    static void startNew() throws Exception {
        if (!onTitle()) {
            systemMenu(4);
            waitFor("the title menu", GameHarness::onTitle);
        }
        newGame();
    }

    /** Talks to the elder (LEFT twice from the start), as the village marker needs. */
    static void meetElder() throws Exception {
        walk(LEFT, 4, 5);
        step(LEFT);
        closeTalk();
        waitFor("the elder's quest to end", () -> !GameCanvas.inTransition);
    }

    /** From (4,5) or (5,5) to the village marker (8,7). */
    static void walkToMarker() throws Exception {
        walk(RIGHT, 5, 5);
        walk(RIGHT, 6, 5);
        walk(DOWN, 6, 6);
        walk(DOWN, 6, 7);
        walk(RIGHT, 7, 7);
        walk(RIGHT, 8, 7);
    }

    /** New Game, the elder, the marker and fire: map 1 at its entry (5,1). */
    static void toField() throws Exception {
        startNew();
        meetElder();
        walkToMarker();
        waitFor("the marker's hint", () -> GameCanvas.eventTriggered);
        press(FIRE);
        waitMap(1);
        assertAt(5, 1);
    }

    /** The first step into the field runs its scene: walked to (5,4), one line. */
    static void passScene() throws Exception {
        step(DOWN);
        fleeWild();
        closeTalk();
        waitFor("the scene to end", () -> !GameCanvas.inTransition);
        assertAt(5, 4);
    }
}
