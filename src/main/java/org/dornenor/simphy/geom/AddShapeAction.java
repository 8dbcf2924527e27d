/*
 * Drives the interactive building of a geometry or optics shape from a toolbar command.
 * actionPerformed maps each command string to a call of begin with the target Shape2D class, the
 * classes of its constructor arguments and one status-bar prompt per step. The mouse handlers then
 * fill constructorArgs one 1-based step at a time, either snapping to existing shapes or creating
 * dynamic points, while mouseMoved keeps a preview point and, at the final step, a temporary shape
 * in ShapesManager. Array arguments gather points in collectedShapes until the path is closed, and
 * String arguments are read through UserInput dialogs. Once every slot is filled, the shape is
 * built reflectively, added and selected, and the state resets for the next one.
 */
package org.dornenor.simphy.geom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.UserInput;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.geom.optics.OpticalArc2D;
import org.dornenor.simphy.geom.optics.OpticalBeam2D;
import org.dornenor.simphy.geom.optics.OpticalBlocker2D;
import org.dornenor.simphy.geom.optics.OpticalCustomReflector2D;
import org.dornenor.simphy.geom.optics.OpticalCustomRefractor2D;
import org.dornenor.simphy.geom.optics.OpticalDevice;
import org.dornenor.simphy.geom.optics.OpticalIdealLens2D;
import org.dornenor.simphy.geom.optics.OpticalIdealMirror2D;
import org.dornenor.simphy.geom.optics.OpticalObserver2D;
import org.dornenor.simphy.geom.optics.OpticalPathShape2D;
import org.dornenor.simphy.geom.optics.OpticalPlane2D;
import org.dornenor.simphy.geom.optics.OpticalPlaneMirror2D;
import org.dornenor.simphy.geom.optics.OpticalRay2Points2D;
import org.dornenor.simphy.geom.optics.OpticalSource;
import org.dornenor.simphy.geom.optics.OpticalSource2D;
import org.dornenor.simphy.geom.optics.OpticalWhiteLight2D;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.latex.LatexEditor;
import org.dornenor.simphy.gfx.svg.SvgEditor;
import org.dornenor.simphy.mouseactions.MouseAction;
import org.dornenor.simphy.utilities.ComponentUtilities;

public class AddShapeAction extends MouseAction implements ActionListener {

	/**
	 * Class built once all steps are filled; the two path classes are constructed directly instead
	 * of through createShape.
	 */
	Class<? extends Shape2D> shapeClass;
	/**
	 * Argument classes the user supplies by clicking or typing; its length sets the number of
	 * steps, so step == paramTypes.length + 1 means every argument is ready.
	 */
	Class<?>[] paramTypes = null;
	/**
	 * Points gathered for an array argument; created only when the first argument class is an
	 * array type, so it stays null for fixed-argument tools and each null check guards that case.
	 */
	ArrayList<Shape2D> collectedShapes ;
	/**
	 * Full constructor signature: the paramTypes entries followed by the classes of any extra
	 * arguments, with Integer, Double and Boolean replaced by their primitive types.
	 */
	Class<?>[] constructorParamTypes;
	/**
	 * Values for the constructor, indexed like constructorParamTypes; slot step-1 is filled by the
	 * current click or dialog, and mouseMoved also writes tentative values here for the preview.
	 */
	Object[] constructorArgs;
	/**
	 * Holds one character per point added to a path: '0' for a clicked point and '1' for a point
	 * made by pressing and dragging. It is passed as the label array to OpticalPathShape2D or
	 * PathNpoints2D.
	 */
	String pathLabel;
	
	/**
	 * 1-based index of the argument being chosen; mouseClicked wraps values past the last argument
	 * back to 1.
	 */
	protected int step = 1;
	/**
	 * Status-bar prompts indexed by step-1; getInstruction falls back to a generic text when a
	 * tool gives fewer prompts than arguments.
	 */
	private String[] instructions = { "no instruction" };
	
	/**
	 * Handed out by getVertices while active; in this class it is only ever cleared.
	 */
	private ArrayList<Vector2> vertices = new ArrayList<Vector2>();
	private String actionName;
	
	/**
	 * Shared by all instances; begin picks a new colour on every reset, and previews and new
	 * non-optical shapes receive copies of it.
	 */
	private static Color previewColor = AppSettings.getForceColor();
	
	/**
	 * Start of a press-and-drag on a path. It is null until the first pressed move after a click,
	 * then holds that position. Once the drag has produced its automatic point, its x becomes NaN,
	 * so each drag makes at most one point; mouseClicked resets it to null.
	 */
	private Vector2 pathAnchor = null;
	/**
	 * Last clicked position, the origin for the horizontal or vertical constraint in both mouse
	 * handlers.
	 */
	private Vector2 lastClickPoint = null;

	/**
	 * Starts inactive; isActive also stays false until a begin overload has set
	 * constructorParamTypes.
	 */
	public AddShapeAction() {
		active = false;
	}
	
	/**
	 * Convenience overload for tools with no extra constructor arguments; it passes an empty
	 * array, never null.
	 */
	public void begin(String actionText, Class<? extends Shape2D> shape2d,
			Class<? extends Shape2D>[] srcClasses, String[] instructionTexts)  {
		begin(actionText, shape2d, srcClasses, new Object[0], instructionTexts);
	}


	/**
	 * Configures a tool. srcClasses describes the arguments picked by click or dialog, and
	 * arguments holds trailing fixed values, each of which must be non-null because its runtime
	 * class is read. The canvas cursor is saved before begin() so that end and restart can put it
	 * back.
	 */
	public void begin(String actionText, Class<? extends Shape2D> shape2d,
			Class<? extends Shape2D>[] srcClasses,Object[] arguments, String[] instructionTexts)  {
		actionName = actionText;
		shapeClass = shape2d;
		paramTypes = srcClasses;
		instructions = instructionTexts;
		
		// A null extras array is treated as empty; most calls in actionPerformed pass null.
		if (arguments == null)
			arguments = new Object[0];
		
		// Both arrays cover every constructor parameter, with the first srcClasses.length slots
		// reserved for the interactive arguments.
		constructorArgs = new Object[srcClasses.length+arguments.length];
		constructorParamTypes = new Class[srcClasses.length+arguments.length];
		
		// Only the types are set for the interactive slots; their values come later from clicks or
		// dialogs.
		for(int i = 0;i < srcClasses.length; i++){
			constructorParamTypes[i] = toPrimitive(srcClasses[i]);
		}
		
		// Extra arguments occupy the slots after the interactive ones, and their types come from
		// the values' runtime classes.
		for(int i=0;i < arguments.length;i++){
			constructorArgs[srcClasses.length+i] = arguments[i];
			constructorParamTypes[srcClasses.length+i] = toPrimitive(arguments[i].getClass());
		}
		
		
		// Only the first argument class is inspected; the array tools in actionPerformed,
		// PathNpoints and optics-path, have the array as their sole argument.
		if (srcClasses.length > 0 && srcClasses[0].isArray())
			collectedShapes = new ArrayList<Shape2D>();

		cursor = SimphyFrame.instance.glCanvas.getCursor();
		begin();
	}

	// Maps wrapper classes to their primitive types for the constructor lookup.
	private final static Class<?> toPrimitive(Class<?> cls) {
		// For example, Integer.class becomes int.class, while any other class, including Long or
		// Float, is returned unchanged, so getConstructor can match constructors declared with
		// int, double or boolean parameters.
		Class<?> primitiveClass = cls;
			if (primitiveClass == Integer.class) {
				primitiveClass = Integer.TYPE;
			} else if (primitiveClass == Double.class) {
				primitiveClass = Double.TYPE;
			} else if (primitiveClass == Boolean.class) {
				primitiveClass = Boolean.TYPE;
			}
		return primitiveClass;
	}
	
	/**
	 * Resets the construction to its first step without touching the tool configuration. It runs
	 * when a tool is configured, after each finished or rejected shape through restart, and on
	 * cancel.
	 */
	public synchronized void begin()  {
		active = true;
		step = 1;
		vertices.clear();
		pathLabel = "";
		if (collectedShapes != null)
			collectedShapes.clear();
		
		// Every slot becomes null again, so the next construction starts with no chosen arguments.
		if(constructorParamTypes != null)
			constructorArgs = new Object[constructorParamTypes.length];
		
		// Clearing both shared preview fields removes anything still drawn from the previous
		// construction.
		ShapesManager.previewShape = null;
		ShapesManager.tempShape = null;
		
		SimphyFrame.instance.statusText = "";
		SimphyFrame.instance.statusBar.setMessage(getInstruction());
		// A new colour is chosen on each reset: a random shaded one while the simulation runs,
		// otherwise the configured force colour.
		previewColor = AppSettings.isSimulating()?AppSettings.randomShadedColor():AppSettings.getForceColor(); 
	}

	/**
	 * Called on pointer motion to update the status text and previews. pressed reports a held
	 * button, and constrained limits a point to horizontal or vertical movement from the last
	 * click. Nothing is added to ShapesManager here except the automatic point of a path drag.
	 */
	public synchronized void mouseMoved(Vector2 pt, boolean pressed, boolean constrained) {
		Shape2D nearbyShape = null;
		
		// The current slot's element type decides what may be hovered; a String or primitive slot
		// has no preview, so the method returns at once.
		Class<?> type = constructorParamTypes[step-1];
		if (type.isArray())
			type = type.getComponentType();

		if (!Shape2D.class.isAssignableFrom(type))
			return;
		
		Class<? extends Shape2D> classType = type.asSubclass(Shape2D.class);
		
		// An existing shape of the wanted class near the pointer takes priority over a new point.
		nearbyShape = ShapesManager.getSnappedShape(pt,classType);
		// A snapped shape is named in the status text and replaces any preview point.
		if (nearbyShape != null){
			SimphyFrame.instance.statusText = "this "+nearbyShape.getName();
			ShapesManager.previewShape = null;
		} else if (isPointLike(classType)) {
			
			// Restrict the movement to horizontal or vertical from the last clicked point
			if(constrained && lastClickPoint != null){
				// Example: last click at (0,0) and pointer at (5,2). Since |5| > |2|, dy becomes 0
				// and the point moves to (5,0); a tie keeps the vertical component. pt is changed
				// in place, so the caller sees the constrained position.
				Vector2 dv = pt.difference(lastClickPoint);
				if(Math.abs(dv.x) > Math.abs(dv.y))
					dv.y=0;
				else
					dv.x=0;
				
				System.out.println("dv set to "+dv);
				pt.set(lastClickPoint.x+dv.x, lastClickPoint.y+dv.y);
			}
			// This dynamic point is only a preview and is not added to ShapesManager; a click
			// creates the real one through getOrCreateShape.
			nearbyShape = ShapesManager.createNewDynamicPoint(pt);
			
			//Set the temporary preview shape
			ShapesManager.previewShape = nearbyShape;		
			// The preview colour is applied only when the point has no colour of its own.
			if (ShapesManager.previewShape.drawColor == null)
				ShapesManager.previewShape.drawColor = previewColor.copy();
			
			SimphyFrame.instance.statusText = ShapesManager.getMouseLabel(nearbyShape);
		}
		else{
			SimphyFrame.instance.statusText = "";
		}

		// The temporary shape is built only on the last step, where the hovered shape completes
		// the argument list; earlier steps show just the point preview.
		if (step == paramTypes.length && Shape2D.class.isAssignableFrom(shapeClass) && (nearbyShape != null)) {

			
			// For an array slot, the preview uses the collected points plus the hovered one.
			if (paramTypes[step - 1].isArray()) {

				// A press-and-drag on a path tool with at least one point already collected
				// inserts an automatic point at the press position once the hovered point is
				// farther from it than Shape2D.SNAP_DISTANCE.
				if (pressed && (OpticalPathShape2D.class.isAssignableFrom(shapeClass) || PathNpoints2D.class.isAssignableFrom(shapeClass))) {
					if (collectedShapes.size() > 0 ){
						if (pathAnchor == null) {
							pathAnchor = pt;
							
						} else if (!Double.isNaN(pathAnchor.x) 
								&& ((Point2D) nearbyShape).pt.distance(pathAnchor) > Shape2D.SNAP_DISTANCE) {
							
							// Trace: clicks at A and B leave the label "00". Pressing near C and
							// dragging away adds a point at C, making "001", and a later click at
							// D gives "0010". The NaN marks that this drag's point exists, and the
							// return skips the preview for this move.
							Point2D autoPoint = (Point2D)ShapesManager.createNewDynamicPoint(pathAnchor);
							pathAnchor = new Vector2(Double.NaN,0);
							
							pathLabel += "1";
							collectedShapes.add(autoPoint);
							ShapesManager.addShape(autoPoint);
							return;
						}					
					}					
				}

				// ensure no duplicates
				for (int i = 0; i < constructorArgs.length - 1; ++i)
					if (constructorArgs[i].equals(nearbyShape))
						return;

				// The preview array is built separately, so hovering never changes collectedShapes
				// itself.
				int size = collectedShapes.size();
				Shape2D[] shapeList = new Shape2D[size + 1];
				for (int i = 0; i < size; i++)
					shapeList[i] = collectedShapes.get(i);

				shapeList[size] = nearbyShape;
				// This tentative value stays in the slot until a click, collectToArray or begin
				// replaces it.
				constructorArgs[step - 1] = shapeList;

			} else {

				// ensure no duplicates
				for (int i = 0; i < constructorArgs.length - 1; ++i)
					if (constructorArgs[i].equals(nearbyShape))
						return;
				// Preview example for Line2Points2D: with point A in slot 0, hovering B puts B in
				// slot 1, and createShape builds a temporary line from A to B.
				constructorArgs[step - 1] = nearbyShape;
			}

			//Prepare the temporary shape; the final shape is created again when the user clicks.
			if (OpticalPathShape2D.class.isAssignableFrom(shapeClass)) {
				// The hovered point is labelled '0', as if it had been clicked.
				ShapesManager.tempShape = new OpticalPathShape2D((Shape2D[]) constructorArgs[step - 1],new String[]{pathLabel+"0"});	
			} else if (PathNpoints2D.class.isAssignableFrom(shapeClass)) {
				ShapesManager.tempShape = new PathNpoints2D((Shape2D[]) constructorArgs[step - 1],new String[]{pathLabel+"0"});				
			} else{
				// A failed reflective construction returns null, which leaves no temporary shape.
				ShapesManager.tempShape = createShape(shapeClass, constructorParamTypes, constructorArgs,pressed);
			}
			

			// Optical devices and sources keep the colour they came with; only a missing colour is
			// filled in.
			if (ShapesManager.tempShape != null && ShapesManager.tempShape.drawColor == null)
				ShapesManager.tempShape.drawColor = previewColor.copy();
		}
	}

	/**
	 * Handles a click. A left click picks or creates the shape for the current slot, and any other
	 * button finishes an array argument or cancels. After the step advances, trailing String slots
	 * are read from dialogs, and once every slot is filled the shape is built and added.
	 */
	public void mouseClicked(Vector2 pt, boolean leftButton, boolean constrained) {
		// Each click ends any press-and-drag tracking, so the next drag can create its own
		// automatic path point.
		pathAnchor = null;
		// Keeps the 0-based array index below in range after a run of steps past the last
		// argument.
		if (step > constructorParamTypes.length) // ensure that step is fine
			step = 1;

		Class<?> type = constructorParamTypes[step-1]; 
		
		// singleValue stays true for a single-value argument, where a click fills the slot and
		// advances the step. An array argument keeps the same step and collects points until the
		// path is closed or another button is pressed.
		boolean singleValue = true;
		if (type.isArray()) {
			singleValue = false;
			type = type.getComponentType();
		}

		// A tool whose first argument is typed (String) reaches here too and goes to the dialogs.
		assert Shape2D.class.isAssignableFrom(type) || type == String.class : "Variable class1 should be a subclass of Shape2D";

		// A left click on a String slot skips the block below and goes straight to the dialogs.
		if (leftButton) {
			
			// The first click replaces the tool cursor saved in begin; end and restart put it
			// back.
			if (step == 1)
				SimphyFrame.instance.glCanvas.setCursor(null);

			Class<? extends Shape2D> classType = null;
			if (Shape2D.class.isAssignableFrom(type))
				classType = type.asSubclass(Shape2D.class);

			if (classType != null) {
				// Restrict the movement to horizontal or vertical from the last clicked point
				if(constrained && Point2D.class.isAssignableFrom(type) && lastClickPoint != null){
					Vector2 dv = pt.difference(lastClickPoint);
					if(Math.abs(dv.x) > Math.abs(dv.y))
						dv.y=0;
					else
						dv.x=0;
					pt.set(lastClickPoint.x+dv.x, lastClickPoint.y+dv.y);
				}
				
				// Recorded before snapping, so an existing shape picked here still becomes the
				// constraint origin.
				lastClickPoint = pt;
				// This call may add a new dynamic point to ShapesManager. A null result means no
				// shape of the wanted class is near and no point may be created, so the click is
				// ignored.
				Shape2D nearbyShape = getOrCreateShape(classType, pt);
				if (nearbyShape == null) {
					return;
				}				
				else if(nearbyShape instanceof Point2D){
					//lastClickPoint anchors the constrained movement
					lastClickPoint = pt;
				}

				//if the chosen shape is the first collected one, the array is finished
				if (collectedShapes != null && collectedShapes.size() != 0
						&& collectedShapes.get(0).equals(nearbyShape)) {

					// Clicking the first collected point closes the path. The points become the
					// slot's array, the step moves past it, and the first point is not added a
					// second time.
					collectToArray(type);
					
					step++;
				} else {
					// ensure that no duplicates are formed
					for (int i = 0; i < step - 1; ++i)
						if (constructorArgs[i].equals(nearbyShape))
							return;

					// Array slots keep the step and return, so the user can go on adding points;
					// addToCollected ignores a point that is already in the list.
					if (!singleValue) {
						addToCollected(nearbyShape);
						
						// Only path tools track labels; '0' marks a clicked vertex.
						if (OpticalPathShape2D.class.isAssignableFrom(shapeClass) || PathNpoints2D.class.isAssignableFrom(shapeClass))	
							pathLabel += "0";
						return;
					}
					// Example for Circle2Points2D: the first click fills slot 0 and step becomes
					// 2. The second fills slot 1 and step becomes 3, one past the two arguments,
					// which triggers construction below.
					constructorArgs[step - 1] = nearbyShape;
					step++;
				}				
			}
		} else {
			// other mouse button
			if (!singleValue) {

				// Finishing a path with nothing collected just goes back to step 1.
				if (collectedShapes.size() == 0){
					// no elements
					step = 1;
					return;
				}
				
				// Another button ends the path without closing it; the points collected so far
				// become the array argument.
				collectToArray(type);

				step++;
			} else {
				// On a single-value slot, another button cancels the whole construction and
				// discards the arguments chosen so far.
				restart();
				step = 1;
				SimphyFrame.instance.statusBar.setMessage(getInstruction());
				return;
			}
		}
		// The prompt is updated for the new step before any dialog opens, since the dialogs also
		// show getInstruction.
		SimphyFrame.instance.statusBar.setMessage(getInstruction());
		// Fills the remaining non-click slots in order: a Double slot asks for a value from 0 to
		// Double.MAX_VALUE and a String slot asks for an expression. The loop returns on reaching
		// a Shape2D slot, which waits for the next click.
		while (step < (paramTypes.length+1)) {
			Class<?> var = constructorParamTypes[step - 1];
			if (!var.isArray()) {
				if (Double.class.isAssignableFrom(var)) {
					Double val = UserInput.readDouble(getInstruction(),0,Double.MAX_VALUE);
					constructorArgs[step - 1] = val;
					step++;
				}else if (String.class.isAssignableFrom(var)) {
					String[] vars;
					// Expression dialogs for these curve classes are told their free variable: x
					// for explicit functions and t for polar and parametric curves. Other tools
					// pass no variable list.
					if(shapeClass==FunctionExplicit2D.class){
						vars = new String[]{"x"}; 
					}else if(shapeClass==PolarCurve2D.class||shapeClass==ParametricCurve2D.class){
						vars = new String[]{"t"}; 
					}else{
						vars = null;
					}
					String s = UserInput.readExpression("Enter Expression or value", getInstruction(),null,vars);
					// An empty or cancelled entry restarts the tool instead of leaving the slot
					// empty.
					if (s != null && !s.isEmpty()) {
						constructorArgs[step - 1] = s;
						step++;
					} else {
						restart();
						SimphyFrame.instance.statusBar.setMessage(getInstruction());
						return;
					}
				}else if (Shape2D.class.isAssignableFrom(var)) {
					return;
				}
			}

		}
		
		// Reached only when the last slot has just been filled by a click, a dialog or the
		// completion of a path.
		if(step == paramTypes.length+1){
			Shape2D shape = null;
			
			// Path shapes take the collected array from the last slot and the full label string,
			// without the trailing '0' used in the preview.
			if (OpticalPathShape2D.class.isAssignableFrom(shapeClass)) {
				shape = new OpticalPathShape2D((Shape2D[]) constructorArgs[constructorArgs.length-1],new String[]{pathLabel});
			} else if (PathNpoints2D.class.isAssignableFrom(shapeClass)) {
				shape = new PathNpoints2D((Shape2D[]) constructorArgs[constructorArgs.length-1],new String[]{pathLabel});
			} else{
				shape = createShape(shapeClass,constructorParamTypes,constructorArgs,false);
			}
			
			// For FreePoint2D, the dynamic point added by getOrCreateShape is already the result,
			// so the reflective instance is discarded and the step goes back to 1. A failed
			// construction also resets the step.
			if (shape == null || shapeClass == FreePoint2D.class) {
				step = 1;
				SimphyFrame.instance.statusBar.setMessage(getInstruction());
				return;
			}

			ShapesManager.previewShape = null;
			ShapesManager.tempShape = null;
			
			// A shape that reports itself undefined for the chosen arguments is not added, and the
			// tool restarts.
			if (!shape.isDefined()) {
				// not acceptable, so reset
				step = 1;
				constructorArgs = new Object[constructorArgs.length];
				SimphyFrame.instance.statusBar.setMessage(getInstruction());
				restart();
			} else {
				ShapesManager.addShape(shape);
				SimphyFrame.instance.propertyTable.setSelectedShape(shape);
				
				// Text and graphic points need their content at once, so the tool is ended, the
				// move tool selected and the matching editor opened instead of restarting.
				if(shape instanceof LatexPoint2D){
					end();
					SimphyFrame.instance.fireCommand("tool-move", true);
					LatexEditor.edit(SimphyFrame.instance,(LatexPoint2D) shape);
				}else if(shape instanceof SvgPoint2D){
					end();
					SimphyFrame.instance.fireCommand("tool-move", true);
					SvgEditor.edit(SimphyFrame.instance,(SvgPoint2D) shape);
				}else{
					// Other shapes keep the tool active with cleared arguments, ready for another
					// construction of the same kind.
					step = 1;
					constructorArgs = new Object[constructorArgs.length];
					SimphyFrame.instance.statusBar.setMessage(getInstruction());
					restart();
				}
			}
		}

	}

	/**
	 * Point-like slots may have a point created on the fly: any Point2D subclass, or Shape2D
	 * itself for a slot that accepts any shape.
	 */
	private static boolean isPointLike(Class<?> classType) {
		if (Point2D.class.isAssignableFrom(classType))
			return true;
		if (Shape2D.class == classType)
			return true;
		return false;
	}

	/**
	 * Deactivates the tool. The saved cursor is restored only if the tool was active; all progress
	 * and previews are cleared, and every tool button is unselected.
	 */
	public synchronized void end() {
		if (active)
			SimphyFrame.instance.glCanvas.setCursor(cursor);

		active = false;
		step = 1;
		if (collectedShapes != null)
			collectedShapes.clear();
		ShapesManager.previewShape = null;
		ShapesManager.tempShape = null;
		
		if(constructorParamTypes != null)
			constructorArgs = new Object[constructorParamTypes.length];
		
		SimphyFrame.instance.statusText = "";
		SimphyFrame.instance.statusBar.setMessage("");
		vertices.clear();

		// When toolButtons is null the buttons are left alone, and the reset above still takes
		// effect.
		if (SimphyFrame.instance.toolButtons == null) {
			return;
		}
		for(ControlSlider button:SimphyFrame.instance.toolButtons){
			if(button!=null) 
				button.setSelected(false);
		}	
	}

	/**
	 * Besides resetting the steps through begin(), this also puts back the cursor saved when the
	 * tool was configured.
	 */
	public synchronized void restart() {
		begin();
		SimphyFrame.instance.glCanvas.setCursor(cursor);
	}

	/**
	 * Returns null while the tool is inactive, so callers can tell a running construction from an
	 * idle one.
	 */
	public synchronized ArrayList<Vector2> getVertices() {
		if (!isActive())
			return null;
		return vertices;
	}

	/**
	 * Builds a shape from a class, signature and argument values through reflection. Array
	 * parameter types are widened for the lookup (for example, Point2D[] becomes Shape2D[]), so
	 * constructors declared with Shape2D[] or Vector2[] are found. Otherwise getConstructor needs
	 * an exact public match, and every failure returns null.
	 */
	@SuppressWarnings("unchecked")
	private Shape2D createShape(Class<? extends Shape2D> classShape, Class<?>[] paramTypes, Object[] vars,boolean pressed){
		Shape2D newShape;
		// params is a separate array, so constructorParamTypes keeps the declared array classes
		// that the step logic reads.
		Class<?>[] params = new Class<?>[paramTypes.length];
		
		for(int i=0; i < paramTypes.length;i++){
			params[i]= paramTypes[i];
			if(paramTypes[i].isArray()){
				Class<?> type = paramTypes[i].getComponentType();
				if(Shape2D.class.isAssignableFrom(type))
					params[i] = java.lang.reflect.Array.newInstance(Shape2D.class, 0).getClass();
				if(Vector2.class.isAssignableFrom(type))
					params[i] = java.lang.reflect.Array.newInstance(Vector2.class, 0).getClass();
			}
		}
		
		
		
		Constructor<? extends Shape2D> constructor;
		// A missing constructor is logged only in debug mode; callers treat null as no shape.
		try {
			constructor = classShape.getConstructor(params);
		} catch (NoSuchMethodException e1) {
			if (SimphyFrame.debugMode)
				System.out.println("couldn't create constructor for "+classShape.getName());
			
			return null;
		}
		
		// Arguments are passed in slot order. A Point2D[] value still fits a Shape2D[] parameter
		// because Java arrays are covariant.
		try {
			newShape = constructor.newInstance(vars);
		} catch (InvocationTargetException ie){
			if (SimphyFrame.debugMode){
				System.out.println(vars);
				System.out.println(vars[0]);
				System.out.println(constructor);
				System.out.println(ie);
				ie.printStackTrace();
			}
			
			return null;
		} catch (Exception e){
			if (SimphyFrame.debugMode){
				System.out.println("Couldn't instanciate new class : " + classShape.getName());
				System.out.println(e);
			}
			return null;
		}
		
		// Optical devices and sources keep their own colours; every other new shape, previews
		// included, gets a copy of the shared preview colour.
		if(newShape!=null && !(newShape instanceof OpticalDevice) && !(newShape instanceof OpticalSource))
			newShape.drawColor = previewColor.copy();
	
		return newShape;
		
	}
	
	/**
	 * Adds a shape to collected shapes list.
	 * @param shape shape to be added
	 * 
	 * If shape is {@code null} or is already present in list, the method returns.
	 */
	private void addToCollected(Shape2D shape){
		// The check is by identity, not equals, so a distinct but equal point is still added.
		if(shape == null)
			return;
		
		for(Shape2D selected:collectedShapes)
			if(selected == shape)
				return;
		
		collectedShapes.add(shape);
		
	}
	
	/**
	 * Checks if a shape of same class type already exists at same point
	 * and if so returns that shape or add new dynamic point as shape.
	 * @param type Class type for shape to create
	 * @param pt choosen point
	 * @return newly created or shape from shape manager
	 */
	private Shape2D getOrCreateShape(Class<?> type, Vector2 pt){
		// A non-Shape2D type leaves classType null; mouseClicked calls this only with a Shape2D
		// subclass.
		Class<? extends Shape2D> classType = null;
		if (Shape2D.class.isAssignableFrom(type))
			classType = type.asSubclass(Shape2D.class);
		
		Shape2D nearbyShape = ShapesManager.getSnappedShape(pt, classType);
		
		if (nearbyShape != null)
			return nearbyShape;
			
		if (!isPointLike(classType)) {
			return null;
		} else {
			nearbyShape = ShapesManager.createNewDynamicPoint(pt);
			
			// Points made for optical tools are drawn thin and without name or equation labels.
			if(OpticalDevice.class.isAssignableFrom(shapeClass)){
				nearbyShape.setLineWidth(1);
				nearbyShape.setShowName(false);
				nearbyShape.setShowEqn(false);
			}
			
			// Unlike the preview point in mouseMoved, this point becomes part of the scene even if
			// the construction is later cancelled.
			ShapesManager.addShape(nearbyShape);
			return nearbyShape;
		}
	}
	
	/**
	 * Adds collected shapes to arrays and fills it into constructor argument
	 * @param type component type of the array
	 */
	private void collectToArray(Class<?> type){
		Class<?> classType = type;

		// collect shapes into an array
		int size = collectedShapes.size();
		// The array's component type is the slot's declared one, for example Point2D for a
		// Point2D[] slot, so the value matches the constructor parameter. The list is cleared
		// afterwards so a new path starts empty.
		Object array = java.lang.reflect.Array.newInstance(classType, size);
		for (int i = 0; i < size; ++i)
			java.lang.reflect.Array.set(array, i, collectedShapes.get(i));

		// assign to argument
		constructorArgs[step-1] = array;
		
		// clear the collected list ...
		collectedShapes.clear();
	}
	
	/**
	 * Example: vector-unit declares two arguments but only one prompt, so step 2 shows "Choose "
	 * followed by the full class name of Point2D. Past the last argument, "no instruction" is
	 * shown.
	 */
	public String getInstruction()  {
		if (step > instructions.length){
			if(step < constructorParamTypes.length+1)
				return "Choose "+ constructorParamTypes[step -1].getName();
			else 
				return "no instruction";
		} else
			return instructions[step-1];
	}

	/**
	 * Each command selects a tool by calling begin with the shape class, the argument classes in
	 * click or entry order, any extra arguments and one prompt per step. When title is set, a
	 * notification is shown at the end. Commands without a title, such as ray-reflect, start
	 * silently, and an unknown command changes nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		String title = null;
		String message = null;

		if (command.equals("point-free")) {

			title = "Point";
			message = "Select position, curve or intersection point";
			// FreePoint2D has one Point2D slot; the click itself creates the point, and
			// mouseClicked then discards the reflective instance.
			this.begin("FreePoint2D", FreePoint2D.class,
					new Class[] { Point2D.class }, null,
					new String[] { "Click to choose Point" });
		} else if (command.equals("point-coord")) {
			title = "Point";
			message = "Specify dynamic x and y coordinates";
			// With only String slots, the first canvas click goes straight to two expression
			// dialogs.
			this.begin("PointsCoord2D", org.dornenor.simphy.geom.PointExpr2D.class,
					new Class[] { String.class, String.class}, null,
					new String[] { "Enter X coordinate",
							"Enter Y coordinate"});
		} else if (command.equals("point-proj")) {
			title = "Point";
			message = "Select a point and a curve to find foot of point on curve";
			this.begin("PointProjection2D", PointProjection2D.class,
					new Class[] { Curve2D.class, Point2D.class }, null,
					new String[] { "Click on Curve or Line",
							"Click to choose Point" });
			
		} else if (command.equals("point-reflection")) {
			title = "Point";
			message = "Select a point and a curve to find reflection of point on curve";
			this.begin("PointReflectionLine2D", PointReflectionLine2D.class,
					new Class[] { Line2D.class, Point2D.class },null,
					new String[] { "Click to choose Reflecting line ",
							"Click to choose Point to be reflected" });
		} else if (command.equals("point-ratio")) {
			title = "Point";
			message = "Select 2 points and specify ratio k, to divide in k:1";
			// The ratio k is a String slot, so its dialog opens right after the second point is
			// clicked.
			this.begin("PointRatio2D", PointRatio2D.class, new Class[] {
					Point2D.class, Point2D.class, String.class }, null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point",
							"Enter value k (divides points in k:1)" });
		} else if (command.equals("point-circle-center")) {
			title = "Point";
			message = "Select conic to find center";
			this.begin("PointCircleCenter2D", PointConicCenter.class,new Class[] { Conic2D.class },null,
					new String[] { "Click to choose Circle" });
		} else if (command.equals("line-2pts")) {
			title = "Line";
			message = "Select 2 points through which line passes";
			this.begin("Line2Points2D", Line2Points2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point" });
		} else if (command.equals("line-segments")) {
			title = "Segment";
			message = "Select end points of segment";
			this.begin("Segment2Points2D", Segment2Points2D.class,
					new Class[] { Point2D.class, Point2D.class },  null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point" });
		
		} else if (command.equals("line-ray")) {
			title = "Ray";
			message = "Select origin and a point of ray";
			this.begin("Ray2Points2D", Ray2Points2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose Starting Point of ray",
							"Click to choose Second Point" });
		} else if (command.equals("line-parallel")) {
			title = "Line";
			message = "Select parallel line and a point";
			this.begin("LinePointParallel2D", LinePointParallelLine2D.class,
					new Class[] { Line2D.class, Point2D.class }, null,
					new String[] { "Click to choose Line",
							"Click to choose Point" });
		} else if (command.equals("line-perpendicular")) {
			title = "Line";
			message = "Select perpendicular line and a point";
			this.begin("LinePointPerpenducular2D",
					LinePointPerpendicularLine2D.class, new Class[] {
							Line2D.class, Point2D.class },null,
					new String[] { "Click to choose Line",
							"Click to choose Point" });
		} else if (command.equals("line-angle-x-axis")) {
			
			// Here title and message are set after begin; they are read only at the end of the
			// method, so the order does not matter.
			this.begin("LinePointAngle2D", LinePointAngle2D.class,
					new Class[] { Point2D.class, String.class },null,
					new String[] { "Click to choose Point",
							"Enter expression for angle in radians" });
			title = "Line with slope";
			message = "Select point and choose angle of line with X axis";
		} else if (command.equals("line-angle-line")) {

			title = "Line at angle";
			message = "Select line and choose angle";
			this.begin("LineLineAnglePoint2D", LineLineAnglePoint2D.class,
					new Class[] { Line2D.class, Point2D.class, String.class },null,
					new String[] { "Click to choose Line",
							"Click to choose Point",
							"Enter expression for angle in radians" });
		} else if (command.equals("line-tangent")) {

			title = "Tangent Line";
			message = "Select curve and point of tangency";
			this.begin("LineTangent2D", LineTangent2D.class, new Class[] { Curve2D.class, Point2D.class },null,
					new String[] { "Click to choose curve ",
							"Click to choose Point" });
		} else if (command.equals("line-normal")) {
			title = "Normal Line";
			message = "Select curve and a point to draw normal";
			this.begin("LineNormal2D", LineNormal2D.class, new Class[] { Curve2D.class, Point2D.class },null,
					new String[] { "Click to choose curve ",
							"Click to choose Point" });
		} else if (command.equals("line-bisector")) {
			title = "Angle bisector";
			message = "Select 2 lines to create angle bisector";
			this.begin("LineAngleBisector2D", LineAngleBisectorPair2D.class, new Class[] { Line2D.class, Line2D.class },null,
					new String[] { "Click to choose first line",
							"Click to choose second Line" });
		} else if (command.equals("ray-reflect")) {
			this.begin("RayReflect2PointsCurve2D", RayReflect2PointsCurve2D.class,
					new Class[] { Point2D.class, Point2D.class,
							Curve2D.class }, null,
							new String[] {
							"Click to choose first point on incident ray",
							"Click to choose second point on Ray",
							"Click to choose curve" });
		} else if (command.equals("ray-refract")) {

			// Only two argument classes are given, so the third and fourth prompts are never
			// reached and the ray is built after the second point.
			this.begin("OpticalRay2D", OpticalRay2Points2D.class, new Class[] {
				Point2D.class, Point2D.class }, null,
				new String[] { "Click to choose first point on incident ray",
						"Click to choose second point on incident ray",
						"Click to choose Curve",
						"Enter refractive index of emrgent medium wrt incident"
						});
		} else if (command.equals("circle-2pts")) {
			title = "Circle with center and Point";
			message = "Select center point, then select point on circle";
			this.begin("Circle2Points2D", Circle2Points2D.class,
					new Class[] { Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose center",
							"Click to choose Point on circle" });
		} else if (command.equals("circle-3pts")) {
			title = "Circle through 3 points";
			message = "Select 3 points on circle";
			this.begin("Circle3Points2D", Circle3Points2D.class,
					new Class[] { Point2D.class, Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point",
							"Click to choose Third Point" });
		} else if (command.equals("arc-3pts")) {
			title = "CircumCircular Arc";
			message = "Select 3 points on arc";
			this.begin("CircleArc3Points2D", CircleArc3Points2D.class,
					new Class[] { Point2D.class, Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point",
							"Click to choose Third Point" });
		} else if (command.equals("arc-center-2pts")) {
			title = "Circular arc";
			message = "Select center and point on arc";
			this.begin("CircleArcCenter2Points2D", CircleArcCenter2Points2D.class,
					new Class[] { Point2D.class, Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose Center of Arc",
							"Click to choose Second Point",
							"Click to choose Third Point" });
		} else if (command.equals("circle-diameter")) {
			title = "Circle from diameter";
			message = "Select 2 diametric end points";
			this.begin("CircleDaimter2D", CircleDiameter2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose First Diameter Point",
							"Click to choose Second Diameter Point" });
		} else if (command.equals("parabola-2pts")) {
			title = "Parabola";
			message = "Select vertex, then focus point of parabola";
			this.begin("Parabola2Points2D", Parabola2Points2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose vertex ",
							"Click to choose Focus" });
		} else if (command.equals("parabola-line-pt")) {
			title = "Parabola";
			message = "Select focus point, then directrix line of parabola";
			this.begin("ParabolaLinePoint2D", ParabolaLinePoint2D.class, new Class[] {
					Line2D.class, Point2D.class }, null,
					new String[] { "Click to choose directrix",
							"Click to choose focus" });
		} else if (command.equals("ellipse-foci-point")) {
			title = "Ellipse";
			message = "Select two foci,then point on ellipse";
			this.begin("Ellipse2FocusPoint2D", Ellipse2FocusPoint2D.class, new Class[] {
					Point2D.class, Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose choose first focus",
							"Click to choose second focus",
							"Click to choose point on ellipse" });
		} else if (command.equals("ellipse-center-point")) {
			title = "Ellipse";
			message = "Select center,then 2 points to create vertices";
			this.begin("EllipseCenter2Points2D", EllipseCenter2Points2D.class, new Class[] {
					Point2D.class, Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose center",
							"Click to choose vertex",
							"Click to choose second axis length" });
		} else if (command.equals("hyperbola-foci-point")) {
			title = "Hyperbola";
			message = "Select two foci,then point on hyperbola";
			this.begin("Hyperbola2FocusPoint2D", Hyperbola2FocusPoint2D.class,
					new Class[] { Point2D.class, Point2D.class,
							Point2D.class }, null,
							new String[] {
							"Click to choose choose first focus",
							"Click to choose second focus",
							"Click to choose point on ellipse" });
		} else if (command.equals("hyperbola-center-point")) {
			title = "Hyperbola";
			message = "Select center,then 2 points to create vertices";
			this.begin("HyperbolaCenter2Points2D", HyperbolaCenter2Points2D.class,
					new Class[] { Point2D.class, Point2D.class,
							Point2D.class }, null,
							new String[] { "Click to choose center",
							"Click to choose vertex",
							"Click to choose second axis length" });
		} else if (command.equals("conic-5points")) {
			title = "Conic through 5 Points";
			message = "Select five points on the conic";
			// The sixth prompt is never shown, because only five points are collected.
			this.begin("Conic5Points2D", Conic5Points2D.class,
					new Class[] { Point2D.class, Point2D.class,
							Point2D.class, Point2D.class, Point2D.class }, null,
							new String[] { "Click to choose first point",
							"Click to choose second point",
							"Click to choose third point",
							"Click to choose forth point",
							"Click to choose fifth point",
							"Click to choose sixth point" });
		} else if (command.equals("conic-line-point")) {
			title = "Conic with eccentricity";
			message = "Select directrix, focus then choose eccentricity";
			this.begin("ConicLinePointE2D", ConicLinePointE2D.class,
					new Class[] { Line2D.class, Point2D.class,
							String.class }, null,
							new String[] { "Click to choose directrix",
							"Click to choose focus", "Click to enter eccentricity" });
		} else if (command.equals("conic-eqn")) {
			title = "Conic from equation";
			message = "Enter coefficients to create conic";
			// Six String slots: the first canvas click opens six expression dialogs in a row, and
			// cancelling any of them restarts the tool.
			this.begin("ConicEqn2D", ConicEqnShape2D.class,
					new Class[] { String.class, String.class, String.class, String.class, String.class,
							String.class }, null,
							new String[] { "Click to enter a (coeff of x^2)",
							"Click to enter b(coeff of xy)",
							"Click to enter c (coeff of y^2)",
							"Click to enter d(coeff of x)",
							"Click to enter e (coeff of y)",
							"Click to enter f (constant term)" });
		} else if (command.equals("circle-center-radius")) {

			title = "Circle";
			message = "Select center then enter expression for radius";
			this.begin("CircleCenterRadius2D", CircleCenterRadius2D.class, new Class[] {
					Point2D.class, String.class }, null,
					new String[] { "Click to choose center",
							"Enter expression for radius of circle" });
		} else if (command.equals("osculating-circle")) {
			title = "Oscullating circle";
			message = "Select circve and a point to create circle";
			this.begin("OsculatingCircle2D", OsculatingCircle2D.class, new Class[] {
					Curve2D.class, Point2D.class }, null,
					new String[] { "Click to choose curve",
							"Click to choose point" });
		} else if (command.equals("vector-2pts")) {

			title = "Vector";
			message = "Select two point to create vector";
			this.begin("Vector2Points2D", Vector2Points2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point" });
		} else if (command.equals("vector-parallel")) {
			title = "Vector";
			message = "Select parallel vector and a point";
			this.begin("VectorParallel2D", VectorPointParallelLine2D.class,
					new Class[] { Line2D.class, Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose parallel Line or vector",
							"Click to choose initial Point",
							"Click to choose final Point" });
		} else if (command.equals("vector-perpendicular")) {
			title = "Vector";
			message = "Select perpendicular vector and a point";
			// This command and the next use the four-argument begin, which passes no extra
			// arguments.
			this.begin("VectorPerpendicular2D", VectorPointPerpendicularLine2D.class,
					new Class[] { Line2D.class, Point2D.class},
					new String[] { "Click to choose perpendicular Line or vector",
							"Click to choose Point" });

		} else if (command.equals("vector-resultant")) {
			title = "Resultant Vector";
			message = "Select 2 vectors and a point to find their resultant";
			this.begin("VectorSum2D", VectorSum2D.class, new Class[] {
					Vector2D.class, Vector2D.class, Point2D.class },
					new String[] { "Click to choose first vector",
							"Click to choose second Point",
							"Click to choose initial Point" });
		} else if (command.equals("vector-difference")) {

			title = "Difference Vector";
			message = "Select 2 vectors and a point to find their sum";
			this.begin("VectorDifference2D", VectorDifference2D.class,
					new Class[] { Vector2D.class, Vector2D.class,
							Point2D.class }, null,
							new String[] { "Click to choose first vector",
							"Click to choose second Point",
							"Click to choose initial Point" });
		} else if (command.equals("vector-unit")) {
			title = "Unit Vector";
			message = "Select base vector and a point";
			// There is one prompt for two slots; getInstruction supplies a generic prompt for the
			// point step.
			this.begin("VectorUnit2D", VectorUnit2D.class, new Class[] {
					Line2D.class, Point2D.class }, null,
					new String[] { "Click to choose line of vector" });
		} else if (command.equals("measure-info")) {
			title = "Shape Info";
			message = "Select curve vector and a point";
			this.begin("ShapeInfo2D", ShapeInfo2D.class, new Class[] {
					Curve2D.class, Point2D.class }, null,
					new String[] { "Click to choose Curve/Line",
							"Click to choose Point" });
		} else if (command.equals("measure-angle")) {
			title = "Angle";
			message = "Select two lines to measure angle";
			this.begin("AngleMeasure", AngleMeasure2D.class, new Class[] {
					Line2D.class, Line2D.class }, null,
					new String[] { "Click to choose First Line",
							"Click to choose Second Line" });
		} else if (command.equals("measure-length")) {
			title = "Length";
			message = "Select two points to measure distance";
			this.begin("LenthMeasure", LengthMeasure2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point" });
		} else if (command.equals("measure-point")) {
			title = "Measure Point";
			message = "Select a point to add variables for its coordinates";
			this.begin("PointMeasure", PointMeasure2D.class, new Class[] { Point2D.class },null,
					new String[] { "Click to choose Point, to create variable" });
		} else if (command.equals("function-explicit")) {
			title = "Explicit function";
			message = "Enter expression as a function of x";
			this.begin("FunctionExplicit2D", FunctionExplicit2D.class, new Class[] {
					String.class }, null,
					new String[] { "Enter Expression as an explicit function of x" });
		} else if (command.equals("measure-expr")) {
			title = "Measure Expression";
			message = "Enter expression to avaluate";
			this.begin("ExpressionMeasure", ExpressionMeasure2D.class, new Class[] {
					Point2D.class, String.class }, null,
					new String[] { "Click to choose Point",
							"Enter expression to evaluate" });
		} else if (command.equals("measure-ruler")) {
			title = "Ruler";
			message = "Select two points to create ruler";
			this.begin("Ruler2Points2D", Ruler2Points2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point" });
		} else if (command.equals("measure-protractor")) {
			title = "Protractor";
			message = "Select three points to create protractor";
			this.begin("Protractor3Points2D", Protractor3Points2D.class,
					new Class[] { Point2D.class, Point2D.class,
							Point2D.class }, null,
							new String[] { "Click to choose Center",
							"Click to choose initial point of arc",
							"Click to choose final point of arc" });
		} else if (command.equals("point-locus")) {
			title = "Locus of point";
			message = "Select a point to find its locus";
			this.begin("Dynamic-locus", DynamicCurve2D.class, new Class[] {
					Point2D.class }, null,
					new String[] { "Click to choose point whole locus is to be created" });
		} else if (command.equals("parametric-curve")) {
			title = "Parametric curve";
			message = "Enter expressions as a function of paramter t";
			this.begin("Parametric-Curve", ParametricCurve2D.class, new Class[] {
					String.class, String.class }, null,
					new String[] { "Enter x Expression as a function of t(-1<=t<=1)",
							"Enter y Expression as a function of t(-1<=t<=1)" });
		} else if (command.equals("polar-curve")) {
			title = "Polar curve";
			message = "Enter r as a function of \u03b8";
			this.begin("polar-Curve", PolarCurve2D.class, new Class[] {
					String.class }, null,
					new String[] { "Enter Expression for r as a function of t (0<t<2*pi)" });
		} else if (command.equals("latex-pt")) {
			title = "Latext Expression";
			message = "Select 2 points and enter latex expression";
			this.begin("LatexPoint2D", LatexPoint2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Choose Point to set position of Text",
							"Select point to set orientation of text"});
		} else if (command.equals("image-4pts")) {
			
			// The fifth prompt has no matching slot, and no title is set, so no notification
			// appears.
			this.begin("Image4Points2D", Image4Points2D.class,
					new Class[] { Point2D.class, Point2D.class, Point2D.class, Point2D.class }, null,
					new String[] { "Choose first Corner",
							"Choose second Corner",
							"Choose third Corner",
							"Choose Fourth Corner",
							"Enter Image name" });
		} else if (command.equals("image-2pts")) {
			title = "Image";
			message = "Select 2 points to align and display image";
			this.begin("Image2Points2D", Image2Points2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Choose first Point",
							"Choose second Point"});
		} else if (command.equals("text-2pts")) {
			title = "Multiline Text";
			message = "Select 2 points to align and display multiline text<br>You can enter expression inside <<>>";
			this.begin("Text2Points2D", Text2Points2D.class, new Class[] {
					Point2D.class, Point2D.class }, null,
					new String[] { "Choose first Point",
							"Choose second Point"});
		} else if (command.equals("line-eqn")) {
			title = "Line from equation";
			message = "Enter expressions for a,b,c for line ax+by+c=0";
			this.begin("LineEqn2D", LineEqn2D.class, new Class[] {
					String.class, String.class, String.class },null,
					new String[] { "Enter 'a' for equation ax+by+c=0",
							"Enter 'b' for equation ax+by+c=0",
							"Enter 'c' for equation ax+by+c=0" });
		} else if (command.equals("vector-eqn")) {
			title = "Vector from equation";
			message = "Enter expressions for x and y coordinates of vector";
			this.begin("VectorEqn2D", VectorEqn2D.class, new Class[] {
					Point2D.class, String.class, String.class },null,
					new String[] { "Choose initial point of Vector",
							"Enter 'a' for Vector ai\u0302 + bj\u0302",
							"Enter 'b' for Vector ai\u0302 + bj\u0302"
					});
		} else if (command.equals("point-relative")) {
			title = "Relative Point";
			message = "Choose base point, then chose relative point";
			this.begin("PointRelativePoint2D", PointRelativePoint2D.class,new Class[] { Point2D.class, Point2D.class },null,
					new String[] { "Choose reference point", "Choose new Position Point" });
		} else if (command.equals("quad-curve")) {
			title = "3 Point Bazier";
			message = "Select three points to form Quadratic Bezier";
			this.begin("Bezier3points2D", Bezier3Points2D.class,
					new Class[] { Point2D.class, Point2D.class,
							Point2D.class }, null,
					new String[] { "Choose first point",
							"Choose control point",
							"Choose secondn Point" });
		} else if (command.equals("cubic-curve")) {
			title = "4 Point Bazier";
			message = "Select four points to form Cubic Bezier";
			this.begin("Bezier4points2D", Bezier4Points2D.class,
					new Class[] { Point2D.class, Point2D.class,
							Point2D.class, Point2D.class }, null,
					new String[] { "Choose first point",
							"Choose first control point",
							"Choose second control point",
							"Choose secondn Point" });
		} else if (command.equals("PathNpoints")) {
			title = "Path from points";
			message = "Click 2 points to add line, press and drag to create arc";
			// The single argument is Point2D[], which makes begin create collectedShapes. Points
			// collect until the first point is clicked again or another button is pressed.
			this.begin("PathNpoints", PathNpoints2D.class,
					new Class[] { arrayClassOf(Point2D.class) }, null,
					new String[] { "Choose Point on path, press and drag to create arc" });
		} else if (command.equals("conic-center")) {
			title = "Center of conic";
			message = "Click to select conic";
			this.begin("PointConicCenter", PointConicCenter.class, new Class[] {
					Conic2D.class }, null,
					new String[] { "Choose Conic" });
		} else if (command.equals("conic-foci")) {
			title = "Foci of conic";
			message = "Click to select conic";
			this.begin("FociConic2D", FociConic2D.class, new Class[] { Conic2D.class },null,
					new String[] { "Choose Conic" });
		} else if (command.equals("conic-intersections")) {
			title = "Conics intersections";
			message = "Select two conics to find intersection piints";
			this.begin("Intersection2Conics2D", Intersection2Conics2D.class, new Class[] {
					Conic2D.class, Conic2D.class }, null,
					new String[] { "Choose First Conic",  "Choose Second Conic" });
		} else if (command.equals("conic-pole")) {
			title = "Pole of conic";
			message = "Select conic then select polar line";
			this.begin("PoleConicLine2D", PoleConicLine2D.class, new Class[] {
					Conic2D.class, Line2D.class }, null,
					new String[] { "Choose Conic", "Choose polar line" });
		} else if (command.equals("conic-polar")) {
			title = "Polar of conic";
			message = "Select conic and then select pole point";
			this.begin("PolarConicPoint2D", PolarConicPoint2D.class, new Class[] {
					Conic2D.class, Point2D.class }, null,
					new String[] { "Choose Conic", "Choose pole Point" });
		} else if (command.equals("conic-midpointchord")) {
			title = "Mid point chord";
			message = "Select conic and then select midpoint of chord";
			this.begin("MidPointChordConicPoint2D", MidPointChordConicPoint2D.class, new Class[] {
					Conic2D.class, Point2D.class }, null,
					new String[] { "Choose Conic",  "Choose MidPoint of chord" });
		} else if (command.equals("conic-parallel-tangents")) {
			title = "Parallel Tangent";
			message = "Select conic and then a line parallel to tangent";
			this.begin("TangentsConicLine2D", TangentsConicLine2D.class, new Class[] {
					Conic2D.class, Line2D.class }, null,
					new String[] { "Choose conic", "Choose line parallel to which tangents are drawn" });
		} else if (command.equals("conic-ext-tangents")) {
			title = "Tangents from a point";
			message = "Select conic and then point to draw tangent(s)";
			this.begin("TangentsConicPoint2D", TangentsConicPoint2D.class,new Class[] {
					Conic2D.class, Point2D.class }, null,
					new String[] { "Choose conic",
							"Choose point from where tangents are to be drawn" });
		} else if (command.equals("conic-common-tangents")) {
			title = "Normals from a point";
			message = "Select conic and then a point to draw normal(s)";
			this.begin("CommonTangents2Conics2D", CommonTangents2Conics2D.class, new Class[] {
					Conic2D.class, Conic2D.class }, null,
					new String[] { "Choose first conic", "Choose second conic" });
		} else if (command.equals("conic-parallel-normals")) {
			title = "Parallel normal";
			message = "Select conic and then a line parallel to normal";
			this.begin("NormalsConicLine2D", NormalsConicLine2D.class, new Class[] { Conic2D.class, Line2D.class }, null,
					new String[] { "Choose conic", "Choose line parallel to which normals are drawn" });
		} else if (command.equals("conic-ext-normals")) {
			title = "Pole of conic";
			message = "Select conic and then a pole point";
			this.begin("NormalsConicPoint2D", NormalsConicPoint2D.class, new Class[] {
					Conic2D.class, Point2D.class }, null,
					new String[] { "Choose conic", "Choose point from where normals are to be drawn" });
		} else if (command.equals("optics-ray")) {
			title = "Optical Ray";
			message = "Select 2 points to create optical ray";
			
			this.begin("optics-ray", OpticalRay2Points2D.class, new Class[] {
					Point2D.class, Point2D.class },null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point" });
		}  else if (command.equals("optics-white-ray")) {
			title = "White Light";
			message = "Select 2 points to create white ray";
			
			this.begin("optics-white-ray", OpticalWhiteLight2D.class, new Class[] {
					Point2D.class, Point2D.class },null,
					new String[] { "Click to choose First Point",
							"Click to choose Second Point" });
		} else if (command.equals("optics-lens")) {
			title = "Ideal Lens";
			message = "Select 2 points to create an ideal lens <br>You can adjust focal lengths from properties table";
			
			this.begin("optics-lens", OpticalIdealLens2D.class,
						new Class[] { Point2D.class, Point2D.class },null,
					new String[] { "Click to choose Pole",
								   "Click to choose End Point" });
		} else if (command.equals("optics-mirror")) {
				title = "plane mirror";
				message = "Select 2 points to create a plane mirror";
			
				this.begin("optics-mirror", OpticalPlaneMirror2D.class, new Class[] {
						Point2D.class, Point2D.class },null,
						new String[] { "Click to choose Pole",
								"Click to choose end Point" });
		} else if (command.equals("optics-observer")) {
				title = "Observer";
				message = "Select 2 points to create observer <br>Observer helps to visualise location of real or virtual image";
			
				this.begin("optics-observer", OpticalObserver2D.class, new Class[] {
						Point2D.class, Point2D.class },null,
						new String[] { "Click to choose First Point",
								"Click to choose Second Point" });
		} else if (command.equals("optics-beam")) {
				title = "Parallel Beam";
				message = "Select 2 points to create parallel beam of rays";
				
				this.begin("optics-beam", OpticalBeam2D.class, new Class[] {
						Point2D.class, Point2D.class },null,
						new String[] { "Click to choose First Point",
								"Click to choose Second Point" });
		} else if (command.equals("optics-blocker")) {
				title = "Optical Blocker";
				message = "Select 2 points to create light blocker/absorber";
				
				this.begin("optics-blocker", OpticalBlocker2D.class, new Class[] {
						Point2D.class, Point2D.class },null,
						new String[] { "Click to choose First Point",
								"Click to choose Second Point"});
		} else if (command.equals("optics-src")) {
				title = "Diverging rays";
				message = "Select 3 points to create diverging rays";
				
				this.begin("optics-src", OpticalSource2D.class, new Class[] {
						Point2D.class, Point2D.class, Point2D.class },null,
						new String[] { "Click to choose First Point",
								"Click to choose Second Point",
								"Click to choose Third Point" });
		} else if (command.equals("optics-arcmirror")) {
				title = "Circular Arc";
				message = "A mirror whose shape is part of circle<br>defined by 3 selected points";
				
				this.begin("optics-arcmirror", OpticalArc2D.class,
						new Class[] { Point2D.class, Point2D.class,
								Point2D.class },null,
						new String[] { "Click to choose First Point",
								"Click to choose Second Point",
								"Click to choose Third Point" });
		} else if (command.equals("optics-curvedmirror")) {
				title = "Custom reflector";
				message = "A mirror whose shape is defined as y=f(x) where -1<=x<=1<br>Here f(x) is defined assuming chosen points as (-1,0) and (1,0)";
				
				this.begin("optics-custom", OpticalCustomReflector2D.class,
						new Class[] { Point2D.class, Point2D.class },null,
						new String[] { "Click to Choose first Point", "Click to Choose second Point" });
		} else if (command.equals("optics-idealmirror")) {
				title = "Ideal mirror";
				message = "Select 2 points to create an ideal mirror <br>You can adjust focal lengths from properties table";
				
				this.begin("optics-idealmirror", OpticalIdealMirror2D.class, new Class[] {
						Point2D.class, Point2D.class },null,
						new String[] { "Click to choose First Point",
								"Click to choose Second Point" });
		} else if (command.equals("optics-curvesurface")) {
				title = "Custom Refractor";
				message = "Select 2 points to create an custom refractor <br>refracting surface is defined by f(x)<y<g(x) <br>Here (x,y) is in the transformed coordinates assuming <br>selected points as (-1,0) and (1,0)";
				
				this.begin("optics-custom", OpticalCustomRefractor2D.class,
						new Class[] { Point2D.class, Point2D.class },null,
						new String[] { "Click to choose First Point", "Click to choose Second Point" });
		} else if (command.equals("optics-plane")) {
				title = "Refracting Plane";
				message = "Select 2 points to create half refractor plane";
				
				this.begin("optics-plane", OpticalPlane2D.class, new Class[] {
						Point2D.class, Point2D.class},null,
						new String[] { "Click to choose First Point",
								"Click to choose Second Point" });
		} else if (command.equals("optics-path")) {
				title = "Free refracting shape";
				message = "Click to create segment, drag to create an arc, <br>right click or click over starting point to finish.";
				
				// Works like PathNpoints, but the result is an OpticalPathShape2D built from the
				// collected points and labels.
				this.begin("optics-path", OpticalPathShape2D.class,
						new Class[] { arrayClassOf(Point2D.class) },null,
							new String[] { "Choose Point on path, press and drag to create arc" });
		} else if (command.equals("ShapeList")) {
			// Opens a dialog instead of starting a construction; the current tool state is left
			// unchanged and no notification follows.
			SequenceArrayDialog.show(ComponentUtilities
					.findParentWindow(SimphyFrame.instance.glCanvas));
		} 

		if (title != null) {
			Icon icon = null;
			// The notification reuses the icon of the button that fired the command, when there is
			// one.
			if (e.getSource() instanceof AbstractButton) {
				icon = ((AbstractButton) e.getSource()).getIcon();
			}

			NotificationManager.getInstance().create(SimphyFrame.instance, title,
					message, icon).setVisible(true);
		}
	}
	/**
	 * Returns the array class for a component, for example Point2D[].class for Point2D, by
	 * creating an empty array of it.
	 */
	static private final Class<?> arrayClassOf(Class<?> component) {
		return java.lang.reflect.Array.newInstance(component, 0).getClass();
	}

	/**
	 * The tool counts as active only after a begin overload has configured it; end clears the
	 * flag.
	 */
	@Override
	public synchronized boolean isActive() {
		if(active && constructorParamTypes != null)
			return true;
		return false;
	}

}
