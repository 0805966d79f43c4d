/*
 * A rule that swaps the texture for a given name and channel with an effect. TexFactory uses
 * matches, and equality compares only the effect.
 */
package com.evnoza.arnold.framework.gl;

public class TextureSubstitution {

    public final String textureName;
    public final TextureChannel channel;
    public final Effect effect;

    public TextureSubstitution(String textureName, TextureChannel channel, Effect effect) {
        this.textureName = textureName;
        this.channel = channel;
        this.effect = effect;
    }


    public boolean matches(String textureName, TextureChannel channel) {
        // Both the name and the channel must match exactly. A null textureName in this object
        // throws here.
        return this.textureName.equals(textureName) && this.channel == channel;
    }

    @Override
    public boolean equals(Object o) {
        boolean res = false;
        if (o instanceof TextureSubstitution) {
            TextureSubstitution sub = (TextureSubstitution) o;
            // Compares only effect identity and ignores textureName and channel, so two rules with
            // the same effect instance are equal.
            res = this.effect == sub.effect;
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Uses identity hashing of the effect, which agrees with the reference comparison in
        // equals.
        return System.identityHashCode(effect);
    }

    public Effect getEffect() {
        return effect;
    }
}
