/*
 * Follows loading from the splash (state -2) to the main menu (state 1), checking that the step
 * never falls back and ends at 12, that resources are loaded and that tune 0 is playing or queued.
 * It then checks that readBytes gathers a full count from a stream that gives one byte per read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Start: the splash, the loading bar to its end, the main menu with tune 0. */
public class StartTest {
  @Test
  public void splashLoadsToTheMainMenuWithItsTune() throws Exception {
    Phone.start();
    assertEquals(-2, Phone.state());
    int lastStep = -1;
    long end = System.currentTimeMillis() + 30000;
    while (Phone.state() != 1 && System.currentTimeMillis() < end) {
      int step = Phone.getInt("lastSelection");
      assertTrue("the bar never goes back", step >= lastStep || step == -1);
      // Keeping the maximum lets a later reading of -1 pass without lowering the highest step
      // recorded so far.
      lastStep = Math.max(lastStep, step);
      Thread.sleep(5);
    }
    Phone.waitForState(1, 1000);
    assertEquals("the bar ran to its end", 12, Phone.getInt("lastSelection"));
    assertTrue("the texts, frames and tiles are loaded", SpriteRenderer.textOffsets.length > 401
        && SpriteRenderer.frameBounds.length >= 476 * 4 && GameScreen.screenTileAtlas != null);
    assertEquals("five menu rows", 5 * 4, ((byte[]) Phone.get("detailData")).length);
    assertTrue("tune 0", SoundManager.currentTrack == 0 || SoundManager.pendingTrack == 0);

    // A jar's inflating stream may give fewer bytes a read than were asked for.
    ByteArrayInputStream trickle = new ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
      // Hands back at most one byte per call, so readBytes must repeat its reads until all three
      // bytes arrive.
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, 1);
      }
    };
    assertArrayEquals(new byte[] {1, 2, 3}, SpriteRenderer.readBytes(new DataInputStream(trickle), 3));
  }
}
