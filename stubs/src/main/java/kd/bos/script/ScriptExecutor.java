// Stand-in for the host platform: runs scripts with Rhino, one executor per thread.
package kd.bos.script;

import java.util.function.Consumer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptExecutor {
    private static final ThreadLocal<ScriptExecutor> CURRENT = ThreadLocal.withInitial(ScriptExecutor::new);
    private Consumer<ScriptContext> initializer;
    private Context cx;
    private ScriptContext scriptContext;

    public static ScriptExecutor getOrCreate() {
        return CURRENT.get();
    }

    public void init(Consumer<ScriptContext> initializer) {
        this.initializer = initializer;
    }

    public void begin() {
        cx = Context.enter();
        scriptContext = new ScriptContext(cx.initStandardObjects());
        if (initializer != null) {
            initializer.accept(scriptContext);
        }
    }

    public void exec(String... scripts) {
        for (int i = 0; i < scripts.length; i++) {
            cx.evaluateString(scriptContext.getScope(), scripts[i], "script" + i, 1, null);
        }
    }

    /** Calls the function at a dotted path of the scope, e.g. "plugin.handleEvent", with the owning object as this. */
    public Object call(String path, Object... args) {
        Scriptable scope = scriptContext.getScope();
        Scriptable owner = scope;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = ScriptableObject.getProperty(owner, parts[i]);
            if (!(next instanceof Scriptable)) {
                throw new IllegalArgumentException("script has no object " + parts[i] + " in " + path);
            }
            owner = (Scriptable) next;
        }
        Object f = ScriptableObject.getProperty(owner, parts[parts.length - 1]);
        if (!(f instanceof Function)) {
            throw new IllegalArgumentException("script has no function " + path);
        }
        Object[] jsArgs = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < jsArgs.length; i++) {
            jsArgs[i] = Context.javaToJS(args[i], scope);
        }
        Object result = ((Function) f).call(cx, scope, owner, jsArgs);
        return result == null || result instanceof org.mozilla.javascript.Undefined ? null : Context.jsToJava(result, Object.class);
    }

    public void end() {
        if (cx != null) {
            Context.exit();
            cx = null;
            scriptContext = null;
        }
    }
}
