package org.dornenor.simphy.scripting.console;

/**
 * Receives each command entered in a DragonConsole.
 */
public interface CommandProcessor {

	void processCommand(String command);
}
