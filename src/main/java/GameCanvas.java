/*
 * Drives the game on one Canvas: a thread started by the constructor calls updatePhase and then a
 * synchronous repaint about every 60 ms, and phase picks splash (0), title intro (2), main menu
 * (3), gameplay (4) or loading (5). In gameplay, subPhase picks the update, draw and key handlers
 * alike. For each map it loads tiles, script lines, texts and images, and it interprets hex-coded
 * script commands whose conditions hold. Saves go to two RMS record stores, and most state is
 * static and shared with other classes. Most methods return at once, or return a default, when a
 * checkValue field differs from its SplashCanvas.keyTable entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance is both the Display's current screen and the Runnable for the loop thread.
 * keyPressed and pointerPressed feed the same per-phase handlers that the loop's update and paint
 * use. The static fields let static helpers such as findSpriteByIndex, updateEventState and
 * accessTileFlag reach the current map without an instance.
 */
public final class GameCanvas extends Canvas implements Runnable, Fonts
{

    // 静态屏幕尺寸
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Half of screenWidth. It is the horizontal anchor for centred text and the camera's half-view
     * width in updateNearbySprites.
     */
    public static int centerX;
    public static int centerY;

    // 字体度量
    public static int lineHeight;
    /**
     * Width of one CJK glyph in smallFont, measured once. The help list is indented by four of
     * these, and the vertical columns of text mode 15 are spaced by this width plus 6 pixels.
     */
    public static int cjkCharWidth;
    /**
     * Baseline position of smallFont; in this class it is used only to derive textTopOffset.
     */
    public static int fontBaseline;
    /**
     * Baseline minus half the line height, added to a centre y so that text sits around it. A
     * baseline of 13 with a lineHeight of 14 gives 6.
     */
    public static int textTopOffset;
    /**
     * Milliseconds the last loop pass took. run sleeps for the rest of 60 ms, or not at all when
     * the pass ran longer.
     */
    public long frameElapsed;
    /**
     * Shared Dialog, created on first use by whichever path needs it (scenes, warnings, panels,
     * the about page, transition texts). It stays null until then, so every user checks it before
     * calling it.
     */
    public static Dialog activeScreen;
    /**
     * Selects the Dialog routine that handleSceneAction forwards keys to while subPhase is 127: 0
     * update, 2 onKeyDown, 3 onKeyUp, 1 nothing.
     */
    public int sceneId;
    /**
     * Set to 5 when a new game starts, and written to and read from the save record.
     */
    public static int chapter;
    /**
     * True from a press of key code 11 until the key is released. keyPressed remaps 11 to 7, and
     * handleGameMenuKey ignores 7 while this is set, so only a real 7 opens the in-game menu.
     */
    public boolean menuKeyDown;
    /**
     * Cycles 0 to 3 each time '0' is pressed while subPhase is 0.
     */
    public static int themeIndex;
    /**
     * Cycles 0 to 3 on '#' during gameplay. Value 0 sets hud.fadeState to 1 and value 2 sets it to
     * 0; values 1 and 3 leave it as it is.
     */
    public static int musicIndex;
    /**
     * Set when the app is hidden while the main menu is showing; showNotify clears it.
     */
    public boolean pausedByHide = false;
    /**
     * Set when the app is hidden during free movement, right before hideNotify opens the HUD menu;
     * showNotify clears it.
     */
    public boolean hiddenInGame = false;
    /**
     * Set by the script command G with subtype 14 and kept in the config record. When true,
     * choosing the first main-menu entry first asks whether to use the stored reward items.
     */
    public static boolean noEquipNotice = false;
    /**
     * True while that yes/no prompt is on screen. drawMainMenu draws it, and handleMenuKey answers
     * it before any other key handling.
     */
    public static boolean subScreen = false;
    /**
     * The prompt's answer. When true, applyLoadedStats gives the new hero every item in noMoney.
     */
    public static boolean buyConfirm = false;
    /**
     * Reward items (Stage objects) keyed by string and kept in the config record. loadConfigRecord
     * creates this table, so it is null until the config has been read.
     */
    public static Hashtable noMoney = null;

    // 主线程与按键状态
    private Thread loopThread;
    /**
     * Loop flag. It is cleared only when the player picks the last main-menu entry, and that also
     * stops paint from drawing.
     */
    private boolean running = true;
    /**
     * Absolute code of the key being held, 0 after release. Per-frame updates read it, so a held
     * key keeps repeating movement, text scrolling and script key tests.
     */
    public static int lastKeyCode = 0;
    /**
     * True while keyPressed runs. The loop skips update and repaint for any pass that starts while
     * it is set.
     */
    private boolean inKeyEvent = false;

    // 全局状态表
    public static Hashtable eventStates = new Hashtable();
    /**
     * Active Mob triggers keyed by their tile x and y joined as padded numbers. updateTriggers
     * files each mob again under its new key after it moves.
     */
    public static Hashtable listActive = new Hashtable();
    /**
     * The hero. Scripts address it as actor 0, its states[1] and states[2] are its pixel position,
     * and saveGame writes most of its fields.
     */
    public static Player world;
    /**
     * Every BattleUnit on the current map, keyed by the decimal string of its id. Sprites are
     * removed from here when they finish or when an event removes them.
     */
    public static Hashtable sprites;

    // 调度状态
    private int phase;
    /**
     * In phase 3, values 0 to 5 select a main-menu label and larger values are sub-screens: 6 HUD
     * screen, 7 help topic list, 8 about pages, 9 help text page, 12 Dialog panel.
     */
    private int menuIndex;
    /**
     * Gameplay sub-state read by updateGameplay, drawGameplay, handleGameplayKey and
     * pointerPressed: 0 free movement, 1 start sequence, 2 HUD menu, 3 retreat, 4 script, 5 text
     * box, 6 transition, 10 shop, 11 camera glide, 12 Dialog panel, 127 Dialog scene.
     */
    private int subPhase;
    /**
     * The value popSubPhase restores, exactly as it was given to pushSubPhase.
     */
    private int savedSubPhase;
    /**
     * Frame counter of the current state. Each enter method resets it to 0, and several draw
     * methods draw nothing until the update has raised it above 0.
     */
    private int phaseTimer;

    // 世界/地图状态
    public static TileMapRenderer tileLayer;
    /**
     * Index of the loaded map. It selects the formation table, the script block, the text block
     * and the image group.
     */
    public static byte currentMap;
    /**
     * Map loaded before currentMap, or -1 when there is none. updateImageSet compares the two
     * image groups to decide what to free and what to load, and -1 makes it load the whole target
     * group.
     */
    public static byte previousMap;
    /**
     * Menu and HUD renderer. enterMenu creates it when missing and exitGameplay drops it.
     */
    public static MenuScreen hud;
    /**
     * Actor the camera follows during scripts. When null, refocusCamera leaves the camera where it
     * is. Set by the F command.
     */
    public BattleUnit focusSprite;
    /**
     * Camera centre in world pixels. tileLayer.render draws around it, and updateNearbySprites
     * steps only sprites within half a screen plus 64 pixels of it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Counts gameplay updates. It is reset for a new game and stored in the save.
     */
    private static int tickCount;
    /**
     * Logo shown in phase 0; releaseSplash drops it once loading is done.
     */
    private Image splashImage;
    /**
     * Step of the title and start sequences: 1 runs the first fade, 2 holds and then runs the
     * second fade.
     */
    private byte introStage;
    /**
     * Caption shown over the title fade.
     */
    private static final String[] titleLines = {"公元211年"};
    /**
     * Selected help topic. It also indexes storyText for wrapStoryLines and drawStoryPage.
     */
    private int optionIndex;
    /**
     * First wrapped line that is drawn: scrollOffset divided by lineHeight.
     */
    public static int scrollRow;
    /**
     * Pixel scroll of the help text, moved in steps of 5.
     */
    public static int scrollOffset;
    /**
     * Character offsets where each wrapped help line starts, ending with the text length, so line
     * n spans entries n and n + 1.
     */
    public static Vector lineBreaks;
    /**
     * Main menu backdrop. It is loaded once and dropped before a game loads, to free memory.
     */
    private Image menuBackground;
    private static final String[] menuItems = {"1. 游戏简介", "2. 玩法介绍", "3. 关于主角", "4. 关于战斗", "5. 关于技能", "6. 关于装备", "7. 关于镶嵌", "8. 关于任务", "9. 关于结局"};
    /**
     * Help texts in the order of menuItems. The two characters /r mark a forced line break for
     * wrapStoryLines.
     */
    private static final String[] storyText = {"　　东汉建安十三年秋，曹操率五十万大军南征，刘备自新野沿沮水南下江陵，在当阳长坂坡一带为曹军包围。刘备在混战中脱逃，其妻小陷入曹军重围。刘备部将赵云七次杀进重围，救出幼主。从此，赵子龙单骑救主的故事成为千古美谈。而本款游戏则用华丽写实的画面，超爽快的动作角色扮演的游戏模式，体现赵云冲锋陷阵、血染征袍的军旅生涯。", "　　　主菜单操作/r方向键：移动选项/r左软键：返回/r右软键：确定/r触摸笔也可进行操作，在查看帮助里面各选项的内容时，点击屏幕上方的任意一点可退出当前查看的页面/r　　　战斗菜单操作/r方向键：移动选项/r左软键：返回/r右软键：确定/r触摸笔也可进行操作/r　　　游戏操作/r方向键：/r控制四个方向移动,也可用触/r摸笔点击进行方向移动/r中间键：对话、攻击和调查,也可通过触摸笔点击主角实现。/r右软键：游戏菜单/r左软键：珍藏阁/r可用触摸笔点击游戏左上角调/r出游戏菜单及珍藏阁/r   本游戏遵循一般的角色扮演类游戏规则，玩家通过完成任务和战斗获取经验与装备，提高等级，并推动情节的发展。", "　　主角的基本属性包括：生命，真气，攻击，防御，闪避，速度，暴击，经验。玩家可以通过打怪升级来提升主角的等级，每升一级,会获得5点潜能点和1点技能点由玩家自由分配，每一点力量加1点攻击，每一点外功加8点生命，每20点身法加1点闪避，每一点内功加4点真气。", "　　本游戏采用即时制战斗系统，画面的左上方有表示我方的生命值和真气值，屏幕下方显示4个快捷图标，在游戏菜单的药品栏、武功栏可以进行快捷键设置。通过设置可实现触摸点击补药以及施放技能。", "　　游戏中主角共有7个技能，其中有3个主动攻击技能和4个被动辅助技能。将升级获得的技能点加到某个技能上就可以提升该技能的威力。", "　　游戏中的装备包括，武器，战甲，靴子，玉佩和指环。分别可以提升主角的各项属性，装备穿着有一定的等级限制。装备可以通过战斗击败敌人获取，也可以在商店里购买。其中武器可以增加你的攻击力，还可以提供冰，火，雷，电等各种附加效果。盔甲可以提高你的防御力， 战靴可以提高你的移动速度。此外，这些装备还有可能提高你的生命，内力，闪避，暴击以及减弱各种敌人对你产生的附加效果等等。要注意的是，装备有五行属性和明暗属性之分，明属性可以直接作用影响你的属性，暗属性则需要激活后才可以使用，记住：金生水，水生木，木生火，火生土，土生金。衣服暗属性需要靴子激活，武器需要玉佩激活，玉佩需要衣服激活，靴子需要戒指激活，戒指需要武器激活。举个例子，当你装备上一件金属性的盔甲时，就必须装备土属性的战靴来激活它的暗属性。", "　　游戏中敌人会掉落各种属性宝石，你可以去铁匠那里把宝石镶嵌到你的装备上来提高装备的属性。", "　　游戏中玩家接过或完成任务后，会在主菜单里记录任务提示。屏幕左下方也会有公告提示。", "　　游戏中玩家每消灭一个敌人就会积累一个连斩数，死亡和保存后清零。游戏通关以后，会根据玩家的最大连斩数奖励极品装备，再次游戏时就可以选择使用这些装备，体验极度畅快的感觉！"};
    /**
     * Lines of the credits page; the first is centred as a heading.
     */
    private static final String[] creditLines = {"制作人员", "", "策划：张三", "美术：张三", "程序：王五", "测试：赵六", "（排名不分先后）"};
    /**
     * Main menu labels. Their indexes are the menuIndex values 0 to 5 that handleMenuKey acts on
     * when a select key is pressed.
     */
    private static final String[] mainMenuLabels = {"初入江湖", "再征沙场", "帮  助", "关  于", "金币充值", "卸甲归田"};
    /**
     * About page shown: 0 the Dialog text page, 1 the credits. The left and right keys toggle it.
     */
    private int helpPage = 0;
    /**
     * Outward offset of the arrows beside the selected label, from 0 to 5 pixels.
     */
    public int blinkPhase;
    private static final String[] arrowGlyphs = {"<", ">"};
    /**
     * Set by enterLoadingScreen. It picks the new-game or the continue path in enterGameWorld, and
     * the divisor of the loading bar.
     */
    private boolean newGameFlag;
    /**
     * True during the skippable opening. Key 6 or a tap on the bottom-left box skips it, the frame
     * shows a blinking skip label, the HUD warning and notice stay hidden, and the script command
     * and condition O set and test it.
     */
    public static boolean canSkip = false;
    /**
     * Tile images indexed by image id. The first updateImageSet call sizes the array from
     * GameData.expThresholds, and entries stay null until loadMapImages decodes them.
     */
    public static Image[] mapImages;
    /**
     * Loading bar counter. It is reset when a load starts, set to 1 by enterGameWorld and raised
     * once per decoded image.
     */
    public static int loadProgress;
    /**
     * Number of map images currently held. It is saved so that the loading bar of a continued game
     * knows its total.
     */
    private static short loadedImageCount;
    /**
     * Image count read from the save; it is the divisor of the loading bar when a game is
     * continued.
     */
    private static short loadTotal;
    /**
     * Dialog head image, loaded when a game is about to load.
     */
    public static Image dialogHead;
    /**
     * Loading bar geometry, set by initScreenMetrics to a full-width strip 22 pixels high along
     * the bottom edge.
     */
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    /**
     * Pixels the notice has scrolled in from the right edge.
     */
    public int marqueeX;
    /**
     * Completed passes of the notice; it stops after 5.
     */
    public byte marqueeLoops;
    /**
     * Frames the low-health box has been shown. It stops at 20 and resets when health rises above
     * half.
     */
    public byte warnCount;
    /**
     * True when the HUD menu shows the help list instead of the normal HUD menu.
     */
    private boolean useAltMenu;
    /**
     * Alternate menu screen: 7 for the topic list, 9 for a text page, matching the results of
     * handleOptionKey.
     */
    private int altMenuState;
    /**
     * Frames to wait before the next script command. The P command sets it and updateScript counts
     * it down.
     */
    private int delayTicks = 0;
    /**
     * Set by the move command M to pause script execution until every scripted move has finished.
     */
    private boolean inputLocked = false;
    /**
     * Actors that updateScript steps while scripted moves run: -1 none, 0 the hero, 1 StaticSprite
     * actors, 2 Creature actors, 3 the hero and StaticSprite actors together.
     */
    private byte moveGroup = -1;
    /**
     * While true, drawWorldFrame leaves the map undrawn. It is set while a new map loads, so the
     * half-loaded map is not shown.
     */
    private boolean skipMapDraw;
    /**
     * Texts of the current map, loaded by loadMapText and indexed by the text index of script D
     * commands and choices.
     */
    public String[] mapTexts;
    /**
     * Text being laid out. It is cleared after splitting, except in mode 1, where drawTextMode
     * shows it whole.
     */
    public String currentText;
    /**
     * Text box layout: 0 paged dialogue, 1 plain box, 2 to 4 a question with that many choices, 14
     * rising credits, 15 vertical columns revealed one character at a time.
     */
    private byte textMode = 0;
    /**
     * Formation index of the left speaker, 0 for none. The sprite is looked up through
     * findSpriteByIndex.
     */
    private byte leftPortrait = 0;
    /**
     * Formation index of the right speaker, 0 for none.
     */
    private byte rightPortrait = 0;
    /**
     * Index into mapTexts of the text to show.
     */
    private byte speakerIndex = 0;
    /**
     * Number of dialogue pages, or the number of choices in modes 2 to 4.
     */
    public byte lineCount;
    /**
     * Current dialogue page, or the highlighted choice, which is drawn from textLines entry
     * lineCursor + 1.
     */
    public byte lineCursor = 0;
    /**
     * Laid-out text: String[2] pages in mode 0 and plain Strings otherwise. In modes 2 to 4, entry
     * 0 is the question.
     */
    public Vector textLines;
    /**
     * One "0" or "1" per dialogue page, telling which portrait speaks it: 0 the left one, 1 the
     * right one.
     */
    public Vector lineFlags;
    /**
     * One byte[4] per choice: next text mode, left portrait, right portrait, text index.
     */
    public Vector choiceList;
    /**
     * Slot of GameData.choiceResults that stores the chosen option. Slots 0 to 2 also trigger
     * effects in handleTextBoxKey.
     */
    private byte choiceSlot;
    /**
     * Highlight colour in effect at the start of the current dialogue page.
     */
    private static int lastColor;
    /**
     * Colour in effect at the end of the page just drawn. It is copied into lastColor when the
     * page advances, so a phrase that spans pages keeps its colour.
     */
    private static int nextColor;
    /**
     * Colour applied to each character as drawTextMode walks a page.
     */
    private static int activeColor;
    /**
     * In mode 15, the index of the last revealed character of each column.
     */
    private int[] charRevealCounts;
    /**
     * Column that is being revealed.
     */
    private int revealLine = 0;
    /**
     * Set once every column is fully shown; only then can a select key close the box.
     */
    private boolean revealDone;
    /**
     * Horizontal scroll of the selected choice when it is too long for the box.
     */
    public static int choiceScrollX = 0;
    /**
     * Choice drawn in the last frame. A different text restarts the scroll at 0.
     */
    public static String lastDrawnText = "";
    // 竖排文字最右一列的 x 坐标
    private static int nameX;
    /**
     * Screen width minus 20. Mode 14 wraps credit lines to this width and clips to it.
     */
    private static int textBoxWidth;
    /**
     * Set once the last credit line has scrolled above the clip; it stops the scroll.
     */
    private boolean textFinished;
    /**
     * Height of the mode 14 clip.
     */
    private static int textBoxHeight;
    /**
     * Y of the first credit line. It starts at the screen bottom and falls by 2 pixels each frame.
     */
    private int textY;
    /**
     * Set once the fade has passed its darkest point, so stepFade reports that moment (result 1)
     * only once.
     */
    public boolean fadeOut;
    /**
     * Opacity of the black overlay, 0 to 255.
     */
    public int fadeAlpha;
    /**
     * Fade position from 0 to past 510: the rising half darkens the overlay and the falling half
     * lightens it.
     */
    public int fadeCounter;
    /**
     * Hero x used by spawnHero: pixels when an existing hero is moved, tile units when a hero is
     * created.
     */
    public int spawnX;
    /**
     * Hero y for spawnHero, in the same units as spawnX.
     */
    public int spawnY;
    /**
     * Passed as the hero's facing direction by spawnHero.
     */
    public int spawnMap;
    /**
     * Camera glide target in world pixels, set by the V command.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Point the glide has reached. It starts at the camera position, and stepAutoMove moves it 5
     * pixels per frame.
     */
    public int walkX;
    public int walkY;
    /**
     * Overlay drawn by drawWorldFrame and stepped by updateTransition: 0 letterbox growing, 1
     * letterbox shrinking, 2 fade to black, 3 fade back, -1 none. Types 0 and 2 stay set after
     * their step ends, so the overlay persists while the script goes on.
     */
    public byte transitionType;
    /**
     * Amount added to fadeCounter on each stepFade call.
     */
    private static int animSpeed = 20;
    /**
     * Height of each black letterbox bar, from 0 to 26 in steps of 2.
     */
    private int letterboxHeight;
    /**
     * Entry of GameData.locationNames shown over a dark fade, -1 for none.
     */
    private int flashIconIndex = -1;
    /**
     * Raised on every updateEventStates call. The T condition tests it for one exact value.
     */
    private int eventCounter;
    /**
     * Script lines of the current map, each ending in '#'. The part before '@' is the condition
     * and the rest holds the commands.
     */
    private static String[] scriptLines;
    /**
     * Run counters, one per script line across all maps. The '#' command raises the counter at the
     * line's global index, the E condition tests it, and the array is saved with the game.
     */
    private static byte[] eventFlags;
    /**
     * Map whose script started the running line. sumScriptOffset uses it to turn the local line
     * number into a global one.
     */
    private byte chapterIndex;
    /**
     * Commands still to run for the current script line. Each command deletes its own characters
     * from the front.
     */
    private StringBuffer scriptBuffer;
    /**
     * Result of the last evaluated condition clause. The '|' and '&' clauses read it, and the '#'
     * command clears it.
     */
    private boolean conditionResult;
    /**
     * Local number of the script line that is running.
     */
    private static short lastScriptIndex;
    /**
     * Line where the next updateEventStates scan starts. Moving it past a started line lets every
     * trigger take its turn.
     */
    private static short scriptCursor;
    /**
     * First line of the map's script block, 0 after every map load.
     */
    private static short scriptStart;
    /**
     * Last line index of the map's script block: the line count minus 1.
     */
    private static short scriptEnd;
    /**
     * Scripted moves not yet finished. Each M command adds one, and an update result of
     * Integer.MAX_VALUE from a moving actor removes one.
     */
    public static byte pendingCount;
    /**
     * Frame counter for the blinking skip and 珍藏阁 labels.
     */
    private int blinkTicks;
    /**
     * Progress of a map change in percent. drawWorldFrame draws it while the map is hidden, and
     * each decoded image adds 10.
     */
    private int progressPercent;
    /**
     * Floating notices. Each is a String[2]: a colour digit followed by the text, then the current
     * y. drawFloatingMessages moves them up and drops them.
     */
    public static Vector messageQueue = new Vector();

    // RMS 存档槽（2 槽，每槽 20 字节）
    public static byte[][] saveSlots = new byte[2][20];

    /**
     * Next card id from a loaded save; createWorldState copies it into the hero.
     */
    public static int worldSeed;

    /**
     * Next record id from a loaded save.
     */
    public static int worldVariant;

    /**
     * The hero's isDirty flag from a loaded save.
     */
    public static boolean hasWorldSave;

    /**
     * Hero cards (Stage) from a loaded save, keyed as they were saved.
     */
    public static Hashtable spriteStats;

    /**
     * Hero int[] records from a loaded save, keyed as they were saved.
     */
    public static Hashtable spriteExtras;

    /**
     * Hero states from a loaded save, in the same index order as the hero's own array.
     */
    public static int[] worldBounds;

    /**
     * Hero stats from a loaded save.
     */
    public static int[] worldParams;

    /**
     * Saved sprites as {id, x, y, state, facing}, with x and y in pixels. It is released once
     * spawnSavedSprites has used it.
     */
    public static int[][] spriteSpawns;

    /**
     * Loaded entries for the hero's pendingEvents vector.
     */
    public static String[] allyNames;

    /**
     * Loaded entries for the hero's eventHistory vector.
     */
    public static String[] enemyNames;
    /**
     * Image ids, as strings, that loadMapImages still has to decode; it removes each one as it
     * loads it.
     */
    public Vector pendingImageIds = new Vector();
    /**
     * Image ids that updateImageSet frees when the map changes.
     */
    public Vector unloadImageIds = new Vector();

    // 每章地图图块加载组（按章节索引）
    public static final byte[][] imageGroups = {
        {0, 1, 2, 3, 5, 6, 10},
        {0, 1, 2, 3, 4, 8, 12, 14},
        {0, 1, 2, 3, 4, 12, 14},
        {0, 1, 2, 3, 4, 12, 14},
        {0, 1, 2, 3, 4, 12, 14},
        {0, 1, 2, 3, 6, 10},
        {0, 1, 2, 3, 4, 7, 9, 14},
        {0, 1, 2, 3, 4, 7, 9, 14},
        {0, 1, 2, 3, 4, 7, 9, 14},
        {0, 1, 2, 3, 11},
        {0, 1, 2, 3, 4, 7, 9, 14},
        {0, 1, 2, 3, 4, 7, 8, 9, 14}
    };
    /**
     * Index of the region hit by the last hitTestRegion call, -1 when none was hit.
     */
    public static int touchZone = 0;
    /**
     * Centre of the direction pad for taps outside every region during free movement; touchCenterY
     * is its y.
     */
    public static int touchCenterX;
    public static int touchCenterY;
    /**
     * Tap regions as {x1, y1, x2, y2} on the 240x320 screen, one group per screen kind: 0
     * main-menu label row, 1 soft keys plus four arrow areas, 2 empty, 3 help pages, 4 gameplay
     * HUD. The order within a group is the zone numbering used in pointerPressed.
     */
    public static final int[][][] touchRegions = {
        {
            {0, 230, 76, 320},
            {158, 230, 240, 320},
            {76, 230, 158, 320}
        },
        {
            {0, 262, 54, 320},
            {169, 262, 240, 320},
            {0, 0, 54, 262},
            {169, 0, 240, 262},
            {54, 0, 169, 160},
            {54, 160, 169, 320}
        },
        new int[0][],
        {
            {0, 266, 80, 320},
            {158, 266, 240, 320},
            {50, 280, 200, 320},
            {0, 0, 240, 266}
        },
        {
            {0, 0, 39, 47},
            {0, 47, 44, 77},
            {59, 261, 82, 283},
            {83, 261, 106, 283},
            {135, 261, 158, 283},
            {159, 261, 197, 283},
            {0, 262, 54, 320}
        }
    };

    // 完整性校验值，与 SplashCanvas.keyTable 的对应项比较
    public static int checkValue8 = 56126;
    public static int checkValue9 = 47578;
    public static int checkValue10 = 52920;
    public static int checkValue11 = 44604;
    public static int checkValue12 = 62757;
    public static int checkValue13 = 61973;

    static
    {
        (new int[1][][])[0] = new int[][] {{592, 480, 640, 640}};
    }

    /**
     * Order matters here: loadSplash sets phase 0 and loads the logo, the metrics are computed,
     * and the thread starts last, so its first pass finds the logo, metrics and full-screen mode
     * in place.
     */
    public GameCanvas(
            Midlet midlet)
    {
        this.loadSplash();
        this.initScreenMetrics();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    private void initScreenMetrics() {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        // Fixed logical size. touchRegions and the layouts assume 240x320 whatever size the device
        // reports.
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.centerY = GameCanvas.screenHeight >> 1;

        // 字体指标
        GameCanvas.lineHeight = Fonts.smallFont.getHeight() - 2;
        GameCanvas.cjkCharWidth = Fonts.smallFont.stringWidth("宽");
        GameCanvas.fontBaseline = Fonts.smallFont.getBaselinePosition();
        // For example a baseline of 12 with a lineHeight of 14 gives an offset of 5.
        GameCanvas.textTopOffset = GameCanvas.fontBaseline - (GameCanvas.lineHeight >> 1);

        // 进度条几何
        GameCanvas.barX = 0;
        // A 22-pixel loading bar along the bottom edge, full width because barX is 0.
        GameCanvas.barY = GameCanvas.screenHeight - 22;
        GameCanvas.barWidth = GameCanvas.screenWidth - 2 * GameCanvas.barX;
        GameCanvas.barHeight = 22;

        // 文本框几何
        GameCanvas.textBoxWidth = GameCanvas.screenWidth - 20;
        GameCanvas.textBoxHeight = GameCanvas.screenHeight - 30;
        // x of the right-most column of vertical text, 16 pixels in from the right edge.
        GameCanvas.nameX = GameCanvas.screenWidth - 16;
    }

    // MIDP 回调

    public final void run()
    {
        // Each pass runs the update, then repaint and serviceRepaints so that paint finishes
        // inside the pass, then sleeps to a 60 ms period. Exceptions from update or paint are
        // printed and the loop goes on.
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        long tickStart = 0L;


        // Anything that escapes the inner handlers, including an interruption during sleep, ends
        // the loop thread for good.
        try
        {
            while (this.running)
            {
                tickStart = System.currentTimeMillis();

                // A pass that begins while keyPressed is running skips both update and draw, so a
                // frame never sees half-applied key handling; only the sleep runs.
                if (!this.inKeyEvent)
                {

                    try
                    {
                        this.updatePhase();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    try
                    {
                        this.repaint();
                        this.serviceRepaints();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                this.frameElapsed = System.currentTimeMillis() - tickStart;
                // Example: a 25 ms pass sleeps 35 ms, and a 70 ms pass does not sleep at all.
                if (this.frameElapsed < 60L) {
                    Thread.sleep(60L - this.frameElapsed);
                }
            }
        }
        catch (Exception ex)
        {
            // ignore
        }
    }

    /**
     * Hands gameplay to a Dialog scene. The Dialog is created when missing, given the scene id,
     * and subPhase 127 routes drawing and keys to it until something sets subPhase again.
     */
    public final void setSceneId(
        int id)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        if (GameCanvas.activeScreen == null)
        {
            GameCanvas.activeScreen = new Dialog(this);
        }

        this.sceneId = id;
        GameCanvas.activeScreen.setScene((byte)this.sceneId);
        this.subPhase = 127;
    }

    /**
     * Forwards a key to the Dialog according to sceneId. Scene 0 comes from handleMovement on maps
     * 2 and 4, scene 2 from a hero update result of 100, and scene 3 from key 6 during free
     * movement.
     */
    public final void handleSceneAction(
        int key)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        if (GameCanvas.activeScreen == null)
        {
            return;
        }

        switch (this.sceneId)
        {
            case 0: // '\0'
            {
                GameCanvas.activeScreen.update(key);
                break;
            }

            case 1: // '\001'
            {
                break;
            }

            case 2: // '\002'
            {
                GameCanvas.activeScreen.onKeyDown(key);
                break;
            }

            case 3: // '\003'
            {
                GameCanvas.activeScreen.onKeyUp(key);
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Draws the Dialog scene when a Dialog exists.
     */
    public final void drawScene(Graphics graphics)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        if (GameCanvas.activeScreen != null)
        {
            GameCanvas.activeScreen.draw(graphics);
        }
    }

    /**
     * Opens the Dialog panel. It saves the given value (not the current state) for popSubPhase,
     * resets the timer and the Dialog's exit flags, and sets 12 in subPhase during gameplay or in
     * menuIndex otherwise. Main-menu option 4 pushes 4, so popSubPhase later returns to label 4.
     */
    public final void pushSubPhase(
        int newSubPhase)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.savedSubPhase = newSubPhase;
        this.phaseTimer = 0;
        Dialog.exiting = false;
        Dialog.dismissed = false;

        if (this.phase == 4)
        {
            this.subPhase = 12;
        }
        else
        {
            this.menuIndex = 12;
        }
    }

    /**
     * Restores the value saved by pushSubPhase into subPhase during gameplay, or into menuIndex
     * otherwise.
     */
    public final void popSubPhase()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        if (this.phase == 4)
        {
            this.subPhase = this.savedSubPhase;
        }
        else
        {
            this.menuIndex = this.savedSubPhase;
        }
    }

    /**
     * Key entry point. It records the held key, dispatches by phase, and then handles the global
     * '#' and '0' toggles.
     */
    public final void keyPressed(
        int keyCode)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        this.inKeyEvent = true;
        // Absolute value, so a negative code and its positive counterpart are handled the same
        // way.
        GameCanvas.lastKeyCode = Math.abs(keyCode);

        // 键码 11 视作返回键 7
        if (GameCanvas.lastKeyCode == 11)
        {
            // Marks the remapped press so handleGameMenuKey does not open the menu for it.
            this.menuKeyDown = true;
            GameCanvas.lastKeyCode = 7;
        }

        // Phases 0 and 5 have no key handling; each finishes its work within one update.
        switch (this.phase)
        {
            case 2: // '\002'
            {
                this.onTitleKey(GameCanvas.lastKeyCode);
                break;
            }

            case 3: // '\003'
            {
                this.handleMenuKey(GameCanvas.lastKeyCode);
                break;
            }

            case 4: // '\004'
            {
                // During the skippable opening, key 6 skips unless the HUD menu (subPhase 2) is
                // open; every other key goes to the normal gameplay handler.
                if (GameCanvas.canSkip && GameCanvas.lastKeyCode == 6 && this.subPhase != 2)
                {
                    GameCanvas.canSkip = false;
                    this.beginGameTransition();
                }
                else
                {
                    this.handleGameplayKey(GameCanvas.lastKeyCode);
                }
                break;
            }
        }

        // Cleared before the '#' and '0' toggles, which only change fields that drawing reads.
        this.inKeyEvent = false;

        // # 键与 0 键的循环切换
        switch (GameCanvas.lastKeyCode)
        {
            case 35: // '#'
            {
                if (this.phase == 4)
                {
                    // Pre-increment then modulo: 3 becomes 4, then 0.
                    GameCanvas.musicIndex = ++GameCanvas.musicIndex % 4;
                    switch (GameCanvas.musicIndex)
                    {
                        case 0: // '\0'
                        {
                            GameCanvas.hud.fadeState = 1;
                            break;
                        }

                        case 1: // '\001'
                        {
                            break;
                        }

                        case 2: // '\002'
                        {
                            GameCanvas.hud.fadeState = 0;
                            break;
                        }
                    }
                }
                break;
            }

            case 48: // '0'
            {
                // Tests subPhase alone, so this also fires in the menu phase whenever subPhase was
                // left at 0.
                if (this.subPhase == 0)
                {
                    GameCanvas.themeIndex = ++GameCanvas.themeIndex % 4;
                }
                break;
            }
        }

    }

    /**
     * Clears the held key so per-frame handlers stop repeating it, and ends a key-11 press.
     */
    public final void keyReleased(
        int keyCode)
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        GameCanvas.lastKeyCode = 0;
        this.menuKeyDown = false;
    }

    /**
     * Called when the app is hidden. In the main menu it only sets a flag; during free movement it
     * opens the HUD menu, which pauses play.
     */
    public final void hideNotify()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        if (3 == this.phase)
        {
            this.pausedByHide = true;
            return;
        }
        // Only free movement opens the menu; other gameplay sub-states are left as they are.
        if (4 == this.phase && 0 == this.subPhase)
        {
            this.hiddenInGame = true;
            this.openHudMenu(false);
        }
    }

    /**
     * Called when the app is shown again. The map layer is asked to redraw in full and both hidden
     * flags are cleared; nothing else resumes, so a HUD menu opened by hideNotify stays open.
     */
    public final void showNotify()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        if (GameCanvas.tileLayer != null)
        {
            GameCanvas.tileLayer.requestRedraw();
        }
        if (this.pausedByHide)
        {
            this.pausedByHide = false;
        }
        else if (this.hiddenInGame)
        {
            this.hiddenInGame = false;
        }
    }

    public final void paint(
        Graphics graphics)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        // Nothing is drawn once the loop has been told to stop.
        if (!this.running)
        {
            return;
        }

        graphics.setFont(Fonts.smallFont);

        switch (this.phase)
        {
            case 0: // '\0'
            {
                this.drawSplashProgress(graphics);
                break;
            }

            case 2: // '\002'
            {
                this.drawTitleIntro(graphics);
                break;
            }

            case 3: // '\003'
            {
                this.drawMainMenu(graphics);
                break;
            }

            case 5: // '\005'
            {
                this.drawLoadingScreen(graphics);
                break;
            }

            case 4: // '\004'
            {
                this.drawGameplay(graphics);
                break;
            }
        }
    }

    /**
     * One update per loop pass, chosen by phase. Phase 5 calls enterGameWorld, which loads
     * everything in one go and switches phase, so it runs once per load. Phase 3 only passes the
     * held key to help text scrolling.
     */
    public final void updatePhase()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        switch (this.phase)
        {
            case 0: // '\0'
            {
                this.updateSplash();
                break;
            }

            case 5: // '\005'
            {
                this.enterGameWorld();
                break;
            }

            case 4: // '\004'
            {
                this.updateGameplay();
                break;
            }

            case 2: // '\002'
            {
                this.updateTitleIntro();
                break;
            }

            case 3: // '\003'
            {
                this.updateStoryView();
                break;
            }
        }
    }

    // 启动画面（Logo + 加载进度）

    public final void loadSplash()
    {
        // Shows the logo and sets phase 0. The loading itself happens in updateSplash on the
        // loop's first pass.
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.phaseTimer = 0;

        // 重置加载进度；加载 Logo
        GameCanvas.loadProgress = 0;
        // Logo loaded before the loop thread starts, so the first paint can show it.
        this.splashImage = GameData.loadImage("miglogo", true);
        this.phase = 0;
    }

    /**
     * Drops the logo and asks for garbage collection before the menu loads its own images.
     */
    public final void releaseSplash()
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        this.splashImage = null;
        System.gc();
    }

    /**
     * Loads the config, the map data and the image array in this single update and then switches
     * to the main menu, so phase 0 ends after its first pass.
     */
    public final void updateSplash()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        this.phaseTimer++;

        // 读取配置，没有则写入默认配置
        if (!this.loadConfigRecord())
        {
            // No config yet, or it could not be read: write the defaults that loadConfigRecord has
            // just set.
            this.saveConfigRecord();
        }
        GameData.loadMapData();
        // On this first call mapImages is still null, so updateImageSet only allocates the image
        // array and queues nothing.
        this.updateImageSet(0);
        this.releaseSplash();
        this.enterMenu();
    }

    /**
     * Phase 0 frame: white background, centred logo, and a rounded progress bar near the bottom.
     */
    public final void drawSplashProgress(
        Graphics graphics)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Anchor 3 is HCENTER|VCENTER, which centres the logo on the screen.
        graphics.drawImage(this.splashImage, GameCanvas.centerX, GameCanvas.centerY, 3);

        // 加载进度条
        byte barMargin = 15;
        byte barMaxHeight = 6;
        // The track sits 15 pixels above the bottom and 15 pixels in from each side: 210 pixels
        // wide on a 240-pixel screen.
        int barTop = GameCanvas.screenHeight - 15;
        int barFillWidth = GameCanvas.screenWidth - 30;
        byte barBorderExtra = 4;

        graphics.setColor(16777215);
        // The outline lies 2 pixels outside the track on each side: 214 by 9 pixels.
        graphics.drawRoundRect(barMargin - 2, barTop - 2, barFillWidth + barBorderExtra, 9, 4, 4);

        graphics.setColor(16770658);
        // Fill width is loadProgress / 24003 of the track, using integer division after the
        // multiply.
        graphics.fillRoundRect(barMargin, barTop, (GameCanvas.loadProgress * barFillWidth) / 24003, barMaxHeight, 4, 4);
    }

    // 标题动画（字幕 + 场景渐入）

    public final void startTitleIntro()
    {
        // Starts at fadeCounter 255 with fadeOut already set, so stepFade runs only the lightening
        // half. At speed 40 the alpha goes 215, 175, … 15 and the seventh call returns 2, which
        // shows the caption fading in from black.
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        this.phaseTimer = 0;
        this.introStage = 1;
        this.fadeOut = true;
        this.fadeAlpha = 255;
        this.fadeCounter = 255;
        this.setAnimSpeed(40);
        this.phase = 2;
    }

    /**
     * Title sequence, one step per frame. Stage 1 fades the caption in, it is then held for 9
     * frames, and stage 2 fades to black; at the darkest point the opening troops are placed and
     * gameplay starts.
     */
    public final void updateTitleIntro()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        // 字幕停留逻辑
        if ((this.introStage == 2) && (this.phaseTimer > 0) && (this.phaseTimer < 10))
        {
            // phaseTimer runs from 1 to 10 here, a hold of 9 frames before stage 2's fade begins.
            this.phaseTimer++;
            return;
        }

        switch (this.introStage)
        {
            case 1: // '\001'
            {
                if (this.stepFade() == 2)
                {
                    // Restart the fade from 0 with fadeOut clear: stage 2 darkens, and stepFade
                    // returns 1 once the counter passes 255, on the seventh call at speed 40 with
                    // alpha 230.
                    this.resetFade();
                    this.setAnimSpeed(40);
                    this.introStage = 2;
                    this.phaseTimer = 1;
                }
                break;
            }

            case 2: // '\002'
            {
                if (this.stepFade() != 1)
                {
                    break;
                }

                // Formation index 1 at tile (54, 15); spawnSpriteAt resolves it through the
                // formation table of currentMap.
                this.spawnSpriteAt(1, 1, 54, 15);

                // Indexes 2 to 9 in two columns of four, 2 tiles apart: i = 5 gives tile (52, 14).
                for (int i = 0; i < 8; i++)
                {
                    this.spawnSpriteAt(1, 2 + i, 50 + ((i / 4) * 2), 12 + ((i % 4) * 2));
                }

                // Every remaining formation entry from index 11 on, in pairs 9 tiles apart: i = 3
                // gives tile (29, 20). The count is half the formation length minus the 10 indexes
                // already placed.
                for (int i = 0; i < ((GameData.formations[1].length >> 1) - 10); i++)
                {
                    this.spawnSpriteAt(1, 11 + i, 20 + ((i / 2) * 9), 12 + ((i % 2) * 8));
                }

                // Every spawned sprite faces direction 1, takes state 2 and gets stats[3] = 2;
                // sprite 1 then gets 5 instead.
                Enumeration enumeration = GameCanvas.sprites.elements();
                while (enumeration.hasMoreElements())
                {
                    BattleUnit sprite;
                    if ((sprite = (BattleUnit)enumeration.nextElement()) != null)
                    {
                        sprite.setDirection(1);
                        sprite.setState(2);
                        sprite.stats[3] = 2;
                    }
                }

                GameCanvas.findSpriteByIndex(1).stats[3] = 5;

                // Gameplay starts on the loaded map with the troops in place.
                this.enterGameplay();
                break;
            }
        }
    }

    /**
     * Key 7 restarts the caption fade-in, but only while introStage is 0.
     */
    public final void onTitleKey(
        int key)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        if (this.introStage == 0 && key == 7)
        {
            this.introStage = 1;
            this.fadeOut = true;
            this.fadeAlpha = 255;
            this.fadeCounter = 255;
            this.setAnimSpeed(40);
        }
    }

    /**
     * Black screen, the caption, and the fade overlay on top. Over a black background the overlay
     * only hides or reveals the caption.
     */
    public final void drawTitleIntro(
        Graphics graphics)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        switch (this.introStage)
        {
            case 1: // '\001'
            case 2: // '\002'
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The caption sits 30 pixels above the screen centre.
                GameData.drawOutlinedText(
                    graphics,
                    GameCanvas.titleLines[0],
                    GameCanvas.centerX,
                    (GameCanvas.centerY + GameCanvas.textTopOffset) - 30,
                    65,
                    16777215,
                    8947848
                );

                this.drawFadeOverlay(graphics);
                break;
            }
        }
    }

    // 跳过开场剧情，进入第一张地图

    public final void beginGameTransition()
    {
        // Skip path into the first map. It starts a fade to black through transitionType 2, and
        // updateGameStart (subPhase 1) waits for the darkest point.
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        this.phaseTimer = 0;
        this.introStage = 1;
        // Type 2 makes drawWorldFrame draw the fade overlay over the map.
        this.transitionType = 2;
        this.resetFade();
        this.setAnimSpeed(40);
        this.subPhase = 1;
    }

    /**
     * Stage 1 darkens. At the darkest point map 0 is loaded behind the black screen and transition
     * 3 takes over; stage 2 then holds for 9 frames and lightens until stepFade returns 2, when
     * gameplay resumes.
     */
    public final void updateGameStart()
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        // 字幕停留逻辑
        if ((this.introStage == 2) && (this.phaseTimer > 0) && (this.phaseTimer < 10))
        {
            this.phaseTimer++;
            return;
        }

        switch (this.introStage)
        {
            case 1: // '\001'
            {
                if (this.stepFade() != 1)
                {
                    break;
                }

                // Type 3 keeps the same fade going into its lightening half, and flashIconIndex 0
                // shows the first location name while the screen is dark.
                this.introStage = 2;
                this.transitionType = 3;
                this.phaseTimer = 1;
                this.focusSprite = GameCanvas.world;
                this.flashIconIndex = 0;

                // Undo the opening's stat scaling before the opening is left.
                this.scaleStatsDown();
                // The map is not drawn while it is replaced; drawWorldFrame shows the progress bar
                // instead.
                this.skipMapDraw = true;
                // Remember the old map so that updateImageSet frees only what map 0 does not use.
                GameCanvas.previousMap = GameCanvas.currentMap;

                GameCanvas.currentMap = 0;

                // The hero already exists, so spawnHero takes these as pixels: (232, 216) is the
                // centre of tile (14, 13), since 14 × 16 + 8 = 232.
                this.spawnX = 232;
                this.spawnY = 216;
                this.spawnMap = 2;
                this.spawnHero();

                // Loading is done, so the map can be drawn again under the fade.
                this.skipMapDraw = false;

                // Four companions placed by formation index on map 0.
                this.spawnSpriteAt(0, 1, 11, 10);
                this.spawnSpriteAt(0, 2, 16, 10);
                this.spawnSpriteAt(0, 3, 13, 11);
                this.spawnSpriteAt(0, 4, 15, 11);
                break;
            }

            case 2: // '\002'
            {
                if (this.stepFade() == 2)
                {
                    // Fully light again: the overlay is removed before play resumes.
                    this.transitionType = -1;
                    this.enterGameplay();
                }
                break;
            }
        }
    }

    /**
     * Draws the gameplay frame during the start sequence.
     */
    public final void drawWorld(
        Graphics graphics)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.drawWorldFrame(graphics);
    }

    // 帮助文本分行与滚动

    private void wrapStoryLines()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        GameCanvas.scrollOffset = 0;
        GameCanvas.lineBreaks = new Vector();
        GameCanvas.lineBreaks.addElement(new Integer(0));

        int lineStart = 0;

        for (int charIndex = 0; charIndex < GameCanvas.storyText[this.optionIndex].length(); charIndex++)
        {
            // 「/r」手动换行
            if ((GameCanvas.storyText[this.optionIndex].charAt(charIndex) == '/') && (GameCanvas.storyText[this.optionIndex].charAt(charIndex + 1) == 'r'))
            {
                GameCanvas.lineBreaks.addElement(new Integer(charIndex + 2));
                charIndex++;
                lineStart = charIndex + 1;
            }
            // 超过可视宽度换行
            else if (Fonts.smallFont.stringWidth(GameCanvas.storyText[this.optionIndex].substring(lineStart, charIndex)) > (GameCanvas.screenWidth - 50))
            {
                GameCanvas.lineBreaks.addElement(new Integer(charIndex));
                lineStart = charIndex;
            }
        }

        GameCanvas.lineBreaks.addElement(new Integer(GameCanvas.storyText[this.optionIndex].length()));
        GameCanvas.scrollRow = 0;
    }

    private void scrollStoryText(
        int action)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        if (action == 2)
        {
            if (GameCanvas.scrollOffset < ((GameCanvas.lineBreaks.size() * GameCanvas.lineHeight) - (GameCanvas.screenHeight - 94)))
            {
                GameCanvas.scrollOffset += 5;
            }
        }
        else if (action == 1)
        {
            if (GameCanvas.scrollOffset > 0)
            {
                GameCanvas.scrollOffset -= 5;
            }
        }
        else if (action == 7)
        {
            this.menuIndex = 7;
        }

        GameCanvas.scrollRow = GameCanvas.scrollOffset / GameCanvas.lineHeight;
    }

    public static final void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height, int flags)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;

        graphics.setColor(13814389);

        int visibleLines = (height / GameCanvas.lineHeight) + 1;
        int baseY = y - GameCanvas.scrollOffset % GameCanvas.lineHeight;

        for (int line = GameCanvas.scrollRow; line < (GameCanvas.scrollRow + visibleLines); line++)
        {
            if (line < 0)
            {
                continue;
            }

            if ((line + 1) > (GameCanvas.lineBreaks.size() - 1))
            {
                return;
            }

            int start = ((Integer)GameCanvas.lineBreaks.elementAt(line)).intValue();
            int end = ((Integer)GameCanvas.lineBreaks.elementAt(line + 1)).intValue();

            String segment;

            int sep;
            if (((sep = text.indexOf('/', start)) > 0) && (sep < end))
            {
                segment = text.substring(start, sep);
            }
            else
            {
                segment = text.substring(start, end);
            }

            graphics.drawString(segment, x, baseY + ((line - GameCanvas.scrollRow) * GameCanvas.lineHeight), 0);
        }
    }

    // 主菜单

    public final void enterMenu()
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        this.phaseTimer = 0;
        this.phase = 3;
        this.menuIndex = 0;

        if (this.menuBackground == null)
        {
            this.menuBackground = GameData.loadImage("fenmian", true);
        }

        if (GameCanvas.hud == null)
        {
            GameCanvas.hud = new MenuScreen(null);
        }

        GameCanvas.hud.loadLayer(5, "uitukuai");
        this.repaint();
        this.serviceRepaints();
    }

    public final void releaseMenuBackground()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.menuBackground = null;
    }

    public final void drawMenuBackground(
        Graphics graphics)
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        graphics.drawImage(this.menuBackground, GameCanvas.centerX, GameCanvas.centerY, 3);
    }

    public final void drawMainMenu(
        Graphics graphics)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        graphics.setColor(16770658);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (this.menuIndex < GameCanvas.mainMenuLabels.length)
        {
            this.drawMenuBackground(graphics);

            // 高亮标签
            graphics.setColor(16759333);
            graphics.drawString(GameCanvas.mainMenuLabels[this.menuIndex], GameCanvas.centerX, GameCanvas.screenHeight - 4, 33);

            // 左右箭头动画
            graphics.setColor(16777215);
            this.blinkPhase = this.blinkPhase++ > 4 ? 0 : this.blinkPhase;
            graphics.drawString(GameCanvas.arrowGlyphs[0], (GameCanvas.centerX - (Fonts.smallFont.stringWidth(GameCanvas.mainMenuLabels[this.menuIndex]) >> 1)) - this.blinkPhase, GameCanvas.screenHeight - 4, 33);
            graphics.drawString(GameCanvas.arrowGlyphs[1], (GameCanvas.centerX + (Fonts.smallFont.stringWidth(GameCanvas.mainMenuLabels[this.menuIndex]) >> 1)) + this.blinkPhase, GameCanvas.screenHeight - 4, 33);

            // 读取通关数据提示
            if (GameCanvas.subScreen)
            {
                this.drawLoadPrompt(graphics);
            }

            return;
        }

        switch (this.menuIndex)
        {
            case 6: // '\006'
            {
                GameCanvas.hud.draw(graphics);
                break;
            }

            case 9: // '\t'
            {
                this.drawStoryPage(graphics);
                break;
            }

            case 7: // '\007'
            {
                this.drawHelpTopics(graphics);
                break;
            }

            case 8: // '\b'
            {
                this.drawAboutPage(graphics);
                break;
            }

            case 12: // '\f'
            {
                GameCanvas.activeScreen.drawPanel(graphics);
                break;
            }
        }
    }

    // 帮助菜单

    private void drawHelpTopics(Graphics graphics)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.hud.drawCloseScreen(graphics);

        for (int i = 0; i < GameCanvas.menuItems.length; i++)
        {
            if (i == this.optionIndex)
            {
                graphics.setColor(8907774);
            }
            else
            {
                graphics.setColor(13814389);
            }

            graphics.drawString(GameCanvas.menuItems[i], GameCanvas.cjkCharWidth * 4, 70 + i * (GameCanvas.lineHeight + 5), 20);
        }
    }

    private void drawAboutPage(Graphics graphics)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        MenuScreen.drawBackground(graphics);
        graphics.setColor(13814389);

        switch (this.helpPage)
        {
            case 0: // '\0'
            {
                Dialog.drawParagraph(
                    graphics,
                    GameCanvas.activeScreen.texts[Dialog.pageIndex],
                    20,
                    47,
                    GameCanvas.screenWidth - 40,
                    GameCanvas.screenHeight - 80,
                    0
                );

                graphics.setColor(16777215);
                graphics.drawString(GameCanvas.arrowGlyphs[1], GameCanvas.centerX + 4, GameCanvas.screenHeight, 36);
                break;
            }

            case 1: // '\001'
            {
                for (int i = 0; i < GameCanvas.creditLines.length; i++)
                {
                    int y = 76 + (i * (GameCanvas.lineHeight + 5));
                    graphics.drawString(
                        GameCanvas.creditLines[i],
                        i == 0 ? GameCanvas.centerX : 40,
                        y,
                        i == 0 ? 17 : 0
                    );
                }

                graphics.setColor(16777215);
                graphics.drawString(GameCanvas.arrowGlyphs[0], GameCanvas.centerX - 4, GameCanvas.screenHeight, 40);
                break;
            }
        }
    }

    private void drawLoadPrompt(
        Graphics graphics)
        throws NullPointerException
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        byte margin = 20;
        String prompt = "是否读取通关数据？";
        int promptWidth = Fonts.smallFont.stringWidth(prompt) + margin;
        int promptX = GameCanvas.centerX - (promptWidth / 2);

        // 半透明底框
        GameData.fillColorRect(graphics, promptX, GameCanvas.centerY - GameCanvas.lineHeight, promptWidth, GameCanvas.lineHeight << 1, -2146876860);

        // 描边文字
        GameData.drawOutlinedText(graphics, prompt, GameCanvas.centerX, GameCanvas.centerY, 65, 16776960, 0);

        graphics.setColor(16776960);
        graphics.drawRect(promptX, GameCanvas.centerY - GameCanvas.lineHeight, promptWidth, GameCanvas.lineHeight << 1);

        // 底部软键提示
        graphics.setColor(16777215);
        graphics.drawString("否", 0, GameCanvas.screenHeight, 36);
        graphics.drawString("是", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
    }

    private void drawStoryPage(
        Graphics graphics)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        MenuScreen.drawBackground(graphics);
        drawWrappedText(
            graphics,
            GameCanvas.storyText[this.optionIndex],
            20,
            57,
            GameCanvas.screenWidth - 40,
            GameCanvas.screenHeight - 100,
            0
        );
        graphics.setColor(16777215);
    }

    public final void updateStoryView()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        if (this.menuIndex == 9)
        {
            this.scrollStoryText(GameCanvas.lastKeyCode);
        }
    }

    // 主菜单按键处理

    public final void handleMenuKey(
        int key)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        if (GameCanvas.subScreen)
        {
            if (key == 6 || key == 5)
            {
                GameCanvas.buyConfirm = true;
                this.releaseMenuBackground();
                this.enterLoadingScreen(true);
                GameCanvas.subScreen = false;
            }
            else if (key == 7)
            {
                GameCanvas.buyConfirm = false;
                this.releaseMenuBackground();
                this.enterLoadingScreen(true);
                GameCanvas.subScreen = false;
            }
            return;
        }

        if (this.menuIndex == 9)
        {
            return;
        }

        if (this.menuIndex == 7)
        {
            int subResult;
            if ((subResult = this.handleOptionKey(key)) != -128)
            {
                this.menuIndex = subResult;
            }
            return;
        }

        switch (this.menuIndex)
        {
            case 6: // '\006'
            {
                int hudResult;
                if ((hudResult = GameCanvas.hud.handleKey(key)) == 2)
                {
                    this.menuIndex = 1;
                    return;
                }
                else if (hudResult == 3)
                {
                    this.releaseMenuBackground();
                    this.enterLoadingScreen(false);
                    return;
                }
                return;
            }

            case 12: // '\f'
            {
                GameCanvas.activeScreen.handleKey(key);
                return;
            }
        }

        switch (key)
        {
            case 3: // '\003'
            {
                if (this.menuIndex < GameCanvas.mainMenuLabels.length)
                {
                    this.menuIndex--;
                    if (this.menuIndex < 0)
                    {
                        this.menuIndex = GameCanvas.mainMenuLabels.length - 1;
                    }
                }
                else if (this.menuIndex == 8)
                {
                    if (this.helpPage > 0)
                    {
                        this.helpPage--;
                    }
                    else
                    {
                        this.helpPage = 1;
                    }
                }
                break;
            }

            case 4: // '\004'
            {
                if (this.menuIndex < GameCanvas.mainMenuLabels.length)
                {
                    this.menuIndex++;
                    if (this.menuIndex > (GameCanvas.mainMenuLabels.length - 1))
                    {
                        this.menuIndex = 0;
                    }
                }
                else if (this.menuIndex == 8)
                {
                    if (this.helpPage < 1)
                    {
                        this.helpPage++;
                    }
                    else
                    {
                        this.helpPage = 0;
                    }
                }
                break;
            }

            case 7: // '\007'
            {
                if (this.menuIndex == 12)
                {
                    this.menuIndex -= 8;
                    break;
                }

                if (this.menuIndex > (GameCanvas.mainMenuLabels.length - 1))
                {
                    this.menuIndex -= 5;
                }
                break;
            }

            case 5: // '\005'
            case 6: // '\006'
            case 53: // '5'
            {
                switch (this.menuIndex)
                {
                    case 0: // '\0'
                    {
                        this.loadConfigRecord();
                        if (GameCanvas.noEquipNotice)
                        {
                            GameCanvas.subScreen = true;
                        }
                        else
                        {
                            GameCanvas.subScreen = false;
                            this.releaseMenuBackground();
                            this.enterLoadingScreen(true);
                        }
                        break;
                    }

                    case 1: // '\001'
                    {
                        GameCanvas.hud.invoke(100, 1);
                        this.menuIndex = 6;
                        break;
                    }

                    case 2: // '\002'
                    {
                        this.helpPage = 0;
                        this.menuIndex = 7;
                        break;
                    }

                    case 5: // '\005'
                    {
                        this.running = false;
                        this.releaseMenuBackground();
                        Midlet.quit();
                        break;
                    }

                    case 3: // '\003'
                    {
                        this.helpPage = 0;
                        if (GameCanvas.activeScreen == null)
                        {
                            GameCanvas.activeScreen = new Dialog(this);
                        }
                        Dialog.pageIndex = 11;
                        GameCanvas.activeScreen.open();
                        this.menuIndex = 8;
                        break;
                    }

                    case 4: // '\004'
                    {
                        if (GameCanvas.activeScreen == null)
                        {
                            GameCanvas.activeScreen = new Dialog(this);
                        }
                        this.pushSubPhase(4);
                        break;
                    }
                }
                break;
            }
        }
    }

    private int handleOptionKey(
        int key)
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return 0;
        if (key == 1)
        {
            this.optionIndex = --this.optionIndex < 0 ? GameCanvas.menuItems.length - 1 : this.optionIndex;
        }
        else if (key == 2)
        {
            this.optionIndex = ++this.optionIndex > (GameCanvas.menuItems.length - 1) ? 0 : this.optionIndex;
        }
        else if ((key == 5) || (key == 6))
        {
            this.wrapStoryLines();
            return 9;
        }
        else if (key == 7)
        {
            return 2;
        }

        return -128;
    }

    // 加载画面

    public final void enterLoadingScreen(
        boolean newGame)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        this.phaseTimer = 0;
        GameCanvas.loadProgress = 0;
        this.newGameFlag = newGame;
        this.phase = 5;
        GameCanvas.dialogHead = GameData.loadImage("dlgHead", false);
        this.repaint();
        this.serviceRepaints();
    }

    public final void dropMenuImage()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        this.menuBackground = null;
    }

    public final void enterGameWorld()
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        GameCanvas.sprites = null;
        GameCanvas.scriptLines = null;
        this.currentText = null;
        this.mapTexts = null;
        System.gc();

        this.repaint();
        this.serviceRepaints();
        this.transitionType = -1;

        GameCanvas.tileLayer = null;
        GameCanvas.tileLayer = new TileMapRenderer();
        GameCanvas.loadProgress = 1;

        if (this.newGameFlag)
        {
            GameCanvas.chapter = 5;
            GameCanvas.tickCount = 0;
            GameCanvas.loadedImageCount = 0;
            GameCanvas.canSkip = true;
            this.eventCounter = 0;
            GameCanvas.previousMap = -1;
            GameCanvas.currentMap = 1;

            this.resetGameFlags();
            this.enterLoadMode(GameCanvas.currentMap, true);
            this.createHero(1, 58, 15, 0);
            this.applyLoadedStats();
            this.focusSprite = null;
            this.setCamera(GameCanvas.world.states[1] - 64, GameCanvas.world.states[2]);
            this.scaleStatsUp();
            GameCanvas.hud.player = GameCanvas.world;
            this.dropMenuImage();
            this.startTitleIntro();
        }
        else
        {
            this.enterLoadMode(GameCanvas.currentMap, true);
            this.createWorldState();
            GameCanvas.hud.player = GameCanvas.world;
            this.focusSprite = GameCanvas.world;
            this.refocusCamera();
            this.spawnSavedSprites();
            GameCanvas.spriteSpawns = null;
            GameCanvas.worldBounds = null;
            GameCanvas.worldParams = null;
            this.dropMenuImage();
            this.enterGameplay();
        }
    }

    private void createWorldState()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        GameCanvas.world = null;
        GameCanvas.world = new Player();
        GameCanvas.world.isDirty = GameCanvas.hasWorldSave;
        GameCanvas.world.nextCardId = GameCanvas.worldSeed;
        GameCanvas.world.nextRecordId = GameCanvas.worldVariant;
        GameCanvas.world.cardsById = GameCanvas.spriteStats;
        GameCanvas.world.recordsById = GameCanvas.spriteExtras;
        GameCanvas.world.setStates(GameCanvas.worldBounds);
        GameCanvas.world.name = "赵云";
        GameCanvas.world.eventCount = 0;
        GameCanvas.world.setStats(GameCanvas.worldParams);

        for (int i = 0; i < GameCanvas.allyNames.length; i++)
        {
            GameCanvas.world.pendingEvents.addElement(GameCanvas.allyNames[i]);
        }

        for (int i = 0; i < GameCanvas.enemyNames.length; i++)
        {
            GameCanvas.world.eventHistory.addElement(GameCanvas.enemyNames[i]);
        }

        this.placeSprite(GameCanvas.world);
    }

    private void spawnSavedSprites()
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        for (int i = 0; i < GameCanvas.spriteSpawns.length; i++)
        {
            if (GameCanvas.spriteSpawns[i][3] != 10)
            {
                this.spawnSpriteById(GameCanvas.currentMap, GameCanvas.spriteSpawns[i][0], GameCanvas.spriteSpawns[i][1] >> 4, GameCanvas.spriteSpawns[i][2] >> 4);
                BattleUnit sprite = GameCanvas.findSpriteById(GameCanvas.spriteSpawns[i][0]);
                sprite.setTarget(sprite.states[1], sprite.states[2]);
                sprite.setState(GameCanvas.spriteSpawns[i][3]);
                sprite.setDirection(GameCanvas.spriteSpawns[i][4]);
            }
        }
    }

    private void resetGameFlags()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        GameData.initStageState();
        GameCanvas.eventFlags = new byte[64];

        for (int i = 0; i < GameData.skillInfo[0].length; i++)
        {
            GameData.skillInfo[0][i][1] = 1;
        }

        for (int i = 0; i < GameData.itemStock.length; i++)
        {
            GameData.itemStock[i][0] = 10;
        }

        GameData.stageStates[0] = 1;
        GameData.stageStates[1] = 4;
        GameData.stageStates[2] = 2;
        GameData.stageStates[3] = 3;
        GameData.stageStates[4] = 0;

        GameData.loadPercent = 0;
        GameData.loadState = 0;

        for (int i = 0; i < GameData.flags.length; i++)
        {
            GameData.flags[i] = false;
        }

        for (int i = 0; i < GameData.choiceResults.length; i++)
        {
            GameData.choiceResults[i] = -1;
        }

        for (int i = 0; i < GameData.questProgress.length; i++)
        {
            for (int j = 0; j < GameData.questProgress[i].length; j++)
            {
                GameData.questProgress[i][j] = (byte)((j >= 3) ? 1 : 0);
            }
        }

        GameCanvas.eventStates.clear();
        GameCanvas.listActive.clear();
    }

    private void applyLoadedStats()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        if (GameCanvas.buyConfirm)
        {
            Enumeration noMoneyKeys = GameCanvas.noMoney.keys();
            while (noMoneyKeys.hasMoreElements())
            {
                GameCanvas.world.addCard((Stage)GameCanvas.noMoney.get((String)noMoneyKeys.nextElement()));
            }
        }
    }

    private void scaleStatsUp()
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        GameCanvas.world.stats[5] = GameCanvas.world.stats[5] << 4;
        GameCanvas.world.stats[7] = GameCanvas.world.stats[7] << 5;
        GameCanvas.world.stats[6] = GameCanvas.world.stats[6] << 4;
        GameCanvas.world.stats[8] = GameCanvas.world.stats[8] << 5;
    }

    private void scaleStatsDown()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        GameCanvas.world.stats[5] = GameCanvas.world.stats[5] >> 4;
        GameCanvas.world.stats[7] = GameCanvas.world.stats[7] >> 5;
        GameCanvas.world.stats[6] = GameCanvas.world.stats[6] >> 4;
        GameCanvas.world.stats[8] = GameCanvas.world.stats[8] >> 5;
        GameCanvas.world.restoreHp(GameCanvas.world.stats[7]);
        GameCanvas.world.restoreMp(GameCanvas.world.stats[8]);
    }

    // 加载画面渲染

    public final void drawLoadingScreen(
        Graphics graphics)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        graphics.setColor(0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        GameData.fillColorRect(
            graphics,
            GameCanvas.barX,
            GameCanvas.barY,
            (GameCanvas.loadProgress * GameCanvas.barWidth) / (this.newGameFlag ? 8 : GameCanvas.loadTotal),
            GameCanvas.barHeight,
            -2130712990
        );

        graphics.setColor(16777215);
        graphics.drawString("载入中...", GameCanvas.centerX, GameCanvas.screenHeight - 5, 33);
    }

    // 游戏世界

    public final void enterGameplay()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.phaseTimer = 0;
        this.showStartMenu();
        this.phase = 4;
    }

    public final void exitGameplay()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        GameCanvas.tileLayer = null;

        for (int i = 0; i < GameCanvas.mapImages.length; i++)
        {
            GameCanvas.mapImages[i] = null;
        }

        GameCanvas.world = null;
        GameCanvas.sprites.clear();
        GameCanvas.sprites = null;
        GameCanvas.scriptLines = null;
        GameCanvas.hud = null;

        this.enterMenu();
    }

    public final void updateGameplay()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        GameCanvas.tickCount++;

        switch (this.subPhase)
        {
            case 1: // '\001'
            {
                this.updateGameStart();
                break;
            }

            case 2: // '\002'
            {
                this.updateHudMenu();
                break;
            }

            case 4: // '\004'
            {
                this.updateScript(GameCanvas.lastKeyCode);
                break;
            }

            case 0: // '\0'
            {
                this.handleMovement(GameCanvas.lastKeyCode);
                break;
            }

            case 10: // '\n'
            {
                break;
            }

            case 3: // '\003'
            {
                this.updateRetreat();
                break;
            }

            case 11: // '\013'
            {
                this.stepAutoMove();
                break;
            }

            case 6: // '\006'
            {
                this.updateTransition();
                break;
            }

            case 5: // '\005'
            {
                break;
            }
        }
    }

    public final void drawGameplay(
        Graphics graphics)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        switch (this.subPhase)
        {
            case 1: // '\001'
            {
                this.drawWorld(graphics);
                break;
            }

            case 2: // '\002'
            {
                this.drawHudMenu(graphics);
                break;
            }

            case 4: // '\004'
            {
                this.drawScript(graphics);
                break;
            }

            case 0: // '\0'
            {
                this.drawHudMessages(graphics);
                break;
            }

            case 10: // '\n'
            {
                this.drawShop(graphics);
                break;
            }

            case 3: // '\003'
            {
                this.drawRetreat(graphics);
                break;
            }

            case 11: // '\013'
            {
                this.drawAutoMove(graphics);
                break;
            }

            case 6: // '\006'
            {
                this.drawTransition(graphics);
                break;
            }

            case 5: // '\005'
            {
                this.drawTextBox(graphics);
                break;
            }

            case 127: // '\177'
            {
                this.drawScene(graphics);
                break;
            }

            case 12: // '\f'
            {
                GameCanvas.activeScreen.drawPanel(graphics);
                break;
            }
        }
    }

    public final void handleGameplayKey(
        int key)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        switch (this.subPhase)
        {
            case 0: // '\0'
            {
                this.handleGameMenuKey(key);
                break;
            }

            case 2: // '\002'
            {
                this.handleHudMenuKey(key);
                break;
            }

            case 5: // '\005'
            {
                this.handleTextBoxKey(key);
                break;
            }

            case 10: // '\n'
            {
                this.handleShopKey(key);
                break;
            }

            case 127: // '\177'
            {
                this.handleSceneAction(key);
                break;
            }

            case 12: // '\f'
            {
                GameCanvas.activeScreen.handleKey(key);
                break;
            }
        }
    }

    // 游戏子阶段：主状态（0）——移动 + HUD 叠加

    public final void showStartMenu()
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        this.phaseTimer = 0;
        GameCanvas.hud.releaseLayer(5);
        GameCanvas.hud.loadLayer(4, "ui2");
        GameCanvas.hud.loadLayer(8, "ui2222");
        this.subPhase = 0;
    }

    public final void drawHudMessages(
        Graphics graphics)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        if (this.phaseTimer > 0)
        {
            this.drawWorldFrame(graphics);

            // 低血量警告
            if ((GameCanvas.world.stats[5] <= (GameCanvas.world.stats[7] >> 1)) &&
                (this.warnCount < 20) &&
                (!GameCanvas.canSkip))
            {
                if (GameCanvas.activeScreen == null)
                {
                    GameCanvas.activeScreen = new Dialog(this);
                }

                graphics.setColor(65280);
                graphics.drawRect(30, GameCanvas.centerY - 50, GameCanvas.screenWidth - 60, 100);
                graphics.setColor(0);

                for (int i = 0; i < 3; i++)
                {
                    byte charsPerLine = 7;
                    if (i == 2)
                    {
                        graphics.drawString(GameCanvas.activeScreen.texts[13].substring(i * charsPerLine), GameCanvas.centerX, (GameCanvas.centerY - 10) + (i * 20), 65);
                    }
                    else
                    {
                        graphics.drawString(GameCanvas.activeScreen.texts[13].substring(i * charsPerLine, (i + 1) * charsPerLine), GameCanvas.centerX, (GameCanvas.centerY - 10) + (i * 20), 65);
                    }
                }

                this.warnCount++;
            }
            else if (GameCanvas.world.stats[5] > (GameCanvas.world.stats[7] >> 1))
            {
                this.warnCount = 0;
            }

            // 滚动公告
            if ((this.marqueeLoops < 5) && (!GameCanvas.canSkip))
            {
                if (GameCanvas.activeScreen == null)
                {
                    GameCanvas.activeScreen = new Dialog(this);
                }

                graphics.setColor(65535);
                graphics.setClip(55, GameCanvas.screenHeight - 47, GameCanvas.screenWidth - 55, 20);
                graphics.drawString(GameCanvas.activeScreen.texts[12], GameCanvas.screenWidth - this.marqueeX, GameCanvas.screenHeight - 47, 0);

                this.marqueeX++;
                if (this.marqueeX == (Fonts.smallFont.stringWidth(GameCanvas.activeScreen.texts[12]) + GameCanvas.screenWidth))
                {
                    this.marqueeLoops++;
                    this.marqueeX = 0;
                }
            }
        }
    }

    public final void handleMovement(
        int key)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        if (((GameCanvas.currentMap == 2) || (GameCanvas.currentMap == 4)) &&
            (Dialog.dialogProgress < Dialog.dialogLength))
        {
            Dialog.dismissed = false;
            Dialog.exiting = false;
            this.setSceneId(0);
            return;
        }

        this.phaseTimer++;
        this.updateEventStates();
        this.updateHero(key);
        this.updateNearbySprites(key, -1);
        this.updateTriggers();
        if (this.focusSprite != null)
        {
            this.setCamera(GameCanvas.world.states[1], GameCanvas.world.states[2]);
        }
    }

    public final void handleGameMenuKey(
        int key)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        switch (key)
        {
            case 6: // '\006'
            {
                this.setSceneId(3);
                break;
            }

            case 7: // '\007'
            {
                if (!this.menuKeyDown)
                {
                    this.openHudMenu(false);
                }
                break;
            }
        }
    }

    // 机关与精灵更新

    private void updateTriggers()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        // The mobs are listed first, so one put back under a key still to come is not updated twice.
        Vector mobs = new Vector();
        Enumeration enumeration = GameCanvas.listActive.elements();

        while (enumeration.hasMoreElements())
        {
            mobs.addElement(enumeration.nextElement());
        }

        enumeration = mobs.elements();

        while (enumeration.hasMoreElements())
        {
            Mob mob = (Mob)enumeration.nextElement();

            // 先移除，更新后按新坐标放回
            GameCanvas.listActive.remove(
                GameData.padNumber(mob.tileX, 10, 2, '0') +
                GameData.padNumber(mob.tileY, 10, 2, '0')
            );

            if (mob.update() != 100)
            {
                GameCanvas.listActive.put(
                    GameData.padNumber(mob.tileX, 10, 2, '0') +
                    GameData.padNumber(mob.tileY, 10, 2, '0'),
                    mob
                );
            }
        }
    }

    private void updateNearbySprites(
        int key,
        int filter)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        int result = 0;
        Enumeration enumeration = GameCanvas.sprites.elements();

        while (enumeration.hasMoreElements())
        {
            BattleUnit sprite;
            if ((sprite = (BattleUnit)enumeration.nextElement()) != null &&
                (GameData.isPointInRect(sprite.states[1], sprite.states[2], GameCanvas.cameraX - GameCanvas.centerX - 64, GameCanvas.cameraY - GameCanvas.centerY - 64, GameCanvas.cameraX + GameCanvas.centerX + 64, GameCanvas.cameraY + GameCanvas.centerY + 64)) &&
                (filter == -1 || (filter == 0 && sprite instanceof StaticSprite) || (filter == 1 && sprite instanceof Creature)))
            {
                if ((result = sprite.update(key)) != 100)
                {
                    if (result == Integer.MAX_VALUE)
                    {
                        GameCanvas.pendingCount--;
                    }
                    continue;
                }

                if ((sprite.states[0] == 24) || (sprite.states[0] == 25))
                {
                    GameCanvas.updateEventState(0, GameCanvas.currentMap, sprite.stats[0]);
                }
                else
                {
                    GameCanvas.tileLayer.setOverlayTile(sprite.states[1], sprite.states[2], (byte)0);
                    GameCanvas.sprites.remove(String.valueOf(sprite.stats[0]));
                }
            }
        }
    }

    private void updateHero(
        int key)
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        switch (GameCanvas.world.update(key))
        {
            case Integer.MAX_VALUE:
            {
                GameCanvas.pendingCount--;
                break;
            }

            case 100:
            {
                this.setSceneId(2);
                break;
            }
        }
    }

    // 退出战场（子阶段 3）

    public final void beginRetreat()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        this.phaseTimer = 0;
        this.subPhase = 3;
    }

    public final void updateRetreat()
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        this.phaseTimer++;

        if (this.phaseTimer > 8)
        {
            this.exitGameplay();
        }
    }

    public final void drawRetreat(
        Graphics graphics)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        graphics.setColor(0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("您光荣退出战场！", GameCanvas.centerX, GameCanvas.centerY, 65);
    }

    // 游戏菜单（子阶段 2）

    private void releaseBattleImages()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        GameCanvas.mapImages[2] = null;
        GameCanvas.mapImages[3] = null;

        if (GameCanvas.currentMap == 0)
        {
            GameCanvas.mapImages[5] = null;
        }
        else if (GameCanvas.currentMap == 5)
        {
            GameCanvas.mapImages[6] = null;
            GameCanvas.mapImages[10] = null;
        }
        else if (GameCanvas.currentMap != 9)
        {
            GameCanvas.mapImages[4] = null;
        }

        System.gc();
    }

    private void reloadBattleImages()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.pendingImageIds.addElement(String.valueOf(2));
        this.pendingImageIds.addElement(String.valueOf(3));

        if (GameCanvas.currentMap == 0)
        {
            this.pendingImageIds.addElement(String.valueOf(5));
        }
        else if (GameCanvas.currentMap == 5)
        {
            this.pendingImageIds.addElement(String.valueOf(6));
            this.pendingImageIds.addElement(String.valueOf(10));
        }
        else if (GameCanvas.currentMap != 9)
        {
            this.pendingImageIds.addElement(String.valueOf(4));
        }

        this.loadMapImages(0);
        System.gc();
    }

    public final void openHudMenu(
        boolean altMenu)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        this.phaseTimer = 0;
        this.subPhase = 2;
        GameCanvas.world.setState(0);
        this.useAltMenu = altMenu;
        this.releaseBattleImages();
        GameCanvas.hud.reset();
        if (!altMenu)
        {
            GameCanvas.hud.invoke(100, 0);
        }
        else
        {
            this.altMenuState = 7;
        }
    }

    public final void closeHudMenu(
        int result)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        GameCanvas.hud.hide();
        this.reloadBattleImages();

        if (result == 1)
        {
            this.showStartMenu();
        }
        else
        {
            this.exitGameplay();
        }
    }

    public final void drawHudMenu(
        Graphics graphics)
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        if (!this.useAltMenu)
        {
            GameCanvas.hud.draw(graphics);
            return;
        }

        switch (this.altMenuState)
        {
            case 9: // '\t'
            {
                this.drawStoryPage(graphics);
                break;
            }

            case 7: // '\007'
            {
                this.drawHelpTopics(graphics);
                break;
            }
        }
    }

    public final void updateHudMenu()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        if (this.altMenuState == 9)
        {
            this.scrollStoryText(GameCanvas.lastKeyCode);
        }
    }

    public final void handleHudMenuKey(
        int key)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;

        if (!this.useAltMenu)
        {
            int hudResult;
            if (((hudResult = GameCanvas.hud.handleKey(key)) == 1) || (hudResult == 2))
            {
                this.closeHudMenu(hudResult);
            }
            return;
        }

        if (key == 7)
        {
            if (this.altMenuState == 7)
            {
                this.closeHudMenu(1);
            }
            else if (this.altMenuState == 9)
            {
                this.altMenuState = 7;
            }
        }
        else if (this.altMenuState == 7)
        {
            int nextAlt;
            if (((nextAlt = this.handleOptionKey(key)) != -128) && (nextAlt != 2))
            {
                this.altMenuState = nextAlt;
            }
        }
    }

    // 脚本执行（子阶段 4）

    public final void enterScript()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.phaseTimer = 0;
        this.skipMapDraw = false;
        this.inputLocked = false;
        this.subPhase = 4;
    }

    public final void resetToGameplay()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        this.showStartMenu();
    }

    public final void updateScript(
        int key)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.phaseTimer++;

        // 脚本延迟 / 执行
        if (!this.inputLocked)
        {
            if (this.delayTicks == 0)
            {
                if (this.executeScript())
                {
                    this.resetToGameplay();
                }
            }
            else if (this.delayTicks > 0)
            {
                this.delayTicks--;
            }
        }

        // 处理脚本发起的移动
        switch (this.moveGroup)
        {
            case 0: // '\0'
            {
                this.updateHero(-128);
                break;
            }

            case 1: // '\001'
            case 2: // '\002'
            {
                // moveGroup 1 moves StaticSprite actors (filter 0) and 2 moves Creature actors
                // (filter 1).
                this.updateNearbySprites(key, this.moveGroup - 1);
                break;
            }

            case 3: // '\003'
            {
                this.updateHero(-128);
                this.updateNearbySprites(-128, 0);
                break;
            }
        }

        if (this.moveGroup != -1)
        {
            this.refocusCamera();

            if (GameCanvas.pendingCount == 0)
            {
                this.inputLocked = false;
                this.moveGroup = -1;
            }
        }
    }

    public final void drawScript(
        Graphics graphics)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        if (this.phaseTimer > 0)
        {
            this.drawWorldFrame(graphics);
        }
    }

    // Text box (subphase 5)

    public final void layoutTextBox()
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        this.lineCount = 0;
        this.lineCursor = 0;
        this.textLines = null;
        this.lineFlags = null;
        this.textLines = new Vector();
        this.lineFlags = new Vector();
        this.currentText = null;
        this.currentText = this.mapTexts[this.speakerIndex];

        switch (this.textMode)
        {
            case 0: // '\0'
            {
                this.splitTextIntoLines(this.currentText, GameCanvas.hud.getSpriteRegions(5, 0, 0)[1][3]);
                this.currentText = null;

                GameCanvas.activeColor = 16777215;
                GameCanvas.lastColor = 16777215;

                // 对话双方进入状态 2
                if (this.leftPortrait != 0)
                {
                    BattleUnit sprite = GameCanvas.findSpriteByIndex(this.leftPortrait);
                    sprite.setState(2);
                }

                if (this.rightPortrait != 0)
                {
                    BattleUnit sprite = GameCanvas.findSpriteByIndex(this.rightPortrait);
                    sprite.setState(2);
                }
                break;
            }

            case 1: // '\001'
            {
                break;
            }

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            {
                int start;
                int index;
                start =index = this.currentText.indexOf('|');
                this.textLines.addElement(this.currentText.substring(0, index));

                while (start != this.currentText.lastIndexOf('|'))
                {
                    start = this.currentText.indexOf('|', index + 1);
                    this.textLines.addElement(this.currentText.substring(index + 1, start));
                    index = start;
                }

                this.lineCount = (byte)(this.textLines.size() - 1);
                this.currentText = null;
                break;
            }

            case 14: // '\016'
            {
                this.textY = GameCanvas.screenHeight;
                this.textFinished = false;

                int from = 0;
                int to = 0;
                boolean done = false;

                while (!done)
                {
                    while (Fonts.smallFont.stringWidth(this.currentText.substring(from, to)) < GameCanvas.textBoxWidth)
                    {
                        to++;
                        if (to >= this.currentText.length())
                        {
                            done = true;
                            break;
                        }
                    }

                    if (!done)
                    {
                        to--;
                    }

                    this.textLines.addElement(this.currentText.substring(from, to));
                    from = to;
                }

                this.currentText = null;
                break;
            }

            case 15: // '\017'
            {
                this.phaseTimer = 0;
                this.revealLine = 0;
                this.revealDone = false;

                int space;
                int from = 0;
                for (space = this.currentText.indexOf(' ', 0); space != -1; space = this.currentText.indexOf(' ', from))
                {
                    this.textLines.addElement(this.currentText.substring(from, space));
                    if ((from = space + 1) >= this.currentText.length())
                    {
                        break;
                    }
                }

                // 每行逐字已显示字数
                this.charRevealCounts = new int[this.textLines.size()];
                for (int idx = 0; idx < this.charRevealCounts.length; idx++)
                {
                    this.charRevealCounts[idx] = 0;
                }
                this.currentText = null;
                break;
            }
        }

        GameCanvas.world.setState(0);
        this.subPhase = 5;
    }

    public final void closeTextBox()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        this.lineCount = 0;
        this.lineCursor = 0;
        this.textLines = null;
        this.lineFlags = null;
        this.choiceList = null;
        this.currentText = null;

        if (this.leftPortrait != 0)
        {
            BattleUnit sprite = GameCanvas.findSpriteByIndex(this.leftPortrait);
            sprite.setState(0);
        }

        if (this.rightPortrait != 0)
        {
            BattleUnit sprite = GameCanvas.findSpriteByIndex(this.rightPortrait);
            sprite.setState(0);
        }

        this.enterScript();
    }

    public final void drawTextBox(
        Graphics graphics)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        this.drawWorldFrame(graphics);
        this.drawTextMode(graphics, this.textMode);
    }

    public final void handleTextBoxKey(
        int key)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        switch (this.textMode)
        {
            case 0: // '\0'
            {
                if ((key != 53) && (key != 5))
                {
                    break;
                }

                this.lineCursor++;

                // 沿用上一页末尾的文字颜色
                GameCanvas.lastColor = GameCanvas.nextColor;

                if (this.lineCursor >= this.lineCount)
                {
                    this.lineCursor = 0;
                    this.closeTextBox();
                    GameCanvas.lastKeyCode = 0;
                }
                break;
            }

            case 1: // '\001'
            {
                if ((key != 53) && (key != 5))
                {
                    break;
                }

                this.closeTextBox();
                GameCanvas.lastKeyCode = 0;
                break;
            }

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            {
                if ((key != 53) && (key != 5))
                {
                    if (key == 1)
                    {
                        this.lineCursor--;
                        if (this.lineCursor < 0)
                        {
                            this.lineCursor = (byte)(this.lineCount - 1);
                        }
                        break;
                    }

                    if (key == 2)
                    {
                        this.lineCursor++;
                        if (this.lineCursor > (this.lineCount - 1))
                        {
                            this.lineCursor = 0;
                        }
                    }
                    break;
                }

                GameData.choiceResults[this.choiceSlot] = this.lineCursor;

                switch (this.choiceSlot)
                {
                    case 0: // '\0'
                    {
                        if (GameData.choiceResults[this.choiceSlot] == 1)
                        {
                            GameCanvas.world.applyPenalty();
                        }
                        break;
                    }

                    case 1: // '\001'
                    {
                        if (GameData.choiceResults[this.choiceSlot] == 1)
                        {
                            this.enterShop(0);
                            GameCanvas.lastKeyCode = 0;
                            return;
                        }
                        break;
                    }

                    case 2: // '\002'
                    {
                        if (GameData.choiceResults[this.choiceSlot] == 1)
                        {
                            this.enterShop(1);
                            GameCanvas.lastKeyCode = 0;
                            return;
                        }
                        break;
                    }
                }

                byte[] choiceEntry;
                this.textMode = (choiceEntry = (byte[])this.choiceList.elementAt(this.lineCursor))[0];

                if (this.textMode != 15)
                {
                    this.leftPortrait = choiceEntry[1];
                    this.rightPortrait = choiceEntry[2];
                    this.speakerIndex = choiceEntry[3];
                    this.layoutTextBox();
                }
                else
                {
                    this.closeTextBox();
                }

                GameCanvas.lastKeyCode = 0;
                return;
            }

            case 14: // '\016'
            {
                break;
            }

            case 15: // '\017'
            {
                if (((key == 53) || (key == 5)) && this.revealDone)
                {
                    this.closeTextBox();
                    GameCanvas.lastKeyCode = 0;
                }
                break;
            }
        }
    }

    public final void splitTextIntoLines(
        String text,
        int width)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        boolean colorFlag = false;
        boolean prevToggle = false;
        boolean more = true;
        int lineStart = 0;
        int end = 0;
        int index = -1;
        String[] pair = new String[2];

        this.lineCount = 0;
        this.lineCursor = 0;
        this.textLines.removeAllElements();
        this.lineFlags.removeAllElements();

        while (more)
        {
            boolean broke = false;

            while (Fonts.smallFont.stringWidth(text.substring(lineStart, end)) < width)
            {
                end++;
                if (end > text.length())
                {
                    more = false;
                    break;
                }

                // 颜色标记
                if ((end >= text.length()) || ((text.charAt(end) != '*') && (text.charAt(end) != '#')))
                {
                    continue;
                }

                broke = true;
                if (text.charAt(end) == '#')
                {
                    colorFlag = !colorFlag;
                }
                break;
            }

            if (!broke)
            {
                end--;
            }

            pair[++index % 2] = text.substring(lineStart, end);

            // 凑满两行、文本结束或遇到标记时存入一页
            if ((index % 2 == 1) || !more || broke)
            {
                if (broke)
                {
                    end++;
                    if (index % 2 == 0)
                    {
                        index--;
                    }
                }

                if (prevToggle)
                {
                    this.lineFlags.addElement("1");
                }
                else
                {
                    this.lineFlags.addElement("0");
                }

                this.textLines.addElement(pair);
                prevToggle = colorFlag;
                pair = new String[2];
            }

            lineStart = end;
        }

        this.lineCount = (byte)this.textLines.size();
    }

    public final void drawTextMode(
        Graphics graphics,
        int mode)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        int color;
        color = graphics.getColor();

        // 对话框区域
        int[][] layout;
        int mainTop;
        layout = GameCanvas.hud.getSpriteRegions(5, 0, 0);
        mainTop = layout[1][2];

        switch (mode)
        {
            case 1: // '\001'
            {
                // 纯说明框
                GameCanvas.hud.drawDialogBox(graphics, this.currentText, GameCanvas.centerX, GameCanvas.centerY);
                break;
            }

            case 0: // '\0'
            {
                // 对白框
                String[] parts = (String[])this.textLines.elementAt(this.lineCursor);
                int which;

                if ((((which = Integer.parseInt((String)this.lineFlags.elementAt(this.lineCursor))) != 0) || (this.leftPortrait != 0)) &&
                    ((which == 0) || (this.rightPortrait != 0)))
                {
                    this.drawTextBoxFrame(
                        graphics,
                        1,
                        which == 0 ? GameCanvas.findSpriteByIndex(this.leftPortrait).states[0] : GameCanvas.findSpriteByIndex(this.rightPortrait).states[0]
                    );
                }
                else
                {
                    this.drawTextBoxFrame(graphics, 0, 0);
                }

                GameCanvas.activeColor = GameCanvas.lastColor;

                // 逐行逐字 + 括号高亮
                for (int row = 0; row < parts.length; row++)
                {
                    int x = layout[1][1];
                    if (parts[row] == null)
                    {
                        continue;
                    }

                    int y = mainTop + (row * GameCanvas.lineHeight);

                    for (int ci = 0; ci != parts[row].length(); ci++)
                    {
                        char ch;
                        if ((ch = parts[row].charAt(ci)) == '『')
                        {
                            GameCanvas.activeColor = 16776960;
                        }
                        else if (ch == '（')
                        {
                            GameCanvas.activeColor = 65280;
                        }
                        else if ((ch == '』') || (ch == '）'))
                        {
                            graphics.drawChar(ch, x, y, 20);
                            GameCanvas.activeColor = 16777215;
                            x += Fonts.smallFont.charWidth(ch);
                            continue;
                        }

                        graphics.setColor(GameCanvas.activeColor);
                        graphics.drawChar(ch, x, y, 20);
                        x += Fonts.smallFont.charWidth(ch);
                    }
                }

                GameCanvas.nextColor = GameCanvas.activeColor;
                break;
            }

            case 14: // '\016'
            {
                graphics.setColor(16777215);
                graphics.setClip(10, 15, GameCanvas.textBoxWidth, GameCanvas.textBoxHeight);

                // 向上滚动字幕，滚完后回到主菜单
                for (int i = 0; i < this.textLines.size(); i++)
                {
                    graphics.drawString(
                        (String)this.textLines.elementAt(i),
                        GameCanvas.centerX,
                        this.textY + (i * GameCanvas.lineHeight),
                        17
                    );

                    if ((i == (this.textLines.size() - 1)) &&
                        ((this.textY + (i * GameCanvas.lineHeight)) < 15))
                    {
                        this.textFinished = true;
                        this.enterMenu();
                    }
                }

                if (!this.textFinished)
                {
                    this.textY -= 2;
                }
                break;
            }

            case 15: // '\017'
            {
                this.phaseTimer++;

                graphics.setFont(Fonts.bigFont);

                for (int w = 0; w <= this.revealLine; w++)
                {
                    for (int ch = 0; ch <= this.charRevealCounts[w]; ch++)
                    {
                        GameData.drawOutlinedText(
                            graphics,
                            ((String)this.textLines.elementAt(w)).substring(ch, ch + 1),
                            GameCanvas.nameX - (w * (GameCanvas.cjkCharWidth + 6)),
                            20 + (ch * (GameCanvas.lineHeight + 4)),
                            24,
                            0,
                            16711680
                        );
                    }
                }

                // 逐字揭示节奏
                if (!this.revealDone && (this.phaseTimer % 4) == 0)
                {
                    this.charRevealCounts[this.revealLine]++;

                    if (this.charRevealCounts[this.revealLine] >= ((String)this.textLines.elementAt(this.revealLine)).length())
                    {
                        this.charRevealCounts[this.revealLine]--;
                        this.revealLine++;

                        if (this.revealLine >= this.charRevealCounts.length)
                        {
                            this.revealLine = this.charRevealCounts.length - 1;
                            this.revealDone = true;
                        }
                    }
                }

                graphics.setFont(Fonts.smallFont);
                break;
            }

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            {
                int[][] layout1;
                int textX;
                int textY;
                layout1 = GameCanvas.hud.getSpriteRegions(5, 0, 1);
                textX = layout1[1][1];
                textY = layout1[1][2];

                this.drawTextBoxFrame(graphics, 3, 0);

                // 问题句（白）
                graphics.setColor(16777215);
                graphics.drawString((String)this.textLines.elementAt(0), textX, textY, 20);

                int cursorX = textX + Fonts.smallFont.stringWidth((String)this.textLines.elementAt(0));

                for (int i = 1; i < this.textLines.size(); i++)
                {
                    String line = (String)this.textLines.elementAt(i);

                    if ((this.lineCursor + 1) == i)
                    {
                        // 选中项：亮蓝 + 滚动
                        graphics.setColor(8907774);
                        if ((cursorX + Fonts.smallFont.stringWidth(line)) > (layout1[1][1] + layout1[1][3]))
                        {
                            this.drawScrollingName(
                                graphics,
                                new int[]
                                {
                                    0, cursorX, textY + ((i - 1) * GameCanvas.lineHeight),
                                    (layout1[1][1] + layout1[1][3]) - cursorX,
                                    GameCanvas.lineHeight
                                },
                                line
                            );
                        }
                        else
                        {
                            graphics.drawString(line, cursorX, textY + ((i - 1) * GameCanvas.lineHeight), 20);
                        }
                    }
                    else
                    {
                        // 未选中：绿
                        graphics.setColor(65280);
                        if ((cursorX + Fonts.smallFont.stringWidth(line)) > (layout1[1][1] + layout1[1][3]))
                        {
                            graphics.setClip(cursorX, textY + ((i - 1) * GameCanvas.lineHeight), (layout1[1][1] + layout1[1][3]) - cursorX, GameCanvas.lineHeight);
                            graphics.drawString(line, cursorX, textY + ((i - 1) * GameCanvas.lineHeight), 20);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }
                        else
                        {
                            graphics.drawString(line, cursorX, textY + ((i - 1) * GameCanvas.lineHeight), 20);
                        }
                    }

                    // 选中框
                    if ((this.lineCursor + 1) == i)
                    {
                        graphics.setColor(8907774);
                        graphics.drawRect(cursorX - 1, textY + ((i - 1) * GameCanvas.lineHeight), (layout1[1][1] + layout1[1][3]) - cursorX, GameCanvas.lineHeight);
                    }
                }

                break;
            }
        }

        graphics.setColor(color);
    }

    private void drawScrollingName(
        Graphics graphics,
        int[] params,
        String text)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        int x;
        int y;
        int width;
        int height;
        x = params[1];
        y = params[2];
        width = params[3];
        height = params[4];

        if (!GameCanvas.lastDrawnText.equals(text))
        {
            GameCanvas.choiceScrollX = 0;
        }

        GameCanvas.lastDrawnText = text;

        if ((text == "") || (text == null))
        {
            return;
        }

        graphics.setClip(x, y, width - 3, height);
        graphics.drawString(text, x - GameCanvas.choiceScrollX, y, 20);
        GameCanvas.choiceScrollX += 6;

        if (GameCanvas.choiceScrollX > Fonts.smallFont.stringWidth(text))
        {
            GameCanvas.choiceScrollX = -width;
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void drawTextBoxFrame(
        Graphics graphics,
        int mode,
        int variant)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        int[][] layout = GameCanvas.hud.getSpriteRegions(5, 0, mode == 3 ? 1 : 0);
        GameData.fillColorRect(graphics, layout[1][1], layout[1][2], layout[1][3], layout[1][4], -536264124);
        MenuScreen.drawSpriteSet(graphics, 5, 0, mode == 3 ? 1 : 0);
    }

    public final void resetFade()
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        this.fadeOut = false;
        this.fadeAlpha = 0;
        this.fadeCounter = 0;
    }

    public final void setAnimSpeed(
        int speed)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        GameCanvas.animSpeed = speed;
    }

    public final int stepFade()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return 0;
        this.fadeCounter += GameCanvas.animSpeed;

        if ((0 <= this.fadeCounter) && (this.fadeCounter <= 255))
        {
            this.fadeAlpha = this.fadeCounter;
            return 0;
        }
        else if ((255 < this.fadeCounter) && (this.fadeCounter <= 510))
        {
            this.fadeAlpha = 510 - this.fadeCounter;

            if (!this.fadeOut)
            {
                this.fadeOut = true;
                return 1;
            }
            return 0;
        }
        else if (510 < this.fadeCounter)
        {
            return 2;
        }

        return 0;
    }

    public final void drawFadeOverlay(
        Graphics graphics)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        GameData.fillColorRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (this.fadeAlpha << 24) | 0);
    }

    // 在出生点放置主角

    public final void spawnHero()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        System.gc();
        this.enterLoadMode(GameCanvas.currentMap, false);

        if (GameCanvas.world == null)
        {
            this.createHero(1, this.spawnX, this.spawnY, this.spawnMap);
            this.focusSprite = GameCanvas.world;
        }
        else
        {
            GameCanvas.world.setPosition(this.spawnX, this.spawnY);
            GameCanvas.world.setTarget(GameCanvas.world.states[1], GameCanvas.world.states[2]);
            GameCanvas.world.setDirection(this.spawnMap);
            this.setCamera(GameCanvas.world.states[1], GameCanvas.world.states[2]);
            this.placeSprite(GameCanvas.world);
        }

        this.setProgress(100);
    }

    // 商店（子阶段 10）

    public final void enterShop(
        int id)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.phaseTimer = 0;
        this.subPhase = 10;
        this.releaseBattleImages();
        GameCanvas.hud.reset();
        GameCanvas.hud.invoke(101, id);
    }

    public final void closeShop()
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        GameCanvas.hud.hide();
        this.reloadBattleImages();
        this.enterScript();
    }

    public final void drawShop(
        Graphics graphics)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        GameCanvas.hud.draw(graphics);
    }

    public final void handleShopKey(
        int key)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        if (GameCanvas.hud.handleKey(key) == 1)
        {
            this.closeShop();
        }
    }

    // 镜头自动移动（子阶段 11）


    public final void beginAutoMove()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.walkX = GameCanvas.cameraX;
        this.walkY = GameCanvas.cameraY;
        this.subPhase = 11;
    }

    public final void endAutoMove()
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        this.enterScript();
    }

    public final void stepAutoMove()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        int[] dists = new int[8];

        // 每帧走 5 步
        for (int step = 4; step > -1; step--)
        {
            // 四邻 + 四对角曼哈顿距离
            dists[0] = Math.abs(GameCanvas.targetX - (this.walkX - 1)) + Math.abs(GameCanvas.targetY - this.walkY);
            dists[1] = Math.abs(GameCanvas.targetX - (this.walkX + 1)) + Math.abs(GameCanvas.targetY - this.walkY);
            dists[2] = Math.abs(GameCanvas.targetX - this.walkX) + Math.abs(GameCanvas.targetY - (this.walkY - 1));
            dists[3] = Math.abs(GameCanvas.targetX - this.walkX) + Math.abs(GameCanvas.targetY - (this.walkY + 1));
            dists[4] = Math.abs(GameCanvas.targetX - (this.walkX - 1)) + Math.abs(GameCanvas.targetY - (this.walkY - 1));
            dists[5] = Math.abs(GameCanvas.targetX - (this.walkX - 1)) + Math.abs(GameCanvas.targetY - (this.walkY + 1));
            dists[6] = Math.abs(GameCanvas.targetX - (this.walkX + 1)) + Math.abs(GameCanvas.targetY - (this.walkY + 1));
            dists[7] = Math.abs(GameCanvas.targetX - (this.walkX + 1)) + Math.abs(GameCanvas.targetY - (this.walkY - 1));

            // 选最小距离方向
            int best = 0;
            for (int idx = (dists.length - 1); idx >= 0; idx--)
            {
                if (dists[idx] < dists[best])
                {
                    best = idx;
                }
            }

            switch (best)
            {
                case 0: // '\0'
                {
                    this.walkX--;
                    break;
                }

                case 1: // '\001'
                {
                    this.walkX++;
                    break;
                }

                case 2: // '\002'
                {
                    this.walkY--;
                    break;
                }

                case 3: // '\003'
                {
                    this.walkY++;
                    break;
                }

                case 4: // '\004'
                {
                    this.walkX--;
                    this.walkY--;
                    break;
                }

                case 5: // '\005'
                {
                    this.walkX--;
                    this.walkY++;
                    break;
                }

                case 6: // '\006'
                {
                    this.walkX++;
                    this.walkY++;
                    break;
                }

                case 7: // '\007'
                {
                    this.walkX++;
                    this.walkY--;
                    break;
                }
            }
        }

        this.setCamera(this.walkX, this.walkY);

        if ((Math.abs(this.walkX - GameCanvas.targetX) + Math.abs(this.walkY - GameCanvas.targetY)) < 1)
        {
            this.endAutoMove();
        }
    }

    public final void drawAutoMove(
        Graphics graphics)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        this.drawWorldFrame(graphics);
    }

    // 过渡（子阶段 6）

    public final void beginTransition(
        int type)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        this.transitionType = (byte)type;

        if (GameCanvas.world != null)
        {
            GameCanvas.world.setState(0);
        }

        switch (this.transitionType)
        {
            case 0: // '\0'
            {
                this.letterboxHeight = 0;
                break;
            }

            case 2: // '\002'
            {
                this.resetFade();
                this.setAnimSpeed(40);
                break;
            }

            case 3: // '\003'
            {
                this.setAnimSpeed(40);
                break;
            }
        }

        this.subPhase = 6;
    }

    public final void updateTransition()
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        switch (this.transitionType)
        {
            case 0: // '\0'
            {
                // 上下黑边加宽
                if (this.letterboxHeight < 26)
                {
                    this.letterboxHeight += 2;
                    break;
                }

                this.enterScript();
                break;
            }

            case 1: // '\001'
            {
                // 上下黑边收回
                if (this.letterboxHeight > 0)
                {
                    this.letterboxHeight -= 2;
                    break;
                }

                this.enterScript();
                this.transitionType = -1;
                break;
            }

            case 2: // '\002'
            {
                // 渐暗
                if (this.stepFade() == 1)
                {
                    this.enterScript();
                }
                break;
            }

            case 3: // '\003'
            {
                // 渐暗后复明
                if (this.stepFade() == 2)
                {
                    this.enterScript();
                    this.transitionType = -1;
                    this.flashIconIndex = -1;
                }
                break;
            }
        }
    }

    public final void drawTransition(
        Graphics graphics)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        this.drawWorldFrame(graphics);
    }

    // 事件状态机与脚本解释器

    private void updateEventStates()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        this.eventCounter++;

        // 逐条扫描事件脚本
        for (int line = GameCanvas.scriptCursor; line <= GameCanvas.scriptEnd; line++)
        {
            if (this.checkCondition(line))
            {
                this.chapterIndex = GameCanvas.currentMap;
                GameCanvas.lastScriptIndex = (short)line;
                GameCanvas.scriptCursor = GameCanvas.lastScriptIndex;
                GameCanvas.scriptCursor++;

                if (GameCanvas.scriptCursor > GameCanvas.scriptEnd)
                {
                    GameCanvas.scriptCursor = GameCanvas.scriptStart;
                }

                this.scriptBuffer = null;
                this.scriptBuffer = new StringBuffer(GameCanvas.scriptLines[line]);
                this.skipScriptBytes(GameCanvas.scriptLines[line].indexOf('@') + 1);
                this.enterScript();
                return;
            }

            if (line == GameCanvas.scriptEnd)
            {
                GameCanvas.scriptCursor = GameCanvas.scriptStart;
            }
        }
    }

    private boolean executeScript()
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return false;
        if (this.scriptBuffer == null)
        {
            return true;
        }

        boolean isFirst = true;

        while (true)
        {
            char op = this.scriptBuffer.charAt(0);
            System.out.println("##=" + this.scriptBuffer);

            if (op == '#')
            {
                GameCanvas.eventFlags[this.sumScriptOffset(GameCanvas.lastScriptIndex)]++;
                this.scriptBuffer = null;
                this.conditionResult = false;
                return false;
            }

            // 未用 & 连接的指令留到下一帧执行
            if (!(op == '&') && !isFirst)
            {
                return false;
            }

            isFirst = false;

            if (op == '&')
            {
                isFirst = true;
                this.skipScriptBytes(1);
                continue;
            }

            switch (op)
            {
                case 'D': // 'D'
                {
                    // 打开对话框
                    this.textMode = (byte)this.parseHexField(this.scriptBuffer, 1, 1);
                    if ((this.textMode == 0) ||
                        (this.textMode == 1) ||
                        (this.textMode == 14) ||
                        (this.textMode == 15))
                    {
                        this.leftPortrait = (byte)this.parseHexField(this.scriptBuffer, 2, 3);
                        this.rightPortrait = (byte)this.parseHexField(this.scriptBuffer, 4, 5);
                        this.speakerIndex = (byte)this.parseHexField(this.scriptBuffer, 6, 7);
                        this.skipScriptBytes(8);
                    }
                    else
                    {
                        this.speakerIndex = (byte)this.parseHexField(this.scriptBuffer, 2, 3);
                        this.choiceSlot = (byte)this.parseHexField(this.scriptBuffer, 4, 4);
                        this.choiceList = new Vector();

                        for (int choice = 0; choice < this.textMode; choice++)
                        {
                            byte[] entry = new byte[4];
                            entry[0] = (byte)this.parseHexField(this.scriptBuffer, 5 + (choice * 7), 5 + (choice * 7));
                            entry[1] = (byte)this.parseHexField(this.scriptBuffer, 6 + (choice * 7), 6 + (choice * 7) + 1);
                            entry[2] = (byte)this.parseHexField(this.scriptBuffer, 8 + (choice * 7), 8 + (choice * 7) + 1);
                            entry[3] = (byte)this.parseHexField(this.scriptBuffer, 10 + (choice * 7), 10 + (choice * 7) + 1);
                            this.choiceList.addElement(entry);
                        }

                        this.skipScriptBytes(5 + (this.textMode * 7));
                    }

                    this.layoutTextBox();
                    break;
                }

                case 'R': // 'R'
                {
                    // 换地图
                    this.skipMapDraw = true;
                    GameCanvas.previousMap = GameCanvas.currentMap;
                    GameCanvas.currentMap = (byte)this.parseHexField(this.scriptBuffer, 1, 2);
                    this.spawnX = this.parseHexField(this.scriptBuffer, 3, 4);
                    this.spawnY = this.parseHexField(this.scriptBuffer, 5, 6);
                    this.spawnMap = this.parseHexField(this.scriptBuffer, 7, 7);
                    this.spawnX = (this.spawnX << 4) + 8;
                    this.spawnY = (this.spawnY << 4) + 8;
                    this.spawnHero();
                    this.skipScriptBytes(8);
                    this.skipMapDraw = false;
                    break;
                }

                case 'J': // 'J'
                {
                    this.enterShop(this.parseHexField(this.scriptBuffer, 1, 2));
                    this.skipScriptBytes(3);
                    break;
                }

                case 'C': // 'C'
                {
                    int actorId = this.parseHexField(this.scriptBuffer, 2, 3);
                    BattleUnit actor = (actorId == 0) ? GameCanvas.world : GameCanvas.findSpriteByIndex(actorId);

                    if (actor != null)
                    {
                        int kind = this.parseHexField(this.scriptBuffer, 1, 1);
                        int value = this.parseHexField(this.scriptBuffer, 4, 4);

                        switch (kind)
                        {
                            case 0: // '\0'
                            {
                                // 15 表示转向相对的方向
                                if (value == 15)
                                {
                                    int facing = actor.states[6];
                                    value = ((facing != 0) && (facing != 2)) ? (((facing != 1) && (facing != 3)) ? 0 : facing - 1) : facing + 1;
                                }
                                actor.setDirection(value);
                                break;
                            }

                            case 1: // '\001'
                            {
                                if (value == 15)
                                {
                                    value = 2;
                                }
                                actor.setState(value);
                                break;
                            }

                            case 2: // '\002'
                            {
                                actor.stats[3] = 3;
                                break;
                            }
                        }
                    }

                    this.skipScriptBytes(5);
                    break;
                }

                case 'F': // 'F'
                {
                    int targetId;
                    BattleUnit target;

                    if ((targetId = this.parseHexField(this.scriptBuffer, 1, 2)) == 255)
                    {
                        target = null;
                    }
                    else
                    {
                        target = (targetId == 0) ? GameCanvas.world : GameCanvas.findSpriteByIndex(targetId);
                    }

                    this.focusSprite = target;
                    this.skipScriptBytes(3);
                    break;
                }

                case 'S': // 'S'
                {
                    this.beginTransition(this.parseHexField(this.scriptBuffer, 1, 2));
                    this.skipScriptBytes(3);
                    break;
                }

                case 'A': // 'A'
                {
                    int spriteId = this.parseHexField(this.scriptBuffer, 1, 2);
                    int destX = this.parseHexField(this.scriptBuffer, 3, 4);
                    int destY = this.parseHexField(this.scriptBuffer, 5, 6);
                    int facing = this.parseHexField(this.scriptBuffer, 7, 7);

                    if (spriteId == 0)
                    {
                        if (GameCanvas.world == null)
                        {
                            this.createHero(1, destX, destY, facing);
                            this.focusSprite = GameCanvas.world;
                        }
                        else
                        {
                            GameCanvas.tileLayer.setOverlayTile(GameCanvas.world.states[1], GameCanvas.world.states[2], (byte)0);
                            GameCanvas.world.setPosition((destX << 4) + 8, (destY << 4) + 8);
                            GameCanvas.world.setTarget(GameCanvas.world.states[1], GameCanvas.world.states[2]);
                            GameCanvas.world.setDirection(facing);
                            this.setCamera(GameCanvas.world.states[1], GameCanvas.world.states[2]);
                            this.placeSprite(GameCanvas.world);
                        }
                    }
                    else
                    {
                        BattleUnit sprite;
                        if ((sprite = GameCanvas.findSpriteByIndex(spriteId)) == null)
                        {
                            this.spawnSpriteAt(GameCanvas.currentMap, spriteId, destX, destY);

                            BattleUnit spawned;
                            if ((spawned = GameCanvas.findSpriteByIndex(spriteId)) != null)
                            {
                                spawned.setDirection(facing);
                            }
                        }
                        else
                        {
                            GameCanvas.tileLayer.setOverlayTile(sprite.states[1], sprite.states[2], (byte)0);
                            sprite.setPosition((destX << 4) + 8, (destY << 4) + 8);
                            sprite.setTarget(sprite.states[1], sprite.states[2]);
                            sprite.setDirection(facing);
                            this.placeSprite(sprite);
                        }
                    }

                    this.skipScriptBytes(8);
                    break;
                }

                case 'Y': // 'Y'
                {
                    this.skipScriptBytes(3);
                    break;
                }

                case 'O': // 'O'
                {
                    GameCanvas.canSkip = this.parseHexField(this.scriptBuffer, 1, 1) != 0;

                    if (!GameCanvas.canSkip)
                    {
                        this.scaleStatsDown();
                    }

                    this.skipScriptBytes(2);
                    break;
                }

                case 'P': // 'P'
                {
                    this.delayTicks = this.parseHexField(this.scriptBuffer, 1, 2);
                    this.skipScriptBytes(3);
                    break;
                }

                case 'L': // 'L'
                {
                    GameCanvas.queryEventState(0, GameCanvas.currentMap, this.parseHexField(this.scriptBuffer, 1, 2));
                    this.skipScriptBytes(3);
                    break;
                }

                case 'V': // 'V'
                {
                    // 镜头移向指定格子，255 表示主角位置
                    GameCanvas.targetX = this.parseHexField(this.scriptBuffer, 1, 2);
                    GameCanvas.targetY = this.parseHexField(this.scriptBuffer, 3, 4);

                    if (GameCanvas.targetX == 255)
                    {
                        GameCanvas.targetX = GameCanvas.world.states[1];
                    }
                    else
                    {
                        GameCanvas.targetX = (GameCanvas.targetX << 4) + 8;
                    }

                    if (GameCanvas.targetY == 255)
                    {
                        GameCanvas.targetY = GameCanvas.world.states[2];
                    }
                    else
                    {
                        GameCanvas.targetY = (GameCanvas.targetY << 4) + 8;
                    }

                    this.skipScriptBytes(5);
                    this.beginAutoMove();
                    break;
                }

                case 'G': // 'G'
                {
                    switch (this.parseHexField(this.scriptBuffer, 1, 1))
                    {
                        case 14: // '\016'
                        {
                            GameCanvas.noEquipNotice = true;
                            Vector options;
                            (options = new Vector()).addElement(String.valueOf(4));
                            options.addElement(String.valueOf(9));
                            options.addElement(String.valueOf(14));
                            options.addElement(String.valueOf(19));
                            options.addElement(String.valueOf(24));

                            int count = 0;
                            if (GameCanvas.world.eventCount >= 320)
                            {
                                count = 5;
                            }
                            else if (GameCanvas.world.eventCount >= 200)
                            {
                                count = 4;
                            }
                            else if (GameCanvas.world.eventCount >= 120)
                            {
                                count = 3;
                            }
                            else if (GameCanvas.world.eventCount >= 50)
                            {
                                count = 2;
                            }
                            else if (GameCanvas.world.eventCount > 0)
                            {
                                count = 1;
                            }

                            for (int i = 0; i < count; i++)
                            {
                                int pick = GameData.randomInt(options.size());
                                Stage stage = GameData.buildBattleUnit(Integer.parseInt((String)options.elementAt(pick)), GameData.randomInt(5));
                                GameCanvas.noMoney.put(String.valueOf(Integer.MAX_VALUE - GameCanvas.noMoney.size()), stage);
                                GameCanvas.world.addLogEntry(3, new StringBuffer().append(Player.MESSAGES[3]).append(stage.getLabel()).append(Player.MESSAGES[4]).toString());
                                options.removeElementAt(pick);
                            }

                            this.saveConfigRecord();
                            this.skipScriptBytes(2);
                            break;
                        }
                    }

                    break;
                }

                case 'H': // 'H'
                {
                    int questType = this.parseHexField(this.scriptBuffer, 1, 1);
                    int questId = this.parseHexField(this.scriptBuffer, 2, 3);

                    switch (questType)
                    {
                        case 0: // '\0'
                        {
                            GameData.onQuestReceived(questId);
                            break;
                        }

                        case 1: // '\001'
                        {
                            GameData.onQuestComplete(questId);
                            break;
                        }

                        case 2: // '\002'
                        {
                            GameData.markQuestRewarded(questId);
                            break;
                        }
                    }

                    this.skipScriptBytes(4);
                    break;
                }

                case 'M': // 'M'
                {
                    int actorId = this.parseHexField(this.scriptBuffer, 1, 2);
                    int xFlag = this.parseHexField(this.scriptBuffer, 3, 4);
                    int yFlag = this.parseHexField(this.scriptBuffer, 5, 6);
                    int duration = this.parseHexField(this.scriptBuffer, 7, 7);

                    byte prevPending = this.moveGroup;
                    GameCanvas.pendingCount++;

                    BattleUnit actor;
                    if (actorId == 0)
                    {
                        actor = GameCanvas.world;
                        this.moveGroup = 0;
                    }
                    else
                    {
                        actor = GameCanvas.findSpriteByIndex(actorId);
                        if (actor instanceof StaticSprite)
                        {
                            this.moveGroup = 1;
                        }
                        else
                        {
                            this.moveGroup = 2;
                        }
                    }

                    int destX, destY;
                    // 255 uses the hero's position and 238 the actor's own position. Otherwise the
                    // value is a tile coordinate, or, when the other axis is 238, a step of n tiles
                    // given as sn (s = 1 adds, else subtracts).
                    if (xFlag == 255)
                    {
                        destX = GameCanvas.world.states[1];
                    }
                    else if (xFlag == 238)
                    {
                        destX = actor.states[1];
                    }
                    else if (yFlag == 238)
                    {
                        boolean positive = this.parseHexField(this.scriptBuffer, 3, 3) == 1;
                        int dx = this.parseHexField(this.scriptBuffer, 4, 4);
                        destX = actor.states[1] + (dx * 16 * (positive ? 1 : -1));
                    }
                    else
                    {
                        destX = (xFlag << 4) + 8;
                    }

                    if (yFlag == 255)
                    {
                        destY = GameCanvas.world.states[2];
                    }
                    else if (yFlag == 238)
                    {
                        destY = actor.states[2];
                    }
                    else if (xFlag == 238)
                    {
                        boolean positive = this.parseHexField(this.scriptBuffer, 5, 5) == 1;
                        int dy = this.parseHexField(this.scriptBuffer, 6, 6);
                        destY = actor.states[2] + (dy * 16 * (positive ? 1 : -1));
                    }
                    else
                    {
                        destY = (yFlag << 4) + 8;
                    }

                    actor.setGoal(destX, destY, duration);
                    this.inputLocked = true;

                    if ((prevPending != -1) &&
                        (((prevPending == 0) && (this.moveGroup == 1)) ||
                         ((prevPending == 1) && (this.moveGroup == 0))))
                    {
                        this.moveGroup = 3;
                    }

                    this.skipScriptBytes(8);
                    break;
                }

                case 'X': // 'X'
                {
                    int type = this.parseHexField(this.scriptBuffer, 1, 1);

                    switch (type)
                    {
                        case 0: // '\0'
                        {
                            int idx = this.parseHexField(this.scriptBuffer, 2, 2);
                            int val = this.parseHexField(this.scriptBuffer, 3, 3);

                            GameData.flags[idx] = val == 1;
                            if ((idx != 0) && (idx != 1) && (idx != 2))
                            {
                                if ((GameData.loadPercent == 0) &&
                                    ((idx == 5) || (idx == 6) || (idx == 7)))
                                {
                                    if (GameData.flags[5] && GameData.flags[6] && GameData.flags[7])
                                    {
                                        GameData.loadPercent = 1;
                                        GameData.onQuestComplete(0);
                                        break;
                                    }

                                    if (GameData.flags[5] && !GameData.flags[6] && !GameData.flags[7])
                                    {
                                        GameCanvas.world.addLogEntry(0, "找铁匠铺老板");
                                        break;
                                    }

                                    if (!GameData.flags[5] && GameData.flags[6] && !GameData.flags[7])
                                    {
                                        GameCanvas.world.addLogEntry(0, "找擅长武学的老者");
                                        break;
                                    }

                                    if (!GameData.flags[5] && !GameData.flags[6] && GameData.flags[7])
                                    {
                                        GameCanvas.world.addLogEntry(0, "找擅长武学的老者");
                                        break;
                                    }

                                    if (GameData.flags[5] && GameData.flags[6] && !GameData.flags[7])
                                    {
                                        GameCanvas.world.addLogEntry(0, "找药店老板");
                                        break;
                                    }

                                    if (GameData.flags[5] && !GameData.flags[6] && GameData.flags[7])
                                    {
                                        GameCanvas.world.addLogEntry(0, "找铁匠铺老板");
                                        break;
                                    }

                                    if (!GameData.flags[5] && GameData.flags[6] && GameData.flags[7])
                                    {
                                        GameCanvas.world.addLogEntry(0, "找擅长武学的老者");
                                    }
                                    break;
                                }
                            }
                            else
                            {
                                if (GameData.flags[idx])
                                {
                                    GameData.loadState++;
                                }
                            }
                            break;
                        }
                        case 1: // '\001'
                        {
                            this.flashIconIndex = this.parseHexField(this.scriptBuffer, 2, 3);
                            break;
                        }
                    }

                    this.skipScriptBytes(4);
                    break;
                }
            }
        }
    }

    private boolean checkCondition(
        int scriptIndex)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return false;
        StringBuffer condition = new StringBuffer(GameCanvas.scriptLines[scriptIndex]);

        char op;
        while ((op = condition.charAt(0)) != '@')
        {
            switch (op)
            {
                case '|': // '|'
                {
                    if (this.conditionResult)
                    {
                        return true;
                    }
                    condition.deleteCharAt(0);
                    break;
                }

                case '&': // '&'
                {
                    if (this.conditionResult)
                    {
                        condition.deleteCharAt(0);
                        break;
                    }
                    return false;
                }

                case 'E': // 'E'
                {
                    if (GameCanvas.eventFlags[this.parseHexField(condition, 1, 2)] == this.parseHexField(condition, 3, 3))
                    {
                        this.conditionResult = true;
                    }
                    else
                    {
                        this.conditionResult = false;
                    }
                    condition.delete(0, 4);
                    break;
                }

                case 'K': // 'K'
                {
                    if (this.checkKeyCondition(this.parseHexField(condition, 1, 2)))
                    {
                        this.conditionResult = true;
                    }
                    else
                    {
                        this.conditionResult = false;
                    }
                    condition.delete(0, 3);
                    break;
                }

                case 'O': // 'O'
                {
                    if (GameCanvas.canSkip == (this.parseHexField(condition, 1, 1) != 0))
                    {
                        this.conditionResult = true;
                    }
                    else
                    {
                        this.conditionResult = false;
                    }
                    condition.delete(0, 2);
                    break;
                }

                case 'T': // 'T'
                {
                    if (this.parseHexField(condition, 1, 2) == this.eventCounter)
                    {
                        this.conditionResult = true;
                    }
                    else
                    {
                        this.conditionResult = false;
                    }
                    condition.delete(0, 3);
                    break;
                }

                case 'X': // 'X'
                {
                    this.conditionResult = false;

                    int type = this.parseHexField(condition, 1, 1);

                    switch (type)
                    {
                        case 0: // '\0'
                        {
                            if (GameData.choiceResults[this.parseHexField(condition, 2, 2)] == this.parseHexField(condition, 3, 3))
                            {
                                this.conditionResult = true;
                            }
                            break;
                        }

                        case 1: // '\001'
                        {
                            if (GameData.flags[this.parseHexField(condition, 2, 2)] == (this.parseHexField(condition, 3, 3) != 0))
                            {
                                this.conditionResult = true;
                            }
                            break;
                        }
                    }
                    condition.delete(0, 4);
                    break;
                }

                case 'L': // 'L'
                {
                    if (GameCanvas.findSpriteByIndex(this.parseHexField(condition, 2, 3)) != null)
                    {
                        this.conditionResult = true;
                    }
                    else
                    {
                        this.conditionResult = false;
                    }

                    if (this.parseHexField(condition, 1, 1) == 1)
                    {
                        this.conditionResult = !this.conditionResult;
                    }
                    condition.delete(0, 4);
                    break;
                }

                case 'A': // 'A'
                case 'R': // 'R'
                case 'S': // 'S'
                {
                    int mode = this.parseHexField(condition, 1, 1);
                    int id = this.parseHexField(condition, 2, 3);

                    this.conditionResult = false;

                    switch (mode)
                    {
                        case 0: // '\0'
                        {
                            if (op == 'R')
                            {
                                this.conditionResult = !GameData.isQuestReceived(id);
                            }
                            else if (op == 'A')
                            {
                                this.conditionResult = !GameData.isQuestComplete(id);
                            }
                            else
                            {
                                this.conditionResult = !GameData.isQuestRewarded(id);
                            }
                            break;
                        }

                        case 1: // '\001'
                        {
                            if (op == 'R')
                            {
                                this.conditionResult = GameData.isQuestReceived(id);
                            }
                            else if (op == 'A')
                            {
                                this.conditionResult = GameData.isQuestComplete(id);
                            }
                            else
                            {
                                this.conditionResult = GameData.isQuestRewarded(id);
                            }
                            break;
                        }

                        case 15: // '\017'
                        {
                            if (op == 'R')
                            {
                                this.conditionResult = GameData.isQuestReceived(id) && !GameData.isQuestComplete(id);
                            }
                            else if (op == 'A')
                            {
                                this.conditionResult = GameData.isQuestComplete(id) && !GameData.isQuestRewarded(id);
                            }
                            break;
                        }
                    }

                    condition.delete(0, 4);
                    break;
                }

                case 'C': // 'C'
                {
                    this.conditionResult = GameData.isPointInRect(
                        GameCanvas.world.states[1],
                        GameCanvas.world.states[2],
                        this.parseHexField(condition, 2, 3) << 4,
                        this.parseHexField(condition, 4, 5) << 4,
                        ((this.parseHexField(condition, 6, 7) << 4) + 16),
                        ((this.parseHexField(condition, 8, 9) << 4) + 16)
                    );
                    condition.delete(0, 10);
                    break;
                }
            }
        }

        return this.conditionResult;
    }

    // 地图 / Sprite 操作
    public final void createHero(int level, int tileX, int tileY, int facing)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;
        int px = (tileX << 4) + 8;
        int py = (tileY << 4) + 8;

        int[] states;
        (states = new int[9])[0] = 0;
        states[1] = px;
        states[2] = py;
        states[3] = px;
        states[4] = py;
        states[5] = 0;
        states[6] = facing;
        states[7] = 3;
        states[8] = 0;

        int[] stats;
        (stats = new int[37])[0] = -1;
        stats[2] = 1;
        stats[3] = 4;
        stats[4] = 10;
        stats[5] = 88;
        stats[6] = 24;
        stats[7] = 88;
        stats[8] = 24;
        stats[9] = 16;
        stats[21] = Player.experienceNeeded(level);
        stats[12] = 1000;

        GameCanvas.world = null;
        GameCanvas.world = new Player();

        Stage card = GameData.buildBattleUnit(0, 0);
        GameCanvas.world.addCard(card);
        Stage card1 = GameData.buildBattleUnit(5, 0);
        GameCanvas.world.addCard(card1);
        Stage card2 = GameData.buildBattleUnit(10, 0);
        GameCanvas.world.addCard(card2);
        Stage card3 = GameData.buildBattleUnit(15, 0);
        GameCanvas.world.addCard(card3);
        Stage card4 = GameData.buildBattleUnit(20, 0);
        GameCanvas.world.addCard(card4);

        stats[22] = 0;
        stats[23] = 1;
        stats[24] = 2;
        stats[26] = 3;
        stats[25] = 4;

        GameCanvas.world.name = "赵云";
        GameCanvas.world.eventCount = 0;
        GameCanvas.world.setStates(states);
        GameCanvas.world.setStats(stats);

        GameCanvas.world.applyTotals();
        GameCanvas.world.applyBonus();
        GameCanvas.world.refreshSlotState();

        this.placeSprite(GameCanvas.world);
    }


    private void spawnSpriteAt(
        int map,
        int index,
        int tileX,
        int tileY)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        int spriteId = GameCanvas.resolveSpriteIndex(index);
        GameCanvas.tileLayer.spawnEntity((byte)spriteId, tileX, tileY);
    }

    private void spawnSpriteById(
        int map,
        int index,
        int tileX,
        int tileY)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        GameCanvas.tileLayer.spawnEntity((byte)index, tileX, tileY);
    }

    public static final int queryEventState(
        int action,
        int mapNum,
        int spriteId)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return 0;
        return updateEventState(action, mapNum, GameCanvas.resolveSpriteIndex(spriteId));
    }

    public static final int updateEventState(
        int action,
        int mapNum,
        int spriteId)
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return 0;
        String key = GameData.padNumber(mapNum, 10, 2, '0') + GameData.padNumber(spriteId, 10, 3, '0');

        switch (action)
        {
            case 1:
                if (!GameCanvas.eventStates.containsKey(key))
                {
                    return 0;
                }
                return (Integer.parseInt((String)GameCanvas.eventStates.get(key)) == 1) ? 2 : 1;

            case 0:
                BattleUnit sprite;
                if ((sprite = GameCanvas.findSpriteById(spriteId)) != null)
                {
                    GameCanvas.eventStates.put(key, String.valueOf(0));
                    GameCanvas.sprites.remove(String.valueOf(spriteId));
                    GameCanvas.tileLayer.setOverlayTile(sprite.states[1], sprite.states[2], (byte)0);
                }
                break;
        }

        return 0;
    }

    public static final BattleUnit findSpriteByIndex(
        int index)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return null;
        return findSpriteById(resolveSpriteIndex(index));
    }

    public static final BattleUnit findSpriteById(
        int id)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return null;
        return (BattleUnit)GameCanvas.sprites.get(String.valueOf(id));
    }

    private static int resolveSpriteIndex(
        int id)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return 0;
        int half = GameData.formations[GameCanvas.currentMap].length >> 1;

        for (int idx = half; idx < (half << 1); idx++)
        {
            if (GameData.formations[GameCanvas.currentMap][idx] == id)
            {
                return -GameData.formations[GameCanvas.currentMap][idx - half];
            }
        }

        return 0;
    }

    private static int parseHexField(
        StringBuffer buffer,
        int from,
        int to)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return 0;
        to++;
        char[] chars = new char[to - from];

        buffer.getChars(from, to, chars, 0);
        return Integer.parseInt(new String(chars), 16);
    }

    private void skipScriptBytes(
        int count)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        this.scriptBuffer.delete(0, count);
    }

    private boolean checkKeyCondition(
        int flag)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return false;
        if ((flag == 5) && ((GameCanvas.lastKeyCode == 53) || (GameCanvas.lastKeyCode == 5)))
        {
            return true;
        }

        return false;
    }

    // 地图瓦片标志 / 事件字节

    public static final byte accessTileFlag(
        int action,
        int mapNum,
        int tileX,
        int tileY,
        byte value)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return 0;

        String mapPart = GameData.padNumber(mapNum, 10, 2, '0');
        String xPart = GameData.padNumber(tileX, 16, 2, '0');
        String yPart = GameData.padNumber(tileY, 16, 2, '0');
        String key = mapPart + xPart + yPart;

        switch (action)
        {
            case 0:
                GameCanvas.eventStates.put(key, String.valueOf(value));
                GameCanvas.tileLayer.setTile(tileX, tileY, value);
                return 0;

            case 1:
                if (!GameCanvas.eventStates.containsKey(key))
                {
                    return -1;
                }
                return (byte)Integer.parseInt((String)GameCanvas.eventStates.get(key));
        }

        return 0;
    }

    private int sumScriptOffset(
        int index)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return 0;
        int sum = 0;

        for (int idx = 0; idx < this.chapterIndex; idx++)
        {
            sum += GameData.scriptOffsets[(idx << 1) + 1];
        }

        return sum + index;
    }

    // 精灵与画面绘制

    public final void placeSprite(
        BattleUnit sprite)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        int px = sprite.states[1];
        int py = sprite.states[2];
        GameCanvas.tileLayer.setOverlayTile(px, py, (byte)sprite.stats[0]);
    }

    private void drawWorldFrame(
        Graphics graphics)
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        if (!this.skipMapDraw)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.tileLayer.render(graphics, GameCanvas.cameraX, GameCanvas.cameraY, false);
        }

        this.drawFloatingMessages(graphics);
        GameCanvas.hud.drawHud(graphics);

        if (GameCanvas.canSkip && (this.blinkTicks++ % 8) != 0)
        {
            graphics.setColor(16711680);
            graphics.setFont(Fonts.bigFont);
            GameData.drawOutlinedText(graphics, "跳过", 0, GameCanvas.screenHeight - 24, 36, 4456448, 16711680);
            graphics.setFont(Fonts.smallFont);
        }
        else if ((this.blinkTicks++ % 5) != 0 && !GameCanvas.canSkip)
        {
            GameData.drawOutlinedText(graphics, "珍藏阁", 0, GameCanvas.screenHeight - 27, 36, 4456448, 16777215);
        }

        switch (this.transitionType)
        {
            case 0: // '\0'
            case 1: // '\001'
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, this.letterboxHeight);
                graphics.fillRect(0, GameCanvas.screenHeight - this.letterboxHeight, GameCanvas.screenWidth, this.letterboxHeight);
                break;
            }

            case 2: // '\002'
            case 3: // '\003'
            {
                this.drawFadeOverlay(graphics);

                if ((this.flashIconIndex != -1) && (this.fadeCounter > 235))
                {
                    graphics.setFont(Fonts.bigFont);

                    GameData.drawOutlinedText(
                        graphics,
                        GameData.locationNames[this.flashIconIndex],
                        GameCanvas.centerX,
                        GameCanvas.centerY,
                        33,
                        16777215,
                        8947848
                    );

                    if (this.skipMapDraw)
                    {
                        byte margin = 15;
                        byte barMaxHeight = 6;
                        int barTop = GameCanvas.screenHeight - 15;
                        int barFillWidth = GameCanvas.screenWidth - 30;
                        byte barBorderExtra = 4;

                        graphics.setColor(16777215);
                        graphics.drawRoundRect(margin - 2, barTop - 2, barFillWidth + barBorderExtra, 9, 4, 4);

                        graphics.setColor(16770658);
                        graphics.fillRoundRect(margin, barTop, (this.progressPercent * barFillWidth) / 100, barMaxHeight, 4, 4);
                    }

                    graphics.setFont(Fonts.smallFont);

                    if (GameCanvas.activeScreen == null)
                    {
                        GameCanvas.activeScreen = new Dialog(this);
                    }

                    GameCanvas.activeScreen.drawTextBox(
                        graphics,
                        GameCanvas.activeScreen.texts[14],
                        new int[] {0, 30, GameCanvas.centerY + 10, GameCanvas.screenWidth - 40, 200},
                        16776960,
                        false
                    );
                }
                break;
            }
        }
    }

    public final void drawFloatingMessages(
        Graphics graphics)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        if (GameCanvas.messageQueue == null || GameCanvas.hud == null || GameCanvas.messageQueue.size() <= 0)
        {
            return;
        }

        graphics.translate(0, GameCanvas.hud.fadeOffset);

        int[][] layout;
        layout = GameCanvas.hud.getSpriteRegions(3, 0, 0);

        graphics.setClip(layout[5][1], layout[5][2], GameCanvas.screenWidth, layout[5][4]);

        for (int i = 0; i < GameCanvas.messageQueue.size(); i++)
        {
            String[] entry;
            int lineY = Integer.parseInt((entry = (String[])GameCanvas.messageQueue.elementAt(i))[1]);

            lineY -= 2;

            switch (entry[0].charAt(0))
            {
                case '0': // '0'
                {
                    graphics.setColor(16711680);
                    break;
                }

                case '1': // '1'
                {
                    graphics.setColor(16777215);
                    break;
                }

                case '2': // '2'
                {
                    graphics.setColor(65280);
                    break;
                }

                case '3': // '3'
                {
                    graphics.setColor(16776960);
                    break;
                }
            }

            graphics.drawString(entry[0].substring(1), layout[5][1], lineY, 36);

            GameCanvas.messageQueue.removeElementAt(i);

            if (lineY > layout[5][2])
            {
                entry[1] = String.valueOf(lineY);
                GameCanvas.messageQueue.insertElementAt(entry, i);
            }
        }

        graphics.translate(0, -GameCanvas.hud.fadeOffset);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // 进度报告 / 重新对焦 / 摄像机

    private void setProgress(
        int percent)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        this.progressPercent = percent;
        this.repaint();
        this.serviceRepaints();
    }

    public final void refocusCamera()
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return;
        if (this.focusSprite == null)
        {
            return;
        }

        this.setCamera(this.focusSprite.states[1], this.focusSprite.states[2]);
    }

    public final void setCamera(
        int x,
        int y)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        GameCanvas.cameraX = x;
        GameCanvas.cameraY = y;
    }

    // 地图资源加载

    private void enterLoadMode(
        int index,
        boolean reset)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        GameCanvas.messageQueue.removeAllElements();
        GameCanvas.listActive.clear();
        GameCanvas.pendingCount = 0;
        this.setProgress(2);
        GameCanvas.tileLayer.loadStage(index, reset);

        this.loadScriptAndText(index);

        this.setProgress(3);
        this.updateImageSet(index);

        this.setProgress(5);
        this.loadMapImages(index);
        this.setProgress(95);
    }

    private void loadScriptAndText(
        int index)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return;
        try
        {
            this.loadScriptLines(index);
            GameCanvas.scriptStart = 0;
            GameCanvas.scriptEnd = (short)(GameCanvas.scriptLines.length - 1);
            GameCanvas.scriptCursor = GameCanvas.scriptStart;
            this.mapTexts = this.loadMapText(index);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void loadScriptLines(
        int index)
        throws Exception
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;
        StringBuffer buffer = new StringBuffer();
        int offset;
        char ch;

        try
        {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/res/script.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);

            if (GameData.scriptOffsets == null)
            {
                GameData.scriptOffsets = new int[stream.readShort()];

                for (int i = 0; i < GameData.scriptOffsets.length; i++)
                {
                    GameData.scriptOffsets[i] = stream.readInt();
                }
            }
            else
            {
                stream.skip(2 + (GameData.scriptOffsets.length << 2));
            }

            offset = GameData.scriptOffsets[index << 1];
            stream.skip(offset);
            GameCanvas.scriptLines = new String[GameData.scriptOffsets[(index << 1) + 1]];

            for (int j = 0; j < GameCanvas.scriptLines.length; j++)
            {
                // 每条脚本以 '#' 结尾，'#' 一并保留
                do
                {
                    buffer.append(ch = (char)stream.read());
                }
                while (ch != '#');

                GameCanvas.scriptLines[j] = buffer.toString();
                buffer.delete(0, buffer.length());
            }

            stream.close();
        }
        catch (Exception ex)
        {
        }
    }

    public final String[] loadMapText(
        int index)
        throws Exception
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return null;
        String[] texts = new String[GameData.eventTable[index << 1]];

        long offset = 0L;
        if (index > 0)
        {
            offset = GameData.eventTable[(index << 1) - 1];
        }

        InputStream resourceAsStream = this.getClass().getResourceAsStream("/res/mapdata.text.bin");
        DataInputStream stream;
        (stream = new DataInputStream(resourceAsStream)).skip(offset);

        for (int i = 0; i < texts.length; i++)
        {
            texts[i] = stream.readUTF();
        }

        stream.close();
        return texts;
    }

    // 存档 / 读档

    public final boolean saveGame(
        int slot)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return false;
        GameCanvas.world.eventCount = 0;
        this.repaint();
        this.serviceRepaints();

        boolean saved = false;

        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("RMS_ZY2_E680", true)) == null)
            {
                return false;
            }

            // 确保有 2 个槽（占位）
            if (store.getNumRecords() == 0)
            {
                store.addRecord(new byte[] {0}, 0, 1);
                store.addRecord(new byte[] {0}, 0, 1);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(GameCanvas.tickCount);
            out.writeByte(GameCanvas.currentMap);
            out.writeBoolean(GameCanvas.world.isDirty);
            out.writeShort(GameCanvas.world.stats.length);

            for (int i = 0; i < GameCanvas.world.stats.length; i++)
            {
                out.writeInt(GameCanvas.world.stats[i]);
            }

            out.writeShort(GameCanvas.world.states.length);

            for (int i = GameCanvas.world.states.length - 1; i >= 0; i--)
            {
                out.writeInt(GameCanvas.world.states[i]);
            }

            for (int i = GameData.getSkillCount(0) - 1; i >= 0; i--)
            {
                out.writeShort(GameData.skillInfo[0][i][1]);
            }

            out.writeInt(GameCanvas.world.nextCardId);
            out.writeInt(GameCanvas.world.cardsById.size());

            Enumeration enumeration = GameCanvas.world.cardsById.keys();
            while (enumeration.hasMoreElements())
            {
                String key = (String)enumeration.nextElement();
                out.writeUTF(key);

                Stage stage = (Stage)GameCanvas.world.cardsById.get(key);
                out.writeInt(stage.stageIndex);
                out.writeInt(stage.subIndex);

                for (int i = 0; i < 10; i++)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        out.writeInt(stage.slots[i][j]);
                    }
                }
            }

            out.writeInt(GameCanvas.world.nextRecordId);
            out.writeInt(GameCanvas.world.recordsById.size());

            Enumeration enumeration1 = GameCanvas.world.recordsById.keys();
            while (enumeration1.hasMoreElements())
            {
                String key = (String)enumeration1.nextElement();
                out.writeUTF(key);

                int[] record = (int[])GameCanvas.world.recordsById.get(key);
                out.writeInt(record.length);

                for (int i = 0; i < record.length; i++)
                {
                    out.writeInt(record[i]);
                }
            }

            for (int i = GameData.itemStock.length - 1; i >= 0; i--)
            {
                out.writeInt(GameData.itemStock[i][0]);
            }

            this.repaint();
            this.serviceRepaints();

            out.writeShort(GameCanvas.eventFlags.length);
            out.write(GameCanvas.eventFlags, 0, GameCanvas.eventFlags.length);
            out.writeByte(GameData.loadPercent);
            out.writeByte(GameData.loadState);
            out.writeByte(GameData.flags.length);

            for (int i = 0; i < GameData.flags.length; i++)
            {
                out.writeBoolean(GameData.flags[i]);
            }

            out.writeByte(GameData.questProgress.length);

            for (int i = 0; i < GameData.questProgress.length; i++)
            {
                out.writeByte(GameData.questProgress[i].length);

                for (int j = 0; j < GameData.questProgress[i].length; j++)
                {
                    out.writeByte(GameData.questProgress[i][j]);
                }
            }

            out.writeByte(GameCanvas.world.pendingEvents.size());

            for (int i = 0; i < GameCanvas.world.pendingEvents.size(); i++)
            {
                out.writeUTF((String)GameCanvas.world.pendingEvents.elementAt(i));
            }

            out.writeByte(GameCanvas.world.eventHistory.size());

            for (int i = 0; i < GameCanvas.world.eventHistory.size(); i++)
            {
                out.writeUTF((String)GameCanvas.world.eventHistory.elementAt(i));
            }

            out.writeShort(GameCanvas.sprites.size());
            Enumeration enumeration2 = GameCanvas.sprites.keys();

            while (enumeration2.hasMoreElements())
            {
                String key = (String)enumeration2.nextElement();
                out.writeUTF(key);

                out.writeShort(((BattleUnit)GameCanvas.sprites.get(key)).states[1]);
                out.writeShort(((BattleUnit)GameCanvas.sprites.get(key)).states[2]);
                out.writeShort(((BattleUnit)GameCanvas.sprites.get(key)).states[5]);
                out.writeShort(((BattleUnit)GameCanvas.sprites.get(key)).states[6]);
            }

            out.writeShort(GameCanvas.loadedImageCount);
            out.writeShort(GameCanvas.eventStates.size());

            Enumeration enumeration3 = GameCanvas.eventStates.keys();

            while (enumeration3.hasMoreElements())
            {
                String key = (String)enumeration3.nextElement();
                out.writeUTF(key);
                out.writeUTF((String)GameCanvas.eventStates.get(key));
            }

            for (int i = 0; i < GameData.stageIds.length; i++)
            {
                out.writeByte(GameData.activeStages[i]);
                out.writeByte(GameData.stageStates[i]);
            }

            out.writeBoolean(GameCanvas.canSkip);
            out.writeInt(GameCanvas.chapter);

            byte[] data;
            System.arraycopy(data = bytes.toByteArray(), 0, GameCanvas.saveSlots[slot - 1], 0, GameCanvas.saveSlots[slot - 1].length);
            store.setRecord(slot, data, 0, data.length);
            store.closeRecordStore();

            saved = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        System.gc();
        return saved;
    }

    public final boolean loadGame(
        int slot)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return false;
        this.repaint();
        this.serviceRepaints();

        boolean loaded = false;

        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("RMS_ZY2_E680", true)) == null)
            {
                return false;
            }

            byte[] record;
            ByteArrayInputStream bytes;
            DataInputStream in;

            if (store.getNumRecords() != 2)
            {
                store.addRecord(new byte[] {0}, 0, 1);
                store.addRecord(new byte[] {0}, 0, 1);
                store.closeRecordStore();
                return false;
            }

            record = store.getRecord(slot);
            bytes = new ByteArrayInputStream(record);
            in = new DataInputStream(bytes);
            GameCanvas.tickCount = in.readInt();
            GameCanvas.currentMap = in.readByte();
            GameCanvas.previousMap = -1;
            GameCanvas.hasWorldSave = in.readBoolean();
            GameCanvas.worldParams = null;
            GameCanvas.worldParams = new int[in.readShort()];

            for (int i = 0; i < GameCanvas.worldParams.length; i++)
            {
                GameCanvas.worldParams[i] = in.readInt();
            }

            GameCanvas.worldBounds = null;
            GameCanvas.worldBounds = new int[in.readShort()];

            for (int i = GameCanvas.worldBounds.length - 1; i >= 0; i--)
            {
                GameCanvas.worldBounds[i] = in.readInt();
            }

            for (int i = GameData.getSkillCount(0) - 1; i >= 0; i--)
            {
                GameData.skillInfo[0][i][1] = in.readShort();
            }

            GameCanvas.worldSeed = in.readInt();
            GameCanvas.spriteStats = null;
            GameCanvas.spriteStats = new Hashtable();

            int cardCount = in.readInt();

            for (int i = 0; i < cardCount; i++)
            {
                String key = in.readUTF();
                Stage stage;
                (stage = new Stage()).stageIndex = in.readInt();
                stage.subIndex = in.readInt();

                for (int row = 0; row < 10; row++)
                {
                    for (int col = 0; col < 3; col++)
                    {
                        stage.slots[row][col] = in.readInt();
                    }
                }

                GameCanvas.spriteStats.put(key, stage);
            }

            GameCanvas.worldVariant = in.readInt();

            int recordCount = in.readInt();

            GameCanvas.spriteExtras = null;
            GameCanvas.spriteExtras = new Hashtable();

            for (int i = 0; i < recordCount; i++)
            {
                String key = in.readUTF();
                int[] recordValues = new int[in.readInt()];

                for (int j = 0; j < recordValues.length; j++)
                {
                    recordValues[j] = in.readInt();
                }

                GameCanvas.spriteExtras.put(key, recordValues);
            }

            for (int i = GameData.itemStock.length - 1; i >= 0; i--)
            {
                GameData.itemStock[i][0] = in.readInt();
            }

            this.repaint();
            this.serviceRepaints();

            GameCanvas.eventFlags = new byte[in.readShort()];
            in.read(GameCanvas.eventFlags, 0, GameCanvas.eventFlags.length);
            GameData.loadPercent = in.readByte();
            GameData.loadState = in.readByte();
            GameData.flags = new boolean[in.readByte()];

            for (int i = 0; i < GameData.flags.length; i++)
            {
                GameData.flags[i] = in.readBoolean();
            }

            GameData.questProgress = new byte[in.readByte()][];

            for (int i = 0; i < GameData.questProgress.length; i++)
            {
                GameData.questProgress[i] = new byte[in.readByte()];

                for (int j = 0; j < GameData.questProgress[i].length; j++)
                {
                    GameData.questProgress[i][j] = in.readByte();
                }
            }

            byte allyCount;
            GameCanvas.allyNames = new String[allyCount = in.readByte()];

            for (int i = 0; i < allyCount; i++)
            {
                GameCanvas.allyNames[i] = in.readUTF();
            }

            byte enemyCount;
            GameCanvas.enemyNames = new String[enemyCount = in.readByte()];

            for (int i = 0; i < enemyCount; i++)
            {
                GameCanvas.enemyNames[i] = in.readUTF();
            }

            short spawnCount;
            GameCanvas.spriteSpawns = new int[spawnCount = in.readShort()][5];

            for (int i = 0; i < spawnCount; i++)
            {
                GameCanvas.spriteSpawns[i][0] = Integer.parseInt(in.readUTF());
                GameCanvas.spriteSpawns[i][1] = in.readShort();
                GameCanvas.spriteSpawns[i][2] = in.readShort();
                GameCanvas.spriteSpawns[i][3] = in.readShort();
                GameCanvas.spriteSpawns[i][4] = in.readShort();
            }

            GameCanvas.loadTotal = in.readShort();
            GameCanvas.eventStates = null;
            GameCanvas.eventStates = new Hashtable();

            short stateCount;
            for (int i = (stateCount = in.readShort()) - 1; i >= 0; i--)
            {
                String key = in.readUTF();
                GameCanvas.eventStates.put(key, in.readUTF());
            }

            GameData.activeStages = null;
            GameData.stageStates = null;
            GameData.activeStages = new byte[GameData.stageIds.length];
            GameData.stageStates = new int[GameData.stageIds.length];

            for (int i = 0; i < GameData.stageIds.length; i++)
            {
                GameData.activeStages[i] = in.readByte();
                GameData.stageStates[i] = in.readByte();
            }

            GameCanvas.canSkip = in.readBoolean();
            GameCanvas.chapter = in.readInt();
            store.closeRecordStore();
            loaded = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return loaded;
    }

    /** The 声音 row of the system page: option 0 开启, 1 关闭, kept in the config record. */
    public final void toggleSound()
    {
        MenuScreen.soundOn = GameCanvas.hud.extraCursor[0] == 0;
        this.saveConfigRecord();
    }

    public final boolean saveConfigRecord()
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return false;
        boolean saved = false;

        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("RMS_ZY2_CONFIG_E680", true)) == null)
            {
                return false;
            }

            if (store.getNumRecords() == 0)
            {
                store.addRecord(new byte[] {0}, 0, 1);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(MenuScreen.soundOn);
            out.writeBoolean(GameCanvas.noEquipNotice);
            out.writeInt(GameCanvas.noMoney.size());

            Enumeration enumeration = GameCanvas.noMoney.keys();

            while (enumeration.hasMoreElements())
            {
                String key = (String)enumeration.nextElement();
                out.writeUTF(key);

                Stage stage = (Stage)GameCanvas.noMoney.get(key);
                out.writeInt(stage.stageIndex);
                out.writeInt(stage.subIndex);

                for (int row = 0; row < 10; row++)
                {
                    for (int col = 0; col < 3; col++)
                    {
                        out.writeInt(stage.slots[row][col]);
                    }
                }
            }

            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();

            saved = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        System.gc();
        return saved;
    }

    public final boolean loadConfigRecord()
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return false;
        boolean loaded = false;

        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("RMS_ZY2_CONFIG_E680", true)) == null)
            {
                return false;
            }

            if (store.getNumRecords() == 0)
            {
                MenuScreen.soundOn = true;
                GameCanvas.noEquipNotice = false;
                GameCanvas.noMoney = new Hashtable();
                store.closeRecordStore();
                return false;
            }

            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in;
            MenuScreen.soundOn = (in = new DataInputStream(bytes)).readBoolean();
            GameCanvas.noEquipNotice = in.readBoolean();
            GameCanvas.noMoney = null;
            GameCanvas.noMoney = new Hashtable();

            int cardCount = in.readInt();

            for (int i = 0; i < cardCount; i++)
            {
                String key = in.readUTF();
                Stage stage;
                (stage = new Stage()).stageIndex = in.readInt();
                stage.subIndex = in.readInt();

                for (int row = 0; row < 10; row++)
                {
                    for (int col = 0; col < 3; col++)
                    {
                        stage.slots[row][col] = in.readInt();
                    }
                }

                GameCanvas.noMoney.put(key, stage);
            }

            store.closeRecordStore();
            loaded = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return loaded;
    }

    public static final boolean[] getSaveSlotFlags()
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return null;
        RecordStore store;

        boolean[] loaded = new boolean[] {false, false};

        try
        {
            if ((store = RecordStore.openRecordStore("RMS_ZY2_E680", true)) == null)
            {
                return loaded;
            }

            if (store.getNumRecords() == 2)
            {
                byte[] record;
                if ((record = store.getRecord(1)).length > 1)
                {
                    System.arraycopy(record, 0, GameCanvas.saveSlots[0], 0, GameCanvas.saveSlots[0].length);
                    loaded[0] = true;
                }

                byte[] record1;
                if ((record1 = store.getRecord(2)).length > 1)
                {
                    System.arraycopy(record1, 0, GameCanvas.saveSlots[1], 0, GameCanvas.saveSlots[1].length);
                    loaded[1] = true;
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }

        return loaded;
    }

    private boolean containsByte(
        byte value,
        byte[] values)
    {
        if (GameCanvas.checkValue11 != SplashCanvas.keyTable[11]) return false;
        for (int i = values.length - 1; i >= 0; i--)
        {
            if (value == values[i])
            {
                return true;
            }
        }

        return false;
    }

    public final void loadMapImages(
        int index)
    {
        if (GameCanvas.checkValue9 != SplashCanvas.keyTable[9]) return;
        if (this.pendingImageIds.size() == 0)
        {
            return;
        }

        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/mapdata.spg"));
        try
        {
            int i = 0;
            for (int remaining = GameCanvas.mapImages.length ; remaining >= 0; remaining--)
            {
                if (this.pendingImageIds.size() == 0)
                {
                    break;
                }

                int pos;
                if ((pos = this.pendingImageIds.indexOf(String.valueOf(i))) == -1)
                {
                    stream.skip(GameData.expThresholds[i + 1] - GameData.expThresholds[i]);
                }
                else
                {
                    this.pendingImageIds.removeElementAt(pos);
                    byte[] data = new byte[(int)(GameData.expThresholds[i + 1] - GameData.expThresholds[i])];
                    stream.readFully(data);
                    GameCanvas.mapImages[i] = Image.createImage(data, 0, data.length);
                    GameCanvas.loadedImageCount++;
                    GameCanvas.loadProgress++;
                    this.progressPercent += 10;
                    this.repaint();
                }
                i++;
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    private void updateImageSet(
        int index)
    {
        if (GameCanvas.checkValue13 != SplashCanvas.keyTable[13]) return;

        this.pendingImageIds = null;
        this.unloadImageIds = null;
        this.pendingImageIds = new Vector();
        this.unloadImageIds = new Vector();

        if (GameCanvas.mapImages == null)
        {
            GameCanvas.mapImages = new Image[GameData.expThresholds.length - 1];
            return;
        }

        // 上一章有而目标章没有的图，待释放
        if (GameCanvas.previousMap != -1)
        {
            for (int i = 0; i < GameCanvas.imageGroups[GameCanvas.previousMap].length; i++)
            {
                if ((GameCanvas.imageGroups[GameCanvas.previousMap][i] > -1) &&
                    (!this.containsByte(GameCanvas.imageGroups[GameCanvas.previousMap][i], GameCanvas.imageGroups[index])) &&
                    (!this.unloadImageIds.contains(String.valueOf(GameCanvas.imageGroups[GameCanvas.previousMap][i]))))
                {
                    this.unloadImageIds.addElement(String.valueOf(GameCanvas.imageGroups[GameCanvas.previousMap][i]));
                }
            }
        }

        // 目标章新增图
        for (int i = 0; i < GameCanvas.imageGroups[index].length; i++)
        {
            if (GameCanvas.previousMap == -1)
            {
                this.pendingImageIds.addElement(String.valueOf(GameCanvas.imageGroups[index][i]));
            }
            else if ((GameCanvas.imageGroups[index][i] > -1) &&
                     (!this.containsByte(GameCanvas.imageGroups[index][i], GameCanvas.imageGroups[GameCanvas.previousMap])) &&
                     (!this.pendingImageIds.contains(String.valueOf(GameCanvas.imageGroups[index][i]))))
            {
                this.pendingImageIds.addElement(String.valueOf(GameCanvas.imageGroups[index][i]));
            }
        }

        for (int i = this.unloadImageIds.size() - 1; i >= 0; i--)
        {
            GameCanvas.mapImages[Integer.parseInt((String)this.unloadImageIds.elementAt(i))] = null;
            GameCanvas.loadedImageCount--;
        }

        System.gc();
    }

    // 触屏
    public final void pointerPressed(
        int x,
        int y)
    {
        if (GameCanvas.checkValue10 != SplashCanvas.keyTable[10]) return;

        switch (this.phase)
        {
            case 2: // '\002'
            {
                this.keyPressed(7);
                break;
            }

            case 3: // '\003'
            {
                switch (this.menuIndex)
                {
                    case 6: // '\006'
                    {
                        GameCanvas.touchZone = hitTestRegion(GameCanvas.touchRegions[1], x, y);
                        if (GameCanvas.touchZone >= 0)
                        {
                            if (GameCanvas.touchZone == 0)
                            {
                                this.keyPressed(7);
                            }
                            else if (GameCanvas.touchZone == 1)
                            {
                                this.keyPressed(6);
                            }
                            else if (GameCanvas.touchZone == 2)
                            {
                                this.keyPressed(3);
                            }
                            else if (GameCanvas.touchZone == 3)
                            {
                                this.keyPressed(4);
                            }
                            else if (GameCanvas.touchZone == 4)
                            {
                                this.keyPressed(1);
                            }
                            else
                            {
                                this.keyPressed(2);
                            }
                        }
                        break;
                    }

                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    {
                        if ((this.menuIndex == 0) && GameCanvas.subScreen)
                        {
                            GameCanvas.touchZone = hitTestRegion(GameCanvas.touchRegions[1], x, y);
                            if (GameCanvas.touchZone >= 0)
                            {
                                if (GameCanvas.touchZone == 0)
                                {
                                    this.keyPressed(7);
                                }
                                else if (GameCanvas.touchZone == 1)
                                {
                                    this.keyPressed(6);
                                }
                            }
                        }
                        else
                        {
                            GameCanvas.touchZone = hitTestRegion(GameCanvas.touchRegions[0], x, y);

                            if (GameCanvas.touchZone >= 0)
                            {
                                if (GameCanvas.touchZone == 0)
                                {
                                    this.keyPressed(3);
                                }
                                else if (GameCanvas.touchZone == 1)
                                {
                                    this.keyPressed(4);
                                }
                                else if (GameCanvas.touchZone == 2)
                                {
                                    this.keyPressed(6);
                                }
                            }
                        }
                        break;
                    }
                    case 7: // '\007'
                    case 9: // '\t'
                    case 8: // '\b'
                    {
                        GameCanvas.touchZone = hitTestRegion(GameCanvas.touchRegions[3], x, y);
                        if (GameCanvas.touchZone >= 0)
                        {
                            if (GameCanvas.touchZone == 0)
                            {
                                if (this.menuIndex == 8)
                                {
                                    this.keyPressed(3);
                                }
                                else{
                                    this.keyPressed(7);
                                }
                            }
                            else if (GameCanvas.touchZone == 1)
                            {
                                if (this.menuIndex == 8)
                                {
                                    this.keyPressed(4);
                                }
                                else{
                                    this.keyPressed(6);
                                }
                            }
                            else if (GameCanvas.touchZone == 2)
                            {
                                this.keyPressed(2);
                            }
                            else
                            {
                                this.keyPressed(7);
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 4: // '\004'
            {

                // During the skippable intro, the bottom-left box (zone 6) presses 6, which is the
                // skip.
                if (GameCanvas.canSkip && (this.subPhase != 2))
                {
                    GameCanvas.touchZone = hitTestRegion(GameCanvas.touchRegions[4], x, y);
                    if (GameCanvas.touchZone == 6)
                    {
                        this.keyPressed(6);
                        return;
                    }
                }

                switch (this.subPhase)
                {
                    case 0: // '\0'
                    {
                        GameCanvas.touchZone = hitTestRegion(GameCanvas.touchRegions[4], x, y);

                        if (GameCanvas.touchZone < 0)
                        {
                            if (y > (GameCanvas.touchCenterY + 20))
                            {
                                this.keyPressed(2);
                            }
                            else if (y < (GameCanvas.touchCenterY - 40))
                            {
                                this.keyPressed(1);
                            }
                            else if (x > (GameCanvas.touchCenterX + 25))
                            {
                                this.keyPressed(4);
                            }
                            else if (x < (GameCanvas.touchCenterX - 25))
                            {
                                this.keyPressed(3);
                            }
                            else if ((x < (GameCanvas.touchCenterX + 25)) && (x > (GameCanvas.touchCenterX - 25)) &&
                                     (y > (GameCanvas.touchCenterY - 20)) && (y < (GameCanvas.touchCenterY + 20)))
                            {
                                this.keyPressed(5);
                            }
                        }
                        else
                        {
                            switch (GameCanvas.touchZone)
                            {
                                case 5: // '\005'
                                {
                                    this.keyPressed(57);
                                    break;
                                }
                                case 4: // '\004'
                                {
                                    this.keyPressed(55);
                                    break;
                                }
                                case 3: // '\003'
                                {
                                    this.keyPressed(51);
                                    break;
                                }
                                case 2: // '\002'
                                {
                                    this.keyPressed(49);
                                    break;
                                }
                                case 1: // '\001'
                                {
                                    this.keyPressed(6);
                                    break;
                                }
                                case 0: // '\0'
                                {
                                    this.keyPressed(7);
                                    break;
                                }
                            }
                        }
                        return;
                    }

                    case 2: // '\002'
                    case 10: // '\n'
                    {
                        GameCanvas.touchZone = hitTestRegion(GameCanvas.touchRegions[1], x, y);
                        if (GameCanvas.touchZone >= 0)
                        {
                            if (GameCanvas.touchZone == 0)
                            {
                                this.keyPressed(7);
                            }
                            else if (GameCanvas.touchZone == 1)
                            {
                                this.keyPressed(6);
                            }
                            else if (GameCanvas.touchZone == 2)
                            {
                                this.keyPressed(3);
                            }
                            else if (GameCanvas.touchZone == 3)
                            {
                                this.keyPressed(4);
                            }
                            else if (GameCanvas.touchZone == 4)
                            {
                                this.keyPressed(1);
                            }
                            else
                            {
                                this.keyPressed(2);
                            }
                        }
                        return;
                    }

                    case 5: // '\005'
                    {
                        this.keyPressed(5);
                        break;
                    }

                    case 127: // '\177'
                    {
                        GameCanvas.touchZone = hitTestRegion(GameCanvas.touchRegions[1], x, y);

                        if (GameCanvas.touchZone >= 0)
                        {
                            if (GameCanvas.touchZone == 0)
                            {
                                this.keyPressed(7);
                            }
                            else if (GameCanvas.touchZone == 1)
                            {
                                this.keyPressed(6);
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void pointerReleased(
        int x,
        int y)
    {
        if (GameCanvas.checkValue12 != SplashCanvas.keyTable[12]) return;
        GameCanvas.lastKeyCode = 0;
    }

    private static final int hitTestRegion(
        int[][] regions,
        int x,
        int y)
    {
        if (GameCanvas.checkValue8 != SplashCanvas.keyTable[8]) return 0;

        for (int r = 0; r < regions.length; r++)
        {
            if ((x > Math.min(regions[r][0], regions[r][2])) &&
                (x < Math.max(regions[r][0], regions[r][2])) &&
                (y > Math.min(regions[r][1], regions[r][3])) &&
                (y < Math.max(regions[r][1], regions[r][3])))
            {
                return r;
            }
        }

        return -1;
    }
}
