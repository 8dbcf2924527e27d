/*
 * Finds the distance between the cores of two convex shapes, or their penetration depth when the
 * cores overlap. solve stores the shapes and transforms in fields so that supportInto can reach
 * them during both phases. It then runs GJK: support adds a Minkowski difference vertex to the
 * simplex, and closest shrinks the simplex to the face nearest the origin and sets the lambda
 * weights. Separated cores end in witnesses, which blends the stored support points. When the
 * origin is enclosed, penetration runs EPA, using blowUp and tryAdd to build a starting
 * tetrahedron. Callers read distance, witnessA and witnessB after solve returns.
 */
package engine.physics.collision.narrowphase.gjkEpa;

import java.util.ArrayList;
import java.util.List;

import engine.physics.collision.narrowphase.ShapeHolder;
import physics.math.Capsule2;
import physics.math.Transform2;
import physics.math.Vec3;
import physics.shapes.ConvexShape;

/**
 * Distance between the cores of two convex shapes (their support points without margins). GJK
 * finds the closest points of separated cores; when the cores overlap, EPA finds the penetration
 * depth, which is reported as a negative distance.
 */
public class GjkEpaSolver {

    /**
     * One shared instance, so every call to solve overwrites the previous call's distance and
     * witnesses.
     */
    private static final GjkEpaSolver instance = new GjkEpaSolver();

    /**
     * Both loops stop at these counts. GJK_TOLERANCE is relative to the squared length of v, and
     * EPA_TOLERANCE is an absolute distance along a face normal.
     */
    private static final int MAX_GJK_ITERATIONS = 64;
    private static final int MAX_EPA_ITERATIONS = 64;
    private static final double GJK_TOLERANCE = 1e-10;
    private static final double EPA_TOLERANCE = 1e-6;

    /** Core distance; negative when the cores overlap. */
    public double distance;
    /** Closest (or deepest) point of each core, in world space. */
    public Vec3 witnessA = new Vec3();
    public Vec3 witnessB = new Vec3();

    /**
     * lambda[i] is the barycentric weight of simplex vertex i. closest sets it, and witnesses and
     * the blowUp fallback read it.
     */
    private final Simplex simplex = new Simplex();
    private final double[] lambda = new double[4];

    /**
     * Only valid during a solve call; supportInto reads them for every support point in both
     * phases.
     */
    private ConvexShape shape1;
    private ConvexShape shape2;
    private Transform2 transform1;
    private Transform2 transform2;

    public static GjkEpaSolver getInstance() {
        return instance;
    }

    /**
     * Fills distance, witnessA and witnessB. The cache, when given, supplies the first search
     * direction and keeps the final one. Returns 0 on success and 1 when GJK does not converge.
     */
    public int solve(ConvexShape c1, ConvexShape c2, Transform2 t1, Transform2 t2, ShapeHolder cache) {
        shape1 = c1;
        shape2 = c2;
        transform1 = t1;
        transform2 = t2;

        Simplex s = simplex;
        s.count = 0;

        Vec3 v = new Vec3();
        // The cached direction is witnessA - witnessB from the last solve. Without one, the offset
        // between the two centres is used instead; a zero vector falls back to +X.
        if (cache != null && cache.shape != null && cache.shape.count > 0) {
            v.set(cache.shape.direction);
        } else {
            Capsule2.sub(v, t1.position, t2.position);
        }
        if (Capsule2.isZero(v)) {
            v.set(1, 0, 0);
        }

        Vec3 search = new Vec3();
        // The first support point is taken along -v, toward the origin. It becomes a one-vertex
        // simplex with weight 1, so v starts as that point.
        Capsule2.negate(search, v);
        support(search, 0);
        s.count = 1;
        lambda[0] = 1;
        v.set(s.w[0]);

        boolean overlap = false;
        boolean converged = false;
        for (int iteration = 0; iteration < MAX_GJK_ITERATIONS; iteration++) {
            double vv = Capsule2.dot(v, v);
            // A point this close to the origin counts as touching cores, and EPA takes over.
            if (vv < 1e-20) {
                overlap = true;
                break;
            }

            // The new vertex goes into slot n while count stays at n, so a vertex rejected by the
            // next test never joins the simplex.
            Capsule2.negate(search, v);
            int n = s.count;
            support(search, n);
            Vec3 w = s.w[n];

            // No vertex gets closer to the origin than the current point: v is the closest point.
            if (vv - Capsule2.dot(v, w) <= GJK_TOLERANCE * vv || contains(w, n)) {
                converged = true;
                break;
            }

            s.count = n + 1;
            // closest fails only for a tetrahedron that encloses the origin, which means overlap.
            if (!closest(v)) {
                overlap = true;
                break;
            }
        }

        if (!overlap && !converged) {
            // After MAX_GJK_ITERATIONS without a result, distance and the witnesses keep the
            // values of the previous call.
            return 1;
        }

        if (overlap) {
            penetration();
        } else {
            witnesses();
            // v is the closest point of the difference to the origin, so its length is the core
            // distance.
            distance = Math.sqrt(Capsule2.dot(v, v));
        }

        // The count is stored only so that a later solve sees a usable direction (count > 0). A
        // zero direction resets the cache, so the next solve falls back to the centre offset.
        if (cache != null) {
            if (cache.shape == null) {
                cache.shape = new Simplex();
            }
            cache.shape.count = s.count;
            Capsule2.sub(cache.shape.direction, witnessA, witnessB);
            if (Capsule2.isZero(cache.shape.direction)) {
                cache.shape.reset();
            }
        }
        return 0;
    }

    // World support point of A - B along direction, stored as simplex vertex i.
    private void support(Vec3 direction, int i) {
        // Writes the support point into the simplex slots i, overwriting whatever they held.
        supportInto(direction, simplex.w[i], simplex.a[i], simplex.b[i]);
    }

    private void supportInto(Vec3 direction, Vec3 w, Vec3 a, Vec3 b) {
        Vec3 local = new Vec3();
        Vec3 point = new Vec3();

        // The world direction is taken into each shape's local frame. Shape 2 is sampled along the
        // negated direction, so a - b is the farthest point of A - B along direction.
        Capsule2.rotateTransposed(local, direction, transform1.rotation);
        shape1.supportPoint(local, point);
        Capsule2.rotate(a, point, transform1.rotation);
        Capsule2.add(a, a, transform1.position);

        Capsule2.negate(local, direction);
        Capsule2.rotateTransposed(local, local, transform2.rotation);
        shape2.supportPoint(local, point);
        Capsule2.rotate(b, point, transform2.rotation);
        Capsule2.add(b, b, transform2.position);

        Capsule2.sub(w, a, b);
    }

    /**
     * Compares exact coordinates, so only a bit-identical vertex counts as a repeat.
     */
    private boolean contains(Vec3 w, int count) {
        for (int i = 0; i < count; i++) {
            Vec3 o = simplex.w[i];
            if (o.x == w.x && o.y == w.y && o.z == w.z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the simplex by its smallest face holding the point closest to the origin, sets the
     * barycentric weights and writes that point to v. Returns false when the origin lies inside a
     * full tetrahedron.
     */
    private boolean closest(Vec3 v) {
        Simplex s = simplex;
        double[] weights = new double[4];
        int[] kept = new int[4];
        int keptCount;

        if (s.count == 2) {
            keptCount = segment(0, 1, kept, weights);
        } else if (s.count == 3) {
            keptCount = triangle(0, 1, 2, kept, weights);
        } else {
            // In each row, the first three indices form a face and the fourth is the vertex
            // opposite it. Only faces whose outer side holds the origin can contain the closest
            // point, and of these the one giving the shortest point wins.
            int[][] faces = {{0, 1, 2, 3}, {0, 1, 3, 2}, {0, 2, 3, 1}, {1, 2, 3, 0}};
            double best = Double.POSITIVE_INFINITY;
            keptCount = 0;
            int[] faceKept = new int[4];
            double[] faceWeights = new double[4];
            for (int[] f : faces) {
                if (!originOutside(s.w[f[0]], s.w[f[1]], s.w[f[2]], s.w[f[3]])) {
                    continue;
                }
                int c = triangle(f[0], f[1], f[2], faceKept, faceWeights);
                double d = lengthSquared(faceKept, faceWeights, c);
                if (d < best) {
                    best = d;
                    keptCount = c;
                    System.arraycopy(faceKept, 0, kept, 0, 4);
                    System.arraycopy(faceWeights, 0, weights, 0, 4);
                }
            }
            if (keptCount == 0) {
                return false;
            }
        }

        // Compact the simplex to the kept vertices, in order.
        Simplex copy = new Simplex();
        for (int i = 0; i < keptCount; i++) {
            copy.w[i].set(s.w[kept[i]]);
            copy.a[i].set(s.a[kept[i]]);
            copy.b[i].set(s.b[kept[i]]);
        }
        // v is rebuilt as the weighted sum of the kept vertices, which matches the lambda weights
        // stored alongside.
        v.zero();
        for (int i = 0; i < keptCount; i++) {
            s.w[i].set(copy.w[i]);
            s.a[i].set(copy.a[i]);
            s.b[i].set(copy.b[i]);
            lambda[i] = weights[i];
            Capsule2.addScaled(v, v, s.w[i], weights[i]);
        }
        s.count = keptCount;
        return true;
    }

    /**
     * Squared length of the point a face candidate proposes, used to rank the tetrahedron's faces.
     */
    private double lengthSquared(int[] kept, double[] weights, int count) {
        Vec3 p = new Vec3();
        for (int i = 0; i < count; i++) {
            Capsule2.addScaled(p, p, simplex.w[kept[i]], weights[i]);
        }
        return Capsule2.dot(p, p);
    }

    // Whether the origin and d lie on opposite sides of (or the origin on) the plane a, b, c.
    private static boolean originOutside(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        Vec3 ab = new Vec3();
        Vec3 ac = new Vec3();
        Vec3 n = new Vec3();
        Capsule2.sub(ab, b, a);
        Capsule2.sub(ac, c, a);
        Capsule2.cross(n, ab, ac);
        double signOrigin = -Capsule2.dot(a, n);
        Vec3 ad = new Vec3();
        Capsule2.sub(ad, d, a);
        double signD = Capsule2.dot(ad, n);
        // The test counts a face plane through the origin as outside, so such a face is still
        // searched.
        return signOrigin * signD <= 0;
    }

    // Closest point of segment i0-i1 to the origin.
    private int segment(int i0, int i1, int[] kept, double[] weights) {
        Vec3 a = simplex.w[i0];
        Vec3 ab = new Vec3();
        Capsule2.sub(ab, simplex.w[i1], a);
        double length = Capsule2.dot(ab, ab);
        // t is where the origin projects onto the line, clamped by the branches below. For a =
        // (-1,0,0) and b = (3,0,0): ab = (4,0,0), length 16, t = 4/16 = 0.25, and weights 0.75 and
        // 0.25 give 0.75·(-1) + 0.25·3 = 0. A zero-length segment takes t = 0 and keeps i0.
        double t = length > 0 ? -Capsule2.dot(a, ab) / length : 0;
        if (t <= 0) {
            kept[0] = i0;
            weights[0] = 1;
            return 1;
        }
        if (t >= 1) {
            kept[0] = i1;
            weights[0] = 1;
            return 1;
        }
        kept[0] = i0;
        kept[1] = i1;
        weights[0] = 1 - t;
        weights[1] = t;
        return 2;
    }

    // Closest point of triangle i0, i1, i2 to the origin, by its Voronoi regions.
    private int triangle(int i0, int i1, int i2, int[] kept, double[] weights) {
        Vec3 a = simplex.w[i0];
        Vec3 b = simplex.w[i1];
        Vec3 c = simplex.w[i2];
        Vec3 ab = new Vec3();
        Vec3 ac = new Vec3();
        Capsule2.sub(ab, b, a);
        Capsule2.sub(ac, c, a);

        // The d values are projections of the vectors from a, b and c to the origin onto ab and
        // ac. The branches test vertex a, vertex b, edge ab, vertex c, edge ac and edge bc in that
        // order, and the first region holding the origin's projection decides the kept vertices.
        double d1 = -Capsule2.dot(ab, a);
        double d2 = -Capsule2.dot(ac, a);
        if (d1 <= 0 && d2 <= 0) {
            kept[0] = i0;
            weights[0] = 1;
            return 1;
        }
        double d3 = -Capsule2.dot(ab, b);
        double d4 = -Capsule2.dot(ac, b);
        if (d3 >= 0 && d4 <= d3) {
            kept[0] = i1;
            weights[0] = 1;
            return 1;
        }
        // vc, vb and va are signed areas. A non-positive one puts the projection outside the
        // triangle across the edge facing that vertex.
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            double t = d1 / (d1 - d3);
            kept[0] = i0;
            kept[1] = i1;
            weights[0] = 1 - t;
            weights[1] = t;
            return 2;
        }
        double d5 = -Capsule2.dot(ab, c);
        double d6 = -Capsule2.dot(ac, c);
        if (d6 >= 0 && d5 <= d6) {
            kept[0] = i2;
            weights[0] = 1;
            return 1;
        }
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            double t = d2 / (d2 - d6);
            kept[0] = i0;
            kept[1] = i2;
            weights[0] = 1 - t;
            weights[1] = t;
            return 2;
        }
        double va = d3 * d6 - d5 * d4;
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            double t = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            kept[0] = i1;
            kept[1] = i2;
            weights[0] = 1 - t;
            weights[1] = t;
            return 2;
        }
        double denom = va + vb + vc;
        if (denom == 0) {
            // Degenerate triangle: fall back to its first edge.
            return segment(i0, i1, kept, weights);
        }
        // Interior case: the weights are the signed areas over their sum, and they add up to 1.
        double v = vb / denom;
        double w = vc / denom;
        kept[0] = i0;
        kept[1] = i1;
        kept[2] = i2;
        weights[0] = 1 - v - w;
        weights[1] = v;
        weights[2] = w;
        return 3;
    }

    private void witnesses() {
        witnessA.zero();
        witnessB.zero();
        for (int i = 0; i < simplex.count; i++) {
            // The same weights that placed v on the difference place the witness on each core.
            Capsule2.addScaled(witnessA, witnessA, simplex.a[i], lambda[i]);
            Capsule2.addScaled(witnessB, witnessB, simplex.b[i], lambda[i]);
        }
    }

    /**
     * EPA. Grows the GJK simplex to a tetrahedron around the origin, then expands the polytope
     * toward the face nearest the origin until the support no longer moves it. A difference of
     * cores too flat to hold a tetrahedron reports touching at distance 0.
     */
    private void penetration() {
        List<Vec3[]> vertices = new ArrayList<>();
        for (int i = 0; i < simplex.count; i++) {
            // Copies are taken so that the growing vertex list never aliases the simplex, which
            // the blowUp fallback still reads through witnesses.
            vertices.add(new Vec3[] {simplex.w[i].copy(), simplex.a[i].copy(), simplex.b[i].copy()});
        }
        if (!blowUp(vertices)) {
            // With no tetrahedron, the GJK weights give the witnesses and the depth is reported as
            // 0.
            witnesses();
            distance = 0;
            return;
        }

        List<int[]> faces = new ArrayList<>();
        Vec3 centre = new Vec3();
        for (Vec3[] vertex : vertices) {
            Capsule2.addScaled(centre, centre, vertex[0], 0.25);
        }
        // Starting faces of the tetrahedron. Any face whose normal points toward the centroid is
        // flipped, so every normal points outward.
        int[][] start = {{0, 1, 2}, {0, 3, 1}, {0, 2, 3}, {1, 3, 2}};
        for (int[] f : start) {
            Vec3 n = normal(vertices, f);
            Vec3 out = new Vec3();
            Capsule2.sub(out, vertices.get(f[0])[0], centre);
            faces.add(Capsule2.dot(n, out) < 0 ? new int[] {f[0], f[2], f[1]} : f);
        }

        int[] nearest = null;
        Vec3 nearestNormal = null;
        double nearestDistance = 0;
        for (int iteration = 0; iteration < MAX_EPA_ITERATIONS; iteration++) {
            nearest = null;
            // The face whose plane lies nearest the origin is chosen. With outward normals and the
            // origin inside, each d is the origin's distance to that plane.
            for (int[] f : faces) {
                Vec3 n = normal(vertices, f);
                double d = Capsule2.dot(n, vertices.get(f[0])[0]);
                if (nearest == null || d < nearestDistance) {
                    nearest = f;
                    nearestNormal = n;
                    nearestDistance = d;
                }
            }

            Vec3[] added = {new Vec3(), new Vec3(), new Vec3()};
            supportInto(nearestNormal, added[0], added[1], added[2]);
            // If the support point along the face normal lies no more than EPA_TOLERANCE beyond
            // that face, the polytope cannot grow there, and the face gives the depth.
            if (Capsule2.dot(nearestNormal, added[0]) - nearestDistance < EPA_TOLERANCE) {
                break;
            }

            // Remove the faces the new vertex sees and close the hole with faces to it.
            int index = vertices.size();
            vertices.add(added);
            List<int[]> horizon = new ArrayList<>();
            // The loop runs backwards so that removing face i does not shift faces still to be
            // visited.
            for (int i = faces.size() - 1; i >= 0; i--) {
                int[] f = faces.get(i);
                Vec3 n = normal(vertices, f);
                Vec3 toVertex = new Vec3();
                Capsule2.sub(toVertex, added[0], vertices.get(f[0])[0]);
                if (Capsule2.dot(n, toVertex) > 0) {
                    for (int e = 0; e < 3; e++) {
                        addEdge(horizon, f[e], f[(e + 1) % 3]);
                    }
                    faces.remove(i);
                }
            }
            for (int[] edge : horizon) {
                // Each new face keeps the winding of the horizon edge, which keeps its normal
                // pointing outward.
                faces.add(new int[] {edge[0], edge[1], index});
            }
        }

        // Barycentric weights of the origin's projection onto the nearest face.
        Vec3 p = new Vec3();
        // p is the origin's projection onto the nearest face plane. The weights are solved from
        // the dot products of its two edges (Cramer's rule).
        Capsule2.scale(p, nearestNormal, nearestDistance);
        Vec3 a = vertices.get(nearest[0])[0];
        Vec3 v0 = new Vec3();
        Vec3 v1 = new Vec3();
        Vec3 v2 = new Vec3();
        Capsule2.sub(v0, vertices.get(nearest[1])[0], a);
        Capsule2.sub(v1, vertices.get(nearest[2])[0], a);
        Capsule2.sub(v2, p, a);
        double d00 = Capsule2.dot(v0, v0);
        double d01 = Capsule2.dot(v0, v1);
        double d11 = Capsule2.dot(v1, v1);
        double d20 = Capsule2.dot(v2, v0);
        double d21 = Capsule2.dot(v2, v1);
        double denom = d00 * d11 - d01 * d01;
        double v = (d11 * d20 - d01 * d21) / denom;
        double w = (d00 * d21 - d01 * d20) / denom;
        double[] weights = {1 - v - w, v, w};

        witnessA.zero();
        witnessB.zero();
        for (int i = 0; i < 3; i++) {
            Capsule2.addScaled(witnessA, witnessA, vertices.get(nearest[i])[1], weights[i]);
            Capsule2.addScaled(witnessB, witnessB, vertices.get(nearest[i])[2], weights[i]);
        }
        // Reported as negative, so that overlap and separation share one signed distance.
        distance = -nearestDistance;
    }

    // An edge shared by two removed faces is inside the hole; only the others form the horizon.
    private static void addEdge(List<int[]> horizon, int from, int to) {
        for (int i = 0; i < horizon.size(); i++) {
            int[] e = horizon.get(i);
            // Neighbouring faces with consistent winding traverse a shared edge in opposite
            // directions. A reversed match therefore cancels both copies of that edge.
            if (e[0] == to && e[1] == from) {
                horizon.remove(i);
                return;
            }
        }
        horizon.add(new int[] {from, to});
    }

    private static Vec3 normal(List<Vec3[]> vertices, int[] f) {
        Vec3 ab = new Vec3();
        Vec3 ac = new Vec3();
        Vec3 n = new Vec3();
        Capsule2.sub(ab, vertices.get(f[1])[0], vertices.get(f[0])[0]);
        Capsule2.sub(ac, vertices.get(f[2])[0], vertices.get(f[0])[0]);
        Capsule2.cross(n, ab, ac);
        // Unit normal from the edge cross product. Its side follows the face's winding order.
        Capsule2.normalize(n, n);
        return n;
    }

    /**
     * Adds support points until the vertex list spans a tetrahedron of non-zero volume.
     */
    private boolean blowUp(List<Vec3[]> vertices) {
        // One vertex: try ±x, ±y and ±z until a distinct point appears. Two vertices: try
        // directions perpendicular to the line, skipping an axis the line runs along. Three: try
        // both sides of the triangle's plane.
        Vec3[] axes = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
        Vec3 direction = new Vec3();

        if (vertices.size() == 1) {
            for (int i = 0; i < 6 && vertices.size() == 1; i++) {
                Capsule2.scale(direction, axes[i / 2], i % 2 == 0 ? 1 : -1);
                tryAdd(vertices, direction);
            }
        }
        if (vertices.size() == 2) {
            Vec3 line = new Vec3();
            Capsule2.sub(line, vertices.get(1)[0], vertices.get(0)[0]);
            for (int i = 0; i < 6 && vertices.size() == 2; i++) {
                Capsule2.cross(direction, line, axes[i / 2]);
                Capsule2.scale(direction, direction, i % 2 == 0 ? 1 : -1);
                if (!Capsule2.isZero(direction)) {
                    tryAdd(vertices, direction);
                }
            }
        }
        if (vertices.size() == 3) {
            int[] face = {0, 1, 2};
            Vec3 n = normal(vertices, face);
            tryAdd(vertices, n);
            if (vertices.size() == 3) {
                Capsule2.negate(n, n);
                tryAdd(vertices, n);
            }
        }
        // Each stage runs only while the list still has that many vertices, so the result is true
        // exactly when four spanning vertices were found.
        return vertices.size() == 4;
    }

    // Adds the support point along direction when it leaves the span of the current vertices.
    private void tryAdd(List<Vec3[]> vertices, Vec3 direction) {
        Vec3[] added = {new Vec3(), new Vec3(), new Vec3()};
        supportInto(direction, added[0], added[1], added[2]);
        Vec3 base = vertices.get(0)[0];
        Vec3 offset = new Vec3();
        Capsule2.sub(offset, added[0], base);
        // span is a squared measure that is zero when the new point adds no dimension. It is the
        // squared distance to a single point, the squared cross product with the line, or the
        // squared height above the triangle's plane.
        double span;
        if (vertices.size() == 1) {
            span = Capsule2.dot(offset, offset);
        } else if (vertices.size() == 2) {
            Vec3 line = new Vec3();
            Vec3 c = new Vec3();
            Capsule2.sub(line, vertices.get(1)[0], base);
            Capsule2.cross(c, line, offset);
            span = Capsule2.dot(c, c);
        } else {
            Vec3 n = normal(vertices, new int[] {0, 1, 2});
            span = Math.abs(Capsule2.dot(n, offset));
            span *= span;
        }
        if (span > 1e-18) {
            vertices.add(added);
        }
    }
}
