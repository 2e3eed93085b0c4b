import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Tunes during play follow the music option; pausing and resuming the MIDlet returns a popup
 * to the screen it came from.
 */
public class SoundPauseTest {
  static void toItem(int item) throws Exception {
    // Cursor plus top is the item's place in the whole list, so scrolled rows count too.
    while (GameScreen.menuCursor + GameScreen.menuTop != item) {
      Phone.press(Phone.DOWN);
    }
  }

  static void pauseAndResume() throws Exception {
    // Runs the same pause and start calls the platform makes when the MIDlet is suspended.
    MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
    MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
  }

  @Test
  public void tunesFollowTheOptionAndPopupsCloseOnResume() throws Exception {
    Phone.startToMenu();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForState(10, 3000);
    // In the options (state 10) the left soft key switches the music and the right soft key
    // leaves.
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(1, 3000);
    Phone.press(Phone.UP);
    Phone.newGame();
    assertEquals("no tune with the music off", -1, SoundManager.pendingTrack);
    assertEquals("the menu's tune was the last", 0, SoundManager.currentTrack);

    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(15, 3000);
    // Resuming closes the popup (state 15) and returns to the map.
    pauseAndResume();
    Phone.waitForState(0, 3000);

    // Music on again, through the main menu's options, and back to the game.
    Phone.menu(Phone.RIGHT_SOFT, 20, 2);
    Phone.waitForState(1, 3000);
    toItem(3);
    Phone.press(Phone.FIRE);
    Phone.waitForState(10, 3000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(1, 3000);
    toItem(0);
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 5000);

    // The bandits come at the end of the turn: the battle's tune.
    Phone.walkTo(9, 12);
    Phone.press(Phone.KEY_STAR);
    Phone.waitForState(6, 15000);
    // Gives the battle's tune time to start before it is checked.
    Thread.sleep(300);
    assertEquals(2, SoundManager.currentTrack);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(13, 3000);
    // From a popup over a battle, resuming returns to the battle, state 6.
    pauseAndResume();
    Phone.waitForState(6, 3000);
  }
}
