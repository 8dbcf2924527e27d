/*
 * A mutable three-component vector. Every instance method except dot and copy writes into this
 * vector through set and returns it, so calls can be chained, as in v.add(w).normalize(). copy is
 * the only method that creates a new vector.
 */
package physics.math;

/**
 * Three-component vector. The instance methods change this vector and return it.
 */
public class Vec3 {

    public double x;
    public double y;
    public double z;

    /**
     * Every component starts at 0.
     */
    public Vec3() {
    }

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /**
     * set reads all three components of v before writing, so v.set(v) leaves v unchanged.
     */
    public Vec3 set(Vec3 v) {
        return set(v.x, v.y, v.z);
    }

    public Vec3 copy() {
        return new Vec3(x, y, z);
    }

    public Vec3 zero() {
        return set(0, 0, 0);
    }

    public Vec3 negate() {
        return set(-x, -y, -z);
    }

    public Vec3 add(Vec3 v) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return set(x + dx, y + dy, z + dz);
    }

    public Vec3 sub(double dx, double dy, double dz) {
        return set(x - dx, y - dy, z - dz);
    }

    public double dot(Vec3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /**
     * A zero vector stays zero.
     */
    public Vec3 normalize() {
        // For example, (0, 3, 4) has length 5 and becomes (0, 0.6, 0.8). A zero length returns
        // this unchanged, which avoids dividing by zero.
        double length = Math.sqrt(dot(this));
        return length > 0 ? set(x / length, y / length, z / length) : this;
    }
}
