/*
 * Translates JOGL NEWT input into AWT terms, so code written against AWT key codes and InputEvent
 * masks can handle NEWT events. Key codes go through AWTNewtEventFactory. Each NEWT modifier bit
 * is tested on its own and mapped to the matching AWT mask; other bits are dropped.
 */
package org.dornenor.simphy.gui;

import java.awt.event.InputEvent;

import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.MouseEvent;

import jogamp.newt.awt.event.AWTNewtEventFactory;

public class InputEventConverter {
  public static int toAwtKeyCode(KeyEvent event) {
    short newtKeyCode = event.getKeyCode();
    return AWTNewtEventFactory.newtKeyCode2AWTKeyCode(newtKeyCode);
  }

  public static int mouseModifiers(MouseEvent event) {
    int modifiers = event.getModifiers();
    // The mask starts empty and collects only the five modifiers tested below.
    int retMods = 0;
    if ((modifiers & MouseEvent.SHIFT_MASK) != 0) {
      retMods |= InputEvent.SHIFT_MASK;
    }
    if ((modifiers & MouseEvent.CTRL_MASK) != 0) {
      retMods |= InputEvent.CTRL_MASK;
    }
    if ((modifiers & MouseEvent.META_MASK) != 0) {
      retMods |= InputEvent.META_MASK;
    }
    if ((modifiers & MouseEvent.ALT_MASK) != 0) {
      retMods |= InputEvent.ALT_MASK;
    }
    if ((modifiers & MouseEvent.ALT_GRAPH_MASK) != 0) {
      retMods |= InputEvent.ALT_GRAPH_MASK;
    }

    // Only buttons 1 to 3 are mapped, as AWT *_DOWN_MASK bits in the same result as the modifier
    // masks; other buttons add nothing.
    if (event.getButton() == MouseEvent.BUTTON1) {
      retMods |= InputEvent.BUTTON1_DOWN_MASK;
    }
    if (event.getButton() == MouseEvent.BUTTON2) {
      retMods |= InputEvent.BUTTON2_DOWN_MASK;
    }
    if (event.getButton() == MouseEvent.BUTTON3) {
      retMods |= InputEvent.BUTTON3_DOWN_MASK;
    }

    return retMods;
  }

  /**
   * Same modifier mapping as for mouse events, without button bits.
   */
  public static int keyModifiers(KeyEvent event) {
    int modifiers = event.getModifiers();
    int retMods = 0;
    if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
      retMods |= InputEvent.SHIFT_MASK;
    }
    if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
      retMods |= InputEvent.CTRL_MASK;
    }
    if ((modifiers & KeyEvent.META_MASK) != 0) {
      retMods |= InputEvent.META_MASK;
    }
    if ((modifiers & KeyEvent.ALT_MASK) != 0) {
      retMods |= InputEvent.ALT_MASK;
    }
    if ((modifiers & KeyEvent.ALT_GRAPH_MASK) != 0) {
      retMods |= InputEvent.ALT_GRAPH_MASK;
    }

    return retMods;
  }
}
