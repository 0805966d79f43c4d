/*
 * Builds textures for the framework's TexFactory, either from asset files or from an effect. For a
 * file, it loads the main pixmap through the shared AssetsLoader. When mipmaps are requested and
 * the name has a usable extension, it also loads a companion pixmap named with "-mipmap" before
 * the extension, and hands both to AndroidTexture. An effect is wrapped in
 * AndroidProceduralTexture without touching the loader.
 */
package unnamed;

import com.evnoza.arnold.framework.AssetsLoader;
import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.gl.Effect;
import com.evnoza.arnold.framework.gl.TexFactory;
import com.evnoza.arnold.framework.gl.Texture;
import com.evnoza.arnold.framework.impl.AndroidProceduralTexture;
import com.evnoza.arnold.framework.impl.AndroidTexture;

public class AssetsTexFactory extends TexFactory {

    //======================
    // FIELDS
    //======================

    /** Загрузчик ассетов. */
    public final AssetsLoader assetsLoader;

    //======================
    // CONSTRUCTORS
    //======================

    //--------- PUBLIC --------//

    public AssetsTexFactory(final AssetsLoader assetsLoader) {
        // Every file-based texture this factory creates is loaded through this one loader.
        this.assetsLoader = assetsLoader;
    }

    //======================
    // PUBLIC METHODS
    //======================

    /**
     * Переопределенный метод.<br>
     * Загрузка текстуры по имени файла.
     *
     * @param fileName имя файла текстуры.
     * @param format формат пикселей файла.
     * @param mipMap включение MipMap.
     * @return текстура.
     */
    @Override
	public Texture creatingTexture(final String fileName, final Pixmap.Format format,
										 final MipMap mipMap) {
        // The main pixmap is loaded first, whatever mipMap says.
        Pixmap pixmap = assetsLoader.loadPixmap(fileName, format);
        final boolean tryToLoadMipMap;
        if (mipMap == MipMap.INCLUDED) {
            final int dotPos = fileName.lastIndexOf('.');
            // A name with no dot gives -1 and is skipped; dotPos > 0 rejects ".png", which has no
            // base name; the upper bound rejects "wood.", which has an empty extension.
            tryToLoadMipMap = (dotPos > 0) && (dotPos < fileName.length() - 1);
        }
        else {
            tryToLoadMipMap = false;
        }
        Pixmap mipMapPixmap;
        if (tryToLoadMipMap) {
            final int dot = fileName.lastIndexOf('.');
            final String beforeDot = fileName.substring(0, dot);
            final String afterDot = fileName.substring(dot + 1);
            // Splitting at the last dot turns "wood.png" into "wood-mipmap.png" and "a.b.png" into
            // "a.b-mipmap.png".
            final String mipMapFileName = beforeDot + "-mipmap" + '.' + afterDot;
            mipMapPixmap = assetsLoader.loadPixmap(mipMapFileName, format);
        }
        else {
            // AndroidTexture gets a null mipmap pixmap but still receives the requested mipMap
            // mode.
            mipMapPixmap = null;
        }
        return new AndroidTexture(pixmap, mipMap, mipMapPixmap);
	}

    /**
     * Переопределенный метод.<br>
     * Создание текстуры на основе заданного эффекта.
     *
     * @param effect эффект.
     * @return текстура.
     */
    @Override
    public Texture creatingTexture(final Effect effect) {
        return new AndroidProceduralTexture(effect);
    }
}
