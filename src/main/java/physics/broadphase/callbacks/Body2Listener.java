package physics.broadphase.callbacks;

import physics.broadphase.BroadphaseProxy;

/**
 * Receives the contact events of a body pair.
 */
public interface Body2Listener {
    void beginContact(BroadphaseProxy proxy);

    void endContact(BroadphaseProxy proxy);

    void persistContact(BroadphaseProxy proxy);

    void refreshContact(BroadphaseProxy proxy);
}
