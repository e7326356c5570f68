/*
 * Lets a generated object be attached to a buffer and a record offset within it.
 */
package se.ixvotia.lysator.dahlberg.storedobject;

import java.nio.ByteBuffer;

interface StoredObject {

	void setStorage(ByteBuffer storage);

	void setBaseOffset(int baseOffset);
}
