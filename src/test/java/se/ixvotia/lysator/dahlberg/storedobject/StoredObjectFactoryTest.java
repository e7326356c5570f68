/*
 * Binds the test data classes to direct buffers through StoredObjectFactory.bindBuffer, then
 * writes through the objects and reads the buffers, or the reverse, to check each field's byte
 * offset. The FloatPair list is bound once before all tests and shared by the float, range and
 * initializer checks, while the other tests bind buffers of their own. A list holds capacity
 * divided by stride elements, and element i starts at i times the stride.
 */
package se.ixvotia.lysator.dahlberg.storedobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javassist.NotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data classes are bound by name only: a class literal or new would load them first. */
public class StoredObjectFactoryTest {
	private static final String PACKAGE = "se.ixvotia.lysator.dahlberg.storedobject.";

	// Five 8-byte FloatPairs and three trailing bytes.
	private static ByteBuffer pairBuffer = direct(43);
	/**
	 * Filled once by bindPairs: 43 / 8 gives 5 elements, and bytes 40 to 42 belong to none of
	 * them.
	 */
	private static List<FloatPair> pairs;

	/**
	 * Direct buffers start zero-filled, so a field nobody wrote reads as 0.
	 */
	private static ByteBuffer direct(int capacity) {
		return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
	}

	@BeforeClass
	public static void bindPairs() {
		pairs = StoredObjectFactory.bindBuffer(PACKAGE + "FloatPair", pairBuffer);
	}

	@Test
	public void floatFieldsLiveInTheBuffer() {
		assertEquals(5, pairs.size());
		// Element 3 starts at 3 * 8 = 24, so a is at 24 and b is at 28.
		pairs.get(3).set(1.5f, -2f);
		assertEquals(1.5f, pairBuffer.getFloat(24), 0f);
		assertEquals(-2f, pairBuffer.getFloat(28), 0f);

		// Writes made straight to the buffer show through the object; element 2 spans bytes 16 to
		// 23.
		pairBuffer.putFloat(16, 7f).putFloat(20, 8f);
		FloatPair pair = pairs.get(2);
		assertEquals(7f, pair.a(), 0f);
		assertEquals(8f, pair.b(), 0f);

		pairs.get(4).set(Float.NaN, Float.NaN);
		// Element 4 ends at byte 39, so the trailing bytes stay zero.
		assertEquals(0, pairBuffer.get(40) | pairBuffer.get(41) | pairBuffer.get(42));
		// get returned one instance for both index 2 and index 0, so a reference that is kept does
		// not stay tied to one element.
		assertSame(pair, pairs.get(0));
		// The initializer set the instance's own b, not element 1's.
		assertEquals(0f, pairs.get(1).b(), 0f);
	}

	@Test
	public void bindingAgainUsesTheNewBuffer() {
		ByteBuffer buffer = direct(16);
		// 16 / 8 gives 2 elements; element 1's b is at 8 + 4 = 12, while offset 12 of the shared
		// pairBuffer stays untouched.
		List<FloatPair> again = StoredObjectFactory.bindBuffer(PACKAGE + "FloatPair", buffer);
		assertEquals(2, again.size());
		again.get(1).set(3f, 4f);
		assertEquals(4f, buffer.getFloat(12), 0f);
		assertEquals(0f, pairBuffer.getFloat(12), 0f);
	}

	@Test
	public void getOutOfRangeThrows() {
		IndexOutOfBoundsException below = assertThrows(IndexOutOfBoundsException.class,
				() -> pairs.get(-1));
		// The bounds in the message are inclusive, 0 to size - 1.
		assertEquals("Index -1 is out of bounds. [0,4]", below.getMessage());
		IndexOutOfBoundsException above = assertThrows(IndexOutOfBoundsException.class,
				() -> pairs.get(5));
		assertEquals("Index 5 is out of bounds. [0,4]", above.getMessage());
	}

	@Test
	public void unknownClassThrows() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> StoredObjectFactory.bindBuffer(PACKAGE + "Missing", direct(8)));
		// A class that can't be found comes out as a RuntimeException wrapping the javassist
		// lookup failure.
		assertTrue(e.getCause() instanceof NotFoundException);
	}

	@Test
	public void everyPrimitiveTypeLivesInTheBuffer() {
		// The stride of 30 is 8+8+4+4+2+2+1+1 with no padding, so 90 bytes hold 3 elements.
		ByteBuffer buffer = direct(90);
		List<Primitives> list = StoredObjectFactory.bindBuffer(PACKAGE + "Primitives", buffer);
		assertEquals(3, list.size());
		list.get(2).set(-3L, 2.5, 7, 1.25f, (short) -9, 'q', (byte) 5, true);
		assertArrayEquals(new Object[] { -3L, 2.5, 7, 1.25f, (short) -9, 'q', (byte) 5, true },
				list.get(2).values());

		// Offsets in declaration order from element 2's base, 2 * 30.
		assertEquals(-3L, buffer.getLong(60));
		assertEquals(2.5, buffer.getDouble(68), 0);
		assertEquals(7, buffer.getInt(76));
		assertEquals(1.25f, buffer.getFloat(80), 0f);
		assertEquals(-9, buffer.getShort(84));
		assertEquals('q', buffer.getChar(86));
		assertEquals(5, buffer.get(88));
		// The boolean takes one byte, 1 for true.
		assertEquals(1, buffer.get(89));
	}
}
