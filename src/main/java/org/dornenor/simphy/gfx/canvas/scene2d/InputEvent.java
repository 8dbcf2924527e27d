package org.dornenor.simphy.gfx.canvas.scene2d;

import org.dornenor.simphy.gfx.math.Vector2;

/**
 * Pointer and key input for actors. Positions are in scene (world) coordinates; pointer -1 marks
 * mouse moves that are not drags.
 */
public class InputEvent extends Event {
	private Type type;
	private float sceneX, sceneY;
	private int pointer, button, keyCode, scrollAmount;
	private char character;
	private Actor relatedActor;
	private boolean touchFocus = true;

	public void reset() {
		super.reset();
		relatedActor = null;
		button = -1;
		touchFocus = true;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public float getSceneX() {
		return sceneX;
	}

	public void setSceneX(float sceneX) {
		this.sceneX = sceneX;
	}

	public float getSceneY() {
		return sceneY;
	}

	public void setSceneY(float sceneY) {
		this.sceneY = sceneY;
	}

	public int getPointer() {
		return pointer;
	}

	public void setPointer(int pointer) {
		this.pointer = pointer;
	}

	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public char getCharacter() {
		return character;
	}

	public void setCharacter(char character) {
		this.character = character;
	}

	public int getScrollAmount() {
		return scrollAmount;
	}

	public void setScrollAmount(int scrollAmount) {
		this.scrollAmount = scrollAmount;
	}

	/** The actor the pointer came from (enter) or goes to (exit); may be null. */
	public Actor getRelatedActor() {
		return relatedActor;
	}

	public void setRelatedActor(Actor relatedActor) {
		this.relatedActor = relatedActor;
	}

	/**
	 * Writes the event position in the actor's local coordinates into out.
	 */
	public Vector2 toCoordinates(Actor actor, Vector2 out) {
		out.set(sceneX, sceneY);
		return actor.sceneToLocalCoordinates(out);
	}

	/**
	 * True for the touchUp the scene sends when it takes the touch focus away from a listener (for
	 * example because its actor was removed while pressed).
	 */
	public boolean isTouchFocusCancel() {
		return !touchFocus;
	}

	public void setTouchFocus(boolean touchFocus) {
		this.touchFocus = touchFocus;
	}

	public String toString() {
		return type.toString();
	}

	public static enum Type {
		touchDown, touchUp, touchDragged, mouseMoved, enter, exit, scrolled, keyDown, keyUp, keyTyped
	}
}
