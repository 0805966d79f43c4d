/*
 * Joins the metronome mechanics to the host Callback and to the touch controllers for the accent
 * lever, tempo bob and pendulum. The constructor wires listeners so that sound events reach the
 * host with the current boosted-volume flag, and tempo, accent and incline changes are written
 * straight into the host's MetronomeDescription. init loads the description into the mechanics
 * once, prepare supplies the matrix that hit tests and drags use, and dispose stops the mechanics
 * and writes their state back. Hit tests and drags treat an IllegalArgumentException from a
 * controller as a miss.
 */
package com.callania.metronomewifi.metronome;

import com.callania.metronomewifi.MetronomeDescription;
import com.callania.metronomewifi.metronome.mechanics.BeforeMetronomeSoundListener;
import com.callania.metronomewifi.metronome.mechanics.MetronomeMechanics;

import unnamed.AccenterController;
import unnamed.BobPositionValidator;
import unnamed.PhaseMapper;
import unnamed.ResponseCurve;
import unnamed.StrikeDetector;
import unnamed.TempoBobController;

/**
 * Скин метронома.
 */
public class MetronomeSkin
{
  
  /** Покровитель **********************************************************************************/
  
  public final Callback callback;
  
  /** Части геометрии ***********************  неизменяемы!!!  *************************************/
  
  public static final String[] BODY_PARTS = {
      "BodySides", "BodyFrontTop", "BodyFrontBottom", "BodyTopPyramid", "BodyBottom",
      "Scale", "ScalePlane", "Staple", "Hinge",
      "ScrewLeft", "ScrewRight",
      "LegFrontLeft", "LegFrontRight", "LegBackLeft", "LegBackRight"
  };

  /**
   * Part names grouped by moving piece: the pendulum with its axis, the bob, the accent lever and
   * the key, kept apart from the fixed body parts.
   */
  public static final String[] PENDULUM_PARTS = { "Pendulum", "Axis" };

  public static final String[] BOB_PARTS = { "BobBase", "BobCover", "BobRivetLeft", "BobRivetRight" };

  public static final String[] ACCENTER_PARTS =
      { "AccenterHandle", "AccenterScale", "AccenterScalePlane" };

  public static final String[] KEY_PARTS = { "Key" };

  /** Скинописательные компоненты ******************************************************************/
  
  public final MetronomeMechanics mechanics;
  
  /**
   * Геометрия метронома по частям.
   */
  public final StrikeDetector strikeDetector;
  
  /**
   * One validator, built on the host callback, is shared by all three controllers.
   */
  public final BobPositionValidator bobValidator;
  
  /**
   * Shared by the accenter and pendulum controllers; its progress is the scale passed to prepare.
   */
  public final ResponseCurve responseCurve;
  
  /** Манипуляционные компоненты *******************************************************************/
  
  public final AccenterController accenterManipulator;
  
  /**
   * Also handed to the pendulum controller along with the shared detector, validator and curve.
   */
  public final TempoBobController bobManipulator;
  
  public final PhaseMapper pendulumManipulator;
  
  /** Состояние скина ******************************************************************************/
  
  public float[] modelViewProjection;

  /**
   * Volatile so a value written by setBoostedVolume is visible to whichever thread reads it when a
   * sound plays.
   */
  public volatile boolean boostedVolume;
  
  /**
   * Guards init and dispose so that each acts once per cycle; calling init after dispose loads the
   * description again.
   */
  public boolean initialized;

  /**
   * Конструктор.
   */
  public MetronomeSkin(Callback callback)
  {
    this.callback = callback;

    // Forwards mechanics events to the host; tick and bell read the boosted flag at the moment
    // each sound is requested.
    com.callania.metronomewifi.metronome.mechanics.Callback mechanicsCallback =
        new com.callania.metronomewifi.metronome.mechanics.Callback()
    {
      
      @Override
      public void bell()
      {
        MetronomeSkin.this.callback.bell(isVolumeBoosted(MetronomeSkin.this));
      }
      
      @Override
      public void startMetronoming(long elapsedRealtime, long tactLength, int bellAdjustDelay,
          int beatIndex, @SuppressWarnings("hiding") BeforeMetronomeSoundListener listener)
      {
        MetronomeSkin.this.callback.startMetronoming(elapsedRealtime, tactLength, bellAdjustDelay,
            beatIndex, listener);
      }
      
      @Override
      public void stopMetronoming()
      {
        MetronomeSkin.this.callback.stopMetronoming();
      }
      
      @Override
      public void tick()
      {
        MetronomeSkin.this.callback.tick(isVolumeBoosted(MetronomeSkin.this));
      }
    };
    
    // The mechanics start at the default tempo; the saved tempo is applied later by
    // applyDescription during init.
    float tempo = TempoBobController.getDefaultTempo();
    float bellAdjustDelay =
        PhaseMapper.getRelationNumerator() / PhaseMapper.getRelationDenominator();
    mechanics = new MetronomeMechanics(mechanicsCallback, tempo, bellAdjustDelay);
    
    strikeDetector = new StrikeDetector();
    bobValidator = new BobPositionValidator(this.callback);
    
    responseCurve = new ResponseCurve();
    
    // Accent changes are stored through setAccent2, and the lever's own bell plays as
    // quietPureBell instead of the regular bell.
    accenterManipulator = new AccenterController(mechanics, strikeDetector, bobValidator, responseCurve,
        new AccenterController.AccentListener()
        {
          
          @Override
          public void onAccentChanged(int accentInt)
          {
            MetronomeSkin.this.setAccent2(accentInt);
          }
        },
        new AccenterController.BellListener()
        {
  
          @Override
          public void bell()
          {
            MetronomeSkin.this.callback.quietPureBell(isVolumeBoosted(MetronomeSkin.this));
          }
        });
    
    bobManipulator =
        new TempoBobController(mechanics, bobValidator, new TempoBobController.TempoListener()
        {
          
          @Override
          public void onTempoChanged(float tempo)
          {
            MetronomeSkin.this.setTempo2(tempo);
          }
        });
    
    pendulumManipulator = new PhaseMapper(mechanics, strikeDetector, bobValidator, responseCurve,
        bobManipulator, new PhaseMapper.InclineListener()
        {

          @Override
          public void onInclineChanged(boolean inclined)
          {
            MetronomeSkin.this.setPendulumInclined2(inclined);
          }
        });

    // Stays null until prepare runs; any hit test before that passes null to the controllers.
    modelViewProjection = null;
    
    boostedVolume = false;
    
    initialized = false;
  }
  
  public final void applyDescription()
  {
    MetronomeDescription metronomeDescription = callback.getMetronomeDescription();
    
    float tempo = metronomeDescription.getTempo();
    // A non-positive tempo or a negative accent stored in the description is replaced by the
    // default; for example, tempo 0 becomes TempoBobController's default tempo.
    if (tempo <= 0f)
    {
      tempo = TempoBobController.getDefaultTempo();
    }
    
    int accentInt = metronomeDescription.getAccent();
    if (accentInt < 0)
    {
      accentInt = AccenterController.getDefaultAccent();
    }

    float keyTurnAngle = metronomeDescription.getKeyTurnAngle();
    
    boolean inclined = metronomeDescription.isPendulumInclined();
    
    // The bob and accenter positions and their Real counterparts receive the same relation value,
    // so they begin equal.
    float bobDeltaY = TempoBobController.tempoToBobRelation(tempo);
    float accenterDeltaX = AccenterController.accentIndexToRelation(accentInt);

    mechanics.setBob(bobDeltaY, tempo);
    mechanics.setBobRelationHeightReal(bobDeltaY);
    mechanics.setAccenter(accenterDeltaX, accentInt);
    mechanics.setAccenterRelationShiftReal(accenterDeltaX);
    mechanics.setKeyTurnAngle(keyTurnAngle);
    mechanics.setPendulumInclined(inclined);
  }
  
  public final void syncAccent()
  {
    int accentInt = mechanics.getAccent();
    setAccent2(accentInt);
  }
  
  public final void syncKeyTurnAngle()
  {
    float angle = mechanics.getKeyTurnAngle();
    callback.getMetronomeDescription().setKeyTurnAngle(angle);
  }
  
  public final void syncTempo()
  {
    float tempo = mechanics.getTempo();
    setTempo2(tempo);
  }
  
  public final void syncWorking()
  {
    boolean working = mechanics.isWorking();
    callback.getMetronomeDescription().setWorking(working);
  }
  
  public final void syncPendulumInclined()
  {
    boolean inclined = mechanics.isPendulumInclined();
    setPendulumInclined2(inclined);
  }
  
  /**
   * Reads the tempo, accent, key angle, working flag and incline from the mechanics and writes
   * each into the description.
   */
  public final void saveDescription()
  {
    syncTempo();
    syncAccent();
    syncKeyTurnAngle();
    syncWorking();
    syncPendulumInclined();
  }
  
  /**
   * Static forms of the boosted-flag getter and the description setters, taking the skin
   * explicitly.
   */
  public static boolean isVolumeBoosted(MetronomeSkin instance)
  {
    return instance.boostedVolume;
  }
  
  public static void setAccentOf(MetronomeSkin instance, int accentInt)
  {
    instance.setAccent2(accentInt);
  }
  
  public static void setTempoOf(MetronomeSkin instance, float tempo)
  {
    instance.setTempo2(tempo);
  }
  
  public static void setPendulumInclinedOf(MetronomeSkin instance, boolean inclined)
  {
    instance.setPendulumInclined2(inclined);
  }

  /**
   * Clearing the flag first makes repeated calls do nothing; the mechanics are disposed and their
   * last state is then saved.
   */
  public void dispose()
  {
    if (initialized)
    {
      initialized = false;
      mechanics.dispose();
      saveDescription();
    }
  }
  
  public void dragAccenter(float previousX, float previousY, float currentX, float currentY,
      float surfaceWidth, float surfaceHeight)
  {
    // A drag step that the controller rejects with IllegalArgumentException is dropped silently.
    try
    {
      accenterManipulator.handleSwing(previousX, previousY, currentX, currentY, surfaceWidth,
          surfaceHeight, modelViewProjection);
    }
    catch (IllegalArgumentException ignored)
    {
    }
  }
  
  public void dragPendulum(float previousX, float previousY, float currentX, float currentY,
      float surfaceWidth, float surfaceHeight)
  {
    try
    {
      pendulumManipulator.drag(previousX, previousY, currentX, currentY, surfaceWidth,
          surfaceHeight, modelViewProjection);
    }
    catch (IllegalArgumentException ignored)
    {
    }
  }
  
  /**
   * Returns false both for a miss and when the controller rejects the coordinates.
   */
  public boolean canSetPendulumCatcher(float touchX, float touchY, float surfaceWidth,
      float surfaceHeight)
  {
    try
    {
      return pendulumManipulator.canSetCatcher(touchX, touchY, surfaceWidth, surfaceHeight,
          modelViewProjection);
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }
  
  public void setPendulumCatcher(float touchX, float touchY)
  {
    // Unlike the hit tests, this passes no matrix and lets any exception through.
    pendulumManipulator.setCatcher(touchX, touchY);
  }
  
  public void removePendulumCatcher()
  {
    pendulumManipulator.removeCatcher();
  }
  
  public boolean touchBob(float touchX, float touchY, float surfaceWidth, float surfaceHeight)
  {
    try
    {
      return bobManipulator.isInBobZone(touchX, touchY, surfaceWidth, surfaceHeight,
          modelViewProjection);
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }
  
  public boolean touchAccenter(float touchX, float touchY, float surfaceWidth, float surfaceHeight)
  {
    try
    {
      return accenterManipulator.isAccentReached(touchX, touchY, surfaceWidth, surfaceHeight,
          modelViewProjection);
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }
  
  public boolean touchPendulum(float touchX, float touchY, float surfaceWidth, float surfaceHeight)
  {
    try
    {
      return pendulumManipulator.touch(touchX, touchY, surfaceWidth, surfaceHeight,
          modelViewProjection);
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }
  
  public void setMechanicsQuite()
  {
    mechanics.justSetQuite();
  }

  public void saveState()
  {
    saveDescription();
  }
  
  /**
   * Touches on a part start with its hook method and end with its unhook method; for the accent
   * lever, starting resets the controller and ending calls updateAccent.
   */
  public void hookBob()
  {
    bobManipulator.hookBobControl();
  }
  
  public void hookAccenter()
  {
    accenterManipulator.reset();
  }
  
  public void hookPendulum()
  {
    pendulumManipulator.hook();
  }
  
  public void unhookBob()
  {
    bobManipulator.applyTempo();
  }
  
  public void unhookAccenter()
  {
    accenterManipulator.updateAccent();
  }
  
  public void unhookPendulum()
  {
    pendulumManipulator.unhook();
  }
  
  public void resetPendulum()
  {
    pendulumManipulator.reset();
  }
  
  public boolean isPendulumInclined()
  {
    return mechanics.isPendulumInclined();
  }
  
  /**
   * Goes through the pendulum controller, while isPendulumInclined reads the mechanics directly.
   */
  public void setPendulumInclined(boolean inclined)
  {
    pendulumManipulator.setInclined(inclined);
  }
  
  public float getPendulumSlopeAngle()
  {
    return pendulumManipulator.getSlopeAngle();
  }
  
  public float getPendulumInclineAngle()
  {
    return pendulumManipulator.getInclineAngle();
  }
  
  public boolean isPendulumInclinePossible()
  {
    return pendulumManipulator.isInclinePossible();
  }
  
  public boolean isCatching()
  {
    return mechanics.isCatching();
  }
  
  /**
   * The matrix goes to strikeDetector before it is kept. The array is held by reference, so
   * later writes by the caller change what the hit tests see.
   */
  public void prepare(float[] modelViewProjection, float scale)
  {
    strikeDetector.prepare(modelViewProjection);
    this.modelViewProjection = modelViewProjection;
    
    responseCurve.setProgress(scale);
  }
  
  public void setBoostedVolume(boolean boosted)
  {
    boostedVolume = boosted;
  }
  
  /**
   * The description is applied before mechanics.init, so the mechanics start from the saved tempo,
   * accent, key angle and incline.
   */
  public void init()
  {
    if (!initialized)
    {
      applyDescription();
      mechanics.init();
      initialized = true;
    }
  }

  public float getAccenterDeltaX()
  {
    return accenterManipulator.getAccentRelation();
  }
  
  public float getBobDeltaY()
  {
    return bobManipulator.getBobRelation();
  }
  
  public boolean isBobHooked()
  {
    return mechanics.isBobHooked();
  }
  
  /**
   * These setters write only to the description; the mechanics take values from the description
   * only in applyDescription.
   */
  public final void setTempo2(float tempo)
  {
    callback.getMetronomeDescription().setTempo(tempo);
  }
  
  public final void setAccent2(int accentInt)
  {
    callback.getMetronomeDescription().setAccent(accentInt);
  }
  
  public final void setPendulumInclined2(boolean inclined)
  {
    callback.getMetronomeDescription().setPendulumInclined(inclined);
  }
  
  public float getKeyTurnAngle()
  {
    return mechanics.getKeyTurnAngle();
  }
  
  public boolean isCatcherNear()
  {
    return mechanics.isCatcherNear();
  }
  
  public boolean isPendulumHooked()
  {
    return mechanics.isPendulumHooked();
  }
}
