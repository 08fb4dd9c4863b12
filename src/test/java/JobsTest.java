import java.awt.Color;
import java.awt.event.KeyEvent;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One test a job of cyc, each through the game as its host runs it. */
public class JobsTest {
  private static Color colour(String digits) {
    return new Color(51 * (digits.charAt(0) - '0'), 51 * (digits.charAt(1) - '0'),
        51 * (digits.charAt(2) - '0'));
  }

  @Test
  public void startShowsTheInstructionsOfTodaysLevel() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      assertEquals(0, game.gameState);
      assertEquals(0, game.screenNum);
      assertEquals(1 + (int) (System.currentTimeMillis() / 86400000) % 7, game.level);
      String[] level = host.params.get("level" + game.level).split(" ");
      assertEquals(colour(level[0]), game.roadC1);
      assertEquals(colour(level[1]), game.roadC2);
      assertArrayEquals(new int[] {Integer.parseInt(level[2]), Integer.parseInt(level[3]),
          Integer.parseInt(level[4]), Integer.parseInt(level[5])}, game.plantW);
      assertEquals(Integer.parseInt(level[6]), game.bumpiness);
      assertEquals(Integer.parseInt(level[7]), game.maxSlope);
      assertEquals(9, game.pieces[0].getWidth(null));
      for (int column = 0; column < 352; column++) {
        assertTrue(game.heightData[column] >= 3 && game.heightData[column] <= 13);
      }
    }
  }

  @Test
  public void aKeyStartsARaceOnNineStraightRows() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      host.type(KeyEvent.VK_SPACE, ' ');
      Host.until("the race", () -> game.gameState == 1);
      for (int row = 0; row < 9; row++) {
        assertEquals(0, game.roadType[row]);
        assertEquals(112, game.roadX[row]);
        assertEquals(160, game.roadW[row]);
      }
      assertEquals(40, game.stamina);
      assertEquals(0, game.damage);
    }
  }

  @Test
  public void bestTimesTakeAPlacingTimeAndItsName() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      game.timeText = "05:45.0";
      game.counter = 60;
      game.gameState = 3;
      Host.until("the best times", () -> game.gameState == 4);
      assertEquals(2, game.listPos);
      assertArrayEquals(new String[] {"05:00.0", "05:30.0", "05:45.0", "06:00.0", "06:30.0",
          "07:00.0", "07:30.0", "08:00.0", "08:30.0", "09:00.0"}, game.highT);
      assertEquals("Alex", game.highN[2]);
      assertEquals("-", game.highN[3]);
      host.type(KeyEvent.VK_BACK_SPACE, '\b');
      Host.until("Backspace", () -> game.highN[2].equals("Ale"));
      host.type(KeyEvent.VK_B, 'B');
      Host.until("a typed key", () -> game.highN[2].equals("AleB"));
      host.type(KeyEvent.VK_ENTER, '\n');
      Host.until("the Instructions", () -> game.gameState == 0);

      // A time slower than the tenth goes straight back to the Instructions.
      game.timeText = "09:30.0";
      game.counter = 60;
      game.gameState = 3;
      Host.until("the Instructions", () -> game.gameState == 0 && game.listPos == 10);
      assertEquals("09:00.0", game.highT[9]);
      assertEquals("AleB", game.highN[2]);
    }
  }
}
