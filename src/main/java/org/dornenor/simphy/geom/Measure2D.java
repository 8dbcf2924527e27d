package org.dornenor.simphy.geom;

import org.dornenor.simphy.gui.GuiManager;

/**
 * 2D label that shows a measured value.
 */
@SuppressWarnings("serial")
public abstract class Measure2D extends Label2D {
	
	public Measure2D(Point2D a, String string) {
		super(a, string);
	}

	public Measure2D(double x, double y, String string) {
		super(x, y, string);
	}

	public abstract double getValue();
	
	@Override
	public void dispose() {
		// Removes the global variable registered under the current name.
		GuiManager.globalVariables.remove(getName());
	}
	
	/*
	 * Accepts only identifier-like names; drops the old global variable entry
	 * if the shape has already been added.
	 */
	@Override
	public void setName(String name) {
		// Names must start with a letter followed by letters, digits or underscores; any other
		// name is ignored. update() still runs either way.
		if (	name != null 
			&&	name.matches("[a-zA-Z][a-zA-Z0-9_]*") 
			) {
				// The old entry is removed only once the shape has been added.
				if (ShapesManager.containsShape(this))
					GuiManager.globalVariables.remove(this.name) ;
				this.name = name;				
		}
		update();
	}
	
	@Override
	public String getInfo() {
		// Gives "name=equation", just the name, just the equation, or an empty string.
		String info = (showName? name : "");
		if (showEqn) {
			info += (showName? "=" : "") + getEquation();
		}
		return info;
	}
}
