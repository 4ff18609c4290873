import java.io.IOException;
import java.util.Random;

final class Resources {
	static int[] sinTable = new int[2048];
	private static Random random = new Random();

	static {
		for (int i = 0; i < 2048; i++) {
			sinTable[i] = (int) Math.floor(Math.sin(Math.PI * i / 1024) * 4096 + 0.5);
		}
	}

	static int randomInt(int lo, int hi) {
		return lo + random.nextInt(hi - lo);
	}

	/**
	 * The stats every car copies. Both are steered by hand: car 0 slides on a hard steer in a
	 * curve and ends a run in a signalled drift; car 1 slides only on keys 1 and 3, keeps its
	 * car frames in a jump and stops plainly.
	 */
	static Car carTemplate(int choice) {
		Car car = new Car(0);
		car.autoDrive = choice == 1;
		car.torque = 113777;
		car.torqueBase = 4096;
		car.gearTargets = new int[] {0, 204800, 261688, 318577};
		car.wheelPoints = new short[] {1024, 512, 0, 0, 150, 150, 150, 150, 150, 400, 0, 0};
		car.grip = 1024;
		car.speedThresholds = new int[] {0, 68266, 136533, 204800, 273066};
		return car;
	}

	static void load() throws IOException {
		Car.carSprite = new Sprite("/car.png", 2, 9);
		Car.wreckSprite = new Sprite("/wreck.png", 1, 8);
		Car.markerSprite = new Sprite("/marker.png", 4, 23);
		Car.debrisSprite = new Sprite("/debris.png", 2, 2);
		Car.shadowSprite = new Sprite("/shadow.png", 2, 3);
		GameCanvas.labelSprite = new Sprite("/labels.png", 1, 23);
		// sprites 0..6 are the models sheet at its seven size steps
		for (int step = 0; step < 7; step++) {
			GameCanvas.sprites[step] = new Sprite("/model" + step + ".png", 1, 14);
		}
		GameCanvas.sprites[7] = new Sprite("/smash.png", 4, 1);
		GameCanvas.sprites[21] = new Sprite("/pause.png", 1, 3);
		// (x, y, flags) triples a steer pose: two rear wheels, the right one mirrored
		byte[] wheels = {-50, -4, 0x31, 50, -4, (byte) 0xB1};
		Car.effectPoints = new byte[][] {wheels, wheels, wheels, wheels, wheels, null};
	}
}
