import static org.junit.Assert.*;

import org.junit.Test;

/** The ending by play from the field: map 2's boss, the second paid prompt, map 3's final boss, the win picture, the title. */
public class EndingTest extends StoryHarness {

    @Test
    public void bossesFallThePaidWayOpensAndTheFinalWinShowsThePictureThenTheTitle() throws Exception {
        toField();
        canvas.paymentManager = new PayingPaymentManager();
        // The guard's battle and the gate's prompt are FieldTest's path; playing them again
        // would repeat it, so the guard counts as beaten and the gate as bought.
        QuestRunner.flags[QuestRunner.BEAT_GUARD] = 1;
        ShopScreen.nextScenePurchased = true;
        passScene();
        for (int col = 5; col <= 11; col++) {
            walk(DOWN, 5, col);
        }
        step(DOWN); // the gate, bought: straight on to map 2
        waitMap(2);
        assertAt(4, 1);

        walk(DOWN, 4, 2);
        walk(DOWN, 4, 3);
        step(DOWN); // the boss at (4,4)
        closeTalk();
        beatBoss();
        assertEquals(1, GameCanvas.stats.learnedSkills[4]);
        assertEquals(1, GameCanvas.stats.learnedSkills[5]);

        walk(RIGHT, 5, 3);
        walk(RIGHT, 6, 3);
        walk(UP, 6, 2);
        waitFor("the marker's hint", () -> GameCanvas.eventTriggered);
        press(FIRE);
        waitFor("the paid prompt", () -> GameCanvas.gameState == 2);
        assertEquals(5, GameCanvas.stats.tabIndex);
        assertEquals(5, ShopScreen.menuIndex);
        press(SOFT_LEFT);
        assertTrue(ShopScreen.fullGamePurchased);
        waitMap(3);
        assertAt(4, 1);

        walk(DOWN, 4, 2);
        step(DOWN); // the final boss at (4,3)
        closeTalk();
        strike(500); // below half HP: the defence phase begins
        assertEquals(1, BattleScreen.state);
        assertTrue(BattleScreen.bossPhaseTriggered);
        beatBoss();
        waitFor("the win picture", () -> (Boolean) field(GameCanvas.class, canvas, "winShown") && GameCanvas.mapFrozen);
        waitFor("the title menu", GameHarness::onTitle);
    }
}
