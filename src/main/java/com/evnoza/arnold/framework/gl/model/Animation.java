/*
 * Stores keyframes for translation, rotation and scaling and samples them at a given time.
 * interpolateKeys treats the index KeySearch returns as the first key after the time: it blends
 * linearly from the key before that index toward the key at it, and holds the previous key's value
 * past the end. Translation and rotation samples are then made relative to the first key by
 * subtraction, and scaling samples by division. Key components are nullable Float values that
 * arithmetic unboxes, so each key needs all three set before sampling; Animator.interpolate fills
 * the gaps.
 */
package com.evnoza.arnold.framework.gl.model;

import android.support.annotation.NonNull;

import com.evnoza.arnold.framework.XYZ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.KeySearch;

/**
 * <p>
 * Animation that can be applied to model units. Keeps translation, rotation
 * and scaling keys.
 * </p>
 */
public class Animation implements Serializable {

  // /////////////////////////////////////////////////////////////////////////////
  // ////////////////// Static fields ////////////////////////////////////
  // /////////////////////////////////////////////////////////////////////////////

  public static final long   serialVersionUID                     = -7162552920857587448L;
  /**
   * Platform line separator, so toString output ends its lines differently per system.
   */
  public static final String LINE_SEPARATOR                       = System.getProperty("line.separator");

  /**
   * keysFor returns these lists themselves, and Animator inserts keys into them in place.
   */
  public final List<Key>     translationKeysList_                 = new ArrayList<Key>();
  public final List<Key>     rotationKeysList_                    = new ArrayList<Key>();
  public final List<Key>     scalingKeysList_                     = new ArrayList<Key>();

  // /////////////////////////////////////////////////////////////////////////////
  // ////////////////// Overriding of generic methods //////////////////
  // /////////////////////////////////////////////////////////////////////////////

  // ////////////////////////////////////////////////////////////////////
  // Converts animation object to human readable string
  // ////////////////////////////////////////////////////////////////////
  @Override
  @NonNull
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("Translation keys:");
    result.append(LINE_SEPARATOR);
    result.append(keysToString(translationKeysList_));
    result.append("Rotation keys:");
    result.append(LINE_SEPARATOR);
    result.append(keysToString(rotationKeysList_));
    result.append("Scaling keys:");
    result.append(LINE_SEPARATOR);
    result.append(keysToString(scalingKeysList_));
    return result.toString();
  }

  public enum Transformation {
    TRANSLATION, ROTATION, SCALING
  }

  public List<Key> keysFor(Transformation transformation) {
    // A null transformation throws from the switch; the trailing return is reached by no enum
    // constant.
    switch (transformation) {
      case TRANSLATION:
        return translationKeysList_;

      case ROTATION:
        return rotationKeysList_;

      case SCALING:
        return scalingKeysList_;
    }

    return translationKeysList_;
  }

  public boolean interpolateTranslation(float time, XYZ result) {
    return subtractKeys(translationKeysList_, time, result);
  }

  public boolean interpolateRotation(float time, XYZ result) {
    return subtractKeys(rotationKeysList_, time, result);
  }

  public boolean interpolateScaling(float time, XYZ result) {
    return divideByKeys(scalingKeysList_, time, result);
  }

  // Interpolated value relative to the first key
  public final boolean subtractKeys(List<Key> keys, float time, XYZ dst) {
    // Example: first key x=2 and sampled x=5 give 3, so a channel that never moves yields 0.
    if (keys.isEmpty()) return false;
    if (!interpolateKeys(keys, time, dst)) return false;
    Key initialKey = keys.get(0);
    dst.x -= initialKey.x;
    dst.y -= initialKey.y;
    dst.z -= initialKey.z;
    return true;
  }

  // Interpolated value scaled by the first key
  public final boolean divideByKeys(List<Key> keys, float time, XYZ dst) {
    if (keys.isEmpty()) return false;
    if (!interpolateKeys(keys, time, dst)) return false;
    Key initialKey = keys.get(0);
    // A zero component in the first key leaves the ratio undefined, so the call fails. By then dst
    // already holds the absolute sampled value. Otherwise, for example, a first key of 2 and a
    // sample of 4 give 2.
    if (initialKey.x == 0 || initialKey.y == 0 || initialKey.z == 0) return false;
    dst.x /= initialKey.x;
    dst.y /= initialKey.y;
    dst.z /= initialKey.z;
    return true;
  }

  public final boolean interpolateKeys(List<Key> keys, float time, XYZ dst) {
    int after = KeySearch.findInsertionIndex(keys, time);
    // An index of zero or less, including an empty list, means no key precedes the time, so
    // nothing is written and false is returned.
    if (after <= 0) return false;

    Key before = keys.get(after - 1);
    if (after < keys.size()) {
      interpolateBetween(before, keys.get(after), time, dst);
    } else {
      // Past the last key, that key's value is held unchanged.
      copyKey(before, dst);
    }

    return true;
  }

  public final void interpolateBetween(Key before, Key after, float keyTime, XYZ dst) {
    float delay = after.time - before.time;
    float timePointer = 0f;
    // Two keys with the same time give a fraction of 0, so the earlier key's value is used instead
    // of dividing by zero.
    if (delay != 0f) {
      timePointer = (keyTime - before.time) / delay;
    }

    // Example: before at t=1 with x=0 and after at t=3 with x=10, sampled at time 2, give a
    // fraction of 0.5 and x=5.
    dst.x = before.x + (after.x - before.x) * timePointer;
    dst.y = before.y + (after.y - before.y) * timePointer;
    dst.z = before.z + (after.z - before.z) * timePointer;
  }

  public final void copyKey(Key src, XYZ dst) {
    dst.x = src.x;
    dst.y = src.y;
    dst.z = src.z;
  }

  public final String keysToString(List<Key> keys) {
    StringBuilder keysStringBuilder = new StringBuilder();
    if (!keys.isEmpty()) {
      for (Key key : keys) {
        // The default locale decides the decimal separator; each line holds the time, then x, y
        // and z, in 10-wide fields with 4 decimals.
        keysStringBuilder.append(String.format(Locale.getDefault(),
            "%10.4f seconds\t%10.4f\t%10.4f\t%10.4f" + LINE_SEPARATOR, key.time, key.x, key.y, key.z));
      }
    } else {
      keysStringBuilder.append("<Empty>");
      keysStringBuilder.append(LINE_SEPARATOR);
    }
    return keysStringBuilder.toString();
  }

  // /////////////////////////////////////////////////////////////////////////////
  // ////////////////// Nested classes //////////////////////////////////
  // /////////////////////////////////////////////////////////////////////////////

  /**
   * Basic key object
   */
  public static class Key implements Serializable {

    public static final long    serialVersionUID = -6904923308833356865L;
    
    public final float          time;
    /**
     * Null until set, which lets Animator tell a missing channel value from zero.
     */
    public Float                x;
    public Float                y;
    public Float                z;

    public Key(float time) {
      this.time = time;
      this.x = null;
      this.y = null;
      this.z = null;
    }
  }
}
