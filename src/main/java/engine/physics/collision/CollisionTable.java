/*
 * Maps a pair of integer shape-type indices to the collider that builds contacts for that pair,
 * using a table filled once in the constructor. Most pairs share one GJK/EPA instance. A few pairs
 * get analytic colliders, and a mirrored pair uses the same class built as flipped.
 */
package engine.physics.collision;

import engine.physics.collision.narrowphase.CapsuleCollider;
import engine.physics.collision.narrowphase.Collider;
import engine.physics.collision.narrowphase.GjkCollider;
import engine.physics.collision.narrowphase.NoneCollider;
import engine.physics.collision.narrowphase.PlaneCollider;
import engine.physics.collision.narrowphase.SphereBoxCollider;
import engine.physics.collision.narrowphase.SphereSphereCollider;

/**
 * 碰撞查找表，用于获取特定碰撞形状的碰撞器.
 */
public class CollisionTable {
    /**
     * Eight rows are allocated, but only rows 0 to 5 are created and filled, in their slots 0 to
     * 5; rows 6 and 7 stay null.
     */
    public Collider[][] colliders = new Collider[8][];

    public CollisionTable() {
        for (int i = 0; i < 6; i++) {
            colliders[i] = new Collider[8];
        }

        // A single instance is stored in every pair that has no analytic collider, so all of those
        // entries share it.
        Collider gjkCollider = new GjkCollider();

        // specific colliders where available, GJK/EPA for every other pair
        colliders[0][0] = new SphereSphereCollider();
        colliders[0][1] = new SphereBoxCollider(false);
        colliders[0][2] = gjkCollider;
        colliders[0][3] = gjkCollider;
        colliders[0][4] = new PlaneCollider(false);
        colliders[0][5] = gjkCollider;
        // The flipped instance lets a pair given box first run the sphere-box code with the sphere
        // as shape1. addContactPoints then swaps the points back into the caller's order.
        colliders[1][0] = new SphereBoxCollider(true);
        colliders[1][1] = new NoneCollider();
        colliders[1][2] = gjkCollider;
        colliders[1][3] = gjkCollider;
        colliders[1][4] = gjkCollider;
        colliders[1][5] = gjkCollider;
        colliders[2][0] = gjkCollider;
        colliders[2][1] = gjkCollider;
        colliders[2][2] = gjkCollider;
        colliders[2][3] = gjkCollider;
        colliders[2][4] = gjkCollider;
        colliders[2][5] = gjkCollider;
        colliders[3][0] = gjkCollider;
        colliders[3][1] = gjkCollider;
        colliders[3][2] = gjkCollider;
        colliders[3][3] = gjkCollider;
        colliders[3][4] = gjkCollider;
        colliders[3][5] = gjkCollider;
        colliders[4][0] = new PlaneCollider(true);
        colliders[4][1] = gjkCollider;
        colliders[4][2] = gjkCollider;
        colliders[4][3] = gjkCollider;
        colliders[4][4] = new CapsuleCollider();
        colliders[4][5] = gjkCollider;
        colliders[5][0] = gjkCollider;
        colliders[5][1] = gjkCollider;
        colliders[5][2] = gjkCollider;
        colliders[5][3] = gjkCollider;
        colliders[5][4] = gjkCollider;
        colliders[5][5] = gjkCollider;

    }

    /**
     * 获取一对碰撞形状的碰撞器个体.
     *
     * @return Collider or null if none found.
     */
    public Collider getCollider(int shapeType1, int shapeType2) {
        // The indices are used with no range check, and only 0 to 5 on both sides reach an
        // assigned entry.
        return colliders[shapeType1][shapeType2];
    }

}
