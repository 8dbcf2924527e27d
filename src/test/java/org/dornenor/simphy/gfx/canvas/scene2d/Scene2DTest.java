/*
 * Drives a Scene2D directly with mouse and key event ids, with no window, and checks the results.
 * It covers the click listener's over and pressed states, a touch that keeps following a drag and
 * is cancelled when its actor is removed, hit testing under transforms, keyboard focus and actions
 * run by update. Each test builds its scene with scene(), which maps canvas pixels to scene units
 * one to one with y flipped.
 */
package org.dornenor.simphy.gfx.canvas.scene2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.dornenor.simphy.gfx.canvas.scene2d.actors.FocusEvent;
import org.junit.jupiter.api.Test;

class Scene2DTest {
	/**
	 * These ids equal AWT's MouseEvent.MOUSE_PRESSED, MOUSE_RELEASED and MOUSE_MOVED and
	 * KeyEvent.KEY_PRESSED.
	 */
	private static final int DOWN = 501, UP = 502, MOVE = 503, KEY_PRESSED = 401;
	private static final int LEFT = java.awt.event.MouseEvent.BUTTON1;

	/**
	 * A 200 x 100 canvas showing a 200 x 100 world: scene x = canvas x, scene y = 100 - canvas y.
	 */
	private static Scene2D scene() {
		Scene2D scene = new Scene2D();
		scene.handleResize(200, 100);
		Viewport v = scene.getViewport();
		// Canvas and screen sizes are both set to 200 x 100 so that the only conversion left is
		// the y flip stated above.
		v.canvasWidth = v.screenWidth = 200;
		v.canvasHeight = v.screenHeight = 100;
		return scene;
	}

	private static Actor actor(Scene2D scene, float x, float y, float w, float h) {
		Actor actor = new Actor();
		actor.setPosition(x, y);
		actor.setSize(w, h);
		scene.addActor(actor);
		return actor;
	}

	private static void mouse(Scene2D scene, int id, int x, int y) {
		// Every event is sent with the left button and a click count of 1.
		scene.handleMouseEvent(id, x, y, LEFT, 1, false, false, false);
	}

	@Test
	void clickingAButtonLikeActorCallsItsClickListener() {
		Scene2D scene = scene();
		// The button covers scene x 10 to 50 and y 10 to 30.
		Actor button = actor(scene, 10, 10, 40, 20);
		List<String> clicks = new ArrayList<String>();
		ClickListener listener = new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				clicks.add(Math.round(x) + "," + Math.round(y));
			}
		};
		button.addListener(listener);

		// Canvas (20, 80) is scene (20, 20), inside the button.
		mouse(scene, MOVE, 20, 80);
		assertTrue(listener.isOver());
		mouse(scene, DOWN, 20, 80);
		assertTrue(listener.isVisualPressed());
		// The release at canvas (25, 75) is scene (25, 25). Minus the button's (10, 10) position,
		// that gives local (15, 15).
		mouse(scene, UP, 25, 75);
		assertEquals(List.of("15,15"), clicks, "local coordinates of the release");

		// A press released outside the actor is no click.
		mouse(scene, DOWN, 20, 80);
		// Scene (150, 20) is outside the button, so the pressed look is dropped while the button
		// stays down.
		mouse(scene, MOVE, 150, 80);
		assertFalse(listener.isVisualPressed());
		mouse(scene, UP, 150, 80);
		assertEquals(1, clicks.size());
		assertFalse(listener.isOver());
	}

	@Test
	void aListenerThatTakesTheTouchFollowsTheDragUntilReleaseOrRemoval() {
		Scene2D scene = scene();
		Actor slider = actor(scene, 0, 0, 100, 20);
		List<String> seen = new ArrayList<String>();
		slider.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				seen.add("down " + Math.round(x));
				return true;
			}

			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				seen.add("drag " + Math.round(x));
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				seen.add((event.isTouchFocusCancel() ? "cancel " : "up ") + Math.round(x));
			}
		});
		// Canvas (30, 90) is scene (30, 10), local x 30.
		mouse(scene, DOWN, 30, 90);
		// The drag reaches scene x 150, beyond the 100-wide actor, but it is still delivered
		// because touchDown returned true.
		mouse(scene, MOVE, 150, 10);
		mouse(scene, UP, 160, 10);
		mouse(scene, DOWN, 40, 90);
		// Removal cancels the touch at its last point, x 40. The later release at x 50 reaches no
		// listener, so the list ends with cancel 40.
		slider.remove();
		mouse(scene, UP, 50, 90);
		assertEquals(List.of("down 30", "drag 150", "up 160", "down 40", "cancel 40"), seen);
		assertNull(slider.getScene());
	}

	@Test
	void hitsFollowDrawingOrderTransformAndTouchability() {
		Scene2D scene = scene();
		Actor below = actor(scene, 0, 0, 100, 100);
		Actor above = actor(scene, 40, 40, 20, 10);
		// hit takes scene coordinates. The actor added last is tested first, so above wins where
		// both overlap.
		assertSame(above, scene.hit(45, 45, true));
		above.setRotation(Math.PI / 2); // now 10 wide and 20 high about its center (50, 45)
		assertSame(above, scene.hit(50, 54, true));
		// Point (42, 45) falls outside the turned 45 to 55 width, so it hits the actor below.
		assertSame(below, scene.hit(42, 45, true));
		above.scaleTo(3, 1);
		assertSame(above, scene.hit(50, 35.5f, true));
		above.setTouchable(false);
		assertSame(below, scene.hit(50, 45, true));
		// With false as the third argument, untouchable actors are still hit.
		assertSame(above, scene.hit(50, 45, false));
		below.setVisible(false);
		// Only below covers (10, 10), and invisible actors are not hit.
		assertNull(scene.hit(10, 10, true));
	}

	@Test
	void pressingAnActorGivesItTheKeyboard() {
		Scene2D scene = scene();
		// The actors cover scene x 0 to 50 and 100 to 150, both from y 0 to 50.
		Actor first = actor(scene, 0, 0, 50, 50), second = actor(scene, 100, 0, 50, 50);
		List<String> seen = new ArrayList<String>();
		first.addListener(new FocusListener() {
			public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
				seen.add("first " + focused);
			}
		});
		second.addListener(new InputListener() {
			public boolean keyDown(InputEvent event, int keycode) {
				seen.add("key " + keycode);
				return true;
			}
		});
		assertFalse(scene.handleKeyEvent(KEY_PRESSED, 65, 'a'), "nothing has the keyboard yet");
		// Canvas (10, 90) is scene (10, 10) inside first, so this press gives first the keyboard.
		mouse(scene, DOWN, 10, 90);
		mouse(scene, UP, 10, 90);
		// Pressing second moves the focus, which first hears as false. The key then goes to
		// second's keyDown, and handleKeyEvent returns true.
		mouse(scene, DOWN, 110, 90);
		assertTrue(scene.handleKeyEvent(KEY_PRESSED, 65, 'a'));
		assertEquals(List.of("first true", "first false", "key 65"), seen);
	}

	@Test
	void updateRunsActionsAndRemoveActorTakesTheActorOut() {
		Scene2D scene = scene();
		Actor actor = actor(scene, 0, 0, 10, 10);
		Actions actions = Actions.getInstance();
		actor.setAction(actions.sequence(actions.moveTo(50, 20, 1), actions.alpha(0.5f, 0), actions.removeActor()));
		for (int i = 0; i < 10; i++)
			scene.update(0.1f);
		assertEquals(50, actor.getX(), 1e-4);
		assertEquals(20, actor.getY(), 1e-4);
		scene.update(0.1f);
		// The alpha action starts on the update after the move ends and sets opacity to 0.5 as 50
		// percent.
		assertEquals(50, actor.getOpacity());
		assertTrue(scene.getActors().contains(actor));
		// removeActor runs one update later still, and the finished sequence is detached.
		scene.update(0.1f);
		assertFalse(scene.getActors().contains(actor));
		assertNull(actor.getAction());
	}
}
