package org.dornenor.simphy.gfx.canvas.scene3d.model;

/**
 * Builds common meshes. The sphere used for points is built once and shared.
 */
public class Meshes {
	public static final Meshes instance = new Meshes();
	private static Mesh cachedSphere;

	protected Meshes() {
	}

	/**
	 * A plane in the XY plane centered at the origin, facing +z, split into widthSegments by
	 * heightSegments quads, with texture coordinates from 0, 0 (bottom left) to 1, 1.
	 */
	public Mesh createPlane(float width, float height, int widthSegments, int heightSegments) {
		int ws = Math.max(1, widthSegments), hs = Math.max(1, heightSegments);
		synchronized (MeshBuilder.class) {
			MeshBuilder.begin("plane", true);
			for (int j = 0; j <= hs; j++) {
				for (int i = 0; i <= ws; i++) {
					float u = i / (float) ws, v = j / (float) hs;
					MeshBuilder.addVertex((u - 0.5f) * width, (v - 0.5f) * height, 0);
					MeshBuilder.addNormal(0, 0, 1);
					MeshBuilder.addTexCoord(u, v);
				}
			}
			for (int j = 0; j < hs; j++) {
				for (int i = 0; i < ws; i++) {
					int a = j * (ws + 1) + i, b = a + 1, c = a + ws + 2, d = a + ws + 1;
					MeshBuilder.addFace(new Face(a, b, c));
					MeshBuilder.addFace(new Face(a, c, d));
				}
			}
			return build();
		}
	}

	/**
	 * A sphere centered at the origin, with slices around the y axis and stacks from pole to pole.
	 */
	public Mesh createSphere(float radius, int slices, int stacks) {
		int sl = Math.max(3, slices), st = Math.max(2, stacks);
		synchronized (MeshBuilder.class) {
			MeshBuilder.begin("sphere", true);
			for (int j = 0; j <= st; j++) {
				double phi = Math.PI * j / st;
				for (int i = 0; i <= sl; i++) {
					double theta = 2 * Math.PI * i / sl;
					float nx = (float) (Math.sin(phi) * Math.cos(theta));
					float ny = (float) Math.cos(phi);
					float nz = (float) (-Math.sin(phi) * Math.sin(theta));
					MeshBuilder.addVertex(nx * radius, ny * radius, nz * radius);
					MeshBuilder.addNormal(nx, ny, nz);
					MeshBuilder.addTexCoord(i / (float) sl, 1 - j / (float) st);
				}
			}
			for (int j = 0; j < st; j++) {
				for (int i = 0; i < sl; i++) {
					int a = j * (sl + 1) + i, b = a + sl + 1, c = b + 1, d = a + 1;
					if (j > 0)
						MeshBuilder.addFace(new Face(a, b, d));
					if (j < st - 1)
						MeshBuilder.addFace(new Face(d, b, c));
				}
			}
			return build();
		}
	}

	public static Mesh getCachedSphereMesh() {
		if (cachedSphere == null)
			cachedSphere = instance.createSphere(1, 16, 12);
		return cachedSphere;
	}

	private static Mesh build() {
		try {
			return MeshBuilder.build();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
