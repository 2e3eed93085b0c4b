/*
 * Toggles one cell of each option pair and checks the settings in memory. Leaving the screen must
 * save them as five bytes in record store "S". Some settings are then reset and loadSettings is
 * called directly, to show they come back from the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: each setting changes; leaving saves them in "S", and the next start loads them. */
public class OptionsTest {
  @Test
  public void settingsChangeAndAreSavedAndLoaded() throws Exception {
    Phone.startToMenu();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForState(10, 3000);
    assertEquals("ten - and + cells", 40, ((byte[]) Phone.get("infoData")).length);
    // Cells: 0/1 music, 2/3 vibration, 4/5 difficulty down/up, 6/7 speed down/up, 8/9 grid.
    int[] cells = {0, 2, 5, 6, 8};
    // For each wanted cell, Down moves the highlight until optionSlot reaches it, and the left
    // soft key applies that cell.
    for (int cell : cells) {
      while (Phone.getInt("optionSlot") != cell) {
        Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.LEFT_SOFT);
    }
    assertFalse(SoundManager.musicEnabled);
    assertFalse(SoundManager.vibrationEnabled);
    assertEquals(2, GameScreen.difficulty);
    assertEquals(1, GameScreen.speedSetting);
    assertFalse(GameScreen.showGrid);
    // The last cell applied is 8, so two more Downs pass cell 9 and wrap to 0.
    Phone.press(Phone.DOWN, 2);
    assertEquals("the cells wrap", 0, Phone.getInt("optionSlot"));

    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(1, 3000);
    RecordStore rs = RecordStore.openRecordStore("S", false);
    // The saved bytes follow the order music, vibration, difficulty, speed, grid.
    assertArrayEquals(new byte[] {0, 0, 2, 1, 0}, rs.getRecord(1));
    rs.closeRecordStore();

    // The loading step that a new start runs.
    SoundManager.musicEnabled = true;
    GameScreen.difficulty = 0;
    GameScreen.showGrid = true;
    Phone.call("loadSettings", new Class<?>[0]);
    assertFalse(SoundManager.musicEnabled);
    assertEquals(2, GameScreen.difficulty);
    assertEquals(1, GameScreen.speedSetting);
    assertFalse(GameScreen.showGrid);
  }
}
