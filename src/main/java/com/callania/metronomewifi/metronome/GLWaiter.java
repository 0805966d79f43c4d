/*
 * Draws an animated loading spinner: 13 thin quads set in a ring around the surface center, each
 * tinted between a start and an end color by a phase that cycles over time. The constructor sizes
 * the ring and uploads a unit square. update advances the phase, and present re-colors the shared
 * static vertex array for each segment, re-uploads it and draws that segment with its own
 * transform. After width or height changes, calculateLayout must be called again.
 */
package com.callania.metronomewifi.metronome;

import com.evnoza.arnold.framework.Color;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.Vertices;

public class GLWaiter
{
  
  /**
   * Unit square centered on the origin, six floats per vertex; present overwrites the color
   * columns for every segment, so the contents change at run time and are shared by all instances.
   */
  public static final float[] VERTEX_DATA = new float[]{
    // X, Y, R, G, B, A
    -0.5f, -0.5f, 0f, 0f, 0f, 1f,
    0.5f, -0.5f, 0f, 0f, 0f, 1f,
    0.5f, 0.5f, 0f, 0f, 0f, 1f,
    -0.5f, 0.5f, 0f, 0f, 0f, 1f
  };
  
  public static final short[] INDEX_DATA = new short[]{0, 1, 2, 2, 3, 0};
  public static final int VERTEX_COUNT = VERTEX_DATA.length / 6;
  public static final int INDEX_COUNT = INDEX_DATA.length;
  
  public float scaleX;
  public float scaleY;
  public float rotationStep;
  public float centerX;
  public float centerY;
  public float width;
  public float height;
  public float offsetY;
  
  public Color startColor;
  public Color endColor;
  
  public float phase;
  
  public Vertices vertices;

  public GLWaiter(float width, float height, Color startColor, Color endColor)
  {
    this.width = width;
    this.height = height;
    
    this.startColor = startColor;
    this.endColor = endColor;
    
    phase = 0f;
    
    calculateLayout();
    
    vertices = new Vertices(Vertices.Format.VERTICES_2D, VERTEX_COUNT, INDEX_COUNT, true, false,
        false, false, false, false);
    vertices.setVertices(VERTEX_DATA, 0, VERTEX_DATA.length);
    vertices.setIndices(INDEX_DATA, 0, INDEX_DATA.length);
  }

  public final void calculateLayout()
  {
    centerX = width / 2f;
    centerY = height / 2f;
    
    // Example for 800 by 600: halfMinSize 300, inner 33, outer 66, offsetY 49.5, scaleY 33, scaleX
    // 4.95, so each quad spans y 33 to 66 from the center before rotation.
    float halfMinSize = Math.min(width, height) / 2f;
    
    float innerRadius = halfMinSize * 0.11f;
    float outerRadius = halfMinSize * 0.22f;
    
    offsetY = (outerRadius + innerRadius) / 2f;
    
    scaleY = outerRadius - innerRadius;
    scaleX = scaleY * 0.15f;
    
    rotationStep = 360f / 13;
  }

  public void present(OpenGL gl)
  {
    gl.glMatrixMode(OpenGL.MatrixMode.PROJECTION);
    gl.glLoadIdentity();
    gl.glOrthof(0f, width, 0f, height, 1f, -1f);
    gl.glMatrixMode(OpenGL.MatrixMode.MODEL_VIEW);
    
    for (int i = 0; i < 13; i++)
    {
      float angle = rotationStep * i;
      
      // Each segment's color runs from the start color to the end color with the phase
      float factor = phase + (float)i / 13;
      // Wraps the sum back into 0..1; for phase 0.9 and i 5 the factor is about 1.285, which
      // becomes about 0.285.
      while (factor >= 1f)
      {
        factor -= 1f;
      }
      
      // Alpha comes from startColor only; channels are 0 to 255 and are divided down to 0..1 for
      // the vertex data.
      float a = startColor.getAlpha();
      int r = (int)(startColor.getRed() * (1f - factor) + endColor.getRed() * factor);
      int g = (int)(startColor.getGreen() * (1f - factor) + endColor.getGreen() * factor);
      int b = (int)(startColor.getBlue() * (1f - factor) + endColor.getBlue() * factor);
      
      float a1 = a / 255f;
      float r1 = r / 255f;
      float g1 = g / 255f;
      float b1 = b / 255f;
  
      for (int j = 0; j < VERTEX_COUNT; j++)
      {
        VERTEX_DATA[j * 6 + 2 + 0] = r1;
        VERTEX_DATA[j * 6 + 2 + 1] = g1;
        VERTEX_DATA[j * 6 + 2 + 2] = b1;
        VERTEX_DATA[j * 6 + 2 + 3] = a1;
      }
      
      vertices.setVertices(VERTEX_DATA, 0, VERTEX_DATA.length);
      
      // Each segment's transform is reset, moved to the center, rotated to its angle, pushed out
      // by offsetY and scaled from the unit square.
      gl.glLoadIdentity();
      
      gl.glTranslatef(centerX, centerY, 0f);
      gl.glRotatef(angle, 0f, 0f, 1f);
      gl.glTranslatef(0f, offsetY, 0f);
      gl.glScalef(scaleX, scaleY, 0f);

      vertices.bind(gl, null);
      vertices.draw(gl, OpenGL.Primitive.TRIANGLES);
      vertices.unbind(gl, null);
    }
  }

  public void update(float deltaTime)
  {
    // One full phase cycle per 1.66 units of deltaTime; the loop also handles steps longer than a
    // cycle.
    phase += deltaTime / 1.66f;
    while (phase >= 1f)
    {
      phase -= 1f;
    }
  }
}
