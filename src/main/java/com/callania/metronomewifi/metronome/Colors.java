/*
 * Loads the app's color resources into fixed Color fields for the loading, metronome, donations
 * and text styles, reading each resource once when constructed.
 */
package com.callania.metronomewifi.metronome;

import android.content.Context;
import android.content.res.Resources;

import com.callania.metronomewifi.R;
import com.evnoza.arnold.framework.Color;

public class Colors
{
  
  public final Color LOADING_WAITER;
  public final Color LOADING_BACKGROUND;
  public final Color METRONOME_BACKGROUND;
  public final Color METRONOME_BLACK_BACKGROUND;
  public final Color DONATIONS_BACKGROUND;
  public final Color DONATIONS_BLACK_BACKGROUND;
  public final Color TEXT;
  public final Color TEXT_DISABLED;
  public final Color LIGHT_TEXT;
  public final Color LIGHT_TEXT_DISABLED;

  /**
   * Needs a Context whose resources hold every listed color id; values are read only here, so a
   * later change of resources or theme is not reflected until a new Colors is built.
   */
  public Colors(Context context)
  {
    Resources resources = context.getResources();
    LOADING_WAITER = new Color(resources.getColor(R.color.color_white));
    LOADING_BACKGROUND = new Color(resources.getColor(R.color.color_black));
    METRONOME_BACKGROUND = new Color(resources.getColor(R.color.color_background_app));
    METRONOME_BLACK_BACKGROUND =
        new Color(resources.getColor(R.color.color_background_app_black));
    // The donations backgrounds read the same resources as the metronome backgrounds, so the two
    // pairs always hold equal colors as separate objects.
    DONATIONS_BACKGROUND = new Color(resources.getColor(R.color.color_background_app));
    DONATIONS_BLACK_BACKGROUND =
        new Color(resources.getColor(R.color.color_background_app_black));
    TEXT = new Color(resources.getColor(R.color.color_text));
    TEXT_DISABLED = new Color(resources.getColor(R.color.color_text_disabled));
    LIGHT_TEXT = new Color(resources.getColor(R.color.color_text_light));
    LIGHT_TEXT_DISABLED = new Color(resources.getColor(R.color.color_text_light_disabled));
  }
}
