/*
 * Starts a siege and checks that the last seven units stand in column 3 with the listed types and
 * rows. It then passes turns with the star key and asserts that the gate, the second-to-last unit,
 * loses exactly 50 health in each of two rounds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A siege: walls, towers and the gate in the middle column, and the ballista's shot each round. */
public class SiegeTest {
  @Test
  public void wallsTowersAndTheBallista() throws Exception {
    Battle.startSiege();
    assertEquals("the keep's area is of the second kind", 1, GameScreen.terrainKind);
    int n = Battle.units();
    int[] types = new int[7];
    int[] rows = new int[7];
    for (int i = 0; i < 7; i++) {
      types[i] = Battle.type(n - 7 + i);
      rows[i] = Battle.y(n - 7 + i);
      assertEquals("column 3", 3, Battle.x(n - 7 + i));
    }
    assertArrayEquals(new int[] {14, 14, 14, 14, 15, 16, 17}, types);
    assertArrayEquals(new int[] {0, 1, 5, 6, 2, 3, 4}, rows);
    assertTrue("the ballista is there", (Boolean) Phone.get("canRetreat"));

    // Each round the ballista takes 50 from the gate.
    int gate = n - 2;
    int hp = Battle.hp(gate);
    for (int round = 0; round < 2; round++) {
      long end = System.currentTimeMillis() + 20000;
      // Waits until the gate's health changes, state 6 ends or twenty seconds pass, ending the
      // army's turns so that the round can advance.
      while (Battle.hp(gate) == hp && Phone.state() == 6 && System.currentTimeMillis() < end) {
        if (Battle.playersTurn()) {
          Phone.press(Phone.KEY_STAR);
        }
        Thread.sleep(10);
      }
      assertEquals("a shot of the ballista", hp - 50, Battle.hp(gate));
      hp = Battle.hp(gate);
    }
  }
}
