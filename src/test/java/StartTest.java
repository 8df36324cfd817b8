import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void logosGiveWayToTheTitleMenu() throws Exception {
        assertEquals(0, MainScreen.gameState);
        assertFalse(MainScreen.inGameMode);
        assertEquals(0, MainScreen.selection);
    }

    @Test
    public void newGameWalks() throws Exception {
        newGame();
        assertEquals(0, GameCanvas.currentMap);
        assertEquals(5, GameCanvas.playerRow);
        assertEquals(5, GameCanvas.playerCol);
        step(DOWN);
        step(DOWN);
        System.out.println("pos " + GameCanvas.playerRow + "," + GameCanvas.playerCol + " facing " + canvas.facing);
    }
}
