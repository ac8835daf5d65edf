/**
 * Holds one equippable card. stageIndex picks its item entry, five to a chapter, and subIndex
 * picks its element. slots has ten rows of node id, amount and mark, all -1 when empty. Player
 * sums getItemCount across equipped cards, and only rows marked 1 count, so markSlots decides what
 * a card contributes.
 */
public final class Stage
{

	public int stageIndex;

	public int subIndex;

	public int[][] slots = new int[10][3];

	public Stage()
	{
		for (int i = 0; i < 10; ++i)
		{
			for (int j = 0; j < 3; ++j)
			{
				slots[i][j] = -1;
			}
		}
	}

	public int getStageNumber()
	{
		return stageIndex % 5 + 1;
	}
	
	/**
	 * stageIndex 7 gives number 3, reachable from level 10 up; number 5 is always reachable.
	 */
	public boolean isReachable(int level)
	{
		if (getStageNumber() == 5)
		{
			return true;
		}
		else if ((getStageNumber() - 1) * 5 <= level)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Number 3 starts at 11, and number 5 at 0.
	 */
	public int getStartLevel()
	{
		if (getStageNumber() == 5)
		{
			return 0;
		}
		else
		{
			return (getStageNumber() - 1) * 5 + 1;
		}
	}
	
	public String getLabel()
	{
		return new StringBuffer().append(GameData.getItemName(stageIndex)).append(GameData.getElementName(subIndex)).toString();
	}
	
	public String getTitle()
	{
		return GameData.getItemDesc(stageIndex);
	}
	
	public String getAttributeName(int index)
	{
		return GameData.buffNames[index];
	}
	
	/**
	 * Returns the amount of the first marked row whose node targets itemId, or 0 if there is none.
	 */
	public int getItemCount(int itemId)
	{
		for (int i = 0; i < 10; ++i)
		{
			if (slots[i][0] >= 0 && slots[i][2] == 1 && GameData.getNodeTarget(slots[i][0]) == itemId)
			{
				return slots[i][1];
			}
		}
		return 0;
	}
	

	public boolean addToItem(int itemId, int amount)
	{
		for (int i = 0; i < 10; ++i)
		{
			if (slots[i][0] >= 0 && GameData.getNodeTarget(slots[i][0]) == itemId)
			{
				slots[i][1] += amount;
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the mark only on rows whose node source is 2 or more; other rows keep their mark.
	 */
	public boolean markSlots(boolean marked)
	{
		boolean found = false;
		for (int i = 0; i < 10; ++i)
		{
			if (slots[i][0] >= 0 && GameData.getNodeSource(slots[i][0]) >= 2)
			{
				slots[i][2] = marked ? 1 : 0;
				found = true;
			}
		}
		return found;
	}

	public boolean hasAnyReady()
	{
		for (int i = 0; i < 10; ++i)
		{
				if (slots[i][0] >= 0 && GameData.getNodeSource(slots[i][0]) >= 1)
				{
					return true;
				}
		}
		return false;
	}

	public boolean hasUnmarked()
	{
		for (int i = 0; i < 10; ++i)
		{
			if (slots[i][0] >= 0 && slots[i][2] == 0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Type 3 covers indexes 20 to 24 and type 4 covers 15 to 19.
	 */
	public boolean matchesType(byte type)
	{
		switch (type)
		{
		case 0:
			if (0 <= stageIndex && stageIndex < 5)
			{
				return true;
			}
			break;
		case 1:
			if (5 <= stageIndex && stageIndex < 10)
			{
				return true;
			}
			break;
		case 2:
			if (10 <= stageIndex && stageIndex < 15)
			{
				return true;
			}
			break;
		case 3:
			if (20 <= stageIndex && stageIndex < 25)
			{
				return true;
			}
			break;
		case 4:
			if (15 <= stageIndex && stageIndex < 20)
			{
				return true;
			}
			break;
		}
		return false;
	}
	
	public int getChapter()
	{
		return stageIndex / 5;
	}
}
