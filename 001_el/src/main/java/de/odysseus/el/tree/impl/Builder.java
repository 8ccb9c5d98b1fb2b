package de.odysseus.el.tree.impl;

import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import de.odysseus.el.tree.NodePrinter;
import de.odysseus.el.tree.Tree;
import de.odysseus.el.tree.TreeBuilder;
import de.odysseus.el.tree.TreeBuilderException;
import de.odysseus.el.tree.impl.Parser.ExtensionHandler;
import de.odysseus.el.tree.impl.Parser.ExtensionPoint;
import de.odysseus.el.tree.impl.ast.AstBinary;
import de.odysseus.el.tree.impl.ast.AstNode;
import de.odysseus.el.tree.impl.ast.AstUnary;
import de.odysseus.el.tree.impl.ast.CustomOperator;

/**
 * Builds expression trees with the EL parser, with the features enabled it is given. Every parser
 * it creates also knows the product's compare operators the scanner knows: notempty before an
 * operand, and the others between two operands at the level of &lt; and &gt; (the built-in ones
 * with their AstBinary operator, a registered one as a CustomOperator of its text).
 */
public class Builder implements TreeBuilder {
	private static final long serialVersionUID = 1L;

	/** What the language may do beyond the standard: call methods, read null properties, pass varargs, ignore return types. */
	public enum Feature {
		METHOD_INVOCATIONS, NULL_PROPERTIES, VARARGS, IGNORE_RETURN_TYPE
	}

	/**
	 * A token whose text equals a built-in operator's toString gets that operator; any other text
	 * becomes a CustomOperator.
	 */
	private static final Map<String, AstBinary.Operator> OPERATORS = new HashMap<>();

	static {
		for (AstBinary.Operator operator : new AstBinary.Operator[] { AstBinary.LK, AstBinary.NL, AstBinary.BL, AstBinary.NB,
				AstBinary.CLK, AstBinary.CNL, AstBinary.CBL, AstBinary.CNB, AstBinary.BS, AstBinary.CS, AstBinary.BO,
				AstBinary.BR, AstBinary.BT, AstBinary.NOTBT, AstBinary.BTU, AstBinary.NOTBTU }) {
			OPERATORS.put(operator.toString(), operator);
		}
	}

	protected final EnumSet<Feature> features;

	public Builder() {
		this.features = EnumSet.noneOf(Feature.class);
	}

	public Builder(Feature... features) {
		// Repeated features collapse in the EnumSet; a null feature makes EnumSet.add throw.
		this.features = EnumSet.noneOf(Feature.class);
		for (Feature feature : features) {
			this.features.add(feature);
		}
	}

	public boolean isEnabled(Feature feature) {
		return features.contains(feature);
	}

	@Override
	public Tree build(String expression) throws TreeBuilderException {
		try {
			return createParser(expression).tree();
		} catch (Scanner.ScanException e) {
			// Both scanner and parser errors surface as TreeBuilderException with the position,
			// the text found and the text expected.
			throw new TreeBuilderException(expression, e.position, e.encountered, e.expected, e.getMessage());
		} catch (Parser.ParseException e) {
			throw new TreeBuilderException(expression, e.position, e.encountered, e.expected, e.getMessage());
		}
	}

	protected Parser createParser(String expression) {
		Parser parser = new Parser(this, expression);
		// The tokens are read when the parser is created, so a symbol registered later applies
		// only to parsers created after that.
		for (Scanner.ExtensionToken token : Scanner.getExtensionTokens()) {
			parser.putExtensionHandler(token, handler(token.getImage()));
		}
		return parser;
	}

	private static ExtensionHandler handler(String symbol) {
		// notempty is the only prefix operator; every other extension token sits between two
		// operands.
		if ("notempty".equals(symbol)) {
			return new ExtensionHandler(ExtensionPoint.UNARY) {
				@Override
				public AstNode createAstNode(AstNode... children) {
					return new AstUnary(children[0], AstUnary.NOTEMPTY);
				}
			};
		}
		// The handler's single operator instance is shared by every node it creates.
		AstBinary.Operator operator = OPERATORS.containsKey(symbol) ? OPERATORS.get(symbol) : new CustomOperator(symbol);
		return new ExtensionHandler(ExtensionPoint.CMP) {
			@Override
			public AstNode createAstNode(AstNode... children) {
				return new AstBinary(children[0], children[1], operator);
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		// Builders with the same features are equal whatever else differs; hashCode follows the
		// features to match.
		return obj != null && obj.getClass() == getClass() && features.equals(((Builder) obj).features);
	}

	@Override
	public int hashCode() {
		return features.hashCode();
	}

	/** Prints the tree of the expression given. */
	public static void main(String[] args) {
		// Exits with status 1 unless exactly one expression is given.
		if (args.length != 1) {
			System.err.println("usage: java " + Builder.class.getName() + " <expression string>");
			System.exit(1);
		}
		PrintWriter out = new PrintWriter(System.out);
		Tree tree = new Builder(Feature.METHOD_INVOCATIONS).build(args[0]);
		NodePrinter.dump(out, tree.getRoot());
		out.flush();
	}
}
