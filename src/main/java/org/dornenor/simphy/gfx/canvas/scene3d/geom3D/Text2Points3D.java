/*
 * Measured segment between two Point3D parents that draws the line plus a filled text label
 * showing its length at the midpoint. update copies the parent positions and refreshes the label's
 * text, position and scene, which render then draws through the label's local matrix after the
 * line itself.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.geom3D;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.canvas.scene3d.model.Text;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.gfx.math.Vector3;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class Text2Points3D extends Line3D {
	Text label;
    
	public Text2Points3D( Point3D start, Point3D end ) {
		super(start.position, end.position);
		parents = new Shape3D[] { start, end };
        // Replaces the vector text set by the Line3D constructor with the length text, for example
        // a length of 5 for ends (0,0,0) and (3,4,0).
        expr = getEquation();
		label = new Text(expr, null, 1, 1, true);
	}

	@Override
	public void update() {
		isDefined = false;
		final Point3D start = (Point3D) parents[0];
		final Point3D end = (Point3D) parents[1];
		if (!start.isDefined || !end.isDefined()) {
			return;
		}
		isDefined = true;
		startPoint.set(start.position);
		endPoint.set(end.position);
        expr = getEquation();
        // Text is only replaced when the length string changed.
        if(!expr.equals(label.getText()) ) { label.setText(expr); }
        // Midpoint lifted 0.1 in z, so ends (0,0,0) and (2,0,0) put the label at (1,0,0.1).
        label.setPosition( 0.5f*(startPoint.x + endPoint.x), 0.5f*(startPoint.y + endPoint.y), 0.5f*(startPoint.z + endPoint.z) + 0.1f );
        label.setScene( scene );
	}

    @Override
    public String getEquation() {
        return "L = " + MathUtils.format(startPoint.distance(endPoint));
    }
    
	@Override
	public void render( GL2 gl ) {
		if (!isDefined) { return; }
		if (color != null) {
			gl.glColor4f(color.r, color.g, color.b, color.a);
		}
		// Width equals size here, not twice size as in Line3D.
		final float lw = RenderUtilities.setLineWidth(gl, size);

		gl.glBegin(GL2.GL_LINES);
		gl.glVertex3f(startPoint.x, startPoint.y, startPoint.z);
		gl.glVertex3f(endPoint.x, endPoint.y, endPoint.z);
		gl.glEnd();

		RenderUtilities.setLineWidth(gl, lw);

        label.update(0);
        // Determine the angle between the projected line and the x axis:
        float angleX = 0.0f;
        Vector3 p1 = new Vector3(startPoint);
        Vector3 p2 = new Vector3(endPoint);
        scene.getCamera().project(p1);
        scene.getCamera().project(p2);
        final Vector3 normalVector = p1.to(p2);
        if( !normalVector.isZero() ){
            final Vector2 xyNormal = new Vector2(normalVector.x, normalVector.y);
            angleX = xyNormal.getDirection();
        }
        float angleZ = (float) (angleX * (180 / Math.PI));


        // Glyph scale is size/100, so the default size 2 gives 0.02.
        float fontScale = size / 100;
        final Vector3 center = new Vector3(0.5f*(startPoint.x + endPoint.x), 0.5f*(startPoint.y + endPoint.y), 0.5f*(startPoint.z + endPoint.z));
        
        gl.glPushMatrix();       
        
        gl.glMultMatrixf( label.getLocalMatrix().toGLArray(), 0 );
        
        // Culling is turned off so the filled glyph outlines show from either side.
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
        gl.glScaled(fontScale, fontScale, fontScale);
        
        label.getPath().fill(gl);
        gl.glPopMatrix();
	}

}
