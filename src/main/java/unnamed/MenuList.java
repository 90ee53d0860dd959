package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * Vertical menu of text items with an optional selected block above them and a highlight box that
 * slides between items.
 */
public final class MenuList {
	
	/** cac item cua menu. */
	private Font[] items = null;
	
	/** các item đc phép enable. */
	private boolean[] enabled = null;
	
	/** item co animation. */
	private boolean[] animated = null;
	
	/** frames. */
	private Font[][] frames = null;
	
	/** index của frame. */
	private byte[] frameIndex = null;
	
	/** vi tri x de can giua item. */
	private short[] offsets = null;
	
	/** cursor currently selected. */
	public short cursor; 
	
	/** last cursor. */
	private short lastCursor;
	
	
	/**
	 * Added to each item's x when it is drawn; setScroll sets it to 0.
	 */
	private short scrollOffset = -1; //Scroll offset
	
	/**
	 * The value -2 passed to setScroll means center the content vertically.
	 */
	public short baseY = -2;
	
	/** select item. */
	private Font selected = null;

	
	/** height. */
	private int selectedHeight = 0;
	
	/** chieu rong danh cho select item. */
	private int selectedWidth = 0;
	
	/** kich thuoc lon nhat cua item. */
	private int maxItemWidth = 0;
	
	/** tong chieu cao cac item. */
	private int totalHeight = 0;
	
	/** selectedOffset */
	private int selectedOffset = 0;
	
	/** giu lai thoi gian cho menu item di chuyen. */
	private long lastMoveTime = 0;
	
	
	public MenuList(Font[] items) {
		this.items = items;
		
		enabled = new boolean[this.items.length];
		animated = new boolean[this.items.length];
		frames = new Font[this.items.length][];
		frameIndex = new byte[this.items.length];
		offsets = new short[this.items.length];
		cursor = 0;
		// Each item takes one fixed lineHeight row; totalHeight is count times lineHeight.
		totalHeight = this.items.length * Font.lineHeight;

		// init
		// for giam dan
		for (int i = this.items.length; --i >= 0; ) {
			// for each
			short width = (this.items[i] == null) ? 0 : this.items[i].width;
			// tinh offset -> can giua
			offsets[i] = (short) ((GameConfig.screenWidth - width) >> 1);
			// khoi tao trang thai enable/animateds cho cac item
			enabled[i] = true;
			animated[i] = false;
			// tat ca deu co frame rong
			frames[i] = null;
			// frame index
			frameIndex[i] = 0;
			
			//set cho maxWidth
			if (maxItemWidth < width) {
				maxItemWidth = width;
			}
		}

		// reset thoi gian
		lastMoveTime = 0;
	}

	
	/**
	 * select. 
	 * 
	 * @param item
	 */
	public final void select(Font item) {
		// save
		selected = item;
		selectedHeight = Font.lineHeight;
		
		// tinh chieu rong
		selectedWidth = GameConfig.screenWidth - (Font.lineHeight << 1);
		// Laid out at the full screen width less both paddings, then again at the block width that
		// first pass gave.
		item.layout(selectedWidth, 0);
		item.layout(item.textWidth, 0);
		
		//tinh offset
		selectedOffset = item.lineCount * Font.lineHeight;
	}
	
	
	public final int getContentHeight() {
		// A null selection adds only the item rows; selectedOffset stays 0 unless select was
		// called.
		return totalHeight + selectedOffset + (selected != null ? selectedHeight : 0);
	}
	
	
	/**
	 * disable item.
	 */
	public final void disableItem(int index) {
		enabled[index] = false;
	}

	
	/**
	 * Sets the frames.
	 * 
	 * @param index
	 *            the index
	 * @param frameSet
	 *            the frame set
	 */
	public final void setFrames(int index, Font[] frameSet) {
		// frameSet must be non-empty; nextFrame and paint index into it.
		animated[index] = true;
		frames[index] = frameSet;
		frameIndex[index] = 0;
	}

	
	/**
	 * Next frame.
	 * 
	 * @param index
	 *            the index
	 * @return the byte
	 */
	public final byte nextFrame(int index) {
		if (animated[index]) {
			// move to the next frame
			if (frameIndex[index] + 1 >= frames[index].length) {
				frameIndex[index] = 0; // move back to the first frame
			} else {
				++frameIndex[index];
			}
			return frameIndex[index];
		}
		// -1 means the item has no animation.
		return -1;
	}

	
	public final void setFrame(int index, int frame) {
		if (animated[index] && frame < frames[index].length) {
			frameIndex[index] = (byte) frame;
		}
	}

	
	/**
	 * Finds the first enabled menu item starting at the given index.
	 * 
	 * @return always true
	 */
	public final boolean findEnabled(int dir) {
		// The argument is a starting index; out of range it wraps to the other end.
		if (dir < 0) {
			dir = (short) (items.length - 1);
		} else if (dir >= items.length) {
			dir = 0;
		}

		// Scans forward with wraparound; loops forever if no item is enabled.
		for (; !enabled[dir]; ) {
			++dir;
			if (dir >= items.length) {
				dir = 0;
			}
		}
		cursor = (short) dir;
		return true;		
	}

	
	/**
	 * trySetCursor.
	 * 
	 * @return false neu vi tri moi nam trong menu va item duoc enable
	 */
	private boolean trySetCursor(int i) {
		cursor = (short) i;
		if (cursor < 0) {
			cursor = (short) (items.length - 1);
		} else if (cursor >= items.length) {
			cursor = 0;
		}
		else {
			if (enabled[cursor]) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Move the cursor down one item.
	 */
	public final void moveDown() {
		lastCursor = cursor;
		boolean skipped;
		// Steps past disabled items; never ends if every item is disabled.
		do {			
			skipped = trySetCursor(cursor + 1);
		} while (!enabled[cursor]);
		
		/* set timer -> bat dau hoat dong,
		 * chi khi con tro sang item ke ben ma khong quay vong.
		 */
		if (!skipped && (cursor == lastCursor + 1 || cursor == lastCursor - 1)) {
			lastMoveTime = Midlet.frameTime;
		}
	}

	
	/**
	 * Move the cursor up one item.
	 */
	public final void moveUp() {
		lastCursor = cursor;
		boolean skipped;
		do {			
			skipped = trySetCursor(cursor - 1);
		} while (!enabled[cursor]);
		
		/* set timer -> bat dau hoat dong,
		 * chi khi con tro sang item ke ben ma khong quay vong.
		 */
		if (!skipped && (cursor == lastCursor + 1 || cursor == lastCursor - 1)) {
			lastMoveTime = Midlet.frameTime;
		}
	}

	
	public final void setScroll(int value) {
		scrollOffset = 0;
		if (value == -2) {
			// Centers vertically: screen 320, content 200 gives baseY 60.
			baseY = (short) (GameConfig.screenHeight - getContentHeight() >> 1);
		}
		else {
			baseY = (short) value;
		}
	}	
	

	/**
	 * Draw the menu to the given <code>graphics</code> object.
	 * 
	 * @param graphics
	 *            the graphics object
	 */
	public final void paint(Graphics graphics) {
		// tao hop hcn cho khung chon
		int boxScaleHeight = 0;
		
		// ve item select
		if (selected != null) {
			selected.draw(
				graphics,
				(GameConfig.screenWidth - selected.textWidth) >> 1,
				baseY,
				selected.textWidth
			);
			// Item rows start below the selected block by its height plus its extra lines.
			boxScaleHeight = selectedHeight + selectedOffset;
		}
		
		/*
		 * trong 200ms sau khi di chuyen, khung chon
		 * truot tu cursor cu sang cursor hien tai
		 */
		long animationTime = Midlet.frameTime - lastMoveTime;
		int direction = (lastCursor < cursor) ? 1 : -1;
		// Slides over 200 ms: at 100 ms going down, the box sits half a row below lastCursor.
		int boxY = (animationTime > 200 || !GameConfig.drawLiveBack)
					? baseY + cursor * Font.lineHeight + boxScaleHeight
					: (int) (baseY + boxScaleHeight + lastCursor * Font.lineHeight + 
							 direction * animationTime * Font.lineHeight / 200);

		// ve khung don gian
		graphics.setColor(0xaaaaff);
		graphics.fillRect(Font.lineHeight, boxY, GameConfig.screenWidth - (Font.lineHeight << 1), Font.lineHeight);
		graphics.setColor(0x00cccc);
		graphics.fillRect(0, boxY, Font.lineHeight, Font.lineHeight);
		graphics.fillRect(GameConfig.screenWidth - Font.lineHeight, boxY, Font.lineHeight, Font.lineHeight);

		// ve mang
		for (int i = items.length; --i >= 0;) {
			// neu enable moi ve
			if (enabled[i]) {
				// ve item
				int y = baseY + i * Font.lineHeight + boxScaleHeight;
				if (items[i] != null) {					
					// ve animated neu co					
					if (animated[i]) {						
						// Animated items sit left of center, with the frame drawn just after the
						// text's end x.
						int x = (GameConfig.screenWidth >> 1) - items[i].width;
						x = items[i].draw(graphics, x, y);						
						frames[i][frameIndex[i]].draw(graphics, x + Font.lineHeight, y);
					}
					else {
						int x = scrollOffset + offsets[i];
						items[i].draw(graphics, x, y);
					}
				}
			}
		}
	}
	
	
	public final boolean isRecentlyMoved() {
		// True for 400 ms after a slide starts, twice the slide time.
		if (Midlet.frameTime - lastMoveTime < 400) {
			return true;
		}
		return false;
	}
}
