/*
 * Holds the graphics objects that AssetsManager loads: models, textures, the font, and the texture
 * regions cut from those textures, plus a READY or NOT_READY state. The loading thread assigns the
 * public fields directly. Only the state is guarded, by a lock and by being volatile.
 * AssetsManager sets READY only after every field it loads has been assigned in that pass, so the
 * state tells readers when the fields are filled in.
 */
package com.callania.metronomewifi.assets;

import com.evnoza.arnold.framework.gl.Texture;
import com.evnoza.arnold.framework.gl.TextureRegion;
import com.evnoza.arnold.framework.gl.model.Model3D;
import com.evnoza.arnold.framework.gl.text.GLFont;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Класс, содержащий в себе набор графических ассетов.
 * Содержит их состояние и защищает доступ к нему блокировкой.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class GraphicAssets
{
    /**
     * Тип того, какая информация о графических ассетах
     * хранится в этом классе.
     */
    public enum State
    {
        /**
         * NOT_READY covers both never loaded and disposed; AssetsManager.run reloads from this
         * state.
         */
        NOT_READY, READY
    }

    ////// Model3D ///////

    public Model3D metronomeModel;
    // Модель геометрии метронома (без текстур):
    public Model3D metronomeGeometryModel;
    public Model3D pigModel;

    ////// Other ///////

    public Texture buttons;
    public Texture coins;
    public Texture arrow;
    // Plain font texture; glFont pairs it with the glyph description loaded from the matching
    // description file.
    public Texture font;

    public GLFont glFont;

    ///////// TextureRegions //////////

    public TextureRegion buttonDeclinedPendulumPassiveRegion;
    // The button regions index cells of the buttons texture and are only meaningful while that
    // texture is loaded.
    public TextureRegion buttonDeclinedPendulumActiveRegion;
    public TextureRegion buttonDeclinedPendulumPassiveDisabledRegion;
    public TextureRegion buttonDeclinedPendulumActiveDisabledRegion;
    public TextureRegion buttonInclinedPendulumPassiveRegion;
    public TextureRegion buttonInclinedPendulumActiveRegion;
    public TextureRegion buttonInclinedPendulumPassiveDisabledRegion;
    public TextureRegion buttonInclinedPendulumActiveDisabledRegion;
    public TextureRegion buttonTurnPassiveRegion;
    public TextureRegion buttonTurnActiveRegion;
    public TextureRegion buttonInclinePassiveRegion;
    public TextureRegion buttonInclineActiveRegion;
    public TextureRegion buttonMoveHorizontalPassiveRegion;
    public TextureRegion buttonMoveHorizontalActiveRegion;
    public TextureRegion buttonMoveVerticalPassiveRegion;
    public TextureRegion buttonMoveVerticalActiveRegion;

    // Three regions per coin, one for each of the disabled, waiting and donating looks.
    public TextureRegion coinOneEuroDisabledRegion;
    public TextureRegion coinOneEuroWaitingRegion;
    public TextureRegion coinOneEuroDonatingRegion;
    public TextureRegion coinTwoEuroDisabledRegion;
    public TextureRegion coinTwoEuroWaitingRegion;
    public TextureRegion coinTwoEuroDonatingRegion;
    public TextureRegion coinFiveEuroDisabledRegion;
    public TextureRegion coinFiveEuroWaitingRegion;
    public TextureRegion coinFiveEuroDonatingRegion;

    // Covers the whole arrow texture.
    public TextureRegion arrowRegion;

    // Текущее состояние набора графических ассетов.
    private volatile State state;
    // Объект мьютекса, защищающий доступ к состоянию.
    private final Lock stateLock;

    {
        // Instance initializer: every new object starts NOT_READY, so the first loading pass fills
        // it.
        state = State.NOT_READY;
        stateLock = new ReentrantLock();
    }

    // Reads under the same lock that setState writes under.
    public State getState()
    {
        stateLock.lock();
        try {
            return state;
        } finally {
            stateLock.unlock();
        }
    }

    // AssetsManager sets READY after a successful graphics load, and NOT_READY whenever it
    // disposes the graphics.
    public void setState(State state)
    {
        stateLock.lock();
        try {
            this.state = state;
        } finally {
            stateLock.unlock();
        }
    }
}
