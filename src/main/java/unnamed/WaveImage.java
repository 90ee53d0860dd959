/*
 * Draws an image stacked repeatCount times upward from a base point, with each copy shifted one
 * pixel left or right of the one below. Every 200 ms of frame time the shifts are re-randomized,
 * so the column wobbles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Gồm các hình chồng theo layer act như noi.
 */
public final class WaveImage {

	public Image image = null;

	public byte layer = -1;

	private boolean[] waveDirs = null;

	public short originX, originY;

	/** chiu cao. */
	public short imageHeight; 
	
	/** lap lai. */
	public short repeatCount;

	public long timestamp;

	private long lastUpdate;

	
	public WaveImage(Image image, byte layer, int imageRepeat,
			int waveRepeat, int x, int y) {
		timestamp = 0L;
		lastUpdate = 0L;
		imageHeight = 0;
		originX = 0;
		originY = 0;
		
		//thuoc tinh cua image
		this.image = image;
		this.layer = layer;
		if (image != null) {
			imageHeight = (short) image.getHeight();
		}
		originX = (short) x;
		// originY is the top of the lowest copy, so y gives the bottom edge; y=100 with height 20
		// gives 80.
		originY = (short) (y - imageHeight);
		
		// so lap lai
		this.repeatCount = (short) imageRepeat;
		
		// so lap cua act
		waveDirs = new boolean[waveRepeat];
		for (int i = waveDirs.length; --i >= 0; ) {
			waveDirs[i] = (i % 2 == 0);
		}
	}

	
	public final void draw(Graphics graphics, int x, int y) {
		x = originX - x;
		y = originY - y;
		
		// khong ve bi off man hinh
		if (!(x + image.getWidth() > 0 && y + imageHeight > 0 && x < GameConfig.screenWidth && y < GameConfig.screenHeight)) {
			return;
		}

		int baseX = x;
		int i = 0;
		do {
			if (i >= repeatCount) {
				if (Midlet.frameTime - lastUpdate > 200) {
					lastUpdate = Midlet.frameTime;					
					for (int j = repeatCount; --j >= 0; ) {
						waveDirs[j] = (Assets.random.nextInt() & 1) == 0;
					}					
				}
				return;
			}
			
			graphics.drawImage(image, baseX, y - i * imageHeight, 0);
			// Shifts add up: directions true,false give copies at x, x+1, x.
			baseX += (waveDirs[i]) ? 1 : -1;
			i++;
		}
		while (true);
	}
}
