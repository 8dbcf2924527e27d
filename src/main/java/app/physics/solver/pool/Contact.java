/*
 * Reusable contact record holding a constraint row, a normal, an offset and the Impulses that owns
 * it.
 */
package app.physics.solver.pool;

import physics.math.MathUtil;
import app.physics.solver2.Manifold2;
import app.physics.solver.context.Impulses;

public class Contact {
    public Manifold2 manifold = new Manifold2();
    public double normalX = 0;
    public double normalY = 0;
    public double frictionA = 0;
    public double frictionB = 0;
    public double offsetX = 0;
    public double offsetY = 0;
    public Impulses owner = null;
    
    public void reset() {
        manifold.reset();
        normalX = 0;
        normalY = 0;
        frictionA = 0;
        frictionB = 0;
        offsetX = 0;
        offsetY = 0;
        owner = null;
    }
    
    /**
     * Setting a normal also sets the friction pair to MathUtil's lower and upper bounds.
     */
    public void setNormal(double x, double y) {
        normalX = x;
        normalY = y;
        frictionA = MathUtil.LOWER_BOUND;
        frictionB = MathUtil.UPPER_BOUND;
    }
    
    public void setOffset(double x, double y) {
        offsetX = x;
        offsetY = y;
    }
}
