package org.dornenor.simphy.gfx.canvas.scene2d.actors;

import org.dornenor.simphy.gfx.ShaderProgram;
import org.dornenor.simphy.gfx.canvas.scene2d.Actor;

/**
 * An actor that sizes itself to a preferred size and lays itself out again when that size
 * changes.
 */
public class WidgetActor extends Actor {
	/** The program last used to draw this actor; null makes the next draw choose again. */
	protected ShaderProgram currentShader;
	private boolean needsLayout = true;

	public float getPrefWidth() {
		return 0;
	}

	public float getPrefHeight() {
		return 0;
	}

	/**
	 * Sizes the actor to its preferred size and lays it out.
	 */
	public void pack() {
		setSize(getPrefWidth(), getPrefHeight());
		validate();
	}

	/**
	 * Lays the actor out if it was invalidated since the last layout.
	 */
	public void validate() {
		if (!needsLayout)
			return;
		needsLayout = false;
		layout();
	}

	/** Marks the actor for a new layout on the next validate. */
	public void invalidate() {
		needsLayout = true;
	}

	public boolean needsLayout() {
		return needsLayout;
	}

	/** Positions the actor's content; does nothing here. */
	public void layout() {
	}

	@Override
	protected void sizeChanged() {
		invalidate();
	}
}
