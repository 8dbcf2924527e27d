package org.dornenor.simphy;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.dornenor.simphy.dialogs.ConfigDialog;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.update.UpdateDialog;
import org.dornenor.simphy.utilities.FileUtilities;

/**
 * 
 * SplashWindow is the entry point of Simphy: it shows the splash screen and then creates an instance of SimphyFrame.
 * 
 */

public class SplashWindow {

    static SplashFrame splashFrame; // Splash Screen
    static boolean initialized = false;
    static String languageCode = "";

    /**
     * Starting point of Simphy, this function displays the splash screen and sets system properties
     */
    public static void main(String[] args) {
        if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0)
            try {
                System.setProperty("sun.java2d.d3d", "false");
                // Set the name of the application menu item
                System.setProperty("apple.awt.application.name", "SimPHY");
                System.setProperty("apple.awt.application.appearance", "system");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "SimPHY");
                System.setProperty("Xdock:name", "SimPHY");
                System.setProperty("com.apple.macos.useScreenMenuBar", "true");
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            } catch (SecurityException ex) {
            }
        System.setProperty("sun.awt.noerasebackground", "true");
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("rhino.opt.level", "9");
       
        // Splash screen image
        Image img = Toolkit.getDefaultToolkit().createImage(SplashWindow.class.getResource("/org/dornenor/simphy/resources/splash.png"));
        SplashFrame.show(img); // Show it
        
        try{
            // Exceptions are reported and startup carries on, but Errors end the process: exit
            // code 1 for native library failures, 2 for any other Error.
            initialize(args); // start up app
		}   catch(Exception ex) {
			ConfigDialog.showError(null, "Error ..", "SimPHY has encountered an error and may not work properly.",ex);
		}  catch(UnsatisfiedLinkError e) { // Catch problems with native library
			ConfigDialog.showError(null, "Fatal error","Error loading native library " , e);
			System.exit(1);
		} catch(Error ex) { // Catch other errors
			ConfigDialog.showError(null, "Fatal error", "Error initializing Simphy", ex);
			System.exit(2);
		} 
       
	}
    
    /**
     * Initializes the SimphyFrame once splash is displayed
     */
    public static final void initialize(String[] args) {
    	SplashFrame.drawSplashStatus("Initializing application", 0);
		Properties props = SimphyFrame.createDefaultProperties();
        
		// A missing or unreadable config.properties in the working directory is ignored, leaving
		// the defaults; keys it does contain override them.
		try
		{
            File propsFile = new File("config.properties");
            try (FileReader filereader = new FileReader(propsFile)) {
                props.load(filereader);
            }
        }
		catch(Exception e) {
        }
		
		// Set the current locale label
		AppSettings.language = props.getProperty("language","");
		
		// Must run before the Messages.lookup calls below, so status messages use the configured
		// language.
		Messages.setLanguage(AppSettings.language); // initialize localization
		
		System.getProperties().put("sun.java2d.noddraw", "true"); // Disable DirectDraw
		SplashFrame.drawSplashStatus("Loading application", 0);
		SplashFrame.tipText = pickTipOfDay();
		System.setProperty("sun.awt.noerasebackground", "true");
       
		// Set up before SimphyFrame is built so its Swing components take this look and feel; on
		// failure the default one stays.
		try
		{
			 
                        FlatDarkLaf.setup();
                        
		}
		catch (Exception ex)
		{
			System.err.println("Failed to initialize LaF");
		}
        
		SimphyFrame frame = new SimphyFrame(props);
        // Only the first argument is used, as a file to open at startup.
        if (args.length > 0) {
            File f = new File(args[0]);
            if (f.exists()) {
                try {
                    frame.openSimulationFile(f,false);
                }
                catch (Exception ex) {
                    frame.statusBar.showMessage(Messages.lookup("dialog.open.error.title"), true, false);
                }
            }
            else {
                frame.statusBar.showMessage(Messages.lookup("dialog.open.error.title"), true, true);
            }
        }
		SplashFrame.disposeSplash();
		UpdateDialog.checkForUpdates(false);
		frame.requestPause(true);
	}
    
    /**
     * Picks Tip of the day text from a resource file tipofday.txt
     */
    private static String pickTipOfDay() { 
        final String[] tips = FileUtilities.readFileFromResource("/org/dornenor/simphy/resources/tipofday.txt").split("\n");
        // Index ranges from 0 to tips.length - 3, so the last two lines of the file are never
        // picked; with 10 lines, idx is 0 to 7.
        final int idx = (int)(Math.random() * (tips.length - 2));
        if (SimphyFrame.debugMode) System.out.println("tip of day is: " + tips[idx]);
        return tips[idx];
    }
}
