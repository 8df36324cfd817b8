/*
 * Plays map 0 through the StoryHarness helpers. Each test begins with startNew, so it starts from
 * a new game whatever the previous test left. The tests cover the start state, turning, walking
 * and blocking, the elder's talk and the story text, buying and selling, and the marker's travel
 * rules. markerSpots records where the animated marker sheet is drawn by overriding setClip and
 * drawImage on an offscreen Graphics, which lets the scroll check compare positions before and
 * after the view moves.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Map 0 by play: new game, walking, talk, the shops, travel and the marker's rules. */
public class VillageTest extends StoryHarness {

    @Test
    public void newGameStartsOnMap0AtEntry3WithTwoHealingItemsAtLevel1() throws Exception {
        startNew();
        assertEquals(0, GameCanvas.currentMap);
        assertAt(5, 5);
        assertEquals(2, GameCanvas.stats.itemCounts[20]);
        assertEquals(1, BattleScreen.level);
    }

    @Test
    public void aHeldDirectionTurnsThenStepsAndVoidObjectAndEdgeBlock() throws Exception {
        startNew();
        assertEquals(GameCanvas.DIR_UP, canvas.facing);
        // A held key first only turns the hero (facing changes, position stays (5,5)), then steps
        // while it is still held.
        canvas.keyPressed(RIGHT);
        waitFor("the turn", () -> canvas.facing == GameCanvas.DIR_RIGHT);
        assertAt(5, 5);
        waitFor("the step", () -> at(6, 5));
        canvas.keyReleased(RIGHT);
        waitFor("the step to end", () -> canvas.moveSteps == 0 && !GameCanvas.isMoving);
        // step returns after a few frames when blocked, so staying at (6,5) shows the tile is
        // blocked.
        step(RIGHT);
        assertAt(6, 5); // void at (7,5)
        walk(LEFT, 5, 5);
        walk(UP, 5, 4);
        step(UP);
        assertAt(5, 4); // tree at (5,3)
        // Each walk asserts its arrival, so this walks down column 5 to row 9 one tile at a time.
        for (int col = 5; col <= 9; col++) {
            walk(DOWN, 5, col);
        }
        step(DOWN);
        assertAt(5, 9); // the map edge
        assertEquals(GameCanvas.DIR_DOWN, canvas.facing);

        // A scrolled view draws the animated marker where the map under it went.
        List<String> still = markerSpots();
        assertFalse("the marker is in view", still.isEmpty());
        // The scroll is moved and then moved back, so later tests see the view as it was; the
        // expected spots are the still spots shifted by -4 in x and +2 in y, e.g. 100,60 becomes
        // 96,62.
        GameCanvas.mapScene.moveScroll(-4, 2);
        List<String> moved = markerSpots();
        GameCanvas.mapScene.moveScroll(4, -2);
        List<String> shifted = new ArrayList<>();
        for (String spot : still) {
            String[] xy = spot.split(",");
            shifted.add((Integer.parseInt(xy[0]) - 4) + "," + (Integer.parseInt(xy[1]) + 2));
        }
        assertEquals(shifted, moved);
    }

    /** Where the map view paints frames of the animated marker sheet (the clip of each frame). */
    static List<String> markerSpots() throws Exception {
        // The sheet is compared by identity in drawImage, so only frames of sprite 9 are recorded.
        Object sheet = field(AnimSprite.class, MapData.sprites[9], "image");
        List<String> out = new ArrayList<>();
        java.awt.Graphics2D screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        Graphics g = new J2SEDisplayGraphics(screen, null) {
            String clip;

            // The last clip's origin is kept, because each frame is drawn after its clip is set; a
            // sheet draw records where that frame was cut out.
            public void setClip(int x, int y, int w, int h) {
                clip = x + "," + y;
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                if (img == sheet) {
                    out.add(clip);
                }
            }
        };
        GameCanvas.mapScene.paint(g);
        return out;
    }

    @Test
    public void theElderTalksDownPagesFireClosesAndTheQuestTextMovesOn() throws Exception {
        startNew();
        assertEquals(0, ShopScreen.storyIndex);
        walk(LEFT, 4, 5);
        step(LEFT);
        // The wait also needs inputEnabled, since the DOWN and FIRE presses below are expected to
        // act on the open dialogue.
        waitFor("the elder's dialogue", () -> GameCanvas.inDialog && GameCanvas.inputEnabled);
        assertEquals(QuestRunner.ELDER, QuestRunner.currentQuest);
        // DOWN turns to the next page: the first line changes while the dialogue stays open.
        Object shown = canvas.textLines.elementAt(0);
        press(DOWN);
        assertTrue(GameCanvas.inDialog);
        assertNotEquals(shown, canvas.textLines.elementAt(0));
        press(FIRE);
        assertFalse(GameCanvas.inDialog);
        waitFor("the quest to end", () -> !GameCanvas.inTransition);
        // Once the elder's quest has ended, storyIndex has moved from 0 to 1.
        assertEquals(1, ShopScreen.storyIndex);

        press(SOFT_RIGHT);
        // RIGHT goes round the menu bar to entry 5, which opens tab 4, the story text.
        for (int i = 0; i < 7 && MainScreen.selection != 5; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(4, GameCanvas.stats.tabIndex);
        StringBuilder text = new StringBuilder();
        for (Object line : canvas.textLines) {
            text.append(line);
        }
        assertEquals(GameData.storyLines[1], text.toString());
        press(SOFT_RIGHT);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void theMerchantSellsForThePriceAndThePawnbrokerBuysBackForHalf() throws Exception {
        startNew();
        walk(DOWN, 5, 6);
        walk(DOWN, 5, 7);
        walk(LEFT, 4, 7);
        walk(LEFT, 3, 7);
        step(LEFT); // the merchant at (2,7)
        closeTalk();
        waitFor("the buy list", () -> GameCanvas.gameState == 4);
        assertEquals(0, ShopScreen.visibleItems[GameCanvas.stats.cursor]); // 木剑, 40
        // 39 gold is one short of the 40 price: gold, bag and message all stay unchanged.
        GameCanvas.gold = 39;
        press(SOFT_LEFT);
        assertEquals(39, GameCanvas.gold);
        assertEquals(0, GameCanvas.stats.itemCounts[0]);
        assertNull(message());
        // With exactly 40 the purchase goes through and the gold drops to 0.
        GameCanvas.gold = 40;
        press(SOFT_LEFT);
        assertEquals(0, GameCanvas.gold);
        assertEquals(1, GameCanvas.stats.itemCounts[0]);
        press(SOFT_RIGHT);
        waitFor("the merchant's quest to end", () -> GameCanvas.gameState == 0 && !GameCanvas.inTransition);

        walk(RIGHT, 4, 7);
        for (int col = 6; col >= 3; col--) {
            walk(UP, 4, col);
        }
        step(UP); // the pawnbroker at (4,2)
        closeTalk();
        waitFor("the sell list", () -> GameCanvas.gameState == 6);
        // The sell list shows the bag's rows: the sword bought here and the potions.
        assertArrayEquals(new int[]{0, 20}, ShopScreen.visibleItems);
        press(DOWN);
        press(SOFT_LEFT, 2); // both potions: the last row goes and the cursor moves up to the sword
        assertEquals(0, GameCanvas.stats.itemCounts[20]);
        int gold = GameCanvas.gold;
        press(SOFT_LEFT);
        // The sword sells for 20, half its 40 price.
        assertEquals(gold + 20, GameCanvas.gold);
        assertEquals(0, GameCanvas.stats.itemCounts[0]);
        press(SOFT_RIGHT);
        waitFor("the pawnbroker's quest to end", () -> GameCanvas.gameState == 0 && !GameCanvas.inTransition);
    }

    /** Also the runner's rules: a marker whose flag is unmet does not start; a kind-4 arrival only hints. */
    @Test
    public void theMarkerOpensAfterTheElderHintsAndFireTravelsToTheFieldAndBack() throws Exception {
        // Before the elder has been met, standing on the marker shows no hint, and fire neither
        // travels nor starts a transition.
        startNew();
        walkToMarker();
        Thread.sleep(300);
        assertFalse("no hint before the elder", GameCanvas.eventTriggered);
        assertNull(message());
        press(FIRE);
        Thread.sleep(400);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(0, GameCanvas.currentMap);
        assertFalse(GameCanvas.inTransition);

        // This walks back to the start at (5,5), where meetElder begins.
        walk(LEFT, 7, 7);
        walk(LEFT, 6, 7);
        walk(UP, 6, 6);
        walk(UP, 6, 5);
        walk(LEFT, 5, 5);
        meetElder();
        walkToMarker();
        waitFor("the marker's hint", () -> GameCanvas.eventTriggered);
        // The hint names the field's location, locationNames[1].
        assertEquals("按确定键前往" + GameData.locationNames[1], message());
        Thread.sleep(500);
        assertEquals("no travel before fire", 0, GameCanvas.gameState);
        assertEquals(0, GameCanvas.currentMap);

        // Fire is held down: the loading screen (state 5) already shows travelMode and map 1
        // before the key is released.
        canvas.keyPressed(FIRE);
        waitFor("the loading screen", () -> GameCanvas.gameState == 5);
        assertTrue(GameCanvas.travelMode);
        assertEquals(1, GameCanvas.currentMap);
        canvas.keyReleased(FIRE);
        waitMap(1);
        assertAt(5, 1);

        // The field's marker at (5,0) leads back to map 0 at (7,7), next to the village marker at
        // (8,7).
        walk(UP, 5, 0);
        waitFor("the field marker's hint", () -> GameCanvas.eventTriggered);
        press(FIRE);
        waitMap(0);
        assertAt(7, 7);
    }
}
