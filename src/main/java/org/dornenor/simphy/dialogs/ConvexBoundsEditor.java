package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.resources.Messages;

/**
 * Edits convex bounds as text. A polygon is one "x, y" vertex per line, counter-clockwise; a
 * circle is one "x, y, radius" line; any other shape is its centre, one "x, y" line, and the
 * shape is moved there.
 */
public final class ConvexBoundsEditor {

	private ConvexBoundsEditor() {
	}

	/**
	 * Shows the editor until the text gives valid bounds or the user cancels.
	 *
	 * @param parent the component the dialog is shown over; may be null
	 * @param bounds the bounds to start from; only a shape other than a polygon or a circle is
	 *            changed, moved in place on OK
	 * @return new bounds, or null when cancelled
	 */
	public static ConvexBounds showDialog(Component parent, ConvexBounds bounds) {
		Convex convex = bounds.getBounds();
		JTextArea area = new JTextArea(toText(convex), 8, 24);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(convex instanceof Polygon ? "x, y" : convex instanceof Circle ? "x, y, r" : "x, y"),
				BorderLayout.PAGE_START);
		panel.add(new JScrollPane(area), BorderLayout.CENTER);
		String title = Messages.lookup("dialog.bounds.tab.bounds");
		while (true) {
			int option = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			if (option != JOptionPane.OK_OPTION) {
				return null;
			}
			try {
				return fromText(area.getText(), convex);
			} catch (IllegalArgumentException e) {
				JOptionPane.showMessageDialog(parent, e.getMessage(), Messages.lookup("panel.invalid.title"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	static String toText(Convex convex) {
		StringBuilder text = new StringBuilder();
		if (convex instanceof Polygon) {
			for (Vector2 v : ((Polygon) convex).getVertices()) {
				text.append(v.x).append(", ").append(v.y).append('\n');
			}
		} else {
			Vector2 c = convex.getCenter();
			text.append(c.x).append(", ").append(c.y);
			if (convex instanceof Circle) {
				text.append(", ").append(convex.getRadius());
			}
		}
		return text.toString();
	}

	/**
	 * Builds bounds of the same kind as the given shape from the text.
	 *
	 * @throws IllegalArgumentException when the text does not describe such a shape
	 */
	static ConvexBounds fromText(String text, Convex like) {
		String[] lines = text.trim().split("\\s*\\n\\s*");
		if (like instanceof Polygon) {
			Vector2[] vertices = new Vector2[lines.length];
			for (int i = 0; i < lines.length; i++) {
				double[] xy = numbers(lines[i], 2);
				vertices[i] = new Vector2(xy[0], xy[1]);
			}
			// Polygon rejects fewer than three, non-convex or clockwise vertices.
			return new ConvexBounds(new Polygon(vertices));
		}
		if (lines.length != 1) {
			throw new IllegalArgumentException(text);
		}
		if (like instanceof Circle) {
			double[] xyr = numbers(lines[0], 3);
			Circle circle = new Circle(xyr[2]);
			circle.translate(xyr[0], xyr[1]);
			return new ConvexBounds(circle);
		}
		double[] xy = numbers(lines[0], 2);
		like.translate(new Vector2(xy[0], xy[1]).subtract(like.getCenter()));
		return new ConvexBounds(like);
	}

	private static double[] numbers(String line, int count) {
		String[] parts = line.split("\\s*,\\s*");
		if (parts.length != count) {
			throw new IllegalArgumentException(line);
		}
		double[] values = new double[count];
		for (int i = 0; i < count; i++) {
			values[i] = Double.parseDouble(parts[i].trim());
		}
		return values;
	}
}
