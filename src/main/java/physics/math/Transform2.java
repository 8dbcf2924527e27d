package physics.math;

/**
 * Rigid transform: a world point is rotation * local + position. A new transform is the identity.
 */
public class Transform2 {

    public Vec3 position = new Vec3();
    public Matrix3 rotation = new Matrix3();
}
