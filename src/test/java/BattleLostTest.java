/*
 * Records the army's size from listHeaders[1] before the walk, so the six enemy stacks can be
 * counted as Battle.units() minus that size. It then waits out a lost battle and checks that the
 * army list has been emptied.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Lost against the warband (entity 1): back to the world with no army. */
public class BattleLostTest {
  @Test
  public void theWarbandTakesTheArmy() throws Exception {
    Phone.newGame();
    int army = GameScreen.listHeaders[1];
    Phone.walkTo(12, 3);
    Phone.waitForState(6, 15000);
    assertEquals(1, GameScreen.currentEntity);
    assertEquals("six stacks", 6, Battle.units() - army);
    Battle.waitItOut(120000);
    Phone.waitForState(26, 3000);
    assertEquals(301, Phone.text());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(0, 5000);
    assertEquals("no army", 0, GameScreen.listHeaders[1]);
  }
}
