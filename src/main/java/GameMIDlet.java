/*
 * Starts the game: the instance builds one GameCanvas, startApp shows it, and the static quit ends
 * the app through the instance saved by the constructor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    GameCanvas canvas = new GameCanvas(this);

    static GameMIDlet instance;

    public GameMIDlet() {
		instance = this;
    }

    public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);	
	}

    public void pauseApp() {
	}
    
    public void destroyApp(boolean unconditional) {
	}

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
