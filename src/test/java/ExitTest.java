import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on its own: the Exit entry ends the MIDlet, so nothing can run after it in this JVM. */
public class ExitTest extends GameHarness {

    @Test
    public void exitEntryStopsTheMusicAndEndsTheMidlet() throws Exception {
        GameMIDlet midlet = GameMIDlet.instance;
        Thread gameThread = (Thread) field(GameCanvas.class, canvas, "gameThread");
        assertTrue(gameThread.isAlive());
        assertTrue(GameCanvas.musicPlayer.isPlaying());

        press(UP);
        assertEquals(5, MainScreen.selection);
        press(FIRE);
        gameThread.join(10000);

        assertFalse("the game thread has ended", gameThread.isAlive());
        assertNull("the emulator has destroyed the MIDlet", MIDletBridge.getMIDletContext(midlet));
        assertFalse(GameCanvas.musicPlayer.isPlaying());
    }
}
