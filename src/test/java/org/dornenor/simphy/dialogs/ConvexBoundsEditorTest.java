/*
 * Checks the round trip between bounds and editable text. Polygons are written one "x, y" vertex
 * per line and circles as "x, y, radius". The shape passed in decides which kind the text is
 * parsed as, and text that cannot form that kind is refused with IllegalArgumentException.
 */
package org.dornenor.simphy.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.junit.jupiter.api.Test;

class ConvexBoundsEditorTest {

	@Test
	void editedTextGivesBoundsOfTheSameKind() {
		Polygon square = Geometry.createSquare(2);
		// A square of side 2 has vertices at ±1, so replacing "-1.0, -1.0" moves one vertex to x =
		// -3. The test expects that vertex to come back first.
		ConvexBounds moved = ConvexBoundsEditor.fromText(
				ConvexBoundsEditor.toText(square).replace("-1.0, -1.0", "-3.0, -1.0"), square);
		Polygon polygon = assertInstanceOf(Polygon.class, moved.getBounds());
		assertEquals(4, polygon.getVertices().length);
		assertEquals(-3.0, polygon.getVertices()[0].x);

		// The circle is read from one line of centre and radius; the surrounding spaces are
		// ignored, and the centre becomes the translation (1, 2).
		ConvexBounds circle = ConvexBoundsEditor.fromText(" 1, 2, 0.5 ", new Circle(3));
		assertEquals(0.5, assertInstanceOf(Circle.class, circle.getBounds()).getRadius());
		assertEquals(new Vector2(1, 2), circle.getTranslation());
	}

	@Test
	void textThatIsNoSuchShapeIsRejected() {
		Polygon square = Geometry.createSquare(2);
		// clockwise, too few vertices, a missing coordinate, and a second line for a circle
		assertThrows(IllegalArgumentException.class,
				() -> ConvexBoundsEditor.fromText("0, 0\n0, 1\n1, 1\n1, 0", square));
		// Two vertices cannot make a polygon.
		assertThrows(IllegalArgumentException.class, () -> ConvexBoundsEditor.fromText("0, 0\n1, 0", square));
		assertThrows(IllegalArgumentException.class, () -> ConvexBoundsEditor.fromText("0, 0\n1\n1, 1", square));
		assertThrows(IllegalArgumentException.class, () -> ConvexBoundsEditor.fromText("0, 0, 1\n2, 2, 1", new Circle(1)));
	}
}
