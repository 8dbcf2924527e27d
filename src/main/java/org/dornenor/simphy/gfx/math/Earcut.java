package org.dornenor.simphy.gfx.math;

import java.util.List;

/**
 * Polygon triangulation on flat coordinate arrays, done by the earcut4j library.
 */
public final class Earcut {

	private Earcut() {
	}

	/**
	 * Triangulates the polygon in data (dim floats per vertex). holeIndices holds the vertex index
	 * at which each hole ring starts, or is null. Returns three vertex indices per triangle.
	 */
	public static List<Integer> earcut(float[] data, int[] holeIndices, int dim) {
		double[] coords = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			coords[i] = data[i];
		}
		return earcut4j.Earcut.earcut(coords, holeIndices, dim);
	}

	/**
	 * True if the ring of x, y pairs in data winds clockwise with y pointing up (its signed area
	 * is negative).
	 */
	public static boolean isClockWise(float[] data) {
		double sum = 0;
		int n = data.length / 2;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			sum += (data[2 * i] - data[2 * j]) * (data[2 * i + 1] + data[2 * j + 1]);
		}
		return sum > 0;
	}
}
