package org.dornenor.simphy;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;

/**
 * Main window that owns the simulation view and its context menus. Every menu item built here with
 * a non-empty command reports to this frame as its ActionListener.
 */
@SuppressWarnings( { "serial", "unchecked", "unused" })
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener,
ComponentListener, FocusListener, WindowListener, PropertyChangeListener {

	// fitSceneToBodies reads the visible bounds through this static field rather than through
	// this, so it must be set before that method runs.
	public static SimphyFrame instance;
	public WorldSimulation simulation;
	public WorldCamera camera;
	public GLCanvas glCanvas;
	public WorldCanvas worldCanvas = new WorldCanvas();
	private MultiSelectAction selectionGroup = new MultiSelectAction();
	private SelectionAction<BodyFixture> fixtureSelection = new SelectionAction<BodyFixture>();
	public SimphyBody selectedBody2;
	
	/**
	 * Moves and zooms the camera so that all active, non-plane bodies are in view.
	 */
	public void fitSceneToBodies() {
		
		// A world with zero or one body is never fitted. The camera is reset to the origin at
		// scale 100 instead.
		if (simulation.getWorld().getBodyCount() <= 1) {
			simulation.getCamera().toOrigin();
			simulation.getCamera().setScale(100);
			return;
		}

		// The bounds start inverted so the first counted body sets all four. If no body is
		// counted, they stay inverted and the check below falls back to the reset. The maxima use
		// -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double, not the most
		// negative one.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		// AABB(0) is a zero-size box at the origin. The union therefore always spans the origin as
		// well as the bodies, and it is used only for the visibility test below.
		AABB aabb = new AABB(0);

		for (Body b : simulation.getWorld().getBodies()) {
			// Null, inactive and fixture-less bodies add nothing to the extent.
			if (b == null || !b.isActive() || b.getFixtureCount() == 0) {
				continue;
			}
			// Plane bodies are left out of the fit, as the method contract states.
			if (b instanceof PlaneBody) {
				continue;
			}
			AABB bounds = b.createAABB();
			aabb.union(bounds);
			if (minX > bounds.getMinX()) {
				minX = bounds.getMinX();
			}
			if (minY > bounds.getMinY()) {
				minY = bounds.getMinY();
			}
			if (maxX < bounds.getMaxX()) {
				maxX = bounds.getMaxX();
			}
			if (maxY < bounds.getMaxY()) {
				maxY = bounds.getMaxY();
			}
		}

		// This catches the no-body case and any zero-width or zero-height extent, such as
		// everything lying on one line. Either would divide by zero in sx or sy below.
		if (maxX <= minX || maxY <= minY) {
			simulation.getCamera().toOrigin();
			simulation.getCamera().setScale(100);
			return;
		}

		// While a camera action is running, the view is left alone.
		if (camera.isActionActive()) {
			return;
		}
		// If everything counted is already on screen, the current view is kept.
		if (instance.getVisibleBounds().contains(aabb)) {
			return;
		}

		// Scale is screen space per world unit along each axis. The surface size is divided by the
		// pixel scale factor and floored at 50. For example, a 1000 px surface with factor 2 over
		// a 20-unit extent gives 500 / 20 = 25. A 60 px surface with the same factor still uses
		// 50, giving 2.5.
		double sx = (double) Math.max(50,
				(glCanvas.getSurfaceWidth()) / RenderUtilities.PIXEL_SCALE_FACTOR)
				/ (maxX - minX);
		double sy = (double) Math.max(50,
				(glCanvas.getSurfaceHeight()) / RenderUtilities.PIXEL_SCALE_FACTOR)
				/ (maxY - minY);

		// The smaller axis scale is taken so both width and height fit.
		double scale = Math.min(sx, sy);

		// Fitting never zooms in. If the fitted scale exceeds the current one, the current scale
		// is kept and only the centre moves. Otherwise the scale is cut to 80% to leave a margin,
		// for example 25 becomes 20.
		if (scale > simulation.getCamera().getScale()) {
			scale = simulation.getCamera().getScale();
		} else {
			scale *= 0.8;
		}

		// Passing the negated centre of the bounds as the camera offset puts that centre in the
		// middle of the view.
		camera.applyAction(new Vector2(-(minX + maxX) / 2,
				-(minY + maxY) / 2), scale, 0.5);

	}

	/**
	 * GL canvas whose surface size is scaled by the pixel scale factor unless
	 * the surface is already larger than the component.
	 */
	public class ScaledGLCanvas extends GLCanvas {

		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}

		@Override
		public int getSurfaceWidth() {
			int width = super.getSurfaceWidth();
			// A surface already wider than the component has been scaled by the toolkit and is
			// returned as is. Otherwise the logical width is scaled, for example 800 * 1.5 = 1200.
			// The int cast truncates.
			if (width > super.getWidth()) {
				return width; 
			}
			return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}

		@Override
		public int getSurfaceHeight() {
			int height = super.getSurfaceHeight();
			// Same rule as the width: an already-scaled surface height is returned unchanged.
			if (height > super.getHeight()) {
				return height; 
			}
			return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}
	}

 
	// Does nothing unless a fixture selection is active and holds a fixture.
	private void showFixturePopup(int x, int y) {
		if (!fixtureSelection.isActive() || fixtureSelection.getSelected() == null){
			return;
		}
		GuiManager.showFixturePopUp(fixtureSelection.getSelected(), x, y);
	}

	/**
	 * Show the body pop - up menu.
	 *
	 * @param body the body, or null to use the current selection
	 * @param c the component the menu is shown on
	 * @param x the x position of the menu
	 * @param y the y position of the menu
	 */
	public void showBodyPopup(final SimphyBody body, final Component c,
			final int x, final int y) {
		// Opening a body menu forgets any joint, just as showJointPopup clears selectedBody, so
		// these two methods never leave both set.
		contextJoint = null;
		// Null body with more than one selected means a group, so selectedBody is null. Null with
		// one or more selected picks the first. Null with nothing selected shows no menu.
		// Otherwise the given body is used.
		if (body == null && selectionGroup.getSelectedBodies().size() > 1) {
			selectedBody = null;
		} else if (body == null) {
			if (selectionGroup.getSelectedBodies().isEmpty()) {
				return;
			} else {
				selectedBody = (SimphyBody) selectionGroup.getSelectedBodies().get(0);
			}
		} else {
			selectedBody = body;
		}

		// The GL canvas shows its menu through GuiManager. Any other component gets the Swing
		// popup, configured later on the event thread.
		if (c == glCanvas) {
			GuiManager.showBodyPopUp(selectedBody, x, y);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {

					// The selection is read again when the Runnable runs, applying the same rules
					// as above, because it can change before then.
					if (body == null && selectionGroup.getSelectedBodies().size() > 1) {
						bodyMenuItems[0].setEnabled(false);
						editSubMenu.setEnabled(true);
						addFixtureMenu.setEnabled(false);
						// For a group, only grouping and the edit and actions menus apply. Editing
						// a single body and adding fixtures are disabled.
						groupItem.setVisible(true);
						actionsMenu.setEnabled(true);
						selectedBody = null;
					} else {
						if (body == null) {
							if (selectionGroup.getSelectedBodies().isEmpty()) {
								return;
							} else {
								selectedBody = (SimphyBody) selectionGroup.getSelectedBodies().get(0);
							}
						} else {
							selectedBody = body;
						}

						// The label follows the body's static state. The item always fires
						// "set-mass-infinite" whichever text it shows.
						if (selectedBody.isStatic()) {
							deleteItem.setText(Messages.lookup("menu.context.body.actions.loosen"));
						} else {
							deleteItem.setText(Messages.lookup("menu.context.body.actions.glue"));
						}
						// These are the defaults for a single body. The branches below narrow them
						// for plane and COM bodies.
						bodyMenuItems[0].setEnabled(true);
						editSubMenu.setEnabled(true);
						actionsMenu.setEnabled(true);
						addFixtureMenu.setEnabled(true);
						groupItem.setVisible(false);
						ungroupItem.setVisible(false);
						propertiesItem.setVisible(false);

						// Plane bodies cannot be edited, acted on or given fixtures. COM bodies
						// cannot take fixtures but can be ungrouped, and show properties only when
						// not rigid.
						if (selectedBody instanceof PlaneBody) {
							addFixtureMenu.setEnabled(false);
							editSubMenu.setEnabled(false);
							actionsMenu.setEnabled(false);
						} else if (selectedBody instanceof COMBody) {
							addFixtureMenu.setEnabled(false);
							ungroupItem.setVisible(true);
							propertiesItem
							.setVisible(!((COMBody) selectedBody).isRigid());
						}
					}
					// The items are set before show so the menu opens already reflecting the
					// current selection.
					bodyPopup2.show(c, x, y);
				}
			});
		}
	}

	public JPopupMenu bodyPopup;
	public JPopupMenu bodyPopup2;
	public JPopupMenu jointPopup;
	JPopupMenu canvasPopup;
	JMenuItem[] bodyMenuItems, jointMenuItems;
	JMenuItem pasteItem, undoItem;
	JMenuItem redoItem;
	JMenu editSubMenu, addFixtureMenu, actionsMenu;
	JMenuItem deleteItem;
	JMenuItem propertiesItem;
	JMenuItem groupItem;
	JMenuItem ungroupItem;
	public SimphyBody selectedBody;
	private Joint contextJoint;

	/**
	 * Create the fixture popup menu.
	 */
	private void createFixturePopup() {
		// The fixture menu is stored in bodyPopup. The body menu lives in bodyPopup2.
		bodyPopup = new JPopupMenu();
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.fixture.edit"), "editfixture", Icons.menuEditIcon));
		bodyPopup.addSeparator();
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.edit.flipx"), "flip-horizontally", Icons.menuFlipXIcon));
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.edit.flipy"), "flip-vertically", Icons.menuFlipYIcon));
		bodyPopup.addSeparator();
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.edit.scaleup"), "scale-up", Icons.zoomInIcon));
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.edit.scaledown"), "scale-down", Icons.zoomOutIcon));
		bodyPopup.addSeparator();
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.delete"), "delete", Icons.toolDeleteIcon));
	}

	public final int MENU_CODE_19 = 19;
	public final int MENU_CODE_21 = 21;
	public final int MENU_CODE_23 = 23;

	/**
	 * Create the body popup menu.
	 */
	private void createBodyPopup() {
		bodyPopup2 = new JPopupMenu();


		JMenu menuEditBody = createMenu(Messages.lookup("menu.context.body.edit"), "",Icons.menuEditIcon);
		// Slots: 0 edit body, 1 cut, 2 copy, 3 delete. Slot 0 is disabled for a multi-body
		// selection.
		bodyMenuItems = new JMenuItem[4];
		bodyMenuItems[0] = new JMenuItem(Messages.lookup("menu.context.body.edit.editbody"));
		bodyMenuItems[0].setActionCommand("editbody");
		bodyMenuItems[0].addActionListener(this);
		menuEditBody.add(bodyMenuItems[0]);
		menuEditBody.addSeparator();
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.flipx"), "flip-horizontally", Icons.menuFlipXIcon));
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.flipy"), "flip-vertically", Icons.menuFlipYIcon));
		menuEditBody.addSeparator();
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.scaleup"), "scale-up", Icons.zoomInIcon));
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.scaledown"), "scale-down", Icons.zoomOutIcon));
		menuEditBody.addSeparator();
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.resize"), "resize-body", Icons.zoomOutIcon));
		bodyPopup2.add(menuEditBody);

		addFixtureMenu = new JMenu(Messages.lookup("menu.context.body.addfixture"));
		addFixtureMenu.setIcon(null);
		bodyPopup2.add(addFixtureMenu);
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addCircleFixture"),
				"addCircleFixture", Icons.sprite8x0));
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addRectangleFixture"),
				"addRectangleFixture", Icons.sprite7x1));
		addFixtureMenu.addSeparator();
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addConvexPolygonFixture"),
				"addPolygonFixture", Icons.sprite3x1));
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addConvexHullFixture"),
				"addHullFixture", Icons.sprite3x1B));
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addNonConvexPolygonFixtures"),
				"addDecomposeFixture", Icons.sprite2x1));

		bodyPopup2.addSeparator();
		editSubMenu = new JMenu(Messages.lookup("menu.context.body.selection"));
		editSubMenu.setIcon(Icons.bodyBoxIcon);
		editSubMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.bringtofront"), "bodybringfront", null));
		editSubMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.sendtoback"), "bodysendback", null));
		editSubMenu.addSeparator();
		groupItem = createMenuItem(Messages.lookup("menu.context.body.selection.group"), "group", null);
		ungroupItem = createMenuItem(Messages.lookup("menu.context.body.selection.ungroup"), "ungroup", null);
		editSubMenu.add(groupItem);
		editSubMenu.add(ungroupItem);
		propertiesItem = new JMenuItem(Messages.lookup("menu.context.body.actions.glue"));
		propertiesItem.addActionListener(this);
		propertiesItem.setActionCommand("set-mass-infinite");
		deleteItem = new JMenuItem("infinite");
		deleteItem.addActionListener(this);
		deleteItem.setActionCommand("set-mass-infinite");
		editSubMenu.add(deleteItem);
		bodyPopup2.add(editSubMenu);
		bodyPopup2.addSeparator();


		actionsMenu = new JMenu(Messages.lookup("menu.context.body.actions"));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.plotcom"), "pop_plotcom", Icons.toolGraphIcon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.attachtracer"), "pop_tracer", Icons.toolTracerIcon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.viewincom"), "pop_camera", Icons.toolCameraIcon));
		actionsMenu.addSeparator();
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.togglefbd"), "pop_fbd", Icons.toolFbdIcon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.scope"), "pop_scope", Icons.toolGraphIcon));
		actionsMenu.addSeparator();
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.applyforce"), "applyforceatpoint", Icons.toolForceAlt2Icon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.applytorque"), "applytorque",Icons.toolTorqueAltIcon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.applypath"), "applypath", Icons.geometryParametricCurveIcon));
		actionsMenu.addSeparator();
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.applytoggles"), "applytoggles", null));
		bodyPopup2.add(actionsMenu);
		bodyPopup2.addSeparator();

		bodyMenuItems[1] = new JMenuItem(Messages.lookup("menu.context.body.cut"));
		bodyMenuItems[1].setActionCommand("cut");
		bodyMenuItems[1].setIcon(Icons.menuCutIcon);
		bodyMenuItems[1].addActionListener(this);
		bodyPopup2.add(bodyMenuItems[1]);
		bodyMenuItems[2] = new JMenuItem(Messages.lookup("menu.context.body.copy"));
		bodyMenuItems[2].setIcon(Icons.menuCopyIcon);
		bodyMenuItems[2].setActionCommand("copy");
		bodyMenuItems[2].addActionListener(this);

		bodyPopup2.add(bodyMenuItems[2]);
		bodyMenuItems[3] = new JMenuItem(Messages.lookup("menu.context.body.delete"));
		bodyMenuItems[3].setIcon(Icons.toolDeleteIcon);
		bodyMenuItems[3].setActionCommand("delete");
		bodyMenuItems[3].addActionListener(this);
		bodyPopup2.add(bodyMenuItems[3]);

		bodyPopup2.addSeparator();
		JMenu menuReset = createMenu(Messages.lookup("menu.context.body.reset"), "", Icons.toolTimerIcon);
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.movetoorigin"), "reset-pop-position", null));
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.resetvel"), "reset-pop-velocities", null));
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.resetforce"), "reset-pop-forces", null));
		menuReset.addSeparator();
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.resettracers"), "reset-pop-resettracers", null));
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.removetracers"), "reset-pop-tracers", null));
		menuReset.addSeparator();
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.removejoints"), "reset-pop-joints", null));
		bodyPopup2.add(menuReset);
	}

	private void showMainPopup(int x, int y) {
		// The world canvas may take the click itself, and then the main menu is not shown.
		if (worldCanvas.handlePopUp(x, y)) {
			return;
		}
		// The paste state is refreshed before pasteItem.isEnabled() is read.
		refreshPasteMenu();
		GuiManager.showMainPopUp(x, y, pasteItem.isEnabled());
	}

	/**
	 * Create the main canvas popup menu.
	 */
	private void createMainPopup() {
		canvasPopup = new JPopupMenu();
		jointMenuItems = new JMenuItem[3];
		JMenu menuCreate = createMenu(Messages.lookup("menu.context.main.addobject"), "", Icons.toolShapesIcon);
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.disc"), "tool-4", Icons.bodyCircleAltIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.ring"), "tool-5", Icons.bodyRingIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.oval"), "tool-24", Icons.bodyEllipseIcon));
		menuCreate.addSeparator();
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.block"), "tool-6", Icons.bodyBoxAltIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.wall"), "tool-9", Icons.bodyWallIcon));
		menuCreate.addSeparator();
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.rod"), "tool-7", Icons.bodyRodAltIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.polygon"), "tool-10", Icons.bodyPolygonAltIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.slice"), "tool-23", Icons.bodySliceAltIcon));
		canvasPopup.add(menuCreate);
		JMenu menuExtra = createMenu(Messages.lookup("menu.context.main.misc"), "", null);
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.gear"), "tool-8", Icons.bodyGearIcon));
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.chain"), "tool-16", Icons.bodyChainIcon));
		menuExtra.addSeparator();
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.text"), "tool-21", Icons.bodyTextIcon));
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.freehand"), "tool-27", Icons.bodyCurveIcon));
		menuExtra.addSeparator();
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.cag"), "tool-22", Icons.toolCagUnionIcon));
		menuCreate.addSeparator();
		menuCreate.add(menuExtra);


		JMenu menuCreateJoint = createMenu(Messages.lookup("menu.context.main.addjoint"), "", Icons.jointSpringIcon);
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.rope"), "tool-14", Icons.jointRopeIcon));
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.spring"), "tool-13", Icons.jointSpringIcon));
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.distance"), "tool-11", Icons.jointDistanceIcon));
		menuCreateJoint.addSeparator();
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.prismatic"), "tool-15", Icons.jointPrismaticIcon));
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.pulley"), "tool-17", Icons.jointPulleyIcon));
		menuCreateJoint.addSeparator();
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.revolute"), "tool-12", Icons.jointRevoluteIcon));

		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.weld"), "tool-25", Icons.jointWeldIcon));
		canvasPopup.add(menuCreateJoint);
		JMenu menuCreateWidget = createMenu(Messages.lookup("menu.context.main.addwidget"), "", Icons.widgetSliderIcon);
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addButton"), "add_widget-button", Icons.widgetButtonIcon));
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addSlider"), "add_widget-slider", Icons.widgetSliderIcon));
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addCheckBox"), "add_widget-checkbox", Icons.widgetCheckboxAltIcon));
		menuCreateWidget.addSeparator();
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addLabel"), "add_widget-label", Icons.widgetLabelIcon));
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addTextArea"), "add_widget-textarea", Icons.widgetTextareaIcon));
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addDialog"), "add_widget-dialog", Icons.widgetDialogIcon));
		canvasPopup.add(menuCreateWidget);

		canvasPopup.addSeparator();
		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.fitscene"), "to-origin", Icons.fitToScreenIcon));

		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.removeall"), "clear-all_pop", Icons.toolDeleteIcon));

		canvasPopup.addSeparator();
		pasteItem = createMenuItem(Messages.lookup("menu.context.main.paste"), "paste", Icons.menuPasteIcon);
		canvasPopup.add(pasteItem);
		undoItem = createMenuItem(Messages.lookup("menu.context.main.undo"), "undo",Icons.undoIcon);
		redoItem = createMenuItem(Messages.lookup("menu.context.main.redo"), "redo",Icons.redoIcon);

		canvasPopup.addSeparator();

		JMenu menuToggleRender = createMenu(Messages.lookup("menu.context.main.toggle_render_options"), "", Icons.menuPreferencesIcon);
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.originLabel"), "origin", Icons.axisIcon));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.ruler"), "scale",Icons.rulerSquareIcon));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.grid"), "grids",Icons.gridIcon));
		menuToggleRender.addSeparator();
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.bodyLabels"), "bodyLabel", null));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.contactImpulses"), "contactImpulse", null));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.bodyVelocities"), "velocity", null));
		menuToggleRender.addSeparator();
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.bodyColor"), "randomColor", null));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.aa"), "aa", null));

		canvasPopup.add(menuToggleRender);
		canvasPopup.addSeparator();
		canvasPopup.add(createMenuItem(Messages.lookup("menu.window.scripteditor"), "scripteditor", Icons.codeIcon));
		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.world_settings"), "editworld_pop", Icons.toolEditWorldIcon));
		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.preferences"), "preferences", Icons.settingsGearIcon));
		canvasPopup.addSeparator();
		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.exit"), "exit", Icons.menuCloseIcon));
	}

	// An empty command leaves the item with no action command and no listener.
	private JMenuItem createMenuItem(String name, String command, ImageIcon icon) {
		JMenuItem item = new JMenuItem(name);
		item.setIcon(icon);
		if (command != "") {
			item.setActionCommand(command);
			item.addActionListener(this);
		}
		return item;
	}

	// Every submenu here is created with the literal "", so it gets no listener and only opens its
	// children.
	private JMenu createMenu(String name, String command, ImageIcon icon) {
		JMenu menu = new JMenu(name);
		menu.setIcon(icon);
		if (command != "") {
			menu.setActionCommand(command);
			menu.addActionListener(this);
		}
		return menu;
	}

	public void showJointPopup(final Joint joint, final Component c,final int x,
			final int y) {
		// Opening a joint menu clears the body selection and records the joint for later actions.
		selectedBody = null;
		contextJoint = joint;
		if (c == glCanvas) {
			GuiManager.showJointPopUp(joint, x, y);
		} else {
			// Components other than the GL canvas show the joint popup later on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					jointPopup.show(c, x, y);
				}
			});
		}

	}
}
