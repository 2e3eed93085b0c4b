import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
extends Canvas
implements Runnable {
    public static boolean paused = false;
    public static byte cellTypeOpen = 1;
    public static byte cellTypeWall = 2;
    public static byte baseMode = 0;
    public static short nextState = -100;
    public static short cursorIndex = -100;
    public static short[] bufferShorts = null;
    public static short[] altSpriteTable = null;
    public static int cursor = 0;
    private static int currentLevel = 0;
    private static int origin = 0;
    private static int byteOffset = 0;
    private static byte[] pathData = null;
    private static int active = 0;
    private static boolean busy2 = false;
    private static boolean hasKey = false;
    private static boolean dirty3 = false;
    private static boolean animating = false;
    private static boolean cancelled = false;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int cellSize = 8;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static short[][] cellMatrix = (short[][])null;
    private static int[] indexBuffer = new int[viewRows];
    public static short categoryId = 12;
    public static byte[][] terrainGrid = new byte[17][17];
    public static byte[][] blockGrid = new byte[17][17];
    public static Graphics canvasGraphics;
    public static boolean actionLocked = false;
    public static boolean inMenu = false;
    public static boolean actionPending = false;
    public static int money = 0;
    public static byte currentPlayer = 1;
    public static int elapsed = 0;
    public static int currentLevel2 = 1;
    public static int highlightedIndex = -1;
    public static short[] animFrames;
    public static short[] animDurations;
    public static short[] entityData;
    public static byte recordStride = 6;
    public static short[] unitStats;
    public static byte[] unitData;
    public static byte[] achievements = new byte[8];
    public static int[] activeSlots;
    public static short[] unitHealth;
    public static int cursorX2 = 0;
    public static int cursorY2 = 0;
    public static int lastEntity = 0;
    public static int animTimer = 0;
    public static int moveTimer = 0;
    public static int pauseTimer = 0;
    public static int lastPick = -1;
    public static boolean busy = false;
    public static int bestScore = 0;
    public static int firstUnitIndex = 38;
    public static boolean advancing = false;
    public static int levelRows = 5;
    public static boolean firstFrame2 = true;
    public static int checkpointA = -1;
    public static int checkpointB = -1;
    public static int checkpointC = -1;
    public static int[] highlightIndices = null;
    public static boolean flagP = false;
    public static boolean canRetreat = false;
    public static boolean fightWon = false;
    public static short[] menuItems = null;
    public static short[] paletteB = null;
    public static int menuIndex = 0;
    public static int shakeY = -1;
    public static short musicId = -1;
    public static short modeFlag;

    private static void runScript() {
        short type = -1;
        if (moveTimer != 0) {
            // While a sequence is running (moveTimer != 0), each call takes the next script id
            // from the sequence body, one entry per call. Once pauseTimer reaches the length, all
            // three counters reset so the sequence ends.
            highlightedIndex = GameScreen.toUnsigned(animFrames[animTimer + 2 + pauseTimer]);
            ++pauseTimer;
            if (pauseTimer >= moveTimer) {
                animTimer = 0;
                moveTimer = 0;
                pauseTimer = 0;
            }
        }
        if (highlightedIndex == -1) {
            return;
        }
        // Every executed entry clears the pending state and the action lock. Branches below that
        // need another state set nextState again before returning.
        nextState = 0;
        actionLocked = false;
        // animDurations maps a script id to its start offset in animFrames. animFrames[start] is
        // the opcode and the following slots are its operands.
        type = animDurations[GameScreen.toUnsigned(highlightedIndex)];
        highlightedIndex = -1;
        // Opcode 13 starts a sequence: the length is at type+1 and the script ids start at type+2.
        // The first id is resolved and run at once, so pauseTimer starts at 1 and the next call
        // continues with the second id.
        if (type != -1 && animFrames[type] == 13) {
            animTimer = type;
            moveTimer = animFrames[type + 1];
            type = animDurations[GameScreen.toUnsigned(animFrames[animTimer + 2])];
            pauseTimer = 1;
        }
        switch (animFrames[type]) {
            case 0: {
                // baseMode follows whether the "G" record store exists and is rechecked on every
                // such opcode.
                if (SpriteRenderer.recordStoreExists("G")) {
                    baseMode = 1;
                } else {
                    baseMode = 0;
                }
                GameScreen.queueScript(301, (short)1, 3);
                return;
            }
            case 1: {
                // pickNextUnit runs only while currentLevel is nonzero.
                if (currentLevel != 0) {
                    GameScreen.pickNextUnit();
                }
                return;
            }
            case 2: {
                flagP = false;
                busy2 = false;
                hasKey = false;
                animating = false;
                cancelled = true;
                lastEntity = currentLevel;
                // n sums bit 0 of word 0, plus 2 when word 3 is -1, plus 1 when there are no item
                // slots, so it ranges from 0 to 4. A retreat is offered only when n is exactly 1.
                int n = (entityData[currentLevel2 * 4] & 1) + (entityData[currentLevel2 * 4 + 3] == -1 ? 2 : 0) + (GameScreen.getItemSlots(currentLevel2) == 0 ? 1 : 0);
                canRetreat = GameScreen.findEntry(41, 1) != -1 && n == 1;
                fightWon = canRetreat;
                // Word 0 holds bits 1-4, bits 5-7 and the bits from 8 up as separate fields. Each
                // is extracted here and passed on with a random addition.
                GameScreen.initStage(n, entityData[currentLevel2 * 4] >> 1 & 0xF,
                        (entityData[currentLevel2 * 4] >> 5 & 7) + SpriteRenderer.randomInt(GameScreen.getArmorBonus() + GameScreen.getSpeedBonus() + 1),
                        (entityData[currentLevel2 * 4] >> 8) + 1 + SpriteRenderer.randomInt(currentPlayer * 2));
                GameScreen.computeSortKeysB();
                if (currentLevel != 0) {
                    advancing = true;
                    active = GameScreen.readPairB(0);
                } else {
                    advancing = false;
                    int highScore = 0;
                    // Picks the slot with the largest stat value. Ties keep the earlier slot. If
                    // no value exceeds 0, active keeps its previous value.
                    for (int i = 0; i < activeSlots.length; ++i) {
                        int v = unitStats[unitHealth[i * 2] * recordStride + 4] >> 1;
                        if (highScore < v) {
                            highScore = v;
                            active = (short)i;
                        }
                    }
                }
                // currentLevel is 0 when active is below readPairB(0), otherwise the current
                // entity index. Later branches call pickNextUnit only when it is nonzero.
                currentLevel = active < GameScreen.readPairB(0) ? 0 : currentLevel2;
                cursorX2 = 0;
                cursorY2 = 0;
                firstFrame2 = true;
                nextState = 6;
                SoundManager.queueTrack(2);
                return;
            }
            case 3: {
                if (animFrames[type + 2] == -1) {
                    GameScreen.setCellState(currentLevel2, animFrames[type + 1]);
                } else {
                    GameScreen.setCellState(animFrames[type + 2], animFrames[type + 1]);
                }
                return;
            }
            case 4: {
                short code;
                if ((code = animFrames[type + 1]) > 0) {
                    GameScreen.updateCell(currentLevel2);
                    money = GameScreen.computeTotalPower();
                    return;
                }
                // Positive codes update the current entity. Zero and negative codes select a
                // special handler by their magnitude, and zero matches none.
                switch (-code) {
                    case 1: {
                        if (GameScreen.readPairB(0) != 0) {
                            GameScreen.queueScript(45, (short)0, 3);
                        } else if (categoryId == 17) {
                            highlightedIndex = 22;
                        } else {
                            highlightedIndex = 23;
                        }
                        return;
                    }
                    case 2: {
                        if (achievements[2] == 1 && GameScreen.findEntry(1, 2) != -1 && GameScreen.findEntry(2, 2) != -1) {
                            highlightedIndex = 59;
                        } else {
                            highlightedIndex = 60;
                        }
                        return;
                    }
                    case 3: {
                        achievements[2] = 2;
                        checkpointA = 0;
                        short s = 1;
                        achievements[3] = (byte)s;
                        nextState = 21;
                        return;
                    }
                    case 4: {
                        nextState = -100;
                        bestScore = -10;
                        currentLevel = 0;
                        // Tile coordinates are converted to pixels using the tile size.
                        GameScreen.origin = GameScreen.getItemType(currentLevel) * tileWidth;
                        GameScreen.byteOffset = GameScreen.getItemLevel(currentLevel) * tileHeight;
                        blockGrid = GameScreen.computeReachable(terrainGrid);
                        actionPending = true;
                        pathData = GameScreen.findPath(terrainGrid, blockGrid, GameScreen.getItemType(currentLevel), GameScreen.getItemLevel(currentLevel), (byte)4, (byte)3);
                        highlightIndices = new int[]{GameScreen.getItemType(currentLevel), GameScreen.getItemLevel(currentLevel), 1};
                        actionLocked = true;
                        inMenu = true;
                        return;
                    }
                    case 5: {
                        if (SpriteRenderer.recordStoreExists("G")) {
                            baseMode = 1;
                        } else {
                            baseMode = 0;
                        }
                        highlightedIndex = 264;
                        return;
                    }
                    case 6: {
                        if (SpriteRenderer.recordStoreExists("G")) {
                            baseMode = 1;
                        } else {
                            baseMode = 0;
                        }
                        highlightedIndex = 263;
                        return;
                    }
                    case 7: {
                        if (!GameScreen.mergeEntries(0, (int)((short)((entityData[currentLevel2 * 4] >> 1 & 15) + 3)), 0) && currentLevel2 >= firstUnitIndex) {
                            if (currentLevel != 0) {
                                GameScreen.pickNextUnit();
                            }
                            GameScreen.queueScript(303, (short)0, 3);
                            return;
                        }
                        GameScreen.updateCell(currentLevel2);
                        return;
                    }
                    case 8: {
                        nextState = -100;
                        if (GameScreen.findEntry(32, 2) != -1) {
                            highlightedIndex = 156;
                        } else if (achievements[4] == 1) {
                            highlightedIndex = 155;
                        } else {
                            highlightedIndex = 154;
                        }
                        return;
                    }
                    case 9: {
                        if (GameScreen.findEntry(38, 2) != -1) {
                            highlightedIndex = 265;
                        } else {
                            highlightedIndex = 0;
                        }
                        return;
                    }
                    case 10: {
                        nextState = -100;
                        if (achievements[3] == 2) {
                            highlightedIndex = 163;
                        } else {
                            highlightedIndex = 162;
                        }
                        return;
                    }
                    case 11: {
                        if (categoryId == 5) {
                            GameScreen.mergeEntries(0, 26, 2);
                        } else if (categoryId == 9) {
                            GameScreen.mergeEntries(0, 24, 2);
                        } else {
                            GameScreen.mergeEntries(0, 25, 2);
                        }
                        return;
                    }
                    case 12: {
                        nextState = -100;
                        byte c = GameScreen.getAttackBonus();
                        // The required bonus depends on the category: 2 for categories 13 and 9, 4
                        // for 6 and 10, and 6 for any other.
                        if (c >= 2 && (categoryId == 13 || categoryId == 9) || c >= 4 && (categoryId == 6 || categoryId == 10) || c >= 6) {
                            // Raises the field above bit 5 of word 2 by one, truncated to a byte.
                            GameScreen.setCellState(currentLevel2, (short)((byte)((entityData[currentLevel2 * 4 + 2] >> 5) + 1)));
                            highlightedIndex = 182;
                        } else {
                            highlightedIndex = 181;
                        }
                        return;
                    }
                    case 13: {
                        --checkpointB;
                        highlightedIndex = 0;
                        return;
                    }
                    case 14: {
                        int i = 0;
                        while (i < GameScreen.readPairB(0)) {
                            // Entries are two-wide starting at readPairA(0). The second slot is
                            // decremented, and the entry is removed once it reaches zero or below.
                            if (SpriteRenderer.randomInt(1) == 0 && (unitData[i * 2 + 1 + GameScreen.readPairA(0)] -= SpriteRenderer.randomInt(4)) <= 0) {
                                GameScreen.deleteEntry(0, i * 2 + GameScreen.readPairA(0), 2);
                                // deleteEntry shifts later pairs down into slot i, so i is stepped
                                // back to recheck the same slot rather than skip an entry.
                                --i;
                            }
                            ++i;
                        }
                        return;
                    }
                    case 15: {
                        if (GameScreen.findEntry(40, 2) != -1) {
                            highlightedIndex = 232;
                        } else {
                            highlightedIndex = 238;
                        }
                        return;
                    }
                    case 16: {
                        checkpointC = currentPlayer;
                        return;
                    }
                    case 17: {
                        // Index 106 is 26 * 4 + 2, word 2 of entity 26. toUnsigned makes a stored
                        // -40 match 216 as well.
                        if (GameScreen.toUnsigned(entityData[106] >> 5) == 216) {
                            GameScreen.setCellState(26, (short)-14);
                        }
                        return;
                    }
                    case 18: {
                        if (SpriteRenderer.recordStoreExists("G")) {
                            baseMode = 1;
                        } else {
                            baseMode = 0;
                        }
                        nextState = 1;
                        return;
                    }
                    case 101: {
                        if (GameScreen.readPairB(0) == 0) {
                            GameScreen.queueScript(27, (short)0, 3);
                        } else {
                            short s = (short)2;
                            achievements[0] = (byte)s;
                            highlightedIndex = 15;
                        }
                        return;
                    }
                    case 102: {
                        if (achievements[1] == 1 && GameScreen.findEntry(39, 2) != -1) {
                            GameScreen.removeEntry(39, 2);
                            short s = (short)2;
                            achievements[1] = (byte)s;
                            highlightedIndex = 35;
                        } else {
                            money = GameScreen.computeTotalPower();
                            highlightedIndex = 41;
                        }
                        return;
                    }
                    case 104: {
                        if (checkpointB <= -8) {
                            achievements[4] = 2;
                            highlightedIndex = 81;
                        } else {
                            highlightedIndex = 80;
                        }
                    }
                }
                return;
            }
            case 5: {
                short entity = animFrames[type + 1];
                short area = animFrames[type + 2];
                short cellX = animFrames[type + 3];
                short cellY = animFrames[type + 4];
                // position word: x in bits 0-4, y in bits 5-9, area from bit 10
                if (entity == -1) {
                    // -1 rewrites the current entity's position from its own values and the
                    // current categoryId. The area, x and y operands are ignored for the write,
                    // but area is still compared below.
                    entityData[currentLevel2 * 4 + 1] = (short)(GameScreen.getItemType(currentLevel2) | GameScreen.getItemLevel(currentLevel2) << 5 | categoryId << 10);
                } else {
                    // For x 3, y 4, area 2 this stores 3 | 4 << 5 | 2 << 10 = 2179.
                    entityData[entity * 4 + 1] = (short)(cellX | cellY << 5 | area << 10);
                }
                // Entity 0 also moves the view origin, in pixels, and returns before the area
                // check.
                if (entity == 0) {
                    GameScreen.origin = (short)(cellX * tileWidth);
                    GameScreen.byteOffset = (short)(cellY * tileHeight);
                    inMenu = true;
                    cursorIndex = animFrames[type + 2];
                    return;
                }
                // Tables are rebuilt only when the entity lands outside the current area.
                if (area != categoryId) {
                    GameScreen.buildCellTables();
                    if (currentLevel != 0) {
                        GameScreen.pickNextUnit();
                        return;
                    }
                }
                return;
            }
            case 6: {
                if (animFrames[type + 1] != -1) {
                    musicId = GameScreen.toUnsigned(animFrames[type + 1]);
                } else {
                    musicId = -1;
                }
                shakeY = animFrames[type + 2];
                // -1 selects the default value 161.
                if (shakeY == -1) {
                    shakeY = 161;
                }
                short count;
                // Menu entries follow as pairs from type+4: an item id (-1 for none) and then a
                // palette id.
                menuItems = new short[count = animFrames[type + 3]];
                paletteB = new short[count];
                for (int i = 0; i < count; ++i) {
                    if (animFrames[type + 4 + i * 2] != -1) {
                        menuItems[i] = GameScreen.toUnsigned(animFrames[type + 4 + i * 2]);
                    } else {
                        menuItems[i] = -1;
                    }
                    paletteB[i] = GameScreen.toUnsigned(animFrames[type + 4 + 1 + i * 2]);
                }
                if (musicId != -1) {
                    bufferShorts = GameScreen.loadTable(musicId, 104);
                } else {
                    bufferShorts = null;
                }
                // count must be at least 1, because the first item is read here.
                if (menuItems[0] != -1) {
                    altSpriteTable = GameScreen.loadTable(menuItems[0], 104);
                } else {
                    altSpriteTable = null;
                }
                menuIndex = 0;
                nextState = 14;
                return;
            }
            case 8: {
                int shift = animFrames[type + 1] >> 2;
                // The operand packs an id in the bits above 2 and a mode in the low 2 bits. A
                // negative id is shifted up by 64, so operand -4 gives id 63 with mode 0, and
                // operand 41 gives id 10 with mode 1.
                if (!GameScreen.mergeEntries(0, (int)((short)(shift + (shift < 0 ? 64 : 0))), animFrames[type + 1] & 3) && currentLevel2 >= firstUnitIndex) {
                    // When the merge fails for a unit entity, the failure script runs instead and
                    // updateCell is skipped.
                    if (currentLevel != 0) {
                        GameScreen.pickNextUnit();
                    }
                    GameScreen.queueScript(303, (short)0, 3);
                    return;
                }
                GameScreen.updateCell(currentLevel2);
                // All four entries 28, 30, 34 and 35 must be present. Only then are they removed
                // together and replaced by entry 21. n only tracks which id is probed next.
                int n = 28;
                if (GameScreen.findEntry(n, 1) != -1) {
                    n = 30;
                    if (GameScreen.findEntry(n, 1) != -1) {
                        n = 34;
                        if (GameScreen.findEntry(n, 1) != -1) {
                            n = 35;
                            if (GameScreen.findEntry(n, 1) != -1) {
                                GameScreen.removeEntry(28, 1);
                                GameScreen.removeEntry(30, 1);
                                GameScreen.removeEntry(34, 1);
                                GameScreen.removeEntry(35, 1);
                                GameScreen.mergeEntries(0, 21, 1);
                            }
                        }
                    }
                }
                return;
            }
            case 9: {
                GameScreen.updateCell(animFrames[type + 1] == -1 ? currentLevel2 : animFrames[type + 1]);
                return;
            }
            case 10: {
                achievements[animFrames[type + 1]] = 1;
                return;
            }
            case 11: {
                achievements[animFrames[type + 1]] = 2;
                // Integer arithmetic, so index 3 adds 40 * 5 / 2 = 100.
                elapsed += 40 * (2 + animFrames[type + 1]) / 2;
                return;
            }
            case 12: {
                int n = GameScreen.toUnsigned(animFrames[type + 1]);
                // Jumps to another script. The operand is read as unsigned so ids up to 255 fit in
                // a signed slot.
                GameScreen.queueScript(n, (short)0, 3);
                return;
            }
            case 14: {
                short v = animFrames[type + 1];
                GameScreen.removeEntry(v, 1);
            }
        }
    }

    /**
     * Maps a signed byte value into 0..255 by adding 256 to negatives, so -1 becomes 255 and -56
     * becomes 200. Inputs below -256 would stay negative.
     */
    private static short toUnsigned(int n) {
        return (short)(n + (n >= 0 ? 0 : 256));
    }

    private static void queueScript(int scriptId, short mode, int track) {
        // -1 ignores the request entirely, leaving lastPick, nextState and modeFlag unchanged.
        if (scriptId != -1) {
            lastPick = scriptId;
            busy = false;
            nextState = 7;
            modeFlag = mode;
            // A track of -1 queues the script without queueing a sound.
            if (track != -1) {
                SoundManager.queueTrack(track);
            }
        }
    }

    private static void setCellState(int n, short a) {
        // Keeps the low 5 bits of word 2 and replaces everything above them with the new value. A
        // word of 0x23 set to 4 becomes 3 | 4 << 5 = 0x83.
        entityData[n * 4 + 2] = (short)(entityData[n * 4 + 2] & 31 | a << 5);
    }

    private static void updateCell(int n) {
        int n2 = entityData[n * 4 + 1] >> 10;
        // Keeps x and y (bits 0-9) and rewrites only the area field. Entities below firstUnitIndex
        // always get 31. Others get the negated area if it was positive, else 31. Because the
        // field is read back with a signed shift, area 5 becomes -5 on the first call and 31 on
        // the next.
        entityData[n * 4 + 1] = (short)(entityData[n * 4 + 1] & 1023 | (n < firstUnitIndex ? 31 : (n2 > 0 ? -n2 : 31)) << 10);
        GameScreen.buildCellTables();
        if (currentLevel != 0) {
            GameScreen.pickNextUnit();
        }
    }
}
