package org.dornenor.simphy.gfx.canvas.scene3d;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * A point or spot light of a {@link Scene3D}, sent to the scene shader as one entry of the
 * "lights" uniform array. Position and direction are in world coordinates; the scene converts
 * them to view coordinates before sending. The intensity falls off as 1 / (attenuation[0] +
 * attenuation[1] * d + attenuation[2] * d * d).
 */
public class Light {
	public static final int POINT = 1, SPOT = 2;

	protected int lightType = POINT;
	protected Color color = Color.WHITE.copy();
	protected final Vector3 position = new Vector3();
	protected final Vector3 direction = new Vector3(0, -1, 0);
	protected float intensity = 1;
	/** Half angle of a spot light's cone, in degrees. */
	protected float spotCutoff = 45;
	protected final float[] attenuation = { 1, 0, 0 };

	public Light() {
	}

	public Light(int lightType, Color color, Vector3 position, float intensity) {
		this.lightType = lightType;
		this.color = color;
		this.position.set(position);
		this.intensity = intensity;
	}

	/**
	 * Copies every property of light into this one.
	 */
	public Light set(Light light) {
		lightType = light.lightType;
		color = light.color;
		position.set(light.position);
		direction.set(light.direction);
		intensity = light.intensity;
		spotCutoff = light.spotCutoff;
		System.arraycopy(light.attenuation, 0, attenuation, 0, 3);
		return this;
	}

	public int getLightType() {
		return lightType;
	}

	public void setLightType(int lightType) {
		this.lightType = lightType;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Vector3 getPosition() {
		return position;
	}

	public void setPosition(float x, float y, float z) {
		position.set(x, y, z);
	}

	public Vector3 getDirection() {
		return direction;
	}

	/**
	 * The direction is normalized.
	 */
	public void setDirection(float x, float y, float z) {
		direction.set(x, y, z).normalize();
	}

	public float getIntensity() {
		return intensity;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	public float getSpotCutoff() {
		return spotCutoff;
	}

	public void setSpotCutoff(float spotCutoff) {
		this.spotCutoff = spotCutoff;
	}

	public float[] getAttenuation() {
		return attenuation;
	}

	public void setAttenuation(float constant, float linear, float quadratic) {
		attenuation[0] = constant;
		attenuation[1] = linear;
		attenuation[2] = quadratic;
	}
}
