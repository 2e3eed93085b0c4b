/*
 * Enters a two-letter name, reads the save record straight from the record store, and then checks
 * the world that opens after the intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New game: the name is saved, the world opens with the intro text, the hero in his area. */
public class NewGameTest {
  @Test
  public void theWorldOpensWithTheIntro() throws Exception {
    Phone.startToMenu();
    Phone.press(Phone.FIRE);
    Phone.waitForState(12, 3000);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(11, 3000);
    assertEquals("the intro goes back to the map", 0, GameScreen.modeFlag);
    // Record 1 of store "G" holds the name's length at byte 1 and its glyphs from byte 2 on, with
    // A as glyph 20.
    RecordStore rs = RecordStore.openRecordStore("G", false);
    byte[] saved = rs.getRecord(1);
    rs.closeRecordStore();
    assertEquals("the name's length", 2, saved[1]);
    assertEquals("A", 20, saved[2]);
    assertEquals("B", 21, saved[3]);
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 3000);
    assertEquals("the hero's area", 6, GameScreen.areaId);
    assertEquals(6, Phone.area(0));
    assertEquals(17, GameScreen.mapWidth);
    // The hero, entity 0, must be among the entities listed for the shown area.
    boolean shown = false;
    for (int id : GameScreen.areaEntities) {
      shown |= id == 0;
    }
    assertTrue("the hero is on the map", shown);
  }
}
