package org.dornenor.simphy.input;

/**
 * Button state
 * 
 * <p>Stores button state, hold mode and click count
 */
public class ButtonState {
	/** Holds modes the button click can support */
	public static enum HoldMode {
		HOLD, NO_HOLD
	}

	/**
	 * Button status states
	 */
	public enum ButtonStatus {
		RELEASED, PRESSED, WAITING_FOR_RELEASE
	}

	/** The button hold state */
	private HoldMode holdMode = HoldMode.HOLD;
	/** The status of the button */
	private ButtonStatus status = ButtonStatus.RELEASED;
	/** The id of the button */
	private int id = 0;
	/** The number of press clicks */
	private int count = 0;
	/** Character used in key event */
	private char character = 0;

	/**
	 * Initialize a button with an id and the HOLD mode
	 * 
	 * @param id
	 */
	public ButtonState(int id) {
		this(id, HoldMode.HOLD);
	}

	/**
	 * Initialize a button with an id and hold mode
	 * 
	 * @param id
	 * @param holdMode
	 */
	public ButtonState(int id, HoldMode holdMode) {
		this.id = id;
		this.holdMode = holdMode;
	}

	/**
	 * Reset the counter for the button
	 */
	public synchronized void clearCount() {
		// Clearing the count also puts the button back to RELEASED.
		status = ButtonStatus.RELEASED;
		count = 0;
	}

	/**
	 * Set to not held
	 */
	public synchronized void release() {
		status = ButtonStatus.RELEASED;
	}

	/**
	 * Increase the counter for the button
	 * 
	 * @param clicks
	 */
	public synchronized void press(int clicks) {
		// While waiting for release, presses are ignored. A HOLD button therefore counts one press
		// until release() or clearCount().
		if (status != ButtonStatus.WAITING_FOR_RELEASE) {
			// Increase the counter
			this.count += clicks;

			// Change the status
			if (holdMode == HoldMode.HOLD) {
				// HOLD blocks further presses until release. NO_HOLD stays PRESSED, so later
				// presses keep adding to the count.
				status = ButtonStatus.WAITING_FOR_RELEASE;
			} else {
				status = ButtonStatus.PRESSED;
			}
		}
	}

	/**
	 * Press the button once
	 */
	public synchronized void tap() {
		press(1);
	}
	
	/**
	 * Consume the counter and tell whether it was positive
	 * 
	 * @return true if the button had clicks
	 */
	public synchronized boolean isPressed() {
		// Reading this consumes the count as consumeCount() does, so a second call can return
		// false.
		if (consumeCount() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Get the counter for the button and then re-initilize
	 * the counter to zero
	 * 
	 * @return The counter for the button
	 */
	public synchronized int consumeCount() {
		// Once released, the count is cleared after being read. A held HOLD button keeps its
		// count, so repeated reads return it again. For example, press(1) then two reads give 1
		// and 1; after release() the next read gives 1 and clears it.
		int value = this.count;

		// Depending on the button status
		if (value > 0) {
			// Check for release
			if (status == ButtonStatus.RELEASED) {
				// Reset
				this.count = 0;
			} else {
				// Depending on the hold mode
				if (holdMode == HoldMode.NO_HOLD) {
					// Mark as waiting for release
					status = ButtonStatus.WAITING_FOR_RELEASE;
					// Reset
					this.count = 0;
				}
			}
		}

		// Return the count value
		return value;
	}

	/**
	 * Gets the id of the button
	 * 
	 * @return id
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Get the hold mode of the button
	 * 
	 * @return HoldMode
	 */
	public HoldMode getHoldMode() {
		return this.holdMode;
	}

	/**
	 * Get the status of the button
	 * 
	 * @return ButtonStatus
	 */
	public ButtonStatus getStatus() {
		return status;
	}

	/**
	 * @return the character used in a keypress
	 */
	public char getCharacter() {
		return character;
	}

	/**
	 * Set the character used in a keypress
	 */
	protected void setCharacter(char c) {
		// Protected, so only this package and subclasses can set the character.
		character = c;
	}

} // End class
