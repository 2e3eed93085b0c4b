import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    public static boolean dirty = true;
    public static boolean paused = false;
    public static boolean fastMode = false;
    public static byte cellTypeOpen = 1;
    public static byte cellTypeWall = 2;
    public static short state = -2;
    public static short nextState = -100;
    public static short[] bufferShorts = null;
    public static int cursor = 0;
    private static int currentLevel = 0;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int activeIndex = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int cellSize = 8;
    private static int lastViewOffsetX = 0;
    private static int lastViewOffsetY = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static short[][] cellMatrix = (short[][]) null;
    private static int viewCols = 127 / tileWidth + 3;
    private static int viewRows = 143 / tileHeight + 3;
    public static byte[][] terrainGrid = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static int blockWidth = 16;
    public static int blockHeight = 19;
    public static Image atlasImage;
    public static Graphics canvasGraphics;
    private static int pendingCommand = 0;
    public static long startTime = 0L;
    public static boolean actionLocked = false;
    public static boolean inMenu = false;
    public static int[] activeIds;
    public static byte[] unitData;
    public static byte[] entryTable;
    public static int[] activeSlots;
    public static short[] unitHealth;
    public static byte[] unitPositions;
    public static byte[] charBufD;
    public static int menuIndex2 = 0;
    public static int cursorX2 = 0;
    public static int cursorY2 = 0;
    private static byte[] terrainTypes = null;
    public static long lastKeyTime = 0L;
    public static boolean firstKeyPress = true;
    public static boolean hudVisible = false;

    private static short[] spliceShorts(short[] target, short[] insert, int offset, int removeCount, int itemSize) {
        int lenA = insert.length;
        short[] result = resizeShorts(target, target.length - itemSize * removeCount + lenA);
        System.arraycopy(insert, 0, result, offset, lenA);
        // The tail after the removed items moves to follow the insert. offset and the insert
        // length count elements, while removeCount counts items of itemSize. For example, with
        // length 10, a 2 element insert at offset 4 and one 2 element item removed, the length
        // stays 10 and elements 6 to 9 are copied to 6 to 9.
        System.arraycopy(target, offset + removeCount * itemSize, result, offset + lenA, target.length - (offset + removeCount * itemSize));
        return result;
    }

    private static int[] spliceInts(int[] target, int[] insert, int offset, int removeCount, int itemSize) {
        int lenA = insert.length;
        int[] result = resizeInts(target, target.length - itemSize * removeCount + lenA);
        System.arraycopy(insert, 0, result, offset, lenA);
        System.arraycopy(target, offset + removeCount * itemSize, result, offset + lenA, target.length - (offset + removeCount * itemSize));
        return result;
    }

    // Moves the (id, amount) pairs of one list into another, stacking equal ids up to a cap.
    private static boolean subinvMoveItem(int listId, int itemId, int itemIndex) {
        boolean moved = false;
        // The stack cap is 25 per attack bonus level plus one, up to 125. For example, a bonus of
        // 2 gives 75. The cap fits a signed byte.
        int maxAmount = getAttackBonus() > 4 ? 125 : 25 * (getAttackBonus() + 1);
        for (int src = 0; src < entryTable[itemId * 2 + 1]; src++) {
            // This is read again on every pass. The splice below can shift this list's start when
            // it comes after the target list.
            short srcStart = toUnsigned(entryTable[itemId * 2]);
            int merged = 0;
            for (int dst = 0; dst < entryTable[(listId + itemIndex) * 2 + 1]; dst++) {
                byte id = unitData[srcStart + src * 2];
                if (unitData[entryTable[(listId + itemIndex) * 2] + dst * 2] == id) {
                    int bonus = itemIndex == 0 ? SpriteRenderer.randomInt(5) : 0;
                    if (unitData[entryTable[(listId + itemIndex) * 2] + dst * 2 + 1] + bonus < maxAmount) {
                        int total = unitData[entryTable[(listId + itemIndex) * 2] + dst * 2 + 1] + bonus + unitData[srcStart + src * 2 + 1];
                        unitData[entryTable[(listId + itemIndex) * 2] + dst * 2 + 1] = (byte) (total < maxAmount ? total : maxAmount);
                        merged = 1;
                        moved = true;
                        break;
                    }
                }
            }
            // A unit that merged nowhere is appended to the target list. List 0 holds at most 6
            // entries, and any extra unit is dropped.
            if (merged == 0 && (itemIndex != 0 || entryCount(listId) < 6)) {
                byte[] entry = sliceBytes(unitData, srcStart + src * 2, 1, 2);
                // The entry goes right after the target list's last pair. Offsets are shifted only
                // after unitData has been spliced.
                unitData = spliceBytes(unitData, entry, entryTable[(listId + itemIndex) * 2] + entryTable[(listId + itemIndex) * 2 + 1] * 2, 0, 2);
                shiftEntries(listId + itemIndex, 1, 2);
                moved = true;
            }
        }
        if (itemIndex == 1 && moved) {
            queueScript(15, (short) 0, 3);
        }
        return moved;
    }

    private static int findItemIndex(int itemId, int listId) {
        for (int n = 0; n < entryCount(listId); n++) {
            // Returns the byte offset in unitData, not the position within the list. Only the
            // first matching id is found.
            int offset = n * 2 + entryStart(listId);
            if (unitData[offset] == itemId) {
                return offset;
            }
        }
        return -1;
    }

    private static void removeItem(int itemId, int listId) {
        int offset;
        if ((offset = findItemIndex(itemId, listId)) != -1) {
            removeEntry(listId, offset, 2);
        }
    }

    private static void removeEntry(int listId, int offset, int itemSize) {
        unitData = spliceBytes(unitData, new byte[0], offset, 1, itemSize);
        shiftEntries(listId, -1, itemSize);
    }

    // Adjusts the start offsets of the following lists and the count of this list.
    private static void shiftEntries(int listId, int delta, int itemSize) {
        // entryTable holds (start, count) byte pairs, one per list. Every list after listId moves
        // by delta * itemSize bytes.
        for (int i = 0; i < entryTable.length / 2; i++) {
            if (i > listId) {
                entryTable[i * 2] += delta * itemSize;
            }
        }
        entryTable[listId * 2 + 1] += delta;
    }

    private static byte getRecordFirst(byte[] records, int index) {
        return records[index * 4];
    }

    private static byte getRecordSecond(byte[] records, int index) {
        return records[index * 4 + 1];
    }

    private static byte getRecordThird(byte[] records, int index) {
        return records[index * 4 + 2];
    }

    private static byte getRecordFourth(byte[] records, int index) {
        return records[index * 4 + 3];
    }

    private static byte getRecordSpan(byte[] records, int index) {
        // For example, a second byte of 3 and a fourth byte of 7 give 5.
        return (byte) (records[index * 4 + 3] - records[index * 4 + 1] + 1);
    }

    private static byte[][] buildMoveMask(byte[][] matrix) {
        byte[][] mask = new byte[mapWidth][mapHeight];
        for (byte y = 0; y < mapHeight; y++) {
            for (byte x = 0; x < mapWidth; x++) {
                // 100 marks a cell as open and 0 as blocked. An object at the cell with a
                // non-negative item width also blocks it. objectAt returns -100 for an empty cell.
                mask[x][y] = terrainTypes[toUnsigned(matrix[x][y])] < 2 ? (byte) 100 : (byte) 0;
                if (mask[x][y] != 0 && objectAt((short) x, (short) y) != -100 && getItemWidth(objectAt((short) x, (short) y)) >= 0) {
                    mask[x][y] = 0;
                }
            }
        }
        return mask;
    }

    private static byte[][] buildBattleMask() {
        byte[][] mask = new byte[7][7];
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                // The battle grid is 7 by 7. When the active unit is stationary, every cell counts
                // as open.
                mask[x][y] = isStationary(unitHealth[activeIndex * 2]) ? (byte) 100 : cellCost(x, y);
            }
        }
        return mask;
    }

    private static byte cellCost(int x, int y) {
        for (int i = 0; i < activeSlots.length; i++) {
            // Only units with health above 0 block a cell.
            if (x == unitPositions[activeSlots[i] * 2] && y == unitPositions[activeSlots[i] * 2 + 1] && unitHealth[activeSlots[i] * 2 + 1] > 0) {
                return 0;
            }
        }
        // charBufD lists (x, y) pairs. A single pair is ignored, and cell (0, 0) is never blocked
        // by it.
        if (charBufD.length != 2) {
            for (int i = 0; i < charBufD.length / 2; i++) {
                if ((x != 0 || y != 0) && x == charBufD[i * 2] && y == charBufD[i * 2 + 1]) {
                    return 0;
                }
            }
        }
        return 100;
    }

    private static void scrollTowardTarget() {
        if (!actionLocked && !inMenu) {
            return;
        }
        int prevScrollX = scrollX;
        int prevScrollY = scrollY;
        // Keeps the target within 64 pixels horizontally and 80 pixels vertically, rounded down to
        // whole tiles: tileWidth 12 gives 60. The view moves one cellSize per call.
        if (scrollX > 0 && offsetX - scrollX < 64 / tileWidth * tileWidth) {
            scrollX -= cellSize;
        }

        if (scrollX < lastViewOffsetX && offsetX - scrollX > 64 / tileWidth * tileWidth) {
            scrollX += cellSize;
        }

        if (scrollY > 0 && offsetY - scrollY < 80 / tileHeight * tileHeight) {
            scrollY -= cellSize;
        }

        if (scrollY < lastViewOffsetY && offsetY - scrollY > 80 / tileHeight * tileHeight) {
            scrollY += cellSize;
        }

        // When no scroll happened while in the menu, scrolling has finished. The cursor is then
        // placed on the unit's cell relative to the view.
        if (prevScrollX == scrollX && prevScrollY == scrollY && inMenu) {
            inMenu = false;
            cursorX2 = unitX(currentLevel) - scrollX / tileWidth;
            cursorY2 = unitY(currentLevel) - scrollY / tileHeight;
        }
    }

    private static void scrollBy(int dx, int dy) {
        // A move that would pass either edge is dropped whole rather than clamped.
        if (scrollX + dx >= 0 && scrollX + dx <= lastViewOffsetX) {
            scrollX += dx;
        }

        if (scrollY + dy >= 0 && scrollY + dy <= lastViewOffsetY) {
            scrollY += dy;
        }

    }

    private static boolean moveSelection(int count, byte[] items) {
        boolean changed = false;
        if (pendingCommand == 1) {
            if (menuIndex2 > 0) {
                --menuIndex2;
            } else {
                menuIndex2 = count - 1;
            }

            changed = true;
        } else if (pendingCommand == 6) {
            if (menuIndex2 < count - 1) {
                ++menuIndex2;
            } else {
                menuIndex2 = 0;
            }

            changed = true;
        }

        // The command is always cleared, so one key press moves the selection once. With count 0,
        // moving up sets the index to -1.
        pendingCommand = 0;
        if (items != null) {
            cursorX2 = getRecordThird(items, menuIndex2);
            cursorY2 = getRecordFourth(items, menuIndex2);
        }

        return changed;
    }


    private static void handleDirectionalInput() {
        // Held keys repeat only after 500 ms, and the first press acts at once.
        if (pendingCommand != 0 && (System.currentTimeMillis() - lastKeyTime >= 500L || firstKeyPress)) {
            firstKeyPress = false;
            switch (pendingCommand) {
                case 1:
                    if (cursorY2 > 0) {
                        --cursorY2;
                    } else if (scrollY > 0) {
                        scrollBy(0, -1 * tileHeight);
                        hudVisible = true;
                    }
                    break;
                case 2:
                    if (cursorX2 > 0) {
                        --cursorX2;
                    } else if (scrollX > 0) {
                        scrollBy(-1 * tileWidth, 0);
                        hudVisible = true;
                    }
                    break;
                case 5:
                    // In state 6 the cursor stays within the 7 by 7 battle grid.
                    if (state == 6) {
                        if (cursorX2 < 6) {
                            ++cursorX2;
                        }
                    } else if (cursorX2 < viewCols - 1 - 1) {
                        ++cursorX2;
                    } else if (scrollX < lastViewOffsetX) {
                        scrollBy(1 * tileWidth, 0);
                        hudVisible = true;
                    }
                    break;
                case 6:
                if (state == 6) {
                    if (cursorY2 < 6) {
                        ++cursorY2;
                    }
                } else if (cursorY2 < viewRows - 3) {
                    ++cursorY2;
                } else if (cursorY2 == viewRows - 3 && scrollY == lastViewOffsetY) {
                    ++cursorY2;
                } else if (scrollY < lastViewOffsetY) {
                    scrollBy(0, 1 * tileHeight);
                    hudVisible = true;
                }
            }
        }
        return;
    }

    private static boolean inBounds(byte[][] grid, int xVar, int yVar) {
        // This assumes a rectangular grid with at least one column.
        return xVar <= grid.length - 1 && xVar >= 0 && yVar <= grid[0].length - 1 && yVar >= 0;
    }

    // Returns 2 when the start cell (99) is reached, 1 when the cell got a new distance, else the given status.
    private static byte relaxCell(byte[][] grid, int xVar, int yVar, int step, byte status) {
        if (inBounds(grid, xVar, yVar)) {
            // Only 100 (open, unvisited) and 99 (the start) exceed any reachable step, so a cell
            // keeps the first distance it gets. Cells holding 0 never spread.
            if (grid[xVar][yVar] > step) {
                if (grid[xVar][yVar] == 99) {
                    return 2;
                }

                grid[xVar][yVar] = (byte) (step + 1);
                return 1;
            }

            // In state 6, a blocked cell with movementCost under 100 records its distance as a
            // negative value. It never equals a step, so the search does not spread from it.
            if (grid[xVar][yVar] == 0 && (state == 6 || nextState == 6) && movementCost(currentLevel, xVar, yVar) < 100) {
                grid[xVar][yVar] = (byte) -(step + 1);
            }
        }

        return status;
    }

    // Spreads distances outward from the target until the start is reached; returns the distance or 0.
    private static byte floodDistances(byte[][] grid, byte sx, byte sy, byte tx, byte ty, boolean diagonal) {
        // The grid is overwritten in place (99 marks the start, 1 the target, 2 and up the
        // distances), so each search needs a freshly built mask. Distances count outward from the
        // target, so the start ends up with the highest number.
        grid[sx][sy] = 99;
        grid[tx][ty] = 1;
        byte step = 1;
        byte status = 0;

        for (byte pass = 0; pass < grid.length * grid[0].length; ++pass) {
            // Each pass expands only the cells holding the current step. A pass that gives no cell
            // a new distance means the start cannot be reached, and the search returns 0.
            status = status != 2 ? (byte) 0 : status;

            for (byte y = 0; y < grid[0].length; ++y) {
                for (byte x = 0; x < grid.length; ++x) {
                    if (grid[x][y] == step) {
                        if ((status = relaxCell(grid, x + 1, y, step, status)) != 2) {
                            status = relaxCell(grid, x - 1, y, step, status);
                        }

                        if (status != 2) {
                            status = relaxCell(grid, x, y + 1, step, status);
                        }

                        if (status != 2) {
                            status = relaxCell(grid, x, y - 1, step, status);
                        }

                        if (diagonal) {
                            // Diagonal neighbours depend on row parity: even rows reach x-1 and
                            // odd rows reach x+1. tracePathStep and the state 6 adjacency test in
                            // findPath use the same rule.
                            if (y % 2 == 0) {
                                if (status != 2) {
                                    status = relaxCell(grid, x - 1, y - 1, step, status);
                                }

                                if (status != 2) {
                                    status = relaxCell(grid, x - 1, y + 1, step, status);
                                }
                            } else {
                                if (status != 2) {
                                    status = relaxCell(grid, x + 1, y - 1, step, status);
                                }

                                if (status != 2) {
                                    status = relaxCell(grid, x + 1, y + 1, step, status);
                                }
                            }
                        }
                    }

                    if (status == 2) {
                        break;
                    }
                }

                if (status == 2) {
                    break;
                }
            }

            if (status == 2) {
                return step;
            }

            if (status != 1) {
                return 0;
            }

            ++step;
        }

        return step;
    }

    // Writes the neighbour of (startX, startY) that holds stepValue into the path slot for that step.
    private static byte[] tracePathStep(byte[] present, byte[][] outFaces, byte startX, byte startY, int stepValue) {
        int nextRow;
        int nextCol;
        // Neighbours are tried up, down, left, right, then diagonals, and the first match wins.
        // Among equally close cells, vertical moves are chosen first.
        if (inBounds(outFaces, startX, startY - 1) && outFaces[startX][startY - 1] == stepValue) {
            nextRow = startX;
            nextCol = startY - 1;
        } else if (inBounds(outFaces, startX, startY + 1) && outFaces[startX][startY + 1] == stepValue) {
            nextRow = startX;
            nextCol = startY + 1;
        } else if (inBounds(outFaces, startX - 1, startY) && outFaces[startX - 1][startY] == stepValue) {
            nextRow = startX - 1;
            nextCol = startY;
        } else if (inBounds(outFaces, startX + 1, startY) && outFaces[startX + 1][startY] == stepValue) {
            nextRow = startX + 1;
            nextCol = startY;
        } else if (startY % 2 == 0 && inBounds(outFaces, startX - 1, startY - 1) && outFaces[startX - 1][startY - 1] == stepValue) {
            nextRow = startX - 1;
            nextCol = startY - 1;
        } else if (startY % 2 == 0 && inBounds(outFaces, startX - 1, startY + 1) && outFaces[startX - 1][startY + 1] == stepValue) {
            nextRow = startX - 1;
            nextCol = startY + 1;
        } else if (startY % 2 != 0 && inBounds(outFaces, startX + 1, startY - 1) && outFaces[startX + 1][startY - 1] == stepValue) {
            nextRow = startX + 1;
            nextCol = startY - 1;
        } else {
            if (startY % 2 == 0 || !inBounds(outFaces, startX + 1, startY + 1) || outFaces[startX + 1][startY + 1] != stepValue) {
                return null;
            }

            nextRow = startX + 1;
            nextCol = startY + 1;
        }

        // The slot index counts from the front. For a 6 byte path, stepValue 3 writes slot 0 and
        // stepValue 2 writes slot 1.
        present[(present.length / 2 - stepValue) * 2] = (byte) nextRow;
        present[(present.length / 2 - stepValue) * 2 + 1] = (byte) nextCol;
        return present;
    }

    private static byte[] findPath(byte[][] grid, byte[][] distances, byte x0, byte y0, byte x1, byte y1) {
        try {
            // Outside state 6, a target on terrain type 2 or above 3, or on the start cell, gives
            // no path.
            if (state != 6 && (terrainTypes[grid[x1][y1]] > 3 || terrainTypes[grid[x1][y1]] == 2 || x1 == x0 && y1 == y0)) {
                if (state == 0 && currentLevel == 0 && (x1 != x0 || y1 != y0)) {
                    queueScript(307, (short) 0, 3);
                }

                return null;
            }
            // A target next to the start is returned as a one step path without a search.
            if (state != 6 && (Math.abs(x0 - x1) == 1 && y0 == y1 || Math.abs(y0 - y1) == 1 && x0 == x1)) {
                return new byte[]{x1, y1};
            }
            if (state == 6 && (x0 == x1 && y1 - y0 == 1 || x0 == x1 && y0 - y1 == 1 || x0 - x1 == 1 && y1 == y0
                    || x1 - x0 == 1 && y0 == y1
                    || y0 % 2 == 0 && (x0 - x1 == 1 && y1 - y0 == 1 || x0 - x1 == 1 && y0 - y1 == 1)
                    || y0 % 2 == 1 && (x1 - x0 == 1 && y0 - y1 == 1 || x1 - x0 == 1 && y1 - y0 == 1))) {
                return new byte[]{x1, y1};
            }
            byte steps;
            // With steps = 3 the path has 6 bytes. Slot 0 is the start's neighbour holding 3, slot
            // 1 is the next cell holding 2, and slot 2 is the target. The start itself is not
            // included. Searches longer than 63 steps are treated as failures.
            if ((steps = floodDistances(distances, x0, y0, x1, y1, state == 6)) != 0 && steps <= 63) {
                byte[] path = tracePathStep(new byte[steps * 2], distances, x0, y0, steps);
                while (steps-- > 2) {
                    path = tracePathStep(path, distances, path[(path.length / 2 - (steps + 1)) * 2], path[(path.length / 2 - (steps + 1)) * 2 + 1],
                            steps);
                }
                // The last slot is the target, which holds 1. The loop stops at 2, so this slot is
                // written here.
                path[path.length - 2] = x1;
                path[path.length - 1] = y1;
                return path;
            }
            if (currentLevel == 0 && state == 0) {
                queueScript(306, state, 3);
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

}
