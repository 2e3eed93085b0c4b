/*
 * Opens each game-menu entry in turn from the world and checks the state it leads to and how much
 * it lists. It then leaves the overview map with a key and ends the turn from the menu, checking
 * that the day counter in savedX grows by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game menu (left soft key): hero, items, spells, army, quest log, overview map, end turn. */
public class GameMenuTest {
  /**
   * Opens the game menu (state 15) with the left soft key, chooses an entry and waits for the
   * screen it leads to.
   */
  static void open(int entry, int state) throws Exception {
    Phone.menu(Phone.LEFT_SOFT, 15, entry);
    Phone.waitForState(state, 3000);
  }

  static void back() throws Exception {
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(0, 3000);
  }

  @Test
  public void eachEntryOpensItsScreen() throws Exception {
    Phone.newGame();
    open(0, 4);
    Phone.press(Phone.DOWN);
    assertEquals("the hero's second page", 1, GameScreen.menuCursor);
    Phone.press(Phone.DOWN);
    assertEquals("and back to the first", 0, GameScreen.menuCursor);
    back();

    open(1, 2);
    // cellInfo here holds two values per entry, so two item kinds give 4 and three magic schools
    // give 6.
    assertEquals("two kinds of items", 4, GameScreen.cellInfo.length);
    back();
    open(2, 18);
    assertEquals("three magic schools", 6, GameScreen.cellInfo.length);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(0, 3000);
    open(3, 17);
    assertEquals("two stacks", 4, GameScreen.cellInfo.length);
    assertTrue("the stack's details", GameScreen.altSpriteTable.length > 3);
    back();
    open(4, 21);
    back();

    Phone.menu(Phone.LEFT_SOFT, 15, 5);
    Phone.waitForState(0, 3000);
    assertTrue("the overview map", GameScreen.fastMode);
    Thread.sleep(1000);
    Phone.press(Phone.FIRE);
    Thread.sleep(500);
    assertFalse("a key leaves it", GameScreen.fastMode);
    Phone.waitForState(0, 3000);

    int day = Phone.getInt("savedX");
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(15, 3000);
    // Up from the first entry wraps to the last one, end turn, at index 6.
    Phone.press(Phone.UP);
    assertEquals(6, GameScreen.menuCursor);
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 3000);
    Phone.waitForWorld(8000);
    assertEquals("the turn ends", day + 1, Phone.getInt("savedX"));
  }
}
