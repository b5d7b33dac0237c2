/*
 * Drives a fresh game in each test through GameDriver, which reads fields and calls methods by
 * name and injects key codes, to check the title menu. Setup waits for state 7, the title menu per
 * the setup comment, and teardown closes the game so tests share no state. Confirming with -5
 * opens help or about as state 4, with a dialog whose screen field names the item; -7 returns to
 * state 7 and clears the dialog; confirming quit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TitleMenuTest {

    private GameDriver game;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
        // the opening (state 0) and the logo (state 1) run by themselves into the title menu
        game.waitForState(7, 20);
    }

    @After
    public void stop() throws Exception {
        game.close();
    }

    private Object menu() throws Exception {
        return game.get(game.canvas, "menu");
    }

    @Test
    public void openingAndLogoReachTheTitleMenu() throws Exception {
        Vector<?> items = (Vector<?>) game.get(menu(), "items");
        assertEquals(Arrays.asList("开始游戏", "继续游戏", "帮助", "关于", "退出游戏"), items);
        assertEquals("开始游戏", game.call(menu(), "currentText"));
    }

    @Test
    public void helpAndAboutOpenTheirPanelsAndTheSoftKeyBringsTheTitleBack() throws Exception {
        game.press(2, -4, -4); // right twice: 帮助
        assertEquals("帮助", game.call(menu(), "currentText"));
        game.press(-5);
        game.waitForState(4, 5);
        assertEquals("帮助", game.get(game.get(game.canvas, "dialog"), "screen"));
        game.press(-7);
        game.waitForState(7, 5);
        assertNull(game.get(game.canvas, "dialog"));

        game.press(2, -4, -4, -4); // 关于
        assertEquals("关于", game.call(menu(), "currentText"));
        game.press(-5);
        game.waitForState(4, 5);
        assertEquals("关于", game.get(game.get(game.canvas, "dialog"), "screen"));
        game.press(-7);
        game.waitForState(7, 5);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        game.press(2, -3); // left wraps round to 退出游戏
        assertEquals("退出游戏", game.call(menu(), "currentText"));
        game.press(-5);
        // Polls up to the given limit until the bridge reports a MIDlet other than the one this
        // driver started. The next lines re-check that and require the canvas's gameThread field
        // to be cleared.
        game.waitFor("the MIDlet to end", 10,
                () -> game.call("org.microemu.MIDletBridge", "getCurrentMIDlet") != game.midlet);
        assertNotSame(game.midlet, game.call("org.microemu.MIDletBridge", "getCurrentMIDlet"));
        assertNull(game.get(game.canvas, "gameThread"));
    }
}
