/*
 * Checks volume, inertia, world bounds, support points and ray hits for a sphere, cylinder, convex
 * hull, box and capsule against values worked by hand. turnedAboutZ builds a transform that
 * rotates by an angle about z and places the shape at a position; ray asserts that a local raycast
 * hits and returns its result. Shape sizes can be read back from the expected volumes, and the
 * inertia values match unit-mass formulas.
 */
package physics.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import engine.physics.shapes.Box;
import engine.physics.shapes.Capsule;
import physics.math.Transform2;
import physics.math.Vec3;

class ShapesTest {

    static void assertVec(double x, double y, double z, Vec3 v) {
        assertEquals(x, v.x, 1e-9, "x");
        assertEquals(y, v.y, 1e-9, "y");
        assertEquals(z, v.z, 1e-9, "z");
    }

    static Transform2 turnedAboutZ(double angle, double x, double y, double z) {
        Transform2 t = new Transform2();
        t.position.set(x, y, z);
        t.rotation.m00 = Math.cos(angle);
        t.rotation.m01 = -Math.sin(angle);
        t.rotation.m10 = Math.sin(angle);
        t.rotation.m11 = Math.cos(angle);
        return t;
    }

    static RaycastResult2 ray(Shape2 shape, double x1, double y1, double z1, double x2, double y2, double z2) {
        RaycastResult2 result = new RaycastResult2();
        assertTrue(shape.raycastLocal(new Vec3(x1, y1, z1), new Vec3(x2, y2, z2), result));
        return result;
    }

    @Test
    void sphereMassBoundsAndOutwardUnitRayNormal() {
        Sphere sphere = new Sphere(2);
        // Radius 2: 4/3·π·8 = 32π/3, and 2/5·r² = 1.6 about any axis.
        assertEquals(32 * Math.PI / 3, sphere.getVolume(), 1e-9);
        assertEquals(1.6, sphere.inertia.m11, 1e-12);
        AABB2 aabb = new AABB2();
        sphere.computeAabb(aabb, turnedAboutZ(0, 1, 2, 3));
        assertVec(-1, 0, 1, aabb.min);

        RaycastResult2 hit = ray(sphere, -5, 0, 0, 5, 0, 0);
        // The ray is 10 long and meets x = -2 after 3, so the fraction is 0.3; the normal faces
        // back toward the start.
        assertEquals(0.3, hit.fraction, 1e-12);
        assertVec(-2, 0, 0, hit.point);
        assertVec(-1, 0, 0, hit.normal);
    }

    @Test
    void cylinderBoundsWithATiltedAxisAndRayHits() {
        Cylinder cylinder = new Cylinder(1, 2);
        // Radius 1 and half-height 2 along y: π·1²·4 = 4π, and across the axis (3r² + h²)/12 = (3
        // + 16)/12 = 19/12 with h = 4.
        assertEquals(4 * Math.PI, cylinder.getVolume(), 1e-9);
        assertEquals(19.0 / 12, cylinder.inertia.m00, 1e-12);

        // Turned 45 degrees, the axis has a negative x component; the box still grows by it.
        AABB2 aabb = new AABB2();
        cylinder.computeAabb(aabb, turnedAboutZ(Math.PI / 4, 0, 0, 0));
        // Along x, the turned axis reaches √0.5 × half-height 2 and the rim reaches radius 1 ×
        // √0.5; z sees only the radius.
        double half = Math.sqrt(0.5) + Math.sqrt(0.5) * 2;
        assertVec(-half, -half, -1, aabb.min);
        assertVec(half, half, 1, aabb.max);

        RaycastResult2 side = ray(cylinder, 3, 0, 0, -3, 0, 0);
        // The side at x = 1 lies 2 into a ray 6 long.
        assertEquals(1.0 / 3, side.fraction, 1e-12);
        assertVec(1, 0, 0, side.normal);
        RaycastResult2 cap = ray(cylinder, 0.5, 5, 0, 0.5, -5, 0);
        // The cap at y = 2 lies 3 into a ray 10 long.
        assertEquals(0.3, cap.fraction, 1e-12);
        assertVec(0, 1, 0, cap.normal);
    }

    // An off-centre hull: each inertia axis adds only the centre offsets off that axis.
    @Test
    void convexHullMassSupportAndBounds() {
        Vec3[] corners = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bits of i choose x in {0, 2}, y in {0, 4} (i & 2 is already 0 or 2) and z in {0, 6}:
            // a 2 × 4 × 6 box centred at (1, 2, 3).
            corners[i] = new Vec3((i & 1) * 2, (i & 2) * 2, (i & 4) * 1.5);
        }
        ConvexHull hull = new ConvexHull(corners);
        assertEquals(48, hull.getVolume(), 1e-12);
        // About its centre the box gives (4² + 6²)/12 = 13/3 about x, and the offset adds 2² + 3²
        // = 13; likewise 10/3 + 1 + 9 about y and 5/3 + 1 + 4 about z.
        assertEquals(13 + 13.0 / 3, hull.inertia.m00, 1e-12);
        assertEquals(10 + 10.0 / 3, hull.inertia.m11, 1e-12);
        assertEquals(5 + 5.0 / 3, hull.inertia.m22, 1e-12);

        Vec3 support = new Vec3();
        hull.supportPoint(new Vec3(1, 1, -1), support);
        // The corner with the largest x and y and the smallest z; no margin is added here, unlike
        // the bounds below.
        assertVec(2, 4, 0, support);

        AABB2 aabb = new AABB2();
        hull.computeAabb(aabb, turnedAboutZ(0, 1, 0, 0));
        assertVec(1 - hull.margin, -hull.margin, -hull.margin, aabb.min);
        assertVec(3 + hull.margin, 4 + hull.margin, 6 + hull.margin, aabb.max);
    }

    @Test
    void boxMassBoundsSupportAndRays() {
        Box box = new Box(1, 2, 3);
        assertEquals(48, box.getVolume(), 1e-12);
        assertEquals(13.0 / 3, box.inertia.m00, 1e-12);

        AABB2 aabb = new AABB2();
        box.computeAabb(aabb, turnedAboutZ(Math.PI / 2, 5, 0, 0));
        // Turned 90 degrees, half-extents 1 and 2 swap between x and y around the centre (5, 0,
        // 0).
        assertVec(3, -1, -3, aabb.min);
        assertVec(7, 1, 3, aabb.max);

        Vec3 support = new Vec3();
        box.supportPoint(new Vec3(-1, 0, 1), support);
        // Each coordinate lies 0.04 inside the corner (-1, -2, 3); with a zero y direction, the
        // negative side is chosen.
        assertVec(-0.96, -1.96, 2.96, support);

        RaycastResult2 hit = ray(box, -5, 0.5, 0, 5, 0.5, 0);
        assertEquals(0.4, hit.fraction, 1e-12);
        assertVec(-1, 0, 0, hit.normal);
        // A ray that starts inside the box reports no hit; the next ray passes beyond the
        // half-extent of 2.
        assertFalse(box.raycastLocal(new Vec3(0, 0, 0), new Vec3(5, 0, 0), new RaycastResult2()));
        assertFalse(box.raycastLocal(new Vec3(-5, 2.5, 0), new Vec3(5, 2.5, 0), new RaycastResult2()));

        // In world space the hit point and normal are turned and moved back.
        RaycastResult2 world = new RaycastResult2();
        assertTrue(box.raycastWorld(new Vec3(5, -5, 0), new Vec3(5, 5, 0), turnedAboutZ(Math.PI / 2, 5, 0, 0), world));
        assertEquals(0.4, world.fraction, 1e-12);
        // Locally this ray runs from (-5, 0, 0) to (5, 0, 0) and hits the x = -1 face at 0.4;
        // turned back, that face is y = -1 with normal (0, -1, 0).
        assertVec(5, -1, 0, world.point);
        assertVec(0, -1, 0, world.normal);
    }

    @Test
    void capsuleMassBoundsAndRaysOnSideAndCap() {
        Capsule capsule = new Capsule(0.5, 1);
        // Radius 0.5 and half-height 1: a π·0.25·2 cylinder plus a sphere of 4/3·π·0.125 = π/6.
        assertEquals(Math.PI * 0.5 + Math.PI / 6, capsule.getVolume(), 1e-12);
        // With zero length the capsule is a sphere: 2/5·0.5² = 0.1.
        assertEquals(0.1, new Capsule(0.5, 0).inertia.m00, 1e-12);
        // A thin capsule is close to a rod: L^2 / 12 across.
        assertEquals(400.0 / 12, new Capsule(0.001, 10).inertia.m00, 1e-2);

        AABB2 aabb = new AABB2();
        capsule.computeAabb(aabb, turnedAboutZ(Math.PI / 2, 0, 0, 0));
        // Turned 90 degrees, the axis lies along x: half-height 1 plus radius 0.5.
        assertVec(1.5, 0.5, 0.5, aabb.max);

        RaycastResult2 side = ray(capsule, 2, 0.5, 0, -2, 0.5, 0);
        // The side at x = 0.5 lies 1.5 into a ray 4 long.
        assertEquals(0.375, side.fraction, 1e-12);
        assertVec(1, 0, 0, side.normal);
        RaycastResult2 cap = ray(capsule, 0.3, 3, 0, 0.3, -3, 0);
        assertEquals(1.6 / 6, cap.fraction, 1e-12);
        // The cap sphere is centred at (0, 1, 0); at x = 0.3 the ray meets it at y = 1 + √(0.25 −
        // 0.09) = 1.4, which is 1.6 into a ray 6 long, with normal (0.3, 0.4)/0.5.
        assertVec(0.6, 0.8, 0, cap.normal);
    }
}
