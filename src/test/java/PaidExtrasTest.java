/*
 * Opens the menu bar's paid extras tab on a new game and tries each of its three offers with the
 * default payment manager: none of them grants anything. With the gold or level already at the
 * value set here, the offer shows its own refusal message and still changes nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The paid extras page with the default (unpaid) billing stand-in. */
public class PaidExtrasTest extends GameHarness {

    /** Left soft key twice: the first opens the confirmation, the second sends. */
    static void buy(String expectedMessage) throws Exception {
        press(SOFT_LEFT);
        assertTrue("confirmation open", ShopScreen.dialogOpen);
        press(SOFT_LEFT);
        assertEquals(expectedMessage, message());
        assertFalse("confirmation closed", ShopScreen.dialogOpen);
    }

    @Test
    public void unpaidGrantsNothingAndLimitsAreRefused() throws Exception {
        newGame();
        press(SOFT_RIGHT);
        // LEFT from entry 0 wraps to the last entry, 6.
        press(LEFT);
        assertEquals("menu bar entry 6", 6, MainScreen.selection);
        press(FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals("paid extras", 5, GameCanvas.stats.tabIndex);
        assertEquals(0, ShopScreen.menuIndex);

        buy("短信发送失败");
        assertFalse("no double exp", ShopScreen.doubleExpActive);

        press(DOWN);
        assertEquals("money option", 1, ShopScreen.menuIndex);
        buy("短信发送失败");
        assertEquals("no money", 0, GameCanvas.gold);
        // At 99700 gold the money offer answers with a different message from the unpaid one, and
        // the gold is left as it is.
        GameCanvas.gold = 99700;
        buy("已是最大金币");
        assertEquals(99700, GameCanvas.gold);

        press(DOWN);
        // A refused offer leaves the cursor where it was, so one DOWN still reaches option 2.
        assertEquals("level option after a refusal", 2, ShopScreen.menuIndex);
        buy("短信发送失败");
        assertEquals("no level", 1, BattleScreen.level);
        BattleScreen.level = 20;
        buy("已是最高等级");
        assertEquals(20, BattleScreen.level);
        assertFalse(ShopScreen.doubleExpActive);
        assertEquals(99700, GameCanvas.gold);
    }
}
