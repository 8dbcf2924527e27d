package org.dornenor.simphy;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import org.dyn4j.geometry.MassType;
import org.dyn4j.particle.ParticleEmitterDef;
import org.dyn4j.particle.ParticleSystem;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.SimulationOpener;
import org.dornenor.simphy.controls.CursorPositionLabel;
import org.dornenor.simphy.controls.ToastWindow;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.dialogs.SaveSimulationDialog;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.lab.LabTable;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FileResource;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.FrameRateCounter;
import org.dornenor.simphy.utilities.TextUtils;
import org.xml.sax.SAXException;

public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {
	public static SimphyFrame instance;

	static final boolean debugMode3 = false;

	private static TaggedLogger log = TaggedLogger.forTag(SimphyFrame.class.getName());

	public WorldSimulation simulation;

	public WorldCamera camera;

	public GLCanvas glCanvas;

	public org.dornenor.simphy.controls.StatusBar statusBar;

	public WorldCanvas worldCanvas = new WorldCanvas();

	FPSAnimator animator;

	long frameTimestamp;

	private boolean autoRefresh = true;

	private FrameRateCounter fpsCounter;

	private File currentFile;

	protected String title;

	private Map<String, String> properties = new HashMap<String, String>();

	private JMenu snapshotMenu;

	public ControlPanel sidePanel;

	private JSplitPane treeSplitPane;

	public JToggleButton[] modeButtons;

	public JToggleButton toggleButton;

	private JToggleButton customAxisToggle;

	private JToggleButton customGravityToggle;

	private JToggleButton lockToggle;

	private JToggleButton hideToggle;

	private CursorPositionLabel controlGroup;

	private double gridSpacing = 0.25;

	public SimphyBody selectedBody2;

	public SimphyBody cameraBody = null;

	public PropertyPanel propertyTable;

	private JSpinner gridSizeSpinner;

	public final int TOOL_SCALE = 5;

	public final int MODE_ROTATE = 10;

	public final int MODE_CAG = 11;

	public final int TOOL_SELECT = 16;

	public final int ACTION_ATTACH = 26;

	public int activeTool = -1;

	private Icon icon = null;

	private boolean autoRefresh2 = true;

	private boolean axesVisible = true;

	private boolean antialiasing = false;

	private Object activeWidget = null;

	public BufferedImage screenshot = null;

	private boolean autoSave = true;

	private boolean addingShape = false;

	public static boolean debugMode = false;

	public static ArrayList<String> loadedNames = new ArrayList<>();

	public SimulationOpener animationController;

	public class ScaledGLCanvas extends GLCanvas {
		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}

		@Override
		public int getSurfaceWidth() {
			int surfaceWidth = super.getSurfaceWidth();
			if (surfaceWidth > getWidth()) {
				return surfaceWidth;
			}
			return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}

		@Override
		public int getSurfaceHeight() {
			int surfaceHeight = super.getSurfaceHeight();
			if (surfaceHeight > getHeight()) {
				return surfaceHeight;
			}
			return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}
	}

	public boolean openNext() {
		int indexOf = loadedNames.indexOf(simulation.sourceName);
		if (indexOf < 0) {
			return false;
		}
		indexOf += 1;
		if (indexOf < loadedNames.size()) {
			File file = new File(loadedNames.get(indexOf));
			if (!file.exists()) {
				loadedNames.remove(indexOf);
				return openNext();
			}
			try {
				openSimulationFile(file, true);
				indexOf += 1;
				if (indexOf < loadedNames.size()) {
					return true;
				}
				return false;
			} catch (Exception ex) {
				statusBar.showMessage(ex.getMessage(), true);
				return false;
			}
		}
		return false;
	}

	public boolean openPrevious() {
		int indexOf = loadedNames.indexOf(simulation.sourceName);
		if (indexOf < 0) {
			return false;
		}
		indexOf -= 1;
		if (indexOf >= 0) {
			File file = new File(loadedNames.get(indexOf));
			if (!file.exists()) {
				loadedNames.remove(indexOf);
				return openPrevious();
			}
			try {
				openSimulationFile(file, true);
				if (indexOf > 0) {
					return true;
				}
				return false;
			} catch (Exception ex) {
				statusBar.showMessage(ex.getMessage(), true);
				return false;
			}
		}
		return false;
	}

	public void applySimulation(WorldSimulation worldSimulation, boolean alsoClearResources) {
		simulation = worldSimulation;
		camera = simulation.getCamera();
		camera.endAction();
		cameraBody = simulation.getCamera().getCameraBody();
		camera.setCameraBody(cameraBody);
		camera.setCameraBody(cameraBody);
		propertyTable.setSelectedBody((SimphyBody) null);
		gridSpacing = AppSettings.getSleepThreshold();

		gridSizeSpinner.setValue(gridSpacing);
		selectedBody2 = sidePanel.findAnchorBody(simulation);

		if (selectedBody2 == null) {
			selectedBody2 = new SimphyBody();
			selectedBody2.setMassType(MassType.INFINITE);
			selectedBody2.setName("FixedAnchorBody");
			selectedBody2.setVisible(false);
			simulation.getWorld().addBody(selectedBody2);
		}

		customAxisToggle.setSelected(AppSettings.isShowAngles());
		lockToggle.setSelected(AppSettings.isShowLegend());
		addingShape = false;
		activeWidget = null;
		hideToggle.setSelected(AppSettings.isHeadless());
		hideToggle.setVisible(Version.license.ordinal() > 2);

		if (alsoClearResources) {
			this.pruneAutomaticEntries();
			this.refreshViews();
		}
		setTitle(buildWindowTitle());
		animationController.setProgress(50.0, "Loading Settings ..");
		refreshToolbar();
		simulation.getWorld().sortBodiesList(WorldSimulation.zOrderComparator);
		this.refreshBodyPanels();
		this.refreshJointPanels();
		animationController.setProgress(55.0, "Adding Resources..");

		if (alsoClearResources) {
			org.dornenor.simphy.renderer.FontRegistry.clearFonts();
			BrushRegistry.clearBrushes();
			SoundManager.clearAll();
			FilesManager.clearAll();
		}
		double d2;

		d2 = 10 / Math.max(simulation.brushes.size(), 1);

		for (Brush brush : simulation.brushes) {
			BrushRegistry.addBrush(brush);
			animationController.setProgress(55.0 + d2, "Adding Resources..");
		}

		animationController.setProgress(65.0, "Adding Sounds..");
		d2 = 15 / Math.max(simulation.properties.size() + simulation.properties.size(), 1);

		for (String key : simulation.properties.keySet()) {
			Audio soundForName = null;
			String s = simulation.properties.get(key);
			try {
				String absolutePath = org.dornenor.simphy.xml.SimulationParser.baseDirectory + File.separator + s;
				File up = new File(absolutePath);
				if (!up.exists()) {
					continue;
				}
				soundForName = SoundManager.createNewSound(up);
				soundForName.setName(key);
				if (soundForName != null) {
					SoundManager.addSound(soundForName);
				}
			} catch (Exception ref) {
				if (debugMode) {
					System.out.println("Coudn't load Sound " + key + " Error: " + ref.getMessage());
				}
			}
			animationController.setProgress(animationController.getProgress() + d2, "Adding Sounds..");
		}

		for (String k : simulation.variables.keySet()) {
			try {
				String s = simulation.variables.get(k);
				String absolutePath = org.dornenor.simphy.xml.SimulationParser.baseDirectory + File.separator + s;
				File file = new File(absolutePath);
				if (!file.isFile()) {
					continue;
				}
				if (!file.exists()) {
					continue;
				}
				FileResource r = new FileResource(file);
				r.setName(k);
				FilesManager.addFile(r);
			} catch (Exception e) {
				if (debugMode) {
					System.out.println("Coudn't load File " + k + " Error: " +e.getMessage());
				}
			}
			animationController.setProgress(animationController.getProgress() + d2, "Adding Files..");
		}

		animationController.setProgress(80.0, "Adding Fonts");
		d2 = 5 / Math.max(simulation.properties.size() + simulation.variables.size(), 1);
		for (FontResource resource : simulation.fonts) {
			org.dornenor.simphy.renderer.FontRegistry.addFont(resource);
			animationController.setProgress(animationController.getProgress() + d2, "Adding Fonts..");
		}
		animationController.setProgress(85.0, "Loading Scripts");
		ScriptManager.clearAll();
		GuiManager.setSimulation(simulation);
		GuiManager.setGui(simulation.objects);
		GuiManager.setSimulation(simulation);
		ShapesManager.setSimulation(simulation);
		CircuitManager.setSimulation(simulation);
		simulation.setRunning(autoRefresh);
		ShapesManager.addAllShapes(simulation.shapes);
		CircuitManager.deSerialize(simulation.fileName);
		simulation.fileName = null;
		simulation.shapes.clear();

		Iterator<CopyOnWriteArrayList<AbstractBodyController>> it = simulation.getControllerLists().iterator();
		while (it.hasNext()) {
			for (AbstractBodyController controller : it.next()) {
				controller.setExpressions(controller.getxExpr(), controller.getyExpr());
				controller.setEnableExpression(controller.getEnableExpression());
			}
		}
		for (Field field : simulation.getAllFields()) {
			field.setExpressions(field.getxExpr(), field.getyExpr());
		}
		if (simulation.emitterDefs.size() > 0) {
			simulation.world.DestroyParticleSystem(simulation.world.getParticleSystemList());

			ParticleSystem psys = simulation.world.createParticleSystem(simulation.particleSystemDef);

			for (ParticleEmitterDef def : simulation.emitterDefs) {
				psys.createParticleEmitter(def);
			}
		}

		sidePanel.setSimulation(simulation);
		customGravityToggle.setSelected(!simulation.world.getGravity().isZero());
		propertyTable.setSelectedBody((SimphyBody) null);
		animationController.setProgress(90.0, "Preparing Simulation...");
		autoRefresh2 = true;
		axesVisible = true;
		ScriptManager.setSimulation(simulation);

		if (simulation.labs != null && simulation.labs.size() > 0) {
			LabTable lt = LabTable.showWithData(null);
			lt.getModel().setData(simulation.labs);
			lt.importSettings(simulation.theme);

			simulation.labs.clear();
			simulation.labs = null;
			simulation.theme = null;
		} else
			LabTable.close();

		if (animator.isPaused()) {
			animator.resume();
			frameTimestamp = System.nanoTime();
			simulation.advance(0.0);
		}
		antialiasing = true;
	}

	public void setIcon(Icon icon, String tooltip) {
		this.icon = icon;
		controlGroup.setIcon((icon == null ? Icons.pointerSvgIcon : icon));
		statusBar.setCursorIcon((icon == null ? Icons.pointerSvgIcon : icon));
		boolean showFps = AppSettings.showFps;
	}

	public void onLoadComplete(File file, WorldSimulation loadedWorld, Image loadedImage, boolean i, Exception error) {
		if (loadedWorld != null) {
			currentFile = file.getParentFile();
			title = file.getName();
			SaveSimulationDialog.saveDirectory = currentFile.getAbsolutePath();
			title = file.getName();
			screenshot = (BufferedImage) loadedImage;
			autoSave = screenshot != null;
			if (file.getName().startsWith("pre_test+")) {
				
			} else {
				addRecentFile(file.getPath());
			}
			if (AppSettings.isHeadless()) {
				int width = AppSettings.windowWidth;
				int height = AppSettings.windowHeight;
				if (width > 100 && height > 100)
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							treeSplitPane.setVisible(false);
							((SimphyFrame) null).instance.setSize(width, height);
							((SimphyFrame) null).instance.setResizable(false);
						}
					});
			} else {
				double xscale = Math.min((float) this.getWidth() / (float) AppSettings.windowWidth, (float) this.glCanvas.getHeight() / (float) AppSettings.windowHeight);
				loadedWorld.camera.setScale(loadedWorld.camera.getScale() * xscale);
			}

			refreshFrame();
			autoRefresh2 = true;

			if (!autoRefresh)
				this.requestPause(false);
			
			customGravityToggle.setSelected(!loadedWorld.world.getGravity().isZero());

			if (i) {
				ToastWindow toast = NotificationManager.getInstance().error(instance, Messages.a("statusbar.simulation_loaded"),
						error == null ? "Unable to access/read file!" : error.getMessage());
				toast.setCloseOnFocusLost(false);
				toast.setVisible(true);
			}

		} else {
			log.error("File does not exist." + file.getPath());
			NotificationManager.getInstance()
					.error(instance, Messages.a("dialog.open.error.title"),
							(error != null ? error.getMessage() : "Unable to access/load simulation file "))
					.setVisible(true);
		}
		animationController.setLoadingVisible(false);
		glCanvas.requestFocus();
		
		if (animator.isPaused()) {
			animator.resume();
		}
	}

	public void openSimulationFile(File file, boolean shouldLoad) throws ParserConfigurationException, SAXException, IOException {
		File tempDir = currentFile;
		if (!file.exists() || !file.isFile()) {
			animationController.setLoadingVisible(false);

			log.error("File does not exist." + file.getPath());
			SimphyFrame.instance.statusBar.showMessage(Messages.a("dialog.open.error.title"), true);
			throw new IOException("File does not exist.");
		}

		if (!shouldLoad) {
			animationController.openFile(file, shouldLoad);
			return;
		}

		currentFile = file.getParentFile();
		title = file.getName();
		SaveSimulationDialog.saveDirectory = currentFile.getAbsolutePath();
		title = file.getName();
		File out = file;

		String shortName = "";

		if (!file.getName().endsWith("xml") && !file.getName().endsWith("xmp")) {
			out = extractSimulationXml(file);
			try {
				if (new File(out.getParentFile(), "screenshot.png").exists()) {
					screenshot = ImageIO.read(new File(out.getParentFile(), "screenshot.png"));
					autoSave = true;
				}
			} catch (Exception e) {
				screenshot = null;
				autoSave = false;
			}
		}

		shortName = out.getName().substring(0, out.getName().length() - 4);

		WorldSimulation loadedSimulation = org.dornenor.simphy.xml.SimulationParser.loadFile(out);
		loadedSimulation.sourceName = file.getPath();

		if ((loadedSimulation.speedFactor <= Version.license.ordinal()) == false) {
			ToastWindow toast = NotificationManager.getInstance().error(instance, Messages.a("dialog.open.error.title"),
					Messages.a("dialog.open.invalidaccess.title"));
			toast.setCloseOnFocusLost(false);
			toast.setVisible(true);
			animationController.setLoadingVisible(false);
		}

		
		if (loadedSimulation.statusText.isEmpty())
			loadedSimulation.statusText = out.getName().substring(0, out.getName().length() - 4);

		synchronized (WorldSimulation.LOCK) {
			this.applySimulation(loadedSimulation, true);
		}

		if (file.getName().startsWith("pre_test+")) {

		} else {
			addRecentFile(file.getPath());
		}

		if (AppSettings.isHeadless()) {
			int width = AppSettings.windowWidth;
			int height = AppSettings.windowHeight;
			if (width > 100 && height > 100)
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						treeSplitPane.setVisible(false);
						((SimphyFrame) null).instance.setSize(width, height);
						((SimphyFrame) null).instance.setResizable(false);
					}
				});
			for (int i = 0; i < modeButtons.length; i++) {
			}
		} else {
			double xscale = Math.min((float) this.getWidth() / (float) AppSettings.windowWidth, (float) this.glCanvas.getHeight() / (float) AppSettings.windowHeight);
			loadedSimulation.camera.setScale(loadedSimulation.camera.getScale() * xscale);
		}

		if (org.dornenor.simphy.Version.getVersion().compareTo(loadedSimulation.description) < 0) {
			instance.statusBar.showMessage(Messages.a("dialog.open.error.title"), true, false);
		}
		if (shouldLoad) {
			ToastWindow toast = NotificationManager.getInstance().success(instance, null, Messages.a("statusbar.simulation_loaded"));
			toast.setCloseOnFocusLost(false);
			toast.setVisible(true);
		}

		this.refreshFrame();

		if (shouldLoad) {
			currentFile = tempDir;
		}
	}

	public static File extractSimulationXml(File source) throws ZipException, IOException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		File dir = new File(tmpdir, FileUtilities.fileNameWithoutExtension(source.getPath()));
		dir.mkdir();
		dir.deleteOnExit();

		/******* UNZIP **********/
		File simulationFile = null;

		try (ZipFile zf = new ZipFile(source);) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String name = ze.getName();
				long size = ze.getSize();
				long compressedSize = ze.getCompressedSize();
				if (debugMode) {
					System.out.printf("name: %-20s | size: %6d | compressed size: %6d\n", name, size, compressedSize);
				}

				File newFile = new File(tmpdir, name);
				if (!isWithinDirectory(new File(tmpdir), newFile)) {
					log.error("Skipping zip entry outside extraction folder: " + name);
					continue;
				}
				if (name.endsWith("xml")) {
					if (simulationFile == null || !simulationFile.getName().endsWith("simulation.xml")) {
						simulationFile = newFile;
					}
				}
				newFile.deleteOnExit();
				if (name.endsWith("/")) {
					newFile.mkdirs();
					continue;
				}

				File parent = newFile.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}

				try (InputStream is = zf.getInputStream(ze); FileOutputStream fos = new FileOutputStream(newFile);) {
					byte[] bytes = new byte[1024];
					int length;
					while ((length = is.read(bytes)) >= 0) {
						fos.write(bytes, 0, length);
					}
				} catch (Exception e) {
					log.error(e.getMessage());
				}
				newFile.deleteOnExit();
			}
		}

		/******* UNZIP END **********/
		return simulationFile;
	}

	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	private void addSnapshotEntry(boolean preserveAcrossPro) {
		String snapshotXml = "";

		synchronized (WorldSimulation.LOCK) {
			simulation.getCamera().setCameraBody(cameraBody);

			snapshotXml = org.dornenor.simphy.xml.SimulationSerializer.serialize(simulation);
		}

		Date now = new Date();

		String key = TextUtils.abbreviate(simulation.statusText, 20) + " [";

		if (preserveAcrossPro) {
			key = "Last Run Simulation";
		} else {
			key = TextUtils.abbreviate(simulation.statusText, 20) + " [";
			key += MessageFormat.format(Messages.a("menu.snapshot.manual"), now);
			key += "]";
		}

		properties.put(key, snapshotXml);

		for (int i = snapshotMenu.getItemCount() - 1; i > 2; i--) {
			if (snapshotMenu.getItem(i).getText().endsWith("Last Run Simulation")) {
				snapshotMenu.remove(i);
			}
		}

		JMenuItem restoreItem = new JMenuItem(key);
		restoreItem.setActionCommand("snapshotRestore");
		restoreItem.addActionListener(this);
		restoreItem.setIcon(Icons.snapshotIcon);

		snapshotMenu.add(restoreItem);
	}

	private void restoreSnapshot(String key) throws ParserConfigurationException, SAXException, IOException {
		String data = properties.get(key);
		restoreWorld(data);
		refreshViews();
	}
}
