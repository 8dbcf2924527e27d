/*
 * Holds one constraint row as linear and angular Jacobian parts for bodies A and B, with flags
 * recording which parts are non-zero.
 */
package app.physics.solver2;

import physics.math.Capsule2;
import physics.math.Vec3;

public class Manifold2 {
    public Vec3 linearA = new Vec3();
    public Vec3 linearB = new Vec3();
    public Vec3 angularA = new Vec3();
    public Vec3 angularB = new Vec3();
    static final int LOWER_FLAG = 0x01;
    static final int UPPER_FLAG = 0x02;
    /**
     * Changed only by updateFlags; reset leaves it as it was.
     */
    int flags = 0;
    
    public void reset() {
        linearA.zero();
        linearB.zero();
        angularA.zero();
        angularB.zero();
    }
    
    /**
     * LOWER_FLAG is set when either linear part is non-zero and UPPER_FLAG when either angular
     * part is; a fully zero row leaves flags at 0.
     */
    public void updateFlags() {
        flags = 0;
        if(!Capsule2.isZero(linearA) || !Capsule2.isZero(linearB)) {
            flags |= LOWER_FLAG;
        }
        if(!Capsule2.isZero(angularA) || !Capsule2.isZero(angularB)) {
            flags |= UPPER_FLAG;
        }
    }
    
    /**
     * Reports LOWER_FLAG as of the last updateFlags call, not the current vectors.
     */
    public boolean hasLowerLimit() {
        if((flags & LOWER_FLAG) != 0) {
            return true;
        }
        return false;
    }
    
    public boolean hasUpperLimit() {
        if((flags & UPPER_FLAG) != 0) {
            return true;
        }
        return false;
    }
}
