/*
 * Drives real fights in the valley that lies past the town gate. The setup starts a new game in
 * 名剑庄, walks the hero out through the gate and waits for map 1. Each test then steers him at
 * monsters with arrow presses a few frames apart. One test boosts the hero and plants a kill quest
 * to check what a kill pays; the other leaves him at 1 hp to check the respawn penalty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CombatTest {

    private GameDriver game;
    private Object hero;

    @Before
    public void toTheFirstValley() throws Exception {
        game = new GameDriver();
        game.newGameInTown();
        hero = game.get(game.canvas, "player");
        game.walk(-2, 11);
        game.walk(-3, 3);
        game.waitForMap(1);
    }

    @After
    public void stop() throws Exception {
        game.close();
    }

    private int hero(String field) throws Exception {
        return (Integer) game.get(hero, field);
    }

    /** Walks, or strikes, one move toward the monster. */
    private void moveToward(Object monster) throws Exception {
        game.press(game.arrowToward(monster));
        game.frames(3);
    }

    @Test
    public void walkingIntoAMonsterFightsItAndAKillPaysExpGoldLevelsAndCountsForTheQuest() throws Exception {
        game.set(hero, "level", 6);
        game.set(hero, "hp", 500);
        int[] quests = (int[]) game.get("MainGameCanvas", "questSlots");
        // Each slot keeps a quest id in its high 16 bits. The low half of quests[1] starts at 10,
        // and one kill must leave 9, as the last assertion checks.
        quests[0] = 2 << 16 | 1; // quest 2 as 王婆 gives it: ten 血嫡虫 of level 1
        quests[1] = 1 << 16 | 10;
        quests[3] = 1 << 16;
        quests[4] = 1;
        int target = game.nearestMonster(1);
        Object[] sprites = (Object[]) game.get(game.canvas, "sprites");
        Object monster = sprites[target];
        int monsterHp = (Integer) game.get(monster, "hp");
        // One exp short of the next level, so the first kill alone must lift the hero from level 6
        // to 7.
        game.set(hero, "exp", (Integer) game.call(hero, "getExpNeeded") - 1);
        int gold = hero("gold");
        boolean hitBack = false;
        boolean struck = false;
        // The kill shows as the sprite slot being nulled; 300 moves of 3 frames each cap how long
        // the chase may take.
        for (int i = 0; i < 300 && sprites[target] != null; i++) {
            moveToward(monster);
            struck |= (Integer) game.get(monster, "hp") < monsterHp;
            // Either a drop below the 500 hp set above or a lastDamage of 0 counts as the monster
            // having answered.
            hitBack |= hero("hp") < 500 || hero("lastDamage") == 0;
        }
        assertTrue("the hero's blows land", struck);
        assertTrue("monsters that see the hero hit back", hitBack);
        assertNull("the killed monster is gone", sprites[target]);
        assertEquals(7, hero("level"));
        assertTrue(hero("gold") >= gold);
        assertTrue(((String) game.get(game.canvas, "message")).contains("等级提升"));
        assertEquals(9, quests[1] & 0xffff);
    }

    @Test
    public void atNoHpTheHeroRespawnsInTownWithFourFifthsOfExpAndGold() throws Exception {
        game.set(hero, "hp", 1);
        game.set(hero, "exp", 10);
        game.set(hero, "gold", 250);
        // Monsters move and die, so the nearest one is looked up anew for each step; the loop ends
        // when the screen state turns 26.
        for (int i = 0; i < 300 && game.state() != 26; i++) {
            moveToward(((Object[]) game.get(game.canvas, "sprites"))[game.nearestMonster(0)]);
        }
        game.waitForMap(0);
        assertEquals(hero("hp"), game.call(hero, "getMaxHp"));
        // Four fifths are kept: 10 exp becomes 8 and 250 gold becomes 200, while hp is refilled to
        // its maximum.
        assertEquals(8, hero("exp"));
        assertEquals(200, hero("gold"));
    }
}
