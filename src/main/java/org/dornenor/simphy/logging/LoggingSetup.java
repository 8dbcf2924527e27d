package org.dornenor.simphy.logging;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Manage the Logging system.
 */
public class LoggingSetup {

	// This is a filesystem file handler
	private static FileHandler fileHandler;

	// A formatter that creates simple readable log messages
	private static SimpleFormatter simpleFormatter;

	// This is a file handler for the log
	private static FileHandler logFileHandler;

	// Format of log messages
	private static Formatter logFormatter;

	// This is a global logger used for all users of this class
	public static final Logger globalLogger = Logger.getLogger("global");
	
	/**
	 * Configure the logging mechanism.
	 * @throws IOException
	 */
	public static void configureFileLogging() throws IOException {

		// A non-null logFileHandler marks setup as done, so repeat calls add no second file
		// handler.
		if (logFileHandler != null) {
			// Already configured
			return;
		}

		Logger logger = globalLogger;

		/* At startup time Java includes a handler on the root Logger that
		 * reports log messages to the system console.
		 * 
		 * Duplicate messages can be confusing, so if the first handler of
		 * the root Logger is a console handler it is removed.
		 */
		Logger rootLogger = Logger.getLogger("");
		Handler[] handlers = rootLogger.getHandlers();
		// Only the first root handler is checked; any later console handler still prints.
		if (handlers[0] instanceof ConsoleHandler) {
			rootLogger.removeHandler(handlers[0]);
		}

		// Log messages of level INFO and above
		logger.setLevel(Level.INFO);

		// Create the file handler (this is the log file)
		logFileHandler = new FileHandler
		("Logging.html", 0, 1, false);

		// Instantiate the format of log file messages
		logFormatter = new HtmlFormatter();

		// Set the log format
		logFileHandler.setFormatter(logFormatter);

		// The handler above has no size limit (0), a single file (1) and no appending, so each
		// configured run overwrites Logging.html. Only records sent to "global" reach it.
		logger.addHandler(logFileHandler);
	    
	}
	
	/**
	 * Logs at SEVERE with the exception attached, so its stack trace is kept; the message text may
	 * be null.
	 */
	public static void logException( Exception ex ) {
	    
		globalLogger.log( Level.SEVERE, ex.getMessage(), ex );
	    
	}
	
	/**
	 * Same as logException: SEVERE, with the exception attached.
	 */
	public static void logError( Exception ex ) {
	    
	    globalLogger.log( Level.SEVERE, ex.getMessage(), ex );
	    
	}
	
	/**
	 * Plain messages also go out at SEVERE, so they pass even when the level is SEVERE.
	 */
	public static void logMessage(String message) {
	    
	    globalLogger.log( Level.SEVERE, message );
	    
	}
}
