import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Test harness: starts GameMidlet in MicroEmulator's headless mode inside this JVM, once, and
 * presses keys on the running GameScreen as a player would.
 */
final class Phone {
  /**
   * Key codes as MicroEmulator reports the arrows, fire and soft keys; the KEY_ codes are the
   * characters '0', '*' and '#'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int KEY_0 = 48, KEY_STAR = 42, KEY_POUND = 35;
  private static boolean started;

  private Phone() {
  }

  /** Starts the MIDlet and waits until the loading has reached the main menu. */
  static synchronized void startToMenu() throws Exception {
    start();
    waitForState(1, 30000);
  }

  /** From the main menu: a new game, a name, the intro text, the world. */
  static void newGame() throws Exception {
    startToMenu();
    press(FIRE);
    waitForState(12, 3000);
    press(FIRE);
    press(RIGHT_SOFT);
    waitForState(11, 3000);
    press(FIRE);
    waitForState(0, 3000);
  }

  /** A new game, and the knight's first choice: two quests, 340 experience, the level-up message. */
  static void takeTheKnightsQuests() throws Exception {
    newGame();
    walkTo(5, 11);
    waitForState(14, 5000);
    // Fire pages the text to its end, then chooses.
    while (state() == 14) {
      press(FIRE);
    }
    waitForState(7, 5000);
  }

  /**
   * Runs once per JVM; later calls return at once, so game state carries over between tests unless
   * a test starts a new game.
   */
  static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    started = true;
    final String jad = new File("target/hexstrategy.jad").getAbsolutePath();
    Thread host = new Thread(new Runnable() {
      public void run() {
        // The system class loader makes the game's statics the same ones the tests read; the
        // record stores live in memory, on a 128x160 screen.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
            "--resizableDevice", "128", "160", "GameMidlet", "--propertiesjad", jad});
      }
    });
    // A daemon thread, so the emulator does not keep the JVM alive after the tests.
    host.setDaemon(true);
    host.start();
    long end = System.currentTimeMillis() + 20000;
    while (GameMidlet.instance == null || !GameMidlet.started) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet did not start");
      }
      Thread.sleep(20);
    }
  }

  /** Opens a menu with a key, moves to one of its entries and chooses it with fire. */
  static void menu(int key, int menuState, int entry) throws Exception {
    press(key);
    waitForState(menuState, 3000);
    while (GameScreen.menuCursor != entry) {
      press(DOWN);
    }
    press(FIRE);
  }

  static int x(int entity) {
    // entityData holds four values per entity; at +1, bits 0-4 are x, bits 5-9 y, the rest the
    // area. For example 6243 = 6 * 1024 + 3 * 32 + 3 is area 6, cell 3,3.
    return GameScreen.entityData[entity * 4 + 1] & 31;
  }

  static int y(int entity) {
    return GameScreen.entityData[entity * 4 + 1] >> 5 & 31;
  }

  static int area(int entity) {
    return GameScreen.entityData[entity * 4 + 1] >> 10;
  }

  /** Moves the map cursor onto a cell of the area. */
  static void cursorTo(int x, int y) throws Exception {
    // The map cell is the screen cursor plus the scroll in 16-pixel tiles; at most 40 presses per
    // axis, so a cursor that cannot move ends the loop.
    for (int i = 0; i < 40 && GameScreen.tileCursorX + GameScreen.scrollX / 16 != x; i++) {
      press(GameScreen.tileCursorX + GameScreen.scrollX / 16 < x ? RIGHT : LEFT);
    }
    for (int i = 0; i < 40 && GameScreen.tileCursorY + GameScreen.scrollY / 16 != y; i++) {
      press(GameScreen.tileCursorY + GameScreen.scrollY / 16 < y ? DOWN : UP);
    }
  }

  /**
   * Plans a path to a cell with fire and walks it with a second fire, turn after turn, until
   * the hero stands there or something else comes up (an encounter in front of an entity).
   */
  static void walkTo(int x, int y) throws Exception {
    // At most four turns, and only while the world screen (state 0) is up.
    for (int turn = 0; turn < 4 && GameScreen.state == 0 && (x(0) != x || y(0) != y); turn++) {
      cursorTo(x, y);
      press(FIRE);
      // The first fire already walks a path kept from the last turn.
      if (GameScreen.state == 0 && !GameScreen.actionLocked && get("pathData") != null) {
        press(FIRE);
      }
      waitForWorld(10000);
    }
  }

  /** Waits until the hero may act on the map again, or another state comes up. */
  static void waitForWorld(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    do {
      Thread.sleep(50);
    } while ((GameScreen.nextState != -100 || GameScreen.state == 0 && (GameScreen.actionLocked || GameScreen.inMenu
        || GameScreen.aiStage != 0 || getInt("turnOwner") != 0)) && System.currentTimeMillis() < end);
    Thread.sleep(100);
    if (GameScreen.state == 0) {
      settle();
    }
  }

  /** The id of the text that a message shows. */
  static int text() {
    short[] lines = GameScreen.bufferShorts;
    // The id whose start and end offsets match the first and last line is the message's text; -1
    // if none matches.
    for (int id = 0; lines != null && id + 1 < SpriteRenderer.textOffsets.length; id++) {
      if (SpriteRenderer.textOffsets[id] == lines[0] && SpriteRenderer.textOffsets[id + 1] == lines[lines.length - 1]) {
        return id;
      }
    }
    return -1;
  }

  static int state() {
    return GameScreen.state;
  }

  static void waitForState(int wanted, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // A state counts only once no change is pending, so a screen in the middle of switching is not
    // taken.
    while (GameScreen.state != wanted || GameScreen.nextState != -100) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + GameScreen.state + " (next " + GameScreen.nextState + "), waited for " + wanted);
      }
      Thread.sleep(20);
    }
    settle();
  }

  /** Waits until the screen takes keys again. */
  static void settle() throws Exception {
    Thread.sleep(150);
    // Keys are not taken before timeoutDeadline passes.
    while (System.currentTimeMillis() < GameScreen.timeoutDeadline) {
      Thread.sleep(20);
    }
  }

  /** Presses and releases a key, then lets a few frames run. */
  static void press(int key) throws Exception {
    GameScreen.instance.keyPressed(key);
    // Held 120 ms so that frames run while the key is down.
    Thread.sleep(120);
    GameScreen.instance.keyReleased(key);
    settle();
  }

  static void press(int key, int times) throws Exception {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  /** Reads a field of GameScreen that the game keeps private. */
  static Object get(String name) throws Exception {
    Field f = GameScreen.class.getDeclaredField(name);
    // Needed to read private statics; a name not declared on GameScreen throws
    // NoSuchFieldException.
    f.setAccessible(true);
    return f.get(null);
  }

  static int getInt(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  static Object call(String name, Class<?>[] types, Object... args) throws Exception {
    // The types must match the declared parameters exactly; null as the target because the methods
    // are static.
    Method m = GameScreen.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }
}
