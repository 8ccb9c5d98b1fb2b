package de.odysseus.el.tree.impl.ast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.el.ELContext;

import de.odysseus.el.tree.Bindings;
import de.odysseus.el.tree.ExpressionNode;
import de.odysseus.el.util.ELResolverUtil;

/**
 * A node of an expression tree: it writes its structure (the canonical expression text, from
 * which the structural id comes) and evaluates itself; its value is converted to the wanted type
 * by the bindings. For the condition log a node keeps, in the workflow's EL context, the value it
 * gave (setLogVal) and writes its structure with that value behind it (appendLogStructure).
 */
public abstract class AstNode implements ExpressionNode {

	/**
	 * With a null type the evaluated value is returned unconverted.
	 */
	public final Object getValue(Bindings bindings, ELContext context, Class<?> type) {
		Object value = eval(bindings, context);
		return type == null ? value : bindings.convert(value, type);
	}

	public abstract void appendStructure(StringBuilder builder, Bindings bindings);

	public abstract Object eval(Bindings bindings, ELContext context);

	/**
	 * The id is exactly the text appendStructure writes, so nodes with equal structure under the
	 * same bindings share an id.
	 */
	public final String getStructuralId(Bindings bindings) {
		StringBuilder builder = new StringBuilder();
		appendStructure(builder, bindings);
		return builder.toString();
	}

	/** Keeps the value this node gave for the condition log. */
	public void setLogVal(Object val, ELContext context) {
		ELResolverUtil.putLogValue(context, this, val);
	}

	/** The structure with the value the node gave, as "model.amount[150]". */
	public void appendLogStructure(StringBuilder b, Bindings bindings, ELContext context) {
		appendStructure(b, bindings);
		Object logVal = ELResolverUtil.getLogValue(context, this);
		// A null log value appends nothing, so it reads the same as no logged value.
		if (logVal != null) {
			b.append(String.format("[%s]", logVal));
		}
	}

	/**
	 * The method itself when it is public in a public class, else the same method as a public
	 * interface or super class declares it, so it can be called from outside its package; null when
	 * there is none.
	 */
	private static Method findPublicAccessibleMethod(Method method) {
		// Only public methods are searched; any other method gives null at once.
		if (method == null || !Modifier.isPublic(method.getModifiers())) {
			return null;
		}
		Class<?> type = method.getDeclaringClass();
		if (Modifier.isPublic(type.getModifiers())) {
			return method;
		}
		// Interfaces are tried before the superclass, and the first public declaration found wins.
		for (Class<?> face : type.getInterfaces()) {
			Method found = findPublicAccessibleMethod(face, method);
			if (found != null) {
				return found;
			}
		}
		return findPublicAccessibleMethod(type.getSuperclass(), method);
	}

	private static Method findPublicAccessibleMethod(Class<?> type, Method method) {
		// The search ends past the top of the class chain, where getSuperclass gives null.
		if (type == null) {
			return null;
		}
		try {
			return findPublicAccessibleMethod(type.getMethod(method.getName(), method.getParameterTypes()));
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** A public accessible form of the method, or the public method made accessible; null if neither. */
	protected Method findAccessibleMethod(Method method) {
		Method result = findPublicAccessibleMethod(method);
		// The setAccessible fallback is tried only for public methods. A RuntimeException from it
		// gives null instead of propagating.
		if (result == null && method != null && Modifier.isPublic(method.getModifiers())) {
			try {
				method.setAccessible(true);
				result = method;
			} catch (RuntimeException e) {
				result = null;
			}
		}
		return result;
	}
}
