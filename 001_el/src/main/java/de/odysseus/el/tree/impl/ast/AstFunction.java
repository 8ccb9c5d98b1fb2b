/*
 * Evaluates a function call by looking up the bound method by its index, evaluating each argument
 * node in order, converting it through the bindings and making a reflective static call. With
 * variable arguments, the trailing arguments are packed into the array that the method's last
 * parameter expects, unless a lone trailing argument already is such an array. Reflection failures
 * are rethrown as ELException carrying the function name.
 */
package de.odysseus.el.tree.impl.ast;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.el.ELContext;
import javax.el.ELException;

import de.odysseus.el.misc.LocalMessages;
import de.odysseus.el.tree.Bindings;
import de.odysseus.el.tree.FunctionNode;

/**
 * A function call "prefix:name(args)": the function is the method the bindings hold at the
 * function's index; the arguments are evaluated and converted to the method's parameter types
 * (with variable arguments gathered into the last, array, parameter when enabled).
 */
public class AstFunction extends AstRightValue implements FunctionNode {
	private final int index;
	private final String name;
	private final AstParameters params;
	private final boolean varargs;

	public AstFunction(String name, int index, AstParameters params) {
		this(name, index, params, false);
	}

	public AstFunction(String name, int index, AstParameters params, boolean varargs) {
		this.name = name;
		this.index = index;
		this.params = params;
		this.varargs = varargs;
	}

	/**
	 * Converts one evaluated argument to a parameter type; a null value for a reference type is
	 * passed without conversion, while a primitive type always goes through convert.
	 */
	private Object arg(Bindings bindings, ELContext context, int i, Class<?> type) {
		Object value = getParam(i).eval(bindings, context);
		return value == null && !type.isPrimitive() ? null : bindings.convert(value, type);
	}

	/** Calls the method on base (null for a static function) with the evaluated arguments. */
	protected Object invoke(Bindings bindings, ELContext context, Object base, Method method)
			throws InvocationTargetException, IllegalAccessException {
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		// Packing happens only when both this node and the method allow varargs; for f(String,
		// int...) the method has two types and fixed is 1, otherwise every parameter is fixed.
		int fixed = varargs && method.isVarArgs() ? types.length - 1 : types.length;
		for (int i = 0; i < fixed; i++) {
			args[i] = arg(bindings, context, i, types[i]);
		}
		if (fixed < types.length) {
			Class<?> itemType = types[fixed].getComponentType();
			// The number of call arguments left over for the array; for f("a", 1, 2) it is 3 - 1 =
			// 2, which gives int[]{1, 2}.
			int count = getParamCount() - fixed;
			Object single = count == 1 ? getParam(fixed).eval(bindings, context) : null;
			// A single trailing value that is already an array of the parameter type is passed as
			// that array, not wrapped in another one.
			if (types[fixed].isInstance(single)) {
				args[fixed] = single;
			} else {
				Object array = Array.newInstance(itemType, Math.max(count, 0));
				for (int i = 0; i < count; i++) {
					// Reuses the value evaluated above, so a lone argument is not evaluated twice.
					Object item = count == 1 ? single : getParam(fixed + i).eval(bindings, context);
					// Null items in a reference array keep the array's null default.
					if (item != null || itemType.isPrimitive()) {
						Array.set(array, i, bindings.convert(item, itemType));
					}
				}
				args[fixed] = array;
			}
		}
		return method.invoke(base, args);
	}

	@Override
	public Object eval(Bindings bindings, ELContext context) {
		Method method = bindings.getFunction(index);
		try {
			return invoke(bindings, context, null, method);
		} catch (IllegalAccessException e) {
			throw new ELException(LocalMessages.get("error.function.access", name), e);
		} catch (InvocationTargetException e) {
			// The function's own exception becomes the cause, not the reflective wrapper around
			// it.
			throw new ELException(LocalMessages.get("error.function.invocation", name), e.getCause());
		}
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public void appendStructure(StringBuilder b, Bindings bindings) {
		// A bound function is written as "<fn>" in place of its name, so the structure text then
		// does not carry the name.
		b.append(bindings != null && bindings.isFunctionBound(index) ? "<fn>" : name);
		params.appendStructure(b, bindings);
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public boolean isVarArgs() {
		return varargs;
	}

	public int getParamCount() {
		return params.getCardinality();
	}

	protected AstNode getParam(int i) {
		return params.getChild(i);
	}

	/** The argument list of the call. */
	public AstParameters getParameters() {
		return params;
	}

	@Override
	public int getCardinality() {
		return 1;
	}

	@Override
	public AstNode getChild(int i) {
		return i == 0 ? params : null;
	}
}
