/*
 * Demo that opens a frame holding one button drawn by `ModifButtonUI` and framed by a rounded
 * border. The border changes with the button model's state: red while the pointer is over the
 * button, blue otherwise, and black while the button is pressed. `main` builds the frame on the
 * event thread.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TextAreaInButton {


	private JFrame frame = new JFrame("sssssssss");
	private JButton button = new JButton(" test button ");
    
	public TextAreaInButton()
	{
		final Border lineBorder = BorderFactory.createLineBorder(Color.black); 
		final Border raisedBorder = BorderFactory.createRaisedBevelBorder(); 
		final Border loweredBorder = BorderFactory.createLoweredBevelBorder(); 
		final Border titledBorder = BorderFactory.createTitledBorder("");
		final Border emptyBorder = BorderFactory.createEmptyBorder(1,1,1,1);
		 
		// Each border puts a one-pixel empty margin outside a `RoundedBorder` of the given colour.
		final CompoundBorder roundRecBlueBorder = 
        BorderFactory.createCompoundBorder(emptyBorder,
                    new RoundedBorder(Color.blue)); 
		final CompoundBorder roundRecRedBorder = 
        BorderFactory.createCompoundBorder(emptyBorder,
                    new RoundedBorder(Color.red)); 
		final CompoundBorder roundRecBlackBorder = 
        BorderFactory.createCompoundBorder(emptyBorder,
                    new RoundedBorder(Color.black)); 

		
		
	button.setFont(new Font("Serif",Font.BOLD,14));
	button.setForeground(Color.darkGray);
	button.setPreferredSize(new Dimension(50,30));
	button.addActionListener(new ActionListener()
	{
	 	
		 public void actionPerformed(ActionEvent e) 
		 { 
	     }
	 });
	button.setBorderPainted(true);
	button.setFocusPainted(false);
	button.setBorder(roundRecBlueBorder);
	// Centres the text horizontally and places it at the bottom relative to any icon.
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.setVerticalTextPosition(SwingConstants.BOTTOM);
	// Installed after `setBorder`; Swing's defaults replace only null or UIResource borders, fonts
	// and colours, so the custom ones stay.
	button.setUI(new ModifButtonUI());
	 
	
	// Runs on every model change, such as rollover, armed and pressed, and picks the border afresh
	// each time.
	button.getModel().addChangeListener(new ChangeListener(){
		
		@Override
		public void stateChanged(ChangeEvent e) {
		      ButtonModel model = (ButtonModel) e.getSource();
		      if (model.isRollover()) {
		        button.setBorder(roundRecRedBorder);
		      } else {
		    	 button.setBorder(roundRecBlueBorder);
		      }
		      // Checked after rollover, so a pressed button shows black even while the pointer is
		      // over it.
		      if (model.isPressed()) {
		        button.setBorder(roundRecBlackBorder);
		      }
			}
		});
		    
	 
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	frame.add(button,BorderLayout.CENTER);
	frame.setLocation(150,150);
	// `pack` uses this preferred size, giving a 310 by 75 frame.
	frame.setPreferredSize(new Dimension(310,75));
	frame.setLocationRelativeTo(null);   
	frame.pack();
	frame.setVisible(true);
	}

	public static void main(String[] args)
	{
		
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				// The constructor builds and shows the frame itself, so the instance is not used
				// afterwards.
				TextAreaInButton ex = new TextAreaInButton();
				
			}
		});
	
	}
}
