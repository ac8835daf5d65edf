/*
 * Runs the character menus, the shop and forge screen, the treasure list and the field HUD, all
 * drawn from image atlases through the static sprite tables. invoke selects a screen (100 for the
 * character menus, 101 for the shop) and calls refreshScreen, which rebuilds the row tables from
 * Player and GameData. After that, handleKey turns key codes into state changes and draw paints
 * whatever state results. State is held in many flags plus small byte arrays: three-byte cursors
 * and five-byte pagers, whose layouts are described above initCursor and initPager. Every row
 * table starts its first column with a numeric id and a space, and parseLeadingInt reads that id
 * back when a row is acted on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * smallFont, used for text measurement and drawing, is not declared here and comes from the
 * implemented Fonts interface.
 */
public final class MenuScreen implements Fonts {
	/**
	 * One row per sprite. [0] is a uiImages slot, or a negative value for an invisible layout
	 * rectangle. [1] and [2] are the source position in the atlas, [3] and [4] the width and
	 * height, and the optional [5] is the transform passed to GameData.drawImageRegion. For
	 * rectangle rows, buildSpriteRegions reads only [4] and [5], as width and height.
	 */
	public static final short[][] spriteInfo;
	/**
	 * Indexed [screen][group][layout]. Each layout is a flat list of (sprite, x offset, y offset)
	 * triples. Screen 0 holds shared chrome and, in groups 1, 2, 3 and 6, the icon sets used by
	 * drawIconSlot; screen 1 is the character menus, 2 the shop, 3 the HUD and 4 the background.
	 */
	public static final short[][][][] spriteLayouts;
	public Player player;
	/**
	 * Cache filled by buildSpriteRegions. The key is the decimal string of
	 * (screen<<16)|(group<<8)|layout. The value holds one {id, x, y, w, h} row per invisible
	 * sprite in that layout, in layout order. Drawing code indexes these rows by position, so
	 * reordering the triples of a layout moves every rectangle that depends on it.
	 */
	public Hashtable spriteRegions;
	/**
	 * Nine atlas slots shared by all instances and indexed by spriteInfo[..][0]. drawSpriteGroup
	 * skips slots that are still null, so layouts render only partly until reset or loadLayer
	 * fills them.
	 */
	public static Image[] uiImages;
	/**
	 * 100 selects the character menus and 101 the shop. The field is static, and it drives key
	 * routing in handleKey as well as drawing in draw.
	 */
	public static byte screenMode;
	/**
	 * 10 shows the top-level status page. -1 hands keys and drawing to the page chosen by subMode.
	 */
	public byte menuMode;
	/**
	 * Index of the open page, in menuLabels order: 0 equipment, 1 items, 2 skills, 3 map, 4 tasks,
	 * 5 system.
	 */
	public byte subMode;
	/**
	 * True while the shortcut-slot picker is open on the items or skills page. pickPending then
	 * asks for confirmation before the slot is written.
	 */
	public boolean selecting;
	public boolean pickPending;
	public boolean discardConfirm;
	public boolean discardBlocked;
	/**
	 * On the skills page, false means confirm spends a point to raise the skill, and true means
	 * confirm opens the shortcut picker. The up and down keys flip it.
	 */
	public boolean toggled;
	public boolean skillBlocked;
	/**
	 * True while the two-choice popup is open on the equipment or items page. The popup's choice
	 * is held in confirmCursor.
	 */
	public boolean waitingInput;
	public boolean levelTooLow;
	public boolean unequipConfirm;
	public boolean noEquipNotice;
	/**
	 * handleShopKey does anything only when this is 10, which invoke sets on entering the shop.
	 */
	public byte subScreen;
	public boolean buyConfirm;
	public boolean noMoney;
	public boolean sellConfirm;
	public boolean cannotSell;
	/**
	 * True while the shop list has focus. The forge tab clears it while focus is on the forge
	 * slots. drawListRows draws no row highlight while it is false.
	 */
	public boolean listActive = true;
	/**
	 * Records which list the forge picker came from: true for the stone list, false for the
	 * equipment list.
	 */
	public boolean forgeStage;
	/**
	 * True between confirming a forge list row and committing it to forgeSlots.
	 */
	public boolean forgeSelecting = false;
	/**
	 * Eleven vertical entries: 0-4 are the attribute rows of menuOptions, and 5-10 are the page
	 * buttons, laid out in two columns of three.
	 */
	public byte[] menuCursor;
	/**
	 * Shared shortcut-slot index. The items page keeps it at 0 or 1, and the skills page keeps it
	 * at 3 or above.
	 */
	public byte[] dialogCursor;
	/**
	 * Choice in the two-button popup. On the equipment page 0 means equip and 1 means discard; on
	 * the consumables tab 0 means use and 1 means shortcut.
	 */
	public byte[] confirmCursor;
	public static final String[] equipLabels;
	public static final String[] dropLabels;
	/**
	 * Five horizontal slot tabs, matching slotNames and stats[22] to stats[26].
	 */
	public byte[] equipCursor;
	/**
	 * Each slot list pages two rows at a time; refreshScreen sets the real row counts.
	 */
	public byte[] weaponCursor;
	public byte[] armorCursor;
	public byte[] helmetCursor;
	public byte[] ringCursor;
	public byte[] jadeCursor;
	/**
	 * Two horizontal tabs on the items page: 0 consumables, 1 stones.
	 */
	public byte[] smithCursor;
	/**
	 * Pager over buyWeaponList, which holds consumables in stock, three rows per page.
	 */
	public byte[] shopCursorA;
	/**
	 * Pager over buyList2, which holds stone records, three rows per page.
	 */
	public byte[] shopCursorB;
	/**
	 * Seven horizontal skill positions. The skill id is the position plus 2.
	 */
	public byte[] skillCursor;
	/**
	 * Map page cursor; handleNavKey acts only on its back result.
	 */
	public byte[] statCursor;
	public byte[] taskCursor;
	public boolean taskDetailShown;
	/**
	 * System page rows: 0 sound, 1 records, 2 exit. invoke may cut the count to 2.
	 */
	public byte[] mainCursor;
	/**
	 * Two-option control under the sound row; confirming it toggles sound.
	 */
	public byte[] extraCursor;
	/**
	 * Two save slots. The slot number passed to saveGame and loadGame is the index plus 1.
	 */
	public byte[] useCursor;
	/**
	 * Shop tabs buy, sell and forge. [1] is 3 in the equipment shop and 2 otherwise, so the forge
	 * tab exists only in the equipment shop.
	 */
	public byte[] pageCursor;
	public byte[] itemListCursor;
	public byte[] skillListCursor;
	public byte[] stoneListCursor;
	/**
	 * Focus among the forge slots: 0 stone, 1 gold, 2 equipment. Confirming on the last one while
	 * no pick is pending starts the forge.
	 */
	public byte[] forgeStep;
	/**
	 * Indexed by Stage.getChapter() when the activation line of the equipment popup is built; [5]
	 * is that line's prefix.
	 */
	public final String[] slotLabels = { "玉佩", "靴子", "指环", "战甲", "武器", "激活条件：" };
	/**
	 * Maps Stage.subIndex to the element-name index shown on the activation line.
	 */
	public final int[] slotOrder = { 4, 2, 0, 1, 3 };
	/**
	 * Scratch text, rebuilt on every draw. The popup code also reuses it as the buffer for the
	 * line being drawn.
	 */
	public String detailText;
	/**
	 * Money line shown in the shop. The forge tab rewrites it to show the money left after the
	 * gold offered.
	 */
	public String goldText;
	public static final String[] unequipLabels;
	public static final String[] menuLabels;
	/**
	 * Six "label value" status rows built by buildMainRows. drawValueField splits each one at its
	 * first space.
	 */
	public String[] mainMenuItems;
	public String titleText;
	/**
	 * Five attribute rows, in the same order as menuCursor entries 0-4.
	 */
	public String[] menuOptions;
	public static final String[] slotNames;
	public String weaponLine;
	public String armorLine;
	public String helmetLine;
	public String ringLine;
	public String jadeLine;
	/**
	 * Owned cards of type 0 as {"id label", title} rows; worn cards carry the 已用 suffix. The four
	 * fields below hold types 1 to 4 in the same form.
	 */
	public String[][] shopWeapons;
	public String[][] shopArmors;
	public String[][] shopHelmets;
	public String[][] shopRings;
	public String[][] shopJades;
	public static final String[] inventoryTabs;
	private static final String[] levelLabels;
	/**
	 * Consumables in stock as {"id name", description, " count"}.
	 */
	public String[][] buyWeaponList;
	/**
	 * Stone records as {"id name", description}.
	 */
	public String[][] buyList2;
	/**
	 * Location index for each map line; drawn at the matching anchorPositions entry.
	 */
	private static final byte[] slotIndexes;
	private static int[][] anchorPositions;
	/**
	 * Pending tasks as {"id name status", description}.
	 */
	public String[][] taskRows;
	/**
	 * True for the full menu opened with variant 0, where save is possible. False for the
	 * load-only system page, where refreshScreen skips the status rows.
	 */
	public boolean isSaveMode;
	/**
	 * True while the save prompt, which shows the remaining save count, is open.
	 */
	public boolean saveFull;
	public boolean readPending;
	public boolean savingNotice;
	public boolean savedNotice;
	public boolean noRecord;
	/**
	 * Per-slot flag telling whether GameCanvas holds a save there, refreshed on every
	 * refreshScreen.
	 */
	public boolean[] slotUsed;
	public final String[] busyLabels;
	/**
	 * Per used slot: {location name, level line, hh:mm:ss}.
	 */
	public String[][] saveSummary;
	/**
	 * Set when invoke opens the system page directly (variant 2). Backing out then returns 2
	 * instead of returning to the status page.
	 */
	public boolean shortcutFlag;
	/**
	 * Marks an up or down press on the system page so that the row control below does not act on
	 * the same key.
	 */
	public boolean keyHandled;
	public static boolean soundOn;
	public String[] saveMenuLabels;
	private String exitText;
	private boolean exitConfirm;
	/**
	 * Set on entering the shop. The next save-mode refreshScreen rebuilds the equipment and item
	 * pagers from scratch instead of clamping them.
	 */
	public boolean resetPending;
	/**
	 * 0 for the equipment shop, which lists battle units and cards; 1 for the consumable shop.
	 */
	public static byte viewMode;
	public static final String[] tabNames;
	/**
	 * Goods for sale, built once per shop visit by buildBagRows.
	 */
	public String[][] shopItemRows;
	/**
	 * Sellable rows with four columns: {"id name", description, " price", " count"}.
	 */
	public String[][] bagRows;
	public String[][] stoneRows;
	/**
	 * [0] is the chosen stone record id or -1, [1] the gold offered, and [2] the chosen card id or
	 * -1.
	 */
	public int[] forgeSlots;
	/**
	 * Frames left in the forge animation. drawItemScreen decrements it every frame, so it runs
	 * below zero afterwards; only positive values block keys or draw anything.
	 */
	public int forgeTimer;
	public boolean forgeSuccess;
	public boolean forgeFail;
	public boolean noStoneNotice;
	public boolean noEquipForgeNotice;
	public boolean noYunQiangNotice;
	private static final String[] statLabels;
	public boolean waitingTask;
	/**
	 * Frame state returned by GameData.drawAnimatedLayer and passed back to it on the next call.
	 */
	public int skillBarIndex;
	public int scrollMaxX;
	/**
	 * Forge success chance in percent, from 0 to 100, derived from the gold offered.
	 */
	public int successRatePct;
	private int frameAnim;
	private int lastCombo;
	private int comboTimer;
	private int pulse;
	/**
	 * 0 slides the HUD away, 1 slides it back, and -1 leaves it where it is.
	 */
	public int fadeState;
	/**
	 * HUD slide distance in pixels, from 0 to 35.
	 */
	public int fadeOffset;
	public static byte[] treasureCursor;
	public static String[][] treasureRows;
	/**
	 * One row per treasure list row. Only [1] and [2] are read, as the icon group and icon for
	 * drawIconSlot.
	 */
	public static final byte[][] bonusIndices;
	/**
	 * Suffixes handed out in order by initTreasure, one per gold item.
	 */
	public final String[] goldLabels;
	// integrity keys: each method does nothing unless its key matches SplashCanvas.keyTable
	public static int checkKey0 = 63795;
	public static int checkKey1 = 63577;
	public static int checkKey2 = 5497;
	public static int checkKey3 = 16401;
	public static int checkKey4 = 21106;
	public static int checkKey5 = 43037;
	public static int checkKey6 = 25294;
	public static int checkKey7 = 47098;

	/**
	 * Drops the atlases in slots 5-7 and keeps slots 4 and 8 loaded. The System.gc call only asks
	 * for the memory to be reclaimed.
	 */
	public final void hide() {
		if (checkKey5 != SplashCanvas.keyTable[5]) {
			return;
		}
		this.uiImages[5] = null;
		this.uiImages[6] = null;
		this.uiImages[7] = null;

		System.gc();
	}

	/**
	 * Loads any of slots 4-8 that are still empty. All five loads share one try block, so an
	 * IOException on one file silently skips the files after it. Those slots stay null, and
	 * drawSpriteGroup then skips their sprites.
	 */
	public final void reset() {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		try {
			if (this.uiImages[4] == null) {
				this.uiImages[4] = Image.createImage("/UIres/ui2.png");
			}
			if (this.uiImages[5] == null) {
				this.uiImages[5] = Image.createImage("/UIres/uitukuai.png");
			}
			if (this.uiImages[6] == null) {
				this.uiImages[6] = Image.createImage("/UIres/daoju.png");
			}
			if (this.uiImages[7] == null) {
				this.uiImages[7] = Image.createImage("/UIres/stone.png");
			}
			if (this.uiImages[8] == null)
				this.uiImages[8] = Image.createImage("/UIres/ui2222.png");
		} catch (IOException localIOException) {
		}
		System.gc();
	}

	/**
	 * Loads "/UIres/" + name + ".png" into the given slot, but only if the slot is empty. For
	 * example, name "ui2" loads "/UIres/ui2.png". A failure is printed and leaves the slot null.
	 */
	public final void loadLayer(int index, String name) {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		try {
			if (this.uiImages[index] == null) {
				this.uiImages[index] = Image
						.createImage(
								new StringBuffer().append("/UIres/")
										.append(name).append(".png")
										.toString());
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Clears a single atlas slot; loadLayer can fill it again later.
	 */
	public final void releaseLayer(int index) {
		if (checkKey6 != SplashCanvas.keyTable[6]) {
			return;
		}
		this.uiImages[index] = null;
		System.gc();
	}

	/**
	 * Only the fields assigned here and the player reference carry state. initMenus then creates
	 * the image slots, the region cache and all cursors.
	 */
	public MenuScreen(Player player) {
		String[] taskLabels = { "任务", "名称:", "说明:", "已完成" };

		this.slotUsed = new boolean[] { true, false };

		String[] saveConfirmLabels = { "覆盖当前记录吗？", "保存吗？" };

		this.busyLabels = new String[] { "保存中……", "读取中……" };

		this.keyHandled = false;

		this.saveMenuLabels = new String[] { "声音", "记忆", "退出", "记录读取：",
				"记录保存：" };

		String[] switchLabels = { "开启", "关闭" };

		this.exitText = "退出并返回主菜单？";

		this.shopItemRows = new String[][] { { "商店装备信息" } };

		this.bagRows = new String[][] { { "口袋装备信息" } };

		this.stoneRows = new String[][] { { "石头" } };

		this.forgeSlots = new int[] { -1, 0, -1 };

		this.forgeTimer = 0;

		this.skillBarIndex = 0;

		this.successRatePct = 0;

		this.fadeState = -1;

		this.goldLabels = new String[] { "黄金武器", "黄金铠甲", "黄金战靴", "黄金玉佩",
				"黄金指环" };

		this.player = player;
		initMenus();
	}

	/**
	 * initImages runs first, then the region cache is built from the static tables, then the
	 * cursors are set up; none of these steps reads the others' results.
	 */
	public final void initMenus() {
		if (checkKey1 != SplashCanvas.keyTable[1]) {
			return;
		}
		initImages();
		buildSpriteRegions();
		initCursors();
	}

	/**
	 * Replaces the static array with nine empty slots, which discards any atlases already loaded
	 * by another instance.
	 */
	public final void initImages() {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		uiImages = new Image[9];
	}

	/**
	 * Converts every invisible sprite placed in a layout into a screen rectangle, so drawing code
	 * can position text and widgets without hard-coding pixel positions.
	 */
	public final void buildSpriteRegions() {
		if (checkKey5 != SplashCanvas.keyTable[5]) {
			return;
		}
		this.spriteRegions = new Hashtable();

		Hashtable localHashtable = new Hashtable();
		for (int j = 0; j < spriteInfo.length; j++) {
			// Rows with a negative image index mark rectangles, not drawable images; they are
			// collected by row index.
			if (spriteInfo[j][0] < 0) {
				localHashtable.put(String.valueOf(j), spriteInfo[j]);
			}
		}
		// With no rectangle rows the cache stays empty, and every getSpriteRegions call returns
		// null.
		if (localHashtable.size() == 0)
			return;
		for (int i = 0; i < spriteLayouts.length; i++)
			for (int k = 0; k < spriteLayouts[i].length; k++)
				for (int m = 0; m < spriteLayouts[i][k].length; m++) {
					Vector localVector = new Vector();

					// n is the number of triples in the layout. A layout shorter than one triple
					// is still probed once.
					int n = spriteLayouts[i][k][m].length / 3;
					if (n == 0) {
						n = 1;
					}
					for (int i1 = 0; i1 < n; i1++) {
						String str = String
								.valueOf(spriteLayouts[i][k][m][(i1 * 3)]);

						// Only rectangle sprites produce entries here; the image sprites of the
						// same layout are drawn by drawSpriteGroup.
						if (localHashtable.containsKey(str)) {
							short[] arrayOfShort = (short[]) localHashtable
									.get(str);

							short s1 = arrayOfShort[0];
							short s2 = arrayOfShort[4];
							short s3 = arrayOfShort[5];
							short s4 = spriteLayouts[i][k][m][(i1 * 3 + 1)];

							short s5 = spriteLayouts[i][k][m][(i1 * 3 + 2)];

							// The offset is measured from the screen centre, and half the size is
							// subtracted to get the top-left corner. Sprite 30 (168x35), placed at
							// (0, -7) in layout 12, gives x = centerX - 84 and y = centerY - 24.
							int i2 = s4 - (s2 >> 1) + GameCanvas.centerX;

							int i3 = s5 - (s3 >> 1) + GameCanvas.centerY;

							int[] arrayOfInt = { s1, i2, i3, s2, s3 };
							localVector.addElement(arrayOfInt);
						}
					}
					// A layout with no rectangle sprites gets no key, so getSpriteRegions returns
					// null for it.
					if (localVector.size() == 0)
						continue;
					int[][] arrayOfInt = new int[localVector.size()][5];
					for (int i2 = 0, i3 = 0; i2 < arrayOfInt.length; i2++, i3++) {
						arrayOfInt[i2] = ((int[]) localVector
								.elementAt(i3));
					}
					// Example key: screen 1, group 3, layout 1 packs to 65536 + 768 + 1, stored as
					// "66305".
					this.spriteRegions.put(
							String.valueOf((i << 16) | (k << 8) | m),
							arrayOfInt);
				}
	}

	public final void initCursors() {
		if (checkKey1 != SplashCanvas.keyTable[1]) {
			return;
		}
		initMenuCursors();
		initShopCursors();
	}

	/**
	 * Returns the cached array itself, not a copy. The equipment and item popups resize rectangles
	 * in place, and those changes persist for later callers.
	 */
	public final int[][] getSpriteRegions(int screen, int group, int layout) {
		if (checkKey5 != SplashCanvas.keyTable[5]) {
			return null;
		}
		return (int[][]) this.spriteRegions.get(String
				.valueOf((screen << 16) | (group << 8) | layout));
	}

	/**
	 * Pagers start empty and are sized later by invoke and refreshScreen. The item and stone lists
	 * show five rows per page, the sell list four.
	 */
	private void initShopCursors() {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return;
		}
		this.pageCursor = new byte[3];
		initCursor(this.pageCursor, 3, 0);

		this.itemListCursor = new byte[5];
		initPager(this.itemListCursor, 0, 5);

		this.skillListCursor = new byte[5];
		initPager(this.skillListCursor, 0, 4);

		this.stoneListCursor = new byte[5];
		initPager(this.stoneListCursor, 0, 5);

		this.forgeStep = new byte[3];
		initCursor(this.forgeStep, 3, 0);
	}

	/**
	 * Attribute and system rows move vertically (orientation 1); the tab strips move horizontally.
	 * The equipment pagers hold 2 rows per page, the item pagers 3 and the task pager 5.
	 */
	private void initMenuCursors() {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return;
		}
		this.menuCursor = new byte[3];
		initCursor(this.menuCursor, 11, 1);

		this.dialogCursor = new byte[3];
		initCursor(this.dialogCursor, 5, 0);

		this.equipCursor = new byte[3];
		initCursor(this.equipCursor, 5, 0);

		this.confirmCursor = new byte[3];
		initCursor(this.confirmCursor, 2, 0);

		this.weaponCursor = new byte[5];
		initPager(this.weaponCursor, 0, 2);

		this.armorCursor = new byte[5];
		initPager(this.armorCursor, 0, 2);

		this.helmetCursor = new byte[5];
		initPager(this.helmetCursor, 0, 2);

		this.ringCursor = new byte[5];
		initPager(this.ringCursor, 0, 2);

		this.jadeCursor = new byte[5];
		initPager(this.jadeCursor, 0, 2);

		this.smithCursor = new byte[3];
		initCursor(this.smithCursor, 2, 0);

		this.shopCursorA = new byte[5];
		initPager(this.shopCursorA, 0, 3);

		this.shopCursorB = new byte[5];
		initPager(this.shopCursorB, 0, 3);

		this.skillCursor = new byte[3];
		initCursor(this.skillCursor, 7, 0);

		this.statCursor = new byte[3];
		initCursor(this.statCursor, slotIndexes.length, 1);

		this.taskCursor = new byte[5];
		initPager(this.taskCursor, 0, 5);

		this.useCursor = new byte[3];
		initCursor(this.useCursor, 2, 0);

		this.mainCursor = new byte[3];
		initCursor(this.mainCursor, 3, 1);

		this.extraCursor = new byte[3];
		initCursor(this.extraCursor, 2, 0);
	}

	/**
	 * Opens a screen. mode 100 is the character menus, with variant choosing the entry point; mode
	 * 101 is the shop, with variant becoming viewMode.
	 */
	public final void invoke(int mode, int variant) {
		if (checkKey4 != SplashCanvas.keyTable[4]) {
			return;
		}
		// screenMode is set before the switch so that refreshScreen at the end rebuilds the rows
		// for the new screen.
		screenMode = (byte) mode;
		switch (mode) {
		case 100:
			this.shortcutFlag = false;
			// Default system-page cursor: starts on the records row, with three rows.
			this.mainCursor[0] = 1;
			this.mainCursor[1] = 3;
			// Variant 0 opens the status page with saving allowed.
			if (variant == 0) {
				this.menuMode = 10;
				this.isSaveMode = true;
			} else if (variant == 1) {
				screenMode = 100;
				this.menuMode = -1;
				this.subMode = 5;
				this.mainCursor[0] = 1;
				this.isSaveMode = false;
			} else if (variant == 2) {
				screenMode = 100;
				this.menuMode = -1;
				this.subMode = 5;
				this.shortcutFlag = true;
				this.mainCursor[0] = 0;
				this.mainCursor[1] = 2;
			}
			break;
		case 101:
			this.subScreen = 10;
			viewMode = (byte) variant;
			// Makes the next save-mode refresh reset the inventory pagers, so a cursor is not left
			// past the end of a list the shop has shortened.
			this.resetPending = true;
			this.pageCursor[0] = 0;
			// The forge tab, and the forge step reset, exist only in the equipment shop.
			if (viewMode == 0) {
				this.pageCursor[1] = 3;
				this.forgeStep[0] = 0;
			} else {
				this.pageCursor[1] = 2;
			}
			// Stock rows are built once per visit; rebuilding them would draw new random elements
			// for the equipment rows.
			buildBagRows();
			initPager(this.itemListCursor, this.shopItemRows.length, 5);
			break;
		}

		refreshScreen();
	}

	/**
	 * Rebuilds the row tables for the current screenMode. updatePager keeps each cursor's position
	 * where the new row count allows and clamps it otherwise.
	 */
	public final void refreshScreen() {
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return;
		}
		switch (screenMode) {
		case 100:
			if (this.isSaveMode) {
				buildMainRows();
				updatePager(this.weaponCursor, this.shopWeapons.length);
				updatePager(this.armorCursor, this.shopArmors.length);
				updatePager(this.helmetCursor, this.shopHelmets.length);
				updatePager(this.ringCursor, this.shopRings.length);
				updatePager(this.jadeCursor, this.shopJades.length);
				updatePager(this.shopCursorA, this.buyWeaponList.length);
				updatePager(this.shopCursorB, this.buyList2.length);
				updatePager(this.taskCursor, this.taskRows.length);
				// Set by invoke on entering the shop. Here the equipment and item pagers restart
				// at row 0 of page 0, and the flag is cleared.
				if (this.resetPending) {
					initPager(this.weaponCursor, this.shopWeapons.length, 2);
					initPager(this.armorCursor, this.shopArmors.length, 2);
					initPager(this.helmetCursor, this.shopHelmets.length, 2);
					initPager(this.ringCursor, this.shopRings.length, 2);
					initPager(this.jadeCursor, this.shopJades.length, 2);
					initPager(this.shopCursorA, this.buyWeaponList.length, 3);
					initPager(this.shopCursorB, this.buyList2.length, 3);
					this.resetPending = false;
				}
			}
			// Save-slot summaries are read in every refresh of this screen, in load mode too.
			this.slotUsed = GameCanvas.getSaveSlotFlags();

			this.saveSummary = new String[2][];

			int i = 0;
			int j = 0;
			int k = 0;

			// Each used slot is read from the start of its byte array: an int, a location byte, 11
			// skipped bytes, then a level int.
			for (int m = 0; m < 2; m++) {
				if (!this.slotUsed[m])
					continue;
				DataInputStream localDataInputStream = null;
				ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
						GameCanvas.saveSlots[m]);

				localDataInputStream = new DataInputStream(
						localByteArrayInputStream);
				try {
					i = localDataInputStream.readInt();

					j = localDataInputStream.readByte();

					localDataInputStream.skip(11L);

					k = localDataInputStream.readInt();
				} catch (Exception localException) {
					localException.printStackTrace();
				}
				// The first int is multiplied by 60 and divided by 1000, then split into hours,
				// minutes and seconds. For example, 61000 gives 3660, shown as 01:01:00.
				int n = i * 60 / 1000;
				int i1 = n / 3600;
				int i2 = n % 3600 / 60;
				int i3 = n % 60;

				this.saveSummary[m] = new String[] {
						GameData.locationNames[j],
						new StringBuffer()
								.append("等级：").append(String.valueOf(k))
								.toString(),
						new StringBuffer()
								.append(GameData.padNumber(i1, 10, 2, '0'))
								.append(":")
								.append(GameData.padNumber(i2, 10, 2, '0'))
								.append(":")
								.append(GameData.padNumber(i3, 10, 2, '0'))
								.toString() };
			}
			break;
		// Shop refresh: sellable rows and stones are rebuilt, and their pagers are clamped to the
		// new counts.
		case 101:
			buildItemRows();
			updatePager(this.itemListCursor, this.shopItemRows.length);
			updatePager(this.skillListCursor, this.bagRows.length);
			updatePager(this.stoneListCursor, this.stoneRows.length);
			break;
		}
	}

	/**
	 * Builds the shop's sell rows (bagRows), the stone rows used by the forge tab, and the money
	 * line.
	 */
	public final void buildItemRows() {
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return;
		}
		Vector localVector1 = new Vector();
		Vector localVector2 = new Vector();

		// The equipment shop sells cards. A card is listed only if none of the five worn-slot ids
		// in stats[22] to stats[26] equals it.
		if (viewMode == 0) {
			Enumeration localEnumeration = this.player.cardsById.keys();
			while (localEnumeration.hasMoreElements()) {
				String str = (String) localEnumeration.nextElement();

				Stage localStage = (Stage) this.player.cardsById.get(str);

				// cardsById keys are decimal card ids, parsed here for comparison and kept as the
				// row's leading id.
				int i = Integer.parseInt(str);
				if ((i != this.player.stats[22])
						&& (i != this.player.stats[23])
						&& (i != this.player.stats[24])
						&& (i != this.player.stats[25])
						&& (i != this.player.stats[26])) {
					Vector localVector3 = new Vector();

					localVector3.addElement(new StringBuffer().append(str)
							.append(" ").append(localStage.getLabel())
							.toString());

					localVector3.addElement(localStage.getTitle());

					// The price shown is half of getItemPrice for the card's stageIndex, the same
					// amount sellItem credits with >> 1. For example, 300 gives 150.
					localVector3.addElement(new StringBuffer().append(" ")
							.append(String.valueOf(GameData.getItemPrice(
									localStage.stageIndex) / 2)).toString());

					// Each card is unique, so its count column is always " 1".
					localVector3.addElement(" 1");

					localVector1.addElement(localVector3);
				}
			}
		} else {
			// The consumable shop lists only consumables with stock; both the price and the stock
			// are shown.
			for (int k = 0; k < GameData.itemStock.length; k++) {
				if (GameData.getStock(k) > 0) {
					Vector localVector3 = new Vector();

					localVector3.addElement(new StringBuffer()
							.append(String.valueOf(k)).append(" ")
							.append(GameData.getPotionName(k)).toString());

					localVector3.addElement(GameData.getPotionDesc(k));

					localVector3.addElement(new StringBuffer().append(" ")
							.append(String.valueOf(GameData.getItemCapacity(k) / 2)).toString());

					localVector3.addElement(new StringBuffer().append(" ")
							.append(GameData.getStock(k)).toString());

					localVector1.addElement(localVector3);
				}
			}

		}

		// Every stone record is listed. Record layout: [0] ore type, [1] value, [2] onward
		// potential indices; the label shows the ore name plus the first potential and the value
		// in parentheses.
		Enumeration localEnumeration = this.player.recordsById.keys();
		while (localEnumeration.hasMoreElements()) {
			String str = (String) localEnumeration.nextElement();

			int[] arrayOfInt = (int[]) this.player.recordsById.get(str);

			Vector localVector3 = new Vector();

			localVector3.addElement(new StringBuffer().append(str)
					.append(" ")
					.append(GameData.oreNames[arrayOfInt[0] << 1])
					.append("(")
					.append(GameData.potentialNames[arrayOfInt[2]])
					.append(arrayOfInt[1])
					.append(")")
					.toString());

			// oreNames holds pairs: the even index is the name and the odd index the description.
			localVector3.addElement(GameData.oreNames[(arrayOfInt[0] << 1) + 1]);

			localVector3.addElement(" ");

			localVector2.addElement(localVector3);
		}

		// drawListRows style 3 renders these four columns as name, count, then price.
		this.bagRows = toStringTable(localVector1);

		this.stoneRows = toStringTable(localVector2);

		// The label's first three characters are dropped, leaving the bracketed unit. Money 1200
		// shows as "1200(文)".
		this.goldText = new StringBuffer().append(this.player.stats[12])
				.append("金钱：(文)".substring(3)).toString();
	}

	/**
	 * Builds the goods for sale into shopItemRows, in the equipment shop or the consumable shop
	 * depending on viewMode.
	 */
	private void buildBagRows() {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		Vector localVector1 = new Vector();
		if (viewMode == 0) {
			for (int i = 0; i < GameData.battleSetups.length; i++) {
				// Every fifth battle setup (indices 4, 9, 14, …) is excluded; initTreasure lists
				// exactly those as gold items.
				if (i % 5 == 4)
					continue;
				Vector localVector2 = new Vector();

				// A random element name, one of five, is appended to the item name when the rows
				// are built. purchaseItem recovers it later from the last three characters of this
				// column.
				localVector2.addElement(new StringBuffer()
						.append(String.valueOf(i))
						.append(" ")
						.append(GameData.getItemName(i))
						.append(GameData
								.getElementName(Math
										.abs(BattleUnit.random
												.nextInt()) % 5)).toString());

				localVector2.addElement(GameData.getItemDesc(i));

				localVector2.addElement(new StringBuffer().append(" ")
						.append(String.valueOf(GameData.getItemPrice(i))).toString());

				localVector1.addElement(localVector2);
			}
		} else {
			for (int j = 0; j < GameData.itemStock.length; j++) {
				Vector localVector2 = new Vector();

				localVector2.addElement(new StringBuffer()
						.append(String.valueOf(j)).append(" ")
						.append(GameData.getPotionName(j)).toString());

				localVector2.addElement(GameData.getPotionDesc(j));

				localVector2.addElement(new StringBuffer().append(" ")
						.append(String.valueOf(GameData.getItemCapacity(j)))
						.toString());

				localVector1.addElement(localVector2);
			}

		}

		// Rows are {"id name+element", description, " price"}; drawListRows style 0 shows the name
		// and the price.
		this.shopItemRows = toStringTable(localVector1);
	}

	/**
	 * Builds everything the character menus show: the status rows, the attribute rows, one line
	 * per equipped slot, the per-slot equipment lists, consumables, stones and tasks.
	 */
	private void buildMainRows() {
		if (checkKey5 != SplashCanvas.keyTable[5]) {
			return;
		}
		Vector localVector1 = new Vector();
		Vector localVector2 = new Vector();
		Vector localVector3 = new Vector();
		Vector localVector4 = new Vector();
		Vector localVector5 = new Vector();
		Vector localVector6 = new Vector();
		Vector localVector7 = new Vector();

		// The title field is statLabels[1] (等级) followed by stats[2]. Every row keeps a space
		// between label and value, because drawValueField splits on it.
		this.titleText = new StringBuffer().append(statLabels[1])
				.append(this.player.stats[2]).toString();

		this.mainMenuItems = new String[6];
		// Rows 0-2 show current/maximum pairs: stats[11]/stats[21], stats[5]/stats[7] and
		// stats[6]/stats[8]. The drawSplitRows column logic leaves tokens that contain a slash
		// unpadded.
		this.mainMenuItems[0] = new StringBuffer()
				.append(statLabels[2]).append(this.player.stats[11]).append("/")
				.append(this.player.stats[21]).toString();

		this.mainMenuItems[1] = new StringBuffer()
				.append(statLabels[3])
				.append(this.player.stats[5]).append("/")
				.append(this.player.stats[7]).toString();

		this.mainMenuItems[2] = new StringBuffer()
				.append(statLabels[4])
				.append(this.player.stats[6]).append("/")
				.append(this.player.stats[8]).toString();

		this.mainMenuItems[3] = new StringBuffer().append(statLabels[5])
				.append(this.player.stats[9]).toString();

		this.mainMenuItems[4] = new StringBuffer().append(statLabels[13])
				.append(this.player.stats[10]).toString();

		this.mainMenuItems[5] = new StringBuffer().append(statLabels[7])
				.append(this.player.stats[12]).toString();

		// These five rows line up with menuCursor 0-4. Confirming rows 0-3 in handleNavKey raises
		// stats 17-20; row 4 shows the stats[15] pool that those raises spend.
		localVector1.addElement(new StringBuffer().append(statLabels[8])
				.append(this.player.stats[17]).toString());

		localVector1.addElement(new StringBuffer().append(statLabels[9])
				.append(this.player.stats[18]).toString());

		localVector1.addElement(new StringBuffer().append(statLabels[10])
				.append(this.player.stats[19]).toString());

		localVector1.addElement(new StringBuffer().append(statLabels[11])
				.append(this.player.stats[20]).toString());

		localVector1.addElement(new StringBuffer().append(statLabels[12])
				.append(this.player.stats[15]).toString());

		// toStringArray does not clear its input, so the vector is emptied here before it is
		// reused for the type-0 equipment list.
		this.menuOptions = toStringArray(localVector1);
		localVector1.removeAllElements();

		// Each worn-slot line shows a blank when no card is found for the slot's id.
		Stage localStage = this.player.getCard(this.player.stats[22]);

		this.weaponLine = new StringBuffer().append(slotNames[0]).append("：")
				.append(localStage != null ? localStage.getLabel() : " ")
				.toString();

		localStage = this.player.getCard(this.player.stats[23]);

		this.armorLine = new StringBuffer().append(slotNames[1]).append("：")
				.append(localStage != null ? localStage.getLabel() : " ")
				.toString();

		localStage = this.player.getCard(this.player.stats[24]);

		this.helmetLine = new StringBuffer().append(slotNames[2]).append("：")
				.append(localStage != null ? localStage.getLabel() : " ")
				.toString();

		localStage = this.player.getCard(this.player.stats[25]);

		this.ringLine = new StringBuffer().append(slotNames[3]).append("：")
				.append(localStage != null ? localStage.getLabel() : " ")
				.toString();

		localStage = this.player.getCard(this.player.stats[26]);

		this.jadeLine = new StringBuffer().append(slotNames[4]).append("：")
				.append(localStage != null ? localStage.getLabel() : " ")
				.toString();

		Enumeration localEnumeration = this.player.cardsById.keys();
		while (localEnumeration.hasMoreElements()) {
			String str = (String) localEnumeration.nextElement();

			localStage = (Stage) this.player.cardsById.get(str);

			int i = Integer.parseInt(str);

			Vector localVector8 = new Vector();
			// Worn cards get the 已用 suffix. The discard path refuses them by comparing ids again,
			// not by reading this text.
			if ((i == this.player.stats[22]) || (i == this.player.stats[23])
					|| (i == this.player.stats[24]) || (i == this.player.stats[25])
					|| (i == this.player.stats[26])) {
				localVector8.addElement(new StringBuffer().append(str)
						.append(" ").append(localStage.getLabel())
						.append("已用").toString());
			} else {
				localVector8.addElement(new StringBuffer().append(str)
						.append(" ").append(localStage.getLabel())
						.toString());
			}

			localVector8.addElement(localStage.getTitle());

			// matchesType is tried in type order 0 to 4 and the first match picks the list. A card
			// matching none of the types appears in no list.
			if (localStage.matchesType((byte) 0)) {
				localVector1.addElement(localVector8);
			} else if (localStage.matchesType((byte) 1)) {
				localVector2.addElement(localVector8);
			} else if (localStage.matchesType((byte) 2)) {
				localVector3.addElement(localVector8);
			} else if (localStage.matchesType((byte) 3)) {
				localVector6.addElement(localVector8);
			} else if (localStage.matchesType((byte) 4)) {
				localVector7.addElement(localVector8);
			}
		}

		// Consumables in stock feed the items page, with the stock count as the third column.
		for (int j = 0; j < GameData.itemStock.length; j++) {
			if (GameData.getStock(j) > 0) {
				Vector localVector8 = new Vector();

				localVector8.addElement(new StringBuffer().append(String.valueOf(j))
						.append(" ").append(GameData.getPotionName(j)).toString());

				localVector8.addElement(GameData.getPotionDesc(j));

				localVector8.addElement(new StringBuffer().append(" ")
						.append(GameData.getStock(j)).toString());

				localVector4.addElement(localVector8);
			}
		}

		// Stone records feed the stone tab of the items page; only the ore name and the
		// description are shown.
		localEnumeration = this.player.recordsById.keys();
		while (localEnumeration.hasMoreElements()) {
			String str = (String) localEnumeration.nextElement();

			int[] arrayOfInt = (int[]) this.player.recordsById
					.get(str);

			Vector localVector9 = new Vector();

			localVector9.addElement(new StringBuffer().append(str)
					.append(" ")
					.append(GameData.oreNames[(arrayOfInt[0] << 1)])
					.toString());

			localVector9.addElement(GameData.oreNames[(arrayOfInt[0] << 1) + 1]);

			localVector5.addElement(localVector9);
		}

		// toStringTable empties each vector as it converts it.
		this.shopWeapons = toStringTable(localVector1);
		this.shopArmors = toStringTable(localVector2);
		this.shopHelmets = toStringTable(localVector3);
		this.shopRings = toStringTable(localVector6);
		this.shopJades = toStringTable(localVector7);
		this.buyWeaponList = toStringTable(localVector4);
		this.buyList2 = toStringTable(localVector5);

		Vector localVector10 = new Vector();

		// pendingEvents holds task ids as strings. A rewarded task shows (完成); any other task
		// shows getTaskStatus.
		for (int k = 0; k < this.player.pendingEvents.size(); k++) {
			int m = Integer.parseInt((String) this.player.pendingEvents
					.elementAt(k));

			Vector localVector11 = new Vector();

			localVector11.addElement(new StringBuffer().append(String.valueOf(m))
					.append(" ").append(GameData.getQuestName(m))
					.append(GameData.isQuestRewarded(m) ? "(完成)" : getTaskStatus(m)).toString());

			localVector11.addElement(GameData.getQuestDesc(m));

			localVector10.addElement(localVector11);
		}

		this.taskRows = toStringTable(localVector10);
	}

	/**
	 * Only task 1 carries a progress suffix, " loadState/3"; for example, loadState 2 gives "
	 * 2/3". Every other task returns an empty string.
	 */
	private String getTaskStatus(int task) {
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return null;
		}
		if (task == 1) {
			return new StringBuffer().append(" ").append(GameData.loadState)
					.append("/3").toString();
		}
		return "";
	}

	/**
	 * Has an effect only on the character-menu screen; the shop has no sub-pages.
	 */
	public final void setSubMode(byte mode) {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		switch (screenMode) {
		case 100:
			this.subMode = mode;
			break;
		}
	}

	/**
	 * Routes a key to the handler of the current screen and passes its result back. An unknown
	 * screenMode yields 0.
	 */
	public final int handleKey(int key) {
		if (checkKey5 != SplashCanvas.keyTable[5]) {
			return 0;
		}
		int i = 0;
		switch (screenMode) {
		case 100:
			i = handleNavKey(key);
			break;
		case 101:
			i = handleShopKey(key);
			break;
		}
		return i;
	}

	/**
	 * Confirming attribute row 0 adds one to stats[17] and one to stats[9].
	 */
	private void bumpKillCounters() {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		this.player.stats[17] += 1;

		this.player.stats[9] += 1;
	}

	/**
	 * Adds one to stats[18], then adds stats[18] / 20 to stats[28]. Reaching 40 adds 2; values
	 * under 20 add nothing.
	 */
	private void bumpTaskA() {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		this.player.stats[18] += 1;

		this.player.stats[28] += this.player.stats[18] / 20;
	}

	/**
	 * Adds one to stats[20] and raises stats[7] by 8; clampStats runs after the maximum changes.
	 */
	private void bumpTaskB() {
		if (checkKey1 != SplashCanvas.keyTable[1]) {
			return;
		}
		this.player.stats[20] += 1;

		this.player.stats[7] += 8;
		this.player.clampStats();
	}

	/**
	 * Adds one to stats[19] and raises stats[8] by 4, then calls clampStats.
	 */
	private void bumpTaskC() {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		this.player.stats[19] += 1;

		this.player.stats[8] += 4;
		this.player.clampStats();
	}

	/**
	 * Passes the skill id (position plus 2) to Player.upgradeSkill.
	 */
	private void applyItemEffect(int slot) {
		if (checkKey6 != SplashCanvas.keyTable[6]) {
			return;
		}
		this.player.upgradeSkill(slot);
	}

	/**
	 * Character-menu keys. Returns 0 normally, 1 when backing out of the status page, 2 to leave
	 * the menus (exit confirmed, or back after a direct open), and 3 after a load.
	 */
	public final int handleNavKey(int key) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return 0;
		}
		if (this.menuMode == 10) {
			int i = moveCursor(this.menuCursor, key);

			// menuCursor is vertical, so left and right (3 and 4) do not move it. Instead they
			// jump between the button columns: 6 goes to 9, and 9 back to 6.
			if ((key == 3) || (key == 4)) {
				if ((this.menuCursor[0] >= 5) && (this.menuCursor[0] <= 7)) {
					this.menuCursor[0] += 3;
				} else if ((this.menuCursor[0] >= 8)
						&& (this.menuCursor[0] <= 10)) {
					this.menuCursor[0] -= 3;
				}
			}
			if (i == -1) {
				// Only rows 0-3 raise a stat, and only while the stats[15] pool is positive; each
				// raise costs one point.
				if ((this.player.stats[15] > 0) && (this.menuCursor[0] <= 3)) {
					switch (this.menuCursor[0]) {
					case 0:
						bumpKillCounters();

						break;
					case 1:
						bumpTaskA();

						break;
					case 2:
						bumpTaskC();

						break;
					case 3:
						bumpTaskB();

						break;
					}
					this.player.stats[15] -= 1;
					refreshScreen();
				}

				// Button entries 5-10 open pages 0-5.
				if (this.menuCursor[0] >= 5) {
					this.menuMode = -1;

					setSubMode((byte) (this.menuCursor[0] - 5));
				}
			} else if (i == -2) {
				return 1;
			}
		} else {
			// Notices and confirmations are checked before list navigation, so while one is open
			// it takes every key. Notices close on any key except -128.
			switch (this.subMode) {
			case 0: {
				int j;
				if (this.discardBlocked) {
					if (key != -128) {
						this.discardBlocked = false;
					}

				} else if (this.noEquipNotice) {
					if (key != -128) {
						this.noEquipNotice = false;
					}

				} else if (this.unequipConfirm) {
					// Keys 5, 6 and 53 confirm throughout this class, and 7 cancels.
					if ((key == 6) || (key == 53) || (key == 5)) {
						switch (this.equipCursor[0]) {
						case 0:
							// Passing false removes the card in the slot under the tab cursor.
							// refreshScreen then rebuilds the equipped lines and lists.
							this.player.setEquipped(this.player.stats[22], false, 0);
							refreshScreen();

							break;
						case 1:
							this.player.setEquipped(this.player.stats[23], false, 0);
							refreshScreen();

							break;
						case 2:
							this.player.setEquipped(this.player.stats[24], false, 0);
							refreshScreen();

							break;
						case 3:
							this.player.setEquipped(this.player.stats[25], false, 0);
							refreshScreen();

							break;
						case 4:
							this.player.setEquipped(this.player.stats[26], false, 0);
							refreshScreen();
							break;
						}

						this.unequipConfirm = false;
					} else if (key == 7) {
						this.unequipConfirm = false;
					}

				} else if (this.levelTooLow) {
					if (key != -128) {
						this.levelTooLow = false;
					}

				} else if (this.discardConfirm) {
					if ((key == 5) || (key == 6) || (key == 53)) {
						// The id is read again from the highlighted row of the current tab.
						// pageStart is page × rows per page + row, so page 1, row 1 with two rows
						// per page is row 3.
						j = 0;
						switch (this.equipCursor[0]) {
						case 0:
							j = parseLeadingInt(this.shopWeapons[pageStart(this.weaponCursor)][0]);
							break;
						case 1:
							j = parseLeadingInt(this.shopArmors[pageStart(this.armorCursor)][0]);
							break;
						case 2:
							j = parseLeadingInt(this.shopHelmets[pageStart(this.helmetCursor)][0]);
							break;
						case 3:
							j = parseLeadingInt(this.shopRings[pageStart(this.ringCursor)][0]);
							break;
						case 4:
							j = parseLeadingInt(this.shopJades[pageStart(this.jadeCursor)][0]);
							break;
						}

						// A card that is still worn is refused, and the notice explains why
						// instead of removing it.
						if ((j != this.player.stats[22])
								&& (j != this.player.stats[23])
								&& (j != this.player.stats[24])
								&& (j != this.player.stats[25])
								&& (j != this.player.stats[26])) {
							this.player.cardsById
									.remove(String.valueOf(j));

							refreshScreen();
						} else {
							this.discardBlocked = true;
						}

						this.discardConfirm = false;
					} else if (key == 7) {
						this.discardConfirm = false;
					}

				} else if (this.waitingInput) {
					int k;
					// Popup choice 0 equips and choice 1 moves on to the discard confirmation.
					if ((k = moveCursor(this.confirmCursor, key)) == -1) {
						if (this.confirmCursor[0] == 0) {
							j = 0;
							switch (this.equipCursor[0]) {
							case 0:
								j = parseLeadingInt(this.shopWeapons[pageStart(this.weaponCursor)][0]);
								break;
							case 1:
								j = parseLeadingInt(this.shopArmors[pageStart(this.armorCursor)][0]);
								break;
							case 2:
								j = parseLeadingInt(this.shopHelmets[pageStart(this.helmetCursor)][0]);
								break;
							case 3:
								j = parseLeadingInt(this.shopRings[pageStart(this.ringCursor)][0]);
								break;
							case 4:
								j = parseLeadingInt(this.shopJades[pageStart(this.jadeCursor)][0]);
								break;
							}

							// A card whose isReachable check fails for the level in stats[2]
							// raises the level notice instead of being equipped.
							if (!this.player.getCard(j)
									.isReachable(this.player.stats[2])) {
								this.levelTooLow = true;
								this.waitingInput = false;
								// Leaves case 0 of the page switch; waitingInput is cleared just
								// above.
								break;
							}
							equipTo(this.player, j);
						} else {
							this.discardConfirm = true;
						}

						this.waitingInput = false;
					} else if (k == -2) {
						this.waitingInput = false;
					}
				} else {
					// The tab cursor handles left and right while the slot pager handles up and
					// down, so the same key reaches both without conflict.
					moveCursor(this.equipCursor, key);
					// Key 35 offers to unequip whatever is worn in the current tab's slot.
					if (key == 35) {
						j = 0;
						switch (this.equipCursor[0]) {
						case 0:
							j = this.player.stats[22];

							break;
						case 1:
							j = this.player.stats[23];

							break;
						case 2:
							j = this.player.stats[24];

							break;
						case 3:
							j = this.player.stats[25];

							break;
						case 4:
							j = this.player.stats[26];
							break;
						}

						// A slot id of -1 means nothing is worn there.
						if (j != -1)
							this.unequipConfirm = true;
						else
							this.noEquipNotice = true;
					} else {
						int k;
						switch (this.equipCursor[0]) {
						case 0:
							// The popup opens only when the list has at least one page.
							if (((k = movePager(this.weaponCursor, key)) == -1)
									&& (this.weaponCursor[2] > 0))
								this.waitingInput = true;
							else if (k == -2)
								this.menuMode = 10;
							break;
						case 1:
							if (((k = movePager(this.armorCursor, key)) == -1)
									&& (this.armorCursor[2] > 0))
								this.waitingInput = true;
							else if (k == -2)
								this.menuMode = 10;
							break;
						case 2:
							if (((k = movePager(this.helmetCursor, key)) == -1)
									&& (this.helmetCursor[2] > 0))
								this.waitingInput = true;
							else if (k == -2)
								this.menuMode = 10;
							break;
						case 3:
						// Rings and jades share one branch, and the tab index picks the pager and
						// its row count.
						case 4:
							if (this.equipCursor[0] == 3)
								k = movePager(this.ringCursor, key);
							else
								k = movePager(this.jadeCursor, key);
							if ((k == -1)
									&& (((this.ringCursor[2] > 0) && (this.equipCursor[0] == 3)) || ((this.jadeCursor[2] > 0) && (this.equipCursor[0] == 4))))
								this.waitingInput = true;
							else if (k == -2) {
								this.menuMode = 10;
							}
							break;
						}
					}
				}
				break;
			}
			case 1: {
				int m;
				if (this.pickPending) {
					if ((key == 5) || (key == 6) || (key == 53)) {
						m = parseLeadingInt(this.buyWeaponList[pageStart(this.shopCursorA)][0]);
						// stageStates 0 and 1 are the item shortcut slots; they store the
						// consumable id.
						GameData.stageStates[this.dialogCursor[0]] = m;

						this.pickPending = false;
						this.selecting = false;
					} else if (key == 7) {
						this.pickPending = false;
					}
				} else if (this.selecting) {
					m = moveCursor(this.dialogCursor, key);
					// The picker is limited to slots 0 and 1; any index past 1, including the wrap
					// from 0 to 4, snaps back to 0.
					if (this.dialogCursor[0] > 1)
						this.dialogCursor[0] = 0;
					if (m == -1) {
						this.pickPending = true;
					} else if (m == -2)
						this.selecting = false;
				} else if (this.waitingInput) {
					m = moveCursor(this.confirmCursor, key);
					// Only the consumables tab acts on the popup choice. On the stone tab the
					// popup is informational and only the back key closes it.
					if ((this.smithCursor[0] == 0) && (m == -1)) {
						if (this.confirmCursor[0] == 0) {
							// Choice 0 consumes the highlighted consumable through applyTo.
							if (this.buyWeaponList.length != 0) {
								int n = parseLeadingInt(this.buyWeaponList[pageStart(this.shopCursorA)][0]);
								applyTo(this.player, n);
							}
						} else {
							// Choice 1 opens the shortcut picker at slot 0.
							this.selecting = true;
							this.dialogCursor[0] = 0;
						}

						this.waitingInput = false;
					} else if (m == -2) {
						this.waitingInput = false;
					}
				} else {
					moveCursor(this.smithCursor, key);
					switch (this.smithCursor[0]) {
					case 0:
						if (((m = movePager(this.shopCursorA, key)) == -1)
								&& (this.shopCursorA[2] > 0))
							this.waitingInput = true;
						else if (m == -2)
							this.menuMode = 10;
						break;
					case 1:
						if (((m = movePager(this.shopCursorB, key)) == -1)
								&& (this.shopCursorB[2] > 0))
							this.waitingInput = true;
						else if (m == -2)
							this.menuMode = 10;
						break;
					}
				}
				break;
			}
			case 2: {
				int j;
				if (this.skillBlocked) {
					if (key != -128)
						this.skillBlocked = false;
				} else if (this.pickPending) {
					if ((key == 5) || (key == 6) || (key == 53)) {
						// Picker positions 3 and up write to stageStates[position - 1] and store
						// the skill id. For example, skill position 1 placed at position 3 sets
						// stageStates[2] = 3.
						GameData.stageStates[(this.dialogCursor[0] - 1)] = this.skillCursor[0] + 2;

						this.pickPending = false;
						this.selecting = false;
					} else if (key == 7) {
						this.pickPending = false;
					}
				} else if (this.selecting) {
					j = moveCursor(this.dialogCursor, key);
					// Skill shortcuts use positions 3 and up, and wrapping below 3 snaps back to
					// 3.
					if (this.dialogCursor[0] < 3)
						this.dialogCursor[0] = 3;
					if (j == -1) {
						// Skills at position 3 or above (ids 5 and up) cannot be put on a
						// shortcut, and the notice says so.
						if (this.skillCursor[0] >= 3)
							this.skillBlocked = true;
						else
							this.pickPending = true;
					} else if (j == -2)
						this.selecting = false;
				} else {
					j = moveCursor(this.skillCursor, key);
					if ((key == 1) || (key == 2)) {
						this.toggled = (!this.toggled);
					}
					if (j == -1) {
						if (this.toggled) {
							this.selecting = true;
							this.dialogCursor[0] = 3;
						} else if (this.player.stats[16] > 0) {
							applyItemEffect(this.skillCursor[0] + 2);

							this.player.stats[16] -= 1;

							refreshScreen();
						}
					} else if (j == -2)
						this.menuMode = 10;
				}
				break;
			}
			case 3:
				if (moveCursor(this.statCursor, key) == -2) {
					this.menuMode = 10;
				}
				break;
			case 4: {
				int j;
				if (this.taskDetailShown) {
					if (key != -128)
						this.taskDetailShown = false;
				} else if (((j = movePager(this.taskCursor, key)) == -1)
						&& (this.taskCursor[2] > 0))
					this.taskDetailShown = true;
				else if (j == -2)
					this.menuMode = 10;
				break;
			}
			case 5: {
				// While the external dialog is open, every key goes to it. Its -1 result opens the
				// save prompt and its -2 result closes it.
				if (this.waitingTask) {
					int j;
					if ((j = GameCanvas.activeScreen.handleKey(key)) == -1) {
						this.waitingTask = false;
						this.saveFull = true;
					} else if (j == -2) {
						this.waitingTask = false;
						this.menuMode = -1;
					}
					return 0;
				}
				if (this.exitConfirm) {
					// Confirming exit returns 2 and leaves the menus to the caller.
					if ((key == 6) || (key == 53) || (key == 5)) {
						this.exitConfirm = false;
						return 2;
					}
					if (key == 7) {
						this.exitConfirm = false;
					}
					break;
				}
				if ((key == 1) || (key == 2)) {
					this.keyHandled = true;
				} else {
					this.keyHandled = false;
				}

				// In save mode the sound row cannot be reached by moving: stepping up from 1 lands
				// on 2, and wrapping down from 2 lands on 1.
				if (((key != 3) || (key != 4)) && this.isSaveMode) {
					byte previous = this.mainCursor[0];
					int j = moveCursor(this.mainCursor, key);
					if (this.mainCursor[0] == 0) {
						if (previous == 1) {
							this.mainCursor[0] = 2;
						} else if (previous == 2) {
							this.mainCursor[0] = 1;
						}
					}
					if (j == -1) {
						// Confirming on row 2 asks before exiting.
						if (this.mainCursor[0] == 2) {
							this.exitConfirm = true;
						}
					} else if (j == -2) {
						if (this.shortcutFlag) {
							this.shortcutFlag = false;
							return 2;
						}

						this.menuMode = 10;
					}
				}

				// Row 0 toggles sound and row 1 passes the key to handleUseKey; row 2 has no
				// control of its own.
				if ((this.mainCursor[0] != 2) && ((key != 1) || (key != 2))) {
					int k = 0;
					if (this.keyHandled) {
						this.keyHandled = false;
						break;
					}
					switch (this.mainCursor[0]) {
					case 0:
						if ((k = moveCursor(this.extraCursor, key)) == -1)
							Midlet.screen.toggleSound();
						break;
					case 1:
						return handleUseKey(key);
					}

					if (k == -2) {
						if (this.shortcutFlag) {
							this.shortcutFlag = false;
							return 2;
						}

						this.menuMode = 10;
					}
				}
				break;
			}
			}
		}

		return 0;
	}

	/**
	 * Save and load slots. Returns 3 right after a load, 2 when backing out in load-only mode, and
	 * 0 otherwise.
	 */
	private int handleUseKey(int key) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return 0;
		}
		int j;
		if (this.saveFull) {
			if ((key == 6) || (key == 53) || (key == 5)) {
				// GameCanvas.chapter is the count the save prompt shows, and each save lowers it
				// by one.
				GameCanvas.chapter -= 1;

				this.saveFull = false;
				// savingNotice is true only for the duration of the synchronous saveGame call.
				this.savingNotice = true;
				Midlet.screen.saveGame(this.useCursor[0] + 1);

				refreshScreen();
				this.savingNotice = false;
			} else if (key == 7) {
				this.saveFull = false;
				this.menuMode = -1;
			}

			return 0;
		}

		if (this.readPending) {
			if ((key == 6) || (key == 53) || (key == 5)) {
				this.readPending = false;
				this.savedNotice = true;
				// The slot number is the cursor index plus 1. savedNotice brackets the load the
				// same way savingNotice brackets a save.
				Midlet.screen.loadGame(this.useCursor[0] + 1);

				this.savedNotice = false;
				return 3;
			}
			if (key == 7) {
				this.readPending = false;
			}

			return 0;
		}

		// The empty-slot notice closes on any key, and that key is not used for anything else.
		if (this.noRecord) {
			this.noRecord = false;
			return 0;
		}

		if ((j = moveCursor(this.useCursor, key)) == -1) {
			if (this.isSaveMode) {
				// With saves remaining, the save prompt opens directly. Otherwise a Dialog is
				// created if needed and shown, and handleNavKey forwards keys to it until it
				// finishes.
				if (GameCanvas.chapter > 0) {
					this.saveFull = true;
				} else {
					if (GameCanvas.activeScreen == null) {
						GameCanvas.activeScreen = new Dialog(Midlet.screen);
					}

					GameCanvas.activeScreen.show((byte) 1);
					this.waitingTask = true;
				}
			} else if (!this.slotUsed[this.useCursor[0]])
				this.noRecord = true;
			else
				this.readPending = true;
		} else if (j == -2) {
			if (!this.isSaveMode) {
				return 2;
			}
			this.menuMode = 10;
		}

		return 0;
	}

	/**
	 * Shop keys. Returns 1 to leave the shop (back on any tab) and 0 otherwise.
	 */
	public final int handleShopKey(int key) {
		if (checkKey4 != SplashCanvas.keyTable[4]) {
			return 0;
		}
		int i = 0;
		if (this.subScreen == 10) {
			int j;
			if (this.forgeSuccess || this.forgeFail) {
				if (key != -128) {
					this.forgeSuccess = false;

					this.forgeFail = false;
				}

			} else if (((key != 3) && (key != 4)) || (this.noMoney)
					|| (this.buyConfirm) || (this.sellConfirm) || (!this.listActive)) {
				switch (this.pageCursor[0]) {
				case 0:
					if (this.noMoney) {
						if (key != -128)
							this.noMoney = false;
						break;
					}
					if (this.buyConfirm) {
						if ((key == 6) || (key == 5)
								|| (key == 53)) {
							if (this.shopItemRows.length > 0) {
								// In the equipment shop the last three characters of the row's
								// first column carry the element chosen by buildBagRows, and
								// purchaseItem looks them up.
								purchaseItem(parseLeadingInt(this.shopItemRows[pageStart(this.itemListCursor)][0]), viewMode == 0 ? this.shopItemRows[pageStart(this.itemListCursor)][0]
										.substring(this.shopItemRows[pageStart(this.itemListCursor)][0]
												.length() - 3) : null);
							}

							this.buyConfirm = false;
						} else if (key == 7) {
							this.buyConfirm = false;
						}

					} else if ((j = movePager(this.itemListCursor, key)) == -1) {
						if (this.shopItemRows.length > 0) {
							int k = parseLeadingInt(this.shopItemRows[pageStart(this.itemListCursor)][0]);
							// The price check matches what purchaseItem charges: getItemPrice in
							// the equipment shop, getItemCapacity in the consumable shop.
							if (((viewMode == 0) && (this.player.stats[12] >= GameData
									.getItemPrice(k)))
									|| ((viewMode == 1) && (this.player.stats[12] >= GameData
											.getItemCapacity(k)))) {
								this.buyConfirm = true;
							} else {
								this.noMoney = true;
							}
						}
					} else if (j == -2)
						i = 1;
					break;
				case 1:
					if (this.sellConfirm) {
						if (((key == 6) || (key == 5) || (key == 53))
								&& (this.bagRows.length > 0)) {
							sellItem(parseLeadingInt(this.bagRows[pageStart(this.skillListCursor)][0]));

							this.sellConfirm = false;
						} else if (key == 7) {
							this.sellConfirm = false;
						}
					} else if ((j = movePager(this.skillListCursor, key)) == -1) {
						if (this.bagRows.length > 0)
							this.sellConfirm = true;
					} else if (j == -2)
						i = 1;
					break;
				case 2:
					// Forge keys are ignored while the animation runs; forgeResult ends the
					// animation.
					if (this.forgeTimer > 0)
						break;
					if ((!this.forgeSuccess) && (!this.forgeFail)
							&& (!this.noStoneNotice) && (!this.noYunQiangNotice)) {
						if (!this.listActive) {
							j = moveCursor(this.forgeStep, key);
							if (this.forgeStep[0] == 1) {
								// Up and down change the offer by 1000, clamped to 0 and to the
								// money held. With 2500, three presses up give 1000, 2000, then
								// 2500.
								if (key == 1) {
									this.forgeSlots[1] += 1000;
									if (this.forgeSlots[1] > this.player.stats[12]) {
										this.forgeSlots[1] = this.player.stats[12];
									}
								} else if (key == 2) {
									this.forgeSlots[1] -= 1000;
									if (this.forgeSlots[1] < 0) {
										this.forgeSlots[1] = 0;
									}
								}
								// The money line shows what would be left after the offer; the
								// offer is charged only if the forge succeeds.
								this.goldText = new StringBuffer()
										.append(this.player.stats[12]
												- this.forgeSlots[1])
										.append("金钱：(文)".substring(3))
										.toString();
								int k = 0;
								// k ends as the largest m with m × m not above the offer. The rate
								// is k / 2, capped at 100. An offer of 10000 gives k = 100 and
								// 50%; 1000 gives k = 31 and 15%; an offer below 2 leaves the rate
								// at 0.
								for (int m = 0; m < this.forgeSlots[1] / 2; m++) {
									if (m * m > this.forgeSlots[1]) {
										k = m - 1;
										break;
									}
								}
								this.successRatePct = (k / 2);
								if (this.successRatePct > 100) {
									this.successRatePct = 100;
								}
							}
							if (j == -1) {
								if (this.forgeSelecting) {
									// Confirming again after picking a stone stores its record id
									// and moves focus to the gold slot. Picking from the equipment
									// list stores the card id once focus is on slot 2.
									if (this.forgeStage) {
										if (this.forgeStep[0] == 0) {
											this.forgeSelecting = false;
											this.forgeSlots[0] = parseLeadingInt(this.stoneRows[pageStart(this.stoneListCursor)][0]);
											this.forgeStep[0] += 1;
										} else {
											this.forgeStep[0] = 0;
										}
									} else if (!this.forgeStage) {
										if (this.forgeStep[0] == 2) {
											this.forgeSelecting = false;
											this.forgeSlots[2] = parseLeadingInt(this.bagRows[pageStart(this.skillListCursor)][0]);
										} else {
											this.forgeStep[0] = 2;
										}
									}
								} else if (this.forgeStep[0] == this.forgeStep[1] - 1) {
									// Forging needs a stone; a missing stone raises a notice and
									// returns focus to the stone list.
									if (this.forgeSlots[0] < 0) {
										this.noStoneNotice = true;
										this.listActive = true;
										this.forgeStep[0] = 0;
										return 0;
									}
									// A missing equipment choice sends focus straight to the
									// equipment list instead of raising a notice.
									if (this.forgeSlots[2] < 0) {
										this.listActive = true;
										this.forgeSelecting = false;
										this.forgeStep[0] = 2;
										return 0;
									}
									// Starts the 20-frame animation that drawItemScreen counts
									// down, with forgeResult as its end.
									this.forgeTimer = 20;
									this.listActive = true;
									this.forgeStep[0] = 0;
								} else if (this.forgeStep[0] == 0) {
									this.listActive = true;
									this.forgeSelecting = false;
									this.forgeStep[0] = 0;
								} else if (this.forgeStep[0] == 1) {
									this.forgeStep[0] += 1;
								}
							} else if (j == -2) {
								this.listActive = true;
								this.forgeSelecting = false;
								this.forgeStep[0] = 0;
							}
						} else {
							j = 0;
							// With list focus, slot 0 browses stones and slot 2 browses equipment;
							// confirming a row hands focus to the slots.
							if (this.forgeStep[0] == 0) {
								if (((j = movePager(this.stoneListCursor, key)) == -1)
										&& (this.stoneRows.length > 0)) {
									this.forgeSelecting = true;
									this.listActive = false;
									this.forgeStage = true;
								}
							} else if (this.forgeStep[0] == 2) {
								if (((j = movePager(this.skillListCursor, key)) == -1)
										&& (this.bagRows.length > 0)) {
									this.forgeSelecting = true;
									this.listActive = false;
									this.forgeStage = false;
								}
							}

							// Backing out clears every forge choice and restores the money line
							// before leaving the shop.
							if (j == -2) {
								this.successRatePct = 0;
								this.forgeSlots[0] = -1;
								this.goldText = new StringBuffer()
										.append(this.player.stats[12])
										.append("金钱：(文)".substring(3))
										.toString();
								this.forgeSlots[1] = 0;
								this.forgeSlots[2] = -1;
								i = 1;
							}
						}
					} else {
						if (key != -128) {
							this.forgeSuccess = false;
							this.forgeFail = false;
							this.noStoneNotice = false;
							this.noYunQiangNotice = false;
						}
					}
					break;
				}
			} else moveCursor(this.pageCursor, key);
		}

		return i;
	}

	/**
	 * Equips through Player.setEquipped(id, true, 0) and rebuilds the rows so the lists show the
	 * new state.
	 */
	public final void equipTo(Player target, int cardId) {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		target.setEquipped(cardId, true, 0);
		refreshScreen();
	}

	/**
	 * Uses a consumable through Player.applyItem and rebuilds the rows, which may drop it from the
	 * stock list.
	 */
	public final void applyTo(Player target, int itemId) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return;
		}
		target.applyItem(itemId);
		refreshScreen();
	}

	public final void purchaseItem(int itemId, String elementName) {
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return;
		}
		if (viewMode == 0) {
			int i = 0;
			// When no element matches, i ends at elementNames.length. If the match is at index 2,
			// the unit is built with 7.
			for (i = 0; i < GameData.elementNames.length; i++) {
				if (GameData.elementNames[i].equals(elementName)) {
					break;
				}
			}
			this.player.addCard(GameData.buildBattleUnit(itemId, i + 5));

			this.player.spendMoney(GameData.getItemPrice(itemId));
		} else {
			// A consumable purchase adds one to stock entry [0] and charges getItemCapacity.
			GameData.itemStock[itemId][0] += 1;

			this.player.spendMoney(GameData.getItemCapacity(itemId));
		}

		refreshScreen();
	}

	/**
	 * Credits half the price with >> 1 and removes one card or one stock unit. In the equipment
	 * shop the card must exist under that id.
	 */
	public final void sellItem(int id) {
		if (checkKey1 != SplashCanvas.keyTable[1]) {
			return;
		}
		if (viewMode == 0) {
			Stage localStage = this.player.getCard(id);

			this.player.stats[12] += GameData.getItemPrice(localStage.stageIndex) >> 1;

			this.player.cardsById.remove(String.valueOf(id));
		} else {
			this.player.stats[12] += GameData.getItemCapacity(id) >> 1;

			GameData.itemStock[id][0] -= 1;
		}
		refreshScreen();
	}

	public final void draw(Graphics graphics) {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		// Each frame starts from a solid fill and the screen-wide backdrop layout 15, then the
		// current screen is drawn over them.
		graphics.setFont(smallFont);
		graphics.setColor(1710342);
		graphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		drawSpriteSet(graphics, 0, 0, 15);
		switch (screenMode) {
		case 100:
			drawMenuScreen(graphics);

			return;
		case 101:
			drawItemScreen(graphics);
			break;
		}
	}

	/**
	 * Draws the animated marker at the horizontal centre of the rectangle, 8 pixels above its
	 * bottom edge. The returned frame state is kept for the next call.
	 */
	private void drawScrollbar(Graphics graphics, int[] rect) {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		this.scrollMaxX = GameData.getAnimationId(0, 0, 3, 0);
		this.skillBarIndex = GameData.drawAnimatedLayer(graphics, 0, this.scrollMaxX,
				rect[1] + (rect[3] >> 1),
				rect[2] + rect[4] - 8, this.skillBarIndex, false);
	}

	/**
	 * Layout (0,0,0) is the frame drawn on top of most pages.
	 */
	public final void drawFrame(Graphics graphics) {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		drawSpriteSet(graphics, 0, 0, 0);
	}

	/**
	 * Shop page. Rectangles of (2,0,0): [2] is the tab origin, [3] the money anchor, [4] the list
	 * area.
	 */
	private void drawItemScreen(Graphics graphics) {
		if (checkKey4 != SplashCanvas.keyTable[4]) {
			return;
		}
		int[][] arrayOfInt = getSpriteRegions(2, 0, 0);

		drawSpriteSet(graphics, 2, 0, 0);

		drawFrame(graphics);

		// Tabs are 40 pixels wide; only pageCursor[1] tabs are drawn, so the consumable shop shows
		// no forge tab.
		for (int i = 0; i < this.pageCursor[1]; i++) {
			drawTabButton(
					graphics,
					tabNames[i],
					new int[] { 0,
							arrayOfInt[2][1] - 10 + i * 40,
							arrayOfInt[2][2], 40, GameCanvas.lineHeight },
					i == this.pageCursor[0], 0);
		}

		graphics.setColor(16777215);
		// Anchor 40 is BOTTOM|RIGHT, pinning the money line to the bottom-right corner of
		// rectangle [3].
		graphics.drawString(this.goldText, arrayOfInt[3][1]
				+ arrayOfInt[3][3], arrayOfInt[3][2] + arrayOfInt[3][4], 40);

		this.detailText = "";
		switch (this.pageCursor[0]) {
		case 0:
			drawListRows(graphics, this.itemListCursor, arrayOfInt[4],
					this.shopItemRows, 0);
			if (this.shopItemRows.length != 0)
				this.detailText = this.shopItemRows[pageStart(this.itemListCursor)][1];
			break;
		case 1:
			drawListRows(graphics, this.skillListCursor, arrayOfInt[4],
					this.bagRows, 3);
			if (this.bagRows.length != 0)
				this.detailText = this.bagRows[pageStart(this.skillListCursor)][1];
			break;
		case 2: {
			// Forge rectangles of (2,0,1): [1] is the list, [2] to [4] are the stone, gold and
			// equipment boxes, and [7] is the frame that flashes while forging.
			int[][] arrayOfInt2 = getSpriteRegions(2, 0, 1);
			// The list follows the focused slot: stones for slots 0 and 1, equipment for slot 2.
			if (this.forgeStep[0] <= 1)
				drawListRows(graphics, this.stoneListCursor,
						arrayOfInt2[1], this.stoneRows, 0);
			else {
				drawListRows(graphics, this.skillListCursor,
						arrayOfInt2[1], this.bagRows, 0);
			}
			for (int i = 0; i < this.forgeSlots.length; i++) {
				graphics.setColor(4605745);
				graphics.fillRect(arrayOfInt2[(i + 2)][1],
						arrayOfInt2[(i + 2)][2],
						arrayOfInt2[(i + 2)][3],
						arrayOfInt2[(i + 2)][4]);

				if (i == 0) {
					// The stone icon is chosen by the record's ore type from icon group 6.
					if (this.forgeSlots[i] != -1)
						drawIconSlot(
								graphics,
								arrayOfInt2[(i + 2)],
								6,
								((int[]) this.player.recordsById.get(String
										.valueOf(this.forgeSlots[i])))[0]);
					else
						drawIconSlot(graphics, arrayOfInt2[(i + 2)], 6, -1);
				} else if (i == 1) {
					// The gold box shows the offer, with the up and down marker sprites (layouts 7
					// and 8) on its right edge.
					graphics.setColor(13814389);
					graphics.drawString(
							String.valueOf(this.forgeSlots[i]),
							arrayOfInt2[(i + 2)][1]
									+ (arrayOfInt2[(i + 2)][3] >> 1),
							arrayOfInt2[(i + 2)][2]
									+ (arrayOfInt2[(i + 2)][4] >> 1)
									+ GameCanvas.textTopOffset, 65);
					drawLayoutSprite(
							graphics,
							new int[] {
									0,
									arrayOfInt2[(i + 2)][1]
											+ arrayOfInt2[(i + 2)][3],
									arrayOfInt2[(i + 2)][2], 9, 6 }, 0, 0, 7);

					drawLayoutSprite(graphics,
							new int[] {
									0,
									arrayOfInt2[(i + 2)][1]
											+ arrayOfInt2[(i + 2)][3],
									arrayOfInt2[(i + 2)][2]
											+ arrayOfInt2[(i + 2)][4] - 9, 9,
									6 }, 0, 0, 8);
				}
				else if (i == 2) {
					Stage localStage = (Stage) this.player.cardsById.get(String
							.valueOf(this.forgeSlots[i]));
					drawIconSlot(graphics, arrayOfInt2[(i + 2)], 1,
							localStage != null ? localStage.stageIndex : -1);
				}
				else if (i == 3) {
					drawTabButton(graphics, "镶嵌", arrayOfInt2[(i + 2)],
							i == this.forgeStep[0], 0);
				}

				// The focused slot is outlined only while the list does not have focus.
				if ((i != 3) && (i == this.forgeStep[0]) && (!this.listActive)) {
					graphics.setColor(8907774);
					graphics.drawRect(arrayOfInt2[(i + 2)][1],
							arrayOfInt2[(i + 2)][2],
							arrayOfInt2[(i + 2)][3],
							arrayOfInt2[(i + 2)][4]);
				}
			}
			graphics.setColor(13814389);
			graphics.drawString(
					new StringBuffer().append(String.valueOf(this.successRatePct)).append("%").toString(),
					arrayOfInt2[4][1] + arrayOfInt2[4][3], arrayOfInt2[4][2]
							+ arrayOfInt2[4][4], 36);

			// The flashing frame uses a random colour and shrinks by forgeTimer % 5 pixels on each
			// side; at 12 frames left it is inset by 2.
			if (this.forgeTimer > 0) {
				graphics.setColor(Math
						.abs(BattleUnit.random.nextInt()));

				int i = this.forgeTimer % 5;
				graphics.drawRect(arrayOfInt2[7][1] + i,
						arrayOfInt2[7][2] + i, arrayOfInt2[7][3] - 2 * i,
						arrayOfInt2[7][4] - 2 * i);
			}
			break;
		}
		}

		if (this.noMoney) {
			drawDialogBox(graphics, "没有足够的钱！", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		if (this.buyConfirm) {
			drawDialogBox(graphics, "确定要购买吗？", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		if (this.sellConfirm) {
			drawDialogBox(graphics, "确定要销售吗？", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		if (this.cannotSell) {
			drawDialogBox(graphics, "不能销售！", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		if (this.forgeSuccess) {
			drawDialogBox(graphics, "熔炼成功！", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		if (this.forgeFail) {
			drawDialogBox(graphics, "熔炼失败！", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		if (this.noStoneNotice) {
			drawDialogBox(graphics, "未选择石头！", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		if (this.noEquipForgeNotice) {
			drawDialogBox(graphics, "未选择装备！", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		if (this.noYunQiangNotice) {
			drawDialogBox(graphics, "没装备涯云枪！", GameCanvas.centerX,
					GameCanvas.centerY);
		}
		// Post-decrement: the animation shows while the value was positive, and forgeResult runs
		// on the frame where it reaches 1.
		if (this.forgeTimer-- > 0) {
			drawDialogBox(graphics, "熔炼中...", GameCanvas.centerX,
					GameCanvas.centerY);
			if (this.forgeTimer == 1)
				forgeResult();
		}
	}

	/**
	 * Rolls the forge outcome. On success every potential of the stone is added to the chosen
	 * card, the offer is charged and the stone is removed. On failure neither gold nor stone is
	 * taken.
	 */
	private void forgeResult() {
		if (checkKey5 != SplashCanvas.keyTable[5]) {
			return;
		}
		if (GameData.rollPercent(this.successRatePct)) {
			int[] arrayOfInt = (int[]) this.player.recordsById.get(String
					.valueOf(this.forgeSlots[0]));

			Stage localStage = (Stage) this.player.cardsById
					.get(String.valueOf(this.forgeSlots[2]));

			int i = 0;
			// Potential entries start at index 2 of the record, and -1 marks an empty entry.
			for (int j = 2; j < arrayOfInt.length; j++) {
				if (arrayOfInt[j] != -1) {
					if (((i = GameData.getNodeTarget(arrayOfInt[j])) == 7)
							|| (i == 8)) {
						// Potentials that map to targets 7 or 8 add ten times the record's value;
						// the others add the value itself.
						localStage.addToItem(i, arrayOfInt[1] * 10);
					} else {
						localStage.addToItem(i, arrayOfInt[1]);
					}
				}
			}
			this.forgeSuccess = true;

			this.player.spendMoney(this.forgeSlots[1]);

			this.player.recordsById.remove(String.valueOf(this.forgeSlots[0]));
			refreshScreen();
		} else {
			this.forgeFail = true;
		}

		// Both outcomes reset the forge slots and hand focus back to the stone list.
		this.successRatePct = 0;
		this.forgeSelecting = false;
		this.listActive = true;
		this.forgeStep[0] = 0;
		this.forgeSlots[0] = -1;
		this.forgeSlots[1] = 0;
		this.forgeSlots[2] = -1;

		this.goldText = new StringBuffer().append(this.player.stats[12])
				.append("金钱：(文)".substring(3)).toString();
	}

	// draws the first sprite of a layout centered in the given rectangle
	public static final void drawLayoutSprite(Graphics graphics,
			int[] rect, int screen, int group, int layout) {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		// Only the first triple's sprite is used and its offsets are ignored. The sprite is
		// centred in the rectangle.
		short s = spriteLayouts[screen][group][layout][0];
		int i = rect[1] + (rect[3] >> 1);
		int j = rect[2] + (rect[4] >> 1);
		// The clip is set to the sprite's size and the whole atlas is drawn shifted by the source
		// position, so only that region shows. The clip is then restored to the full screen.
		graphics.setClip(i - (spriteInfo[s][3] >> 1), j - (spriteInfo[s][4] >> 1),
				spriteInfo[s][3], spriteInfo[s][4]);
		graphics.drawImage(uiImages[spriteInfo[s][0]],
				i - (spriteInfo[s][3] >> 1) - spriteInfo[s][1],
				j - (spriteInfo[s][4] >> 1) - spriteInfo[s][2], 20);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void drawSeparator(Graphics graphics, int left, int right, int y) {
		if (checkKey6 != SplashCanvas.keyTable[6]) {
			return;
		}
		// Two lines in different colours, one pixel apart, form the separator.
		graphics.setColor(8882054);
		graphics.drawLine(left, y - 1, right, y - 1);
		graphics.setColor(4605510);
		graphics.drawLine(left, y, right, y);
	}

	// draws "label value": the label as text, the value inside a framed box
	private void drawValueField(Graphics graphics, String text,
			int x, int y, int width, int height,
			boolean selected, int arrow) {
		if (checkKey6 != SplashCanvas.keyTable[6]) {
			return;
		}
		graphics.setColor(13814389);
		// The text must contain a space. The label width is estimated as character count ×
		// cjkCharWidth, which assumes full-width characters.
		String str1 = text.substring(0, text.indexOf(' '));
		graphics.drawString(str1, x, y, 20);
		int i = str1.length() * GameCanvas.cjkCharWidth;
		// Any arrow takes 12 pixels from the box, and the arrow sprite is drawn just past its
		// right edge.
		if (arrow != 0) {
			width -= 12;
		}
		int j = x + i;
		int k = y + 2;
		int m = width - i;
		int n = height - 4;
		graphics.setColor(4605745);
		graphics.fillRoundRect(j, k, m, n, 3, 3);
		int i1;
		// A selected field gets the highlight colour and 2-pixel corner marks; others get black
		// and 1-pixel marks.
		if (selected) {
			graphics.setColor(8907774);
			i1 = 2;
		} else {
			graphics.setColor(0);
			i1 = 1;
		}
		graphics.drawRect(j, k, m, n);
		graphics.drawRect(j, k, i1, i1);
		graphics.drawRect(j + m - 2, k, i1, i1);
		graphics.drawRect(j, k + n - 2, i1, i1);
		graphics.drawRect(j + m - 2, k + n - 2, i1, i1);
		String str2 = text.substring(text.indexOf(' ') + 1);
		graphics.setColor(16777215);
		// Anchor 65 is BASELINE|HCENTER; the value is centred in the box.
		graphics.drawString(str2, j + (m >> 1), k + (n >> 1)
				+ GameCanvas.textTopOffset - 1, 65);
		switch (arrow) {
		case -1:
			drawLayoutSprite(graphics, new int[] { 0, j + m + 1, k, 11, 11 }, 0, 0, 6);
			return;
		case 1:
			drawLayoutSprite(graphics, new int[] { 0, j + m + 1, k, 11, 11 }, 0, 0, 5);
			break;
		}
	}

	private void drawTabButton(Graphics graphics, String label,
			int[] rect, boolean selected, int style) {
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return;
		}
		// Style 1 draws layouts 10 and 11 in place of 1 and 2, for the wider tabs of the items
		// page. The selected overlay is drawn after the label.
		drawSpriteGroup(graphics, 0, 0,
				1 + (style == 1 ? 9 : 0), rect);
		graphics.setColor(13814389);
		graphics.drawString(
				label,
				rect[1] + (rect[3] >> 1),
				rect[2] + (rect[4] >> 1)
						+ GameCanvas.textTopOffset + 2, 65);

		if (selected)
			drawSpriteGroup(graphics, 0, 0,
					2 + (style == 1 ? 9 : 0), rect);
	}

	private void drawIconSlot(Graphics graphics, int[] rect,
			int group, int icon) {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		// The slot is cleared to black first, so an icon of -1 leaves an empty box.
		graphics.setColor(0);
		graphics.fillRect(rect[1], rect[2],
				rect[3], rect[4]);
		if (icon < 0) {
			return;
		}
		drawLayoutSprite(graphics, rect, 0, group, icon);
	}

	/**
	 * Draws text one character at a time, wrapping at the rectangle's right edge minus 4. The
	 * first line is indented three character widths, later lines one. Returns the number of lines,
	 * with a title counting as one.
	 */
	private int drawTextPanel(Graphics graphics, String title,
			String text, int[] rect) {
		if (checkKey4 != SplashCanvas.keyTable[4]) {
			return 0;
		}
		int i = 0;
		if (title != null) {
			graphics.setColor(16777215);
			graphics.drawString(title, rect[1]
					+ (rect[3] >> 1), rect[2] + 2, 17);
			i++;
		}
		graphics.setColor(13814389);

		int j = rect[1] + 4 + 3 * GameCanvas.cjkCharWidth;
		int k = rect[2] + 4
				+ (title == null ? 0 : GameCanvas.lineHeight);

		// Wrapping is tested before each character. At 20 pixels per character, a 124-pixel
		// rectangle fits 2 characters on the first line and 4 on each later one.
		for (int m = 0; m < text.length(); m++) {
			if (j > rect[1] + rect[3] - 4) {
				k += GameCanvas.lineHeight;

				j = rect[1] + 4 + GameCanvas.cjkCharWidth;

				i++;
			}
			graphics.drawChar(text.charAt(m), j, k, 24);

			j += GameCanvas.cjkCharWidth;
		}
		return i;
	}

	/**
	 * Draws the status page or the page chosen by subMode, using the row tables built by
	 * buildMainRows.
	 */
	private void drawMenuScreen(Graphics graphics)
			throws NullPointerException {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		int i = graphics.getColor();

		if (this.menuMode == 10) {
			drawSpriteSet(graphics, 1, 0, 0);

			drawFrame(graphics);

			// Rectangles of (1,0,0): [3] is the title, [4] the status rows, [5] the attribute
			// rows, [6] and [1] the two button columns, [0] the separator.
			int[][] arrayOfInt1 = getSpriteRegions(1, 0, 0);
			graphics.setColor(13814389);

			drawValueField(graphics, this.titleText,
					arrayOfInt1[3][1], arrayOfInt1[3][2],
					arrayOfInt1[3][3], arrayOfInt1[3][4], false, 0);

			drawSeparator(graphics, arrayOfInt1[4][1],
					arrayOfInt1[4][1] + arrayOfInt1[4][3], arrayOfInt1[4][2]);
			for (int k = 0; k < this.mainMenuItems.length; k++) {
				drawValueField(graphics, this.mainMenuItems[k],
						arrayOfInt1[4][1],
						arrayOfInt1[4][2] + (GameCanvas.lineHeight + 4) * k,
						arrayOfInt1[4][3],
						GameCanvas.lineHeight, false, 0);
			}

			graphics.setColor(4605510);
			graphics.drawLine(arrayOfInt1[5][1] - 1,
					arrayOfInt1[5][2], arrayOfInt1[5][1] - 1,
					arrayOfInt1[5][4] + arrayOfInt1[6][4] + 4);
			// An attribute row shows the raise arrow when it is row 4 or the selected row, and
			// only while the stats[15] pool is positive; the others show the other arrow.
			for (int k = 0; k < this.menuOptions.length; k++) {
				drawValueField(
						graphics,
						this.menuOptions[k],
						arrayOfInt1[5][1],
						arrayOfInt1[5][2]
								+ ((GameCanvas.lineHeight + 4) * k),
						arrayOfInt1[5][3],
						GameCanvas.lineHeight,
						k == this.menuCursor[0],
						(k != this.menuCursor[0]) && (k != 4)
								|| (this.player.stats[15] <= 0) ? -1 : 1);
			}

			drawSeparator(graphics, arrayOfInt1[0][1],
					arrayOfInt1[0][1] + arrayOfInt1[0][3],
					arrayOfInt1[0][2] + 15);
			// The left column holds buttons 5-7 and the right column 8-10, matching the ±3 column
			// jump in handleNavKey.
			for (int k = 0; k < 3; k++) {
				drawTabButton(graphics, menuLabels[k], new int[] {
						0,
						arrayOfInt1[6][1],
						arrayOfInt1[6][2] + 18 + k * (GameCanvas.lineHeight + 6),
						arrayOfInt1[6][3] + 3, 15 }, k + 5 == this.menuCursor[0], 0);

				drawTabButton(graphics, menuLabels[(k + 3)],
						new int[] { 0,
								arrayOfInt1[1][1] + 5,
								arrayOfInt1[1][2] + 18 + k * (GameCanvas.lineHeight + 6),
								arrayOfInt1[1][3] + 3, 15 }, k + 8 == this.menuCursor[0], 0);
			}
			return;
		}

		graphics.setColor(13814389);

		switch (this.subMode) {
		case 0: {
			// Rectangles of (1,1,0): [0] is the worn-item icon, [1] the scroll marker, [2] the
			// text block, [3] the tab strip, [4] the list, [5] the selected-item icon.
			int[][] arrayOfInt3 = getSpriteRegions(1, 1, 0);
			drawSpriteSet(graphics, 1, 1, 0);
			drawFrame(graphics);
			Stage localStage = null;
			Stage equippedStage;
			this.detailText = "";
			switch (this.equipCursor[0]) {
			case 0:
				graphics.drawString(this.weaponLine,
						arrayOfInt3[2][1], arrayOfInt3[2][2], 20);

				drawListRows(graphics, this.weaponCursor,
						arrayOfInt3[4], this.shopWeapons, 0);
				if (this.shopWeapons.length != 0) {
					localStage = this.player
							.getCard(parseLeadingInt(this.shopWeapons[pageStart(this.weaponCursor)][0]));
					// The detail text is the card title plus its level requirement; a start level
					// of 0 shows levelLabels[0] instead of a number.
					this.detailText = new StringBuffer().append(localStage.getTitle()).append(localStage.getStartLevel() == 0 ? levelLabels[0] : new StringBuffer().append(levelLabels[1]).append(localStage.getStartLevel()).toString()).toString();
					drawIconSlot(graphics, arrayOfInt3[5], 1, localStage.stageIndex);
				} else {
					drawIconSlot(graphics, arrayOfInt3[5], 1, -1);
				}
				equippedStage = this.player.getCard(this.player.stats[22]);
				drawIconSlot(graphics, arrayOfInt3[0], 1, equippedStage != null ? equippedStage.stageIndex : -1);
				break;
			case 1:
				graphics.drawString(this.armorLine,
						arrayOfInt3[2][1], arrayOfInt3[2][2], 20);

				drawListRows(graphics, this.armorCursor,
						arrayOfInt3[4], this.shopArmors, 0);
				if (this.shopArmors.length != 0) {
					localStage = this.player
							.getCard(parseLeadingInt(this.shopArmors[pageStart(this.armorCursor)][0]));
					this.detailText = new StringBuffer()
							.append(localStage.getTitle())
							.append(localStage.getStartLevel() == 0 ? levelLabels[0]
									: new StringBuffer()
											.append(levelLabels[1])
											.append(localStage
													.getStartLevel())
											.toString()).toString();

					drawIconSlot(graphics, arrayOfInt3[5], 1,
							localStage.stageIndex);
				} else {
					drawIconSlot(graphics, arrayOfInt3[5], 1, -1);
				}

				equippedStage = this.player.getCard(this.player.stats[23]);

				drawIconSlot(graphics, arrayOfInt3[0], 1,
						equippedStage != null ? equippedStage.stageIndex : -1);
				break;
			case 2:
				graphics.drawString(this.helmetLine,
						arrayOfInt3[2][1], arrayOfInt3[2][2], 20);

				drawListRows(graphics, this.helmetCursor,
						arrayOfInt3[4], this.shopHelmets, 0);
				if (this.shopHelmets.length != 0) {
					localStage = this.player
							.getCard(parseLeadingInt(this.shopHelmets[pageStart(this.helmetCursor)][0]));
					this.detailText = new StringBuffer()
							.append(localStage.getTitle())
							.append(localStage.getStartLevel() == 0 ? levelLabels[0]
									: new StringBuffer()
											.append(levelLabels[1])
											.append(localStage
													.getStartLevel())
											.toString()).toString();

					drawIconSlot(graphics, arrayOfInt3[5], 1,
							localStage.stageIndex);
				} else {
					drawIconSlot(graphics, arrayOfInt3[5], 1, -1);
				}

				equippedStage = this.player.getCard(this.player.stats[24]);

				drawIconSlot(graphics, arrayOfInt3[0], 1,
						equippedStage != null ? equippedStage.stageIndex : -1);
				break;
			case 3:
				graphics.drawString(this.ringLine, arrayOfInt3[2][1],
						arrayOfInt3[2][2], 20);

				drawListRows(graphics, this.ringCursor, arrayOfInt3[4],
						this.shopRings, 0);
				if (this.shopRings.length != 0) {
					localStage = this.player
							.getCard(parseLeadingInt(this.shopRings[pageStart(this.ringCursor)][0]));
					this.detailText = new StringBuffer()
							.append(localStage.getTitle())
							.append(localStage.getStartLevel() == 0 ? levelLabels[0]
									: new StringBuffer()
											.append(levelLabels[1])
											.append(localStage
													.getStartLevel())
											.toString()).toString();

					drawIconSlot(graphics, arrayOfInt3[5], 1,
							localStage.stageIndex);
				} else {
					drawIconSlot(graphics, arrayOfInt3[5], 1, -1);
				}

				equippedStage = this.player.getCard(this.player.stats[25]);

				drawIconSlot(graphics, arrayOfInt3[0], 1,
						equippedStage != null ? equippedStage.stageIndex : -1);
				break;
			case 4:
				graphics.drawString(this.jadeLine, arrayOfInt3[2][1],
						arrayOfInt3[2][2], 20);

				drawListRows(graphics, this.jadeCursor, arrayOfInt3[4],
						this.shopJades, 0);
				if (this.shopJades.length != 0) {
					localStage = this.player
							.getCard(parseLeadingInt(this.shopJades[pageStart(this.jadeCursor)][0]));
					this.detailText = new StringBuffer()
							.append(localStage.getTitle())
							.append(localStage.getStartLevel() == 0 ? levelLabels[0]
									: new StringBuffer()
											.append(levelLabels[1])
											.append(localStage
													.getStartLevel())
											.toString()).toString();

					drawIconSlot(graphics, arrayOfInt3[5], 1,
							localStage.stageIndex);
				} else {
					drawIconSlot(graphics, arrayOfInt3[5], 1, -1);
				}

				equippedStage = this.player.getCard(this.player.stats[26]);

				drawIconSlot(graphics, arrayOfInt3[0], 1,
						equippedStage != null ? equippedStage.stageIndex : -1);
				break;
			}

			// Three fields follow the worn line, one row apart: stats[9], stats[10] and stats[28].
			drawValueField(graphics, new StringBuffer().append(statLabels[5]).append(String.valueOf(this.player.stats[9])).toString(),
					arrayOfInt3[2][1], arrayOfInt3[2][2]
							+ GameCanvas.lineHeight,
					arrayOfInt3[2][3], GameCanvas.lineHeight, false, 0);

			drawValueField(
					graphics,
					new StringBuffer().append(statLabels[13]).append(String.valueOf(this.player.stats[10])).toString(),
					arrayOfInt3[2][1],
					arrayOfInt3[2][2]
							+ GameCanvas.lineHeight * 2,
					arrayOfInt3[2][3],
					GameCanvas.lineHeight, false, 0);

			drawValueField(
					graphics,
					new StringBuffer().append(statLabels[6]).append(String.valueOf(this.player.stats[28])).toString(),
					arrayOfInt3[2][1],
					arrayOfInt3[2][2]
							+ GameCanvas.lineHeight * 3,
					arrayOfInt3[2][3],
					GameCanvas.lineHeight, false, 0);

			drawSeparator(graphics, 0, GameCanvas.screenWidth,
					arrayOfInt3[3][2]);

			drawSeparator(graphics, 0, GameCanvas.screenWidth,
					arrayOfInt3[3][2] + arrayOfInt3[3][4]);
			// Slot tabs are 45 pixels wide, starting 15 pixels left of the strip.
			for (int j = 0; j < slotNames.length; j++) {
				drawTabButton(
						graphics,
						slotNames[j],
						new int[] {
								0,
								arrayOfInt3[3][1] - 15 + j * 45,
								arrayOfInt3[3][2],
								45,
								arrayOfInt3[3][4] }, j == this.equipCursor[0], 0);
			}

			drawScrollbar(graphics, arrayOfInt3[1]);

			// The popup opens only when the list has rows, so localStage is set here. Each line
			// begins with a digit that picks its colour when drawn.
			if (this.waitingInput) {
				Vector localVector1 = new Vector();

				localVector1.addElement(new StringBuffer().append(String.valueOf(0)).append("< ").append(localStage.getLabel()).append(" >").toString());

				// The detail text is cut into 10-character chunks; 23 characters give chunks 0-10,
				// 10-20 and 20-23.
				int j = this.detailText.length() / 10;
				if (this.detailText.length() % 10 != 0) {
					j++;
				}
				for (int i1 = 0; i1 < j; i1++) {
					int k = i1 * 10;
					int i2 = k + 10;
					localVector1.addElement(new StringBuffer().append(String.valueOf(0)).append(this.detailText.substring(k, i2 > this.detailText.length() ? this.detailText.length() : i2)).toString());
				}

				for (int i1 = 0; i1 < 10; i1++) {
					// Each of the ten Stage.slots entries holds an attribute id (-1 for none), a
					// value and a flag. Source 0 gets code 3; otherwise flag 1 gets code 1 and
					// anything else code 2.
					if (localStage.slots[i1][0] > -1) {
						if (GameData.getNodeSource(localStage.slots[i1][0]) == 0)
							localVector1.addElement(new StringBuffer().append(String.valueOf(3)).append(localStage.getAttributeName(localStage.slots[i1][0])).append(localStage.slots[i1][1]).toString());
						else if (localStage.slots[i1][2] == 1)
							localVector1.addElement(new StringBuffer().append(String.valueOf(1)).append(localStage.getAttributeName(localStage.slots[i1][0])).append(localStage.slots[i1][1]).toString());
						else {
							localVector1.addElement(new StringBuffer().append(String.valueOf(2)).append(localStage.getAttributeName(localStage.slots[i1][0])).append(localStage.slots[i1][1]).toString());
						}
					}
				}

				if (localStage.hasUnmarked()) {
					localVector1.addElement(new StringBuffer().append(String.valueOf(3)).append(this.slotLabels[5]).append(this.slotLabels[localStage.getChapter()]).append(GameData.getElementName(this.slotOrder[localStage.subIndex])).toString());
				}

				int[][] arrayOfInt5 = getSpriteRegions(1, 1, 1);
				int i2 = (localVector1.size() + 1) * GameCanvas.lineHeight + 4;
				// This resizes the cached rectangle in place. Because - binds tighter than >>, the
				// box is centred: 6 lines at lineHeight 14 on a 320-pixel screen give height 102
				// and top 109.
				arrayOfInt5[0][2] = GameCanvas.screenHeight - i2 >> 1;
				arrayOfInt5[0][4] = i2;

				GameData.fillColorRect(graphics, arrayOfInt5[0][1], arrayOfInt5[0][2], arrayOfInt5[0][3], arrayOfInt5[0][4], -536264124);

				this.detailText = null;
				for (int i3 = 0; i3 < localVector1.size(); i3++) {
					this.detailText = ((String) localVector1.elementAt(i3));
					switch (this.detailText.charAt(0)) {
					case '0':
						graphics.setColor(13814389);

						break;
					case '1':
						graphics.setColor(65280);

						break;
					case '2':
						graphics.setColor(8421504);

						break;
					case '3':
						graphics.setColor(16777215);
						break;
					}

					graphics
							.drawString(
									this.detailText.substring(1),
									arrayOfInt5[0][1]
											+ (arrayOfInt5[0][3] >> 1),
									arrayOfInt5[0][2] + i3
											* GameCanvas.lineHeight,
									17);
				}

				// The first label is right-aligned at the box edge and the second sits to its
				// left; confirmCursor picks which one is highlighted.
				graphics.setColor(this.confirmCursor[0] == 0 ? 8907774
						: 13814389);

				int i3 = arrayOfInt5[0][1] + arrayOfInt5[0][3] - 4;

				int i4 = arrayOfInt5[0][2] + arrayOfInt5[0][4];

				graphics.drawString(equipLabels[0], i3, i4, 40);

				graphics.drawRoundRect(i3
						- smallFont.stringWidth(equipLabels[0]), i4
						- GameCanvas.lineHeight - 1, smallFont
						.stringWidth(equipLabels[0]), GameCanvas.lineHeight, 4,
						4);

				graphics.setColor(this.confirmCursor[0] == 1 ? 8907774
						: 13814389);

				int i5 = i3 - (smallFont.stringWidth(equipLabels[0]) + 2);

				graphics.drawString(equipLabels[1], i5, i4, 40);

				graphics.drawRoundRect(i5
						- smallFont.stringWidth(equipLabels[1]), i4
						- GameCanvas.lineHeight - 1, smallFont
						.stringWidth(equipLabels[1]), GameCanvas.lineHeight, 4,
						4);

				// Layouts 2-5 are corner ornaments, placed 3 pixels outside the box corners.
				drawSpriteGroup(graphics, 1, 1, 2,
						new int[] { 0, arrayOfInt5[0][1] - 3,
								arrayOfInt5[0][2] - 3, 24, 24 });

				drawSpriteGroup(graphics, 1, 1, 3,
						new int[] {
								0,
								arrayOfInt5[0][1]
										+ arrayOfInt5[0][3] - 21,
								arrayOfInt5[0][2] - 3, 24, 24 });

				drawSpriteGroup(graphics, 1, 1, 4,
						new int[] { 0, arrayOfInt5[0][1] - 3,
								arrayOfInt5[0][2]
										+ arrayOfInt5[0][4] - 21, 24, 24 });

				drawSpriteGroup(graphics, 1, 1, 5,
						new int[] {
								0,
								arrayOfInt5[0][1]
										+ arrayOfInt5[0][3] - 21,
								arrayOfInt5[0][2]
										+ arrayOfInt5[0][4] - 21, 24, 24 });
			}

			if (this.discardConfirm) {
				drawDialogBox(graphics, "丢弃装备吗？",
						GameCanvas.centerX, GameCanvas.centerY);
			}
			if (this.levelTooLow) {
				drawDialogBox(graphics, "等级不够！", GameCanvas.centerX,
						GameCanvas.centerY);
			}
			if (this.unequipConfirm) {
				drawDialogBox(graphics,
						unequipLabels[this.equipCursor[0]],
						GameCanvas.centerX, GameCanvas.centerY);
			}
			if (this.noEquipNotice) {
				drawDialogBox(graphics, "没有装备可卸载！",
						GameCanvas.centerX, GameCanvas.centerY);
			}
			if (this.discardBlocked) {
				drawDialogBox(graphics, "已经装备不可扔掉！",
						GameCanvas.centerX, GameCanvas.centerY);
			}

			break;
		}
		case 1: {
			// Items page. The marker next to the 生命 or 真气 row appears when getItemMaxStock returns
			// 5 or 6 for the highlighted consumable.
			int[][] arrayOfInt4 = getSpriteRegions(1, 2, 0);

			drawSpriteSet(graphics, 1, 2, 0);
			drawFrame(graphics);

			drawValueField(graphics, this.titleText,
					arrayOfInt4[2][1], arrayOfInt4[2][2],
					arrayOfInt4[2][3], GameCanvas.lineHeight, false, 0);

			drawValueField(graphics, this.mainMenuItems[1],
					arrayOfInt4[2][1], arrayOfInt4[2][2]
							+ GameCanvas.lineHeight,
					arrayOfInt4[2][3], GameCanvas.lineHeight, false, 0);

			drawValueField(graphics, this.mainMenuItems[2],
					arrayOfInt4[2][1], arrayOfInt4[2][2]
							+ GameCanvas.lineHeight * 2,
					arrayOfInt4[2][3], GameCanvas.lineHeight, false, 0);
			int j;
			if ((this.smithCursor[0] == 0)
					&& (this.buyWeaponList.length != 0)
					&& (((j = GameData
							.getItemMaxStock(parseLeadingInt(this.buyWeaponList[pageStart(this.shopCursorA)][0]))) == 6) || (j == 5))) {
				drawLayoutSprite(
						graphics,
						new int[] {
								0,
								arrayOfInt4[2][1]
										+ arrayOfInt4[2][3],
								arrayOfInt4[2][2]
										+ 3
										+ GameCanvas.lineHeight
										* (j == 6 ? 2 : 1), 10, 10 },
						0, 0, 7);
			}

			drawSeparator(graphics, 0, GameCanvas.screenWidth,
					arrayOfInt4[3][2]);
			drawSeparator(graphics, 0, GameCanvas.screenWidth,
					arrayOfInt4[3][2] + arrayOfInt4[3][4]);
			// The two tabs are 83 pixels wide and use style 1.
			for (int m = 0; m < inventoryTabs.length; m++) {
				drawTabButton(graphics, inventoryTabs[m], new int[] {
						0,
						arrayOfInt4[3][1] + m * 83, arrayOfInt4[3][2],
						83,
						arrayOfInt4[3][4] }, m == this.smithCursor[0], 1);
			}

			int k = 0;
			this.detailText = "";
			switch (this.smithCursor[0]) {
			case 0:
				drawListRows(graphics, this.shopCursorA, arrayOfInt4[4], this.buyWeaponList, 0);
				if (this.buyWeaponList.length != 0) {
					k = parseLeadingInt(this.buyWeaponList[pageStart(this.shopCursorA)][0]);
					this.detailText = GameData.getPotionDesc(k);
					drawIconSlot(graphics, arrayOfInt4[5], 2, k);
				} else {
					drawIconSlot(graphics, arrayOfInt4[5], 2, -1);
				}
				break;
			case 1:
				drawListRows(graphics, this.shopCursorB, arrayOfInt4[4], this.buyList2, 0);
				if (this.buyList2.length != 0) {
					int i2 = parseLeadingInt(this.buyList2[pageStart(this.shopCursorB)][0]);
					// For stones the icon and description come from the record's ore type, not
					// from the row id.
					k = ((int[]) this.player.recordsById.get(String.valueOf(i2)))[0];

					this.detailText = GameData.oreNames[(k << 1) + 1];
					drawIconSlot(graphics, arrayOfInt4[5], 6, k);
				} else {
					drawIconSlot(graphics, arrayOfInt4[5], 6, -1);
				}
				break;
			}

			drawScrollbar(graphics, arrayOfInt4[1]);

			// The popup shows the description in chunks; on the stone tab it adds one line per
			// potential, each with the record's value.
			if (this.waitingInput) {
				Vector localVector2 = new Vector();

				int n = this.detailText.length() / 10;
				if (this.detailText.length() % 10 != 0) {
					n++;
				}
				for (int i2 = 0; i2 < n; i2++) {
					int i1 = i2 * 10;
					int i3 = i1 + 10;
					localVector2.addElement(new StringBuffer().append(String.valueOf(0)).append(this.detailText.substring(i1, i3 > this.detailText.length() ? this.detailText.length() : i3)).toString());
				}

				if (this.smithCursor[0] == 1) {
					int[] arrayOfInt6 = (int[]) this.player.recordsById.get(String.valueOf(parseLeadingInt(this.buyList2[pageStart(this.shopCursorB)][0])));

					for (int i2 = 2; i2 < arrayOfInt6.length; i2++) {
						if (arrayOfInt6[i2] >= 0) {
							localVector2.addElement(new StringBuffer().append(String.valueOf(1)).append(GameData.potentialNames[arrayOfInt6[i2]]).append(arrayOfInt6[1]).toString());
						}
					}
				}

				int[][] arrayOfInt6 = getSpriteRegions(1, 1, 1);

				// The consumables popup reserves one extra line for its use and shortcut buttons.
				int i2 = (localVector2.size() + (this.smithCursor[0] == 0 ? 1 : 0))
						* GameCanvas.lineHeight + 4;

				arrayOfInt6[0][2] = GameCanvas.screenHeight - i2 >> 1;
				arrayOfInt6[0][4] = i2;

				GameData.fillColorRect(graphics,
						arrayOfInt6[0][1], arrayOfInt6[0][2],
						arrayOfInt6[0][3], arrayOfInt6[0][4], -536264124);
				this.detailText = null;
				for (int i3 = 0; i3 < localVector2.size(); i3++) {
					this.detailText = ((String) localVector2.elementAt(i3));
					switch (this.detailText.charAt(0)) {
					case '0':
						graphics.setColor(13814389);

						break;
					case '1':
						graphics.setColor(65280);

						break;
					case '2':
						graphics.setColor(8421504);
						break;
					}

					graphics
							.drawString(
									this.detailText.substring(1),
									arrayOfInt6[0][1]
											+ (arrayOfInt6[0][3] >> 1),
									arrayOfInt6[0][2] + i3
											* GameCanvas.lineHeight,
									17);
				}

				if (this.smithCursor[0] == 0) {
					graphics.setColor(this.confirmCursor[0] == 0 ? 8907774
							: 13814389);

					int i3 = arrayOfInt6[0][1] + arrayOfInt6[0][3] - 4;

					int i4 = arrayOfInt6[0][2] + arrayOfInt6[0][4];

					graphics.drawString(dropLabels[0], i3, i4, 40);

					graphics.drawRoundRect(i3
							- smallFont.stringWidth(dropLabels[0]), i4
							- GameCanvas.lineHeight - 1, smallFont
							.stringWidth(dropLabels[0]), GameCanvas.lineHeight,
							4, 4);

					graphics.setColor(this.confirmCursor[0] == 1 ? 8907774
							: 13814389);

					int i5 = i3 - (smallFont.stringWidth(dropLabels[0]) + 2);

					graphics.drawString(dropLabels[1], i5, i4, 40);

					graphics.drawRoundRect(i5
							- smallFont.stringWidth(dropLabels[1]), i4
							- GameCanvas.lineHeight - 1, smallFont
							.stringWidth(dropLabels[1]), GameCanvas.lineHeight,
							4, 4);
				}

				drawSpriteGroup(graphics, 1, 1, 2,
						new int[] { 0, arrayOfInt6[0][1] - 3,
								arrayOfInt6[0][2] - 3, 24, 24 });

				drawSpriteGroup(graphics, 1, 1, 3,
						new int[] {
								0,
								arrayOfInt6[0][1]
										+ arrayOfInt6[0][3] - 21,
								arrayOfInt6[0][2] - 3, 24, 24 });

				drawSpriteGroup(graphics, 1, 1, 4,
						new int[] { 0, arrayOfInt6[0][1] - 3,
								arrayOfInt6[0][2]
										+ arrayOfInt6[0][4] - 21, 24, 24 });

				drawSpriteGroup(graphics, 1, 1, 5,
						new int[] {
								0,
								arrayOfInt6[0][1]
										+ arrayOfInt6[0][3] - 21,
								arrayOfInt6[0][2]
										+ arrayOfInt6[0][4] - 21, 24, 24 });
			}

			// The picker shows the highlighted consumable's name and description, the item slots
			// with stock counts, and the skill slots.
			if (this.selecting) {
				int[][] arrayOfInt7 = getSpriteRegions(1, 3, 1);

				GameData.fillColorRect(graphics, arrayOfInt7[0][1],
						arrayOfInt7[0][2], arrayOfInt7[0][3],
						arrayOfInt7[0][4], -536264124);

				drawTextPanel(graphics, GameData.getPotionName(k),
						this.detailText, arrayOfInt7[0]);

				// Slots 0 and 1 show items with stock. Slot 2 is skipped, and slots 3 and up show
				// skill icons from stageStates[index - 1] - 2.
				for (int i3 = 0; i3 < GameData.stageStates.length; i3++) {
					if (i3 <= 1) {
						drawIconSlot(graphics, arrayOfInt7[(i3 + 1)],
								2, GameData.stageStates[i3]);

						if (GameData.stageStates[i3] >= 0) {
							graphics.setColor(16777215);

							graphics
									.drawString(
											String.valueOf(GameData
													.getStock(GameData.stageStates[i3])),
											arrayOfInt7[(i3 + 1)][1],
											arrayOfInt7[(i3 + 1)][2]
													+ arrayOfInt7[(i3 + 1)][4],
											36);
						}
					} else if ((i3 != 2) && (i3 >= 3)) {
						drawIconSlot(graphics, arrayOfInt7[(i3 + 1)], 3,
								GameData.stageStates[(i3 - 1)] - 2);
					}
					if (i3 == this.dialogCursor[0]) {
						graphics.setColor(8907774);
						graphics.drawRect(arrayOfInt7[(i3 + 1)][1],
								arrayOfInt7[(i3 + 1)][2],
								arrayOfInt7[(i3 + 1)][3],
								arrayOfInt7[(i3 + 1)][4]);
					}
				}

				// The highlight is drawn again after the overlay sprites so that it stays visible,
				// this time doubled by one pixel.
				drawSpriteSet(graphics, 1, 3, 1);

				for (int i3 = 0; i3 < GameData.stageStates.length; i3++) {
					if (i3 == this.dialogCursor[0]) {
						graphics.setColor(8907774);

						graphics.drawRect(arrayOfInt7[(i3 + 1)][1],
								arrayOfInt7[(i3 + 1)][2],
								arrayOfInt7[(i3 + 1)][3],
								arrayOfInt7[(i3 + 1)][4]);

						graphics.drawRect(
								arrayOfInt7[(i3 + 1)][1] - 1,
								arrayOfInt7[(i3 + 1)][2] - 1,
								arrayOfInt7[(i3 + 1)][3],
								arrayOfInt7[(i3 + 1)][4]);
					}
				}
			}

			if (this.pickPending) {
				drawDialogBox(graphics, "设置快捷药品吗？",
						GameCanvas.centerX, GameCanvas.centerY);
			}

			break;
		}
		case 2: {
			// Skills page. The first row holds four skills (ids 2-5) and the second three (ids
			// 6-8). Columns are a quarter of the width apart, starting at one eighth.
			int[][] arrayOfInt2 = getSpriteRegions(1, 3, 0);

			drawSpriteSet(graphics, 1, 3, 0);
			drawFrame(graphics);

			drawValueField(graphics, this.titleText,
					arrayOfInt2[2][1], arrayOfInt2[2][2],
					(arrayOfInt2[2][3] >> 1) - 3,
					GameCanvas.lineHeight, false, 0);

			drawValueField(
					graphics,
					new StringBuffer().append(statLabels[14]).append(String.valueOf(this.player.stats[16])).toString(),
					arrayOfInt2[2][1] + (arrayOfInt2[2][3] >> 1),
					arrayOfInt2[2][2],
					(arrayOfInt2[2][3] >> 1) - 3,
					GameCanvas.lineHeight, false, 0);

			graphics.setColor(13814389);
			graphics.fillRect(arrayOfInt2[3][1],
					arrayOfInt2[3][2] - 2, arrayOfInt2[3][3], 2);
			graphics.setColor(0);
			graphics.drawRect(arrayOfInt2[3][1],
					arrayOfInt2[3][2] - 2, arrayOfInt2[3][3], 2);

			int k = arrayOfInt2[3][1] + (arrayOfInt2[3][3] >> 3);

			int y = arrayOfInt2[3][2] + 2;
			for (int m = 0; m < 4; m++) {
				int n = 2 + m;
				drawIconSlot(graphics, new int[] {
						0,
						k - 10, y, 20, 20 }, 3, m);
				graphics.setColor((this.skillCursor[0] == m) && this.toggled ? 8907774
						: 13814389);

				String str = GameData.getSkillName(0, n);

				// Names of three or more characters are cut to two, followed by "..".
				graphics.drawString(str.length() >= 3
						? new StringBuffer().append(str.substring(0, 2)).append("..").toString() : str, k, y + 20
						+ (GameCanvas.lineHeight >> 1)
						+ GameCanvas.textTopOffset, 65);

				drawValueField(
						graphics,
						new StringBuffer().append(" ").append(GameData.getSkillLevel(0, n)).toString(),
						k - (arrayOfInt2[3][3] >> 3),
						arrayOfInt2[3][2] + arrayOfInt2[3][4]
								- GameCanvas.lineHeight,
						(arrayOfInt2[3][3] >> 2) - 3,
						GameCanvas.lineHeight,
						(this.skillCursor[0] == m) && (!this.toggled),
						(this.skillCursor[0] == m) && (!this.toggled) && (this.player.stats[16] > 0) ? 1 : -1);

				if (this.skillCursor[0] == m) {
					Image localImage = uiImages[5];

					int i1 = k - 20;
					int i2;

					// The cursor sprite bobs by frameAnim % 4. The counter rises when toggled and
					// falls otherwise, and Java's remainder of a negative number is negative, so
					// the bob then moves upward.
					if (this.toggled)
						i2 = y + 10 + (this.frameAnim++) % 4;
					else
						i2 = y + 10 + (this.frameAnim--) % 4;
					GameData.drawImageRegion(graphics, localImage,
							101, 0, 9, 6, i1, i2, 20, this.toggled ? 2 : 0);
				}

				k += (arrayOfInt2[3][3] >> 2);
			}

			graphics.setColor(13814389);
			graphics.fillRect(arrayOfInt2[4][1],
					arrayOfInt2[4][2] - 2, arrayOfInt2[4][3], 2);
			graphics.setColor(0);
			graphics.drawRect(arrayOfInt2[4][1],
					arrayOfInt2[4][2] - 2, arrayOfInt2[4][3], 2);

			k = arrayOfInt2[4][1] + (arrayOfInt2[4][3] >> 3);
			y = arrayOfInt2[4][2] + 2;
			// Cursor positions 4-6 map to the second row, so the row index is skillCursor[0] - 4.
			for (int m = 0; m < 3; m++) {
				int n = 6 + m;
				drawIconSlot(graphics, new int[] {
						0,
						k - 10, y, 20, 20 }, 3, m + 4);

				graphics.setColor((this.skillCursor[0] - 4 == m) && this.toggled ? 8907774
						: 13814389);

				String str = GameData.getSkillName(0, n);

				graphics.drawString(str.length() >= 3
						? new StringBuffer().append(str.substring(0, 2)).append("..").toString() : str, k, y + 20
						+ (GameCanvas.lineHeight >> 1)
						+ GameCanvas.textTopOffset, 65);

				drawValueField(
						graphics,
						new StringBuffer().append(" ").append(GameData.getSkillLevel(0, n)).toString(),
						k - (arrayOfInt2[4][3] >> 3),
						arrayOfInt2[4][2] + arrayOfInt2[4][4]
								- GameCanvas.lineHeight,
						(arrayOfInt2[4][3] >> 2) - 3,
						GameCanvas.lineHeight,
						(this.skillCursor[0] - 4 == m) && (!this.toggled),
						(this.skillCursor[0] - 4 == m) && (!this.toggled) && (this.player.stats[16] > 0) ? 1 : -1);

				if (this.skillCursor[0] - 4 == m) {
					Image localImage = uiImages[5];

					int i1 = k - 20;
					int i2;

					if (this.toggled)
						i2 = y + 10 + (this.frameAnim++) % 4;
					else
						i2 = y + 10 + (this.frameAnim--) % 4;
					GameData.drawImageRegion(graphics, localImage,
							101, 0, 9, 6, i1, i2, 20, this.toggled ? 2 : 0);
				}

				k += (arrayOfInt2[4][3] >> 2);
			}
			if (this.selecting) {
				int[][] arrayOfInt6 = getSpriteRegions(1, 3, 1);

				GameData.fillColorRect(graphics, arrayOfInt6[0][1],
						arrayOfInt6[0][2], arrayOfInt6[0][3],
						arrayOfInt6[0][4], -536264124);

				String str2 = GameData.getSkillDescriptor(0,
						this.skillCursor[0] + 2);

				// the descriptor holds two 'N' placeholders: attack value and damage
				int i2 = str2.indexOf('N');
				int i3 = str2.lastIndexOf('N');
				// The first 'N' of the descriptor becomes the skill level and the last 'N' the
				// skill effect.
				String str = new StringBuffer().append(str2.substring(0, i2)).append(GameData.getSkillLevel(0, this.skillCursor[0] + 2)).append(str2.substring(i2 + 1, i3)).append(GameData.getSkillEffect(0, this.skillCursor[0] + 2)).append(str2.substring(i3 + 1)).toString();

				drawTextPanel(graphics, GameData.getSkillName(0, this.skillCursor[0] + 2), str, arrayOfInt6[0]);

				for (int i4 = 0; i4 < GameData.stageStates.length; i4++) {
					if (i4 <= 1) {
						drawIconSlot(graphics, arrayOfInt6[(i4 + 1)],
								2, GameData.stageStates[i4]);

						if (GameData.stageStates[i4] >= 0) {
							graphics.setColor(16777215);

							graphics
									.drawString(
											String.valueOf(GameData
													.getStock(GameData.stageStates[i4])),
											arrayOfInt6[(i4 + 1)][1],
											arrayOfInt6[(i4 + 1)][2]
													+ arrayOfInt6[(i4 + 1)][4],
											36);
						}
					} else if ((i4 != 2) && (i4 >= 3)) {
						drawIconSlot(graphics, arrayOfInt6[(i4 + 1)], 3,
								GameData.stageStates[(i4 - 1)] - 2);
					}
				}

				drawSpriteSet(graphics, 1, 3, 1);

				for (int i4 = 0; i4 < GameData.stageStates.length; i4++) {
					if (i4 == this.dialogCursor[0]) {
						graphics.setColor(8907774);

						graphics.drawRect(arrayOfInt6[(i4 + 1)][1],
								arrayOfInt6[(i4 + 1)][2],
								arrayOfInt6[(i4 + 1)][3],
								arrayOfInt6[(i4 + 1)][4]);

						graphics.drawRect(
								arrayOfInt6[(i4 + 1)][1] - 1,
								arrayOfInt6[(i4 + 1)][2] - 1,
								arrayOfInt6[(i4 + 1)][3],
								arrayOfInt6[(i4 + 1)][4]);
					}

				}

			}

			if (this.pickPending) {
				drawDialogBox(graphics, "设置快捷技能吗？",
						GameCanvas.centerX, GameCanvas.centerY);
			}

			if (this.skillBlocked) {
				drawDialogBox(graphics, "此技能不是主动技能！",
						GameCanvas.centerX, GameCanvas.centerY);
			}
			break;
		}
		case 3:
			// The rectangle lookup result is unused. Location names are drawn at the scaled
			// anchors, and the current map gets the highlight colour.
			getSpriteRegions(1, 4, 0);
			for (int j = 0; j < anchorPositions.length; j++) {
				if (j == GameCanvas.currentMap) {
					graphics.setColor(8907774);
				} else {
					graphics.setColor(13814389);
				}
				graphics.drawString(GameData.locationNames[slotIndexes[j]], anchorPositions[j][0], anchorPositions[j][1], Graphics.TOP | Graphics.LEFT);
			}

			drawFrame(graphics);

			break;
		case 4: {
			int[][] arrayOfInt1 = getSpriteRegions(1, 5, 0);

			drawSpriteSet(graphics, 1, 5, 0);
			drawFrame(graphics);

			GameData.drawOutlinedText(graphics, "任务列表:",
					arrayOfInt1[2][1], arrayOfInt1[2][2] + 3, 20, 13814389, 0);

			drawPanel(graphics, arrayOfInt1[1]);
			// Style 1 draws task names only, colouring rewarded tasks apart from the rest.
			drawListRows(graphics, this.taskCursor,
					arrayOfInt1[1], this.taskRows, 1);
			if (this.taskDetailShown) {
				int[][] arrayOfInt4 = getSpriteRegions(1, 5, 1);

				GameData.fillColorRect(graphics, arrayOfInt4[0][1],
						arrayOfInt4[0][2], arrayOfInt4[0][3],
						arrayOfInt4[0][4], -1610005948);

				drawSpriteSet(graphics, 1, 5, 1);
				drawTextPanel(graphics, "任务说明",
						this.taskRows[pageStart(this.taskCursor)][1],
						arrayOfInt4[0]);
			}
			break;
		}
		case 5: {
			// System page. Rectangles of (1,6,0): [1] is the records label, [2] the sound row, [3]
			// the exit row, [5] and [6] the two slot panels.
			int[][] arrayOfInt5 = getSpriteRegions(1, 6, 0);

			drawSpriteSet(graphics, 1, 6, 0);

			drawFrame(graphics);

			drawSeparator(graphics, 0, GameCanvas.screenWidth,
					arrayOfInt5[1][2] - 4);
			drawSeparator(graphics, 0, GameCanvas.screenWidth,
					arrayOfInt5[2][2] - 4);
			drawSeparator(graphics, 0, GameCanvas.screenWidth,
					arrayOfInt5[2][2] + arrayOfInt5[2][4] + 4);
			drawSeparator(graphics, 0, GameCanvas.screenWidth,
					arrayOfInt5[3][2] - 4);

			graphics.setColor(13814389);
			if (!this.isSaveMode) {
				graphics.drawString(this.saveMenuLabels[3], arrayOfInt5[1][1], arrayOfInt5[1][2], Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawString(this.saveMenuLabels[4],
						arrayOfInt5[1][1], arrayOfInt5[1][2], 20);
			}

			graphics.drawString(this.saveMenuLabels[1],
					arrayOfInt5[2][1] + (arrayOfInt5[2][3] >> 1),
					arrayOfInt5[2][2] + (arrayOfInt5[2][4] >> 1)
							+ GameCanvas.textTopOffset, 65);

			if (this.isSaveMode) {
				graphics.drawString(
							this.saveMenuLabels[2],
							arrayOfInt5[3][1]
								+ (arrayOfInt5[3][3] >> 1),
							arrayOfInt5[3][2] + (arrayOfInt5[3][4] >> 1)
								+ GameCanvas.textTopOffset, 65);

				// The exit highlight takes its height from rectangle [4], not [3].
				if (this.mainCursor[0] == 2) {
					graphics.setColor(8907774);
					graphics.drawRoundRect(arrayOfInt5[3][1],
							arrayOfInt5[3][2], arrayOfInt5[3][3],
							arrayOfInt5[4][4] + 2, 4, 4);
				}
			}

			for (int n = 0; n < 2; n++) {
				int i1 = 5 + n;
				drawPanel(graphics, new int[] { 0,
						arrayOfInt5[i1][1] - 1,
						arrayOfInt5[i1][2] - 1,
						arrayOfInt5[i1][3] + 2,
						arrayOfInt5[i1][4] + 2 });

				if ((this.mainCursor[0] == 1) && (n == this.useCursor[0])) {
					graphics.setColor(8907774);
					graphics.drawRoundRect(arrayOfInt5[i1][1],
							arrayOfInt5[i1][2], arrayOfInt5[i1][3],
							arrayOfInt5[i1][4], 4, 4);
				}

				// Empty slots show only the panel, because saveSummary has no row for them.
				if (this.slotUsed[n]) {
					graphics.setColor(13814389);
					graphics.drawString(this.saveSummary[n][0],
							arrayOfInt5[i1][1]
								+ (arrayOfInt5[i1][3] >> 1),
							arrayOfInt5[i1][2], 17);

					graphics.drawString(this.saveSummary[n][1],
							arrayOfInt5[i1][1], arrayOfInt5[i1][2]
									+ GameCanvas.lineHeight, 20);

					graphics.drawString(this.saveSummary[n][2],
							arrayOfInt5[i1][1], arrayOfInt5[i1][2]
									+ GameCanvas.lineHeight * 2, 20);
				}

			}

			// The external dialog is painted over the page while keys are forwarded to it.
			if (this.waitingTask) {
				GameCanvas.activeScreen.paint(graphics);
			}

			if (this.saveFull) {
				// The prompt shows the remaining saves, adding a purchase hint when one or none is
				// left.
				if (GameCanvas.chapter - 1 <= 0) {
					drawDialogBox(graphics,
							new StringBuffer().append("有").append(GameCanvas.chapter).append("次保存机会,下次请购买").toString(), GameCanvas.centerX,
							GameCanvas.centerY);
				}
				else {
					drawDialogBox(graphics,
							new StringBuffer().append("有").append(GameCanvas.chapter).append("次保存机会").toString(), GameCanvas.centerX,
							GameCanvas.centerY);
				}

			}

			if (this.readPending) {
				drawDialogBox(graphics, "读取当前记录吗？",
						GameCanvas.centerX, GameCanvas.centerY);
			}

			if (this.savedNotice) {
				drawDialogBox(graphics, this.busyLabels[1],
						GameCanvas.centerX, GameCanvas.centerY);
			}

			if (this.savingNotice) {
				drawDialogBox(graphics, this.busyLabels[0],
						GameCanvas.centerX, GameCanvas.centerY);
			}

			if (this.noRecord) {
				drawDialogBox(graphics, "无记录，不可读取！",
						GameCanvas.centerX, GameCanvas.centerY);
			}

			if (this.exitConfirm) {
				drawDialogBox(graphics, this.exitText,
						GameCanvas.centerX, GameCanvas.centerY);
			}
			break;
		}
		}

		graphics.setColor(i);
	}

	/**
	 * A filled box with a one-pixel outline and small square marks at each corner.
	 */
	private void drawPanel(Graphics graphics, int[] rect) {
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return;
		}
		graphics.setColor(4605745);
		graphics.fillRect(rect[1], rect[2],
				rect[3], rect[4]);
		graphics.setColor(0);
		graphics.drawRect(rect[1], rect[2],
				rect[3], rect[4]);

		graphics.drawRect(rect[1], rect[2], 1, 1);

		graphics.drawRect(rect[1] + rect[3] - 2,
				rect[2], 1, 1);

		graphics.drawRect(rect[1], rect[2]
				+ rect[4] - 2, 1, 1);

		graphics.drawRect(rect[1] + rect[3] - 2,
				rect[2] + rect[4] - 2, 1, 1);
	}

	/**
	 * Reads the id before the first space. A non-numeric prefix is printed and yields 0; text must
	 * contain a space.
	 */
	private static int parseLeadingInt(String text) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return 0;
		}
		int i = 0;
		try {
			i = Integer.parseInt(
					text.substring(0, text.indexOf(' ')), 10);
		} catch (NumberFormatException localNumberFormatException) {
			localNumberFormatException.printStackTrace();
		}

		return i;
	}

	/**
	 * Pads text on the left to width. null or empty text becomes width spaces: "120" with width 6
	 * gives "   120", and longer text is returned unchanged.
	 */
	private String padText(String text, int width) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return null;
		}
		int i = 0;
		if ((text == null) || (text.length() == 0)) {
			text = "";
			for (i = 0; i < width; i++)
				text = new StringBuffer().append(text).append(" ").toString();
		}
		int j;
		if ((j = text.length()) < width) {
			for (i = 0; i < width - j; i++)
				text = new StringBuffer().append(" ")
						.append(text).toString();
		}
		return text;
	}

	/**
	 * Copies a vector of strings into an array and leaves the vector as it was.
	 */
	public final String[] toStringArray(Vector items) {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return null;
		}
		String[] arrayOfString = new String[items.size()];
		for (int i = 0; i < arrayOfString.length; i++) {
			arrayOfString[i] = ((String) items.elementAt(i));
		}
		return arrayOfString;
	}

	/**
	 * Converts a vector of string vectors into rows, then empties the outer vector.
	 */
	public final String[][] toStringTable(Vector rows) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return null;
		}
		String[][] arrayOfString = new String[rows.size()][];
		for (int i = 0; i < arrayOfString.length; i++) {
			arrayOfString[i] = toStringArray((Vector) rows
					.elementAt(i));
		}
		rows.removeAllElements();
		return arrayOfString;
	}

	// draws the text part left-aligned and the trailing numeric columns right-aligned
	public final void drawSplitRows(Graphics graphics, String text,
			int x, int y, int right) {
		if (checkKey4 != SplashCanvas.keyTable[4]) {
			return;
		}
		Vector localVector = new Vector();
		// The split point is the last character that is not a digit, a space or '/'. Each
		// space-separated token after it becomes a column. "铁剑 1  60" gives the columns "1", ""
		// and "60": tokens without '/' are padded to six characters, and the joined columns are
		// drawn right-aligned at right.
		for (int i = text.length() - 1; i >= 0; i--) {
			char c;
			if (!(Character.isDigit(c = text.charAt(i)))
					&& (c != ' ') && (c != '/'))
			{
				String str1;
				if ((str1 = text.substring(0, i + 1)).length() != 0) {
					graphics.drawString(str1, x,
							y, Graphics.TOP | Graphics.LEFT);
				}

				String str2;
				if ((str2 = text.substring(i + 1)).length() == 0) {
					return;
				}

				int j = str2.length();
				// Tokens are gathered from the right, and only a token preceded by a space becomes
				// a column.
				for (int m = str2.length() - 1; m >= 0; m--) {
					if ((c = str2.charAt(m)) == ' ') {
						localVector.addElement(str2.substring(m + 1, j));

						j = m;
					}
				}

				String str3 = "";

				String[] localStringArray;
				for (int m = (localStringArray = toStringArray(localVector)).length - 1; m >= 0; m--) {
					int n;
					if ((n = localStringArray[m].indexOf('/')) == -1) {
						localStringArray[m] = padText(localStringArray[m], 6);
					} else {
						String str4 = localStringArray[m].substring(0, n);

						String str5 = localStringArray[m].substring(n + 1);

						localStringArray[m] = new StringBuffer().append(str4)
								.append("/").append(str5).toString();
					}
					str3 = new StringBuffer().append(str3)
							.append(localStringArray[m]).toString();
				}

				graphics.drawString(str3, right, y, 24);

				return;
			}
		}
	}

	public final void drawDialogBox(Graphics graphics,
			String text, int x, int y) {
		if (checkKey1 != SplashCanvas.keyTable[1]) {
			return;
		}
		// Passing the exact screen centre selects the modal style: a full-width band at the height
		// of rectangle (0,0,12), which spans centerY - 24 to centerY + 11, with its decoration
		// sprites. Any other point draws plain centred text.
		if ((x == GameCanvas.centerX) && (y == GameCanvas.centerY)) {
			int[][] arrayOfInt = getSpriteRegions(0, 0, 12);
			GameData.fillColorRect(graphics, 0, arrayOfInt[0][2],
					GameCanvas.screenWidth - 1, arrayOfInt[0][4], -536264124);

			graphics.setColor(16776960);
			graphics.drawRoundRect(0, arrayOfInt[0][2],
					GameCanvas.screenWidth - 1, arrayOfInt[0][4], 4, 4);

			drawSpriteSet(graphics, 0, 0, 12);

			graphics.setColor(16777215);
			if (smallFont.stringWidth(text) > arrayOfInt[0][3]
					- (GameCanvas.cjkCharWidth << 1)) {
				graphics.drawString(text, arrayOfInt[0][1]
						+ (arrayOfInt[0][3] >> 1), arrayOfInt[0][2]
						+ (arrayOfInt[0][4] >> 1) + GameCanvas.textTopOffset, 65);
			}
			else
				graphics.drawString(text, arrayOfInt[0][1]
						+ (arrayOfInt[0][3] >> 1), arrayOfInt[0][2]
						+ (arrayOfInt[0][4] >> 1) + GameCanvas.textTopOffset, 65);
			return;
		}
		graphics.setColor(13814389);
		graphics.drawString(text, x, y
				+ GameCanvas.textTopOffset, 65);
	}

	/**
	 * Draws the field HUD: shortcut slots with cooldown overlays, portrait and bars, the minimap
	 * on some maps, and a kill-streak counter. fadeState moves it in or out by a few pixels per
	 * call.
	 */
	public final void drawHud(Graphics graphics) {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		int[][] arrayOfInt;
		int j;
		int k;
		int m;
		switch (this.fadeState) {
		// Sliding out adds 4 per frame; from 0 it takes 9 frames to pass 35, then clamps and goes
		// idle.
		case 0:
			this.fadeOffset += 4;
			if (this.fadeOffset > 35) {
				this.fadeOffset = 35;
				this.fadeState = -1;
			}
			break;
		case 1:
			this.fadeOffset -= 3;
			if (this.fadeOffset < 0) {
				this.fadeOffset = 0;
				this.fadeState = -1;
			}
			break;
		}

		// The slot bar moves by +fadeOffset and the status block by -fadeOffset; they disappear at
		// offsets 35 and 28.
		if (this.fadeOffset < 35) {
			graphics.translate(0, this.fadeOffset);

			arrayOfInt = getSpriteRegions(3, 0, 0);
			for (int i = 0; i < GameData.stageStates.length; i++) {
				if (i <= 1) {
					drawIconSlot(graphics, arrayOfInt[i], 2,
							GameData.stageStates[i]);
					if (GameData.stageStates[i] >= 0) {
						graphics.setColor(16777215);
						graphics.drawString(String.valueOf(GameData
								.getStock(GameData.stageStates[i])), arrayOfInt[i][1], arrayOfInt[i][2]
								+ arrayOfInt[i][4], 36);
					}
				}
				else if (i == 2) {
					graphics.setColor(0);
					graphics.fillRect(arrayOfInt[i][1], arrayOfInt[i][2],
							arrayOfInt[i][3], arrayOfInt[i][4]);
				}
				else if (i >= 3) {
					drawIconSlot(graphics, arrayOfInt[i], 3,
							GameData.stageStates[(i - 1)] - 2);

					if ((GameData.stageStates[(i - 1)] > 0)
							&& (this.player.cooldowns[GameData.stageStates[(i - 1)]] > 0)) {
						// The overlay height is the remaining cooldown × slot height / full
						// cooldown. Half the cooldown left over a 20-pixel slot gives 10 pixels.
						j = this.player.cooldowns[GameData.stageStates[(i - 1)]]
								* arrayOfInt[i][4]
								/ GameData.getSkillCooldown(0, GameData.stageStates[(i - 1)]);

						graphics.setClip(arrayOfInt[i][1], arrayOfInt[i][2], arrayOfInt[i][3], j);

						k = 0;
						switch (GameData.stageStates[(i - 1)]) {
						case 2:
							k = 143;

							break;
						case 3:
							k = 125;

							break;
						case 4:
							k = 161;
							break;
						}

						// Skills 2-4 each use their own horizontal offset into uiImages[4]; the
						// clip limits the image to the overlay height.
						graphics.drawImage(this.uiImages[4], arrayOfInt[i][1] - k, arrayOfInt[i][2], Graphics.TOP | Graphics.LEFT);

						graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
				}

			}

			drawSpriteSet(graphics, 3, 0, 0);

			graphics.translate(0, -this.fadeOffset);
		}

		if (this.fadeOffset < 28) {
			graphics.translate(0, -this.fadeOffset);

			arrayOfInt = getSpriteRegions(3, 0, 2);

			graphics.setClip(arrayOfInt[0][1], arrayOfInt[0][2],
					arrayOfInt[0][3], arrayOfInt[0][4]);
			graphics.setColor(0);
			graphics.fillRect(arrayOfInt[0][1], arrayOfInt[0][2],
					arrayOfInt[0][3], arrayOfInt[0][4]);

			graphics.drawImage(GameCanvas.dialogHead, arrayOfInt[0][1],
					arrayOfInt[0][2], 0);

			graphics.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);

			drawSpriteSet(graphics, 3, 0, 2);

			graphics.setColor(14753053);
			// Bar width is the current value × bar width / maximum. 50 of 200 on an 80-pixel bar
			// fills 20 pixels.
			j = this.player.stats[5]
					* arrayOfInt[1][3] / this.player.stats[7];
			graphics.fillRect(arrayOfInt[1][1], arrayOfInt[1][2], j,
					arrayOfInt[1][4]);

			graphics.setColor(23295);
			j = this.player.stats[6]
					* arrayOfInt[2][3] / this.player.stats[8];
			graphics.fillRect(arrayOfInt[2][1], arrayOfInt[2][2], j,
					arrayOfInt[2][4]);

			graphics.translate(0, this.fadeOffset);
		}

		// The minimap is drawn only when musicIndex is 0 or 3.
		if ((GameCanvas.musicIndex == 0) || (GameCanvas.musicIndex == 3)) {
			arrayOfInt = getSpriteRegions(3, 0, 1);

			graphics.setColor(207146);
			graphics.drawRoundRect(arrayOfInt[0][1], arrayOfInt[0][2],
					arrayOfInt[0][3], arrayOfInt[0][4], 8, 8);

			this.pulse += 1;
			int i;
			int n;
			if (!GameCanvas.canSkip) {
				// exit markers: triples of x, y and direction
				for (j = TileMapRenderer.spriteInfo[GameCanvas.currentMap].length - 3; j >= 0; j -= 3) {
					graphics.setColor(16776960);
					// World coordinates are scaled into the minimap box by its size over the map's
					// pixel size. On every fifth pulse the arrows shift one pixel.
					k = arrayOfInt[0][1] + TileMapRenderer.spriteInfo[GameCanvas.currentMap][j]
							* arrayOfInt[0][3] / TileMapRenderer.mapPixelWidth;
					m = arrayOfInt[0][2] + TileMapRenderer.spriteInfo[GameCanvas.currentMap][(j + 1)]
							* arrayOfInt[0][4] / TileMapRenderer.mapPixelHeight;
					switch (TileMapRenderer.spriteInfo[GameCanvas.currentMap][(j + 2)]) {
					case 0:
						i = k
								- (this.pulse % 5 == 0 ? 1
										: 0);
						graphics.fillTriangle(i, m, i + 6, m - 3, i + 6,
								m + 3);
						break;
					case 1:
						i = k
								+ (this.pulse % 5 == 0 ? 1
										: 0);
						graphics.fillTriangle(i, m, i - 6, m - 3, i - 6,
								m + 3);
						break;
					case 2:
						n = m
								- (this.pulse % 5 == 0 ? 1
										: 0);
						graphics.fillTriangle(k, n, k - 3, n + 6, k + 3,
								n + 6);
						break;
					case 3:
						n = m
								+ (this.pulse % 5 == 0 ? 1
										: 0);
						graphics.fillTriangle(k, n, k - 3, n - 6, k + 3,
								n - 6);
						break;
					}
				}
			}
			Enumeration localEnumeration = GameCanvas.sprites
					.elements();
			while (localEnumeration.hasMoreElements()) {
				BattleUnit localBattleUnit;
				// Units whose states[5] is 7 or whose states[0] is above 26 are left off.
				// StaticSprite instances and type 26 get a square mark; the others get a cross.
				if (((localBattleUnit = (BattleUnit) localEnumeration
						.nextElement()) != null)
						&& (localBattleUnit.states[5] != 7)
						&& (localBattleUnit.states[0] <= 26)) {
					m = arrayOfInt[0][1] + localBattleUnit.states[1]
							* arrayOfInt[0][3] / TileMapRenderer.mapPixelWidth;
					n = arrayOfInt[0][2] + localBattleUnit.states[2]
							* arrayOfInt[0][4] / TileMapRenderer.mapPixelHeight;
					if ((localBattleUnit instanceof StaticSprite)
							|| (localBattleUnit.states[0] == 26)) {
						graphics.setColor(16711935);
						graphics.fillRect(m - 1, n - 1, 2, 2);
					} else {
						graphics.setColor(16711680);
						graphics.drawLine(m - 1, n - 1, m + 1, n + 1);
						graphics.drawLine(m + 1, n - 1, m - 1, n + 1);
					}
				}
			}
			k = arrayOfInt[0][1] + GameCanvas.world.states[1]
					* arrayOfInt[0][3] / TileMapRenderer.mapPixelWidth;
			m = arrayOfInt[0][2] + GameCanvas.world.states[2]
					* arrayOfInt[0][4] / TileMapRenderer.mapPixelHeight;
			graphics.setColor(65280);
			graphics.fillRect(k - 1, m - 1, 3, 3);

			drawSpriteSet(graphics, 3, 0, 1);
		}
		// A change in the player's eventCount restarts a 40-frame display. The label is hidden on
		// frames where the timer is a multiple of 4, which makes it blink.
		if (this.lastCombo != this.player.eventCount) {
			this.lastCombo = this.player.eventCount;
			this.comboTimer = 40;
		}

		if (this.comboTimer-- > 0) {
			arrayOfInt = getSpriteRegions(3, 0, 3);

			String str = String.valueOf(this.player.eventCount);
			if (this.comboTimer % 4 != 0) {
				graphics.setColor(8912896);
				graphics.drawString("连斩", arrayOfInt[0][1] + arrayOfInt[0][3],
						arrayOfInt[0][2], 33);
			}
			graphics.setColor(12255232);
			graphics.drawString(str, arrayOfInt[0][1] + arrayOfInt[0][3],
					arrayOfInt[0][2] + arrayOfInt[0][4], 40);
		}
	}

	/**
	 * Fills the screen and draws layout (4,0,0) over it.
	 */
	public static final void drawBackground(Graphics graphics) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return;
		}
		graphics.setColor(4605745);
		graphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		drawSpriteSet(graphics, 4, 0, 0);
	}

	// a layout entry is a triple: sprite index, x offset, y offset from the rectangle's center
	public static final void drawSpriteGroup(Graphics graphics,
			int screen, int group, int layout,
			int[] rect) {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		// Offsets in the layout are measured from the rectangle's centre.
		int j = rect[1] + (rect[3] >> 1);
		int k = rect[2] + (rect[4] >> 1);

		int m = spriteLayouts[screen][group][layout].length;
		for (int n = 0; n < m;) {
			short s1 = spriteLayouts[screen][group][layout][(n++)];

			// Rectangle markers and sprites whose atlas is not loaded are skipped, together with
			// their two offsets, so the walk stays aligned on triples.
			if (spriteInfo[s1][0] < 0) {
				n += 2;
			} else {
				if (uiImages[spriteInfo[s1][0]] == null)
				{
					n += 2;
				}
				else
				{
					short s3;
					// Only rows with a sixth column carry a transform; the others draw
					// untransformed.
					if (spriteInfo[s1].length > 5)
						s3 = spriteInfo[s1][5];
					else {
						s3 = 0;
					}
					short s4 = spriteLayouts[screen][group][layout][(n++)];
					short s5 = spriteLayouts[screen][group][layout][(n++)];

					GameData.drawImageRegion(graphics, uiImages[spriteInfo[s1][0]],
							spriteInfo[s1][1],
							spriteInfo[s1][2],
							spriteInfo[s1][3],
							spriteInfo[s1][4], j
									+ s4
									- (spriteInfo[s1][3] >> 1), k
									+ s5
									- (spriteInfo[s1][4] >> 1), 20, s3);
				}
			}
		}
	}

	public static final void drawSpriteSet(Graphics graphics, int screen, int group, int layout)
	{
		if (checkKey5 != SplashCanvas.keyTable[5]) {
			return;
		}
		// A full-screen rectangle makes the layout offsets relative to the screen centre, the same
		// origin buildSpriteRegions uses.
		int[] arrayOfInt = { 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight };
		drawSpriteGroup(graphics, screen, group, layout, arrayOfInt);
	}

	/**
	 * Draws the scroll track and thumb at the right edge of rect. The thumb height is the track
	 * height divided by the total rows, and it moves by an even step per row.
	 */
	public final void drawScrollList(Graphics graphics, int[] rect, byte[] pager, int width) {
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return;
		}
		int k = rect[1] + rect[3] - width;
		int j = rect[2];
		int m = rect[4];

		int rows;
		// The total is (pages - 1) × rows per page + rows on the last page. For 12 rows in a
		// 60-pixel track, the thumb is 4 pixels, the step 4, and row 5 sits 20 pixels down.
		if (pager[2] <= 0)
			rows = 1;
		else {
			rows = (pager[2] - 1)
					* pager[3] + pager[4];
		}
		// The treasure, task and shop pagers use track layout 13; every other pager uses layout 4.
		if ((pager != treasureCursor) && (pager != this.taskCursor) && (pager != this.itemListCursor) && (pager != this.skillListCursor) && (pager != this.stoneListCursor))
			drawSpriteGroup(graphics, 0, 0, 4, new int[] { 0, k, j,
					width, m });
		else {
			drawSpriteGroup(graphics, 0, 0, 13, new int[] { 0, k, j,
					width, m });
		}

		if (pager == treasureCursor) {
			j += 5;
		}
		int n = (rect[4] - 2) / rows;
		int i1;
		if (rows > 1)
			i1 = (rect[4] - 2 - n) / (rows - 1);
		else
			i1 = n;
		k += 2;

		j++;

		int i2 = pageStart(pager) * i1;

		int i3 = width - 2;

		if ((pager == treasureCursor) && (pageStart(pager) != 0)) {
			i2 -= 15;
		}

		// An empty list shows a fixed 10-pixel thumb at the top.
		if (pager[2] <= 0) {
			drawLayoutSprite(graphics, new int[] { 0, k, j,
					i3 - 2, 10 }, 0, 0, 3);
			return;
		}
		drawLayoutSprite(graphics, new int[] { 0, k, j + i2,
				i3 - 2, n }, 0, 0, 3);
	}

	// pager layout: [0] row on page, [1] page, [2] page count, [3] rows per page, [4] rows on last page
	public final void initPager(byte[] pager, int rowCount, int rowsPerPage)
	{
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return;
		}
		// 12 rows at 5 per page give 3 pages with 2 rows on the last; 10 rows give 2 pages with 5;
		// 0 rows give 0 pages and 0.
		pager[0] = 0;
		pager[1] = 0;
		byte i = (byte)(rowCount / rowsPerPage);
		if (rowCount % rowsPerPage != 0)
			i = (byte)(i + 1);
		pager[2] = i;
		pager[3] = (byte)rowsPerPage;
		byte j = (byte)(rowCount % rowsPerPage);
		if ((rowCount != 0) && (rowCount % rowsPerPage == 0))
			j = pager[3];
		pager[4] = j;
	}

	/**
	 * Resizes a pager for a new row count while keeping the cursor on a valid row. Row count 0
	 * empties it but keeps the rows-per-page value, so later growth still works.
	 */
	public final void updatePager(byte[] pager, int rowCount)
	{
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return;
		}
		byte i = pager[2];
		if (rowCount == 0) {
			pager[0] = 0;
			pager[1] = 0;
			pager[2] = 0;
			pager[4] = 0;
			return;
		}
		// When the cursor is on the last row of the last page and the list shrank, it steps back
		// one row. If the row wraps below 0 it goes to the end of the previous page: 11 rows at 5
		// per page, with the cursor on the single row of page 2, becomes page 1, row 4 at 10 rows.
		if ((pager[1] == pager[2] - 1) && (rowCount < (pager[2] - 1) * pager[3] + pager[4]) && (pager[0] == pager[4] - 1)) {
			pager[0] = 
				--pager[0] < 0 ? (byte)(pager[3] - 1) : pager[0];
		}
		byte j = (byte)(rowCount / pager[3]);
		if (rowCount % pager[3] != 0)
			j = (byte)(j + 1);
		pager[2] = j;
		// The page steps back only when the page count fell and the list really shrank.
		if ((j < i) && (rowCount < (i - 1) * pager[3] + pager[4]))
			pager[1] = 
				--pager[1] < 0 ? (byte)0 : pager[1];
		byte k = (byte)(rowCount % pager[3]);
		if (rowCount % pager[3] == 0)
			k = pager[3];
		pager[4] = k;
	}

	/**
	 * Up and down move through rows, crossing pages and wrapping at both ends. An empty pager
	 * ignores movement. Returns -1 on confirm, -2 on back, 0 otherwise.
	 */
	public final int movePager(byte[] pager, int key) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return 0;
		}
		switch (key) {
		case 1:
		case 50:
			if (pager[2] <= 0)
			{
				return 0;
			}
			pager[0]--;
			if (pager[0] < 0)
			{
				pager[1]--;
				if (pager[1] < 0)
				{
					// Moving up from the first row of the first page wraps to the last row of the
					// last page.
					pager[1] = 
						(byte)(pager[2] - 1);
					pager[0] = 
						(byte)(pager[4] - 1);
				}
				else {
					pager[0] = 
						(byte)(pager[3] - 1);
				}
			}
			break;
		case 2:
		case 56:
			if (pager[2] <= 0)
			{
				return 0;
			}
			pager[0]++;
			if (pager[0] > pageSize(pager) - 1)
			{
				pager[0] = 0;
				pager[1]++;
				if (pager[1] > pager[2] - 1)
				{
					pager[1] = 0;
				}
			}
			break;
		case 5:
		case 6:
		case 53:
			return -1;
		case 7:
			return -2;
		}
		return 0;
	}

	/**
	 * The last page may hold fewer rows, and its count is in [4].
	 */
	public final byte pageSize(byte[] pager)
	{
		if (checkKey3 != SplashCanvas.keyTable[3]) {
			return 0;
		}
		if (pager[1] == pager[2] - 1)
			return pager[4];
		return pager[3];
	}

	/**
	 * The absolute row index: page × rows per page + row on the page.
	 */
	public final byte pageStart(byte[] pager)
	{
		if (checkKey5 != SplashCanvas.keyTable[5]) {
			return 0;
		}
		return (byte)(pager[1] * pager[3] + pager[0]);
	}

	/**
	 * Draws the visible page of rows, with the selection highlight, per-row colours, the split
	 * columns and the scroll track. style picks the row text: 0 is name plus the third column; 1
	 * and 255 are the name only; 2 and 3 are name, fourth column and third column, under a header
	 * line.
	 */
	public final void drawListRows(Graphics graphics, byte[] pager, int[] rect, String[][] rows, int style)
	{
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		int n = graphics.getColor();
		int[] arrayOfInt = rect;
		if ((style >= 2) && (style != 255))
		{
			graphics.setColor(13814389);
			String str1 = "";
			if (style == 3)
				str1 = "  \u540d\u79f0          \u6570\u91cf \u3000   \u4ef7\u683c";
			graphics.drawString(str1, arrayOfInt[1], arrayOfInt[2], 20);

			graphics.drawLine(arrayOfInt[1] + 10, arrayOfInt[2] + GameCanvas.lineHeight, arrayOfInt[1] + arrayOfInt[3] - 20, arrayOfInt[2] + GameCanvas.lineHeight);

			// A header takes one line, so rows start one line lower in a copy of the rectangle;
			// the caller's array is not changed.
			arrayOfInt = new int[rect.length];
			arrayOfInt[0] = rect[0];
			arrayOfInt[1] = rect[1];
			arrayOfInt[2] = (rect[2] + GameCanvas.lineHeight + 1);
			arrayOfInt[3] = (rect[3] - 2);
			arrayOfInt[4] = (rect[4] - GameCanvas.lineHeight - 1);
		}

		if (pager[2] <= 0)
		{
			// An empty list shows a centred placeholder through the plain-text path of
			// drawDialogBox.
			drawDialogBox(graphics, "空", arrayOfInt[1] + (arrayOfInt[3] >> 1), arrayOfInt[2] + (arrayOfInt[4] >> 1));
		}
		else
		{
			int i = arrayOfInt[1];
			int j = arrayOfInt[2];
			int k = pager[1] * pager[3];
			int i1 = k + pageSize(pager) - 1;
			for (int i2 = 0; k <= i1; i2++, k++)
			{
				if ((k <= rows.length - 1) && (k >= 0)) {
					String str2;
					if ((style == 2) || (style == 3))
						str2 = new StringBuffer().append(rows[k][0].substring(rows[k][0].indexOf(" ") + 1)).append(rows[k][3]).append(" ").append(rows[k][2]).toString();
					else if (style == 1)
						str2 = rows[k][0].substring(rows[k][0].indexOf(" ") + 1);
					else if (style == 255)
						str2 = rows[k][0].substring(rows[k][0].indexOf(" ") + 1);
					else {
						str2 = new StringBuffer().append(rows[k][0].substring(rows[k][0].indexOf(" ") + 1)).append(rows[k].length >= 3 ? rows[k][2] : " ").toString();
					}

					if ((pager[0] == i2) && (this.listActive))
					{
						graphics.setColor(4605745);
						graphics.fillRect(i, j + 3, i + arrayOfInt[3] - 8 - 1 - (i + 2) + 1, GameCanvas.lineHeight + 1);
						graphics.setColor(8907774);
						graphics.drawRect(i, j + 3, i + arrayOfInt[3] - 8 - 1 - (i + 2) + 1, GameCanvas.lineHeight + 1);
					}
					if (style == 1) {
						if (GameData.isQuestRewarded(parseLeadingInt(rows[k][0])))
						{
							graphics.setColor(8947848);
						}
						else graphics.setColor(65280);
					} else if ((pager == this.weaponCursor) || (pager == this.armorCursor) || (pager == this.helmetCursor) || (pager == this.ringCursor) || (pager == this.jadeCursor))
					{
						Stage localStage;
						// Equipment rows are coloured by the card: stage number 5 gets one colour,
						// a card with a ready slot another, and all others a third.
						if ((localStage = this.player.getCard(parseLeadingInt(rows[k][0]))).getStageNumber() == 5)
						{
							graphics.setColor(16776960);
						}
						else if (localStage.hasAnyReady())
						{
							graphics.setColor(65280);
						}
						else
						{
							graphics.setColor(16777215);
						}
					}
					else
					{
						graphics.setColor(13814389);
					}

					drawSplitRows(graphics, str2, i + 2, j + 2, i + arrayOfInt[3] - 8 - 4);

					if (pager == treasureCursor)
					{
						// Treasure rows take an icon from bonusIndices and are two lines tall.
						drawIconSlot(graphics, new int[] { 0, i - 32, j, 30, GameCanvas.lineHeight }, bonusIndices[k][1], bonusIndices[k][2]);

						j += GameCanvas.lineHeight * 2;
					}
					else
					{
						j += GameCanvas.lineHeight;
					}

				}
			}

		}

		drawScrollList(graphics, arrayOfInt, pager, 8);

		graphics.setColor(n);
	}

	// cursor layout: [0] selected index, [1] option count, [2] 0 = horizontal, 1 = vertical
	public final void initCursor(byte[] cursor, int count, int orientation) {
		if (checkKey7 != SplashCanvas.keyTable[7]) {
			return;
		}
		cursor[0] = 0;
		cursor[1] = (byte) count;
		cursor[2] = (byte) orientation;
	}

	/**
	 * Horizontal cursors move on keys 3/52 and 4/54, vertical ones on 1/50 and 2/56, wrapping at
	 * both ends. The confirm and back results are reported whatever the movement.
	 */
	public final int moveCursor(byte[] cursor, int key) {
		if (checkKey0 != SplashCanvas.keyTable[0]) {
			return 0;
		}
		int i = 0;
		if (cursor[2] == 0 && (key == 3 || key == 52)
				|| cursor[2] == 1 && (key == 1 || key == 50)) {
			cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
		}
		if (cursor[2] == 0 && (key == 4 || key == 54)
				|| cursor[2] == 1 && (key == 2 || key == 56)) {
			cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
		}
		if (key != 6 && key != 5 && key != 53) {
			if (key == 7) {
				i = -2;
			}
		} else {
			i = -1;
		}
		return i;
	}

	/**
	 * Builds the treasure list: one fixed first row, then every fifth battle setup (the ones the
	 * shop leaves out), each with the next gold label and a random element. Slots 5 and 6 are
	 * loaded for the icons.
	 */
	public final void initTreasure()
	{
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return;
		}
		treasureCursor = new byte[5];
		initPager(treasureCursor, 0, 6);
		Vector localVector1 = new Vector();
		Vector localVector2;
		(localVector2 = new Vector()).addElement(" 玄天丹（绝世仙丹）");
		localVector1.addElement(localVector2);
		int m = 0;
		for (int n = 0; n < GameData.battleSetups.length; n++) {
			if (n % 5 == 4) {
				Vector localVector3 = new Vector();
				// goldLabels has five entries, and each listed setup takes the next one, so at
				// most five setups can qualify.
				localVector3.addElement(new StringBuffer().append(String.valueOf(n)).append(" ").append(GameData.getItemName(n)).append(this.goldLabels[(m++)]).append(GameData.getElementName(Math.abs(BattleUnit.random.nextInt()) % 5)).toString());

				localVector1.addElement(localVector3);
			}
		}
		treasureRows = toStringTable(localVector1);

		updatePager(treasureCursor, treasureRows.length);
		try {
			if (this.uiImages[5] == null)
				this.uiImages[5] = Image.createImage("/UIres/uitukuai.png");
			if (this.uiImages[6] == null)
				this.uiImages[6] = Image.createImage("/UIres/daoju.png");
		}
		catch (IOException localIOException)
		{
		}
	}

	/**
	 * Returns the chosen row index on confirm, -2 on back after releasing the icon atlases, and -1
	 * while browsing. This -1 differs from the confirm result of movePager.
	 */
	public final int handleTreasureKey(int key) {
		if (checkKey2 != SplashCanvas.keyTable[2]) {
			return 0;
		}
		int i;
		if ((i = movePager(treasureCursor, key)) == -1)
			return pageStart(treasureCursor);
		if (i == -2) {
			this.uiImages[6] = null;
			this.uiImages[5] = null;

			System.gc();

			return -2;
		}
		return -1;
	}

	public final void drawTreasure(Graphics graphics)
	{
		if (checkKey1 != SplashCanvas.keyTable[1]) {
			return;
		}
		drawSpriteSet(graphics, 0, 0, 15);

		// Style 255 draws plain names in a fixed rectangle 40 pixels from the top-left corner.
		drawListRows(graphics, treasureCursor, new int[] { 0, 40, 40, GameCanvas.screenWidth - 50, 140 }, treasureRows, 255);

		drawFrame(graphics);
	}

	/**
	 * Backdrop and frame only, with no content.
	 */
	public final void drawCloseScreen(Graphics graphics)
	{
		if (checkKey6 != SplashCanvas.keyTable[6]) {
			return;
		}
		drawSpriteSet(graphics, 0, 0, 15);
		drawFrame(graphics);
	}

	static  {
		spriteInfo = new short[][] { { 5, 37, 53, 12, 22, 4 }, { 5, 95, 53, 24, 22, 4 }, { 5, 37, 53, 12, 22 }, { 5, 95, 53, 24, 22 },
				{ 5, 76, 27, 24, 24 }, { 5, 0, 98, 109, 22 }, { 5, 0, 84, 35, 14 }, { 5, 37, 53, 82, 22 }, { 5, 37, 75, 38, 22 },
				{ 5, 76, 27, 24, 24, 2 }, { 5, 39, 29, 37, 15 }, { 5, 90, 0, 10, 8 }, { 5, 90, 7, 10, 8 }, { 5, 90, 4, 10, 8 },
				{ 5, 90, 4, 10, 8, 4 }, { 5, 90, 7, 10, 8, 4 }, { 5, 90, 0, 10, 8, 4 }, { 5, 79, 0, 11, 15 },
				{ 5, 51, 19, 10, 7, 5 }, { 5, 51, 22, 10, 4 }, { 5, 51, 19, 10, 7 }, { 5, 100, 6, 11, 11 },
				{ 5, 100, 17, 11, 11 }, { 5, 101, 0, 9, 6 }, { 5, 110, 0, 9, 6 }, { 5, 25, 30, 13, 23 }, { 5, 39, 29, 19, 15 },
				{ 5, 50, 29, 19, 15 }, { 5, 51, 29, 19, 15 }, { 5, 57, 29, 19, 15 }, { -1, 0, 0, 0, 168, 35 },
				{ 5, 76, 27, 24, 24, 4 }, { 5, 76, 27, 24, 24, 1 }, { 5, 101, 0, 9, 6, 3 }, { 5, 0, 29, 24, 24 },
				{ 5, 0, 29, 24, 24, 4 }, { 6, 0, 80, 23, 21 }, { 6, 23, 86, 23, 15 }, { 6, 50, 87, 17, 14 },
				{ 6, 78, 73, 26, 28 }, { 6, 0, 18, 24, 24 }, { 6, 24, 18, 26, 24 }, { 6, 52, 17, 21, 25 }, { 6, 74, 18, 24, 24 },
				{ 6, 0, 60, 19, 20 }, { 6, 20, 59, 18, 22 }, { 6, 38, 60, 22, 20 }, { 6, 75, 53, 23, 20 }, { 6, 0, 43, 18, 14 },
				{ 6, 42, 43, 18, 16 }, { 6, 20, 43, 18, 14 }, { 6, 62, 44, 11, 16 }, { 6, 0, 0, 18, 18 }, { 6, 19, 0, 17, 18 },
				{ 6, 37, 0, 17, 16 }, { 6, 54, 0, 17, 13 }, { 8, 83, 0, 6, 15 }, { 8, 77, 0, 6, 15 }, { 8, 68, 0, 8, 8 },
				{ 4, 73, 0, 17, 18 }, { 4, 91, 0, 17, 18 }, { 4, 18, 0, 17, 18 }, { 4, 54, 0, 17, 18 }, { 4, 36, 0, 17, 18 },
				{ 4, 108, 0, 17, 18 }, { 4, 0, 0, 17, 18 }, { 6, 98, 31, 16, 14 }, { 6, 62, 73, 17, 14 }, { 7, 0, 0, 50, 13 },
				{ 7, 0, 0, 10, 13 }, { 7, 20, 0, 10, 13 }, { 7, 30, 0, 10, 13 }, { 7, 40, 0, 10, 13 }, { 7, 10, 0, 10, 13 },
				{ -1, 3, 0, 1, 78, 85 }, { -1, 2, 0, 1, 37, 84 }, { -1, 0, 59, 22, 30, 44 }, { -1, 1, 0, 0, 58, 20 },
				{ -1, 1, 0, 1, 120, 130 }, { -1, 1, 0, 1, 96, 86 }, { -1, 1, 0, 1, 37, 84 }, { 5, 75, 75, 29, 9 },
				{ -1, 3, 0, 0, 26, 23 }, { -1, 0, 59, 22, 26, 40 }, { -1, 1, 34, 1, 118, 51 }, { -1, 2, 0, 0, 154, 23 },
				{ -1, 1, 0, 0, 168, 62 }, { -1, 2, 0, 0, 26, 23 }, { -1, 0, 0, 0, 195, 60 }, { -1, 3, 0, 0, 39, 46 },
				{ -1, 1, 34, 1, 112, 51 }, { -1, 2, 45, 8, 131, 23 }, { -1, 1, 0, 0, 170, 62 }, { -1, 3, 0, 0, 34, 46 },
				{ -1, 1, -1, 0, 160, 21 }, { -1, 2, 0, 0, 172, 62 }, { -1, 1, 0, 0, 174, 62 }, { -1, 2, 0, 0, 28, 33 },
				{ -1, 0, 0, 0, 176, 194 }, { 5, 31, 24, 20, 5 }, { 5, 0, 0, 24, 28 }, { 5, 61, 0, 18, 27, 4 },
				{ 5, 77, 15, 13, 13, 4 }, { 5, 77, 15, 13, 13 }, { 5, 61, 0, 18, 27 }, { -1, 1, 0, 0, 20, 23 },
				{ -1, 1, 0, 0, 22, 23 }, { -1, 3, 0, 0, 146, 56 }, { -1, 3, 0, 0, 36, 36 }, { -1, 3, 8, 1, 167, 192 },
				{ -1, 1, 0, 0, 200, 120 }, { -1, 0, 8, 1, 116, 20 }, { -1, 0, 0, 0, 163, 90 }, { -1, 1, 0, 6, 36, 20 },
				{ -1, 1, 0, 6, 30, 20 }, { -1, 1, 0, 6, 56, 20 }, { -1, 1, 0, 6, 110, 16 }, { -1, 1, 0, 6, 95, 60 },
				{ -1, 3, 0, 0, 164, 29 }, { -1, 3, 0, 0, 164, 32 }, { -1, 2, 0, 1, 70, 17 }, { -1, 1, 0, 1, 67, 15 },
				{ -1, 1, 0, 0, 199, 100 }, { -1, 1, 0, 1, 150, 18 }, { -1, 1, 15, 1, 151, 24 }, { -1, 2, 0, 1, 24, 24 },
				{ -1, 2, 0, 1, 64, 16 }, { -1, 2, 0, 1, 24, 16 }, { -1, 2, 0, 1, 16, 16 }, { -1, 0, 0, 1, 28, 36 },
				{ 8, 65, 8, 12, 20 }, { 8, 0, 0, 24, 28 }, { 8, 24, 22, 20, 4 }, { -1, 0, 0, 0, 135, 45 }, { 8, 77, 16, 12, 12 },
				{ 8, 77, 16, 12, 12, 4 }, { 8, 65, 8, 12, 20, 4 }, { 8, 23, 0, 31, 3, 1 }, { -1, 0, 0, 0, 64, 64 },
				{ 8, 21, 0, 13, 22 }, { 8, 34, 0, 20, 17 }, { 8, 40, 0, 25, 17 }, { -1, 1, 0, 0, 60, 2 }, { -1, 1, 0, 0, 33, 13 },
				{ 5, 87, 53, 32, 22, 4 }, { 5, 103, 53, 16, 22 }, { 5, 87, 53, 32, 22 }, { 8, 23, 0, 31, 3 },
				{ -1, 0, 0, 0, 17, 18 }, { -1, 0, 0, 0, 152, 40 }, { -1, 0, 0, 0, 152, 58 } };

		spriteLayouts = new short[][][][] { { { { 0, 59, -136, 1, 75, -136, 2, -94, -136, 3, -108, -136, 3, 107, 149, 4, -108, -136, 5,
				0, -136, 6, 68, -154, 6, -33, -154, 6, 33, -154, 6, 103, -154, 6, 3, -154, 6, -32, -154, 1, -26, 149, 7,
				-79, 149, 1, 54, 149, 8, 85, 149, 9, 108, 148, 1, -76, -136, 1, -3, 149, 1, -66, -136, 6, -102, -153, 6,
				-67, -153, 6, -103, -153, 0, 93, -136, 1, 109, -136, 1, 6, 149, 1, 30, 149 }, { 10, 0, 1 },
				{ 11, -19, -2, 12, -19, 8, 13, -19, 4, 14, 19, 4, 15, 19, 8, 16, 19, -2 }, { 17, -1, 0 },
				{ 18, 0, 19, 19, 0, -2, 19, 0, 2, 19, 0, 10, 19, 0, 6, 19, 0, -6, 20, 0, -20, 19, 0, -10, 19, 0, -14, 19,
				0, 14 }, { 21, 0, -1 }, { 22, 0, -1 }, { 23, 0, -1 }, { 24, 0, -1 }, { 25, -7, -1, 25, 6, -1 },
				{ 26, -22, 0, 27, -10, 0, 28, 9, 0, 29, 21, 0 },
				{ 13, -37, 4, 12, -37, 8, 11, -37, -2, 16, 37, -2, 15, 37, 8, 14, 37, 4 },
				{ 30, 0, -7, 4, -74, -14, 31, 74, -14, 9, 74, 1, 32, -74, 1 },
				{ 18, 0, 43, 19, 0, 22, 19, 0, 26, 19, 0, 30, 19, 0, 38, 19, 0, 18, 19, 0, 14, 19, 0, 10, 19, 0, 34, 19,
				0, 6, 19, 0, 2, 19, 0, -38, 20, 0, -44, 19, 0, -34, 19, 0, -30, 19, 0, -26, 19, 0, -22, 19, 0, -2, 19,
				0, -10, 19, 0, -14, 19, 0, -18, 19, 0, -6 }, { 33, 0, -1 },
				{ 34, 60, 129, 34, -36, 129, 35, 36, 129, 35, -84, 129, 34, 108, 129, 34, -60, 129, 35, -12, 129, 34, 12,
				129, 34, 60, -83, 34, -36, -83, 35, 36, -83, 34, 36, -106, 35, -36, -106, 35, 60, -106, 35, -60, -106,
				35, 108, -106, 34, -84, -106, 35, -84, -83, 34, 108, -83, 34, -60, -83, 35, 12, -106, 34, -12, -106, 35,
				-12, -83, 34, 12, -83, 34, 60, -130, 34, -36, -130, 35, 36, -130, 34, 36, -153, 35, -36, -153, 35, 60,
				-153, 35, -60, -153, 35, 108, -153, 34, -84, -153, 35, -84, -130, 34, 108, -130, 34, -60, -130, 35, 12,
				-153, 34, -12, -153, 35, -12, -130, 34, 12, -130, 34, 12, 153, 34, -12, 106, 35, 12, 106, 34, -60, 153,
				34, 108, 153, 35, -84, 153, 34, -84, 106, 35, -12, 153, 35, 108, 106, 35, -60, 106, 35, 60, 106, 35,
				-36, 106, 34, 36, 106, 34, -36, 153, 35, 36, 153, 34, 60, 153, 34, 12, -36, 35, -12, -36, 34, -12, -59,
				35, 12, -59, 34, -60, -36, 34, 108, -36, 35, -84, -36, 34, -84, -59, 35, 108, -59, 35, -60, -59, 35, 60,
				-59, 35, -36, -59, 34, 36, -59, 35, 36, -36, 34, -36, -36, 34, 60, -36, 34, 12, 11, 35, -12, 11, 34,
				-12, -12, 35, 12, -12, 34, -60, 11, 34, 108, 11, 35, -84, 11, 34, -84, -12, 35, 108, -12, 35, -60, -12,
				35, 60, -12, 35, -36, -12, 34, 36, -12, 35, 36, 11, 34, -36, 11, 34, 60, 11, 35, -108, -12, 34, -108,
				11, 35, -108, -59, 34, -108, -36, 35, -108, 106, 34, -108, 153, 34, -108, -130, 35, -108, -153, 34,
				-108, -83, 35, -108, -106, 34, -108, 129, 35, 84, -12, 34, 84, 11, 35, 84, -59, 34, 84, -36, 35, 84,
				106, 34, 84, 153, 34, 84, -130, 35, 84, -153, 34, 84, -83, 35, 84, -106, 34, 84, 129, 34, 84, 58, 34,
				84, 82, 35, 84, 35, 34, -108, 58, 34, -108, 82, 35, -108, 35, 34, 60, 82, 35, 36, 82, 34, -36, 82, 34,
				36, 35, 35, -36, 35, 35, 60, 35, 35, -60, 35, 35, 108, 35, 35, -12, 82, 34, -84, 35, 35, -84, 82, 34,
				108, 82, 34, -60, 82, 35, 12, 35, 34, -12, 35, 34, 12, 82, 34, 12, 58, 35, -12, 58, 34, -60, 58, 34,
				108, 58, 35, -84, 58, 35, 36, 58, 34, -36, 58, 34, 60, 58 } },
				{ { 36, 0, 0 }, { 37, 0, 0 }, { 38, 0, 0 }, { 39, 0, 0 }, { 39, 0, 0 }, { 40, 0, 0 }, { 41, 0, 0 }, { 42, -1, 0 },
				{ 43, 0, 0 }, { 43, 0, 0 }, { 44, -1, 0 }, { 45, 0, 0 }, { 46, 0, 0 }, { 47, -1, 0 }, { 47, -1, 0 }, { 48, 0, 0 },
				{ 48, 0, 0, 49, 1, 5 }, { 50, 0, 0 }, { 50, 0, 0, 51, -1, 4 }, { 50, 0, 0, 51, -1, 4 }, { 52, 0, 0 }, { 53, -1, 0 },
				{ 54, 0, 0 }, { 55, 0, 0 }, { 55, 0, 0 } },
				{ { 56, 0, 0 }, { 56, 0, 0 }, { 56, 0, 0 }, { 57, 0, 0 }, { 57, 0, 0 }, { 57, 0, 0 }, { 58, 0, 0 } },
				{ { 59, -1, 0 }, { 60, -1, 0 }, { 61, -1, 0 }, { 62, -1, 0 }, { 63, -1, 0 }, { 64, -1, 0 }, { 65, -1, 0 } },
				{ { 66, 0, 0 }, { 67, -1, 0 } }, { { 68, 0, 0 } }, { { 69, 0, 0 }, { 70, 0, 0 }, { 71, 0, 0 }, { 72, 0, 0 }, { 73, 0, 0 } } },
				{ { { 74, 58, 58, 75, 77, 59, 76, -168, -66, 77, -59, -65, 78, -51, 22, 79, 63, -44, 80, 39, 59, 81, -62,
				-80 } },
				{ { 82, 82, -51, 83, -71, -67, 84, 6, -62, 85, -13, 3, 86, 16, 57, 87, -84, 58, 81, -72, -39 }, { 88, 0, 0 },
				{ 4, 0, 0 }, { 31, 0, 0 }, { 32, 0, 0 }, { 9, 0, 0 } },
				{ { 89, 165, -45, 83, -71, -72, 90, 9, -65, 91, -20, 2, 92, 16, 60, 87, -84, 58, 81, -72, -41 } },
				{ { 93, 139, -62, 83, -142, -61, 94, 0, -83, 95, -1, -24, 96, 0, 55, 97, 137, 71 },
				{ 98, -2, 0, 31, 75, -85, 4, -79, -85, 99, -17, 66, 99, 9, 66, 99, 38, 66, 99, -47, 66, 100, -2, 83, 100,
				-50, 83, 100, 22, 83, 100, -26, 83, 100, 46, 83, 101, 76, 83, 102, 63, 90, 103, -68, 90, 104, -81, 83,
				105, -50, 82, 105, -26, 82, 106, -3, 82, 105, 22, 82, 105, 46, 82 } }, { { 107, 195, 18, 108, 140, -51 } },
				{ { 109, 0, -3, 110, 0, 13, 111, -44, -83 },
				{ 112, 0, -6, 31, 70, -39, 4, -69, -39, 32, -69, 27, 9, 70, 27 } },
				{ { 109, -1, -3, 113, -56, -53, 114, 0, -27, 115, 0, 69, 116, 24, -53, 117, -58, 23, 117, 48, 23, 10, 0,
				-27, 10, -1, 69, 18, 100, 46, 19, 100, 25, 19, 100, 29, 19, 100, 33, 19, 100, 41, 19, 100, 21, 19, 100,
				17, 19, 100, 13, 19, 100, 37, 19, 100, 9, 20, 100, -1, 19, 100, 5, 17, 100, -2, 19, -5, 4, 20, -5, -2,
				19, -5, 8, 17, -5, -1, 19, -5, 36, 19, -5, 12, 19, -5, 16, 19, -5, 20, 19, -5, 40, 19, -5, 32, 19, -5,
				28, 19, -5, 24, 18, -5, 45 } } },
				{ { { 118, 20, 95, 119, 26, -88, 120, -63, -58, 121, 65, -57, 122, -1, 27, 123, 19, 98 },
				{ 124, -3, -35, 122, 0, 31, 125, -60, -32, 126, -6, -32, 125, 47, -33, 127, 107, -53, 128, 103, -75, 129,
				131, -83 } } },
				{ { { 130, -114, 150, 131, -47, 146, 132, -42, 130, 105, -47, 145, 105, -23, 145, 106, 0, 146, 105, 25,
				145, 105, 49, 145, 133, -52, 102, 134, -102, 154, 131, -23, 146, 131, 3, 146, 131, 28, 146, 131, 52,
				146, 135, -92, 154, 136, 113, 150, 132, 13, 130, 132, -13, 130, 132, 39, 131, 134, -65, 154, 137, -105,
				111, 137, -105, 81, 135, 101, 154, 135, -72, 154, 135, -84, 154, 135, 79, 154, 135, 91, 154, 135, 70,
				154 }, { 138, 87, -128 },
				{ 139, -90, -149, 140, -73, -152, 140, -57, -152, 141, -38, -152, 105, -108, -147, 142, -66, -155, 131,
				-108, -146, 142, -66, -151 }, { 143, 89, -80 } } },
				{ { { 0, 90, -135, 2, -94, -136, 3, -108, -136, 4, -108, -136, 5, -2, -136, 6, 67, -153, 6, -34, -153, 144,
				23, 149, 6, 37, -153, 6, 102, -153, 6, 2, -153, 6, -33, -153, 145, 79, 149, 146, -34, 149, 144, 103,
				149, 146, 47, 149, 9, 108, 148, 145, 70, 149, 145, -10, 149, 145, -1, 149, 145, 76, -135, 145, 61, -135,
				146, -72, -136, 144, 104, -135, 6, -102, -153, 6, -67, -153, 6, -32, -153, 6, -103, -153, 144, -48, 149,
				146, -105, 149, 145, -81, 149, 145, -72, 149 } } },
				{ { { 147, -105, 69, 148, -111, 59, 149, -41, 91, 137, 50, 72, 137, -105, 72, 147, 19, 69, 147, -12, 69,
				147, -43, 69, 147, -74, 69, 147, -71, 112, 147, -40, 112, 147, -9, 112, 147, 22, 112, 147, -102, 112,
				147, -106, 112, 137, 50, 82, 137, -105, 82 },
				{ 148, -111, 59, 150, -41, 100, 147, -77, 69, 147, -46, 69, 147, -15, 69, 147, 16, 69, 147, 19, 69, 147,
				-108, 69, 147, -77, 130, 147, -46, 130, 147, -16, 130, 147, 21, 130, 147, 15, 130, 147, -108, 130, 137,
				50, 72, 137, 50, 100, 137, -105, 71, 137, -105, 100 } } } };

		String[] equipPrompts = { "是否装备？", "是否扔掉？" };
		equipLabels = new String[] { "装备", "扔掉", "返回" };
		dropLabels = new String[] { "吃掉", "快捷键" };
		unequipLabels = new String[] { "卸载武器吗？", "脱掉战甲吗？", "脱掉靴子吗？", "取下指环吗？", "取下玉佩吗？" };
		menuLabels = new String[] { "装备", "物品", "武功", "地图", "任务", "系统" };
		slotNames = new String[] { "武器", "战甲", "靴子", "指环", "玉佩" };
		inventoryTabs = new String[] { "普通物品", "石头栏" };
		levelLabels = new String[] { "无等级需求", "等级需求" };
		slotIndexes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
		anchorPositions = new int[][] { { 134, 37 }, { 68, 37 }, { 1, 37 }, { 78, 57 }, { 39, 65 }, { 1, 85 }, { 24, 106 },
				{ 45, 127 }, { 10, 147 }, { 50, 165 }, { 120, 149 }, { 111, 104 } };
		// scale the positions from the 176x208 layout to 240x320
		for (int i = 0; i < anchorPositions.length; i++) {
			// Integer scaling: the first anchor (134, 37) becomes (182, 56).
			anchorPositions[i][0] = anchorPositions[i][0] * 240 / 176;
			anchorPositions[i][1] = anchorPositions[i][1] * 320 / 208;
		}
		tabNames = new String[] { "购买", "出售", "熔炼" };
		statLabels = new String[] { "赵云", "等级 ", "经验 ", "生命 ", "真气 ", "攻击 ", "闪避 ", "金钱 ", "力量 ",
				"身法 ", "内功 ", "外功 ", "潜能 ", "防御 ", "技能 ", "" };
		bonusIndices = new byte[][] { { 0, 2, 6 }, { 0, 1, 4 }, { 0, 1, 9 }, { 0, 1, 14 }, { 0, 1, 19 }, { 0, 1, 24 } };
	}
}
