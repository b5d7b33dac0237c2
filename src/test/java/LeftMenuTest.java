/*
 * Exercises the in-game left menu, opened with key -6, and the title menu's 继续游戏. Each test gets a
 * fresh driver, so the game's static state starts clean. The save test builds a distinctive state,
 * saves it, returns to the title, spoils a static quest slot and continues, expecting every value
 * back. The other tests check that 退出 ends the MIDlet and that the sound item stops and restarts
 * the town music.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LeftMenuTest {

    private GameDriver game;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
    }

    @After
    public void stop() throws Exception {
        game.close();
    }

    private Object hero() throws Exception {
        return game.get(game.canvas, "player");
    }

    private int[] quests() throws Exception {
        return (int[]) game.get("MainGameCanvas", "questSlots");
    }

    @Test
    public void saveThenMainMenuThenContinueRestoresTheGame() throws Exception {
        game.waitForState(7, 20);
        // -4 moves the title highlight onto 继续游戏, as the later check on currentText shows.
        game.press(-4); // 继续游戏 with no save does nothing
        game.press(-5);
        game.frames(5);
        assertEquals(7, game.state());

        game.newGameInTown();
        ((int[]) game.get("MapLayer", "mapFlags"))[2] |= 1;
        game.toMerchant("传送"); // to 水晶部落, which becomes the place to come back to
        // Right twice to the 水晶部落 tab, then fire; the hero lands on map 9 at (3,4), the cell
        // checked after loading.
        game.press(1, -4, -4, -5);
        game.waitForMap(9);
        Object hero = hero();
        game.set(hero, "gold", 777);
        game.set(hero, "level", 5);
        game.set(hero, "exp", 3);
        // Quest 2 in slot 0 with four more words, copied into the static slots so that the save
        // has a non-empty quest to write.
        int[] slot = { 2 << 16 | 1, 1 << 16 | 4, 0, 1 << 16, 1 };
        System.arraycopy(slot, 0, quests(), 0, 5);
        ((int[]) game.get(hero, "hotkeys"))[0] = '1' << 16 | 0;
        ((int[][]) game.get(hero, "equipment"))[0][0] = 101 << 16 | 1;
        // Raises the first skill to level 3, the value checked after loading.
        game.call(((Object[]) game.get(hero, "skills"))[0], "setStats", 3, 8, 15, 1);

        game.press(-6);
        game.choose("保存");
        assertEquals("保存成功！", game.get(game.canvas, "message"));
        game.press(-6);
        game.choose("主菜单");
        game.waitForState(7, 5);
        assertNull(game.get(game.canvas, "player"));
        // Cleared after saving, so only a real load from the save can bring quest 2 back.
        quests()[0] = 0;

        game.press(-4);
        assertEquals("继续游戏", game.call(game.get(game.canvas, "menu"), "currentText"));
        game.press(-5);
        game.waitForMap(9);
        hero = hero();
        assertEquals(3, game.get(game.canvas, "cellCol"));
        assertEquals(4, game.get(game.canvas, "cellRow"));
        assertEquals(777, game.get(hero, "gold"));
        assertEquals(5, game.get(hero, "level"));
        assertEquals(3, game.get(hero, "exp"));
        // Only the first five slots are compared, the span the test filled.
        assertArrayEquals(slot, java.util.Arrays.copyOf(quests(), 5));
        assertEquals('1' << 16 | 0, ((int[]) game.get(hero, "hotkeys"))[0]);
        assertEquals(101, ((int[][]) game.get(hero, "equipment"))[0][0] >> 16);
        assertEquals(201, ((int[][]) game.get(hero, "inventory"))[2][0] >> 16);
        assertEquals(3, game.get(((Object[]) game.get(hero, "skills"))[0], "level"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        game.newGameInTown();
        game.press(-6);
        game.choose("退出");
        // getCurrentMIDlet is polled for up to 10 seconds until it no longer returns the driver's
        // MIDlet.
        game.waitFor("the MIDlet to end", 10,
                () -> game.call("org.microemu.MIDletBridge", "getCurrentMIDlet") != game.midlet);
        assertNotSame(game.midlet, game.call("org.microemu.MIDletBridge", "getCurrentMIDlet"));
    }

    @Test
    public void townMusicPlaysAndTheSoundItemTurnsItOffAndOn() throws Exception {
        game.newGameInTown();
        // The town music's player is the one held by the first entry of bgms.
        Object player = game.get(((Object[]) game.get(game.canvas, "bgms"))[0], "player");
        assertEquals(400, game.call(player, "getState")); // STARTED
        game.press(-6);
        game.choose("音效开");
        assertEquals(300, game.call(player, "getState")); // PREFETCHED: stopped
        game.press(-6);
        game.choose("音效关");
        assertEquals(400, game.call(player, "getState"));
    }
}
