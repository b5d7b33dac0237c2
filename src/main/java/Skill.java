/*
 * Wraps an audio Player for a bundled resource, or holds one skill's stats and item helpers,
 * depending on which constructor is used. The filename constructor realizes, prefetches and gets
 * volume control, and startPlayer, stopPlayer and release act on that Player. The int constructor
 * sets base stats, and levelUp checks getRequiredLevel and getSkillPointCost, deducts points, then
 * calls setStats to recompute damage or chance. Item methods decode numeric ids by range: 1–100
 * potions, 101–200 weapons, 201–300 vests, 301–400 shoes, 401–500 gems, above 500 materials.
 * Within an equipment range, each block of five ids is one base item and the remainder is its
 * upgrade count.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Skill implements PlayerListener{
	public int type;
	public int level = 0;
	public int maxLevel;
	public int baseRequiredLevel;
	public int damage = 0;
	public int radius = 0;
	public int poisonTime = 0;
	public int energyCost;
	public int chance = 0;
	public int delay = 0;
	public VolumeControl volumeControl;
	public int volume;
	public int loop = 0, counter = 0;
	public Player player;
	public boolean loaded = false;
	
	public Skill(String filename, String type)
	{
		// If creation fails, the object survives with player null, so startPlayer and stopPlayer
		// then do nothing. On IOException player is simply nulled; on MediaException release()
		// first closes whatever was built.
		try {
			volume = 100;
			player = Manager.createPlayer(this.getClass().getResourceAsStream(filename), type);

			player.realize();
			player.addPlayerListener(this);
			player.prefetch();
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			
			System.gc();
		} catch (IOException ex) {
			ex.printStackTrace();
			player = null;
			System.gc();
		} catch (MediaException ex) {
			ex.printStackTrace();
			release();
			System.gc();
		}
	}
	
	/**
	 * Steps down one state at a time: stop if started, deallocate if prefetched, close unless
	 * already closed. A MediaException is swallowed and player is nulled either way.
	 */
	public void release() {
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED)
					player.stop();
				if (player.getState() == Player.PREFETCHED)
					player.deallocate();
				if (player.getState() != Player.CLOSED)
					player.close();
			}
		} catch (MediaException ex) {
		}
		player = null;
		System.gc();
	}

	public Skill(int type)
	{
		this.type = type;
		// setStats runs first and sets damage from its level formula, then the assignments below
		// override it. For type 1, setStats(1,…) gives 20, but damage stays 10 until the first
		// levelUp recomputes it.
		switch (type) {
		case 1: //"雷霆一击"
			setStats(1,8,15,1);
			damage = 10;
			break;
		case 2: //"地狱毒咒"
			setStats(0,5,22,4);
			damage = 8;
			break;
		case 3: //"毁灭风暴"
			setStats(0,6,20,6);
			damage = 10;
			radius = 48;
			break;
		case 4: //"唤灵"
			setStats(0,5,1,1);
			break;
		case 5: //"魔幻烈焰"
			setStats(0,5,18,5);
			damage = 15;
			break;
		case 6: //"冰封极光"
			setStats(0,5,18,5);
			damage = 15;
			break;
		case 7: //"天使祝福"
			setStats(0,5,0,10);
			break;
		default:
			break;
		}

	}

	/**
	 * Type 4 and unknown types leave damage and chance untouched. Type 7 at level 3 gets chance
	 * 2*3+1=7.
	 */
	public void setStats(int level, int max_level, int energy_cost, int base_required_level)
	{
		this.level = level;
		this.maxLevel = max_level;
		this.energyCost = energy_cost;
		this.baseRequiredLevel = base_required_level;
		switch (type) {
		case 1:
			damage = 20 * level;
			break;
		case 2:
			poisonTime = 60;
			damage = 8 * level;
			break;
		case 3:
			damage = 15 * level;
			break;
		case 5:
			damage = level * 15;
			break;
		case 6:
			damage = level * 15;
			break;
		case 7:
			chance = 2 * level + 1;
			break;
		default:
			break;
		}
	}

	public boolean levelUp(Monster hero)
	{
		// Required level and cost are read before level++, so they reflect the current level. For
		// example, type 3 at level 0 needs hero level 6 and 8 points.
		if( (hero.level >= this.getRequiredLevel()) &&
			(hero.skillPoints >= this.getSkillPointCost()) &&
		    (this.level < this.maxLevel) ) {
			hero.skillPoints -= this.getSkillPointCost();
			level++;
			this.setStats(level,maxLevel,energyCost,baseRequiredLevel);
			return true;
		}
		return false;
	}
	
	public String getSkillName() {
		switch (type) {
		case 1:
			return "雷霆一击";
		case 2:
			return "地狱毒咒";
		case 3:
			return "毁灭风暴";
		case 4:
			return "唤灵";
		case 5:
			return "魔幻烈焰";
		case 6:
			return "冰封极光";
		case 7:
			return "天使祝福";
		default:
			return null;
		}
	}
	
	
	/**
	 * At or above maxLevel the formula uses one level less; for type 3 at level 6 of 6 with
	 * baseRequiredLevel 6 this gives 5*8+6=46. Level 0 returns baseRequiredLevel alone.
	 */
	public int getRequiredLevel() {
		// -1 remains for an unknown type, or when level exceeds maxLevel.
		int ret = -1;
		int level_helper = this.level;
		if (this.level >= this.maxLevel)
			level_helper --;
		if (this.level == 0)
			ret = this.baseRequiredLevel;
		else if (this.level <= this.maxLevel)
		switch (type) {
		case 1:
			ret = level_helper * 6 + this.baseRequiredLevel;
			break;
		case 2:
			ret = level_helper * 6 + this.baseRequiredLevel;
			break;
		case 3:
			ret = level_helper * 8 + this.baseRequiredLevel;
			break;
		case 4:
			ret = level_helper * 10 + this.baseRequiredLevel;
			break;
		case 5:
			ret = level_helper * 5 + this.baseRequiredLevel;
			break;
		case 6:
			ret = level_helper * 5 + this.baseRequiredLevel;
			break;
		case 7:
			ret = level_helper * 10 + this.baseRequiredLevel;
			break;
		default:
			break;
		}
		return ret;
	}
	
	public int getSkillPointCost() {
		int ret = 1;
		
		switch (type) {
		case 1:
			// Type 1 adds one extra point per six levels; at level 6 the cost is 4+12+1=17.
			ret = 4 + level * 2 + (level/6);
			break;
		case 2:
			ret = 5 + level * 5;
			break;
		case 3:
			ret = 8 + level * 2;
			break;
		case 4:
			ret = 0;
			break;
		case 5:
			ret = 7 + level * 3;
			break;
		case 6:
			ret = 7 + level * 3;
			break;
		case 7:
			ret = 9 + level * 6;
			break;
		default:
			break;
		}
		return ret;
	}

	public int getCostShare(int item) {
		// Integer division truncates, so a cost of 50 gives 16.
		return getCost(item) / 3;
	}

	public String getItemName(int item) {
		String item_name = "";
		if (item > 500) {
			String material_name [] = { "召唤石", "技能石", 
					"魔幻水晶", "牛角", "闽丹", "灵翼蛇皮", "血猩皮","神圣之石"
					};
			item_name = material_name[item - 501];
		}
		else if (item > 400) {
			String gem_name [] =    {		"魔幻石", "圣火珠", "圣冰珠",
					"抗火珠", "抗冰珠","圣电石","圣光石","生命石","怒气石"	};
			item_name = gem_name[item - 401];
		}
		else if (item > 300) {
			String shoes_name[] = {"布鞋", "皮靴", "蜥蜴靴", "犀牛靴", "黑金靴","帝王靴","无痕靴","星月靴","传说靴","神兽靴"};
			// Five consecutive ids share one name; 306 gives index 1.
			item_name = shoes_name[(item - 301)/5];
		}
		else if (item > 200) {
			String vest_name[] = {"布衫", "皮衣", "蜥蜴甲", "犀牛甲", "黑金甲","帝王凯","无痕甲","星月甲","传说甲","神兽凯",};
			item_name = vest_name [ (item - 201)/5];
		}
		else if (item > 100) {
			String weapon [] = {"木剑", "铁剑", "青铜剑", "名剑", "断肠剑", "帝王剑", "无痕剑", "星月剑", "传说剑",  "神兽剑"};
			item_name = weapon[ (item - 101)/5];
		}
		else if (item > 0) {
			String potion_name[] = {"小","中","大","超大","巨型"};
			item_name = potion_name[item - 1] + "药水";
		}
		// equipment upgrade level is shown as "+n"
		if ((item > 100) &&
			(item <= 400)) {
			// 108 gives (8-1)%5=2 and shows "+2"; 101 gives 0 and adds nothing. Gems and potions
			// are excluded by the range check.
			int upgrade = (item % 100 - 1) % 5;
			if (upgrade > 0 )
				item_name +="+"+String.valueOf(upgrade);
		}
					
		return item_name;
	}

	public int getCost(int item) {
		int ret = 0;
		if (item > 400) {
			ret = 30;
		}
		else if (item > 300) {
			// 305 gives 5*7*3=105.
			ret = (item - 300) * 7 * 3;
		}
		else if (item > 200) {
			ret = (item - 200) * 7 * 3;
		}
		else if (item > 100) {
			ret = (item - 100) * 6 * 3;
		}
		else if (item > 0) {
			int tier = item - 1;
			// Potion tiers grow as a triangular series; item 3 gives tier 2 and 12+(12+24)*2/2=48,
			// while item 1 gives 12.
			ret = 12 + (12 + tier * 12) * tier / 2;
		}
		return ret;
	}

	// each byte of stats[1] holds one bonus value
	public String getBonusDescription(int[] stats) {
		String desc = "";
		String bonus_name[] = {"躲避率:", "致命一击:", "增加生命:", "怒气回复:"};
		if ((stats[1] & 0xff) != 0)
			desc += bonus_name[0] + (stats[1] & 0xff) + "%\n";
		if ((stats[1] >> 8 & 0xff) != 0)
			desc += bonus_name[1] + (stats[1] >> 8 & 0xff) + "%\n";
		// The third byte is shown doubled, so a byte of 3 reads as 6%. The fourth byte is shown
		// without a percent sign.
		if ((stats[1] >> 16 & 0xff) != 0)
			desc += bonus_name[2] + ((stats[1] >> 16 & 0xff) * 2) + "%\n";
		if ((stats[1] >> 24 & 0xff) != 0)
			desc += bonus_name[3] + (stats[1] >> 24 & 0xff) + "\n";
		return desc;
	}

	public int getDefense(int item) {
		int ret;
		// Any id below 300 uses the vest rate of 3 per step, others the shoe rate of 2; 205 gives
		// 15 and 305 gives 10.
		if (item < 300)
			ret = (item -200) * 3;
		else
			ret = (item -300) * 2;
		return ret;
	}
	
	public int getMinAttack(int item) {
		// Weapon 106 gives attack 8–16; maximum is always twice minimum.
		return item - 100 + 2;
	}

	public int getMaxAttack(int item) {
		return 2 * (item - 100 + 2);
	}

	public int getHealPerTick(int item) {
		// Integer division; item 1 gives 5 and item 2 gives 8.
		return (5 + item * 10)/3;
	}

	public int getLevelRequirement(int item) {
		// The requirement rises by 5 per block of five ids; 101–105 need level 1 and 106 needs 6.
		return 1 + ((item%100 - 1)/5) * 5;
	}

	public String getItemDescription(int item) {
		String desc = "";
		if (item > 500) {
			String description [] = {"召唤怪物的神石",
					"拿回给王婆可以学习召唤技能",
					"通往神圣大地的钥匙","长老需要的药材", "长老需要的药材",
					"灵翼蛇的皮", "血猩人的皮",
					"拿回给水晶部落导师可以提炼出神圣之剑"};	
			desc = description [item - 501];
		}
		else if (item > 400) {
			String description [] = { "升级武器、装备等级",
					"提升武器的火攻击",
					"提升武器的冰攻击",
					"提升防具的抗火防御",
					"提升防具的抗冰防御",
					"提高闪避机率1%",
					"提高致命一击机率1%",
					"增加生命值2%",
					"增加怒气回复值1"
			};
			desc = description[item - 401];
		}
		else if (item > 300) {
			String description[] = {"布制鞋，防御力低，胜在轻便",
					"皮制鞋，穿着舒适，轻微减少伤害",
					"蜥蜴皮做的靴，防御力加强",
					"犀牛皮做的靴，韧性强",
					"由黑金铸造，防御力大大提升",
					"帝王之靴，有上百年历史",
					"来历不明，轻便但防御高",
					"吸收了日月精华，产生于大自然的靴",
					"传说中的神靴，凝聚了大地灵气",
					"前魔幻大陆守护者的靴，蕴藏神圣力量"};
			desc = description [(item - 301)/5];
			desc += "\n  防御: " + getDefense(item);
			desc += "\n  需要等级: " + getLevelRequirement(item);
		}
		else if (item > 200) {
			String description[] = {"布制衣服，防御力低，胜在轻便",
					"皮制衣服，穿着舒适，轻微减少伤害",
					"蜥蜴皮做的铠甲，防御力加强",
					"犀牛皮做的铠甲，韧性强",
					"由黑金铸造，防御力大大提升",
					"帝王之凯，有上百年历史",
					"来历不明，坚硬无比",
					"吸收了日月精华，产生于大自然的铠甲",
					"传说中的神甲，凝聚了大地灵气",
					"前魔幻大陆守护者的铠甲，蕴藏神圣力量"};
			
			desc =  description [(item - 201)/5];
			desc += "\n  防御: " + getDefense(item);
			desc += "\n  需要等级: " + getLevelRequirement(item);
		}
		else if (item > 100){		
			String description[] = {"训练用的剑，攻击力弱，但灵活",
					"魔幻大陆上最普及的初级武器",
					"由青铜铸造，体形较笨重",
					"名剑庄的绝世宝剑，锋利无比",
					"断肠破肚，削铁如泥",
					"帝王之剑，有上百年历史",
					"杀人于无形，攻击力强大",
					"吸收了日月精华，产生于大自然的剑",
					"传说中的神剑，凝聚了大地灵气",
					"前魔幻大陆守护者的武器，蕴藏神圣力量"};
			
			desc = description[ (item - 101)/5];
			desc += "\n攻击: " + getMinAttack(item) +"-"+ getMaxAttack(item);
			desc += "\n  需要等级: " + getLevelRequirement(item);
		}
		
		
		// Potions are handled after the chain, since no branch above matches ids 1–100.
		if (item > 0 && item <= 100) {
			String description [] = {"15秒内恢复75点生命","15秒内恢复125点生命","15秒内恢复175点生命",
					"15秒内恢复225点生命","15秒内恢复275点生命"};
			desc = description [item - 1];
		}

		// The upgrade-count line is appended for weapons and vests (101–300) only; shoes show no
		// count here.
		if (item > 100 && item <= 300) {
			int tmp = (item % 100 - 1) % 5;
			if (tmp > 0 )
				desc +="  \n经过 "+String.valueOf(tmp)+" 次强化";
		}

		if (item < 400 && item > 500)
			desc += "\n";
					
		return desc;
	}

	public String getSkillDescription() {
		String strName;
		
		strName="";
		int percent=0;
		int duration = 1;
		percent = chance;
		switch (type) {
		case 1:
			strName = "使攻击附加 " + damage + " 点伤害";
			break;
		case 2:
			strName = "每秒内造成 " + damage + "点 持续伤害,持续6秒";
			break;
		case 3:
			strName = "对周围敌人造成 " + damage + "点 伤害.";
			break;
		case 4:
			// Level 0 is displayed as 1, so the summon line reads 10 before learning.
			duration = (level == 0) ? 1 : level;
			strName = "可召唤"+ (duration * 10) +"级以下怪物\n不能通过技能点提升等级";
			break;
		case 5:
			duration = (level == 0) ? 1 : level;
			strName = "造成"+ damage + "点伤害，对冰系怪物伤害+" + (duration * 20) + "点";
			break;
		case 6:
			duration = (level == 0) ? 1 : level;
			strName = "5造成"+ damage + "点伤害，对火系怪物伤害+" + (duration * 20) + "点";
			break;
		case 7:
			// A zero chance is displayed as 5.
			duration = (percent == 0) ? 5 : percent;
			strName = "增加"+ duration + "％掉宝机率";
			break;
		default:
			break;
		}
		

		// The next-level requirement is appended only while level is below maxLevel.
		strName += (level < maxLevel) ? " 学习下级技能需要 "+ this.getRequiredLevel() +" 级," + getSkillPointCost() + "技能点" : "";
		strName += "\n";
		return strName;
	}
	
	public void stopPlayer() {
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED)
					player.stop();
			}
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

	public void startPlayer() {
		try {
			if (player != null) {
				// Calls start from any state except STARTED; any exception is printed rather than
				// thrown.
				if (player.getState() == Player.PREFETCHED)
					player.start();
				else if (player.getState() != Player.STARTED)
					player.start();
			}
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Player events are ignored.
	 */
	public void playerUpdate(Player player, String event, Object eventData){
	}
}
