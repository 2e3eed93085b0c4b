import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

	public final class SpriteRenderer {
		public static Image[] images = new Image[48];
		public static byte[] spriteImageIds;
		public static short[] frameBounds;
		public static short[] animStarts;
		public static short[] animFrames;
		public static short[] spriteFlags;
		public static final int[] shifts = {31, 1, 0};
		public static byte[] offsetX;
		public static byte[] offsetY;
		public static byte[] charWidths;
		public static byte rowHeight;
		public static byte defaultCharWidth;
		public static byte letterSpacing;
		public static short[] textOffsets;
		public static byte[] glyphData;
		public static byte[] charMap;
		public static int[] animStates = new int[40];

		public static final void unloadImage(int imgId) {
			if (images[imgId] != null) {
				images[imgId] = null;
				System.gc();
			}
		}

		public static Image loadImage(int i) {
			if (images[i] == null) {
				try {
					images[i] = Image.createImage(new StringBuffer().append("/").append(i).toString());
				} catch (Exception ex) {}
			}
			return images[i];
		}

		public static void drawSprite(Graphics g, int imageID, int posX, int posY, int anchor, int[] clip) {
			Image image = loadImage(imageID);
			setClipRect(g, clip);
			int drawPosX = posX + alignX(image.getWidth(), anchor);
			int drawPosY = posY + alignY(image.getHeight(), anchor);
			g.clipRect(drawPosX, drawPosY, image.getWidth(), image.getHeight());
			if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
				g.drawImage(image, drawPosX, drawPosY, 0);
			}
		}

		public static short getFrameX(int frameID) {
			return frameBounds[(frameID << 2) + 2];
		}

		public static short getFrameY(int frameID) {
			return frameBounds[(frameID << 2) + 3];
		}

		public static void drawFrame(Graphics g, int frameID, int x, int y, int anchor, int[] clip) {
			if (frameID == -1) {
				return;
			}
			byte imageID = spriteImageIds[frameID];
			Image image = loadImage(imageID);
			int rectBase = frameID << 2;
			drawFrameRegion(g, image, frameBounds[rectBase], frameBounds[rectBase + 1], frameBounds[rectBase + 2], frameBounds[rectBase + 3], x, y, anchor, spriteFlags[frameID], clip);
		}

		private static void drawFrameRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int posX, int posY, int anchor, int type, int[] clip) {
			setClipRect(g, clip);
			int drawPosX = posX + alignX(width, anchor);
			int drawPosY = posY + alignY(height, anchor);
			g.clipRect(drawPosX, drawPosY, width, height);
			if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
				if (type == 0) {
					g.drawImage(image, drawPosX - srcX, drawPosY - srcY, 0);
				} else {
					g.drawRegion(image, srcX, srcY, width, height, 2, drawPosX, drawPosY, 20);
				}
			}
		}

		public static void drawAnimation(Graphics g, int animID, int posX, int posY, int mirror, int[] clip) {
			if (animID == -1) {
				return;
			}
			short frameIndex;
			for (int i = SpriteRenderer.animStarts[animID]; (frameIndex = SpriteRenderer.animFrames[(i << 2) + 0]) >= 0; ++i) {
				g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
				int frameRect = frameIndex << 2;
				byte imageID = SpriteRenderer.spriteImageIds[frameIndex];
				Image image = SpriteRenderer.loadImage(imageID);
				short frameWidth = SpriteRenderer.frameBounds[frameRect + 2];
				short frameHeight = SpriteRenderer.frameBounds[frameRect + 3];
				short frameFlags = SpriteRenderer.spriteFlags[frameIndex];
				int offsetX = (mirror == 1 ? posX - (frameWidth + (SpriteRenderer.animFrames[(i << 2) + 1] << 1)) : posX);
				int alignedX;
				if (mirror == 1) {
					alignedX = offsetX - (SpriteRenderer.loadImage(imageID).getWidth() - SpriteRenderer.frameBounds[frameRect] - frameWidth) + SpriteRenderer.alignX(frameWidth, 0);
				} else {
					alignedX = offsetX - SpriteRenderer.frameBounds[frameRect] + SpriteRenderer.alignX(frameWidth, 0);
				}
				int alignedY = posY - SpriteRenderer.frameBounds[frameRect + 1] + SpriteRenderer.alignY(frameHeight, 0);
				g.clipRect(offsetX + SpriteRenderer.animFrames[(i << 2) + 1], posY + SpriteRenderer.animFrames[(i << 2) + 2], frameWidth, frameHeight);
				if (((g.getClipWidth() | g.getClipHeight()) > 0)) {
					if ((mirror == 1 || frameFlags != 0)) {
						g.drawRegion(image, SpriteRenderer.frameBounds[frameRect + 0], SpriteRenderer.frameBounds[frameRect + 1], frameWidth, frameHeight, 2, posX + SpriteRenderer.animFrames[(i << 2) + 1] + (mirror != 0 ? -(frameWidth + (SpriteRenderer.animFrames[(i << 2) + 1] << 1)) : 0), posY + SpriteRenderer.animFrames[(i << 2) + 2], 20);
					} else {
						g.drawImage(image, alignedX + SpriteRenderer.animFrames[(i << 2) + 1], alignedY + SpriteRenderer.animFrames[(i << 2) + 2], 0);
					}
				}
			}
		}

		public static void drawAnimatedSprite(Graphics g, int animId, int posX, int posY, int stateId, int mirror, int[] clip) {
			if (animId < 0) {
				return;
			}
			if (stateId == -1) {
				drawAnimation(g, animId, posX, posY, mirror, clip);
				return;
			}
			int subAnim = animStates[stateId] & 7;
			int frameCounter = animStates[stateId] >> 3 & 127;
			int flipMode;
			if ((flipMode = animStates[stateId] >> 10) != 0) {
				mirror = (flipMode == 1 ? 1 : 0);
			}
			int frameDuration = GameScreen.spriteAnimations[animId][(subAnim * 3)] & 15;
			int totalFrames = GameScreen.spriteAnimations[animId][(subAnim * 3)] >> 4;
			int currentFrame = frameCounter / frameDuration;
			drawAnimation(g, GameScreen.spriteAnimations[animId][(subAnim * 3) + 1] + currentFrame, posX, posY, mirror, clip);
			if (++frameCounter >= (totalFrames * frameDuration)) {
				frameCounter = 0;
				subAnim = GameScreen.spriteAnimations[animId][(subAnim * 3) + 2];
				flipMode = 0;
			}
			animStates[stateId] = (short) (subAnim | frameCounter << 3 | flipMode << 10);
		}

		private static int alignX(int w, int anchor) {
			if ((anchor & '\u0001') == 1) {
				return -(w >>> 1);
			}
			return ((anchor & '\b') == 8) ? -w : 0;
		}

		private static int alignY(int h, int anchor) {
			if ((anchor & '\002') == 2) {
				return -(h >>> 1);
			}
			return ((anchor & ' ') == 32) ? -h : 0;
		}

		public static DataInputStream openResource(String name) {
			return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
		}

		public static byte[] readBytes(DataInputStream stream, int length) throws Exception {
			byte[] buffer = new byte[length];
			stream.readFully(buffer);
			return buffer;
		}

		public static short[] readShorts(DataInputStream stream, int length) throws Exception {
			short[] values = new short[length];
			for (int i = 0; i < length; ++i) {
				values[i] = stream.readShort();
			}
			return values;
		}

		private static int shiftOffset(int direction, int value) {
			return -(value >>> SpriteRenderer.shifts[direction]);
		}

		private static boolean isOutsideClip(int[] clip, int posX, int posY, int width, int height) {
			return !(clip[0] < posX + width && clip[1] < posY + height && clip[2] > posX && clip[3] > posY);
		}

		private static boolean overlapsClip(int[] clip) {
			return ((Math.min(clip[2], GameScreen.activeClip[2]) > Math.max(clip[0], GameScreen.activeClip[0])) && (Math.min(clip[3], GameScreen.activeClip[3]) > Math.max(clip[1], GameScreen.activeClip[1])));
		}

		public static void setClipRect(Graphics g, int[] clip) {
			if (overlapsClip(clip)) {
				g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
			}
		}

		private static boolean clipToRect(Graphics g, int[] clip, int posX, int posY, int width, int height) {
			if (isOutsideClip(clip, posX, posY, width, height)) {
				return false;
			}
			int clipX = (posX > clip[0] ? posX : clip[0]);
			int clipY = (posY > clip[1] ? posY : clip[1]);
			int clipW = width;
			if (posX < clip[0]) {
				clipW = (width > clip[0] - posX ? width - (clip[0] - posX) : 0);
			}
			int clipH = height;
			if (posY < clip[1]) {
				clipH = (height > clip[1] - posY ? height - (clip[1] - posY) : 0);
			}
			g.setClip(clipX, clipY, clipW, clipH);
			return true;
		}

		public static int drawGlyph(Graphics g, int glyph, int posX, int posY, int align, int[] clip) {
			int charWidth = getCharWidth(glyph);
			if (glyph >= 0) {
				int lineHeight = rowHeight;
				int renderX = posX + shiftOffset(align & 3, charWidth);
				int renderY = posY + shiftOffset(align >>> 2, lineHeight);
				if (clipToRect(g, clip, renderX, renderY, charWidth, lineHeight)) {
					g.drawImage(loadImage(0), renderX - offsetX[glyph], renderY - offsetY[glyph], 20);
				}
			}
			return charWidth;
		}

		private static int getCharWidth(int glyph) {
			if (glyph < 0) {
				return defaultCharWidth;
			}
			return charWidths[glyph];
		}

		public static int getTextWidth(int textIndex) {
			return measureText(glyphData, textOffsets[textIndex], textOffsets[textIndex + 1]);
		}

		public static int measureText(byte[] glyphs, int start, int end) {
			int width = 0;
			if (start < end) {
				int spacing = 1 - letterSpacing;
				for (int i = start; i < end; ++i) {
					width += spacing + getCharWidth(glyphs[i]);
				}
				width -= spacing;
			}
			return width;
		}

		public static int getLineHeight() {
			return rowHeight;
		}

		public static void drawText(Graphics g, int textIndex, int posX, int posY, int align, int[] clip) {
			if (textIndex != -1) {
				drawTextBytes(g, glyphData, textOffsets[textIndex], textOffsets[textIndex + 1], posX, posY, align, clip);
			}
		}

		public static void drawTextBytes(Graphics g, byte[] glyphs, int start, int end, int posX, int posY, int align, int[] clip) {
			if ((align & 3) != 0) {
				posX += shiftOffset(align & 3, measureText(glyphs, start, end));
			}
			if (align >>> 2 != 0) {
				posY += shiftOffset(align >>> 2, rowHeight);
			}
			for (int i = start; i < end; ++i) {
				posX += 1 - letterSpacing + drawGlyph(g, (int) glyphs[i], posX, posY, 0, clip);
			}
		}

		private static byte charToGlyph(char ch) {
			int page = ch >>> 7;
			int maxPage = (charMap[0] << 8) + charMap[1];
			return (page > maxPage) ? -1 : charMap[3 + maxPage + (charMap[2 + page] << 7) + (ch & '\u007f')];
		}

		public static byte[] toGlyphs(String text) {
			byte[] glyphs = new byte[text.length()];
			for (int i = 0; i < text.length(); ++i) {
				glyphs[i] = charToGlyph(text.charAt(i));
			}
			return glyphs;
		}

		public static boolean recordStoreExists(String storeName) {
			try {
				RecordStore rs = RecordStore.openRecordStore(storeName, false);
				rs.closeRecordStore();
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		public static void saveRecord(ByteArrayOutputStream data, String storeName) {
			try {
				RecordStore rs = RecordStore.openRecordStore(storeName, true);
				try {
					rs.setRecord(1, data.toByteArray(), 0, data.size());
				} catch (Exception ex) {
					rs.addRecord(data.toByteArray(), 0, data.size());
				} finally {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {}
		}

		public static int randomInt(int max) {
			if (max <= 0) {
				return 0;
			}
			try {
				Thread.sleep(1L);
			} catch (Exception ex) {}
			return (new Random(System.currentTimeMillis()).nextInt() & Integer.MAX_VALUE) % (max + 1);
		}
	}
