/*
 * Follows 王婆's first quest from offer to reward, then checks the quest list's abandon key on a
 * planted side quest. The test builds its own driver, so there is no @Before.
 */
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
        game.openPanel("交谈");
    }

    @Test
    public void wangPoGivesTheFirstQuestShowsItPaysForItAndOnlySideQuestsAreAbandoned() throws Exception {
        game = new GameDriver();
        game.newGameInTown();
        Object hero = game.get(game.canvas, "player");
        int[] quests = (int[]) game.get("MainGameCanvas", "questSlots");
        game.walk(-1, 1);
        talkToWangPo();
        game.readOffer();
        assertEquals(2, quests[0] >> 16);
        String detail = game.get(game.get(game.canvas, "dialog"), "text").toString();
        assertTrue(detail, detail.contains("1级血嫡虫10 只"));
        game.press(-5); // the main quest stays
        assertEquals(2, quests[0] >> 16);
        game.closePanel();

        // A remaining count of zero in the low half marks the kills as done, so the next talk
        // pays.
        quests[1] = 1 << 16; // the ten 血嫡虫 killed
        talkToWangPo();
        // The reward is 100 gold on top of the 300 the hero starts with, plus 300 exp.
        assertEquals(400, game.get(hero, "gold"));
        assertTrue((Integer) game.get(hero, "level") > 1); // 300 exp
        assertEquals(1, ((int[]) game.get("MainGameCanvas", "flags"))[1]);
        assertEquals(0, quests[0]);
        game.readDialogue();

        quests[0] = 13 << 16 | 2; // a side quest: two summon stones
        quests[1] = 501 << 16 | 2;
        quests[4] = 1;
        game.press(-7);
        game.openPanel("任务");
        // Fire on the 任务 list abandons the side quest and clears both of its slots, unlike the
        // main quest earlier.
        game.press(-5);
        assertEquals(0, quests[0]);
        assertEquals(0, quests[1]);
    }
}
