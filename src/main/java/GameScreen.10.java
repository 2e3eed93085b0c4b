import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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
     * -100 means no transition is pending; state handlers skip work while nextState holds another
     * value.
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
    private static int activeIndex = 0;
    private static int frameDelay = 100;
    private static boolean busy2 = false;
    private static boolean hasKey = false;
    private static boolean dirty3 = false;
    private static boolean animating = false;
    private static boolean cancelled = false;
    private static int activeIndex2 = -1;

    public static int scrollX = 0;
    public static int scrollY = 0;

    private static int pendingX;
    private static int pendingY = 0;

    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int extraHeight = 8;

    public static short[][] cellMatrix = (short[][]) null;

    private static int[] columnIndex2 = new int[GameScreen.slotCount];

    public static short categoryId = 12;

    /**
     * Both grids are 17 by 17 and are indexed by x, then y.
     */
    public static byte[][] terrainGrid = new byte[17][17];
    public static byte[][] blockGrid = new byte[17][17];

    public static short mapWidth = 0;

    public static Graphics backGraphics;

    private static byte[] inputBuffer = new byte[0];

    private static byte[] helpData = new byte[0];

    private static int pendingCommand = 0;

    public static long startTime = 0L;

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

    public static int[] damageTable;

    public static short[] entityData;

    public static byte recordStride = 6;

    public static short[] unitStats;

    public static byte[] unitData;

    public static byte[] entryTable;

    public static byte[] achievements = new byte[8];

    public static byte[] inventory = new byte[21];

    public static short[] unitHealth;

    public static byte[] unitPositions;

    public static byte[] cellInfo;

    public static int menuIndex2 = 0;

    public static int menuIndex3 = 2;

    public static int cursorX2 = 0;

    public static int cursorY2 = 0;

    public static boolean hintActive = false;

    public static int lastEntity = 0;

    public static int animTimer = 0;

    public static int moveTimer = 0;

    public static int pauseTimer = 0;

    public static int bestScore = 0;

    public static int firstUnitIndex = 38;

    public static byte[] itemLevelsA;
    public static byte[] itemLevelsB;

    public static byte[] dataBlock = new byte[0];

    public static int hudX = 0;

    public static int hudY = 0;

    public static int column = 0;

    public static int curRow = 0;

    public static int blinkTimer = 0;

    public static boolean hudVisible = false;

    public static int aiStage = 0;

    public static int animFrame2 = 0;

    public static boolean firstFrame2 = true;

    public static int savedX = 0;

    public static int hintTimer = 0;

    public static int flashTimer = 0;

    public static int savedY = -1;

    public static int checkpointB = -1;

    public static int[] highlightIndices = null;

    public static int animFrame3 = 0;

    public static boolean flagP = false;

    public static boolean fightWon = false;

    public static int hitIndex = -1;

    public static short[] paletteB = null;

    public static short menuScroll = 0;

    public static int fillCount = 0;

    public static boolean inputLocked = false;

    public static int menuIndex = 0;

    public static int columnsPerRow = 0;

    public static int columnIndex = 0;

    public static int pathIndex = 0;

    public static short dropChance = 0;

    public static short hoverSlot;

    public static short modeFlag;

    private static byte[] flagBytes;

    public static boolean dirty2 = true;

    // Pairs of key code and mapped action code, searched by lookupValue.
    private static final byte[] keyCodes = {
            -3, 2,
            -4, 5,
            -1, 1,
            -2, 6,
            -6, 120,
            -7, 121,
            -5, 8,
            52, 2,
            54, 5,
            50, 1,
            56, 6,
            53, 8
    };

    private static int pendingState = 0;

    private static byte[] buildSequence(int n, int offset) {
        // The result is the digits of n. If offset differs, byte 113, the digits of offset and
        // byte 114 follow. An offset below 1 is shown as 0 when n is 0 and as 1 otherwise. For
        // example, n = 3 and offset = 7 give the digits of 3, then 113, 7, 114.
        byte[] rangeBytes = toDigits(n);
        if (offset != n) {
            rangeBytes = insertBytes(rangeBytes, new byte[]{(byte) 113}, rangeBytes.length, 0, 1);
            byte[] secondHalf = offset < 1 ? n == 0 ? toDigits(0) : toDigits(1) : toDigits(offset);
            rangeBytes = insertBytes(rangeBytes, secondHalf, rangeBytes.length, 0, secondHalf.length);
            rangeBytes = insertBytes(rangeBytes, new byte[]{(byte) 114}, rangeBytes.length, 0, 1);
        }
        return rangeBytes;
    }

    private static void advanceState() {
        switch (state) {
            case 0: {
                if (inMenu || actionLocked || fastMode) break;
                nextState = 15;
                if (pathData != null) {
                    checkpointX = pathData[pathData.length - 2];
                    checkpointY = pathData[pathData.length - 1];
                    pathData = null;
                }
                break;
            }
            case 1: {
                // menuIndex3 offsets the highlighted item, so the same item can select different
                // actions; case 2 starts a new game.
                switch (menuIndex2 + menuIndex3) {
                    case 0:
                        loadGame(true);
                        // categoryId is restored from the upper bits of the loaded entity header.
                        categoryId = (short) (entityData[1] >> 10);
                        nextState = 0;
                        break;
                    case 1:
                        currentLevel = 0;
                        menuIndex3 = 0;
                        loadGame(false);
                        categoryId = (short) (entityData[1] >> 10);
                        nextState = 0;
                        break;
                    case 2:
                        actionLocked = false;
                        menuIndex3 = 0;
                        initLevel();
                        initUnits();
                        bestScore = 0;
                        firstFrame2 = true;
                        categoryId = (short) (entityData[1] >> 10);
                        achievements = new byte[8];
                        inventory = new byte[21];
                        animTimer = 0;
                        moveTimer = 0;
                        pauseTimer = 0;
                        savedX = 0;
                        hintTimer = 0;
                        flashTimer = 0;
                        savedY = -1;
                        checkpointB = -1;
                        elapsed = 0;
                        money = 0;
                        currentPlayer = 1;
                        // A new game begins with 300 energy, not the field's initial 100.
                        energy = 300;
                        gfxA = 0;
                        armorLevel = 0;
                        agilityLevel = 0;
                        bombCount = 0;
                        currentLevel = 0;
                        nextState = 12;
                        break;
                    case 3:
                        loadSettings();
                        loadGame(true);
                        nextState = 10;
                        break;
                    case 4:
                        nextState = 9;
                        break;
                    case 5:
                        nextState = 8;
                        break;
                    case 6:
                        queueScript(302, (short) 1, 3);
                        nextState = 22;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2:
            case 17:
            case 18:
            case 24: {
                // The current state is remembered so that state 19 can return to it.
                modeFlag = state;
                nextState = 19;
                break;
            }
            case 6: {
                if (!fightWon && cancelled && !animating && !hasKey && hitIndex == -1 && !busy2
                        && !actionLocked && frameDelay == 100 && currentLevel == 0) {
                    nextState = 24;
                    dropChance = 6;
                }
                break;
            }
            case 10: {
                pendingCommand = 120;
                break;
            }
            case 12: {
                dirty = true;
                // The cell index is counted row by row over 7 columns.
                int index = column + curRow * 7;
                if (dataBlock == null) {
                    dataBlock = new byte[0];
                }
                // The last cell of the character grid deletes the last entered character.
                if (index == 7 * (SpriteRenderer.charOffsets[400] - SpriteRenderer.charOffsets[399] > 28 ? 5 : 4) - 1) {
                    dataBlock = resize(dataBlock, dataBlock.length - 1);
                    break;
                }
                // Entered text is capped at 6 characters.
                if (dataBlock.length < 6) {
                    dataBlock = resize(dataBlock, dataBlock.length + 1);
                    dataBlock[dataBlock.length - 1] = SpriteRenderer.charTable[SpriteRenderer.charOffsets[399] + index];
                }
                break;
            }
            case 13: {
                nextState = 6;
                break;
            }
            case 15:
            case 20: {
                nextState = 0;
                break;
            }
            case 19: {
                nextState = modeFlag;
                break;
            }
            case 23:
                // A nonzero startTime means a purchase is already being handled, so a repeated
                // press does nothing until it is cleared.
                if (startTime != 0L) {
                    break;
                }
                startTime = System.currentTimeMillis();
                if (menuIndex2 == 0 && gfxA < 4) {
                    ++gfxA;
                } else if (menuIndex2 == 1 && armorLevel < 5) {
                    ++armorLevel;
                } else if (menuIndex2 == 2 && agilityLevel < 5) {
                    ++agilityLevel;
                } else if (menuIndex2 == 3 && bombCount < 5) {
                    ++bombCount;
                } else {
                    // When the chosen upgrade is already at its limit, startTime is cleared so a
                    // later press can try again.
                    startTime = 0L;
                    queueScript(305, (short) 23, 3);
                    break;
                }
                ++currentPlayer;
                // Each upgrade raises energy by half with integer division: 300, then 450, 675,
                // 1012.
                energy = 3 * energy / 2;
                break;
            default:
                break;
        }
    }

    private static void updateTransitions() {
        switch (state) {
            case 0: {
                if (actionLocked || inMenu || fastMode || aiStage != 0) break;
                nextState = 20;
                break;
            }
            case 2:
            case 4:
            case 15:
            case 17:
            case 20:
            case 21: {
                flagBytes = null;
                altSpriteTable = null;
                nextState = 0;
                break;
            }
            case 6: {
                if (frameDelay != 100 || animating || hasKey || busy2 || actionLocked) break;
                if (activeIndex >= readPairB(0) || animating) break;
                updateBoardTiles();
                hoverSlot = findUnitAt(-1, cursorX2, cursorY2);
                nextState = 13;
                break;
            }
            case 8:
            case 9: {
                nextState = 1;
                break;
            }
            case 10: {
                saveSettings();
                nextState = 1;
                break;
            }
            case 12: {
                saveGame();
                nextState = 0;
                break;
            }
            case 13: {
                nextState = 6;
                break;
            }
            case 16: {
                flagBytes = null;
                altSpriteTable = null;
                nextState = modeFlag;
                break;
            }
            case 18: {
                // dropChance is reused here as the state to return to.
                nextState = dropChance;
                break;
            }
            case 19: {
                nextState = modeFlag;
                break;
            }
            case 24: {
                // The byte cast keeps the row-major index in a signed byte, and cellInfo holds two
                // bytes per entry, so the index must stay below half its length.
                byte bl = (byte) (columnsPerRow * (pathIndex + cursor) + columnIndex);
                if (bl >= cellInfo.length / 2) break;
                activeIndex2 = cellInfo[bl * 2];
                // Items below 21 cost 10, 20 or 30 by id modulo 3; from 21 up, even ids cost 50
                // and odd ids 30. For example, id 5 costs 30 and id 22 costs 50.
                int cost = ((activeIndex2 < 21 ? activeIndex2 % 3 :
                        ((activeIndex2 & 1) == 0 ? 4 : 2)) + 1) * 10;
                if (money < cost) {
                    queueScript(309, (short) 24, 3);
                    break;
                }
                if ((activeIndex2 == 23 || activeIndex2 == 24) && flagP) break;
                money -= cost;
                animating = true;
                dirty3 = false;
                animFrame3 = 0;
                nextState = dropChance;
                break;
            }
            case 25:
            case 26: {
                if (!dirty) {
                    nextState = modeFlag;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void processState(boolean flag) {
        switch (state) {

            case 0: {
                if (inMenu || actionLocked) break;
                // The last two bytes of pathData are the destination in map tiles, while the
                // cursor is in screen tiles. A second tap on the same destination confirms the
                // move instead of planning a new path.
                if (pathData != null &&
                        cursorX2 == pathData[pathData.length - 2] - scrollX / tileWidth &&
                        cursorY2 == pathData[pathData.length - 1] - scrollY / tileHeight) {
                    // The marker is shown only if its anchor lies within one tile of the 128 by
                    // 160 screen. With 8-pixel tiles, x must fall between -8 and 136, both
                    // exclusive.
                    if (offsetX - scrollX + tileWidth / 2 > -tileWidth &&
                            offsetY - scrollY + tileHeight + extraHeight > -tileHeight &&
                            offsetX - scrollX + tileWidth / 2 < 128 + tileWidth &&
                            offsetY - scrollY + tileHeight + extraHeight < 160 + tileHeight) {
                        highlightIndices = new int[]{
                                getItemType(currentLevel), getItemLevel(currentLevel), 2
                        };
                    }
                    actionLocked = true;
                    inMenu = true;
                }
                if (actionLocked) break;
                actionPending = true;
                pathData = findPath(terrainGrid, blockGrid,
                        getItemType(currentLevel), getItemLevel(currentLevel),
                        (byte) (cursorX2 + scrollX / tileWidth),
                        (byte) (cursorY2 + scrollY / tileHeight));
                if (pathData != null) {
                    hudVisible = true;
                    break;
                }
                break;
            }

            case 1:
            case 10:
            case 12:
            case 23: {
                advanceState();
                break;
            }

            case 2:
            case 17:
            case 18:
            case 24: {
                byte bl5 = (byte) (columnsPerRow * (pathIndex + cursor) + columnIndex);
                if (bl5 >= cellInfo.length / 2) break;
                if (state == 17 && !flag && activeIndex2 != -1) {
                    if (activeIndex2 != bl5 &&
                            unitData[bl5 * 2] == unitData[activeIndex2 * 2]) {
                        // The stack cap is 25 per attack bonus level plus one and stops at 125,
                        // which still fits a signed byte. A bonus of 0 gives 25, and 4 or more
                        // gives 125.
                        byte cap = (byte) (getAttackBonus() > 4 ? 125 : 25 * (getAttackBonus() + 1));
                        // On overflow the selected stack is filled to the cap and the tapped one
                        // keeps the rest; otherwise the two merge and the tapped entry is deleted.
                        // With a cap of 25, 20 + 10 leaves 25 and 5.
                        if (unitData[activeIndex2 * 2 + 1] + unitData[bl5 * 2 + 1] > cap) {
                            unitData[bl5 * 2 + 1] = (byte) (unitData[activeIndex2 * 2 + 1]
                                    + unitData[bl5 * 2 + 1] - cap);
                            unitData[activeIndex2 * 2 + 1] = cap;
                        } else {
                            unitData[activeIndex2 * 2 + 1] = (byte) (unitData[activeIndex2 * 2 + 1]
                                    + unitData[bl5 * 2 + 1]);
                            deleteEntry(0, bl5 * 2, 2);
                            cursor = 0;
                        }
                        activeIndex2 = -1;
                        dirty = true;
                        nextState = 17;
                    }
                    break;
                }
                modeFlag = state;
                nextState = 16;
                break;
            }

            case 6: {
                if (nextState != -100) break;
                if (animating) {
                    short disp = findUnitAt(currentLevel, cursorX2, cursorY2);
                    // A result of 100 means no unit; larger results are reduced modulo 110 before
                    // they index unitHealth.
                    if (disp != 100 &&
                            unitHealth[disp % 110 * 2] < 14 &&
                            (disp > 100 && activeIndex2 % 6 < 3 ||
                                    disp < 100 && activeIndex2 % 6 >= 3)) {
                        animating = false;
                        cancelled = false;
                        hasKey = true;
                    }
                    break;
                }
                short bl3 = unitHealth[activeIndex * 2];
                if (actionLocked || busy2 || !dirty2 || bl3 == 2) break;
                short bl4 = findUnitAt(currentLevel, cursorX2, cursorY2);
                // An empty target square with no unit of a valid type on it leaves the state
                // unchanged.
                if (blockGrid[cursorX2][cursorY2] <= 0 &&
                        (bl4 >= 100 ||
                                unitHealth[bl4 % 110 * 2] == 14 ||
                                unitHealth[bl4 % 110 * 2] >= 18)) {
                    break;
                }
                blockGrid = buildMoveMask();
                pathData = findPath((byte[][]) null, blockGrid, unitPositions[activeIndex * 2],
                        unitPositions[activeIndex * 2 + 1], (byte) cursorX2, (byte) cursorY2);
                // The step budget is half of stat field 4 plus the unit's frame bonus, and never
                // less than 1. For example, 6 >> 1 plus 1 gives 3 steps.
                int n = (unitStats[bl3 * recordStride + 4] >> 1) + getFrameIndex(activeIndex, 2);
                int maxSteps = n < 1 ? 1 : n;
                // pathData holds two bytes per step, so its length divided by 2 is the step count.
                if (pathData != null && pathData.length / 2 <= maxSteps &&
                        (!hasFlagA(bl3) ||
                                hasFlagA(bl3) && pathData.length / 2 == 1 ||
                                findUnitAt(-1, pathData[pathData.length - 2],
                                        pathData[pathData.length - 1]) == 100)) {
                    actionLocked = true;
                    boardReady = false;
                    dirty2 = false;
                    break;
                }
                if (hasFlagA(bl3)) {
                    computePaths();
                    if ((pathData == null || pathData.length >= 2) && bl4 < 100) {
                        frameDelay = bl4;
                        busy2 = true;
                        SpriteRenderer.animStates[activeIndex] = 2;
                        dirty2 = false;
                    }
                }
                pathData = null;
                break;
            }

            case 7:
            case 11: {
                if (dirty) break;
                nextState = modeFlag;
                setTimeout(1500);
                break;
            }

            case 13: {
                if (menuIndex2 == 0) {
                    if (hoverSlot == 100 || unitHealth[hoverSlot * 2] >= 14) break;
                    // The displayed count rounds up: 25 health with 10 per unit gives 3.
                    short n = unitStats[unitHealth[hoverSlot * 2] * recordStride + 2];
                    loadUnit(unitHealth[hoverSlot * 2],
                            (short) ((unitHealth[hoverSlot * 2 + 1] + n - 1) / n),
                            itemLevelsA[unitHealth[hoverSlot * 2]] + getFrameIndex(hoverSlot, 0),
                            itemLevelsB[unitHealth[hoverSlot * 2]] + getFrameIndex(hoverSlot, 1),
                            getFrameIndex(hoverSlot, 2));
                    modeFlag = 6;
                    nextState = 16;
                    break;
                }
                if (menuIndex2 == 1) {
                    // Leaving is refused while currentLevel2 is at or below firstUnitIndex, or
                    // while moveTimer is running.
                    if (currentLevel2 <= firstUnitIndex || moveTimer != 0) {
                        queueScript(294, (short) 6, 3);
                        break;
                    }
                    compactUnits(2);
                    currentLevel = lastEntity;
                    if (currentLevel != 0) {
                        pickNextUnit();
                    }
                    activeIndex2 = -1;
                    nextState = 0;
                    break;
                }
                if (menuIndex2 != 2) break;
                nextState = 6;
                advanceUnit();
                pendingX = unitPositions[activeIndex * 2];
                pendingY = unitPositions[activeIndex * 2 + 1];
                break;
            }

            case 14: {
                int[] tb = getTileBoundsDefault(inputBuffer, 2);
                // A page scroll advances by the visible line count minus one, so one line stays on
                // screen. Once the end is reached, fillCount is set and the next press selects
                // instead.
                int n = tb[3] - tb[1];
                n /= SpriteRenderer.getLineHeight();
                --n;
                if (fillCount == 0) {
                    if (menuScroll + n >= bufferShorts.length - n - 1) {
                        ++fillCount;
                    }
                    menuScroll = (short) (menuScroll + n);
                    inputLocked = true;
                    break;
                }
                highlightedIndex = paletteB[menuIndex];
                setTimeout(1000);
                break;
            }

            case 15: {
                if (menuIndex2 == 0) {
                    nextState = 4;
                } else if (menuIndex2 == 1) {
                    nextState = 2;
                } else if (menuIndex2 == 2) {
                    nextState = 18;
                    dropChance = 0;
                } else if (menuIndex2 == 3) {
                    activeIndex2 = -1;
                    nextState = 17;
                } else if (menuIndex2 == 4) {
                    nextState = 21;
                } else if (menuIndex2 == 5) {
                    fastMode = true;
                    animFrame2 = 0;
                    hudVisible = true;
                    nextState = 0;
                } else if (menuIndex2 == 6) {
                    aiStage = 1;
                    nextState = 0;
                }
                cursor = 0;
                break;
            }

            case 19: {
                if (menuIndex2 == 0) {
                    if (hoverSlot == -1) break;
                    if (modeFlag == 17) {
                        for (int i = 0; i < readPairB(0); ++i) {
                            // Selection for merging only happens when another entry has the same
                            // unit id.
                            if (unitData[i * 2] != unitData[hoverSlot] || i == hoverSlot / 2) continue;
                            activeIndex2 = (byte) (hoverSlot / 2);
                            nextState = 17;
                        }
                        break;
                    }
                    nextState = 16;
                    break;
                }
                if (menuIndex2 == 1) {
                    if (hoverSlot == -1) break;
                    if (modeFlag == 17) {
                        if (unitData[hoverSlot + 1] <= 1) break;
                        // The copy is inserted after the existing pairs, and the count is updated
                        // before the last index is computed.
                        if (readPairB(0) < 6) {
                            unitData = insertBytes(unitData, sliceBytes(unitData, hoverSlot, 1, 2),
                                    entryTable[0] + entryTable[1] * 2, 0, 2);
                            shiftEntries(0, 1, 2);
                            // The new entry gets the larger half of an odd count and the original
                            // keeps the smaller: 7 splits into 4 and 3. Splitting is refused at
                            // one item and when six entries already exist.
                            unitData[(readPairB(0) - 1) * 2 + 1] = (byte) (unitData[hoverSlot + 1] / 2
                                    + (unitData[hoverSlot + 1] % 2 == 1 ? 1 : 0));
                            unitData[hoverSlot + 1] = (byte) (unitData[hoverSlot + 1] / 2);
                            cursor = 0;
                            nextState = 17;
                        } else {
                            queueScript(303, (short) 17, 3);
                        }
                        break;
                    }
                    if (unitData[hoverSlot] == 36) {
                        // A sale adds 50 and removes the entry once its count drops below 1. Money
                        // is clamped to computeTotalPower, and no sale happens once money has
                        // reached it.
                        if (money >= computeTotalPower()) break;
                        money += 50;
                        if (--unitData[hoverSlot + 1] < 1) {
                            removeEntry(unitData[hoverSlot], 1);
                        }
                        nextState = modeFlag;
                        if (money <= computeTotalPower()) break;
                        money = computeTotalPower();
                        break;
                    }
                    nextState = 16;
                    break;
                }
                if (menuIndex2 != 2) break;
                if (modeFlag == 24) {
                    nextState = dropChance;
                    break;
                }
                if (hoverSlot == -1) break;
                bufferShorts = buildItemRows(302, 56);
                nextState = 22;
                break;
            }

            case 20: {
                if (menuIndex2 == 0) {
                    // Bits 10 and up of entityData[1] hold categoryId, and the low 10 bits are
                    // preserved. A categoryId of 12 contributes 12288.
                    entityData[1] = (short) (entityData[1] & 0x3FF | categoryId << 10);
                    saveGame();
                    queueScript(304, (short) 0, 3);
                }
                if (menuIndex2 == 1) {
                    loadGame(false);
                    cursorIndex = (short) (entityData[1] >> 10);
                }
                if (menuIndex2 == 2) {
                    entityData[1] = (short) (entityData[1] & 0x3FF | categoryId << 10);
                    menuIndex3 = 2 - baseMode;
                    nextState = 1;
                    break;
                }
                break;
            }

            case 22: {
                if (menuIndex2 == 0) {
                    if (modeFlag == 2) {
                        deleteEntry(1, hoverSlot, 2);
                    } else if (modeFlag == 18) {
                        deleteEntry(2, hoverSlot, 2);
                    } else if (modeFlag == 17) {
                        cursor = 0;
                        deleteEntry(0, hoverSlot, 2);
                    } else if (modeFlag == 1) {
                        GameMidlet.application.destroyApp(true);
                    }
                }
                nextState = modeFlag;
                break;
            }

            default:
                break;
        }
    }

    private static byte[] compactUnits(int divisor) {
        flagP = false;
        byte[] kept = new byte[20];
        byte[] removed = new byte[0];
        int keptCount = 0;
        int skipped = 0;
        for (int i = 0; i < readPairB(0); i++) {
            if (unitHealth[i * 2 + 1] > 0) {
                // Subtracting skipped packs the surviving entries together with no gaps. kept has
                // room for 10 pairs.
                kept[(i - skipped) * 2] = (byte) unitHealth[i * 2];
                short perUnit = unitStats[unitHealth[i * 2] * recordStride + 2];
                // Stack size is health rounded up to whole units. Stacks of more than one are
                // divided by divisor, while a single unit is always kept. With divisor 2, 5
                // becomes 2.
                int count = (unitHealth[i * 2 + 1] + perUnit - 1) / perUnit;
                kept[(i - skipped) * 2 + 1] = (byte) (count > 1 ? count / divisor : count);
                // Whatever is lost, including whole entries with no health left, is collected in
                // removed as id and amount pairs.
                if (unitData[i * 2 + 1] > kept[(i - skipped) * 2 + 1]) {
                    removed = insertBytes(removed,
                            new byte[]{unitData[i * 2], (byte) (unitData[i * 2 + 1] - kept[(i - skipped) * 2 + 1])},
                            removed.length, 1, 0);
                }
                keptCount++;
            } else {
                removed = insertBytes(removed, new byte[]{unitData[i * 2], unitData[i * 2 + 1]}, removed.length, 1, 0);
                skipped++;
            }
        }
        byte[] trimmed = resize(kept, keptCount * 2);
        unitData = insertBytes(unitData, trimmed, readPairA(0), readPairB(0), 2);
        // The entry count is adjusted by the difference between survivors and the old count.
        shiftEntries(0, keptCount - readPairB(0), 2);
        return removed;
    }

    public final void showNotify() {
        // When the screen is shown again, transient menu states fall back to the state they were
        // opened from.
        if (state == 19) {
            nextState = modeFlag;
        }
        if (state == 13) {
            nextState = (short) 6;
        }
        if (state == 15 || state == 20) {
            nextState = 0;
        }
        if (fastMode) {
            hintActive = true;
        }
        dirty = true;
        loadSettings();
    }

    private static int lookupValue(int h) {
        // Only even positions are compared; an unmapped key yields 0.
        for (int i = 0; i < keyCodes.length / 2; ++i) {
            if (keyCodes[i * 2] == h) return keyCodes[i * 2 + 1];
        }
        return 0;
    }

    /**
     * Starts the game thread and waits until it clears pendingState.
     */
    public static final void startGameThread(int newState) {
        // A newState of 0 returns at once without waiting.
        pendingState = newState;
        new Thread(instance).start();
        // The caller yields until the started thread sets pendingState back to 0.
        while (pendingState != 0) {
            Thread.yield();
        }
    }
}
