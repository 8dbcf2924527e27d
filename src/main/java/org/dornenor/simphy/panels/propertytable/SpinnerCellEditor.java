/*
 * Edits numbers through a JSpinner that stands in for the text field given to DefaultCellEditor.
 * JTable calls isCellEditable before getTableCellEditorComponent. The first call records whether a
 * key started the edit and puts that typed character into the spinner's text. The second call
 * loads the cell value and keeps the typed text if there is one. stopCellEditing commits the text
 * to the spinner model before the normal stop, so getCellEditorValue returns the parsed number.
 * Focus leaving the text field and Enter both end editing.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.SimphyFrame;

/**
 * A cell editor based on {@code JSpinner} widget that works for any {@code Number} value.
 * The widget is initialized with {@code SpinnerNumberModel}.
 * 
 */
public class SpinnerCellEditor extends DefaultCellEditor{
	JSpinner spinner;
	JSpinner.DefaultEditor spinnerEditor;
	JTextField textField;
	/**
	 * Set in isCellEditable and read by the next getTableCellEditorComponent.
	 */
	boolean startedByKey;
	/**
	 * Holds the last value loaded or committed; mouse-started edits restore the text from it.
	 */
	Number lastValue;
	
	public SpinnerCellEditor(){
		// The text field given to super is never shown; the spinner is returned instead.
		super(new JTextField());
		spinner = new JSpinner();  
		spinner.setBorder(null);
		spinnerEditor = ((JSpinner.DefaultEditor) spinner.getEditor());
		textField = spinnerEditor.getTextField();
		textField.setHorizontalAlignment(JTextField.LEFT);
	}
	/**
	 * @param min
	 * @param max
	 * @param step
	 */
	public SpinnerCellEditor(int min, int max, int step){
		// The spinner starts at min. For example, (0, 10, 1) starts at 0 and steps by 1 within 0
		// to 10.
		this(new SpinnerNumberModel(min, min, max, step));
	}
	
	/**
	 * @param min
	 * @param max
	 * @param step
	 */
	public SpinnerCellEditor(double min, double max, double step){
		this(new SpinnerNumberModel(min, min, max, step));
	}
	
	private SpinnerCellEditor(SpinnerNumberModel model){
		this();
		spinner.setModel(model);
		// Setting a new model makes the spinner build a new NumberEditor, so the editor and text
		// field must be fetched again or they would point to the discarded editor.
		spinnerEditor = ((JSpinner.DefaultEditor) spinner.getEditor());
		JFormattedTextField tf = ((JSpinner.NumberEditor) spinner.getEditor()).getTextField();
		tf.setHorizontalAlignment(JTextField.LEFT);
		for (Component c: spinner.getEditor().getComponents()) {
			/*
			 * Make the editor's components unfocusable; only the text field
			 * is made focusable again below.
			 */
			c.setFocusable(false);
		}
		tf.setFocusable(true);
		textField = tf;
		
		tf.addFocusListener(new LoggingFocusListener("spinner's editor's textfield"));
		// Pressing Enter in the text field commits and stops editing.
		tf.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SpinnerCellEditor.this.stopCellEditing();
			}
		});
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {
	        // The text is read before setValue because setValue rewrites the field. This keeps the
	        // character that isCellEditable put there.
	        String typed = textField.getText();
	        spinner.setValue(value );
	        System.err.println(value);
	        textField.setText(startedByKey ? typed : value.toString());
	        // value must be a non-null Number; toString and this cast fail otherwise.
	        lastValue = (Number) value;
	        // Focus is requested later, once the table has added the spinner.
	        SwingUtilities.invokeLater(new Runnable() {
	
	            @Override
	            public void run() {
	                spinnerEditor.requestFocus();
	            }
	        });
	
	        return spinner;
	}
	
	@Override
	public boolean isCellEditable(EventObject e) {
		if (e instanceof KeyEvent) {
			KeyEvent ke = (KeyEvent) e;
			if (SimphyFrame.debugMode)
				System.err.println("key event: " + ke.getKeyChar());
			// The typed character replaces the text, so typing starts a fresh entry.
			textField.setText(String.valueOf(ke.getKeyChar()));
			startedByKey = true;
		} else {
			startedByKey = false;
		}
		// Edits started by the mouse or programmatically show the last known value again.
		if(!startedByKey && lastValue != null) textField.setText(lastValue.toString());
		// Every event starts editing.
		return true;
	}
	
	@Override
	public Object getCellEditorValue() {
		return spinner.getValue();
	}
	
	@Override
	public boolean stopCellEditing() {
		 System.err.println("Stopping edit");
		 try {
			 // Text the formatter rejects throws ParseException. The spinner then keeps its
			 // previous value, and editing still stops with that value.
			 spinnerEditor.commitEdit();
			 spinner.commitEdit();
			 lastValue = (Number) spinner.getValue();
		 } catch(ParseException pe) {
			 if (SimphyFrame.debugMode) System.err.println("Invalid value, the value should be between"
				+ ((SpinnerNumberModel) spinner.getModel()).getMinimum() + " and "
				+ ((SpinnerNumberModel) spinner.getModel()).getMaximum());
		 }
		return super.stopCellEditing();
	}
	
	/**
	 * Log Focus related messages... useful for debugging if editing doesn't work
	 * well.
	 */
	private class LoggingFocusListener implements FocusListener {
		private String source;
	
		public LoggingFocusListener(String source) {
			this.source = source;
		}
	
		@Override
		public void focusGained(FocusEvent e) {
			if (SimphyFrame.debugMode)
				System.out.println("Focus gained on " + source);
		}
	
		@Override
		public void focusLost(FocusEvent e) {
			if (SimphyFrame.debugMode)
				System.out.println("Focus lost from " + source);
			// Losing focus ends editing and commits whatever was typed.
			stopCellEditing();
		}
	};

	
}
