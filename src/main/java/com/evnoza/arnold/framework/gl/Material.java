/*
 * Holds a surface's lighting colours, scalar parameters and up to four texture maps (ambient,
 * diffuse, opacity, bump), each named by an asset string plus a TextureDescriptor. createTextures
 * builds the diffuse texture first so the ambient and bump maps can reuse it through
 * isSameTexture, which sets a useDiffuseAs flag instead of building a second texture.
 * uploadTextures, enable and disable then move the state into OpenGL, binding each texture on its
 * own unit and undoing that afterwards. deleteTextures and dispose release the texture objects.
 * Textures and sharing flags are transient, so a deserialized material has none until
 * createTextures runs again.
 */
package com.evnoza.arnold.framework.gl;

import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.utils.ArrayUtils;

import java.io.Serializable;
import java.util.List;

public class Material implements Serializable {

    public static final long serialVersionUID = 6610969390591316089L;
    /**
     * Read once when the class loads and used by both toString methods, so every dumped line ends
     * with the platform separator.
     */
    public static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Says how one map's texture is built: a preferred pixel format and a mipmap mode, defaulting
     * to ARGB8888 with no mipmaps. Equality over just these two fields is what lets isSameTexture
     * decide two maps can share one texture.
     */
    public static class TextureDescriptor implements Serializable, Cloneable {

        public static final long serialVersionUID = -5977335293821475474L;

        public Pixmap.Format preferredFormat = Pixmap.Format.ARGB8888;
        public TexFactory.MipMap mipmap = TexFactory.MipMap.NONE;


        @Override
        public boolean equals(Object obj) {
            // A null argument fails instanceof, so equals(null) returns false rather than
            // throwing.
            if (obj instanceof TextureDescriptor) {
                TextureDescriptor td = (TextureDescriptor) obj;

                if (td.preferredFormat != preferredFormat) {
                    return false;
                }

                if (td.mipmap != mipmap) {
                    return false;
                }

                return true;
            }

            return false;
        }


        @Override
        public String toString() {
            String s = "Preferred format: " + preferredFormat + getLineSeparator();
            s += "Mipmap: " + mipmap + getLineSeparator();
            return s;
        }


        /**
         * Builds a fresh instance instead of calling super.clone, so no CloneNotSupportedException
         * can arise; copyTo relies on this so that two materials never share a descriptor object.
         */
        @Override
        public TextureDescriptor clone() {
            TextureDescriptor d = new TextureDescriptor();
            d.preferredFormat = preferredFormat;
            d.mipmap = mipmap;
            return d;
        }
    }


    public static String getLineSeparator() {
        return lineSeparator;
    }


    /**
     * Final and set only by a constructor; the no-argument constructor leaves it empty, and copyTo
     * cannot change it.
     */
    public final String name_;

    /**
     * RGBA colours whose index 3 is kept equal to opacity_ by setOpacity. The array references are
     * final, so copyTo writes into the target's arrays element by element instead of replacing
     * them.
     */
    public final float[] ambient_ = {0.2f, 0.2f, 0.2f, 1.0f};
    public final float[] diffuse_ = {0.8f, 0.8f, 0.8f, 1.0f};
    public final float[] specular_ = {0.0f, 0.0f, 0.0f, 1.0f};
    public final float[] emission_ = {0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * An opacity below 1 turns on alpha blending in enable and disable; bumping_ is sent to GL
     * only when a bump map is active.
     */
    public float opacity_ = 1.0f;
    public float shininess_ = 1.0f;
    public float bumping_ = 1.0f;

    /**
     * An empty or null name means the map is absent; the create methods and the has methods treat
     * both cases alike.
     */
    public String ambientMapAssetName_ = "";
    public String diffuseMapAssetName_ = "";
    public String opacityMapAssetName_ = "";
    public String bumpMapAssetName_ = "";

    /**
     * Null until a setter supplies one; a map with a name but a null descriptor gets no texture.
     */
    public TextureDescriptor ambientMapDescriptor_;
    public TextureDescriptor diffuseMapDescriptor_;
    public TextureDescriptor opacityMapDescriptor_;
    public TextureDescriptor bumpMapDescriptor_;

    /**
     * Runtime textures, null after construction, deserialization or dispose. The ambient and bump
     * textures also stay null when their map is shared with the diffuse texture.
     */
    public transient Texture ambientTexture = null;
    public transient Texture diffuseTexture = null;
    public transient Texture opacityTexture = null;
    public transient Texture bumpTexture = null;

    /**
     * Set by createAmbientTexture and createBumpTexture, and passed to the extension by enable so
     * the shader can sample the diffuse texture in place of the missing one.
     */
    public transient boolean useDiffuseAsAmbient = false;
    public transient boolean useDiffuseAsBump = false;


    public Material() {
        this("");
    }


    public Material(String name) {
        name_ = name;
    }


    /**
     * Shares the diffuse texture only if it already exists, so this must run after
     * createDiffuseTexture; called earlier, it builds its own texture. Example: ambient and
     * diffuse both name asset A with equal descriptors and no substitution matching either, so
     * ambientTexture stays null and useDiffuseAsAmbient becomes true.
     */
    public final void createAmbientTexture(TexFactory tfc, List<TextureSubstitution> substitutions) {
        if (ambientMapAssetName_ == null || ambientMapAssetName_.isEmpty()) {
            return;
        }

        if (ambientMapDescriptor_ == null) {
            return;
        }

        if (diffuseTexture != null &&
                isSameTexture(ambientMapAssetName_, ambientMapDescriptor_, TextureChannel.AMBIENT, diffuseMapAssetName_, diffuseMapDescriptor_, TextureChannel.DIFFUSE, substitutions)) {

            ambientTexture = null;
            useDiffuseAsAmbient = true;
        } else {
            // Resetting the flag here keeps an earlier sharing decision from surviving after the
            // map was changed to a different asset.
            ambientTexture =
                    tfc.createTexture(
                            ambientMapAssetName_,
                            ambientMapDescriptor_.preferredFormat,
                            ambientMapDescriptor_.mipmap,
                            TextureChannel.AMBIENT,
                            substitutions);

            useDiffuseAsAmbient = false;
        }
    }


    // Two maps can share one texture when asset, descriptor and applied substitution are the same.
    public final boolean isSameTexture(String asset1, Material.TextureDescriptor descriptor1, TextureChannel channel1,
                                  String asset2, Material.TextureDescriptor descriptor2, TextureChannel channel2, List<TextureSubstitution> substitutions) {
        if ((asset1 == null) || (asset2 == null)) {
            return false;
        }
        if (!asset1.equals(asset2)) {
            return false;
        }
        if ((descriptor1 == null) || (descriptor2 == null)) {
            return false;
        }
        if (!descriptor1.equals(descriptor2)) {
            return false;
        }

        // The loop keeps the last matching entry for each map, so when several substitutions
        // match, the later list entry wins. The list must be non-null; an empty list leaves both
        // null and the maps count as the same.
        TextureSubstitution substitution1 = null;
        TextureSubstitution substitution2 = null;
        for (TextureSubstitution substitution : substitutions) {
            if (substitution.matches(asset1, channel1)) {
                substitution1 = substitution;
            }
            if (substitution.matches(asset2, channel2)) {
                substitution2 = substitution;
            }
        }

        // Neither map is substituted, and asset and descriptor already matched, so both would load
        // identical content.
        if ((substitution1 == null) && (substitution2 == null)) {
            return true;
        }

        // Exactly one side may be substituted here; when only the second is, the two textures
        // would differ, so sharing is refused.
        if (substitution1 == null) {
            return false;
        }

        // When only the first side is substituted, the result depends on how
        // TextureSubstitution.equals treats a null argument.
        return substitution1.equals(substitution2);
    }


    /**
     * Same steps as createAmbientTexture, with the bump channel and the useDiffuseAsBump flag; it
     * also needs the diffuse texture built first to share it.
     */
    public final void createBumpTexture(TexFactory tfc, List<TextureSubstitution> substitutions) {
        if (bumpMapAssetName_ == null || bumpMapAssetName_.isEmpty()) {
            return;
        }

        if (bumpMapDescriptor_ == null) {
            return;
        }

        if (diffuseTexture != null &&
                isSameTexture(bumpMapAssetName_, bumpMapDescriptor_, TextureChannel.BUMP, diffuseMapAssetName_, diffuseMapDescriptor_, TextureChannel.DIFFUSE, substitutions)) {

            bumpTexture = null;
            useDiffuseAsBump = true;
        } else {
            bumpTexture =
                    tfc.createTexture(
                            bumpMapAssetName_,
                            bumpMapDescriptor_.preferredFormat,
                            bumpMapDescriptor_.mipmap,
                            TextureChannel.BUMP,
                            substitutions);

            useDiffuseAsBump = false;
        }
    }


    /**
     * Never shares: the diffuse texture is the one the other maps may reuse, so createTextures
     * runs this first.
     */
    public final void createDiffuseTexture(TexFactory tfc, List<TextureSubstitution> substitutions) {
        if (diffuseMapAssetName_ == null || diffuseMapAssetName_.isEmpty()) {
            return;
        }

        if (diffuseMapDescriptor_ == null) {
            return;
        }

        diffuseTexture =
                tfc.createTexture(
                        diffuseMapAssetName_,
                        diffuseMapDescriptor_.preferredFormat,
                        diffuseMapDescriptor_.mipmap,
                        TextureChannel.DIFFUSE,
                        substitutions);
    }


    /**
     * The opacity map is always built on its own and is never compared against the diffuse map.
     */
    public final void createOpacityTexture(TexFactory tfc, List<TextureSubstitution> substitutions) {
        if (opacityMapAssetName_ == null || opacityMapAssetName_.isEmpty()) {
            return;
        }

        if (opacityMapDescriptor_ == null) {
            return;
        }

        opacityTexture =
                tfc.createTexture(
                        opacityMapAssetName_,
                        opacityMapDescriptor_.preferredFormat,
                        opacityMapDescriptor_.mipmap,
                        TextureChannel.OPACITY,
                        substitutions);
    }


    /**
     * Copies colours, scalars, asset names and cloned descriptors into the target, but not the
     * name, textures or sharing flags, so the target needs its own createTextures call. Asset
     * strings are shared, which is harmless because Java strings are immutable.
     */
    public void copyTo(Material material) {
        int offs = 0;

        ArrayUtils.copy(ambient_, offs, material.ambient_, offs, ambient_.length);
        ArrayUtils.copy(diffuse_, offs, material.diffuse_, offs, diffuse_.length);
        ArrayUtils.copy(specular_, offs, material.specular_, offs, specular_.length);
        ArrayUtils.copy(emission_, offs, material.emission_, offs, emission_.length);

        material.opacity_ = opacity_;
        material.shininess_ = shininess_;
        material.bumping_ = bumping_;

        material.ambientMapAssetName_ = ambientMapAssetName_;
        material.diffuseMapAssetName_ = diffuseMapAssetName_;
        material.opacityMapAssetName_ = opacityMapAssetName_;
        material.bumpMapAssetName_ = bumpMapAssetName_;

        material.ambientMapDescriptor_ = ambientMapDescriptor_ != null ? ambientMapDescriptor_.clone() : null;
        material.diffuseMapDescriptor_ = diffuseMapDescriptor_ != null ? diffuseMapDescriptor_.clone() : null;
        material.opacityMapDescriptor_ = opacityMapDescriptor_ != null ? opacityMapDescriptor_.clone() : null;
        material.bumpMapDescriptor_ = bumpMapDescriptor_ != null ? bumpMapDescriptor_.clone() : null;
    }


    /**
     * The order matters: diffuse must exist before ambient and bump so isSameTexture can let them
     * reuse it.
     */
    public void createTextures(TexFactory textureFactory, List<TextureSubstitution> textureSubstitutions) {
        createDiffuseTexture(textureFactory, textureSubstitutions);
        createAmbientTexture(textureFactory, textureSubstitutions);
        createOpacityTexture(textureFactory, textureSubstitutions);
        createBumpTexture(textureFactory, textureSubstitutions);
    }


    /**
     * Calls delete on each texture but keeps the references, so dispose is still needed to drop
     * them. A shared map has a null texture, so the diffuse texture is deleted only once.
     */
    public void deleteTextures(OpenGL gl) {
        if (ambientTexture != null) {
            ambientTexture.delete(gl);
        }

        if (diffuseTexture != null) {
            diffuseTexture.delete(gl);
        }

        if (opacityTexture != null) {
            opacityTexture.delete(gl);
        }

        if (bumpTexture != null) {
            bumpTexture.delete(gl);
        }
    }


    /**
     * Mirrors enable using the same conditions, restoring opaque white and turning off blending
     * and each texture unit. Bumping is not reset, and the extension flags are cleared only when
     * glExt is non-null.
     */
    public void disable(OpenGL gl, OpenGLExt glExt) {
        if (opacity_ < 1.0f || opacityTexture != null) {
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glDisable(OpenGL.Cap.BLEND);
        }

        if (ambientTexture != null) {
            gl.glActiveTexture(OpenGL.MATERIAL_FRONT_AMBIENT_MAP_NUMBER);
            gl.glDisable(OpenGL.Cap.TEXTURE_2D);
            ambientTexture.unbind(gl, glExt);
        }

        if (diffuseTexture != null) {
            gl.glActiveTexture(OpenGL.MATERIAL_FRONT_DIFFUSE_MAP_NUMBER);
            gl.glDisable(OpenGL.Cap.TEXTURE_2D);
            diffuseTexture.unbind(gl, glExt);
        }

        if (opacityTexture != null) {
            gl.glActiveTexture(OpenGL.MATERIAL_FRONT_OPACITY_MAP_NUMBER);
            gl.glDisable(OpenGL.Cap.TEXTURE_2D);
            opacityTexture.unbind(gl, glExt);
        }

        if (bumpTexture != null) {
            gl.glActiveTexture(OpenGL.MATERIAL_FRONT_BUMP_MAP_NUMBER);
            gl.glDisable(OpenGL.Cap.TEXTURE_2D);
            bumpTexture.unbind(gl, glExt);
        }

        if (glExt != null) {
            glExt.glMaterialbExt(OpenGL.Face.FRONT_AND_BACK,
                    OpenGLExt.MaterialParameterExt.USE_DIFFUSE_AS_AMBIENT, false);

            glExt.glMaterialbExt(OpenGL.Face.FRONT_AND_BACK,
                    OpenGLExt.MaterialParameterExt.USE_DIFFUSE_AS_BUMP, false);
        }
    }


    /**
     * Nulling each reference makes a second call a no-op. No GL context is taken, so GL-side
     * deletion is left to deleteTextures.
     */
    public void dispose() {
        if (ambientTexture != null) {
            ambientTexture.dispose();
            ambientTexture = null;
        }

        if (diffuseTexture != null) {
            diffuseTexture.dispose();
            diffuseTexture = null;
        }

        if (opacityTexture != null) {
            opacityTexture.dispose();
            opacityTexture = null;
        }

        if (bumpTexture != null) {
            bumpTexture.dispose();
            bumpTexture = null;
        }
    }


    /**
     * Pushes the colour arrays, including their alpha from setOpacity, then the shininess, before
     * touching blending and texture units. Each map uses its own fixed texture unit, so binding
     * one never replaces another.
     */
    public void enable(OpenGL gl, OpenGLExt glExt) {
        gl.glMaterialfv(OpenGL.Face.FRONT_AND_BACK, OpenGL.MaterialParameter.AMBIENT, ambient_, 0);
        gl.glMaterialfv(OpenGL.Face.FRONT_AND_BACK, OpenGL.MaterialParameter.DIFFUSE, diffuse_, 0);
        gl.glMaterialfv(OpenGL.Face.FRONT_AND_BACK, OpenGL.MaterialParameter.SPECULAR, specular_, 0);
        gl.glMaterialfv(OpenGL.Face.FRONT_AND_BACK, OpenGL.MaterialParameter.EMISSION, emission_, 0);
        gl.glMaterialf(OpenGL.Face.FRONT_AND_BACK, OpenGL.MaterialParameter.SHININESS, shininess_);

        // Standard alpha blending gives result = src*a + dst*(1-a); with opacity_ 0.5 the surface
        // contributes half and the background half.
        if (opacity_ < 1.0f || opacityTexture != null) {
            gl.glEnable(OpenGL.Cap.BLEND);
            gl.glBlendFunc(OpenGL.Factor.SRC_ALPHA, OpenGL.Factor.ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(1.0f, 1.0f, 1.0f, opacity_);
        }

        if (ambientTexture != null) {
            gl.glActiveTexture(OpenGL.MATERIAL_FRONT_AMBIENT_MAP_NUMBER);
            gl.glEnable(OpenGL.Cap.TEXTURE_2D);
            ambientTexture.bind(gl, glExt);
        }

        if (diffuseTexture != null) {
            gl.glActiveTexture(OpenGL.MATERIAL_FRONT_DIFFUSE_MAP_NUMBER);
            gl.glEnable(OpenGL.Cap.TEXTURE_2D);
            diffuseTexture.bind(gl, glExt);
        }

        if (opacityTexture != null) {
            gl.glActiveTexture(OpenGL.MATERIAL_FRONT_OPACITY_MAP_NUMBER);
            gl.glEnable(OpenGL.Cap.TEXTURE_2D);
            opacityTexture.bind(gl, glExt);
        }

        if (bumpTexture != null) {
            gl.glActiveTexture(OpenGL.MATERIAL_FRONT_BUMP_MAP_NUMBER);
            gl.glEnable(OpenGL.Cap.TEXTURE_2D);
            bumpTexture.bind(gl, glExt);
        }

        // Bumping is sent when a bump texture is bound or the bump map is shared from diffuse.
        if (bumpTexture != null || useDiffuseAsBump) {
            gl.glMaterialf(OpenGL.Face.FRONT_AND_BACK, OpenGL.MaterialParameter.BUMPING, bumping_);
        }

        // The extension is optional; without it the sharing flags are never sent, and a shared
        // ambient or bump map then has no texture bound for it.
        if (glExt != null) {
            glExt.glMaterialbExt(OpenGL.Face.FRONT_AND_BACK,
                    OpenGLExt.MaterialParameterExt.USE_DIFFUSE_AS_AMBIENT, useDiffuseAsAmbient);

            glExt.glMaterialbExt(OpenGL.Face.FRONT_AND_BACK,
                    OpenGLExt.MaterialParameterExt.USE_DIFFUSE_AS_BUMP, useDiffuseAsBump);
        }
    }


    public String getAmbientMapAssetName() {
        return ambientMapAssetName_;
    }


    public String getBumpMapAssetName() {
        return bumpMapAssetName_;
    }


    public float getBumping() {
        return bumping_;
    }


    public String getDiffuseMapAssetName() {
        return diffuseMapAssetName_;
    }


    public String getName() {
        return name_;
    }


    public float getOpacity() {
        return opacity_;
    }


    public String getOpacityMapAssetName() {
        return opacityMapAssetName_;
    }


    /**
     * Tests only the asset name; a named map with a null descriptor still reports true even though
     * no texture will be created for it.
     */
    public boolean hasAmbientMap() {
        return ambientMapAssetName_ != null && !ambientMapAssetName_.isEmpty();
    }


    public boolean hasBumpMap() {
        return bumpMapAssetName_ != null && !bumpMapAssetName_.isEmpty();
    }


    public boolean hasDiffuseMap() {
        return diffuseMapAssetName_ != null && !diffuseMapAssetName_.isEmpty();
    }


    public boolean hasOpacityMap() {
        return opacityMapAssetName_ != null && !opacityMapAssetName_.isEmpty();
    }


    /**
     * Writes only RGB; alpha at index 3 stays under setOpacity's control.
     */
    public void setAmbient(float r, float g, float b) {
        ambient_[0] = r;
        ambient_[1] = g;
        ambient_[2] = b;
    }


    /**
     * Stores the name and descriptor only; no texture exists until createAmbientTexture or
     * createTextures runs.
     */
    public void setAmbientMap(String tn, TextureDescriptor desc) {
        ambientMapAssetName_ = tn;
        ambientMapDescriptor_ = desc;
    }


    public void setBumpMap(String tn, TextureDescriptor desc) {
        bumpMapAssetName_ = tn;
        bumpMapDescriptor_ = desc;
    }


    public void setBumping(float bumping) {
        bumping_ = bumping;
    }


    public void setDiffuse(float r, float g, float b) {
        diffuse_[0] = r;
        diffuse_[1] = g;
        diffuse_[2] = b;
    }


    public void setDiffuseMap(String tn, TextureDescriptor desc) {
        diffuseMapAssetName_ = tn;
        diffuseMapDescriptor_ = desc;
    }


    public void setEmission(float r, float g, float b) {
        emission_[0] = r;
        emission_[1] = g;
        emission_[2] = b;
    }


    /**
     * Copies alpha into all four colour arrays so the material calls in enable carry it. Example:
     * 0.5 sets index 3 of each array to 0.5 and makes enable turn on blending. No range check is
     * applied.
     */
    public void setOpacity(float alpha) {
        opacity_ = alpha;

        ambient_[3] = alpha;
        diffuse_[3] = alpha;
        specular_[3] = alpha;
        emission_[3] = alpha;
    }


    public void setOpacityMap(String tn, TextureDescriptor desc) {
        opacityMapAssetName_ = tn;
        opacityMapDescriptor_ = desc;
    }


    /**
     * Clamps only from above to 128, the fixed-function GL limit for the specular exponent: 200
     * becomes 128, while negative values pass unchanged.
     */
    public void setShininess(float shininess) {
        shininess_ = shininess > 128.0f ? 128.0f : shininess;
    }


    public void setSpecular(float r, float g, float b) {
        specular_[0] = r;
        specular_[1] = g;
        specular_[2] = b;
    }


    /**
     * Builds a multi-line dump: the name, each colour as a formatted row, the scalars, then every
     * map through describeMap.
     */
    @Override
    public String toString() {
        String s = "";
        s += "Name: " + name_ + getLineSeparator();

        s += "Ambient RGBA:" + getLineSeparator();
        s += formatVector(ambient_) + getLineSeparator();

        s += "Diffuse RGBA:" + getLineSeparator();
        s += formatVector(diffuse_) + getLineSeparator();

        s += "Specular RGBA:" + getLineSeparator();
        s += formatVector(specular_) + getLineSeparator();

        s += "Emission RGBA:" + getLineSeparator();
        s += formatVector(emission_) + getLineSeparator();

        s += "Opacity: " + opacity_ + getLineSeparator();
        s += "Shininess: " + shininess_ + getLineSeparator();
        s += "Bumping: " + bumping_ + getLineSeparator();

        s += "Ambient map:" + getLineSeparator();
        s += describeMap(ambientMapAssetName_, ambientMapDescriptor_);

        s += "Diffuse map:" + getLineSeparator();
        s += describeMap(diffuseMapAssetName_, diffuseMapDescriptor_);

        s += "Opacity map:" + getLineSeparator();
        s += describeMap(opacityMapAssetName_, opacityMapDescriptor_);

        s += "Bump map:" + getLineSeparator();
        s += describeMap(bumpMapAssetName_, bumpMapDescriptor_);

        return s;
    }


    /**
     * Uploads only textures that exist, so maps that are absent or shared with diffuse are
     * skipped.
     */
    public void uploadTextures(OpenGL gl, OpenGLUtils glUtils) {
        if (ambientTexture != null) {
            ambientTexture.upload(gl, glUtils);
        }

        if (diffuseTexture != null) {
            diffuseTexture.upload(gl, glUtils);
        }

        if (opacityTexture != null) {
            opacityTexture.upload(gl, glUtils);
        }

        if (bumpTexture != null) {
            bumpTexture.upload(gl, glUtils);
        }
    }


    /**
     * Needs at least four elements; each is right-aligned in ten characters with four decimals and
     * separated by tabs, so 0.2f prints as "    0.2000".
     */
    public final String formatVector(float[] vector) {
        return (String.format("%10.4f\t%10.4f\t%10.4f\t%10.4f",
                vector[0], vector[1], vector[2], vector[3]));
    }


    /**
     * An absent map prints as the word null; otherwise the asset name is followed by the
     * descriptor's own toString, which already ends in a line separator.
     */
    public final String describeMap(String mapAssetName, TextureDescriptor desc) {
        String s = "";

        if (mapAssetName == null || mapAssetName.isEmpty()) {
            s = "null" + getLineSeparator();
        } else {
            s += "Asset: " + mapAssetName + getLineSeparator();

            if (desc != null) {
                s += "Description:" + getLineSeparator();
                s += desc;
            } else {
                s += "This texture has not description" + getLineSeparator();
            }
        }

        return s;
    }
}
