/*
 * Describes one mesh polygon as four parallel index arrays, plus a face normal and a material
 * number; each constructor gives all four arrays the same length.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

import org.dornenor.simphy.gfx.math.Vector3;

public class Face {

    public int[] vertIndex;
    public int[] coordIndex;
    public int[] normalIndex;
    public int[] colorIndex;
    public Vector3 normal;
    public int materialID = 0;

    public Face() {
        vertIndex = new int[3];
        coordIndex = new int[3];
        normalIndex = new int[3];
        colorIndex = new int[3];
    }
    
    public Face(int n) {
        vertIndex = new int[n];
        coordIndex = new int[n];
        normalIndex = new int[n];
        colorIndex = new int[n];
    }

    /**
     * Copies i, j, k into every array, so each corner reads the same slot in all four lists.
     */
    public Face(int i, int j, int k) {
        vertIndex = new int[]{i, j, k};
        coordIndex = new int[]{i, j, k};
        normalIndex = new int[]{i, j, k};
        colorIndex = new int[]{i, j, k};
    }
    
}
