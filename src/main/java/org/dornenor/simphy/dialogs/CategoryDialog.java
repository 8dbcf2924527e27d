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

import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.collision.Filter;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.panels.CategoryPanel;
import org.dornenor.simphy.resources.Messages;

/**
 * Allows user to input {@link CategoryFilter} settings 
 * for a {@link SimphyBody}.
 * 
 */
public class CategoryDialog extends JDialog implements ActionListener 
{
	private static final long serialVersionUID = -4163908262191446380L;
	/**
	 * Starts true, so closing the window from its title bar counts as cancel.
	 */
	private boolean cancelled = true;	
	
	protected CategoryPanel categoryPanel;

	private JButton cancelButton;
	private JButton applyButton;
	
	private CategoryDialog(Window owner, SimphyBody bodyEdited, boolean isMask) {
		super(owner,Messages.lookup("panel.category.title"),ModalityType.APPLICATION_MODAL);
		categoryPanel = new CategoryPanel(bodyEdited,isMask);
		cancelButton = new JButton(Messages.lookup("button.cancel"));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		applyButton = new JButton(Messages.lookup("button.apply"));
		applyButton.setActionCommand("apply");
		applyButton.addActionListener(this);
		JPanel bottomPanel = new TintedPanel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		bottomPanel.add(cancelButton);
		bottomPanel.add(applyButton);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(categoryPanel, BorderLayout.CENTER);
		contentPane.add(bottomPanel, BorderLayout.PAGE_END);
		
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if("cancel".equals(cmd))
		{
			cancelled = true;
			setVisible(false);
		}
		else if("apply".equals(cmd))
		{
			cancelled = false;
			setVisible(false);
		} 				
	}
	
	/**Modifies Filter settings for a {@link SimphyBody}.
	 * If the body is composite (i.e. instance of <code>COMBody</code>)
	 * then changes are applied to the fixtures of all its bodies.
	 * The user can enter a Category ID, or a mask value, depending
	 * on <code>isMask</code>.
	 * @param owner the owner window frame
	 * @param body the body to modify
	 * @param isMask value entered by user is a mask, if false,
	 * then it is a category ID
	 * @return always null
	 * @see CategoryFilter
	 * @see COMBody
	 * @see SimphyBody
	 */
	public static final Vector2 editCategory(Window owner,SimphyBody body, boolean isMask) {
		CategoryDialog dialog = new CategoryDialog(owner,body,isMask);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		if(!dialog.cancelled) {
			// One value from the panel, used as the mask or as the category ID depending on
			// isMask.
			int filter = dialog.categoryPanel.getCategory();
			if(body instanceof COMBody) 
			{
				// For a composite body every fixture of each member body is changed; getBodies is
				// iterated as Objects and each element must be a Body.
				for(Object o : ((COMBody)body).getBodies()) 
				{					
					for(BodyFixture f : ((Body)o).getFixtures()) 
					{
						if(isMask)
							applyMask(f,filter);
						else
							applyCategory(f,filter);
					}
				}
			}
			else 
			{
				for(BodyFixture f : body.getFixtures()) 
				{
					if(isMask)
						applyMask(f,filter);						
					else
						applyCategory(f,filter);
				}
			}
		}
		dialog.dispose();
		return null;
	}

	/**
	 * A fixture still holding the shared Filter.DEFAULT_FILTER gets a new CategoryFilter, so the
	 * shared instance is never changed. Integer.MAX_VALUE gives the new mask all 31 low bits set.
	 * Any other filter must already be a CategoryFilter or the cast throws.
	 */
	private static void applyCategory(BodyFixture f, int filter) 
	{
		Filter oldFilter = f.getFilter();
		if(oldFilter == Filter.DEFAULT_FILTER)
			f.setFilter(new CategoryFilter(filter, Integer.MAX_VALUE));
		else
			f.setFilter(new CategoryFilter(filter, ((CategoryFilter)oldFilter).getMask()));
	}

	/**
	 * Mirror of applyCategory: a default filter is replaced by one whose category has all 31 low
	 * bits set and whose mask is the entered value.
	 */
	private static void applyMask(BodyFixture f, int filter) 
	{
		Filter oldFilter = f.getFilter();
		if(oldFilter == Filter.DEFAULT_FILTER)
			f.setFilter(new CategoryFilter(Integer.MAX_VALUE, filter));
		else
			f.setFilter(new CategoryFilter(((CategoryFilter)oldFilter).getCategory(), filter));
	}
	
}
