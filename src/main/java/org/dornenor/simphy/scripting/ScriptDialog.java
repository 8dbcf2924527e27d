/*
 * Manages one shared, modeless scripts dialog built around a single static ScriptsPanel. show()
 * works as a toggle: the first call builds and positions the dialog, and later calls hide it if it
 * is visible or else reload the current script and widget before showing it. A license whose
 * ordinal is below 2 gets the trial dialog instead.
 */
package org.dornenor.simphy.scripting;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

public class ScriptDialog extends JDialog {
	private ScriptDialog(final Window owner, Object widget , WorldSimulation w)  {
		// One instance, reset contents on show(), hide on close
		// Set title, modality
		super(owner, Messages.lookup("dialog.scripts.title"), ModalityType.MODELESS);

		// Create content only once
		if (scriptsPanel == null) {
			scriptsPanel = new ScriptsPanel(w);
		}
		else {
			// The panel is static, so a later construction reuses it and only reloads the current
			// script from ScriptManager.
			scriptsPanel.setScript(ScriptManager.getScript());
		}
		
		scriptsPanel.setWidget(widget);
 
		// Layout the dialog
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		contentPane.add(scriptsPanel, BorderLayout.CENTER);
	
		addWindowFocusListener(new WindowFocusListener() {
		
			@Override
			public void windowLostFocus(WindowEvent e) {
			}
			
			@Override
			public void windowGainedFocus(WindowEvent e) {
				// Reparses the script each time the dialog regains focus.
				scriptsPanel.reParseScript();
			}
		});
		
		pack();
		
	}

	private static ScriptsPanel scriptsPanel;
	
	protected Object widget;
	static ScriptDialog instance;
	protected WorldSimulation simulation;
	
	
	public static final void setScript(String script) {
		// Does nothing unless the dialog exists and is visible; the panel is then reloaded from
		// ScriptManager's current script.
		if ((instance==null)||!instance.isVisible()) return;
		scriptsPanel.setScript(ScriptManager.getScript());
	}

	public static final void show(final Window owner , Object widget , WorldSimulation w) {

		// Scripting is not available with a trial license
		if (Version.license.ordinal()<2) {
			SimphyFrame.instance.showTrialDialog();
			return;
  		}
		if (instance == null) {
			// Create the instance
			instance = new ScriptDialog(owner, widget , w);
			instance.setIconImage (Icons.sprite14x11.getImage() );
			// Base instance location relative to owner
			instance.setLocationRelativeTo(owner);
		} else {
			if(instance.isVisible()) {
				instance.hide();
				return;
			}
			// Reuses the existing dialog but refreshes the script and widget, since the panel
			// still holds content from its last showing.
			scriptsPanel.setScript(ScriptManager.getScript());
			scriptsPanel.setWidget(widget);
		}
		// Show the dialog
 
		instance.setVisible(true);
	}
}
