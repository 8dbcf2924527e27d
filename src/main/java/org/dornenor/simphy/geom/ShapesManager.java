/*
 * Keeps a single static registry of geometry shapes, plus a separate list of freehand paint
 * shapes, and runs their lifecycle: naming and default styling on add, cascading removal of
 * dependents, per-frame updates, OpenGL drawing, mouse handling and point snapping. All state is
 * static and shared by every caller, including the current selection and the drag state that
 * poll() keeps across frames. update() runs in a fixed order: observers begin, shapes recompute,
 * the axes update, sources shoot rays, and defined observers end. setSimulation() resets
 * everything through initialize() and only then applies the stored settings string.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.optics.OpticalArc2D;
import org.dornenor.simphy.geom.optics.OpticalBeam2D;
import org.dornenor.simphy.geom.optics.OpticalBlocker2D;
import org.dornenor.simphy.geom.optics.OpticalDevice;
import org.dornenor.simphy.geom.optics.OpticalIdealLens2D;
import org.dornenor.simphy.geom.optics.OpticalIdealMirror2D;
import org.dornenor.simphy.geom.optics.OpticalImage;
import org.dornenor.simphy.geom.optics.OpticalImageWrapper2D;
import org.dornenor.simphy.geom.optics.OpticalObserver;
import org.dornenor.simphy.geom.optics.OpticalObserver2D;
import org.dornenor.simphy.geom.optics.OpticalPathShape2D;
import org.dornenor.simphy.geom.optics.OpticalPlane2D;
import org.dornenor.simphy.geom.optics.OpticalPlaneMirror2D;
import org.dornenor.simphy.geom.optics.OpticalRay2Points2D;
import org.dornenor.simphy.geom.optics.OpticalSettings;
import org.dornenor.simphy.geom.optics.OpticalSource;
import org.dornenor.simphy.geom.optics.OpticalSource2D;
import org.dornenor.simphy.geom.optics.OpticalWhiteLight2D;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.renderer.RenderUtilities;

public class ShapesManager {

    /**
     * Copy-on-write list, so loops over it stay valid while shapes are added or removed during the
     * same pass. List order is also stacking order: later entries are drawn above earlier ones,
     * and most hit tests scan from the end so the topmost shape wins.
     */
    protected static CopyOnWriteArrayList<Shape2D> shapes = new CopyOnWriteArrayList<Shape2D>();
    /**
     * Kept apart from the geometry registry: these shapes are drawn only by renderPaintShapes(),
     * are never updated, and are hit-tested only by removePaintShapeAtPoint().
     */
    private static CopyOnWriteArrayList<Shape2D> paint_shapes = new CopyOnWriteArrayList<Shape2D>();

    /**
     * Its category string supplies the accuracy and optical settings applied in setSettings().
     */
    protected static WorldSimulation simulation;
    /**
     * Set by initialize() and by every drag step in poll(); cleared by update() and
     * forceUpdateAll().
     */
    protected static boolean updateNeeded = false;
    // global X,Y axis
    public static final Line2D X_AXIS = new Line2D(new Vector2(1, 0));
    /**
     * The axes are not in the shapes list: they are updated, hit-tested and used as snap targets
     * separately, and only while AppSettings.showPoints is set.
     */
    public static final Line2D Y_AXIS = new Line2D(new Vector2(0, 1));

    /**
     * Drawn last in render(), above the selection; cleared by initialize(), addPaintShape() and
     * removeAllPaintShapes().
     */
    public static Shape2D tempShape = null;
    /**
     * Drawn after all paint shapes in renderPaintShapes(); cleared the same way as tempShape.
     */
    public static Shape2D previewShape = null;

    protected static ArrayList<OpticalImage> images = new ArrayList<OpticalImage>();

    /**
     * When false, snapPoint() returns the raw point unchanged, with no grid snapping either.
     */
    public static boolean snapEnabled = true;
    /** Default color with which shapes will be drawn */
    public static Color defaultStrokeColor = Color.RED;
    /** Default color with which shapes would be filled */
    public static Color defaultFillColor = Color.YELLOW;
    /** Default width with which shape's boundary would be drawn */
    public static float defaultStrokeWidth = 2;
    /** Should shape's equation be shown? default false. */
    public static boolean defaultShowEqn = false;

    public static int xAxisStyle = 2;
    public static int yAxisStyle = 2;
    public static int pointEqnStyle = 0;
    public static int lineEqnStyle = 0;
    public static int conicEqnStyle = 0;
    public static boolean enableFractionDisplay = true;

    /**
     * Gates only the status-text messages written for hovered shapes; hovering over empty space
     * clears the status text regardless.
     */
    public static boolean enableTooltip = true;

    /**
     * Resets global tolerances, optical defaults, axes and every shape list to a blank state.
     * SNAP_DISTANCE turns a pixel tolerance into model units at the current zoom: with
     * ACCURACY_PIXEL 5, PIXEL_SCALE_FACTOR 1 and scaleFactor 50 it is 5*1/50 = 0.1.
     */
    public static void initialize() {
        // set global values
        shapes.clear();

        // These defaults can be replaced straight afterwards by setSettings(), as setSimulation()
        // does.
        Shape2D.ACCURACY = 1e-6;
        Shape2D.SNAP_DISTANCE = Shape2D.ACCURACY_PIXEL
                * RenderUtilities.PIXEL_SCALE_FACTOR
                / RenderUtilities.scaleFactor;

        OpticalSettings.ImageColor = Color.ORANGE;
        OpticalSettings.virtualRaysColor = Color.YELLOW;
        OpticalSettings.MAX_RAY_INTERACTIONS = 10;

        // The axes are hidden but keep their names, so they can still be hit and named as snap
        // targets.
        X_AXIS.name = "X-axis";
        Y_AXIS.name = "Y-axis";
        X_AXIS.setVisible(false);
        Y_AXIS.setVisible(false);

        Shape2D.TMP_LINE.visible = false;
        Shape2D.TMP_RAY.visible = false;

        updateNeeded = true;
        // Clearing the global functions frees their names for isValidFunctionName() and
        // createShapeName().
        GuiManager.globalFunctions.clear();
        shapes.clear();
        // The selection and the in-progress shapes are dropped so nothing keeps pointing at a
        // cleared shape.
        selectedShape = null;
        paint_shapes.clear();
        previewShape = null;
        tempShape = null;
    }

    /**
     * Same as initialize(), so it also resets accuracy and optical settings, not only the shape
     * lists.
     */
    public static void clearAll() {
        initialize();
    }
    
    /**
     * Leaves the geometry registry untouched; only paint shapes and the preview or temp shape go.
     */
    public static void removeAllPaintShapes() {
        paint_shapes.clear();
        previewShape = null;
        tempShape = null;
    }
    
    /**
     * Takes the first paint shape in insertion order that snaps to pt. When nothing snaps, rShape
     * stays null and the result is whatever remove(null) reports.
     */
    public static boolean removePaintShapeAtPoint(Vector2 pt) {
        Shape2D rShape = null;
        for(Shape2D s: paint_shapes) {
            if(s.isSnapped(pt)) { rShape = s; break; }
        }
        return paint_shapes.remove(rShape);
    }
    
    /**
     * The preview and temp shapes are cleared so the drawing in progress is not drawn next to the
     * committed shape.
     */
    public static void addPaintShape(Shape2D shape) {
        paint_shapes.add(shape);
        previewShape = null;
        tempShape = null;
    }
    
    /**
     * Removes the most recently added paint shape; does nothing when the list is empty.
     */
    public static void removePaintShape() {
        if (!paint_shapes.isEmpty()) {
            paint_shapes.remove(paint_shapes.size() - 1);
        }
    }
    
    /**
     * initialize() must come first: running setSettings() before it would have its values
     * overwritten by the defaults.
     */
    public static void setSimulation(WorldSimulation simulation) {
        ShapesManager.simulation = simulation;
        
        initialize();
        setSettings(simulation.category);
    }

    /**
     * Only the geometry registry counts; paint shapes do not make this true.
     */
    public static boolean isActive() {
        if (shapes.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live list itself, so any change a caller makes alters the registry.
     */
    public static Collection<Shape2D> getAllShapes() {
        return shapes;
    }

    /**
     * A linear scan that returns the first shape with that name, or null when the name is null or
     * no shape has it.
     */
    public static Shape2D getShape(String name) {
        if (name == null) {
            return null;
        }
        for (Shape2D s : shapes) {
            if (name.equals(s.getName())) {
                return s;
            }
        }
        return null;
    }

    public static boolean containsShape(Shape2D shape) {
        return shapes.contains(shape);
    }

    /**
     * History is recorded before the list changes. The name is chosen after the shape is in the
     * list, and onAddShapeToSimulation() runs before styling, so the shape's hook sees the name
     * but not the defaults applied below.
     */
    public static void addShape(Shape2D shape) {
        if (shape == null) {
            return;
        }
        SimphyFrame.instance.recordHistory();

        // add new shape
        shapes.add(shape);

        shape.setName(ShapesManager.createShapeName(shape));
        shape.onAddShapeToSimulation();

        // Optical devices and sources keep their own colours, width and equation flag; every other
        // shape gets the defaults below.
        if (shape instanceof OpticalDevice || shape instanceof OpticalSource) {

        } else {

            shape.drawColor = defaultStrokeColor.copy();

            // A point keeps any fill it already has; otherwise a free-to-move point gets the
            // default fill and any other point gets the overlay colour, so draggable points look
            // different from dependent ones.
            if (shape instanceof Point2D) {
                if (shape.fillColor == null) {
                    shape.fillColor = shape.isFreeToMove() ? defaultFillColor : AppSettings.getOverlayColor();
                }
            } else if (shape instanceof Path2D) {
                shape.fillColor = defaultFillColor.copy();
            }

            shape.setLineWidth(defaultStrokeWidth);
            // Labels, rulers and protractors always show their equation, whatever defaultShowEqn
            // says.
            shape.setShowEqn(defaultShowEqn || shape instanceof Label2D
                    || shape instanceof Ruler2Points2D
                    || shape instanceof Protractor3Points2D);
        }

        // The side panel is refreshed on the Swing event thread, where Swing components are
        // updated; the refresh runs after this method returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SimphyFrame.instance.sidePanel.refresh();
            }
        });

        // The new shape becomes the property table's selection right away, not through
        // invokeLater.
        SimphyFrame.instance.propertyTable.setSelectedShape(shape);
    }

    /**
     * A bulk load: no history entry, no naming, no default styling and no panel refresh. update()
     * runs before the onAddShapeToSimulation() callbacks, so they see recomputed geometry.
     */
    public static void addAllShapes(Collection<Shape2D> shapeList) {
        shapes.addAll(shapeList);
        update();
        for (Shape2D shape : shapeList) {
            shape.onAddShapeToSimulation();
        }
    }

    /**
     * Get all dependent shapes of the parent shape.
     *
     * @param parent parent shape
     * @param al list to which the dependent shapes are added
     */
    public static void getDependentShapes(Shape2D parent,
            ArrayList<Shape2D> al) {
        // Depth-first: each shape that lists parent among its parents is added, then its own
        // dependents. A shape reached by two paths is added twice. If C has parents A and B and B
        // has parent A, the list for A ends up with B, C, C; removeShape() tolerates this because
        // remove() returns false the second time.
        for (Shape2D s : shapes) {
            if (s.parents != null) {
                for (Shape2D shape : s.parents) {
                    if (shape == parent) {
                        al.add(s);
                        getDependentShapes(s, al);
                    }
                }
            }
        }

        // For a group, the dependents of each child are collected too, but the children themselves
        // are not added. getChild() returning null marks the end of the children.
        if (parent instanceof ParentShapeArray2D) {
            ParentShapeArray2D group = (ParentShapeArray2D) parent;
            for (int i = 0;; i++) {
                Shape2D s = group.getChild(i);
                if (s == null) {
                    break;
                }
                getDependentShapes(s, al);
            }
        }

    }

    /**
     * Removes the shape together with everything that depends on it, directly or indirectly, and
     * disposes each one that is actually removed from the list.
     */
    public static void removeShape(Shape2D shape) {
        if (shape == null) {
            return;
        }

        SimphyFrame.instance.recordHistory();

        ArrayList<Shape2D> dependentsAndMe = new ArrayList<Shape2D>();
        dependentsAndMe.add(shape);
        getDependentShapes(shape, dependentsAndMe);
        // An Image3Points2D dependent is treated differently: the first of its first three parent
        // slots that holds the removed root shape is set to null, the image is updated, and it is
        // removed only if that leaves it undefined. Every other dependent is removed outright.
        for (Shape2D s : dependentsAndMe) {
            if (s != shape && s instanceof Image3Points2D) {
                if (s.parents[0] == shape) {
                    s.parents[0] = null;
                } else if (s.parents[1] == shape) {
                    s.parents[1] = null;
                } else if (s.parents[2] == shape) {
                    s.parents[2] = null;
                }
                s.update();
                if (!s.isDefined) {
                    if (shapes.remove(s)) {
                        s.dispose();
                    }
                }
            } else {
                if (shapes.remove(s)) {
                    s.dispose();
                }
                // A removed dependent that was selected is deselected here; the root shape is
                // checked after the loop.
                if (selectedShape == s) {
                    selectedShape = null;
                }
            }
        }
        dependentsAndMe.clear();

        if (selectedShape == shape) {
            selectedShape = null;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SimphyFrame.instance.sidePanel.refresh();
            }
        });

    }

    /**
     * Only recomputes the shapes and axes: it does not recompute SNAP_DISTANCE, notify observers
     * or shoot rays the way update() does.
     */
    public static void forceUpdateAll() {
        for (Shape2D s : shapes) {
            s.update();
        }
        updateNeeded = false;

        X_AXIS.update();
        Y_AXIS.update();
    }

    /**
     * SNAP_DISTANCE is recomputed on every call, so a zoom change alters the snap tolerance from
     * the next frame on.
     */
    public static void update() {
        Shape2D.SNAP_DISTANCE = Shape2D.ACCURACY_PIXEL
                * RenderUtilities.PIXEL_SCALE_FACTOR
                / RenderUtilities.scaleFactor;

        // Observers begin before anything else so they start clean before this frame's rays
        // arrive.
        for (Shape2D shape : shapes) {
            if (shape instanceof OpticalObserver) {
                ((OpticalObserver) shape).beginObserve();
            }
        }

        // All geometry is recomputed before any source shoots, so rays meet the current positions
        // of mirrors, lenses and blockers.
        for (Shape2D shape : shapes) {
            shape.update();
        }

        updateNeeded = false;

        X_AXIS.update();
        Y_AXIS.update();

        for (Shape2D shape : shapes) {
            if (shape instanceof OpticalSource) {
                ((OpticalSource) shape).shootRays();
            }
        }

        // Only defined observers are asked to end observing.
        for (Shape2D shape : shapes) {
            if (shape instanceof OpticalObserver) {
                if (shape.isDefined) {
                    ((OpticalObserver) shape).endObserve();
                }
            }
        }

    }

    /**
     * Changed only through setSelectedShape(), poll() and removal. The shape's selected flag is
     * kept in step with this field.
     */
    private static Shape2D selectedShape = null;
    /**
     * The pointer position at the last drag step; null means no drag is in progress.
     */
    private static Vector2 prevDragPt = null;

    public static Shape2D getSelectedShape() {
        return selectedShape;
    }

    /**
     * Drag state resets only when the selection actually changes, so selecting the same shape
     * again keeps an ongoing drag.
     */
    public static void setSelectedShape(Shape2D shape) {
        if (selectedShape != shape) {
            prevDragPt = null;
            mousepressed = false;
        }
        if (selectedShape != null) {
            selectedShape.selected = false;
        }
        selectedShape = shape;
        if (selectedShape != null) {
            selectedShape.selected = true;
        }
    }
    /**
     * A copy of the press position that serves as the anchor for Shift-constrained drags. It must
     * be a copy because prevDragPt can be the same object as the press point and is changed in
     * place with set().
     */
    static Vector2 prevMousePressedPoint = null;
    static boolean mousepressed = false;

    /**
     * Mouse state machine, called once per input poll with the pointer in model coordinates. A
     * click selects the topmost shape; the first frame of a hold picks a shape and presses it;
     * later held frames drag it; a release ends the drag; plain motion updates the cursor and
     * status text. Returns true when a selected shape took the event.
     */
    public static boolean poll(GestureListener mouse, KeyboardHandler keys, Vector2 pt) {
        boolean isProcessed = false;
        if (mouse.anyClicked()) {
            if (selectedShape != null) {
                selectedShape.selected = false;
            }
            selectedShape = ShapesManager.getShapeAtPoint(pt, false, false);
            if (selectedShape != null) {
                selectedShape.selected = true;
            }
            prevDragPt = null;
            mousepressed = false;

            if (selectedShape != null) {
                isProcessed = true;
            }
        } else if (mouse.anyHeld()) {
            // First frame of a hold: no drag point yet and no press recorded.
            if (prevDragPt == null && !mousepressed) {
                if (selectedShape != null) {
                    selectedShape.selected = false;
                }

                selectedShape = ShapesManager.getShapeAtPoint(pt, false, false);
                if (selectedShape != null) {
                    selectedShape.mousePressed(pt);
                    selectedShape.selected = true;
                    mousepressed = true;
                    prevDragPt = pt;
                    prevMousePressedPoint = pt.copy();
                    isProcessed = true;
                } else {
                    mousepressed = false;
                    prevDragPt = null;
                }
            } else if (selectedShape != null) {
                // A drag step is applied only while the pointer moves and the shape is free to
                // move; fixed shapes stay selected but do not move.
                if (mouse.isMoving()) {
                    if (selectedShape.isFreeToMove()) {
                        SimphyFrame.instance.glCanvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        if (prevDragPt != null) {
                            // move point
                            Vector2 revertDiff = pt.difference(prevDragPt);
                            // With Shift held, the total offset from the press point decides the
                            // axis: pressed at (0,0) and now at (3,1), x=3 > y=1, so the vertical
                            // part of this step is dropped and the shape moves only horizontally.
                            if (keys.isKeyDown(KeyEvent.VK_SHIFT) && prevMousePressedPoint != null) {
                                System.out.println(prevMousePressedPoint);
                                double x = Math.abs(pt.x - prevMousePressedPoint.x);
                                double y = Math.abs(pt.y - prevMousePressedPoint.y);
                                if (x <= y) {
                                    revertDiff.x = 0;
                                } else {
                                    revertDiff.y = 0;
                                }
                                // The previous drag point takes the full pointer position, so the
                                // dropped component never builds up into a later step and the
                                // shape stays on the dominant axis.
                                prevDragPt.set(pt);
                            } else {
                                prevDragPt = pt;
                            }
                            selectedShape.mouseDragged(revertDiff, pt, true);
                            updateNeeded = true;
                        }
                    }
                }
                // While a shape is selected during a hold, the event counts as handled even if
                // nothing moved.
                isProcessed = (selectedShape != null);
            }
        } else if (mouse.anyReleased()) {
            mousepressed = false;
            prevDragPt = null;
            prevMousePressedPoint = null;
            if (selectedShape != null) {
                selectedShape.mouseReleased(pt);
            }
        } else if (mouse.isMoving() && !mousepressed && prevDragPt == null) {
            // hovering mouse (no button pressed)
            Shape2D shapeAtMouse = ShapesManager.getShapeAtPoint(pt, true, true);
            if (shapeAtMouse == null) {
                SimphyFrame.instance.statusText = "";
                if (SimphyFrame.instance.glCanvas.getCursor() != Cursor.getDefaultCursor()) {
                    SimphyFrame.instance.glCanvas.setCursor(Cursor.getDefaultCursor());
                }
            } else if (shapeAtMouse.isFreeToMove()) {
                SimphyFrame.instance.glCanvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                String str = null;
                // A free-to-move shape with no parents is described by its type and name, so a
                // free point named A gives "move this point (A)"; shapes with parents use their
                // own info text.
                if (shapeAtMouse.parents == null) {
                    str = getShapeString(shapeAtMouse);
                } else {
                    str = shapeAtMouse.getShapeInfo();
                }
                if (enableTooltip) {
                    SimphyFrame.instance.statusText = "move this " + str;
                }
            } else {
                SimphyFrame.instance.glCanvas.setCursor(Cursor.getDefaultCursor());

                String info = shapeAtMouse.getShapeInfo();

                if (enableTooltip) {
                    SimphyFrame.instance.statusText = info;
                }
            }
        }
        return isProcessed;
    }

    /**
     * Each shape's line stipple and width apply only while that shape renders; both are reset
     * afterwards so the next shape starts solid at the default width. GL state is touched only
     * when a value differs from the default.
     */
    protected static void renderShape(GL2 gl, Shape2D shape) {
        if (shape.drawPattern != Shape2D.DrawMode.SOLID) {
            gl.glEnable(GL2.GL_LINE_STIPPLE);
            gl.glLineStipple(1, shape.drawPattern.pattern);
        }

        if (shape.strokeWidth != Shape2D.DEFAULT_STROKE_WIDTH) {
            RenderUtilities.setLineWidth(gl, (float) shape.strokeWidth);
        }

        shape.render(gl);
        if (shape.drawPattern != Shape2D.DrawMode.SOLID) {
            gl.glDisable(GL2.GL_LINE_STIPPLE);
        }

        if (shape.strokeWidth != Shape2D.DEFAULT_STROKE_WIDTH) {
            RenderUtilities.setLineWidth(gl, (float) Shape2D.DEFAULT_STROKE_WIDTH);
        }

    }

    /**
     * Curves and other shapes are drawn first and points and vectors after them, so points stay on
     * top. Points and vectors are drawn directly, without renderShape()'s stipple and width
     * handling.
     */
    public static void render(GL2 gl) {
        if (shapes.size() > 0) {

            RenderUtilities.setLineWidth(gl, (float) Shape2D.DEFAULT_STROKE_WIDTH);
            // render curves
            for (Shape2D shape : shapes) {
                if (!(shape instanceof Point2D) && !(shape instanceof Vector2D)) {
                    if (shape.isVisible()) {
                        renderShape(gl, shape);
                    }
                }
            }
            // render points
            for (Shape2D shape : shapes) {
                if ((shape instanceof Point2D) || (shape instanceof Vector2D)) {
                    if (shape.isVisible()) {
                        shape.render(gl);
                    }
                }
            }
        }

        // The selection is drawn twice: first as a halo in selectedColor with a wider stroke, then
        // again in its own colours on top. With stroke width 2, a curve's halo is 2*2+1 = 5 wide
        // with no fill, so only the outline shows; a point's is 2*1.1+1 = 3.2 and filled.
        if (selectedShape != null && selectedShape.isVisible()) {
            double dwidth = selectedShape.strokeWidth;
            Color dborder = selectedShape.drawColor;
            Color dfill = selectedShape.fillColor;
            selectedShape.setDrawColor(Shape2D.selectedColor);

            if (selectedShape instanceof Point2D) {
                selectedShape.strokeWidth = dwidth * 1.1 + 1;
                selectedShape.fillColor = Shape2D.selectedColor;
            } else {
                selectedShape.strokeWidth = dwidth * 2 + 1;
                selectedShape.fillColor = null;
            }

            renderShape(gl, selectedShape);

            // The original colours and width are restored before the second draw, so the shape
            // keeps no trace of the halo styling.
            selectedShape.setDrawColor(dborder);
            selectedShape.strokeWidth = dwidth;
            selectedShape.fillColor = dfill;

            renderShape(gl, selectedShape);
        }
        // The temp shape is drawn last, above the selection.
        if (tempShape != null) {
            renderShape(gl, tempShape);
        }
    }

    /**
     * Drawn without stipple or width handling, in insertion order, followed by the preview shape.
     */
    public static void renderPaintShapes(GL2 gl) {
        for (Shape2D shape : paint_shapes) {
            shape.render(gl);
        }
        if (previewShape != null) {
            previewShape.render(gl);
        }
    }

    /**
     * Snap the point to nearby points and curves
     *
     * @param freePt input point
     * @param snapToPoints whether to snap to points and the origin
     * @param snapToCurves whether to snap to curves and axes
     * @return output snapped point
     */
    public static Vector2 snapPoint(FreePoint2D freePt, boolean snapToPoints, boolean snapToCurves) {
        // The point's own vector object is returned, not a copy.
        if (!snapEnabled) {
            return freePt.pt;
        }

        Vector2 pt = freePt.pt;
        if (snapToPoints) {
            // snap to shapes
            for (int si = shapes.size() - 1; si >= 0; si--) {
                Shape2D shape = shapes.get(si);
                if (shape != freePt && (shape instanceof Point2D)) {
                    if (shape.isDefined && shape.touchable && shape.visible && shape.isSnapped(pt)) {
                        if (!freePt.isAncestorOf(shape)) {
                            return ((Point2D) shape).pt;
                        }
                    }
                }
            }
            // snap to origin
            if (pt.distance(0, 0) < Shape2D.SNAP_DISTANCE) {
                return new Vector2();
            }
        }

        // Curve snapping tests groups through their children first, skips shapes that have freePt
        // as a parent, and keeps the topmost match.
        if (snapToCurves) {
            Curve2D snappedCurve = null;
            // snap to shapes
            for (int si = shapes.size() - 1; si >= 0; si--) {
                Shape2D shape = shapes.get(si);
                if (shape.isDefined && shape.touchable && shape.visible && !shape.hasParent(freePt)) {
                    if (shape instanceof ParentShapeArray2D) {
                        Shape2D snappedChild = ((ParentShapeArray2D) shape).getSnappedShape(pt, Curve2D.class);
                        if (snappedChild != null) {
                            snappedCurve = (Curve2D) snappedChild;
                            break;
                        }
                    }

                    if (shape instanceof Curve2D) {
                        // curve/line
                        Curve2D curve = (Curve2D) shape;
                        if (curve.isSnapped(pt)) // if distance between mouse location and point on curve is below SNAP accuracy
                        {
                            snappedCurve = curve;
                            break;
                        }
                    }
                }
            }

            // add x or y axis
            if (snappedCurve == null && AppSettings.showPoints && Math.abs(pt.y) < Shape2D.SNAP_DISTANCE) {
                snappedCurve = X_AXIS;
            }
            if (snappedCurve == null && AppSettings.showPoints && Math.abs(pt.x) < Shape2D.SNAP_DISTANCE) {
                snappedCurve = Y_AXIS;
            }

            if (snappedCurve != null) {
                if (!freePt.isAncestorOf(snappedCurve)) {
                    // The curve parameter is taken at the grid-snapped position, so the result
                    // lies on the curve near the grid. The temporary PointOnCurve2D is used only
                    // for its coordinates; if it is undefined, grid snapping below applies
                    // instead.
                    Point2D pointOnCurve = new PointOnCurve2D(snappedCurve, snappedCurve.t(SimphyFrame.instance.snapToGrid(pt)));
                    if (pointOnCurve.isDefined) {
                        return pointOnCurve.pt;
                    }
                }
            }
        }

        // snap to grid
        return SimphyFrame.instance.snapToGrid(freePt.pt);
    }

    /**
     * Picks the point a click should create, in priority order: an existing nearby point, the
     * intersection of two nearby curves, a critical point of an explicit function, a point on a
     * curve, a point on a physics body, and finally a free grid-snapped point. Returning an
     * existing point means no new shape is needed.
     */
    public static Shape2D createNewDynamicPoint(Vector2 mousePoint) {
        ArrayList<Shape2D> closeShapes = getCloseShapes(mousePoint, Point2D.class);
        if (closeShapes.size() > 0) {
            double mindist = Double.MAX_VALUE;
            int minindex = 0;
            int i = 0;
            // The closest candidate wins: with distances 0.05 and 0.02, the second point is
            // returned.
            for (Shape2D s : closeShapes) {
                double dist = s.distance(mousePoint);
                if (dist < mindist) {
                    minindex = i;
                    mindist = dist;
                }
                i++;
            }
            return closeShapes.get(minindex);
        } else {
            // getCloseShapes() scans from the top, so the two topmost curves near mousePoint are
            // the ones intersected.
            closeShapes = getCloseShapes(mousePoint, Curve2D.class);
            // The axes are appended after the scan, so with one ordinary curve and the X axis
            // nearby, the intersection is taken between that curve and the X axis.
            if (closeShapes.size() > 1) {
                Curve2D c1 = (Curve2D) closeShapes.get(0);
                Curve2D c2 = (Curve2D) closeShapes.get(1);
                PointIntersection2Curves2D intersection = new PointIntersection2Curves2D(c1, c2, mousePoint);
                if (intersection.isDefined) {
                    return intersection;
                }
            }
        }

        // For an explicit function, a critical point near mousePoint.x is preferred over a plain
        // point on the curve.
        Curve2D curve = (Curve2D) getSnappedShape(mousePoint, Curve2D.class);
        if (curve != null) {
            if (curve instanceof FunctionExplicit2D) {
                CriticalPointFunction2D criticalPoint = new CriticalPointFunction2D((FunctionExplicit2D) curve, mousePoint.x);
                if (criticalPoint.isDefined) {
                    return criticalPoint;
                }
            }
            return new PointOnCurve2D(curve, curve.t(SimphyFrame.instance.snapToGrid(mousePoint)));
        } else {
            // Within SNAP_DISTANCE of the body's world centre the point goes exactly on the
            // centre, otherwise on the grid. Either way it is stored in body-local coordinates
            // through getLocalPoint().
            SimphyBody body = SimphyFrame.instance.findTouchableBodyAt((World) null, mousePoint);
            if (mousePoint != null && body != null) // body found
            {
                double dist = mousePoint.distance(body.getWorldCenter());
                Vector2 bodyPoint = null;
                if (dist < Shape2D.SNAP_DISTANCE) {
                    bodyPoint = body.getWorldCenter();
                } else {
                    bodyPoint = SimphyFrame.instance.snapToGrid(mousePoint);
                }
                return new PointOnBody2D(body, body.getLocalPoint(bodyPoint));
            }
        }

        // if not on body, then use a free point !
        return new FreePoint2D(SimphyFrame.instance.snapToGrid(mousePoint));
    }

    /**
     * Scans from the first-added shape onward and returns the first defined, visible, touchable
     * match of sClass. A group is never returned itself: only a matching child is, and otherwise
     * the scan moves on.
     */
    public static Shape2D getSnappedShape(Vector2 pt, Class<?> sClass) {
        for (Shape2D shape : shapes) {
            if (shape.isDefined && shape.visible && shape.touchable) {

                if (shape instanceof ParentShapeArray2D) {
                    Shape2D snappedChild = ((ParentShapeArray2D) shape).getSnappedShape(pt, sClass);
                    if (snappedChild != null) {
                        return snappedChild;
                    }
                    continue;
                }

                if (sClass.isInstance(shape)) {
                    if (shape.isSnapped(pt)) {
                        return shape;
                    }
                }
            }
        }

        // The axes are tried last, only while showPoints is set, and only through their own
        // isSnapped() test.
        if (AppSettings.showPoints && sClass.isInstance(X_AXIS) && X_AXIS.isSnapped(pt)) {
            return X_AXIS;
        }
        if (AppSettings.showPoints && sClass.isInstance(Y_AXIS) && Y_AXIS.isSnapped(pt)) {
            return Y_AXIS;
        }

        return null;
    }

    /**
     * Collects every matching shape near pt, topmost first, with matching group children added in
     * whatever order the group supplies them. The axes are added after the scan, using plain
     * coordinate distance rather than isSnapped().
     */
    public static ArrayList<Shape2D> getCloseShapes(Vector2 pt, Class<? extends Shape2D> sClass) {
        ArrayList<Shape2D> closeShapes = new ArrayList<Shape2D>();
        // snap to shapes
        for (int si = shapes.size() - 1; si >= 0; si--) {
            Shape2D shape = shapes.get(si);
            if (shape.isDefined && shape.touchable && shape.visible) {

                if (shape instanceof ParentShapeArray2D) {
                    ((ParentShapeArray2D) shape).getCloseShapes(pt, sClass, closeShapes);
                    continue;
                }

                if (sClass.isInstance(shape)) {
                    double dist = shape.distance(pt);
                    // if distance between mouse location and point on curve is below SNAP accuracy
                    if (shape.isSnapped(pt)) {
                        closeShapes.add(shape);
                    }
                }
            }
        }

        // add x or y axis
        if (AppSettings.showPoints && sClass.isInstance(X_AXIS) && Math.abs(pt.y) < Shape2D.SNAP_DISTANCE) {
            closeShapes.add(X_AXIS);
        }
        if (AppSettings.showPoints && sClass.isInstance(Y_AXIS) && Math.abs(pt.x) < Shape2D.SNAP_DISTANCE) {
            closeShapes.add(Y_AXIS);
        }

        return closeShapes;
    }

    /**
     * Hit-test priority: the selected point if it is under pt, so overlapping points keep the one
     * being worked on; then points from the top down; then the axes, if asked for and shown; then
     * other shapes from the top down. Because the axes come before curves, an axis beats a curve
     * lying on it. Their hidden flag is not checked.
     */
    public static Shape2D getShapeAtPoint(Vector2 pt, boolean withAxis, boolean getChildren) {

        if (selectedShape != null && (selectedShape instanceof Point2D) && selectedShape.isSnapped(pt)) {
            return selectedShape;
        }

        for (int index = shapes.size() - 1; index >= 0; index--) {
            Shape2D shape = shapes.get(index);
            if (shape.isDefined && shape.visible && shape.touchable && (shape instanceof Point2D)) {
                if (shape.isSnapped(pt)) {
                    return shape;
                }
            }
        }

        if (withAxis && AppSettings.showPoints) {
            if (X_AXIS.isSnapped(pt)) {
                return X_AXIS;
            }
            if (Y_AXIS.isSnapped(pt)) {
                return Y_AXIS;
            }
        }

        for (int index = shapes.size() - 1; index >= 0; index--) {
            Shape2D shape = shapes.get(index);
            if (shape.isDefined && shape.visible && shape.touchable && !(shape instanceof Point2D)) {
                if (shape.isSnapped(pt)) {
                    // A hit group is returned as a whole unless getChildren is set and one of its
                    // children is under pt.
                    if (getChildren && (shape instanceof ParentShapeArray2D)) {
                        Shape2D snappedChild = ((ParentShapeArray2D) shape).getSnappedShape(pt, Shape2D.class);
                        if (snappedChild != null) {
                            shape = snappedChild;
                        }
                    }
                    return shape;
                }
            }
        }
        return null;
    }

    /**
     * A name counts as taken only by shapes of class c, so shapes of other classes may share it.
     * The check uses the name field directly.
     */
    public static boolean isValidShapeName(String name, Class<? extends Shape2D> c) {
        for (Shape2D shape : shapes) {
            if (c.isInstance(shape)) {
                if (name.equals(shape.name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A name is rejected if it is a global variable or already names an explicit function.
     */
    public static boolean isValidFunctionName(String name) {
        for (Shape2D shape : shapes) {
            if (GuiManager.globalVariables.containsKey(name)
                    || ((shape instanceof FunctionExplicit2D) && shape.name.equals(name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create a unique name for a shape which you want to add to the simulation.
     * The name is based on the type of shape.
     *
     * @param shape shape to be named
     * @return unique name for the shape
     */
    public static String createShapeName(Shape2D shape) {
        String candidateName = null;
        String shapeStr = "S";
        int count = 0;
        // Points are named A to Z, then A_1 to Z_1, then A_2 and so on: with A and B taken the
        // result is C, and with all 26 letters taken it is A_1. The loop repeats only when the
        // inner loop ran through all 26 letters without returning.
        if (shape instanceof Point2D) {
            candidateName = "A";
            int i = 0;
            do {
                for (i = 0; i < 26; i++) {
                    candidateName = String.valueOf((char) ('A' + i)) + (count == 0 ? "" : ("_" + count));
                    if (isValidShapeName(candidateName, Point2D.class)) {
                        return candidateName;
                    }
                }
                count++;
            } while (i == 26);
        } else if (shape instanceof AngleMeasure2D) {
            candidateName = "_a";
            int i = 0;
            do {
                for (i = 0; i < 26; i++) {
                    candidateName = "_" + String.valueOf((char) ('a' + i)) + (count == 0 ? "" : count);
                    if (isValidShapeName(candidateName, AngleMeasure2D.class)) {
                        return candidateName;
                    }
                }
                count++;
            } while (i == 26);
        } else if (shape instanceof LengthMeasure2D) {
            // Length measures take their name from the global variable namer with prefix "L".
            return GuiManager.createNewVariableName("L");
        } else if (shape instanceof FunctionExplicit2D) {
            // Functions cycle through f, g and h, then f1, g1, h1 and so on.
            candidateName = "f";
            int i = 0;
            do {
                for (i = 0; i < 3; i++) {
                    candidateName = String.valueOf((char) ('f' + i)) + (count == 0 ? "" : count);
                    if (isValidFunctionName(candidateName)) {
                        return candidateName;
                    }
                }
                count++;
            } while (i == 3);
        } else if (shape instanceof OpticalIdealLens2D) {
            return "lens";
        } else if (shape instanceof OpticalIdealMirror2D) {
            return "mirror";
        } else if (shape instanceof OpticalPlaneMirror2D) {
            return "mirror";
        } else if (shape instanceof OpticalPlane2D) {
            return "plane";
        } else if (shape instanceof OpticalPathShape2D) {
            return "surface";
        } else if (shape instanceof OpticalBlocker2D) {
            return "blocker";
        } else if (shape instanceof OpticalArc2D) {
            return "arc";
        } else if (shape instanceof OpticalObserver2D) {
            return "observer";
        } else if (shape instanceof OpticalBeam2D) {
            return "beam";
        } else if (shape instanceof OpticalSource2D) {
            return "src";
        } else if (shape instanceof OpticalRay2Points2D) {
            return "ray";
        } else if (shape instanceof OpticalWhiteLight2D) {
            return "white-ray";
        } else if (shape instanceof Circle2D) {
            shapeStr = "Cir";
        } else if (shape instanceof Vector2D) {
            shapeStr = "Vec";
        } else if (shape instanceof Ray2D) {
            shapeStr = "Ray";
        } else if (shape instanceof Segment2D) {
            shapeStr = "Seg";
        } else if (shape instanceof Line2D) {
            shapeStr = "Line";
        } else if (shape instanceof AngleMeasure2D) {
            shapeStr = "Angle";
        } else if (shape instanceof LengthMeasure2D) {
            shapeStr = "Length";
        } else if (shape instanceof PointMeasure2D) {
            shapeStr = "Coord";
        } else if (shape instanceof ExpressionMeasure2D) {
            shapeStr = "Expr";
        } else if (shape instanceof ShapeInfo2D) {
            shapeStr = "Info";
        } else if (shape instanceof Label2D) {
            shapeStr = "Label";
        } else if (shape instanceof ParametricCurve2D) {
            shapeStr = "Curve";
        } else if (shape instanceof PolarCurve2D) {
            shapeStr = "Curve";
        } else if (shape instanceof Bezier3Points2D) {
            shapeStr = "quad-curve";
        } else if (shape instanceof Bezier4Points2D) {
            shapeStr = "cubic-curve";
        } else if (shape instanceof DynamicCurve2D) {
            shapeStr = "locus";
        } else if (shape instanceof Parabola2D) {
            shapeStr = "Para";
        } else if (shape instanceof Ellipse2D) {
            shapeStr = "Ell";
        } else if (shape instanceof Hyperbola2D) {
            shapeStr = "Hyp";
        } else if (shape instanceof ConicTwoLines2D) {
            shapeStr = "Lines-pair";
        } else if (shape instanceof Conic2D) {
            shapeStr = "Conic";
        } else if (shape instanceof PathNpoints2D) {
            shapeStr = "Path";
        } else if (shape instanceof LatexPoint2D) {
            shapeStr = "Latex";
        } else if (shape instanceof SvgPoint2D) {
            shapeStr = "Svg";
        }

        // The first unused prefix plus a number from 1 is chosen, checked against every shape's
        // name whatever its class: with Seg1 and Seg2 taken the result is Seg3. Each clash
        // restarts the scan with the next number.
        count = 1;
        boolean valid = false;
        while (valid == false) {
            valid = true;
            candidateName = String.format("%1$s%2$d", shapeStr, count);
            for (Shape2D shape2D : shapes) {
                if (candidateName.equals(shape2D.getName())) {
                    valid = false;
                    count++;
                    break;
                }
            }
        }
        return candidateName;
    }

    /**
     * Status text for a point that is about to be created; a PointOnCurve2D is described by its
     * first parent's name. Other types, such as free points, get an empty string.
     */
    public static String getMouseLabel(Shape2D shape) {
        if (shape instanceof PointOnCurve2D) {
            Shape2D pshape = shape.getParents()[0];
            return "new point in this " + pshape.getName();
        } else if (shape instanceof PointOnBody2D) {
            PointOnBody2D sbp = (PointOnBody2D) shape;
            SimphyBody sb = sbp.getBody();
            return "new point on body " + sb.getName();
        } else if (shape instanceof PointIntersection2Curves2D) {
            return "new intersection";
        } else if (shape instanceof CriticalPointFunction2D) {
            return "new critical point";
        } else if (shape instanceof OpticalImageWrapper2D) {
            return "new point on this image";
        }
        return "";
    }

    /**
     * An undefined shape is described as "shape"; a name, if present, follows in parentheses, so a
     * defined circle named Cir1 gives "circle (Cir1)".
     */
    public static String getShapeString(Shape2D shape) {
        String shapeStr = "shape";

        if (shape.isDefined()) {
            if (shape != null) {
                shapeStr = getShapeName(shape.getClass());
            }
        }

        String name = shape.getName();
        if (!(name == null || name.isEmpty())) {
            shapeStr += (" (" + name + ")");
        }
        return shapeStr;
    }

    /**
     * Uses isAssignableFrom, so subclasses get the label of the first listed type they extend. The
     * optical types are tested first, so order decides the label of any class that matches several
     * entries; anything unmatched is "shape".
     */
    public static String getShapeName(Class<?> c) {
        if (OpticalImageWrapper2D.class.isAssignableFrom(c)) {
            return "image";
        } else if (OpticalIdealLens2D.class.isAssignableFrom(c)) {
            return "lens";
        } else if (OpticalIdealMirror2D.class.isAssignableFrom(c)) {
            return "mirror";
        } else if (OpticalPlaneMirror2D.class.isAssignableFrom(c)) {
            return "mirror";
        } else if (OpticalPlane2D.class.isAssignableFrom(c)) {
            return "plane";
        } else if (OpticalPathShape2D.class.isAssignableFrom(c)) {
            return "surface";
        } else if (OpticalBlocker2D.class.isAssignableFrom(c)) {
            return "blocker";
        } else if (OpticalObserver2D.class.isAssignableFrom(c)) {
            return "observer";
        } else if (OpticalBeam2D.class.isAssignableFrom(c)) {
            return "beam";
        } else if (OpticalSource2D.class.isAssignableFrom(c)) {
            return "light source";
        } else if (OpticalRay2Points2D.class.isAssignableFrom(c)) {
            return "light ray";
        } else if (OpticalWhiteLight2D.class.isAssignableFrom(c)) {
            return "white light";
        } else if (OpticalArc2D.class.isAssignableFrom(c)) {
            return "arc mirror";
        }
        if (OpticalObserver.class.isAssignableFrom(c)) {

            return "observer";

        } else if (Point2D.class.isAssignableFrom(c)) {

            return "point";

        } else if (Vector2D.class.isAssignableFrom(c)) {

            return "vector";

        } else if (Ray2D.class.isAssignableFrom(c)) {

            return "ray";

        } else if (Segment2D.class.isAssignableFrom(c)) {

            return "segment";

        } else if (Line2D.class.isAssignableFrom(c)) {

            return "line";

        } else if (Circle2D.class.isAssignableFrom(c)) {

            return "circle";

        } else if (Parabola2D.class.isAssignableFrom(c)) {

            return "parabola";

        } else if (Ellipse2D.class.isAssignableFrom(c)) {

            return "ellipse";

        } else if (Hyperbola2D.class.isAssignableFrom(c)) {

            return "hyperbola";

        } else if (ConicTwoLines2D.class.isAssignableFrom(c)) {

            return "lines-pair";

        } else if (Conic2D.class.isAssignableFrom(c)) {

            return "conic";

        } else if (FunctionExplicit2D.class.isAssignableFrom(c)) {

            return "function";

        } else if (ParametricCurve2D.class.isAssignableFrom(c)) {

            return "curve";

        } else if (PolarCurve2D.class.isAssignableFrom(c)) {

            return "curve";

        } else if (Bezier3Points2D.class.isAssignableFrom(c)) {

            return "quad-curve";

        } else if (Bezier4Points2D.class.isAssignableFrom(c)) {

            return "cubic-curve";

        } else if (DynamicCurve2D.class.isAssignableFrom(c)) {

            return "locus";

        } else if (LatexPoint2D.class.isAssignableFrom(c)) {

            return "latex";

        } else if (SvgPoint2D.class.isAssignableFrom(c)) {

            return "svg";

        } else {

            return "shape";

        }
    }

    /**
     * Removes the selection together with every shape that depends on it.
     */
    public static void deleteSelected() {
        if (selectedShape != null) {

            SimphyFrame.instance.recordHistory();

            removeShape(selectedShape);
        }
    }

    /**
     * Hits the topmost shape under pt without the axes; if nothing is there, removeShape() returns
     * at once on null.
     */
    public static void deleteShapeAt(Vector2 pt) {
        //click
        Shape2D closeShape = getShapeAtPoint(pt, false, false);
        removeShape(closeShape);
    }

    /**
     * Only points inside the box are chosen directly; other shapes go only as their dependents.
     * Candidates are collected first and removed afterwards, so the choice is not affected by
     * removals. A point already removed as a dependent of an earlier one is simply not found in
     * the list again.
     */
    public static void deleteShapesInside(AABB aabb) {
        ArrayList<Shape2D> shapeToDelete = new ArrayList<Shape2D>();
        for (Shape2D s : shapes) {
            if ((s instanceof Point2D) && aabb.contains(((Point2D) s).pt)) {
                shapeToDelete.add(s);
            }
        }
        if (shapeToDelete.size() > 0) {
            SimphyFrame.instance.recordHistory();
        }
        for (Shape2D s : shapeToDelete) {
            removeShape(s);
        }
    }

    public static boolean isRenderable() {
        if (previewShape != null || tempShape != null || shapes.size() > 0 || paint_shapes.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Five fields joined by ';' in the order setSettings() reads them; split() drops the trailing
     * empty piece.
     */
    public static String getSettings() {
        StringBuilder str = new StringBuilder();
        str.append((Shape2D.ACCURACY + ";"));
        str.append((Shape2D.ACCURACY_PIXEL + ";"));
        str.append((OpticalSettings.MAX_RAY_INTERACTIONS + ";"));
        str.append((OpticalSettings.ImageColor.toString() + ";"));
        str.append((OpticalSettings.virtualRaysColor.toString() + ";"));
        return str.toString();
    }

    /**
     * A null or empty string changes nothing. Fields are assigned in order, so a bad or missing
     * field stops at that point with earlier values already applied and later ones unchanged.
     * SNAP_DISTANCE is not recomputed here; the next update() picks up a new ACCURACY_PIXEL.
     */
    public static void setSettings(String value) {
        if (value != null && !value.isEmpty()) {
            String[] values = value.split(";");
            try {
                Shape2D.ACCURACY = Double.parseDouble(values[0]);
                Shape2D.ACCURACY_PIXEL = Double.parseDouble(values[1]);
                OpticalSettings.MAX_RAY_INTERACTIONS = Integer.parseInt(values[2]);
                OpticalSettings.ImageColor = Color.parseCSSColor(values[3]);
                OpticalSettings.virtualRaysColor = Color.parseCSSColor(values[4]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static float paintStrokeWidth = 1.5f;
}
