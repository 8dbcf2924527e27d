/*
 * Samples physical quantities of one simulated body, joint or circuit element as simulation time
 * advances and plots them as curves in a resizable dialog, with an inner Plotter that stores the
 * series and draws them with OpenGL. Each frame, update checks that the source still exists,
 * handles rewinds and pending resets, then passes elapsed time to updateTime, which every
 * framesPerPoll frames calls updateValues to read getParamValue or getScriptValue for each
 * selected Y and X parameter. Selections live in the checkbox menu items; updatePlotter reads them
 * back into paramX and paramY and rebuilds one series per Y-X pair at index i*paramX.length+j, the
 * same index updateValues writes to. Widget settings round-trip through getAttributes and
 * setAttributes as a flat double array.
 */
package org.dornenor.simphy.gui;

import com.jogamp.opengl.GL2;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.GeometryUtil;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.lab.LabTable;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.TextUtils;

/**
 * The constructor fixes type (0 body, 1 joint, 2 circuit element) and the matching source field.
 * The parameter arrays built in initComponents are parallel, so one index names the same quantity
 * in listParams, listSymbols, listUnits and both menus; "-" entries become menu separators and the
 * last three entries are the script slots.
 */
public class Grapher extends SimphyWidget {
	// 0: body, 1: joint, 2: circuit element
	private int type=0;
	/**
	 * Only the field matching type is set; update nulls all three when the source leaves the world
	 * or circuit.
	 */
	private SimphyBody body;
	private Joint joint;
	private CircuitElm circuitElm;
	
	/**
	 * Set by reset and by a detected rewind; the next update call consumes it to clear the plot
	 * and realign time instead of sampling.
	 */
	private boolean reset=false;
	/**
	 * Time reported as parameter 0 for bodies and joints; it advances by each frame's elapsed
	 * simulation time and is realigned to the simulation's time on reset.
	 */
	private double time=0;
	/**
	 * Simulation time seen at the previous update; the difference to the current time is the
	 * elapsed step, and a smaller current time means the simulation was rewound.
	 */
	private double prevtime=0.5;
	/**
	 * Velocity at the previous poll, the baseline for the finite-difference acceleration; null
	 * means no baseline yet, and prevAngVelocity uses NaN the same way.
	 */
	private Vector2 prevVelocity;
	private double prevAngVelocity;
	/**
	 * Simulation time accumulated since the last poll, used as the divisor for accelerations and
	 * zeroed after each poll.
	 */
	private double dt=0;
	/**
	 * Number of nonzero-time frames between samples, mirrored from the polling slider and at least
	 * 1.
	 */
	private int framesPerPoll=1;
	/**
	 * Selected Y indices into listParams; the defaults 2 and 3 are Position(x)/(y) for a body,
	 * Force(x)/(y) for a joint and Voltage/Current for a circuit element.
	 */
	int paramY[]={2,3};
	/**
	 * Selected X indices; the default 0 is Time, and setParams and getAttributes use only the
	 * first entry.
	 */
	int paramX[]=new int[1];
	private boolean paused=false;
	private String[] listParams;
	private String[] listSymbols;
	private String[] listUnits;
	
	Object dialog;
	Object splitpane;
	Object btnPause;
	Object btnReset;
	Object btnExport;
	Object btn_cmb_firstparam;
	Object btn_cmb_secondparam;
	Object cmbFirstParam;
	Object cmbSecondParam;
	Object sldTimeSpan;
	Object lblTimeSpan;
	Object sldFramesPerPoll;
	Object lblTimeInterval;
	Object chkInfo;
	Object chkGrids;
	Object chkLegends;
	Object chkContinuous;
	Object chkStacked;
	Object pnlLegends;
	Object []popUpItemsX;
	Object []popUpItemsY;
	
	/**
	 * Optional callbacks for the three script slots; a null slot falls back to a named event
	 * function in getScriptValue.
	 */
	private Function<SimphyBody,Double>[] script_callbacks=new Function[3];
	
	/**
	 * Plot bean found in the parsed layout; it holds a back-reference to this widget for the pause
	 * state and its drawn buttons.
	 */
	Plotter pnlGraph;
	
	/**
	 * type and the source must be set before initComponents, which picks the parameter lists by
	 * type, and setSimulation must follow it because it uses the sliders and menu items that
	 * initComponents looks up.
	 */
	public Grapher(Gui gui, SimphyBody body,WorldSimulation simulation) {
		super(gui);
		this.type = 0;
		this.body = body;
		initComponents();
		setSimulation(simulation);
	}
	
	public Grapher(Gui gui, Joint joint,WorldSimulation simulation) {
		super(gui);
		this.type = 1;
		this.joint = joint;
		initComponents();
		setSimulation(simulation);
	}
	
	public Grapher(Gui gui, CircuitElm circuitElm,WorldSimulation simulation) {
		super(gui);
		this.type = 2;
		this.circuitElm = circuitElm;
		initComponents();
		setSimulation(simulation);
	}
	
	public void setSameUnitEnabled() {
		String unit=listUnits[paramY[0]];
		ArrayList<Integer> select=new ArrayList();
		for(int i=0;i<listSymbols.length;i++) 
			if(listUnits[i].equals(unit))
				select.add(i);
		
		for(int i=0;i<listParams.length;i++) {
		}
	}
	
	protected void initComponents() {
		dialog=gui.create("dialog");
		
		// The three arrays in each branch must stay the same length; index 0 is time and the last
		// three are the script slots that setCustomScriptFunction and getScriptValue address by
		// counting from the end.
		if(type==0 && body!=null) {
			listParams=new String[] { "Time","-","Position(x)","Position(y)","-","X Velocity","Y Velocity","Speed","-","X Momentum","Y Momentum","-","X Acceleration","Y Acceleration","-","Angular velocity","-","Angular acceleration","-","Angular momentum","-","Linear KE","Rotational KE","Kinetic Energy (KE)","Gravity Energy (GE)","-","Script1","Script2","Script3"};
			listSymbols=new String[] { "t","-","X","Y","-","V(x)","V(y)","|V|","-","P(x)","P(y)","-","a(x)","a(y)","-","\u03A9","-","\u03B1","-","L","-","KE(Tr)","KE(R)","KE","GE","-","<>1","<>2","<>3",};
			listUnits=new String[] { "s","-","m","m","-","m/s","m/s","m/s","-","Ns","Ns","-","ms\u207B\u00B2","ms\u207B\u00B2","-","rad/s","-","rad/s\u00B2","-","Nm","-","J","J","J","J","-","","","",};
			gui.setString(dialog,"text",Messages.lookup("dialog.graph.title") + " " + body.getName());
			gui.setString(dialog,"name","Graph_" + body.getName());
		} else if (type==1 && joint!=null) {
			listParams=new String[]{"Time","-","Force(x)","Force(y)","Force","-","Torque","-","LengTh","-","Script1","Script2","Script3"};
			listSymbols=new String[]{"t","-","F(x)","F(y)","F(net)","-","\u03A4","-","l","-","<>1","<>2","<>3",};
			listUnits=new String[]{"s","-","N","N","N","-","Nm","-","m","-","","","",};
			gui.setString(dialog,"text",Messages.lookup("dialog.graph.title") + " " + joint.getName());
			gui.setString(dialog,"name","Graph_" + joint.getName());
		} else if(type==2 && circuitElm!=null) {
			listParams=new String[]{"Time","-","Voltage(V)","Current(I)","Power","-","Script1","Script2","Script3"};
			listSymbols=new String[]{"t","-","V","I","P","-","<>1","<>2","<>3",};
			listUnits=new String[]{"s","-","V","mA","mW","-","","","",};
			gui.setString(dialog,"text",Messages.lookup("dialog.graph.title") + " " + circuitElm.getName());
			gui.setString(dialog,"name","Graph_" + circuitElm.getName());
		}
		
		// Base size 500 by 250, scaled by the display's pixel factor.
		gui.setInteger(dialog,"width", (int)(500 * RenderUtilities.PIXEL_SCALE_FACTOR));
		gui.setInteger(dialog,"height", (int)(250 * RenderUtilities.PIXEL_SCALE_FACTOR));
		gui.setBoolean(dialog,"iconifiable",true);
		gui.setBoolean(dialog,"resizable",true);
		gui.setBoolean(dialog,"scrollable",false);
		
		// A failed parse is only printed and construction continues with the lookups below.
		try {
			Object panel = gui.parse("Grapher.xml", this);
			gui.add(dialog, panel);
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		splitpane=gui.find(dialog,"split");
		cmbFirstParam=gui.find(dialog,"cmb_firstparam");
		cmbSecondParam=gui.find(dialog,"cmb_secondparam");
		btnPause=gui.find(dialog,"btn_pause");
		btnReset=gui.find(dialog,"btn_reset");
		btnExport=gui.find(dialog,"btn_export");
		sldTimeSpan=gui.find(dialog,"sld_span");
		lblTimeSpan=gui.find(dialog,"lbl_span");
		sldFramesPerPoll=gui.find(dialog,"sld_interval");
		lblTimeInterval=gui.find(dialog,"lbl_interval");
		chkInfo=gui.find(dialog,"chk_info");
		chkGrids=gui.find(dialog,"chk_grids");
		chkLegends=gui.find(dialog,"chk_legends");
		chkContinuous=gui.find(dialog,"chk_continuous");
		chkStacked=gui.find(dialog,"chk_stacked");
		pnlLegends=gui.find(dialog,"pnl_legends");
		// The graph panel is a bean component; its Plotter instance is fetched and given a
		// back-reference so its drawn buttons can pause and reset this widget.
		Object pnlGraphObj=gui.find(dialog,"pnlGraph");
		pnlGraph=(Plotter)gui.getComponent(pnlGraphObj,"bean");
		pnlGraph.grapher=this;
		
		// Every Y item whose unit equals the first Y parameter's unit starts checked, so a body
		// starting at index 2 ("m") checks both positions. The == test against "-" compares
		// references, which matches the literal separators in these arrays.
		String unit=listUnits[paramY[0]];
		popUpItemsY=new Object[listParams.length];
		for(int i=0;i<listParams.length;i++) {
			Object menu;
			if(listParams[i]=="-") {
				menu=gui.create("separator");
				gui.add(cmbFirstParam,menu);
				popUpItemsY[i]=menu;
			} else {
				menu=gui.create("checkboxmenuitem");
				gui.setString(menu,"text",listParams[i]);
				gui.add(cmbFirstParam,menu);
				gui.setBoolean(menu,"selected",listUnits[i].equals(unit));
				popUpItemsY[i]=menu;
			}
		}
		
		// Same for X using the unit of paramX[0], "s", which only Time carries in each list;
		// setSimulation later replaces these checks through setParams.
		unit=listUnits[paramX[0]];
		popUpItemsX=new Object[listParams.length];
		for(int i=0;i<listParams.length;i++) {
			Object menu;
			if(listParams[i]=="-") {
				menu=gui.create("separator");
				gui.add(cmbSecondParam,menu);
				popUpItemsX[i]=menu;
			} else {
				menu=gui.create("checkboxmenuitem");
				gui.setString(menu,"text",listParams[i]);
				gui.add(cmbSecondParam,menu);
				gui.setBoolean(menu,"selected",listUnits[i].equals(unit));
				popUpItemsX[i]=menu;
			}
		}
		// The button shows play while paused and pause while running; pause() keeps it in step
		// afterwards.
		gui.setIcon(btnPause,"icon",new Image(paused?IconFont.sound_play:IconFont.sound_pause));
		gui.setIcon(btnReset,"icon",new Image(IconFont.tool_timer));
		gui.setIcon(btnExport,"icon",new Image(IconFont.menu_export));
		
		gui.putProperty(dialog,"skip_traversing","true");
		
		// Pushing the slider values through the setters updates the labels and framesPerPoll; the
		// data-point limit is set only once a simulation is present.
		setTimeSpan(gui.getDouble(sldTimeSpan,"value"));
		setFramesPerPoll(gui.getDouble(sldFramesPerPoll,"value"));
	}
	
	/**
	 * Clears the plot at once and flags update to realign time and baselines on its next call;
	 * framesSincePoll restarts so the first poll waits a full interval.
	 */
	public void reset() {
		reset = true;
		framesSincePoll = 0;
		pnlGraph.reset();
	}
	
	/**
	 * Maps a listParams index to the source's current value. Body positions and velocities go
	 * through AppSettings conversions before a component is taken. Values that cannot be formed
	 * yet return NaN, which addDataPoint drops; indices with no case, such as separators, give 0
	 * for bodies but NaN for joints and circuit elements.
	 */
	private double getParamValue(int param) {
		if(type==0 && body!=null) {
			switch(param) {
			case 0:return time;
			case 2:return AppSettings.worldToLocal(body.getWorldCenter()).x;
			case 3:return AppSettings.worldToLocal(body.getWorldCenter()).y;
			case 5:return AppSettings.projectFromAxes(body.getLinearVelocity()).x;
			case 6:return AppSettings.projectFromAxes(body.getLinearVelocity()).y;
			case 7:if(!body.isDynamic())return 0;
					return body.getLinearVelocity().getMagnitude();
			case 9:case 10:if(!body.isDynamic())return 0;
					// Momentum is mass times the raw linear velocity; non-dynamic bodies report 0.
					Vector2 mom=body.getLinearVelocity().product(body.getMassData().getMass());
					if(param==9)return mom.x;
					if(param==10)return mom.y;
			// Acceleration is the velocity change since the last poll divided by dt, e.g. a change
			// of 0.1 m/s over dt 0.02 s gives 5 m/s². Without a baseline, a nonzero dt or a
			// dynamic body, the velocity is stored and NaN returned, so the first poll after a
			// reset yields no point.
			case 12:case 13:if(!body.isDynamic() || prevVelocity==null || dt==0) {
						prevVelocity=body.getLinearVelocity().copy();
						return Double.NaN;
					}
					Vector2 acc_timesDt=AppSettings.projectFromAxes(body.getLinearVelocity().difference(prevVelocity));
					if(param==12) return acc_timesDt.x/dt;
					if(param==13) return acc_timesDt.y/dt;
			case 15:return body.getAngularVelocity();
			// Angular acceleration follows the same scheme, using NaN in prevAngVelocity as the
			// no-baseline marker.
			case 17:if(!body.isDynamic() || Double.isNaN(prevAngVelocity) || dt==0) {
						prevAngVelocity=body.getAngularVelocity();
						return Double.NaN;
					}
					return (body.getAngularVelocity()-prevAngVelocity)/dt;
			// Angular momentum L = Iω from the body's mass data.
			case 19:return body.getMassData().getInertia()*body.getAngularVelocity();
			// Translational KE = ½mv², e.g. 2 kg at 3 m/s gives 9 J; case 23 adds the rotational
			// ½Iω² of case 22.
			case 21:return 0.5 * body.getMassData().getMass() * body.getLinearVelocity().getMagnitudeSquared();
			case 22:return 0.5 * body.getMassData().getInertia() * body.getAngularVelocity()*body.getAngularVelocity();
			case 23:return 0.5 * body.getMassData().getMass() * body.getLinearVelocity().getMagnitudeSquared()+ 0.5 * body.getMassData().getInertia() * body.getAngularVelocity()*body.getAngularVelocity();
			// Gravity energy is -m(g·p) with m from GeometryUtil.getAssignedMass; with g = (0,
			// -9.8), p.y = 10 and m = 2 this gives 196 J, rising with height above the origin.
			case 24:Vector2 p=body.getPosition();
				Vector2 g=body.getWorld().getGravity();
				return -GeometryUtil.getAssignedMass(body.getMass())*g.dot(p);
			}
		} else if (type==1 && joint!=null) {
			// Reaction values are read from the joint as left by the last world step.
			switch(param) {
			case 0:return time;
			// Reaction force and torque take the world step's inverse delta time, so they reflect
			// the last step taken; components are projected into display axes, and case 4 is the
			// magnitude of the projected vector.
			case 2:return AppSettings.projectFromAxes(joint.getReactionForce(simulation.getWorld().getStep().getInverseDeltaTime())).x;
			case 3:return AppSettings.projectFromAxes(joint.getReactionForce(simulation.getWorld().getStep().getInverseDeltaTime())).y;
			case 4:{Vector2 F = AppSettings.projectFromAxes(joint.getReactionForce(simulation.getWorld().getStep().getInverseDeltaTime())); return F.getMagnitude();}
			case 6:return joint.getReactionTorque(simulation.getWorld().getStep().getInverseDeltaTime());
			// Length is the current distance between the joint's two anchors.
			case 8:{Vector2 F = joint.getAnchor1(); Vector2 G = joint.getAnchor2(); return F.distance(G);}
			default:return Double.NaN;
			}
		} else if (type==2 && circuitElm!=null) {
			switch(param) {
			// Circuit elements use the circuit solver's own time rather than the time field.
			case 0:return CircuitManager.getSimulationTime();
			case 2:return circuitElm.getVoltageDiff();
			// Current and power are scaled by 1000 to match the mA and mW units in listUnits.
			case 3:return 1000*circuitElm.getCurrent();
			case 4:return 1000*circuitElm.getPower();
			default:return Double.NaN;
			}
		}
		return 0;
	}

	/**
	 * Installs a callback for a script slot and optionally relabels it; null arguments keep the
	 * existing text. The slot indexes script_callbacks before clamping, so it must already be 0 to
	 * 2. The label index counts from the end, e.g. a 29-entry body list and slot 1 give index 27.
	 * updatePlotter then rebuilds the series so the new names and units show, which clears plotted
	 * data.
	 */
	public void setCustomScriptFunction(Function<SimphyBody,Double> func,String title, String symbol, String units, int slot) {
		script_callbacks[slot]=func;
		int clampedSlot=MathUtils.clamp(slot, 0, 2);
		int index=listParams.length-3+clampedSlot;
		if(title!=null) listParams[index]=title;
		if(symbol!=null) listSymbols[index]=symbol;
		if(units!=null) listUnits[index]=units;
		updatePlotter();
	}
	
	/**
	 * n maps the last three listParams indices to slots 0 to 2. A registered callback wins and
	 * must return a Number; otherwise the event function named by the widget name, "_" and the
	 * slot title (e.g. Graph_Ball_Script1) runs and must return a Double. body is passed for every
	 * source type, so joint and circuit graphs hand null to scripts.
	 */
	private double getScriptValue(int param) {
		if(!ScriptManager.isActive())
			return Double.NaN;
		int n=param-(listParams.length-3);
		if(script_callbacks[n]!=null) {
			Object result=ScriptManager.runFunction(script_callbacks[n], body);
			if(result!=null & result instanceof Number)
				return ((Number)result).doubleValue();
			else return Double.NaN;
		}
		Object result=ScriptManager.runEventFunction(getName()+"_"+listParams[param], new Object[] {body});
		if(result!=null & result instanceof Double)
			return (Double)result;
		else return Double.NaN;
	}
	
	/**
	 * Takes one sample of every selected pair. Nothing is recorded while paused, without a source
	 * or selection, or when continuous mode is off and the first series is full, which freezes the
	 * graph once the span is covered instead of scrolling it.
	 */
	public void updateValues() {
		if(paused) return;
		if(type==0 && body==null) return;
		if(type==1 && joint==null) return;
		if(type==2 && circuitElm==null) return;
		
		if(paramY.length*paramX.length==0) return;
		if(!pnlGraph.isContinuous() && pnlGraph.getSeries(0).isFull()) return;
		
		double vx=Double.NaN;
		double vy=Double.NaN;
		
		// Each Y value is read once and paired with every X value; the index i*paramX.length+j
		// matches the order in which updatePlotter created the series, e.g. Y {2,3} and X {0} fill
		// series 0 and 1.
		for(int i=0;i<paramY.length;i++) {
			if(paramY[i]>=listParams.length-3)
				vy=getScriptValue(paramY[i]);
			else vy=getParamValue(paramY[i]);
			for (int j=0;j<paramX.length;j++) {
				if(paramX[j]>=listParams.length-3)
					vx=getScriptValue(paramX[j]);
				else
					vx=getParamValue(paramX[j]);
				
				pnlGraph.addDataPoint(vy,vx,i*paramX.length+j);
			}
		}
	}
	
	/**
	 * Counts nonzero-time frames since the last sample.
	 */
	private int framesSincePoll=0;
	
	/**
	 * Accumulates elapsed time and samples every framesPerPoll frames; frames with zero elapsed
	 * time are not counted. Because dt covers all frames since the last poll, accelerations span
	 * the whole interval, e.g. three 1/60 s frames give dt = 0.05 s. Baselines are refreshed only
	 * after sampling so the next difference starts from this poll.
	 */
	private void updateTime(double elapsed) {
		if(elapsed==0) return;
		dt += elapsed;
		time+=elapsed;
		framesSincePoll++;
		
		if(framesSincePoll<framesPerPoll) return;
		framesSincePoll=0;
		
		updateValues();
		
		if(body!=null) {
			prevVelocity=body.getLinearVelocity().copy();
			prevAngVelocity=body.getAngularVelocity();
		}
		
		dt=0;
	}
	
	/**
	 * Ordinary bodies must still be in the world, COMBody instances answer through their own
	 * isValid, joints must be in the world and circuit elements in CircuitManager.
	 */
	private boolean isValid() {
		if(type==0) {
			if(body==null) return false;
			if(!(body instanceof COMBody)) return simulation.getWorld().containsBody(body);
			else return ((COMBody)body).isValid();
		} else if(type==1) {
			if(joint==null) return false;
			return simulation.getWorld().containsJoint(joint);
		} else if(type==2) {
			if(circuitElm==null) return false;
			return CircuitManager.containsElm(circuitElm);
		}
		return false;
	}
	
	/**
	 * Per-frame driver, with checks in a fixed order: a vanished source closes the widget; a
	 * negative now only resynchronizes time and baselines; a simulation time below prevtime is a
	 * rewind, which unpauses a paused graph or else zeroes time and schedules a reset; a pending
	 * reset clears the plot and realigns time without sampling. Only when none apply is the
	 * elapsed time passed on.
	 */
	@Override
	public void update(double now,boolean isSimulatingOrPaused) {
		if(simulation==null) return;
		// Clears references and data, then asks GuiManager to remove this widget.
		if(!isValid()) {
			body=null;
			joint=null;
			circuitElm=null;
			pnlGraph.reset();
			GuiManager.removeWidget(Grapher.this);
			return;
		}
		double simTime=SimphyFrame.instance.simulation.getTime();
		if(now<0) {
			dt=0;
			prevtime=simTime;
			time=simTime;
			if(body!=null) {
				prevVelocity=body.getLinearVelocity().copy();
				prevAngVelocity=body.getAngularVelocity();
			} else {
				prevVelocity=null;
				prevAngVelocity=Double.NaN;
			}
			return;
		}
		// Returning here means a scheduled reset runs on the next call, with prevtime already at
		// the rewound time.
		if(simTime<prevtime) {
			prevtime=simTime;
			if(paused)
				pause(false);
			else {
				time=0;
				reset=true;
			}
			return;
		}
		if(reset) {
			prevVelocity=null;
			prevAngVelocity=Double.NaN;
			dt=0;
			pnlGraph.reset();
			pause(false);
			time=simulation.getTime();
			this.time=SimphyFrame.instance.simulation.getTime();
			prevtime=time;
			dt=0;
			reset=false;
			return;
		}
		updateTime(simTime-prevtime);
		prevtime=simTime;
	}
	
	/**
	 * Returns the source matching type; a body is returned for any type other than 1 or 2.
	 */
	public Object getGraphObject() {
		return (type==1)?(Object)joint:(type==2)?(Object)circuitElm:(Object)body;
	}
	
	/**
	 * Circuit elements yield null here; joints and bodies give their UUID.
	 */
	public UUID getGraphObjectId() {
		return (type==2)?null:(type==1)?joint.getId():body.getId();
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Also refreshes the button icon; updateValues and the drawn pause button both read paused.
	 */
	public void pause(boolean enable) {
		this.paused=enable;
		gui.setIcon(btnPause,"icon",new Image(paused?IconFont.sound_play:IconFont.sound_pause));
	}
	
	public WorldSimulation getSimulation() {
		return simulation;
	}
	
	/**
	 * With a simulation, time starts from its current time and the slider values are re-applied so
	 * the point limit can be computed from the world's step settings; setParams re-checks the
	 * menus and rebuilds the series. reset runs in every case and needs pnlGraph from
	 * initComponents.
	 */
	@Override
	public void setSimulation(WorldSimulation simulation) {
		super.setSimulation(simulation);
		if(simulation!=null) {
			time = simulation.getTime();
			this.framesPerPoll=getFramesPerPoll();
			this.setTimeSpan(getTimeSpan());
			this.setParams(paramX,paramY);
		}
		reset();
	}
	
	@Override
	public void setGui(Gui gui) {
		this.gui=gui;
		pnlGraph.setGui(gui);
	}
	
	public int[] getParamsY() {
		return paramY;
	}
	
	public int[] getParamsX() {
		return paramX;
	}
	
	/**
	 * Writes a selection into the checkbox menus and rebuilds through updatePlotter, which reads
	 * the menus back, so the menus hold the selection. Only checkbox items are toggled in the
	 * loops, skipping separators, and only paramX[0] is applied. Every index must lie within the
	 * menu arrays.
	 */
	public void setParams(int[] paramX,int paramY[]) {
		for(int i=0;i<popUpItemsY.length;i++) {
			if(Gui.getClass(popUpItemsY[i])=="checkboxmenuitem")
				gui.setBoolean(popUpItemsY[i], "selected",false);
		}
		
		for(int i:paramY)
			if(Gui.getClass(popUpItemsY[i])=="checkboxmenuitem")
				gui.setBoolean(popUpItemsY[i], "selected",true);
		
		for(int i=0;i<popUpItemsX.length;i++) {
			if(Gui.getClass(popUpItemsX[i])=="checkboxmenuitem")
				gui.setBoolean(popUpItemsX[i],"selected",false);
		}
		gui.setBoolean(popUpItemsX[paramX[0]],"selected",true);
		updatePlotter();
	}
	
	/**
	 * 
	 * @param seconds Time in seconds
	 */
	public void setTimeSpan(double seconds) {
		gui.setDouble(sldTimeSpan, "value",seconds);
		gui.setString(lblTimeSpan, "text","Time Span: [ "+seconds+" sec ]");
		if(simulation==null) return;
		// Point limit is span divided by step duration and frames per poll, at least 2: if
		// getStepFrequency returns 1/60, a 10 s span polled every 2 frames keeps 10*60/2 = 300
		// points.
		int limit=Math.max(2,(int)(seconds/simulation.getWorld().getSettings().getStepFrequency()/getFramesPerPoll()));
		pnlGraph.setDataPointLimit(limit);
	}
	
	public double getTimeSpan() {
		return gui.getDouble(sldTimeSpan,"value");
	}
	
	public void setFramesPerPoll(double frames) {
		// Values below 1 become 1 and the rest are rounded, e.g. 2.6 gives 3 frames; the limit
		// uses the same formula as setTimeSpan, here without the floor of 2.
		if(frames<1) frames=1;
		double rounded = Math.round(frames);
		gui.setDouble(sldFramesPerPoll, "value",rounded);
		gui.setString(lblTimeInterval, "text","Polling Interval: [ "+(int)rounded+(rounded==1?" frame":" frames")+" ]");
		framesPerPoll=(int)rounded;
		if(simulation==null) return;
		int limit=(int)(getTimeSpan()/simulation.getWorld().getSettings().getStepFrequency()/rounded);
		pnlGraph.setDataPointLimit(limit);
	}
	
	public int getFramesPerPoll() {
		// Truncates the slider value; setFramesPerPoll stores rounded values there, so the two
		// agree.
		return (int)gui.getDouble(sldFramesPerPoll,"value");
	}
	
	/**
	 * Returns the indices of checked non-separator items in menu order, which are listParams
	 * indices; the array is empty when nothing is checked.
	 */
	private int[] findSelections(Object[] popUpItems) {
		ArrayList indices=new ArrayList();
		for(int i=0;i<popUpItems.length;i++) {
			if(Gui.getClass(popUpItems[i])!="separator" && gui.getBoolean(popUpItems[i],"selected"))
				indices.add(i);
		}
		int[] selected=new int[indices.size()];
		for(int i=0;i<selected.length;i++)
			selected[i]=(int)indices.get(i);
		return selected;
	}
	
	/**
	 * Builds CSV text: a header of xName,yName per series, then one row per sample index. The row
	 * count comes from the first series and every series is indexed with it. Each line ends with a
	 * delimiter, e.g. two series over time give the header Time,Position(x),Time,Position(y),.
	 */
	private String exportToString() {
		if(pnlGraph.series.isEmpty()) return "";
		int n=pnlGraph.series.get(0).points.size();
		if(n<1) return "";
		
		String output="";
		String delim=",";
		StringBuilder sb=new StringBuilder();
		for(Plotter.Series s:pnlGraph.series)
		    output=output+s.xName+delim+s.yName+delim;
		sb.append(output);
		sb.append("\n");
		for(int i=0;i<n;i++) {
		    output="";
		    for(Plotter.Series s:pnlGraph.series)
		        output=output+s.points.get(i).x+delim+s.points.get(i).y+delim;
		    sb.append(output);
		    sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Writes the same layout as exportToString to a file; try-with-resources closes the writer,
	 * and an IOException is printed and shown in an error dialog.
	 */
	private void exportToCSV(File file) {
		if(pnlGraph.series.isEmpty()) return;
		int n=pnlGraph.series.get(0).points.size();
		if(n<1) return;
		
		try(BufferedWriter bw=new BufferedWriter(new FileWriter(file))) {
			String output="";
			String delim=",";
			for(Plotter.Series s:pnlGraph.series)
				output=output+s.xName+delim+s.yName+delim;
			bw.write(output);
			bw.newLine();
			for(int i=0;i<n;i++) {
				output="";
				for(Plotter.Series s:pnlGraph.series)
					output=output+s.points.get(i).x+delim+s.points.get(i).y+delim;
				bw.write(output);
				bw.newLine();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(SimphyFrame.instance,Messages.lookup("dialog.open.selection.error.text")+ "\n" + ex.getMessage(),Messages.lookup("dialog.open.selection.error.title") ,JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	/**
	 * Rebuilds the plot from the menu selections. paused is set directly while series are removed
	 * and recreated, and pause(false) afterwards resumes sampling and fixes the icon; when either
	 * axis has nothing checked it returns early, leaving the widget paused with no series.
	 */
	private void updatePlotter() {
		paramX=findSelections(popUpItemsX);
		paramY=findSelections(popUpItemsY);
		
		paused=true;
		pnlGraph.reset();
		pnlGraph.removeAllSeries();
		gui.removeAll(pnlLegends);
		
		if(paramY.length*paramX.length==0) return;
		
		for(int i=0;i<paramY.length;i++)
			for (int j=0;j<paramX.length;j++) {
				// Series colors come from the palette by series index, and the last title argument
				// is the Y name cut to 20 characters.
				String yname=TextUtils.abbreviate(listParams[paramY[i]],20);
				pnlGraph.addSeries(AppSettings.getPaletteColor(i*paramX.length+j).copy(),listParams[paramY[i]],listParams[paramX[j]],yname,false);
				pnlGraph.setUnits(listUnits[paramX[j]],listUnits[paramY[i]],i*paramX.length+j);
			}
		
		pause(false);
		pnlGraph.reset();
		
		//Update Combo items
		String string="";
		// A single selection shows its full name; several show their symbols joined by " , ", and
		// the substring drops the final two characters, e.g. X and Y give "X , Y " before
		// abbreviation.
		if(paramY.length!=1) {
			for(int i=0;i<paramY.length;i++)
				string+=listSymbols[paramY[i]]+" , ";
			string=TextUtils.abbreviate(string.substring(0,string.length()-2),20);
		} else
			string=listParams[paramY[0]];
		gui.setString(cmbFirstParam,"text",string);
		
		string="";
		if(paramX.length!=1) {
			for(int i=0;i<paramX.length;i++)
				string+=listSymbols[paramX[i]]+" , ";
			string=TextUtils.abbreviate(string.substring(0,string.length()-2),20);
		} else
			string=listParams[paramX[0]];
		gui.setString(cmbSecondParam,"text",string);
	}
	
	@Override
	public String getName() {
		return gui.getString(dialog,"name");
	}
	
	/**
	 * The reset button calls simulation.step(0), unpauses and clears the plot. Export pauses the
	 * application and defers opening LabTable with the CSV text to the Swing event thread.
	 */
	public void button_clicked(Object component) {
		if(component==btnPause) {
			pause(!paused);
		} else if(component==btnReset) {
			simulation.step(0);
			pause(false);
			pnlGraph.reset();
		} else if(component==btnExport) {
			SimphyFrame.instance.applyPauseState(true,false);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if(pnlGraph.series.isEmpty()) return;
					LabTable.showWithData(exportToString());
				}
			});
		}
	}
	
	/**
	 * For the Y menu, items whose unit differs from the clicked item's unit are dimmed to half the
	 * foreground alpha; only their color changes. For the X menu, clicking a checked item while
	 * several are checked clears them all, and the clicked item ends up checked. Either way
	 * updatePlotter rebuilds the series.
	 */
	public void combo_changed(Object component, int index) {
		if(component==cmbFirstParam) {
			Object[] popUpItems=popUpItemsY;
			int[] select=findSelections(popUpItems);
			String unit=listUnits[index];
			if(select.length>1 && gui.getBoolean(popUpItems[index],"selected")) {
				for(int n:select) {
				}
			}
			
			Color color=Gui.getColor(component,"foreground");
			if(color==null) color=gui.getDefaultFGColor();
			Color disable=new Color(color.r,color.g,color.b,color.a/2f);
			for(int i=0;i<popUpItems.length;i++)
				gui.setColor(popUpItems[i],"foreground",listUnits[i].equals(unit)?color:disable);
		} else if(component==cmbSecondParam) {
			Object[] popUpItems=popUpItemsX;
			int[] select=findSelections(popUpItems);
			if(select.length>1 && gui.getBoolean(popUpItems[index],"selected")) {
				for(int n:select) {
					gui.setBoolean(popUpItems[n],"selected",false);
				}
			}
			gui.setBoolean(popUpItems[index],"selected",true);
		}
		updatePlotter();
	}
	
	public void checkbox_clicked(Object component, boolean selected) {
		if(component==chkInfo)
			pnlGraph.setShowInfo(selected);
		else if(component==chkGrids)
			pnlGraph.setShowGrids(selected);
		else if(component==chkLegends)
			pnlGraph.setShowLegends(selected);
		else if(component==chkContinuous)
			pnlGraph.setContinuous(selected);
		else if(component==chkStacked)
			pnlGraph.setStacked(selected);
		else {
			// Unmatched checkboxes are treated as legend entries whose position in pnlLegends is
			// the series index.
			int i=gui.getIndex(pnlLegends, component);
			if(i>=0)
				pnlGraph.setSeriesVisible(i, selected);
		}
	}
	
	public void slider_changed(Object component, double value) {
		if(component==sldTimeSpan)
			setTimeSpan(value);
		else if(component==sldFramesPerPoll)
			setFramesPerPoll(value);
	}
	
	@Override
	public Object getGuiWidget() {
		return dialog;
	}
	
	@Override
	public void setAttributes(double[] attributes) {
		// Layout: [0] split divider in unscaled pixels, [1] time span, [2] X count, [3] Y count,
		// then one X index, the Y indices, and optionally frames per poll and plot flags. Shorter
		// than 6 is ignored. For example {200,10,1,2,0,2,3,1,15} selects X {0}, Y {2,3}, polls
		// every frame and sets flags 15.
		if(attributes.length<6) return;
		
		gui.setInteger(splitpane,"divider",(int)(attributes[0]*RenderUtilities.PIXEL_SCALE_FACTOR));
		// Only the slider is set here; the point limit is recomputed only if frames per poll
		// follows below.
		gui.setDouble(sldTimeSpan,"value",attributes[1]);
		
		int[] paramsX=new int[(int)attributes[2]];
		int[] paramsY=new int[(int)attributes[3]];
		
		int index=4;
		int i=0;
		if(i<paramsX.length)
			paramsX[i]=(int)attributes[index++];
		for(int j=0;j<paramsY.length;j++) {
			paramsY[j]=(int)attributes[index++];
		}
		
		if(attributes.length>index) {
			this.setFramesPerPoll(attributes[index++]);
			pnlGraph.setFlags((int)attributes[index]);
			gui.setBoolean(chkInfo,"selected",pnlGraph.isShowInfo());
			gui.setBoolean(chkGrids,"selected",pnlGraph.isShowGrids());
			gui.setBoolean(chkLegends,"selected",pnlGraph.isShowLegends());
			gui.setBoolean(chkContinuous,"selected",pnlGraph.isContinuous());
			gui.setBoolean(chkStacked,"selected",pnlGraph.isStacked());
		}
		this.setParams(paramsX, paramsY);
	}
	
	@Override
	public double[] getAttributes() {
		// Mirrors setAttributes with the X count fixed at 1, e.g. one X and two Y give 4+1+2+2 = 9
		// values.
		double[] attributes=new double[4+this.paramX.length+this.paramY.length+2];
		// The divider is stored divided by the pixel factor so setAttributes can rescale it on
		// another display.
		attributes[0]=(int)(gui.getInteger(splitpane,"divider")/RenderUtilities.PIXEL_SCALE_FACTOR);
		attributes[1]=gui.getDouble(sldTimeSpan,"value");
		attributes[2]=1;
		attributes[3]=this.paramY.length;
		int index=4;
		attributes[index++]=paramX[0];
		for(int i:this.paramY) {
			attributes[index++]=i;
		}
		attributes[index++]=gui.getDouble(sldFramesPerPoll,"value");
		attributes[index++]=pnlGraph.getFlags();
		return attributes;
	}
	
	@Override
	public Gui.Widget getBeanWidget() {
		return pnlGraph;
	}
	
	/**
	 * OpenGL plot bean: holds the series, the data bounds used for scaling and a bit mask of
	 * display options, and draws curves, axes, a hover readout, legend checkboxes and pause/reset
	 * buttons.
	 */
	public static class Plotter extends Gui.Widget {
		private List<Series> series;
		/**
		 * Maximum points per series, read by Series.addPoint and isFull.
		 */
		private int dataPointLimit;
		private int verticalTicksGap=(int)(30 * RenderUtilities.PIXEL_SCALE_FACTOR);
		private int horizontalTicksGap=(int)(60 * RenderUtilities.PIXEL_SCALE_FACTOR);
		
		private Color axisColor=new Color(0.58f,0.68f,0.62f,1);
		private Color backColor=new Color(0.06f,0.11f,0.12f,0.7f);
		protected float[] foreColor={0f,0f,0f,1f};
		protected float[] hoverColor={0.6f,0.7f,1f,0.3f};
		/**
		 * Grid line color, a blend of the hover color with grey; drawAxes rewrites its alpha per
		 * line.
		 */
		protected float[] lightShadow=ColorUtilities.blendComponents(hoverColor,new float[]{0.2f,0.2f,0.2f,0.3f} , 0.6f);
		
		/**
		 * Default mask 1|2|4|8 = 15: info, grids, legends and continuous on, stacked off.
		 */
		private int flags=FLAG_INFO | FLAG_GRIDS | FLAG_LEGENDS | FLAG_CONTINUOUS;
		
		private static int FLAG_INFO=1;
		private static int FLAG_GRIDS=2;
		private static int FLAG_LEGENDS=4;
		private static int FLAG_CONTINUOUS=8;
		private static int FLAG_STACKED=16;
		
		/**
		 * Bounds used to map data to pixels: the union over all series in overlay mode, or the
		 * current series' bounds in stacked mode.
		 */
		public double maxY;
		public double minY;
		public double maxX;
		public double minX;
		private Vector2 mousePt=null;
		/**
		 * Hover zone from the last move: 0 plot area, 1 pause button, 2 reset button, 3 legend
		 * area.
		 */
		private int mouseState=0;
		private static int buttonSize=(int)(16 * RenderUtilities.PIXEL_SCALE_FACTOR);
		
		private Insets padding=new Insets(0,0,0,0);
		
		public Grapher grapher;
		
		public Plotter() {
			series=new ArrayList();
			dataPointLimit=500;
			padding=new Insets(5,5,5,5);
			gui.setColor(component,"background",backColor);
		}
		
		private void setColors() {
			// Applies backColor as the background and takes its alpha from the default background
			// color.
			gui.setColor(component,"background",backColor);
			backColor.a=gui.getDefaultBGColor().a;
		}
		
		public void setDataPointLimit(int n) {
			// Shrinking clears every series, because addPoint drops one sample only when a list is
			// exactly at the limit and could not trim a longer one.
			if(n<dataPointLimit)
				reset();
			dataPointLimit=n;
		}
		
		public void setPadding(int top, int right, int bottom, int left) {
			this.padding.top=top;
			this.padding.right=right;
			this.padding.bottom=bottom;
			this.padding.left=left;
		}
		
		/**
		 * Adds new data Series to graph
		 * @param color - color of line
		 * @return index of the data series in the internal List
		 */
		public int addSeries(Color color) {
			return addSeries(color,"","","Untitled",false);
		}
		
		/**
		 * yName comes before xName, matching the y-first order of addDataPoint.
		 */
		public int addSeries(Color color,String yName, String xName, String title, Boolean isFinite) {
			// The returned index is what addDataPoint, setUnits and setSeriesVisible use.
			int i=series.size();
			Series s=new Series(color);
			s.isFinite=isFinite;
			s.xName=xName;
			s.yName=yName;
			s.label=title;
			series.add(s);
			return i;
		}
		
		public Series getSeries(int i) {
			if(i>=series.size())
				return null;
			return series.get(i);
		}
		
		public void addDataPoint(double pointY, double pointX, int index) {
			// A NaN on either axis is dropped, so parameters with no value yet add nothing; index
			// must name an existing series.
			if(Double.isNaN(pointY) | Double.isNaN(pointX)) return;
			series.get(index).addPoint(pointY,pointX);
		}
		
		public void reset() {
			int size=series.size();
			for(int i=0;i<size;i++)
				series.get(i).clear();
			// Bounds return to inverted extremes so the first new point sets them.
			maxX=-Double.MAX_VALUE;
			minX=Double.MAX_VALUE;
			maxY=-Double.MAX_VALUE;
			minY=Double.MAX_VALUE;
			setColors();
		}
		
		public void resetSeries(int index) {
			int size=series.size();
			if(index<0 || index >=size) return;
			series.get(index).clear();
		}
		
		public void setSeriesVisible(int index, boolean visible) {
			int size=series.size();
			if(index<0 || index >=size) return;
			series.get(index).setVisible(visible);
		}
		
		public void removeAllSeries() {
			series.clear();
		}
		
		public void setUnits(String xUnits, String yUnits, int index) {
				series.get(index).setUnits(xUnits,yUnits);
		}
		
		/**
		 * Union of every series' bounds, invisible ones included; an empty series contributes 0..0
		 * through fixDegenerateBounds.
		 */
		private void calculateMinMaxValue() {
			maxX=-Double.MAX_VALUE;
			minX=Double.MAX_VALUE;
			
			maxY=-Double.MAX_VALUE;
			minY=Double.MAX_VALUE;
			for(int i=0;i<series.size();i++) {
				series.get(i).fixDegenerateBounds();
				if(series.get(i).minY<minY) minY=series.get(i).minY;
				if(series.get(i).minX<minX) minX=series.get(i).minX;
				if(series.get(i).maxY>maxY) maxY=series.get(i).maxY;
				if(series.get(i).maxX>maxX) maxX=series.get(i).maxX;
			}
		}

		/**
		 * Overlay mode scales every series to shared bounds and draws one set of axes; stacked
		 * mode splits the height into equal bands, one per visible series, each with its own axes
		 * and bounds. Nothing is drawn without series, points, a usable area or a nonzero range.
		 */
		protected void drawGraph(GL2 gl) {
			block=(int)(16 * RenderUtilities.PIXEL_SCALE_FACTOR);
			cw=(int)(10 * RenderUtilities.PIXEL_SCALE_FACTOR);
			double width=this.width;
			double height=this.height;
			padding.bottom=(int)(8 * RenderUtilities.PIXEL_SCALE_FACTOR);
			padding.top=padding.bottom;
			if(series.isEmpty()) return;
			double xw=width-(padding.left)-(padding.right);
			double yw=height-(padding.top)-(padding.bottom);
			if (xw<2||yw<2) return;
			
			int size=series.size();
			if(size<1) return;
			
			int nvals=0;
			boolean mixedUnits=false;
			// Counts visible series and notes whether their Y units differ, comparing the strings
			// by reference; differing units hide the unit suffix on the shared axis.
			String unit=series.get(0).yUnits;
			for(int i=0;i<size;i++)
				if(series.get(i).isVisible()) {
					if(unit!=series.get(i).yUnits)
						mixedUnits=true;
					nvals++;
				}
			
			// The point count comes from the first series and every curve is drawn with that many
			// points; coordinate buffers are reused and reallocated only when it changes.
			int n=series.get(0).points.size();
			if (n<1) return;
			
			if(xs.length!=n*2) xs=new double[n*2];
			if(ys.length!=n*2) ys=new double[n*2];
			
			if(n>0 && !this.isStacked()) {
				calculateMinMaxValue();
				
				if(minY>=maxY||minX>=maxX)	return;
			}
			
			if(this.isStacked()) {
				// Band height per visible series, e.g. a 300 px panel, 3 visible series and 8 px
				// padding top and bottom give 100 - 16 = 84 px.
				yw=(height/nvals)-(padding.top+padding.bottom);
			}
			
			gl.glPushMatrix();
			
			double offset=padding.top;
			gl.glTranslated(padding.left,padding.top,0);
			if(!this.isStacked())
				drawAxes(gl,xw, yw, null, !mixedUnits, true);
			
			float prevLineWidth=RenderUtilities.setLineWidth(gl,(float)2);
			
			for(int k=0;k<size;k++) {
				Series s=series.get(k);
				s.hoverPoint=null;
				if(!s.isVisible()) continue;
				if(s.minY>=s.maxY||s.minX>=s.maxX) continue;
				
				if(this.isStacked()) {
					minX=s.minX;
					minY=s.minY;
					maxX=s.maxX;
					maxY=s.maxY;
					RenderUtilities.setLineWidth(gl,1);
					drawAxes(gl, xw, yw, s, true, k==size-1);
					RenderUtilities.setLineWidth(gl,2);
				}
				
				float[] c=s.color.toFloatArray();
				
				int i=0;
				double prevx=padding.left;
				for (Sample p:s.points) {
					// Linear map with y flipped for screen coordinates, e.g. minY 0, maxY 10 and
					// yw 200 put y = 5 at ycoord 100 and screen y 100.
					double ycoord=(p.y-minY)/(maxY-minY)*yw;
					double xcoord=(p.x-minX)/(maxX-minX)*xw;
					
					ys[i]=yw-ycoord;
					xs[i]=xcoord;
					
					// When the cursor x lies between this and the previous sample, the curve's y
					// there is interpolated; hoverPoint keeps the data value in x and the screen y
					// in y for drawMouseInfo.
					if(mousePt!=null && s.hoverPoint==null && i>0 && Math.signum(xcoord-mousePt.x) * Math.signum(xs[i-1]-mousePt.x)<=0) {
						double sy=ys[i-1]+(ys[i]-ys[i-1])*(mousePt.x-padding.left-xs[i-1])/(xs[i]-xs[i-1]);
						
						double targetY=minY+(yw-sy)*(maxY-minY)/yw;
						s.hoverPoint=new Vector2(targetY,sy+offset);
					}
					i++;
				}
				
				boolean infinity=s.isFinite;
				
				gl.glColor4fv(c,0);
				RenderUtilities.drawLineStrip(gl,xs,ys,n);
				RenderUtilities.drawFilledCircle(gl,xs[n-1],ys[n-1],3*RenderUtilities.PIXEL_SCALE_FACTOR,s.color.toFloatArray());
				
				
				// Stacked mode shifts the next band down by one band plus padding.
				if(this.isStacked()) {
					offset+=yw+padding.top+padding.bottom;
					gl.glTranslated(0,yw+padding.top+padding.bottom, 0);
				}
			}
			
			gl.glPopMatrix();
			
			// Pause/play button in the second square from the bottom right, opaque when hovered;
			// paused shows a triangle, running shows two bars.
			hoverColor[3]=(mouseState==1)?1f:0.5f;
			gl.glColor4fv(hoverColor, 0);
			int bx=this.width-2*buttonSize+buttonSize/2;
			int by=this.height-buttonSize+buttonSize/2;
			double half=(int)(buttonSize*0.6f)/2;
			if(grapher.paused)
				RenderUtilities.fillTriangle(gl, bx-half,by-half,bx-half,by+half,bx+half,by);
			else {
				RenderUtilities.drawLine(gl, bx-half,by-half,bx-half,by+half);
				RenderUtilities.drawLine(gl, bx+half,by-half,bx+half,by+half);
			}
			
			RenderUtilities.setLineWidth(gl,prevLineWidth);
			
			// Reset button: a circle in the bottom-right square, brighter when hovered.
			hoverColor[3]=(mouseState==2)?1f:0.3f;
			gl.glColor4fv(hoverColor, 0);
			RenderUtilities.drawCircleFromCenter(gl,half,this.width-buttonSize+buttonSize/2,by,false,false);
		}
		
		private void drawCheckBox(GL2 gl, double x, double y,boolean checked) {
			// Lifted half a block to center on the legend row; checked boxes get an inset filled
			// square.
			y-=(block/2);
			RenderUtilities.drawRectangle(gl,x,y,cw,cw);
			if(checked) {
				double inset=3*RenderUtilities.PIXEL_SCALE_FACTOR;
				RenderUtilities.fillRectangleFromTopLeft(gl, x+inset, y+cw-inset, cw-2*inset, cw-2*inset);
			}
		}
		
		private boolean processCheck(int px, int py) {
			// Hit test in the rightmost block-wide column. Row k covers k*block to k*block+cw
			// after py is shifted up half a block, e.g. with block 16 and cw 10 a click at py 24
			// becomes 16 and toggles series 1.
			py-=(block/2);
			
			int width=this.width;
			if(px<=width-block || px>=width)
				return false;
			for(int k=series.size()-1;k>=0;k--) {
				if(py<k*block||py>k*block+cw) continue;
				series.get(k).setVisible(!series.get(k).visible);
				return true;
			}
			return false;
		}
		
		private void drawMouseInfo(GL2 gl) {
			double xw=this.width-(padding.left)-(padding.right);
			double yw=this.height-(padding.top)-(padding.bottom);
			// The readout shows only over the plot area with a valid range: the cursor is
			// converted to data coordinates, a vertical cursor line is drawn, and a box lists the
			// x value and each visible series' value from its hoverPoint, or the last value used
			// when it has none.
			if(mouseState == 0 && mousePt!=null && minY<maxY && minX<maxX) {
				double offsetX=-bounds.getX()+(bounds.getCenterX()-width/2f+padding.left);
				double offsetY=-bounds.getY()+(bounds.getCenterY()-height/2f+padding.bottom);
				double x=minX+(mousePt.x-offsetX)*(maxX-minX)/xw;
				double y=minY+(yw-mousePt.y+offsetY)*(maxY-minY)/yw;
				// Rounding keeps one more significant figure than the tick labels computed in
				// drawAxes.
				x=MathUtils.roundOffToSigFigures(x,nSFX+1);
				y=MathUtils.roundOffToSigFigures(y,nSFY+1);
				Vector2 screenPt=new Vector2(x,y);
				gl.glColor4f(axisColor.r,axisColor.g,axisColor.b,0.6f);
				RenderUtilities.drawLine(gl, mousePt.x, offsetY-padding.top,mousePt.x,offsetY+height);
				
				String[] label=new String[series.size()+1];
				label[0]=series.get(0).xName+" = "+MathUtils.format(screenPt.x)+series.get(0).xUnits;
				Rectangle2D rect=RenderUtilities.smallTextRenderer.getTextRenderer().getBounds(label[0]);
				double maxW=rect.getWidth();
				double totalH=rect.getHeight();
				
				int count=1;
				for(int i=0;i<series.size();i++) {
					Series s=series.get(i);
					if(!s.isVisible()) continue;
					if(s.hoverPoint!=null) {
						screenPt=s.hoverPoint;
					}
					label[i+1]=s.yName+" = "+MathUtils.format(screenPt.x)+s.yUnits;
					rect=RenderUtilities.smallTextRenderer.getTextRenderer().getBounds(label[i+1]);
					maxW=Math.max(maxW,rect.getWidth());
					
					RenderUtilities.fillCircleFromCenter(gl, cw/2, mousePt.x, screenPt.y);
					
					totalH+=rect.getHeight();
					totalH+=cw;
					
					count++;
				}
				double maxW2=maxW+2*cw;
				// The box flips left of the cursor near the right edge and below it near the top.
				int ha=(mousePt.x>xw-maxW2)?2:0;
				int va=(mousePt.y>totalH)?0:2;
				
				double cx=mousePt.x-((ha==2)?maxW2:0);
				double cy=mousePt.y-totalH+((va==2)?totalH:0)+cw/2;
				
				gl.glColor4f(backColor.r, backColor.g, backColor.b, backColor.a);
				RenderUtilities.drawFilledRectangle(gl, cx, cy-block/2, maxW2, totalH+cw);
				
				cx+=cw;
				
				RenderUtilities.drawSmallString(gl,label[0],(int)cx,(int)cy,0,2,axisColor.toFloatArray(),null);
				
				cy+=totalH/count;
				
				for(int i=1;i<label.length;i++) {
					if(series.get(i-1).isVisible()) {
						RenderUtilities.drawSmallString(gl,label[i],(int)cx,(int)cy,0,2,series.get(i-1).color.toFloatArray(),null);
						cy+=totalH/count;
					}
				}
			}
			
			// Legends stack down from the top right, one row per series; a detected period is
			// appended when X is in seconds.
			int bx=(int)(width-block);
			for(int k=series.size()-1;k>=0;k--) {
				Series s=series.get(k);
				if(!isShowLegends() || s.label.isEmpty()) continue;
				String label=s.label;
				double period=s.period;
				if(period>0 && s.xUnits.equals("s"))
					label=label+" [T="+MathUtils.roundOffToPreferredSigFigures(period)+" "+s.xUnits+"]";
				double by=(k*block+block);
				
				RenderUtilities.drawSmallString(gl,label,bx,(int)by,2,0,s.color.toFloatArray(),null);
				drawCheckBox(gl,bx+2,by,s.visible);
			}
		}
		
		private int block=(int)(16 * RenderUtilities.PIXEL_SCALE_FACTOR);
		private int cw=(int)(10 * RenderUtilities.PIXEL_SCALE_FACTOR);	
		private void drawAxes(GL2 gl, double xw, double yw,Series s,boolean displayUnits, boolean finalSet) {
			// s supplies units and color, or series 0 with the axis color when null.
			if(minY>=maxY||minX>=maxX)	return;
			
			Color color;
			if (s==null) {
				s=series.get(0);
				color=axisColor;
			} else color=s.color;
			RenderUtilities.smallTextRenderer.getTextRenderer().setColor(color.r, color.g, color.b, color.a);
			
			double w=xw;
			double h=yw;
			double siderx=0;
			double sidery=0;
			// screen position of the vertical axis (x = 0) and of the horizontal axis (y = 0)
			double xbottom=siderx;
			double ybottom=sidery;
			
			// Zero axes sit at the edge unless the range spans zero, e.g. Y from -5 to 15 over 200
			// px puts y = 0 at 50 px.
			if (minY<0&&maxY>0) ybottom=sidery+(yw)*(0-minY)/(maxY-minY);
			if (minX<0&&maxX>0) xbottom=siderx+(xw)*(0-minX)/(maxX-minX);
				
			if (!this.isShowInfo() && !this.isShowGrids()) return;
			
			// Spacing starts at the power of ten below a tenth of the range and grows in those
			// steps until ticks are verticalTicksGap pixels apart. With Y 0..10 over 200 px and a
			// 30 px gap: gap 1 gives 20 px, gap 2 gives 40 px, so labels run 10, 8, ... 0 from
			// floor(maxY/gap)*gap.
			double step=(maxY-minY)/10;
			double exponent=step;
			if(exponent>0.1)
				exponent=Math.floor(Math.log10(exponent));
			else
				exponent=Math.floor(Math.log10(exponent));
			double digitsGap=Math.pow(10, (int)exponent);
			double nextGap=0;
			for(nextGap=0;nextGap*yw/(maxY-minY)<verticalTicksGap;nextGap+=digitsGap);
			double firstval=Math.floor(maxY/nextGap);
			nSFY=MathUtils.findNumSigFigures(firstval)+1;
			firstval*=nextGap;
			int labelAlignH=0;
			int labelAlignV=1;
			int labelGap=(int)(10*RenderUtilities.PIXEL_SCALE_FACTOR);
			// Labels go left of the axis when it sits in the right half.
			if(xbottom > w/2) {
				labelAlignH=2;
				labelGap=0;
			}
			double labelHeight=nextGap/(maxY-minY)*yw;
			for(double y=firstval;y>=minY;y-=nextGap) {
				
				double ycoord=(y-minY)/(maxY-minY)*yw;
				
				if(this.isShowGrids()) {
					lightShadow[3]=0.6f;
					gl.glColor4fv(lightShadow,0);
					RenderUtilities.drawLine(gl,1,h-ycoord,w-1,h-ycoord);
					
					lightShadow[3]=0.2f;
					gl.glColor4fv(lightShadow,0);
					
					// Fainter half-step lines between major ones.
					if(ycoord-labelHeight/2>sidery)
						RenderUtilities.drawLine(gl,1,h-(ycoord-labelHeight/2),w-1,h-(ycoord-labelHeight/2));
					if(ycoord+labelHeight>yw && ycoord+labelHeight/2<yw)
						RenderUtilities.drawLine(gl,1,h-(ycoord+labelHeight/2),w-1,h-(ycoord+labelHeight/2));
				}
				
				// Ticks near the horizontal zero axis get no label, avoiding overlap with the X
				// labels.
				if(Math.abs(ycoord-ybottom)<verticalTicksGap/2) continue;
				
				if(this.isShowInfo()) {
					gl.glColor4f(axisColor.r,axisColor.g,axisColor.b,axisColor.a);
					
					RenderUtilities.drawLine(gl, xbottom-3*RenderUtilities.PIXEL_SCALE_FACTOR,h-ycoord,xbottom+3*RenderUtilities.PIXEL_SCALE_FACTOR,h-ycoord);
					
					String tickLabel=MathUtils.roundOffToSigFigures(y,nSFY)+" "+(displayUnits?s.yUnits:"");
					gl.glColor4f(color.r,color.g,color.b,color.a);
					RenderUtilities.drawSmallString(gl,tickLabel,(int)(xbottom+labelGap),(int)(h-ycoord),labelAlignH,labelAlignV,null,null);
				}
			}
			
			// X ticks use the same search with horizontalTicksGap and start at the first multiple
			// at or above minX, e.g. minX 3.2 and gap 1 start at 4.
			step=(maxX-minX)/10;
			exponent=step;
			if(exponent>0.1)
				exponent=Math.floor(Math.log10(exponent));
			else
				exponent=Math.floor(Math.log10(exponent));
			digitsGap=Math.pow(10, (int)exponent);
			nextGap=0;
			for(nextGap=0;nextGap*xw/(maxX-minX)<horizontalTicksGap;nextGap+=digitsGap);
			firstval=Math.ceil(minX/nextGap);
			nSFX=MathUtils.findNumSigFigures(firstval)+1;
			firstval*=nextGap;
			labelAlignH=1;
			labelAlignV=2;
			labelGap=(int)(6*RenderUtilities.PIXEL_SCALE_FACTOR);
			// Label offset and alignment flip when the zero axis is past the middle of the height.
			if(ybottom > h/2) {
				labelGap=(int)(-6*RenderUtilities.PIXEL_SCALE_FACTOR);
				labelAlignV=0;
			}
			double labelWidth=nextGap/(maxX-minX)*xw;
			RenderUtilities.smallTextRenderer.getTextRenderer().setColor(axisColor.r, axisColor.g, axisColor.b, axisColor.a);
			
			boolean infoFlag=this.isShowInfo();
			
			for(double x=firstval;x<maxX;x+=nextGap) {
				double xcoord=(x-minX)/(maxX-minX)*xw;
				
				if(this.isShowGrids()) {
					lightShadow[3]=0.6f;
					gl.glColor4fv(lightShadow,0);
					
					RenderUtilities.drawLine(gl,xcoord,1,xcoord,h-1);
					
					lightShadow[3]=0.2f;
					gl.glColor4fv(lightShadow,0);
					
					if(xcoord-labelWidth/2>siderx)
						RenderUtilities.drawLine(gl,xcoord-labelWidth/2,1,xcoord-labelWidth/2,h-1);
					if(xcoord+labelWidth>xw && xcoord+labelWidth/2<xw)
						RenderUtilities.drawLine(gl,xcoord+labelWidth/2,1,xcoord+labelWidth/2,h-1);
				}
				
				if(Math.abs(xcoord-xbottom)<horizontalTicksGap/2) continue;	
				
				if(infoFlag) {
					gl.glColor4f(axisColor.r,axisColor.g,axisColor.b,axisColor.a);
					
					RenderUtilities.drawLine(gl,xcoord,h-(ybottom-3*RenderUtilities.PIXEL_SCALE_FACTOR),xcoord,h-(ybottom+3*RenderUtilities.PIXEL_SCALE_FACTOR));
					
					String tickLabel=MathUtils.roundOffToSigFigures(x,nSFX)+" "+s.xUnits;
					RenderUtilities.drawSmallString(gl,tickLabel, (int)(xcoord), (int)(h-(ybottom+6*RenderUtilities.PIXEL_SCALE_FACTOR)), labelAlignH, 0, null, null);
				}
			}
			
			
			if(!this.isShowInfo()) return;
			
			gl.glColor4f(axisColor.r,axisColor.g,axisColor.b,axisColor.a);
			
			// Zero axis lines appear only when zero lies inside the range.
			if (minY<0&&maxY>0) {
				RenderUtilities.drawLine(gl,1,h-ybottom,w-1,h-ybottom);
			}
			if (minX<0&&maxX>0) {
				RenderUtilities.drawLine(gl,xbottom,1,xbottom,h-1);
			}
		}
		
		public boolean isShowInfo() {
			// Each accessor pair tests or flips one bit of flags; setFlags replaces the whole
			// mask, as restored by setAttributes.
			return ((flags&FLAG_INFO)!=0)?true:false;
		}
		
		public void setShowInfo(boolean enable) {
			if(enable)
				flags|=FLAG_INFO;
			else
				flags&=~FLAG_INFO;
		}
		
		public boolean isShowGrids() {
			return ((flags&FLAG_GRIDS)!=0)?true:false;
		}
		
		public void setShowGrids(boolean enable) {
			if(enable)
				flags|=FLAG_GRIDS;
			else
				flags&=~FLAG_GRIDS;
		}
		
		public boolean isShowLegends() {
			return ((flags&FLAG_LEGENDS)!=0)?true:false;
		}
		
		public void setShowLegends(boolean enable) {
			if(enable)
				flags|=FLAG_LEGENDS;
			else
				flags&=~FLAG_LEGENDS;
		}
		
		public boolean isContinuous() {
			return ((flags&FLAG_CONTINUOUS)!=0)?true:false;
		}
		
		public void setContinuous(boolean enable) {
			if(enable)
				flags|=FLAG_CONTINUOUS;
			else
				flags&=~FLAG_CONTINUOUS;
		}
		
		public boolean isStacked() {
			return ((flags&FLAG_STACKED)!=0)?true:false;
		}
		
		public void setStacked(boolean enable) {
			if(enable)
				flags|=FLAG_STACKED;
			else
				flags&=~FLAG_STACKED;
		}
		
		public void setFlags(int flags) {
			this.flags=flags;
		}
		
		public int getFlags() {
			return this.flags;
		}
		
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(100,50);
		}
		
		
		@Override
		public void paint(GLPainter painter) {
			super.paint(painter);
			GL2 gl=painter.gl;
			// Line smoothing is enabled only for the graph and overlay.
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			drawGraph(gl);
			drawMouseInfo(gl);
			gl.glDisable(GL2.GL_LINE_SMOOTH);
		}
		
		double []xs=new double[0];
		double []ys=new double[0];
		/**
		 * Significant figures from the last drawAxes call, reused by the hover readout.
		 */
		int nSFY=2,nSFX=2;
		
		@Override
		public boolean handleMouseEvent(int x, int y, int buttonMask, int mouseEventType, int keyModifierMask, boolean controlDown, boolean shiftDown, boolean altDown) {
			// Exiting clears the cursor; moves set mouseState by zone, checking the reset square
			// before the pause square; presses first try a legend checkbox, then act on the zone
			// from the last move. Every event stores the cursor and is consumed.
			if(mouseEventType==MouseEvent.MOUSE_EXITED) {
				mousePt=null;
				mouseState=0;
				return true;
			}
			if(mouseEventType==MouseEvent.MOUSE_MOVED) {
				if(x>width-buttonSize && y>getHeight()-buttonSize)
					mouseState=2;
				else if(x>width-2*buttonSize && y>getHeight()-buttonSize)
					mouseState=1;
				else if(this.isShowLegends() && x>width-4*buttonSize & y<4*buttonSize)
					mouseState=3;
				else
					mouseState=0;
			}
			if(mouseEventType==MouseEvent.MOUSE_PRESSED) {
				if(this.isShowLegends() && this.processCheck(x, y))
						return true;
				if(mouseState>0) {
					if(mouseState==1)
						grapher.pause(!grapher.paused);
					else if(mouseState==2)
						grapher.reset();
				}
			}
			mousePt=new Vector2(x,y);
			return true;
		}
		
		@Override
		public String getBeanClassName() {
			return "org.dornenor.simphy.gui.Grapher$Plotter";
		}
					
		/**
		 * A scrolling list of samples with running bounds, Y mean and mean square, and a period
		 * estimate refreshed by addPoint once the list is full.
		 */
		class Series {
			public LinkedList<Sample> points;
			public Color color;
			public double maxY;
			public double minY;
			public double maxX;
			public double minX;
			public double meanY;
			public double meanYSquared;
			public double period;
			private boolean isFinite;
			public String yUnits;
			public String xUnits;
			private boolean visible;
			private String label;
			private String xName;
			private String yName;
			private Sample lastPoint=null;
			/**
			 * Filled by drawGraph each frame: x holds the interpolated data value, y the screen
			 * position.
			 */
			private Vector2 hoverPoint=null;
			
			public Series(Color color) {
				this.yUnits="";
				this.xUnits="";
				this.visible=true;
				this.label="";
				this.xName="";
				this.yName="";
				this.period=0;
				points=new LinkedList();
				this.color=color;
			}
			
			public Series(Color color, boolean finite) {
				this(color);
				this.isFinite=finite;
			}
			
			private void recomputeBounds() {
				// Full rescan of bounds and means, used after the oldest sample is dropped.
				minY=Double.MAX_VALUE;
				maxY=-Double.MAX_VALUE;
				minX=Double.MAX_VALUE;
				maxX=-Double.MAX_VALUE;
				
				this.meanY=0;
				this.meanYSquared=0;
				for(Sample s:points) {
					double py=s.y;
					double px=s.x;
					if(py>maxY) maxY=py;
					if(py<minY) minY=py;
					if(px>maxX) maxX=px;
					if(px<minX) minX=px;
					meanY+=py;
					meanYSquared+=py*py;
				}
				this.meanY/=points.size();
				this.meanYSquared/=points.size();
				
				fixDegenerateBounds();
			}
			
			private void fixDegenerateBounds() {
				// An empty series, with max still below min, collapses to 0..0.
				if(maxX<minX) {
					maxX=0;
					minX=0;
				}
				if(maxY<minY) {
					maxY=0;
					minY=0;
				}
			}
			
			/**
			 * Estimates the series period from transitions of y from below the threshold "up" to
			 * at or above it. Intervals shorter than 10 samples are ignored, and the first counted
			 * interval is discarded because cycleCount starts at -1. The average interval in samples
			 * is turned into x units using the average sample spacing. For example, an average
			 * interval of 50 samples over a 10 s span of 500 points gives 50 * 0.02 = 1 s. The
			 * result is 0 when fewer than one interval was counted or the spread exceeds 2
			 * samples.
			 */
			private void computePeriod() {
				int i=0;
				int n=points.size();
				
				int state=0;
				// Thresholds lie 5% of the mean-to-maximum gap around the mean, e.g. mean 0 and
				// max 10 give 0.5 and -0.5.
				double up=this.meanY+(this.maxY-this.meanY)/20;
				double down=this.meanY-(this.maxY-this.meanY)/20;
				int iPrev=0;
				int minInterval=10;
				int cycleCount=-1;
				double meanInterval=0;
				double intervalSquares=0;
				double period=0,freq=0,stdDev=0;
						
				for(Sample p:points) {
					double y=p.y;
					
					int prevState=state;
					if(y<up)
						state=1;
					else if(y>down)
						state=2;
					
					if(state==2 && prevState==1) {
						int t=i-iPrev;
						iPrev=i;
						if(t<minInterval) { i++; continue; }
						if(cycleCount>=0) {
							meanInterval+=t;
							intervalSquares+=t*t;
						}
						cycleCount++;
					}
					i++;
				}
				
				meanInterval/=cycleCount;
				stdDev=Math.sqrt( (intervalSquares/cycleCount) - meanInterval*meanInterval);
				freq=1/(meanInterval*(maxX-minX)/points.size());
				if(cycleCount<1 || stdDev>2) freq=0;
				
				if(freq>0) 
					period=1/freq;
					
				this.period=period;
			}
			
			/**
			 * Add a new point to series
			 * @param pointY
			 * @param pointX 
			 */
			public void addPoint(double pointY, double pointX) {
				// An exact repeat of the last sample, as when time stands still, is skipped.
				if(lastPoint!=null) {
					if(lastPoint.matches(pointY,pointX)) return;
				}
				// Values within epsilon of zero are stored as 0.
				if(Math.abs(pointY)<AppSettings.getEpsilon()) pointY=0;
				// A full list drops its oldest sample first, so the length stays at
				// dataPointLimit; the period is recomputed only here, so it stays 0 until the
				// series first fills.
				if(points.size()==dataPointLimit) {
					Sample s=points.poll();
					if(s!=null) {
						if(s.y>=maxY||s.y<=minY||s.x>=maxX||s.x>=minX)
							recomputeBounds();
					}
					
					computePeriod();
				}
				lastPoint=new Sample(pointY, pointX);
				points.add(lastPoint);
				
				if(pointY>maxY) maxY=pointY;
				if(pointY<minY) minY=pointY;
				
				if(pointX>maxX) maxX=pointX;
				if(pointX<minX) minX=pointX;
				
				// Flat ranges are widened so scaling does not divide by zero: X by 100 epsilon
				// each way, Y the same when the value is below that, else to 90%-110%, e.g. a
				// constant 5 gives 4.5..5.5.
				double delta=100*AppSettings.getEpsilon();
				if(minX==maxX) {
					minX-=delta;
					maxX+=delta;
				}
				if(Math.abs(minY-maxY)<delta) {
					if(maxY<delta) {
						minY-=delta;
						maxY+=delta;
					} else {
						 minY*=0.9;
						 maxY*=1.1;
					}
				}
				
				// Running means over the current length, e.g. a mean of 2 over 3 points plus a 6
				// gives (2*3+6)/4 = 3.
				this.meanY=(this.meanY*(points.size()-1)+pointY)/points.size();
				this.meanYSquared=(this.meanYSquared*(points.size()-1)+pointY*pointY)/points.size();
			}
			
			public boolean isFull() {
				// True at exactly the limit; updateValues uses it to stop when continuous mode is
				// off.
				if(points.size()==dataPointLimit)
					return true;
				else return false;
			}
			
			public void clear() {
				points.clear();
				minY=Double.MAX_VALUE;
				maxY=-Double.MAX_VALUE;
				minX=Double.MAX_VALUE;
				maxX=-Double.MAX_VALUE;
				
				this.meanY=0;
				this.meanYSquared=0;
				
				// Resetting lastPoint lets a repeat of the last value be accepted after a clear.
				this.lastPoint=null;
			}
			
			public void setUnits(String xUnits,String yUnits) {
				this.xUnits=xUnits;
				this.yUnits=yUnits;
			}
			
			public boolean isVisible() {
				return visible;
			}
			
			public void setVisible(boolean visible) {
				this.visible=visible;
			}
		}
		
		/**
		 * Stored y first, matching the y-first argument order used throughout Plotter; equality is
		 * exact on both coordinates.
		 */
		private class Sample {
			public double y;
			public double x;
			
			public Sample(double y, double x) {
				this.y=y;
				this.x=x;
			}
			
			public boolean matches(double y, double x) {
				if(this.x==x && this.y==y) 
					return true;
				else
					return false;
			}
			
			@Override
			public boolean equals(Object obj) {
				if (obj==null) 
					return false;
				if(obj == this) 
					return true;
				if(obj instanceof Sample) {
					Sample s=(Sample)obj;
					if(x==s.x && y==s.y) 
						return true;
					else
						return false;
				} 
				else 
					return false;
			}
		}
	}
}
