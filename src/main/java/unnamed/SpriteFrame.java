package unnamed;

import android.util.SparseArray;

import com.evnoza.arnold.framework.gl.SpriteBatcher;
import com.evnoza.arnold.framework.gl.TextureRegion;
import com.evnoza.arnold.framework.gl.text.CodePoints;

/**
 * A glyph frame: a texture region with its size, its offset from the pen position and the
 * advance to the next glyph. A frame without a region draws nothing.
 */
public class SpriteFrame {

    public static final SpriteFrame EMPTY = new SpriteFrame(null, CodePoints.EMPTY, 0, 0, 0, 0, 0);

    public final TextureRegion region;
    public final int codePoint;
    public final float width;
    public final float height;
    public final float offsetX;
    public final float offsetY;
    public final float advance;

    /**
     * Kerning towards the following frame, by its id.
     */
    public final SparseArray<Float> kernings = new SparseArray<Float>();

    public SpriteFrame(TextureRegion region, int codePoint, float width, float height,
                       float offsetX, float offsetY, float advance) {
        this.region = region;
        this.codePoint = codePoint;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.advance = advance;
    }

    public int getId() {
        return codePoint;
    }

    public int getCodePoint() {
        return codePoint;
    }

    public float getAdvance() {
        return advance;
    }

    /**
     * @return the drawn width; 0 for a frame that shows nothing.
     */
    public float getSize() {
        return region != null ? width : 0;
    }

    public void addKerning(SpriteFrame next, float kerning) {
        kernings.put(next.getId(), kerning);
    }

    public float getKerning(SpriteFrame next) {
        return kernings.get(next.getId(), 0f);
    }

    /**
     * (x, y) is the pen position at the top of the line; y grows upwards, the offsets downwards.
     */
    public void draw(SpriteBatcher batcher, float x, float y, float scale) {
        if (region == null) {
            return;
        }
        float centerX = x + (offsetX + width / 2) * scale;
        float centerY = y - (offsetY + height / 2) * scale;
        batcher.drawSprite(region, centerX, centerY, width * scale, height * scale);
    }
}
