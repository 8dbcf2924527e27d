package org.dornenor.simphy.dialogs;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

/**
 * The Help › About box: program title and version, the licence in force and who it is registered
 * to, and the Java runtime.
 */
public class AboutDialog {

	private AboutDialog() {
	}

	public static void showDialog(SimphyFrame frame) {
		JOptionPane.showMessageDialog(frame, aboutText(), Messages.lookup("menu.help.about"),
				JOptionPane.INFORMATION_MESSAGE, Icons.simphyLogoIcon);
	}

	/**
	 * The text of the box, as HTML.
	 */
	static String aboutText() {
		String title = MessageFormat.format(Messages.lookup("title"), Version.getVersion() + "." + Version.getDefaultLevel());
		StringBuilder text = new StringBuilder("<html><h2>").append(title).append("</h2>");
		text.append("Licence: ").append(Version.license.name());
		if (Version.userName != null && !Version.userName.isEmpty()) {
			text.append("<br>Registered to: ").append(Version.userName);
		}
		text.append("<br>Java ").append(System.getProperty("java.version"))
				.append(" (").append(System.getProperty("java.vendor")).append(")</html>");
		return text.toString();
	}
}
