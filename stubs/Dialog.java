import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the phone's billing front end. Billing is not rebuilt: every purchase shows a
 * prompt, then answers unpaid ("购买未成功！"), so dialogProgress stays below dialogLength. Only a
 * test sets paid, and then each purchase completes the way its caller expects. Scenes: 0 the
 * purchase that opens maps 2 and 4, 1 more save chances (show/paint/handleKey from MenuScreen),
 * 2 the revive after death, 3 the treasure hall (珍藏阁); drawPanel/handleKey also serve the
 * main menu's 金币充值 panel. It also holds the plain texts 11..14 the game shows elsewhere.
 */
public final class Dialog {
	/** The one paid state. Only a test sets it. */
	public static boolean paid;
	/** Cleared by the callers before a scene; nothing here needs it. */
	public static boolean exiting;
	/** The prompt was answered and the notice is up; the next key ends the purchase. */
	public static boolean dismissed;
	public static int pageIndex;
	public static int dialogProgress;
	public static int dialogLength = 1;
	private static final String[] prompts = { "进入新地图需要购买，购买吗？", "购买5次保存机会吗？",
			"购买原地复活吗？", "确定要购买吗？", "确定要充值金币吗？" };
	public String[] texts = new String[15];
	private GameCanvas canvas;
	private int scene = -1;
	/** The treasure-hall row chosen for the prompt, -1 while the list is shown. */
	private int row = -1;

	public Dialog(GameCanvas paramGameCanvas) {
		this.canvas = paramGameCanvas;
		this.texts[11] = "　　本游戏讲述赵云征战沙场、单骑救主的故事。玩家可以打怪升级，收集装备，修炼武功，完成各种任务。本版本不提供计费，所有购买都不会成功。";
		this.texts[12] = "按5键对话和攻击，按#键收起或展开界面，右软键打开游戏菜单。";
		this.texts[13] = "生命值不足一半请及时服用药品或撤离战场！";
		this.texts[14] = "提示：装备的暗属性需要激活后才能生效。";
	}

	/** Wraps text to width w and draws it from (x, y) in the current colour, as far as h allows. */
	public static void drawParagraph(Graphics paramGraphics, String paramString, int x, int y,
			int w, int h, int flags) {
		int start = 0;
		int line = 0;
		for (int i = 1; i <= paramString.length() && (line + 1) * GameCanvas.lineHeight <= h; i++) {
			if (i == paramString.length()
					|| Fonts.smallFont.stringWidth(paramString.substring(start, i + 1)) > w) {
				paramGraphics.drawString(paramString.substring(start, i), x,
						y + line++ * GameCanvas.lineHeight, 20);
				start = i;
			}
		}
	}

	/** Region is {id, x, y, w, h} as in the MenuScreen layouts. */
	public void drawTextBox(Graphics paramGraphics, String paramString, int[] region, int color,
			boolean flag) {
		paramGraphics.setColor(color);
		drawParagraph(paramGraphics, paramString, region[1], region[2], region[3], region[4], 0);
	}

	/** The about page needs nothing prepared: drawParagraph wraps as it draws. */
	public void open() {
	}

	public void setScene(byte paramByte) {
		this.scene = paramByte;
		this.row = -1;
		dismissed = exiting = false;
		if (paramByte == 3)
			GameCanvas.hud.initTreasure();
	}

	public void show(byte paramByte) {
		setScene(paramByte);
	}

	/** Prompt, then notice: -1 bought, -2 back or unpaid, 0 still open. */
	private int answer(int key) {
		if (dismissed) {
			dismissed = false;
			return paid ? -1 : -2;
		}
		if (key == 5 || key == 6 || key == 53)
			dismissed = true;
		return key == 7 ? -2 : 0;
	}

	private void box(Graphics paramGraphics, String prompt) {
		GameCanvas.hud.drawDialogBox(paramGraphics, dismissed ? (paid ? "购买成功！" : "购买未成功！")
				: prompt, GameCanvas.centerX, GameCanvas.centerY);
	}

	private static void heal() {
		GameCanvas.world.stats[5] = GameCanvas.world.stats[7];
		GameCanvas.world.stats[6] = GameCanvas.world.stats[8];
	}

	/** Scene 0: bought opens maps 2 and 4; otherwise the hero leaves the field. */
	public void update(int key) {
		end(answer(key));
	}

	/** Scene 2: bought revives the hero where he fell; otherwise he leaves the field. */
	public void onKeyDown(int key) {
		end(answer(key));
	}

	private void end(int result) {
		if (result == -2)
			this.canvas.beginRetreat();
		if (result != -1)
			return;
		if (this.scene == 0) {
			dialogProgress = dialogLength;
		} else {
			heal();
			GameCanvas.world.setState(0);
		}
		this.canvas.resetToGameplay();
	}

	/** Scene 3: the game's treasure list, then the purchase prompt for the chosen row. */
	public void onKeyUp(int key) {
		if (this.row < 0) {
			int r = GameCanvas.hud.handleTreasureKey(key);
			if (r == -2)
				this.canvas.resetToGameplay();
			else if (r >= 0)
				this.row = r;
			return;
		}
		int r = answer(key);
		if (r == -1 && this.row == 0) {
			heal();
		} else if (r == -1) {
			String s = MenuScreen.treasureRows[this.row][0];
			int e = 0;
			while (!s.endsWith(GameData.elementNames[e]))
				e++;
			GameCanvas.world.addCard(GameData.buildBattleUnit(Integer.parseInt(s.substring(0, s.indexOf(' '))), e));
		}
		if (r != 0)
			this.row = -1;
	}

	public void draw(Graphics paramGraphics) {
		if (this.scene == 3) {
			GameCanvas.hud.drawTreasure(paramGraphics);
			if (this.row >= 0)
				box(paramGraphics, prompts[3]);
			return;
		}
		this.canvas.drawWorld(paramGraphics);
		box(paramGraphics, prompts[this.scene]);
	}

	/** The save-chances prompt, drawn over the save menu. */
	public void paint(Graphics paramGraphics) {
		box(paramGraphics, prompts[1]);
	}

	/** The 金币充值 panel. */
	public void drawPanel(Graphics paramGraphics) {
		MenuScreen.drawBackground(paramGraphics);
		box(paramGraphics, prompts[4]);
	}

	/**
	 * Keys of the save prompt (scene 1: bought adds five save chances, the caller then offers the
	 * save) and of the 金币充值 panel (back to where pushSubPhase was called).
	 */
	public int handleKey(int key) {
		int r = answer(key);
		if (r != 0) {
			if (this.scene != 1)
				this.canvas.popSubPhase();
			else if (r == -1)
				GameCanvas.chapter += 5;
			this.scene = -1;
		}
		return r;
	}
}
