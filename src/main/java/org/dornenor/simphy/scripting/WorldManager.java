package org.dornenor.simphy.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.AngleJoint;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.FrictionJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.MotorJoint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleEmitter;
import org.dyn4j.particle.ParticleSystem;
import org.dyn4j.particle.ParticleWorld;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.WorldCamera;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.shapes.ShapeBodies;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gfx.math.Transform;
import org.dornenor.simphy.gui.Grapher;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.SimphyWidget;
import org.dornenor.simphy.gui.Timer;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.TextUtils;

/**
 * Scripting access to the simulation world.
 * Here we have methods for adding/removing different types of bodies/joints in the
 * world and controlling things like gravity, fields, tracers, graphs and the camera.
 */
public class WorldManager
{
	/**
	 * Set once from the current simulation on first getInstance, and changed only by
	 * setSimulation. Many methods below go through SimphyFrame.instance.simulation instead. After
	 * setSimulation, these two can refer to different worlds.
	 */
	private ParticleWorld world;
	//when set, added bodies and joints are named as dummies
	protected boolean dummyMode = false;
	
	protected final String DUMMY = "DUMMY";
	
	/**
	 * Reads SimphyFrame.instance.simulation only on the first getInstance. Later simulation
	 * switches are not seen unless setSimulation is called.
	 */
	private WorldManager() {
			//take the world of the current simulation
			world = SimphyFrame.instance.simulation.getWorld();
	}

	//For setting the simulation independent of current running simulation.
	protected void setSimulation(WorldSimulation simulation) {
		world = simulation.getWorld();
	}	
		
	private static WorldManager instance = null;
	
	public static WorldManager getInstance() {
		// The instance is created lazily on first use and then reused.
		if(instance == null) instance = new WorldManager();
		return instance;
	}
	
	/**
	 * Import all non-dynamically added bodies of current world into script.
	 */
	public void importAllBodies() {
		for(Body b : world.getBodies()) {
			// Every body in the world must be a SimphyBody, or this cast throws. Bodies with the
			// same name overwrite each other's binding, so the last one wins.
			SimphyBody body = (SimphyBody) b;
			if(body.dynamicallyAdded == true) continue;
			else ScriptManager.bindings.put(body.getName(), b);
		}	
	}
	
	/**
	 * Import the body(s) from current world by name into script.
	 * @param names Names (Strings) of bodies.
	 * @throws SimphyScriptException 
	 */
	//String... acts as an array of strings
	public void importBodies(String... names) throws SimphyScriptException {
		// getBody throws for an unknown name instead of returning null. So one missing name ends
		// the loop, and the later names are not imported. Names that are not valid Java
		// identifiers are skipped silently.
		for(String name : names) {
			if(TextUtils.isJavaIdentifier(name) == false) continue;
			SimphyBody b = getBody(name);
			if(b != null) {
				ScriptManager.bindings.put(name, b);	
			}
		}
	}
	
	/**
	 * Import all joints of current world into script.
	 */
	public void importAllJoints() {
		for(Joint j : world.getJoints()) {
			if(j.isVisible() == false) continue;
			// Hidden and unnamed joints are not bound.
			if(j.getName() != null) ScriptManager.bindings.put(j.getName(), j);
		}	
	}
	

	/**
	 * Import the joints(s) from current world by name into script.
	 * @param names Names (Strings) of joints.
	 * @throws SimphyScriptException 
	 */
	public void importJoints(String... names) throws SimphyScriptException {
		for(String name : names) {
			if(TextUtils.isJavaIdentifier(name) == false) continue;
			Joint j = getJoint(name);
			if(j != null) {
				ScriptManager.bindings.put(name, j);	
			}
		}
	}
	
	/**
	 * Clear out dummy bodies
	 */
	protected void clearDummy() {
		// Bodies are collected first and removed afterwards, so the world's body list is not
		// changed while it is being iterated. Only bodies that are both dynamically added and
		// named DUMMY are removed.
		ArrayList<SimphyBody> toRemove = new ArrayList<SimphyBody>();
		for(Body b : world.getBodies()) {
			if(((SimphyBody)b).isDynamicallyAdded() == true && ((SimphyBody)b).getName().equals(DUMMY)) {
				toRemove.add((SimphyBody)b);
			}
		}
		SimphyFrame.instance.markBodiesRemoved(toRemove);
		SimphyFrame.instance.refreshView();
	}
	
	/**
	 * Update the current simulation by time delta specified. Force a step.
	 * @param time_delta Time-gap
	 */
	public void update(double time_delta) {
		// Always acts on the current simulation's world, not on the world field. Passing 1 as the
		// step limit means at most one step is taken per call.
		SimphyFrame.instance.simulation.getWorld().setUpdateRequired(true);
		SimphyFrame.instance.simulation.getWorld().update(time_delta, 1);
	}
	

	// method for removing all dynamically added bodies from the world
	public void clear()
	{
		ArrayList<SimphyBody> toRemove = new ArrayList<SimphyBody>();
		for(Body b : world.getBodies()) {
			if(((SimphyBody)b).isDynamicallyAdded() == true) {
				toRemove.add((SimphyBody)b);
			}
		}
		SimphyFrame.instance.markBodiesRemoved(toRemove);
		// step(0) is the same call setSimulationTime uses, so after the removal the simulation is
		// set to time zero.
		SimphyFrame.instance.simulation.step(0);
	}
	
	
	/**
	 * Clears out all bodies from the world
	 */
	public void clearAll() {
		ArrayList<SimphyBody> toRemove = new ArrayList<SimphyBody>();
		// Every body is removed, including ones not added dynamically.
		for(Body b : world.getBodies()) toRemove.add((SimphyBody) b);
		SimphyFrame.instance.markBodiesRemoved(toRemove);
		SimphyFrame.instance.simulation.step(0);
	}
	
	/**
	 * Get the object assosciated with a body from world by its name.
	 * @param name Name of body in simulation
	 * @return SimphyBody object
	 * @throws SimphyScriptException if no body has this name
	 */
	public SimphyBody getBody(String name) throws SimphyScriptException {
		for(Body b : world.getBodies()) {
			// The first body with a matching name is returned.
			if(((SimphyBody)b).getName().equals(name)) return (SimphyBody)b;
		}
		throw new SimphyScriptException("Ther does't exist body with name "+name+"");
	}
	
	/**
	 * Get the object assosciated with a joint from world by its name.
	 * @param name Name of joint in simulation
	 * @return Joint object
	 * @throws SimphyScriptException if no joint has this name
	 */
	public Joint getJoint(String name) throws SimphyScriptException {
		for(Joint j : world.getJoints()) {
			// Unnamed joints are skipped. If no name matches, this throws instead of returning
			// null.
			if(j.getName() != null && j.getName().toString().equals(name)) return j;
		}
		throw new SimphyScriptException("Ther does't exist joint with name "+name+"");
	}
	
	/**
	 * Create a body in world that binds together multiple simulaltion bodies.
	 * @return New body formed
	 */
	public COMBody createGroup() {
		COMBody com = new COMBody();
		SimphyFrame.instance.simulation.addComBody(com);
		// Marked as dynamically added after it is registered with the simulation.
		com.dynamicallyAdded = true;
		return com;
	}
	
	/**
	 * Remove a body group
	 * @param body COMBody
	 */
	public void removeGroup(COMBody body) {
		SimphyFrame.instance.simulation.removeComBody(body);
	}
	
	//remove body
	public void removeBody(SimphyBody body) {
		// Bodies not in this world are ignored, so removing one twice does nothing.
		if(world.containsBody(body) == false) return;
		SimphyFrame.instance.markBodyRemoved(body);
	}
	
	//remove the joint
	public void removeJoint(Joint joint) {
		// Joints not in this world are ignored, so removing one twice does nothing.
		if(world.containsJoint(joint) == false) return;
		SimphyFrame.instance.markJointRemoved(joint);
	}
	
	//adding bodies
	
	/**
	 * Add a body to the world
	 * @param body SimphyBody object
	 */
	public void addBody(SimphyBody body) {
		// A null body, or one already in the world, is ignored without error.
		if(body == null || world.containsBody(body) == true) return;
		body.setDynamicallyAdded(true);
		// Dummy mode skips name uniquifying, so every dummy body shares the DUMMY name that
		// clearDummy matches on. Dummy bodies also keep their own active, sleep and damping state.
		if(dummyMode == true) {
			body.setName("dummy");
			//set this body dummy
			body.setName(this.DUMMY);
		}
		else {
			//while adding body make sure the name of body
			//is unique according to all previous simulation bodies
			SimphyFrame.instance.simulation.uniquifyBodyName(body);
			
			body.setActive(true);
			body.setAsleep(false);
			//switch off all damping
			body.setLinearDamping(0);
			body.setAngularDamping(0);
		}
		
		//report addition of body	
		SimphyFrame.instance.markBodyAdded(body);
	}

	/**
	 * Returns a copy of the body added to the world.
	 */
	public SimphyBody createCopy(SimphyBody body) {
		if(body == null ) return null;
		
		// The copy does not go through addBody. So it keeps the source name without uniquifying,
		// keeps its damping, and ignores dummy mode. It is added even if the source body is not in
		// the world.
		SimphyBody newBody = body.copy();
		
		//Set body same properties
		newBody.setActive(true);
		newBody.setAsleep(false);
		newBody.setDynamicallyAdded(true);
		
		//add a body to the world
		SimphyFrame.instance.markBodyAdded(newBody);
		return newBody;
	}
	
	//adding normal primitive bodies
	
	/**
	 * Add a disc to the world
	 * @param radius Radius of disc
	 * @return SimphyBody object
	 * @throws SimphyScriptException 
	 */
	public SimphyBody addDisc(double radius) throws SimphyScriptException {
		// Zero and negative radii are rejected before any body is built.
		if(radius <= 0) throw new SimphyScriptException("Radius should be greater than zero");
		SimphyBody body = new SimphyBody();
		Circle shape = Geometry.createCircle(radius);
		BodyFixture shapeFixture = new BodyFixture(shape);
		shapeFixture.setFriction(0.5);
		shapeFixture.setRestitution(0.5);
		shapeFixture.setUserData("Disc");
		body.addFixture(shapeFixture);
		//Mass type normal
		body.setMassData(MassType.NORMAL);
		body.setName("Disc");
		addBody(body);
		return body;
	}
	
	/**
	 * Add a rectangle in the world
	 * @param width Width of rectangle
	 * @param height Height of rectangle
	 * @return SimphyBody object
	 * @throws SimphyScriptException 
	 */
	public SimphyBody addRectangle(double width, double height) throws SimphyScriptException {
		if(width <= 0 || height <= 0) {
			throw new SimphyScriptException("Width and Height should be greater than zero");
		}
		SimphyBody body = new SimphyBody();
		Rectangle shape = Geometry.createRectangle(width, height);
		BodyFixture shapeFixture = new BodyFixture(shape);
		shapeFixture.setFriction(0.4f);
		shapeFixture.setRestitution(0.4);
		shapeFixture.setUserData("Rectangle");
		body.addFixture(shapeFixture);
		//Mass type normal
		body.setMassData(MassType.NORMAL);
		body.setName("Rectangle");
	    //Rectangle color
	    Color c  = AppSettings.randomPaletteColor();
	    // While simulating, the fill is a random palette colour and the outline is a darker shade
	    // of it. Otherwise the velocity and force colours are used.
	    body.setFillColor( AppSettings.isSimulating() ? c : AppSettings.getVelocityColor());
	    body.setOutlineColor(AppSettings.isSimulating() ? c.darker(): AppSettings.getForceColor());
		addBody(body);
		return body;
	}
	
	/**
	 * Add a polygon to the world.
	 * @param vectors Array of vector points representing vertices
	 * @return SimphyBody object
	 */
	public SimphyBody addPolygon(Vector2[] vectors) throws SimphyScriptException {
		SimphyBody body = ShapeBodies.toBody(vectors, true);
		// ShapeBodies.toBody returns null when the vertices cannot form a body.
		if(body == null) throw new SimphyScriptException("Can't create body with given vertices");
		//Mass type normal
		body.setMassData(MassType.NORMAL);
		addBody(body);
		return body;
	}
	
	//adding joints
	
	/**
	 * Add a joint to the world
	 * @param joint Joint(s) to add
	 */
	public void addJoint(Joint joint) {
		if(joint == null || world.containsJoint(joint) == true) return;
		joint.setDynamicallyAdded(true);
		// Dummy joints all share the DUMMY name and are not uniquified.
		if(dummyMode == true) {
			joint.setName(DUMMY);
		}
		else {
			//make sure the joint name is unique across all previous simulation objects
			SimphyFrame.instance.simulation.uniquifyJointName(joint);					
		}
		
		//report addition of joint
		SimphyFrame.instance.markJointAdded(joint);
	}
	
	
	public SpringJoint addSpringJoint(SimphyBody b1, SimphyBody b2, Vector2 a1, Vector2 a2, double spring,
			double damper) throws SimphyScriptException {
		if(spring <= 0) throw new SimphyScriptException("Spring constant can not be less than or equal to zero");
		// Unlike the spring check, this throws an unchecked IllegalArgumentException rather than a
		// SimphyScriptException.
		if(damper < 0 ) throw new IllegalArgumentException("DampingCoeff can not be less than zero");
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		// If both bodies are null, both resolve to anchorBody. The same-instance check below
		// then throws.
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		

		// A null anchor defaults to the body's world centre.
		if(a1 == null) {
			a1 = b1.getWorldCenter();
		} 
		if(a2 == null) {
			a2 = b2.getWorldCenter();
		}
		
        SpringJoint j = new SpringJoint(b1, b2, a1, a2, spring, damper );
        
        // Joints get a random darker palette colour only while simulating. Otherwise they keep the
        // joint's own colour.
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Spring");
    	addJoint(j);
    	
    	return j;
	}

	public DistanceJoint addDistanceJoint(SimphyBody b1, SimphyBody b2, Vector2 a1, Vector2 a2) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
		if(a1 == null) {
			a1 = b1.getWorldCenter();
		} 
		if(a2 == null) {
			a2 = b2.getWorldCenter();
		}
		
        DistanceJoint j = new DistanceJoint(b1, b2, a1, a2);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Distance");
    	addJoint(j);
    	
    	return j;
	}
	
	public RopeJoint addRopeJoint(SimphyBody b1, SimphyBody b2, Vector2 a1, Vector2 a2) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
		if(a1 == null) {
			a1 = b1.getWorldCenter();
		} 
		if(a2 == null) {
			a2 = b2.getWorldCenter();
		}
		
        RopeJoint j =  new RopeJoint(b1, b2, a1, a2);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Rope");
    	addJoint(j);
    	
    	return j;
	}
	
	public Joint addRevoluteJoint(SimphyBody b1, SimphyBody b2, Vector2 a1) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
        // Unlike the spring, distance and rope joints, the anchor is passed on as given, with no
        // default for null.
        RevoluteJoint j = new RevoluteJoint(b1, b2, a1);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Revolute");
    	addJoint(j);
    	
    	return j;
	}
	
	public PrismaticJoint addPrismaticJoint(SimphyBody b1, SimphyBody b2, Vector2 a1, Vector2 a2) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
		PrismaticJoint j =  new PrismaticJoint(b1, b2, a1, a2);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Prismatic");
    	addJoint(j);
    	
    	return j;
	}
	
	public WheelJoint addWheelJoint(SimphyBody b1, SimphyBody b2, Vector2 a1, Vector2 a2) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
        WheelJoint j = new WheelJoint(b1, b2, a1, a2);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Wheel");
    	addJoint(j);
    	
    	return j;
	}
	
	public WeldJoint addWeldJoint(SimphyBody b1, SimphyBody b2, Vector2 a1) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
        WeldJoint j = new WeldJoint(b1, b2, a1);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Weld");
    	addJoint(j);
    	
    	return j;
	}
	
	public PulleyJoint addPulleyJoint(SimphyBody b1, SimphyBody b2, Vector2 a1, Vector2 a2, Vector2 ga1, Vector2 ga2) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
		// Only the ground anchors get world-centre defaults. a1 and a2 are passed on as given.
		if(ga1 == null) {
			ga1 = b1.getWorldCenter();
		} 
		if(ga2 == null) {
			ga2 = b2.getWorldCenter();
		}
		
		PulleyJoint j =  new PulleyJoint(b1, b2, a1, a2, ga1, ga2);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Pulley");
    	addJoint(j);
    	
    	return j;
	}
	
	public SpindleJoint addSpindleJoint(SimphyBody b1, SimphyBody b2, Vector2 a1, Vector2 a2) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");

		if(a1 == null) {
			a1 = b1.getWorldCenter();
		} 
		if(a2 == null) {
			a2 = b2.getWorldCenter();
		}
		
		SpindleJoint j =  new SpindleJoint(b1, b2, a1, a2);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Spindle");
    	addJoint(j);
    	
    	return j;
	}
	
	public MotorJoint addMotorJoint(SimphyBody b1, SimphyBody b2) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
		MotorJoint j =  new MotorJoint(b1, b2);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Motor");
    	addJoint(j);
    	
    	return j;
	}
	
	public AngleJoint addAngleJoint(SimphyBody b1, SimphyBody b2, Vector2 a1, Vector2 a2) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
		if(a1 == null) a1 = b1.getWorldCenter();
		if(a2 == null) a2 = b2.getWorldCenter();
		
        AngleJoint j = new AngleJoint(b1, b2);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Angle");
    	addJoint(j);
    	
    	return j;
	}
	
	public FrictionJoint addFrictionJoint(SimphyBody b1, SimphyBody b2, Vector2 a1) throws SimphyScriptException {
		if(b1 == null) b1 = SimphyFrame.instance.anchorBody;
		if(b2 == null) b2 = SimphyFrame.instance.anchorBody;
		if (b1 == b2) throw new SimphyScriptException("Cannot create a joint between the same body instance.");
		
        FrictionJoint j = new FrictionJoint(b1, b2, a1);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Friction");
    	addJoint(j);
    	
    	return j;
	}
	
	public PinJoint addPinJoint(SimphyBody b1, Vector2 a1, double frequency, double dampingRatio, double maximumForce) throws SimphyScriptException {
		
		// The body is passed on as given; there is no anchor-body default here.
		PinJoint j = new PinJoint(b1, a1, frequency, dampingRatio, maximumForce);
        
        if(AppSettings.isSimulating()) {
        	Color c  = AppSettings.randomPaletteColor();
        	j.setColor(c.darker());
        }
        j.setName("Pin");
    	addJoint(j);
    	
    	return j;
	}

	//setting force
	public void setGravity(double x, double y) {
		world.setGravity(new Vector2(x,y));
	}
	
	public Vector2 getGravity() {
		return world.getGravity();
	}
	
	/**
	 * Sample the electric field vector at a point
	 * @param wpos Point position
	 * @return Vector of Electric Field
	 */
	public Vector2 getElectricFieldAt(Vector2 wpos) {
		return SimphyFrame.instance.simulation.getElectricForce(wpos, true);
	}
	
	/**
	 * Get the Magnetic Field at specified position.
	 * @param wpos Position
	 * @return Sample of magnetic field
	 */
	public double getMagneticFieldAt(Vector2 wpos) {
		return SimphyFrame.instance.simulation.sampleFieldX(wpos);
	}
	
	/**
	 * Sample the electric potential at point.
	 * @param wpos Point position
	 * @return Electric potential at point.
	 */
	public double getElectricPotentialAt(Vector2 wpos) {
		return SimphyFrame.instance.simulation.getChargePotential(wpos);
	}
	
	//get the body at a position
	public SimphyBody getBodyAt(Vector2 wpos) {
		return SimphyFrame.instance.findTouchableBodyAt(world, wpos);
	}
	
	//set the camera for simulation
	public void setCameraBody(SimphyBody b, boolean ruler) {
		SimphyFrame.instance.cameraBody = b;
		SimphyFrame.instance.camera.setCameraBody(b);
		//select camera body
		AppSettings.setSelectedBody(b);
		// A null body detaches the camera without moving it to the origin. Passing false for ruler
		// leaves rulers and normals as they were rather than turning them off.
		if(b!= null) {
			SimphyFrame.instance.simulation.getCamera().toOrigin();
			//switch on rulers and normals
			if(ruler == true) {
				AppSettings.showRulers = ruler;
				AppSettings.showNormals = ruler;
			}
		}
	}
	
	//get the camera
	public WorldCamera getCamera() {
		return SimphyFrame.instance.simulation.getCamera();
	}
	
	/**
	 * Get a vector projected in the rotated frame of camera.
	 * @param v Vector in coordinate system with x-axis to right and y-axis to up.
	 * @return A new vector which is rotated according to angle of the camera body (if set).
	 */
	public Vector2 getVectorInCameraFrame(Vector2 v) {
		return AppSettings.projectFromAxes(v);
	}
	
	/**
	 * Get a point projected in the rotated frame of camera.
	 * @param p Point in coordinate system with x-axis to right and y-axis to up.
	 * @return A new point which is rotated according to angle of the camera body (if set).
	 */
	public Vector2 getPointInCameraFrame(Vector2 p) {
		return AppSettings.worldToLocal(p);
	}
	
	/**
	 * Get a vector projected in world frame coordinates that is unmodified by rotation
	 * of camera body.
	 * @param v Vector in camera frame
	 * @return A new vector that is in world frame.
	 */
	public Vector2 getVectorInGroundFrame(Vector2 v) {
		return AppSettings.projectToAxes(v);
	}
	
	/**
	 * Get a point projected in world frame coordinates that is unmodified by rotation
	 * of camera body.
	 * @param p Point in camera frame
	 * @return A new point that is in world frame.
	 */
	public Vector2 getPointInGroundFrame(Vector2 p) {
		return AppSettings.localToWorld(p);
	}
	
	public SimphyBody getCameraBody() {
		return SimphyFrame.instance.cameraBody;
	}
	
	//zoom to fit objects
	public void zoomToFit() {
		SimphyFrame.instance.fitSceneToBodies();
	}
	
	//load next simulation
	public void loadNextSimulation() {
		SimphyFrame.instance.openNext();
	}

	//load previous simulation
	public void loadPrevSimulation() {
		SimphyFrame.instance.openPrevious();
	}
	
	/**
	 * Set the simulation world to this timestamp.
	 * @param time Time to skip to
	 */
	public void setSimulationTime(double time) {
		SimphyFrame.instance.simulation.step(time);
	}
	
	/**
	 * Get current simulation time
	 * @return Time
	 */
	public double getSimulationTime() {
		return SimphyFrame.instance.simulation.getTime();
	}
	
	/**
	 * Get a controller from the world by name.
	 * @param name The name of controller
	 * @return AbstractBodyController or null
	 */
	public AbstractBodyController getController(String name) {
		if(name == null) return null;
		// Searches every controller list and returns the first name match. Controllers with a null
		// name never match.
		for(CopyOnWriteArrayList<AbstractBodyController> controllers : SimphyFrame.instance.simulation.getControllerLists()) {
			for(AbstractBodyController c : controllers) {
				if(name.equals(c.getName())) return c;
			}
		}	
		return null;		
	}
	
	/**
	 * Removes a body controller.
	 * @param controller AbstractBodyController
	 */
	public void removeController(AbstractBodyController controller) {
		SimphyFrame.instance.simulation.removeController(controller);	
	}
	
	/**
	 * Get a field from the world by name.
	 * @param name The name of field
	 * @return Field or null
	 */
	public Field getField(String name) {
		if(name == null) return null;
		// Returns the first field whose name matches. Fields with a null name never match.
		for(Field f : SimphyFrame.instance.simulation.getAllFields()) {
			if(name.equals(f.getName())) return f;
		}
		return null;		
	}
	
	/**
	 * Removes a field.
	 * @param field Field
	 */
	public void removeField(Field field) {
		SimphyFrame.instance.simulation.removeField(field);	
	}
	
	/**
	 * Create and register a tracer for a body
	 * @param b Body
	 * @param offset Offset of tracing in body coordinates
	 * @return A tracer
	 */
	public Tracer addTracer(SimphyBody b, Vector2 offset) {
		// A null offset means tracing from the body origin.
		if(offset == null) offset = new Vector2();
		Tracer tracer = new Tracer(b, offset);
		//do not show angular velocity
		tracer.setShowAngularVelocity(false);	
		SimphyFrame.instance.simulation.addTracer(b, tracer);
		return tracer;
	}
	
	/**
	 * Gets an array of all tracers attached to body
	 * @param b Body
	 * @return An array of tracers or null
	 */
	public Tracer[] getTracers(SimphyBody b) {
		if(b == null) return null;
		ArrayList<Tracer> tracerList = SimphyFrame.instance.simulation.getTracers(b);
		// Returns null rather than an empty array when the body has no tracers.
		if(tracerList != null) {
			return tracerList.toArray(new Tracer[0]);
		}
		else return null;
	}
	
	/**
	 * Gets an array of all tracers
	 * @return An array of tracers or null
	 */
	public Tracer[] getAllTracers() {
		Collection<ArrayList<Tracer>> tracersLists = SimphyFrame.instance.simulation.getTracerLists();
		// Returns null only when there are no tracer lists. If lists exist but are all empty, an
		// empty array is returned.
		if(tracersLists.size() == 0) return null;
		ArrayList<Tracer> all = new ArrayList<Tracer>();
		for(ArrayList<Tracer> tracers : tracersLists) {
			all.addAll(tracers);
		}
		return all.toArray(new Tracer[0]);
	}
	
	/**
	 * Remove and unregister a tracer
	 * @param tracer Tracer
	 */
	public void removeTracer(Tracer tracer) {
		if(tracer == null) return;
		ArrayList<Tracer> tracerList = SimphyFrame.instance.simulation.getTracers(tracer.getBody());
		// Removes the tracer directly from the body's list. Nothing happens if the body has no
		// list.
		if(tracerList != null) tracerList.remove(tracer);
	}
	
	/**
	 * Remove and unregister all tracers of body, if any
	 * @param body Body
	 */
	public void removeTracers(SimphyBody body) {
		SimphyFrame.instance.simulation.removeTracers(body);
	}
	
	/**
	 * Remove and unregister all tracers
	 */
	public void removeAllTracers() {
		SimphyFrame.instance.simulation.clearTracers();
	}
	
	/**
	 * Reset tracers of a body
	 * @param body Body
	 */
	public void resetTracers(SimphyBody body) {
		SimphyFrame.instance.simulation.resetTracers(body);
	}
	
	/**
	 * Reset all tracers
	 */
	public void resetAllTracers() {
		SimphyFrame.instance.simulation.resetAllTracers();
	}
	
	/**
	 * Add a Grapher widget for A simphy body.
	 * @param body Simphy Body
	 * @return A grapher, a Simphy Widget for charting values.
	 */
	public Grapher addGraph(SimphyBody body) {
		return GuiManager.addGraphWidget(body);
	}
	
	/**
	 * Add a Grapher widget for a joint.
	 * @param joint Joint
	 * @return A grapher, a Simphy Widget for charting values.
	 */
	public Grapher addGraph(Joint joint) {
		return GuiManager.addGraphWidget(joint);
	}
	
	/**
	 * Get a Grapher widget for the given object.
	 * @param o Graphed object
	 * @return A grapher, a Simphy Widget for charting values or null if not found.
	 */
	public Grapher getGraph(Object o) {
		return GuiManager.getGraphWidget(o);
	}
	
	/**
	 * Reset graphs of a simphy body
	 * @param body Simphy Body
	 */
	public void resetGraphs(SimphyBody body) {
		for(SimphyWidget w : GuiManager.getSimphyWidgets()) {
			if(w instanceof Grapher) {
				// Graphs are matched by identity, not by equals.
				if(((Grapher)w).getGraphObject() == body) ((Grapher)w).reset();
			}
		}
	}
	
	/**
	 * Reset graphs of a joint
	 * @param joint Joint
	 */
	public void resetGraphs(Joint joint) {
		for(SimphyWidget w : GuiManager.getSimphyWidgets()) {
			if(w instanceof Grapher) {
				if(((Grapher)w).getGraphObject() == joint) ((Grapher)w).reset();
			}
		}
	}
	
	/**
	 * Reset all graphs in all widgets
	 */
	public void resetAllGraphs() {
		for(SimphyWidget w : GuiManager.getSimphyWidgets()) {
			if(w instanceof Grapher) ((Grapher)w).reset();
		}
	}
	
	/**
	 * Add a Timer widget
	 * @return Timer widget for displaying time
	 */
	public Timer addTimer() {
		return GuiManager.addTimerWidget();
	}
	
	/**
	 * Reset all timers
	 */
	public void resetAllTimers() {
		for(SimphyWidget w : GuiManager.getSimphyWidgets()) {
			if(w instanceof Timer) ((Timer)w).reset();
		}
	}
	
	/**
	 * Get the canvas rendering pixel context
	 * @return A Canvas
	 */
	public WorldCanvas getCanvas() {
		// Fetching the canvas also marks it active.
		SimphyFrame.instance.worldCanvas.isCanvasActive = true;
		return SimphyFrame.instance.worldCanvas;
	}
	
	/**
	 * Get the current canvas affine transform of the world
	 * @return A Transform object that can transform vectors between
	 * world and canvas coordinate system.
	 */
	public Transform getTransform() {
		WorldCamera camera = SimphyFrame.instance.simulation.getCamera();
		// Builds an affine transform with the camera scale on the diagonal and the translation in
		// the last two values. The y translation is negated to match the downward screen y axis.
		// For example, scale 10, offset (2, 3) on an 800x600 canvas gives tx = 20 + 400 = 420 and
		// ty = -30 + 300 = 270. The width and height halves use integer division.
		return new Transform(
				(float)camera.getScale(),0, 0,
				(float)camera.getScale(),
				(float)camera.getScale()  * (float)camera.getOffset().x + SimphyFrame.instance.glCanvas.getWidth()/2,
				-(float)camera.getScale() * (float)camera.getOffset().y + SimphyFrame.instance.glCanvas.getHeight()/2
				);
	}
	
	/**
	 * Convert screen coordinate to a position in world coordinate system
	 * @param pos Position in screen
	 * @return Position in world
	 */
	public Vector2 screenToWorld(Vector2 pos) {
		return SimphyFrame.instance.screenToWorld(pos);
	}
	
	/**
	 * Convert world coordinate to a position in screen coordinate system
	 * @param pos Position in world
	 * @return Position in screen
	 */
	public Vector2 worldToScreen(Vector2 pos) {
		Vector2 v = SimphyFrame.instance.worldToScreen(pos);
		// Centres the point on the drawing surface and flips y, because world y points up while
		// screen y points down. Then it divides by PIXEL_SCALE_FACTOR. For example, if
		// worldToScreen gives (50, 20) on an 800x600 surface, the result is (450, 280) before that
		// division. getTransform uses getWidth/getHeight and no pixel scale factor, so the two can
		// disagree.
		v.set(v.x + SimphyFrame.instance.glCanvas.getSurfaceWidth()/2, -(v.y) + SimphyFrame.instance.glCanvas.getSurfaceHeight()/2);
		v.multiply(1f/RenderUtilities.PIXEL_SCALE_FACTOR);
		return v;
	}
	
	/**
	 * Get screen width of display area of simulation
	 * @return Width of display area
	 */
	public double getScreenWidth() {
		return SimphyFrame.instance.glCanvas.getWidth();
	}
	
	/**
	 * Get screen height of display area of simulation
	 * @return Height of display area
	 */
	public double getScreenHeight() {
		return SimphyFrame.instance.glCanvas.getHeight();
	}
	
	/**
	 * Set the potential and field intensity range.
	 * 
	 * @param pot Min, max values with range
	 * @param intensity Min, max values with range
	 */
	public void setMinMaxField(Vector2 pot, Vector2 intensity) {
		// The passed vectors are stored as they are, so changing them later changes the ranges.
		SimphyFrame.instance.simulation.potentialRange = pot;
		SimphyFrame.instance.simulation.intensityRange = intensity;
	}
	
	/**
	 * Returns the particle system of this world if any
	 * @return Particle system
	 */
	public ParticleSystem getParticleSystem() {
		return world.getParticleSystemList();
	}
	
	/**
	 * Returns the particle emitters of the particle system in this world
	 * @return Particle emitters or null
	 */
	public ParticleEmitter[] getParticleEmitters() {
		ParticleSystem system = getParticleSystem();
		// Returns null when the world has no particle system.
		if(system == null) return null;
		return system.getParticleEmitters().toArray(new ParticleEmitter[0]);
	}
	
}
