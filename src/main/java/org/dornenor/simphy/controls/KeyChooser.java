/*
 * A panel with a key label and a clear button that records one keyboard key through a three-state
 * cycle. Clicking the label while no key is set gives it focus, and gaining focus moves it to
 * READY. A key press in READY stores the key code and moves to SET. Losing focus without a key
 * returns to NONE, and the clear button also returns to NONE. Every transition is shown by
 * updateView, which also resets the key code to -1 when entering NONE.
 */
package org.dornenor.simphy.controls;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

/**
 * JPanel for choosing an arbitrary keyboard key, including function/modifier
 * keys such as Shift etc.
 */
public class KeyChooser extends JPanel {

	JLabel keyLabel;

	JButton clearButton;

	/**
	 * -1 means no key is assigned; the focus and mouse listeners test for it to decide whether to
	 * enter READY.
	 */
	private int keyCode = -1;

	private static String noneText = Messages
			.lookup("panel.body.controllers.keychooser.nonekey");

	private static String acceptText = Messages
			.lookup("panel.body.controllers.keychooser.acceptkey");

	private static String noneTooltip = Messages
			.lookup("panel.body.controllers.keychooser.nonekey.tooltip");

	private static String acceptTooltip = Messages
			.lookup("panel.body.controllers.keychooser.acceptkey.tooltip");

	private static Color noneColor = Color.ORANGE.darker();
	private static Color readyColor = Color.green.darker();
	private static Color setColor = Color.gray.darker();

	private enum KeyState {
		NONE, READY, SET;
	}

	/**
	 * Only a keyPressed event while READY stores a key, so presses in NONE or SET are ignored.
	 */
	private KeyState state = KeyState.NONE;

	/**
	 * The dash array {1f} draws alternating one-pixel dashes and gaps, and drawing to w-1/h-1
	 * keeps the right and bottom edges inside the component.
	 */
	private static AbstractBorder readyBorder = new AbstractBorder() {

		public void paintBorder(Component c, Graphics g, int x, int y, int w,
				int h) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(Color.GRAY);
			g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_BEVEL, 0f, new float[] { 1f }, 0f));
			g2d.drawRect(x, y, w - 1, h - 1);
		}
	};

	public KeyChooser() {
		setLayout(new BorderLayout());

		keyLabel = new JLabel();
		keyLabel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// the key is accepted only when the keylabel is ready
				if (state != KeyState.READY)
					return;

				e.getModifiers();

				// Key presses reach the label only while it holds focus, which it can get only
				// after the click handler makes it focusable.
				keyCode = e.getKeyCode();

				state = KeyState.SET;
				updateView();
			}
		});
		keyLabel.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				if (keyCode == -1) {
					state = KeyState.READY;
					updateView();
				}
			}

			public void focusLost(FocusEvent e) {
				// updateView adds readyBorder in READY but never removes it, so every focus loss
				// clears it here.
				keyLabel.setBorder(null);
				if (keyCode == -1) {
					state = KeyState.NONE;
					updateView();
				} else
					keyLabel.setToolTipText("");
			}
		});
		keyLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Uses the panel's isEnabled, so a disabled chooser ignores clicks. A label that
				// already has a key stays unfocusable until it is cleared.
				if (keyCode == -1 && isEnabled()) {
					keyLabel.setFocusable(true);
					keyLabel.requestFocusInWindow();
				}
			}
		});

		clearButton = new JButton(Icons.menuCloseAltIcon);
		// disable till a key is assigned
		clearButton.setEnabled(false);
		clearButton.setPreferredSize(new Dimension(20, 20));

		clearButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				state = KeyState.NONE;
				updateView();
			}
		});

		// add components
		add(keyLabel, BorderLayout.CENTER);
		add(clearButton, BorderLayout.EAST);

		// set initial view
		state = KeyState.NONE;
		updateView();
	}

	/**
	 * The READY case leaves focusability and the clear button as they were. The NONE and SET cases
	 * make the label unfocusable again so that a later click is needed.
	 */
	private void updateView() {
		switch (state) {
		case NONE:
			// reset keyCode
			keyCode = -1;
			keyLabel.setText(noneText);
			keyLabel.setFocusable(false);
			keyLabel.setToolTipText(noneTooltip);
			keyLabel.setForeground(noneColor);
			clearButton.setEnabled(false);
			break;
		case READY:
			keyLabel.setBorder(readyBorder);
			keyLabel.setText(acceptText);
			keyLabel.setToolTipText(acceptTooltip);
			keyLabel.setForeground(readyColor);
			break;
		case SET:
			keyLabel.setText(getKeyText());
			clearButton.setEnabled(true);
			keyLabel.setFocusable(false);
			// reset tooltip
			keyLabel.setToolTipText("");
			keyLabel.setForeground(setColor);
			break;
		}
	}

	public int getKeyCode() {
		// The short cast keeps -1 as -1. Ordinary key codes, for example 65, pass through
		// unchanged.
		return (short) keyCode;
	}

	public String getKeyText() {
		return KeyEvent.getKeyText(keyCode);
	}

	/** Set the keycode and modifiers for the keychooser. */
	public void setKeyCode(int keyCode, int modifiers) {
		this.keyCode = (short) keyCode;
		// The state follows the given code: -1 gives NONE, and any other value gives SET, whose
		// label text comes from KeyEvent.getKeyText.
		state = keyCode == -1 ? KeyState.NONE : KeyState.SET;
		updateView();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Forwarding to the label makes it render disabled along with the panel.
		keyLabel.setEnabled(enabled);
	}

}
