package physics.broadphase.bodies;

import physics.broadphase.callbacks.Body2Listener;
import physics.math.Transform2;
import physics.shapes.Shape2;

/**
 * A shape attached to a body, with its world transform, surface coefficients and an optional
 * contact listener.
 */
public class Body2 {
    public AxisList body;
    public Shape2 shape;
    public Transform2 transform = new Transform2();
    public double friction;
    public double restitution;
    public Body2Listener listener;
}
