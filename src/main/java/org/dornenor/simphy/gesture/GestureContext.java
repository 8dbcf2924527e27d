package org.dornenor.simphy.gesture;

/**
 * Result of a template match: the best template, its score (1 is a perfect match) and the angle
 * by which the stroke is turned against the template, radians in (-π, π].
 */
public class GestureContext {

	public GestureTemplate template;
	public double score;
	public double angle;

	public GestureContext(GestureTemplate template, double score, double angle) {
		this.template = template;
		this.score = score;
		this.angle = angle;
	}
}
