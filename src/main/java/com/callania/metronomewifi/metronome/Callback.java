/*
 * Lets the metronome skin reach its host: the host supplies the 3D model and saved description,
 * runs timed playback, and plays tick and bell sounds with the skin's boosted-volume flag.
 */
package com.callania.metronomewifi.metronome;

import com.callania.metronomewifi.MetronomeDescription;
import com.callania.metronomewifi.metronome.mechanics.BeforeMetronomeSoundListener;
import com.evnoza.arnold.framework.gl.model.Model3D;

public interface Callback
{
  Model3D getGeometry();
  MetronomeDescription getMetronomeDescription();
  void startMetronoming(long elapsedRealtime, long tactLength, int bellAdjustDelay, int beatIndex,
      BeforeMetronomeSoundListener listener);
  void stopMetronoming();
  void tick(boolean separate);
  void bell(boolean separate);
  void quietPureBell(boolean separate);
}
