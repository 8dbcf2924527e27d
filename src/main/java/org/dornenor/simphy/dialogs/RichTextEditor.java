/*
 * Wraps an HTML-backed JTextPane in a scroll pane and turns Ctrl key strokes into rich-text
 * formatting through the editor's input and action maps. Whenever the document is replaced (in the
 * constructor, resetDocument or setText), the undo listener is moved from the old document to the
 * new one and the history is cleared. This keeps the shared UndoManager recording edits of the
 * current document alone. UndoListener and the undo and redo actions refresh each other's enabled
 * state and tooltip after every change to that history.
 */
package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.panels.propertytable.ColorPalettePopup;
import org.dornenor.simphy.utilities.MathUtils;

public class RichTextEditor extends JScrollPane {

	/**
	 * Replaced in the constructor by a pane built on an HTML document. It is package-visible, so
	 * the anonymous color action can reach it.
	 */
	JTextPane editor = new JTextPane();

	/**
	 * This listener is detached and reattached on every document swap, so undoManager only ever
	 * hears from the document the pane currently shows.
	 */
	protected UndoableEditListener undoListener = new UndoListener();

	protected UndoManager undoManager = new UndoManager();

	private UndoAction undoAction = new UndoAction();

	private HTMLDocument htmlDocument;

	private RedoAction redoAction = new RedoAction();

	private Action insertBreakAction = new DefaultEditorKit.InsertBreakAction();

	/**
	 * Built lazily on the first Ctrl F and then reused, so its observer and initial color come
	 * from that first use.
	 */
	ColorPalettePopup colorPicker;

	public RichTextEditor(String text) {
		super();
		HTMLEditorKit kit = new HTMLEditorKit();
		htmlDocument = (HTMLDocument) kit.createDefaultDocument();
		editor = new JTextPane(htmlDocument);
		editor.setContentType("text/html");
		editor.setPreferredSize(new Dimension(320, 200));
		editor.setText(text);
		// Reads the document back from the pane after setText, so the listener is attached to
		// whatever document the pane actually holds.
		htmlDocument = (HTMLDocument) editor.getDocument();
		htmlDocument.addUndoableEditListener(undoListener);
		editor.setText(text);
		editor.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		editor.setToolTipText("Ctrl C,V,A,B,I,U=defaults, Ctrl L=link, Ctrl F=Color, Ctrl Q  =Font size up, Ctrl W=Font Size down Ctrl-R=subscrript, Ctrl T=Superscript");

		InputMap inputMap = editor.getInputMap();
		ActionMap actionMap = editor.getActionMap();

		// getInputMap() with no argument is the WHEN_FOCUSED map, so these shortcuts fire only
		// while the editor has keyboard focus.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK), "bold");
		actionMap.put("bold", new StyledEditorKit.BoldAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK), "italic");
		actionMap.put("italic", new StyledEditorKit.ItalicAction());

		inputMap = editor.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK), "underline");
		actionMap.put("underline", new StyledEditorKit.UnderlineAction());
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK), "color");
		actionMap.put("color", new AbstractAction() {
			
			@Override
			public void actionPerformed(final ActionEvent event) {

				if (colorPicker == null) {
					colorPicker = new ColorPalettePopup(SwingUtilities.getWindowAncestor(editor),
							new Observer() {

								@Override
								public void update(Observable o, Object arg) {
									// A null argument is ignored; otherwise the chosen Color is
									// applied to the selection, or to the input attributes when
									// nothing is selected.
									if(arg!=null) {
										Color color = (Color) arg;
										Action action = new StyledEditorKit.ForegroundAction(text, color);
										action.actionPerformed(event);
									}
								}
							}, editor.getForeground());
				}
				// Anchors the popup at the caret. The magic caret position is used if one is set.
				// Otherwise the caret's view rectangle is used, and (0,0) is the fallback when no
				// rectangle is available or the offset is invalid.
				Point p = editor.getCaret().getMagicCaretPosition();
				if (p == null) {
					try {
						Rectangle r = editor.modelToView(editor.getCaretPosition());
						p = r != null ? r.getLocation() : new Point(0, 0);
					} catch (BadLocationException ex) {
						p = new Point(0, 0);
					}
				}
				colorPicker.showAt(editor, p.x, p.y);
			}
		});
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK), "link");
		actionMap.put("link", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The returned link inputs are not used here.
				insertLink();
			}

		});
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "subscript");
		actionMap.put("subscript", new SubscriptAction());

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK), "superscript");
		actionMap.put("superscript", new SuperscriptAction());
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK), "fontplus");
		actionMap.put("fontplus", new FontPlusAction());
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK), "fontminus");
		actionMap.put("fontminus", new FontMinusAction());
		
		// removes all character styling
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK), "normal");
		actionMap.put("normal", new NormalAction());
		
		// Discards the edits recorded by the second setText, so the user cannot undo the initial
		// content away.
		resetUndoState();
		this.setViewportView(editor);
		// Overrides the 320x200 size set earlier; the viewport adds scrollbars when the pane is
		// smaller than this.
		editor.setPreferredSize(new Dimension(240, 160));
		doLayout();
	}

	public void setEditorSize(int width, int height) {
		editor.setPreferredSize(new Dimension(width, height));
	}

	/**
	 * With no edits left, both refreshState calls disable their actions and restore the plain
	 * "Undo"/"Redo" tooltips.
	 */
	protected void resetUndoState() {
		undoManager.discardAllEdits();
		undoAction.refreshState();
		redoAction.refreshState();
	}

	/**
	 * Detaching first keeps edits on the discarded document out of the history. The new document
	 * is empty and uses default HTML settings.
	 */
	public void resetDocument() {
		Document document = editor.getDocument();
		if (document != null)
			document.removeUndoableEditListener(undoListener);
		HTMLEditorKit kit = new HTMLEditorKit();
		htmlDocument = (HTMLDocument) kit.createDefaultDocument();
		editor.setDocument(htmlDocument);
		htmlDocument = (HTMLDocument) editor.getDocument();
		htmlDocument.addUndoableEditListener(undoListener);
		resetUndoState();
	}

	public String getText() {
		return editor.getText();
	}

	/**
	 * Loads the text only after the listener is attached, then clears the history so the load
	 * itself cannot be undone.
	 */
	public void setText(String text) {

		Document document = editor.getDocument();

		if (document != null)
			document.removeUndoableEditListener(undoListener);

		htmlDocument = (HTMLDocument) new HTMLEditorKit().createDefaultDocument();

		editor.setDocument(htmlDocument);
		htmlDocument = (HTMLDocument) editor.getDocument();
		htmlDocument.addUndoableEditListener(undoListener);
		editor.setText(text);
		resetUndoState();
	}

	public void selectAll() {
		editor.selectAll();
	}

	private String[] insertLink() {
		String[] inputs = null;
		final JPanel pane = new JPanel(new BorderLayout(5, 5));
		JPanel labels = new JPanel(new GridLayout(0, 1, 2, 2));
		labels.add(new JLabel("Link Text", SwingConstants.RIGHT));
		labels.add(new JLabel("Link url", SwingConstants.RIGHT));

		pane.add(labels, BorderLayout.WEST);

		JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
		JTextField linkTextField = new JTextField("my link");
		controls.add(linkTextField);
		JTextField linkUrlField = new JTextField("www.google.com");
		controls.add(linkUrlField);

		pane.add(controls, BorderLayout.CENTER);

		if (JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), pane, "Insert Link", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return null;
		} else {
			inputs = new String[2];
			inputs[0] = linkTextField.getText();
			inputs[1] = linkUrlField.getText();
		}
		HTMLEditorKit kit = (HTMLEditorKit) editor.getEditorKit();
		try {
			// Both parts are escaped before being spliced into markup. For text a<b and url x"y,
			// the inserted markup is <a href="x&quot;y">a&lt;b</a>, with pop and push depth 0 and
			// A as the insert tag.
			kit.insertHTML(htmlDocument, editor.getCaretPosition(), "<a href=\"" + escapeHtml(linkUrlField.getText()) + "\">" + escapeHtml(linkTextField.getText()) + "</a>", 0, 0, HTML.Tag.A);
			editor.revalidate();
		} catch (BadLocationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inputs;
	}

	private static String escapeHtml(String s) {
		// "&" is replaced first so that the entities added by the later replacements keep their
		// ampersands. Done last, "<" would become "&lt;" and then "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	class UndoListener implements UndoableEditListener {
		public void undoableEditHappened(UndoableEditEvent e) {
			// Adding an edit drops any edits that could still be redone. That is why both actions
			// are refreshed, not just undo.
			undoManager.addEdit(e.getEdit());
			undoAction.refreshState();
			redoAction.refreshState();
		}
	}

	class UndoAction extends AbstractAction {
		public UndoAction() {
			super("Undo");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// A failed undo is printed and both states are still refreshed, since undoing
				// normally makes a redo available.
				undoManager.undo();
			} catch (CannotUndoException ex) {
				if (SimphyFrame.debugMode)
					System.out.println("Unable to undo: " + ex);
				ex.printStackTrace();
			}
			refreshState();
			redoAction.refreshState();
		}

		/**
		 * When undo is possible, the tooltip shows the manager's presentation name for the edit
		 * that would be undone.
		 */
		protected void refreshState() {
			if (undoManager.canUndo()) {
				setEnabled(true);
				putValue(Action.SHORT_DESCRIPTION, undoManager.getUndoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.SHORT_DESCRIPTION, "Undo");
			}
		}
	}

	class RedoAction extends AbstractAction {
		public RedoAction() {
			super("Redo");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Mirrors UndoAction; a failure is always printed to stderr.
				undoManager.redo();
			} catch (CannotRedoException ex) {
				System.err.println("Unable to redo: " + ex);
				ex.printStackTrace();
			}
			refreshState();
			undoAction.refreshState();
		}

		protected void refreshState() {
			if (undoManager.canRedo()) {
				setEnabled(true);
				putValue(Action.SHORT_DESCRIPTION, undoManager.getRedoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.SHORT_DESCRIPTION, "Redo");
			}
		}
	}

	class SubscriptAction extends StyledEditorKit.StyledTextAction {
		public SubscriptAction() {
			super(StyleConstants.Subscript.toString());
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);

			if (editor != null) {

				MutableAttributeSet attr = null;
				StyledEditorKit kit = getStyledEditorKit(editor);
				// Toggles by reading the subscript flag from the input attributes and inverting
				// it. For example, plain text gives isSet=true, and the selection becomes
				// subscript.
				boolean isSet = !StyleConstants.isSubscript(kit.getInputAttributes());

				attr = new SimpleAttributeSet();
				StyleConstants.setSubscript(attr, isSet);
				// replace=false merges the flag into the existing attributes, so bold or color on
				// the same text survive.
				setCharacterAttributes(editor, attr, false);
			}
		}
	}

	class SuperscriptAction extends StyledEditorKit.StyledTextAction {
		public SuperscriptAction() {
			super(StyleConstants.Superscript.toString());
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);

			if (editor != null) {

				MutableAttributeSet attr = null;
				StyledEditorKit kit = getStyledEditorKit(editor);
				// Superscript is a separate attribute from subscript, so setting one here does not
				// clear the other.
				boolean isSet = !StyleConstants.isSuperscript(kit.getInputAttributes());

				attr = new SimpleAttributeSet();
				StyleConstants.setSuperscript(attr, isSet);
				setCharacterAttributes(editor, attr, false);
			}
		}
	}

	class FontPlusAction extends StyledEditorKit.StyledTextAction {
		public FontPlusAction() {
			super(StyleConstants.FontSize.toString());
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);

			if (editor != null) {

				MutableAttributeSet attr = null;
				StyledEditorKit kit = getStyledEditorKit(editor);
				// StyleConstants.getFontSize returns 12 when no size is set. Plain text therefore
				// steps to 14.
				int size = StyleConstants.getFontSize(kit.getInputAttributes());

				attr = new SimpleAttributeSet();
				// The stepped size is passed to MathUtils.clamp together with the bounds 4 and 48.
				StyleConstants.setFontSize(attr, MathUtils.clamp(size + 2, 4, 48));
				setCharacterAttributes(editor, attr, false);
			}
		}
	}

	class FontMinusAction extends StyledEditorKit.StyledTextAction {
		public FontMinusAction() {
			super(StyleConstants.FontSize.toString());
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);

			if (editor != null) {

				MutableAttributeSet attr = null;
				StyledEditorKit kit = getStyledEditorKit(editor);
				// Reads the size the same way as FontPlusAction; from the default 12, size - 2
				// gives 10.
				int size = StyleConstants.getFontSize(kit.getInputAttributes());

				attr = new SimpleAttributeSet();
				StyleConstants.setFontSize(attr, MathUtils.clamp(size - 2, 4, 48));
				setCharacterAttributes(editor, attr, false);
			}
		}
	}

	class NormalAction extends StyledEditorKit.StyledTextAction {
		public NormalAction() {
			super("normal");
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);

			if (editor != null) {

				MutableAttributeSet attr = new SimpleAttributeSet();
				// replace=true with an empty set replaces the selection's character attributes and
				// resets the input attributes, so text typed afterwards is also unstyled.
				setCharacterAttributes(editor, attr, true);
			}
		}
	}
}
