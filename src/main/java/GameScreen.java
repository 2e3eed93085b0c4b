import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
  public static GameScreen instance = new GameScreen();
  public static boolean dirty = true;
  public static boolean boardReady = true;
  public static boolean paused = false;
  public static boolean fastMode = false;
  public static byte cellTypeOpen = 1;
  public static byte cellTypeWall = 2;
  public static byte baseMode = 0;
  public static short state = -2;
  /**
   * -100 means no state change is pending.
   */
  public static short nextState = -100;
  public static short cursorIndex = -100;
  public static short[] bufferShorts = null;
  public static short[] altSpriteTable = null;
  public static int cursor = 0;

  private static int currentLevel = 0;
  private static int offsetX = 0;
  private static int offsetY = 0;
  private static byte[] pathData = null;

  private static int checkpointX = -1;
  private static int checkpointY = -1;
  private static int cursorX = 0;
  private static int cursorY = 0;
  private static int activeIndex = 0;

  private static int focusIndex = -1;
  private static int frameDelay = 100;
  private static boolean busy2 = false;
  private static boolean hasKey = false;
  private static boolean unusedFlag = false;
  private static boolean animating = false;
  private static boolean cancelled = false;
  private static boolean firstFrame = true;
  private static int activeIndex2 = -1;
  private static int pageCount = 0;
  private static int pageOffset = 0;

  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int cellSize = 8;
  private static int lastScrollCol;
  private static int lastScrollRow;
  private static int tileCol;
  private static int tileRow;
  private static int lastViewOffsetX = 0;
  private static int lastViewOffsetY = 0;
  private static int lastRowX;
  private static int lastRowY = 0;
  private static int pendingX;
  private static int pendingY = 0;
  public static int tileWidth = 8;
  public static int tileHeight = 8;
  public static int extraHeight = 8;
  public static int hudHeight = 8 * 8;
  public static short[][] cellMatrix = (short[][]) null;
  public static short[][] menuLabels = (short[][]) null;
  public static short[][] gridCellsB = (short[][]) null;
  public static short[][] baseTileGrid = cellMatrix;
  /**
   * Sized once at class load from the default tile size: 127 / 8 + 3 = 18 columns and 143 / 8 + 3
   * = 20 rows. Changing tileWidth later does not resize these arrays.
   */
  private static int viewCols = 127 / tileWidth + 3;
  private static int viewRows = 143 / tileHeight + 3;
  private static int[] columnIndex2 = new int[viewCols];
  private static int[] indexBuffer = new int[viewRows];
  public static short categoryId = 12;
  public static byte difficulty = 0;
  public static byte[][] terrainGrid = new byte[17][17];
  public static byte[][] blockGrid = new byte[17][17];
  public static short mapWidth = 0;
  public static short mapHeight = 0;
  public static int blockWidth = 16;
  public static int blockHeight = 19;
  private static short currentEvent = 0;
  public static Image atlasImage;
  public static Graphics canvasGraphics;
  public static Graphics backGraphics;
  private static byte[] inputBuffer = new byte[0];
  private static byte[] detailData = new byte[0];
  private static byte[] helpData = new byte[0];
  private static byte[] layoutData = new byte[0];
  private static byte[] infoData = new byte[0];
  private static int pendingCommand = 0;
  public static long startTime = 0;
  public static boolean actionLocked = false;
  public static boolean inMenu = false;
  public static boolean actionPending = false;
  public static int money = 0;
  public static byte currentPlayer = 1;
  public static int elapsed = 0;
  public static int energy = 100;
  public static byte gfxA = 0;
  public static byte armorLevel = 0;
  public static byte agilityLevel = 0;
  public static byte bombCount = 0;
  public static int currentLevel2 = 1;
  public static int highlightedIndex = -1;
  public static int[] activeIds;
  public static int[] bubbleIds;
  public static int[] damageTable;
  public static int[] extraOffsets;
  public static short[] animFrames;
  public static short[] animDurations;
  public static short[] entityData;
  public static short[] animCounts;
  // Number of shorts per record in unitStats.
  public static byte recordStride = 6;
  public static short[] unitStats;
  public static byte[] unitData;
  public static byte[] entryTable;
  public static byte[] achievements = new byte[8];
  public static byte[] inventory = new byte[21];
  public static int[] activeSlots;
  public static short[] unitHealth;
  public static byte[] unitPositions;
  public static byte[] unitFlags;
  public static byte[] cellInfo;
  public static byte[] charBufD;
  public static int menuIndex2 = 0;
  public static int menuIndex3 = 2;
  public static int cursorX2 = 0;
  public static int cursorY2 = 0;
  public static final int[] clipRect = {0, 0, 16 * 8, 20 * 8};
  public static final int[] altClipRect = {0, 8, 16 * 8, 19 * 8};
  public static final int[] colorPresetC = {0, 0, 18 * 8, 20 * 8};
  public static int[] activeClip = clipRect;
  public static byte[] emptyBytes = new byte[]{
      0, 0 + 1, 3 * 2, 2 + 3, 3 + 6,
      2 + 5, 2 * 8, 2 * 7, 1 + 2, 1 + 2,
      2, 2 * 7 + 1, 1 + 3, 3 * 4 + 1, 2 * 5 + 1, 3 * 4, 2 * 5, 8, 8, 4 + 9, 4 + 9,
      1 + 2, 2 * 8 + 1, 3 * 5 + 4, 1 + 5, 3 * 6 + 2, 3 * 6 + 2};
  private static byte[] saveData = null;
  private static byte[] loadData = null;
  private static byte[] labelsB = null;
  private static byte[] labelsC = null;
  public static long timeoutDeadline = 0L;
  public static boolean hintActive = false;
  public int keyStage = 0;
  public static short[][] animFrames2;
  public static byte[] iconIndices;
  public static long lastKeyTime = 0L;
  public static boolean firstKeyPress = true;
  public static int stepCount = 0;
  public static int turnCount = 0;
  public static int moveTimer = 0;
  public static int waitTicks = 0;
  public static int targetIndex = -1;
  public static boolean targetLocked = false;
  public static boolean showCursor = true;
  public static int animTick = 0;
  public static boolean scrolling = false;
  public static int scoreTotal = 0;
  public static int itemLimit = 38;
  public static int[] unitIds;
  public static int[] unitXs;
  public static int[] unitYs;
  public static int[] unitStates;
  public static byte[] itemLevelsA;
  public static byte[] itemLevelsB;
  public static int selectedUnit = 0;
  public static short turnNumber = 1;
  public static boolean enemyTurn = false;
  public static int maxUnits = 5;
  public static int unitCount = 0;
  public static short eventId = 0;
  public static int messageTimer = 0;
  public static byte[] messageText = new byte[0];
  public static int targetX = 0;
  public static int targetY = 0;
  public static int moveX = 0;
  public static int moveY = 0;
  public static int moveStep = 0;
  public static boolean moving = false;
  public static int aiStage = 0;
  public static int aiTimer = 0;
  public static int speed = 1;
  public static boolean showGrid = true;
  public static int effectX = 0;
  public static int effectY = 0;
  public static int effectFrame = 0;
  public static int markX = -1;
  public static int markY = -1;
  public static int markType = -1;
  public static int[] highlightIndices = null;
  public static int highlightTimer = 0;
  public static boolean shiftFirstEntry = false;
  public static boolean endPending = false;
  public static boolean endShown = false;
  public static int pathTarget = -1;
  public static short[] pathXs = null;
  public static short[] pathYs = null;
  public static short pathLength = 0;
  public static short pathStep = 0;
  public static int pathTimer = 0;
  public static boolean attackMode = false;
  public static boolean attackDone = false;
  public static int attackFrame = 0;
  public static int attackTarget = -1;
  public static short attackerSlot = -1;
  public static int damageX = 0;
  public static int damageY = 0;
  public static int damageValue = 0;
  public static int damageTimer = 0;
  public static short menuSelection = 0;
  public static short hoverSlot;
  public static short selectedSlot;
  public static short targetSlot;
  public static short previousSlot;
  public static short modeFlag;
  private static byte[] textBuffer;
  private static short levelCode;
  public static boolean dirty2 = true;
  // Pairs of key code and game action.
  private static final byte[] keyMap = {-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8, 52, 2, 54, 5, 50, 1, 56, 6,
      53, 8};
  private static int keyRepeat = 0;
  public static int lastKey = -1;

  public GameScreen() {
    // Replaces the instance made by the static field, so instance refers to the last screen
    // constructed.
    instance = this;
    setFullScreenMode(true);
  }

  private static short readPairA(int idx) {
    return entryTable[idx * 2];
  }

  private static short readPairB(int idx) {
    // Only entry 0 is shifted by one, and only while shiftFirstEntry is set.
    return (short) (entryTable[idx * 2 + 1] + ((idx == 0 && shiftFirstEntry) ? 1 : 0));
  }

  private static int getItemWidth(int itemRef) {
    // entityData holds 4 shorts per item. The high byte of the first one is scaled by (5 +
    // categoryId) / 5, so with the default categoryId 12 and a high byte of 10 this gives 10 * 17
    // / 5 = 34.
    return (entityData[itemRef * 4] >> 8) * (5 + categoryId) / 5;
  }

  private static int findItemIndex(short equipIdx, short itemIdx) {
    for (short activeI = 0; activeI <= activeIds.length - 1; activeI++) {
      // Entries of -1 in activeIds are empty and are skipped. No match returns -100.
      if (activeIds[activeI] != -1 && equipIdx == getItemType(activeIds[activeI])
                                    && itemIdx == getItemLevel(activeIds[activeI])) {
        return activeIds[activeI];
      }
    }
    return -100;
  }

  private static byte getItemType(int itemRef) {
    // Type is the low 5 bits of the second short, and getItemLevel takes the next 5 bits. A value
    // of 67 gives type 3 and level 2.
    return (byte) ((entityData[itemRef * 4 + 1]) & 31);
  }

  private static byte getItemLevel(int itemRef) {
    return (byte) ((entityData[itemRef * 4 + 1] >> 5) & 31);
  }

  private static short getItemSlots(int itemRef) {
    // Item 0 gains 1 slot when findEntry(38, 2) finds an entry and 2 more when findEntry(31, 1)
    // does.
    return
        (short)
        ((entityData[itemRef * 4 + 2] & 31) + ((itemRef == 0) ? ((findEntry(35 + 3, 2) != -1) ? 1 : 0) + ((findEntry(22 + 9, 1) != -1) ? 1 * 2 : 0) : 0));
  }

  private static boolean hasFlagA(int actionRef) {
    if ((unitStats[actionRef * recordStride + 3] & 1) > 0) {
      return true;
    }
    return false;
  }

  private static boolean hasFlagB(int actionRef) {
    if ((unitStats[actionRef * recordStride + 4] & 1) > 0) {
      return true;
    }
    return false;
  }

  private static byte getSpriteLevel(int sprite) {
    // Bits 1 to 3 of field 3 of the stats record, plus the per-type bonus from itemLevelsA.
    return (byte) (((unitStats[sprite * recordStride + 3] >> 1) & 7) + itemLevelsA[sprite]);
  }

  private static byte getSpriteRank(int sprite) {
    // Bits 4 to 6 of field 5 of the stats record, plus the per-type bonus from itemLevelsB.
    return (byte) (((unitStats[sprite * recordStride + 5] >> 4) & 7) + itemLevelsB[sprite]);
  }

  private static void setTimeout(int ms) {
    timeoutDeadline = System.currentTimeMillis() + ms;
  }

  public final void keyPressed(int code) {
    // This advances before the timeout check, so a press still counts here while other input is
    // ignored.
    if (keyStage == 1) { keyStage++; }

    if (System.currentTimeMillis() < timeoutDeadline) {
      return;
    }

    if (state == -1) {
      return;
    }

    if (state == 0 && fastMode) {
      hintActive = true;
    }

    // In states 0 and 6, keys are handled only when currentLevel is 0 and hasKey is false. In
    // every other state except -1 they are always handled.
    if (state != 6 && state != 0 || currentLevel == 0 && !hasKey) {
      int action;
      switch (action = lookupValue(code)) {
        case 1:
        case 2:
        case 5:
        case 6:
          if (state == 0 || state == 6) {
            lastKeyTime = System.currentTimeMillis();
            firstKeyPress = true;
          }

          // Held direction. keyReleased clears it back to 0.
          pendingCommand = action;
          return;
        case 120:
          advanceState();
          return;
        case 121:
          updateTransitions();
          return;
        case 8:
          processState(false);
          return;
        default:
          if (state == 0 && !actionLocked && !inMenu) {
            // 48, 42 and 35 are the MIDP Canvas key codes for 0, * and #.
            if (code == 48) {
              int activeIndex;
              int tY;

              if ((activeIndex =
                  findItemIndex((short) (cursorX2 + scrollX / tileWidth),
                                (short) (cursorY2 + scrollY / tileHeight))) != -100 && activeIndex != 0) {
                if ((tY = getItemWidth(activeIndex)) > 0) {
                  // A scaled width below 30, below 50, or anything larger picks script 393, 394 or
                  // 395.
                  queueScript(tY < 30 ? 393 : tY < 50 ? 394 : 395, (short) 0, 3);
                }
              }
            } else if (code == 42) {
              aiStage = 1;
              // Ignores all keys for 3 seconds.
              setTimeout(3000);
            } else if (code == 35) {
              if (pathData != null) {
                // True when the point lies on the 128x160 screen or within one tile of its edge.
                // Input is locked and the menu opened even when the point is off screen.
                if (offsetX - scrollX + tileWidth / 2 > -tileWidth
                    && offsetY - scrollY + tileHeight + extraHeight > -tileHeight
                    && offsetX - scrollX + tileWidth / 2 < 128 + tileWidth
                    && offsetY - scrollY + tileHeight + extraHeight < 160 + tileHeight) {
                  highlightIndices = new int[]{getItemType(currentLevel), getItemLevel(currentLevel), 2};
                }

                actionLocked = true;
                inMenu = true;
              }
            }
          }

          if (state == 6 && currentLevel == 0 && !actionLocked && !busy2
              && dirty2 && !animating && !hasKey) {
            if (code == 48) {
              // findUnitAt signals no unit with 100, unlike the -100 used by findItemIndex.
              if ((hoverSlot = findUnitAt(-1, cursorX2, cursorY2)) != 100) {
                // unitHealth holds pairs of unit type and health. Only types below 14 open this
                // view.
                if (unitHealth[hoverSlot * 2] < 14) {
                  // Per-unit amount taken from the type's stats record. This local hides the
                  // static energy field.
                  short energy = unitStats[unitHealth[hoverSlot * 2] * recordStride + 2];

                  loadUnit(unitHealth[hoverSlot * 2],
                           (short) ((unitHealth[hoverSlot * 2 + 1] + energy - 1) / energy),
                           itemLevelsA[unitHealth[hoverSlot * 2]] + getFrameIndex(hoverSlot, 0),
                           itemLevelsB[unitHealth[hoverSlot * 2]] + getFrameIndex(hoverSlot, 1),
                           getFrameIndex(hoverSlot, 2));
                  levelCode = 396;
                  modeFlag = state;
                  nextState = 16;
                  return;
                }
              }
              return;
            }

            if (code == 42) {
              advanceUnit();
            }
          }
          return;
      }
    }
  }

  public final void keyReleased(int code) {
    pendingCommand = 0;
  }

  public final void paint(Graphics g) {
    // Update and render are caught separately, so a failed update still draws the frame and paint
    // never passes an exception on.
    try {
      updateState();
    } catch (Exception ex) {
      System.out.println("U");
    }

    try {
      backGraphics = g;
      renderScreen();
      return;
    } catch (Exception ex) {
      System.out.println("R");
    }
  }

  /**
   * Returns the tableIdx-th grid of the chunk as rows of bytes, row count first, or null if any
   * read fails.
   */
  private static byte[][] loadTable(String basename, byte tableIdx, boolean flag) {
    try {
      byte total = 0;
      DataInputStream stream = Resources.openChunk(basename);

      int offset = 0;
      total = stream.readByte();

      for (int i = 0; i < tableIdx; i++) {
        // When flag is set, each table carries an extra leading difficulty byte that its stored
        // size does not count, hence the added 1.
        offset += stream.readInt() + (flag ? 1 : 0);
      }

      // The header is a count byte, then one int size per table. After reading tableIdx sizes,
      // this skips the remaining size ints and the data of the earlier tables. With total 3,
      // tableIdx 1 and a first size of 100 plus the flag byte, it skips 2 * 4 + 101 = 109 bytes.
      stream.skip((total - tableIdx) * 4 + offset);

      if (flag) {
        difficulty = stream.readByte();
      }

      byte[][]
          grid =
          new byte[stream.readShort()][stream.readShort()];

      for (int y = 0; y < grid.length; y++) {
        grid[y] = Resources.readBytes(stream, grid[0].length);
      }

      // Entity records are appended only the first time this category loads. The inventory entry
      // then marks it, so loading the table again adds no duplicates.
      if (flag && inventory[categoryId] == 0) {
        inventory[categoryId] = 1;
        short entries = stream.readShort();

        for (int i = 0; i < entries; i++) {
          entityData = spliceShorts(entityData, Resources.readShorts(stream, 4), entityData.length, 0, 4);
        }
      }

      stream.close();
      return grid;
    } catch (Exception ex) {
      return null;
    }
  }

  private static void loadTables() throws Exception {
    DataInputStream stream = Resources.openChunk("t");

    // The chunk holds three tables, each a row-count byte, two short arrays and a byte array of
    // that length. They fill cellMatrix, menuLabels and gridCellsB in that order.
    for (int i = 0; i < 3; i++) {
      byte rows = stream.readByte();
      short[][] ss;
      (ss = new short[2][rows])[0] = Resources.readShorts(stream, rows);
      ss[1] = Resources.readShorts(stream, rows);

      if (i == 0) {
        loadData = Resources.readBytes(stream, rows);
        iconIndices = new byte[3];

        // Values 14, 16 and 15 mark the scrollbar's top, middle and bottom sprites. A missing
        // value leaves index 0, and a repeated one keeps the last match.
        for (int j = 0; j < loadData.length; j++) {
          if (loadData[j] == 14) {
            iconIndices[0] = (byte) j;
          }

          if (loadData[j] == 15) {
            iconIndices[2] = (byte) j;
          }

          if (loadData[j] == 16) {
            iconIndices[1] = (byte) j;
          }
        }
      } else if (i == 1) {
        labelsB = Resources.readBytes(stream, rows);
      } else {
        labelsC = Resources.readBytes(stream, rows);
      }

      switch (i) {
        case 0:
          cellMatrix = ss;
          break;
        case 1:
          menuLabels = ss;
          break;
        case 2:
          gridCellsB = ss;
      }
    }
  }

  private static void loadItemData() {
    try {
      DataInputStream stream;
      // Each array is prefixed by its short length and must be read in this order. A failure
      // leaves the remaining fields unchanged.
      unitStats = Resources.readShorts(stream = Resources.openChunk("d"), stream.readShort());
      animCounts = Resources.readShorts(stream, stream.readShort());
      unitData = Resources.readBytes(stream, stream.readShort());
      entryTable = Resources.readBytes(stream, stream.readShort());
      stream.close();
    } catch (Exception ex) {
    }
  }

  private static void loadAnimData() {
    try {
      DataInputStream stream;
      // Same layout as loadItemData. entityData must be loaded before loadTable appends to it,
      // since splicing reads its length.
      animDurations = Resources.readShorts(stream = Resources.openChunk("q"), stream.readShort());
      animFrames = Resources.readShorts(stream, stream.readShort());
      entityData = Resources.readShorts(stream, stream.readShort());
      stream.close();
    } catch (Exception ex) {
    }
  }

  private static short drawScrollList(Graphics g,
                                      byte[] text,
                                      short[] lineOffsets,
                                      short startLine,
                                      int[] clip,
                                      int align,
                                      boolean drawScrollbar) {
    if (lineOffsets == null) {
      return startLine;
    }

    if (text == null) {
      return startLine;
    }

    // Clip arrays are left, top, right and bottom edges. One line of the clip height stays unused,
    // so 160 pixels at 16 per line show 9 lines.
    int visibleLines = (clip[3] - clip[1]) / Resources.getLineHeight() - 1;
    int vOffset =
        (visibleLines >=
         lineOffsets.length - 1) ? ((clip[3] - clip[1] - ((lineOffsets.length - 1) * Resources.getLineHeight())) / 2) : 2;

    // pendingCommand stays set until the key is released, so each call while it is held moves
    // another page. Page down needs a further full page: with 20 lines and 9 visible, it goes from
    // 0 to 9 to 18, and the last page shows lines 18 and 19.
    if (pendingCommand == 1) {
      if (startLine - 1 >= 0) {
        startLine -= visibleLines;
      }
    } else if (pendingCommand == 6) {
      if (startLine <= lineOffsets.length - 2 - visibleLines) {
        startLine += visibleLines;
      }
    }

    if (startLine < 0) {
      startLine = 0;
    }

    // lineOffsets has one more entry than there are lines, the last being the end offset.
    if (visibleLines >= lineOffsets.length - 1) {
      startLine = 0;
      visibleLines = lineOffsets.length - 1;
    } else if (drawScrollbar) {
      int
          scrollbarY =
          ((layoutData[1] + 1) * tileHeight)
          + ((startLine * (((layoutData[3] - layoutData[1]) - 1) * tileHeight)) / (lineOffsets.length - 1)) + extraHeight;
      int
          scrollbarHeight =
          ((((layoutData[3] - layoutData[1]) - 1) * tileHeight * visibleLines) / (lineOffsets.length - 1)) + 1;
      drawScrollbar(g,
                    (scrollbarY >
                     ((layoutData[3] * tileHeight) + extraHeight) - scrollbarHeight) ? ((layoutData[3] * tileHeight) + extraHeight) - scrollbarHeight : scrollbarY,
                    scrollbarHeight,
                    (layoutData[0] * tileWidth) + hudHeight);
    }

    for (int i = startLine; i <= (startLine + visibleLines) - 1; i++) {
      if ((i + 1) < lineOffsets.length) {
        if (align == 0) {
          Resources.drawTextBytes(g,
                text,
                lineOffsets[i],
                lineOffsets[i + 1],
                clip[0] + tileWidth,
                clip[1] + tileHeight + (Resources.getLineHeight() * (i - startLine)),
                align,
                clip);
        } else if (align == 2) {
          Resources.drawTextBytes(g,
                text,
                lineOffsets[i],
                lineOffsets[i + 1],
                clip[2],
                clip[1] + tileHeight + (Resources.getLineHeight() * (i - startLine)),
                align,
                clip);
        } else {
          Resources.drawTextBytes(g,
                text,
                lineOffsets[i],
                lineOffsets[i + 1],
                ((clip[2] + tileWidth) + clip[0]) / 2,
                vOffset + clip[1] + tileHeight + (Resources.getLineHeight() * (i - startLine)),
                align,
                clip);
        }
      }
    }

    // The caller must keep the returned line to hold the scroll position across frames.
    return startLine;
  }

  private static void drawScrollbar(Graphics g, int y, int height, int scrollbarX) {
    // Bars taller than two tiles draw a top cap, repeated middle pieces and a bottom cap. Shorter
    // bars draw the top half of the top sprite and the bottom half of the bottom sprite.
    if (height > 2 * tileHeight) {
      drawSprite(g, (short) iconIndices[0], (short) 3, scrollbarX, y);

      int tempLabel = y;
      
      while ((y + (tileHeight * 2)) < (tempLabel + height)) {
        y += tileHeight;
        drawSprite(g, (short) iconIndices[1], (short) 3, scrollbarX, y);
      }
      
      drawSprite(g, (short) iconIndices[2], (short) 3, scrollbarX, (tempLabel + height) - tileHeight - 1);
      return;
    }

    // The atlas image is drawn shifted so only the clipped area shows. The clip is left set on
    // return.
    g.setClip(scrollbarX, y, tileWidth, height / 2);
    g.drawImage(Resources.getSpriteImage(3), scrollbarX - tileColumn(iconIndices[0], baseTileGrid), y - tileRow(iconIndices[0], baseTileGrid), 0);
    g.setClip(scrollbarX, y + (height / 2), tileWidth, height / 2);
    g.drawImage(Resources.getSpriteImage(3),
                scrollbarX - tileColumn(iconIndices[2], baseTileGrid),
                (y + height) - tileHeight - tileRow(iconIndices[2], baseTileGrid),
                0);
  }

  private static short[] buildItemRows(int stringIndex, int lineWidth) {
    // -1 means no text. String i lies between textOffsets[i] and textOffsets[i + 1] in glyphData.
    if (stringIndex == -1) {
      return null;
    }

    short start = Resources.textOffsets[stringIndex];
    byte[] line = sliceBytes(Resources.glyphData, start, 1, Resources.textOffsets[stringIndex + 1] - start);
    short[] rows = splitLines(line, start, lineWidth);
    return rows;
  }

  /**
   * -2 marks a forced line break and -1 a word break. Returns the start offset of each line plus a
   * final end offset, all shifted by offset. Returns null for null text or zero width.
   */
  private static short[] splitLines(byte[] line, int offset, int maxWidth) {
    if (line == null) {
      return null;
    }

    if (maxWidth == 0) {
      return null;
    }

    short[] tmp = new short[100];
    short end = 0;
    short wrap = 0;
    short resultCount = 0;
    short limit = (short) line.length;
    short i = 0;

    for (; i < limit; ++i) {
      if (line[i] == -2) {
        // A too-wide segment before a forced break gets only one wrap, at its last word break.
        if (Resources.measureText(line, end, (short) i) > maxWidth) {
          tmp[resultCount++] = end;
          tmp[resultCount++] = (short) (wrap + 1);
        } else {
          tmp[resultCount++] = end;
        }

        end = (short) (i + 1);
        wrap = (short) (i + 1);
      } else if (line[i] == -1) {
        if (Resources.measureText(line, end, (short) i) > maxWidth) {
          // The line restarts after the previous word break, the last point where it still fitted.
          tmp[resultCount++] = end;
          end = (short) (wrap + 1);
        }

        wrap = i;
      }
    }

    if (Resources.measureText(line, end, (short) i) > maxWidth) {
      tmp[resultCount++] = end;
      tmp[resultCount++] = (short) (wrap + 1);
    } else {
      tmp[resultCount++] = end;
    }

    short[] lines = new short[resultCount + 1];

    byte j = 0;
    while (j < resultCount) {
      lines[j] = (short) (tmp[j] + offset);
      ++j;
    }

    lines[resultCount] = (short) (line.length + offset);
    return lines;
  }

  private static int indexOf(int value, int[] array) {
    if (array == null) {
      return -1;
    }

    for (int i = 0; i <= array.length - 1; i++) {
      if (value == array[i]) {
        return i;
      }
    }

    return -1;
  }

  private static void updateState() {
    // Scripts run before the pending state is applied, and they also run while paused.
    if ((state == 0 || state == 14) && nextState != 7) {
      runScript();
    }

    // Once elapsed reaches energy with no move, pending state or highlight, script 308 is queued.
    if (state == 0 && elapsed >= energy && moveTimer == 0
         && nextState == -100 && highlightedIndex == -1) {
      queueScript(308, (short) 23, 3);
    }

    applyPendingState();

    if (!paused) {
      if (state == 0) {
        if (!actionLocked && !inMenu) {
          handleDirectionalInput();
        }

        scrollTowardTarget();
        scrollView();
        updateSelection();
        animateMovingUnits();
      }

      if (state == 6) {
        if (!hasKey) {
          handleDirectionalInput();
        }

        handleUnitAction();
        processTurn();
      }
    }
  }
}
