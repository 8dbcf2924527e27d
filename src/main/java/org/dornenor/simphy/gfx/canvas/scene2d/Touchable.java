/*
 * Three-valued setting with no logic of its own: enabled, disabled or childrenOnly.
 */
package org.dornenor.simphy.gfx.canvas.scene2d;

public enum Touchable {
	enabled, disabled, childrenOnly
}
