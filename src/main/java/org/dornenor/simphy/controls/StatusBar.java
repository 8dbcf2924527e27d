package org.dornenor.simphy.controls;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Displays the cursor position and a short message
 * in a bar located at the bottom of the application window.
 */
public class StatusBar extends JPanel {

	/**
	 * Holds and manages the layout of this panel
	 */
	private BorderLayout layout = new BorderLayout();
	/**
	 * Shows the cursor position. Placed on the west side and hidden when the bar is built with
	 * hideCursor set to true.
	 */
	private JLabel cursorLabel = new JLabel();
	/**
	 * Message label
	 */
	private JLabel messageLabel = new JLabel();
	/**
	 * Simulation time elapsed
	 */
	private JLabel timerLabel = new JLabel();
	/**
	 * Indicates whether this status message is an error message or not.
	 */
	private boolean error;
	/**
	 * The text message
	 */
	private String message;

	/**
	 * Prepended to the rounded seconds by setElapsedTime(double).
	 */
	private String timeLabelPrefix = "Time (T):";

	/**
	 * Creates a new StatusBar.
	 */
	public StatusBar() {
		// By default the cursor position label stays visible.
		this(false);
	}

	/**
	 * Creates a new StatusBar according to the given mode.
	 *
	 * @param hideCursor true if the cursor bar should be hidden, false otherwise
	 */
	public StatusBar(boolean hideCursor) {
		initComponents();

		setName("statusBar");

		if (hideCursor) {
			this.cursorLabel.setVisible(false);
		}

		// set a nice border
		this.setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * Initializes the components for this panel
	 */
	private void initComponents() {
		this.messageLabel.setOpaque(false);
		this.messageLabel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Color.GRAY));
		this.timerLabel.setText("00:00:00");
		this.timerLabel.setOpaque(false);
		this.cursorLabel.setToolTipText(Messages.lookup("toolbar.simulation.timer"));
		this.cursorLabel.setText("info");
		this.cursorLabel.setOpaque(false);
		this.cursorLabel.setToolTipText(Messages.lookup("toolbar.simulation.mouseLocation"));
		this.setLayout(this.layout);
		this.layout.setHgap(1);
		this.layout.setVgap(1);
		this.add(this.cursorLabel, BorderLayout.WEST);
		this.add(this.messageLabel, BorderLayout.CENTER);
	}

	/**
	 * Sets the given message as a non-error message without a notification.
	 * A null message is treated as an empty one.
	 * @param message The message to display.
	 */
	public void showMessage(String message) {
		// A null message becomes an empty one. The two-argument overload uses the error flag as
		// the notification flag, so a non-error call never raises a toast.
		if (message == null) {
			showMessage("", false);
		} else {
			showMessage(message, false);
		}
	}

	/**
	 * Sets the message of the status bar.
	 * <p>
	 * If the given error is true, the message is shown in the status bar
	 * in red; otherwise only the default look and feel color is applied.
	 * If requested and no notification is open for the main window,
	 * an error or warning notification is shown as well.
	 *
	 * @param message The message to display
	 * @param error true if the message is an error message
	 * @param alsoShowNotification true to also show a notification toast
	 */
	public void showMessage(String message, boolean error, boolean alsoShowNotification) {
		this.error = error;
		this.message = message;

		if (this.error) {
			messageLabel.setForeground(Color.red);
		} else {
			// Non-error text follows the current look and feel's button foreground, so it matches
			// the active theme.
			Color defaultColor = UIManager.getLookAndFeelDefaults().getColor("Button.foreground");
			messageLabel.setForeground(defaultColor);
		}

		// The leading space keeps the text clear of the matte line on the label's left edge.
		messageLabel.setText(" " + this.message);

		// Show a notification toast as well.
		if (alsoShowNotification && !NotificationManager.getInstance().hasToastsFor(SimphyFrame.instance)) {
			ToastWindow toast = error
					? NotificationManager.getInstance().error(SimphyFrame.instance, null, message)
					: NotificationManager.getInstance().warning(SimphyFrame.instance, null, message);
			toast.setVisible(true);
		}
	}

	/**
	 * Sets the message contained in the status bar.
	 *
	 * @param message The message to display
	 * @param error true if the message is an error message
	 */
	public void showMessage(String message, boolean error) {
		// Errors always ask for a toast as well, subject to the one-open-toast check.
		showMessage(message, error, error);
	}

	/**
	 * Sets a plain message in the look and feel's text color, replacing any previous one.
	 *
	 * @param message the message to display
	 */
	public void setMessage(String message) {
		setMessage(message, UIManager.getLookAndFeelDefaults().getColor("Button.foreground"));
	}

	/**
	 * Sets the message in the given color and removes
	 * any previous messages.
	 *
	 * @param message the String describing the message
	 * @param color the color to use
	 */
	private void setMessage(String message, Color color) {
		// Any previous error state is cleared, whatever the color.
		this.error = false;
		this.message = message;
		messageLabel.setText(" " + this.message);
		messageLabel.setForeground(color);
	}

	/**
	 * Returns the text contained in this label
	 * @return the message
	 */
	public String getMessage() {
		// Returns the label text including its leading space, not the stored message field.
		return messageLabel.getText();
	}

	/**
	 * Set simulation time
	 */
	public void setElapsedTime(double seconds) {
		// There is no space before "sec", so a value of 2 reads "Time (T):" + rounded value +
		// "sec".
		timerLabel.setText(this.timeLabelPrefix + MathUtils.roundOffToPreferredSigFigures(seconds) + "sec");
	}
	/**
	 * Shows the mouse cursor position
	 *
	 * @param position current cursor position
	 */
	public void setCursorPosition(Vector2 position) {
		// The padding spaces keep the text away from the message label's border.
		this.cursorLabel.setText("  " + Messages.lookup("statusbar.cursor") + ": " + RenderUtilities.formatVector2(position) + "   ");
	}

	public void setCursorIcon(Icon icon) {
		this.cursorLabel.setIcon(icon);
	}
}
