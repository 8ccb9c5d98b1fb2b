package kd.bos.workflow.engine.impl.el;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.exception.WFException;

/**
 * Parses expression texts ("${amount > 100}", "${model.billno}") with juel and evaluates them
 * against a variable scope. The resolvers, in order: the scope's variables, the process macros
 * ("proc"), the task ("task"), the bill ("model"), the extension properties ("mc_..."), then
 * arrays, lists, maps and bean properties. The compare operators of the rules come from the juel
 * tree classes of 001_el.
 */
public class ExpressionManager {

    /** The product's EL context class (evaluation log, macro arguments). */
    public static final String WF_EL_CONTEXT = "de.odysseus.el.context.WFElContext";

    protected ExpressionFactory expressionFactory;
    protected Map<String, Method> functions = new HashMap<>();

    /**
     * Only methods ExpressionFunctions itself declares are registered, so Object's public methods
     * such as getClass never become functions. All go under the empty prefix, as in
     * amountdateformat(x).
     */
    public ExpressionManager() {
        this.expressionFactory = new ExpressionFactoryImpl();
        for (Method method : ExpressionFunctions.class.getMethods()) {
            if (method.getDeclaringClass() == ExpressionFunctions.class) {
                functions.put(method.getName(), method);
            }
        }
    }

    /**
     * The parse context has functions but no resolver. juel binds functions when parsing, so a
     * function added later with addFunction never reaches expressions already created.
     */
    public Expression createExpression(String expression) {
        if (expression == null) {
            throw new WFException("expression is null");
        }
        String text = expression.trim();
        ValueExpression valueExpression =
            expressionFactory.createValueExpression(withFunctions(new SimpleContext()), text, Object.class);
        return new JuelExpression(valueExpression, this, text);
    }

    /**
     * The context of one evaluation. The product's own EL context (WFElContext, which also keeps
     * the evaluation log and macro arguments) is used when it is on the classpath; otherwise juel's
     * simple context.
     */
    public ELContext getElContext(VariableScope variableScope) {
        // A new resolver chain and context for every evaluation. Nothing carries over except what
        // resolvers write into the scope.
        ELResolver elResolver = createElResolver(variableScope);
        ELContext context = createProductElContext(elResolver);
        return context != null ? context : withFunctions(new SimpleContext(elResolver));
    }

    /**
     * Null when the class is missing, cannot be built or is no ELContext; the caller then falls
     * back. A context made without arguments gets the resolver only if it is a SimpleContext.
     */
    protected ELContext createProductElContext(ELResolver elResolver) {
        try {
            Class<?> type = Class.forName(WF_EL_CONTEXT);
            try {
                return withFunctions((ELContext)type.getConstructor(ELResolver.class).newInstance(elResolver));
            } catch (NoSuchMethodException e) {
                ELContext context = (ELContext)type.getConstructor().newInstance();
                if (context instanceof SimpleContext) {
                    ((SimpleContext)context).setELResolver(elResolver);
                    return withFunctions(context);
                }
                return null;
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Only SimpleContext and its subclasses receive functions; other context types get none.
     */
    protected ELContext withFunctions(ELContext context) {
        if (context instanceof SimpleContext) {
            for (Map.Entry<String, Method> function : functions.entrySet()) {
                ((SimpleContext)context).setFunction("", function.getKey(), function.getValue());
            }
        }
        return context;
    }

    /**
     * Order matters: the first resolver that marks the property resolved wins. A scope variable
     * named "task" hides the task, and once the bill is cached as the transient "model", the first
     * resolver returns it.
     */
    protected ELResolver createElResolver(VariableScope variableScope) {
        CompositeELResolver elResolver = new CompositeELResolver();
        elResolver.add(new VariableScopeElResolver(variableScope));
        elResolver.add(new ProcessMarcoElResolver(variableScope));
        elResolver.add(new ProcessTaskElResolver(variableScope));
        elResolver.add(new BusinessModelElResolver(variableScope));
        elResolver.add(new ExtExpressionELResolver(variableScope));
        elResolver.add(new ArrayELResolver());
        elResolver.add(new ListELResolver());
        elResolver.add(new MapELResolver());
        elResolver.add(new BeanELResolver());
        return elResolver;
    }

    /**
     * Replaces any function of the same name. It applies to later parses only.
     */
    public void addFunction(String name, Method method) {
        functions.put(name, method);
    }
}
