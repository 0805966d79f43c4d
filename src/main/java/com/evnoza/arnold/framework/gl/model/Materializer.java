package com.evnoza.arnold.framework.gl.model;

/**
 * Encapsulates materialization API for mesh units
 * Allows binding material name with a mesh
 */
public class Materializer {

  public final Mesh mesh;
  /**
   * Stays null until materialName is called; setup would then write null into the raw data.
   */
  public String materialName;

  public Materializer(Mesh mesh) {
    this.mesh = mesh;
  }

  /**
   * Defines material name for the mesh
   *
   * @param materialName - name of the material which will be used to render the
   *                     mesh
   */
  public Materializer materialName(String materialName) {
    this.materialName = materialName;
    return this;
  }

  /**
   * Setups defined parameters for the mesh
   */
  public Materializer setup() {
    // setup does nothing without a mesh or raw data, and it takes effect only if called after
    // materialName.
    if (null != mesh) {
      RawData rawData = mesh.getRawData();
      if (null != rawData) rawData.materialName = materialName;
    }
    return this;
  }

}
