/*
 * Enters the battle with entity 39 and records each living stack as a type byte and a halved unit
 * count. It then picks entry 1 of menu 13 and checks that the map's army list holds those same
 * pairs and that entity 39 stays in area 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A battle with a wandering monster of the pool (entity 39) lets the army retreat, halved. */
public class RetreatTest {
  @Test
  public void theArmyRetreatsWithHalfItsStacks() throws Exception {
    Phone.newGame();
    Phone.walkTo(12, 10);
    Phone.waitForState(6, 15000);
    assertEquals(39, GameScreen.currentEntity);
    Battle.waitForTurn(20000);
    byte[] halved = new byte[0];
    for (int u = 0; u < Battle.sides(); u++) {
      if (Battle.hp(u) > 0) {
        int perUnit = GameScreen.unitStats[Battle.type(u) * 6 + 2];
        int count = (Battle.hp(u) + perUnit - 1) / perUnit;
        halved = java.util.Arrays.copyOf(halved, halved.length + 2);
        halved[halved.length - 2] = (byte) Battle.type(u);
        halved[halved.length - 1] = (byte) (count > 1 ? count / 2 : count);
      }
    }
    Phone.menu(Phone.RIGHT_SOFT, 13, 1);
    Phone.waitForState(0, 5000);
    assertEquals("back on the map", 6, GameScreen.areaId);
    assertArrayEquals(halved, java.util.Arrays.copyOf(GameScreen.listEntries, GameScreen.listHeaders[1] * 2));
    assertEquals("the goblins stay", 6, Phone.area(39));
  }
}
