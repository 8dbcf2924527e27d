package org.dornenor.simphy.renderer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * Draws a body's fixtures with Java2D, for previews outside the GL canvas.
 */
public class ShapeRenderer {

	/** Directions sampled to outline curved convex shapes. */
	private static final int OUTLINE_SAMPLES = 72;

	/**
	 * Draws the body in its local frame, centred on its local center of mass, scale pixels per
	 * world unit. The stroke width and dash lengths are in pixels; dash may be null for a solid
	 * line. fill and outline use the body's fill and outline colors; centerMark draws a small
	 * cross at the center.
	 */
	public static void drawBody(Graphics2D g, SimphyBody body, float strokeWidth, float[] dash, double scale,
			boolean fill, boolean outline, boolean centerMark) {
		Vector2 center = body.getLocalCenter();
		java.awt.Stroke oldStroke = g.getStroke();
		java.awt.Paint oldPaint = g.getPaint();
		g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, dash, 0f));
		for (int i = 0; i < body.getFixtureCount(); i++) {
			Convex convex = body.getFixture(i).getShape();
			java.awt.Shape shape = toAWTShape(convex, center, scale);
			if (fill && body.getFillColor() != null && !(convex instanceof Segment)) {
				g.setColor(body.getFillColor().toAWTColor());
				g.fill(shape);
			}
			if (outline && body.getOutlineColor() != null) {
				g.setColor(body.getOutlineColor().toAWTColor());
				g.draw(shape);
			}
		}
		if (centerMark && body.getOutlineColor() != null) {
			g.setColor(body.getOutlineColor().toAWTColor());
			g.setStroke(new BasicStroke(1f));
			g.draw(new Line2D.Double(-4, 0, 4, 0));
			g.draw(new Line2D.Double(0, -4, 0, 4));
		}
		g.setStroke(oldStroke);
		g.setPaint(oldPaint);
	}

	/**
	 * The outline of a convex shape, moved by -origin and scaled. Circles and polygons are exact;
	 * other shapes are traced through their farthest points in evenly spaced directions.
	 */
	static java.awt.Shape toAWTShape(Convex convex, Vector2 origin, double scale) {
		if (convex instanceof Circle) {
			Circle circle = (Circle) convex;
			Vector2 c = circle.getCenter();
			double r = circle.getRadius() * scale;
			return new Ellipse2D.Double((c.x - origin.x) * scale - r, (c.y - origin.y) * scale - r, 2 * r, 2 * r);
		}
		if (convex instanceof Segment) {
			Segment segment = (Segment) convex;
			Vector2 p1 = segment.getPoint1(), p2 = segment.getPoint2();
			return new Line2D.Double((p1.x - origin.x) * scale, (p1.y - origin.y) * scale,
					(p2.x - origin.x) * scale, (p2.y - origin.y) * scale);
		}
		Vector2[] points;
		if (convex instanceof Polygon) {
			points = ((Polygon) convex).getVertices();
		} else {
			points = new Vector2[OUTLINE_SAMPLES];
			for (int i = 0; i < OUTLINE_SAMPLES; i++) {
				double angle = 2 * Math.PI * i / OUTLINE_SAMPLES;
				points[i] = convex.getFarthestPoint(new Vector2(Math.cos(angle), Math.sin(angle)), Transform.IDENTITY);
			}
		}
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < points.length; i++) {
			double x = (points[i].x - origin.x) * scale;
			double y = (points[i].y - origin.y) * scale;
			if (i == 0) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
		path.closePath();
		return path;
	}
}
