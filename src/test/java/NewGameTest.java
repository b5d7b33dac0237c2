/*
 * Plays the mentor's tutorial that opens every new game; the driver's newGame has already walked
 * the scripted path up to his first words. The long test presses, in order, the keys each lesson
 * asks for. It waits for storyStage to climb from 0 to 6 and checks the hotkeys and equipment that
 * each lesson sets. The other tests skip the tutorial with '*', or check that a second game
 * started from the left menu still reaches 王婆's quest.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NewGameTest {

    private GameDriver game;
    private Object hero;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
        game.newGame();
        hero = game.get(game.canvas, "player");
    }

    @After
    public void stop() throws Exception {
        game.close();
    }

    private int stage() throws Exception {
        return (Integer) game.get(game.canvas, "storyStage");
    }

    private String panel() throws Exception {
        Object dialog = game.get(game.canvas, "dialog");
        return dialog == null ? null : (String) game.get(dialog, "screen");
    }

    private void waitForPanel(String screen) throws Exception {
        game.waitFor(screen, 10, () -> screen.equals(panel()) && game.state() == 4);
    }

    @Test
    public void theMentorsTutorialAdvancesOnTheKeysItAsksFor() throws Exception {
        assertEquals(16, game.mapState());
        assertEquals(5, game.get(game.canvas, "stepCounter")); // the scripted walk ran
        game.readDialogue();

        // Down, up, left, right, down, up: the stage must stay 0 until the sixth press, and 7
        // frames between presses let each step finish.
        for (int key : new int[] { -2, -1, -3, -4, -2, -1 }) {
            assertEquals(0, stage());
            game.press(key);
            game.frames(7);
        }
        game.waitFor("the second lesson", 5, () -> stage() == 1 && game.state() == 10);
        game.readDialogue();

        game.press(-5); // not the left soft key: the mentor says so and waits
        game.waitFor("the hint", 5, () -> "交谈".equals(panel()));
        game.readDialogue();
        assertEquals(1, stage());
        game.press(-6);
        game.waitFor("the third lesson", 5, () -> stage() == 2 && game.state() == 10);
        game.readDialogue();
        // The right soft key moves the tutorial on to stage 3.
        game.press(-7);
        game.waitFor("the potion lesson", 5, () -> stage() == 3 && game.state() == 10);
        game.readDialogue();

        waitForPanel("物品");
        game.press(-5);
        game.waitFor("the equipment lesson", 5, () -> stage() == 4 && game.state() == 10);
        assertEquals(0x360001, ((int[]) game.get(hero, "hotkeys"))[5]); // a potion on key 6
        game.readDialogue();

        waitForPanel("物品");
        // Two frames after each key: down and fire three times put on the sword, shirt and shoes,
        // then one more fire.
        game.press(2, -2, -5, -2, -5, -2, -5, -5);
        game.waitFor("the skill lesson", 5, () -> stage() == 5 && game.state() == 10);
        int[][] equipment = (int[][]) game.get(hero, "equipment");
        assertEquals(101, equipment[0][0] >> 16);
        assertEquals(201, equipment[1][0] >> 16);
        assertEquals(301, equipment[2][0] >> 16);
        game.readDialogue();

        waitForPanel("技能");
        // Two fires on the 技能 panel put 雷霆一击 on key 1, as checked below.
        game.press(2, -5, -5);
        game.waitFor("the last words", 5, () -> stage() == 6 && game.state() == 10);
        assertEquals('1' << 16 | 0, ((int[]) game.get(hero, "hotkeys"))[0]); // 雷霆一击 on key 1
        game.readDialogue();

        // One press of -2 leaves the tutorial map and fades to town, arriving at (3,2).
        game.press(-2);
        game.waitForMap(0);
        assertEquals(3, game.get(game.canvas, "cellCol"));
        assertEquals(2, game.get(game.canvas, "cellRow"));
    }

    @Test
    public void aSecondGameThroughTheTutorialStillGetsWangPosQuest() throws Exception {
        // The first game skips the tutorial and goes back to the title through the left menu, so
        // the second game starts in a session that has already run one game.
        game.readDialogue();
        game.press(42);
        game.waitForMap(0);
        game.press(-6);
        game.choose("主菜单");
        game.newGame();
        hero = game.get(game.canvas, "player");
        // Reruns the whole tutorial test on the second game, then walks to 王婆.
        theMentorsTutorialAdvancesOnTheKeysItAsksFor();
        game.walk(-1, 1);
        game.walk(-3, 1); // 王婆 at (2,2)
        game.openPanel("交谈");
        game.readOffer();
        // The quest id sits in the high 16 bits of slot 0.
        assertEquals(2, ((int[]) game.get("MainGameCanvas", "questSlots"))[0] >> 16);
    }

    @Test
    public void starSkipsTheTutorialAndFadesToTown() throws Exception {
        game.readDialogue();
        game.press(42);
        // flags[15] is already set at the '*' press, before the fade to town ends.
        assertEquals(1, ((int[]) game.get("MainGameCanvas", "flags"))[15]);
        game.waitForMap(0);
        // Skipping sets storyStage straight to 7, past the tutorial's last stage, 6.
        assertEquals(7, stage());
        assertEquals(3, game.get(game.canvas, "cellCol"));
        assertEquals(2, game.get(game.canvas, "cellRow"));
    }
}
