/*
 * Builds the application's shared icon set once, as static fields, when the class is first used.
 * The icons come from three sources. Raster images are loaded through ImageUtilities. SVG
 * resources are wrapped in ColoredSvgIcon. Sprite icons take either a 16-pixel cell of one sprite
 * sheet or a glyph drawn from an IconFont. Java runs these initializers in textual order, so every
 * alias or derived icon must be declared below its source. Static factory methods paint small
 * icons into fresh ARGB images, render text or LaTeX, and choose a body icon for a dyn4j shape.
 */
package org.dornenor.simphy.icons;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.dyn4j.geometry.Capsule;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Ellipse;
import org.dyn4j.geometry.Parabola;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Ring;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Slice;
import org.dyn4j.geometry.Triangle;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;
import org.dornenor.simphy.controls.ColoredSvgIcon;
import org.dornenor.simphy.utilities.ImageUtilities;

/**
 * Every icon field is public, static and final, so one instance is shared by all callers. Changing
 * an icon's state, such as its image or size, changes it everywhere it is shown. If any
 * initializer throws, class initialization fails. After that, every later access to Icons fails
 * too, not just the field that threw.
 */
public class Icons {

    /**
     * Width and height in pixels for the larger icons, such as toolbar icons. Each is passed as
     * both dimensions to ColoredSvgIcon.
     */
    public static final int largeIconSize = 24;
    /**
     * Width and height in pixels for menu-sized icons. The derived icons near the end also use it
     * to shrink 24-pixel SVG icons to 16 pixels.
     */
    public static final int smallIconSize = 16;

    /**
     * Raster icons are loaded by an absolute classpath path with a leading slash. The SVG paths
     * further down have no leading slash. Keep each form when adding a raster or SVG icon beside
     * its kind.
     */
    public static final ImageIcon simphyLogoIcon = ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/simphy-logo-64x64.png");

    public static final ImageIcon treePlusIcon = ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/treePlus.gif");
    public static final ImageIcon treeMinusIcon = ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/treeMinus.gif");

    public static final ImageIcon emptyIcon = ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/empty.png");

    /**
     * An IconFont constant makes a SpriteIcon that draws the glyph in SpriteIcon.defaultColor at
     * construction time. Here that is during Icons class initialization. The colour is baked into
     * the image, so changing defaultColor later affects only SpriteIcons created after the change.
     */
    public static final SpriteIcon soundPlayIcon = new SpriteIcon(IconFont.sound_play);
    public static final SpriteIcon soundStepForwardIcon = new SpriteIcon(IconFont.sound_step_forward);
    public static final SpriteIcon soundStopIcon = new SpriteIcon(IconFont.sound_stop);
    public static final SpriteIcon soundPauseIcon = new SpriteIcon(IconFont.sound_pause);
    public static final SpriteIcon toolTimerIcon = new SpriteIcon(IconFont.tool_timer);
    public static final SpriteIcon moveIcon = new SpriteIcon(IconFont.tool_move);

    /**
     * Some SVG icons are typed as ImageIcon and others as FlatSVGIcon, though all are built from
     * ColoredSvgIcon. Callers can use FlatSVGIcon methods such as derive only through fields
     * declared with that type, unless they cast.
     */
    public static final ImageIcon aboutIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/about.svg", smallIconSize, smallIconSize);
    public static final ImageIcon tooltipErrorIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/tooltip-error.svg", smallIconSize, smallIconSize);
    public static final ImageIcon tooltipSuccessIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/tooltip-success.svg", smallIconSize, smallIconSize);
    public static final ImageIcon tooltipWarningIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/tooltip-warning.svg", smallIconSize, smallIconSize);
    public static final ImageIcon tooltipInfoIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/tooltip-info.svg", smallIconSize, smallIconSize);
    /**
     * The flat PNG icons keep the pixel size of the image file itself. The size constants do not
     * scale them.
     */
    public static final ImageIcon bodyLabelIcon = ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/flat/body-label-icon.png");
    public static final ImageIcon folderOpenFlatIcon = ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/flat/folder-open-icon.png");
    public static final ImageIcon folderClosedFlatIcon = ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/flat/folder-closed-icon.png");
    /**
     * The pen icon uses the 24-pixel size while the other drawing-tool icons beside it use 16
     * pixels. Their sizes will differ where they are shown together.
     */
    public static final FlatSVGIcon penIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/pen.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon pencilIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/pencil.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon brushIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/brush.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon eraserIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/eraser.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon clearAllIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/clear-all.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon settingsCheckIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/settings-check.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon settingsSliderIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/settings-slider.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon settingsGearIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/settings-gear.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon calculatorIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/calculator.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon fileIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/file.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon saveIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/save.svg", smallIconSize, smallIconSize);
    /**
     * Loads the same save.svg as saveIcon, but as a separate object. Resizing or recolouring one
     * does not affect the other.
     */
    public static final FlatSVGIcon saveAltIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/save.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon folderOpenIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/folder-open.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon toolsIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/tools.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon mechanicsIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/mechanics.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon circuitIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/circuit.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon geometryIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/geometry.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon opticsIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/optics.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon deleteIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/delete.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon pointerIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/pointer.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon uploadIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/upload.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon downloadIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/download.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon importIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/import.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon exportIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/export.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon saveFloppyIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/save-floppy.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon recentsIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/recents.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon updateIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/update.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon searchIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/search.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon numberListIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/number-list.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon alignIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/align.svg", smallIconSize, smallIconSize);
    /**
     * Loads the same about.svg at the same size as aboutIcon, but as its own instance typed
     * FlatSVGIcon. aboutIcon is typed ImageIcon.
     */
    public static final FlatSVGIcon aboutAltIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/about.svg", smallIconSize, smallIconSize);

    public static final FlatSVGIcon helpIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/help.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon takeSnapshotIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/take-snapshot.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon snapshotIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/snapshot.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon consoleIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/console.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon themeIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/theme.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon exitIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/exit.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon treeIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/tree.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon editWorldIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/edit-world.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon tableIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/table.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon undoIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/undo.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon redoIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/redo.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon checkIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/check.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon scriptEditorIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/script-editor.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon editBodyIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/edit-body.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon visualizeToolbarIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/toolbar-visualize.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon bodyToolbarIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/toolbar-body.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon jointsToolbarIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/toolbar-joints.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon miscToolbarIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/toolbar-misc.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon customAxisIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/custom-axis.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon customGravityIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/custom-gravity.svg", largeIconSize, largeIconSize);
    public static final FlatSVGIcon scaleIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/scale.svg", largeIconSize, largeIconSize);

    /**
     * Menu and tool sprites rendered from IconFont glyphs. Each constructor call makes a new
     * image, so a constant named twice, as with sound_stop here and at soundStopIcon, yields two
     * independent icons.
     */
    public static final SpriteIcon menuEditIcon = new SpriteIcon(IconFont.menu_edit);
    public static final SpriteIcon menuCloseIcon = new SpriteIcon(IconFont.menu_close);
    public static final SpriteIcon menuCutIcon = new SpriteIcon(IconFont.menu_cut);
    public static final SpriteIcon menuCopyIcon = new SpriteIcon(IconFont.menu_copy);
    public static final SpriteIcon menuPasteIcon = new SpriteIcon(IconFont.menu_paste);
    public static final SpriteIcon toolGraphIcon = new SpriteIcon(IconFont.tool_graph);
    public static final SpriteIcon menuPreferencesIcon = new SpriteIcon(IconFont.menu_preferences);
    public static final SpriteIcon soundStopAltIcon = new SpriteIcon(IconFont.sound_stop);
    public static final SpriteIcon menuHelpIcon = new SpriteIcon(IconFont.menu_help);
    public static final ImageIcon zoomInIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/zoom-in.svg", smallIconSize, smallIconSize);
    public static final ImageIcon zoomOutIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/zoom-out.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon fitToScreenIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/fit-to-screen.svg", largeIconSize, largeIconSize);
    /**
     * SpriteIcon instances held in ImageIcon-typed fields hide row, column, iconFont and
     * getSpriteIndex. Callers must cast to Icons.SpriteIcon to reach them.
     */
    public static final ImageIcon toolClearAllIcon = new SpriteIcon(IconFont.tool_clearall);
    public static final ImageIcon menuHelpAltIcon = new SpriteIcon(IconFont.menu_help);
    public static final ImageIcon toolTimerAltIcon = new SpriteIcon(IconFont.tool_timer);
    public static final ImageIcon toolForceIcon = new SpriteIcon(IconFont.tool_force);
    public static final ImageIcon toolForceAltIcon = new SpriteIcon(IconFont.tool_force);
    public static final ImageIcon toolTorqueIcon = new SpriteIcon(IconFont.tool_torque);
    public static final ImageIcon widgetCheckboxIcon = new SpriteIcon(IconFont.widget_checkbox);
    /**
     * The two-int constructor takes column first, then row. (8, 12) cuts the 16x16 cell at pixel x
     * = 8*16 = 128, y = 12*16 = 192. Its sprite index is 8 + 12*16 = 200.
     */
    public static final ImageIcon sprite8x12 = new SpriteIcon(8, 12);
    public static final ImageIcon gridIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/grid.svg", largeIconSize, largeIconSize);
    public static final ImageIcon snapGridIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/snap-grid.svg", largeIconSize, largeIconSize);
    public static final ImageIcon menuSelectIcon = new SpriteIcon(IconFont.menu_select);
    public static final ImageIcon toolShapesIcon = new SpriteIcon(IconFont.tool_shapes);

    public static final SpriteIcon bodyCircleIcon = new SpriteIcon(IconFont.body_circle);
    public static final SpriteIcon bodySliceIcon = new SpriteIcon(IconFont.body_slice);
    public static final SpriteIcon bodyPolygonIcon = new SpriteIcon(IconFont.body_polygon);
    public static final SpriteIcon bodyBoxIcon = new SpriteIcon(IconFont.body_box);
    public static final SpriteIcon bodyRodIcon = new SpriteIcon(IconFont.body_rod);

    public static final ImageIcon jointAngleIcon = new SpriteIcon(IconFont.joint_angle);
    public static final SpriteIcon jointDistanceIcon = new SpriteIcon(IconFont.joint_distance);
    public static final SpriteIcon jointSpringIcon = new SpriteIcon(IconFont.joint_spring);
    public static final SpriteIcon jointFrictionIcon = new SpriteIcon(IconFont.joint_friction);

    public static final ImageIcon toolMouseIcon = new SpriteIcon(IconFont.tool_mouse);
    public static final ImageIcon jointMotorIcon = new SpriteIcon(IconFont.joint_motor);
    public static final SpriteIcon jointPrismaticIcon = new SpriteIcon(IconFont.joint_prismatic);
    public static final SpriteIcon jointPulleyIcon = new SpriteIcon(IconFont.joint_pulley);
    public static final SpriteIcon jointRevoluteIcon = new SpriteIcon(IconFont.joint_revolute);
    public static final SpriteIcon jointRopeIcon = new SpriteIcon(IconFont.joint_rope);
    public static final SpriteIcon jointWeldIcon = new SpriteIcon(IconFont.joint_weld);
    public static final SpriteIcon jointWheelIcon = new SpriteIcon(IconFont.joint_wheel);
    public static final SpriteIcon bodyCircleAltIcon = new SpriteIcon(IconFont.body_circle);
    public static final SpriteIcon bodyRingIcon = new SpriteIcon(IconFont.body_ring);
    public static final SpriteIcon bodyBoxAltIcon = new SpriteIcon(IconFont.body_box);
    public static final SpriteIcon bodyRodAltIcon = new SpriteIcon(IconFont.body_rod);
    public static final SpriteIcon bodyGearIcon = new SpriteIcon(IconFont.body_gear);
    public static final SpriteIcon bodyWallIcon = new SpriteIcon(IconFont.body_wall);
    public static final SpriteIcon bodyPolygonAltIcon = new SpriteIcon(IconFont.body_polygon);
    public static final SpriteIcon bodyTextIcon = new SpriteIcon(IconFont.body_text);
    public static final SpriteIcon bodySliceAltIcon = new SpriteIcon(IconFont.body_slice);

    public static final SpriteIcon bodyEllipseIcon = new SpriteIcon(IconFont.body_ellipse);
    public static final SpriteIcon bodyParabolaIcon = new SpriteIcon(IconFont.body_parabola);
    public static final SpriteIcon bodyTriangleIcon = new SpriteIcon(IconFont.body_triangle);
    public static final SpriteIcon bodyCapsuleIcon = new SpriteIcon(IconFont.body_capsule);

    public static final ImageIcon opticsRayIcon = new SpriteIcon(IconFont.optics_ray);

    public static final SpriteIcon toolCagUnionIcon = new SpriteIcon(IconFont.tool_cag_union);
    public static final ImageIcon toolCagUnionAltIcon = new SpriteIcon(IconFont.tool_cag_union);
    public static final ImageIcon toolCagIntersectionIcon = new SpriteIcon(IconFont.tool_cag_intersection);
    public static final ImageIcon toolCagDifferenceIcon = new SpriteIcon(IconFont.tool_cag_difference);
    public static final ImageIcon toolCagExclusiveOrIcon = new SpriteIcon(IconFont.tool_cag_exclusiveor);

    /**
     * Each of these fields is one cell of the sprite sheet named by its column and row. For
     * example, (5, 14) starts at pixel (80, 224). The sheet must be at least (column+1)*16 wide
     * and (row+1)*16 high, or getSubimage throws and class initialization fails.
     */
    public static final ImageIcon sprite5x14 = new SpriteIcon(5, 14);
    public static final ImageIcon sprite6x14 = new SpriteIcon(6, 14);
    public static final ImageIcon sprite7x14 = new SpriteIcon(7, 14);
    public static final ImageIcon sprite2x14 = new SpriteIcon(2, 14);
    public static final ImageIcon textStrikeIcon = ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/flat/text-strike-icon.png");
    public static final ImageIcon sprite3x14 = new SpriteIcon(3, 14);
    public static final ImageIcon sprite1x14 = new SpriteIcon(1, 14);
    public static final ImageIcon sprite4x14 = new SpriteIcon(4, 14);
    public static final ImageIcon sprite2x13 = new SpriteIcon(2, 13);
    public static final ImageIcon sprite10x14 = new SpriteIcon(10, 14);
    public static final ImageIcon widgetListIcon = new SpriteIcon(IconFont.widget_list);
    public static final ImageIcon toolMeasureIcon = new SpriteIcon(IconFont.tool_measure);
    public static final ImageIcon sprite14x12 = new SpriteIcon(14, 12);
    /**
     * Row 0 cells sit along the top edge of the sheet. (7, 0) starts at pixel (112, 0) and has
     * sprite index 7.
     */
    public static final ImageIcon sprite7x0 = new SpriteIcon(7, 0);
    public static final ImageIcon sprite8x0 = new SpriteIcon(8, 0);
    public static final ImageIcon sprite3x1 = new SpriteIcon(3, 1);
    public static final ImageIcon sprite7x1 = new SpriteIcon(7, 1);
    public static final ImageIcon sprite9x0 = new SpriteIcon(9, 0);
    /**
     * Same cell as sprite3x1, at pixel (48, 16), but a separate SpriteIcon. The B suffix only
     * keeps the field name distinct.
     */
    public static final ImageIcon sprite3x1B = new SpriteIcon(3, 1);
    public static final ImageIcon sprite2x1 = new SpriteIcon(2, 1);
    public static final ImageIcon sprite5x0 = new SpriteIcon(5, 0);
    public static final ImageIcon sprite9x0B = new SpriteIcon(9, 0);
    public static final ImageIcon sprite12x1 = new SpriteIcon(12, 1);
    public static final ImageIcon sprite11x0 = new SpriteIcon(11, 0);
    /**
     * Column 0 of row 1 starts at pixel (0, 16). Its index is 0 + 1*16 = 16, which directly
     * follows index 15 of cell (15, 0).
     */
    public static final ImageIcon sprite0x1 = new SpriteIcon(0, 1);
    public static final ImageIcon sprite1x1 = new SpriteIcon(1, 1);
    public static final ImageIcon sprite4x1 = new SpriteIcon(4, 1);
    public static final ImageIcon sprite5x1 = new SpriteIcon(5, 1);
    public static final ImageIcon sprite8x1 = new SpriteIcon(8, 1);
    public static final ImageIcon sprite9x1 = new SpriteIcon(9, 1);
    public static final ImageIcon sprite14x1 = new SpriteIcon(14, 1);
    public static final ImageIcon sprite0x2 = new SpriteIcon(0, 2);
    public static final ImageIcon sprite6x1 = new SpriteIcon(6, 1);
    public static final ImageIcon bodyTextAltIcon = new SpriteIcon(IconFont.body_text);
    public static final ImageIcon bodyCurveIcon = new SpriteIcon(IconFont.body_curve);
    public static final ImageIcon toolEditWorldIcon = new SpriteIcon(IconFont.tool_edit_world);

    public static final ImageIcon sprite6x12 = new SpriteIcon(6, 12);
    public static final ImageIcon sprite5x5 = new SpriteIcon(5, 5);
    public static final ImageIcon sprite6x5 = new SpriteIcon(6, 5);
    public static final ImageIcon sprite12x5 = new SpriteIcon(12, 5);
    public static final ImageIcon sprite14x5 = new SpriteIcon(14, 5);
    public static final ImageIcon sprite2x6 = new SpriteIcon(2, 6);
    public static final ImageIcon sprite4x5 = new SpriteIcon(4, 5);
    public static final ImageIcon sprite7x5 = new SpriteIcon(7, 5);
    public static final ImageIcon sprite3x6 = new SpriteIcon(3, 6);
    public static final ImageIcon sprite8x6 = new SpriteIcon(8, 6);
    public static final ImageIcon sprite10x6 = new SpriteIcon(10, 6);
    public static final ImageIcon sprite11x6 = new SpriteIcon(11, 6);
    /**
     * Aliases share the instance of the field they name rather than creating a new icon. The
     * source must be declared above: a forward reference by simple name in a static initializer is
     * a compile error.
     */
    public static final ImageIcon jointPrismaticAltIcon = jointPrismaticIcon;
    public static final ImageIcon jointPulleyAltIcon = jointPulleyIcon;
    public static final ImageIcon jointRevoluteAltIcon = jointRevoluteIcon;
    public static final ImageIcon jointRopeAltIcon = jointRopeIcon;
    /**
     * Three more independent icons cut from the same cell (4, 14) as sprite4x14. They share pixels
     * with the sheet but are separate ImageIcon objects.
     */
    public static final ImageIcon sprite4x14B = new SpriteIcon(4, 14);
    public static final ImageIcon sprite4x14C = new SpriteIcon(4, 14);
    public static final ImageIcon sprite4x14D = new SpriteIcon(4, 14);
    public static final ImageIcon sprite13x12 = new SpriteIcon(13, 12);
    /**
     * Aliases the SVG grid icon under an ImageIcon type. Both names refer to one ColoredSvgIcon.
     */
    public static final ImageIcon gridAltIcon = gridIcon;
    public static final ImageIcon sprite6x10 = new SpriteIcon(6, 10);
    public static final ImageIcon sprite7x10 = new SpriteIcon(7, 10);
    public static final ImageIcon sprite11x10 = new SpriteIcon(11, 10);
    public static final ImageIcon sprite13x10 = new SpriteIcon(13, 10);
    public static final ImageIcon sprite14x10 = new SpriteIcon(14, 10);
    public static final ImageIcon sprite5x10 = new SpriteIcon(5, 10);
    public static final ImageIcon jointDistanceAltIcon = jointDistanceIcon;
    public static final ImageIcon sprite0x11 = new SpriteIcon(0, 11);
    public static final ImageIcon sprite8x10 = new SpriteIcon(8, 10);
    public static final ImageIcon sprite10x10 = new SpriteIcon(10, 10);
    public static final ImageIcon toolMouseAltIcon = toolMouseIcon;
    public static final ImageIcon jointPrismaticAlt2Icon = jointPrismaticIcon;
    public static final ImageIcon jointPulleyAlt2Icon = jointPulleyIcon;
    public static final ImageIcon jointRevoluteAlt2Icon = jointRevoluteIcon;
    public static final ImageIcon jointRopeAlt2Icon = jointRopeIcon;
    public static final ImageIcon jointWeldAltIcon = jointWeldIcon;
    public static final ImageIcon jointWheelAltIcon = jointWheelIcon;
    public static final ImageIcon sprite12x10 = new SpriteIcon(12, 10);

    public static final SpriteIcon toolDeleteIcon = new SpriteIcon(IconFont.tool_delete);
    public static final SpriteIcon toolCameraIcon = new SpriteIcon(IconFont.tool_camera);
    public static final SpriteIcon toolGraphAltIcon = new SpriteIcon(IconFont.tool_graph);
    public static final SpriteIcon toolFbdIcon = new SpriteIcon(IconFont.tool_fbd);
    public static final SpriteIcon toolForceAlt2Icon = new SpriteIcon(IconFont.tool_force);
    public static final SpriteIcon toolTorqueAltIcon = new SpriteIcon(IconFont.tool_torque);

    /**
     * These fields hold null rather than an icon. Code that reads them gets no icon object and
     * must handle null itself.
     */
    public static final SpriteIcon nullIconA = null;
    public static final SpriteIcon nullIconB = null;
    public static final SpriteIcon nullIconC = null;
    public static final SpriteIcon nullIconD = null;
    public static final SpriteIcon nullIconE = null;

    public static final SpriteIcon toolTracerIcon = new SpriteIcon(IconFont.tool_tracer);
    public static final SpriteIcon bodyChainIcon = new SpriteIcon(IconFont.body_chain);
    public static final ImageIcon widgetImageIcon = new SpriteIcon(IconFont.widget_image);
    /**
     * Column 15 is the last column the index formula allows in a row. Cell (15, 0) has index 15,
     * and one more column would give the same index as (0, 1).
     */
    public static final ImageIcon sprite15x0 = new SpriteIcon(15, 0);
    public static final ImageIcon treeAltIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/tree.svg", smallIconSize, smallIconSize);
    public static final ImageIcon menuSaveIcon = new SpriteIcon(IconFont.menu_save);
    public static final ImageIcon sprite4x8 = new SpriteIcon(4, 8);
    public static final ImageIcon sprite15x3 = new SpriteIcon(15, 3);
    public static final ImageIcon menuSaveAltIcon = menuSaveIcon;
    /**
     * Alias for sprite10x14, which is declared earlier as the cell at pixel (160, 224). Both names
     * refer to one instance.
     */
    public static final ImageIcon sprite10x14Alias = sprite10x14;
    public static final ImageIcon sprite14x11 = new SpriteIcon(14, 11);

    public static final FlatSVGIcon codeIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/code.svg", smallIconSize, smallIconSize);
    public static final ImageIcon menuConsoleIcon = new SpriteIcon(IconFont.menu_console);
    public static final ImageIcon widgetButtonIcon = new SpriteIcon(IconFont.widget_button);
    public static final ImageIcon widgetSliderIcon = new SpriteIcon(IconFont.widget_slider);
    public static final ImageIcon widgetDialogIcon = new SpriteIcon(IconFont.widget_dialog);
    public static final ImageIcon widgetCheckboxAltIcon = new SpriteIcon(IconFont.widget_checkbox);
    public static final ImageIcon widgetPanelIcon = new SpriteIcon(IconFont.widget_panel);
    public static final ImageIcon widgetSpinnerIcon = new SpriteIcon(IconFont.widget_spinner);
    public static final ImageIcon widgetSplitpaneIcon = new SpriteIcon(IconFont.widget_splitpane);
    public static final ImageIcon widgetImageAltIcon = new SpriteIcon(IconFont.widget_image);
    public static final ImageIcon nullIconF = null;
    public static final ImageIcon widgetTextareaIcon = new SpriteIcon(IconFont.widget_textarea);
    public static final ImageIcon widgetComboboxIcon = new SpriteIcon(IconFont.widget_combobox);
    public static final ImageIcon widgetTreeviewIcon = new SpriteIcon(IconFont.widget_treeview);
    public static final ImageIcon widgetListAltIcon = new SpriteIcon(IconFont.widget_list);
    public static final ImageIcon widgetLabelIcon = new SpriteIcon(IconFont.widget_label);
    public static final ImageIcon menuFlipYIcon = new SpriteIcon(IconFont.menu_flip_y);
    public static final ImageIcon menuFlipXIcon = new SpriteIcon(IconFont.menu_flip_x);
    public static final ImageIcon menuCloseAltIcon = new SpriteIcon(IconFont.menu_close);
    public static final FlatSVGIcon rulerSquareIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/ruler-square.svg", largeIconSize, largeIconSize);
    public static final SpriteIcon bodyProtractorIcon = new SpriteIcon(IconFont.body_protractor);
    public static final FlatSVGIcon axisIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/axis.svg", largeIconSize, largeIconSize);
    public static final ImageIcon toolColorpickerIcon = new SpriteIcon(IconFont.tool_colorpicker);
    public static final ImageIcon widgetImageAlt2Icon = new SpriteIcon(IconFont.widget_image);
    /**
     * widgetImageAlt3Icon aliases widgetImageAlt2Icon. widgetImageIcon, widgetImageAltIcon and
     * widgetImageAlt2Icon are each separate renderings of the same glyph.
     */
    public static final ImageIcon widgetImageAlt3Icon = widgetImageAlt2Icon;
    public static final ImageIcon soundMusicIcon = new SpriteIcon(IconFont.sound_music);
    public static final ImageIcon soundVolumeMediumIcon = new SpriteIcon(IconFont.sound_volume_medium);
    public static final ImageIcon soundVolumeMediumAltIcon = soundVolumeMediumIcon;
    public static final FlatSVGIcon lockIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/lock.svg", smallIconSize, smallIconSize);
    public static final FlatSVGIcon lockOpenIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/lock-open.svg", smallIconSize, smallIconSize);
    public static final ImageIcon widgetDialogAltIcon = new SpriteIcon(IconFont.widget_dialog);

    // Geometry
    public static final FlatSVGIcon pointerSvgIcon = new ColoredSvgIcon("pointer.svg");
    /**
     * Unlike the SVG icons above, these pass only a file name to ColoredSvgIcon, with no directory
     * and no width or height. Location and size come from that one-argument constructor.
     */
    public static final ImageIcon geometryPointsFromCoordinatesIcon = new ColoredSvgIcon("zgeometry-points-from-coordinates.svg");
    public static final ImageIcon geometryFreePointIcon = new ColoredSvgIcon("zgeometry-free-point.svg");
    public static final ImageIcon geometryProjectionPointIcon = new ColoredSvgIcon("zgeometry-projection-point.svg");
    public static final ImageIcon geometryDividePointsIcon = new ColoredSvgIcon("zgeometry-divide-points-in-k_1.svg");
    public static final ImageIcon geometryPointRelativeToPointIcon = new ColoredSvgIcon("zgeometry-point-relative-to-a-point.svg");
    public static final ImageIcon geometryReflectionPointIcon = new ColoredSvgIcon("zgeometry-reflection-point.svg");
    public static final ImageIcon geometryLine2PointsIcon = new ColoredSvgIcon("zgeometry-line-2-points.svg");
    public static final ImageIcon geometryRay2PointsIcon = new ColoredSvgIcon("zgeometry-ray-2-points.svg");
    public static final ImageIcon geometryNormalOnCurveIcon = new ColoredSvgIcon("zgeometry-normal-on-curve.svg");
    public static final ImageIcon geometryParallelLinesIcon = new ColoredSvgIcon("zgeometry-parallel-lines.svg");
    public static final ImageIcon geometryPerpendicularLinesIcon = new ColoredSvgIcon("zgeometry-perpendicular-lines.svg");
    public static final ImageIcon geometrySegment2PointsIcon = new ColoredSvgIcon("zgeometry-segment-2-points.svg");
    public static final ImageIcon geometryTangentOnCurveIcon = new ColoredSvgIcon("zgeometry-tangent-on-curve.svg");
    public static final ImageIcon geometryAngleBisectorIcon = new ColoredSvgIcon("zgeometry-angle-bisector-of-2-lines.svg");
    public static final ImageIcon geometryLineAtAngleToLineIcon = new ColoredSvgIcon("zgeometry-line-at-angle-to-another-line.svg");
    public static final ImageIcon geometryLineAtAngleToXAxisIcon = new ColoredSvgIcon("zgeometry-line-at-angle-to-x-axis.svg");
    public static final ImageIcon geometryLineFromEquationIcon = new ColoredSvgIcon("zgeometry-line-from-equation.svg");
    public static final ImageIcon geometryReflectedRayIcon = new ColoredSvgIcon("zgeometry-reflected-ray.svg");
    public static final ImageIcon geometryReflectionOfShapeIcon = new ColoredSvgIcon("zgeometry-reflection-of-a-shape.svg");
    public static final ImageIcon geometryQuadraticBezierIcon = new ColoredSvgIcon("zgeometry-create-quadratic-bezier.svg");
    public static final ImageIcon geometryCubicBezierIcon = new ColoredSvgIcon("zgeometry-create-cubic-bezier.svg");
    public static final ImageIcon geometryArbitraryShapeIcon = new ColoredSvgIcon("zgeometry-create-arbitrary-shape.svg");
    public static final ImageIcon geometryVector2PointsIcon = new ColoredSvgIcon("zgeometry-vector-2-points.svg");
    public static final ImageIcon geometryParallelVectorIcon = new ColoredSvgIcon("zgeometry-parallel-vector.svg");
    public static final ImageIcon geometryPerpendicularVectorIcon = new ColoredSvgIcon("zgeometry-perpendicular-vector.svg");
    public static final ImageIcon geometryResultantVectorIcon = new ColoredSvgIcon("zgeometry-resultant-2-vector.svg");
    public static final ImageIcon geometryDifferenceVectorIcon = new ColoredSvgIcon("zgeometry-difference-2-vector.svg");
    public static final ImageIcon geometryUnitVectorIcon = new ColoredSvgIcon("zgeometry-unit-vector.svg");
    public static final ImageIcon geometryInsertShapeInfoIcon = new ColoredSvgIcon("zgeometry-insert-shape-info.svg");
    public static final ImageIcon geometryMeasureLengthIcon = new ColoredSvgIcon("zgeometry-measure-length.svg");
    public static final ImageIcon geometryMeasureAngleIcon = new ColoredSvgIcon("zgeometry-measure-angle.svg");
    public static final ImageIcon geometryMeasurePointIcon = new ColoredSvgIcon("zgeometry-measure-point.svg");
    public static final ImageIcon geometryRuler2PointsIcon = new ColoredSvgIcon("zgeometry-ruler-2-points.svg");
    public static final ImageIcon geometryProtractor3PointsIcon = new ColoredSvgIcon("zgeometry-protractor-3-points.svg");
    public static final ImageIcon geometryCircle2PointsIcon = new ColoredSvgIcon("zgeometry-circle-2-points.svg");
    public static final ImageIcon geometryCircle3PointsIcon = new ColoredSvgIcon("zgeometry-circle-3-points.svg");
    public static final ImageIcon geometryCircleCenterRadiusIcon = new ColoredSvgIcon("zgeometry-circle-center-radius.svg");
    public static final ImageIcon geometryCircleDiameterIcon = new ColoredSvgIcon("zgeometry-circle-diameter.svg");
    public static final ImageIcon geometryOsculatingCircleIcon = new ColoredSvgIcon("zgeometry-osculating-circle.svg");
    public static final ImageIcon geometryArcCenter2PointsIcon = new ColoredSvgIcon("zgeometry-arc-center-2-points.svg");
    public static final ImageIcon geometryArc3PointsIcon = new ColoredSvgIcon("zgeometry-arc-3-points.svg");
    public static final ImageIcon geometryExplicitFunctionIcon = new ColoredSvgIcon("zgeometry-insert-explicit-function.svg");
    public static final ImageIcon geometryPointLocusIcon = new ColoredSvgIcon("zgeometry-create-point-locus.svg");
    public static final ImageIcon geometryParabola2PointsIcon = new ColoredSvgIcon("zgeometry-parabola-2-points.svg");
    public static final ImageIcon geometryParabolaLinePointsIcon = new ColoredSvgIcon("zgeometry-parabola-line-points.svg");
    public static final ImageIcon geometryEllipseFromFociIcon = new ColoredSvgIcon("zgeometry-ellipse-from-2-foci-and-point.svg");
    public static final ImageIcon geometryEllipseFromCenterIcon = new ColoredSvgIcon("zgeometry-ellipse-from-center-and-extremas.svg");
    public static final ImageIcon geometryHyperbolaFromFociIcon = new ColoredSvgIcon("zgeometry-hyperbola-from-foci-and-points.svg");
    public static final ImageIcon geometryHyperbolaFromCenterIcon = new ColoredSvgIcon("zgeometry-hyperbola-from-center-and-extrema.svg");
    public static final ImageIcon geometryConicThrough5PointsIcon = new ColoredSvgIcon("zgeometry-conic-through-5-points.svg");
    public static final ImageIcon geometryConicDirectrixIcon = new ColoredSvgIcon("zgeometry-conic-with-directrix-focus-and-e.svg");
    public static final ImageIcon geometryConicCartesianIcon = new ColoredSvgIcon("zgeometry-conic-from-cartesian-equation.svg");
    public static final ImageIcon geometryIntersections2ConicIcon = new ColoredSvgIcon("zgeometry-intersections-of-2-conics.svg");
    public static final ImageIcon geometryCenterOfConic = new ColoredSvgIcon("zgeometry-center-of-conic.svg");
    public static final ImageIcon geometryFociOfConic = new ColoredSvgIcon("zgeometry-foci-of-conic.svg");
    /**
     * Two more instances load the same ellipse-from-foci SVG as geometryEllipseFromFociIcon. Each
     * is independent, so changing one leaves the others as they were.
     */
    public static final ImageIcon geometryEllipseFromFociAltIcon = new ColoredSvgIcon("zgeometry-ellipse-from-2-foci-and-point.svg");
    public static final ImageIcon geometryEllipseFromFociAlt2Icon = new ColoredSvgIcon("zgeometry-ellipse-from-2-foci-and-point.svg");
    public static final ImageIcon geometryTangentsFromPointIcon = new ColoredSvgIcon("zgeometry-tangents-from-external-point.svg");
    public static final ImageIcon geometryNormalsFromPointIcon = new ColoredSvgIcon("zgeometry-normals-from-ext-point.svg");
    public static final ImageIcon geometryTangentsParallelIcon = new ColoredSvgIcon("zgeometry-tangents-parallel-to-line.svg");
    public static final ImageIcon geometryNormalsParallelIcon = new ColoredSvgIcon("zgeometry-normals-parallel-to-line.svg");
    public static final ImageIcon geometryPole = new ColoredSvgIcon("zgeometry-pole.svg");
    public static final ImageIcon geometryPolar = new ColoredSvgIcon("zgeometry-polar.svg");
    public static final ImageIcon geometryMidPointChordIcon = new ColoredSvgIcon("zgeometry-mid-point-chord.svg");
    public static final ImageIcon geometryCommonTangentsIcon = new ColoredSvgIcon("zgeometry-common-tangents-to-2-conics.svg");
    public static final ImageIcon geometryInsertImage2PointsIcon = new ColoredSvgIcon("zgeometry-insert-image-2-points.svg");
    public static final ImageIcon geometryInsertImage4PointsIcon = new ColoredSvgIcon("zgeometry-insert-image-4-points.svg");
    public static final ImageIcon geometryInsertText2PointsIcon = new ColoredSvgIcon("zgeometry-insert-text-2-points.svg");
    public static final ImageIcon geometryLatexPointIcon = new ColoredSvgIcon("zgeometry-latex-point.svg");
    public static final ImageIcon geometryParametricCurveIcon = new ColoredSvgIcon("zgeometry-create-parametric-curve.svg");
    public static final ImageIcon geometryCurve2PointsIcon = new ColoredSvgIcon("zgeometry-curve-2-points.svg");
    public static final ImageIcon geometryListOfShapesIcon = new ColoredSvgIcon("zgeometry-list-of-shapes.svg");
    /**
     * Declared as ColoredSvgIcon, so the full subclass API is available without a cast.
     * toolsGraphSvgIcon is resized with derive further down.
     */
    public static final ColoredSvgIcon toolsTimerSvgIcon = new ColoredSvgIcon("tools-timer.svg");
    public static final ColoredSvgIcon toolsGraphSvgIcon = new ColoredSvgIcon("tools-graph.svg");
    public static final ColoredSvgIcon toolsTracerSvgIcon = new ColoredSvgIcon("tools-tracer.svg");
    public static final ColoredSvgIcon toolsCameraSvgIcon = new ColoredSvgIcon("tools-camera.svg");
    public static final ColoredSvgIcon toolsFbdSvgIcon = new ColoredSvgIcon("tools-fbd.svg");
    public static final ColoredSvgIcon toolsGravitySvgIcon = new ColoredSvgIcon("tools-gravity.svg");
    public static final ColoredSvgIcon toolsForceSvgIcon = new ColoredSvgIcon("tools-force.svg");
    public static final ColoredSvgIcon toolsImpulseSvgIcon = new ColoredSvgIcon("tools-impulse.svg");
    public static final ColoredSvgIcon toolsMeasureSvgIcon = new ColoredSvgIcon("tools-measure.svg");
    public static final ColoredSvgIcon bodyArcSvgIcon = new ColoredSvgIcon("body-arc.svg");
    public static final ColoredSvgIcon bodyBoxSvgIcon = new ColoredSvgIcon("body-box.svg");
    public static final ColoredSvgIcon bodyCapsuleSvgIcon = new ColoredSvgIcon("body-capsule.svg");
    public static final ColoredSvgIcon bodyChainSvgIcon = new ColoredSvgIcon("body-chain.svg");
    public static final ColoredSvgIcon bodyCircleSvgIcon = new ColoredSvgIcon("body-circle.svg");
    public static final ColoredSvgIcon bodyCurveSvgIcon = new ColoredSvgIcon("body-curve.svg");
    public static final ColoredSvgIcon bodyEllipseSvgIcon = new ColoredSvgIcon("body-ellipse.svg");
    public static final ColoredSvgIcon bodyGearSvgIcon = new ColoredSvgIcon("body-gear.svg");
    public static final ColoredSvgIcon bodyParabolaSvgIcon = new ColoredSvgIcon("body-parabola.svg");
    public static final ColoredSvgIcon bodyPolygonSvgIcon = new ColoredSvgIcon("body-polygon.svg");
    public static final ColoredSvgIcon bodyPolylineSvgIcon = new ColoredSvgIcon("body-polyline.svg");
    public static final ColoredSvgIcon bodyRingSvgIcon = new ColoredSvgIcon("body-ring.svg");
    public static final ColoredSvgIcon bodyRodSvgIcon = new ColoredSvgIcon("body-rod.svg");
    public static final ColoredSvgIcon bodySliceSvgIcon = new ColoredSvgIcon("body-slice.svg");
    public static final ColoredSvgIcon bodyTextSvgIcon = new ColoredSvgIcon("body-text.svg");
    public static final ColoredSvgIcon bodyTriangleSvgIcon = new ColoredSvgIcon("body-triangle.svg");
    public static final ColoredSvgIcon bodyWallSvgIcon = new ColoredSvgIcon("body-wall.svg");
    public static final ColoredSvgIcon bodyUnionSvgIcon = new ColoredSvgIcon("body-union.svg");
    public static final ColoredSvgIcon jointAngleSvgIcon = new ColoredSvgIcon("joint-angle.svg");
    public static final ColoredSvgIcon jointFrictionSvgIcon = new ColoredSvgIcon("joint-friction.svg");
    public static final ColoredSvgIcon jointMotorSvgIcon = new ColoredSvgIcon("joint-motor.svg");
    public static final ColoredSvgIcon jointPrismaticSvgIcon = new ColoredSvgIcon("joint-prismatic.svg");
    public static final ColoredSvgIcon jointPulleySvgIcon = new ColoredSvgIcon("joint-pulley.svg");
    public static final ColoredSvgIcon jointRevoluteSvgIcon = new ColoredSvgIcon("joint-revolute.svg");
    public static final ColoredSvgIcon jointRopeSvgIcon = new ColoredSvgIcon("joint-rope.svg");
    public static final ColoredSvgIcon jointSpringSvgIcon = new ColoredSvgIcon("joint-spring.svg");
    /**
     * Alias of bodyRodSvgIcon, declared above. The same forward-reference rule applies, so it must
     * stay below that field.
     */
    public static final ColoredSvgIcon bodyRodAltSvgIcon = bodyRodSvgIcon;
    public static final ColoredSvgIcon jointWeldSvgIcon = new ColoredSvgIcon("joint-weld.svg");
    public static final ColoredSvgIcon jointWheelSvgIcon = new ColoredSvgIcon("joint-wheel.svg");
    public static final ColoredSvgIcon jointDistanceSvgIcon = new ColoredSvgIcon("joint-distance.svg");

    // Circuit bodies
    public static final ImageIcon circuitResistorIcon = new ColoredSvgIcon("ycircuit-resistor.svg");
    /**
     * Circuit component icons, loaded by file name through the one-argument ColoredSvgIcon
     * constructor like the geometry set.
     */
    public static final ImageIcon circuitAcSourceIcon = new ColoredSvgIcon("ycircuit-ac-source.svg");
    public static final ImageIcon circuitAmmeterIcon = new ColoredSvgIcon("ycircuit-ammeter.svg");
    public static final ImageIcon circuitDcSourceIcon = new ColoredSvgIcon("ycircuit-dc-source.svg");
    public static final ImageIcon circuitCapacitorIcon = new ColoredSvgIcon("ycircuit-capacitor.svg");
    public static final ImageIcon circuitDiodeIcon = new ColoredSvgIcon("ycircuit-diode.svg");
    public static final ImageIcon circuitZenerDiodeIcon = new ColoredSvgIcon("ycircuit-diode-zener.svg");
    public static final ImageIcon circuitLedIcon = new ColoredSvgIcon("ycircuit-diode-led.svg");
    public static final ImageIcon circuitTransistorPnpIcon = new ColoredSvgIcon("ycircuit-transistor-pnp.svg");
    public static final ImageIcon circuitTransistorNpnIcon = new ColoredSvgIcon("ycircuit-transistor-npn.svg");
    public static final ImageIcon circuitCurrentSourceIcon = new ColoredSvgIcon("ycircuit-current-source.svg");
    public static final ImageIcon circuitGalvanometerIcon = new ColoredSvgIcon("ycircuit-galvanometer.svg");
    public static final ImageIcon circuitGroundIcon = new ColoredSvgIcon("ycircuit-ground.svg");
    public static final ImageIcon circuitInductorIcon = new ColoredSvgIcon("ycircuit-inductor.svg");
    public static final ImageIcon circuitBulbIcon = new ColoredSvgIcon("ycircuit-bulb.svg");
    public static final ImageIcon circuitGateAndIcon = new ColoredSvgIcon("ycircuit-gate-and.svg");
    public static final ImageIcon circuitGateNandIcon = new ColoredSvgIcon("ycircuit-gate-nand.svg");
    public static final ImageIcon circuitGateNorIcon = new ColoredSvgIcon("ycircuit-gate-nor.svg");
    public static final ImageIcon circuitGateNotIcon = new ColoredSvgIcon("ycircuit-gate-not.svg");
    public static final ImageIcon circuitGateOrIcon = new ColoredSvgIcon("ycircuit-gate-or.svg");
    public static final ImageIcon circuitPotentiometerIcon = new ColoredSvgIcon("ycircuit-potentiometer.svg");
    public static final ImageIcon circuitSwitchSingleIcon = new ColoredSvgIcon("ycircuit-switch-single.svg");
    public static final ImageIcon circuitSwitchDoubleIcon = new ColoredSvgIcon("ycircuit-switch-double.svg");
    public static final ImageIcon circuitTransformerIcon = new ColoredSvgIcon("ycircuit-transformer.svg");
    public static final ImageIcon circuitTransformerTappedIcon = new ColoredSvgIcon("ycircuit-transformer-tapped.svg");
    public static final ImageIcon circuitVoltageInIcon = new ColoredSvgIcon("ycircuit-voltage-in.svg");
    public static final ImageIcon circuitVoltmeterIcon = new ColoredSvgIcon("ycircuit-voltmeter.svg");
    public static final ImageIcon circuitVoltageOutIcon = new ColoredSvgIcon("ycircuit-voltage-out.svg");
    public static final ImageIcon circuitWireIcon = new ColoredSvgIcon("ycircuit-wire.svg");
    public static final ImageIcon circuitGateXorIcon = new ColoredSvgIcon("ycircuit-gate-xor.svg");

    // Ray Optics bodies
    public static final ImageIcon opticsRayDiagramIcon = new ColoredSvgIcon("xoptics-ray.svg");
    /**
     * Ray-optics icons, loaded the same way by file name. opticsRayDiagramIcon is a separate icon
     * from the sprite-based opticsRayIcon.
     */
    public static final ImageIcon opticsBeamIcon = new ColoredSvgIcon("xoptics-beam.svg");
    public static final ImageIcon opticsPointSourceIcon = new ColoredSvgIcon("xoptics-point-source.svg");
    public static final ImageIcon opticsWhiteRayIcon = new ColoredSvgIcon("xoptics-white-ray.svg");
    public static final ImageIcon opticsLensIcon = new ColoredSvgIcon("xoptics-lens.svg");
    public static final ImageIcon opticsMirrorIcon = new ColoredSvgIcon("xoptics-mirror.svg");
    public static final ImageIcon opticsPlaneMirrorIcon = new ColoredSvgIcon("xoptics-plane-mirror.svg");
    public static final ImageIcon opticsArcMirrorIcon = new ColoredSvgIcon("xoptics-arc-mirror.svg");
    public static final ImageIcon opticsCurvedMirrorIcon = new ColoredSvgIcon("xoptics-curved-mirror.svg");
    public static final ImageIcon opticsPrismIcon = new ColoredSvgIcon("xoptics-prism.svg");
    public static final ImageIcon opticsCurvedSurfaceIcon = new ColoredSvgIcon("xoptics-curved-surface.svg");
    public static final ImageIcon opticsSurfaceIcon = new ColoredSvgIcon("xoptics-surface.svg");
    public static final ImageIcon opticsBlockerIcon = new ColoredSvgIcon("xoptics-blocker.svg");
    public static final ImageIcon opticsObserverIcon = new ColoredSvgIcon("xoptics-observer.svg");

    /**
     * Declared after the bare-name groups but uses the full-path, explicit-size constructor like
     * the earlier SVG icons.
     */
    public static final FlatSVGIcon addIcon = new ColoredSvgIcon("org/dornenor/simphy/icons/svg/add.svg", smallIconSize, smallIconSize);

    // Derived small Icons
    public static final FlatSVGIcon deleteSmallIcon = deleteIcon.derive(smallIconSize, smallIconSize);
    /**
     * derive builds a new FlatSVGIcon of the requested size from the same SVG and leaves the
     * source icon at its own size. deleteIcon stays 24x24 and deleteSmallIcon is 16x16. Each
     * source must be initialized above, or this line would read null.
     */
    public static final FlatSVGIcon toolsGraphSmallIcon = toolsGraphSvgIcon.derive(smallIconSize, smallIconSize);
    public static final FlatSVGIcon consoleSmallIcon = consoleIcon.derive(smallIconSize, smallIconSize);
    public static final FlatSVGIcon settingsGearSmallIcon = settingsGearIcon.derive(smallIconSize, smallIconSize);

    /**
     * Further names for icons declared above; each is the same instance as its source.
     */
    public static final ImageIcon infoIcon = tooltipInfoIcon;
    /**
     * Aliases give existing icons further names without loading anything again. lockedIcon and
     * lockIcon are the same object.
     */
    public static final FlatSVGIcon lockedIcon = lockIcon;
    public static final FlatSVGIcon unlockedIcon = lockOpenIcon;
    public static final ImageIcon mouseToolIcon = toolMouseIcon;
    public static final FlatSVGIcon originIcon = axisIcon;

    /**
     * Wraps one of two image sources in an ImageIcon. The first is a 16x16 cell of a shared sprite
     * sheet, given by column and row. The second is an IconFont glyph rendered in defaultColor.
     * Only the grid constructor sets row and column, and only the glyph constructor sets iconFont.
     * A glyph icon therefore reports row 0, column 0 and sprite index 0, the same as cell (0, 0).
     */
    public static class SpriteIcon extends ImageIcon {

        /**
         * Loaded once when SpriteIcon is initialized, before any SpriteIcon is constructed, and
         * shared by every grid icon. If it yields null, the first grid constructor throws
         * NullPointerException.
         */
        private static final BufferedImage spriteSheet = ImageUtilities.loadImageQuietly("/org/dornenor/simphy/resources/app-icons.png");

        /**
         * These public fields only record where the icon came from. Assigning them later does not
         * change the stored image, but it does change what getSpriteIndex returns.
         */
        public int row = 0;
        public int column = 0;
        public IconFont iconFont = null;
        /**
         * Colour used by the glyph constructor when rendering. It is static and mutable, and only
         * the construction of new glyph icons reads it.
         */
        public static Color defaultColor = Color.LIGHT_GRAY;

        /**
         * Cuts the 16x16 cell at pixel (column*16, row*16). For example, (14, 12) reads pixels x
         * 224..239, y 192..207. Negative values or a cell extending beyond the sheet make
         * getSubimage throw RasterFormatException. The subimage shares pixel data with the sheet.
         */
        public SpriteIcon(int column, int row) {
            super(spriteSheet.getSubimage(column * 16, row * 16, 16, 16));
            this.row = row;
            this.column = column;
        }

        /**
         * Renders the glyph once with the current defaultColor and stores only the resulting
         * image. Neither iconFont nor a later colour change redraws it.
         */
        public SpriteIcon(IconFont iconFont) {
            super(iconFont.createIcon(defaultColor).getImage());
            this.iconFont = iconFont;
        }

        /**
         * Row-major index with 16 cells per row. (8, 12) gives 8 + 192 = 200 and (15, 0) gives 15.
         * Glyph-built icons return 0, because row and column keep their defaults.
         */
        public int getSpriteIndex() {
            return (column + (row * 16));
        }
    }

    /**
     * Returns the shared body SpriteIcon for a dyn4j shape's class. Anything matching none of the
     * tests falls through to bodyPolygonIcon. That includes dyn4j Polygon and null, since
     * instanceof is false for null. The icon returned is a shared static instance, not a copy.
     */
    public static ImageIcon bodyIcon(Convex shape) {
        SpriteIcon icon = bodyPolygonIcon;
        // The first test that matches wins. If one of these shape classes ever extended another,
        // the subclass test would have to come first to be reachable, as Ring is checked ahead of
        // Circle here.
        if (shape instanceof Ring) {
            icon = bodyRingIcon;
        } else if (shape instanceof Circle) {
            icon = bodyCircleIcon;
        } else if (shape instanceof Rectangle) {
            icon = bodyBoxIcon;
        } else if (shape instanceof Segment) {
            icon = bodyRodIcon;
        } else if (shape instanceof Capsule) {
            icon = bodyCapsuleIcon;
        } else if (shape instanceof Slice) {
            icon = bodySliceIcon;
        } else if (shape instanceof Parabola) {
            icon = bodyParabolaIcon;
        } else if (shape instanceof Triangle) {
            icon = bodyTriangleIcon;
        } else if (shape instanceof Ellipse) {
            icon = bodyEllipseIcon;
        }
        return icon;
    }

    /**
     * Every factory below draws through this helper, so lines and text are antialiased. The
     * Graphics2D it returns is not disposed by the callers shown.
     */
    private static Graphics2D createAntialiasedGraphics(BufferedImage image) {
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g2d;
    }

    /**
     * A new TYPE_INT_ARGB image starts with all pixels zero, which is fully transparent. The icon
     * is an invisible placeholder of the given size. A width or height of zero or less makes the
     * BufferedImage constructor throw IllegalArgumentException.
     */
    public static ImageIcon createBlankIcon(int width, int height) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        return new ImageIcon(bi);
    }

    /**
     * Draws a gray square frame inset by 3 pixels with an X inside it, on a transparent
     * background.
     */
    public static ImageIcon createCrossedBoxIcon(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = createAntialiasedGraphics(image);
        g2d.setPaint(Color.GRAY);
        // drawRect covers x..x+width inclusive. For 16x16 the frame spans 3..13 on both axes,
        // leaving 2 transparent pixels at the right and bottom edges.
        g2d.drawRect(3, 3, width - (7 - 1), height - (7 - 1));
        // The diagonals run from 7 to size-7. At 16x16 that is only 7..9, a small X in the middle.
        // Below 14 pixels the endpoints swap and the X is drawn reversed.
        g2d.drawLine(7, 7, width - 7, height - 7);
        g2d.drawLine(7, height - 7, width - 7, 7);
        return new ImageIcon(image);
    }

    /**
     * Draws a small black downward-pointing triangle, 8 pixels wide, on a transparent background,
     * centred vertically in the given height.
     */
    public static ImageIcon createSymbolIcon(int height) {
        BufferedImage bi = new BufferedImage(8, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = createAntialiasedGraphics(bi);
        g2d.setColor(Color.BLACK);
        int x = 1;
        int y = (height / 2) - 1;
        g2d.drawLine(x, y, x + 6, y);
        g2d.drawLine(x + 1, y + 1, x + 5, y + 1);
        g2d.drawLine(x + 2, y + 2, x + 4, y + 2);
        g2d.drawLine(x + 3, y + 3, x + 3, y + 3);
        return new ImageIcon(bi);
    }

    /**
     * Draws a bold Greek alpha in dark gray inside a 14x14 box. The box has a gray frame and a
     * light gray line along the right and bottom edges. Only the family and attributes of the
     * passed font are used, because deriveFont replaces the style with bold and the size with 14.
     */
    public static ImageIcon createGreekAlphaIcon(Font font) {
        int size = 14;
        String text = "α";
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = createAntialiasedGraphics(bi);
        g2d.setPaint(Color.DARK_GRAY);
        // deriveFont(int, float) sets both style and size. Any italic in the passed font is
        // dropped here.
        g2d.setFont(font.deriveFont(Font.BOLD, size));
        g2d.setColor(Color.DARK_GRAY);
        // Centres the glyph at (6, 7), one pixel left of the image centre, so it sits inside the
        // frame drawn next.
        drawCenteredString(g2d, text, size / 2 - 1, size / 2);
        g2d.setColor(Color.GRAY);
        // drawRect(0, 0, 12, 12) covers pixels 0..12. The light lines at x = 13 and y = 13 fill
        // the last column and row, one pixel outside the frame.
        g2d.drawRect(0, 0, size - 2, size - 2);
        g2d.setColor(Color.LIGHT_GRAY);
        g2d.drawLine(size - 1, 1, size - 1, size - 1);
        g2d.drawLine(1, size - 1, size - 1, size - 1);
        return new ImageIcon(bi);
    }

    /**
     * Centres text horizontally by its logical width and vertically by its visible glyph outline,
     * ignoring ascent and descent. The glyph itself lands centred on (x, y), whatever the font's
     * line metrics.
     */
    private static void drawCenteredString(Graphics2D g2d, String text, int x, int y) {
        java.awt.Rectangle textBounds = g2d.getFontMetrics().getStringBounds(text, g2d).getBounds();
        // Visual bounds are measured relative to the baseline, so glyphBounds.y is negative for
        // glyphs above it. This is the offset from the baseline to the top of the ink.
        java.awt.Rectangle glyphBounds = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), text).getVisualBounds().getBounds();
        // Baseline = y - h/2 - gy, so the ink top is at y - h/2. With glyph height 8, top at -8
        // and y = 7, the baseline is 7 - 4 + 8 = 11 and the ink spans rows 3..11, centred on 7.
        g2d.drawString(text, x - textBounds.width / 2, y - (glyphBounds.height / 2) - glyphBounds.y);
    }

    /**
     * Paints a 12x18 up/down arrow pair for a dropdown. When forceHovered is false it returns a
     * fully transparent image and ignores isHovered. When forceHovered is true, isHovered picks a
     * light gray background with black arrows, or no background with dark gray arrows.
     */
    public static ImageIcon createDropdownArrowIcon(boolean isHovered, boolean forceHovered) {
        final int width = 12;
        final int height = 18;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = createAntialiasedGraphics(image);
        // Returning here skips all drawing, so the blank image keeps the same 12x18 size as the
        // drawn variants.
        if (!forceHovered) {
            return new ImageIcon(image);
        }
        // fillRect with width-1 and height-1 fills 11x17 pixels, leaving the last column and row
        // transparent.
        if (isHovered) {
            g2d.setColor(Color.LIGHT_GRAY);
            g2d.fillRect(0, 0, width - 1, height - 1);
        }
        g2d.setColor(Color.GRAY);
        if (isHovered) {
            g2d.setColor(Color.BLACK);
        } else {
            g2d.setColor(Color.DARK_GRAY);
        }
        // With width 12 and height 18, the centre is (6, 9). The arrows are built around it with a
        // gap on row 9.
        int cx = width / 2;
        int cy = height / 2;
        Polygon triangleUp = new Polygon();
        // The up triangle has its base on row 8, from x 3 to 9, and its tip at (6, 3). The down
        // triangle mirrors it, with the base on row 10 and the tip at (6, 15).
        triangleUp.addPoint(cx - 3, cy - 1);
        triangleUp.addPoint(cx + 3, cy - 1);
        triangleUp.addPoint(cx, cy - 6);
        g2d.fillPolygon(triangleUp);
        Polygon triangleDown = new Polygon();
        triangleDown.addPoint(cx - 3, cy + 1);
        triangleDown.addPoint(cx + 3, cy + 1);
        triangleDown.addPoint(cx, cy + 6);
        g2d.fillPolygon(triangleDown);
        return new ImageIcon(image);
    }

    /**
     * Draws text centred in the given size using only the family of the passed font, with a plain
     * style and a size tied to the height. Below the text is a 3-pixel bar in the same colour. The
     * background is filled only when bgColor is non-null. Otherwise it stays transparent.
     */
    public static ImageIcon createTextIcon(String text, Font font, Dimension dim, Color textColor, Color bgColor) {
        int height = dim.height;
        int width = dim.width;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = createAntialiasedGraphics(image);
        if (bgColor != null) {
            g2d.setBackground(bgColor);
            g2d.clearRect(0, 0, width, height);
        }
        g2d.setColor(textColor);
        // The font size is the icon height minus 9, which leaves room for the bar beneath. A
        // 24-pixel icon gets a 15-point font. Heights of 9 or less give a size of zero or less.
        Font derivedFont = new Font(font.getFamily(), Font.PLAIN, height - 9);
        g2d.setFont(derivedFont);
        FontMetrics metrics = g2d.getFontMetrics();
        int textWidth = metrics.stringWidth(text);
        int ascent = metrics.getMaxAscent();
        int descent = metrics.getMaxDescent();
        // Integer halves can shift odd widths left by one. A 24-pixel icon with 11-pixel-wide text
        // starts at 12 - 5 = 7.
        int x = (width / 2) - (textWidth / 2);
        // Places the baseline from half the ascent and descent, raised 2 pixels to clear the bar.
        // At height 24 with ascent 16 and descent 4, y = 12 - 2 + 8 - 2 = 16.
        int y = (height / 2) - (descent / 2) + (ascent / 2) - 2;
        g2d.drawString(text, x, y);
        // The bar is drawn in textColor, because setColor was last called with it. At height 24 it
        // covers rows 19..21, from x 1 across the width.
        g2d.fillRect(1, height - 5, width - 1, 3);
        return new ImageIcon(image);
    }

    /**
     * Like createTextIcon, but it keeps the passed font's family, size and existing style. It can
     * add bold or italic, can left-align at x = 1, and draws no bar beneath the text.
     */
    public static ImageIcon createStyledTextIcon(String text, Font font, boolean bold, boolean italic, boolean centered, Dimension dim, Color textColor, Color bgColor) {
        int height = dim.height;
        int width = dim.width;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = createAntialiasedGraphics(image);
        if (bgColor != null) {
            g2d.setBackground(bgColor);
            g2d.clearRect(0, 0, width, height);
        }
        g2d.setColor(textColor);
        Font derivedFont = font;
        // deriveFont(int) replaces the style. A font that is already italic loses italic when bold
        // is true, unless italic is also true and adds it back.
        if (bold) {
            derivedFont = derivedFont.deriveFont(Font.BOLD);
        }
        if (italic) {
            // ORs italic into the current style, so bold and italic together give BOLD|ITALIC.
            derivedFont = derivedFont.deriveFont(derivedFont.getStyle() | Font.ITALIC);
        }
        g2d.setFont(derivedFont);
        FontMetrics metrics = g2d.getFontMetrics();
        int textWidth = metrics.stringWidth(text);
        int ascent = metrics.getMaxAscent();
        int descent = metrics.getMaxDescent();
        // Uses the same integer centring as createTextIcon when centered is true. Otherwise it
        // fixes a 1-pixel left margin.
        int x = centered ? (width / 2) - (textWidth / 2) : 1;
        int y = (height / 2) - (descent / 2) + (ascent / 2) - 1;
        g2d.drawString(text, x, y);
        return new ImageIcon(image);
    }

    /**
     * Parses text as a LaTeX formula with JLaTeXMath and returns a TeXIcon, not an ImageIcon. Text
     * colour and background are set on the formula before the icon is created. Only the size of
     * the passed font is used, not its family or style.
     */
    public static TeXIcon createLatexIcon(String text, Font font, Color textColor, Color bgColor) {
        TeXFormula formula = new TeXFormula(text);
        formula.setColor(textColor);
        formula.setBackground(bgColor);
        // The icon size is the font's point size plus 5, so a 12-point font renders at 17. The two
        // zero arguments are passed to createTeXIcon unchanged as its style and type.
        return formula.createTeXIcon(0, font.getSize() + 5, 0);
    }
}
