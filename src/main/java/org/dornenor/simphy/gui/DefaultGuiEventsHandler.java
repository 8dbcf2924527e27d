package org.dornenor.simphy.gui;

/**
 * this interface should define all the methods used in the GUI. These methods
 * are called during GUI events such as a button click.
 * 
 */
public interface DefaultGuiEventsHandler {

    /**
     * listens to all actions performed by the user on global GUI components
     * 
     * @param widget
     * @param action
     */
    public void onAction(Object widget, String action);

    /**
     * listens to all actions performed by the user on world simulation
     * components
     * 
     * @param widget
     * @param action
     * @param value
     */
    public void onPerform(Object widget, String action, Object value);

    /**
     * Called when a dialog closes, with that dialog as the argument.
     */
    public void onDialogClose(Object dialog);

}
