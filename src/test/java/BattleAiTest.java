import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The other side's stacks move, attack and shoot on their turns; turns go by speed, highest
 * first, and a new round starts when all have acted.
 */
public class BattleAiTest {
  @Test
  public void theEnemyPlaysItsTurns() throws Exception {
    // The keep's siege: griffins fly over the walls, the towers shoot.
    Battle.startSiege();
    boolean moved = false;
    boolean struck = false;
    boolean shot = false;
    boolean newRound = false;
    int lastActive = Battle.active();
    long end = System.currentTimeMillis() + 40000;
    // Runs while state 6 lasts, until all four were seen or 40 seconds pass.
    while (Phone.state() == 6 && !(moved && struck && shot && newRound) && System.currentTimeMillis() < end) {
      int a = Battle.active();
      if (a != lastActive) {
        // Within a round speed never rises; a rise starts the next round.
        newRound |= Battle.speed(a) > Battle.speed(lastActive);
        lastActive = a;
      }
      // The griffins start in the last column.
      for (int u = Battle.sides(); u < Phone.getInt("animTick"); u++) {
        // An enemy unit that left column 6 has moved.
        moved |= Battle.x(u) != 6;
      }
      if (a >= Battle.sides()) {
        int target = Phone.getInt("targetUnit");
        // A targetUnit of 100 means no target; one below sides() is a stack of the player's,
        // struck in melee because the attacker does not shoot.
        struck |= target != 100 && target < Battle.sides() && !Battle.shoots(a);
        shot |= (Boolean) Phone.get("shooting") && Battle.shoots(a);
      }
      if (Battle.playersTurn()) {
        // Pressed without waiting for the screen to settle, so that the enemy's turns are seen.
        GameScreen.instance.keyPressed(Phone.KEY_STAR);
        GameScreen.instance.keyReleased(Phone.KEY_STAR);
      }
      Thread.sleep(5);
    }
    assertTrue("an enemy stack moved", moved);
    assertTrue("an enemy stack struck", struck);
    assertTrue("an enemy stack shot", shot);
    assertTrue("a new round", newRound);
  }
}
