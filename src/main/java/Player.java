/*
 * Drives the player's battle unit. Each tick, update counts down cooldowns and the buff, turns
 * GameCanvas.lastKeyCode into pendingAction, and dispatches on states[5] to the select, confirm,
 * skill-round, wait or end handler, then returns phase. Equipped cards are kept in cardsById and
 * referenced by id from stats[22] to stats[26]. The card totals and the skill-table bonus are
 * added into stats, and both are recomputed from current state. So each one must be subtracted
 * with its revert call before equipment or skill levels change. grantReward feeds experience,
 * gold, cards and records back in after a defeat.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends BattleUnit
{

	/**
	 * Indexed by grantReward: entry 0 goes before a new level number, entries 3 and 4 wrap a
	 * gained item's label, and entry 5 is logged when addCard refuses a card.
	 */
	public static final String[] MESSAGES = 
		{ "\u5347\u7ea7 ", "\u5f97\u7ecf\u9a8c ", "\u5f97\u91d1\u94b1 ", "\u5f97<", ">", 
				"\u5305\u88f9\u5df2\u6ee1\uff01" };
	/**
	 * Set to 100 by readInput when no key is recognised; 0 to 3 are facing directions, 4 comes
	 * from the confirm key outdoors, and 6 is a skill request that passed its cost and cooldown
	 * checks.
	 */
	private int pendingAction;
	/**
	 * Holds the stock slot that readInput last applied through applyItem.
	 */
	public int targetSlot = 0;

	/**
	 * One cooldown per unit of table 0, so zone values must stay below getSkillCount(0).
	 */
	public int[] cooldowns = new int[GameData.getSkillCount(0)];
	
	/**
	 * Counts down once per update while buffActive; applyItem starts it at 500.
	 */
	public int buffTimer;
	
	public boolean buffActive;
	
	public int buffValue;
	
	public Vector pendingEvents;
	
	public Vector eventHistory;
	
	public boolean isDirty;
	
	public int nextCardId;
	
	public int nextRecordId;
	
	/**
	 * Keys are decimal strings of nextCardId, which only increases here, so a removed id is not
	 * handed out again by addCard.
	 */
	public Hashtable cardsById = new Hashtable();
	
	public Hashtable recordsById = new Hashtable();
	
	/**
	 * Incremented once per grantReward call.
	 */
	public int eventCount;
	
	/**
	 * Indexed by the animation frame in states[7] during zone 2 rounds, so that frame must stay
	 * below 23; the value is how many trailing copies draw paints.
	 */
	public static final int[] ROUND_WEIGHTS = { 0, 1, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4, 
			4, 4, 4, 4, 4, 4, 4, 3, 2, 1 };
	
	/**
	 * Counts how many times a zone 3 round has restarted; handleRound allows three restarts before
	 * the round ends and this resets to 0.
	 */
	private int failCount;
	
	/**
	 * Indexed by readInput: 0 when a quick-use item slot is empty, 1 when the skill cannot be
	 * afforded, 2 when the skill slot is empty, 3 while the skill is still cooling down.
	 */
	private static final String[] WARNINGS = { "\u65e0\u5feb\u6377\u836f\u54c1\uff01", 
			"\u771f\u6c14\u4e0d\u8db3\uff01", "\u65e0\u5feb\u6377\u6280\u80fd\uff01", 
			"\u6280\u80fd\u51b7\u5374\u4e2d\uff01" };
	
	/**
	 * Percent chance of a card drop for each choice 0 to 4 in grantReward.
	 */
	private static final int[] THRESHOLDS = { 10, 15, 12, 10, 8 };

	public Player()
	{
		pendingEvents = new Vector();
		eventHistory = new Vector();
	}
	
	public final void storeRecord(int[] stats)
	{
		recordsById.put(String.valueOf(nextRecordId++), stats);
	}
	
	/**
	 * Refuses only once more than 30 cards are held, so up to 31 cards can be stored.
	 */
	public final boolean addCard(Stage stage)
	{
		if (cardsById.size() > 30)
		{
			return false;
		}
		cardsById.put(String.valueOf(nextCardId++), stage);
		return true;
	}
	
	public final Stage getCard(int id)
	{
		return (Stage) cardsById.get(String.valueOf(id));
	}

	/**
	 * Sums item counts from the five equipped cards. It first clears every card's marked rows,
	 * then marks a card when the card before it in the cycle 22, 25, 24, 23, 26 and back to 22 has
	 * elementIndexOf equal to 2. Because getItemCount reads only marked rows, the result depends
	 * on that order.
	 */
	public final int[] computeTotals()
	{
		Stage card1 = getCard(stats[22]);
		Stage card2 = getCard(stats[23]);
		Stage card3 = getCard(stats[24]);
		Stage card4 = getCard(stats[25]);
		Stage card5 = getCard(stats[26]);
		
		if (card1 != null)
		{
			card1.markSlots(false);
		}
		if (card2 != null)
		{
			card2.markSlots(false);
		}
		if (card3 != null)
		{
			card3.markSlots(false);
		}
		if (card4 != null)
		{
			card4.markSlots(false);
		}
		if (card5 != null)
		{
			card5.markSlots(false);
		}

		linkCards(card1, card4);
		linkCards(card4, card3);
		linkCards(card3, card2);
		linkCards(card2, card5);
		linkCards(card5, card1);

		// Missing cards add zeros, since sumStats returns an empty array for null.
		int[] totals = new int[37];
		int[] bonus1 = sumStats(37, card1);
		int[] bonus2 = sumStats(37, card2);
		int[] bonus3 = sumStats(37, card3);
		int[] bonus4 = sumStats(37, card4);
		int[] bonus5 = sumStats(37, card5);
		for (int i = 0; i < totals.length; ++i)
		{
			totals[i] += bonus1[i] + bonus2[i] + bonus3[i] + bonus4[i] + bonus5[i];
		}
		return totals;
	}
	
	private void linkCards(Stage first, Stage second)
	{
		if (first != null && second != null && GameData.elementIndexOf(first.subIndex, second.subIndex) == 2)
		{
			second.markSlots(true);
		}
	}
	
	public static final int[] sumStats(int count, Stage card)
	{
		int[] sums = new int[count];
		if (card == null)
		{
			return sums;
		}
		for (int i = 0; i < count; ++i)
		{
			sums[i] += card.getItemCount(i);
		}
		return sums;
	}

	/**
	 * Must be paired with revertTotals on the same equipment, so the amount subtracted equals the
	 * amount added.
	 */
	public final void applyTotals()
	{
		int[] totals = computeTotals();
		for (int i = 0; i < 37; ++i)
		{
			stats[i] += totals[i];
		}
		clampStats();
		updateTier();
	}

	/**
	 * Caps stats[5] at stats[7] and stats[6] at stats[8].
	 */
	public final void clampStats()
	{
		if (stats[5] > stats[7])
		{
			stats[5] = stats[7];
		}
		if (stats[6] > stats[8])
		{
			stats[6] = stats[8];
		}
	}

	/**
	 * Call this before changing stats[22] to stats[26], because computeTotals reads the current
	 * equipment.
	 */
	public final void revertTotals()
	{
		int[] totals = computeTotals();
		for (int i = 0; i < stats.length; ++i)
		{
			stats[i] -= totals[i];
		}
		clampStats();
		updateTier();
	}

	public final void applyBonus()
	{
		int[] bonus = rollBonusChance();
		for (int i = 0; i < 37; ++i)
		{
			stats[i] += bonus[i];
		}
		updateTier();
	}

	public final void revertBonus()
	{
		// Recomputed from the current skill levels, so it only undoes applyBonus if no level has
		// changed in between.
		int[] bonus = rollBonusChance();
		for (int i = 0; i < stats.length; ++i)
		{
			stats[i] -= bonus[i];
		}
		updateTier();
	}
	
	/**
	 * Sums the effect of every table 0 skill from index 5 up into the stat index named by its
	 * type, for example effect 3 of type 9 adds 3 to result[9].
	 */
	private int[] rollBonusChance()
	{
		int[] result = new int[37];
		for (int i = 5; i < GameData.skillInfo[0].length; ++i)
		{
			result[GameData.getSkillType(0, i)] += GameData.getSkillEffect(0, i);
		}
		return result;
	}

	public final void upgradeSkill(int slot)
	{
		// Revert first, so the subtraction uses the old level and applyBonus then adds the bonus
		// for the new level.
		revertBonus();
		GameData.setSkillLevel(0, slot, GameData.getSkillLevel(0, slot) + 1);
		applyBonus();
	}

	/**
	 * Resets the stats in slots 17 to 20 and the skill levels of indexes 2 and up to 1. It then
	 * banks what they held into stats[15] and stats[16]: savedA sums slots 15 and 17 to 20, and
	 * savedB adds each level above 1 to stats[16].
	 */
	public final void applyPenalty()
	{
		int statTotal = 0;
		int skillTotal = 0;
		int savedA = 0 + this.stats[15]+ this.stats[17]+ this.stats[18]
				+ this.stats[20]+ this.stats[19];
		int savedB = 0 + this.stats[16];
		for (int i = 2; i < GameData.getSkillCount(0); ++i)
		{
			savedB += GameData.getSkillLevel(0, i) - 1;
		}
		this.revertBonus();
		this.stats[9] -= this.stats[17];
		this.stats[17] = 0;
		int penalty = 0;
		// Triangular penalty: for stats[18] = 45, the loop runs 45/20 + 1 = 3 times and adds 0 + 1
		// + 2 = 3.
		for (int i = 0; i < this.stats[18] / 20 + 1; ++i)
		{
			penalty += i;
		}
		if (penalty < 0)
		{
			penalty = 0;
		}
		this.stats[28] -= penalty;
		this.stats[18] = 0;
		// Each point in stats[20] is removed as 8 from stats[7], and each point in stats[19] as 4
		// from stats[8]; clampStats then pulls stats[5] and stats[6] under the lowered caps.
		this.stats[7] -= this.stats[20] * 8;
		this.stats[20] = 0;
		this.stats[8] -= this.stats[19] * 4;
		this.stats[19] = 0;
		this.clampStats();
		for (int i = 2; i < GameData.getSkillCount(0); ++i)
		{
			GameData.skillInfo[0][i][1] = 1;
		}
		this.applyBonus();
		this.stats[15] = savedA;
		this.stats[16] = savedB;
	}

	/**
	 * Maps stats[4] into stats[3] in bands of 20; for example stats[4] = 45 falls in the under-60
	 * band and gives 10.
	 */
	public final void updateTier()
	{
		if (this.stats[4] < 20)
		{
			this.stats[3] = 7;
			return;
		}
		if (this.stats[4] < 40)
		{
			this.stats[3] = 8;
			return;
		}
		if (this.stats[4] < 60)
		{
			this.stats[3] = 10;
			return;
		}
		if (this.stats[4] < 80)
		{
			this.stats[3] = 12;
			return;
		}
		this.stats[3] = 13;
	}

	/**
	 * Element and level come only from the card in stats[22]; the level is that card's count for
	 * item 32 + its element.
	 */
	public final void refreshSlotState()
	{
		Stage stage;
		if ((stage = getCard(this.stats[22])) == null)
		{
			this.setElement(0);
			this.setLevel(0);
			return;
		}
		this.setElement(stage.subIndex);
		this.setLevel(stage.getItemCount(32 + stage.subIndex));
	}

	/**
	 * slotNumber is the card id that is looked up. Its stageIndex range picks which of stats[22]
	 * to stats[26] it occupies, and the previous card there has its marks cleared.
	 */
	public final void setEquipped(int slotNumber, boolean equip, int cardId)
	{
		int slotIndex = -1;
		// Totals are subtracted while the old equipment is still recorded, then re-added by
		// applyTotals after the slot is rewritten.
		this.revertTotals();
		this.setElement(0);
		this.setLevel(0);
		Stage stage;
		if ((stage = getCard(slotNumber)).matchesType((byte) 0))
		{
			slotIndex = 22;
		}
		else if (stage.matchesType((byte) 1))
		{
			slotIndex = 23;
		}
		else if (stage.matchesType((byte) 2))
		{
			slotIndex = 24;
		}
		else if (stage.matchesType((byte) 3))
		{
			slotIndex = 25;
		}
		else if (stage.matchesType((byte) 4))
		{
			slotIndex = 26;
		}
		Stage old;
		if ((old = getCard(this.stats[slotIndex])) != null)
		{
			old.markSlots(false);
		}
		this.stats[slotIndex] = equip ? slotNumber : -1;
		this.applyTotals();
		this.refreshSlotState();
	}

	public final void tickBuff()
	{
		// The timer counts down only while the buff is active, and everything resets together when
		// it reaches 0.
		if (this.buffActive && --this.buffTimer <= 0)
		{
			this.buffTimer = 0;
			this.buffActive = false;
			this.buffValue = 0;
		}
	}

	public final void applyItem(int itemId)
	{
		// The max-stock value is used as a stat index; kind 9 instead starts the 500-tick buff.
		// Stock is consumed in both cases.
		int kind = GameData.getItemMaxStock(itemId);
		int amount = GameData.getItemValue(itemId);
		if (kind == 9)
		{
			this.buffTimer = 500;
			this.buffActive = true;
			this.buffValue = amount;
		}
		else
		{
			this.stats[kind] += amount;
			if (kind == 5 && this.stats[5] > this.stats[7])
			{
				this.stats[5] = this.stats[7];
			}
			if (kind == 6 && this.stats[6] > this.stats[8])
			{
				this.stats[6] = this.stats[8];
			}
		}
		GameData.consumeStock(itemId);
	}
	
	/**
	 * The order matters: timers tick and updateAction runs before input, and action 4 returns 0
	 * without reading keys.
	 */
	public final int update(int keyCode)
	{
		this.tickCooldowns();
		this.tickBuff();
		this.updateAction();
		if (this.action == 4)
		{
			return 0;
		}
		// Cleared each tick so that only a handler can report a non-zero phase; walkToGoal sets it
		// directly and handleEnd sets 100.
		this.phase = 0;
		this.readInput();
		switch (this.states[5])
		{
		case 0:
			this.handleSelect();
			break;
		case 1:
			this.handleConfirm();
			break;
		case 4:
			this.phase = this.walkToGoal();
			break;
		case 5:
			this.handleRound();
			break;
		case 6:
			this.handleWait();
			break;
		case 7:
			this.handleEnd();
			break;
		}
		return this.phase;
	}

	public final void draw(Graphics graphics, int x, int y)
	{
		int variant = 0;
		switch (this.states[5])
		{
		case 2:
			this.states[7] = 0;
			break;
		case 5:
			variant = this.zone;
			break;
		}
		// During a round, the active zone picks the animation variant.
		int tile = GameData.getAnimationId(this.states[0], this.states[5],
				this.states[6], variant);
		// In a zone 2 round, trailing copies are drawn 6 pixels apart behind the sprite. For
		// example, count 4 facing 0 gives offsets 24, 18, 12 and 6. Facing 2 draws the sprite
		// first, every other facing draws it last.
		if (this.zone == 2 && this.states[7] != 0 && this.states[5] == 5)
		{
			int count = this.getRoundWeight(this.states[7]);
			int drawX = x;
			int drawY = y;
			if (this.states[6] == 2)
			{
				this.drawSprite(graphics, x, y, tile);
			}
			for (int i = 0; i < count; ++i)
			{
				switch (this.states[6])
				{
				case 0:
					drawX = x + (count - i) * 6;
					break;
				case 1:
					drawX = x - (count - i) * 6;
					break;
				case 2:
					drawY = y + i * 6;
					break;
				case 3:
					drawY = y - (count - i) * 6;
				}
				GameData.drawAnimatedLayer(graphics, this.states[0], tile,
						drawX, drawY, 1, this.states[6] == 1);
			}
			if (this.states[6] != 2)
			{
				this.drawSprite(graphics, x, y, tile);
			}
		}
		else
		{
			this.drawSprite(graphics, x, y, tile);
		}
		this.drawStatus(graphics, x, y - 15);
		this.drawAction(graphics, x, y);
	}

	private void drawSprite(Graphics graphics, int x, int y, int tile)
	{
		// While action is 2, the frame returned by drawAnimatedLayer is dropped except on every
		// actionFlag-th call, so states[7] holds still on those ticks.
		if (this.action == 2 && ++this.actionExtra % this.actionFlag != 0)
		{
			GameData.drawAnimatedLayer(graphics, this.states[0], tile, x, y,
					this.states[7], this.states[6] == 1);
		}
		else
		{
			this.states[7] = GameData.drawAnimatedLayer(graphics,
					this.states[0], tile, x, y, this.states[7],
					this.states[6] == 1);
		}
	}

	public final int getRoundWeight(int frame)
	{
		return ROUND_WEIGHTS[frame];
	}

	/**
	 * Direction keys turn the unit and enter state 1; keys 4 and 6 enter state 5.
	 */
	public final void handleSelect()
	{
		switch (this.pendingAction)
		{
		default:
			break;
		case 0:
		case 1:
		case 2:
		case 3:
			if (this.states[6] != this.pendingAction)
			{
				this.states[6] = this.pendingAction;
			}
			this.setState(1);
			return;
		case 4:
		case 6:
			this.setState(5);
			break;
		}
	}

	/**
	 * Here a direction key moves the unit, and no key (100) returns it to state 0.
	 */
	public final void handleConfirm()
	{
		switch (this.pendingAction)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		{
			if (this.states[6] != this.pendingAction)
			{
				this.states[6] = this.pendingAction;
			}
			this.tryMove(this.pendingAction);
			break;
		}
		case 4:
		case 6:
			this.setState(5);
			break;
		case 100:
			this.setState(0);
		}
	}

	/**
	 * Runs one tick of a skill round. In zone 2 the unit may turn mid-round, and the frame
	 * advances only on ticks where nothing is hit. The round ends when frames > 1 and states[7]
	 * has wrapped to 0.
	 */
	public final void handleRound()
	{
		++this.frames;
		if (this.zone == 2)
		{
			switch (this.pendingAction)
			{
			case 0:
			case 1:
			case 2:
			case 3:
				if (this.states[6] != this.pendingAction)
				{
					this.states[6] = this.pendingAction;
				}
				break;
			}
		}
		this.moveForward();
		if (this.hasFrame())
		{
			if (!this.checkEnemyHits())
			{
				this.states[7] += this.getFrameDelay();
			}
			switch (this.zone)
			{
			case 3:
				if (this.states[7] == 1)
				{
					// spawn eight mobs around the player, skipping the centre cell
					int nextId = 3;
					// In a 3 by 3 grid, even cells sit 22 pixels out and odd cells 32, all raised
					// by 20. Cell 0 lands at dx -22, dy -42, and cell 1 at dx 0, dy -52. The map
					// key is the two-digit tileX followed by tileY, so a mob on the same tile
					// replaces the earlier one.
					for (int i = 0; i < 9; ++i)
					{
						if (i != 4)
						{
							Mob mob = new Mob(nextId++,
									this.states[1] + (i % 3 - 1)
											* (i % 2 == 0 ? 11 : 16) * 2, this.states[2]
											+ (i / 3 - 1) * (i % 2 == 0 ? 11 : 16) * 2 - 20, 0,
									this.stats[9]);
							GameCanvas.listActive.put(
									(new StringBuffer()).append(GameData.padNumber(mob.tileX, 10, 2, '0'))
											.append(GameData.padNumber(mob.tileY, 10, 2, '0')).toString(), mob);
						}
					}
				}
				break;
			case 4:
				// One mob is placed 16 pixels off the unit, along the axis of states[6].
				Mob mob = new Mob(2, this.states[1]
						+ (this.states[6] == 0 ? -1
								: (this.states[6] == 1 ? 1 : 0))
						* 16, this.states[2]
						+ (this.states[6] == 2 ? -1
								: (this.states[6] == 3 ? 1 : 0))
						* 16, this.states[6], this.stats[9]);
				GameCanvas.listActive.put(
						(new StringBuffer()).append(GameData.padNumber(mob.tileX, 10, 2, '0'))
								.append(GameData.padNumber(mob.tileY, 10, 2, '0')).toString(), mob);
			}
		}
		else
		{
			this.states[7] += this.getFrameDelay();
		}
		if (this.frames > 1 && this.states[7] == 0)
		{
			// Key 4 toggles the zone between 0 and 1 and keeps the round going instead of ending
			// it.
			if (this.pendingAction == 4)
			{
				this.frames = 0;
				this.zone = (this.zone == 0 ? 1 : 0);
				return;
			}
			if (this.zone == 3 && ++this.failCount <= 3)
			{
				this.frames = 0;
				return;
			}
			// The cost is paid and the cooldown starts only when the round really ends.
			this.applyRoundCost();
			this.cooldowns[this.zone] = GameData.getSkillCooldown(0, this.zone);
			this.setState(0);
			this.failCount = 0;
			this.zone = 0;
		}
	}

	public final void handleWait()
	{
		++this.frames;
		this.stepBack();
		if (this.frames > 1 && this.states[7] == 0)
		{
			this.setState(0);
		}
	}

	public final void handleEnd()
	{
		++this.frames;
		if (this.frames > 1 && this.states[7] == 0)
		{
			this.phase = 100;
		}
	}

	/**
	 * Attacks every Creature in the listed states whose hit box overlaps the unit, except type 26.
	 * It returns true if any was hit.
	 */
	public final boolean checkEnemyHits()
	{
		boolean hit = false;
		int[] bounds = this.getBounds();
		Enumeration keys = GameCanvas.sprites.keys();
		while (keys.hasMoreElements())
		{
			BattleUnit creature;
			if ((creature = (BattleUnit) GameCanvas.sprites
					.get((String) keys.nextElement())) instanceof Creature)
			{
				switch (creature.states[5])
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
					if (creature.states[0] != 26 && GameData
							.rectsIntersect(bounds, creature.getHitBox()))
					{
						hit = true;
						this.attack(creature);
					}
				}
			}
		}
		return hit;
	}

	public final void applyRoundCost()
	{
		this.drainEnergy(GameData.getSkillCost(this.states[0], this.zone));
		if (this.stats[6] < 0)
		{
			this.stats[6] = 0;
		}
	}

	public final boolean canAfford(int skill)
	{
		if (this.stats[6] >= GameData.getSkillCost(this.states[0], skill))
		{
			return true;
		}
		return false;
	}

	/**
	 * For level 10: 10·10·10·30/100 + 120 = 420.
	 */
	public static final int experienceNeeded(int level)
	{
		return level * level * level * 30 / 100 + 120;
	}

	public final void levelUp(int level)
	{
		this.stats[2] = level;
		this.stats[21] = experienceNeeded(level);
		this.stats[15] += 5;
		++this.stats[16];
		this.stats[5] = this.stats[7];
		this.stats[6] = this.stats[8];
	}
	
	/**
	 * Carries leftover experience over, so one large gain can raise several levels; returns the
	 * final level, or -1 if there was none.
	 */
	public final int processLevelUps()
	{
		int newLevel = -1;
		while (this.stats[11] >= this.stats[21])
		{
			this.stats[11] -= this.stats[21];
			newLevel = this.stats[2] + 1;
			this.levelUp(newLevel);
		}
		return newLevel;
	}

	private void tickCooldowns()
	{
		for (int i = this.cooldowns.length - 1; i >= 0; --i)
		{
			if (this.cooldowns[i] > 0)
			{
				--this.cooldowns[i];
			}
		}
	}
	
	public final void readInput()
	{
		this.pendingAction = 100;
		// Key 1 or 50 gives 2, key 2 or 56 gives 3, key 3 or 52 gives 0, and key 4 or 54 gives 1.
		// The confirm key counts only outdoors.
		switch (GameCanvas.lastKeyCode)
		{
		case 1:
		case 50:
			this.pendingAction = 2;
			return;
		case 2:
		case 56:
			this.pendingAction = 3;
			return;
		case 3:
		case 52:
			this.pendingAction = 0;
			return;
		case 4:
		case 54:
			this.pendingAction = 1;
			return;
		case 5:
		case 53:
			if (TileMapRenderer.outdoor)
			{
				if (this.states[5] != 5)
				{
					this.zone = 0;
				}
				this.pendingAction = 4;
				return;
			}
			break;
		default:
			switch (GameCanvas.lastKeyCode)
			{
			case 42:
			case 49:
			case 51:
			case 55:
			case 57:
				// Each handled shortcut sets lastKeyCode to -128 so the same press is not handled
				// again next tick.
				if (GameCanvas.lastKeyCode == GameData.activeStages[0])
				{
					if (GameData.stageStates[0] != -1)
					{
						this.targetSlot = GameData.stageStates[0];
						this.applyItem(this.targetSlot);
						if (GameData.getStock(this.targetSlot) <= 0)
						{
							GameData.stageStates[0] = -1;
						}
					}
					else
					{
						this.addLogEntry(0, WARNINGS[0]);
					}
					GameCanvas.lastKeyCode = -128;
					return;
				}
				if (GameCanvas.lastKeyCode == GameData.activeStages[1])
				{
					if (GameData.stageStates[1] != -1)
					{
						this.targetSlot = GameData.stageStates[1];
						this.applyItem(this.targetSlot);
						if (GameData.getStock(this.targetSlot) <= 0)
						{
							GameData.stageStates[1] = -1;
						}
					}
					else
					{
						this.addLogEntry(0, WARNINGS[0]);
					}
					GameCanvas.lastKeyCode = -128;
					return;
				}
				// Skill shortcuts work only outdoors and must pass three checks in turn: the slot
				// is filled, stats[6] covers the cost, and the cooldown is 0.
				if (TileMapRenderer.outdoor
						&& GameCanvas.lastKeyCode == GameData.activeStages[2])
				{
					if (GameData.stageStates[2] != -1)
					{
						if (this.canAfford(GameData.stageStates[2]))
						{
							// The zone is set only for a skill that is ready, so a round in
							// progress keeps its own.
							if (this.cooldowns[GameData.stageStates[2]] == 0)
							{
								this.zone = GameData.stageStates[2];
								this.pendingAction = 6;
							}
							else
							{
								this.addLogEntry(0, WARNINGS[3]);
							}
						}
						else
						{
							this.addLogEntry(0, WARNINGS[1]);
						}
					}
					else
					{
						this.addLogEntry(0, WARNINGS[2]);
					}
					GameCanvas.lastKeyCode = -128;
					return;
				}
				if (TileMapRenderer.outdoor
						&& GameCanvas.lastKeyCode == GameData.activeStages[3])
				{
					if (GameData.stageStates[3] != -1)
					{
						if (this.canAfford(GameData.stageStates[3]))
						{
							if (this.cooldowns[GameData.stageStates[3]] == 0)
							{
								this.zone = GameData.stageStates[3];
								this.pendingAction = 6;
							}
							else
							{
								this.addLogEntry(0, WARNINGS[3]);
							}
						}
						else
						{
							this.addLogEntry(0, WARNINGS[1]);
						}
					}
					else
					{
						this.addLogEntry(0, WARNINGS[2]);
					}
					GameCanvas.lastKeyCode = -128;
				}
				return;
			}
			break;
		}
	}
	
	public final void spendMoney(int amount)
	{
		this.stats[12] -= amount;
		if (this.stats[12] < 0)
		{
			this.stats[12] = 0;
		}
	}
	
	public final void restoreMp(int amount)
	{
		this.stats[6] += amount;
		if (this.stats[6] > this.stats[8])
		{
			this.stats[6] = this.stats[8];
		}
	}
	
	public final void restoreHp(int amount)
	{
		this.stats[5] += amount;
		if (this.stats[5] > this.stats[7])
		{
			this.stats[5] = this.stats[7];
		}
	}
	
	/**
	 * The second string is the y position: the base from HUD region 5 plus one lineHeight per
	 * queued entry, so each new line stacks below the last.
	 */
	public final void addLogEntry(int value, String text)
	{
		int[][] cells = GameCanvas.hud.getSpriteRegions(3, 0, 0);
		String[] entry = { (new StringBuffer()).append(String.valueOf(value)).append(text).toString(),
				String.valueOf(cells[5][2] + cells[5][4] + GameCanvas.messageQueue.size() * GameCanvas.lineHeight) };
		GameCanvas.messageQueue.addElement(entry);
	}
	
	public final void grantReward(BattleUnit unit)
	{
		++this.eventCount;
		if (GameCanvas.messageQueue == null)
		{
			GameCanvas.messageQueue = new Vector();
		}
		// Experience comes from the defeated unit's stats[11], and a 15% roll adds its stats[12].
		int gained = unit.stats[11];
		this.stats[11] += gained;
		int newLevel;
		if ((newLevel = this.processLevelUps()) != -1)
		{
			this.addLogEntry(0, (new StringBuffer()).append(MESSAGES[0])
					.append(newLevel).toString());
		}
		if (GameData.rollPercent(15))
		{
			int bonusGold = unit.stats[12];
			this.stats[12] += bonusGold;
		}
		Vector vector = new Vector();
		for (int i = 0; i < 6; ++i)
		{
			vector.addElement(String.valueOf(i));
		}
		int choice;
		// choice is uniform over 0 to 5. Choices 0 to 4 roll their THRESHOLDS chance for a card,
		// and 5 rolls 50% for a record.
		if ((choice = Integer.parseInt((String) vector
				.elementAt(GameData.randomInt(vector.size())))) < 5)
		{
			int slot;
			if (GameData.rollPercent(THRESHOLDS[choice]))
			{
				// Choice 2 with attackPower 3 builds index 2·5 + 2 = 12.
				Stage stage = GameData.buildBattleUnit(slot = choice
						* 5 + (((Creature) unit).attackPower - 1), unit.stats[13]);
				if (this.addCard(stage))
				{
					this.addLogEntry(stage.hasAnyReady() ? 2 : 1, (new StringBuffer())
							.append(MESSAGES[3]).append(stage.getLabel())
							.append(MESSAGES[4]).toString());
				}
				else
				{
					this.addLogEntry(0, MESSAGES[5]);
				}
				return;
			}
		}
		else if (GameData.rollPercent(50))
		{
			// Unfilled fields stay -1. Field 0 is the level range index, field 1 is a value above
			// that range's low bound, and field 2 is one id drawn from skillIds.
			int[] rewards = new int[11];
			for (int i = 0; i < rewards.length; ++i)
			{
				rewards[i] = -1;
			}
			int levelIndex = GameData.randomInt(GameData.levelRanges.length);
			rewards[0] = levelIndex;
			rewards[1] = GameData.levelRanges[levelIndex][0]
					+ 1
					+ GameData.randomInt(GameData.levelRanges[levelIndex][1]
							- GameData.levelRanges[levelIndex][0]);
			int unusedIndex = 0;
			Vector skillVector = new Vector();
			for (int i = 0; i < GameData.skillIds.length; ++i)
			{
				skillVector.addElement(String.valueOf(GameData.skillIds[i]));
			}
			for (int i = 0; i < 1; ++i)
			{
				int pick = GameData.randomInt(skillVector.size());
				int skillPick = Integer.parseInt((String) skillVector
						.elementAt(pick));
				skillVector.removeElementAt(pick);
				rewards[2 + i] = skillPick;
			}
			this.storeRecord(rewards);
			// The name index is double the range index, so range 3 reads oreNames[6].
			this.addLogEntry(2, (new StringBuffer()).append(MESSAGES[3])
					.append(GameData.oreNames[rewards[0] << 1]).append(MESSAGES[4])
					.toString());
		}
	}
}
