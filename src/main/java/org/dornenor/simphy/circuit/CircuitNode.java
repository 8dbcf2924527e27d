/*
 * Holds one node's voltage, current, ground flag and the element links attached to it.
 */
package org.dornenor.simphy.circuit;

import java.util.Vector;

class CircuitNode
{
    double voltage;

    double current;

    Vector<CircuitNodeLink> links = new Vector<CircuitNodeLink>();

    boolean ground;
}
