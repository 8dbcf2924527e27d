/*
 * Lays out multiline text inside a rotated box anchored at the first point, whose direction and
 * width come from the vector to the second point. update expands <<...>> markers into a shape's
 * equation or an evaluated expression, splits the result into paragraphs and wraps them to the box
 * width less padding. When justifying, it pads the gaps between words with hair spaces. It then
 * stores the lines and the box height. render, isSnapped and distance all work in the same frame,
 * moved to the first point and rotated by the box angle. Edit indices 0 to 4 line up with the
 * entries of params.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class Text2Points2D extends  Shape2D
{
    /**
     * Holds the lines produced by the last update; render draws them from the top down.
     */
    ArrayList<String> lines;
    
    private Vector2 origin=new Vector2();
    private double angle=0;
    private boolean wrapped=true;
    private double width=0;
    private double height=0;
    private double padding=0.1;
    private double lineSpacing=0.1;
    /**
     * Static, so all instances share it and each update overwrites it.
     */
    private static Vector2 originDirection;
    /**
     * alignX codes are 0 left, 1 center, 2 right and 3 justify; alignY codes are 0 top, 1 center
     * and 2 bottom.
     */
    int alignX=1,alignY=1;
    Vector2 lastPoint1=null, lastPoint2=null;
    private boolean dirty=true;
    private Font font;
    private final char hairSpace='\u200A';
    boolean hasFormulas=true;
    /**
     * Group 1 is the text between << and >>; the lazy match stops at the first closing >>, and a
     * marker cannot span a line break because the dot does not match a newline.
     */
    private Pattern formulaPattern=Pattern.compile("\\<<(.*?)\\>>");
    
    public Text2Points2D(Point2D p1, Point2D p2)
    {
        this(p1, p2, "You can add any multiline text to this element by editing 'text' "
                + "property of the element in property table. \n This element also supports "
                + "automatic wrapping of text along with horizontal and vertical alignment options to create dynamic text geometry."
                , "center", "center", "true", "default-normal");
    }
    public Text2Points2D(Point2D p1, Point2D p2, String text, String xAlign, String yAlign, String  wrap, String fontName)
    {
        super();
        parents=new Shape2D[]{p1,p2};
        params=new String[]{text, xAlign, yAlign, wrap, fontName};
        // Any text other than center or right gives left (0), so the constructor never selects
        // justify; likewise any unknown Y text gives top.
        alignX=(xAlign.equalsIgnoreCase("center"))?1:(xAlign.equalsIgnoreCase("right"))?2:0;
        alignY=(yAlign.equalsIgnoreCase("center"))?1:(yAlign.equalsIgnoreCase("bottom"))?2:0;
        // Only "true", in any letter case, turns wrapping on.
        wrapped=Boolean.parseBoolean(wrap);
        lines=new ArrayList<>();
        font=new Font(fontName);
        update();
    }       
    
    @Override
    public EditInfo getEditInfo(int index)
    {            
        if (index==0) 
        { 
            editInfo.set("Text", params[0], null);
            editInfo.type=EditInfo.TYPE.MULTILINE_TEXT;
            return editInfo; 
        }

        if (index==1) 
        { 
            // The option order matches the alignX codes 0 to 3.
            return editInfo.set("X Alignment", alignX, new String[] {"Left","Center","Right", "justify"});
        }
        if (index==2) 
        { 
            return editInfo.set("Y Alignment", alignY, new String[] {"Top","Center","Bottom"});
        }
        if (index==3) 
        { 
            return editInfo.set("Wrapped", wrapped);
        }
        if (index==4) 
        { 
            editInfo.type=EditInfo.TYPE.STRING;
            return editInfo.set("Font", font.getName());
        }

        return null;
    }

    @Override
    public void setEditValue(int index,Object value)
    {
        // The value becomes text by concatenation, so a null value becomes "null".
        String val=""+value;
        if (index==0) { params[0]=val; hasFormulas=true;}
        else if (index==1) { params[1]=val; alignX=(val.equalsIgnoreCase("center"))?1:(val.equalsIgnoreCase("right"))?2:(val.equalsIgnoreCase("left"))?0:3;}
        else if (index==2) { params[2]=val;  alignY=(val.equalsIgnoreCase("center"))?1:(val.equalsIgnoreCase("bottom"))?2:0;}
        else if (index==3) { params[3]=val; wrapped=Boolean.parseBoolean( val);}
        else if (index==4) { font=new Font(val); }
        // Sets dirty so that update does not take its early return when hasFormulas is false.
        dirty=true;
        update();
    }
    
    @Override
    public void update()
    {
        // Every early return below leaves the shape undefined, including the return taken while
        // nothing needs recomputing.
        isDefined=false;
        if(!(parents[0].isDefined && parents[1].isDefined))
		return;
        Vector2 p1=((Point2D)parents[0]).pt;
        Vector2 p2=((Point2D)parents[1]).pt;
        if((!hasFormulas && !dirty) || (lastPoint1!=null && Vectors.approxEqual(lastPoint1, p1) && Vectors.approxEqual(this.lastPoint2, p2)))
            return;
        if(!hasFormulas && p1.equals(p2)) return;
        String[] pars;
        if(hasFormulas)
        {
            Matcher m=formulaPattern.matcher(params[0]);
            StringBuilder sb=new StringBuilder();
            int start=0;
            // Each marker is replaced by the named shape's equation. If no shape has that name,
            // the inner text is evaluated as an expression. If evaluation throws, the inner text
            // is kept without its brackets, so "a<<2+3>>b" becomes "a", then the formatted value
            // of 5, then "b".
            while(m.find())
            {
                String match=m.group(1);
                String replacement=match;
                Shape2D shape=ShapesManager.getShape(match);
                if(shape!=null)
                {
                    replacement=shape.getEquation(); 
                    hasFormulas=true;
                }
                else
                {
                    try
                    {
                        replacement=MathUtils.formatValue(MathUtils.evaluateExpression(match, null, null), true);
                        hasFormulas=true;
                    }
                    catch(Exception e)
                    {
                        hasFormulas=true;
                    }
                }
                // Copies the literal text between the previous marker's end and this marker's
                // start, then the replacement.
                sb.append(params[0], start, m.start()).append(replacement);
                start=m.end();
            }            
            // Appends any text after the last marker.
            if (start<params[0].length()) sb.append(params[0], start, params[0].length());
            pars=sb.toString().split("\n");
        }
        else
        {
            pars=params[0].toString().split("\n");
        }
        font.update();
        originDirection=p1.to(p2);
        angle=originDirection.getDirection();
        // normalize returns the original length, so width is the distance between the points. For
        // (0,0) to (3,4), width is 5 and angle is atan2(4,3).
        width=originDirection.normalize();
        // Padding (10 pixels) and line spacing (1.25 font heights) are converted from pixels to
        // world units by dividing by the scale factor.
        padding=10./RenderUtilities.scaleFactor;
        lineSpacing=font.getHeight()*1.25/RenderUtilities.scaleFactor;
        height=0;
        boolean justify=(alignX==3);
        lines.clear();
        double hairWidth=(justify?font.charWidth(hairSpace)/RenderUtilities.scaleFactor:0);
        double textWidth=width - 2 * padding;
        // Without wrapping, width is reset and grows to the widest line plus padding, ignoring the
        // point distance. With wrapping, a text width under two line heights leaves the shape
        // undefined.
        if(!wrapped)
            width=2 * padding;
        else if(textWidth < lineSpacing*2) return;
        for (String paragraph : pars)
        {
            // An empty paragraph becomes one space so that a blank line still takes up a line.
            if(paragraph==null || paragraph.isEmpty()) paragraph=" ";
            double lineW = font.stringWidth(paragraph)/RenderUtilities.scaleFactor;
            if(!wrapped)
            {
                width=Math.max(width, lineW + 2 * padding);
                lines.add(paragraph);
            }
            else
            if (lineW < textWidth)
            {                        
                lines.add(paragraph);
            }
            else
            {
                String newString = paragraph;
                while(lineW>textWidth)
                {
                    int c=0;
                    String fStr="";
                    // grow the prefix until it no longer fits the available width
                    for(double w=0; w<textWidth && c!=newString.length(); w=font.stringWidth(newString.substring(0, c))/RenderUtilities.scaleFactor)
                    {
                        c++;
                        fStr=newString.substring(0, c);
                    }
                    // Steps back past the character that pushed the prefix over the width. If even
                    // the first character overflows, the break moves to the first space, or to the
                    // last character if there is none.
                    c--;
                    if(c==0) c = newString.indexOf(' ');
                    if(c<0) c=newString.length()-1;
                    String line1=fStr.substring(0,c);
                    // A break inside a word moves back to the previous space; if there is none,
                    // the fitted prefix is cut mid-word.
                    if(newString.charAt(c)!=' ')
                    {
                        while(newString.charAt(c)!=' ' && c!=0) c--;
                        if(c==0) c = line1.length();
                        line1 = newString.substring(0, c);
                    }
                    // Only lines split off a long paragraph are justified; the last piece and
                    // lines that already fit keep normal spacing.
                    if(justify)line1=wrapLine(line1, hairWidth, hairSpace, textWidth);
                    // Skips a space at the break, so the next line does not start with it; a word
                    // cut at the width keeps the character at the break.
                    newString = newString.substring((c==0 || newString.charAt(c)==' ')?c+1:c);
                    lineW = font.stringWidth(newString)/RenderUtilities.scaleFactor;
                    lines.add(line1);
                }
                // The remainder after the last break becomes the paragraph's final line, unless it
                // measures zero width.
                if (lineW > 0)
                {
                    lines.add(newString);
                }
            }
        }
        // For example, 3 lines with spacing 0.5 and padding 0.1 give a height of 1.7.
        height=(lines.size()) * lineSpacing + 2 * padding  ;
        
        // The first point is the anchor that render, isSnapped and distance all measure from.
        origin.set(p1);
        isDefined=true;
    }
    
    private String wrapLine(String line,double hairWidth, char hairSpace,double textWidth)
    {
        if(line==null) return line;
        line=line.trim();
        double width = font.stringWidth(line)/RenderUtilities.scaleFactor;
        String [] hairParts=line.split("\\s+");
        int parts=hairParts.length-1;
        // h is the number of hair spaces that fill the leftover width. Each gap gets
        // floor(h/parts), and the first h mod parts gaps get one more; for example, h=7 over 3
        // gaps gives 3, 2 and 2. A single word, or no spare room, returns the trimmed line
        // unchanged.
        int h=(int)Math.floor((textWidth - width )/hairWidth);
        if(parts>0 && h>0)
        {
            int maxHairs=(int)Math.floor(h/parts);
            int extraHairs = h - parts * maxHairs;
            StringBuilder newhair=new StringBuilder(maxHairs);
            for(int i=0;i<maxHairs;i++) newhair.append(hairSpace);

            StringBuilder result = new StringBuilder(line.length() + h);
            Pattern p=Pattern.compile("(\\s+)");
            Matcher m=p.matcher(line);
            while (m.find())
            {
                String match=m.group(1); //append Hairs here
                match+=newhair;
                if(extraHairs>0)
                {
                    extraHairs--;
                    match+=hairSpace;
                }
                m.appendReplacement(result, Matcher.quoteReplacement(match));
            }
            m.appendTail(result);
            
            return result.toString();
        }
        return line;
    }
    
    @Override
    public String getShapeInfo()
    {
        return "Text Area with corners "+((parents[0]==null)?"":parents[0].getName())+((parents[1]==null)?"":" , "+parents[1].getName());
    }
    
    @Override
    public String getEquation()
    {
        return null;
    }
    
    @Override
    public void render(GL2 gl)
    {
        if(!isDefined)return;
        if(this.fillColor!=null)gl.glColor4f(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
        gl.glPushMatrix();
        gl.glTranslated(origin.x, origin.y, 0);
        gl.glRotated(Math.toDegrees(angle), 0, 0, 1);
        float  x=0,y=0;        
        double pad=padding*RenderUtilities.scaleFactor;
        double ht=height   * RenderUtilities.scaleFactor;
        double wd=width  * RenderUtilities.scaleFactor;
        double fontH=font.getHeight();
        // Top alignment puts the box below the anchor, center puts the anchor at mid-height, and
        // bottom puts the box above it; y is the box's top edge in pixels.
        switch (alignY)
        {
            case 0: y=0; break;
            case 1: y= (float) (ht/2); break;
            case 2: y= (float) ht; break;
        }
        if(fillColor!=null)
        {
            RenderUtilities.fillRectangleFromTopLeft(gl, 0, y/RenderUtilities.scaleFactor, width, height);
            RenderUtilities.drawRectangleFromTopLeft(gl, 0, y/RenderUtilities.scaleFactor, width, height, false);
        }
        if(drawColor!=null)
        {
            // The first baseline sits one font height plus padding below the top edge. Each later
            // line drops by 1.25 font heights, which matches lineSpacing once scaled.
            y -=(fontH+pad) ;
            double dy = font.getHeight() *1.25 ;
            // Scales down so that the text and the pixel offsets pad, wd and y draw at screen
            // size.
            gl.glScaled(1/RenderUtilities.scaleFactor, 1/RenderUtilities.scaleFactor, 1);
            TextRenderer renderer=font.getTextRenderer();
            renderer.setColor(drawColor.r,drawColor.g, drawColor.b, drawColor.a); 
            renderer.begin3DRendering();
            for (String line : lines)
            {
                switch (alignX)
                {
                    case 0: x = (float)pad; break;
                    case 1: x = (float)(wd/2 - renderer.getBounds(line).getWidth()/2) ; break;
                    case 2: x = (float)(wd-pad - renderer.getBounds(line).getWidth()); break;
                    // Justified lines start at the left padding; their spread comes from the hair
                    // spaces added during update.
                    case 3: x = (float)pad; break;
                }
                renderer.draw3D(line, x , y, 0, 1);
                y -= dy;
            }   
            renderer.end3DRendering();
        }
        gl.glPopMatrix();
    }
    
    @Override
    public boolean isSnapped(Vector2 pt)
    {
        // Moves the point into the box frame by subtracting the anchor and undoing the rotation.
        // The vertical band follows alignY as in render, and the strict comparisons leave the
        // edges outside.
        Vector2 pt1=pt.difference(origin);
        pt1.rotate(-angle);
        double t1,t2;
        t1=0;
        t2=-height;
        switch (alignY)
        {
            case 1: t1= height/2; t2= -height/2; break;
            case 2: t1= height; t2= 0; break;
        }
        if(pt1.x>0 && pt1.x < width && pt1.y<t1 && pt1.y>t2) return true;
        return false;
    }

    @Override
    public double distance(Vector2 pt)
    {
        Vector2 pt1=pt.difference(origin);
        pt1.rotate(-angle);
        double t1,t2;
        t1=pt1.x;
        // Shifts y so the box spans 0 to height for every alignment. dst1 and dst2 are the
        // overshoots on each axis, zero inside. For example, width 2, height 1, top alignment and
        // a box-frame point at (5,4) give overshoots 3 and 4, so the distance is 5.
        t2=pt1.y+(alignY==0?height:alignY==1?height/2:0);

        double dst1;
        double dst2;
        dst1=Math.max(-t1,t1-width);
        if(dst1<0) dst1=0;
        dst2=Math.max(-t2,t2-height);
        if(dst2<0) dst2=0;
        return  Math.sqrt(dst1*dst1+dst2*dst2);
    }
}
