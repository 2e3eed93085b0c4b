/*
 * Opens Help (two items down in the main menu) and About (one further). It checks that the help
 * text is split into lines and that About's text contains the version.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About; About shows the MIDlet-Version. */
public class HelpAboutTest {
  /**
   * Tries each start where part still fits and compares byte by byte, stopping at the first
   * mismatch. An empty part matches at once.
   */
  static boolean contains(byte[] text, byte[] part) {
    for (int i = 0; i + part.length <= text.length; i++) {
      boolean all = true;
      for (int j = 0; j < part.length && all; j++) {
        all = text[i + j] == part[j];
      }
      if (all) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void helpShowsItsTextAndAboutTheVersion() throws Exception {
    Phone.startToMenu();
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    Phone.waitForState(9, 3000);
    assertTrue("the help text in lines", GameScreen.bufferShorts.length > 2);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(1, 3000);

    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForState(8, 3000);
    byte[] text = (byte[]) Phone.get("flagBytes");
    assertNotNull(text);
    // "1.0.0" in glyphs: the digits, and '.' as glyph 72.
    assertTrue("the version", contains(text, new byte[] {1, 72, 0, 72, 0}));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(1, 3000);
  }
}
