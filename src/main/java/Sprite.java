import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal cells: a row per animation, a column per frame.
 */
final class Sprite {
	private Image image;
	private int cellWidth;
	private int cellHeight;

	Sprite(String path, int columns, int rows) throws IOException {
		image = Image.createImage(path);
		cellWidth = image.getWidth() / columns;
		cellHeight = image.getHeight() / rows;
	}

	final int frameCount(int anim) {
		return image.getWidth() / cellWidth;
	}

	/**
	 * Draws the frame centred on x with its bottom at y. Flags bit 0 mirrors left-right and bit 1
	 * flips top-bottom, which are the transforms 2, 1 and, both together, 3.
	 */
	final void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
		int transform = ((flags & 1) << 1) | ((flags >> 1) & 1);
		g.drawRegion(image, frame * cellWidth, anim * cellHeight, cellWidth, cellHeight, transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	final void draw(Graphics g, int anim, int x, int y, int flags) {
		drawFrame(g, anim, 0, x, y, flags);
	}
}
