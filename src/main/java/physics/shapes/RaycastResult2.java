/*
 * Raycast hit: point, surface normal, and fraction along the segment from start (0) to end (1).
 */
package physics.shapes;

import physics.math.Vec3;

public class RaycastResult2 {
    public Vec3 point;
    public Vec3 normal;
    public double fraction;

    public RaycastResult2() {
        point = new Vec3();
        normal = new Vec3();
        fraction = 0;
    }
}
