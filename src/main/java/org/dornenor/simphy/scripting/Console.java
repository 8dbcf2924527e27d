/*
 * Routes script output to one console dialog held in static state. show must run first: it creates
 * the dialog or brings it forward and sets visible, and until then every output method returns
 * without writing. hide and clearAll remove the widget, drop the dialog reference and reset
 * visible, so a later show builds a fresh dialog.
 */
package org.dornenor.simphy.scripting;

import net.objecthunter.exp4j.Expression;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.ConsoleWidow;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * This class provides methods for printing values (or other info) directly in a dialog window.
 */
public class Console {
    
	/** Widget console which displays contents written to console */
	private static ConsoleWidow dialog=null;
    
	/**
	 * Created on first getInstance call and reused afterwards.
	 */
	private static Console instance = null;
	
	protected Expression parser = null;
	
	private boolean visible = false;
	
    /** Default constructor initialises class to defaults. */
    private Console() {
    }
    
    public static Console getInstance() {
    	if(instance==null){
    		instance = new Console();
    	}
		return instance;
	}
    
    private static void createConsoleDialog(){
    	// Returning early keeps repeated calls from making a second dialog.
    	if(dialog!=null)
    		return;
    	dialog = new ConsoleWidow(GuiManager.getGui());
    }
    
    public void print(String message){
    	if(dialog==null) // not visible
    		return;
    	// Unlike the other output methods, print adds no leading newline, so consecutive print
    	// calls join on one line.
    	dialog.appendText(message);
    }
    
    public void println(String message){
    	if(dialog==null) // not visible
    		return;
    	if(!visible)
    		return;
    	dialog.appendText("\n"+message);
    }
    
    public void printf(String formatStr, Object... args){
    	if(dialog==null) // not visible
    		return;
    	if(!visible)
    		return;
    	// Formatting happens before appending, so a pattern that does not match its arguments
    	// throws and nothing is written.
    	String message = String.format(formatStr, args);
    	dialog.appendText("\n"+message);
    }
    
    public void info(String message){
    	if(dialog==null) // not visible
    		return;
    	if(!visible)
    		return;
    	// info, error and log differ only in colour: blue, red and a darker green.
    	dialog.appendText("\n"+message, Color.BLUE, null);
    }
    
    public void error(String message){
    	if(dialog==null) // not visible
    		return;
    	if(!visible)
    		return;
    	dialog.appendText("\n"+message, Color.RED, null);
    }
    
    public void log(String message){
    	if(dialog==null) // not visible
    		return;
    	if(!visible)
    		return;
    	dialog.appendText("\n"+message, Color.GREEN.darker(), null);
    }
    
    public String format(String formatStr, Object... args){
    	return String.format(formatStr, args);
    }
    
    public void clear(){
    	if(dialog==null) // not visible
    		return;
    	dialog.clear();
    }
    
    public void show(){
    	if(dialog==null) // not visible
    		createConsoleDialog();
    	else
    		dialog.bringToFront();
    	// Set in both branches, so a second show just raises the existing window.
    	visible = true;
    }
    public void hide(){
    	// fully kill this dialog
    	clearAll();
    }
    
    public double roundoff(double value){
    	return MathUtils.roundOffToPreferredSigFigures(value);
    }
    
    public void clearAll() {
        if(dialog!=null){
        	// The widget is removed from the GUI before the reference is cleared, so the next show
        	// creates a new dialog.
        	GuiManager.removeWidget(dialog);
        	dialog=null;
        }
        visible = false;
	}

}
