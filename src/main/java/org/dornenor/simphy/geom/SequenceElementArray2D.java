/*
 * Builds a fixed number of child shapes of one kind, with coordinates taken from up to four
 * expressions in the index variable i. The constructor creates the children with this shape as
 * their only parent, parses the expressions and calls update. update loads the global variables
 * into the expressions and evaluates them once per child index. params keeps the element type,
 * count and four expression texts in positions 0 to 5. The edit methods and setParam keep params
 * and the parsed expressions in step.
 */
package org.dornenor.simphy.geom;

import java.util.ArrayList;

import net.objecthunter.exp4j.Expression;

import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.MathUtils;

public class SequenceElementArray2D extends ParentShapeArray2D {

    /**
     * Rebuilds the shape from a saved params array in the same 0 to 5 layout; the parents argument
     * is not read, since the children always get this shape as their parent.
     */
    public SequenceElementArray2D(Shape2D[] parents, String[] params) {
        this(Integer.parseInt(params[0]), Integer.parseInt(params[1]),
                params[2], params[3], params[4], params[5]);
    }

    public SequenceElementArray2D(int elementType, int count, String... exprs) {
        // The number of children is fixed here by count; later edits change only the expressions,
        // never how many children there are.
        children = new Shape2D[count];
        Shape2D[] myParents = {this};
        for (int i = 0; i < count; i++) {
            Shape2D child = null;
            // elementType follows the dialog's combo order: 0 point, 1 circle, 2 line, 3 segment,
            // 4 vector.
            switch (elementType) {
                case 0:
                    child = new Point2D();
                    break;
                case 1:
                    child = new Circle2D();
                    break;
                case 2:
                    child = new Line2D();
                    break;
                case 3:
                    child = new Segment2D();
                    break;
                case 4:
                    child = new Vector2D();
                    break;
            }
            child.parents = myParents;
            // Each child stores its own index as its only param; for example, the third child gets
            // "2".
            child.params = new String[]{i + ""};
            child.showEqn = false;
            child.showName = false;
            children[i] = child;
        }
        // Reads exprs[0] through exprs[3], so at least four entries must be passed even when some
        // of them are empty.
        params = new String[]{elementType + "", count + "", exprs[0],
            exprs[1], exprs[2], exprs[3]};
        expressions = new ArrayList<>();
        // Parsing stops at the first null, empty or unparsable entry. update() reads 2 expressions for a
        // point, 3 for a circle or line and 4 for a segment or vector.
        for (int i = 0; i < exprs.length; i++) {
            try {
                if (exprs[i] == null || exprs[i].isEmpty()) {
                    break;
                }
                Expression expr = MathUtils.createParser(exprs[i], true, "i");
                expressions.add(expr);
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }

        }
        update();
    }
    ArrayList<Expression> expressions;
    Shape2D[] children;

    @Override
    public int getChildrenCount() {
        return children.length;
    }

    @Override
    public Shape2D getChild(int index) {
        if (index >= 0 && index < children.length) {
            return children[index];
        }
        return null;
    }

    @Override
    public EditInfo getEditInfo(int n) {
        // Offers x1 and y1 for every type, then a third field for every type except a point,
        // labelled radius for a circle and x2 otherwise. y2 is offered only for a segment or
        // vector, and any other n returns null.
        int elemType = Integer.parseInt(params[0]);
        if (n == 0) {
            return editInfo.set("x1", params[2], null); //$NON-NLS-1$
        }
        if (n == 1) {
            return editInfo.set("y1", params[3], null); //$NON-NLS-1$
        }
        if (elemType > 0 && n == 2) {
            String prompt = elemType == 1 ? "radius" : "x2";
            return editInfo.set(prompt, params[4], null); //$NON-NLS-1$
        }
        if (elemType > 2 && n == 3) {
            return editInfo.set("y2", params[5], null); //$NON-NLS-1$
        }

        return null;
    }

    @Override
    public void setEditValue(int n, Object val) {
        // n indexes expressions directly and params with an offset of two, so n = 2 edits
        // params[4]; the text is parsed before either of them is changed.
        String sval = val + "";
        if (n < 4) {
            try {
                Expression expr = MathUtils.createParser(sval, true, "i");
                params[n + 2] = sval;
                expressions.set(n, expr);
            } catch (Exception ex) {
                // an invalid expression leaves the previous value in place
            }
            // Recomputes the children even when parsing failed, in which case the unchanged
            // expressions are used.
            update();
        }
    }

    @Override
    public void setParam(int n, String param) {
        // Positions 0 and 1 hold the type and count and are ignored here. Expression params start
        // at 2, matching expressions index n - 2, and no update follows.
        if (n > 1) {
            try {
                Expression expr = MathUtils.createParser(param, true, "i");
                super.setParam(n, param);
                expressions.set(n - 2, expr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void update() {
        isDefined = false;
        for (int i = 0; i < children.length; i++) {
            children[i].isDefined = false;
        }
        int shapeType = Integer.parseInt(params[0]); //0 = point, 1 = circle, 2=line,  3=segment, 4 = vector
        double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        // Global variable values are copied into every expression before evaluating, so a change
        // to a global shows up only on the next update.
        for (String key : GuiManager.globalVariables.keySet()) {
            for (Expression e : expressions) {
                e.setVariable(key, GuiManager.globalVariables.get(key).doubleValue());
            }
        }
        for (int i = 0; i < children.length; i++) {
            // i is the zero-based child index; for a count of 5 it runs from 0 to 4.
            expressions.get(0).setVariable("i", i);
            expressions.get(1).setVariable("i", i);
            x1 = expressions.get(0).evaluate();
            y1 = expressions.get(1).evaluate();
            if (shapeType > 0) {
                expressions.get(2).setVariable("i", i);
                x2 = expressions.get(2).evaluate();
            }
            if (shapeType > 2) {
                expressions.get(3).setVariable("i", i);
                y2 = expressions.get(3).evaluate();
            }
            Shape2D child = children[i];
            switch (shapeType) {
                case 0:
                    ((Point2D) child).set(x1, y1);
                    break;
                // For a circle the third expression is used as the radius.
                case 1:
                    ((Circle2D) child).set(x1, y1, x2);
                    break;
                case 2:
                    ((Line2D) child).set(x1, y1, x2);
                    break;
                case 3:
                    ((Segment2D) child).set(x1, y1, x2 - x1, y2 - y1);
                    break;
                case 4:
                    ((Vector2D) child).set(x1, y1, x2 - x1, y2 - y1);
                    break;
            }
        }
        // Set only after every child has been computed, so an exception during evaluation leaves
        // this shape and its children undefined.
        isDefined = true;
    }

    @Override
    public String getShapeInfo() {
        // Shows the numeric type code from params, not the element's name.
        return "Sequence of shapes " + params[0] + " count = " + params[1];
    }

    @Override
    public String getChildInfo(int pos) {
        return "Shape at index " + pos;
    }

}
