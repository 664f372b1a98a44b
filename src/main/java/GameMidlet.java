import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
	private GameScreen game;
	private Display display = Display.getDisplay(this);

	public GameMidlet() {
		game = new GameScreen(this);
	}

	/**
	 * Called on first launch and again on each resume after pauseApp, so game.start() must cope
	 * with repeated calls, and resume sets the loop running again after pause.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (game != null) {
			display.setCurrent(game);
			game.start();
			game.resume();
		}
	}

	protected void pauseApp() {
		if (game != null) {
			game.pause();
		}
	}

	protected void destroyApp(boolean b) {
		notifyDestroyed();
	}

	void quit() {
		destroyApp(true);
	}
}
