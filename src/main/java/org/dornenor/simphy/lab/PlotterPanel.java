/*
 * Wraps a PlotterBean in a JOGL GLJPanel so that it is drawn with OpenGL 2 and driven by the mouse
 * inside Swing. JOGL calls init on each context creation: it adds a bubble plot once, measures the
 * HiDPI scale and sets the blending state. reshape runs on resize to set a pixel projection and
 * give the bean its surface bounds, and display clears and renders on each repaint. Mouse button,
 * motion and wheel events arrive in component pixels, are multiplied by scale into surface pixels,
 * and are passed to the bean, followed by a repaint so that changes show at once.
 */
package org.dornenor.simphy.lab;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.dornenor.simphy.gui.PlotterBean;

public class PlotterPanel extends JPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener {
	private GLJPanel glPanel;
	protected PlotterBean plotter;
	
	/**
	 * Ratio of GL surface pixels to component pixels, set in init and applied to every mouse
	 * coordinate; at 2 a click at x=100 reaches the bean as 200.
	 */
	private double scale = 1f;
	private boolean plotAdded;
		
	public PlotterPanel() {
		
        plotter = new PlotterBean();
        
        // A GL2 profile is requested because the callbacks use fixed-function GL2 calls such as
        // matrix modes and lighting switches.
        GLProfile glp = GLProfile.get(GLProfile.GL2);        
        GLCapabilities caps  = new GLCapabilities(glp);
        
        glPanel = new GLJPanel(caps);
		
		// This panel receives init, reshape, display and dispose for the GL surface.
		glPanel.addGLEventListener (this) ;
		glPanel.setSize (300, 200) ;
		glPanel.setPreferredSize(new Dimension(300,200));
		
		glPanel.addMouseListener(this);
		
		glPanel.addMouseMotionListener(this);
		glPanel.addMouseWheelListener(this);
		
		setLayout(new BorderLayout());
	    add(glPanel, BorderLayout.CENTER);
	  }
	
	@Override
	public void display(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();  // get the OpenGL 2.0 pipeline
		// Only the color buffer is cleared; depth testing is off after init, so there is no depth
		// buffer to reset.
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		plotter.render(gl);
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
	}
	
	@Override
	public void init(GLAutoDrawable drawable) {
		// init runs on every context creation, so the plot is added only on the first run.
		if (!plotAdded) {
			plotter.addBubblePlot("Buuble", 10, true, "red");
			plotAdded = true;
		}
		
		GL2 gl = drawable.getGL().getGL2();  // get the OpenGL 2.0 pipeline
		// Uses the HiDPI scale of the component's graphics. If that is 1, the scale is derived
		// from surface width over panel width as a fractional ratio: 600 over 300 gives 2. A panel
		// still zero wide leaves it at 1.
		scale = (float) ((Graphics2D)getGraphics()).getTransform().getScaleX();
		
		if(scale==1 && glPanel.getWidth()>0) scale = (double) drawable.getSurfaceWidth()/glPanel.getWidth();
					
        // Disable depth testing, lighting and face culling
		gl.glDepthMask(false);
        // The plot is flat 2D drawing, so later calls simply paint over earlier ones and need no
        // depth, lighting or culling.
        gl.glDisable(GL.GL_DEPTH_TEST);
        
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_CULL_FACE);

        // Enable alpha blending and line smoothing, disable multisampling
        gl.glEnable(GL.GL_BLEND);
        // The new color is weighted by its alpha and the existing color by one minus that alpha,
        // so red at 50% alpha over white gives pink.
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDisable(GL.GL_MULTISAMPLE);
        gl.glEnable(GL2.GL_LINE_SMOOTH);
        
	}
	
	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        GL2 gl = drawable.getGL().getGL2();     // get the OpenGL 2 graphics context
         
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // One unit per surface pixel, centered on the origin.
        gl.glOrtho(-width/2.0, width/2.0, -height/2.0, height/2.0, 0.0, 1.0);
         
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        // With this translate and the y flip below, (0,0) maps to the top-left corner and
        // (width,height) to the bottom-right, matching scaled AWT mouse coordinates.
        gl.glTranslatef(-width/2f, height/2f, 0.0f);	// bring the scene to the center
        gl.glScalef(1f, -1f, 1f);

        // The bean gets the surface size in pixels, which on a scaled display is larger than the
        // component size.
        plotter.setBounds(new Rectangle(0,0,glPanel.getSurfaceWidth() , glPanel.getSurfaceHeight()));
	}

	
	public static void main(String[] args) {

	    PlotterPanel panel = new PlotterPanel();
	    
	    JFrame frame = new JFrame("House");
	    frame.getContentPane().add(panel);
	    // Sizes the frame to the panel's preferred 300x200.
	    frame.setSize(frame.getContentPane().getPreferredSize());
	    frame.setVisible(true) ;
	  }
	

	@Override
	public void mouseClicked(MouseEvent e) {
		// The coordinates are scaled before the cast to int, so with scale 1.5 a click at x=101
		// becomes 151.
		plotter.handleMouseEvent((int) (scale*e.getX()),(int) ( scale*e.getY()), e.getClickCount(), e.getID(), e.getButton(), e.isShiftDown(), e.isControlDown(), e.isPopupTrigger());
		glPanel.repaint();
	}
	

	@Override
	public void mousePressed(MouseEvent e) {
		plotter.handleMouseEvent((int)(scale*e.getX()), (int) (scale*e.getY()), e.getClickCount(), e.getID(), e.getButton(), e.isShiftDown(), e.isControlDown(), e.isPopupTrigger());
		glPanel.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		plotter.handleMouseEvent((int)(scale*e.getX()),(int) (scale*e.getY()), e.getClickCount(), e.getID(), e.getButton(), e.isShiftDown(), e.isControlDown(), e.isPopupTrigger());
		glPanel.repaint();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
	
	

	@Override
	public void mouseDragged(MouseEvent e) {
		plotter.handleMouseEvent((int)(scale*e.getX()),(int) (scale*e.getY()), e.getClickCount(), e.getID(), e.getButton(), e.isShiftDown(), e.isControlDown(), e.isPopupTrigger());
		glPanel.repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		plotter.handleMouseEvent((int)(scale*e.getX()), (int)(scale*e.getY()), e.getClickCount(), e.getID(), e.getButton(), e.isShiftDown(), e.isControlDown(), e.isPopupTrigger());
		glPanel.repaint();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Only the position is scaled; the wheel rotation is passed through unchanged.
		plotter.handleMouseWheel((int)(scale*e.getX()),(int) (scale*e.getY()),e.getWheelRotation());
		glPanel.repaint();
	}


}
