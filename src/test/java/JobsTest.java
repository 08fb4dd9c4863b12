/*
 * Checks the game's behaviour end to end, one job per test. Each test opens a Host in
 * try-with-resources, so the window closes even when an assertion fails. The tests steer the game
 * by sending keys or by writing its fields directly, then wait with Host.until for the game loop
 * to react. Shared helpers set up known states: race starts a clean race, changeRoadAtNextRow
 * picks the random seed, everyRowHolds places objects, and totalTime jumps to the end screen.
 * Sound is checked by counting the bytes left unread in each clip's stream.
 */
import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One test a job of cyc, each through the game as its host runs it. */
public class JobsTest {
  /**
   * Arrow keys have no character, so their events carry CHAR_UNDEFINED.
   */
  private static final char NO_CHAR = KeyEvent.CHAR_UNDEFINED;

  /**
   * Each digit 0 to 5 is scaled by 51 to reach 0 to 255; for example "250" gives (102, 255, 0). A
   * digit above 5 makes the Color constructor throw.
   */
  private static Color colour(String digits) {
    return new Color(51 * (digits.charAt(0) - '0'), 51 * (digits.charAt(1) - '0'),
        51 * (digits.charAt(2) - '0'));
  }

  /** Starts a race on a flat track with the other bikers kept away. */
  static cyc race(Host host) throws InterruptedException {
    cyc game = host.game;
    // The slopes are flattened before the space key is sent, so they are already flat when the
    // race begins.
    Arrays.fill(game.slopeData, 0);
    host.type(KeyEvent.VK_SPACE, ' ');
    Host.until("the race", () -> game.gameState == 1);
    // A biker whose bikerData[n][0] is 0 stays away, as the wreck test confirms. Clearing cType
    // also removes bikers already placed.
    for (int biker = 0; biker < 15; biker++) game.bikerData[biker][0] = 0;
    Arrays.fill(game.cType, 0);
    return game;
  }

  /**
   * Once the newest row is built, sets the seed so that the next row starts a change of road: on
   * the wide road a crossing (or, with crossing false, a narrowing), on the narrow road a widening.
   */
  static void changeRoadAtNextRow(cyc game, boolean crossing) throws InterruptedException {
    Host.until("a built row", () -> game.grfCount >= 3);
    // Setting currDx to 0 and toX to currX removes any sideways drift, so only the seed decides
    // the next row.
    game.rCount = 11;
    game.currDx = 0;
    game.toX = game.currX;
    // Each trial seed runs through the draws the test expects the game to make. If the first draw
    // has bits 2 to 4 all zero, one extra draw is used up. The next draw, shifted right by 2, must
    // have its low three bits zero and bit 4 matching crossing. For example, 16 qualifies for a
    // crossing and 8 for the other change. The loop ends only when such a seed is found.
    for (int seed = 1; ; seed++) {
      game.seed = seed;
      if ((game.randi() >> 2 & 7) == 0) game.randi();
      int tmp = game.randi() >> 2;
      if ((tmp & 7) == 0 && ((tmp & 16) != 0) == crossing) {
        // The trial draws moved the seed on, so it is put back for the game's own draws to repeat
        // them.
        game.seed = seed;
        return;
      }
    }
  }

  /** The bytes of a clip not yet played. */
  static int left(cyc game, int clip) {
    // Assumes each clip is a ByteArrayInputStream, where available() is the number of bytes
    // between the read position and the end.
    return ((ByteArrayInputStream) game.sounds[clip]).available();
  }

  /** Waits until the sound device plays a clip past its first buffer (about 1,800 bytes). */
  static void awaitPlaying(cyc game, int clip) throws InterruptedException {
    Host.until("clip " + clip + " playing", () -> left(game, clip) < 2000);
  }

  static void assertStopped(cyc game, int clip) throws InterruptedException {
    // The count is compared across 200 ms; if it has not changed, no player read from the clip in
    // that time.
    int left = left(game, clip);
    Thread.sleep(200);
    assertEquals("clip " + clip + " stopped", left, left(game, clip));
  }

  @Test
  public void startShowsTheInstructionsOfTodaysLevel() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      assertEquals(0, game.gameState);
      assertEquals(0, game.screenNum);
      // Days since the epoch in UTC, modulo 7, plus 1 gives a level from 1 to 7. For example, day
      // 19000 gives 19000 % 7 = 2, so level 3.
      assertEquals(1 + (int) (System.currentTimeMillis() / 86400000) % 7, game.level);
      // The fields are two colours, four plant widths, the bumpiness and the maximum slope.
      String[] level = host.params.get("level" + game.level).split(" ");
      assertEquals(colour(level[0]), game.roadC1);
      assertEquals(colour(level[1]), game.roadC2);
      assertArrayEquals(new int[] {Integer.parseInt(level[2]), Integer.parseInt(level[3]),
          Integer.parseInt(level[4]), Integer.parseInt(level[5])}, game.plantW);
      assertEquals(Integer.parseInt(level[6]), game.bumpiness);
      assertEquals(Integer.parseInt(level[7]), game.maxSlope);
      assertEquals(9, game.pieces[0].getWidth(null));
      // Every one of the 352 columns has a height between 3 and 13.
      for (int column = 0; column < 352; column++) {
        assertTrue(game.heightData[column] >= 3 && game.heightData[column] <= 13);
      }
    }
  }

  @Test
  public void attractModeSwitchesToTheBestTimesAndBack() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      game.counter = 150;
      Host.until("the best times", () -> game.screenNum == 1);
      assertEquals(0, game.gameState);
      assertEquals("05:00.0", game.highT[0]);
      assertEquals("09:30.0", game.highT[9]);
      assertEquals("-", game.highN[0]);
      // The same counter value also turns the best times back into the instructions.
      game.counter = 150;
      Host.until("the instructions", () -> game.screenNum == 0);
    }
  }

  @Test
  public void aKeyStartsARaceOnNineStraightRows() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      host.type(KeyEvent.VK_SPACE, ' ');
      Host.until("the race", () -> game.gameState == 1);
      // The first nine ring rows are plain wide road at x 112 and 160 wide.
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
  public void ridingPedalsSteersTiresAndTimes() throws Exception {
    try (Host host = new Host()) {
      cyc game = race(host);
      host.press(KeyEvent.VK_UP, NO_CHAR);
      // Both values must reach 8, so the speed has held steady for more than one reading.
      Host.until("full speed", () -> game.speed == 8 && game.lastSpeed == 8);
      assertEquals(8, game.pedal);
      Host.until("tiring", () -> game.stamina < 40);
      host.release(KeyEvent.VK_UP, NO_CHAR);
      host.press(KeyEvent.VK_DOWN, NO_CHAR);
      Host.until("the lowest speed", () -> game.speed == 1 && game.pedal == 1);
      // Stamina is captured only once the lowest speed is reached, so any later rise comes from
      // resting.
      int tired = game.stamina;
      Host.until("resting", () -> game.stamina > tired);
      host.release(KeyEvent.VK_DOWN, NO_CHAR);
      host.press(KeyEvent.VK_LEFT, NO_CHAR);
      Host.until("steering", () -> game.bDx == -2);
      // After 300 ms more of holding the key, the drift is still -2. With speed left at 1 by the
      // braking above, the test expects the limit to be twice that.
      Thread.sleep(300);
      assertEquals("steering is limited to twice the speed", -2, game.bDx);
      host.release(KeyEvent.VK_LEFT, NO_CHAR);
      game.timer = 7229;
      Host.until("the clock", () -> new String(game.timeChars, 0, 5).equals("12:03"));
      assertTrue(game.mapPos > 0);
    }
  }

  @Test
  public void theRoadIsBuiltRowByRow() throws Exception {
    try (Host host = new Host()) {
      cyc game = race(host);
      // A moderate pedal keeps new rows coming, so each road change appears in turn.
      game.pedal = 4;
      changeRoadAtNextRow(game, false);
      // Road type 2 is the narrowing, 3 the widening and 4 the crossing, which also sends a car
      // across (carDir 0 or above).
      Host.until("a narrowing", () -> game.roadType[game.updateY] == 2);
      changeRoadAtNextRow(game, true);
      Host.until("a widening", () -> game.roadType[game.updateY] == 3);
      changeRoadAtNextRow(game, true);
      Host.until("a crossing", () -> game.roadType[game.updateY] == 4 && game.carDir >= 0);
      // Clip 0 plays while the car crosses, and must stop once carDir goes negative.
      awaitPlaying(game, 0);
      Host.until("the car gone", () -> game.carDir < 0);
      assertStopped(game, 0);

      int[] slants = new int[32];
      Host.until("objects and slants on the road", () -> {
        // Ring rows wrap with & 31, since + binds tighter than &: after row 31 comes row 0. The
        // difference in x from one row to the next is that row's slant.
        slants[game.updateY] = game.roadX[game.updateY + 1 & 31] - game.roadX[game.updateY];
        return Arrays.stream(game.rObjType).anyMatch(type -> type > 0)
            && Arrays.stream(slants).anyMatch(dx -> dx != 0);
      });
      // The slowest pedal gives time to catch a straight wide row before the finish is forced.
      game.pedal = 1;
      Host.until("a straight wide row", () -> game.grfCount >= 3 && game.roadMode == 0);
      game.mapPos = 346;
      Host.until("the finish row", () -> game.mapPos == 347 && game.grfCount >= 2);
      // Rows are 32 pixels tall, counted from y 26; this takes the row above the one holding
      // windowY. For example, windowY 90 gives 26 + 32 × (2 − 1) = 58.
      int rowTop = 26 + 32 * ((game.windowY - 26) / 32 - 1);
      // Skips 5 pixels at each side of the road and checks the pixel row halfway down the finish
      // row, which must be white all the way across.
      int x = game.currX - game.currDx / 2 + 5;
      BufferedImage buffer = (BufferedImage) game.background;
      for (int dx = 0; dx < game.currW - 10; dx++) {
        assertEquals(Color.white.getRGB(), buffer.getRGB(x + dx, rowTop + 15));
      }
      assertEquals(0, game.rObjType[game.updateY]);
    }
  }

  @Test
  public void collisionsRefreshHealAndHurt() throws Exception {
    try (Host host = new Host()) {
      cyc game = race(host);
      game.stamina = 20;
      // Every ring row holds a bottle 7 pixels left of the rider. The rows are cleared once it is
      // hit, so the effect happens only once.
      everyRowHolds(game, 3, game.bX - 7);
      Host.until("a water bottle", () -> game.playing == 4);
      everyRowHolds(game, 0, 0);
      // From 20, at least 10 stamina is restored. collNum still points at the row whose bottle was
      // taken.
      assertTrue(game.stamina >= 30);
      assertEquals("the bottle is gone", 0, game.rObjType[game.collNum]);

      game.damage = 35;
      everyRowHolds(game, 4, game.bX - 7);
      Host.until("a first-aid box", () -> game.playing == 5);
      everyRowHolds(game, 0, 0);
      assertTrue(game.damage <= 20);

      game.damage = 0;
      everyRowHolds(game, 1, game.bX - 12);
      Host.until("a fall on a rock", () -> game.bikeMode == 1);
      everyRowHolds(game, 0, 0);
      // Damage started at 0, so a rock adds 7.
      assertEquals(7, game.damage);
      Host.until("riding again", () -> game.bikeMode == 0);

      // The sound marker is reset, so playing turns to 3 only through the bump.
      game.playing = -1;
      // With the road's left edge 5 pixels right of the rider, the bump takes damage from 7 to 12.
      Arrays.fill(game.roadX, game.bX + 5);
      Host.until("a bump on the left edge", () -> game.playing == 3);
      assertEquals(12, game.damage);
      // An edge 40 pixels right of the rider leaves him off the road, which crashes him.
      Arrays.fill(game.roadX, game.bX + 40);
      Host.until("a crash off the road", () -> game.bikeMode == 2);
    }
  }

  /** Brings the game near the end of the TOTAL TIME screen, showing the time. */
  static void totalTime(cyc game, String time) {
    game.timeText = time;
    game.counter = 60;
    game.gameState = 3;
  }

  /** Puts an object of the type at x at the top of every row of the ring. */
  static void everyRowHolds(cyc game, int type, int x) {
    Arrays.fill(game.rObjX, x);
    Arrays.fill(game.rObjY, 0);
    Arrays.fill(game.rObjType, type);
  }

  @Test
  public void aCrashCostsFiveSecondsAndRestartsOnTheRoad() throws Exception {
    try (Host host = new Host()) {
      cyc game = race(host);
      // At damage 37, with x 150, a crash follows. The restart then clears the damage and puts the
      // rider at x 192.
      game.bX = 150;
      game.damage = 37;
      Host.until("a crash", () -> game.bikeMode == 2);
      int time = game.timer;
      Host.until("the restart", () -> game.bikeMode == 0);
      // At least 75 timer ticks pass between the crash and the restart.
      assertTrue(game.timer - time >= 75);
      assertEquals(0, game.damage);
      assertEquals(192, game.bX);
    }
  }

  @Test
  public void otherBikersRideCollideAndWreck() throws Exception {
    try (Host host = new Host()) {
      cyc game = race(host);
      game.pedal = 6;
      everyRowHolds(game, 0, 0);
      // Letting all 15 bikers back in; slot 0 takes whichever one arrives first.
      for (int biker = 0; biker < 15; biker++) game.bikerData[biker][0] = 1;
      Host.until("a biker", () -> game.cType[0] == 1);
      // cNum maps slot 0 to the biker's number in bikerData.
      int number = game.cNum[0];
      assertEquals(1, game.bikerData[number][2]);
      game.cX[0] += 40;
      Host.until("the biker back at the safe x",
          () -> Math.abs(game.cX[0] - game.roadSafeX[game.cAbsY[0] + 32 >> 5 & 31]) <= 1);

      everyRowHolds(game, 0, 0);
      int damage = game.damage;
      // Places the biker on the rider's x, with no drift, 160 above the rider's absolute y, so
      // they meet.
      game.cX[0] = game.bX;
      game.cDx[0] = 0;
      game.cAbsY[0] = game.absoluteY - 160;
      Host.until("a collision with the player", () -> game.cDamage[0] == 3);
      // The 3 points the biker takes are added to the rider's damage too.
      assertEquals(damage + 3, game.damage);

      // Pushing the biker's damage to 31 wrecks him, and he is removed from later races.
      game.cDamage[0] = 31;
      Host.until("a wreck", () -> game.cType[0] == 3);
      assertEquals("a wrecked biker never returns", 0, game.bikerData[number][0]);
    }
  }

  @Test
  public void theFinishShowsTheTotalTime() throws Exception {
    try (Host host = new Host()) {
      cyc game = race(host);
      // Jumping near the end of the course triggers the finish without riding there.
      game.absoluteY = 11570;
      Host.until("the finish", () -> game.gameState == 2);
      int time = game.timer;
      Host.until("the total time", () -> game.gameState == 3);
      // For example, time 3457 formats as 3457/600 = 5, 345 % 60 = 45, 3457 % 10 = 7, giving
      // "05:45.7".
      assertEquals(String.format("%02d:%02d.%d", time / 600, time / 10 % 60, time % 10),
          game.timeText);
    }
  }

  @Test
  public void bestTimesTakeAPlacingTimeAndItsName() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      totalTime(game, "05:45.0");
      Host.until("the best times", () -> game.gameState == 4);
      // 05:45.0 falls between 05:30.0 and 06:00.0, so it takes index 2. Later entries move down
      // one place and 09:30.0 drops off the list.
      assertEquals(2, game.listPos);
      assertArrayEquals(new String[] {"05:00.0", "05:30.0", "05:45.0", "06:00.0", "06:30.0",
          "07:00.0", "07:30.0", "08:00.0", "08:30.0", "09:00.0"}, game.highT);
      assertEquals("Alex", game.highN[2]);
      assertEquals("-", game.highN[3]);
      // Backspace removes the last letter, a typed key appends one, and Enter finishes the entry
      // and returns to the instructions.
      host.type(KeyEvent.VK_BACK_SPACE, '\b');
      Host.until("Backspace", () -> game.highN[2].equals("Ale"));
      host.type(KeyEvent.VK_B, 'B');
      Host.until("a typed key", () -> game.highN[2].equals("AleB"));
      host.type(KeyEvent.VK_ENTER, '\n');
      Host.until("the Instructions", () -> game.gameState == 0);

      // A time slower than the tenth goes straight back to the Instructions.
      totalTime(game, "09:30.0");
      // listPos 10 is past the last place, meaning the time is not entered.
      Host.until("the Instructions", () -> game.gameState == 0 && game.listPos == 10);
      assertEquals("09:00.0", game.highT[9]);
      assertEquals("AleB", game.highN[2]);
    }
  }

  @Test
  public void soundsStartCutAndRewind() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      game.playSound(4);
      awaitPlaying(game, 4);
      // Starting clip 5 stops clip 4 where it stood.
      game.playSound(5);
      assertStopped(game, 4);
      awaitPlaying(game, 5);
      // Holding the clip keeps the player from reading it, so the rewind shows.
      synchronized (game.sounds[5]) {
        game.playSound(5);
        // 4000 is the whole clip, so the second playSound rewound it to its start.
        assertEquals(4000, left(game, 5));
      }
      // A car hit is not cut by the sounds after it.
      game.playSound(1);
      game.playSound(3);
      awaitPlaying(game, 1);
    }
  }

  @Test
  public void aClickTakesTheFocusAndStopEndsTheGameAndTheCar() throws Exception {
    try (Host host = new Host()) {
      cyc game = race(host);
      KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      Host.until("the window", () -> focus.getFocusedWindow() != null);
      // Focus is cleared first, so the click must be what gives the game the focus.
      focus.clearGlobalFocusOwner();
      Host.until("no focus", () -> !game.isFocusOwner());
      host.click();
      Host.until("the focus", game::isFocusOwner);
      game.pedal = 4;
      changeRoadAtNextRow(game, true);
      Host.until("a car", () -> game.carDir >= 0);
      awaitPlaying(game, 0);
      // The loop thread is captured before stop(), so the test can check that it ends within a
      // second and that the car's clip 0 stops with it.
      Thread loop = game.life;
      game.stop();
      loop.join(1000);
      assertFalse(loop.isAlive());
      assertStopped(game, 0);
    }
  }
}
