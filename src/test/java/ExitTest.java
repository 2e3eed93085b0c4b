/*
 * Runs the exit question both ways. From the first item, Up wraps to Exit. Right then Fire picks
 * No and returns to the main menu. Fire on the default Yes then destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit: the question; No returns to the menu, Yes ends the MIDlet. */
public class ExitTest {
  @Test
  public void noReturnsAndYesEnds() throws Exception {
    Phone.startToMenu();
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForState(22, 3000);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.waitForState(1, 3000);
    assertFalse(GameMidlet.destroyed);

    assertEquals(6, GameScreen.menuCursor + GameScreen.menuTop);
    Phone.press(Phone.FIRE);
    Phone.waitForState(22, 3000);
    Phone.press(Phone.FIRE);
    assertTrue(GameMidlet.destroyed);
  }
}
