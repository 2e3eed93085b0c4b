import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The list popup (state 19): on items, info, sell and delete with its question; on the army,
 * merge (refused without a twin), split a stack, merge two and dismiss one with its question;
 * fire on a stack shows its details.
 */
public class ListPopupTest {
  static void open(int entry, int state) throws Exception {
    Phone.menu(Phone.LEFT_SOFT, 15, entry);
    Phone.waitForState(state, 3000);
  }

  /** Opens the popup on the highlighted entry and chooses one of its three entries. */
  static void popup(int entry) throws Exception {
    Phone.menu(Phone.LEFT_SOFT, 19, entry);
  }

  static int count(int list) {
    // listHeaders holds two values per list, the second being its entry count.
    return GameScreen.listHeaders[list * 2 + 1];
  }

  @Test
  public void itemsAndArmy() throws Exception {
    Phone.newGame();
    open(1, 2);
    popup(0);
    Phone.waitForState(16, 3000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(2, 3000);
    // Item 36 sells for 50.
    popup(1);
    Phone.waitForState(2, 3000);
    assertEquals(50, GameScreen.money);
    // List 1's entries start at listHeaders[2]; the value after the first entry's id is its
    // amount, one left after the sale.
    assertEquals(1, GameScreen.listEntries[GameScreen.listHeaders[2] + 1]);
    popup(2);
    Phone.waitForState(22, 3000);
    Phone.press(Phone.FIRE);
    Phone.waitForState(2, 3000);
    assertEquals("deleted", 1, count(1));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(0, 3000);

    open(3, 17);
    popup(0);
    // Merging without a twin leaves the popup open, in state 19.
    assertEquals("no twin to merge with", 19, Phone.state());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(17, 3000);
    Phone.press(Phone.FIRE);
    Phone.waitForState(16, 3000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(17, 3000);
    // Split the ten militia into five and five, then merge them again.
    popup(1);
    Phone.waitForState(17, 3000);
    assertEquals(3, count(0));
    // Army entries take four values each: amounts at 1 and 5 after the split.
    assertEquals(5, GameScreen.listEntries[1]);
    assertEquals(5, GameScreen.listEntries[5]);
    popup(0);
    Phone.waitForState(17, 3000);
    assertEquals(0, Phone.getInt("activeSpell"));
    // Two rows down picks the other half of ten militia to merge into.
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    Phone.waitForState(17, 3000);
    assertEquals(2, count(0));
    assertEquals(10, GameScreen.listEntries[1]);
    // Dismiss the archers, now second.
    Phone.press(Phone.UP);
    popup(2);
    Phone.waitForState(22, 3000);
    Phone.press(Phone.FIRE);
    Phone.waitForState(17, 3000);
    assertEquals(1, count(0));
  }
}
