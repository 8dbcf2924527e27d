package engine.physics.collision.narrowphase;

import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;
import engine.physics.collision.ContactBuffer;
import engine.physics.shapes.Box;
import physics.shapes.Shape2;
import physics.shapes.Sphere;

/**
 * Contact points generator for spheres and boxes.
 */
public class SphereBoxCollider extends Collider {

    public SphereBoxCollider(boolean flip) {
        super(flip);
    }

    @Override
    protected void collide(ContactBuffer contacts,
            Shape2 shape1, Shape2 shape2,
            Transform2 transform1, Transform2 transform2, ShapeHolder holder) {
        // After collideOriented swaps, shape1 is always the sphere and shape2 the box. A wrong
        // pairing throws ClassCastException.
        Sphere sphere = (Sphere) shape1;
        Box box = (Box) shape2;
        
        contacts.converged = false;
        
        // radius & half dimensions
        
        double radius = sphere.radius;
        
        // maxs and mins are changed below (negate, epsilon growth), which is why they start from
        // copy() and not from halfExtents.
        Vec3 maxs = box.halfExtents.copy();
        Vec3 mins = box.halfExtents.copy().negate();
        
        // position of sphere relative to box
        
        Vec3 center = new Vec3();
        // The sphere center is moved into box space: translated, then rotated by the transpose of
        // the box rotation.
        Capsule2.sub(center, transform1.position, transform2.position);
        Capsule2.rotateTransposed(center, center, transform2.rotation);
        
        // Testing the box against the degenerate box (center, center) checks whether the center
        // lies inside the box.
        if (Capsule2.overlaps(mins, maxs, center, center)) {
            // sphere center is inside box: find the face of least penetration
            
            double dx = maxs.x - Math.abs(center.x);
            double dy = maxs.y - Math.abs(center.y);
            double dz = maxs.z - Math.abs(center.z);
            
            double nx, ny, nz;
            double px, py, pz;
            double nnx, nny, nnz;
            double distance;
            
            // dx, dy and dz are the gaps from the center to the nearest face on each axis, and the
            // smallest one picks the face. Example: half extents (1, 2, 3) with center (0.5, 0, 0)
            // give 0.5, 2, 3, so the +X face is chosen. Ties prefer y over x, and z over y.
            if (dx < dy) {
                // dx vs. dz
                
                if (dx < dz) {
                    // A center exactly at x = 0 takes the -X face.
                    if (center.x > 0) {
                        nx = 1;
                        ny = 0;
                        nz = 0;
                    } else {
                        nx = -1;
                        ny = 0;
                        nz = 0;
                    }
                    
                    // The mask zeroes the normal axis and keeps the two coordinates along the
                    // face.
                    px = 0;
                    py = 1;
                    pz = 1;
                    distance = dx;
                } else {
                    if (center.z > 0) {
                        nx = 0;
                        ny = 0;
                        nz = 1;
                    } else {
                        nx = 0;
                        ny = 0;
                        nz = -1;
                    }
                    
                    px = 1;
                    py = 1;
                    pz = 0;
                    distance = dz;
                }
            } else {
                // dy vs. dz
                
                if (dy < dz) {
                    if (center.y > 0) {
                        nx = 0;
                        ny = 1;
                        nz = 0;
                    } else {
                        nx = 0;
                        ny = -1;
                        nz = 0;
                    }
                    
                    px = 1;
                    py = 0;
                    pz = 1;
                    distance = dy;
                } else {
                    if (center.z > 0) {
                        nx = 0;
                        ny = 0;
                        nz = 1;
                    } else {
                        nx = 0;
                        ny = 0;
                        nz = -1;
                    }
                    
                    px = 1;
                    py = 1;
                    pz = 0;
                    distance = dz;
                }
            }
            
            // keep the sphere center's coordinates along the face
            
            double ox = px * center.x;
            double oy = py * center.y;
            double oz = pz * center.z;
            
            // closest point on the face, in box space
            
            nnx = nx * maxs.x + ox;
            // The face point is the center projected onto the chosen face, in box space.
            nny = ny * maxs.y + oy;
            nnz = nz * maxs.z + oz;
            
            // rotate point and normal into world space
            
            double cx = transform2.rotation.m00 * nnx + transform2.rotation.m01 * nny + transform2.rotation.m02 * nnz;
            // The box rotation (not its transpose) takes the point and normal from box space back
            // to world space.
            double cy = transform2.rotation.m10 * nnx + transform2.rotation.m11 * nny + transform2.rotation.m12 * nnz;
            double cz = transform2.rotation.m20 * nnx + transform2.rotation.m21 * nny + transform2.rotation.m22 * nnz;
            
            double wx = transform2.rotation.m00 * nx + transform2.rotation.m01 * ny + transform2.rotation.m02 * nz;
            double wy = transform2.rotation.m10 * nx + transform2.rotation.m11 * ny + transform2.rotation.m12 * nz;
            double wz = transform2.rotation.m20 * nx + transform2.rotation.m21 * ny + transform2.rotation.m22 * nz;
            
            setNormalComponents(contacts, wx, wy, wz);
            
            // The sphere point is the center minus radius times the face normal, so the depth is the
            // gap to the face plus the radius.
            addContactPoints(contacts, transform1.position.x + (wx * -radius),
                    transform1.position.y + (wy * -radius),
                    transform1.position.z + (wz * -radius),
                    transform2.position.x + cx,
                    transform2.position.y + cy,
                    transform2.position.z + cz, distance + radius, 0);
        } else {
            // sphere center is outside the box: grow the box slightly
            
            double epsilon = 1e-9;
            // Every clamp bound moves outward by 1e-9, so the closest point can lie up to 1e-9
            // outside the true box.
            maxs.add(epsilon, epsilon, epsilon);
            mins.sub(epsilon, epsilon, epsilon);
            
            // closest point on the box to the sphere center
            
            double x = MathUtil.clamp(center.x, mins.x, maxs.x);
            double y = MathUtil.clamp(center.y, mins.y, maxs.y);
            double z = MathUtil.clamp(center.z, mins.z, maxs.z);
            
            // check distance
            
            double rx = center.x - x;
            // r runs from the closest box point to the sphere center, in box space.
            double ry = center.y - y;
            double rz = center.z - z;
            
            double d2 = (rx * rx) + (ry * ry) + (rz * rz);
            
            // A sphere that only touches the box (d equal to radius) produces no contact.
            if (d2 >= radius * radius) {
                return;
            }
            
            // distance
            
            double d = MathUtil.sqrt(d2);
            
            // convert points
            
            double px = transform2.rotation.m00 * x + transform2.rotation.m01 * y + transform2.rotation.m02 * z;
            // The closest point is rotated into world space and added to the box position below.
            double py = transform2.rotation.m10 * x + transform2.rotation.m11 * y + transform2.rotation.m12 * z;
            double pz = transform2.rotation.m20 * x + transform2.rotation.m21 * y + transform2.rotation.m22 * z;
            
            // rotate the offset to get the normal
            
            double nx = transform2.rotation.m00 * rx + transform2.rotation.m01 * ry + transform2.rotation.m02 * rz;
            // Rotating r gives a world normal that points from the box toward the sphere center.
            double ny = transform2.rotation.m10 * rx + transform2.rotation.m11 * ry + transform2.rotation.m12 * rz;
            double nz = transform2.rotation.m20 * rx + transform2.rotation.m21 * ry + transform2.rotation.m22 * rz;
            
            double l2 = (nx * nx) + (ny * ny) + (nz * nz);
            
            // If the center lies within the epsilon shell, r is zero and the normal stays a zero
            // vector.
            if (l2 > 0) {
                double l = 1 / MathUtil.sqrt(l2);
                
                nx *= l;
                ny *= l;
                nz *= l;
            }
            
            // The depth is radius - d. Example: radius 1 at d = 0.25 gives 0.75.
            setNormalComponents(contacts, nx, ny, nz);
            
            // depth = radius - d; the sphere point is offset from its center along the normal
            
            addContactPoints(contacts, transform1.position.x + (nx * -radius),
                    transform1.position.y + (ny * -radius),
                    transform1.position.z + (nz * -radius),
                    transform2.position.x + px,
                    transform2.position.y + py,
                    transform2.position.z + pz, radius - d, 0);
        }
    }

}
