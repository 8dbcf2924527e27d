package org.dornenor.simphy.gui;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * Toolbar widget: a dialog of toggle buttons laid out in two columns, each reporting its index to
 * button_clicked.
 */
public class AppToolBar extends SimphyWidget {
	
	Object dialog;
	Object buttons[];
	String commands[];
	String name="Tools";
	/**
	 * With these argument types this calls the (commands, icons, tips) overload, not the one that
	 * also takes per-button pro strings.
	 */
	protected AppToolBar(String name,String commands[],String tips[],Object icons[]){
		super(GuiManager.getGui());
		this.name="App Toolbar";
		this.commands=commands;
		this.name=name;
		initComponents(commands,icons,tips);
		setSimulation(simulation);
	}

	/**
	 * Flat toolbar where tips and pro must both be at least tips.length long. A tip ending in ";"
	 * marks its button disabled, and tips and pro are rewritten in place.
	 */
	protected void initComponents(String [] commands,String [] tips,Object icons [],String [] pro) {
		// Margin and gap follow the pixel scale, truncated to int: a scale of 2 gives margin=4 and a
		// gap of 24.
		int margin = (int)(2*RenderUtilities.PIXEL_SCALE_FACTOR);
		int gap = 6*margin;
		dialog= gui.create("dialog");
		gui.setInteger(dialog, "top", margin);
		gui.setInteger(dialog, "bottom", margin);
		gui.setInteger(dialog, "left", margin);
		gui.setInteger(dialog, "right", margin);
		gui.setInteger(dialog, "gap", gap);
		gui.setInteger(dialog, "columns", 2);
		gui.setString(dialog, "text"," ");
		gui.setBoolean(dialog, "border", true);
		gui.setBoolean(dialog, "iconifiable", true);
		gui.setBoolean(dialog, "closable", true);
		buttons=new Object[tips.length];
		for(int i =0;i<tips.length;i++){
			buttons[i]=gui.create("togglebutton");
			if(tips[i].endsWith(";")){
				tips[i]=tips[i].substring(0,tips[i].length()-1);
				gui.setBoolean(buttons[i], "enabled", false);
				pro[i]=pro[i]+"[Disabled in Free Version]";
			}
			gui.setMethod(buttons[i], "action", "button_clicked(this,"+i+")", dialog, this);
			gui.setString(buttons[i], "tooltip",pro[i]);
			gui.add(dialog, buttons[i]);
			// A button without an icon shows its pro text instead and spans both columns.
			if(icons[i]==null) {
				gui.setString(buttons[i], "text",pro[i]);
				gui.setInteger(buttons[i], "colspan", 2);
			}
			else
				gui.setIcon(buttons[i], "icon", new Image((IconFont)icons[i]));
		}
		gui.setString(dialog, "name", name);
		gui.setString(dialog, "text",name);
		gui.putProperty(dialog, "skip_traversing","true");

	}
	/**
	 * Builds the toolbar row by row. A single IconFont makes a toggle button in the current row.
	 * An IconFont[] or null with ";" in commands makes a drop-down. Anything else starts a new titled
	 * row panel. Buttons that are not toggle buttons leave null slots in buttons, so buttons[i]
	 * stays aligned with commands[i].
	 */
	protected void initComponents(String [] commands,Object icons[],String [] tips) {
		// A scale of 2 gives margin=3, a gap of 24 and top/bottom insets of 12.
		int margin = (int)(1.5*RenderUtilities.PIXEL_SCALE_FACTOR);
		int gap = 8*margin;
		dialog= gui.create("dialog");
		gui.setInteger(dialog, "top", 4*margin);
		gui.setInteger(dialog, "bottom", 4*margin);
		gui.setInteger(dialog, "left", margin);
		gui.setInteger(dialog, "right", margin);
		gui.setInteger(dialog, "gap", gap);
		gui.setInteger(dialog, "columns", 2);
		gui.setString(dialog, "text", null);
		gui.setBoolean(dialog, "border", false);
		gui.setBoolean(dialog, "iconifiable", false);
		gui.setBoolean(dialog, "closable",true);
		buttons = new Object[commands.length];
		Object currentRow = dialog;
		for(int i = 0; i < commands.length; i++){
			if(!(icons[i] instanceof IconFont[]) && icons[i]!=null){
				// single tool button
				buttons[i]=gui.create("togglebutton");
				gui.setMethod(buttons[i], "action", "button_clicked(this,"+i+")", dialog, this);
				gui.setString(buttons[i], "tooltip",tips[i]);
				gui.add(currentRow, buttons[i]);
				gui.setIcon(buttons[i], "icon", new Image((IconFont)icons[i]));
			}
			else if(commands[i].contains(";")){
				// drop down button for more option
				Object dropDown =gui.create("button");
				Object[] menuIcons=(Object[])icons[i];
				gui.setChoice(dropDown, "type", "link");

				gui.setIcon(dropDown, "icon", new Image(IconFont.menu_more));
				gui.setMethod(dropDown,"action", "button_clicked(this,-1)", dialog, this);
				Object popup=gui.create("popupmenu");
				int j =0;
				// menuCommands and menuIcons are indexed by j, which also advances on "-"
				// separators, so they need entries at separator positions too.
				String[] menuCommands=commands[i].split(";");
				String[] menuTips=tips[i].split(";");
				for(String tip: menuTips)
				{
					if(tip.equals("-")){
						Object g = gui.create("separator");
						gui.add(popup, g);
					}
					else{
						Object g =GuiManager.addMenuItem(popup, tip,menuIcons==null?null:(IconFont)menuIcons[j],menuCommands[j], false);
						// menuCommands[j] is passed to popup_clicked as a quoted string.
						gui.setMethod(g,"action", "popup_clicked(this,'"+menuCommands[j]+"')", dialog, this);
					}
					j++;
				}
				gui.putProperty(popup, "skip_traversing","true");
				gui.add(dropDown, popup);
				gui.add(currentRow, dropDown);
			}
			else{
				currentRow = gui.create("panel");
				Object lbl = gui.create("label");
				gui.setString(lbl, "text", tips[i]);
				gui.setFont(lbl, "default-small");
				gui.setColor(lbl, "background",new Color(0,0,0,0.2f));
				gui.setInteger(lbl, "colspan", 2);
				gui.add(currentRow, lbl);
				gui.setChoice(lbl, "alignment", "center");

				Object b = gui.create("button");
				gui.setString(b, "text", "+");
				gui.setFont(b, "default-small");
				gui.setColor(b, "background",new Color(0,0,0,0.2f));
				gui.setChoice(b, "halign", "right");

				gui.setInteger(currentRow, "columns", 2);
				gui.setInteger(currentRow, "colspan", 2);
				gui.setInteger(currentRow, "top", 2);
				gui.setBoolean(currentRow, "border", false);
				gui.setInteger(currentRow, "gap", 2*margin);
				gui.setChoice(currentRow, "halign", "center");
				gui.add(dialog, currentRow);
			}
		}
		gui.setString(dialog, "name", name);
		gui.setString(dialog, "text"," "+name);
		gui.putProperty(dialog, "skip_traversing", "true");
	}
	protected void setIcon(int i , Image image){
		gui.setIcon(buttons[i], "icon", image);
	}
	@Override
	public void setSimulation(WorldSimulation sim)
	{
		super.setSimulation(sim);
	}


	@Override
	public void update(double dt,boolean reset) {
	}

	/**
	 * Any cmd other than "resize" selects only the toggle whose command equals cmd. Null slots
	 * from drop-downs and row headers are skipped.
	 */
	public void updateButtonState(String cmd) {
		if(cmd !="resize"){
			for(int i =0;i<buttons.length;i++){
				if(buttons[i]==null) continue;
				gui.setBoolean(buttons[i], "selected",commands[i].equals(cmd));}
		}
		else{
			Rectangle r =  gui.getRectangle(dialog, "bounds");
			int x=r==null?0:r.x;
			int y =r==null?0:r.y;
			// Removing and re-adding the dialog re-lays it out before its preferred size is read.
			gui.remove(dialog);
			gui.add(dialog);
			Dimension d=gui.getPreferredSize(dialog);
			int vw=gui.getViewPortWidth(), vh=gui.getViewPortHeight();
			// Keeps the dialog inside the viewport. Example: x=900, width 200, viewport 1000 gives
			// x=800, and a negative x becomes 0. The size is capped at the viewport size.
			if(r != null)gui.setRectangle(dialog, "bounds", Math.min(Math.max(x,0), vw-d.width), Math.min(Math.max(y,0), vh-d.height),Math.min(d.width,vw), Math.min(d.height, vh));
		}
	}
	public void setForeColor(float[] v){}
	public void setBackColor(float[] v){}
	/**
	 * A tool button selects its tool. Index -1 is a drop-down button: it opens its popup menu
	 * below itself.
	 */
	public void button_clicked(Object p,int i){
		if(i<0){
			Object menu=gui.getWidget(p,"popupmenu");
			if(menu==null) return;
			int x=0,y=0;
			for(Object c=p;c!=null && c!=gui.getDesktop();c=gui.getParent(c)){
				Rectangle r=gui.getRectangle(c,"bounds");
				if(r!=null){x+=r.x;y+=r.y;}
			}
			Rectangle b=gui.getRectangle(p,"bounds");
			gui.putProperty(menu,"invoker",p);
			gui.popupPopup(menu,x,y+(b==null?0:b.height));
			return;
		}
		selectTool(commands[i],buttons[i]);
	}
	public void popup_clicked(Object p,String s) {
		selectTool(s,p);
	}
	/**
	 * Marks the tool's button, shows the source's icon and tooltip as the mouse cursor icon and
	 * runs the command on the frame.
	 */
	private void selectTool(String command,Object source){
		updateButtonState(command);
		Image icon=gui.getIcon(source,"icon");
		String tip=gui.getString(source,"tooltip");
		if(tip==null) tip=gui.getString(source,"text");
		SimphyFrame.instance.setIcon(icon!=null && icon.iconFont!=null ? new Icons.SpriteIcon(icon.iconFont) : null, tip);
		SimphyFrame.instance.fireCommand(command,false);
	}

	@Override
	public Object getGuiWidget() {
		return dialog;
	}

	@Override
	public void setAttributes(double[] attr) {
		
	}
	@Override
	public double[] getAttributes() {
		return null;
	}

	@Override
	public Gui.Widget getBeanWidget() {
		return null;
	}
}
