/*
 * Turns AWT mouse, motion and wheel callbacks into per-button ButtonState2 entries keyed by button
 * number, plus shared fields for the last position, the last event type, the press point and time,
 * the wheel total and the extended modifiers. Each handler updates the position, creates the
 * button's state the first time it sees that button, sets its flags, appends the raw event and,
 * except on exit, clears idle. The query methods read these flags, and reset and hardReset clear
 * what the handlers have gathered. mouseReleased uses the recorded press time and point to turn a
 * short, small drag into a single click.
 */
package org.dornenor.simphy.input;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.logging2.TaggedLogger;

public class GestureListener implements MouseListener, MouseMotionListener, MouseWheelListener {

	/**
	 * Entries are created lazily by the handlers and never removed; a plain move is stored under
	 * the button its event reports.
	 */
	private Map<Integer, ButtonState2> buttonStates = new Hashtable<Integer, ButtonState2>();

	/**
	 * Every handler except mouseWheelMoved appends to this list; only reset clears it.
	 */
	private CopyOnWriteArrayList<MouseEvent> events = new CopyOnWriteArrayList<MouseEvent>();

	private Point position = new Point(0, 0);

	private Point pressPoint = new Point(0, 0);

	private int pressButton = 0;

	private long pressTime = 0;

	/**
	 * Id of the last handled mouse event; mouseReleased reads it before overwriting it, to see
	 * whether a drag came just before.
	 */
	private long eventType = 0;

	private boolean moving;

	private int wheelCount;

	private int lastButton = -1;

	private boolean active = false;

	private TaggedLogger logger = TaggedLogger.forTag("GestureDetector");

	public boolean idle = true;
	public int clickCount = 0;
	/**
	 * Extended modifier mask of the most recent event, read by the Ctrl, Shift and Alt checks at
	 * the end.
	 */
	private int modifiersEx = 0;

	public GestureEvent gestureEvent = new GestureEvent();
	public void configure(SimphyFrame frame) {

	}

	public Map<Integer, ButtonState2> getButtonStates() {
		return buttonStates;
	}

	public ArrayList<PointerRecord> getGestures() {
		return null;
	}

	/**
	 * Lets each button's resolveDrag run, which ends any open press.
	 */
	public void cancelAll() {
		for (ButtonState2 s : buttonStates.values())
			s.resolveDrag();
	}

	/**
	 * Checks if a button resolved into click
	 */
	public boolean isClicked(int button) {
		ButtonState2 s = buttonStates.get(button);
		if (s == null)
			return false;
		return s.hasClicks();
	}

	public boolean isDoubleClicked(int button) {
		ButtonState2 s = buttonStates.get(button);
		if (s == null)
			return false;
		return s.isDoubleClick();
	}

	public boolean anyClicked() {
		for (ButtonState2 s : buttonStates.values())
			if (s != null) {
				if (s.hasClicks())
					return true;
			}
		return false;
	}

	public boolean anyHeld() {
		for (ButtonState2 s : buttonStates.values())
			if (s != null) {
				if (s.isHeld())
					return true;
			}
		return false;
	}

	public boolean isHeld(int button) {
		ButtonState2 s = buttonStates.get(button);
		if (s == null)
			return false;
		return s.isHeld();
	}

	public boolean anyReleased() {
		for (ButtonState2 s : buttonStates.values())
			if (s != null) {
				if (s.isReleased())
					return true;
			}
		return false;
	}

	public boolean isReleased(int button) {
		ButtonState2 s = buttonStates.get(button);
		if (s == null)
			return false;
		return s.isReleased();
	}

	public Point getPosition() {
		return position;
	}

	public boolean isMoving() {
		return moving;
	}

	public void resetButton(int b) {
		ButtonState2 s = buttonStates.get(b);
		if (s == null)
			return;
		s.reset();
	}

	/**
	 * Keys in buttonStates are kept; only their contents are reset.
	 */
	public void reset() {

		events.clear();
		for (ButtonState2 s : buttonStates.values()) {
			s.reset();
		}
		moving = false;
		wheelCount = 0;

		idle = true;
		gestureEvent.clear();
	}

	/**
	 * Runs reset, then sets every held flag to false and marks the listener idle.
	 */
	public void hardReset() {
		this.reset();
		for (ButtonState2 s : buttonStates.values()) {
			if (s != null) {
				s.setHeld(false);
			}
		}
		idle = true;
	}

	public boolean hasWheelMovement() {
		if (wheelCount == 0)
			return false;
		else
			return true;
	}

	/**
	 * True while a gesture (fling, pinch or its end) waits in gestureEvent to be handled.
	 */
	public boolean hasGesture() {
		return gestureEvent.type != GestureEvent.Type.NONE;
	}

	public boolean isDragging() {

		// True when clickCount is above 1 or the gesture event reports itself active.
		if (clickCount > 1 || gestureEvent.isActive())
			return true;

		return false;
	}

	public int getWheelDelta() {
		// The sign follows AppSettings.showWelcome: a total of 3 gives 3 when it is true and -3
		// when it is false.
		return AppSettings.showWelcome ? wheelCount : -wheelCount;
	}

	public boolean hasActivity() {
		// Reports no activity only when idle is set, no button is held and the wheel total is
		// zero.
		if (idle && !this.anyHeld() && wheelCount == 0)
			return false;
		else
			return true;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A new Point is made on every event, so a Point returned earlier by getPosition keeps its
		// old coordinates.
		position = new Point(e.getX(), e.getY());

		// update state
		int b = e.getButton();

		ButtonState2 bs = buttonStates.get(b);

		if (bs == null) {
			bs = new ButtonState2(b, MouseEvent.MOUSE_CLICKED, e.getModifiers());
			buttonStates.put(b, bs);
		}
		eventType = MouseEvent.MOUSE_CLICKED;
		bs.setClickCount(e.getClickCount());
		idle = false;
		events.add(e);
		modifiersEx = e.getModifiersEx();
	}

	/**
	 * Tests the BUTTON1, BUTTON2 and BUTTON3 down masks in that order and takes the first match:
	 * with buttons 1 and 3 down it returns BUTTON1, and with none down it returns NOBUTTON.
	 */
	public static int getButtonFromModifiers(MouseEvent e) {
		int b = MouseEvent.NOBUTTON;
		if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
			b = MouseEvent.BUTTON1;
		} else {
			if ((e.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) != 0) {
				b = MouseEvent.BUTTON2;
			} else {
				if ((e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0) {
					b = MouseEvent.BUTTON3;
				}
			}
		}
		return b;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		position = new Point(e.getX(), e.getY());
		int b = e.getButton();

		// Press time, button and point are kept for the short-drag click check in mouseReleased.
		pressTime = e.getWhen();
		pressButton = b;
		pressPoint.setLocation(e.getX(), e.getY());
		// update state
		ButtonState2 bs = buttonStates.get(b);
		if (bs == null) {
			bs = new ButtonState2(b, MouseEvent.MOUSE_PRESSED, e.getModifiers());
			buttonStates.put(b, bs);
		}
		bs.setHeld(true);
		eventType = MouseEvent.MOUSE_PRESSED;
		bs.setEvent(MouseEvent.MOUSE_PRESSED, e.getModifiers());
		events.add(e);
		idle = false;
		modifiersEx = e.getModifiersEx();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		position = new Point(e.getX(), e.getY());
		int b = e.getButton();
		if (b == MouseEvent.NOBUTTON)
			b = getButtonFromModifiers(e);
		// The gesture event is released on every button release, before any button state is
		// touched.
		gestureEvent.release();

		ButtonState2 s = buttonStates.get(b);

		if (s == null) {
			s = new ButtonState2(b, MouseEvent.MOUSE_RELEASED, e.getModifiers());
			buttonStates.put(b, s);
		}
		s.setHeld(false);
		s.setReleased(true);

		// For example, a press at (100,100) at time 1000 and a release at (120,130) at time 1150
		// after a drag gives a distance of about 36 and 150 ms elapsed, so the release counts as
		// one click; 200 ms or a distance of 50 fails the check.
		if (eventType == MouseEvent.MOUSE_DRAGGED && e.getWhen() - pressTime < 200 && pressPoint.distance(position) < 50f) {

			// Mouse might have deviated from the point of contact and may have
			// produced a drag event or multiple drag events instead of
			// producing a click event.
			s.setClickCount(1);
		}
		// A multi-click count from AWT replaces the count set above; a count of 1 does not.
		if (e.getClickCount() > 1) {
			s.setClickCount(e.getClickCount());
		}
		eventType = MouseEvent.MOUSE_RELEASED;
		s.setEvent(MouseEvent.MOUSE_RELEASED, e.getModifiers());
		events.add(e);
		idle = false;
		modifiersEx = e.getModifiersEx();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		position = new Point(e.getX(), e.getY());
		// When AWT reports NOBUTTON for the drag, the button is taken from the down masks instead.
		int b = e.getButton();
		if (b == MouseEvent.NOBUTTON)
			b = getButtonFromModifiers(e);

		moving = true;

		position = new Point(e.getX(), e.getY());

		ButtonState2 s = buttonStates.get(b);

		if (s == null) {
			s = new ButtonState2(b, MouseEvent.MOUSE_DRAGGED, e.getModifiers());
			buttonStates.put(b, s);
		}
		eventType = MouseEvent.MOUSE_DRAGGED;
		s.setHeld(true);
		s.setEvent(MouseEvent.MOUSE_DRAGGED, e.getModifiers());
		events.add(e);
		idle = false;
		modifiersEx = e.getModifiersEx();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		moving = true;
		position = new Point(e.getX(), e.getY());

		// Any move that does not report BUTTON1 ends a held BUTTON1 state, clearing held and
		// setting released as if the button had been let go.
		if (e.getButton() != MouseEvent.BUTTON1) {
			if (buttonStates.get(MouseEvent.BUTTON1) != null) {
				if (buttonStates.get(MouseEvent.BUTTON1).isHeld()) {
					buttonStates.get(MouseEvent.BUTTON1).setHeld(false);
					buttonStates.get(MouseEvent.BUTTON1).setReleased(true);
				}
			}
		}

		int b = e.getButton();

		ButtonState2 bs = buttonStates.get(b);

		if (bs == null) {
			bs = new ButtonState2(b, MouseEvent.MOUSE_MOVED, e.getModifiers());
			buttonStates.put(b, bs);
		}
		eventType = MouseEvent.MOUSE_MOVED;
		bs.setEvent(MouseEvent.MOUSE_MOVED, e.getModifiers());
		events.add(e);
		idle = false;
		modifiersEx = e.getModifiersEx();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Rotation is added to a running total that only reset sets back to zero; no event is
		// appended.
		wheelCount += SimphyFrame.IS_MAC ? e.getWheelRotation() : e
				.getWheelRotation();
		idle = false;
		modifiersEx = e.getModifiersEx();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Enter and exit update only a state that already exists and never create a new one.
		int b = e.getButton();
		ButtonState2 s = buttonStates.get(b);
		if (s != null) {
			s.setEvent(MouseEvent.MOUSE_ENTERED, e.getModifiers());
		}
		eventType = MouseEvent.MOUSE_ENTERED;
		events.add(e);
		idle = false;
	}

	/**
	 * Unlike the other handlers, this one leaves idle unchanged.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		int b = e.getButton();
		ButtonState2 s = buttonStates.get(b);
		if (s != null)
			s.setEvent(MouseEvent.MOUSE_EXITED, e.getModifiers());
		events.add(e);
		eventType = MouseEvent.MOUSE_EXITED;
	}

	public CopyOnWriteArrayList<MouseEvent> getEvents() {
		return events;
	}

	public int getClickCount() {
		return clickCount;
	}

	/**
	 * These checks read the extended mask of the latest event of any kind, while ButtonState2
	 * checks the old-style mask stored for each button.
	 */
	public boolean isCtrlDown() {
		if ((modifiersEx & MouseEvent.CTRL_DOWN_MASK) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isShiftDown() {
		if ((modifiersEx & MouseEvent.SHIFT_DOWN_MASK) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isAltDown() {
		if ((modifiersEx & MouseEvent.ALT_DOWN_MASK) == 0) {
			return false;
		} else {
			return true;
		}
	}
}
