/*
 * Turns the current scene into a standalone HTML page whose inline script rebuilds every shape
 * through a JavaScript app object, and also holds helpers that print dyn4j settings, masses,
 * vectors, filters and rays as Java-style statements. exportHtml resets the shared static state,
 * writes the page head, an optional GUI XML block and the preference calls, then passes each shape
 * to serializeShape. serializeShape gives each shape a script variable name in shapeNames, and
 * later shapes use that map to refer to their parents, so the order of the calls matters. escapeJs
 * and joinList format the values that go into the generated script.
 */
package org.dornenor.simphy.export;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.collision.Filter;
import org.dyn4j.dynamics.Settings;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyRay;
import org.dornenor.simphy.geom.ParentShapeArray2D;
import org.dornenor.simphy.geom.Path2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.geom.optics.OpticalPathShape2D;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.resources.Messages;

public class SceneExporter {

	/**
	 * Platform line separator, used only by the dyn4j snippet helpers; the HTML text from
	 * exportHtml always uses "\n".
	 */
	private static final String NEWLINE = System.getProperty("line.separator");
	private static final String INDENT_2 = "  ";
	private static final String INDENT_4 = INDENT_2 + INDENT_2;
	private static final String INDENT_6 = INDENT_2 + INDENT_4;

	/**
	 * Running suffix for script variable names ("shape0", "shape1", …); only exportHtml resets it,
	 * so calling serializeShape on its own keeps counting from the last value.
	 */
	private static int shapeCounter = 0;
	/**
	 * Maps each shape already written to the script expression that names it; serializeShape reads
	 * it to build parent references.
	 */
	private static Map<org.dornenor.simphy.geom.Shape2D,String> shapeNames = new HashMap<>(); 

				
	public static final String exportHtml(String filePath, WorldSimulation world) {
		// Both resets must come before any shape is written, or names from an earlier export would
		// leak into this one; the two axes are pre-mapped so shapes built on them resolve to the
		// JS shape manager's own axes.
		shapeCounter=0;
		shapeNames.clear();
		shapeNames.put(ShapesManager.X_AXIS,"shapeManager.X_AXIS");
		shapeNames.put(ShapesManager.Y_AXIS,"shapeManager.Y_AXIS");
		
		StringBuilder sb = new StringBuilder();
		// The same flag controls both the gui_xml block and the loadXml call that reads it, so the
		// two stay in step.
		boolean guiPresent=GuiManager.getGui().getCount(GuiManager.getGui().getDesktop())>0;
		sb.append("<html>\n");
		sb.append("<head>\n");
		if(guiPresent) {
			sb.append("<script type=\"text/xml\" id=\"gui_xml\">\n");
			sb.append(GuiManager.serialize(null));
			sb.append("</script>\n");			
		}
		sb.append("<script src=\"https://scripts.example/geom/jrt.js\"></script>\n");
		sb.append("<script src=\"../../target/js/bundle.js\"></script>\n");
		sb.append("</head>\n");
		sb.append("<body>\n");
		sb.append("<canvas id=\"canvas\" width=\"400px\" height=\"300px\" ></canvas>\n");
		sb.append("</body>\n");
		sb.append("<script>\n");	
		sb.append("let app = new framework.App(\"canvas\");\n");	
		sb.append("app.setFillWindow(true);\n");	
		if(guiPresent) {
			sb.append("let guiManager = app.guiManager;\n");	
			sb.append("guiManager.loadXml(document.getElementById(\"gui_xml\").textContent);\n");	
		}
		sb.append("let shapeManager = app.shapesManager;\n");	
		// Colors are written with toString and read back in the page with fromString, so both
		// sides must use the same text format.
		sb.append("app.preferences.backgroundColor.fromString(\""+world.getFillColor().toString()+"\");\n");	
		sb.append("app.preferences.textColor.fromString(\""+world.getOverlayColor().toString()+"\");\n");	
		sb.append("app.preferences.axisColor.fromString(\""+world.getOverlayColor().toString()+"\");\n");	
		sb.append("app.preferences.gridColor.fromString(\""+org.dornenor.simphy.AppSettings.getOverlayColor().toString()+"\");\n");	
		sb.append("app.preferences.selectedColor.fromString(\""+org.dornenor.simphy.AppSettings.getSelectionColor().toString()+"\");\n");	
		sb.append("app.preferences.gridSize = "+org.dornenor.simphy.AppSettings.getSleepThreshold()+";\n");	
		
		// Each shape must come after its parents; a parent not yet in shapeNames makes get return
		// null, and "null" is written as the argument.
		for(Shape2D s:ShapesManager.getAllShapes()) {
			sb.append(serializeShape(s)+"\n");	
		}
				
		sb.append("</script>\n");	
		sb.append("</html>\n");	

		return sb.toString();
	}
	
	
	public static String serializeShape(Shape2D s) {
		StringBuilder sb = new StringBuilder();
		// The name is taken before any parent lookup, so the first shape after a reset is
		// "shape0".
		String name="shape"+(shapeCounter++);
		shapeNames.put(s, name);
		
		if(s instanceof ParentShapeArray2D ) {
			ParentShapeArray2D ps = (ParentShapeArray2D) s;
			for(int i=0;i<ps.getChildrenCount();i++) {
				// Children of an array shape get no variable of their own; later shapes reach them
				// as, for example, "shape3.getChild(1)".
				shapeNames.put(ps.getChild(i), name+".getChild("+i+")");
			}
		}
		
		// Strips the base package, so org.dornenor.simphy.geom.Point2D is written as geom.Point2D.
		String classname=(s.getClass().getPackageName()+"."+s.getClass().getSimpleName()).replace("org.dornenor.simphy.", "");
		// Path and optical-path shapes get two array arguments, while every other shape gets one
		// flat list; with parents shape0 and shape1 and the single param 2 this gives "new
		// geom.Path2D([shape0,shape1],["2"])". This branch reads getParents without a null check.
		if(s instanceof OpticalPathShape2D || s instanceof org.dornenor.simphy.geom.Path2D ) {
			String parentArray="[";
			for(org.dornenor.simphy.geom.Shape2D parent : s.getParents()) {
				parentArray+=shapeNames.get(parent)+",";
			}
			// Drops the trailing comma; with no parents the text stays "[" and becomes "[]".
			parentArray=(parentArray.endsWith(",")?parentArray.substring(0,parentArray.length()-1):parentArray)+"]";
			
			String paramArray="[";
			for(String param : s.getParams()) {
				paramArray+="\""+escapeJs(param)+"\""+",";
			}
			paramArray=(paramArray.endsWith(",")?paramArray.substring(0,paramArray.length()-1):paramArray)+"]";
			
			sb.append("let "+name+" = new "+classname+"("+parentArray+","+paramArray+");\n");

		}else {
			ArrayList<String> args = new ArrayList<>();
			// A null parent or param list is skipped, so a shape with neither is built as "new
			// X()".
			if(s.getParents()!=null) {
				for(org.dornenor.simphy.geom.Shape2D parent : s.getParents()) {
					args.add(shapeNames.get(parent));
				}
			}

			if(s.getParams()!=null) {
				for(String param : s.getParams()) {
					args.add("\""+escapeJs(param)+"\"");
				}
			}
			sb.append("let "+name+" = new "+classname+"("+joinList(args,",")+");\n");			
			
		}

		if(s.getName()!=null) {
			sb.append(name+"."+"setName(\""+escapeJs(s.getName())+"\");\n");	
		}
		
		sb.append("shapeManager.addShape("+name+")\n");
		
		if(s.isShowEqn()) {
			sb.append(name+"."+"setShowEqn(true);\n");	
		}
		
		if(s.isTouchable()==false) {
			sb.append(name+"."+"setTouchable(false);\n");	
		}
		
		
		// Only values that differ from the expected default are written: points are taken to show
		// their names by default, and other shapes are not.
		if(s instanceof Point2D) {
			
			if(s.isShowName()==false) {
				sb.append(name+"."+"setShowName(false);\n");	
			}
		}else {
			if(s.isShowName()==true) {
				sb.append(name+"."+"setShowName(true);\n");	
			}
		}
		
		
		if(s.isVisible()==false) {
			sb.append(name+"."+"setVisible(false);\n");	
		}

		
		if(s.getVisiblilityExpression()!=null) {
			sb.append(name+"."+"setVisiblilityExpression(\""+escapeJs(s.getVisiblilityExpression())+"\");\n");	
		}
		
		// Exact comparison, so any width other than the default constant, however close, is
		// written out.
		if(s.getLineWidth()!=Shape2D.DEFAULT_STROKE_WIDTH) {
			sb.append(name+"."+"setLineWidth("+s.getLineWidth()+");\n");	
		}
		if(s.getStrokeStyle()!=null) {
			sb.append(name+"."+"setStrokeStyle(\""+escapeJs(String.valueOf(s.getStrokeStyle()))+"\");\n");	
		}

		if(s.getFillStyle()!=null) {
			sb.append(name+"."+"setFillStyle(\""+escapeJs(String.valueOf(s.getFillStyle()))+"\");\n");	
		}	

		return sb.toString();
	}

	public static String escapeJs(String value) {
		String str = String.valueOf(value);
		StringBuilder out = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '"': out.append("\\\""); break;
			case '\'': out.append("\\'"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>' || c == '&') {
					out.append(String.format("\\u%04X", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	/**
	 * Removes just one trailing character, so the separator must be one character long, like the
	 * comma passed by serializeShape; an empty list gives "".
	 */
	private static String joinList(ArrayList<String> args, String separator) {
		if(args.size()==0){return "";}
		String joined = "";
		for(Object s:args) {
			joined+=s+separator;
		}
		joined=joined.substring(0,joined.length()-1);
		return joined;
	}


	// Not supported; always throws.
	public static final String exportHtmlFallback(String filePath, WorldSimulation world) {
		throw new Error("Unresolved compilation problems: \n\tThe type of the expression must be an array type but it resolved to Color\n\tThe type of the expression must be an array type but it resolved to Color\n\tThe type of the expression must be an array type but it resolved to Color\n\tThe type of the expression must be an array type but it resolved to Color\n\tThe method abs(int) in the type Math is not applicable for the arguments (Rotation)\n\tThe method toDegrees(double) in the type Math is not applicable for the arguments (Rotation)\n");
	}

	/**
	 * Returns a list of calls required to generate the given settings.
	 * 
	 * @param settings
	 *            the settings
	 * @return String
	 */
	private static final String settingsCode(Settings settings) {
		// Writes a statement for each setting that differs from the dyn4j default, using exact
		// comparison, so a settings object with all defaults gives an empty string. Each line
		// starts with four spaces and assumes a variable named settings in the surrounding code.
		StringBuilder sb = new StringBuilder();
		if (settings.getStepFrequency() != Settings.DEFAULT_STEP_FREQUENCY) {
			sb.append(INDENT_4).append("settings.setStepFrequency(").append(1 / settings.getStepFrequency())
					.append(");").append(NEWLINE);
		}
		if (settings.getMaximumTranslation() != Settings.DEFAULT_MAXIMUM_TRANSLATION) {
			sb.append(INDENT_4).append("settings.setMaximumTranslation(").append(settings.getMaximumTranslation())
					.append(");").append(NEWLINE);
		}
		if (settings.getMaximumRotation() != Settings.DEFAULT_MAXIMUM_ROTATION) {
			// Angles are changed to degrees and wrapped in Math.toRadians, so the generated source
			// reads in degrees but still passes radians.
			sb.append(INDENT_4).append("settings.setMaximumRotation(").append("Math.toRadians(")
					.append(Math.toDegrees(settings.getMaximumRotation())).append("));").append(NEWLINE);
		}
		if (!settings.isAutoSleepingEnabled()) {
			sb.append(INDENT_4).append("settings.setAutoSleepingEnabled(false);").append(NEWLINE);
		}
		if (settings.getSleepLinearVelocity() != Settings.DEFAULT_SLEEP_LINEAR_VELOCITY) {
			sb.append(INDENT_4).append("settings.setSleepLinearVelocity(").append(settings.getSleepLinearVelocity())
					.append(");").append(NEWLINE);
		}
		if (settings.getSleepAngularVelocity() != Settings.DEFAULT_SLEEP_ANGULAR_VELOCITY) {
			sb.append(INDENT_4).append("settings.setSleepAngularVelocity(").append("Math.toRadians(")
					.append(Math.toDegrees(settings.getSleepAngularVelocity())).append("));").append(NEWLINE);
		}
		if (settings.getSleepTime() != Settings.DEFAULT_SLEEP_TIME) {
			sb.append(INDENT_4).append("settings.setSleepTime(").append(settings.getSleepTime()).append(");")
					.append(NEWLINE);
		}
		if (settings.getVelocityConstraintSolverIterations() != Settings.DEFAULT_SOLVER_ITERATIONS) {
			sb.append(INDENT_4).append("settings.setVelocityConstraintSolverIterations(")
					.append(settings.getVelocityConstraintSolverIterations()).append(");").append(NEWLINE);
		}
		if (settings.getPositionConstraintSolverIterations() != Settings.DEFAULT_SOLVER_ITERATIONS) {
			sb.append(INDENT_4).append("settings.setPositionConstraintSolverIterations(")
					.append(settings.getPositionConstraintSolverIterations()).append(");").append(NEWLINE);
		}
		if (settings.getWarmStartDistance() != Settings.DEFAULT_WARM_START_DISTANCE) {
			sb.append(INDENT_4).append("settings.setWarmStartDistance(").append(settings.getWarmStartDistance())
					.append(");").append(NEWLINE);
		}
		if (settings.getRestitutionVelocity() != Settings.DEFAULT_RESTITUTION_VELOCITY) {
			sb.append(INDENT_4).append("settings.setRestitutionVelocity(").append(settings.getRestitutionVelocity())
					.append(");").append(NEWLINE);
		}
		if (settings.getLinearTolerance() != Settings.DEFAULT_LINEAR_TOLERANCE) {
			sb.append(INDENT_4).append("settings.setLinearTolerance(").append(settings.getLinearTolerance())
					.append(");").append(NEWLINE);
		}
		if (settings.getAngularTolerance() != Settings.DEFAULT_ANGULAR_TOLERANCE) {
			sb.append(INDENT_4).append("settings.setAngularTolerance(").append("Math.toRadians(")
					.append(Math.toDegrees(settings.getAngularTolerance())).append("));").append(NEWLINE);
		}
		if (settings.getMaximumLinearCorrection() != Settings.DEFAULT_MAXIMUM_LINEAR_CORRECTION) {
			sb.append(INDENT_4).append("settings.setMaximumLinearCorrection(")
					.append(settings.getMaximumLinearCorrection()).append(");").append(NEWLINE);
		}
		if (settings.getMaximumAngularCorrection() != Settings.DEFAULT_MAXIMUM_ANGULAR_CORRECTION) {
			sb.append(INDENT_4).append("settings.setMaximumAngularCorrection(").append("Math.toRadians(")
					.append(Math.toDegrees(settings.getMaximumAngularCorrection())).append("));").append(NEWLINE);
		}
		if (settings.getBaumgarte() != Settings.DEFAULT_BAUMGARTE) {
			sb.append(INDENT_4).append("settings.setBaumgarte(").append(settings.getBaumgarte()).append(");")
					.append(NEWLINE);
		}
		return sb.toString();
	}

	/**
	 * Returns a list of calls required to generate the given mass values.
	 * 
	 * @param mass
	 *            the mass
	 * @return String
	 */
	private static final String massCode(Mass mass) {
		StringBuilder sb = new StringBuilder();
		// Works on a copy, so the caller's Mass keeps its type; the printed constructor always
		// describes a normal mass with the copy's center, mass and inertia.
		Mass nmass = new Mass(mass);
		nmass.setType(MassType.NORMAL);
		sb.append("new Mass(").append("new Vector2(").append(nmass.getCenter().x).append(", ").append(nmass.getCenter().y)
				.append("), ").append(nmass.getMass()).append(", ").append(nmass.getInertia()).append(")");
		return sb.toString();
	}

	/**
	 * Returns a constructor to generate the given vector.
	 * 
	 * @param v
	 *            the vector
	 * @return String
	 */
	private static final String vectorCode(Vector2 v) {
		StringBuilder sb = new StringBuilder();
		// Coordinates are added with StringBuilder's double formatting, so 1 prints as "1.0".
		sb.append("new Vector2(").append(v.x).append(", ").append(v.y).append(")");
		return sb.toString();
	}

	// Not supported; always throws.
	private static final String convexCode(Convex convex, String indent) {
		throw new Error("Unresolved compilation problems: \n\tThe method abs(int) in the type Math is not applicable for the arguments (Rotation)\n\tThe method toDegrees(double) in the type Math is not applicable for the arguments (Rotation)\n");
	}

	/**
	 * Returns a list of calls to generate the given filter.
	 * 
	 * @param filter
	 *            the filter
	 * @param indent
	 *            the amount of white space to insert in front of the constructor
	 * @return String
	 * @throws UnsupportedOperationException
	 *             if the filter wasn't a CategoryFilter
	 */
	private static final String filterCode(Filter filter, String indent) {
		StringBuilder sb = new StringBuilder();
		// skip if it's the default filter
		if (filter != Filter.DEFAULT_FILTER) {
			if (filter instanceof CategoryFilter) {
				CategoryFilter cf = (CategoryFilter) filter;
				// Assumes the generated code has a body variable named bf; category and mask are
				// printed as plain numbers.
				sb.append(indent).append("bf.setFilter(new CategoryFilter(").append(cf.getCategory()).append(", ")
						.append(cf.getMask()).append("));").append(NEWLINE);
			} else {
				// Any filter type other than CategoryFilter stops the export with a localized
				// message that names the filter class.
				throw new UnsupportedOperationException(MessageFormat
						.format(Messages.lookup("exception.persist.unknownClass"), filter.getClass().getName()));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a list of calls to generate the given ray.
	 * 
	 * @param r
	 *            the ray
	 * @param indent
	 *            the amount of white space to insert in front of the constructor
	 * @return String
	 */
	private static final String rayCode(SimphyRay r, String indent) {
		StringBuilder sb = new StringBuilder();

		// The three lines depend on each other: the results list and ray are declared first, and
		// the raycast call then fills results. The caller must not emit two of these snippets in
		// the same scope, since the variable names are fixed.
		sb.append(indent).append("List<RaycastResult> results = new ArrayList<RaycastResult>();").append(NEWLINE);
		sb.append(indent).append("Ray ray = new Ray(").append(vectorCode(r.getStart())).append(", ")
				.append("Math.toRadians(").append(Math.toDegrees(r.getDirection())).append(")").append(");")
				.append(NEWLINE);
		// Arguments after the length are a literal null, the ray's ignore-sensors flag, a literal
		// true and the ray's all flag, in that order.
		sb.append(indent).append("world.raycast(ray, ").append(r.getLength()).append(", ").append("null, ")
				.append(r.isIgnoreSensors()).append(", ").append("true, ").append(r.isAll()).append(", ")
				.append("results);").append(NEWLINE);

		return sb.toString();
	}

}
