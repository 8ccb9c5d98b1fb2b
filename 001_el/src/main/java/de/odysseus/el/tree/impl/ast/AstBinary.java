/*
 * Evaluates a binary expression node by handing its two unevaluated children to one of a set of
 * operator objects. A comparison whose operand reads an entry field through an AstDot is tried
 * against the entry rows, and it returns true as soon as one row combination satisfies it.
 * AstBinary.eval delegates to the operator. SimpleOperator.eval chooses between one plain
 * evaluation and the row walk, and each constant supplies only apply. The walk shares state
 * through the ELContext: a list of entry prefixes under the AstNode.class key and an
 * EntryContextPojo holding the current row. Both are reset after every walk, and log values
 * recorded per node feed appendLogStructure.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.NumberOperations;
import de.odysseus.el.misc.TypeConverter;
import de.odysseus.el.pojo.EntryContextPojo;
import de.odysseus.el.tree.Bindings;
import de.odysseus.el.util.ELResolverUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.el.ELContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *  双目运算符
 *
 */
public class AstBinary extends AstRightValue {
	 /**
	  * Receives the parse-error report, with the prefix list, the EntryContextPojo and the stack
	  * trace, that is written before a failing row walk rethrows.
	  */
	 protected static Log logger = LogFactory.getLog(AstBinary.class);
	/**
	 * Operators receive the children as nodes, not values, so AND and OR can skip their right side
	 * and SimpleOperator can evaluate a side once per entry row.
	 */
	@FunctionalInterface
	public interface Operator {
		Object eval (Bindings bindings, ELContext context, AstNode left, AstNode right);
	}
	/**
	 * 抽象化双目运算符
	 */
	public static abstract class SimpleOperator implements Operator {		
		/**
		 * Only a non-arithmetic operator with an AstDot on some side walks rows. The left AstDot
		 * is marked first, and the right one is marked only when the prefix list is still null or
		 * empty. When no prefixes result, both sides are evaluated once and apply combines them.
		 */
		@Override
		public Object eval(Bindings bindings, ELContext context, AstNode left, AstNode right) {
			Object leftVal = null, rightVal = null , obj = null;
			AstDot leftDot = null, rightDot = null;
			//判断是单据体还是单据体的字段选取
			if(left instanceof AstDot) {
				leftDot = (AstDot)left; 
			}else if(left instanceof AstFunction || arithmetic(left)){
				leftDot = resolveFunctionEntry(left, leftDot);
			}
			if(right instanceof AstDot) {
				rightDot = (AstDot)right; //右子节点是AstDot
			}else if(right instanceof AstFunction || arithmetic(right)){
				rightDot = resolveFunctionEntry(right, rightDot);
			}
			// Entry path: at least one side reads through an AstDot, directly, as a function
			// parameter or as an operand of an arithmetic side. markEntryAndSetContextEntryValue
			// fills the list of entry prefixes, which is kept in the context under the
			// AstNode.class key. An arithmetic operator walks no rows itself: it gives a number
			// for the row the compare around it walks.
			if ((leftDot != null || rightDot != null) && !arithmetic(this)) {
				// Tells evelEntryValue which side's AstDot to re-mark with each prefix. It is
				// "left" whenever marking the left side produced prefixes.
				String entryLocation = "";
				if (leftDot != null) {
					// With a null prefix, the mark call fills the prefix list that is read just
					// below.
					leftDot.markEntryAndSetContextEntryValue(bindings, context,null);	
				}
				//看看leftDot是否是表达式的一部分
				List<String> entryProps = (List<String>) context.getContext(AstNode.class);//获取要解析的表达式
				// The right side is marked only if the left registered nothing, so a single side
				// drives the walk.
				if ( (entryProps == null || entryProps.isEmpty()) && rightDot != null) {
					entryLocation = "right";
					rightDot.markEntryAndSetContextEntryValue(bindings, context,null);
				}else {
					entryLocation = "left";
				}
				// Re-read, because marking the right side may have stored a new list object.
				entryProps = (List<String>) context.getContext(AstNode.class);//获取要解析的表达式	
				if (entryProps != null && !entryProps.isEmpty()) {
					try {
						// The walk starts at index 0, the first prefix in the list.
						return evelEntryValue(bindings, context, left, right, entryLocation, 0);
					} catch (Exception e) {
						// The prefix list and the current EntryContextPojo are written as JSON,
						// followed by the stack trace, at info level. The same exception is then
						// rethrown unchanged.
						StringBuilder sb = new StringBuilder();
						sb.append("expression parse error :\r\n");
						sb.append("entryList= [");
						sb.append(SerializationUtils.toJsonString(entryProps)).append("]\r\n");
						if(context.getContext(EntryContextPojo.class)!=null) {
							sb.append("EntryContextPojo= [");
							sb.append(SerializationUtils.toJsonString(context.getContext(EntryContextPojo.class))).append("]\r\n");
						}
						StringWriter stringWriter = new StringWriter();
		        		e.printStackTrace(new PrintWriter(stringWriter));
		        		sb.append(stringWriter);
		        		logger.info(sb.toString());
		        		throw e;
					}finally {
						// Runs whether the walk returned or threw, so the next comparison starts
						// with an empty prefix list and no leftover row state.
						context.putContext(AstNode.class, new ArrayList<String>());
						context.putContext(EntryContextPojo.class, new HashMap<>());
					}
				}
			}	
			// The plain path evaluates left before right, each through getVal, and bindings serves
			// as the converter for apply.
			leftVal = getVal(bindings, context, left);
			rightVal = getVal(bindings, context, right);
			obj = apply(bindings, leftVal, rightVal, context);
			return obj;
		}
		/**
		 * Walks the rows depth first, with indexEntry selecting the prefix for this level. With
		 * two prefixes, level 0 iterates the rows of the first prefix, and for each of them level
		 * 1 iterates the rows of the second. At level 2 the comparison runs with those rows
		 * current, so 3 rows times 2 rows give at most 6 comparisons. The first true result
		 * unwinds every level. The result of apply is cast to Boolean, so only Boolean-valued
		 * operators can pass through here.
		 */
		public boolean evelEntryValue(Bindings bindings, ELContext context, AstNode left, 
				  				  		AstNode right, String entryLocation, int indexEntry) {
			//遍历单据体集合
			List<String> entryProps = (List<String>) context.getContext(AstNode.class);//获取要解析的表达式	
			// The index still names a prefix, so that prefix is marked and its rows are iterated.
			if(indexEntry <= entryProps.size()-1) {
				String prefixStr = entryProps.get(indexEntry);
				EntryContextPojo pojo;
				if("left".equals(entryLocation)) {
					// The AstDot is resolved exactly as eval resolved it, so the same node is
					// re-marked with each prefix.
					AstDot leftDot = null;
					if(left instanceof AstFunction || arithmetic(left)){
						leftDot = resolveFunctionEntry(left, leftDot);
					}else {
						leftDot = (AstDot)left; //左子节点是AstDot
					}
					pojo = leftDot.markEntryAndSetContextEntryValue(bindings, context,prefixStr);
				}else {
					AstDot rightDot = null;
					if(right instanceof AstFunction || arithmetic(right)){
						rightDot = resolveFunctionEntry(right, rightDot);
					}else {
						rightDot = (AstDot)right; //右子节点是AstDot
					}
					pojo = rightDot.markEntryAndSetContextEntryValue(bindings, context,prefixStr);
				}
				//无论怎样，设置值之后，当前context值中的单据体和行要更新
				if(pojo == null || pojo.getEntry() == null || pojo.getEntry().isEmpty()) {
					Object leftVal = null, rightVal = null;
					if("left".equals(entryLocation)) {
						rightVal = getVal(bindings, context, right);
					}else {
						leftVal = getVal(bindings, context, left);
					}
					return (Boolean) apply(bindings, leftVal, rightVal, context);
				}else {
					// Each row is made current in the pojo before descending, so deeper marks and
					// the final getVal read that row.
					int nextIndex = indexEntry + 1;//遍历子分录
					for (DynamicObject row : pojo.getEntry()) {
						pojo.setEntryItem(row);
						// Stops at the first true result and skips the remaining rows.
						if(evelEntryValue(bindings, context, left, right, entryLocation, nextIndex)) {
							return true;
						}
					}
				}
			}else {
				//在遍历的过程中取值
				Object leftVal = getVal(bindings, context, left);
				Object rightVal = getVal(bindings, context, right);
				boolean result = (Boolean) apply(bindings, leftVal, rightVal, context);
				if(result) return result;
				// If evaluating the sides appended a prefix at this index, the walk goes on at
				// this level instead of giving up.
				entryProps = (List<String>) context.getContext(AstNode.class);//获取要解析的表达式	
				if(indexEntry <= entryProps.size()-1) {
					return evelEntryValue(bindings, context, left, right, entryLocation, indexEntry);
				}
			}
			// Reached when no row combination at this level gave true, or when a prefix has only
			// rows that all failed.
			return false;
		}
		/**
		 * Combines two already evaluated operand values. Both evaluation paths pass bindings as
		 * the converter.
		 */
		protected abstract Object apply (TypeConverter converter, Object o1, Object o2, ELContext context);
		
		/**
		 * Returns the last AstDot among the function parameters, or among the operands of an
		 * arithmetic node (searched down through its arithmetic operands and brackets), or the
		 * passed value when there is none.
		 */
		private AstDot resolveFunctionEntry(AstNode left, AstDot leftDot) {
			// The loop runs only for arithmetic nodes. Each child is searched in order and a later
			// AstDot replaces an earlier one, so for two field operands the right one is returned.
			for(int i = 0; arithmetic(left) && i < left.getCardinality(); i++) {
				AstNode node = (AstNode) left.getChild(i);
				leftDot = node instanceof AstDot ? (AstDot) node : resolveFunctionEntry(node, leftDot);
			}
			// A node that is neither arithmetic nor a function leaves the passed value unchanged.
			AstParameters parameters = left instanceof AstFunction ? ((AstFunction)left).getParameters() : null;
			if(parameters != null) {
				List<AstNode> nodes = parameters.getNodes();
				for(AstNode node: nodes) {
					if(node instanceof AstDot) {
						leftDot = (AstDot) node;
					}
				}
			}
			return leftDot;
		}
		/**
		 * ELResolverUtil sees the node's structural id as the current property only while the node
		 * evaluates, and it is cleared afterwards. String literals get no log value.
		 */
		private Object getVal(Bindings bindings, ELContext context, AstNode node) {
			String exp = node.getStructuralId(bindings);
			ELResolverUtil.setCurrentProp(exp, context);
			Object val = node.eval(bindings, context);
			if(!(node instanceof AstString)) {
				node.setLogVal(val, context);
			}
			ELResolverUtil.clearCurrentProp(context);
			return val;
		}
	}
	/**
	 * Like every SimpleOperator constant, this one supplies only apply; the row walk and plain
	 * evaluation come from SimpleOperator.eval. toString gives the symbol printed by
	 * appendStructure.
	 */
	public static final Operator ADD = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return NumberOperations.add(converter, o1, o2);
		}
		public String toString() {
			return "+";
		}
	};
	/**
	 * Not a SimpleOperator, so no row walk happens at this level; each comparison inside walks its
	 * own rows. The right side is evaluated only when the left converts to TRUE, and FALSE is
	 * returned otherwise.
	 */
	public static final Operator AND = new Operator() {
		@Override
		public Object eval(Bindings bindings, ELContext context, AstNode left, AstNode right) {
			Boolean l = bindings.convert(left.eval(bindings, context), Boolean.class);
			return Boolean.TRUE.equals(l) ? bindings.convert(right.eval(bindings, context), Boolean.class) : Boolean.FALSE; 
		}
		public String toString() {
			return "&&";
		}
	};
	/**
	 * Arithmetic, so it never walks rows itself and yields a number for the comparison around it.
	 */
	public static final Operator DIV = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return NumberOperations.div(converter, o1, o2);
		}
		public String toString() {
			return "/";
		}
	};
	/**
	 * Comparison operators produce the Boolean that the row walk casts and tests.
	 */
	public static final Operator EQ = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.eq(converter, o1, o2);
		}
		public String toString() {
			return "==";
		}
	};
	public static final Operator GE = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.ge(converter, o1, o2);
		}
		public String toString() {
			return ">=";
		}
	};
	public static final Operator GT = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.gt(converter, o1, o2);
		}
		public String toString() {
			return ">";
		}
	};
	public static final Operator LE = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.le(converter, o1, o2);
		}
		public String toString() {
			return "<=";
		}
	};
	public static final Operator LT = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.lt(converter, o1, o2);
		}
		public String toString() {
			return "<";
		}
	};
	public static final Operator MOD = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return NumberOperations.mod(converter, o1, o2);
		}
		public String toString() {
			return "%";
		}
	};
	public static final Operator MUL = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return NumberOperations.mul(converter, o1, o2);
		}
		public String toString() {
			return "*";
		}
	};
	public static final Operator NE = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.ne(converter, o1, o2);
		}
		public String toString() {
			return "!=";
		}
	};
	/**
	 * The right side is evaluated only when the left does not convert to TRUE; a null conversion
	 * counts as not TRUE.
	 */
	public static final Operator OR = new Operator() {
		@Override
		public Object eval(Bindings bindings, ELContext context, AstNode left, AstNode right) {
			Boolean l = bindings.convert(left.eval(bindings, context), Boolean.class);
			return Boolean.TRUE.equals(l) ? Boolean.TRUE : bindings.convert(right.eval(bindings, context), Boolean.class); 
		}
		public String toString() {
			return "||";
		}
	};
	public static final Operator SUB = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return NumberOperations.sub(converter, o1, o2);
		}
		public String toString() {
			return "-";
		}
	};
	/**
	 * LK and NL delegate to the like and notlike helpers rather than to expOperation.
	 */
	public static final Operator LK = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.like(converter, o1, o2);
		}
		public String toString() {
			return "LK";
		}
	};
	public static final Operator NL = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.notlike(converter, o1, o2);
		}
		public String toString() {
			return "NL";
		}
	};
	/**
	 * These constants pass a code string to expOperation. The field names of CLK, CNL, CBL and CNB
	 * differ from their codes, but each toString returns exactly the code it passes.
	 */
	public static final Operator BL = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("BL", converter, o1, o2);
		}
		public String toString() {
			return "BL";
		}
	};
	public static final Operator NB = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("NB", converter, o1, o2);
		}
		public String toString() {
			return "NB";
		}
	};
	public static final Operator CLK = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("CL", converter, o1, o2);
		}
		public String toString() {
			return "CL";
		}
	};
	public static final Operator CNL = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("NC", converter, o1, o2);
		}
		public String toString() {
			return "NC";
		}
	};
	public static final Operator CBL = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("IN", converter, o1, o2);
		}
		public String toString() {
			return "IN";
		}
	};
	public static final Operator CNB = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("NI", converter, o1, o2);
		}
		public String toString() {
			return "NI";
		}
	};
	public static final Operator BS = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("BS", converter, o1, o2);
		}
		public String toString() {
			return "BS";
		}
	};
	public static final Operator CS = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("CS", converter, o1, o2);
		}
		public String toString() {
			return "CS";
		}
	};
	public static final Operator BO = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("BO", converter, o1, o2);
		}
		public String toString() {
			return "BO";
		}
	};
	public static final Operator BR = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("BR", converter, o1, o2);
		}
		public String toString() {
			return "BR";
		}
	};
	/**
	 * BT and NOTBT are the only constants that pass the ELContext on to expOperation.
	 */
	public static final Operator BT = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("BT", converter, o1, o2, context);
		}
		public String toString() {
			return "BT";
		}
	};
	public static final Operator NOTBT = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("NBT", converter, o1, o2, context);
		}
		public String toString() {
			return "NBT";
		}
	};
	/**
	 * BTU and NOTBTU call the context-free form, unlike BT and NOTBT.
	 */
	public static final Operator BTU = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("BTU", converter, o1, o2);
		}
		public String toString() {
			return "BTU";
		}
	};
	public static final Operator NOTBTU = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
			return BooleanOperations.expOperation("NBTU", converter, o1, o2);
		}
		public String toString() {
			return "NBTU";
		}
	};

	/**
	 * Whether the operator, or the operator of the node (in brackets or not), is +, -, *, / or %
	 * (or the unary -): it gives a number, not a condition that one entry row may meet.
	 */
	static boolean arithmetic(Object op) {
		// Brackets are unwrapped recursively, so an operand like ((a - b)) still counts as
		// arithmetic.
		if (op instanceof AstNested) {
			return arithmetic(((AstNested) op).getChild(0));
		}
		// Accepts a node or an Operator itself, which is how eval passes this. The checks compare
		// by identity, so a CustomOperator is never arithmetic.
		Object operator = op instanceof AstBinary ? ((AstBinary) op).getOperator() : op instanceof AstUnary ? ((AstUnary) op).getOperator() : op;
		return operator == ADD || operator == SUB || operator == MUL || operator == DIV || operator == MOD || operator == AstUnary.NEG;
	}

	/**
	 * All three fields are set once in the constructor and never reassigned.
	 */
	private final Operator operator;
	private final AstNode left;
	private final AstNode right;

	public AstBinary(AstNode left, AstNode right, Operator operator) {
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	public Operator getOperator () {
		return operator;
	}

	@Override
	public Object eval(Bindings bindings, ELContext context) {
		// The result is stored as this node's log value, which appendLogStructure reads back.
		Object obj = operator.eval(bindings, context, left, right);
		setLogVal(obj, context);
		return obj;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Gives the operator symbol in single quotes, for example '>=' for GE.
		return sb.append('\'').append(operator).append('\'').toString();
	}

	@Override
	public void appendStructure(StringBuilder b, Bindings bindings) {
		// Writes the left child's structure, the symbol and then the right child's structure,
		// separated by single spaces.
		left.appendStructure(b, bindings);
		b.append(' ');
		b.append(operator);
		b.append(' ');
		right.appendStructure(b, bindings);
	}

	/**
	 * 追加说明信息
	 */
	@Override
	public void appendLogStructure(StringBuilder b, Bindings bindings, ELContext context) {
		// Same layout as appendStructure, but each child writes its log form.
		left.appendLogStructure(b, bindings, context);
		b.append(' ');
		b.append(operator);
		b.append(' ');
		right.appendLogStructure(b, bindings, context);
		//添加逻辑说明
		String str = operator.toString();
		// && and || get no bracketed value. Any other operator appends the result stored by eval,
		// so a comparison that held ends with [true].
		boolean linkOp = OR.toString().equalsIgnoreCase(str) || AND.toString().equalsIgnoreCase(str);
		if(!linkOp) {
			Object logVal = ELResolverUtil.getLogValue(context,this);
			if(logVal!=null) {
				b.append(String.format("[%s]", logVal));
			}
		}
	}

	@Override
	public int getCardinality() {
		// Fixed at 2, matching getChild indices 0 and 1; any other index yields null.
		return 2;
	}

	@Override
	public AstNode getChild(int i) {
		return i == 0 ? left : (i == 1 ? right : null);
	}
	
	public AstNode getLeft() {
		return left;
	}
	
	public AstNode getRight() {
		return right;
	}
	
}
