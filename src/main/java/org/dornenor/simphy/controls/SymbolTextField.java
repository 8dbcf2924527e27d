package org.dornenor.simphy.controls;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A text field which provides convenience methods to input special
 * symbols such as &deg;, &pi;
 */
public class SymbolTextField extends BracketMatchingTextField implements KeyListener {

	private static final long serialVersionUID = 1L;

	public SymbolTextField(int columns) {
		super(columns);

		this.addKeyListener(this);
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		boolean isAlt = e.isAltDown();
		// A Ctrl+Alt combination does not count as Alt, so it inserts nothing.
		if (e.isAltDown() && e.isControlDown()) isAlt = false;
		String insert = "";

		// Matches on the key code of the released key.
		switch (e.getKeyCode()) {
			case KeyEvent.VK_O:
				insert = "\u00B0";	// degrees
				break;
			case KeyEvent.VK_P:
				insert = "\u03C0";	// pi
				break;
			default:
				break;
		}

		// skip unless alt is held and a symbol key was released
		if (!isAlt || insert.equals("")) return;

		int start = this.getSelectionStart();
		int end = this.getSelectionEnd();

		// remove the selected text
		if (start != end) {
			// The caret is taken before the text is replaced and restored only if it still lies
			// inside the shorter text.
			int pos = this.getCaretPosition();
			String text = this.getText();

			StringBuilder builder = new StringBuilder();
			builder.append(text.substring(0, start));
			builder.append(text.substring(end));

			this.setText(builder.toString());

			if (pos < builder.length()) this.setCaretPosition(pos);
		}

		String text = this.getText();

		// append the symbol only if no symbol is present yet
		if (text.indexOf(0xB0) == -1 && text.indexOf(0x3C0) == -1) {
			// The symbol always goes at the end of the text, whatever the caret position, because
			// substring(pos) is empty.
			int pos = text.length();
			StringBuilder builder = new StringBuilder();
			builder.append(text.substring(0, pos));
			builder.append(insert);
			builder.append(text.substring(pos));
			this.setText(builder.toString());
			this.setCaretPosition(pos + insert.length());
		}
		// The event is consumed even when nothing was inserted because a symbol was already
		// present.
		e.consume();
	}
}
