/*
 * Holds one selected element with its index. clear drops the element and deactivates the action,
 * but getIndex still returns the last index until the next select.
 */
package org.dornenor.simphy.mouseactions;

public class IndexedSelectAction<E> extends MouseAction {

    private E selected;
    private int index = -1;

    public synchronized void select(E selected, int index) {
	super.active = true;
	this.selected = selected;
	this.index = index;
    }

    public synchronized void clear() {
	super.active = false;
	this.selected = null;
    }

    public synchronized E getSelected() {
	return selected;
    }
    
    public synchronized int getIndex() {
	return index;
    }
}
