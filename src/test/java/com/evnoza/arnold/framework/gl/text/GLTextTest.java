package com.evnoza.arnold.framework.gl.text;

import static org.junit.Assert.assertEquals;

import com.callania.metronomewifi.AppStarter;
import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.gl.TexFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.PlacedSprite;

@RunWith(RobolectricTestRunner.class)
public class GLTextTest {

    @Test
    public void linesWrapWithKerningLoseTheSpaceAtTheBreakAndAreCentered() throws IOException {
        // A font as the app stores it: height 10 (a space advances by it), glyphs 8 wide advancing
        // by 10, and A followed by V kerned by -2.
        FontDescription description = new FontDescription.Builder(10f)
                .glyph(new GlyphDescription('A', 0, 0, 8, 10, 0, 0, 10, new int[] {'V'}, new float[] {-2}))
                .glyph(new GlyphDescription('V', 8, 0, 8, 10, 0, 0, 10, new int[0], new float[0]))
                .build();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        new ObjectOutputStream(stored).writeObject(description);
        GLFont font = new GLFont(AppStarter.app().getTexFactory().createTexture("arrow.png",
                Pixmap.Format.ARGB8888, TexFactory.MipMap.NONE),
                FontDescription.load(new ByteArrayInputStream(stored.toByteArray())));

        GLText text = new GLText(font, 50f, GLText.Align.CENTER);
        text.set("AV A", 2f);

        // At scale 2: "AV" is 20 + 20 - 4 = 36 wide, the space would end at 56 > 50, so it opens
        // the second line, where it is dropped; lines are 20 apart.
        List<String> placed = new ArrayList<>();
        for (PlacedSprite sprite : text.sprites) {
            placed.add((char) sprite.getSpriteId() + " " + sprite.x + "," + sprite.y);
        }
        assertEquals("[A 7.0,0.0, V 23.0,0.0, A 15.0,20.0]", placed.toString());
    }
}
