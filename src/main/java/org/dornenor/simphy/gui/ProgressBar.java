/*
 * Draws a ring of segments as either a spinner or a percentage dial. A single angle field serves
 * both modes: update advances it while spinning, setPercent maps a percentage onto it, and
 * getValue converts it back to a percentage. draw reads that angle each frame. In spinning mode
 * the whole ring rotates under a fading overlay; otherwise a filled arc covers the angle, with the
 * text and the rounded percentage underneath.
 */
package org.dornenor.simphy.gui;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.renderer.RenderUtilities;

public class ProgressBar extends AbstractWidget {
	TaggedLogger logger = TaggedLogger.forTag( ProgressBar.class.getName() + " " + name);
	
	/**
	 * Outer radius in unscaled pixels; the constructor sizes the widget to twice this value.
	 */
	private int radius = 38;
	
	/**
	 * update keeps this in [0, 360), and setPercent caps it at 359.99 so getValue stays below 100.
	 */
	private double angle = 0; // degrees
	
	private boolean spinning = false;

	public boolean getSpinning() {
		return spinning;
	}

	public void setSpinning(boolean spinning) {
		this.spinning = spinning;
	}

	Color outlineColor;
	
	public ProgressBar(String name, int radius) {
		super(name, 2*radius, 2*radius);
		this.radius  = radius;
		text = "Loading..(value%)";
		alignmentX = 1;
		alignmentY = 1;
		minWidth = 32;
		minHeight = 32;
		visible = false;
		final Color main = Color.fromInts(21, 183, 255, 255);
		backColor = main;
		foreColor = backColor.darker().darker();
		outlineColor = main.foreground();
	}

	@Override
	public void setSize(double width, double height) {
		super.setSize(width, height);
	}
	
	@Override
	public void update() {
		// Each call while spinning adds 0.7 degrees and wraps at 360, so 359.6 becomes about 0.3.
		if(!enabled) return;
		if(spinning) {
			angle  += 0.7;
			if(angle >= 360) 
				angle -=360;
		}
	}

	@Override
	public void draw(GL2 gl) {
		if(!visible) return;
		// The outer radius R is scaled. The inner radius r is 12 pixels less, but never more than
		// 70% of R: radius 38 at factor 1 gives R=38 and r=min(26, 26.6)=26.
		final float R = radius                * RenderUtilities.PIXEL_SCALE_FACTOR;
		final float r = Math.min((radius-12)  * RenderUtilities.PIXEL_SCALE_FACTOR, R*0.7f);

		final int cx = (int) boundingRect.getCenter().x;
		final int cy = (int) boundingRect.getCenter().y;
		// A segment starts every 20 degrees and spans 60% of that, which is 12 degrees, leaving
		// 8-degree gaps; 360/20 gives 18 segments.
		final int interval = 20;
		
		
		final double DEG2RAD = Math.PI/180;
			gl.glBegin(GL2.GL_QUADS);
			gl.glColor3f(foreColor.r, foreColor.g, foreColor.b);
			if(spinning) {
				gl.glColor4f(foreColor.r, foreColor.g, foreColor.b, foreColor.a);
				// Starting from the current angle makes the whole ring appear rotated by it. Each
				// segment is a quad running from the inner to the outer radius.
				for (double i = angle; i < 360 + angle; i += interval) {
					double angle1 = i * DEG2RAD;
					double angle2 = (i + (interval*0.6)) * DEG2RAD;
					gl.glVertex2d(cx + (r * Math.cos(angle1)), cy + (r * Math.sin(angle1)));
					gl.glVertex2d(cx + (r * Math.cos(angle2)), cy + (r * Math.sin(angle2)));

					gl.glVertex2d(cx + (R * Math.cos(angle2)), cy + (R * Math.sin(angle2)));
					gl.glVertex2d(cx + (R * Math.cos(angle1)), cy + (R * Math.sin(angle1)));
				}
				gl.glColor4f(backColor.r, backColor.g, backColor.b, backColor.a);
				float alpha = 0;
				// This pass redraws the same segments in the background colour. The alpha rises
				// 0.05 per segment (0.0025*20), reaching 0.9 of backColor's alpha on the 18th.
				for (double i = angle; i < 360 + angle; i += interval) {
					double angle1 = i * DEG2RAD;
					double angle2 = (i + (interval*0.6)) * DEG2RAD;
					alpha += (0.0025*interval);
					gl.glColor4f(backColor.r, backColor.g, backColor.b, alpha*backColor.a);
					gl.glVertex2d(cx + (r * Math.cos(angle1)), cy + (r * Math.sin(angle1)));
					gl.glVertex2d(cx + (r * Math.cos(angle2)), cy + (r * Math.sin(angle2)));

					gl.glVertex2d(cx + (R * Math.cos(angle2)), cy + (R * Math.sin(angle2)));
					gl.glVertex2d(cx + (R * Math.cos(angle1)), cy + (R * Math.sin(angle1)));
				}
				gl.glEnd();
				if(this.text == null ) return;
				if ( !this.text.isEmpty()) {
				    // In spinning mode a fixed label is drawn; the widget text only decides
				    // whether any label appears.
				    RenderUtilities.draw3DString( gl, "Loading ..", cx,
				    		(int) (cy  +    3*RenderUtilities.PIXEL_SCALE_FACTOR),
				        alignmentX,
				        alignmentY,
				        foreColor, outlineColor, null );
				}
				return;
			}
			gl.glColor3f(backColor.r, backColor.g, backColor.b);
			// The angles are negated, so these segments run opposite to the spinning passes. This
			// pass draws the full ring in the background colour.
			for (double i = 0; i < 360; i += interval) {
				double angle1 = -i * DEG2RAD;
				double angle2 = -(i + (interval*0.6)) * DEG2RAD;
				gl.glVertex2d(cx + (r * Math.cos(angle1)), cy + (r * Math.sin(angle1)));
				gl.glVertex2d(cx + (r * Math.cos(angle2)), cy + (r * Math.sin(angle2)));

				gl.glVertex2d(cx + (R * Math.cos(angle2)), cy + (R * Math.sin(angle2)));
				gl.glVertex2d(cx + (R * Math.cos(angle1)), cy + (R * Math.sin(angle1)));
			}
			gl.glColor4f(foreColor.r, foreColor.g, foreColor.b, foreColor.a);
			// Segments whose start lies below the angle are drawn whole in the foreground colour.
			// At 25% the angle is 90, so the segments starting at 0, 20, 40, 60 and 80 are filled:
			// five of them.
			for (double i = 0; i < angle; i += interval) {
				double angle1 = -i * DEG2RAD;
				double angle2 = -(i + (interval*0.6)) * DEG2RAD;
				gl.glVertex2d(cx + (r * Math.cos(angle1)), cy + (r * Math.sin(angle1)));
				gl.glVertex2d(cx + (r * Math.cos(angle2)), cy + (r * Math.sin(angle2)));

				gl.glVertex2d(cx + (R * Math.cos(angle2)), cy + (R * Math.sin(angle2)));
				gl.glVertex2d(cx + (R * Math.cos(angle1)), cy + (R * Math.sin(angle1)));
			}
			gl.glEnd();
			
			if(this.text == null ) return;
			if ( !this.text.isEmpty()) {
			    RenderUtilities.draw3DString( gl, this.text, cx,
			    		(int) (cy  -    10*RenderUtilities.PIXEL_SCALE_FACTOR),
			        alignmentX,
			        alignmentY,
			        foreColor, outlineColor, null );

			    // Shows getValue rounded; an angle of 90 gives "25 %".
			    RenderUtilities.draw3DString( gl, Math.round(this.getValue())+ " %", cx,
			    		(int) (cy  +  10*RenderUtilities.PIXEL_SCALE_FACTOR),
			        alignmentX,
			        alignmentY,
			        foreColor, outlineColor, null );
			}
	}
	
	@Override
	public double getValue() {
		return (angle*100)/360;
	}
	
	public void setPercentWithText(double percent, String toolTip) {
		this.setPercent(percent);
		this.setText(toolTip);
		if(toolTip.startsWith("Saving")) System.out.print("d");
	}
	
	/**
	 * Values of 100 or more pin the angle just under a full turn, and values of 0 or less reset
	 * it. In between, 50 maps to 180 degrees.
	 */
	public void setPercent(double percent) {
		if(percent>=100) {
			angle = 359.99;
			return;
		}
		if(percent<=0) {
			angle = 0;
			return;
		}
		angle = (percent*360)/100;
	}
	
	@Override
	public String toString() {
		return "ProgressBar: " + this.getText();
	}
	
}
