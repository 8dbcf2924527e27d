package org.dornenor.simphy.controls;

import com.formdev.flatlaf.extras.components.FlatButton;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dialogs.ConfigDialog;

/**
 * A toolbar button that opens a settings panel in a popup below it. The panel is an instance of
 * the given class, built on the first click and kept for later ones.
 */
public class ControlButton extends FlatButton implements ActionListener {

	private final SimphyFrame frame;
	private final Class<? extends Component> panelClass;
	private JPopupMenu popup;

	/**
	 * @param frame the main window, which error reports are shown over
	 * @param panelClass class of the settings panel; it needs a public no-argument constructor
	 * @param tooltip the button's tooltip, may be null
	 * @param icon the button's icon
	 */
	public ControlButton(SimphyFrame frame, Class<? extends Component> panelClass, String tooltip, Icon icon) {
		this.frame = frame;
		this.panelClass = panelClass;
		setIcon(icon);
		setToolTipText(tooltip);
		setButtonType(ButtonType.toolBarButton);
		addActionListener(this);
	}

	/**
	 * A click shows the panel, or hides it when it is already shown.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (popup != null && popup.isVisible()) {
			popup.setVisible(false);
			return;
		}
		if (popup == null) {
			try {
				Component panel = panelClass.getDeclaredConstructor().newInstance();
				popup = new JPopupMenu();
				popup.add(panel);
			} catch (ReflectiveOperationException ex) {
				ConfigDialog.showError(frame, "Error", "Unable to open " + panelClass.getSimpleName(), ex);
				return;
			}
		}
		popup.show(this, 0, getHeight());
	}

	/**
	 * Hides the settings popup. The button itself stays shown; use setVisible(false) to hide it.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void hide() {
		if (popup != null) {
			popup.setVisible(false);
		}
	}

	/**
	 * Component.setVisible(false) hides through hide(), which here only closes the popup, so the
	 * button is hidden through the inherited hide().
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void setVisible(boolean visible) {
		if (visible || !isVisible()) {
			super.setVisible(visible);
			return;
		}
		hide();
		super.hide();
	}
}
