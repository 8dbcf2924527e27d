/*
 * Shows and edits, in one Swing table, the properties of whatever the user has selected: a physics
 * body, a joint, a GUI widget, a drawn shape or a circuit element. Each kind has its own
 * PropertyTableModel and CellEditorRegistry, and the mode field records which pair the table
 * currently shows. The setSelected methods schedule a load method on the event queue. Each load
 * fills column 1 of its model from the object, decides which rows are editable, registers editors
 * and installs the model in the table. When a cell edit finishes, one shared action routes the new
 * value by mode to the matching apply method, which writes it back to the object. Numeric body
 * fields pass through evaluateExpression, which either yields a plain number or stores the text as
 * an expression in a ValuePropertiesController.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.collision.Filter;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.GeometryUtil;
import org.dyn4j.particle.ParticleWorld;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dialogs.CategoryDialog;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.ValuePropertiesController;
import org.dornenor.simphy.geom.FunctionExplicit2D;
import org.dornenor.simphy.geom.Measure2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.PropertyHelper;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptDialog;
import org.dornenor.simphy.utilities.ComponentUtilities;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * A panel holding a single PropertyTable in a scroll pane; the table is switched between five
 * models as the selection changes, so row numbers only have meaning together with the current
 * mode.
 */
public class PropertyPanel extends JPanel {

	private static final long   serialVersionUID = 1L;

	/**
	 * Fixed 24-row model built once in the constructor. Its row indexes are the keys used by
	 * loadBody, applyBodyProperty and the mouse handler, so the order of rowNames and bodyValues
	 * must stay in step with those methods.
	 */
	private PropertyTableModel  bodyTable;

	/**
	 * Fixed 13-row model; rows 10 to 12 are relabelled in column 0 for each joint type by
	 * loadJoint.
	 */
	private PropertyTableModel  jointTable;

	/**
	 * Replaced by a new model each time loadObject runs, sized from the attribute list of the
	 * widget's class.
	 */
	private PropertyTableModel  objectTable;

	/**
	 * Fixed 21-row model. Rows 15 to 20 hold the shape's own EditInfo parameters and are cleared
	 * and refilled on every shape load.
	 */
	private PropertyTableModel  shapeTable;

	/**
	 * Replaced by a new model in each loadCircuitElm: the fixed circuitRowNames rows followed by
	 * one row per EditInfo of the element.
	 */
	private PropertyTableModel  circuitTable;

	/**
	 * The body whose values fill bodyTable. It may be a COMBody shown in place of the clicked
	 * body. Every load method other than loadBody sets it to null, so a non-null value means the
	 * body view was loaded last.
	 */
	private SimphyBody                  selectedBody    = null;

	/**
	 * Set by loadJoint and cleared by the body, widget and circuit loads.
	 */
	private Joint               selectedJoint   = null;

	/**
	 * The widget shown in mode 2. It can be a parent dialog rather than the component that was
	 * passed in.
	 */
	private Object              selectedObject  = null;

	/**
	 * Held as Object and cast to Shape2D when an edit is applied.
	 */
	private Object              selectedShape = null;

	/**
	 * Held as Object and cast to CircuitElm when an edit is applied; a null value clears it in
	 * setSelectedCircuitElm.
	 */
	private Object              selectedCircuitElm = null;



	/**
	 * The one view shared by all five models; setPropertyModel and setEditorRegistry swap what it
	 * shows.
	 */
	private PropertyTable           table;

	/**
	 * While false, body and joint rows are locked: loadBody and loadJoint unlock rows only when
	 * this is true, and setUpdatesEnabled(false) locks them at once.
	 */
	private boolean             updatesEnabled  = true;

	/**
	 * Created lazily by the first loadBody call with a non-null body and reused afterwards, so it
	 * is still null when the constructor installs it.
	 */
	private CellEditorRegistry  bodyEditors;

	/**
	 * Created lazily on the first non-null joint load. Rows 10 to 12 are replaced or removed in
	 * place on later loads.
	 */
	private CellEditorRegistry  jointEditors;

	/**
	 * Replaced with a new registry on every widget load.
	 */
	private CellEditorRegistry  objectEditors;

	/**
	 * Created lazily on the first non-null shape load. Rows 1 and 15 to 20 are re-registered per
	 * shape.
	 */
	private CellEditorRegistry  shapeEditors;

	/**
	 * Replaced with a new registry on every circuit element load.
	 */
	private CellEditorRegistry  circuitEditors;

	/**
	 * Selects the active model and apply method: 0 body, 1 joint, 2 widget, 3 shape, 4 circuit
	 * element.
	 */
	private int                 mode            = 0;

	/**
	 * Nine fixed circuit rows. Index 0 and the last index become section headers in
	 * loadCircuitElm. The length is also the boundary in applyCircuitProperty between general
	 * values and EditInfo values. The constructor overwrites the entries with localized labels.
	 */
	private String[] circuitRowNames = {"General","Name","Type","DrawColor","ShowName","ShowInfo","Draggable","Offset (Pixels)","Parameters"};

	/**
	 * Created on first use and shared by every widget attribute named foreground across widget
	 * loads.
	 */
	private ColorCellEditor foregroundEditor;

	/**
	 * Created on first use and shared by every other colour attribute across widget loads.
	 */
	private ColorCellEditor backgroundEditor;

	/**
	 * Created on first use and shared by every widget attribute named icon.
	 */
	private IconCellEditor iconEditor;


	/**
	 * Builds the fixed body, joint and shape models, localizes the circuit labels, creates the
	 * table showing the body model, and wires the header-click handler and the edit action that
	 * applies changes.
	 */
	public PropertyPanel() {


		// A one-row grid lets the single scroll pane fill the whole panel.
		super(new GridLayout(1, 0));

		//Populate body table

		String[] rowNames = new String[24];
		for(int i=0;i<rowNames.length;i++){

			// Labels come from keys table.body_property0 to table.body_property23, so a message
			// must exist for every index.
			rowNames[i] = Messages.lookup("table.body_property"+i+".name");

		}

		// Initial column-1 values. Rows 0, 5, 13 and 20 hold SectionHeader objects, which is how
		// the mouse handler and loadBody recognise header rows.
		Object[] bodyValues = new Object[24];

		String emptyStr = "";
		

		// General group: row 1 name, row 2 outline colour, row 3 fill colour, row 4 opacity. A
		// null colour means no border or no fill.
		bodyValues[0] = new SectionHeader("General");

		bodyValues[1] = Messages.lookup("table.property.noselection");

		bodyValues[2] = null;
		bodyValues[3] = null;
		bodyValues[4] = 100;

		// Dynamics group, as applyBodyProperty reads it: 6 mass type, 7 gravity scale, 8 mass, 9
		// inertia, 10 charge, 11 restitution, 12 friction.
		bodyValues[5] = new SectionHeader("Dynamics");
		bodyValues[6] = "Normal";
		bodyValues[7] = emptyStr;
		bodyValues[8] = emptyStr;
		bodyValues[9] = emptyStr;
		bodyValues[10] = emptyStr;
		bodyValues[11] = emptyStr;
		bodyValues[12] = emptyStr;
		
		// Kinematics group: 14 and 15 position x and y, 16 and 17 linear velocity, 18 rotation, 19
		// angular velocity.
		bodyValues[13] = new SectionHeader("Kinematics");
		bodyValues[14] = emptyStr;
		bodyValues[15] = emptyStr;
		bodyValues[16] = 0;
		bodyValues[17] = 0;
		bodyValues[18] = emptyStr;
		bodyValues[19] = 0;


		// Collisions group: row 21 describes the category bits, row 22 the mask bits, and row 23
		// holds the z order.
		bodyValues[20] = new SectionHeader("Collisions");
		bodyValues[21] = Messages.lookup("table.property.category.all");
		bodyValues[22] = Messages.lookup("table.property.category.all");

		bodyValues[23] = 0.0;


		bodyTable = new PropertyTableModel(rowNames, bodyValues);

		// Each call groups the rows after the header row given first, so a click on that header
		// can toggle its group through toggleRule.
		bodyTable.setRuleColumns(0, 1, 2, 3,4);

		bodyTable.setRuleColumns(5, 6, 7, 8, 9, 10,11,12);

		bodyTable.setRuleColumns(13, 14, 15, 16, 17, 18, 19);

		bodyTable.setRuleColumns(20, 21, 22, 23);
		
	
		for(int i=0;i<24;i++){

			bodyTable.setRowTooltip(i,Messages.lookup("table.body_property"+i+".tooltip"));

		}
		
		// Name and collision rows start locked. Rows 21 and 22 are never edited in the cell; a
		// double click opens CategoryDialog instead.
		bodyTable.setRowEditable(1, false);
		bodyTable.setRowEditable(20, false);
		bodyTable.setRowEditable(21, false);
		bodyTable.setRowEditable(22, false);

		//Joint Table

		rowNames = new String[]{"General","Name","Color","Size","Visible","Joint","FirstBody","SecondBody","CollisionEnabled"
								,"Parameters","Param1","Param2","Param3"};

		// Replaces the English labels with the localized ones for keys table.joint_property0 to
		// table.joint_property12.
		for(int i=0;i<=12;i++){

			rowNames[i] = Messages.lookup("table.joint_property"+i+".name");

		}

		// Rows 0, 5 and 9 are headers. Row 2 holds the colour, row 3 the size, row 4 visibility,
		// rows 6 and 7 the body names, row 8 collision and rows 10 to 12 the joint-specific
		// parameters.
		Object[] rowValues = new Object[]{new SectionHeader("General"),"No Joint Selected",Color.gray,1.0,true,new SectionHeader("Collision"),"null","null",false
								,new SectionHeader("Parameters"),0.0,0.0,0.0};

		jointTable = new PropertyTableModel(rowNames,rowValues);

		// Every joint row stays locked until a joint is loaded.
		for(int i=0;i<=12;i++){

			jointTable.setRowEditable(i, false);

			jointTable.setRowTooltip(i, Messages.lookup("table.joint_property"+i+".tooltip"));

		}

		jointTable.setRuleColumns(0,1,2,3,4);

		jointTable.setRuleColumns(5,6,7,8);

		jointTable.setRuleColumns(9,10,11,12);

		//Shape Table

		rowNames = new String[]{"General","Name","Info","Expression","Display","ShowName","ShowInfo","Touchable","Visiblity"
								,"Style","DrawPattern","DrawColor","FillColor","StrokeWidth","Parameters",
								"Param1","Param2","Param3","param4","param5","param6"};

		// Headers sit at rows 0, 4, 9 and 14. Row 8 holds the visibility expression as text, while
		// rows 5 to 7 hold Booleans.
		rowValues = new Object[]{new SectionHeader("General"),"No Shape Selected",emptyStr,emptyStr,new SectionHeader("Display"),true,true,true,"true"
								,new SectionHeader("Style"),Shape2D.DrawMode.SOLID.name(),Color.gray,
								Color.gray,Shape2D.DEFAULT_STROKE_WIDTH,new SectionHeader("Parameters"),emptyStr,emptyStr,emptyStr,emptyStr,emptyStr,emptyStr};

		// Labels come from keys table.shape_property0 to table.shape_property20.
		for(int i=0;i<rowNames.length;i++){

			rowNames[i] = Messages.lookup("table.shape_property"+i+".name");

		}

		shapeTable = new PropertyTableModel(rowNames,rowValues);

		for(int i=0;i<=rowNames.length;i++){

			shapeTable.setRowEditable(i, false);
		}

		// The Parameters group here covers rows 15 to 19; loadShape regroups it to include row 20
		// when it shows the empty shape view.
		shapeTable.setRuleColumns(0,1,2,3);

		shapeTable.setRuleColumns(4,5,6,7,8);

		shapeTable.setRuleColumns(9,10,11,12,13);

		shapeTable.setRuleColumns(14,15,16,17,18,19);

		//Circuit Table

		for(int i=0;i<circuitRowNames.length;i++){

			// Localizes the shared circuitRowNames in place; each later loadCircuitElm copies
			// these labels into its new model.
			circuitRowNames[i] = Messages.lookup("table.circuit_property"+i+".name");

		}

		setPreferredSize(new Dimension(240, 250));

		table = new PropertyTable();

		// The panel starts in mode 0, showing the body model.
		table.setPropertyModel(bodyTable);

		table.setEditorRegistry(bodyEditors);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// A click on a header row toggles its group in any mode. A double click on row 21 or 22
		// edits the selected body's collision category or mask.
		table.addMouseListener(new MouseAdapter() {


		    @Override
			public void mousePressed(MouseEvent e)
		    {

                      JTable jtable = (JTable) e.getSource();

                      Point point = e.getPoint();

                      int row = jtable.rowAtPoint(point);

		      // rowAtPoint gives -1 for a click below the last row.
		      if(row < 0) return;

                      // The table has a row sorter, so the view row is converted before it is
                      // compared with the fixed model row keys 21 and 22.
                      int modelRow = jtable.getRowSorter().convertRowIndexToModel(row);

                      Object h = jtable.getValueAt(row, 1);

                      // Only header rows hold a SectionHeader in column 1, so only they toggle.
                      if(h instanceof SectionHeader){

                      		((PropertyTableModel)jtable.getModel()).toggleRule(modelRow);

               			}

                      // Because every non-body load clears selectedBody, the double-click handling
                      // below acts only while the body view is current.
                      if(selectedBody == null) return;

                      // Row 21 edits the category bits (false). After the dialog call returns, the
                      // row text is rebuilt from the body's filter and the table is redrawn.
                      if( e.getClickCount() == 2 && modelRow == 21 && selectedBody != null ){

                      	CategoryDialog.editCategory(ComponentUtilities.findParentWindow(jtable), selectedBody,false);

                      	bodyTable.setValueAt(describeCollisionCategory(selectedBody,false),21,1);

                      	refreshTable();

               		}

                      // Row 22 edits the mask bits (true), refreshed the same way as row 21.
                      if( e.getClickCount() == 2 && modelRow == 22 && selectedBody != null ){

                      	CategoryDialog.editCategory(ComponentUtilities.findParentWindow(jtable),selectedBody,true);

                      	bodyTable.setValueAt(describeCollisionCategory(selectedBody,true),22,1);

                      	refreshTable();

               		}

		    	}

		});

		table.setFillsViewportHeight(true);

		JScrollPane pane = new JScrollPane(table);

		add(pane);

		// Receives each finished cell edit and sends the new value to the apply method for the
		// current mode. For every mode the row number serves as the property key.
		AbstractAction onEdit = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The event source is the CellEditAction, which carries the edited row and the new
				// value.
				CellEditAction action = (CellEditAction) e.getSource();

				TableRowSorter<PropertyTableModel> sorter = (TableRowSorter<PropertyTableModel>) table
						.getRowSorter();

				// Despite its name, this holds the edited row; it is the key that
				// applyBodyProperty and applyJointProperty switch on.
				int col = action.getRow();

				sorter.convertRowIndexToModel(action.getRow());

				if (mode == 0) {
					applyBodyProperty(selectedBody, col, action.getNewValue());
				} else if(mode == 1) {
					applyJointProperty(selectedJoint, col, action.getNewValue());
				} else if(mode == 2){
					applyObjectProperty(selectedObject,action.getRow(),action.getNewValue());
				} else if(mode == 3){
					applyShapeProperty((Shape2D)selectedShape, action.getRow(),action.getNewValue());
				} else if(mode == 4){
					applyCircuitProperty((CircuitElm) selectedCircuitElm, action.getRow(),
							action.getNewValue());
				}

			}
		};

		// Connects onEdit to edits finished in table; the CellEditAction instance reaches the
		// handler as the event source.
		new CellEditAction(table, onEdit);

		// Locks every body row until a body is loaded.
		for(int i=0; i<bodyTable.getRowCount(); i++){
			bodyTable.setRowEditable(i, false);
		}

	}

	/**
	 * JPanel's constructor can set the font through the look and feel before table exists, so the
	 * table is updated only once it has been created.
	 */
	@Override
	public void setFont(Font font){

		super.setFont(font);

		if(table != null) table.setFont(font);

	}

	public boolean isUpdatesEnabled() {

		return updatesEnabled;

	}

	/**
	 * Locks rows when turned off. When turned on, it reloads the current body or joint so that
	 * editability is worked out again from the object. Every mode other than 0 acts on the joint
	 * table.
	 */
	public void setUpdatesEnabled(boolean flag) {

		this.updatesEnabled = flag;

		if(mode == 0){

			if (!flag) {

				for (int i = 0; i < bodyTable.getRowCount(); i++) {

				bodyTable.setRowEditable(i, false);

				}

			} else {

				// The reload is deferred, so the redraw just below shows the old state and the
				// scheduled load redraws again. With no body selected in mode 0, setSelectedBody
				// returns without reloading.
				setSelectedBody(selectedBody);

			}

			bodyTable.fireTableDataChanged();
		}else{

			if (!flag) {

				for (int i = 0; i < jointTable.getRowCount(); i++) {

				jointTable.setRowEditable(i, false);

				}

			} else {

				setSelectedJoint(selectedJoint);

			}

			jointTable.fireTableDataChanged();
		}

	}

	/**
	 * Posts refreshTable to the event dispatch thread and does nothing while the panel is hidden.
	 */
	public void refreshLater(){

		if(!this.isVisible()) return;

		EventQueue.invokeLater(new Runnable() {

		@Override
		public void run() {

			refreshTable();

		}

		});

	}

	/**
	 * Redraws only the model of the current mode. It does not read the selected object again, so
	 * cells change only through load methods or setValueAt.
	 */
	private void refreshTable(){


		if(mode == 0){

			bodyTable.fireTableDataChanged();

		}else if(mode == 1){

			jointTable.fireTableDataChanged();

		}else if(mode == 2){

			objectTable.fireTableDataChanged();

		}else if(mode == 3){

			shapeTable.fireTableDataChanged();

		}else if(mode == 4){

			circuitTable.fireTableDataChanged();

		}

	}

	/**
	 * Returns the number for text that exp4j can evaluate and otherwise NaN. Callers apply a value
	 * only when the result is finite. propId selects the body property whose expression is stored:
	 * 0 mass, 1 inertia, 2 charge, 3 gravity scale, 4 friction, 5 restitution, 7 opacity, 9 and 10
	 * position, 11 and 12 velocity, 13 rotation, 14 angular velocity.
	 */
	private double evaluateExpression(String expStr, int propId) {

		try {

			// Text naming a variable that exp4j does not know fails here and goes to the catch
			// block. For example "2*3" builds and gives 6.0, while "sin(t)" is stored as an
			// expression.
			Expression e = new ExpressionBuilder(expStr).build();

			if (e.validate().isValid()) {

				// A plain number replaces any stored expression for propId, so a later loadBody
				// shows the number instead of old expression text.
				ValuePropertiesController valueController = SimphyFrame.instance.simulation.getValueController(selectedBody);

				if (valueController != null) {

					valueController.setExpression(propId, null);

				}

				return e.evaluate();

			} else {
				// Text that builds but does not validate gives NaN without storing anything.
				return Double.NaN;

			}

		} catch (Exception exp) {

			// create a Value Expression controller if body is not associated
			// one and set valueexpression in it

			ValuePropertiesController valueController = SimphyFrame.instance.simulation
					.getValueController(selectedBody);

			// The first expression for a body creates its controller and registers it with the
			// simulation.
			if (valueController == null) {

				valueController = new ValuePropertiesController(selectedBody);

				SimphyFrame.instance.simulation.addController(selectedBody, valueController);

			}

			// Keeps the raw text. loadBody later shows this text in place of the number.
			valueController.setExpression(propId, expStr);

			// A position expression (9 or 10) pins linear motion. A body whose angular motion is
			// already fixed, or which is INFINITE, becomes INFINITE; any other body becomes
			// FIXED_LINEAR_VELOCITY.
			if (propId == 9 || propId == 10) {

				if (selectedBody.getMassData().getType() == MassType.FIXED_ANGULAR_VELOCITY || selectedBody.getMassData().getType() == MassType.INFINITE) {

					selectedBody.setMassType(MassType.INFINITE);

				} else {

					selectedBody.setMassType(MassType.FIXED_LINEAR_VELOCITY);

				}

			} else if (propId == 13) {
				// A rotation expression (13) fixes angular motion in the same way. A body already
				// at FIXED_LINEAR_VELOCITY or INFINITE becomes INFINITE.
				if (selectedBody.getMassData().getType() == MassType.FIXED_LINEAR_VELOCITY || selectedBody.getMassData().getType() == MassType.INFINITE) {

					selectedBody.setMassType(MassType.INFINITE);

				} else {

					selectedBody.setMassType(MassType.FIXED_ANGULAR_VELOCITY);

				}

			}

			// NaN tells the caller to leave the current value unchanged.
			return Double.NaN;

		}

	}

	/**
	 * key is the model row. Rows map to expression ids as 4→7, 7→3, 8→0, 9→1, 10→2, 11→5, 12→4,
	 * 14→9, 15→10, 16→11, 17→12, 18→13 and 19→14. Rows that are not listed in the switch are
	 * ignored.
	 */
	private void applyBodyProperty(SimphyBody body, int key, Object value) {

		// An edit made with no body selected does nothing.
		if(body == null) return;

		switch(key){

		case 1:body.setName((String)value);break;

		case 2:
			// A null colour from the editor turns the border off and leaves the stored outline
			// colour as it was.
			if(value == null){body.setBorderDrawn(false);
			return;
			}
			body.setBorderDrawn(true);
			body.setOutlineColor(org.dornenor.simphy.gfx.Color.fromAWTColor((java.awt.Color) value));
			body.setText(body.getText());break;

		case 3:

			if(value == null){
				// A null colour turns the fill off and keeps the old fill colour.
				body.setFilled(false);return;
				}
			
			body.setFilled(true);body.setFillColor(org.dornenor.simphy.gfx.Color.fromAWTColor((java.awt.Color) value));break;

		case 4:
			// set body opacity value
			double opacityValue = evaluateExpression(value + "",7);
			
			// The value is truncated to an int, so 55.9 becomes 55.
			if(Double.isFinite(opacityValue)){
				
				body.setOpacity((int) opacityValue);
				
			}

			break;

		case 6:

			// The combo strings match MassType constant names, so valueOf resolves them; any other
			// text throws IllegalArgumentException.
			body.setMassType(MassType.valueOf(value+""));
			// Rows 8 and 9 are updated here because the table is not reloaded after this edit. An
			// infinite quantity shows "Infinity" and is locked.
			switch (body.getMassData().getType()) {
			case INFINITE:

				bodyTable.setValueAt("Infinity", 8, 1);

				bodyTable.setValueAt("Infinity", 9, 1);

				bodyTable.setRowEditable(8, false);

				bodyTable.setRowEditable(9, false);

				break;

			case FIXED_ANGULAR_VELOCITY:

				bodyTable.setValueAt("Infinity", 9, 1);

				bodyTable.setRowEditable(8, true);

				bodyTable.setRowEditable(9, false);

				break;

			case FIXED_LINEAR_VELOCITY:

				bodyTable.setValueAt("Infinity", 8, 1);

				bodyTable.setRowEditable(8, false);

				bodyTable.setRowEditable(9, true);

				break;

			case NORMAL:case X_MOTION_ONLY:case Y_MOTION_ONLY:

				// Motion types with finite mass show the rounded assigned mass and inertia and
				// unlock both rows.
				bodyTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(GeometryUtil.getAssignedMass(body.getMass())), 8 , 1);

				bodyTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(GeometryUtil.getAssignedInertia(body.getMass())), 9 , 1);

				bodyTable.setRowEditable(8, true);

				bodyTable.setRowEditable(9, true);

				break;

			default:

				break;

			}

			bodyTable.fireTableDataChanged();

			// Changing the mass type also stops the body, both linearly and in rotation.
			body.setLinearVelocity(new Vector2());
			body.setAngularVelocity(0);

			break;

		case 7:

			double gScale = evaluateExpression(value+"",3);

			if(Double.isFinite(gScale)){

				body.setGravityScale(gScale);

			}

			break;

		case 8:

			// Uses expression id 0. Only a finite mass greater than zero is applied, so 0,
			// negative values and expressions leave the mass as it was.
			double mass = evaluateExpression( value+"",0);

			if(Double.isFinite(mass) && mass>0){

				double old_mass = GeometryUtil.getAssignedMass(body.getMass());

				// The inertia read after setMass is scaled by the same ratio. For example, mass 2
				// changed to 6 gives a ratio of 3, so an inertia read as 0.5 becomes 1.5.
				double sRatio = mass/old_mass;

				body.setMass(mass);

				// A body that reports zero inertia keeps it.
				if(sRatio>0 && body.getInertia()>0){

					double inertia = sRatio*GeometryUtil.getAssignedInertia(body.getMass());

					body.setInertia(inertia);

					// Row 9 shows the new inertia without rounding.
					bodyTable.setValueAt(inertia, 9, 1);

				}

			}

			// Pending force and torque are cleared on every mass edit, even when the value was
			// rejected.
			body.clearAccumulatedForce();

			body.clearAccumulatedTorque();

			break;

		case 9:

				// Uses expression id 1. Unlike mass, any finite inertia is applied, including zero
				// and negative values.
				double inertia = evaluateExpression( value+"",1);

				if(Double.isFinite(inertia)){

					body.setInertia(inertia);

				}

				body.clearAccumulatedForce();

				body.clearAccumulatedTorque();

				break;

		case 10:// charge

			double charge = evaluateExpression( value+"",2);

			if(Double.isFinite(charge)){

				body.setCharge(charge);

			}
			
			// The simulation's intensity range is recomputed only when auto-scale or auto-redraw
			// is on.
			if(AppSettings.isAutoScale() || AppSettings.isAutoRedraw()){
				
				// re-compute the intensity range
				
				SimphyFrame.instance.simulation.computeIntensityRange();
				
			}

			break;

		case 11:// restitution coefficient

			// Restitution and friction are passed to the body whole. loadBody reads them back from
			// fixture 0 only.
			double restit = evaluateExpression( value+"",5);

			if(Double.isFinite(restit)){

				body.setRestitution(restit);

			}

			break;

		case 12:// friction

			double friction = evaluateExpression(value+"",4);

			if(Double.isFinite(friction)){

				body.setFriction(friction);

			}

			break;

		case 14:

			// Position x uses expression id 9 and keeps the current y; row 15 does the reverse
			// with id 10.
			double x= evaluateExpression( value+"",9);

			if(Double.isFinite(x)){

				body.setPosition(x, body.getPosition().y);

			}

			break;

		case 15:

			double y= evaluateExpression( value+"",10);

			if(Double.isFinite(y)){

				body.setPosition(body.getPosition().x, y);

			}

			break;

		case 16:

			// Each velocity component uses its own expression id (11 or 12) and keeps the other
			// component.
			double vX = evaluateExpression( value+"",11);

			if(Double.isFinite(vX)){

				body.setLinearVelocity(vX, body.getLinearVelocity().y);

			}

			break;

		case 17:

			double vY= evaluateExpression(value+"",12);

			if(Double.isFinite(vY)){

				body.setLinearVelocity(body.getLinearVelocity().x, vY);

			}

			break;

		case 18:

			double rotation = evaluateExpression( value+"",13);

			if(Double.isFinite(rotation)){

				body.setRotation(rotation);

			}

			break;

		case 19:

			double vR = evaluateExpression( value+"",14);

			if(Double.isFinite(vR)){

				body.setAngularVelocity(vR);

			}

			break;

		case 23:

			// The world list is re-sorted with zOrderComparator only when the order actually
			// changes. This assumes the body's world is a ParticleWorld.
			if(((Number) value).intValue() != body.getzOrder()){

				body.setzOrder(((Number) value).intValue());

				((ParticleWorld) body.getWorld()).sortBodiesList(WorldSimulation.zOrderComparator);

			}

			break;

		}

	}



	/* Builds the property table of a GUI widget from the attributes
	 * registered for its class.
	 */

	private void loadObject(Object component) {

		// Rebuilds when a body was showing or a different component is passed in. The mode check
		// against an unchanged widget is done in setSelectedObject.
		if(selectedBody != null || component != selectedObject){

			// When the component's parent dialog carries skip_traversing, the dialog is shown
			// instead, with group 2 rows locked through modify. It returns early when that dialog
			// is already shown or is named NavToolBar.
			Object parent = PropertyHelper.gui.getParentDialog(component);

			boolean modify = true;

			if(parent != null){

				if (PropertyHelper.gui.getProperty(parent,"skip_traversing") != null){

					if(selectedObject == parent || "NavToolBar".equals(PropertyHelper.gui.getString(parent,"name"))){
						return;
					}

					modify = false;

					component = parent;

				}

			}


			// The class name is the key into AttributeRegistry; the table is left as it was for
			// classes without registered info.
			String name = Gui.getClass(component);


			if(AttributeRegistry.findClassInfo(name) == null){

				return;

			}

			AttributeRegistry.Attribute[] info = AttributeRegistry.getAttributes(name);

			if (info == null) return;

			// Sized for row 0, one row per attribute and at most three more group headers; a
			// fourth group change would index past the end. rowNames becomes column 0 (labels or
			// Attribute objects), and rowValues becomes column 1 (values or SectionHeaders).
			Object[] rowNames = new Object[info.length + 4];

			Object[] rowValues = new Object[info.length + 4];

			// Clears the body and joint selection; the shape and circuit selections are kept.
			selectedBody = null;

			selectedJoint = null;

			mode = 2;

			objectEditors = new CellEditorRegistry();

			objectTable = new PropertyTableModel(rowNames, rowValues);

			selectedObject = component;
			
			// i indexes info, j the table row, g the current group and sectionId the latest header
			// row. With groups [0,0,1]: row 0 header, rows 1 and 2 attributes, row 3 header for
			// group 1, row 4 the last attribute.
			int i = 0, g = 0, j = 1;
			
			int sectionId = 0;

			rowNames[0] = AttributeRegistry.groupName(0) + " [" + name + "]";

			rowValues[0] = new SectionHeader(rowNames[0] + "");

			// a new group first takes a header row; its attribute goes on the following row
			while (i < info.length) {

				if (g != info[i].getGroup()) {

					g = info[i].getGroup();

					rowNames[j] = AttributeRegistry.groupName(g);

					rowValues[j] = new SectionHeader(rowNames[j] + "");

					sectionId = j;
				}

				else {

					// Attaches the row to the latest header so that the header can toggle it.
					objectTable.addRuleColumn(sectionId, j);

					rowNames[j] = info[i];

					rowValues[j] = PropertyHelper.getProperty(component,
							info[i].getName());

					// now register editors for available columns

					switch (info[i].getType()) {

					case 1:

						// Integer attributes spin from 0 upward; mnemonic also allows -1.
						int min = 0;

						if(info[i].getName().equals("mnemonic")) min = -1;

						objectEditors.setEditor(j, PropertyTable.createIntSpinnerEditor(min,Integer.MAX_VALUE, 1));

						break;

					case 3:

						String[] options = info[i].getOptions();

						objectEditors.setEditor(j, PropertyTable.createComboEditor(options));

						break;

					case 4:

						// The foreground attribute uses the shared foreground editor and every
						// other colour attribute the background editor. A missing value falls back
						// to the GUI default colour so that the editor has a colour to show.
						if(((AttributeRegistry.Attribute) rowNames[j]).getName().equals("foreground")){
							
							if(foregroundEditor  == null){
							
								foregroundEditor = (ColorCellEditor) PropertyTable.createColorEditor();
							}
							
							objectEditors.setEditor(j, foregroundEditor);
							
							if(rowValues[j] == null){
								
								rowValues[j] = GuiManager.getGui().getDefaultFGColor().toAWTColor();
								
							}
							
						}else{
							
							if(backgroundEditor  == null){
							
								backgroundEditor = (ColorCellEditor) PropertyTable.createColorEditor();
							}
							
							objectEditors.setEditor(j, backgroundEditor);
							
							if(rowValues[j] == null){
								
								rowValues[j] = GuiManager.getGui().getDefaultBGColor().toAWTColor();
								
							}
						}

						// Stored colours may be simphy gfx colours; the editors work on AWT
						// colours.
						if(rowValues[j] instanceof org.dornenor.simphy.gfx.Color){
							
							rowValues[j] = ((org.dornenor.simphy.gfx.Color)rowValues[j] ).toAWTColor();
							
						}


						break;

					case 5:

						if(info[i].getName().equals("icon")){
							
							if(iconEditor == null){
								
								iconEditor  = (IconCellEditor) PropertyTable.createIconEditor();
								
							}
							
							objectEditors.setEditor(j, iconEditor);
							
							// The value is read as an IconFont constant name. An unknown name
							// throws, becomes null, and then turns into an empty string below.
							try{

								rowValues[j] = IconFont.valueOf(rowValues[j]+"");
							
							}catch(Exception e){
							
								rowValues[j] = null;
							}
							
						}else{

							// The brush choices start with an empty entry. A brush with regions
							// adds its own name and then one indexed entry per region, so a brush
							// b with two regions adds b, b[0] and b[1].
							ArrayList<String> list = new ArrayList<>();

							list.add("");
							
							for(Brush brush : BrushRegistry.getBrushes()){

								if(brush.regions != null){
								
									list.add(brush.getName());

									for(int r=0;r<brush.regions.length;r++){

										list.add(brush.getName()+"["+r+"]");

									}

								}else{

									list.add(brush.getName());
								}

							}

							if(rowValues[j] == null) rowValues[j] = "";

							objectEditors.setEditor(j, PropertyTable.createComboEditor(list.toArray(new String[0])));

						}

						break;
						
					case 6:

						// Five fixed font names come first and then every registered font; a
						// missing value shows the first one, default-normal.
						ArrayList<String> list = new ArrayList<>();

						list.add("default-normal");

						list.add("default-bold");

						list.add("default-italic");

						list.add("default-large");

						list.add("default-small");

						for(FontResource fr : FontRegistry.getFontList()){
							
							list.add(fr.getName());
							
						}

						objectEditors.setEditor(j, PropertyTable.createComboEditor(list.toArray(new String[0])));

						if(rowValues[j] == null) rowValues[j] = list.get(0);

						break;

					case 12:

						objectEditors.setEditor(j, PropertyTable.createDoubleRangeEditor(-Double.MAX_VALUE,Double.MAX_VALUE));

						break;

						//register open_script button editor

					case 13:

						// The button opens the script dialog for selectedObject as read at click
						// time, not at load time.
						AbstractAction onClick = new AbstractAction() {

							@Override
							public void actionPerformed(ActionEvent e) {

								ScriptDialog.show(SimphyFrame.instance,selectedObject,SimphyFrame.instance.simulation);

							}
						};

						ButtonCellEditor ce = new ButtonCellEditor(new JCheckBox(), "edit..", onClick);

						objectEditors.setEditor(j, ce);

					}

					// Cells never hold null; attributes without a value show an empty string.
					if(rowValues[j] == null) rowValues[j] = "";

					// A row is editable unless it belongs to group 2 while a parent dialog stands
					// in for the component.
					objectTable.setRowEditable(j, g != 2 || modify);

					// For the bean class, the bean attribute is locked and text gets a picker
					// offering ";" and "x".
					if (name.equals("bean")) {

						if (info[i].getName().equals("bean")) {

							objectTable.setRowEditable(j, false);

						} else if (info[i].getName().equals("text")) {

							objectEditors.setEditor(j, new PickerCellEditor(new String[] { ";", "x" }));

						}
						}

					// i advances only on attribute rows, so a group change uses up a table row
					// without using up an attribute.
					i++;
					}

				j++;
				}

			for(int row=0;row<objectTable.rowCount;row++){

				if(! (objectTable.getValueAt(row,1) instanceof SectionHeader)){

					// The tooltip key is column 0 turned into a string, which is the group name on
					// header rows and the Attribute on attribute rows.
					String key = objectTable.getValueAt(row,0) + "";
					
					// custom tooltip for tabbedpane placement property
					if(key.equals("placement") && name=="tabbedpane"){

						key = "tabplacement";
						
					}
					
					// Wrapping in html lets Swing render markup in the tooltip text.
					objectTable.setRowTooltip(row,"<html>" + Messages.lookup("propertytable.widget."+key) + "</html>");

				}
			}

			table.setPropertyModel(objectTable);

			table.setEditorRegistry(objectEditors);

			objectTable.fireTableDataChanged();

		}

	}

	/**
	 * row indexes objectTable, whose column 0 holds the Attribute for that row. The value is
	 * converted to a string before it is set. Failures are printed and otherwise ignored.
	 */
	public void applyObjectProperty(Object obj,int row,Object value){

		if(obj == null) return;

		try {

			PropertyHelper.setProperty(obj,(AttributeRegistry.Attribute) objectTable.getValueAt(row, 0),PropertyHelper.toStringValue(value),false);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	public void setSelectedBody(SimphyBody newBody) {

		// A null selection is skipped only when the empty body view is already shown. Loading
		// always happens later on the event queue.
		if (((selectedBody == newBody) && selectedBody == null && mode == 0) || !isEnabled()) return;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				loadBody(newBody);

			}

		});

	}

	/**
	 * Reloads even when the same joint is passed in. applyJointProperty relies on this to restore
	 * the displayed value after rejecting a limit.
	 */
	public void setSelectedJoint(Joint selected) {

		if(!isEnabled()) return;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				loadJoint(selected);

			}
		});

	}

	public void setSelectedShape(Shape2D shape){

		// The same shape in mode 3 is not reloaded; a null shape in another mode loads the empty
		// shape view.
		if(((selectedShape == shape) && mode == 3) || !isEnabled()) return;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				loadShape(shape);

			}
		});

	}

	/**
	 * Returns true only when a load is scheduled. null and the GUI desktop fall back to the empty
	 * body view and return false, as does the widget already shown in mode 2.
	 */
	public boolean setSelectedObject(Object value) {

		if(!isEnabled()) return false;

		if(mode == 2 && value == selectedObject){

			return false;

		}

		if (value != null && value != GuiManager.getGui().getDesktop()) {

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {

					loadObject(value);

				}
			});

			return true;
		}

		setSelectedBody((SimphyBody)null);

		return false;
	}

	public boolean setSelectedCircuitElm(CircuitElm selected) {

		if(!isEnabled()) return false;

		// A null element clears the circuit selection and switches to the empty body view.
		if(selected == null){

			selectedCircuitElm = null;

			setSelectedBody((SimphyBody)null);

			return false;
		}

		if((selectedCircuitElm == selected) && mode == 4){

			return false;
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				loadCircuitElm(selected);

			}
		});

		return true;

	}

	/**
	 * Fills bodyTable from body, or from its COMBody when it has one, and then works out which
	 * rows may be edited. It clears the joint and widget selections but not the shape or circuit
	 * ones.
	 */
	private void loadBody(SimphyBody body) {

		selectedJoint = null;

		selectedObject = null;

		mode = 0;

		selectedBody = body;

		// With no body, every value row gets a placeholder and all rows are locked.
		if (selectedBody == null) {

			bodyTable.setValueAt("no body selected", 1, 1);

			bodyTable.setValueAt(null, 2, 1);

			bodyTable.setValueAt(null, 3, 1);

			bodyTable.setValueAt(100, 4, 1);

			bodyTable.setValueAt("", 7, 1);

			bodyTable.setValueAt("", 8, 1);

			bodyTable.setValueAt("", 9, 1);

			bodyTable.setValueAt("", 10, 1);

			bodyTable.setValueAt("", 11, 1);

			bodyTable.setValueAt("", 12, 1);

			bodyTable.setValueAt("", 14, 1);

			bodyTable.setValueAt("", 15, 1);

			bodyTable.setValueAt(0, 16, 1);

			bodyTable.setValueAt(0, 17, 1);

			bodyTable.setValueAt("", 18, 1);

			bodyTable.setValueAt(0, 19, 1);


			bodyTable.setValueAt("None", 21, 1);

			bodyTable.setValueAt("All", 22, 1);

			bodyTable.setValueAt(0, 23, 1);

			for (int i = 0; i < bodyTable.getRowCount(); i++) {

				bodyTable.setRowEditable(i, false);

			}

		} else {

			// Built on first use. Opacity and the numeric rows use PickerCellEditor so that
			// expressions can be typed as well as numbers.
			if (bodyEditors == null) {

				bodyEditors = new CellEditorRegistry();

				bodyEditors.setEditor(3, PropertyTable.createColorEditor());

				bodyEditors.setEditor(2, PropertyTable.createColorEditor());

				String[] pickerExpressions = null;

				bodyEditors.setEditor(4, new PickerCellEditor(pickerExpressions));

				// These names match MassType constants for valueOf in applyBodyProperty.
				String[] massType = { "NORMAL", "INFINITE", "FIXED_ANGULAR_VELOCITY","FIXED_LINEAR_VELOCITY"
						,"X_MOTION_ONLY","Y_MOTION_ONLY"};

				bodyEditors.setEditor(6, PropertyTable.createComboEditor(massType));

				bodyEditors.setEditor(7, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(8, new PickerCellEditor(pickerExpressions));
				
				bodyEditors.setEditor(9, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(10, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(11, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(12, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(14, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(15, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(16, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(17, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(18, new PickerCellEditor(pickerExpressions));

				bodyEditors.setEditor(19, new PickerCellEditor(pickerExpressions));


				bodyEditors.setEditor(23, PropertyTable.createIntSpinnerEditor(Integer.MIN_VALUE,Integer.MAX_VALUE, 1));
			}



			// if the body belongs to a COMBody, the COMBody is shown instead

			if(SimphyFrame.instance.simulation.findComBody(body) != null){

				// From here on, name, opacity, mass type, gravity, charge, velocities and rotation
				// come from selectedBody, the COMBody. Colours, mass, inertia, fixtures and
				// position come from the clicked body, and the value controller is looked up for
				// the clicked body.
				selectedBody = SimphyFrame.instance.simulation.findComBody(body);

			}

			ValuePropertiesController valueController = SimphyFrame.instance.simulation.getValueController(body);

			// When a controller exists, each row shows its stored expression text if there is one,
			// and the rounded number otherwise.
			boolean isExpressible = valueController != null;

			bodyTable.setValueAt(selectedBody.getName(), 1, 1);

			bodyTable.setValueAt(body.isBorderDrawn() ? body.getOutlineColor().toAWTColor(): null, 2, 1);

			bodyTable.setValueAt(body.isFilled() ? body.getFillColor().toAWTColor(): null, 3, 1);

			bodyTable.setValueAt(isExpressible == false || valueController.getValueExpression(7) == null ? selectedBody.getOpacity() + "" : valueController.getValueExpression(7), 4, 1);

			bodyTable.setValueAt(selectedBody.getMassData().getType(), 6 , 1);

			// INFINITE shows "Infinity" for both mass and inertia. Each fixed-velocity type shows
			// "Infinity" for the quantity it fixes and the rounded number for the other.
			switch (body.getMassData().getType()) {

			case INFINITE:

				bodyTable.setValueAt("Infinity", 8, 1);

				bodyTable.setValueAt("Infinity", 9, 1);

				break;

			case FIXED_ANGULAR_VELOCITY:

				bodyTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(GeometryUtil.getAssignedMass(body
						.getMass())) + "", 8, 1);

				bodyTable.setValueAt("Infinity", 9, 1);

				break;

			case FIXED_LINEAR_VELOCITY:

				bodyTable.setValueAt("Infinity", 8, 1);

				bodyTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(GeometryUtil.getAssignedInertia(body
						.getMass())) + "", 9, 1);

				break;

			case NORMAL:case X_MOTION_ONLY:case Y_MOTION_ONLY:
				boolean showExpression = valueController != null && valueController.getValueExpression(0) != null;

				bodyTable.setValueAt(showExpression == false ? MathUtils.roundOffToPreferredSigFigures(GeometryUtil.getAssignedMass(body
						.getMass())) + "" : valueController.getValueExpression(0), 8, 1);
				showExpression = valueController != null && valueController.getValueExpression(1) != null;

				bodyTable.setValueAt(showExpression == false ? MathUtils.roundOffToPreferredSigFigures(GeometryUtil.getAssignedInertia(body
						.getMass())) + "" : valueController.getValueExpression(1), 9, 1);

				break;

			default:

				break;

			}

			boolean showExpression = valueController != null && valueController.getValueExpression(3) != null;

			bodyTable.setValueAt(showExpression == false
					? MathUtils
							.roundOffToPreferredSigFigures(selectedBody.getGravityScale())
							+ ""
					: valueController.getValueExpression(3), 7, 1);

			showExpression = valueController != null && valueController.getValueExpression(2) != null;

			bodyTable.setValueAt(showExpression == false
					? MathUtils
							.roundOffToPreferredSigFigures(selectedBody.getCharge())
							+ ""
					: valueController.getValueExpression(2), 10, 1);

			// Restitution and friction come from fixture 0. A body without fixtures leaves rows 11
			// and 12 as they were.
			if(body.getFixtureCount() > 0){

				showExpression = valueController != null && valueController.getValueExpression(5) != null;

				int index = 0;

				bodyTable.setValueAt(showExpression == false ? body.getFixture(index).getRestitution() + "" : valueController
						.getValueExpression(5), 11, 1);

				showExpression = valueController != null && valueController.getValueExpression(4) != null;

				bodyTable.setValueAt(showExpression == false ? body.getFixture(index).getFriction() + "" : valueController
						.getValueExpression(4), 12, 1);

			}

			Vector2 com = body.getWorldCenter();

			Vector2 local;

			try {
				// Position is shown in local coordinates of the world centre. Any exception here
				// is printed and leaves rows 14 to 23 unchanged.
				local = AppSettings.worldToLocal(com);

				double x = MathUtils.roundOffToPreferredSigFigures(local.x);

				double y = MathUtils.roundOffToPreferredSigFigures(local.y);

				showExpression = valueController != null && valueController.getValueExpression(9) != null;

				bodyTable.setValueAt(showExpression == false ? x + "" : valueController.getValueExpression(9), 14, 1);

				showExpression = valueController != null && valueController.getValueExpression(10) != null;

				bodyTable.setValueAt(showExpression == false ? y + "" : valueController.getValueExpression(10), 15, 1);

				// Velocity is projected onto the display axes before it is rounded.
				Vector2 velocity = AppSettings.projectFromAxes(selectedBody.getLinearVelocity());

				showExpression = valueController != null && valueController.getValueExpression(11) != null;

				bodyTable.setValueAt(showExpression == false ? MathUtils.roundOffToPreferredSigFigures(velocity.x) : valueController.getValueExpression(11), 16, 1);

				showExpression = valueController != null && valueController.getValueExpression(12) != null;

				bodyTable.setValueAt(showExpression == false ? MathUtils.roundOffToPreferredSigFigures(velocity.y) : valueController.getValueExpression(12), 17, 1);

				showExpression = valueController != null && valueController.getValueExpression(13) != null;

				bodyTable.setValueAt(showExpression == false ? MathUtils.roundOffToPreferredSigFigures(selectedBody.getRotation()) + "" : valueController.getValueExpression(13), 18, 1);

				showExpression = valueController != null && valueController.getValueExpression(14) != null;

				bodyTable.setValueAt(showExpression == false ? MathUtils.roundOffToPreferredSigFigures(selectedBody.getAngularVelocity()) + "" : valueController.getValueExpression(14), 19, 1);

				bodyTable.setValueAt(describeCollisionCategory(body,false), 21,  1);

				bodyTable.setValueAt(describeCollisionCategory(body,true), 22, 1);

				bodyTable.setValueAt(body.getzOrder(), 23, 1);


			} catch (Exception e) {

				e.printStackTrace();
			}

			if (updatesEnabled) {

				// First every non-header row is unlocked; the narrower locks below then override
				// this.
				for(int i=0;i<bodyTable.getRowCount();i++){

					if(! (bodyTable.getValueAt(i,1) instanceof SectionHeader) ){

						bodyTable.setRowEditable(i, true);

					}

				}

				bodyTable.setRowEditable(13, false);
				bodyTable.setRowEditable(1, true);

				// A COMBody locks mass, inertia and charge. A PlaneBody locks mass type, gravity,
				// mass, inertia and all kinematics rows.
				if(! (this.selectedBody instanceof COMBody)){

					if(body instanceof PlaneBody){

						for(int i=6;i<=9;i++){
							bodyTable.setRowEditable(i, false);
						}

						for(int i=14;i<=19;i++){
							bodyTable.setRowEditable(i, false);
						}

					}else{

						for(int i=6;i<=9;i++){
							bodyTable.setRowEditable(i, true);
						}

						for(int i=14;i<=19;i++){
							bodyTable.setRowEditable(i, true);
						}

					}

				}else{

					for(int i=8;i<=10;i++){
						bodyTable.setRowEditable(i, false);
					}

				}

				// The collision rows stay locked; rows 21 and 22 are edited by double click.
				bodyTable.setRowEditable(20, false);

				bodyTable.setRowEditable(21, false);

				bodyTable.setRowEditable(22, false);

				// This runs last, so for NORMAL and the fixed types it decides rows 8 and 9 over
				// the earlier locks. X_MOTION_ONLY and Y_MOTION_ONLY keep the earlier settings.
				switch (body.getMassData().getType()) {

				case NORMAL:

					bodyTable.setRowEditable(8, true);

					bodyTable.setRowEditable(9, true);

					break;

				case INFINITE:

					bodyTable.setRowEditable(8, false);

					bodyTable.setRowEditable(9, false);

					break;

				case FIXED_ANGULAR_VELOCITY:

					bodyTable.setRowEditable(8, true);

					bodyTable.setRowEditable(9, false);

					break;

				case FIXED_LINEAR_VELOCITY:

					bodyTable.setRowEditable(8, false);

					bodyTable.setRowEditable(9, true);

					break;

				default:

					break;

				}

				}

			}

			// The model and the editors are swapped only when they differ; either way the
			// data-changed event redraws the cells.
			if (table.getPropertyModel() != bodyTable) table.setPropertyModel(bodyTable);

			if (table.getEditorRegistry() != bodyEditors) table.setEditorRegistry(bodyEditors);

			bodyTable.fireTableDataChanged();

	}

	/**
	 * @return the selectedBody
	 */
	public SimphyBody getSelectedBody() {

		return selectedBody;

	}

	/**
	 * @return the selectedObject
	 */
	public Object getSelectedObject() {
		return selectedObject;
	}

	/**
	 * Fills jointTable for the joint, relabels parameter rows 10 to 12 for its type with matching
	 * editors, and unlocks rows only while updates are enabled.
	 */
	private void loadJoint(Joint selected) {

		selectedJoint = selected;

		mode = 1;

		selectedBody = null;

		selectedObject = null;

		if (selectedJoint == null) {

			// With no joint, placeholders are shown and every row is locked.
			jointTable.setValueAt("no Joint Selected", 1, 1);

			jointTable.setValueAt(null, 2, 1);

			jointTable.setValueAt("1", 3, 1);

			jointTable.setValueAt(false, 4, 1);

			jointTable.setValueAt("null", 6, 1);

			jointTable.setValueAt("null", 7, 1);

			jointTable.setValueAt(false, 8, 1);

			jointTable.setValueAt(0.0, 10, 1);

			jointTable.setValueAt(0.0, 11, 1);

			jointTable.setValueAt(0.0, 12, 1);

			for (int i = 0; i < jointTable.getRowCount(); i++) {

				jointTable.setRowEditable(i, false);

			}

		} else {

			if (jointEditors == null) {

					jointEditors = new CellEditorRegistry();

					jointEditors.setEditor(2, PropertyTable.createColorEditor());

					// Joint size spins from 0.1 to 5.0 in steps of 0.1.
					jointEditors.setEditor(3, PropertyTable.createDoubleSpinnerEditor(0.1,5.0,0.1));

					jointEditors.setEditor(10, PropertyTable.createDoubleRangeEditor(0,Double.POSITIVE_INFINITY));

					jointEditors.setEditor(11, PropertyTable.createDoubleRangeEditor(0, Double.POSITIVE_INFINITY));

					jointEditors.setEditor(12, PropertyTable.createDoubleRangeEditor(0, Double.POSITIVE_INFINITY));
			}

			jointTable.setValueAt(selected.getName(), 1, 1);

			// A hidden joint shows a null colour, which matches applyJointProperty treating a null
			// colour as hidden.
			jointTable.setValueAt(selected.isVisible() ? selected.getColor().toAWTColor() : null, 2 , 1);

			jointTable.setValueAt(selected.getSize(), 3, 1);

			jointTable.setValueAt(selected.isVisible(), 4, 1);

			jointTable.setValueAt(((SimphyBody) selected.getBody1()).getName(), 6, 1);

			jointTable.setValueAt(((SimphyBody) selected.getBody2()).getName(), 7, 1);

			jointTable.setValueAt(selected.isCollisionAllowed(), 8, 1);

			// The parameter editors are reset to non-negative ranges on every load because
			// revolute, prismatic and pulley loads replace or remove them.
			jointEditors.setEditor(10, PropertyTable.createDoubleRangeEditor(0, Double.POSITIVE_INFINITY));

			jointEditors.setEditor(11, PropertyTable.createDoubleRangeEditor(0, Double.POSITIVE_INFINITY));

			jointEditors.setEditor(12, PropertyTable.createDoubleRangeEditor(0, Double.POSITIVE_INFINITY));

			if (selected instanceof DistanceJoint) {

				DistanceJoint dJoint = (DistanceJoint) selected;

				// Parameter labels and tooltips come from comma-separated messages, and column 0
				// of rows 10 to 12 is overwritten with them.
				String[] paramNames = Messages.lookup("table.distancejoint_params").split(",");

				String[] paramTips = Messages.lookup("table.distancejoint_params.tooltip").split(",");

				jointTable.setValueAt(paramNames[0], 10, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(dJoint.getDistance()), 10, 1);

				jointTable.setValueAt(paramNames[1], 11, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(dJoint.getFrequency()), 11, 1);

				jointTable.setValueAt(paramNames[2], 12, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(dJoint.getDampingRatio()), 12, 1);

				for(int i=0;i<3;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}

			} else if (selected instanceof SpringJoint) {

				SpringJoint sJoint = (SpringJoint) selected;

				String[] paramNames = Messages.lookup("table.springjoint_params").split(",");

				String[] paramTips = Messages.lookup("table.springjoint_params.tooltip").split(",");

				jointTable.setValueAt(paramNames[0], 10, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(sJoint.getNaturalLength()), 10, 1);

				jointTable.setValueAt(paramNames[1], 11, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(sJoint.getSpringConstant()), 11, 1);

				jointTable.setValueAt(paramNames[2], 12, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(sJoint.getDampingcoeff()), 12, 1);

				for(int i=0;i<3;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}

			} else if (selected instanceof SpindleJoint) {

				SpindleJoint sJoint = (SpindleJoint) selected;

				String[] paramNames = Messages.lookup("table.spindlejoint_params").split(",");

				String[] paramTips = Messages.lookup("table.spindleoint_params.tooltip").split(",");

				jointTable.setValueAt(paramNames[0], 10, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(sJoint.getNaturalLength()), 10, 1);

				jointTable.setValueAt(paramNames[1], 11, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(sJoint.getSpringConstant()), 11, 1);

				jointTable.setValueAt(paramNames[2], 12, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(sJoint.getDampingcoeff()), 12, 1);

				for(int i=0;i<3;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}

			} else if(selected instanceof RevoluteJoint){

				String[] paramNames = Messages.lookup("table.revolutejoint_params").split(",");

				String[] paramTips = Messages.lookup("table.revolutejoint_params.tooltip").split(",");

				// Motor speed is unbounded and the limits are restricted to -180 to 180. Values
				// are shown in degrees and stored in radians.
				jointEditors.setEditor(10, PropertyTable.createDoubleRangeEditor(-Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));

				jointEditors.setEditor(11, PropertyTable.createDoubleRangeEditor(-180, 180));

				jointEditors.setEditor(12, PropertyTable.createDoubleRangeEditor(-180, 180));

				RevoluteJoint rJoint = (RevoluteJoint) selected;

				jointTable.setValueAt(paramNames[0], 10, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(rJoint.getMotorSpeed())), 10, 1);

				jointTable.setValueAt(paramNames[1], 11, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(rJoint.getLowerLimit())), 11, 1);

				jointTable.setValueAt(paramNames[2], 12, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(rJoint.getUpperLimit())), 12, 1);

				for(int i=0;i<3;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}

			} else if(selected instanceof RopeJoint){

				RopeJoint rJoint = (RopeJoint) selected;

				String[] paramNames = Messages.lookup("table.ropejoint_params").split(",");

				String[] paramTips = Messages.lookup("table.ropejoint_params.tooltip").split(",");

				jointTable.setValueAt(paramNames[0], 10, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(rJoint.getLowerLimit()), 10, 1);

				jointTable.setValueAt(paramNames[1], 11, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(rJoint.getUpperLimit()), 11, 1);

				// Rope joints have two parameters, so the third row is blanked.
				jointTable.setValueAt(null, 12, 0);

				jointTable.setValueAt(null, 12, 1);

				for(int i=0;i<2;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}

			} else if(selected instanceof PulleyJoint){

				PulleyJoint pJoint = (PulleyJoint) selected;

				String[] paramNames = Messages.lookup("table.pulleyjoint_params").split(",");

				String[] paramTips = Messages.lookup("table.pulleyjoint_params.tooltip").split(",");

				jointTable.setValueAt(paramNames[0], 10, 0);
				
				// Row 10 holds a Boolean for slack, so the numeric range editor is removed from
				// that row.
				jointTable.setValueAt(pJoint.isSlackEnabled(), 10, 1);
				
				jointTable.setValueAt(paramNames[1], 11, 0);
				
				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(pJoint.getRatio()), 11, 1);

				jointTable.setValueAt(paramNames[2], 12, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(pJoint.getLength()), 12, 1);

				for(int i=0;i<2;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}
				
				jointEditors.removeEditor(10);

			} else if(selected instanceof PrismaticJoint){

				String[] paramNames = Messages.lookup("table.prismaticjoint_params").split(",");

				String[] paramTips = Messages.lookup("table.prismaticjoint_params.tooltip").split(",");

				// Prismatic motor speed may be negative; the limits keep the non-negative editors
				// set above.
				jointEditors.setEditor(10, PropertyTable.createDoubleRangeEditor(-Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));

				PrismaticJoint pJoint = (PrismaticJoint) selected;

				jointTable.setValueAt(paramNames[0], 10, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(pJoint.getMotorSpeed()), 10, 1);

				jointTable.setValueAt(paramNames[1], 11, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(pJoint.getLowerLimit()), 11, 1);

				jointTable.setValueAt(paramNames[2], 12, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(pJoint.getUpperLimit()), 12, 1);

				for(int i=0;i<3;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}

			} else if(selected instanceof WeldJoint){

				WeldJoint weldJoint = (WeldJoint) selected;

				String[] paramNames = Messages.lookup("table.weldjoint_params").split(",");

				String[] paramTips = Messages.lookup("table.weldjoint_params.tooltip").split(",");

				jointTable.setValueAt(paramNames[0], 10, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(weldJoint.getFrequency()), 10, 1);

				jointTable.setValueAt(paramNames[1], 11, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(weldJoint.getDampingRatio()), 11, 1);

				jointTable.setValueAt(null, 12, 0);

				jointTable.setValueAt(null, 12, 1);

				for(int i=0;i<2;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}

			} else if(selected instanceof WheelJoint){

				WheelJoint wheelJoint = (WheelJoint) selected;

				String[] paramNames = Messages.lookup("table.wheeljoint_params").split(",");

				String[] paramTips = Messages.lookup("table.wheeljoint_params.tooltip").split(",");

				jointTable.setValueAt(paramNames[0], 10, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(wheelJoint.getFrequency()), 10, 1);

				jointTable.setValueAt(paramNames[1], 11, 0);

				jointTable.setValueAt(MathUtils.roundOffToPreferredSigFigures(wheelJoint.getDampingRatio()), 11, 1);

				jointTable.setValueAt(null, 12, 0);

				jointTable.setValueAt(null, 12, 1);

				for(int i=0;i<2;i++){jointTable.setRowTooltip(10+i, paramTips[i]);}

			} else {

				// Other joint types show no parameters.
				jointTable.setValueAt(null, 10, 0);

				jointTable.setValueAt(null, 10, 1);

				jointTable.setValueAt(null, 11, 0);

				jointTable.setValueAt(null, 11, 1);

				jointTable.setValueAt(null, 12, 0);

				jointTable.setValueAt(null, 12, 1);

			}

			if (updatesEnabled) {

				for(int i=0;i<jointTable.getRowCount();i++){
					// Rows 0 to 9 are locked and 10 to 12 unlocked; then name, colour, size,
					// visibility and collision are unlocked again.
					if(i<=9) jointTable.setRowEditable(i, false);
					else{
						jointTable.setRowEditable(i, true);
					}

				}

				jointTable.setRowEditable(1,true);

				jointTable.setRowEditable(2,true);

				jointTable.setRowEditable(3,true);

				jointTable.setRowEditable(4,true);

				jointTable.setRowEditable(8,true);

			}

			// These types use only two parameters, so row 12 stays locked.
			if(selected instanceof WeldJoint || selected instanceof WheelJoint || selected instanceof RopeJoint){

				jointTable.setRowEditable(12,false);

			}

		}

		// jointEditors is a single registry changed in place, so editor changes made above apply
		// even when the model is already installed.
		if (table.getPropertyModel() != jointTable) {

			table.setPropertyModel(jointTable);

			table.setEditorRegistry(jointEditors);

		}

		jointTable.fireTableDataChanged();

	}

	public void applyJointProperty(Joint joint, int k, Object o) {

	    	// A null value is ignored except on row 2, where it means the joint is hidden.
	    	if (joint == null || (o == null && k != 2)) return;

		switch (k) {

		case 1: joint.setName((String) o); break;

		case 2:

			if(o == null){
				joint.setVisible(false);
				break;
			}

			joint.setVisible(true);

			joint.setColor(org.dornenor.simphy.gfx.Color.fromAWTColor((java.awt.Color) o));

			// A chosen colour is always given alpha 0.9.
			joint.getColor().a = 0.9f;

			break;

		case 3: joint.setSize(((Number) o).floatValue()); break;

		case 4: joint.setVisible((Boolean) o); break;

		case 8: joint.setCollisionAllowed((Boolean) o);break;

		case 10:

			if (joint instanceof DistanceJoint) {

				((DistanceJoint) joint).setDistance((double) o);

			} else if (joint instanceof SpringJoint) {

				((SpringJoint) joint).setNaturalLength((double) o);

			} else if (joint instanceof SpindleJoint) {

				((SpindleJoint) joint).setNaturalLength((double) o);

			} else if(joint instanceof RevoluteJoint){

				RevoluteJoint rJoint = (RevoluteJoint) joint;

				//degree to radian conversion
				rJoint.setMotorSpeed(Math.toRadians((double)o));

				// Any non-zero speed turns the motor on with a maximum torque of 1000, and zero
				// turns it off. For example, 90 degrees per second becomes π/2 radians per second.
				if(((double)o) !=0){

				 rJoint.setMotorEnabled(true);

				 rJoint.setMaximumMotorTorque(1000);

				}else{

				 rJoint.setMotorEnabled(false);

				 rJoint.setMaximumMotorTorque(0);

				}


			} else if(joint instanceof RopeJoint){

				RopeJoint rJoint = (RopeJoint) joint;

				rJoint.setLowerLimit((double)o);

			} else if(joint instanceof PulleyJoint){

				PulleyJoint pJoint= (PulleyJoint) joint;

				pJoint.setSlackEnabled((boolean) o);

			} else if(joint instanceof PrismaticJoint){

				PrismaticJoint pJoint = (PrismaticJoint) joint;

				pJoint.setMotorSpeed((Double)o);

				// Prismatic motor speed is applied without unit conversion, and the motor follows
				// the same on/off rule with a maximum force of 1000.
				if((Double)o !=0){

				 pJoint.setMotorEnabled(true);

				 pJoint.setMaximumMotorForce(1000);

				}else{

				 pJoint.setMotorEnabled(false);

				 pJoint.setMaximumMotorForce(0);

				}

			} else if(joint instanceof WeldJoint){

				WeldJoint weldJoint = (WeldJoint) joint;

				weldJoint.setFrequency((double)o);

			} else if(joint instanceof WheelJoint){

				WheelJoint wheelJoint = (WheelJoint) joint;

				wheelJoint.setFrequency((double)o);

			}

			break;

		case 11:

			if (joint instanceof DistanceJoint) {

				((DistanceJoint) joint).setFrequency((double) o);

			} else if (joint instanceof SpringJoint) {

				((SpringJoint) joint).setSpringConstant((double) o);

			} else if (joint instanceof SpindleJoint) {

				((SpindleJoint) joint).setSpringConstant((double) o);

			} else if(joint instanceof RevoluteJoint){

				RevoluteJoint rJoint = (RevoluteJoint) joint;

				//degree to radian conversion

				double val = Math.toRadians((double)o);

				// A new lower limit is accepted only when it is at or below the upper limit. Equal
				// limits switch limiting off; for example, 30 and 30 disables it.
				if(val <= rJoint.getUpperLimit()){

					rJoint.setLowerLimit(val);

					if(rJoint.getUpperLimit() == val){

						rJoint.setLimitEnabled(false);

					}else{

						rJoint.setLimitEnabled(true);}

				}else{

					// A rejected limit shows an error and reloads the joint so that the cell goes
					// back to the stored limit.
					JOptionPane.showMessageDialog(getRootPane(), Messages.lookup("panel.joint.invalidLimits"),Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);

					setSelectedJoint(rJoint);//reset the value

				}

			} else if(joint instanceof RopeJoint){

				RopeJoint rJoint = (RopeJoint) joint;

				// The rope upper limit is set without any check against the lower limit.
				rJoint.setUpperLimit((double)o);

			} else if(joint instanceof PrismaticJoint){

				PrismaticJoint pJoint = (PrismaticJoint) joint;

				double val = (double) o;

				if(val <= pJoint.getUpperLimit()){

					pJoint.setLowerLimit(val);

					if(pJoint.getUpperLimit() == val){

						pJoint.setLimitEnabled(false);

					}else{

						pJoint.setLimitEnabled(true);}

				}else{

					JOptionPane.showMessageDialog(getRootPane(), Messages.lookup("panel.joint.invalidLimits"),Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);

					setSelectedJoint(pJoint);//reset the value

				}

			} else if(joint instanceof WeldJoint){

				WeldJoint weldJoint = (WeldJoint) joint;

				weldJoint.setDampingRatio((double)o);

			} else if(joint instanceof PulleyJoint){

				PulleyJoint pulleyJoint = (PulleyJoint) joint;

				pulleyJoint.setRatio((double) o);

			} else if(joint instanceof WheelJoint){

				WheelJoint wheelJoint = (WheelJoint) joint;

				wheelJoint.setDampingRatio((double)o);

			}

			break;

		case 12:

			if (joint instanceof DistanceJoint) {

				((DistanceJoint) joint).setDampingRatio((double) o);

			} else if (joint instanceof SpringJoint) {

				((SpringJoint) joint).setDampingCoeff((double) o);

			} else if (joint instanceof SpindleJoint) {

				((SpindleJoint) joint).setDampingCoeff((double) o);

			} else if(joint instanceof RevoluteJoint){

				RevoluteJoint rJoint = (RevoluteJoint) joint;

				//degree to radian conversion

				double val = Math.toRadians((double)o);

				// A new upper limit must be at or above the lower limit, which mirrors the
				// lower-limit rule.
				if(val >= rJoint.getLowerLimit()){

					rJoint.setUpperLimit(val);

					if(rJoint.getUpperLimit() == rJoint.getLowerLimit()){

						rJoint.setLimitEnabled(false);

					}else{

						rJoint.setLimitEnabled(true);}

				}else{

					JOptionPane.showMessageDialog(getRootPane(), Messages.lookup("panel.joint.invalidLimits"),Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);

					setSelectedJoint(rJoint);//reset the value

				}



			} else if(joint instanceof RopeJoint){

				// nothing to set for a rope joint

			} else if(joint instanceof PulleyJoint){

				PulleyJoint pJoint = (PulleyJoint) joint;

				pJoint.setLength((double)o);

			} else if(joint instanceof PrismaticJoint){

				PrismaticJoint pJoint = (PrismaticJoint) joint;

				double val = (double) o;

				if(val >= pJoint.getLowerLimit()){

					pJoint.setUpperLimit(val);

					if(pJoint.getUpperLimit() == pJoint.getLowerLimit()){

						pJoint.setLimitEnabled(false);

					}else{

						pJoint.setLimitEnabled(true);}

				}else{

					JOptionPane.showMessageDialog(getRootPane(), Messages.lookup("panel.joint.invalidLimits"),Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);

					setSelectedJoint(pJoint);//reset the value

				}

			}

			break;

		}
	}

	public Joint getSelectedJoint(){

		return selectedJoint;

	}

	/**
	 * Builds a new circuit model each time: the nine fixed rows from getGeneralValue, then one row
	 * per EditInfo. Editors are chosen by each EditInfo's type.
	 */
	private void loadCircuitElm(CircuitElm selected) {

		// The element already shown in mode 4 is not rebuilt.
		if(selected == null || (mode == 4 && selected == selectedCircuitElm)) return;

		selectedBody = null;

		selectedJoint = null;

		selectedShape = null;

		selectedObject = null;

		selectedCircuitElm = selected;

		mode = 4;

		int i=0;

		// getEditInfo returning null marks the end. An element with 3 infos gives 9 + 3 = 12 rows,
		// with the infos at rows 9, 10 and 11.
		while(selected.getEditInfo(i)!=null){ //count total edit_infos in this elm

			i++;

		}

		Object[] rowValues = new Object[circuitRowNames.length + i];

		Object[] rowNames = new Object[circuitRowNames.length + i];

		for (int row = 0; row < circuitRowNames.length; row++) {

			rowNames[row] = circuitRowNames[row];

			// General values are read by row index, and rows 0 and 8 are then overwritten with
			// header objects.
			rowValues[row] = selected.getGeneralValue(row);

		}

		//set background as header row
		rowValues[0] = new SectionHeader("General");

		rowValues[circuitRowNames.length - 1] = new SectionHeader("Parameters");

		circuitEditors = new CellEditorRegistry();

		circuitTable = new PropertyTableModel(rowNames, rowValues);

		// Rows 1 to 7 belong to the General header; the parameter rows are attached to the
		// Parameters header in the loop below.
		circuitTable.setRuleColumns(0, 1, 2, 3, 4, 5, 6, 7);

		//register cellEditors

		circuitEditors.setEditor(3, PropertyTable.createColorEditor());

		// The offset row accepts any double.
		circuitEditors.setEditor(7, PropertyTable.createDoubleRangeEditor(-Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));

		// The type row and both header rows are locked, and the colour row is unlocked.
		circuitTable.setRowEditable(2, false);

		circuitTable.setRowEditable(3, true);

		circuitTable.setRowEditable(0, false);

		circuitTable.setRowEditable(circuitRowNames.length - 1, false);

		for (int r=0; r<i;r++) {

			EditInfo e = selected.getEditInfo(r);

			if(e == null) break;

			// Parameter r sits at table row r + 9, which applyCircuitProperty maps back to edit
			// index r.
			int c = r + circuitRowNames.length;

			circuitTable.addRuleColumn(circuitRowNames.length - 1, c);

			circuitTable.setValueAt(e.name, c, 0);

			circuitTable.setValueAt(e.value, c, 1);

			circuitTable.setRowEditable(c, true);

			switch (e.type) {

			case INTEGER:

				// The int spinner bounds are the EditInfo limits truncated to int.
				circuitEditors.setEditor(c, PropertyTable.createIntSpinnerEditor((int)e.min, (int)e.max, 1));

				break;

			case DOUBLE:

				circuitEditors.setEditor(c, PropertyTable.createDoubleRangeEditor(e.min, e.max));

				break;

			case EXPRESSION:

				// Expression parameters offer t in the picker.
				circuitEditors.setEditor(c, new PickerCellEditor(new String[]{"t"}));

				break;
			case CHOICE:

				circuitEditors.setEditor(c, PropertyTable.createComboEditor(e.choices));

				break;

			case COLOR:

				circuitEditors.setEditor(c, PropertyTable.createColorEditor());

				break;
			}

		}

		// circuitTable is a new object on every load, so this swap happens each time.
		if (table.getPropertyModel() != circuitTable) {
			table.setPropertyModel(circuitTable);
			table.setEditorRegistry(circuitEditors);
		}

		for(int r=0;r<circuitTable.rowCount;r++){

			if(! (circuitTable.getValueAt(r,1) instanceof SectionHeader)){

				// Tooltip keys use the lower-cased label with spaces replaced by underscores; a
				// label "Draw Color" would look up propertytable.circuit.draw_color.
				String key = circuitTable.getValueAt(r,0) + "";

				key = key.toLowerCase();

				key = key.replace(" ", "_");

				circuitTable.setRowTooltip(r,"<html>" + Messages.lookup("propertytable.circuit."+key) + "</html>");

			}
		}

		circuitTable.fireTableDataChanged();

	}

	/**
	 * Shows the shape's common style rows and then its own EditInfo parameters at rows 15 to 20.
	 * It clears every other selection.
	 */
	private void loadShape(Shape2D shape) {

		selectedShape = shape;

		mode = 3;

		selectedBody = null;

		selectedObject = null;

		selectedJoint = null;

		selectedCircuitElm = null;

		// With no shape, placeholders are shown, the Parameters group is widened to rows 15 to 20,
		// and every row is locked.
		if(shape == null){

			shapeTable.setValueAt("No Shape Selected", 1, 1);

			shapeTable.setValueAt("", 2, 1);

			shapeTable.setValueAt("", 3, 1);

			shapeTable.setValueAt(true, 5, 1);

			shapeTable.setValueAt(true, 6, 1);

			shapeTable.setValueAt(true, 7, 1);

			shapeTable.setValueAt("true", 8, 1);

			shapeTable.setValueAt("SOLID", 10, 1);

			shapeTable.setValueAt(null, 11, 1);

			shapeTable.setValueAt(null, 12, 1);

			shapeTable.setValueAt(Shape2D.DEFAULT_STROKE_WIDTH, 13, 1);

			shapeTable.setValueAt("", 15, 1);

			shapeTable.setValueAt("", 16, 1);

			shapeTable.setValueAt("", 17, 1);

			shapeTable.setValueAt("", 18, 1);

			shapeTable.setRuleColumns(0, 1, 2, 3);

			shapeTable.setRuleColumns(4, 5, 6, 7, 8);

			shapeTable.setRuleColumns(9, 10, 11, 12, 13);

			shapeTable.setRuleColumns(14, 15, 16, 17, 18, 19, 20);


			for (int i = 0; i < shapeTable.getRowCount(); i++) {

				shapeTable.setRowEditable(i, false);

			}


		}else{

			if (shapeEditors == null) {

				shapeEditors = new CellEditorRegistry();

				//register DrawPattern Editor

				String[] drawModes = new String[]{Shape2D.DrawMode.SOLID.name(),Shape2D.DrawMode.DOTTED.name(),Shape2D.DrawMode.DASHED.name(),Shape2D.DrawMode.DASH_DOT.name()};

				// The pattern names match DrawMode constants so that applyShapeProperty can
				// resolve them with valueOf.
				shapeEditors.setEditor(10, PropertyTable.createComboEditor(drawModes));

				shapeEditors.setEditor(11, PropertyTable.createColorEditor());

				shapeEditors.setEditor(12, PropertyTable.createColorEditor());

				// Stroke width is limited to 1 to 20.
				shapeEditors.setEditor(13, PropertyTable.createDoubleRangeEditor(1, 20));


			}

			shapeTable.setValueAt(shape.getName(), 1, 1);

			shapeTable.setValueAt(shape.getShapeInfo(), 2, 1);

			shapeTable.setValueAt(shape.getEquation(), 3, 1);

			shapeTable.setValueAt(shape.isShowName(), 5, 1);

			shapeTable.setValueAt(shape.isShowEqn(), 6, 1);

			shapeTable.setValueAt(shape.isTouchable(), 7, 1);

			shapeTable.setValueAt(shape.getVisiblilityExpression(), 8, 1);

			shapeTable.setValueAt(shape.getDrawPattern() + "", 10, 1);

			shapeTable.setValueAt(shape.getDrawColor()== null?null:shape.getDrawColor().toAWTColor(), 11, 1);

			shapeTable.setValueAt(shape.getFillColor()== null?null:shape.getFillColor().toAWTColor(), 12, 1);

			shapeTable.setValueAt(shape.getLineWidth(), 13, 1);

			// Measure2D names use VariableNameEditor and other shapes the plain string editor; the
			// editor is set on every load because shapeEditors is kept.
			if (shape instanceof Measure2D) shapeEditors.setEditor(1, new VariableNameEditor());

			else shapeEditors.setEditor(1, table.getDefaultEditor(String.class));


			shapeTable.setRowEditable(1,true);

			shapeTable.setRowEditable(2,false);

			shapeTable.setRowEditable(3,false);

			shapeTable.setRowEditable(5,true);

			shapeTable.setRowEditable(6,true);

			shapeTable.setRowEditable(7,true);

			shapeTable.setRowEditable(8,true);

			shapeTable.setRowEditable(10,true);

			shapeTable.setRowEditable(11,true);

			shapeTable.setRowEditable(12,true);

			shapeTable.setRowEditable(13,true);

			// Clears and locks every parameter row so that rows from the previous shape do not
			// stay visible.
			shapeTable.setValueAt("",15, 0);

			shapeTable.setValueAt("",15, 1);

			shapeTable.setValueAt("",16, 0);

			shapeTable.setValueAt("",16, 1);

			shapeTable.setValueAt("",17, 0);

			shapeTable.setValueAt("",17, 1);

			shapeTable.setValueAt("",18, 0);

			shapeTable.setValueAt("",18, 1);

			shapeTable.setValueAt("",19, 0);

			shapeTable.setValueAt("",19, 1);

			shapeTable.setValueAt("",20, 0);

			shapeTable.setValueAt("",20, 1);

			shapeTable.setRowEditable(15, false);

			shapeTable.setRowEditable(16, false);

			shapeTable.setRowEditable(17, false);

			shapeTable.setRowEditable(18, false);

			shapeTable.setRowEditable(19, false);

			shapeTable.setRowEditable(20, false);

			int i = 0;

			EditInfo e;

			while((e = shape.getEditInfo(i)) != null){

				// EditInfo i goes to row i + 15; applyShapeProperty maps row r back to edit index
				// r - 15.
				int c = i + 15;

				shapeTable.setValueAt(e.name, c, 0);

				shapeTable.setValueAt(e.value, c, 1);

				shapeTable.setRowEditable(c, true);

				switch (e.type){

				case BOOLEAN:

					shapeEditors.setEditor(c, table.getDefaultEditor(Boolean.class));

					break;

				case INTEGER:

					shapeEditors.setEditor(c, PropertyTable.createIntSpinnerEditor((int)e.min, (int)e.max, 1));

					break;

				case DOUBLE:

					shapeEditors.setEditor(c, PropertyTable.createDoubleRangeEditor(e.min, e.max));

					break;

				case EXPRESSION:

					shapeEditors.setEditor(c, new PickerCellEditor(new String[]{"t"}));

					break;

				case CHOICE:

					shapeEditors.setEditor(c, PropertyTable.createComboEditor(e.choices));

					break;

				case COLOR:

					shapeEditors.setEditor(c, PropertyTable.createColorEditor());

					break;
				case STRING:

					shapeEditors.setEditor(c, table.getDefaultEditor(String.class));

					break;

				case VECTOR:

					shapeEditors.setEditor(c, PropertyTable.createVectorEditor());

					break;
				case MULTILINE_TEXT:

					shapeEditors.setEditor(c, PropertyTable.createTextEditor());

					break;
				case ACTION:

					// An action parameter shows "edit.." and its button runs the Action stored as
					// the EditInfo value.
					shapeTable.setValueAt("edit..", c, 1);

					shapeEditors.setEditor(c, new ButtonCellEditor(
							new JCheckBox(), "edit..", (Action) e.value));

					break;

				}

				i++;

			}

			// An explicit function reuses row 15 for its equation, edited with an x picker. Edits
			// of that row reach setEditValue(0, …) through the default case of applyShapeProperty.
			if(shape instanceof FunctionExplicit2D){

				shapeTable.setValueAt("Expression", 15, 0);

				shapeTable.setValueAt(((FunctionExplicit2D)shape).getEquation(), 15, 1);

				shapeEditors.setEditor(15, new PickerCellEditor(new String[]{"x"}));

				shapeTable.setRowEditable(15,true);

			}

		}

		if (table.getPropertyModel() != shapeTable) {

			table.setPropertyModel(shapeTable);

			table.setEditorRegistry(shapeEditors);

		}

		shapeTable.fireTableDataChanged();
	}

	/**
	 * column is the model row, as with the other apply methods. Rows 15 and beyond go to the
	 * shape's EditInfo values.
	 */
	public void applyShapeProperty(Shape2D shape, int column, Object value) {

		switch(column){

			case 1: shape.setName(value+"");

			// setName may change the name it is given, so the row is rewritten with the name the
			// shape actually kept.
			if(!(value+"").equals(shape.getName())){// setName may have altered the name

				shapeTable.setValueAt(shape.getName(), 1, 1);

			};break;

			// The info, expression and Parameters header rows do nothing; 2 and 3 fall through to
			// the empty case 14.
			case 2:;
			case 3:;
			case 14:;break;

			case 5: shape.setShowName((Boolean) value);break;

			case 6: shape.setShowEqn((Boolean) value);break;

			case 7: shape.setTouchable((Boolean) value); break;

			case 8: shape.setVisiblilityExpression((String) value); break;

			case 10: shape.setDrawPattern(Shape2D.DrawMode.valueOf(value+""));break;

			case 11: shape.setDrawColor(org.dornenor.simphy.gfx.Color.fromAWTColor((java.awt.Color) value)); break;

			case 12:

				java.awt.Color col = (java.awt.Color)value;

				// AWT channels from 0 to 255 are scaled to the range 0 to 1, so red 255 becomes
				// 1.0 and alpha 128 about 0.502. A null colour removes the fill.
				shape.setFillColor(value == null? null: new org.dornenor.simphy.gfx.Color(col.getRed()/255.0f,col.getGreen()/255.0f,col.getBlue()/255.0f,col.getAlpha()/255.0f)); break;

			case 13: shape.setLineWidth((double)value); break;

			default:

				if(value == null) return;

				// Row 15 maps to edit index 0, row 16 to index 1, and so on; a null value is
				// ignored.
				shape.setEditValue(column - 15, value); break;

		}

	}

	/**
	 * Rows below 9 go to setGeneralValue with the row as index, and from row 9 on to setEditValue
	 * with row - 9, so row 11 edits parameter 2.
	 */
	public void applyCircuitProperty(CircuitElm selected,int row,Object newValue){

		if(selected == null) return;

		if(row < circuitRowNames.length){

			selected.setGeneralValue(row, newValue);

		//the custom properties
		}else{

			selected.setEditValue(row - circuitRowNames.length, newValue);

		}


	}

	/**
	 * Rounds both components and joins them with a comma; (1.0, 2.5) gives "1.0,2.5".
	 */
	private String formatVector(Vector2 o) {

		double x = MathUtils.roundOffToPreferredSigFigures(o.x);

		double y = MathUtils.roundOffToPreferredSigFigures(o.y);

		return x+","+y;

	}

	public PropertyTable getTable() {

		return table;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {

		return mode;

	}

    /**
     * Describes fixture 0's category bits (false) or mask bits (true) as letters A to P for bits 0
     * to 15. A body with no fixtures, or with a filter that is not a CategoryFilter, gives all for
     * the mask and none for the category.
     */
    private String describeCollisionCategory(SimphyBody b,boolean describeFilteredCategory){

        String all = Messages.lookup("table.property.category.all");

        String none = Messages.lookup("table.property.category.none");

        if(b == null || b.getFixtureCount() == 0 ) return describeFilteredCategory ? all:none;

        Filter f = b.getFixture(0).getFilter();

        long filter = Integer.MAX_VALUE;

        if (f instanceof CategoryFilter) {

            CategoryFilter cat = (CategoryFilter) f;

            filter = describeFilteredCategory ? cat.getMask() : cat.getCategory();

        } else {

            return describeFilteredCategory ? all:none;

        }

        // A zero value gives none whichever side is asked for.
        if(filter == 0){

            return none;

        }



        String checkedCategories = "";

        String uncheckedCategories = "";

        int op = 1;

        // enumerating all the categories(16)
        for (int i = 1; i < 17; i++) {

            // 64 + i gives 'A' when i is 1 and 'P' when i is 16.
            char c = (char) (64 + i);

            // Bits above 15 are never examined.
            if ((filter & op) == op) {
                // filter contains the category c.
                checkedCategories = checkedCategories + c;

            } else {
                // this body does not contain category c
                uncheckedCategories = uncheckedCategories + c;

            }

            // op doubles from 1 up to 32768, testing one bit per pass.
            op *= 2;

        }

        if(uncheckedCategories.length() == 0) return all;

        if(checkedCategories.length() == 0) return none;

        // Because the two lists together hold 16 letters, this holds when 11 or more bits are set.
        // For example, a mask missing only B and D gives 14 - 2 = 12, so the result is all
        // followed by " - BD". Category 5 sets A and C and yields "AC".
        if(checkedCategories.length() - uncheckedCategories.length() >= 5){

            return all + " - "+uncheckedCategories;

        }else



        return checkedCategories;

    }

}
