package org.dornenor.simphy.logging;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In those applications where you just want to use one Logger rather than one
 * Logger for each class, you can use the global Logger object.  In these cases
 * you don't have to create a Logger object, just access the global Logger
 * object by adding the following line to your class:
 * private static final Logger logger = Logger.getLogger("global");
 */
public class UseLogger {
	
	// Set up a Logger object that applications can use
	private static final Logger logger = Logger.getLogger("global");


	 /**
	  * Sets the Logger level first to SEVERE and then to INFO, and at each
	  * level sends the same four log messages with different levels of
	  * importance, to show which ones are reported in the log file.
	  */
	public void logMessages() {

		// Set the logging level to SEVERE
	    logger.setLevel(Level.SEVERE);

		  // Log messages at different logging levels
	    logger.severe("Info Log");
	    // With the level at SEVERE only the severe message passes; the warning, info and finest
	    // calls are dropped.
	    logger.warning("Info Log");
	    logger.info("Info Log");
	    logger.finest("Really not important");

		// Set the logging level to INFO
	    logger.setLevel(Level.INFO);

		  // Re-log the messages at different logging levels
	    logger.severe("Info Log");
	    // At INFO the severe, warning and info messages pass, and finest is still dropped.
	    logger.warning("Info Log");
	    logger.info("Info Log");
	    logger.finest("Really not important");

	}
	
	/**
	 * Here is a test of the logger.
	 * @param args
	 */
	public static void main(String[] args) {

		UseLogger lc = new UseLogger();

		try {
			// This must run before logMessages so the messages also reach the HTML log file.
			LoggingSetup.configureFileLogging();
		} catch (IOException e) {
			e.printStackTrace();
			// If the log file cannot be opened the program stops here and logs nothing.
			throw new RuntimeException("Problems with creating the log files");
		}

		lc.logMessages();

	}

}
