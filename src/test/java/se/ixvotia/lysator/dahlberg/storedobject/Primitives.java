package se.ixvotia.lysator.dahlberg.storedobject;

/** Bound by name in StoredObjectFactoryTest: one field of each primitive type, stride 30. */
public class Primitives {
	private long l;
	private double d;
	private int i;
	private float f;
	private short s;
	private char c;
	private byte b;
	private boolean z;

	public void set(long l, double d, int i, float f, short s, char c, byte b, boolean z) {
		this.l = l;
		this.d = d;
		this.i = i;
		this.f = f;
		this.s = s;
		this.c = c;
		this.b = b;
		this.z = z;
	}

	public Object[] values() {
		return new Object[] { l, d, i, f, s, c, b, z };
	}
}
