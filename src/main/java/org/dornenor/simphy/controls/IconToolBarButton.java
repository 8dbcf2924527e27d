/*
 * A FlatLaf button showing the given icon, styled as a toolbar button.
 */
package org.dornenor.simphy.controls;

import com.formdev.flatlaf.extras.components.FlatButton;

import javax.swing.ImageIcon;

public class IconToolBarButton extends FlatButton {
	public IconToolBarButton(ImageIcon icon) {
		setIcon(icon);

		setButtonType(ButtonType.toolBarButton);
	}
}
