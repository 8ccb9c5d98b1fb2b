/*
 * Evaluates a one-operand node through the EMPTY, NOTEMPTY, NEG or NOT operator object. For the
 * non-NEG operators whose operand reads an entry field, directly or as a function parameter, the
 * operator is tried against each entry row until one makes it true. The walk follows the same
 * protocol as AstBinary. Marking the AstDot fills the prefix list under the AstNode.class key, and
 * evelEntryValue walks it depth first through EntryContextPojo. Both context keys are reset after
 * the walk, and eval stores the result as the node's log value.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.NumberOperations;
import de.odysseus.el.misc.TypeConverter;
import de.odysseus.el.pojo.EntryContextPojo;
import de.odysseus.el.tree.Bindings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单目运算
 */
public class AstUnary extends AstRightValue {
	protected static Log logger = LogFactory.getLog(AstUnary.class);
	@FunctionalInterface
	public interface Operator {
		Object eval(Bindings bindings, ELContext context, AstNode child);
	}

	public static abstract class SimpleOperator implements Operator {
		/**
		 * Unlike AstBinary, a function operand contributes its first AstDot parameter. NEG, and
		 * any operand without an AstDot, is evaluated once and passed to apply.
		 */
		@Override
		public Object eval(Bindings bindings, ELContext context, AstNode child) {
			//判断是否为单据体分录
			AstDot dot = null;
			if(child instanceof AstDot) {
				dot = (AstDot)child;
			} else if(child instanceof AstFunction){
				//按道理，此函数形参定义只有一个点节点，遍历形参找出其点节点
				AstParameters parameters = ((AstFunction)child).getParameters();
				if(parameters != null) {
					List<AstNode> nodes = parameters.getNodes();
					for(AstNode node: nodes) {
						if(node instanceof AstDot) {
							dot = (AstDot) node;break;
						}
					}
				}
			}
			// NEG gives a number, not a condition on one row: it reads its child as it is.
			if(dot != null && this != NEG) {
				// With a null prefix, the mark call fills the prefix list checked below.
				dot.markEntryAndSetContextEntryValue(bindings, context,null);	
			}else {
				Object obj = child.eval(bindings, context);
				child.setLogVal(obj, context);
				return apply(bindings, obj);
			}
			
			List<String> entryProps = (List<String>) context.getContext(AstNode.class);//获取要解析的表达式	
			if (entryProps != null && !entryProps.isEmpty()) {
				try {
					return evelEntryValue(bindings, context, child, 0);
				} catch (Exception e) {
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
					// Resets both context keys whether the walk returned or threw.
					context.putContext(AstNode.class, new ArrayList<String>());
					context.putContext(EntryContextPojo.class, new HashMap<>());
				}
			}else {
				// The AstDot registered no prefixes, so the operand is evaluated once.
				Object obj = child.eval(bindings, context);
				child.setLogVal(obj, context);
				return apply(bindings, obj);
			}
			
		}
		
		/**
		 * Uses the same depth-first recursion as AstBinary. With one prefix holding rows r1 and
		 * r2, the operator is applied with r1 current and then with r2, and the walk returns true
		 * at the first true result.
		 */
		public boolean evelEntryValue(Bindings bindings, ELContext context, AstNode child, 
										int indexEntry) {
			//遍历单据体集合
			List<String> entryProps = (List<String>) context.getContext(AstNode.class);//获取要解析的表达式	
			AstDot dot = null;
			// The AstDot is resolved as eval resolved it, so the same node is re-marked with each
			// prefix.
			if(child instanceof AstFunction){
				AstParameters parameters = ((AstFunction)child).getParameters();
				if(parameters != null) {
					List<AstNode> nodes = parameters.getNodes();
					for(AstNode node: nodes) {
						if(node instanceof AstDot) {
							dot = (AstDot) node;break;
						}
					}
				}
			}else {
				dot = (AstDot)child; //子节点是AstDot
			}
			if(indexEntry <= entryProps.size()-1) {
				String prefixStr = entryProps.get(indexEntry);
				EntryContextPojo pojo = dot.markEntryAndSetContextEntryValue(bindings, context,prefixStr);
				//无论怎样，设置值之后，当前context值中的单据体和行要更新
				if(pojo == null || pojo.getEntry() == null || pojo.getEntry().isEmpty()) {
					// With no rows, the operand is not evaluated and apply receives null; the
					// result is cast to Boolean.
					return (Boolean) apply(bindings, null);
				}else {
					int nextIndex = indexEntry + 1;//遍历子分录
					for (DynamicObject row : pojo.getEntry()) {
						pojo.setEntryItem(row);
						if(evelEntryValue(bindings, context, child, nextIndex)) {
							return true;
						}
					}
				}
			}else {
				//在遍历的过程中取值
				Object nodeVal = child.eval(bindings, context);
				// The log value is stored on the AstDot here, not on the child as in the plain
				// path.
				dot.setLogVal(nodeVal, context);
				Object obj = apply(bindings, nodeVal);
				// Only Boolean-valued operators can run per row. A numeric result throws here
				// (NEG does not walk rows).
				if(!(obj instanceof Boolean)) {
					throw new RuntimeException(ResManager.loadKDString("非boolean类型的不用按照此方案解析！", "AstUnary_1",
	                        "bos-wf-juel", new Object[0]));
				}
				if((Boolean)obj) return (Boolean)obj;
			
				entryProps = (List<String>) context.getContext(AstNode.class);//获取要解析的表达式	
				// If evaluation appended a prefix at this index, the walk continues at this level.
				if(indexEntry <= entryProps.size()-1) {
					return evelEntryValue(bindings, context, child, indexEntry);
				}
			}
			return false;
		}
		
		/**
		 * Computes the result from the already evaluated operand. Both paths pass bindings as the
		 * converter.
		 */
		protected abstract Object apply(TypeConverter converter, Object o);
	}

	public static final Operator EMPTY = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o) {
			return BooleanOperations.empty(converter, o);
		}
		public String toString() { 
			return "empty";
		}
	};

	public static final Operator NOTEMPTY = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o) {
			return BooleanOperations.notempty(converter,o);
		}
		public String toString() {
			return "notempty";
		}
	};

	/**
	 * Compared by identity in eval and in AstBinary.arithmetic, so it is always evaluated once and
	 * never walks rows.
	 */
	public static final Operator NEG = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o) {
			return NumberOperations.neg(converter, o);
		}
		public String toString() {
			return "-";
		}
	};
	public static final Operator NOT = new SimpleOperator() {
		@Override
		public Object apply(TypeConverter converter, Object o) {
			// Converts the operand to Boolean and negates it.
			return !converter.convert(o, Boolean.class);
		}
		public String toString() {
			return "!";
		}
	};

	private final Operator operator;
	private final AstNode child;

	public AstUnary(AstNode child, Operator operator) {
		super();
		this.child = child;
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}

	@Override
	public Object eval(Bindings bindings, ELContext context) throws ELException {
		// The result is stored as this node's log value.
		Object obj = operator.eval(bindings, context, child);
		setLogVal(obj, context);
		return obj;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return sb.append('\'').append(operator).append('\'').toString();
	}

	@Override
	public void appendStructure(StringBuilder b, Bindings bindings) {
		// Writes the operator name, a space and then the child's structure, as in "empty" followed
		// by the operand.
		b.append(operator);
		b.append(' ');
		child.appendStructure(b, bindings);
	}

	@Override
	public void appendLogStructure(StringBuilder b, Bindings bindings,ELContext context) {
		b.append(operator);
		b.append(' ');
		child.appendLogStructure(b, bindings, context);
	}

	@Override
	public int getCardinality() {
		return 1;
	}

	@Override
	public AstNode getChild(int i) {
		return i == 0 ? child : null;
	}
}
