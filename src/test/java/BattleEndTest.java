/*
 * Starts a new game, walks onto the wolves (entity 9) and fights until the battle ends. It then
 * checks the victory message against the stored text, the experience gained, that the wolves are
 * gone, and that the hero is back in his area.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Won: the losses, experience, the beaten entity gone, back to the world. */
public class BattleEndTest {
  @Test
  public void aWonBattle() throws Exception {
    Phone.newGame();
    Phone.walkTo(3, 3);
    Phone.waitForState(6, 15000);
    assertEquals("the wolves", 9, GameScreen.currentEntity);
    Battle.fight(60000);
    Phone.waitForState(25, 3000);
    byte[] text = (byte[]) Phone.get("flagBytes");
    // The victory text is the glyph run from textOffsets[300] up to textOffsets[301]. The message
    // must start with exactly those bytes and be longer, since the losses follow.
    int start = SpriteRenderer.textOffsets[300];
    for (int i = 0; i < SpriteRenderer.textOffsets[301] - start; i++) {
      assertEquals("the text of a victory, then the losses", SpriteRenderer.glyphData[start + i], text[i]);
    }
    assertTrue(text.length > SpriteRenderer.textOffsets[301] - start);
    assertEquals("experience for wolves of level 0", 15, GameScreen.heroExperience);
    assertEquals("the wolves are gone", 31, Phone.area(9));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(0, 5000);
    assertEquals(6, GameScreen.areaId);
  }
}
