/*
 * Builds an Animation for a model unit through chained calls. Pick a transformation, call
 * key(time) to find or insert the key at that time, set x, y and z on it, then call interpolate to
 * fill missing channels. The constructor replaces the unit's animation with an empty one, so any
 * keys it had are dropped. interpolate fills only the selected transformation, so it is needed
 * once per transformation. Gaps between known values are filled linearly, leading and trailing
 * gaps copy the nearest known value, and a channel with no values gets 0, or 1 for scaling.
 */
package com.evnoza.arnold.framework.gl.model;

import com.evnoza.arnold.framework.gl.model.Animation.Key;
import com.evnoza.arnold.framework.gl.model.Animation.Transformation;

import java.util.List;

import unnamed.KeySearch;

public class Animator {
  public final ModelUnit modelUnit;
  public Transformation  transformation;
  /**
   * Last key returned by key(). Switching transformation does not clear it, so x, y or z before
   * the next key() call still write to the previous transformation's key.
   */
  public Key             currentKey;

  public Animator(ModelUnit modelUnit) {
    this.modelUnit = modelUnit;
    this.transformation = Transformation.TRANSLATION;
    this.currentKey = null;
    modelUnit.setAnimation(new Animation());
  }

  public final Key findOrCreateKey(Transformation transformation, float time) {
    List<Key> keys = modelUnit.getAnimation().keysFor(transformation);
    int after = KeySearch.findInsertionIndex(keys, time);
    // Reuses a key whose time equals the requested one, so repeated key(t) calls edit one key
    // rather than adding duplicates.
    if (after > 0 && after <= keys.size()) {
      Key before = keys.get(after - 1);
      if (before.time == time) return before;
    }
    Key key = new Key(time);
    // Inserted at the index KeySearch returned, the same search Animation.interpolateKeys uses to
    // locate keys.
    keys.add(after, key);
    return key;
  }

  public final void fillConstant(Channel channel, List<Key> keys, int from, int to, float value) {
    while (from < to) {
      Key key = keys.get(from++);
      setChannelValue(key, channel, value);
    }
  }

  public Animator interpolate() {
    interpolateChannel(Channel.CHANNEL_X, transformation);
    interpolateChannel(Channel.CHANNEL_Y, transformation);
    interpolateChannel(Channel.CHANNEL_Z, transformation);
    return this;
  }

  public Animator key(float time) {
    currentKey = findOrCreateKey(transformation, time);
    return this;
  }

  public Animator rotation() {
    transformation = Transformation.ROTATION;
    return this;
  }

  public Animator scaling() {
    transformation = Transformation.SCALING;
    return this;
  }

  public Animator translation() {
    transformation = Transformation.TRANSLATION;
    return this;
  }

  public Animator x(float x) {
    // Ignored until key() has selected a key.
    if (null != currentKey) currentKey.x = x;
    return this;
  }

  public Animator y(float y) {
    if (null != currentKey) currentKey.y = y;
    return this;
  }

  public Animator z(float z) {
    if (null != currentKey) currentKey.z = z;
    return this;
  }

  // Fills every run of keys missing a value on the channel
  public final void interpolateChannel(Channel channel, Transformation transformation) {
    float defaultValue = defaultValue(transformation);
    List<Key> keys = modelUnit.getAnimation().keysFor(transformation);
    int after, before = 0;
    // Each pass finds the next run of keys missing this channel. after is the first missing key,
    // and before is the next key that has a value, or the list size. Since before is at least
    // after + 1, the scan always advances and ends.
    while ((after = findKeyIndex(channel, keys, before, true)) < keys.size()) {
      before = findKeyIndex(channel, keys, after + 1, false);
      interpolateSegment(channel, keys, after, before, defaultValue);
    }
  }

  // Skips keys whose channel value presence matches the flag and returns the first index that differs
  public final int findKeyIndex(Channel channel, List<Key> keys, int from, boolean valuePresent) {
    while (from < keys.size()) {
      Key key = keys.get(from);
      // Skips keys while value presence equals the flag: true skips keys that have a value, false
      // skips keys that lack one.
      if (!(getChannelValue(key, channel) != null ^ valuePresent)) {
        ++from;
      } else {
        return from;
      }
    }
    return from;
  }

  public final void interpolateSegment(Channel channel, List<Key> keys, int after, int before, float defaultValue) {
    // The key before the run has a value unless the run starts at index 0; the key at before has
    // one unless the run reaches the end.
    Key beforeKey = after - 1 < 0 || after - 1 >= keys.size() ? null : keys.get(after - 1);
    Key afterKey = before < 0 || before >= keys.size() ? null : keys.get(before);
    if (beforeKey != null && afterKey != null) {
      // Example: x=0 at t=0, missing at t=1 and t=2, and x=8 at t=4 give x=2 and x=4.
      if (!interpolateLinear(channel, keys, after, before, beforeKey, afterKey)) {
        // Falls back to holding the earlier value when the two bounding keys share a time.
        fillConstant(channel, keys, after, before, getChannelValue(beforeKey, channel));
      }
    } else if (beforeKey == null && afterKey != null) {
      fillConstant(channel, keys, after, before, getChannelValue(afterKey, channel));
    } else if (beforeKey != null && afterKey == null) {
      fillConstant(channel, keys, after, before, getChannelValue(beforeKey, channel));
    } else if (beforeKey == null && afterKey == null) {
      fillConstant(channel, keys, after, before, defaultValue);
    }
  }

  public final boolean interpolateLinear(Channel channel, List<Key> keys, int from, int to, Key first, Key second) {
    float delay = second.time - first.time;
    if (delay == 0) return false;
    Float startValue = getChannelValue(first, channel);
    if (startValue == null) return false;
    Float endValue = getChannelValue(second, channel);
    if (endValue == null) return false;
    float delta = endValue - startValue;
    while (from < to) {
      Key key = keys.get(from++);
      float multiplier = (key.time - first.time) / delay;
      setChannelValue(key, channel, startValue + multiplier * delta);
    }
    return true;
  }

  public final Float getChannelValue(Key key, Channel channel) {
    switch (channel) {
      case CHANNEL_X:
        return key.x;
      case CHANNEL_Y:
        return key.y;
      case CHANNEL_Z:
        return key.z;
    }
    return null;
  }

  public final void setChannelValue(Key key, Channel channel, Float value) {
    switch (channel) {
      case CHANNEL_X:
        key.x = value;
        break;
      case CHANNEL_Y:
        key.y = value;
        break;
      case CHANNEL_Z:
        key.z = value;
        break;
    }
  }

  public final Float defaultValue(Transformation transformation) {
    switch (transformation) {
      case TRANSLATION:
        return 0f;
      case ROTATION:
        return 0f;
      case SCALING:
        // Scaling defaults to 1 so an untouched axis keeps its size, while translation and
        // rotation default to no change.
        return 1f;
    }
    return 0f;
  }

  public enum Channel {
    CHANNEL_X, CHANNEL_Y, CHANNEL_Z;
  }
}
