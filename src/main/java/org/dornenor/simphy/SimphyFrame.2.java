package org.dornenor.simphy;
import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatSpinner;
import com.formdev.flatlaf.extras.components.FlatToolBar;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.SimulationOpener;
import org.dornenor.simphy.controls.CursorPositionLabel;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.IconToolBarButton;
import org.dornenor.simphy.controls.IconToolBarToggleButton;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.controls.ElapsedTimeLabel;
import org.dornenor.simphy.dialogs.ConfigDialog;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.CheckBoxPopupButton;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.FrameRateCounter;
import org.dornenor.simphy.utilities.ImageUtilities;
import org.dornenor.simphy.utilities.SystemUtilities;

/**
 * Main application window. Holds the {@link GLCanvas} (drawing canvas), the
 * {@link WorldSimulation} (physics world), the menus and the toolbars.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener,
		WindowListener, PropertyChangeListener {
	/** Single instance of the frame */
	public static SimphyFrame instance;
	/** Main physics simulation for the window */
	public WorldSimulation simulation;
	/** Camera of the simulation */
	public WorldCamera camera;
	/** The main GL drawing canvas */
	public GLCanvas glCanvas;
	/** The status bar at the bottom of the window */
	public StatusBar statusBar;
	/** canvas dimension */
	private Dimension canvasSize;
 
	public WorldCanvas worldCanvas=new WorldCanvas();
	/**
	 * Animator drives the update and render cycle at the rate given by the
	 * frameRate variable
	 */
	FPSAnimator animator;
	/** The frame rate at which the simulation will run */
	private int frameRate = 60;
	/** The time stamp variable */
	long frameTimestamp;
	private int stepCount;

	/** Keyboard Input Handler */
	public final KeyboardHandler inputState;
	/** Mouse Input Handler */
	public final GestureListener inputState2;
	/** The FPS counter */
	private FrameRateCounter fpsCounter;

	protected String title;

	private JPanel contentPanel;

	private JWindow overlayWindow;

	private JToolBar currentToolBar;
	private JToolBar secondaryToolBar;

	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenu editMenu;
	private JMenuItem newItem;
	private JMenuItem openMenuItem;
	private JMenuItem devMenuItem;
	private JMenuItem reloadItem;
	private JMenuItem clearMenuItem;
	private JMenuItem duplicateMenuItem;
	private JMenuItem deleteMenuItem;

	private JMenu editMenu2;
	private JMenu snapshotMenu;
	private JMenu toolsMenu;
	private JMenu helpMenu;
	private JMenu optionsMenu;
	private JMenuItem aboutMenuItem;
	private JMenu lafMenu;
	private JMenuItem[] toolbarItems;
	private JMenuItem helpContentsItem;
	private JMenuItem aboutItem;
	private JMenuItem registerItem;
	private JMenuItem checkUpdatesItem;
	private JMenuItem[] exampleMenuItems;

	public ControlPanel sidePanel;
	private JSplitPane treeSplitPane;
	public ControlSlider[] actionButtons;
	private JSpinner offsetXSpinner;

	private JComboBox<String> forceModeCombo;
	private JButton addBodyButton;
	private JButton fitButton2;
	private JButton addJointButton;
	private JButton undoButton;
	private JButton redoButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton clearButton;
	private CheckBoxPopupButton propertyTable2;
	public JToggleButton[] modeButtons;
	public JToggleButton toggleButton;
	public JToggleButton editBodyToggle;
	private JToggleButton penToggle, customAxisToggle, customGravityToggle, gridToggle, scaleToggle, lockToggle,
			pinToggle;
	private JToggleButton moveToggle;
	private JToggleButton highlightToggle;
	public JToggleButton calculatorToggle;
	public JToggleButton tableToggle;
	private JButton scriptEditorButton;
	private JToggleButton originToggle;
	private JToggleButton deleteToggle;

	private ElapsedTimeLabel controlDialog;
	private CursorPositionLabel controlGroup;

	public Color backgroundColor;
	private double gridSpacing = 0.25;
	/** Invisible fixed anchor body added to the world */
	public SimphyBody selectedBody2;

	public Vector2 mousePosition = new Vector2();

	public org.dornenor.simphy.panels.propertytable.PropertyPanel propertyTable;
	private JSpinner gridSizeSpinner;
	private JToggleButton snapGridToggle;
	private AppSettings mouseSettings;

	public final int MODE_IDLE = 0;
	public final int MODE_DRAW_PLANE = 1;
	public final int MODE_FORCE_DISPLAY = 2;
	public final int MODE_THREE = 3;
	public final int TOOL_SCALE = 5;
	public final int TOOL_JOINT = 8;
	public final int MODE_ROTATE = 10;
	public final int MODE_CAG = 11;
	public final int MODE_CURVE_WIDTH = 12;
	public final int MENU_CODE_14 = 14;
	public final int MENU_CODE_15 = 15;
	public final int MENU_CODE_16 = 16;
	public final int MENU_CODE_19 = 19;
	public final int MODE_AXIS_ANGLE = 21;
	public final int MODE_FORCE = 23;
	public final int MODE_FIELD = 25;
	public final int ACTION_ATTACH = 26;
	public final int MODE_VELOCITY = 27;
	public final int ACTION_DETACH = 29;
	public final int MODE_FRICTION_IMPULSE = 30;
	public final int MODE_SPRING = 31;
	public final int MODE_ARROW_SCALE = 32;
	public final int MODE_FORCE_SCALE = 35;
	public final int TOOL_GROUP = 36;

	/**
	 * -1 means no tool is active.
	 */
	public int activeTool = -1;

	ArrayList<SimphyBody> allBodies = new ArrayList<SimphyBody>();
	Vector<String> recentPaths = new Vector<String>();
	Vector<String> recentNames = new Vector<String>();

	JMenuItem[] bodyMenuItems;
	JMenuItem pasteItem, undoItem;
	Vector2 copyCentroid = new Vector2();

	/**
	 * True exactly when SystemUtilities reports macOS.
	 */
	public static final boolean DEBUG_MODE = SystemUtilities.isMac();

	private boolean canvasReady = false;

	public SimulationOpener animationController;

	/**
	 * Canvas that reports its surface size scaled by the pixel scale factor on
	 * HiDPI displays
	 */
	public class ScaledGLCanvas extends GLCanvas {

		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}

		@Override
		public int getSurfaceHeight() {
			int height = super.getSurfaceHeight();
			// Reports the surface height in device pixels. When the surface height is no greater
			// than the component width, it is taken as unscaled and replaced by the component
			// height times RenderUtilities.PIXEL_SCALE_FACTOR. For example, a 500 pixel high
			// component with a factor of 1.5 reports 750. Otherwise the surface height is returned
			// as it is.
			return height <= getWidth() ? (int) (RenderUtilities.PIXEL_SCALE_FACTOR * super.getHeight()) : height;
		}

		@Override
		public int getSurfaceWidth() {
			int width = super.getSurfaceWidth();
			// Same rule for the width. With a factor of 1.5, an 800 pixel wide component whose
			// surface also reports 800 gives 1200. A surface already wider than the component is
			// returned unchanged.
			return width <= getWidth() ? (int) (RenderUtilities.PIXEL_SCALE_FACTOR * super.getWidth()) : width;
		}
	}

	/**
	 * Builds the menus, toolbars, GL canvas and panels, and starts the animator.
	 */
	protected SimphyFrame(Properties properties) {
		// Published first, so that objects built later in this constructor can reach the frame
		// through the static field.
		instance = this;
		// Closing the window does nothing by default. Shutdown is left to this frame's own
		// WindowListener methods, which are registered on the next line.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		// title
		setTitle(buildWindowTitle());

		// heavyweight popups so that menus and tooltips show above the GL canvas
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		// Heavyweight popups are needed because the GLCanvas is a heavyweight AWT component.
		// Lightweight menus and tooltips would be drawn underneath it. The default applies only to
		// popups created after this call, so it has to come before any menu is built.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		// create the simulation
		simulation = new WorldSimulation();
		// The camera belongs to the simulation. This field refers to that same camera and is not a
		// separate one.
		camera = simulation.getCamera();
		inputState = new KeyboardHandler();
		inputState2 = new GestureListener();
		// set frame counter
		this.fpsCounter = new FrameRateCounter();
		// menu
		menuBar = new JMenuBar();
		/*
		 * file menu
		 */
		fileMenu = new JMenu(Messages.lookup("menu.file"));
		newItem = new JMenuItem(Messages.lookup("menu.file.new"));
		SplashFrame.drawSplashStatus("Loading resources", 0);
		newItem.setIcon(Icons.fileIcon);
		newItem.setActionCommand("new");
		newItem.addActionListener(this);
		// The menu shortcut mask is Ctrl on Windows and Linux and Command on macOS.
		newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		SplashFrame.drawSplashStatus("Setting up Gui", 0);

		// save menu item
		clearMenuItem = new JMenuItem(Messages.lookup("menu.file.save"));
		clearMenuItem.setIcon(Icons.saveIcon);
		clearMenuItem.setActionCommand("save");
		clearMenuItem.addActionListener(this);
		clearMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// save as menu item
		duplicateMenuItem = new JMenuItem(Messages.lookup("menu.file.saveas"));
		duplicateMenuItem.setActionCommand("saveas");
		duplicateMenuItem.addActionListener(this);
		// download menu item
		deleteMenuItem = new JMenuItem(Messages.lookup("menu.file.download"));
		deleteMenuItem.setIcon(Icons.downloadIcon);
		deleteMenuItem.setActionCommand("download");
		deleteMenuItem.addActionListener(this);

		openMenuItem = new JMenuItem(Messages.lookup("menu.file.open"));
		openMenuItem.setIcon(Icons.folderOpenIcon);
		openMenuItem.setActionCommand("open");
		openMenuItem.addActionListener(this);
		openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		reloadItem = new JMenuItem(Messages.lookup("menu.file.reload"));
		reloadItem.setIcon(Icons.updateIcon);
		reloadItem.setActionCommand("reload-simulation");
		reloadItem.addActionListener(this);
		reloadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		devMenuItem = new JMenuItem(Messages.lookup("menu.file.import"));
		devMenuItem.setIcon(Icons.importIcon);
		devMenuItem.setActionCommand("import");
		devMenuItem.addActionListener(this);
		devMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		editMenu2 = new JMenu(Messages.lookup("menu.file.export"));

		editMenu2.setIcon(Icons.exportIcon);
		JMenuItem exportJavaItem = new JMenuItem(Messages.lookup("menu.file.export.java"));
		exportJavaItem.setIcon(Icons.exportIcon);
		exportJavaItem.setActionCommand("export-java");
		exportJavaItem.addActionListener(this);

		editMenu2.add(exportJavaItem);

		JMenuItem exitMenuItem = new JMenuItem(Messages.lookup("menu.file.exit"));
		exitMenuItem.setIcon(Icons.exitIcon);
		exitMenuItem.setActionCommand("exit");
		exitMenuItem.addActionListener(this);
		// Alt+F4 is bound directly rather than through the platform shortcut mask.
		exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));

		editMenu = new JMenu(Messages.lookup("menu.file.recent"));

		// File Menu
		fileMenu.add(newItem);
		fileMenu.add(openMenuItem);
		fileMenu.add(reloadItem);
		fileMenu.add(editMenu);
		fileMenu.add(clearMenuItem);
		fileMenu.add(duplicateMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(devMenuItem);
		fileMenu.add(deleteMenuItem);
		fileMenu.add(editMenu2);
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem);

		// Snapshot Menu
		snapshotMenu = new JMenu(Messages.lookup("menu.snapshot"));
		JMenuItem takeSnapshotItem = new JMenuItem(Messages.lookup("menu.snapshot.take"));
		takeSnapshotItem.setActionCommand("snapshotTake");
		takeSnapshotItem.addActionListener(this);
		takeSnapshotItem.setIcon(Icons.takeSnapshotIcon);

		JMenuItem clearSnapshotsItem = new JMenuItem(Messages.lookup("menu.snapshot.clear"));
		clearSnapshotsItem.setActionCommand("snapshotClearAll");
		clearSnapshotsItem.addActionListener(this);
		clearSnapshotsItem.setIcon(Icons.clearAllIcon);

		snapshotMenu.add(takeSnapshotItem);
		snapshotMenu.add(clearSnapshotsItem);
		snapshotMenu.addSeparator();

		// Simulations Menu
		toolsMenu = new JMenu(Messages.lookup("menu.simulations"));
		// The Simulations menu is filled from the directory that FileUtilities.getSaveDir(null)
		// returns.
		File orig = new File(FileUtilities.getSaveDir(null));
		populateSimulationsMenu(toolsMenu, orig);

		// Window Menu
		optionsMenu = new JMenu(Messages.lookup("menu.window"));

		JMenuItem preferencesItem = new JMenuItem(Messages.lookup("menu.window.preferences"));
		preferencesItem.setIcon(Icons.settingsGearIcon);
		preferencesItem.setActionCommand("preferences");
		preferencesItem.addActionListener(this);
		preferencesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		optionsMenu.add(preferencesItem);

		JMenuItem editWorldItem = new JMenuItem(Messages.lookup("menu.window.editworld"));
		editWorldItem.setIcon(Icons.editWorldIcon);
		editWorldItem.setActionCommand("editworld_pop");
		editWorldItem.addActionListener(this);
		editWorldItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		optionsMenu.add(editWorldItem);
		optionsMenu.addSeparator();
		// toolbar.names must give at least five comma-separated names, or the loop below throws
		// ArrayIndexOutOfBoundsException.
		String[] toolbarNames = Messages.lookup("toolbar.names").split(",");
		JMenu toolbarMenu = new JMenu(Messages.lookup("menu.window.toolbar"));
		toolbarItems = new JMenuItem[5];
		for (int i = 0; i < 5; i++) {
			toolbarItems[i] = new JMenuItem(toolbarNames[i]);
			toolbarItems[i].setActionCommand("toolbar" + i);
			toolbarItems[i].addActionListener(this);
			// Each item starts selected and carries a check icon to mark it as shown.
			toolbarItems[i].setSelected(true);
			toolbarItems[i].setIcon(Icons.checkIcon);
			// A separator goes in front of the fifth entry only, which splits it from the four
			// toolbar entries.
			if (i == 4) {
				toolbarMenu.addSeparator();
			}
			toolbarMenu.add(toolbarItems[i]);
		}

		aboutMenuItem = new JMenuItem(Messages.lookup("menu.window.scripteditor"));
		aboutMenuItem.setIcon(Icons.scriptEditorIcon);
		aboutMenuItem.setActionCommand("scripteditor");
		aboutMenuItem.addActionListener(this);
		optionsMenu.add(aboutMenuItem);

		JMenuItem consoleItem = new JMenuItem(Messages.lookup("menu.window.console"));
		consoleItem.setIcon(Icons.consoleIcon);
		consoleItem.setActionCommand("console");
		consoleItem.addActionListener(this);
		optionsMenu.add(consoleItem);

		JMenuItem objectTableItem = new JMenuItem(Messages.lookup("menu.window.objecttable"));
		objectTableItem.setIcon(Icons.treeAltIcon);
		objectTableItem.setActionCommand("treeview");
		objectTableItem.addActionListener(this);
		objectTableItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		optionsMenu.addSeparator();

		JMenuItem resetItem = new JMenuItem(Messages.lookup("menu.window.reset"));
		resetItem.setIcon(Icons.updateIcon);
		resetItem.setActionCommand("reset-simphy");
		resetItem.addActionListener(this);
		lafMenu = new JMenu(Messages.lookup("menu.window.laf"));
		populateLafMenu(lafMenu);
		lafMenu.setIcon(Icons.themeIcon);
		optionsMenu.add(lafMenu);

		// Help Menu
		helpMenu = new JMenu(Messages.lookup("menu.help"));
		// help contents
		helpContentsItem = new JMenuItem(Messages.lookup("menu.help.content"));
		helpContentsItem.setIcon(Icons.helpIcon);
		helpContentsItem.setActionCommand("helpContents");
		helpContentsItem.addActionListener(this);
		// check update
		checkUpdatesItem = new JMenuItem(Messages.lookup("menu.help.checkUpdates"));
		checkUpdatesItem.setIcon(Icons.updateIcon);
		checkUpdatesItem.setActionCommand("checkupdate");
		checkUpdatesItem.addActionListener(this);
		// about
		aboutItem = new JMenuItem(Messages.lookup("menu.help.about"));
		aboutItem.setIcon(Icons.aboutAltIcon);
		aboutItem.setActionCommand("about");
		aboutItem.addActionListener(this);
		// register
		registerItem = new JMenuItem(Messages.lookup("menu.help.register"));
		registerItem.setActionCommand("register");
		registerItem.addActionListener(this);

		JMenu languageMenu = new JMenu(Messages.lookup("menu.help.language"));
		exampleMenuItems = new JMenuItem[2];
		exampleMenuItems[0] = new JMenuItem("English");
		exampleMenuItems[0].setActionCommand("lang_en");
		exampleMenuItems[1] = new JMenuItem("Hindi");
		exampleMenuItems[1].setActionCommand("lang_hi");
		for (int i = 0; i < exampleMenuItems.length; i++) {
			exampleMenuItems[i].addActionListener(this);
			languageMenu.add(exampleMenuItems[i]);
			// Language items whose action command contains AppSettings.emptyText get the check
			// icon.
			if (exampleMenuItems[i].getActionCommand().contains(AppSettings.emptyText)) {
				exampleMenuItems[i].setIcon(Icons.checkIcon);
			}
		}

		helpMenu.add(helpContentsItem);
		helpMenu.add(checkUpdatesItem);
		helpMenu.add(aboutItem);
		helpMenu.addSeparator();
		helpMenu.add(registerItem);
		/* add all the menu to the menubar */
		menuBar.add(fileMenu);
		menuBar.add(snapshotMenu);
		menuBar.add(toolsMenu);
		menuBar.add(optionsMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		/*
		 * secondary tool bar
		 */
		secondaryToolBar = new JToolBar("toolbar", JToolBar.HORIZONTAL);
		// Toolbar icons are derived at 24 by 24 pixels.
		addBodyButton = new IconToolBarButton(Icons.fileIcon.derive(24, 24));

		addBodyButton.addActionListener(this);
		addBodyButton.setActionCommand("new");
		addBodyButton.setToolTipText(Messages.lookup("toolbar.simulation.new"));

		fitButton2 = new IconToolBarButton(Icons.folderOpenIcon.derive(24, 24));
		fitButton2.addActionListener(this);
		fitButton2.setActionCommand("open");
		fitButton2.setToolTipText(Messages.lookup("toolbar.simulation.open"));

		addJointButton = new IconToolBarButton(Icons.saveIcon.derive(24, 24));
		addJointButton.addActionListener(this);
		addJointButton.setActionCommand("save");
		addJointButton.setToolTipText(Messages.lookup("toolbar.simulation.save"));

		undoButton = new IconToolBarButton(Icons.undoIcon.derive(24, 24));
		undoButton.addActionListener(this);
		undoButton.setActionCommand("undo");
		undoButton.setToolTipText(Messages.lookup("toolbar.simulation.undo"));
		undoButton.setEnabled(false);
		redoButton = new IconToolBarButton(Icons.redoIcon.derive(24, 24));
		redoButton.addActionListener(this);
		redoButton.setActionCommand("redo");
		redoButton.setToolTipText(Messages.lookup("toolbar.simulation.redo"));
		redoButton.setEnabled(false);

		clearButton = new IconToolBarButton(Icons.settingsGearIcon.derive(24, 24));
		clearButton.addActionListener(this);
		clearButton.setActionCommand("preferences");
		clearButton.setToolTipText(Messages.lookup("toolbar.simulation.preferences"));
		clearButton.setEnabled(true);

		penToggle = new IconToolBarToggleButton(Icons.penIcon.derive(24, 24));
		penToggle.addActionListener(this);
		penToggle.setActionCommand("tool-40");
		penToggle.setToolTipText(Messages.lookup("toolbar.simulation.pen"));
		penToggle.setEnabled(true);

		propertyTable2 = new CheckBoxPopupButton(this, null,
				new String[] { "Visualize Toolbar", "Body Toolbar", "Joints Toolbar", "Miscellaneous Tools" },
				new boolean[] { true, true, true, true });
		propertyTable2.setButtonType(FlatButton.ButtonType.toolBarButton);
		propertyTable2.setListener(new CheckBoxPopupButton.SelectionListener() {

			@Override
			public void itemToggled(int index, boolean state) {
				// The index, 0 to 3, is used for both the GuiManager toolbar and toolbarItems. The
				// popup labels therefore have to stay in the same order as the first four toolbar
				// menu entries.
				GuiManager.setToolBarShown(index, state);

				toolbarItems[index].setSelected(state);
			}

			@Override
			public void popupShown() {
				// Reread from GuiManager each time the popup opens, so that changes made through
				// the Window menu show up in the checkboxes.
				boolean[] state = new boolean[4];
				for (int i = 0; i < 4; i++) {
					state[i] = GuiManager.isToolBarShown(i);
				}
				propertyTable2.setCheckedStates(state);
			}

			@Override
			public void popupHidden() {
			}
		});
		propertyTable2.setIcon(Icons.bodyToolbarIcon);
		propertyTable2.setToolTipText(Messages.lookup("toolbar.simulation.toolbars"));

		// Four buttons, one per toolbar. Their tooltip keys run from toolbar.simulation.toolbars0
		// to toolbar.simulation.toolbars3.
		modeButtons = new JToggleButton[4];
		modeButtons[0] = new JToggleButton(Icons.visualizeToolbarIcon);
		modeButtons[1] = new JToggleButton(Icons.bodyToolbarIcon);
		modeButtons[2] = new JToggleButton(Icons.jointsToolbarIcon);
		modeButtons[3] = new JToggleButton(Icons.miscToolbarIcon);
		for (int i = 0; i < modeButtons.length; i++) {
			modeButtons[i].setToolTipText(Messages.lookup("toolbar.simulation.toolbars" + i));
			modeButtons[i].setActionCommand("toolbar-" + i);
			modeButtons[i].addActionListener(this);
		}

		calculatorToggle = new JToggleButton(Icons.calculatorIcon);
		calculatorToggle.setToolTipText(Messages.lookup("toolbar.simulation.calculator"));
		calculatorToggle.setActionCommand("calculator");
		calculatorToggle.addActionListener(this);

		tableToggle = new JToggleButton(Icons.tableIcon);
		tableToggle.setToolTipText(Messages.lookup("toolbar.simulation.table"));
		tableToggle.setActionCommand("table");
		tableToggle.addActionListener(this);

		toggleButton = new JToggleButton(Icons.infoIcon);
		toggleButton.setToolTipText(Messages.lookup("toolbar.simulation.infomode"));
		toggleButton.setActionCommand("tool-info");
		toggleButton.addActionListener(this);

		editBodyToggle = new JToggleButton(Icons.editBodyIcon.derive(24, 24));
		editBodyToggle.setToolTipText(Messages.lookup("toolbar.info.tglEditBody35"));
		editBodyToggle.setActionCommand("tool-35");
		editBodyToggle.addActionListener(this);

		scriptEditorButton = new IconToolBarButton(Icons.scriptEditorIcon.derive(24, 24));
		scriptEditorButton.setToolTipText(Messages.lookup("toolbar.simulation.scripteditor"));
		scriptEditorButton.setActionCommand("scripteditor");
		scriptEditorButton.addActionListener(this);

		lockToggle = new IconToolBarToggleButton(Icons.unlockedIcon);
		lockToggle.setSelectedIcon(Icons.lockedIcon);
		lockToggle.setToolTipText(Messages.lookup("toolbar.preferences.lock"));
		lockToggle.setActionCommand("lock");
		lockToggle.addActionListener(this);
		// Starts selected when AppSettings.isHeadless() returns true. The selected icon shows the
		// locked state.
		lockToggle.setSelected(AppSettings.isHeadless());

		pinToggle = new IconToolBarToggleButton(Icons.treeAltIcon);

		pinToggle.setToolTipText(Messages.lookup("toolbar.preferences.table"));
		pinToggle.setActionCommand("treeview");
		pinToggle.addActionListener(this);

		moveUpButton = new IconToolBarButton(Icons.zoomInIcon);

		moveUpButton.addActionListener(this);
		moveUpButton.setActionCommand("zoom-in");
		moveUpButton.setToolTipText(Messages.lookup("toolbar.simulation.zoomIn"));

		moveDownButton = new IconToolBarButton(Icons.zoomOutIcon);
		moveDownButton.addActionListener(this);
		moveDownButton.setActionCommand("zoom-out");
		moveDownButton.setToolTipText(Messages.lookup("toolbar.simulation.zoomOut"));

		originToggle = new IconToolBarToggleButton(Icons.originIcon.derive(24, 24));
		originToggle.setToolTipText(Messages.lookup("toolbar.simulation.toOrigin"));
		originToggle.setActionCommand("to-origin");
		originToggle.addActionListener(this);

		deleteToggle = new IconToolBarToggleButton(Icons.deleteIcon);
		deleteToggle.setToolTipText(Messages.lookup("toolbar.simulation.delete"));
		deleteToggle.setActionCommand("tool-0");
		deleteToggle.addActionListener(this);

		/* cursor position label */
		controlGroup = new CursorPositionLabel();
		controlGroup.setHorizontalAlignment(SwingConstants.RIGHT);
		// The trailing spaces pad the initial text so the label starts wide enough for longer
		// coordinates.
		controlGroup.setText("  " + Messages.lookup("statusbar.cursor") + " : (0.00, 0.00)           ");
		controlGroup.setHorizontalAlignment(SwingConstants.LEFT);
		controlGroup.setMinimumSize(controlGroup.getSize());
		controlGroup.setToolTipText(Messages.lookup("toolbar.simulation.mouseLocation"));

		/* timer label */
		controlDialog = new ElapsedTimeLabel();
		controlDialog.setHorizontalAlignment(SwingConstants.RIGHT);
		controlDialog.setForeground(java.awt.Color.GRAY);
		controlDialog.setText("0.00 sec");

		controlDialog.setToolTipText(Messages.lookup("toolbar.simulation.timer"));

		customAxisToggle = new IconToolBarToggleButton(Icons.customAxisIcon);
		customAxisToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglEditBody36"));
		customAxisToggle.setActionCommand("custom-axis");
		customAxisToggle.addActionListener(this);
		customAxisToggle.setSelected(AppSettings.hasSelection());

		customGravityToggle = new IconToolBarToggleButton(Icons.customGravityIcon);

		customGravityToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglEditBody37"));
		customGravityToggle.setActionCommand("custom-gravity");
		customGravityToggle.addActionListener(this);
		customGravityToggle.setSelected(true);

		scaleToggle = new IconToolBarToggleButton(Icons.scaleIcon);

		scaleToggle.setToolTipText(Messages.lookup("toolbar.preferences.scale"));
		scaleToggle.setActionCommand("scale");
		scaleToggle.addActionListener(this);
		scaleToggle.setSelected(AppSettings.isShowLegend());

		highlightToggle = new JToggleButton(Icons.mouseToolIcon);
		highlightToggle.setActionCommand("tool-31");
		highlightToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglMouseAI"));
		highlightToggle.addActionListener(this);
		highlightToggle.setSelected(false);

		moveToggle = new JToggleButton(Icons.moveIcon);

		moveToggle.setActionCommand("tool-move");
		moveToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglMoveBody"));
		moveToggle.addActionListener(this);
		moveToggle.setSelected(true);
		// -1 means no numbered tool is active. Together with the selected move toggle, this is the
		// starting tool state.
		activeTool = -1;

		gridToggle = new IconToolBarToggleButton(Icons.gridIcon);

		gridToggle.setToolTipText(Messages.lookup("toolbar.preferences.grid"));
		gridToggle.setActionCommand("grids");
		gridToggle.addActionListener(this);
		gridToggle.setSelected(AppSettings.isShowGraph());

		snapGridToggle = new JToggleButton(Icons.snapGridIcon);
		snapGridToggle.setActionCommand("snap-grids");
		snapGridToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglSnapGrid"));
		snapGridToggle.addActionListener(this);
		snapGridToggle.setSelected(AppSettings.isShowHud());

		gridSizeSpinner = new FlatSpinner();
		gridSizeSpinner.setToolTipText(Messages.lookup("toolbar.preferences.gridSize"));
		// Spinner range: starts at 0.2, minimum 0.01, maximum 5, step 0.01.
		gridSizeSpinner.setModel(new SpinnerNumberModel(0.2, 0.01, 5, 0.01));
		// The size spinner and the snap toggle are visible only while the grid is shown.
		gridSizeSpinner.setVisible(AppSettings.isShowGraph());
		snapGridToggle.setVisible(AppSettings.isShowGraph());

		gridSizeSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// SpinnerNumberModel values are Numbers. AppSettings is only written once a
				// simulation exists.
				Number newSpacing = (Number) ((JSpinner) e.getSource()).getValue();
				if (simulation != null) {
					AppSettings.setGridSpacing(newSpacing.floatValue());
				}
				gridSpacing = AppSettings.getSleepThreshold();
			}
		});
		// secondary tool bar
		secondaryToolBar.add(addBodyButton);
		secondaryToolBar.add(fitButton2);
		secondaryToolBar.add(addJointButton);
		secondaryToolBar.addSeparator();
		for (int i = 0; i < modeButtons.length; i++) {
			secondaryToolBar.add(modeButtons[i]);
		}
		secondaryToolBar.addSeparator();
		secondaryToolBar.add(scriptEditorButton);
		secondaryToolBar.add(calculatorToggle);
		secondaryToolBar.add(tableToggle);
		secondaryToolBar.add(clearButton);

		secondaryToolBar.addSeparator();

		secondaryToolBar.add(scaleToggle);

		secondaryToolBar.add(customAxisToggle);
		secondaryToolBar.add(gridToggle);
		secondaryToolBar.add(gridSizeSpinner);
		secondaryToolBar.add(snapGridToggle);

		secondaryToolBar.addSeparator();
		secondaryToolBar.add(editBodyToggle);
		secondaryToolBar.add(deleteToggle);
		secondaryToolBar.add(toggleButton);
		secondaryToolBar.add(penToggle);
		// Trailing glue takes up the remaining width, keeping the buttons packed to the left.
		secondaryToolBar.add(Box.createHorizontalGlue());

		/*
		 * tool bar
		 */
		currentToolBar = new FlatToolBar();
		currentToolBar.setBackground(java.awt.Color.LIGHT_GRAY);
		currentToolBar.setFloatable(false);
		currentToolBar.setBorder(BorderFactory.createEtchedBorder());

		List<Image> homeImages = new ArrayList<Image>();
		homeImages.add(ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/simphy-logo-48x48.png").getImage());
		homeImages.add(ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/simphy-logo-32x32.png").getImage());
		this.setIconImages(homeImages);

		SplashFrame.drawSplashStatus("Loading Graphics Modules", 0);
		/*
		 * set up the GL canvas; exit if the required OpenGL profile is not
		 * available
		 */
		try {
			// GLProfile.get throws if the GL2 profile is unavailable. The catch below then shows
			// an error dialog and ends the process, so no later line runs without a canvas.
			GLCapabilities glCapabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
			glCapabilities.setDoubleBuffered(true);
			// Requests a one bit stencil buffer alongside double buffering. Rendering code that
			// masks with the stencil depends on this bit being present.
			glCapabilities.setStencilBits(1);
			// The scaled canvas is used only on Windows. Every other platform gets a plain
			// GLCanvas and its own surface size.
			glCanvas = SystemUtilities.isWindows() ? new ScaledGLCanvas(glCapabilities) : new GLCanvas(glCapabilities);
		} catch (Exception exception) {
			ConfigDialog.showErrorDialog(null, "Unable to launch SimPHY", "SimPHY can not be started, since your system doesn't support required OpenGL Enviroment.",
					exception);
			System.exit(0);
		}

		SplashFrame.drawSplashStatus("Loading Sound Module", 0);
		SoundManager.initialize();

		SplashFrame.drawSplashStatus("Loading Physics Engine", 0);

		// The preferred size is 650 by 500. The canvas never shrinks below 400 by 300 when the
		// split pane is resized.
		canvasSize = new Dimension(650, 500);
		glCanvas.setPreferredSize(canvasSize);
		glCanvas.setMinimumSize(new Dimension(400, 300));
		// The animator drives every redraw, so AWT paint requests on the canvas are ignored.
		glCanvas.setIgnoreRepaint(true);

		// Registers this frame for the canvas's init, display, reshape and dispose callbacks.
		glCanvas.addGLEventListener(this);

		Dimension panelSize = new Dimension(220, 200);
		sidePanel = new ControlPanel();
		// Has infinite mass and is hidden, so it never moves and is never drawn. It is added to
		// the world before the AppSettings instance is created on that world.
		selectedBody2 = new SimphyBody();
		selectedBody2.setMassType(MassType.INFINITE);
		selectedBody2.setName("FixedAnchorBody");
		selectedBody2.setVisible(false);
		// add the body to the world
		simulation.world.addBody(selectedBody2);
		mouseSettings = new AppSettings(simulation.world);
		sidePanel.setPreferredSize(panelSize);
		sidePanel.setFrame(this);
		statusBar = new StatusBar();

		SplashFrame.drawSplashStatus("loading Configurations", 0);
		createFixturePopup();
		createBodyPopup();
		createMainPopup();
		buildJointMenu();
		buildBodyMenu();
		// Called after the undo and redo buttons exist. Both start disabled.
		refreshHistoryButtons();

		// A single KeyboardHandler receives keys. The GestureListener receives button, motion and
		// wheel events. Both are final fields created near the top of the constructor, so they are
		// non-null here.
		glCanvas.addKeyListener(inputState);
		glCanvas.addMouseListener(inputState2);
		glCanvas.addMouseMotionListener(inputState2);
		glCanvas.addMouseWheelListener(inputState2);
		SplashFrame.drawSplashStatus("initializing inputs", 0);
		setUpFileDrop();
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());

		// add center panel
		contentPanel = new JPanel();
		// Zero rows and one column: any number of components stack vertically in a single column
		// above the canvas.
		contentPanel.setLayout(new GridLayout(0, (1)));
		contentPane.add(contentPanel, BorderLayout.NORTH);

		contentPane.add(glCanvas, BorderLayout.CENTER);
		contentPane.add(statusBar, BorderLayout.SOUTH);

		Border simBorder = BorderFactory.createEtchedBorder();
		propertyTable = new org.dornenor.simphy.panels.propertytable.PropertyPanel();
		treeSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sidePanel, propertyTable);
		treeSplitPane.setOneTouchExpandable(true);
		// Gives 40 percent of any extra height to the control panel and the rest to the property
		// panel.
		treeSplitPane.setResizeWeight(0.4);
		contentPane.setBorder(simBorder);
		setDockVisible(false);

		SplashFrame.drawSplashStatus("Opening Window", 0);

		JSplitPane canvasSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeSplitPane, contentPane);
		// Divider moves are reported to this frame's propertyChange method.
		canvasSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, this);
		canvasSplitPane.setOneTouchExpandable(true);
		Container pane = this.getContentPane();
		pane.add(canvasSplitPane, BorderLayout.CENTER);

		pane.add(secondaryToolBar, BorderLayout.NORTH);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		backgroundColor = AppSettings.randomPaletteColor();
		// Owned by this frame and always on top, so it can sit over the heavyweight canvas.
		overlayWindow = new JWindow(SimphyFrame.this);
		overlayWindow.setAlwaysOnTop(true);
		// Applied only after every component above has been created.
		applyProperties(properties);
		sidePanel.setSimulation(simulation);
		ScriptManager.setSimulation(simulation);
		// Copies the visibility of the side split pane into the pin toggle after the dock has been
		// hidden and the properties applied.
		pinToggle.setSelected(treeSplitPane.isVisible());
		ShapesManager.setSimulation(simulation);
		CircuitManager.setSimulation(simulation);
		this.setLocationRelativeTo(null);

		// start the animation
		frameTimestamp = System.nanoTime();
		// Runs the canvas at frameRate, 60 by default. The last argument makes it a fixed-rate
		// schedule, so frames that run late are followed by catch-up frames instead of pushing the
		// timing back.
		animator = new FPSAnimator(glCanvas, frameRate, true);
		animationController = new SimulationOpener(animator);
		// Turning off focus traversal keys lets Tab and Shift+Tab reach the KeyboardHandler on the
		// canvas instead of moving focus to another component.
		glCanvas.setFocusTraversalKeysEnabled(false);
		// The frame is shown later on the event dispatch thread. canvasReady turns true only once
		// setVisible has run there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SimphyFrame.this.setVisible(true);
				canvasReady = true;
			}
		});

		setFocusable(true);
		this.requestFocus();
		this.addFocusListener(this);

		glCanvas.setIgnoreRepaint(true);
		this.addComponentListener(this);

		try {
			// initFrame runs only on a Java version newer than 8 and when DEBUG_MODE is true,
			// which happens only on macOS. A failure here is printed and startup goes on.
			if (SystemUtilities.javaMajorVersion() > 8 && DEBUG_MODE) {
				initFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Started last, so every component, listener and manager wired above exists before the
		// first GL callback.
		animator.start();
	}

}
