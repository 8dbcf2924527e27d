package org.dornenor.simphy.gfx.latex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.dornenor.simphy.geom.LatexPoint2D;
import org.dornenor.simphy.resources.Messages;

/**
 * Modal dialog to edit the LaTeX source of a {@link LatexPoint2D}, with a live preview.
 */
@SuppressWarnings("serial")
public class LatexEditor extends JDialog implements DocumentListener {

	private JTextArea latexText;
	private JLabel preview;
	/** Starts true so closing the window counts as a cancel. */
	private boolean cancelled = true;

	public LatexEditor(Window parent, String latex) {
		super(parent, "LaTeX", Dialog.ModalityType.APPLICATION_MODAL);
		latexText = new JTextArea(latex, 6, 50);
		latexText.getDocument().addDocumentListener(this);
		preview = new JLabel("", SwingConstants.CENTER);
		preview.setPreferredSize(new Dimension(400, 150));
		preview.setOpaque(true);
		preview.setBackground(Color.WHITE);
		preview.setBorder(BorderFactory.createEtchedBorder());

		JButton apply = new JButton(Messages.lookup("button.apply"));
		apply.addActionListener(e -> {
			cancelled = false;
			setVisible(false);
		});
		JButton cancel = new JButton(Messages.lookup("button.cancel"));
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(apply);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(new JScrollPane(latexText), BorderLayout.NORTH);
		content.add(preview, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		updatePreview();
		pack();
		setLocationRelativeTo(parent);
	}

	/** Shows the formula, or the parser's message when it does not parse. */
	private void updatePreview() {
		try {
			preview.setIcon(new TeXFormula(latexText.getText()).createTeXIcon(TeXConstants.STYLE_DISPLAY, 24f));
			preview.setText("");
		} catch (Exception ex) {
			preview.setIcon(null);
			preview.setText(ex.getMessage());
		}
	}

	/**
	 * Opens the editor on the shape's formula and stores the edited formula unless cancelled.
	 */
	public static void edit(Window window, LatexPoint2D shape) {
		LatexEditor editor = new LatexEditor(window, shape.getLatex());
		// application modal: returns after Apply, Cancel or closing
		editor.setVisible(true);
		if (!editor.cancelled)
			shape.setLatex(editor.latexText.getText());
		editor.dispose();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		updatePreview();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updatePreview();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updatePreview();
	}
}
