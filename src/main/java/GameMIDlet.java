/*
 * Reads the game mode and car choice from the descriptor, loads the images, sets up the cars and
 * the first run, then shows the full-screen canvas and starts its thread. Pausing the app pauses
 * the game.
 */
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game with the descriptor's Game-Mode (0..5) and Car (0 or 1).
 */
public class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again on every resume, and the null check keeps a resume from rebuilding
		// the game.
		if (canvas == null) {
			GameCanvas.gameMode = Integer.parseInt(getAppProperty("Game-Mode").trim());
			try {
				Resources.load();
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
			GameCanvas.setupCars(Integer.parseInt(getAppProperty("Car").trim()));
			GameCanvas.startGame();
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	protected void pauseApp() {
		GameCanvas.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
		for (int i = 0; i < GameCanvas.cars.length; i++) {
			GameCanvas.cars[i].releaseResources();
		}
	}
}
