import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An encounter tile starts a random encounter: a warning, or someone who comes your way. */
public class RandomEncounterTest {
  @Test
  public void theEncounterTileStopsTheWalk() throws Exception {
    Phone.newGame();
    Phone.walkTo(8, 9);
    Phone.waitForState(7, 5000);
    int text = Phone.text();
    // The encounter is random, so any of texts 296 to 299, or 310, passes.
    assertTrue("text " + text, text >= 296 && text <= 299 || text == 310);
  }
}
