/*
 * Extends a dyn4j physics body with the state a simulation scene needs to draw and edit it: fill
 * and outline colors, opacity, a texture brush, tagged text, charge, optical coefficients, a scale
 * and a scripted action. render draws the fill first, either plain or textured, then the outline
 * and then the text, and may use the stencil buffer so a repeated texture stays inside the shapes.
 * Setters for mass, inertia, friction and size convert edits into dyn4j mass types, fixture values
 * and rescaled shapes, and scaleBy also moves joint anchors. scaleX and scaleY hold the total
 * scale, and scaleTo and setSize are built on them. updateRK4 integrates free bodies itself and
 * hands bodies with contacts or joints to the step listener.
 */
package org.dornenor.simphy.dynamics;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dyn4j.collision.Filter;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyAccess;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.GeometryUtil;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Wound;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.gfx.Animation;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.Actionable;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureRegion;

public class SimphyBody extends Body implements Actionable
{
public Shape2D.DrawMode getDrawPattern() {
		return drawPattern;
	}


	public void setDrawPattern(Shape2D.DrawMode drawPattern) {
		this.drawPattern = drawPattern;
	}


	public double getStrokeWidth() {
		return strokeWidth;
	}


	/**
	 * Values of zero or below are ignored, so the stroke stays at its last positive width, stored
	 * as float.
	 */
	public void setStrokeWidth(double strokeWidth) {
		if(strokeWidth>0)
			this.strokeWidth = (float) strokeWidth;
	}


	/**
	 * Default colors. Passing null to a color setter clears the matching render flag and leaves
	 * this value as it was.
	 */
	protected Color outlineColor = Color.fromInts(0x2B, 0x31, 0x28, 0xFF);
	protected Color fillColor = Color.fromInts(0xC4, 0xD5, 0x96, 0xFF); 
	
	protected boolean massExplicit = false;	
	protected boolean renderable = true;
	/**
	 * Percent from 0 to 100, with setOpacity clamping it. It is used as the alpha of every color
	 * this body draws.
	 */
	protected int opacity = 100;
	private double charge = 0; //range not fixed 
	protected double refractiveIndex = 1; //at least 1 - for light
	protected double reflectionCoeff = 0.5;    // fraction of light reflected
	protected double attractionG = 0; //0 means no attraction
	protected boolean fbdDrawn = false;	
	protected int zOrder = 0;	
    /**
     * An optional texture. When it is null or its texture is under two pixels in either direction,
     * render uses the flat fill color.
     */
    protected Brush brush = null;
	/**
	 * Set for bodies created at run time. renderCenter skips its mark for these when their mass is
	 * infinite.
	 */
	public  boolean dynamicallyAdded = false;
	public boolean selected;
	
	public boolean isSelected() {
		return selected;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	public String name = "Body";


	private float strokeWidth=2f;


	private Shape2D.DrawMode drawPattern = Shape2D.DrawMode.SOLID;	
	
	/**
	 * Starts with fill, border and rendering on, opacity 100, scale 1 and no fixtures. render
	 * draws nothing until a fixture is added.
	 */
	public SimphyBody()
	{
		setName("Body"); 		
	} 	
	
	protected boolean touchable= true;
	
	protected boolean killer=false;
	protected boolean immortal=false;	
	
	private String text="";
	protected Action action=null;
	/**
	 * The total scale from the original shape size. scaleBy multiplies into these, and setSize and
	 * scaleTo divide by them to recover unscaled sizes.
	 */
	public double scaleX = 1;
	public double scaleY = 1;
	protected boolean renderBorder = true;
	protected boolean renderFill = true;
	
	/**
	 * Draws in body-local coordinates, so the caller must have applied the body transform. Order
	 * matters: the stencil mask is laid down before the fill, and the outline comes after the fill
	 * so it is drawn on top.
	 */
	public void render(GL2 gl) 
	{				
		// Hidden bodies and bodies without fixtures draw nothing at all, text included.
		if(!renderable ||  getFixtureCount() == 0 )
			return;
		
		boolean showTexture = true;
		
		if(brush==null || brush.getTexture()==null  || brush.getWidth()<=1 || brush.getHeight()<=1)
			showTexture = false;
		
		boolean showTextureRepeat = showTexture && brush.isRepeat() || ( getFixtureCount() > 1 && renderBorder);
		
		// The stencil path only runs for repeated textures, or for bodies with several fixtures
		// and a border, and only while AppSettings.isShowGrid() is on.
		boolean showStencil = showTextureRepeat && AppSettings.isShowGrid();		
				
		if(showStencil){    
			// Stencil bits from a previous body must be cleared, or this body's mask would include
			// that body's area.
			gl.glClear( GL2.GL_STENCIL_BUFFER_BIT );
			
			// Disable drawing to the render target    			
			gl.glColorMask( false, false, false, false );    			
	        
	        // Enable the stencil mechanism    			
	        gl.glEnable( GL2.GL_STENCIL_TEST );
	        
	        // With color writes off, each pixel the fill covers gets stencil value 1, which builds
	        // a mask of all fixtures.
	        gl.glStencilFunc( GL2.GL_ALWAYS, 1, 1 );
	        gl.glStencilOp( GL2.GL_REPLACE, GL2.GL_REPLACE, GL2.GL_REPLACE );   	        
	        
	        fill(gl);	        
	        
	        gl.glColorMask( true, true, true, true );
	        // Restrict the overall drawing to any future color drawings to the render target
	        gl.glStencilFunc( GL2.GL_EQUAL, 1, 1 );   	        
	        
	        // Now do not write to the stencil buffer no matter what we draw.
	        gl.glStencilOp( GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP );
		}
		
		
		if(renderFill)
		{
	        
			if(showTexture)
			{
				Texture texture = brush.getTexture();			
				// The brush is advanced before its current region is read, so animated brushes
				// show their next frame.
				brush.update();
				TextureRegion currentRegion = brush.getCurrentRegion();
								
				// Texture units per local unit: a 200-pixel-wide texture with scale 1 gives
				// 100/200/1 = 0.5, and brush scale 2 halves that to 0.25.
				double scaleFactorU = 100f/texture.getWidth()/brush.getScaleX();
				double scaleFactorV = 100f/texture.getHeight()/brush.getScaleY();
		        
		        // Work on the texture matrix for placing the brush region
		        gl.glMatrixMode(GL2.GL_TEXTURE);
		        gl.glPushMatrix();
		        gl.glLoadIdentity();
		        gl.glEnable(GL2.GL_TEXTURE_2D);
		        
		        texture.bind(gl);
		        texture.enable(gl);
		        
		        // Center the texture on the current region of the brush
		        gl.glTranslated((currentRegion.getU() + currentRegion.getU2())/2f, 1 - (currentRegion.getV() + currentRegion.getV2())/2f, 0);
		        // Apply the brush flipping and scaling
		        gl.glScaled((brush.isFlipX()?-1:1)*scaleFactorU, (brush.isFlipY()?-1:1)*scaleFactorV, 0);    
		        
		        AABB aabb = createAABB(Transform.IDENTITY);
		        
		        setFillColor(gl);
		        
		        // The texture origin sits at the body's local center, moved by the brush
		        // translation in hundredths, so a translation of 50 moves it by 0.5.
		        Vector2 u = this.getLocalCenter().sum(brush.getTranslationX()/100.0, brush.getTranslationY()/100.0);
		        
		        if(!showStencil)
		        {
		        	// Without a mask, each fixture is textured alone, with the texture matrix
		        	// shifted so that u maps to the texture center.
		        	gl.glTranslated(-u.x, -u.y, 0);
		        	for(int i=0;i<this.getFixtureCount();i++)
		        		RenderUtilities.fillShapeWithTexture(gl, getFixture(i).getShape(), brush);
		        }
		        else
		        {
		        	// A single repeated rectangle the size of the local AABB, centered on u. The
		        	// stencil test clips it to the fixture shapes.
		        	RenderUtilities.fillRectWithTextureRepeat(gl, u, aabb.getWidth(),aabb.getHeight(), brush);				
		        }
		        
		        // Popping restores the texture matrix before the mode switches back to modelview,
		        // so later drawing keeps its own texture coordinates.
		        gl.glPopMatrix();
		        
		        gl.glDisable(GL2.GL_TEXTURE_2D);
		        gl.glMatrixMode(GL2.GL_MODELVIEW);
			}
			else
			{
				setFillColor(gl);
				fill(gl);
			}
		}
        if(renderBorder)
        {
        	setOutlineColor(gl);
        	if(showStencil){
        		
    			// The border is drawn only where the stencil is not 1, so the part of the line
    			// inside the fill is hidden.
    			gl.glStencilFunc( GL2.GL_NOTEQUAL, 1, 1 );
    			drawOutline(gl);
        		
    		} else{
    			drawOutline(gl);
    		} 
        }
        
		if(showStencil){
			gl.glDisable( GL2.GL_STENCIL_TEST );
		}
		
		if(text!=null)  
		{
			// The text is drawn in the outline color with this body's opacity as alpha, and alpha
			// is restored afterwards. Tagged text made by setText holds this same Color object, so
			// it sees the changed alpha too.
			float a = outlineColor.a;
			outlineColor.a = opacity/100f;
						
			// parseAll returns an empty array for text without tags, so untagged text is drawn
			// whole at the origin, aligned center in both directions.
			if(drawInfos==null || drawInfos.length==0)
			{
				RenderUtilities.drawAlignedString3D(gl, text, 0,0, 1, 1, outlineColor, null);
			}
			else
			{				
				AABB aabb = createAABB(Transform.IDENTITY);
				for(DrawInfo drawInfo : drawInfos)
					drawInfo.draw(gl);				
			}
				
			outlineColor.a = a;
		}
	}	
	
	/**
	 * Sets the fill color and turns color writes back on only when no textured brush is present.
	 * With a texture, the caller has already set the state. A null fillColor with no texture draws
	 * nothing.
	 */
	private void fill(GL2 gl) 
	{
		if(brush==null || brush.getTexture()==null)
		{
			if(fillColor==null)
				return;
			gl.glColorMask( true, true, true, true );    			
			setFillColor(gl);
		}
		
		int size = fixtures.size();
		for(int i=0;i<size;i++)
			RenderUtilities.fillShape(gl, this.getFixture(i).getShape());
	}


	/**
	 * A dashed or dotted draw mode turns on line stipple with the mode's pattern. The line width
	 * that setLineWidth returns is put back at the end.
	 */
	private void drawOutline(GL2 gl) 
	{		
		float lineWidth = 2;
		
		if(drawPattern!=Shape2D.DrawMode.SOLID)
		{
			gl.glEnable(GL2.GL_LINE_STIPPLE);
			gl.glLineStipple(1, drawPattern.pattern);
		}
		
		float orgLineWidth = RenderUtilities.setLineWidth(gl, strokeWidth);
		
		int size = fixtures.size();
		for(int i=0;i<size;i++)
			RenderUtilities.drawShape(gl, this.getFixture(i).getShape(),false, brush==null);
		
		if(drawPattern!=Shape2D.DrawMode.SOLID)
			gl.glDisable(GL2.GL_LINE_STIPPLE);
		
		RenderUtilities.setLineWidth(gl, orgLineWidth);		
	}


	/**
	 * The first match decides the color. With outlines shown, an inactive body uses the grid color
	 * darkened to 80%. With center marks shown, a sleeping body uses its outline blended with the
	 * fill setting and dimmed. Any other case uses outlineColor.
	 */
	private void setOutlineColor(GL2 gl) 
	{
		if (AppSettings.isShowOutlines() && !isActive())
		{
			Color color = AppSettings.getGridColor();  
			gl.glColor4f(color.r*0.8f,color.g*0.8f,color.b*0.8f,opacity/100f);	//tinted
		}
		else if(AppSettings.isShowCenterMarks() && this.isAsleep())  
		{
			Color color = Color.blendColors(outlineColor, AppSettings.getFillColor(),0.75f);  
			gl.glColor4f(color.r*0.7f,color.g*0.6f,color.b*0.6f,opacity/100f);	//tinted
		}
		else 
		{
			gl.glColor4f(outlineColor.r,outlineColor.g,outlineColor.b,opacity/100f);
		}  
	}
	
	/**
	 * Uses the same priority rules as the outline color, but the alpha is opacity times the
	 * color's own alpha, so opacity 50 with alpha 0.8 gives 0.4.
	 */
	private void setFillColor(GL2 gl) 
	{
		if(fillColor==null) return;
		Color color;
		if (AppSettings.isShowOutlines() && !isActive()) 
		{
			color = AppSettings.getGridColor();  
		}
		else if(AppSettings.isShowCenterMarks() && this.isAsleep())  
		{
	        color = Color.blendColors(fillColor, AppSettings.getFillColor(),0.6f);
		}
		else 
		{
			color = fillColor;
		}  
		gl.glColor4f(color.r,color.g,color.b,opacity*color.a/100f);	
	}
	
	/**
	 * Draws a two-pixel point at the local center of mass, in the text color. It is skipped when
	 * the border is off.
	 */
	public void renderCenter(GL2 gl) 
	{
		if(!renderable || !renderBorder) return;
		if(dynamicallyAdded && getMassData().isInfinite()) return;		
		Vector2 center = mass.getCenter();
		RenderUtilities.setColor(gl, AppSettings.getTextColor());
		RenderUtilities.setPointSize(gl, 2);
		RenderUtilities.drawPoint(gl, center);
	}
	
	/**
	 * For each wound fixture, draws a line of length 0.1 from the middle of each edge along that
	 * edge's normal. Circles and other unwound shapes are skipped.
	 */
	public void renderNormals(GL2 gl) 
	{
		if(!renderable) return;
		RenderUtilities.setColor(gl, AppSettings.getMarkerColor());
		int s = getFixtureCount();
		for(int j=0;j<s;j++)
		{
			Convex shape = getFixture(j).getShape();
			if(shape instanceof Wound)
			{
				Wound wound = (Wound)shape;
				Vector2[] vertices = wound.getVertices();							
				Vector2[] normals = wound.getNormals();
				int n = normals.length;
				Vector2 p = new Vector2();
				for(int i=0;i<n;i++)
				{
					Vector2 a = vertices[i];
					// The last edge wraps from the final vertex back to vertex 0.
					Vector2 b = vertices[i+1==n?0:i+1];
					Vector2 normal = normals[i];					
					p.set(b).subtract(a).multiply(0.5).add(a);
					
					gl.glBegin(GL2.GL_LINES);
					gl.glVertex2d(p.x, p.y);
					gl.glVertex2d(p.x+normal.x*0.1d, p.y+normal.y*0.1d);
					gl.glEnd();    
				}
			}
		}			
	}
	
	/**
	 * A circle of getRotationDiscRadius around the local mass center, in the background color.
	 */
	public void renderRotationDisc(GL2 gl)
	{		
		if(!renderable) return;
		Vector2 center = mass.getCenter();		
		RenderUtilities.setColor(gl, AppSettings.getBackgroundColor());
		RenderUtilities.drawCircleFromCenter(gl, getRotationDiscRadius(), center.x, center.y, false, false);
	}
	
	/**
	 * Rotation always pivots on the center of mass, so the center stays where it was.
	 */
	@Override
	public void rotate(double angle)
	{
		rotateAboutCenter(angle);		
	}
	
	
	
	@Override
	public void setRotation(double r) {
		// Rotates by the difference from the current angle: from 0.5 to 1.2 turns the body by 0.7
		// about its center.
		rotateAboutCenter(-getRotation()+r);
	}

	@Override
	public double getRotation() {
		return getTransform().getRotationAngle();
	}


	/**
	 * Draws the center's velocity as an arrow scaled by getMaximumSpeed, and the spin as an arc of
	 * radius 0.18.
	 */
	public void renderVelocity(GL2 gl) 
	{
		if(!renderable) return;
		
		RenderUtilities.setColor(gl, AppSettings.getShadowColor());
		Vector2 p = this.getWorldCenter();	
		// The velocity is made relative to SimphyFrame.instance, then mapped through
		// AppSettings.projectFromAxes.
		Vector2 v = AppSettings.projectFromAxes(SimphyFrame.instance.relativeVelocity(this.getLinearVelocity(), getWorldCenter()));
		// 4·atan(ω/4) keeps the arc inside ±2π: ω = 4 gives π, and very large ω approaches 2π, so
		// fast spins still draw a readable arc.
		double w = 4*Math.atan(this.getAngularVelocity()/4.0) ;
		// With a camera body, spin is not drawn, and while rulers are shown the arrow is turned by
		// the camera body's rotation.
		if(SimphyFrame.instance.cameraBody!=null) 
		{
			if(AppSettings.showRulers)
				v.rotate(SimphyFrame.instance.cameraBody.getTransform().getRotation());
			w = 0;
		}
		RenderUtilities.drawVector(gl, p, p.sum(v.product(AppSettings.getMaximumSpeed())));
		if(Math.abs(w)>0.05)
			RenderUtilities.drawArc(gl, p.x, p.y,0.18,0,w, true);
	}	
	
	/**
	 * p2 is a local point. dyn4j gives the velocity at its world position, so rotation adds to the
	 * arrow. No arc is drawn.
	 */
	public void renderVelocity(GL2 gl, Vector2 p2) 
	{
		if(!renderable) return;
		
		Vector2 p = this.getWorldPoint(p2);	
		
		Vector2 v = AppSettings.projectFromAxes(SimphyFrame.instance.relativeVelocity(this.getLinearVelocity(p), p));
		if(SimphyFrame.instance.cameraBody!=null && AppSettings.showRulers) v.rotate(SimphyFrame.instance.cameraBody.getTransform().getRotation());
		v.multiply(AppSettings.getMaximumSpeed());
		RenderUtilities.drawVector(gl, p, p.sum(v));
	}

	/**
	 * Draws a plus sign in blue for positive charge and a minus sign in red for negative charge,
	 * centered on the current origin. Zero charge, or a hidden background, draws nothing.
	 */
	public void renderCharge(GL2 gl) 
	{
		if(charge==0.0 || !AppSettings.isShowBackground()) return;
		// The radius follows the rotation disc and the mean scale, but is capped at a fixed size
		// on screen of 16 pixels' worth.
		double radius = Math.min(0.75*getRotationDiscRadius()*(scaleX+scaleY)/2, 16.0f*RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor);
		
		Color blue = Color.BLUE;
		Color red = Color.RED;
		RenderUtilities.setColor(gl, charge>0?blue:red);
		
		RenderUtilities.fillCircleFromCenter(gl, radius, 0, 0);
		
		// The line width grows with the radius on screen, at one fifth of it, and the previous
		// width is restored at the end.
		float lineWidth = RenderUtilities.setLineWidth(gl, (float) (radius*RenderUtilities.scaleFactor/5/RenderUtilities.PIXEL_SCALE_FACTOR));
		RenderUtilities.setColor(gl, AppSettings.getForegroundColor());
		RenderUtilities.drawCircleFromCenter(gl, radius, 0, 0,false,false);		
		RenderUtilities.drawLineSegment(gl, -radius/2, 0, radius/2, 0,false);
		if(charge>0) RenderUtilities.drawLineSegment(gl, 0, -radius/2, 0, radius/2,false);
		RenderUtilities.setLineWidth(gl, lineWidth );
	}
	
	
	public Color getOutlineColor() {
		return outlineColor;
	}


	/**
	 * Null only hides the border and keeps the old color. A Color is used as given, and any other
	 * object is turned into text and parsed as a CSS color. Text that cannot be parsed throws.
	 */
	public void setOutlineColor(Object c) 
	{
		if(c == null)
		{
			renderBorder = false;
			return;
		}
		Color color = null;
		if(c instanceof Color) color = (Color) c;
		else
			color = Color.parseCSSColor(c+"");
		if(color==null)
			throw new IllegalArgumentException("Invalid color !");
		this.outlineColor = color;
	}
	
public void setOutlineColor(float r,float g, float b, float a) {
		
		setOutlineColor(new Color(r,g,b,a));
	}

	@Override
	public Color getFillColor() {
		return fillColor;
	}

	@Override
	public void setFillColor(Object c) 
	{
		if(c == null)
		{
			renderFill = false;
			return;
		}
		Color color = null;
		if(c instanceof Color) color = (Color) c;
		else
			color = Color.parseCSSColor(c+"");
		
		if(color==null)
			throw new IllegalArgumentException("Invalid color !");
		this.fillColor = color;
	}
	
	public void setFillColor(float r,float g, float b, float a) {
		
		setFillColor(new Color(r,g,b,a));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}	

	public boolean isMassExplicit() {
		return massExplicit;
	}	


	public void setMassExplicit(boolean ma) {
		this.massExplicit = ma;
	}

	@Override
	public String toString()
    {        
		getUserData();
		return getName();
	}
	
	/**
	 * Out-of-range values are clamped: -5 becomes 0 and 150 becomes 100.
	 */
	@Override
	public void setOpacity(int i) 
	{
		if(i<0) i=0;
		if(i>100) i=100;
		opacity = i;
		
	}
	
	@Override
	public int getOpacity() 
	{
		return opacity;
	}

	
	@Override
	public boolean isVisible() 
	{
		return renderable;
	}
	
	@Override
	public void setVisible(boolean renderable) 
	{
		this.renderable = renderable;
	}
	
	public boolean isTouchable()
	{
		return this.touchable;
	}
	
	
	public void setTouchable(boolean touchable)
	{
		this.touchable=touchable;
	}
	
	public double getCharge()
	{
		return this.charge;
	}
	
	/**
	 * NaN is ignored. A charge other than zero also sets SimphyFrame.forceAllVectors. Setting zero
	 * leaves that flag as it was.
	 */
	public void setCharge(double charge) 
	{
		
		if (Double.isNaN(charge)) return;
		this.charge = charge;
		if(charge!= 0.0){
			SimphyFrame.forceAllVectors = true;
		}
		
		
	}
	
	public double getRefractiveIndex()
	{
		return this.refractiveIndex;
	}
	
	/**
	 * NaN is ignored, and values under 1 become 1.
	 */
	public void setRefractiveIndex(double n) 
	{
		if (Double.isNaN(n)) return;
		if(n<1) n=1;
		this.refractiveIndex = n;
		
	}
	
	public double getReflectionCoeff()
	{
		return this.reflectionCoeff;
	}
	
	/**
	 * Clamped to the range 0 to 1.
	 */
	public void setReflectionCoeff(double r) 
	{
		if(r>1) r=1;
		if(r<0) r=0;
		this.reflectionCoeff = r;
	}
	
	public double getAttractionG()
	{
		return this.attractionG;
	}
	
	/**
	 * NaN is ignored. Any other value, zero included, also sets SimphyFrame.showProfiler.
	 */
	public void setAttractionG(double g) 
	{
		if (Double.isNaN(g)) return;
		SimphyFrame.showProfiler = true;
		this.attractionG = g;
	}
		
	public boolean isFbdDrawn()
	{
		return this.fbdDrawn;
	}
	
	/**
	 * Turning this on also turns off auto-sleep. Turning it off does not turn auto-sleep back on.
	 */
	public void setFbdDrawn(boolean b) 
	{
		this.fbdDrawn = b;
		if(this.fbdDrawn)
		{
			setAutoSleepingEnabled(false);
		}		
	}	
	
	public int getzOrder()
	{
		return this.zOrder;
	}
	
	/**
	 * Only a real change sets initialized on the frame instance.
	 */
	public void setzOrder(int zOrder)
	{
		if(this.zOrder != zOrder)
		{			
			SimphyFrame.instance.initialized = true;
		}
		this.zOrder = zOrder;
	}
	

	/**
	 * Returns the transform's translation, which is the body's origin. setPosition instead places
	 * the center of mass.
	 */
	@Override
	public Vector2 getPosition() 
	{
		return transform.getTranslation();
	} 
	
	/**
	 * Returns the transform to identity and removes velocity, accumulated force and torque,
	 * contacts and the simulation's tracers for this body.
	 */
	public void reset() 
	{
		this.transform.identity();
		this.velocity.zero();
		this.angularVelocity=0;
		clearForce();
		clearTorque();
		BodyAccess.contactsOf(this).clear();
		
		SimphyFrame.instance.simulation.resetTracers(this);
	}
	
	
	/**
	 * Moves the body so its world center of mass lands on (x, y). With the center at local (1,0)
	 * and an identity transform, setPosition(5,5) calls translate(4,5). Infinite coordinates are
	 * ignored.
	 */
	@Override
	public void setPosition(double x, double y)
	{
		// A transform holding NaN is reset first, so the translation works from finite values.
		if(Double.isNaN(transform.getValues()[0])) reset();
		if(!Double.isFinite(x) || !Double.isFinite(y) )
			return;		
		Vector2 m = transform.getTransformed(mass.getCenter());	
		translate(-m.x+x,-m.y+y);
	}	
	
	@Override
	public void translateToOrigin() {
		 		
		this.setPosition(0, 0);
	}
	

	public void setPosition(Vector2 p)
	{
		this.setPosition(p.x, p.y);
	}
	
	/**
	 * Updates the broadphase when the body is in a world, so collision checks see the new place,
	 * and wakes the body.
	 */
	@Override
	public void translate(double x, double y)
	{
		if(Double.isNaN(x) || Double.isNaN(y))
			return;
		super.translate(x, y);
		if(getWorld()!=null)	getWorld().getBroadphaseDetector().update(this);
		setAsleep(false);
	}
	
	public Vector2 getVelocity()
	{
		return this.getLinearVelocity();
	}
	
	/**
	 * Also clears the accumulated force, so forces applied before this call do not change the new
	 * velocity in the same step.
	 */
	public void setVelocity(double x, double y)
	{
		if(Double.isNaN(x) || Double.isNaN(y))
			return;
		clearForce();
		setLinearVelocity(new Vector2(x, y));
	}
  	
	public void applyForce(double x, double y)
	{
		if(Double.isNaN(x) || Double.isNaN(y))
			return;
		applyForce(new Vector2(x,y));
	}
	
	public void applyForce(double x, double y, double atx, double aty)
	{
		if(Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(atx) || Double.isNaN(aty))
			return;
		applyForce( new Vector2(x,y), new Vector2(atx,aty));
	}
	
	public void applyImpulse(double x, double y)
	{
		if(Double.isNaN(x) || Double.isNaN(y))
			return;
		applyImpulse(new Vector2(x,y));
	}
	
	public void applyImpulse(double x, double y, double atx, double aty)
	{
		applyImpulse(new Vector2(x,y), new Vector2(atx,aty));
	}
	
	
    /**
     * The mass in kg. Named apart from dyn4j's Body.getMass(), which returns the Mass object.
     */
    public double getMassValue() 
	{	
		// Bodies whose linear motion is fixed report 0, so callers read them as having no mass.
		if(this.getMassData().getType()==MassType.INFINITE || this.getMassData().getType()==MassType.FIXED_LINEAR_VELOCITY)
			return 0.0f;
		return GeometryUtil.getAssignedMass(mass);
	}
	
	/** Returns dyn4j's Mass of this body. */
	public Mass getMassData() 
	{
		return getMass();
	}
	
	public void setMassData(Mass mass) 
	{
		setMass(mass);
	}
	
	public void setMassData(MassType type) 
	{
		setMass(type);
	}
	
	/** Returns the world this body was added to, or null. */
	public World getWorld() 
	{
		return BodyAccess.worldOf(this);
	}
	
	/**
	 * An index outside the MassType values keeps the current type, but updateMass still runs.
	 * getMassType returns the same ordinal.
	 */
	public void setMassType(int type) 
	{
		if(type>=0 && type < MassType.values().length)
			this.setMassType(MassType.values()[type]);
		updateMass();
	}
	
	public int getMassType() 
	{		
		return this.getMassData().getType().ordinal();		
	}

	/**
	 * Zero mass fixes linear motion, and negative or NaN input is ignored. Zero on a body whose
	 * rotation is already fixed makes it INFINITE. Otherwise the type becomes
	 * FIXED_LINEAR_VELOCITY, and the current mass value is kept.
	 */
	public void setMass(double m)
	{
		if(Double.isNaN(m)) return;
		if(m<0) return;
		
		if(m==0)
		{
			if(getMassData().getType()==MassType.FIXED_ANGULAR_VELOCITY) //rotation already fixed, so make it infinite
			{
				this.setMassType(MassType.INFINITE);
			}
			else //otherwise set it just fixed linear velocity
			{
				this.setMassType(MassType.FIXED_LINEAR_VELOCITY);
			}
			return;
		}
		// A positive mass frees linear motion again: FIXED_LINEAR_VELOCITY becomes NORMAL and
		// INFINITE becomes FIXED_ANGULAR_VELOCITY. The rotation state is kept.
		if(getMassData().getType() == MassType.FIXED_LINEAR_VELOCITY)
			this.setMassType(MassType.NORMAL);
		if(getMassData().getType() == MassType.INFINITE)
			this.setMassType(MassType.FIXED_ANGULAR_VELOCITY);
		
		
		Mass massdata = getMassData();
		// Only the mass value changes. The center, the inertia and the type just set are kept.
		Mass newMass = new Mass(massdata.getCenter(), m,massdata.getInertia());
		newMass.setType(massdata.getType());		
		setMassData( newMass );
	}
	

	/**
	 * Reports 0 when rotation is fixed.
	 */
	public double getInertia() 
	{
		if(getMassData().getType()== MassType.FIXED_ANGULAR_VELOCITY || getMassData().getType()==MassType.INFINITE)
			return 0.0f;
		return GeometryUtil.getAssignedInertia(mass); 
	}


	/**
	 * This mirrors setMass for rotation. Zero fixes rotation, or makes the body INFINITE when
	 * translation is already fixed. A positive value moves FIXED_ANGULAR_VELOCITY to NORMAL and
	 * INFINITE to FIXED_LINEAR_VELOCITY, then keeps the center and mass.
	 */
	public void setInertia(double i)
	{
		if(Double.isNaN(i)) return;
		if(i<0) return;
		if(i==0)
		{
			if(getMassData().getType()==MassType.FIXED_LINEAR_VELOCITY) //translation already fixed, so make it infinite
			{
				this.setMassType(MassType.INFINITE);
			}
			else //otherwise set it just fixed angular velocity
			{
				this.setMassType(MassType.FIXED_ANGULAR_VELOCITY);
			}
			return;
		}
		if(getMassData().getType() == MassType.FIXED_ANGULAR_VELOCITY)
			this.setMassType(MassType.NORMAL);
		else if(getMassData().getType() == MassType.INFINITE)
			this.setMassType(MassType.FIXED_LINEAR_VELOCITY);
		
		Mass massdata = getMassData();
		Mass newMass = new Mass(massdata.getCenter(), massdata.getMass(),i);
		newMass.setType(massdata.getType());
		
		setMassData( newMass );
	}
	
	/**
	 * Reads only the first fixture, and returns 0 when there are none. setFriction writes all
	 * fixtures, so they agree after any call to it.
	 */
	public double getFriction()
	{
		return this.getFixtureCount()==0?0:this.getFixture(0).getFriction();
	}
	
	public void setFriction(double f)
	{
		if (Double.isNaN(f)) return;
		if (f < 0) return;
		for( int i = 0; i < this.getFixtureCount(); i++)
		{
			this.getFixture(i).setFriction( f);
		}
		setAsleep(false);
	}
	
	public double getRestitution()
	{
		return this.getFixtureCount()==0?0:this.getFixture(0).getRestitution();
	}
	
	public void setRestitution(double r)
	{
		if (!Double.isFinite(r) || r < 0) return;
		for ( int i = 0; i < this.getFixtureCount(); i++)
		{
			this.getFixture(i).setRestitution(r);
		}
	}
	
	/**
	 * Requires at least one fixture, and returns the first fixture's filter.
	 */
	public Filter getFilter()
	{
		return this.getFixture(0).getFilter();
	}
	
	public void setFilter( Filter filterData)
	{
		for (int i = 0; i < this.getFixtureCount(); i++)
		{
			this.getFixture(i).setFilter( filterData);
		}
	}
	
	public boolean isDynamicallyAdded()
	{
		return dynamicallyAdded;
	}
	
	public void setDynamicallyAdded(boolean d)
	{
		dynamicallyAdded = d;
	}
	
	public Brush getBrush(){
		return brush;
	}
	
	public void setBrush(Brush brush){
		this.brush = brush;
	}
	
	/**
	 * A null image, or one without a brush, removes the brush. Otherwise the image's brush is
	 * stretched to fit the body.
	 */
	public void setAnimation(Image image) {
		if(image==null || image.getBrush()==null){
			setBrush(null);
		}
		else
			setBrushFit(image.getBrush());
	}
	
	/**
	 * Makes a new Animation around the current brush on each call, named after the brush.
	 */
	public Animation getAnimation(){
		if (brush == null)
			return null;
		
		return (new Animation(brush.getName(), brush));
	}
	
	/**
	 * Passing null, or the brush already set, stores it without change. Any other brush is copied
	 * and rescaled so that one current region covers the body's local bounds.
	 */
	public void setBrushFit(Brush brush){
		if(brush==null || brush.equals(this.brush))
			this.brush = brush;
		else
		{
			
			// The region's pixel width divided by METER_TO_PIXEL gives its width in world units.
			double pW = brush.getCurrentRegion().getRegionWidth()/RenderUtilities.METER_TO_PIXEL; //Actual width of one brush at it's current scale
			double pH = brush.getCurrentRegion().getRegionHeight()/RenderUtilities.METER_TO_PIXEL; //Actual height of one brush at it's current scale

			this.brush = brush.createCopy();	
			
			AABB aabb = createAABB(Transform.IDENTITY);
			
			double desiredWidth = aabb.getWidth();
			double desiredHeight = aabb.getHeight();
			
			
			// When the body is twice as wide as one region, desiredWidth/pW is 2, so the brush
			// scale doubles.
			this.brush.setScaleX((float) (brush.getScaleX() * desiredWidth/pW));
			this.brush.setScaleY((float) (brush.getScaleY() * desiredHeight/pH));
		}
	}

	/**
	 * Measured in the local frame through an identity transform, so rotating the body does not
	 * change its width or height.
	 */
	public double getWidth() {
		return createAABB(Transform.IDENTITY).getWidth();
	}
	
	public double getHeight() {
		return createAABB(Transform.IDENTITY).getHeight();
	}
	
	/**
	 * Sizes are absolute. The current bounds divided by scaleX give the unscaled width: width 4 at
	 * scaleX 2 gives 2, so a desired width of 6 calls scaleTo(3), which scales by 1.5.
	 */
	public boolean setSize(double desiredWidth, double desiredHeight) {
		if(Double.isNaN(desiredWidth) || Double.isNaN(desiredHeight))
			return false;
		if(desiredWidth<=0 || desiredHeight<=0)
			return false;
		
		AABB aabb = createAABB(Transform.IDENTITY);
		scaleTo(desiredWidth/(aabb.getWidth()/scaleX),desiredHeight/(aabb.getHeight()/scaleY));
		
		return true;
	}
	
	public boolean isKiller() {
		return killer;
	}

	public void setKiller(boolean killer) {
		this.killer = killer;
	}	

	public boolean isImmortal() {
		return immortal;
	}

	public void setImmortal(boolean immortal) {
		this.immortal = immortal;
	}

	/**
	 * A body with no fixtures counts as a sensor.
	 */
	public boolean isSensor()
    {
        for (BodyFixture fixture : this.getFixtures())
        {
            // if any one of them are not sensors then return false (not a sensor)
            if (!fixture.isSensor())
            	return false;
        }
        return true;
    }
	
	public void setSensor(boolean sensor)
    {
        // set the sensor flag of all fixtures to the given value
        for (BodyFixture fixture : this.getFixtures())
        {
            fixture.setSensor(sensor);
        }
    }


	public String getText() {
		return text;
	}

	/**
	 * A piece of body text with its own font, color, alignment and offset,
	 * parsed from tags like [key=value ...].
	 */
	private static class DrawInfo
	{
		protected String text;
		protected Font font;
		protected Color color;
		/**
		 * -1 means not set by a tag. parseAll fills it from the previous entry, and the values 0,
		 * 1 and 2 mean left/top, center and right/bottom.
		 */
		protected int alignX = -1;
		protected int alignY = -1;
		protected double x = 0;
		protected double y = 0;
		
		/**
		 * Text that is not a number leaves x at its old value. parseY works the same way.
		 */
		void parseX(String x)
		{
			try
			{
				this.x = Double.parseDouble(x);
			}
			catch(Exception e){}
		}
		
		void parseY(String y)
		{
			try
			{
				this.y = Double.parseDouble(y);
			}
			catch(Exception e){}
		}
	
		
		/**
		 * Unknown words leave the alignment unset at -1.
		 */
		void parseAlignX(String alignX)
		{
			if("left".equalsIgnoreCase(alignX))
				this.alignX = 0;		
			else if("center".equalsIgnoreCase(alignX))
				this.alignX = 1;		
			else if("right".equalsIgnoreCase(alignX))
				this.alignX = 2;	
		}
		
		void parseAlignY(String alignY)
		{
			if("top".equalsIgnoreCase(alignY))
				this.alignY = 0;		
			else if("center".equalsIgnoreCase(alignY))
				this.alignY = 1;		
			else if("bottom".equalsIgnoreCase(alignY))
				this.alignY = 2;	
		}
		
		void parseFont(String value)
		{
			font = new Font(value);
		}
		
		void parseColor(String value)
		{
			color = Color.parseCSSColor(value);
		}
		
		DrawInfo()
		{
			
		}
		
		DrawInfo(String text,String fontName,Color color)
		{
			this.text = text;
			this.font = new Font(fontName);
			this.color = color;
		}
		
		/**
		 * One quote mark is removed from each end, so 'bold' or "bold" becomes bold. Keys are
		 * matched ignoring case, and unknown keys are ignored.
		 */
		void applyAttribute(String key,String value)
		{
			if(value==null) return;			
			if(value.startsWith("\"") || value.startsWith("'"))
				value = value.substring(1);
			
			if(value.endsWith("\"") || value.endsWith("'"))
				value = value.substring(0,value.length()-1);
			
			if(key.equalsIgnoreCase("font"))
			{
				parseFont(value);
			}
			else if(key.equalsIgnoreCase("color"))
			{
				parseColor(value);
			}
			else if(key.equalsIgnoreCase("alignx"))
			{
				parseAlignX(value);
			}
			else if(key.equalsIgnoreCase("aligny"))
			{
				parseAlignY(value);
			}
			else if(key.equalsIgnoreCase("x"))
			{
				parseX(value);
			}
			else if(key.equalsIgnoreCase("y"))
			{
				parseY(value);
			}
		}
		
		private void setText(String text) {
			this.text = text;
		
		}

		/**
		 * A null font passes a null renderer, so the default text renderer of RenderUtilities is
		 * used.
		 */
		void draw(GL2 gl)
		{
			if(font!=null)
				font.update();			
			RenderUtilities.drawAlignedString3D(gl, text, x, y,alignX,alignY, color, font==null?null:font.getTextRenderer());
		}
		
		/**
		 * The lazy match ends each tag at the first ']', so tags cannot nest.
		 */
		private static Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");		
		/**
		 * A key is a word. Its value is a run of non-space characters without quotes, or a single-
		 * or double-quoted string.
		 */
		private static Pattern attributePattern = Pattern.compile("(\\w+)[\\s]*=[\\s]*((?:[^\"'\\s]+)|'(?:[^']*)'|\"(?:[^\"]*)\")");

		/**
		 * Splits the text at [..] tags. Each tag starts a new entry whose text runs up to the next
		 * tag or the end. Example: "Hi [color=red]there" gives "Hi " in the defaults, centered,
		 * then "there" in red.
		 */
		static DrawInfo[] parseAll(String text, Font defFont, Color defColor)
		{
			if(text==null)
				return null;
			ArrayList<DrawInfo> result = new ArrayList<DrawInfo>();			
			
			
			// Create a matcher for the input String
			Matcher matchBracket = bracketPattern.matcher(text);
			
			int lastEnd = 0;

			Font font = defFont;
			Color color = defColor;						
			
			DrawInfo lastDrawInfo = null;
			int lastAlignX = 1;
			int lastAlignY = 1;
			
			double x = 0;
			double y = 0;
			
			// Search for the next instance of
		    // the pattern in the input text
			
			while(matchBracket.find()) // match [.*?]
			{		
				String preText = text.substring(lastEnd,matchBracket.start()); // before '[' of 'match'
				
				if(lastDrawInfo!=null)
				{
					lastDrawInfo.setText(preText);
				}
				else //add a default text before first tag 
				{
					// Text before the first tag gets its own entry with the default font, color
					// and center alignment. It is added even when empty, as when the text starts
					// with a tag.
					DrawInfo myDrawInfo = new DrawInfo();
					myDrawInfo.setText(preText);
					myDrawInfo.alignX = lastAlignX;
					myDrawInfo.alignY = lastAlignY;
					myDrawInfo.color = color;
					myDrawInfo.font = font;
					result.add(myDrawInfo);
					
				}										
					
				lastDrawInfo = new DrawInfo();
				// All spaces inside the tag are removed before attributes are read, so quoted
				// values lose their spaces too.
				String infoString = matchBracket.group(1).replaceAll(" ", "");
				
				// Create a matcher for the input String of attributes
				Matcher matchAttribute = attributePattern.matcher(infoString);
			
				// Search for all attributes 
				while(matchAttribute.find())
				{
					String key = matchAttribute.group(1);
					String value = matchAttribute.group(2);
					lastDrawInfo.applyAttribute(key, value);
					System.out.println("Key - " + key + " Value - " + value);
				}
				
				// unset attributes are inherited from the previous tag
				if(lastDrawInfo.color==null)
					lastDrawInfo.color = color;				
				// Unset attributes are taken from the previous entry, and the result then becomes
				// the default for the next tag.
				color = lastDrawInfo.color;
				
				if(lastDrawInfo.font==null)
					lastDrawInfo.font = font;
				font = lastDrawInfo.font;
				
				if(lastDrawInfo.alignX==-1)
					lastDrawInfo.alignX = lastAlignX;
				lastAlignX = lastDrawInfo.alignX;
				
				if(lastDrawInfo.alignY==-1)
					lastDrawInfo.alignY = lastAlignY;
				lastAlignY = lastDrawInfo.alignY;
				
				// add to result
				result.add(lastDrawInfo);
				// save the end value
		        lastEnd = matchBracket.end();
			}		
			// The last tag takes all remaining text. With no tags at all, the result is an empty
			// array.
			if(lastDrawInfo!=null)
			{				
				lastDrawInfo.setText(text.substring(lastEnd,text.length()));
			}
			return result.toArray(new DrawInfo[0]);
		}
	}

	/**
	 * Rebuilt by every setText. It stays null when there is no text.
	 */
	private DrawInfo[] drawInfos = null;

	/**
	 * Null or empty text clears both fields, and render then draws no text. Tagged entries take
	 * the outline color object current at this call, so a later setOutlineColor does not recolor
	 * them.
	 */
	public void setText(String text) 
	{		
		drawInfos = null;
		
		if(text == null || text.isEmpty())
		{
			text = null;
			drawInfos = null;
		}
				
		this.text = text;
		
		if(text==null) return;
		
		drawInfos = DrawInfo.parseAll(text, null, outlineColor);
	}


	@Override
	public SimphyBody copy() 
	{		
		return copy(false);
	}
	
	/**
	 * Makes a new body with this body's appearance, physics flags, mass and scale, named with a
	 * "_copy" suffix. Text and action are not carried over. Without withTransform, the copy keeps
	 * the new body's identity transform and zero velocity.
	 */
	public SimphyBody copy(boolean withTransform) 
	{		
		SimphyBody b = new SimphyBody();
		b.setOutlineColor(getOutlineColor());
		b.setFillColor(getFillColor());
		b.setActive(isActive());
		b.setzOrder(getzOrder());
		
		b.setAngularDamping(getAngularDamping());
		b.setAsleep(isAsleep());
		b.setAutoSleepingEnabled(isAutoSleepingEnabled());
		b.setBullet(isBullet());
		b.setGravityScale(getGravityScale());
		b.setLinearDamping(getLinearDamping());
		// The mass is set before fixtures are added, so the copy keeps this body's mass rather
		// than one worked out from the fixtures.
		b.setMassData(new Mass(getMassData()));
		b.setName(getName()+"_copy");
		b.setKiller(isKiller());
		b.setImmortal(isImmortal());
		b.setGravityScale(getGravityScale());
		b.setCharge(getCharge());
		b.setReflectionCoeff(getReflectionCoeff());
		b.setRefractiveIndex(getRefractiveIndex());
		b.setAttractionG(getAttractionG());
		b.scaleX = scaleX;
		b.scaleY = scaleY;
		b.setBorderDrawn(isBorderDrawn());
		b.setFilled(isFilled());
		b.drawPattern = drawPattern;
		b.strokeWidth = strokeWidth;
		if(brush!=null)
			b.setBrush(brush.createCopy());
		
		if(withTransform)
		{
			b.setTransform(this.getTransform());
			b.setAngularVelocity(this.getAngularVelocity());
			b.setLinearVelocity(this.getLinearVelocity());
		}
		
		// Each fixture is rebuilt around its shape passed through GeometryUtil.scale at factor 1,
		// with filter, friction, restitution, sensor, sticky and density taken from the source.
		for(BodyFixture f : this.getFixtures())
		{			
			Convex shape = f.getShape();
			shape = GeometryUtil.scale(shape, 1, 1);
			BodyFixture fixture = new BodyFixture(shape);
			fixture.setFilter(f.getFilter());
			fixture.setFriction(f.getFriction());
			fixture.setRestitution(f.getRestitution());
			fixture.setSensor(f.isSensor());
			fixture.setSticky(f.isSticky());
			fixture.setDensity(f.getDensity());
			b.addFixture(fixture);
		}
		
		return b;
	}

	/**
	 * Factors are totals relative to the original size: with scaleX 2, scaleTo(3, 1) calls
	 * scaleBy(1.5, 1/scaleY).
	 */
	@Override
	public void scaleTo(double desiredWidthFactor, double desiredHeightFactor) {
		scaleBy(desiredWidthFactor/scaleX, desiredHeightFactor/scaleY);
	}

	/**
	 * Factors that are not finite or are 0 or less are ignored. Shapes, center, assigned mass,
	 * inertia, brush scale and joint anchors all scale together.
	 */
	@Override
	public void scaleBy(double i, double j) 
	{			
		if( !Double.isFinite(i) || !Double.isFinite(j) || i<=0 || j<=0)
			return;
		scaleX *= i;
		scaleY *= j;
		// Example for i = 2 and j = 3: center (1,1) becomes (2,3), mass 1 becomes 6, and inertia 1
		// becomes 6·(4+9)/2 = 39.
		double assignedMass = GeometryUtil.getAssignedMass(this.getMassData());
		double assignedInertia = GeometryUtil.getAssignedInertia(this.getMassData());
		Vector2 center = getMassData().getCenter();
		for(BodyFixture f : this.getFixtures())
			f.setShape(GeometryUtil.scale(f.getShape(), i, j));		
		
		// The center scales per axis. Assigned mass scales by the area factor i*j, and inertia also by
		// the mean squared length factor, so a uniform factor 2 multiplies inertia by 16. The mass type is kept.
		Mass mass = new Mass(new Vector2(center.x*i,center.y*j),assignedMass*i*j,assignedInertia*i*j*(i*i+j*j)/2);	
		mass.setType(getMassData().getType());
		this.setMassData(mass);
		
		Brush brush = getBrush();
		if(brush!=null)
		{
			brush.setScaleX((float) (brush.getScaleX()*i));
			brush.setScaleY((float) (brush.getScaleY()*j));
		}
		// Each anchor on this body moves by its local position times (factor − 1), so local (1,
		// 0.5) scaled by 2 and 1 moves to (2, 0.5) and stays on the same material point.
		for (Joint joint : getJoints()) {
			if(joint.getBody1() == this){
				Vector2 localAnchor1 = getLocalPoint(joint.getAnchor1());
		    	Vector2 translation = new Vector2(localAnchor1.x * (i-1),localAnchor1.y * (j-1)); //Relative translation 
		    	joint.translateLocalAnchor1(translation);
			}
			else{
				Vector2 localAnchor2 = getLocalPoint(joint.getAnchor2());
		    	Vector2 translation = new Vector2(localAnchor2.x * (i-1),localAnchor2.y * (j-1)); //Relative translation 
		    	joint.translateLocalAnchor2(translation);
			}
		}
	}


	/**
	 * Null detaches and drops the current action. An action that already belongs to another actor
	 * is replaced by its Copy, so that actor keeps its own. The action is then bound to this body
	 * and restarted.
	 */
	@Override
	public void setAction(Action action)
	{
		if(action==null)
		{
			if(this.action!=null)
				this.action.setActor(null);
			this.action = null;
			return;
		}
	
		if(action.getActor()!=null && action.getActor()!=this)
			action = action.Copy();
		action.setActor(this);
		action.restart();
		this.action = action;
		return;
		
	}


	@Override
	public void removeAction() 
	{
		if(action!=null)
			action.setActor(null);
		this.action = null;		
	}
	
	/**
	 * Advances the action by delta. When act reports it is finished, the action is detached and
	 * cleared.
	 */
	@Override
	public void act(double delta) {
		if(this.action == null)
			return;
		if(action.act((float)delta))
		{
			removeAction();
		}
		return;
	}
	

	@Override
	public Action getAction() {
		return this.action;
	}


	public void setBorderDrawn(boolean b) 
	{
		renderBorder = b;
	}
	
	public boolean isBorderDrawn()
	{
		return renderBorder;
	}


	public void setFilled(boolean b) 
	{
		renderFill = b;
	}
	
	public boolean isFilled()
	{
		return renderFill;
	}


	/**
	 * While the body is in the simulation's world, removal is only marked on the frame and true is
	 * returned. Otherwise it is taken out of its own world, if it has one.
	 */
	@Override
	public boolean remove() 
	{
		if(SimphyFrame.instance.simulation.getWorld().containsBody(this))
		{
			SimphyFrame.instance.markBodyRemoved(this);
			return true;
		}
			
		return this.getWorld()!=null && this.getWorld().removeBody(this);		
	}


	@Override
	public Vector2 getScaleV() {		
		return new Vector2(scaleX, scaleY);
	}


	//RK4 integration for bodies without contacts and joints
	public void updateRK4(WorldStepListener worldStepListener, double dt)
	{
		boolean separateIntegrationStep = false;
		// Only bodies with no contacts and no joints are integrated here. Constrained bodies go to
		// the listener's normal force update.
		if(BodyAccess.contactsOf(this).isEmpty() && getJoints().size()==0)
			separateIntegrationStep = true;
		if(!separateIntegrationStep)
		{
			worldStepListener.updateForcesAndFieldsOnBody(this,dt);
		}
		else
		{
			double mass = getMassValue();
					
			Vector2 r1 = getWorldCenter();
			Vector2 v1 = velocity.copy();
			worldStepListener.computeForceAndTorque(this, v1, r1, dt);
			// Acceleration is the force accumulated by the listener divided by getMassValue().
			Vector2 a1 = getAccumulatedForce().divide(mass);
			
			// Classic fourth-order Runge-Kutta: the force is evaluated at the start, twice at half
			// steps, and once at the full step, with weights 1, 2, 2 and 1 over 6.
			Vector2 r2 = r1.sum(v1.product(dt/2));
			Vector2 v2 = v1.sum(a1.product(dt/2));
			
			worldStepListener.computeForceAndTorque(this, v2, r2, dt);
			Vector2 a2 = getAccumulatedForce().divide(mass);
			
			Vector2 r3 = r1.sum(v2.product(dt/2));
			Vector2 v3 = v1.sum(a2.product(dt/2));
			
			worldStepListener.computeForceAndTorque(this, v3, r3, dt);
			Vector2 a3 = getAccumulatedForce().divide(mass);
			
			Vector2 r4 = r1.sum(v3.product(dt));			
			Vector2 v4 = v1.sum(a3.product(dt));
			
			worldStepListener.computeForceAndTorque(this, v4, r4, dt);
			Vector2 a4 = getAccumulatedForce().divide(mass);		
			
			// Under a constant acceleration a, da = 6a and dr = 6v1 + 3a·dt, which gives v1 + a·dt
			// and r1 + v1·dt + a·dt²/2, the exact results.
			Vector2 dr = v1.sum(v2.product(2)).add(v3.product(2)).add(v4);
			Vector2 da = a1.sum(a2.product(2)).add(a3.product(2)).add(a4);
						
			
			Vector2 finalVelocity = v1.add(da.product(dt/6));
			this.setLinearVelocity(finalVelocity);
			Vector2 finalPosition = r1.add(dr.product(dt/6));
			// setPosition places the center of mass. The point passed is the RK4 position minus
			// one step of the final velocity.
			this.setPosition(finalPosition.subtract(finalVelocity.product(dt)));
			
			this.clearAccumulatedForce();
			Vector2 tr = da.product(mass/6);
		}		
	}

}
