import static org.junit.Assert.fail;

import java.io.InputStream;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts runs and puts the player at places on the track, for the tests.
 */
final class Play {
	static Car player;

	static void start(int mode, int car) {
		GameCanvas.gameMode = mode;
		GameCanvas.paused = false;
		for (int i = 0; i < 16; i++) {
			GameCanvas.keyStates[i] = 0;
		}
		GameCanvas.setupCars(car);
		GameCanvas.startGame();
		player = GameCanvas.player;
	}

	/**
	 * The player at cruise, half a segment before segment seg of lap 1, at x.
	 */
	static void before(int seg, int x) {
		player.placeAt(1, seg, 0, -512);
		player.worldX = x;
		player.rpm = player.gearTargets[1];
	}

	/**
	 * The player -offset behind car, in its line, at 204800 rpm.
	 */
	static void behind(Car car, int offset) {
		player.placeAt(car.lap, car.segment, car.progress, offset);
		player.worldX = car.worldX;
		player.rpm = 204800;
	}

	/**
	 * A MicroEmulator device with no window, the game's art loaded as GameMIDlet loads it, and an
	 * off-screen 800x480 image to paint on.
	 */
	static void screen() throws Exception {
		if (DeviceFactory.getDevice() == null) {
			// the device finds the art through the current MIDlet's class
			MIDletBridge.setThreadMIDletContext(new MIDletContext());
			new GameMIDlet();
			J2SEDevice device = new J2SEDevice();
			device.init(new EmulatorContext() {
				private DeviceDisplay display = new J2SEDeviceDisplay(this);
				private FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return new NoUiDisplayComponent();
				}

				public InputMethod getDeviceInputMethod() {
					return new J2SEInputMethod();
				}

				public DeviceDisplay getDeviceDisplay() {
					return display;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return Play.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			});
			DeviceFactory.setDevice(device);
			Resources.load();
		}
		GameCanvas.graphics = Image.createImage(800, 480).getGraphics();
	}

	static void steps(int count) {
		for (int i = 0; i < count; i++) {
			GameCanvas.step(164);
		}
	}

	/**
	 * The first segment from segment from on whose marker has the given kind.
	 */
	static int find(int kind, int from) {
		for (int seg = from; seg < GameCanvas.trackLength; seg++) {
			if ((GameCanvas.segmentData[seg] & 0xF000) == kind) {
				return seg;
			}
		}
		fail("no marker " + Integer.toHexString(kind));
		return -1;
	}

	/**
	 * The first segment of a curve turning the given way (1 left, -1 right).
	 */
	static int curve(int sign) {
		int seg = 0;
		while (GameCanvas.curve[seg] * sign <= 0) {
			seg++;
		}
		return seg;
	}
}
