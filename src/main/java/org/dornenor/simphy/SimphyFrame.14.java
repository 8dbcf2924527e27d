package org.dornenor.simphy;

import com.formdev.flatlaf.FlatLightLaf;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleEmitter;
import org.dyn4j.particle.ParticleSystem;
import org.dornenor.simphy.Version.LicenseType;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.controls.SimulationOpener;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.logging.LoggingSetup;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.utilities.SystemUtilities;
import org.dornenor.simphy.utilities.TextUtils;

public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {

    private static TaggedLogger log = TaggedLogger.forTag(SimphyFrame.class.getName());

	public WorldSimulation simulation; // main object of animating bodies
	public WorldCamera camera; // main camera object
	public GLCanvas glCanvas; // rendered canvas


    public StatusBar statusBar; // status bar
    private Dimension canvasSize;

    /**
	 * Auto refresh the state of the world immediately whenever a property is changed
	 */
	private boolean autoRefresh = true;

	/** Current file */
	private File currentFile;
	/** Current title */
	protected String title;

	private JMenu fileMenu;

	private JMenuItem devMenuItem;

	private JMenuItem deleteMenuItem;

	private JMenu editMenu2;

	/** Recently opened files */
	private ArrayList<JMenuItem> recentFileItems = new ArrayList<JMenuItem>();

	/** Look and feel (theme) menu */
	private JMenu lafMenu;

	private JMenuItem registerItem;

    /** Side panel */
	public ControlPanel sidePanel;

	/**
     * Split Pane containing the side panel
     */
	private JSplitPane treeSplitPane;

	/** tool buttons */
	public JToggleButton[] modeButtons;

	public JToggleButton toggleButton;

	private double gridSpacing = 0.25;

	/** Invisible body of infinite mass used as a fixed anchor */
	public SimphyBody selectedBody2;

	/** Camera is following a specific body */
	public SimphyBody cameraBody = null;

	public Vector2 mousePosition = new Vector2();

	/** property table of the selected body */
	public PropertyPanel propertyTable;

	public final int TOOL_ROTATE = 4;

	public final int MODE_CURVE_WIDTH = 12;


	public final int MODE_ROTATE = 16;

	public final int MODE_FORCE = 23;
	public final int MODE_FIELD = 25;

	/** user selected body */
	public SimphyBody selectedBody;
	
	private boolean axesVisible = true;

	private Object activeWidget = null;

	public static final boolean DEBUG_MODE = SystemUtilities.isMac();

	public static boolean debugMode = false;

	public SimulationOpener animationController;

	/**
	 * An extended canvas having ability to return a hidpi surface
	 */
	public class ScaledGLCanvas extends GLCanvas {
		public ScaledGLCanvas(GLCapabilities caps) {
			super(caps);
		}

		@Override
		public int getSurfaceWidth() {
			int w = super.getSurfaceWidth();
			if (w > getWidth())
				return w;
			return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}

		@Override
		public int getSurfaceHeight() {
			int h = super.getSurfaceHeight();
			if (h > getHeight())
				return h;
			return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}
	}

    /**
     * Clear entire editor
     */
    private void resetSimulation() {
        clearRecentMenu();
        resetState();
        // reset title
        title = null;
        synchronized (WorldSimulation.LOCK) {

            GuiManager.clearAll();
            SoundManager.clearAll();
            ScriptManager.clearAll();
            FontRegistry.clearFonts();
            BrushRegistry.clearBrushes();
            FilesManager.clearAll();

            // setup world
            simulation = new WorldSimulation();
            GuiManager.setSimulation(simulation);
            ScriptManager.setSimulation(simulation);
            camera = simulation.getCamera();
            cameraBody = null;
            camera.setCameraBody(cameraBody);
            activeWidget = null;

            //dummy body that doesn't do anything
            //and enables the possibility of
            //creating joints with non-movable body.

            this.selectedBody2 = new SimphyBody();
            selectedBody2.setMassType(MassType.INFINITE);
            selectedBody2.setName("FixedAnchorBody");
            selectedBody2.setVisible(false);
            simulation.world.addBody(selectedBody2);

            gridSpacing = AppSettings.getSleepThreshold();
            AppSettings.setSleepThreshold(gridSpacing);
            sidePanel.setSimulation(simulation);
            applySimulationState(false);
            resetState();
        }

        setTitle(buildWindowTitle());
        refreshStatus();
        // property table pane reset
        this.propertyTable.setSelectedBody((SimphyBody) null);
        System.gc();
        animationController.setLoadingVisible(false);
        this.treeSplitPane.setVisible(true);
        this.statusBar.setVisible(true);

        AppSettings.fontName = "Dialog";
        AppSettings.fontSize = 15;
        AppSettings.fontStyle = Font.PLAIN;
        // component font
        AppSettings.labelFontName = "Dialog";
        AppSettings.titleFontSize = (int) (AppSettings.fontSize * 1.5);
        AppSettings.labelFontSize = 15;
        AppSettings.labelFontStyle = Font.PLAIN;
        this.currentFile = new File("");
        // removing recently opened files
        if (this.recentFileItems.size() > 0) {
            for (int i = 0; i <= this.recentFileItems.size(); i++) {
                this.fileMenu.remove(9);
            }
            this.recentFileItems.clear();
        }
        this.glCanvas.setPreferredSize(canvasSize);
        this.pack();
        this.revalidate();
        this.setExtendedState(0);
        this.setLocationRelativeTo(null);

    }

	/**
	 * Setup properties
	 * 
	 * @param p
	 */
	private void applyProperties(Properties p) {
		// load license information
		String lic1 = p.getProperty("lic-info1", null);
		Version.userName = null;
		Version.license = LicenseType.FREE;
		Version.verbose = Boolean.parseBoolean(p.getProperty("remind-expiry", "false"));
		Date today = new Date();
		Date prevDate = today;
		int prevCounter = 1;
		// load previous launch information
		
		
		if (lic1 != null && !lic1.isEmpty())
			try {
				Version.userName = SystemUtilities.decrypt(lic1);
				String lic2 = p.getProperty("lic-info2", null);
				if (lic2 != null && !lic2.isEmpty()) {
					String txt = SystemUtilities.decrypt(lic2);
					final String[] dat = txt.split(";");
					if (dat.length >= 3 && dat[1].equals(SystemUtilities.machineSerialNumber())) {
						Version.license = LicenseType.valueOf(dat[0]);
						Version.startTime = TextUtils.parseDate(dat[2]);
						if (dat.length >= 4)
							Version.licenseKey = dat[3];
					} else if (debugMode) 
						System.out.println("License key sees to be tempered!");
				}
				String prev = p.getProperty("prev_d", null);
				if (prev != null) {
					String prevInfo = SystemUtilities.decrypt(prev);
					String[] dat = prevInfo.split(";");
					prevDate = TextUtils.parseDate(dat[0]);
					prevCounter = Integer.parseInt(dat[1]);
				}
			}catch (Exception e) {
				if (debugMode) 
					System.out.println("License key not found !");
			}
		if (Version.license != LicenseType.DEVELOPER) {
			this.devMenuItem.setVisible(false);
			this.deleteMenuItem.setVisible(false);
			this.editMenu2.setVisible(false);
		}

        if (Version.license==LicenseType.FREE) {
            this.registerItem.setText(Messages.lookup("menu.help.register"));
            this.registerItem.setActionCommand("register");
        } else {
            this.registerItem.setText(Messages.lookup("menu.help.unregister"));
            this.registerItem.setActionCommand("un-register");
            if (prevDate.after(today)) {
                prevCounter++;
                Version.launchDate = today;
            } else {
                long diff = today.getTime()-prevDate.getTime();
                long d = diff / (24L*3600*1000);
                if (d > 0) {
                    prevCounter += d;
                    Version.launchDate = today;
                }
            }
            Version.launchCount = prevCounter;
            debugMode = Version.license==LicenseType.DEVELOPER;
        }

		// get frame bounds.
		int width = Integer.parseInt(p.getProperty("width", "850"));
		int height = Integer.parseInt(p.getProperty("height", "500"));

		int state = Integer.parseInt(p.getProperty("state", "0"));


		String treeview = p.getProperty("treeview", Boolean.TRUE.toString());
		treeSplitPane.setVisible(true);
		String statusbar = p.getProperty("statusbar", Boolean.TRUE.toString());
		statusBar.setVisible(Boolean.parseBoolean(statusbar));

		boolean showGrid = Boolean.parseBoolean(p.getProperty("grid", "false"));
		AppSettings.setShowHud(showGrid);
		String snapGrid = p.getProperty("snap-grid", "" + showGrid + "");

		AppSettings.setShowGraph(AppSettings.isShowHud());
		snapGrid = p.getProperty("scale", "true");
		AppSettings.setShowLegend(Boolean.parseBoolean(snapGrid));
	
		// restore font from config
		AppSettings.fontName = p.getProperty("fontname", (DEBUG_MODE ? "ArialUnicodeMS" : "Dialog"));
		int fntSize = Math.max(6,Integer.parseInt(p.getProperty("fontsize", "15")));
		axesVisible = AppSettings.fontSize !=  fntSize;
		AppSettings.fontSize = fntSize;
		AppSettings.titleFontSize = (int) (fntSize * 1.5);
		AppSettings.fontStyle = Integer.parseInt(p.getProperty("fontstyle", "0"));

		// component font
		AppSettings.labelFontName = p.getProperty("fontname_gui", "Dialog");
		AppSettings.labelFontSize = Math.max(6,Integer.parseInt(p.getProperty("fontsize_gui", "15")));
		AppSettings.labelFontStyle = Integer.parseInt(p.getProperty("fontstyle_gui", "0"));
		
		if (axesVisible) 
			IconFont.updateFontSize();
		
		
		AppSettings.showWelcome = Boolean.parseBoolean(p.getProperty("naturalMouseScroll", "true"));
		AppSettings.paused = Boolean.parseBoolean(p.getProperty("runInBackground", "true"));
		AppSettings.debugMode = Boolean.parseBoolean(p.getProperty("dragRightButton", "true"));
		AppSettings.smoothing = Boolean.parseBoolean(p.getProperty("cameraDamping", "true"));
		AppSettings.zoomFactor = Double.parseDouble(p.getProperty("cameraDampingFactor", "0.9"));
		AppSettings.decayRate = Double.parseDouble(p.getProperty("cameraZoomFactor", "0.96"));
		AppSettings.setShowJoints(Boolean.parseBoolean(p.getProperty("verticalSync", "false")));
		AppSettings.inverseDecayRate = 1.0/AppSettings.decayRate;
		// restore last opened directory
		String lastPath = p.getProperty("last_opened_directory", "");
		if (!lastPath.isEmpty())
			currentFile = new File(lastPath);

		// restore recently opened files

		String recent = p.getProperty("recentFile0", "");
		int i = 0;
		while (!recent.isEmpty()) {
			addRecentFile(recent);
			i++;
			recent = p.getProperty("recentFile" + i, "");
		}

		// restore title
		this.setTitle(buildWindowTitle());

		// restore theme
		String darkTheme = p.getProperty("darktheme", "true");
		if (Boolean.parseBoolean(darkTheme)) {
			applyColorTheme(true);
		} else
			try {
				UIManager.setLookAndFeel(new FlatLightLaf());

				for (Window window : Window.getWindows()) {
					SwingUtilities.updateComponentTreeUI(window);
				}
				this.pack();
				UIDefaults defaults = UIManager.getDefaults();
				defaults.put("activeCaption", new ColorUIResource(Color.gray));
				defaults.put("activeCaptionText", new ColorUIResource(Color.white));
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);

				propertyTable.updateUI();
				// refresh table to add the lines
				propertyTable.getTable().updateUI();
				// create popups again
				propertyTable.getTable().setShowGrid(true);
				createBodyPopup();
				createMainPopup();
				buildJointMenu();
				buildBodyMenu();
				applyColorTheme(false);
			} catch (UnsupportedLookAndFeelException ex) {
				ex.printStackTrace();
			}
		// restore toolbar layout
		refreshToolbar();
		// restore window state
		setExtendedState(state);
		width = Math.max(width, 300);
		height = Math.max(height, 240);
		if (width > 0 && height > 0) {
			System.out.println("W="+width+" h="+height);
			setSize(width, height);
			revalidate();
		}
		int toolbar = Integer.parseInt(p.getProperty("toolbar", "0"));
		if (toolbar >= 0)
			this.showToolbar(toolbar);
		try {
			ToolTipManager.sharedInstance().setDismissDelay(8000);
			LoggingSetup.configureFileLogging();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Save current configuration on disk
	 */
	public void saveConfig() {
		// write back the properties

		if (Version.license==LicenseType.FREE) {
			this.registerItem.setText(Messages.lookup("menu.help.register"));
			this.registerItem.setActionCommand("register");
		} else {
			this.registerItem.setText(Messages.lookup("menu.help.unregister"));
			this.registerItem.setActionCommand("un-register");
		}
		File configFile = new File("config.properties");
		FileWriter fw = null;
		try {
			Properties p = new Properties();
			p.setProperty("language", AppSettings.emptyText);
			p.setProperty("state", Integer.toString(this.getExtendedState()));
			p.setProperty("width", Integer.toString(this.getWidth()));
			p.setProperty("height", Integer.toString(this.getHeight()));
			if (Version.license!=LicenseType.FREE) {
				String username = Version.userName;
				if (username!=null) {
					try {
						p.setProperty("lic-info1", SystemUtilities.encrypt(username));
						p.setProperty("lic-info2", SystemUtilities.encrypt(""+Version.license.name()+";"+SystemUtilities.machineSerialNumber()+";"+TextUtils.formatDate(Version.startTime)+";"+Version.licenseKey));
						p.setProperty("prev_d", SystemUtilities.encrypt(TextUtils.formatDate(Version.launchDate)+";"+Version.launchCount));
					} catch (Exception e) {
						LoggingSetup.logError(e);
					}
				}
			}
			debugMode = Version.license==LicenseType.DEVELOPER;
			
			if (Version.verbose)
				p.setProperty("remind-expiry", "true");
			for (Component c : this.lafMenu.getPopupMenu().getComponents()) {
				JMenuItem item = (JMenuItem) c;
				if (item.getIcon() != null) {
					p.setProperty("laf", item.getActionCommand().replace("laf+", ""));
					break;
				}

			}
			p.setProperty("darktheme", AppSettings.darkTheme+""); // save
																	// dark
																	// theme
																	// state
			for (int i = 0; i < this.modeButtons.length; i++) {
				if (this.modeButtons[i].isSelected())
					p.setProperty("toolbar", i + "");
			}

			p.setProperty("treeview", treeSplitPane.isVisible() + "");
			p.setProperty("statusbar", statusBar.isVisible() + "");
			if (this.currentFile != null)
				p.setProperty("last_opened_directory", this.currentFile.getAbsolutePath());
			p.setProperty("grid", AppSettings.isShowHud() + "");
			p.setProperty("snap-grid", AppSettings.isShowGraph() + "");
			p.setProperty("scale", AppSettings.isShowLegend() + "");
			p.setProperty("fontname", AppSettings.fontName + "");
			p.setProperty("fontstyle", AppSettings.fontStyle + "");
			p.setProperty("fontsize", AppSettings.fontSize + "");
			p.setProperty("fontname_gui", AppSettings.labelFontName + "");
			p.setProperty("fontstyle_gui", AppSettings.labelFontStyle + "");
			p.setProperty("fontsize_gui", AppSettings.labelFontSize + "");
			for (int i = 0; i < this.recentFileItems.size(); i++) {
				String menuName = this.recentFileItems.get(i).getActionCommand();
				menuName = menuName.substring(5);
				p.setProperty("recentFile" + i, menuName);
			}
			p.setProperty("naturalMouseScroll", AppSettings.showWelcome + "");
			p.setProperty("runInBackground", AppSettings.paused + "");
			p.setProperty("dragRightButton", AppSettings.debugMode + "");
			p.setProperty("cameraDamping", AppSettings.smoothing + "");
			p.setProperty("cameraDampingFactor", AppSettings.zoomFactor + "");
			p.setProperty("cameraZoomFactor", AppSettings.decayRate + "");
			p.setProperty("verticalSync", AppSettings.isShowJoints() + "");

			fw = new FileWriter(configFile);
			p.store(fw, "SimPHY Configuration [autogenerated, editing it may crash the app !]");
			fw.close();
		} catch (FileNotFoundException exp) {
			log.error("Could not find config.properties, so skipping save");
		} catch (IOException exp) {
			LoggingSetup.logError(exp);
		}
		this.setTitle(buildWindowTitle());

	}

	/**
	 * Create the default set of properties for our config file
	 * 
	 * @return
	 */
	static Properties createDefaultProperties() {
		Properties p = new Properties();
		p.setProperty("language", "");
		p.setProperty("state", "0");
		p.setProperty("width", "1000");
		p.setProperty("height", "600");
		// set default look and feel - use system laf by default
		p.setProperty("laf", UIManager.getSystemLookAndFeelClassName());
		for (int i = 0; i < 5; i++) {
			p.setProperty("toolbar" + i, "true");
			p.setProperty("toolbarpos" + i, BorderLayout.NORTH);
		}
		p.setProperty("treeview", "true");
		p.setProperty("statusbar", "true");
		p.setProperty("grid", "false");
		p.setProperty("scale", "true");
		Font f = new JLabel().getFont();
		p.setProperty("fontname", f.getName());
		p.setProperty("fontstyle", "0");
		p.setProperty("fontsize", f.getSize() + "");
		return p;
	}

	/**
	 * Adds a particle system with specified liquid properties
	 *
	 */

	public void addParticles(String liquid, SimphyBody userBody) {
		SimphyBody body = this.selectedBody;
		if (userBody != null)
			body = userBody;
		if (body == null)
			return;
		int flags = 0;
		ParticleSystem psys = simulation.world.getParticleSystemList();
		if (psys == null) {
			psys = simulation.world.createParticleSystem(null);
		}
		ParticleEmitter emitter = null;
		int type = 0;
		if ("liquify_emitter".equals(liquid)) {
			emitter = psys.createParticleEmitter(body);
		} else if ("liquify_water".equals(liquid)) {
			flags = 256;
			type = 0;
		} else if ("liquify_powder".equals(liquid)) {
			flags = 2112;
			type = 0;
		} else if ("liquify_temperature".equals(liquid)) {
			flags = 256;
			type = 0;
		} else if ("liquify_elastic".equals(liquid)) {
			flags = 8208;
			type = 1;
		} else if ("liquify_solid".equals(liquid)) {
			flags = 8192;
			type = 3;
		} else if ("liquify_wall".equals(liquid)) {
			psys.setParticleRadius(0.05f);
			flags = 1028;
			type = 3;

		} else
			return; // unknown effect specified
		if (emitter == null) {
			emitter = psys.createParticleGroup(body, flags, type);
			body.setSensor(true);
			body.setVisible(false);
			body.setMassType(MassType.INFINITE);
			body.setTouchable(false);
			disableJoints(body.getJoints());
			sidePanel.refreshBody(body);
			emitter.setEnabled(true);
			if (autoRefresh)
				emitter.step(0.0); // update the new particles right away
		} else
			body.setFilter(new CategoryFilter(2L, -3L));

		emitter.setEnabled(true);
		sidePanel.addEmitter(emitter);
	}

}
