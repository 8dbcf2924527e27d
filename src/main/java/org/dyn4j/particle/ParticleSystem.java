package org.dyn4j.particle;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dyn4j.collision.Filter;
import org.dyn4j.collision.narrowphase.Gjk;
import org.dyn4j.collision.narrowphase.Penetration;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.Step;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.Shape;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;

/**
 * A system of equal round particles of one radius that move with the world's gravity, push and
 * drag each other like a fluid and collide with the world's bodies.
 * <p>
 * Each step the particles touching each other (closer than one diameter) are found on a grid.
 * Every touching pair has a weight w = 1 - distance / diameter; a particle's weight is the sum of
 * its pairs' weights. The pairs exchange equal and opposite velocity changes, scaled by the
 * critical velocity (one diameter per step), for pressure (from weights above 1), damping,
 * and the behaviours the {@link ParticleType} flags and {@link ParticleGroupType} flags select:
 * viscous, powder, tensile, repulsive, spring and elastic pairs, solid and barrier ejection, colour
 * mixing, walls (which never move), rigid groups (which move as one body) and no-collision
 * particles. Particles are pushed out of body fixtures (honouring the group's filter) and
 * exchange impulses with the bodies.
 * <p>
 * The particles of a group occupy one run of buffer indices, so creating a particle in a group
 * inserts it at the end of the group's run.
 */
public class ParticleSystem 
{
	/** A buffer of vectors, one per particle */
	public static class Vector2Buffer 
	{
		public Vector2[] data = new Vector2[0];
	}
	
	/** The next particle system in the world's list */
	public ParticleSystem m_next;
	
	/** Bumped every step; groups cache their statistics against it */
	public int m_timestamp;
	
	final Vector2Buffer positionBuffer = new Vector2Buffer();
	
	final Vector2Buffer velocityBuffer = new Vector2Buffer();
	
	/** Accumulated forces, applied and cleared on the next step */
	private Vector2[] forceBuffer = new Vector2[0];
	
	/** For particles of rigid groups, the position in the group's frame */
	private Vector2[] rigidBuffer = new Vector2[0];
	
	private int[] flagsBuffer = new int[0];
	
	private ParticleColor[] colorBuffer = new ParticleColor[0];
	
	private float[] weightBuffer = new float[0];
	
	private ParticleGroup[] groupBuffer = new ParticleGroup[0];
	
	/** Remaining lifetime in seconds; zero or less lives forever */
	private float[] lifetimeBuffer = new float[0];
	
	/** Creation order, for destroying by age */
	private long[] birthBuffer = new long[0];
	
	private Object[] userDataBuffer = new Object[0];
	
	private int count;
	
	private long births;
	
	/** Spring and elastic pairs: particle indices, rest length and strength */
	private int[] pairA = new int[0], pairB = new int[0];
	private float[] pairRest = new float[0], pairStrength = new float[0];
	private int pairCount;
	
	/** Touching pairs of the current step: indices, weight and unit normal from a to b */
	private int[] contactA = new int[0], contactB = new int[0];
	private float[] contactW = new float[0], contactNx = new float[0], contactNy = new float[0];
	private int contactCount;
	
	/** Grid hash: cell coordinates per particle, bucket heads and chains */
	private int[] cellX = new int[0], cellY = new int[0], next = new int[0], head = new int[0];
	
	/** Head of the chain of groups */
	ParticleGroup groupList;
	
	private final List<ParticleEmitter> emitters = new ArrayList<ParticleEmitter>();
	
	private ParticleSystemDef def;
	
	private final World world;
	
	private final Gjk gjk = new Gjk();
	
	/** The particles dragged with the pointer, or null */
	private int[] grabbed;
	
	/** The creation order of the dragged particles, sorted */
	private long[] grabbedBirths;
	
	public ParticleSystem(ParticleSystemDef def, World world) 
	{
		this.def = def;
		this.world = world;
	}
	
	public ParticleSystemDef getParticleSystemDef() 
	{
		return def;
	}
	
	public void setParticleSystemDef(ParticleSystemDef def) 
	{
		this.def = def;
	}
	
	public void setParticleRadius(float radius) 
	{
		def.radius = radius;
	}
	
	public int getParticleCount() 
	{
		return count;
	}
	
	public Vector2[] getParticlePositionBuffer() 
	{
		return positionBuffer.data;
	}
	
	public Vector2[] getParticleVelocityBuffer() 
	{
		return velocityBuffer.data;
	}
	
	public ParticleColor[] getParticleColorBuffer() 
	{
		return colorBuffer;
	}
	
	public float[] getWeightBuffer() 
	{
		return weightBuffer;
	}
	
	public int[] getParticleFlagsBuffer() 
	{
		return flagsBuffer;
	}
	
	/** The mass of one particle: density times the square of the grid spacing. */
	public float getParticleMass() 
	{
		float stride = ParticleSettings.particleStride * 2 * def.radius;
		return def.density * stride * stride;
	}
	
	public ParticleGroup getParticleGroupList() 
	{
		return groupList;
	}
	
	public Collection<ParticleEmitter> getParticleEmitters() 
	{
		return emitters;
	}
	
	// ---------------------------------------------------------------- creation and destruction
	
	/**
	 * Creates one particle; with a group it joins the end of the group's run of indices. When the
	 * maximum count is reached the oldest particle is destroyed first if destroyByAge is set.
	 * @return the particle's index, or {@link ParticleSettings#invalidParticleIndex} if the system
	 * is full
	 */
	public int createParticle(ParticleDef pd) 
	{
		if (def.maxCount > 0 && count >= def.maxCount) 
		{
			if (!def.destroyByAge || count == 0) 
			{
				return ParticleSettings.invalidParticleIndex;
			}
			int oldest = 0;
			for (int i = 1; i < count; i++) 
			{
				if (birthBuffer[i] < birthBuffer[oldest]) oldest = i;
			}
			flagsBuffer[oldest] |= ParticleType.b2_zombieParticle;
			compact();
		}
		ensureCapacity(count + 1);
		ParticleGroup group = pd.group;
		int index = group != null ? group.lastIndex : count;
		for (int i = count; i > index; i--) 
		{
			move(i - 1, i);
		}
		count++;
		positionBuffer.data[index] = pd.position.copy();
		velocityBuffer.data[index] = pd.velocity.copy();
		forceBuffer[index] = new Vector2();
		flagsBuffer[index] = pd.flags;
		colorBuffer[index] = new ParticleColor().set(pd.color);
		weightBuffer[index] = 0;
		groupBuffer[index] = group;
		float g = def.lifetimeGranularity;
		lifetimeBuffer[index] = pd.lifetime > 0 && g > 0 ? (float) Math.ceil(pd.lifetime / g) * g : pd.lifetime;
		birthBuffer[index] = births++;
		userDataBuffer[index] = pd.userData;
		for (ParticleGroup gr = groupList; gr != null; gr = gr.next) 
		{
			if (gr != group && gr.firstIndex >= index) 
			{
				gr.firstIndex++;
				gr.lastIndex++;
			}
		}
		for (int k = 0; k < pairCount; k++) 
		{
			if (pairA[k] >= index) pairA[k]++;
			if (pairB[k] >= index) pairB[k]++;
		}
		if (group != null) 
		{
			group.lastIndex++;
			rigidBuffer[index] = (group.groupFlags & ParticleGroupType.b2_rigidParticleGroup) != 0 ? group.transform.getInverseTransformed(pd.position) : null;
		}
		else 
		{
			rigidBuffer[index] = null;
		}
		return index;
	}
	
	/**
	 * Fills the definition's shapes with particles on a square grid of the stride (by default 3/4
	 * of a diameter), placed by the definition's position and angle, plus any listed positions.
	 * The particles join the definition's group if given (which keeps its settings), else a new group
	 * with the definition's flags, strength, user data and filter.
	 */
	public ParticleGroup createParticleGroup(ParticleGroupDef gd) 
	{
		Transform xf = new Transform();
		xf.setTranslation(gd.position);
		xf.setRotation(gd.angle);
		ParticleGroup group = gd.group;
		if (group == null) 
		{
			group = new ParticleGroup(this);
			group.firstIndex = group.lastIndex = count;
			group.transform.set(xf);
			group.next = groupList;
			if (groupList != null) groupList.prev = group;
			groupList = group;
			group.groupFlags = gd.groupFlags;
			group.strength = gd.strength;
			group.userData = gd.userData;
			group.filter = gd.filter;
		}
		int first = count;
		
		ParticleDef pd = new ParticleDef();
		pd.flags = gd.flags;
		pd.group = group;
		pd.lifetime = gd.lifetime;
		if (gd.color != null) pd.color.set(gd.color);
		float stride = gd.stride > 0 ? gd.stride : ParticleSettings.particleStride * 2 * def.radius;
		List<Shape> shapes = new ArrayList<Shape>();
		if (gd.shapes != null) shapes.addAll(Arrays.asList(gd.shapes).subList(0, gd.shapeCount > 0 ? gd.shapeCount : gd.shapes.length));
		else if (gd.shape != null) shapes.add(gd.shape);
		for (Shape shape : shapes) 
		{
			AABB box = shape.createAABB();
			for (double y = Math.floor(box.getMinY() / stride) * stride; y <= box.getMaxY(); y += stride) 
			{
				for (double x = Math.floor(box.getMinX() / stride) * stride; x <= box.getMaxX(); x += stride) 
				{
					Vector2 p = new Vector2(x, y);
					if (shape.contains(p)) 
					{
						createGroupParticle(pd, gd, xf, p);
					}
				}
			}
		}
		if (gd.positionData != null) 
		{
			for (int i = 0; i < gd.particleCount; i++) 
			{
				createGroupParticle(pd, gd, xf, gd.positionData[i]);
			}
		}
		// spring and elastic particles are tied to their grid neighbours at their current distance
		int last = group.lastIndex, start = Math.max(group.firstIndex, last - (count - first));
		for (int a = start; a < last; a++) 
		{
			for (int b = a + 1; b < last; b++) 
			{
				int f = flagsBuffer[a] | flagsBuffer[b];
				float strength = (f & ParticleType.b2_elasticParticle) != 0 ? def.elasticStrength : (f & ParticleType.b2_springParticle) != 0 ? def.springStrength : 0;
				double d = positionBuffer.data[a].distance(positionBuffer.data[b]);
				if (strength > 0 && d < 1.5 * stride) 
				{
					addPair(a, b, (float) d, strength * group.strength);
				}
			}
		}
		group.statisticsTimestamp = -1;
		return group;
	}
	
	private void createGroupParticle(ParticleDef pd, ParticleGroupDef gd, Transform xf, Vector2 local) 
	{
		pd.position.set(xf.getTransformed(local));
		pd.velocity.set(gd.linearVelocity).add(pd.position.difference(xf.getTranslation()).cross(gd.angularVelocity));
		createParticle(pd);
	}
	
	private void addPair(int a, int b, float rest, float strength) 
	{
		if (pairCount == pairA.length) 
		{
			int n = Math.max(16, pairCount * 2);
			pairA = Arrays.copyOf(pairA, n);
			pairB = Arrays.copyOf(pairB, n);
			pairRest = Arrays.copyOf(pairRest, n);
			pairStrength = Arrays.copyOf(pairStrength, n);
		}
		pairA[pairCount] = a;
		pairB[pairCount] = b;
		pairRest[pairCount] = rest;
		pairStrength[pairCount++] = strength;
	}
	
	/** Destroys the group's particles and unlinks the group. */
	public void destroyParticleGroup(ParticleGroup group) 
	{
		if (group == null) return;
		destroyParticlesInGroup(group, false);
		unlink(group);
	}
	
	private void unlink(ParticleGroup group) 
	{
		if (group.prev != null) group.prev.next = group.next;
		if (group.next != null) group.next.prev = group.prev;
		if (groupList == group) groupList = group.next;
		group.prev = group.next = null;
	}
	
	/**
	 * Destroys all particles of the group; the group stays (and is removed on the next step unless
	 * it can be empty). The flag for a destruction listener is accepted; the system has none.
	 */
	public void destroyParticlesInGroup(ParticleGroup group, boolean callDestructionListener) 
	{
		if (group == null) return;
		for (int i = group.firstIndex; i < group.lastIndex; i++) 
		{
			flagsBuffer[i] |= ParticleType.b2_zombieParticle;
		}
		compact();
	}
	
	/**
	 * Destroys the particles inside the shape placed by the transform.
	 * @return the number of particles destroyed
	 */
	public int destroyParticlesInShape(Convex shape, Transform xf, boolean callDestructionListener) 
	{
		int destroyed = 0;
		for (int i = 0; i < count; i++) 
		{
			if (shape.contains(positionBuffer.data[i], xf)) 
			{
				flagsBuffer[i] |= ParticleType.b2_zombieParticle;
				destroyed++;
			}
		}
		compact();
		return destroyed;
	}
	
	/** Removes zombie particles, keeping each group's run contiguous, then removes spent groups. */
	private void compact() 
	{
		int[] newIndex = new int[count + 1];
		int kept = 0;
		for (int i = 0; i < count; i++) 
		{
			newIndex[i] = kept;
			if ((flagsBuffer[i] & ParticleType.b2_zombieParticle) == 0) 
			{
				move(i, kept++);
			}
		}
		newIndex[count] = kept;
		for (int i = kept; i < count; i++) 
		{
			clear(i);
		}
		int pairs = 0;
		for (int k = 0; k < pairCount; k++) 
		{
			int a = pairA[k], b = pairB[k];
			if (newIndex[a + 1] > newIndex[a] && newIndex[b + 1] > newIndex[b]) 
			{
				pairA[pairs] = newIndex[a];
				pairB[pairs] = newIndex[b];
				pairRest[pairs] = pairRest[k];
				pairStrength[pairs++] = pairStrength[k];
			}
		}
		pairCount = pairs;
		count = kept;
		for (ParticleGroup g = groupList; g != null; g = g.next) 
		{
			g.firstIndex = newIndex[g.firstIndex];
			g.lastIndex = newIndex[g.lastIndex];
			g.statisticsTimestamp = -1;
		}
		for (ParticleGroup g = groupList; g != null; ) 
		{
			ParticleGroup n = g.next;
			if (g.firstIndex == g.lastIndex && (g.groupFlags & ParticleGroupType.b2_particleGroupCanBeEmpty) == 0) 
			{
				unlink(g);
			}
			g = n;
		}
	}
	
	private void move(int from, int to) 
	{
		if (from == to) return;
		positionBuffer.data[to] = positionBuffer.data[from];
		velocityBuffer.data[to] = velocityBuffer.data[from];
		forceBuffer[to] = forceBuffer[from];
		rigidBuffer[to] = rigidBuffer[from];
		flagsBuffer[to] = flagsBuffer[from];
		colorBuffer[to] = colorBuffer[from];
		weightBuffer[to] = weightBuffer[from];
		groupBuffer[to] = groupBuffer[from];
		lifetimeBuffer[to] = lifetimeBuffer[from];
		birthBuffer[to] = birthBuffer[from];
		userDataBuffer[to] = userDataBuffer[from];
	}
	
	private void clear(int i) 
	{
		positionBuffer.data[i] = velocityBuffer.data[i] = forceBuffer[i] = rigidBuffer[i] = null;
		colorBuffer[i] = null;
		groupBuffer[i] = null;
		userDataBuffer[i] = null;
	}
	
	private void ensureCapacity(int n) 
	{
		if (n <= flagsBuffer.length) return;
		int c = Math.max(ParticleSettings.minParticleBufferCapacity, Math.max(n, flagsBuffer.length * 2));
		positionBuffer.data = Arrays.copyOf(positionBuffer.data, c);
		velocityBuffer.data = Arrays.copyOf(velocityBuffer.data, c);
		forceBuffer = Arrays.copyOf(forceBuffer, c);
		rigidBuffer = Arrays.copyOf(rigidBuffer, c);
		flagsBuffer = Arrays.copyOf(flagsBuffer, c);
		colorBuffer = Arrays.copyOf(colorBuffer, c);
		weightBuffer = Arrays.copyOf(weightBuffer, c);
		groupBuffer = Arrays.copyOf(groupBuffer, c);
		lifetimeBuffer = Arrays.copyOf(lifetimeBuffer, c);
		birthBuffer = Arrays.copyOf(birthBuffer, c);
		userDataBuffer = Arrays.copyOf(userDataBuffer, c);
	}
	
	// ---------------------------------------------------------------- emitters
	
	/** Creates an emitter on the body and adds it to this system. */
	public ParticleEmitter createParticleEmitter(SimphyBody body) 
	{
		ParticleEmitter e = new ParticleEmitter(this);
		e.setBody(body);
		emitters.add(e);
		return e;
	}
	
	/**
	 * Creates an emitter from a saved definition: a {@link ParticleGroupCreater} when the class
	 * name says so, else a {@link ParticleEmitter}. Rate and lifetime are taken when positive.
	 * @return the emitter, or null without a body
	 */
	public ParticleEmitter createParticleEmitter(ParticleEmitterDef d) 
	{
		if (d.body == null) return null;
		ParticleEmitter e;
		if (d.className != null && d.className.endsWith("ParticleGroupCreater")) 
		{
			e = createParticleGroup(d.body, d.flags, d.groupFlags);
		}
		else 
		{
			e = createParticleEmitter(d.body);
			e.setParticleFlags(d.flags);
			e.getGroup().setGroupFlags(d.groupFlags | ParticleGroupType.b2_particleGroupCanBeEmpty);
		}
		if (d.name != null) e.setName(d.name);
		e.setSpeed(d.speed);
		e.setAngles(d.angle, d.range);
		if (d.emitRate > 0) e.setEmitRate(d.emitRate);
		if (d.lifeTime > 0) e.setLifeTime(d.lifeTime);
		e.setMaxParticleCount(d.maxParticleCount);
		e.emitFromOriginOnly(d.emitFromOrigin);
		e.setEnabled(d.enabled);
		return e;
	}
	
	/** Creates an emitter that turns the body's shapes into one particle group. */
	public ParticleGroupCreater createParticleGroup(SimphyBody body, int flags, int groupFlags) 
	{
		ParticleGroupCreater c = new ParticleGroupCreater(this, body, flags, groupFlags);
		emitters.add(c);
		return c;
	}
	
	/**
	 * Removes the emitters of the body. A group creator's particles go with it; an emitter's
	 * particles stay.
	 * @return true if an emitter was removed
	 */
	public boolean removeParticleEmitter(SimphyBody body) 
	{
		boolean removed = false;
		for (ParticleEmitter e : new ArrayList<ParticleEmitter>(emitters)) 
		{
			if (e.m_body == body) 
			{
				if (e instanceof ParticleGroupCreater) 
				{
					destroyParticleGroup(e.getGroup());
				}
				e.setGroup(null);
				emitters.remove(e);
				removed = true;
			}
		}
		return removed;
	}
	
	// ---------------------------------------------------------------- group operations
	
	/** Called by a group before its flags change; a group turning rigid records its shape. */
	void setGroupFlags(ParticleGroup group, int newFlags) 
	{
		if ((newFlags & ParticleGroupType.b2_rigidParticleGroup) != 0 && (group.groupFlags & ParticleGroupType.b2_rigidParticleGroup) == 0) 
		{
			for (int i = group.firstIndex; i < group.lastIndex; i++) 
			{
				rigidBuffer[i] = group.transform.getInverseTransformed(positionBuffer.data[i]);
			}
		}
	}
	
	/** Spreads the force evenly over the particles; it acts during the next step. */
	void applyForce(int first, int last, Vector2 force) 
	{
		if (last <= first) return;
		double s = 1.0 / (last - first);
		for (int i = first; i < last; i++) 
		{
			forceBuffer[i].add(force.x * s, force.y * s);
		}
	}
	
	/** Spreads the impulse evenly over the particles. */
	void applyLinearImpulse(int first, int last, Vector2 impulse) 
	{
		if (last <= first) return;
		double s = 1.0 / (getParticleMass() * (last - first));
		for (int i = first; i < last; i++) 
		{
			velocityBuffer.data[i].add(impulse.x * s, impulse.y * s);
		}
	}
	
	void applyTranslation(int first, int last, Vector2 translation) 
	{
		for (int i = first; i < last; i++) 
		{
			positionBuffer.data[i].add(translation);
		}
	}
	
	/** Sets the velocity of the particles. */
	void applyVelocity(int first, int last, Vector2 velocity) 
	{
		for (int i = first; i < last; i++) 
		{
			velocityBuffer.data[i].set(velocity);
		}
	}
	
	// ---------------------------------------------------------------- pointer
	
	/**
	 * Lets the pointer drag particles: while the first button is held over particles (within two
	 * diameters) they are pulled toward the pointer; releasing the button lets them go.
	 * @return true while particles are dragged, so the caller leaves the pointer alone
	 */
	public boolean poll(GestureListener gestures, KeyboardHandler keyboard) 
	{
		Point p = gestures.getPosition();
		if (!gestures.isHeld(MouseEvent.BUTTON1) || p == null || SimphyFrame.instance == null) 
		{
			grabbed = null;
			return false;
		}
		Vector2 w = SimphyFrame.instance.screenToWorld(new Vector2(p.x, p.y));
		double reach = 4 * def.radius;
		if (grabbed == null) 
		{
			int[] found = new int[count];
			int n = 0;
			for (int i = 0; i < count; i++) 
			{
				if (positionBuffer.data[i].distanceSquared(w) <= reach * reach) found[n++] = i;
			}
			if (n == 0) return false;
			grabbed = Arrays.copyOf(found, n);
			grabbedBirths = new long[n];
			for (int k = 0; k < n; k++) grabbedBirths[k] = birthBuffer[grabbed[k]];
			Arrays.sort(grabbedBirths);
		}
		double dt = world.getSettings().getStepFrequency();
		for (int i = 0; i < count; i++) 
		{
			if (Arrays.binarySearch(grabbedBirths, birthBuffer[i]) >= 0 && (flagsBuffer[i] & ParticleType.b2_wallParticle) == 0) 
			{
				velocityBuffer.data[i].set(positionBuffer.data[i].to(w).multiply(0.5 / dt));
			}
		}
		return true;
	}
	
	// ---------------------------------------------------------------- stepping
	
	/**
	 * Advances the system by the step: runs the emitters, then moves the particles in
	 * particeSystemIteration sub-steps (at least one).
	 */
	public void solve(Step step) 
	{
		double dt = step.getDeltaTime();
		for (ParticleEmitter e : new ArrayList<ParticleEmitter>(emitters)) 
		{
			e.step(dt);
		}
		int iterations = Math.max(1, def.particeSystemIteration);
		for (int k = 0; k < iterations; k++) 
		{
			solveStep(dt / iterations);
		}
		m_timestamp++;
	}
	
	private void solveStep(double dt) 
	{
		for (ParticleGroup g = groupList; g != null; g = g.next) 
		{
			if ((g.groupFlags & ParticleGroupType.b2_particleGroupWillBeDestroyed) != 0) 
			{
				for (int i = g.firstIndex; i < g.lastIndex; i++) flagsBuffer[i] |= ParticleType.b2_zombieParticle;
				g.groupFlags &= ~ParticleGroupType.b2_particleGroupCanBeEmpty;
			}
			g.groupFlags &= ~ParticleGroupType.b2_particleGroupNeedsUpdateDepth;
		}
		for (int i = 0; i < count; i++) 
		{
			if (lifetimeBuffer[i] > 0 && (lifetimeBuffer[i] -= dt) <= 0) flagsBuffer[i] |= ParticleType.b2_zombieParticle;
		}
		compact();
		if (count == 0 || dt <= 0) return;
		
		float mass = getParticleMass();
		Vector2 g = world.getGravity().product(def.gravityScale * dt);
		for (int i = 0; i < count; i++) 
		{
			Vector2 v = velocityBuffer.data[i];
			if ((flagsBuffer[i] & ParticleType.b2_wallParticle) != 0) 
			{
				v.zero();
			}
			else 
			{
				v.add(g).add(forceBuffer[i].multiply(dt / mass));
			}
			forceBuffer[i].zero();
		}
		findContacts();
		solvePairs(dt);
		solveRigid();
		double critical = 2 * def.radius / dt;
		for (int i = 0; i < count; i++) 
		{
			Vector2 v = velocityBuffer.data[i];
			double m = v.getMagnitude();
			if (m > critical) v.multiply(critical / m);
		}
		solveBodies(dt, true);
		solveRigid();
		for (int i = 0; i < count; i++) 
		{
			positionBuffer.data[i].add(velocityBuffer.data[i].x * dt, velocityBuffer.data[i].y * dt);
		}
		for (ParticleGroup gr = groupList; gr != null; gr = gr.next) 
		{
			if ((gr.groupFlags & ParticleGroupType.b2_rigidParticleGroup) != 0 && gr.lastIndex > gr.firstIndex) 
			{
				gr.transform.rotate(gr.angularVelocity * dt, gr.center);
				gr.transform.translate(gr.linearVelocity.product(dt));
				for (int i = gr.firstIndex; i < gr.lastIndex; i++) 
				{
					if (rigidBuffer[i] != null) positionBuffer.data[i].set(gr.transform.getTransformed(rigidBuffer[i]));
				}
			}
		}
		if (def.strictContactCheck) 
		{
			solveBodies(0, false);
		}
	}
	
	private static int hash(int x, int y) 
	{
		return x * 73856093 ^ y * 19349663;
	}
	
	/** Finds the touching pairs with a grid of cells one diameter wide. */
	private void findContacts() 
	{
		double d = 2 * def.radius;
		if (cellX.length < count) 
		{
			cellX = new int[flagsBuffer.length];
			cellY = new int[flagsBuffer.length];
			next = new int[flagsBuffer.length];
		}
		int size = Integer.highestOneBit(Math.max(16, count) * 2);
		if (head.length != size) head = new int[size];
		Arrays.fill(head, -1);
		int mask = size - 1;
		for (int i = 0; i < count; i++) 
		{
			weightBuffer[i] = 0;
			cellX[i] = (int) Math.floor(positionBuffer.data[i].x / d);
			cellY[i] = (int) Math.floor(positionBuffer.data[i].y / d);
			int h = hash(cellX[i], cellY[i]) & mask;
			next[i] = head[h];
			head[h] = i;
		}
		contactCount = 0;
		for (int a = 0; a < count; a++) 
		{
			if ((flagsBuffer[a] & ParticleType.b2_noCollisionParticle) != 0) continue;
			Vector2 pa = positionBuffer.data[a];
			for (int dx = -1; dx <= 1; dx++) 
			{
				for (int dy = -1; dy <= 1; dy++) 
				{
					int cx = cellX[a] + dx, cy = cellY[a] + dy;
					for (int b = head[hash(cx, cy) & mask]; b >= 0; b = next[b]) 
					{
						if (b <= a || cellX[b] != cx || cellY[b] != cy || (flagsBuffer[b] & ParticleType.b2_noCollisionParticle) != 0) continue;
						double rx = positionBuffer.data[b].x - pa.x, ry = positionBuffer.data[b].y - pa.y;
						double dist2 = rx * rx + ry * ry;
						if (dist2 >= d * d) continue;
						double dist = Math.sqrt(dist2);
						addContact(a, b, (float) (1 - dist / d), dist > 0 ? (float) (rx / dist) : 1f, dist > 0 ? (float) (ry / dist) : 0f);
					}
				}
			}
		}
	}
	
	private void addContact(int a, int b, float w, float nx, float ny) 
	{
		if (contactCount == contactA.length) 
		{
			int n = Math.max(64, contactCount * 2);
			contactA = Arrays.copyOf(contactA, n);
			contactB = Arrays.copyOf(contactB, n);
			contactW = Arrays.copyOf(contactW, n);
			contactNx = Arrays.copyOf(contactNx, n);
			contactNy = Arrays.copyOf(contactNy, n);
		}
		contactA[contactCount] = a;
		contactB[contactCount] = b;
		contactW[contactCount] = w;
		contactNx[contactCount] = nx;
		contactNy[contactCount++] = ny;
		weightBuffer[a] += w;
		weightBuffer[b] += w;
	}
	
	/** Relaxation passes over the spring and elastic pairs per step */
	private static final int PAIR_ITERATIONS = 20;
	
	/** Weights above this give no more pressure */
	private static final float MAX_WEIGHT = 5;
	
	/** The pressure of a particle from its weight, in units of the critical velocity. */
	private float pressure(int i) 
	{
		int f = flagsBuffer[i];
		if ((f & ParticleType.b2_powderParticle) != 0) return 0;
		float s = def.pressureStrength + ((f & ParticleType.b2_staticPressureParticle) != 0 ? def.staticPressureStrength : 0);
		return s * Math.min(Math.max(weightBuffer[i] - ParticleSettings.minParticleWeight, 0), MAX_WEIGHT - ParticleSettings.minParticleWeight);
	}
	
	/** Exchanges the velocity changes of the touching pairs and of the spring and elastic pairs. */
	private void solvePairs(double dt) 
	{
		double critical = 2 * def.radius / dt;
		Vector2[] v = velocityBuffer.data;
		for (int k = 0; k < contactCount; k++) 
		{
			int a = contactA[k], b = contactB[k];
			int fa = flagsBuffer[a], fb = flagsBuffer[b], f = fa | fb;
			double ma = (fa & ParticleType.b2_wallParticle) != 0 ? 0 : 1, mb = (fb & ParticleType.b2_wallParticle) != 0 ? 0 : 1;
			if (ma + mb == 0) continue;
			// a wall takes no share, so its partner takes the whole change
			double ka = 2 * ma / (ma + mb), kb = 2 * mb / (ma + mb);
			double w = contactW[k], nx = contactNx[k], ny = contactNy[k];
			ParticleGroup ga = groupBuffer[a], gb = groupBuffer[b];
			// push apart (positive) or pull together (negative), in velocity
			double push = (pressure(a) + pressure(b)) * w * critical;
			double vn = (v[b].x - v[a].x) * nx + (v[b].y - v[a].y) * ny;
			if (vn < 0) push -= 0.5 * def.dampingStrength * w * vn;
			if ((f & ParticleType.b2_powderParticle) != 0 && w > 1 - ParticleSettings.particleStride) 
			{
				push += def.powderStrength * (w - (1 - ParticleSettings.particleStride)) * critical;
			}
			if ((f & (ParticleType.b2_wallParticle | ParticleType.b2_barrierParticle)) != 0 && w > 1 - ParticleSettings.particleStride) 
			{
				// walls and barriers keep others at the grid spacing, so nothing leaks through them
				push += (w - (1 - ParticleSettings.particleStride)) * critical;
			}
			if ((f & ParticleType.b2_tensileParticle) != 0) 
			{
				push -= def.surfaceTensionPressureStrength * w * (2 - weightBuffer[a] - weightBuffer[b]) * 0.5 * critical;
			}
			if (ga != gb) 
			{
				if ((fa & fb & ParticleType.b2_repulsiveParticle) != 0) push += def.repulsiveStrength * w * critical * 0.5;
				boolean solid = (ga != null && (ga.groupFlags & ParticleGroupType.b2_solidParticleGroup) != 0) || (gb != null && (gb.groupFlags & ParticleGroupType.b2_solidParticleGroup) != 0);
				if (solid || (f & ParticleType.b2_barrierParticle) != 0) push += def.ejectionStrength * w * critical * 0.5;
			}
			double cap = ParticleSettings.b2_maxParticleForce * critical;
			push = Math.max(-cap, Math.min(push, cap));
			v[a].subtract(nx * push * ka, ny * push * ka);
			v[b].add(nx * push * kb, ny * push * kb);
			if ((f & ParticleType.b2_viscousParticle) != 0) 
			{
				double s = 0.25 * def.viscousStrength * w;
				double dx = (v[b].x - v[a].x) * s, dy = (v[b].y - v[a].y) * s;
				v[a].add(dx * ka, dy * ka);
				v[b].subtract(dx * kb, dy * kb);
			}
			if ((fa & fb & ParticleType.b2_colorMixingParticle) != 0) 
			{
				colorBuffer[a].mix(colorBuffer[b], def.colorMixingStrength);
			}
		}
		// the pairs are relaxed in several passes on the positions the velocities lead to, so a
		// stretch spreads through a whole group within the step
		for (int pass = 0; pass < PAIR_ITERATIONS; pass++) 
		for (int k = 0; k < pairCount; k++) 
		{
			int a = pairA[k], b = pairB[k];
			Vector2 d = positionBuffer.data[a].to(positionBuffer.data[b]).add((v[b].x - v[a].x) * dt, (v[b].y - v[a].y) * dt);
			double len = d.normalize();
			double s = 0.5 * pairStrength[k] * (len - pairRest[k]) / dt;
			double ma = (flagsBuffer[a] & ParticleType.b2_wallParticle) != 0 ? 0 : 1, mb = (flagsBuffer[b] & ParticleType.b2_wallParticle) != 0 ? 0 : 1;
			if (ma + mb == 0) continue;
			double ka = 2 * ma / (ma + mb), kb = 2 * mb / (ma + mb);
			v[a].add(d.x * s * ka, d.y * s * ka);
			v[b].subtract(d.x * s * kb, d.y * s * kb);
		}
	}
	
	/** Gives the particles of each rigid group the velocity of one rigid body with the group's momentum. */
	private void solveRigid() 
	{
		for (ParticleGroup g = groupList; g != null; g = g.next) 
		{
			if ((g.groupFlags & ParticleGroupType.b2_rigidParticleGroup) == 0 || g.lastIndex == g.firstIndex) continue;
			g.statisticsTimestamp = -1;
			g.updateStatistics();
			for (int i = g.firstIndex; i < g.lastIndex; i++) 
			{
				g.getLinearVelocityFromWorldPoint(positionBuffer.data[i], velocityBuffer.data[i]);
			}
		}
	}
	
	/**
	 * Stops particles that would enter a body's fixture during the step (dt), exchanging the
	 * impulse with the body, and moves them back to the surface where they would still overlap it.
	 * With exchange false only the positions are corrected.
	 */
	private void solveBodies(double dt, boolean exchange) 
	{
		double r = def.radius;
		float mass = getParticleMass();
		Circle circle = new Circle(r);
		Transform pxf = new Transform();
		Penetration pen = new Penetration();
		for (Body body : world.getBodies()) 
		{
			if (!body.isActive()) continue;
			Transform bxf = body.getTransform();
			Mass bm = body.getMass();
			for (BodyFixture fixture : body.getFixtures()) 
			{
				if (fixture.isSensor()) continue;
				Convex shape = fixture.getShape();
				AABB box = shape.createAABB(bxf);
				for (int i = 0; i < count; i++) 
				{
					Vector2 p = positionBuffer.data[i];
					Vector2 v = velocityBuffer.data[i];
					Vector2 q = p.sum(v.x * dt, v.y * dt);
					if (Math.max(p.x, q.x) + r < box.getMinX() || Math.min(p.x, q.x) - r > box.getMaxX() || Math.max(p.y, q.y) + r < box.getMinY() || Math.min(p.y, q.y) - r > box.getMaxY()) continue;
					ParticleGroup group = groupBuffer[i];
					Filter filter = group != null ? group.filter : null;
					if (filter != null && !filter.isAllowed(fixture.getFilter())) continue;
					pxf.setTranslation(q);
					pen.clear();
					if (!gjk.detect(shape, bxf, circle, pxf, pen)) continue;
					Vector2 n = pen.getNormal();
					boolean wall = (flagsBuffer[i] & ParticleType.b2_wallParticle) != 0;
					Vector2 point = q.difference(n.x * r, n.y * r);
					Vector2 rb = body.getWorldCenter().to(point);
					Vector2 vb = body.getLinearVelocity().sum(rb.cross(body.getAngularVelocity()));
					Vector2 rel = v.difference(vb);
					double vn = rel.dot(n);
					// the overlap left once the approach is stopped is removed by moving the particle
					double overlap = pen.getDepth() + Math.min(vn, 0) * dt;
					if (!wall && overlap > 0) p.add(n.x * overlap, n.y * overlap);
					if (!exchange || vn >= 0) continue;
					double rn = rb.cross(n);
					double kb = bm.getInverseMass() + bm.getInverseInertia() * rn * rn;
					if (wall && kb == 0) continue;
					// impulse on the particle along n that stops the approach; a wall particle does not move
					double lambda = wall ? -vn / kb : -vn / (1 / mass + kb);
					Vector2 t = rel.difference(n.product(vn));
					double vt = t.normalize();
					double rt = rb.cross(t);
					double kt = bm.getInverseMass() + bm.getInverseInertia() * rt * rt;
					double lt = wall ? 0 : Math.min(vt / (1 / mass + kt), fixture.getFriction() * lambda);
					Vector2 j = n.product(lambda).subtract(t.product(lt));
					if (!wall) v.add(j.x / mass, j.y / mass);
					if (kb > 0) 
					{
						body.setAsleep(false);
						body.applyImpulse(j.getNegative(), point);
					}
				}
			}
		}
	}
}
