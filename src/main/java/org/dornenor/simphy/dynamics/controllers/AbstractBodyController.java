/*
 * Drives one property of a SimphyBody from one or two text expressions. setExpressions first tries
 * the expressions as plain constants. Only when that fails does it build exp4j parsers that know
 * the body variables m, x, y, T, v, v_x, v_y, th and w, plus every global variable. update
 * re-evaluates those parsers into evaluatedValue, and each subclass's apply writes that value into
 * the body, so apply sees a value only as fresh as the last evaluation. An optional enable
 * condition is recomputed whenever isEnabled is called.
 */
package org.dornenor.simphy.dynamics.controllers;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.MathUtils;

public abstract class AbstractBodyController {
	
	protected String xExpr = null;
	protected String yExpr = null;
	protected Expression parserX = null;
	protected Expression parserY = null; 
	protected SimphyBody body;
	/**
	 * Turns false once an expression fails to parse or validate; update then stops evaluating it.
	 */
	protected boolean isValidExpr = true;
	protected String name = "";
	protected String unit = "";
	protected boolean enabled = true, visible = true;
	/**
	 * Shared result of every evaluation: scalar controllers use x and leave y at 0.
	 */
	protected Vector2 evaluatedValue = new Vector2();
	protected String parseErrorX = null, parseErrorY = null, parseErrorMessage = null;
	protected boolean isValidValue = true;
	/**
	 * When non-null it overrides enabled, which isEnabled recomputes from it.
	 */
	protected String enableCondition = null;
	
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isEnabled() {
		
		if (enableCondition != null){
			try {
				// A result of 0 disables and anything else enables; if evaluation throws, the
				// previous enabled value is kept.
				enabled = 0 != MathUtils.evaluateExpression(enableCondition, null, null);
			} catch (Exception e) {				
			}
		}
		
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.enableCondition = null;
	}
	
	public void setEnableExpression(String expr){
		// Blank input or a literal true/false sets a fixed flag instead of storing a condition.
		if (expr == null || expr.isEmpty()){
			setEnabled(true);
		}
		else {
			expr = expr.trim();
			if (expr.equalsIgnoreCase("true")){
				setEnabled(true);
			}
			else if (expr.equalsIgnoreCase("false")){
				setEnabled(false);
			}
			else {
				this.enableCondition = expr;
				// Evaluated right away so enabled matches the new condition before the next call.
				this.enabled = this.isEnabled();
			}
		}
		
	}
	
	public String getEnableExpression(){
		// With no condition this gives "true" or "false", which setEnableExpression parses back
		// into the same flag, so the text round-trips through the panel.
		return enableCondition == null ? this.enabled + "" : enableCondition;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public String getUnit(){
		return unit;
	}
	
	public void setUnit(String unit){
		this.unit = unit;
	}
	
	public boolean isVector(){
		return yExpr != null ? true : false;
	}
	
	
	public AbstractBodyController (SimphyBody body){
		setBody(body);
	}
	
	public SimphyBody getBody(){
		return body;
	}
	
	public String getxExpr(){
		return xExpr;
	}
	
	public String getyExpr(){
		return yExpr;
	}
	
	public void setBody(SimphyBody body){
		this.body = body;
	}
	
	public void setExpressions(String xExpr, String yExpr){
		
		parseErrorMessage = null;
		this.isValidExpr = true;
		
		parserX = null;
        parserY = null;		
	
		this.xExpr = xExpr;
		this.yExpr = yExpr;
		
		String parsedX = xExpr;
		String parsedY = yExpr;
		
		// Blank text is parsed as zero, but xExpr keeps the original text for display.
		if (xExpr != null && xExpr.trim().isEmpty()){
			parsedX = " 0 ";
		}
		
		if (yExpr != null && yExpr.trim().isEmpty()){
			parsedY = " 0 ";
		}
		
		evaluatedValue.set(0, 0);		
		isValidValue = true;
		
		// check if interpretation is sufficient
		if (!checkParserNeeded()){			
			// Constant case: evaluatedValue already holds the result and no parser is kept, e.g.
			// "3" and "4" store (3,4).
			return;
		}
		
		this.isValidValue = false;
		
		if (this.xExpr != null){
			Expression parser = this.createParser(parsedX);
			if (parser == null){
				this.isValidExpr = false;
				return;
			}
			else {				
				// validate(false) checks syntax without requiring variable values, which are set
				// only at evaluation time.
				if (!parser.validate(false).isValid()){
					this.isValidExpr = false;
					return;
				}
				else {
					this.parserX = parser;
				}
			}
		}
		
		if (this.yExpr != null){
			Expression parser = this.createParser(parsedY);
			if (parser == null){
				this.isValidExpr = false;
				return;
			}
			else { 
				if (!parser.validate(false).isValid()){
					this.isValidExpr = false;
					return;
				}
				else {
					this.parserY = parser;
				}
			}
		}
		
		
		if (this.isValidExpr){			
			this.evaluateValue();			
		}
	}
	
	/*
	 * Tries to evaluate the expressions as plain constants first;
	 * returns true if a full parser with variables is needed
	 */
	private boolean checkParserNeeded(){
		// Reads xExpr and yExpr, not the blank-to-zero copies, so a blank expression or one naming
		// a body variable fails to build or validate here and takes the parser path.
		try{
			double resultX = 0, resultY = 0;
			if (this.xExpr != null){
				Expression  expression = new ExpressionBuilder(xExpr).build();
				
				if (!expression.validate().isValid()){
					return true;
					
				} else {
					resultX = expression.evaluate();
				}
			}
			
			if (this.yExpr != null){
				Expression expression = new ExpressionBuilder(yExpr).build();				
				
				if (!expression.validate().isValid()){
					return true;
					
				} else {
					resultY = expression.evaluate();
				}
			}
			
			this.evaluatedValue.set(resultX, resultY);
			
			return false;
			
		}catch(Exception e){
			return true;
		}		
	}
	
	protected Expression createParser (String expr){
		Expression parser = null;
		try {
			// These names must match the variables evaluateExpression sets; on failure the message
			// is kept for getParseErrorMessage and null is returned.
			parser = MathUtils.createParser(expr, true, "m", "x", "y", "T", "v", "v_x","v_y", "th", "w");					
		} catch (Exception e) {
			parseErrorMessage = e.getMessage();
			if (SimphyFrame.debugMode) System.out.println("parsing error in expr: " + expr + " " + e.getMessage());
		}
		return parser;
	}
	
	protected double evaluateExpression (Expression parser){
		if (parser == null || body == null) return Double.NaN;
		
		// Globals go first, so a global that shares a body variable's name is overwritten by the
		// body value.
		for (String var: GuiManager.globalVariables.keySet()){
			parser.setVariable(var, GuiManager.globalVariables.get(var).doubleValue());
		}
		
		parser.setVariable("m", body.getMassData().getMass());
		parser.setVariable("x", AppSettings.worldToLocal(body.getWorldCenter()).x);
		parser.setVariable("y", AppSettings.worldToLocal(body.getWorldCenter()).y);
		parser.setVariable("v", body.getLinearVelocity().getMagnitude());
		parser.setVariable("v_x", AppSettings.projectFromAxes(body.getLinearVelocity()).x);
		parser.setVariable("v_y", AppSettings.projectFromAxes(body.getLinearVelocity()).y);
		parser.setVariable("w", body.getAngularVelocity());
		parser.setVariable("T", (SimphyFrame.instance.simulation.getTime()));
		parser.setVariable("th", body.getTransform().getRotationAngle());		
		// Any exception thrown during evaluation turns into NaN.
		double result = Double.NaN;
		try {
			
			result = parser.evaluate();	
			
		} catch (Exception e) {
		}	
		return result;
	}
	
	protected boolean evaluateValue() {		
		if (parserX == null && parserY == null) return false;

		this.isValidValue = false;
		
		double x  = 0, y  = 0;
		// A component without a parser keeps its stored value, which is how scalar controllers
		// keep y at 0.
		x = parserX == null ? evaluatedValue.x : evaluateExpression(parserX);
		y = parserY == null ? evaluatedValue.y : evaluateExpression(parserY);				
		
		// A NaN in either component leaves evaluatedValue at its last good value.
		if ( Double.isNaN(x) || Double.isNaN(y)) return false;
		
		this.isValidValue = true;
		evaluatedValue.set(x, y);
		return true;
		
	}
	
	
	public abstract void apply (double invStep);
	
	public void update(){
		// Checks the cached enabled field rather than calling isEnabled(), so a condition affects
		// this only after isEnabled has run.
		if (!enabled || body == null) return;
		
		if (isValidExpr) this.evaluateValue();
	}
	
	public final boolean isValidExpr () {
		return isValidExpr;
	}
	
	public String getExpressionString(){
		String result;
		if (xExpr != null && yExpr != null){
			// Renders e.g. "= 3 î + 4 ĵ N", using a combining circumflex for the unit-vector hats.
			result = "= "	 +	xExpr + " i" + "\u0302" + " + " + yExpr + " j" + "\u0302" + " " + getUnit();
		}
		else if (xExpr != null){
			result = "= " + xExpr + " " + getUnit();
		}
		else if (yExpr != null){
			result = "= " + yExpr + " " + getUnit();
		}
		else {
			result = "=  ? " + getUnit();
		}
		
		if (!isValidExpr)result = "<html><span color=\"red\">"+ result + "</html>";
		return result;
	}
	
	public Vector2 getInstantValue(){
		// Returns the live vector, so a caller that changes it changes the controller's state.
		return this.evaluatedValue;
	}
	
	public String getParseErrorMessage(){
		return this.parseErrorMessage;
	}
}
