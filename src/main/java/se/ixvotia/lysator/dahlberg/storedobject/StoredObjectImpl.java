package se.ixvotia.lysator.dahlberg.storedobject;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

class StoredObjectImpl implements StoredObject {
	/**
	 * Taken by reflection from a JDK-internal field. The static initializer fails with
	 * RuntimeException if that field or Buffer.address is not present.
	 */
	private static Unsafe fastStorage;

	private static Field address;

	private ByteBuffer storage;
	private int baseOffset;
	private long baseAddress;

	static {
		try {
			Class objectStreamClass = Class
					.forName("java.io.ObjectStreamClass$FieldReflector");
			Field unsafeField = objectStreamClass.getDeclaredField("unsafe");
			unsafeField.setAccessible(true);
			fastStorage = (Unsafe) unsafeField.get(null);

			// The direct buffer's native address. Accessors write there directly, ignoring the
			// buffer's position, limit, byte order and bounds.
			address = Buffer.class.getDeclaredField("address");
			address.setAccessible(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public StoredObjectImpl() {
	}

	@Override
	public final void setStorage(ByteBuffer storage) {
		this.storage = storage;
		try {
			baseAddress = address.getLong(storage);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void setBaseOffset(int baseOffset) {
		this.baseOffset = baseOffset;
	}

	// Accessors called by the generated read/write methods.

	final void putFloat(int offset, float f) {
		// Address is buffer start + element offset + field offset; e.g. element 2, stride 12,
		// field at 4 gives start + 28.
		fastStorage.putFloat(baseAddress + baseOffset + offset, f);
	}

	final float getFloat(int offset) {
		return fastStorage.getFloat(baseAddress + baseOffset + offset);
	}

	static Class classLiteral;
}
