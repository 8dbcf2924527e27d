package org.dornenor.simphy;

import java.awt.Font;
import java.awt.SystemColor;

import org.dyn4j.dynamics.CoefficientMixer;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * Static-only store of display, physics and selection settings. Most fields are public and written
 * directly. The accessors add no checks except where a method says otherwise.
 */
@SuppressWarnings("all")
public class AppSettings
{
  public static String emptyText = "";
  /** Language code read from config.properties at start, empty for the default locale. */
  public static String language = "";
  public static double decayRate = 0.96;
  /**
   * Computed once at class load, so 1 / 0.96 is about 1.0417. Assigning decayRate later does not
   * update this value.
   */
  public static double inverseDecayRate = (1 / decayRate);

  private static boolean simulating = true;
  private static boolean showGrid = true;
  private static boolean showAxes = false;
  private static boolean showForces = true;
  private static boolean showVelocities = false;
  private static boolean showCenterMarks = true;
  private static Color fillColor = new Color(0.4f, 0.74f, 0.6f, 1f);
  private static boolean showOutlines = true;
  private static Color gridColor = new Color(1, 1, 0.78f, 1f);
  private static boolean showAxisLabels = true;
  private static Color textColor = new Color(0, 0, 0, 1f);
  private static boolean showMeasurements = false;
  private static Color measurementColor = new Color(0.8f, 0.8f, 0.8f, 1f);
  private static boolean showMarkers = false;
  private static Color markerColor = new Color(1, 0, 0, 1f);
  private static Color velocityColor = new Color(0.5f, 0.92f, 0.4f, 1f);
  private static Color forceColor = new Color(0.15f, 0.38f, 0.1f, 1f);
  private static boolean showHighlights = false;
  private static Color backgroundColor = new Color(1f, 0.8f, 0.8f, 1f);
  private static boolean showBackground = true;
  private static Color foregroundColor = new Color(1, 1, 1, 1f);
  private static boolean showShadows = false;
  private static Color shadowColor = new Color(1, 0, 1, 1f);
  private static boolean showContacts = true;
  private static boolean showJoints = true;
  private static boolean showAngles = true;
  private static boolean showLabels = true;
  private static boolean showDebugInfo = true;
  private static Color selectionColor = new Color(0.5f, 0.5f, 1f, 1f);
  private static boolean showVelocityVectors = true;
  private static Color overlayColor = new Color(0.87f, 0.87f, 0.87f, 0.6f);
  protected static double sleepThreshold = 0.25;
  private static boolean showHud = false;
  private static boolean showGraph = false;
  private static boolean showLegend = true;
  private static Color panelColor = null;
  private static boolean showBorders = false;
  private static Color borderColor = new Color(1, 1, 0, 1f);
  private static boolean showFills = false;
  private static Color accentColor = new Color(1f, 0.6f, 0f, 1f);
  private static boolean showAccents = false;
  private static boolean showGlow = false;

  private static int frictionMode = 0;
  private static int restitutionMode = 1;
  static CoefficientMixer mixer = CoefficientMixer.DEFAULT_MIXER;
  /**
   * gravity refers to the library's EARTH_GRAVITY object itself. Changing its components in place
   * changes that shared constant.
   */
  public static Vector2 gravity = World.EARTH_GRAVITY;

  private static boolean resizeLocked = false;
  public static int windowWidth = 800;
  public static int windowHeight = 600;
  public static boolean antialias = true;
  public static boolean vsync = false;

  /**
   * themeIds is the same array as Gui.DEFAULT_THEME, so writes through either name affect both.
   */
  public static int[] themeIds = Gui.DEFAULT_THEME;
  private static Color[] palette;
  private static Color[] shadedPalette;
  public static boolean darkTheme = false;

  public static int historyLength = 10;
  public static boolean showFps = true;
  public static boolean showWelcome = true;

  public static boolean smoothing = true;
  public static double zoomFactor = 0.9;
  public static boolean paused = false;
  public static int gridSpacing = 10;
  public static int majorGridSpacing = 20;

  public static int maxTrailLength = 100;
  /** The right-drag preference: when set, a right drag pans the view instead of rotating the body under the pointer. */
  public static boolean debugMode = false;
  public static boolean wrapText = true;
  public static boolean snapToGrid = false;

  public static Color defaultColor = Color.RED;
  /**
   * Indexed by the same itemID as labels and labelVisible; all three hold 11 entries. Entries 1
   * and 2, and 3 and 4, start with equal values but are distinct objects.
   */
  private static Color[] bodyColors = {
    new Color(0.2f, 0.44f, 0.1f, 0.8f), 
    new Color(0.0f, 0.4f, 1f, 0.9f), 
    new Color(0.0f, 0.4f, 1f, 0.9f), 
    new Color(0.6f, 0.2f, 0.0f, 0.9f), 
    new Color(0.6f, 0.2f, 0.0f, 0.9f), 
    new Color(0.6f, 0.3f, 0.4f, 0.9f), 
    new Color(0.4f, 0.4f, 0.8f, 0.9f), 
    new Color(0.1f, 0.4f, 0.1f, 0.9f), 
    new Color(0.4f, 0.4f, 0.4f, 0.9f), 
    new Color(0.4f, 0.4f, 0.6f, 0.9f), 
    new Color(0.4f, 0.4f, 0.8f, 0.9f), 
  };

  /**
   * Must keep the same length as labelVisible and bodyColors, since all three are read with one
   * itemID.
   */
  private static String[] labels = { "Mg", "f", "N", "T", "R", "kx", "Fe", "F", "Fps", "Fcf", "Fcori" };
  private static boolean[] labelVisible = { true, true, true, true, true, 
    true, true, true, true, true, true };

  public static boolean showToolbar = true;
  public static boolean showStatusBar = true;
  public static boolean showInspector = false;
  public static boolean showTimeline = false;
  public static boolean logEvents = false;
  public static boolean recordHistory = true;
  public static boolean exportOnExit = false;
  public static boolean confirmExit = true;
  public static boolean autoSave = true;
  public static boolean invertAxes = false;
  public static boolean snapshotEnabled = true;
  /** Whether the x axis is labelled in multiples of pi. */
  public static boolean trigAxis = false;
  /** Whether the world bounds are drawn. */
  private static boolean drawBounds = true;
  private static double minimumSpeed = 0.1;
  private static double maximumSpeed = 0.2;
  private static double springStiffness = 0.001;
  private static double springDamping = 0.001;
  private static boolean autoFit = false;
  private static boolean autoScale = true;
  private static boolean redrawOnChange = true;
  private static boolean autoRedraw = true;

  private static Color hoverColor = new Color(0.2f, 0.8f, 0.4f, 1f);
  private static Color pressedColor = new Color(0.2f, 0.8f, 0.4f, 1f);

  public static void applyTheme(boolean dark)
  {
    darkTheme = dark;
    if (dark) {
      @SuppressWarnings("unused")
      Color white = new Color(0, 64, 84);
      white = Color.WHITE;
      Color yellow = Color.YELLOW;
      setSelectionColor(yellow.copy());
      setOverlayColor(white.copy().setTransparency(0.3f));
      // getPalette returns the cached array itself, so the assignments below replace entries in
      // place. Anyone already holding that array sees the new colours.
      palette = getPalette();
      palette[0] = Color.fromInts(31, 223, 255, 255).darker();
      palette[1] = Color.fromInts(255, 181, 39, 255).darker();
      palette[2] = Color.fromInts(181, 230, 29, 255).darker();
      palette[3] = Color.fromInts(255, 188, 211, 255).darker();
      palette[4] = Color.fromInts(176, 189, 201, 255).darker();
      palette[5] = Color.fromInts(255, 211, 0, 255).darker();
      palette[6] = Color.fromInts(181, 227, 193, 255).darker();
      palette[7] = Color.fromInts(0, 213, 255, 255).darker();
      palette[8] = Color.fromInts(153, 217, 255, 255).darker();
      palette[9] = Color.fromInts(151, 217, 204, 255).darker();
      palette[10] = Color.fromInts(196, 213, 150, 255).darker();
      palette[11] = Color.fromInts(125, 251, 116, 255).darker();
      palette[12] = Color.fromInts(251, 160, 252, 255).darker();
      // Writes into the existing shadedPalette array rather than creating one. getShadedPalette
      // must therefore have run at least once before this call.
      for (int i = 0; i < palette.length; i++) {
        // The shaded entries are taken from the palette after the overwrites above, so in dark
        // mode they derive from the new darker colours.
        shadedPalette[i] = palette[i].brighter().brighter();
      }
      velocityColor = new Color(0.5f, 0.92f, 0.4f, 1f);
      forceColor = new Color(0.15f, 0.38f, 0.1f, 1f);
      // Replaces the array rather than its entries, so arrays obtained earlier from getBodyColors
      // keep the old colours.
      bodyColors = new Color[] {
        new Color(1.0f, 1.0f, 1.0f, 0.8f), 
        new Color(192, 255, 192), 
        new Color(192, 255, 192), 
        new Color(255, 179, 0), 
        new Color(192, 255, 192), 
        new Color(255, 255, 128), 
        new Color(255, 255, 128), 
        new Color(192, 192, 255), 
        new Color(0.9f, 0.4f, 1f, 0.9f), 
        new Color(0.9f, 0.4f, 1f, 0.9f), 
        new Color(192, 192, 255), 
      };
      fillColor = new Color(0.8f, 0.84f, 0.6f, 1f);
      textColor = new Color(1, 1, 1, 1f);
      hoverColor = new Color(0.8f, 0.8f, 0.2f, 1f);
      pressedColor = new Color(0.9f, 0.8f, 0.2f, 1f);
      foregroundColor = new Color(1, 1, 1, 0.9f);
      markerColor = new Color(Color.CYAN);
      shadowColor = new Color(1, 0.5f, 1, 1f);
      defaultColor = new Color(224, 224, 224);
      // Circuit rendering has its own theme flag, which is kept in step here. The light branch
      // does the same with false.
      CircuitManager.setDarkTheme(true);
    }
    else {
      Color white = Color.WHITE;
      Color black = Color.BLACK;
      setSelectionColor(Color.CYAN.copy());
      setOverlayColor(Color.LIGHTGREY.copy().setTransparency(0.9f));
      // Shape2D.selectedColor is set to the same object that getSelectionColor returns, not to a
      // separate copy.
      Shape2D.selectedColor = getSelectionColor();
      Shape2D.selectedColor.setTransparency(0.25f);
      palette = getPalette();
      palette[0] = Color.fromInts(21, 183, 255, 255);
      palette[1] = Color.fromInts(255, 181, 39, 255);
      palette[2] = Color.fromInts(181, 230, 29, 255);
      palette[3] = Color.fromInts(255, 188, 211, 255);
      palette[4] = Color.fromInts(176, 189, 201, 255);
      palette[5] = Color.fromInts(255, 211, 0, 255);
      palette[6] = Color.fromInts(181, 227, 193, 255);
      palette[7] = Color.fromInts(0, 213, 255, 255);
      palette[8] = Color.fromInts(153, 217, 255, 255);
      palette[9] = Color.fromInts(151, 217, 204, 255);
      palette[10] = Color.fromInts(196, 213, 150, 255);
      palette[11] = Color.fromInts(125, 251, 116, 255);
      palette[12] = Color.fromInts(251, 160, 252, 255);
      // As in the dark branch, the palette is replaced first, so each shaded entry is a darker
      // copy of the new colour.
      for (int i = 0; i < palette.length; i++) {
        shadedPalette[i] = palette[i].darker();
      }
      velocityColor = new Color(0.8f, 0.92f, 0.4f, 0.75f);
      forceColor = new Color(0.9f, 0.87f, 0.9f, 1f);
      bodyColors = new Color[] {
        new Color(0.2f, 0.44f, 0.1f, 0.8f), 
        new Color(0, 0.4f, 1f, 0.9f), 
        new Color(0, 0.4f, 1f, 0.9f), 
        new Color(0.6f, 0.2f, 0, 0.9f), 
        new Color(0.6f, 0.2f, 0, 0.9f), 
        new Color(0.6f, 0.3f, 0.4f, 0.9f), 
        new Color(0.4f, 0.4f, 0.8f, 0.9f), 
        new Color(0.1f, 0.4f, 0.1f, 0.9f), 
        new Color(0.4f, 0.4f, 0.4f, 0.9f), 
        new Color(0.4f, 0.4f, 0.6f, 0.9f), 
        new Color(0.4f, 0.4f, 0.8f, 0.9f), 
      };
      fillColor = new Color(0.4f, 0.74f, 0.6f, 1f);
      textColor = new Color(0, 0, 0, 1f);
      hoverColor = new Color(0.2f, 0.8f, 0.4f, 1f);
      pressedColor = new Color(0.2f, 0.8f, 0.4f, 1f);
      foregroundColor = new Color(1, 1, 1, 1f);
      markerColor = new Color(1, 0, 0, 1f);
      shadowColor = new Color(1, 0, 1, 1f);
      defaultColor = new Color(64, 64, 64);
      CircuitManager.setDarkTheme(false);
    }
  }

  /**
   * Each channel falls in [minIntensity, 1). Out-of-range minIntensity, above 1 or below 0, is
   * treated as 0. With 0.6, each of red, green and blue lies between 0.6 and 1.
   */
  public static final Color randomColor(float minIntensity, float transparency)
  {
    float q = 1f;
    if (minIntensity > q)
      minIntensity = 0f;
    // q - q is 0, so this is the lower bound.
    if (minIntensity < q - q)
      minIntensity = 0f;
    float intensity = q - minIntensity;
    float red = (float) Math.random() * intensity + minIntensity;
    float green = (float) Math.random() * intensity + minIntensity;
    float blue = (float) Math.random() * intensity + minIntensity;
    return new Color(red, green, blue, transparency);
  }

  /**
   * Builds the 13-entry palette on first use and returns the same array afterwards.
   */
  public static Color[] getPalette()
  {
    if (palette != null) {
      return palette;
    }
    palette = new Color[13];
    palette[0] = Color.fromInts(11, 243, 255, 255);
    palette[1] = Color.fromInts(255, 181, 39, 255);
    palette[2] = Color.fromInts(181, 230, 29, 255);
    palette[3] = Color.fromInts(255, 188, 211, 255);
    palette[4] = Color.fromInts(176, 189, 201, 255);
    palette[5] = Color.fromInts(255, 211, 0, 255);
    palette[6] = Color.fromInts(181, 227, 193, 255);
    palette[7] = Color.fromInts(0, 213, 255, 255);
    palette[8] = Color.fromInts(153, 217, 255, 255);
    palette[9] = Color.fromInts(151, 217, 204, 255);
    palette[10] = Color.fromInts(196, 213, 150, 255);
    palette[11] = Color.fromInts(125, 251, 116, 255);
    palette[12] = Color.fromInts(251, 160, 252, 255);
    return palette;
  }

  public static final Color getPaletteColor(int itemID)
  {
    // Indices wrap modulo 12, so 14 maps to entry 2 and 12 maps to entry 0. itemID must be
    // non-negative: Java's % keeps the sign, and a negative index throws.
    itemID = itemID % 12;
    return getPalette()[itemID];
  }

  public static final Color randomPaletteColor()
  {
    Color[] palette = getPalette();
    double s = Math.random();
    // palette.length - 2 is 11, so the index is rounded into 0..11. The two end values are each
    // half as likely as any inner one, and entry 12 is never returned.
    int id = (int) Math.round(s * (palette.length - 1 - 1));
    return palette[id];
  }

  public static Color[] getShadedPalette()
  {
    if (shadedPalette != null) {
      return shadedPalette;
    }
    // clone copies only the array, so assigning shaded entries leaves the slots of palette
    // untouched. Dark theme brightens twice and light theme darkens once, following darkTheme at
    // the moment of the first call. After that the cached array is returned.
    Color shadedPalette[] = getPalette().clone();
    for (int i = 0; i < shadedPalette.length; i++) {
      shadedPalette[i] = (darkTheme ? shadedPalette[i].brighter().brighter() : shadedPalette[i].darker());
    }
    AppSettings.shadedPalette = shadedPalette;
    return AppSettings.shadedPalette;
  }

  public static final Color getShadedColor(int itemID)
  {
    itemID = itemID % 12;
    return getShadedPalette()[itemID];
  }

  public static final Color randomShadedColor()
  {
    Color[] palette = getShadedPalette();
    double s = Math.random();
    // Same range as randomPaletteColor: an index in 0..11 over the shaded array.
    int id = (int) Math.round(s * (palette.length - 2));
    return palette[id];
  }

  public static void setMixerModes(final int fm, final int rm)
  {
    frictionMode = fm;
    restitutionMode = rm;
    // The pair (0, 1) selects the library default mixer instead of the custom one.
    if (fm != 0 || rm != 1) {
    	// The anonymous mixer reads frictionMode and restitutionMode each time it is called, not
    	// at creation. A later call to setMixerModes therefore changes the behaviour of a mixer
    	// that a world already holds. Mode 1 picks the smaller coefficient, mode 2 the larger, and
    	// any other value the geometric mean, e.g. 0.25 and 0.64 give 0.4.
    	mixer = new CoefficientMixer() {
  			@Override
  			public double mixFriction(double f1, double f2) {
  				switch (frictionMode) {
  					case 1 : 
  						return Math.min(f1, f2);
  					case 2 : 
  						return Math.max(f1, f2);
  					default :
  						return Math.sqrt(f1 * f2);
  				}
  			}
  			@Override
  			public double mixRestitution(double r1, double r2) {
  				switch (restitutionMode) {
					case 1 : 
						return Math.min(r1, r2);
					case 2 : 
						return Math.max(r1, r2);
					default :
						return Math.sqrt(r1 * r2);
				}
  			}
  		};
  		// With no simulation yet, the new mixer is only stored in the static field.
  		if (SimphyFrame.instance.simulation != null)
  			SimphyFrame.instance.simulation.getWorld().setCoefficientMixer(mixer);
    } else {
    	mixer = CoefficientMixer.DEFAULT_MIXER;
    	if (SimphyFrame.instance != null && SimphyFrame.instance.simulation != null)
    		SimphyFrame.instance.simulation.getWorld().setCoefficientMixer(mixer);
    }
  }

  public static int getFrictionMode()
  {
    return frictionMode;
  }

  public static int getRestitutionMode()
  {
    return restitutionMode;
  }

  /**
   * A fresh array in the order {friction, restitution}, so changes to it do not reach the
   * settings.
   */
  public static int[] getMixerModes()
  {
	return new int[] {frictionMode, restitutionMode};
  }

  /**
   * Returns the live array, not a copy, so a caller's writes change the settings directly.
   */
  public static Color[] getBodyColors()
  {
    return bodyColors;
  }

  public static void setBodyColors(Color[] color)
  {
    bodyColors = color;
  }

  public static String[] getLabels()
  {
    return labels;
  }

  /**
   * Replaces the array itself. A new array of a different length breaks the shared-index rule with
   * labelVisible and bodyColors.
   */
  public static void setLabels(String[] text)
  {
    labels = text;
  }

  public static boolean[] getLabelVisibility()
  {
    return labelVisible;
  }

  public static void setLabelVisibility(boolean[] labelVisible)
  {
    AppSettings.labelVisible = labelVisible;
  }

  /**
   * The primitive is autoboxed. An itemID outside 0..10 throws for the default array.
   */
  public static Boolean isLabelVisible(int itemID)
  {
    return labelVisible[itemID];
  }

  public static void setLabelVisible(int itemID, boolean value)
  {
    labelVisible[itemID] = value;
  }

  public static Color getBodyColor(int itemID)
  {
    return bodyColors[itemID];
  }

  /**
   * Copies into the existing Color object, so anything already holding getBodyColor(itemID) sees
   * the change. The other colour setters store the new reference instead.
   */
  public static void setBodyColor(int itemID, Color color)
  {
    bodyColors[itemID].set(color);
  }

  public static String getLabel(int itemID)
  {
    return labels[itemID];
  }

  public static void setLabel(int itemID, String text)
  {
    labels[itemID] = text;
  }


  public static final int bufferWidth = 4096;
  public static final int bufferHeight = 4096;
  public static double timeStep = 0.01;
  public static double cursorStep = 0.05;
  public static int titleFontSize = 21;
  public static String fontName = "Dialog";
  public static int fontSize = 14;
  public static int fontStyle = Font.PLAIN;
  public static String labelFontName = "Dialog";
  public static int labelFontSize = 16;
  public static int labelFontStyle = Font.PLAIN;
  public static int precision = 3;
  private static double epsilon = 0.0000001;
  public static double selectionAngle = 0.0;
  public static double selectionOffset = 0.0;
  public static boolean selectionFlipped = false;
  public static Vector2 selectionCenter = new Vector2();
  public static boolean showPoints = false;
  public static boolean showNormals = false;
  public static boolean showGridLabels = false;
  public static boolean showRulers = false;
  public static boolean showMinimap = true;
  private static SimphyBody selectedBody;
  private static boolean selectionActive = false;

  /**
   * Returns the selectedBody.
   * @return
   */
  public static SimphyBody getSelectedBody()
  {
    return selectedBody;
  }

  /**
   * Sets the selectedBody.
   * @param body
   */
  public static void setSelectedBody(SimphyBody body)
  {
    if (body == null) {
      clearSelectedBody();
      return;
    }
    selectedBody = body;
    selectionActive = true;
    selectionCenter = body.getWorldCenter();
    // The body's rotation is used only while showNormals is on. Otherwise the selection axes stay
    // aligned with the world axes.
    selectionAngle = (showNormals ? body.getTransform().getRotationAngle() : 0.0);
    selectionOffset = 0.0;
  }

  /**
   * Resets angle, center, offset and flip, but leaves selectionActive as it was.
   */
  public static void clearSelectedBody()
  {
    selectionAngle = 0.0;
    selectionCenter = new Vector2();
    selectionFlipped = false;
    selectedBody = null;
    selectionOffset = 0.0;
  }

  public static Vector2 getSelectionCenter()
  {
    if (!selectionActive) {
      return new Vector2(); // Return default (0,0) when no selection
    }
    return selectionCenter;
  }

  public static double getSelectionAngle()
  {
    if (!selectionActive) {
      return 0.0; // Return default angle when no selection
    }
    return selectionAngle;
  }

  public static boolean hasSelection()
  {
    return selectionActive;
  }

  public static void setHasSelection(boolean hasSelection)
  {
    selectionActive = hasSelection;
  }

  /**
   * Maps a point from the selection's local frame to world space: optional x/y swap, rotation by
   * selectionAngle, then translation by selectionCenter. With angle pi/2 and center (1, 0), the
   * local point (1, 0) becomes (1, 1).
   */
  public static Vector2 localToWorld(Vector2 localPoint)
  {
    if (!selectionActive) {
      return localPoint; // No transformation when no selection
    }
    Vector2 temp = localPoint;
    if (selectionFlipped) {
      temp = new Vector2(temp.y, temp.x);
    }
    // copy() keeps the caller's vector unchanged when no swap has made a fresh one.
    temp = temp.copy().rotate(selectionAngle);
    temp.add(selectionCenter);
    return temp;
  }

  /**
   * Expresses a vector in the selection's rotated axes, without translation. ax and ay are unit
   * vectors at -selectionAngle and 90 degrees from it, with the sign of that offset reversed when
   * flipped. The two results are swapped when flipped. At angle 0 and unflipped, a point comes
   * back unchanged.
   */
  public static Vector2 projectToAxes(Vector2 point)
  {
    if (!selectionActive) {
      return point; // No projection when no selection
    }
    Vector2 ax = new Vector2(-selectionAngle);
    Vector2 ay = new Vector2(-selectionAngle + (selectionFlipped ? -Math.PI / 2 : Math.PI / 2));
    return selectionFlipped ? new Vector2(point.dot(ay), point.dot(ax)) : new Vector2(point.dot(ax), point.dot(ay));
  }

  /**
   * Inverse of localToWorld, with the steps in reverse order: subtract the center, rotate by
   * -selectionAngle, then swap. With angle pi/2 and center (1, 0), the point (1, 1) gives (1, 0)
   * back.
   */
  public static Vector2 worldToLocal(Vector2 point)
  {
    if (!selectionActive) {
      return point; // No transformation when no selection
    }
    // difference returns a new vector, so the in-place rotate below does not touch the caller's
    // point.
    point = point.difference(selectionCenter);
    point.rotate(-selectionAngle);
    if (selectionFlipped) {
      point = new Vector2(point.y, point.x);
    }
    return point;
  }

  /**
   * Counterpart of projectToAxes, using axes at +selectionAngle. Like projectToAxes, it ignores
   * selectionCenter.
   */
  public static Vector2 projectFromAxes(Vector2 point)
  {
    if (!selectionActive) {
      return point; // No projection when no selection
    }
    Vector2 ax = new Vector2(selectionAngle);
    Vector2 ay = new Vector2(selectionAngle + Math.PI / 2);
    return selectionFlipped ? new Vector2(point.dot(ay), point.dot(ax)) : new Vector2(point.dot(ax), point.dot(ay));
  }

  /**
   * Splits a vector into its part along the rotated x axis and the perpendicular remainder. The
   * two always sum to the input. With angle 0, (3, 4) gives (3, 0) and (0, 4). The order is
   * swapped when flipped.
   */
  public static Vector2[] splitAlongAxes(Vector2 vector)
  {
    if (!selectionActive) {
      // Return components aligned with coordinate axes
      return new Vector2[] {
        new Vector2(vector.x, 0.0), 
        new Vector2(0.0, vector.y) 
      };
    }
    Vector2 ax = new Vector2(1, 0);
    ax.rotate(selectionAngle);
    // multiply scales ax in place, which is harmless because ax is local.
    Vector2 axisComponent = ax.multiply(vector.dot(ax));
    return selectionFlipped 
        ? new Vector2[] {
          vector.difference(axisComponent), 
          axisComponent
        } 
        : new Vector2[] { 
          axisComponent, 
          vector.difference(axisComponent) 
        };
  }

  public static void setPrecision(int precision)
  {
    // Zero or negative precision is ignored, leaving both precision and epsilon unchanged.
    if (precision <= 0)
      return;
    long one = 1;
    // Builds 10^(precision + 3) in a long, which stays exact up to precision 15, i.e. 10^18.
    // Precision 3 gives 10^6, and precision 5 gives 10^8.
    for (int i = 0; i < precision + 3; i++) {
      one *= 10;
    }
    // The min caps epsilon at 1e-6. Precision 1 would give 1e-4 but stores 1e-6, and precision 5
    // stores 1e-8.
    epsilon = Math.min(0.000001, 1 / (double) one);
    AppSettings.precision = precision;
  }

  public static int getPrecision()
  {
    return precision;
  }

  public static double getEpsilon()
  {
    return epsilon;
  }

  public double getScaleFactor()
  {
    return RenderUtilities.scaleFactor;
  }


  /**
   * @return the simulating
   * @uml.property  name="simulating"
   */
  public static synchronized boolean isSimulating()
  {
    return simulating;
  }

  /**
   * @param simulate  the simulating to set
   * @uml.property  name="simulating"
   */
  public static synchronized void setSimulating(boolean simulate)
  {
    AppSettings.simulating = simulate;
  }

  /**
   * @return the showGrid
   * @uml.property  name="showGrid"
   */
  public static synchronized boolean isShowGrid()
  {
    return showGrid;
  }

  /**
   * @param showGrid  the showGrid to set
   * @uml.property  name="showGrid"
   */
  public static synchronized void setShowGrid(boolean showGrid)
  {
    AppSettings.showGrid = showGrid;
  }

  /**
   * @return the showAxes
   * @uml.property  name="showAxes"
   */
  public static synchronized boolean isShowAxes()
  {
    return showAxes;
  }

  /**
   * @param showAxes  the showAxes to set
   * @uml.property  name="showAxes"
   */
  public static synchronized void setShowAxes(boolean showAxes)
  {
    AppSettings.showAxes = showAxes;
  }

  /**
   * @return the showForces
   * @uml.property  name="showForces"
   */
  public static synchronized boolean isShowForces()
  {
    return showForces;
  }

  /**
   * @param showForces  the showForces to set
   * @uml.property  name="showForces"
   */
  public static synchronized void setShowForces(boolean showForces)
  {
    AppSettings.showForces = showForces;
  }

  /**
   * @return the showVelocities
   * @uml.property  name="showVelocities"
   */
  public static synchronized boolean isShowVelocities()
  {
    return showVelocities;
  }

  /**
   * @param showVelocities  the showVelocities to set
   * @uml.property  name="showVelocities"
   */
  public static synchronized void setShowVelocities(boolean showVelocities)
  {
    AppSettings.showVelocities = showVelocities;
  }

  /**
   * @return the showContacts
   * @uml.property  name="showContacts"
   */
  public static synchronized boolean isShowContacts()
  {
    return showContacts;
  }

  /**
   * @param showContacts  the showContacts to set
   * @uml.property  name="showContacts"
   */
  public static synchronized void setShowContacts(boolean showContacts)
  {
    AppSettings.showContacts = showContacts;
  }

  /**
   * @return the showJoints
   * @uml.property  name="showJoints"
   */
  public static synchronized boolean isShowJoints()
  {
    return showJoints;
  }

  /**
   * @param showJoints  the showJoints to set
   * @uml.property  name="showJoints"
   */
  public static synchronized void setShowJoints(boolean showJoints)
  {
    AppSettings.showJoints = showJoints;
  }

  /**
   * @return the showAngles
   * @uml.property  name="showAngles"
   */
  public static synchronized boolean isShowAngles()
  {
    return showAngles;
  }

  /**
   * @param showAngles  the showAngles to set
   * @uml.property  name="showAngles"
   */
  public static synchronized void setShowAngles(boolean showAngles)
  {
    AppSettings.showAngles = showAngles;
  }

  /**
   * @return the showLabels
   * @uml.property  name="showLabels"
   */
  public static synchronized boolean isShowLabels()
  {
    return showLabels;
  }

  /**
   * @param showLabels  the showLabels to set
   * @uml.property  name="showLabels"
   */
  public static synchronized void setShowLabels(boolean showLabels)
  {
    AppSettings.showLabels = showLabels;
  }

  /**
   * @param showDebugInfo  the showDebugInfo to set
   * @uml.property  name="showDebugInfo"
   */
  public static synchronized void setShowDebugInfo(boolean showDebugInfo)
  {
    AppSettings.showDebugInfo = showDebugInfo;
  }

  /**
   * @return the showDebugInfo
   * @uml.property  name="showDebugInfo"
   */
  public static boolean isShowDebugInfo()
  {
    return showDebugInfo;
  }

  /**
   * @return the showCenterMarks
   * @uml.property  name="showCenterMarks"
   */
  public static boolean isShowCenterMarks()
  {
    return showCenterMarks;
  }

  /**
   * @param showCenterMarks  the showCenterMarks to set
   * @uml.property  name="showCenterMarks"
   */
  public static void setShowCenterMarks(boolean showCenterMarks)
  {
    AppSettings.showCenterMarks = showCenterMarks;
  }

  /**
   * @return the fillColor
   * @uml.property  name="fillColor"
   */
  public static Color getFillColor()
  {
    return fillColor;
  }

  /**
   * @param fillColor  the fillColor to set
   * @uml.property  name="fillColor"
   */
  public static void setFillColor(Color fillColor)
  {
    AppSettings.fillColor = fillColor;
  }

  /**
   * @return the showOutlines
   * @uml.property  name="showOutlines"
   */
  public static boolean isShowOutlines()
  {
    return showOutlines;
  }

  /**
   * @param showOutlines  the showOutlines to set
   * @uml.property  name="showOutlines"
   */
  public static void setShowOutlines(boolean showOutlines)
  {
    AppSettings.showOutlines = showOutlines;
  }

  /**
   * @return the gridColor
   * @uml.property  name="gridColor"
   */
  public static Color getGridColor()
  {
    return gridColor;
  }

  /**
   * @param gridColor  the gridColor to set
   * @uml.property  name="gridColor"
   */
  public static void setGridColor(Color gridColor)
  {
    AppSettings.gridColor = gridColor;
  }

  /**
   * @return the showAxisLabels
   * @uml.property  name="showAxisLabels"
   */
  public static boolean isShowAxisLabels()
  {
    return showAxisLabels;
  }

  /**
   * @param showAxisLabels  the showAxisLabels to set
   * @uml.property  name="showAxisLabels"
   */
  public static void setShowAxisLabels(boolean showAxisLabels)
  {
    AppSettings.showAxisLabels = showAxisLabels;
  }

  /**
   * @return the textColor
   * @uml.property  name="textColor"
   */
  public static Color getTextColor()
  {
    return textColor;
  }

  /**
   * @param textColor  the textColor to set
   * @uml.property  name="textColor"
   */
  public static void setTextColor(Color textColor)
  {
    AppSettings.textColor = textColor;
  }

  /**
   * @return the selectionColor
   * @uml.property  name="selectionColor"
   */
  public static Color getSelectionColor()
  {
    return selectionColor;
  }

  /**
   * @param selectionColor  the selectionColor to set
   * @uml.property  name="selectionColor"
   */
  public static void setSelectionColor(Color selectionColor)
  {
    AppSettings.selectionColor = selectionColor;
  }

  /**
   * @return the showVelocityVectors
   * @uml.property  name="showVelocityVectors"
   */
  public static boolean isShowVelocityVectors()
  {
    return showVelocityVectors;
  }

  /**
   * @param showVelocityVectors  the showVelocityVectors to set
   * @uml.property  name="showVelocityVectors"
   */
  public static void setShowVelocityVectors(boolean showVelocityVectors)
  {
    AppSettings.showVelocityVectors = showVelocityVectors;
  }

  /**
   * @return the overlayColor
   * @uml.property  name="overlayColor"
   */
  public static Color getOverlayColor()
  {
    return overlayColor;
  }

  /**
   * @param overlayColor  the overlayColor to set
   * @uml.property  name="overlayColor"
   */
  public static void setOverlayColor(Color overlayColor)
  {
    AppSettings.overlayColor = overlayColor;
  }

  /**
   * Values of 1 or more are ignored and leave the previous threshold. No lower bound is applied.
   */
  public static void setSleepThreshold(double sleepThreshold)
  {
    if (sleepThreshold < 1) {
      AppSettings.sleepThreshold = sleepThreshold;
    }
  }

  public static double getSleepThreshold()
  {
    return sleepThreshold;
  }

  /**
   * @return the showHud
   * @uml.property  name="showHud"
   */
  public static boolean isShowHud()
  {
    return showHud;
  }

  /**
   * @param showHud  the showHud to set
   * @uml.property  name="showHud"
   */
  public static void setShowHud(boolean showHud)
  {
    AppSettings.showHud = showHud;
  }

  /**
   * @return the showGraph
   * @uml.property  name="showGraph"
   */
  public static boolean isShowGraph()
  {
    return showGraph;
  }

  /**
   * @param showGraph  the showGraph to set
   * @uml.property  name="showGraph"
   */
  public static void setShowGraph(boolean showGraph)
  {
    AppSettings.showGraph = showGraph;
  }

  /**
   * @return the showLegend
   * @uml.property  name="showLegend"
   */
  public static boolean isShowLegend()
  {
    return showLegend;
  }

  /**
   * @param showLegend  the showLegend to set
   * @uml.property  name="showLegend"
   */
  public static void setShowLegend(boolean showLegend)
  {
    AppSettings.showLegend = showLegend;
  }

  /**
   * @return the showMeasurements
   * @uml.property  name="showMeasurements"
   */
  public static boolean isShowMeasurements()
  {
    return showMeasurements;
  }

  /**
   * @param showMeasurements  the showMeasurements to set
   * @uml.property  name="showMeasurements"
   */
  public static void setShowMeasurements(boolean showMeasurements)
  {
    AppSettings.showMeasurements = showMeasurements;
  }

  /**
   * @return the measurementColor
   * @uml.property  name="measurementColor"
   */
  public static Color getMeasurementColor()
  {
    return measurementColor;
  }

  /**
   * @param measurementColor  the measurementColor to set
   * @uml.property  name="measurementColor"
   */
  public static void setMeasurementColor(Color measurementColor)
  {
    AppSettings.measurementColor = measurementColor;
  }

  /**
   * @return the showMarkers
   * @uml.property  name="showMarkers"
   */
  public static boolean isShowMarkers()
  {
    return showMarkers;
  }

  /**
   * @param showMarkers  the showMarkers to set
   * @uml.property  name="showMarkers"
   */
  public static void setShowMarkers(boolean showMarkers)
  {
    AppSettings.showMarkers = showMarkers;
  }

  /**
   * @return the markerColor
   * @uml.property  name="markerColor"
   */
  public static Color getMarkerColor()
  {
    return markerColor;
  }

  /**
   * @param markerColor  the markerColor to set
   * @uml.property  name="markerColor"
   */
  public static void setMarkerColor(Color markerColor)
  {
    AppSettings.markerColor = markerColor;
  }

  /**
   * @return the velocityColor
   * @uml.property  name="velocityColor"
   */
  public static Color getVelocityColor()
  {
    return velocityColor;
  }

  /**
   * @param velocityColor  the velocityColor to set
   * @uml.property  name="velocityColor"
   */
  public static void setVelocityColor(Color velocityColor)
  {
    AppSettings.velocityColor = velocityColor;
  }

  /**
   * @return the forceColor
   * @uml.property  name="forceColor"
   */
  public static Color getForceColor()
  {
    return forceColor;
  }

  /**
   * @param forceColor  the forceColor to set
   * @uml.property  name="forceColor"
   */
  public static void setForceColor(Color forceColor)
  {
    AppSettings.forceColor = forceColor;
  }

  /**
   * @return the showHighlights
   * @uml.property  name="showHighlights"
   */
  public static boolean isShowHighlights()
  {
    return showHighlights;
  }

  /**
   * @param showHighlights  the showHighlights to set
   * @uml.property  name="showHighlights"
   */
  public static void setShowHighlights(boolean showHighlights)
  {
    AppSettings.showHighlights = showHighlights;
  }

  /**
   * @return the showBackground
   * @uml.property  name="showBackground"
   */
  public static boolean isShowBackground()
  {
    return showBackground;
  }

  /**
   * @param showBackground  the showBackground to set
   * @uml.property  name="showBackground"
   */
  public static void setShowBackground(boolean showBackground)
  {
    AppSettings.showBackground = showBackground;
  }

  /**
   * @return the backgroundColor
   * @uml.property  name="backgroundColor"
   */
  public static Color getBackgroundColor()
  {
    return backgroundColor;
  }

  /**
   * @param backgroundColor  the backgroundColor to set
   * @uml.property  name="backgroundColor"
   */
  public static void setBackgroundColor(Color backgroundColor)
  {
    AppSettings.backgroundColor = backgroundColor;
  }

  /**
   * @return the foregroundColor
   * @uml.property  name="foregroundColor"
   */
  public static Color getForegroundColor()
  {
    return foregroundColor;
  }

  /**
   * @param foregroundColor  the foregroundColor to set
   * @uml.property  name="foregroundColor"
   */
  public static void setForegroundColor(Color foregroundColor)
  {
    AppSettings.foregroundColor = foregroundColor;
  }

  /**
   * @return the showShadows
   * @uml.property  name="showShadows"
   */
  public static boolean isShowShadows()
  {
    return showShadows;
  }

  /**
   * @param showShadows  the showShadows to set
   * @uml.property  name="showShadows"
   */
  public static void setShowShadows(boolean showShadows)
  {
    AppSettings.showShadows = showShadows;
  }

  /**
   * @return the shadowColor
   * @uml.property  name="shadowColor"
   */
  public static Color getShadowColor()
  {
    return shadowColor;
  }

  /**
   * @param shadowColor  the shadowColor to set
   * @uml.property  name="shadowColor"
   */
  public static void setShadowColor(Color shadowColor)
  {
    AppSettings.shadowColor = shadowColor;
  }

  /**
   * @return the showBorders
   * @uml.property  name="showBorders"
   */
  public static boolean isShowBorders()
  {
    return showBorders;
  }

  /**
   * @param showBorders  the showBorders to set
   * @uml.property  name="showBorders"
   */
  public static void setShowBorders(boolean showBorders)
  {
    AppSettings.showBorders = showBorders;
  }

  /**
   * @return the borderColor
   * @uml.property  name="borderColor"
   */
  public static Color getBorderColor()
  {
    return borderColor;
  }

  /**
   * @param borderColor  the borderColor to set
   * @uml.property  name="borderColor"
   */
  public static void setBorderColor(Color borderColor)
  {
    AppSettings.borderColor = borderColor;
  }

  /**
   * @return the showFills
   * @uml.property  name="showFills"
   */
  public static boolean isShowFills()
  {
    return showFills;
  }

  /**
   * @param showFills  the showFills to set
   * @uml.property  name="showFills"
   */
  public static void setShowFills(boolean showFills)
  {
    AppSettings.showFills = showFills;
  }

  /**
   * @return the accentColor
   * @uml.property  name="accentColor"
   */
  public static Color getAccentColor()
  {
    return accentColor;
  }

  /**
   * @param accentColor  the accentColor to set
   * @uml.property  name="accentColor"
   */
  public static void setAccentColor(Color accentColor)
  {
    AppSettings.accentColor = accentColor;
  }

  /**
   * @return the showAccents
   * @uml.property  name="showAccents"
   */
  public static boolean isShowAccents()
  {
    return showAccents;
  }

  /**
   * @param showAccents  the showAccents to set
   * @uml.property  name="showAccents"
   */
  public static void setShowAccents(boolean showAccents)
  {
    AppSettings.showAccents = showAccents;
  }

  /**
   * @return the showGlow
   * @uml.property  name="showGlow"
   */
  public static boolean isShowGlow()
  {
    return showGlow;
  }

  /**
   * @param showGlow  the showGlow to set
   * @uml.property  name="showGlow"
   */
  public static void setShowGlow(boolean showGlow)
  {
    AppSettings.showGlow = showGlow;
  }

  /**
   * Read from the platform's control colour on first call, then cached. Later changes to the
   * system colour are not picked up.
   */
  public static Color getPanelColor()
  {
    if (panelColor == null) {
      panelColor = Color.fromAWTColor(SystemColor.control);
    }
    return panelColor;
  }

  /**
   * @return the minimumSpeed
   * @uml.property  name="minimumSpeed"
   */
  public static double getMinimumSpeed()
  {
    return minimumSpeed;
  }

  /**
   * @param minimumSpeed  the minimumSpeed to set
   * @uml.property  name="minimumSpeed"
   */
  public static void setMinimumSpeed(double minimumSpeed)
  {
    AppSettings.minimumSpeed = minimumSpeed;
  }

  /**
   * @return the maximumSpeed
   * @uml.property  name="maximumSpeed"
   */
  public static double getMaximumSpeed()
  {
    return maximumSpeed;
  }

  /**
   * @param maximumSpeed  the maximumSpeed to set
   * @uml.property  name="maximumSpeed"
   */
  public static void setMaximumSpeed(double maximumSpeed)
  {
    AppSettings.maximumSpeed = maximumSpeed;
  }

  /**
   * @return the springStiffness
   * @uml.property  name="springStiffness"
   */
  public static double getSpringStiffness()
  {
    return springStiffness;
  }

  /**
   * @param springStiffness  the springStiffness to set
   * @uml.property  name="springStiffness"
   */
  public static void setSpringStiffness(double springStiffness)
  {
    AppSettings.springStiffness = springStiffness;
  }

  /**
   * @return the springDamping
   * @uml.property  name="springDamping"
   */
  public static double getSpringDamping()
  {
    return springDamping;
  }

  /**
   * @param springDamping  the springDamping to set
   * @uml.property  name="springDamping"
   */
  public static void setSpringDamping(double springDamping)
  {
    AppSettings.springDamping = springDamping;
  }

  /**
   * @return the autoFit
   * @uml.property  name="autoFit"
   */
  public static boolean isAutoFit()
  {
    return autoFit;
  }

  /**
   * @param autoFit  the autoFit to set
   * @uml.property  name="autoFit"
   */
  public static void setAutoFit(boolean autoFit)
  {
    AppSettings.autoFit = autoFit;
  }

  /**
   * @return the autoScale
   * @uml.property  name="autoScale"
   */
  public static boolean isAutoScale()
  {
    return autoScale;
  }

  /**
   * @param autoScale  the autoScale to set
   * @uml.property  name="autoScale"
   */
  public static void setAutoScale(boolean autoScale)
  {
    AppSettings.autoScale = autoScale;
  }

  /**
   * @return the redrawOnChange
   * @uml.property  name="redrawOnChange"
   */
  public static boolean isRedrawOnChange()
  {
    return redrawOnChange;
  }

  /**
   * @param redrawOnChange  the redrawOnChange to set
   * @uml.property  name="redrawOnChange"
   */
  public static void setRedrawOnChange(boolean redrawOnChange)
  {
    AppSettings.redrawOnChange = redrawOnChange;
    // Requires SimphyFrame.instance and its simulation to exist. Unlike setMixerModes, this has no
    // null check.
    if (isAutoScale()) {
      SimphyFrame.instance.simulation.computeIntensityRange();
    }
  }

  /**
   * @return the autoRedraw
   * @uml.property  name="autoRedraw"
   */
  public static boolean isAutoRedraw()
  {
    return autoRedraw;
  }

  /**
   * @param autoRedraw  the autoRedraw to set
   * @uml.property  name="autoRedraw"
   */
  public static void setAutoRedraw(boolean autoRedraw)
  {
    AppSettings.autoRedraw = autoRedraw;
    // Same precondition as setRedrawOnChange: a live frame with a non-null simulation.
    if (autoRedraw)
      SimphyFrame.instance.simulation.computeIntensityRange();
  }

  /**
   * Returns the hoverColor.
   * @return Color
   */
  public static Color getHoverColor()
  {
    return hoverColor;
  }

  public static boolean isDrawBounds()
  {
    return drawBounds;
  }

  public static void setDrawBounds(boolean drawBounds)
  {
    AppSettings.drawBounds = drawBounds;
  }

  /**
   * @return whether the simulation is locked, as set by setResizeLocked
   */
  public static boolean isHeadless()
  {
    return resizeLocked;
  }

  /**
   * The frame's resizable flag is always the inverse of the stored value. It is set on the event
   * thread: a simulation is read in the background, and setting it there can deadlock with the
   * canvas drawing.
   */
  public static void setResizeLocked(boolean value)
  {
    resizeLocked = value;
    javax.swing.SwingUtilities.invokeLater(() -> SimphyFrame.instance.setResizable(!value));
  }

  /**
   * Sets the hoverColor.
   * @param hoverColor The hoverColor to set
   */
  public static void setHoverColor(Color hoverColor)
  {
    AppSettings.hoverColor = hoverColor;
  }

  /**
   * Returns the pressedColor.
   * @return Color
   */
  public static Color getPressedColor()
  {
    return pressedColor;
  }

  /**
   * Sets the pressedColor.
   * @param pressedColor The pressedColor to set
   */
  public static void setPressedColor(Color pressedColor)
  {
    AppSettings.pressedColor = pressedColor;
  }
}
