/*
 * Starts a new game in town and moves the hero with arrow key codes. It checks movement of 24
 * pixels per cell, view scrolling, a gate that leads to another map, and the hero marker on the
 * map panel. The test creates its own GameDriver, and teardown closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class WorldTest {

    private GameDriver game;

    @After
    public void stop() throws Exception {
        game.close();
    }

    @Test
    public void arrowsWalkCellByCellTheViewScrollsAndAGateLeadsToTheLinkedMap() throws Exception {
        game = new GameDriver();
        game.newGameInTown();
        Object hero = game.get(game.canvas, "player");
        Object map = game.get(game.canvas, "map");
        int y = (Integer) game.get(hero, "posY");
        game.walk(-2, 1);
        assertEquals(y + 24, game.get(hero, "posY"));
        game.walk(-2, 10);
        // Ten more steps down would add 240 pixels, but posY is expected to stop at 14*24+23 =
        // 359, the last pixel row of cell row 14, and by then scrollY must be above zero.
        assertEquals(14 * 24 + 23, game.get(hero, "posY"));
        assertTrue((Integer) game.get(map, "scrollY") > 0);

        game.walk(-3, 3); // onto the gate cell (0,14) of 名剑庄
        game.waitFor("the fade into the next map", 10, () -> game.state() == 25);
        assertEquals("幽悠谷", ((String[]) game.get("MapLayer", "placeNames"))[game.mapState()]);
        game.waitForMap(1);
        assertEquals(19, game.get(game.canvas, "cellCol"));
        assertEquals(4, game.get(game.canvas, "cellRow"));

        game.press(-7);
        game.press(1, -2, -2, -2, -2, -2);
        assertEquals("地图", game.call(game.get(game.canvas, "menu"), "currentText"));
        game.press(-5);
        game.waitForState(4, 5);
        Object panel = game.get(game.canvas, "dialog");
        assertEquals("地图", game.get(panel, "screen"));
        int[] room = ((int[][]) game.get(panel, "mapRects"))[1];
        // Each map cell is drawn 3 pixels wide and shifted by the panel's scroll. For example,
        // posX 50 is cell 2, so the marker sits 6 pixels right of the room edge, less
        // selectedIndex*3.
        int markerX = room[0] + 3 - (Integer) game.get(panel, "selectedIndex") * 3 + (Integer) game.get(hero, "posX") / 24 * 3;
        int markerY = room[1] + 3 - (Integer) game.get(panel, "selectedRow") * 3 + (Integer) game.get(hero, "posY") / 24 * 3;
        assertEquals(0x0000ff, game.pixel(markerX + 3, markerY + 3));
        assertEquals(6802227, game.pixel(room[0] + 4 - (Integer) game.get(panel, "selectedIndex") * 3 + 2,
                room[1] + 4 - (Integer) game.get(panel, "selectedRow") * 3 + 2));
    }
}
