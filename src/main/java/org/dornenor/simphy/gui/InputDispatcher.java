/*
 * Routes one frame of collected mouse and keyboard input into a Gui and reports whether any of it
 * was handled. dispatch works in a fixed order: gesture first, then each queued mouse event, then
 * wheel movement, then pending key bindings.
 */
package org.dornenor.simphy.gui;

import java.awt.event.MouseEvent;

import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyBinding;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * Dispatches input to the GUI
 */
public class InputDispatcher {
	protected final GestureListener mouseState; 
	protected final KeyboardHandler keyBindings;
	
	public InputDispatcher( KeyboardHandler keyboard, GestureListener mouse ){
		mouseState = mouse;
		keyBindings = keyboard;
	}
	
	public boolean dispatch( Gui gui ){
		boolean result = false;
		
		// A handled gesture returns at once, so the mouse, wheel and key input for this call is
		// not delivered.
		result = gui.handleGesture(mouseState.gestureEvent);
		if(result) return true;
		
		// Wheel coordinates are the pointer position times the pixel scale factor, so 100 at
		// factor 2 becomes 200.
		int x = (int) (mouseState.getPosition().x*RenderUtilities.PIXEL_SCALE_FACTOR);
		int y = (int) (mouseState.getPosition().y*RenderUtilities.PIXEL_SCALE_FACTOR);
		
		for(MouseEvent event: mouseState.getEvents()){
			result |= gui.handleMouse(event);
		}
		
		if(mouseState.hasWheelMovement()) {
			result |= gui.handleMouseWheel(x, y, mouseState.getWheelDelta());
		}
		
		boolean keyResult = false;
		// Keys are offered only while a widget has focus or a popup owner is set. Once a key is
		// handled, all bindings are released afterwards.
		if( gui.getFocusedWidget() != null || gui.popupowner != null ){
			for( final KeyBinding b: keyBindings.keyStates.values() ){
				if( !b.isConsumed() && b.getKeyCode() != 0 ){
					keyResult |= gui.handleKey( b.getKeyCode(), b.isShiftDown(), b.isControlDown(), b.isAltDown(), b.isMetaDown() );
					if( keyResult ) b.consume();
				
				}
			}
		}
		if( keyResult ) keyBindings.releaseAll();
		
		if( !result && !keyResult ) return false;
		
		return true;
	}
}
