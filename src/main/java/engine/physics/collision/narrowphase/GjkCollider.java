/*
 * Builds at most one contact for any pair of convex shapes from the shared GJK/EPA solver's
 * distance and witness points. Both points are pushed outward by their shape's margin.
 */
package engine.physics.collision.narrowphase;

import physics.math.Capsule2;
import physics.math.ContactTuning;
import physics.math.Transform2;
import physics.math.Vec3;
import engine.physics.collision.ContactBuffer;
import engine.physics.collision.narrowphase.gjkEpa.GjkEpaSolver;
import physics.shapes.ConvexShape;
import physics.shapes.Shape2;

/**
 * Contact generator using a combination of GJK and EPA.
 */
public class GjkCollider extends Collider {

    public GjkCollider() {
        super(false);
    }

    @Override
    protected void collide(ContactBuffer contacts,
            Shape2 shape1, Shape2 shape2,
            Transform2 transform1, Transform2 transform2, ShapeHolder holder) {
        GjkEpaSolver solver = GjkEpaSolver.getInstance();
        
        ConvexShape convex1 = (ConvexShape) shape1;
        ConvexShape convex2 = (ConvexShape) shape2;
        
        // The holder, and with it the cached simplex, is passed only when
        // ContactTuning.cacheSimplex is set.
        int status = solver.solve(convex1, convex2,
                transform1, transform2, ContactTuning.cacheSimplex ? holder : null);
        
        // This is set before the status check, so it is true even when the solver fails.
        contacts.converged = true;
        
        // A non-zero status is printed to standard error and leaves the buffer empty.
        if (status != 0) {
            System.err.println("GJK/EPA failed: status=" + status);
            return;
        }
        
        // Shapes farther apart than their combined margins do not touch.
        if (solver.distance > convex1.margin + convex2.margin) {
            return;
        }
        
        // points
        
        Vec3 pointA = new Vec3();
        Vec3 pointB = new Vec3();
        
        Capsule2.copy(pointA, solver.witnessA);
        Capsule2.copy(pointB, solver.witnessB);
        
        // difference
        
        Vec3 normal = new Vec3();
        Capsule2.sub(normal, pointA, pointB);
        
        double dSquared = Capsule2.dot(normal, normal);
        
        // check if points are coincident (no definable normal)
        
        if (dSquared == 0) {
            return;
        }
        
        if (solver.distance < 0) {
            // negative distance: flip the normal
            
            Capsule2.negate(normal, normal);
        }
        
        Capsule2.normalize(normal, normal);
        
        setNormal(contacts, normal);
        
        // The witness points move out onto the margin surfaces. The depth is the margins minus the
        // distance; for example, margins of 0.04 and 0.04 with a distance of 0.05 give 0.03.
        Capsule2.addScaled(pointA, pointA, normal, -convex1.margin);
        Capsule2.addScaled(pointB, pointB, normal, convex2.margin);
        
        addContact(contacts, pointA, pointB, convex1.margin + convex2.margin - solver.distance, 0);
    }

}
