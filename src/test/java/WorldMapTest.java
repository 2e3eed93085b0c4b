import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * World map: the cursor moves, fire plans a path and fire again walks it up to the hero's move
 * points, the view scrolls, # goes and recentres, 0 tells an entity's strength, and a cell
 * that cannot be reached or entered says so.
 */
public class WorldMapTest {
  static int cursorX() {
    // The tile cursor is counted on screen; scrolled tiles are added at 16 pixels each, so scrollX
    // 32 with cursor 3 gives 5.
    return GameScreen.tileCursorX + GameScreen.scrollX / 16;
  }

  @Test
  public void pathsWalksAndMessages() throws Exception {
    Phone.newGame();
    assertEquals("the cursor starts on the hero", Phone.x(0), cursorX());
    Phone.press(Phone.LEFT);
    assertEquals(Phone.x(0) - 1, cursorX());

    Phone.cursorTo(7, 8);
    Phone.press(Phone.FIRE);
    // Pairs of x and y, from the hero at (9, 8) to the target (7, 8).
    assertArrayEquals("the planned path", new byte[] {9, 8, 8, 8, 7, 8}, (byte[]) Phone.get("pathData"));
    // No moves are used before the walk.
    assertEquals(0, Phone.getInt("bestScore"));
    int scroll = GameScreen.scrollX;
    Phone.press(Phone.FIRE);
    Phone.waitForWorld(5000);
    assertEquals(7, Phone.x(0));
    assertEquals("three of six moves used", 3, Phone.getInt("bestScore"));
    assertTrue("the view follows", GameScreen.scrollX < scroll);

    // A path longer than the moves left stops when they run out.
    Phone.cursorTo(3, 6);
    Phone.press(Phone.FIRE);
    // Moves the cursor far away and back, so the recentring after # can be seen.
    Phone.cursorTo(1, 1);
    Phone.cursorTo(3, 6);
    // # walks the planned path at once.
    Phone.press(Phone.KEY_POUND);
    Phone.waitForWorld(8000);
    // Six moves a turn with three already used leaves three steps from (7, 8).
    assertEquals("three steps left this turn", 3, Math.abs(Phone.x(0) - 7) + Math.abs(Phone.y(0) - 8));
    assertEquals("the cursor is back on the hero", Phone.x(0), cursorX());

    // 0 on the warband tells its strength.
    Phone.cursorTo(Phone.x(1), Phone.y(1));
    Phone.press(Phone.KEY_0);
    Phone.waitForState(7, 3000);
    assertEquals("a deadly band", 395, Phone.text());
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 3000);

    // Water cannot be entered; the cell inside the rocks cannot be reached.
    Phone.cursorTo(7, 11);
    Phone.press(Phone.FIRE);
    // No path is planned into water.
    assertNull(Phone.get("pathData"));
    Phone.waitForState(7, 3000);
    assertEquals(307, Phone.text());
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 3000);
    Phone.cursorTo(14, 12);
    Phone.press(Phone.FIRE);
    Phone.waitForState(7, 3000);
    // The cell inside the rocks is land but has no way in.
    assertEquals(306, Phone.text());
  }
}
