import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    public static boolean boardReady = true;
    public static boolean paused = false;
    public static byte difficulty = 1;
    public static byte volume = 2;
    public static byte savedGameFlag = 0;
    public static short state = -2;
    public static short nextState = -100;
    public static short lastState = -100;
    public static short[] messageLines = null;
    public static short[] extraLines = null;
    public static int tick = 0;
    private static int currentLevel = 0;
    private static int scrollTargetX = 0;
    private static int scrollTargetY = 0;
    private static byte[] path = null;
    private static int pressedX = -1;
    private static int pressedY = -1;
    private static int unitScreenX = 0;
    private static int unitScreenY = 0;
    private static int selectedUnit = 0;
    private static int forcedUnit = -1;
    private static int targetUnit = 100;
    private static boolean attackInProgress = false;
    private static boolean turnActive = false;
    private static boolean dialogOpen = false;
    private static boolean targetingMode = false;
    private static boolean roundOver = false;
    private static boolean roundReset = true;
    private static int pendingAction = -1;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int cameraTileX;
    private static int cameraTileY;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int extraHeight = 8;
    public static int hudHeight = 64;
    public static byte altSpriteSet = 0;
    public static byte[][] baseGrid = new byte[17][17];
    public static byte[][] blockGrid = new byte[17][17];
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static int blockWidth = 16;
    public static int blockHeight = 19;
    public static Image atlasImage;
    public static Graphics imageGraphics;
    public static Graphics backGraphics;
    private static byte[] inputBuffer = new byte[0];
    private static byte[] scratchBuffer = new byte[0];
    public static long splashStartTime = 0L;
    public static boolean moving = false;
    public static boolean attacking = false;
    public static boolean gridDirty = false;
    public static int money = 0;
    public static int elapsed = 0;
    public static int currentLevel2 = 1;
    public static int[] activeIds;
    public static int[] bubbleIds;
    public static short[] levelData;
    public static byte recordStride = 6;
    public static short[] unitStats;
    public static byte[] unitData;
    public static int[] activeSlots;
    public static short[] unitHealth;
    public static byte[] unitPositions;
    public static byte[] unitFlags;
    public static int menuIndex3 = 2;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static final int[] clipRect = {0, 0, 128, 160};
    public static int[] activeClip = clipRect;
    private static byte[] titleText = null;
    private static byte[] bodyText = null;
    public static int lastEntity = 0;
    public static int pathStep = 0;
    public static int bestScore = 0;
    public static int unitCount = 0;
    public static short splashImage = 1;
    public static boolean cycleAll = false;
    public static int scrollStep = 5;
    public static int bonusCounter = 0;
    public static boolean bonusEnabled = false;
    public static boolean bonusActive = false;
    public static int pendingEvent = -1;
    public static short resultType;
    private static byte[] resultText;
    public static boolean redrawNeeded = true;
    public static int loadProgress = -1;

    private static void drawSplash() {
        if (splashImage == 2) {
            backGraphics.setColor(2434341);
            backGraphics.fillRect(0, 0, 128, 160);
        }
        SpriteRenderer.drawImage(backGraphics, splashImage, 64, 80 - SpriteRenderer.getImage(splashImage).getHeight() / 2, 1, activeClip);
        if (splashImage == 2) {
            SpriteRenderer.drawImage(backGraphics, 4, 64, 80 - SpriteRenderer.getImage(4).getHeight() / 2 - 16, 1, activeClip);
        }
        // loading bar
        if (loadProgress >= 0) {
            // The full bar is 9 * 12 = 108 pixels, which exactly fills the inside of the 9..118
            // outline.
            backGraphics.setClip(9, 152, 111, 7);
            backGraphics.setColor(9742177);
            backGraphics.fillRect(10, 153, 9 * loadProgress, 5);
            backGraphics.setColor(-1);
            backGraphics.drawRect(9, 152, 109, 6);
        }
        // After 3 seconds the first splash image is freed before switching, and the loading bar
        // starts at 0.
        if (System.currentTimeMillis() - splashStartTime >= 3000L && splashImage == 1) {
            SpriteRenderer.releaseImage(1);
            splashImage = 2;
            loadProgress = 0;
        }
        // Progress 12 means a full bar, so the splash resources are freed and the menu is queued.
        if (loadProgress >= 12) {
            SpriteRenderer.releaseImage(4);
            SpriteRenderer.releaseImage(2);
            splashStartTime = 0L;
            savedGameFlag = (byte) (SpriteRenderer.recordStoreExists("G") ? 1 : 0);
            // The menu starts at index 2 without a saved game and 1 with one.
            menuIndex3 = 2 - savedGameFlag;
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
        pressedY = -1;
        pressedX = -1;
    }

    private static void drawMap() {
        SpriteRenderer.setClipRect(backGraphics, activeClip);
        // Pixel offset of the view into the buffer image: the sub-tile remainder of the camera
        // plus whole tiles from cameraTileX.
        int offsetX = cameraX % tileWidth + cameraTileX * tileWidth;
        int offsetY = cameraY % tileHeight + cameraTileY * tileHeight - extraHeight;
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
                    int battleOffsetY = cameraY % tileHeight + cameraTileY * tileHeight - 8;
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
        int column = cursorX;
        int row = cursorY;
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
            if (moving || attacking) {
                return;
            }
        }
        // The targeting cursor uses frame 446, drawn 7 pixels higher.
        if (state == 17 && pendingAction != -1 || state == 6 && targetingMode) {
            SpriteRenderer.drawFrame(backGraphics, 446, x + hudHeight, y - 7 + extraHeight, 1, activeClip);
            return;
        }
        if (state == 6 && usesAltCursor(unitHealth[selectedUnit * 2])) {
            SpriteRenderer.drawFrame(backGraphics, 475, x + hudHeight + 1, y + extraHeight, 1, activeClip);
            return;
        }
        SpriteRenderer.drawFrame(backGraphics, 447, x + hudHeight, y + extraHeight, 0, activeClip);
    }

    private static void drawSpriteIfSet(Graphics g, int id, int x, int y, int frame, int alignment, int[] clip) {
        if (id != -1) {
            SpriteRenderer.drawSprite(g, id, x, y, frame, alignment, clip);
        }
    }

    private static void nextFaction() {
        currentLevel++;
        // Wraps around, so the faction order is cyclic.
        if (currentLevel >= activeIds.length) {
            currentLevel = 0;
        }
        int faction = bubbleIds[currentLevel];
        if (getItemSlots(faction) != 0 && indexOf(faction, activeIds) != -1) {
            // Scroll targets are in pixels: the entity's cell times the tile size.
            scrollTargetX = (short) (entityColumn(faction) * tileWidth);
            scrollTargetY = (short) (entityRow(faction) * tileHeight);
            bestScore = 0;
            moving = false;
            attacking = false;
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
        if (forcedUnit == -1 && selectedUnit < readPairB(0) && unitHealth[selectedUnit * 2 + 1] > 0 && findEntry(33, 1) != -1 && SpriteRenderer.randomInt(100) < 20) {
            redrawNeeded = true;
            computeSortKeysB();
            updateBoardTiles();
            cursorX = unitPositions[selectedUnit * 2];
            cursorY = unitPositions[selectedUnit * 2 + 1];
            pendingAction = 27;
            turnActive = true;
            return;
        }
        if (!cycleAll) {
            // A unit's group is field 4 of its stats record shifted right by one, so bit 0 is
            // ignored. Units are taken in index order within the current group first, then from
            // the highest group below it.
            int group = unitStats[unitHealth[selectedUnit * 2] * recordStride + 4] >> 1;
            boolean foundNext = false;
            for (int i = selectedUnit + 1; i < activeSlots.length; i++) {
                if (unitStats[unitHealth[i * 2] * recordStride + 4] >> 1 == group) {
                    selectedUnit = (short) i;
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
                        selectedUnit = (short) i;
                    }
                }
                if (prevGroup == 0) {
                    // every group has acted: a new round starts with the highest group
                    selectedUnit = (short) maxUnit;
                    roundOver = true;
                    roundReset = true;
                    for (int i = 0; i < unitCount; i++) {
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
                    if (bonusEnabled && unitHealth[unitHealth.length - 1] > 0) {
                        bonusActive = true;
                        bonusCounter = 0;
                        SpriteRenderer.animStates[SpriteRenderer.animStates.length - 1] = 1;
                    }
                }
            }
        } else {
            selectedUnit++;
            // In cycleAll mode every index is visited once, then the mode turns itself off.
            if (selectedUnit >= activeSlots.length) {
                roundReset = true;
                cycleAll = false;
                selectedUnit = 0;
            }
        }
        // Dead units and group 0 units are skipped by recursing until one qualifies; forcedUnit is
        // taken even if it fails both checks.
        if (unitHealth[selectedUnit * 2 + 1] > 0 && unitStats[unitHealth[selectedUnit * 2] * recordStride + 4] >> 1 != 0 || forcedUnit == selectedUnit) {
            // Indices below readPairB(0) belong to side 0 and all others to currentLevel2. The
            // same split sets the default facing in drawUnits.
            currentLevel = selectedUnit < readPairB(0) ? 0 : currentLevel2;
            cursorX = unitPositions[selectedUnit * 2];
            cursorY = unitPositions[selectedUnit * 2 + 1];
            // The selected unit is drawn from these cached screen coordinates instead of its grid
            // cell, so its position can move between cells.
            unitScreenX = (short) getColumnX(cursorX, cursorY);
            unitScreenY = (short) getRowY(cursorY);
            computeSortKeysB();
            redrawNeeded = true;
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
                int sprite = unitStats[type * recordStride] + (unitStats[type * recordStride] != -1 && type > 13 && altSpriteSet != 0 ? 74 : 0);
                int facing = unit < readPairB(0) ? 0 : 1;
                if (unit == selectedUnit) {
                    // The selected unit is drawn only in the active pass; the other pass skips it
                    // entirely.
                    if (active) {
                        if (moving) {
                            // face toward the next step of the path
                            facing = currentLevel == 0 ? 0 : 1;
                            // Path holds (column, row) byte pairs. Facing looks one pair ahead
                            // when there is one, else at the current pair; an equal x keeps the
                            // side's default facing.
                            if (pathStep + 2 < path.length) {
                                if (unitScreenX > getColumnX(path[pathStep + 2], path[pathStep + 2 + 1])) {
                                    facing = 1;
                                } else if (unitScreenX < getColumnX(path[pathStep + 2], path[pathStep + 2 + 1])) {
                                    facing = 0;
                                }
                            } else if (pathStep < path.length) {
                                if (unitScreenX > getColumnX(path[pathStep], path[pathStep + 1])) {
                                    facing = 1;
                                } else if (unitScreenX < getColumnX(path[pathStep], path[pathStep + 1])) {
                                    facing = 0;
                                }
                            }
                        }
                        // Starts the walk animation only if no animation is running, so a running
                        // one is not restarted.
                        if ((SpriteRenderer.animStates[unit] & 7) == 0 && moving) {
                            SpriteRenderer.animStates[unit] = 1;
                        }
                        // The figure count is health rounded up per figure, e.g. health 25 with
                        // perFigure 10 shows 3.
                        drawUnitLabel(graphics, sprite, unitScreenX, unitScreenY, (unitHealth[unit * 2 + 1] + perFigure - 1) / perFigure, unit, facing, true, clip);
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
            SpriteRenderer.drawSprite(graphics, sprite, drawX, drawY - 6, unit, facing, clip);
        }
        if (selected) {
            SpriteRenderer.setClipRect(graphics, clip);
            graphics.setColor(130816);
            graphics.drawArc(drawX - 10, drawY - 6 - 6, 21, 6, 120, 300);
        }
        if (!moving && count > 0) {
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
        short allyCount = readPairB(0);
        if (allyCount == 0) {
            savedGameFlag = (byte) (SpriteRenderer.recordStoreExists("G") ? 1 : 0);
            menuIndex3 = 2 - savedGameFlag;
            nextState = 26;
            resultType = 1;
            SoundManager.queueTrack(5);
            messageLines = splitLines(sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[301], 1, SpriteRenderer.textOffsets[302] - SpriteRenderer.textOffsets[301]), SpriteRenderer.textOffsets[301], 72);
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
                        savedGameFlag = (byte) (SpriteRenderer.recordStoreExists("G") ? 1 : 0);
                        menuIndex3 = 2 - savedGameFlag;
                        boardReady = true;
                        turnActive = false;
                        if (currentLevel2 == 1) {
                            nextState = 26;
                            resultType = 0;
                            SoundManager.queueTrack(5);
                            messageLines = splitLines(sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[301], 1, SpriteRenderer.textOffsets[302] - SpriteRenderer.textOffsets[301]), SpriteRenderer.textOffsets[301], 72);
                            unitData = insertBytes(unitData, new byte[0], 0, 1, readPairB(0));
                            shiftEntries(0, -readPairB(0), 1);
                            currentLevel = 0;
                            return;
                        }
                        nextState = 26;
                        resultType = 1;
                        SoundManager.queueTrack(5);
                        messageLines = splitLines(sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[301], 1, SpriteRenderer.textOffsets[302] - SpriteRenderer.textOffsets[301]), SpriteRenderer.textOffsets[301], 72);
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
                        turnActive = false;
                        byte[] gains = compactUnits(1);
                        for (int j = 0; j < activeIds.length; j++) {
                            if (activeIds[j] == currentLevel2) {
                                // -1 removes the beaten faction from activeIds, so nextFaction's
                                // indexOf check skips it afterwards.
                                activeIds[j] = -1;
                            }
                        }
                        updateCell(currentLevel2);
                        // Bits 5 to 7 of the level record's first short scale the reward, e.g. a
                        // field value of 2 adds 15 * 3 = 45.
                        elapsed += 15 * ((levelData[currentLevel2 * 4] >> 5 & 7) + 1);
                        currentLevel = lastEntity;
                        paused = true;
                        if (currentLevel != 0) {
                            if (currentLevel < activeIds.length) {
                                bestScore = 0;
                                moving = false;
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
                        resultText = sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[300], 1, SpriteRenderer.textOffsets[301] - SpriteRenderer.textOffsets[300]);
                        // With no gains, a fixed two-byte suffix is appended in place of the list.
                        if (totals.length == 0) {
                            resultText = insertBytes(resultText, new byte[]{-1, 0}, resultText.length, 1, 0);
                        } else {
                            for (int j = 0; j < totals.length / 2; j++) {
                                resultText = insertBytes(resultText, new byte[]{-2}, resultText.length, 1, 0);
                                short index = unitStats[totals[j * 2] * recordStride + 1];
                                resultText = insertBytes(resultText, sliceBytes(SpriteRenderer.glyphData, SpriteRenderer.textOffsets[index], 1, SpriteRenderer.textOffsets[index + 1] - SpriteRenderer.textOffsets[index]), resultText.length, 1, 0);
                                resultText = insertBytes(resultText, new byte[]{-1, 118, -1}, resultText.length, 1, 0);
                                resultText = insertBytes(resultText, toDigits(totals[j * 2 + 1]), resultText.length, 1, 0);
                            }
                        }
                        if (levelData[currentLevel2 * 4 + 2] >> 5 == 170) {
                            levelData[currentLevel2 * 4 + 3] = 109;
                        }
                        nextState = 25;
                        resultType = 0;
                        SoundManager.queueTrack(2);
                        messageLines = splitLines(resultText, 0, 72);
                        return;
                    }
                }
            }
        }
        // Resolves a finished attack only when nothing else is pending. Both units' animations
        // must be idle, unless the target already died.
        if (targetUnit != 100 && !attackInProgress && pendingEvent == -1 && ((SpriteRenderer.animStates[targetUnit] & 7) == 0 && (SpriteRenderer.animStates[selectedUnit] & 7) == 0 || unitHealth[targetUnit * 2 + 1] <= 0)) {
            // Bit 0 of unitFlags lets a living target strike back only once. The next line sets it
            // while keeping the higher bits.
            if (unitHealth[targetUnit * 2 + 1] > 0 && (unitFlags[targetUnit] & 1) == 0) {
                unitFlags[targetUnit] = (byte) (1 | unitFlags[targetUnit] >> 1 << 1);
                attackUnit(targetUnit, selectedUnit, 2);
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
        if (!moving && !attacking && currentLevel == 0) {
            if (path != null) {
                for (int i = 0; i <= path.length / 2 - 1; i++) {
                    drawPathStep(graphics, path, i, getItemSlots(currentLevel) - bestScore, getItemSlots(currentLevel));
                }
            }
            if (gridDirty) {
                gridDirty = false;
                // The reachable grid is rebuilt here, lazily, only after gridDirty is set.
                blockGrid = computeReachable(baseGrid);
            }
        }
    }

    private static void drawPathStep(Graphics graphics, byte[] steps, int index, int reachable, int perTurn) {
        int x = path[index * 2] * tileWidth - cameraX + tileWidth / 2;
        int y = path[index * 2 + 1] * tileHeight - cameraY + extraHeight + (tileHeight - 10) / 2;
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
                    byte[] turns = toDigits((path.length / 2 + bestScore + perTurn - 1) / perTurn);
                    SpriteRenderer.drawTextBytes(graphics, turns, 0, turns.length, x + tileWidth / 2, y + 6 + tileHeight, 8, activeClip);
                }
            } else {
                int frame = 0;
                int nextX = path[index * 2 + 2] * tileWidth - cameraX + tileWidth / 2;
                int nextY = path[index * 2 + 3] * tileHeight - cameraY + extraHeight + (tileHeight - 10) / 2;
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
            drawHudLabel(graphics, label, inputBuffer, 0, 0);
        }
        if (state == 24) {
            drawHudDigits(graphics, toDigits(money), inputBuffer, 1, 0);
        } else if (state != 21 && state != 8 && state != 12 && state != 10 && state != 9 && state != 7 && state != 11 && state != 22) {
            drawHudDigits(graphics, toDigits(elapsed), inputBuffer, 1, 0);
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
}
