/*
 * Fits one shadow cascade to the camera's view. update builds the camera's perspective and view
 * into one matrix, takes its eight corners and their average, then places a light position back
 * from that centre along the sun direction. From that position it builds a light view matrix, and
 * from the corners seen in light space an orthographic projection just large enough to hold all of
 * them. Every matrix and vector is allocated once in the constructor and overwritten on each
 * update, so the getters return objects that change on the next call.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.shadow;

import org.dornenor.simphy.gfx.canvas.scene3d.Camera;
import org.dornenor.simphy.gfx.canvas.scene3d.SunLight;
import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Vector3;

public class ShadowCascade {
	
	private static final int FRUSTUM_CORNER_COUNT = 8;
	
    private final float farPlane;
    private final float nearPlane;

    private final Matrix4 lightViewMatrix;
    private final Matrix4 orthoProjMatrix;
    
    private final Matrix4 frustumMatrix;
    
    private final Vector3 frustumCenter;
    private final Vector3 lightSpaceCorner;
    
    private final Vector3[] frustumCorners;
    
    public ShadowCascade(float nearPlane, float farPlane) {
    	this.nearPlane = nearPlane;
        this.farPlane = farPlane;
        frustumMatrix = new Matrix4();
        orthoProjMatrix = new Matrix4();
        this.frustumCenter = new Vector3();
        lightViewMatrix = new Matrix4();
        this.frustumCorners = new Vector3[FRUSTUM_CORNER_COUNT];
        for(int i = 0; i < FRUSTUM_CORNER_COUNT; i++){
        	frustumCorners[i] = new Vector3();
        }
        this.lightSpaceCorner = new Vector3();
    }
    
    public Matrix4 getLightViewMatrix() {
        return lightViewMatrix;
    }

    public Matrix4 getOrthoProjMatrix() {
        return orthoProjMatrix;
    }
	
	public void update(Camera camera, SunLight light) {
		
		float aspectRatio = camera.getAspect();
		frustumMatrix.setToPerspective(camera.getFov(), aspectRatio, camera.getNear(), camera.getFar());
		frustumMatrix.multiply(camera.getViewMatrix());
		
		// Starting at the opposite extremes lets the first corner set both bounds.
		float minZ = Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		frustumCenter.set(0, 0, 0);
        for (int i = 0; i < FRUSTUM_CORNER_COUNT; ++i) {
            Vector3 corner = frustumCorners[i];
            corner.set(0, 0, 0);
            frustumMatrix.frustumCorner(i, corner);
            frustumCenter.add(corner);
            minZ = Math.min(minZ, corner.z);
            maxZ = Math.max(maxZ, corner.z);
        }
        // Dividing the summed corners by 8 gives their average, the frustum centre.
        frustumCenter.multiply(1.0f / FRUSTUM_CORNER_COUNT);

        Vector3 lightDir = light.getDirection();
		
		// Copies the direction so the scaling below works on a separate vector.
		Vector3 lightPos = new Vector3().set(lightDir);
		// The offset length is the corners' z span, e.g. corner z from -5 to 45 puts the light 50
		// units from the centre along the direction.
		lightPos.multiply(maxZ - minZ);
		
		Vector3 lightPosition = new Vector3();
		lightPosition.set(frustumCenter);
		lightPosition.add(lightPos);
		
		updateLightView(lightDir, lightPosition);
		// Must follow updateLightView, since the projection bounds are measured with the light
		// view just built.
		updateOrthoProjection();
	}
	
	private void updateLightView(Vector3 direction, Vector3 position) {
		// Expects a unit direction: a z or x outside [-1, 1] makes acos or asin return NaN. For
		// example (0, 0, 1) gives pitch 0 and yaw 0, and (1, 0, 0) gives 90 and 90.
		float pitch = (float) Math.toDegrees(Math.acos(direction.z));
		float yaw = (float) Math.toDegrees(Math.asin(direction.x));
		float roll = 0;
		
		// The negated translation puts the light position at the origin of light space.
		lightViewMatrix.setToRotationX(pitch).rotateY(yaw).translate(-position.x, -position.y, -position.z);
	}
	
	private void updateOrthoProjection() {
		
		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < FRUSTUM_CORNER_COUNT; ++i) {
            Vector3 corner = frustumCorners[i];
            // lightSpaceCorner is a reused scratch vector, so the stored world corners stay
            // unchanged.
            lightSpaceCorner.set(corner);
            lightViewMatrix.transform(lightSpaceCorner);
            minX = Math.min(lightSpaceCorner.x, minX);
            maxX = Math.max(lightSpaceCorner.x, maxX);
            minY = Math.min(lightSpaceCorner.y, minY);
            maxY = Math.max(lightSpaceCorner.y, maxY);
            minZ = Math.min(lightSpaceCorner.z, minZ);
            maxZ = Math.max(lightSpaceCorner.z, maxZ);
        }
        
        // Near is 0 and far is the depth span, e.g. light-space z from -60 to -10 gives a far
        // plane of 50.
        orthoProjMatrix.setToOrtho(minX, maxX, minY, maxY, 0, maxZ - minZ);
	}
	
}
