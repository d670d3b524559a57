/*
 * Drives one game sprite per instance, and its behavior depends on its type. Type 1 reads input,
 * walks the map and owns the inventory. Type 4 chases the player on the map and starts an
 * encounter on contact. Type 5 fights in combat mode. updateState is the per-tick entry point: it
 * branches on game.screenMode and then on type, and in combat mode it first advances the attack
 * timers through tickTimers. Stats, ammo, level, timers and slot arrays are static, so every
 * instance shares one set; slot changes always end in rebuildEntries, which recounts selections
 * and rebuilds the menu list.
 */
import java.util.Vector;

public class Hero extends SpriteAnimator{
	/**
	 * Tile-aligned position kept in step with baseRect by jumpTo, placeAt and moveBy; tryAttack
	 * compares the probe with it to skip the hero's own tile.
	 */
	Rect anchor;
    Rect target; // spawn point
    Rect probe; // tile in front

    /**
     * Walk unit, set to 2 for type 1. moveBy and tryAttack are called with (2 * moveStep,
     * moveStep), so each step covers 4 across and 2 vertically.
     */
    int moveStep;
    int facing; // 0-3

    /**
     * Whether the floating number from spawnEffect is shown; updateEffect clears it once effectAge
     * reaches effectLifetime.
     */
    boolean effectActive = false;
    /**
     * Current energy. setupMode and applyLevel refill it to maxEnergy, and takeHit and drainEnergy
     * floor it at 0.
     */
    int energy;

    /**
     * Shared canvas that every method calls into; it must be assigned before any instance updates
     * or moves.
     */
    static GameCanvas game;
    /**
     * Battle phase, compared with Constants.PHASE_WON in updateState.
     */
    static int phase;

    // action targets
    int targetCount;
    /**
     * Up to two enemy kinds chosen by chooseTargets. setTargets compacts them so valid kinds come
     * first and unused places hold -1.
     */
    int[] targetKinds = new int[2];
    /**
     * Random roll for each target place; game.areaKind decides which thresholds turn a roll into a
     * kind.
     */
    int[] targetRolls = new int[2];
    /**
     * Ticks counted by a type 4 sprite. After more than 250 of them it may re-enable itself near
     * the player, as long as the two don't overlap.
     */
    int stuckTicks = 0;

    /**
     * Per-kind tables indexed by index. maxEnergies sets a type 5 sprite's energy in setupMode,
     * and baseValues is its attack before the hero's defense and spread are subtracted.
     */
    static final int[] maxEnergies = { 18, 30, 20, 40, 22, 24, 40, 36, 45, 60, 160 };
    static final int[] baseValues = { 7, 16, 7, 14, 7, 8, 6, 14, 18, 18, 32 };
    static final int[] xpRewards = { 4, 8, 5, 18, 5, 6, 12, 8, 14, 20, 24 };
    static final int[] goldRewards = { 4, 7, 4, 12, 5, 5, 9, 7, 15, 60 };

    /**
     * Attack readiness counter. Type 1 adds timerStep up to 200 and type 5 adds 1 up to 100; an
     * action is allowed only at the cap.
     */
    int timer;
    int timerStep;

    /**
     * Shared readiness counters for the weapon, item and skill actions. Each is capped at 200 by
     * tickTimers and advances only while its slot is selected; the skill counter also needs
     * charges on the selected skill.
     */
    static int skillTimerA;
    static int skillTimerB;
    static int skillTimerC;

    /**
     * Per-tick increments set by initRegen to 2, 1 and 2. Starting from 0, the weapon and skill
     * counters fill in 100 ticks and the item counter in 200.
     */
    static int skillRegenA;
    static int skillRegenB;
    static int skillRegenC;

    int maxEnergy;
	/**
	 * Shared look index, 0-5, for kind 6 targets. chooseTargets rolls it, a finished tag 3
	 * animation advances it modulo 6, and combat picks animations by it.
	 */
	static int variant;
    static int maxAmmo;
    
    static int tileSize=16;
	static int lowThreshold = 10;
	static int highThreshold = 20;
	static int maxLevel = 10;
	
    /**
     * frameCounter at the last ammo gain; the next gain needs more than 3 * regenPeriod frames to
     * pass since then.
     */
    static long lastTick;

    /**
     * Level tables are indexed by level - 1 and read by applyLevel. At level 4 (index 3) the hero
     * gets 29 energy, 9 ammo, power 6, defense 8 and spread 4, and needs more than 161 xp to
     * advance.
     */
    static int[] upgradeRequirements = 
	{54, 78, 112, 161, 232, 334, 481, 693, 998, 998};
    static int[] energyByLevel = 
	{16, 20, 24, 29, 35, 43, 53, 64, 79, 96};
    static int[] ammoByLevel = 
	{4, 5, 7, 9, 13, 17, 22, 29, 39, 52};
    static int[] powerByLevel = 
	{3, 3, 4, 6, 8, 9, 10, 11, 12, 13};
    static int[] spreadByLevel = 
	{3, 3, 4, 4, 4, 5, 6, 6, 7, 7};
    static int[] defenseByLevel = 
	{2, 4, 6, 8, 10, 11, 12, 13, 14, 15};
    static int slotLimit = 6;

    // Weapon ammo costs
    static int[] weaponCosts = { 0, 2, 4, 12, 20 };
    // Weapon amounts shown in the inventory
    static int[] weaponAmounts = { 8, 13, 11, 32, 28 };
    // Item ammo costs
    static int[] itemCosts = { 2, 5, 8, 2, 4, 12 };
    // Item amounts shown in the inventory
    static int[] itemAmounts = { 4, 12, 100, 14, 28, 42 };

    static int ammo;
    static int power;
    static int defense;
    static int spread;
    static int xp;
    static int xpNeeded;
    static int spawnCount;
    static int level;

    /**
     * Count per item id, for 15 ids.
     */
    static int[] itemCounts;
    static Vector ownedItems;
    static int ownedCount;

    static int stockA;
    static int stockB;
    static int stockC;
    /**
     * Weapon slot states: 0 absent, 1 held, 2 listed but never selected, 3 selected. weaponSlot
     * holds the index in state 3, or -1.
     */
    static int[] slotStates;
    static int activeSlots;
    static int weaponSlot = -1;
    /**
     * The same four states for the six item slots, with itemSlot as the selected index.
     */
    static int[] itemStates;
    static int activeItems;
    static int itemSlot = -1;
    /**
     * Charges per skill, for 7 skills; skillSlot points at the selected one.
     */
    static int[] skillSlots;
    static int activeSkills;
    static int skillSlot = -1;
    /**
     * Menu rows built as AnimationSpec(kind, id, state or charges): weapons first, then items,
     * then skills. cursor and scrollOffset index into this list, and visibleRows rows are shown.
     */
    static Vector entries;
    static int entryCount;
    static int cursor;
    static int scrollOffset;
    static int visibleRows;
    static int reserved;

    /**
     * Index into game.enemies of the enemy the player is aiming at; combat steps it with
     * wraparound.
     */
    static int selectedIndex;
    /**
     * Allocates the three rects that later methods write into.
     */
    public Hero()
	{
		anchor = new Rect();
		target = new Rect();
		probe = new Rect();
	}

	/**
	 * Runs type-specific setup keyed on seqType. Type 1 replaces seqId with 0 and allocates the
	 * shared static arrays and vectors, replacing any made by an earlier type 1 instance. It
	 * doesn't call setupMode, which must run afterwards, before slots or levels are used. Type 5
	 * runs setupMode right away.
	 */
	public Hero(int seqType, int seqId)
	{
		this();
		setSource(seqType, seqId);
		
		switch(seqType)
		{
    	case 1:
    		setSource(1, 0);
			moveStep = 2;
			
			itemCounts = new int[15];
			skillSlots = new int[7];
			slotStates = new int[5];
			itemStates = new int[6];
			
			setMode(0);
			ownedItems = new Vector();
			entries = new Vector();
			break;
			
    	case 4:
    		setAnimation(0);
			setDrawable(0);
			break;
			
    	case 5:
    		setAnimation(0);
			setTag(0);
			setupMode();
			break;
    	}
	}

	/**
	 * Also records (x, y) as the spawn point that a type 4 sprite returns to when the player
	 * leaves its range.
	 */
	public Hero(int seqType, int seqId, int x, int y)
	{
		this(seqType, seqId);
		
		target.setPosition(x, y);
		placeAt(x, y);
	}

	/**
	 * For type 1, also nulls the shared static arrays and vectors, so every other instance loses
	 * them as well.
	 */
	void release()
	{
		super.release();
		anchor = null;
		target = null;
		probe = null;
		
		if (type==1) {
			itemCounts = null;
			skillSlots = null;
			slotStates = null;
			itemStates = null;
			ownedItems = null;
			entries = null;
		}
	}

	/**
	 * Sets baseRect directly and derives anchor from it with setRectAt; placeAt works the other
	 * way round.
	 */
	void jumpTo(int x, int y)
	{
		baseRect.setPosition(x, y);
		GameCanvas.setRectAt(anchor, baseRect.x, baseRect.y);
		GameCanvas.setPositionAt(position, baseRect.x, baseRect.y);
		applyFrame(subFrame);
	}

	/**
	 * Sets anchor to (x, y) and copies it into baseRect, then recomputes the screen position and
	 * frame.
	 */
	void placeAt(int x, int y)
	{
		anchor.setPosition(x, y);
		GameCanvas.copyRectTo(baseRect, anchor);
		GameCanvas.setPositionAt(position, baseRect.x, baseRect.y);
		applyFrame(subFrame);
	}

	void setFacing(int facing)
	{
		this.facing = facing;
	}

	/**
	 * Blocks the move when the probed tile is out of bounds or not free.
	 */
	boolean canMoveTo(int dx, int dy)
	{
		computeProbe(dx, dy);
		
		if (!game.inBounds(probe))
		{
			return false;
		}
		
		if (game.isFreeAt(probe.x, probe.y))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Places probe ahead of baseRect along the facing, 2 further across and 1 further vertically
	 * than the step itself. Facing 0 goes right and up, 1 right and down, 2 left and down, 3 left
	 * and up. For example, facing 1 with (4, 2) from (100, 50) gives (106, 53) before setRectAt
	 * fits probe to it. frameRect is overwritten as the scratch point.
	 */
	void computeProbe(int dx, int dy)
	{
		switch (facing)
		{
    	case 0:
    		frameRect.setPosition(baseRect.x + dx + 2, baseRect.y - dy - 1);
			break;
    	case 1:
    		frameRect.setPosition(baseRect.x + dx + 2, baseRect.y + dy + 1);
			break;
    	case 2:
    		frameRect.setPosition(baseRect.x - dx - 2, baseRect.y + dy + 1);
			break;
    	case 3:
    		frameRect.setPosition(baseRect.x - dx - 2, baseRect.y - dy - 1);
			break;
		}
		
		GameCanvas.setRectAt(probe, frameRect.x, frameRect.y);
	}

	/**
	 * Starts a floating value 30 pixels above position, and each updateEffect raises it by aux.
	 * With life 8 and aux 5, as takeHit uses, it rises 40 pixels and disappears after the eighth
	 * update.
	 */
	void spawnEffect(int effectType, int cost, int life, int aux)
	{
		this.effectType = effectType;
		this.cost = cost;
		this.effectLifetime = life;
		effectAge = 0;
		effectRise = aux;
		effectX = position.x;
		effectY = position.y - 30;
		effectActive = true;
	}

	void updateEffect()
	{
		if (!effectActive)
		{
			return;
		}
		
		effectY = effectY - effectRise;
		effectAge = effectAge + 1;
		
		if (effectAge >= effectLifetime)
		{
			effectActive = false;
		}
	} // run effect
    /**
     * State of the floating number. cost also carries the damage that takeHit and the combat code
     * read.
     */
    int effectType;
    int cost;
    int effectX;
    int effectY;
    int effectAge;
    int effectLifetime;
    int effectRise;

	void drawEffect()
	{
		if (!effectActive)
		{
			return;
		}
		
		game.paintEffect(effectType, cost, effectX, effectY, 2);
	} // draw effect

	/**
	 * Picks one or two enemy kinds for an encounter. A randomBelow(10) result under 5 gives two
	 * places, each with its own randomBelow(100) roll. Each area's thresholds turn rolls into
	 * kinds and swap in matching images. Areas outside 2-6 leave both places at -1, so setTargets
	 * yields a count of 0.
	 */
	void chooseTargets()
	{
		if (GameResources.randomBelow(10) < 5)
		{
			targetCount = 2;
			targetRolls[0] = GameResources.randomBelow(100);
			targetRolls[1] = GameResources.randomBelow(100);
		}
		else
		{
			targetCount = 1;
			targetRolls[0] = GameResources.randomBelow(100);
		}
		
		for (int i = 0; i < 2; i++)
		{
			targetKinds[i] = -1;
		}
		
		// In area 4 with rolls 30 and 60, both fall in 25-74. The first place becomes kind 6 with
		// a fresh variant, and the second is dropped because the first is already 6, leaving one
		// target.
		switch (game.areaKind)
		{
    	case 2:
			for (int i = 0; i < targetCount; i++)
			{
				if (targetRolls[i] < 40)
				{
					targetKinds[i] = 0;
					GameResources._images[28] = GameResources._image28Variants[0];
				}
				else
				{
					targetKinds[i] = 2;
					GameResources._images[29] = GameResources._image29Variants[1];
				}
			}
			break;
    	case 3:
			for (int i = 0; i < targetCount; i++)
			{
				if (targetRolls[i] < 60)
				{
					targetKinds[i] = 4;
				}
				else
				{
					targetKinds[i] = 5;
				}
			}
			break;
    	case 4:
			for (int i = 0; i < targetCount; i++)
			{
				if (targetRolls[i] < 25)
				{
					targetKinds[i] = 1;
					GameResources._images[28] = GameResources._image28Variants[1];
				}
				else if (targetRolls[i] < 75)
				{
					if (targetCount == 2 && targetKinds[0] == 6)
					{
						targetKinds[1] = -1;
						targetCount = 1;
					}
					else
					{
						targetKinds[i] = 6;
						variant = GameResources.randomBelow(6);
						GameResources._images[32] = GameResources._image32Variants[variant];
					}
				}
				else
				{
					targetKinds[i] = 7;
					GameResources._images[34] = GameResources._image34Variants[0];
				}
			}
			break;
    	case 5:
    	case 6:
			for (int i = 0; i < targetCount; i++)
			{
				if (targetRolls[i] < 40)
				{
					targetKinds[i] = 3;
					GameResources._images[29] = GameResources._image29Variants[0];
				}
				else
				{
					targetKinds[i] = 8;
					GameResources._images[34] = GameResources._image34Variants[1];
				}
			}
			break;
			
		}
		
		setTargets(targetKinds[0], targetKinds[1]);
	}

	/**
	 * Keeps only non-negative kinds, in order. For example, setTargets(-1, 5) stores 5 in the
	 * first place with a count of 1.
	 */
	void setTargets(int a, int b)
	{
		targetCount = 0;
		
		for (int i = 0; i < 2; i++)
		{
			targetKinds[i] = -1;
		}
		
		if (a >= 0)
		{
			targetKinds[targetCount++] = a;
		}
		
		if (b >= 0)
		{
			targetKinds[targetCount++] = b;
		}
	}

	/**
	 * Only type 1 moves. beginStep runs before the probe test. On success, baseRect, view and
	 * shadow shift by the same amounts so the camera follows, anchor and position are re-derived,
	 * and removeNodes is told whether the step went down the screen (facings 1 and 2). A blocked
	 * step reverts to the standing pose. Either way, tryAttack then probes the tile ahead, and its
	 * result is not read here.
	 */
	void moveBy(int dx, int dy)
	{
		switch (type)
		{
    	case 1:
			boolean drawBehind = false;
			game.beginStep();
			
			if (canMoveTo(dx, dy))
			{
				// the view and the shadow move together with the hero
				switch (facing)
				{
    			case 0:
    				baseRect.x += dx;
					baseRect.y -= dy;
					GameCanvas.view.x += dx;
					GameCanvas.view.y -= dy;
					GameCanvas.shadow.x += dx;
					GameCanvas.shadow.y -= dy;
					drawBehind = false;
					break;
    			case 2:
    				baseRect.x -= dx;
					baseRect.y += dy;
					GameCanvas.view.x -= dx;
					GameCanvas.view.y += dy;
					GameCanvas.shadow.x -= dx;
					GameCanvas.shadow.y += dy;
					drawBehind = true;
					break;
    			case 1:
    				baseRect.x += dx;
					baseRect.y += dy;
					GameCanvas.view.x += dx;
					GameCanvas.view.y += dy;
					GameCanvas.shadow.x += dx;
					GameCanvas.shadow.y += dy;
					drawBehind = true;
					break;
    			case 3:
    				baseRect.x -= dx;
					baseRect.y -= dy;
					GameCanvas.view.x -= dx;
					GameCanvas.view.y -= dy;
					GameCanvas.shadow.x -= dx;
					GameCanvas.shadow.y -= dy;
					drawBehind = false;
					break;
				}
				
				setTag(1);
				GameCanvas.setRectAt(anchor, baseRect.x, baseRect.y);
				GameCanvas.setPositionAt(position, baseRect.x, baseRect.y);
				game.removeNodes(drawBehind);
			}
			else
			{
				resetStance();
			}
			
			tryAttack(moveStep * 2, moveStep, false);
			break;
		}
	}

	/**
	 * Standing modes 0, 2, 4 and 6 match facings 0, 1, 2 and 3; setMode also sets the tag to 0.
	 */
	void resetStance()
	{
		switch (type)
		{
    	case 1:
    		switch (facing)
			{
    		case 0:
    			setMode(0);
				break;
    		case 2:
    			setMode(4);
				break;
    		case 1:
    			setMode(2);
				break;
    		case 3:
    			setMode(6);
				break;
			}
			break;
		}
	}

	void updateState()
	{
		switch (game.screenMode)
		{
    	case 0:
    		switch (type)
			{
    		// On the map, a disabled type 4 sprite only counts ticks and may re-enable. Once
    		// enabled, it starts an encounter on touching the player, chases while in range, or
    		// snaps home otherwise.
    		case 4:

				stuckTicks++;
				
				if (finished)
				{
					restart();
				}
				
				if (!enabled)
				{
					// Re-enables at once when the player is outside a box 60 larger than
					// screenInfo[4] by screenInfo[5] around the sprite. Inside that box it waits
					// for more than 250 ticks with no overlap.
					if (GameResources.isPointInRectCentered(game.player.baseRect.x, 
                                game.player.baseRect.y, baseRect.x, baseRect.y, 
                                GameResources.screenInfo[4] + 60, 
                                GameResources.screenInfo[5] + 60))
					{
						if (stuckTicks > 250 && !bounds.intersects(game.player.bounds))
						{
							setEnabled(1);
						}
					}
					else
					{
						setEnabled(1);
					}
					
					break;
				}
				
				// Enemy kinds are chosen before the sprite is handed to encounter; the return
				// skips the chase for this tick.
				if (bounds.intersects(game.player.bounds))
				{
					chooseTargets();
					game.encounter(this);
					return;
				}
				
				// follow the player while in range, else go back to the spawn point
				if (GameResources.isPointInRectCentered(game.player.baseRect.x, 
                            game.player.baseRect.y, baseRect.x, baseRect.y, 
                            GameCanvas.view.width+20, 
                            GameCanvas.view.height+20))
				{
					// Steps 2 across and 1 vertically toward the player, the same 2:1 ratio as the
					// hero's walk. Equal coordinates take the else branch.
					if (game.player.baseRect.x > baseRect.x)
					{
						baseRect.x += 2;
					}
					else
					{
						baseRect.x -= 2;
					}
					
					if (game.player.baseRect.y > baseRect.y)
					{
						baseRect.y += 1;
					}
					else
					{
						baseRect.y -= 1;
					}
				}
				else
				{
					placeAt(target.x, target.y);
				}
				
				break;
    		case 1:
    			// Regains one ammo when more than 3 * regenPeriod frames have passed since the
    			// last gain. With regenPeriod 10, that is at most one point every 31 frames.
    			if (ammo != maxAmmo && game.frameCounter - lastTick > 
					game.regenPeriod * 3)
				{
					ammo  = Math.min(maxAmmo, ammo + 1);
					lastTick = game.frameCounter;
				}
				
				// With screenInfo[0] at 0 no keys are read; a walking tag or a finished animation
				// returns the hero to its standing pose.
				if (GameResources.screenInfo[0] == 0)
				{
					switch(hitTag)
					{
					case 1:
						resetStance();
					break;
					
                    default:
						if (finished)
						{
							resetStance();
							
						}
						break;
					}
				}
				else
				{
					// Checks run in priority order, so the action key beats the menu key, and both
					// beat held movement. Only one direction is handled per tick, tested in the
					// order of facings 0, 1, 2, 3.
					if (game.isPressed(Constants.MASK_5_18))
					{
						tryAttack(moveStep * 2, moveStep, true);
					}
					else if (game.isPressed(Constants.BIT_10))
					{
						game.openMenu(1);
					}
					else if (game.isHeld(Constants.MASK_2_12))
					{
						// Holding the current direction while already walking only loops the walk
						// animation. Otherwise the hero turns and switches to that facing's
						// walking mode, which sets tag 1.
						if (facing == 0 && hitTag != 0)
						{
							if (finished)
							restart();
						}
						else
						{
							facing = 0;
							setMode(1);
						}
						
						moveBy(moveStep * 2, moveStep);
					}
					else if (game.isHeld(Constants.MASK_6_13))
					{
						if (facing == 1 && hitTag != 0)
						{
							if (finished)
							restart();
						}
						else
						{
							facing = 1;
							setMode(3);
						}
						
						moveBy(moveStep * 2, moveStep);
					}
					else if (game.isHeld(Constants.MASK_8_14))
					{
						if (facing == 2 && hitTag != 0)
						{
							if (finished)
							restart();
						}
						else
						{
							facing = 2;
							setMode(5);
						}
						
						moveBy(moveStep * 2, moveStep);
					}
					else if (game.isHeld(Constants.MASK_4_15))
					{
						if (facing == 3 && hitTag != 0)
						{
							if (finished)
							restart();
						}
						else
						{
							facing = 3;
							setMode(7);
						}
						
						moveBy(moveStep * 2, moveStep);
					}
				}
				break;
			}
			break;
    	// In menu mode the cursor moves inside a window of visibleRows rows that scrolls at its
    	// edges. With 8 entries and 5 rows, pressing down at cursor 4 with offset 0 moves the
    	// offset to 1 and the cursor to 5. The offset stops at entryCount - visibleRows, here 3.
    	case 2:
			if (game.isPressed(Constants.MASK_2_12))
			{
				if (cursor > scrollOffset)
				{
					cursor--;
				}
				else if (scrollOffset > 0)
				{
					scrollOffset--;
					cursor = scrollOffset;
				}
			}
			else if (game.isPressed(Constants.MASK_8_14))
			{
				if (cursor < scrollOffset + visibleRows - 1)
				{
					cursor++;
				}
				else if (scrollOffset < entryCount - visibleRows)
				{
					scrollOffset++;
					cursor = scrollOffset + visibleRows - 1;
				}
			}
			else if (game.isPressed(Constants.MASK_5_18))
			{
				// selectSlot ignores absent or state 2 weapons and items, and skills with no
				// charges.
				AnimationSpec entry = getEntry(cursor);
				selectSlot(entry.kind, entry.id);
			}
			else if (game.isPressed(Constants.BIT_11))
			{
				// Replaces the shared labelBuffer contents with a description built from stored
				// strings and table values, then shows it. Weapons read weaponAmounts and
				// weaponCosts, items read itemAmounts and itemCosts, and skills use fixed numbers
				// per id.
				AnimationSpec entry = getEntry(cursor);
				GameResources.labelBuffer.delete(0, GameResources.labelBuffer.length());
				
				switch (entry.kind)
				{
        		case 0:
        			GameResources.labelBuffer.append(GameResources.getAltString(51));
					GameResources.labelBuffer.append(GameResources.getAltString(59));
					GameResources.labelBuffer.append(weaponAmounts[entry.id]);
					GameResources.labelBuffer.append(GameResources.getAltString(60));
					GameResources.labelBuffer.append(GameResources.getAltString(54));
					GameResources.labelBuffer.append(GameResources.getAltString(59));
					GameResources.labelBuffer.append(GameResources.getAltString(58));
					GameResources.labelBuffer.append(weaponCosts[entry.id]);
					break;
        		case 1:
        			switch (entry.id)
					{
            		case 0:
            		case 1:
            			GameResources.labelBuffer.append(GameResources.getAltString(53));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(55));
						GameResources.labelBuffer.append(itemAmounts[entry.id]);
						GameResources.labelBuffer.append(GameResources.getAltString(60));
						GameResources.labelBuffer.append(GameResources.getAltString(54));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(58));
						GameResources.labelBuffer.append(itemCosts[entry.id]);
						break;
            		case 2:
            			GameResources.labelBuffer.append(GameResources.getAltString(53));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(57));
						GameResources.labelBuffer.append(GameResources.getAltString(60));
						GameResources.labelBuffer.append(GameResources.getAltString(54));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(58));
						GameResources.labelBuffer.append(itemCosts[entry.id]);
						break;
            		case 5:
            		case 4:
            		case 3:
            			GameResources.labelBuffer.append(GameResources.getAltString(51));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(itemAmounts[entry.id]);
						GameResources.labelBuffer.append(GameResources.getAltString(60));
						GameResources.labelBuffer.append(GameResources.getAltString(54));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(58));
						GameResources.labelBuffer.append(itemCosts[entry.id]);
						break;
					}
					break;
        		case 2:
        			switch (entry.id)
					{
            		case 6:
            			GameResources.labelBuffer.append(GameResources.getAltString(54));
						GameResources.labelBuffer.append(GameResources.getAltString(57));
						break;
            		case 4:
            			GameResources.labelBuffer.append(GameResources.getAltString(54));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(55));
						GameResources.labelBuffer.append(3);
						break;
            		case 5:
            			GameResources.labelBuffer.append(GameResources.getAltString(54));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(55));
						GameResources.labelBuffer.append(6);
						break;
            		case 3:
            			GameResources.labelBuffer.append(GameResources.getAltString(53));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(57));
						break;
            		case 2:
            			GameResources.labelBuffer.append(GameResources.getAltString(53));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(55));
						GameResources.labelBuffer.append(12);
						break;
            		case 1:
            			GameResources.labelBuffer.append(GameResources.getAltString(53));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(55));
						GameResources.labelBuffer.append(6);
						break;
            		case 0:
            			GameResources.labelBuffer.append(GameResources.getAltString(53));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(57));
						GameResources.labelBuffer.append(GameResources.getAltString(60));
						GameResources.labelBuffer.append(GameResources.getAltString(54));
						GameResources.labelBuffer.append(GameResources.getAltString(59));
						GameResources.labelBuffer.append(GameResources.getAltString(57));
						break;
					}
					break;
				}
				
				game.showMessage(GameResources.labelBuffer.toString());
			}
			break;
    	// Timers advance before any type-specific step, so a counter that reaches its cap can be
    	// acted on in the same tick.
    	case 3:
			tickTimers();
			
			switch (type)
			{
    		case 5:
    			switch(hitTag)
				{
    			// Tag 0 is the enemy's idle state; it attacks only when timer sits at 100 and the
    			// player is idle.
    			case 0:
					if (finished)
					{
						restart();
					}
					
					if (timer == 100 && game.player.isIdle())
					{
						int chance = GameResources.randomBelow(100);
						// Damage is the kind's base minus the hero's defense and a random part
						// from spread, never below 1. For base 14 against level 4 (defense 8,
						// spread 4), a spread roll of 2 gives 4.
						game.player.cost = Math.max(1, baseValues[index] - defense - 
								GameResources.randomBelow(spread));
						
						// chance chooses between a normal attack (animation 2) and a stronger one
						// (animation 3). The stronger one raises damage by a quarter with a floor
						// of 2, so 4 becomes 5. The player's reaction animation differs per kind.
						switch (index)
						{
						case 1:
							if (chance < 90)
							{
								setAnimation(2);
								game.player.setAnimation(18);
							}
							else
							{
								game.player.cost = Math.max(2, game.player.cost * 5 / 4);
								setAnimation(3);
								game.player.setAnimation(21);
							}
							break;
						case 2:
						case 0:
							setAnimation(2);
							game.player.setAnimation(16);
							break;
						case 8:
							if (chance < 80)
							{
								setAnimation(2);
								game.player.setAnimation(18);
							}
							else
							{
								game.player.cost = Math.max(2, game.player.cost * 5 / 4);
								setAnimation(3);
								game.player.setAnimation(20);
							}
							break;
						case 7:
							if (chance < 90)
						{
							setAnimation(2);
							game.player.setAnimation(18);
						}
						else
						{

							game.player.cost = Math.max(2, game.player.cost * 5 / 4);
							setAnimation(3);
							game.player.setAnimation(19);
						}
						break;
						case 3:

							if (chance < 60)
							{
								setAnimation(2);
						game.player.setAnimation(16);
					}
					else
					{
						game.player.cost = Math.max(2, game.player.cost * 5 / 4);
						setAnimation(3);
						game.player.setAnimation(17);

					}
					break;
						case 4:

							if (chance < 70)
							{
								setAnimation(2);
							game.player.setAnimation(16);
					}
					else
					{
						game.player.cost = Math.max(2, game.player.cost * 5 / 4);
						setAnimation(3);
						game.player.setAnimation(17);
					}
					break;
						case 5:
							if (chance < 90)
							{
								setAnimation(2);
								game.player.setAnimation(17);
							}
							else
							{
								game.player.cost = Math.max(2, game.player.cost * 5 / 4);
								setAnimation(3);
								game.player.setAnimation(19);
							}
							break;
						case 6:
							// Kind 6 takes its animations from the shared variant; variant 0 picks
							// both at random.
							switch(variant)
							{
							case 0:
								setAnimation(2 + GameResources.randomBelow(5));
								game.player.setAnimation(17 + GameResources.randomBelow(5));
							break;
							case 1:
								setAnimation(2);
							game.player.setAnimation(19);
						break;
							case 2:
								setAnimation(3);
							game.player.setAnimation(17);
						break;
							case 3:
								setAnimation(4);
							game.player.setAnimation(22);
						break;
							case 4:
								setAnimation(5);
							game.player.setAnimation(20);
						break;
							case 5:
								setAnimation(6);
							game.player.setAnimation(21);
						break;
							
							}
						break;
						case 9:
							// Kind 9 attacks only while flag 18 is set. Otherwise the method
							// returns with timer still at 100, so no damage, tag or effect is
							// applied and the check repeats next tick.
							if (game.hasFlag(18))
							{
								if (chance < 70)
							{
								setAnimation(2);
						game.player.setAnimation(16);
					}
					else
					{
						game.player.cost = Math.max(2, game.player.cost * 5 / 4);
						setAnimation(3);
						game.player.setAnimation(17);
					}
					break;
					}
					return;
						case 10:
							if (chance < 60)
							{
								setAnimation(2);
						game.player.setAnimation(17);
					}
					else
					{
						game.player.cost = Math.max(2, game.player.cost * 5 / 4);
						setAnimation(3);
						game.player.setAnimation(18);
					}
					break;
						
						}
						
						// After the attack, the player's energy drops by the damage, floored at 0.
						// The enemy takes tag 2, the player takes tag 3, the timer restarts and
						// the number floats above the player.
						game.player.energy = Math.max(0, game.player.energy - game.player.cost);
						setTag(2);
						game.player.setTag(3);
						timer = 0;
						game.player.spawnEffect(3, game.player.cost, 8, 5);
					}
					break;
    			// After being hit, the enemy returns to idle only once its animation has finished,
    			// the number has faded and it still has energy.
    			case 1:
					if (finished)
					{
						if (!effectActive && energy > 0)
						{
							setAnimation(0);
							setTag(0);
						}
					}
					
					updateEffect();
					break;
    			// After attacking, kind 6 goes on to animation 7 with tag 3, while other kinds
    			// return to idle.
    			case 2:
					if (finished)
					{
						if (index == 6)
						{
							setAnimation(7);
							setTag(3);
						}
						else{
						setAnimation(0);

						setTag(0);
						}
					}
					break;
    			// Advancing variant gives the next kind 6 attack the next look and image.
    			case 3:
					if (finished)
					{
						variant = (variant + 1) % 6;
						
						GameResources._images[32] = GameResources._image32Variants[variant];
						setAnimation(0);
						setTag(0);
					}
					break;
				}
				
				break;
    		case 1:
				// Tag 3 means the player is showing a hit. It returns to mode 27 with tag 0 once
				// both the animation and the floating number are done.
				if (hitTag == 3)
				{
					if (finished)
					{
						if (!effectActive)
						{
							setMode(27);
							setTag(0);
						}
					}

					updateEffect();
				}
				else if(isIdle())
				{
					if (finished)
					{
						restart();
					}
					
					if (GameResources.screenInfo[0] != 0)
					{
						// Keys 4096 and 16384 step the aimed enemy back and forward with
						// wraparound. With 3 enemies, stepping back from 0 gives (0 + 3 - 1) % 3 =
						// 2.
						if (game.isPressed(4096))
						{


							int count = game.enemies.size();
							selectedIndex = (selectedIndex + count - 1) % count;
						}
						else if (game.isPressed(16384))
						{
							int count = game.enemies.size();
							selectedIndex = (selectedIndex + 1) % count;
						}
						else if (game.isPressed(Constants.BIT_2))
						{
							// Each action needs its timer exactly at the cap of 200. Weapon and
							// item actions also need enough ammo for the selected slot's cost
							// (weaponCosts or itemCosts). The timer resets only when the game
							// accepts the action.
							if (timer == 200 && game.tryAction(99, 1))
							{
								timer = 0;
								setMode(8);
								setTag(2);
							}
						}
						else if (game.isPressed(Constants.BIT_5))
						{
							if (skillTimerA == 200 && ammo >= weaponCosts[weaponSlot] && game.tryAction(0, weaponSlot))
							{
								skillTimerA = 0;
								setMode(9 + weaponSlot);
								setTag(2);
							}
						}
						else if (game.isPressed(Constants.BIT_8))
						{
							if (skillTimerB == 200 && ammo >= itemCosts[itemSlot] && game.tryAction(1, itemSlot))
							{
								skillTimerB = 0;
								// Items 0-2 use mode 14 and items 3-5 use mode 15.
								if (itemSlot < 3)
								{
									setMode(14);
								}
								else
								{
									setMode(15);
								}
								setTag(2);
							}
						}
						else if (game.isPressed(Constants.BIT_0))
						{
							// The skill action has no ammo check; its counter resets only when
							// useSkill accepts the action.
							if (skillTimerC == 200 && game.useSkill(skillSlot))
							{
								skillTimerC = 0;
							}
						}
					}
					}
				else if (finished)
				{
					setMode(27);
					setTag(0);
				}
				
				// Once the phase is won, tickPhase runs every tick from here.
				if (phase == Constants.PHASE_WON)
				{
					game.tickPhase();
				}
				break;
				
			}
			break;
		}
	}

	/**
	 * Idle means tag 0, and only types 1 and 5 can be idle; any other type returns false.
	 */
	boolean isIdle()
	{
		switch (type)
		{
    	case 1:
			if (hitTag == 0)
			{
				return true;
			}
			break;
    	case 5:
			if (hitTag == 0)
			{
				return true;
			}
			break;
		}
		
		return false;
	}

	/**
	 * Type 1 needs a type 1 constructor to have run first, because it writes the shared arrays.
	 * clearSlots resets skillSlot to -1 before initRegen reads it, so the skill counter starts at
	 * 0. The hero starts at level 4 with weapons 0-1 and items 0-2 held, and the first of each
	 * selected.
	 */
	void setupMode()
	{
		switch (type)
		{
    	case 1:

			clearSlots();
			level = 4;
			applyLevel(level);
			initRegen();
			
			setSlot(0, 0, 1);
			setSlot(0, 1, 1);
			setSlot(1, 0, 1);
			setSlot(1, 1, 1);
			setSlot(1, 2, 1);
			selectSlot(0, 0);
			selectSlot(1, 0);
			
			enabled = true;
			rebuildEntries();
			refreshOwned();
			break;
			
    	// Type 5 starts at full energy for its kind (kind 3 gets 40) with an empty attack timer
    	// that gains 1 a tick, so it first attacks after 100 ticks.
    	case 5:
    		maxEnergy = energy = maxEnergies[index];
			timer = 0;
			timerStep = 1;
			break;
		}
	}

	void tickTimers()
	{
		switch (type)
		{
    	case 1:
			timer = Math.min(200, timer + timerStep);

			if (weaponSlot!=-1)
			{
				skillTimerA = Math.min(200, skillTimerA + skillRegenA);
			}
			
			if (itemSlot!=-1)
			{
				skillTimerB = Math.min(200, skillTimerB + skillRegenB);
			}
			
			if (skillSlot!=-1&&skillSlots[skillSlot] > 0)
			{
				skillTimerC = Math.min(200, skillTimerC + skillRegenC);
			}
			break;
			
    	case 5:
			timer = Math.min(100, timer + timerStep);
			break;
		}
	}

	/**
	 * Empties counts, charges and slot states and deselects everything without rebuilding the
	 * list; setupMode rebuilds afterwards.
	 */
	void clearSlots()
	{
		for (int i = 0; i < 15; i++)
		{
			itemCounts[i] = 0;
		}
		
		for (int i = 0; i < 7; i++)
		{
			skillSlots[i] = 0;
		}
		
		for (int i = 0; i < 5; i++)
		{
			slotStates[i] = 0;
		}
		
		for (int i = 0; i < 6; i++)
		{
			itemStates[i] = 0;
		}
		
		skillSlot = -1;
		itemSlot = -1;
		weaponSlot = -1;
	}

	void flashAt(int color)
	{
		game.showFlash(baseRect.x, baseRect.y, color);
	}

	/**
	 * Even modes 0-6 are standing poses with tag 0, and odd modes 1-7 are walking poses with tag
	 * 1. Any other mode, such as 8-15 or 27, keeps the current tag.
	 */
	void setMode(int animId)
	{
		setAnimation(animId);
		switch(animId)
		{
    	case 0:
    	case 4:
    	case 2:
    	case 6:
			setTag(0);
			break;
    	case 3:
    	case 7:
    	case 5:
    	case 1:
    		setTag(1);
			break;
		}
	}
	
	/**
	 * Adds without a cap, refreshes the owned list and HUD, then announces the item using id as
	 * its string index.
	 */
	void addItemCount(int id, int count)
	{
		itemCounts[id] += count;
		refreshOwned();
		GameResources.labelBuffer.delete(0, GameResources.labelBuffer.length());
		GameResources.labelBuffer.append(GameResources.getAltString(44));
		GameResources.labelBuffer.append(GameResources.getAltString(48));
		GameResources.labelBuffer.append(GameResources.getAltString(id));
		GameResources.labelBuffer.append(GameResources.getAltString(49));
		
		game.showMessage(GameResources.labelBuffer.toString());
	}

	boolean hasItem(int id)
	{
		if (itemCounts[id] > 0)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Never goes below 0, so removing more than is held empties the count and drops the id from
	 * the owned list.
	 */
	void removeItem(int id, int count)
	{
		itemCounts[id] = Math.max(0, itemCounts[id] - count);
		refreshOwned();
	}

	/**
	 * index is a position in ownedItems, not an item id; an out-of-range position gives -1.
	 */
	int getOwnedItem(int index)
	{
		if (index < 0 || index >= ownedCount)
		{
			return -1;
		}
		else
		{
			return ((Integer)ownedItems.elementAt(index)).intValue();
		}
	}

	int getItemCount(int id)
	{
		return itemCounts[id];
	}

	/**
	 * Owned ids are listed in ascending order. Counts at ids 2 and 9, for example, give [2, 9]
	 * with ownedCount 2.
	 */
	void refreshOwned()
	{
		ownedItems.removeAllElements();
		
		for (int i = 0; i < 15; i++)
		{
			if (itemCounts[i] > 0)
			{
				ownedItems.addElement(new Integer(i));
			}
		}
		
		ownedCount = ownedItems.size();

		game.refreshHud();
	}

	/**
	 * Weapons and items become held (state 1) whatever value is, while skills gain value charges.
	 * Adding skill 0 clears flag 13. The rebuild may auto-select the new slot when nothing of its
	 * kind is selected.
	 */
	void setSlot(int slotKind, int id, int value)
	{
		GameResources.labelBuffer.delete(0, GameResources.labelBuffer.length());
		GameResources.labelBuffer.append(GameResources.getAltString(44));
		GameResources.labelBuffer.append(GameResources.getAltString(48));
		
		switch (slotKind)
		{
    	case 0:
			slotStates[id] = 1;
			GameResources.labelBuffer.append(GameResources.getAltString(22 + id));
			break;
    	case 1:
			itemStates[id] = 1;
			GameResources.labelBuffer.append(GameResources.getAltString(27 + id));
			break;
    	case 2:
			skillSlots[id] += value;
			
			if (id == 0)
			{
				game.setFlag(13, 0);
			}
			GameResources.labelBuffer.append(GameResources.getAltString(15 + id));
			GameResources.labelBuffer.append(GameResources.getAltString(46));
			GameResources.labelBuffer.append(value);
			break;
		}
		
		rebuildEntries();
		GameResources.labelBuffer.append(GameResources.getAltString(49));
		game.showMessage(GameResources.labelBuffer.toString());
	}

	/**
	 * Removing the selected weapon or item hands selection to the first held one. Removing a skill's
	 * last charge moves skillSlot to the first skill that still has charges, or -1 if none are
	 * left.
	 */
	void clearSlot(int slotKind, int id, int count)
	{
		switch (slotKind)
		{
    	case 0:
			if (slotStates[id] == 3)
			{
				for (int j = 0; j < 5; j++)
				{
					if (slotStates[j] == 1)
					{
						slotStates[j] = 3;
						break;
					}
				}
			}
			
			slotStates[id] = 0;
			break;
    	case 1:
			if (itemStates[id] == 3)
			{
				for (int j = 0; j < 6; j++)
				{
					if (itemStates[j] == 1)
					{
						itemStates[j] = 3;
						break;
					}
				}
			}
			
			itemStates[id] = 0;
			break;
    	case 2:
			// Charges are floored at 0. When a skill runs out, skillSlot moves even if a different
			// skill was the selected one.
			skillSlots[id] = Math.max(0, skillSlots[id] - count);
			
			if (skillSlots[id] == 0)
			{
				skillSlot = -1;
				
				for (int j = 0; j < 7; j++)
				{
					if (skillSlots[j] > 0)
					{
						skillSlot = j;
						break;
					}
				}
			}
			break;
		}
		
		rebuildEntries();
	}

	/**
	 * Selecting demotes the previous choice to held (state 1) before marking the new one 3. Absent
	 * and state 2 slots are refused, and the old selection stays. A skill needs charges to be
	 * selected.
	 */
	void selectSlot(int slotKind, int id)
	{
		switch (slotKind)
		{
    	case 0:
			if (slotStates[id] == 0 || slotStates[id] == 2)
			{
				break;
			}
			
			if (weaponSlot >= 0 && weaponSlot < 5)
			{
				slotStates[weaponSlot] = 1;
			}
			
			slotStates[id] = 3;
			weaponSlot = id;
			break;
    	case 1:
			if (itemStates[id] == 0 || itemStates[id] == 2)
			{
				break;
			}
			
			if (itemSlot >= 0 && itemSlot < 6)
			{
				itemStates[itemSlot] = 1;
			}
			
			itemStates[id] = 3;
			itemSlot = id;
			break;
    	case 2:
			if (skillSlots[id] > 0)
			{
				skillSlot = id;
			}
			break;
		}
			
		rebuildEntries();
	}

	/**
	 * For skills this returns the charge count rather than a state.
	 */
	int getSlotState(int slotKind, int id)
	{
		switch (slotKind)
		{
    	case 0:
			return slotStates[id];
    	case 1:
			return itemStates[id];
    	case 2:
			return skillSlots[id];
		}
		
		return 0;
	}

	/**
	 * index is a row in entries; an index at or past entryCount gives null.
	 */
	AnimationSpec getEntry(int index)
	{
		if (index >= entryCount)
		{
			return null;
		}
		
		return (AnimationSpec)entries.elementAt(index);
	}

	/**
	 * Re-derives weaponSlot and itemSlot from the slot in state 3, taking the last one if several
	 * exist, and counts non-empty slots. skillSlot is kept unless no skill has charges.
	 */
	void recountSlots()
	{
		activeSkills = 0;
		activeItems = 0;
		activeSlots = 0;
		itemSlot = -1;
		weaponSlot = -1;
		
		for (int i = 0; i < 5; i++)
		{
			if (slotStates[i] != 0)
			{
				if (slotStates[i] == 3)
				{
					weaponSlot = i;
				}
				activeSlots++;
			}
		}
		
		for (int i = 0; i < 6; i++)
		{
			if (itemStates[i] != 0)
			{
				if (itemStates[i] == 3)
				{
					itemSlot = i;
				}
				
				activeItems++;
			}
		}
		
		for (int i = 0; i < 7; i++)
		{
			if (skillSlots[i] > 0)
			{
				activeSkills++;
			}
		}
		
		if (activeSkills == 0 || skillSlot > 7)
		{
			skillSlot = -1;
		}
	}

	/**
	 * Recounting first means a new selection is picked only when no slot is in state 3; the first
	 * held slot that isn't state 2 is then promoted. Skill rows carry charges instead of a state,
	 * so the selected skill's row gets repeat 3 to mark it.
	 */
	void rebuildEntries()
	{
		recountSlots();
		entries.removeAllElements();
		
		// Weapon slots
		for (int i = 0; i < 5; i++)
		{
			if (slotStates[i] != 0)
			{
				if (slotStates[i] != 2 && weaponSlot < 0)
				{
					weaponSlot = i;
					slotStates[weaponSlot] = 3;
				}
				entries.addElement(new AnimationSpec(0, i, slotStates[i]));
			}
		}
		
		// Item slots
		for (int i = 0; i < 6; i++)
		{
			if (itemStates[i] != 0)
			{
				if (itemStates[i] != 2 && itemSlot < 0)
				{
					itemSlot = i;
					itemStates[itemSlot] = 3;
				}
				entries.addElement(new AnimationSpec(1, i, itemStates[i]));
			}
		}
		
		// Skill slots
		for (int i = 0; i < 7; i++)
		{
			if (skillSlots[i] == 0)
			{
				continue;
			}
			
			AnimationSpec entry = new AnimationSpec(2, i, skillSlots[i]);
			if (skillSlot < 0)
			{
				skillSlot = i;
				entry.repeat = 3;
			}
			else if (skillSlot == i)
			{
				entry.repeat = 3;
			}
			
			entries.addElement(entry);
		}
		
		entryCount = entries.size();
		game.refreshHud();
	}

	/**
	 * Starting counters are randomized: timer below 20, weapon below 15, item below 25. timer
	 * gains 3 a tick, so from 10 it reaches 200 after 64 ticks.
	 */
	void initRegen()
	{
		timer = GameResources.randomBelow(20);
		timerStep = 3;
		skillTimerA = GameResources.randomBelow(15);
		skillRegenA = 2;
		skillTimerB = GameResources.randomBelow(25);
		skillRegenB = 1;
		
		if (skillSlot < 0)
		{
			skillTimerC = 0;
		}
		else
		{
			skillTimerC = 200;
		}
		
		skillRegenC = 2;
	}

	/**
	 * Returns -1 when the probe is out of bounds, or when a walk's probe lands on the hero's own
	 * anchor tile. Otherwise it returns game.attackAt's result. An explicit attack press skips the
	 * own-tile check.
	 */
	int tryAttack(int forward, int side, boolean playerAttack)
	{
		computeProbe(forward, side);
		
		if (!game.inBounds(probe))
		{
			return -1;
		}
		
		if (!playerAttack && probe.x == anchor.x && probe.y == anchor.y)
		{
			return -1;
		}
		
		return game.attackAt(probe.x, probe.y, playerAttack);
	}

	/**
	 * Needs xp strictly above xpNeeded and raises at most one level per call, capped at 10;
	 * applyLevel then resets xp to 0 and refills energy and ammo. From level 4 with 162 xp the
	 * hero reaches level 5, with energy 35, ammo 13, defense 10 and a next threshold of 232. Odd
	 * levels 5-9 unlock a weapon and even levels 6-10 an item.
	 */
	void levelUp()
	{
		if (xp > xpNeeded)
		{
			level = Math.min(level + 1, 10);
			applyLevel(level);
			GameResources.labelBuffer.delete(0, GameResources.labelBuffer.length());
			GameResources.labelBuffer.append(GameResources.getAltString(47));
			game.showMessage(GameResources.labelBuffer.toString());
			switch (level)
			{
    		case 5:
    			setSlot(0, 2, 1);
				break;
    		case 6:
    			setSlot(1, 3, 1);
				break;
    		case 7:
    			setSlot(0, 3, 1);
				break;
    		case 8:
    			setSlot(1, 4, 1);
				break;
    		case 9:
    			setSlot(0, 4, 1);
				break;
    		case 10:
    			setSlot(1, 5, 1);
				break;
			}
			game.setFlag(13, 1);
			game.refreshHud();
		}
	}

	/**
	 * level must be 1-10. Every stat comes from the tables at level - 1, and energy and ammo start
	 * full.
	 */
	void applyLevel(int level)
	{
		maxEnergy = energy = energyByLevel[level - 1];
		maxAmmo = ammo = ammoByLevel[level - 1];
		power = powerByLevel[level - 1];
		defense = defenseByLevel[level - 1];
		spread = spreadByLevel[level - 1];
		xp = 0;
		xpNeeded = upgradeRequirements[level - 1];
		
	}

	/**
	 * Only adds and announces; levelUp must be called separately to act on the new total.
	 */
	void addXp(int amount)
	{
		xp += amount;
		GameResources.labelBuffer.delete(0, GameResources.labelBuffer.length());
		GameResources.labelBuffer.append(GameResources.getAltString(44));
		GameResources.labelBuffer.append(GameResources.getAltString(50));
		GameResources.labelBuffer.append(GameResources.getAltString(48));
		
		GameResources.labelBuffer.append(amount);
		GameResources.labelBuffer.append(GameResources.getAltString(49));
		
		
		game.showMessage(GameResources.labelBuffer.toString());
	}
    
	/**
	 * These four helpers clamp ammo and energy between 0 and the current maximum.
	 */
	void addAmmo(int amount)
	{
		ammo = Math.min(maxAmmo, ammo + amount);
	}

	void useAmmo(int amount)
	{
		ammo = Math.max(0, ammo - amount);
	}

	void restoreEnergy(int amount)
	{
		energy = Math.min(maxEnergy, energy + amount);
	}

	void drainEnergy(int amount)
	{
		energy = Math.max(0, energy - amount);
	}

	/**
	 * Applies the damage already stored in cost: the number floats up, energy drops with a floor
	 * of 0, and animation 1 plays with tag 1. A zero or negative cost does nothing.
	 */
	void takeHit()
	{
		if (cost <= 0)
		{
			return;
		}
		
		spawnEffect(3, cost, 8, 5);
		
		energy = Math.max(energy - cost, 0);
		setAnimation(1);
		hitTag = 1;
	}
}
