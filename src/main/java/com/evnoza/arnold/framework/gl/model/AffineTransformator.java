package com.evnoza.arnold.framework.gl.model;

/**
 * Encapsulates affine transformations API for model units
 */
public class AffineTransformator {

  /**
   * This may be null; every setter then does nothing but still returns this, so chained calls keep
   * working.
   */
  public final ModelUnit unit;

  public AffineTransformator(ModelUnit unit) {
    this.unit = unit;
  }

  /**
   * Sets euler rotation for the model unit
   *
   * @param x - new x'th euler rotation component
   * @param y - new y'th euler rotation component
   * @param z - new z'th euler rotation component
   * @return this instance
   */
  public AffineTransformator rotate(float x, float y, float z) {
    // Values replace the unit's rotation rather than adding to it.
    if (null != unit) unit.setRotation(x, y, z);
    return this;
  }

  /**
   * Sets scaling for the model unit
   *
   * @param x - new x'th scaling component
   * @param y - new y'th scaling component
   * @param z - new z'th scaling component
   * @return this instance
   */
  public AffineTransformator scale(float x, float y, float z) {
    if (null != unit) unit.setScaling(x, y, z);
    return this;
  }

  /**
   * Sets translation for the model unit
   *
   * @param x - new x'th translation component
   * @param y - new y'th translation component
   * @param z - new z'th translation component
   * @return this instance
   */
  public AffineTransformator translate(float x, float y, float z) {
    if (null != unit) unit.setTranslation(x, y, z);
    return this;
  }

}
