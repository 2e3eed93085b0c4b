/*
 * Starts a new game, confirms a walk to the east edge of area 6, where row 8 ends in road, then
 * catches state -1 (the loading message), waits for play and the world, and checks area 7's
 * arrival.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Area change: walking off a passable edge shows the message and loads the next area. */
public class AreaChangeTest {
  @Test
  public void theEastEdgeLeadsToTheNextArea() throws Exception {
    Phone.newGame();
    Phone.cursorTo(16, 8);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    // The loop polls every 5 ms for up to 10 seconds, so a short-lived -1 is not missed.
    long end = System.currentTimeMillis() + 10000;
    while (GameScreen.state != -1 && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    assertEquals("the message while the area loads", -1, GameScreen.state);
    Phone.waitForState(0, 10000);
    Phone.waitForWorld(10000);
    assertEquals(7, GameScreen.areaId);
    assertEquals("the hero comes in from the west", 1, Phone.x(0));
    assertEquals("area 7 is of the second kind", 1, GameScreen.terrainKind);
  }
}
