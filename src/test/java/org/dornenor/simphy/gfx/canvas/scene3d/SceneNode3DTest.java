/*
 * Checks SceneNode3D transforms by hand: world position, world scale and localToWorld for a child
 * under a rotated parent, a Line whose end follows a node after Scene3D.update, and lookat turning
 * a child's +z axis toward a world point despite its parent's rotation.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dornenor.simphy.gfx.canvas.scene3d.model.Line;
import org.dornenor.simphy.gfx.math.Bounds;
import org.dornenor.simphy.gfx.math.Vector3;
import org.junit.jupiter.api.Test;

class SceneNode3DTest {
	private static void assertVector(float x, float y, float z, Vector3 v) {
		assertEquals(x, v.x, 1e-4);
		assertEquals(y, v.y, 1e-4);
		assertEquals(z, v.z, 1e-4);
	}

	@Test
	void aLineFollowsTheNodesItIsAnchoredTo() {
		Scene3D scene = new Scene3D();
		SceneNode3D arm = new SceneNode3D(), hand = new SceneNode3D();
		scene.add(arm);
		arm.add(hand);
		arm.setPosition(1, 0, 0);
		// The arm is turned a quarter turn about z, which maps local +x to world +y.
		arm.setRotation(0, 0, (float) (Math.PI / 2));
		hand.setPosition(2, 0, 0);
		hand.setScale(2, 2, 2);
		// The hand's local (2, 0, 0) turns to (0, 2, 0), plus the arm's (1, 0, 0).
		assertVector(1, 2, 0, hand.getWorldPosition());
		assertVector(2, 2, 2, hand.getWorldScale());
		// Scale 2 gives (2, 0, 0) and the hand's offset makes (4, 0, 0). The arm turns that to (0,
		// 4, 0), and its position moves it to (1, 4, 0).
		assertVector(1, 4, 0, hand.localToWorld(new Vector3(1, 0, 0)));

		// The Line has no node at its first end, so its first point is (5, 5, 5). Its second end
		// is the hand's local (1, 0, 0), which is world (1, 4, 0), as above.
		Line line = new Line(null, new Vector3(5, 5, 5), hand, new Vector3(1, 0, 0));
		scene.add(line);
		scene.update(0.1f);
		Bounds bounds = line.curve.getBounds();
		assertVector(1, 4, 0, bounds.min);
		assertVector(5, 5, 5, bounds.max);
		arm.setPosition(0, 0, 0);
		// The Line's curve picks up the arm's move only after scene.update runs again.
		scene.update(0.1f);
		assertVector(0, 4, 0, line.curve.getBounds().min);
	}

	@Test
	void lookatTurnsThePlusZAxisToTheTarget() {
		SceneNode3D parent = new SceneNode3D(), node = new SceneNode3D();
		parent.add(node);
		parent.setRotation(0, (float) (Math.PI / 2), 0);
		// The parent's quarter turn about y maps local (0, 0, 3) to world (3, 0, 0).
		node.setPosition(0, 0, 3);
		// The target lies 5 units straight along -z from the node's world position.
		node.lookat(new Vector3(3, 0, -5));
		assertVector(3, 0, 0, node.getWorldPosition());
		// The parent's rotation is undone: +z points at the target, y stays up, x completes them.
		assertVector(0, 0, -1, node.getWorldMatrix().transformDir(new Vector3(0, 0, 1)));
		assertVector(0, 1, 0, node.getWorldMatrix().transformDir(new Vector3(0, 1, 0)));
		// The cross product of (0, 1, 0) and (0, 0, -1) is (-1, 0, 0).
		assertVector(-1, 0, 0, node.getWorldMatrix().transformDir(new Vector3(1, 0, 0)));
		// Looking straight along up leaves the node as it was.
		node.lookat(new Vector3(3, 5, 0));
		assertVector(0, 0, -1, node.getWorldMatrix().transformDir(new Vector3(0, 0, 1)));
	}
}
