/*
 * An ActionEvent that also carries the SimphyBody it concerns; the body is given at construction
 * and read back with getBody.
 */
package org.dornenor.simphy.events;

import java.awt.event.ActionEvent;

import org.dornenor.simphy.dynamics.SimphyBody;

public class BodyEvent extends ActionEvent {

	private static final long serialVersionUID = -5041631963145918442L;
	private SimphyBody body;

	public BodyEvent(Object source, int id, String command,SimphyBody body) {
		super(source, id, command);
		this.body=body;
		
	}

	public SimphyBody getBody() {
		return body;
	}

}
