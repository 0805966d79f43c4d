/*
 * A model unit that contains other units and forwards initialization, permanent transformation,
 * raw-data skipping and rendering to each child in the order the children were added. findUnit
 * searches the tree depth-first by name and returns sentinel objects instead of null. findGroup
 * narrows that result to a group, falling back to a shared empty group whose addPart does nothing.
 */
package com.evnoza.arnold.framework.gl.model;

import android.support.annotation.NonNull;

import com.evnoza.arnold.framework.gl.Material;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.gl.OpenGLOutput;

import java.util.ArrayList;
import java.util.List;

public class Group extends ModelUnit {
  public static final long      serialVersionUID   = -4373956793870194289L;
  
  /**
   * Shared sentinel returned by findGroup. Parts added through it are dropped, so chained calls
   * after a failed lookup have no effect.
   */
  public static Group EMPTY_CLOSED_GROUP = new Group("", 0) {
    public static final long      serialVersionUID   = -6931184895493903949L;
    @Override
    public void addPart(ModelUnit part) {
      // Empty group is closed and ignores added parts
    }
  };

  public final List<ModelUnit>  parts_              = new ArrayList<ModelUnit>();

  public Group(String nameOfUnit, int idOfUnit) {
    super(nameOfUnit, idOfUnit);
  }

  public Group findGroup(String name) {
    ModelUnit unit = findUnit(name);
    if (unit instanceof Group) return (Group) unit;
    return EMPTY_CLOSED_GROUP;
  }

  public ModelUnit findUnit(String name) {
    // Children are searched before this group's own name. A child group matches by its own name
    // only after its children, at the end of its recursive call.
    for (ModelUnit unit : parts_) {
      if (unit instanceof Group) {
        Group group = (Group) unit;
        ModelUnit found = group.findUnit(name);
        // EMPTY_UNIT marks a miss, so the search moves on to the next child.
        if (found != ModelUnit.EMPTY_UNIT) {
          return found;
        }
      } else {
        if (null != unit.name_ && unit.name_.equals(name)) {
          return unit;
        }
      }
    }
    // A null name_ never matches, so unnamed groups are reachable only through their children.
    return null != name_ && name_.equals(name) ? this : ModelUnit.EMPTY_UNIT;
  }

  public ModelUnit getPart(int number) {
    // Unlike findUnit, an out-of-range index gives null rather than a sentinel.
    if (number < 0 || number >= parts_.size()) {
      return null;
    }
    return parts_.get(number);
  }

  public int getSize() {
    return parts_.size();
  }

  @Override
  public void init(List<Material> materials) {
    for (ModelUnit unit : parts_) {
      unit.init(materials);
    }
  }

  @Override
  public void permanentTransformation(float[][] data) {
    for (ModelUnit unit : parts_) {
      unit.transformPermanently(data);
    }
  }

  @Override
  public void rendering(OpenGL openGL, OpenGLExt openGLExt, OpenGLOutput openGLOutput, float scale, int startVertex) {
    for (ModelUnit unit : parts_) {
      // Every child receives the same scale and startVertex.
      unit.transformAndRender(openGL, openGLExt, openGLOutput, scale, startVertex);
    }
  }

  @Override
  public void skippingRawData() {
    for (ModelUnit unit : parts_) {
      unit.skippingRawData();
    }
  }

  @Override
  @NonNull
  public String toString() {
    // Prints the base description, then the child names, then each child's full dump, which
    // recurses through nested groups.
    StringBuilder result = new StringBuilder(super.toString() + LINE_SEPARATOR);
    if (parts_.isEmpty()) {
      result.append("This unit has not childs");
      result.append(LINE_SEPARATOR);
    } else {
      result.append("Child parts:");
      result.append(LINE_SEPARATOR);
      for (ModelUnit unit : parts_) {
        result.append(unit.getName());
        result.append(LINE_SEPARATOR);
      }
      result.append(LINE_SEPARATOR);

      result.append("Child parts' info:");
      result.append(LINE_SEPARATOR);
      result.append(LINE_SEPARATOR);

      for (ModelUnit unit : parts_) {
        result.append(unit.toString());
        result.append(LINE_SEPARATOR);
      }
    }
    return result.toString();
  }

  public void addPart(ModelUnit part) {
    parts_.add(part);
  }
}
