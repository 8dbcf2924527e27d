/*
 * Shows an SVG image anchored at a point, rotated by the angle from that point to an optional
 * second point and placed by xAlign and yAlign. The SVG text is loaded into an SVGDiagram through
 * TextureManager under the shape's name when the shape joins the simulation or gets new source.
 * render rasterizes the diagram into a JOGL texture whenever dirty is set, registers it as a
 * TextureResource and a Brush under the same name, then draws a textured quad. update follows the
 * parent points and, when animated, steps the diagram's time at the fps rate and sets dirty so the
 * next render redraws.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;
import com.kitfox.svg.SVGDiagram;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.math.Rectangle;
import org.dornenor.simphy.gfx.svg.SvgEditor;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.ResourceState;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.renderer.TextureResource;

public class SvgPoint2D extends Shape2D
{
	/* 
	 *  properties
	 *  -svg text
	 *  -xAlign 0..2 / left..right
	 *  -yAlign 0..2 / top..bottom 
	 *  -fps
	 *  -animated
	 */
	
    private String svgSource;
    /**
     * Codes 0..2 follow the option order in getEditInfo; render and isSnapped shift the image by
     * code times half its width or height.
     */
    private int xAlign = 0;
    private int yAlign = 0;
    /**
     * update steps the diagram once more than 1/fps seconds of simulation time have built up.
     */
    private int fps = 30;
    private boolean animated = false;
    
    Rectangle bounds;
    Texture texture;
    /**
     * Set by anything that changes the diagram; render clears it and rebuilds the texture.
     */
    boolean dirty = true;
    /**
     * Radians from parents[0] to parents[1]; it keeps its last value while parents[1] is missing
     * or undefined.
     */
    private double angle = 0;
    TextureResource textureResource;
    SVGDiagram diagram;
    /**
     * Simulation time seen by the last update, and time built up since the diagram last stepped.
     */
    private double lastTime;
    private double elapsed = 0;
    
    // default text
    private static String DEFAULT_SVG =

"<svg viewBox=\"0 0 200 200\">\n" +
" <rect x=\"50\" y=\"50\" height=\"110\" width=\"110\" style=\"stroke:#ff0000; fill: #0000ff\">\n" +
"  <animateTransform attributeName=\"transform\" begin=\"0s\" dur=\"20s\" type=\"rotate\" from=\"0 100 100\" to=\"360 100 100\" repeatCount=\"indefinite\"/>\n" +
" </rect>\n"+
"</svg>";

    public SvgPoint2D(Point2D p) 
    {
        this(p, null);
    }

    /**
     * parents[1] may be null; update and render check for it before use.
     */
    public SvgPoint2D(Point2D v, Point2D v1) 
    {
        // "0," matches neither "center" nor "right", so both alignments start at code 0.
        this(v, v1, DEFAULT_SVG, "0,", "0,", "30", "false");
    }
    
    public SvgPoint2D(Point2D v, Point2D v1, String svg, String x, String y, String fps, String animated) 
    {
        // params holds five strings: index 0 is the label "svg" while the source itself lives in
        // svgSource, and 1 to 4 are the raw alignment, fps and animated values.
        parents = new Shape2D[]{v, v1};
        this.params = new String[5];
        this.fillColor = null;
        this.drawColor = Color.BLACK;
        this.isDefined = v.isDefined;
        
        // Each setEditValue parses its value and calls update; a bad fps string makes
        // Float.parseFloat throw, skipping the animated value, which stays false.
        try
        {
            this.svgSource = svg;
            this.params[0] = "svg";
            this.setEditValue(1,x);
            this.setEditValue(2,y);
            this.setEditValue(3,fps);
            this.setEditValue(4,animated);
        }
        catch(Exception ex)
        {
            if(SimphyFrame.debugMode) System.err.println ("Invalid param in SVGPoint2D constuctor " + ex.getMessage());
        }
    }
    
    @Override
    public void setName(String name)
    {
        // Brush and SVG are keyed by name, so a real rename of a loaded shape moves the brush to
        // the new name and reloads the diagram under it; otherwise only the name is set.
        if(diagram == null || this.name == null || this.name.isEmpty() ||
           this.name.equals(name))
        {
            super.setName(name);
            return;
        }
        
        Brush brush = BrushRegistry.findBrush(this.name);
        if(brush != null)
        {
            brush.setName(name);
            BrushRegistry.putBrush(brush);
        }
        super.setName(name);
        // Any SVG stored under the new name is dropped before the source is loaded under it, and
        // dirty makes render rebuild the texture.
        TextureManager.removeSVG(name);
        diagram = TextureManager.loadSVG(this.svgSource, this.getName());
        dirty = true;
    }
    
    @Override
    public void dispose()
    {
      // The texture is not destroyed here; its resource is only marked TO_BE_DELETED.
      TextureManager.removeSVG(this.name);
      if(textureResource != null)
      {
        textureResource.setState(ResourceState.LoadState.TO_BE_DELETED);
      }
    }
    
    @Override
    public EditInfo getEditInfo(int index) 
    {
        String opts[] ;
        // Indices 0 to 4 follow the params layout; any other index returns null.
        if(index == 0) // shape specific
        {
            EditInfo.TYPE type = EditInfo.TYPE.ACTION;
            // Index 0 is an action that opens SvgEditor on this shape rather than an editable
            // value.
            editInfo.set("Latex Text", new javax.swing.AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) 
                {
                    SvgEditor.edit(SimphyFrame.instance,SvgPoint2D.this);
                }
            });
            this.editInfo.type= type;
            return this.editInfo;
        }
        else if(index == 1) // alignX
        {
            opts = new String[]{"left", "center", "right"};
            editInfo.set("X-Alignment", xAlign, opts);            
            return editInfo;
        }
        else if(index == 2) // alignY
        {
            opts = new String[]{"top", "middle", "bottom"};
            editInfo.set("Y-Alignment", yAlign, opts);            
            return editInfo;
        }
        else if(index == 3) // fps
        {
            editInfo.set("FPS", fps, 1.0, 120.0);
            return editInfo;
        }
        else if(index == 4) // bool selector
        {
            editInfo.set("Animatible", animated);            
            return editInfo;
        }
        return null;
    }
    
    @Override
    public void setEditValue(int index, Object value) 
    {
        // Concatenation turns any value into a string, "null" for null, and the raw string is
        // stored in params before parsing.
        String val = value + "";
        this.params[index] = val;
        if(index == 0) // svg text
        {
        }
        else if(index == 1) // xAlignment
        {
            // Text other than "center" or "right" falls back to code 0, as does text other than
            // "middle" or "bottom" below.
            if("center".equals(val)) xAlign = 1;
            else  if("right".equals(val)) xAlign = 2;
            else xAlign = 0;
        }
        else if(index == 2) // yAlignment
        {
            if("middle".equals(val)) yAlign = 1;
            else if("bottom".equals(val)) yAlign = 2;
            else yAlign = 0;
        }
        else if(index == 3) // fps
        {
            // Parsed as float and truncated, so "29.9" gives 29; a value of 0 keeps elapsed * fps
            // at 0, so the animation never steps.
            this.fps = (int)Float.parseFloat(val);
        }
        else if(index == 4) // animated
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case; anything else
            // turns animation off.
            animated = Boolean.parseBoolean(val);
        }
            
        this.update();
    }
    
    @Override
    public void setParam(int index, String param)
    {
        // Stored by the base class, then parsed here so a loaded parameter takes effect like an
        // edited one.
        super.setParam(index, param);
        this.setEditValue(index,param);
    }
    
    @Override
    public String getExtraShapeData()
    {
        // The SVG source travels as extra shape data, since params[0] only holds a label.
        return this.svgSource;
    }
    
    @Override
    public void setExtraShapeData(String extra)
    {
        this.svgSource = extra;
        // Loading replaces the diagram, and dirty forces render to rasterize it again.
        this.diagram = TextureManager.loadSVG(this.svgSource, this.getName());
        dirty = true;
    }
    
    @Override
    public void onAddShapeToSimulation()
    {
        // Until the diagram is loaded here, update and render return early.
        this.diagram = TextureManager.loadSVG(this.svgSource, this.getName());
        dirty = true;
    }
    
    
    
    @Override
    public void update()
    {
        // isDefined follows parents[0] only; parents[1] just supplies the rotation.
        isDefined = parents[0].isDefined ;
        if(parents[1] != null && parents[1].isDefined)
        {
             angle = AngleUtils.horizontalAngle(((Point2D)parents[0]).pt, ((Point2D)parents[1]).pt);
        }
        if(!isDefined || this.diagram == null) return;
        if(this.animated)
        {
            try
            {
                double currentTime = SimphyFrame.instance.simulation.getTime();
                // animation is reset
                if(currentTime < this.lastTime)
                {
                    // A clock that went backwards restarts the count from the new time without
                    // stepping the diagram.
                    lastTime = currentTime;
                    elapsed = 0;
                }
                else
                {
                    elapsed += (currentTime - lastTime);
                    lastTime = currentTime;
                    // Steps only once more than one frame period has built up and keeps the
                    // remainder: at 30 fps, elapsed 0.05 gives 1.5 > 1, then 0.05 % 0.0333 ≈
                    // 0.0167 carries over. updateTime gets the absolute simulation time.
                    if(elapsed * fps > 1)
                    {
                        elapsed = elapsed % (1.0/fps);
                        this.diagram.updateTime(lastTime);
                        dirty = true;
                    }
                }
            }
            catch(Exception ex)
            {
                // ignore,
            }
        }
    }
    
    @Override
    public String getShapeInfo()
    {
       return "SVG Image at " + parents[0].getName();
    }
    
    @Override
    public String getEquation()
    {
        return null;
    }
    
    @Override
    public void render(GL2 gl) 
    {
        // Nothing is drawn until the diagram is loaded and has a non-zero size, which also keeps
        // the BufferedImage below from getting a zero dimension, which it rejects.
        if(!this.isDefined || this.diagram == null) return;
        if(this.diagram.getWidth() == 0 || this.diagram.getHeight() == 0) return;
        Vector2 pt = ((Point2D)parents[0]).pt;
        double x = pt.x;
        double y = pt.y;
        // svgScale is fixed at 1; the raster size multiplies by it and the brush scale divides by
        // it.
        float svgScale = 1;
        if(dirty)
        {
            dirty = false;
            // The old texture is destroyed with the GL context passed to render before a new one
            // is made.
            if(this.texture != null)
            {
                texture.destroy(gl);
                texture = null;
            }
            try
            {
                BufferedImage image = new BufferedImage(
                      (int)(this.diagram.getWidth() * svgScale),
                      (int)(this.diagram.getHeight() * svgScale),
                      BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = image.createGraphics();

                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
                
                // The transform maps an SVG point (x, y) to (x, h - y), flipping the drawing
                // vertically inside the image; with h = 200 the SVG top edge y = 0 lands on the
                // image's bottom edge.
                AffineTransform at = AffineTransform.getScaleInstance(svgScale,-svgScale);
                at.concatenate(AffineTransform.getTranslateInstance(0, -this.diagram.getHeight()));
               
                g2.setTransform(at);
                this.diagram.render(g2);
                // true requests mipmaps for the new texture.
                texture = AWTTextureIO.newTexture(gl.getGLProfile(), image, true);
                texture.setMustFlipVertically(false);
                g2.dispose();

                // The first rebuild registers the texture under the shape's name, making a brush
                // only if none exists and otherwise pointing the existing brush's region at this
                // resource; later rebuilds swap the texture inside the same resource.
                if (this.textureResource == null)
                {
                  textureResource = new TextureResource(texture);
                  textureResource.setName(name);
                  TextureManager.addTexture(textureResource);
                  TextureRegion region = new TextureRegion(textureResource);
                  Brush brush = BrushRegistry.findBrush(this.name);
                  if(brush == null)
                  {
                    brush = new Brush(region);
                    brush.setName(this.name);
                    brush.setScale(1/svgScale,1/svgScale);
                    BrushRegistry.addBrush(brush);
                  }
                  else
                  {
                    TextureRegion reg = brush.getCurrentRegion();
                    reg.setTextureResource(textureResource);
                    brush.setRegion(reg);
                  }
                  // Animated shapes get the INCREASING mode ordinal, others 0.
                  brush.setAnimMode(this.animated ? Brush.AnimationMode.INCREASING.ordinal() : 0);
                }
                else
                {
                  textureResource.setTexture(texture);
                  Brush brush = BrushRegistry.findBrush(this.name);
                  if(brush != null)
                  {
                    TextureRegion reg = brush.getCurrentRegion();
                    reg.setTextureResource(textureResource);
                    brush.setRegion(reg);
                    brush.setAnimMode(this.animated ? Brush.AnimationMode.INCREASING.ordinal() : 0);
                  }
                }
            }
            catch(Exception ex)
            {
                // dirty stays false after a failure, so the rebuild is not retried every frame;
                // only a later change that sets dirty tries again.
                if(SimphyFrame.debugMode) ex.printStackTrace();
                dirty = false;
                return;
            }
        }
        // Without a texture the SVG source is shown as text between the two points, which needs a
        // defined parents[1].
        if(texture == null)
        {
            if((parents[1] == null || !parents[1].isDefined())) return;
            Shape2D.renderInfo(gl, this.svgSource,pt,((Point2D)parents[1]).pt, 1,1, drawColor, null);
            return;
        }
        // fixed scale screen factor
        float screenScale = (float)(svgScale*RenderUtilities.scaleFactor / 
                                  RenderUtilities.PIXEL_SCALE_FACTOR);

        double width = texture.getWidth() / screenScale;
        double height = texture.getHeight()/ screenScale;
        gl.glPushMatrix();
        gl.glTranslated(x,y, 0);
        gl.glRotated(Math.toDegrees(angle), 0, 0,1);
        // After translating to the anchor and rotating, the corner follows the alignment codes: x
        // starts at -xAlign·w/2, e.g. -100 for "right" with w = 100, and y spans -h..0, -h/2..h/2
        // or 0..h for yAlign 0, 1 or 2.
        x = - xAlign * width/2;
        y = - height + yAlign * height / 2;
        // An optional fill is drawn as a plain quad behind the texture.
        if(fillColor != null)
        {
            gl.glColor4f(fillColor.r,fillColor.g,fillColor.b,fillColor.a);
            gl.glBegin( GL2.GL_QUADS );
            {
                gl.glVertex2d( x,y);
                gl.glVertex2d( x,y + height);
                gl.glVertex2d( x + width, y+ height);
                gl.glVertex2d( x + width, y );
            }
            gl.glEnd();
        }

        if(drawColor != null)
        {
            gl.glColor4f(drawColor.r,drawColor.g,drawColor.b,drawColor.a);
        }
        // render the texture
        gl.glEnable( GL2.GL_TEXTURE_2D );
        texture.bind(gl);
        texture.enable(gl);
        gl.glBegin( GL2.GL_QUADS );
        {
            gl.glTexCoord2d(0,0);
            gl.glVertex2d( x, y);
            gl.glTexCoord2d(0,1);
            gl.glVertex2d( x,y + height);
            gl.glTexCoord2d(1,1);
            gl.glVertex2d( x + width,y + height);
            gl.glTexCoord2d(1,0);
            gl.glVertex2d( x + width, y );
        }
        gl.glEnd();
        texture.disable(gl);
        gl.glDisable( GL2.GL_TEXTURE_2D );

        gl.glPopMatrix();
    }
    
    @Override
    public boolean isSnapped(Vector2 p) {
        // Uses the same alignment layout as render, converting pixels with
        // RenderUtilities.scaleFactor alone; the bounds are strict, so a point exactly on an edge
        // does not count.
        if(texture == null || !isDefined) return false;
        Vector2 pt = ((Point2D)parents[0]).pt;
        double width = texture.getWidth() / RenderUtilities.scaleFactor;
        double height = texture.getHeight()/ RenderUtilities.scaleFactor;
        double x = pt.x - xAlign * width/2;
        double y = pt.y - height + yAlign * height / 2;
        // The click point is brought into the image's unrotated frame about the anchor.
        p = p.copy();
        p.rotate(-angle, pt);
        
        if(x < p.x && p.x < x + width && p.y > y && p.y < y + height)
        {
            return true;
        }
        return false;
    }


    @Override
    public double distance(Vector2 p) {
        // Every point gets Double.MAX_VALUE, so by distance this shape is never nearer than one at
        // a finite distance; hits come from isSnapped.
        return Double.MAX_VALUE;
    }
    
}
