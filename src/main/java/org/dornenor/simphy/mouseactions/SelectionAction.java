package org.dornenor.simphy.mouseactions;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.joint.Joint;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;

public class SelectionAction<E> extends MouseAction {

    private E selected;

    public synchronized void select(E selected) {
	// The old selection is cleared first, so only one object is marked selected.
	this.deselect();
	super.active = true;
	this.selected = selected;
	if (this.selected instanceof SimphyBody) {
	    // if the body is part of a compound body, select the compound
	    // body instead
	    for (COMBody parent : SimphyFrame.instance.simulation.getComBodies()) {
		// A body inside a compound is replaced by that compound. If several compounds contain it,
		// the last match in the list is kept.
		if (parent.containsBody((Body)selected)) {
		    this.selected = (E) parent;
		}
	    }
	    // mark it as selected
	    ((SimphyBody) this.selected).setSelected(true);
	} else if (this.selected instanceof Joint) {
	    // mark the joint as selected
	    ((Joint) this.selected).selected = true;
	}
	SimphyFrame.instance.glCanvas.setCursor(null);
    }

    public synchronized void deselect() {
	super.active = false;
	// deselect the currently selected object
	if (this.selected instanceof SimphyBody) {
	    ((SimphyBody) this.selected).setSelected(false);
	}
	// deselect the currently selected object
	if (this.selected instanceof Joint) {
	    ((Joint) this.selected).selected = false;
	}
	this.selected = null;
    }

    public synchronized E getSelected() {
	return selected;
    }
}
