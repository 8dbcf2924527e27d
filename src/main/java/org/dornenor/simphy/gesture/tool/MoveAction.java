package org.dornenor.simphy.gesture.tool;

import java.util.HashMap;
import java.util.List;

import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.logging2.TaggedLogger;

/**
 * Drags bodies. When more than one body is selected, they are made infinite-mass and asleep for
 * the drag, and end restores their recorded mass types.
 */
public class MoveAction extends InteractionTool {

    private static TaggedLogger log = TaggedLogger.forTag(ShapeGestureTool.class.getName());
	private SimphyBody target = null;
	private PinJoint pinJoint;
	private int selectedCount = 0;
	private HashMap<SimphyBody, MassType> massTypes = new HashMap<>();

	public MoveAction(SimphyFrame app, World world) {
		super(app, world);
	}

	@Override
	public synchronized void begin(World world, Vector2 point) {
		super.begin(world, point);
        log.info("Move Action Begins");
		// Cleared each gesture so end restores only the mass types recorded in this one.
		massTypes.clear();
		if (pinJoint != null) {
            world.removeJoint(pinJoint);
        }
		selectedCount = 0;
		// check if we've just selected the ground
		if (app.findTouchableBodyAt(world, point) == null) {
            return;
        }
		// check if we're moving only selected things
        // this handles multiple body states as well
        for (int i = 0; i < world.getBodyCount(); i++) {
            SimphyBody body = (SimphyBody) world.getBody(i);
            if (body.isSelected()) {
                selectedCount++;
                // Record the original type before forcing INFINITE so end can put it back.
                massTypes.put(body, body.getMassData().getType());
                body.setMassType(MassType.INFINITE);
                body.setAsleep(true);
            }
        }
        // A multi-body selection is moved by direct translation in moveTo, so no pin
        // joint or target is set up.
        if (selectedCount > 1) {
            return;
        }
		
		// Searching from the end makes the last body in the world's list win where bodies overlap.
		for (int i = world.getBodyCount() - 1; i >= 0; i--) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			if (body.contains(point)) {
				target = body;
				// set the mass type temporarily to normal
				massTypes.putIfAbsent(target, target.getMassData().getType());
				target.setMassType(MassType.NORMAL);
				// what type of selection did we do?
				// see if we clicked near the center of the body
				if (target.getWorldCenter().difference(point).getMagnitude() < 0.05) {
                    point = target.getWorldCenter();
                }
				
				if (!SimphyFrame.instance.isPaused()) {
				    // Maximum force grows with mass, so light and heavy bodies follow alike, e.g.
				    // mass 2 gives 2400. While paused no joint is made and the body is translated
				    // directly.
				    pinJoint = new PinJoint(target, point, 4.0, 0.7, 1200.0 * target.getMassData().getMass());
				    world.addJoint(pinJoint);
				}
				
				// select the grabbed body
				body.setSelected(true);
				break;
			}
		}
	}

	@Override
	public synchronized void moveTo(Vector2 point) {
		if (!active) {
            return;
        }

		// While paused even one selected body is translated directly. While running, one body is
		// pulled by the pin joint.
		if (app.isPaused() ? selectedCount > 0 : selectedCount > 1) {
			// move every selected body along with the pointer
			for (int i = 0; i < world.getBodyCount(); i++) {
				SimphyBody body = (SimphyBody) world.getBody(i);
				if (body.getFixtureCount() != 0) {
					if (body.isSelected()) {
						body.setLinearVelocity(new Vector2(0, 0));
						body.setAngularVelocity(0.0);
						Vector2 transAmt = point.difference(currentPoint);
						body.translate(transAmt);
						List<Joint> jnts = body.getJoints();
						for (Joint jnt: jnts) {
							if (jnt.getBody1() == app.anchorBody) {
                                jnt.translateLocalAnchor1(transAmt);
                            } else if (jnt.getBody2() == app.anchorBody) {
                                jnt.translateLocalAnchor2(transAmt);
                            }
						}
					}
				}
			}
		} else if (target != null && pinJoint != null) {
			pinJoint.setTarget(point);
		} else if (target != null) {
			target.translate(point.difference(currentPoint));
		} else {
			// No body was hit, so the drag pans the whole world.
			world.shift(point.difference(currentPoint));
		}
		super.moveTo(point);
	}

	@Override
	public void end(Vector2 point) {
		super.end(point);
		log.info("Move Action Ends");
		if (pinJoint != null) {
            world.removeJoint(pinJoint);
            pinJoint = null;
        }
		selectedCount = 0;
		target = null;
		if (world == null) { return; }
		for (int i = 0; i < world.getBodyCount(); i++) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			if (body.isSelected()) {
				// set back to previous mass type
				if (massTypes.get(body) != null) {
                    body.setMassType(massTypes.get(body));
                }
				body.setAsleep(false);
			}
		}
	}
}
