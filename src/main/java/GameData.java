/*
 * Holds the game's fixed tables: place names, items and their stats, skills, enemies, drops, the
 * shop stock, menu labels and the story data. Every member is static; GameCanvas.initData still
 * creates one instance (textData), so the tables are read both as GameData.x and textData.x.
 * There is no logic here, only array literals.
 */

/**
 * 游戏数据表
 */
public class GameData {
    /**
     * Place names by map number 0..18, shown on the travel loading screen. Map 0 is the start
     * village, map 1 the field outside it, map 2 the pass behind the gate and map 3 the final
     * boss's lair.
     */
    static String[] locationNames = new String[]{
        "桃源村", "村外荒野", "黑风峡", "药王谷", "青云镇",
        "落霞山", "古松林", "寒江渡", "白石城", "绝情崖",
        "藏剑阁", "铁木寨", "烟雨楼", "幽冥洞", "天池",
        "千佛寺", "卧虎岭", "金沙滩", "紫霄峰"};

    /**
     * Item names by id. Ids 0-19 are equipment, five per slot (slot = id / 5, in categoryNames
     * order): 0-4 weapons, 5-9 armour, 10-14 headgear, 15-19 accessories. Ids 20-28 are used from
     * the bag or in battle: 20-22 heal HP, 23-25 heal MP (25 both), 26 is what the first two bosses
     * hand out, 27 and 28 are spent by skills 4 and 5.
     */
    static String[] itemNames = new String[]{
        // 0-4 weapons
        "木剑", "铁剑", "青钢剑", "龙泉剑", "紫电剑",
        // 5-9 armour
        "布衣", "皮甲", "锁子甲", "鱼鳞甲", "金丝甲",
        // 10-14 headgear
        "布头巾", "竹斗笠", "铁盔", "紫金冠", "凤翅盔",
        // 15-19 accessories
        "护身符", "玉佩", "灵珠项链", "七星戒指", "太极玉环",
        // 20-28 usable items
        "金创药", "续命丹", "九转还魂丹", "回气散", "凝神丹",
        "天香玉露", "灵芝草", "招回石", "魔法石"};

    /**
     * Per item: HP, MP, attack, magic attack, defence, price. For equipment columns 0-4 are the
     * bonuses BattleScreen.updateStats adds to max HP, max MP, attack, magic attack and defence.
     * For usable items columns 0 and 1 are the HP and MP that ShopScreen.useItem heals. Prices
     * are even, so the half price paid on a sale is exact.
     */
    static int[][] itemStats = new int[][]{
        // weapons: attack, later magic attack too
        {0, 0, 5, 0, 0, 40},
        {0, 0, 10, 0, 0, 120},
        {0, 0, 18, 0, 0, 300},
        {0, 0, 28, 5, 0, 600},
        {0, 0, 40, 10, 0, 1200},
        // armour: defence and some HP
        {0, 0, 0, 0, 3, 30},
        {10, 0, 0, 0, 6, 100},
        {20, 0, 0, 0, 10, 260},
        {40, 0, 0, 0, 15, 520},
        {60, 0, 0, 0, 22, 1000},
        // headgear: defence and MP
        {0, 10, 0, 0, 1, 30},
        {0, 20, 0, 0, 2, 80},
        {20, 20, 0, 0, 4, 200},
        {30, 40, 0, 3, 6, 450},
        {50, 60, 0, 5, 9, 900},
        // accessories: magic attack and MP
        {0, 10, 0, 2, 0, 40},
        {10, 20, 0, 4, 0, 120},
        {10, 30, 0, 7, 0, 280},
        {20, 50, 0, 10, 0, 560},
        {40, 80, 5, 15, 0, 1100},
        // usable: HP and MP healed
        {50, 0, 0, 0, 0, 16},
        {150, 0, 0, 0, 0, 50},
        {400, 0, 0, 0, 0, 150},
        {0, 30, 0, 0, 0, 20},
        {0, 100, 0, 0, 0, 60},
        {200, 200, 0, 0, 0, 200},
        {30, 30, 0, 0, 0, 30},
        // 27 and 28 heal nothing; skills 4 and 5 use them up
        {0, 0, 0, 0, 0, 40},
        {0, 0, 0, 0, 0, 80}};

    /**
     * Skill names. 0 and 1 are known from the start, 2 is learned at level 10, 3 from the first
     * boss, 4 and 5 after the second boss. 4 spends a 招回石 and drains HP; 5 spends a 魔法石,
     * needs more than 50 HP and ignores the enemy's defence.
     */
    static String[] skillNames = new String[]{"流云剑", "烈火掌", "九霄雷动", "寒冰诀", "鬼吟咒", "天火"};

    /**
     * MP cost of each skill. Skills 0 and 1 fit in the 40 MP of a level-1 hero.
     */
    static int[] skillMpCosts = new int[]{4, 10, 35, 24, 20, 40};

    /**
     * Magic attack bonus of each skill in percent: damage = attack + magic attack * (bonus + 100)
     * / 100 (BattleScreen.calcDamage).
     */
    static int[] skillBonuses = new int[]{50, 120, 300, 200, 150, 400};

    /**
     * Enemies by id: HP / 2, attack min, attack max, defence min, defence max, exp. BattleScreen
     * doubles HP and both defence values. Ids 0-5 are wild enemies, 6 and 7 the first two bosses
     * and 8 the final boss, whose defence range is multiplied by 10 below half HP.
     */
    static int[][] enemyTable = new int[][]{
        {15, 9, 13, 1, 2, 20},
        {25, 14, 20, 2, 3, 30},
        {35, 18, 26, 3, 4, 45},
        {50, 26, 34, 4, 6, 65},
        {65, 32, 42, 6, 8, 85},
        {80, 40, 52, 8, 10, 110},
        {130, 28, 40, 3, 5, 200},
        {300, 44, 60, 6, 9, 400},
        {450, 55, 75, 1, 2, 800}};

    /**
     * Drop ids per enemy, one picked at random after a wild win (given half the time). A negative
     * entry means nothing drops.
     */
    static int[][] dropTable = new int[][]{
        {20, 23, 10, -1},
        {20, 23, 0, 15, -1},
        {20, 21, 23, 5, 27},
        {21, 24, 6, 11, 27},
        {21, 24, 16, 28, 1},
        {22, 25, 7, 12, 28},
        {22, 25, 28},
        {22, 25, 28},
        {-1}};

    /**
     * Shop stock: the three cheaper pieces of each slot, the healing items and the two skill
     * stones. Ids 3, 4 and the top pieces of the other slots are only found.
     */
    static int[] shopStock = new int[]{0, 1, 2, 5, 6, 7, 10, 11, 12, 15, 16, 17, 20, 21, 22, 23, 24, 27, 28};

    /**
     * Equipment slot names; the length is the number of slots.
     */
    static String[] categoryNames = new String[]{"武器", "护甲", "头冠", "饰品"};

    /**
     * Labels of itemStats columns 0-4.
     */
    static String[] statLabels = new String[]{"生命", "魔法", "物攻", "魔攻", "防御"};

    /**
     * Cell events per map: triples (id, row, col). A cell with an id starts that id's quest, and
     * the id is also an arrival entry for GameCanvas.startSlot (New Game arrives at entry 3 of
     * map 0). Only maps 0-3 have a story.
     */
    static byte[][] mapEvents = new byte[][]{
        // village: elder, merchant, start, pawnbroker, exit marker, arrival from the field
        {1, 3, 5, 2, 2, 7, 3, 5, 5, 4, 4, 2, 5, 8, 7, 6, 7, 7},
        // field: arrival, first step, guard, marker back, far edge (the gate)
        {1, 5, 1, 2, 5, 2, 3, 4, 6, 4, 5, 0, 5, 5, 11},
        // pass: arrival, boss, marker on
        {1, 4, 1, 2, 4, 4, 3, 6, 2},
        // lair: arrival, final boss
        {1, 4, 1, 2, 4, 3},
        {}, {}, {}, {}, {}, {},
        {}, {}, {}, {}, {}, {}, {}, {}, {}};

    /**
     * Encounter enemy ids per map (empty = no random battles).
     */
    static byte[][] encounterTable = new byte[][]{
        {}, {0, 1, 2}, {}, {}, {}, {}, {}, {}, {}, {},
        {}, {}, {}, {}, {}, {}, {}, {}, {}};

    /**
     * Dialogue line sets for GameCanvas.startTalk, each line "NN" + text (NN = talk head frame +
     * 1, "00" the hero). 0 and 1 the elder, first and later; 2 the merchant; 3 the pawnbroker; 4
     * the first step into the field; 5, 6 and 7 the bosses of boss types 1, 2 and 3.
     */
    static String[][] dialogueLines = new String[][]{
        {"01年轻人，你总算来了。村外荒野近来妖物横行，守关的妖将更是拦住了去路。", "00长老放心，弟子这就去会会它。", "01路上凶险，先去商人那里备些药品和装备吧。"},
        {"01去村外荒野看看吧，村口的标记处按确定键便可出发。"},
        {"02客官，看看小店的货色吧！"},
        {"03用不着的东西，可以折价卖给我。"},
        {"00这里就是村外荒野了，妖物出没，得小心些。"},
        {"04站住！想过此关，先问问我手中的兵器！", "00那就得罪了！"},
        {"05擅闯黑风峡者，死！"},
        {"06你竟然一路闯到了这里……那就让你见识见识圣手药王的厉害！", "00今日便替天下除去此害！"}};

    /**
     * Quest text by ShopScreen.storyIndex; QuestRunner moves the index on.
     */
    static String[] storyLines = new String[]{"村中长老似乎有要事相托，快去村子中央找长老谈一谈吧。",
        "长老托你前往村外荒野，击败拦路的妖将。出发前可以到商人处购买装备和药品。",
        "妖将已被击败，荒野尽头的关口通往黑风峡。",
        "黑风峡的守将已倒下，从峡中的标记处前往药王谷，做个了断。",
        "圣手药王已除，天下太平。"};

    public GameData() {
    }
}
