/*
 * Holds the game's static tables for skills, equipment, potions, quests, trigonometry and map art,
 * together with the helpers that read and update them and some small drawing and random-number
 * utilities. Every method first compares one of the integrity fields with the matching
 * SplashCanvas.keyTable entry. On a mismatch it returns a neutral default (0, false, null or
 * nothing), so that table must be filled before any of this is used. Map art flows from
 * loadMapData, which fills mapItems and mapLayers from a resource, into drawAnimatedLayer, which
 * picks a frame by tick and hands each piece to drawImageRegion. Skill levels, stock counts and
 * quest flags live in mutable static arrays that the setters here change for everyone.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData implements Fonts {
	
    public static final long[] expThresholds= {    
       0L,
       10403L,
       11724L,
       20165L,
       22375L,
       24316L,
       27663L,
       29575L,
       30972L,
       37261L,
       39165L,
       40870L,
       41234L,
       42027L,
       43337L,
       45759L
     };
	
	public static int[] dataOffsets = {8298,48006,48308,48958,49188,49200,49430,49442,49672,49684,
										   49910,49922,50248,50260,50586,50598,50888,50900,51190,51244,
										   51570,51582,51872,51926,52216,52270};
	
	public static int[] eventTable = {14,4243, 
								           6,4709, 2,4797, 1,4799, 1,4801, 
								           15,8648, 1,8650, 1,8652, 1,8654, 
								           2,9268, 1,9270, 0, 0};   
	
	// spriteTypesN is stage N's table: the sprite type + 1 of each entity id (TileMapRenderer.itemTable).
	public static short[] spriteTypes0 = {12, 13, 12, 12, 12, 8,13,13,12,12,13,5,6,3,4};  

	public static short[] spriteTypes1 = {20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,25};

	public static short[] spriteTypes2 = {27,20,20,20,20,22,22,20,22,20,27,20,20,22,22,22,20,22,27,20,
										 22,22,20,20,22,22,20,22};
	
	public static short[] spriteTypes3 = {20,20,20,22,22,20,22,22,22,20,22,20,22,22,20,20,22};
	
	public static short[] spriteTypes4 = {21,21,20,21,21,22,21,22,22,21,21,21,21,22,21,22,21,21,22,22,
										 21,21,21,21,21,21,22,22,21};
	
	public static short[] spriteTypes5 = {6,3,4,13,8,12,12,12};
	
	public static short[] spriteTypes6 = {22,21,21,21,22,22,21,21,22,21,22,21,22,21};
	
	public static short[] spriteTypes7 = {21,24,22,21,24,22,21,24,22,21,24,22,21,21,24,22,24,21};
	
	public static short[] spriteTypes8 = {24,24,24,24,23,24,23,24,23,24,24,24,24,23,24,24,23,24,24};

    public static short[] spriteTypes9 = {19}; 
	
	public static short[] spriteTypes10 = {23,23,23,23,24,23,23,24,24,24,24,23,23,24,24,24,23,23,23,24,
		   							     24,23,24,23,24,23,24,23};
	
	public static short[] spriteTypes11 = { 23, 25, 23, 23, 24, 24, 24, 24, 24, 23, 24,
		   								  24, 24, 23, 24, 23, 24, 24, 24, 24, 24, 24, 24, 24, 23, 24, 23, 24, 24, 23, 23,
		   								  23};
	
	public static short[][] spriteRects = new short[][] {
			{48 ,  40 ,  64,  64,  264 ,312,  1,  352,  416}, // 0
			{48 ,  40 ,  64,  64,  264 ,312,  1,  352,  416}, // 1
			{88 , 104 ,  64,  64,  264 ,312,  2,  352,  416}, // 2
			{88 , 104 ,  64,  64,  264 ,312,  2,  352,  416}, // 3
			{52 ,  44 ,  64,  64,  264 ,312,  2,  352,  416}, // 4
			{50 ,  48 ,  64,  64,  264 ,312,  4,  352,  416}, // 5
			             new short[0]						,// 6
			{48 ,  40 ,  64,  64,  264 ,312,  2,  352,  416}, // 7
			             new short[0]						,// 8
			             new short[0]      						// 9
	                                                                         };
	
	public static final String[][] soldierDefs = {
			                                    {"近卫 1-4 1" ,"长枪 7-12 1", "铁骑 15-20 2"}     	// 0
			                                   ,{"重甲 24-29 3","驯虎 34-39 3"}						// 1
			                                   ,{"弓兵 1-5 1" ,"弩兵 9-14 1","长弓 17-22 2", }   	// 2
			                                   ,{"飞射 26-30 3","巨斧 34-39 4"}						// 3
			                                   ,{"蛮兵 1-5 4" ,"猛兽 8-13 4", "铁甲 17-22 4"		// 4
			                                   , "豹骑 25-30 4","虎骑 35-39 4"}
			                                   ,{"张颌 45-45 5"}                                    // 5
			                                   ,{}       										    // 6
			                                   ,{" 1-5 1"}               								// 7
			                                   ,{}        											// 8
			                                   ,{}        											// 9
	  };
	
	public static final short[][] unitStats = {
			new short[0]
			,
		     {0,0,0,0,0,0,0,0,0,0,0,200,80},
		     {0,0,0,0,0,0,0,0,0,0,0,100,80},
		     {1,0,1,0,0,0,0,0,0,0,0,100,80},
		     {2,0,2,1,0,0,0,0,0,0,0,100,80},
		     new short[0]
		    ,{2,0,2,0,0,0,0,0,0,0,0,100,80}
		    ,{2,1,2,0,1,0,0,0,0,0,0,100,80}
		    ,{2,1,2,0,2,0,0,0,0,0,0,100,80}
		    ,{1,1,2,1,2,0,0,0,0,0,0,100,80}
	        ,{1,1,2,1,3,0,0,0,0,0,0,100,80}
		    ,{1,1,2,1,4,0,0,0,0,0,0,100,80}
	};

	static public final byte[][] formations = new byte[][] {
		 new byte[] {15,16,17,18,4,5,6,7,8,9,10,11,12,13,14,1,2,3,4,5,6,7,8,11,12,9,10,13,14,15}
		,new byte[] {20,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16}
		,new byte[] {4,14,22,1,2,3}
		,new byte[] {}
		,new byte[] {}
		,new byte[] {4,5,6,7,8,9,10,11,4,3,2,6,12,11,13,14}
		,new byte[] {}
		,new byte[] {}
		,new byte[] {}
		,new byte[] {4,1}
		,new byte[] {}
		,new byte[] {5,1}
	};      

	  
	  /**
	   * initStageState points activeStages at this very array, so any write through activeStages
	   * changes these values too.
	   */
	  public static final byte[] stageIds = new byte[] {
		    		                                       49,        51,           55,      57,       42
													};
	    
	  
	/**
	 * 名称与描述间隔连续排列,交给getSkillName/getSkillDesc处理
	 */
	public static String[][] skillDescriptions = new String[][] {
	    {"", "",
		 "", "",
		 "02流星赶月","主动技能，如流星般的冲杀敌人，真气消耗40点，冷却时间10秒，当前等级为N，攻击力N点。"
		, "03梨花泛雪","主动技能，强烈的旋转攻击技，真气消耗80点，冷却时间20秒，当前等级为N，攻击力N点。"
		, "04斩龙诀","主动技能，发出强烈的杀气杀伤远处敌人，真气消耗20点，冷却时间5秒，当前等级为N，攻击力N点。"
		, "05追风诀","被动技能，可以提高自身的跑速，当前等级为N，跑速增加N点。"
		, "06静心决","被动技能，可以提高自身的生命值，当前等级为N，生命增加N点。"
		, "07真元护体","被动技能，可以提高防御力，当前等级为N，防御力增加N点。"
		, "08龙怒","被动技能，可以提高会心一击概率，当前等级为N，会心一击概率增加N点。"}
	}; 

	/**
	 * Holds one table per skill owner, reached through getSkillTableIndex, and only table 0 is
	 * present. Row i is skill i and lines up with name/description pair i in skillDescriptions.
	 * Rows 0 and 1 carry type 0.
	 */
	public static short[][][] skillInfo = new short[][][] {
	                           {{1   ,  0,    0,   0,    0},{1 ,  0,    0,   0,    0},
	    {1   ,  1,    9,  40,  333},{1,  1,    9,  80,   83},        {1 ,  1,    9,   20,  166},	
		{1   ,  1,    4,   0,    0},{1,  1,    7,  0,    0},         
	    {1   ,  1,   10,   0,    0},{1,  1,   27,  0,    0}}
	};
	
	/**
	 * Each pair is read as [source, target] by getNodeSource and getNodeTarget. A source can
	 * appear in several pairs: source 0 links to 9, 10 and 4.
	 */
	public static final short[][] nodeLinks = new short[][] { {0,9}, {0,10},  {0,4}, 
		                                                      {1,7}, {1,8}, 
		                                                      {2,28}, {2,27},  {2,17}, {2,18}, 
		                                                      {3,29}, {3,30},  {3,31},     {3,32},  {3,33},  {3,34},  {3,35},  {3,36} 
		                                                   };
	
	/**
	 * Each entry has three groups of flat triples [id, min, max] that buildBattleUnit rolls into
	 * slots. Group 0 is the base roll, group 1 the pool of extra rolls and group 2 the bonus pool.
	 * A rolled value lands in (min, max], so {3,0,100} yields 1 to 100. Entries 15 to 24 have an
	 * empty group 0.
	 */
	public static final short[][][] battleSetups = {
		/*[0]*/  {{0,80,80},    {3,0,100,4,0,50},       {6,0,2,12,0,50,13,0,50,14,0,50,15,0,50,16,0,50}},
		/*[1]*/  {{0,100,100},  {3,0,150,4,0,100},     {6,0,4,12,0,60,13,0,60,14,0,60,15,0,60,16,0,60}},
		/*[2]*/  {{0,160,160},  {3,0,200,4,0,150},   {6,0,6,12,0,80,13,0,80,14,0,80,15,0,80,16,0,80}},
		/*[3]*/  {{0,220,220},  {3,0,300,4,0,200},   {6,0,10,12,0,100,13,0,100,14,0,100,15,0,100,16,0,100}},
		/*[4]*/  {{0,300,300},  {3,200,300,4,150,200},{6,5,12,12,80,100,13,80,100,14,80,100,15,80,100,16,80,100}},
		/*[5]*/  {{1,20,20},    {3,0,100,4,0,50},     {5,0,5,6,0,1,9,0,5,10,0,5,11,0,5}},
		/*[6]*/  {{1,60,60},    {3,0,150,4,0,100},    {5,0,10,6,0,3,9,5,10,10,5,10,11,5,10}},
		/*[7]*/  {{1,80,80},    {3,0,200,4,0,150},  {5,0,15,6,0,4,9,11,20,10,11,20,11,11,20}},
		/*[8]*/  {{1,100,100},  {3,0,300,4,0,200},    {5,0,20,6,0,5,9,21,40,10,21,40,11,21,40}},
		/*[9]*/  {{1,160,160},  {3,200,300,4,150,200}, {5,10,20,6,3,5,9,30,40,10,30,40,11,30,40}},
	/*[10]*/   {{2,0,10},    {3,0,100,4,0,50},    {5,0,5,6,0,1,9,0,5,10,0,5,11,0,5}},
	/*[11]*/   {{2,0,20},    {3,0,150,4,0,100},  {5,0,10,6,0,3,9,5,10,10,5,10,11,5,10}},
	/*[12]*/   {{2,0,30},    {3,0,200,4,0,150},    {5,0,15,6,0,4,9,11,20,10,11,20,11,11,20}},
	/*[13]*/   {{2,0,40},    {3,0,300,4,0,200},    {5,0,20,6,0,5,9,21,40,10,21,40,11,21,40}},
	/*[14]*/   {{2,30,40},   {3,200,300,4,150,200},   {5,10,20,6,2,5,9,30,40,10,30,40,11,30,40}},
	
	   /*[15]*/                     {new short[0], {3,0,100,4,0,50},   {5,0,5,6,0,1,7,0,10,8,0,20,9,0,5,10,0,5,11,0,5}},
	   /*[16]*/                     {new short[0], {3,0,150,4,0,100},   {5,0,10,6,0,2,7,0,20,8,0,60,9,5,10,10,5,10,11,5,10}},
	   /*[17]*/              {new short[0], {3,0,200,4,0,150},   {5,0,15,6,0,3,7,0,40,8,0,80,9,11,20,10,11,20,11,11,20}},
	   /*[18]*/              {new short[0], {3,0,300,4,0,200},   {5,0,20,6,0,4,7,0,60,8,0,100,9,21,40,10,21,40,11,21,40}},
	   /*[19]*/           {new short[0], {3,200,300,4,150,200},   {5,10,20,6,3,5,7,30,60,8,70,100,9,30,40,10,30,40,11,30,40}},
	   /*[20]*/                     {new short[0], {3,0,100,4,0,50},   {5,0,5,6,0,1,7,0,10,8,0,20,9,0,5,10,0,5,11,0,5}},
	   /*[21]*/                     {new short[0], {3,0,150,4,0,100},   {5,0,10,6,0,2,7,0,20,8,0,60,9,5,10,10,5,10,11,5,10}},
	   /*[22]*/              {new short[0], {3,0,200,4,0,150},   {5,0,15,6,0,3,7,0,40,8,0,80,9,11,20,10,11,20,11,11,20}},
	   /*[23]*/              {new short[0], {3,0,300,4,0,200},   {5,0,20,6,0,4,7,0,60,8,0,100,9,21,40,10,21,40,11,21,40}},
	   /*[24]*/           {new short[0], {3,200,300,4,150,200},   {5,10,20,6,3,5,7,30,60,8,70,100,9,30,40,10,30,40,11,30,40}},
	};

	/**
	 * 装备价格
	 */
	public static final int[] itemPrices = {
	                                        2000
	                                       ,3200 
	                                       ,4800
	                                       ,6000
	                                       ,103
	                                       ,1800 
	                                       ,2400
	                                       ,3200
	                                       ,4800
	                                       ,108
	                                       ,1200
	                                       ,2200
	                                       ,3200
	                                       ,4000
	                                       ,113
	                                       ,2500
	                                       ,3600
	                                       ,4200
	                                       ,5600
	                                       ,6400
	                                      ,2500
	                                      ,3600
	                                      ,4200
	                                      ,5600
	                                      ,123
	};
	/**
	 * Stores name/description pairs at 2*item and 2*item+1, read by getItemName and getItemDesc.
	 * Its 25 pairs match the 25 entries of itemPrices and of battleSetups.
	 */
	public static final String[] weaponInfo = new String[] {
		"梨花枪","锐利的长枪，舞动后如梨花一般绚丽。",
		"逆鳞枪","带有倒刺的名枪，威力十足。",
		"封雪枪","枪身如雪，见血封喉的名枪。",
		"紫龙戢","形似神龙，枪身流动着暗紫色光芒的利器。",
		"涯云枪","绝世神器，意为海角天涯无对。",
		"锁子甲","连环铁锁打制而成的盔甲。",
		"黄金甲","金光闪闪的盔甲，多为名将所用。",
		"虎贲甲","罕见的白虎皮与金丝混编而成，十分珍贵。",
		"唐猊甲","极其威猛的铠甲，坚固异常。",
		"混天铠","无双宝甲，极其绚烂夺目。", 
		"疾风靴","穿上后行如疾风的靴子。",
		"龙鳞靴","形如龙鳞般的战靴。",
		"天蚕靴","以天蚕丝制成，非常珍贵的靴子。",
		"玄天靴","据说具有腾云般速度的宝靴。",
		"炎龙靴","金丝与龙鳞片混编而长的极品宝靴。",
		"青玉玉佩","青玉石制成的玉佩。",              
		"黄玉玉佩","镶有琥珀的玉佩。",
		"虎晴玉佩","宝玉制成，有强大的灵力。",
		"龙涎玉佩","传说以龙涎成玉制成，包含龙的力量。",
		"青龙瑰玉","神龙之玉，绝世神器之一。",
		"翡翠指环","翡翠制作的指环，非常罕见。", 
		"紫金戒指","银子混合紫金打制的戒指。",
		"钻石戒指","镶有砖石的戒指，十分难得。",
		"铂金戒指","极其珍贵的铂金制成，非常罕见。",
		"七星指环","镶有七颗不同宝石，具有神秘的力量。"
	};
	
	public static final String[] buffNames = new String[] {
		 "攻击力加"	
		, "防御力加"
		, "速度力加"
		, "生命增加"
		, "内力增加"
		, "闪避增加"
		, "暴击增加"
		, "力量增加"
		, "身法增加"
		, "迟缓减"
		, "眩晕减"
		, "中毒减"
		, "普攻加"
		, "毒攻加"
		, "冰攻加"
		, "火攻加"
		, "雷攻加" 
	};
	
    /**
     * Row i pairs with potion i in potionInfo. Column 0 is the current stock (consumeStock,
     * getStock), column 1 is read by getItemMaxStock, and column 2 by getItemValue. Column 2
     * equals the amount named in that potion's description, for example 60 for row 0.
     */
    public static int[][] itemStock = new int[][] {
	    	                                 {1,5,60}
	    	                               , {1,5,250}
	    	                               , {1,5,500}
	    	                               , {1,6,40}
	    	                               , {1,6,80}
	    	                               , {1,6,120}
	    	                               , {1,9,300}
	};
    
    /**
     * Read by getItemCapacity with the same index as itemStock. It has seven entries, one per
     * itemStock row.
     */
    public static final int[] itemCapacities = {
	                                           100
	                                          ,200 
	                                          ,500 
	                                          ,100
	                                          ,200
	                                          ,300
	                                          ,5000
	};
	
    /**
     * Stores name/description pairs at 2*potion and 2*potion+1, in the same layout as weaponInfo.
     */
    private static final String[] potionInfo = new String[] {
    	                   "金创药","恢复生命60点。"
    	                  , "回天丹","恢复生命250点。"
    	                  , "九转丹","恢复生命500点。"
    	                  , "凝神丹小","恢复真气40点。"
    	                  , "凝神丹中","恢复真气80点。"
    	                  , "凝神丹大","恢复真气120点。"
    	                  , "大力丸","使人瞬间增加300点攻击力。"
    };
    
    public static final String[] potentialNames = new String[] {
    		"","","","生命潜质","内力潜质"
    		,"","","力量潜质",  "身法潜质",""
    		,"","","普攻潜质","毒攻潜质"
    		,"冰攻潜质","火攻潜质","雷攻潜质"
    };
    
    public static final String[] oreNames = new String[] {
    	 "镔铁石","","赤金石","","翡翠石","","龙鳞石","","黑曜石",""
    };
    
    public static final int[] skillIds = new int[] {3,4,7,8,12,13,14,15,16};
    
    public static final int[][] levelRanges = new int[][] 
    					         { {0,10,  0,500,  1,20}
    		                     , {10,20,  500,1500,  20,40}
    		                     , {20,30,  1500,3000,  40,60}
    		                     , {30,40,  3000,5000,  60,80}
    		                     , {40,50,  5000,10000,  80,100}
    	                        };
    
    /**
     * Filled by loadMapData. drawAnimatedLayer reads each row as [image index, sx, sy, w, h], with
     * an optional sixth rotation code, and skips any row whose image index is 13.
     */
    public static short[][] mapItems;
    /**
     * Filled by loadMapData and indexed [spriteType][anim][frame]. Each frame is a flat run of
     * (item, x, y) triples that name a mapItems row and its offset from the draw point.
     */
    public static short[][][][] mapLayers;
	
	public static int[] scriptOffsets;

	public static final String[] elementNames = new String[] {"(金)","(木)","(水)","(火)","(土)",""};
	/**
	 * Has one row per element 0 to 4. Each row holds the four other element numbers in some order,
	 * and elementIndexOf returns a target's position within a row.
	 */
	private static final byte[][] elementOrder = new byte[][] {
		                                                      {1,3,2,4},
		                                                      {4,0,3,2},
		                                                      {3,4,1,0},
		                                                      {0,2,4,1}
		                                                      ,{2,1,0,3}
	                                                        };
	
	public static byte loadPercent = 0;

	public static byte loadState = 0;
	
	public static boolean[] flags = new boolean[] {false, false, false, false, false, false, false, false};
	
	public static final String[][] questInfo = new String[][] {
		{"休整","战前休整"},{"引火信号","前往博望坡点燃3处引火的信号"}
		,{"会合刘备","前往长板坡西与刘备会合"},{"单骑救主","前往曹军骁骑营南救出阿斗"}
		,{"先锋突围","前往曹军中军杀掉张颌"}
		};

	public static byte[] choiceResults = new byte[] {-1,-1,-1};
	//每个任务 [0]是否领取 [1]是否完成 [2]是否领奖
	public static byte[][] questProgress  = new byte[][] {
		{0,0,0,1,1},{0,0,0,1,1},{0,0,0,1,1},{0,0,0,1,1},{0,0,0,1,1}
		};
	/**
	 * 地点名称
	 */
	public static final String[] locationNames = new String[] {"新野","新野西","博望坡","新野南",
													"白河","长坂坡西","长坂坡","长坂坡东"
													,"骁骑营", "骁骑营南","虎卫营","曹军中军"};
	
	/**
	 * 正弦表(0~90度)，放大10000倍
	 */
	public static int[] sineTable = new int[] {0	,174	,348	,523	,697	,871	,1045	,1218	,1391	,1564
		                                        ,1736	,1908	,2079	,2249	,2419	,2588	,2756	,2923	,3090	,3255
		                                        ,3420	,3583	,3746	,3907	,4067	,4226	,4383	,4539	,4694	,4848
		                                        ,4999	,5150	,5299	,5446	,5591	,5735	,5877	,6018	,6156	,6293
		                                        ,6427	,6560	,6691	,6819	,6946	,7071	,7193	,7313	,7431	,7547
		                                        ,7660	,7771	,7880	,7986	,8090	,8191	,8290	,8386	,8480	,8571
		                                        ,8660	,8746	,8829	,8910	,8987	,9063	,9135	,9205	,9271	,9335
		                                        ,9396	,9455	,9510	,9563	,9612	,9659	,9702	,9743	,9781	,9816
		                                        ,9848	,9876	,9902	,9925	,9945	,9961	,9975	,9986	,9993	,9998
		                                        ,10000
	};	                          	
    	
	/**
	 * 正切表(0~90度)，放大1000倍
	 */
	private static int[] tangentTable =  {0,17,35,52,70,87,105,123,140,158
		                                    ,176,194,212,231,249,267,286,305,324,344
		                                    ,364,384,404,424,445,466,487,509,531,554
		                                    ,577,600,625,649,674,700,726,753,781,809
		                                    ,839,869,900,932,965,1000,1035,1072,1110,1150
		                                    ,1191,1234,1280,1327, 1376,1428,1482,1539
		                                    ,1600,1664,1732,1804,1880,1962
		                                    ,2050,2144,2246,2355,2475,2605
		                                    ,2747,2904,3077,3270,3487,3732,4010,4331
		                                    ,4704,5144,5671,6313,7115,8144,9514,11430
		                                   ,11480,12000,12300,12600,12800};

	/**
	 * Scratch state for drawAnimatedLayer, reset on each call. tickTotal sums the frame durations
	 * and frameIndex holds the chosen frame. tileCount is reused, first for the frame count and
	 * then for the length of the piece array.
	 */
	private static int tickTotal = 0;
	private static int frameIndex = 0;
	private static int tileCount = 0;
	
	/**
	 * These are the expected values for SplashCanvas.keyTable[14] to [17]. A method whose chosen
	 * field differs returns its default without touching any table.
	 */
	public static int integrity14 = 59151;
	public static int integrity15 = 62294;
	public static int integrity16 = 61428;
	public static int integrity17 = 49240;
	
	/**
	 * Points activeStages at stageIds and sets stageStates so the first four stages start at -1
	 * and the last one at 0.
	 */
	public static final void initStageState() {
		if(integrity17 != SplashCanvas.keyTable[17]) {			
			return;
		}
		activeStages = null;
		stageStates = null;
		activeStages = new byte[stageIds.length];
		activeStages = stageIds;
		
		stageStates = new int[stageIds.length];
		stageStates[0] = -1;
		stageStates[1] = -1;
		stageStates[2] = -1;
		stageStates[3] = -1;
		stageStates[4] = 0;
	}
	
    /**
     * Both stay null until initStageState runs. After that, stageStates has one entry per stageIds
     * entry.
     */
    public static byte[] activeStages;
    public static int[] stageStates;

	/**
	 * 在五行顺序表中查找目标的位置，找不到返回0
	 */
	public static final int elementIndexOf(int element, int target) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return 0;
		}
		// Scans the four entries of the element's row. For example, element 0 with target 3 finds
		// 3 at position 1 of {1,3,2,4}. A target at position 0 and a target not in the row both
		// give 0, and so does element == target, because no row holds its own number.
		for(int i = 0; i < 4; i++) {
			if(elementOrder[element][i] == target) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * 角色编号转换为技能表下标
	 */
	private static int getSkillTableIndex(int owner) {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return 0;
		}
		// Owner 0 maps to table 0. Any other owner maps to owner - 18, so owner 19 gives table 1.
		// Every skill accessor below goes through this mapping.
		if(owner != 0) {
			return owner - 19 + 1;
		}
		return owner;
	}

	public static final void setSkillLevel(int owner, int skill, int level) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return;
		}
		// A skillInfo row reads [?, level, type, cost, cooldown]. Index 1 is the level and is the
		// only field written here.
		final int table = getSkillTableIndex(owner);
		skillInfo[table][skill][1] = (short) level;
	}

	/**
	 * The type returned here decides which formula getSkillEffect applies.
	 */
	public static final int getSkillType(int owner, int skill) {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return 0;
		}
		final int table = getSkillTableIndex(owner);
		return skillInfo[table][skill][2];
	}

	public static final int getSkillCooldown(int owner, int skill) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return 0;
		}
		final int table = getSkillTableIndex(owner);
		return skillInfo[table][skill][4];
	}

	/**
	 * This is the number of skill rows for the owner. Table 0 has 9, so valid skill indices are 0
	 * to 8.
	 */
	public static final int getSkillCount(int owner) {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return 0;
		}
		final int table = getSkillTableIndex(owner);
		return skillInfo[table].length;
	}

	public static final int getSkillCost(int owner, int skill) {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return 0;
		}
		final int table = getSkillTableIndex(owner);
		return skillInfo[table][skill][3];
	}

	/**
	 * 按技能类型和等级计算效果数值
	 */
	public static final int getSkillEffect(int owner, int skill) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return 0;
		}
		final int table = getSkillTableIndex(owner);
		// Type and level are looked up with table, which those accessors map through
		// getSkillTableIndex once more. For owner 0 the second mapping also gives 0.
		final int type = getSkillType(table, skill);
		final int level = getSkillLevel(table, skill);
		// The effect grows with the square of the level, and integer division truncates. Skill 2
		// (type 9) at level 5 gives 25*40/100+10 = 20. Type 7 at level 1 gives (1+30)*4 = 124.
		// Type 10 at level 3 gives 9*30/100+15 = 17.
		switch(type) {
			// Type 4 leaves the switch and uses the fallback formula at the end, so level 2 gives
			// 4*5/100+5 = 5.
			case 4:
				break;
			case 7:
				return (level * level + 30) * 4;
			case 9:
				// Type 9 rows (skills 2, 3 and 4 in table 0) each have their own coefficient and
				// base. Any other skill index with type 9 uses the same formula as the fallback.
				switch(skill) {
					case 2:
						return level * level * 40 / 100 + 10;
					case 3:
						return level * level * 60 / 100 + 20;
					case 4:
						return level * level * 20 / 100 + 5;
					default:
						return level * level * 5 / 100 + 5;
				}
			case 10:
				return level * level * 30 / 100 + 15;
			case 27:
				return level * level * 7 / 100 + 1;
			// Types with no formula, such as type 0 for skills 0 and 1, give 0.
			default:
				return 0;
		}
		return level * level * 5 / 100 + 5;
	}

	public static final int getSkillLevel(int owner, int skill) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return 0;
		}
		final int table = getSkillTableIndex(owner);
		return skillInfo[table][skill][1];
	}

	/**
	 * 技能名称，去掉前两位编号
	 */
	public static final String getSkillName(int owner, int skill) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return null;
		}
		final int table = getSkillTableIndex(owner);
		// The name sits at index 2*skill. substring(2) drops its two-character number prefix, so
		// "02流星赶月" becomes "流星赶月".
		return skillDescriptions[table][skill << 1].substring(2);
	}

	public static final String getSkillDescriptor(int owner, int skill) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return null;
		}
		final int table = getSkillTableIndex(owner);
		// The description is the entry right after the name, at 2*skill+1.
		return skillDescriptions[table][(skill << 1) + 1];
	}

	/**
	 * 生成装备，element为-1时随机五行，大于等于5时只生成基础属性
	 */
	public static final Stage buildBattleUnit(int itemId, int element) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return null;
		}
		// An element of 5 or more asks for base stats only. subIndex becomes element - 5 (7 gives
		// 2), and groups 1 and 2 are not rolled.
		final boolean baseOnly = element >= 5;
		Stage item = new Stage();
		item.stageIndex = itemId;
		// An element of -1 draws a random element from 0 to 4. Values 0 to 4 are stored as given.
		item.subIndex = element == -1 ? randomInt(5) : element >= 5 ? element - 5 : element;
		int row = 0;
		// Each group 0 triple writes slot 0. Entries 0 to 14 hold exactly one such triple and
		// entries 15 to 24 hold none, which leaves slot 0 unwritten.
		for(int k = 0; k < battleSetups[itemId][0].length; k += 3) {
			item.slots[0][0] = battleSetups[itemId][0][k];
			// The value is min + 1 + randomInt(max - min), which lies in (min, max]. When min
			// equals max, randomInt(0) returns 0, so {0,80,80} yields 81.
			item.slots[0][1] = battleSetups[itemId][0][k + 1] + 1
					+ randomInt(battleSetups[itemId][0][k + 2] - battleSetups[itemId][0][k + 1]);
			item.slots[0][2] = 1;
		}
		// row moves past slot 0 even when group 0 is empty, so extra and bonus stats always start
		// at slot 1.
		row++;
		if(!baseOnly) {
			// Picks 0 to n extra stats from the n triples of group 1. Every entry has n = 2, so
			// the result is 0, 1 or 2.
			final int extraCount = randomInt(battleSetups[itemId][1].length / 3 + 1);
			// Triple indices are kept as strings in a Vector and removed once drawn, so no triple
			// is rolled twice for one item.
			Vector pool = new Vector();
			for(int k = 0; k < battleSetups[itemId][1].length / 3; k++) {
				pool.addElement(String.valueOf(k));
			}
			for(int k = 0; k < extraCount; k++) {
				final int pick = randomInt(pool.size());
				final int entry = Integer.parseInt((String) pool.elementAt(pick));
				pool.removeElementAt(pick);
				final int base = entry * 3;
				item.slots[row][0] = battleSetups[itemId][1][base];
				item.slots[row][1] = battleSetups[itemId][1][base + 1] + 1
						+ randomInt(battleSetups[itemId][1][base + 2] - battleSetups[itemId][1][base + 1]);
				item.slots[row][2] = 1;
				row++;
			}
			// For entries 5 to 24 the count is drawn from 0 to n and then capped at 2. Entries 5
			// to 14 have 5 triples (randomInt(6)) and entries 15 to 24 have 7 (randomInt(8)).
			int bonusCount = randomInt(battleSetups[itemId][2].length / 3 + 1);
			if(bonusCount > 2) {
				bonusCount = 2;
			}
			Vector bonusPool = new Vector();
			// For items 0-4, group 2 has 6 triples, so randomInt(1) makes the count always 1. The
			// pool then holds only triple element + 1. This uses the element argument, not
			// item.subIndex, so -1 selects triple 0.
			if(itemId < 5) {
				bonusCount = randomInt(battleSetups[itemId][2].length / 3 - 5) + 1;
				bonusPool.addElement(String.valueOf(element + 1));
				if(bonusCount == 2) {
					bonusPool.addElement(String.valueOf(0));
				}
			} else {
				// Entries 5 and above offer every group 2 triple to the draw.
				for(int k = 0; k < battleSetups[itemId][2].length / 3; k++) {
					bonusPool.addElement(String.valueOf(k));
				}
			}
			for(int k = 0; k < bonusCount; k++) {
				final int pick = randomInt(bonusPool.size());
				final int entry = Integer.parseInt((String) bonusPool.elementAt(pick));
				bonusPool.removeElementAt(pick);
				final int base = entry * 3;
				item.slots[row][0] = battleSetups[itemId][2][base];
				item.slots[row][1] = battleSetups[itemId][2][base + 1] + 1
						+ randomInt(battleSetups[itemId][2][base + 2] - battleSetups[itemId][2][base + 1]);
				// Bonus slots get 0 in column 2, unlike the 1 written for base and extra slots.
				item.slots[row][2] = 0;
				row++;
			}
		}
		return item;
	}
	
	public static final int getNodeTarget(int index) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return 0;
		}
		return nodeLinks[index][1];
	}
	
	public static final int getNodeSource(int index) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return 0;
		}
		return nodeLinks[index][0];
	}
	
	public static final String getElementName(int index) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return null;
		}
		return elementNames[index];
	}
	
	public static final int getItemPrice(int item) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return 0;
		}
		return itemPrices[item];
	}
	
	public static final String getItemName(int item) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return null;
		}
		return weaponInfo[(item << 1)];
	}
	
	public static final String getItemDesc(int item) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return null;
		}
		return weaponInfo[(item << 1) + 1];
	}
	
	public static final void consumeStock(int item) {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return;
		}	
		// A negative id acts as no item here. consumeStock does nothing, and the stock, max-stock,
		// value and capacity getters below return 0.
		if(item < 0) {			
			return;
		}
		itemStock[item][0]--;
	}
	
	public static final int getStock(int item) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return 0;
		}
		if(item < 0) {			
			return 0;
		}
		return itemStock[item][0];
	}
	
	public static final int getItemMaxStock(int item) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return 0;
		}
		if(item < 0) {
			return 0;
		}
		return itemStock[item][1];
	}
	
	public static final int getItemValue(int item) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return 0;
		}
		if(item < 0) {
			return 0;
		}
		return itemStock[item][2];
	}
	
	public static final int getItemCapacity(int item) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return 0;
		}
		if(item < 0) {			
			return 0;
		}
		return itemCapacities[item];
	}
	
	public static final String getPotionName(int potion) {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return null;
		}
		// A negative potion id returns an empty string, unlike the null returned when the guard
		// fails.
		if(potion < 0) {			
			return "";
		}
		return potionInfo[(potion << 1)];
	}
	
	public static final String getPotionDesc(int potion) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return null;
		}
		if(potion < 0) {			
			return "";
		}
		return potionInfo[(potion << 1) + 1];
	}
	
	public static final void onQuestReceived(int quest) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return;
		}
		// Marks the quest received, queues its number as a string on the world's pendingEvents,
		// and logs the receive prefix plus the quest name. GameCanvas.world must already exist.
		questProgress[quest][0] = 1;
		GameCanvas.world.pendingEvents.addElement(String.valueOf(quest));
		GameCanvas.world.addLogEntry(0, new StringBuffer().append("接到：").append(getQuestName(quest)).toString());
	}
	
	public static final void onQuestComplete(int quest) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return;
		}	
		// Sets only the completed flag and logs it. It neither checks that the quest was received
		// nor touches the rewarded flag.
		questProgress[quest][1] = 1;
		GameCanvas.world.addLogEntry(0, new StringBuffer().append("完成：").append(getQuestName(quest)).toString());
	}
	
	public static final void markQuestRewarded(int quest) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return;
		}	
		questProgress[quest][2] = 1;
	}
	
	public static final boolean isQuestReceived(int quest) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return false;
		}
		if(questProgress[quest][0] == 1) {
			return true;
		}
		return false;
	}
	
	public static final boolean isQuestComplete(int quest) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return false;
		}	
		if(questProgress[quest][1] == 1) {
			return true;
		}
		return false;
	}
	
	public static final boolean isQuestRewarded(int quest) {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return false;
		}	
		if(questProgress[quest][2] == 1) {
			return true;
		}
		return false;
	}
	
	public static final String getQuestName(int quest) {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return null;
		}
		return questInfo[quest][0];
	}
	
	public static final String getQuestDesc(int quest) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return null;
		}
		return questInfo[quest][1];
	}
	
	/**
	 * 按指定进制和最小位数填充  
	 * 单位转换-10进制-16进制
	 */
	public static final String padNumber(int value, int radix, int width, char filling) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return null;
		}
		// Only radix 10 and 16 produce digits. Any other radix leaves result empty, so the output
		// is just width fill characters.
		String result = "";
		switch(radix) {
			
		   case 10:
		    result = Integer.toString(value);	
		    break;
		   	
		   case 16:
			result = Integer.toHexString(value);   
			break;
		}
			
		// Left-pads one character at a time. Value 255, radix 16, width 4, fill '0' gives "ff" and
		// then "00ff". A result already at or over width is returned unchanged, and a negative
		// value in radix 16 becomes eight hex digits from Integer.toHexString.
		if(result.length() < width) {
			for(int i = (width - result.length()); i > 0; i--)
				result = new StringBuffer().append(filling).append(result).toString();
		}
		return result;
    }
	/**
	 * 按百分比判定
	 */
	public static final boolean rollPercent(int chance) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return false;
		}
		return rollChance(chance, 100);
	}
	
	public static final boolean rollChance(int chance, int range) {   
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return false;
		}
		// A chance at or below 0 always fails, and one at or above 100 always passes, whatever
		// range is.
		if(chance <= 0) 
			return false;	
		if(chance >= 100) 
			return true;		
		// The roll runs from 0 to range - 1 and passes when it is at most chance, so chance 30 out
		// of 100 passes on 31 of the possible values.
		final int opportunity = Math.abs(BattleUnit.random.nextInt()) % range;		
		if(opportunity <= chance) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 返回[0, upperBound)内的随机数
	 */
    public static final int randomInt(int upperBound) {
        if(integrity17 != SplashCanvas.keyTable[17]) {
			return 0;
		}
    	// Returning 0 for a zero bound keeps the modulo below from dividing by zero.
    	// buildBattleUnit relies on this when min equals max.
    	if(upperBound == 0) return 0;
	    return Math.abs(BattleUnit.random.nextInt()) % upperBound;
    }
	
	/**
	 * 载入图片
	 * @return
	 */
	public static final Image loadImage(String source, boolean dir) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return null;
		}
		Image image = null;
    	try {
    		final String loc;
    		// dir true loads from /res/ and false from /UIres/, and ".png" is appended to the
    		// name. Any failure is swallowed and the method returns null.
    		if (dir == true) loc = "/res/";
    		else loc = "/UIres/";	        		
       		image = Image.createImage(new StringBuffer().append(loc).append(source).append(".png").toString());
       	}catch(Exception e) {
   	
        }
        return image;
	}

	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int main, int backing) {
	    if(integrity17 != SplashCanvas.keyTable[17]) {
			return;
		}
	    final int oldColor = g.getColor();
	    // Only the BASELINE | HCENTER anchor is shifted down by GameCanvas.textTopOffset. Every
	    // other anchor draws at y as given.
	    if(anchor == (Graphics.BASELINE | Graphics.HCENTER)) {
	        y += GameCanvas.textTopOffset;
	    }
	    // Drawing the backing colour one pixel left, right, up and down before the main colour
	    // leaves a one-pixel outline around the text.
	    g.setColor(backing);
	    g.drawString(text, x - 1, y, anchor);
	    g.drawString(text, x + 1, y, anchor);
	    g.drawString(text, x, y - 1, anchor);
	    g.drawString(text, x, y + 1, anchor);
	    g.setColor(main);
	    g.drawString(text, x, y, anchor);
	    // Restores the caller's colour, so the Graphics state is unchanged when this returns.
	    g.setColor(oldColor);
	}

	/**
	 * 画矩形
	 */
	public static final void fillColorRect(Graphics g, int x, int y, int width, int height, int color) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return;
		}
		// color is ARGB: an image with alpha blends it, setColor would drop it.
		if(width <= 0 || height <= 0) return;
		// Allocates width * height ints on every call. Anchor 20 is Graphics.TOP | Graphics.LEFT,
		// so x and y are the top-left corner.
		final int[] rgb = new int[width * height];
		for(int i = 0; i < rgb.length; i++) rgb[i] = color;
		g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, 20);
	}
	
	public static final boolean isPointInRect(int px, int py, 
			                        int x1, int y1, int x2, int y2) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return false;
		}
		// The corners may come in either order, and points on an edge count as inside. With x1 =
		// 10 and x2 = 0, px = 5 passes the x test.
		if (x1 > x2) {
			if (px > x1 || px < x2) return false;
		} else {
			if (px < x1 || px > x2) return false;
		}
		if (y1 > y2) {
			if (py > y1 || py < y2) return false;
		} else {
			if (py < y1 || py > y2) return false;
		}
		return true;
	}
	
	public static final boolean rectsIntersect(final int[] rect1, final int[] rect2) {
	    if(integrity17 != SplashCanvas.keyTable[17]) {
			return false;
		}
		// Rects are {x, y, w, h}, and the <= tests make touching edges count, so {0,0,10,10} and
		// {10,0,5,5} intersect. A null rect always gives false.
		if(rect1 != null && rect2 != null) {
			if(rect1[0] <= rect2[0] + rect2[2] && 
			   rect2[0] <= rect1[0] + rect1[2] && 
			   rect1[1] <= rect2[1] + rect2[3] && 
			   rect2[1] <= rect1[1] + rect1[3] ) {
				return true;
			}
		}
		return false;
	}
	
	public static final int getSine(int step) {		
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return 0;
		}
		// step is in degrees from 0 to 90, and the result is the sine multiplied by 10000.
		return sineTable[step];
	}

	public static final int getCosine(int i) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return 0;
		}
		// Uses cos(i) = sin(90 - i), read from the far end of the 91-entry table. For example, i =
		// 30 reads index 60, which is 8660.
		return sineTable[sineTable.length-1-i];
	}
	
    //由正切值查角度
	public static final int getAngle(int tangent) {
	if(integrity14 != SplashCanvas.keyTable[14]) {
			return 0;
		}
        // Scans from the top pair down and returns the first i with table[i] <= tangent <=
        // table[i+1], so a tangent of 1000 (scaled by 1000) gives 45. Values below 0 or above the
        // last entry match no pair and fall through to 90.
        for (short i=(short)(tangentTable.length - 2); i >= 0; i--) {
	        if (tangentTable[i] <= tangent && tangent <= tangentTable[i+1]) {
	        	return i;
	        }
        }
        return 90;
	}
	
	public static final boolean isTileBlocked(int x, int y) {
		if(integrity14 != SplashCanvas.keyTable[14]) {
			return false;
		}
        // Coordinates are in pixels, and >> 4 turns them into 16-pixel tile indices, so (40, 20)
        // checks row 1, column 2. Any non-zero overlay tile counts as blocked.
        if (TileMapRenderer.overlayTiles[y>>4][x>>4] != 0) {
        	return true;
        }
        return false;			
	}
	
	public static final void loadMapData() {
		if(integrity17 != SplashCanvas.keyTable[17]) {
			return;
		}
		try {
			// The resource is a run of big-endian shorts. It starts with a count, then each array
			// gives its length followed by its values, nested two levels for mapItems and four
			// levels for mapLayers.
			InputStream is = "".getClass().getResourceAsStream("/res/mapdata.item.bin");	
			DataInputStream input = new DataInputStream(is);
	
			mapItems = new short[input.readShort()][];
			// loadProgress rises by one for every short read, so it ends at the total number of
			// shorts in the file.
			GameCanvas.loadProgress++;
			for(int r = 0; r < mapItems.length; r++) {	
				mapItems[r] = new short[input.readShort()];
				GameCanvas.loadProgress++;
				for(int k = 0; k < mapItems[r].length; k++) {
					mapItems[r][k] = input.readShort();
					GameCanvas.loadProgress++;
				}
				
				// Repainting and servicing the repaint after each array lets the screen show
				// loadProgress while this read blocks.
				Midlet.screen.repaint();
				Midlet.screen.serviceRepaints();
			}
			
			mapLayers = new short[input.readShort()][][][];
			GameCanvas.loadProgress++;
			for(int layer = 0; layer < mapLayers.length; layer++) {	
				mapLayers[layer] = new short[input.readShort()][][];
				GameCanvas.loadProgress++;
				for(int y = 0; y < mapLayers[layer].length; y++) {		
					mapLayers[layer][y] = new short[input.readShort()][];
					GameCanvas.loadProgress++;
					for(int z = 0; z < mapLayers[layer][y].length; z++) {						
						mapLayers[layer][y][z] = new short[input.readShort()];
						GameCanvas.loadProgress++;
						for(int i = 0; i < mapLayers[layer][y][z].length; i++) {	
							mapLayers[layer][y][z][i] = input.readShort();
							GameCanvas.loadProgress++;
						}
						Midlet.screen.repaint();
				        Midlet.screen.serviceRepaints();
					}
				}
			}
				
			// Any read error is swallowed by the empty catch. Arrays read so far stay filled, and
			// those not yet reached stay null.
			input.close();
		}catch (Exception e) {
	   	}
	}

    /**
     * 从动画表中取帧数据
     */
	public static final int getAnimationId(int spriteType, int state, int direction, int variant) {
		if(integrity15 != SplashCanvas.keyTable[15]) {
			return 0;
		}
		// direction values 0 and 1 both map to column 0 and higher values shift down by one. Each
		// variant then steps 3 columns on, so variant 1 with direction 2 reads column 4.
		return Midlet.animationIds[BattleUnit.getAnimGroup(spriteType)][state][((direction > 0)? direction - 1 : direction) + variant * 3];
	}
	
	/**
	 * Draws one animation frame of animation anim for spriteType at (x, y) and returns the next tick
	 * counter. It relies on loadMapData having filled mapLayers and mapItems.
	 */
	public static final int drawAnimatedLayer(Graphics g, int spriteType, int anim, int x, int y, int tick, boolean xFlip) {
		if(integrity16 != SplashCanvas.keyTable[16]) {
			return 0;
		}
		tickTotal = 0;
		frameIndex = 0;
		// The frame count comes from Midlet.frameDurations for the sprite's animation group. The
		// pieces below come from mapLayers, indexed by spriteType itself.
		tileCount = Midlet.frameDurations[BattleUnit.getAnimGroup(spriteType)][anim].length;
		// frameDurations holds one duration per frame. This picks the last frame whose running start is at
		// or below tick. With durations {2,3}, ticks 0-1 give frame 0, ticks 2-4 give frame
		// 1, and tickTotal ends at 5.
		for(int j = 0; j < tileCount; j++) {
			if(tick >= tickTotal) {
				frameIndex = j;
			}
			tickTotal += Midlet.frameDurations[BattleUnit.getAnimGroup(spriteType)][anim][j];
		}
	
		// Advances the tick counter and wraps it to 0 at tickTotal - 1 (tick 4 in the {2,3}
		// example). The caller must keep the returned value and pass it back on the next call.
		if(tick >= tickTotal - 1) {
			tick = 0;
		}else {
			tick++;
		}

		// The anchor is the top left. The offsets passed below already subtract half the
		// width and height, so each piece ends up centred on its point.
		final int anchor = Graphics.TOP | Graphics.LEFT;
		
		// tileCount now holds the length of the frame's flat triple array, and the loop consumes
		// three entries per piece.
		tileCount = mapLayers[spriteType][anim][frameIndex].length;
					
		for(int j = 0; j < tileCount;) {
			final int item = mapLayers[spriteType][anim][frameIndex][j++];
			int tileX = mapLayers[spriteType][anim][frameIndex][j++];
			int tileY = mapLayers[spriteType][anim][frameIndex][j++];
			
			if(mapItems[item][0] == 13) continue;
			
			short rotate;
			// Rows of length 6 carry a rotation code. Shorter rows draw with code 0.
			if(mapItems[item].length == 6) {
				rotate = mapItems[item][5];
			}else {
				rotate = 0;
			}
			
			// Flipping swaps codes 0 and 4 and codes 2 and 5, turns 1 into 6 and 3 into 7, and
			// negates the x offset. In drawImageRegion's terms this adds a mirror to each plain
			// rotation.
			if(xFlip) {
				if(rotate == 0) {
					rotate = 4;
				}else if(rotate == 4) {
					rotate = 0;
				}
				
				if(rotate == 2) {
					rotate = 5;
				}else if(rotate == 5) {
					rotate = 2;
				}
				if(rotate == 1) rotate = 6;
				if(rotate == 3) rotate = 7;
				
				tileX = -tileX;
			}
			
			// mapItems[item][0] picks the sheet in GameCanvas.mapImages, and entries [1] to [4]
			// are the source x, y, width and height.
			drawImageRegion(g, GameCanvas.mapImages[mapItems[item][0]], 
					        mapItems[item][1], 
					        mapItems[item][2], 
					        mapItems[item][3], 
					        mapItems[item][4], 
					        x + tileX - (mapItems[item][3] >> 1), 
					        y + tileY - (mapItems[item][4] >> 1), 
					        anchor, 
							rotate);
		}
		
		return tick;
	}
	
	
public static final void drawImageRegion(Graphics g, Image res, 
		   int sx, int sy, int w, int h, 
		   int dx, int dy, 
		   int anchor, int type) {
if(integrity17 != SplashCanvas.keyTable[17]) {
	return;
}
// Maps the codes 0 to 7 onto MIDP Sprite transforms: 1 to TRANS_ROT270, 2 to TRANS_ROT180, 3 to
// TRANS_ROT90, 4 to TRANS_MIRROR, 5 to TRANS_MIRROR_ROT180, 6 to TRANS_MIRROR_ROT90 and 7 to
// TRANS_MIRROR_ROT270. Any other value passes through unchanged.
switch(type) {
   case 0: type = 0; break;            
   case 1: type = 6; break;
   case 2: type = 3; break;
   case 3: type = 5; break;
   case 4: type = 2; break;
   case 5: type = 1; break;
   case 6: type = 7; break;
   case 7: type = 4; break;
}
// Clamps the source region to the image so drawRegion stays inside it. With a 100-pixel-wide
// image, sx 90 and w 20 shrink w to 10. A negative sx or sy is moved to 0 without reducing w or h.
if(sx < 0) sx = 0;
if(sy < 0) sy = 0;
if(sx + w > res.getWidth()) {
	w -= (sx + w) - res.getWidth();
}
if(sy + h > res.getHeight()) {
	h -= (sy + h) - res.getHeight();
}

g.drawRegion(res, sx, sy, w, h, type, dx, dy, anchor);
}

}
