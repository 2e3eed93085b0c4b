import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The spell shop (left soft key in battle): a spell is bought with mana and cast, here a
 * summoned spirit that joins the army's side; without enough mana the shop says so.
 */
public class SpellTest {
  @Test
  public void summonAndNoMana() throws Exception {
    Battle.startWithMana();
    assertEquals(50, GameScreen.money);
    Battle.waitForTurn(20000);
    int army = Battle.sides();
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(24, 3000);
    // The schools' levels offer three spells: 21, 23 and 25.
    assertEquals(6, GameScreen.cellInfo.length);
    // Right moves the choice from spell 21 to 23, which is then bought.
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(6, 3000);
    assertEquals("spell 23 costs 30", 20, GameScreen.money);
    long end = System.currentTimeMillis() + 10000;
    // The summoned stack appears a moment after the shop closes, so this waits up to 10 seconds.
    while (Battle.sides() == army && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals("the spirit joins the army's side", army + 1, Battle.sides());
    // The spirit is added at index army, the side's old count.
    assertEquals(12, Battle.type(army));
    assertEquals(350, Battle.hp(army));

    // Next round, 20 mana is not enough.
    while (!(Boolean) Phone.get("cancelled") || !Battle.playersTurn()) {
      if (Battle.playersTurn()) {
        Phone.press(Phone.KEY_STAR);
      }
      Thread.sleep(20);
    }
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(24, 3000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(7, 3000);
    assertEquals(309, Phone.text());
    // The failed purchase leaves the 20 mana untouched.
    assertTrue(GameScreen.money == 20);
  }
}
