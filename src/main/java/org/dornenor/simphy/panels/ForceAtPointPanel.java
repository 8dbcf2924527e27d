/*
 * Edits one PathController through a form holding a name, x and y expression fields, an ideal
 * check box, an enable expression and a visibility check box, laid out in two GroupLayout columns.
 * The constructor copies the controller's values into the widgets. Later, readController builds a
 * fresh controller from the widget contents, keeps only the body of the previous one, and stores
 * the result back in the controller field. The InputValidatable methods share that field:
 * isValidInput rebuilds the controller, and showInvalidInputMessage reports the parse error of
 * whichever controller was built last, so it should follow an isValidInput call.
 */
package org.dornenor.simphy.panels;

import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.resources.Messages;

@SuppressWarnings("serial")
public class ForceAtPointPanel extends JPanel implements InputValidatable {

	private static final long serialVersionUID = 2036550577745400369L;
	private JTextField nameField;
	private PickerField xExpressionField;
	private PickerField yExpressionField;
	private PickerField enableExpressionField;
	private JCheckBox idealCheckBox;
	private JCheckBox visibleCheckBox;
	/**
	 * Starts as the controller being edited and is replaced on each readController call; only its
	 * body carries over into the replacement.
	 */
	private PathController controller;
	
	public ForceAtPointPanel(PathController controller) {
		JLabel lblName = new JLabel(Messages.lookup("panel.forceAtPoint.name"), Icons.aboutIcon, SwingConstants.LEFT);
		
		// With no controller given, a default with a null body and the expressions 2*sin(pi*t) and
		// 2*cos(pi*t) supplies the initial values, so the getter calls below never see null.
		if(controller ==null) {
			controller = new PathController(null 
											,"2*sin(pi*t)"
											,"2*cos(pi*t)"
											);
		}
		this.controller = controller;
		nameField = new JTextField(this.controller.getName());
		
		JLabel lblExpression = new JLabel(Messages.lookup("panel.pathcontroller.expr"), Icons.aboutIcon, SwingConstants.LEFT);
		lblExpression.setToolTipText(MessageFormat.format(
				Messages.lookup("panel.pathcontroller.expr.tooltip"),
				Messages.lookup("unit.force")
				));
		
		JLabel xLabel = new JLabel(Messages.lookup("x"));
		JLabel yLabel = new JLabel(Messages.lookup("y"));
		// Both expression fields get the same nine names and are created empty; their text is
		// filled from the controller a few lines further down.
		xExpressionField = new PickerField("", 
				new String[]{"x", "y", "r", "th", "t", "v", "v_x", "v_y", "w"
				});
		yExpressionField = new PickerField("",
				new String[]{"x", "y", "r", "th", "t", "v", "v_x", "v_y", "w"
		});
		
		xExpressionField.setText(controller.getxExpr());
		yExpressionField.setText(controller.getyExpr());
		
		JLabel lblIdeal = new JLabel(Messages.lookup("panel.pathcontroller.ideal"), Icons.aboutIcon, SwingConstants.LEFT);
		lblIdeal.setToolTipText(Messages.lookup("panel.pathcontroller.ideal.tooltip"));
		
		JLabel lblForceEnable = new JLabel(Messages.lookup("panel.forceAtPoint.force.enabled"), Icons.aboutIcon, SwingConstants.LEFT);
		lblForceEnable.setToolTipText(Messages.lookup("panel.pathcontroller.expr.tooltip"));
		
		JLabel lblForceVisible = new JLabel(Messages.lookup("panel.forceAtPoint.force.visible"), Icons.aboutIcon, SwingConstants.LEFT);
		lblForceVisible.setToolTipText(Messages.lookup("panel.pathcontroller.visible.tooltip"));
		
		// The check boxes and the enable field start from the controller's current flags and
		// enable expression, with their borders cleared.
		idealCheckBox = new JCheckBox();
		idealCheckBox.setSelected(controller.isIdeal());
		
		idealCheckBox.setBorder(null);
		
		enableExpressionField = new PickerField("", null, false);
		enableExpressionField.setText(controller.getEnableExpression());
		enableExpressionField.setBorder(null);
		
		visibleCheckBox = new JCheckBox();
		visibleCheckBox.setSelected(controller.isVisible());
		visibleCheckBox.setBorder(null);
		
		// Empty labels fill cells so every row has a widget in each column. lblSpace1 takes the
		// label column beside the y field, and lblSpace3 to lblSpace5 trail their controls the way
		// xLabel and yLabel trail the expression fields.
		JLabel lblSpace1 = new JLabel();
		JLabel lblSpace = new JLabel();
		JLabel lblSpace3 = new JLabel();
		JLabel lblSpace4 = new JLabel();
		JLabel lblSpace5 = new JLabel();
		
		GroupLayout gl = new GroupLayout(this);
		this.setLayout(gl);
		gl.setAutoCreateContainerGaps(true);
		gl.setAutoCreateGaps(true);
		
		// Horizontally there are two columns: the row labels first, then the editors, where each
		// editor sits in a sequence with its trailing label.
		gl.setHorizontalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup()
						.addComponent(lblName)
						.addComponent(lblExpression)
						.addComponent(lblSpace1)
						.addComponent(lblIdeal)
						.addComponent(lblForceEnable)
						.addComponent(lblForceVisible)
						)
				.addGroup(gl.createParallelGroup()
						.addComponent(nameField)
						.addGroup(gl.createSequentialGroup()
								.addComponent(xExpressionField)
								.addComponent(xLabel))
						.addGroup(gl.createSequentialGroup()
								.addComponent(yExpressionField)
								.addComponent(yLabel))
						.addGroup(gl.createSequentialGroup()
								.addComponent(idealCheckBox)
								.addComponent(lblSpace3))
						.addGroup(gl.createSequentialGroup()
								.addComponent(enableExpressionField)
								.addComponent(lblSpace4))
						.addGroup(gl.createSequentialGroup()
								.addComponent(visibleCheckBox)
								.addComponent(lblSpace5))
								
						)
				
				);
		
		// Vertically, each of the six rows is centre-aligned and holds its editor at preferred
		// height, so extra panel height is not handed to the fields.
		gl.setVerticalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblName)
						.addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						)
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblExpression)
						.addComponent(xExpressionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(xLabel)
						)
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblSpace1)
						.addComponent(yExpressionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(yLabel)
						)
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblIdeal)
						.addComponent(idealCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblSpace3)
				)
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblForceEnable)
						.addComponent(enableExpressionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblSpace4)
				)
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblForceVisible)
						.addComponent(visibleCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblSpace5)
				)
				);
			
	}
	
	/**
	 * Builds a new controller instead of mutating the old one. It takes the body from the previous
	 * controller and the x and y expressions from the fields, then sets the enable expression,
	 * visibility, name and ideal flag from the widgets. The result replaces the stored field
	 * before it is returned.
	 */
	public PathController readController() {
		controller = new PathController(controller.getBody(), 
				xExpressionField.getText(),yExpressionField.getText());
		controller.setEnableExpression(enableExpressionField.getText());
		controller.setVisible(visibleCheckBox.isSelected());
		controller.setName(nameField.getText());
		controller.setIdeal(idealCheckBox.isSelected());
		
		return controller;
	}

	/**
	 * Validates by side effect: it rebuilds and stores the controller from the current widgets,
	 * then asks that controller whether its expressions parse.
	 */
	@Override
	public boolean isValidInput() {
		return readController().isValidExpr();
	}

	/**
	 * The detail text comes from the stored controller, so it reflects the last readController or
	 * isValidInput call and not necessarily the text now in the fields.
	 */
	@Override
	public void showInvalidInputMessage(Window parentWindow) {
		JOptionPane.showMessageDialog(parentWindow, 
				  Messages.lookup("panel.invalidexpr.msg") + " ! \n" + controller.getParseErrorMessage(),
				  Messages.lookup("panel.invalid.title"),
				  JOptionPane.ERROR_MESSAGE
				  );
	}
	
}
