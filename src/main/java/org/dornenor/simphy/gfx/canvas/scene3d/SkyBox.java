package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.dornenor.simphy.gfx.Color;

/**
 * A sky drawn as a cube around the camera with a cube map texture that blends from the horizon
 * color to the zenith color above and to the ground color below.
 */
public class SkyBox {
	private static final int FACE_SIZE = 64;
	/** Corners of the 12 triangles (36 vertices) of a cube from -1 to 1, facing inward. */
	private static final float[] CUBE = {
		-1, 1, -1, -1, -1, -1, 1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1,
		-1, -1, 1, -1, -1, -1, -1, 1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1,
		1, -1, -1, 1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, 1, -1, -1,
		-1, -1, 1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, 1, -1, -1, 1,
		-1, 1, -1, 1, 1, -1, 1, 1, 1, 1, 1, 1, -1, 1, 1, -1, 1, -1,
		-1, -1, -1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, -1, 1, 1, -1, 1 };

	public SkyboxShader3D shader;
	public int textureID;
	public FloatBuffer vbuff;
	protected Color zenithColor = new Color(0.25f, 0.45f, 0.85f, 1f);
	protected Color horizonColor = new Color(0.75f, 0.85f, 0.95f, 1f);
	protected Color groundColor = new Color(0.35f, 0.32f, 0.28f, 1f);

	/**
	 * Loads the shader and builds the cube map and the vertex buffer. If the shader cannot be
	 * loaded, shader stays null and the sky is not drawn.
	 */
	public void init(GL2 gl) {
		SkyboxShader3D s = new SkyboxShader3D();
		s.load(gl);
		if (s.programID != 0)
			shader = s;

		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		textureID = ids[0];
		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, textureID);
		for (int face = 0; face < 6; face++) {
			gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, GL2.GL_RGBA, FACE_SIZE, FACE_SIZE, 0,
					GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, facePixels(face));
		}
		gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
		gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
		gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_EDGE);
		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, 0);

		vbuff = Buffers.newDirectFloatBuffer(CUBE);
	}

	/**
	 * RGBA pixels of one cube map face (0 to 5: +x, -x, +y, -y, +z, -z). Renderer3D draws the cube
	 * with the view scaled by (1, -1, -1), so a lookup direction with y up is seen below the
	 * horizon: the colors are taken for -y.
	 */
	protected ByteBuffer facePixels(int face) {
		ByteBuffer pixels = Buffers.newDirectByteBuffer(FACE_SIZE * FACE_SIZE * 4);
		for (int j = 0; j < FACE_SIZE; j++) {
			for (int i = 0; i < FACE_SIZE; i++) {
				Color c = colorAt(-directionY(face, 2 * (i + 0.5f) / FACE_SIZE - 1, 2 * (j + 0.5f) / FACE_SIZE - 1));
				pixels.put((byte) (c.r * 255)).put((byte) (c.g * 255)).put((byte) (c.b * 255)).put((byte) 255);
			}
		}
		pixels.rewind();
		return pixels;
	}

	/**
	 * The y component of the unit direction a texel of a cube map face stands for, with s and t
	 * from -1 to 1 as the GL cube map rules map them.
	 */
	static float directionY(int face, float s, float t) {
		float x, y, z;
		switch (face) {
		case 0: x = 1; y = -t; z = -s; break;
		case 1: x = -1; y = -t; z = s; break;
		case 2: x = s; y = 1; z = t; break;
		case 3: x = s; y = -1; z = -t; break;
		case 4: x = s; y = -t; z = 1; break;
		default: x = -s; y = -t; z = -1; break;
		}
		return y / (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Sky color for a direction whose y component is y: ground below the horizon, horizon color
	 * at it, blending to the zenith color straight up.
	 */
	Color colorAt(float y) {
		if (y < 0)
			return groundColor;
		Color h = horizonColor, z = zenithColor;
		return new Color(h.r + (z.r - h.r) * y, h.g + (z.g - h.g) * y, h.b + (z.b - h.b) * y, 1f);
	}
}
