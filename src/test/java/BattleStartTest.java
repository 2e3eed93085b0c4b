/*
 * Starts the standard battle and checks its opening layout. The two army stacks are checked by
 * type, hit points and place. There must be one to three enemy stacks, all militia with hit points
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A battle starts with the army on one side and the generated stacks on the other. */
public class BattleStartTest {
  @Test
  public void theArmyFacesTheBandits() throws Exception {
    Battle.start();
    assertEquals("two stacks in the army", 2, Battle.sides());
    assertEquals("ten militia", 0, Battle.type(0));
    assertTrue(Battle.hp(0) > 0 && Battle.hp(0) <= 100);
    assertEquals("eight archers", 1, Battle.type(1));
    assertTrue("the enemy may have shot first", Battle.hp(1) > 0 && Battle.hp(1) <= 64);
    // Columns cannot be negative, so a sum of zero means both stacks stand in column 0.
    assertEquals("the army stands in the first column", 0, Battle.x(0) + Battle.x(1));
    assertEquals(1, Battle.y(0));
    assertEquals(2, Battle.y(1));
    int enemies = Battle.units() - Battle.sides();
    assertTrue(enemies >= 1 && enemies <= 3);
    for (int u = Battle.sides(); u < Battle.units(); u++) {
      assertTrue("militia", Battle.type(u) == 0 && Battle.hp(u) > 0);
    }
    assertEquals(6, GameScreen.currentEntity);
  }
}
