/*
 * Runs one enemy unit's per-frame behaviour as a state machine keyed on states[5]. update calls
 * updateAction, dispatches to the handler for the current state, and returns phase, which only
 * decideNext (state 4) and finish (state 7) set. States 0 and 1 idle on stateTimer and pick random
 * directions on moveTimer. State 9 chases GameCanvas.world and switches to the attack state 5 when
 * it is in reach. setState resets the timers on each change, draw picks and advances the
 * animation, and applyLevelStats fills stats from a level number.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature extends BattleUnit {
    public int attackPower;
    /**
     * Centre of the boxes used by atHome and inSightRange; recover moves it to the unit's position
     * when it ends.
     */
    public int homeX;
    public int homeY;
    /**
     * Frames chase waits in attack range before attacking again; loaded from stats[15] when an
     * attack animation ends.
     */
    private int attackDelay;
    /**
     * Set to 15 on entering state 9, so chase holds still for that many frames before its first
     * step.
     */
    private int chaseDelay;
    /**
     * Frames left in state 0 or 1 before wander and patrol swap to the other state.
     */
    public int stateTimer;
    public int moveTimer;
    /**
     * Chooses moveBackward over stepBack while recover runs.
     */
    public boolean alerted;
    public int speed;

    public Creature(final int x, final int y) {
    }

    public final int update(final int keyCode) {
        // Units with states[0] of 26 do no logic and return 0.
        if (this.states[0] == 26) {
            return 0;
        }
        this.updateAction();
        // While action is 4 the state handlers are skipped for the frame.
        if (this.action == 4) {
            return 0;
        }
        // Cleared every frame, so update returns nonzero only on a frame where decideNext or
        // finish set it.
        this.phase = 0;
        // States 2 and 3 have no handler and do nothing here.
        switch (this.states[5]) {
            case 0: {
                this.wander();
                break;
            }
            case 1: {
                this.patrol();
                break;
            }
            case 9: {
                this.chase();
                break;
            }
            case 5: {
                this.spawnLoot();
                break;
            }
            case 4: {
                this.decideNext();
                break;
            }
            case 6: {
                this.recover();
                break;
            }
            case 7: {
                this.finish();
                break;
            }
            case 8: {
                this.resetIdle();
                break;
            }
        }
        return this.phase;
    }

    public final void draw(final Graphics graphics, final int x, final int y) {
        // Animation variant: state 5 draws with zone and state 6 with altZone; every other state
        // uses 0.
        int attackAnim = 0;
        switch (this.states[5]) {
            case 2: {
                this.states[7] = 0;
                break;
            }
            case 5: {
                attackAnim = this.zone;
                break;
            }
            case 6: {
                attackAnim = this.altZone;
                break;
            }
        }
        final int mapTile = GameData.getAnimationId(this.states[0], this.states[5], this.states[6], attackAnim);
        // For types below 26 with action 2, the returned frame is kept only when ++actionExtra is
        // a multiple of actionFlag, which slows the animation; with actionFlag 3 the frame
        // advances on one draw in three. States 6 and 7 always keep it.
        if (this.states[0] < 26 && this.action == 2 && ++this.actionExtra % this.actionFlag != 0 && this.states[5] != 6 && this.states[5] != 7) {
            GameData.drawAnimatedLayer(graphics, this.states[0], mapTile, x, y, this.states[7], this.states[6] == 1);
        } else {
            this.states[7] = GameData.drawAnimatedLayer(graphics, this.states[0], mapTile, x, y, this.states[7], this.states[6] == 1);
        }
        // Types 26 and above get no status or action overlays.
        if (this.states[0] >= 26) {
            return;
        }
        this.drawStatus(graphics, x, y);
        this.drawAction(graphics, x, y);
    }

    public final void setState(final int state) {
        super.setState(state);
        // Type 24 entering the attack state has a 20% roll to set zone 1, which draw uses as the
        // attack variant.
        if (this.states[0] == 24 && state == 5 && GameData.rollPercent(20)) {
            this.zone = 1;
        }
        switch (state) {
            case 0: {
                this.stateTimer = 40 + GameData.randomInt(100);
                break;
            }
            case 1: {
                this.stateTimer = 40 + GameData.randomInt(100);
                break;
            }
            case 9: {
                this.chaseDelay = 15;
                break;
            }
        }
        // Runs for every state, so each state change restarts the random-turn countdown.
        this.moveTimer = this.nextMoveDelay();
    }

    public final int nextMoveDelay() {
        // 40 plus GameData.randomInt(20) frames until the next random turn.
        return 40 + GameData.randomInt(20);
    }

    /**
     * Turns but never calls tryMove, so the unit faces a new random direction without walking.
     * When stateTimer runs out it switches to patrol.
     */
    public final void wander() {
        if (this.inSightRange() && this.inChaseRange()) {
            this.setState(9);
        }
        else {
            --this.stateTimer;
            --this.moveTimer;
            if (this.stateTimer < 0) {
                this.setState(1);
            }
            else if (this.moveTimer < 0) {
                this.moveTimer = this.nextMoveDelay();
                this.setDirection(GameData.randomInt(4));
            }
        }
    }

    /**
     * Same timers as wander, but it also walks. Outside the home box it turns to getAltDirection
     * each frame, and it turns again when tryMove is blocked. On a frame with a random turn it
     * returns before moving.
     */
    public final void patrol() {
        if (this.inSightRange() && this.inChaseRange()) {
            this.setState(9);
            return;
        }
        --this.stateTimer;
        --this.moveTimer;
        if (this.stateTimer < 0) {
            this.setState(0);
            return;
        }
        if (this.moveTimer < 0) {
            this.moveTimer = this.nextMoveDelay();
            this.setDirection(GameData.randomInt(4));
            return;
        }
        if (!this.atHome()) {
            this.setDirection(this.getAltDirection());
        }
        if (!this.tryMove(this.states[6])) {
            this.setDirection(this.getAltDirection());
        }
    }

    /**
     * Returns to a goal at home once either range check fails, and otherwise attacks when in reach
     * or steps toward GameCanvas.world.
     */
    public final void chase() {
        // Target lost: head back to the home position
        if (!this.inSightRange() || !this.inChaseRange()) {
            this.setDirection(this.getAltDirection());
            ++GameCanvas.pendingCount;
            this.setGoal(this.homeX, this.homeY, 0);
            return;
        }
        if (this.inAttackRange()) {
            // In reach, it waits out attackDelay one frame at a time before entering state 5.
            if (this.attackDelay > 0) {
                --this.attackDelay;
                return;
            }
            this.setState(5);
        }
        else {
            if (this.chaseDelay > 0) {
                --this.chaseDelay;
                return;
            }
            // Pick a facing toward the player based on relative position
            if (this.states[1] >= GameCanvas.world.states[1] && this.states[2] >= GameCanvas.world.states[2]) {
                this.setDirection(0);
            }
            else if (this.states[1] < GameCanvas.world.states[1] && this.states[2] < GameCanvas.world.states[2]) {
                this.setDirection(1);
            }
            else if (this.states[1] <= GameCanvas.world.states[1] && this.states[2] >= GameCanvas.world.states[2]) {
                this.setDirection(2);
            }
            else {
                this.setDirection(3);
            }
            this.tryMove(this.states[6]);
        }
    }

    public final void decideNext() {
        // Result of walkToGoal becomes the value update returns.
        this.phase = this.walkToGoal();
    }

    public final void resetIdle() {
        // State 8 waits for the animation frame to wrap to 0 before going back to wander.
        if (this.states[7] == 0) {
            this.setState(0);
        }
    }

    public final void recover() {
        // Ends only after frames passes 1 and the animation frame is back at 0.
        ++this.frames;
        if (this.alerted) {
            this.moveBackward();
        }
        else {
            this.stepBack();
        }
        // For altZone 2, a 1-in-100 roll each frame past animation frame 20 cuts the animation
        // short.
        if (this.altZone == 2 && this.states[7] > 20 && GameData.rollChance(1, 100)) {
            this.states[7] = 0;
        }
        if (this.frames > 1 && this.states[7] == 0) {
            if (this.altZone == 2) {
                this.setState(8);
            }
            else {
                this.setState(0);
            }
            // Re-centres home on the point where recovery ended, so later sight and home checks
            // are measured from there.
            this.homeX = this.states[1];
            this.homeY = this.states[2];
        }
    }

    public final void finish() {
        ++this.frames;
        // Phase 100 is returned by update once the animation wraps after at least two frames.
        if (this.frames > 1 && this.states[7] == 0) {
            this.phase = 100;
        }
    }

    public final void spawnLoot() {
        this.moveForward();
        // The hit and any Mob happen only on frames where hasFrame is true.
        if (this.hasFrame()) {
            this.attackPlayer();
            if (this.states[0] == 21 || this.states[0] == 22) {
                // Types 21 and 22 create Mob kind 0 or 1 one 16-pixel step ahead, lifted 20 when
                // facing 0 or 1. Example: facing 1 at (100,200) gives (116,180). stats[9] is
                // passed along.
                final Mob mob = new Mob((this.states[0] == 21) ? 0 : 1, this.states[1] + ((this.states[6] == 0) ? -1 : ((this.states[6] == 1) ? 1 : 0)) * 16, this.states[2] + ((this.states[6] == 2) ? -1 : ((this.states[6] == 3) ? 1 : 0)) * 16 - ((this.states[6] == 0 || this.states[6] == 1) ? 20 : 0), this.states[6], this.stats[9]);
                // Keyed by the two-digit tile coordinates
                GameCanvas.listActive.put(GameData.padNumber(mob.tileX, 10, 2, '0') + GameData.padNumber(mob.tileY, 10, 2, '0'), mob);
            }
        }
        // When the attack animation wraps, the cooldown is loaded, the unit returns to wander and
        // zone is reset to the default variant.
        if (this.states[7] == 0) {
            this.attackDelay = this.stats[15];
            this.setState(0);
            this.zone = 0;
        }
    }

    public final void attackPlayer() {
        final int[] hitbox = this.getBounds();
        // Hits only when GameCanvas.world is in state 0, 1, 2, 3 or 5 and the two boxes overlap.
        switch (GameCanvas.world.states[5]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5: {
                if (GameData.rectsIntersect(hitbox, GameCanvas.world.getHitBox())) {
                    this.attack(GameCanvas.world);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Sets stats from level n in tiers chosen by stats[1], using integer maths. Example for tier
     * 0/1 with n 10: stats[5] is 250+3600/100=286, stats[12] is 2+(30-7)=25, and stats[15] is
     * 10000/3/60=55. The default tier sets only stats[5], stats[9] and stats[10].
     */
    public final void applyLevelStats(final int n) {
        switch (this.stats[1]) {
            case 0:
            case 1: {
                this.stats[5] = 250 + n * n * 2 * 18 / 100;
                this.stats[9] = 20 + n * n * 7 / 100;
                this.stats[10] = 30 + n * n * 8 / 100;
                this.stats[11] = 10 + n * n * 7 / 100;
                this.stats[12] = 2 + (n * 3 - n * 70 / 100);
                this.stats[14] = 20 + n * n * 6 / 100;
                this.stats[15] = 10000 / (2 + n * n * 1 / 100) / 60;
                break;
            }
            case 2:
            case 3: {
                this.stats[5] = 150 + n * n * 40 / 100;
                this.stats[9] = 20 + n * n * 6 / 100;
                this.stats[10] = 30 + n * n * 12 / 100;
                this.stats[11] = 10 + n * n * 8 / 100;
                this.stats[12] = 2 + (n * 3 - n * 70 / 100);
                this.stats[14] = 20 + n * n * 4 / 100;
                this.stats[15] = 10000 / (4 + n * n * 2 / 100) / 60;
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.stats[5] = 1200 + n * n * 2 * 80 / 100;
                this.stats[9] = 60 + (n * 5 - n * 10 / 100);
                this.stats[10] = 100 + n * n * 15 / 100;
                this.stats[11] = 400 + n * n * 30 / 100;
                this.stats[12] = 90 + (n * 3 - n * 70 / 100);
                this.stats[14] = 80 + n * n * 4 / 100;
                this.stats[15] = 10000 / (2 + n * n * 1 / 100) / 60;
                break;
            }
            default: {
                this.stats[5] = 200;
                this.stats[9] = 0;
                this.stats[10] = 0;
                break;
            }
        }
        // Copies stats[5] into stats[7] and stats[6] into stats[8]; stats[6] is not set here.
        this.stats[7] = this.stats[5];
        this.stats[8] = this.stats[6];
    }

    /**
     * Tests a box stats[18] deep on the facing side of the unit and stats[17] wide, centred across
     * it, against the position of GameCanvas.world. Example: facing 0 at (100,50) with stats[18]
     * 30 and stats[17] 20 gives left 70, top 40, right 100, bottom 60. Any other facing leaves an
     * all-zero box.
     */
    public final boolean inAttackRange() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        switch (this.states[6]) {
            case 0: {
                left = this.states[1] - this.stats[18];
                top = this.states[2] - (this.stats[17] >> 1);
                right = left + this.stats[18];
                bottom = top + this.stats[17];
                break;
            }
            case 1: {
                left = this.states[1];
                top = this.states[2] - (this.stats[17] >> 1);
                right = left + this.stats[18];
                bottom = top + this.stats[17];
                break;
            }
            case 2: {
                left = this.states[1] - (this.stats[17] >> 1);
                top = this.states[2] - this.stats[18];
                right = left + this.stats[17];
                bottom = top + this.stats[18];
                break;
            }
            case 3: {
                left = this.states[1] - (this.stats[17] >> 1);
                top = this.states[2];
                right = left + this.stats[17];
                bottom = top + this.stats[18];
                break;
            }
        }
        return GameData.isPointInRect(GameCanvas.world.states[1], GameCanvas.world.states[2], left, top, right, bottom);
    }

    public final boolean inChaseRange() {
        // Box of stats[21] by stats[22] centred on the unit; halving with >>1 drops the odd pixel,
        // so a width of 41 spans 20 each side.
        final int left = this.states[1] - (this.stats[21] >> 1);
        final int top = this.states[2] - (this.stats[22] >> 1);
        final int right = this.states[1] + (this.stats[21] >> 1);
        final int bottom = this.states[2] + (this.stats[22] >> 1);
        return GameData.isPointInRect(GameCanvas.world.states[1], GameCanvas.world.states[2], left, top, right, bottom);
    }

    public final boolean atHome() {
        // Tests whether the unit itself lies in a stats[19] by stats[20] box around home.
        final int left = this.homeX - (this.stats[19] >> 1);
        final int top = this.homeY - (this.stats[20] >> 1);
        final int right = this.homeX + (this.stats[19] >> 1);
        final int bottom = this.homeY + (this.stats[20] >> 1);
        return GameData.isPointInRect(this.states[1], this.states[2], left, top, right, bottom);
    }

    public final boolean inSightRange() {
        // Tests the unit's own position, not the target's, against a stats[23] by stats[24] box
        // around home. Chase therefore gives up once the unit strays that far from home, even if
        // the target stays close.
        final int left = this.homeX - (this.stats[23] >> 1);
        final int top = this.homeY - (this.stats[24] >> 1);
        final int right = this.homeX + (this.stats[23] >> 1);
        final int bottom = this.homeY + (this.stats[24] >> 1);
        return GameData.isPointInRect(this.states[1], this.states[2], left, top, right, bottom);
    }
}
