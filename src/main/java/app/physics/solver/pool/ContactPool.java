/*
 * Fixed pool of MAX_JOINT_ROWS Contact objects handed out in order.
 */
package app.physics.solver.pool;

import physics.math.ContactTuning;
import physics.broadphase.bodies.AxisList;
import app.physics.solver.context.Impulses;

public class ContactPool {
    public AxisList owner = null;
    public AxisList ownerSet = null;
    public int next = 0;
    public Contact[] contacts = new Contact[ContactTuning.MAX_JOINT_ROWS];
    
    public ContactPool() {
        for(int i = 0; i < contacts.length; i++) {
            contacts[i] = new Contact();
        }
    }
    
    /**
     * Hands out contacts[next] after resetting it and then advances next. next is only advanced
     * here, so a call past the last entry throws ArrayIndexOutOfBoundsException.
     */
    public Contact acquire(Impulses owner) {
        Contact contact = contacts[next++];
        contact.reset();
        contact.owner = owner;
        return contact;
    }
}
