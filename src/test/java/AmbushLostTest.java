import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An ambush by unseen spiders: the army in the middle, and a lost battle ends the game. */
public class AmbushLostTest {
  @Test
  public void aLostBattleEndsTheGame() throws Exception {
    Phone.newGame();
    // Entity 8, the unseen spiders, stands at (14, 4) in area 6.
    Phone.walkTo(14, 4);
    Phone.waitForState(7, 5000);
    assertEquals("someone comes your way", 310, Phone.text());
    Phone.press(Phone.FIRE);
    Phone.waitForState(6, 15000);
    assertEquals(8, GameScreen.currentEntity);
    // An ambush puts the army in the middle of the board.
    assertTrue("the army stands in columns 2 and 3", Battle.x(0) == 2 && Battle.x(1) == 3);
    // Every stack only waits, so the battle is lost.
    Battle.waitItOut(120000);
    Phone.waitForState(26, 3000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(1, 5000);
  }
}
