import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles (set up with battle.start, since map 0 has no encounters): sprite animation, and
 * losing with the revive offer unpaid, backed out of, and paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LossTest extends GameHarness {

    /** Puts the command cursor on attack (RIGHT moves it on) and presses fire without waiting. */
    static void attack() throws Exception {
        for (int i = 0; i < 4 && (Integer) field(BattleScreen.class, GameCanvas.battle, "menuCursor") != 0; i++) {
            press(RIGHT);
        }
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
    }

    /** A battle with 1 HP left: the enemy's answer kills; fire on the result opens the revive offer. */
    static void loseBattle() throws Exception {
        startBattle();
        lose();
    }

    /** In the battle menu: a harmless strike with 1 HP left, then as loseBattle. */
    static void lose() throws Exception {
        GameCanvas.battle.playerStats[4] = 0;
        GameCanvas.battle.playerStats[0] = 1;
        GameCanvas.battle.playerStats[1] = 0;
        attack();
        waitFor("the result", () -> BattleScreen.state == 6);
        assertEquals("lost", 2, GameCanvas.battle.outcome);
        press(FIRE);
        waitFor("the revive offer", () -> GameCanvas.gameState == 2);
        assertEquals(5, GameCanvas.stats.tabIndex);
        assertEquals(3, ShopScreen.menuIndex);
        assertTrue(ShopScreen.dialogOpen);
    }

    static void waitForTitle() throws Exception {
        waitFor("the title menu", GameHarness::onTitle);
    }

    @Test
    public void a_battleSpritesAnimate() throws Exception {
        newGame();
        startBattle();
        attack();
        int fighterMax = 0, enemyMax = 0;
        boolean left = false;
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !(left && BattleScreen.state == 1)) {
            left |= BattleScreen.state != 1;
            AnimSprite fighter = GameCanvas.battle.fighterSprite, enemy = GameCanvas.battle.enemySprite;
            for (int v : (int[]) field(AnimSprite.class, fighter, "frameTicks")) fighterMax = Math.max(fighterMax, v);
            for (int v : (int[]) field(AnimSprite.class, enemy, "frameTicks")) enemyMax = Math.max(enemyMax, v);
            Thread.sleep(5);
        }
        assertEquals(3, GameCanvas.gameState);
        assertTrue("the hero's strike animates", fighterMax > 0);
        assertTrue("the enemy's strike animates", enemyMax > 0);
        press(LEFT);
        press(FIRE);
        press(FIRE);
        waitFor("the map after fleeing", () -> GameCanvas.gameState == 0);
    }

    @Test
    public void b_unpaidReviveEndsInGameOverThenTitle() throws Exception {
        loseBattle();
        press(SOFT_LEFT);
        assertEquals("短信发送失败", field(GameCanvas.class, canvas, "messageText"));
        assertEquals("game-over picture", 8, MainScreen.gameState);
        assertEquals(1, GameCanvas.gameState);
        waitForTitle();
    }

    /** Lost to the final boss while its HP is above half: the next wild enemy has no defence phase. */
    @Test
    public void c_backOnReviveThenNewGameWalksAndFightsAsUsual() throws Exception {
        newGame();
        startBattle(8, false, 3);
        lose();
        press(SOFT_RIGHT);
        assertEquals("game-over picture", 8, MainScreen.gameState);
        waitForTitle();
        newGame();
        assertFalse(GameCanvas.inDialog);
        step(DOWN);
        assertEquals("walkable", 6, GameCanvas.playerCol);

        startBattle();
        GameCanvas.battle.playerStats[4] = 999;
        attack();
        waitFor("the result", () -> BattleScreen.state == 6);
        assertFalse(BattleScreen.bossPhaseTriggered);
        press(FIRE);
        waitFor("the map", () -> GameCanvas.gameState == 0);
        GameCanvas.battle.updateStats();
    }

    @Test
    public void d_paidReviveRestoresAndReturnsToMap() throws Exception {
        canvas.paymentManager = new PayingPaymentManager();
        loseBattle();
        press(SOFT_LEFT);
        waitFor("the map", () -> GameCanvas.gameState == 0);
        int[] s = GameCanvas.battle.playerStats;
        assertEquals("HP restored", s[2], s[0]);
        assertEquals("MP restored", s[3], s[1]);
        int col = GameCanvas.playerCol;
        step(DOWN);
        assertEquals("walkable", col + 1, GameCanvas.playerCol);
    }
}
