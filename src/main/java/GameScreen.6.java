import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static. run drives the screen, and renderScreen chooses what to draw from
 * state, using dirty and pendingCommand to skip redraws when nothing changed.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static boolean dirty = true;
    public static boolean boardReady = true;
    public static boolean paused = false;
    public static boolean fastMode = false;
    public static byte cellTypeOpen = 1;
    public static byte cellTypeWall = 2;
    public static short state = -2;
    public static short nextState = -100;
    public static short[] bufferShorts = null;
    public static short[] altSpriteTable = null;
    public static int cursor = 0;
    private static int currentLevel = 0;
    private static int activeIndex = 0;
    private static boolean busy2 = false;
    private static boolean hasKey = false;
    private static boolean firstFrame = true;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int cellSize = 8;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int hudHeight = 64;
    public static short[][] menuLabels = (short[][]) null;
    public static short[][] baseTileGrid = cellMatrix;
    private static int[] indexBuffer = new int[viewRows];
    public static short categoryId = 12;
    public static byte[][] blockGrid = new byte[17][17];
    public static short highlightTile = 0;
    private static short scrollRow = 0;
    public static Image atlasImage;
    public static Graphics canvasGraphics;
    public static Graphics backGraphics;
    private static byte[] inputBuffer = new byte[0];
    private static byte[] detailData = new byte[0];
    private static byte[] listLayout = new byte[0];
    private static byte[] layoutData = new byte[0];
    private static byte[] popupLayout = new byte[0];
    private static int pendingCommand = 0;
    public static long startTime = 0L;
    public static byte currentPlayer = 1;
    public static int elapsed = 0;
    public static int energy = 100;
    public static byte gfxA = 0;
    public static byte armorLevel = 0;
    public static byte agilityLevel = 0;
    public static byte bombCount = 0;
    public static int currentLevel2 = 1;
    public static int[] activeIds;
    public static int[] bubbleIds;
    public static int[] damageTable;
    public static int[] extraOffsets;
    public static short[] entityData;
    public static short[] animCounts;
    public static byte recordStride = 6;
    public static short[] unitStats;
    public static byte[] unitData;
    public static int[] activeSlots;
    public static short[] unitHealth;
    public static byte[] unitPositions;
    public static byte[] unitFlags;
    public static byte[] cellInfo;
    public static byte[] charBufD;
    public static int menuIndex2 = 0;
    public static int cursorX2 = 0;
    public static int cursorY2 = 0;
    /**
     * Full 128x160 screen. altClipRect below leaves out the top 8 rows.
     */
    public static final int[] clipRect = {0, 0, 128, 160};
    public static final int[] altClipRect = {0, 8, 128, 152};
    public static int[] activeClip = clipRect;
    private static byte[] saveData = null;
    private static byte[] loadData = null;
    public static boolean busy = false;
    public static int firstUnitIndex = 38;
    public static int[] menuX;
    public static int[] menuY;
    public static int[] jitterX;
    public static int[] jitterDir;
    public static byte[] itemLevelsA;
    public static byte[] itemLevelsB;
    public static int animTick = 0;
    public static short frameCounter = 0;
    public static int animFrame = 0;
    public static byte[] dataBlock = new byte[0];
    public static int checkpointC = -1;
    public static short resultB;
    public static short resultC;
    public static short resultD;
    public static short modeFlag;
    private static byte[] flagBytes;

    private static void buildCellTables() {
        // These capacities are fixed. More than 99 matching entities or more than 10 special ones
        // would overrun the arrays.
        activeIds = new int[100];
        damageTable = new int[10];
        extraOffsets = new int[20];
        // Slot 0 of activeIds is always 0. Entity scanning starts at 1, and entityData uses four
        // shorts per entity.
        activeIds[0] = 0;
        int activeCount = 1;
        int slotCount = 0;
        for (int i = 1; i < entityData.length / 4; i++) {
            // Field 1 holds the category above bit 10. Field 3 decides whether the entity is
            // special (goes to damageTable) or ordinary (goes to activeIds).
            if (entityData[i * 4 + 1] >> 10 == categoryId) {
                if (indexOf(entityData[i * 4 + 3], new int[]{96, 45, 106, 107, -2, -3}) != -1) {
                    damageTable[slotCount] = i;
                    // Stores pixel offsets as x,y pairs: item type times tileWidth, then item
                    // level times tileHeight.
                    extraOffsets[slotCount * 2] = getItemType(i) * tileWidth;
                    extraOffsets[slotCount * 2 + 1] = getItemLevel(i) * tileHeight;
                    slotCount++;
                } else {
                    activeIds[activeCount] = (short) i;
                    activeCount++;
                }
            }
        }
        // With no special entities, damageTable becomes null and the jitter and menu arrays are
        // not reallocated, so callers must check damageTable for null first.
        if (slotCount > 0) {
            damageTable = resizeInts(damageTable, slotCount);
            jitterX = new int[slotCount];
            jitterDir = new int[slotCount];
            menuX = new int[slotCount];
            menuY = new int[slotCount];
        } else {
            damageTable = null;
        }
        activeIds = resizeInts(activeIds, activeCount);
        // bubbleIds begins as a separate copy of activeIds.
        bubbleIds = new int[activeCount];
        System.arraycopy(activeIds, 0, bubbleIds, 0, activeCount);
    }

    private static byte getArmorBonus() {
        int bonus = 0;
        if (findEntry(30, 1) != -1) {
            bonus++;
        }
        if (findEntry(35, 1) != -1) {
            bonus++;
        }
        if (findEntry(34, 1) != -1) {
            bonus++;
        }
        if (findEntry(37, 1) != -1) {
            bonus += 3;
        }
        if (findEntry(29, 2) != -1) {
            bonus++;
        }
        // Each owned entry adds 1, and entry 37 adds 3. The byte cast wraps totals above 127.
        return (byte) (armorLevel + bonus);
    }

    private static byte getSpeedBonus() {
        int bonus = 0;
        if (findEntry(28, 1) != -1) {
            bonus++;
        }
        if (findEntry(35, 1) != -1) {
            bonus++;
        }
        if (findEntry(37, 1) != -1) {
            bonus += 3;
        }
        if (findEntry(32, 2) != -1) {
            bonus++;
        }
        return (byte) (agilityLevel + bonus);
    }

    private static byte getAttackBonus() {
        int bonus = 0;
        if (findEntry(28, 1) != -1) {
            bonus++;
        }
        if (findEntry(30, 1) != -1) {
            bonus++;
        }
        if (findEntry(34, 1) != -1) {
            bonus++;
        }
        if (findEntry(37, 1) != -1) {
            bonus += 3;
        }
        if (findEntry(33, 2) != -1) {
            bonus++;
        }
        return (byte) (gfxA + bonus);
    }

    private static byte getMagicBonus() {
        int bonus = 0;
        int slot;
        if ((slot = findEntry(41, 1)) != -1) {
            // Adds the byte after the found entry, i.e. the entry's second field.
            bonus = 0 + unitData[slot + 1];
        }
        return (byte) (bombCount + bonus);
    }

    /**
     * Sums the second field of entries 39, 0, 1 and 2 of kind 2, then scales by 50. Counts 1 and 2
     * give 150.
     */
    private static int computeTotalPower() {
        int bonus = 0;
        int slotA;
        if ((slotA = findEntry(39, 2)) != -1) {
            bonus = 0 + unitData[slotA + 1];
        }
        int slotB;
        if ((slotB = findEntry(0, 2)) != -1) {
            bonus += unitData[slotB + 1];
        }
        int slotC;
        if ((slotC = findEntry(1, 2)) != -1) {
            bonus += unitData[slotC + 1];
        }
        int slotD;
        if ((slotD = findEntry(2, 2)) != -1) {
            bonus += unitData[slotD + 1];
        }
        return bonus * 50;
    }

    private static void initStage(int mode, int kind, int level, int strength) {
        int count;
        // Without level 1 or 22, the stage adds 1 + randomInt(2) or 1 + randomInt(5) entries
        // depending on strength; levels 1 and 22 always add 6. Entry 0 is always the requested
        // kind.
        byte[] targets = new byte[count = 1 + (currentLevel2 != 1 && currentLevel2 != 22 ? SpriteRenderer.randomInt(strength < 20 ? 2 : 5) : 5)];
        short[] values = new short[count];
        targets[0] = (byte) kind;
        // Indexed by kind, so kind must be below 14. Kinds with offset 0 make every entry the same
        // kind.
        byte[] offsets = {0, 1, 2, 3, 0, 1, 0, 1, 2, 3, 0, 0, 0, 0};
        int matchCount = 1;
        for (int i = 1; i < targets.length; i++) {
            targets[i] = (byte) (kind - SpriteRenderer.randomInt(offsets[kind]));
            if (targets[i] == kind) {
                matchCount++;
            }
        }
        // Worked example: strength 10 and cellTypeOpen 1 give 3*10*3 = 90, or 270 on level 22.
        int base = 3 * strength * (cellTypeOpen + 2) * (currentLevel2 == 22 ? 3 : 1);
        // Entries matching kind share base equally, and the others share half of base. With base
        // 90, count 4 and matchCount 2, matches get 45 and the rest get 90/4 = 22. The second
        // divisor only runs for a non-matching entry, so count - matchCount is at least 1 there.
        for (int i = 0; i < count; i++) {
            if (targets[i] == kind) {
                values[i] = (short) (base / matchCount);
            } else {
                values[i] = (short) (base / (2 * (count - matchCount)));
            }
        }
        itemLevelsA = new byte[18];
        itemLevelsB = new byte[18];
        // The loop stops at index 16, so index 17 always stays 0. Indices 0-5, 12 and 13 take the
        // armor and speed bonuses, 6-11 are random, and 14-16 are zero.
        for (int i = 0; i < itemLevelsA.length - 1; i++) {
            if (i > 5 && i != 12 && i != 13) {
                if (i <= 12) {
                    itemLevelsA[i] = (byte) SpriteRenderer.randomInt(level / 2);
                    itemLevelsB[i] = (byte) SpriteRenderer.randomInt(level);
                } else {
                    byte[] levels = itemLevelsA;
                    itemLevelsB[i] = 0;
                    levels[i] = 0;
                }
            } else {
                itemLevelsA[i] = getArmorBonus();
                itemLevelsB[i] = getSpeedBonus();
            }
        }
        charBufD = new byte[0];
        // Player units come first, readPairB(0) of them, followed by the count generated entries.
        // unitPositions and unitHealth hold two values per slot.
        activeSlots = new int[readPairB(0) + count];
        unitPositions = new byte[activeSlots.length * 2];
        unitHealth = new short[activeSlots.length * 2];
        for (int i = 0; i <= activeSlots.length - 1; i++) {
            activeSlots[i] = (byte) i;
            if (i < readPairB(0)) {
                if (mode != 2) {
                    unitPositions[i * 2] = 0;
                    unitPositions[i * 2 + 1] = (byte) (i + 1);
                } else {
                    // Mode 2 places player units in two columns, x 2 and 3, starting at row 2.
                    // Other modes use column 0, rows 1 and up.
                    unitPositions[i * 2] = (byte) (2 + i % 2);
                    unitPositions[i * 2 + 1] = (byte) (2 + i / 2);
                }
                // Player units are read as (id, count) pairs starting at readPairA(0). Health is
                // count times field 2 of that id's unitStats record.
                short unitId = (short) unitData[i * 2 + readPairA(0)];
                unitHealth[i * 2] = unitId;
                unitHealth[i * 2 + 1] = (short) (unitData[i * 2 + 1 + readPairA(0)] * unitStats[unitId * recordStride + 2]);
            } else {
                if (mode != 2) {
                    unitPositions[i * 2] = 6;
                    unitPositions[i * 2 + 1] = (byte) (i - readPairB(0) + 1);
                } else {
                    short cellType;
                    short cellLevel;
                    // pick random cells until one is passable
                    do {
                        cellType = (short) SpriteRenderer.randomInt(6);
                        cellLevel = (short) (1 + SpriteRenderer.randomInt(4));
                    } while (cellCost(cellType, cellLevel) == 0);
                    unitPositions[i * 2] = (byte) cellType;
                    unitPositions[i * 2 + 1] = (byte) cellLevel;
                }
                unitHealth[i * 2] = (short) targets[i - readPairB(0)];
                unitHealth[i * 2 + 1] = values[i - readPairB(0)];
            }
        }
        // Counts the units before the mode 1 extras below are appended.
        animTick = unitHealth.length / 2;
        if (mode == 1) {
            // Mode 1 appends seven fixed units with ids 14 to 17 and 300 health each, all in
            // column 3 at rows 0, 1, 5, 6, 2, 3 and 4.
            unitPositions = insertBytes(unitPositions, new byte[]{3, 0, 3, 1, 3, 5, 3, 6, 3, 2, 3, 3, 3, 4}, unitPositions.length, 0, 2);
            activeSlots = spliceInts(activeSlots,
                    new int[]{activeSlots.length, activeSlots.length + 1, activeSlots.length + 2, activeSlots.length + 3, activeSlots.length + 4,
                    activeSlots.length + 5, activeSlots.length + 6}, activeSlots.length, 0, 1);
            unitHealth = spliceShorts(unitHealth, new short[]{14, 300, 14, 300, 14, 300, 14, 300, 15, 300, 16, 300, 17, 300}, unitHealth.length, 0, 2);
        } else {
            // Pair 0 of charBufD always stays (0, 0). Pairs 1 to 3 also stay (0, 0) when the
            // picked cell has zero cost.
            charBufD = new byte[8];
            for (int i = 1; i < 4; i++) {
                int x = 1 + SpriteRenderer.randomInt(4);
                int y = 1 + SpriteRenderer.randomInt(5);
                if (cellCost(x, y) != 0) {
                    charBufD[i * 2] = (byte) x;
                    charBufD[i * 2 + 1] = (byte) y;
                }
            }
        }
        // Holds one more entry than there are slots.
        unitFlags = new byte[activeSlots.length + 1];
    }

    private static void updateBoardTiles() {
        boardReady = true;
        blockGrid = buildMoveMask();
        byte startX = unitPositions[activeIndex * 2];
        byte startY = unitPositions[activeIndex * 2 + 1];
        floodDistances(blockGrid, startX, startY, startX, startY, true);
        int rawRange;
        // Range is half of stat field 4 plus the frame index, with a floor of 1. Field 4 = 7 and
        // frame index 0 give range 3, so distances up to 4 are kept.
        int range = (rawRange = (unitStats[unitHealth[activeIndex * 2] * recordStride + 4] >> 1) + getFrameIndex(activeIndex, 2)) < 1 ? 1 : rawRange;
        // keep reachable cells (positive) and attackable cells (negative) within range
        for (byte col = 0; col < blockGrid[0].length; col++) {
            for (byte row = 0; row < blockGrid.length; row++) {
                short unitAt = findUnitAt(currentLevel, row, col);
                // Positive distances mark reachable cells and are replaced by their move cost.
                // Negative distances mark occupied cells, which become 100 (attackable) only if
                // the occupant's id is not 14 and is below 18. Cells at -100 are left untouched,
                // and every other cell is cleared to 0.
                if (blockGrid[row][col] > 0 && blockGrid[row][col] <= range + 1) {
                    blockGrid[row][col] = cellCost(row, col);
                } else if (blockGrid[row][col] < 0 && blockGrid[row][col] >= -(range + 1) && unitHealth[unitAt % 110 * 2] != 14
                        && unitHealth[unitAt % 110 * 2] < 18) {
                    blockGrid[row][col] = 100;
                } else if (blockGrid[row][col] != -100) {
                    blockGrid[row][col] = 0;
                }
            }
        }
    }

    // moves value one cellSize step toward target, snapping when close
    private static int approach(int value, int target) {
        // With cellSize 8, going from 0 to 20 yields 8, 16, then 20.
        if (Math.abs(value - target) > cellSize) {
            return value + (value > target ? -cellSize : cellSize);
        }
        return target;
    }

    private static void renderScreen() {
        // Negative states are full-screen splash and dialog states that draw no map.
        if (state >= 0 && dirty) {
            drawMapTiles();
        }
        switch (state) {
            case -2:
                drawSplash();
                return;
            case -1:
                drawDialogBox();
                return;
            case 0:
                drawGame(backGraphics);
                return;
            case 1:
                turnPage();
                drawCursor();
                return;
            case 2:
            case 18:
            case 24:
                drawList(backGraphics, state == 2 ? 377 : state == 18 ? 330 : 355, cellInfo, animCounts, (byte) 4);
                return;
            case 4:
                {
                    if (moveSelection(2, (byte[]) null)) {
                        dirty = true;
                    }
                    // moveSelection setting dirty is the only thing that triggers a redraw, so
                    // this screen costs nothing while idle.
                    if (!dirty) {
                        return;
                    }
                    drawMapTiles();
                    drawStatusBar(backGraphics, 353, 0, 333);
                    drawBubbleLabel(backGraphics, (short) 13, (short) -1, 0, 0);
                    drawTileSprite(backGraphics, 352, inputBuffer, 2, 0);
                    if (dataBlock != null) {
                        drawTile(backGraphics, dataBlock, inputBuffer, 3, 0);
                    }
                    drawTileSprite(backGraphics, 382, inputBuffer, 4, 0);
                    // Picks sprite 384, 385 or 386, capped at 386 from currentPlayer 15 upward.
                    drawTileSprite(backGraphics, 384 + (currentPlayer / 5 < 3 ? currentPlayer / 5 : 2), inputBuffer, 5, 0);
                    if (menuIndex2 == 0) {
                        drawTileSprite(backGraphics, 387, inputBuffer, 6, 0);
                        drawTile(backGraphics, toDigits(elapsed), inputBuffer, 7, 0);
                        drawTileSprite(backGraphics, 381, inputBuffer, 8, 0);
                        drawTile(backGraphics, toDigits(energy), inputBuffer, 9, 0);
                        drawTileSprite(backGraphics, 375, inputBuffer, 10, 0);
                        drawTile(backGraphics, toDigits(currentPlayer), inputBuffer, 11, 0);
                        drawTileSprite(backGraphics, 388, inputBuffer, 12, 0);
                        drawTile(backGraphics, buildSequence(entityData[2] & 0x1f, getItemSlots(0)), inputBuffer, 13, 0);
                    } else {
                        drawTileSprite(backGraphics, 389, inputBuffer, 6, 0);
                        drawTile(backGraphics, buildSequence(gfxA, getAttackBonus()), inputBuffer, 7, 0);
                        drawTileSprite(backGraphics, 390, inputBuffer, 8, 0);
                        drawTile(backGraphics, buildSequence(armorLevel, getArmorBonus()), inputBuffer, 9, 0);
                        drawTileSprite(backGraphics, 391, inputBuffer, 10, 0);
                        drawTile(backGraphics, buildSequence(agilityLevel, getSpeedBonus()), inputBuffer, 11, 0);
                        drawTileSprite(backGraphics, 392, inputBuffer, 12, 0);
                        drawTile(backGraphics, buildSequence(bombCount, getMagicBonus()), inputBuffer, 13, 0);
                    }
                    // The panel's inner height is split into two pages, and menuIndex2 selects
                    // which one. Box rows 2 to 11 with tileHeight 8 give 32 px, so the thumb sits
                    // at y 24 or 56.
                    int itemHeight = (layoutData[3] - layoutData[1] - 1) * tileHeight / 2;
                    drawScrollbar(backGraphics, (layoutData[1] + 1) * tileHeight + menuIndex2 * itemHeight, itemHeight, layoutData[0] * tileWidth);
                    dirty = false;
                    return;
                }
            case 6:
                renderScene(backGraphics);
                return;
            case 7:
            case 11:
                // With nothing dirty and no command pending, nothing is redrawn.
                if (!dirty && pendingCommand == 0) {
                    break;
                }
                drawMapTiles();
                drawStatusBar(backGraphics, 380, 0, 0);
                drawTileSprite(backGraphics, 336, detailData, 0, 0);
                // Centres the cursor on record 0's first and third fields, then shifts it 2 tiles.
                cursorX2 = (getRecordFirst(detailData, 0) + getRecordThird(detailData, 0) + 1) / 2 + 2;
                cursorY2 = getRecordFourth(detailData, 0);
                drawCursor();
                if (busy) {
                    frameCounter = drawScrollList(backGraphics, flagBytes, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 1), 5, true);
                } else {
                    frameCounter = drawScrollList(backGraphics, SpriteRenderer.glyphData, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 1), 5, true);
                }
                dirty = false;
                pendingCommand = 0;
                return;
            case 8:
                drawStatusBar(backGraphics, 327, 0, 331);
                frameCounter = drawScrollList(backGraphics, flagBytes, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 1), 5, true);
                return;
            case 9:
                if (dirty) {
                    // The status bar goes straight to the canvas before the idle check, so it is
                    // drawn even when the rest is skipped.
                    drawStatusBar(canvasGraphics, 326, 0, 331);
                }
                if (!dirty && pendingCommand == 0) {
                    break;
                }
                drawMapTiles();
                frameCounter = drawScrollList(backGraphics, SpriteRenderer.glyphData, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 1), 0, true);
                dirty = false;
                pendingCommand = 0;
                return;
            case 10:
                updateOptionsPanel();
                drawMapTiles();
                drawCursor();
                return;
            case 12:
                drawLevelSelect(backGraphics);
                return;
            case 13:
                {
                    moveSelection(detailData.length / 4, detailData);
                    if (dirty) {
                        drawTileSprite(canvasGraphics, 364, detailData, 0, 0);
                        drawTileSprite(canvasGraphics, 356, detailData, 1, 0);
                        drawTileSprite(canvasGraphics, 357, detailData, 2, 0);
                        dirty = false;
                    }
                    drawMapTiles();
                    drawCursors();
                    drawStatusIcons(backGraphics, 0, 331);
                    drawCursor();
                    return;
                }
            case 14:
                updateMenu();
                return;
            case 15:
                {
                    moveSelection(detailData.length / 4, detailData);
                    if (dirty) {
                        drawTileSprite(canvasGraphics, 369, detailData, 0, 0);
                        drawTileSprite(canvasGraphics, 370, detailData, 1, 0);
                        drawTileSprite(canvasGraphics, 330, detailData, 2, 0);
                        drawTileSprite(canvasGraphics, 376, detailData, 3, 0);
                        drawTileSprite(canvasGraphics, 372, detailData, 4, 0);
                        drawTileSprite(canvasGraphics, 371, detailData, 5, 0);
                        drawTileSprite(canvasGraphics, 334, detailData, 6, 0);
                        dirty = false;
                    }
                    drawMapTiles();
                    drawCursors();
                    drawCursor();
                    return;
                }
            case 16:
                {
                    if (dirty) {
                        drawStatusBar(canvasGraphics, 364, 0, 333);
                        drawBubbleLabel(canvasGraphics, resultB, resultC, 0, 0);
                        drawTileSprite(canvasGraphics, resultD, inputBuffer, 2, 0);
                    }
                    drawMapTiles();
                    if (dirty) {
                        dirty = false;
                        // After the first full draw, the clip moves to altClipRect, which excludes
                        // the top 8 pixel rows.
                        activeClip = altClipRect;
                    }
                    int[] bounds = getTileBoundsDefault(inputBuffer, 3);
                    if (modeFlag != 17 && modeFlag != 6) {
                        frameCounter = drawScrollList(backGraphics, flagBytes, altSpriteTable, frameCounter, bounds, 0, true);
                        return;
                    }
                    frameCounter = drawScrollList(backGraphics, SpriteRenderer.glyphData, bufferShorts, frameCounter, bounds, 0, true);
                    // Draws the overlay list with the same frameCounter and without storing the
                    // result, so only the first list advances.
                    drawScrollList(backGraphics, flagBytes, altSpriteTable, frameCounter, bounds, 2, false);
                    return;
                }
            case 17:
                drawList(backGraphics, 376, cellInfo, unitStats, recordStride);
                return;
            case 19:
                {
                    moveSelection(detailData.length / 4, detailData);
                    drawTileSprite(backGraphics, modeFlag == 17 ? 368 : 364, detailData, 0, 0);
                    drawTileSprite(backGraphics, modeFlag == 17 ? 367 : 365, detailData, 1, 0);
                    drawTileSprite(backGraphics, modeFlag == 24 ? 333 : 366, detailData, 2, 0);
                    drawCursors();
                    drawCursor();
                    return;
                }
            case 20:
                {
                    moveSelection(detailData.length / 4, detailData);
                    if (dirty) {
                        drawTileSprite(canvasGraphics, 373, detailData, 0, 0);
                        drawTileSprite(canvasGraphics, 323, detailData, 1, 0);
                        drawTileSprite(canvasGraphics, 374, detailData, 2, 0);
                        dirty = false;
                    }
                    drawMapTiles();
                    drawCursors();
                    drawStatusIcons(backGraphics, 0, 328);
                    drawCursor();
                    return;
                }
            case 21:
                drawStatusBar(backGraphics, 372, 0, 333);
                frameCounter = drawScrollList(backGraphics, flagBytes, altSpriteTable, frameCounter, getTileBoundsDefault(inputBuffer, 1), 0, true);
                return;
            case 22:
                if (dirty) {
                    SpriteRenderer.setClipRect(backGraphics, clipRect);
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, 128, 160);
                    drawMapTiles();
                    drawStatusBar(backGraphics, 380, 0, 0);
                    drawTileSprite(backGraphics, 341, detailData, 0, 0);
                    drawTileSprite(backGraphics, 342, detailData, 1, 0);
                }
                if (dirty || pendingCommand != 0) {
                    switch (pendingCommand) {
                        case 2:
                        case 5:
                            // Commands 2 and 5 toggle between the two entries.
                            menuIndex2 = menuIndex2 == 0 ? 1 : 0;
                            break;
                        default:
                            break;
                    }
                }
                cursorX2 = (getRecordFirst(detailData, menuIndex2) + getRecordThird(detailData, menuIndex2) + 1) / 2 + 3;
                cursorY2 = getRecordFourth(detailData, menuIndex2);
                drawCursor();
                frameCounter = drawScrollList(backGraphics, SpriteRenderer.glyphData, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 1), 5, true);
                pendingCommand = 0;
                return;
            case 23:
                {
                    moveSelection(detailData.length / 4, detailData);
                    if (dirty) {
                        drawStatusBar(backGraphics, 338, 338, 0);
                        drawTileSprite(backGraphics, 383, inputBuffer, 2, 0);
                        drawTileSprite(backGraphics, 389, inputBuffer, 3, 0);
                        drawTileSprite(backGraphics, 390, inputBuffer, 4, 0);
                        drawTileSprite(backGraphics, 391, inputBuffer, 5, 0);
                        drawTileSprite(backGraphics, 392, inputBuffer, 6, 0);
                        drawTile(backGraphics, buildSequence(gfxA, getAttackBonus()), detailData, 0, 0);
                        drawTile(backGraphics, buildSequence(armorLevel, getArmorBonus()), detailData, 1, 0);
                        drawTile(backGraphics, buildSequence(agilityLevel, getSpeedBonus()), detailData, 2, 0);
                        drawTile(backGraphics, buildSequence(bombCount, getMagicBonus()), detailData, 3, 0);
                    }
                    // A startTime of 0 means no timer is running. Once 500 ms have passed, the
                    // game returns to state 0. Every fifth player value after checkpointC also
                    // merges entry 30 and queues script 222.
                    if (startTime != 0L && System.currentTimeMillis() - startTime > 500L) {
                        if (currentPlayer != checkpointC && checkpointC > -1 && (currentPlayer - checkpointC) % 5 == 0) {
                            mergeEntries(0, 30, 1);
                            queueScript(222, (short) 0, 3);
                        }
                        nextState = 0;
                    }
                    drawCursor();
                    return;
                }
            case 25:
            case 26:
                if (dirty) {
                    SpriteRenderer.drawAnimation(canvasGraphics, state == 25 ? 608 : 607, 0, getRecordSecond(inputBuffer, 0) * 8, 0, activeClip);
                    drawStatusIcons(canvasGraphics, 0, 378);
                    dirty = false;
                }
                drawMapTiles();
                if (flagBytes != null) {
                    frameCounter = drawScrollList(backGraphics, flagBytes, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 0), 5, true);
                } else {
                    frameCounter = drawScrollList(backGraphics, SpriteRenderer.glyphData, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 0), 5, true);
                }
                pendingCommand = 0;
                break;
            default:
                break;
        }
    }

    private static void drawCursors() {
        for (int i = 0; i < 3; i++) {
            // Three cursor sprites go on consecutive tiles in the bottom tile row of the
            // 160-pixel-high screen.
            drawSprite(backGraphics, (short) 2, (short) 3, (cursorX2 + i) * tileWidth - SpriteRenderer.frameBounds[1790] + hudHeight, 160 - tileHeight);
        }
    }

    // splits a non-negative number into its decimal digits, most significant first
    private static byte[] toDigits(int value) {
        // Only 7 digits fit, so values of 10,000,000 or more overrun this buffer.
        byte[] digits = new byte[7];
        int count = 0;
        for (int place = 1; place <= value; place *= 10) {
            digits[count++] = (byte) (value % (place * 10) / place);
        }
        // 0 gives {0} and 305 gives {3,0,5}. A negative value skips the loop and gives an empty
        // array.
        byte[] result = new byte[value == 0 ? 1 : count];
        for (int index = 0; index < count; index++) {
            result[index] = digits[count - index - 1];
        }
        return result;
    }
}
