/*
 * Tracks per-coin text and flags plus a lazily built CoinLayout that holds each coin's resting
 * position, size and drag offsets. The constructor puts a holder in place for every Coin constant,
 * and later code changes those holders' values rather than the map entries. Only the string
 * accessors take the lock. A coin is acceptable when its flag is set and the layout reports it
 * released, and updateReady stores whether any coin is.
 */
package unnamed;

import com.callania.metronomewifi.donations.Coin;
import com.evnoza.arnold.framework.utils.BooleanHolder;
import com.evnoza.arnold.framework.utils.FloatHolder;
import com.evnoza.arnold.framework.utils.StringHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DonationState {

    public CoinLayout layout = null;
    public final Map<Coin, StringHolder> strings = new HashMap<>();
    public final Map<Coin, BooleanHolder> flags = new HashMap<>();
    public boolean ready;
    public final Lock lock;

    public DonationState() {
        for(Coin coin : Coin.values()) {
            strings.put(coin, new StringHolder(null));
            flags.put(coin, new BooleanHolder(false));
        }

        ready = false;
        lock = new ReentrantLock();
    }

    /**
     * The dimensions are used only when no layout is cached, and later calls return the existing
     * one regardless. clearLayout must therefore run before a size change takes effect.
     */
    public CoinLayout getLayout(float w, float h, float coef1, float coef2) {
        if (layout == null) {
            layout = new CoinLayout(w, h, coef1, coef2);
        }

        return layout;
    }

    public boolean getFlag(Coin coin) {
        return flags.get(coin).value;
    }

    public void clearLayout() {
        layout = null;
    }

    /**
     * False for null and for an empty string.
     */
    public boolean hasString(Coin coin) {
        lock.lock();
        try {
            String s = strings.get(coin).value;
            return s != null && (!s.isEmpty());
        }
        finally {
            lock.unlock();
        }
    }

    public boolean canAccept(Coin coin, float w, float h, float coef1, float coef2) {
        CoinLayout layout = getLayout(w, h, coef1, coef2);
        return getFlag(coin) && CoinLayout.isCoinReleased(layout, coin);
    }

    public void setFlag(Coin coin, boolean flag) {
        flags.get(coin).value = flag;
    }

    public boolean isReady() {
        return ready;
    }

    public String getString(Coin coin) {
        lock.lock();
        try {
            return strings.get(coin).value;
        }
        finally {
            lock.unlock();
        }
    }

    public void clearStrings() {
        lock.lock();
        try {
            for (Coin coin : Coin.VALUES) {
                strings.get(coin).value = null;
            }
        } finally {
            lock.unlock();
        }
    }

    public void clearFlags() {
        for (Coin coin : Coin.VALUES) {
            flags.get(coin).value = false;
        }
    }

    /**
     * Longer strings keep their first 100 characters, so a 150-character string loses its last 50;
     * null is stored as is.
     */
    public void setString(Coin coin, String string) {
        if (string != null && string.length() > 100)
            string = string.substring(0, 100);

        lock.lock();
        try {
            strings.get(coin).value = string;
        } finally {
            lock.unlock();
        }
    }

    /**
     * ready changes only here, so it stays stale after flags or drags change until this runs
     * again.
     */
    public void updateReady(float w, float h, float coef1, float coef2) {
        CoinLayout layout = getLayout(w, h, coef1, coef2);
        ready = hasAcceptableCoin(layout);
    }

    /**
     * Clears every flag, then zeroes each coin's drag offsets; start points are kept.
     */
    public void applyLayout(float w, float h, float coef1, float coef2) {
        clearFlags();
        CoinLayout layout = getLayout(w, h, coef1, coef2);
        for (Coin coin: Coin.VALUES) {
            layout.reset(coin);
        }
    }

    public final boolean hasAcceptableCoin(CoinLayout layout) {
        boolean result = false;
        for (Coin coin : Coin.VALUES) {
            if (CoinLayout.isCoinReleased(layout, coin) && getFlag(coin)) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Geometry for a row of three coins, centred horizontally on the origin of a w by h area, with
     * per-coin start points and drag offsets. dragX holds the clamped horizontal offset, and the
     * raw maps keep unclamped values.
     */
    public static class CoinLayout {

        /**
         * Fraction of h that a coin must move in the negative y direction to count as released; h
         * 2000 gives 720.
         */
        private static final float RELEASE_THRESHOLD_COEF = 0.36f;

        public static boolean isCoinReleased(CoinLayout layout, Coin coin) {
            return layout.isReleased(coin);
        }

        public final float margin;
        public final float padding;
        public final float spacing;
        public final float releaseThreshold;
        public final float maxSize;
        public final Map<Coin, FloatHolder> sizes;
        public final Map<Coin, FloatHolder> xPositions;
        public final Map<Coin, FloatHolder> yPositions;
        public final Map<Coin, FloatHolder> startX;
        public final Map<Coin, FloatHolder> startY;
        public final Map<Coin, FloatHolder> dragX;
        public final Map<Coin, FloatHolder> dragY;
        public final Map<Coin, FloatHolder> rawDragX;
        public final Map<Coin, FloatHolder> rawDragY;

        /**
         * With w 1000, h 2000 and caps that don't bind: pad 70, margin 50, padding 14, spacing 64
         * and freeW 760. The three numerators sum to the shared 3.070866 denominator, so the
         * uncapped sizes split freeW into about 226.5, 250.9 and 282.6.
         */
        public CoinLayout(float w, float h, float min, float max) {
            final float minWH = Math.min(w, h);
            final float pad = 0.07f * minWH;
            margin = 0.05f * w;
            padding = 0.007f * h;
            spacing = roundToStep(w);
            releaseThreshold = RELEASE_THRESHOLD_COEF * h;

            final float freeW = minWH - 2 * pad - 2 * margin;
            final float oneSize = computeWidth(0.9153543f, 3.070866f, freeW, min, max);
            final float twoSize = computeWidth(1.0137795f, 3.070866f, freeW, min, max);
            final float fiveSize = computeWidth(1.1417323f, 3.070866f, freeW, min, max);
            sizes = new HashMap<>();
            sizes.put(Coin.ONE_EURO, new FloatHolder(oneSize));
            sizes.put(Coin.TWO_EURO, new FloatHolder(twoSize));
            sizes.put(Coin.FIVE_EURO, new FloatHolder(fiveSize));
            maxSize = fiveSize;

            // freeDx puts equal leftover space at each outer end, which centres the row with
            // margin between neighbours. In the example (1000 - 760 - 100) / 2 = 70, so oneX ≈
            // -500 + 70 + 113.3 = -316.7.
            final float freeDx = (w - (oneSize + twoSize + maxSize) - 2 * margin) / 2f;
            final float oneX = -w / 2f + freeDx + oneSize / 2f;
            // All coins share this y, which keeps the largest coin pad inside the h/2 edge: 1000 -
            // 70 - 141.3 ≈ 788.7.
            final float fiveY = h / 2f - pad - maxSize / 2f;
            xPositions = new HashMap<>();
            xPositions.put(Coin.ONE_EURO, new FloatHolder(oneX));
            xPositions.put(Coin.TWO_EURO, new FloatHolder(oneX + oneSize / 2f + margin + twoSize / 2f));
            xPositions.put(Coin.FIVE_EURO, new FloatHolder(w / 2f - freeDx - maxSize / 2f));

            yPositions = new HashMap<>();
            startX = new HashMap<>();
            startY = new HashMap<>();
            dragX = new HashMap<>();
            dragY = new HashMap<>();
            rawDragX = new HashMap<>();
            rawDragY = new HashMap<>();
            for (Coin coin : Coin.VALUES) {
                yPositions.put(coin, new FloatHolder(fiveY));
                startX.put(coin, new FloatHolder(xPositions.get(coin).value));
                startY.put(coin, new FloatHolder(yPositions.get(coin).value));
                dragX.put(coin, new FloatHolder(0));
                dragY.put(coin, new FloatHolder(0));
                rawDragX.put(coin, new FloatHolder(0));
                rawDragY.put(coin, new FloatHolder(0));
            }
        }

        public float getSpacing() {
            return spacing;
        }

        public float getCurrentX(Coin coin) {
            return xPositions.get(coin).value + dragX.get(coin).value;
        }

        public float getDisplayX(Coin coin) {
            return xPositions.get(coin).value + rawDragX.get(coin).value;
        }

        /**
         * drag gives dragY and rawDragY the same value and reset zeroes both, so this method and
         * getRawDisplayY agree after either call.
         */
        public float getDisplayY(Coin coin) {
            return yPositions.get(coin).value + dragY.get(coin).value;
        }

        public float getRawDisplayY(Coin coin) {
            return yPositions.get(coin).value + rawDragY.get(coin).value;
        }

        public float getSize(Coin coin) {
            return sizes.get(coin).value;
        }

        public float getLeftEdge(Coin coin) {
            return xPositions.get(coin).value - getSize(coin) / 2f;
        }

        /**
         * Uses the largest coin's size for every coin, because all coins share one y.
         */
        public float getEdgeY(Coin coin) {
            return yPositions.get(coin).value - getSize(Coin.FIVE_EURO) / 2.0f - padding;
        }

        public float getDiameter(Coin coin) {
            return getSize(coin);
        }

        /**
         * The threshold is padding + 2·spacing + maxSize·coef, with 0.22 scaled by h/w unless
         * either is zero. The example gives coef 0.44 and a threshold of 14 + 128 + 124.3 ≈ 266.3.
         */
        public boolean isDragOutside(Coin coin, float w, float h) {
            FloatHolder rawDragYCoin = rawDragY.get(coin);
            float dragValue = rawDragYCoin.value;
            float coef = 0.22f;
            if (w != 0 && h != 0)
                coef *= h / w;
            float threshold = padding + 2 * spacing + maxSize * coef;
            return Math.abs(dragValue) > threshold;
        }

        public void setStart(Coin coin, float x, float y) {
            startX.get(coin).value = x;
            startY.get(coin).value = y;
        }

        /**
         * The ±margin clamp applies only while isWithinBounds holds, and that test sees rawDragY
         * from the previous call because the vertical offset is stored last. With margin 50, x 80
         * beyond startX gives rawDragX 80 and, in bounds, dragX 50.
         */
        public void drag(Coin coin, float x, float y) {
            float adjX = x - startX.get(coin).value;
            rawDragX.get(coin).value = adjX;
            if (isWithinBounds(coin)) {
                if (adjX > margin)
                    adjX = margin;
                if (adjX < -margin)
                    adjX = -margin;
            }
            dragX.get(coin).value = adjX;
            adjX = y - startY.get(coin).value;
            dragY.get(coin).value = adjX;
            rawDragY.get(coin).value = adjX;
        }

        /**
         * Rounds w/15 to a multiple of 8, with at least 8. w 1000 gives 8.33 steps, rounded to 8,
         * so 64; w 50 gives 0.42, raised to 1, so 8.
         */
        public final float roundToStep(float w) {
            final int px8 = 8;
            return Math.max(Math.round(w * 0.06666666f / px8), 1.0f) * px8;
        }

        // Scales the coin's share of the free width, capped by both coefficients.
        public final float computeWidth(float size, float total, float freeWidth, float coef1, float coef2) {
            // With size 0.9153543, freeWidth 760 and coef1 200, the 226.5 share is capped at about
            // 183.1.
            return clampTo(clampTo(size / total * freeWidth, size, coef1), size, coef2);
        }

        public final float clampTo(float value, float mm, float coef) {
            final float maxValue = mm * coef;
            return value > maxValue ? maxValue : value;
        }

        /**
         * In the example the limit is 282.6 + 14 + 128 = 424.6.
         */
        public final boolean isWithinBounds(Coin coin) {
            FloatHolder rawDragYCoin = rawDragY.get(coin);
            float rawDragYValue = Math.abs(rawDragYCoin.value);
            float threshold = maxSize + padding + 2 * spacing;
            return rawDragYValue <= threshold;
        }

        /**
         * Against a threshold of 720, dragY -720 releases, while -719 or any positive offset
         * doesn't.
         */
        public final boolean isReleased(Coin coin) {
            return dragY.get(coin).value <= -releaseThreshold;
        }

        public void reset(Coin coin) {
            dragX.get(coin).value = 0;
            dragY.get(coin).value = 0;
            rawDragX.get(coin).value = 0;
            rawDragY.get(coin).value = 0;
        }

    }

}
