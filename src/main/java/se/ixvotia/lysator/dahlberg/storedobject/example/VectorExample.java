/*
 * Times the same vector workload twice over equally sized direct buffers: once with hand-written
 * relative ByteBuffer reads and writes, and once through a list bound to Vector3f by
 * StoredObjectFactory. Both sides draw from random generators with the same seed, so each pass
 * should print matching sums. Each of the ITER rounds fills the buffer, sums lengths, normalises
 * and sums again. At the end both buffers are read with plain ByteBuffer code to compare their
 * contents.
 */
package se.ixvotia.lysator.dahlberg.storedobject.example;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Random;

import se.ixvotia.lysator.dahlberg.storedobject.StoredObjectFactory;

public class VectorExample {
	private static final int SIZE = 100000;
	private static final int ITER = 10;

	public static void main(String[] args) {
		// The optional single argument is parsed as an int seed; otherwise the seed is 17.
		long seed = args.length == 1 ? Integer.parseInt(args[0]) : 17;
		Random normalRandom = new Random(seed);
		Random storedRandom = new Random(seed);

		// Twelve bytes per vector hold three floats; native order makes ByteBuffer reads agree
		// with the native-order Unsafe accessors.
		ByteBuffer normalStorage = ByteBuffer
				.allocateDirect(SIZE * 12)
				.order(ByteOrder.nativeOrder());
		ByteBuffer storedStorage = ByteBuffer
				.allocateDirect(SIZE * 12)
				.order(ByteOrder.nativeOrder());

		String className = "se.ixvotia.lysator.dahlberg.storedobject.example.Vector3f";
		List<Vector3f> vectors = StoredObjectFactory.bindBuffer(className,
				storedStorage);

		for (int i = 0; i < ITER; i++) {
			long start = System.nanoTime();
			storeWithoutStoredObject(normalRandom, normalStorage);
			double sum = sumAbsWithoutStoredObject(normalStorage);
			long end = System.nanoTime();
			// Elapsed milliseconds of the pass.
			long time = (end - start) / 1000000;
			System.out.println("Normal sum one: " + sum);
			System.out.println("Normal storage: " + time + "ms");

			start = System.nanoTime();
			storeWithStoredObject(storedRandom, vectors);
			sum = sumAbsWithStoredObject(vectors);
			end = System.nanoTime();
			time = (end - start) / 1000000;
			System.out.println("Stored sum one: " + sum);
			System.out.println("Stored storage: " + time + "ms");

			System.out.println();
			start = System.nanoTime();
			normalizeWithoutStoredObject(normalStorage);
			sum = sumAbsWithoutStoredObject(normalStorage);
			end = System.nanoTime();
			time = (end - start) / 1000000;
			System.out.println("Normal sum two: " + sum);
			System.out.println("Normal storage: " + time + "ms");

			start = System.nanoTime();
			normalizeWithStoredObject(vectors);
			sum = sumAbsWithStoredObject(vectors);
			end = System.nanoTime();
			time = (end - start) / 1000000;
			System.out.println("Stored sum two: " + sum);
			System.out.println("Stored storage: " + time + "ms");

			System.out.println("===");
		}

		System.out.println("Testing \"interop\": ");
		// Sets the relative read range to the whole buffer, which the list's address-based writes
		// never move.
		storedStorage.position(0).limit(storedStorage.capacity());
		double storedSum = sumAbsWithoutStoredObject(storedStorage);
		double normalSum = sumAbsWithoutStoredObject(normalStorage);
		System.out.println("Normal: " + normalSum);
		System.out.println("Stored: " + storedSum);
	}

	private static void storeWithoutStoredObject(Random random,
			ByteBuffer buffer) {
		for (int i = 0; i < SIZE; i++) {
			float x = random.nextFloat() * 5;
			float y = random.nextFloat() * 5;
			float z = random.nextFloat() * 5;
			buffer.putFloat(x);
			buffer.putFloat(y);
			buffer.putFloat(z);
		}
		// After SIZE vectors the position is the full 12 * SIZE bytes, so flip leaves the limit at
		// capacity and rewinds to 0 for the next pass.
		buffer.flip();
	}

	private static void normalizeWithoutStoredObject(ByteBuffer buffer) {
		for (int i = 0; i < SIZE; i++) {
			float x = buffer.getFloat();
			float y = buffer.getFloat();
			float z = buffer.getFloat();
			float abs = (float) Math.sqrt(x * x + y * y + z * z);
			// Steps back over the three floats just read so the normalised values overwrite them
			// in place.
			int position = buffer.position() - 12;
			buffer.position(position);
			buffer.putFloat(x / abs);
			buffer.putFloat(y / abs);
			buffer.putFloat(z / abs);
		}
		buffer.flip();

	}

	private static double sumAbsWithoutStoredObject(ByteBuffer buffer) {
		double total = 0;
		for (int i = 0; i < SIZE; i++) {
			float x = buffer.getFloat();
			float y = buffer.getFloat();
			float z = buffer.getFloat();
			// Adds each vector's length; after normalising each length is about 1, so the total is
			// near SIZE.
			float sum = (float) Math.sqrt(x * x + y * y + z * z);
			total += sum;
		}
		buffer.flip();
		return total;
	}

	private static void storeWithStoredObject(Random random, List<Vector3f> vectors) {
		for (int i = 0; i < SIZE; i++) {
			float x = random.nextFloat() * 5;
			float y = random.nextFloat() * 5;
			float z = random.nextFloat() * 5;
			// get(i) returns the list's shared object repointed at record i, so the call acts on
			// that record in the buffer.
			vectors.get(i).set(x, y, z);
		}
	}

	private static void normalizeWithStoredObject(List<Vector3f> vectors) {
		for (int i = 0; i < SIZE; i++) {
			vectors.get(i).normalize();
		}
	}

	private static double sumAbsWithStoredObject(List<Vector3f> vectors) {
		double total = 0;
		for (int i = 0; i < SIZE; i++) {
			total += vectors.get(i).abs();
		}
		return total;
	}
}
