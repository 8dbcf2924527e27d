package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.dyn4j.dynamics.BodyFixture;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.BrushPanel;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.resources.Messages;

/**
 * Shows a {@link BrushPanel} in a Modal Dialog
 *
 */
public class BrushDialog extends JDialog implements ActionListener
{	
	private static final long serialVersionUID = -1809110047704548125L;
	private boolean cancelled = true;
	private BrushPanel brushPanel;
	/**
	 * Scratch body that receives the new brush; the edited body changes only when the user saves.
	 */
	private SimphyBody previewBody = new SimphyBody();
	
	private BrushDialog(Window owner,SimphyBody bodyEdited) {
		super(owner,Messages.lookup("panel.brush.title"),ModalityType.APPLICATION_MODAL);
		
		// bodyEdited must not be null. Its fixtures are added to the scratch body as the same
		// objects.
		int n = bodyEdited.getFixtureCount();
		for(int i=0;i<n;i++) {
			BodyFixture fr = bodyEdited.getFixture(i);
			previewBody.addFixture(fr);
		}
		brushPanel = new BrushPanel(bodyEdited);
		JButton cb = new JButton(Messages.lookup("button.cancel"));
		JButton sb = new JButton(Messages.lookup("button.save"));
		sb.setActionCommand("save");
		cb.setActionCommand("cancel");
		sb.addActionListener(this);
		cb.addActionListener(this);
		JPanel c = new TintedPanel();
		c.setLayout(new FlowLayout(FlowLayout.LEFT));
		c.add(cb);
		c.add(sb);
		Container contentPane = getContentPane();			
		contentPane.setLayout(new BorderLayout());
		contentPane.add(brushPanel, BorderLayout.CENTER);
		contentPane.add(c, BorderLayout.PAGE_END);
		pack();
		// Centres on screen; editBrush then re-centres on the owner.
		setLocationRelativeTo(null);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if("cancel".equals(cmd))
		{
			setVisible(false);
			cancelled = true;
		}
		else
		{
			cancelled = false;
			setVisible(false);
			Brush b = brushPanel.getBrush();
			// No brush (solid or no fill chosen) or one without a current region is not applied;
			// the scratch body keeps its previous brush, which editBrush still copies to the body.
			if(b != null && b.getCurrentRegion() != null) {
				previewBody.setBrush(b);
			}
		}
		
	}
	
	/**
	 * Modifies an existing {@link Brush} of a {@link SimphyBody}.
	 *
	 * @param owner the owner window frame
	 * @param bodyEdited the body to modify
	 */
	public static final void editBrush(Window owner,SimphyBody bodyEdited) {
		BrushDialog dialog = new BrushDialog(owner,bodyEdited);
		dialog.setLocationRelativeTo(owner);
		dialog.setIconImage(Icons.sprite5x5.getImage());
		dialog.setVisible(true);
		if(!dialog.cancelled) {
			bodyEdited.setBrush(dialog.previewBody.getBrush());
		}
		// Runs whether the user saved or cancelled, after the brush has been read.
		dialog.brushPanel.releaseResources();
		dialog.dispose();
	}
}
