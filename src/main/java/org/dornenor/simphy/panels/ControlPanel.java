package org.dornenor.simphy.panels;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.particle.ParticleEmitter;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dialogs.BodyEditDialog;
import org.dornenor.simphy.dialogs.BrushDialog;
import org.dornenor.simphy.dialogs.EditParticleEmitterDialog;
import org.dornenor.simphy.dialogs.SettingsDialog;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.BodyControllerDialog;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.resources.Messages;

/**
 * The side panel: a tree of what the simulation holds, that is the bodies with their fixtures and
 * controllers, the joints, the particle emitters, the geometry shapes and the GUI widgets.
 * Selecting an item selects it in the main window, and a double click opens its editor. The panel
 * also opens the world dialogs and carries out the fixture, controller and force edits the main
 * window asks for.
 * <p>
 * The tree is rebuilt from the simulation whenever something changes. Changes may be reported
 * from any thread; the rebuild runs once on the event thread for any number of reports.
 */
public class ControlPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 4218032515893411226L;

	/** Name of the hidden, immovable body that joints to "nothing" are attached to. */
	static final String ANCHOR_NAME = "FixedAnchorBody";

	private SimphyFrame frame;
	private WorldSimulation simulation;

	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("World");
	private final DefaultTreeModel model = new DefaultTreeModel(root);
	private final JTree tree;

	/** Emitters are reported one by one, since the world does not list them. */
	private final List<ParticleEmitter> emitters = new ArrayList<ParticleEmitter>();

	private boolean rebuildQueued = false;
	private boolean rebuilding = false;
	/** Item to scroll into view after the next rebuild, or null. */
	private Object revealed = null;

	public ControlPanel() {
		super(new BorderLayout());
		tree = new JTree(model) {
			private static final long serialVersionUID = 1L;

			@Override
			public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				return labelOf(((DefaultMutableTreeNode) value).getUserObject());
			}
		};
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (!rebuilding && e.isAddedPath()) {
					select(((DefaultMutableTreeNode) e.getPath().getLastPathComponent()));
				}
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (e.getClickCount() == 2 && path != null) {
					edit(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
				}
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public void setFrame(SimphyFrame frame) {
		this.frame = frame;
	}

	/**
	 * Shows the given simulation in the tree.
	 */
	public void setSimulation(WorldSimulation simulation) {
		synchronized (emitters) {
			emitters.clear();
		}
		this.simulation = simulation;
		refresh();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		tree.setEnabled(enabled);
	}

	/**
	 * Rebuilds the tree from the simulation on the event thread.
	 */
	public synchronized void refresh() {
		if (rebuildQueued) {
			return;
		}
		rebuildQueued = true;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				rebuild();
			}
		});
	}

	/**
	 * Rebuilds the tree; the widget's items are read again from the GUI.
	 */
	public void refresh(Object widget) {
		refresh();
	}

	private void refreshAndReveal(Object item) {
		revealed = item;
		refresh();
	}

	public void addBody(SimphyBody body) {
		refreshAndReveal(body);
	}

	public void removeBody(SimphyBody body) {
		refresh();
	}

	/**
	 * Redraws the body's entry, for instance after it was renamed or turned into an emitter.
	 */
	public void refreshBody(SimphyBody body) {
		refresh();
	}

	public void addJoint(Joint joint) {
		refreshAndReveal(joint);
	}

	public void removeJoint(Joint joint) {
		refresh();
	}

	/**
	 * Rebuilds the tree after a batch of queued changes has been applied to the world. The lists
	 * are the removed bodies, added bodies, removed joints and added joints; the last added item
	 * is scrolled into view.
	 */
	public void refreshLists(List<SimphyBody> removedBodies, List<SimphyBody> addedBodies, List<Joint> removedJoints, List<Joint> addedJoints) {
		if (!addedJoints.isEmpty()) {
			revealed = addedJoints.get(addedJoints.size() - 1);
		} else if (!addedBodies.isEmpty()) {
			revealed = addedBodies.get(addedBodies.size() - 1);
		}
		refresh();
	}

	/**
	 * Adds the fixture to the body. Unless the body's mass was set by hand, it is computed again.
	 */
	public void addFixture(SimphyBody body, BodyFixture fixture) {
		body.addFixture(fixture);
		updateMass(body);
		refreshAndReveal(fixture);
	}

	/**
	 * Removes the fixture from the body. Unless the body's mass was set by hand, it is computed
	 * again; a body left without fixtures keeps its mass.
	 */
	public void removeFixture(SimphyBody body, BodyFixture fixture) {
		if (body.removeFixture(fixture) && body.getFixtureCount() > 0) {
			updateMass(body);
		}
		refresh();
	}

	private static void updateMass(SimphyBody body) {
		if (!body.isMassExplicit()) {
			body.setMassData(body.getMassData().getType());
		}
	}

	public void addEmitter(ParticleEmitter emitter) {
		synchronized (emitters) {
			if (!emitters.contains(emitter)) {
				emitters.add(emitter);
			}
		}
		refreshAndReveal(emitter);
	}

	/**
	 * Drops the emitters that emit from the body.
	 */
	public void removeEmitter(SimphyBody body) {
		synchronized (emitters) {
			for (int i = emitters.size() - 1; i >= 0; i--) {
				if (emitters.get(i).getBody() == body) {
					emitters.remove(i);
				}
			}
		}
		refresh();
	}

	/**
	 * Lists a new GUI widget; host is the container it was added to, null for the desktop.
	 */
	public void addItem(Object host, Object widget) {
		refreshAndReveal(widget);
	}

	public void removeItem(Object widget) {
		refresh();
	}

	public void removeAllItems(Object host) {
		refresh();
	}

	/**
	 * Returns the hidden, immovable body of the simulation that joints to empty space are attached
	 * to, or null when it has none.
	 */
	public SimphyBody findAnchorBody(WorldSimulation simulation) {
		for (Body body : simulation.getWorld().getBodies()) {
			if (isAnchor(body)) {
				return (SimphyBody) body;
			}
		}
		return null;
	}

	private static boolean isAnchor(Body body) {
		return body instanceof SimphyBody && ANCHOR_NAME.equals(((SimphyBody) body).getName())
				&& !((SimphyBody) body).isVisible() && body.getMass().getType() == MassType.INFINITE;
	}

	/**
	 * Asks whether to remove everything, and if so empties the world and has the main window clear
	 * the rest. The state before is kept in the undo history.
	 */
	public void confirmClearAll() {
		int answer = JOptionPane.showConfirmDialog(window(), Messages.lookup("menu.context.main.removeall") + "?",
				Messages.lookup("menu.context.main.removeall"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		frame.recordHistory();
		synchronized (WorldSimulation.LOCK) {
			simulation.getWorld().removeAllBodiesAndJoints();
			simulation.clearControllers();
			simulation.clearTracers();
			simulation.clearComBodies();
			simulation.clearParticleSystems();
		}
		synchronized (emitters) {
			emitters.clear();
		}
		// The frame is inside its own command handling here, so the command is queued.
		frame.fireCommand("clear-all", true);
	}

	/**
	 * Opens the world's name, algorithms, stepping, colours and brush, and beside them its gravity
	 * and fields, for editing.
	 */
	public void editWorld() {
		WorldPanel panel = new WorldPanel(simulation.getWorld(), simulation);
		FieldsPanel fields = new FieldsPanel(simulation);
		JPanel both = new JPanel(new BorderLayout());
		both.add(panel, BorderLayout.CENTER);
		both.add(fields, BorderLayout.LINE_END);
		if (showDialog(Messages.lookup("menu.window.editworld"), both, panel)) {
			synchronized (WorldSimulation.LOCK) {
				panel.applyToWorld(simulation.getWorld());
				panel.saveSettings();
				simulation.setOverlayColor(panel.getForeColor());
				simulation.setFillColor(panel.getBackColor());
				simulation.setBrush(panel.getBrush());
				simulation.getWorld().setGravity(AppSettings.projectToAxes(fields.getGravity2()));
				simulation.clearFields();
				simulation.addFields(fields.getFields());
			}
			frame.refreshView();
		}
	}

	/**
	 * Opens the world's simulation settings.
	 */
	public void editSettings() {
		SettingsDialog.showDialog(frame, simulation.getWorld().getSettings());
	}

	/**
	 * Edits the animation brush, or makes a new one when brush is null. A new brush is added to
	 * the simulation's resources.
	 */
	public void editAnimation(Brush brush) {
		// The brush dialog edits a body's brush, so a plain square body carries it.
		SimphyBody carrier = new SimphyBody();
		carrier.addFixture(new Rectangle(1.0, 1.0));
		carrier.setBrush(brush);
		BrushDialog.editBrush(window(), carrier);
		Brush edited = carrier.getBrush();
		if (edited != null && edited != brush) {
			BrushRegistry.addBrush(edited);
			simulation.brushes.add(edited);
		}
	}

	/**
	 * Lets the user set up a controller of the given type for the body, and adds it.
	 */
	public void addController(SimphyBody body, Class<? extends AbstractBodyController> type) {
		if (body == null) {
			return;
		}
		AbstractBodyController controller = BodyControllerDialog.show(window(), body, type);
		if (controller != null) {
			addController(controller);
		}
	}

	/**
	 * Adds a ready controller to its body.
	 */
	public void addController(AbstractBodyController controller) {
		simulation.addController(controller.getBody(), controller);
		refreshAndReveal(controller);
	}

	/**
	 * Removes the body's force and torque controllers.
	 */
	public void removeForces(SimphyBody body) {
		List<AbstractBodyController> controllers = simulation.getControllers(body);
		if (controllers == null) {
			return;
		}
		for (AbstractBodyController controller : controllers) {
			if (controller instanceof ForceController || controller instanceof TorqueController) {
				simulation.removeController(controller);
			}
		}
		refresh();
	}

	/**
	 * Handles the "Add fixture" commands of the body menu for the main window's selected body: the
	 * body is opened for fixture editing with the drawing tool of the fixture's shape.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		String tool = null;
		if ("addCircleFixture".equals(command)) {
			tool = "mechanics-4";
		} else if ("addRectangleFixture".equals(command)) {
			tool = "mechanics-6";
		} else if ("addPolygonFixture".equals(command) || "addHullFixture".equals(command) || "addDecomposeFixture".equals(command)) {
			tool = "mechanics-10";
		}
		if (tool != null && frame.selectedBody != null) {
			frame.editBodyFixtures(frame.selectedBody, tool);
		}
	}

	private Window window() {
		return SwingUtilities.getWindowAncestor(this);
	}

	/**
	 * Shows the panel in a modal OK/Cancel dialog until it is cancelled or its input is valid.
	 *
	 * @return true when confirmed with valid input
	 */
	private boolean showDialog(String title, JComponent panel, InputValidatable validatable) {
		while (JOptionPane.showConfirmDialog(window(), panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			if (validatable.isValidInput()) {
				return true;
			}
			validatable.showInvalidInputMessage(window());
		}
		return false;
	}

	/**
	 * Selects the node's item in the main window. A fixture, controller or emitter selects its body.
	 */
	private void select(DefaultMutableTreeNode node) {
		Object item = node.getUserObject();
		if (item instanceof BodyFixture && node.getParent() != null) {
			item = ((DefaultMutableTreeNode) node.getParent()).getUserObject();
		} else if (item instanceof AbstractBodyController) {
			item = ((AbstractBodyController) item).getBody();
		} else if (item instanceof ParticleEmitter) {
			item = ((ParticleEmitter) item).getBody();
		}
		if (frame != null && !(item instanceof String)) {
			frame.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "selection-changed"));
		}
	}

	/**
	 * Opens the editor of a body, joint, controller or particle emitter.
	 */
	private void edit(Object item) {
		if (item instanceof SimphyBody) {
			BodyEditDialog.editBody(window(), (SimphyBody) item);
		} else if (item instanceof Joint) {
			SettingsDialog.editJoint(frame, (Joint) item);
		} else if (item instanceof AbstractBodyController) {
			BodyControllerDialog.edit(window(), (AbstractBodyController) item);
		} else if (item instanceof ParticleEmitter) {
			EditParticleEmitterDialog.editEmitter(window(), (ParticleEmitter) item);
		} else {
			return;
		}
		refresh();
	}

	/**
	 * The text shown for an item of the tree.
	 */
	static String labelOf(Object item) {
		if (item instanceof SimphyBody) {
			return ((SimphyBody) item).getName();
		} else if (item instanceof Joint) {
			return ((Joint) item).getName();
		} else if (item instanceof BodyFixture) {
			BodyFixture fixture = (BodyFixture) item;
			return fixture.getUserData() instanceof String ? (String) fixture.getUserData() : fixture.getShape().getClass().getSimpleName();
		} else if (item instanceof AbstractBodyController) {
			return ((AbstractBodyController) item).getName();
		} else if (item instanceof ParticleEmitter) {
			return ((ParticleEmitter) item).getName();
		} else if (item instanceof Shape2D) {
			return ((Shape2D) item).getName();
		} else if (item instanceof String) {
			return (String) item;
		} else if (item != null && GuiManager.getGui() != null) {
			String name = GuiManager.getGui().getString(item, "name");
			return name != null ? name : Gui.getClass(item);
		}
		return String.valueOf(item);
	}

	/**
	 * Builds the tree again from the simulation, keeping the selection and open categories.
	 */
	private void rebuild() {
		synchronized (this) {
			rebuildQueued = false;
		}
		Object selected = null;
		if (tree.getSelectionPath() != null) {
			selected = ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
		}
		rebuilding = true;
		try {
			root.removeAllChildren();
			if (simulation != null) {
				Object name = simulation.getWorld().getUserData();
				root.setUserObject(name instanceof String ? name : "World");
				synchronized (WorldSimulation.LOCK) {
					addBodies();
					addJoints();
				}
				addEmitters();
				addShapes();
				addWidgets();
			}
			model.reload();
			for (int i = 0; i < root.getChildCount(); i++) {
				tree.expandPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(i)).getPath()));
			}
			DefaultMutableTreeNode node = find(selected);
			if (node != null) {
				tree.setSelectionPath(new TreePath(node.getPath()));
			}
		} finally {
			rebuilding = false;
		}
		DefaultMutableTreeNode node = find(revealed);
		revealed = null;
		if (node != null) {
			tree.scrollPathToVisible(new TreePath(node.getPath()));
		}
	}

	/**
	 * Returns the node holding the item, or null.
	 */
	DefaultMutableTreeNode find(Object item) {
		if (item == null || item instanceof String) {
			return null;
		}
		Enumeration<?> nodes = root.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if (node.getUserObject() == item) {
				return node;
			}
		}
		return null;
	}

	private DefaultMutableTreeNode category(String name) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
		root.add(node);
		return node;
	}

	private void addBodies() {
		DefaultMutableTreeNode bodies = category("Bodies");
		for (Body b : simulation.getWorld().getBodies()) {
			SimphyBody body = (SimphyBody) b;
			// bodies the simulation adds by itself while running are not listed
			if (body.isDynamicallyAdded() || isAnchor(body)) {
				continue;
			}
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(body);
			for (BodyFixture fixture : body.getFixtures()) {
				node.add(new DefaultMutableTreeNode(fixture, false));
			}
			List<AbstractBodyController> controllers = simulation.getControllers(body);
			if (controllers != null) {
				for (AbstractBodyController controller : controllers) {
					node.add(new DefaultMutableTreeNode(controller, false));
				}
			}
			bodies.add(node);
		}
	}

	private void addJoints() {
		DefaultMutableTreeNode joints = category("Joints");
		for (Joint joint : simulation.getWorld().getJoints()) {
			if (!joint.isDynamicallyAdded()) {
				joints.add(new DefaultMutableTreeNode(joint, false));
			}
		}
	}

	private void addEmitters() {
		synchronized (emitters) {
			if (emitters.isEmpty()) {
				return;
			}
			DefaultMutableTreeNode node = category("Emitters");
			for (ParticleEmitter emitter : emitters) {
				node.add(new DefaultMutableTreeNode(emitter, false));
			}
		}
	}

	private void addShapes() {
		if (ShapesManager.getAllShapes().isEmpty()) {
			return;
		}
		DefaultMutableTreeNode node = category("Shapes");
		for (Shape2D shape : ShapesManager.getAllShapes()) {
			node.add(new DefaultMutableTreeNode(shape, false));
		}
	}

	private void addWidgets() {
		// the widgets live in the main window's canvas GUI, which exists only with the window
		if (frame == null || GuiManager.getGui() == null) {
			return;
		}
		Object[] items = Gui.getItems(GuiManager.getGui().getDesktop());
		if (items == null || items.length == 0) {
			return;
		}
		DefaultMutableTreeNode node = category("Widgets");
		addWidgets(node, items);
	}

	/**
	 * Lists the widgets with the widgets they contain; popup menus are left out.
	 */
	private void addWidgets(DefaultMutableTreeNode parent, Object[] items) {
		for (Object item : items) {
			if ("popupmenu".equals(Gui.getClass(item))) {
				continue;
			}
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(item);
			Object[] children = Gui.getItems(item);
			if (children != null) {
				addWidgets(node, children);
			}
			parent.add(node);
		}
	}
}
