import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Encounters: meeting an entity runs its script: a long message and a quest, a reward into
 * the items, a recruit into the army, a script menu with its tabs and choices; an encounter
 * tile starts a random encounter.
 */
public class EncounterTest {
  static boolean has(int list, int id) throws Exception {
    // findItemIndex takes the id first, then the list; -1 means absent. List 0 is the army, list 1
    // the items.
    return (Integer) Phone.call("findItemIndex", new Class<?>[] {int.class, int.class}, id, list) != -1;
  }

  static void ok() throws Exception {
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 5000);
  }

  @Test
  public void entitiesRunTheirScripts() throws Exception {
    Phone.newGame();
    // The recruiter: five knights join.
    Phone.walkTo(10, 10);
    Phone.waitForWorld(3000);
    assertTrue("knights in the army", has(0, 3));
    // Area 31 marks an entity removed after its script ran.
    assertEquals("the recruiter is gone", 31, Phone.area(5));

    // The old man: a quest opens and his long words show.
    Phone.walkTo(6, 5);
    Phone.waitForState(11, 5000);
    assertEquals(150, Phone.text());
    assertEquals(1, GameScreen.achievements[1]);
    ok();

    // The chest: its items, with the text that says so.
    Phone.walkTo(5, 12);
    Phone.waitForState(7, 5000);
    assertEquals(15, Phone.text());
    assertTrue(has(1, 33) && has(1, 28));
    ok();

    // The knight: two choices on two tabs; the first does two quests.
    Phone.walkTo(5, 11);
    Phone.waitForState(14, 5000);
    assertEquals(2, ((short[]) Phone.get("menuItems")).length);
    Phone.press(Phone.RIGHT);
    assertEquals(1, Phone.getInt("menuIndex"));
    Phone.press(Phone.LEFT);
    assertEquals(0, Phone.getInt("menuIndex"));
    Phone.press(Phone.FIRE);
    // Fire pages the text and then chooses the first entry.
    Phone.press(Phone.FIRE);
    long end = System.currentTimeMillis() + 5000;
    // Quest 7 is set last, so waiting on it waits for the whole script.
    while (GameScreen.achievements[7] != 2 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals(2, GameScreen.achievements[6]);
    assertEquals(2, GameScreen.achievements[7]);
    // 340 experience from the two quests; LevelUpTest builds on this total.
    assertEquals(340, GameScreen.heroExperience);
  }
}
