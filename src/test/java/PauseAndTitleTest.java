import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause and resume on the map; the system menu's way back to the title and a clean New Game after it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndTitleTest extends GameHarness {

    /** SoundPlayer's private MMAPI player, null once the music has been stopped (released). */
    static Object musicPlayer() throws Exception {
        return field(SoundPlayer.class, GameCanvas.musicPlayer, "player");
    }

    @Test
    public void a_leftSoftKeyPausesAndResumes() throws Exception {
        newGame();
        assertNotNull("music loaded", musicPlayer());
        press(SOFT_LEFT);
        assertEquals("menu mode", 1, GameCanvas.gameState);
        assertEquals("pause screen", 6, MainScreen.gameState);
        // Headless has no audio line, so the player never starts; stopping shows as its release.
        assertNull("music stopped", musicPlayer());

        press(SOFT_LEFT);
        assertEquals("back on the map", 0, GameCanvas.gameState);
        assertTrue("both soft-key icons", GameCanvas.showSoftKeysFlag);
        step(DOWN);
        assertEquals("the map walks again", 6, GameCanvas.playerCol);
    }

    @Test
    public void b_systemMenuReturnsToTitleAndNewGameStartsClean() throws Exception {
        waitFor("the map", () -> GameCanvas.gameState == 0 && !GameCanvas.inTransition);
        step(DOWN);
        assertNotEquals("moved away from the start", 5 * 100 + 5, GameCanvas.playerRow * 100 + GameCanvas.playerCol);

        press(SOFT_RIGHT);
        assertEquals("menu bar", 9, MainScreen.gameState);
        press(FIRE);
        assertEquals("system menu", 0, MainScreen.gameState);
        assertTrue("in-game system menu", MainScreen.inGameMode);
        press(DOWN, 4);
        assertEquals(4, MainScreen.selection);
        press(FIRE);
        assertEquals("title menu", 0, MainScreen.gameState);
        assertFalse("title menu, not the in-game one", MainScreen.inGameMode);
        assertEquals(1, GameCanvas.gameState);

        newGame();
        assertEquals(0, GameCanvas.currentMap);
        assertEquals(5, GameCanvas.playerRow);
        assertEquals(5, GameCanvas.playerCol);
        step(DOWN);
        assertEquals("walkable", 6, GameCanvas.playerCol);
    }
}
