/*
 * Checks the panels the hero opens in 名剑庄: the skill, item and status panels from the right soft
 * key menu, the mentor's teaching panel, and the merchant's buy, sell and teleport panels. Each
 * test starts from a fresh new game in town and reads or sets the hero's fields through the
 * driver's reflection calls, pressing keys as the phone would. The skill test also walks to the
 * valley and casts on a monster there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PanelsTest {

    private GameDriver game;
    private Object hero;

    @Before
    public void inTown() throws Exception {
        game = new GameDriver();
        game.newGameInTown(); // 名剑庄, the hero at (3,3)
        hero = game.get(game.canvas, "player");
    }

    @After
    public void stop() throws Exception {
        game.close();
    }

    private int hero(String field) throws Exception {
        return (Integer) game.get(hero, field);
    }

    private int[][] inventory() throws Exception {
        return (int[][]) game.get(hero, "inventory");
    }

    private Object skill(int index) throws Exception {
        return ((Object[]) game.get(hero, "skills"))[index];
    }

    private void openPanel(String item) throws Exception {
        // The right soft key opens the menu that the driver's openPanel then picks from.
        game.press(-7);
        game.openPanel(item);
    }

    @Test
    public void aSkillBoundToAKeyCastsInTheFieldAndSpendsEnergy() throws Exception {
        openPanel("技能");
        game.press(-5); // 雷霆一击 (row 0) onto key 1 (slot 0)
        assertEquals('1' << 16 | 0, ((int[]) game.get(hero, "hotkeys"))[0]);
        game.closePanel();

        game.walk(-2, 11);
        game.walk(-3, 3);
        game.waitForMap(1);
        game.set(hero, "level", 6); // no monster of the valley dodges a level-6 hero
        game.set(hero, "hp", 500);
        Object[] sprites = (Object[]) game.get(game.canvas, "sprites");
        for (int i = 0; i < 300; i++) {
            // Looked up anew on each pass, since monsters move and die; facesNextTo demands one
            // cell away, facing it, at rest.
            Object monster = sprites[game.nearestMonster(0)];
            if (game.facesNextTo(monster)) {
                // Energy is refilled before each cast, so the 15-point cost can always be paid.
                game.set(hero, "energy", 100);
                int hp = (Integer) game.get(monster, "hp");
                game.press('1');
                assertEquals(3, hero("mode")); // the skill's animation: mode 2 + type 1
                game.waitFor("the cast", 5, () -> hero("mode") == 0);
                // 15 spent, a few won back by the blow; idling alone takes 2 a second
                assertTrue("the energy is spent", hero("energy") < 95);
                // 雷霆一击 adds 10 to the blow: 11 or more, where a plain blow does 7 at most; a
                // monster that lunged meanwhile is missed, so the hero casts again
                if (hp - (Integer) game.get(monster, "hp") >= 11) {
                    return;
                }
            }
            // Otherwise one step or turn toward the monster, 3 frames apart.
            game.press(game.arrowToward(monster));
            game.frames(3);
        }
        throw new AssertionError("the skill never landed");
    }

    @Test
    public void theMentorTeachesOnlyWhenLevelAndSkillPointsAllow() throws Exception {
        game.walk(-2, 2);
        game.walk(-3, 1); // 导师 at (2,5)
        game.openPanel("学习");
        game.press(-5); // level 1 and no points: refused
        assertEquals(1, game.get(skill(0), "level"));
        game.set(hero, "level", 7);
        game.set(hero, "skillPoints", 10);
        game.press(-5);
        assertEquals(2, game.get(skill(0), "level"));
        assertEquals(4, hero("skillPoints")); // the price of level 1: 6 points
        game.set(hero, "skillPoints", 0);
        game.press(-5);
        // With no points left the skill stays at level 2.
        assertEquals(2, game.get(skill(0), "level"));
    }

    @Test
    public void equippingFillsTheEquipmentThePotionOnSixHealsAndStatusShowsTheStats() throws Exception {
        openPanel("物品");
        game.press(-5); // the potions (row 0) onto key 6
        // Down and fire three times, one frame apart, each fire putting on the item under the
        // highlight.
        game.press(1, -2, -5, -2, -5, -2, -5); // sword, shirt, shoes
        int[][] equipment = (int[][]) game.get(hero, "equipment");
        assertEquals(101, equipment[0][0] >> 16);
        assertEquals(201, equipment[1][0] >> 16);
        assertEquals(301, equipment[2][0] >> 16);
        // Row 0 still holds the potions, and row 1 is emptied once its item is worn.
        assertEquals(1, inventory()[0][0] >> 16);
        assertEquals(0, inventory()[1][0]);
        game.closePanel();

        game.set(hero, "hp", 10);
        // Key 6 drinks one potion: the count in the low 16 bits goes from 10 to 9.
        game.press('6');
        assertEquals(9, inventory()[0][0] & 0xffff);
        // 2.5 seconds for the healing over time to show.
        game.frames(25);
        assertTrue("the potion heals over time", hero("hp") > 10);

        openPanel("状态");
        game.frames(2);
        int text = 0;
        // Counts pure green pixels in a 112 by 60 block of the status panel; more than 50 of those
        // 6720 pixels means text was drawn.
        for (int y = 60; y < 120; y++) {
            for (int x = 8; x < 120; x++) {
                text += game.pixel(x, y) == 0x00ff00 ? 1 : 0;
            }
        }
        assertTrue("the stats are written", text > 50);
    }

    @Test
    public void buyTakesThePriceSellGivesAThird() throws Exception {
        game.toMerchant("买");
        Object panel = game.get(game.canvas, "dialog");
        game.press(-5); // row 0: 小药水, 12 gold
        // 300 starting gold less the 12-gold price, and the potions go from 10 to 11.
        assertEquals(288, hero("gold"));
        assertEquals(11, inventory()[0][0] & 0xffff);
        game.set(hero, "gold", 5);
        game.press(-5);
        // With 5 gold the 12-gold potion is refused, and neither the gold nor the count changes.
        assertEquals(4, game.get(panel, "messageCode")); // 金钱不足
        assertEquals(11, inventory()[0][0] & 0xffff);
        assertEquals(5, hero("gold"));
        game.closePanel();

        game.walk(-4, 1);
        game.openPanel("卖");
        game.press(1, -2, -5); // the wooden sword, 18 gold
        // A third of 18 is 6, so gold goes from 5 to 11.
        assertEquals(11, hero("gold"));
        // The shirt moves up into the sword's row once the sword is sold.
        assertEquals(201, inventory()[1][0] >> 16);
    }

    @Test
    public void teleportTakesLevelTimesTenGoldToTheSelectedTown() throws Exception {
        int[] mapFlags = (int[]) game.get("MapLayer", "mapFlags");
        mapFlags[2] |= 1; // 水晶部落 has been visited
        game.toMerchant("传送");
        game.press(1, -4, -4); // the 水晶部落 tab
        game.press(-5);
        game.waitForMap(9);
        assertEquals(3, game.get(game.canvas, "cellCol"));
        assertEquals(4, game.get(game.canvas, "cellRow"));
        // Level 1 times 10 is 10 gold, so 300 becomes 290.
        assertEquals(290, hero("gold"));
    }
}
