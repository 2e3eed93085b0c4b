/*
 * Checks the main menu's cursor. The selected item is menuCursor plus menuTop, items run from 2 to
 * 6 and wrap both ways, and each item opens its own state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu: moving through its items (the list scrolls and wraps) and choosing each one. */
public class MainMenuTest {
  static int item() throws Exception {
    return GameScreen.menuCursor + GameScreen.menuTop;
  }

  @Test
  public void movesThroughTheItemsAndWraps() throws Exception {
    Phone.startToMenu();
    assertEquals("New game first, with no saved game", 2, item());
    for (int wanted = 3; wanted <= 6; wanted++) {
      Phone.press(Phone.DOWN);
      assertEquals(wanted, item());
    }
    Phone.press(Phone.DOWN);
    assertEquals("wraps to the first item", 2, item());
    Phone.press(Phone.UP);
    assertEquals("and back to the last", 6, item());
  }

  @Test
  public void eachItemOpensItsScreen() throws Exception {
    Phone.startToMenu();
    // Pairs of item and expected state. New game (item 2, state 12) comes last because it leaves
    // the menu and is neither backed out of nor awaited back.
    int[][] itemAndState = {{3, 10}, {4, 9}, {5, 8}, {6, 22}, {2, 12}};
    for (int[] pair : itemAndState) {
      while (item() != pair[0]) {
        Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      Phone.waitForState(pair[1], 3000);
      if (pair[1] == 22) {
        // The question starts on Yes; No goes back.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
      } else if (pair[1] != 12) {
        Phone.press(Phone.RIGHT_SOFT);
      }
      if (pair[1] != 12) {
        Phone.waitForState(1, 3000);
      }
    }
  }
}
