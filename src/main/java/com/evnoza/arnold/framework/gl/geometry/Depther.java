/*
 * Finds which registered mesh has a triangle under a given point and the smallest depth there.
 * consider stores each mesh in a pooled pair together with a copy of its matrix. calcClosestObject
 * transforms every triangle of every stored mesh, keeps the triangles whose transformed x and y
 * contain the point, interpolates z at that point and records the smallest. reset returns the
 * pairs to the pool and clears the result between rounds. The vertex and transformator scratch
 * objects are reused for every triangle, so one instance serves one caller at a time.
 */
package com.evnoza.arnold.framework.gl.geometry;

import com.evnoza.arnold.framework.XYZ;
import com.evnoza.arnold.framework.gl.model.Mesh;
import com.evnoza.arnold.framework.math.OverlapTester;
import com.evnoza.arnold.framework.utils.Pair;
import com.evnoza.arnold.framework.utils.Pool;

import java.util.ArrayList;
import java.util.List;

public class Depther {

  /**
   * Mesh that won the last search, or null when no triangle contained the point.
   */
  public Mesh                                    closestMesh;
  /**
   * Holds Float.MAX_VALUE after resetClosest so the first hit always replaces it; lower values
   * count as nearer.
   */
  public float                                   closestDistance;
  /**
   * Pairs registered since the last clear, tested in insertion order; each one comes from pairPool
   * and goes back to it in clearPairs.
   */
  public final List<Pair<Mesh, TransformMatrix>> pairs               = new ArrayList<Pair<Mesh, TransformMatrix>>(20);
  public final Pool<Pair<Mesh, TransformMatrix>> pairPool;
  public final Transformator                     transformator;

  /**
   * Scratch triangle corners, overwritten in place by the transformation for each triangle.
   */
  public final XYZ vertex0;
  public final XYZ vertex1;
  public final XYZ vertex2;

  public Depther() {
    Pool.PoolObjectFactory<Pair<Mesh, TransformMatrix>> factory = new Pool.PoolObjectFactory<Pair<Mesh, TransformMatrix>>() {
      @Override
      public Pair<Mesh, TransformMatrix> createObject() {
        // Each pooled pair owns its own TransformMatrix, so consider copies values into it instead
        // of allocating a new one.
        return new Pair<Mesh, TransformMatrix>(null, new TransformMatrix());
      }
    };
    pairPool = new Pool<Pair<Mesh, TransformMatrix>>(factory, 20);
    transformator = new Transformator();

    vertex0 = new XYZ();
    vertex1 = new XYZ();
    vertex2 = new XYZ();
  }

  // Checks every triangle of the mesh against the point and remembers the closest hit
  public final void testMeshTriangles(Mesh mesh, float x, float y, float[] matrix) {
    int vertexCount = mesh.getRawVerticesCount();
    // Consecutive vertex triples form one triangle.
    for (int i = 0; i < vertexCount; i += 3) {
      mesh.getRawVertexCoordinates(i, vertex0);
      mesh.getRawVertexCoordinates(i + 1, vertex1);
      mesh.getRawVertexCoordinates(i + 2, vertex2);
      // A null matrix or a zero w on any corner drops the triangle. Because the checks
      // short-circuit, the later corners stay untransformed in that case, which does not matter
      // once the triangle is skipped.
      if (!transformator.transform(vertex0, matrix) || !transformator.transform(vertex1, matrix) || !transformator.transform(vertex2, matrix))
        continue;
      if (OverlapTester.pointInTriangle(x, y, vertex0.x, vertex0.y, vertex1.x, vertex1.y, vertex2.x, vertex2.y)) {
        float distance = interpolateDepth(x, y, vertex0, vertex1, vertex2);
        // The comparison is strict, so on equal depth the mesh tested first keeps the hit.
        if (distance < closestDistance) {
          closestMesh = mesh;
          closestDistance = distance;
        }
      }
    }
  }

  public final void resetClosest() {
    closestMesh = null;
    closestDistance = Float.MAX_VALUE;
  }

  public Mesh calcClosestObject(float x, float y) {
    // The closest state must be reset before the loop, because testMeshTriangles only ever lowers
    // closestDistance.
    resetClosest();
    for (int i = 0; i < pairs.size(); i++) {
      Pair<Mesh, TransformMatrix> p = pairs.get(i);
      testMeshTriangles(p.first, x, y, p.second.getMatrix());
    }
    return closestMesh;
  }

  public void consider(Mesh mesh, float[] matrix) {
    Pair<Mesh, TransformMatrix> p = pairPool.newObject();
    p.first = mesh;
    // A null matrix, or one not 16 long, leaves whatever the pooled TransformMatrix already held.
    p.second.setMatrix(matrix);
    pairs.add(p);
  }

  public void reset() {
    clearPairs();
    resetClosest();
  }

  // Interpolates the z value at (x, y) on the plane of the triangle
  public final float interpolateDepth(float x, float y, XYZ vertex0, XYZ vertex1, XYZ vertex2) {
    float delta01x = vertex1.x - vertex0.x;
    float delta02x = vertex2.x - vertex0.x;
    float delta01y = vertex1.y - vertex0.y;
    float delta02y = vertex2.y - vertex0.y;

    float delta = delta01x * delta02y - delta02x * delta01y;
    float answer = vertex0.z;
    // A zero delta means the triangle collapses to a line in x and y, so no plane can be solved.
    // Depth is instead taken linearly along the first edge with a non-zero x or y extent:
    // v0=(0,0,1) and v1=(2,0,3) give 2 at x=1. If all three corners share one x,y, the result is
    // v0.z.
    if (delta == 0) {
      if (delta01x != 0) {
        return answer + (vertex1.z - vertex0.z) * (x - vertex0.x) / delta01x;
      }
      else if (delta02x != 0) {
        return answer + (vertex2.z - vertex0.z) * (x - vertex0.x) / delta02x;
      }
      else if (delta01y != 0) {
        return answer + (vertex1.z - vertex0.z) * (y - vertex0.y) / delta01y;
      }
      else if (delta02y != 0) {
        return answer + (vertex2.z - vertex0.z) * (y - vertex0.y) / delta02y;
      }
      else {
        return answer;
      }
    }

    // Solves the plane through v0 with normal d01×d02, whose z component is delta, for z at (x,
    // y). For example, corners (0,0,0), (1,0,1) and (0,1,0) give delta 1 and z = x.
    float delta01z = vertex1.z - vertex0.z;
    float delta02z = vertex2.z - vertex0.z;
    answer += (x * (delta02y * delta01z - delta01y * delta02z) + y * (delta01x * delta02z - delta02x * delta01z) + vertex0.x * (delta01y * delta02z - delta02y * delta01z) + vertex0.y
        * (delta02x * delta01z - delta01x * delta02z)) / delta;
    return answer;
  }

  public final void clearPairs() {
    if (pairs.isEmpty()) return;
    for (int i = 0; i < pairs.size(); i++) {
      Pair<Mesh, TransformMatrix> p = pairs.get(i);
      if (null != p) {
        p.first = null;
        // The mesh reference is cleared first so the pooled pair does not keep the mesh alive.
        pairPool.free(p);
      }
    }
    pairs.clear();
  }

  public class TransformMatrix {

    /**
     * A column-major OpenGL 4x4 matrix that stays all zeros until the first valid setMatrix.
     */
    public final float[] matrix = new float[Parameters.OPEN_GL_MATRIX_ELEMENTS_COUNT];

    public void setMatrix(float[] matrix) {
      if (null != matrix && matrix.length == Parameters.OPEN_GL_MATRIX_ELEMENTS_COUNT) {
        System.arraycopy(matrix, 0, this.matrix, 0, Parameters.OPEN_GL_MATRIX_ELEMENTS_COUNT);
      }
    }

    public float[] getMatrix() {
      // Returns the internal array itself, so any writes by the caller change the stored matrix.
      return matrix;
    }
  }
}
