package unnamed;

import com.evnoza.arnold.framework.gl.model.Animation;

import java.util.List;

/**
 * Search in a list of animation keys ordered by time.
 */
public class KeySearch {

    /**
     * @return the index of the first key later than time: 0 if time is before every key, the
     * size of the list if no key is later.
     */
    public static int findInsertionIndex(List<Animation.Key> keys, float time) {
        int low = 0;
        int high = keys.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (keys.get(middle).time > time) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return low;
    }
}
