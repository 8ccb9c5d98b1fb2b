package de.odysseus.el.tree.impl.ast;

import java.util.List;

import javax.el.ELContext;

import de.odysseus.el.tree.Bindings;

/**
 * The argument list of a function or method call, "(a, b)": it evaluates to the array of its
 * arguments' values.
 */
public class AstParameters extends AstRightValue {
	private final List<AstNode> nodes;

	public AstParameters(List<AstNode> nodes) {
		this.nodes = nodes;
	}

	@Override
	public Object[] eval(Bindings bindings, ELContext context) {
		// Arguments are evaluated left to right, each once. An empty list gives an empty array.
		Object[] values = new Object[nodes.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = nodes.get(i).eval(bindings, context);
		}
		return values;
	}

	@Override
	public String toString() {
		return "(...)";
	}

	@Override
	public void appendStructure(StringBuilder builder, Bindings bindings) {
		// Writes e.g. "(a, b)", or "()" when empty. This text is part of the structural id.
		builder.append('(');
		for (int i = 0; i < nodes.size(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			nodes.get(i).appendStructure(builder, bindings);
		}
		builder.append(')');
	}

	@Override
	public int getCardinality() {
		return nodes.size();
	}

	@Override
	public AstNode getChild(int i) {
		// An index out of range gives null instead of throwing.
		return i >= 0 && i < nodes.size() ? nodes.get(i) : null;
	}

	/** The argument nodes, in call order. */
	public List<AstNode> getNodes() {
		return nodes;
	}
}
