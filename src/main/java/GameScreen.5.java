import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
    public static boolean boardReady = true;
    public static boolean paused = false;
    public static boolean fastMode = false;
    public static byte cellTypeOpen = 1;
    public static byte cellTypeWall = 2;
    public static byte baseMode = 0;
    public static short state = -2;
    public static short nextState = -100;
    public static short cursorIndex = -100;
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
    private static int frameDelay = 100;
    private static boolean busy2 = false;
    private static boolean hasKey = false;
    private static boolean dirty3 = false;
    private static boolean animating = false;
    private static boolean firstFrame = true;
    private static int activeIndex2 = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int cellSize = 8;
    private static int lastViewOffsetX = 0;
    private static int lastViewOffsetY = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int extraHeight = 8;
    public static short[][] menuLabels = null;
    public static short[][] baseTileGrid = cellMatrix;
    private static int[] columnIndex2 = new int[viewCols];
    public static short categoryId = 12;
    public static byte difficulty = 0;
    public static byte[][] terrainGrid = new byte[17][17];
    public static byte[][] blockGrid = new byte[17][17];
    public static Graphics canvasGraphics;
    public static long startTime = 0;
    public static boolean actionLocked = false;
    public static boolean actionPending = false;
    public static int money = 0;
    public static int elapsed = 0;
    public static int energy = 100;
    public static int currentLevel2 = 1;
    public static int highlightedIndex = -1;
    public static int[] activeIds = null;
    public static int[] bubbleIds = null;
    public static int[] damageTable = null;
    public static int[] extraOffsets = null;
    public static short[] entityData;
    public static byte recordStride = 6;
    public static short[] unitStats;
    public static int[] activeSlots;
    public static short[] unitHealth;
    public static byte[] unitPositions;
    public static byte[] unitFlags;
    public static byte[] charBufD;
    public static int cursorX2 = 0;
    public static int cursorY2 = 0;
    private static byte[] saveData = null;
    public static int pathIndex2 = 0;
    public static boolean hudDirty = false;
    public static int bestScore = 0;
    public static int firstUnitIndex = 38;
    public static int[] menuX = null;
    public static int[] menuY = null;
    public static int[] jitterX = null;
    public static int[] jitterDir = null;
    public static int animTick = 0;
    public static int aiStage = 0;
    public static boolean firstFrame2 = true;
    public static int[] highlightIndices = null;
    public static boolean fightWon = false;
    public static int hitIndex = -1;

    private static void updateSelection() {
        int unit = bubbleIds[currentLevel];
        if (!actionLocked) {
            if (unit != 0) {
                int slots;
                if ((slots = getItemSlots(unit) * 2) != 0) {
                    pathData = findPath(terrainGrid, blockGrid, getItemType(unit), getItemLevel(unit), getItemType(0), getItemLevel(0));
                    // Path bytes are x,y pairs, so slots is a byte count. The path is accepted
                    // when it fits the budget or the budget exceeds 19, then cut to the budget.
                    // Example: 3 slots allow 6 bytes, three tiles.
                    if (pathData != null && (slots >= pathData.length || slots > 19)) {
                        highlightIndices = new int[] {getItemType(unit), getItemLevel(unit), 2};
                        if (pathData.length > slots) {
                            pathData = resizeBytes(pathData, slots);
                        }
                        actionLocked = true;
                        return;
                    }
                    pathData = null;
                    pickNextUnit();
                }
                else {
                    pathData = null;
                    pickNextUnit();
                }
            }
            return;
        }
        // Movement only advances while the walker lies inside the 128x160 view.
        if (offsetX - scrollX < 0 || offsetX - scrollX > 128 || offsetY - scrollY < 0 || offsetY - scrollY > 160) {
            return;
        }
        if (pathData != null) {
            // Stop when every pair is consumed or the steps taken (bestScore) reach the unit's
            // allowance.
            if (pathIndex2 > pathData.length - 2 || getItemSlots(unit) <= bestScore) {
                // Unit 0 with path left over replans from its current tile to the same
                // destination.
                if (pathIndex2 <= pathData.length - 2 && unit == 0) {
                    pathData = findPath(terrainGrid, blockGrid, (byte)(offsetX / 16), (byte)(offsetY / 16), pathData[pathData.length - 2], pathData[pathData.length - 1]);
                }
                else {
                    pathData = null;
                    checkpointY = -1;
                    checkpointX = -1;
                }
                pathIndex2 = 0;
                actionLocked = false;
                if (currentLevel == 0) {
                    if (getItemSlots(unit) <= bestScore) {
                        SpriteRenderer.animStates[0] = 0;
                    }
                    else {
                        SpriteRenderer.animStates[0] = (short)((SpriteRenderer.animStates[0] & 7) - 2);
                    }
                }
                hudDirty = true;
                // Leaving an edge wraps the walker to the opposite side and queues the
                // neighbouring area in cursorIndex: ±1 horizontally, ±4 vertically.
                if ((offsetX + scrollX) / 16 <= 0) {
                    if (categoryId == 8) {
                        queueScript(312, (short)0, 3);
                    }
                    else {
                        offsetX = (short)((terrainGrid.length - 2) * 16);
                        cursorIndex = (short)(categoryId - 1);
                    }
                }
                else if (scrollX == lastViewOffsetX && offsetX >= (terrainGrid.length - 1) * 16) {
                    offsetX = 16;
                    cursorIndex = (short)(categoryId + 1);
                }
                else if ((offsetY + scrollY) / 16 <= 0) {
                    offsetY = (short)((terrainGrid[0].length - 2) * 16);
                    cursorIndex = (short)(categoryId - 4);
                }
                else if (scrollY == lastViewOffsetY && offsetY >= (terrainGrid[0].length - 1) * 16) {
                    offsetY = 16;
                    cursorIndex = (short)(categoryId + 4);
                }
                // low 5 bits: tile column, next 5 bits: tile row, upper bits: area id
                entityData[unit * 4 + 1] = (short)(offsetX / 16 | offsetY / 16 << 5 | entityData[unit * 4 + 1] >> 10 << 10);
                // -100 means no area change is pending.
                if (cursorIndex == -100) {
                    highlightIndices = new int[] {getItemType(unit), getItemLevel(unit), 1};
                }
                cursorX2 = (offsetX - scrollX) / 16;
                cursorY2 = (offsetY - scrollY) / 16;
                blockGrid = computeReachable(terrainGrid);
                computeSortKeysA();
                if (unit != 0) {
                    pickNextUnit();
                }
                if (unit == 0 && getItemSlots(unit) <= bestScore) {
                    aiStage = 1;
                }
                return;
            }
            int blocked = 0;
            for (int j = 0; j <= activeIds.length - 1; j++) {
                int other;

                if ((other = activeIds[j]) != -1 && other != unit && pathData[pathIndex2] == getItemType(other) && pathData[pathIndex2 + 1] == getItemLevel(other)) {
                    // Two non-zero units never block each other; only encounters involving unit 0
                    // stop the walk.
                    if (unit != 0 && other != 0) {
                        continue;
                    }
                    blocked = 1;
                    currentLevel2 = ((unit != 0) ? unit : other);
                    break;
                }
            }
            // keep walking unless the next tile is of class 3 or another unit stands on it
            if (saveData[toUnsigned(terrainGrid[pathData[pathIndex2]][pathData[pathIndex2 + 1]])] != 3 && blocked == 0) {
                // Facing is chosen only at the start of a path, and only when aligned to the
                // 16-pixel grid.
                if (pathIndex2 == 0 && offsetX % 16 == 0 && offsetY % 16 == 0) {
                    if (currentLevel == 0) {
                        if (offsetY < pathData[pathIndex2 + 1] * 16) {
                            SpriteRenderer.animStates[currentLevel] = 2;
                        }
                        else if (offsetY > pathData[pathIndex2 + 1] * 16) {
                            SpriteRenderer.animStates[currentLevel] = 3;
                        }
                        else if (offsetX <= pathData[pathIndex2] * 16) {
                            if (offsetX < pathData[pathIndex2] * 16) {
                                SpriteRenderer.animStates[currentLevel] = 7;
                            }
                        }
                        else {
                            SpriteRenderer.animStates[currentLevel] = 6;
                        }
                    }
                    else {
                        SpriteRenderer.animStates[currentLevel] = 1;
                    }
                }
                int prevOffsetY = offsetY;
                offsetX = approach(offsetX, pathData[pathIndex2] * 16);
                offsetY = approach(offsetY, pathData[pathIndex2 + 1] * 16);
                // Advance to the next pair only once both coordinates land exactly on the tile.
                if (offsetX == pathData[pathIndex2] * 16 && offsetY == pathData[pathIndex2 + 1] * 16) {
                    // Sort keys are refreshed only after a step that moved upward.
                    if (prevOffsetY > pathData[pathIndex2 + 1] * 16) {
                        computeSortKeysA();
                    }
                    pathIndex2 += 2;
                    // bestScore counts tiles walked and is compared with getItemSlots above.
                    ++bestScore;
                    if (pathIndex2 <= pathData.length - 2) {
                        if (currentLevel == 0) {
                            if (pathData[pathIndex2 + 1] > pathData[pathIndex2 - 1]) {
                                SpriteRenderer.animStates[currentLevel] = 2;
                            }
                            else if (pathData[pathIndex2 + 1] < pathData[pathIndex2 - 1]) {
                                SpriteRenderer.animStates[currentLevel] = 3;
                            }
                            else if (pathData[pathIndex2] < pathData[pathIndex2 - 2]) {
                                SpriteRenderer.animStates[currentLevel] = 6;
                            }
                            else if (pathData[pathIndex2] > pathData[pathIndex2 - 2]) {
                                SpriteRenderer.animStates[currentLevel] = 7;
                            }
                        }
                        else {
                            SpriteRenderer.animStates[currentLevel] = 1;
                        }
                    }
                }
                return;
            }
            pathIndex2 = 0;
            pathData = null;
            // This writes categoryId as the area field instead of keeping the stored one.
            entityData[unit * 4 + 1] = (short)(offsetX / 16 | offsetY / 16 << 5 | categoryId << 10);
            SpriteRenderer.animStates[0] = 0;
            highlightIndices = new int[] {getItemType(unit), getItemLevel(unit), 1};
            actionLocked = false;
            ++bestScore;
            cursorX2 = (offsetX - scrollX) / 16;
            cursorY2 = (offsetY - scrollY) / 16;
            checkpointY = -1;
            checkpointX = -1;
            // blocked == 0 means the walk ended on a class-3 tile rather than against another
            // unit.
            if (blocked == 0) {
                currentLevel2 = (short)(firstUnitIndex + SpriteRenderer.randomInt(entityData.length / 4 - 1 - firstUnitIndex));
                if (SpriteRenderer.randomInt(3) == 1 && indexOf(currentLevel2, activeIds) == -1) {
                    if (getItemSlots(currentLevel2) > 0) {
                        queueScript(310, (short)0, 3);
                        highlightedIndex = (short)(entityData[currentLevel2 * 4 + 2] >> 5);
                        return;
                    }
                }
                // Difficulty 1 always uses script 298; otherwise one of 296 onward is picked at
                // random.
                queueScript((short)((difficulty == 1) ? 298 : (296 + SpriteRenderer.randomInt(3))), (short)0, 3);
                return;
            }
            if (getItemSlots(currentLevel2) != 0 && entityData[currentLevel2 * 4 + 3] == -1) {
                queueScript(310, (short)0, 3);
            }
            highlightedIndex = (short)(entityData[currentLevel2 * 4 + 2] >> 5);
        }
    }

    private static void flagNeighbourTiles() {
        for (int id = firstUnitIndex; id < entityData.length / 4; ++id) {
            // The area field keeps its sign through >> 10, so entities with area -categoryId are
            // candidates to enter the current area.
            if (categoryId > 0 && entityData[id * 4 + 1] >> 10 == -categoryId && SpriteRenderer.randomInt(4) == 1) {
                int found = 0;
                for (int other = firstUnitIndex; other < entityData.length / 4; ++other) {
                    if (entityData[other * 4 + 1] >> 10 == categoryId && getItemType((short)id) == getItemType((short)other) && getItemLevel((short)id) == getItemLevel((short)other)) {
                        found = 1;
                        break;
                    }
                }
                // Placement is refused when another entity of this area shares the tile or the
                // tile lies within two cells of the border.
                if (found == 0 && getItemType((short)id) > 1 && getItemType((short)id) < terrainGrid.length - 2 && getItemLevel((short)id) > 1 && getItemLevel((short)id) < terrainGrid[0].length - 2) {
                    // The low 10 position bits are kept and only the area field is replaced.
                    entityData[id * 4 + 1] = (short)(entityData[id * 4 + 1] & 0x3FF | categoryId << 10);
                }
            }
        }
    }

    private static void animateMovingUnits() {
        if (damageTable == null) {
            return;
        }
        // damageTable holds entity ids; extraOffsets holds a pixel x,y pair for each slot, and
        // animStates for slot idx sits at length - 2 - idx.
        for (int idx = 0; idx < damageTable.length; ++idx) {
            int entity = damageTable[idx];
            int tx = extraOffsets[idx * 2];
            int ty = extraOffsets[idx * 2 + 1];
            switch (entityData[entity * 4 + 3]) {
                case 96: {
                    int baseX = -scrollX + getItemType(entity) * tileWidth;
                    int baseY = -scrollY + extraHeight + (getItemLevel(entity) + 1) * tileHeight;
                    // Once the particle falls below its base it restarts up to 35 pixels above it
                    // with a new sway offset.
                    if (baseY < ty) {
                        jitterX[idx] = SpriteRenderer.randomInt(1 * tileWidth);
                        extraOffsets[idx * 2] = baseX + jitterX[idx];
                        extraOffsets[idx * 2 + 1] = baseY - 15 - SpriteRenderer.randomInt(20);
                        jitterDir[idx] = 1 + SpriteRenderer.randomInt(2);
                        break;
                    }
                    // Sway reverses once it drifts more than 5 pixels from its anchor.
                    if (Math.abs(extraOffsets[idx * 2] - baseX - jitterX[idx]) > 5) {
                        jitterDir[idx] = -jitterDir[idx];
                    }
                    extraOffsets[idx * 2] += jitterDir[idx];
                    ++extraOffsets[idx * 2 + 1];
                    break;
                }
                case 106:
                case 107:
                case 45: {
                    if ((SpriteRenderer.animStates[SpriteRenderer.animStates.length - 2 - idx] & 0x7) == 2 || (SpriteRenderer.animStates[SpriteRenderer.animStates.length - 2 - idx] & 0x7) == 5) {
                        // Each frame covers 1/15 of the tile distance; the -1 check below keeps
                        // unset targets from being used.
                        int dx = (menuX[idx] - getItemType(entity)) * tileWidth / 15;
                        int dy = (menuY[idx] - getItemLevel(entity)) * tileHeight / 15;
                        if (menuX[idx] == -1 || menuY[idx] == -1) {
                            break;
                        }
                        extraOffsets[idx * 2] += dx;
                        extraOffsets[idx * 2 + 1] += dy;
                        // Snap to the target once both axes are within one step of it.
                        if (Math.abs(extraOffsets[idx * 2] - menuX[idx] * tileWidth) > Math.abs(dx) || Math.abs(extraOffsets[idx * 2 + 1] - menuY[idx] * tileHeight) > Math.abs(dy)) {
                            break;
                        }
                        entityData[entity * 4 + 1] = (short)(menuX[idx] | menuY[idx] << 5 | entityData[entity * 4 + 1] >> 10 << 10);
                        extraOffsets[idx * 2] = menuX[idx] * tileWidth;
                        extraOffsets[idx * 2 + 1] = menuY[idx] * tileHeight;
                        SpriteRenderer.animStates[SpriteRenderer.animStates.length - 2 - idx] = 3;
                        menuX[idx] = (menuY[idx] = -1);
                        break;
                    }
                    else {
                        // Reacts only while the player is moving within two tiles and this slot is
                        // idle.
                        if (!actionLocked || Math.abs(offsetX - tx) >= 2 * tileWidth || Math.abs(offsetY - ty) >= 2 * tileHeight || (SpriteRenderer.animStates[SpriteRenderer.animStates.length - 2 - idx] & 0x7) != 0) {
                            break;
                        }
                        for (int other = 0; other < damageTable.length; ++other) {
                            // The target becomes the last other slot with state below -1 at a
                            // different position, converted from pixels to tiles.
                            if (entityData[damageTable[other] * 4 + 3] < -1 && (extraOffsets[other * 2] != extraOffsets[idx * 2] || extraOffsets[other * 2 + 1] != extraOffsets[idx * 2 + 1])) {
                                menuX[idx] = extraOffsets[other * 2] / 16;
                                menuY[idx] = extraOffsets[other * 2 + 1] / 16;
                            }
                        }
                        if (getItemLevel(entity) < menuY[idx]) {
                            SpriteRenderer.animStates[SpriteRenderer.animStates.length - 2 - idx] = 4;
                            break;
                        }
                        SpriteRenderer.animStates[SpriteRenderer.animStates.length - 2 - idx] = 1;
                        break;
                    }
                }
                default:
                    break;
            }
        }
    }

    private static void handleUnitAction() {
        if (pathData != null) {
            short foundIndex;
            // Only a raw index (below 100) that is not the mover itself triggers an attack; the
            // mover then stops on the tile before the target when the path has more than one step.
            if (pathIndex2 == pathData.length - 2 && (foundIndex = findUnitAt(currentLevel, pathData[pathIndex2], pathData[pathIndex2 + 1])) < 100 && foundIndex != activeIndex) {
                actionLocked = false;
                boardReady = true;
                if (pathData.length > 2) {
                    unitPositions[activeIndex * 2] = pathData[pathData.length - 4];
                    unitPositions[activeIndex * 2 + 1] = pathData[pathData.length - 3];
                }
                pathIndex2 = 0;
                pathData = null;
                attackUnit(activeIndex, foundIndex, hasFlagA(unitHealth[foundIndex * 2]) ? 3 : 0);
            }
            else if (pathIndex2 > pathData.length - 2) {
                actionLocked = false;
                unitPositions[activeIndex * 2] = pathData[pathData.length - 2];
                unitPositions[activeIndex * 2 + 1] = pathData[pathData.length - 1];
                pathIndex2 = 0;
                pathData = null;
                advanceUnit();
            }
            else {
                cursorX = approach(cursorX, getColumnX(pathData[pathIndex2], pathData[pathIndex2 + 1]));
                cursorY = approach(cursorY, getRowY(pathData[pathIndex2 + 1]));
                if (cursorX == getColumnX(pathData[pathIndex2], pathData[pathIndex2 + 1]) && cursorY == getRowY(pathData[pathIndex2 + 1])) {
                    pathIndex2 += 2;
                }
            }
        }
        else if (!busy2 && !animating && !hasKey && frameDelay == 100) {
            if (!firstFrame2 && unitHealth[activeIndex * 2 + 1] > 0 && (SpriteRenderer.animStates[activeIndex] & 0x7) == 0 && (currentLevel == currentLevel2 || unitHealth[activeIndex * 2] == 2)) {
                if (!fightWon && currentLevel == currentLevel2 && firstFrame && unitHealth[readPairB(0) * 2] >= 8 && unitHealth[readPairB(0) * 2] <= 9 && SpriteRenderer.randomInt(10) < ((currentLevel2 == 1) ? 7 : 5)) {
                    short picked = pickTargetIndex();
                    int[] choices = {3, 4, 5, hasFlagA(unitHealth[picked * 2]) ? 5 : 15};
                    activeIndex2 = choices[SpriteRenderer.randomInt(choices.length - 1)];
                    cursorX2 = unitPositions[picked * 2];
                    cursorY2 = unitPositions[picked * 2 + 1];
                    hasKey = true;
                    firstFrame = false;
                    dirty3 = false;
                    pathData = null;
                    actionLocked = false;
                    hitIndex = -1;
                    return;
                }
                if (currentLevel == currentLevel2 && unitHealth[unitHealth.length - 2] == 17 && unitHealth[unitHealth.length - 1] > 0) {
                    int clear = 1;
                    for (short u = readPairB(0); u < unitHealth.length / 2; ++u) {
                        if (unitHealth[u * 2 + 1] > 0 && hasFlagA(unitHealth[u * 2])) {
                            clear = 0;
                        }
                    }
                    if (clear != 0) {
                        unitHealth[unitHealth.length - 6] = 18;
                        unitHealth[unitHealth.length - 3] = 0;
                        unitHealth[unitHealth.length - 2] = 19;
                        return;
                    }
                }
                short selected;
                if (hasFlagA(selected = unitHealth[activeIndex * 2])) {
                    frameDelay = pickTargetIndex();
                    busy2 = true;
                    SpriteRenderer.animStates[activeIndex] = 2;
                    return;
                }
                actionPending = true;
                computePaths();
                if (pathData != null) {
                    // Reach is half of stat slot 4 plus a frame bonus, at least 1 step; each step
                    // takes two bytes. Example: stat 6, bonus 1 gives 4 steps, 8 bytes.
                    int steps = (unitStats[selected * recordStride + 4] >> 1) + getFrameIndex(activeIndex, 2);
                    int needed = 2 * ((steps < 1) ? 1 : steps);
                    if (needed < pathData.length) {
                        pathData = resizeBytes(pathData, needed);
                    }
                    // The unit walks if the path is at most two steps or one of its last two tiles
                    // is free; otherwise it ends its turn in place.
                    if (pathData.length <= 4 || (pathData.length > 4 && (findUnitAt(currentLevel, pathData[pathData.length - 2], pathData[pathData.length - 1]) == 100 || findUnitAt(currentLevel, pathData[pathData.length - 4], pathData[pathData.length - 3]) == 100))) {
                        actionLocked = true;
                        boardReady = false;
                        return;
                    }
                }
                advanceUnit();
            }
            // The very first idle pass does nothing but clear firstFrame2.
            firstFrame2 = false;
        }
    }

    private static short pickTargetIndex() {
        computePaths();
        if (pathData == null || pathData.length > 2) {
            pathData = null;
            short bestIdx = 100;
            short bestRank = 0;
            // readPairB(0) splits unit indices into two sides; side 0 searches the upper range,
            // the other side the lower range.
            for (short u = (currentLevel == 0) ? readPairB(0) : 0; u < ((currentLevel == 0) ? (unitPositions.length / 2) : readPairB(0)); ++u) {
                if (unitHealth[u * 2 + 1] > 0) {
                    if (hasFlagA(unitHealth[u * 2])) {
                        // A living unit with flag A wins at once; otherwise the highest remaining
                        // hp is chosen, and 100 is returned when none is alive.
                        return u;
                    }
                    if (bestRank < unitHealth[u * 2 + 1]) {
                        bestRank = (short)unitHealth[u * 2 + 1];
                        bestIdx = u;
                    }
                }
            }
            return bestIdx;
        }
        // A non-null path of a single pair names the target tile directly.
        return findUnitAt(currentLevel, (int)pathData[0], (int)pathData[1]);
    }

    private static void computePaths() {
        // 127 caps the search so any real path is shorter.
        short bestLen = 127;
        short bestUnit = -1;
        for (int u = (currentLevel == 0) ? readPairB(0) : 0; u < ((currentLevel == 0) ? (unitPositions.length / 2) : readPairB(0)); ++u) {
            short type = unitHealth[u * 2];
            if (unitHealth[u * 2 + 1] > 0 && type != 14 && type < 18) {
                blockGrid = buildMoveMask();
                if (hasFlagB(unitHealth[activeIndex * 2])) {
                    // On flag B, cells from one tile before to two tiles after the target are
                    // re-costed, clipped to the 6-wide board. Example: target column 5 covers
                    // columns 4 and 5.
                    for (byte bx = (byte)Math.max(unitPositions[u * 2] - 1, 0); bx < Math.min(6, unitPositions[u * 2] + 3); ++bx) {
                        for (byte by = (byte)Math.max(unitPositions[u * 2 + 1] - 1, 0); by < Math.min(6, unitPositions[u * 2 + 1] + 3); ++by) {
                            blockGrid[bx][by] = cellCost(bx, by);
                        }
                    }
                }
                pathData = findPath(null, blockGrid, unitPositions[activeIndex * 2], unitPositions[activeIndex * 2 + 1], unitPositions[u * 2], unitPositions[u * 2 + 1]);
                if (pathData != null && pathData.length / 2 < bestLen) {
                    bestLen = (short)(pathData.length / 2);
                    bestUnit = (short)u;
                }
            }
        }
        // The loop leaves pathData holding the last candidate's path, so the best target's path is
        // rebuilt here.
        if (bestUnit != -1) {
            blockGrid = buildMoveMask();
            if (hasFlagB(unitHealth[activeIndex * 2])) {
                for (byte bx = (byte)Math.max(0, unitPositions[bestUnit * 2] - 1); bx < Math.min(6, unitPositions[bestUnit * 2] + 3); ++bx) {
                    for (byte by = (byte)Math.max(0, unitPositions[bestUnit * 2 + 1] - 1); by < Math.min(6, unitPositions[bestUnit * 2 + 1] + 3); ++by) {
                        blockGrid[bx][by] = cellCost(bx, by);
                    }
                }
            }
            pathData = findPath(null, blockGrid, unitPositions[activeIndex * 2], unitPositions[activeIndex * 2 + 1], unitPositions[bestUnit * 2], unitPositions[bestUnit * 2 + 1]);
        }
        else {
            pathData = null;
        }
    }

    private static short findUnitAt(int owner, int x, int y) {
        for (short u = 0; u <= activeSlots.length - 1; ++u) {
            if (x == unitPositions[u * 2] && y == unitPositions[u * 2 + 1] && unitHealth[u * 2 + 1] > 0) {
                // units of the other side are reported offset by 110
                if (owner != -1 && (owner != 0 || u < readPairB(0)) && (owner != currentLevel2 || u >= readPairB(0))) {
                    return (short)(110 + u);
                }
                return u;
            }
        }
        return 100;
    }

    private static void attackUnit(int attacker, int target, int mode) {
        short attackerType = unitHealth[attacker * 2];
        short targetType = unitHealth[target * 2];
        if (getSpriteLevel(attackerType) == 0) {
            frameDelay = 100;
            return;
        }
        // Mode 2 halves attack and mode 3 halves defense; targets of type above 14 ignore the
        // attacker's level and use the magic bonus plus 2.
        int attack = (targetType > 14) ? (getMagicBonus() + 2) : ((getSpriteLevel(attackerType) + getFrameIndex(attacker, 0)) / ((mode == 2) ? 2 : 1));
        if (attacker < readPairB(0) && findEntry(29, 2) != -1 && SpriteRenderer.randomInt(100) < 20) {
            attack *= 2;
        }
        int defense = (getSpriteRank(targetType) + getFrameIndex(target, 1)) / ((mode == 3) ? 2 : 1);
        if (target < readPairB(0) && findEntry(32, 2) != -1 && SpriteRenderer.randomInt(100) < 20) {
            defense *= 2;
        }
        int count;
        // count is how many whole units the stack holds (hp / per-unit hp in stat slot 2); integer
        // maths throughout. Example: hp 30, stat 10, attack 4, defense 2 gives 3*4*22/16 = 16.
        // When defense exceeds 6*attack the result is negative and the clamp below still removes
        // 1.
        int damage = (count = unitHealth[attacker * 2 + 1] / unitStats[attackerType * recordStride + 2]) * attack * (6 * attack - defense) / (3 * attack + 2 * defense);
        unitHealth[target * 2 + 1] -= ((damage < 1) ? 1 : damage);
        if (mode == 0 || mode == 3) {
            // Modes 0 and 3 leave the target index in frameDelay; other modes restore 100, which
            // handleUnitAction requires before the next idle turn starts.
            frameDelay = target;
        }
        else {
            frameDelay = 100;
        }
        // Mode 1 leaves the attacker's animation and the facing bits untouched.
        if (mode != 1) {
            SpriteRenderer.animStates[attacker] = 2;
        }
        if (targetType < 14) {
            if (unitHealth[target * 2 + 1] > 0) {
                SpriteRenderer.animStates[target] = 3;
            }
            else {
                SpriteRenderer.animStates[target] = 4;
            }
        }
        if (mode != 1) {
            // Attacker and target get opposite facing bits (0x400 / 0x800), chosen by which one
            // stands further right.
            if (getColumnX(unitPositions[attacker * 2], unitPositions[attacker * 2 + 1]) > getColumnX(unitPositions[target * 2], unitPositions[target * 2 + 1])) {
                SpriteRenderer.animStates[attacker] = (short)(SpriteRenderer.animStates[attacker] | 0x400);
                if (targetType < 14) {
                    SpriteRenderer.animStates[target] = (short)(SpriteRenderer.animStates[target] | 0x800);
                }
            }
            else {
                SpriteRenderer.animStates[attacker] = (short)(SpriteRenderer.animStates[attacker] | 0x800);
                if (targetType < 14) {
                    SpriteRenderer.animStates[target] = (short)(SpriteRenderer.animStates[target] | 0x400);
                }
            }
        }
        hitIndex = target;
        if (targetType == 10) {
            SoundManager.queueTrack(6);
        }
        else {
            SoundManager.queueTrack(1);
        }
        if (mode != 1) {
            if (unitHealth[target * 2] == 10) {
                // (flags & 1) | ((flags >> 1 & 7) << 1) keeps bits 0-3, then bit pattern 0x60 is
                // set and every other bit is cleared.
                unitFlags[attacker] = (byte)((unitFlags[attacker] & 0x1) | ((unitFlags[attacker] >> 1 & 0x7) << 1) | 0x60);
            }
            if (unitHealth[attacker * 2] == 10) {
                unitFlags[target] = (byte)((unitFlags[target] & 0x1) | ((unitFlags[target] >> 1 & 0x7) << 1) | 0x60);
            }
        }
        // Killing a unit of type 15 or above zeroes the hp of the last three unit slots.
        if (unitHealth[hitIndex * 2 + 1] <= 0 && unitHealth[hitIndex * 2] >= 15) {
            for (int slot = 0; slot < 3; ++slot) {
                unitHealth[unitHealth.length - slot * 2 - 1] = 0;
            }
            charBufD = new byte[] {3, 2};
        }
        setTimeout(1000);
    }
}
