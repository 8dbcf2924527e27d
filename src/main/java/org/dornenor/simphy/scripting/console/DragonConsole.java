package org.dornenor.simphy.scripting.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A text console: coloured output above a command line. Output text may carry colour codes:
 * colorCodeChar followed by a foreground and a background code letter, where '-' keeps the
 * current colour and '0' restores the default (so "&r-" turns the text red and "&00" resets).
 * Two colorCodeChars in a row give the character itself. Entered commands go to the
 * CommandProcessor; the up and down keys (or shift + left/right) walk the earlier commands.
 */
public class DragonConsole extends JPanel {

	private static final long serialVersionUID = 1L;

	public char colorCodeChar = '&';
	/** Two-letter colour codes (foreground, background) used for the kinds of messages. */
	public String errorColor = "r-";
	public String systemColor = "c-";
	public String logColor = "g-";

	private static final Color DEFAULT_FOREGROUND = new Color(0xd0d0d0);
	private static final Color DEFAULT_BACKGROUND = new Color(0x1e1e1e);

	private final JTextPane output = new JTextPane();
	private final JTextField input = new JTextField();
	private final StyledDocument document = output.getStyledDocument();
	private final List<String> history = new ArrayList<>();
	private int historyIndex = 0;
	private CommandProcessor processor;
	private Color foreground = DEFAULT_FOREGROUND, background = null;

	public DragonConsole() {
		super(new BorderLayout());
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 13);
		output.setEditable(false);
		output.setFont(font);
		output.setBackground(DEFAULT_BACKGROUND);
		input.setFont(font);
		input.setBackground(DEFAULT_BACKGROUND);
		input.setForeground(DEFAULT_FOREGROUND);
		input.setCaretColor(DEFAULT_FOREGROUND);
		input.addActionListener(e -> submit());
		input.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_UP || e.isShiftDown() && code == KeyEvent.VK_LEFT)
					recall(-1);
				else if (code == KeyEvent.VK_DOWN || e.isShiftDown() && code == KeyEvent.VK_RIGHT)
					recall(1);
			}
		});
		JScrollPane scroll = new JScrollPane(output);
		scroll.setPreferredSize(new Dimension(640, 360));
		add(scroll, BorderLayout.CENTER);
		add(input, BorderLayout.SOUTH);
	}

	public void setCommandProcessor(CommandProcessor processor) {
		this.processor = processor;
	}

	private void submit() {
		String command = input.getText();
		input.setText("");
		if (!command.isEmpty() && (history.isEmpty() || !history.get(history.size() - 1).equals(command)))
			history.add(command);
		historyIndex = history.size();
		appendWithoutProcessing(command + "\n");
		if (processor != null)
			processor.processCommand(command);
	}

	private void recall(int step) {
		if (history.isEmpty())
			return;
		historyIndex = Math.max(0, Math.min(history.size(), historyIndex + step));
		input.setText(historyIndex < history.size() ? history.get(historyIndex) : "");
	}

	/** Appends text, applying its colour codes. */
	public void append(String text) {
		StringBuilder run = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == colorCodeChar && i + 1 < text.length() && text.charAt(i + 1) == colorCodeChar) {
				run.append(c);
				i++;
			} else if (c == colorCodeChar && i + 2 < text.length() && isCode(text.charAt(i + 1)) && isCode(text.charAt(i + 2))) {
				insert(run.toString());
				run.setLength(0);
				foreground = pick(text.charAt(i + 1), foreground, DEFAULT_FOREGROUND);
				background = pick(text.charAt(i + 2), background, null);
				i += 2;
			} else {
				run.append(c);
			}
		}
		insert(run.toString());
	}

	/** Appends text as it is, in the current colours. */
	public void appendWithoutProcessing(String text) {
		insert(text);
	}

	public void appendErrorMessage(String message) {
		appendMessage(errorColor, message);
	}

	public void appendSystemMessage(String message) {
		appendMessage(systemColor, message);
	}

	/** Writes a message in the given colour code, then goes back to the colours before it. */
	private void appendMessage(String code, String message) {
		Color fg = foreground, bg = background;
		append("" + colorCodeChar + code);
		appendWithoutProcessing(message);
		foreground = fg;
		background = bg;
	}

	public void clearConsole() {
		try {
			document.remove(0, document.getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		foreground = DEFAULT_FOREGROUND;
		background = null;
	}

	/** The text shown, without colours. */
	public String getText() {
		return output.getText();
	}

	private void insert(String text) {
		if (text.isEmpty())
			return;
		SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, foreground);
		if (background != null)
			StyleConstants.setBackground(style, background);
		try {
			document.insertString(document.getLength(), text, style);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		output.setCaretPosition(document.getLength());
	}

	private static boolean isCode(char c) {
		return c == '-' || c == '0' || colorOf(c) != null;
	}

	private static Color pick(char code, Color current, Color standard) {
		if (code == '-')
			return current;
		if (code == '0')
			return standard;
		return colorOf(code);
	}

	/** Lower-case letters are the bright colours, upper-case the dark ones. */
	static Color colorOf(char code) {
		switch (code) {
		case 'w': return Color.WHITE;
		case 'W': return Color.LIGHT_GRAY;
		case 'k': return Color.BLACK;
		case 'K': return Color.DARK_GRAY;
		case 'x': return new Color(0xa0a0a0);
		case 'X': return new Color(0x606060);
		case 'r': return new Color(0xff5555);
		case 'R': return new Color(0xaa0000);
		case 'g': return new Color(0x55ff55);
		case 'G': return new Color(0x00aa00);
		case 'b': return new Color(0x5599ff);
		case 'B': return new Color(0x0000aa);
		case 'c': return new Color(0x55ffff);
		case 'C': return new Color(0x00aaaa);
		case 'y': return new Color(0xffff55);
		case 'Y': return new Color(0xaaaa00);
		case 'm': return new Color(0xff55ff);
		case 'M': return new Color(0xaa00aa);
		case 'o': return new Color(0xffaa00);
		case 'O': return new Color(0xaa5500);
		default: return null;
		}
	}
}
