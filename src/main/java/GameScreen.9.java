import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

	public static boolean dirty = true;
	public static boolean boardReady = true;
	public static boolean paused = false;
	public static boolean fastMode = false;
	public static short state = -2;
	public static short nextState = -100;
	public static short[] bufferShorts = null;
	public static short[] altSpriteTable = null;

	public static int cursor = 0;

	private static int currentLevel = 0;

	private static byte[] pathData = null;
	private static int activeIndex = 0;
	private static int focusIndex = -1;
	/**
	 * Doubles as the attack target's unit index; 100 means no target, the same value unitAt
	 * returns for an empty cell.
	 */
	private static int frameDelay = 100;
	private static boolean busy2 = false;
	private static boolean hasKey = false;
	private static boolean dirty3 = false;
	private static boolean animating = false;
	private static boolean cancelled = false;
	private static int activeIndex2 = -1;

	public static int scrollX = 0;

	public static int cellSize = 8;
	public static int tileWidth = 8;
	public static int tileHeight = 8;
	public static int extraHeight = 8;
	public static int hudHeight = 64;

	public static short[][] gridCellsB = null;

	private static int[] columnIndex2 = new int[slotCount];
	public static byte[][] blockGrid = new byte[17][17];

	public static short mapWidth = 0;
	public static int blockWidth = 16;
	public static int blockHeight = 19;

	public static Image atlasImage;
	public static Graphics canvasGraphics;
	public static Graphics backGraphics;

	private static byte[] inputBuffer = new byte[0];

	private static byte[] helpData = new byte[0];

	private static byte[] layoutData = new byte[0];

	private static int pendingCommand = 0;
	public static boolean actionLocked = false;

	public static short[] animCounts;
	public static byte recordStride = 6;
	public static short[] unitStats;
	public static byte[] unitData;
	public static int[] activeSlots;
	public static short[] unitHealth;
	public static byte[] unitPositions;
	public static byte[] unitFlags;
	public static byte[] charBufD;

	public static int cursorX2 = 0;
	public static int cursorY2 = 0;

	public static final int[] clipRect = new int[] { 0, 0, 128, 160 };
	public static final int[] altClipRect = new int[] { 0, 8, 128, 152 };
	public static int[] activeClip = clipRect;

	public static int pathIndex2 = 0;
	public static int animTick = 0;
	public static int levelRows = 5;

	public static short frameCounter = 0;
	public static int animFrame = 0;
	public static int animFrame3 = 0;
	public static boolean flagP = false;
	public static boolean canRetreat = false;
	public static boolean fightWon = false;
	public static int hitIndex = -1;

	public static short[] menuItems = null;

	public static short menuScroll = 0;
	public static short detailScroll = 0;

	public static int fillCount = 0;

	public static boolean inputLocked = false;
	public static boolean inputCaptured = false;

	public static int menuIndex = 0;
	public static int cellsPerPage = 0;
	public static int columnsPerRow = 0;
	public static int columnIndex = 0;
	public static int pathIndex = 0;
	public static short hoverSlot;
	public static short resultB;
	public static short resultC;
	public static short resultD;
	private static byte[] flagBytes;
	private static short levelCode;

	/* unitFlags: bit 0 is kept, bits 1-3 and bits 4-6 each hold an effect code */
	private static int getFrameIndex(int i, int gameMode){

		if (gameMode == 2) {
			int frame = unitFlags[i] >> 4;
			// A byte is sign-extended before the shift, so this reads bits 4-6 plus the sign;
			// codes from 5 up turn negative, e.g. 5 gives -2 and 7 gives -4.
			frame = (frame<5) ? frame : 3-frame;
			return frame; 
		} else {
			int frame = unitFlags[i] >> 1 & 0x07;
			if (gameMode == 0){
				frame = (frame<5) ? frame : 0;
			} else {
				// Outside modes 0 and 2 only codes 5-7 count, shifted down to 2-4 (6 gives 3);
				// codes 0-4 give 0.
				frame = (frame>=5) ? frame-3 : 0;
			}
			return frame;
		}
	}

	private static void renderScene(final Graphics g) {
		if (paused) {
			boardReady = true;
		}
		if (dirty) {
			dirty = false;
			
			drawHeaderBar(355, 331);
			SpriteRenderer.drawText(g, 354, 64, tileHeight / 4, 5, clipRect);
		}
		if (boardReady) {
			boardReady = false;
			
			drawOverlay();
			// The full tile layer is redrawn only when no attack target is pending.
			if (activeIndex < readPairB(0) && frameDelay == 100) {
				
				drawAllTiles(canvasGraphics);
				
			}
		}
		drawMapTiles();
		// pathData holds (column, row) byte pairs; an odd trailing byte is ignored.
		if (pathData != null && pathIndex2 > 0 && pathIndex2 < 4) {
			for (int i = 0; i < pathData.length / 2; i++) {
				drawTile(g, pathData[i * 2], pathData[i * 2 + 1], hudHeight, extraHeight, 2);
			}
		}
		drawUnits(g, true, altClipRect);
		if (!busy2 && !actionLocked && currentLevel == 0) {
			drawTile(g, (byte) cursorX2, (byte) cursorY2, hudHeight, extraHeight, 2);
			drawCursor();
		}
		
		if (canRetreat) {
			int sprite = 44;
			
			final int mex = getColumnX(0, 7);
			final int mey = getRowY(7) + blockHeight; 
			SpriteRenderer.drawAnimatedSprite(g, sprite, mex, mey, SpriteRenderer.animStates.length - 3, 0, altClipRect);
			if (fightWon) {
				final int tarSet = activeSlots.length - 2;
				
				final int tex = getColumnX(unitPositions[tarSet * 2], unitPositions[tarSet * 2 + 1]) + blockWidth / 2;
				final int tey = getRowY(unitPositions[tarSet * 2 + 1]) + blockHeight / 2;
				sprite = 137;
				
				// Linear blend over animFrame3 0..10 from the launch point to the target; at 5 it
				// is the midpoint.
				final int x = (tex * animFrame3 + mex * (10 - animFrame3)) / 10;
				final int y = (tey * animFrame3 + mey * (10 - animFrame3)) / 10;
				final int h = y - 30;
				// The arc adds 120*(f-5)^2/100 to y-30: at f=0 or f=10 the offset is +30, so the
				// sprite sits on the straight path, and at f=5 it is 0, the peak 30 px above.
				SpriteRenderer.drawAnimation(g, sprite, x, h + (120 * (animFrame3 - 5) * (animFrame3 - 5) / 100), 5, altClipRect);
				animFrame3++;
				if (animFrame3 > 10) {
					animFrame3 = 0;
					fightWon = false;
					unitHealth[tarSet * 2 + 1] -= unitData[recordOffset(41, 1) + 1] * 50;
					hitIndex = tarSet;
					// Clears the second value of the last three health records.
					if (unitHealth[tarSet * 2 + 1] <= 0 && unitHealth[tarSet * 2] >= 15) {
						for (int i = 0; i < 3; i++) {
							unitHealth[unitHealth.length - i * 2 - 1] = 0;
						}
						charBufD = new byte[]{3, 2};
						boardReady = true;
						hitIndex = -1;
					}
					Feedback.trigger(7);
				}
			}
		}
		// These spells need no chosen target cell: ids below 23 act on a group, 23 and 24 summon,
		// so the cursor is reset instead.
		if (animating && indexOf(activeIndex2, new int[]{8, 10, 11, 14, 17, 20, 21, 22, 23, 24}) != -1) {
			animating = false;
			hasKey = true;
			cancelled = false;
			if (activeIndex2 < 23) {
				dirty3 = true;
			} else {
				cursorY2 = 0;
				cursorX2 = 0;
			}
			animFrame3 = 0;
		}
		if (hasKey && activeIndex2 != -1) {
			if (animFrame3 == 0) {
				animFrame3 = 1;
				Feedback.trigger(4);
				// Unit i uses animation slot 20+i; only slots 20-31 are restarted here.
				for (int i = 0; i < 12; i++) {
					SpriteRenderer.animStates[20 + i] = 1;
				}
			}
			// animFrame3 of 2 marks a finished effect; the switch below applies it exactly once
			// and resets the state.
			if (animFrame3 != 2) {
				short spellSprite = animCounts[activeIndex2 * 4];
				if (!dirty3) {
					SpriteRenderer.drawAnimatedSprite(backGraphics, spellSprite, getColumnX(cursorX2, cursorY2) + blockWidth / 2,
							getRowY(cursorY2) + blockHeight, 20, 0, altClipRect);
					if (SpriteRenderer.animStates[20] == 0) {
						animFrame3 = 2;
					}
				} else {
					int[] groupSpells = {10, 11, 17, 22};
					// Unit indices below readPairB(0) form one side and indices from readPairB(0)
					// up to animTick the other; group spells 10, 11, 17 and 22 draw over the
					// second range, 21 over all, the rest over the first.
					for (int i = indexOf(activeIndex2, groupSpells) != -1 ? readPairB(0) : 0;
							i < (indexOf(activeIndex2, groupSpells) == -1 && activeIndex2 != 21 ? readPairB(0) : animTick); i++) {
						if (unitHealth[i * 2 + 1] > 0) {
							SpriteRenderer.drawAnimatedSprite(backGraphics, spellSprite,
									getColumnX(unitPositions[i * 2], unitPositions[i * 2 + 1]) + blockWidth / 2,
									getRowY(unitPositions[i * 2 + 1]) + blockHeight, 20 + i, 0, altClipRect);
						}
						// The effect ends as soon as any slot in the range finishes, whether or
						// not that unit was drawn.
						if (SpriteRenderer.animStates[20 + i] == 0) {
							animFrame3 = 2;
						}
					}
				}
			} else {
				hasKey = false;
				animFrame3 = 0;
				short target = unitAt(-1, cursorX2, cursorY2);
				switch (activeIndex2) {
					case 3:
					case 4:
					case 5:
						// Spells 3, 4 and 5 deal 100, 200 and 300 damage.
						unitHealth[target * 2 + 1] -= (activeIndex2 - 3 + 1) * 100;
						break;
					case 6:
					case 7:
						// Keeps bit 0 and bits 4-6 and writes code 2 (spell 6) or 3 (spell 7) into
						// bits 1-3.
						unitFlags[target] = (byte) (unitFlags[target] & 1 | (activeIndex2 == 6 ? 2 : 3) << 1 | (unitFlags[target] >> 4 & 7) << 4);
						break;
					case 8:
						for (int i = 0; i < readPairB(0); i++) {
							// The 8 is code 4 in bits 1-3.
							unitFlags[i] = (byte) (unitFlags[i] & 1 | 8 | (unitFlags[i] >> 4 & 7) << 4);
						}
						break;
					case 9:
					case 10:
					case 11:
						if (activeIndex2 == 9) {
							// Moves the target to column 6, row = its index within its side plus
							// one, so the first unit of the side lands on row 1.
							unitPositions[target * 2] = 6;
							unitPositions[target * 2 + 1] = (byte) (target - readPairB(0) + 1);
						} else {
							for (int slot = readPairB(0); slot < animTick; slot++) {
								unitPositions[slot * 2] = 6;
								unitPositions[slot * 2 + 1] = (byte) (slot - readPairB(0) + 1);
								if (activeIndex2 == 11) {
									unitHealth[slot * 2 + 1] -= 100;
								}
							}
						}
						updateUnits();
						break;
					case 12:
					case 13:
						unitFlags[target] = (byte) (unitFlags[target] & 1 | (unitFlags[target] >> 1 & 7) << 1 | (activeIndex2 == 12 ? 2 : 3) << 4);
						nextState = 6;
						break;
					case 14:
						for (int i = 0; i < readPairB(0); i++) {
							// 0x40 is code 4 in bits 4-6.
							unitFlags[i] = (byte) (unitFlags[i] & 1 | (unitFlags[i] >> 1 & 7) << 1 | 0x40);
						}
						break;
					case 15:
					case 16:
						unitFlags[target] = (byte) (unitFlags[target] & 1 | (unitFlags[target] >> 1 & 7) << 1 | (activeIndex2 == 15 ? 5 : 6) << 4);
						break;
					case 17:
						for (int slot = readPairB(0); slot < animTick; slot++) {
							// 0x70 is code 7 in bits 4-6.
							unitFlags[slot] = (byte) (unitFlags[slot] & 1 | (unitFlags[slot] >> 1 & 7) << 1 | 0x70);
						}
						break;
					case 18:
					case 19:
						unitFlags[target] = (byte) (unitFlags[target] & 1 | (activeIndex2 == 18 ? 5 : 6) << 1 | (unitFlags[target] >> 4 & 7) << 4);
						break;
					case 20:
						for (int i = 0; i < readPairB(0); i++) {
							// 0xe is code 7 in bits 1-3.
							unitFlags[i] = (byte) (unitFlags[i] & 1 | 0xe | (unitFlags[i] >> 4 & 7) << 4);
						}
						break;
					case 21:
					case 22:
						// Spell 21 hits every unit from index 0, spell 22 only from readPairB(0);
						// either spares units whose type value is 14 or more.
						for (int i = activeIndex2 == 21 ? 0 : readPairB(0); i < unitHealth.length / 2; i++) {
							if (unitHealth[i * 2] < 14) {
								unitHealth[i * 2 + 1] -= 200;
							}
						}
						break;
					case 23:
					case 24:
						// put the new unit on the first cell that holds none
						search:
						for (byte col = 0; col < 7; col++) {
							for (byte row = 0; row < 7; row++) {
								if (unitAt(currentLevel, col, row) == 100) {
									// The new position, and the health record below, go in at
									// offset readPairB(0)*2, so the new unit takes index
									// readPairB(0) and later units shift up by one.
									unitPositions = insertBytes(unitPositions, new byte[]{col, row}, readPairB(0) * 2, 0, 2);
									break search;
								}
							}
						}
						activeSlots = insertInts(activeSlots, new int[]{activeSlots.length}, activeSlots.length, 0, 1);
						// A summoned unit gets type 12 and 350 health for spell 23 or 700 for
						// spell 24.
						unitHealth = insertShorts(unitHealth, new short[]{12, (short) ((activeIndex2 - 23 + 1) * 350)}, readPairB(0) * 2, 0, 2);
						flagP = true;
						refreshSlots();
						// Widens the second side's range by the summoned unit.
						animTick++;
						boardReady = true;
						break;
					case 25:
						// Replaces both effect fields with code 2; only bit 0 survives.
						unitFlags[target] = (byte) (unitFlags[target] & 1 | 4 | 0x20);
						break;
					case 26:
						// Replaces both effect fields with code 3.
						unitFlags[target] = (byte) (unitFlags[target] & 1 | 6 | 0x30);
						break;
					default:
						break;
				}
				// Only a strictly negative value ends the turn here; exactly 0 falls through to
				// updateUnits.
				if (unitHealth[activeIndex * 2 + 1] < 0) {
					focusIndex = activeIndex;
					advanceTurn();
					focusIndex = -1;
				} else {
					updateUnits();
				}
				boardReady = true;
				activeIndex2 = -1;
			}
		}
		if (busy2) {
			if (animFrame3 == 0) {
				Feedback.trigger(7);
			}
			if (animFrame3 < 5) {
				if (frameDelay != 100) {
					final int fromX = getColumnX(unitPositions[activeIndex * 2], unitPositions[activeIndex * 2 + 1]) + blockWidth / 2;
					final int fromY = getRowY(unitPositions[activeIndex * 2 + 1]) + blockHeight / 2;
					final int toX = getColumnX(unitPositions[frameDelay * 2], unitPositions[frameDelay * 2 + 1]) + blockWidth / 2;
					final int toY = getRowY(unitPositions[frameDelay * 2 + 1]) + blockHeight / 2;
					// The step is divided before multiplying, so it is truncated: a 23 px gap
					// moves 4 px per frame and the last frame (4) ends at 16 px, short of the
					// target.
					final int stepX = fromX + (toX - fromX) / 5 * animFrame3;
					final int stepY = fromY + (toY - fromY) / 5 * animFrame3 - tileHeight / 2;
					if (unitHealth[activeIndex * 2] != 8) {
						g.setColor(-1);
						// Clipping to one tile-sized box around the current step shows only a
						// short piece of the full line, so the shot looks like a moving segment.
						g.setClip(stepX, stepY, tileWidth, tileHeight);
						g.drawLine(fromX, fromY, toX, toY);
					} else {
						SpriteRenderer.drawAnimatedSprite(g, 29, stepX, stepY, SpriteRenderer.animStates.length - 1, fromX < toX ? 0 : 1, altClipRect);
					}
					animFrame3++;
				}
			} else {
				animFrame3 = 0;
				busy2 = false;
				endAnimation();
				// A path of one cell or less (two bytes or fewer) passes 2, anything else 1.
				resolveAttack(activeIndex, frameDelay, pathData != null && pathData.length <= 2 ? 2 : 1);
				pathData = null;
				advanceTurn();
			}
		}
		if (!paused && hitIndex != -1) {
			SpriteRenderer.drawAnimatedSprite(g, 28, getColumnX(unitPositions[hitIndex * 2], unitPositions[hitIndex * 2 + 1]) + blockWidth / 2,
					getRowY(unitPositions[hitIndex * 2 + 1]) - 6 + blockHeight, SpriteRenderer.animStates.length - 2, 0, altClipRect);
			if (SpriteRenderer.animStates[SpriteRenderer.animStates.length - 2] == 0) {
				hitIndex = -1;
			}
			// Blocks every frame while the hit sprite shows.
			delay(1000);
		}
	}
	
	private static void updateMenu() {
		if (fillCount != 0) {
			
			if (pendingCommand == 1 || pendingCommand == 6) {
				inputCaptured = true;
			}
			if (pendingCommand == 2){
				if (menuIndex > 0){
					menuIndex--;
					altSpriteTable = buildItemRows(menuItems[menuIndex], 104);
					inputCaptured = true;
				}
			}			
			if (pendingCommand == 5){
				if (menuIndex < menuItems.length - 1){
					menuIndex++;
					altSpriteTable = buildItemRows(menuItems[menuIndex], 104);
					inputCaptured = true;
				}
			}
		}
		if (dirty) {
			
			drawStatusBar(backGraphics, 358, 0, 0);
			int[] region = getTileBoundsDefault(inputBuffer, 2);
			int rowsVis = (region[3] - region[1]) / SpriteRenderer.getLineHeight() - 1;
			
			// When every line fits in the visible rows, fillCount=1 enables tab paging and the
			// detail panel.
			if (bufferShorts == null || (bufferShorts.length - 1) <= rowsVis) {
				fillCount = 1;
			}
		}
		if (inputLocked || dirty) {
			backGraphics.setClip(0, (getRecordSecond(inputBuffer, 2)) * tileHeight, 128, getRecordSpan(inputBuffer, 2) * tileHeight);
			backGraphics.drawImage(atlasImage, hudHeight, extraHeight, 0);
			drawScrollList(backGraphics, SpriteRenderer.glyphData, bufferShorts, menuScroll, getTileBoundsDefault(inputBuffer, 2), 0, false);
			inputLocked = false;
			if (fillCount == 1) {
				inputCaptured = true;
			}
		}
		if (inputCaptured || dirty) {
			
			byte rowStart = getRecordSecond(inputBuffer, 3);
			byte rowTotal = getRecordSpan(inputBuffer, 3);
			
			if (fillCount != 0 && altSpriteTable != null) {
				inputCaptured = false;
				backGraphics.setClip(0, (rowStart - 1) * tileHeight, 128, rowTotal * tileHeight);
				backGraphics.drawImage(atlasImage, hudHeight, extraHeight, 0);
				detailScroll = drawScrollList(backGraphics, SpriteRenderer.glyphData, altSpriteTable, detailScroll, getTileBoundsDefault(inputBuffer, 3), 5, true);
				pendingCommand = 0;
				
				if (menuItems.length > 1) {
					final int boxCount = 8;
					// Equals (rowStart-1)*8+1, one pixel below the top of the row above rowStart.
					final int row = (rowStart) * boxCount - boxCount + boxCount / 8;
					// Tabs share 116 px evenly, e.g. 4 items give 29 px each.
					final int col = 116 / menuItems.length;
					
					for (int i = 0; i < menuItems.length; i++) {
						backGraphics.setClip(10 + SpriteRenderer.getFrameX(449) + i * col,
											    row, col - SpriteRenderer.getFrameX(451) - SpriteRenderer.getFrameX(449), boxCount + 2);
						
						if (i == menuIndex) {
							backGraphics.setColor(0x073B00);
							backGraphics.fillRect(10 + SpriteRenderer.getFrameX(449) + i * col,
												    row + 1, col - 2 * SpriteRenderer.getFrameX(451), SpriteRenderer.getFrameY(449) - 1);
							backGraphics.setClip(10 + SpriteRenderer.getFrameX(449) + i * col,
												    row + 1, col - SpriteRenderer.getFrameX(451) - SpriteRenderer.getFrameX(449), 1);
							backGraphics.setColor(0x747505);
							backGraphics.drawLine(0, row + 1, 128, row + 1);	
							SpriteRenderer.drawFrame(backGraphics, 449, 10 + i * col, row, 0, activeClip);
							SpriteRenderer.drawFrame(backGraphics, 451, 10 + i * col + col - SpriteRenderer.getFrameX(451), row, 0, activeClip);
							SpriteRenderer.drawTextBytes(backGraphics, new byte[]{(byte)(10 + i)}, 0, 1, 10 + i * col + (col/2), row + 2, 0, activeClip);
						} else {
							backGraphics.setColor(0);
							backGraphics.fillRect(10 + SpriteRenderer.getFrameX(448) + i * col,
												    row, col - 2 * SpriteRenderer.getFrameX(450), SpriteRenderer.getFrameY(448));	
							backGraphics.setClip(10 + SpriteRenderer.getFrameX(449) + i * col,
												    row, col - SpriteRenderer.getFrameX(450) - SpriteRenderer.getFrameX(448), 1);
							backGraphics.setColor(0x747505);
							backGraphics.drawLine(0, row, 128, row);	
							SpriteRenderer.drawFrame(backGraphics, 448, 10 + i * col, row, 0, activeClip);
							SpriteRenderer.drawFrame(backGraphics, 450, 10 + i * col + col - SpriteRenderer.getFrameX(450), row, 0, activeClip);
							SpriteRenderer.drawTextBytes(backGraphics, new byte[]{(byte)(10 + i)}, 0, 1, 10 + i * col + (col/2), row, 0, activeClip);
						}	
					}
				}				
			} else {
				drawTileSprite(backGraphics, 378, inputBuffer, 3, 0);
			}
			
			// With tileWidth 8 this is column 14, two tiles from the right edge.
			cursorX2 = 128/tileWidth - 2;
			cursorY2 = rowStart + 4;
			drawCursor();
			dirty = false;
		}
	}
	
	private static void drawList(final Graphics g, final int headerId, final byte[] viewRect, final short[] menuListData, final byte menuListLen) {		
		if (dirty) {			
			drawStatusBar(canvasGraphics, headerId, 331, (state == 24) ? 379 : 333);
			// helpData holds 4-byte records, one per visible cell.
			cellsPerPage = helpData.length / 4;
			columnsPerRow = (state == 2 || state == 24) ? 5 : 1;
		}
		hoverSlot =-1;
		
		if (viewRect.length <= 0) {
			return;
		}
		final int total = viewRect.length / 2;
		// Rows per page, e.g. 10 cells in 5 columns give 2.
		final int pages = cellsPerPage / columnsPerRow;  	
		// Rounds up: 12 items in 5 columns take 3 lines.
		final int lines = (total / columnsPerRow) + ((total % columnsPerRow > 0) ? 1 : 0);
		// Clamps both indices so a change of column count or page size cannot leave them past the
		// end.
		if (columnIndex >= columnsPerRow) {
			columnIndex = (byte) (columnsPerRow - 1);
		}
		if (pathIndex >= pages) {
			pathIndex = (byte) (pages - 1);
		}		
		if (pendingCommand == 2){
			if (columnIndex > 0){
				columnIndex--;
			}
		}		
		if (pendingCommand == 5){
			if (columnIndex < columnsPerRow - 1){
				columnIndex++;
			}
		}
		
		if (pendingCommand == 1){
			if (pathIndex > 0){
				pathIndex--;
			} else if (cursor - 1 >= 0) {
				cursor--;
			}
		}		
		if (pendingCommand == 6){
			if (pathIndex < pages - 1){
				pathIndex++;
			} else if ((cursor + 1) * columnsPerRow + cellsPerPage < total + columnsPerRow) {
				cursor++;
			}
		}
		
		// Slot index is column plus columns times the absolute row (page row plus scroll); its
		// animation restarts only when the low 3 bits are 0.
		if (state != 18 && state != 17 && (SpriteRenderer.animStates[columnIndex + columnsPerRow * (pathIndex + cursor)] & 0x7) == 0) {
			SpriteRenderer.animStates[columnIndex + columnsPerRow * (pathIndex + cursor)] = 1;
		}		
		if (pendingCommand != 0 || dirty) {
			hoverSlot = -1;
			pendingCommand = 0;
			drawMapTiles();
			
			if (cellsPerPage < total) {
				final int rowTotal = layoutData[3] - layoutData[1] - 1;
				drawScrollbar(g, (layoutData[1] + 1) * tileHeight + (cursor * (rowTotal * tileHeight/lines)), rowTotal * tileHeight * pages/lines + 1, layoutData[0] * tileWidth);			
			}		
			// Draws from the first item of the scrolled row to the last cell of the page or of the
			// list, whichever ends first.
			for (int i = columnsPerRow * cursor; i <= (cellsPerPage + (columnsPerRow * cursor) > total -1 ? total -1 : cellsPerPage + (columnsPerRow * cursor) - 1); i++) {
				drawBubbleLabel(g, menuListData[viewRect[i * 2] * menuListLen], (short)viewRect[i * 2 + 1], i - (columnsPerRow * cursor), i);
			}
			cursorX2 = getRecordThird(helpData, (columnsPerRow * pathIndex + columnIndex));
			cursorY2 = getRecordFourth(helpData, (columnsPerRow * pathIndex + columnIndex));
			drawCursor();
		}
		// The byte cast wraps past 127 items.
		final byte viewPoint = (byte) (columnsPerRow * (cursor + pathIndex) + columnIndex);
		// A partly filled last row can leave the highlight past the list; then no hover or details
		// are set.
		if (viewPoint < viewRect.length / 2) {
			int offset = (state == 17) ? 0 : ((state == 2) ? 1 : 2);
			hoverSlot = (short) (viewPoint * 2 + readPairA(0 + offset));

			if (state == 17) {
				loadUnit((short) viewRect[(viewPoint << 1)], (short) viewRect[(viewPoint << 1) + 1], getArmorBonus(), getSpeedBonus(), 0);
				drawScrollList(g, SpriteRenderer.glyphData, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 2), 0, false);
				drawScrollList(g, flagBytes, altSpriteTable, frameCounter, getTileBoundsDefault(inputBuffer, 2), 2, false);
			} else {
				final byte unitType = viewRect[viewPoint << 1];
				resultC = (short) viewRect[(viewPoint << 1) + 1];
				resultB = animCounts[unitType * 4];
				resultD = toUnsigned(menuListData[unitType * menuListLen + 1]);
				levelCode = toUnsigned(menuListData[unitType * menuListLen + 2]);

				flagBytes = sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[levelCode], 1,
						SpriteRenderer.textOffsets[levelCode + 1] - SpriteRenderer.textOffsets[levelCode]);
				
				if (menuListData[unitType * menuListLen + 3] != -1) {
					short extraChar = toUnsigned(menuListData[unitType * menuListLen + 3]);
					
					flagBytes = insertBytes(flagBytes, sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[extraChar], 1,
							SpriteRenderer.textOffsets[extraChar + 1] - SpriteRenderer.textOffsets[extraChar]), flagBytes.length, 0, 1);
				} else if (unitType <= 5) {
					// With no extra text, types 0-5 get bytes unitType-2, 0, 0 appended.
					flagBytes = insertBytes(flagBytes, new byte[] { (byte) (unitType + 1 - 3), (byte) 0, (byte) 0 }, flagBytes.length, 0, 1);
				}
				if (state == 24) {
					flagBytes = insertBytes(flagBytes, sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[362], 1,
							SpriteRenderer.textOffsets[363] - SpriteRenderer.textOffsets[362]), flagBytes.length, 0, 1);

					// The value is (unitType%3 + 1) * 10 below 21, and 50 for even or 30 for odd
					// types from 21, e.g. type 7 gives 20.
					flagBytes = insertBytes(flagBytes, toDigits((((unitType >= 21) ? ((unitType & 1) == 0 ? 4 : 2) : unitType % 3) + 1) * 10), flagBytes.length, 0, 1);
			
				}
				altSpriteTable = splitLines(flagBytes, 0, 80);
				if (state == 18){
					drawScrollList(g, flagBytes, altSpriteTable, frameCounter, getTileBoundsDefault(inputBuffer, 2), 0, false);
				}									
			}
			SpriteRenderer.drawText(g, resultD, 8 * 8, 15, 1, activeClip);
		}
	}
	
	private static void loadUnit(final short unitType, final short currentExp, final int strex, final int intex, final int conex) {
		resultC = currentExp;
		resultD = toUnsigned(unitStats[unitType * recordStride + 1]);
		resultB = unitStats[unitType * recordStride];
		levelCode = 396;
		final byte[] dat = new byte[] {
				(byte) unitStats[unitType * recordStride + 2],
				(byte) (unitStats[unitType * recordStride + 3] >> 1 & 7),
				(byte) (unitStats[unitType * recordStride + 3] >> 4),
				(byte) (unitStats[unitType * recordStride + 4] >> 1),
				(byte) (hasFlagA(unitType) ? -1 : -2),
				(byte) (hasFlagB(unitType) ? -1 : -2)
		};

		int lent = 0;
		// Filled into a 500-byte buffer and trimmed to the used length below.
		flagBytes = new byte[500];
		// Only fields of types below 14 get the bonuses: strex on field 1, intex on field 2, conex
		// on field 3.
		for (int d = 0; d < dat.length; ) {
			final byte[] sequence = (dat[d] >= 0) ? buildSequence(dat[d], dat[d] + ((unitType >= 14) ? 0 : ((d==1)?strex:((d==2)?intex:((d==3)?conex:0)))))
					: (dat[d] == -1 ? sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[341], 1,
							SpriteRenderer.textOffsets[341 + 1] - SpriteRenderer.textOffsets[341])
							: sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[342], 1,
									SpriteRenderer.textOffsets[342 + 1] - SpriteRenderer.textOffsets[342]));
			System.arraycopy(sequence, 0, flagBytes, lent, sequence.length);
			lent += sequence.length;
			d++;
			// Fields end with -2, the last one with -1.
			flagBytes[lent++] = (d < dat.length) ? (byte) -2 : (byte) -1;
			// Fields 1 and 4 get an extra -2 after them.
			if (d == 1 || d == 4) {
				flagBytes[lent++] = -2;
			}
		}
		flagBytes = resizeBytes(flagBytes, lent);
		altSpriteTable = splitLines(flagBytes, 0, 80);
	}	
}
