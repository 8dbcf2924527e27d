package org.dornenor.simphy.input;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.logging2.TaggedLogger;

/**
 * A generic mouse tracker. Tracks position and button events of the mouse.
 */
public class MouseTracker extends Object
    implements MouseListener, MouseMotionListener, MouseWheelListener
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
    private Vector2[] touchPoints = new Vector2[2];
    
    
    /**
     * Never assigned after this, so isActive() returns false.
     */
    private boolean active = false;
    
    private TaggedLogger logger = TaggedLogger.forTag("GestureDetector");

 
    public MouseTracker(){
    	
    }
    
    /**
     * @return buttons
     */
    public Map<Integer, ButtonState2> getButtons(){
    	// Returns the live map, not a copy, so changes made through it change this tracker's
    	// state.
    	return buttons;
    }
    
    /**
     * Returns whether the given button has pending clicks.
     * 
     * @param button
     * @return boolean
     */
    public boolean isPressed(int button){
		// A button gets an entry only after its first event, so a button never seen reads as false
		// here and in the other per-button queries.
		ButtonState2 bs = buttons.get(button);
        if(bs == null) return false;

        // Reports pending clicks from the button state, not whether the button is down right now.
        return bs.hasClicks();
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
    public boolean isAnyPressed(){
		// Stops at the first held button. Plain moves also create an entry, under
		// MouseEvent.NOBUTTON (0).
		Iterator<ButtonState2> itr = buttons.values().iterator();
		
		while(itr.hasNext()){	
			ButtonState2 bs = itr.next();
			if(bs != null){
				if(bs.isHeld())
					return true;
			}
		}
		
		return false;
    }

    /**
     * @return boolean
     */
    public boolean isClicked(int button){
	    ButtonState2 bs = buttons.get(button);
	    if(bs == null) return false;

	    // Reads the held flag, which stays true from mousePressed until mouseReleased.
	    return bs.isHeld();
    }
    
    /**
     * @return boolean
     */
    public boolean isAnyHeld(){
		Iterator<ButtonState2> itr = buttons.values().iterator();
		
		while(itr.hasNext()){	
			ButtonState2 bs = itr.next();
			if(bs != null){
				// Tests the released flag of each button, not the held flag.
				if(bs.isReleased())
					return true;
			}
		}
		
		return false;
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

	    // Reads the released flag, which mouseReleased sets and which stays set until the button
	    // is reset.
	    return bs.isReleased();
    }

    /**
     * Returns the current cursor position.
     * 
     * @return Point
     */
    public Point getPosition(){
        // The stored Point itself is returned. Handlers replace it with a new Point on each event
        // and never mutate it.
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
	    	    
	    // Only this button's state is reset. Wheel ticks, the moved flag and the gesture values are
	    // kept.
	    bs.reset();
    }


    /**
     * Clears button states, wheel ticks and gesture values.
     */
    public void reset(){
	    // Scale and rotation go back to their identity values, 1 and 0. The gesture vector is not
	    // cleared.
	    for(ButtonState2 bs : buttons.values()){
	    	bs.reset();    
	    }

        moved = false;
    	wheelTicks = 0;
    	
	    scale = 1.0f;
	    rotation = 0.0f;
    }

    public boolean hasWheelTicks(){
    	// Only the sum is checked, so ticks that cancel out, such as +2 then -2, report false.
    	if(this.wheelTicks != 0){
    		return true;
    	}
    	
    	return false;
    }
    
    
    public boolean isActive(){
    	return active;
    }

    
    /**
     * This class never writes the array, so its two slots stay null unless a caller fills them.
     */
    public Vector2[] getTouchPoints(){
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
		
        int id = e.getButton();

        ButtonState2 bs = buttons.get(id);
        if(bs == null){
        	// The first event for a button creates its state, keyed by the AWT button number.
        	bs = new ButtonState2(id, MouseEvent.MOUSE_CLICKED, e.getModifiers());
        	buttons.put(id, bs);
        }
  
        // Replaces the stored count with the event's count, for example 2 for a double click. It
        // is not added to the old count.
        bs.setClickCount(e.getClickCount());
	}


	@Override
	public void mousePressed(MouseEvent e){
		position = new Point(e.getX(), e.getY());
		
        int id = e.getButton();

        ButtonState2 bs = buttons.get(id);
        if(bs == null){
        	bs = new ButtonState2(id, MouseEvent.MOUSE_PRESSED, e.getModifiers());
        	buttons.put(id, bs);
        }

        // Update the status
        bs.setHeld(true);
        bs.setEvent(MouseEvent.MOUSE_PRESSED, e.getModifiers());
	}


	@Override
	public void mouseReleased(MouseEvent e){
		position = new Point(e.getX(), e.getY());
		
        int id = e.getButton();

        ButtonState2 bs = buttons.get(id);
        if(bs == null){
        	bs = new ButtonState2(id, MouseEvent.MOUSE_RELEASED, e.getModifiers());
        	buttons.put(id, bs);
        }

        // Toggle the status
        bs.setHeld(false);
        // Released stays set after a later press, because mousePressed only sets held.
        bs.setReleased(true);
        
	    bs.setEvent(MouseEvent.MOUSE_RELEASED, e.getModifiers());

	}


	@Override
	public void mouseDragged(MouseEvent e){
		position = new Point(e.getX(), e.getY());

        int id = e.getButton();

        // Set on every drag and cleared only by reset().
        moved = true;
        position = new Point(e.getX(), e.getY());

        ButtonState2 bs = buttons.get(id);
        if(bs == null){
        	bs = new ButtonState2(id, MouseEvent.MOUSE_DRAGGED, e.getModifiers());
        	buttons.put(id, bs);
        }

        // Update the flag
        if(id != MouseEvent.NOBUTTON) bs.setHeld(true);
	    bs.setEvent(MouseEvent.MOUSE_DRAGGED, e.getModifiers());
	}


	@Override
	public void mouseMoved(MouseEvent e){
		// Moves without a button also set moved, so isDragging() means the mouse moved since
		// the last reset.
		moved =true;
		
        position = new Point(e.getX(), e.getY());

        // Motion with no button reports MouseEvent.NOBUTTON, so plain moves update the state
        // stored under key 0.
        int id = e.getButton();

        ButtonState2 bs = buttons.get(id);
        if(bs == null){
        	bs = new ButtonState2(id, MouseEvent.MOUSE_MOVED, e.getModifiers());
        	buttons.put(id, bs);
        }

	    bs.setEvent(MouseEvent.MOUSE_MOVED, e.getModifiers());
	}


	/** MouseWheelListener methods. */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e){
		// Ticks add up until reset(). For example, 3 then -1 gives 2.
		wheelTicks += e.getWheelRotation();
	}

	
	@Override
	public void mouseEntered(MouseEvent e){
		
        // Enter and exit only update buttons that already have state. They never create entries or
        // move the position.
        int id = e.getButton();

        ButtonState2 bs = buttons.get(id);
        if(bs != null){
	        bs.setEvent(MouseEvent.MOUSE_ENTERED, e.getModifiers());
        }
	}


	@Override
	public void mouseExited(MouseEvent e){
		
        int id = e.getButton();

        ButtonState2 bs = buttons.get(id);
        if(bs != null){
	        bs.setEvent(MouseEvent.MOUSE_EXITED, e.getModifiers());
        }
	}

} // End class
