/*
 * Hosts the script editor: a JavaScript editor with an outline tree, a toolbar, and two combo
 * boxes that pair an event source (the general entry, the world, named widgets, timers, plotters)
 * with handler functions named owner_event. Script text comes from ScriptManager through
 * setScript. The editor's parser then reports back to docParsed, which turns recorded runtime
 * errors into parser notices and refills the ScriptVisitor's list of top-level functions.
 * refreshFunctions and loadHandlers bind each ScriptHandler to the FunctionNode of the same name,
 * and selectHandler either jumps to that function or appends a stub for it. Combo item listeners
 * are detached while text is replaced and attached again once the new text is parsed (or at once
 * for an empty script), so refilling the combos does not fire selection logic.
 */
package org.dornenor.simphy.scripting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;

import org.fife.rsta.ac.AbstractSourceTree;
import org.fife.rsta.ac.java.JarManager;
import org.fife.rsta.ac.java.buildpath.JarLibraryInfo;
import org.fife.rsta.ac.java.buildpath.ZipSourceLocation;
import org.fife.rsta.ac.js.JavaScriptHelper;
import org.fife.rsta.ac.js.JavaScriptLanguageSupport;
import org.fife.rsta.ac.js.PreProcessingScripts;
import org.fife.rsta.ac.js.SourceCompletionProvider;
import org.fife.rsta.ac.js.ast.JavaScriptVariableDeclaration;
import org.fife.rsta.ac.js.ast.TypeDeclarationOptions;
import org.fife.rsta.ac.js.ast.type.TypeDeclaration;
import org.fife.rsta.ac.js.tree.JavaScriptOutlineTree;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.DocumentRange;
import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.SquiggleUnderlineHighlightPainter;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.fife.ui.rtextarea.IconGroup;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.gfx.canvas.Canvas;
import org.dornenor.simphy.gui.Grapher;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.PropertyHelper;
import org.dornenor.simphy.gui.SimphyWidget;
import org.dornenor.simphy.gui.Timer;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.scripting.console.SimphyConsole;
import org.dornenor.simphy.scripting.jsformatter.JavascriptFormatter;

/**
 * The panel is its own listener for toolbar actions, combo selections, editor hyperlinks, parse
 * results and the search dialog, so every registration with this routes into one of the methods
 * below.
 */
public class ScriptsPanel extends JPanel implements ActionListener, ItemListener, HyperlinkListener, ParseResultListener, SearchListener{

	/**
	 * Always returns null.
	 */
	@Override
	public String getSelectedText() {
		return null;
	}

	private RSyntaxTextArea editor;
	RhinoJavaScriptLanguageSupport languageSupport;
	private JScrollPane outlineScroll;
	private AbstractSourceTree outlineTree;
	private RTextScrollPane scrollPane;
	private JSplitPane splitPane;	//consists of editor and outline tree
	private JLabel caretLabel;
	private JButton saveButton,runButton,redoButton,undoButton,formatButton;
	private JCheckBox importVarsBox,saveSimBox;
	private JComboBox<ScriptFunction> scriptCombo;
	private JComboBox<ScriptSource> sourceCombo;
	private JComboBox<ScriptHandler> eventCombo;
	private JButton searchButton;
	private JToggleButton  enableToggle;
	private WorldSimulation simulation;
	private Gui gui;
	private ReplaceDialog replaceDialog;
	/**
	 * Eight world-level handler templates, refilled by initDefaultHandlers; the world ScriptSource
	 * holds this same array rather than a copy, so writing new entries into it also changes what
	 * that source lists.
	 */
	ScriptHandler[] defaultHandlers=new ScriptHandler[8];
	/**
	 * Handler templates for widgets, keyed by a suffixed variant such as onChange1..onChange4
	 * because several widget kinds share one event name with different parameters; templates have
	 * a null owner and are copied per widget by withOwner.
	 */
	Map<String,ScriptHandler> handlerMap=new HashMap<String, ScriptsPanel.ScriptHandler>();
	/**
	 * Holds the top-level functions and top-level non-function text found in the most recent
	 * parse; handlers are matched against its function list by name.
	 */
	private ScriptVisitor sourceVisitor=new ScriptVisitor();
	/**
	 * Replaced with a new formatter each time the format action runs.
	 */
	private static JavascriptFormatter formatter;
	public SimphyConsole console;
	/**
	 * Width of the split pane divider as first laid out, kept so the divider can be restored after
	 * hiding the outline sets it to 0.
	 */
	private final int dividerSize;
	// editor is synced to following structure
	boolean listenersAttached=false;
	/**
	 * Sole handler of the General source right after setScript; with owner declaration and no
	 * event its name is declaration_null, and selecting it only moves the caret to the top.
	 */
	final ScriptHandler globalEntry=new ScriptHandler("declaration",null,null,null);
	/**
	 * Last handler that selectHandler acted on; selecting the same handler again is ignored until
	 * this is cleared.
	 */
	ScriptHandler selectedHandler;
	/**
	 * Results of the last parse, stored by docParsed.
	 */
	DefaultParseResult parseResult;
	ErrorCollector errorCollector;
	AstRoot ast;
	/**
	 * A red squiggle painter for error highlights.
	 */
	private SquiggleUnderlineHighlightPainter errorPainter = new SquiggleUnderlineHighlightPainter(Color.red);
	@SuppressWarnings("unchecked")
	public ScriptsPanel(WorldSimulation simulation) {
		console=SimphyConsole.getInstance();
		this.simulation = simulation;
		caretLabel=new JLabel();
		caretLabel.setOpaque(false);
		caretLabel.setBorder(null);
		caretLabel.setMinimumSize(new Dimension(50,16));
		caretLabel.setPreferredSize(new Dimension(50, 16));
		caretLabel.setToolTipText("Caret Position");
		scriptCombo=new JComboBox<ScriptFunction>();
		scriptCombo.setToolTipText("Select Script to be Edited");
		scriptCombo.setFocusable(false);
		sourceCombo=new JComboBox<ScriptSource>();
		sourceCombo.setToolTipText("Select Source of Events");
		sourceCombo.setFocusable(false);
		eventCombo=new JComboBox<ScriptHandler>();
		eventCombo.setToolTipText("Select Event associated with source");
		eventCombo.setFocusable(false);
		// Fills the handler templates before any ScriptSource is built, since the sources copy
		// their handlers from defaultHandlers and handlerMap.
		initDefaultHandlers();
		JPanel topPanel=new TintedPanel();
		topPanel.setAlignmentX(RIGHT_ALIGNMENT);
		enableToggle=new JToggleButton(Icons.lockOpenIcon);
		enableToggle.setSelectedIcon(Icons.lockIcon);
		enableToggle.setToolTipText("Toggle Script Enable");
		enableToggle.setFocusable(false);
		// The lock toggle disables the editor while it is selected and re-enables it when it is
		// deselected.
		enableToggle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editor.setEnabled(!enableToggle.isSelected());
			}
		});
		saveButton=new JButton();
		saveButton.setActionCommand("save");
		saveButton.setText("");
		saveButton.setFocusable(false);
		saveButton.setIcon(Icons.saveIcon);
		saveButton.setToolTipText("save Script");
		saveButton.setEnabled(false);//enabled once the script has been parsed
		saveButton.addActionListener(this);
		runButton=new JButton();
		runButton.setActionCommand("run");
		runButton.setText("");
		runButton.setFocusable(false);
		runButton.setIcon(Icons.soundPlayIcon);
		runButton.setToolTipText("Run Script");
		runButton.setEnabled(false);//enabled once the script has been parsed
		runButton.addActionListener(this);
		searchButton=new JButton();
		searchButton.setActionCommand("search");
		searchButton.setText("");
		searchButton.setFocusable(false);
		searchButton.setIcon(Icons.searchIcon);
		searchButton.setToolTipText("Search and Replace");
		searchButton.addActionListener(this);
		formatButton=new JButton();
		formatButton.setActionCommand("format");
		formatButton.setText("");
		formatButton.setFocusable(false);
		formatButton.setIcon(Icons.alignIcon);
		formatButton.setToolTipText("Auto Format Code");
		formatButton.addActionListener(this);
		importVarsBox=new JCheckBox("Import Global Variables");
		importVarsBox.setToolTipText("If checked, the variables defined in Simphy enviroment(using widgets or geometry) are imported in script");
		importVarsBox.addActionListener(this);
		importVarsBox.setSelected(false);
		saveSimBox=new JCheckBox("Save Simulation on saving script");
		saveSimBox.setToolTipText("If checked, the simulation is also saved whenever script is saved");
		saveSimBox.addActionListener(this);
		saveSimBox.setSelected(false);
		JToolBar toolbar=new JToolBar();
		toolbar.setFloatable(false);
		toolbar.setBorder(BorderFactory.createEtchedBorder());
		toolbar.add(saveButton);
		toolbar.addSeparator();
		// createToolButton only makes a JButton when the action name lacks the toggle prefix,
		// which makes these casts hold.
		undoButton=(JButton)createToolButton("undo", Icons.undoIcon, "Undo",false);
		toolbar.add(undoButton);
		redoButton=(JButton)createToolButton("redo", Icons.redoIcon, "redo",false);
		toolbar.add(redoButton);
		toolbar.addSeparator();
		// The console toggle starts in the console's current visibility so the first click flips
		// it the right way.
		toolbar.add(createToolButton("toggle-console", Icons.consoleIcon, "Show/Hide Console",console.isVisible()));
		toolbar.add(createToolButton("toggle-tree", Icons.treeIcon, "Show/Hide TreeView Outline",true));
		toolbar.add(createToolButton("toggle-lines", Icons.numberListIcon, "Show/Hide  Lines",true));
		toolbar.addSeparator();
		toolbar.add(formatButton);
		toolbar.add(searchButton);
		toolbar.add(caretLabel);
		toolbar.add(importVarsBox);
		toolbar.add(saveSimBox);
		JPanel comboPanel=new JPanel();
		comboPanel.setLayout(new GridLayout(1,2));
		comboPanel.add(sourceCombo);
		comboPanel.add(eventCombo);
		outlineTree = new JavaScriptOutlineTree();
		outlineScroll = new JScrollPane(outlineTree);
		// Builds and configures the editor and loads the script into it; the outline tree can only
		// listen to the editor once it exists.
		editor=createEditor();
		editor.setBorder(null);
		editor.setVerifyInputWhenFocusTarget(true);
		outlineTree.listenTo(editor);
		JPanel editorPanel=new JPanel();
		editorPanel.setLayout(new BorderLayout());
		// The second argument turns the line-number gutter on, matching the initially selected
		// line toggle.
		scrollPane = new RTextScrollPane(editor,true);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		topPanel.setLayout(new BorderLayout());
        topPanel.add(toolbar, BorderLayout.NORTH);
        topPanel.add(comboPanel, BorderLayout.SOUTH);
        topPanel.setBorder(null);
		// The error strip marks parser notices along the editor's edge, including the runtime
		// errors that docParsed adds.
		ErrorStrip errorStrip = new ErrorStrip(editor);
		// The replace dialog reports its searches back to searchEvent on this panel.
		replaceDialog = new ReplaceDialog(ScriptDialog.instance,this);
		editorPanel.add(scrollPane,BorderLayout.CENTER);
		editorPanel.add(errorStrip,BorderLayout.LINE_END);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, outlineScroll, editorPanel);
        splitPane.setContinuousLayout(true);
        splitPane.setBorder(null);
        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
        this.setPreferredSize(new Dimension(800, 400));
        // Wires the caret label to caret movements in the new editor.
        addCaretLabel(caretLabel);
		dividerSize=splitPane.getDividerSize();
		// A proportional divider location has no effect until the split pane has a real size, so
		// it is set after the current event and layout have run.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				splitPane.setDividerLocation(.3);
				
			}
		});
		// Both buttons start in step with the editor's undo history, which setScript has just
		// cleared.
		redoButton.setEnabled(editor.canRedo());
		undoButton.setEnabled(editor.canUndo());
	}
	/**
	 * Replaces the editor text and rebuilds the source and event combos for it. Listeners are
	 * removed first so that clearing and refilling the combos cannot reach loadHandlers or
	 * selectHandler, which could append stubs to a half-built script. A null script is treated as
	 * empty.
	 */
	protected void setScript(String script)	
	{
		if(script==null)script="";
		sourceCombo.removeItemListener(this);
		eventCombo.removeItemListener(this);
		// Dropping all edits stops undo from returning to the previous script's text.
		editor.discardAllEdits();
		editor.removeAllLineHighlights();
		selectedHandler=null;
		editor.setText(script);
		editor.setCaretPosition(0);
		sourceCombo.removeAllItems();
		eventCombo.removeAllItems();
		// Fresh handler objects mean no binding from the previous script survives.
		initDefaultHandlers();
		// Source order matters: the General entry must stay at index 0 and the world at index 1,
		// because refreshFunctions treats index 0 as General and scans from 1 for widget handlers.
		sourceCombo.addItem(new ScriptSource(null));//entry for global handlers
		sourceCombo.addItem(new ScriptSource(simulation.getWorld()));
		gui=GuiManager.getGui();
		// Walks the GUI tree from its desktop and adds a source for each named widget found.
		addWidgetSources(
				gui.getDesktop());
		for(SimphyWidget w:GuiManager.getSimphyWidgets())
			if((w instanceof org.dornenor.simphy.gui.Timer)||
					(w instanceof Grapher))
				sourceCombo.addItem(new ScriptSource(w));
		// General starts with only globalEntry; refreshFunctions later appends one entry for each
		// parsed function that no other source claims.
		sourceCombo.getItemAt(0).handlers=new ScriptHandler[]{globalEntry};
		for(ScriptHandler h:sourceCombo.getItemAt(0).handlers)
			eventCombo.addItem(h);
		sourceCombo.setSelectedIndex(0);
		eventCombo.setSelectedIndex(0);
		// Assigned directly rather than through selectHandler, so no caret move and no stub append
		// happens here.
		selectedHandler=(ScriptHandler)eventCombo.getSelectedItem();
		listenersAttached=false;
		// An empty script has nothing to bind, so listeners go on now; otherwise docParsed
		// attaches them after refreshFunctions has bound the parsed functions.
		if(script.isEmpty()){
			sourceCombo.addItemListener(this);
			eventCombo.addItemListener(this);
			listenersAttached=true;
		}
		undoButton.setEnabled(editor.canUndo());
		saveButton.setEnabled(false);
		// The checkbox mirrors the shared ScriptManager flag rather than keeping its own state.
		importVarsBox.setSelected(ScriptManager.importVariables);
	}
	/**
	 * Selects the source whose label equals the widget's name property and loads its handlers;
	 * returns without change for a null widget, an unnamed one or a name with no source, and the
	 * first matching source wins.
	 */
	public void setWidget(Object w)
	{
		if(w==null)return;
		String widgetName=gui.getString(w, "name");
		if(widgetName==null)
			return;
		for(int i=0;i<sourceCombo.getItemCount();i++){
			ScriptSource s=sourceCombo.getItemAt(i);
			if(s.label!=null&&s.label.equals(widgetName)){
				sourceCombo.setSelectedIndex(i);
				// Loading directly means the event combo is refilled even while combo listeners
				// are detached.
				loadHandlers(s);
				break;
			}
		}
	}
	/**
	 * Recreates every handler template. The world templates get the owner world, so their names
	 * are world_onStart, world_onUpdate and so on. The widget templates have a null owner until
	 * withOwner gives them a widget name.
	 */
	private void initDefaultHandlers()
	{
		defaultHandlers[0]=new ScriptHandler("world", "onStart", "/** \n"
				+ "* Runs when simulation starts, all initialisations should be done in this function \n"
				+ "*/",null);
		defaultHandlers[1]=new ScriptHandler("world", "onUpdate", "/** \n"
				+ "* Runs whenever simulation is updated [almost 60 times per second], \n"
				+ "* heavy work should be avoided in this function since it may slow down simulation drastically  \n"
				+ "* @param time {Number} : current simulation time in seconds  \n"
				+ "* @param dt {Number} : time elapsed since last step  \n"
				+ "*/", new String[]{"time","dt"});
		defaultHandlers[2]=new ScriptHandler("world", "onStop", "/** \n"
				+ "* Runs when simulation stops, all clean ups should be done in this function \n"
				+ "*/",null);
		defaultHandlers[3]=new ScriptHandler("world", "onCollision", "/** \n"
				+ "* Runs when two collidable bodies collide, note \n"
				+ "* that function is not fired if bodies are not set to sense collision \n"
				+ "* @param body {Body} : first colliding body \n"
				+ "* @param body {Body} : second colliding body \n"
				+ "* @param time {Number} : time in seconds (assuming t=0 when simulation started) when collision occured \n"
				+ "* @param pt {Vector2} : point of impact in world coordinates\n"
				+ "*/", new String[]{"body1","body2","time","pt"});
		defaultHandlers[4]=new ScriptHandler("world", "onMouseEvent", "/** \n"
				+ "* Runs  when the world recieves mouse event (events are similar to java.awt events).\n"
				+ "* @param x {Number} : x coordinate of mouse in widget space (top left as origin) \n"
				+ "* @param y {Number} : y coordinate of mouse in widget space (top left as origin) \n"
				+ "* @param worldPt {Vector2} :point coresponding to mouse location in world space \n"
				+ "* @param clickCount {Number} :  Number of clicks \n"
				+ "* @param id {Number}: EventType: 500(clicked),501(pressed),502(released),503(moved),504(entered),505(exited) \n"
				+ "* @param button {Number} : Button involved in event {1=Left, 2=Middle and 3=Right mouse button\\n"
				+ "* @return if true is returned event is consumed and not further handled by simphy world"
				+ "*/",new String[]{"x","y","worldPt","clickCount","id","button"});
		defaultHandlers[5]=new ScriptHandler("world", "onKeyEvent", "/** \n"
				+ "* Runs when World recieves keyboard event (events are similar to java.awt events).\n"
				+ "* @param keyChar {char} : the character(if any) associated with keyevent \n"
				+ "* @param keyCode {Number} : key code {@see https://docs.oracle.com/javase/7/docs/api/java/awt/event/KeyEvent.html} for keycodes \n"
				+ "* @param key {String} : the identifier of the key (like 'ArrowLeft','a','Enter','F11) that was pressed when a key event occured \n"
				+ "* @param id {Number} : EventType 401(keyPressed), 402(KeyReleased)\n"
				+ "* @return if true is returned event is consumed and not further handled by simphy world"
				+ "*/",new String[]{"keyChar","keyCode","key","id"});
		defaultHandlers[6]=new ScriptHandler("world", "onMouseWheel", "/** \n"
				+ "* Runs when the World recieves mouse scroll event* @param x{Number} : x coordinate of mouse in widget space (top left as origin) \n"
				+ "* @param y{Number} : y coordinate of mouse in widget space (top left as origin) \n"
				+ "* @param worldPt{Vector2} :point coresponding to mouse location in world space \n"
				+ "* @param scroll{Number} :  the number of 'clicks' the mouse wheel was rotated, as an integer. \n"
				+ "* @return if true is returned event is consumed and not further handled by simphy world"
				+ "*/",new String[]{"x","y","worldPt","scroll"});
		defaultHandlers[7]=new ScriptHandler("world", "onResize", "/** \n"
				+ "* Runs when World Canvas resizes.\n"
				+ "* @param width{Number} : new width of widget in pixels \n"
				+ "* @param height{Number} : new height of widget in pixels\n"
				+ "*/",new String[]{"width","height"});
		// Each template is stored under its variant key; the key is used only to choose a
		// template, and the event name passed in here is what ends up in the function name.
		handlerMap.put("onClick1",new ScriptHandler(null,"onClick", "/** \n"
				+ "* Runs when Timer ticks, you can set timer inetrval in table properties for the timer\n"
				+ "* @param count {Number} : Number of times timer has ticked, including this \n"
				+ "* @param time {Number} : The current time shown by timer in seconds  \n"
				+ "*/",new String[]{"count, time"}));		
		handlerMap.put("onClick2",new ScriptHandler(null,"onClick", "/** \n"
				+ "* Runs when widget is clicked  \n"
				+ "*/",new String[]{}));
		handlerMap.put("onChange1",new ScriptHandler(null,"onChange", "/** \n"
				+ "* Runs when the widget is selected or deselected  \n"
				+ "* @param widget{Object} : the source of event \n"
				+ "* @param value{boolean} : true if widget is selected else false\n"
				+ "*/",new String[]{"widget","value"}));
		handlerMap.put("onChange2",new ScriptHandler(null,"onChange", "/** \n"
				+ "* Runs when the widget value is changed \n"
				+ "* @param widget{Object} : the source of event \n"
				+ "* @param value{Number} : current value of widget\n"
				+ "*/",new String[]{"widget","value"}));
		handlerMap.put("onChange3",new ScriptHandler(null,"onChange", "/** \n"
				+ "* Runs when the text is entered or deleted in this textfield or textarea\n"
				+ "* @param widget{Object} : the source of event \n"
				+ "* @param text{String} : current text in widget\n"
				+ "*/",new String[]{"widget","text"}));
		handlerMap.put("onChange4",new ScriptHandler(null,"onChange", "/** \n"
				+ "* Runs when the widget value is changed \n"
				+ "* @param widget{Object} : the source of event \n"
				+ "* @param index{Number} : current selection index (asssuming first item index = 0) \n"
				+ "*/",new String[]{"widget","index"}));
		handlerMap.put("Script1",new ScriptHandler(null,"Script1", "/** \n"
				+ "* This function is called by Plotter to update its data, if its plot data is set to script.\n"
				+ "* The value returned by this function is used as data in plotting \n"
				+ "* Make sure that <b>script1</b> is selected in Graph Plotter's axis chooser \n"
				+ "* @param body {Body} - the body to which plotter is associated \n"
				+ "* @return {Number} the function must return a number"
				+ "*/",new String[]{"body"}));
		handlerMap.put("Script2",new ScriptHandler(null,"Script2", "/** \n"
				+ "* This function is called by Plotter to update its data, if its plot data is set to script.\n"
				+ "* The value returned by this function is used as data in plotting \n"
				+ "* Make sure that <b>script2</b> is selected in Graph Plotter's axis chooser \n"
				+ "* @param body {Body} - the body to which plotter is associated \n"
				+ "* @return {Number} the function must return a number"
				+ "*/",new String[]{"body"}));
		handlerMap.put("Script3",new ScriptHandler(null,"Script3", "/** \n"
				+ "* This function is called by Plotter to update its data, if its plot data is set to script.\n"
				+ "* The value returned by this function is used as data in plotting \n"
				+ "* Make sure that <b>script3</b> is selected in Graph Plotter's axis chooser \n"
				+ "* @param body {Body} - the body to which plotter is associated \n"
				+ "* @return {Number} the function must return a number"
				+ "*/",new String[]{"body"}));
		handlerMap.put("onPerform1",new ScriptHandler(null,"onPerform", "/** \n"
				+ "* Called when an item on the widget is double clicked\n"
				+ "* @param widget{Object} : the source of event \n"
				+ "* @param item{Object} : widget item at which action is performed\n"
				+ "*/",new String[]{"widget","item"}));
		handlerMap.put("onPerform2",new ScriptHandler(null,"onPerform", "/** \n"
				+ "* Runs when enter was pressed in an editable and enabled textfield.\n"
				+ "* @param widget{Object} : the source of event \n"
				+ "* @param text{Object} : the current text in widget\n"
				+ "*/",new String[]{"widget","text"}));
		handlerMap.put("onMouseEvent",new ScriptHandler(null,"onMouseEvent", "/** \n"
				+ "* Runs  when the widget recieves mouse event (events are similar to java.awt events).\n"
				+ "* @param x{Number} : x coordinate of mouse in widget space (top left as origin) \n"
				+ "* @param y{Number} : y coordinate of mouse in widget space (top left as origin) \n"
				+ "* @param clickCount{Number} :  Number of clicks \n"
				+ "* @param id{Number}: EventType: 500(clicked),501(pressed),502(released),503(moved),504(entered),505(exited) \n"
				+ "* @param button{Number} : Button involved in event {1=Left, 2=Middle and 3=Right mouse button"
				+ "*/",new String[]{"x","y","clickCount","id","button"}));
		handlerMap.put("onKeyEvent",new ScriptHandler(null,"onKeyEvent", "/** \n"
				+ "* Runs when widget recieves key event (events are similar to java.awt events).\n"
				+ "* @param keyChar{char} : the character(if any) associated with keyevent \n"
				+ "* @param keyCode{Number} : key code {@see @see https://docs.oracle.com/javase/7/docs/api/java/awt/event/KeyEvent.html} for keycodes \n"
				+ "* @param key{String} : the identifier of the key (like 'a','Enter','F11) that was pressed when a key event occured  \n"
				+ "* @param id{Number} : EventType 401(keyPressed), 402(KeyReleased)\n"
				+ "* Note that key events are received only when widget is active (click on widget to activate)"
				+ "*/",new String[]{"keyChar","keyCode","key","id"}));
		handlerMap.put("onMouseWheel",new ScriptHandler(null,"onMouseWheel", "/** \n"
				+ "* Runs when the widget recieves mouse scroll event* @param x{Number} : x coordinate of mouse in widget space (top left as origin) \n"
				+ "* @param y{Number} : y coordinate of mouse in widget space (top left as origin) \n"
				+ "* @param scroll{Number} :  the number of 'clicks' the mouse wheel was rotated, as an integer. \n"
				+ "*/",new String[]{"x","y","scroll"}));
		handlerMap.put("onResize",new ScriptHandler(null,"onResize", "/** \n"
				+ "* Runs when widget resizes.\n"
				+ "* @param width{Number} : new width of widget in pixels \n"
				+ "* @param height{Number} : new height of widget in pixels\n"
				+ "*/",new String[]{"width","height"}));
		
	}
	/**
	 * Recursively adds script sources for named widgets. Container classes (desktop, dialog,
	 * panel, tabbedpane, tab, splitpane) are descended into rather than listed, except that a
	 * named tabbed pane is also listed itself. A container carrying the skip_traversing property
	 * is pruned with its whole subtree. For example, a button named b1 inside a panel on the
	 * desktop becomes a source labelled b1, while the panel adds nothing.
	 */
	void addWidgetSources(Object w)
	{
		String widgetClass=Gui.getClass(w);
		if(widgetClass.equals("desktop")||widgetClass.equals("dialog")||widgetClass.equals("panel")||widgetClass.equals("tabbedpane")||
				widgetClass.equals("tab")||widgetClass.equals("splitpane")){
			if(PropertyHelper.gui.getProperty(w, "skip_traversing")!=null)return;
			if(widgetClass.equals("tabbedpane")&&gui.getString(w, "name")!=null)
				sourceCombo.addItem(new ScriptSource(w));
			Object[] children=Gui.getItems(w);
			// Empty containers end the recursion here.
			if(children.length==0)return;
			for(Object child: children)
				addWidgetSources(child);
			return;
		}
		// Any non-container widget is listed only if it has a name, since that name becomes the
		// owner part of its handler functions.
		if(gui.getString(w, "name")!=null)
			sourceCombo.addItem(new ScriptSource(w));
	}
	/**
	 * Creates the editor and installs JavaScript language support with a class library for
	 * completion. It then predeclares the scripting globals for completion and adds the parser
	 * whose results reach docParsed. Finally it loads the current script and applies the dark
	 * theme. It assigns the editor field before calling setScript, which reads that field.
	 */
	private RSyntaxTextArea createEditor() 
	{	
		editor = new RSyntaxTextArea();
		editor.setCaretPosition(0);
		editor.requestFocusInWindow();
		editor.setMarkOccurrences(true);
		editor.setTabsEmulated(true);
		editor.setPaintTabLines(true);
		editor.setTabSize(4);
		editor.setAutoIndentEnabled(true);
		editor.setCodeFoldingEnabled(true);
		editor.setAntiAliasingEnabled(true);
		editor.setBracketMatchingEnabled(true);
		editor.setHyperlinksEnabled(true);
		editor.addHyperlinkListener(this);
		// The icon group is static, so this sets the icons used by every RSyntaxTextArea in the
		// application.
		RSyntaxTextArea.setIconGroup(new IconGroup("icons", 
				"org/dornenor/simphy/icons/",null, "png"));
		ToolTipManager.sharedInstance().registerComponent(editor);
			languageSupport=new RhinoJavaScriptLanguageSupport();
			JarManager jarManager = languageSupport.getJarManager();
			try {
				// Completion classes are looked for in scripts.jar, with sources from
				// scripts-src.zip, in the directory that contains the code location of
				// SimphyFrame.
				CodeSource codeSource=SimphyFrame.class.getProtectionDomain().getCodeSource();
				String source=codeSource.getLocation().toURI().getPath();
				String dir=new File(source).getParentFile().getPath();
				File sourceZip=new File(dir,"scripts-src.zip");
				ZipSourceLocation sourceLocation=new ZipSourceLocation(sourceZip);
				File classZip=new File(dir,"scripts.jar");
				JarLibraryInfo libraryInfo=new JarLibraryInfo(classZip, sourceLocation);
				jarManager.addClassFileSource(libraryInfo);
			} catch (URISyntaxException e1) {
				JOptionPane.showMessageDialog(ScriptsPanel.this, e1.getMessage());
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			languageSupport.install(editor);
			// The preprocessing script declares each scripting global as an instance of its class,
			// so completion knows that names such as World or Console have those types before the
			// user's script mentions them.
			PreProcessingScripts scripts=new PreProcessingScripts
					(languageSupport.getJavaScriptCompletionProvider().getProvider());
			
			scripts.parseScript("var Console=new simphy.script.Console();"
			+"var World=new simphy.script.World();var Widgets=new simphy.script.Widgets();"
			+ "var Actions=new simphy.script.Actions();var App=new simphy.script.App();"
			+ "var Geometry=new simphy.script.Geometry();var Circuit=new simphy.script.Circuit();"
			+ "var Resources=new simphy.script.Resources();var Preferences=new simphy.script.Preferences();"
			+ "var Threed=new simphy.script.canvas.scene3d.Threed();",new TypeDeclarationOptions("init",false,true));
			languageSupport.getJavaScriptCompletionProvider().getProvider().setPreProcessingScripts(scripts);
			// The notifier is given this panel as its ParseResultListener, which is the route by
			// which parse results reach docParsed.
			editor.addParser(new ParseResultNotifier(languageSupport.getJavaScriptParser(), this));
			editor.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
			((RSyntaxDocument)editor.getDocument()).setSyntaxStyle(new SimphyJavaScriptTokenMaker());
			ScriptManager.setScript(ScriptManager.getScript(),true);
			// Loads the stored script, which also fills the combos; the combos and buttons must
			// already exist at this point.
			setScript(ScriptManager.getScript());
			// The theme is read from dark.xml beside this class; a read failure is only printed
			// and leaves the default colours.
			try (InputStream in = ScriptsPanel.class.getResourceAsStream("dark.xml")) {
				Theme theme = Theme.load(in);
				theme.apply(editor);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		return editor;
	}
	/**
	 * Declares key as a system variable for completion, typed by a type declaration that is found
	 * or created from the given class name.
	 */
	private void addGlobalVariable(String key,Class c, SourceCompletionProvider provider){
		TypeDeclaration td  = JavaScriptHelper.findOrMakeTypeDeclaration(c.getName(), provider);
		JavaScriptVariableDeclaration f = new JavaScriptVariableDeclaration(key,
				Integer.MAX_VALUE, provider, null);
		f.setTypeDeclaration(td);
		provider.getVariableResolver().addSystemVariable(f);
	}
	/**
	 * Makes a borderless, unfocusable toolbar button that reports to actionPerformed. An action
	 * name beginning with toggle yields a JToggleButton with the given initial selection.
	 * actionPerformed casts the source of toggle-lines and toggle-tree to JToggleButton, so those
	 * commands must keep the prefix.
	 */
	private AbstractButton createToolButton(String action, Icon icon,
			String toolTip,boolean select) 
	{
		AbstractButton button;
		if (action.startsWith("toggle")) {
			button = new JToggleButton();
			button.setSelected(select);
		}
		else
			button = new JButton();
		button.setActionCommand(action);
		if (icon != null || button.getIcon() != null)
			button.setText("");
		if (icon != null)
			button.setIcon(icon);
		button.addActionListener(this);
		button.setRolloverEnabled(true);
		button.setBorderPainted(false);
		button.setFocusable(false);
		button.setToolTipText(toolTip);
		return button;
	}
	/**
	 * Refills the event combo with a source's handlers, binding each to the parsed function of the
	 * same name or clearing its binding. It then acts on whatever item the combo now shows. A
	 * source with no handlers leaves the combo empty, and selectHandler ignores the resulting
	 * null.
	 */
	private void loadHandlers(ScriptSource source)
	{
		eventCombo.removeAllItems();
		for(ScriptHandler h:source.handlers){
			eventCombo.addItem(h);
			boolean found=false;
			for(FunctionNode fn:sourceVisitor.functions){
				if(fn.getName().equals(h.name)){
					h.bindNode(fn);
					found =true;
					break;
				}
			}
			if(!found) h.bindNode(null);
		}
		selectHandler((ScriptHandler)eventCombo.getSelectedItem());
	}
	/**
	 * Acts on a chosen handler in one of three ways. globalEntry moves the caret to the top. A
	 * handler bound to a parsed function selects the function keyword and name and puts the caret
	 * inside the body. An unbound handler with an owner gets a stub appended and bound at once. An
	 * unbound General entry only becomes the selection.
	 */
	private void selectHandler(ScriptHandler selected)
	{
		if(selected==null||selected==selectedHandler)return;
		// The binding is rebuilt from the latest parse because the stored offsets may be stale
		// after edits.
		selected.bindNode(null);	
		for(FunctionNode fn:sourceVisitor.functions){
			if(fn.getName().equals(selected.name)){
				selected.bindNode(fn);
				break;
			}
		}
			if(selected==globalEntry)
				editor.setCaretPosition(0);
			else if(selected.node!=null){
				// The tracked Position keeps up with edits made since binding, unlike the raw
				// offset.
				int start=selected.position.getOffset();
				try{
					// The selection spans the function keyword, a space and the name; for
					// t1_onClick that is 9 + 10 = 19 characters from the start.
					DocumentRange r=new DocumentRange(
							start,
							start+new StringBuilder("function ").append(selected.name).toString().length());
					RSyntaxUtilities.selectAndPossiblyCenter(editor, r, false);
					// With a body the caret goes two characters past its opening brace, which puts
					// it after the brace and the newline that follows it in a stub; without a body
					// it falls back to the node's start.
					editor.setCaretPosition(selected.node.getBody()!=null?
							selected.node.getBody().getAbsolutePosition()+2:selected.node.getAbsolutePosition());
				}catch(Exception e ){e.printStackTrace();}
			}else if(selected.owner!=null){
				// append a stub for the missing handler function
				int start=editor.getDocument().getLength();
				String stub=selected.buildStub();
				editor.append("\n"+stub);
				editor.setText(editor.getText());
				int end=editor.getDocument().getLength();
				editor.setCaretPosition(end);
				// A provisional node is bound and added to the visitor's list so that reselecting
				// the handler finds it; the next parse resets the list and replaces it with real
				// nodes.
				FunctionNode fn=new FunctionNode(start,
						new Name(start,stub.length(),selected.name));
				selected.bindNode(fn);
				sourceVisitor.functions.add(fn);
			}
		selectedHandler=selected;
	}
	/**
	 * Re-matches every parsed function to handlers. A function named like a handler of any
	 * non-General source is bound to the first such handler. Any other function becomes its own
	 * General entry after globalEntry. For example, with functions world_onStart and helper, the
	 * first binds to the world source's onStart entry and helper is listed under General. The
	 * caret is saved and restored around this because loading handlers can move it.
	 */
	private void refreshFunctions(){
		int reload=0;
		int caret=editor.getCaretPosition();
		List<ScriptHandler> generalHandlers=new ArrayList<ScriptHandler>();
		generalHandlers.add(globalEntry);
		next:
		for(FunctionNode node:sourceVisitor.functions){
			boolean found=false;
			//existing nodes
			for(int i=1;i<sourceCombo.getItemCount();i++){
				for(ScriptHandler handler:sourceCombo.getItemAt(i).handlers){
					if(node.getName().equals(handler.name)){
						handler.bindNode(node);
						found=true;
						// Jumping to the next function means a name claimed by one source is never
						// listed under General too.
						continue next;
					}
				}
			}	
			//new nodes
			if(!found)generalHandlers.add(new ScriptHandler(node));
		}
		if(sourceCombo.getItemCount()>0)
			sourceCombo.getItemAt(0).handlers=generalHandlers.toArray(new ScriptHandler[0]);
		
		// Only when General is showing is the event combo refilled, and the previous index is
		// restored if that many entries still exist.
		if(sourceCombo.getSelectedIndex()==0){
			int index=eventCombo.getSelectedIndex();
			loadHandlers(sourceCombo.getItemAt(0));
			if(index<eventCombo.getItemCount())
				eventCombo.setSelectedIndex(index);
		}
		// Every handler now shown is rebound, and one whose function has vanished is unbound; if
		// it was the current selection, the selection is cleared so that choosing it again appends
		// a stub.
		for(int i=0;i<eventCombo.getItemCount();i++){
			ScriptHandler handler=eventCombo.getItemAt(i);
			boolean found=false;
				for(FunctionNode node:sourceVisitor.functions){
					if(node.getName().equals(handler.name)){
						handler.bindNode(node);
						found=true;
						break;
					}
				}
				if(!found){ 
					handler.bindNode(null);
					if(handler==selectedHandler)
						selectedHandler=null;
				}
		}
		eventCombo.repaint();
		editor.setCaretPosition(caret);
	}
	public void setReadOnly()
	{
		editor.setEditable(false);
	}
	/**
	 * Shows the caret as line:column, both counted from 1. Example: if the first line holds 10
	 * characters including its newline, caret offset 12 is in line index 1 with column 12 - 10 =
	 * 2, shown as 2:3.
	 */
	public void addCaretLabel(final JLabel label)
	{
		editor.addCaretListener(new CaretListener() {
			
			@Override
			public void caretUpdate(CaretEvent e) {
				 int caretPosition = editor.getCaretPosition();
			        Element root = editor.getDocument().getDefaultRootElement();
			        int row = root.getElementIndex( caretPosition );
			        int col = caretPosition - root.getElement( row ).getStartOffset();
			        String s=(1+row)+":"+(1+col);
			        label.setText(s);
			}
		});
	}
	@Override
	public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equals("save")){
				onSave();
			}
			else if(e.getActionCommand().equals("run")){onRun();
			}
			else if(e.getActionCommand().equals("search")){
				 replaceDialog.setVisible(true);
				  // The dark theme is applied to the editor again each time the search dialog is
				  // opened.
				  try(InputStream in = ScriptsPanel.class.getResourceAsStream("dark.xml")) {
						Theme theme = Theme.load(in);
						theme.apply(editor);
					} catch (IOException e2) {
						e2.printStackTrace();
					}
			}
			else if(e.getActionCommand().equals("undo")){
				// Undo and redo both refresh the enabled state of both buttons, since either
				// action changes what the other can do.
				editor.undoLastAction();	
				undoButton.setEnabled(editor.canUndo());
				redoButton.setEnabled(editor.canRedo());
			}
			else if(e.getActionCommand().equals("redo")){
				editor.redoLastAction();
				undoButton.setEnabled(editor.canUndo());
				redoButton.setEnabled(editor.canRedo());
			}
			else if(e.getActionCommand().equals("toggle-lines")){
				JToggleButton b=(JToggleButton) e.getSource();
				scrollPane.setLineNumbersEnabled(b.isSelected());
			}
			else if(e.getActionCommand().equals("toggle-tree")){
				JToggleButton b=(JToggleButton) e.getSource();
				// Hiding the outline also stops the tree from following the editor; showing it
				// reattaches the tree.
				splitPane.setEnabled(b.isSelected());
				outlineScroll.setVisible(b.isSelected());
				if(!outlineScroll.isVisible())
					outlineTree.uninstall();
				else
					outlineTree.listenTo(editor);
				// The divider is moved to 0 and given zero width when the tree is hidden, then
				// restored to 30 percent and its original width. This runs after the visibility
				// change has been laid out.
				final double dividerLocation=b.isSelected()?.3:0;
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						splitPane.setDividerLocation(dividerLocation);
						splitPane.setDividerSize(dividerLocation==0?0:dividerSize);
					}
				});
			}
			else if(e.getActionCommand().equals("toggle-console")){
				if(!console.isVisible())
					console.show();
				else
					console.hide();
			}
			else if(e.getActionCommand().equals("format")){
				CompilerEnvirons env=new CompilerEnvirons();
				env.setRecordingLocalJsDocComments(true);
				env.setAllowSharpComments(true);
				env.setRecordingComments(true);
				formatter=new JavascriptFormatter();
				// The formatted text goes through setScript, so formatting clears the undo history
				// and rebuilds the combos like loading a new script.
				setScript(formatter.format(editor.getText().trim()));
			}
			else if(e.getSource()==(importVarsBox)){
					ScriptManager.importVariables=importVarsBox.isSelected();
			}
	}
	/**
	 * Stores the trimmed editor text in ScriptManager. When the save-simulation box is checked, it
	 * also writes the simulation file, but only if the simulation has a source name, that file
	 * exists and the license ordinal is above 2. An empty script is stored as null, and the method
	 * returns before the function refresh and reparse.
	 */
	public void onSave(){
		String script=editor.getText().trim();
		if(script.isEmpty()){ ScriptManager.setScript(null,false); return;}
		editor.removeAllLineHighlights();
		ScriptManager.setScript(script, true);
		if(saveSimBox.isSelected()&&
				SimphyFrame.instance.simulation.sourceName!=null&&Version.license.ordinal()>2){
			File file=new File(SimphyFrame.instance.simulation.sourceName);
			if(file.exists()) {
				try {
					SimphyFrame.instance.saveToFile(file,true);
				} catch (HeadlessException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		refreshFunctions();
		// Save stays disabled until docParsed re-enables it after the reparse below.
		saveButton.setEnabled(false);
		reParseScript();
	}
	/**
	 * Saves, then sets the editor text to itself while keeping the caret, and disables Run until
	 * the next parse result re-enables it.
	 */
	public void onRun(){
		onSave();
		int caret=editor.getCaretPosition();
		editor.setText(editor.getText());// refresh javascript
		editor.setCaretPosition(caret);
		runButton.setEnabled(false);
	}
	public void reParseScript(){
		editor.forceReparsing(1);
	}
	@Override
	public void docParsed(AstRoot ast,ParseResult parseResult, ErrorCollector errorCollector) {
		this.parseResult=(DefaultParseResult)parseResult;
		this.errorCollector=errorCollector;
		this.ast=ast;
		saveButton.setEnabled(true);
		runButton.setEnabled(true);
		//add script errors as parser notices
		for(SimphyScriptException e:ScriptManager.errors.values()){
			// Error lines count from 1 while document lines count from 0; the result is clamped so
			// it is never negative.
			int lineNumber = Math.max(0, e.lineNumber - 1);
			int col=e.columnNumber;
			int len=e.columnLength;
			String desc=e.getMessage();
			if (desc == null)continue;
			if (lineNumber >= 0 && col >= 0) {
	            Document doc = editor.getDocument();
	            int start = col;
	            int end = 0;
	            Element map = doc.getDefaultRootElement();
	            if (lineNumber < map.getElementCount()) {
	                Element elem = map.getElement(lineNumber);
	                start = elem.getStartOffset();
	                end = elem.getEndOffset();
	            }
	            len = (len > 0) ? len : end - start;
	            col = start + col - 1;
	        }
			String msg=desc.substring(desc.indexOf(":") + 1);
			parseResult.getNotices().add(new DefaultParserNotice(
	                    parseResult.getParser(), msg, lineNumber, col, len));
		}
		// The visitor must be reset before each walk, or functions from earlier parses would be
		// listed twice.
		sourceVisitor.reset();
		ast.visitAll(sourceVisitor);
		// The first parse after setScript binds functions before listeners go on, so the selection
		// events that follow act on bound handlers.
		if(!listenersAttached){
			refreshFunctions();
			sourceCombo.addItemListener(this);
			eventCombo.addItemListener(this);
			listenersAttached=true;
		}
	}	
	@Override
	public void itemStateChanged(ItemEvent event) {
		JComboBox source = (JComboBox)event.getSource();
		if (source == sourceCombo)
			loadHandlers((ScriptSource)source.getSelectedItem());		
		else if(source==eventCombo) {
			selectHandler((ScriptHandler)source.getSelectedItem());
		} 
	}
    @SuppressWarnings("rawtypes")
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		 System.out.println("Hyperlink event: "+ e.getEventType());
	        if (e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {

	            URL url = e.getURL();
	            if (url==null) {
	                UIManager.getLookAndFeel().provideErrorFeedback(null);
	            }
	            else {
	                JOptionPane.showMessageDialog(this, "URL clicked:\n" + url);
	            }

	        }
	}
	@Override
	public void searchEvent(SearchEvent e) {
		SearchEvent.Type type = e.getType();
	      SearchContext context = e.getSearchContext();
	      SearchResult result = null;
	      switch (type) {
	        default:
	        case MARK_ALL:
	           result = SearchEngine.markAll(editor, context);
	          break;
	        case FIND:
	          result = SearchEngine.find(editor, context);
	          if (!result.wasFound()) {
	        	  UIManager.getLookAndFeel().provideErrorFeedback(editor);
	          }
	          break;
	        case REPLACE:
	          result = SearchEngine.replace(editor, context);
	          if (!result.wasFound()) {
	        	  UIManager.getLookAndFeel().provideErrorFeedback(editor);
	          }
	          break;
	        case REPLACE_ALL:
	          result = SearchEngine.replaceAll(editor, context);
	          JOptionPane.showMessageDialog(null, result.getCount() +
	          " occurrences replaced.");
	          break;
	      }

	      // The status string depends on whether anything was found and, for mark-all, on how many
	      // matches were marked.
	      String text = null;
	      if (result.wasFound()) {
	        text = "Text found; occurrences marked: " + result.getMarkedCount();
	      }
	      else if (type == SearchEvent.Type.MARK_ALL) {
	        if (result.getMarkedCount() > 0) {
	          text = "Occurrences marked: " + result.getMarkedCount();
	        }
	        else {
	          text = "";
	        }
	      }
	      else {
	        text = "Text not found";
	      }
	}
	
	
	//event source listed in the source combo: the general entry, the world or a widget, with its handlers
	class ScriptSource{
		/**
		 * The object events come from: null for the General entry, the world, or a widget.
		 */
		Object target;
		String label;
		/**
		 * General starts empty and is replaced in setScript and refreshFunctions; the world source
		 * shares the defaultHandlers array.
		 */
		ScriptHandler[] handlers;	
		/**
		 * Chooses handlers by the target's kind. Plotters get the three plot scripts and timers
		 * get the tick handler. Other widgets get handlers by their Gui class: a textfield named
		 * tf gets tf_onChange and tf_onPerform, and an unmatched class falls back to the
		 * selection-index onChange. A bean whose component is a Canvas gets the four mouse, wheel,
		 * key and resize handlers.
		 */
		ScriptSource(Object target){
			if(target==null){
				label="(General)";
				handlers=new ScriptHandler[0];
			}
			else if(target==simulation.getWorld()){
				label="world";
				handlers=defaultHandlers;	
			}else{
				if(target instanceof Grapher){
					label=((Grapher)target).getName();
					handlers=new ScriptHandler[3];
					handlers[0]=handlerMap.get("Script1").withOwner(label);
					handlers[1]=handlerMap.get("Script2").withOwner(label);
					handlers[2]=handlerMap.get("Script3").withOwner(label);
				}else if(target instanceof org.dornenor.simphy.gui.Timer){
					label=((Timer)target).getName();
					handlers=new ScriptHandler[1];
					handlers[0]=handlerMap.get("onClick1").withOwner(label);
					handlers[0].bindWidget(target);
					}else{	
						label=gui.getString(target, "name");
						String cls=Gui.getClass(target);
						handlers=new ScriptHandler[1];
						if(cls.equals("button"))	
							handlers[0]=handlerMap.get("onClick2").withOwner(label);	
						else if(cls.equals("checkbox")||cls.equals("togglebutton"))
							handlers[0]=handlerMap.get("onChange1").withOwner(label);		
						else if(cls.equals("spinner")||cls.equals("slider"))
							handlers[0]=handlerMap.get("onChange2").withOwner(label);	
						else if(cls.equals("textarea"))
							handlers[0]=handlerMap.get("onChange3").withOwner(label);	
						else if(cls.equals("textfield")){
							handlers=new ScriptHandler[2];
							handlers[0]=handlerMap.get("onChange3").withOwner(label);
							handlers[1]=handlerMap.get("onPerform2").withOwner(label);					
						}else if(cls.equals("list")||cls.equals("table")||cls.equals("tree")){
							handlers=new ScriptHandler[2];
							handlers[0]=handlerMap.get("onChange4").withOwner(label);
							handlers[1]=handlerMap.get("onPerform1").withOwner(label);				
						}else if(cls =="bean"){
							if(gui.getComponent(target, "bean") instanceof Canvas){
								handlers=new ScriptHandler[4];
								handlers[0]=handlerMap.get("onMouseEvent").withOwner(label);
								handlers[1]=handlerMap.get("onMouseWheel").withOwner(label);
								handlers[2]=handlerMap.get("onKeyEvent").withOwner(label);
								handlers[3]=handlerMap.get("onResize").withOwner(label);
							}
						}
						else handlers[0]=handlerMap.get("onChange4").withOwner(label);	
					// A non-canvas bean leaves the first slot null, so that source ends up with no
					// handlers; otherwise only the first handler is bound to the widget.
					if(handlers[0]!=null)
						handlers[0].bindWidget(target);
					else handlers=new ScriptHandler[0];
				}
			}	
		}
		@Override 
		public String toString(){
			return label;
		}
	}
	//entity for storing the script handler functions, it is linked to ast nodes generated by parsing
	class ScriptHandler{
		/**
		 * Parameter names written into a generated stub, in order.
		 */
		String[] params;
		/**
		 * Offset and length come from the bound function; a positive length makes toString show
		 * the entry in bold, marking handlers whose function exists.
		 */
		int offset=0;
		int length=0;
		String name,owner,eventName,jsDoc;
		/**
		 * A document Position that follows inserts and removes, so selectHandler finds the
		 * function start after the text has shifted.
		 */
		Position position;
		FunctionNode node;	
		/**
		 * The name is owner_event; for example owner world with event onUpdate gives
		 * world_onUpdate, the function name the script must declare. A null owner is written as
		 * the text null.
		 */
		ScriptHandler(String owner, String eventName, String jsDoc,String[] params)
		{
			this.owner=owner;
			this.eventName=eventName;
			this.jsDoc=jsDoc;
			this.params=params;
			name=new StringBuilder(String.valueOf(owner)).append("_").append(eventName).toString();
		}
		/**
		 * Copies a template for a concrete owner; the copy shares the template's jsDoc and params
		 * array.
		 */
		ScriptHandler withOwner(String owner)
		{
			return new ScriptHandler(owner, eventName, jsDoc, params);
		}
		/**
		 * Wraps a parsed function that matches no source handler; owner and event stay null, so
		 * toString shows the function's own name.
		 */
		ScriptHandler(FunctionNode node)
		{
			bindNode(node);
		}
		/**
		 * A null node clears the binding. Otherwise the node's name, JsDoc and extent are copied,
		 * and a Position is created at its start.
		 */
		void bindNode(FunctionNode node)
		{
			this.node=node;
			if(node==null){
				length=0;
				offset=0;
				position=null;
				return;
			}
			name=node.getName();
			jsDoc=node.getJsDoc();
			offset=node.getAbsolutePosition();
			length=node.getLength();
			int abs=node.getAbsolutePosition();
			try {
				position=editor.getDocument().createPosition(abs);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}	
		}
		/**
		 * Re-derives owner and name from the widget's own name and zeroes the extent, so the entry
		 * shows unbolded until a function is bound; a null widget only clears the owner.
		 */
		void bindWidget(Object widget)
		{
			if(widget==null)owner=null;
			else{
				if(widget instanceof SimphyWidget)
				owner=((SimphyWidget)widget).getName();
				else 
				owner=gui.getString(widget, "name");
				this.length=0;
				offset=0;
				name=new StringBuilder(String.valueOf(owner)).append("_").append(eventName).toString();
			}
		}
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof ScriptHandler))return false;
			ScriptHandler other=(ScriptHandler)obj;
			return name.equals(other.name);
		}
		@Override
		public String toString() {
			if(this==globalEntry){
				if(sourceVisitor.sourceText.length()>0)
					return new StringBuilder("<html><b>")
						 .append(owner).append("</b></html>").toString();
				else 
					return owner;
			}
			String s=owner==null?name:eventName;
			if(length>0)	
			s=new StringBuilder("<html><b>").append(s).append("</b></html>").toString();	
			return s;
		}
		String paramList()
		{
			if(params==null||params.length==0) return "()";
			String list="(";
			for(String s:params)list+=s+",";
			list=list.substring(0,list.length()-1);
			list+=")";
			return list;
		}
		/**
		 * For world_onUpdate the stub is the JsDoc, a newline, then function
		 * world_onUpdate(time,dt){ followed by a blank line and a closing brace.
		 */
		String buildStub(){
			StringBuilder builder=new StringBuilder();
			builder.append(jsDoc==null?"":jsDoc+"\n");
			builder.append("function ").append(name)
				.append(paramList()).append("{").append("\n");
			builder.append("\n}");
			return builder.toString();
		}
	}
	//All traversed function nodes are stored in this visitor, the other top level statements are collected as text
	class ScriptVisitor implements NodeVisitor{
		/**
		 * Text of each top-level statement that is not a function, each followed by a newline;
		 * globalEntry.toString only checks whether it is empty.
		 */
		String sourceText="";
		/**
		 * Top-level functions in source order, used for all name matching; selectHandler also
		 * appends provisional nodes for stubs.
		 */
		List<FunctionNode> functions=new ArrayList<>();
		@Override
		public boolean visit(AstNode node) {
			if(node==null)return false;
					// A FUNCTION node is cast to FunctionNode and collected without visiting
					// its children, so functions nested inside it are never listed.
					switch (node.getType()) {
					case Token.FUNCTION:
						FunctionNode fn=(FunctionNode)node;
						functions.add(fn);
						return false;//we are mostly interested in function delcarations only
					// Only the SCRIPT node lets the walk descend into children; every other node is kept
					// as text and not entered.
					case Token.SCRIPT:
						return true;
					default:
						// The node's text is read from the editor by offset; a bad location is
						// printed only in debug mode and the node is skipped.
						int start=node.getAbsolutePosition();
						int length=node.getLength();
						 try {
							sourceText+=editor.getText(start, length)+"\n";
						} catch (BadLocationException e) {
							if(SimphyFrame.debugMode)
							System.out.println("Error in ScriptPanel.ScriptProcessor.Visit: "+e.getMessage());
						}
					} 
					return false;
		}
		/**
		 * Clears both collections; docParsed calls this before each walk.
		 */
		public void reset()
		{
			sourceText="";
			functions.clear();
		}
	}
	/**
	 * Prints the source of every node it visits and descends into all children.
	 */
	private static class SourcePrinter implements NodeVisitor{
		@Override
		public boolean visit(AstNode node) {
			System.out.println(node.toSource());
			return true;
		}
	}
}
