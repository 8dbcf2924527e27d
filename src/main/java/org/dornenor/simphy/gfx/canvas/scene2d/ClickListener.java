package org.dornenor.simphy.gfx.canvas.scene2d;

/**
 * Detects clicks: a press and a release of the same pointer while over the actor. Also tracks
 * whether the pointer is over the actor and whether it is pressed, for drawing.
 */
public class ClickListener extends InputListener {
	private int button = java.awt.event.MouseEvent.BUTTON1;
	private int pressedPointer = -1;
	private int pressedButton = -1;
	private boolean pressed, over;

	/**
	 * Listens for the left button (AWT numbering, 1).
	 */
	public ClickListener() {
	}

	/**
	 * @param button the button to listen for, or -1 for any.
	 */
	public ClickListener(int button) {
		this.button = button;
	}

	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		if (pressed)
			return false;
		if (this.button != -1 && button != this.button)
			return false;
		pressed = true;
		pressedPointer = pointer;
		pressedButton = button;
		return true;
	}

	public void touchDragged(InputEvent event, float x, float y, int pointer) {
		if (pointer != pressedPointer)
			return;
		over = isOver(event.getListenerActor(), x, y);
	}

	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (pointer != pressedPointer)
			return;
		boolean touchUpOver = isOver(event.getListenerActor(), x, y);
		// A cancelled touch focus releases the press without clicking.
		if (touchUpOver && !event.isTouchFocusCancel() && (this.button == -1 || button == pressedButton))
			clicked(event, x, y);
		pressed = false;
		pressedPointer = -1;
		pressedButton = -1;
	}

	public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
		if (pointer == -1 || pointer == pressedPointer)
			over = true;
	}

	public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
		if (pointer == -1 || pointer == pressedPointer)
			over = false;
	}

	/** Called on a click; x and y are local to the actor. */
	public void clicked(InputEvent event, float x, float y) {
	}

	/** Whether the local point x, y is over the actor. */
	public boolean isOver(Actor actor, float x, float y) {
		return actor.hit(x, y, true) != null;
	}

	public boolean isPressed() {
		return pressed;
	}

	/** True while the pointer is over the actor or presses it. */
	public boolean isOver() {
		return over || pressed;
	}

	/** True while the actor is pressed and the pointer is still over it. */
	public boolean isVisualPressed() {
		return pressed && over;
	}

	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}
}
