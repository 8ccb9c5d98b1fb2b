package de.odysseus.el.tree.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.odysseus.el.misc.LocalMessages;

/**
 * Splits an expression text into tokens: literal text outside "${...}" / "#{...}", and inside
 * them the EL tokens (operators, keywords, identifiers, numbers, quoted strings). Besides the EL
 * keywords it knows the product's compare operators as extension tokens: the built-in ones (LK,
 * NL, BL, NB, CL, NC, IN, NI, BS, CS, BO, BR, BT, NBT, BTU, NBTU between two operands, notempty
 * before one) and those the workflow registers at start (setCustomSymbolVal), which the parser
 * turns into compare nodes.
 */
public class Scanner {

	/** A scan error: where, what was found and what was expected. */
	@SuppressWarnings("serial")
	public static class ScanException extends Exception {
		final int position;
		final String encountered;
		final String expected;

		public ScanException(int position, String encountered, String expected) {
			super(LocalMessages.get("error.scan", position, encountered, expected));
			this.position = position;
			this.encountered = encountered;
			this.expected = expected;
		}
	}

	public static class Token {
		private final Symbol symbol;
		private final String image;
		private final int length;

		public Token(Symbol symbol, String image) {
			// A null image, as for EOF, takes no input, so scanning never moves past the end.
			this(symbol, image, image == null ? 0 : image.length());
		}

		/** A token whose text in the input (length) differs from its image, as a quoted string. */
		public Token(Symbol symbol, String image, int length) {
			this.symbol = symbol;
			this.image = image;
			this.length = length;
		}

		public Symbol getSymbol() {
			return symbol;
		}

		public String getImage() {
			return image;
		}

		/** The number of input characters the token takes. */
		public int getSize() {
			return length;
		}

		@Override
		public String toString() {
			return image == null ? symbol.toString() : "\"" + image + "\"";
		}
	}

	/** A token an extension of the parser handles; the parser knows it by identity. */
	public static class ExtensionToken extends Token {
		public ExtensionToken(String image) {
			super(Symbol.EXTENSION, image);
		}
	}

	public enum Symbol {
		EOF, PLUS("'+'"), MINUS("'-'"), MUL("'*'"), DIV("'/'|'div'"), MOD("'%'|'mod'"), LPAREN("'('"), RPAREN("')'"),
		IDENTIFIER, NOT("'!'|'not'"), AND("'&&'|'and'"), OR("'||'|'or'"), EMPTY("'empty'"), INSTANCEOF("'instanceof'"),
		INTEGER, FLOAT, TRUE("'true'"), FALSE("'false'"), STRING, NULL("'null'"), LE("'<='|'le'"), LT("'<'|'lt'"),
		GE("'>='|'ge'"), GT("'>'|'gt'"), EQ("'=='|'eq'"), NE("'!='|'ne'"), QUESTION("'?'"), COLON("':'"), TEXT,
		DOT("'.'"), LBRACK("'['"), RBRACK("']'"), COMMA("','"), START_EVAL_DEFERRED("'#{'"), START_EVAL_DYNAMIC("'${'"),
		END_EVAL("'}'"), EXTENSION;

		private final String string;

		Symbol() {
			this(null);
		}

		Symbol(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string == null ? "<" + name() + ">" : string;
		}
	}

	private static final HashMap<String, Token> KEYMAP = new HashMap<>();
	private static final HashMap<Symbol, Token> FIXMAP = new HashMap<>();
	/** The compare operators that are not EL keywords, by their text. */
	private static final Map<String, ExtensionToken> EXTENSIONS = new ConcurrentHashMap<>();

	private static void addFixToken(Token token) {
		FIXMAP.put(token.getSymbol(), token);
	}

	private static void addKeyToken(Token token) {
		KEYMAP.put(token.getImage(), token);
	}

	static {
		addFixToken(new Token(Symbol.PLUS, "+"));
		addFixToken(new Token(Symbol.MINUS, "-"));
		addFixToken(new Token(Symbol.MUL, "*"));
		addFixToken(new Token(Symbol.DIV, "/"));
		addFixToken(new Token(Symbol.MOD, "%"));
		addFixToken(new Token(Symbol.LPAREN, "("));
		addFixToken(new Token(Symbol.RPAREN, ")"));
		addFixToken(new Token(Symbol.NOT, "!"));
		addFixToken(new Token(Symbol.AND, "&&"));
		addFixToken(new Token(Symbol.OR, "||"));
		addFixToken(new Token(Symbol.EQ, "=="));
		addFixToken(new Token(Symbol.NE, "!="));
		addFixToken(new Token(Symbol.LT, "<"));
		addFixToken(new Token(Symbol.LE, "<="));
		addFixToken(new Token(Symbol.GT, ">"));
		addFixToken(new Token(Symbol.GE, ">="));
		addFixToken(new Token(Symbol.QUESTION, "?"));
		addFixToken(new Token(Symbol.COLON, ":"));
		addFixToken(new Token(Symbol.COMMA, ","));
		addFixToken(new Token(Symbol.DOT, "."));
		addFixToken(new Token(Symbol.LBRACK, "["));
		addFixToken(new Token(Symbol.RBRACK, "]"));
		addFixToken(new Token(Symbol.START_EVAL_DEFERRED, "#{"));
		addFixToken(new Token(Symbol.START_EVAL_DYNAMIC, "${"));
		addFixToken(new Token(Symbol.END_EVAL, "}"));
		addFixToken(new Token(Symbol.EOF, null, 0));

		addKeyToken(new Token(Symbol.NULL, "null"));
		addKeyToken(new Token(Symbol.TRUE, "true"));
		addKeyToken(new Token(Symbol.FALSE, "false"));
		addKeyToken(new Token(Symbol.EMPTY, "empty"));
		addKeyToken(new Token(Symbol.DIV, "div"));
		addKeyToken(new Token(Symbol.MOD, "mod"));
		addKeyToken(new Token(Symbol.NOT, "not"));
		addKeyToken(new Token(Symbol.AND, "and"));
		addKeyToken(new Token(Symbol.OR, "or"));
		addKeyToken(new Token(Symbol.LE, "le"));
		addKeyToken(new Token(Symbol.LT, "lt"));
		addKeyToken(new Token(Symbol.EQ, "eq"));
		addKeyToken(new Token(Symbol.NE, "ne"));
		addKeyToken(new Token(Symbol.GE, "ge"));
		addKeyToken(new Token(Symbol.GT, "gt"));
		addKeyToken(new Token(Symbol.INSTANCEOF, "instanceof"));

		// notempty is registered like the binary operators; Builder gives it the prefix handler.
		for (String operator : new String[] { "LK", "NL", "BL", "NB", "CL", "NC", "IN", "NI", "BS", "CS", "BO", "BR", "BT",
				"NBT", "BTU", "NBTU", "notempty" }) {
			setCustomSymbolVal(operator);
		}
	}

	/** Makes the text a compare operator between two operands, from now on, for every expression parsed. */
	public static void setCustomSymbolVal(String symbol) {
		// computeIfAbsent keeps the first token for a text. The parser knows tokens by identity,
		// so registering a text twice changes nothing.
		EXTENSIONS.computeIfAbsent(symbol, ExtensionToken::new);
	}

	/** The compare operators known now, built-in and registered. */
	static Collection<ExtensionToken> getExtensionTokens() {
		// A copy, so registrations made while a parser is being set up do not affect the loop over
		// it.
		return new ArrayList<>(EXTENSIONS.values());
	}

	private Token token;
	private int position;
	private final String input;

	protected final StringBuilder builder = new StringBuilder();

	protected Scanner(String input) {
		this.input = input;
	}

	public String getInput() {
		return input;
	}

	/** The token last scanned. */
	public Token getToken() {
		return token;
	}

	/** The input position of the token last scanned. */
	public int getPosition() {
		return position;
	}

	protected boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** The keyword or compare operator the word is, or null for an identifier. */
	protected Token keyword(String s) {
		Token keyword = KEYMAP.get(s);
		// EL keywords are looked up first, so registering "and" does not change how "and" scans.
		// Lookup is case-sensitive: "lk" stays an identifier. This is reached only for
		// identifier-shaped words, so a registered text with other characters is never scanned as
		// an operator.
		return keyword != null ? keyword : EXTENSIONS.get(s);
	}

	protected Token fixed(Symbol symbol) {
		return FIXMAP.get(symbol);
	}

	protected Token token(Symbol symbol, String value, int length) {
		return new Token(symbol, value, length);
	}

	/** Whether the scanner is inside "${...}" or "#{...}". */
	protected boolean isEval() {
		// Before the first token, and after text or "}", the scanner is outside an evaluation.
		return token != null && token.getSymbol() != Symbol.TEXT && token.getSymbol() != Symbol.END_EVAL;
	}

	/** Literal text up to the next unescaped "${" or "#{"; "\${" and "\#{" stand for the text itself. */
	protected Token nextText() throws ScanException {
		builder.setLength(0);
		int i = position;
		int l = input.length();
		while (i < l) {
			char c = input.charAt(i);
			// A "$" or "#" not followed by "{" stays literal text.
			boolean start = i + 1 < l && (c == '$' || c == '#') && input.charAt(i + 1) == '{';
			if (start) {
				break;
			}
			// The escape takes three input characters but adds two to the image. For example,
			// input "a\${b" (5 characters) gives image "a${b" (4), and the size stays 5.
			if (c == '\\' && i + 2 < l && (input.charAt(i + 1) == '$' || input.charAt(i + 1) == '#') && input.charAt(i + 2) == '{') {
				builder.append(input.charAt(i + 1)).append('{');
				i += 3;
			} else {
				builder.append(c);
				i++;
			}
		}
		return token(Symbol.TEXT, builder.toString(), i - position);
	}

	/** A string in single or double quotes; \\, \' and \" are its escapes. */
	protected Token nextString() throws ScanException {
		builder.setLength(0);
		char quote = input.charAt(position);
		int i = position + 1;
		int l = input.length();
		while (i < l) {
			// The size counts the quotes and backslashes. For example, input 'a\'b' (6 characters)
			// gives image a'b.
			char c = input.charAt(i++);
			if (c == quote) {
				return token(Symbol.STRING, builder.toString(), i - position);
			}
			if (c == '\\') {
				// A backslash as the last character gives 0 and so fails as an unexpected escape.
				char escaped = i < l ? input.charAt(i++) : 0;
				if (escaped != '\\' && escaped != '\'' && escaped != '"') {
					throw new ScanException(position, "unexpected escape sequence", "\\\\, \\' or \\\"");
				}
				builder.append(escaped);
			} else {
				builder.append(c);
			}
		}
		// An unterminated string is reported at its opening quote.
		throw new ScanException(position, "<EOF>", String.valueOf(quote));
	}

	/** An integer ("12") or a floating point number ("1.5", ".5", "1e3", "2.E-1"). */
	protected Token nextNumber() throws ScanException {
		int i = position;
		int l = input.length();
		while (i < l && isDigit(input.charAt(i))) {
			i++;
		}
		Symbol symbol = Symbol.INTEGER;
		// "1." is a FLOAT; a digit after the dot is not required.
		if (i < l && input.charAt(i) == '.') {
			symbol = Symbol.FLOAT;
			i++;
			while (i < l && isDigit(input.charAt(i))) {
				i++;
			}
		}
		if (i < l && (input.charAt(i) == 'e' || input.charAt(i) == 'E')) {
			int e = i + 1;
			if (e < l && (input.charAt(e) == '+' || input.charAt(e) == '-')) {
				e++;
			}
			// An exponent needs a digit. "1e" scans as the INTEGER "1", then the identifier "e".
			if (e < l && isDigit(input.charAt(e))) {
				symbol = Symbol.FLOAT;
				i = e;
				while (i < l && isDigit(input.charAt(i))) {
					i++;
				}
			}
		}
		return token(symbol, input.substring(position, i), i - position);
	}

	/** The next token inside "${...}". */
	protected Token nextEval() throws ScanException {
		char c1 = input.charAt(position);
		char c2 = position + 1 < input.length() ? input.charAt(position + 1) : 0;
		switch (c1) {
		case '*': return fixed(Symbol.MUL);
		case '/': return fixed(Symbol.DIV);
		case '%': return fixed(Symbol.MOD);
		case '+': return fixed(Symbol.PLUS);
		case '-': return fixed(Symbol.MINUS);
		case '?': return fixed(Symbol.QUESTION);
		case ':': return fixed(Symbol.COLON);
		case '[': return fixed(Symbol.LBRACK);
		case ']': return fixed(Symbol.RBRACK);
		case '(': return fixed(Symbol.LPAREN);
		case ')': return fixed(Symbol.RPAREN);
		case ',': return fixed(Symbol.COMMA);
		case '.':
			// A dot before a digit starts a number, as in ".5".
			if (!isDigit(c2)) {
				return fixed(Symbol.DOT);
			}
			break;
		// A lone "=", "&" or "|" falls through to the invalid character error below.
		case '=':
			if (c2 == '=') {
				return fixed(Symbol.EQ);
			}
			break;
		case '&':
			if (c2 == '&') {
				return fixed(Symbol.AND);
			}
			break;
		case '|':
			if (c2 == '|') {
				return fixed(Symbol.OR);
			}
			break;
		case '!': return fixed(c2 == '=' ? Symbol.NE : Symbol.NOT);
		case '<': return fixed(c2 == '=' ? Symbol.LE : Symbol.LT);
		case '>': return fixed(c2 == '=' ? Symbol.GE : Symbol.GT);
		case '"':
		case '\'':
			return nextString();
		default:
			break;
		}
		if (isDigit(c1) || c1 == '.') {
			return nextNumber();
		}
		// Java identifier rules apply, so "$" and "_" may start a name and "a$b" is one
		// identifier.
		if (Character.isJavaIdentifierStart(c1)) {
			int i = position + 1;
			while (i < input.length() && Character.isJavaIdentifierPart(input.charAt(i))) {
				i++;
			}
			String name = input.substring(position, i);
			Token keyword = keyword(name);
			return keyword != null ? keyword : token(Symbol.IDENTIFIER, name, i - position);
		}
		throw new ScanException(position, "invalid character '" + c1 + "'", "expression token");
	}

	protected Token nextToken() throws ScanException {
		if (isEval()) {
			// A "}" inside a quoted string never gets here, because nextString consumes the whole
			// string.
			return input.charAt(position) == '}' ? fixed(Symbol.END_EVAL) : nextEval();
		}
		if (position + 1 < input.length() && input.charAt(position + 1) == '{') {
			char c = input.charAt(position);
			if (c == '$') {
				return fixed(Symbol.START_EVAL_DYNAMIC);
			}
			if (c == '#') {
				return fixed(Symbol.START_EVAL_DEFERRED);
			}
		}
		return nextText();
	}

	/** Scans the token after the current one; inside "${...}" white space is skipped. */
	public Token next() throws ScanException {
		if (token != null) {
			// Advances by the input size, not the image length, which differ for strings and
			// escaped text.
			position += token.getSize();
		}
		int length = input.length();
		// White space is skipped only inside an evaluation; literal text keeps it.
		if (isEval()) {
			while (position < length && Character.isWhitespace(input.charAt(position))) {
				position++;
			}
		}
		// EOF has size 0, so calls after the end keep returning EOF.
		token = position == length ? fixed(Symbol.EOF) : nextToken();
		return token;
	}
}
