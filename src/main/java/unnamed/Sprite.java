package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameObject sprite.
 */
public final class Sprite {
	/*
	 * Ban dau nhan hinh ve --> anh la mot mang duoc noi
	 */
	/** Anh cho sprite. */
	private Image image = null;

	/* Co du lieu de danh dau frame */
	/** Width frame. */
	public short frameWidth;

	/** Height frame. */
	public short frameHeight;

	/* co du lieu de bo cuc frame */
	/** Cac hop chua hinh ve cua frame. */
	private short[][] frameRects = null;

	/** kich thuoc cua frame. */
	private byte frameCount; 

	/* du lieu dc su dung de quan ly cac du lieu tren */
	/** frame hien time. */
	public byte sequenceIndex;

	/** tham chieu den frames */
	public byte[] sequence = null;

	/** The sequences. */
	private short[][][] sequences = null; 

	/** anchor cua frame hien tai. */
	public short anchorX;
	public short anchorY;
	private short positionX;
	private short positionY;

	/** bien hinh anh */
	public byte transform = 0;

	/**
	 * Resets all variables.
	 */
	private void reset() {
		frameWidth = 0;
		frameHeight = 0;
		frameCount = 0;
		anchorX = 0;
		anchorY = 0;
		positionX = 0;
		positionY = 0;
		sequenceIndex = 0;
		transform = 0;
	}

	
	/** */
	private Sprite() {
	}

	
	/**
	 * Uniform grid: a 64x32 image of 16x16 frames gives 4*2 = 8 frames; more than 127 overflows
	 * the byte count.
	 */
	public Sprite(Image image, short w, short h) {
		reset();
		this.image = image;
		
		frameWidth = w;
		frameHeight = h;
		
		/* tinh frame = horizCount*vertCount */
		int horizCount = image.getWidth() / frameWidth;
		int vertCount = image.getHeight() / frameHeight;		
		frameCount = (byte) (horizCount * vertCount);
		
		// A null sequence plays every frame in order.
		setSequence(null);
	}

	
	/**
	 * Instantiates a new sprite.
	 */
	public Sprite(Image image, short aFrameRects[][], short lpSequences[][][])
	{
		reset();
		/* */
		this.image = image;
		/* save info data */
		this.frameRects = aFrameRects;
		this.sequences = lpSequences;
		// Every sequence counts as a frame, played in order by default.
		frameCount = (byte) this.sequences.length;
		
		byte seq[] = new byte[frameCount];
		for (int i = frameCount; --i >= 0; ) {
			seq[i] = (byte) i;
		}
		setSequence(seq);
	}

	
	private void setAnchor(short x, short y) {
		anchorX = x;
		anchorY = y;
	}

	
	/**
	 * Sets the position.
	 * 
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public final void setPosition(short x, short y) {
		positionX = x;
		positionY = y;
	}

	
	/**
	 * Sets the sequence.
	 * 
	 * @param aSequence
	 *            the new sequence
	 */
	public final void setSequence(byte aSequence[]) {
		if (aSequence == null) {
			byte sequence[] = new byte[frameCount];
			for (int i = frameCount; --i >= 0; ) {
				sequence[i] = (byte) i;
			}
			this.sequence = sequence;
		} else {
			this.sequence = aSequence;
		}
		
		// the current frame index
		sequenceIndex = 0; 
		// In composite mode the anchor is the two-value pair ending the frame's part list.
		if (sequences != null) {
			int frame = sequence[sequenceIndex];
			// move to the last pair
			int index = sequences[frame].length - 1;
			setAnchor(sequences[frame][index][0], sequences[frame][index][1]);
		}
	}

	
	/**
	 * Advance.
	 * 
	 * @return true, 1 cycle
	 */
	public final boolean advance() {
		boolean newCycle = false;
		// neu den cuoi cung
		if (++sequenceIndex >= sequence.length) {
			sequenceIndex = 0;
			newCycle = true;
		}
		
		if (sequences != null) {
			int frame = sequence[sequenceIndex];
			// move to the last pair
			int index = sequences[frame].length - 1; 
			setAnchor(	sequences[frame][index][0], 
						sequences[frame][index][1]);
		}
		return newCycle;
	}

	
	/**
	 * Sets the frame index.
	 * 
	 * @param frameIndex
	 *            the new frame index
	 */
	public final void setFrameIndex(int frameIndex) {
		// The index is not range-checked; it must be below sequence.length.
		sequenceIndex = (byte) frameIndex;
		if (sequences != null) {
			int frame = sequence[frameIndex];
			//move to the last pair
			int index = sequences[frame].length - 1; 
			setAnchor(	sequences[frame][index][0],
						sequences[frame][index][1]);
		}
	}

	
	/**
	 * Paint.
	 * 
	 * @param g
	 *            the g
	 */
	public final void paint(Graphics g) {
		if (sequences != null) {
			/*
			 * tinh vi tri luu tru trong bien trong giong sau
			 */
			short px = (short) (positionX - anchorX);
			short py = (short) (positionY - anchorY);
			// px_width and py_height mirror around the position for flipped draws.
			short px_width = (short) (positionX + anchorX);
			short py_height = (short) (positionY + anchorY);

			short[][] sequence = sequences[this.sequence[sequenceIndex]];
			// Stops before the last row, which is the anchor pair, not a part.
			for (int j = 0, i = sequence.length - 1; j < i; j++) {
				/*
				 * Recalculate the coordinates of the frame images  
				 * within a display area of 1 image
				 */			    
				short[] frame = frameRects[sequence[j][0]];
				switch (transform) {
					case 2:
						// Transform 2 mirrors x: each part is placed from the right edge back.
						GameCanvas.drawRegion(g, image, 
							frame[0], frame[1], frame[2], frame[3],
							transform,
							px_width - sequence[j][1] - frame[2],
							py + sequence[j][2]);
						break;
					case 0:
						GameCanvas.drawRegion(g, image, 
							frame[0], frame[1], frame[2],frame[3],
							transform,
							px + sequence[j][1],
							py + sequence[j][2]);
						break;
					// Transform 1 mirrors y: each part is placed from the bottom edge up.
					case 1:
						GameCanvas.drawRegion(g, image, 
								frame[0], frame[1], frame[2], frame[3], 
								transform,
								px + sequence[j][1],
								py_height - sequence[j][2] - frame[3]);
						break;
					default:
						ImageCache.showError("Sprite: Not supported trans = " + transform);
						break;
				}
			}
		} 
		else {
			// Grid frames are laid out in one long row folded at image width: x 80 in a 64-wide
			// image gives sx 16, row 1.
			short x = (short) (sequence[sequenceIndex] * frameWidth);
			short width = (short) image.getWidth();
			if (x < width) {
				//thua so dong && cot
				GameCanvas.drawRegion(g, image, 
						x, 0, frameWidth, frameHeight, 
						transform, 
						positionX - anchorX,
						positionY - anchorY);
			} 
			else {
				int sx = x % width;
				int sy = x / width * frameHeight;
				GameCanvas.drawRegion(g, image, 
							sx, sy, frameWidth, frameHeight,
							transform, 
							positionX - anchorX,
							positionY - anchorY);
			}
		}
	}
}
