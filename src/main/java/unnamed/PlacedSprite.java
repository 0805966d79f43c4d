/*
 * Pairs a SpriteFrame with a position and scale, which bind sets together, and draws it relative
 * to an offset the caller supplies.
 */
package unnamed;

import com.evnoza.arnold.framework.gl.SpriteBatcher;

public class PlacedSprite {

    public SpriteFrame sprite;
    public float x;
    public float y;
    public float scale;

    public void bind(SpriteFrame sprite, float x, float y, float scale) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.scale = scale;
    }

    public int getSpriteId() {
        return sprite.getId();
    }

    /**
     * x is added to dx but y is subtracted from dy, so this sprite's y axis runs opposite to the
     * batcher's.
     */
    public void draw(SpriteBatcher spriteBatcher, float dx, float dy) {
        sprite.draw(
                spriteBatcher,
                dx + x,
                dy - y,
                scale);
    }

    public void moveX(float dx) {
        x += dx;
    }

    public float getSpriteSize() {
        return sprite.getSize();
    }

    public float deltaXTo(PlacedSprite other) {
        return other.x - x;
    }

}
