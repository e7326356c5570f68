/*
 * Gives the generated subclasses typed get/put accessors that read and write the native memory of
 * a direct ByteBuffer through sun.misc.Unsafe. setStorage records the buffer's start address and
 * setBaseOffset selects a record. Each accessor then adds a field offset, so one instance can be
 * moved across records without allocating.
 */
package se.ixvotia.lysator.dahlberg.storedobject;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

public class StoredObjectImpl implements StoredObject {
	/**
	 * Taken by reflection from Unsafe's own static field theUnsafe. The static initializer fails
	 * with RuntimeException if that field or Buffer.address is not present.
	 */
	private static Unsafe fastStorage;

	/**
	 * Buffer's private address field, which holds the start of a direct buffer's native memory.
	 */
	private static Field address;

	/**
	 * Holding the buffer keeps it, and so the memory at baseAddress, reachable while this object
	 * is in use.
	 */
	private ByteBuffer storage;
	/**
	 * Byte offset of the current record, set by StoredObjectList on each get.
	 */
	private int baseOffset;
	private long baseAddress;

	static {
		try {
			Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			fastStorage = (Unsafe) unsafeField.get(null);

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

	public final void putFloat(int offset, float f) {
		// Address is start + record + field; e.g. record 2 at stride 12 with field offset 4 gives
		// start + 28. Unsafe uses native byte order, and baseOffset + offset must stay inside the
		// buffer's capacity because the sum is used as is.
		fastStorage.putFloat(baseAddress + baseOffset + offset, f);
	}

	public final float getFloat(int offset) {
		return fastStorage.getFloat(baseAddress + baseOffset + offset);
	}

	public final void putLong(int offset, long l) {
		fastStorage.putLong(baseAddress + baseOffset + offset, l);
	}

	public final long getLong(int offset) {
		return fastStorage.getLong(baseAddress + baseOffset + offset);
	}

	public final void putDouble(int offset, double d) {
		fastStorage.putDouble(baseAddress + baseOffset + offset, d);
	}

	public final double getDouble(int offset) {
		return fastStorage.getDouble(baseAddress + baseOffset + offset);
	}

	public final void putInt(int offset, int i) {
		fastStorage.putInt(baseAddress + baseOffset + offset, i);
	}

	public final int getInt(int offset) {
		return fastStorage.getInt(baseAddress + baseOffset + offset);
	}

	public final void putShort(int offset, short s) {
		fastStorage.putShort(baseAddress + baseOffset + offset, s);
	}

	public final short getShort(int offset) {
		return fastStorage.getShort(baseAddress + baseOffset + offset);
	}

	public final void putChar(int offset, char c) {
		fastStorage.putChar(baseAddress + baseOffset + offset, c);
	}

	public final char getChar(int offset) {
		return fastStorage.getChar(baseAddress + baseOffset + offset);
	}

	public final void putByte(int offset, byte b) {
		fastStorage.putByte(baseAddress + baseOffset + offset, b);
	}

	public final byte getByte(int offset) {
		return fastStorage.getByte(baseAddress + baseOffset + offset);
	}

	// Unsafe has no address-only boolean accessor; a null object makes the address absolute.
	public final void putBoolean(int offset, boolean z) {
		fastStorage.putBoolean(null, baseAddress + baseOffset + offset, z);
	}

	public final boolean getBoolean(int offset) {
		return fastStorage.getBoolean(null, baseAddress + baseOffset + offset);
	}
}
