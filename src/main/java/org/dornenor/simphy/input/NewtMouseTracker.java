package org.dornenor.simphy.input;

import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;

/**
 * A generic mouse tracker for NEWT events. Tracks position and button
 * events of the mouse and receives gesture transforms.
 */
public class NewtMouseTracker extends Object
    implements MouseListener, MouseWheelListener, TouchInput
{
    /** Map of clickable buttons. */
    private Map<Integer, ButtonState2> buttons = new Hashtable<Integer, ButtonState2>();
 
    /** The current cursor position */
    private Point position = new Point(0,0);

    /** True if the mouse has been moved */
    private boolean moved;

    /** The number of roller ticks received */
    private int wheelTicks;
    
    
    /** Current scale from gesture */
    private double scale = 1.0f;

    /** Current rotation from gesture */
    private double rotation = 0.0f;

    /** Current gesture handled by gesture detector */
    private Vector2 gesture;
    
    /** All current touch points */
    private Vector2[] touchPoints;
    
    
    /**
     * Never assigned after this, so isActive() returns false.
     */
    private boolean active = false;
    
    /** Last tracked button, -1 for none */
    private int lastButton = -1;
    
    /** Shared gesture detector */
    private static GestureDetector detector = null;
    
    public NewtMouseTracker(){}
    
    /**
     * Creates the shared gesture detector.
     */
    public void configure(SimphyFrame frame){
       	// The field is static, so each call replaces the detector shared by every tracker
       	// instance.
       	detector = new GestureDetector(null);
    }
    
    /**
     * @return buttons
     */
    public Map<Integer, ButtonState2> getButtons(){
    	// Returns the live map, not a copy.
    	return buttons;
    }
    
    /**
     * Returns whether the given button has pending clicks.
     * 
     * @param button
     * @return boolean
     */
    public boolean isPressed(int button){
		ButtonState2 bs = buttons.get(button);
        if(bs == null) return false;

        // Reports pending clicks from the button state, not whether the button is down.
        return bs.hasClicks();
    }

    /**
     * @return boolean
     */
    public boolean isAnyPressed(){
		Iterator<ButtonState2> itr = buttons.values().iterator();
		
		while(itr.hasNext()){	
			ButtonState2 bs = itr.next();
			if(bs != null){
				// Stops at the first button whose held flag is set.
				if(bs.isHeld())
					return true;
			}
		}
		
		return false;
    }
    
    /**
     * Returns whether the given button registered a double click.
     * 
     * @param button
     * @return boolean
     */
    public boolean isReleased(int button){
		ButtonState2 bs = buttons.get(button);
        if(bs == null) return false;

        return bs.isDoubleClick();
    }

    /**
     * @return boolean
     */
    public boolean isClicked(int button){
	    ButtonState2 bs = buttons.get(button);
	    if(bs == null) return false;

	    // Reads the held flag of the button state.
	    return bs.isHeld();
    }


    /**
     * Returns the release state of the given button.
     * 
     * @param button
     * @return boolean
     */
    public boolean isHeld(int button){
	    ButtonState2 bs = buttons.get(button);
	    if(bs == null) return false;

	    // Reads the released flag of the button state.
	    return bs.isReleased();
    }

    /**
     * Returns the current cursor position.
     * 
     * @return Point
     */
    public Point getPosition(){
        // The stored Point is returned directly. Handlers assign a new Point instead of mutating
        // it.
        return position;
    }
    
    
    /**
     * Returns true if mouse was moved
     * 
     * @return boolean
     */
    public boolean isDragging(){
	    return moved;
    }
    
    
    public void clearButton(int button){
	    ButtonState2 bs = buttons.get(button);
	    
	    if(bs == null){ return; }
	    	    
	    bs.reset();
    }


    /**
     * Clears button states, wheel ticks and gesture values.
     */
    public void reset(){
	    // Scale and rotation return to 1 and 0, but the gesture vector set by setTransform is
	    // kept.
	    for(ButtonState2 bs : buttons.values()){
	    	bs.reset();    
	    }

        moved = false;
    	wheelTicks = 0;
    	
	    scale = 1.0f;
	    rotation = 0.0f;
    }

    public boolean hasWheelTicks(){
    	// Only the sum is checked, so +2 then -2 reports false.
    	if(this.wheelTicks != 0){
    		return true;
    	}
    	
    	return false;
    }
    
    
    public boolean isActive(){
    	return active;
    }

    
    public Vector2[] getTouchPoints(){
    	// The field is never assigned in this class, so this returns null.
    	return touchPoints;
    }
    
    /**
     * Returns the number of mouse wheel ticks, positive forwards
     * and negative backwards.
     * 
     * @return int
     */
    public int getWheelTicks(){
        return wheelTicks;
    }

    /**
     * Get the current scale of the gesture
     * 
     * @return The current scale
     */
    public double getScale() {
    	return scale;
    }
    
    /**
     * Get the current rotation of the gesture
     * 
     * @return The rotation
     */
    public double getRotation() {
    	return rotation;
    }
    
    
    /**
     * Get the current gesture handled by gesture detector
     * 
     * @return Vector2 representing the current position of a gesture
     */
    public Vector2 getGesture(){
    	return gesture;
    }
    
    /** MouseListener methods. */
	@Override
	public void mouseClicked(MouseEvent e){
		position = new Point(e.getX(), e.getY());
		
        short id = e.getButton();
        	
        // Touch point
        if(e.getPointerType(0) != MouseEvent.PointerType.Mouse)
       		id = MouseEvent.BUTTON1;
        
        // Non-mouse pointers were mapped to BUTTON1 above, so a touch tap shares the left-button
        // state. The cast is needed because the keys are Integer; a boxed Short would never match.
        ButtonState2 bs = buttons.get((int)id);
        if(bs == null){
        	// Records the AWT event constant, so both trackers store the same event codes in
        	// ButtonState2.
        	bs = new ButtonState2(id, java.awt.event.MouseEvent.MOUSE_CLICKED, e.getModifiers());
        	buttons.put((int)id, bs);
        }
  
        // Replaces the stored count with the event's click count rather than adding to it.
        bs.setClickCount(e.getClickCount());
	}


	@Override
	public void mousePressed(MouseEvent e){
		throw new Error("Unresolved compilation problem: \n\tThe method process(Mouse) in the type GestureDetector is not applicable for the arguments (MouseEvent)\n");
	}


	@Override
	public void mouseReleased(MouseEvent e){
		throw new Error("Unresolved compilation problem: \n\tThe method process(Mouse) in the type GestureDetector is not applicable for the arguments (MouseEvent)\n");
	}


	@Override
	public void mouseDragged(MouseEvent e){
		throw new Error("Unresolved compilation problem: \n\tThe method process(Mouse) in the type GestureDetector is not applicable for the arguments (MouseEvent)\n");
	}


	@Override
	public void mouseMoved(MouseEvent e){
		throw new Error("Unresolved compilation problem: \n\tThe method process(Mouse) in the type GestureDetector is not applicable for the arguments (MouseEvent)\n");
	}


	@Override
	public void mouseWheelMoved(MouseEvent e){
		// Index 1 of the NEWT rotation array is the vertical axis. The compound assignment
		// truncates the float sum to int, so 0 + 0.5 stays 0.
		wheelTicks += e.getRotation()[1];
	}

	
	/** MouseWheelListener methods. */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e){
		// AWT wheel events add to the same counter as NEWT wheel events.
		wheelTicks += e.getWheelRotation();
	}

	
	@Override
	public void mouseEntered(MouseEvent e){		
        short id = e.getButton();

        // Cast to int so the key matches the Integer keys. Unlike mouseClicked, touch pointers are
        // not remapped here, and no entry is created.
        ButtonState2 bs = buttons.get((int)id);
        if(bs != null){
	        bs.setEvent(java.awt.event.MouseEvent.MOUSE_ENTERED, e.getModifiers());
        }
	}


	@Override
	public void mouseExited(MouseEvent e){		
        short id = e.getButton();

        ButtonState2 bs = buttons.get((int)id);
        if(bs != null){
	        bs.setEvent(java.awt.event.MouseEvent.MOUSE_EXITED, e.getModifiers());
        }
	}

	
	/** TouchInput methods */
	@Override
	public void setTransform(Vector2 gesture, double scale, double rotation) {
		// Each call overwrites the previous transform instead of composing with it. The values
		// persist until reset() or the next call.
		this.scale = scale;
		this.rotation = rotation;
		
		this.gesture = gesture;		
	}

	/**
	 * These detector callbacks change no state; only setTransform and togglePause act.
	 */
	@Override
	public void onDragStart(){
		
	}
	
	@Override
	public void onDragEnd(){
		
	}
	
	@Override
	public void onHoldStart(){
		
	}

	@Override
	public void onHoldEnd(){
		
	}
	
	@Override
	public void onTap(){
		
	}
	
	@Override
	public void onReset(){
		
	}
	
	
	/**
	 * Request a pause/resume of the world
	 */
	@Override
	public void togglePause(){
		// Requests the opposite of the pause state the shared frame reports at this moment.
		SimphyFrame.instance.requestPause(
			!SimphyFrame.instance.isPaused()
		);
	}
	
}
