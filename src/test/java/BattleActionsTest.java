import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player moves a stack to a highlighted cell, attacks an adjacent enemy (damage, and the
 * enemy strikes back once), and a shooter shoots from afar.
 */
public class BattleActionsTest {
  /**
   * Polls the condition every 20 ms; after 8 seconds it fails with the battle's description, so a
   * stalled battle shows where it stood.
   */
  static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + 8000;
    while (!done.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(Battle.describe());
      }
      Thread.sleep(20);
    }
  }

  /** The enemy with the most hp among those the board marks as in reach, or -1. */
  static int strongestInReach() throws Exception {
    // Only cells marked 100 count as in reach; units from sides() on are the enemy's, and dead
    // ones (hp 0) are skipped.
    byte[][] board = (byte[][]) Phone.get("blockGrid");
    int best = -1;
    for (int u = Battle.sides(); u < Battle.units(); u++) {
      if (Battle.hp(u) > 0 && board[Battle.x(u)][Battle.y(u)] == 100 && (best == -1 || Battle.hp(u) > Battle.hp(best))) {
        best = u;
      }
    }
    return best;
  }

  @Test
  public void moveAttackAndShoot() throws Exception {
    Battle.start();
    boolean moved = false;
    boolean struck = false;
    boolean shot = false;
    // At most 30 turns; stops once all three actions were seen, or when no turn of the player's
    // comes within 20 seconds.
    for (int turn = 0; turn < 30 && !(moved && struck && shot) && Battle.waitForTurn(20000); turn++) {
      final int a = Battle.active();
      if (Battle.shoots(a) && !shot) {
        final int t = Battle.nearestEnemy();
        final int before = Battle.hp(t);
        Battle.cursorTo(Battle.x(t), Battle.y(t));
        Phone.press(Phone.FIRE);
        waitFor(() -> Battle.hp(t) < before);
        Thread.sleep(500);
        // Bit 0 of the target's flags stays clear, so a shot draws no strike back.
        assertEquals("no answer to a shot", 0, GameScreen.unitFlags[t] & 1);
        shot = true;
      } else if (!Battle.shoots(a) && !moved) {
        // Onto an empty cell that the board marks as reachable.
        byte[][] reach = (byte[][]) Phone.get("blockGrid");
        int cell = -1;
        // Scans the 7x7 board row by row, cell c at x = c % 7, y = c / 7; for example c = 10 is x
        // 3, y 1.
        for (int c = 0; c < 49 && cell == -1; c++) {
          if (reach[c % 7][c / 7] > 0 && Battle.unitAt(c % 7, c / 7) == -1) {
            cell = c;
          }
        }
        final int x = cell % 7;
        final int y = cell / 7;
        Battle.cursorTo(x, y);
        Phone.press(Phone.FIRE);
        waitFor(() -> Battle.x(a) == x && Battle.y(a) == y);
        moved = true;
      } else if (!Battle.shoots(a) && !struck && strongestInReach() != -1) {
        // Fire on an enemy in reach: the stack walks up to it and strikes.
        final int t = strongestInReach();
        final int before = Battle.hp(t);
        final int own = Battle.hp(a);
        Battle.cursorTo(Battle.x(t), Battle.y(t));
        Phone.press(Phone.FIRE);
        waitFor(() -> Battle.hp(t) < before);
        // A target killed by the blow cannot strike back, so the action counts only when it
        // survives; otherwise a later turn tries again.
        if (Battle.hp(t) > 0) {
          waitFor(() -> Battle.hp(a) < own);
          assertTrue(Battle.adjacent(a, t));
          // Bit 0 set marks the one strike back as used.
          assertEquals("the one answer is used", 1, GameScreen.unitFlags[t] & 1);
          struck = true;
        }
      } else {
        // Star makes the stack wait, passing the turn when nothing is left to try with it.
        Phone.press(Phone.KEY_STAR);
      }
    }
    assertTrue("moved", moved);
    assertTrue("shot", shot);
    assertTrue("struck and was struck back", struck);
  }
}
