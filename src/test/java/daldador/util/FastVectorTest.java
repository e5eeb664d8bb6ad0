/*
 * Checks that a FastVector subList is a live view: set, remove and clear on the view of indices 1
 * to 3 change the backing vector, leaving "a" and "e".
 */
package daldador.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class FastVectorTest
{
	@Test
	void changesThroughASubListReachTheVector()
	{
		FastVector<String> vector = new FastVector<String>();
		vector.addAll(List.of("a", "b", "c", "d", "e"));
		List<String> middle = vector.subList(1, 4);
		middle.set(0, "B");
		middle.remove("c");
		assertEquals(List.of("B", "d"), middle);
		middle.clear();
		assertEquals(List.of("a", "e"), vector);
	}
}
