/*
 * Toggle counterpart of the icon toolbar button: a FlatLaf toggle button with the given icon and
 * toolbar-button styling.
 */
package org.dornenor.simphy.controls;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatToggleButton;

import javax.swing.ImageIcon;

public class IconToolBarToggleButton extends FlatToggleButton {
	public IconToolBarToggleButton(ImageIcon icon) {
		setIcon(icon);

		setButtonType(FlatButton.ButtonType.toolBarButton);
	}
}
