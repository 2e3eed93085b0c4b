import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{

	public static boolean dirty = true;
	public static boolean paused = false;
	public static boolean fastMode = false;

	public static byte TILE_OPEN = 1;
	public static byte TILE_WALL = 2;
	public static byte baseMode = 0;

	// State machine
	public static short state = -2;      // current state
	public static short nextState = -100; // queued transition target, or -100
	public static short cursorIndex = -100; // pending map category, applied as categoryId on the next transition
	public static short[] bufferShorts = null;
	public static short[] altSpriteTable = null;
	public static int cursor = 0;

	// Gameplay state
	private static int currentLevel = 0;
	private static byte[] pathData = null; // path between origin and checkpoint
	private static int checkpointX = -1;
	private static int checkpointY = -1;
	private static int cursorX = 0;
	private static int cursorY = 0;
	private static int activeIndex = 0;
	private static int frameDelay = 100;
	private static int activeIndex2 = -1;
	private static int pageCount = 0;
	private static int pageOffset = 0;

	// Rendering helpers
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int cellSize = 8;

	// Viewport state
	private static int lastScrollCol;      // column offset at last scroll check
	private static int lastScrollRow;      // row offset at last scroll check
	private static int tileCol;      // circular buffer write cursor (col)
	private static int tileRow;      // circular buffer write cursor (row)
	private static int lastViewOffsetX = 0; // largest horizontal scroll offset of the map
	private static int lastViewOffsetY = 0; // largest vertical scroll offset of the map
	private static int lastRowX;           // cursor column saved when leaving state 0
	private static int lastRowY = 0;       // cursor row saved when leaving state 0
	private static int pendingX;           // cursor column saved when leaving state 6
	private static int pendingY = 0;       // cursor row saved when leaving state 6
	public static int tileWidth = 8;
	public static int tileHeight = 8;
	public static int extraHeight = 8;
	public static int hudHeight = 64;
	public static short[][] cellMatrix;
	public static short[][] menuLabels;
	public static short[][] gridCellsB;
	public static short[][] baseTileGrid = cellMatrix; // active tile atlas (points to one of the above)
	private static int viewCols = 127 / tileWidth + 3; // viewport column count
	private static int viewRows = 143 / tileHeight + 3; // viewport row count
	private static int[] columnIndex2 = new int[viewCols];  // map column shown in each viewport column slot
	private static int[] indexBuffer = new int[viewRows]; // map row shown in each viewport row slot

	// Map data
	public static short categoryId = 12;
	public static byte difficulty = 0;
	public static byte[][] terrainGrid = new byte[17][17]; // raw map cells
	public static byte[][] blockGrid = new byte[17][17]; // overlay
	public static short mapWidth = 0;
	public static short mapHeight = 0;
	public static int blockWidth = 16;
	public static int blockHeight = 19;
	private static short currentEvent = 0; // image id of the active tile atlas
	public static Image atlasImage;
	public static Graphics canvasGraphics;

	// Map object tables: regions (x1, y1, x2, y2) of marked tile types
	private static byte[] inputBuffer = new byte[0];   // type 1 regions
	private static byte[] detailData = new byte[0];   // type 4 regions
	private static byte[] helpData = new byte[0];   // type 7 regions
	private static byte[] layoutData = new byte[0];         // positions of type 12 ([0],[1] and [4],[5]) and type 13 ([2],[3] and [6],[7])
	private static byte[] infoData = new byte[0];   // type 10 and 11 cells

	// Transition / timing state
	public static long startTime = 0L;
	public static boolean actionLocked = false;
	public static boolean inMenu = false;
	public static boolean actionPending = false;
	public static int elapsed = 0;

	public static int[] activeIds;
	public static int[] bubbleIds;
	public static short[] entityData;
	public static byte[] unitData;
	public static byte[] achievements = new byte[8];
	public static byte[] unitPositions;
	public static byte[] cellInfo;
	public static byte[] charBufD;

	// Menu / UI state
	public static int menuIndex2 = 0;    // current menu cursor position
	public static int cursorX2 = 0;      // tile cursor X
	public static int cursorY2 = 0;      // tile cursor Y
	public static final int[] clipRect = {};
	public static final int[] colorPresetC = {};
	public static int[] activeClip = clipRect; // current clip rect
	public static byte[] emptyBytes = {};
	private static byte[] saveData = null; // tile type table for the active atlas
	private static byte[] loadData = null;
	private static byte[] labelsB = null;
	private static byte[] labelsC = null;

	// Animation / encounter state
	public static short[][] animFrames2;
	public static int lastPick = -1;          // text entry shown on entering states 7/11/22, or -1
	public static boolean busy = false;

	/** When true, {@link #drawOverlay} draws the overlay tiles of {@link #blockGrid} in state 6. */
	public static boolean showGrid = true;

	public static int animTick = 0;

	/** Menu cursor position saved when leaving state 1. */
	public static int levelTime = 0;

	public static short frameCounter = 0;

	/** Record index read on entering state 10. */
	public static int animFrame = 0;

	public static int[] highlightIndices = null;
	public static int hitIndex = -1;

	public static short menuScroll = 0;
	public static short detailScroll = 0;
	public static int fillCount = 0;

	public static boolean inputLocked = false;
	public static boolean inputCaptured = false;
	private static byte[] flagBytes;
	private static short levelCode;

	public static boolean dirty2 = true;

	/**
	 * Applies a queued state change: saves what the left state needs, resets the view, loads the map of the new state and sets it up.
	 */
	private static void applyPendingState()
	{
		if (cursorIndex != -100)
		{
			categoryId = cursorIndex;
			state = -1;
			nextState = -100;
			cursorIndex = -100;
		}
		if (nextState == -100)
		{
			return;
		}
		setTimeout(500);
		// These states are entered on the second call; the first call only marks the screen dirty
		if (!paused && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22))
		{
			dirty = true;
			paused = true;
			return;
		}
		paused = false;
		switch (state)
		{                    // Save/cleanup based on the state we are leaving
			case -1:
				flagNeighbourTiles();
				break;
			case 0:                   // Leaving game state: save cursor position and scroll offsets
				lastRowX = cursorX2;
				lastRowY = cursorY2;
				pageCount = scrollX;
				pageOffset = scrollY;
				break;
			case 1:                   // Leaving menu state: remember the cursor position
				levelTime = menuIndex2;
				break;
			case 6:                   // Leaving state 6: remember the cursor position
				pendingX = cursorX2;
				pendingY = cursorY2;
				break;
			default:
				break;
		}
		scrollX = 0;
		scrollY = 0;
		extraHeight = 0;
		hudHeight = 0;
		dirty = true;
		activeClip = clipRect;
		frameCounter = 0;
		SpriteRenderer.animStates = new int[80];
		if (nextState == 0 || nextState == 6)
		{
			bufferShorts = null;
			altSpriteTable = null;
			flagBytes = null;
			inputBuffer = null;
			detailData = null;
			helpData = null;
			layoutData = null;
			infoData = null;
			actionLocked = false;
			pathData = null;
			extraHeight = 8;
			activeClip = new int[]{0, extraHeight, 128, 152};
		}
		if (state != nextState)
		{
			enterState(nextState);
		}
		switch (nextState)
		{
			case 0:
				buildCellTables();
				startLevel();
				if (currentLevel == 0 && checkpointX != -1 && checkpointY != -1)
				{
					actionPending = true;
					pathData = findPath(terrainGrid, blockGrid, getItemType(0), getItemLevel(0), (byte) checkpointX, (byte) checkpointY);
					if (pathData == null)
					{
						checkpointY = -1;
						checkpointX = -1;
						return;
					}
				}
				highlightIndices = null;
				setTimeout(1000);
				break;
			case 1:
				if (baseMode == 0)
				{
					baseMode = (byte) (SpriteRenderer.recordStoreExists("") ? 1 : 0);
				}
				menuIndex2 = levelTime;             // Set menu item to saved position
				cursorX2 = getRecordThird(detailData, menuIndex2);
				cursorY2 = getRecordFourth(detailData, menuIndex2);
				pathData = null;
				break;
			case 2:
			case 17:
			case 18:
			case 24:
				if (nextState != 24)
				{
					int tier = nextState == 17 ? 0 : nextState == 2 ? 1 : 2;
					cellInfo = sliceBytes(unitData, readPairA(0 + tier), readPairB(0 + tier), 2);
					if (nextState == 17)
					{
						bufferShorts = buildItemRows(396, 104);
					}
					break;
				}
				int tier = 0;
				byte valueC = 0;
				byte valueD = 0;
				activeIndex2 = -1;
				cursor = 0;
				cellInfo = new byte[0];
				int entryA = findEntry(0, 2);
				int entryB = findEntry(39, 2);
				if (entryA != -1 || entryB != -1)
				{
					tier = (entryA != -1 ? unitData[entryA + 1] : (byte) 0) + (entryB != -1 ? unitData[entryB + 1] : (byte) 0);
					if (tier > 3)
					{
						tier = 3;
					}
					cellInfo = insertBytes(cellInfo, new byte[]{}, cellInfo.length, 0, 2);
				}
				int entryC;
				if ((entryC = findEntry(1, 2)) != -1)
				{
					valueC = unitData[entryC + 1];
					cellInfo = insertBytes(cellInfo, new byte[]{}, cellInfo.length, 0, 2);
				}
				int entryD;
				if ((entryD = findEntry(2, 2)) != -1)
				{
					valueD = unitData[entryD + 1];
					cellInfo = insertBytes(cellInfo, new byte[]{}, cellInfo.length, 0, 2);
				}
				if (tier >= 2 && valueC >= 2)
				{
					cellInfo = insertBytes(cellInfo, new byte[]{tier == 3 && valueC == 3 ? (byte) 22 : (byte) 21, -1}, cellInfo.length, 0, 2);
				}
				if (tier >= 2 && valueD >= 2)
				{
					cellInfo = insertBytes(cellInfo, new byte[]{tier == 3 && valueD == 3 ? (byte) 24 : (byte) 23, -1}, cellInfo.length, 0, 2);
				}
				if (valueD >= 2 && valueC >= 2)
				{
					cellInfo = insertBytes(cellInfo, new byte[]{valueD == 3 && valueC == 3 ? (byte) 26 : (byte) 25, -1}, cellInfo.length, 0, 2);
				}
				break;
			case 4:
			case 23:
				startTime = 0L;
				menuIndex2 = 0;
				break;
			case 6:
				inMenu = false;
				frameDelay = 100;
				cursorX = (short) getColumnX(unitPositions[activeIndex * 2], unitPositions[activeIndex * 2 + 1]);
				cursorY = (short) getRowY(unitPositions[activeIndex * 2 + 1]);
				if (pendingX == 0 && pendingY == 0)
				{
					cursorX2 = unitPositions[activeIndex * 2];
					cursorY2 = unitPositions[activeIndex * 2 + 1];
				}
				else
				{
					cursorX2 = pendingX;
					cursorY2 = pendingY;
				}
				updateBoardTiles();
				hitIndex = -1;
				dirty2 = true;
				break;
			case 7:
			case 11:
			case 22:
				if (!busy && lastPick != -1)
				{
					bufferShorts = splitLines(sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[lastPick], 1, SpriteRenderer.textOffsets[lastPick + 1] - SpriteRenderer.textOffsets[lastPick]), SpriteRenderer.textOffsets[lastPick], (mapWidth - 3) * tileWidth);
					lastPick = -1;
				}
				if (nextState == 7 && bufferShorts.length > 5)
				{
					nextState = 11;
					enterState(nextState);
				}
				frameCounter = 0;
				menuIndex2 = 0;
				hudHeight = (128 - mapWidth * tileWidth) / 2;
				extraHeight = (160 - mapHeight * tileHeight) / 2;
				break;
			case 8:
				short startA = SpriteRenderer.textOffsets[397];
				flagBytes = sliceBytes(SpriteRenderer.glyphData, startA, 1, SpriteRenderer.textOffsets[398] - startA);
				flagBytes = insertBytes(flagBytes, SpriteRenderer.toGlyphs(GameMidlet.appVersion), flagBytes.length, 0, 4);
				short startB = SpriteRenderer.textOffsets[398];
				flagBytes = insertBytes(flagBytes, sliceBytes(SpriteRenderer.glyphData, startB, 1, SpriteRenderer.textOffsets[399] - startB), flagBytes.length, 0, 4);
				bufferShorts = splitLines(flagBytes, 0, 104);
				break;
			case 9:
				bufferShorts = buildItemRows(400, 104);
				break;
			case 10:
				cursorX2 = getRecordFirst(infoData, animFrame);
				cursorY2 = getRecordSecond(infoData, animFrame);
				break;
			case 13:
			case 20:
				hudHeight = 128 - 8 * mapWidth;
				menuIndex2 = 0;
				extraHeight = 160 - (mapHeight + 1) * tileHeight;
				break;
			case 14:
				inputLocked = true;
				inputCaptured = false;
				menuScroll = 0;
				detailScroll = 0;
				fillCount = 0;
				break;
			case 15:
			case 19:
				menuIndex2 = 0;
				extraHeight = 160 - (mapHeight + 1) * tileHeight;
				break;
			case 16:
				bufferShorts = buildItemRows(levelCode, 104);
				frameCounter = 0;
				break;
			case 21:
				flagBytes = new byte[0];
				for (int index = 0; index < achievements.length; index++)
				{
					if (achievements[index] != 0)
					{
						byte[] entryBytes = sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[314 + index], 1, SpriteRenderer.textOffsets[314 + index + 1] - SpriteRenderer.textOffsets[314 + index]);
						flagBytes = insertBytes(flagBytes, new byte[]{achievements[index] == 1 ? (byte) 118 : (byte) 116, -1}, flagBytes.length, 0, 2);
						flagBytes = insertBytes(flagBytes, entryBytes, flagBytes.length, 0, entryBytes.length);
					}
				}
				altSpriteTable = splitLines(flagBytes, 0, 104);
				break;
			default:
				break;
		}
		state = nextState;
		nextState = -100;
		drawOverlay();
	}

	/**
	 * Load the map that belongs to the given state and, except for states 0 and 6, index its marked tile regions.
	 *
	 * @param id the state to enter
	 */
	private static void enterState(short id)
	{
		if (id == 0)
		{
			loadMap(id, new StringBuffer().append("").append(categoryId / 11).toString(), (byte) (categoryId % 11));
			return;
		}
		int code = emptyBytes[id] - 1;
		if (id == 6 && difficulty == 1)
		{
			code = 17;
		}
		loadMap(id, new StringBuffer().append("").append(code / 6).toString(), (byte) (code % 6));
		if (id != 6)
		{
			indexTileTypes(terrainGrid);
		}
	}

	/**
	 * Load a map table by name and index, pick the tile atlas for the state and size the viewport to it.
	 */
	private static void loadMap(short mapId, String mapName, byte mapIndex)
	{
		terrainGrid = loadTable(mapName, mapIndex, mapId == 0);
		if (terrainGrid == null)
		{
			return;
		}
		if (mapId != 0 && mapId != 6)
		{
			tileWidth = 8;
			tileHeight = 8;
			currentEvent = 3;
			baseTileGrid = cellMatrix;
			saveData = loadData;
		}
		else
		{
			tileWidth = 16;
			tileHeight = 16;
			if (difficulty == 0)
			{
				currentEvent = 20;
				baseTileGrid = menuLabels;
				saveData = labelsB;
			}
			else
			{
				currentEvent = 26;
				baseTileGrid = gridCellsB;
				saveData = labelsC;
			}
		}
		mapWidth = (short) terrainGrid.length;
		mapHeight = (short) terrainGrid[0].length;
		lastViewOffsetX = mapWidth * tileWidth - 128;
		lastViewOffsetY = mapHeight * tileHeight - (160 - tileHeight);
		viewCols = 127 / tileWidth + 2;
		viewRows = (160 - tileHeight - 1) / tileHeight + 2;
		if (mapWidth < viewCols)
		{
			viewCols = mapWidth;
		}
		if (mapHeight < viewRows)
		{
			viewRows = mapHeight;
		}
	}

	/**
	 * Incrementally scroll the viewport. Compares current scrollX/scrollY to last-drawn values. If a tile has scrolled off the left/right/top/bottom edge, re-draws just the edge
	 * column/row.
	 */
	private static void scrollView()
	{
		int newCol = scrollX / tileWidth;
		int newRow = scrollY / tileHeight;
		if (newCol != lastScrollCol)
		{
			int drawCol;
			int slotCol;
			if (newCol < lastScrollCol)
			{
				tileCol--;
				if (tileCol < 0)
				{
					tileCol = viewCols - 1;
				}
				drawCol = newCol;
				slotCol = tileCol;
			}
			else
			{
				slotCol = tileCol;
				tileCol++;
				if (tileCol >= viewCols)
				{
					tileCol = 0;
				}
				drawCol = newCol + viewCols - 1;
			}
			columnIndex2[slotCol] = drawCol;
			for (int cell = 0; cell < viewRows; cell++)
			{
				drawCell(canvasGraphics, terrainGrid, currentEvent, slotCol * tileWidth, cell * tileHeight, drawCol, indexBuffer[cell], actionLocked ? 2 : 3);
			}
		}
		if (newRow != lastScrollRow)
		{
			int drawRow;
			int slotRow;
			if (newRow < lastScrollRow)
			{
				tileRow--;
				if (tileRow < 0)
				{
					tileRow = viewRows - 1;
				}
				drawRow = newRow;
				slotRow = tileRow;
			}
			else
			{
				slotRow = tileRow;
				tileRow++;
				if (tileRow >= viewRows)
				{
					tileRow = 0;
				}
				drawRow = newRow + viewRows - 1;
			}
			indexBuffer[slotRow] = drawRow;
			for (int cell = 0; cell < viewCols; cell++)
			{
				drawCell(canvasGraphics, terrainGrid, currentEvent, cell * tileWidth, slotRow * tileHeight, columnIndex2[cell], drawRow, actionLocked ? 2 : 3);
			}
		}
		lastScrollCol = newCol;
		lastScrollRow = newRow;
	}

	/**
	 * Redraw the whole viewport, then the visible unit sprites in state 0, or the markers and overlay tiles in state 6.
	 */
	private static void drawOverlay()
	{
		drawRegion(new short[]{0, 0, (short) (viewCols - 1), (short) (viewRows - 1)});
		if (state == 0)
		{
			for (short slot = 0; slot <= activeIds.length - 1; slot++)
			{
				int unitIndex;
				short spriteId;
				if ((unitIndex = activeIds[slot]) != -1 && (spriteId = entityData[unitIndex * 4 + 3]) >= 0)
				{
					int bubbleSlot = indexOf(unitIndex, bubbleIds);
					int frameKind;
					if ((frameKind = animFrames2[spriteId][(SpriteRenderer.animStates[bubbleSlot] & 7) * 3] >> 4) == 1)
					{
						int px = (getItemType(unitIndex) - lastScrollCol) * tileWidth + tileWidth / 2;
						int py = (getItemLevel(unitIndex) - lastScrollRow) * tileHeight + tileHeight;
						if (px > -3 * tileWidth && py > -tileHeight && px < 128 + 3 * tileWidth && py < 160 + 4 * tileHeight)
						{
							drawEntity(canvasGraphics, spriteId, px, py, bubbleSlot, 0, colorPresetC);
						}
					}
				}
			}
		}
		if (state == 6)
		{
			if (charBufD.length == 2)
			{
				SpriteRenderer.drawAnimation(canvasGraphics, 370 + (difficulty == 0 ? 0 : 8), getColumnX(charBufD[0], charBufD[1]) + blockWidth / 2, getRowY(charBufD[1]) + blockHeight - 6, 0, clipRect);
			}
			else
			{
				for (int k = 0; k < charBufD.length / 2; k++)
				{
					if (charBufD[k * 2] > 0 || charBufD[k * 2 + 1] > 0)
					{
						SpriteRenderer.drawAnimation(canvasGraphics, difficulty == 0 ? 533 : 534, getColumnX(charBufD[k * 2], charBufD[k * 2 + 1]) + blockWidth / 2, getRowY(charBufD[k * 2 + 1]) + blockHeight, 0, clipRect);
					}
				}
			}
			if (showGrid)
			{
				for (byte col = 0; col < blockGrid.length; col++)
				{
					for (byte row = 0; row < blockGrid[0].length; row++)
					{
						if (charBufD.length != 2 || col != 3 || row != 2 && row != 3 && row != 4)
						{
							if (blockGrid[col][row] != -100)
							{
								drawTile(canvasGraphics, col, row, 0, 0, 0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draw every tile in the given region between region[0]/region[2] (columns) and region[1]/region[3] (rows). The region array is [x1, y1, x2, y2] in viewport cell coordinates.
	 */
	private static void drawRegion(short[] region)
	{
		drawRegionLayer(region, 0);
	}

	/**
	 * Like {@link #drawRegion} but with an explicit layer argument forwarded to {@link #drawCell}.
	 */
	private static void drawRegionLayer(short[] region, int layer)
	{
		lastScrollCol = scrollX / tileWidth;
		lastScrollRow = scrollY / tileHeight;
		tileRow = 0;
		tileCol = 0;
		for (int col = 0; col < viewCols; col++)
		{
			columnIndex2[col] = lastScrollCol + col;
			for (int row = 0; row < viewRows; row++)
			{
				indexBuffer[row] = lastScrollRow + row;
				if (col >= region[0] && col <= region[2] && row >= region[1] && row <= region[3])
				{
					drawCell(canvasGraphics, terrainGrid, currentEvent, col * tileWidth, row * tileHeight, columnIndex2[col], indexBuffer[row], layer);
				}
			}
		}
	}

	/**
	 * Redraw an explicit range of map tiles, given in map cell coordinates, at their slots in the scrolling viewport buffer.
	 */
	private static void drawTileRange(short[] range, int layer)
	{
		if (layer == 1)
		{
			computeSortKeysA();
		}
		for (int tileX = Math.max(0, range[0]); tileX <= Math.max(0, range[2]); tileX++)
		{
			for (int tileY = Math.max(0, range[1]); tileY <= Math.max(0, range[3]); tileY++)
			{
				int drawX = (tileX - lastScrollCol + tileCol) % viewCols * 16;
				int drawY = (tileY - lastScrollRow + tileRow) % viewRows * 16;
				drawCell(canvasGraphics, terrainGrid, currentEvent, drawX, drawY, tileX, tileY, layer);
			}
		}
	}

	/**
	 * Read the atlas column offset for the given tile index.
	 */
	private static int atlasColumn(int index, short[][] table)
	{
		return table[0][index];
	}

	/**
	 * Read the atlas row offset for the given tile index.
	 */
	private static int atlasRow(int index, short[][] table)
	{
		return table[1][index];
	}

	/**
	 * Unsigned tile value at (x=col,y=row) of the grid. Clamps x/y to map bounds (the map's right/bottom rows are reused).
	 */
	private static short tileTypeAt(byte[][] grid, int x, int y)
	{
		return toUnsigned(grid[x - (x > mapWidth - 1 ? 1 : 0)][y - (y > mapHeight - 1 ? 1 : 0)]);
	}

	/**
	 * Draw a single background tile cell plus the overlay entity sprites on top.
	 */
	private static void drawCell(Graphics graphics, byte[][] grid, short tileSet, int x, int y, int cellX, int cellY, int flags)
	{
		short tileIndex = tileTypeAt(grid, cellX, cellY);
		drawSprite(graphics, tileIndex, tileSet, x, y);
		if (state == 0 && flags != 0)
		{
			for (int k = 0; k < activeIds.length; k++)
			{
				int unitIndex = activeIds[k];
				short spriteId;
				if ((spriteId = entityData[unitIndex * 4 + 3]) >= 0)
				{
					int bubbleSlot = indexOf(unitIndex, bubbleIds);
					int frameKind;
					if ((frameKind = animFrames2[spriteId][(SpriteRenderer.animStates[bubbleSlot] & 7) * 3] >> 4) == 1)
					{
						if (flags != 2 || unitIndex != bubbleIds[currentLevel])
						{
							byte unitX = getItemType(unitIndex);
							byte unitY = getItemLevel(unitIndex);
							// Only units standing near this cell can overlap it
							if (cellY >= unitY - 3 && cellY <= unitY && cellX >= unitX - 3 && cellX <= unitX + 3)
							{
								drawEntity(graphics, spriteId, x + (unitX - cellX) * 16 + 8, y + (unitY - cellY) * 16 + 16, bubbleSlot, 0, new int[]{x, y, x + 16, y + 16});
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Render one tile: sets the clip to the cell rect and draws the atlas image shifted so that the tile's atlas position lands at x/y.
	 */
	private static void drawSprite(Graphics graphics, short tileIndex, short imageIndex, int x, int y)
	{
		graphics.setClip(x, y, tileWidth, tileHeight);
		graphics.drawImage(SpriteRenderer.loadImage(imageIndex), x - atlasColumn(tileIndex, baseTileGrid), y - atlasRow(tileIndex, baseTileGrid), 0);
	}

	/**
	 * Index the marked tile regions of the grid by their tile type.
	 */
	private static void indexTileTypes(byte[][] grid)
	{
		layoutData = new byte[8];
		inputBuffer = new byte[0];
		helpData = new byte[0];
		detailData = new byte[0];
		infoData = new byte[0];
		for (byte row = 0; row < mapHeight; row++)
		{
			for (byte col = 0; col < mapWidth; col++)
			{
				if (saveData[grid[col][row]] != 1 && saveData[grid[col][row]] != 4 && saveData[grid[col][row]] != 7)
				{
					if (saveData[grid[col][row]] != 10 && saveData[grid[col][row]] != 11)
					{
						if (saveData[grid[col][row]] == 12)
						{
							if (layoutData[0] == 0 && layoutData[1] == 0)
							{
								layoutData[0] = col;
								layoutData[1] = row;
							}
							else
							{
								layoutData[4] = col;
								layoutData[5] = row;
							}
						}
						else if (saveData[grid[col][row]] == 13)
						{
							if (layoutData[2] == 0 && layoutData[3] == 0)
							{
								layoutData[2] = col;
								layoutData[3] = row;
							}
							else
							{
								layoutData[6] = col;
								layoutData[7] = row;
							}
						}
					}
					else
					{
						infoData = insertBytes(infoData, new byte[]{col, row, col, row}, infoData.length, 0, 4);
					}
				}
				else
				{
					// Walk down to the type 2 tile, then right to the type 3 tile that closes the region
					byte endCol = col;
					byte endRow;
					for (endRow = row; saveData[grid[endCol][endRow]] != 2; endRow++)
					{
					}
					for (; saveData[grid[endCol][endRow]] != 3; endCol++)
					{
					}
					if (saveData[grid[col][row]] == 1)
					{
						inputBuffer = insertBytes(inputBuffer, new byte[]{col, row, endCol, endRow}, inputBuffer.length, 0, 4);
					}
					else if (saveData[grid[col][row]] == 7)
					{
						helpData = insertBytes(helpData, new byte[]{col, row, endCol, endRow}, helpData.length, 0, 4);
					}
					else if (saveData[grid[col][row]] == 4)
					{
						detailData = insertBytes(detailData, new byte[]{col, row, endCol, endRow}, detailData.length, 0, 4);
					}
				}
			}
		}
	}

	/**
	 * Return a new array of length newLength containing the leading bytes of source (padded with zeros if source is shorter).
	 */
	private static byte[] resizeBytes(byte[] source, int newLength)
	{
		if (newLength < 0)
		{
			return source;
		}
		byte[] resized = new byte[newLength];
		System.arraycopy(source, 0, resized, 0, source.length > newLength ? newLength : source.length);
		return resized;
	}

	/**
	 * Short[] variant of {@link #resizeBytes}.
	 */
	private static short[] resizeShorts(short[] source, int newLength)
	{
		if (newLength < 0)
		{
			return source;
		}
		short[] resized = new short[newLength];
		System.arraycopy(source, 0, resized, 0, source.length > newLength ? newLength : source.length);
		return resized;
	}

	/**
	 * int[] variant of {@link #resizeBytes}.
	 */
	private static int[] resizeInts(int[] source, int newLength)
	{
		if (newLength < 0)
		{
			return source;
		}
		int[] resized = new int[newLength];
		System.arraycopy(source, 0, resized, 0, source.length > newLength ? newLength : source.length);
		return resized;
	}

	/**
	 * Slice count records of size bytes each from source starting at start. Returns a new array of length count*size; source is not modified.
	 */
	private static byte[] sliceBytes(byte[] source, int start, int count, int size)
	{
		byte[] result = new byte[count * size];
		System.arraycopy(source, start, result, 0, result.length);
		return result;
	}

	/**
	 * Insert inserted into source at byte position position, replacing removeCount entries of entrySize bytes there. Returns a new array; source is not modified.
	 */
	private static byte[] insertBytes(byte[] source, byte[] inserted, int position, int removeCount, int entrySize)
	{
		int insertLength = inserted.length;
		byte[] result = resizeBytes(source, source.length - entrySize * removeCount + insertLength);
		System.arraycopy(inserted, 0, result, position, insertLength);
		System.arraycopy(source, position + removeCount * entrySize, result, position + insertLength, source.length - (position + removeCount * entrySize));
		return result;
	}
}
