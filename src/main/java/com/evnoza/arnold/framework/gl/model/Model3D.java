/*
 * Serves as the level-0 root of a model's Group tree. It holds the materials, the texture
 * substitutions, and a root transformation that starts as identity. Texture operations are
 * forwarded to every material in list order. Models are saved and loaded with Java object
 * serialization: load accepts only framework and java.* classes, then runs init, which passes
 * materials_ down the tree so meshes resolve materials and build vertex buffers.
 */
package com.evnoza.arnold.framework.gl.model;

import android.support.annotation.NonNull;

import com.evnoza.arnold.framework.gl.Effect;
import com.evnoza.arnold.framework.gl.Material;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLUtils;
import com.evnoza.arnold.framework.gl.TexFactory;
import com.evnoza.arnold.framework.gl.TextureChannel;
import com.evnoza.arnold.framework.gl.TextureSubstitution;
import com.evnoza.arnold.framework.math.matr.Matrices;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Model3D extends Group implements Serializable {

    // serial version must be changed whenever the internal structure of deserializing class is changed,
    // so deserialization of obsolete version will fail
    public static final long serialVersionUID = -8_971_744_447_998_952_798L;

    public static final String lineSeparator = System.getProperty("line.separator");

    public Model3D(String name) {
        super(name, 0);
        Matrices.makeIdentity(rootTransformation_);
    }

    public void addMaterial(Material material) {
        materials_.add(material);
    }

    public void addTextureSubstitution(String textureFileName, TextureChannel channel, Effect effect) {
        TextureSubstitution substitution = new TextureSubstitution(textureFileName, channel, effect);
        textureSubstitutions_.add(substitution);
    }

    public void addTextureSubstitution(TextureSubstitution substitution) {
        textureSubstitutions_.add(substitution);
    }

    public void createTextures(TexFactory texFactory) {
        for (Material material : materials_) {
            material.createTextures(texFactory, textureSubstitutions_);
        }
    }

    public void deleteTextures(OpenGL glFx) {
        for (Material material : materials_) {
            material.deleteTextures(glFx);
        }
    }

    public void dispose() {
        for (Material material : materials_) {
            material.dispose();
        }
    }

    // Flips around axises Z and Y
    public void flipZY() {
        setRotation(-90.0f, 0.0f, 0.0f);
    }

    /**
     * The caller keeps ownership of oStream; it is not closed here.
     */
    public void save(OutputStream oStream) throws IOException {
        ObjectOutputStream s = new ObjectOutputStream(oStream);
        s.writeObject(this);
    }

    /**
     * Returns null when a class in the stream cannot be found. Any other failure, including
     * resolveClass's rejection and checked IOExceptions, is rethrown unchanged although none is
     * declared. Once created, the object stream, and with it iStream, is closed on every path.
     */
    public static Model3D load(InputStream iStream) {
        try {
            Model3D model;
            ObjectInputStream s = null;
            try {
                s = new ObjectInputStream(iStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isModelClassName(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unsupported class in model stream");
                        }
                        return super.resolveClass(desc);
                    }
                };
                model = (Model3D)s.readObject();
                // Transient mesh materials and buffers come back null, so init rebuilds them
                // before returning.
                model.init();
            } catch (ClassNotFoundException ignored) {
                if (s != null) {
                    s.close();
                }
                return null;
            } catch (Throwable e) {
                if (s != null) {
                    s.close();
                }
                throw e;
            }
            s.close();
            return model;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // accepts the framework's own classes, java.* classes and arrays of them or of primitives
    private static boolean isModelClassName(String className) {
        // Example: "[[F" skips two brackets and leaves a single primitive code, so it passes;
        // "[Ljava.lang.String;" is stripped to java.lang.String and then checked by prefix.
        int start = 0;
        while (start < className.length() && className.charAt(start) == '[') {
            ++start;
        }
        if (start > 0) {
            if (className.length() - start == 1) {
                return true;
            }
            if (className.charAt(start) != 'L' || !className.endsWith(";")) {
                return false;
            }
            className = className.substring(start + 1, className.length() - 1);
        }
        return className.startsWith("java.") || className.startsWith("com.evnoza.arnold.");
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast throws the
        // original object; the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder s = new StringBuilder();
        s.append("Root unit:").append(lineSeparator);
        s.append(super.toString());

        if (!materials_.isEmpty()) {
            for (Material material : materials_) {
                s.append("Material:").append(lineSeparator).append(material.toString()).append(lineSeparator);
            }
        } else {
            s.append("This model does not contain materials").append(lineSeparator);
        }

        return s.toString();
    }

    public void uploadTextures(OpenGL glFx, OpenGLUtils glFxU) {
        for (Material material : materials_) {
            material.uploadTextures(glFx, glFxU);
        }
    }

    public Model3D init() {
        init(materials_);
        return this;
    }

    public void transformPermanently() {
        super.transformPermanently(rootTransformation_);
    }

    /**
     * The same list instance goes to init, so materials added later are seen by meshes only when
     * init runs again.
     */
    public final List<Material> materials_ = new ArrayList<>();

    /**
     * Set to identity in the constructor, and handed to Group.transformPermanently by
     * transformPermanently.
     */
    public final float[][] rootTransformation_ = Matrices.createMatrix(4, 4);
    public final List<TextureSubstitution> textureSubstitutions_ = new ArrayList<>();

}
