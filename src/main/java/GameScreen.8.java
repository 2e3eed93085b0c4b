import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
   public static boolean dirty;
   public static boolean paused;
   public static boolean fastMode;
   public static byte cellTypeOpen;
   public static byte cellTypeWall;
   public static byte baseMode;
   public static short state;
   public static short nextState;
   public static short cursorIndex;
   public static short[] bufferShorts;
   public static short[] altSpriteTable;
   public static int cursor;

   private static int currentLevel;
   private static int offsetX;
   private static int offsetY;
   private static byte[] pathData;
   private static int checkpointX;
   private static int checkpointY;
   private static boolean busy2;
   private static boolean hasKey;
   private static boolean dirty3;
   private static boolean firstFrame;
   private static int pageCount;
   private static int pageOffset;
   public static int scrollX;
   public static int scrollY;
   public static int cellSize;
   private static int lastRowX;
   private static int lastRowY;
   private static int pendingX;
   private static int pendingY;
   public static int tileWidth;
   public static int tileHeight;
   public static int extraHeight;
   public static int hudHeight;
   public static short[][] cellMatrix;
   public static short[][] gridCellsB;
   private static int viewCols;
   private static int viewRows;
   private static int[] indexBuffer;
   public static short categoryId;
   public static byte[][] terrainGrid;
   public static byte[][] blockGrid;
   public static short mapWidth;
   public static int blockWidth;
   public static int blockHeight;
   public static Image atlasImage;
   public static Graphics canvasGraphics;
   public static Graphics backGraphics;
   private static byte[] inputBuffer;
   private static byte[] detailData;
   private static byte[] helpData;
   private static byte[] infoData;
   private static int pendingCommand;
   public static boolean actionLocked;
   public static boolean inMenu;
   public static int currentLevel2;
   public static int highlightedIndex;
   public static int[] activeIds;
   public static int[] bubbleIds;
   public static int[] damageTable;
   public static int[] extraOffsets;
   public static short[] entityData;
   public static byte[] unitData;
   public static byte[] achievements;
   public static byte[] inventory;
   public static int[] activeSlots;
   public static byte[] unitPositions;
   public static int menuIndex2;
   public static int menuIndex3;
   public static int cursorX2;
   public static int cursorY2;
   public static final int[] clipRect = new int[]{0, 0, 128, 160};
   public static int[] activeClip;
   private static byte[] saveData;
   public static boolean hintActive;
   public static short[][] animFrames2;
   public static boolean showGrid;
   public static int pathIndex2;
   public static boolean hudDirty;
   public static int bestScore;
   public static int firstUnitIndex;
   public static int animTick;
   public static int levelRows;
   public static int levelTime;
   public static int animFrame;
   public static byte[] dataBlock;
   public static int hudX;
   public static int hudY;
   public static int column;
   public static int curRow;
   public static int blinkTimer;
   public static boolean hudVisible;
   public static int aiStage;
   public static int animFrame2;
   public static int animLimit;
   public static boolean firstFrame2;
   public static int savedX;
   public static int hintTimer;
   public static int flashTimer;
   public static int bonusCounter;

   public static int[] highlightIndices;

   private static void turnPage()
   {
   // Command 1 moves up and 6 moves down. menuIndex2 is the cursor over 5 visible lines (0..4),
   // and menuIndex3 is the scroll offset. Only scrolling or wrapping sets dirty; plain cursor
   // moves skip the list redraw.
   if (pendingCommand == 1)
   {
   if (menuIndex2 > 0)
   {
   menuIndex2--;
   }
   else if (menuIndex3 > 2 - baseMode)
   {
   if (menuIndex3 - 1 >= 0)
   {
   menuIndex3--;
   dirty = true;
   }
   }
   else
   {
   menuIndex2 = 4;
   menuIndex3 = 7 - levelRows;
   dirty = true;
   }
   }
   else if (pendingCommand == 6)
   {
   if (menuIndex2 < 4)
   {
   menuIndex2++;
   }
   else if (menuIndex3 < 2)
   {
   if (menuIndex3 + 1 <= 7 - levelRows)
   {
   menuIndex3++;
   dirty = true;
   }
   }
   else
   {
   menuIndex3 = 2 - baseMode;
   menuIndex2 = 0;
   dirty = true;
   }
   }

   pendingCommand = 0;
   cursorY2 = getRecordFourth(detailData, menuIndex2);
   if (dirty)
   {
   SpriteRenderer.drawImage(canvasGraphics, 4, 64, (getRecordSecond(detailData, 0) * tileWidth - SpriteRenderer.loadImage(4).getHeight()) / 2, 1, clipRect);
   drawRegion(new short[]{(short)getRecordFirst(detailData, 0), (short)getRecordSecond(detailData, 0), (short)(getRecordThird(detailData, 4) + 1), (short)(getRecordFourth(detailData, 4) + 3)});

   for (int row = 0; row <= levelRows - 1; row++)
   {
   drawTileSprite(canvasGraphics, 322 + menuIndex3 + row, detailData, row, 0);
   }

   dirty = false;
   if (baseMode > 0)
   {
   // Indicator 462 shows once the list has scrolled past its first offset 2 - baseMode. Indicator
   // 463 shows while menuIndex3 is at most 1.
   if (menuIndex3 >= 2 - (baseMode - 1))
   {
   SpriteRenderer.drawFrame(canvasGraphics, 462, 55, 154, 0, activeClip);
   }

   if (menuIndex3 <= 1)
   {
   SpriteRenderer.drawFrame(canvasGraphics, 463, 66, 154, 0, activeClip);
   }
   }
   }

   SpriteRenderer.setClipRect(backGraphics, activeClip);
   // Copied on every call, so cursor moves show even when nothing was redrawn.
   backGraphics.drawImage(atlasImage, 0, 0, 0);
   }

   private static void updateOptionsPanel()
   {
   if (pendingCommand == 120 || dirty)
   {
   if (pendingCommand == 120)
   {
   // Each option owns two animFrame slots. Music is 0/1, vibration 2/3, cellTypeOpen down/up 4/5,
   // cellTypeWall down/up 6/7 and the grid 8/9. The cell types wrap within 0..2.
   if (animFrame == 0 || animFrame == 1)
   {
   SoundManager.setMusicEnabled(!SoundManager.isMusicEnabled());
   }

   if (animFrame == 2 || animFrame == 3)
   {
   SoundManager.setVibrationEnabled(!SoundManager.isVibrationEnabled());
   }

   if (animFrame == 4)
   {
   if (cellTypeOpen > 0)
   {
   cellTypeOpen--;
   }
   else
   {
   cellTypeOpen = 2;
   }
   }

   if (animFrame == 5)
   {
   if (cellTypeOpen < 2)
   {
   cellTypeOpen++;
   }
   else
   {
   cellTypeOpen = 0;
   }
   }

   if (animFrame == 6)
   {
   if (cellTypeWall > 0)
   {
   cellTypeWall--;
   }
   else
   {
   cellTypeWall = 2;
   }
   }

   if (animFrame == 7)
   {
   if (cellTypeWall < 2)
   {
   cellTypeWall++;
   }
   else
   {
   cellTypeWall = 0;
   }
   }

   if (animFrame == 8 || animFrame == 9)
   {
   showGrid = !showGrid;
   }
   }

   // Values are redrawn after a toggle, so they already show the new setting.
   drawRegion(new short[]{(short)getRecordFirst(inputBuffer, 2), (short)(getRecordSecond(inputBuffer, 2) - 1), (short)getRecordThird(inputBuffer, 10), (short)getRecordFourth(inputBuffer, 10)});
   drawTileSprite(canvasGraphics, SoundManager.isMusicEnabled() ? 341 : 342, inputBuffer, 2, 0);
   drawTileSprite(canvasGraphics, SoundManager.isVibrationEnabled() ? 341 : 342, inputBuffer, 4, 0);
   drawTileSprite(canvasGraphics, 344 + cellTypeOpen, inputBuffer, 6, 0);
   drawTileSprite(canvasGraphics, 348 + cellTypeWall, inputBuffer, 8, 0);
   drawTileSprite(canvasGraphics, showGrid ? 341 : 342, inputBuffer, 10, 0);
   }

   if (dirty)
   {
   drawStatusBar(canvasGraphics, 325, 332, 331);
   drawTileSprite(canvasGraphics, 339, inputBuffer, 1, 0);
   drawTileSprite(canvasGraphics, 340, inputBuffer, 3, 0);
   drawTileSprite(canvasGraphics, 343, inputBuffer, 5, 0);
   drawTileSprite(canvasGraphics, 347, inputBuffer, 7, 0);
   drawTileSprite(canvasGraphics, 351, inputBuffer, 9, 0);
   dirty = false;
   }

   if (pendingCommand != 0)
   {
   switch (pendingCommand)
   {
   case 1:
   if (animFrame > 0)
   {
   animFrame--;
   }
   else
   {
   // infoData holds four bytes per record, so navigation wraps over 0..length/4 - 1. For example,
   // 40 bytes give 0..9.
   animFrame = infoData.length / 4 - 1;
   }
   break;
   case 6:
   if (animFrame < infoData.length / 4 - 1)
   {
   animFrame++;
   }
   else
   {
   animFrame = 0;
   }
   }

   pendingCommand = 0;
   cursorX2 = getRecordThird(infoData, animFrame);
   cursorY2 = getRecordFourth(infoData, animFrame);
   }
   }

   private static int[] getTileBoundsDefault(byte[] records, int index)
   {
   return getTileBounds(records, index, false);
   }

   // Pixel bounds of a record; without the local flag the HUD offsets are added
   private static int[] getTileBounds(byte[] records, int index, boolean local)
   {
   // For example, record x = 2 and y = 3 with 8 px tiles gives 16, 24 locally and 80, 32 on the
   // back buffer.
   return local
   ? new int[]
   {
   getRecordFirst(records, index) * tileWidth, getRecordSecond(records, index) * tileHeight, getRecordThird(records, index) * tileWidth, getRecordFourth(records, index) * tileHeight
   }
   : new int[]
   {
   getRecordFirst(records, index) * tileWidth + hudHeight, getRecordSecond(records, index) * tileHeight + extraHeight, getRecordThird(records, index) * tileWidth + hudHeight, getRecordFourth(records, index) * tileHeight + extraHeight
   };
   }

   private static void drawTileSprite(Graphics g, int textId, byte[] records, int index, int align)
   {
   // The text is the glyph range between textOffsets[textId] and textOffsets[textId + 1], so the
   // entry after textId must exist.
   drawTileImage(g, SpriteRenderer.glyphData, SpriteRenderer.textOffsets[textId], SpriteRenderer.textOffsets[textId + 1], records, index, align);
   }

   private static void drawTile(Graphics g, byte[] text, byte[] records, int index, int align)
   {
   drawTileImage(g, text, (short)0, (short)text.length, records, index, align);
   }

   private static void drawTileImage(Graphics g, byte[] text, short start, short end, byte[] records, int index, int align)
   {
   int[] bounds = getTileBounds(records, index, g == canvasGraphics);
   if (align == 4)
   {
   SpriteRenderer.drawTextBytes(g, text, start, end, bounds[0] + tileWidth, (bounds[1] + bounds[3] + tileHeight) / 2, 4, activeClip);
   }
   else if (align == 6)
   {
   SpriteRenderer.drawTextBytes(g, text, start, end, bounds[2], (bounds[1] + bounds[3] + tileHeight) / 2, 6, activeClip);
   }
   else
   {
   // The y value is the midpoint between the top of the first row and the bottom of the last. For
   // rows 1..2 with 8 px tiles, (8 + 16 + 8) / 2 = 16.
   SpriteRenderer.drawTextBytes(g, text, start, end, (bounds[0] + bounds[2] + tileWidth) / 2, (bounds[1] + bounds[3] + tileHeight) / 2, 5, activeClip);
   }
   }

   private static void drawBubbleLabel(Graphics g, short spriteId, short value, int index, int anim)
   {
   int[] bounds = getTileBoundsDefault(helpData, index);
   SpriteRenderer.drawAnimatedSprite(g, spriteId, (bounds[0] + bounds[2] + tileWidth) / 2, bounds[3] + tileHeight - 4, anim, 0, clipRect);
   // A negative value draws the sprite without digits.
   if (value >= 0)
   {
   byte[] digits = toDigits(value);
   SpriteRenderer.drawTextBytes(g, digits, 0, digits.length, (bounds[0] + bounds[2] + tileWidth) / 2, bounds[3] + tileHeight * 3 / 2 - 2, 5, activeClip);
   }
   }

   private static void drawLevelSelect(Graphics g)
   {
   // The grid is 7 glyphs wide. Up to 28 glyphs fit in 4 rows, and anything longer uses 5.
   int rows = SpriteRenderer.textOffsets[400] - SpriteRenderer.textOffsets[399] > 28 ? 5 : 4;
   if (pendingCommand != 0)
   {
   hudX = column;
   hudY = curRow;
   switch (pendingCommand)
   {
   case 1:
   curRow--;
   if (curRow < 0)
   {
   curRow = rows - 1;
   }
   break;
   case 2:
   column--;
   if (column < 0)
   {
   column = 6;
   }
   break;
   case 5:
   column++;
   if (column > 6)
   {
   column = 0;
   }
   break;
   case 6:
   curRow++;
   if (curRow > rows - 1)
   {
   curRow = 0;
   }
   }

   pendingCommand = 0;
   }

   int rowY = 55;
   // Row pitch = line height + rowGap = 97 / rows, which is 19 px for 5 rows and 24 px for 4.
   int rowGap = 97 / rows - SpriteRenderer.getLineHeight();
   if (dirty)
   {
   drawStatusBar(g, 329, 338, 335);
   SpriteRenderer.setClipRect(g, clipRect);
   g.setColor(0);
   g.fillRect(10, 22, 108, SpriteRenderer.getLineHeight() + 6);
   if (dataBlock != null)
   {
   SpriteRenderer.drawTextBytes(g, dataBlock, 0, dataBlock.length, 64, 28, 5, activeClip);
   }

   int glyphIndex = 0;
   for (int row = 0; row < rows; row++)
   {
   for (int col = 0; col < 7; col++)
   {
   SpriteRenderer.drawGlyph(g, SpriteRenderer.glyphData[SpriteRenderer.textOffsets[399] + glyphIndex], 8 + 112 * (col + 1) / 8, rowY, 5, activeClip);
   glyphIndex++;
   }

   rowY = rowY + SpriteRenderer.getLineHeight() + rowGap;
   }

   dirty = false;
   }
   else
   {
   // The timer cycles 0..10, so the caret is white on ticks 1-4 and black on the rest.
   blinkTimer++;
   SpriteRenderer.setClipRect(g, clipRect);
   // Blinking caret while the entered text is still short
   if (blinkTimer < 5 && dataBlock.length < 6)
   {
   g.setColor(16777215);
   }
   else
   {
   g.setColor(0);
   }

   // The text is centred at x = 64, so the caret sits just past its right end.
   int caretX = 65 + SpriteRenderer.measureText(dataBlock, 0, dataBlock.length) / 2;
   g.drawLine(caretX, 23, caretX, 33);
   if (blinkTimer > 10)
   {
   blinkTimer = 0;
   }

   // The previous highlight is redrawn in the background colour before the new one is drawn in
   // white.
   g.setColor(473856);
   g.drawRect(8 + 112 * (hudX + 1) / 8 - 7 - 1, 55 + (SpriteRenderer.getLineHeight() + rowGap) * hudY - 7, 17, 14);
   g.setColor(16777215);
   g.drawRect(8 + 112 * (column + 1) / 8 - 7 - 1, 55 + (SpriteRenderer.getLineHeight() + rowGap) * curRow - 7, 17, 14);
   }
   }

   private static void computeSortKeysA()
   {
   int[] keys = new int[activeIds.length];

   for (int k = 0; k <= activeIds.length - 1; k++)
   {
   // Draw order follows the row, so lower entities paint over higher ones. While actionLocked, the
   // moving unit sorts by its pixel row (offsetY / 16). Empty slots (-1) get key 0.
   keys[k] = activeIds[k] != -1 ? (actionLocked && activeIds[k] == currentLevel ? offsetY / 16 : getItemLevel(activeIds[k])) : 0;
   }

   sortParallel(activeIds, keys);
   }

   private static void computeSortKeysB()
   {
   int[] keys = new int[activeSlots.length];

   for (int k = 0; k <= activeSlots.length - 1; k++)
   {
   keys[k] = activeSlots[k] != -1 ? unitPositions[activeSlots[k] * 2 + 1] : 0;
   }

   sortParallel(activeSlots, keys);
   }

   // Bubble sort of ids by ascending key, swapping both arrays together
   private static void sortParallel(int[] ids, int[] keys)
   {
   for (int i = 0; i <= ids.length - 1; i++)
   {
   for (int j = ids.length - 1; j > i; j--)
   {
   // The swap happens only on a strictly greater key, so equal keys keep their order.
   if (keys[j - 1] > keys[j])
   {
   int id = ids[j - 1];
   int key = keys[j - 1];
   ids[j - 1] = ids[j];
   keys[j - 1] = keys[j];
   ids[j] = id;
   keys[j] = key;
   }
   }
   }
   }

   private static void startLevel()
   {
   hudVisible = true;
   baseMode = 2;
   pendingX = 0;
   pendingY = 0;
   offsetX = (short)(getItemType(bubbleIds[currentLevel]) * tileWidth);
   offsetY = (short)(getItemLevel(bubbleIds[currentLevel]) * tileHeight);
   // cellTypeWall 0, 1 and 2 give 2, 4 and 8.
   cellSize = 2 << cellTypeWall;
   if (state == -1)
   {
   // Places the unit at the far edge of the view, clamped at 0. For offsetX 160 with 18 columns,
   // 160 - 272 < 0 gives 0.
   scrollX = offsetX - (viewCols - 1) * 16 > 0 ? offsetX - (viewCols - 1) * 16 : 0;
   scrollY = offsetY - (viewRows - 1) * 16 > 0 ? offsetY - (viewRows - 1) * 16 : 0;
   }
   else if (pageCount == 0 && pageOffset == 0)
   {
   cursorX2 = (offsetX - scrollX) / tileWidth;
   cursorY2 = (offsetY - scrollY) / tileHeight;
   }
   else
   {
   cursorX2 = lastRowX;
   cursorY2 = lastRowY;
   scrollX = pageCount;
   scrollY = pageOffset;
   }

   blockGrid = computeReachable(terrainGrid);
   computeSortKeysA();
   if (currentLevel == 0)
   {
   inMenu = true;
   }
   }

   private static void drawGame(Graphics g)
   {
   if (dirty)
   {
   drawHeaderBar(331, 328);
   SpriteRenderer.drawText(g, 359, 1, -1, 0, clipRect);
   byte[] scoreDigits = toDigits(savedX);
   SpriteRenderer.drawTextBytes(g, scoreDigits, 0, scoreDigits.length, 127, -1, 2, clipRect);
   byte[] movesDigits = toDigits(getItemSlots(currentLevel) - bestScore);
   SpriteRenderer.drawTextBytes(g, movesDigits, 0, movesDigits.length, SpriteRenderer.getTextWidth(359) + 5, -1, 0, clipRect);
   SpriteRenderer.drawText(g, 361, 128 - (scoreDigits.length + 1) * 6 - SpriteRenderer.getTextWidth(361), -1, 0, clipRect);
   if (currentLevel == 0 && movesDigits[0] == 0)
   {
   aiStage = 1;
   }
   }

   if (fastMode)
   {
   if (hintActive)
   {
   hintActive = false;
   fastMode = false;
   enterState((short)0);
   nextState = 0;
   dirty = true;
   hudVisible = true;
   return;
   }

   inMenu = false;
   if (!hudVisible)
   {
   return;
   }

   // Overview map: one block of the world is drawn per frame
   int gridW = 6 * terrainGrid.length;
   // Each block is drawn at 2 px per cell in a 3x3 arrangement, so 6 * 17 = 102 px.
   int gridH = 6 * terrainGrid[0].length;
   animLimit = 9;
   // With a 102 px grid, left = 13 and top = 8 + 3 + 17 = 28.
   int left = (128 - gridW) / 2;
   int top = extraHeight + 3 + (160 - gridH - 24) / 2;
   if (dirty)
   {
   g.setClip(0, 0, 128, 160);
   g.setColor(7237230);
   g.fillRect(0, 0, 128, 160);
   g.setColor(4543257);
   g.fillRect(left - 3, top - 3, gridW + 6, gridH + 6);
   g.setColor(0);
   g.fillRect(left, top, gridW, gridH);
   dirty = false;
   }

   int page = animFrame2 / 1;
   // The world is 4 blocks wide. The nine pages form a 3x3 window starting at the categoryId
   // block's column pair. For categoryId 12, page 0 is block 4 and page 4 is block 9.
   int block = categoryId % 4 / 2 + page % 3 + (categoryId / 4 / 2 + page / 3) * 4;
   if (inventory[block] != 0)
   {
   // Blocks are stored 11 per file. Block 4 loads entry 4 of "g0", and block 12 loads entry 1 of
   // "g1". This replaces terrainGrid.
   loadMap((short)0, new StringBuffer().append("g").append(block / 11).toString(), (byte)(block % 11));
   int[] colors = new int[]
   {
   3963691, 9016670, 15661852, 15126092, 5131575, 4427237, 15126092
   };

   for (int x = 0; x < terrainGrid.length; x++)
   {
   for (int y = animFrame2 % 1 * terrainGrid[0].length / 1; y < animFrame2 % 1 * terrainGrid[0].length / 1 + terrainGrid[0].length / 1; y++)
   {
   // saveData maps a terrain byte to an index into colors, so its values must be 0..6.
   g.setColor(colors[saveData[toUnsigned(terrainGrid[x][y])]]);
   g.fillRect(left + x * 2 + page % 3 * terrainGrid.length * 2, top + y * 2 + page / 3 * terrainGrid.length * 2, 2, 2);
   }
   }
   }

   animFrame2++;
   if (block == categoryId)
   {
   g.setColor(16713993);
   g.fillRect(left + offsetX / tileWidth * 2 - 1 + page % 3 * terrainGrid.length * 2, top + offsetY / tileHeight * 2 - 1 + page / 3 * terrainGrid.length * 2, 3, 3);
   }

   // After nine pages the overview stops redrawing.
   if (animFrame2 >= animLimit)
   {
   hudVisible = false;
   }

   return;
   }

   if (highlightIndices != null)
   {
   int tileX = highlightIndices[0];
   int tileY = highlightIndices[1];
   drawTileRange(new short[]
   {
   (short)(tileX - 1), (short)(tileY - 2), (short)(tileX + 1), (short)tileY
   }
   , highlightIndices[2]);
   // A one-shot request that repaints a 3x3 patch: one column either side, two rows up to the
   // given row.
   highlightIndices = null;
   }

   if (hudVisible || actionLocked || inMenu)
   {
   drawMapTiles();
   drawPath(g);
   }

   if (dirty || hudDirty)
   {
   dirty = false;
   hudDirty = false;
   byte[] movesDigits = toDigits(getItemSlots(currentLevel) - bestScore);
   // Clipped and filled first, so a shorter number leaves no old digits behind.
   g.setClip(SpriteRenderer.getTextWidth(359) + 5, -1, 16, 9);
   g.setColor(4543257);
   g.fillRect(SpriteRenderer.getTextWidth(359) + 5, -1, 16, 9);
   SpriteRenderer.drawTextBytes(g, movesDigits, 0, movesDigits.length, SpriteRenderer.getTextWidth(359) + 5, -1, 0, clipRect);
   }

   for (short index = 0; index <= activeIds.length - 1; index++)
   {
   int id = activeIds[index];
   short spriteId;
   if ((spriteId = entityData[id * 4 + 3]) >= 0)
   {
   int animIndex = moveSelection(id, bubbleIds);
   int frames = animFrames2[spriteId][(SpriteRenderer.animStates[animIndex] & 7) * 3] >> 4;
   int screenX = -scrollX + tileWidth / 2 + getItemType(id) * tileWidth;
   int screenY = -scrollY + tileHeight + extraHeight + getItemLevel(id) * tileHeight;
   if (actionLocked || frames > 1)
   {
   if (id == bubbleIds[currentLevel])
   {
   // Facing follows the direction of the next path step
   int facing = 0;
   if (currentLevel != 0 && id == bubbleIds[currentLevel] && actionLocked)
   {
   // pathData holds x,y tile pairs at 16 px each. Facing looks one pair ahead, falls back to the
   // current pair at the end, and stays 0 when x is equal.
   if (pathIndex2 + 2 < pathData.length)
   {
   if (offsetX > pathData[pathIndex2 + 2] * 16)
   {
   facing = 1;
   }
   else if (offsetX < pathData[pathIndex2 + 2] * 16)
   {
   facing = 0;
   }
   }
   else if (pathIndex2 < pathData.length)
   {
   if (offsetX > pathData[pathIndex2] * 16)
   {
   facing = 1;
   }
   else if (offsetX < pathData[pathIndex2] * 16)
   {
   facing = 0;
   }
   }
   }

   drawSprite(g, spriteId, -scrollX + tileWidth / 2 + offsetX, -scrollY + tileHeight + extraHeight + offsetY, moveSelection(id, bubbleIds), facing, activeClip);
   }
   else if (frames > 1 && screenX > -2 * tileWidth && screenY > -tileHeight && screenX < 128 && screenY < 160 + 3 * tileHeight || offsetY < getItemLevel(id) * tileHeight && offsetY > (getItemLevel(id) - 3) * tileHeight && offsetX < (getItemType(id) + 2) * tileWidth && offsetX > (getItemType(id) - 2) * tileWidth)
   {
   drawSprite(g, spriteId, screenX, screenY, moveSelection(id, bubbleIds), 0, activeClip);
   }
   }
   }
   }

   if (currentLevel == 0 && nextState == -100 && aiStage == 0)
   {
   drawCursor();
   }

   // End-of-turn bookkeeping. It runs once per turn because aiStage is reset to 0 first.
   if (aiStage == 2)
   {
   aiStage = 0;
   savedX++;
   if (currentLevel == 0)
   {
   if (pathData != null)
   {
   checkpointX = pathData[pathData.length - 2];
   checkpointY = pathData[pathData.length - 1];
   }
   else
   {
   checkpointY = -1;
   checkpointX = -1;
   }
   }

   if (bonusCounter >= 0)
   {
   if (toUnsigned(terrainGrid[getItemType(0)][getItemLevel(0)]) >= 95)
   {
   // Post-increment: values 0, 1 and 2 spawn extras, and the fourth qualifying turn (value 3)
   // completes the bonus. A value of -1 keeps this whole block off.
   if (bonusCounter++ > 2)
   {
   achievements[3] = 2;
   bonusCounter = -1;
   currentLevel2 = 11;
   highlightedIndex = 68;
   }
   else
   {
   int extraCount = SpriteRenderer.randomInt(2);
   int[] positions = new int[]
   {
   3, 19, 8, 19, 1, 15
   };

   for (int k = 0; k < extraCount + 1; k++)
   {
   // Packs x into bits 0-4, y into bits 5-9 and categoryId from bit 10. For example (3, 19) in
   // category 12 gives 3 | 608 | 12288 = 12899, so x and y must stay below 32.
   entityData[(12 + k) * 4 + 1] = (short)(positions[k * 2] | positions[k * 2 + 1] << 5 | categoryId << 10);
   }
   }

   buildCellTables();
   }
   else
   {
   bonusCounter = -1;
   highlightedIndex = 66;
   }
   }

   if (achievements[5] == 1 && flashTimer >= 0)
   {
   flashTimer++;
   // Fires updateCell(17) once, 15 turns after achievements[5] becomes 1; -1 stops the counting.
   if (flashTimer > 14)
   {
   updateCell(17);
   flashTimer = -1;
   }
   }

   pathData = null;
   bestScore = 0;
   pickNextUnit();
   hudDirty = true;
   if (categoryId == 8)
   {
   // Units lose 5 per turn, or 2 while entry 39 or entry 0 exists.
   int drain = findEntry(39, 2) == -1 && findEntry(0, 2) == -1 ? 5 : 2;

   for (int k = 0; k < readPairB(0); k++)
   {
   if ((unitData[k * 2 + 1 + readPairA(0)] -= drain) <= 0)
   {
   deleteEntry(0, k * 2 + readPairA(0), 2);
   // After a delete, k is stepped back and readPairB(0) is read again on each pass, so slot k is
   // checked again and the loop bound shrinks.
   k--;
   }
   }

   queueScript(311, (short)0, 3);
   }

   if (achievements[1] == 1 && hintTimer < 40)
   {
   hintTimer++;
   // After 40 turns, entry 39 is removed once; hintTimer then stays at 40.
   if (hintTimer >= 40)
   {
   removeEntry(39, 2);
   queueScript(313, (short)0, 3);
   }
   }
   }

   // aiStage runs 0, then 1 (moves used up on level 0), then 2 here, then the aiStage == 2 block
   // above resets it to 0. The end-of-turn work therefore runs one frame after the turn icon first
   // shows.
   if (currentLevel != 0 || aiStage == 1)
   {
   if (aiStage == 1)
   {
   aiStage = 2;
   }

   SpriteRenderer.drawAnimatedSprite(g, 108, 108, 30, SpriteRenderer.animStates.length - 1, 0, activeClip);
   }

   if (firstFrame2)
   {
   firstFrame2 = false;
   queueScript(17, (short)0, 3);
   }

   drawExtras(backGraphics);
   }

   private static void drawExtras(Graphics g)
   {
   if (damageTable == null || fastMode)
   {
   return;
   }

   SpriteRenderer.setClipRect(g, activeClip);

   for (int k = 0; k < damageTable.length; k++)
   {
   int id = damageTable[k];
   int x = -scrollX + extraOffsets[k * 2];
   int y = -scrollY + extraHeight + extraOffsets[k * 2 + 1];
   // Extras count back from the second-last anim state, because the last one is used by the turn
   // icon.
   SpriteRenderer.drawAnimatedSprite(g, entityData[id * 4 + 3], x, y, SpriteRenderer.animStates.length - 2 - k, 0, activeClip);
   }
   }

   // Odd rows are shifted by half a block
   private static int getColumnX(int col, int row)
   {
   // For blockWidth 16, column 0 is at x = 3 on even rows and x = 11 on odd rows.
   return 3 + col * blockWidth + (row % 2 != 0 ? blockWidth / 2 : 0);
   }

   private static int getRowY(int row)
   {
   // Rows overlap by a quarter block. With blockHeight 19 the pitch is 9 + 4 = 13, so row 0 is at
   // y = 18.
   return 5 + (row + 1) * (blockHeight / 2 + blockHeight / 4);
   }

   private static void drawHeaderBar(int leftIcon, int rightIcon)
   {
   backGraphics.setColor(4543257);
   backGraphics.setClip(0, 0, 128, extraHeight);
   backGraphics.fillRect(0, 0, 128, extraHeight);
   // The bottom 8 px strip is filled, with a separator line at y = 152.
   backGraphics.setClip(0, 152, 128, 8);
   backGraphics.fillRect(0, 152, 128, 8);
   backGraphics.setColor(9742177);
   backGraphics.drawLine(0, 152, 128, 152);
   drawStatusIcons(backGraphics, leftIcon, rightIcon);
   }

   static
   {
   dirty = true;
   paused = false;
   fastMode = false;
   cellTypeOpen = 1;
   cellTypeWall = 2;
   baseMode = 0;
   state = -2;
   nextState = -100;
   cursorIndex = -100;
   bufferShorts = null;
   altSpriteTable = null;
   cursor = 0;
   currentLevel = 0;
   offsetX = 0;
   offsetY = 0;
   pathData = null;
   checkpointX = -1;
   checkpointY = -1;
   busy2 = false;
   hasKey = false;
   dirty3 = false;
   firstFrame = true;
   pageCount = 0;
   pageOffset = 0;
   scrollX = 0;
   scrollY = 0;
   cellSize = 8;
   lastRowY = 0;
   pendingY = 0;
   tileWidth = 8;
   tileHeight = 8;
   extraHeight = 8;
   hudHeight = 64;
   cellMatrix = null;
   gridCellsB = (short[][])null;
   // Must follow the tileWidth and tileHeight assignments. With 8 px tiles this gives 127 / 8 + 3
   // = 18 columns and 143 / 8 + 3 = 20 rows, and indexBuffer takes its length from viewRows.
   viewCols = 127 / tileWidth + 3;
   viewRows = 143 / tileHeight + 3;
   indexBuffer = new int[viewRows];
   categoryId = 12;
   terrainGrid = new byte[17][17];
   blockGrid = new byte[17][17];
   mapWidth = 0;
   blockWidth = 16;
   blockHeight = 19;
   inputBuffer = new byte[0];
   detailData = new byte[0];
   helpData = new byte[0];
   infoData = new byte[0];
   pendingCommand = 0;
   actionLocked = false;
   inMenu = false;
   currentLevel2 = 1;
   highlightedIndex = -1;
   damageTable = null;
   extraOffsets = null;
   achievements = new byte[8];
   inventory = new byte[21];
   menuIndex2 = 0;
   menuIndex3 = 2;
   cursorX2 = 0;
   cursorY2 = 0;
   activeClip = clipRect;
   saveData = null;
   hintActive = false;
   animFrames2 = (short[][])null;
   showGrid = true;
   pathIndex2 = 0;
   hudDirty = false;
   bestScore = 0;
   firstUnitIndex = 38;
   animTick = 0;
   levelRows = 5;
   levelTime = 0;
   animFrame = 0;
   dataBlock = new byte[0];
   hudX = 0;
   hudY = 0;
   column = 0;
   curRow = 0;
   blinkTimer = 0;
   hudVisible = false;
   aiStage = 0;
   animFrame2 = 0;
   animLimit = 1;
   firstFrame2 = true;
   savedX = 0;
   hintTimer = 0;
   flashTimer = 0;
   // -1 keeps the bonus counting off until it is set to 0.
   bonusCounter = -1;
   highlightIndices = null;
   }
}
