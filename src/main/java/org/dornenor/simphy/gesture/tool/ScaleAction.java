package org.dornenor.simphy.gesture.tool;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.GeometryUtil;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * Resizes bodies.
 */
public class ScaleAction extends InteractionTool {

	/**
	 * Counts selected bodies plus selected joints. moveTo does nothing while this is
	 * zero.
	 */
	private int selectionCount = 0;
	/**
	 * 1 NW, 2 N, 3 NE, 4 E, 5 SE, 6 S, 7 SW, 8 W, or -1 for none. Even values are edges.
	 */
	public int handle; // stores the selection type
	private boolean scaling = false;
	ArrayList<Body> bodies = new ArrayList<>();
	ArrayList<Joint> joints = new ArrayList<>();
	private final Map<Body, MassType> originalMassTypes = new HashMap<>();
	private static TaggedLogger log = TaggedLogger.forTag(ShapeGestureTool.class.getName());

	public ScaleAction(SimphyFrame app, World world) {
		super(app, world);
	}

	@Override
	public synchronized void begin(World world, Vector2 point) {
		super.begin(world, point);
		log.info("Scale Action Begins");
		// findHandle uses the selection cached by the previous setEnabled call and returns -1 unless
		// scaling is already on.
		this.handle = findHandle(point);
		setEnabled(true);
	}

	@Override
	public void moveTo(Vector2 point) {
		if (!active || selectionCount == 0) {
            return;
        }
		Vector2 change = point.difference(getCurrentPoint());
		if (!change.isZero()) {
			// apply the scale for the dragged handle
			applyScale(change);
			super.moveTo(point);
		}
	}

	@Override
	public synchronized void end(Vector2 point) {
	    log.info("Scale Action End");
		scaling = false;
		super.end(point);
		if (world == null) { return; }

		for (int i = 0; i < world.getBodyCount(); i++) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			if (body.isSelected()) {
			    // Keep walls permanently static
                if (!body.getName().startsWith("Wall")) {
                    MassType original = originalMassTypes.get(body);
                    if (original != null) {
                        body.setMassType(original);
                    }
                }

				body.setAsleep(false);
			}
		}
		originalMassTypes.clear();
	}

	/**
	 * Scales bodies being interactively resized by the user.
	 */
	private void applyScale(Vector2 change) {
		if (!active || handle < 0 || change.isZero()) {
            return;
        }

		Object boundingShape = null;

		// figure out the transform that should be performed
		AABB bounds = selectionBounds(bodies);
		if (bounds == null) {
            return;
        }

		Vector2 movePoint = change.copy();
		final double increment = 0.01;
		// Moves under 0.01 on both axes are ignored.
		if (Math.abs(movePoint.x) < increment && Math.abs(movePoint.y) < increment) {
            return;
        }

		// Snap to a 0.01 grid, e.g. (0.034, -0.017) becomes (0.03, -0.02).
		Vector2 snappedMove = new Vector2(increment * Math.round(movePoint.x / increment), increment * Math.round(movePoint.y / increment));

		double xScale = 1.0, yScale = 1.0;
		int h = handle;

		// calculate new scale
		double proportion = bounds.getHeight() / bounds.getWidth();

		switch (h) {
		// Dragging the NW corner left widens the box, so the x sign is flipped.
		case 1:
			if (Math.abs(snappedMove.x) > Math.abs(snappedMove.y)) {
                snappedMove.y = -snappedMove.x * proportion;
            } else {
                snappedMove.x = -snappedMove.y / proportion;
            }
			xScale = 1 - (snappedMove.x / bounds.getWidth());
			yScale = 1 + (snappedMove.y / bounds.getHeight());
			break;
		case 2:
			xScale = 1;
			yScale = 1 + (snappedMove.y / bounds.getHeight());
			break;
		case 3:
			if (Math.abs(snappedMove.x) > Math.abs(snappedMove.y)) {
                snappedMove.y = snappedMove.x * proportion;
            } else {
                snappedMove.x = snappedMove.y / proportion;
            }
			xScale = 1 + (snappedMove.x / bounds.getWidth());
			yScale = 1 + (snappedMove.y / bounds.getHeight());
			break;
		case 4:
			xScale = 1 + (snappedMove.x / bounds.getWidth());
			break;
		case 5:
			if (Math.abs(snappedMove.x) > Math.abs(snappedMove.y)) {
                snappedMove.y = -snappedMove.x * proportion;
            } else {
                snappedMove.x = -snappedMove.y / proportion;
            }
			xScale = 1 + (snappedMove.x / bounds.getWidth());
			yScale = 1 - (snappedMove.y / bounds.getHeight());
			break;
		case 6:
			xScale = 1;
			yScale = 1 - (snappedMove.y / bounds.getHeight());
			break;
		case 7:
			if (Math.abs(snappedMove.x) > Math.abs(snappedMove.y)) {
                snappedMove.y = snappedMove.x * proportion;
            } else {
                snappedMove.x = snappedMove.y / proportion;
            }
			xScale = 1 - (snappedMove.x / bounds.getWidth());
			yScale = 1 - (snappedMove.y / bounds.getHeight());
			break;
		case 8:
			xScale = 1 - (snappedMove.x / bounds.getWidth());
			yScale = 1;
			break;
		}

		if (xScale < 0.2 || yScale < 0.2) {
            return; // prevent excessively small scales
        }

		// make sure we don't scale only the x or y
		if (h % 2 == 0) { // only corner handles scale; edge handles are skipped
            return;
        }

		// iterate through selected objects
		for (Body b: bodies) {
			scaleBody(b, snappedMove, xScale, yScale, bounds, h);
		}

		// Corner handles always yield equal x and y scales, so xScale serves for both.
		double scale = xScale;
		// scale all selected joints
		for (Joint j: joints) {
			if (j instanceof RevoluteJoint) {
				RevoluteJoint rj = (RevoluteJoint) j;
				// Torques and forces scale with the square of the factor; lengths and spring
				// constants scale linearly.
				rj.setMaximumMotorTorque(rj.getMaximumMotorTorque() * scale * scale);
			} else if (j instanceof DistanceJoint) {
				DistanceJoint dj = (DistanceJoint) j;
				dj.setDistance(scale * dj.getDistance());
			} else if (j instanceof SpringJoint) {
				SpringJoint sj = (SpringJoint) j;
				sj.setSpringConstant(scale * sj.getSpringConstant());
			} else if (j instanceof RopeJoint) {
				RopeJoint rj = (RopeJoint) j;
				rj.setUpperLimit(scale * rj.getUpperLimit());
			} else if (j instanceof PrismaticJoint) {
				PrismaticJoint pj = (PrismaticJoint) j;
				pj.setLowerLimit(scale * pj.getLowerLimit());
				pj.setUpperLimit(scale * pj.getUpperLimit());
				pj.setMaximumMotorForce(pj.getMaximumMotorForce() * scale * scale);
			}

			// scale the joint's size
			j.setSize((float) (scale * j.getSize()));
		}
	}

	/**
	 * Each body center moves in proportion to its distance from the anchored opposite side,
	 * keeping that side fixed. E.g. NE with minX 0, width 4, center x 2 and change.x 0.4 moves the
	 * body 0.2.
	 */
	private void scaleBody(Body b, Vector2 change, double xScale, double yScale, AABB aabb, int handle) {
		if (xScale < 0.2 || yScale < 0.2) { return; }

		// don't allow single axis scaling on rotated bodies
		double angle = b.getTransform().getRotationAngle();
		// Rotated bodies skip edge handles.
		if (angle != 0.0 && handle % 2 == 0) { return; }
		// apply to one body at a time
		switch (handle) {
		case 1: // N-W
			scaleBodyShape(b, xScale, yScale);
			b.translate((b.getWorldCenter().x - aabb.getMaxX()) / aabb.getWidth() * -change.x, (b.getWorldCenter().y - aabb.getMinY()) / aabb.getHeight() * change.y);
			break;
		case 2: // N
			scaleBodyShape(b, xScale, yScale);
			b.translate(0, (b.getWorldCenter().y - aabb.getMinY()) / aabb.getHeight() * change.y * Math.cos(angle));
			break;
		case 3: // N-E
			scaleBodyShape(b, xScale, yScale);
			b.translate((b.getWorldCenter().x - aabb.getMinX()) / aabb.getWidth() * change.x, (b.getWorldCenter().y - aabb.getMinY()) / aabb.getHeight() * change.y);
			break;
		case 4: // E
			scaleBodyShape(b, xScale, yScale);
			b.translate((b.getWorldCenter().x - aabb.getMinX()) / aabb.getWidth() * change.x, 0);
			break;
		case 5: // S-E
			scaleBodyShape(b, xScale, yScale);
			b.translate((b.getWorldCenter().x - aabb.getMinX()) / aabb.getWidth() * change.x, (b.getWorldCenter().y - aabb.getMaxY()) / aabb.getHeight() * -change.y);
			break;
		case 6: // S
			scaleBodyShape(b, 1, yScale);
			b.translate(0, (b.getWorldCenter().y - aabb.getMaxY()) / aabb.getHeight() * -change.y);
			break;
		case 7: // S-W
			scaleBodyShape(b, xScale, yScale);
			b.translate((b.getWorldCenter().x - aabb.getMaxX()) / aabb.getWidth() * -change.x, (b.getWorldCenter().y - aabb.getMaxY()) / aabb.getHeight() * -change.y);
			break;
		case 8: // W
			scaleBodyShape(b, xScale, 1);
			b.translate((b.getWorldCenter().x - aabb.getMaxX()) / aabb.getWidth() * -change.x, 0);
			break;
		}
	}

	/**
	 * Scales the body shape by the given amounts.
	 * <p>
	 * Automatically makes changes to joints on the given body resulting from the
	 * shape change.
	 */
	private void scaleBodyShape(Body b, double xScale, double yScale) {
		// get the current mass mass type so we can set it back when done
        MassType massType = b.getMass().getType();
		// set the mass type to normal to force mass to recalculate
		b.setMassType(MassType.NORMAL);
		// Mass type is NORMAL here so the mass data is freshly computed. Mass scales with area
		// (xScale·yScale), and the center scales per axis.
		double mass = GeometryUtil.getAssignedMass(b.getMass());
		double inertia = GeometryUtil.getAssignedInertia(b.getMass());
		Vector2 com = b.getMass().getCenter();
		
		// get all scalable shapes
		List<BodyFixture> fixtures = b.getFixtures();	
		// iterate through them and scale them
		for (BodyFixture f: fixtures) {
			f.setShape(GeometryUtil.scale(f.getShape(), xScale, yScale));
		}
		
		// set the mass data on the body
		Mass m = new Mass(new Vector2(com.x * xScale, com.y * yScale), mass * xScale * yScale, 
						  inertia * xScale * yScale * xScale * yScale);
		b.setMass(m);
		// reset the mass type
		m.setType(massType);

		// scale all affected joints
		List<Joint> joints = b.getJoints();
		for (Joint j: joints) {
			if (j.getBody1() == b) {
				// Translating the local anchor by la·(s−1) puts it at la·s, e.g. (1, 0.5) at scale
				// 2 moves to (2, 1).
				Vector2 la = b.getLocalPoint(j.getAnchor1());
				j.translateLocalAnchor1(new Vector2(la.x * (xScale - 1), la.y * (yScale - 1)));
			} else {
				Vector2 la = b.getLocalPoint(j.getAnchor2());
				j.translateLocalAnchor2(new Vector2(la.x * (xScale - 1), la.y * (yScale - 1)));
			}
		}
	}

	private AABB selectionBounds(ArrayList<Body> bodies) {
		AABB bounds = null;
		// compute the union of all the AABBs
		for (Body b: bodies) {
			// Inactive or fixtureless bodies are left out. With none left the result is null and
			// callers return early.
			if (!b.isActive() || b.getFixtureCount() == 0) {
                continue;
            }
			if (bounds == null) {
				bounds = b.createAABB();
			} else {
				bounds.union(b.createAABB());
			}
		}
		return bounds;

	}

	@SuppressWarnings("unused")
	public int findHandle(Vector2 point)  {
		if (!scaling) { return -1; }
		int cnt = 0;
		AABB bounds = selectionBounds(bodies);

		int h = -1;
		if (bounds == null) { return -1; }

		// grow the grab radius until it covers at least 3.5 pixels
		double d1 = Math.min(0.05, Math.min(bounds.getHeight() * 0.15, bounds.getWidth() * 0.15));
		for (; d1 < 3.5*RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor; d1 += RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor);
		
		double x1 = bounds.getMinX(), y2 = bounds.getMaxY();
		double x2 = bounds.getMaxX(), y1 = bounds.getMinY();
		Vector2 p = new Vector2();
		p.set(x1, y2);
		// Later matches overwrite earlier ones, so on a tiny box whose grips overlap the
		// highest-numbered handle wins.
		if (point.distance(p) < d1) { h = 1; }
		p.set((x1 + x2) / 2.0, y2);
		if (point.distance(p) < d1) { h = 2; }
		p.set(x2, y2);
		if (point.distance(p) < d1) { h = 3; }
		p.set(x2, (y1 + y2) / 2.0);
		if (point.distance(p) < d1) { h = 4; }
		p.set(x2, y1);
		if (point.distance(p) < d1) { h = 5; }
		p.set((x1 + x2) / 2.0, y1);
		if (point.distance(p) < d1) { h = 6; }
		p.set(x1, y1);
		if (point.distance(p) < d1) { h = 7; }
		p.set(x1, (y1 + y2) / 2.0);
		if (point.distance(p) < d1) { h = 8; }
		
		boolean onlySquishStretch = true;
		// Edge handles are always rejected, so only odd corner values or -1 come back.
		if (onlySquishStretch && h % 2 == 0) {
            return -1;
        }
		
		return h;
	}

	public boolean isEnabled() {
		return scaling;
	}

	public void setEnabled(boolean scaling) {
		this.scaling = scaling;
		// The cached selection is rebuilt from scratch on every call. Turning scaling off also
		// runs end.
		selectionCount = 0;
		if (world == null) { return; }
		// erase old cached selections
		bodies.clear();
		joints.clear();
		// short-circuit
		if (!this.scaling) { end(new Vector2()); return; }
		// create the selection
		for (int i = 0; i < world.getBodyCount(); i++) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			if (body.isSelected()) {
				selectionCount++;
				originalMassTypes.putIfAbsent(body, body.getMass().getType());
				// set mass type to infinite (for now)
                // so we don't translate it
				body.setMassType(MassType.INFINITE);
				body.setAsleep(true);
				bodies.add(body);
			}
		}

		// collect all selected joints
		for (int i = 0; i < world.getJointCount(); i++) {
			Joint j = world.getJoint(i);
			// Joints alone raise selectionCount, but with no bodies selectionBounds is null and
			// nothing scales.
			if (j.selected) {
				selectionCount++;
				joints.add(j);
			}
		}
	}

	@Override
	public void draw(GL2 gl) {
		if (!scaling) { return; }
		// draw selection box
		// get the selection bounds
		
		AABB bounds = selectionBounds(bodies);
		if (bounds == null) { return; }

		// draw the gray bounds
		RenderUtilities.renderScaleAABB(gl, null, bounds, handle, false, handle);
	}
}
