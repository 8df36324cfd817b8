/*
 * Drives map 1 of the story through the real game loop, using StoryHarness's helpers to walk,
 * fight, talk and pick menu entries, and checking the shared static state of GameCanvas,
 * QuestRunner, BattleScreen and MapData. Each test first calls toField and passScene, so it starts
 * on the field with the one-shot scene already played. The tests cover QuestRunner's flag checks,
 * random encounters, a save and load round trip, the guard battle and the gate's unpaid prompt.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Map 1 by play: the one-shot scene, a random battle, save and continue, the guard and the unpaid gate. */
public class FieldTest extends StoryHarness {

    @Test
    public void kind3SceneRunsOnceSteppingBackOnItDoesNothing() throws Exception {
        toField();
        passScene();
        assertEquals(1, QuestRunner.flags[QuestRunner.SEEN_FIELD]);
        walk(UP, 5, 3);
        walk(UP, 5, 2);
        // Gives the game loop time to start a quest; none may start, because tryStartQuest set
        // SEEN_FIELD when the scene first ran.
        Thread.sleep(500);
        assertFalse(GameCanvas.inTransition);
        assertFalse(GameCanvas.inDialog);
        assertAt(5, 2);
    }

    @Test
    public void walkingTheFieldMeetsAWildBattle() throws Exception {
        toField();
        passScene(); // a battle on its step is fled, and the scene's talk then closed
        int key = DOWN;
        for (int i = 0; i < 40 && !inBattle(); i++) {
            // The walk turns at column 11 and at column 3, so it stays between them and keeps
            // stepping on tiles where map 1's random battles can happen.
            key = GameCanvas.playerCol >= 11 ? UP : GameCanvas.playerCol <= 3 ? DOWN : key;
            step(key);
            Thread.sleep(100);
        }
        assertTrue("a battle within 40 steps", inBattle());
        waitFor("the battle", () -> GameCanvas.gameState == 3);
        assertTrue(GameCanvas.battle.isWild);
        fleeWild();
        assertEquals(1, GameCanvas.currentMap);
    }

    /** Also the runner's rule that quest flags survive a save and a load. */
    @Test
    public void saveOnTheFieldThenContinueAfterANewGameBringsItAllBack() throws Exception {
        toField();
        passScene();
        walk(DOWN, 5, 5);
        // Stand-ins for progress made in play: gold, a bag item, a level.
        GameCanvas.gold = 321;
        GameCanvas.stats.itemCounts[21] = 3;
        BattleScreen.level = 3;
        int row = GameCanvas.playerRow, col = GameCanvas.playerCol;
        int[] bag = GameCanvas.stats.itemCounts.clone();
        byte[] flags = QuestRunner.flags.clone();
        assertEquals(1, flags[QuestRunner.MET_ELDER]);
        assertEquals(1, flags[QuestRunner.SEEN_FIELD]);

        // Entry 1 saves; game state 5 is the confirmation screen.
        systemMenu(1);
        assertEquals("保 存 成 功", 5, MainScreen.gameState);
        press(FIRE);
        pick(4);
        waitFor("the title menu", GameHarness::onTitle);
        // These checks show the new game cleared gold, the bag and the flags, so the values seen
        // after Continue must come from the saved record.
        newGame();
        assertEquals(0, GameCanvas.currentMap);
        assertEquals(0, GameCanvas.gold);
        assertEquals(0, GameCanvas.stats.itemCounts[21]);
        assertEquals(0, QuestRunner.flags[QuestRunner.MET_ELDER]);
        systemMenu(4);
        waitFor("the title menu", GameHarness::onTitle);

        // One press of DOWN moves the title menu selection onto Continue.
        press(DOWN);
        assertEquals("Continue is present", 1, MainScreen.selection);
        press(FIRE);
        waitMap(1);
        assertAt(row, col);
        assertEquals(3, BattleScreen.level);
        assertEquals(321, GameCanvas.gold);
        assertArrayEquals(bag, GameCanvas.stats.itemCounts);
        assertEquals(Arrays.toString(flags), Arrays.toString(QuestRunner.flags));
    }

    @Test
    public void theGuardGivesSkill3AndLeavesThenTheUnpaidGateStaysShut() throws Exception {
        toField();
        passScene();
        walk(DOWN, 5, 5);
        walk(DOWN, 5, 6);
        step(LEFT); // the guard at (4,6)
        closeTalk();
        beatBoss();
        assertEquals(1, GameCanvas.stats.learnedSkills[3]);
        // winBoss(1) emptied the guard's cell, entry 3 on map 1.
        assertEquals(0, MapData.cellCounts[4][6]);

        for (int col = 7; col <= 11; col++) {
            walk(DOWN, 5, col);
        }
        // The gate quest needs BEAT_GUARD, and nextScenePurchased is false, so its first step
        // opens the paid prompt as option 4.
        step(DOWN); // off the far edge: the gate
        waitFor("the paid prompt", () -> GameCanvas.gameState == 2);
        assertEquals(5, GameCanvas.stats.tabIndex);
        assertEquals(4, ShopScreen.menuIndex);
        press(SOFT_LEFT); // the stand-in answers unpaid
        assertEquals("短信发送失败", message());
        // The wait lets the quest's next step find the way still unpaid and end the quest without
        // travel, leaving the player at (5,11).
        Thread.sleep(1000);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(1, GameCanvas.currentMap);
        assertFalse(GameCanvas.inTransition);
        assertAt(5, 11);
    }
}
