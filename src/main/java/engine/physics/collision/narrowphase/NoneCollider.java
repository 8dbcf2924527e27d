package engine.physics.collision.narrowphase;

/**
 * Collider for the pairs without an analytic algorithm of their own (box against box): they take
 * the generic GJK/EPA path.
 */
public class NoneCollider extends GjkCollider {

    public NoneCollider() {
        super();
    }

}
