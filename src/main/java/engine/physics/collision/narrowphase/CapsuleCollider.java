/*
 * Generates at most one contact between two capsules by treating each one as a line segment along
 * its rotation's second column, swept by its radius. It finds the closest points of the two
 * segments using clamped parameters s and t. It rejects the pair when those points are at least
 * the sum of the radii apart, and otherwise writes one normal and one contact. collideCurved
 * repeats the same steps with scalar components instead of Vec3 temporaries.
 */
package engine.physics.collision.narrowphase;

import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;
import engine.physics.collision.ContactBuffer;
import engine.physics.shapes.Capsule;
import physics.shapes.Shape2;

/**
 * Contact points generator for capsules.
 */
public class CapsuleCollider extends Collider {

    public CapsuleCollider() {
        super(false);
    }

    @Override
    protected void collide(ContactBuffer contacts,
            Shape2 shape1, Shape2 shape2,
            Transform2 transform1, Transform2 transform2, ShapeHolder holder) {
        Capsule capsule1 = (Capsule) shape1;
        Capsule capsule2 = (Capsule) shape2;
        
        // Marks the result as coming from an analytic collider rather than from GJK/EPA.
        contacts.converged = false;
        
        // capsule axes
        
        Vec3 a1 = new Vec3();
        Vec3 a2 = new Vec3();
        
        // Column 1 of each rotation is taken as the capsule axis; the segment math below assumes
        // the axis has unit length.
        Capsule2.column(a1, transform1.rotation, 1);
        Capsule2.column(a2, transform2.rotation, 1);
        
        // half lengths
        
        double hl1 = capsule1.halfLength;
        double hl2 = capsule2.halfLength;
        
        // radii
        
        double r1 = capsule1.radius;
        double r2 = capsule2.radius;
        
        // end points
        
        Vec3 p1a = new Vec3();
        Vec3 p1b = new Vec3();
        Vec3 p2a = new Vec3();
        Vec3 p2b = new Vec3();
        
        // The segment end points are the position minus and plus halfLength along the axis.
        Capsule2.addScaled(p1a, transform1.position, a1, -hl1);
        Capsule2.addScaled(p1b, transform1.position, a1, hl1);
        Capsule2.addScaled(p2a, transform2.position, a2, -hl2);
        Capsule2.addScaled(p2b, transform2.position, a2, hl2);
        
        // closest point between segments
        
        Vec3 d1 = new Vec3();
        // d1 joins the two start points, and d2 and d3 are the full segment vectors from start to
        // end.
        Capsule2.sub(d1, p1a, p2a);
        
        Vec3 d2 = new Vec3();
        Vec3 d3 = new Vec3();
        
        Capsule2.sub(d2, p1b, p1a);
        Capsule2.sub(d3, p2b, p2a);
        
        // These are the dot products of the closest-point-between-segments solution. Here a stands
        // for |d2|^2 and c for |d3|^2, each being 4 * halfLength^2 for a unit axis.
        double sNum = - Capsule2.dot(d1, d2);
        double tNum = Capsule2.dot(d1, d3);
        
        double a = hl1 * hl1 * 4;
        double b = Capsule2.dot(d2, d3);
        double c = hl2 * hl2 * 4;
        
        double s;
        double t;
        double dn;
        
        // A zero half length makes a segment a single point. Its parameter is then fixed at 0, and
        // only the other parameter is clamped to [0, 1].
        if (a == 0 && c == 0) {
            s = t = 0;
        } else if (a == 0) {
            s = 0;
            
            if (tNum < 0) {
                t = 0;
            } else if (tNum > c) {
                t = 1;
            } else {
                t = tNum / c;
            }
        } else if (c == 0) {
            t = 0;
            
            if (sNum < 0) {
                s = 0;
            } else if (sNum > a) {
                s = 1;
            } else {
                s = sNum / a;
            }
        } else {
            // dn = |d2|^2|d3|^2 - (d2·d3)^2 is zero for parallel segments. In that case every s
            // gives the same distance, so s = 0 is taken.
            dn = a * c - b * b;
            
            if (dn == 0) {
                s = 0;
            } else {
                double n = b * tNum + c * sNum;
                
                if (n < 0) {
                    s = 0;
                } else if (n > dn) {
                    s = 1;
                } else {
                    s = n / dn;
                }
            }
            
            // t is recomputed for the chosen s. If it falls outside [0, 1], it is clamped to that
            // end, and s is recomputed against that end point and clamped again.
            double tn = s * b + tNum;
            
            if (tn < 0) {
                t = 0;
                
                if (sNum < 0) {
                    s = 0;
                } else if (sNum > a) {
                    s = 1;
                } else {
                    s = sNum / a;
                }
            } else if (tn > c) {
                t = 1;
            
                if (sNum + b < 0) {
                    s = 0;
                } else if (sNum + b > a) {
                    s = 1;
                } else {
                    s = (sNum + b) / a;
                }
            } else {
                t = tn / c;
            }
        }
        
        Vec3 c1 = new Vec3();
        Vec3 c2 = new Vec3();
        
        // Example: segment 1 from (0,-1,0) to (0,1,0) and segment 2 from (-1,0,0.5) to (1,0,0.5)
        // give sNum = 2, tNum = 2, a = c = 4 and b = 0. So s = t = 0.5, and the closest points are
        // (0,0,0) and (0,0,0.5).
        Capsule2.addScaled(c1, p1a, d2, s);
        Capsule2.addScaled(c2, p2a, d3, t);
        
        Vec3 cd = new Vec3();
        Capsule2.sub(cd, c1, c2);
        
        double dSquared = Capsule2.dot(cd, cd);
        
        double totalRadius = r1 + r2;
        
        // Comparing squared values avoids a square root for separated capsules. Exact touching
        // counts as no contact, and the buffer stays empty.
        if (dSquared >= totalRadius * totalRadius) {
            return;
        }
        
        double distance = MathUtil.sqrt(dSquared);
        
        Vec3 normal = new Vec3();
        
        // When the segments meet, the direction is undefined, so the x axis is used as the normal.
        if (distance > 0) {
            Capsule2.scale(normal, cd, 1 / distance);
        } else {
            Capsule2.set(normal, 1, 0, 0);
        }
        
        // The normal points from the closest point on capsule 2 toward capsule 1.
        setNormal(contacts, normal);
        
        Vec3 pointOnA = new Vec3();
        Vec3 pointOnB = new Vec3();
        
        // Each surface point is moved from its segment point by its radius along the normal. In
        // the example with radii 0.5, pointOnA is (0,0,0.5), pointOnB is (0,0,0) and the depth is
        // 1 - 0.5 = 0.5.
        Capsule2.addScaled(pointOnA, c1, normal, -r1);
        Capsule2.addScaled(pointOnB, c2, normal, r2);
        addContact(contacts, pointOnA, pointOnB, totalRadius - distance, 0);
    }

    /**
     * Uses the same algorithm as collide, but keeps every vector in x, y and z doubles so that no
     * Vec3 objects are allocated.
     */
    protected void collideCurved(ContactBuffer contacts,
            Shape2 shape1, Shape2 shape2,
            Transform2 transform1, Transform2 transform2, ShapeHolder holder) {
        Capsule capsule1 = (Capsule) shape1;
        Capsule capsule2 = (Capsule) shape2;
        
        contacts.converged = false;
        
        // capsule axes
        
        double a1x = transform1.rotation.m01;
        double a1y = transform1.rotation.m11;
        double a1z = transform1.rotation.m21;
        
        double a2x = transform2.rotation.m01;
        double a2y = transform2.rotation.m11;
        double a2z = transform2.rotation.m21;
        
        // half lengths
        
        double hl1 = capsule1.halfLength;
        double hl2 = capsule2.halfLength;
        
        // radii
        
        double r1 = capsule1.radius;
        double r2 = capsule2.radius;
        
        // end points
        
        double p1ax = transform1.position.x + (a1x * -hl1);
        double p1ay = transform1.position.y + (a1y * -hl1);
        double p1az = transform1.position.z + (a1z * -hl1);
        
        double p1bx = transform1.position.x + (a1x * hl1);
        double p1by = transform1.position.y + (a1y * hl1);
        double p1bz = transform1.position.z + (a1z * hl1);
        
        double p2ax = transform2.position.x + (a2x * -hl2);
        double p2ay = transform2.position.y + (a2y * -hl2);
        double p2az = transform2.position.z + (a2z * -hl2);
        
        double p2bx = transform2.position.x + (a2x * hl2);
        double p2by = transform2.position.y + (a2y * hl2);
        double p2bz = transform2.position.z + (a2z * hl2);
        
        // closest point between segments
        
        double d1x = p1ax - p2ax;
        double d1y = p1ay - p2ay;
        double d1z = p1az - p2az;
        
        double d2x = p1bx - p1ax;
        double d2y = p1by - p1ay;
        double d2z = p1bz - p1az;
        
        double d3x = p2bx - p2ax;
        double d3y = p2by - p2ay;
        double d3z = p2bz - p2az;
        
        // These are the same dot products as in collide: sNum = -d1·d2, tNum = d1·d3 and b =
        // d2·d3.
        double sNum = -((d1x * d2x) + (d1y * d2y) + (d1z * d2z));
        double tNum = (d1x * d3x) + (d1y * d3y) + (d1z * d3z);
        
        double a = hl1 * hl1 * 4;
        double b = (d2x * d3x) + (d2y * d3y) + (d2z * d3z);
        double c = hl2 * hl2 * 4;
        
        double s;
        double t;
        double dn;
        
        // These branches match collide case for case, so a change in one method needs the same
        // change in the other to keep their results equal.
        if (a == 0 && c == 0) {
            s = t = 0;
        } else if (a == 0) {
            s = 0;
            
            if (tNum < 0) {
                t = 0;
            } else if (tNum > c) {
                t = 1;
            } else {
                t = tNum / c;
            }
        } else if (c == 0) {
            t = 0;
            
            if (sNum < 0) {
                s = 0;
            } else if (sNum > a) {
                s = 1;
            } else {
                s = sNum / a;
            }
        } else {
            dn = a * c - b * b;
            
            if (dn == 0) {
                s = 0;
            } else {
                double n = b * tNum + c * sNum;
                
                if (n < 0) {
                    s = 0;
                } else if (n > dn) {
                    s = 1;
                } else {
                    s = n / dn;
                }
            }
            
            double tn = s * b + tNum;
            
            if (tn < 0) {
                t = 0;
                
                if (sNum < 0) {
                    s = 0;
                } else if (sNum > a) {
                    s = 1;
                } else {
                    s = sNum / a;
                }
            } else if (tn > c) {
                t = 1;
            
                if (sNum + b < 0) {
                    s = 0;
                } else if (sNum + b > a) {
                    s = 1;
                } else {
                    s = (sNum + b) / a;
                }
            } else {
                t = tn / c;
            }
        }
        
        double c1x = p1ax + (d2x * s);
        double c1y = p1ay + (d2y * s);
        double c1z = p1az + (d2z * s);
        
        double c2x = p2ax + (d3x * t);
        double c2y = p2ay + (d3y * t);
        double c2z = p2az + (d3z * t);
        
        double cdx = c1x - c2x;
        double cdy = c1y - c2y;
        double cdz = c1z - c2z;
        
        double dSquared = (cdx * cdx) + (cdy * cdy) + (cdz * cdz);
        
        double totalRadius = r1 + r2;
        
        // This is the same rejection as in collide: there is no contact when the squared distance
        // reaches the squared sum of the radii.
        if (dSquared >= totalRadius * totalRadius) {
            return;
        }
        
        double distance = MathUtil.sqrt(dSquared);
        
        // Defaults to the x axis and is replaced by the normalized offset only when the distance
        // is positive.
        double normalX = 1;
        double normalY = 0;
        double normalZ = 0;
        
        if (distance > 0) {
            double scalar = 1.0 / distance;
            
            normalX = cdx * scalar;
            normalY = cdy * scalar;
            normalZ = cdz * scalar;
        }
        
        setNormalComponents(contacts, normalX, normalY, normalZ);
        
        double pointAx = c1x + (normalX * -r1);
        double pointAy = c1y + (normalY * -r1);
        double pointAz = c1z + (normalZ * -r1);
        
        double pointBx = c2x + (normalX * r2);
        double pointBy = c2y + (normalY * r2);
        double pointBz = c2z + (normalZ * r2);
        
        // The depth is the radius sum minus the segment distance. It is positive here, because
        // separated pairs have already returned.
        addContactPoints(contacts, pointAx, pointAy, pointAz,
                pointBx, pointBy, pointBz, totalRadius - distance, 0);
    }

}
