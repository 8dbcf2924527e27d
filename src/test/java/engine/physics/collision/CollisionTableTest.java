/*
 * Checks that the collision table gives each pair of shape type codes its narrow-phase collider,
 * and that those colliders report the expected contacts. Every case goes through collide, which
 * looks up the collider from both shapes' type codes in the caller's order and lets it fill a
 * fresh ContactBuffer. single then demands exactly one contact with a given depth and normal. The
 * last test calls the GJK/EPA solver directly to check its separation distance, its witness points
 * and the shape it leaves in the holder.
 */
package engine.physics.collision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import engine.physics.collision.narrowphase.CapsuleCollider;
import engine.physics.collision.narrowphase.GjkCollider;
import engine.physics.collision.narrowphase.NoneCollider;
import engine.physics.collision.narrowphase.PlaneCollider;
import engine.physics.collision.narrowphase.ShapeHolder;
import engine.physics.collision.narrowphase.SphereBoxCollider;
import engine.physics.collision.narrowphase.SphereSphereCollider;
import engine.physics.collision.narrowphase.gjkEpa.GjkEpaSolver;
import engine.physics.shapes.Box;
import engine.physics.shapes.Capsule;
import physics.math.Transform2;
import physics.math.Vec3;
import physics.shapes.ConvexHull;
import physics.shapes.Cylinder;
import physics.shapes.Shape2;
import physics.shapes.Sphere;

class CollisionTableTest {

    /**
     * One table serves every test, so each lookup in the class returns colliders from the same
     * instance.
     */
    static final CollisionTable TABLE = new CollisionTable();

    /**
     * Only the position is set; the rotation is what a new Transform2 holds, and the arithmetic
     * below treats that as unrotated.
     */
    static Transform2 at(double x, double y, double z) {
        Transform2 t = new Transform2();
        t.position.set(x, y, z);
        return t;
    }

    static ContactBuffer collide(Shape2 s1, Transform2 t1, Shape2 s2, Transform2 t2) {
        ContactBuffer out = new ContactBuffer();
        // A new ShapeHolder per call means no case sees what an earlier one left in a holder.
        TABLE.getCollider(s1.getType(), s2.getType()).collideOriented(out, s1, s2, t1, t2, new ShapeHolder());
        return out;
    }

    static void assertVec(double x, double y, double z, Vec3 v, double eps) {
        assertEquals(x, v.x, eps, "x");
        assertEquals(y, v.y, eps, "y");
        assertEquals(z, v.z, eps, "z");
    }

    // One contact with the given depth and normal (from shape 2 toward shape 1).
    static Contact single(ContactBuffer out, double depth, double nx, double ny, double nz, double eps) {
        assertEquals(1, out.count);
        assertEquals(depth, out.contacts[0].depth, eps);
        // The normal is read from the buffer's workspace vector, not from the contact itself.
        assertVec(nx, ny, nz, out.workspace, eps);
        return out.contacts[0];
    }

    @Test
    void tablePicksTheColliderForEachShapePair() {
        assertInstanceOf(SphereSphereCollider.class, TABLE.getCollider(0, 0));
        assertInstanceOf(SphereBoxCollider.class, TABLE.getCollider(0, 1));
        assertInstanceOf(SphereBoxCollider.class, TABLE.getCollider(1, 0));
        assertInstanceOf(NoneCollider.class, TABLE.getCollider(1, 1));
        assertInstanceOf(PlaneCollider.class, TABLE.getCollider(4, 0));
        assertInstanceOf(CapsuleCollider.class, TABLE.getCollider(4, 4));
        // assertSame compares identity, so two different type pairs are served by one collider
        // object.
        assertSame(TABLE.getCollider(2, 5), TABLE.getCollider(5, 3));
        assertInstanceOf(GjkCollider.class, TABLE.getCollider(2, 5));
    }

    @Test
    void spheresTouchUpToTheirRadiusSum() {
        // The radius sum of 2 against a centre gap of 1.5 gives depth 0.5 along +x; A's point is
        // 1.5 - 1 = 0.5 and B's point is 0 + 1 = 1.
        Contact c = single(collide(new Sphere(1), at(1.5, 0, 0), new Sphere(1), at(0, 0, 0)), 0.5, 1, 0, 0, 1e-12);
        assertVec(0.5, 0, 0, c.pointOnA, 1e-12);
        assertVec(1, 0, 0, c.pointOnB, 1e-12);
        // At a gap of exactly 2 the spheres only touch, and no contact is reported.
        assertEquals(0, collide(new Sphere(1), at(2, 0, 0), new Sphere(1), at(0, 0, 0)).count);
    }

    @Test
    void sphereAgainstBoxOutsideInsideAndFlipped() {
        Box box = new Box(1, 1, 1);
        // The face is at x = 1 and the centre at 1.25, so the 0.5 radius reaches 0.25 past it.
        single(collide(new Sphere(0.5), at(1.25, 0, 0), box, at(0, 0, 0)), 0.25, 1, 0, 0, 1e-8);

        // Centre inside: the depth is the gap to the nearest face plus the radius.
        Contact inside = single(collide(new Sphere(0.5), at(0.75, 0.1, 0), box, at(0, 0, 0)), 0.75, 1, 0, 0, 1e-12);
        // The gap of 0.25 to the face plus the 0.5 radius gives 0.75; A's point is the centre
        // pushed back by the radius, 0.75 - 0.5 = 0.25, and B's point is on the face at x = 1 with
        // the same y.
        assertVec(0.25, 0.1, 0, inside.pointOnA, 1e-12);
        assertVec(1, 0.1, 0, inside.pointOnB, 1e-12);

        // Box first: the normal and the points follow the caller's order.
        Contact flipped = single(collide(box, at(0, 0, 0), new Sphere(0.5), at(1.25, 0, 0)), 0.25, -1, 0, 0, 1e-8);
        // With the box as shape 1, its face point at x = 1 is A's, and the sphere's surface point
        // 1.25 - 0.5 = 0.75 is B's.
        assertVec(1, 0, 0, flipped.pointOnA, 1e-8);
        assertVec(0.75, 0, 0, flipped.pointOnB, 1e-12);
    }

    @Test
    void crossedCapsulesTouchAtTheirClosestSegmentPoints() {
        Transform2 alongZ = at(0.8, 0, 0);
        // These four entries turn the second capsule so its segment lies along z, while the first
        // capsule's segment stays along y.
        alongZ.rotation.m11 = 0;
        alongZ.rotation.m12 = -1;
        alongZ.rotation.m21 = 1;
        alongZ.rotation.m22 = 0;
        // Segment A runs along y at x = 0 and segment B along z at x = 0.8; their closest points
        // (0,0,0) and (0.8,0,0) are 0.8 apart against a radius sum of 1, so the depth is 0.2 with
        // the normal from B toward A, -x.
        Contact c = single(collide(new Capsule(0.5, 1), at(0, 0.3, 0), new Capsule(0.5, 1), alongZ), 0.2, -1, 0, 0, 1e-12);
        // A's point is 0 + 0.5, and B's point is 0.8 - 0.5 = 0.3.
        assertVec(0.5, 0, 0, c.pointOnA, 1e-12);
        assertVec(0.3, 0, 0, c.pointOnB, 1e-12);
    }

    @Test
    void sphereAgainstCapsuleInBothOrders() {
        // The capsule's segment passes (0, 0.5, 0), 0.8 from the sphere's centre, so the depth is
        // 1 - 0.8 = 0.2 along +x.
        single(collide(new Sphere(0.5), at(0.8, 0.5, 0), new Capsule(0.5, 1), at(0, 0, 0)), 0.2, 1, 0, 0, 1e-12);
        // Beyond the segment end the cap is round.
        single(collide(new Capsule(0.5, 1), at(0, 0, 0), new Sphere(0.5), at(0, 1.9, 0)), 0.1, 0, -1, 0, 1e-12);
    }

    @Test
    void overlappingBoxesGetOneContactThroughGjkEpa() {
        // The boxes overlap 0.2 along x and 1.7 along y, so the shallower x axis wins and the
        // normal points from B back toward A.
        Contact c = single(collide(new Box(1, 1, 1), at(0, 0, 0), new Box(1, 1, 1), at(1.8, 0.3, 0)), 0.2, -1, 0, 0, 1e-6);
        // A's point lies on A's face at x = 1, and B's point on B's face at 1.8 - 1 = 0.8.
        assertEquals(1.0, c.pointOnA.x, 1e-6);
        assertEquals(0.8, c.pointOnB.x, 1e-6);
    }

    // A hull is its vertices grown by the margin; a cylinder's core is shrunk by it first.
    @Test
    void generalConvexPairsCollideWithinTheirMargins() {
        Vec3[] cube = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the sign of x, y and z, giving all eight corners of a unit
            // cube centred at the origin.
            cube[i] = new Vec3((i & 1) == 0 ? -0.5 : 0.5, (i & 2) == 0 ? -0.5 : 0.5, (i & 4) == 0 ? -0.5 : 0.5);
        }
        ConvexHull hull = new ConvexHull(cube);
        Cylinder cylinder = new Cylinder(0.5, 0.5);
        // At 1.05 the cylinder's side starts at x = 0.55, 0.05 past the cube face, which is
        // further than the 0.04 the hull reaches at 1.0.
        assertEquals(0, collide(hull, at(0, 0, 0), cylinder, at(1.05, 0, 0)).count);
        // At 1.0 the cylinder's side sits exactly on the face at x = 0.5, so the whole 0.04 depth
        // comes from the margin.
        single(collide(hull, at(0, 0, 0), cylinder, at(1.0, 0, 0)), 0.04, -1, 0, 0, 1e-9);
        // Overlapping cores take the EPA path.
        single(collide(hull, at(0, 0, 0), cylinder, at(0.8, 0, 0)), 0.24, -1, 0, 0, 1e-6);
    }

    @Test
    void solverReportsCoreDistanceWitnessesAndKeepsItsCache() {
        GjkEpaSolver solver = GjkEpaSolver.getInstance();
        ShapeHolder holder = new ShapeHolder();
        Box box = new Box(1, 1, 1);
        assertEquals(0, solver.solve(box, new Sphere(0.5), at(0, 0, 0), at(0.5, 3, 0.2), holder));
        // The box's core face stands at y = 0.96 and the sphere's core is its centre, so the
        // distance 3 - 0.96 = 2.04 leaves out the radius and the margins.
        assertEquals(2.04, solver.distance, 1e-9);
        assertVec(0.5, 0.96, 0.2, solver.witnessA, 1e-9);
        assertVec(0.5, 3, 0.2, solver.witnessB, 1e-9);
        // After solving, the holder it was given holds a shape.
        assertNotNull(holder.shape);

        // Moving the sphere 0.5 closer cuts the core distance by 0.5, to 1.54, with the same
        // holder passed again.
        assertEquals(0, solver.solve(box, new Sphere(0.5), at(0, 0, 0), at(0.5, 2.5, 0.2), holder));
        assertEquals(1.54, solver.distance, 1e-9);
        // After update, the held shape reports a count of zero.
        holder.update();
        assertEquals(0, holder.shape.count);
    }
}
