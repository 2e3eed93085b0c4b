import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level-up: experience past its threshold opens it; a skill rises, one at its maximum says so. */
public class LevelUpTest {
  @Test
  public void experienceRaisesASkill() throws Exception {
    // The knight's first choice does two quests: 340 experience of the 300 needed.
    Phone.takeTheKnightsQuests();
    // Text 308 announces the level-up.
    assertEquals(308, Phone.text());
    Phone.press(Phone.FIRE);
    Phone.waitForState(23, 3000);
    // The second skill is armour.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForState(0, 3000);
    assertEquals("armour", 1, GameScreen.armorLevel);
    assertEquals("the hero's level", 2, GameScreen.heroLevel);
    assertEquals("the next threshold", 450, GameScreen.nextLevelExperience);

    // Experience at the new threshold makes the game open the next level-up by itself.
    GameScreen.heroExperience = 450;
    Phone.waitForState(7, 3000);
    Phone.press(Phone.FIRE);
    Phone.waitForState(23, 3000);
    // Armour set to 5 so that choosing it again meets its maximum: text 305, and the level stays
    // 2.
    GameScreen.armorLevel = 5;
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForState(7, 3000);
    assertEquals("at its maximum", 305, Phone.text());
    assertEquals(2, GameScreen.heroLevel);
  }
}
