/*
 * Shared base for fighting units: states holds type, position, target position, state, direction
 * and animation frame, and stats holds numeric attributes. attack resolves one hit (dodge, element
 * effect, bonuses, crit, defence) and then knocks a survivor back through moveToward and
 * setHeading. Every move writes a proposed point into states[3],[4] and checks it with
 * GameData.isTileBlocked, then either commits it to states[1],[2] or resets it to the current
 * position. The overlay tile is cleared before a move and rewritten with stats[0] after it. Status
 * effects run as startAction, then updateAction once per tick, then endAction, which restores the
 * stats that prepareAction lowered.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 怪物与角色共用的战斗单位：属性、状态、坐标方向、移动与状态效果。
 * */
public abstract class BattleUnit implements Fonts {
	//动作计时帧数
	public int frames, phase=0;
	/**
	 * Copies the values, so later writes to the caller's array do not reach this unit.
	 */
	public final void setStates(final int[] rhs) {
		states = new int[rhs.length];
		System.arraycopy(rhs, 0, states, 0, states.length);
	}
	//0类型/1,2坐标/3,4目标坐标/5状态/6方向/7动画帧
	public int[] states;
	//属性：0编号/3步长/5血/6魔/7血上限/8魔上限/9攻击/10防御/13元素/14等级
	public int[] stats;
	/**
	 * Copies the values, like setStates.
	 */
	public final void setStats(final int[] rhs) {
		stats = new int[rhs.length];
		System.arraycopy(rhs, 0, stats, 0, stats.length);
	}
	public static Random random = new Random();
	//行走目标坐标与到达后的朝向
	public int goalX, goalY, dwell;
	/**
	 * Each element is a String[2] queued by takeDamage: display text, then "0".
	 */
	public Vector messages = new Vector();
	/**
	 * zone picks the animation variant for getAnimationId; altZone is the variant read by
	 * getStepValue(false), set by moveToward and moveTo.
	 */
	public int zone, altZone;
	public String name;
	public final void setElement(int element) {
		// Only elements 0 to 4 are kept, matching the five entries of levelColors and
		// statusLabels; anything else becomes 0.
		if (element < 0 || element > 4) {
			element = 0;
		}
		stats[13] = element;
	}

	public final int getElement() {
		return stats[13];
	}

	public final void setLevel(int level) {
		// Negative levels are stored as 0.
		if (level < 0) {
			level = 0;
		}
		stats[14] = level;
	}

	public final int getLevel() {
		return stats[14];
	}

	public final void takeDamage(int amount, String text) {
		final String[] message = new String[2];
		message[1] = "0";
		String s;
		if (text == null) {
			// With no text, the shown number is the negated amount, so 12 damage shows "-12".
			s = String.valueOf(-amount);
		} else {
			s = text;
			message[1] = "0";
		}
		message[0] = s;
		messages.addElement(message);
		// Caps the loss at current HP, and the floor below keeps HP from going under zero.
		if (amount > stats[5]) {
			amount = stats[5];
		}
		stats[5] -= amount;
		if (stats[5] < 0) {
			stats[5] = 0;
		}
	}

	public abstract int update(final int keyCode);

	public final void drainEnergy(final int amount) {
		// MP never drops below zero.
		stats[6] -= amount;
		if (stats[6] < 0) {
			stats[6] = 0;
		}
	}

	public final boolean isDead() {
		// State 7 counts as dead even if HP is left, and attack and updateAction set it on death.
		return stats[5] <= 0 || states[5] == 7;
	}

	public abstract void draw(final Graphics graphics, final int x, final int y);

	/**
	 * Set by setHeading; tells advance whether X takes its step from dirY (true) or from dirX
	 * (false).
	 */
	private boolean mainAxisX;
	// 方向分量/步进偏移：方向X/Y/步进X/Y
	public int dirX, dirY, stepX, stepY;
	public final void setPosition(final int x, final int y) {
		states[1] = x;
		states[2] = y;
	}

	public final void setTarget(final int x, final int y) {
		states[3] = x;
		states[4] = y;
	}

	public final void setDirection(final int frames) {
		// Restarts the frame timer and stores the value as the direction in states[6].
		this.frames = 0;
		states[6] = frames;
	}

	public void setState(final int state) {
		// Resets the frame timer and states[7], so the new state's animation starts at frame 0.
		frames = 0;
		states[5] = state;
		states[7] = 0;
	}

	public final int getAltDirection() {
		// Pairs direction 0 with 1 and 2 with 3, so 2 gives 3 and 1 gives 0.
		return (states[6] == 0 || states[6] == 2) ? (states[6] + 1) : (states[6] - 1);
	}

	public BattleUnit() {
		// action -1 means no status effect is running.
		action = -1;
		actionTicks = 0;
		elapsed = 0;
		actionFlag = 0;
		blockedSteps = 0;
	}

	/**
	 * Chance grows with level in steps of 10. Level 30 gives tier=3, so 6-2+10 = 14 percent.
	 */
	private boolean rollBonusChance() {
		// Level 0 gives tier 0 and a 10 percent chance.
		final int tier = stats[14] / 10;
		return GameData.rollPercent(tier * 2 - tier * 70 / 100 + 10);
	}

	/**
	 * When the target is a Creature the attacker is cast to Player, so only a Player may attack a
	 * Creature.
	 */
	public final void attack(final BattleUnit battleUnit) {
		//角色闪避
		if (battleUnit instanceof Player && GameData.rollPercent(battleUnit.stats[28])) {
			battleUnit.takeDamage(0, "s闪避");
			return;
		}
		//基础攻击
		int power = stats[9];
		// 元素附加效果
		if (battleUnit.states[0] < 26 &&
				GameData.elementIndexOf(stats[13], battleUnit.getElement()) != 1 &&
				getLevel() > 0 &&//等级>0
				GameData.rollPercent(battleUnit instanceof Creature ? 100 : 100)) {
			// Element 0 adds the attacker's level to power, elements 1 to 3 always start the
			// matching status on the target, and element 4 starts stun only when rollBonusChance
			// succeeds. Both branches of the roll above pass 100.
			switch (stats[13]) {
				//附加等级伤害
				case 0: {
					power += stats[14];
					break;
				}
				//中毒/冰冻/降低攻防
				case 1:
				case 2:
				case 3: {
					battleUnit.startAction(this, stats[13]);
					break;
				}
				//概率眩晕
				case 4: {
					if (this.rollBonusChance()) {
						battleUnit.startAction(this, stats[13]);
						break;
					}
					break;
				}
			}
		}
		//角色攻击怪物时的加成
		if (battleUnit instanceof Creature) {
			if(((Player)this).buffActive){
				power+=((Player)this).buffValue;
			}
			// Zones 2 to 4 add a skill bonus from GameData.getSkillEffect.
			if ((2 <= this.zone && this.zone <= 4)) {
				power += GameData.getSkillEffect(0, this.zone);
			}
			//角色暴击
			if (GameData.rollPercent((this.stats[27] > 20) ? 20 : this.stats[27])) {
				// The crit chance is stats[27] percent, capped at 20.
				power *= 2;
			}
		}
		final int rolled = power * (90 + GameData.randomInt(20)) / 100;
		int flat = 0;
		// Example: rolled 100 against defence 30 gives reduced 75-30=45 and flat 25, for 70
		// damage; against defence 90, reduced is -15, clipped to 0, so 25 damage. A quarter of the
		// roll always gets past defence.
		final int reduced = rolled * 75 / 100 - battleUnit.stats[10];//随机值*0.75-对方防御值
		flat = rolled * 25 / 100;//实际攻击为随机值*0.25 + （随机值*0.75-对方防御值）；
		battleUnit.takeDamage(((reduced < 0) ? 0 : reduced) + ((flat < 0) ? 0 : flat), null);
		// On death the Player gets the reward, the target goes to state 7, and type 24 also sets
		// GameData.flags[4].
		if (battleUnit.isDead()) {
			if (battleUnit instanceof Creature) {
				((Player) this).grantReward(battleUnit);
			}
			battleUnit.setState(7);
			if (battleUnit.states[0] == 24) {
				GameData.flags[4] = true;
			}
		} else {
			//角色动作编号
			int value = 0;
			if (battleUnit instanceof Creature) {
				value = this.getAnimValue();
				if (battleUnit.states[0] == 24) {
					value = 0;
				} else if (battleUnit.states[0] == 25 && value == 2) {
					value = 0;
				}
				// In zones 0 and 1, any value but 2 alerts the Creature and stores the attacker's
				// direction in speed, which moveBackward later uses as its direction.
				if (this.zone == 0 || this.zone == 1) {
					if (value == 2) {
						((Creature) battleUnit).alerted = false;
					} else {
						((Creature) battleUnit).alerted = true;
						((Creature) battleUnit).speed = this.states[6];
					}
				} else {
					((Creature) battleUnit).alerted = false;
				}
			}
			// A surviving target enters state 6 and heads relative to the attacker's position.
			battleUnit.moveToward(this, value);
		}
	}

	/**
	 * Walks the cumulative frame lengths in frameDurations to find the segment holding animation frame
	 * states[7]. Returns left, top, width, height, or null when the sprite entry is not kind 13.
	 */
	public final int[] getBounds() {
		final int mapTile = GameData.getAnimationId(states[0], states[5], states[6], zone);
		int frameStart = 0;
		int segment = 0;
		final int segmentCount = Midlet.frameDurations[BattleUnit.getAnimGroup(states[0])][mapTile].length;
		// Keeps the last segment whose start is at or below states[7]. For lengths {3,4,5} the
		// starts are 0, 3 and 7, so frame 5 falls in segment 1.
		for (int i = 0; i < segmentCount; ++i) {
			if (states[7] >= frameStart) {
				segment = i;
			}
			frameStart += Midlet.frameDurations[BattleUnit.getAnimGroup(states[0])][mapTile][i];
		}
		final int recordLength = GameData.mapLayers[states[0]][mapTile][segment].length;
		// The last three shorts of a record are the sprite index, the X offset and the Y offset.
		final short sprite = GameData.mapLayers[states[0]][mapTile][segment][recordLength - 3];
		final short offsetX = GameData.mapLayers[states[0]][mapTile][segment][recordLength - 2];
		final short offsetY = GameData.mapLayers[states[0]][mapTile][segment][recordLength - 1];
		int shiftX;
		// Direction 1 mirrors the X offset.
		if (states[6] == 1) {
			shiftX = -offsetX;
		} else {
			shiftX = offsetX;
		}
		if (GameData.mapItems[sprite][0] == 13) {
			//左X/上Y/幅/高
			return new int[]{states[1] + shiftX - (GameData.mapItems[sprite][3] >> 1), states[2] + offsetY - (GameData.mapItems[sprite][4] >> 1), GameData.mapItems[sprite][3], GameData.mapItems[sprite][4]};
		}
		return null;
	}

	public final int[] getHitBox() {
		//左X/上Y/幅/高
		return new int[]{this.states[1] - 8, this.states[2] - 35, 16, 30};
	}

	public final boolean hasFrame() {
		return this.getAnimValue() != -1;
	}

	//按类型编号取动画组
	public static final int getAnimGroup(final int type) {
		if (2 <= type) {
			if (19 <= type) {
				if (24 <= type) {
					return type - 24 + 4;
				}
				return 3;
			}
			return 2;
		}
		return type;
	}

	// 获取正在播的动作值
	public final int getAnimValue() {
		final int animGroup = BattleUnit.getAnimGroup(this.states[0]);
		final int mapTile = GameData.getAnimationId(this.states[0], this.states[5], this.states[6], this.zone);
		// frameActions rows hold 4 values: frame, step, animation value and delay. Returns -1 when the
		// current frame has no row.
		for (int length = Midlet.frameActions[animGroup][mapTile].length, i = 0; i < length; i += 4) {
			if (Midlet.frameActions[animGroup][mapTile][i] == this.states[7]) {
				return Midlet.frameActions[animGroup][mapTile][i + 2];
			}
		}
		return -1;
	}

	public final void moveForward() {
		// Swaps the frame's step value in for stats[3] so tryMove steps that far in the facing
		// direction, then restores the normal step length.
		final int stepValue = this.getStepValue(true);
		if (stepValue != 0) {
			final int savedStep = this.stats[3];
			this.stats[3] = stepValue;
			this.tryMove(this.states[6]);
			this.stats[3] = savedStep;
		}
	}

	public final void moveBackward() {
		// Negates the frame step, so clampStep moves the other way along the direction stored in
		// Creature.speed; this must be a Creature.
		final int step = -this.getStepValue(true);
		if (step != 0) {
			final int savedStep = this.stats[3];
			this.stats[3] = step;
			this.tryMove(((Creature) this).speed);
			this.stats[3] = savedStep;
		}
	}

	//动作中的移动值
	public final int getStepValue(final boolean useZone) {
		final int animGroup = BattleUnit.getAnimGroup(this.states[0]);
		// With false, the altZone variant is read; it is the one stored during knockback.
		final int mapTile = GameData.getAnimationId(this.states[0], this.states[5], this.states[6], useZone ? this.zone : this.altZone);
		for (int length = Midlet.frameActions[animGroup][mapTile].length, i = 0; i < length; i += 4) {
			if (Midlet.frameActions[animGroup][mapTile][i] == this.states[7]) {
				return Midlet.frameActions[animGroup][mapTile][i + 1];
			}
		}
		return 0;
	}

	public final int getFrameDelay() {
		final int animGroup = BattleUnit.getAnimGroup(this.states[0]);
		// Column 3 of the frame's row; returns 0 when the frame has no row.
		final int mapTile = GameData.getAnimationId(this.states[0], this.states[5], this.states[6], this.zone);
		for (int length = Midlet.frameActions[animGroup][mapTile].length, i = 0; i < length; i += 4) {
			if (Midlet.frameActions[animGroup][mapTile][i] == this.states[7]) {
				return Midlet.frameActions[animGroup][mapTile][i + 3];
			}
		}
		return 0;
	}

	public final void moveToward(final BattleUnit battleUnit, final int altZone) {
		// State 6 plus a clamped heading; the altZone set here is used by stepBack.
		this.setState(6);
		this.altZone = altZone;
		this.setHeading(battleUnit.states[1], battleUnit.states[2],true);
	}

	public final void moveTo(final int x, final int y, final int altZone) {
		this.setState(6);
		this.altZone = altZone;
		this.setHeading(x, y,true);
	}

	public final void stepBack() {
		// Moves along the heading from setHeading by the negated altZone frame step; frames with
		// no step do nothing.
		final int step = -this.getStepValue(false);
		if (step != 0) {
			this.advance(step);
		}
	}
	//算出角度 装入dirX,dirY 以方便advance()用
	public final void setHeading(final int destX, final int destY,final boolean axisFlag) {
		// dx and dy are this position minus the destination. When |dy|>|dx| the ratio is
		// |dy/dx|*1000 and mainAxisX stays true; otherwise it is |dx/dy|*1000 and mainAxisX is
		// false. When the points share an X or a Y, 90 or 0 degrees is used instead.
		int angle = 0;
		final int dy = this.states[2] - destY;
		final int dx = this.states[1] - destX;
		this.mainAxisX = true;
		if (dx == 0 || dy == 0) {
			if (dx == 0) {
				angle = 90;
			} else if (dy == 0) {
				angle = 0;
			}
		} else {
			int ratio;
			if (Math.abs(dy) > Math.abs(dx)) {
				ratio = Math.abs(dy * 1000 / dx);
			} else {
				this.mainAxisX = false;
				ratio = Math.abs(dx * 1000 / dy);
			}
			angle = GameData.getAngle(ratio);
		}
		if(axisFlag) {
			// With axisFlag, the angle is held between 25 and 65 degrees, so the heading is never
			// fully along one axis.
			if (angle > 65) {
				angle = 65;
			} else if (angle < 25) {
				angle = 25;
			}
		}
		this.dirX = GameData.getSine(angle);
		this.dirY = GameData.getCosine(angle);
		// The signs follow dx and dy, so a positive distance in advance moves away from the
		// destination. For example, with dx<0 the X step turns negative, moving further left.
		if (this.mainAxisX) {
			if (dy < 0) {
				this.dirX = -this.dirX;
			}
			if (dx < 0) {
				this.dirY = -this.dirY;
			}
		} else {
			if (dx < 0) {
				this.dirX = -this.dirX;
			}
			if (dy < 0) {
				this.dirY = -this.dirY;
			}
		}
	}
	//按方向分量前进,限制在地图内并检查碰撞
	public final boolean advance(final int distance) {
		if (mainAxisX) {
			// Products are divided by 10000 to turn the direction parts into whole pixels.
			stepX = (distance * dirY) / 10000;
			stepY  = (distance * dirX) / 10000;
		} else {
			stepX = (distance * dirX) / 10000;
			stepY  = (distance * dirY) / 10000;
		}
		boolean moved = true;
		// Clears the overlay cell at the old position; the final position is marked with stats[0]
		// at the end, even if the move is blocked.
		GameCanvas.tileLayer.setOverlayTile(this.states[1], this.states[2], (byte)0);
		this.states[3] += stepX;
		this.states[4] += stepY;
		// A target on or past a map edge is pulled back to 8 pixels inside it.
		if (this.states[3] <= 0) {
			this.states[3] = 8;
		} else if (this.states[3] >= TileMapRenderer.mapPixelWidth) {
			this.states[3] = TileMapRenderer.mapPixelWidth - 8;
		}
		if (this.states[4] <= 0) {
			this.states[4] = 8;
		} else if (this.states[4] >= TileMapRenderer.mapPixelHeight) {
			this.states[4] = TileMapRenderer.mapPixelHeight - 8;
		}
		if (GameData.isTileBlocked(this.states[3], this.states[4])) {
			this.setTarget(this.states[1], this.states[2]);
			moved = false;
		} else {
			this.setPosition(this.states[3], this.states[4]);
		}
		GameCanvas.tileLayer.setOverlayTile(this.states[1], this.states[2], (byte)this.stats[0]);
		return moved;
	}

	/**
	 * Indexed by element stats[13], 0 to 4.
	 */
	private static final int[] levelColors = {16765780, 565248, 165886, 16713474, 6696214};

	public final void drawStatus(final Graphics graphics, final int x, final int y) {
		// Themes 1 and 3 draw the bars, and themes 2 and 3 draw the name; theme 3 raises the name
		// to 43 pixels to clear the bars.
		if (GameCanvas.themeIndex == 1 || GameCanvas.themeIndex == 3) {
			final int barX = x - 10;
			final int barY = y - 40;
			// Width runs from 1 to 21; 50 of 200 HP gives 5+1=6. HP max must not be zero.
			final int hpWidth = this.stats[5] * 20 / this.stats[7] + 1;
			graphics.setColor(16711680);
			graphics.fillRect(barX, barY, hpWidth, 2);
			graphics.setColor(0);
			graphics.drawRect(barX, barY, 20, 2);
			graphics.setColor(BattleUnit.levelColors[this.stats[13]]);
			graphics.fillArc(barX - 4, barY - 1, 4, 4, 0, 360);
			graphics.setColor(0);
			graphics.drawArc(barX - 4, barY - 1, 4, 4, 0, 360);
			// Only types 0 and 1 get an MP bar.
			if (this.states[0] <= 1) {
				final int mpY = barY + 4;
				final int mpWidth = this.stats[6] * 20 / this.stats[8] + 1;
				graphics.setColor(255);
				graphics.fillRect(barX, mpY, mpWidth, 2);
				graphics.setColor(0);
				graphics.drawRect(barX, mpY, 20, 2);
			}
		}
		if (GameCanvas.themeIndex == 2 || GameCanvas.themeIndex == 3) {
			// Types 0 and 1 get one colour, 24 and 25 another, and every other type a third.
			graphics.setColor((this.states[0] > 1) ? ((this.states[0] == 24 || this.states[0] == 25) ? 16776960 : 16777215) : 65280);
			graphics.drawString(new StringBuffer().append(this.name).append(GameData.getElementName(this.stats[13])).toString(), x, y - ((GameCanvas.themeIndex == 2) ? 40 : 43), 33);
		}
	}


	public final void setGoal(final int goalX, final int goalY, final int dwell) {
		this.goalX = goalX;
		this.goalY = goalY;
		this.dwell = dwell;
		this.blockedSteps = 0;
		// State 4 is the walking state that walkToGoal finishes.
		this.setState(4);
	}

	public final int walkToGoal() {
		// Closes the X gap before the Y gap: direction 1 is +X, 0 is -X, 3 is +Y and 2 is -Y.
		if (this.states[1] < this.goalX) {
			this.states[6] = 1;
			this.stepInDirection(this.states[6]);
		} else if (this.states[1] > this.goalX) {
			this.states[6] = 0;
			this.stepInDirection(this.states[6]);
		} else if (this.states[2] < this.goalY) {
			this.states[6] = 3;
			this.stepInDirection(this.states[6]);
		} else if (this.states[2] > this.goalY) {
			this.states[6] = 2;
			this.stepInDirection(this.states[6]);
		}
		// Stops after 4 blocked steps or on arrival, then turns to the dwell direction and returns
		// Integer.MAX_VALUE; it returns 0 while still walking.
		if (this.blockedSteps == 4 || (this.states[1] == this.goalX && this.states[2] == this.goalY)) {
			this.setState(0);
			this.setDirection(this.dwell);
			return Integer.MAX_VALUE;
		}
		return 0;
	}

	public final void stepInDirection(final int direction) {
		GameCanvas.tileLayer.setOverlayTile(this.states[1], this.states[2], (byte)0);
		this.clampStep(direction);
		// Snaps an overshoot back to the goal: x 95, goal 100, step 8 gives 103, then 100.
		switch (direction) {
			case 0: {
				if (this.states[3] < this.goalX) {
					this.states[3] = this.goalX;
					break;
				}
				break;
			}
			case 1: {
				if (this.states[3] > this.goalX) {
					this.states[3] = this.goalX;
					break;
				}
				break;
			}
			case 2: {
				if (this.states[4] < this.goalY) {
					this.states[4] = this.goalY;
					break;
				}
				break;
			}
			case 3: {
				if (this.states[4] > this.goalY) {
					this.states[4] = this.goalY;
					break;
				}
				break;
			}
		}
		if (GameData.isTileBlocked(this.states[3], this.states[4])) {
			// Each blocked step counts toward the limit of 4 in walkToGoal.
			++this.blockedSteps;
			this.setTarget(this.states[1], this.states[2]);
		} else {
			this.setPosition(this.states[3], this.states[4]);
		}
		GameCanvas.tileLayer.setOverlayTile(this.states[1], this.states[2], (byte)this.stats[0]);
	}

	public final boolean tryMove(final int direction) {
		boolean moved = true;
		GameCanvas.tileLayer.setOverlayTile(this.states[1], this.states[2], (byte)0);
		this.clampStep(direction);
		if (GameData.isTileBlocked(this.states[3], this.states[4])) {
			this.setTarget(this.states[1], this.states[2]);
			moved = false;
		} else {
			this.setPosition(this.states[3], this.states[4]);
		}
		GameCanvas.tileLayer.setOverlayTile(this.states[1], this.states[2], (byte)this.stats[0]);
		return moved;
	}

	// 按步长stats[3]沿方向移动目标坐标
	public final void clampStep(final int direction) {
		// Moves the target only when a full step stays inside the map; otherwise the target is
		// left as it was, and no partial step is taken.
		switch (direction) {
			case 0: {
				if (this.states[3] > this.stats[3]) {
					this.states[3] -= this.stats[3];
					break;
				}
				break;
			}
			case 1: {
				if (this.states[3] < TileMapRenderer.mapPixelWidth - this.stats[3]) {
					this.states[3] += this.stats[3];
					break;
				}
				break;
			}
			case 2: {
				if (this.states[4] > this.stats[3]) {
					this.states[4] -= this.stats[3];
					break;
				}
				break;
			}
			case 3: {
				if (this.states[4] < TileMapRenderer.mapPixelHeight - this.stats[3]) {
					this.states[4] += this.stats[3];
					break;
				}
				break;
			}
		}
	}

	/**
	 * action is -1 for none or 1 to 4 for poison, freeze, weaken or stun; actionFlag is the poison
	 * damage per hit.
	 */
	public int action, actionExtra, actionFlag, blockedSteps;
	/**
	 * actionTicks is the length in updateAction calls, and elapsed is the count so far.
	 */
	private int actionTicks, elapsed;
	/**
	 * The original values that the running effect lowered, put back by endAction.
	 */
	private int[] savedStats;

	public final void startAction(final BattleUnit battleUnit, final int effect) {
		// Ends the running effect first so its stats are restored before new originals are saved;
		// otherwise a second slow would save the already halved step.
		if (this.action != -1) {
			this.endAction();
		}
		this.action = effect;
		this.prepareAction(battleUnit, this.action);
	}

	public final void updateAction() {
		switch (this.action) {
			case 1:
			case 2:
			case 3:
			case 4: {
				++this.elapsed;
				if (this.elapsed > this.actionTicks) {
					this.endAction();
				} else if (this.action == 1 && this.elapsed % 13 == 0) {
					this.takeDamage(this.actionFlag, null);
				}
				// Dying from poison sets state 7 and ends the effect.
				if (this.isDead()) {
					this.setState(7);
					this.endAction();
				}
				break;
			}
		}
	}

	public final void endAction() {
		if (this.action == 2) {
			this.stats[3] = this.savedStats[0];
		} else if (this.action == 3) {
			this.stats[9] = this.savedStats[0];
			this.stats[10] = this.savedStats[1];
		}
		this.action = -1;
		this.actionTicks = 0;
		this.elapsed = 0;
		this.actionFlag = 0;
		this.actionExtra = 0;
	}
	// 根据攻击者等级计算状态效果的持续时间与数值
	private void prepareAction(final BattleUnit battleUnit, final int flag) {
		int actionTicks = 0;
		int actionFlag = 0;
		// For attacker level 30, tier is 4. Poison lasts 16*7/100+3=4, which becomes 66 ticks,
		// with 16-2+2=16 damage per hit. Freeze lasts 2, which becomes 33 ticks, and halves the
		// step. Weaken lasts 8-3+1=6, which becomes 100 ticks, at 30 percent attack and defence.
		// Stun lasts 16 ticks.
		final int tier = battleUnit.stats[14] / 10 + 1;
		switch (flag) {
			case 1: {
				actionTicks = tier * tier * 7 / 100 + 3;
				actionFlag = tier * 4 - tier * 70 / 100 + 2;
				break;
			}
			case 2: {
				actionTicks = tier * tier * 4 / 100 + 2;
				actionFlag = 1;
				this.savedStats = new int[2];
				this.savedStats[0] = this.stats[3];
				this.savedStats[1] = 0;
				this.stats[3] >>= 1;
				break;
			}
			case 3: {
				actionTicks = tier * 2 - tier * 99 / 100 + 1;
				actionFlag = 0;
				this.savedStats = new int[2];
				this.savedStats[0] = this.stats[9];
				this.savedStats[1] = this.stats[10];
				this.stats[9] = this.stats[9] * 30 / 100;
				this.stats[10] = this.stats[10] * 30 / 100;
				break;
			}
			case 4: {
				actionTicks = 1;
				actionFlag = 0;
				break;
			}
		}
		// Scales with integer division by 60, so 1 becomes 16.
		this.actionTicks = actionTicks * 1000 / 60;
		this.actionFlag = actionFlag;
	}

	/**
	 * The frame cursor returned by drawAnimatedLayer, passed back on the next draw.
	 */
	private int animFrame;
	/**
	 * One label for each action index from 1 to 4; index 0 is empty.
	 */
	private static final String[] statusLabels = {"", "\u6bd2", "\u51b0", "\u964d", "\u6655"};

	public final void drawAction(final Graphics graphics, final int x, final int y) {
		// Nothing is drawn with no effect or in the death state; weaken (3) draws only its label.
		if (this.action <= -1 || this.states[5] == 7) {
			return;
		}
		graphics.setColor(65535);
		graphics.drawString(BattleUnit.statusLabels[this.action], x, y - 50, 33);
		switch (this.action) {
			case 1: {
				this.animFrame = GameData.drawAnimatedLayer(graphics, 0, 30, x, y - 25, this.animFrame, false);
				break;
			}
			case 2:
				this.animFrame = GameData.drawAnimatedLayer(graphics, 0, 29, x, y - 25, this.animFrame, false);
				break;
			case 4:
				this.animFrame = GameData.drawAnimatedLayer(graphics, 0, 28, x, y - 40, this.animFrame, false);
				break;
		}
	}
}
