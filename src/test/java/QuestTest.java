import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class QuestTest {

    private GameDriver game;

    @After
    public void stop() throws Exception {
        game.close();
    }

    private void talkToWangPo() throws Exception {
        game.walk(-3, 1); // 王婆 at (2,2)
        game.choose("交谈");
        game.waitFor("交谈", 5, () -> "交谈".equals(game.panel()));
    }

    @Test
    public void wangPoGivesTheFirstQuestShowsItPaysForItAndOnlySideQuestsAreAbandoned() throws Exception {
        game = new GameDriver();
        game.newGameInTown();
        Object hero = game.get(game.canvas, "player");
        int[] quests = (int[]) game.get("MainGameCanvas", "playerStats");
        game.walk(-1, 1);
        talkToWangPo();
        game.press(1, -5, -5, -5, -5);
        game.waitFor("the quest list", 5, () -> "任务".equals(game.panel()));
        assertEquals(2, quests[0] >> 16);
        String detail = game.get(game.get(game.canvas, "dialog"), "text").toString();
        assertTrue(detail, detail.contains("1级血嫡虫10 只"));
        game.press(-5); // the main quest stays
        assertEquals(2, quests[0] >> 16);
        game.press(-7);
        game.waitFor("the field", 5, () -> game.panel() == null && game.state() == 3);

        quests[1] = 1 << 16; // the ten 血嫡虫 killed
        talkToWangPo();
        assertEquals(400, game.get(hero, "gold"));
        assertTrue((Integer) game.get(hero, "level") > 1); // 300 exp
        assertEquals(1, ((int[]) game.get("MainGameCanvas", "flags"))[1]);
        assertEquals(0, quests[0]);
        game.readDialogue();

        quests[0] = 13 << 16 | 2; // a side quest: two summon stones
        quests[1] = 501 << 16 | 2;
        quests[4] = 1;
        game.press(-7);
        game.choose("任务");
        game.waitFor("任务", 5, () -> "任务".equals(game.panel()));
        game.press(-5);
        assertEquals(0, quests[0]);
        assertEquals(0, quests[1]);
    }
}
