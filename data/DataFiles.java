import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the data files that the game's loaders read (see the README), in their plainest
 * working form: blank one-colour images, empty tunes, the font and texts in the game's own
 * glyph-index format, sprite frames and animations, tile atlases and the screens' layouts.
 * The build runs it with the resource folder as its argument.
 */
public class DataFiles {
  /**
   * The output folder, set once by main from its argument; every file is written straight into it.
   */
  static File out;

  // Glyphs: 0..9 digits, 10..19 tab labels, 20..45 A-Z, 46..71 a-z, 72.. punctuation,
  // 113/114 brackets, 116/118 marks (written '~' and '^' in the texts below).
  static final int GLYPHS = 120;
  /**
   * A punctuation mark's glyph is 72 plus its place in this string: '.' is 72 and '#' is 88. The
   * order here fixes those indexes.
   */
  static final String PUNCTUATION = ".,!?:-'/+%()<=>*#";

  /**
   * Space and newline are not glyphs. They come back as -1 and -2, which the text stream stores as
   * the bytes 0xff and 0xfe. Any other character without a glyph stops the build with an
   * exception, so every text may use only these characters.
   */
  static int glyph(char c) {
    if (c >= '0' && c <= '9') {
      return c - '0';
    }
    if (c >= 'A' && c <= 'Z') {
      return 20 + c - 'A';
    }
    if (c >= 'a' && c <= 'z') {
      return 46 + c - 'a';
    }
    switch (c) {
      case ' ':
        return -1;
      case '\n':
        return -2;
      case '[':
        return 113;
      case ']':
        return 114;
      case '~':
        return 116;
      case '^':
        return 118;
      default:
        int p = PUNCTUATION.indexOf(c);
        if (p < 0) {
          throw new IllegalArgumentException("no glyph for " + c);
        }
        return 72 + p;
    }
  }

  /** Texts by id; ids not listed stay empty. */
  static final Object[] TEXTS = {
      15, "You found something.",
      17, "Welcome, hero. The land needs you. Walk with fire, open the menu with the soft keys.",
      27, "You have no army to lead.",
      45, "Your army is not empty.",
      222, "You feel stronger.",
      // Unit types 0..19.
      30, "Militia", 31, "Archers", 32, "Golem", 33, "Knights", 34, "Griffins", 35, "Priests",
      36, "Wolves", 37, "Goblins", 38, "Shamans", 39, "Ogres", 40, "Spiders", 41, "Dragons",
      42, "Spirits", 43, "Trolls", 44, "Wall", 45, "Tower", 46, "Gate", 47, "Keep",
      48, "Breach", 49, "Ruin",
      // Magic, spells and items, ids 0..41: names 50 + id, one description each.
      50, "Fire school", 51, "Water school", 52, "Earth school",
      53, "Spark", 54, "Flame", 55, "Blaze", 56, "Rage", 57, "Fury", 58, "War cry",
      59, "Push", 60, "Gust", 61, "Storm", 62, "Haste", 63, "Rush", 64, "Wind",
      65, "Slow", 66, "Mire", 67, "Quake", 68, "Shield", 69, "Wall of stone", 70, "Fortress",
      71, "Fire rain", 72, "Inferno", 73, "Call spirit", 74, "Call spirits", 75, "Valour",
      76, "Heroism", 77, "Extra action",
      78, "Red gem", 79, "Lost sword", 80, "Blue gem", 81, "Boots", 82, "Old map", 83, "Shield",
      84, "Green gem", 85, "White gem", 86, "Helmet", 87, "Ring", 88, "Amulet", 89, "Sky school",
      90, "Banner", 91, "Ballista",
      100, "A spell school or a spell.",
      101, "Something you carry.",
      // World scripts' texts.
      150, "An old man says: the road east leads to the old keep. Dragons sleep in the hills "
          + "to the north, and goblins roam the fields to the south. Find the lost sword, and "
          + "the land will be yours to keep.",
      151, "A knight asks for help. Will you take the quests of the land?",
      152, "Take the quests",
      153, "Not now",
      154, "The knight nods and walks away.",
      155, "Soldiers join your army.",
      294, "You cannot flee from this battle.",
      295, "Please wait",
      296, "All is quiet.",
      297, "Only the wind.",
      298, "The mist rises, and nothing more.",
      299, "Nothing stirs.",
      300, "Victory!",
      301, "Your army is lost.",
      302, "Are you sure?",
      303, "Your army is full.",
      304, "Game saved.",
      305, "This skill is at its maximum.",
      306, "There is no way there.",
      307, "You cannot go there.",
      308, "You have gained a level!",
      309, "Not enough mana.",
      310, "Someone comes your way.",
      311, "The swamp drains your army.",
      312, "The way west is closed.",
      313, "The old map crumbles to dust.",
      314, "Find the lost sword",
      315, "Help the village",
      316, "Clear the road",
      317, "Free the prisoner",
      318, "Find the old map",
      319, "Break the siege",
      320, "Defeat the warlord",
      321, "Bring peace to the land",
      322, "Resume",
      323, "Load",
      324, "New game",
      325, "Options",
      326, "Help",
      327, "About",
      328, "Exit",
      329, "Your name",
      330, "Spells",
      331, "OK",
      332, "Change",
      333, "Back",
      334, "End turn",
      335, "Done",
      336, "OK",
      338, "Select",
      339, "Music",
      340, "Vibration",
      341, "Yes",
      342, "No",
      343, "Difficulty",
      344, "Easy",
      345, "Normal",
      346, "Hard",
      347, "Speed",
      348, "Slow",
      349, "Normal",
      350, "Fast",
      351, "Grid",
      352, "Name",
      353, "Hero",
      354, "Battle",
      355, "Spell shop",
      356, "Retreat",
      357, "Wait",
      358, "Talk",
      359, "Day",
      361, "Gold",
      362, "^",
      363, "T",
      364, "Info",
      365, "Sell",
      366, "Delete",
      367, "Split",
      368, "Merge",
      369, "Hero",
      370, "Items",
      371, "Map",
      372, "Quests",
      373, "Save",
      374, "Main menu",
      375, "Level",
      376, "Army",
      377, "Items",
      378, "Continue",
      379, "Cast",
      380, "Message",
      381, "Next level",
      382, "Rank",
      383, "Choose a skill to raise.",
      384, "Squire",
      385, "Knight",
      386, "Lord",
      387, "Experience",
      388, "Moves",
      389, "Attack",
      390, "Armour",
      391, "Agility",
      392, "Magic",
      393, "A weak band.",
      394, "A strong band.",
      395, "A deadly band.",
      396, "Health\n\nAttack\nDefence\nSpeed\n\nShoots\nFlies",
      397, "Version",
      398, "Made by the developers.",
      399, "ABCDEFGHIJKLMNOPQRSTUVWXYZ-<",
      400, "Move with the arrows, choose with fire. The left soft key opens the game menu, "
          + "the right one the system menu. 0 tells about what is under the cursor, * ends "
          + "the turn and # walks the planned path.",
  };
  /**
   * This must be more than the highest id in TEXTS, which is now 400. A larger id throws in
   * font().
   */
  static final int TEXT_COUNT = 401;

  // Images: 0 font, 1 and 2 splash, 3 UI tiles, 4 logo, 5 cursors and marks, 20 and 26 terrain,
  // the others sprite sheets of 16 x 16 frames.
  static final int SPRITE_FRAMES = 446;
  /**
   * The 446 sprite frames of 16 px come first, then 30 frames of 8 px cut from image 5.
   */
  static final int FRAMES = 476;
  static final int ANIMATIONS = 609;
  static final int SPRITES = 110;
  /**
   * Images 6 to 47, less 20 and 26, make exactly 40, which is the size of the array in sheets().
   */
  static final int[] SHEETS = sheets();

  static int[] sheets() {
    int[] s = new int[40];
    int n = 0;
    for (int i = 6; i < 48; i++) {
      if (i != 20 && i != 26) {
        s[n++] = i;
      }
    }
    return s;
  }

  // UI tile types, by tile index: 2 is the soft-key cursor; 1, 4, 7 open a region, 2 and 3
  // close it; 10 and 11 are one-cell records; 12 and 13 end the scrollbar's track; 14, 15, 16
  // are the scrollbar's top, bottom and middle.
  static final byte[] UI_TYPES = {0, 0, 0, 1, 2, 3, 4, 7, 10, 11, 12, 13, 14, 15, 16};
  static final int TL_INPUT = 3, BL = 4, BR = 5, TL_DETAIL = 6, TL_HELP = 7, INFO = 8, TRACK_TOP = 10, TRACK_END = 11;
  // Terrain: 0 and 1 passable, 3 encounter, 2, 4, 5, 6 blocked.
  static final int TERRAIN_TILES = 7;

  public static void main(String[] args) throws IOException {
    out = new File(args[0]);
    out.mkdirs();
    images();
    tunes();
    font();
    charMap();
    tiles();
    sprites();
    layouts();
    units();
    world();
  }

  static void images() throws IOException {
    // Frames are dealt round-robin over the 40 sheets, so each sheet needs ceil(446 / 40) = 12
    // columns, and 16 * 12 = 192 px.
    int sheetWidth = 16 * ((SPRITE_FRAMES + SHEETS.length - 1) / SHEETS.length);
    for (int i = 0; i < 48; i++) {
      int w = sheetWidth, h = 16;
      switch (i) {
        // The font image holds 16 glyph columns of 6 px by 8 rows of 8 px, the grid font() places
        // its 120 glyphs on.
        case 0: w = 96; h = 64; break;
        case 1: w = 128; h = 160; break;
        case 2: w = 96; h = 64; break;
        // One 8 px column per UI tile: 15 * 8 = 120 px.
        case 3: w = 8 * UI_TYPES.length; h = 8; break;
        case 4: w = 96; h = 24; break;
        // One 8 px column per small frame: 30 * 8 = 240 px.
        case 5: w = 8 * (FRAMES - SPRITE_FRAMES); h = 8; break;
        // One 16 px column per terrain tile gives 112 px; the height stays 16.
        case 20: case 26: w = 16 * TERRAIN_TILES; break;
        default: break;
      }
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      // The mask keeps each channel at most 0xbf, so adding 0x40 reaches at most 0xff and never
      // carries into the next channel. A sheet's colour changes with its index.
      int colour = i == 0 ? 0xffffff : i == 3 ? 0x203060 : 0x404040 + (i * 0x2f1b37 & 0xbfbfbf);
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          img.setRGB(x, y, colour);
        }
      }
      // Each image is named by its bare number, with no extension.
      ImageIO.write(img, "png", new File(out, String.valueOf(i)));
    }
  }

  static void tunes() throws IOException {
    // A format 0 MIDI file with one empty track.
    byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
    // The header gives length 6, format 0, one track and 96 ticks per quarter note. The track's
    // four bytes are a zero delta time and the end-of-track event. All eight tunes, 0.mid to
    // 7.mid, get the same bytes.
    for (int i = 0; i < 8; i++) {
      write(i + ".mid", midi);
    }
  }

  static void font() throws IOException {
    Data d = new Data();
    // The count comes first, then each glyph's x, y and width, as three separate byte runs.
    d.writeByte(GLYPHS);
    for (int i = 0; i < GLYPHS; i++) {
      // Glyphs sit 16 to a row, 6 px apart, so glyph 17 is at x 6, y 8. The largest values, x 90
      // and y 56, fit in a byte and inside image 0's 96 x 64.
      d.writeByte(i % 16 * 6);
    }
    for (int i = 0; i < GLYPHS; i++) {
      d.writeByte(i / 16 * 8);
    }
    for (int i = 0; i < GLYPHS; i++) {
      // Digits, letters, brackets and marks are 5 px wide; punctuation, 72 to 112, is 3.
      d.writeByte(i < 72 || i >= 113 ? 5 : 3);
    }
    d.writeByte(8); // row height
    d.writeByte(3); // space
    d.writeByte(0); // letter spacing
    String[] texts = new String[TEXT_COUNT];
    for (int i = 0; i < TEXTS.length; i += 2) {
      // A repeated id keeps its later text. Ids with no entry stay null and are written as empty.
      texts[(Integer) TEXTS[i]] = (String) TEXTS[i + 1];
    }
    ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
    // There is one start offset per text plus a closing one, so text i spans offsets i to i + 1.
    // An empty text has both offsets equal.
    d.writeShort(TEXT_COUNT + 1);
    for (String t : texts) {
      // Offsets are shorts, so the whole glyph stream must fit in 16 bits.
      d.writeShort(glyphs.size());
      for (char c : (t == null ? "" : t).toCharArray()) {
        glyphs.write(glyph(c));
      }
    }
    d.writeShort(glyphs.size());
    // The stream's length is written again, just before the glyph bytes themselves.
    d.writeShort(glyphs.size());
    d.write(glyphs.toByteArray());
    // Frames: image, x, y, w, h, flags.
    d.writeShort(FRAMES);
    // Sprite frame f lies on sheet SHEETS[f % 40] at column f / 40: frame 45 is on image 11 at x
    // 16.
    for (int f = 0; f < FRAMES; f++) {
      if (f < SPRITE_FRAMES) {
        d.writeByte(SHEETS[f % SHEETS.length]);
        d.writeShort(f / SHEETS.length * 16);
        d.writeShort(0);
        d.writeShort(16);
        d.writeShort(16);
      } else {
        d.writeByte(5);
        // Frame 446 is at x 0 of image 5 and frame 475 at x 232, the last column of its 240 px.
        d.writeShort((f - SPRITE_FRAMES) * 8);
        d.writeShort(0);
        d.writeShort(8);
        d.writeShort(8);
      }
      d.writeShort(0);
    }
    // Each animation shows one frame; its entry list ends with a negative frame.
    d.writeShort(ANIMATIONS);
    // Animation a starts at entry 2a, counting entries of three shorts: its one frame, then the
    // terminator.
    for (int a = 0; a < ANIMATIONS; a++) {
      d.writeShort(a * 2);
    }
    // The total entry count, two per animation.
    d.writeShort(ANIMATIONS * 2);
    for (int a = 0; a < ANIMATIONS; a++) {
      // 609 animations share 446 frames, so the numbering wraps: animation 500 shows frame 54.
      d.writeShort(a % SPRITE_FRAMES);
      d.writeShort(0);
      d.writeShort(0);
      d.writeShort(-1);
      d.writeShort(0);
      d.writeShort(0);
    }
    write("r", d.bytes());
  }

  /** The page table that turns characters into glyphs: one page, ASCII. */
  static void charMap() throws IOException {
    // The first three bytes stay zero, then comes one glyph byte per ASCII code.
    byte[] map = new byte[3 + 128];
    for (int c = 0; c < 128; c++) {
      int g;
      try {
        g = glyph((char) c);
      } catch (IllegalArgumentException e) {
        // A character without a glyph becomes 0xff, the same byte as space.
        g = -1;
      }
      map[3 + c] = (byte) g;
    }
    Data d = new Data();
    d.writeShort(map.length);
    d.write(map);
    write("tbl1", d.bytes());
  }

  /** Three atlases: 8-px UI tiles in image 3, 16-px terrain in images 20 and 26. */
  static void tiles() throws IOException {
    Data d = new Data();
    // Image 3 holds the 15 UI tiles.
    atlas(d, UI_TYPES, 8);
    byte[] terrain = new byte[TERRAIN_TILES];
    for (int i = 0; i < TERRAIN_TILES; i++) {
      terrain[i] = (byte) i;
    }
    // Images 20 and 26 use the same terrain atlas, written twice. Each tile's type is its own
    // index, which is also what area() stores.
    atlas(d, terrain, 16);
    atlas(d, terrain, 16);
    write("t", d.bytes());
  }

  static void atlas(Data d, byte[] types, int size) throws IOException {
    // The count is a single byte, so an atlas holds at most 255 tiles.
    d.writeByte(types.length);
    for (int i = 0; i < types.length; i++) {
      // All tiles sit in one row: x steps by the tile size and y is always 0.
      d.writeShort(i * size);
    }
    for (int i = 0; i < types.length; i++) {
      d.writeShort(0);
    }
    d.write(types);
  }

  /**
   * Per sprite, eight sub-animations of two frames, four ticks each: 0 stands, 1 to 4 (walk,
   * attack, hit, death) go back to 0, 5 to 7 loop. With more than one frame, the map draws a
   * sprite every frame rather than once into its tile buffer.
   */
  static void sprites() throws IOException {
    Data d = new Data();
    d.writeInt(SPRITES);
    for (int s = 0; s < SPRITES; s++) {
      // Eight sub-animations of three shorts each make 24 values.
      d.writeInt(24);
      for (int k = 0; k < 8; k++) {
        // 4 | 2 << 4 = 36: four ticks in the low four bits, two frames above them.
        d.writeShort(4 | 2 << 4);
        // A sprite uses animations s*5 to s*5+4, and sub-animations 5 to 7 reuse those of 0 to 2.
        // The last sprite, 109, reaches animation 549, below ANIMATIONS.
        d.writeShort(s * 5 + k % 5);
        // This is the sub-animation that follows. 1 to 4 return to 0; every other one points to
        // itself and so repeats.
        d.writeShort(k >= 1 && k <= 4 ? 0 : k);
      }
    }
    write("anim", d.bytes());
  }

  /** A layout: a grid of UI tile indexes, 0 where nothing is marked. */
  static final class Layout {
    final byte[][] grid;

    Layout(int w, int h) {
      // The grid is indexed [x][y], so table() writes it column by column.
      grid = new byte[w][h];
    }

    /** A region record: its top-left, bottom-left and bottom-right corner tiles. */
    Layout region(int topLeft, int x1, int y1, int x2, int y2) {
      // Only three corners are marked, and the top-right cell is left as it was. A later call on
      // the same cell overwrites the earlier tile.
      grid[x1][y1] = (byte) topLeft;
      grid[x1][y2] = BL;
      grid[x2][y2] = BR;
      return this;
    }

    Layout input(int x1, int y1, int x2, int y2) {
      return region(TL_INPUT, x1, y1, x2, y2);
    }

    Layout detail(int x1, int y1, int x2, int y2) {
      return region(TL_DETAIL, x1, y1, x2, y2);
    }

    Layout help(int x1, int y1, int x2, int y2) {
      return region(TL_HELP, x1, y1, x2, y2);
    }

    Layout info(int x, int y) {
      grid[x][y] = INFO;
      return this;
    }

    /** The scrollbar's track: column x, from row y1 to y2. */
    Layout track(int x, int y1, int y2) {
      grid[x][y1] = TRACK_TOP;
      grid[x][y2] = TRACK_END;
      return this;
    }
  }

  static Layout full() {
    return new Layout(16, 20);
  }

  /** A title bar over the whole width, or a title and a number box beside it. */
  static Layout titled(boolean number) {
    Layout l = full();
    return number ? l.input(0, 0, 10, 1).input(11, 0, 15, 1) : l.input(0, 0, 15, 1);
  }

  /** The screens' layouts, by code: file code / 6, table code % 6. */
  static void layouts() throws IOException {
    // Every slot must be filled, because table() reads each grid.
    Layout[] c = new Layout[20];
    // 0: main menu, five rows under the logo.
    c[0] = full();
    for (int r = 0; r < 5; r++) {
      // The rows start at y 4, 7, 10, 13 and 16; the last ends at 17.
      c[0].detail(3, 4 + 3 * r, 12, 5 + 3 * r);
    }
    // 1: options, a label and a value a row, with - and + cells beside the value.
    c[1] = titled(false);
    for (int r = 0; r < 5; r++) {
      int y = 3 + 3 * r;
      // The label takes columns 0 to 6, the minus cell 7, the value 8 to 14 and the plus cell 15.
      c[1].input(0, y, 6, y + 1).info(7, y).input(8, y, 14, y + 1).info(15, y);
    }
    // 2: about, help, quest log: a title and a scrolling body.
    c[2] = titled(false).input(0, 2, 14, 18).track(15, 2, 18);
    // 3: name entry: the title; the letters are drawn at fixed places.
    c[3] = titled(false);
    c[4] = full();
    // 5: items and the spell shop: five columns of cells, a count under each.
    c[5] = titled(true).track(15, 3, 17);
    for (int r = 0; r < 4; r++) {
      for (int k = 0; k < 5; k++) {
        // Cells start at x 1, 4, 7, 10, 13 and y 3, 7, 11, 15, which leaves column 15 free for the
        // track.
        c[5].help(1 + 3 * k, 3 + 4 * r, 2 + 3 * k, 4 + 4 * r);
      }
    }
    c[6] = full();
    // 7: army and spells: a column of cells and a detail panel.
    c[7] = titled(true).input(3, 2, 14, 18).track(15, 2, 18);
    for (int r = 0; r < 5; r++) {
      c[7].help(0, 2 + 3 * r, 1, 3 + 3 * r);
    }
    // 8: hero: name, rank and two pages of four label and value pairs; portrait; page thumb.
    c[8] = titled(true);
    for (int r = 0; r < 6; r++) {
      // Six rows of two boxes each, from y 2 down to y 13.
      c[8].input(0, 2 + 2 * r, 7, 3 + 2 * r).input(8, 2 + 2 * r, 14, 3 + 2 * r);
    }
    c[8].help(6, 15, 9, 18).track(15, 6, 13);
    // 9: detail: name beside the icon, a scrolling body.
    c[9] = titled(true).help(0, 2, 2, 4).input(3, 2, 15, 4).input(0, 5, 14, 18).track(15, 5, 18);
    // 10: script menu: the text, the tab strip row, the choice text.
    c[10] = titled(true).input(0, 2, 14, 10).input(0, 12, 14, 18).track(15, 12, 18);
    // 11: game menu, 12: popups (bottom left / right).
    c[11] = new Layout(10, 14);
    for (int r = 0; r < 7; r++) {
      // Seven two-row entries fill all 14 rows.
      c[11].detail(1, 2 * r, 8, 2 * r + 1);
    }
    c[12] = new Layout(10, 6).detail(1, 0, 8, 1).detail(1, 2, 8, 3).detail(1, 4, 8, 5);
    // 13: message, 14: long message (centred).
    c[13] = new Layout(14, 11).input(0, 0, 13, 1).input(0, 2, 12, 8).track(13, 2, 8).detail(4, 9, 9, 10);
    c[14] = new Layout(14, 18).input(0, 0, 13, 1).input(0, 2, 12, 14).track(13, 2, 14).detail(4, 15, 9, 16);
    // 15, 17: battle backdrops, in terrain tiles.
    c[15] = new Layout(8, 9);
    c[17] = new Layout(8, 9);
    // 16: yes or no.
    c[16] = new Layout(14, 10).input(0, 0, 13, 1).input(0, 2, 13, 6).detail(1, 7, 5, 8).detail(8, 7, 12, 8);
    // 18: level-up: four skills, each with its value box.
    c[18] = titled(true).input(0, 2, 15, 3);
    for (int r = 0; r < 4; r++) {
      c[18].input(0, 5 + 3 * r, 9, 6 + 3 * r).detail(11, 5 + 3 * r, 15, 6 + 3 * r);
    }
    // 19: won or lost: the text under the picture.
    c[19] = full().input(2, 6, 13, 18).track(14, 6, 18);
    // The 20 layouts go out in groups of six. s0, s1 and s2 hold six tables each and s3 the last
    // two, so code 14 is file 2, table 2.
    for (int file = 0; file * 6 < c.length; file++) {
      int tables = Math.min(6, c.length - file * 6);
      byte[][] data = new byte[tables][];
      for (int t = 0; t < tables; t++) {
        data[t] = table(c[file * 6 + t].grid);
      }
      write("s" + file, chunk(data));
    }
  }

  /** A plain table: width, height, then the columns. */
  static byte[] table(byte[][] grid) throws IOException {
    Data d = new Data();
    // The width is the outer length, so a grid needs at least one column.
    d.writeShort(grid.length);
    d.writeShort(grid[0].length);
    for (byte[] column : grid) {
      d.write(column);
    }
    return d.bytes();
  }

  /** A map chunk: the table count, each table's size, the tables. */
  static byte[] chunk(byte[][] tables) throws IOException {
    Data d = new Data();
    // The count is one byte. The sizes are ints, in the same order as the tables that follow.
    d.writeByte(tables.length);
    for (byte[] t : tables) {
      d.writeInt(t.length);
    }
    for (byte[] t : tables) {
      d.write(t);
    }
    return d.bytes();
  }

  /**
   * d: unit types (sprite, name, hp a figure, shoots | attack << 1 | shown defence << 4,
   * flies | speed << 1, defence << 4); magic, spells and items (sprite, name, description,
   * extra text); the lists of (id, amount) pairs and their (start, count) table.
   */
  static final short[][] UNIT_TYPES = {
      {60, 30, 10, 2 << 1 | 1 << 4, 2 << 1, 1 << 4},
      {61, 31, 8, 1 | 2 << 1 | 1 << 4, 2 << 1, 1 << 4},
      {62, 32, 30, 3 << 1 | 3 << 4, 1 << 1, 3 << 4},
      {63, 33, 25, 4 << 1 | 3 << 4, 3 << 1, 3 << 4},
      {64, 34, 20, 3 << 1 | 2 << 4, 1 | 4 << 1, 2 << 4},
      {65, 35, 8, 1 << 1 | 1 << 4, 2 << 1, 1 << 4},
      {66, 36, 12, 3 << 1 | 1 << 4, 4 << 1, 1 << 4},
      {67, 37, 8, 2 << 1 | 1 << 4, 3 << 1, 1 << 4},
      {68, 38, 10, 1 | 2 << 1 | 1 << 4, 2 << 1, 1 << 4},
      {69, 39, 40, 5 << 1 | 2 << 4, 1 << 1, 2 << 4},
      {70, 40, 15, 3 << 1 | 2 << 4, 3 << 1, 2 << 4},
      {71, 41, 80, 6 << 1 | 4 << 4, 1 | 4 << 1, 4 << 4},
      {72, 42, 35, 4 << 1 | 2 << 4, 3 << 1, 2 << 4},
      {73, 43, 45, 5 << 1 | 3 << 4, 2 << 1, 3 << 4},
      {30, 44, 300, 0, 0, 5 << 4},
      {31, 45, 300, 1 | 3 << 1 | 4 << 4, 1 << 1, 4 << 4},
      {32, 46, 300, 0, 0, 5 << 4},
      {33, 47, 300, 1 | 3 << 1 | 4 << 4, 1 << 1, 4 << 4},
      {34, 48, 300, 0, 0, 0},
      {35, 49, 300, 0, 0, 0},
  };
  /**
   * Names run from 50 to 91, one per id.
   */
  static final int MAGIC_IDS = 42;

  /** Lists by number: (id, amount) pairs. */
  static final byte[][] LISTS = new byte[31][];

  static {
    // Pairs of (id, amount) bytes: ten of unit type 0 and eight of type 1.
    LISTS[0] = new byte[] {0, 10, 1, 8}; // the army
    LISTS[1] = new byte[] {36, 2, 41, 1}; // items: 36 sells, 41 the ballista
    LISTS[2] = new byte[] {0, 2, 1, 2, 2, 2}; // magic schools and skills
    for (int kind = 0; kind < 14; kind++) {
      // These are lists 3 to 16.
      LISTS[kind + 3] = new byte[] {(byte) kind, 5}; // recruits, by the recruiter's kind
    }
    LISTS[17] = new byte[] {33, 1, 28, 1}; // a chest
    LISTS[21] = new byte[] {21, 1};
    LISTS[24] = new byte[] {0, 1};
    LISTS[25] = new byte[] {1, 1};
    LISTS[26] = new byte[] {2, 1};
    LISTS[30] = new byte[] {31, 1};
  }

  static void units() throws IOException {
    Data d = new Data();
    // Each type takes six shorts, 120 in all. The archers' third word, 1 | 2 << 1 | 1 << 4 = 21,
    // reads as shoots, attack 2, shown defence 1. Battle reads the shoot bit and the speed the
    // same way.
    d.writeShort(UNIT_TYPES.length * 6);
    for (short[] t : UNIT_TYPES) {
      for (short v : t) {
        d.writeShort(v);
      }
    }
    // Four shorts per id, 168 in all.
    d.writeShort(MAGIC_IDS * 4);
    for (int id = 0; id < MAGIC_IDS; id++) {
      // Ids 28 to 41 reuse sprites 80 to 93.
      d.writeShort(80 + id % 28);
      d.writeShort(50 + id);
      // Id 39 shares description 100 with ids 0 to 27.
      d.writeShort(id < 28 || id == 39 ? 100 : 101);
      // -1 means no extra text.
      d.writeShort(-1);
    }
    ByteArrayOutputStream pairs = new ByteArrayOutputStream();
    byte[] table = new byte[LISTS.length * 2];
    for (int i = 0; i < LISTS.length; i++) {
      // A missing list is written as no pairs, with its start at the current offset.
      byte[] list = LISTS[i] == null ? new byte[0] : LISTS[i];
      // Starts and counts are single bytes, so every list's start must fit in a byte. The pairs
      // now take 56 bytes.
      table[i * 2] = (byte) pairs.size();
      table[i * 2 + 1] = (byte) (list.length / 2);
      pairs.write(list);
    }
    d.writeShort(pairs.size());
    d.write(pairs.toByteArray());
    d.writeShort(table.length);
    d.write(table);
    write("d", d.bytes());
  }

  /**
   * q: scripts (one opcode each, then its operands; ids not listed do nothing) and the
   * entities, four shorts each: kind, level and strength; position and area; move points and
   * script; sprite.
   */
  static final short[][] SCRIPTS = {
      {1, 2}, // battle
      {2, 13, 3, 20, 21, 24}, // the old man: a quest, his words, then only his words
      {3, 6, 151, -1, 2, 152, 10, 153, 11}, // the knight's question
      {4, 8, 17 << 2 | 1}, // a chest: list 17 into the items
      {5, 4, -7}, // a recruiter: list kind + 3 into the army
      {10, 13, 3, 12, 13, 14}, // take the quests: two done quests, 340 experience, once
      {11, 12, 154},
      {12, 11, 6},
      {13, 11, 7},
      {14, 3, 11, -1}, // the knight only nods from now on
      {20, 10, 1},
      {21, 12, 150},
      {24, 3, 21, -1}, // the old man only talks from now on
  };
  /**
   * Every script id must be below this.
   */
  static final int SCRIPT_IDS = 266;

  static final int[][] ENTITIES = {
      // word 0: flag | kind << 1 | level << 5 | strength << 8; x, y, area; moves, script; sprite
      {0, 10, 8, 6, 6, 7, 0}, // 0: the hero
      {1 << 1 | 3 << 5 | 100 << 8, 12, 3, 6, 1, 1, 41}, // 1: a warband of six stacks: a battle lost without the end
      {0, 6, 5, 6, 0, 2, 2}, // 2: the old man
      {0, 5, 11, 6, 0, 3, 3}, // 3: the knight
      {0, 5, 12, 6, 0, 4, 4}, // 4: a chest
      {3 << 1, 10, 10, 6, 0, 5, 5}, // 5: a recruiter of knights
      {12 << 8, 9, 14, 6, 3, 1, 6}, // 6: wandering bandits, militia: a battle
      {4 << 1 | 3 << 8, 3, 8, 7, 0, 1, 7}, // 7: a keep of griffins, that does not move: a siege
      {10 << 1 | 60 << 8, 14, 4, 6, 2, 1, -1}, // 8: unseen spiders, many: an ambush
      {6 << 1, 3, 3, 6, 1, 1, 9}, // 9: a few wolves: an easy battle
  };

  /** The wandering monsters from entity 38 on: random encounters draw among them. */
  static final int[][] POOL = {
      {6 << 1 | 1 << 8, 0, 0, 31, 1, 1, -1}, // 38: wolves out of the world, for random encounters
      {7 << 1 | 6 << 8, 12, 10, 6, 1, 1, 39}, // 39: goblins: the army may retreat; beaten, they may come back
      {9 << 1 | 4 << 8, 13, 13, -7, 1, 1, 40}, // 40: ogres, latent, who may come into area 7
  };


  static void world() throws IOException {
    Data d = new Data();
    short[] offsets = new short[SCRIPT_IDS];
    java.util.List<Short> body = new java.util.ArrayList<Short>();
    // Ids without a script keep offset 0, so they all run this entry.
    body.add((short) 7); // the script that does nothing, for every id not listed
    for (short[] s : SCRIPTS) {
      // A repeated id takes the later body; the earlier body stays in the stream but is no longer
      // reached.
      offsets[s[0]] = (short) body.size();
      for (int i = 1; i < s.length; i++) {
        body.add(s[i]);
      }
    }
    d.writeShort(offsets.length);
    for (short o : offsets) {
      d.writeShort(o);
    }
    d.writeShort(body.size());
    for (short v : body) {
      d.writeShort(v);
    }
    // Slots 10 to 37 stay empty so the pool keeps its numbers from 38 on, 41 entities in all.
    int count = 38 + POOL.length;
    d.writeShort(count * 4);
    for (int i = 0; i < count; i++) {
      if (i < ENTITIES.length || i >= 38) {
        int[] e = i < ENTITIES.length ? ENTITIES[i] : POOL[i - 38];
        d.writeShort(e[0]);
        // x and y take five bits each and the area the bits above. The hero is 10 | 8 << 5 | 6 <<
        // 10 = 6410. A negative area, as with entity 40, makes the whole short negative.
        d.writeShort(e[1] | e[2] << 5 | e[3] << 10);
        // Move points take the low five bits and the script the bits above: the hero's 6 | 7 << 5
        // = 230.
        d.writeShort(e[4] | e[5] << 5);
        d.writeShort(e[6]);
      } else {
        d.writeShort(0);
        // An empty slot stands in area 31 with no sprite (-1), like entity 38.
        d.writeShort(31 << 10);
        d.writeShort(0);
        d.writeShort(-1);
      }
    }
    write("q", d.bytes());
    // g0: areas 0..7; 6 and 7 are the world, the others are never entered.
    byte[][] areas = new byte[8][];
    for (int a = 0; a < areas.length; a++) {
      // Only area 7 is of terrain kind 1. An area without rows becomes a 1 x 1 grid of tile 0.
      areas[a] = area(a == 6 ? AREA_6 : a == 7 ? AREA_7 : null, a == 7 ? 1 : 0);
    }
    write("g0", worldChunk(areas));
  }

  // Terrain by character: . grass, , road, # wall, ~ water, ^ rocks, T forest, * encounter.
  static final String TERRAIN = ".,#*~^T";
  /**
   * The area is 17 x 17. The road leaves its east edge at rows 7 to 9.
   */
  static final String[] AREA_6 = {
      "#################",
      "#...............#",
      "#..,,,,,,,......#",
      "#..,...T..,.....#",
      "#..,..TT..,.~~..#",
      "#..,......,.~~..#",
      "#..,.^^...,.....#",
      "#..,.^....,,,,,,.",
      "#..,,,,,,,,.....,",
      "#.......*..,....,",
      "#..TT......,....#",
      "#..TT..~~..,.^^^#",
      "#......~~..,.^.^#",
      "#..........,.^^^#",
      "#...^^.....,....#",
      "#...............#",
      "#################",
  };
  /**
   * The west edge is open at rows 7 to 9.
   */
  static final String[] AREA_7 = {
      "#################",
      "#...............#",
      "#.....TTT.......#",
      "#...............#",
      "#..~~~......^^..#",
      "#..~~~......^^..#",
      "#...............#",
      ",,,,,,,,........#",
      ",......,........#",
      ",......,,,,,,...#",
      "#...........,...#",
      "#..TT.......,...#",
      "#..TT.......,...#",
      "#...............#",
      "#...............#",
      "#...............#",
      "#################",
  };

  /** A world table: its terrainKind byte, the terrain (rows above as y), no entities of its own. */
  static byte[] area(String[] rows, int terrainKind) throws IOException {
    // Rows are y and characters are x, so the grid is [x][y] like a layout. Every row must be as
    // long as the first.
    byte[][] grid = new byte[rows == null ? 1 : rows[0].length()][rows == null ? 1 : rows.length];
    for (int y = 0; rows != null && y < rows.length; y++) {
      for (int x = 0; x < rows[y].length(); x++) {
        // A character missing from TERRAIN becomes -1.
        grid[x][y] = (byte) TERRAIN.indexOf(rows[y].charAt(x));
      }
    }
    Data d = new Data();
    d.writeByte(terrainKind);
    d.write(table(grid));
    // The area has no entities of its own.
    d.writeShort(0);
    return d.bytes();
  }

  /** A world chunk: as a map chunk, but each table's size leaves out its terrainKind byte. */
  static byte[] worldChunk(byte[][] areas) throws IOException {
    Data d = new Data();
    d.writeByte(areas.length);
    for (byte[] a : areas) {
      // The stored size leaves out the leading terrainKind byte, though the whole table is
      // written.
      d.writeInt(a.length - 1);
    }
    for (byte[] a : areas) {
      d.write(a);
    }
    return d.bytes();
  }

  static void write(String name, byte[] data) throws IOException {
    FileOutputStream f = new FileOutputStream(new File(out, name));
    f.write(data);
    f.close();
  }

  static final class Data extends DataOutputStream {
    Data() {
      super(new ByteArrayOutputStream());
    }

    byte[] bytes() {
      // Inside Data, out is the inherited stream, not the folder DataFiles.out. DataOutputStream
      // does not buffer, so the bytes are complete without a flush.
      return ((ByteArrayOutputStream) out).toByteArray();
    }
  }
}
