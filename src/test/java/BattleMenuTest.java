/*
 * Starts a battle and, on separate turns of the player's stacks, opens a stack's details with 0
 * and makes a stack wait with *. It then reaches the same details, the refused retreat and the
 * wait through the battle menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * In battle, 0 shows a stack's details and * makes it wait; the battle menu (right soft key)
 * shows the details, refuses the retreat here, and waits.
 */
public class BattleMenuTest {
  /**
   * Opens the battle menu (state 13) with the right soft key and fires on the given entry: 0 shows
   * details, 1 asks to retreat, 2 waits.
   */
  static void menu(int entry) throws Exception {
    Phone.menu(Phone.RIGHT_SOFT, 13, entry);
  }

  @Test
  public void detailsWaitingAndTheMenu() throws Exception {
    Battle.start();
    Battle.waitForTurn(20000);
    int a = Battle.active();
    Battle.cursorTo(Battle.x(a), Battle.y(a));
    Phone.press(Phone.KEY_0);
    Phone.waitForState(16, 3000);
    assertEquals("the stack's details", 396, Phone.getInt("levelCode"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(6, 3000);

    // Each step waits for a player's turn again, because enemy stacks may act in between.
    Battle.waitForTurn(20000);
    a = Battle.active();
    Phone.press(Phone.KEY_STAR);
    assertNotEquals("the next stack's turn", a, Battle.active());

    Battle.waitForTurn(20000);
    a = Battle.active();
    Battle.cursorTo(Battle.x(a), Battle.y(a));
    menu(0);
    Phone.waitForState(16, 3000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(6, 3000);

    Battle.waitForTurn(20000);
    menu(1);
    Phone.waitForState(7, 3000);
    assertEquals("no retreat from this battle", 294, Phone.text());
    Phone.press(Phone.FIRE);
    Phone.waitForState(6, 3000);

    Battle.waitForTurn(20000);
    a = Battle.active();
    menu(2);
    Phone.waitForState(6, 3000);
    assertNotEquals("waits", a, Battle.active());
  }
}
