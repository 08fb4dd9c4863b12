import java.awt.event.KeyEvent;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules that the jobs of cyc rest on, each checked through the game's own code. */
public class RulesTest {
  /** Probes a point of ring row 7, of the type, dy pixels below its top, the view on its top. */
  private static int collision(cyc game, int type, int x, int dy) {
    game.windowY = 666;
    game.updateY = 8;
    game.roadType[7] = type;
    game.detectCollision(x, 24 + dy);
    return game.collType;
  }

  @Test
  public void roadEdgesOfEachRowType() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      game.carDir = -1;
      game.roadX[8] = 100;
      game.roadX[7] = 116;
      game.roadW[7] = 160;
      // Wide and narrow rows: halfway down, the left edge is at 108 and the right one at 268.
      for (int type = 0; type < 2; type++) {
        assertEquals(7, collision(game, type, 97, 16));
        assertEquals(5, collision(game, type, 107, 16));
        assertEquals(0, collision(game, type, 108, 16));
        assertEquals(0, collision(game, type, 268, 16));
        assertEquals(6, collision(game, type, 269, 16));
        assertEquals(7, collision(game, type, 279, 16));
      }
      game.roadX[7] = 100;
      // A narrowing row runs from roadX+16 .. roadX+144 at its top to roadX .. roadX+160.
      assertEquals(5, collision(game, 2, 115, 0));
      assertEquals(0, collision(game, 2, 116, 0));
      assertEquals(0, collision(game, 2, 244, 0));
      assertEquals(6, collision(game, 2, 245, 0));
      assertEquals(0, collision(game, 2, 101, 31));
      assertEquals(0, collision(game, 2, 259, 31));
      // A widening row runs from roadX-16 .. roadX+144 at its top to roadX .. roadX+128.
      assertEquals(5, collision(game, 3, 83, 0));
      assertEquals(0, collision(game, 3, 84, 0));
      assertEquals(0, collision(game, 3, 244, 0));
      assertEquals(6, collision(game, 3, 245, 0));
      assertEquals(0, collision(game, 3, 99, 31));
      assertEquals(0, collision(game, 3, 229, 31));
      assertEquals(6, collision(game, 3, 230, 31));
    }
  }

  @Test
  public void objectsAndTheCarHitWithinTheirBoxes() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      game.carDir = -1;
      game.roadX[8] = 100;
      game.roadX[7] = 100;
      game.roadW[7] = 160;
      // A hole is 44 wide and 29 high.
      game.rObjType[7] = 2;
      game.rObjX[7] = 150;
      game.rObjY[7] = 2;
      assertEquals(0, collision(game, 0, 149, 2));
      assertEquals(2, collision(game, 0, 150, 2));
      assertEquals(7, game.collNum);
      assertEquals(2, collision(game, 0, 193, 30));
      assertEquals(0, collision(game, 0, 194, 30));
      assertEquals(0, collision(game, 0, 150, 1));
      assertEquals(0, collision(game, 0, 150, 31));
      game.rObjType[7] = 0;
      // The car's box is 88 by 34 on the screen, and hitting it plays clip 1.
      game.carDir = 0;
      game.carX = 150;
      game.carY = 40;
      assertEquals(0, collision(game, 0, 149, 16));
      assertEquals(-1, game.playing);
      assertEquals(7, collision(game, 0, 150, 16));
      assertEquals(1, game.playing);
      assertEquals(7, collision(game, 0, 237, 16));
      assertEquals(0, collision(game, 0, 238, 16));
      assertEquals(0, collision(game, 0, 150, 15));
    }
  }

  @Test
  public void aHoleEdgePushesTheRiderOutAndItsMiddleTakesHimDown() throws Exception {
    try (Host host = new Host()) {
      cyc game = JobsTest.race(host);
      JobsTest.everyRowHolds(game, 2, game.bX - 2);
      Host.until("a push out of the hole", () -> game.damage > 0);
      JobsTest.everyRowHolds(game, 0, 0);
      assertEquals(5, game.damage);
      assertEquals(0, game.bikeMode);
      JobsTest.everyRowHolds(game, 2, game.bX - 22);
      Host.until("a fall into the hole", () -> game.bikeMode == 1);
      JobsTest.everyRowHolds(game, 0, 0);
      assertEquals(15, game.damage);
    }
  }

  @Test
  public void aTenthPlaceTimeTakesTheLastPlaceAndANameFitsItsBox() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
      JobsTest.totalTime(game, "09:15.0");
      Host.until("the best times", () -> game.gameState == 4);
      assertEquals(9, game.listPos);
      assertEquals("09:00.0", game.highT[8]);
      assertEquals("09:15.0", game.highT[9]);
      assertEquals("Alex", game.highN[9]);
      String name = "";
      while (game.bigFM.stringWidth(name + "W") < 147) name += "W";
      game.highN[9] = name;
      host.type(KeyEvent.VK_W, 'W');
      assertEquals(name, game.highN[9]);
    }
  }
}
