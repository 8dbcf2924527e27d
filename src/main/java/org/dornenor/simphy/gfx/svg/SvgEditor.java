/*
 * Modal dialog for editing the SVG text, name and animation flag of an SvgPoint2D, with a rendered
 * preview. edit() builds the dialog from the shape. The constructor lays out the widgets and
 * renders the text once, and returning to the Preview tab renders it again. While the preview
 * animates, PlayerThread calls back on its own thread, and the three-argument updateTime hands
 * each tick to the event thread, which advances the shared SVGUniverse and repaints. Apply and
 * Cancel only record the choice and hide the dialog; edit() then writes the values back, stops the
 * thread and disposes the dialog.
 */
package org.dornenor.simphy.gfx.svg;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGDisplayPanel;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.app.PlayerThread;
import com.kitfox.svg.app.PlayerThreadListener;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.geom.SvgPoint2D;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptsPanel;

public class SvgEditor extends JDialog implements PlayerThreadListener,
		ActionListener, ChangeListener, DocumentListener {

	private JButton applyButton;
	private JButton cancelButton;
	private JCheckBox animatableBox;
	private JPanel settingsPanel;
	private JLabel heightLabel;
	private JLabel nameLabel;
	private JLabel widthLabel;
	private SVGDisplayPanel svgPanel;
	private JSpinner heightSpinner;
	private JSpinner widthSpinner;
	private JTabbedPane tabs;
	private JTextField nameField;
	RSyntaxTextArea svgText;
	
	/**
	 * Starts true, so closing the dialog any way other than Apply leaves the shape untouched in
	 * edit().
	 */
	private boolean cancelled=true;

	/**
	 * Created on the first successful reloadPreview and reused after that; until then updateTime
	 * skips its work.
	 */
	SVGUniverse universe;
	PlayerThread playerThread;
	URI diagramUri;


	/**
	 * buildUi must run before reloadPreview, which reads svgText and svgPanel. playerThread must
	 * exist first too, because reloadPreview may start it.
	 */
	public SvgEditor(Window parent, String svgText, String name) {
		super(parent, "", Dialog.ModalityType.APPLICATION_MODAL);
		buildUi(svgText, name);

		playerThread = new PlayerThread();
		playerThread.addListener(this);
		// Ticks are 0.02 seconds apart, so the preview updates about 50 times a second while
		// playing.
		playerThread.setTimeStep(0.02);

		
		// The box is checked by default, so playback starts here unless edit() stops it
		// afterwards.
		reloadPreview();
	}

	private void buildUi(String svg, String name) {
		
		settingsPanel = new JPanel();
		nameLabel = new JLabel();
		nameField = new JTextField();
		widthLabel = new JLabel();
		widthSpinner = new JSpinner();
		heightLabel = new JLabel();
		heightSpinner = new JSpinner();
		animatableBox = new JCheckBox();
		animatableBox.setSelected(true);
		tabs = new JTabbedPane();
		svgPanel = new SVGDisplayPanel();
		// 6 rows by 50 columns sets the preferred size that pack() uses for the editor tab.
		svgText=new RSyntaxTextArea(6,50);
		svgText.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
		svgText.setCodeFoldingEnabled(false);
		svgText.setMarginLineEnabled(false);
		svgText.setBorder(null);
		svgText.setText(svg);
		
		// Any exception while loading or applying the theme is ignored, and the editor keeps its
		// default colours.
		if(AppSettings.darkTheme){
			try(InputStream in = ScriptsPanel.class.getResourceAsStream("dark.xml")){
				Theme theme=Theme.load(in);
				theme.apply(svgText);
			}catch (Exception e) {
			}
	
		}		
		
		
		RTextScrollPane scrollPane=new RTextScrollPane(svgText);
		scrollPane.setLineNumbersEnabled(false);

		nameLabel.setText("Name:");
		
		nameField.setText(name);
		
		widthLabel.setText("Width:");
		// Both spinners start at 256 and accept whole values from 16 to 2048.
		widthSpinner.setModel(new SpinnerNumberModel(256, 16, 2048, 1));

		heightLabel.setText("Height:");
		heightSpinner.setModel(new SpinnerNumberModel(256, 16, 2048, 1));

		animatableBox.setText("Animatible");
		animatableBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				onAnimatableToggled(e);
			}

		});

		GroupLayout settingsPanelLayout = new GroupLayout(settingsPanel);
		settingsPanel.setLayout(settingsPanelLayout);
		settingsPanelLayout.setHorizontalGroup(settingsPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						settingsPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										settingsPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING)
												.addGroup(
														settingsPanelLayout
																.createSequentialGroup()
																.addComponent(
																		nameLabel)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		nameField))
												.addGroup(
														settingsPanelLayout
																.createSequentialGroup()
																.addComponent(
																		widthLabel)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		widthSpinner,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		heightLabel)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		heightSpinner,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		animatableBox)
																.addGap(0,
																		0,
																		Short.MAX_VALUE)))
								.addContainerGap()));
		settingsPanelLayout.setVerticalGroup(settingsPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						settingsPanelLayout
								.createSequentialGroup()
								.addGroup(
										settingsPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(nameLabel)
												.addComponent(nameField,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										settingsPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(widthLabel)
												.addComponent(widthSpinner,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(heightLabel)
												.addComponent(heightSpinner,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(animatableBox))));

		// Preview must stay the first tab, because stateChanged treats index 0 as the preview.
		JScrollPane previewScroller = new JScrollPane(svgPanel);
		tabs.addTab("Preview ", previewScroller);
		tabs.addTab("Edit Svg", scrollPane);
		// The listener is added after both tabs, so adding them does not trigger a reload before
		// the constructor's own call.
		tabs.addChangeListener(this);

		cancelButton = new JButton(Messages.lookup("button.cancel"));
		// These commands are what actionPerformed compares against to tell Apply from Cancel.
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		applyButton = new JButton(Messages.lookup("button.apply"));
		applyButton.setActionCommand("apply");
		applyButton.addActionListener(this);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addComponent(settingsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(tabs)
				.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(cancelButton)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(applyButton)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(settingsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(tabs)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(applyButton).addComponent(cancelButton))
						.addContainerGap()));

		// This second listener on the box is the one that starts or stops the player, in
		// actionPerformed.
		animatableBox.addActionListener(this);
		
		this.pack();
		// A null argument centres the dialog on the screen rather than over the parent.
		setLocationRelativeTo(null); 
	}
	
	
	/**
	 * Runs on the event thread, posted by the three-argument overload. Exceptions are logged so
	 * that one bad frame does not propagate out of the event-queue task.
	 */
	public void updateTime(double seconds) {
		try{ 
			if(universe!=null){
				universe.setCurTime(seconds); 
				universe.updateTime(); 
				svgPanel.repaint();		
			}
		} catch(Exception ex)
		{ 
			Logger.getLogger("svgSalamandeLogger").log(Level.WARNING,null,ex);
		}
	}

	private void onAnimatableToggled(ActionEvent e) {
	}

	/**
	 * Standalone launch with no parent, text or name. The text area then stays empty, so
	 * reloadPreview returns before creating a universe.
	 */
	public static void main(String[] args) {

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new SvgEditor(null, null, null).setVisible(true);
			}
		});
	}
	
	/**
	 * Renders the current text from time 0 and starts playback if the box is checked. It never
	 * stops playback, so an unchecked box leaves the player as it was.
	 */
	private void reloadPreview(){
		String text=svgText.getText();
		if(text.isEmpty()) return;

		if(universe==null){
			universe=new SVGUniverse();
		}
		universe.setVerbose(true);
		// Drops previously loaded diagrams so the universe holds only the current text under the
		// fixed name.
		universe.clear();
		
		try {
			// The final true forces a fresh parse even though the name "mySVG" repeats on every
			// reload.
			diagramUri = universe.loadSVG(new StringReader(text), "mySVG", true);
			
			SVGDiagram diagram = universe.getDiagram(diagramUri);
			
			// A parse error is only logged by the universe, which then holds no diagram.
			if(diagram==null){
				JOptionPane.showMessageDialog(this, "The SVG text could not be read.");
				return;
			}
			
			svgPanel.setDiagram(diagram);
			// Resetting to time 0 before repainting makes the first frame show the start of any
			// animation.
			universe.setCurTime(0);
			universe.updateTime();
			svgPanel.repaint();
			
			if(animatableBox.isSelected()){
				playerThread.setPlayState(1); //play forward
			}
			
		} catch (Exception e1) {
			Logger.getLogger("svgSalamandeLogger").log(Level.WARNING,null,e1);
			// String.valueOf turns a null exception message into the text "null" for the dialog.
			JOptionPane.showMessageDialog(this, String.valueOf(e1.getMessage()));
		}
	}

	/**
	 * Called when tab selection changes, if <b>Preview</b> tab was selected
	 * then preview is created
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		JTabbedPane pane=(JTabbedPane) e.getSource();
		// Switching to the Edit Svg tab does nothing, so text edits reach the preview only when
		// the user returns to Preview.
		if(pane.getSelectedIndex()==0){ //Preview is selected;
			reloadPreview();
		}
	}

	/**
	 * Called when state of checkbox or button changes
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the checkbox is matched by source; the buttons are told apart by action command.
		if(e.getSource()==animatableBox){
			if(animatableBox.isSelected()){
				playerThread.setPlayState(1); //play forward
			}else{
				playerThread.setPlayState(0); //stop
			}
		}else{
			String cmd=e.getActionCommand();
			if("cancel".equals(cmd)){
				cancelled=true;
				// Hiding the dialog ends the modal setVisible(true) call in edit(), which then
				// reads cancelled.
				setVisible(false);
			}else if("apply".equals(cmd)){
				cancelled=false;
				setVisible(false);
			}
		}
	}
	

	/**
	 * Blocks until the dialog closes, then applies the edits to the shape only if Apply was
	 * pressed. It requires getParams() to have at least five entries.
	 */
	public static void edit(Window window, SvgPoint2D shape) {
		// fetch svg text and name from point
		String svgText=shape.getExtraShapeData();
		// A missing SVG body is replaced with an empty svg element so the preview has something to
		// parse.
		if(svgText==null) svgText="<svg> </svg>";
		SvgEditor editor = new SvgEditor(window,svgText, shape.getName());
		// The box starts with the point's stored flag; unchecked, the preview started above is
		// stopped.
		if(!Boolean.parseBoolean(shape.getParams()[4])){
			editor.animatableBox.setSelected(false);
			editor.playerThread.setPlayState(0); //stop
		}
		// APPLICATION_MODAL makes this call block until Apply, Cancel or closing the window hides
		// the dialog.
		editor.setVisible(true);
		if(!editor.cancelled){
			//save svg text and name into the point 
			String name=editor.nameField.getText();
			// An emptied name field keeps the shape's existing name.
			if(name.isEmpty()){
				name=shape.getName();
			}
			shape.setName(name);
			// Stored as "true" or "false", the form that parseBoolean reads back on the next edit.
			shape.setParam(4, editor.animatableBox.isSelected()+"");
			shape.setExtraShapeData(editor.svgText.getText());
		}
		// Runs whether the dialog was applied or cancelled, so the player thread ends with the
		// dialog.
		editor.playerThread.exit();
		editor.dispose();
	}

	/**
	 * Updates the time of the universe when {@link PlayerThread} changes it
	 */
	@Override
	public void updateTime(double seconds, double dt, int iteration) {
		if(iteration==0) return; //0 means the player is stopped
		final double time=seconds;
		// The callback arrives on the player's thread, so universe and Swing work is posted to the
		// event thread with the time captured in a final copy.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				updateTime(time);
			}
		});
	}

	@Override
	public void insertUpdate(DocumentEvent e) {}
	@Override
	public void removeUpdate(DocumentEvent e) {}
	@Override
	public void changedUpdate(DocumentEvent e) {}
}
