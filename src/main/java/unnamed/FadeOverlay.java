package unnamed;

import com.callania.metronomewifi.donations.Coin;

/**
 * The arrow hint of the donations screen: it fades in while a grabbed coin is dragged out of its
 * place, and fades out when the coin is let go or a donation is under way.
 */
public class FadeOverlay {

    /**
     * Seconds that a full fade in or out takes.
     */
    public static final float FADE_TIME = 0.3f;

    public float opacity;

    public FadeOverlay() {
        opacity = 0f;
    }

    public void update(float deltaTime, boolean donating, DonationState state,
                       float w, float h, float xDPI, float yDPI) {
        boolean shown = !donating && isCoinDraggedOut(state, w, h, xDPI, yDPI);
        float step = deltaTime / FADE_TIME;
        if (shown) {
            opacity = Math.min(1f, opacity + step);
        } else {
            opacity = Math.max(0f, opacity - step);
        }
    }

    public boolean isVisible() {
        return opacity > 0f;
    }

    public float getOpacity() {
        return opacity;
    }

    public final boolean isCoinDraggedOut(DonationState state, float w, float h,
                                          float xDPI, float yDPI) {
        DonationState.CoinLayout layout = state.getLayout(w, h, xDPI, yDPI);
        for (Coin coin : Coin.VALUES) {
            if (state.getFlag(coin) && layout.isDragOutside(coin, w, h)) {
                return true;
            }
        }
        return false;
    }
}
