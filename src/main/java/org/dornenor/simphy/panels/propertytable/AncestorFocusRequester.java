/*
 * Asks the listened component for focus within its window when the component or one of its
 * ancestors is added or becomes visible, and by default stops listening after that first time.
 */
package org.dornenor.simphy.panels.propertytable;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class AncestorFocusRequester implements AncestorListener
{
	private boolean once;

	public AncestorFocusRequester()
	{
		this( true );
	}

	public AncestorFocusRequester(boolean once)
	{
		this.once = once;
	}


	@Override
	public void ancestorAdded(AncestorEvent e)
	{
		JComponent component = e.getComponent();
		component.requestFocusInWindow();

		// When once is false the listener stays attached, so focus is requested again on every
		// later ancestor addition.
		if (once)
			component.removeAncestorListener( this );

	}
	
	@Override
	public void ancestorMoved(AncestorEvent e) {}

	@Override
	public void ancestorRemoved(AncestorEvent e) {}
}
