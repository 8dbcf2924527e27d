package org.dornenor.simphy.gui;

import com.jogamp.opengl.GL2;

import java.awt.Insets;

import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.gfx.Color;

/**
 * Base class for all GUI widgets
 * 
 */
public abstract class AbstractWidget {
	/** User data associated with this widget*/
	private Object userData;
	
	/** Widget name */
	protected String name = "";
	/** (Optional) widget text */
	protected String text = "";

	/** Text alignment in respect to widget border */
	protected int alignmentX = 1;
	/** Text alignment in respect to widget border */
	protected int alignmentY = 1;
	
	/**
	 * A dyn4j Rectangle; the widget's position is the translation of its centre.
	 */
	protected Rectangle boundingRect;

	/** Widget Background Color */
	protected Color backColor = Color.WHITE;

	/** Widget Foreground Color */
	protected Color foreColor = Color.BLACK;

	/**
	 * Insets in top, left, bottom, right order; getDrawableRect subtracts them from the bounds.
	 */
	protected Insets padding = new Insets(4, 5, 7, 5);
	

	/** Widget state */
	protected boolean enabled = true;
	
	/** Widget visibility */
	protected boolean visible = true;
	
	protected boolean movable = true;
	protected boolean resizable = true;

	/** Widget Z-Order */
	protected int zOrder = 0;
	
	/** Rendered Shape of the Widget */
	protected ShapeMode shapeMode = ShapeMode.ROUND;
	
	protected WidgetListener itemChangeListener = null;
	
	/**
	 * Shared by every widget, not per instance.
	 */
	protected static WidgetListener guiListener = null;
	
	/** Widget Minimum Width*/
	protected int minWidth = 64;

	/** Widget Minimum Height*/
	protected int minHeight= 12;
	
	/** Current Widget State*/
	protected WidgetState state = WidgetState.NORMAL;
	
	/** Whether the Widget is focused */
	protected boolean isFocused = false;
	
	/** Widget opacity in percent */
	private int opacity=90;

	/**
	 * Gets the z-order
	 * 
	 * @return z-order
	 */
	public int getzOrder() {
		return zOrder;
	}

	/**
	 * Sets the z-order
	 * 
	 * @param zOrder
	 */
	public void setzOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	/** Sets the gui listener*/
	public static void setGuiListener(WidgetListener guiListener) {
		AbstractWidget.guiListener = guiListener;
	}

	public AbstractWidget(String name, double width, double height) {
		this.name = name;
		// Unlike setSize, which clamps small sizes, the constructor rejects non-positive ones.
		if(width<=0 || height<=0) throw new IllegalArgumentException("Width or Height can not be negative or zero");
		this.boundingRect = new Rectangle(width, height);
		// While simulating, a random palette colour is used with a twice-darkened border;
		// otherwise the app's velocity and force colours.
		if(AppSettings.isSimulating()){
			Color color=AppSettings.randomPaletteColor();
			backColor = color;
			foreColor = color.darker().darker();
		}else{
			backColor = new Color(AppSettings.getVelocityColor());
			foreColor = new Color(AppSettings.getForceColor());
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the color
	 */
	public Color getColor() {
		return this.backColor;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(Color color) {
		this.backColor = color;
		this.foreColor = color.darker();
		// The alpha is written onto the passed Color object itself.
		this.backColor.a=opacity/100.0f;
		// sqrt(opacity) is at most 10, so the border alpha here is 0.80.
		foreColor.a=(float)(Math.max(80.0,Math.sqrt(opacity))/100);
	}

	/** Returns the border color of this widget */
	public Color getForeColor() {
		return foreColor;
	}

	/** sets the border color of this widget */
	public void setForeColor(Color foreColor) {
		this.foreColor = foreColor;
		// The border alpha here comes out as 0.85.
		foreColor.a=(float)(Math.max(85.0,Math.sqrt(opacity))/100);
	}
	
	/** Returns the background color of this widget */
	public Color getBackColor() {
		return backColor;
	}

	/** sets the background color of this widget */
	public void setBackColor(Color backColor) {
		this.backColor = backColor;
		this.backColor.a=opacity/100.0f;
	}
	
	/**
	 * @return the padding
	 */
	protected Insets getPadding() {
		return padding;
	}

	/**
	 * @param padding
	 *            the padding to set
	 */
	protected void setPadding(Insets padding) {
		this.padding = padding;
	}

	/**
	 * Returns the rectangle that is inside the bounds of the widget leaving
	 * the padding space outside
	 * 
	 * @return
	 */
	protected Rectangle getDrawableRect() {
		// With bounds 100×40 and padding 4,5,7,5 this gives 90×29, centred on the widget.
		double width=this.boundingRect.getWidth() - padding.left - padding.right;
		double height=this.boundingRect.getHeight() - padding.top - padding.bottom;
		Rectangle rect=new Rectangle(width, height);
		rect.translate(this.boundingRect.getCenter());
		return rect;
	}
	
	/**
	 * Gets the bounds of this widget
	 * 
	 * @return
	 */
	protected Rectangle getBoundingBox() {
		// Returns the live rectangle, so translating it moves the widget.
		return boundingRect;
	}

	/**
	 * Gets the width of the widget
	 * 
	 * @return
	 */
	public int getWidth() {
		return (int)this.boundingRect.getWidth();
	}

	/**
	 * Gets the height of the widget
	 * 
	 * @return
	 */
	public int getHeight() {
		return (int)this.boundingRect.getHeight();
	}

	/**Return the opacity of the widget. Opacity range from 10 to 100*/
	public int getOpacity() {
		return opacity;
	}

	/**Sets the opacity of this widget*/
	public void setOpacity(int opacity) {
		// Clamped to 10..100, giving a background alpha of 0.10 to 1.00.
		if(opacity<10) opacity=10;
		if(opacity>100) opacity=100;
		this.opacity = opacity;
		backColor.a=opacity/100.0f;
		foreColor.a=(float)(Math.max(80.0,Math.sqrt(opacity))/100);
	}

	/**
	 * Resizes the widget
	 *
	 * @param width
	 * @param height
	 */
	public void setSize(double width, double height) {
		// Too small values are raised to the minimum size instead of rejected.
		if(width<minWidth) width=minWidth;
		if(height<minHeight) height=minHeight;
		Vector2 centre=this.boundingRect.getCenter(); 
		// Rebuilt at the origin and moved back, so resizing keeps the centre fixed.
		this.boundingRect=new Rectangle(width, height);
		this.boundingRect.translate(centre);
	}

	/**
	 * Gets the center of the bounding box
	 * 
	 * @return the center of the bounding box
	 */
	public Vector2 getCentre() {
		// A copy, so callers cannot move the widget through it.
		return this.boundingRect.getCenter().copy();
	}

	public void translate(double dx, double dy) {
		boundingRect.translate(dx, dy);
	}

	/**
	 * Sets the center of the bounding box to x, y
	 * @param x
	 * @param y
	 */
	public void translateTo(double x, double y) {
		// Moves by (x − cx, y − cy), putting the centre at (x, y).
		Vector2 center=this.boundingRect.getCenter().getNegative();
		translate(center.x+x, center.y+y);
	}

	/**
	 * Returns whether this widget contains the specified point
	 * 
	 * @param x
	 * @param y
	 * @return 
	 */
	protected boolean contains(double x, double y) {
		return boundingRect.contains(new Vector2(x,y));
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
		// Non-empty text raises the minimum height to 24; clearing the text does not lower it
		// again.
		if(!text.isEmpty()){
			this.minHeight = 24;
		}
	}

	/**
	 * @param userData
	 *            the userData to set
	 */
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/**
	 * @return the userData
	 */
	public Object getUserData() {
		return userData;
	}

	protected abstract void draw(GL2 gl);

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Overwrites any hovered or pressed state.
		if(!enabled){
			state=WidgetState.DISABLED;
		}else{
			state=WidgetState.NORMAL;
		}
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the movable
	 */
	public boolean isMovable() {
		return movable;
	}

	/**
	 * @param movable
	 *            the movable to set
	 */
	public void setMovable(boolean movable) {
		this.movable = movable;
	}
	
	/** Method meant to be overriden by subclasses for updating their state*/
	public void update(){}; 
	
	/** Returns the value of this widget that may represent some property*/
	public abstract double getValue();
	
	
	@Override
	public String toString() {
		return getName();
	}
	
	/** Returns the {@link ShapeMode} of this widget*/
	public ShapeMode getShapeMode() {
		return shapeMode;
	}
	
	/** Sets the {@link ShapeMode} of this widget*/
	public void setShapeMode(ShapeMode shape) {
		this.shapeMode = shape;
	}
	
	/** Method meant to be overriden by subclasses to reset their state when focus is lost*/
	public void focusLost(){
		isFocused=false;
		state=WidgetState.NORMAL;
	};
	
	/** Method meant to be overriden by subclasses to reset their state after some change*/
	protected void reValidate(){};
	
	public static enum ShapeMode {
		ROUND, SOLID, FLAT, TRANSPARENT
	}
	
	public static enum WidgetState { 
		NORMAL, DISABLED, HOVERED, PRESSED 
	}
	
	protected boolean contains(AbstractWidget other){
		AABB srcAabb=boundingRect.createAABB();
		AABB otherAabb=other.getBoundingBox().createAABB();
		// Strict comparisons, so a widget sharing an edge with this one is not contained.
		if( srcAabb.getMinX()<otherAabb.getMinX() && 
			srcAabb.getMaxX()>otherAabb.getMaxX() &&
			srcAabb.getMinY()<otherAabb.getMinY() && 
			srcAabb.getMaxY()>otherAabb.getMaxY()
		)
			return true;
		else 
			return false;
	}

	public void setItemChangeListener(WidgetListener itemChangeListener) {
		this.itemChangeListener = itemChangeListener;
	}
	
	public WidgetListener getItemChangeListener() {
		return itemChangeListener;
	}
	
}
