package org.dornenor.simphy;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleSystem;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.circuit.AddCircuitAction;
import org.dornenor.simphy.controls.ControlButton;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.controls.UserInput;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.events.BodyEvent;
import org.dornenor.simphy.export.SceneExporter;
import org.dornenor.simphy.geom.AddShapeAction;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.mouseactions.BodyDragAction;
import org.dornenor.simphy.mouseactions.DragAction;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.mouseactions.PointAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.mouseactions.ThresholdDragAction;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.FrameRateCounter;
import org.dornenor.simphy.utilities.SystemUtilities;

/**
 * Main program frame and controller. Maintains the GUI and acts as the
 * controller for user actions.
 */
@SuppressWarnings("serial")
public class SimphyFrame
		extends JFrame
		implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener,
		PropertyChangeListener {
	public static SimphyFrame instance;
	public WorldSimulation simulation;
	public WorldCamera camera;
	public GLCanvas glCanvas;
	public StatusBar statusBar;
	AWTGLReadBufferUtil readBufferUtil;
	public final KeyboardHandler inputState;
	public final GestureListener inputState2;
	private FrameRateCounter fpsCounter;
	private File currentFile;
	private JPanel contentPanel;
	private int activeToolBarMode = -1;
	private javax.swing.JMenu editMenu;
	private ArrayList<javax.swing.JMenuItem> recentFileItems = new ArrayList<>();
	public ControlPanel sidePanel;
	public ControlSlider[] toolButtons, actionButtons, circuitButtons, dampingSliders;
	ControlButton[] controlButtons;
	public JToggleButton toggleButton, editBodyToggle;
	private JToggleButton penToggle, moveToggle, highlightToggle, deleteToggle;
	private MultiSelectAction selectionGroup = new MultiSelectAction();
	private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<SimphyBody>();
	private SelectionAction<Joint> jointSelection = new SelectionAction<Joint>();
	private PointAction panDrag = new PointAction();
	private PinJoint mouseJoint;
	private ThresholdDragAction hoverAction = new ThresholdDragAction();
	private SelectionAction<BodyFixture> fixtureSelection = new SelectionAction<BodyFixture>();
	private PointAction dragAction = new PointAction();
	private ThresholdDragAction fixtureEditor = new ThresholdDragAction();
	private DragAction mouseActionHandler = new DragAction();
	private BodyDragAction pointerActionB = new BodyDragAction();
	private SimphyBody hoveredBody = null;
	public Color backgroundColor;
	private Vector2[] curvePoints;
	private Joint hoveredJoint;
	private SimphyForce forceArrow;
	private SimphyForce endForce;
	public SimphyBody cameraBody = null;
	public Vector2 mousePosition = new Vector2();
	public PropertyPanel propertyTable;
	public final int MODE_ROTATE = 10, MODE_CAG = 11, MODE_CURVE_WIDTH = 12, MENU_CODE_17 = 17;
	private double baseZoom = -1;
	private Vector2 lastMousePosition = null;
	private boolean bodyPicked = false;
	public int activeTool = -1;
	public String statusText = "";
	private boolean expressionActive = false;
	private boolean jointPending = false;
	public static boolean forceAllVectors = false;
	public static boolean showProfiler = false;
	public final static boolean DEBUG_MODE = SystemUtilities.isMac();
	/**
	 * Bodies queued for removal. The list is applied and emptied by applyPendingChanges.
	 */
	private List<SimphyBody> bodyList = new CopyOnWriteArrayList<>();
	/**
	 * Bodies queued for addition, despite the name.
	 */
	private List<SimphyBody> removedBodies = new CopyOnWriteArrayList<>();
	/**
	 * Joints queued for removal.
	 */
	private List<Joint> jointList = new CopyOnWriteArrayList<>();
	/**
	 * Joints queued for addition, despite the name.
	 */
	private List<Joint> removedJoints = new CopyOnWriteArrayList<>();
	private boolean addingShape = false;
	private AddShapeAction addShapeAction = new AddShapeAction();
	private AddCircuitAction addCircuitAction = new AddCircuitAction();
	/**
	 * Set whenever any pending list gains entries. It is cleared by applyPendingChanges.
	 */
	public boolean initialized = false;

	/**
	 * Subclassed to adjust surface dimensions by the pixel scale factor
	 */
	public class ScaledGLCanvas extends GLCanvas {
		/**
		 * @param caps
		 */
		public ScaledGLCanvas(GLCapabilities caps) {
			super(caps);
		}

		@Override
		public int getSurfaceWidth() {
			int width = super.getSurfaceWidth();
			// If the surface already reports more pixels than the component width, the surface
			// size is returned as it is. Otherwise the component width is scaled. For example, a
			// width of 800 with a factor of 2 gives 1600.
			if (width > getWidth()) {
				return width;
			}
			return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}

		@Override
		public int getSurfaceHeight() {
			int height = super.getSurfaceHeight();
			if (height > getWidth()) {
				return height;
			}
			return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}
	}

	/**
	 * Exports the simulation as a script file chosen by the user
	 * 
	 * @throws IOException re-throws IO error
	 */
	private void exportScriptFile() throws IOException {

		JFileChooser fc = new JFileChooser() {
			private static final long serialVersionUID = 1L;

			@Override
			public void approveSelection() {
				if (getDialogType() == SAVE_DIALOG) {
					File selectedFile = getSelectedFile();
					if ((selectedFile != null)) {
						if (selectedFile.exists()) {
							int result = UserInput.showConfirmDialog(MessageFormat
									.format(Messages.lookup("dialog.save.warning.text"), selectedFile.getName()),
									Messages.lookup("dialog.save.warning.title"), JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE);
							if (result != JFileChooser.APPROVE_OPTION) {
								return;
							}
						}
						String name = selectedFile.getName();
						// Only the text after the last dot is stripped, so "a.b.js" leaves "a.b".
						if (name.contains(".")) {
							name = name.substring(0, name.lastIndexOf('.'));
						}
						boolean validName = true;
						// The stripped name must form a Java identifier: the first code point must
						// pass isJavaIdentifierStart and every later one isJavaIdentifierPart. For
						// example "ball_2.js" gives "ball_2" and is accepted, "2ball.js" is
						// rejected, and "my.scene.js" gives "my.scene", which is rejected because
						// '.' is not an identifier part.
						if (!Character.isJavaIdentifierStart(name.codePointAt(0))) {
							validName = false;
						}
						for (int i = 1; i < name.length(); i++) {
							if (!Character.isJavaIdentifierPart(name.codePointAt(i))) {
								validName = false;
								break;
							}
						}
						if (!validName) {
							JOptionPane.showMessageDialog(this,
									MessageFormat.format(Messages.lookup("dialog.export.java.invalidName.text"),
											selectedFile.getName()),
									Messages.lookup("dialog.export.java.invalidName.title"),
									JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
				}

				super.approveSelection();
			}
		};
		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle(Messages.lookup("dialog.export.js.title"));
		if (currentFile != null) {
			fc.setCurrentDirectory(currentFile);
		}
		toFront();
		fc.setSelectedFile(new File(Messages.lookup("dialog.export.js.defaultFileName")));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {

			File selectedFile = fc.getSelectedFile();
			// The parent directory is kept in currentFile and becomes the starting directory of
			// the next chooser.
			currentFile = selectedFile.getParentFile();
			String name = selectedFile.getName();
			if (name.contains(".")) {
				name = name.substring(0, name.lastIndexOf('.'));
			}
			String script = "";
			// The scene is exported while WorldSimulation.LOCK is held, so the simulation cannot
			// change part way through the export.
			synchronized (WorldSimulation.LOCK) {
				script = SceneExporter.exportHtml(name, simulation);
			}
			if (selectedFile.exists()) {
				FileWriter fw = new FileWriter(selectedFile);
				fw.write(script);
				fw.close();
				JOptionPane.showMessageDialog(this, Messages.lookup("dialog.save.success.text"),
						Messages.lookup("dialog.save.success.title"), JOptionPane.INFORMATION_MESSAGE);
			} else {
				if (selectedFile.createNewFile()) {
					FileWriter fw = new FileWriter(selectedFile);
					fw.write(script);
					fw.close();
					JOptionPane.showMessageDialog(this, Messages.lookup("dialog.save.success.text"),
							Messages.lookup("dialog.save.success.title"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Record this joint as pending addition to world and side panel
	 * 
	 * @param joint new joint
	 */
	public void markJointAdded(Joint joint) {
		if (joint == null) {
			return;
		}
		removedJoints.add(joint);
		initialized = true;
	}

	/**
	 * Record these joints as pending addition to world and side panel
	 * 
	 * @param list new joint list
	 */
	public void markJointsAdded(List<Joint> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		removedJoints.addAll(list);
		initialized = true;
	}

	/**
	 * record this joint as pending removal from world and the side panel
	 * 
	 * @param joint joint to remove
	 */
	public void markJointRemoved(Joint joint) {
		if (joint == null) {
			return;
		}
		jointList.add(joint);
		initialized = true;
	}

	/**
	 * record these joints as pending removal from world and the side panel
	 * 
	 * @param list list of joints to remove
	 */
	public void markJointsRemoved(List<Joint> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		jointList.addAll(list);
		initialized = true;
	}

	/**
	 * record this body as pending removal from world and the side panel
	 * Untracks/removes com body, if applicable
	 * 
	 * @param body body to remove
	 */
	public void markBodyRemoved(SimphyBody body) {
		if (body == null) {
			return;
		}
		// Removing a COM body also queues all of its member bodies. Removing a plain body that
		// belongs to a COM body removes that COM body from the simulation immediately, not through
		// the queue.
		if (body instanceof COMBody) {
			markBodiesRemoved(((COMBody) body).getBodies());

		} else if (simulation.findComBody(body) != null) {
			simulation.removeComBody(simulation.findComBody(body));
		}
		bodyList.add(body);
		initialized = true;
	}

	/**
	 * record these bodies as pending removal from world and the side panel
	 * 
	 * @param list of bodies to remove
	 */
	public void markBodiesRemoved(List<SimphyBody> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		bodyList.addAll(list);
		initialized = true;
	}

	/**
	 * record this body as pending addition to world and side panel
	 * 
	 * @param body new body
	 */
	public void markBodyAdded(SimphyBody body) {
		if (body == null) {
			return;
		}
		removedBodies.add(body);
		initialized = true;
		removedBodies.add(body);
		initialized = true;
	}

	/**
	 * record these bodies as pending addition to world and the side panel
	 * 
	 * @param list new bodies list
	 */
	public void markBodiesAdded(List<SimphyBody> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		removedBodies.addAll(list);
		initialized = true;
	}

	/**
	 * Applies the pending additions and removals to the world and the side panel
	 */
	public void applyPendingChanges() {
		// initialized works as a dirty flag. Every mark method sets it, and it is cleared before
		// the lists are applied, so a call with nothing queued returns at once.
		if (!initialized) {
			return;
		}
		initialized = false;
		// Removals are applied before additions. A body that is queued for both in one batch is
		// taken out of the world and then put back, because containsBody is false by the time the
		// addition loop runs.
		for (SimphyBody body : bodyList) {
			if (body == null) {
				continue;
			}
			body.setAction(null);
			simulation.world.removeBody(body);
			if (!body.isDynamicallyAdded()) {
				sidePanel.removeBody(body);
			}
			simulation.removeControllers(body);
			simulation.removeTracers(body);
			simulation.removeParticleSystem(body);
		}
		for (SimphyBody body : removedBodies) {
			if (body == null) {
				continue;
			}
			if (!simulation.world.containsBody(body)) {
				simulation.world.addBody(body);
				if (!body.isDynamicallyAdded()) {
					sidePanel.addBody(body);
				}
			}
		}

		for (Joint joint : jointList) {
			simulation.world.removeJoint(joint);
			if (!joint.isDynamicallyAdded()) {
				sidePanel.removeJoint(joint);
			}
		}
		for (Joint joint : removedJoints) {
			if (joint == null) {
				continue;
			}
			if (!simulation.world.containsJoint(joint)) {
				simulation.world.addJoint(joint);
				if (!joint.isDynamicallyAdded()) {
					sidePanel.addJoint(joint);
				}
			}
		}
		// A removed body must not remain the camera target, the tracked body or the body shown in
		// the property table. Each reference is cleared only if that body is in this batch of
		// removals.
		if (bodyList.contains(cameraBody)) {
			cameraBody = null;
			camera.setCameraBody(cameraBody);
			AppSettings.refresh();
		}
		if (bodyList.contains(AppSettings.getTrackedBody())) {
			AppSettings.setTrackedBody((SimphyBody) null);
			AppSettings.refresh();
		}
		if (bodyList.contains(propertyTable.getBody())) {
			propertyTable.setBody((SimphyBody) null);
		}
		if (simulation.world.getParticleSystemList() != null) {
			ParticleSystem particleSystemList = simulation.world.getParticleSystemList();
			boolean remove = false;
			for (SimphyBody body : bodyList) {
				remove |= particleSystemList.removeParticleEmitter(body);
				if (remove) {
					sidePanel.removeEmitter(body);
				}
			}
		}
		// The side panel receives the four lists before they are cleared. Clearing them first
		// would leave it nothing to refresh.
		sidePanel.refreshLists(bodyList, removedBodies, jointList, removedJoints);
		removedBodies.clear();
		removedJoints.clear();
		bodyList.clear();
		jointList.clear();
		updateChargeFlag();
		updateAttractionFlag();
		GuiManager.updateWidgets(0);
		BodyEvent event = new BodyEvent(this, ActionEvent.ACTION_PERFORMED, "bodylist-changed", null);
		instance.actionPerformed(event);

		// The body list is re-sorted by z order after bodies are added, so new bodies take their
		// place in that order.
		simulation.world.sortBodiesList(WorldSimulation.zOrderComparator);
	}

	/**
	 * Checks if any body in the simulation carries charge.
	 */
	private void updateChargeFlag() {
		forceAllVectors = false;
		// Every body in the world is cast to SimphyBody, so the world must hold only SimphyBody
		// instances. forceAllVectors is true if at least one body has nonzero charge.
		for (Body body : simulation.getWorld().getBodies()) {
			if (((SimphyBody) body).getCharge() != 0) {
				forceAllVectors = true;
				break;
			}
		}
	}

	/**
	 * Checks if any body in the simulation exerts n-body force.
	 */
	private void updateAttractionFlag() {
		showProfiler = false;
		// showProfiler is true if at least one body has a nonzero getAttractionG value. Like the
		// charge check, this casts every body to SimphyBody.
		for (Body body : simulation.getWorld().getBodies()) {
			if (((SimphyBody) body).getAttractionG() != 0) {
				showProfiler = true;
				break;
			}
		}
	}

	/*
	 * ============TOOL COMMON=============
	 */

	/**
	 * Every tool must ensure all interactors are deselected on abort (escape)
	 * Except those it touched or had setup as additional params
	 * Deselect all selection objects
	 * Deselect all objects added to GUI by subsequent tool flow
	 */
	public void resetTool() {
		statusText = "";
		selectionGroup.end();
		bodyPicker.deselect();
		fixtureSelection.deselect();
		jointSelection.deselect();
		panDrag.end();
		hoverAction.end();
		dragAction.end();
		fixtureEditor.end();
		mouseActionHandler.end(glCanvas);
		pointerActionB.end(glCanvas);
		addShapeAction.end();
		addCircuitAction.end();
		lastMousePosition = null;
		baseZoom = -1;
		if (cameraBody != null) {
			statusBar.showMessage(Messages.lookup("statusbar.simulation_frame") + cameraBody.getName());
		}
		// An in-progress body is given its final name, normal mass and colours, recorded in
		// history, and then queued for addition. It is not added to the world directly.
		if (expressionActive) {
			if (hoveredBody != null) {
				hoveredBody.setName((activeTool == MODE_ROTATE) ? "Wedge" : "Curve");
				hoveredBody.setMassData(MassType.NORMAL);
				hoveredBody.setFillColor((AppSettings.isSimulating() ? backgroundColor : AppSettings.getVelocityColor()));
				hoveredBody.setOutlineColor(
						(AppSettings.isSimulating() ? backgroundColor.darker() : AppSettings.getForceColor()));
				hoveredBody.setOpacity(100);
				recordHistory();
				markBodyAdded(hoveredBody);
			}
		}
		// The mouse joint is removed from the world directly, bypassing the pending joint lists.
		if (mouseJoint != null) {
			simulation.world.removeJoint(mouseJoint);
			mouseJoint = null;
		}
		// While a joint is pending and a tool is active, the current tool and its toolbar stay
		// selected. In every other case the frame falls back to the move tool, with no active tool
		// and all toolbar buttons cleared.
		if (jointPending && activeTool != -1) {
		} else {
			highlightToggle.setSelected(false);
			moveToggle.setSelected(true);
			activeTool = -1;
			addingShape = false;
			showToolBar(activeTool);
			deleteToggle.setSelected(false);
			penToggle.setSelected(false);
			toggleButton.setSelected(false);
			editBodyToggle.setSelected(false);
			// activeToolBarMode selects which button array is deactivated: 0 damping sliders, 1
			// circuit buttons, 2 action buttons, 3 tool buttons. Any other value, including -1,
			// deactivates none of them.
			if (activeToolBarMode == 0) {
				if (dampingSliders != null) {
					for (ControlSlider dampingSlider : dampingSliders) {
						dampingSlider.setActive(false);
					}
				}
			} else if (activeToolBarMode == 2) {
				if (actionButtons != null) {
					for (ControlSlider actionButton : actionButtons) {
						actionButton.setActive(false);
					}
				}
			} else if (activeToolBarMode == 1) {
				if (circuitButtons != null) {
					for (ControlSlider circuitButton : circuitButtons) {
						circuitButton.setActive(false);
					}
				}
			} else if (activeToolBarMode == 3) {
				if (toolButtons != null) {
					for (ControlSlider toolButton : toolButtons) {
						toolButton.setActive(false);
					}
				}
			}
			contentPanel.revalidate();
			glCanvas.setCursor(null);
			setToolIcon((Icon) null, (String) null);
		}

		hoveredBody = null;
		hoveredJoint = null;
		forceArrow = null;
		endForce = null;
		bodyPicked = false;
		curvePoints = null;

		PointAction.lastPoint = null;
		mouseJoint = null;
		expressionActive = false;

		syncSelection();

		inputState2.reset();
		// Both input handlers are reset so that no key or gesture state carries over into the next
		// tool.
		inputState.releaseAll();
		// The GUI state is "tool-" followed by the tool number while a joint is pending, and
		// "tool-move" otherwise.
		GuiManager.updateState(jointPending ? "tool-" + (activeTool) : "tool-move");
		if (controlButtons != null) {
			for (ControlButton controlButton : controlButtons) {
				if (controlButton != null) {
					controlButton.hide();
				}
			}
		}
	}

	private void noop(boolean erase) {
	}

	/**
	 * Adds the test menus and the saved simulation files to the given menu
	 * 
	 * @param testMenu menu to add the items to
	 */
	private void addTestMenus(javax.swing.JMenu testMenu) {
		JMenu declarativeTestMenu = new javax.swing.JMenu(Messages.lookup("menu.tests.declarative"));
		JMenu jsvmTestMenu = new javax.swing.JMenu(Messages.lookup("menu.tests.compiled"));
		testMenu.add(declarativeTestMenu);
		testMenu.add(jsvmTestMenu);
		ResourceBundle tests = ResourceBundle.getBundle("org.dornenor.simphy.tests.list");
		Enumeration<String> enKeys = tests.getKeys();
		for (String key : Collections.list(enKeys)) {
			String value = tests.getString(key);
			javax.swing.JMenuItem item = new javax.swing.JMenuItem(key);
			item.setActionCommand("test+" + value);
			item.addActionListener(this);
			// Values containing ".xml" go to the declarative menu, and all other values go to the
			// compiled menu. The action command carries the value after "test+".
			if (value.contains(".xml")) {
				declarativeTestMenu.add(item);
			} else {
				jsvmTestMenu.add(item);
			}
		}
		ResourceBundle.getBundle("org.dornenor.simphy.tests.examples");
		File dir = new File(FileUtilities.getSaveDir(null));
		addFileItems(testMenu, dir);
	}

	/**
	 * Adds file to recent list. If the list grows beyond the configured limit, the
	 * last one is removed
	 * 
	 * @param absolutePath path of file to add to list
	 */
	private void addRecentFile(String absolutePath) {
		// A path that is already listed is removed first, so reopening a file moves its entry to
		// the top instead of duplicating it.
		for (int i = 0; i < recentFileItems.size(); i++) {
			if (recentFileItems.get(i).getActionCommand().equals("open+" + absolutePath)) {
				editMenu.remove(recentFileItems.remove(i));
				break;
			}
		}
		String result = FileUtilities.getPathEllipsis(absolutePath, 40);
		JMenuItem item = new javax.swing.JMenuItem(result);
		item.setActionCommand("open+" + absolutePath);
		item.addActionListener(this);
		editMenu.insert(item, AppSettings.majorGridSpacing + 1);
		recentFileItems.add(0, item);
		// The recent list keeps at most AppSettings.majorGridSpacing entries. When it grows past
		// that, the oldest entry is dropped.
		if (recentFileItems.size() > AppSettings.majorGridSpacing) {
			recentFileItems.remove(recentFileItems.size() - 1);
			editMenu.remove(editMenu.getMenuComponentCount() - 3);
		}
	}

	/**
	 * Recursively traverses a propertiesBundle and builds out a menu.
	 * 
	 * @param menu             - menu to add the item to
	 * @param definition       - comma separated keys followed by the category
	 *                         name, or a single test file path
	 * @param propertiesBundle - properties bundle containing key-value pairs
	 * 
	 * @return returns menu with added item
	 */
	private javax.swing.JMenu addTestItem(javax.swing.JMenu menu, String definition, ResourceBundle propertiesBundle) {

		if ((definition == null) || (definition.isEmpty()))
			return menu;

		// A definition with several comma-separated parts, such as "a,b,Category", becomes a
		// submenu named "Category". Its contents come from resolving keys "a" and "b" in the
		// bundle, recursively.
		String[] paths = definition.split(",");

		// No entries
		if (paths.length == 0)
			return menu;

		// Base case, expected item scenario
		if (paths.length == 1) {
			String pureFileName = FileUtilities.fileNameWithoutExtension(definition);
			// A leaf item is labelled with the file name, stripped of its extension and
			// directories. For example, "tests/x/foo.xml" gives "foo".
			String fileId = pureFileName.substring(pureFileName.lastIndexOf("/") + 1, pureFileName.length());
			javax.swing.JMenuItem item = new javax.swing.JMenuItem(fileId);
			item.setActionCommand("test+" + definition);
			item.addActionListener(this);
			menu.add(item);
			return menu;
		}

		// Recursive case, organizational category(sub-menu)
		javax.swing.JMenu subMenu = new javax.swing.JMenu(paths[(paths.length - 1)]);

		for (int i = 0; i <= paths.length - 2; i++) {
			subMenu = addTestItem(subMenu, propertiesBundle.getString(paths[i]), propertiesBundle);
		}

		// May be null if this is top-most organizational level
		if (menu == null) {
			return subMenu;
		}

		// Attaches/builds out new branch
		menu.add(subMenu);
		return menu;
	}

	/**
	 * @param menu menu to add items to
	 * @param dir  holds the dir containing ssim files
	 * @return count of items added
	 */
	private int addFileItems(JMenu menu, File dir) {
		if (dir.listFiles().length == 0) {
			return 0;
		}
		int count = 0;
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				JMenu folder = new javax.swing.JMenu(file.getName());
				int fileCount = addFileItems(folder, file);
				count += fileCount;
				// A folder is added only if at least one file ending in "ssim" exists somewhere
				// beneath it. The returned count includes files in nested folders.
				if (fileCount > 0) {
					menu.add(folder);
				}
			} else {
				String name = FileUtilities.fileNameWithoutExtension(file.getName());
				// The test is on the path suffix, so any name ending in "ssim" matches, with or
				// without a dot before it.
				if (file.getPath().endsWith("ssim")) {
					javax.swing.JMenuItem item = new javax.swing.JMenuItem(name);
					item.setActionCommand("open+" + file.getPath());
					item.addActionListener(this);
					menu.add(item);
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * @param nanos time value passed on to the frame rate counter
	 */
	private void recordFrame(long nanos) {
		fpsCounter.recordFrame(nanos);

	}

	/**
	 * @param lookAndFeelMenu
	 */
	private void addLookAndFeelItems(JMenu lookAndFeelMenu) {
		LookAndFeel laf = javax.swing.UIManager.getLookAndFeel();
		for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
			javax.swing.JMenuItem item = new javax.swing.JMenuItem(info.getName());
			// The installed look and feel currently in use is marked with the checkbox icon.
			// Selecting an item sends "laf+" followed by the class name.
			if (laf.getClass().getName().equals(info.getClassName())) {
				item.setIcon(Icons.widgetCheckboxIcon);
			}
			item.setActionCommand("laf+" + info.getClassName());
			item.addActionListener(this);
			lookAndFeelMenu.add(item);
		}
		JMenuItem item = new javax.swing.JMenuItem("Flat look and feel Darcula");
		if (laf.getClass().getName().equals("com.formdev.flatlaf.FlatDarculaLaf")) {
			item.setIcon(Icons.widgetCheckboxIcon);
		}
		// The Mac themes are offered only when DEBUG_MODE is set and the FlatLaf theme class can
		// be loaded. If loading fails, a stack trace is printed and the remaining items are still
		// added.
		if (DEBUG_MODE) {
			try {
				Class.forName("com.formdev.flatlaf.themes.FlatMacLightLaf");
				item = new javax.swing.JMenuItem("Mac Light Theme");
				if (laf.getClass().getName().equals("com.formdev.flatlaf.themes.FlatMacLightLaf")) {
					item.setIcon(Icons.widgetCheckboxIcon);
				}
				item.setActionCommand("laf+com.formdev.flatlaf.themes.FlatMacLightLaf");
				item.addActionListener(this);
				lookAndFeelMenu.add(item);
				item = new javax.swing.JMenuItem("Mac Dark Theme");
				if (laf.getClass().getName().equals("com.formdev.flatlaf.themes.FlatMacDarkLaf")) {
					item.setIcon(Icons.widgetCheckboxIcon);
				}
				item.setActionCommand("laf+com.formdev.flatlaf.themes.FlatMacDarkLaf");
				item.addActionListener(this);
				lookAndFeelMenu.add(item);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		item = new javax.swing.JMenuItem("Flat look and feel Light");
		if (laf.getClass().getName().equals("com.formdev.flatlaf.FlatIntelliJLaf")) {
			item.setIcon(Icons.widgetCheckboxIcon);
		}
		item.setActionCommand("laf+com.formdev.flatlaf.FlatIntelliJLaf");
		item.addActionListener(this);
		lookAndFeelMenu.add(item);
		item = new javax.swing.JMenuItem("Flat look and feel Dark");
		if (laf.getClass().getName().equals("com.formdev.flatlaf.FlatDarkLaf")) {
			item.setIcon(Icons.widgetCheckboxIcon);
		}
		item.setActionCommand("laf+com.formdev.flatlaf.FlatDarkLaf");
		item.addActionListener(this);
		lookAndFeelMenu.add(item);

	}

}
