package org.dornenor.simphy.circuit;

import javax.swing.Action;

import org.dyn4j.geometry.Vector2;

/**
 * One editable parameter of a circuit element or a shape, as shown in a row of the property
 * table. A single instance is reused: each set(..) overwrites every field and picks the type from
 * the overload, and callers may change the type afterwards.
 */
public class EditInfo
{
    /** The kind of editor the property table uses for the value. */
    public enum TYPE
    {
        ACTION, INTEGER, DOUBLE, EXPRESSION, CHOICE, COLOR, STRING, BOOLEAN, VECTOR, MULTILINE_TEXT
    }

    public String name;
    public Object value;
    public double min;
    public double max;
    /** The options of a CHOICE, or the variable names of an EXPRESSION. */
    public String[] choices;
    public TYPE type;

    private EditInfo assign(String name, Object value, TYPE type)
    {
        this.name = name;
        this.value = value;
        this.type = type;
        this.min = -Double.MAX_VALUE;
        this.max = Double.MAX_VALUE;
        this.choices = null;
        return this;
    }

    /** A real number limited to [min, max]. */
    public EditInfo set(String name, double value, double min, double max)
    {
        assign(name, Double.valueOf(value), TYPE.DOUBLE);
        this.min = min;
        this.max = max;
        return this;
    }

    /** A whole number limited to [min, max]. */
    public EditInfo set(String name, int value, double min, double max)
    {
        assign(name, Integer.valueOf(value), TYPE.INTEGER);
        this.min = min;
        this.max = max;
        return this;
    }

    /** An expression in the given variables (null when it has none). */
    public EditInfo set(String name, String expression, String[] variables)
    {
        assign(name, expression, TYPE.EXPRESSION);
        this.choices = variables;
        return this;
    }

    /** One of the given options; the value is the option text at the index. */
    public EditInfo set(String name, int index, String[] options)
    {
        assign(name, options[index], TYPE.CHOICE);
        this.choices = options;
        return this;
    }

    public EditInfo set(String name, String text)
    {
        return assign(name, text, TYPE.STRING);
    }

    public EditInfo set(String name, boolean flag)
    {
        return assign(name, Boolean.valueOf(flag), TYPE.BOOLEAN);
    }

    public EditInfo set(String name, Vector2 vector)
    {
        return assign(name, vector, TYPE.VECTOR);
    }

    public EditInfo set(String name, java.awt.Color color)
    {
        return assign(name, color, TYPE.COLOR);
    }

    /** A button row; the value is the action the button runs. */
    public EditInfo set(String name, Action action)
    {
        return assign(name, action, TYPE.ACTION);
    }
}
