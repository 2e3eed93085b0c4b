import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable{

	public static boolean dirty = true;

	public static boolean paused = false;

	public static byte gameMode = 1, controlMode = 2;

	public static short state = -2;

	public static int tileWidth = 8,
		tileHeight = 8;

	/**
	 * 127 / 8 + 3 = 18 columns and 143 / 8 + 3 = 20 rows.
	 */
	private static int viewCols = 127 / tileWidth + 3,
		viewRows = 143 / tileHeight + 3;

	public static short categoryId = 12;

	public static byte[][] terrainGrid = new byte[17][17];

	public static Image atlasImage;

	public static Graphics canvasGraphics;

	public static int money = 0;

	public static byte currentPlayer = 1;

	public static int elapsed = 0;

	public static int energy = 100;

	public static byte gfxA = 0;

	public static byte armorLevel = 0;

	public static byte agilityLevel = 0;

	public static byte bombCount = 0;

	public static short[] entityData;

	public static byte[] unitData;

	public static byte[] entryTable;

	public static byte[] achievements = new byte[8];

	public static byte[] inventory = new byte[21];

	public static short[][] animFrames2;

	public static int animTimer = 0;

	public static int moveTimer = 0;

	public static int pauseTimer = 0;

	public static boolean showGrid = true;

	public static int bestScore = 0;

	public static byte[] dataBlock = new byte[0];

	public static int column = 0, curRow = 0;

	public static int blinkTimer = 0;

	public static int aiStage = 0;

	public static boolean firstFrame2 = true;

	public static int savedX = 0;

	public static int hintTimer = 0;

	public static int flashTimer = 0;

	public static int checkpointA = -1;

	public static int checkpointB = -1;

	public static int checkpointC = -1;

	private static int pendingState = 0;

	public static int lastSelection = -1;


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
								loadGameData();
							if (lastSelection == 5) {
								DataInputStream in = SpriteRenderer.openResource("anim");
								int count = in.readInt();

								animFrames2 = new short[count][];
								for (int i2 = 0; i2 < count; i2++) {
									int len = in.readInt();
									animFrames2[i2] = SpriteRenderer.readShorts(in, len);
								}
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
							GameMidlet.application.destroyApp(true);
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
			GameMidlet.application.notifyDestroyed();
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
			dos.writeByte(gameMode);
			dos.writeByte(controlMode);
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
			gameMode = dis.readByte();
			controlMode = dis.readByte();
			showGrid = dis.readBoolean();
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static void saveGame() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(gameMode);
			// loadGame reads this length back with the signed readByte, so dataBlock, inventory
			// and achievements must each stay at most 127 bytes.
			dos.writeByte(dataBlock.length);
			dos.write(dataBlock);
			// writeShort keeps 16 bits, so money, elapsed, energy and bestScore reload correctly
			// only within -32768..32767.
			dos.writeShort(money);
			dos.writeShort(elapsed);
			dos.writeByte(currentPlayer);
			dos.writeShort(energy);
			dos.writeByte(gfxA);
			dos.writeByte(armorLevel);
			dos.writeByte(agilityLevel);
			dos.writeByte(bombCount);
			dos.writeShort(bestScore);

			dos.writeByte(inventory.length);
			dos.write(inventory);

			dos.writeByte(achievements.length);
			dos.write(achievements);

			// category id is packed into the upper six bits of the second entry
			entityData[1] = (short) ((entityData[1] & 0x3ff) | (categoryId << 10));
			// These lengths are read back with the signed readShort, so each array must stay under
			// 32768 entries.
			dos.writeShort(entityData.length);
			for (int i = 0; i < entityData.length; i++)
				dos.writeShort(entityData[i]);

			dos.writeShort(unitData.length);
			dos.write(unitData);

			dos.writeShort(entryTable.length);
			dos.write(entryTable);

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
			resetGame();
			resetLevel();
		}

		try {
			RecordStore rs = RecordStore.openRecordStore("G", false);
			// The read order must mirror saveGame field for field.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			gameMode = dis.readByte();

			// The welcome path needs only gameMode, so it stops after the first byte.
			if (welcomeOnly) {
				rs.closeRecordStore();
				return;
			}

			dataBlock = SpriteRenderer.readBytes(dis, dis.readByte());
			money = dis.readShort();
			elapsed = dis.readShort();
			currentPlayer = dis.readByte();
			energy = dis.readShort();
			gfxA = dis.readByte();
			armorLevel = dis.readByte();
			agilityLevel = dis.readByte();
			bombCount = dis.readByte();
			bestScore = dis.readShort();

			inventory = SpriteRenderer.readBytes(dis, dis.readByte());
			achievements = SpriteRenderer.readBytes(dis, dis.readByte());

			entityData = SpriteRenderer.readShorts(dis, dis.readShort());
			unitData = SpriteRenderer.readBytes(dis, dis.readShort());
			entryTable = SpriteRenderer.readBytes(dis, dis.readShort());

			savedX = dis.readInt();
			hintTimer = dis.readInt();
			checkpointA = dis.readInt();
			checkpointB = dis.readInt();
			flashTimer = dis.readInt();
			checkpointC = dis.readInt();

			dis.close();
			rs.closeRecordStore();

			// Timers are cleared only after the whole record has been read.
			animTimer = moveTimer = pauseTimer = 0;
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
		} catch (Exception ex) {
		}
	}

}
