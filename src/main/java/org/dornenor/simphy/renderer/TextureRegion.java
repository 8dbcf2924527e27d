package org.dornenor.simphy.renderer;

/**
 * A rectangular part of a texture. u, v is its top-left and u2, v2 its bottom-right corner, as
 * fractions of the texture size measured from the image's top-left; drawing code passes 1 - v to
 * GL. Pixel values are derived from the texture's current size.
 */
public class TextureRegion {

	protected TextureResource texture;
	public float u, v;
	public float u2, v2;

	/**
	 * The whole texture.
	 */
	public TextureRegion(TextureResource texture) {
		this(texture, 0f, 0f, 1f, 1f);
	}

	/**
	 * The part of the texture given in pixels from its top-left corner.
	 */
	public TextureRegion(TextureResource texture, int x, int y, int width, int height) {
		this.texture = texture;
		setRegion(x, y, width, height);
	}

	public TextureRegion(TextureResource texture, float u, float v, float u2, float v2) {
		this.texture = texture;
		setRegion(u, v, u2, v2);
	}

	/**
	 * A region of the same texture with the same coordinates.
	 */
	public TextureRegion(TextureRegion region) {
		this(region.texture, region.u, region.v, region.u2, region.v2);
	}

	private void setRegion(float u, float v, float u2, float v2) {
		this.u = u;
		this.v = v;
		this.u2 = u2;
		this.v2 = v2;
	}

	private void setRegion(int x, int y, int width, int height) {
		float invWidth = 1f / texture.getWidth();
		float invHeight = 1f / texture.getHeight();
		setRegion(x * invWidth, y * invHeight, (x + width) * invWidth, (y + height) * invHeight);
	}

	public TextureRegion copy() {
		return new TextureRegion(this);
	}

	/**
	 * Cuts this region into columns x rows equal frames, returned row by row from the top-left.
	 */
	public TextureRegion[] split(int columns, int rows) {
		TextureRegion[] frames = new TextureRegion[columns * rows];
		float du = (u2 - u) / columns;
		float dv = (v2 - v) / rows;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				frames[row * columns + col] = new TextureRegion(texture, u + col * du, v + row * dv,
						u + (col + 1) * du, v + (row + 1) * dv);
			}
		}
		return frames;
	}

	public TextureResource getTexture() {
		return texture;
	}

	public TextureResource getTextureResource() {
		return texture;
	}

	/** The texture this region is cut from (same as getTexture). */
	public TextureResource getAtlas() {
		return texture;
	}

	/** The texture this region is cut from (same as getTexture). */
	public TextureResource getPage() {
		return texture;
	}

	/** The texture this region is cut from (same as getTexture). */
	public TextureResource getSource() {
		return texture;
	}

	public void setTextureResource(TextureResource texture) {
		this.texture = texture;
	}

	public float getU() {
		return u;
	}

	public float getV() {
		return v;
	}

	public float getU1() {
		return u;
	}

	public float getV1() {
		return v;
	}

	public float getU2() {
		return u2;
	}

	public float getV2() {
		return v2;
	}

	public int getRegionX() {
		return Math.round(u * texture.getWidth());
	}

	public int getRegionY() {
		return Math.round(v * texture.getHeight());
	}

	public int getRegionWidth() {
		return Math.round(Math.abs(u2 - u) * texture.getWidth());
	}

	public int getRegionHeight() {
		return Math.round(Math.abs(v2 - v) * texture.getHeight());
	}

	/** Left edge in source image pixels (same as getRegionX). */
	public int getOffsetX() {
		return getRegionX();
	}

	/** Top edge in source image pixels (same as getRegionY). */
	public int getOffsetY() {
		return getRegionY();
	}

	/** Source rectangle in image pixels, for Graphics.drawImage. */
	public int getSourceX1() {
		return getRegionX();
	}

	public int getSourceY1() {
		return getRegionY();
	}

	public int getSourceX2() {
		return Math.round(u2 * texture.getWidth());
	}

	public int getSourceY2() {
		return Math.round(v2 * texture.getHeight());
	}

	public int getWidth() {
		return getRegionWidth();
	}

	public int getHeight() {
		return getRegionHeight();
	}

	@Override
	public String toString() {
		return "TextureRegion[u=" + u + ", v=" + v + ", u2=" + u2 + ", v2=" + v2 + ", texture=" + texture + "]";
	}
}
