/*
 * Keeps a byte-per-tile map and shows a view-sized window of it in one of two modes, chosen by the
 * static flag fixedMode. In fixed mode the whole map is one prerendered image, which scrollBy
 * clamps and paint draws at minus the view position. Otherwise loadMap reads the map and calls
 * rebuild, which draws the visible tiles plus a one-tile border into an off-screen buffer.
 * scrollBy then breaks each move into whole-tile steps and one remainder step. shiftBuffer moves
 * the blit origins and draws only the newly exposed row or column into the buffer, so the buffer
 * works as a ring in both axes. paint builds the screen from up to four clipped blits of that
 * buffer.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

// Scrolling tile map; tiles are drawn into a wrap-around back buffer that is blitted in up to four parts.
public final class TileMapView {
	/**
	 * Static, so every instance shares it; the image constructor sets it true and nothing in this
	 * class sets it back, after which rebuild and fillBackground do nothing and scrollBy only
	 * clamps.
	 */
	public static boolean fixedMode = false;
	private Image tiles = null;
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private int tileSize;
	/**
	 * Tile indices as map[row][col], each 0 to 255 as read by loadMap.
	 */
	private short[][] map = null;
	private int mapRows;
	private int mapCols;
	private int anchorX;
	private int anchorY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Screen position for the main blit of the buffer; minX puts buffer pixel tileSize, where the
	 * view region begins, at screen 0.
	 */
	private int blitX;
	private int blitY;
	/**
	 * Screen position for the second, wrapped blit of the buffer that fills the left strip (wrapY
	 * fills the top strip).
	 */
	private int wrapX;
	private int wrapY;
	private int minX;
	private int minY;
	private int bufferWidth;
	private int bufferHeight;
	private int viewTilesY;
	private int viewTilesX;
	private int sheetCols;
	private int camTileY;
	private int camTileX;
	private int bufTileY;
	private int bufTileX;
	/**
	 * Edge locks: set when the camera reaches that side of the map, after which moves that way are
	 * dropped; a move the other way clears the lock in shiftBuffer.
	 */
	private boolean leftLocked;
	private boolean rightLocked;
	private boolean topLocked;
	private boolean bottomLocked;
	/**
	 * When positive, paint puts the wrapped strip at this x; when non-zero, the main part starts
	 * at x 0 instead of at subTileX.
	 */
	private int scrollRemX;
	/**
	 * Width of the part of the view taken from the wrapped blit; paint clips the left strip to it,
	 * at most viewWidth. scrollY plays the same role for height.
	 */
	private int subTileX;
	private int scrollRemY;
	private int scrollY;
	/**
	 * Pixel size of the next shiftBuffer step: a whole tile or the leftover remainder, set by
	 * scrollBy before each call.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Pixels moved since the camera tile last changed; camTileX changes once this passes plus or
	 * minus one tile.
	 */
	private int remX;
	private int remY;
	/**
	 * Set when the seam has crossed the whole buffer, so both margin columns must be redrawn in
	 * full instead of a single new column.
	 */
	private boolean colsDirty;
	private boolean rowsDirty;
	/**
	 * Run lengths for splitting a redrawn row across the wrapped buffer: loadedColsExtra tiles
	 * from x 0, colOffset tiles after them, and loadedCols tiles ending at the right edge.
	 * loadedRows, rowOffset and rowsExtra do the same vertically.
	 */
	private int loadedCols;
	private int loadedColsExtra;
	private int colOffset;
	private int rowOffset;
	private int loadedRows;
	private int rowsExtra;
	/**
	 * Pixels added to round the view up to whole tiles; at the right or bottom edge, offsetX and
	 * offsetY can pull the picture back by up to this much.
	 */
	private int padX;
	private int padY;
	public int viewX;
	public int viewY;
	private int mapPixelWidth;
	private int mapPixelHeight;
	/**
	 * Set by fillBackground and by fixed-mode scrolls, cleared by rebuild.
	 */
	public boolean dirty = false;
	/**
	 * Stays between -padX and 0: rebuild sets it to 0, the right-edge branch of scrollBy lowers it
	 * but not below -padX, and the left branch raises it no higher than 0.
	 */
	private int offsetX;
	private int offsetY;

	/**
	 * Fixed mode: the image is the whole map, width by height is its size in pixels, and viewW by
	 * viewH is the window.
	 */
	public TileMapView(Image tiles, int width, int height, int viewW, int viewH) {
		this.tiles = tiles;
		this.mapPixelWidth = width;
		this.mapPixelHeight = height;
		this.anchorX = 0;
		this.anchorY = 0;
		this.viewWidth = viewW;
		this.viewHeight = viewH;
		fixedMode = true;
	}

	public TileMapView(int tileSize, int w, int h) {
		this.tileSize = tileSize;
		this.anchorX = 0;
		this.anchorY = 0;
		this.viewWidth = w;
		this.viewHeight = h;
		// Round the view up to whole tiles and record the added pixels. With tileSize 16 and w 180
		// there are 11 tiles and 4 pixels over, so 12 tiles, padX 12 and viewWidth 192.
		this.viewTilesX = this.viewWidth / tileSize;
		this.viewTilesY = this.viewHeight / tileSize;
		this.padY = this.viewHeight - this.viewTilesY * tileSize;
		if(this.padY > 0) {
			this.viewTilesY++;
			this.padY = this.viewTilesY * tileSize - this.viewHeight;
			this.viewHeight += this.padY;
		}

		this.padX = this.viewWidth - this.viewTilesX * tileSize;
		if(this.padX > 0) {
			this.viewTilesX++;
			this.padX = this.viewTilesX * tileSize - this.viewWidth;
			this.viewWidth += this.padX;
		}

		// A blit at minus one tile puts the view region, which rebuild draws one tile in from the
		// buffer's corner, at screen 0.
		this.minX = 0 - tileSize;
		this.minY = 0 - tileSize;
		// One spare tile on each side: viewWidth 192 with tileSize 16 gives a buffer 224 wide.
		int border = tileSize << 1;
		this.bufferWidth = this.viewWidth + border;
		this.bufferHeight = this.viewHeight + border;
	}

	/**
	 * Loads a cols by rows map from the resource at path, centers the camera and redraws the
	 * buffer. Any exception is caught and dropped, and the stream is closed if it was opened.
	 */
	public final void loadMap(String path, Image tiles, int cols, int rows) {
		InputStream stream = null;

		try {
			// The buffer is made on the first load and kept for later ones, since its size comes
			// only from the constructor.
			if(this.buffer == null) {
				this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
				this.bufferGraphics = this.buffer.getGraphics();
				this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
				ImageCache.trackImage(this.buffer);
			}

			this.tiles = tiles;
			// Tiles per row of the sheet, used to turn an index into a sheet cell.
			this.sheetCols = tiles.getWidth() / this.tileSize;
			this.mapRows = rows;
			this.mapCols = cols;
			this.map = new short[rows][cols];

			// center map
			this.bufTileY = this.camTileY = this.mapRows - this.viewTilesY >> 1;
			// Shift binds looser than minus, so this is (mapCols - viewTilesX) / 2: 40 columns
			// with 12 view tiles give column 14.
			this.bufTileX = this.camTileX = this.mapCols - this.viewTilesX >> 1;
			// Tile-aligned start; rebuild scrolls from the tile-aligned spot back to viewX, so
			// after a load that extra scroll is zero.
			this.viewX = this.camTileX * this.tileSize;
			this.viewY = this.camTileY * this.tileSize;
			this.mapPixelWidth = this.mapCols * this.tileSize;
			this.mapPixelHeight = this.mapRows * this.tileSize;

			stream = Midlet.openResource(path);

			for(int i = 0; i < rows; i++) {
				for(int j = 0; j < cols; j++) {
					// One byte per tile, row by row; a read past the end returns -1, which the
					// mask turns into 255.
					this.map[i][j] = (short)stream.read();
					this.map[i][j] &= 255;
				}
			}

			this.rebuild();
		} catch(Exception e) {
		} finally {
			try {
				if(stream != null) {
					stream.close();
					System.gc();
				}
			} catch(Exception e2) {
			}
		}
	}

	public final void rebuild() {
		if(fixedMode) {
			// NOP
		} else {
			// Resets all seam, remainder, lock and run-length state so the buffer layout starts
			// with no wrap at the camera tile.
			this.rowsDirty = false;
			this.colsDirty = false;
			this.remY = 0;
			this.remX = 0;
			this.stepY = 1;
			this.stepX = 1;
			this.scrollY = 0;
			this.scrollRemY = 0;
			this.subTileX = 0;
			this.scrollRemX = 0;
			this.bottomLocked = false;
			this.topLocked = false;
			this.rightLocked = false;
			this.leftLocked = false;
			this.offsetY = 0;
			this.offsetX = 0;
			this.bufTileX = this.camTileX;
			this.bufTileY = this.camTileY;
			this.blitX = this.minX;
			this.blitY = this.minY;
			this.wrapY = 0;
			this.wrapX = 0;
			this.loadedColsExtra = 1;
			this.colOffset = this.viewTilesX;
			this.rowOffset = 1;
			this.rowsExtra = this.viewTilesY;
			// At the top or left of the map there is no row or column before the view, so that
			// side starts locked and its count is zero.
			if(this.camTileY == 0) {
				this.topLocked = true;
				this.loadedRows = 0;
			} else {
				this.loadedRows = 1;
			}

			if(this.camTileX == 0) {
				this.leftLocked = true;
				this.loadedCols = 0;
			} else {
				this.loadedCols = 1;
			}

			// View tiles go into the buffer from (tileSize, tileSize), bottom row first: with
			// viewHeight 192 and tileSize 16, rows land at y 192, 176 and so on up to 16.
			int currentRow = this.camTileY + this.viewTilesY - 1;

			for(int i = this.viewHeight; i > 0; i -= this.tileSize) {
				this.drawMapRow(this.camTileX, currentRow--, this.tileSize, i, this.viewTilesX);
			}

			// Border tiles go to the opposite margin so the buffer wraps: the row above the view
			// goes to the bottom strip, the row below to the top strip, the column to the left
			// into the right strip and the column to the right into the left strip, with the
			// corners to match.
			int rightX = this.bufferWidth - this.tileSize;
			int bottomY = this.bufferHeight - this.tileSize;
			int rightCol = this.camTileX + this.viewTilesX;
			int leftCol = this.camTileX - 1;
			int bottomRow = this.camTileY + this.viewTilesY;
			int topRow = this.camTileY - 1;
			int index;
			if(!this.topLocked) {
				this.drawMapRow(this.camTileX, topRow, this.tileSize, bottomY, this.viewTilesX);
				index = this.map[topRow][rightCol];
				this.bufferGraphics.setClip(0, bottomY, this.tileSize, this.tileSize);
				this.bufferGraphics.clipRect(0, bottomY, this.tileSize, this.tileSize);
				this.bufferGraphics.drawImage(this.tiles, -(index % this.sheetCols * this.tileSize), bottomY - index / this.sheetCols * this.tileSize, 0);
				if(!this.leftLocked) {
					index = this.map[topRow][leftCol];
					this.bufferGraphics.setClip(rightX, bottomY, this.tileSize, this.tileSize);
					this.bufferGraphics.clipRect(rightX, bottomY, this.tileSize, this.tileSize);
					this.bufferGraphics.drawImage(this.tiles, rightX - index % this.sheetCols * this.tileSize, bottomY - index / this.sheetCols * this.tileSize, 0);
				}
			}

			if(!this.leftLocked) {
				this.drawMapColumn(this.camTileY, leftCol, rightX, this.tileSize, this.viewTilesY);
				index = this.map[bottomRow][leftCol];
				this.bufferGraphics.setClip(rightX, 0, this.tileSize, this.tileSize);
				this.bufferGraphics.clipRect(rightX, 0, this.tileSize, this.tileSize);
				this.bufferGraphics.drawImage(this.tiles, rightX - index % this.sheetCols * this.tileSize, -(index / this.sheetCols * this.tileSize), 0);
			}

			// The row below and the column right of the view are read with no bound check, so the
			// map must reach at least one tile past the view on those sides.
			this.drawMapRow(this.camTileX, bottomRow, this.tileSize, 0, this.viewTilesX);
			this.drawMapColumn(this.camTileY, rightCol, 0, this.tileSize, this.viewTilesY);
			index = this.map[bottomRow][rightCol];
			this.bufferGraphics.setClip(0, 0, this.tileSize, this.tileSize);
			this.bufferGraphics.clipRect(0, 0, this.tileSize, this.tileSize);
			this.bufferGraphics.drawImage(this.tiles, -(index % this.sheetCols * this.tileSize), -(index / this.sheetCols * this.tileSize), 0);
			// The locals now hold the old view position. Snapping viewX and viewY to the camera
			// tile and scrolling by the difference restores the pixel offset through the normal
			// shift path, though scroll caps a positive difference at Assets.maxScrollStep.
			rightX = this.viewX;
			bottomY = this.viewY;
			this.viewX = this.camTileX * this.tileSize;
			this.viewY = this.camTileY * this.tileSize;
			this.scroll(rightX - this.camTileX * this.tileSize, bottomY - this.camTileY * this.tileSize);
			this.dirty = false;
		}
	}

	/**
	 * Tiles bg over the whole buffer in tile mode and sets dirty, which rebuild clears.
	 */
	public final void fillBackground(Image bg) {
		if(fixedMode) {
			// NOP
		} else {
			int w = bg.getWidth();
			int h = bg.getHeight();
			this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);

			// Steps by the image size, so the last copy in each direction may hang past the buffer
			// and is clipped.
			for(int y = 0; y < this.bufferHeight; y += h) {
				for(int x = 0; x < this.bufferWidth; x += w) {
					this.bufferGraphics.drawImage(bg, x, y, 0);
				}
			}

			this.dirty = true;
		}
	}

	// draws numTiles tiles of one map row, going right from (x, y)
	private void drawMapRow(int col, int row, int x, int y, int numTiles) {
		// Each tile gets its own clip so only one sheet cell shows; col advances with no wrap, so
		// col + numTiles must stay within the map row.
		for(int i = numTiles - 1; i >= 0; --i) {
			int index = this.map[row][col++];
			this.bufferGraphics.setClip(x, y, this.tileSize, this.tileSize);
			this.bufferGraphics.clipRect(x, y, this.tileSize, this.tileSize);
			// The sheet is placed so the cell for index lands on the clip: with sheetCols 8 and
			// tileSize 16, index 19 is cell (3, 2), so the sheet is drawn 48 left and 32 up of (x,
			// y).
			this.bufferGraphics.drawImage(this.tiles, x - index % this.sheetCols * this.tileSize, y - index / this.sheetCols * this.tileSize, 0);
			x += this.tileSize;
		}

	}

	// draws numTiles tiles of one map column, going down from (x, y)
	private void drawMapColumn(int row, int col, int x, int y, int numTiles) {
		// Same as drawMapRow but walking down: row and y advance one tile per step.
		for(int i = numTiles - 1; i >= 0; --i) {
			int index = this.map[row++][col];
			this.bufferGraphics.setClip(x, y, this.tileSize, this.tileSize);
			this.bufferGraphics.clipRect(x, y, this.tileSize, this.tileSize);
			this.bufferGraphics.drawImage(this.tiles, x - index % this.sheetCols * this.tileSize, y - index / this.sheetCols * this.tileSize, 0);
			y += this.tileSize;
		}

	}

	/**
	 * Only positive steps are capped at Assets.maxScrollStep; negative steps pass through
	 * unchanged.
	 */
	public final void scroll(int x, int y) {
		if(x > Assets.maxScrollStep) {
			x = Assets.maxScrollStep;
		}

		if(y > Assets.maxScrollStep) {
			y = Assets.maxScrollStep;
		}

		this.scrollBy(x, y);
	}

	/**
	 * Moves the view by px, py pixels. In fixed mode it clamps the new position into the image. In
	 * tile mode each axis first uses up any edge offset, then runs whole-tile shiftBuffer steps
	 * and one remainder step.
	 */
	public final void scrollBy(int px, int py) {
		int scrollX;
		if(fixedMode) {
			int nextX = this.viewX + px;
			int nextY = this.viewY + py;

			scrollX = nextX;
			TileMapView self = this;
			if(fixedMode) {
				// Keeps the view inside the image: x from 0 to mapPixelWidth - viewWidth, and y
				// likewise.
				if(scrollX < 0) {
					scrollX = 0;
				} else if(scrollX > self.mapPixelWidth - self.viewWidth) {
					scrollX = self.mapPixelWidth - self.viewWidth;
				}

				if(nextY < 0) {
					nextY = 0;
				} else if(nextY > self.mapPixelHeight - self.viewHeight) {
					nextY = self.mapPixelHeight - self.viewHeight;
				}

				self.viewX = scrollX;
				self.viewY = nextY;
				self.dirty = true;
			} else {
				if(scrollX < 0) {
					scrollX = 0;
				} else {
					int maxX = (self.mapCols - self.viewTilesX) * self.tileSize;
					if(scrollX > maxX) {
						scrollX = maxX - 1;
					}
				}

				if(nextY < 0) {
					nextY = 0;
				} else {
					int maxY = (self.mapRows - self.viewTilesY) * self.tileSize;
					if(nextY > maxY) {
						nextY = maxY - 1;
					}
				}

				self.bufTileX = self.camTileX = scrollX / self.tileSize;
				self.bufTileY = self.camTileY = nextY / self.tileSize;
				self.viewX = scrollX + self.offsetX;
				self.viewY = nextY + self.offsetY;
				self.rebuild();
			}
		} else {
			int numScrolls = 0;
			if(px != 0) {
				scrollX = 0;
				int offset = 0;
				if(px > 0) {
					// Already at the right edge: spend the move on shifting the picture into the
					// padded pixels, up to padX.
					if(this.rightLocked) {
						if(this.padX > 0 && -this.offsetX < this.padX) {
							this.offsetX -= px;
							if(-this.offsetX > this.padX) {
								this.offsetX = -this.padX;
							}
						}
					} else {
						// Direction bit 8. With tileSize 16, px 37 becomes two 16-pixel steps and
						// one 5-pixel step.
						scrollX = 8;
						numScrolls = px / this.tileSize;
						offset = px - numScrolls * this.tileSize;
						this.viewX += px;
						if(this.viewX + this.viewWidth > this.mapPixelWidth) {
							this.viewX = this.mapPixelWidth - this.viewWidth;
						}
					}
				} else if(px < 0 && !this.leftLocked) {
					// Give back the edge offset first: with offsetX -10, px -25 becomes -15 and
					// offsetX 0, while px -4 only moves offsetX to -6 and leaves nothing to
					// scroll.
					if(this.offsetX != 0) {
						if(px < this.offsetX) {
							px -= this.offsetX;
							this.offsetX = 0;
						} else {
							this.offsetX -= px;
							px = 0;
						}
					}

					scrollX = 4;
					numScrolls = -px / this.tileSize;
					offset = -px - numScrolls * this.tileSize;
					this.viewX += px;
					if(this.viewX < 0) {
						this.viewX = 0;
					}
				}

				if(numScrolls > 0) {
					this.stepX = this.tileSize;

					// Stops early if the edge in the direction of travel becomes locked partway
					// through.
					while(numScrolls-- > 0 && (px <= 0 || !this.rightLocked) && (px >= 0 || !this.leftLocked)) {
						this.shiftBuffer(scrollX);
					}
				}

				// The leftover step, smaller than a tile.
				if(offset > 0) {
					this.stepX = offset;
					this.shiftBuffer(scrollX);
				}
			}

			if(py != 0) {
				numScrolls = 0;
				scrollX = 0;
				int offset = 0;
				if(py > 0) {
					if(this.bottomLocked) {
						if(this.padY > 0 && -this.offsetY < this.padY) {
							this.offsetY -= py;
							if(-this.offsetY > this.padY) {
								this.offsetY = -this.padY;
							}
						}
					} else {
						// The vertical half swaps the locals' roles: numScrolls holds the
						// direction bit (32 down, 16 up) and scrollX the tile count.
						numScrolls = 32;
						scrollX = py / this.tileSize;
						offset = py - scrollX * this.tileSize;
						this.viewY += py;
						if(this.viewY + this.viewHeight > this.mapPixelHeight) {
							this.viewY = this.mapPixelHeight - this.viewHeight;
						}
					}
				} else if(py < 0 && !this.topLocked) {
					if(this.offsetY != 0) {
						if(py < this.offsetY) {
							py -= this.offsetY;
							this.offsetY = 0;
						} else {
							this.offsetY -= py;
							py = 0;
						}
					}

					numScrolls = 16;
					scrollX = -py / this.tileSize;
					offset = -py - scrollX * this.tileSize;
					this.viewY += py;
					if(this.viewY < 0) {
						this.viewY = 0;
					}
				}

				if(scrollX > 0) {
					this.stepY = this.tileSize;

					while(scrollX-- > 0 && (py <= 0 || !this.bottomLocked) && (py >= 0 || !this.topLocked)) {
						this.shiftBuffer(numScrolls);
					}
				}

				if(offset > 0) {
					this.stepY = offset;
					this.shiftBuffer(numScrolls);
				}
			}
		}

	}

	// dir bits: 4 = left, 8 = right, 16 = up, 32 = down
	private void shiftBuffer(int dir) {
		// Positive dx or dy moves the picture right or down, which is scrolling left or up; moving
		// away from a locked edge first clears that lock.
		int dx = 0;
		int dy = 0;
		if((dir & 4) != 0 && !this.leftLocked) {
			if(this.rightLocked) {
				this.rightLocked = false;
			}

			dx = this.stepX;
		} else if((dir & 8) != 0 && !this.rightLocked) {
			if(this.leftLocked) {
				this.leftLocked = false;
			}

			dx = -this.stepX;
		}

		if((dir & 16) != 0 && !this.topLocked) {
			if(this.bottomLocked) {
				this.bottomLocked = false;
			}

			dy = this.stepY;
		} else if((dir & 32) != 0 && !this.bottomLocked) {
			if(this.topLocked) {
				this.topLocked = false;
			}

			dy = -this.stepY;
		}

		int newColX = 0;
		int newCol = 0;
		// blitX and remX follow the step; once remX passes a tile the camera column changes and
		// one new map column, newCol, is drawn into buffer column newColX.
		if(dx != 0) {
			this.blitX += dx;
			this.remX += dx;
			if(dx > 0) {
				if(this.subTileX == 0) {
					this.scrollRemX = 0;
				}

				if(this.scrollRemX == 0) {
					this.subTileX += this.stepX;
					if(this.remX > this.tileSize) {
						--this.camTileX;
						if(this.camTileX != 0) {
							this.remX -= this.tileSize;
							// The seam has crossed the whole buffer: realign blitX to the leftover
							// pixels and ask for both margin columns in full through colsDirty.
							if(this.subTileX > this.viewWidth + this.tileSize) {
								this.subTileX = this.remX;
								this.blitX = this.minX + this.subTileX;
								this.colsDirty = true;
								this.bufTileX = this.camTileX;
								this.loadedCols = 1;
								this.colOffset = this.viewTilesX;
							} else {
								++this.loadedCols;
								--this.colOffset;
								newCol = this.camTileX - 1;
								newColX = this.bufferWidth - this.loadedCols * this.tileSize;
							}
						} else {
							// The camera reached column 0, so the left edge locks and the seam
							// state is set from the columns already loaded.
							this.leftLocked = true;
							this.camTileX = 1;
							this.subTileX = this.loadedCols * this.tileSize;
							this.blitX = this.subTileX - this.tileSize;
							this.remX = this.tileSize;
						}
					}

					// Origin for the wrapped blit that puts the buffer's last column at screen
					// blitX: with blitX 4, bufferWidth 224 and tileSize 16 it is -204, and buffer
					// x 208 shows at screen 4.
					this.wrapX = this.blitX - this.bufferWidth + this.tileSize;
				} else if(this.camTileX == 0 && this.remX >= 0) {
					this.leftLocked = true;
					this.subTileX = 0;
					this.blitX = -this.tileSize;
					this.remX = 0;
				} else {
					if(this.remX > 0) {
						if(this.loadedColsExtra > 1) {
							--this.loadedColsExtra;
							++this.colOffset;
							newColX = this.loadedColsExtra * this.tileSize;
							newCol = --this.camTileX;
						}

						this.remX -= this.tileSize;
					}

					this.subTileX -= this.stepX;
					if(this.subTileX < 0) {
						this.scrollRemX = 0;
						this.subTileX = -this.subTileX;
						this.remX = this.subTileX;
						this.wrapX = this.blitX - this.bufferWidth + this.tileSize;
					} else {
						if(this.subTileX < this.viewWidth) {
							if(this.scrollRemX < 0) {
								this.scrollRemX = this.viewWidth - this.subTileX;
							} else {
								this.scrollRemX += this.stepX;
							}
						}

						this.wrapX += this.stepX;
					}
				}
			} else {
				// A rightward scroll that starts with no seam puts the wrapped strip at the right
				// end of the view.
				if(this.subTileX == 0) {
					this.scrollRemX = this.viewWidth;
					this.wrapX = this.scrollRemX;
				}

				if(this.scrollRemX == 0) {
					if(this.remX < 0) {
						if(this.loadedCols > 1) {
							newColX = this.bufferWidth - this.loadedCols * this.tileSize;
							--this.loadedCols;
							++this.colOffset;
							newCol = this.camTileX++ + this.viewTilesX;
						}

						this.remX += this.tileSize;
					}

					this.subTileX -= this.stepX;
					if(this.subTileX < 0) {
						this.subTileX = -this.subTileX;
						this.scrollRemX = this.viewWidth - this.subTileX;
						this.wrapX = this.scrollRemX;
						this.remX = -this.subTileX;
					} else {
						this.wrapX -= this.stepX;
					}
				} else {
					if(this.scrollRemX > 0) {
						this.scrollRemX -= this.stepX;
						// -1 marks a strip that has counted past zero: it is non-zero, so paint
						// still starts the main part at 0, but not positive, so the strip is drawn
						// from x 0.
						if(this.scrollRemX <= 0) {
							this.scrollRemX = -1;
						}
					}

					this.subTileX += this.stepX;
					this.wrapX -= this.stepX;
					// A full tile has passed to the right: advance camTileX, or lock the right
					// edge when the next column would reach the end of the map.
					if(this.remX < -this.tileSize) {
						++this.camTileX;
						if(this.camTileX + this.viewTilesX < this.mapCols) {
							this.remX += this.tileSize;
							if(this.subTileX > this.viewWidth + this.tileSize) {
								this.subTileX = -this.remX;
								this.scrollRemX = this.viewWidth - this.subTileX;
								this.blitX = this.minX - this.subTileX;
								this.wrapX = this.scrollRemX;
								this.colsDirty = true;
								this.bufTileX = this.camTileX;
								this.loadedColsExtra = 1;
								this.colOffset = this.viewTilesX;
							} else {
								newColX = this.loadedColsExtra * this.tileSize;
								newCol = this.camTileX + this.viewTilesX;
								++this.loadedColsExtra;
								--this.colOffset;
							}
						} else {
							this.rightLocked = true;
							--this.camTileX;
							this.wrapX = this.colOffset * this.tileSize - this.tileSize;
							this.subTileX = this.loadedColsExtra * this.tileSize;
							this.blitX = -this.subTileX - this.tileSize;
							this.scrollRemX = this.viewWidth - this.subTileX;
							this.remX = -this.tileSize;
						}
					}
				}
			}
		}

		int newRowY = 0;
		int newRow = 0;
		// Mirrors the horizontal half, with scrollY, scrollRemY, remY, loadedRows, rowOffset and
		// rowsExtra in place of the column fields.
		if(dy != 0) {
			this.blitY += dy;
			this.remY += dy;
			if(dy > 0) {
				if(this.scrollY == 0) {
					this.scrollRemY = 0;
				}

				if(this.scrollRemY == 0) {
					this.scrollY += this.stepY;
					if(this.remY > this.tileSize) {
						--this.camTileY;
						if(this.camTileY != 0) {
							this.remY -= this.tileSize;
							if(this.scrollY > this.viewHeight + this.tileSize) {
								this.scrollY = this.remY;
								this.blitY = this.minY + this.scrollY;
								this.rowsDirty = true;
								this.bufTileY = this.camTileY;
								this.loadedRows = 1;
								this.rowsExtra = this.viewTilesY;
							} else {
								++this.loadedRows;
								--this.rowsExtra;
								newRowY = this.bufferHeight - this.loadedRows * this.tileSize;
								newRow = this.camTileY - 1;
							}
						} else {
							this.topLocked = true;
							this.camTileY = 1;
							this.scrollY = this.loadedRows * this.tileSize;
							this.blitY = this.scrollY - this.tileSize;
							this.remY = this.tileSize;
						}
					}

					this.wrapY = this.blitY - this.bufferHeight + this.tileSize;
				} else if(this.camTileY == 0 && this.remY >= 0) {
					this.topLocked = true;
					this.scrollY = 0;
					this.blitY = -this.tileSize;
					this.remY = 0;
				} else {
					if(this.remY > 0) {
						if(this.rowOffset > 1) {
							--this.rowOffset;
							++this.rowsExtra;
							newRowY = this.rowOffset * this.tileSize;
							newRow = --this.camTileY;
						}

						this.remY -= this.tileSize;
					}

					this.scrollY -= this.stepY;
					if(this.scrollY < 0) {
						this.scrollRemY = 0;
						this.scrollY = -this.scrollY;
						this.remY = this.scrollY;
						this.wrapY = this.blitY - this.bufferHeight + this.tileSize;
					} else {
						if(this.scrollY < this.viewHeight) {
							if(this.scrollRemY < 0) {
								this.scrollRemY = this.viewHeight - this.scrollY;
							} else {
								this.scrollRemY += this.stepY;
							}
						}

						this.wrapY += this.stepY;
					}
				}
			} else {
				if(this.scrollY == 0) {
					this.scrollRemY = this.viewHeight;
					this.wrapY = this.scrollRemY;
				}

				if(this.scrollRemY == 0) {
					if(this.remY < 0) {
						if(this.loadedRows > 1) {
							newRowY = this.bufferHeight - this.loadedRows * this.tileSize;
							newRow = this.camTileY++ + this.viewTilesY;
							--this.loadedRows;
							++this.rowsExtra;
						}

						this.remY += this.tileSize;
					}

					this.scrollY -= this.stepY;
					if(this.scrollY < 0) {
						this.scrollY = -this.scrollY;
						this.scrollRemY = this.viewHeight - this.scrollY;
						this.wrapY = this.scrollRemY;
						this.remY = -this.scrollY;
					} else {
						this.wrapY -= this.stepY;
					}
				} else {
					if(this.scrollRemY > 0) {
						this.scrollRemY -= this.stepY;
						if(this.scrollRemY <= 0) {
							this.scrollRemY = -1;
						}
					}

					this.scrollY += this.stepY;
					this.wrapY -= this.stepY;
					if(this.remY < -this.tileSize) {
						++this.camTileY;
						if(this.camTileY + this.viewTilesY < this.mapRows) {
							this.remY += this.tileSize;
							if(this.scrollY > this.viewHeight + this.tileSize) {
								this.scrollY = -this.remY;
								this.scrollRemY = this.viewHeight - this.scrollY;
								this.blitY = this.minY - this.scrollY;
								this.wrapY = this.scrollRemY;
								this.rowsDirty = true;
								this.bufTileY = this.camTileY;
								this.rowOffset = 1;
								this.rowsExtra = this.viewTilesY;
							} else {
								newRowY = this.rowOffset * this.tileSize;
								newRow = this.camTileY + this.viewTilesY;
								++this.rowOffset;
								--this.rowsExtra;
							}
						} else {
							this.bottomLocked = true;
							--this.camTileY;
							this.wrapY = this.rowsExtra * this.tileSize - this.tileSize;
							this.scrollY = this.rowOffset * this.tileSize;
							this.blitY = -this.scrollY - this.tileSize;
							this.scrollRemY = this.viewHeight - this.scrollY;
							this.remY = -this.tileSize;
						}
					}
				}
			}
		}

		// Rows are wrapped as well, so a column is drawn as three runs: rowOffset tiles from y 0
		// for trailRow, rowsExtra tiles from trailY for midRow, and loadedRows tiles ending at the
		// bottom edge for leadRow.
		if(newColX != 0 || this.colsDirty) {
			int leadY = this.bufferHeight - this.loadedRows * this.tileSize;
			int trailY = this.rowOffset * this.tileSize;
			int firstRow = !this.topLocked && this.loadedRows != 0 ? this.camTileY - 1 : 0;
			int leadRow = this.loadedRows > 1 ? firstRow : this.bufTileY - 1;
			int trailRow = this.rowOffset > 1 ? this.camTileY + this.viewTilesY - this.rowOffset + 1 : this.bufTileY + this.viewTilesY;
			int midRow = firstRow + this.loadedRows;
			// After a full crossing, the column left of the camera goes into the right strip and
			// the one right of it into the left strip, each unless that side is locked.
			if(this.colsDirty) {
				this.colsDirty = false;
				if(!this.leftLocked) {
					int x = this.bufferWidth - this.tileSize;
					int col = this.camTileX - 1;
					this.drawMapColumn(midRow, col, x, trailY, this.rowsExtra);
					this.drawMapColumn(leadRow, col, x, leadY, this.loadedRows);
					this.drawMapColumn(trailRow, col, x, 0, this.rowOffset);
				}

				if(!this.rightLocked) {
					int col = this.camTileX + this.viewTilesX;
					this.drawMapColumn(midRow, col, 0, trailY, this.rowsExtra);
					this.drawMapColumn(leadRow, col, 0, leadY, this.loadedRows);
					this.drawMapColumn(trailRow, col, 0, 0, this.rowOffset);
				}
			} else {
				this.drawMapColumn(leadRow, newCol, newColX, leadY, this.loadedRows);
				this.drawMapColumn(midRow, newCol, newColX, trailY, this.rowsExtra);
				this.drawMapColumn(trailRow, newCol, newColX, 0, this.rowOffset);
			}
		}

		// Rows are drawn the same way in three runs across x, using the column run lengths.
		if(newRowY != 0 || this.rowsDirty) {
			int leadX = this.bufferWidth - this.loadedCols * this.tileSize;
			int trailX = this.loadedColsExtra * this.tileSize;
			int firstCol = !this.leftLocked && this.loadedCols != 0 ? this.camTileX - 1 : 0;
			int leadCol = this.loadedCols > 1 ? firstCol : this.bufTileX - 1;
			int trailCol = this.loadedColsExtra > 1 ? this.camTileX + this.viewTilesX - this.loadedColsExtra + 1 : this.bufTileX + this.viewTilesX;
			int midCol = firstCol + this.loadedCols;
			if(this.rowsDirty) {
				this.rowsDirty = false;
				// The row above the camera goes into the bottom strip and the row below into the
				// top strip, matching the layout rebuild sets up.
				if(!this.topLocked) {
					int row = this.camTileY - 1;
					int y = this.bufferHeight - this.tileSize;
					this.drawMapRow(midCol, row, trailX, y, this.colOffset);
					this.drawMapRow(trailCol, row, 0, y, this.loadedColsExtra);
					this.drawMapRow(leadCol, row, leadX, y, this.loadedCols);
				}

				if(!this.bottomLocked) {
					int row = this.camTileY + this.viewTilesY;
					this.drawMapRow(midCol, row, trailX, 0, this.colOffset);
					this.drawMapRow(leadCol, row, leadX, 0, this.loadedCols);
					this.drawMapRow(trailCol, row, 0, 0, this.loadedColsExtra);
				}
			} else {
				this.drawMapRow(leadCol, newRow, leadX, newRowY, this.loadedCols);
				this.drawMapRow(midCol, newRow, trailX, newRowY, this.colOffset);
				this.drawMapRow(trailCol, newRow, 0, newRowY, this.loadedColsExtra);
			}
		}

	}

	/**
	 * Camera x as seen on screen: offsetX is never positive, so this adds the pixels the picture
	 * has been pulled into the padding.
	 */
	public final int getViewX() {
		return this.viewX - (fixedMode ? 0 : this.offsetX);
	}
	public final int getViewY() {
		return this.viewY - (fixedMode ? 0 : this.offsetY);
	}

	/**
	 * Fixed mode draws the one image at minus the view position, clipped to the screen. Tile mode
	 * builds the view from up to four clipped blits of the buffer, each skipped when its area is
	 * empty, under a translation by the edge offsets.
	 */
	public final void paint(Graphics graphics) {
		if(fixedMode) {
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			graphics.clipRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			graphics.drawImage(this.tiles, -this.viewX, -this.viewY, 0);
		} else {
			// The offsets are zero or negative, shifting the whole picture up and left into the
			// padded pixels.
			graphics.translate(this.offsetX, this.offsetY);
			int nn;
			int tx;
			int clipx;
			int ty;
			int clipw;
			int cliph;
			// Left strip: subTileX wide, at x scrollRemX or 0, taken from the wrapped blit at
			// wrapX.
			if(this.subTileX > 0) { // left of view
				ty = this.scrollRemY > 0 ? 1 : 0;
				tx = ty != 0 ? 0 : this.scrollY;
				nn = this.scrollRemX > 0 ? this.scrollRemX : 0;
				cliph = this.subTileX < this.viewWidth ? this.subTileX : this.viewWidth;
				graphics.setClip(nn, tx, cliph, this.viewHeight - this.scrollY);
				graphics.clipRect(nn, tx, cliph, this.viewHeight - this.scrollY);
				clipx = (ty != 0 ? -this.scrollY : this.scrollY) - this.tileSize;
				graphics.drawImage(this.buffer, this.wrapX, clipx, 0);
			}

			// Top strip: scrollY high, taken from the copy at wrapY and placed beside the left
			// strip.
			if(this.scrollY > 0) { // top of view
				ty = this.scrollRemX > 0 ? 1 : 0;
				tx = ty != 0 ? 0 : this.subTileX;
				nn = this.scrollRemY > 0 ? this.scrollRemY : 0;
				cliph = this.scrollY < this.viewHeight ? this.scrollY : this.viewHeight;
				graphics.setClip(tx, nn, this.viewWidth - this.subTileX, cliph);
				graphics.clipRect(tx, nn, this.viewWidth - this.subTileX, cliph);
				clipx = (ty != 0 ? -this.subTileX : this.subTileX) - this.tileSize;
				graphics.drawImage(this.buffer, clipx, this.wrapY, 0);
			}

			if(this.subTileX > 0 && this.subTileX > 0) { // top-left of view
				tx = this.scrollRemX > 0 ? this.scrollRemX : 0;
				nn = this.scrollRemY > 0 ? this.scrollRemY : 0;
				clipw = this.subTileX < this.viewWidth ? this.subTileX : this.viewWidth;
				cliph = this.scrollY < this.viewHeight ? this.scrollY : this.viewHeight;
				graphics.setClip(tx, nn, clipw, cliph);
				graphics.clipRect(tx, nn, clipw, cliph);
				graphics.drawImage(this.buffer, this.wrapX, this.wrapY, 0);
			}

			// The main part: the rest of the view from the blit at blitX, blitY, starting after
			// the strips unless they have moved to the far side.
			if(this.subTileX < this.viewWidth && this.scrollY < this.viewHeight) { // remainder of view
				tx = this.scrollRemX == 0 ? this.subTileX : 0;
				nn = this.scrollRemY == 0 ? this.scrollY : 0;
				clipw = this.viewWidth - this.subTileX;
				cliph = this.viewHeight - this.scrollY;
				graphics.setClip(tx, nn, clipw, cliph);
				graphics.clipRect(tx, nn, clipw, cliph);
				graphics.drawImage(this.buffer, this.blitX, this.blitY, 0);
			}

			// Undo the translation and reset the clip to the full screen so later drawing on this
			// Graphics is not limited to the last strip.
			graphics.translate(-this.offsetX, -this.offsetY);
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		}
	}
}
