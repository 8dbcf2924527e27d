/*
 * Tests that Instantiator finds a constructor by its parameter types and that
 * ConstructorHandle.newInstance calls it. Each failure reaches the caller as
 * InstantiationException: a constructor that does not exist, a constructor that throws, and an
 * argument of the wrong type.
 */
package org.dornenor.simphy.utilities.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

class InstantiatorTest {

	/**
	 * Its constructor throws on an empty name, which lets the tests trigger a failure inside the
	 * called constructor.
	 */
	public static class Named {
		final String name;

		public Named(String name) {
			if (name.isEmpty())
				throw new IllegalStateException("empty");
			this.name = name;
		}
	}

	@Test
	void createsAnInstanceThroughTheMatchingConstructor() throws Exception {
		Object o = Instantiator.forConstructor(Named.class, new Class<?>[] { String.class }).newInstance("ball");
		assertEquals("ball", ((Named) o).name);
	}

	@Test
	void failuresAreReportedAsInstantiationException() throws Exception {
		assertThrows(InstantiationException.class,
				() -> Instantiator.forConstructor(Named.class, new Class<?>[] { Integer.class }));

		ConstructorHandle handle = Instantiator.forConstructor(Named.class, new Class<?>[] { String.class });
		// The constructor's exception arrives wrapped, and its cause is the reflective
		// InvocationTargetException.
		InstantiationException thrown = assertThrows(InstantiationException.class, () -> handle.newInstance(""));
		assertTrue(thrown.getCause() instanceof InvocationTargetException);
		// Passing an Integer where a String is expected also fails as InstantiationException.
		assertThrows(InstantiationException.class, () -> handle.newInstance(42));
	}
}
