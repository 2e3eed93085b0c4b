import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The knight's quests reward once: met again, he only nods. */
public class QuestOnceTest {
  @Test
  public void theKnightRewardsOnce() throws Exception {
    Phone.takeTheKnightsQuests();
    // Past the level-up that the experience brings.
    Phone.press(Phone.FIRE);
    Phone.waitForState(23, 3000);
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 3000);

    Phone.walkTo(7, 10);
    Phone.walkTo(5, 11);
    Phone.waitForState(7, 5000);
    // The knight's second meeting shows only text 154, and closing it must leave the experience at
    // 340 from the first reward.
    assertEquals(154, Phone.text());
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 3000);
    assertEquals("no second reward", 340, GameScreen.heroExperience);
  }
}
