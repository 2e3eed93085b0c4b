import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
  public static GameScreen instance = new GameScreen();
  public static boolean dirty = true;
  public static boolean boardReady = true;
  public static boolean paused = false;
  public static boolean fastMode = false;
  public static byte difficulty = 1;
  public static byte speedSetting = 2;
  public static byte baseMode = 0;
  // State machine
  // current state
  public static short state = -2;
  /**
   * Queued transition target; -100 means no transition is pending. State handlers skip work while
   * nextState holds another value.
   */
  public static short nextState = -100;
  // pending area, applied as areaId on the next transition
  public static short pendingArea = -100;
  public static short[] bufferShorts = null;
  public static short[] altSpriteTable = null;
  public static int cursor = 0;

  // Gameplay state
  // whose turn it is: 0 the player, else the acting entity (an index into turnOrder on the map)
  private static int turnOwner = 0;
  private static int offsetX = 0;
  private static int offsetY = 0;
  // path between origin and checkpoint
  private static byte[] pathData = null;

  private static int checkpointX = -1;
  private static int checkpointY = -1;
  private static int cursorX = 0;
  private static int cursorY = 0;
  private static int activeIndex = 0;

  private static int focusIndex = -1;
  /**
   * The attack target's unit index; 100 means no target, the same value findUnitAt returns for an
   * empty cell.
   */
  private static int targetUnit = 100;
  private static boolean shooting = false;
  private static boolean hasKey = false;
  private static boolean animating = false;
  private static boolean cancelled = false;
  private static boolean firstFrame = true;
  private static int activeSpell = -1;
  private static int pageCount = 0;
  private static int pageOffset = 0;

  // Rendering helpers
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int cellSize = 8;
  // Viewport state
  // column offset at last scroll check
  private static int lastScrollCol;
  // row offset at last scroll check
  private static int lastScrollRow;
  // circular buffer write cursor (col)
  private static int tileCol;
  // circular buffer write cursor (row)
  private static int tileRow;
  // largest horizontal scroll offset of the map
  private static int lastViewOffsetX = 0;
  // largest vertical scroll offset of the map
  private static int lastViewOffsetY = 0;
  // cursor column saved when leaving state 0
  private static int savedMapX;
  // cursor row saved when leaving state 0
  private static int savedMapY = 0;
  // cursor column saved when leaving state 6
  private static int savedBattleX;
  // cursor row saved when leaving state 6
  private static int savedBattleY = 0;
  public static int tileWidth = 8;
  public static int tileHeight = 8;
  public static int extraHeight = 8;
  public static int hudHeight = 8 * 8;
  public static short[][] screenTileAtlas = null;
  public static short[][] terrainTileAtlas0 = null;
  public static short[][] terrainTileAtlas1 = null;
  // active tile atlas (points to one of the above)
  public static short[][] tileAtlas = screenTileAtlas;
  /**
   * Sized once at class load from the default tile size: 127 / 8 + 3 = 18 columns and 143 / 8 + 3
   * = 20 rows. Changing tileWidth later does not resize these arrays.
   */
  // viewport column count
  private static int viewCols = 127 / tileWidth + 3;
  // viewport row count
  private static int viewRows = 143 / tileHeight + 3;
  // map column shown in each viewport column slot
  private static int[] slotColumns = new int[viewCols];
  // map row shown in each viewport row slot
  private static int[] slotRows = new int[viewRows];
  // Map data
  public static short areaId = 12;
  public static byte terrainKind = 0;
  // raw map cells
  /**
   * Both grids are 17 by 17 and are indexed by x, then y.
   */
  public static byte[][] terrainGrid = new byte[17][17];
  // overlay
  public static byte[][] blockGrid = new byte[17][17];
  public static short mapWidth = 0;
  public static short mapHeight = 0;
  public static int blockWidth = 16;
  public static int blockHeight = 19;
  // image id of the active tile atlas
  private static short atlasImageId = 0;
  public static Image atlasImage;
  public static Graphics canvasGraphics;
  public static Graphics backGraphics;
  // Map object tables: regions (x1, y1, x2, y2) of marked tile types
  // type 1 regions
  private static byte[] inputBuffer = new byte[0];
  // type 4 regions
  private static byte[] detailData = new byte[0];
  // type 7 regions
  private static byte[] helpData = new byte[0];
  // positions of type 12 ([0],[1] and [4],[5]) and type 13 ([2],[3] and [6],[7])
  private static byte[] layoutData = new byte[0];
  // type 10 and 11 cells
  private static byte[] infoData = new byte[0];
  private static int pendingCommand = 0;
  // Transition / timing state
  public static long startTime = 0;
  public static boolean actionLocked = false;
  public static boolean inMenu = false;
  public static boolean actionPending = false;
  public static int money = 0;
  public static byte heroLevel = 1;
  public static int heroExperience = 0;
  public static int nextLevelExperience = 100;
  public static byte attackLevel = 0;
  public static byte armorLevel = 0;
  public static byte agilityLevel = 0;
  public static byte magicLevel = 0;
  public static int currentEntity = 1;
  public static int pendingScript = -1;
  public static int[] areaEntities;
  public static int[] turnOrder;
  public static int[] damageTable;
  public static int[] extraOffsets;
  public static short[] scriptData;
  public static short[] scriptOffsets;
  public static short[] entityData;
  public static short[] spellItemRecords;
  // Number of shorts per record in unitStats.
  public static byte recordStride = 6;
  public static short[] unitStats;
  public static byte[] listEntries;
  public static byte[] listHeaders;
  public static byte[] achievements = new byte[8];
  public static byte[] visitedAreas = new byte[21];
  public static int[] activeSlots;
  public static short[] unitHealth;
  public static byte[] unitPositions;
  public static byte[] unitFlags;
  public static byte[] cellInfo;
  public static byte[] obstacleCells;
  // Menu / UI state
  // current menu cursor position
  public static int menuCursor = 0;
  public static int menuTop = 2;
  // tile cursor X
  public static int tileCursorX = 0;
  // tile cursor Y
  public static int tileCursorY = 0;
  /**
   * Full 128x160 screen. altClipRect below leaves out the top 8 rows.
   */
  public static final int[] clipRect = {0, 0, 16 * 8, 20 * 8};
  public static final int[] altClipRect = {0, 8, 16 * 8, 19 * 8};
  public static final int[] wideClipRect = {0, 0, 18 * 8, 20 * 8};
  // current clip rect
  public static int[] activeClip = clipRect;
  public static byte[] emptyBytes = new byte[]{
      0, 0 + 1, 3 * 2, 2 + 3, 3 + 6,
      2 + 5, 2 * 8, 2 * 7, 1 + 2, 1 + 2,
      2, 2 * 7 + 1, 1 + 3, 3 * 4 + 1, 2 * 5 + 1, 3 * 4, 2 * 5, 8, 8, 4 + 9, 4 + 9,
      1 + 2, 2 * 8 + 1, 3 * 5 + 4, 1 + 5, 3 * 6 + 2, 3 * 6 + 2};
  // tile type table for the active atlas
  private static byte[] tileTypes = null;
  private static byte[] screenTileTypes = null;
  private static byte[] terrainTileTypes0 = null;
  private static byte[] terrainTileTypes1 = null;
  public static long timeoutDeadline = 0L;
  public static boolean hintActive = false;
  public int keyStage = 0;
  // Animation / encounter state
  public static short[][] spriteAnimations;
  public static byte[] iconIndices;
  public static long lastKeyTime = 0L;
  public static boolean firstKeyPress = true;
  public static int stepCount = 0;
  public static int turnCount = 0;
  public static int sequenceLength = 0;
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
  /** When true, {@link #drawOverlay} draws the overlay tiles of {@link #blockGrid} in state 6. */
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
  public static boolean commandReady = true;
  private static int keyRepeat = 0;
  public static int lastKey = -1;
  private static boolean dirty3 = false;
  public static int lastEntity = 0;
  public static int sequenceStart = 0;
  public static int sequencePosition = 0;
  // text entry shown on entering states 7/11/22, or -1
  public static int shownText = -1;
  public static boolean busy = false;
  public static int bestScore = 0;
  public static int firstUnitIndex = 38;
  public static boolean advancing = false;
  public static int levelRows = 5;
  public static boolean firstFrame2 = true;
  public static int checkpointA = -1;
  public static int checkpointB = -1;
  public static int checkpointC = -1;
  public static boolean canRetreat = false;
  public static boolean fightWon = false;
  public static short[] menuItems = null;
  public static short[] menuScripts = null;
  public static int menuIndex = 0;
  public static int shakeY = -1;
  public static short musicId = -1;

  /** Menu cursor position saved when leaving state 1. */
  public static int savedMenuIndex = 0;

  public static short frameCounter = 0;

  /** Record index read on entering state 10. */
  public static int optionSlot = 0;
  public static int hitIndex = -1;

  public static short menuScroll = 0;
  public static short detailScroll = 0;
  public static int fillCount = 0;

  public static boolean inputLocked = false;
  public static boolean inputCaptured = false;
  private static byte[] flagBytes;
  public static boolean hudVisible = false;
  public static int walkIndex = 0;
  public static boolean hudDirty = false;
  public static int[] menuX = null;
  public static int[] menuY = null;
  public static int[] jitterX = null;
  public static int[] jitterDir = null;
  public static short highlightTile = 0;
  private static short scrollRow = 0;
  private static byte[] listLayout = new byte[0];
  private static byte[] popupLayout = new byte[0];
  public static byte[] dataBlock = new byte[0];
  public static short detailSprite;
  public static short detailValue;
  public static short detailName;
  public static byte volume = 2;
  public static short lastState = -100;
  public static short[] extraLines = null;
  public static int tick = 0;
  private static boolean dialogOpen = false;
  public static Graphics imageGraphics;
  private static byte[] scratchBuffer = new byte[0];
  public static long splashStartTime = 0L;
  private static byte[] titleText = null;
  private static byte[] bodyText = null;
  public static short splashImage = 1;
  public static int scrollStep = 5;
  public static int shotStep = 0;
  public static int lastSelection = -1;

  public static int hudX = 0;

  public static int hudY = 0;

  public static int column = 0;

  public static int curRow = 0;

  public static int blinkTimer = 0;

  public static int mapPage = 0;
  public static int animLimit = 1;

  public static int savedX = 0;

  public static int hintTimer = 0;

  public static int flashTimer = 0;
  // -1 keeps the bonus counting off until it is set to 0.
  public static int bonusCounter = -1;
  public static int cellsPerPage = 0;
  public static int columnsPerRow = 0;
  public static int columnIndex = 0;
  public static int pathIndex = 0;

  public static short dropChance = 0;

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


  public GameScreen() {
    // Replaces the instance made by the static field, so instance refers to the last screen
    // constructed.
    instance = this;
    setFullScreenMode(true);
  }

  private static short listStart(int idx) {
    return listHeaders[idx * 2];
  }

  private static short listCount(int idx) {
    // Only entry 0 is shifted by one, and only while shiftFirstEntry is set.
    return (short) (listHeaders[idx * 2 + 1] + ((idx == 0 && shiftFirstEntry) ? 1 : 0));
  }

  private static int getEntityStrength(int entity) {
    // entityData holds 4 shorts per entity. The high byte of the first one is scaled by (5 +
    // areaId) / 5, so with the default areaId 12 and a high byte of 10 this gives 10 * 17
    // / 5 = 34.
    return (entityData[entity * 4] >> 8) * (5 + areaId) / 5;
  }

  private static int findEntityAt(short x, short y) {
    for (short activeI = 0; activeI <= areaEntities.length - 1; activeI++) {
      // Entries of -1 in areaEntities are empty and are skipped. No match returns -100.
      if (areaEntities[activeI] != -1 && x == getEntityX(areaEntities[activeI])
                                    && y == getEntityY(areaEntities[activeI])) {
        return areaEntities[activeI];
      }
    }
    return -100;
  }

  private static byte getEntityX(int entity) {
    // x is the low 5 bits of the second short, and getEntityY takes the next 5 bits. A value
    // of 67 gives x 3 and y 2.
    return (byte) ((entityData[entity * 4 + 1]) & 31);
  }

  private static byte getEntityY(int entity) {
    return (byte) ((entityData[entity * 4 + 1] >> 5) & 31);
  }

  private static short getMovePoints(int entity) {
    // Entity 0, the hero, gains 1 point when findItemIndex(38, 2) finds an entry and 2 more when
    // findItemIndex(31, 1) does.
    return
        (short)
        ((entityData[entity * 4 + 2] & 31) + ((entity == 0) ? ((findItemIndex(38, 2) != -1) ? 1 : 0) + ((findItemIndex(31, 1) != -1) ? 2 : 0) : 0));
  }

  private static boolean isRanged(int type) {
    if ((unitStats[type * recordStride + 3] & 1) > 0) {
      return true;
    }
    return false;
  }

  private static boolean canFly(int type) {
    if ((unitStats[type * recordStride + 4] & 1) > 0) {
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

    // In states 0 and 6, keys are handled only when turnOwner is 0 and hasKey is false. In
    // every other state except -1 they are always handled.
    if (state != 6 && state != 0 || turnOwner == 0 && !hasKey) {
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
                  findEntityAt((short) (tileCursorX + scrollX / tileWidth),
                                (short) (tileCursorY + scrollY / tileHeight))) != -100 && activeIndex != 0) {
                if ((tY = getEntityStrength(activeIndex)) > 0) {
                  // A scaled width below 30, below 50, or anything larger picks script 393, 394 or
                  // 395.
                  queueText(tY < 30 ? 393 : tY < 50 ? 394 : 395, (short) 0, 3);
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
                  highlightIndices = new int[]{getEntityX(turnOwner), getEntityY(turnOwner), 2};
                }

                actionLocked = true;
                inMenu = true;
              }
            }
          }

          if (state == 6 && turnOwner == 0 && !actionLocked && !shooting
              && commandReady && !animating && !hasKey) {
            if (code == 48) {
              // findUnitAt signals no unit with 100, unlike the -100 used by findEntityAt.
              if ((hoverSlot = findUnitAt(-1, tileCursorX, tileCursorY)) != 100) {
                // unitHealth holds pairs of unit type and health. Only types below 14 open this
                // view.
                if (unitHealth[hoverSlot * 2] < 14) {
                  // Health of one figure, from the type's stats record.
                  short figureHealth = unitStats[unitHealth[hoverSlot * 2] * recordStride + 2];

                  loadUnit(unitHealth[hoverSlot * 2],
                           (short) ((unitHealth[hoverSlot * 2 + 1] + figureHealth - 1) / figureHealth),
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
              selectNextUnit();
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
      DataInputStream stream = SpriteRenderer.openResource(basename);

      int offset = 0;
      total = stream.readByte();

      for (int i = 0; i < tableIdx; i++) {
        // When flag is set, each table carries an extra leading terrainKind byte that its stored
        // size does not count, hence the added 1.
        offset += stream.readInt() + (flag ? 1 : 0);
      }

      // The header is a count byte, then one int size per table. After reading tableIdx sizes,
      // this skips the remaining size ints and the data of the earlier tables. With total 3,
      // tableIdx 1 and a first size of 100 plus the flag byte, it skips 2 * 4 + 101 = 109 bytes.
      stream.skip((total - tableIdx) * 4 + offset);

      if (flag) {
        terrainKind = stream.readByte();
      }

      byte[][]
          grid =
          new byte[stream.readShort()][stream.readShort()];

      for (int y = 0; y < grid.length; y++) {
        grid[y] = SpriteRenderer.readBytes(stream, grid[0].length);
      }

      // Entity records are appended only the first time this area loads. The visitedAreas entry
      // then marks it, so loading the table again adds no duplicates.
      if (flag && visitedAreas[areaId] == 0) {
        visitedAreas[areaId] = 1;
        short entries = stream.readShort();

        for (int i = 0; i < entries; i++) {
          entityData = spliceShorts(entityData, SpriteRenderer.readShorts(stream, 4), entityData.length, 0, 4);
        }
      }

      stream.close();
      return grid;
    } catch (Exception ex) {
      return null;
    }
  }

  private static void loadTables() throws Exception {
    DataInputStream stream = SpriteRenderer.openResource("t");

    // The chunk holds three tables, each a row-count byte, two short arrays and a byte array of
    // that length. They fill screenTileAtlas, terrainTileAtlas0 and terrainTileAtlas1 in that order.
    for (int i = 0; i < 3; i++) {
      byte rows = stream.readByte();
      short[][] ss;
      (ss = new short[2][rows])[0] = SpriteRenderer.readShorts(stream, rows);
      ss[1] = SpriteRenderer.readShorts(stream, rows);

      if (i == 0) {
        screenTileTypes = SpriteRenderer.readBytes(stream, rows);
        iconIndices = new byte[3];

        // Values 14, 16 and 15 mark the scrollbar's top, middle and bottom sprites. A missing
        // value leaves index 0, and a repeated one keeps the last match.
        for (int j = 0; j < screenTileTypes.length; j++) {
          if (screenTileTypes[j] == 14) {
            iconIndices[0] = (byte) j;
          }

          if (screenTileTypes[j] == 15) {
            iconIndices[2] = (byte) j;
          }

          if (screenTileTypes[j] == 16) {
            iconIndices[1] = (byte) j;
          }
        }
      } else if (i == 1) {
        terrainTileTypes0 = SpriteRenderer.readBytes(stream, rows);
      } else {
        terrainTileTypes1 = SpriteRenderer.readBytes(stream, rows);
      }

      switch (i) {
        case 0:
          screenTileAtlas = ss;
          break;
        case 1:
          terrainTileAtlas0 = ss;
          break;
        case 2:
          terrainTileAtlas1 = ss;
      }
    }
    stream.close();
  }

  private static void loadItemData() {
    try {
      DataInputStream stream;
      // Each array is prefixed by its short length and must be read in this order. A failure
      // leaves the remaining fields unchanged.
      unitStats = SpriteRenderer.readShorts(stream = SpriteRenderer.openResource("d"), stream.readShort());
      spellItemRecords = SpriteRenderer.readShorts(stream, stream.readShort());
      listEntries = SpriteRenderer.readBytes(stream, stream.readShort());
      listHeaders = SpriteRenderer.readBytes(stream, stream.readShort());
      stream.close();
    } catch (Exception ex) {
    }
  }

  private static void loadAnimData() {
    try {
      DataInputStream stream;
      // Same layout as loadItemData. entityData must be loaded before loadTable appends to it,
      // since splicing reads its length.
      scriptOffsets = SpriteRenderer.readShorts(stream = SpriteRenderer.openResource("q"), stream.readShort());
      scriptData = SpriteRenderer.readShorts(stream, stream.readShort());
      entityData = SpriteRenderer.readShorts(stream, stream.readShort());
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
    int visibleLines = (clip[3] - clip[1]) / SpriteRenderer.getLineHeight() - 1;
    int vOffset =
        (visibleLines >=
         lineOffsets.length - 1) ? ((clip[3] - clip[1] - ((lineOffsets.length - 1) * SpriteRenderer.getLineHeight())) / 2) : 2;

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
          SpriteRenderer.drawTextBytes(g,
                text,
                lineOffsets[i],
                lineOffsets[i + 1],
                clip[0] + tileWidth,
                clip[1] + tileHeight + (SpriteRenderer.getLineHeight() * (i - startLine)),
                align,
                clip);
        } else if (align == 2) {
          SpriteRenderer.drawTextBytes(g,
                text,
                lineOffsets[i],
                lineOffsets[i + 1],
                clip[2],
                clip[1] + tileHeight + (SpriteRenderer.getLineHeight() * (i - startLine)),
                align,
                clip);
        } else {
          SpriteRenderer.drawTextBytes(g,
                text,
                lineOffsets[i],
                lineOffsets[i + 1],
                ((clip[2] + tileWidth) + clip[0]) / 2,
                vOffset + clip[1] + tileHeight + (SpriteRenderer.getLineHeight() * (i - startLine)),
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
    g.drawImage(SpriteRenderer.loadImage(3), scrollbarX - atlasColumn(iconIndices[0], tileAtlas), y - atlasRow(iconIndices[0], tileAtlas), 0);
    g.setClip(scrollbarX, y + (height / 2), tileWidth, height / 2);
    g.drawImage(SpriteRenderer.loadImage(3),
                scrollbarX - atlasColumn(iconIndices[2], tileAtlas),
                (y + height) - tileHeight - atlasRow(iconIndices[2], tileAtlas),
                0);
  }

  private static short[] buildItemRows(int stringIndex, int lineWidth) {
    // -1 means no text. String i lies between textOffsets[i] and textOffsets[i + 1] in glyphData.
    if (stringIndex == -1) {
      return null;
    }

    short start = SpriteRenderer.textOffsets[stringIndex];
    byte[] line = sliceBytes(SpriteRenderer.glyphData, start, 1, SpriteRenderer.textOffsets[stringIndex + 1] - start);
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
        if (SpriteRenderer.measureText(line, end, i) > maxWidth) {
          tmp[resultCount++] = end;
          tmp[resultCount++] = (short) (wrap + 1);
        } else {
          tmp[resultCount++] = end;
        }

        end = (short) (i + 1);
        wrap = (short) (i + 1);
      } else if (line[i] == -1) {
        if (SpriteRenderer.measureText(line, end, i) > maxWidth) {
          // The line restarts after the previous word break, the last point where it still fitted.
          tmp[resultCount++] = end;
          end = (short) (wrap + 1);
        }

        wrap = i;
      }
    }

    if (SpriteRenderer.measureText(line, end, i) > maxWidth) {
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

    // Once heroExperience reaches nextLevelExperience with no move, pending state or script,
    // text 308 is queued.
    if (state == 0 && heroExperience >= nextLevelExperience && sequenceLength == 0
         && nextState == -100 && pendingScript == -1) {
      queueText(308, (short) 23, 3);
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
        checkVictory();
      }
    }
  }

  private static void runScript() {
    short type = -1;
    if (sequenceLength != 0) {
      // While a sequence is running (sequenceLength != 0), each call takes the next script id
      // from the sequence body, one entry per call. Once sequencePosition reaches the length, all
      // three counters reset so the sequence ends.
      pendingScript = toUnsigned(scriptData[sequenceStart + 2 + sequencePosition]);
      ++sequencePosition;
      if (sequencePosition >= sequenceLength) {
        sequenceStart = 0;
        sequenceLength = 0;
        sequencePosition = 0;
      }
    }
    if (pendingScript == -1) {
      return;
    }
    // Every executed entry clears the pending state and the action lock. Branches below that
    // need another state set nextState again before returning.
    nextState = 0;
    actionLocked = false;
    // scriptOffsets maps a script id to its start offset in scriptData. scriptData[start] is
    // the opcode and the following slots are its operands.
    type = scriptOffsets[toUnsigned(pendingScript)];
    pendingScript = -1;
    // Opcode 13 starts a sequence: the length is at type+1 and the script ids start at type+2.
    // The first id is resolved and run at once, so sequencePosition starts at 1 and the next call
    // continues with the second id.
    if (type != -1 && scriptData[type] == 13) {
      sequenceStart = type;
      sequenceLength = scriptData[type + 1];
      type = scriptOffsets[toUnsigned(scriptData[sequenceStart + 2])];
      sequencePosition = 1;
    }
    switch (scriptData[type]) {
      case 0: {
        // baseMode follows whether the "G" record store exists and is rechecked on every
        // such opcode.
        if (SpriteRenderer.recordStoreExists("G")) {
          baseMode = 1;
        } else {
          baseMode = 0;
        }
        queueText(301, (short)1, 3);
        return;
      }
      case 1: {
        // nextFaction runs only while turnOwner is nonzero.
        if (turnOwner != 0) {
          nextFaction();
        }
        return;
      }
      case 2: {
        shiftFirstEntry = false;
        shooting = false;
        hasKey = false;
        animating = false;
        cancelled = true;
        lastEntity = turnOwner;
        // n sums bit 0 of word 0, plus 2 when word 3 is -1, plus 1 when there are no item
        // slots, so it ranges from 0 to 4. A retreat is offered only when n is exactly 1.
        int n = (entityData[currentEntity * 4] & 1) + (entityData[currentEntity * 4 + 3] == -1 ? 2 : 0) + (getMovePoints(currentEntity) == 0 ? 1 : 0);
        canRetreat = findItemIndex(41, 1) != -1 && n == 1;
        fightWon = canRetreat;
        // Word 0 holds bits 1-4, bits 5-7 and the bits from 8 up as separate fields. Each
        // is extracted here and passed on with a random addition.
        initStage(n, entityData[currentEntity * 4] >> 1 & 0xF,
            (entityData[currentEntity * 4] >> 5 & 7) + SpriteRenderer.randomInt(getArmorBonus() + getSpeedBonus() + 1),
            (entityData[currentEntity * 4] >> 8) + 1 + SpriteRenderer.randomInt(heroLevel * 2));
        sortStacksByRow();
        if (turnOwner != 0) {
          advancing = true;
          activeIndex = listCount(0);
        } else {
          advancing = false;
          int highScore = 0;
          // Picks the slot with the largest stat value. Ties keep the earlier slot. If
          // no value exceeds 0, active keeps its previous value.
          for (int i = 0; i < activeSlots.length; ++i) {
            int v = unitStats[unitHealth[i * 2] * recordStride + 4] >> 1;
            if (highScore < v) {
              highScore = v;
              activeIndex = (short)i;
            }
          }
        }
        // turnOwner is 0 when active is below listCount(0), otherwise the current
        // entity index. Later branches call nextFaction only when it is nonzero.
        turnOwner = activeIndex < listCount(0) ? 0 : currentEntity;
        tileCursorX = 0;
        tileCursorY = 0;
        firstFrame2 = true;
        nextState = 6;
        SoundManager.queueTrack(2);
        return;
      }
      case 3: {
        if (scriptData[type + 2] == -1) {
          setCellState(currentEntity, scriptData[type + 1]);
        } else {
          setCellState(scriptData[type + 2], scriptData[type + 1]);
        }
        return;
      }
      case 4: {
        short code;
        if ((code = scriptData[type + 1]) > 0) {
          updateCell(currentEntity);
          money = computeTotalPower();
          return;
        }
        // Positive codes update the current entity. Zero and negative codes select a
        // special handler by their magnitude, and zero matches none.
        switch (-code) {
          case 1: {
            if (listCount(0) != 0) {
              queueText(45, (short)0, 3);
            } else if (areaId == 17) {
              pendingScript = 22;
            } else {
              pendingScript = 23;
            }
            return;
          }
          case 2: {
            if (achievements[2] == 1 && findItemIndex(1, 2) != -1 && findItemIndex(2, 2) != -1) {
              pendingScript = 59;
            } else {
              pendingScript = 60;
            }
            return;
          }
          case 3: {
            achievements[2] = 2;
            checkpointA = 0;
            achievements[3] = 1;
            nextState = 21;
            return;
          }
          case 4: {
            nextState = -100;
            bestScore = -10;
            turnOwner = 0;
            // Tile coordinates are converted to pixels using the tile size.
            offsetX = getEntityX(turnOwner) * tileWidth;
            offsetY = getEntityY(turnOwner) * tileHeight;
            blockGrid = buildMoveMask(terrainGrid);
            actionPending = true;
            pathData = findPath(terrainGrid, blockGrid, getEntityX(turnOwner), getEntityY(turnOwner), (byte)4, (byte)3);
            highlightIndices = new int[]{getEntityX(turnOwner), getEntityY(turnOwner), 1};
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
            pendingScript = 264;
            return;
          }
          case 6: {
            if (SpriteRenderer.recordStoreExists("G")) {
              baseMode = 1;
            } else {
              baseMode = 0;
            }
            pendingScript = 263;
            return;
          }
          case 7: {
            if (!subinvMoveItem(0, (entityData[currentEntity * 4] >> 1 & 15) + 3, 0) && currentEntity >= firstUnitIndex) {
              if (turnOwner != 0) {
                nextFaction();
              }
              queueText(303, (short)0, 3);
              return;
            }
            updateCell(currentEntity);
            return;
          }
          case 8: {
            nextState = -100;
            if (findItemIndex(32, 2) != -1) {
              pendingScript = 156;
            } else if (achievements[4] == 1) {
              pendingScript = 155;
            } else {
              pendingScript = 154;
            }
            return;
          }
          case 9: {
            if (findItemIndex(38, 2) != -1) {
              pendingScript = 265;
            } else {
              pendingScript = 0;
            }
            return;
          }
          case 10: {
            nextState = -100;
            if (achievements[3] == 2) {
              pendingScript = 163;
            } else {
              pendingScript = 162;
            }
            return;
          }
          case 11: {
            if (areaId == 5) {
              subinvMoveItem(0, 26, 2);
            } else if (areaId == 9) {
              subinvMoveItem(0, 24, 2);
            } else {
              subinvMoveItem(0, 25, 2);
            }
            return;
          }
          case 12: {
            nextState = -100;
            byte c = getAttackBonus();
            // The required bonus depends on the area: 2 for areas 13 and 9, 4
            // for 6 and 10, and 6 for any other.
            if (c >= 2 && (areaId == 13 || areaId == 9) || c >= 4 && (areaId == 6 || areaId == 10) || c >= 6) {
              // Raises the field above bit 5 of word 2 by one, truncated to a byte.
              setCellState(currentEntity, (short)((byte)((entityData[currentEntity * 4 + 2] >> 5) + 1)));
              pendingScript = 182;
            } else {
              pendingScript = 181;
            }
            return;
          }
          case 13: {
            --checkpointB;
            pendingScript = 0;
            return;
          }
          case 14: {
            int i = 0;
            while (i < listCount(0)) {
              // Entries are two-wide starting at listStart(0). The second slot is
              // decremented, and the entry is removed once it reaches zero or below.
              if (SpriteRenderer.randomInt(1) == 0 && (listEntries[i * 2 + 1 + listStart(0)] -= SpriteRenderer.randomInt(4)) <= 0) {
                removeEntry(0, i * 2 + listStart(0), 2);
                // deleteEntry shifts later pairs down into slot i, so i is stepped
                // back to recheck the same slot rather than skip an entry.
                --i;
              }
              ++i;
            }
            return;
          }
          case 15: {
            if (findItemIndex(40, 2) != -1) {
              pendingScript = 232;
            } else {
              pendingScript = 238;
            }
            return;
          }
          case 16: {
            checkpointC = heroLevel;
            return;
          }
          case 17: {
            // Index 106 is 26 * 4 + 2, word 2 of entity 26. toUnsigned makes a stored
            // -40 match 216 as well.
            if (toUnsigned(entityData[106] >> 5) == 216) {
              setCellState(26, (short)-14);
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
            if (listCount(0) == 0) {
              queueText(27, (short)0, 3);
            } else {
              achievements[0] = 2;
              pendingScript = 15;
            }
            return;
          }
          case 102: {
            if (achievements[1] == 1 && findItemIndex(39, 2) != -1) {
              removeItem(39, 2);
              achievements[1] = 2;
              pendingScript = 35;
            } else {
              money = computeTotalPower();
              pendingScript = 41;
            }
            return;
          }
          case 104: {
            if (checkpointB <= -8) {
              achievements[4] = 2;
              pendingScript = 81;
            } else {
              pendingScript = 80;
            }
          }
        }
        return;
      }
      case 5: {
        short entity = scriptData[type + 1];
        short area = scriptData[type + 2];
        short cellX = scriptData[type + 3];
        short cellY = scriptData[type + 4];
        // position word: x in bits 0-4, y in bits 5-9, area from bit 10
        if (entity == -1) {
          // -1 rewrites the current entity's position from its own values and the
          // current areaId. The area, x and y operands are ignored for the write,
          // but area is still compared below.
          entityData[currentEntity * 4 + 1] = (short)(getEntityX(currentEntity) | getEntityY(currentEntity) << 5 | areaId << 10);
        } else {
          // For x 3, y 4, area 2 this stores 3 | 4 << 5 | 2 << 10 = 2179.
          entityData[entity * 4 + 1] = (short)(cellX | cellY << 5 | area << 10);
        }
        // Entity 0 also moves the view origin, in pixels, and returns before the area
        // check.
        if (entity == 0) {
          offsetX = (short)(cellX * tileWidth);
          offsetY = (short)(cellY * tileHeight);
          inMenu = true;
          pendingArea = scriptData[type + 2];
          return;
        }
        // Tables are rebuilt only when the entity lands outside the current area.
        if (area != areaId) {
          buildCellTables();
          if (turnOwner != 0) {
            nextFaction();
            return;
          }
        }
        return;
      }
      case 6: {
        if (scriptData[type + 1] != -1) {
          musicId = toUnsigned(scriptData[type + 1]);
        } else {
          musicId = -1;
        }
        shakeY = scriptData[type + 2];
        // -1 selects the default value 161.
        if (shakeY == -1) {
          shakeY = 161;
        }
        short count;
        // Menu entries follow as pairs from type+4: an item id (-1 for none) and then a
        // palette id.
        menuItems = new short[count = scriptData[type + 3]];
        menuScripts = new short[count];
        for (int i = 0; i < count; ++i) {
          if (scriptData[type + 4 + i * 2] != -1) {
            menuItems[i] = toUnsigned(scriptData[type + 4 + i * 2]);
          } else {
            menuItems[i] = -1;
          }
          menuScripts[i] = toUnsigned(scriptData[type + 4 + 1 + i * 2]);
        }
        if (musicId != -1) {
          bufferShorts = buildItemRows(musicId, 104);
        } else {
          bufferShorts = null;
        }
        // count must be at least 1, because the first item is read here.
        if (menuItems[0] != -1) {
          altSpriteTable = buildItemRows(menuItems[0], 104);
        } else {
          altSpriteTable = null;
        }
        menuIndex = 0;
        nextState = 14;
        return;
      }
      case 8: {
        int shift = scriptData[type + 1] >> 2;
        // The operand packs an id in the bits above 2 and a mode in the low 2 bits. A
        // negative id is shifted up by 64, so operand -4 gives id 63 with mode 0, and
        // operand 41 gives id 10 with mode 1.
        if (!subinvMoveItem(0, shift + (shift < 0 ? 64 : 0), scriptData[type + 1] & 3) && currentEntity >= firstUnitIndex) {
          // When the merge fails for a unit entity, the failure script runs instead and
          // updateCell is skipped.
          if (turnOwner != 0) {
            nextFaction();
          }
          queueText(303, (short)0, 3);
          return;
        }
        updateCell(currentEntity);
        // All four entries 28, 30, 34 and 35 must be present. Only then are they removed
        // together and replaced by entry 21. n only tracks which id is probed next.
        int n = 28;
        if (findItemIndex(n, 1) != -1) {
          n = 30;
          if (findItemIndex(n, 1) != -1) {
            n = 34;
            if (findItemIndex(n, 1) != -1) {
              n = 35;
              if (findItemIndex(n, 1) != -1) {
                removeItem(28, 1);
                removeItem(30, 1);
                removeItem(34, 1);
                removeItem(35, 1);
                subinvMoveItem(0, 21, 1);
              }
            }
          }
        }
        return;
      }
      case 9: {
        updateCell(scriptData[type + 1] == -1 ? currentEntity : scriptData[type + 1]);
        return;
      }
      case 10: {
        achievements[scriptData[type + 1]] = 1;
        return;
      }
      case 11: {
        achievements[scriptData[type + 1]] = 2;
        // Integer arithmetic, so index 3 adds 40 * 5 / 2 = 100.
        heroExperience += 40 * (2 + scriptData[type + 1]) / 2;
        return;
      }
      case 12: {
        int n = toUnsigned(scriptData[type + 1]);
        // Jumps to another script. The operand is read as unsigned so ids up to 255 fit in
        // a signed slot.
        queueText(n, (short)0, 3);
        return;
      }
      case 14: {
        short v = scriptData[type + 1];
        removeItem(v, 1);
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

  private static void queueText(int textId, short mode, int track) {
    // -1 ignores the request entirely, leaving shownText, nextState and modeFlag unchanged.
    if (textId != -1) {
      shownText = textId;
      busy = false;
      nextState = 7;
      modeFlag = mode;
      // A track of -1 queues the text without queueing a sound.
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
    buildCellTables();
    if (turnOwner != 0) {
      nextFaction();
    }
  }

  /**
   * Applies a queued state change: saves what the left state needs, resets the view, loads the map of the new state and sets it up.
   */
  private static void applyPendingState()
  {
    if (pendingArea != -100)
    {
      areaId = pendingArea;
      state = -1;
      nextState = -100;
      pendingArea = -100;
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
        savedMapX = tileCursorX;
        savedMapY = tileCursorY;
        pageCount = scrollX;
        pageOffset = scrollY;
        break;
      case 1:                   // Leaving menu state: remember the cursor position
        savedMenuIndex = menuCursor;
        break;
      case 6:                   // Leaving state 6: remember the cursor position
        savedBattleX = tileCursorX;
        savedBattleY = tileCursorY;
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
        if (turnOwner == 0 && checkpointX != -1 && checkpointY != -1)
        {
          actionPending = true;
          pathData = findPath(terrainGrid, blockGrid, getEntityX(0), getEntityY(0), (byte) checkpointX, (byte) checkpointY);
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
        menuCursor = savedMenuIndex;             // Set menu item to saved position
        tileCursorX = getRecordThird(detailData, menuCursor);
        tileCursorY = getRecordFourth(detailData, menuCursor);
        pathData = null;
        break;
      case 2:
      case 17:
      case 18:
      case 24:
        if (nextState != 24)
        {
          int tier = nextState == 17 ? 0 : nextState == 2 ? 1 : 2;
          cellInfo = sliceBytes(listEntries, listStart(0 + tier), listCount(0 + tier), 2);
          if (nextState == 17)
          {
            bufferShorts = buildItemRows(396, 104);
          }
          break;
        }
        int tier = 0;
        byte valueC = 0;
        byte valueD = 0;
        activeSpell = -1;
        cursor = 0;
        cellInfo = new byte[0];
        int entryA = findItemIndex(0, 2);
        int entryB = findItemIndex(39, 2);
        if (entryA != -1 || entryB != -1)
        {
          tier = (entryA != -1 ? listEntries[entryA + 1] : (byte) 0) + (entryB != -1 ? listEntries[entryB + 1] : (byte) 0);
          if (tier > 3)
          {
            tier = 3;
          }
          cellInfo = insertBytes(cellInfo, new byte[]{}, cellInfo.length, 0, 2);
        }
        int entryC;
        if ((entryC = findItemIndex(1, 2)) != -1)
        {
          valueC = listEntries[entryC + 1];
          cellInfo = insertBytes(cellInfo, new byte[]{}, cellInfo.length, 0, 2);
        }
        int entryD;
        if ((entryD = findItemIndex(2, 2)) != -1)
        {
          valueD = listEntries[entryD + 1];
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
        menuCursor = 0;
        break;
      case 6:
        inMenu = false;
        targetUnit = 100;
        cursorX = (short) getColumnX(unitPositions[activeIndex * 2], unitPositions[activeIndex * 2 + 1]);
        cursorY = (short) getRowY(unitPositions[activeIndex * 2 + 1]);
        if (savedBattleX == 0 && savedBattleY == 0)
        {
          tileCursorX = unitPositions[activeIndex * 2];
          tileCursorY = unitPositions[activeIndex * 2 + 1];
        }
        else
        {
          tileCursorX = savedBattleX;
          tileCursorY = savedBattleY;
        }
        updateBoardTiles();
        hitIndex = -1;
        commandReady = true;
        break;
      case 7:
      case 11:
      case 22:
        if (!busy && shownText != -1)
        {
          bufferShorts = splitLines(sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[shownText], 1, SpriteRenderer.textOffsets[shownText + 1] - SpriteRenderer.textOffsets[shownText]), SpriteRenderer.textOffsets[shownText], (mapWidth - 3) * tileWidth);
          shownText = -1;
        }
        if (nextState == 7 && bufferShorts.length > 5)
        {
          nextState = 11;
          enterState(nextState);
        }
        frameCounter = 0;
        menuCursor = 0;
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
        tileCursorX = getRecordFirst(infoData, optionSlot);
        tileCursorY = getRecordSecond(infoData, optionSlot);
        break;
      case 13:
      case 20:
        hudHeight = 128 - 8 * mapWidth;
        menuCursor = 0;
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
        menuCursor = 0;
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
      loadMap(id, new StringBuffer().append("g").append(areaId / 11).toString(), (byte) (areaId % 11));
      return;
    }
    int code = emptyBytes[id] - 1;
    if (id == 6 && terrainKind == 1)
    {
      code = 17;
    }
    loadMap(id, new StringBuffer().append("s").append(code / 6).toString(), (byte) (code % 6));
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
      atlasImageId = 3;
      tileAtlas = screenTileAtlas;
      tileTypes = screenTileTypes;
    }
    else
    {
      tileWidth = 16;
      tileHeight = 16;
      if (terrainKind == 0)
      {
        atlasImageId = 20;
        tileAtlas = terrainTileAtlas0;
        tileTypes = terrainTileTypes0;
      }
      else
      {
        atlasImageId = 26;
        tileAtlas = terrainTileAtlas1;
        tileTypes = terrainTileTypes1;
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
      slotColumns[slotCol] = drawCol;
      for (int cell = 0; cell < viewRows; cell++)
      {
        drawCell(canvasGraphics, terrainGrid, atlasImageId, slotCol * tileWidth, cell * tileHeight, drawCol, slotRows[cell], actionLocked ? 2 : 3);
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
      slotRows[slotRow] = drawRow;
      for (int cell = 0; cell < viewCols; cell++)
      {
        drawCell(canvasGraphics, terrainGrid, atlasImageId, cell * tileWidth, slotRow * tileHeight, slotColumns[cell], drawRow, actionLocked ? 2 : 3);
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
      for (short slot = 0; slot <= areaEntities.length - 1; slot++)
      {
        int unitIndex;
        short spriteId;
        if ((unitIndex = areaEntities[slot]) != -1 && (spriteId = entityData[unitIndex * 4 + 3]) >= 0)
        {
          int bubbleSlot = indexOf(unitIndex, turnOrder);
          int frameKind;
          if ((frameKind = spriteAnimations[spriteId][(SpriteRenderer.animStates[bubbleSlot] & 7) * 3] >> 4) == 1)
          {
            int px = (getEntityX(unitIndex) - lastScrollCol) * tileWidth + tileWidth / 2;
            int py = (getEntityY(unitIndex) - lastScrollRow) * tileHeight + tileHeight;
            if (px > -3 * tileWidth && py > -tileHeight && px < 128 + 3 * tileWidth && py < 160 + 4 * tileHeight)
            {
              drawSpriteIfSet(canvasGraphics, spriteId, px, py, bubbleSlot, 0, wideClipRect);
            }
          }
        }
      }
    }
    if (state == 6)
    {
      if (obstacleCells.length == 2)
      {
        SpriteRenderer.drawAnimation(canvasGraphics, 370 + (terrainKind == 0 ? 0 : 8), getColumnX(obstacleCells[0], obstacleCells[1]) + blockWidth / 2, getRowY(obstacleCells[1]) + blockHeight - 6, 0, clipRect);
      }
      else
      {
        for (int k = 0; k < obstacleCells.length / 2; k++)
        {
          if (obstacleCells[k * 2] > 0 || obstacleCells[k * 2 + 1] > 0)
          {
            SpriteRenderer.drawAnimation(canvasGraphics, terrainKind == 0 ? 533 : 534, getColumnX(obstacleCells[k * 2], obstacleCells[k * 2 + 1]) + blockWidth / 2, getRowY(obstacleCells[k * 2 + 1]) + blockHeight, 0, clipRect);
          }
        }
      }
      if (showGrid)
      {
        for (byte col = 0; col < blockGrid.length; col++)
        {
          for (byte row = 0; row < blockGrid[0].length; row++)
          {
            if (obstacleCells.length != 2 || col != 3 || row != 2 && row != 3 && row != 4)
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
      slotColumns[col] = lastScrollCol + col;
      for (int row = 0; row < viewRows; row++)
      {
        slotRows[row] = lastScrollRow + row;
        if (col >= region[0] && col <= region[2] && row >= region[1] && row <= region[3])
        {
          drawCell(canvasGraphics, terrainGrid, atlasImageId, col * tileWidth, row * tileHeight, slotColumns[col], slotRows[row], layer);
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
      sortEntitiesByRow();
    }
    for (int tileX = Math.max(0, range[0]); tileX <= Math.max(0, range[2]); tileX++)
    {
      for (int tileY = Math.max(0, range[1]); tileY <= Math.max(0, range[3]); tileY++)
      {
        int drawX = (tileX - lastScrollCol + tileCol) % viewCols * 16;
        int drawY = (tileY - lastScrollRow + tileRow) % viewRows * 16;
        drawCell(canvasGraphics, terrainGrid, atlasImageId, drawX, drawY, tileX, tileY, layer);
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
      for (int k = 0; k < areaEntities.length; k++)
      {
        int unitIndex = areaEntities[k];
        short spriteId;
        if ((spriteId = entityData[unitIndex * 4 + 3]) >= 0)
        {
          int bubbleSlot = indexOf(unitIndex, turnOrder);
          int frameKind;
          if ((frameKind = spriteAnimations[spriteId][(SpriteRenderer.animStates[bubbleSlot] & 7) * 3] >> 4) == 1)
          {
            if (flags != 2 || unitIndex != turnOrder[turnOwner])
            {
              byte unitX = getEntityX(unitIndex);
              byte unitY = getEntityY(unitIndex);
              // Only units standing near this cell can overlap it
              if (cellY >= unitY - 3 && cellY <= unitY && cellX >= unitX - 3 && cellX <= unitX + 3)
              {
                drawSpriteIfSet(graphics, spriteId, x + (unitX - cellX) * 16 + 8, y + (unitY - cellY) * 16 + 16, bubbleSlot, 0, new int[]{x, y, x + 16, y + 16});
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
    graphics.drawImage(SpriteRenderer.loadImage(imageIndex), x - atlasColumn(tileIndex, tileAtlas), y - atlasRow(tileIndex, tileAtlas), 0);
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
        if (tileTypes[grid[col][row]] != 1 && tileTypes[grid[col][row]] != 4 && tileTypes[grid[col][row]] != 7)
        {
          if (tileTypes[grid[col][row]] != 10 && tileTypes[grid[col][row]] != 11)
          {
            if (tileTypes[grid[col][row]] == 12)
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
            else if (tileTypes[grid[col][row]] == 13)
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
          for (endRow = row; tileTypes[grid[endCol][endRow]] != 2; endRow++)
          {
          }
          for (; tileTypes[grid[endCol][endRow]] != 3; endCol++)
          {
          }
          if (tileTypes[grid[col][row]] == 1)
          {
            inputBuffer = insertBytes(inputBuffer, new byte[]{col, row, endCol, endRow}, inputBuffer.length, 0, 4);
          }
          else if (tileTypes[grid[col][row]] == 7)
          {
            helpData = insertBytes(helpData, new byte[]{col, row, endCol, endRow}, helpData.length, 0, 4);
          }
          else if (tileTypes[grid[col][row]] == 4)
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
    for (int src = 0; src < listHeaders[itemId * 2 + 1]; src++) {
      // This is read again on every pass. The splice below can shift this list's start when
      // it comes after the target list.
      short srcStart = toUnsigned(listHeaders[itemId * 2]);
      short dstStart = toUnsigned(listHeaders[(listId + itemIndex) * 2]);
      int merged = 0;
      for (int dst = 0; dst < listHeaders[(listId + itemIndex) * 2 + 1]; dst++) {
        byte id = listEntries[srcStart + src * 2];
        if (listEntries[dstStart + dst * 2] == id) {
          int bonus = itemIndex == 0 ? SpriteRenderer.randomInt(5) : 0;
          if (listEntries[dstStart + dst * 2 + 1] + bonus < maxAmount) {
            int total = listEntries[dstStart + dst * 2 + 1] + bonus + listEntries[srcStart + src * 2 + 1];
            listEntries[dstStart + dst * 2 + 1] = (byte) (total < maxAmount ? total : maxAmount);
            merged = 1;
            moved = true;
            break;
          }
        }
      }
      // A unit that merged nowhere is appended to the target list. List 0 holds at most 6
      // entries, and any extra unit is dropped.
      if (merged == 0 && (itemIndex != 0 || listCount(listId) < 6)) {
        byte[] entry = sliceBytes(listEntries, srcStart + src * 2, 1, 2);
        // The entry goes right after the target list's last pair. Offsets are shifted only
        // after listEntries has been spliced.
        listEntries = insertBytes(listEntries, entry, dstStart + listHeaders[(listId + itemIndex) * 2 + 1] * 2, 0, 2);
        shiftEntries(listId + itemIndex, 1, 2);
        moved = true;
      }
    }
    if (itemIndex == 1 && moved) {
      queueText(15, (short) 0, 3);
    }
    return moved;
  }

  private static int findItemIndex(int itemId, int listId) {
    for (int n = 0; n < listCount(listId); n++) {
      // Returns the byte offset in listEntries, not the position within the list. Only the
      // first matching id is found.
      int offset = n * 2 + listStart(listId);
      if (listEntries[offset] == itemId) {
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
    listEntries = insertBytes(listEntries, new byte[0], offset, 1, itemSize);
    shiftEntries(listId, -1, itemSize);
  }

  // Adjusts the start offsets of the following lists and the count of this list.
  private static void shiftEntries(int listId, int delta, int itemSize) {
    // listHeaders holds (start, count) byte pairs, one per list. Every list after listId moves
    // by delta * itemSize bytes.
    for (int i = 0; i < listHeaders.length / 2; i++) {
      if (i > listId) {
        listHeaders[i * 2] += delta * itemSize;
      }
    }
    listHeaders[listId * 2 + 1] += delta;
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
        mask[x][y] = tileTypes[toUnsigned(matrix[x][y])] < 2 ? (byte) 100 : (byte) 0;
        if (mask[x][y] != 0 && findEntityAt((short) x, (short) y) != -100 && getEntityStrength(findEntityAt((short) x, (short) y)) >= 0) {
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
        mask[x][y] = canFly(unitHealth[activeIndex * 2]) ? (byte) 100 : cellCost(x, y);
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
    // obstacleCells lists (x, y) pairs. A single pair is ignored, and cell (0, 0) is never blocked
    // by it.
    if (obstacleCells.length != 2) {
      for (int i = 0; i < obstacleCells.length / 2; i++) {
        if ((x != 0 || y != 0) && x == obstacleCells[i * 2] && y == obstacleCells[i * 2 + 1]) {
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
      tileCursorX = getEntityX(turnOwner) - scrollX / tileWidth;
      tileCursorY = getEntityY(turnOwner) - scrollY / tileHeight;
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
      if (menuCursor > 0) {
        --menuCursor;
      } else {
        menuCursor = count - 1;
      }

      changed = true;
    } else if (pendingCommand == 6) {
      if (menuCursor < count - 1) {
        ++menuCursor;
      } else {
        menuCursor = 0;
      }

      changed = true;
    }

    // The command is always cleared, so one key press moves the selection once. With count 0,
    // moving up sets the index to -1.
    pendingCommand = 0;
    if (items != null) {
      tileCursorX = getRecordThird(items, menuCursor);
      tileCursorY = getRecordFourth(items, menuCursor);
    }

    return changed;
  }


  private static void handleDirectionalInput() {
    // Held keys repeat only after 500 ms, and the first press acts at once.
    if (pendingCommand != 0 && (System.currentTimeMillis() - lastKeyTime >= 500L || firstKeyPress)) {
      firstKeyPress = false;
      switch (pendingCommand) {
        case 1:
          if (tileCursorY > 0) {
            --tileCursorY;
          } else if (scrollY > 0) {
            scrollBy(0, -1 * tileHeight);
            hudVisible = true;
          }
          break;
        case 2:
          if (tileCursorX > 0) {
            --tileCursorX;
          } else if (scrollX > 0) {
            scrollBy(-1 * tileWidth, 0);
            hudVisible = true;
          }
          break;
        case 5:
          // In state 6 the cursor stays within the 7 by 7 battle grid.
          if (state == 6) {
            if (tileCursorX < 6) {
              ++tileCursorX;
            }
          } else if (tileCursorX < viewCols - 1 - 1) {
            ++tileCursorX;
          } else if (scrollX < lastViewOffsetX) {
            scrollBy(1 * tileWidth, 0);
            hudVisible = true;
          }
          break;
        case 6:
        if (state == 6) {
          if (tileCursorY < 6) {
            ++tileCursorY;
          }
        } else if (tileCursorY < viewRows - 3) {
          ++tileCursorY;
        } else if (tileCursorY == viewRows - 3 && scrollY == lastViewOffsetY) {
          ++tileCursorY;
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
      if (grid[xVar][yVar] == 0 && (state == 6 || nextState == 6) && findUnitAt(turnOwner, xVar, yVar) < 100) {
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
      if (state != 6 && (tileTypes[toUnsigned(grid[x1][y1])] > 3 || tileTypes[toUnsigned(grid[x1][y1])] == 2 || x1 == x0 && y1 == y0)) {
        if (state == 0 && turnOwner == 0 && (x1 != x0 || y1 != y0)) {
          queueText(307, (short) 0, 3);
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
      if (turnOwner == 0 && state == 0) {
        queueText(306, state, 3);
      }

      return null;
    } catch (Exception e) {
      return null;
    }
  }

  private static void updateSelection() {
    int unit = turnOrder[turnOwner];
    if (!actionLocked) {
      if (unit != 0) {
        int slots;
        if ((slots = getMovePoints(unit) * 2) != 0) {
          pathData = findPath(terrainGrid, blockGrid, getEntityX(unit), getEntityY(unit), getEntityX(0), getEntityY(0));
          // Path bytes are x,y pairs, so slots is a byte count. The path is accepted
          // when it fits the budget or the budget exceeds 19, then cut to the budget.
          // Example: 3 slots allow 6 bytes, three tiles.
          if (pathData != null && (slots >= pathData.length || slots > 19)) {
            highlightIndices = new int[] {getEntityX(unit), getEntityY(unit), 2};
            if (pathData.length > slots) {
              pathData = resizeBytes(pathData, slots);
            }
            actionLocked = true;
            return;
          }
          pathData = null;
          nextFaction();
        }
        else {
          pathData = null;
          nextFaction();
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
      if (walkIndex > pathData.length - 2 || getMovePoints(unit) <= bestScore) {
        // Unit 0 with path left over replans from its current tile to the same
        // destination.
        if (walkIndex <= pathData.length - 2 && unit == 0) {
          pathData = findPath(terrainGrid, blockGrid, (byte)(offsetX / 16), (byte)(offsetY / 16), pathData[pathData.length - 2], pathData[pathData.length - 1]);
        }
        else {
          pathData = null;
          checkpointY = -1;
          checkpointX = -1;
        }
        walkIndex = 0;
        actionLocked = false;
        if (turnOwner == 0) {
          if (getMovePoints(unit) <= bestScore) {
            SpriteRenderer.animStates[0] = 0;
          }
          else {
            SpriteRenderer.animStates[0] = (short)((SpriteRenderer.animStates[0] & 7) - 2);
          }
        }
        hudDirty = true;
        // Leaving an edge wraps the walker to the opposite side and queues the
        // neighbouring area in pendingArea: ±1 horizontally, ±4 vertically.
        if ((offsetX + scrollX) / 16 <= 0) {
          if (areaId == 8) {
            queueText(312, (short)0, 3);
          }
          else {
            offsetX = (short)((terrainGrid.length - 2) * 16);
            pendingArea = (short)(areaId - 1);
          }
        }
        else if (scrollX == lastViewOffsetX && offsetX >= (terrainGrid.length - 1) * 16) {
          offsetX = 16;
          pendingArea = (short)(areaId + 1);
        }
        else if ((offsetY + scrollY) / 16 <= 0) {
          offsetY = (short)((terrainGrid[0].length - 2) * 16);
          pendingArea = (short)(areaId - 4);
        }
        else if (scrollY == lastViewOffsetY && offsetY >= (terrainGrid[0].length - 1) * 16) {
          offsetY = 16;
          pendingArea = (short)(areaId + 4);
        }
        // low 5 bits: tile column, next 5 bits: tile row, upper bits: area id
        entityData[unit * 4 + 1] = (short)(offsetX / 16 | offsetY / 16 << 5 | entityData[unit * 4 + 1] >> 10 << 10);
        // -100 means no area change is pending.
        if (pendingArea == -100) {
          highlightIndices = new int[] {getEntityX(unit), getEntityY(unit), 1};
        }
        tileCursorX = (offsetX - scrollX) / 16;
        tileCursorY = (offsetY - scrollY) / 16;
        blockGrid = buildMoveMask(terrainGrid);
        sortEntitiesByRow();
        if (unit != 0) {
          nextFaction();
        }
        if (unit == 0 && getMovePoints(unit) <= bestScore) {
          aiStage = 1;
        }
        return;
      }
      int blocked = 0;
      for (int j = 0; j <= areaEntities.length - 1; j++) {
        int other;

        if ((other = areaEntities[j]) != -1 && other != unit && pathData[walkIndex] == getEntityX(other) && pathData[walkIndex + 1] == getEntityY(other)) {
          // Two non-zero units never block each other; only encounters involving unit 0
          // stop the walk.
          if (unit != 0 && other != 0) {
            continue;
          }
          blocked = 1;
          currentEntity = ((unit != 0) ? unit : other);
          break;
        }
      }
      // keep walking unless the next tile is of class 3 or another unit stands on it
      if (tileTypes[toUnsigned(terrainGrid[pathData[walkIndex]][pathData[walkIndex + 1]])] != 3 && blocked == 0) {
        // Facing is chosen only at the start of a path, and only when aligned to the
        // 16-pixel grid.
        if (walkIndex == 0 && offsetX % 16 == 0 && offsetY % 16 == 0) {
          if (turnOwner == 0) {
            if (offsetY < pathData[walkIndex + 1] * 16) {
              SpriteRenderer.animStates[turnOwner] = 2;
            }
            else if (offsetY > pathData[walkIndex + 1] * 16) {
              SpriteRenderer.animStates[turnOwner] = 3;
            }
            else if (offsetX <= pathData[walkIndex] * 16) {
              if (offsetX < pathData[walkIndex] * 16) {
                SpriteRenderer.animStates[turnOwner] = 7;
              }
            }
            else {
              SpriteRenderer.animStates[turnOwner] = 6;
            }
          }
          else {
            SpriteRenderer.animStates[turnOwner] = 1;
          }
        }
        int prevOffsetY = offsetY;
        offsetX = approach(offsetX, pathData[walkIndex] * 16);
        offsetY = approach(offsetY, pathData[walkIndex + 1] * 16);
        // Advance to the next pair only once both coordinates land exactly on the tile.
        if (offsetX == pathData[walkIndex] * 16 && offsetY == pathData[walkIndex + 1] * 16) {
          // Sort keys are refreshed only after a step that moved upward.
          if (prevOffsetY > pathData[walkIndex + 1] * 16) {
            sortEntitiesByRow();
          }
          walkIndex += 2;
          // bestScore counts tiles walked and is compared with getMovePoints above.
          ++bestScore;
          if (walkIndex <= pathData.length - 2) {
            if (turnOwner == 0) {
              if (pathData[walkIndex + 1] > pathData[walkIndex - 1]) {
                SpriteRenderer.animStates[turnOwner] = 2;
              }
              else if (pathData[walkIndex + 1] < pathData[walkIndex - 1]) {
                SpriteRenderer.animStates[turnOwner] = 3;
              }
              else if (pathData[walkIndex] < pathData[walkIndex - 2]) {
                SpriteRenderer.animStates[turnOwner] = 6;
              }
              else if (pathData[walkIndex] > pathData[walkIndex - 2]) {
                SpriteRenderer.animStates[turnOwner] = 7;
              }
            }
            else {
              SpriteRenderer.animStates[turnOwner] = 1;
            }
          }
        }
        return;
      }
      walkIndex = 0;
      pathData = null;
      // This writes areaId as the area field instead of keeping the stored one.
      entityData[unit * 4 + 1] = (short)(offsetX / 16 | offsetY / 16 << 5 | areaId << 10);
      SpriteRenderer.animStates[0] = 0;
      highlightIndices = new int[] {getEntityX(unit), getEntityY(unit), 1};
      actionLocked = false;
      ++bestScore;
      tileCursorX = (offsetX - scrollX) / 16;
      tileCursorY = (offsetY - scrollY) / 16;
      checkpointY = -1;
      checkpointX = -1;
      // blocked == 0 means the walk ended on a class-3 tile rather than against another
      // unit.
      if (blocked == 0) {
        currentEntity = (short)(firstUnitIndex + SpriteRenderer.randomInt(entityData.length / 4 - 1 - firstUnitIndex));
        if (SpriteRenderer.randomInt(3) == 1 && indexOf(currentEntity, areaEntities) == -1) {
          if (getMovePoints(currentEntity) > 0) {
            queueText(310, (short)0, 3);
            pendingScript = (short)(entityData[currentEntity * 4 + 2] >> 5);
            return;
          }
        }
        // Difficulty 1 always uses script 298; otherwise one of 296 onward is picked at
        // random.
        queueText((short)((terrainKind == 1) ? 298 : (296 + SpriteRenderer.randomInt(3))), (short)0, 3);
        return;
      }
      if (getMovePoints(currentEntity) != 0 && entityData[currentEntity * 4 + 3] == -1) {
        queueText(310, (short)0, 3);
      }
      pendingScript = (short)(entityData[currentEntity * 4 + 2] >> 5);
    }
  }

  private static void flagNeighbourTiles() {
    for (int id = firstUnitIndex; id < entityData.length / 4; ++id) {
      // The area field keeps its sign through >> 10, so entities with area -areaId are
      // candidates to enter the current area.
      if (areaId > 0 && entityData[id * 4 + 1] >> 10 == -areaId && SpriteRenderer.randomInt(4) == 1) {
        int found = 0;
        for (int other = firstUnitIndex; other < entityData.length / 4; ++other) {
          if (entityData[other * 4 + 1] >> 10 == areaId && getEntityX((short)id) == getEntityX((short)other) && getEntityY((short)id) == getEntityY((short)other)) {
            found = 1;
            break;
          }
        }
        // Placement is refused when another entity of this area shares the tile or the
        // tile lies within two cells of the border.
        if (found == 0 && getEntityX((short)id) > 1 && getEntityX((short)id) < terrainGrid.length - 2 && getEntityY((short)id) > 1 && getEntityY((short)id) < terrainGrid[0].length - 2) {
          // The low 10 position bits are kept and only the area field is replaced.
          entityData[id * 4 + 1] = (short)(entityData[id * 4 + 1] & 0x3FF | areaId << 10);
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
          int baseX = -scrollX + getEntityX(entity) * tileWidth;
          int baseY = -scrollY + extraHeight + (getEntityY(entity) + 1) * tileHeight;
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
            int dx = (menuX[idx] - getEntityX(entity)) * tileWidth / 15;
            int dy = (menuY[idx] - getEntityY(entity)) * tileHeight / 15;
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
            if (getEntityY(entity) < menuY[idx]) {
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
      if (walkIndex == pathData.length - 2 && (foundIndex = findUnitAt(turnOwner, pathData[walkIndex], pathData[walkIndex + 1])) < 100 && foundIndex != activeIndex) {
        actionLocked = false;
        boardReady = true;
        if (pathData.length > 2) {
          unitPositions[activeIndex * 2] = pathData[pathData.length - 4];
          unitPositions[activeIndex * 2 + 1] = pathData[pathData.length - 3];
        }
        walkIndex = 0;
        pathData = null;
        attackUnit(activeIndex, foundIndex, isRanged(unitHealth[foundIndex * 2]) ? 3 : 0);
      }
      else if (walkIndex > pathData.length - 2) {
        actionLocked = false;
        unitPositions[activeIndex * 2] = pathData[pathData.length - 2];
        unitPositions[activeIndex * 2 + 1] = pathData[pathData.length - 1];
        walkIndex = 0;
        pathData = null;
        selectNextUnit();
      }
      else {
        cursorX = approach(cursorX, getColumnX(pathData[walkIndex], pathData[walkIndex + 1]));
        cursorY = approach(cursorY, getRowY(pathData[walkIndex + 1]));
        if (cursorX == getColumnX(pathData[walkIndex], pathData[walkIndex + 1]) && cursorY == getRowY(pathData[walkIndex + 1])) {
          walkIndex += 2;
        }
      }
    }
    else if (!shooting && !animating && !hasKey && targetUnit == 100) {
      if (!firstFrame2 && unitHealth[activeIndex * 2 + 1] > 0 && (SpriteRenderer.animStates[activeIndex] & 0x7) == 0 && (turnOwner == currentEntity || unitHealth[activeIndex * 2] == 2)) {
        if (!fightWon && turnOwner == currentEntity && firstFrame && unitHealth[listCount(0) * 2] >= 8 && unitHealth[listCount(0) * 2] <= 9 && SpriteRenderer.randomInt(10) < ((currentEntity == 1) ? 7 : 5)) {
          short picked = pickTargetIndex();
          int[] choices = {3, 4, 5, isRanged(unitHealth[picked * 2]) ? 5 : 15};
          activeSpell = choices[SpriteRenderer.randomInt(choices.length - 1)];
          tileCursorX = unitPositions[picked * 2];
          tileCursorY = unitPositions[picked * 2 + 1];
          hasKey = true;
          firstFrame = false;
          dirty3 = false;
          pathData = null;
          actionLocked = false;
          hitIndex = -1;
          return;
        }
        if (turnOwner == currentEntity && unitHealth[unitHealth.length - 2] == 17 && unitHealth[unitHealth.length - 1] > 0) {
          int clear = 1;
          for (short u = listCount(0); u < unitHealth.length / 2; ++u) {
            if (unitHealth[u * 2 + 1] > 0 && isRanged(unitHealth[u * 2])) {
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
        if (isRanged(selected = unitHealth[activeIndex * 2])) {
          targetUnit = pickTargetIndex();
          shooting = true;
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
          if (pathData.length <= 4 || (pathData.length > 4 && (findUnitAt(turnOwner, pathData[pathData.length - 2], pathData[pathData.length - 1]) == 100 || findUnitAt(turnOwner, pathData[pathData.length - 4], pathData[pathData.length - 3]) == 100))) {
            actionLocked = true;
            boardReady = false;
            return;
          }
        }
        selectNextUnit();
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
      // listCount(0) splits unit indices into two sides; side 0 searches the upper range,
      // the other side the lower range.
      for (short u = (turnOwner == 0) ? listCount(0) : 0; u < ((turnOwner == 0) ? (unitPositions.length / 2) : listCount(0)); ++u) {
        if (unitHealth[u * 2 + 1] > 0) {
          if (isRanged(unitHealth[u * 2])) {
            // A living unit with flag A wins at once; otherwise the highest remaining
            // hp is chosen, and 100 is returned when none is alive.
            return u;
          }
          if (bestRank < unitHealth[u * 2 + 1]) {
            bestRank = unitHealth[u * 2 + 1];
            bestIdx = u;
          }
        }
      }
      return bestIdx;
    }
    // A non-null path of a single pair names the target tile directly.
    return findUnitAt(turnOwner, (int)pathData[0], (int)pathData[1]);
  }

  private static void computePaths() {
    // 127 caps the search so any real path is shorter.
    short bestLen = 127;
    short bestUnit = -1;
    for (int u = (turnOwner == 0) ? listCount(0) : 0; u < ((turnOwner == 0) ? (unitPositions.length / 2) : listCount(0)); ++u) {
      short type = unitHealth[u * 2];
      if (unitHealth[u * 2 + 1] > 0 && type != 14 && type < 18) {
        blockGrid = buildBattleMask();
        if (canFly(unitHealth[activeIndex * 2])) {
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
      blockGrid = buildBattleMask();
      if (canFly(unitHealth[activeIndex * 2])) {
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
        if (owner != -1 && (owner != 0 || u < listCount(0)) && (owner != currentEntity || u >= listCount(0))) {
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
      targetUnit = 100;
      return;
    }
    // Mode 2 halves attack and mode 3 halves defense; targets of type above 14 ignore the
    // attacker's level and use the magic bonus plus 2.
    int attack = (targetType > 14) ? (getMagicBonus() + 2) : ((getSpriteLevel(attackerType) + getFrameIndex(attacker, 0)) / ((mode == 2) ? 2 : 1));
    if (attacker < listCount(0) && findItemIndex(29, 2) != -1 && SpriteRenderer.randomInt(100) < 20) {
      attack *= 2;
    }
    int defense = (getSpriteRank(targetType) + getFrameIndex(target, 1)) / ((mode == 3) ? 2 : 1);
    if (target < listCount(0) && findItemIndex(32, 2) != -1 && SpriteRenderer.randomInt(100) < 20) {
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
      // Modes 0 and 3 leave the target index in targetUnit; other modes restore 100, which
      // handleUnitAction requires before the next idle turn starts.
      targetUnit = target;
    }
    else {
      targetUnit = 100;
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
      obstacleCells = new byte[] {3, 2};
    }
    setTimeout(1000);
  }

  private static void buildCellTables() {
    // These capacities are fixed. More than 99 matching entities or more than 10 special ones
    // would overrun the arrays.
    areaEntities = new int[100];
    damageTable = new int[10];
    extraOffsets = new int[20];
    // Slot 0 of areaEntities is always 0. Entity scanning starts at 1, and entityData uses four
    // shorts per entity.
    areaEntities[0] = 0;
    int activeCount = 1;
    int slotCount = 0;
    for (int i = 1; i < entityData.length / 4; i++) {
      // Field 1 holds the area above bit 10. Field 3 decides whether the entity is
      // special (goes to damageTable) or ordinary (goes to areaEntities).
      if (entityData[i * 4 + 1] >> 10 == areaId) {
        if (indexOf(entityData[i * 4 + 3], new int[]{96, 45, 106, 107, -2, -3}) != -1) {
          damageTable[slotCount] = i;
          // Stores pixel offsets as x,y pairs: item type times tileWidth, then item
          // level times tileHeight.
          extraOffsets[slotCount * 2] = getEntityX(i) * tileWidth;
          extraOffsets[slotCount * 2 + 1] = getEntityY(i) * tileHeight;
          slotCount++;
        } else {
          areaEntities[activeCount] = (short) i;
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
    areaEntities = resizeInts(areaEntities, activeCount);
    // turnOrder begins as a separate copy of areaEntities.
    turnOrder = new int[activeCount];
    System.arraycopy(areaEntities, 0, turnOrder, 0, activeCount);
  }

  private static byte getArmorBonus() {
    int bonus = 0;
    if (findItemIndex(30, 1) != -1) {
      bonus++;
    }
    if (findItemIndex(35, 1) != -1) {
      bonus++;
    }
    if (findItemIndex(34, 1) != -1) {
      bonus++;
    }
    if (findItemIndex(37, 1) != -1) {
      bonus += 3;
    }
    if (findItemIndex(29, 2) != -1) {
      bonus++;
    }
    // Each owned entry adds 1, and entry 37 adds 3. The byte cast wraps totals above 127.
    return (byte) (armorLevel + bonus);
  }

  private static byte getSpeedBonus() {
    int bonus = 0;
    if (findItemIndex(28, 1) != -1) {
      bonus++;
    }
    if (findItemIndex(35, 1) != -1) {
      bonus++;
    }
    if (findItemIndex(37, 1) != -1) {
      bonus += 3;
    }
    if (findItemIndex(32, 2) != -1) {
      bonus++;
    }
    return (byte) (agilityLevel + bonus);
  }

  private static byte getAttackBonus() {
    int bonus = 0;
    if (findItemIndex(28, 1) != -1) {
      bonus++;
    }
    if (findItemIndex(30, 1) != -1) {
      bonus++;
    }
    if (findItemIndex(34, 1) != -1) {
      bonus++;
    }
    if (findItemIndex(37, 1) != -1) {
      bonus += 3;
    }
    if (findItemIndex(33, 2) != -1) {
      bonus++;
    }
    return (byte) (attackLevel + bonus);
  }

  private static byte getMagicBonus() {
    int bonus = 0;
    int slot;
    if ((slot = findItemIndex(41, 1)) != -1) {
      // Adds the byte after the found entry, i.e. the entry's second field.
      bonus = listEntries[slot + 1];
    }
    return (byte) (magicLevel + bonus);
  }

  /**
   * Sums the second field of entries 39, 0, 1 and 2 of kind 2, then scales by 50. Counts 1 and 2
   * give 150.
   */
  private static int computeTotalPower() {
    int bonus = 0;
    int slotA;
    if ((slotA = findItemIndex(39, 2)) != -1) {
      bonus = 0 + listEntries[slotA + 1];
    }
    int slotB;
    if ((slotB = findItemIndex(0, 2)) != -1) {
      bonus += listEntries[slotB + 1];
    }
    int slotC;
    if ((slotC = findItemIndex(1, 2)) != -1) {
      bonus += listEntries[slotC + 1];
    }
    int slotD;
    if ((slotD = findItemIndex(2, 2)) != -1) {
      bonus += listEntries[slotD + 1];
    }
    return bonus * 50;
  }

  private static void initStage(int mode, int kind, int level, int strength) {
    int count;
    // Without level 1 or 22, the stage adds 1 + randomInt(2) or 1 + randomInt(5) entries
    // depending on strength; levels 1 and 22 always add 6. Entry 0 is always the requested
    // kind.
    byte[] targets = new byte[count = 1 + (currentEntity != 1 && currentEntity != 22 ? SpriteRenderer.randomInt(strength < 20 ? 2 : 5) : 5)];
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
    // Worked example: strength 10 and difficulty 1 give 3*10*3 = 90, or 270 on level 22.
    int base = 3 * strength * (difficulty + 2) * (currentEntity == 22 ? 3 : 1);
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
    obstacleCells = new byte[0];
    // Player units come first, listCount(0) of them, followed by the count generated entries.
    // unitPositions and unitHealth hold two values per slot.
    activeSlots = new int[listCount(0) + count];
    unitPositions = new byte[activeSlots.length * 2];
    unitHealth = new short[activeSlots.length * 2];
    for (int i = 0; i <= activeSlots.length - 1; i++) {
      activeSlots[i] = (byte) i;
      if (i < listCount(0)) {
        if (mode != 2) {
          unitPositions[i * 2] = 0;
          unitPositions[i * 2 + 1] = (byte) (i + 1);
        } else {
          // Mode 2 places player units in two columns, x 2 and 3, starting at row 2.
          // Other modes use column 0, rows 1 and up.
          unitPositions[i * 2] = (byte) (2 + i % 2);
          unitPositions[i * 2 + 1] = (byte) (2 + i / 2);
        }
        // Player units are read as (id, count) pairs starting at listStart(0). Health is
        // count times field 2 of that id's unitStats record.
        short unitId = (short) listEntries[i * 2 + listStart(0)];
        unitHealth[i * 2] = unitId;
        unitHealth[i * 2 + 1] = (short) (listEntries[i * 2 + 1 + listStart(0)] * unitStats[unitId * recordStride + 2]);
      } else {
        if (mode != 2) {
          unitPositions[i * 2] = 6;
          unitPositions[i * 2 + 1] = (byte) (i - listCount(0) + 1);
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
        unitHealth[i * 2] = (short) targets[i - listCount(0)];
        unitHealth[i * 2 + 1] = values[i - listCount(0)];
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
      // Pair 0 of obstacleCells always stays (0, 0). Pairs 1 to 3 also stay (0, 0) when the
      // picked cell has zero cost.
      obstacleCells = new byte[8];
      for (int i = 1; i < 4; i++) {
        int x = 1 + SpriteRenderer.randomInt(4);
        int y = 1 + SpriteRenderer.randomInt(5);
        if (cellCost(x, y) != 0) {
          obstacleCells[i * 2] = (byte) x;
          obstacleCells[i * 2 + 1] = (byte) y;
        }
      }
    }
    // Holds one more entry than there are slots.
    unitFlags = new byte[activeSlots.length + 1];
  }

  private static void updateBoardTiles() {
    boardReady = true;
    blockGrid = buildBattleMask();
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
        short unitAt = findUnitAt(turnOwner, row, col);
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
      drawMap();
    }
    switch (state) {
      case -2:
        drawSplash();
        return;
      case -1:
        drawMessageBox();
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
        drawList(backGraphics, state == 2 ? 377 : state == 18 ? 330 : 355, cellInfo, spellItemRecords, (byte) 4);
        return;
      case 4:
        {
          if (moveSelection(2, null)) {
            dirty = true;
          }
          // moveSelection setting dirty is the only thing that triggers a redraw, so
          // this screen costs nothing while idle.
          if (!dirty) {
            return;
          }
          drawMap();
          drawHud(backGraphics, 353, 0, 333);
          drawBubbleLabel(backGraphics, (short) 13, (short) -1, 0, 0);
          drawTileSprite(backGraphics, 352, inputBuffer, 2, 0);
          if (dataBlock != null) {
            drawTile(backGraphics, dataBlock, inputBuffer, 3, 0);
          }
          drawTileSprite(backGraphics, 382, inputBuffer, 4, 0);
          // Picks sprite 384, 385 or 386, capped at 386 from heroLevel 15 upward.
          drawTileSprite(backGraphics, 384 + (heroLevel / 5 < 3 ? heroLevel / 5 : 2), inputBuffer, 5, 0);
          if (menuCursor == 0) {
            drawTileSprite(backGraphics, 387, inputBuffer, 6, 0);
            drawTile(backGraphics, toDigits(heroExperience), inputBuffer, 7, 0);
            drawTileSprite(backGraphics, 381, inputBuffer, 8, 0);
            drawTile(backGraphics, toDigits(nextLevelExperience), inputBuffer, 9, 0);
            drawTileSprite(backGraphics, 375, inputBuffer, 10, 0);
            drawTile(backGraphics, toDigits(heroLevel), inputBuffer, 11, 0);
            drawTileSprite(backGraphics, 388, inputBuffer, 12, 0);
            drawTile(backGraphics, buildSequence(entityData[2] & 0x1f, getMovePoints(0)), inputBuffer, 13, 0);
          } else {
            drawTileSprite(backGraphics, 389, inputBuffer, 6, 0);
            drawTile(backGraphics, buildSequence(attackLevel, getAttackBonus()), inputBuffer, 7, 0);
            drawTileSprite(backGraphics, 390, inputBuffer, 8, 0);
            drawTile(backGraphics, buildSequence(armorLevel, getArmorBonus()), inputBuffer, 9, 0);
            drawTileSprite(backGraphics, 391, inputBuffer, 10, 0);
            drawTile(backGraphics, buildSequence(agilityLevel, getSpeedBonus()), inputBuffer, 11, 0);
            drawTileSprite(backGraphics, 392, inputBuffer, 12, 0);
            drawTile(backGraphics, buildSequence(magicLevel, getMagicBonus()), inputBuffer, 13, 0);
          }
          // The panel's inner height is split into two pages, and menuCursor selects
          // which one. Box rows 2 to 11 with tileHeight 8 give 32 px, so the thumb sits
          // at y 24 or 56.
          int itemHeight = (layoutData[3] - layoutData[1] - 1) * tileHeight / 2;
          drawScrollbar(backGraphics, (layoutData[1] + 1) * tileHeight + menuCursor * itemHeight, itemHeight, layoutData[0] * tileWidth);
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
        drawMap();
        drawHud(backGraphics, 380, 0, 0);
        drawTileSprite(backGraphics, 336, detailData, 0, 0);
        // Centres the cursor on record 0's first and third fields, then shifts it 2 tiles.
        tileCursorX = (getRecordFirst(detailData, 0) + getRecordThird(detailData, 0) + 1) / 2 + 2;
        tileCursorY = getRecordFourth(detailData, 0);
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
        drawHud(backGraphics, 327, 0, 331);
        frameCounter = drawScrollList(backGraphics, flagBytes, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 1), 5, true);
        return;
      case 9:
        if (dirty) {
          // The status bar goes straight to the canvas before the idle check, so it is
          // drawn even when the rest is skipped.
          drawHud(canvasGraphics, 326, 0, 331);
        }
        if (!dirty && pendingCommand == 0) {
          break;
        }
        drawMap();
        frameCounter = drawScrollList(backGraphics, SpriteRenderer.glyphData, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 1), 0, true);
        dirty = false;
        pendingCommand = 0;
        return;
      case 10:
        updateOptionsPanel();
        drawMap();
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
          drawMap();
          drawCursors();
          drawSoftKeys(backGraphics, 0, 331);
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
          drawMap();
          drawCursors();
          drawCursor();
          return;
        }
      case 16:
        {
          if (dirty) {
            drawHud(canvasGraphics, 364, 0, 333);
            drawBubbleLabel(canvasGraphics, detailSprite, detailValue, 0, 0);
            drawTileSprite(canvasGraphics, detailName, inputBuffer, 2, 0);
          }
          drawMap();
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
          drawMap();
          drawCursors();
          drawSoftKeys(backGraphics, 0, 328);
          drawCursor();
          return;
        }
      case 21:
        drawHud(backGraphics, 372, 0, 333);
        frameCounter = drawScrollList(backGraphics, flagBytes, altSpriteTable, frameCounter, getTileBoundsDefault(inputBuffer, 1), 0, true);
        return;
      case 22:
        if (dirty) {
          SpriteRenderer.setClipRect(backGraphics, clipRect);
          backGraphics.setColor(0);
          backGraphics.fillRect(0, 0, 128, 160);
          drawMap();
          drawHud(backGraphics, 380, 0, 0);
          drawTileSprite(backGraphics, 341, detailData, 0, 0);
          drawTileSprite(backGraphics, 342, detailData, 1, 0);
        }
        if (dirty || pendingCommand != 0) {
          switch (pendingCommand) {
            case 2:
            case 5:
              // Commands 2 and 5 toggle between the two entries.
              menuCursor = menuCursor == 0 ? 1 : 0;
              break;
            default:
              break;
          }
        }
        tileCursorX = (getRecordFirst(detailData, menuCursor) + getRecordThird(detailData, menuCursor) + 1) / 2 + 3;
        tileCursorY = getRecordFourth(detailData, menuCursor);
        drawCursor();
        frameCounter = drawScrollList(backGraphics, SpriteRenderer.glyphData, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 1), 5, true);
        pendingCommand = 0;
        return;
      case 23:
        {
          moveSelection(detailData.length / 4, detailData);
          if (dirty) {
            drawHud(backGraphics, 338, 338, 0);
            drawTileSprite(backGraphics, 383, inputBuffer, 2, 0);
            drawTileSprite(backGraphics, 389, inputBuffer, 3, 0);
            drawTileSprite(backGraphics, 390, inputBuffer, 4, 0);
            drawTileSprite(backGraphics, 391, inputBuffer, 5, 0);
            drawTileSprite(backGraphics, 392, inputBuffer, 6, 0);
            drawTile(backGraphics, buildSequence(attackLevel, getAttackBonus()), detailData, 0, 0);
            drawTile(backGraphics, buildSequence(armorLevel, getArmorBonus()), detailData, 1, 0);
            drawTile(backGraphics, buildSequence(agilityLevel, getSpeedBonus()), detailData, 2, 0);
            drawTile(backGraphics, buildSequence(magicLevel, getMagicBonus()), detailData, 3, 0);
          }
          // A startTime of 0 means no timer is running. Once 500 ms have passed, the
          // game returns to state 0. Every fifth player value after checkpointC also
          // merges entry 30 and queues script 222.
          if (startTime != 0L && System.currentTimeMillis() - startTime > 500L) {
            if (heroLevel != checkpointC && checkpointC > -1 && (heroLevel - checkpointC) % 5 == 0) {
              subinvMoveItem(0, 30, 1);
              queueText(222, (short) 0, 3);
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
          drawSoftKeys(canvasGraphics, 0, 378);
          dirty = false;
        }
        drawMap();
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
      drawSprite(backGraphics, (short) 2, (short) 3, (tileCursorX + i) * tileWidth - SpriteRenderer.frameBounds[1790] + hudHeight, 160 - tileHeight);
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

  private static void drawSplash() {
    if (splashImage == 2) {
      backGraphics.setColor(2434341);
      backGraphics.fillRect(0, 0, 128, 160);
    }
    SpriteRenderer.drawSprite(backGraphics, splashImage, 64, 80 - SpriteRenderer.loadImage(splashImage).getHeight() / 2, 1, activeClip);
    if (splashImage == 2) {
      SpriteRenderer.drawSprite(backGraphics, 4, 64, 80 - SpriteRenderer.loadImage(4).getHeight() / 2 - 16, 1, activeClip);
    }
    // loading bar
    if (lastSelection >= 0) {
      // The full bar is 9 * 12 = 108 pixels, which exactly fills the inside of the 9..118
      // outline.
      backGraphics.setClip(9, 152, 111, 7);
      backGraphics.setColor(9742177);
      backGraphics.fillRect(10, 153, 9 * lastSelection, 5);
      backGraphics.setColor(-1);
      backGraphics.drawRect(9, 152, 109, 6);
    }
    // After 3 seconds the first splash image is freed before switching, and the loading bar
    // starts at 0.
    if (System.currentTimeMillis() - splashStartTime >= 3000L && splashImage == 1) {
      SpriteRenderer.unloadImage(1);
      splashImage = 2;
      lastSelection = 0;
    }
    // Progress 12 means a full bar, so the splash resources are freed and the menu is queued.
    if (lastSelection >= 12) {
      SpriteRenderer.unloadImage(4);
      SpriteRenderer.unloadImage(2);
      splashStartTime = 0L;
      baseMode = (byte) (SpriteRenderer.recordStoreExists("G") ? 1 : 0);
      // The menu starts at index 2 without a saved game and 1 with one.
      menuTop = 2 - baseMode;
      nextState = 1;
      SoundManager.queueTrack(0);
    }
  }

  private static void drawMessageBox() {
    SpriteRenderer.setClipRect(backGraphics, activeClip);
    backGraphics.setColor(16777215);
    backGraphics.fillRect(8, 16, 112, 128);
    backGraphics.setColor(0);
    backGraphics.fillRect(10, 18, 108, 124);
    SpriteRenderer.drawText(backGraphics, 295, 64, 80, 5, clipRect);
    nextState = 0;
    // -1 marks no pointer press pending.
    checkpointY = -1;
    checkpointX = -1;
  }

  private static void drawMap() {
    SpriteRenderer.setClipRect(backGraphics, activeClip);
    // Pixel offset of the view into the buffer image: the sub-tile remainder of the camera
    // plus whole tiles from cameraTileX.
    int offsetX = scrollX % tileWidth + tileCol * tileWidth;
    int offsetY = scrollY % tileHeight + tileRow * tileHeight - extraHeight;
    switch (state) {
      case 0:
        backGraphics.drawImage(atlasImage, -offsetX, -offsetY, 0);
        // A map that fits the 128x160 screen needs one draw. Larger maps wrap around the
        // buffer image, so the right, bottom and corner copies fill the rest.
        if (mapWidth * tileWidth <= 128 && mapHeight * tileHeight <= 160) {
          break;
        }
        // larger maps wrap around the buffer image
        backGraphics.drawImage(atlasImage, atlasImage.getWidth() - offsetX, -offsetY, 0);
        backGraphics.drawImage(atlasImage, -offsetX, atlasImage.getHeight() - offsetY, 0);
        backGraphics.drawImage(atlasImage, atlasImage.getWidth() - offsetX, atlasImage.getHeight() - offsetY, 0);
        return;
      case 6:
        {
          backGraphics.clipRect(0, 8, 128, 144);
          // The battle view uses a fixed 8-pixel top margin instead of extraHeight, and
          // is clipped to rows 8 to 151.
          int battleOffsetY = scrollY % tileHeight + tileRow * tileHeight - 8;
          backGraphics.drawImage(atlasImage, -offsetX, -battleOffsetY, 0);
          return;
        }
      default:
        backGraphics.clipRect(hudHeight, extraHeight, mapWidth * tileWidth, mapHeight * tileHeight);
        backGraphics.drawImage(atlasImage, hudHeight, extraHeight, 0);
        break;
    }
  }

  private static void drawCursor() {
    if (paused) {
      return;
    }
    int column = tileCursorX;
    int row = tileCursorY;
    int x;
    int y;
    if (state != 10 && state != 0) {
      if (state == 6) {
        x = getColumnX(column, row) + blockWidth / 2;
        y = getRowY(row) + blockHeight / 2;
      } else {
        // Centres the cursor frame using its own x offset; states 10 and 0 use plain cell
        // centres instead.
        x = column * tileWidth + tileWidth / 2 - SpriteRenderer.getFrameX(447) + 3;
        y = row * tileHeight - tileHeight / 2 + 2;
      }
    } else {
      x = column * tileWidth + tileWidth / 2;
      y = row * tileHeight + tileHeight / 2;
      // On the map the cursor is hidden while a unit moves or attacks.
      if (actionLocked || inMenu) {
        return;
      }
    }
    // The targeting cursor uses frame 446, drawn 7 pixels higher.
    if (state == 17 && activeSpell != -1 || state == 6 && animating) {
      SpriteRenderer.drawFrame(backGraphics, 446, x + hudHeight, y - 7 + extraHeight, 1, activeClip);
      return;
    }
    if (state == 6 && isRanged(unitHealth[activeIndex * 2])) {
      SpriteRenderer.drawFrame(backGraphics, 475, x + hudHeight + 1, y + extraHeight, 1, activeClip);
      return;
    }
    SpriteRenderer.drawFrame(backGraphics, 447, x + hudHeight, y + extraHeight, 0, activeClip);
  }

  private static void drawSpriteIfSet(Graphics g, int id, int x, int y, int frame, int alignment, int[] clip) {
    if (id != -1) {
      SpriteRenderer.drawAnimatedSprite(g, id, x, y, frame, alignment, clip);
    }
  }

  private static void nextFaction() {
    turnOwner++;
    // Wraps around, so the faction order is cyclic.
    if (turnOwner >= areaEntities.length) {
      turnOwner = 0;
    }
    int faction = turnOrder[turnOwner];
    if (getMovePoints(faction) != 0 && indexOf(faction, areaEntities) != -1) {
      // Scroll targets are in pixels: the entity's cell times the tile size.
      offsetX = (short) (getEntityX(faction) * tileWidth);
      offsetY = (short) (getEntityY(faction) * tileHeight);
      bestScore = 0;
      actionLocked = false;
      inMenu = false;
      // Only faction 0 sets a state, and only if no other state is already queued (-100).
      if (faction == 0 && nextState == -100) {
        nextState = 0;
      }
      return;
    }
    // skip factions that cannot act
    nextFaction();
  }

  private static void selectNextUnit() {
    setTimeout(1000);
    // When a living side 0 unit is up and nothing is forced, this fires on a 20% roll. It
    // keeps the same unit and queues action 27 instead of advancing.
    if (focusIndex == -1 && activeIndex < listCount(0) && unitHealth[activeIndex * 2 + 1] > 0 && findItemIndex(33, 1) != -1 && SpriteRenderer.randomInt(100) < 20) {
      commandReady = true;
      sortStacksByRow();
      updateBoardTiles();
      tileCursorX = unitPositions[activeIndex * 2];
      tileCursorY = unitPositions[activeIndex * 2 + 1];
      activeSpell = 27;
      hasKey = true;
      return;
    }
    if (!advancing) {
      // A unit's group is field 4 of its stats record shifted right by one, so bit 0 is
      // ignored. Units are taken in index order within the current group first, then from
      // the highest group below it.
      int group = unitStats[unitHealth[activeIndex * 2] * recordStride + 4] >> 1;
      boolean foundNext = false;
      for (int i = activeIndex + 1; i < activeSlots.length; i++) {
        if (unitStats[unitHealth[i * 2] * recordStride + 4] >> 1 == group) {
          activeIndex = (short) i;
          foundNext = true;
          break;
        }
      }
      if (!foundNext) {
        int maxGroup = 0;
        int prevGroup = 0;
        int maxUnit = -1;
        for (int i = 0; i < activeSlots.length; i++) {
          int unitGroup = unitStats[unitHealth[i * 2] * recordStride + 4] >> 1;
          if (maxGroup < unitGroup) {
            maxUnit = i;
            maxGroup = unitGroup;
          }
          // Starting prevGroup at 0 means group 0 units are never picked here. A
          // prevGroup still at 0 afterwards means no lower group exists.
          if (unitGroup < group && prevGroup < unitGroup) {
            prevGroup = unitGroup;
            activeIndex = (short) i;
          }
        }
        if (prevGroup == 0) {
          // every group has acted: a new round starts with the highest group
          activeIndex = (short) maxUnit;
          cancelled = true;
          firstFrame = true;
          for (int i = 0; i < animTick; i++) {
            if (unitHealth[i * 2] == 12 && unitHealth[i * 2 + 1] > 0) {
              short perFigure = unitStats[unitHealth[i * 2] * recordStride + 2];
              // Rounds type 12 health up to a whole number of figures, e.g. health
              // 25 with perFigure 10 becomes (25 + 9) / 10 * 10 = 30. Dead units
              // (health 0) are left alone.
              unitHealth[i * 2 + 1] = (short) ((unitHealth[i * 2 + 1] + perFigure - 1) / perFigure * perFigure);
            }
          }
          // The last health entry and the last animation slot belong to the bonus, which
          // restarts only if it is still alive.
          if (canRetreat && unitHealth[unitHealth.length - 1] > 0) {
            fightWon = true;
            shotStep = 0;
            SpriteRenderer.animStates[SpriteRenderer.animStates.length - 1] = 1;
          }
        }
      }
    } else {
      activeIndex++;
      // In cycleAll mode every index is visited once, then the mode turns itself off.
      if (activeIndex >= activeSlots.length) {
        firstFrame = true;
        advancing = false;
        activeIndex = 0;
      }
    }
    // Dead units and group 0 units are skipped by recursing until one qualifies; forcedUnit is
    // taken even if it fails both checks.
    if (unitHealth[activeIndex * 2 + 1] > 0 && unitStats[unitHealth[activeIndex * 2] * recordStride + 4] >> 1 != 0 || focusIndex == activeIndex) {
      // Indices below listCount(0) belong to side 0 and all others to currentEntity. The
      // same split sets the default facing in drawUnits.
      turnOwner = activeIndex < listCount(0) ? 0 : currentEntity;
      tileCursorX = unitPositions[activeIndex * 2];
      tileCursorY = unitPositions[activeIndex * 2 + 1];
      // The selected unit is drawn from these cached screen coordinates instead of its grid
      // cell, so its position can move between cells.
      cursorX = (short) getColumnX(tileCursorX, tileCursorY);
      cursorY = (short) getRowY(tileCursorY);
      sortStacksByRow();
      commandReady = true;
      updateBoardTiles();
      setTimeout(1000);
      return;
    }
    selectNextUnit();
  }

  private static void drawUnits(Graphics graphics, boolean active, int[] clip) {
    for (int i = 0; i <= activeSlots.length - 1; i++) {
      int unit = activeSlots[i];
      // Dead units still draw while their animation bits (low 3 bits) are nonzero, so a
      // death animation can finish.
      if (unitHealth[unit * 2 + 1] > 0 || (SpriteRenderer.animStates[unit] & 7) != 0) {
        short type = unitHealth[unit * 2];
        short perFigure = unitStats[type * recordStride + 2];
        // Types above 13 with a sprite use the frame 74 later when altSpriteSet is set; -1
        // stays -1 so nothing is drawn.
        int sprite = unitStats[type * recordStride] + (unitStats[type * recordStride] != -1 && type > 13 && terrainKind != 0 ? 74 : 0);
        int facing = unit < listCount(0) ? 0 : 1;
        if (unit == activeIndex) {
          // The selected unit is drawn only in the active pass; the other pass skips it
          // entirely.
          if (active) {
            if (actionLocked) {
              // face toward the next step of the path
              facing = turnOwner == 0 ? 0 : 1;
              // Path holds (column, row) byte pairs. Facing looks one pair ahead
              // when there is one, else at the current pair; an equal x keeps the
              // side's default facing.
              if (walkIndex + 2 < pathData.length) {
                if (cursorX > getColumnX(pathData[walkIndex + 2], pathData[walkIndex + 2 + 1])) {
                  facing = 1;
                } else if (cursorX < getColumnX(pathData[walkIndex + 2], pathData[walkIndex + 2 + 1])) {
                  facing = 0;
                }
              } else if (walkIndex < pathData.length) {
                if (cursorX > getColumnX(pathData[walkIndex], pathData[walkIndex + 1])) {
                  facing = 1;
                } else if (cursorX < getColumnX(pathData[walkIndex], pathData[walkIndex + 1])) {
                  facing = 0;
                }
              }
            }
            // Starts the walk animation only if no animation is running, so a running
            // one is not restarted.
            if ((SpriteRenderer.animStates[unit] & 7) == 0 && actionLocked) {
              SpriteRenderer.animStates[unit] = 1;
            }
            // The figure count is health rounded up per figure, e.g. health 25 with
            // perFigure 10 shows 3.
            drawUnitLabel(graphics, sprite, cursorX, cursorY, (unitHealth[unit * 2 + 1] + perFigure - 1) / perFigure, unit, facing, true, clip);
          }
        } else {
          drawUnitLabel(graphics, sprite, getColumnX(unitPositions[unit * 2], unitPositions[unit * 2 + 1]), getRowY(unitPositions[unit * 2 + 1]),
              type > 13 ? -1 : (unitHealth[unit * 2 + 1] + perFigure - 1) / perFigure, unit, facing, false, clip);
        }
      }
    }
  }

  private static void drawUnitLabel(Graphics graphics, int sprite, int x, int y, int count, int unit, int facing, boolean selected, int[] clip) {
    int drawX = x + (hudHeight + blockWidth / 2);
    int drawY = y + (extraHeight + blockHeight);
    if (sprite != -1) {
      SpriteRenderer.drawAnimatedSprite(graphics, sprite, drawX, drawY - 6, unit, facing, clip);
    }
    if (selected) {
      SpriteRenderer.setClipRect(graphics, clip);
      graphics.setColor(130816);
      graphics.drawArc(drawX - 10, drawY - 6 - 6, 21, 6, 120, 300);
    }
    if (!actionLocked && count > 0) {
      byte[] digits = toDigits(count);
      SpriteRenderer.setClipRect(graphics, clip);
      // The label sits 5 pixels left of the sprite for facing 0 and 4 pixels right for
      // facing 1.
      int labelX = drawX - (facing == 0 ? 5 : -4);
      drawY -= 25;
      // The width is 1 plus 4 pixels per digit when the first digit is 1, otherwise 5 per
      // digit, e.g. 12 gives 9 and 25 gives 11.
      int labelWidth = 1 + (digits[0] == 1 ? 4 : 5) * digits.length;
      // keep the label inside the screen
      int shift = labelX + labelWidth + 1 > 128 ? 128 - labelX - labelWidth - 1 : 0;
      graphics.clipRect(labelX - 1 + shift, drawY - 7, labelWidth + 2, 7);
      graphics.setColor(selected ? 8261648 : facing == 1 ? 0 : 1317518);
      graphics.fillRect(labelX - 1 + shift, drawY - 7, labelWidth + 2, 7);
      SpriteRenderer.drawTextBytes(graphics, digits, 0, digits.length, labelX + shift, drawY, 8, clip);
    }
  }

  private static void checkVictory() {
    short allyCount = listCount(0);
    if (allyCount == 0) {
      baseMode = (byte) (SpriteRenderer.recordStoreExists("G") ? 1 : 0);
      menuTop = 2 - baseMode;
      nextState = 26;
      modeFlag = 1;
      SoundManager.queueTrack(5);
      bufferShorts = splitLines(sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[301], 1, SpriteRenderer.textOffsets[302] - SpriteRenderer.textOffsets[301]), SpriteRenderer.textOffsets[301], 72);
      return;
    }
    for (int i = 0; i < activeSlots.length; i++) {
      if (unitHealth[i * 2 + 1] <= 0) {
        boolean allGone = true;
        // A dead unit below allyCount triggers the ally check, otherwise the enemy check.
        // Units still animating count as alive, so the result waits for death animations.
        if (i < allyCount) {
          for (int j = 0; j < allyCount; j++) {
            if (unitHealth[j * 2 + 1] > 0 || (SpriteRenderer.animStates[j] & 7) != 0) {
              allGone = false;
            }
          }
          if (allGone) {
            baseMode = (byte) (SpriteRenderer.recordStoreExists("G") ? 1 : 0);
            menuTop = 2 - baseMode;
            boardReady = true;
            hasKey = false;
            if (currentEntity == 1) {
              nextState = 26;
              modeFlag = 0;
              SoundManager.queueTrack(5);
              bufferShorts = splitLines(sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[301], 1, SpriteRenderer.textOffsets[302] - SpriteRenderer.textOffsets[301]), SpriteRenderer.textOffsets[301], 72);
              listEntries = insertBytes(listEntries, new byte[0], 0, 1, listCount(0));
              shiftEntries(0, -listCount(0), 1);
              turnOwner = 0;
              return;
            }
            nextState = 26;
            modeFlag = 1;
            SoundManager.queueTrack(5);
            bufferShorts = splitLines(sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[301], 1, SpriteRenderer.textOffsets[302] - SpriteRenderer.textOffsets[301]), SpriteRenderer.textOffsets[301], 72);
            return;
          }
        } else {
          for (int j = allyCount; j <= activeSlots.length - 1; j++) {
            // Enemies in group 0 do not keep their side alive unless they are
            // animating.
            if ((SpriteRenderer.animStates[j] & 7) != 0 || unitHealth[j * 2 + 1] > 0 && unitStats[unitHealth[j * 2] * recordStride + 4] >> 1 > 0) {
              allGone = false;
            }
          }
          if (allGone) {
            hasKey = false;
            byte[] gains = compactUnits(1);
            for (int j = 0; j < areaEntities.length; j++) {
              if (areaEntities[j] == currentEntity) {
                // -1 removes the beaten faction from areaEntities, so nextFaction's
                // indexOf check skips it afterwards.
                areaEntities[j] = -1;
              }
            }
            updateCell(currentEntity);
            // Bits 5 to 7 of the level record's first short scale the reward, e.g. a
            // field value of 2 adds 15 * 3 = 45.
            heroExperience += 15 * ((entityData[currentEntity * 4] >> 5 & 7) + 1);
            turnOwner = lastEntity;
            paused = true;
            if (turnOwner != 0) {
              if (turnOwner < areaEntities.length) {
                bestScore = 0;
                actionLocked = false;
              } else {
                nextFaction();
              }
            }
            // sum up the gains per unit type
            short[] totals = new short[0];
            // gains holds (type, amount) byte pairs. totals merges them into one short
            // pair per type, so repeated types are summed, not listed twice.
            for (int j = 0; j < gains.length / 2; j++) {
              boolean found = false;
              if (j > 0) {
                for (int k = 0; k < totals.length / 2; k++) {
                  if (totals[k * 2] == gains[j * 2]) {
                    found = true;
                    totals[k * 2 + 1] += gains[j * 2 + 1];
                    break;
                  }
                }
              }
              if (!found) {
                totals = spliceShorts(totals, new short[]{(short) gains[j * 2], (short) gains[j * 2 + 1]}, totals.length, 1, 0);
              }
            }
            flagBytes = sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[300], 1, SpriteRenderer.textOffsets[301] - SpriteRenderer.textOffsets[300]);
            // With no gains, a fixed two-byte suffix is appended in place of the list.
            if (totals.length == 0) {
              flagBytes = insertBytes(flagBytes, new byte[]{-1, 0}, flagBytes.length, 1, 0);
            } else {
              for (int j = 0; j < totals.length / 2; j++) {
                flagBytes = insertBytes(flagBytes, new byte[]{-2}, flagBytes.length, 1, 0);
                short index = unitStats[totals[j * 2] * recordStride + 1];
                flagBytes = insertBytes(flagBytes, sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[index], 1, SpriteRenderer.textOffsets[index + 1] - SpriteRenderer.textOffsets[index]), flagBytes.length, 1, 0);
                flagBytes = insertBytes(flagBytes, new byte[]{-1, 118, -1}, flagBytes.length, 1, 0);
                flagBytes = insertBytes(flagBytes, toDigits(totals[j * 2 + 1]), flagBytes.length, 1, 0);
              }
            }
            if (entityData[currentEntity * 4 + 2] >> 5 == 170) {
              entityData[currentEntity * 4 + 3] = 109;
            }
            nextState = 25;
            modeFlag = 0;
            SoundManager.queueTrack(2);
            bufferShorts = splitLines(flagBytes, 0, 72);
            return;
          }
        }
      }
    }
    // Resolves a finished attack only when nothing else is pending. Both units' animations
    // must be idle, unless the target already died.
    if (targetUnit != 100 && !shooting && hitIndex == -1 && ((SpriteRenderer.animStates[targetUnit] & 7) == 0 && (SpriteRenderer.animStates[activeIndex] & 7) == 0 || unitHealth[targetUnit * 2 + 1] <= 0)) {
      // Bit 0 of unitFlags lets a living target strike back only once. The next line sets it
      // while keeping the higher bits.
      if (unitHealth[targetUnit * 2 + 1] > 0 && (unitFlags[targetUnit] & 1) == 0) {
        unitFlags[targetUnit] = (byte) (1 | unitFlags[targetUnit] >> 1 << 1);
        attackUnit(targetUnit, activeIndex, 2);
      }
      // 100 means no target. It must be cleared before selectNextUnit, or this block would
      // run again on the next check.
      targetUnit = 100;
      selectNextUnit();
    }
  }

  private static void drawTile(Graphics graphics, byte column, byte row, int offsetX, int offsetY, int animation) {
    SpriteRenderer.drawAnimation(graphics, 514 + animation, getColumnX(column, row) + offsetX, blockHeight + getRowY(row) + offsetY, 0, clipRect);
  }

  private static void drawBlockGrid(Graphics graphics) {
    for (byte column = 0; column < blockGrid.length; column++) {
      for (byte row = 0; row < blockGrid[0].length; row++) {
        // Cells with a positive value in blockGrid are marked with animation 1.
        if (blockGrid[column][row] > 0) {
          drawTile(graphics, column, row, 0, 0, 1);
        }
      }
    }
  }

  private static void drawPath(Graphics graphics) {
    if (!actionLocked && !inMenu && turnOwner == 0) {
      if (pathData != null) {
        for (int i = 0; i <= pathData.length / 2 - 1; i++) {
          drawPathStep(graphics, pathData, i, getMovePoints(turnOwner) - bestScore, getMovePoints(turnOwner));
        }
      }
      if (actionPending) {
        actionPending = false;
        // The reachable grid is rebuilt here, lazily, only after gridDirty is set.
        blockGrid = buildMoveMask(terrainGrid);
      }
    }
  }

  private static void drawPathStep(Graphics graphics, byte[] steps, int index, int reachable, int perTurn) {
    int x = pathData[index * 2] * tileWidth - scrollX + tileWidth / 2;
    int y = pathData[index * 2 + 1] * tileHeight - scrollY + extraHeight + (tileHeight - 10) / 2;
    // Steps off screen are skipped, allowing one tile of margin on the left and top.
    if (x >= -tileWidth && y >= -tileHeight && x <= 128 && y <= 160) {
      // Steps beyond what can be reached this turn use the alternate frames 5 later.
      int frameOffset = index < reachable ? 0 : 5;
      if (steps.length / 2 - 1 == index) {
        // last step: marker and number of turns needed
        SpriteRenderer.drawFrame(graphics, 456 + frameOffset, x, y, 5, activeClip);
        graphics.setColor(0);
        SpriteRenderer.setClipRect(graphics, activeClip);
        // The turn count is drawn only if its line fits above the bottom of the screen.
        if (y < 138 - tileHeight + SpriteRenderer.getLineHeight()) {
          graphics.clipRect(x - 1, y + 6 + tileHeight - SpriteRenderer.getLineHeight(), 13, SpriteRenderer.getLineHeight());
          graphics.fillRect(x - 1, y + 6 + tileHeight - SpriteRenderer.getLineHeight(), 13, SpriteRenderer.getLineHeight());
          SpriteRenderer.drawText(graphics, 363, x, y + 6 + tileHeight, 8, activeClip);
          // Turns needed is the rounded-up (steps + bestScore) / perTurn, e.g. 7 steps,
          // bestScore 2 and perTurn 4 give 3. perTurn must not be zero.
          byte[] turns = toDigits((pathData.length / 2 + bestScore + perTurn - 1) / perTurn);
          SpriteRenderer.drawTextBytes(graphics, turns, 0, turns.length, x + tileWidth / 2, y + 6 + tileHeight, 8, activeClip);
        }
      } else {
        int frame = 0;
        int nextX = pathData[index * 2 + 2] * tileWidth - scrollX + tileWidth / 2;
        int nextY = pathData[index * 2 + 3] * tileHeight - scrollY + extraHeight + (tileHeight - 10) / 2;
        // Only straight moves get an arrow; a diagonal step leaves frame 0.
        if (nextX == x && nextY < y) {
          frame = 453 + frameOffset;
        } else if (nextX == x && nextY > y) {
          frame = 452 + frameOffset;
        } else if (nextX < x && nextY == y) {
          frame = 455 + frameOffset;
        } else if (nextX > x && nextY == y) {
          frame = 454 + frameOffset;
        }
        SpriteRenderer.drawFrame(graphics, frame, x, y, 5, activeClip);
      }
    }
  }

  private static void drawHud(Graphics graphics, int label, int leftKey, int rightKey) {
    if (label != -1) {
      drawTileSprite(graphics, label, inputBuffer, 0, 0);
    }
    if (state == 24) {
      drawTile(graphics, toDigits(money), inputBuffer, 1, 0);
    } else if (state != 21 && state != 8 && state != 12 && state != 10 && state != 9 && state != 7 && state != 11 && state != 22) {
      drawTile(graphics, toDigits(heroExperience), inputBuffer, 1, 0);
    }
    drawSoftKeys(graphics, leftKey, rightKey);
  }

  private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
    if (leftKey != 0) {
      SpriteRenderer.drawText(graphics, leftKey, 2, 160, 8, clipRect);
    }
    if (rightKey != 0) {
      SpriteRenderer.drawText(graphics, rightKey, 126, 160, 10, clipRect);
    }
  }

  private static void turnPage()
  {
  // Command 1 moves up and 6 moves down. menuCursor is the cursor over 5 visible lines (0..4),
  // and menuTop is the scroll offset. Only scrolling or wrapping sets dirty; plain cursor
  // moves skip the list redraw.
  if (pendingCommand == 1)
  {
  if (menuCursor > 0)
  {
  menuCursor--;
  }
  else if (menuTop > 2 - baseMode)
  {
  if (menuTop - 1 >= 0)
  {
  menuTop--;
  dirty = true;
  }
  }
  else
  {
  menuCursor = 4;
  menuTop = 7 - levelRows;
  dirty = true;
  }
  }
  else if (pendingCommand == 6)
  {
  if (menuCursor < 4)
  {
  menuCursor++;
  }
  else if (menuTop < 2)
  {
  if (menuTop + 1 <= 7 - levelRows)
  {
  menuTop++;
  dirty = true;
  }
  }
  else
  {
  menuTop = 2 - baseMode;
  menuCursor = 0;
  dirty = true;
  }
  }

  pendingCommand = 0;
  tileCursorY = getRecordFourth(detailData, menuCursor);
  if (dirty)
  {
  SpriteRenderer.drawSprite(canvasGraphics, 4, 64, (getRecordSecond(detailData, 0) * tileWidth - SpriteRenderer.loadImage(4).getHeight()) / 2, 1, clipRect);
  drawRegion(new short[]{(short)getRecordFirst(detailData, 0), (short)getRecordSecond(detailData, 0), (short)(getRecordThird(detailData, 4) + 1), (short)(getRecordFourth(detailData, 4) + 3)});

  for (int row = 0; row <= levelRows - 1; row++)
  {
  drawTileSprite(canvasGraphics, 322 + menuTop + row, detailData, row, 0);
  }

  dirty = false;
  if (baseMode > 0)
  {
  // Indicator 462 shows once the list has scrolled past its first offset 2 - baseMode. Indicator
  // 463 shows while menuTop is at most 1.
  if (menuTop >= 2 - (baseMode - 1))
  {
  SpriteRenderer.drawFrame(canvasGraphics, 462, 55, 154, 0, activeClip);
  }

  if (menuTop <= 1)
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
  // Each option owns two optionSlot values. Music is 0/1, vibration 2/3, difficulty down/up 4/5,
  // speedSetting down/up 6/7 and the grid 8/9. Both wrap within 0..2.
  if (optionSlot == 0 || optionSlot == 1)
  {
  SoundManager.setMusicEnabled(!SoundManager.isMusicEnabled());
  }

  if (optionSlot == 2 || optionSlot == 3)
  {
  SoundManager.setVibrationEnabled(!SoundManager.isVibrationEnabled());
  }

  if (optionSlot == 4)
  {
  if (difficulty > 0)
  {
  difficulty--;
  }
  else
  {
  difficulty = 2;
  }
  }

  if (optionSlot == 5)
  {
  if (difficulty < 2)
  {
  difficulty++;
  }
  else
  {
  difficulty = 0;
  }
  }

  if (optionSlot == 6)
  {
  if (speedSetting > 0)
  {
  speedSetting--;
  }
  else
  {
  speedSetting = 2;
  }
  }

  if (optionSlot == 7)
  {
  if (speedSetting < 2)
  {
  speedSetting++;
  }
  else
  {
  speedSetting = 0;
  }
  }

  if (optionSlot == 8 || optionSlot == 9)
  {
  showGrid = !showGrid;
  }
  }

  // Values are redrawn after a toggle, so they already show the new setting.
  drawRegion(new short[]{(short)getRecordFirst(inputBuffer, 2), (short)(getRecordSecond(inputBuffer, 2) - 1), (short)getRecordThird(inputBuffer, 10), (short)getRecordFourth(inputBuffer, 10)});
  drawTileSprite(canvasGraphics, SoundManager.isMusicEnabled() ? 341 : 342, inputBuffer, 2, 0);
  drawTileSprite(canvasGraphics, SoundManager.isVibrationEnabled() ? 341 : 342, inputBuffer, 4, 0);
  drawTileSprite(canvasGraphics, 344 + difficulty, inputBuffer, 6, 0);
  drawTileSprite(canvasGraphics, 348 + speedSetting, inputBuffer, 8, 0);
  drawTileSprite(canvasGraphics, showGrid ? 341 : 342, inputBuffer, 10, 0);
  }

  if (dirty)
  {
  drawHud(canvasGraphics, 325, 332, 331);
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
  if (optionSlot > 0)
  {
  optionSlot--;
  }
  else
  {
  // infoData holds four bytes per record, so navigation wraps over 0..length/4 - 1. For example,
  // 40 bytes give 0..9.
  optionSlot = infoData.length / 4 - 1;
  }
  break;
  case 6:
  if (optionSlot < infoData.length / 4 - 1)
  {
  optionSlot++;
  }
  else
  {
  optionSlot = 0;
  }
  }

  pendingCommand = 0;
  tileCursorX = getRecordThird(infoData, optionSlot);
  tileCursorY = getRecordFourth(infoData, optionSlot);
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
  drawHud(g, 329, 338, 335);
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

  private static void sortEntitiesByRow()
  {
  int[] keys = new int[areaEntities.length];

  for (int k = 0; k <= areaEntities.length - 1; k++)
  {
  // Draw order follows the row, so lower entities paint over higher ones. While actionLocked, the
  // moving unit sorts by its pixel row (offsetY / 16). Empty slots (-1) get key 0.
  keys[k] = areaEntities[k] != -1 ? (actionLocked && areaEntities[k] == turnOrder[turnOwner] ? offsetY / 16 : getEntityY(areaEntities[k])) : 0;
  }

  sortParallel(areaEntities, keys);
  }

  private static void sortStacksByRow()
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
  savedBattleX = 0;
  savedBattleY = 0;
  offsetX = (short)(getEntityX(turnOrder[turnOwner]) * tileWidth);
  offsetY = (short)(getEntityY(turnOrder[turnOwner]) * tileHeight);
  // speedSetting 0, 1 and 2 give 2, 4 and 8.
  cellSize = 2 << speedSetting;
  if (state == -1)
  {
  // Places the unit at the far edge of the view, clamped at 0. For offsetX 160 with 18 columns,
  // 160 - 272 < 0 gives 0.
  scrollX = offsetX - (viewCols - 1) * 16 > 0 ? offsetX - (viewCols - 1) * 16 : 0;
  scrollY = offsetY - (viewRows - 1) * 16 > 0 ? offsetY - (viewRows - 1) * 16 : 0;
  }
  else if (pageCount == 0 && pageOffset == 0)
  {
  tileCursorX = (offsetX - scrollX) / tileWidth;
  tileCursorY = (offsetY - scrollY) / tileHeight;
  }
  else
  {
  tileCursorX = savedMapX;
  tileCursorY = savedMapY;
  scrollX = pageCount;
  scrollY = pageOffset;
  }

  blockGrid = buildMoveMask(terrainGrid);
  sortEntitiesByRow();
  if (turnOwner == 0)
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
  byte[] movesDigits = toDigits(getMovePoints(turnOwner) - bestScore);
  SpriteRenderer.drawTextBytes(g, movesDigits, 0, movesDigits.length, SpriteRenderer.getTextWidth(359) + 5, -1, 0, clipRect);
  SpriteRenderer.drawText(g, 361, 128 - (scoreDigits.length + 1) * 6 - SpriteRenderer.getTextWidth(361), -1, 0, clipRect);
  if (turnOwner == 0 && movesDigits[0] == 0)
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

  int page = mapPage / 1;
  // The world is 4 blocks wide. The nine pages form a 3x3 window starting at the areaId
  // block's column pair. For areaId 12, page 0 is block 4 and page 4 is block 9.
  int block = areaId % 4 / 2 + page % 3 + (areaId / 4 / 2 + page / 3) * 4;
  if (visitedAreas[block] != 0)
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
  for (int y = mapPage % 1 * terrainGrid[0].length / 1; y < mapPage % 1 * terrainGrid[0].length / 1 + terrainGrid[0].length / 1; y++)
  {
  // tileTypes maps a terrain byte to an index into colors, so its values must be 0..6.
  g.setColor(colors[tileTypes[toUnsigned(terrainGrid[x][y])]]);
  g.fillRect(left + x * 2 + page % 3 * terrainGrid.length * 2, top + y * 2 + page / 3 * terrainGrid.length * 2, 2, 2);
  }
  }
  }

  mapPage++;
  if (block == areaId)
  {
  g.setColor(16713993);
  g.fillRect(left + offsetX / tileWidth * 2 - 1 + page % 3 * terrainGrid.length * 2, top + offsetY / tileHeight * 2 - 1 + page / 3 * terrainGrid.length * 2, 3, 3);
  }

  // After nine pages the overview stops redrawing.
  if (mapPage >= animLimit)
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
  drawMap();
  drawPath(g);
  }

  if (dirty || hudDirty)
  {
  dirty = false;
  hudDirty = false;
  byte[] movesDigits = toDigits(getMovePoints(turnOwner) - bestScore);
  // Clipped and filled first, so a shorter number leaves no old digits behind.
  g.setClip(SpriteRenderer.getTextWidth(359) + 5, -1, 16, 9);
  g.setColor(4543257);
  g.fillRect(SpriteRenderer.getTextWidth(359) + 5, -1, 16, 9);
  SpriteRenderer.drawTextBytes(g, movesDigits, 0, movesDigits.length, SpriteRenderer.getTextWidth(359) + 5, -1, 0, clipRect);
  }

  for (short index = 0; index <= areaEntities.length - 1; index++)
  {
  int id = areaEntities[index];
  short spriteId;
  if ((spriteId = entityData[id * 4 + 3]) >= 0)
  {
  int animIndex = indexOf(id, turnOrder);
  int frames = spriteAnimations[spriteId][(SpriteRenderer.animStates[animIndex] & 7) * 3] >> 4;
  int screenX = -scrollX + tileWidth / 2 + getEntityX(id) * tileWidth;
  int screenY = -scrollY + tileHeight + extraHeight + getEntityY(id) * tileHeight;
  if (actionLocked || frames > 1)
  {
  if (id == turnOrder[turnOwner])
  {
  // Facing follows the direction of the next path step
  int facing = 0;
  if (turnOwner != 0 && id == turnOrder[turnOwner] && actionLocked)
  {
  // pathData holds x,y tile pairs at 16 px each. Facing looks one pair ahead, falls back to the
  // current pair at the end, and stays 0 when x is equal.
  if (walkIndex + 2 < pathData.length)
  {
  if (offsetX > pathData[walkIndex + 2] * 16)
  {
  facing = 1;
  }
  else if (offsetX < pathData[walkIndex + 2] * 16)
  {
  facing = 0;
  }
  }
  else if (walkIndex < pathData.length)
  {
  if (offsetX > pathData[walkIndex] * 16)
  {
  facing = 1;
  }
  else if (offsetX < pathData[walkIndex] * 16)
  {
  facing = 0;
  }
  }
  }

  drawSpriteIfSet(g, spriteId, -scrollX + tileWidth / 2 + offsetX, -scrollY + tileHeight + extraHeight + offsetY, indexOf(id, turnOrder), facing, activeClip);
  }
  else if (frames > 1 && screenX > -2 * tileWidth && screenY > -tileHeight && screenX < 128 && screenY < 160 + 3 * tileHeight || offsetY < getEntityY(id) * tileHeight && offsetY > (getEntityY(id) - 3) * tileHeight && offsetX < (getEntityX(id) + 2) * tileWidth && offsetX > (getEntityX(id) - 2) * tileWidth)
  {
  drawSpriteIfSet(g, spriteId, screenX, screenY, indexOf(id, turnOrder), 0, activeClip);
  }
  }
  }
  }

  if (turnOwner == 0 && nextState == -100 && aiStage == 0)
  {
  drawCursor();
  }

  // End-of-turn bookkeeping. It runs once per turn because aiStage is reset to 0 first.
  if (aiStage == 2)
  {
  aiStage = 0;
  savedX++;
  if (turnOwner == 0)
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
  if (toUnsigned(terrainGrid[getEntityX(0)][getEntityY(0)]) >= 95)
  {
  // Post-increment: values 0, 1 and 2 spawn extras, and the fourth qualifying turn (value 3)
  // completes the bonus. A value of -1 keeps this whole block off.
  if (bonusCounter++ > 2)
  {
  achievements[3] = 2;
  bonusCounter = -1;
  currentEntity = 11;
  pendingScript = 68;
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
  // Packs x into bits 0-4, y into bits 5-9 and areaId from bit 10. For example (3, 19) in
  // area 12 gives 3 | 608 | 12288 = 12899, so x and y must stay below 32.
  entityData[(12 + k) * 4 + 1] = (short)(positions[k * 2] | positions[k * 2 + 1] << 5 | areaId << 10);
  }
  }

  buildCellTables();
  }
  else
  {
  bonusCounter = -1;
  pendingScript = 66;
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
  nextFaction();
  hudDirty = true;
  if (areaId == 8)
  {
  // Units lose 5 per turn, or 2 while entry 39 or entry 0 exists.
  int drain = findItemIndex(39, 2) == -1 && findItemIndex(0, 2) == -1 ? 5 : 2;

  for (int k = 0; k < listCount(0); k++)
  {
  if ((listEntries[k * 2 + 1 + listStart(0)] -= drain) <= 0)
  {
  removeEntry(0, k * 2 + listStart(0), 2);
  // After a delete, k is stepped back and listCount(0) is read again on each pass, so slot k is
  // checked again and the loop bound shrinks.
  k--;
  }
  }

  queueText(311, (short)0, 3);
  }

  if (achievements[1] == 1 && hintTimer < 40)
  {
  hintTimer++;
  // After 40 turns, entry 39 is removed once; hintTimer then stays at 40.
  if (hintTimer >= 40)
  {
  removeItem(39, 2);
  queueText(313, (short)0, 3);
  }
  }
  }

  // aiStage runs 0, then 1 (moves used up on level 0), then 2 here, then the aiStage == 2 block
  // above resets it to 0. The end-of-turn work therefore runs one frame after the turn icon first
  // shows.
  if (turnOwner != 0 || aiStage == 1)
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
  queueText(17, (short)0, 3);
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
  drawSoftKeys(backGraphics, leftIcon, rightIcon);
  }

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
      if (activeIndex < listCount(0) && targetUnit == 100) {

        drawBlockGrid(canvasGraphics);

      }
    }
    drawMap();
    // pathData holds (column, row) byte pairs; an odd trailing byte is ignored.
    if (pathData != null && walkIndex > 0 && walkIndex < 4) {
      for (int i = 0; i < pathData.length / 2; i++) {
        drawTile(g, pathData[i * 2], pathData[i * 2 + 1], hudHeight, extraHeight, 2);
      }
    }
    drawUnits(g, true, altClipRect);
    if (!shooting && !actionLocked && turnOwner == 0) {
      drawTile(g, (byte) tileCursorX, (byte) tileCursorY, hudHeight, extraHeight, 2);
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

        // Linear blend over shotStep 0..10 from the launch point to the target; at 5 it
        // is the midpoint.
        final int x = (tex * shotStep + mex * (10 - shotStep)) / 10;
        final int y = (tey * shotStep + mey * (10 - shotStep)) / 10;
        final int h = y - 30;
        // The arc adds 120*(f-5)^2/100 to y-30: at f=0 or f=10 the offset is +30, so the
        // sprite sits on the straight path, and at f=5 it is 0, the peak 30 px above.
        SpriteRenderer.drawAnimation(g, sprite, x, h + (120 * (shotStep - 5) * (shotStep - 5) / 100), 5, altClipRect);
        shotStep++;
        if (shotStep > 10) {
          shotStep = 0;
          fightWon = false;
          unitHealth[tarSet * 2 + 1] -= listEntries[findItemIndex(41, 1) + 1] * 50;
          hitIndex = tarSet;
          // Clears the second value of the last three health records.
          if (unitHealth[tarSet * 2 + 1] <= 0 && unitHealth[tarSet * 2] >= 15) {
            for (int i = 0; i < 3; i++) {
              unitHealth[unitHealth.length - i * 2 - 1] = 0;
            }
            obstacleCells = new byte[]{3, 2};
            boardReady = true;
            hitIndex = -1;
          }
          SoundManager.queueTrack(7);
        }
      }
    }
    // These spells need no chosen target cell: ids below 23 act on a group, 23 and 24 summon,
    // so the cursor is reset instead.
    if (animating && indexOf(activeSpell, new int[]{8, 10, 11, 14, 17, 20, 21, 22, 23, 24}) != -1) {
      animating = false;
      hasKey = true;
      cancelled = false;
      if (activeSpell < 23) {
        dirty3 = true;
      } else {
        tileCursorY = 0;
        tileCursorX = 0;
      }
      shotStep = 0;
    }
    if (hasKey && activeSpell != -1) {
      if (shotStep == 0) {
        shotStep = 1;
        SoundManager.queueTrack(4);
        // Unit i uses animation slot 20+i; only slots 20-31 are restarted here.
        for (int i = 0; i < 12; i++) {
          SpriteRenderer.animStates[20 + i] = 1;
        }
      }
      // shotStep of 2 marks a finished effect; the switch below applies it exactly once
      // and resets the state.
      if (shotStep != 2) {
        short spellSprite = spellItemRecords[activeSpell * 4];
        if (!dirty3) {
          SpriteRenderer.drawAnimatedSprite(backGraphics, spellSprite, getColumnX(tileCursorX, tileCursorY) + blockWidth / 2,
              getRowY(tileCursorY) + blockHeight, 20, 0, altClipRect);
          if (SpriteRenderer.animStates[20] == 0) {
            shotStep = 2;
          }
        } else {
          int[] groupSpells = {10, 11, 17, 22};
          // Unit indices below listCount(0) form one side and indices from listCount(0)
          // up to animTick the other; group spells 10, 11, 17 and 22 draw over the
          // second range, 21 over all, the rest over the first.
          for (int i = indexOf(activeSpell, groupSpells) != -1 ? listCount(0) : 0;
              i < (indexOf(activeSpell, groupSpells) == -1 && activeSpell != 21 ? listCount(0) : animTick); i++) {
            if (unitHealth[i * 2 + 1] > 0) {
              SpriteRenderer.drawAnimatedSprite(backGraphics, spellSprite,
                  getColumnX(unitPositions[i * 2], unitPositions[i * 2 + 1]) + blockWidth / 2,
                  getRowY(unitPositions[i * 2 + 1]) + blockHeight, 20 + i, 0, altClipRect);
            }
            // The effect ends as soon as any slot in the range finishes, whether or
            // not that unit was drawn.
            if (SpriteRenderer.animStates[20 + i] == 0) {
              shotStep = 2;
            }
          }
        }
      } else {
        hasKey = false;
        shotStep = 0;
        short target = findUnitAt(-1, tileCursorX, tileCursorY);
        switch (activeSpell) {
          case 3:
          case 4:
          case 5:
            // Spells 3, 4 and 5 deal 100, 200 and 300 damage.
            unitHealth[target * 2 + 1] -= (activeSpell - 3 + 1) * 100;
            break;
          case 6:
          case 7:
            // Keeps bit 0 and bits 4-6 and writes code 2 (spell 6) or 3 (spell 7) into
            // bits 1-3.
            unitFlags[target] = (byte) (unitFlags[target] & 1 | (activeSpell == 6 ? 2 : 3) << 1 | (unitFlags[target] >> 4 & 7) << 4);
            break;
          case 8:
            for (int i = 0; i < listCount(0); i++) {
              // The 8 is code 4 in bits 1-3.
              unitFlags[i] = (byte) (unitFlags[i] & 1 | 8 | (unitFlags[i] >> 4 & 7) << 4);
            }
            break;
          case 9:
          case 10:
          case 11:
            if (activeSpell == 9) {
              // Moves the target to column 6, row = its index within its side plus
              // one, so the first unit of the side lands on row 1.
              unitPositions[target * 2] = 6;
              unitPositions[target * 2 + 1] = (byte) (target - listCount(0) + 1);
            } else {
              for (int slot = listCount(0); slot < animTick; slot++) {
                unitPositions[slot * 2] = 6;
                unitPositions[slot * 2 + 1] = (byte) (slot - listCount(0) + 1);
                if (activeSpell == 11) {
                  unitHealth[slot * 2 + 1] -= 100;
                }
              }
            }
            updateBoardTiles();
            break;
          case 12:
          case 13:
            unitFlags[target] = (byte) (unitFlags[target] & 1 | (unitFlags[target] >> 1 & 7) << 1 | (activeSpell == 12 ? 2 : 3) << 4);
            nextState = 6;
            break;
          case 14:
            for (int i = 0; i < listCount(0); i++) {
              // 0x40 is code 4 in bits 4-6.
              unitFlags[i] = (byte) (unitFlags[i] & 1 | (unitFlags[i] >> 1 & 7) << 1 | 0x40);
            }
            break;
          case 15:
          case 16:
            unitFlags[target] = (byte) (unitFlags[target] & 1 | (unitFlags[target] >> 1 & 7) << 1 | (activeSpell == 15 ? 5 : 6) << 4);
            break;
          case 17:
            for (int slot = listCount(0); slot < animTick; slot++) {
              // 0x70 is code 7 in bits 4-6.
              unitFlags[slot] = (byte) (unitFlags[slot] & 1 | (unitFlags[slot] >> 1 & 7) << 1 | 0x70);
            }
            break;
          case 18:
          case 19:
            unitFlags[target] = (byte) (unitFlags[target] & 1 | (activeSpell == 18 ? 5 : 6) << 1 | (unitFlags[target] >> 4 & 7) << 4);
            break;
          case 20:
            for (int i = 0; i < listCount(0); i++) {
              // 0xe is code 7 in bits 1-3.
              unitFlags[i] = (byte) (unitFlags[i] & 1 | 0xe | (unitFlags[i] >> 4 & 7) << 4);
            }
            break;
          case 21:
          case 22:
            // Spell 21 hits every unit from index 0, spell 22 only from listCount(0);
            // either spares units whose type value is 14 or more.
            for (int i = activeSpell == 21 ? 0 : listCount(0); i < unitHealth.length / 2; i++) {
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
                if (findUnitAt(turnOwner, col, row) == 100) {
                  // The new position, and the health record below, go in at
                  // offset listCount(0)*2, so the new unit takes index
                  // listCount(0) and later units shift up by one.
                  unitPositions = insertBytes(unitPositions, new byte[]{col, row}, listCount(0) * 2, 0, 2);
                  break search;
                }
              }
            }
            activeSlots = spliceInts(activeSlots, new int[]{activeSlots.length}, activeSlots.length, 0, 1);
            // A summoned unit gets type 12 and 350 health for spell 23 or 700 for
            // spell 24.
            unitHealth = spliceShorts(unitHealth, new short[]{12, (short) ((activeSpell - 23 + 1) * 350)}, listCount(0) * 2, 0, 2);
            shiftFirstEntry = true;
            sortStacksByRow();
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
        // A caster left with no health ends its turn here; otherwise the board is updated.
        if (unitHealth[activeIndex * 2 + 1] <= 0) {
          focusIndex = activeIndex;
          selectNextUnit();
          focusIndex = -1;
        } else {
          updateBoardTiles();
        }
        boardReady = true;
        activeSpell = -1;
      }
    }
    if (shooting) {
      if (shotStep == 0) {
        SoundManager.queueTrack(7);
      }
      if (shotStep < 5) {
        if (targetUnit != 100) {
          final int fromX = getColumnX(unitPositions[activeIndex * 2], unitPositions[activeIndex * 2 + 1]) + blockWidth / 2;
          final int fromY = getRowY(unitPositions[activeIndex * 2 + 1]) + blockHeight / 2;
          final int toX = getColumnX(unitPositions[targetUnit * 2], unitPositions[targetUnit * 2 + 1]) + blockWidth / 2;
          final int toY = getRowY(unitPositions[targetUnit * 2 + 1]) + blockHeight / 2;
          // The step is divided before multiplying, so it is truncated: a 23 px gap
          // moves 4 px per frame and the last frame (4) ends at 16 px, short of the
          // target.
          final int stepX = fromX + (toX - fromX) / 5 * shotStep;
          final int stepY = fromY + (toY - fromY) / 5 * shotStep - tileHeight / 2;
          if (unitHealth[activeIndex * 2] != 8) {
            g.setColor(-1);
            // Clipping to one tile-sized box around the current step shows only a
            // short piece of the full line, so the shot looks like a moving segment.
            g.setClip(stepX, stepY, tileWidth, tileHeight);
            g.drawLine(fromX, fromY, toX, toY);
          } else {
            SpriteRenderer.drawAnimatedSprite(g, 29, stepX, stepY, SpriteRenderer.animStates.length - 1, fromX < toX ? 0 : 1, altClipRect);
          }
          shotStep++;
        }
      } else {
        shotStep = 0;
        shooting = false;
        endAnimation();
        // A path of one cell or less (two bytes or fewer) passes 2, anything else 1.
        attackUnit(activeIndex, targetUnit, pathData != null && pathData.length <= 2 ? 2 : 1);
        pathData = null;
        selectNextUnit();
      }
    }
    if (!paused && hitIndex != -1) {
      SpriteRenderer.drawAnimatedSprite(g, 28, getColumnX(unitPositions[hitIndex * 2], unitPositions[hitIndex * 2 + 1]) + blockWidth / 2,
          getRowY(unitPositions[hitIndex * 2 + 1]) - 6 + blockHeight, SpriteRenderer.animStates.length - 2, 0, altClipRect);
      if (SpriteRenderer.animStates[SpriteRenderer.animStates.length - 2] == 0) {
        hitIndex = -1;
      }
      // Blocks every frame while the hit sprite shows.
      setTimeout(1000);
    }
  }

  private static void endAnimation() {
    // The shot's sprite (type 8) ran in the last animation slot; clearing it restarts that slot at
    // sub-animation 0 for the turn icon that shares it.
    SpriteRenderer.animStates[SpriteRenderer.animStates.length - 1] = 0;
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

      drawHud(backGraphics, 358, 0, 0);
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
              backGraphics.setClip(10 + SpriteRenderer.getFrameX(448) + i * col,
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
      tileCursorX = 128/tileWidth - 2;
      tileCursorY = rowStart + 4;
      drawCursor();
      dirty = false;
    }
  }

  private static void drawList(final Graphics g, final int headerId, final byte[] viewRect, final short[] menuListData, final byte menuListLen) {		
    if (dirty) {			
      drawHud(canvasGraphics, headerId, 331, (state == 24) ? 379 : 333);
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
      drawMap();

      if (cellsPerPage < total) {
        final int rowTotal = layoutData[3] - layoutData[1] - 1;
        drawScrollbar(g, (layoutData[1] + 1) * tileHeight + (cursor * (rowTotal * tileHeight/lines)), rowTotal * tileHeight * pages/lines + 1, layoutData[0] * tileWidth);			
      }		
      // Draws from the first item of the scrolled row to the last cell of the page or of the
      // list, whichever ends first.
      for (int i = columnsPerRow * cursor; i <= (cellsPerPage + (columnsPerRow * cursor) > total -1 ? total -1 : cellsPerPage + (columnsPerRow * cursor) - 1); i++) {
        drawBubbleLabel(g, menuListData[viewRect[i * 2] * menuListLen], (short)viewRect[i * 2 + 1], i - (columnsPerRow * cursor), i);
      }
      tileCursorX = getRecordThird(helpData, (columnsPerRow * pathIndex + columnIndex));
      tileCursorY = getRecordFourth(helpData, (columnsPerRow * pathIndex + columnIndex));
      drawCursor();
    }
    // The byte cast wraps past 127 items.
    final byte viewPoint = (byte) (columnsPerRow * (cursor + pathIndex) + columnIndex);
    // A partly filled last row can leave the highlight past the list; then no hover or details
    // are set.
    if (viewPoint < viewRect.length / 2) {
      int offset = (state == 17) ? 0 : ((state == 2) ? 1 : 2);
      hoverSlot = (short) (viewPoint * 2 + listStart(0 + offset));

      if (state == 17) {
        loadUnit((short) viewRect[(viewPoint << 1)], (short) viewRect[(viewPoint << 1) + 1], getArmorBonus(), getSpeedBonus(), 0);
        drawScrollList(g, SpriteRenderer.glyphData, bufferShorts, frameCounter, getTileBoundsDefault(inputBuffer, 2), 0, false);
        drawScrollList(g, flagBytes, altSpriteTable, frameCounter, getTileBoundsDefault(inputBuffer, 2), 2, false);
      } else {
        final byte unitType = viewRect[viewPoint << 1];
        detailValue = (short) viewRect[(viewPoint << 1) + 1];
        detailSprite = spellItemRecords[unitType * 4];
        detailName = toUnsigned(menuListData[unitType * menuListLen + 1]);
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
      SpriteRenderer.drawText(g, detailName, 8 * 8, 15, 1, activeClip);
    }
  }

  private static void loadUnit(final short unitType, final short currentExp, final int strex, final int intex, final int conex) {
    detailValue = currentExp;
    detailName = toUnsigned(unitStats[unitType * recordStride + 1]);
    detailSprite = unitStats[unitType * recordStride];
    levelCode = 396;
    final byte[] dat = new byte[] {
        (byte) unitStats[unitType * recordStride + 2],
        (byte) (unitStats[unitType * recordStride + 3] >> 1 & 7),
        (byte) (unitStats[unitType * recordStride + 3] >> 4),
        (byte) (unitStats[unitType * recordStride + 4] >> 1),
        (byte) (isRanged(unitType) ? -1 : -2),
        (byte) (canFly(unitType) ? -1 : -2)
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
        // menuTop offsets the highlighted item, so the same item can select different
        // actions; case 2 starts a new game.
        switch (menuCursor + menuTop) {
          case 0:
            loadGame(true);
            // areaId is restored from the upper bits of the loaded entity header.
            areaId = (short) (entityData[1] >> 10);
            nextState = 0;
            break;
          case 1:
            turnOwner = 0;
            menuTop = 0;
            loadGame(false);
            areaId = (short) (entityData[1] >> 10);
            nextState = 0;
            break;
          case 2:
            actionLocked = false;
            menuTop = 0;
            loadAnimData();
            loadItemData();
            bestScore = 0;
            firstFrame2 = true;
            areaId = (short) (entityData[1] >> 10);
            achievements = new byte[8];
            visitedAreas = new byte[21];
            sequenceStart = 0;
            sequenceLength = 0;
            sequencePosition = 0;
            savedX = 0;
            hintTimer = 0;
            flashTimer = 0;
            checkpointC = -1;
            checkpointB = -1;
            heroExperience = 0;
            money = 0;
            heroLevel = 1;
            // A new game begins with 300 nextLevelExperience, not the field's initial 100.
            nextLevelExperience = 300;
            attackLevel = 0;
            armorLevel = 0;
            agilityLevel = 0;
            magicLevel = 0;
            turnOwner = 0;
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
            queueText(302, (short) 1, 3);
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
        if (!fightWon && cancelled && !animating && !hasKey && hitIndex == -1 && !shooting
            && !actionLocked && targetUnit == 100 && turnOwner == 0) {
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
        if (index == 7 * (SpriteRenderer.textOffsets[400] - SpriteRenderer.textOffsets[399] > 28 ? 5 : 4) - 1) {
          dataBlock = resizeBytes(dataBlock, dataBlock.length - 1);
          break;
        }
        // Entered text is capped at 6 characters.
        if (dataBlock.length < 6) {
          dataBlock = resizeBytes(dataBlock, dataBlock.length + 1);
          dataBlock[dataBlock.length - 1] = SpriteRenderer.glyphData[SpriteRenderer.textOffsets[399] + index];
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
        if (menuCursor == 0 && attackLevel < 4) {
          ++attackLevel;
        } else if (menuCursor == 1 && armorLevel < 5) {
          ++armorLevel;
        } else if (menuCursor == 2 && agilityLevel < 5) {
          ++agilityLevel;
        } else if (menuCursor == 3 && magicLevel < 5) {
          ++magicLevel;
        } else {
          // When the chosen upgrade is already at its limit, startTime is cleared so a
          // later press can try again.
          startTime = 0L;
          queueText(305, (short) 23, 3);
          break;
        }
        ++heroLevel;
        // Each upgrade raises nextLevelExperience by half with integer division: 300, then 450,
        // 675, 1012.
        nextLevelExperience = 3 * nextLevelExperience / 2;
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
        if (targetUnit != 100 || animating || hasKey || shooting || actionLocked) break;
        if (activeIndex >= listCount(0) || animating) break;
        updateBoardTiles();
        hoverSlot = findUnitAt(-1, tileCursorX, tileCursorY);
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
        activeSpell = cellInfo[bl * 2];
        // Items below 21 cost 10, 20 or 30 by id modulo 3; from 21 up, even ids cost 50
        // and odd ids 30. For example, id 5 costs 30 and id 22 costs 50.
        int cost = ((activeSpell < 21 ? activeSpell % 3 :
            ((activeSpell & 1) == 0 ? 4 : 2)) + 1) * 10;
        if (money < cost) {
          queueText(309, (short) 24, 3);
          break;
        }
        if ((activeSpell == 23 || activeSpell == 24) && shiftFirstEntry) break;
        money -= cost;
        animating = true;
        dirty3 = false;
        shotStep = 0;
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
            tileCursorX == pathData[pathData.length - 2] - scrollX / tileWidth &&
            tileCursorY == pathData[pathData.length - 1] - scrollY / tileHeight) {
          // The marker is shown only if its anchor lies within one tile of the 128 by
          // 160 screen. With 8-pixel tiles, x must fall between -8 and 136, both
          // exclusive.
          if (offsetX - scrollX + tileWidth / 2 > -tileWidth &&
              offsetY - scrollY + tileHeight + extraHeight > -tileHeight &&
              offsetX - scrollX + tileWidth / 2 < 128 + tileWidth &&
              offsetY - scrollY + tileHeight + extraHeight < 160 + tileHeight) {
            highlightIndices = new int[]{
                getEntityX(turnOwner), getEntityY(turnOwner), 2
            };
          }
          actionLocked = true;
          inMenu = true;
        }
        if (actionLocked) break;
        actionPending = true;
        pathData = findPath(terrainGrid, blockGrid,
            getEntityX(turnOwner), getEntityY(turnOwner),
            (byte) (tileCursorX + scrollX / tileWidth),
            (byte) (tileCursorY + scrollY / tileHeight));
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
        if (state == 17 && !flag && activeSpell != -1) {
          if (activeSpell != bl5 &&
              listEntries[bl5 * 2] == listEntries[activeSpell * 2]) {
            // The stack cap is 25 per attack bonus level plus one and stops at 125,
            // which still fits a signed byte. A bonus of 0 gives 25, and 4 or more
            // gives 125.
            byte cap = (byte) (getAttackBonus() > 4 ? 125 : 25 * (getAttackBonus() + 1));
            // On overflow the selected stack is filled to the cap and the tapped one
            // keeps the rest; otherwise the two merge and the tapped entry is deleted.
            // With a cap of 25, 20 + 10 leaves 25 and 5.
            if (listEntries[activeSpell * 2 + 1] + listEntries[bl5 * 2 + 1] > cap) {
              listEntries[bl5 * 2 + 1] = (byte) (listEntries[activeSpell * 2 + 1]
                  + listEntries[bl5 * 2 + 1] - cap);
              listEntries[activeSpell * 2 + 1] = cap;
            } else {
              listEntries[activeSpell * 2 + 1] = (byte) (listEntries[activeSpell * 2 + 1]
                  + listEntries[bl5 * 2 + 1]);
              removeEntry(0, bl5 * 2, 2);
              cursor = 0;
            }
            activeSpell = -1;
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
          short disp = findUnitAt(turnOwner, tileCursorX, tileCursorY);
          // A result of 100 means no unit; larger results are reduced modulo 110 before
          // they index unitHealth.
          if (disp != 100 &&
              unitHealth[disp % 110 * 2] < 14 &&
              (disp > 100 && activeSpell % 6 < 3 ||
                  disp < 100 && activeSpell % 6 >= 3)) {
            animating = false;
            cancelled = false;
            hasKey = true;
          }
          break;
        }
        short bl3 = unitHealth[activeIndex * 2];
        if (actionLocked || shooting || !commandReady || bl3 == 2) break;
        short bl4 = findUnitAt(turnOwner, tileCursorX, tileCursorY);
        // An empty target square with no unit of a valid type on it leaves the state
        // unchanged.
        if (blockGrid[tileCursorX][tileCursorY] <= 0 &&
            (bl4 >= 100 ||
                unitHealth[bl4 % 110 * 2] == 14 ||
                unitHealth[bl4 % 110 * 2] >= 18)) {
          break;
        }
        blockGrid = buildBattleMask();
        pathData = findPath((byte[][]) null, blockGrid, unitPositions[activeIndex * 2],
            unitPositions[activeIndex * 2 + 1], (byte) tileCursorX, (byte) tileCursorY);
        // The step budget is half of stat field 4 plus the unit's frame bonus, and never
        // less than 1. For example, 6 >> 1 plus 1 gives 3 steps.
        int n = (unitStats[bl3 * recordStride + 4] >> 1) + getFrameIndex(activeIndex, 2);
        int maxSteps = n < 1 ? 1 : n;
        // pathData holds two bytes per step, so its length divided by 2 is the step count.
        if (pathData != null && pathData.length / 2 <= maxSteps &&
            (!isRanged(bl3) ||
                isRanged(bl3) && pathData.length / 2 == 1 ||
                findUnitAt(-1, pathData[pathData.length - 2],
                    pathData[pathData.length - 1]) == 100)) {
          actionLocked = true;
          boardReady = false;
          commandReady = false;
          break;
        }
        if (isRanged(bl3)) {
          computePaths();
          if ((pathData == null || pathData.length >= 2) && bl4 < 100) {
            targetUnit = bl4;
            shooting = true;
            SpriteRenderer.animStates[activeIndex] = 2;
            commandReady = false;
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
        if (menuCursor == 0) {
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
        if (menuCursor == 1) {
          // Leaving is refused while currentEntity is at or below firstUnitIndex, or
          // while sequenceLength is running.
          if (currentEntity <= firstUnitIndex || sequenceLength != 0) {
            queueText(294, (short) 6, 3);
            break;
          }
          compactUnits(2);
          turnOwner = lastEntity;
          if (turnOwner != 0) {
            nextFaction();
          }
          activeSpell = -1;
          nextState = 0;
          break;
        }
        if (menuCursor != 2) break;
        nextState = 6;
        selectNextUnit();
        savedBattleX = unitPositions[activeIndex * 2];
        savedBattleY = unitPositions[activeIndex * 2 + 1];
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
        pendingScript = menuScripts[menuIndex];
        setTimeout(1000);
        break;
      }

      case 15: {
        if (menuCursor == 0) {
          nextState = 4;
        } else if (menuCursor == 1) {
          nextState = 2;
        } else if (menuCursor == 2) {
          nextState = 18;
          dropChance = 0;
        } else if (menuCursor == 3) {
          activeSpell = -1;
          nextState = 17;
        } else if (menuCursor == 4) {
          nextState = 21;
        } else if (menuCursor == 5) {
          fastMode = true;
          mapPage = 0;
          hudVisible = true;
          nextState = 0;
        } else if (menuCursor == 6) {
          aiStage = 1;
          nextState = 0;
        }
        cursor = 0;
        break;
      }

      case 19: {
        if (menuCursor == 0) {
          if (hoverSlot == -1) break;
          if (modeFlag == 17) {
            for (int i = 0; i < listCount(0); ++i) {
              // Selection for merging only happens when another entry has the same
              // unit id.
              if (listEntries[i * 2] != listEntries[hoverSlot] || i == hoverSlot / 2) continue;
              activeSpell = (byte) (hoverSlot / 2);
              nextState = 17;
            }
            break;
          }
          nextState = 16;
          break;
        }
        if (menuCursor == 1) {
          if (hoverSlot == -1) break;
          if (modeFlag == 17) {
            if (listEntries[hoverSlot + 1] <= 1) break;
            // The copy is inserted after the existing pairs, and the count is updated
            // before the last index is computed.
            if (listCount(0) < 6) {
              listEntries = insertBytes(listEntries, sliceBytes(listEntries, hoverSlot, 1, 2),
                  listHeaders[0] + listHeaders[1] * 2, 0, 2);
              shiftEntries(0, 1, 2);
              // The new entry gets the larger half of an odd count and the original
              // keeps the smaller: 7 splits into 4 and 3. Splitting is refused at
              // one item and when six entries already exist.
              listEntries[(listCount(0) - 1) * 2 + 1] = (byte) (listEntries[hoverSlot + 1] / 2
                  + (listEntries[hoverSlot + 1] % 2 == 1 ? 1 : 0));
              listEntries[hoverSlot + 1] = (byte) (listEntries[hoverSlot + 1] / 2);
              cursor = 0;
              nextState = 17;
            } else {
              queueText(303, (short) 17, 3);
            }
            break;
          }
          if (listEntries[hoverSlot] == 36) {
            // A sale adds 50 and removes the entry once its count drops below 1. Money
            // is clamped to computeTotalPower, and no sale happens once money has
            // reached it.
            if (money >= computeTotalPower()) break;
            money += 50;
            if (--listEntries[hoverSlot + 1] < 1) {
              removeItem(listEntries[hoverSlot], 1);
            }
            nextState = modeFlag;
            if (money <= computeTotalPower()) break;
            money = computeTotalPower();
            break;
          }
          nextState = 16;
          break;
        }
        if (menuCursor != 2) break;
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
        if (menuCursor == 0) {
          // Bits 10 and up of entityData[1] hold areaId, and the low 10 bits are
          // preserved. A areaId of 12 contributes 12288.
          entityData[1] = (short) (entityData[1] & 0x3FF | areaId << 10);
          saveGame();
          queueText(304, (short) 0, 3);
        }
        if (menuCursor == 1) {
          loadGame(false);
          pendingArea = (short) (entityData[1] >> 10);
        }
        if (menuCursor == 2) {
          entityData[1] = (short) (entityData[1] & 0x3FF | areaId << 10);
          menuTop = 2 - baseMode;
          nextState = 1;
          break;
        }
        break;
      }

      case 22: {
        if (menuCursor == 0) {
          if (modeFlag == 2) {
            removeEntry(1, hoverSlot, 2);
          } else if (modeFlag == 18) {
            removeEntry(2, hoverSlot, 2);
          } else if (modeFlag == 17) {
            cursor = 0;
            removeEntry(0, hoverSlot, 2);
          } else if (modeFlag == 1) {
            GameMidlet.instance.destroyApp(true);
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
    shiftFirstEntry = false;
    byte[] kept = new byte[20];
    byte[] removed = new byte[0];
    int keptCount = 0;
    int skipped = 0;
    for (int i = 0; i < listCount(0); i++) {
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
        if (listEntries[i * 2 + 1] > kept[(i - skipped) * 2 + 1]) {
          removed = insertBytes(removed,
              new byte[]{listEntries[i * 2], (byte) (listEntries[i * 2 + 1] - kept[(i - skipped) * 2 + 1])},
              removed.length, 1, 0);
        }
        keptCount++;
      } else {
        removed = insertBytes(removed, new byte[]{listEntries[i * 2], listEntries[i * 2 + 1]}, removed.length, 1, 0);
        skipped++;
      }
    }
    byte[] trimmed = resizeBytes(kept, keptCount * 2);
    listEntries = insertBytes(listEntries, trimmed, listStart(0), listCount(0), 2);
    // The entry count is adjusted by the difference between survivors and the old count.
    shiftEntries(0, keptCount - listCount(0), 2);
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


  public final void run() {
    // The state is taken once, so the loop repeats the same branch until GameMidlet.destroyed
    // is set.
    int i = pendingState; pendingState = 0;
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

    while (!GameMidlet.destroyed) {
      switch (i) {
      case -3:
        synchronized (this) {
          if (SoundManager.pendingTrack != -1) {
            // A pending track plays if the previous track's delay has passed or the
            // track loops; otherwise the request is dropped.
            if (System.currentTimeMillis() - SoundManager.lastPlayTime > 0
                || SoundManager.trackLoops[SoundManager.pendingTrack]) {
              int track = SoundManager.pendingTrack;
              SoundManager.pendingTrack = -1;
              SoundManager.playTrack(track);
              SoundManager.currentTrack = track;
              // A non-looping request made before this time is discarded by the
              // check above.
              SoundManager.lastPlayTime = System.currentTimeMillis() + SoundManager.trackDelays[track];
            } else {
              SoundManager.pendingTrack = -1;
            }
          }
        }
        break;
      case -1:
        synchronized (this) {
          // resources are loaded one step per frame while the loading screen repaints
          if (lastSelection >= 0 && lastSelection < 12) {
            try {
              if (lastSelection == 2)
                loadMapData();
              if (lastSelection == 3)
                loadTable();
              if (lastSelection == 4)
                loadTables();
              if (lastSelection == 5) {
                DataInputStream in = SpriteRenderer.openResource("anim");
                int count = in.readInt();

                spriteAnimations = new short[count][];
                for (int i2 = 0; i2 < count; i2++) {
                  int len = in.readInt();
                  spriteAnimations[i2] = SpriteRenderer.readShorts(in, len);
                }
                in.close();
              }
              if (lastSelection == 6) {
                // Frees memory before images 6 to 47 are loaded in one step.
                System.gc();
                for (int i2 = 6; i2 < 48; i2++)
                  SpriteRenderer.loadImage(i2);
              }

              if (lastSelection == 7)
                SoundManager.loadPlayers();
              if (lastSelection == 8)
                loadSettings();

              if (lastSelection == 9) {
                // The buffer is 18 * 8 = 144 by 20 * 8 = 160 pixels.
                atlasImage = Image.createImage(viewCols * tileWidth, viewRows * tileHeight);
                canvasGraphics = atlasImage.getGraphics();
                dirty = true;
              }
              // The step advances only when it finished without an exception.
              lastSelection++;
            } catch (Exception e) {
              GameMidlet.instance.destroyApp(true);
            }
          }
          try {
            repaint();
            serviceRepaints();
            Thread.sleep(30);
          } catch (Exception ex) {
          }
        }
        break;
      default:
        break;
      }

      Thread.yield();
    }

    try {
      // Runs once the loop exits on GameMidlet.destroyed.
      SoundManager.stopAll();
      GameMidlet.instance.notifyDestroyed();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void saveSettings() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(SoundManager.musicEnabled);
      dos.writeBoolean(SoundManager.vibrationEnabled);
      dos.writeByte(difficulty);
      dos.writeByte(speedSetting);
      dos.writeBoolean(showGrid);

      SpriteRenderer.saveRecord(baos, "S");
    } catch (IOException ex) {
    }
  }

  private static void loadSettings() {
    if (!SpriteRenderer.recordStoreExists("S"))
      return;

    try {
      RecordStore rs = RecordStore.openRecordStore("S", false);
      // The field order must match saveSettings. On a failed read, fields already read stay
      // applied.
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      SoundManager.setMusicEnabled(dis.readBoolean());
      SoundManager.setVibrationEnabled(dis.readBoolean());
      difficulty = dis.readByte();
      speedSetting = dis.readByte();
      showGrid = dis.readBoolean();
      rs.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  private static void saveGame() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte(difficulty);
      // loadGame reads this length back with the signed readByte, so dataBlock, visitedAreas
      // and achievements must each stay at most 127 bytes.
      dos.writeByte(dataBlock.length);
      dos.write(dataBlock);
      // writeShort keeps 16 bits, so money, heroExperience, nextLevelExperience and bestScore
      // reload correctly only within -32768..32767.
      dos.writeShort(money);
      dos.writeShort(heroExperience);
      dos.writeByte(heroLevel);
      dos.writeShort(nextLevelExperience);
      dos.writeByte(attackLevel);
      dos.writeByte(armorLevel);
      dos.writeByte(agilityLevel);
      dos.writeByte(magicLevel);
      dos.writeShort(bestScore);

      dos.writeByte(visitedAreas.length);
      dos.write(visitedAreas);

      dos.writeByte(achievements.length);
      dos.write(achievements);

      // area id is packed into the upper six bits of the second entry
      entityData[1] = (short) ((entityData[1] & 0x3ff) | (areaId << 10));
      // These lengths are read back with the signed readShort, so each array must stay under
      // 32768 entries.
      dos.writeShort(entityData.length);
      for (int i = 0; i < entityData.length; i++)
        dos.writeShort(entityData[i]);

      dos.writeShort(listEntries.length);
      dos.write(listEntries);

      dos.writeShort(listHeaders.length);
      dos.write(listHeaders);

      dos.writeInt(savedX);
      dos.writeInt(hintTimer);
      dos.writeInt(checkpointA);
      dos.writeInt(checkpointB);
      dos.writeInt(flashTimer);
      dos.writeInt(checkpointC);

      SpriteRenderer.saveRecord(baos, "G");
    } catch (Exception ex) {
    }
  }

  private static void loadGame(boolean welcomeOnly) {
    if (!SpriteRenderer.recordStoreExists("G"))
      return;

    // Resetting first means a record that fails partway through leaves the reset state with
    // only the fields read before the failure.
    if (!welcomeOnly) {
      loadAnimData();
      loadItemData();
    }

    try {
      RecordStore rs = RecordStore.openRecordStore("G", false);
      // The read order must mirror saveGame field for field.
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      difficulty = dis.readByte();

      // The welcome path needs only gameMode, so it stops after the first byte.
      if (welcomeOnly) {
        rs.closeRecordStore();
        return;
      }

      dataBlock = SpriteRenderer.readBytes(dis, dis.readByte());
      money = dis.readShort();
      heroExperience = dis.readShort();
      heroLevel = dis.readByte();
      nextLevelExperience = dis.readShort();
      attackLevel = dis.readByte();
      armorLevel = dis.readByte();
      agilityLevel = dis.readByte();
      magicLevel = dis.readByte();
      bestScore = dis.readShort();

      visitedAreas = SpriteRenderer.readBytes(dis, dis.readByte());
      achievements = SpriteRenderer.readBytes(dis, dis.readByte());

      entityData = SpriteRenderer.readShorts(dis, dis.readShort());
      listEntries = SpriteRenderer.readBytes(dis, dis.readShort());
      listHeaders = SpriteRenderer.readBytes(dis, dis.readShort());

      savedX = dis.readInt();
      hintTimer = dis.readInt();
      checkpointA = dis.readInt();
      checkpointB = dis.readInt();
      flashTimer = dis.readInt();
      checkpointC = dis.readInt();

      dis.close();
      rs.closeRecordStore();

      // Timers are cleared only after the whole record has been read.
      sequenceStart = sequenceLength = sequencePosition = 0;
      firstFrame2 = false;
    } catch (Exception ex) {
    }
  }

  private static void loadMapData() {
    try {
      DataInputStream dis = SpriteRenderer.openResource("r");
      // Read as unsigned, so up to 255 entries per table.
      int numColors = dis.readUnsignedByte();
      SpriteRenderer.offsetX = SpriteRenderer.readBytes(dis, numColors);
      SpriteRenderer.offsetY = SpriteRenderer.readBytes(dis, numColors);
      SpriteRenderer.charWidths = SpriteRenderer.readBytes(dis, numColors);
      SpriteRenderer.rowHeight = dis.readByte();
      SpriteRenderer.defaultCharWidth = dis.readByte();
      SpriteRenderer.letterSpacing = dis.readByte();
      SpriteRenderer.textOffsets = SpriteRenderer.readShorts(dis, dis.readUnsignedShort());
      SpriteRenderer.glyphData = SpriteRenderer.readBytes(dis, dis.readUnsignedShort());

      short imageCount = dis.readShort();
      int maxImageId = 0;
      SpriteRenderer.spriteImageIds = new byte[imageCount];
      // Four shorts per image; image i occupies indices 4i to 4i + 3.
      SpriteRenderer.frameBounds = new short[imageCount << 2];
      SpriteRenderer.spriteFlags = new short[imageCount];
      for (int i = 0; i < imageCount; i++) {
        SpriteRenderer.spriteImageIds[i] = dis.readByte();
        maxImageId = Math.max(maxImageId, SpriteRenderer.spriteImageIds[i]);
        SpriteRenderer.frameBounds[(i << 2) + 0] = dis.readShort();
        SpriteRenderer.frameBounds[(i << 2) + 1] = dis.readShort();
        SpriteRenderer.frameBounds[(i << 2) + 2] = dis.readShort();
        SpriteRenderer.frameBounds[(i << 2) + 3] = dis.readShort();
        SpriteRenderer.spriteFlags[i] = dis.readShort();
      }
      short animCount = dis.readShort();
      SpriteRenderer.animStarts = new short[animCount];
      for (int i = 0; i < animCount; i++)
        SpriteRenderer.animStarts[i] = dis.readShort();

      animCount = dis.readShort();
      // The stride is four but only three values are read, so index 4i + 3 stays zero.
      SpriteRenderer.animFrames = new short[animCount << 2];
      for (int i = 0; i < animCount; i++) {
        SpriteRenderer.animFrames[(i << 2) + 0] = dis.readShort();
        SpriteRenderer.animFrames[(i << 2) + 1] = dis.readShort();
        SpriteRenderer.animFrames[(i << 2) + 2] = dis.readShort();
      }

      dis.close();
    } catch (Exception ex) {
    }
  }

  private static void loadTable() {
    try {
      DataInputStream dis = SpriteRenderer.openResource("tbl1");
      int bills = dis.readShort();
      SpriteRenderer.charMap = SpriteRenderer.readBytes(dis, bills);
      dis.close();
    } catch (Exception ex) {
    }
  }
}
