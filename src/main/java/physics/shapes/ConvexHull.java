/*
 * Convex shape given by a point cloud. Volume and inertia come from the points' axis-aligned box.
 * The world bounding box comes from transforming every point and widening by margin. Support
 * points come from a linear scan for the vertex farthest along a direction.
 */
package physics.shapes;

import physics.math.Capsule2;
import physics.math.Transform2;
import physics.math.Vec3;

public class ConvexHull extends ConvexShape {

    public Vec3[] vertices;
    public Vec3[] transformedVertices;
    public int vertexCount;

    /**
     * Needs at least one point, because computeMassProperties, computeAabb and supportPoint all
     * read vertices[0]; vertexCount fixes both array sizes to the input length.
     */
    public ConvexHull(Vec3[] points) {
        super(5);
        this.vertexCount = points.length;
        this.vertices = new Vec3[vertexCount];
        this.transformedVertices = new Vec3[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            vertices[i] = points[i].copy();
            transformedVertices[i] = new Vec3();
        }
        this.convex = true;
        computeMassProperties();
    }

    public Vec3[] getVertices() {
        return vertices;
    }

    // Approximates volume and inertia from the axis-aligned bounding box of the vertices.
    @Override
    public void computeMassProperties() {
        volume = 1;
        Capsule2.setDiagonal(inertia, 1, 1, 1);

        double minX = vertices[0].x;
        double minY = vertices[0].y;
        double minZ = vertices[0].z;
        double maxX = vertices[0].x;
        double maxY = vertices[0].y;
        double maxZ = vertices[0].z;

        // Starts from vertex 0, so a single vertex yields zero extents and zero volume.
        for (int i = 1; i < vertexCount; i++) {
            double x = vertices[i].x;
            double y = vertices[i].y;
            double z = vertices[i].z;

            // The else-if is enough: a value below the current min cannot also be above the
            // current max.
            if (x < minX) minX = x;
            else if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            else if (y > maxY) maxY = y;
            if (z < minZ) minZ = z;
            else if (z > maxZ) maxZ = z;
        }

        double extentX = maxX - minX;
        double extentY = maxY - minY;
        double extentZ = maxZ - minZ;

        // Bounding-box volume: a 2x2x2 box gives 8, and so does any hull with the same extreme
        // coordinates.
        volume = extentX * extentY * extentZ;

        // centreXSq is the squared x of the box centre; each axis adds the squares of the two
        // centre coordinates off that axis. quarterXSq is the
        // squared half-extent, so (hy²+hz²)/3 equals the box formula (ey²+ez²)/12. Example: a
        // 2x2x2 box at the origin gives 2/3 on each axis.
        double centreXSq = 0.25 * (minX + maxX) * (minX + maxX);
        double centreYSq = 0.25 * (minY + maxY) * (minY + maxY);
        double centreZSq = 0.25 * (minZ + maxZ) * (minZ + maxZ);
        double quarterXSq = 0.25 * extentX * extentX;
        double quarterYSq = 0.25 * extentY * extentY;
        double quarterZSq = 0.25 * extentZ * extentZ;

        Capsule2.setDiagonal(inertia,
                centreYSq + centreZSq + 0.3333333333333333 * (quarterYSq + quarterZSq),
                centreZSq + centreXSq + 0.3333333333333333 * (quarterZSq + quarterXSq),
                centreXSq + centreYSq + 0.3333333333333333 * (quarterXSq + quarterYSq));
    }

    @Override
    public void computeAabb(AABB2 aabb, Transform2 transform) {
        // Builds the box in world space: each vertex is rotated, then translated, and the min and
        // max are taken per component.
        Vec3 minV  = new Vec3();
        Vec3 maxV  = new Vec3();
        Vec3 marginVector = new Vec3();
        Capsule2.set(marginVector, margin, margin, margin);

        Vec3 vertex = new Vec3();
        Capsule2.copy(vertex, vertices[0]);
        Vec3 worldVertex = new Vec3();
        Capsule2.rotate(worldVertex, vertex, transform.rotation);
        Capsule2.add(worldVertex, worldVertex, transform.position);

        Capsule2.copy(minV, worldVertex);
        Capsule2.copy(maxV, worldVertex);

        for (int i = 1; i < vertexCount; i++) {
            Capsule2.copy(vertex, vertices[i]);
            Capsule2.rotate(worldVertex, vertex, transform.rotation);
            Capsule2.add(worldVertex, worldVertex, transform.position);
            Capsule2.min(minV, minV, worldVertex);
            Capsule2.max(maxV, maxV, worldVertex);
        }

        // Margin widens the box on every side; for example, a margin of 0.04 turns a max of 1 into
        // 1.04.
        Capsule2.sub(aabb.min, minV, marginVector);
        Capsule2.add(aabb.max, maxV, marginVector);
    }

    @Override
    public void supportPoint(Vec3 direction, Vec3 result) {
        // Scans every vertex for the largest dot product. Ties keep the lowest index, since only a
        // strictly larger value replaces the best. The result is the raw vertex with no margin
        // applied.
        int bestIndex = 0;
        double maxDot = vertices[0].dot(direction);

        for (int i = 1; i < vertexCount; i++) {
            double d = vertices[i].dot(direction);
            if (d > maxDot) {
                maxDot = d;
                bestIndex = i;
            }
        }
        result.set(vertices[bestIndex]);
    }

    @Override
    public boolean raycastLocal(Vec3 start, Vec3 end, RaycastResult2 result) {
        return false;
    }
}
