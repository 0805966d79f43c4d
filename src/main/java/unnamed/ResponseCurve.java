/*
 * Holds two values that fall linearly as progress rises and refreshes both whenever setProgress is
 * called. The fast one goes from 4 at progress 1 to 1 at progress 4, and the slow one from 2.2 to
 * 1 over progress 1 to 2.2.
 */
package unnamed;

public class ResponseCurve {
    /**
     * Starts at the value for progress 1, which is 4 here and 2.2 for the slow curve.
     */
    public float fastResponse= fastCurve(1f);
    public float slowResponse= slowCurve(1f);

    public static float fastCurve(float fraction) {
        return interpolateClamped(fraction,1f,4f,4f,1f);
    }

    public void setProgress(float progress) {
        fastResponse=fastCurve(progress);
        slowResponse=slowCurve(progress);
    }

    public float getFastResponse() {
        return fastResponse;
    }

    public static float slowCurve(float  fraction) {
        return interpolateClamped(fraction,1f,2.2f,2.2f,1f);
    }
    public float getSlowResponse() {
        return slowResponse;
    }

    // Maps a from [aLow, aHi] onto [yLow, yHi], clamping the position to that range.
    public static float interpolateClamped(float a, float yLow, float yHi,float aLow, float aHi) {
        // For example, fastCurve(2.5) gives f = (4-2.5)/3 = 0.5, so it returns 1 + 0.5*3 = 2.5.
        // Progress below 1 clamps f to 1, which returns yHi.
        float f= (aLow - a) / (aLow - aHi);
        if (f<0.0f) f=0.0f;
        else if (f>1f) f=1f;
        return yLow + (f*(yHi-yLow));
    }
}
