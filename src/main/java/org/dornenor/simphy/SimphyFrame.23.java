package org.dornenor.simphy;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.controls.ControlButton;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;

public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener,
		PropertyChangeListener {

	public static SimphyFrame instance;
	public WorldSimulation simulation;

	public WorldCanvas worldCanvas = new WorldCanvas();

//	Canvas
	public GLCanvas glCanvas;
	FPSAnimator animator;
	AWTGLReadBufferUtil readBufferUtil;

	
	private boolean autoRefresh = true;  

//	Input Listeners
	public final KeyboardHandler inputState;
	public final GestureListener inputState2;

//	UI
	private JWindow overlayWindow;
	public StatusBar statusBar;
	public ControlPanel sidePanel;
	public ControlSlider[] toolButtons;
	ControlButton[] controlButtons;
	private JToggleButton customAxisToggle;
	private JToggleButton gridToggle;
	private JToggleButton lockToggle;

	private MultiSelectAction selectionGroup = new MultiSelectAction();
	public Vector2 mousePosition = new Vector2();
	
	public PropertyPanel propertyTable;

	private JSpinner gridSizeSpinner;
	private JToggleButton snapGridToggle;
	public final int MODE_CURVE_WIDTH = 12;
	public final int MENU_CODE_18 = 18;
	public final int ACTION_ATTACH = 26;

	private void resizeBody(SimphyBody body, Vector2 point, double scaleX, double scaleY, AABB aabb, int handle) {
		// Either scale factor below 0.2 rejects the whole step and leaves the body untouched, so a
		// fast drag cannot shrink a body to nothing.
		if (scaleX < 0.2 || scaleY < 0.2) { return; }
		
		double rotationAngle = body.getTransform().getRotationAngle();
		Vector2 translate = new Vector2();
		
		body.scaleBy(scaleX, scaleY);
		// shift by half the size change so the side opposite the dragged handle stays in place
		translate.set((scaleX - 1.0) * aabb.getWidth() / 2, (scaleY - 1.0) * aabb.getHeight() / 2);

		// Handles 1, 7 and 8 flip the x shift and handles 5, 6 and 7 flip the y shift, so handle 7
		// flips both.
		if (handle == 1 || handle == 7 || handle == 8) {
			translate.set(-translate.x, translate.y);
		}
		if (handle == 6 || handle == 7 || handle == 5) {
			translate.set(translate.x, -translate.y);
		}
		
		// The shift is worked out along the body's own axes, then turned by the body's angle into
		// world space.
		translate.rotate(rotationAngle);
		body.translate(translate);
	}


	public void syncSelection() {
		if (simulation.world == null) {return; }
		
		// The group is reset before each apply, so it ends up holding only the last selected body,
		// or the last selected joint if any joint is selected.
		for (Body body : simulation.world.getBodies()) {
			SimphyBody BODY = (SimphyBody) body;
			if (BODY.isSelected()) {
				selectionGroup.reset();
				selectionGroup.apply(BODY);
			}
		}
		
		for(int i = 0; i < simulation.world.getJointCount(); i++) {
			Joint joint = simulation.world.getJoint(i);
			if (joint.selected) {
				selectionGroup.reset();
				selectionGroup.apply(joint);
			}
		}
	}


	public void refreshToolbar() {
		lockToggle.setSelected(AppSettings.isShowLegend());
		gridToggle.setSelected(AppSettings.isShowHud());
		snapGridToggle.setSelected(AppSettings.isShowGraph());
		customAxisToggle.setSelected(AppSettings.hasSelection());

		if (AppSettings.isShowHud()) {
			snapGridToggle.setVisible(true);
			((JSpinner.DefaultEditor) gridSizeSpinner.getEditor()).getTextField().setColumns(3);
			gridSizeSpinner.setMaximumSize(new Dimension((int)gridSizeSpinner.getMinimumSize().getWidth(), AppSettings.darkTheme ?26 : (int) gridSizeSpinner.getMinimumSize().getHeight()));
			gridSizeSpinner.setVisible(true);
		}

		glCanvas.setCursor(Cursor.getDefaultCursor());
	}


	public void showTrialDialog() {
		toFront();
		if (JOptionPane.showOptionDialog(this,
				Messages.lookup("dialog.trial.text"), Messages.lookup("dialog.trial.title"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{ "Cancel", "Register"}, Integer.valueOf(0)) == 1) {
			org.dornenor.simphy.update.LicenseActivationDialog.showDialog(instance);
		}
	}

	/**
	 * Clearing both input states drops keys and buttons still marked pressed from before focus
	 * moved, and a stopped animator is resumed.
	 */
	public void focusGained(FocusEvent paramFocusEvent) {
		if (inputState != null)
			inputState.clear();
		if (inputState2 != null)
			inputState2.clear();
		glCanvas.requestFocus();
		if (!animator.isAnimating()) {
			animator.resume();
		}
	}

	/**
	 * Losing focus clears input but leaves the animator running.
	 */
	public void focusLost(FocusEvent paramFocusEvent) {
		if (inputState != null)
			inputState.clear();
		if (inputState2 != null) {
			inputState2.clear();
			GuiManager.getGui().closeup();
		}
	}

	private void initFrame() {
		setIconImage(Icons.simphyLogoIcon.getImage());

		AppListener watcher = new AppListener(this);
		watcher.install();
	}

	public void componentResized(ComponentEvent paramComponentEvent) {
	}

	/**
	 * Keeps the overlay pinned to the canvas's on-screen position and hides any floating control
	 * buttons.
	 */
	public void componentMoved(ComponentEvent paramComponentEvent) {
		if (overlayWindow.isVisible()) 
			if (overlayWindow.getComponentCount() > 0) {
				overlayWindow.setLocation(glCanvas.getLocationOnScreen());
			}

		if (controlButtons != null) {
			for (ControlButton btn : controlButtons) {
				if (btn == null)
					continue;
				btn.hide();
			}
		}
	}

	public void componentShown(ComponentEvent paramComponentEvent) {
	}

	public void componentHidden(ComponentEvent paramComponentEvent) {
		if (overlayWindow.isVisible()) 
			if (overlayWindow.getComponentCount() > 0) {
				overlayWindow.setLocation(glCanvas.getLocationOnScreen());
			}

		if (controlButtons != null) {
			for (ControlButton btn : controlButtons) {
				if (btn == null)
					continue;
				btn.hide();
			}
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof JSplitPane) {
			// A divider location of 0 means the split pane is collapsed, so the property table is
			// disabled until it is reopened.
			if ((Integer)evt.getNewValue() == 0) 
				propertyTable.setEnabled(false);
			else 
				propertyTable.setEnabled(true);
		}
	}

	public class ScaledGLCanvas extends GLCanvas {
		public ScaledGLCanvas(final GLCapabilities caps) {
			super(caps);
		}

		@Override
		public int getSurfaceWidth() {
			// A surface already wider than the component is returned as is; otherwise the width is
			// scaled, e.g. 800 * 1.5 = 1200.
			int w = super.getSurfaceWidth();
			if (w > getWidth())
				return w;
			return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}

		@Override
		public int getSurfaceHeight() {
			int w = super.getSurfaceHeight();
			if (w > getWidth())
				return w;
			return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}}

	public class MouseInput {

		private org.dornenor.simphy.gesture.tool.MoveAction dragHandler;
		private org.dornenor.simphy.gesture.tool.ShapeGestureTool rotateHandler;
		private org.dornenor.simphy.gesture.tool.ScaleAction resizeHandler;

		public MouseInput(World world) {
			dragHandler = new org.dornenor.simphy.gesture.tool.MoveAction(SimphyFrame.this, world);
			rotateHandler = new org.dornenor.simphy.gesture.tool.ShapeGestureTool(SimphyFrame.this, world);
			resizeHandler = new org.dornenor.simphy.gesture.tool.ScaleAction(SimphyFrame.this, world);
		}

		public void updateAll(World world) {
			dragHandler.update(world);
			rotateHandler.update(world);
			resizeHandler.update(world);
		}

		private void handleInput(final World world) {

			if (inputState.isPressed(KeyEvent.VK_DELETE) || inputState.isPressed(KeyEvent.VK_BACK_SPACE)) {
				// Both keys are released so a single press deletes only once.
				inputState.release(KeyEvent.VK_DELETE);
				inputState.release(KeyEvent.VK_BACK_SPACE);
				
				// Walks backwards so removals do not shift indices still to be visited; joints go
				// before bodies.
				for (int i = world.getJointCount() - 1; i >= 0; i--) {
					Joint joint = world.getJoint(i);
					if (joint == null)
						continue;
					if (joint.selected) {
						SimphyFrame.this.removeJoint(joint);
					}
				}

				for (int i = world.getBodyCount() - 1; i >= 0; i--) {
					SimphyBody body = (SimphyBody) world.getBody(i);
					if (body == null)
						continue;
					if (body.isSelected()) {
						SimphyFrame.this.removeBody(body);
					}
				}
			}

			if (inputState2.isWheelMoved()) {
				// Positive wheel rotation zooms out and negative zooms in.
				if (inputState2.getWheelRotation() > 0) {
					simulation.getCamera().zoomOut();
				} else {
					simulation.getCamera().zoomIn();
				}
				statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(simulation.getCamera().getScale()) + "%");
			}


			Point temp = inputState2.getLocation();
			// Without a pointer location only the delete and zoom handling above take effect.
			if (temp == null)
				return;

			Vector2 screenPoint = new Vector2(temp.getX(), temp.getY());
			Vector2 worldPoint = SimphyFrame.this.screenToWorld(screenPoint);

			// A right-button drag always moves, whatever the selection.
			if (inputState2.isPressed(MouseEvent.BUTTON3)) {
				if (!dragHandler.isActive()) {
					dispatchPointer(worldPoint);
					dragHandler.begin(world, worldPoint);
				} else {
					if (inputState2.isMoved()) {
						dragHandler.moveTo(worldPoint);
					}
				}
			} else if (inputState2.isReleased(MouseEvent.BUTTON3)) {
				if (dragHandler.isActive())
					dragHandler.end(worldPoint);
			}


			// While resize mode is on, left-button input goes only to the resize handler and the
			// rest of the method is skipped.
			if (resizeHandler.isEnabled()) {
				if (inputState2.isPressed(MouseEvent.BUTTON1)) {
					if (!resizeHandler.isActive()) {
						resizeHandler.handle = resizeHandler.findHandle(worldPoint);
						// A handle above 0 means the pointer is on a resize handle; anything else
						// commits and leaves resize mode.
						if (resizeHandler.handle > 0) {
							resizeHandler.begin(world, worldPoint);
						} else {
							dispatchPointer(worldPoint);
						}
					} else {
						if (inputState2.isMoved()) {
							resizeHandler.moveTo(worldPoint);
						}
					}
				} else if (inputState2.isReleased(MouseEvent.BUTTON1) && !inputState2.isDoubleClicked(MouseEvent.BUTTON1)) {
					resizeHandler.end(worldPoint);
				} else if (inputState2.isMoved()) {
					resizeHandler.handle = resizeHandler.findHandle(worldPoint);
				}
				
				inputState2.clear();
				return;
			}


			// A double click on a body selects it and turns on resize mode.
			if (inputState2.isDoubleClicked(MouseEvent.BUTTON1)) {
				dispatchPointer(worldPoint);
				SimphyBody body = findTouchableBodyAt(world, worldPoint);
				if (body != null) {
					if (body.isSelected()) {
						resizeHandler.setEnabled(true);
					} else {
						body.setSelected(true);
						resizeHandler.setEnabled(true);
					}
				} else {
					syncSelection();
					requestPause(!autoRefresh);
				}
			} else if (inputState2.isClicked(MouseEvent.BUTTON1)) {
				Joint joint = findJointAt(world, worldPoint);
				if (joint != null) {
					dispatchPointer(worldPoint);
					syncSelection();
					joint.selected = true;
				} else {
					SimphyBody body = findTouchableBodyAt(world, worldPoint);
					// Clicking empty space or an already selected body only commits and resyncs
					// the selection.
					if (body == null || body.isSelected()) {
						if (!resizeHandler.isActive()) {
							dispatchPointer(worldPoint);
							syncSelection();
						}
					} else {
						dispatchPointer(worldPoint);
						syncSelection();
						body.setSelected(true);
						inputState2.clear();
					}
				}
			} else if (inputState2.isReleased(MouseEvent.BUTTON1)) {
				dispatchPointer(worldPoint);
			} else if (inputState2.isPressed(MouseEvent.BUTTON1)) {
				if (dragHandler.isActive()) {
					if (inputState2.isMoved()) {
						dragHandler.moveTo(worldPoint);
					}
				} else if (rotateHandler.isActive()) {
					if (inputState2.isMoved()) {
						rotateHandler.moveTo(screenPoint);
					}
				} else {

					// Pressing on a selected body starts a move; pressing anywhere else starts the
					// gesture tool, which works in screen coordinates.
					SimphyBody body = findTouchableBodyAt(world, worldPoint);
					if (body != null && body.isSelected()) {
						if (!dragHandler.isActive()) {
							dispatchPointer(worldPoint);
							dragHandler.begin(world, worldPoint);
						}
					} else {

						if (!rotateHandler.isActive()) {
							dispatchPointer(worldPoint);
							rotateHandler.begin(world, screenPoint);
						}
					}
				}
			}
			
			inputState2.clear();
		}

		/**
		 * Modifier id is 0 for none, 1 for Shift, 2 for Control, and Shift wins when both are
		 * held. Only the first active handler commits, and resize mode is always switched off
		 * afterwards.
		 */
		public void dispatchPointer(Vector2 pointer) {
			int id = 0;
			if (inputState.isPressed(KeyEvent.VK_SHIFT)) {
				id = 1;
			} else if (inputState.isPressed(KeyEvent.VK_CONTROL)) {
				id = 2;
			}
			if (dragHandler.isActive()) {
				dragHandler.commit(pointer, id);
			} else if (rotateHandler.isActive()) {
				rotateHandler.commit(pointer, id);
			} else if (resizeHandler.isActive()) {
				resizeHandler.commit(pointer, id);
			}
			resizeHandler.setEnabled(false);
		}

		/**
		 * The resize handler draws last, so it appears on top of the other two.
		 */
		public void drawAll(GL2 gl) {
			rotateHandler.draw(gl);
			dragHandler.draw(gl); 
			resizeHandler.draw(gl); 
		}
	}
}
