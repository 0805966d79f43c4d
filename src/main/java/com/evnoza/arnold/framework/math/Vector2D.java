/*
 * Mutable 2D float vector. The set and arithmetic methods change this instance and return it so
 * calls can chain, while copy() and the copy constructor make a separate vector. The length,
 * distance and inner-product methods only read.
 */
package com.evnoza.arnold.framework.math;

public class Vector2D {

	public float x;
	public float y;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Vector2D setX(float x) {
		this.x = x;
		return this;
	}

	public Vector2D setY(float y) {
		this.y = y;
		return this;
	}

	public Vector2D() {
		x = 0.0f;
		y = 0.0f;
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2D(Vector2D other) {
		x = other.x;
		y = other.y;
	}

	public Vector2D set(float x2, float y2) {
		x = x2;
		y = y2;
		return this;
	}

	public Vector2D set(Vector2D other) {
		x = other.x;
		y = other.y;
		return this;
	}

	public Vector2D copy() {
		return new Vector2D(x, y);
	}

	public Vector2D add(float x2, float y2) {
		x += x2;
		y += y2;
		return this;
	}

	public Vector2D add(Vector2D other) {
		x += other.x;
		y += other.y;
		return this;
	}

	public Vector2D sub(float x2, float y2) {
		x -= x2;
		y -= y2;
		return this;
	}

	public Vector2D sub(Vector2D other) {
		x -= other.x;
		y -= other.y;
		return this;
	}

	public Vector2D mul(float k) {
		x *= k;
		y *= k;
		return this;
	}

	public float innerProduct(Vector2D other) {
		return x * other.x + y * other.y;
	}

	public float innerProduct(float x2, float y2) {
		return x * x2 + y * y2;
	}

	public float lengthSquared() {
		return x * x + y * y;
	}

	public float length() {
		return magnitude();
	}

	public final float magnitude() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public float distanceSquared(float x2, float y2) {
		return (x - x2) * (x - x2) + (y - y2) * (y - y2);
	}

	public float distance(float x2, float y2) {
		return (float) Math.sqrt(distanceSquared(x2, y2));
	}

	public float distanceSquared(Vector2D other) {
		return distanceSquared(other.x, other.y);
	}

	public float distance(Vector2D other) {
		return distance(other.x, other.y);
	}

	/**
	 * A zero vector is left as (0, 0) instead of dividing by zero.
	 */
	public Vector2D normalize() {
		float length = magnitude();
		if (length != 0) {
			x /= length;
			y /= length;
		}
		return this;
	}

	// angle in degrees, in the range [0, 360)
	public float angle() {
		// atan2 gives radians in (-180°, 180°]. The factor converts that to degrees, and negatives
		// are shifted up; e.g. (0, -1) gives -90, then 270.
		float angle = (float) Math.atan2(y, x) * 57.295776f;
		if (angle < 0.0f) {
			angle += 360.0f;
		}
		return angle;
	}

	// angle in degrees
	public Vector2D rotate(float angle) {
		// Converts degrees to radians and applies the counterclockwise rotation matrix; e.g. (1,
		// 0) rotated by 90 gives about (0, 1), with float rounding leaving a tiny x.
		double a = angle * 0.017453294f;
		float cosA = (float) Math.cos(a);
		float sinA = (float) Math.sin(a);
		// x2 is held in a temporary so that y2 is computed from the original x.
		float x2 = x * cosA - y * sinA;
		float y2 = x * sinA + y * cosA;
		x = x2;
		y = y2;
		return this;
	}

}
