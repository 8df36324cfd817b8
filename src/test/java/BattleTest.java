import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** Battles: commands, wins, and the damage rule they rest on. */
public class BattleTest extends GameHarness {
    /** A wild battle against enemy 0 (HP 30, defence 2-4, attack 9-13, 20 exp), started from the map. */
    static void startWild() throws Exception {
        if (!MainScreen.inGameMode) {
            newGame();
        }
        if (GameCanvas.gameState == 3) {
            flee(); // a failed test's battle
        }
        GameCanvas.battle.updateStats();
        startBattle();
    }

    static int enemyHp() throws Exception {
        return ((int[]) field(BattleScreen.class, GameCanvas.battle, "enemyStats"))[0];
    }

    static int hint() throws Exception {
        assertTrue("the hint shows", (Byte) field(BattleScreen.class, GameCanvas.battle, "skillMsgTimer") > 0);
        return (Byte) field(BattleScreen.class, GameCanvas.battle, "skillMsgType");
    }

    static void roundOver() throws Exception {
        waitFor("the command menu", () -> BattleScreen.state == 1);
    }

    /** Flees (from the command menu or a skill or item list) and leaves the result. */
    static void flee() throws Exception {
        if (BattleScreen.state != 6) {
            press(SOFT_RIGHT); // out of a skill or item list
            roundOver();
            command(3);
            assertEquals(6, BattleScreen.state);
        }
        press(FIRE);
        waitFor("the map", () -> GameCanvas.gameState == 0);
    }

    @Test
    public void attackHurtsShortSkillsAreRefusedAnItemHealsAndFleeEndsAWildBattle() throws Exception {
        startWild();
        int[] ps = GameCanvas.battle.playerStats;
        command(0);
        roundOver();
        assertTrue(enemyHp() < 30);

        ps[1] = 0;
        command(1);
        assertEquals(4, BattleScreen.state);
        press(FIRE); // skill 0 costs 4 MP
        assertEquals(3, hint());
        assertEquals(4, BattleScreen.state);
        assertEquals(0, ps[1]);
        press(SOFT_RIGHT);

        ps[1] = ps[3];
        GameCanvas.stats.learnedSkills[3] = 1;
        GameCanvas.stats.learnedSkills[4] = 1; // skills 0, 1, 3, 4; item 27 none
        command(1);
        press(RIGHT, 3);
        press(FIRE);
        assertEquals(1, hint());
        assertEquals(4, BattleScreen.state);
        assertEquals(ps[3], ps[1]);
        GameCanvas.stats.learnedSkills[3] = GameCanvas.stats.learnedSkills[4] = 0;
        press(SOFT_RIGHT);

        ps[0] = ps[2] - 20;
        int potions = GameCanvas.stats.itemCounts[20];
        command(2);
        assertEquals(5, BattleScreen.state);
        press(FIRE); // 金创药 +50, capped at max HP
        assertEquals(ps[2], ps[0]);
        assertEquals(potions - 1, GameCanvas.stats.itemCounts[20]);
        roundOver();

        flee();
    }

    /** With exp 120 at level 1, the 20 exp of the win carry over twice: level 3 with 10 left. */
    @Test
    public void aWinGivesExpGoldADropLevelsUpAndReturnsToTheSameTile() throws Exception {
        startWild();
        int row = GameCanvas.playerRow, col = GameCanvas.playerCol;
        int[] ps = GameCanvas.battle.playerStats, bag = GameCanvas.stats.itemCounts;
        int gold = GameCanvas.gold, drops = bag[23], maxHp = ps[2];
        BattleScreen.exp = 120;
        ps[0] = 5;
        ps[1] = 0;
        winDrawing(5); // gold 5, drop dropTable[0][1] = 23, given (5 < 50)
        assertEquals(3, BattleScreen.level);
        assertEquals(10, BattleScreen.exp);
        assertEquals(gold + 5, GameCanvas.gold);
        assertEquals(drops + 1, bag[23]);
        assertTrue(ps[2] > maxHp);
        assertEquals(ps[2], ps[0]);
        assertEquals(ps[3], ps[1]);
        press(FIRE);
        waitFor("the map", () -> GameCanvas.gameState == 0);
        assertEquals(0, GameCanvas.currentMap);
        assertEquals(row, GameCanvas.playerRow);
        assertEquals(col, GameCanvas.playerCol);

        // Wild gold grows with the enemy: enemy 5 gives 0 to 59.
        gold = GameCanvas.gold;
        startBattle(5, true, 0);
        winDrawing(50); // no drop (50 < 50 fails)
        assertEquals(gold + 50, GameCanvas.gold);
        press(FIRE);

        // A boss of type 1 teaches skill 3, as its result says (startBattle waits for the map).
        GameCanvas.stats.learnedSkills[3] = 0;
        startBattle(6, false, 1);
        winDrawing(50);
        assertEquals(1, GameCanvas.stats.learnedSkills[3]);
        press(FIRE);
        waitFor("the map", () -> GameCanvas.gameState == 0);
    }

    /** Strikes once with attack 999 while every random draw gives draw, and waits for the rewards. */
    static void winDrawing(int draw) throws Exception {
        GameCanvas.battle.playerStats[4] = 999;
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        Object real = random.get(null);
        random.set(null, new Random() {
            public int nextInt() {
                return draw;
            }
        });
        try {
            command(0);
            waitFor("the result", () -> BattleScreen.state == 6);
            Thread.sleep(500); // showResult sets state 6 first, then loads images and gives the rewards
        } finally {
            random.set(null, real);
        }
        assertEquals(1, GameCanvas.battle.outcome);
    }

    /** A hit weaker than the defence deals 0, both ways: it never heals. */
    @Test
    public void hitsBelowDefenceDealNothing() throws Exception {
        startWild();
        int[] ps = GameCanvas.battle.playerStats;
        ps[4] = 0; // against defence 2-4
        ps[6] = 99; // against attack 9-13
        int hp = ps[0];
        command(0);
        roundOver();
        assertEquals(30, enemyHp());
        assertEquals(hp, ps[0]);
        flee();
        GameCanvas.battle.updateStats();
    }
}
