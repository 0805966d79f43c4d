/*
 * Lays out a column of six control marks and forwards dashboard actions to the metronome skin and
 * the positioner. Marking derives mark size and margin from the physical screen diagonal.
 * MetronomeDashboard caches one Marking, so after the surface size changes, resetMarking must be
 * called before getMarking, or the old layout is returned.
 */
package com.callania.metronomewifi.metronome;

import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.manipulations.Positioner;
import com.evnoza.arnold.framework.Display;

public class MetronomeDashboard
{
  
  public static class Marking
  {
    
    public static enum Button
    {
      DECLINE_PENDULUM,
      INCLINE_PENDULUM,
      TURN,
      MOVE_HORIZONTAL,
      INCLINE,
      MOVE_VERTICAL
    }
    
    public final float centerX;
    public final float centerY;
    
    public final float markSize;
    public final float margin;

    public Marking(Display display, float width, float height, ILogger logger)
    {
      // Scale runs from 0 on small screens to 1 on large ones and blends the mark size between
      // 0.1415 and about 0.1 of the shorter side; for 1080 pixels at scale 0, markSize is about
      // 152.8 and margin about 40.7.
      float scale = computeScale(display, width, height, logger);
      
      float minSize = Math.min(width, height);
      markSize = (0.1415f - 0.041499995f * scale) * minSize;
      margin = (0.0377f - 0.011000002f * scale) * minSize;
      
      // The column center sits one margin plus half a mark below width/2 and height/2.
      centerX = width / 2f - margin - markSize / 2f;
      centerY = height / 2f - margin - markSize / 2f;
    }

    public float getX(Button button)
    {
      return centerX;
    }

    public float getY(Button button)
    {
      float y = centerY;
      
      // Marks come in three pairs with a margin between pairs; with markSize 100 and margin 30,
      // TURN is 230 below centerY and MOVE_VERTICAL 560 below.
      switch (button)
      {
        case DECLINE_PENDULUM:
        {
          break;
        }
        
        case INCLINE_PENDULUM:
        {
          y = centerY - markSize;
          break;
        }
        
        case TURN:
        {
          y = centerY - margin - markSize * 2f;
          break;
        }
        
        case MOVE_HORIZONTAL:
        {
          y = centerY - margin - markSize * 3f;
          break;
        }

        case INCLINE:
        {
          y = centerY - margin * 2f - markSize * 4f;
          break;
        }

        case MOVE_VERTICAL:
        {
          y = centerY - margin * 2f - markSize * 5f;
          break;
        }
      }
      
      return y;
    }

    public float getMarkSize()
    {
      return markSize;
    }
    
    // 0 for a screen diagonal of 5 inches or less, 1 for 7 inches or more
    public final float computeScale(Display display, float width, float height, ILogger logger)
    {
      float scale;
      
      float xdpi = display.getXDPI();
      float ydpi = display.getYDPI();
      
      // Without positive DPI values from the display, the small-screen layout (scale 0) is used.
      if (xdpi > 0f && ydpi > 0f)
      {
        float xInches = width / xdpi;
        float yInches = height / ydpi;
        float diagonalSquared = xInches * xInches + yInches * yInches;
        float diagonalInches = (float)Math.sqrt(diagonalSquared);
        
        logger.log("MetronomeDashboard.Marking: diagonalInches = " + diagonalInches);
        // Maps a 5 to 7 inch diagonal onto 0 to 1, clamped at both ends; a 6-inch diagonal gives
        // 0.5.
        scale = (diagonalInches - 5f) / 2f;
        if (scale < 0f)
        {
          scale = 0f;
        }
        if (scale > 1f)
        {
          scale = 1f;
        }
      }
      else
      {
        scale = 0f;
      }
      
      return scale;
    }
  }
  
  public final MetronomeSkin skin;
  public final Positioner positioner;
  public final ILogger logger;

  public Marking marking = null;

  public MetronomeDashboard(MetronomeSkin skin, Positioner positioner, ILogger logger)
  {
    this.skin = skin;
    this.positioner = positioner;
    this.logger = logger;
  }

  /**
   * The display, width and height only matter on the first call after construction or after
   * resetMarking.
   */
  public Marking getMarking(Display display, float width, float height)
  {
    if (marking == null)
    {
      marking = new Marking(display, width, height, logger);
    }
    return marking;
  }

  public void resetMarking()
  {
    marking = null;
  }

  public Positioner.HorizontalSlideAction getHorizontalSlideAction()
  {
    return positioner.getHorizontalSlideAction();
  }

  public void setHorizontalSlideAction(Positioner.HorizontalSlideAction horizontalSlideAction)
  {
    positioner.setHorizontalSlideAction(horizontalSlideAction);
  }

  public Positioner.VerticalSlideAction getVerticalSlideAction()
  {
    return positioner.getVerticalSlideAction();
  }

  public void setVerticalSlideAction(Positioner.VerticalSlideAction verticalSlideAction)
  {
    positioner.setVerticalSlideAction(verticalSlideAction);
  }

  public boolean isPendulumInclinePossible()
  {
    return skin.isPendulumInclinePossible();
  }
  
  public boolean isPendulumInclined()
  {
    return skin.isPendulumInclined();
  }

  public void setPendulumInclined(boolean inclined)
  {
    // Requests are ignored while the skin reports that inclining is not possible.
    if (skin.isPendulumInclinePossible())
    {
      skin.setPendulumInclined(inclined);
    }
  }
}
