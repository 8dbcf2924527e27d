package org.dornenor.simphy;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.contact.ContactPoint;
import org.dyn4j.dynamics.contact.SolvedContactPoint;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.WorldStepListener;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

// Joint creation at a point, the info text lines for shapes, bodies and joints,
// grid snapping, and drawing the forces on a body.
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {

	public WorldSimulation 					simulation;
	public final GestureListener 			inputState2;

	public JToggleButton  					toggleButton;
	
	private double 							gridSpacing = 0.25;
	public SimphyBody						selectedBody2;
	
	public SimphyBody 						cameraBody = null; 
	
	public Vector2 							mousePosition = new Vector2();
	public PropertyPanel					propertyTable;
	
	public int 								activeTool = -1;
	private float 							handleScale = 0.1f;

	/**
	 * Canvas whose surface size is scaled by PIXEL_SCALE_FACTOR when the toolkit reports a surface
	 * no larger than the component.
	 */
	public class ScaledGLCanvas extends GLCanvas {
		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}
		
		@Override
		public int getSurfaceWidth() {
			int surfaceWidth = super.getSurfaceWidth();
			if(surfaceWidth > this.getWidth()) {
				return surfaceWidth;
			} else {
				return (int)(this.getWidth()*RenderUtilities.PIXEL_SCALE_FACTOR);
			}
		}
		
		@Override
		public int getSurfaceHeight() {
			int surfaceHeight = super.getSurfaceHeight();
			if(surfaceHeight > this.getWidth()) {
				return surfaceHeight;
			} else {
				return (int)(this.getHeight()*RenderUtilities.PIXEL_SCALE_FACTOR);
			}
		}
	}

	private boolean createJointAt(World world, Vector2 point, int type) {
		SimphyBody body1 = null, body2 = null;
		
		if(world == null) {
			return false;
		}
		
		int cnt = 0;
		int cntBods = world.getBodyCount();
		if(cntBods == 0)
			return false;
		
		// Scans from the last body down and keeps the first two visible bodies under the point.
		// Further hits are ignored.
		for(int i = cntBods-1; i >= 0; i--) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			
			if(body.isVisible() && bodyContainsPoint(body, point)) {
				if(cnt == 0) {
					cnt++;
					body1 = body;
				} else if(cnt == 1) {
					cnt++;
					body2 = body;
					break;
				}
			}
		}
		
		if(body1 == null || cnt == 0) {
			return false;
		}
		
		Joint joint = null;
	
		// The anchor snaps to a body's center when the point lies within handleScale of it, or
		// always when Ctrl is held. The first body takes precedence.
		if(isNear(point, body1.getWorldCenter()) || inputState2.isCtrlDown()) {
			point =  body1.getWorldCenter();
		} else if(body2 != null && (isNear(point, body2.getWorldCenter()) || inputState2.isCtrlDown())) {
			point =  body2.getWorldCenter();
		}
		
		// With only one body under the point, the joint connects it to selectedBody2.
		if(body2 == null) {
			body2 = selectedBody2;
		}
		
		SimphyBody  swapB; 
		// Orders the pair so body1 has the lower z-order.
		if(body1.getzOrder() > body2.getzOrder()){
			swapB = body1;
			body1 = body2;
			body2 = swapB;
		}
		
		// Only type 0 (hinge) and type 1 (weld) create a joint. Any other type returns false
		// without recording history.
		switch(type) {
		case 0:
			joint = new RevoluteJoint(body1, body2, point);
			joint.setName("Hinge_Joint");
			break;
		case 1:
			joint = new WeldJoint(body1, body2, point);
			joint.setName("Weld_Joint");
			break;
		}
		
		if(joint == null) {
			return false;
		} else {
			// History is recorded before the joint is renamed and selected.
			recordHistory();
			uniquifyJointName(joint);
			propertyTable.setSelectedJoint(joint);
			return true;
		}
	}

	private String[] shapeInfoLines(Shape2D shape2D) {
		String strs[] = new String[2];
		for(int i = 0; i < strs.length; i++) strs[i] = "";
		
		strs[0] = shape2D.getName() + ":" + shape2D.getShapeInfo();
		strs[1] = shape2D.getEquation();
		return strs;
	}

	private String[] bodyInfoLines(SimphyBody simphyBody) {
		String strs[] = new String[5];
		for(int i = 0; i < strs.length; i++) strs[i] = "";
		
		strs[0] = String.valueOf(simphyBody.getName()) ; 
		strs[1] = "m = " + MathUtils.roundOffToPreferredSigFigures(simphyBody.getMassData().getMass()) + " Kg";
		// A positive charge is shown in place of the moment of inertia.
		if(simphyBody.getCharge() > 0)
			strs[1] += ",      q = " + MathUtils.roundOffToPreferredSigFigures(simphyBody.getCharge()) + "\u03BCC       ";
		else
			strs[1] += ",      I = " + MathUtils.roundOffToPreferredSigFigures(simphyBody.getMassData().getInertia()) + " kgm" + '\u00B2';  
		
		strs[2] = "r   = " + MathUtils.toVectorNotation(simphyBody.getPosition(), " m");
		strs[3] = "v  = " + (simphyBody.getVelocity().isZero() ? "0" : MathUtils.toVectorNotation(simphyBody.getVelocity(), " m/s"));
		strs[4] = "\u03C9 = " + MathUtils.roundOffToPreferredSigFigures(simphyBody.getAngularVelocity()) + " rad/s";
		
		return strs;
	}

	private String[] jointInfoLines(Joint joint) {
		// Every line starts as "" so callers never see null, even for lines a joint type leaves
		// unset, such as lines 1–3 for weld joints.
		String strs[] = new String[5];
		for(int i = 0; i < strs.length; i++) strs[i] = "";
		
		strs[0] = String.valueOf(joint.getName());
		if(joint instanceof DistanceJoint) {
			DistanceJoint distanceJoint = (DistanceJoint) joint;
			strs[1] = "Length = " + MathUtils.roundOffToPreferredSigFigures(distanceJoint.getDistance());
			// Reaction forces use the inverse time of the last world step.
			strs[2] = "Tension = " + MathUtils.toVectorNotation(distanceJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
			strs[3] = distanceJoint.getFrequency() > 0 ? "Frequency = " + distanceJoint.getFrequency() + "Hz" : "";
			strs[4] = distanceJoint.getDampingRatio() > 0 ? "Damping = " + distanceJoint.getDampingRatio() : "";
		} else if(joint instanceof SpringJoint) {
			SpringJoint springJoint = (SpringJoint) joint;
			strs[1] = "Natual Length = " + MathUtils.roundOffToPreferredSigFigures(springJoint.getNaturalLength());
			strs[2] = "Force Constant = " + springJoint.getSpringConstant();
			strs[3] = "Force = " + MathUtils.toVectorNotation(springJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
			strs[4] = "";
		} else if(joint instanceof RevoluteJoint) {
			RevoluteJoint hingeJoint = (RevoluteJoint) joint;
			strs[1] = "Motor Speed = " + hingeJoint.getMotorSpeed();
			strs[2] = "Lower Limit = " + 	(!hingeJoint.isLimitEnabled() ? "none" : MathUtils.roundOffToPreferredSigFigures(hingeJoint.getLowerLimit()));
			strs[3] = "Upper Limit = " + 	(!hingeJoint.isLimitEnabled() ? "none" : MathUtils.roundOffToPreferredSigFigures(hingeJoint.getUpperLimit()));
			strs[4] = "Force=" + MathUtils.toVectorNotation(hingeJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof RopeJoint) {
			RopeJoint ropeJoint = (RopeJoint) joint;
			strs[1] = "Length = " + MathUtils.roundOffToPreferredSigFigures(ropeJoint.getAnchor1().distance(ropeJoint.getAnchor2()));
			strs[2] = "Tension = " + MathUtils.toVectorNotation(ropeJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
			strs[3] = "";
			strs[4] = "";
		} else if(joint instanceof PrismaticJoint) {
			PrismaticJoint sliderJoint = (PrismaticJoint) joint;
			strs[1] = "Motor Speed = " + sliderJoint.getMotorSpeed();
			strs[2] = "Lower Limit = " + 	(!sliderJoint.isLimitEnabled() ? "none" : sliderJoint.getLowerLimit());
			strs[3] = "Upper Limit = " + 	(!sliderJoint.isLimitEnabled() ? "none" : sliderJoint.getUpperLimit());
			strs[4] = "Force = " + MathUtils.toVectorNotation(sliderJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof WeldJoint) {
			WeldJoint weldJoint = (WeldJoint) joint;
			strs[4] = "Force = " + MathUtils.toVectorNotation(weldJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof WheelJoint) {
			WheelJoint wheelJoint = (WheelJoint) joint;
			strs[2] = wheelJoint.getFrequency() > 0 ? "Frequency = " + wheelJoint.getFrequency() + "Hz" : "";
			strs[3] = wheelJoint.getDampingRatio() > 0 ? "Damping = " + wheelJoint.getDampingRatio() : "";
			strs[4] =  "Force = " + MathUtils.toVectorNotation(wheelJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof PulleyJoint) {
			PulleyJoint pulleyJoint = (PulleyJoint) joint;
			strs[4] =  "Force = " + MathUtils.toVectorNotation(pulleyJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof SpindleJoint) {
			SpindleJoint spindleJoint = (SpindleJoint) joint;
			strs[4] =  "Force = " + MathUtils.toVectorNotation(spindleJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		}
		
		return strs;
	}

	/**
	 * Rounds to the nearest multiple of gridSpacing only while both the HUD and graph are shown
	 * and tool 40 is not active. For example, (0.3, −0.38) becomes (0.25, −0.5). Otherwise the
	 * argument itself is returned, not a copy.
	 */
	public Vector2 snapToGrid(Vector2 point) {
		if(AppSettings.isShowHud() && AppSettings.isShowGraph() && activeTool != 40) {
			long x = Math.round(point.x/gridSpacing);
			long y = Math.round(point.y/gridSpacing);
			return new Vector2(x*gridSpacing, y*gridSpacing);
		} else {
			return point;
		}
	}
	
	/**
	 * Strictly closer than handleScale (0.1 world units).
	 */
	private boolean isNear(Vector2 p1, Vector2 p2) {
		if(p1.distance(p2) < handleScale)
			return true;
		
		return false;
	}
	
	private void drawBodyForces(GL2 gl, World world, SimphyBody body) {
		// Only dynamic bodies get force arrows.
		if(body == null || !body.isDynamic()) return;
		
		float lw;

		// The current line width is saved here and restored at the end, so other drawing keeps its
		// own width.
		lw = RenderUtilities.getLineWidth(gl);
		RenderUtilities.setLineWidth(gl, 1.5f);

		//draw the contact forces acting on the body
		WorldStepListener listener = simulation.i();

		List<ContactPoint> contacts = new ArrayList<ContactPoint>();
		// Works on a copy because merging contact pairs below removes entries, and the listener's
		// own list must stay intact.
		contacts.addAll(listener.getContacts());
		int size = contacts.size();
		
		for (int i = 0; i < size; i++) {
			ContactPoint point = contacts.get(i);
			Body body0 = body;

			if(body instanceof COMBody) {
				// For a compound body, only contacts where exactly one of the two bodies belongs
				// to it are drawn. Contacts between two of its own members are internal and
				// skipped. body0 becomes the member that is touched.
				if(((COMBody)body).containsBody(point.getBody1()) != ((COMBody)body).containsBody(point.getBody2())) {
					body0 = ((COMBody)body).containsBody(point.getBody1()) ? (SimphyBody) point.getBody1() : (SimphyBody) point.getBody2();  
				} else { 
					continue;
				}
			} else if(!(point.getBody1() ==  body || point.getBody2() ==  body) || isIgnoredPair((SimphyBody) point.getBody1(), (SimphyBody) point.getBody2())) {
				continue;
			}
			
			if (point instanceof SolvedContactPoint) {
				SolvedContactPoint solvedPoint = (SolvedContactPoint) point;
				
				Vector2 cp = solvedPoint.getPoint();
				Vector2 normal = solvedPoint.getNormal();
				BodyFixture f0, f1;
				if (body0.containsFixture(point.getFixture1())) {
					f0 = point.getFixture1();
					f1 = point.getFixture2();
				} else {
					f0 = point.getFixture2();
					f1 = point.getFixture1();
				}

				Vector2 n0 = body0.getWorldPoint(f0.getShape().getCenter());
				Vector2 diff = n0.difference(cp);
				double dot = diff.dot(normal);
				// Flips the normal so it points from the contact point toward the body's own
				// fixture center, which makes the arrow show the push on this body.
				if (dot < 0) {
					normal.multiply(-1);
				}
				Vector2 tangent = normal.cross(-1);
				
				double nI = solvedPoint.getNormalImpulse();
				double tI = solvedPoint.getTangentialImpulse();
				
				//look for pair points and average them
				if(AppSettings.recordHistory) {
					for (int j = i + 1; j < size; j++) {
						ContactPoint point2 = contacts.get(j);
						if (point2 instanceof SolvedContactPoint) {
							if ((point2.getFixture1() == f0 && point2.getFixture2() == f1) ||
									(point2.getFixture2() == f0 && point2.getFixture1() == f1)) {
								SolvedContactPoint solvePoint2 = (SolvedContactPoint) point2;
								double nI2 = solvePoint2.getNormalImpulse();
								double tI2 = solvePoint2.getTangentialImpulse();
								// average the points weighted by their normal impulses
								Vector2 cp2 = solvePoint2.getPoint();
								// Averages the two contact points of one fixture pair, weighted by
								// normal impulse. For example, cp.x = 0 with nI = 1 and cp2.x = 2
								// with nI2 = 3 gives x = 1.5. The impulses are summed so the
								// single arrow carries the force of both points.
								cp = new Vector2((cp.x*nI + cp2.x*nI2)/(nI + nI2), (cp.y*nI + cp2.y*nI2)/(nI + nI2));
								nI += nI2;
								tI += tI2;
								
								// Removing the merged partner from the local copy, and shrinking
								// size, stops the outer loop from drawing that pair a second time.
								contacts.remove(j);
								size--;
								break;
							}
						}
					}
				}

				// Impulse divided by the step time gives a force. For example, 0.5 N·s over dt =
				// 1/60 s is 30 N.
				drawForceArrow(gl, body, world, cp, tangent.product(tI / world.getStep().getDeltaTime()), 1, null, 0);
				drawForceArrow(gl, body, world, cp, normal.product(nI / world.getStep().getDeltaTime()), 2, null, 0);
			}
		}
		
		if(body.isDynamic() && body.getGravityScale() != 0.0) {
			//draw gravity
			drawForceArrow(gl, body, world, body.getWorldCenter(), world.getGravity().product(body.getGravityScale() * body.getMassData().getMass()), 0, null, 0);
		}
		drawForcesOn(gl, body, world);

		Body body0;
		//draw the joint reactions
		Iterator<Joint> iterator = body.getJoints().iterator();
		while(iterator.hasNext()) {
			Joint joint = iterator.next();
			if(isIgnoredPair((SimphyBody) joint.getBody1(), (SimphyBody) joint.getBody2())) {
				continue;
			}
						
			if (joint.solvePositionConstraints(world.getStep(), world.getSettings())) {
				// Pin joints never get a reaction arrow.
				if(joint instanceof PinJoint)
					continue;
				
				Vector2 reactionForce;
				Vector2 anchor;
				body0 = body;

				reactionForce = joint.getReactionForce(world.getStep().getInverseDeltaTime());
				anchor = joint.getAnchor1();
				
				if(body instanceof COMBody) {
					if(simulation.findComBody((SimphyBody) joint.getBody1()) == body) {
						body0 = joint.getBody1();
					} else {
						body0 = joint.getBody2();
					}
				}
				
				// The reaction force is reported for body1 at anchor1. When this body is body2,
				// the other anchor is used and the force is negated (equal and opposite).
				if(joint.getBody1() != body0) {
					anchor =  joint.getAnchor2();
					reactionForce.multiply(-1);
				}
				
				if((joint instanceof PulleyJoint) && (joint.getBody1() == body0)) {
					reactionForce = ((PulleyJoint) joint).getReactionForce2(world.getStep().getInverseDeltaTime());
				} 
				// Arrow style: 3 for spindle, pulley, rope and distance joints, 5 for springs, and
				// 4 for every other joint.
				int arrowType = (joint instanceof SpindleJoint) || (joint instanceof PulleyJoint) || (joint instanceof RopeJoint) || (joint instanceof DistanceJoint) ? 3 : (joint instanceof SpringJoint ? 5 : 4); 				
				drawForceArrow(gl, body, world, anchor, reactionForce, arrowType, null, 0);
			}
		} 
		
		//draw the fictitious forces in the frame of the camera body
		if(cameraBody != null && AppSettings.isLabelVisible(8)) {
			Vector2 cameraAlin = WorldStepListener.cameraAcc == null ? new Vector2() : WorldStepListener.cameraAcc;
			double m = body.getMassData().getMass();
			//Fcom = -macom 
			Vector2 cm = body.getWorldCenter();
			double wI = AppSettings.showRulers ? cameraBody.getAngularVelocity() : 0;
			Vector2 vI = relativeVelocity(body.getLinearVelocity(), cm);
			Vector2 r = cm.difference(cameraBody.getWorldPoint(mousePosition));
			//Fc =  -2m. omegaI x vI
			//Ft = -ma0cm | Fcfug = -mx(omegaIxr)   
			
			drawForceArrow(gl, body, world, cm, cameraAlin.product(-m), 8, null, 0);
			
			if(wI != 0) {
				// Centrifugal term m·ω²·r. For example, m = 2, ω = 3 and |r| = 0.5 give 9 N. All
				// three rotating-frame terms are drawn only when the frame's angular velocity is
				// nonzero, and it is forced to 0 unless rulers are shown.
				drawForceArrow(gl, body, world, cm, r.product(m*wI*wI), 8, null, 0);
				drawForceArrow(gl, body, world, cm, r.cross(m*WorldStepListener.cameraAlpha), 8, null, 0);		
				drawForceArrow(gl, body, world, cm, vI.cross(-2*m*wI), 8, null, 0);	
			}
		}
		RenderUtilities.setLineWidth(gl, lw);
	}

}
