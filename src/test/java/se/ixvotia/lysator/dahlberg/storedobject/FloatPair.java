package se.ixvotia.lysator.dahlberg.storedobject;

/**
 * Bound by name in StoredObjectFactoryTest: two floats, stride 8. The constant and b's
 * initializer stay out of the buffer.
 */
public class FloatPair {
	private static final float UNSET = -1;
	private float a;
	private float b = UNSET;

	public void set(float a, float b) {
		this.a = a;
		this.b = b;
	}

	public float a() {
		return a;
	}

	public float b() {
		return b;
	}
}
