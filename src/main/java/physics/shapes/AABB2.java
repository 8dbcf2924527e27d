package physics.shapes;

import physics.math.Vec3;

/**
 * Axis-aligned box from min to max.
 */
public class AABB2 {

    public Vec3 min = new Vec3();
    public Vec3 max = new Vec3();

    public AABB2 set(Vec3 min, Vec3 max) {
        this.min.set(min);
        this.max.set(max);
        return this;
    }
}
