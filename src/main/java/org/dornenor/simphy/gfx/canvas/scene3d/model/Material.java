package org.dornenor.simphy.gfx.canvas.scene3d.model;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.renderer.TextureResource;

/**
 * Surface properties sent to the scene shader as the "material" uniform struct. Lighting types:
 * {@link #UNLIT} draws the diffuse color as is, {@link #LIT} applies the scene lights.
 */
public class Material {
	public static final int UNLIT = 0, LIT = 1;

	protected Color ambient;
	protected Color diffuse;
	protected Color specular;
	protected float shininess = 10f;
	protected float opacity = 1f;
	protected int lightingType = LIT;
	/** Texture drawn on the faces (unit 0); null for none. */
	public TextureResource texture;
	/** Normal map (unit 1); null for none. */
	public TextureResource normalMap;
	/** Line width for line meshes; 0 keeps the current width. */
	protected float lineWidth = 0;
	protected boolean frontFaces = true, backFaces = false;

	public Material() {
		this(Color.WHITE);
	}

	/**
	 * A lit material of the given diffuse color, with a darker ambient and a white specular.
	 */
	public Material(Color color) {
		diffuse = color.copy();
		ambient = new Color(color.r * 0.2f, color.g * 0.2f, color.b * 0.2f, color.a);
		specular = new Color(0.5f, 0.5f, 0.5f, 1f);
		opacity = color.a;
	}

	/**
	 * Makes this an unlit material for lines of the given color and width.
	 */
	public Material setAsLineMaterial(Color color, float lineWidth) {
		diffuse = color.copy();
		ambient = color.copy();
		opacity = color.a;
		lightingType = UNLIT;
		this.lineWidth = lineWidth;
		return this;
	}

	/**
	 * Chooses which faces are drawn: front only culls back faces, both draws all.
	 */
	public Material setMaterialFaces(boolean front, boolean back) {
		frontFaces = front;
		backFaces = back;
		return this;
	}

	/**
	 * Uses the texture registered under name; an unknown name clears the texture.
	 */
	public Material setTexture(String name) {
		texture = name == null ? null : TextureManager.getTexture(name);
		return this;
	}

	public Material setNormalMap(String name) {
		normalMap = name == null ? null : TextureManager.getTexture(name);
		return this;
	}

	public boolean hasTexture() {
		return texture != null && texture.getTexture() != null;
	}

	public boolean hasNormalMap() {
		return normalMap != null && normalMap.getTexture() != null;
	}

	/**
	 * Binds the textures and sets line width and face culling for drawing with this material.
	 */
	public void apply(GL2 gl) {
		if (hasTexture())
			bind(gl, GL2.GL_TEXTURE0, texture.getTexture());
		if (hasNormalMap())
			bind(gl, GL2.GL_TEXTURE1, normalMap.getTexture());
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		if (lineWidth > 0)
			gl.glLineWidth(lineWidth);
		if (frontFaces && backFaces) {
			gl.glDisable(GL2.GL_CULL_FACE);
		} else {
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glCullFace(frontFaces ? GL2.GL_BACK : GL2.GL_FRONT);
		}
	}

	private static void bind(GL2 gl, int unit, Texture t) {
		gl.glActiveTexture(unit);
		t.bind(gl);
	}

	public Color getAmbient() {
		return ambient;
	}

	public void setAmbient(Color ambient) {
		this.ambient = ambient;
	}

	public Color getDiffuse() {
		return diffuse;
	}

	public void setDiffuse(Color diffuse) {
		this.diffuse = diffuse;
	}

	public Color getSpecular() {
		return specular;
	}

	public void setSpecular(Color specular) {
		this.specular = specular;
	}

	public float getShininess() {
		return shininess;
	}

	public void setShininess(float shininess) {
		this.shininess = shininess;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public int getLightingType() {
		return lightingType;
	}

	public void setLightingType(int lightingType) {
		this.lightingType = lightingType;
	}

	public float getLineWidth() {
		return lineWidth;
	}
}
