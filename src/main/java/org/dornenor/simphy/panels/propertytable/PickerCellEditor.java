/*
 * A table cell editor made of a text field with an arrow button beside it in one panel. The arrow
 * opens an `ExpressionPicker` created with this editor as its observer argument; `update` stores
 * the string it is sent and stops editing, or cancels on null. Enter and focus loss commit the
 * typed text. The `committed` flag tells `stopCellEditing` whether to keep the stored `value` or
 * to read the text field.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

import org.dornenor.simphy.SimphyFrame;

/**
 * The editor used by components for editing the cell
 * 
 */
public class PickerCellEditor extends DefaultCellEditor implements ActionListener, Observer{

	ExpressionPicker picker;
	JPanel panel;
	JButton arrowButton;
	/**
	 * When true, `stopCellEditing` keeps `value` as it is; it is reset on every stop.
	 */
	boolean committed;
	String initialValue;
	String value;
	JTextField textField;

	public PickerCellEditor() {
		this(null);
	}
	
	public PickerCellEditor(String[] choices) {

		super(new JTextField());
		
		picker = new ExpressionPicker(SimphyFrame.instance,this,null,choices,true);

		
		textField = (JTextField) getComponent();
		textField.setHorizontalAlignment(JTextField.LEADING);
		textField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			// Focus loss while the picker is showing is ignored so that opening the picker does
			// not end the edit.
			public void focusLost(FocusEvent e) {
				if (picker.isVisible()) return;
				cancelCellEditing();
			}
		});
		  textField.getInputMap().put(
				  KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		  textField.getActionMap().put("check", new AbstractAction()
		  {
			@Override
			public void actionPerformed (ActionEvent e)
			  {
				// Stores the typed text and commits it.
				value = textField.getText();
				stopCellEditing();
			  }
			
		  });

		arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13,13));
		
		panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());
		panel.add(textField,BorderLayout.CENTER);
		panel.add(arrowButton,BorderLayout.EAST);
		arrowButton.addActionListener(this);
		textField.setBorder(null);

		  
		// A second focus listener also runs on every focus loss: it stops editing when a value
		// exists and cancels otherwise, unless the dialog is open.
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
	            	if (picker.isVisible()) return;
	            	PickerCellEditor cce = PickerCellEditor.this;
	                if (cce.getCellEditorValue() != null)
	                  cce.stopCellEditing();
	                else
	                  cce.cancelCellEditing();
	              }
	            });
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {

		// A null cell value becomes the text "null".
		String txt = value+"";
		textField.setText(txt);
		picker.setText(txt);
		this.initialValue = txt;
		this.committed = false;
		// Deferred so that focus is requested only after the table has added the returned panel.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				arrowButton.requestFocus();
			}});
		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public boolean stopCellEditing() {
		// A value delivered by the picker or the arrow path is kept; otherwise the current text is
		// used.
		if(!committed) value=textField.getText();
		committed=false;
		return super.stopCellEditing();
	}
	@Override
	public void update(Observable o, Object arg) {
		// A null argument from the picker cancels the edit instead of storing anything.
		if (arg == null) {
			this.cancelCellEditing();
			return;
		}
		value = (String)arg;
		committed=true;
		this.stopCellEditing();
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Set before the picker opens, so a stop before the next reset keeps the stored value
		// rather than reading the text field.
		committed=true;
		picker.showNear(arrowButton);
	}

}
