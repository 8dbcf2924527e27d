package physics.math;

/**
 * 3x3 matrix; mRC is row R, column C. A new matrix is the identity.
 */
public class Matrix3 {

    public double m00 = 1, m01, m02;
    public double m10, m11 = 1, m12;
    public double m20, m21, m22 = 1;
}
