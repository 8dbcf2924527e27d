/*
 * Keeps the input state of one mouse button: the last event type and modifier mask, the click
 * count, held and released flags, and a consumed flag that marks whether new input has arrived.
 * setEvent and setClickCount clear consumed, and consumePending reports it and sets it again.
 * setEvent and resolveDrag keep a pressed flag that lets a drag that followed a press be read back
 * as a press.
 */
package org.dornenor.simphy.input;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class ButtonState2 {

	
	/**
	 * Id of the last MouseEvent passed to setEvent, or 0 after reset.
	 */
	private int eventType;

    private int button;

    private int clickCount;

    private boolean held;

    private boolean released;

	/**
	 * Modifier mask from getModifiers, which the Shift, Ctrl and Alt checks below test with
	 * KeyEvent masks.
	 */
	private int modifiers = 0;
	
	
	/**
	 * Starts true, so a new state reports nothing pending until setEvent or setClickCount runs.
	 */
	private boolean consumed = true;
	
	/**
	 * Only setEvent and resolveDrag change this flag, and reset leaves it as it is.
	 */
	private boolean pressed = false;
    
	
	public ButtonState2(int button, int eventType, int modifiers) {
        this.button = button;
        this.clickCount = 0;
        this.held = false;
        this.released = false;
        this.eventType = eventType;
        this.modifiers = modifiers;
        
    }

    /**
     * Only a press sets pressed and only a release clears it; any other event type leaves it
     * unchanged.
     */
    protected void setEvent(int eventType, int modifiers) {
    	this.eventType = eventType;
    	this.modifiers = modifiers;
    	this.consumed = false;
    	
    	if(this.eventType == MouseEvent.MOUSE_PRESSED) {
    		pressed = true;
    	}
    	
    	if(this.eventType == MouseEvent.MOUSE_RELEASED) {
    		pressed = false;
    	}
    }
    
    /**
     * For example, a press followed by a drag leaves eventType as MOUSE_PRESSED; pressed is then
     * cleared in every case, so a second call changes nothing.
     */
    protected void resolveDrag() {
    	if(pressed && eventType == MouseEvent.MOUSE_DRAGGED) {
    		eventType = MouseEvent.MOUSE_PRESSED;
    	}
    	
    	pressed = false;
    }
    
    
    /**
     * Returns the old flag and sets it to true, so the first call after new input returns false
     * and later calls return true.
     */
    public boolean consumePending() {
    	boolean wasConsumed = consumed;
    	consumed = true;
    	return wasConsumed;
    }
    
    public synchronized void setClickCount(int count) {
    	clickCount = count;
    	consumed = false;
    }

    public synchronized boolean hasClicks() {
        if (clickCount > 0)
            return true;
        else
            return false;
    }

    /**
     * Only a count of exactly 2 counts here, so a triple click (3) returns false.
     */
    public boolean isDoubleClick() {
        if (clickCount == 2)
            return true;
        else
            return false;
    }

    public int getClickCountValue() {
        return clickCount;
    }

    public synchronized void setHeld(boolean b) {
        held = b;
    }

    public synchronized boolean isHeld() {
        return held;
    }

    public synchronized void setReleased(boolean b) {
        released = b;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    /**
     * The button number and the pressed flag survive a reset.
     */
    public void reset() {
        clickCount = 0;
        held = false;
        released = false;
        eventType = 0;
        modifiers = 0;
        consumed = true;
    }
    
    public int getButton() {
    	return button;
    }

    public int getButtonNumber() {
        return button;
    }
    
    public int getEventType() {
    	return eventType;
    }
    
    /**
     * Checks if Shift-Key is down.
     *
     * @return true if down
     */
    public boolean isShiftDown() {
        if ((modifiers & KeyEvent.SHIFT_MASK) == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Checks if Control-Key is down.
     *
     * @return true if down
     */
    public boolean isCtrlDown() {
        if ((modifiers & KeyEvent.CTRL_MASK) == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Checks if Alt-Key is down.
     *
     * @return true if down
     */
    public final boolean isAltDown() {
        if ((modifiers & KeyEvent.ALT_MASK) == 0) {
            return false;
        }
        return true;
    }

    public final int getModifiers() {
        return modifiers;
    }
}
