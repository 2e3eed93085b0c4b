import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A spell that leaves the casting stack with no health at all ends that stack's turn. */
public class SpellTurnTest {
  @Test
  public void noHealthLeftEndsTheTurn() throws Exception {
    Battle.startWithMana();
    Battle.waitForTurn(20000);
    int caster = Battle.active();
    // Spell 21 takes 200 from every stack: the caster has just that, the others more.
    for (int u = 0; u < Battle.units(); u++) {
      // Two shorts per unit, the second being health; only the caster has exactly 200, so only it
      // drops to 0.
      GameScreen.unitHealth[u * 2 + 1] = (short) (u == caster ? 200 : 1000);
    }
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(24, 3000);
    // With no cursor move, the first offered spell, 21, is bought.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(6, 3000);
    assertEquals("spell 21 costs 30", 20, GameScreen.money);
    long end = System.currentTimeMillis() + 10000;
    while (Battle.hp(caster) != 0 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals(0, Battle.hp(caster));
    assertTrue("the army's side goes on", Battle.waitForTurn(30000));
    // A stack left at zero health that kept its turn would fail here.
    assertTrue("the turn moved on: " + Battle.describe(), Battle.active() != caster);
  }
}
