package engine.physics.collision.narrowphase;

import engine.physics.collision.narrowphase.gjkEpa.Simplex;

/**
 * Holds simplex data that is kept between GJK/EPA runs.
 */
public class ShapeHolder {

    /**
     * Previously used simplex data.
     */
    public Simplex shape;

    /**
     * Reinitialises the contained simplex data so that the instance of the
     * ShapeHolder can be reused.
     */
    public void update() {
        // shape is null until a simplex has been cached, and then there is nothing to reset.
        if (shape != null)
            shape.reset();
    }

}
