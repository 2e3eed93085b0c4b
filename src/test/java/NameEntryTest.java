import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** New game as far as the name: letters are added, six at most, and the last cell deletes. */
public class NameEntryTest {
  static byte[] name() throws Exception {
    return (byte[]) Phone.get("dataBlock");
  }

  @Test
  public void lettersAreAddedAndDeleted() throws Exception {
    Phone.startToMenu();
    Phone.press(Phone.FIRE);
    Phone.waitForState(12, 3000);
    // Each fire adds the letter under the cursor and right moves to the next one; seven rounds try
    // seven letters.
    for (int i = 0; i < 7; i++) {
      Phone.press(Phone.FIRE);
      Phone.press(Phone.RIGHT);
    }
    // A to F in glyphs; the seventh letter does not fit.
    assertArrayEquals(new byte[] {20, 21, 22, 23, 24, 25}, name());
    // Left from the first column and up from the first row wrap to the last cell.
    Phone.press(Phone.DOWN);
    // Up from the first row wraps down to the last row.
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertArrayEquals(new byte[] {20, 21, 22, 23, 24}, name());
  }
}
