/*
 * Runs the full-screen in-game panel: the dialogue box, status, skills, item and shop lists,
 * teleport, quests, map, guide and the scrolling story screens, chosen by the literal string held
 * in screen. setScreen sets the cursor limits and builds the text for a screen. handleKey moves
 * the shared row and column cursor and applies actions such as buying, equipping, teleporting or
 * accepting quests. updateFrame advances the scroll, blink and message timers, and draw hands off
 * to one renderer per screen. Text goes through wrapText into lineOffsets, where the text
 * renderers read it. Quest progress lives in MainGameCanvas.questSlots and MainGameCanvas.flags,
 * which getNpcDialogue and grantReward read and rewrite.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ixvetro.Nokia.Ctrl.Layer;
import ixvetro.Nokia.Ctrl.LayerListener;

/**
 * A single Layer sized to the whole screen that switches behaviour by the screen string rather
 * than by subclasses, so every method begins by testing screen with equals; a new screen name must
 * be added to setScreen, draw, handleKey and updateFrame to behave consistently.
 */
public class GamePanel extends Layer implements LayerListener {

    /**
     * The player whose inventory, equipment, hotkeys, gold, skills and level the panel reads and
     * modifies directly; release sets it to null, after which any draw or key call would fail.
     */
    private Monster player;
    /**
     * Portrait drawn in the status screen, clipped to 24 by 28 px.
     */
    private Image panelIcon;
    /**
     * Strip of UI glyphs (tab caps, scroll arrows, shop header icons) that the draw helpers select
     * by shifting the image left under a small clip.
     */
    private Image iconSheet;
    /**
     * Icon strip of 20 px cells: cells 0 to 5 are item types chosen in drawShop, and skill icons
     * start at cell 6.
     */
    private Image itemSheet;
    /**
     * Strip of 3 px wide number glyphs used for the quick-bar key labels.
     */
    private Image digitSheet;
    // each entry packs a line's start offset (low 16 bits) and its length (high 16 bits)
    public int[] lineOffsets;
    /**
     * Working text buffer shared by every screen; wrapText rewrites it in place, turning each
     * newline into a space, so its content is only meaningful together with the current
     * lineOffsets.
     */
    public StringBuffer text;
    /**
     * Number of entries of lineOffsets filled by the last wrapText call.
     */
    private int lineCount;
    /**
     * Name of the active screen, compared by equals against fixed strings such as "交谈", "任务" or
     * "买"; an unrecognised name draws only the frame and the return label.
     */
    public String screen;
    /**
     * Rows shown by the list screens, each row an int pair whose first value is item id << 16 |
     * count; for "买" it is a fresh stock list, otherwise the player's inventory array itself.
     */
    private int[][] currentItems;
    /**
     * Column cursor (tab, quick-bar slot or map scroll), but in "交谈" it instead holds the avatar
     * offset passed to showText.
     */
    private int selectedIndex;
    /**
     * Row cursor; in "交谈" it is the first dialogue line shown, and in "帮助" the first guide line.
     */
    private int selectedRow;
    /**
     * Largest value the row cursor may take; it can be -1 for an empty list, which handleKey
     * treats as 0.
     */
    private int rowLimit;
    /**
     * Largest value the column cursor may take.
     */
    private int columnLimit;
    /**
     * First row visible in the list; the window spans rowScroll to rowScroll + visibleCount.
     */
    private int rowScroll;
    /**
     * First column visible among the tabs; the window spans colScroll to colScroll + visibleCount.
     */
    private int colScroll;
    /**
     * Number of rows or columns visible beyond the first, so a value of 1 shows two tabs and a
     * value of 2 shows three list rows.
     */
    private int visibleCount;
    /**
     * Vertical scroll distance for description and story text; updateFrame adds 3 per frame and
     * resets it to 64 once it passes a per-screen threshold.
     */
    private int scrollPos;
    /**
     * Toggles between 0 and 1 every frame; drawSkills draws the hotkey slot highlight only when it
     * is 1, making it flash.
     */
    private int blinkState;
    /**
     * 0 on screens shorter than 130 px, otherwise 1; many layouts add one more visible row and 20
     * px of box height per level.
     */
    private int sizeLevel;
    /**
     * Frame counter for the dialogue continue marker, also overwritten by showQuestDetail.
     */
    private int animTick;
    /**
     * Set to 128 by showQuestDetail and 75 by resetSelection.
     */
    private int scrollRange;
    /**
     * Set when an NPC hands out a new quest, so that finishing that dialogue in handleKey opens
     * the "任务" screen instead of closing the panel.
     */
    private boolean questAccepted;
    /**
     * Index of the status message drawn at the bottom (0 to 7), or -1 for none; updateFrame clears
     * it after 10 frames.
     */
    private int messageCode;
    /**
     * Frames the current message has been shown.
     */
    private int messageTimer;
    private final int rowHeight = 20;
    /**
     * Long texts selected by setScreen: index 0 for "开场", 1 for "结束", 2 for "帮助" and 3 for "关于".
     */
    private final String[] introTexts = new String[]{"人类对魔幻水晶严重依赖导致的过量开采，终于有一天，魔界和地面世界的通道不慎被打通，魔族大量涌出地面并控制了所有魔法水晶的采集。\n" + "\n" + "大陆居民的生活陷入前所未有的困境，这时拥有圣战士神圣血统的你挺身而出击退了梦魇女妖。但是，魔族的实力并没有受到重创，魔族正酝酿着新一轮的进攻，邪恶的魔王终于现身了！\n" + "\n" + "魔幻大陆正面临前所未有的危机，作为魔幻勇士的你必须再次阻止他们，一场人类与魔族的世纪之战即将展开……\n",
        "过度的开采魔幻水晶让魔幻大陆魔族重现，民不聊生，在经过艰苦的战争后，魔幻大陆恢复了以往的和平。\n" + "\n" + "在这次战争中人类虽然取得了最终的胜利，但是损伤惨重……\n" + "\n" + "魔幻勇士则成了魔幻大陆的新领袖，首要任务是带领魔幻大陆的人民重建家园、恢复魔幻大陆的繁华。\n" + "\n" + "待续……", "游戏介绍：\n" + "这是一款动作角色扮演游戏，游戏充分突出了战斗策略性的乐趣和培养主角成长所带来满足感。\n" + "操作说明：\n" + "左软键表示确定，右软键表示取消。\n" + "1-6数字键对应5种技能和血瓶的使用，技能与数字键的对应关系可以由玩家喜好来设定，设定方法是在右软键的技能菜单里上下选择要配置的技能，左右选择要配置到的位置。最开始只有一个技能，默认对应数字键1，战斗中成功击中敌人可获得怒值，怒值决定技能的释放。\n" + "武器防具装备方法:选择要装备对象然后按左软键确认即可。\n" + "导师处学技能，商人处出售生命药水和武器防具，铁匠处可以升级和打造装备，买了药水记得配置到快捷栏6中，配置方法同技能配置，在生命告急时按数字键6就可以加血，加血是少量持续性的，不要到最危险才喝，否则仍可能然死亡。\n", "\n  《魔幻传说II》V2.0\n\n  青松软件荣誉出品\n监制：陈明\n策划：刘洋\n程序：赵磊、孙  伟\n美术：周强、吴静\n\n"};
    /**
     * Town descriptions shown in "传送", indexed by the column cursor, so the index must stay within
     * 0 to 3, which columnLimit 3 ensures.
     */
    private final String[] townTexts = new String[]{"偏远的村庄，以铸造过众多名剑而著称，对魔幻大陆武器的发展有着巨大的推进作用。\n", "传说魔幻大陆生命的起源地，孕育了大陆的一切生命，也是魔幻大陆最繁华的村庄。\n", "魔幻水晶的盛产地，也是衔接大陆与地狱的重要地带，蕴藏着神秘的色彩。 \n", "有着悠久的历史，长老的居住地，也是你的出生之地。\n"};
    /**
     * NPC dialogue lines indexed by quest id - 1 and then by step - 1; quests with several steps
     * have several lines, and showText can also pick any line directly by index.
     */
    private final String[][] dialogues = new String[][]{{"你现在的能力还不足以阻止魔族的进攻，需要不断提升你的能力。魔幻大陆上有许多神石，它们能升级和强化你的装备，让你更加强大！套装可以增加你的整体防御30％，套装武器可以增加攻击30％，我能教你的就是这么多了，剩下的你自己去探索吧！我用传送术将你传送到王婆，她会教你更多的技能\n",},
            {"你是长老推荐的人，我相信你肯定有能力对付魔族,不过在这之前我要先看看你的能力，你先去城外消灭10个血嫡虫，在导师那里可以学习和升级技能\n"},
            {"你现在的能力还不足以对抗强大的魔族，必须要拥有更强大的力量才能击退魔族。学习的技能跟你的等级和学习点数有关，满足了以上条件就可以来我这里学习。我现在教你的是特殊技能-唤灵，这是前魔幻大陆守护勇士的技能，要学会这个技能需要找到技能石，技能石可以打唤灵雪山的守护者获得，你必须先驯服它\n"},
            {"龙潭被魔族围困了，魔族的人占领了极地冰川，正准备偷袭龙潭，必须在他们行动之前阻止他们，杀死10只22级灵翼蛇 和10只24级灵翼蛇\n"},
            {"快救救我孙女……魔族的人刚洗劫了村子，我回来就发现我孙女被打成重伤了……要治好她的伤，必须要得到10个死亡沙漠的牛角和10个灵鹫大地的闽丹这两种稀有药材，那里的怪物都很厉害，你要小心！\n"},
            {"魔族已经向我们逼近了，我们得想办法阻止他们！在鬼冢谷有一个条恶龙，那是魔族的守护神，如果消灭了它，魔族的元气就会大伤，我们人类也就可以向魔族发起反攻了，恶龙不是那么容易对付，你要小心！\n", "做的好，年轻人！你帮了大忙了！嘿嘿！你已经没有利用价值了！", "可恶！原来一早就被你发现了！我就是魔族的统领，真正的长老早就被我杀了！这十年来，是我让你们过度的采伐水晶，目的就是打通魔幻大陆与地狱的大门！我们魔族马上就要发动总攻势了！", "你让水晶部落先做好准备吧！你们的末日就要到了，哈哈……"},
            {"那条龙叫炎龙，是守护鬼冢谷的，是魔族进攻魔幻大陆的必经之地，杀了恶龙就等于为魔族的进攻铺路了！何况牛角和闽丹根本就不是疗伤药，怎么能治病呢？不好！一定出事了！你快回战神村看看！\n"},
            {"魔族进攻水晶部落的同时有可能会偷袭各大村庄，你帮我把这封信交给勇者大陆的村民，让他们做好防范的准备\n"},
            {"要通过我就要得到魔咒，魔咒只有王婆才知道……\n"},
            {"◎＃￥％※×……你到炎龙面前念出魔咒就可以通过鬼冢谷了。\n"},
            {"最后的时刻终于来临了……\n"},
            {"我的弟弟离开家很久了都没有消息，听人说他现在在龙潭，你路过那里的时候能不能帮我把这封信交给他？\n"},
            {"我这里有块魔幻水晶，如果你集齐召唤石两个，我就和你交换\n"},
            {"有了魔幻水晶就可以进入神圣地带，在那里有神圣之石，如果得到此石，我就可以炼出魔幻大陆的终极武器-神兽剑，此剑蕴含了魔幻大陆的万物灵气，杀伤力惊人，只有魔幻大陆真正的勇者才有能力得到它！这么多年来都没人能办到，你可以去试试\n"},
            {"好的装备能助你完成除魔大业！我可以打造魔幻大陆上最强的装备-神兽装，但是需要特殊的材料。神兽凯需要10个灵翼蛇皮；神兽靴需要10个血猩皮。如果你凑齐了物品就可以到我这里锻造。\n"},
            {"勇敢的人啊~长得真是标志，我喜爱美好的事物，对！我就是战斗导师，下面我将教你一些生存法则和成长技巧。\n方向键是控制四方向行走的，现在听我口令，向前、向后、向左、向右各走两步。\n",
                    "很好~现在继续训练。按左软键，记住里面有些什么内容，很多内容在今后的战斗生涯中都非常重要。\n",
                    "不错哦~你是最棒的！我们继续。按右软键，记住里面有些什么内容，很多内容在今后的战斗生涯中都非常重要。\n",
                    "你是个小天才，让我们继续。药水是战斗中十分重要的物品，如果方便的话最好随身携带，可以恢复你的生命哦，在你的物品选项中按方向上、下健找到它，按左软键把它设置到快捷栏中，然后按数字键6使用。药水有持续性效果，所以不要在最危险的时候才用，否则有可能救不了你的命哦。\n",
                    "做得好。武器和防具在战斗中的意义也是十分重大的，现在把物品中的木剑、布衫和布鞋分别按左软键装配好。\n",
                    "好样儿的，接下来我要告诉你如何使用战斗技能，在技能选项中找到雷霆一击这个技能把他装配到快捷栏中1的位置上，按方向键上下寻找，按方向键左右选择要设置到的位置，确定后按左软键装配。\n",
                    "你做得真好，现在你可以很方便的使用技能了。在战斗中，当你接触敌人时就会开始攻击，从攻击中可以获得怒值，在怒值达到技能要求就可以按对应数字键施放技能了。你现在的能力还不足以阻止魔族的进攻，需要不断提升你的能力。魔幻大陆上有许多神石，它们能升级和强化你的装备，让你更加强大！魔幻石可以升级装备的等级，装备有火系和冰系两种，两者都有相克的作用。还有四种宝石可以镶嵌在装备上增加特殊属性，等级越高附加属性越多。套装可以增加你的整体防御30％，套装武器可以增加攻击30％，我能教你的就是这么多了，剩下的你自己去探索吧！我用传送术将你传送到王婆，她会教你更多的技能\n",
                    "小手别乱动~只需要按方向键就可以移动了.不要按其他键\n",
                    "我亲爱的勇士.是按左软键哦..别按错\n",
                    "英雄~是按右软键哦..别按错\n",
                    "按左软键就可以配置药水了\n",
                    "上、下键控制选框的移动,按左软键就可以把选框中的装备给装备上了\n",
                    "上、下键选择技能,左、右键选择要装备到快捷栏的位置,按左软件装配.别按错了哦\n"}};
    /**
     * One rectangle per map index as x, y, width, height in map-screen pixels; the row for
     * Monster.map.mapState also sets where the map screen opens.
     */
    private int[][] mapRects = new int[][]{
            {285, 120, 30, 60}, {225, 150, 60, 30}, {225, 120, 60, 30}, {225, 30, 60, 90},
            {225, 180, 60, 60}, {165, 180, 60, 60}, {195, 45, 30, 60}, {120, 45, 75, 60},
            {60, 30, 60, 75}, {60, 105, 60, 30}, {75, 135, 30, 75}, {45, 210, 90, 60},
            {60, 0, 60, 30}, {0, 75, 60, 30}, {0, 105, 60, 45}, {0, 30, 60, 45}
    };
    /**
     * Shop stock for "买": each id becomes a row with count 1 in resetSelection; id / 100 selects
     * the icon cell in drawShop.
     */
    private int[] itemIds = new int[]{1, 2, 3, 4, 5, 101, 106, 111, 116, 121, 126, 131, 136, 141, 201, 206, 211, 216, 221, 226, 231, 236, 241, 301, 306, 311, 316, 321, 326, 331, 336, 341};
    /**
     * One row per quest id - 1: [0] is the quest kind tested by grantReward (1, 2 or 3), [1] to
     * [4] are copied into the quest slot on accept, [2] is also the last step of a kind 3 quest,
     * [4] holds gold in the high half and experience in the low half, and [5] holds up to two
     * reward item ids, high half first.
     */
    public final int[][] rewardTable = new int[][]{{3, 1, 2, 0, 3276910, 0}, {1, 65546, 0, 65536, 6553900, 0}, {2, 32899073, 0, 655360, 9830900, 32833751}, {1, 458762, 458762, 1441816, 65538000, 15073781}, {2, 33030154, 33095690, 2424872, 3000, 15728980}, {3, 1, 2, 0, 65540000, 0}, {3, 1, 2, 0, 0, 0}, {3, 1, 2, 0, 52433800, 16056320}, {3, 1, 2, 0, 8000, 9502720}, {3, 1, 2, 0, 8000, 0}, {1, 851969, 0, 3932160, 3277200, 0}, {3, 1, 2, 0, 13107200, 14745925}, {2, 32833538, 0, 0, 0, 32964608}, {2, 33292298, 0, 3145728, 6000, 9568256}, {2, 33161226, 33226762, 2949166, 10000, 16122202},};
    /**
     * Variable-length records read only by getNpcDialogue; the layout is described there.
     */
    public int[] npcQuests = new int[]{3801094, 65538, 131073, 393218, 458753, 589826, 655361, 4063233, 262145, 3932161, 196609, 3735555, 327681, 393217, 458754, 3604481, 524289, 3866628, 393218, 589825, 655362, 720897, 4259841, 786433, 4194305, 524290, 4325377, 786434, 3473409, 851969, 4128769, 917505, 3538945, 983041};
    /**
     * Quest ids that can be accepted without the previous quest being finished.
     */
    private int[] openQuestIds = new int[]{1, 12, 13, 15};

    public GamePanel(Monster player, String initialScreen, Image panelIcon, Image itemSheet, Image digitSheet, Image iconSheet) {
        // The panel covers the whole screen as reported by MainGameCanvas.
        super("PANEL", Layer.LAYER_OBJECT, "PANEL", MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, 4641, false);
        this.screen = "";
        this.selectedRow = 0;
        this.selectedIndex = 0;
        this.rowScroll = 0;
        this.colScroll = 0;
        // 64 is the base scroll position; drawScrollingText places text at the bottom edge when
        // scrollPos equals 64.
        this.scrollPos = 64;
        this.blinkState = 0;
        this.messageTimer = 0;
        this.lineOffsets = new int[50];
        this.text = null;
        this.lineCount = 0;
        this.questAccepted = false;
        // No message pending.
        this.messageCode = -1;
        this.player = player;
        this.panelIcon = panelIcon;
        this.itemSheet = itemSheet;
        this.digitSheet = digitSheet;
        this.iconSheet = iconSheet;
        // Example: a 128 px tall screen gives 0 and a 208 px one gives 1, which lets the status,
        // shop and skill lists show one more row.
        this.sizeLevel = MainGameCanvas.screenHeight < 130 ? 0 : 1;
        // The font must be set before setScreen, because wrapText measures with it.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Called last, since setScreen may wrap text, use the images or call handleKey for the
        // map.
        this.setScreen(initialScreen);
    }

    /**
     * Picks a renderer from the screen string; the list screens share a black background, a frame,
     * the return label and the status message, while dialogue, guide and the scrolling texts draw
     * their own backgrounds.
     */
    public void draw(Graphics g) {
        if (this.screen.equals("交谈")) {
            this.drawDialogue(g);
        } else if (!this.screen.equals("开场") && !this.screen.equals("结束") && !this.screen.equals("关于")) {
            if (this.screen.equals("帮助")) {
                this.drawGuide(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
                g.setColor(16773632);
                g.drawRect(0, 0, this.width - 1, this.height - 1);
                // The label hugs the lower-right corner.
                g.drawString("返回", this.width - 4, this.height - 4, Graphics.BOTTOM | Graphics.RIGHT);
                // The map draws before the screen-specific block and is not in the else chain, so
                // it stacks with nothing else because no other branch matches "地图".
                if (this.screen.equals("地图")) {
                    this.drawMap(g);
                }

                if (this.screen.equals("状态")) {
                    this.drawStatus(g);
                } else if (!this.screen.equals("技能") && !this.screen.equals("学习")) {
                    if (!this.screen.equals("物品") && !this.screen.equals("买") && !this.screen.equals("卖")) {
                        if (this.screen.equals("传送")) {
                            this.drawTeleport(g);
                        } else if (this.screen.equals("任务")) {
                            this.drawTasks(g);
                        }
                    } else {
                        this.drawShop(g);
                    }
                } else {
                    this.drawSkills(g);
                }

                // The codes match the values set in handleKey and useItem and returned by
                // Monster.addItem; an unknown code leaves the text empty but still draws.
                String message = "";
                switch(this.messageCode) {
                    case 0:
                        message = "购买成功";
                        break;
                    case 1:
                        message = "物品已满";
                        break;
                    case 2:
                        message = "物品栏已满";
                        break;
                    case 3:
                        message = "无法装备";
                        break;
                    case 4:
                        message = "金钱不足";
                        break;
                    case 5:
                        message = "装备成功";
                        break;
                    case 6:
                        message = "装配成功";
                        break;
                    case 7:
                        message = "已售出";
                }

                if (this.messageCode != -1) {
                    // Resets any clip left by the renderers, which end with different clips.
                    g.setClip(0, 0, this.width, this.height);
                    g.setColor(16711680);
                    g.drawString(message, this.width / 2 - 20, this.height - 3, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
        } else {
            this.drawScrollingText(g);
        }
    }

    /**
     * Drops references to the player, images and lists; after this, draw and handleKey would
     * throw, so it must be the last call on the panel.
     */
    public void release() {
        this.player = null;
        this.screen = null;
        this.currentItems = null;
        this.iconSheet = null;
        this.itemSheet = null;
        this.panelIcon = null;
        this.digitSheet = null;
    }

    /**
     * Returns 0 to stay open, 1 to close the panel, or 1000 + map id to request a teleport. Keys
     * are either negative device codes (-1 to -4 arrows, -5 fire, -6/-7 soft keys) or the MIDP
     * game actions UP, LEFT, RIGHT and DOWN, so each case lists both.
     */
    public int handleKey(int key, int gameAction) {
        // In "交谈" every key advances the dialogue: selectedRow moves by 2 here and the forced DOWN
        // below adds 1 more, matching the three lines drawDialogue shows. Example with 7 lines
        // (rowLimit 7): presses take selectedRow 0 to 3, then 3 to 6, then 8 reaches rowLimit - 1
        // and the panel closes.
        if (this.screen.equals("交谈")) {
            this.selectedRow += 2;
            if (this.selectedRow >= this.rowLimit - 1) {
                // A quest was just accepted, so the dialogue hands over to the quest screen, which
                // showQuestDetail fills for the first slot.
                if (this.questAccepted) {
                    this.selectedRow = 0;
                    this.rowScroll = 0;
                    this.setScreen("任务");
                    this.questAccepted = false;
                    this.setVisible(true, 1);
                    return 0;
                }

                // Ends the dialogue through the close branch below.
                key = -7;
            } else {
                key = Canvas.DOWN;
            }
        } else if (this.screen.equals("关于")) {
            // Any key closes "关于".
            key = -7;
        }

        if (!this.screen.equals("开场") && !this.screen.equals("结束")) {
            // Restarts the description scroll on list screens after every key; the story screens
            // keep their own scroll.
            this.scrollPos = this.width / 2;
        }

        switch(key) {
            case -7:
                // "结束" ignores the close key and only ends when updateFrame reports the scroll
                // finished.
                if (!this.screen.equals("结束")) {
                    return 1;
                }
                break;
            case -6:
            case -5:
                // Row 6 is not assigned to a hotkey, and only learned skills (level above 0) can
                // be placed.
                if (this.screen.equals("技能") && this.selectedRow != 6) {
                    if (this.player.skills[this.selectedRow].level > 0) {
                        // hotkey code '1' + slot in the high half, skill index in the low half
                        this.player.hotkeys[this.selectedIndex] = this.selectedIndex + Canvas.KEY_NUM1 << 16 | this.selectedRow;

                        // Keeps each skill on at most one of the five skill slots by clearing any
                        // other slot holding the same skill index; slot 5, the potion slot, is not
                        // checked.
                        for(int i = 0; i < 5; ++i) {
                            if ((this.player.hotkeys[i] & 0xffff) == this.selectedRow && i != this.selectedIndex) {
                                this.player.hotkeys[i] = 0;
                            }
                        }
                    }
                } else if (this.screen.equals("学习")) {
                    // Row 3 cannot be raised here; in grantReward skill 3 is raised when quest 3
                    // is rewarded.
                    if (this.selectedRow != 3) {
                        this.player.skills[this.selectedRow].levelUp(this.player);
                    }

                    // Rebuilds the text so the shown level matches the new one.
                    this.refreshDescription();
                } else if (this.screen.equals("物品")) {
                    this.useItem();
                } else if (this.screen.equals("卖")) {
                    // The low half is the stack count; selling adds the share price and takes one
                    // off the count, which the plain decrement does while the count is above 0.
                    if ((this.player.inventory[this.selectedRow][0] & 0xffff) != 0) {
                        this.player.gold += this.player.skills[0].getCostShare(this.player.inventory[this.selectedRow][0] >> 16);

                        --this.player.inventory[this.selectedRow][0];
                        // When the stack reaches zero the entry is removed and the list rebuilt,
                        // which also moves the cursor up one row so it stays on a valid entry.
                        if ((this.player.inventory[this.selectedRow][0] & 0xffff) == 0) {
                            this.player.removeItem(this.player.inventory[this.selectedRow][0] >> 16, this.selectedRow);
                            this.resetSelection();
                            this.refreshDescription();
                        }

                        this.messageCode = 7;
                    }
                } else if (this.screen.equals("买")) {
                    // The price is checked before adding, but gold is taken only when addItem
                    // returns 0; any other return value becomes the message code directly.
                    if (this.player.gold >= this.player.skills[0].getCost(this.currentItems[this.selectedRow][0] >> 16)) {
                        this.messageCode = this.player.addItem(this.currentItems[this.selectedRow]);
                        if (this.messageCode == 0) {
                            this.player.gold -= this.player.skills[0].getCost(this.currentItems[this.selectedRow][0] >> 16);
                        }
                    } else {
                        this.messageCode = 4;
                    }
                } else if (this.screen.equals("传送")) {
                    // The low half of the map flag must be non-zero, the target in the high half
                    // must differ from the current map, and the fee is level * 10; example: level
                    // 7 pays 70 gold.
                    if ((MapLayer.mapFlags[this.selectedIndex] & 0xffff) != 0 && MapLayer.mapFlags[this.selectedIndex] >> 16 != Monster.map.mapState && this.player.gold >= this.player.level * 10) {
                        this.player.gold -= this.player.level * 10;
                        // Returned codes of 1000 and above tell the caller which map to load; the
                        // caller must subtract 1000.
                        return (MapLayer.mapFlags[this.selectedIndex] >> 16) + 1000;
                    }
                } else if (this.screen.equals("任务") && MainGameCanvas.questSlots[this.selectedIndex * 5] >> 16 > 11) {
                    // Each quest occupies five consecutive ints in questSlots, and there are three
                    // slots (indices 0 to 14).
                    for(int i = this.selectedIndex * 5; i < this.selectedIndex * 5 + 5; ++i) {
                        MainGameCanvas.questSlots[i] = 0;
                    }

                    // Shifts later slots up by one so occupied slots stay contiguous from slot 0;
                    // example: dropping slot 0 moves slot 1 to 0 and slot 2 to 1, and clears slot
                    // 2.
                    for(int i = this.selectedIndex; i < 2; ++i) {
                        for(int k = 0; k < 5; ++k) {
                            MainGameCanvas.questSlots[i * 5 + k] = MainGameCanvas.questSlots[(i + 1) * 5 + k];
                            MainGameCanvas.questSlots[(i + 1) * 5 + k] = 0;
                        }
                    }

                    // Re-entering the screen resets the column to 0 and rebuilds the quest text.
                    this.setScreen("任务");
                }
                break;
            case -4:
            case Canvas.RIGHT:
                // Clamped to columnLimit; when the cursor passes the right edge of the visible
                // window, colScroll follows. Example: visibleCount 1 and colScroll 0, moving to
                // column 2 sets colScroll to 1.
                ++this.selectedIndex;
                if (this.selectedIndex > this.columnLimit) {
                    this.selectedIndex = this.columnLimit;
                }

                if (this.selectedIndex > this.colScroll + this.visibleCount) {
                    this.colScroll = this.selectedIndex - this.visibleCount;
                }

                if (this.screen.equals("任务")) {
                    // Tab changes need new text: the selected quest slot or the selected town.
                    this.showQuestDetail();
                } else if (this.screen.equals("传送")) {
                    this.refreshDescription();
                }
                break;
            case -3:
            case Canvas.LEFT:
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }

                // Scrolls the window left so the cursor stays visible.
                if (this.selectedIndex < this.colScroll) {
                    this.colScroll = this.selectedIndex;
                }

                if (this.screen.equals("任务")) {
                    this.showQuestDetail();
                } else if (this.screen.equals("传送")) {
                    this.refreshDescription();
                }
                break;
            case -2:
            case Canvas.DOWN:
                ++this.selectedRow;
                // An empty list has rowLimit -1, so the row is clamped to 0 instead of going
                // negative.
                if (this.selectedRow > this.rowLimit) {
                    this.selectedRow = this.rowLimit > 0 ? this.rowLimit : 0;
                }

                if (this.selectedRow > this.rowScroll + this.visibleCount) {
                    this.rowScroll = this.selectedRow - this.visibleCount;
                }

                // On screens without a description rule this leaves text unchanged, which is what
                // keeps dialogue and quest text intact on DOWN.
                this.refreshDescription();
                break;
            case -1:
            case Canvas.UP:
                --this.selectedRow;
                if (this.selectedRow < 0) {
                    this.selectedRow = 0;
                }

                if (this.selectedRow < this.rowScroll) {
                    this.rowScroll = this.selectedRow;
                }

                this.refreshDescription();
        }

        // Every handled key marks the layer for redraw.
        this.setVisible(true, 1);
        return 0;
    }

    /**
     * Draws the up and down scroll arrows from the icon sheet. The second one is flipped
     * vertically and offset by gap.
     */
    private void drawArrows(Graphics g, int x, int topY, int gap) {
        // i is 0 for the up arrow and 1 for the down arrow; i * FLIP_VERTICAL gives no transform
        // for the first and a vertical flip for the second.
        for(int i = 0; i < 2; ++i) {
            g.setClip(x, topY + i * gap, 12, 5);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            // The sheet is shifted left by 85 px so the arrow glyph lands under the 12 by 5 clip;
            // the flipped copy is placed gap - 12 px lower to line its glyph up with the second
            // clip.
            dg.drawImage(this.iconSheet, x - 85, topY + i * (gap - 12), Graphics.TOP | Graphics.LEFT, i * DirectGraphics.FLIP_VERTICAL);
        }

    }

    /**
     * Draws the description box at (startX, startY) and the highlight box left of it around the
     * visible cursor row. Row spacing is 20 px plus `gap`, measured from rowScroll.
     */
    private void drawCursor(Graphics g, int startX, int startY, int cursorWidth, int cursorHeight, int boxWidth, int boxHeight, int gap) {
        // Removes any clip left by earlier drawing before the boxes are drawn.
        g.setClip(0, 0, this.width, this.height);
        g.setColor(14342874);
        g.drawRect(startX, startY, boxWidth, boxHeight);
        // The cursor box moves 20 px per visible row plus gap; the row offset is selectedRow -
        // rowScroll, which handleKey keeps between 0 and visibleCount. Example in the shop (startY
        // 22, gap 4): offset 2 gives 22 + 8 + 40 = 70.
        g.drawRect(startX - cursorWidth + 1, startY + (this.selectedRow - this.rowScroll) * gap + 20 * Math.abs(this.selectedRow - this.rowScroll), cursorWidth, cursorHeight);
        g.setColor(4013373);
        // Fills inset by one pixel so the outline drawn above stays visible.
        g.fillRect(startX + 1, startY + 1, boxWidth - 1, boxHeight - 1);
        g.fillRect(startX - cursorWidth + 2, startY + 1 + (this.selectedRow - this.rowScroll) * gap + 20 * Math.abs(this.selectedRow - this.rowScroll), cursorWidth - 1, cursorHeight - 1);
    }

    /**
     * Draws at most maxLines wrapped lines starting at line firstLine, one font height apart.
     */
    private void drawTextLines(Graphics g, int startX, int startY, int maxLines, int firstLine) {
        // Stops at lineCount even when fewer than maxLines remain, so a short text just draws
        // fewer lines.
        for(int i = firstLine; i < firstLine + maxLines && i < this.lineCount; ++i) {
            try {
                // The end index is (length + packed) & 0xffff, since + binds before &, which
                // equals start + length. Example: start 10 and length 5 pack to 327690; adding 5
                // gives 327695, and masking gives 15.
                g.drawString(this.text.toString().substring(this.lineOffsets[i] & 0xffff, (this.lineOffsets[i] >> 16) + this.lineOffsets[i] & 0xffff), startX, (i - firstLine) * this.font.getHeight() + startY, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Static so other screens can draw the hotkey bar: five skill slots 21 px apart and a potion
     * slot at baseX + 105, each a 20 px cell clipped from itemImage or an empty coloured box,
     * followed by number labels. It leaves the clip at the full screen.
     */
    public static void drawQuickBar(Graphics g, int baseX, int baseY, Monster monster, Image itemImage, Image digitImage, Image spareImage, boolean keyHighlight) {
        int screenWidth = MainGameCanvas.screenWidth;
        int screenHeight = MainGameCanvas.screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        // Optional band behind the bar, 24 px tall from baseY.
        if (keyHighlight) {
            g.setColor(16742730);
            g.fillRect(0, baseY, screenWidth, 24);
        }

        int i;
        int index;
        for(i = 0; i < 5; ++i) {
            if (monster.hotkeys[i] != 0) {
                // Skill icons start at cell 6 of the item sheet, so skill index 2 shows cell 8;
                // the sheet is shifted left by index * 20 under the slot's clip.
                index = (monster.hotkeys[i] & 0xffff) + 6;
                g.setClip(baseX + i * 20 + i, baseY, 20, 20);
                g.drawImage(itemImage, baseX + i * 20 - index * 20 + i, baseY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(baseX + i * 20 + i, baseY, 20, 20);
                g.setColor(6306067);
                g.drawRect(baseX + i * 20 + i, baseY, 19, 19);
                g.setColor(16776960);
                g.fillRect(baseX + i * 20 + i + 1, baseY + 1, 18, 18);
            }
        }

        g.setClip(baseX + 100 + 5, baseY, 20, 20);
        if (monster.hotkeys[5] != 0) {
            // The potion slot shows cell 0 of the item sheet whatever potion id is stored.
            g.drawImage(itemImage, baseX + 100 + 5, baseY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(6306067);
            g.drawRect(baseX + 100 + 5, baseY, 19, 19);
            g.setColor(39423);
            g.fillRect(baseX + 100 + 5 + 1, baseY + 1, 18, 18);
        }

        // Small key-number labels over each slot. Digit i is taken from digitImage at 3 px per
        // glyph.
        for(i = 0; i < monster.hotkeys.length; ++i) {
            g.setClip(21 * i + 3, baseY, 5, 7);
            g.setColor(0);
            g.fillRect(21 * i + 3, baseY, 5, 7);
            g.setClip(21 * i + 4, baseY + 1, 3, 5);
            // Shifting the sheet left by (i + 1) * 3 puts glyph i + 1 under the 3 px clip, so slot
            // 0 shows the second glyph.
            g.drawImage(digitImage, 21 * i + 4 - (i + 1) * 3, baseY + 1, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Highlights the selected tab; its x is offset by (selectedIndex - colScroll) * boxWidth, so
     * it tracks the cursor within the visible window.
     */
    private void drawColumnHighlight(Graphics g, int offsetX, int offsetY, int boxWidth) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(14342874);
        g.drawRect(offsetX + (this.selectedIndex - this.colScroll) * boxWidth, offsetY, boxWidth, 19);
        g.setColor(4013373);
        g.fillRect(offsetX + 1 + (this.selectedIndex - this.colScroll) * boxWidth, offsetY + 1, boxWidth - 1, 20);
    }

    /**
     * Draws tab index 0 or 1 with its end cap from the icon sheet. FLIP_HORIZONTAL is used only
     * for index 0, so the two caps mirror each other.
     */
    private void drawTab(Graphics g, int anchorX, int anchorY, int spacing, int tileWidth, int index, String label) {
        // The clip shows a 5 by 12 px cap; for index 0 the sheet is flipped horizontally and
        // shifted 12 px left, and for index 1 it is shifted 85 px left without a flip. Indices
        // other than 0 and 1 would give a negative transform.
        g.setClip(anchorX - 7 + index * tileWidth, anchorY + 5, 5, 12);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.drawImage(this.iconSheet, anchorX - 7 + index * tileWidth - (1 - index) * 12 - index * 5 * 17, anchorY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL * (1 - index));
        g.setClip(0, 0, this.width, this.height);
        g.setColor(65280);
        // The label moves by spacing per index, while the cap moves by tileWidth, so the two can
        // be set apart independently.
        g.drawString(label, anchorX + 5 + spacing * index, anchorY + 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 50 px box at the bottom with three lines of dialogue from selectedRow, a blinking
     * continue marker and the speaker avatar on the left.
     */
    private void drawDialogue(Graphics g) {
        int panelHeight = 50;
        g.setClip(0, this.height - panelHeight, this.width, panelHeight);
        g.setColor(1708900);
        g.fillRect(0, this.height - panelHeight, this.width, panelHeight);
        g.setColor(16776960);
        g.drawRect(0, this.height - panelHeight, this.width - 1, panelHeight - 1);

        try {
            g.setColor(16777215);

            // Vertically centres three lines spaced font height + 1 apart; example: with a 12 px
            // font the first line starts (50 - 36 + 2) / 2 = 8 px into the box.
            for(int i = 0; i < 3 && this.selectedRow + i < this.rowLimit; ++i) {
                g.drawString(this.text.toString().substring(this.lineOffsets[this.selectedRow + i] & 0xffff, (this.lineOffsets[this.selectedRow + i] >> 16) + this.lineOffsets[this.selectedRow + i] & 0xffff), 26, this.height - panelHeight + (panelHeight - 3 * this.font.getHeight() + 2) / 2 + i * (this.font.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
            }

            // Counts draw calls: the marker stays hidden while the counter is 1 to 4 and shows
            // from 5 to 11, when the counter resets to 0.
            ++this.animTick;
            if (this.animTick >= 5) {
                g.setColor(65280);
                // With a start angle of -360 and an arc of -180 the filled arc covers half of the
                // 7 by 6 px oval.
                g.fillArc(this.width - 12, this.height - 8, 7, 6, -360, -180);
                if (this.animTick > 10) {
                    this.animTick = 0;
                }
            }

            // The 27 px wide clip confines the avatar to the left strip of the box.
            g.setClip(-2, this.height - panelHeight - 1, 27, panelHeight - 2);
            // The avatar is centred vertically in the box.
            g.drawImage((Image)this.content, -3 - this.selectedIndex, this.height - panelHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Text an NPC says when grantReward reports the quest with this id complete; ids outside 0 to
     * 15 give an empty string.
     */
    private String getCompletionText(int questId) {
        String reply = "";
        switch(questId) {
            case 0:
                reply = "";
                break;
            case 1:
                reply = "\n";
                break;
            case 2:
                reply = "不错，你的确就是我们要找的传说中的勇士，在导师那里可以学到技能\n";
                break;
            case 3:
                reply = "很好！你已经学会了唤灵技能，只要拥有召唤石，就可以召唤相应等级的怪物了，召唤石可以打怪物获得，召唤过来的怪物是有生命值的，切换场景也会消失。在以后的升级过程中慢慢体会吧！龙潭出现紧急状况，你快赶去看下！\n";
                break;
            case 4:
                reply = "魔族已经被击退了，谢谢你,长老在战神村等你\n";
                break;
            case 5:
                reply = "把药给我吧，我现在就进去替她疗伤。\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026等一下再找我吧.\n";
                break;
            case 6:
                reply = "魔族派了暗黑者来杀我，你是不是被魔族的人利用啦？回去问下王婆吧！\n";
                break;
            case 7:
                reply = "做的好，年轻人！你帮了大忙了！嘿嘿！你已经没有利用价值了！\n";
                break;
            case 8:
                reply = "我知道了，我们会按照族长的意思去做，一定会守好勇者大陆的！我会通知其他的村庄，放心吧！族长还让你偷偷潜入鬼煞地狱消灭魔王，魔王一死魔族就大乱，我们就可以反击了！\n";
                break;
            case 9:
                reply = "通过鬼冢谷，需要有魔咒，魔咒就在我身上，我现在就拿出来告诉你……\n";
                break;
            case 10:
                reply = "你可以通过了\n";
                break;
            case 11:
                reply = "\n";
                break;
            case 12:
                reply = "非常感谢你，我马上就回去见我的兄长\n";
                break;
            case 13:
                reply = "不错，这是魔幻水晶，以后可能会对你有用的\n";
                break;
            case 14:
                reply = "很好！你就是魔幻大陆真正的勇者，这把剑就送给你了！以后魔幻大陆的和平就靠你了！\n";
                break;
            case 15:
                reply = "打造完成，神兽套装已经存放在你物品栏中\n";
        }

        return reply;
    }

    /**
     * Short quest names used as the quest screen's tab labels; id 0, used for an empty slot, gives
     * an empty label.
     */
    private String getQuestLabel(int questId) {
        String label = "";
        switch(questId) {
            case 0:
                label = "";
                break;
            case 1:
                label = "见王婆";
                break;
            case 2:
                label = "新手任务";
                break;
            case 3:
                label = "学习唤灵";
                break;
            case 4:
                label = "解围";
                break;
            case 5:
                label = "解救孙女n";
                break;
            case 6:
                label = "杀恶龙";
                break;
            case 7:
                label = "质问长老";
                break;
            case 8:
                label = "报信 ";
                break;
            case 9:
                label = "询问王婆";
                break;
            case 10:
                label = "深入鬼煞";
                break;
            case 11:
                label = "最后决斗";
                break;
            case 12:
                label = "送信";
                break;
            case 13:
                label = "送水晶";
                break;
            case 14:
                label = "神兽剑";
                break;
            case 15:
                label = "神兽套装";
        }

        return label;
    }

    /**
     * Requirement, hint and reward text for the quest screen; showQuestDetail may append the
     * remaining kill counts after it.
     */
    private String getQuestText(int questId) {
        String questText = "";
        switch(questId) {
            case 0:
                questText = "";
                break;
            case 1:
                questText = "任务要求：见王婆\n\n任务帮助：和王婆说话\n\n任务奖励：50金币 ,150经验   \n";
                break;
            case 2:
                questText = "任务要求：杀幽悠谷10个1级血嫡虫 \n\n任务帮助：城外就有许多血嫡虫怪在徘徊 \n\n任务奖励：100金币 ,300经验 \n";
                break;
            case 3:
                questText = "任务要求：杀唤灵雪山的10级守护者获得技能石\n\n任务帮助：看右软键菜单中的地图可找到唤灵雪山的位置。\n\n任务奖励： 150金币，500经验,召唤石,蜥蜴甲+4\n\n";
                break;
            case 4:
                questText = "任务要求： 杀极地冰川的10只22级灵翼蛇 和10只24级灵翼蛇\n\n任务帮助：看右软键菜单中的地图可找到极地冰川的位置。\n\n任务奖励：1000金币，2000经验,帝王剑+4,召唤石\n\n";
                break;
            case 5:
                questText = "任务要求： 杀死亡沙漠37级牛头怪获得10个牛角\n 杀灵鹫大地40级毒灵法师获得10个闽丹\n\n任务帮助：看右软键菜单中的地图可找到死亡沙漠和灵鹫大地的位置。\n\n任务奖励： 3000经验,星月套装+4\n";
                break;
            case 6:
                questText = "任务要求：杀死鬼冢谷的恶龙\n \n任务帮助：看右软键菜单中的地图可找到鬼冢谷的位置。\n\n任务奖励： 4000经验  1000金币\n";
                break;
            case 7:
                questText = "任务要求： 回战神村质问长老\n\n任务帮助：看右软键菜单中的地图可找到战神村的位置。\n\n";
                break;
            case 8:
                questText = "任务要求： 送信给勇者大陆村民\n\n任务帮助：看右软键菜单中的地图可找到勇者大陆的位置。\n\n任务奖励： 800金币，5000经验 ,传说甲+4 \n";
                break;
            case 9:
                questText = "任务要求：鬼冢谷有炎龙看守着，去王婆那里的到魔咒 \n\n任务帮助：看右软键菜单中的地图可以找到名剑庄的位置\n\n任务奖励：8000经验,传说剑+4\n";
                break;
            case 10:
                questText = "任务要求：解开炎龙魔咒，进入鬼煞地狱 \n\n任务帮助：看右软键菜单中的地图可以找到鬼谷位置\n\n任务奖励： 8000经验";
                break;
            case 11:
                questText = "任务要求：杀死魔王 \n\n任务帮助：魔王在鬼煞地狱深处\n\n";
                break;
            case 12:
                questText = "任务要求：送信给村民的弟弟 \n\n任务帮助：按右软键菜单中的地图可以找到龙潭的位置\n\n任务奖励：200金币,黑金套装+4\n";
                break;
            case 13:
                questText = "任务要求：收集召唤石两个 \n\n任务帮助：魔幻大陆的任何怪物都可能掉这些宝石\n\n任务奖励：魔幻水晶\n";
                break;
            case 14:
                questText = "任务要求：杀神圣地带的48级毒灵法师获得10个神圣之石 \n\n任务帮助：48级毒灵法师身上携带着\n\n任务奖励：神兽剑,6000经验\n";
                break;
            case 15:
                questText = "任务要求：杀死亡沙漠45灵翼蛇获得10个灵翼蛇皮，\n 杀死亡沙漠46血猩人获得10个血猩皮 \n\n任务帮助：45级灵翼蛇,46级血猩人\n\n任务奖励：神兽套装,10000经验\n";
        }

        return questText;
    }

    /**
     * Returns what the NPC says and, as a side effect, may accept a quest into an empty slot,
     * advance a dialogue quest or pay out a finished one through grantReward. Without a matching
     * record or quest it returns the default greeting.
     */
    public String getNpcDialogue(int npcId) {
        String reply = "你好！见到你真高兴！\n";
        int questId = 0;
        int step = 0;

        // entries: npc id << 16 | count, followed by count entries of quest id << 16 | step
        for(int i = 0; i < this.npcQuests.length; i += (this.npcQuests[i] & 0xffff) + 1) {
            if (npcId == this.npcQuests[i] >> 16) {
                // Takes the first of the NPC's quests whose flag is still 0; if all are flagged,
                // questId and step are left at the last entry.
                for(int j = i + 1; j <= i + (this.npcQuests[i] & 0xffff); ++j) {
                    questId = this.npcQuests[j] >> 16;
                    step = this.npcQuests[j] & 0xffff;
                    // flags is indexed by quest id - 1, and 1 there marks the quest as finished.
                    if (MainGameCanvas.flags[(this.npcQuests[j] >> 16) - 1] == 0) {
                        break;
                    }
                }
                break;
            }
        }

        if (questId == 0) {
            return reply;
        }

        int slot = 0;
        // Visits the three quest slots in order: it stops at the slot holding this quest, and if a
        // slot is empty it may accept the quest there.
        while(slot < 3) {
            int base = slot * 5;
            // A finished quest never reaches the slots.
            if (MainGameCanvas.flags[questId - 1] == 1) {
                reply = "啊,勇士,又见到你真高兴\n";
                break;
            }

            if (MainGameCanvas.questSlots[base] >> 16 != questId) {
                // Only step 1 of a quest can start it, and only into an empty slot.
                if (MainGameCanvas.questSlots[base] == 0 && step == 1) {
                    // Looks at the flag of quest id - 1, the previous quest. For quest 1 this is
                    // its own flag, which is 0 here, so quest 1 depends on being listed in
                    // openQuestIds.
                    int previousId = questId - 2 >= 0 ? questId - 2 : 0;
                    boolean openQuest = false;

                    for(int k = 0; k < this.openQuestIds.length; ++k) {
                        if (this.openQuestIds[k] == questId) {
                            openQuest = true;
                            break;
                        }
                    }

                    if (MainGameCanvas.flags[previousId] == 1 || openQuest) {
                        // The header packs the quest id with its kind from rewardTable, which
                        // grantReward later uses to choose how to test completion.
                        MainGameCanvas.questSlots[base] = questId << 16 | this.rewardTable[questId - 1][0];

                        for(int k = base + 1; k < 5 + base; ++k) {
                            MainGameCanvas.questSlots[k] = this.rewardTable[questId - 1][k - base];
                        }

                        // Overwrites the copied value in the fifth int with 1.
                        MainGameCanvas.questSlots[base + 4] = 1;
                        reply = this.dialogues[questId - 1][step - 1];
                        // Makes handleKey switch to the quest screen once this dialogue ends.
                        this.questAccepted = true;
                        return reply;
                    }

                    reply = "啊,勇士,见到你真高兴\n";
                }

                ++slot;
                continue;
            }

            // Passes the quest id and this NPC's step; result 0 means the slot's kind is none of
            // 1, 2 or 3, 1 means not finished, 2 means rewarded, 3 means the rewards did not fit
            // and 4 means the next dialogue line.
            switch(this.grantReward(questId << 16 | step, base)) {
                case 0:
                    reply = "我的心正在忙着呢，请暂时不要打扰我的心\n";
                    break;
                case 1:
                    if (MainGameCanvas.questSlots[base + 4] >> 16 == step) {
                        reply = "拜托你的事情完成得怎样了,勇士?\n";
                    } else {
                        reply = "啊,你看上去相当忙呢，等你忙完后是否可以来我这里也帮我一下呢？我严重要求你来帮一下我，感谢~\n";
                    }
                    break;
                case 2:
                    reply = this.getCompletionText(questId);
                    break;
                case 3:
                    reply = "你身上的物品太多了,请清理一下。\n";
                    break;
                case 4:
                    // A kind 3 quest advanced by one step, so the NPC speaks that step's line.
                    reply = this.dialogues[questId - 1][step - 1];
            }
            break;
        }

        return reply;
    }

    /**
     * npcReply = true looks up an NPC reply by id. Otherwise questStep is quest id << 16 | dialogue
     * index into `dialogues`. avatarOffset is stored in selectedIndex.
     */
    protected void showText(int questStep, Image avatar, int avatarOffset, boolean npcReply) {
        try {
            if (npcReply) {
                this.text = new StringBuffer(this.getNpcDialogue(questStep));
            } else {
                // Example: questStep 6 << 16 | 2 shows the third line of quest 6.
                this.text = new StringBuffer(this.dialogues[(questStep >> 16) - 1][questStep & 0xffff]);
            }

            // rowLimit becomes the line count so handleKey can tell when the last lines are
            // reached; exceptions from a bad index or from the lookup are printed and leave the
            // earlier text.
            this.wrapText(36);
            this.rowLimit = this.lineCount;
            this.content = avatar;
            this.selectedIndex = avatarOffset;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tests whether the quest in slot base is finished for the given quest id << 16 | step and, if
     * so, pays the rewards, marks the quest done and removes the slot. The test depends on the
     * slot kind in the header's low half.
     */
    private int grantReward(int questStep, int base) {
        int result = 0;
        int[] questItems = new int[]{-1, -1};
        // Kind 1: done when both counters in the next two ints have dropped to 0 or below;
        // showQuestDetail prints these as remaining kills.
        if ((MainGameCanvas.questSlots[base] & 0xffff) == 1) {
            if (MainGameCanvas.questSlots[base] >> 16 == questStep >> 16 && (MainGameCanvas.questSlots[1 + base] & 0xffff) <= 0 && (MainGameCanvas.questSlots[2 + base] & 0xffff) <= 0) {
                result = 2;
            } else {
                result = 1;
            }
        } else if ((MainGameCanvas.questSlots[base] & 0xffff) == 2) {
            // Kind 2: each non-zero requirement (item id << 16 | amount) must be matched by an
            // inventory stack of that id with at least that count. Example: two requirements of
            // 10, both held, give found 2 and required 2.
            int found = 0;
            int required = 0;

            for(int k = 1; k <= 2; ++k) {
                // The scan stops at the first empty inventory entry, and required ends as the
                // highest requirement index whose scan ran at least once.
                for(int j = 0; j < this.player.inventory.length && MainGameCanvas.questSlots[k + base] != 0 && this.player.inventory[j][0] != 0; ++j) {
                    required = k;
                    if (MainGameCanvas.questSlots[k + base] >> 16 == this.player.inventory[j][0] >> 16 && (MainGameCanvas.questSlots[k + base] & 0xffff) <= (this.player.inventory[j][0] & 0xffff)) {
                        // Remembers the item id so the stack can be removed once the reward is
                        // paid.
                        questItems[k - 1] = MainGameCanvas.questSlots[k + base] >> 16;
                        ++found;
                        break;
                    }
                }
            }

            // Item quests are only turned in at step 1.
            if (found == required && MainGameCanvas.questSlots[base] >> 16 == questStep >> 16 && (questStep & 0xffff) == 1) {
                result = 2;
            } else {
                result = 1;
            }
        } else if ((MainGameCanvas.questSlots[base] & 0xffff) == 3) {
            // Kind 3: a chain of dialogue steps, where the second int holds the last step reached
            // and the NPC's step must be exactly one higher. Example: if [2] is 4, a stored step
            // of 3 with a step 4 NPC completes; a stored step of 1 with a step 2 NPC stores 2 and
            // returns 4.
            if (MainGameCanvas.questSlots[base] >> 16 == questStep >> 16 && MainGameCanvas.questSlots[1 + base] == (questStep & 0xffff) - 1) {
                if ((questStep & 0xffff) == this.rewardTable[(questStep >> 16) - 1][2]) {
                    result = 2;
                } else {
                    MainGameCanvas.questSlots[1 + base] = questStep & 0xffff;
                    result = 4;
                }
            } else {
                result = 1;
            }
        }

        if (result == 2) {
            // The reward row is picked from the quest id in the slot; the high half of [5] is the
            // first reward item and the low half, loaded at the end of this loop, the second.
            int rewardId = this.rewardTable[(MainGameCanvas.questSlots[base] >> 16) - 1][5] >> 16;

            for(int n = 0; n < 2; ++n) {
                if (rewardId != 0) {
                    int[] equipStats = new int[]{rewardId << 16 | 1, 0};

                    // four random bonus points spread over the four packed attribute bytes
                    for(int m = 0; m < 4; ++m) {
                        // Math.abs of nextInt() % 4 is 0 to 3, so each of four points lands on one
                        // of the four bytes read by drawStatus. Example: picks 2, 0, 2 and 3 give
                        // 0x01020001.
                        int slot = Math.abs(Monster.random.nextInt() % 4);
                        equipStats[1] += 1 << slot * 8;
                    }

                    // These three ids get fixed stats instead: 33686018 is 0x02020202, so 2 in
                    // each byte.
                    if (equipStats[0] >> 16 == 246 || equipStats[0] >> 16 == 346 || equipStats[0] >> 16 == 146) {
                        equipStats = new int[]{equipStats[0] >> 16 << 16 | 1, 33686018};
                    }

                    // Stops as soon as one item does not fit, before any gold, experience or flag
                    // is granted.
                    if (this.player.addItem(equipStats) != 0) {
                        return 3;
                    }

                    this.player.messageLog = new StringBuffer().append(this.player.messageLog).append("  获得: ").append(this.player.skills[0].getItemName(rewardId)).toString();
                }

                rewardId = this.rewardTable[(MainGameCanvas.questSlots[base] >> 16) - 1][5] & 0xffff;
            }

            // Gold comes from the high half and experience from the low half of [4], and both
            // amounts are appended to the player's message log.
            this.player.gold += this.rewardTable[(MainGameCanvas.questSlots[base] >> 16) - 1][4] >> 16;
            this.player.messageLog = new StringBuffer().append(this.player.messageLog).append("  获得金钱: ").append(this.rewardTable[(MainGameCanvas.questSlots[base] >> 16) - 1][4] >> 16).toString();
            this.player.exp += this.rewardTable[(MainGameCanvas.questSlots[base] >> 16) - 1][4] & 0xffff;
            this.player.messageLog = new StringBuffer().append(this.player.messageLog).append("  获得经验: ").append(this.rewardTable[(MainGameCanvas.questSlots[base] >> 16) - 1][4] & 0xffff).toString();
            // levelUp runs after experience is added so the gain can take effect at once.
            this.player.levelUp();
            // Quest 5 also grants exactly one more level by filling experience to the requirement
            // before a second levelUp.
            if (MainGameCanvas.questSlots[base] >> 16 == 5) {
                this.player.exp = this.player.getExpNeeded();
                this.player.levelUp();
            }

            if (MainGameCanvas.questSlots[base] >> 16 == 3) {
                this.player.skills[3].levelUp(this.player);
            }

            // Removes the handed-in item stacks, second requirement first; this happens after the
            // rewards were added.
            for(int i = 1; i >= 0; --i) {
                if (questItems[i] != -1) {
                    this.player.removeItem(questItems[i], 0);
                }
            }

            // Marks the quest finished before its slot is cleared, as the id is read from the
            // slot.
            MainGameCanvas.flags[(MainGameCanvas.questSlots[base] >> 16) - 1] = 1;

            for(int m = base; m < base + 5; ++m) {
                MainGameCanvas.questSlots[m] = 0;
            }

            // Shifts later slots up like the quest-drop code in handleKey, so occupied slots stay
            // contiguous.
            for(int m = base / 5; m < 2; ++m) {
                for(int j = 0; j < 5; ++j) {
                    MainGameCanvas.questSlots[m * 5 + j] = MainGameCanvas.questSlots[(m + 1) * 5 + j];
                    MainGameCanvas.questSlots[(m + 1) * 5 + j] = 0;
                }
            }

            return result;
        }

        return result;
    }

    /**
     * Acts on the selected inventory row, only when the column cursor is 0: the item's hundreds
     * digit chooses what happens, and the list is rebuilt afterwards in every case except an empty
     * row.
     */
    private void useItem() {
        int temp = 0;
        int typeId = 0;
        if (this.player.inventory[this.selectedRow][0] == 0) {
            return;
        }

        // Example: item id 206 gives type 2, which goes into equipment[1].
        typeId = (this.player.inventory[this.selectedRow][0] >> 16) / 100;
        if (this.selectedIndex == 0) {
            switch(typeId) {
                case 0:
                    // potions go to the hotkey slot of key '6'
                    this.player.hotkeys[5] = 0x360000 | this.player.inventory[this.selectedRow][0] >> 16;
                    this.messageCode = 6;
                    break;
                case 1:
                case 2:
                case 3:
                    // Below the item's level requirement nothing moves and message 3 is shown.
                    if (this.player.level < this.player.skills[0].getLevelRequirement(this.player.inventory[this.selectedRow][0] >> 16)) {
                        this.messageCode = 3;
                        break;
                    }

                    temp = 0;
                    // A piece already worn goes back into the inventory first; if it does not fit
                    // the swap is cancelled with message 2.
                    if (this.player.equipment[typeId - 1][0] != 0) {
                        temp = this.player.addItem(this.player.equipment[typeId - 1]);
                    }

                    if (temp == 0) {
                        // Copies the whole inventory row, id and bonus stats, into the equipment
                        // slot before the inventory entry is removed.
                        System.arraycopy(this.player.inventory[this.selectedRow], 0, this.player.equipment[typeId - 1], 0, this.player.equipment[0].length);
                        this.player.removeItem(this.player.inventory[this.selectedRow][0] >> 16, this.selectedRow);
                        this.messageCode = 5;
                    } else {
                        this.messageCode = 2;
                    }
            }
        }

        // Rebuilding moves the cursor up one row, so it stays valid after the equipped item left
        // the list.
        this.resetSelection();
        this.refreshDescription();
    }

    /**
     * Splits text into lines of at most width - margin pixels, writing start | length << 16 into
     * lineOffsets; example: with a 128 px panel and margin 36, a line stops once it is 92 px wide
     * or more.
     */
    public void wrapText(int margin) {
        int startIndex = 0;
        boolean lineBroken = false;
        int pos = 0;
        this.lineCount = 0;

        try {
            while(pos < this.text.length() && this.text != null) {
                if (this.text.charAt(pos) == '\n') {
                    // Newlines are consumed as line breaks and kept as a space so offsets stay
                    // unchanged.
                    this.text.setCharAt(pos, ' ');
                    lineBroken = true;
                } else if (startIndex != pos && this.font.stringWidth(this.text.toString().substring(startIndex, pos)) >= this.width - margin) {
                    lineBroken = true;
                    --pos;
                }

                if (lineBroken) {
                    // The length includes the character at pos; example: a newline at pos 12 on a
                    // line starting at 0 records length 13.
                    this.lineOffsets[this.lineCount++] = startIndex | pos - startIndex + 1 << 16;
                    startIndex = pos + 1;
                    lineBroken = false;
                }

                // Characters after the last newline or break are never recorded, so text without a
                // final newline loses its tail.
                ++pos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called once per frame: advances scrollPos toward a per-screen limit, toggles the blink and
     * ages the status message; returns 1 when a "开场" or "结束" text has fully scrolled, otherwise 0.
     */
    public int updateFrame() {
        int threshold = 0;
        int exitCode = 0;
        if (!this.screen.equals("物品") && !this.screen.equals("卖") && !this.screen.equals("买")) {
            if (!this.screen.equals("技能") && !this.screen.equals("学习")) {
                if (this.screen.equals("打造")) {
                    // Description screens scroll about 10 px per wrapped line.
                    threshold = this.lineCount * 10;
                } else if (!this.screen.equals("开场") && !this.screen.equals("结束")) {
                    if (this.screen.equals("关于")) {
                        // "关于" keeps its fixed scrollPos and stops here, so blink and message
                        // timers do not advance on it.
                        return exitCode;
                    }
                } else {
                    // Story screens scroll the full text plus one more width; example: 20 lines of
                    // a 14 px font on a 176 px panel give 280 + 176 + 88 = 544, reached from 64
                    // after 160 frames.
                    threshold = this.font.getHeight() * this.lineCount + this.width;
                }
            } else {
                threshold = this.lineCount * 10;
            }
        } else if (this.currentItems[this.selectedRow][0] >> 16 != 0) {
            threshold = this.lineCount * 10;
        }

        // Every threshold gets half the width added, matching the scrollPos handleKey sets after a
        // key, so screens without their own limit stay at that position or restart from 64.
        threshold += this.width / 2;
        if (this.scrollPos < threshold) {
            this.scrollPos += 3;
        } else {
            this.scrollPos = 64;
            if (this.screen.equals("开场") || this.screen.equals("结束")) {
                return 1;
            }
        }

        // Flips between 0 and 1 each frame for the hotkey highlight.
        this.blinkState = this.blinkState == 0 ? 1 : 0;
        if (this.messageCode != -1) {
            ++this.messageTimer;
        }

        // A message disappears after 10 frames.
        if (this.messageTimer >= 10) {
            this.messageCode = -1;
            this.messageTimer = 0;
        }

        this.setVisible(true, 1);
        return exitCode;
    }

    /**
     * Rebuilds text for the selected skill, item or town and wraps it with a screen-specific
     * margin; other screens keep their current text unchanged.
     */
    private void refreshDescription() {
        String description = null;
        int margin = 50;
        if (!this.screen.equals("技能") && !this.screen.equals("学习")) {
            if (!this.screen.equals("物品") && !this.screen.equals("买") && !this.screen.equals("卖")) {
                if (this.screen.equals("传送")) {
                    description = this.townTexts[this.selectedIndex];
                    margin = 36;
                }
            } else {
                String prefix = "";
                if (this.screen.equals("买")) {
                    // The shop price line begins with the screen name, here "买" followed by "价:".
                    prefix = new StringBuffer().append(prefix).append(this.screen).append("价:").append(this.player.skills[0].getCost(this.currentItems[this.selectedRow][0] >> 16)).toString();
                } else if (this.screen.equals("卖")) {
                    prefix = new StringBuffer().append(prefix).append(this.screen).append("价:").append(this.player.skills[0].getCostShare(this.currentItems[this.selectedRow][0] >> 16)).toString();
                }

                // For "物品" the prefix is empty, so the description starts with a blank line.
                description = new StringBuffer().append(prefix).append("\n").append(this.player.skills[0].getItemName(this.currentItems[this.selectedRow][0] >> 16)).append("\n").append(this.player.skills[0].getItemDescription(this.currentItems[this.selectedRow][0] >> 16)).append("\n").append(this.player.skills[0].getBonusDescription(this.currentItems[this.selectedRow])).toString();
                margin = 50;
            }
        } else {
            description = new StringBuffer().append("[").append(this.player.skills[this.selectedRow].getSkillName()).append("]").append("  等级 ").append(this.player.skills[this.selectedRow].level).append("\n").append(this.player.skills[this.selectedRow].getSkillDescription()).toString();
            margin = 50;
        }

        if (description != null) {
            // Replaced rather than edited because wrapText rewrites the buffer.
            this.text = null;
            this.text = new StringBuffer(description);
            this.wrapText(margin);
        }

    }

    /**
     * Fills text with the description of the quest in the slot under the column cursor, adding
     * remaining counts for kill quests.
     */
    private void showQuestDetail() {
        int offset = this.selectedIndex * 5;
        String questText = this.getQuestText(MainGameCanvas.questSlots[offset] >> 16);
        if ((MainGameCanvas.questSlots[offset] & 0xffff) == 1) {
            questText = new StringBuffer().append(questText).append("\n 还剩下: \n").toString();

            for(int i = 1; i <= 2; ++i) {
                if (MainGameCanvas.questSlots[offset + i] != 0) {
                    StringBuffer sb = new StringBuffer().append(questText);
                    if (i == 1) {
                        // The fourth int packs the level of the first target in its high half and
                        // of the second in its low half.
                        sb.append(MainGameCanvas.questSlots[offset + 3] >> 16);
                    } else {
                        sb.append(MainGameCanvas.questSlots[offset + 3] & 0xffff);
                    }

                    sb.append("级");
                    sb.append(Monster.monsterNames[MainGameCanvas.questSlots[offset + i] >> 16]);
                    // Counts below 0 are shown as 0.
                    sb.append((MainGameCanvas.questSlots[offset + i] & 0xffff) > 0 ? MainGameCanvas.questSlots[offset + i] & 0xffff : 0);
                    questText = sb.append(" 只\n").toString();
                }
            }
        }

        this.text = new StringBuffer(questText);
        this.wrapText(36);
        // rowLimit is the number of lines that do not fit in a page of (height - 155) / font
        // height lines, and it sets how far handleKey lets the text scroll.
        this.rowLimit = this.lineCount - (this.height - 155) / this.font.getHeight();
        int pages = this.rowLimit > 0 ? this.rowLimit : 1;
        this.scrollRange = 128;
        // pages is at least 1, so the division cannot be by zero.
        this.animTick = this.scrollRange / pages;
    }

    /**
     * Switches to the named screen and sets its cursor limits and text; the row and column cursors
     * are not reset except where a branch does so.
     */
    public void setScreen(String screenName) {
        this.screen = screenName;
        if (!this.screen.equals("学习") && !this.screen.equals("技能")) {
            if (this.screen.equals("状态")) {
                this.columnLimit = 1;
                // The status tab shows 3 + sizeLevel of 5 rows and the equipment tab 2 + sizeLevel
                // of 4 rows, so a last start row of 2 - sizeLevel keeps both tabs within their
                // arrays.
                this.rowLimit = 2 - this.sizeLevel;
                this.visibleCount = 1;
            } else if (!this.screen.equals("物品") && !this.screen.equals("买") && !this.screen.equals("卖")) {
                if (this.screen.equals("传送")) {
                    this.rowLimit = 1;
                    this.visibleCount = 1;
                    // Four towns, matching townTexts.
                    this.columnLimit = 3;
                    this.text = new StringBuffer(this.townTexts[0]);
                    this.wrapText(36);
                } else if (this.screen.equals("任务")) {
                    this.visibleCount = 1;
                    this.columnLimit = 2;
                    this.selectedIndex = 0;
                    // Starts on the first quest slot.
                    this.showQuestDetail();
                } else if (this.screen.equals("地图")) {
                    this.rowLimit = 70;
                    this.columnLimit = 80;
                    // Starts the map view on the current map's rectangle, then sends one DOWN and
                    // one RIGHT through handleKey, which also refreshes and redraws.
                    this.selectedIndex = this.mapRects[Monster.map.mapState][0] / 4;
                    this.selectedRow = this.mapRects[Monster.map.mapState][1] / 4;
                    this.handleKey(-2, 0);
                    this.handleKey(-4, 0);
                } else if (this.screen.equals("开场")) {
                    this.text = new StringBuffer(this.introTexts[0]);
                    this.wrapText(24);
                } else if (this.screen.equals("结束")) {
                    this.text = new StringBuffer(this.introTexts[1]);
                    this.wrapText(24);
                } else if (this.screen.equals("关于")) {
                    this.text = new StringBuffer(this.introTexts[3]);
                    this.wrapText(24);
                    // Puts the credits in a fixed place: drawScrollingText then draws at height +
                    // 64 - (height + 50) = 14 px, and updateFrame does not move it.
                    this.scrollPos = this.height + 50;
                } else if (this.screen.equals("帮助")) {
                    this.text = new StringBuffer(this.introTexts[2]);
                    this.text.append("\n客服电话：000-00000000\n客服Email：service@monternet.net\n\n深圳市青松软件\n\n  ");
                    this.wrapText(24);
                    // Allows scrolling until the last line reaches the bottom of the page; a text
                    // shorter than a page gives a negative limit, which handleKey clamps to 0.
                    this.rowLimit = this.lineCount - (this.height - 40) / this.font.getHeight();
                }
            } else {
                // Rebuilds the list before the description, which reads currentItems at the
                // cursor.
                this.resetSelection();
                this.visibleCount = 2 + this.sizeLevel;
                this.refreshDescription();
            }
        } else {
            // Seven skill rows (0 to 6) and five quick-bar columns (0 to 4).
            this.rowLimit = 6;
            this.visibleCount = 1 + this.sizeLevel;
            this.columnLimit = 4;
            this.refreshDescription();
        }

    }

    /**
     * Builds currentItems for the list screens and sets rowLimit to the index of the last filled
     * row, or -1 when empty; the cursor and scroll also step back one row, floored at 0, so
     * removing an entry cannot leave them past the end.
     */
    private void resetSelection() {
        int rowCount = 0;
        this.selectedRow = this.selectedRow - 1 >= 0 ? this.selectedRow - 1 : 0;
        this.rowScroll = this.rowScroll - 1 >= 0 ? this.rowScroll - 1 : 0;
        this.scrollRange = 75;
        int i;
        if (this.screen.equals("买")) {
            this.currentItems = new int[this.itemIds.length][2];

            for(i = 0; i < this.currentItems.length; ++i) {
                // Each shop item is offered as a stack of one with no bonus stats.
                this.currentItems[i][0] = this.itemIds[i] << 16 | 1;
            }
        } else {
            // Shares the player's inventory array rather than copying it, so sales and equipping
            // appear in the list at once.
            this.currentItems = this.player.inventory;
        }

        // Counting stops at the first empty entry, so only the leading filled entries are listed.
        for(i = 0; i < this.currentItems.length && this.currentItems[i][0] != 0; ++i) {
            ++rowCount;
        }

        this.rowLimit = rowCount - 1;
    }

    /**
     * Column 0 shows suit bonuses and the stat rows; column 1 shows equipped item names and the
     * bonus stat totals, each scrolling by selectedRow.
     */
    private void drawStatus(Graphics g) {
        int offsetX = 3;
        int offsetY = 24;
        g.setColor(14342874);
        g.drawRect(offsetX, offsetY, 122, 90 + this.sizeLevel * 20);
        g.setColor(4013373);
        g.fillRect(offsetX + 1, offsetY + 1, 121, 89 + this.sizeLevel * 20);
        g.setClip(offsetX + 4, offsetY + 6, 24, 28);
        g.drawImage(this.panelIcon, offsetX + 4, offsetY + 6, Graphics.TOP | Graphics.LEFT);
        int lineSpacing = 15;
        int i;
        if (this.selectedIndex == 0) {
            g.setClip(0, 0, this.width, this.height);
            int rightX = 42;
            int recordY = 30;
            int extraAttack = 0;
            g.setColor(65280);
            // Equipment ids sharing (id - 1) % 100 / 5 belong to one group; example: 106, 206 and
            // 306 all give 1, so wearing all three gives the 30% attack bonus.
            if (this.player.equipment[0][0] != 0 && this.player.equipment[1][0] != 0 && this.player.equipment[2][0] != 0 && ((this.player.equipment[0][0] >> 16) - 1) % 100 / 5 == ((this.player.equipment[1][0] >> 16) - 1) % 100 / 5 && ((this.player.equipment[2][0] >> 16) - 1) % 100 / 5 == ((this.player.equipment[0][0] >> 16) - 1) % 100 / 5) {
                extraAttack = 30;
            }

            g.drawString(new StringBuffer().append("附加攻击:").append(extraAttack).append("%").toString(), rightX, recordY, Graphics.TOP | Graphics.LEFT);
            int extraDefense;
            // The defense bonus only needs equipment[1] and equipment[2] to match.
            if (this.player.equipment[1][0] != 0 && this.player.equipment[2][0] != 0 && ((this.player.equipment[1][0] >> 16) - 1) % 100 / 5 == ((this.player.equipment[2][0] >> 16) - 1) % 100 / 5) {
                extraDefense = 30;
            } else {
                extraDefense = 0;
            }

            g.drawString(new StringBuffer().append("附加防御:").append(extraDefense).append("%").toString(), rightX, recordY + lineSpacing, Graphics.TOP | Graphics.LEFT);
            int recordX = 10;
            int rowsY = 68;
            g.setColor(65280);
            String[] rows = new String[]{new StringBuffer().append("等级: ").append(this.player.level).toString(),
                    new StringBuffer().append("生命: ").append(this.player.hp).append("/").append(this.player.getMaxHp()).toString(),
                    new StringBuffer().append("经验: ").append(this.player.exp).append("/").append(this.player.getExpNeeded()).toString(),
                    new StringBuffer().append("攻击: ").append(this.player.getMinAttack()).append(" - ").append(this.player.getMaxAttack()).toString(),
                    new StringBuffer().append("防御: ").append(this.player.getDefense()).toString()};

            for(i = 0; i < 3 + this.sizeLevel; ++i) {
                g.drawString(rows[this.selectedRow + i], recordX, rowsY + lineSpacing * i, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int iconAreaX = 54;
            int iconAreaY = 26;
            g.setColor(1048575);

            for(i = 0; i < 3; ++i) {
                g.setClip(0, 0, this.width, this.height);
                g.drawString(this.player.skills[0].getItemName(this.player.equipment[i][0] >> 16), iconAreaX, iconAreaY + i * 13 + 5, Graphics.TOP | Graphics.LEFT);
            }

            int statValueX = 9;
            int statLabelY = 71;
            g.setColor(65280);
            String[] statNames = new String[]{"闪避率:", "致命一击率:", "附加生命:", "怒气增加:"};

            for(i = 0; i < 2 + this.sizeLevel; ++i) {
                // Adds byte (selectedRow + i) of the bonus word of each of the three equipment
                // pieces, the same bytes grantReward fills.
                int statTotal = (this.player.equipment[0][1] >> (this.selectedRow + i) * 8 & 255) + (this.player.equipment[1][1] >> (this.selectedRow + i) * 8 & 255) + (this.player.equipment[2][1] >> (this.selectedRow + i) * 8 & 255);
                g.drawString(new StringBuffer().append(statNames[this.selectedRow + i]).append(" ").append(statTotal).append("").toString(), statValueX, statLabelY + lineSpacing * i, Graphics.TOP | Graphics.LEFT);
            }
        }

        this.drawArrows(g, 110, 97 + this.sizeLevel * 20, 8);
        this.drawColumnHighlight(g, 15, 5, 33);
        String[] tabLabels = new String[]{"状态", "装备"};

        for(i = 0; i < 2; ++i) {
            // Tabs are 80 px apart, so the labels are placed with spacing 33 while the caps move
            // by the tile width.
            this.drawTab(g, 15, 5, 33, 80, i, tabLabels[i]);
        }

    }

    /**
     * Guide screen: a title bar, a bottom bar with the return label, the text page starting at
     * selectedRow and a striped scroll bar whose thumb follows selectedRow.
     */
    private void drawGuide(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        int lineHeight = this.font.getHeight();
        g.setColor(14078934);
        g.fillRect(0, 0, this.width, 20);
        g.setColor(0);
        String title = "用户指南";
        // Drawn twice, one pixel apart, to give the title a shadow.
        g.drawString(title, this.width / 2 + 1, 11 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255);
        g.drawString(title, this.width / 2, 10 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.fillRect(0, this.height - 20, this.width, 20);
        g.setColor(0);
        g.drawString("返回", this.width - 4, this.height - (20 - lineHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(15723503);
        g.fillRect(0, 20, this.width, this.height - 40);
        g.setColor(0);
        // Shows one line less than fits in the area between the two 20 px bars.
        this.drawTextLines(g, 0, 25, (this.height - 40) / this.font.getHeight() - 1, this.selectedRow);
        int scrollBarWidth = this.width / 20;
        g.setColor(0);
        g.fillRect(this.width - this.width / 20, 20, scrollBarWidth, this.height - 40);
        g.setColor(16737536);

        for(int y = 20; y < this.height - 20; y += 2) {
            g.drawLine(this.width - scrollBarWidth, y, this.width, y);
        }

        g.setColor(16711680);
        int scrollRange = this.lineCount - (this.height - 40) / this.font.getHeight();
        if (scrollRange > 0) {
            // Moves the thumb over the bar height less its 30 px; example: height 208, 14 px font,
            // 40 lines give a range of 28, so row 28 puts the thumb at 138 + 20 = 158, ending at
            // the bottom bar.
            g.fillRect(this.width - scrollBarWidth, this.selectedRow * (this.height - 40 - 30) / scrollRange + 20, scrollBarWidth, 30);
        }

    }

    /**
     * List screen for items, buying and selling: a header with the count held of the selected item
     * and the gold, icons for the visible rows, the cursor box and the scrolling description.
     */
    private void drawShop(Graphics g) {
        int offsetX = 23;
        int offsetY = 5;
        g.setClip(offsetX, offsetY, 17, 17);
        g.drawImage(this.iconSheet, offsetX - 0, offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(offsetX + 45, offsetY, 17, 17);
        g.drawImage(this.iconSheet, offsetX + 45 - 17, offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.width, this.height);
        int itemCount = 0;

        // Searches by id, so in "买" the header shows how many of the offered item the player
        // already holds.
        for(int i = 0; i < this.player.inventory.length; ++i) {
            if (this.currentItems[this.selectedRow][0] >> 16 == this.player.inventory[i][0] >> 16) {
                itemCount = this.player.inventory[i][0] & 0xffff;
                break;
            }
        }

        g.drawString(new StringBuffer().append("").append(itemCount).toString(), offsetX + 22, offsetY + 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("").append(this.player.gold).toString(), offsetX + 67, offsetY + 4, Graphics.TOP | Graphics.LEFT);
        this.drawCursor(g, 29, 22, 28, 23, 95, 90 + this.sizeLevel * 20, 4);
        this.drawArrows(g, 9, 15, 86 + this.sizeLevel * 20);
        int iconX = 5;
        int iconY = 24;

        for(int row = 0; row < 3 + this.sizeLevel; ++row) {
            // Reads 3 + sizeLevel rows from rowScroll; empty rows are skipped.
            if (this.currentItems[row + this.rowScroll][0] != 0) {
                int iconIndex;
                // Ids above 500 use cell 4 for 501 and cell 5 otherwise; lower ids use their
                // hundreds digit, so potions use cell 0.
                if (this.currentItems[row + this.rowScroll][0] >> 16 > 500) {
                    if (this.currentItems[row + this.rowScroll][0] >> 16 == 501) {
                        iconIndex = 4;
                    } else {
                        iconIndex = 5;
                    }
                } else {
                    iconIndex = (this.currentItems[row + this.rowScroll][0] >> 16) / 100;
                }

                g.setClip(iconX, iconY + row * 20 + row * 4, 20, 20);
                g.drawImage(this.itemSheet, iconX - iconIndex * 20, iconY + row * 20 + row * 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        int textX = 32;
        int textY = 27;
        if (this.currentItems[this.selectedRow][0] >> 16 != 0) {
            g.setColor(16777215);
            g.setClip(textX, textY, 92, 78);
            // The text starts at textY + 84 - scrollPos and rises as updateFrame increases
            // scrollPos; the clip hides lines outside the 92 by 78 box.
            this.drawTextLines(g, textX, textY + 84 - this.scrollPos, this.lineCount, 0);
            g.setClip(0, 0, this.width, this.height);
        }

        g.setColor(16776960);
        g.drawString("确定", 3, this.height - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Quest screen: the text of the selected quest from the current row, and two tabs labelled
     * with the quests in the visible slots.
     */
    private void drawTasks(Graphics g) {
        int offsetX = 3;
        int offsetY = 22;
        g.setColor(14342874);
        g.drawRect(offsetX, offsetY, 122, 90 + this.sizeLevel * 20);
        g.setColor(4013373);
        g.fillRect(offsetX + 1, offsetY + 1, 121, 89 + this.sizeLevel * 20);
        g.setColor(65280);
        this.drawTextLines(g, 9, 28, 5 + this.sizeLevel, this.selectedRow);
        this.drawArrows(g, 110, 97 + this.sizeLevel * 20, 8);
        this.drawColumnHighlight(g, 10, 3, 53);

        for(int i = 0; i < 2; ++i) {
            // Each slot is five ints, so the header of visible slot i is at (i + colScroll) * 5.
            int questId = MainGameCanvas.questSlots[(i + this.colScroll) * 5] >> 16;
            String label = this.getQuestLabel(questId);
            this.drawTab(g, 10, 3, 53, 116, i, label);
        }

    }

    /**
     * Shared layout for "技能" and "学习": the top shows the quick bar or the learning requirements,
     * then skill icons, the cursor, the description and the skill point total.
     */
    private void drawSkills(Graphics g) {
        int quickBarX = 1;
        int quickBarY = 1;
        if (this.screen.equals("技能")) {
            drawQuickBar(g, quickBarX, quickBarY, this.player, this.itemSheet, this.digitSheet, this.iconSheet, false);
            g.setColor(16711611);
            if (this.blinkState == 1) {
                // Two nested outlines mark the selected slot on frames where blinkState is 1.
                g.drawRect(quickBarX + this.selectedIndex * 20 + this.selectedIndex - 1, quickBarY - 1, 20, 20);
                g.drawRect(quickBarX + this.selectedIndex * 20 + this.selectedIndex, quickBarY, 19, 19);
            }
        } else if (this.screen.equals("学习")) {
            g.setColor(16776960);
            if (this.player.skills[this.selectedRow].level < this.player.skills[this.selectedRow].maxLevel) {
                g.drawString(new StringBuffer().append("需要等级 : ").append(this.player.skills[this.selectedRow].getRequiredLevel()).toString(), quickBarX + 2, quickBarY, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("需要技能点 : ").append(this.player.skills[this.selectedRow].getSkillPointCost()).toString(), quickBarX + 2, quickBarY + 15, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("技能无法再提升！", quickBarX + 2, quickBarY, Graphics.TOP | Graphics.LEFT);
            }
        }

        this.drawArrows(g, 9, 29, 59 + this.sizeLevel * 24);
        this.drawCursor(g, 31, 37, 28, 22, 90, 62 + this.sizeLevel * 20, 3);
        int iconX = 6;
        int iconY = 39;

        for(int row = 0; row < 2 + this.sizeLevel; ++row) {
            // Skill icons start at cell 6 of the item sheet, and row i of the window shows skill
            // rowScroll + i.
            int iconIndex = this.rowScroll + 6;
            g.setClip(iconX, iconY + row * 20 + row * 3, 20, 20);
            g.drawImage(this.itemSheet, iconX - (iconIndex + row) * 20, iconY + row * 20 + row * 3, Graphics.TOP | Graphics.LEFT);
        }

        int clipX = 34;
        int clipY = 41;
        if (this.screen.equals("技能")) {
            // Unlearned skills are greyed in "技能".
            if (this.player.skills[this.selectedRow].level != 0) {
                g.setColor(16777215);
            } else {
                g.setColor(8487297);
            }
        } else if (this.screen.equals("学习")) {
            // A learnable skill is drawn white, otherwise grey. The skill point total shown below
            // is skillPoints.
            if (this.player.level >= this.player.skills[this.selectedRow].getRequiredLevel() && this.player.skillPoints >= this.player.skills[this.selectedRow].getSkillPointCost()) {
                g.setColor(16777215);
            } else {
                g.setColor(8487297);
            }
        }

        g.setClip(clipX, clipY, 90, 55);
        // Same rising text as in drawShop, clipped to a 90 by 55 box.
        this.drawTextLines(g, clipX, clipY + 84 - this.scrollPos, this.lineCount, 0);
        g.setClip(0, 0, this.width, this.height);
        int infoX = 4;
        g.drawString("确定", infoX, this.height - 4, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(65280);
        g.drawString(new StringBuffer().append("技能点数:").append(this.player.skillPoints).toString(), 33, 102 + this.sizeLevel * 25, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws every map rectangle shifted by the scroll cursor (3 px per step), coloured by group,
     * with a marker for the player on the current map and a name on each.
     */
    private void drawMap(Graphics g) {
        g.setClip(4, 4, this.width - 8, this.height - 23);

        for(int i = 0; i < this.mapRects.length; ++i) {
            if (i != 0 && i != 1 && i != 2 && i != 8 && i != 12 && i != 13) {
                if (i != 4 && i != 6 && i != 7 && i != 14) {
                    if (i != 3 && i != 9 && i != 15) {
                        g.setColor(10061429);
                    } else {
                        g.setColor(16763904);
                    }
                } else {
                    g.setColor(10079743);
                }
            } else {
                g.setColor(6802227);
            }

            g.fillRect(this.mapRects[i][0] + 4 - this.selectedIndex * 3, this.mapRects[i][1] + 4 - this.selectedRow * 3, this.mapRects[i][2], this.mapRects[i][3]);
            if (Monster.map.mapState == i) {
                g.setColor(255);
                // Player position becomes map pixels at 3 px per 24 px tile; example: posX 240
                // gives 10 tiles and an offset of 30.
                g.fillRect(this.mapRects[i][0] + 3 - this.selectedIndex * 3 + this.player.posX / 24 * 3, this.mapRects[i][1] + 3 - this.selectedRow * 3 + this.player.posY / 24 * 3, 6, 6);
            }

            g.setColor(0);
            g.drawRect(this.mapRects[i][0] + 4 - this.selectedIndex * 3, this.mapRects[i][1] + 4 - this.selectedRow * 3, this.mapRects[i][2] - 1, this.mapRects[i][3] - 1);
            if (i == 0) {
                // Rectangles 0, 6 and 10 get their name drawn one character per line, 15 px apart,
                // starting 15 px above the usual label position.
                g.drawString("名", this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3 - 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("剑", this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3 - 15 + 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("庄", this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3 - 15 + 15 + 15, Graphics.TOP | Graphics.HCENTER);
            } else if (i == 6) {
                g.drawString("龙", this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3 - 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("潭", this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3 + 15, Graphics.TOP | Graphics.HCENTER);
            } else if (i == 10) {
                g.drawString("鬼", this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3 - 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("冢", this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3 - 15 + 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("谷", this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3 - 15 + 15 + 15, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(MapLayer.placeNames[i], this.mapRects[i][0] + 4 + this.mapRects[i][2] / 2 - this.selectedIndex * 3, this.mapRects[i][1] + 4 + this.mapRects[i][3] / 2 - 5 - this.selectedRow * 3, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    private void drawScrollingText(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(16773632);
        // Text starts at the bottom edge when scrollPos is 64 and rises 3 px per frame as
        // updateFrame advances it.
        this.drawTextLines(g, 12, -1 * this.scrollPos + this.height + 64, this.lineCount, 0);
    }

    /**
     * Teleport screen: the fee, the selected town's text and tabs named after the target maps,
     * with the confirm label shown only when the selected target can be used.
     */
    private void drawTeleport(Graphics g) {
        int offsetX = 3;
        int offsetY = 4;
        g.setColor(16776960);
        g.drawString(new StringBuffer().append("需要金钱 : ").append(this.player.level * 10).toString(), offsetX + 0, offsetY + 0, Graphics.TOP | Graphics.LEFT);
        offsetX = 3;
        offsetY = 39;
        g.setColor(14342874);
        g.drawRect(offsetX, offsetY, 122, 74);
        g.setColor(4013373);
        g.fillRect(offsetX + 1, offsetY + 1, 121, 73);
        g.setColor(65280);
        this.drawTextLines(g, 9, 42, 5, this.selectedRow);
        this.drawColumnHighlight(g, 10, 19, 53);

        for(int i = 0; i < 2; ++i) {
            // The tab names come from the map ids in the high halves of the visible map flags.
            String mapName = MapLayer.placeNames[MapLayer.mapFlags[i + this.colScroll] >> 16];
            this.drawTab(g, 10, 19, 53, 116, i, mapName);
        }

        this.drawArrows(g, 110, 97, 8);
        offsetX = 4;
        g.setClip(0, 0, this.width, this.height);
        // Uses the same open and not-current checks as handleKey, but not the gold check, so the
        // label can show when gold is short.
        if ((MapLayer.mapFlags[this.selectedIndex] & 0xffff) != 0 && MapLayer.mapFlags[this.selectedIndex] >> 16 != Monster.map.mapState) {
            g.drawString("传送", offsetX, this.height - 4, Graphics.BOTTOM | Graphics.LEFT);
        }

    }
}
