import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player moves a stack to a highlighted cell, attacks an adjacent enemy (damage, and the
 * enemy strikes back once), and a shooter shoots from afar.
 */
public class BattleActionsTest {
  static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + 8000;
    while (!done.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(Battle.describe());
      }
      Thread.sleep(20);
    }
  }

  @Test
  public void moveAttackAndShoot() throws Exception {
    Battle.start();
    boolean moved = false;
    boolean struck = false;
    boolean shot = false;
    for (int turn = 0; turn < 30 && !(moved && struck && shot) && Battle.waitForTurn(20000); turn++) {
      final int a = Battle.active();
      int target = Battle.nearestEnemy();
      if (Battle.shoots(a) && !shot && !Battle.adjacent(a, target)) {
        final int t = target;
        final int before = Battle.hp(t);
        Battle.cursorTo(Battle.x(t), Battle.y(t));
        Phone.press(Phone.FIRE);
        waitFor(() -> Battle.hp(t) < before);
        Thread.sleep(500);
        assertEquals("no answer to a shot", 0, GameScreen.unitFlags[t] & 1);
        shot = true;
      } else if (!Battle.shoots(a) && Battle.adjacent(a, target) && !struck) {
        final int t = target;
        final int before = Battle.hp(t);
        final int own = Battle.hp(a);
        Battle.cursorTo(Battle.x(t), Battle.y(t));
        Phone.press(Phone.FIRE);
        waitFor(() -> Battle.hp(t) < before);
        if (Battle.hp(t) > 0) {
          waitFor(() -> Battle.hp(a) < own);
          assertEquals("the one answer is used", 1, GameScreen.unitFlags[t] & 1);
          struck = true;
        }
      } else if (!moved && !Battle.shoots(a)) {
        // One step right, onto a cell the board marks as reachable.
        byte[][] reach = (byte[][]) Phone.get("blockGrid");
        int x = Battle.x(a) + 1;
        int y = Battle.y(a);
        if (reach[x][y] > 0 && Battle.unitAt(x, y) == -1) {
          Battle.cursorTo(x, y);
          Phone.press(Phone.FIRE);
          waitFor(() -> Battle.x(a) == x);
          moved = true;
        } else {
          Phone.press(Phone.KEY_STAR);
        }
      } else {
        Phone.press(Phone.KEY_STAR);
      }
    }
    assertTrue("moved", moved);
    assertTrue("shot", shot);
    assertTrue("struck and was struck back", struck);
  }
}
