/*
 * Drives the running program's shape tool the way a user would. Each test picks a tool by its
 * toolbar command through the frame, then feeds map points to the tool's mouse handlers on the
 * event thread. It compares the shapes list before and after to learn what was added. The tool is
 * the frame's private add-shape action, read once by reflection, and every test starts from an
 * empty shapes list. Tools that open dialogs get their answers from a Swing timer that fills in
 * each dialog as it appears, while a few tests check single shapes directly: arc equations,
 * polygon colours in an offscreen GL context and the shot types of optical refractors.
 */
package org.dornenor.simphy.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.geom.optics.OpticalCustomRefractor2D;
import org.dornenor.simphy.geom.optics.OpticalPathShape2D;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.latex.LatexEditor;
import org.dornenor.simphy.gfx.svg.SvgEditor;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The geometry and optics tools of the toolbar in the running program: each tool is chosen by its
 * command and its points are clicked through the shape action's own mouse handling; the shape the
 * tool builds must be added to the world and be defined.
 */
class GeomToolsJobTest {

	/**
	 * Shared by all tests: the program starts once per class, so shapes from one test would reach
	 * the next without the per-test clear.
	 */
	static SimphyFrame frame;
	/**
	 * The frame's own shape tool; tests call its mouse methods directly instead of sending AWT
	 * events to the canvas.
	 */
	static AddShapeAction tool;

	/** Spots to click: free places, and places on the shapes the base scene draws. */
	static final Map<String, Vector2> SPOTS = Map.ofEntries(
			Map.entry("Q1", new Vector2(2, 1)), Map.entry("Q2", new Vector2(3, -4)),
			Map.entry("Q3", new Vector2(-5, 6)), Map.entry("Q4", new Vector2(-3, -5)),
			Map.entry("Q5", new Vector2(4, 7)),
			Map.entry("A", new Vector2(1, -2)), // on the line y = -2
			Map.entry("B", new Vector2(6, 1)), // on the line x = 6
			Map.entry("C", new Vector2(-2, 2)), // on the circle of centre (-2,3), radius 1
			Map.entry("Con", new Vector2(-3, 3)), // a point on that circle
			Map.entry("D", new Vector2(1, 4)), // on the circle of centre (-1,4), radius 2
			Map.entry("Din", new Vector2(-1, 3)), // inside that circle
			Map.entry("V", new Vector2(3.5, 3)), // on the vector (3,3) -> (4,3)
			Map.entry("W", new Vector2(3, 5.5))); // on the vector (3,5) -> (3,6)

	/**
	 * The tool is taken from the frame's private field by reflection, so the tests drive the same
	 * instance that the toolbar commands activate.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		frame = RunningProgram.start();
		Field f = SimphyFrame.class.getDeclaredField("addShapeAction");
		f.setAccessible(true);
		tool = (AddShapeAction) f.get(frame);
	}

	/**
	 * Ending the tool and clearing every shape gives each test an empty scene and a tool with no
	 * clicks pending; both run on the event thread, where the tool's own handlers run.
	 */
	@BeforeEach
	void clearShapes() throws Exception {
		EventQueue.invokeAndWait(() -> {
			tool.end();
			ShapesManager.clearAll();
		});
	}

	/** Chooses the tool as the toolbar does, clicks the points and gives the shapes it added. */
	static List<Shape2D> draw(String command, Vector2... clicks) throws Exception {
		// After firing the command, idle waits for the program to settle, so the tool is active
		// before any click is sent.
		frame.fireCommand(command, false);
		RunningProgram.idle();
		assertTrue(tool.isActive(), command + " starts the shape tool");
		// A copy of the shapes list taken before the clicks; anything not in it afterwards was
		// added by this draw.
		List<Shape2D> before = new ArrayList<>(ShapesManager.getAllShapes());
		// All clicks run in one event-thread task, so no other queued event runs between them
		// unless a tool opens a modal dialog.
		EventQueue.invokeAndWait(() -> {
			for (Vector2 click : clicks) {
				// The pointer is moved to the spot before clicking, as a real mouse does; the
				// copies keep the tool from changing the shared SPOTS vectors.
				tool.mouseMoved(click.copy(), false, false);
				tool.mouseClicked(click.copy(), true, false);
			}
		});
		// by identity: a constructed point equals a clicked one at the same place
		List<Shape2D> added = new ArrayList<>(ShapesManager.getAllShapes());
		added.removeIf(s -> before.stream().anyMatch(b -> b == s));
		return added;
	}

	/**
	 * Turns a space-separated list of SPOTS names into fresh copies of those points, e.g. "Q1 Q2"
	 * gives (2,1) and (3,-4); an unknown name has no entry and fails with a NullPointerException
	 * on copy.
	 */
	static Vector2[] spots(String names) {
		String[] n = names.split(" ");
		Vector2[] v = new Vector2[n.length];
		for (int i = 0; i < n.length; i++)
			v[i] = SPOTS.get(n[i]).copy();
		return v;
	}

	/**
	 * Takes the last added shape as the tool's result, since the clicked points come before it in
	 * the list. It checks the shape's simple class name, that the manager holds it, and that it is
	 * defined after one update.
	 */
	static void assertBuilt(String shapeClass, List<Shape2D> added) throws Exception {
		assertTrue(!added.isEmpty(), "the tool adds a shape");
		Shape2D shape = added.get(added.size() - 1);
		assertEquals(shapeClass, shape.getClass().getSimpleName());
		assertTrue(ShapesManager.containsShape(shape));
		// the canvas recomputes shapes while it draws; read the state between two updates
		boolean[] defined = new boolean[1];
		EventQueue.invokeAndWait(() -> {
			shape.update();
			defined[0] = shape.isDefined();
		});
		assertTrue(defined[0], shapeClass + " is defined");
	}

	/**
	 * Each row gives the command, the expected class of the last added shape and the spots to
	 * click; paths end by clicking their first point again to close them.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource({
			"geom-point-free, FreePoint2D, Q1",
			"geom-line-2pts, Line2Points2D, Q1 Q2",
			"geom-line-segments, Segment2Points2D, Q1 Q2",
			"geom-line-ray, Ray2Points2D, Q1 Q2",
			"geom-vector-2pts, Vector2Points2D, Q1 Q2",
			"geom-circle-2pts, Circle2Points2D, Q1 Q2",
			"geom-circle-3pts, Circle3Points2D, Q1 Q2 Q3",
			"geom-circle-diameter, CircleDiameter2D, Q1 Q2",
			"geom-arc-3pts, CircleArc3Points2D, Q1 Q2 Q3",
			"geom-arc-center-2pts, CircleArcCenter2Points2D, Q1 Q2 Q3",
			"geom-parabola-2pts, Parabola2Points2D, Q1 Q2",
			"geom-ellipse-foci-point, Ellipse2FocusPoint2D, Q1 Q2 Q5",
			"geom-ellipse-center-point, EllipseCenter2Points2D, Q1 Q2 Q3",
			"geom-hyperbola-foci-point, Hyperbola2FocusPoint2D, Q1 Q2 Q3",
			"geom-hyperbola-center-point, HyperbolaCenter2Points2D, Q1 Q2 Q3",
			"geom-conic-5points, Conic5Points2D, Q1 Q2 Q3 Q4 Q5",
			"geom-measure-length, LengthMeasure2D, Q1 Q2",
			"geom-measure-point, PointMeasure2D, Q1",
			"geom-quad-curve, Bezier3Points2D, Q1 Q2 Q3",
			"geom-cubic-curve, Bezier4Points2D, Q1 Q2 Q3 Q4",
			"geom-PathNpoints, PathNpoints2D, Q1 Q2 Q3 Q1",
			"geom-point-relative, PointRelativePoint2D, Q1 Q2",
			"geom-measure-ruler, Ruler2Points2D, Q1 Q2",
			"geom-measure-protractor, Protractor3Points2D, Q1 Q2 Q3",
			"geom-text-2pts, Text2Points2D, Q1 Q2",
			"geom-image-2pts, Image2Points2D, Q1 Q2",
			"optics-ray, OpticalRay2Points2D, Q1 Q2",
			"optics-white-ray, OpticalWhiteLight2D, Q1 Q2",
			"optics-beam, OpticalBeam2D, Q1 Q2",
			"optics-src, OpticalSource2D, Q1 Q2 Q3",
			"optics-mirror, OpticalPlaneMirror2D, Q1 Q2",
			"optics-idealmirror, OpticalIdealMirror2D, Q1 Q2",
			"optics-lens, OpticalIdealLens2D, Q1 Q2",
			"optics-plane, OpticalPlane2D, Q1 Q2",
			"optics-arcmirror, OpticalArc2D, Q1 Q2 Q3",
			"optics-curvedmirror, OpticalCustomReflector2D, Q1 Q2",
			"optics-curvesurface, OpticalCustomRefractor2D, Q1 Q2",
			"optics-path, OpticalPathShape2D, Q1 Q2 Q3 Q1",
			"optics-blocker, OpticalBlocker2D, Q1 Q2",
			"optics-observer, OpticalObserver2D, Q1 Q2" })
	void toolsOnClickedPoints(String command, String shapeClass, String clicks) throws Exception {
		assertBuilt(shapeClass, draw(command, spots(clicks)));
	}

	/** Two lines, two crossing circles and two vectors, drawn with the tools themselves. */
	static void baseScene() throws Exception {
		// Line y = -2 through (-4,-2) and (4,-2), then line x = 6. The circles have centre (-2,3)
		// radius 1 and centre (-1,4) radius 2, and they cross; the vectors run (3,3) to (4,3) and
		// (3,5) to (3,6). The named spots A to W lie on these shapes.
		draw("geom-line-2pts", new Vector2(-4, -2), new Vector2(4, -2));
		draw("geom-line-2pts", new Vector2(6, -5), new Vector2(6, 5));
		draw("geom-circle-2pts", new Vector2(-2, 3), new Vector2(-1, 3));
		draw("geom-circle-2pts", new Vector2(-1, 4), new Vector2(-1, 2));
		draw("geom-vector-2pts", new Vector2(3, 3), new Vector2(4, 3));
		draw("geom-vector-2pts", new Vector2(3, 5), new Vector2(3, 6));
	}

	/**
	 * Each row clicks existing shapes picked by the spots: A picks the line y = -2, C and D the
	 * two circles, V and W the vectors. The tangent and normal commands from a point appear twice,
	 * once from a free spot and once from a spot on the circle.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource({
			"geom-point-reflection, PointReflectionLine2D, A Q1",
			"geom-point-proj, PointProjection2D, A Q1",
			"geom-line-parallel, LinePointParallelLine2D, A Q1",
			"geom-line-perpendicular, LinePointPerpendicularLine2D, A Q1",
			"geom-line-bisector, LineAngleBisectorPair2D, A B",
			"geom-line-tangent, LineTangent2D, C Con",
			"geom-line-normal, LineNormal2D, C Con",
			"geom-osculating-circle, OsculatingCircle2D, C Con",
			"geom-measure-info, ShapeInfo2D, C Con",
			"geom-measure-angle, AngleMeasure2D, A B",
			"geom-point-locus, DynamicCurve2D, Con",
			"geom-parabola-line-pt, ParabolaLinePoint2D, A Q1",
			"geom-vector-parallel, VectorPointParallelLine2D, V Q1 Q2",
			"geom-vector-perpendicular, VectorPointPerpendicularLine2D, V Q1",
			"geom-vector-unit, VectorUnit2D, V Q1",
			"geom-vector-resultant, VectorSum2D, V W Q1",
			"geom-vector-difference, VectorDifference2D, V W Q1",
			"geom-conic-center, PointConicCenter, D",
			"geom-conic-foci, FociConic2D, D",
			"geom-conic-intersections, Intersection2Conics2D, C D",
			"geom-conic-pole, PoleConicLine2D, C A",
			"geom-conic-polar, PolarConicPoint2D, C Q1",
			"geom-conic-midpointchord, MidPointChordConicPoint2D, D Din",
			"geom-conic-parallel-tangents, TangentsConicLine2D, C A",
			"geom-conic-ext-tangents, TangentsConicPoint2D, C Q1",
			"geom-conic-ext-tangents, TangentsConicPoint2D, C Con",
			"geom-conic-ext-normals, NormalsConicPoint2D, C Con",
			"geom-conic-common-tangents, CommonTangents2Conics2D, C D",
			"geom-conic-parallel-normals, NormalsConicLine2D, C A",
			"geom-conic-ext-normals, NormalsConicPoint2D, C Q1",
			"geom-ray-reflect, RayReflect2PointsCurve2D, Q3 Q1 A" })
	void toolsOnExistingShapes(String command, String shapeClass, String clicks) throws Exception {
		// The base scene is drawn inside each case, after the per-test clear, so every row starts
		// with the same six shapes.
		baseScene();
		assertBuilt(shapeClass, draw(command, spots(clicks)));
	}

	@Test
	void clickingAnExistingPointReusesItAndAClickOffACurveIsIgnored() throws Exception {
		List<Shape2D> first = draw("geom-line-2pts", spots("Q1 Q2"));
		// Two clicked points and the line, with the points first.
		assertEquals(3, first.size(), "two points and the line");
		// the second line starts at the first line's point; a click on empty space for a line
		// step adds nothing
		List<Shape2D> second = draw("geom-line-2pts", spots("Q1 Q3"));
		assertEquals(2, second.size(), "one new point and the line");
		// second.get(1) is the new line; its first parent is the very point the first draw made at
		// Q1, so the click on Q1 reused it.
		assertSame(first.get(0), second.get(1).parents[0]);
		assertTrue(draw("geom-line-parallel", spots("Q5")).isEmpty());
	}

	@Test
	void theHyperbolaFromCentreAndVertexPassesThroughTheThirdPoint() throws Exception {
		// With centre Q1 and vertex Q2, the curve must still pass through the third click Q3 =
		// (-5,6), so its distance from Q3 is zero within 1e-6.
		Curve2D hyperbola = (Curve2D) last(draw("geom-hyperbola-center-point", spots("Q1 Q2 Q3")));
		double[] distance = new double[1];
		EventQueue.invokeAndWait(() -> {
			hyperbola.update();
			distance[0] = hyperbola.distance(SPOTS.get("Q3"));
		});
		assertEquals(0, distance[0], 1e-6);
	}

	@Test
	void anArcsEquationIsItsCirclesWithTheAngleRangeOnce() {
		// a path's arc edge is set again on each update, without the reset the arc tools' update does
		CircleArc2D arc = new CircleArc2D();
		arc.set(new Vector2(1, 0), new Vector2(0, 1), new Vector2(-1, 0));
		String first = arc.getEquation();
		arc.set(new Vector2(1, 0), new Vector2(0, 1), new Vector2(-1, 0));
		// The equation is the circle's formatted form followed by a bracketed angle range. Setting
		// the same three points a second time must not append a second range, so both readings
		// match.
		assertTrue(first.startsWith(MathUtils.formatCircle(arc) + " ["), first);
		assertEquals(first, arc.getEquation());
	}

	@Test
	void aPolygonIsFilledAndOutlinedInItsOwnColours() {
		// A 4 by 4 offscreen GL2 drawable gives a context without any window. display() realises
		// it, and makeCurrent binds the context to this thread for the direct render calls.
		GLProfile profile = GLProfile.get(GLProfile.GL2);
		GLOffscreenAutoDrawable drawable = GLDrawableFactory.getFactory(profile)
				.createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 4, 4);
		drawable.display();
		drawable.getContext().makeCurrent();
		try {
			GL2 gl = drawable.getGL().getGL2();
			Polygon2D polygon = new Polygon2D(new Vector2(0, 0), new Vector2(1, 0), new Vector2(0, 1));
			polygon.setFillColor(new Color(1f, 0f, 0f, 1f));
			polygon.render(gl);
			// With only a fill colour set, the last colour left in GL state is that red fill.
			assertArrayEquals(new float[] { 1, 0, 0, 1 }, RenderUtilities.getCurrentColor(gl));
			polygon.setDrawColor(new Color(0f, 0f, 1f, 1f));
			polygon.render(gl);
			// Once a blue draw colour is set, rendering leaves blue as the last colour, so the
			// outline uses its own colour after the fill.
			assertArrayEquals(new float[] { 0, 0, 1, 1 }, RenderUtilities.getCurrentColor(gl));
		} finally {
			// Released and destroyed in finally, so a failed assertion does not leave the context
			// current on the test thread.
			drawable.getContext().release();
			drawable.destroy();
		}
	}

	@Test
	void theAngleOfTwoSegmentsEndingAtTheirCommonCornerIsTheCornersAngle() throws Exception {
		// Both segments end at (1,1): the first runs along +x from (5,1), the second along (3,3)
		// from (4,4), so the corner angle is 45 degrees. The angle tool is clicked at (3,1) and
		// (2.5,2.5), one point on each segment.
		draw("geom-line-segments", new Vector2(5, 1), new Vector2(1, 1));
		draw("geom-line-segments", new Vector2(4, 4), new Vector2(1, 1));
		Measure2D angle = (Measure2D) last(draw("geom-measure-angle", new Vector2(3, 1), new Vector2(2.5, 2.5)));
		double[] degrees = new double[1];
		EventQueue.invokeAndWait(() -> {
			angle.update();
			degrees[0] = Math.toDegrees(angle.getValue());
		});
		assertEquals(45, degrees[0], 1e-6);
	}

	@Test
	void aClickNearTwoCurvesThatDoNotMeetPutsAPointOnACurve() throws Exception {
		// Two circles with the same centre Q1 and radii 1 and 1 + SNAP_DISTANCE never meet.
		drawAnswering("geom-circle-center-radius", "Q1", "1");
		drawAnswering("geom-circle-center-radius", "Q1", String.valueOf(1 + Shape2D.SNAP_DISTANCE));
		// The click is SNAP_DISTANCE / 2 from each circle, so both are within snapping reach; with
		// no intersection to build, the tool puts a point on a curve.
		Vector2 between = SPOTS.get("Q1").sum(1 + Shape2D.SNAP_DISTANCE / 2, 0);
		assertBuilt("PointOnCurve2D", draw("geom-point-free", between));
	}

	@Test
	void anIntersectionPointOutlivesItsCurvesPartingAndComesBack() throws Exception {
		// get(1) is the segment's second end at (4,-3), the point dragged below.
		Shape2D end = draw("geom-line-segments", new Vector2(0, -3), new Vector2(4, -3)).get(1);
		draw("geom-circle-2pts", new Vector2(0, -2), new Vector2(2, -2));
		// The circle has centre (0,-2) and radius 2, so it meets y = -3 where x² + 1 = 4, at x =
		// ±√3. Only +√3 ≈ 1.732 lies on the segment, and clicking there builds an intersection
		// point.
		Shape2D crossing = last(draw("geom-point-free", new Vector2(Math.sqrt(3), -3)));
		assertEquals("PointIntersection2Curves2D", crossing.getClass().getSimpleName());
		boolean[] defined = new boolean[2];
		EventQueue.invokeAndWait(() -> {
			// the segment's end is dragged inside the circle and back out
			end.mouseDragged(new Vector2(-3, 0), new Vector2(1, -3), false);
			// With the end at (1,-3), the segment stops short of x = √3, so after the update the
			// crossing is undefined. Back at (4,-3) it is defined again and keeps the same x.
			ShapesManager.update();
			defined[0] = crossing.isDefined();
			end.mouseDragged(new Vector2(3, 0), new Vector2(4, -3), false);
			ShapesManager.update();
			defined[1] = crossing.isDefined();
		});
		assertTrue(!defined[0] && defined[1]);
		assertEquals(Math.sqrt(3), ((Point2D) crossing).pt.x, 1e-9);
	}

	@Test
	void aPathPointDraggedInLineWithItsNeighboursKeepsTheOutlineClosed() throws Exception {
		// The path tool is driven by hand here, because a drag step between clicks is needed,
		// which draw cannot send.
		frame.fireCommand("optics-path", false);
		RunningProgram.idle();
		Vector2 a = new Vector2(0, -6), b = new Vector2(4, -6), c = new Vector2(2, -2);
		EventQueue.invokeAndWait(() -> {
			tool.mouseMoved(a.copy(), false, false);
			tool.mouseClicked(a.copy(), true, false);
			// a drag starting halfway from a to b adds an arc point there
			tool.mouseMoved(new Vector2(2, -6), true, false);
			tool.mouseMoved(b.copy(), true, false);
			// The drag ends on b; then b, c and a are clicked, the click on a closing the path.
			for (Vector2 v : new Vector2[] { b, c, a }) {
				tool.mouseMoved(v.copy(), false, false);
				tool.mouseClicked(v.copy(), true, false);
			}
		});
		Shape2D path = last();
		// Four parents: a, the arc point at (2,-6) that lies on the line from a to b, then b and
		// c; the closing click on a adds none.
		assertEquals(4, path.parents.length);
		double[] gap = new double[1];
		EventQueue.invokeAndWait(() -> {
			ShapesManager.update();
			gap[0] = path.distance(new Vector2(1, -4)); // on the closing edge c-a
		});
		assertEquals(0, gap[0], 1e-9);
	}

	@Test
	void aRefractorGivesTheShotTypeOfTheRayItIsAskedAbout() throws Exception {
		// Two closed triangles: a on base (0,-6)-(2,-6) with apex (1,-4), and b on base
		// (4,-6)-(6,-6) with apex (5,-4).
		Shape2D a = last(draw("optics-path",
				new Vector2(0, -6), new Vector2(2, -6), new Vector2(1, -4), new Vector2(0, -6)));
		Shape2D b = last(draw("optics-path",
				new Vector2(4, -6), new Vector2(6, -6), new Vector2(5, -4), new Vector2(4, -6)));
		int[] types = new int[2];
		EventQueue.invokeAndWait(() -> {
			ShapesManager.update();
			// out of a from inside it, then into b from below
			types[0] = ((OpticalPathShape2D) a).getShotType(unclipped(new Vector2(1, -5), new Vector2(1, -7)));
			types[1] = ((OpticalPathShape2D) b).getShotType(unclipped(new Vector2(4.8, -8), new Vector2(4.8, -7)));
		});
		// 1 for the ray leaving a downward from (1,-5) inside it, and -1 for the ray entering b
		// upward at x = 4.8 from below its base.
		assertEquals(1, types[0]);
		assertEquals(-1, types[1]);
	}

	@Test
	void aCustomRefractorGivesTheShotTypeOfTheRayItIsAskedAbout() throws Exception {
		// Each custom refractor is built from two clicks along y = 0, a from x = -3 to -1 and b
		// from 1 to 3; the rays cross the flat side at x = -2 and x = 1.8.
		Shape2D a = last(draw("optics-curvesurface", new Vector2(-3, 0), new Vector2(-1, 0)));
		Shape2D b = last(draw("optics-curvesurface", new Vector2(1, 0), new Vector2(3, 0)));
		int[] types = new int[2];
		EventQueue.invokeAndWait(() -> {
			ShapesManager.update();
			// out of a through its flat side from inside it, then into b through the same side
			types[0] = ((OpticalCustomRefractor2D) a).getShotType(
					unclipped(new Vector2(-2, -0.5), new Vector2(-2, -2)));
			types[1] = ((OpticalCustomRefractor2D) b).getShotType(
					unclipped(new Vector2(1.8, -2), new Vector2(1.8, -1.5)));
		});
		// Leaving gives 1 and entering gives -1, as for the path refractor above.
		assertEquals(1, types[0]);
		assertEquals(-1, types[1]);
	}

	/** A ray from a through b; hidden, so it is not clipped to the view, whose size may vary. */
	static Ray2D unclipped(Vector2 a, Vector2 b) {
		Ray2D ray = new Ray2D();
		ray.setVisible(false);
		ray.set(a, b);
		return ray;
	}

	/**
	 * Clicks without moving the pointer first; left set to false sends the other button, which the
	 * tests use to break off a shape.
	 */
	static void click(String names, boolean left) throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (Vector2 v : spots(names))
				tool.mouseClicked(v, left, false);
		});
	}

	/**
	 * The last shape in the manager's list, whatever added it; used where the tool was driven
	 * without draw.
	 */
	static Shape2D last() {
		List<Shape2D> all = new ArrayList<>(ShapesManager.getAllShapes());
		return all.get(all.size() - 1);
	}

	@Test
	void anotherButtonAbandonsTheShapeOrEndsAPathWithoutClosingIt() throws Exception {
		// Two of the three circle points are placed, then the other button is clicked at Q3.
		draw("geom-circle-3pts", spots("Q1 Q2"));
		click("Q3", false);
		// Counted after the other-button click, so the next assertions see only what the following
		// left click adds.
		int count = ShapesManager.getAllShapes().size();
		click("Q3", true); // now the first point of a new circle
		assertEquals(count + 1, ShapesManager.getAllShapes().size());
		assertEquals("FreePoint2D", last().getClass().getSimpleName());

		// A path through Q1, Q2 and Q4 ended by the other button at Q5 keeps its three points and
		// neither takes Q5 nor closes.
		draw("optics-path", spots("Q1 Q2 Q4"));
		click("Q5", false);
		assertEquals("OpticalPathShape2D", last().getClass().getSimpleName());
		assertEquals(3, last().parents.length);
	}

	/**
	 * Depth-first search of the component tree, checking c itself before its children; it returns
	 * the first match, or null when none is found.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The same search, for a button whose text is exactly "Apply".
	 */
	static AbstractButton apply(Component c) {
		if (c instanceof AbstractButton && "Apply".equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton found = apply(child);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Draws with a tool that asks for values: each dialog it opens gets the next answer ("" cancels),
	 * as a user would type it.
	 */
	static List<Shape2D> drawAnswering(String command, String clicks, String... answers) throws Exception {
		// next counts the answers given. answered holds the last dialog or editor answered, so the
		// timer does not answer the same one again while it is still closing.
		int[] next = { 0 };
		Object[] answered = { null };
		// A Swing timer fires on the event thread every 30 ms. It keeps firing while draw's
		// event-thread task waits in a modal dialog, because a modal dialog keeps dispatching
		// events.
		Timer typist = new Timer(30, e -> {
			for (Window w : Window.getWindows()) {
				// Hidden windows are passed over, and so is every window once all answers are
				// used.
				if (!w.isShowing() || next[0] >= answers.length)
					continue;
				JOptionPane pane = find(w, JOptionPane.class);
				if (pane != null && pane != answered[0]) {
					answered[0] = pane;
					String answer = answers[next[0]++];
					// An empty answer cancels the dialog, which is how a test checks that a shape
					// is abandoned.
					if (answer.isEmpty()) {
						pane.setValue(JOptionPane.CANCEL_OPTION);
					} else {
						pane.setInputValue(answer);
						pane.setValue(JOptionPane.OK_OPTION);
					}
				} else if (w instanceof LatexEditor && w != answered[0]) {
					answered[0] = w;
					find(w, JTextArea.class).setText(answers[next[0]++]);
					apply(w).doClick();
				}
			}
		});
		typist.start();
		List<Shape2D> added;
		try {
			// The timeout is preemptive: draw runs in another thread, and the test fails after 60
			// seconds if a dialog is never answered and blocks it.
			added = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> draw(command, spots(clicks)));
		} finally {
			// Stopped in finally, so a failed draw does not leave the timer answering dialogs in
			// later tests.
			typist.stop();
		}
		// If fewer answers were used than given, the tool opened fewer dialogs than the row
		// expects.
		assertEquals(answers.length, next[0], "every dialog is answered");
		return added;
	}

	/**
	 * Answers are separated by |, one per dialog, so "1|2" answers two dialogs; rows whose clicks
	 * start with A need the base scene's line.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource({
			"geom-point-coord, PointExpr2D, Q1, 1|2",
			"geom-point-ratio, PointRatio2D, Q1 Q2, 2",
			"geom-line-angle-x-axis, LinePointAngle2D, Q1, 0.5",
			"geom-line-angle-line, LineLineAnglePoint2D, A Q1, 0.5",
			"geom-conic-line-point, ConicLinePointE2D, A Q1, 0.5",
			"geom-conic-eqn, ConicEqnShape2D, Q1, 1|0|1|0|0|-4",
			"geom-circle-center-radius, CircleCenterRadius2D, Q1, 2",
			"geom-vector-eqn, VectorEqn2D, Q1, 1|2",
			"geom-line-eqn, LineEqn2D, Q1, 1|1|-1",
			"geom-function-explicit, FunctionExplicit2D, Q1, x^2",
			"geom-parametric-curve, ParametricCurve2D, Q1, cos(t)|sin(t)",
			"geom-polar-curve, PolarCurve2D, Q1, 1+cos(t)",
			"geom-measure-expr, ExpressionMeasure2D, Q1, 2*3",
			"geom-latex-pt, LatexPoint2D, Q1 Q2, x^2" })
	void toolsThatAskForValues(String command, String shapeClass, String clicks, String answers) throws Exception {
		if (clicks.startsWith("A"))
			baseScene();
		assertBuilt(shapeClass, drawAnswering(command, clicks, answers.split("\\|")));
	}

	@Test
	void typedValuesReachTheShapeAndCancellingAbandonsIt() throws Exception {
		// The second answer is an expression, 2*2, so the point must come out at (1.5, 4).
		List<Shape2D> added = drawAnswering("geom-point-coord", "Q1", "1.5", "2*2");
		Point2D p = (Point2D) added.get(added.size() - 1);
		assertEquals(new Vector2(1.5, 4), p.pt);
		LatexPoint2D latex = (LatexPoint2D) last(drawAnswering("geom-latex-pt", "Q1 Q2", "\\frac{a}{b}"));
		assertEquals("\\frac{a}{b}", latex.getLatex());

		int count = ShapesManager.getAllShapes().size();
		// The radius dialog is cancelled: no circle is built, and the centre point clicked at Q3
		// stays as the one new shape.
		assertTrue(drawAnswering("geom-circle-center-radius", "Q3", "").stream()
				.noneMatch(s -> s instanceof CircleCenterRadius2D), "a cancelled value builds no circle");
		assertEquals(count + 1, ShapesManager.getAllShapes().size(), "only the clicked centre stays");
	}

	@Test
	void anSvgPointThatDoesNotAnimateKeepsThatWhenItsEditorIsApplied() throws Exception {
		// An SVG point is built around a free point drawn at Q1 and added on the event thread.
		SvgPoint2D svg = new SvgPoint2D((Point2D) last(draw("geom-point-free", spots("Q1"))));
		EventQueue.invokeAndWait(() -> ShapesManager.addShape(svg));
		assertEquals("false", svg.getParams()[4]);
		// what the property table's edit.. button runs: it opens the modal editor
		Action edit = (Action) svg.getEditInfo(0).value;
		// invokeLater rather than invokeAndWait: the editor is modal, so the action would not
		// return until the editor closes.
		EventQueue.invokeLater(() -> edit.actionPerformed(
				new ActionEvent(svg, ActionEvent.ACTION_PERFORMED, "edit..")));
		Window[] editor = { null };
		// Polls until an SvgEditor window is showing.
		RunningProgram.until(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof SvgEditor && w.isShowing())
					editor[0] = w;
			return editor[0] != null;
		}, "the svg editor opens");
		// Apply is clicked on the event thread, then the editor window is waited on until it is
		// disposed.
		EventQueue.invokeAndWait(() -> apply(editor[0]).doClick());
		RunningProgram.until(() -> !editor[0].isDisplayable(), "the editor is closed");
		assertEquals("false", svg.getParams()[4], "the point still does not animate");
	}

	/**
	 * The last shape a draw added, which is the built shape in the tool cases above.
	 */
	static Shape2D last(List<Shape2D> added) {
		return added.get(added.size() - 1);
	}
}
