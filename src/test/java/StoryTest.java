/*
 * Drives story events that hang on the static flags and quest slots of MainGameCanvas. Each test
 * sets those directly, then enters the map through the driver's enterMap. The helpers find sprites
 * by kind, count summon stones in the inventory and talk to whoever stands one cell away. The
 * tests cover taming a monster with 唤灵 and its fights as an ally, the elder's unmasking, the boss
 * whose death ends the story, and the dragon that leaves once quest 11 is taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StoryTest {

    private GameDriver game;
    private Object hero;
    private int[] flags;
    private int[] quests;

    @Before
    public void inTown() throws Exception {
        game = new GameDriver();
        game.newGameInTown();
        hero = game.get(game.canvas, "player");
        flags = (int[]) game.get("MainGameCanvas", "flags");
        quests = (int[]) game.get("MainGameCanvas", "questSlots");
    }

    @After
    public void stop() throws Exception {
        game.close();
    }

    private int get(Object sprite, String field) throws Exception {
        return (Integer) game.get(sprite, field);
    }

    /** Index of the first sprite of the kind, or -1. */
    private int find(int kind) throws Exception {
        Object[] sprites = (Object[]) game.get(game.canvas, "sprites");
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && get(sprites[i], "spriteKind") == kind) {
                return i;
            }
        }
        return -1;
    }

    private int stones() throws Exception {
        for (int[] row : (int[][]) game.get(hero, "inventory")) {
            // Item id in the high 16 bits, count in the low 16; 501 is the summon stone that the
            // taming test hands out.
            if (row[0] >> 16 == 501) {
                return row[0] & 0xffff;
            }
        }
        return 0;
    }

    private void talk(int dir) throws Exception {
        game.walk(dir, 1);
        game.openPanel("交谈");
    }

    /** Pages an offered quest through to the quest list, and closes it. */
    private void acceptQuest() throws Exception {
        game.readOffer();
        game.closePanel();
    }

    @Test
    public void aSummonStoneTamesAWeakenedMonsterThatThenFightsOthers() throws Exception {
        flags[1] = 1; // quest 2 done: the mentor offers quest 3
        game.walk(-2, 2);
        talk(-3); // 导师 at (2,5)
        acceptQuest();
        game.call(hero, "addItem", (Object) new int[] { 502 << 16 | 1, 0 }); // the skill stone
        talk(-3);
        game.readDialogue();
        Object taming = ((Object[]) game.get(hero, "skills"))[3];
        assertEquals(1, game.get(taming, "level")); // 唤灵 learnt, a summon stone given
        game.press(-7);
        game.openPanel("技能");
        // Down three times to the fourth skill row, 唤灵, which is skills[3], then fire.
        game.press(1, -2, -2, -2, -5); // 唤灵 onto key 1
        game.closePanel();

        // Straight into the valley at cell (19,4).
        game.enterMap(1, 19, 4, -3);
        game.set(hero, "level", 6);
        game.set(hero, "hp", 500);
        Object[] sprites = (Object[]) game.get(game.canvas, "sprites");
        int tamed = -1;
        // Up to 300 steps, until a cast turns some monster into an ally.
        for (int t = 0; t < 300 && tamed < 0; t++) {
            int index = game.nearestMonster(0);
            Object monster = sprites[index];
            if (game.facesNextTo(monster)) {
                int kind = get(monster, "spriteKind");
                if (stones() == 0) { // a monster that lunged meanwhile is missed, its stone spent
                    game.call(hero, "addItem", (Object) new int[] { 501 << 16 | 1, 0 });
                }
                // At 1 hp the monster counts as weakened enough for the stone.
                game.set(monster, "hp", 1); // weakened
                game.set(hero, "energy", 100);
                game.press('1');
                game.waitFor("the cast", 5, () -> get(hero, "mode") == 0);
                assertEquals(0, stones());
                // A tamed monster's kind becomes its old kind plus 100, and its index becomes
                // allyIndex.
                if (get(monster, "spriteKind") == kind + 100) {
                    tamed = index;
                    assertEquals(index, game.get("MainGameCanvas", "allyIndex"));
                }
            } else {
                game.press(game.arrowToward(monster));
                game.frames(3);
            }
        }
        Object ally = sprites[tamed];
        // 1000 hp so that the ally survives the fights that follow.
        game.set(ally, "hp", 1000);
        Object map = game.get(game.canvas, "map");
        // Holds while the ally is in mode 1 and the tile named by getTargetX and getTargetY ahead
        // of it holds a non-negative value other than allyIndex, read as another sprite's index.
        GameDriver.Check allyStrikes = () -> {
            if (get(ally, "mode") != 1) {
                return false;
            }
            int dir = get(ally, "moveDir");
            byte front = (Byte) game.call(map, "tileAt", game.call(ally, "getTargetX", dir, 4, true),
                    game.call(ally, "getTargetY", dir, 4, true), true);
            return front >= 0 && front != (Integer) game.get("MainGameCanvas", "allyIndex");
        };
        // the hero goes after a wild monster, and the ally joins the fight
        boolean struck = false;
        for (int t = 0; t < 300 && !(struck = allyStrikes.holds()); t++) {
            int other = game.nearestMonster(2);
            // Chases the nearest kind-2 monster, or the nearest kind-1 one when none of kind 2 is
            // left.
            game.press(game.arrowToward(sprites[other >= 0 ? other : game.nearestMonster(1)]));
            game.frames(3);
        }
        assertTrue("the ally strikes a monster", struck);

        // a monster poisoned by 地狱毒咒 (bit 0) strikes the ally, which has no skills of its own
        Object monster = sprites[find(1)];
        game.set(monster, "stateBits", 1);
        // attackTarget returns the damage it dealt, which must match what the ally records as
        // lastDamage.
        int damage = (Integer) game.call(monster, "attackTarget", ally);
        assertEquals(damage, get(ally, "lastDamage"));
    }

    @Test
    public void theElderUnmasksHimselfWhenQuestSevenIsDoneAndIsGone() throws Exception {
        flags[4] = 1; // quests 5 and 6 done, quest 7 taken from 王婆
        flags[5] = 1;
        int[] slot = { 7 << 16 | 3, 1, 2, 0, 1 };
        System.arraycopy(slot, 0, quests, 0, 5);
        game.enterMap(12, 14, 1, -3); // 战神村
        game.walk(-3, 11);
        // The elder's index is taken before his kind changes.
        int elder = find(57);
        talk(-2); // the elder at (2,2)
        game.readDialogue();
        // The talk sets flags[6], the flag the boss test uses to make the boss appear.
        assertEquals(1, flags[6]);
        Object sprite = ((Object[]) game.get(game.canvas, "sprites"))[elder];
        // Unmasked, the elder's kind becomes 67 and his image switches to spriteImages[12].
        assertEquals(67, get(sprite, "spriteKind"));
        assertSame(((Object[]) game.get(game.canvas, "spriteImages"))[12], game.get(sprite, "content"));
        game.waitFor("the unmasking", 5, () -> "交谈".equals(game.panel()));
        String[] unmasking = ((String[][]) game.get(game.get(game.canvas, "dialog"), "dialogues"))[5];
        for (int line = 2; line <= 3; line++) {
            String words = unmasking[line].substring(0, 12);
            game.waitFor("the elder's words", 5, () -> "交谈".equals(game.panel())
                    && game.get(game.get(game.canvas, "dialog"), "text").toString().startsWith(words));
            game.press(-5);
        }
        // The sprite slot is nulled once the unmasking ends, and the map tile at (48,71) changes
        // with it.
        game.waitFor("the elder to go", 5, () -> ((Object[]) game.get(game.canvas, "sprites"))[elder] == null);
        assertEquals((byte) -10, game.call(game.get(game.canvas, "map"), "tileAt", 48, 71, true));
        game.readDialogue();
    }

    @Test
    public void theBossAppearsOnceTheElderIsUnmaskedAndItsDeathEndsTheStory() throws Exception {
        game.enterMap(11, 14, 0, -2); // 鬼煞地狱
        // Without flags[6], no kind-13 sprite is on the map.
        assertEquals(-1, find(13));
        flags[6] = 1;
        game.set(hero, "level", 99);
        game.set(hero, "hp", 5000);
        // Re-entering with the flag set loads the boss; level 99 and 5000 hp keep the hero alive.
        game.enterMap(11, 3, 2, -3); // facing the boss at (2,2)
        int boss = find(13);
        assertTrue(boss >= 0);
        game.set(((Object[]) game.get(game.canvas, "sprites"))[boss], "hp", 1);
        // Up to 50 presses of -3, toward the boss, until the 结束 panel shows.
        for (int i = 0; i < 50 && !"结束".equals(game.panel()); i++) {
            game.press(-3);
            game.frames(3);
        }
        assertEquals("结束", game.panel());
        // The end of the story takes the game back to the title menu within 60 seconds and drops
        // the hero.
        game.waitForState(7, 60);
        assertNull(game.get(game.canvas, "player"));
    }

    @Test
    public void theDragonIsGoneOnceQuestElevenIsTakenOrFlagTenIsSet() throws Exception {
        game.set(hero, "level", 99);
        game.set(hero, "hp", 5000);
        game.enterMap(10, 4, 18, -2); // 鬼冢谷, above the dragon at (4,20)
        int dragon = find(59);
        assertTrue(dragon >= 0);
        flags[5] = 1; // quests 6, 9 and 10 done: the dragon offers quest 11
        flags[8] = 1;
        flags[9] = 1;
        talk(-2);
        acceptQuest();
        assertEquals(11, quests[0] >> 16);
        // Taking quest 11 removes the dragon from the sprites at once.
        assertNull(((Object[]) game.get(game.canvas, "sprites"))[dragon]);

        quests[0] = 0;
        // With the quest slot cleared, the dragon is back on re-entry.
        game.enterMap(10, 4, 18, -2);
        assertTrue(find(59) >= 0);
        flags[10] = 1;
        // flags[10] alone also keeps the dragon away.
        game.enterMap(10, 4, 18, -2);
        assertEquals(-1, find(59));
    }
}
