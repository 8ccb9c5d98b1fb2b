/*
 * Binary operator built at runtime from a comparison code: apply passes that code, both values and
 * the context to BooleanOperations.expOperation, and toString returns the code for structure
 * output.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.TypeConverter;

import javax.el.ELContext;

public class CustomOperator extends AstBinary.SimpleOperator {

	private String compareType;
	
	public CustomOperator(String compareType) {
		super();
		this.compareType = compareType;
	}

	@Override
	protected Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
		return BooleanOperations.expOperation(compareType, converter, o1, o2,context);
	}

	@Override
	public String toString() {
		return compareType;
	}

}
