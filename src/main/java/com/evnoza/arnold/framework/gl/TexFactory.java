/*
 * Front end for building textures: the public createTexture overloads fill in defaults or apply
 * substitutions, then hand off to the two abstract creatingTexture hooks. A file path that matches
 * a substitution rule for the same channel produces an effect texture instead of one loaded from
 * the path.
 */
package com.evnoza.arnold.framework.gl;

import com.evnoza.arnold.framework.Pixmap;

import java.util.List;

public abstract class TexFactory {
    public Texture createTexture(String path, Pixmap.Format format) {
        return creatingTexture(path, format, MipMap.NONE);
    }

    public Texture createTexture(String path, Pixmap.Format format, MipMap mipMap) {
        return creatingTexture(path, format, mipMap);
    }

    public Texture createTexture(String path, Pixmap.Format format, MipMap mipMap,
                                 TextureChannel channel, List<TextureSubstitution> substitutions) {
        // A null list skips substitution. Rules are checked in list order and the first match
        // wins, without using format or mipMap.
        if (substitutions != null) {
            for (TextureSubstitution sub : substitutions) {
                if (sub.matches(path, channel)) {
                    return createTexture(sub.getEffect());
                }
            }
        }
        return creatingTexture(path, format, mipMap);
    }

    public Texture createTexture(Effect effect) {
        return creatingTexture(effect);
    }

    /**
     * Subclasses supply the actual creation. Every public overload ends in one of these two
     * methods.
     */
    public abstract Texture creatingTexture(String path, Pixmap.Format format, MipMap mipMap);
    public abstract Texture creatingTexture(Effect effect);

    public enum MipMap {
        NONE,
        INCLUDED,
        CREATE
    }
}
