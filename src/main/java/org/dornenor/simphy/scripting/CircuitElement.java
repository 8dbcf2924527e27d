/*
 * Wraps one circuit element for scripts, passing integer property indexes straight through to its
 * general values and its edit values.
 */
package org.dornenor.simphy.scripting;

import org.dornenor.simphy.circuit.CircuitElm;

public class CircuitElement {
	
	CircuitElm elm;
	
	CircuitElement(CircuitElm elm){
		this.elm = elm;
	}
	
	public Object getGeneralProperty(int property){
		return elm.getGeneralValue(property);
	}
	
	public void setGeneralProperty(int property, Object value){
		elm.setGeneralValue(property, value);
	}
	
	public Object getParam(int property){
		// Reads the value field of that index's edit info.
		return elm.getEditInfo(property).value;
	}
	
	public void setParam(int property, Object value){
		elm.setEditValue(property, value);
	}
	
}
