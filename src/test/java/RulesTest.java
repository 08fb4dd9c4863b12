import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules that the jobs of cyc rest on, each checked through the game's own code. */
public class RulesTest {
  /** Probes a point of ring row 7, dy pixels below its top, with the view on a row boundary. */
  private static int collision(cyc game, int type, int x, int dy) {
    game.windowY = 666;
    game.updateY = 8;
    game.carDir = -1;
    game.roadType[7] = type;
    game.rObjType[7] = 0;
    game.detectCollision(x, 24 + dy);
    return game.collType;
  }

  @Test
  public void roadEdgesOfEachRowType() throws Exception {
    try (Host host = new Host()) {
      cyc game = host.game;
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
}
