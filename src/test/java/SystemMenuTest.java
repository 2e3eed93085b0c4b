import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The system menu (right soft key): save, load, back to the main menu; there Resume returns to
 * the game in play and Continue loads the saved one.
 */
public class SystemMenuTest {
  static void systemMenu(int entry) throws Exception {
    Phone.menu(Phone.RIGHT_SOFT, 20, entry);
  }

  @Test
  public void saveLoadAndTheMainMenu() throws Exception {
    Phone.newGame();
    Phone.walkTo(8, 8);
    // Saves at row 8; text 304 confirms the save.
    systemMenu(0);
    Phone.waitForState(7, 3000);
    assertEquals(304, Phone.text());
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 3000);

    // Moves to row 6, so a load that works goes back to row 8.
    Phone.walkTo(8, 6);
    systemMenu(1);
    Phone.waitForState(0, 5000);
    assertEquals("loaded where it was saved", 8, Phone.y(0));

    Phone.walkTo(8, 6);
    // Entry 2 leaves for the main menu while the game stays in memory.
    systemMenu(2);
    Phone.waitForState(1, 3000);
    assertEquals("Resume comes first", 0, GameScreen.menuCursor + GameScreen.menuTop);
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 5000);
    // Resume keeps the unsaved position on row 6.
    assertEquals("the game in play", 6, Phone.y(0));

    systemMenu(2);
    Phone.waitForState(1, 3000);
    Phone.press(Phone.DOWN);
    assertEquals("Continue", 1, GameScreen.menuCursor + GameScreen.menuTop);
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 5000);
    // Continue loads the save from row 8, not the game in play.
    assertEquals("the saved game", 8, Phone.y(0));
  }
}
