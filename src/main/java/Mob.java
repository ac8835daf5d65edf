/*
 * Moves a small hitbox across the map at a fixed velocity on each call and damages whatever it
 * overlaps. The constructor picks the velocity from the type and, for types 0 to 2, from the
 * direction. Update is then called once per frame: it rebuilds a 24 by 24 box around the position
 * and tests it against the player unit for types 0 and 1, or against every Creature in
 * GameCanvas.sprites for the rest, calling hit on each overlap. A hit, leaving the camera window,
 * or the end of an arc sets state to 1. After that, draw does nothing and update returns 100.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/*
 * Mob.java
 *
 * A moving hazard that damages the units it touches.
 */

public final class Mob {
	/*
         * State variables
         */

        public int state;
        public int type;
        /**
         * Base damage, scaled by a random percentage in hit.
         */
        public int power;
	
	/*
	 * Animation frame
	 */
	public int animPhase;

	/*
	 * Position offsets (used in movement)
	 */
	public int x, y;
	public int tileX, tileY;
	public int dx, dy;
	
	/**
	 * Holds the constructor's direction argument. For types 0 to 2, 0 and 1 move left and right, 2
	 * moves up and 3 moves down; for types 0 and 1, directions 0 and 1 also arc under gravity in
	 * update.
	 */
	public int subtype;
	
	/*
	 * Hit box: x, y, width, height
	 */
	public int[] hitBox;
	
	/**
	 * Types 3 to 10 ignore direction and use eight fixed velocities: for example, type 3 moves
	 * (-6,-6) and type 7 moves (8,0). A type above 10, or a type 0 to 2 with a direction outside 0
	 * to 3, keeps velocity (0,0).
	 */
	public Mob(int mobType, int posX, int posY, int direction, int attackPower) {
            type = mobType;
		x = posX;
		y = posY;
                subtype = direction;
                power = attackPower;
		switch (type) {
			case 0: case 1: case 2:
				switch (direction) {
				case 0:
					dx = -9;
					dy = type == 2 ? 0 : -4;
					break;

				case 1:
					dx = 9;
					dy = type == 2 ? 0 : -4;
					break;

				case 2:
					dx = 0;
					dy = -9;
					break;

				case 3:
					dx = 0;
					dy = 9;
					break;
				}
			// Types 0 to 2 also reach this switch, but it matches only 3 to 10, so the velocity
			// set above stays.
			default:
				switch (mobType) {
				case 3:
					dx = -6;
					dy = -6;
					break;
				case 4:
					dx = 0;
					dy = -8;
					break;

				case 5:
					dx = 6;
					dy = -6;
					break;

				case 6:
					dx = -8;
					dy = 0;
					break;

				case 7:
					dx = 8;
					dy = 0;
					break;

				case 8:
					dx = -6;
					dy = 6;
					break;

				case 9:
					dx = 0;
					dy = 6;
					break;

				case 10:
					dx = 6;
					dy = 6;
					break;
                                }
		}
                
                state = 0;

		// Calculate initial position in grid
		tileX = x / 16;
		tileY = y / 16;
                
                // initialize frame to 0
                animPhase = 0;
	}

	public final int update() {
            int callbackID = 0;
            int i;

            switch (state)
            {
                case 0:
                    // check to see if the item is in the view range
                    if( !GameData.isPointInRect(x, y, GameCanvas.cameraX-120, GameCanvas.cameraY-136, GameCanvas.cameraX+120, GameCanvas.cameraY+136 ))
                    {
                        // Leaving the window of 120 pixels left and right and 136 above and below
                        // the camera point ends the mob.
                        state = 1;
                    }
                    else if( type == 2 && GameData.isTileBlocked(x,y))
                    {
                        // Type 2 stops at the first blocked tile it reaches.
                        state = 1;
                    }
                    else
                    {
                        i = 0;
                        
                        hitBox = null;
                        
                        // The box is centered on x, y and refreshed before the collision tests, so
                        // it matches the position reached by the previous update's move.
                        hitBox = new int[] {x-12, 
                                            y-12, 
                                            24, 
                                            24};

                        switch (type)
                        {
                            // Types 0 and 1 strike only the player unit; all other types strike
                            // creatures.
                            case 0: case 1:
                                i = targetPlayer() ? 1 : 0;
                            break;
			   
                            default:
                             i = attackNearby() ? 1 : 0;
                        }

                        // state is triggered
                        if( i == 1 )
                        {
                            // The mob does not move on the frame it hits, and update returns 0 on
                            // that call; the 100 comes on the next call.
                            state = 1;
                        }
                        else
                        {

                            //move the mob
                            x += dx;
                            y += dy;
					
                            switch (type)
                            {
                                case 0: case 1:
                                    switch (subtype) {
                                        case 0: case 1:
                                            // Gravity for arcs: with dy starting at -4, the mob
                                            // rises for four moves and then falls. dy reaches 7
                                            // after eleven updates, which ends the arc below.
                                            dy += 1;
                                            break;
                                    }

                                    // An arc ends once its falling speed passes 6; a straight shot
                                    // flies on until it leaves the view.
                                    if (subtype < 2 && dy > 6)
                                    {
                                            state = 1;
                                    }
                                break;
                            }

                            // Calculate new position in grid
                            tileX = x >> 4;
                            // Grid cell of the new position, at 16 pixels per tile.
                            tileY = y >> 4;
                        }
                    }   
                break;
                
                case 1:
                    // Returned on every call once the mob has finished.
                    callbackID = 100;
                break;
            }    
            return callbackID;
	}

	public final void draw(Graphics g, int canvasX, int canvasY) {
            
            // finished mobs are not drawn
            if( state == 1 ) return;
            
            // Types 0 and 1 draw on layer 29 and the rest on layer 0. The final flag is true only
            // for types 0 and 2 with subtype 1. The returned frame is stored so the animation
            // advances across calls.
            int outer = GameData.getAnimationId(0, 10, subtype, type);
            
            //type of sprite and type of animation
            animPhase = GameData.drawAnimatedLayer( g, ( type == 0 || type == 1 ) ? 29 : 0, outer, canvasX, canvasY, animPhase,  (type == 0 || type == 2) ? ( (subtype == 1) ? true : false): false );
	}

	/**
	 * Scans all of GameCanvas.sprites and hits every qualifying Creature that overlaps the box,
	 * not just the first, so one update can damage several. Entries that are not Creatures are
	 * skipped.
	 */
	private boolean attackNearby()
	{
            boolean triggered = false;

            Enumeration enemyList = GameCanvas.sprites.keys();

            BattleUnit target;

            while( enemyList.hasMoreElements() )
            {
                target = (BattleUnit) GameCanvas.sprites.get((String) enemyList.nextElement());
                                
                if( target instanceof Creature )
                {
                    // Only creatures whose states[5] is 0 to 4 or 9 and whose states[0] is not 26
                    // can be struck.
                    switch( target.states[5] )
                    {                    
                        case 0: case 1: case 2: case 3: case 4:
                        case 9:
                            if( target.states[0] != 26 )
                            {
                                if( GameData.rectsIntersect(hitBox, target.getHitBox()))
                                {
                                    triggered = true;

                                    // hit!
                                    hit( target );
                                }
                            }
                        break;
                    }
                }
            }
        
            return triggered;
	}
	
	/**
	 * Same overlap test for the player unit, which can be struck only while its states[5] is 0 to
	 * 3 or 5.
	 */
	private boolean targetPlayer() 
	{
            boolean triggered = false;
                
            switch(GameCanvas.world.states[5])
            {
                case 0: case 1: case 2: case 3:
                case 5:
                    if( GameData.rectsIntersect(hitBox, GameCanvas.world.getHitBox()) )
                    {
                        triggered = true;
                        
                        // hit!
                        hit( GameCanvas.world );
                    }
                break;
            }
        
            return triggered;
  	}
    
	public final void hit(BattleUnit target) {
            int damageTaken = 0, i = 0;
            
            // Worked example: power 40 with a random 10 gives i = 40. Its 75 percent share (30) is
            // reduced by target.stats[10], say 35, and clamped to 0. The 25 percent share (10) is
            // then added, so the target still takes 10.
            i = power*(90 + GameData.randomInt(20))/100;
            // penetrating damage
            damageTaken = ((i*75/100)-target.stats[10]);
            
            if( damageTaken < 0 ) damageTaken = 0;
            i = i*25/100;
            if( i < 0 ) i = 0;
            damageTaken += i;
            target.takeDamage( damageTaken, null );
            
            if( target.isDead() )
            {
                if( target instanceof Creature)
                {
                    GameCanvas.world.grantReward(target);
                }
               
                // A Creature's death grants the player a reward first; any dead target is then put
                // in state 7.
                target.setState( 7 );
            }
            else
            {
                int moveSpeed = 0;

                if( target instanceof Creature )
                {                
                    // Surviving creatures move toward the player at speed 2, or 0 when states[0]
                    // is 24 or 25, and have alerted cleared. Any other target is passed speed 0
                    // and the mob's position.
                    moveSpeed = 2;
                    
                    if( target.states[0] == 24 )
                    {
                        moveSpeed = 0;
                    }
                    else if( target.states[0] == 25 )
                    {
                        moveSpeed = 0;
                    }
                    
                    // cancel auto targetting
                    ((Creature) target).alerted = false;
                }
                
                if( target instanceof Creature )
                    target.moveToward( GameCanvas.world, moveSpeed );
                else
                {
                    target.moveTo( x, y, moveSpeed);
                }
            }
	}
}
