/*
 * Fixed-size list view over a buffer of records, backed by a single object of the generated class.
 */
package se.ixvotia.lysator.dahlberg.storedobject;

import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.AbstractList;

class StoredObjectList<E> extends AbstractList<E> {
	private ByteBuffer storage;

	private Class<E> instrumentedClass;
 
	/**
	 * One shared instance: each get repoints it to the requested record and returns it, so a
	 * reference kept from an earlier get then sees the newer record.
	 */
	private E instance;

	private int size;

	private int instrumentedClassSize;

	StoredObjectList(int size, int instrumentedClassSize,
			ByteBuffer storage, Class<E> instrumentedClass) {
		this.size = size;
		this.instrumentedClassSize = instrumentedClassSize;
		this.storage = storage;
		this.instrumentedClass = instrumentedClass;
	}

	@Override
	public E get(int index) {
		if (index < 0 || index >= size) {
			String message = MessageFormat.format(
					"Index {0} is out of bounds. [0,{1}]", index, size - 1);
			throw new IndexOutOfBoundsException(message); 
		}
		// Created on the first get through the no-argument constructor and attached to the buffer
		// only once.
		if (instance == null) {
			try {
				instance = instrumentedClass.newInstance();
				StoredObject inst = (StoredObject) instance;
				inst.setStorage(storage);
			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		StoredObject inst = (StoredObject) instance;
		// Index 3 with stride 12 selects bytes 36 to 47.
		inst.setBaseOffset(index * instrumentedClassSize);

		return instance;
	}

	@Override
	public int size() {
		return size;
	}
}
