package org.dornenor.simphy;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.circuit.AddCircuitAction;
import org.dornenor.simphy.controls.ControlButton;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.UserInput;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.dialogs.SaveSimulationDialog;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.logging.LoggingSetup;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FileResource;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.renderer.TextureResource;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.FileDropTarget;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.ImageUtilities;

public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {
	public static SimphyFrame instance;
	public WorldSimulation simulation;
	public GLCanvas glCanvas;	
	FPSAnimator animator; 
	AWTGLReadBufferUtil readBufferUtil;
	long frameTimestamp;
	public final KeyboardHandler inputState;
	public final GestureListener inputState2;	
	private JWindow overlayWindow;	
	public ControlPanel sidePanel;
	public ControlSlider[] toolButtons;
	ControlButton[] controlButtons;
	public final int MODE_CURVE_WIDTH = 12;
	public int activeTool = -1;
	private boolean autoRefresh2 = true;
	private boolean jointPending = false;
	private AddCircuitAction addCircuitAction = new AddCircuitAction();
	public static boolean debugMode = false; 
	public static ArrayList<String> loadedNames = new ArrayList<String>();

	/**
	 * Canvas whose reported drawing surface follows RenderUtilities.PIXEL_SCALE_FACTOR unless the
	 * native surface is already larger than the component.
	 */
	public class ScaledGLCanvas extends GLCanvas {
		public ScaledGLCanvas(final GLCapabilities caps) {
			super(caps);
		}	

		@Override
	    public int getSurfaceWidth() {
	        final int n = super.getSurfaceWidth();
	        // A native surface wider than the component is taken as already scaled and returned as
	        // is; otherwise the width is scaled, e.g. 800 px at factor 1.5 gives 1200.
	        if (n > this.getWidth()) { return n; }
	        return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
	    }

	    @Override
	    public int getSurfaceHeight() {
	        final int n = super.getSurfaceHeight();
	        if (n > this.getWidth()) { return n; }
	        return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
	    }
	}
	
	protected void setUpFileDrop() {
		inputState.releaseAll();
		inputState2.reset();
		inputState2.configure(instance);
		new FileDropTarget(glCanvas, new FileDropTarget.Listener() {
			@Override
			public void filesDropped(File[] files) {
				openDroppedFiles(files);
			}
		});
		setFocusable(true);
	}	
	
	public void windowActivated(WindowEvent e) {
		animator.resume();
		// Restarting the timestamp here means the next frame measures elapsed time from
		// activation, not from before the window lost focus.
		frameTimestamp = System.nanoTime();
	}

	public void windowDeactivated(WindowEvent arg0) {
		Window oppositeWindow = arg0.getOppositeWindow();
		// A null opposite window means focus left the application entirely, so the overlay is
		// hidden.
		if (oppositeWindow == null && overlayWindow != null) {
			if (overlayWindow.isVisible()) {
				overlayWindow.setVisible(false);
			}
		}
		if (controlButtons != null) {
			for (ControlButton button : controlButtons) {
				if (button != null) {
					button.hide();
				}
			}
		}

		if (oppositeWindow instanceof JDialog) {
			// Always-on-top and modeless dialogs leave the GUI, notifications and animation
			// untouched.
			if (oppositeWindow != null && oppositeWindow.isAlwaysOnTop()) {
				return;
			}

			JDialog dialog = (JDialog) oppositeWindow;
			if (dialog.getModalityType() == Dialog.ModalityType.MODELESS) { return; }
			// Only the save dialog or a dialog titled like the open dialog closes the GUI and
			// dismisses notifications; the animator pauses only while the paused setting is on.
			if (dialog instanceof SaveSimulationDialog ||
					dialog.getTitle().equals(Messages.lookup("dialog.open.title"))) {
				 
				GuiManager.getGui().closeup();
				NotificationManager.getInstance().dismissAll();
				if (AppSettings.paused && animator.isAnimating()) {
					animator.pause();
				}
			}
		}
	}

	public void windowClosed(WindowEvent e) {
		
		System.runFinalization();
		System.exit(0);
	}

	public void windowClosing(WindowEvent e) {
		if (UserInput.showConfirmDialog(Messages.lookup("dialog.exit.title"),
				Messages.lookup("dialog.exit.text"), 1, 3) == 0) {
			
			animator.stop();
			saveConfig();
			SoundManager.dispose();
			new Thread(new Runnable() {
				public void run() {
					instance.dispose();
					System.exit(0);
				}
			}).start();
			System.exit(0);
		}
		
	}

	public void windowDeiconified(WindowEvent e) {
		animator.resume();
		frameTimestamp = System.nanoTime();
		// Key and gesture state is cleared so no input stays pressed from before the window was
		// minimized.
		inputState.releaseAll();		
		inputState2.reset();
		refreshView();
	}

	public void windowIconified(WindowEvent e) {
		if (AppSettings.paused) {
			animator.pause();
		}
		if (controlButtons != null) {
			for (ControlButton button : controlButtons) {
				if (button != null) {
					button.hide();
				}
			}
		}
		NotificationManager.getInstance().dismissAll();
	}

	public void windowOpened(WindowEvent e) {
		animator.start();
		requestFocusInWindow();	
	}
	
	/**
	 * The first simulation file among the dropped files is opened; every dropped file is then also
	 * tried as an image, sound or text resource.
	 */
	private void openDroppedFiles(File[] list) {
		if (list.length == 0) { return; }

		File f = null;
		for (File file : list) {
			if (FileUtilities.isSimulationFile(file.getPath())) {
				if (f == null) {
					f = file;
					// The name list is reset only once a simulation file is found, so a drop
					// without one keeps the previous list.
					loadedNames.clear();
				}
				loadedNames.add(file.getPath());
			}
		}

		if (f != null) {
			try {
				instance.openSimulationFile(f , false);
				instance.statusBar.showMessage("", false);
			} catch (Exception e2) {
				e2.printStackTrace();
				instance.statusBar.showMessage(Messages.lookup("dialog.open.error.title") + " : " + e2.getMessage(), true);
				LoggingSetup.logError(e2);
			}
		}

		// A single simulation file leaves the list empty; it is kept only when several were
		// dropped.
		if (loadedNames.size() == 1) {
			loadedNames.clear();
		}

		boolean atLeastOneAdded = false;
		for (File file : list) {
			if (!file.exists()) { continue; }
			if (file.isFile()) {
				if (FileUtilities.isImageFile(file.getPath())) {
					// An image already loaded as a texture is not added again.
					if (TextureManager.getTexture(file.getPath()) != null) { continue; }

					BufferedImage image = null;
					try {
						image = ImageIO.read(file);
						// ImageIO returns null when it has no reader, so tga and svg files are
						// loaded by extension; anything still unreadable is skipped.
						if (image == null) {
							if (file.getName().endsWith("tga")) {
								image = ImageUtilities.loadTga(file);
							}
							if (file.getName().endsWith("svg")) {
								image = ImageUtilities.renderSvg(file);
							}
							if (image == null) {
								continue;
							}
						}
						
						TextureResource resource = new TextureResource(file, image.getWidth(), image.getHeight());						
						Brush brush = new Brush(new TextureRegion(resource));
						brush.setName(FileUtilities.fileNameWithExtension(file.getName()));
						// The name taken from the file is made unique against the existing brushes
						// before registering.
						brush.setName(BrushRegistry.uniqueName(brush.getName(), brush));
						BrushRegistry.addBrush(brush);						
						image.flush();
						atLeastOneAdded = true;
					} catch (IOException e1) {
						LoggingSetup.logError(e1);
					}					
				} else if (FileUtilities.isAudioFile(file.getPath())) {
					Audio sound = SoundManager.createNewSound(file);
					// Sounds without a positive duration are not added.
					if (sound != null && !(sound.getDuration() <= 0)) {
						sound.setName(SoundManager.getNewSoundName(FileUtilities.fileNameWithoutExtension(file.getName()), sound));
						SoundManager.addSound(sound);
						atLeastOneAdded = true;
					}
				} else if (FileUtilities.isTextFile(file.getPath()) && file.isFile() && file.exists()) {
					FileResource f1 = new FileResource(file);
					f1.setName(FilesManager.getNewFileName(FileUtilities.fileNameWithExtension(file.getName()), f1));
					FilesManager.addFile(f1);
					atLeastOneAdded = true;
				}
			}
		}

		// The side panel is reloaded once, and only if something was added.
		if (atLeastOneAdded) {
			autoRefresh2 = true;
			sidePanel.reload(simulation);
		}
	}
		
	/**
	 * Runs the command later on the Swing event thread, so it is never handled before this method
	 * returns.
	 */
	public void fireCommand(final String command, final boolean shouldRefresh) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				 
				ActionEvent event = new ActionEvent(this, 0, command);
				
				// Commands ending in "Elm" go to the circuit action instead of this frame.
				if (command.endsWith("Elm")) {
					 
					activeTool = 43;
					addCircuitAction.actionPerformed(event);					 
				} else {
					instance.actionPerformed(event);
				}
				if (debugMode) {
					System.out.println("Command Fired " + command);
				}
				if (shouldRefresh) {
					refreshView();
				}
				// Tool commands set the joint flag and reset input state.
				if (command.startsWith("tool")) {					 
					jointPending = true;
					inputState.releaseAll();
					inputState2.reset();
				}
				inputState.releaseAll();
			}
		});
	}
	
}
