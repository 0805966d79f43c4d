/*
 * Mutable 3D float vector with the same chaining style as Vector2D: set, add, sub, mul, normalize
 * and rotate change this instance and return it. rotate() builds a 4x4 matrix with
 * android.opengl.Matrix and applies it to the point in homogeneous form. It uses three scratch
 * arrays that each instance allocates on its first rotate and reuses afterwards.
 */
package com.evnoza.arnold.framework.math;

import android.opengl.Matrix;

public class Vector3D {

	public float x;
	public float y;
	public float z;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public Vector3D setX(float x) {
		this.x = x;
		return this;
	}

	public Vector3D setY(float y) {
		this.y = y;
		return this;
	}
	
	public Vector3D setZ(float z) {
		this.z = z;
		return this;
	}

	public Vector3D() {
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
	}

	public Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3D(Vector3D other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public Vector3D set(float x2, float y2, float z2) {
		x = x2;
		y = y2;
		z = z2;
		return this;
	}

	public Vector3D set(Vector3D other) {
		x = other.x;
		y = other.y;
		z = other.z;
		return this;
	}

	public Vector3D copy() {
		return new Vector3D(x, y, z);
	}

	public Vector3D add(float x2, float y2, float z2) {
		x += x2;
		y += y2;
		z += z2;
		return this;
	}

	public Vector3D add(Vector3D other) {
		x += other.x;
		y += other.y;
		z += other.z;
		return this;
	}

	public Vector3D sub(float x2, float y2, float z2) {
		x -= x2;
		y -= y2;
		z -= z2;
		return this;
	}

	public Vector3D sub(Vector3D other) {
		x -= other.x;
		y -= other.y;
		z -= other.z;
		return this;
	}

	public Vector3D mul(float k) {
		x *= k;
		y *= k;
		z *= k;
		return this;
	}

	public float innerProduct(Vector3D other) {
		return x * other.x + y * other.y + z * other.z;
	}

	public float innerProduct(float x2, float y2, float z2) {
		return x * x2 + y * y2 + z * z2;
	}

	public float lengthSquared() {
		return x * x + y * y + z * z;
	}

	public float length() {
		return magnitude();
	}

	public final float magnitude() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public float distanceSquared(float x2, float y2, float z2) {
		return (x - x2) * (x - x2) + (y - y2) * (y - y2) + (z - z2) * (z - z2);
	}

	public float distance(float x2, float y2, float z2) {
		return (float) Math.sqrt(distanceSquared(x2, y2, z2));
	}

	public float distanceSquared(Vector3D other) {
		return distanceSquared(other.x, other.y, other.z);
	}

	public float distance(Vector3D other) {
		return distance(other.x, other.y, other.z);
	}

	/**
	 * Zero length leaves the vector unchanged instead of producing NaN.
	 */
	public Vector3D normalize() {
		float length = magnitude();
		if (length != 0) {
			x /= length;
			y /= length;
			z /= length;
		}
		return this;
	}

	public Vector3D rotate(float angle, float axisX, float axisY, float axisZ) {
		// angle in degrees
		if (!hasRotationBuffers()) {
			allocateRotationBuffers();
		}
		homogeneousInput[0] = x;
		homogeneousInput[1] = y;
		homogeneousInput[2] = z;
		// w = 1 treats the vector as a point. A pure rotation matrix has no translation, so the
		// result is the same as rotating the direction.
		homogeneousInput[3] = 1.0f;
		// The matrix is reset to identity on each call, because rotateM multiplies into whatever
		// the array already holds.
		Matrix.setIdentityM(rotationMatrix, 0);
		Matrix.rotateM(rotationMatrix, 0, angle, axisX, axisY, axisZ);
		// The output goes to a separate array because multiplyMV does not allow the result to
		// overlap its inputs.
		Matrix.multiplyMV(homogeneousOutput, 0, rotationMatrix, 0, homogeneousInput, 0);
		x = homogeneousOutput[0];
		y = homogeneousOutput[1];
		z = homogeneousOutput[2];
		return this;
	}
	
	public final void allocateRotationBuffers() {
		homogeneousInput = new float[4];
		homogeneousOutput = new float[4];
		rotationMatrix = new float[16];
	}
	
	public final boolean hasRotationBuffers() {
		// Any one missing array counts as unallocated, so rotate reallocates all three.
		if (homogeneousInput == null || homogeneousOutput == null || rotationMatrix == null) {
			return false;
		} else {
			return true;
		}
	}
	
	public float[] homogeneousInput = null;
	public float[] homogeneousOutput = null;
	public float[] rotationMatrix = null;
}
