/*
 * Builds and drives the widget layer drawn over the simulation canvas. The static initializer
 * creates one shared Gui on the frame's GL canvas, along with the context menus for the canvas,
 * bodies, joints and fixtures and the two popups attached to user widgets. The rest of the class
 * adds, removes, moves, copies and serializes widgets on that Gui. Value widgets (sliders, spin
 * boxes, check boxes) mirror their values into globalVariables by name, and revalidateState makes
 * the next updateGUI call refresh script bindings. Popup clicks return as method strings into
 * GuiEventsHandler, which reads the menu's invoker and dispatches the command.
 */
package org.dornenor.simphy.gui;

import static org.dornenor.simphy.SimphyFrame.IS_MAC;
import static org.dornenor.simphy.WorldSimulation.LOCK;
import static org.dornenor.simphy.icons.IconFont.*;
import static org.dornenor.simphy.renderer.RenderUtilities.PIXEL_SCALE_FACTOR;
import static org.dornenor.simphy.resources.Messages.lookup;

import com.jogamp.opengl.GL2;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.objecthunter.exp4j.function.Function;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gfx.canvas.Canvas;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.scripting.Console;
import org.dornenor.simphy.scripting.ScriptDialog;
import org.dornenor.simphy.scripting.ScriptManager;

/**
 * Every member is static, so one Gui and its widget state serve the whole application. Static
 * initialization reads SimphyFrame.instance for the canvas and input handlers, so the frame must
 * exist before this class is first touched.
 */
public class GuiManager {
	//current state
	protected static boolean active = false;
	/**
	 * Starts true, so the static initializer adds the nav toolbar. setNavBarShown keeps this flag
	 * and the widget's presence on the desktop in step.
	 */
	protected static boolean navBarShown = true;
	/**
	 * One flag per app toolbar, matching appToolBars indexes (0 RBD, 1 Circuit, 2 Optics as built
	 * in createToolBars). All start false, and index 3 in the public toolbar methods refers to the
	 * nav bar instead.
	 */
	protected static boolean[] toolbarShown = new boolean[3];

	private static final Logger log 				= Logger.getLogger("gui-manager");
	/**
	 * Holds at most one component taken out of the Gui. render disposes it and clears the slot, so
	 * disposal waits for the next render call.
	 */
	private static Object tobeDisposed 			= null;
	protected static final Gui gui;
	/**
	 * Focused widget recorded by the last poll that consumed input; getActiveWidget returns it.
	 */
	protected static Object  activeGUIWidget 				= null;
	/**
	 * Popup attached to container widgets (desktop, dialog, panel, split pane, tabbed pane). Items
	 * 0 to 8 are the pin, lock, move, remove and copy entries with separators, and item 9 is the
	 * Add Widget submenu.
	 */
	protected static final Object popup_container;
	/**
	 * Add Widget submenu inside popup_container. Its item 0 (Paste) and item 1 (separator) are
	 * shown only when the clipboard holds a widget class that the invoker accepts.
	 */
	protected static final Object popmenu_widgets;
	/**
	 * Popup attached to non-container widgets. Its first nine entries match popup_container, and
	 * item 9 is Script, which defaultHandler_popupmenu_shown enables or disables for each invoker.
	 */
	protected static final Object popup_normal;
	protected static final Object main_popup;
	protected static Object mainPopupPaste;
	protected static Object mainPopupFullScreen;
	/**
	 * Ten check items of the render options submenu, in the order they are added. showMainPopUp
	 * sets their selected state by these positions.
	 */
	protected static Object[] mainPopupRenderOptions;
	/**
	 * These submenus and items are kept so that showBodyPopUp can adapt the single shared body
	 * popup to the clicked body before it is shown.
	 */
	private static Object popupBodyEdit;
	private static Object popupBodyAddFixture;
	private static Object popupBodySelection;
	private static Object popupBodyAction;
	private static Object popupLiquidAction;
	private static Object popupBodyGroup;
	private static Object popupBodyUnGroup;
	private static Object popupBodyGlue;
	protected static final Object body_popup;
	protected static final Object joint_popup;
	protected static final Object fixture_popup;
	/**
	 * Widgets backed by SimphyWidget objects, such as graphers, quick edit dialogs, timers and the
	 * calculator. Being copy-on-write, the list can be iterated in updateWidgets and onDialogClose
	 * while entries are added or removed.
	 */
	protected static final CopyOnWriteArrayList<SimphyWidget> simphyWidgets;
	/**
	 * Receives script-facing change and action events from GuiEventsHandler, which forwards them
	 * only while ScriptManager reports itself active.
	 */
	protected static WidgetListener guiListener = null;
	private static WorldSimulation simulation;
	protected static NavToolBar navToolBar;
	protected static AppToolBar[] appToolBars;
	protected static final GuiEventsHandler guiHandler;
	/**
	 * The single transient slider made by setPopupSlider. Each call replaces it, and
	 * defaultHandler_focuslost removes it when it loses focus.
	 */
	protected static Object popupwidget = null;
	/**
	 * Receives the popup slider's action value in place of the normal variable handling in
	 * onAction.
	 */
	private static WidgetListener popupListener = null;

	/**
	 * Named numeric values shared with scripts. Value widgets write here under their name, with
	 * check boxes stored as 1.0 or 0.0. clearAll empties the map and reseeds T with the simulation
	 * time.
	 */
	public static final ConcurrentHashMap<String, Double> globalVariables;
	/**
	 * Names held here also count as taken when new variable names are generated.
	 */
	public static final ConcurrentHashMap<String, Function>	globalFunctions;
	/**
	 * Calculator instance found or created by addRemoveFuncPlotterWidget and reused on later
	 * calls.
	 */
	private static SimphyWidget calc;

	/**
	 * Set whenever a value widget's variable changes. updateGUI consumes it to run one full Gui
	 * update and refresh script bindings, then clears it.
	 */
	static boolean revalidateState;

	static {
		GLPainter painter = new GLPainter();
		// The dispatcher is wired to the frame's keyboard handler and gesture listener, so Gui
		// input arrives through the same handlers as the rest of the frame.
		InputDispatcher dispatcher = new InputDispatcher(SimphyFrame.instance.keyboardHandler, SimphyFrame.instance.gestureListener);
		guiHandler = new GuiEventsHandler();
		gui = new Gui(SimphyFrame.instance.glCanvas, painter, dispatcher);
		gui.setDefaultHandler(guiHandler);
		// PropertyHelper is pointed at this Gui here and again in setGui after the desktop is
		// rebuilt.
		PropertyHelper.setGui(gui);
		simphyWidgets = new CopyOnWriteArrayList<>();

		globalVariables = new ConcurrentHashMap<>();
		globalFunctions = new ConcurrentHashMap<>();

		navToolBar = new NavToolBar();
		appToolBars = new AppToolBar[3];
		simulation = null;

		// Container popup. It is filled before popmenu_widgets is appended, so the Add Widget
		// submenu lands at index 9.
		popup_container = Gui.create("popupmenu");
		final int iconSize = 16;

		String[] names = {
				"Pin to Screen",
				"Lock Object",
				null,
				"Move-Up",
				"Move-Down",
				null,
				"Remove",
				"Copy",
				null};

		// Parallel to names. A value of 0 makes a checkbox item with no icon, -1 marks a separator
		// slot, and a positive value selects an icon from the gui-icons sheet by that index.
		int[] iconCodes = {0, 0, -1, 44, 11, -1, 9, 8, -1};

		int codeIndex = 0;
		for (String n : names) {
			Object item;
			if (n != null) {
				int code = iconCodes[codeIndex];
				item = Gui.create(code == 0 ? "checkboxmenuitem" : "menuitem");
				gui.setString(item, "text", n);
				if (iconCodes[codeIndex] > 0)
					gui.setIcon(item, "icon", new Image("gui-icons[" + iconCodes[codeIndex] + "]", iconSize, iconSize));
				// The action string is the label lowercased with spaces removed, so Pin to Screen
				// arrives in defaultHandler_popupmenu_clicked as pintoscreen and Move-Up as
				// move-up. The trailing argument is the tab index, 0 for this popup.
				gui.setMethod(item, "action", "defaultHandler_popupmenu_clicked('" + n.toLowerCase().replace(" ", "") + "',0)", popup_container, guiHandler);
			} else {
				item = Gui.create("separator");
			}
			gui.add(popup_container, item);
			// Advances on separators too, so codeIndex stays aligned with names.
			codeIndex++;
		}

		popmenu_widgets = Gui.create("menu");
		gui.setString(popmenu_widgets, "text", "Add Widget");

		//Can also add other widget but no fonts
		final String[] widgets = {"Paste", null, "Label", "Button", "Slider", "CheckBox", null, "SpinBox", "List", "Combobox", null, "TextField", "TextArea", null, "Panel", "SplitPane", "TabbedPane", null, "Plotter", "Canvas", "Separator"};

		// Aligned with widgets by position. The last entry is null, so the Separator item gets no
		// icon.
		IconFont[] widget_fonts = {
				menu_paste,
				null,
				widget_label,
				widget_button,
				widget_slider,
				widget_checkbox,
				null,
				widget_spinner,
				widget_list,
				widget_combobox,
				null,
				widget_textbox,
				widget_textarea,
				null,
				widget_panel,
				widget_splitpane,
				widget_tab,
				null,
				tool_graph,
				widget_image,
				null,
		};

		int iconIndex = 0;
		for (String w : widgets) {
			Object item;
			if (w != null) {
				item = Gui.create("menuitem");
				gui.setString(item, "text", w);
				IconFont font = widget_fonts[iconIndex];
				if (font != null)
					gui.setIcon(item, "icon", new Image(widget_fonts[iconIndex]));
				// Lowercased labels reach addNewWidget through the handler's fallback branch, so
				// each label must match a type name it accepts; for example, SpinBox becomes
				// spinbox. Paste becomes paste and is caught earlier by the paste branch.
				gui.setMethod(item, "action", "defaultHandler_popupmenu_clicked('" + w.toLowerCase() + "',0)", popup_container, guiHandler);
			} else {
				item = Gui.create("separator");

			}
			gui.add(popmenu_widgets, item);
			iconIndex++;
		}
		// Appended after the nine pin, lock, move, remove and copy entries, so it sits at index 9
		// of popup_container.
		gui.add(popup_container, popmenu_widgets);


		popup_normal = Gui.create("popupmenu");
		String[] more_names = {
				"Pin to Screen",
				"Lock Object",
				null, //separator
				"Move-Up",
				"Move-Down",
				null, //separator
				"Remove",
				"Copy",
				null, //separator
				"Script"
		};

		// Same scheme as before, with a tenth positive code giving the Script item its icon.
		iconCodes = new int[] {0, 0, -1, 44, 11, -1, 9, 8, -1, 19};

		codeIndex = 0;
		for (String n : more_names) {
			Object item;
			if (n != null) {
				int code = iconCodes[codeIndex];
				item = Gui.create(code == 0 ? "checkboxmenuitem" : "menuitem");
				gui.setString(item, "text", n);
				if (iconCodes[codeIndex] > 0)
					gui.setIcon(item, "icon", new Image("gui-icons["+iconCodes[codeIndex]+"]", iconSize, iconSize));
				// Same command naming as the container popup, but with tab index 1.
				gui.setMethod(item, "action", "defaultHandler_popupmenu_clicked('" + n.toLowerCase().replace(" ", "") + "',1)", popup_normal, guiHandler);
				// Only the last item, Script, is checked against the license: with a license
				// ordinal of 2 or more it starts disabled.
				if (codeIndex == more_names.length-1 && Version.license.ordinal() >= 2) {
					gui.setBoolean(item, "enabled", false);
				}
			} else {
				item = Gui.create("separator");
			}
			gui.add(popup_normal, item);
			codeIndex++;
		}
		// Both popups are flagged with skip_traversing, as are the menus built by createMenu and
		// the main popup.
		gui.putProperty(popup_normal, "skip_traversing" , "true");
		gui.putProperty(popup_container, "skip_traversing" , "true");

		// Both popups call defaultHandler_popupmenu_shown with the popup itself as the argument,
		// so one handler adjusts item visibility for either menu and its invoker.
		gui.setMethod(popup_normal, "menushown", "defaultHandler_popupmenu_shown(this)", popup_normal, guiHandler);
		gui.setMethod(popup_container, "menushown", "defaultHandler_popupmenu_shown(this)", popup_normal, guiHandler);

		if (navBarShown)
			gui.add(navToolBar.getGuiWidget());

		// toolbarShown starts all false and appToolBars holds no toolbars yet, so this loop adds
		// nothing at class load. The toolbars are built later by createToolBars.
		int xLoc = 0, yLoc = 0;
		for (int i=0;i<toolbarShown.length;i++) {
			if (toolbarShown[i]) {
				gui.remove(appToolBars[i].getGuiWidget());
				gui.add(appToolBars[i].getGuiWidget());
				Dimension pref = gui.getPreferredSize(appToolBars[i].dialog);
				gui.setRectangle(appToolBars[i].dialog, "bounds", xLoc, yLoc, pref.width, pref.height);
				yLoc += pref.height + 10;
			}
		}

		// The four context menus are built once here and reused on every opening; the show methods
		// only change their items' state.
		main_popup = createMainPopUpMenu();
		body_popup = createObjPopUpMenu();
		joint_popup = createJointPopUpMenu();
		fixture_popup = createFixturePopUpMenu();

		gui.setDefaultHandler(guiHandler);

		// No widget has focus until the user clicks one.
		gui.setFocus(null); // no initial focus
		calc = null;
		revalidateState = false;
	}

	/**
	 * Guards the log calls in serialize, so their message strings are built only when FINE logging
	 * is on.
	 */
	private static final boolean debug() {
		return log.isLoggable(Level.FINE);
	}

	/**
	 * Appends one item to menu and returns it. A null label appends a separator and ignores icon
	 * and action. The command goes both into the click method string (tab index 1) and into the
	 * command property. Example: the label Save; gives an item with the text Save that starts
	 * disabled.
	 */
	protected static Object addMenuItem(Object menu, String label, IconFont icon, String action, boolean checkbox) {
		Object newItem;
		if (label != null) {
			newItem = Gui.create(checkbox ? "checkboxmenuitem" : "menuitem");
			// a trailing ';' marks a disabled item
			if (label.endsWith(";")) {
				label = label.substring(0, label.length() - 1);
				gui.setBoolean(newItem, "enabled", false);
			}
			gui.setString(newItem, "text", label);
			if (icon != null)
				gui.setIcon(newItem, "icon", new Image(icon));
			gui.setMethod(newItem, "action", "defaultHandler_popupmenu_clicked('" + action + "',1)", menu, guiHandler);
			gui.putProperty(newItem, "command", action);
		} else {
			newItem = Gui.create("separator");
		}
		gui.add(menu, newItem);
		return newItem;
	}

	/**
	 * Builds a menu whose i-th item uses labels[i], fonts[i] and actions[i], so actions, and fonts
	 * when not null, must be at least as long as labels. A null label becomes a separator and its
	 * action slot is ignored. Callers set the menu's text and icon afterwards.
	 */
	protected static Object createMenu(String[] labels, IconFont[] fonts, String[] actions) {
		Object theMenu = Gui.create("menu");
		int fontIndex = 0;
		for (String label : labels) {
			addMenuItem(theMenu, label, fonts == null? null : fonts[fontIndex], actions[fontIndex], false);
			fontIndex++;
		}
		gui.putProperty(theMenu, "skip_traversing" , "true");
		return theMenu;
	}

	/**
	 * The flip, scale and delete commands here are the same strings used by the body popup's edit
	 * submenu and its delete item.
	 */
	private static Object createFixturePopUpMenu() {
		Object fixturePopupMenu = Gui.create("popupmenu");

		addMenuItem(fixturePopupMenu, lookup("menu.context.fixture.edit"), menu_edit, "editfixture", false);
		gui.add(fixturePopupMenu, Gui.create("separator"));

		addMenuItem(fixturePopupMenu, lookup("menu.context.body.edit.flipx"), menu_flip_x, "flip-horizontally", false);
		addMenuItem(fixturePopupMenu, lookup("menu.context.body.edit.flipy"), menu_flip_y, "flip-vertically", false);

		gui.add(fixturePopupMenu, Gui.create("separator"));

		addMenuItem(fixturePopupMenu, lookup("menu.context.body.edit.scaleup"), menu_zoom_in, "scale-up", false);
		addMenuItem(fixturePopupMenu, lookup("menu.context.body.edit.scaledown"), menu_zoom_out, "scale-down", false);

		gui.add(fixturePopupMenu, Gui.create("separator"));
		addMenuItem(fixturePopupMenu, lookup("menu.context.body.delete"), tool_delete, "delete", false);


		return fixturePopupMenu;
	}

	/**
	 * The null label passed to addMenuItem adds the separator between the edit item and delete.
	 */
	private static Object createJointPopUpMenu() {
		Object jointPopupMenu = Gui.create("popupmenu");

		addMenuItem(jointPopupMenu, lookup("menu.context.joint.plot"), tool_graph, "pop_scope", false);
		addMenuItem(jointPopupMenu, lookup("button.edit"), menu_edit, "editjoint", false);
		addMenuItem(jointPopupMenu, null, null, null, false);
		addMenuItem(jointPopupMenu, lookup("button.delete"), tool_delete, "removejoint", false);

		return jointPopupMenu;
	}

	/**
	 * Builds the body context menu and stores the submenus and items that showBodyPopUp later
	 * enables, hides or relabels. The order of the gui.add calls fixes their positions.
	 */
	private static Object createObjPopUpMenu() {
		Object bodypopupMenu = Gui.create("popupmenu");

		//--------------------------EDIT SUBMENU-------------------------------------------------------------
		String[] bodyEditStrings = {
				lookup("menu.context.body.edit.editbody"),
				null,
				lookup("menu.context.body.edit.flipx"),
				lookup("menu.context.body.edit.flipy"),
				null,
				lookup("menu.context.body.edit.scaleup"),
				lookup("menu.context.body.edit.scaledown"),
				null,
				lookup("menu.context.body.edit.resize"),
		};

		IconFont[] iconFonts = {menu_edit, null, menu_flip_x, menu_flip_y, null, menu_zoom_in, menu_zoom_out, null, menu_resize};
		String[] commands = {"editbody", null, "flip-horizontally", "flip-vertically", null, "scale-up", "scale-down", null, "resize-body"};

		Object editSubmenu = createMenu(bodyEditStrings, iconFonts, commands);
		// Keeps the first item of the edit submenu (editbody), not the submenu itself, so only
		// that item is enabled or disabled for each body.
		popupBodyEdit = gui.getItem(editSubmenu, 0);
		gui.setString(editSubmenu, "text", lookup("menu.context.body.edit.editbody"));
		gui.setIcon(editSubmenu, "icon", new Image("menu_edit", 16, 16));
		gui.add(bodypopupMenu, editSubmenu);

		//-----------------------------------------------------------------------------------------------------
		String[] differentFixtures = {
				lookup("menu.context.body.addCircleFixture"),
				lookup("menu.context.body.addRectangleFixture"),
				null,
				lookup("menu.context.body.addConvexPolygonFixture"),
				lookup("menu.context.body.addConvexHullFixture"),
				lookup("menu.context.body.addNonConvexPolygonFixtures")
		};

		// commands is reassigned a new array for each submenu, and each array must line up index
		// by index with its label array, including null separator slots.
		commands = new String[] {"addCircleFixture", "addRectangleFixture", null, "addPolygonFixture", "addHullFixture", "addDecomposeFixture"};

		popupBodyAddFixture = createMenu(differentFixtures, null, commands);
		gui.add(bodypopupMenu, popupBodyAddFixture);
		gui.setIcon(popupBodyAddFixture, "icon", new Image(tool_shapes));
		gui.setString(popupBodyAddFixture, "text", lookup("menu.context.body.addfixture"));

		//-----------------------------------------------------------------------------------------------------
		gui.add(bodypopupMenu, Gui.create("separator"));
		//-----------------------------------------------------------------------------------------------------

		String[] bodySelectionStrings = {
				lookup("menu.context.body.actions.bringtofront"),
				lookup("menu.context.body.actions.sendtoback"),
				null,
				lookup("menu.context.body.selection.group"),
				lookup("menu.context.body.selection.ungroup"),
				lookup("menu.context.body.actions.glue")
		};

		commands = new String[] {"bodybringfront", "bodysendback", null, "group", "ungroup", "set-mass-infinite"};
		popupBodySelection = createMenu(bodySelectionStrings, null, commands);
		gui.setString(popupBodySelection, "text", lookup("menu.context.body.selection"));
		gui.setIcon(popupBodySelection, "icon", new Image(menu_select));
		// Indexes 3, 4 and 5 are group, ungroup and glue, counting the separator at index 2.
		popupBodyGroup = gui.getItem(popupBodySelection, 3);
		popupBodyUnGroup = gui.getItem(popupBodySelection, 4);
		popupBodyGlue = gui.getItem(popupBodySelection, 5);
		gui.add(bodypopupMenu, popupBodySelection);

		gui.add(bodypopupMenu, Gui.create("separator"));

		//-----------------------------------------------------------------------------------------------------
		String[] specialBodyOptions = {
				lookup("menu.context.body.actions.plotcom"),
				lookup("menu.context.body.actions.attachtracer"),
				lookup("menu.context.body.actions.viewincom"),
				null,
				lookup("menu.context.body.tools.togglefbd"),
				lookup("menu.context.body.tools.scope"),
				null,
				lookup("menu.context.body.tools.applyforce"),
				lookup("menu.context.body.tools.applytorque"),
				lookup("menu.context.body.tools.applypath"),
				null,
				lookup("menu.context.body.tools.applytoggles"),
		};

		// Aligned with specialBodyOptions, with null wherever the label is a separator.
		iconFonts = new IconFont[] {tool_graph, tool_tracer, tool_camera, null, tool_fbd, tool_graph, null, tool_force, tool_torque, geometry_create_parametric_curve, null, widget_checkbox};

		commands = new String[] {"pop_plotcom", "pop_tracer", "pop_camera", null, "pop_fbd", "pop_scope", null, "applyforceatpoint", "applytorque", "applypath", null, "applytoggles"};

		popupBodyAction = createMenu(specialBodyOptions, iconFonts, commands);
		gui.setString(popupBodyAction, "text", lookup("menu.context.body.actions"));
		gui.setIcon(popupBodyAction, "icon", new Image(tool_force));
		gui.add(bodypopupMenu, popupBodyAction);

		//-----------------------------------------------------------------------------------------------------
		String[] liquifyOptions = {
				lookup("menu.context.body.liquify.emitter"),
				null,
				lookup("menu.context.body.liquify.water"),
				lookup("menu.context.body.liquify.temperature"),
				null,
				lookup("menu.context.body.liquify.elastic"),
				lookup("menu.context.body.liquify.solid"),
				lookup("menu.context.body.liquify.wall"),
		};

		commands = new String[] {"liquify_emitter", null, "liquify_water", "liquify_temperature", null, "liquify_elastic", "liquify_solid", "liquify_wall"};

		popupLiquidAction = createMenu(liquifyOptions, null, commands);
		gui.setString(popupLiquidAction, "text", lookup("menu.context.body.liquify"));
		gui.setIcon(popupLiquidAction, "icon", new Image(menu_liquify));
		gui.add(bodypopupMenu, popupLiquidAction);

		//-----------------------------------------------------------------------------------------------------
		gui.add(bodypopupMenu, Gui.create("separator"));

		addMenuItem(bodypopupMenu, lookup("menu.context.body.copy"), menu_copy, "copy", false);
		addMenuItem(bodypopupMenu, lookup("menu.context.body.delete"), tool_delete, "delete", false);

		//-----------------------------------------------------------------------------------------------------
		gui.add(bodypopupMenu, Gui.create("separator"));

		Object resetSubmenu = Gui.create("menu");
		gui.setString(resetSubmenu, "text", lookup("menu.context.body.reset"));
		addMenuItem(resetSubmenu, lookup("menu.context.body.reset.movetoorigin"), null, "reset-pop-position", false);
		addMenuItem(resetSubmenu, lookup("menu.context.body.reset.resetvel"), null, "reset-pop-velocities", false);
		addMenuItem(resetSubmenu, lookup("menu.context.body.reset.resetforce"), null, "reset-pop-forces", false);

		// This separator goes into the body popup rather than the reset submenu, so it lands just
		// before the reset submenu once that is added below.
		gui.add(bodypopupMenu, Gui.create("separator"));
		addMenuItem(resetSubmenu, lookup("menu.context.body.reset.resettracers"), null, "reset-pop-resettracers", false);
		addMenuItem(resetSubmenu, lookup("menu.context.body.reset.removetracers"), null, "reset-pop-tracers", false);

		gui.add(resetSubmenu, Gui.create("separator"));
		addMenuItem(resetSubmenu, lookup("menu.context.body.reset.removejoints"), null, "reset-pop-joints", false);

		gui.add(bodypopupMenu, resetSubmenu);
		// A blank image sized 16 pixels times PIXEL_SCALE_FACTOR, for example 32 by 32 at a factor
		// of 2.
		gui.setIcon(resetSubmenu, "icon", new Image("", (int) (16 * RenderUtilities.PIXEL_SCALE_FACTOR), (int) (16 * PIXEL_SCALE_FACTOR)));

		//-----------------------------------------------------------------------------------------------------

		return bodypopupMenu;
	}

	/**
	 * Builds the canvas context menu: shape, joint and widget submenus whose commands are tool or
	 * widget identifiers, a Paste item kept in mainPopupPaste, assorted actions, the render option
	 * check items, and Exit.
	 */
	private static Object createMainPopUpMenu() {
		String[] shapes = {
				lookup("shape.name.disc"),
				lookup("shape.name.ring"),
				lookup("shape.name.oval"),
				null,
				lookup("shape.name.block"),
				lookup("shape.name.wall"),
				null,
				lookup("shape.name.rod"),
				lookup("shape.name.polygon"),
				lookup("shape.name.slice")
		};

		IconFont[] fonts = new IconFont[] {body_circle, body_ring, body_ellipse, null, body_box, body_wall, null, body_rod, body_polygon, body_slice};
		// Commands line up with shapes by index, with null in the separator slots.
		String[] commands = new String[] {"tool-4", "tool-5", "tool-24", null, "tool-6", "tool-9", null, "tool-7", "tool-10", "tool-23"};

		Object shapeSubmenu = createMenu(shapes, fonts, commands);
		gui.setString(shapeSubmenu, "text", lookup("menu.context.main.addobject"));
		gui.setIcon(shapeSubmenu, "icon", new Image(tool_shapes));

		String[] miscellaneous = {
				lookup("shape.name.gear"),
				lookup("shape.name.chain"),
				null,
				lookup("shape.name.text"),
				lookup("shape.name.freehand"),
				null,
				lookup("shape.name.cag"),
		};

		fonts = new IconFont[] {body_gear, body_chain, null, body_text, body_curve,null, tool_cag_intersection};
		commands = new String[] {"tool-8", "tool-16", null, "tool-21", "tool-26", null, "tool-22"};

		Object miscSubmenu = createMenu(miscellaneous, fonts, commands);
		gui.setString(miscSubmenu, "text", lookup("menu.context.main.misc"));
		gui.add(shapeSubmenu, Gui.create("separator"));
		gui.add(shapeSubmenu, miscSubmenu);
		//-----------------------------------------------------------------------------------------------------

		String[] joints = {
				lookup("joint.name.rope"),
				lookup("joint.name.spring"),
				lookup("joint.name.distance"),
				null,
				lookup("joint.name.prismatic"),
				lookup("joint.name.pulley"),
				null,
				lookup("joint.name.revolute"),
				lookup("joint.name.weld"),
				"Ideal " + lookup("joint.name.pulley")
		};

		fonts = new IconFont[] {joint_rope, joint_spring, joint_distance, null, joint_prismatic, joint_pulley, null, joint_revolute, joint_weld, joint_pulley};
		commands = new String[] {"tool-14", "tool-13", "tool-11", null, "tool-15", "tool-17", null, "tool-12", "tool-25", "tool-42"};
		Object jointsSubmenu = createMenu(joints, fonts, commands);
		gui.setString(jointsSubmenu, "text", lookup("menu.context.main.addjoint"));
		gui.setIcon(jointsSubmenu, "icon", new Image(joint_spring));

		//--------------------------WIDGETS SUBMENU-------------------------------------------------------------
		String[] differentFixtures = {
				lookup("menu.context.widget.addButton"),
				lookup("menu.context.widget.addSlider"),
				lookup("menu.context.widget.addCheckBox"),
				null,
				lookup("menu.context.widget.addLabel"),
				lookup("menu.context.widget.addTextArea"),
				lookup("menu.context.widget.addDialog"),
				null,
				lookup("dialog.add-sound.title"),
				lookup("menu.context.main.addanimation")
		};

		fonts = new IconFont[] {widget_button, widget_slider, widget_checkbox, null, widget_label, widget_textarea, widget_dialog, null, sound_volume_medium, widget_image};
		commands = new String[] {"add_widget-button", "add_widget-slider", "add_widget-checkbox", null, "add_widget-label", "add_widget-textarea", "add_widget-dialog", null, "addsound", "addanimation"};

		Object widgetsSubmenu = createMenu(differentFixtures, fonts, commands);
		gui.setString(widgetsSubmenu, "text", lookup("menu.context.main.addwidget"));
		gui.setIcon(widgetsSubmenu, "icon", new Image(widget_slider));

		//----------------------Script editor --------------------------------------------------------------
		boolean hasScriptEditor = true;

		// If hasScriptEditor were false, the ';' suffix would make addMenuItem add the Script
		// Editor item disabled.
		String[] assorted = {
				lookup("menu.context.main.fitscene"),
				null,
				lookup("menu.window.scripteditor") + (hasScriptEditor ? "" : ";"),
				lookup("menu.context.main.world_settings"),
				lookup("menu.context.main.preferences")
		};

		fonts = new IconFont[] {tool_drag, null, menu_scripteditor, tool_edit_world, menu_settings};
		commands = new String[] {"to-origin", null, "scripteditor", "editworld_pop", "preferences"};

		//-----------------------------------------------------------------------------------------------------
		Object mainPopupMenu = Gui.create("popupmenu");
		gui.add(mainPopupMenu, shapeSubmenu);
		gui.add(mainPopupMenu, jointsSubmenu);
		gui.add(mainPopupMenu, widgetsSubmenu);

		// Kept so that showMainPopUp can hide Paste when there is nothing to paste.
		mainPopupPaste = addMenuItem(mainPopupMenu, lookup("menu.context.main.paste"), menu_paste, "paste", false);
		//-----------------------------------------------------------------------------------------------------
		gui.add(mainPopupMenu, Gui.create("separator"));

		// Walks assorted, fonts and commands together; the null at index 1 becomes a separator.
		for (int i=0;i<assorted.length;i++) // string array defined above used to create
			addMenuItem(mainPopupMenu, assorted[i], fonts[i], commands[i], false);

		//-----------------------------------------------------------------------------------------------------
		gui.add(mainPopupMenu, Gui.create("separator"));

		Object menu_objectRenderPrefs = Gui.create("menu");
		gui.setString(menu_objectRenderPrefs, "text", lookup("menu.context.main.toggle_render_options"));
		gui.setIcon(menu_objectRenderPrefs, "icon", new Image(menu_preferences));

		// Sized for exactly the ten check items added below. index advances once per item and is
		// not advanced for separators.
		mainPopupRenderOptions = new Object[10];
		int index = 0;

		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.timeLabel"),null, "timelabel", true);
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.originLabel"), null, "origin", true);
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.ruler"), null, "scale", true);
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.bodyLabels"), null, "bodyLabel", true);

		gui.add(menu_objectRenderPrefs, Gui.create("separator"));
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("toolbar.preferences.bodyAABB"), null, "aabb", true);
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.bodyPositionInfo"), null, "positionInfo", true);
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.bodyVelocities"), null, "velocity", true);

		gui.add(menu_objectRenderPrefs, Gui.create("separator"));
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.bodyColor"), null, "randomColor", true);
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.aa"), null, "aa", true);
		mainPopupRenderOptions[index++] = addMenuItem(menu_objectRenderPrefs, lookup("panel.preferences.verticalSync"), null, "vertical-sync", true);
		//-----------------------------------------------------------------------------------------------------

		gui.add(mainPopupMenu, menu_objectRenderPrefs);

		gui.add(mainPopupMenu, Gui.create("separator"));

		addMenuItem(mainPopupMenu, lookup("menu.context.main.exit"), menu_close, "exit", false);
		gui.putProperty(mainPopupMenu, "skip_traversing", "true");

		return mainPopupMenu;
	}

	public static void setGuiListener(WidgetListener listener) {
		guiListener = listener;
	}

	public static Gui getGui() {
		return gui;
	}

	/**
	 * A popup counts as visible whenever the Gui has a popup owner.
	 */
	public static boolean isPopUpVisible() {
		if (gui.popupowner != null)
			return true;
		return false;
	}

	/**
	 * Screen coordinates are scaled into the Gui's pixel space, and any open popup is closed
	 * before this one opens; the other show methods follow the same pattern. The compound
	 * assignment truncates to int: x 101 at a factor of 1.5 gives 151.
	 */
	public static void showFixturePopUp(BodyFixture fixture, int x, int y) {
		x *= PIXEL_SCALE_FACTOR;
		y *= PIXEL_SCALE_FACTOR;
		gui.closeup();
		gui.popupPopup(fixture_popup, x, y);
	}

	/**
	 * Hides Paste unless pasteOption is set, and copies AppSettings flags into the render option
	 * check items, so the menu reflects current settings each time it opens.
	 */
	public static void showMainPopUp(int x, int y, boolean pasteOption) {
		x *= PIXEL_SCALE_FACTOR;
		y *= PIXEL_SCALE_FACTOR;

		gui.closeup();
		gui.setBoolean(mainPopupPaste, "visible", pasteOption);
		if (!IS_MAC)
			gui.setIcon(mainPopupFullScreen, "icon", new Image(SimphyFrame.instance.isSaving() ? menu_fit : menu_fit));
		if (!IS_MAC)
			gui.setString(mainPopupFullScreen, "text", SimphyFrame.instance.isSaving() ? lookup("menu.context.main.fullscreenOFF") : lookup("menu.context.main.fullscreenOn"));

		// Each index refers to the check item at that position in mainPopupRenderOptions, in the
		// order createMainPopUpMenu added them.
		gui.setBoolean(mainPopupRenderOptions[0], "selected", AppSettings.isShowLabels());
		gui.setBoolean(mainPopupRenderOptions[1], "selected", AppSettings.isShowAngles());
		gui.setBoolean(mainPopupRenderOptions[2], "selected", AppSettings.isShowLegend());
		gui.setBoolean(mainPopupRenderOptions[3], "selected", AppSettings.isShowAxes());
		gui.setBoolean(mainPopupRenderOptions[4], "selected", AppSettings.isShowMeasurements());
		gui.setBoolean(mainPopupRenderOptions[5], "selected", AppSettings.isShowAccents());

		gui.setBoolean(mainPopupRenderOptions[6], "selected", AppSettings.isShowShadows());
		gui.setBoolean(mainPopupRenderOptions[7], "selected", AppSettings.isSimulating());
		gui.setBoolean(mainPopupRenderOptions[8], "selected", AppSettings.isShowContacts());
		gui.setBoolean(mainPopupRenderOptions[9], "selected", AppSettings.isShowJoints());

		gui.popupPopup(main_popup, x, y);
	}

	public static void showBodyPopUp(SimphyBody simphyBody, int x, int y) {
		x *= PIXEL_SCALE_FACTOR;
		y *= PIXEL_SCALE_FACTOR;
		gui.closeup();

		// A null body gets a selection-wide setup: grouping is offered, and editing, liquid
		// actions and adding fixtures are disabled.
		if (simphyBody == null) {
			gui.setBoolean(popupBodyEdit, "enabled", false);
			gui.setBoolean(popupBodySelection, "enabled", true);
			gui.setBoolean(popupBodyGroup, "visible", true);
			gui.setBoolean(popupBodyUnGroup, "visible", false);
			gui.setBoolean(popupLiquidAction, "enabled", false);
			gui.setBoolean(popupBodyAddFixture, "enabled", false);
		} else {
			// For a static body the glue item reads loosen instead.
			if (simphyBody.isStatic())
				gui.setString(popupBodyGlue, "text", lookup("menu.context.body.actions.loosen"));
			else
				gui.setString(popupBodyGlue, "text", lookup("menu.context.body.actions.glue"));

			gui.setBoolean(popupBodyEdit, "enabled", true);
			gui.setBoolean(popupBodyGroup, "visible", false);
			gui.setBoolean(popupBodyUnGroup, "visible", false);
			gui.setBoolean(popupBodyGlue, "visible", true);
			gui.setBoolean(popupBodyAction, "visible", true);
			gui.setBoolean(popupLiquidAction, "visible", true);
			gui.setBoolean(popupLiquidAction, "enabled", true);
			gui.setBoolean(popupBodyAddFixture, "enabled", true);

			// The menu state set above is already changed, but for a plane body the popup is not
			// shown.
			if (simphyBody instanceof PlaneBody ) {
				// no popup for plane bodies
				return;
			}

			else if (simphyBody instanceof COMBody) {
				// A COMBody offers ungroup instead of group and cannot take fixtures or liquid
				// actions.
				gui.setBoolean(popupBodyAddFixture, "enabled", false);
				gui.setBoolean(popupBodyGroup, "visible", false);
				gui.setBoolean(popupBodyUnGroup, "visible", true);
				gui.setBoolean(popupLiquidAction, "enabled", false);
			}
		}

		gui.popupPopup(body_popup, x, y);
	}

	public static void showJointPopUp(Joint joint, int x, int y) {
		x *= PIXEL_SCALE_FACTOR;
		y *= PIXEL_SCALE_FACTOR;
		gui.closeup();
		gui.popupPopup(joint_popup, x, y);
	}

	/**
	 * Shows a transient slider near (x, y) and sends its actions to listener through onAction. It
	 * reads the overlay colour from simulation, so setSimulation must have supplied one. Any
	 * earlier popup slider is removed first.
	 */
	public static Object setPopupSlider(int x, int y, double min, double max, double value, String name, WidgetListener listener, int align) {
		if (popupwidget != null)
			gui.remove(popupwidget);

		popupwidget = Gui.create("slider");
		gui.putProperty(popupwidget, "skip_traversing", "true");
		gui.putProperty(popupwidget, "lockobject", "true");

		gui.setString(popupwidget, "text", name);
		gui.setDouble(popupwidget, "minimum", min);
		gui.setDouble(popupwidget, "maximum", max);

		// Step size is one hundredth of the range. Example: min 0 and max 50 give a unit of 0.5
		// and a block of 5, and a value of 70 is shown as 50.
		double unit = (max - min) / 100.0;
		double val = Math.max(min, Math.min(max, value)); // clamped to the extents

		gui.setDouble(popupwidget, "unit", unit);
		gui.setDouble(popupwidget, "block", unit * 10);
		gui.setDouble(popupwidget, "value", val);
		gui.setColor(popupwidget, "foreground", simulation.getOverlayColor());
		gui.setColor(popupwidget, "background", Color.blendColors(simulation.getOverlayColor(), gui.getDefaultBGColor(), 0.5f));

		gui.add(popupwidget);
		Dimension size = gui.getPreferredSize(popupwidget);

		// The compound assignment truncates back to int: a preferred width of 101 becomes 136.
		size.width *= 1.35;

		// align 0 keeps x as the left edge. With a width of 136, align 1 moves x left by 68 and
		// align 2 moves it left by 136.
		switch (align) {
			case 1: // centered on x
				x -= size.width/2; 			break;
			case 2: // right aligned to x
				x -= size.width; 			break;
			default: break;
		}

		gui.setInteger(popupwidget, "width", size.width);
		gui.setInteger(popupwidget, "height", size.height);
		// Subtracting the height plus one places the slider's bottom edge just above y.
		gui.setRectangle(popupwidget, "bounds", x, y - size.height -1, size.width, size.height);
		if (guiHandler != null)
			gui.setMethod(popupwidget, "focuslost", "defaultHandler_focuslost(this)", popupwidget, guiHandler);
		gui.setFocus(popupwidget);
		// Replaces any earlier listener; only the current popup slider reports to it.
		popupListener = listener;
		return popupwidget;
	}

	/**
	 * Replaces the whole desktop with componentList. clearAll wipes the variables and widgets
	 * first, so the re-added value widgets register their variables again.
	 */
	public static void setGui(ArrayList<Object> componentList) {
		clearAll();
		// active reflects whether the list is non-empty, before anything is added.
		active = componentList.size() > 0;

		// SimphyWidgets are tracked and linked to the current simulation. Plain Gui components get
		// their popup menus and, for value widgets, their variables registered.
		for (Object o: componentList) {
			if (o instanceof SimphyWidget) {
				simphyWidgets.add((SimphyWidget) o);
				gui.add(((SimphyWidget) o).getGuiWidget());
				((SimphyWidget) o).setSimulation(simulation);
			} else {
				gui.add(o);
				addPopupMenuToWidget(o);
			}
		}
		// The desktop was rebuilt by clearAll, so the helper and default handler are pointed at
		// the Gui again.
		PropertyHelper.setGui(gui);
		gui.setDefaultHandler(guiHandler);

		// Removing and re-adding moves each shown toolbar, and then the nav bar, after the newly
		// added components in the desktop's item order.
		for (int i=0;i<toolbarShown.length;i++) {
			if (toolbarShown[i]) {
				gui.remove(appToolBars[i].getGuiWidget());
				gui.add(appToolBars[i].getGuiWidget());
			}
		}
		if (navBarShown) {
			gui.remove(navToolBar.getGuiWidget());
			gui.add(navToolBar.getGuiWidget());
		}

		// tool-move passes the tool check in updateState, so shown app toolbars update their
		// buttons.
		updateState("tool-move");
	}

	/**
	 * Builds the three app toolbars on first use from parallel arrays of commands, tooltips and
	 * icons, then positions their dialogs.
	 */
	private static void createToolBars() {
		boolean schematics = Version.license.ordinal() < 2;

		//------------------------RBD------------------------------------------
		String[] rbdOptions = new String[] {"Bodies", "tool-4", "tool-6", "tool-10", "tool-26", "tool-9", "tool-5;tool-29;tool-23;tool-24;-;tool-8;tool-30;-;tool-21;tool-22",
				"Joints", "tool-11", "tool-12", "tool-13", "tool-17", "tool-25", "tool-14;tool-27;tool-15;tool-42",
				"Visualise", "tool-1", "tool-2", "tool-35", "tool-3", "tool-20", "tool-37"};
		// Tooltips line up with rbdOptions; a ';' list carries one tip per command, with '-' in
		// the same slots.
		String[] rbdTips = new String[] {"Bodies",  "Disc", "Rectangle", "Polygon", "Curve", "Wall", "Ring;Triangle;Slice;Ellipse;-;Gear;Capsule;-;TextBody;CAG",
				"Joints", "Distance Joint", "Revoulte Joint", "Spring Joint", "Pulley joint", "Weld Joint", "Rope Joint;Wheel Joint;Prismatic Joint;Ideal Pulley Joint",
				"Visualise", "Add Camera to object", "Show Graph", "Measure length and angle", "Free Body Diagram", "Attach Tracer to body", "Gravity"};
		// Icons line up with rbdOptions by index: null for group headers, one IconFont per tool,
		// and an IconFont array for a ';' list. That array is filled below by position, so slots 4
		// and 7, the '-' entries, stay null.
		Object[] rbdOptionFonts = new Object[] {null, body_circle, body_box, body_polygon, body_curve, body_wall, new IconFont[10],
				null, joint_distance, joint_revolute, joint_spring, joint_pulley, joint_weld, new IconFont[] {joint_rope, joint_wheel, joint_prismatic, joint_pulley},
				null, tool_camera, tool_graph, tool_measure, tool_fbd, tool_tracer, tool_gravity};

		((IconFont[])rbdOptionFonts[6])[0] = body_ring;
		((IconFont[])rbdOptionFonts[6])[1] = body_triangle;
		((IconFont[])rbdOptionFonts[6])[2] = body_slice;
		((IconFont[])rbdOptionFonts[6])[3] = body_ellipse;
		((IconFont[])rbdOptionFonts[6])[5] = body_gear;
		((IconFont[])rbdOptionFonts[6])[6] = body_capsule;
		((IconFont[])rbdOptionFonts[6])[8] = body_text;
		((IconFont[])rbdOptionFonts[6])[9] = tool_cag_union;

		//-------------------------- CIRCUITS-----------------------------------------
		String[] circuitOptions =  new String[] {"Elements", "WireElm", "ResistorElm", "CapacitorElm", "InductorElm", "DCVoltageElm", "ACVoltageElm", "CurrentElm", "SwitchElm", "Switch2Elm",
				"Devices", "AmmeterElm", "VoltmeterElm", "GalvanometerElm", "TransformerElm", "PotElm", "RailElm;GroundElm;OutputElm;BulbElm;TappedTransformerElm",
				"Electronics", "DiodeElm", "LEDElm", "ZenerElm", "NTransistorElm", "PTransistorElm", "InverterElm;AndGateElm;OrGateElm;-;NorGateElm;NandGateElm;XorGateElm;-;LogicInputElm;LogicOutputElm",
				"Tools", "tool-2", "tool-move"};
		String[] circuitTips =  new String[] {"Elements", "Wire", "Resister", "Capacitor", "Inductor", "DC Battery", "AC Source", "Currrent Source", "Switch", "SPDT Switch",
				"Devices", "Ammeter", "Voltmeter", "Galvanometer", "Transformer", "Potentiometer", "Voltage In;Ground;Voltage out;Bulb;Tapped Transformer",
				"Electronics", "Diode", "LED Diode", "Zener Diode", "NPN Transistor", "PNP Transistor", "NOT Gate;AND gate;OR Gate;-;NOR Gate;NAND Gate;XOR Gate;-;Logic Input;Logic Output",
				"Tools", "Add Graph to the element", "Show info tool"};
		// Same layout as the RBD icons. The logic gate array leaves slots 3 and 7 null to match
		// the '-' entries in its ';' list.
		Object[] circuitOptionFonts = new Object[] {null, circuit_wire, circuit_resister, circuit_capacitor, circuit_inductor, circuit_dc_source, circuit_ac_source, circuit_current_source, circuit_switch_single, circuit_switch_double,
				null, circuit_ammeter, circuit_voltmeter, circuit_galvanometer, circuit_transformer, circuit_potentiometer,
				new IconFont[] {circuit_voltage_in, circuit_ground, circuit_voltage_out, circuit_bulb, circuit_transformer_tapped},
				null, circuit_diode, circuit_diode_led, circuit_diode_zener, circuit_transistor_npn, circuit_transistor_pnp, new IconFont[10],
				null, tool_graph, tool_move};

		((IconFont[]) circuitOptionFonts[23])[0] = circuit_gate_not;
		((IconFont[]) circuitOptionFonts[23])[1] = circuit_gate_and;
		((IconFont[]) circuitOptionFonts[23])[2] = circuit_gate_or;
		((IconFont[]) circuitOptionFonts[23])[4] = circuit_gate_nor;
		((IconFont[]) circuitOptionFonts[23])[5] = circuit_gate_nand;
		((IconFont[]) circuitOptionFonts[23])[6] = circuit_gate_xor;
		((IconFont[]) circuitOptionFonts[23])[8] = circuit_boolean;
		((IconFont[]) circuitOptionFonts[23])[9] = circuit_voltage_out;

		//-------------------------------------------------------------------
		String[] opticOptions = new String[] {"Sources", "optics-ray", "optics-white-ray", "optics-beam", "optics-src", "Devices", "optics-mirror", "optics-idealmirror", "optics-lens", "optics-plane", "optics-path", "optics-arcmirror", "Tools", "optics-blocker", "optics-observer", "tool-41" };
		String[] opticTool = new String[] {"Sources", "Light Ray", "White Light Ray", "Optical beam", "Point Source", "Devices", "Plane Mirror", "Ideal Mirror", "Ideal Lens", "Refracting surface", "Prism", "Spherical Mirror", "Tools", "Rays Blocker", "Observer", "Geometry tools" };
		// A flat icon array, since the optics options contain no ';' lists.
		IconFont[] opticsToolIcons = new IconFont[] {null, optics_ray, optics_white_ray, optics_beam, optics_point_source, null, optics_plane_mirror, optics_mirror, optics_lens, optics_surface, optics_prism, optics_curved_mirror, null, optics_blocker, optics_observer, optics_geometry };

		//-------------------------------------------------------------------
		appToolBars[0] = new AppToolBar("RBD", rbdOptions, rbdTips, rbdOptionFonts);

		appToolBars[1] = new AppToolBar("Circuit", circuitOptions, circuitTips, circuitOptionFonts);

		appToolBars[2] = new AppToolBar("Optics", opticOptions, opticTool, opticsToolIcons);

		// Each dialog the loop visits starts at x 0, placed below the previous one with a 10 pixel
		// gap; with a first height of 300, the next starts at y 310.
		int xLoc = 0, yLoc = 0;
		for (int i=0;i<appToolBars.length-1;i++) {
			Dimension pref = gui.getPreferredSize(appToolBars[i].dialog);
			gui.setRectangle(appToolBars[i].dialog, "bounds", xLoc, yLoc, pref.width, pref.height);
			yLoc += pref.height + 10;
		}
	}

	/**
	 * toolBarType runs from 0 to 2 for the app toolbars, and 3 selects the nav bar. Setting a
	 * state that is already current does nothing.
	 */
	public static void setToolBarShown(int toolBarType, boolean shown) {
		// Type 3, after the three in-canvas toolbars, is the nav toolbar of miscellaneous tools.
		if (toolBarType == toolbarShown.length) {
			setNavBarShown(shown);
			return;
		}
		if (toolbarShown[toolBarType] == shown)
			return;

		// Toolbars are built on the first request to change one, so a request for any index
		// creates all three.
		if (appToolBars[0] == null)
			createToolBars(); //Lazy loading

		toolbarShown[toolBarType] = shown;
		// Hiding removes the dialog but keeps its bounds, so showing it again restores its last
		// place.
		if (!shown) {
			gui.remove(appToolBars[toolBarType].dialog);
		} else {
			gui.add(appToolBars[toolBarType].dialog);
			Dimension pref = gui.getPreferredSize(appToolBars[toolBarType].dialog);
			Rectangle bounds = gui.getRectangle(appToolBars[toolBarType].dialog, "bounds");
			// Keeps the dialog inside the viewport. Example: an 800 by 600 viewport, a preferred
			// size of 200 by 400, and bounds at (700, -20) give x 600 and y 0.
			int w = gui.getViewPortWidth(), h = gui.getViewPortHeight();
			if (bounds != null) {
				gui.setRectangle(appToolBars[toolBarType].dialog, "bounds",
						Math.min(Math.max(bounds.x, 0), w - pref.width),
						Math.min(Math.max(bounds.y, 0), h- pref.height),
						Math.min(pref.width, w),
						Math.min(pref.height, h));
			}
		}
	}

	public static boolean isNavBarShown() {
		return navBarShown;
	}

	private static boolean isAnyToolBarShown() {
		for (boolean shown: toolbarShown)
			if (shown)
				return true;
		return false;
	}

	/**
	 * toolType 3 reports the nav bar.
	 */
	public static boolean isToolBarShown(int toolType) {
		return toolType == toolbarShown.length ? navBarShown : toolbarShown[toolType];
	}

	public static void setNavBarShown(boolean shown) {
		if (navBarShown == shown)
			return;
		if (shown)
			gui.add(navToolBar.getGuiWidget());
		else
			gui.remove(navToolBar.getGuiWidget());
		navBarShown = shown;
		// The nav bar's position depends on the viewport, so it is recomputed from the canvas
		// surface size.
		setViewPort(SimphyFrame.instance.glCanvas.getSurfaceWidth(), SimphyFrame.instance.glCanvas.getSurfaceHeight());
	}

	public static void reValidateGui() {
		gui.reValidateGui();
	}

	/**
	 * Recursively attaches the right popup to widget and its descendants and registers each named
	 * value widget in globalVariables. It is used for loaded, pasted and directly added widgets.
	 */
	private static void addPopupMenuToWidget(Object widget) {
		if (Gui.getClass(widget) == "slider") {
			// If a slider's animation mode is set and is not none, it is written back through
			// setChoice.
			String animmode = gui.getChoice(widget, "animmode");
			if (animmode != null && animmode != "none")
				gui.setChoice(widget, "animmode", animmode);
		}

		// Headless runs return here, with neither popups nor variable registration.
		if (AppSettings.isHeadless())
			return;

		String cl = Gui.getClass(widget);
		System.out.println("Add Pop to " + cl);

		if (cl.equals("desktop") || cl.equals("dialog") || cl.equals("panel") || cl.equals("splitpane") || cl.equals("tabbedpane") || cl.equals("tab")) {
			// Tabs are skipped, and isAddAllowed refuses a second popup on a widget that already
			// has one.
			if (!cl.equals("tab") && isAddAllowed(widget, "popupmenu")) {
				// no issue to add popupmenu even to the desktop
				gui.add(widget, popup_container);
			}

			// recursively
			Object[] components = Gui.getItems(widget);
			// Leaf containers stop here; otherwise every child goes through the same process.
			if (components.length == 0)
				return;
			for (Object comp : components)
				addPopupMenuToWidget(comp);
		} else {
			if (isAddAllowed(widget, "popupmenu"))
				gui.add(widget, popup_normal);
			if (Gui.getClass(widget) == "slider" || Gui.getClass(widget) == "spinbox" || Gui.getClass(widget) == "checkbox") {
				String var = gui.getString(widget, "name");
				Object valObject = gui.getValue(widget);

				// A check box's Boolean becomes 1.0 or 0.0, so every value stored is a Double; for
				// example, a checked box named c stores c = 1.0.
				if (valObject instanceof Boolean) {
					valObject = ((Boolean) valObject) ? 1.0 : 0.0;
				}
				Double val = (Double) valObject;

				// Unnamed widgets are not registered, but the revalidate flag is still set.
				if (var != null && !var.isEmpty())
					globalVariables.put(var, val);
				revalidateState = true;
			}
		}
	}

	/**
	 * A widget counts as scriptable when it has a name and is not one of the listed layout or
	 * label classes; it drives the Script item's enabled state.
	 */
	private static boolean isScriptable(Object widget) {
		String cl = Gui.getClass(widget);
		if (cl != "desktop"
				&& cl != "label"
				&& cl != "dialog"
				&& cl != "panel"
				&& cl != "separator"
				&& cl != "tabbedpane"
				&& cl != "tab"
				&& cl != "splitpane"
				&& gui.getString(widget, "name") != null)
			return true;
		else
			return false;
	}

	private static void addWidget(Object container, Object widget) {
		if (isAddAllowed(container, Gui.getClass(widget))) {
			gui.add(container, widget);
		}
	}

	/**
	 * Decides whether a child of widgetClass may go into container, where a null container means
	 * the desktop. A null class is never allowed.
	 */
	public static boolean isAddAllowed(Object container, String widgetClass) {
		if (widgetClass == null)
			return false;

		// Plotter and canvas types are held in bean widgets, so they are checked under that class.
		if (widgetClass.equals("plotter") || widgetClass.equals("canvas") || widgetClass.equals("canvas3d"))
			widgetClass = "bean";

		// A timer may always go on the desktop, without the registry check.
		if (container == null && widgetClass.equals("timer"))
			return true;

		String containerClass = null;

		containerClass = container == null ? "desktop" : Gui.getClass(container);

		// The attribute registry for the container's class lists which child classes it accepts.
		AttributeRegistry.AttributeSet attributes = AttributeRegistry.forType(containerClass);

		if (!attributes.accepts(widgetClass)) {
			return false;
		}

		if ("tab".equals(Gui.getClass(container)) && "popupmenu".equals(widgetClass)) // a tab takes no popup menu
			return false;

		if ("popupmenu".equals(widgetClass) || "header".equals(widgetClass)) // only one popupMenu can be added
		{
			// A popup menu or header is refused while the container already has one.
			if (gui.getWidget(container, widgetClass) == null)
				return true;
			else
				return false;
		}

		if ("splitpane".equals(widgetClass)) {  // split pane allows only two components
			// The check counts the container's children and applies when the widget being added is
			// a split pane: a container with two children refuses it.
			if (gui.getCount(container) < 2)
				return true;
			else
				return false;
		}


		return true;
	}

	public static CopyOnWriteArrayList<SimphyWidget> getSimphyWidgets() {
		return simphyWidgets;
	}

	/**
	 * A non-null simulation is handed to the nav toolbar and every tracked SimphyWidget, and the
	 * nav bar is re-laid out. A null simulation only clears the field, which later turns off the
	 * side panel and frame notifications.
	 */
	public static void setSimulation(WorldSimulation simulation) {
		if (simulation != null) {
			BrushRegistry.findBrush("gui-icons");
			navToolBar.setSimulation(simulation);
			setViewPort(SimphyFrame.instance.glCanvas.getSurfaceWidth(), SimphyFrame.instance.glCanvas.getSurfaceHeight());

			for (SimphyWidget w : simphyWidgets) {
				w.setSimulation(simulation);
			}
		}
		GuiManager.simulation = simulation;
	}

	public static void stopSimulation() {
	}

	public static void startSimulation() {
		// Passes button state 1 to the nav toolbar when it is shown.
		if (navBarShown && navToolBar != null)
			navToolBar.updateButtonState(1);
	}

	public static void updateState(String state) {
		// resize selects the reload path: the nav bar gets state 2 instead of 1, every shown app
		// toolbar is updated, and the Gui is revalidated.
		boolean reload = "resize" == state;
		if (navBarShown && navToolBar != null)
			navToolBar.updateButtonState(reload ? 2 : 1);

		// Other states reach the app toolbars only when they start with tool, for example
		// tool-move.
		if (reload || (state != null && state.startsWith("tool"))) {
			for (int i=0;i<toolbarShown.length;i++) {
				if (toolbarShown[i])
					appToolBars[i].updateButtonState(state);
			}
			if (reload)
				gui.reValidateGui();
		}
	}

	public static Object getActiveWidget() {
		return activeGUIWidget;
	}

	/**
	 * Returns true when the Gui consumed input and a widget other than the bare desktop, or a
	 * popup, has focus. Clicks on the empty desktop therefore yield false, even though
	 * activeGUIWidget is still updated.
	 */
	public static boolean poll() {
		if (gui.handleInput()) {
			activeGUIWidget = gui.getFocusedWidget();

			if (gui.popupowner == null && activeGUIWidget == gui.getDesktop())
				return false;	// only desktop has focus

			return true;
		} else {
			return false;
		}
	}

	public static Object createProgressBar() {
		return Gui.create("progressbar");
	}

	public static Object createButton() {
		Object widget = Gui.create("button");
		// The generated name serves as both label and widget name: Button, then Button1 once
		// Button exists.
		String buttonName = createNewWidgetName("Button");
		gui.setString(widget, "text", buttonName);
		gui.setString(widget, "name", buttonName);

		return widget;
	}

	public static Object createCheckBox() {
		Object widget = Gui.create("checkbox");
		// Check boxes take a variable-style name (a, b, ...) that scripts can read from
		// globalVariables.
		String checkboxName = createNewWidgetVariableName();
		gui.setString(widget, "text", checkboxName);
		gui.setString(widget, "name", checkboxName);

		return widget;
	}

	public static Object createSlider() {
		Object widget = Gui.create("slider");
		gui.setString(widget, "name", createNewWidgetVariableName());
		gui.setString(widget, "text", "name=value");
		return widget;
	}

	/**
	 * Tries a to z, then a1 to z1, a2 to z2, and so on, skipping names held in either map.
	 * Example: with a and b taken it returns c; with all 26 letters taken it returns a1.
	 */
	private static String createNewWidgetVariableName() {
		char first = 'a';

		for (int i = 0; ; i++) {
			for (int j = 0; j < 26; j++) {
				String var = "" + (char) (first + j) + (i == 0 ? "" : i);
				if (!globalVariables.containsKey(var) && !globalFunctions.containsKey(var))
					return var;
			}
		}
	}

	/**
	 * A null prefix falls back to single-letter names. Otherwise a taken prefix gets a counter: v,
	 * then v1, then v2, until a name is free in both maps.
	 */
	public static String createNewVariableName(String prefix) {
		if (prefix == null)
			return createNewWidgetVariableName();

		int j = 1;
		String varName = prefix;
		boolean ok = false;

		while (!ok) {
			ok = true;

			if (globalVariables.containsKey(varName) || globalFunctions.containsKey(varName)) {
				ok = false;
				varName = String.format("%1$s%2$d", prefix, j++);
			}
		}

		return varName;
	}

	/**
	 * Checks names against widgets already in the Gui, not the variable maps, and appends 1, 2 and
	 * so on to the prefix until the name is free.
	 */
	public static String createNewWidgetName(String prefix) {
		String widgetName = prefix;
		int ctr = 0;

		while (gui.find(widgetName) != null) {
			widgetName = prefix + ++ctr;
		}

		return widgetName;
	}

	public static Object createTextField() {
		Object widget = Gui.create("textfield");
		gui.setString(widget, "name", createNewWidgetName("textfield"));
		// Six columns sets the field's default width.
		gui.setInteger(widget, "columns", 6);
		return widget;
	}

	/**
	 * With dialog set, the text area gets layout weights of 1 and is wrapped in a resizable,
	 * closable dialog, which is returned in its place.
	 */
	public static Object createTextArea(boolean dialog) {
		Object widget = Gui.create("textarea");
		gui.setString(widget, "text", "This is multiLine \\n Text Really!!");
		gui.setInteger(widget, "columns", 20);
		gui.setString(widget, "name", createNewWidgetName("textarea"));
		gui.setBoolean(widget, "wrap", true);
		if (dialog) {
			gui.setInteger(widget, "weightx", 1);
			gui.setInteger(widget, "weighty", 1);
			Object textDialog = Gui.create("dialog");
			gui.setString(textDialog, "text", "Text Area");
			gui.setBoolean(textDialog, "resizable", true);
			gui.setBoolean(textDialog, "scrollable", true);
			gui.setBoolean(textDialog, "iconifiable", true);
			gui.setBoolean(textDialog, "closable", true);
			gui.add(textDialog, widget);
			return textDialog;
		} else {
			return widget;
		}
	}

	public static Object createList() {
		Object widget = Gui.create("list");
		gui.setString(widget, "name", createNewWidgetName("list"));
		// Three placeholder items give a new list visible content; createComboBox does the same
		// with choices.
		int count = 3;
		for (int i = 0; i < count; ++i) {
			Object item = Gui.create("item");
			gui.setString(item, "text", "Item Number " + i);
			gui.add(widget, item);
		}
		return widget;
	}

	public static Object createComboBox() {
		Object widget = Gui.create("combobox");
		gui.setString(widget, "name", createNewWidgetName("combobox"));
		int count = 3;
		for (int i = 0; i < count; ++i) {
			Object item = Gui.create("choice");
			gui.setString(item, "text", "Item Number " + i);
			gui.add(widget, item);
		}

		return widget;
	}

	public static Object createLabel() {
		Object widget = Gui.create("label");
		gui.setString(widget, "text", "Label");
		return widget;
	}

	/**
	 * The spin box starts at 10 within 1 to 100 and takes a variable-style name, so its value can
	 * be registered under that name.
	 */
	private static Object createSpinner() {
		Object widget = Gui.create("spinbox");
		gui.setDouble(widget, "minimum", 1);
		gui.setDouble(widget, "maximum", 100);
		gui.setDouble(widget, "value", 10);
		gui.setString(widget, "text", "10");
		gui.setString(widget, "name", createNewWidgetVariableName());
		return widget;
	}

	private static Object createDialog() {
		Object widget = Gui.create("dialog");
		gui.setString(widget, "text", "Dialog");
		gui.setInteger(widget, "width", 480);
		gui.setInteger(widget, "height", 360);
		gui.setInteger(widget, "gap", 4);
		gui.setBoolean(widget, "iconifiable", true);
		gui.setBoolean(widget, "resizable", true);
		gui.setBoolean(widget, "scrollable", true);
		gui.setBoolean(widget, "modal", false);

		return widget;
	}

	private static Object createSeparator() {
		return Gui.create("separator");
	}

	/**
	 * The plotter is a PlotterBean hosted in a bean widget, which is why isAddAllowed checks
	 * plotters as bean.
	 */
	private static Object createPlotter() {
		PlotterBean bean = new PlotterBean();
		Object bean_widget = Gui.create("bean");
		gui.setComponent(bean_widget, "bean", bean);
		gui.setInteger(bean_widget, "width", 200);
		gui.setInteger(bean_widget, "height", 120);
		gui.setString(bean_widget, "text", "sin(x);x*x");
		return bean_widget;
	}

	private static Object createCanvas() {
		Canvas bean = new Canvas();
		Object bean_widget = Gui.create("bean");
		gui.setComponent(bean_widget, "bean", bean);
		gui.setInteger(bean_widget, "weightx", 1);
		gui.setInteger(bean_widget, "weighty", 1);
		gui.setInteger(bean_widget, "width", 200);
		gui.setInteger(bean_widget, "height", 120);
		gui.setBoolean(bean_widget, "border", true);
		gui.setString(bean_widget, "text", "Canvas Demo");
		gui.setString(bean_widget, "name", createNewWidgetName("canvas"));
		return bean_widget;
	}

	/**
	 * Uses the same Canvas bean as createCanvas; only the text and name prefix differ.
	 */
	private static Object createCanvas3D() {
		Canvas bean = new Canvas();
		Object bean_widget = Gui.create("bean");
		gui.setComponent(bean_widget, "bean", bean);
		gui.setInteger(bean_widget, "width", 200);
		gui.setInteger(bean_widget, "height", 120);
		gui.setInteger(bean_widget, "weightx", 1);
		gui.setInteger(bean_widget, "weighty", 1);
		gui.setBoolean(bean_widget, "border", true);
		gui.setString(bean_widget, "text", "Canvas 3D Demo");
		gui.setString(bean_widget, "name", createNewWidgetName("canvas3d"));
		return bean_widget;
	}

	private static Object createSplitPane() {
		Object scroller = Gui.create("splitpane");
		gui.setChoice(scroller, "orientation", "horizontal");
		gui.setInteger(scroller, "divider", -1);
		gui.setInteger(scroller, "weightx", 1);
		gui.setInteger(scroller, "weighty", 1);
		return scroller;
	}

	private static Object createTabbedPane() {
		Object widget = Gui.create("tabbedpane");
		gui.setBoolean(widget, "border", true);
		gui.setInteger(widget, "weightx", 1);
		gui.setInteger(widget, "weighty", 1);
		return widget;
	}

	private static Object createPanel() {
		Object widget = Gui.create("panel");
		gui.setBoolean(widget, "border", true);
		gui.setInteger(widget, "width", 100);
		gui.setInteger(widget, "height", 50);
		gui.setBoolean(widget, "scrollable", true);
		gui.setInteger(widget, "weightx", 1);
		gui.setInteger(widget, "weighty", 1);
		return widget;
	}

	// -----------------------------------------------------------
	// Specialized Components
	// -----------------------------------------------------------

	public static Grapher addGraphWidget(SimphyBody simphyBody) {
		// A null body adds nothing and returns null. The grapher joins simphyWidgets and the
		// desktop, and the frame and side panel are told only when a simulation is set.
		if (simphyBody == null) return null;

		Grapher g = new Grapher(gui, simphyBody, simulation);

		getSimphyWidgets().add(g);
		gui.add(g.getGuiWidget());

		if (simulation != null) {
			ActionEvent widgetAdded = new ActionEvent(simphyBody, ActionEvent.ACTION_FIRST, "widget-added");
			SimphyFrame.instance.actionPerformed(widgetAdded);
			SimphyFrame.instance.sidePanel.addItem(null, g.getGuiWidget());
		}
		active = true;
		return g;
	}

	public static Grapher addGraphWidget(Joint joint) {
		// Same steps as the body overload, with the joint as the event source.
		if (joint == null) return null;

		Grapher g = new Grapher(gui, joint, simulation);
		getSimphyWidgets().add(g);
		gui.add(g.getGuiWidget());

		if (simulation != null) {
			ActionEvent widgetAdded = new ActionEvent(joint, ActionEvent.ACTION_FIRST, "widget-added");
			SimphyFrame.instance.actionPerformed(widgetAdded);
			SimphyFrame.instance.sidePanel.addItem(null, g.getGuiWidget());
		}
		active = true;

		return g;

	}

	public static Grapher addGraphWidget(CircuitElm elm) {
		// Same steps as the body overload, for a circuit element.
		if (elm == null) return null;

		Grapher g = new Grapher(gui, elm, simulation);
		getSimphyWidgets().add(g);
		gui.add(g.getGuiWidget());

		if (simulation != null) {
			ActionEvent widgetAdded = new ActionEvent(elm, ActionEvent.ACTION_FIRST, "widget-added");
			SimphyFrame.instance.actionPerformed(widgetAdded);
			SimphyFrame.instance.sidePanel.addItem(null, g.getGuiWidget());
		}

		active = true;

		return g;
	}

	/**
	 * Matches on the identity of the graphed object and returns the first Grapher found, or null.
	 */
	public static Grapher getGraphWidget(Object obj) {
		for (SimphyWidget sw : getSimphyWidgets()) {
			if (sw instanceof Grapher) {
				Grapher g = (Grapher) sw;
				if (g.getGraphObject() == obj)
					return g;
			}
		}
		return null;
	}

	/**
	 * Looks for a Calculator among the tracked widgets and stores it in calc. add false removes it
	 * from the Gui and the list and returns null; add true adds calc, created if needed, and
	 * returns it.
	 */
	public static SimphyWidget addRemoveFuncPlotterWidget(boolean add) {
		for (SimphyWidget sw : getSimphyWidgets()) {
			if (sw instanceof org.dornenor.simphy.gui.Calculator) {
				calc = sw;
				break;
			}
		}

		// When a removal finds nothing to remove, the method falls through and returns the current
		// calc field.
		if (!add) {
			if (calc != null) {
				gui.remove(calc.getGuiWidget());
				simphyWidgets.remove(calc);
				return null;
			}
		} else {

			// Reuses the instance cached by an earlier call before creating a new one.
			if (calc == null) calc = new Calculator(gui, simulation);

			simphyWidgets.add(calc);
			gui.add(calc.getGuiWidget());
			active = true;
		}
		return calc;
	}

	/**
	 * A null body returns null. The dialog is tracked and placed like a grapher, with the same
	 * simulation-gated notifications.
	 */
	public static QuickEditDialog addQuickEditWidget(SimphyBody simphyBody) {
		if (simphyBody == null) return null;

		QuickEditDialog q = new QuickEditDialog(gui, simphyBody, simulation);

		getSimphyWidgets().add(q);
		gui.add(q.getGuiWidget());

		if (simulation != null) {
			ActionEvent widgetAdded = new ActionEvent(simphyBody, ActionEvent.ACTION_FIRST, "widget-added");
			SimphyFrame.instance.actionPerformed(widgetAdded);
			SimphyFrame.instance.sidePanel.addItem(null, q.getGuiWidget());
		}

		active = true;
		return q;
	}

	/**
	 * Same steps as the body overload, with the joint as the event source.
	 */
	public static QuickEditDialog addQuickEditWidget(Joint joint) {
		if (joint == null) return null;

		QuickEditDialog q = new QuickEditDialog(gui, joint, simulation);

		getSimphyWidgets().add(q);
		gui.add(q.getGuiWidget());

		if (simulation != null) {
			ActionEvent widgetAdded = new ActionEvent(joint, ActionEvent.ACTION_FIRST, "widget-added");
			SimphyFrame.instance.actionPerformed(widgetAdded);
			SimphyFrame.instance.sidePanel.addItem(null, q.getGuiWidget());
		}
		active = true;
		return q;
	}

	/**
	 * Unlike the other add methods there is no null check, and the timer itself is the event
	 * source.
	 */
	public static Timer addTimerWidget() {
		Timer t = new Timer(gui, simulation);

		simphyWidgets.add(t);
		gui.add(t.getGuiWidget());

		if (simulation != null) {
			ActionEvent widgetAdded = new ActionEvent(t, ActionEvent.ACTION_FIRST, "widget-added");
			SimphyFrame.instance.actionPerformed(widgetAdded);
			SimphyFrame.instance.sidePanel.addItem(null, t.getGuiWidget());
		}
		active = true;

		return t;
	}

	/**
	 * Throws IllegalArgumentException when type is not allowed on host.
	 */
	public static Object addNewWidget(Object host, String type) {
		return addNewWidget(host, type, false);
	}

	/**
	 * Creates a widget of type, attaches its popup, places it under host, notifies the side panel
	 * and frame, and selects it in the property table. A refused type throws, or returns null when
	 * noException is set.
	 */
	public static Object addNewWidget(final Object host, String type, boolean noException) {
		if (!isAddAllowed(host, type)) {
			if (!noException)
				throw new IllegalArgumentException("Adding Widget " + type + " is not allowed to " + Gui.toString(host));
			return null;
		}

		Object widget;
		// Type names are compared ignoring case, and an unknown type returns null without touching
		// the Gui.
		if (type.equalsIgnoreCase("label")) {
			widget = createLabel();
		} else if (type.equalsIgnoreCase("button")) {
			widget = createButton();
		} else if (type.equalsIgnoreCase("checkbox")) {
			widget = createCheckBox();

			// New value widgets register their variable at once (a check box as 0 or 1) and set
			// the revalidate flag, so scripts see them on the next update.
			String checkboxName = gui.getString(widget, "name");
			if (checkboxName != null && !checkboxName.isEmpty())
				globalVariables.put(checkboxName, (double) (gui.getBoolean(widget, "selected") ? 1 : 0));
			revalidateState = true;
		} else if (type.equalsIgnoreCase("slider")) {
			widget = createSlider();

			String sliderName = gui.getString(widget, "name");
			if (sliderName != null && !sliderName.isEmpty())
				globalVariables.put(sliderName, gui.getDouble(widget, "value"));
			revalidateState = true;
		} else if (type.equalsIgnoreCase("spinbox")) {
			widget = createSpinner();

			String spinner = gui.getString(widget, "name");
			if (spinner != null && !spinner.isEmpty())
				globalVariables.put(spinner, gui.getDouble(widget, "value"));
			revalidateState = true;
		} else if (type.equalsIgnoreCase("list")) {
			widget = createList();
		} else if (type.equalsIgnoreCase("combobox")) {
			widget = createComboBox();
		} else if (type.equalsIgnoreCase("textfield")) {
			widget = createTextField();
		} else if (type.equalsIgnoreCase("textarea")) {
			widget = createTextArea(false);
		} else if (type.equalsIgnoreCase("panel")) {
			widget = createPanel();
		} else if (type.equalsIgnoreCase("splitpane")) {
			widget = createSplitPane();
		} else if (type.equalsIgnoreCase("tabbedpane")) {
			widget = createTabbedPane();
		} else if (type.equalsIgnoreCase("dialog")) {
			widget = createDialog();
		} else if (type.equalsIgnoreCase("timer")) {
			// A timer is a SimphyWidget, so it returns before the popup, host and side-panel steps
			// below, with its dialog, the Gui component callers place and colour.
			Timer t = addTimerWidget();
			active = true;
			return t.getGuiWidget();
		} else if (type.equalsIgnoreCase("plotter")) {
			widget = createPlotter();
			// Bean-backed widgets mark the layer active as soon as they are created.
			active = true;
		} else if (type.equalsIgnoreCase("canvas")) {
			widget = createCanvas();
			active = true;
		} else if (type.equalsIgnoreCase("canvas3d")) {
			widget = createCanvas3D();
			active = true;
		} else if (type.equalsIgnoreCase("separator")) {
			widget = createSeparator();
		} else {
			return null;
		}
		// Container types get popup_container and all others popup_normal; here the type string is
		// compared exactly.
		if (type.equals("dialog") || type.equals("panel") || type.equals("splitpane") || type.equals("tabbedpane"))
			gui.add(widget, popup_container);
		else
			gui.add(widget, popup_normal);

		// A null host puts the widget directly on the desktop.
		if (host == null) {
			gui.add(widget);
		} else if (Gui.getClass(host) == "tabbedpane" && Gui.getClass(widget) != "tab") {
			// wrap the widget in a new tab
			Object tab = Gui.create("tab");
			// With two tabs already present, the new tab is titled Tab2 and, once added, is
			// selected at index 2.
			gui.setString(tab, "text", "Tab" + gui.getCount(host));
			gui.add(host, tab);
			gui.add(tab, widget);
			gui.setInteger(host, "selected", gui.getCount(host) - 1);
			// From here on, the tab rather than the inner widget is what the side panel, frame and
			// property table receive.
			widget = tab;
		} else {
			gui.add(host, widget);
		}

		if (simulation != null) {
			SimphyFrame.instance.sidePanel.addItem(host, widget);
			ActionEvent widgetAdded = new ActionEvent(widget, ActionEvent.ACTION_FIRST, "widget-added");
			SimphyFrame.instance.actionPerformed(widgetAdded);
		}

		// Moves the shown toolbars and nav bar after the new widget in the desktop's item order,
		// as setGui does.
		for (int i=0;i<toolbarShown.length;i++) {
			if (toolbarShown[i]) {
				gui.remove(appToolBars[i].getGuiWidget());
				gui.add(appToolBars[i].getGuiWidget());
			}
		}
		if (navBarShown) {
			gui.remove(navToolBar.getGuiWidget());
			gui.add(navToolBar.getGuiWidget());
		}

		if (widget != null) active = true;
		SimphyFrame.instance.propertyTable.setSelectedObject(widget);

		return widget;
	}

	/**
	 * Recursively removes the variables of value widgets inside widget, so deleted sliders, spin
	 * boxes and check boxes stop appearing in globalVariables.
	 */
	private static void removeScriptsfromWidget(final Object widget) {
		String cl = Gui.getClass(widget);
		if (cl == "slider" || cl == "spinbox" || cl == "checkbox") {
			String var = gui.getString(widget, "name");
			if (var != null)
				globalVariables.remove(var);
			revalidateState = true;
		}

		final Object[] components = Gui.getItems(widget);
		if (components.length == 0)
			return;
		for (final Object comp : components)
			removeScriptsfromWidget(comp);
	}


	/**
	 * Places an existing component at index under host, or on the desktop when host is null. A
	 * Gui.Widget wrapper is unwrapped first. With addPopup set it also attaches the popup and
	 * registers variables, like other newly added widgets.
	 */
	public static void addWidget(Object host, Object widget, int index, boolean addPopup) {
		if (widget instanceof Gui.Widget)
			widget = ((Gui.Widget) widget).component;

		// Returns without change when widget is null or containedIn reports it under host.
		if (widget == null || gui.containedIn(host, widget))
			return;

		String cl = Gui.getClass(widget);

		if (!isAddAllowed(host, cl)) {
			throw new IllegalArgumentException("Adding Widget " + cl + " is not allowed to " + Gui.toString(host));
		}

		// A component already attached elsewhere must be removed first; this method never moves
		// it.
		if (gui.getParent(widget) != null)
			throw new IllegalArgumentException(Gui.toString(widget) + " is already added to component " + Gui.toString(gui.getParent(widget))

			);

		if (host == null) {
			gui.add(widget, index);
		} else
			gui.add(host, widget, index);

		if (addPopup) {
			if (cl.equals("dialog") || cl.equals("panel") || cl.equals("splitpane") || cl.equals("tabbedpane"))
				gui.add(widget, popup_container);
			else
				gui.add(widget, popup_normal);
		}

		if (simulation != null) {
			SimphyFrame.instance.sidePanel.addItem(host, widget);
			ActionEvent widgetAdded = new ActionEvent(widget, ActionEvent.ACTION_FIRST, "widget-added");
			SimphyFrame.instance.actionPerformed(widgetAdded);
		}

		for (int i=0;i<toolbarShown.length;i++) {
			if (toolbarShown[i]) {
				gui.remove(appToolBars[i].getGuiWidget());
				gui.add(appToolBars[i].getGuiWidget());
			}
		}
		if (navBarShown) {
			gui.remove(navToolBar.getGuiWidget());
			gui.add(navToolBar.getGuiWidget());
		}

		// Popups and variables are registered only after placement, through the same recursive
		// walk used for loaded widgets.
		if (widget != null && addPopup) {
			active = true;
			addPopupMenuToWidget(widget);
		}
	}

	/**
	 * SimphyWidget hosts are refused with false. Otherwise the host's side panel entries,
	 * variables and children are removed, and active is recomputed from the desktop count.
	 */
	public static boolean removeAllWidgets(Object host) {
		if (host instanceof SimphyWidget)
			return false;
		if (simulation != null)
			SimphyFrame.instance.sidePanel.removeAllItems(host);
		removeScriptsfromWidget(host);
		gui.removeAll(host);
		active = widgetCount() > 0;
		return true;
	}

	/**
	 * Accepts a SimphyWidget, a Gui.Widget wrapper or a raw component, and reduces each to the Gui
	 * component before removal.
	 */
	public static boolean removeWidget(Object widget) {
		if (widget instanceof SimphyWidget) {
			simphyWidgets.remove((SimphyWidget) widget);
			widget = ((SimphyWidget) widget).getGuiWidget();
		} else if (widget instanceof Gui.Widget)
			widget = ((Gui.Widget) widget).component;

		Object parent = gui.getParent(widget);
		// A widget wrapped in a tab, as addNewWidget does for tabbed panes, is removed together
		// with its tab, and the tabbed pane selects what is now its last tab.
		if (parent != null && Gui.getClass(parent) == "tab") {
			Object tabbedPane = gui.getParent(parent);
			gui.remove(parent);
			gui.setInteger(tabbedPane, "selected", gui.getCount(tabbedPane) - 1);
			widget = parent;
		} else
			gui.remove(widget);

		if (!(widget instanceof SimphyWidget)) {
			// Disposal waits for render; the slot holds one component.
			GuiManager.tobeDisposed = widget;
		}

		if (simulation != null)
			SimphyFrame.instance.sidePanel.removeItem(widget);
		// Holds the simulation lock while the variables are removed, so the removal does not
		// interleave with other code synchronized on LOCK.
		synchronized (LOCK) {
			removeScriptsfromWidget(widget);
		}
		// The event source is the Gui itself, not the removed widget.
		ActionEvent widgetRemoved = new ActionEvent(gui, ActionEvent.ACTION_FIRST, "remove-widget");
		SimphyFrame.instance.actionPerformed(widgetRemoved);
		active = widgetCount() > 0;
		return true;
	}

	/**
	 * Advances every tracked SimphyWidget by timeStep.
	 */
	public static void updateWidgets(double timeStep) {
		for (SimphyWidget w : simphyWidgets) {
			w.update(timeStep, true);
		}
	}

	public static void updateGUI(float timeStep) {
		// timeStep is rounded to whole milliseconds, so 16.6 becomes 17.
		int timeStepMS = Math.round(timeStep);
		if (revalidateState) {
			gui.update(timeStepMS, true);
			// The full update runs only on frames after a variable change, and the flag is cleared
			// only after bindings are refreshed.
			ScriptManager.updateBindingVariables(false);
			revalidateState = false;
		} else
			gui.update(timeStepMS, false);
	}

	public static void render(GL2 gl) {
		// Components queued by removeWidget or clearAll are disposed here, before drawing.
		if (tobeDisposed != null) {
			gui.disposeComponent(tobeDisposed);
			tobeDisposed = null;
		}

		gui.render(gl);
	}

	public static Object getWidgetAtPoint(Vector2 point) {
		return null;
	}

	public static void initGL(GL2 gl) {
	}

	public static void setViewPort(int w, int h) {
		gui.setViewPort(w, h);
		Dimension pref = gui.getPreferredSize(navToolBar.getGuiWidget());
		// Centres the nav bar at the bottom: a 1000 by 700 viewport and a preferred size of 400 by
		// 40 give x 300 and y 660.
		navToolBar.setBounds(w / 2 - pref.width / 2, h - pref.height, pref.width, pref.height);
		navToolBar.updateButtonState(2);
	}

	public static void setDefaultFont(Font font) {
		gui.setDefaultFont(font);
		// resize revalidates the Gui, so widgets are resized to the new font.
		updateState("resize"); //Updates size
	}

	/**
	 * Empties the desktop, widgets, variables, functions and console, then re-adds the shown
	 * toolbars and nav bar to the fresh desktop.
	 */
	public static void clearAll() {
		active = false;
		simphyWidgets.clear();

		globalVariables.clear();
		globalFunctions.clear();
		// T is seeded with the current simulation time, or 0.0 without a simulation.
		globalVariables.put("T", simulation == null ? 0.0 : simulation.getTime()); // reserved for time

		Console.getInstance().clearAll();
		if (simulation != null)
			SimphyFrame.instance.sidePanel.removeItem(gui.getDesktop());
		System.out.println("Guimanager clearall " + gui.getDesktop());
		// The old desktop is queued only when nothing else awaits disposal.
		if (tobeDisposed == null) tobeDisposed = gui.getDesktop();
		// Runs after the desktop is queued and removed from the side panel, since reset replaces
		// the desktop that getDesktop returns.
		gui.reset();

		for (int i=0;i<toolbarShown.length;i++) {
			if (toolbarShown[i])
				gui.add(appToolBars[i].getGuiWidget());
		}
		if (navBarShown)
			gui.add(navToolBar.getGuiWidget());
		reValidateGui();
	}

	/**
	 * The layer counts as active while it has widgets, a shown nav bar, an open popup, or a shown
	 * app toolbar.
	 */
	public static boolean isActive() {
		if (!active && !navBarShown && !isPopUpVisible() && !isAnyToolBarShown()) return false;
		else return true;
	}

	/**
	 * The nav bar is itself a desktop item, so it is subtracted: four items with the bar shown
	 * give 3.
	 */
	public static int widgetCount() {
		int count = Gui.getItems(gui.getDesktop()).length;
		return navBarShown ? count-1 : count;
	}

	/**
	 * Returns the Gui's XML for widget and its subtree; null serializes the whole desktop. doCopy
	 * uses it for the clipboard.
	 */
	public static String serialize(Object widget) {
		// widget == null --> serialize the desktop
		if (widget == null)
			widget = gui.getDesktop();
		if (debug())
			log.fine("serializing " + WidgetUtils.describe(widget) + " ...");
		// Any open popup is closed before dumping.
		gui.closeup();
		long t0 = System.currentTimeMillis();
		String xml = new WidgetSerializer(gui).dump(widget, 4, ' ', "");
		long t1 = System.currentTimeMillis();
		if (debug())
			log.fine("serialize took " + (t1 - t0) + "ms.");
		return xml;
	}

	/**
	 * Moves sel one place among its siblings, with dir -1 for up and 1 for down. Example: index 0
	 * with dir -1, or the last index with dir 1, leaves it unchanged.
	 */
	private static void moveSelectedComponent(Object sel, int dir) {
		if (sel == null)
			return;
		Object parent = gui.getParent(sel);
		if (parent == null)
			return;
		int index = gui.getIndexOfItem(parent, sel);
		if (index == 0 && dir < 0)
			return;
		if (index == gui.getCount(parent) - 1 && dir > 0)
			return;
		gui.remove(sel);
		// Removing first shifts later siblings down, so index + dir is the target slot among the
		// remaining items.
		gui.add(parent, sel, index + dir);
	}

	public static Object getCurrentValue(Object source) {
		return gui.getValue(source);
	}
	
	/* ------------------------------------------------------
	 * Event Handler
	 * ------------------------------------------------------
	 *
	 */

	protected static class GuiEventsHandler implements DefaultGuiEventsHandler {

		/**
		 * Clipboard for Copy and Paste: the serialized XML, plus the copied widget's Gui class,
		 * which is used to check whether a target accepts it.
		 */
		String copiedXml = null;
		String copiedWidgetClass = null;

		@Override
		public void onPerform(Object source, String command, Object value) {
			// Nothing is forwarded without a listener or while scripting is inactive. Text fields
			// pass their current text instead of value.
			if (guiListener == null || !ScriptManager.isActive()) return;
			if (Gui.getClass(source) == "textfield")
				guiListener.onChange(source, gui.getString(source, "text"));
			else
				guiListener.onChange(source, value);
		}

		@Override
		public void onAction(Object source, String event) {
			// Popup slider actions go to popupListener. Other named sources update their variable
			// when they are value widgets, then reach guiListener while scripting is active.
			String var = gui.getString(source, "name");
			String cl = Gui.getClass(source);
			Object valObject = getCurrentValue(source);

			if (source == popupwidget && popupListener != null) {
				popupListener.onActionValue(source, valObject);
				return;
			}
			if (var == null)
				return; // all method source must have a name

			double val = 1;
			// Example: a slider named a at 3.5 stores a = 3.5, and an unchecked box stores 0.
			// Non-Boolean values are cast to Double.
			if (cl == "slider" || cl == "spinbox" || cl == "checkbox") {
				if (valObject instanceof Boolean) {
					val = ((Boolean) valObject) ? 1.0 : 0;
				} else
					val = (Double) valObject;

				globalVariables.put(var, val);
				revalidateState = true;
			}

			// Bindings are refreshed before the listener runs, so scripts see the new value.
			if (guiListener != null && ScriptManager.isActive()) {
				ScriptManager.updateBindingVariables(true);

				// Buttons, and dialogs while a bean_timer widget exists, get onAction without a
				// value; everything else gets onActionValue.
				if (cl == "button")
					guiListener.onAction(source);
				else if (cl == "dialog" && gui.find("bean_timer") != null) {
					guiListener.onAction(source);
				} else
					guiListener.onActionValue(source, valObject);
			}
		}

		@Override
		public void onDialogClose(Object widget){
			// Removes the closed dialog from the Gui, then drops any SimphyWidget backed by it and
			// clears the calculator toggle if that widget was the calculator.
			removeWidget(widget);

			for (SimphyWidget sw: simphyWidgets)
				if (sw.getGuiWidget() == widget) {
					simphyWidgets.remove(sw);
					if (sw instanceof Calculator)
						SimphyFrame.instance.calculatorToggle.setSelected(false);
					return;
				}
		}

		/**
		 * Only the current popup slider reacts; other focus losses routed here are ignored.
		 */
		public void defaultHandler_focuslost(Object popup) {
			if (popup == popupwidget) {
				gui.remove(popup);
				popupListener = null;
				popupwidget = null;
			}
		}

		public void defaultHandler_popupmenu_clicked(String actionCommand, int tabIndex) {
			// The open menu is the popup owner, and its invoker property names the component the
			// menu was opened on.
			Object popupmenu = gui.popupowner;// popupmenu
			Object widget = gui.getProperty(popupmenu, "invoker"); // component that opened the menu
			// Without an invoker, the command goes to the frame's fireCommand.
			if (widget == null) {
				ActionEvent evt = new ActionEvent(this, 0, actionCommand);
				SimphyFrame.instance.fireCommand(actionCommand, false);

			} else if ("remove".equals(actionCommand)) {
				removeWidget(widget);
			} else if ("move-up".equals(actionCommand)) {
				moveSelectedComponent(widget, -1);
			} else if ("move-down".equals(actionCommand)) {
				moveSelectedComponent(widget, 1);
			} else if ("script".equals(actionCommand)) {
				gui.closeup();
				if (Version.license != Version.LicenseType.FREE)
					ScriptDialog.show(SimphyFrame.instance, widget, SimphyFrame.instance.simulation);
			} else if ("copy".equals(actionCommand)) {
				doCopy(widget);
			} else if ("paste".equals(actionCommand)) {
				doPaste(widget);
			} else if ("pintoscreen".equals(actionCommand)) {
				// Toggles between true and null. A widget without pintoworld is shown as pinned to
				// the screen, and handleWorldCamera is then run.
				Object oldPinned = gui.getProperty(widget, "pintoworld");  
				gui.putProperty(widget, "pintoworld", oldPinned == null ? true : null);  
				gui.handleWorldCamera();
			} else if ("lockobject".equals(actionCommand)) {
				// Toggles lockobject between true and null.
				Object locked = gui.getProperty(widget, "lockobject");  
				gui.putProperty(widget, "lockobject", locked == null ? true : null);  
			} else {
				// Unmatched commands are treated as widget types to add to the invoker;
				// noException makes an unknown type return null quietly.
				addNewWidget(widget, actionCommand, true);
			}
		}

		public void defaultHandler_popupmenu_shown(Object context) {
			// Adjusts the popup to its invoker before display. With no invoker the class defaults
			// to desktop, but the item changes below run only when an invoker exists.
			Object invoker = gui.getProperty(context, "invoker");
			String invokerClass = invoker == null ? "desktop" : Gui.getClass(invoker);
			AttributeRegistry.AttributeSet attributes = AttributeRegistry.forType(invokerClass);

			if (invoker != null) {
				Object owner = gui.getParent(invoker);
				if (context == popup_normal) {
					// Item 9 of popup_normal is Script, enabled for scriptable widgets when the
					// license ordinal is above 1.
					Object script_menu = gui.getItem(popup_normal, 9);
					gui.setBoolean(script_menu, "enabled", isScriptable(invoker) && Version.license.ordinal() > 1);
				}


				// popup menu invoked from a component
				if (owner == null || owner == gui.getDesktop()) {
					// Widgets directly on the desktop can be pinned and locked but not reordered;
					// nested widgets get Move-Up and Move-Down instead. Item 2, a separator, is
					// hidden in both cases.
					gui.setBoolean(gui.getItem(context, 0), "visible", true);
					gui.setBoolean(gui.getItem(context, 1), "visible", true);
					gui.setBoolean(gui.getItem(context, 3), "visible", false);
					gui.setBoolean(gui.getItem(context, 4), "visible", false);
					gui.setBoolean(gui.getItem(context, 2), "visible", false);

					// Pin to Screen shows checked when the widget has no pintoworld property.
					gui.setBoolean(gui.getItem(context, 0), "selected", gui.getProperty(invoker, "pintoworld") == null);
					gui.setBoolean(gui.getItem(context, 1), "selected", gui.getProperty(invoker, "lockobject") != null);

				} else {
					gui.setBoolean(gui.getItem(context, 0), "visible", false);
					gui.setBoolean(gui.getItem(context, 1), "visible", false);
					gui.setBoolean(gui.getItem(context, 3), "visible", true);
					gui.setBoolean(gui.getItem(context, 4), "visible", true);
					gui.setBoolean(gui.getItem(context, 2), "visible", false);
				}
				// Move-Up is enabled except for the first child, and Move-Down except for the
				// last; for example, index 2 of 3 allows only Move-Up.
				int index = gui.getIndexOfItem(owner, invoker);
				int count = gui.getCount(owner);
				gui.setBoolean(gui.getItem(context, 3), "enabled", index > 0);
				gui.setBoolean(gui.getItem(context, 4), "enabled", index < count - 1);

				// Paste is offered only when something was copied and the invoker's class accepts
				// the copied class.
				boolean canPaste = copiedXml != null && attributes.accepts(copiedWidgetClass);

				gui.setBoolean(gui.getItem(popmenu_widgets, 0), "visible", canPaste);
				gui.setBoolean(gui.getItem(popmenu_widgets, 1), "visible", canPaste);

				// Item 9 of popup_container is the Add Widget submenu, disabled once a split pane
				// holds two children.
				if (Gui.getClass(invoker) == "splitpane" && gui.getCount(invoker) == 2) {
					gui.setBoolean(gui.getItem(popup_container, 9), "enabled", false);
				} else {
					gui.setBoolean(gui.getItem(popup_container, 9), "enabled", true);
				}
			}
		}

		/**
		 * Serializes widget with its subtree and records its class for the paste check.
		 */
		private void doCopy(Object widget) {
			if (widget == null)
				copiedXml = copiedWidgetClass = null;
			copiedXml = serialize(widget);
			copiedWidgetClass = Gui.getClass(widget);
		}

		/**
		 * Parses the clipboard XML into a new component under widget, then registers popups and
		 * variables and notifies the side panel and frame. Acceptance is checked when the menu
		 * opens, not here. Parse or add failures are printed, and the paste is dropped.
		 */
		private void doPaste(Object widget) {
			if (copiedXml == null || copiedXml.isEmpty())
				return;
			try {
				Object newWidget = gui.parsefromString(copiedXml, true, false, null);
				if (newWidget != null) {
					gui.add(widget, newWidget);
					addPopupMenuToWidget(newWidget);
					SimphyFrame.instance.sidePanel.addItem(widget, newWidget);
					ActionEvent widgetCreated = new ActionEvent(newWidget, ActionEvent.ACTION_FIRST, "widget-added");
					SimphyFrame.instance.actionPerformed(widgetCreated);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
