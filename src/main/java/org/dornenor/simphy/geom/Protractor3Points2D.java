/*
 * Draws a protractor on top of the arc drawn by the parent class. render draws the arc with its
 * equation hidden, then rotates to the start direction and draws tick marks every tickSize
 * degrees. A long tick marks every divisionStep-th one, and degree labels are drawn at those long
 * ticks when showEqn is set. Edits go through setEditValue, which updates params and the two
 * division fields before calling update.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class Protractor3Points2D extends CircleArcCenter2Points2D {

	double angularDivisionSize = 5;
	int divisionStep = 2;


	public Protractor3Points2D(Point2D p0, Point2D c, Point2D p1) {
		this(p0, c, p1, "5", "5");
	}
	
	public Protractor3Points2D(Point2D p0, Point2D c, Point2D p1, String adSize, String dStep) {
		super(p0, c, p1);
		params = new String[] { adSize, dStep };
		this.angularDivisionSize = Double.parseDouble(adSize);
		this.divisionStep = Integer.parseInt(dStep);
		this.showEqn = true;
	}

	@Override
	public EditInfo getEditInfo(int index) {

		if(index == 0) {
			return editInfo.set("Angular Division Size", angularDivisionSize, Double.MIN_NORMAL, Double.MAX_VALUE);
		}
		if(index == 1) {
			editInfo.set("Division Size", divisionStep, 1.0, 100.0);
			editInfo.type = EditInfo.TYPE.INTEGER;
			return editInfo;
		}
		return null;
	}
	
	@Override
	public void setEditValue(int index, Object value) {
		String str = "" + value;
		if(index == 0) {
			params[0] = str;
			angularDivisionSize = Double.parseDouble(params[0]);
		}
		else if(index == 1) {
			params[1] = str;
			divisionStep = Integer.parseInt(params[1]);
		} 
		update();
	}

	@Override
	public void render(GL2 gl) {
		if(!isDefined)
			return;
		// showEqn is cleared only around super.render so the arc draws no equation text. Here the
		// flag instead controls the degree labels.
		boolean oldShowEqn = this.showEqn;
		this.showEqn = false;
		super.render(gl);
		this.showEqn = oldShowEqn;
		TextRenderer renderer = RenderUtilities.smallTextRenderer.getTextRenderer();
		
		Vector2 c = ((Point2D) parents[0]).pt;
		Vector2 p2 = ((Point2D) parents[1]).pt;
		
		double theta = TMP_VEC.set(c).to(p2).getDirection();

		// With the defaults of 5 and 5, ticks fall every 1 degree, so a 90-degree arc gives n = 90
		// ticks, and every fifth one is long.
		double tickSize = angularDivisionSize / divisionStep;
		double textMin = 16 * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor;

		double totalAngle = Math.toDegrees(this.angleExtent);
		
		double h = renderer.getBounds(String.format("0.0")).getHeight() / RenderUtilities.scaleFactor;
		
		int n = (int) (totalAngle / tickSize);
		// Arcs with fewer than two ticks get no scale at all.
		if(n < 2)
			return;
		
		gl.glPushMatrix();
		
		gl.glTranslated(c.x, c.y, 0);
		gl.glRotated(Math.toDegrees(theta), 0, 0, 1);
		
		
		double lb = textMin * 0.6;
		if(drawColor != null)
			gl.glColor4f(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
		// Long ticks run inward by textMin and short ticks by 0.6 * textMin, both measured from
		// the arc radius.
		double midRadius = (this.radius - textMin);
		double midRadius2 = (this.radius - lb);
		if(drawColor != null) {
			gl.glBegin(GL2.GL_LINES);
			int count = 0;
			for(int i = 0; i <= n; i++) {
				double i_angle = Math.toRadians(i * tickSize);
				double x = radius * Math.cos(i_angle);
				double y = radius * Math.sin(i_angle);
				if(count % divisionStep == 0) {
					gl.glVertex2d(x, y);
					gl.glVertex2d(midRadius * x / radius, midRadius * y / radius);
				} else {
					gl.glVertex2d(x, y);
					gl.glVertex2d(midRadius2 * x / radius, midRadius2 * y / radius);
				}
				count++;
			}
			gl.glEnd();
		}
		
		if(!showEqn) {
			gl.glPopMatrix();
			return;
		}
		
		float scale = (float) (1f / RenderUtilities.scaleFactor);
		renderer.begin3DRendering();
		
		if(drawColor != null)
			renderer.setColor(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
		
		double rt = midRadius - lb;
		double ty = -h/2;
		double mid_angle = Math.toRadians(tickSize * divisionStep);
		// delta is the arc length between labelled ticks at the text radius. d accumulates it so
		// that a label is drawn only once enough arc has passed to fit its width, which keeps
		// labels from overlapping.
		double delta = rt * mid_angle;
		
		double d = 0;
		for(int i = 0; i <= n; i += divisionStep) {
			String str = MathUtils.format(i * tickSize);
			float w = (float) (renderer.getBounds(str).getWidth() * scale);
			if(d > w) {
				RenderUtilities.drawLine(gl, rt, 0, this.radius, 0);
				renderer.draw3D(str, (float) rt - w, (float) (ty), 0, scale);
				renderer.flush();
				d = 0;
			}
			// The matrix rotates one labelled step per iteration, so each label is drawn at angle
			// 0 of the current rotated frame. The final glPopMatrix undoes all these rotations.
			gl.glRotated(tickSize * divisionStep, 0, 0, 1);
			d += delta;
		}
		renderer.end3DRendering();
		
		gl.glPopMatrix();
	}
	
	@Override
	public String getShapeInfo() {
		return "Pratractor";
	}
	
}
