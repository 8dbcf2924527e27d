package org.dornenor.simphy.controls;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.dornenor.simphy.SimphyFrame;

/**
 * Simple-yet-handy auto-dismissable popup component. Example:
 * <p>
 * <code>
 * ToastWindow tt = new ToastWindow(owner, message);
 * tt.setDisplayTime(3 * 1000);
 * tt.setVisible(true);
 * </code>
 */
public class ToastWindow extends JWindow implements WindowFocusListener {
	/**
	 * Default duration to show the toast window before dismissing it automatically.
	 * in milliseconds
	 */
	static final int DEFAULT_DISPLAY_MS = 8000;
	/**
	 * Minimum duration for toast notification to be displayed on the screen.
	 */
	static final int MIN_DISPLAY_MS = 3000;
	static final int FADE_START_MS = 6000;
	static final int DISMISS_DELAY_MS = 6000;
	/**
	 * The timer used to fade out the toast window.
	 */
	private Timer fadeTimer;
	/**
	 * The time, in milliseconds, that the window is displayed.
	 */
	private int displayTime;
	/**
	 * Whether losing focus to the main app window dismisses the toast window.
	 */
	boolean closeOnFocusLost = true;
	/**
	 * A 5 px inner padding inside the look and feel's tooltip border.
	 */
	private static final Border PADDING = BorderFactory.createEmptyBorder(5, 5, 5, 5);

	/**
	 * Constructs a new {@code ToastWindow} with the specified text displayed.
	 */
	public ToastWindow(Window parent, String text) {
		this(parent, new JLabel(text));
	}

	/*
	 * Constructs a new {@code ToastWindow} with the specified component.
	 */
	public ToastWindow(Window parent, JComponent component) {
		// The parent becomes the owner. NotificationManager groups and positions toasts by it.
		super(parent);
		final JPanel panel = new JPanel(new BorderLayout());
		setContentPane(panel);
		// The window must be focusable for the Escape key listener to receive key events.
		setFocusable(true);
		setAlwaysOnTop(true);
		panel.setBorder(BorderFactory.createCompoundBorder(
				UIManager.getBorder("ToolTip.border"), PADDING));
		panel.setBackground(UIManager.getColor("ToolTip.background"));
		panel.add(component);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dismiss();
				}
			}
		});
		// 8000 ms by default. NotificationManager overrides it in show() and in the typed factory
		// methods.
		displayTime = DEFAULT_DISPLAY_MS;
		// Packing fixes the preferred size that the positioning code reads before the toast is
		// shown.
		pack();
	}

	/**
	 * Returns the time, in milliseconds, that the tooltip will be displayed.
	 */
	public int getDisplayTime() {
		return displayTime;
	}

	/**
	 * Sets the time, in milliseconds, that the tooltip will be displayed.
	 *
	 * @param time the duration in milliseconds
	 */
	public void setDisplayTime(int time) {
		this.displayTime = time;
	}

	public boolean isCloseOnFocusLost() {
		return closeOnFocusLost;
	}

	public void setCloseOnFocusLost(boolean closeOnFocusLost) {
		this.closeOnFocusLost = closeOnFocusLost;
	}

	@Override
	public void setVisible(boolean visible) {
		// Showing starts the fade cycle. Hiding goes through dismiss(), which also disposes the
		// window.
		if (visible) {
			showAndFade();
		} else {
			dismiss();
		}
	}


	/** Screens without translucent windows show the toast opaque instead of failing. */
	@Override
	public void setOpacity(float opacity) {
		if (getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
			super.setOpacity(opacity);
		}
	}

	protected void showAndFade() {
		// Stops any earlier fade so that showing twice never runs two timers.
		if (this.fadeTimer != null) {
			this.fadeTimer.stop();
			this.fadeTimer = null;
		}

		// Start by making the toast opaque.
		setOpacity(0.85f);
		super.setVisible(true);
		if (closeOnFocusLost) {
			addWindowFocusListener(this);
		}

		// A display time of zero or less keeps the toast open until it is dismissed.
		if (displayTime > 0) {
			// the opacity starts above 1 so the toast stays visible before fading out
			final float []opacity = new float[]{0.85f + displayTime / 1000f};

			// create a timer
			this.fadeTimer = new Timer(20, e -> {
                // reduce the opacity
                opacity[0] -= 0.02f;
                // Each 20 ms tick removes 0.02. For 8000 ms the counter starts at 8.85, drops
                // below 0.7 after about 408 ticks (8.2 s) and reaches 0 after about 443 ticks (8.9
                // s). Opacity stays at 0.85 until the counter falls below 0.7.
                if (opacity[0] <= 0) {
                    // close the tooltip
                    dismiss();
                } else if (opacity[0] < 0.7) {
                    // apply the opacity
                    setOpacity(opacity[0]);
                }
            });

			// start the timer
			this.fadeTimer.start();
		}
	}

	/**
	 * Disposing fires windowClosed, which NotificationManager uses to drop the toast and restack
	 * the rest.
	 */
	protected void dismiss() {
		if (this.fadeTimer != null) {
			this.fadeTimer.stop();
			this.fadeTimer = null;
		}
		// Removing a listener that was never added has no effect, so this is harmless when
		// closeOnFocusLost was false.
		removeWindowFocusListener(this);
		super.setVisible(false);
		super.dispose();
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		// Only focus moving to the main frame closes the toast. Focus moving to other windows
		// leaves it open.
		if (closeOnFocusLost && e.getOppositeWindow() == SimphyFrame.instance) {
			dismiss();
		}
	}
}
