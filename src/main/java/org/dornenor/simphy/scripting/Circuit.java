/*
 * Gives scripts one lazily created Circuit that looks up circuit elements by name, wraps them as
 * CircuitElement, and adds or fetches graph widgets for a wrapped element.
 */
package org.dornenor.simphy.scripting;

import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.gui.Grapher;
import org.dornenor.simphy.gui.GuiManager;

public class Circuit {
	
	static Circuit instance;
	
	protected static Circuit getInstance(){
		if(instance==null)
			instance = new Circuit();
		return instance;
	}
	
	public CircuitElement getElement(String elementName){
		CircuitElm element = CircuitManager.getElm(elementName);
		// A name the circuit manager cannot resolve yields null, not an empty wrapper.
		if(element==null)
			return null;
		else{
			return new CircuitElement(element);
		}
	}
	
	public Grapher addGraph(CircuitElement element){
		return GuiManager.addGraphWidget(element.elm);
	}
	
	public Grapher getGraph(CircuitElement element){
		return GuiManager.getGraphWidget(element.elm);
	}
}
