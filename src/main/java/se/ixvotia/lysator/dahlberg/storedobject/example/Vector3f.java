package se.ixvotia.lysator.dahlberg.storedobject.example;

/**
 * A 3-float vector for VectorExample, bound to a buffer by StoredObjectFactory: 12 bytes a
 * vector, x at 0, y at 4 and z at 8. No constructor and no field initializers, since only
 * ordinary methods are rewritten.
 */
public class Vector3f {
	private float x;
	private float y;
	private float z;

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float abs() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public void normalize() {
		float abs = abs();
		x = x / abs;
		y = y / abs;
		z = z / abs;
	}
}
