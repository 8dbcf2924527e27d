/*
 * An empty class with no fields or methods.
 */
package org.dornenor.simphy.geom;

public class Function2D {
}
