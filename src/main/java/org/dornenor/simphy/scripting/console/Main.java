/*
 * Opens a demo console window, connects its command processor and fills it with sample error,
 * system and plain text before showing it.
 */
package org.dornenor.simphy.scripting.console;

import javax.swing.SwingUtilities;

public class Main {

    public static void main(String[] parameters) {
        // Swing components must be built and used on the event dispatch thread, so all setup is
        // queued there.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                DragonConsoleFrame frame = new DragonConsoleFrame();
                frame.getConsole().setCommandProcessor(SimphyConsole.getInstance());
                frame.getConsole().appendErrorMessage("Error Message \n");
                frame.getConsole().appendErrorMessage("Error Message \n");
                // Matching texts go through appendWithoutProcessing and append, so both output
                // paths show side by side.
                frame.getConsole().appendWithoutProcessing("Append &cb without &br  processing");
                frame.getConsole().append("&br  Append without processing2\n");
                frame.getConsole().append("Append &cb without &br  processing");
                frame.getConsole().appendWithoutProcessing("&br  Append without processing2 Append without processing2 Append without processing2 Append without processing2 Append without processing2\n");
                frame.getConsole().appendSystemMessage("System Message ");
                frame.getConsole().append("\n&ob>>&00 ");
                // The frame is shown last, so it appears with all sample text already in place.
                frame.setVisible(true);
            }
        });
    }
}
