/*
 * Builds a resizable dialog with a read-only output area and a row holding a script field and run
 * and clear buttons, and routes their events back into this object. Text typed in the field is
 * first evaluated as a mathematical expression and, if that throws, as a script through
 * ScriptManager. The result, or the script error, is then written to the output area. appendText
 * trims the oldest lines to stay near maxLines before each append and can colour only the appended
 * span. Closing the dialog clears the shared Console instance.
 */
package org.dornenor.simphy.gui;

import javax.script.ScriptException;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.scripting.Console;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.scripting.SimphyScriptException;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * This dialog displays the output of the console and evaluates expressions or
 * scripts typed in its input field.
 * 
 */
public class ConsoleWidow extends SimphyWidget {

    private Object           dialog;
    private Object           textarea;
    private Object           textscript;
    private Object           clearbutton;
    private Object           runbutton;
    /**
     * Upper bound on the lines kept in the output area; appendText trims existing text to it
     * before appending, and setMaxLines rejects zero or negative values.
     */
    private int              maxLines = 256;

    public ConsoleWidow(Gui gui) {
        super(gui);
        name = "Comsole Window";
        initComponents();
    }

    private void initComponents() {
        dialog = Gui.create("dialog");

        gui.setInteger(dialog, "top", 0);
        gui.setInteger(dialog, "gap", 1);
        gui.setInteger(dialog, "columns", 1);
        gui.setBoolean(dialog, "iconifiable", true);
        gui.setBoolean(dialog, "closable", true);

        gui.setBoolean(dialog, "scrollable", true);
        gui.setBoolean(dialog, "resizable", true);

        gui.setString(dialog, "text", "Console Window");
        // Wires the dialog's close event to closeDialogCallBack on this object.
        gui.setMethod(dialog, "close", "closeDialogCallBack(this)", dialog, this);

        textarea = Gui.create("textarea");
        gui.setString(textarea, "name", "console-output");
        gui.setInteger(textarea, "columns", 30);
        gui.setInteger(textarea, "colspan", 1);
        gui.setInteger(textarea, "weightx", 1);
        gui.setInteger(textarea, "weighty", 1);
        gui.setBoolean(textarea, "editable", false);
        gui.setBoolean(textarea, "wrap", false);
        gui.setFont(textarea, "default-small");
        gui.setBoolean(textarea, "border", false);
        // The output uses the gui's disabled colour by default, so only spans that appendText
        // colours explicitly stand out.
        gui.setColor(textarea, "foreground", gui.getDefaultDisabledColor());

        // row holding the input field and the buttons
        Object panel = Gui.create("panel");
        gui.setInteger(panel, "columns", 3);
        gui.setInteger(panel, "gap", 0);
        gui.setInteger(panel, "left", 0);
        gui.setInteger(panel, "right", 0);
        gui.setInteger(panel, "top", 1);
        gui.setInteger(panel, "bottom", 1);

        clearbutton = Gui.create("button");
        gui.setString(clearbutton, "name", "clear");
        gui.setString(clearbutton, "text", "clear");
        gui.setMethod(clearbutton, "action", "buttonClicked(this)", dialog, this);
        gui.setString(clearbutton, "tooltip", "Clear console output");

        runbutton = Gui.create("button");
        gui.setString(runbutton, "name", "run");
        gui.setString(runbutton, "text", "run");
        gui.setMethod(runbutton, "action", "buttonClicked(this)", dialog, this);
        gui.setString(runbutton, "tooltip", "Evaluate expression");

        textscript = Gui.create("textfield");
        gui.setString(textscript, "name", "script-input");
        gui.setInteger(textscript, "columns", 10);
        gui.setInteger(textscript, "weightx", 1);
        gui.setString(textscript, "tooltip", "Enter script or mathematical expression and click run to evaluate");
        // The field's perform event shares the run button's handler, so both evaluate the field's
        // current text.
        gui.setMethod(textscript, "perform", "buttonClicked(this)", dialog, this);

        gui.setString(dialog, "name", "console-window");
        gui.putProperty(dialog, "skip_traversing", "true");

        // The field goes first and has weightx 1, so it takes the stretching column of the
        // three-column panel and the run and clear buttons sit to its right.
        gui.add(panel, textscript);
        gui.add(panel, runbutton);
        gui.add(panel, clearbutton);

        // Adding the panel before the text area puts the input row above the output in the
        // one-column dialog; the last add places the dialog itself in the gui.
        gui.add(dialog, panel);
        gui.add(dialog, textarea);
        gui.add(dialog);

        gui.setFocus(textscript);

    }

    /**
     * Set the number of lines that will display in the console
     * 
     * @param maxLines
     */
    public void setMaxLines(int maxLines) throws SimphyScriptException {
        if (!Double.isFinite(maxLines) || maxLines <= 0)
            throw new SimphyScriptException("Number of Lines in console can't be <=0");
        this.maxLines = maxLines;
    }

    public void getMaximumLines() {

    }

    /**
     * clears the whole text in the console output.
     */
    public void clear() {
        // appendText treats a null text as empty, so after clearing, the next message also drops
        // its leading newline.
        gui.setString(textarea, "text", null);
    }

    /**
     * print expression without newline
     * 
     * @param text
     *            the string to print in console without a newline char
     */
    public void appendText(String text) {
        appendText(text, null, null);
    }

    /**
     * prints text in the console output.
     * 
     * @param text
     */
    public void appendText(String text, org.dornenor.simphy.gfx.Color fg, org.dornenor.simphy.gfx.Color bg) {

        // Null or empty text changes nothing and applies no style.
        if (text == null || text.isEmpty())
            return;

        String current = gui.getString(textarea, "text");
        if (current == null) {
            current = "";
            // A leading newline is dropped only when the area is empty, so the first message, such
            // as a script error prefixed with a newline, does not start with a blank line.
            if (text.startsWith("\n"))
                text = text.substring(1);
        }

        String lineSeparator = "\n";
        // split drops trailing empty strings, so text that ends in separators is counted only up
        // to its last non-empty line.
        String[] allLines = current.split(lineSeparator);

        // Example: with maxLines 2 and current text "a\nbb\nc" there are 3 lines, so 1 is removed,
        // charsRemoved is 1 + 1 = 2, and "bb\nc" remains.
        if (allLines.length > maxLines) {// display only fixed number of lines
            int linesRemoved = allLines.length - maxLines;
            int charsRemoved = 0;
            for (int i = 0; i < linesRemoved; i++) {
                charsRemoved += allLines[i].length();
            }
            // each removed line is followed by a separator
            charsRemoved += linesRemoved * lineSeparator.length();
            // Only existing text is trimmed, so after the append the area can hold maxLines plus
            // the lines in the new text.
            current = current.substring(charsRemoved);
        }

        gui.setString(textarea, "text", current + text);
        if (bg != null || fg != null) {
            // The style range starts at the length of the already trimmed text, so it covers
            // exactly the characters just appended.
            gui.updateDrawStyle(textarea, fg, bg, 's', current.length(), current.length() + text.length());
        }

    }

    @Override
    public Object getGuiWidget() {
        return dialog;
    }

    @Override
    public void update(double realTime, boolean reset) {
    }

    @Override
    public void setAttributes(double[] attributes) {
    }

    @Override
    public double[] getAttributes() {
        return null;
    }

    public void buttonClicked(Object button) {
        // Both the run button and the input field's perform event arrive here; an empty or null
        // field does nothing.
        if (button == runbutton || button == textscript) {
            String expression = gui.getString(textscript, "text");
            if (expression != null && !expression.isEmpty()) {

                String output = ">>";
                try {
                    // Any exception from the evaluator, not only a parse failure, sends the input
                    // on to the script engine.
                    double value = MathUtils.evaluateExpression(expression, null, null);
                    output += value;
                } catch (Exception e) {
                    // not a mathematical expression, evaluate it as a script
                    try {
                        // The script bindings are refreshed before every script evaluation.
                        ScriptManager.updateBindingVariables(true);
                        Object result = ScriptManager.eval(expression);
                        output += result;
                    } catch (ScriptException e2) {
                        // A script error is printed in red and the method returns, so no ">>" line
                        // is written for this input.
                        appendText("\n" + e2.getMessage(), Color.RED, null);
                        return;
                    }
                }
                // The result is joined with a newline unless the area is empty; for example,
                // entering 2+3 into an empty console gives ">>5.0".
                String current = gui.getString(textarea, "text");
                if (current == null)
                    current = output;
                else
                    current = current + "\n" + output;
                gui.setString(textarea, "text", current);

            }
        } else if (button == clearbutton)
            clear();
    }

    public void closeDialogCallBack(Object button) {
        // clears the console when the window is closed
        Console.getInstance().clearAll();
    }

    public void bringToFront() {
        // Removing and re-adding the dialog makes it the most recently added top-level component
        // of the gui.
        gui.remove(dialog);
        gui.add(dialog);
    }

    @Override
    public Gui.Widget getBeanWidget() {
        return null;
    }

}
