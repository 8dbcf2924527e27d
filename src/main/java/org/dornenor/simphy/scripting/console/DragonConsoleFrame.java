/*
 * Shows one DragonConsole in its own titled window, sized by pack and centred on the screen;
 * getConsole hands out that panel.
 */
package org.dornenor.simphy.scripting.console;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * A window holding one DragonConsole.
 */
public class DragonConsoleFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final DragonConsole console = new DragonConsole();

	public DragonConsoleFrame() {
		super("Console");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(console, BorderLayout.CENTER);
		pack();
		// Centring uses the size that pack has just set, so pack must run first.
		setLocationRelativeTo(null);
	}

	public DragonConsole getConsole() {
		return console;
	}
}
