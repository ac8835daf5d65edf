/*
 * Non-acting unit: update does nothing and returns 0, and draw renders its type's base animation
 * and stores the returned frame in states[7].
 */
import javax.microedition.lcdui.Graphics;

public final class StaticSprite extends BattleUnit
{
    public StaticSprite() {
        this.frames = 0;
    }
    
    public final int update(final int keyCode) {
        return 0;
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        final int mapTile = GameData.getAnimationId(this.states[0], 0, 0, 0);
        this.states[7] = GameData.drawAnimatedLayer(graphics, this.states[0], mapTile, x, y, this.states[7], this.states[6] == 1);
    }
}
