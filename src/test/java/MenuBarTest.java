/*
 * Checks the menu bar's views by pressing keys through GameHarness and then reading the game's
 * static state: equipping, swapping and using items from the bag, unequipping from the equipment
 * tab, the status and skill lists, and the merchant's 999 stock cap. onMap brings each test to the
 * idle map, whatever an earlier test left open, so the tests don't depend on each other's order.
 * openTab and backToMap are the paired way in and out of a view. painted renders the open view
 * onto an offscreen image through a Graphics that records strings instead of drawing them. Tests
 * write stats, bag counts and gold directly to set up their cases.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** The menu bar's equipment, status, skills and bag views, and the shop's stock cap. */
public class MenuBarTest extends GameHarness {
    /**
     * The class shares one JVM and the game stays in game mode after the first New Game, so only
     * the first test to run starts one; up to three SOFT_RIGHT presses back out of nested views,
     * and the assertion fails the test if the map still isn't showing.
     */
    static void onMap() throws Exception {
        if (!MainScreen.inGameMode) {
            newGame();
        }
        for (int i = 0; i < 3 && GameCanvas.gameState != 0; i++) {
            press(SOFT_RIGHT); // out of what a failed test left open
        }
        assertEquals(0, GameCanvas.gameState);
    }

    /** Right soft key on the map, DOWN to entry tab + 1, fire. */
    static void openTab(int tab) throws Exception {
        press(SOFT_RIGHT);
        waitFor("the menu bar", () -> GameCanvas.gameState == 1 && MainScreen.gameState == 9);
        // The menu bar has seven entries and entry tab + 1 opens tab; adding 7 keeps the modulo
        // non-negative when the cursor is already past the target, e.g. selection 6 and tab 3
        // gives (4 - 6 + 7) % 7 = 5 presses, wrapping through 0 to 4.
        press(DOWN, (tab + 1 - MainScreen.selection + 7) % 7);
        press(FIRE);
        // Checking tabIndex as well as gameState 2 catches a landing on the wrong entry.
        waitFor("tab " + tab, () -> GameCanvas.gameState == 2 && GameCanvas.stats.tabIndex == tab);
    }

    /** Right soft key twice: the view, then the menu bar. */
    static void backToMap() throws Exception {
        press(SOFT_RIGHT);
        // The first press must have left the menu bar (MainScreen state 9) showing, or the second
        // press would act somewhere else.
        assertEquals(9, MainScreen.gameState);
        press(SOFT_RIGHT);
        waitFor("the map", () -> GameCanvas.gameState == 0);
    }

    /** Moves the bag's cursor onto item id. */
    static void select(int id) throws Exception {
        // The loop has no break, so if id filled two rows the last one would be chosen; -1 means
        // the item isn't listed at all.
        int at = -1;
        for (int i = 0; i < ShopScreen.visibleItems.length; i++) {
            if (ShopScreen.visibleItems[i] == id) {
                at = i;
            }
        }
        assertTrue("item " + id + " in the bag", at >= 0);
        // Each UP or DOWN is expected to move stats.cursor by exactly one row.
        while (GameCanvas.stats.cursor > at) {
            press(UP);
        }
        while (GameCanvas.stats.cursor < at) {
            press(DOWN);
        }
    }

    /** The strings the current view paints. */
    static List<String> painted() {
        List<String> out = new ArrayList<>();
        // A real 240x320 J2SEDisplayGraphics with a full clip lets every other drawing call of the
        // view work normally; only drawString is replaced, so the list keeps the order in which
        // strings are painted.
        java.awt.Graphics2D screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        screen.setClip(0, 0, 240, 320);
        Graphics g = new J2SEDisplayGraphics(screen, null) {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
            }
        };
        // The view is painted here, outside the game loop, so the strings reflect the state at
        // this moment.
        GameCanvas.stats.paint(g);
        return out;
    }

    @Test
    public void bagEquipsSwapsAndHealsToTheCap() throws Exception {
        onMap();
        int[] ps = GameCanvas.battle.playerStats, bag = GameCanvas.stats.itemCounts;
        // The weapon slot must start empty (-1) for the later slot and attack checks to hold.
        assertEquals(-1, GameCanvas.stats.equippedSlots[0]);
        // Attack and potion count are recorded so the checks are relative to whatever the hero
        // already had.
        int attack = ps[4], potions = bag[20];
        GameCanvas.stats.addItem(0, 1); // 木剑 +5
        GameCanvas.stats.addItem(1, 1); // 铁剑 +10
        openTab(3);
        select(0);
        // On a bag row SOFT_LEFT equips the item: it leaves the bag (count 1 to 0) and its bonus
        // is added to ps[4].
        press(SOFT_LEFT);
        assertEquals(0, GameCanvas.stats.equippedSlots[0]);
        assertEquals(0, bag[0]);
        assertEquals(attack + 5, ps[4]);
        select(1);
        press(SOFT_LEFT);
        assertEquals(1, GameCanvas.stats.equippedSlots[0]);
        assertEquals(1, bag[0]); // the held one went back
        assertEquals(0, bag[1]);
        assertEquals(attack + 10, ps[4]);

        // HP is set low so that the potion's heal overshoots and the cap can be seen.
        ps[0] = 10;
        select(20);
        press(SOFT_LEFT);
        assertEquals(ps[2], ps[0]); // 10 + 50, capped at max HP
        assertEquals(potions - 1, bag[20]);
        press(SOFT_LEFT, bag[20]); // the last one leaves the list (as a sale does): the cursor stays on a row
        // Once the potions are gone, the sword that went back to the bag is the only row left.
        assertArrayEquals(new int[]{0}, ShopScreen.visibleItems);
        assertEquals(0, GameCanvas.stats.cursor);
        backToMap();
    }

    @Test
    public void equipmentTabUnequipsIntoTheBagAndTheStatsDrop() throws Exception {
        onMap();
        int[] ps = GameCanvas.battle.playerStats, bag = GameCanvas.stats.itemCounts;
        // Max HP and defence are recorded so the unequip checks can compare against the values
        // from before the armour.
        int maxHp = ps[2], defence = ps[6];
        GameCanvas.stats.addItem(6, 1); // 皮甲: HP +10, defence +6
        openTab(3);
        select(6);
        press(SOFT_LEFT);
        // Armour goes into slot 1, and its defence bonus is added to ps[6].
        assertEquals(6, GameCanvas.stats.equippedSlots[1]);
        assertEquals(defence + 6, ps[6]);
        press(SOFT_RIGHT);

        // From the menu bar, selection - 1 UP presses reach entry 1, which opens tab 0; e.g. from
        // entry 4 (tab 3) that is three presses.
        press(UP, MainScreen.selection - 1);
        press(FIRE);
        waitFor("tab 0", () -> GameCanvas.gameState == 2 && GameCanvas.stats.tabIndex == 0);
        assertTrue(painted().contains("皮甲"));
        press(DOWN); // the armour slot
        press(SOFT_LEFT);
        assertEquals(-1, GameCanvas.stats.equippedSlots[1]);
        assertEquals(1, bag[6]);
        // Unequipping takes back both bonuses, the max HP as well as the defence.
        assertEquals(maxHp, ps[2]);
        assertEquals(defence, ps[6]);
        backToMap();
    }

    @Test
    public void statusShowsTheHeroAndSkillsListLearnedOnesWithTheirCost() throws Exception {
        onMap();
        int[] ps = GameCanvas.battle.playerStats;
        openTab(1);
        List<String> status = painted();
        // Each expected line is built from the live values, so both the format and the numbers are
        // checked; the level 1 and the 50 exp threshold are those of a fresh game.
        for (String line : new String[]{"生命：" + ps[0] + " / " + ps[2], "魔法：" + ps[1] + " / " + ps[3],
                "物攻：" + ps[4], "魔攻：" + ps[5], "防御：" + ps[6], "金币：" + GameCanvas.gold,
                "经验：" + BattleScreen.exp + " / 50", "等级：1"}) {
            assertTrue(line + " in " + status, status.contains(line));
        }
        press(SOFT_RIGHT);
        // From the status view (entry 2), one DOWN reaches entry 3, which opens tab 2.
        press(DOWN);
        press(FIRE);
        waitFor("tab 2", () -> GameCanvas.gameState == 2 && GameCanvas.stats.tabIndex == 2);
        assertArrayEquals(new int[]{0, 1}, ShopScreen.visibleItems);
        List<String> skills = painted();
        // The skills view paints name and cost alternately for skills 0 and 1, and nothing else.
        assertEquals(java.util.Arrays.asList("流云剑", "4", "烈火掌", "10"), skills);
        backToMap();
    }

    /** The merchant refuses a piece that would take the stock past 999, whatever the gold. */
    @Test
    public void buyingPast999IsRefused() throws Exception {
        onMap();
        // Both loops are bounded; the second stops as soon as a transition starts, which bumping
        // into the merchant causes.
        for (int i = 0; i < 5 && GameCanvas.playerCol < 7; i++) {
            step(DOWN);
        }
        for (int i = 0; i < 5 && !GameCanvas.inTransition; i++) {
            step(LEFT); // into the merchant at (2,7)
        }
        waitFor("the merchant's talk", () -> GameCanvas.inDialog);
        press(FIRE);
        waitFor("the buy list", () -> GameCanvas.gameState == 4);
        assertEquals(0, ShopScreen.visibleItems[GameCanvas.stats.cursor]); // 木剑, 40
        int[] bag = GameCanvas.stats.itemCounts;
        int had = bag[0];
        // With 1000 gold the 40-gold sword is affordable, so at 999 in stock only the cap can
        // refuse the purchase.
        GameCanvas.gold = 1000;
        bag[0] = 999;
        press(SOFT_LEFT);
        assertEquals(999, bag[0]);
        assertEquals(1000, GameCanvas.gold);
        // At 998 one more piece fits: the count reaches 999 and the gold drops by 40, to 960.
        bag[0] = 998;
        press(SOFT_LEFT);
        assertEquals(999, bag[0]);
        assertEquals(960, GameCanvas.gold);
        // The count is put back so that later tests see the bag as it was.
        bag[0] = had;
        press(SOFT_RIGHT);
        waitFor("the map", () -> GameCanvas.gameState == 0 && !GameCanvas.inTransition);
    }
}
