package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Encapsulates a 3x3 matrix for implementing 2D transformations.
 */
public class Transform2D
{

    public double m11 = 1;
    public double m21 = 0;
    public double m12 = 0;
    public double m22 = 1;
    public double m13 = 0;
    public double m23 = 0;
    /**
     * The third row is made of static constants 0,0,1 and only the six instance fields vary, so
     * every matrix is affine.
     */
    public static double m31 = 0;
    public static double m32 = 0;
    public static double m33 = 1;

    public static float[] glArray={1,0,0, 0,1,0, 0,0,1};
    /**
     * These scratch objects are shared by all instances. Any result handed out from them is
     * overwritten by the next getInverse, getScale, getTranslation, translate, scale or rotate
     * call on any matrix.
     */
    private static Transform2D tmp_Transform2D=new Transform2D();
    private static Vector2 tmpVector=new Vector2();

    /**
     * Creates a new identity matrix
     */
    public Transform2D()
    {
    }

    /**
     * Creates a matrix with the given components; the third row is ignored
     */
    public Transform2D(double m11, double m12, double m13, double m21, double m22, double m23, double m31, double m32, double m33)
    {
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;
    }

    /**
     * Creates a matrix with the given components in column major ordering
     */
    public Transform2D(double m11, double m21, double m12, double m22, double m13, double m23)
    {
        // The argument order differs from the nine-argument form, so new Transform2D(1,0,0,1,0,0)
        // is the identity.
        this.m11 = m11;
        this.m21 = m21;
        this.m12 = m12;
        this.m22 = m22;
        this.m13 = m13;
        this.m23 = m23;
    }

    /**
     * Print Transform2D in readable Format
     *
     * @return String
     */
    @Override
    public String toString()
    {
        return String.format("[%f,%f,%f\n %f,%f,%f\n %f,%f,%f]", m11, m12, m13, m21, m22, m23, m31, m32, m33);
    }

    /**
     * Checks if this Transform2D is Identity
     *
     * @return Bool
     */
    public boolean isIdentity()
    {
        if (m11 == 1 && m12 == 0 && m13 == 0 && m21 == 0 && m22 == 1 && m23 == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Compares two Transform2D for equivalence
     *
     * @param obj
     * @return Bool
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if ((obj != null) && (obj instanceof Transform2D))
        {
            final Transform2D mat = (Transform2D) obj;
            // The other matrix is compared directly, leaving the shared scratch matrix untouched.
            // Comparisons are exact, so 0.0 equals -0.0 but a NaN entry never matches.
            if (m11 != mat.m11)
            {
                return false;
            }
            if (m11 != mat.m11)
            {
                return false;
            }
            if (m12 != mat.m12)
            {
                return false;
            }
            if (m13 != mat.m13)
            {
                return false;
            }
            if (m21 != mat.m21)
            {
                return false;
            }
            if (m22 != mat.m22)
            {
                return false;
            }
            if (m23 != mat.m23)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Adding 0.0 turns -0.0 into 0.0, matching equals.
        int h = 17;
        h = 31 * h + Double.hashCode(m11 + 0.0);
        h = 31 * h + Double.hashCode(m12 + 0.0);
        h = 31 * h + Double.hashCode(m13 + 0.0);
        h = 31 * h + Double.hashCode(m21 + 0.0);
        h = 31 * h + Double.hashCode(m22 + 0.0);
        h = 31 * h + Double.hashCode(m23 + 0.0);
        return h;
    }

    /**
     * Sets the matrix to the given components in row order; the third row is ignored.
     *
     */
    public Transform2D set(
            final double m11, final double m12, final double m13,
            final double m21, final double m22, final double m23,
            final double m31, final double m32, final double m33
    )
    {
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;
        return this;
    }

    /**
     * Sets the matrix to the given components in column major order
     */
    public Transform2D set(final double m11, final double m21, final double m12, final double m22, final double m13, final double m23)
    {
        this.m11 = m11;
        this.m21 = m21;
        this.m12 = m12;
        this.m22 = m22;
        this.m13 = m13;
        this.m23 = m23;
        return this;
    }

    /**
     * Copies the components of the given matrix into this matrix.
     *
     * @param matrix The matrix to copy.
     * @return This matrix for the purpose of chaining methods together.
     */
    public Transform2D set(final Transform2D matrix)
    {
        m11 = matrix.m11;
        m21 = matrix.m21;
        m12 = matrix.m12;
        m22 = matrix.m22;
        m13 = matrix.m13;
        m23 = matrix.m23;
        return this;
    }

    /**
     * Copies this matrix into the given matrix, or into a new one if none is given.
     *
     * @param to The matrix to copy into, may be null.
     * @return The matrix holding the copy.
     */
    public Transform2D copy(Transform2D to)
    {
        return (to != null ? to : new Transform2D()).set(this);
    }

    /**
     * Sets the matrix to an identity matrix
     *
     * @return This matrix for the purpose of chaining methods together.
     */
    public Transform2D setToIdentity()
    {
        return this.set(
                1.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 1.0f
        );
    }

    /**
     * Sets the Transform2D as a rotation transformation.
     * @param deg the rotation angle in radians
     * @return This matrix for the purpose of chaining methods together.
     */
    public Transform2D setToRotate(final double deg)
    {
        // Sine and cosine are rounded to float precision before they are stored.
        double sin = (float) Math.sin(deg);
        double cos = (float) Math.cos(deg);
        return this.set(
                cos, -sin, 0, 
                sin, cos, 0, 
                0, 0, 1
        );
    }

    /**
     * Calculate the rotation angle in radians
     *
     * @return Angle in radians
     */
    public double getRotationAngle()
    {
        // The angle is read from the first column, lies in (-pi, pi] and is rounded to float
        // precision.
        return (float) Math.atan2(this.m21, this.m11);
    }

    
    /**
     * Sets Transform2D as Scaling Matrix
     * @param x
     * @param y
     * @return This Transform2D modified as a scaling matrix 
     */
    public Transform2D setToScale(double x, double y)
    {
        return this.set(
                x,  0,  0,
                0,  y,  0,
                0,  0,  1
        );
    }
    /**
     * Sets Transform2D as Scaling Matrix
     * @param s
     * @return This Transform2D modified as a scaling matrix 
     */
    public Transform2D setToScale(double s)
    {
        return this.setToScale(s, s);
    }

    /**
     * Get Scale of factor of the Transform2D
     *
     * @return Vector2 each coordinate representing the scaling factor of the corresponding axis
     */
    public Vector2 getScale()
    {
        // This takes the lengths of the first two columns, so after setToScale(2,3) it gives (2,3).
        // The returned vector is the shared scratch vector.
        tmpVector.set(Math.hypot(this.m11, this.m21), Math.hypot(this.m12, this.m22));
        return tmpVector;
    }

    
    /**
     * Sets Transform2D as translation Matrix
     * @param x
     * @param y
     * @return This Transform2D modified as a translation matrix
     */
    public Transform2D setToTranslate(double x, double y)
    {
        return this.set(
                1,  0,  x,
                0,  1,  y,
                0,  0,  1
        );
    }

    /**
     * Retrieve the translation of the transform2D
     *
     * @return Vector2 representing the translation
     */
    public Vector2 getTranslation()
    {
        // Returns the shared scratch vector, overwritten by the next getScale or getTranslation.
        return tmpVector.set(this.m13, this.m23);
    }
    
    /**
     * Sets Transform2D as Translation-Rotation-Scaling Matrix
     * @param x
     * @param y
     * @param degRadians
     * @param scaleX
     * @param scaleY
     * @return This Transform2D modified as a transformation
     */
    public Transform2D setToTrnRotScl(double x, double y, double degRadians,double scaleX,double scaleY)
    {
        // This equals translate·rotate·scale: the scale acts first and multiplies the columns.
        // Example: position (1,2), angle 0 and scale (2,3) map the point (1,1) to (3,5).
        this.m13=x;
        this.m23=y;
        // A zero angle skips the trigonometry and keeps the entries exact; otherwise sine and
        // cosine are rounded to float precision.
        if (degRadians == 0.0f)
        {
            this.m11=scaleX;
            this.m12=0;

            this.m21=0;
            this.m22=scaleY;
        }
        else
        {
            final float sin = (float) Math.sin(degRadians);
            final float cos = (float) Math.cos(degRadians);

            this.m11 =cos*scaleX;
            this.m12 =-sin*scaleY;

            this.m21 =sin*scaleX;
            this.m22=cos*scaleY;
        }
        return this;
    }
    
    /**
     * Sets Transform2D as Translation-Rotation-Scaling Matrix
     * @param position
     * @param degRadians
     * @param scale
     * @return This Transform2D modified as a transformation
     */
    public Transform2D setToTrnRotScl(Vector2 position, double degRadians,Vector2 scale)
    {
        // The components are cast to float, so positions and scales keep only float precision.
        return this.setToTrnRotScl((float)position.x, (float)position.y, degRadians, (float)scale.x, (float)scale.y);
    }
    
    /**
     * Post multiplies this Transform2D with the provided Transform2D
     *
     * @param t
     * @return This Transform2D modified
     */
    public Transform2D transform(Transform2D t)
    {
        // This computes this = this·t, so t acts on points first. All arguments are evaluated
        // before set writes, so t may be this matrix itself.
        return this.set(
                m11*t.m11+m12*t.m21+0,m11*t.m12+m12*t.m22+0,m11*t.m13+m12*t.m23+m13,
                m21*t.m11+m22*t.m21+0,m21*t.m12+m22*t.m22+0,m21*t.m13+m22*t.m23+m23,
                0,0,1
            );
    }

    /**
     * Performs Matrix multiplication to pre multiply the current Transform2D matrix with the provided Transform2D
     *
     * @param t The Other Transform2D
     * @return This Transform2D modified
     */
    public Transform2D preMul(Transform2D t)
    {
        // This computes this = t·this, so t acts on points after this matrix.
        return this.set(
                t.m11*m11+t.m12*m21+0,	t.m11*m12+t.m12*m22+0,	t.m11*m13+t.m12*m23+t.m13,
                t.m21*m11+t.m22*m21+0,	t.m21*m12+t.m22*m22+0,	t.m21*m13+t.m22*m23+t.m23,
                0,	0,	1
        );
    }

    /**
     * Performs Matrix multiplication to multiply the current Transform2D matrix with the provided scalar
     *
     * @param scalar
     * @return This Transform2D modified
     */
    public Transform2D multiply(double scalar)
    {
        // The translation column is scaled as well.
        m11 *= scalar ;
        m12 *= scalar;
        m13 *= scalar;
        m21 *= scalar;
        m22 *= scalar;
        m23 *= scalar;
        return this;
    }

    /**
     * Divides the current Transform2D matrix by the provided scalar
     *
     * @param scalar
     * @return This Transform2D modified
     */
    public Transform2D divide(double scalar)
    {
        m11 /= scalar;
        m12 /= scalar;
        m13 /= scalar;
        m21 /= scalar;
        m22 /= scalar;
        m23 /= scalar;
        return this;
    }

    /**
     * Apply translation to this Transform2D
     *
     * @param transX
     * @param transY
     * @return This Transform2D modified
     */
    public Transform2D translate(double transX, double transY)
    {
        return this.transform(tmp_Transform2D.setToTranslate(transX, transY));
    }
    
    /**
     * Apply Scaling to this Transform2D
     *
     * @param scaleX
     * @param scaleY
     * @return This Transform2D modified
     */
    public Transform2D scale(double scaleX, double scaleY)
    {
        return this.transform(tmp_Transform2D.setToScale(scaleX, scaleY));
    }

    /**
     * Apply Scaling to this Transform2D
     *
     * @param scale
     * @return This Transform2D modified
     */
    public Transform2D scale(double scale)
    {
        return this.transform(tmp_Transform2D.setToScale(scale, scale));
    }

    /**
     * Apply rotation to this Transform2D
     *
     * @param rads
     * @return This Transform2D modified
     */
    public Transform2D rotate(double rads)
    {
        return this.transform(tmp_Transform2D.setToRotate(rads));
    }

    /**
     * @return the determinant of this matrix
     */
    public double getDeterminant()
    {
        return m11*m22 - m21*m12;
    }
    
    /**
     * Obtains the inverse of this matrix in a shared temporary matrix; this matrix is left unchanged.
     *
     * @return the shared Transform2D holding the inverse
     */
    public Transform2D getInverse()
    {
        // The inverse lives in the shared scratch matrix; copy it before any call that reuses that
        // matrix.
        tmp_Transform2D.set(this);
        return tmp_Transform2D.invert();
    }

    /**
     * Modifies this matrix to become it's inverse matrix.
     *
     * @return this matrix for the purpose of chaining methods together.
     */
    public Transform2D invert()
    {
        // Computes the adjugate of the 3x3 matrix whose third row is 0,0,1, then divides by the
        // determinant. All arguments are read before set writes them, so inverting in place is
        // sound. Example: the translation (5,5) has determinant 1 and inverts to the translation
        // (-5,-5). A zero determinant gives infinite or NaN entries.
        final double determinant=this.getDeterminant();
        return this.set(
                m22*m33-m23*m32,	m13*m32-m12*m33, m12*m23-m13*m22,
                m23*m31-m21*m33,	m11*m33-m13*m31, m13*m21-m11*m23,
                0,                  0,               1
        ).divide(determinant);
    }

    /**
     * Transforms the given point by this matrix.
     *
     * @param vec The vector; its x and y are overwritten with the result.
     * @return the given vector
     */
    public Vector2 transform(Vector2 vec)
    {
        // x is saved because vec.x is overwritten before y is computed.
        final double x = vec.x;
        vec.x = this.m11*x + this.m12*vec.y + this.m13;
        vec.y = this.m21*x + this.m22*vec.y + this.m23;
        return vec;
    }
    
    /**
     * Transforms the given point by this matrix.
     *
     * @param x The vector x component.
     * @param y The vector y component.
     * @return the transformed vector.
     */
    public Vector2 transform(double x, double y)
    {
        return new Vector2(
            this.m11*x + this.m12*y + this.m13,
            this.m21*x + this.m22*y + this.m23
        );
    }
    
    
    /**
     * Transforms the given direction by this matrix, ignoring the translation.
     *
     * @param vec The vector; its x and y are overwritten with the result.
     * @return the given vector
     */
    public Vector2 transformDir(Vector2 vec)
    {
        // Translation is left out, so directions are only rotated and scaled; x is saved for the
        // same reason as above.
        final double x = vec.x;
        vec.x = this.m11*x + this.m12*vec.y;
        vec.y = this.m21*x + this.m22*vec.y;
        return vec;
    }
    
    /**
     * Transforms the given direction by this matrix, ignoring the translation.
     *
     * @param x The vector x component.
     * @param y The vector y component.
     * @return the transformed vector.
     */
    public Vector2 transformDir(double x, double y)
    {
        return new Vector2(
            this.m11*x + this.m12*y,
            this.m21*x + this.m22*y
        );
    }

    public static void main(String[] args)
    {
        // Prints the identity, translation, scale and rotation matrices and their effect on sample
        // points.
        System.out.println("Mat3 I =\n" + new Transform2D(1,0,0,1, 0,0));
        System.out.println("Mat3 I =\n" + new Transform2D());
        System.out.println("Mat3 T =\n" + new Transform2D().setToTranslate(5, 5));
        System.out.println("Mat3 S =\n" + new Transform2D().setToScale(5, 5));
        System.out.println("Mat3 R =\n" + new Transform2D().setToRotate((float)(Math.PI/3)));

        System.out.println("Vec2 v" + new Vector2(1  ,0));
        System.out.println("Vec2 vT" + new Transform2D().setToTranslate(5, 5).transform(1, 0));
        System.out.println("Vec2 vS" + new Transform2D().setToScale(5, 5).transform(1, 1));
        System.out.println("Vec2 vR" + new Transform2D().setToRotate((float)(Math.PI/3)).transform(1, 0));
        
    }
}
