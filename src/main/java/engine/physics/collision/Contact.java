/*
 * Holds one contact: a point on each shape, the penetration depth and a feature id.
 */
package engine.physics.collision;

import physics.math.Vec3;

/**
 * 碰撞结构保存了碰撞点的两个点以及碰撞深度.
 */
public class Contact {
    public Vec3 pointOnA = new Vec3();
    public Vec3 pointOnB = new Vec3();
    public double depth = 0;
    public int featureId = 0;

}
