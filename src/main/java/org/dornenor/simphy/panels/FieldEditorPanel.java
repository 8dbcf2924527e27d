/*
 * Builds a form for creating or editing one physics field (electric, magnetic, buoyancy or
 * gravitational) and writes the form back into a Field object. The constructor picks the type from
 * the field's symbol, fills the controls from the field and lays them out. For a new field the
 * type combo box stays live, and each selection replaces the working field with a fresh one of
 * that type; for an existing field the combo box is locked. The bounds button edits a working copy
 * of the region held in the panel. Callers use applyChanges, which validates first and returns
 * null on failure, after which showError can display the stored message.
 */
package org.dornenor.simphy.panels;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.collision.Bounds;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.dialogs.ConvexBoundsEditor;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.fields.BuoyancyField;
import org.dornenor.simphy.dynamics.fields.ElectricField;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.dynamics.fields.GravitationalField;
import org.dornenor.simphy.dynamics.fields.MagneticField;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.propertytable.DoubleInputPanel;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ComponentUtilities;

public class FieldEditorPanel extends JPanel implements ActionListener, ItemListener {
	/**
	 * Holds the text of the last failed isInputValid check; showError displays it, so it only
	 * means something after a false result.
	 */
	private String errorMessage = "";

	/**
	 * Working copy of the region edited by the bounds button; it reaches the field only in
	 * applyChanges, or when itemStateChanged builds a new field.
	 */
	private Bounds bounds;
	private Field field;
	/**
	 * Type index in combo box order: 0 electric, 1 magnetic, 2 buoyancy, 3 gravitational, as
	 * itemStateChanged maps it.
	 */
	private int fieldType = 0;

	private JLabel fieldNameLabel, fieldTypeLabel, xLabel, yLabel, param3Label,
			param4Label, boundsLabel, enabledLabel, colorLabel;

	private JTextField nameField;

	private PickerField xExpressionField, yExpressionField, enableExpressionField;
	private DoubleInputPanel liftField, velocityField;
	
	private ColorSwatch colorChooser;
	
	private JButton setBoundsButton;
	private JComboBox typeComboBox;

	public FieldEditorPanel(Field field) {
		
		boolean isNewField = false;
		
		// A null argument means a new field, which starts as an electric field with a zero Vector2
		// and a 4 by 3 rectangular convex region.
		if(field == null)  {
			isNewField = true;
			ConvexBounds bounds = new ConvexBounds(new Rectangle(4, 3));
			field = new ElectricField(new Vector2(), bounds);
		}

		this.field = field;

		bounds = field.getBounds();

		// Any symbol other than E, U or G falls through to 1, so "B" gives 1, while "g" gives 3
		// because the comparison ignores case.
		fieldType = field.getSymbol().equalsIgnoreCase("E") ? 0 : 1;
		
		fieldType = field.getSymbol().equalsIgnoreCase("U") ? 2: fieldType;
		fieldType = field.getSymbol().equalsIgnoreCase("G") ? 3: fieldType;;

		String intens = Messages.lookup("dialog.world.fields.intensity");

		fieldNameLabel = new JLabel(Messages.lookup("dialog.world.fields.fieldname"), Icons.aboutIcon, SwingConstants.LEFT);
		fieldTypeLabel = new JLabel(Messages.lookup("dialog.world.fields.fieldtype"), Icons.aboutIcon, SwingConstants.LEFT);
		
		// Types 1 and 2 get a single Z-style label and an empty y label; the bracketed unit is
		// appended to both, and type 2 overwrites these texts just below.
		xLabel =  new JLabel(fieldType != 0 && fieldType != 3 ? intens + "-Z" : intens + "-X:", Icons.aboutIcon, SwingConstants.LEFT);
		xLabel.setText(xLabel.getText() + "[" + field.getUnit() + "]");
		
		yLabel =  new JLabel(fieldType != 0 && fieldType != 3 ? "" : intens + "-Y:", Icons.aboutIcon, SwingConstants.LEFT);
		yLabel.setText(yLabel.getText() + "[" + field.getUnit() + "]");
		
		// The "U.param" message must hold at least four comma-separated parts (indices 0 to 3), or
		// this line and the ones below throw ArrayIndexOutOfBoundsException.
		param3Label = new JLabel(Messages.lookup("dialog.world.fields.U.param").split(",")[2], Icons.aboutIcon, SwingConstants.LEFT);
		yLabel.setVisible(fieldType != 1);
		param3Label.setVisible(fieldType == 2);
		
		param4Label = new JLabel(Messages.lookup("dialog.world.fields.U.param").split(",")[3], Icons.aboutIcon, SwingConstants.LEFT);
		param4Label.setVisible(fieldType == 2);
		
		if(fieldType == 2) {
			String[] s = Messages.lookup("dialog.world.fields.U.param").split(",");
			xLabel.setText(s[0]);
			yLabel.setText(s[1]);
			param3Label.setText(s[2]);
			param4Label.setText(s[3]);
			
			// For a buoyancy field the bounds button edits the initial bounds rather than the
			// result of getBounds.
			bounds = ((BuoyancyField)field).getInitialBounds();
		}	
		
		boundsLabel = new JLabel(Messages.lookup("dialog.bounds.tab.bounds"), Icons.aboutIcon, SwingConstants.LEFT);
		enabledLabel = new JLabel(Messages.lookup("dialog.world.fields.enabled"), Icons.aboutIcon, SwingConstants.LEFT);
		colorLabel = new JLabel(Messages.lookup("dialog.world.fields.color"), Icons.aboutIcon, SwingConstants.LEFT);
		

		typeComboBox = new JComboBox();
		typeComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] {Messages.lookup("dialog.world.fields.E"), Messages.lookup("dialog.world.fields.B"), Messages.lookup("dialog.world.fields.U"), Messages.lookup("dialog.world.fields.G")}));
		typeComboBox.setSelectedIndex(fieldType);
				
		// Only a new field can change type; an existing field's combo box is disabled, so
		// itemStateChanged never replaces it.
		if(isNewField) typeComboBox.addItemListener(this);
		else typeComboBox.setEnabled(false);
		
		nameField = new JTextField(field.getName());
		
		// Both expression pickers offer the variables x, y and r.
		xExpressionField = new PickerField("", new String[] { "x", "y", "r"});
		yExpressionField = new PickerField("", new String[] { "x", "y", "r"});
		
		liftField = new DoubleInputPanel(0);
		velocityField = new DoubleInputPanel(0);
		
		xExpressionField.setText(field.getxExpr());
		yExpressionField.setText(field.getyExpr());
		
		// For buoyancy the y row shows the drag modifier as text, and the two extra rows hold lift
		// and the x part of fluid velocity; other types keep those rows at zero and hidden.
		if(field instanceof BuoyancyField) {
			yExpressionField.setText(((BuoyancyField) field).controller.dragMod + "");
			liftField.setValue(((BuoyancyField) field).controller.liftMod);
			velocityField.setValue(((BuoyancyField) field).controller.fluidVelocity.x);
		} else  {
			liftField.setValue(0);
			velocityField.setValue(0);
		}
		
		// These visibility settings must match the label settings above; GroupLayout by default
		// leaves no space for hidden components.
		yExpressionField.setVisible(fieldType != 1);
		liftField.setVisible(fieldType == 2);
		velocityField.setVisible(fieldType == 2);
		
		enableExpressionField = new PickerField("", null, false);
		enableExpressionField.setText(field.getEnableExpression());
	
		
		setBoundsButton = new JButton(Messages.lookup("dialog.world.fields.setbounds"));
		
		colorChooser = new ColorSwatch(field.getColor());

		// actionPerformed tests for this command string.
		setBoundsButton.addActionListener(this);
		setBoundsButton.setActionCommand("bounds");

		JPanel topPanel = new JPanel();
		// The preferred size is set on this outer panel, while the GroupLayout belongs to the
		// inner topPanel.
		setPreferredSize(new java.awt.Dimension(350, 220));
		GroupLayout layout = new GroupLayout(topPanel);
		topPanel.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		// Two columns, with every label in the first and its control in the second.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(fieldTypeLabel)
						.addComponent(fieldNameLabel)
						.addComponent(xLabel)
						.addComponent(yLabel)
						.addComponent(param3Label)
						.addComponent(param4Label)
						.addComponent(boundsLabel)
						.addComponent(enabledLabel)
						.addComponent(colorLabel)
						)
				.addGroup(layout.createParallelGroup()
						.addComponent(typeComboBox)						
						.addComponent(nameField)
						.addComponent(xExpressionField)
						.addComponent(yExpressionField)
						.addComponent(liftField)
						.addComponent(velocityField)
						.addComponent(setBoundsButton)
						.addComponent(enableExpressionField)
						.addComponent(colorChooser))
				);
		// Each vertical row pairs a label with its control, so param3Label lines up with liftField
		// and param4Label with velocityField; controls stay at their preferred height.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(fieldTypeLabel)
						.addComponent(typeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(fieldNameLabel)
						.addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(xLabel)
						.addComponent(xExpressionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(yLabel)
						.addComponent(yExpressionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(param3Label)
						.addComponent(liftField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(param4Label)
						.addComponent(velocityField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))		
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(boundsLabel)
						.addComponent(setBoundsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))	
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(enabledLabel)
						.addComponent(enableExpressionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))		

				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(colorLabel)
						.addComponent(colorChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						);

		setLayout(new BorderLayout());
		add(topPanel);
		setBorder(javax.swing.BorderFactory.createEtchedBorder());
	}

	/**
	 * Checks the two expression texts by building a throwaway electric field with null bounds and
	 * asking whether it is defined; the same check runs whatever type is selected.
	 */
	public boolean isInputValid() {
		try {
			String xExpr = xExpressionField.getText();
			String yExpr = yExpressionField.getText();
			ElectricField field = new ElectricField(xExpr, yExpr, null);
			if (field.isDefined()) {
				return true;
			} else {
				errorMessage = Messages.lookup("dialog.world.fields.err_invalidexpr");
				return false;
			}
		} catch (Exception ex) {
			errorMessage = ex.toString();
			return false;
		}
	}

	public void showError(java.awt.Window parent) {
		javax.swing.JOptionPane.showMessageDialog(parent, errorMessage, Messages.lookup("panel.invalid.title"), javax.swing.JOptionPane.ERROR_MESSAGE);
	}

	public Field applyChanges() {
		// Nothing is changed when validation fails, so callers must check for null.
		if (! isInputValid()) return null;

		String xExpr = xExpressionField.getText();
		String yExpr = yExpressionField.getText();
		double lift = liftField.getValue();
		double vel = velocityField.getValue();
		
		// A magnetic field takes only the x expression; its y expression is set to empty.
		if(fieldType == 0) field.setExpressions(xExpr, yExpr);
		else if(fieldType == 1) field.setExpressions(xExpr, "");
		else if(fieldType == 2) {
			double firstParam, secondParam;
			
			// If either number fails to parse, both become zero: "2" with "abc" yields 0 and 0,
			// because the catch also resets firstParam.
			try {
				firstParam = Double.parseDouble(xExpr); 
				secondParam = Double.parseDouble(yExpr); 
			} catch (Exception e) {
				firstParam = 0; secondParam = 0;
			}
			
			// Fluid velocity runs along x only; a value of 1.5 gives (1.5, 0).
			Vector2 v = new Vector2(vel , 0);
			((BuoyancyField) field).setParams(firstParam, secondParam, lift, v);
			// The raw texts are also stored as expressions after setParams.
			field.setExpressions(xExpr, yExpr);
		}
		else field.setExpressions(xExpr, yExpr);
		
		// The same field object is changed and returned, so an existing field's caller sees its
		// own instance updated; for a new field it is the one created in the constructor or in
		// itemStateChanged.
		field.setBounds(bounds);
		field.setColor(colorChooser.getColor());
		field.setEnableExpression(enableExpressionField.getText());
		field.setName(nameField.getText());
		return field;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo box change fires DESELECTED for the old item and SELECTED for the new one; only
		// the latter is handled.
		if(e.getStateChange() != ItemEvent.SELECTED)  return;

		fieldType = ((JComboBox) e.getSource()).getSelectedIndex();
		yExpressionField.setVisible(fieldType != 1);
		yLabel.setVisible(fieldType != 1);
		param3Label.setVisible(fieldType == 2);
		param4Label.setVisible(fieldType == 2);
		
		liftField.setVisible(fieldType == 2);
		velocityField.setVisible(fieldType == 2);
		
		String xExpr = xExpressionField.getText();
		String yExpr = yExpressionField.getText();
		
		double firstParam;
		
		// Only the buoyancy constructor needs a number; unparsable text such as "x*y" gives 0.
		try {
			firstParam = Double.parseDouble(xExpr); 
		} catch (Exception ex) {
			firstParam = 0;
		}
		
		// The old field is discarded and a new one of the chosen type is built from the current
		// texts with no bounds; bounds are copied in below.
		if(fieldType == 0) field = new ElectricField(xExpr, yExpr, null);
		else if(fieldType == 1) field = new MagneticField(xExpr, null);
		else if(fieldType == 2) field = new BuoyancyField(firstParam);
		else if(fieldType == 3) field = new GravitationalField(xExpr, yExpr, null);
		
		String intens = Messages.lookup("dialog.world.fields.intensity");
		
		// Units here use a space-separated form, unlike the bracketed form the constructor uses.
		yLabel.setText(fieldType != 0 && fieldType != 3 ? "" : intens + "-Y  " + field.getUnit());

		String label = "";
		
		// The name box is reset to the new field's default name, dropping whatever was typed.
		nameField.setText(field.getName());
		
		if(fieldType == 0) {
			label = intens + "-X  (in N/C)";
			
		} else if(fieldType == 1) {
			label = intens + "-Z (in Tesla)";

		} else if(fieldType == 2) {
			String[] s = Messages.lookup("dialog.world.fields.U.param").split(",");
			label = s[0];
			xLabel.setText(s[0]);
			yLabel.setText(s[1]);
			param3Label.setText(s[2]);
			param4Label.setText(s[3]);
			// Switching to buoyancy loads fixed starting values into the two text rows and zeroes
			// lift; velocity keeps its value.
			xExpressionField.setText("2");
			yExpressionField.setText("0.25");
			liftField.setValue(0);
			
		} else  {
			label = "Intensity-X  " + field.getUnit();
		}
		
		xLabel.setText(label);

		// Bounds, color and enable expression carry over from the panel, so the user's choices
		// survive the type switch.
		field.setBounds(bounds);
		field.setColor(colorChooser.getColor());
		field.setEnableExpression(enableExpressionField.getText());
		
		// Rows were shown or hidden, so the enclosing window is repacked to fit.
		Window w = ComponentUtilities.findParentWindow(this);
		w.pack();;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the "bounds" command does anything here.
		if (!"cancel".equals(e.getActionCommand()) && "bounds".equals(e.getActionCommand())) {
			// The editor works on ConvexBounds only; bounds of any other type than these two leave
			// the button with no effect.
			if (bounds instanceof ConvexBounds) {
				bounds = ConvexBoundsEditor.showDialog(null, (ConvexBounds) bounds);
			} else if(bounds instanceof AxisAlignedBounds) {
				// axis-aligned bounds are converted to convex bounds before editing
				AxisAlignedBounds axisBounds = (AxisAlignedBounds) bounds;
				// The axis-aligned region's width and height become a rectangle centred at the
				// origin, which is then moved by the region's translation.
				Rectangle rect = Geometry.createRectangle(axisBounds.getWidth(), axisBounds.getHeight());

				bounds = new ConvexBounds(rect);
				bounds.translate(axisBounds.getTranslation());
				bounds = ConvexBoundsEditor.showDialog(null, (ConvexBounds) bounds);
			}

			// A null result from the dialog falls back to the field's current bounds, which also
			// discards earlier unsaved bounds edits made in this panel.
			if(bounds == null) bounds = this.field.getBounds();
		}
	}

}
