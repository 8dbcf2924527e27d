/*
 * Runs a script function once with the actor as its argument, then reports completion; restart
 * clears the flag so the next act runs it again.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import java.util.function.Function;

import org.mozilla.javascript.Context;
import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.scripting.ScriptManager;

public class RunFunctionAction extends Action {
    private boolean ran;
    private Function function;

    public RunFunctionAction(Function func) {
        this.function = func;
        // A null function raises a script runtime error while the action is being built, not when
        // it later acts.
        if (func == null) {
            Context.throwAsScriptRuntimeEx(new NoSuchMethodException(
                    "Can not find function '" + func + "' in actions.runFunctionAction"));
        }
    }

    @Override
    public boolean act(float delta) {
        if (!this.ran && this.function != null) {
            this.ran = true;
            try {
                ScriptManager.runFunction(this.function, this.actor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void restart() {
        this.ran = false;
    }

    @Override
    public RunFunctionAction Copy() {
        return actionManager.runFunction(this.function);
    }
}
