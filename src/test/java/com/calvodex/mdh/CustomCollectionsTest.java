/*
 * Shows that CustomList and CustomMap ignore every public mutator while their protected ones still
 * work. Small subclasses expose the protected methods. The list's iterator also ignores remove,
 * and the map keeps its insertion order.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import org.junit.jupiter.api.Test;

class CustomCollectionsTest {

	/**
	 * Subclasses that expose the protected mutators to the tests.
	 */
	static class Names extends CustomList<String> {
		Names(String... names) { insertAll(Arrays.asList(names)); }
	}

	static class Lookup<K, V> extends CustomMap<K, V> {
		void store(K key, V value) { add(key, value); }
		void drop(K key) { delete(key); }
	}

	@Test
	void listIgnoresPublicMutatorsButNotProtectedOnes() {
		Names names = new Names("x", "y");
		names.add("z");
		names.add(0, "z");
		names.addAll(Arrays.asList("z"));
		names.remove(0);
		names.remove("x");
		names.removeAll(Arrays.asList("x"));
		names.retainAll(Collections.emptyList());
		// set changes nothing and returns null instead of the old element.
		assertNull(names.set(0, "z"));
		names.clear();
		assertEquals(Arrays.asList("x", "y"), names);

		// The protected mutators do take effect: inserting "m" at 1 gives [x, m, y], and replace
		// returns the old "m".
		names.insert(1, "m");
		assertEquals("m", names.replace(1, "n"));
		assertTrue(names.erase("x"));
		assertTrue(names.keepAll(Arrays.asList("n")));
		assertEquals(Arrays.asList("n"), names);
		// erase with no arguments empties the list.
		names.erase();
		assertTrue(names.isEmpty());
	}

	@Test
	void iteratorRemoveIsIgnoredAndTheIterationGoesOn() {
		Names names = new Names("x", "y");
		Iterator<String> it = names.iterator();
		assertEquals("x", it.next());
		// The ignored remove neither changes the list nor stops the iteration.
		it.remove();
		assertEquals("y", it.next());
		assertEquals(Arrays.asList("x", "y"), names);
	}

	@Test
	void mapIgnoresPublicMutatorsButNotProtectedOnes() {
		Lookup<String, Long> map = new Lookup<>();
		map.store("a", 1L);
		map.store("b", 2L);
		assertNull(map.put("c", 3L));
		map.putAll(Collections.singletonMap("d", 4L));
		// put and remove return null, since they change nothing.
		assertNull(map.remove("a"));
		map.clear();
		// Keys come back in insertion order, and only the two stored through the protected add
		// remain.
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(map.keySet().toArray()));

		map.drop("a");
		assertEquals(Collections.singletonMap("b", 2L), map);
	}
}
