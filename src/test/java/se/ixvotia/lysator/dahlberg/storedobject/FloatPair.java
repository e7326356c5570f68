package se.ixvotia.lysator.dahlberg.storedobject;

/** Bound by name in StoredObjectFactoryTest: two floats, stride 8. */
public class FloatPair {
	private float a;
	private float b;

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
