/** Test helper: reading and playing the hex battle. */
final class Battle {
  private Battle() {
  }

  /** A new game, and a battle with the bandits that wander south of the hero. */
  static void start() throws Exception {
    Phone.newGame();
    // Entity 6, the bandits, stands at (9, 14).
    Phone.walkTo(9, 14);
    Phone.waitForState(6, 15000);
  }

  /** The same, with an item sold first for 50 mana. */
  static void startWithMana() throws Exception {
    Phone.newGame();
    Phone.menu(Phone.LEFT_SOFT, 15, 1);
    Phone.waitForState(2, 3000);
    Phone.menu(Phone.LEFT_SOFT, 19, 1);
    Phone.waitForState(2, 3000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(0, 3000);
    Phone.walkTo(9, 14);
    Phone.waitForState(6, 15000);
  }

  /** A new game, east into area 7, and the siege of the keep there. */
  static void startSiege() throws Exception {
    Phone.newGame();
    Phone.cursorTo(16, 8);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    while (GameScreen.areaId != 7) {
      Thread.sleep(20);
    }
    Phone.waitForState(0, 10000);
    Phone.waitForWorld(10000);
    // The keep of griffins, entity 7, stands at (3, 8) in area 7.
    Phone.walkTo(3, 8);
    Phone.waitForState(6, 15000);
  }

  static boolean shoots(int unit) {
    // unitStats holds six shorts per type, packed as in UNIT_TYPES; bit 0 of word 3 is the shoot
    // flag.
    return (GameScreen.unitStats[type(unit) * 6 + 3] & 1) != 0;
  }

  static int speed(int unit) {
    // Word 4 holds the speed above the flies bit: the griffins' 1 | 4 << 1 = 9 gives 4.
    return GameScreen.unitStats[type(unit) * 6 + 4] >> 1;
  }

  /** Neighbours on the hex board, where odd rows are shifted right by half a cell. */
  static boolean adjacent(int a, int b) {
    // From (3, 2), an even row, the neighbours in rows 1 and 3 are at x 2 and 3; from (3, 1) they
    // are at x 3 and 4.
    int dx = x(b) - x(a);
    int dy = y(b) - y(a);
    if (dy == 0) {
      return Math.abs(dx) == 1;
    }
    return Math.abs(dy) == 1 && (y(a) % 2 == 0 ? dx == -1 || dx == 0 : dx == 0 || dx == 1);
  }

  static int unitAt(int x, int y) {
    for (int u = 0; u < units(); u++) {
      // Dead stacks keep their place but are not counted.
      if (hp(u) > 0 && x(u) == x && y(u) == y) {
        return u;
      }
    }
    return -1;
  }

  /** The army's stacks come first; the count takes in a summoned one. */
  static int sides() throws Exception {
    return (Short) Phone.call("listCount", new Class<?>[] {int.class}, 0);
  }

  static int active() throws Exception {
    return Phone.getInt("activeIndex");
  }

  static int type(int unit) {
    return GameScreen.unitHealth[unit * 2];
  }

  static int hp(int unit) {
    return GameScreen.unitHealth[unit * 2 + 1];
  }

  static int x(int unit) {
    return GameScreen.unitPositions[unit * 2];
  }

  static int y(int unit) {
    return GameScreen.unitPositions[unit * 2 + 1];
  }

  static int units() {
    return GameScreen.unitHealth.length / 2;
  }

  /** True while the player's stack waits for a command. */
  static boolean playersTurn() throws Exception {
    // targetUnit 100 and hitIndex -1 mean no target and no hit under way. active() < sides() means
    // the active stack is the player's.
    return GameScreen.state == 6 && GameScreen.nextState == -100 && Phone.getInt("turnOwner") == 0
        && !GameScreen.actionLocked && !(Boolean) Phone.get("shooting") && GameScreen.commandReady
        && !(Boolean) Phone.get("animating") && !(Boolean) Phone.get("hasKey")
        && Phone.getInt("targetUnit") == 100 && (Integer) Phone.get("hitIndex") == -1
        && active() < sides() && System.currentTimeMillis() >= GameScreen.timeoutDeadline;
  }

  /** Waits for the player's turn, or for the battle to end; false when it ended. */
  static boolean waitForTurn(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // These are the battle states; any other state means the battle has ended.
    while (GameScreen.state == 6 || GameScreen.state == 7 || GameScreen.state == 11) {
      if (GameScreen.state == 6 && playersTurn()) {
        // The check runs again after 100 ms, so a brief pause between two actions is not taken for
        // the turn.
        Thread.sleep(100);
        if (playersTurn()) {
          return true;
        }
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no turn for the player: " + describe());
      }
      Thread.sleep(20);
    }
    return false;
  }

  static String describe() throws Exception {
    StringBuilder b = new StringBuilder("state " + GameScreen.state + " active " + active() + " level " + Phone.get("turnOwner")
        + " locked " + GameScreen.actionLocked + " busy " + Phone.get("shooting") + " ready " + GameScreen.commandReady
        + " aiming " + Phone.get("animating") + " key " + Phone.get("hasKey") + " target " + Phone.get("targetUnit")
        + " hit " + Phone.get("hitIndex") + " spell " + Phone.get("activeSpell") + " stacks");
    for (int u = 0; u < units(); u++) {
      b.append(" ").append(type(u)).append(":").append(hp(u)).append("@").append(x(u)).append(",").append(y(u))
          .append("/").append(SpriteRenderer.animStates[u]);
    }
    return b.toString();
  }

  static void cursorTo(int x, int y) throws Exception {
    // At most 14 presses per axis, so a cell the cursor cannot reach does not loop forever.
    for (int i = 0; i < 14 && GameScreen.tileCursorX != x; i++) {
      Phone.press(GameScreen.tileCursorX < x ? Phone.RIGHT : Phone.LEFT);
    }
    for (int i = 0; i < 14 && GameScreen.tileCursorY != y; i++) {
      Phone.press(GameScreen.tileCursorY < y ? Phone.DOWN : Phone.UP);
    }
  }

  /** The nearest living enemy stack that can be attacked (not a wall). */
  static int nearestEnemy() throws Exception {
    int best = -1;
    int a = active();
    // Enemies follow the player's stacks. Distance is the plain sum of index differences, not hex
    // steps. Types 14, 18 and 19 are skipped, and the result is -1 when none is left.
    for (int u = sides(); u < units(); u++) {
      if (hp(u) > 0 && type(u) != 14 && type(u) < 18
          && (best == -1 || Math.abs(x(u) - x(a)) + Math.abs(y(u) - y(a)) < Math.abs(x(best) - x(a)) + Math.abs(y(best) - y(a)))) {
        best = u;
      }
    }
    return best;
  }

  /** Fire on the nearest enemy: an attack or a shot when it is in reach, else the stack waits. */
  static void attackOrWait() throws Exception {
    int a = active();
    int target = nearestEnemy();
    cursorTo(x(target), y(target));
    Phone.press(Phone.FIRE);
    // If the same stack is still waiting, the target was out of reach, so star makes it wait.
    if (active() == a && playersTurn()) {
      Phone.press(Phone.KEY_STAR);
    }
  }

  /** Lets every stack of the player's wait until the battle ends. */
  static void waitItOut(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // The time left shrinks each round; once it runs out, waitForTurn throws if the battle is
    // still going on.
    while (waitForTurn(end - System.currentTimeMillis())) {
      Phone.press(Phone.KEY_STAR);
    }
  }

  /** Plays the player's side until the battle ends. */
  static void fight(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (waitForTurn(end - System.currentTimeMillis())) {
      attackOrWait();
    }
  }
}
