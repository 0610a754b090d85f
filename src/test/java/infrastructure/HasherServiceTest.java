/*
 * Unit tests of the MD5 ring: upper bounds of equal ranges, a server's own range (lower bound
 * excluded, upper included) and the key-to-server lookup. The constants are the halfway bound, the
 * value just above it, and the top and bottom of the 128-bit space.
 */
package infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class HasherServiceTest {
	private static final String HALF = "7fffffffffffffffffffffffffffffff";
	private static final String ABOVE_HALF = "80000000000000000000000000000000";
	private static final String ALL = "ffffffffffffffffffffffffffffffff";
	private static final String ZERO = "00000000000000000000000000000000";

	@Test
	public void testHashAndUpperBounds() throws Exception {
		HasherService hasher = new HasherService();
		assertEquals("0cc175b9c0f1b6a831c399e269772661", hasher.getHash("a"));
		assertEquals(Arrays.asList(ALL), hasher.getUpperBoundHashRangeSorted(1));
		assertEquals(Arrays.asList(HALF, ALL), hasher.getUpperBoundHashRangeSorted(2));
		// Each bound is floor(i * 2^128 / 3) - 1. For i = 1, 2^128 / 3 floors to 32 fives, and
		// minus one ends in 4. For i = 2 it floors to 32 a's, ending in 9.
		assertEquals(Arrays.asList("55555555555555555555555555555554", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa9", ALL),
				hasher.getUpperBoundHashRangeSorted(3));
	}

	@Test
	public void testOwnRangeBoundaries() throws Exception {
		HasherService hasher = new HasherService();
		hasher.setMyServerInfo("h:1");
		// split drops trailing empty strings, so the final ";" adds no element. h:1 is first, so
		// it has no lower bound and ZERO is in range.
		hasher.getHashing(HALF + ";" + ALL + ";", "h:1;h:2;");
		assertEquals(HALF, hasher.getUpperHashBound());
		assertTrue(hasher.isHashInRange(ZERO));
		assertTrue(hasher.isHashInRange(HALF));
		assertFalse(hasher.isHashInRange(ABOVE_HALF));

		hasher.setMyServerInfo("h:2");
		hasher.getHashing(HALF + ";" + ALL + ";", "h:1;h:2;");
		assertFalse(hasher.isHashInRange(HALF));
		assertTrue(hasher.isHashInRange(ABOVE_HALF));
		assertTrue(hasher.isHashInRange(ALL));

		hasher.setMyServerInfo("h:3");
		hasher.getHashing(HALF + ";" + ALL + ";", "h:1;h:2;");
		// A server absent from the list gets no range, so no hash is in range.
		assertNull(hasher.getUpperHashBound());
		assertFalse(hasher.isHashInRange(ZERO));
	}

	@Test
	public void testServerInfoOfKey() throws Exception {
		HasherService hasher = new HasherService();
		Map<String, String> hashing = hasher.getHashing(HALF + ";" + ALL + ";", "h:1;h:2;");
		// "a" hashes to 0cc1..., "b" to 92eb...
		assertEquals("h:1", hasher.getServerInfo(hashing, "a"));
		assertEquals("h:2", hasher.getServerInfo(hashing, "b"));
	}
}
