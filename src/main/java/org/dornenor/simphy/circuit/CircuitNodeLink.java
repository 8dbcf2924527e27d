/*
 * Pairs an element with a nodeIndex; CircuitNode keeps a Vector of these.
 */
package org.dornenor.simphy.circuit;

class CircuitNodeLink
{
    int nodeIndex;
    CircuitElm element;
}
