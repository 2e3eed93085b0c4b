import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** End of turn: the day counter grows and the other entities move, here onto the hero. */
public class EndTurnTest {
  @Test
  public void starEndsTheTurnAndTheBanditsCome() throws Exception {
    Phone.newGame();
    // Two steps from the bandits, within their three moves.
    Phone.walkTo(9, 12);
    // savedX holds the day counter.
    int day = Phone.getInt("savedX");
    int banditY = Phone.y(6);
    Phone.press(Phone.KEY_STAR);
    Phone.waitForState(6, 15000);
    assertEquals("a new day", day + 1, Phone.getInt("savedX"));
    // Entity 6 walked up toward the hero, its y shrinking.
    assertTrue("the bandits walked", Phone.y(6) < banditY);
    // Reaching the hero starts the battle with entity 6.
    assertEquals("their battle", 6, GameScreen.currentEntity);
  }
}
