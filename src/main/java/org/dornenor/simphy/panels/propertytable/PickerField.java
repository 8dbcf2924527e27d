/*
 * A panel with a text field and an optional arrow button whose text is checked by
 * `ExpressionPicker.evaluate` on every edit, on Enter and on focus loss. Invalid text turns red,
 * and the exception message becomes its tooltip and `errorMessage`. The arrow builds a new picker
 * seeded with the current text and shows it by the button. Through `update`, a non-null string it
 * is sent replaces the text and is checked again.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

import org.dornenor.simphy.utilities.ComponentUtilities;

public class PickerField extends JPanel implements ActionListener, Observer{

	private ExpressionPicker picker;
	JButton arrowButton;
	JTextField textField;
	/**
	 * Saved so that valid text can return from red to the normal colour.
	 */
	Color defaultForeground;
	String[] choices;  
	/**
	 * Holds the message of the last failed check, or null after a successful one.
	 */
	String errorMessage=null;
	
	
	public PickerField(String initialTitle,String[] choices) {
		this(initialTitle,choices,true);
	}
	
	public PickerField(String initialTitle,String[] choices,boolean arrowDown) {
		
		this.choices = choices;
		
		picker = new ExpressionPicker(ComponentUtilities.findParentWindow(this),this,initialTitle,choices,true);
		
		arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13,13));
		
		
		textField = new JTextField();
		textField.setColumns(12);
		defaultForeground = textField.getForeground();
		textField.setVerifyInputWhenFocusTarget(false);
		textField.addFocusListener(
	            new FocusListener()
	            {
	              @Override
				public void focusGained (FocusEvent ev)
	              {
	                // Nothing to do
	              }

	              @Override
				public void focusLost (FocusEvent ev)
	              {
	            	// While the picker is showing, focus loss does not trigger a check.
	            	if (picker.isVisible()) return;
	            	validateText();
	              }
	            });
		
		
		// Checks on every document change, so the red marking follows the text as it is typed or
		// replaced.
		textField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateText();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				validateText();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				validateText();
			}
		});
	
		  
		  textField.getInputMap().put(
				  KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		  textField.getActionMap().put("check", new AbstractAction()
		  {
			@Override
			public void actionPerformed (ActionEvent e)
			  {
				validateText();
			  }
			
		  });
		  // Goes through the document listener, so the initial title is checked during
		  // construction.
		  textField.setText(initialTitle);	


		arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13,13));

		setOpaque(false);
		setLayout(new BorderLayout());
		add(textField,BorderLayout.CENTER);
		// With `arrowDown` false no button is added and no picker can be opened from this field.
		if (arrowDown) {
			add(arrowButton,BorderLayout.EAST);
			arrowButton.addActionListener(this);
		}

		setBorder(null);
		  
		setVerifyInputWhenFocusTarget(false);
	}

	/**
	 * 
	 * @return true if the picker field has a valid entry, false marks the field red and on mouseover
	 * the tooltip describes the reason for the invalid entry. 
	 */
	public boolean validateText() {
		String value = textField.getText();
		try {
			// Any exception from evaluate marks the text invalid, and its message becomes the
			// tooltip. Null or empty text is not evaluated: it counts as valid and, like valid
			// text, clears any earlier error colour and tooltip.
			if (value != null && !value.isEmpty())
				picker.evaluate(value);
			errorMessage = null;
			textField.setForeground(defaultForeground);
			textField.setToolTipText(null);
			return true;
		}
		catch (Exception e) {
			textField.setForeground(Color.red);
			errorMessage = e.getMessage();
			textField.setToolTipText(e.getMessage());
			return false;
		}
	}
	

	public String getText() {
		return textField.getText();
	}
	
	public void setText(String value) {
		textField.setText(value);
		validateText();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		// A null argument leaves the text unchanged.
		if (arg == null)
			return;
		textField.setText((String)arg);
		validateText();
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Rebuilt on each click, so the picker starts from the current text and the window found
		// at that moment.
		picker = new ExpressionPicker(ComponentUtilities.findParentWindow(this),this,textField.getText(),choices,true);
		picker.showNear(arrowButton);
	}
}
