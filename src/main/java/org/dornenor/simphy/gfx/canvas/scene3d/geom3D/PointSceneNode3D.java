package org.dornenor.simphy.gfx.canvas.scene3d.geom3D;

import org.dornenor.simphy.gfx.canvas.scene3d.SceneNode3D;

public class PointSceneNode3D extends Point3D {
	// A point which follows a node in the 3D scene.
	// Point position is read from the node's world position.
    SceneNode3D node;
    
	/**
	 * node must be non-null, and its name becomes the only param.
	 */
	public PointSceneNode3D( SceneNode3D node ) {
		// The position is refreshed from the node only when update runs.
		super(node.getWorldPosition());
		params = new String[] { node.getName() };
		this.node = node;
		isDefined = true;
	}

	@Override
	public String getShapeInfo() {
		return "Point On Node:" + name;
	}

	@Override
	public void update() {
		// If node moved, update point position.
		position.set( node.getWorldPosition() );
	}

}
