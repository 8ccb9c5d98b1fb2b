package de.odysseus.el.misc;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ELContext;
import javax.el.ELException;

import de.odysseus.el.util.ELResolverUtil;
import kd.bos.workflow.engine.impl.el.comparetype.ExtCompareTypeParserFactory;

/**
 * The compare operators of expressions. Equality, order and empty follow the EL specification
 * (section 1.8, 1.9, 1.10): the operands are coerced to the widest type either of them has
 * (BigDecimal, floating point, BigInteger, integer, boolean, enum, string) and then compared; a
 * null operand is only equal to null and never in order. The product adds like and not like (the
 * left text contains the right one), not empty, the set operators and, for every other code, the
 * compare types the workflow registers (ExtCompareTypeParserFactory).
 */
public class BooleanOperations {

	private static final Set<Class<? extends Number>> SIMPLE_INTEGER_TYPES = new HashSet<>(
			Arrays.asList(Byte.class, Short.class, Integer.class, Long.class, byte.class, short.class, int.class, long.class));

	private static final Set<Class<? extends Number>> SIMPLE_FLOAT_TYPES = new HashSet<>(
			Arrays.asList(Float.class, Double.class, float.class, double.class));

	private static boolean isIntegerType(Object o) {
		return o instanceof Character || o != null && SIMPLE_INTEGER_TYPES.contains(o.getClass());
	}

	private static boolean isFloatType(Object o) {
		return o != null && SIMPLE_FLOAT_TYPES.contains(o.getClass());
	}

	/** Compares two non-null operands: negative, zero or positive as o1 is below, equal to or above o2. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(TypeConverter converter, Object o1, Object o2) {
		// The order of these checks decides the common type. For example, 1 (Long) against 1.0
		// (Double) reaches the floating point branch and compares 1.0 with 1.0, giving 0.
		if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
			return converter.convert(o1, BigDecimal.class).compareTo(converter.convert(o2, BigDecimal.class));
		}
		if (isFloatType(o1) || isFloatType(o2)) {
			return Double.compare(converter.convert(o1, Double.class), converter.convert(o2, Double.class));
		}
		if (o1 instanceof BigInteger || o2 instanceof BigInteger) {
			return converter.convert(o1, BigInteger.class).compareTo(converter.convert(o2, BigInteger.class));
		}
		// Character counts as an integer type here, so a character operand is converted to Long.
		if (isIntegerType(o1) || isIntegerType(o2)) {
			return Long.compare(converter.convert(o1, Long.class), converter.convert(o2, Long.class));
		}
		if (o1 instanceof String || o2 instanceof String) {
			return converter.convert(o1, String.class).compareTo(converter.convert(o2, String.class));
		}
		if (o1 instanceof Comparable) {
			return ((Comparable) o1).compareTo(o2);
		}
		if (o2 instanceof Comparable) {
			// The sign is flipped so the result still reads from o1's side.
			return -((Comparable) o2).compareTo(o1);
		}
		throw new ELException(LocalMessages.get("error.compare.types", o1.getClass(), o2.getClass()));
	}

	public static final boolean lt(TypeConverter converter, Object o1, Object o2) {
		// A null operand is never in order, so lt(null, 1) and gt(null, 1) are false. The identity
		// test also makes an object never below itself.
		return o1 != o2 && o1 != null && o2 != null && compare(converter, o1, o2) < 0;
	}

	public static final boolean gt(TypeConverter converter, Object o1, Object o2) {
		return o1 != o2 && o1 != null && o2 != null && compare(converter, o1, o2) > 0;
	}

	public static final boolean ge(TypeConverter converter, Object o1, Object o2) {
		// Identical operands pass before the null test, so ge(null, null) and le(null, null) are
		// true.
		return o1 == o2 || o1 != null && o2 != null && compare(converter, o1, o2) >= 0;
	}

	public static final boolean le(TypeConverter converter, Object o1, Object o2) {
		return o1 == o2 || o1 != null && o2 != null && compare(converter, o1, o2) <= 0;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final boolean eq(TypeConverter converter, Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
			// BigDecimal.equals also compares scale: 1.0 against 1.00 is not equal here, though
			// compare gives 0.
			return converter.convert(o1, BigDecimal.class).equals(converter.convert(o2, BigDecimal.class));
		}
		if (isFloatType(o1) || isFloatType(o2)) {
			// Double.equals holds NaN equal to NaN and 0.0 unequal to -0.0, unlike ==.
			return converter.convert(o1, Double.class).equals(converter.convert(o2, Double.class));
		}
		if (o1 instanceof BigInteger || o2 instanceof BigInteger) {
			return converter.convert(o1, BigInteger.class).equals(converter.convert(o2, BigInteger.class));
		}
		if (isIntegerType(o1) || isIntegerType(o2)) {
			return converter.convert(o1, Long.class).equals(converter.convert(o2, Long.class));
		}
		if (o1 instanceof Boolean || o2 instanceof Boolean) {
			return converter.convert(o1, Boolean.class).equals(converter.convert(o2, Boolean.class));
		}
		// The other operand, for example a constant's name, is converted to this enum's class and
		// compared by identity.
		if (o1 instanceof Enum) {
			return o1 == converter.convert(o2, (Class<? extends Enum>) o1.getClass());
		}
		if (o2 instanceof Enum) {
			return converter.convert(o1, (Class<? extends Enum>) o2.getClass()) == o2;
		}
		if (o1 instanceof String || o2 instanceof String) {
			return converter.convert(o1, String.class).equals(converter.convert(o2, String.class));
		}
		return o1.equals(o2);
	}

	public static final boolean ne(TypeConverter converter, Object o1, Object o2) {
		return !eq(converter, o1, o2);
	}

	/** Null, an empty text, array, map or collection. */
	public static final boolean empty(TypeConverter converter, Object o) {
		// Only the exact empty text counts; " " is not empty.
		if (o == null || "".equals(o)) {
			return true;
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o instanceof Collection && ((Collection<?>) o).isEmpty();
	}

	public static final boolean notempty(TypeConverter converter, Object o) {
		return !empty(converter, o);
	}

	/** 包含: the left value as text contains the right one; a null left contains nothing. */
	public static final boolean like(TypeConverter converter, Object o1, Object o2) {
		// A null right side counts as "", so any non-null left is like null. A null left is never
		// like anything, so notlike(null, x) is true.
		return o1 != null && converter.convert(o1, String.class).contains(o2 == null ? "" : converter.convert(o2, String.class));
	}

	/** 不包含: the negation of like. */
	public static final boolean notlike(TypeConverter converter, Object o1, Object o2) {
		return !like(converter, o1, o2);
	}

	/**
	 * The code-based operators. The set operators are answered here over the items of the operands
	 * (a collection, an array or a comma-separated text): BL and IN, every left item is one of the
	 * right items (NB and NI, not so); CL, the left items hold every right item (NC, not so). Every
	 * other code is a compare type registered with the workflow, which evaluates it.
	 */
	public static final boolean expOperation(String compareType, TypeConverter converter, Object o1, Object o2) {
		switch (compareType) {
		case "BL":
		case "IN":
			// Example: "a,b" IN "a,b,c" is true and "a,d" IN "a,b,c" is false.
			return containsAll(items(o2), items(o1));
		case "NB":
		case "NI":
			return !containsAll(items(o2), items(o1));
		case "CL":
			// Example: "a,b,c" CL "b" is true.
			return containsAll(items(o1), items(o2));
		case "NC":
			return !containsAll(items(o1), items(o2));
		default:
			// A new factory is created on every call.
			return ExtCompareTypeParserFactory.newInstance().parserExtCompareType(compareType, o1, o2, converter);
		}
	}

	/** As {@link #expOperation(String, TypeConverter, Object, Object)}; the result goes into the context's log. */
	public static final boolean expOperation(String compareType, TypeConverter converter, Object o1, Object o2, ELContext context) {
		boolean result = expOperation(compareType, converter, o1, o2);
		// Logs, for example, "a,b IN a,b,c: true".
		ELResolverUtil.addMsg(context, String.format("%s %s %s: %s", o1, compareType, o2, result));
		return result;
	}

	private static boolean containsAll(List<String> all, List<String> some) {
		// An empty item list is never contained, so "" IN "a" is false and "" NI "a" is true.
		// Duplicates do not matter: "a,a" IN "a" is true.
		return !some.isEmpty() && all.containsAll(some);
	}

	/**
	 * Collections and arrays are flattened; every other value's text is split on commas, trimmed,
	 * and empty pieces dropped. For example, " a, ,b " gives [a, b], and null gives []. Numbers
	 * compare by their text, so 1.0 does not match "1".
	 */
	private static List<String> items(Object o) {
		List<String> result = new ArrayList<>();
		if (o instanceof Collection) {
			for (Object item : (Collection<?>) o) {
				result.addAll(items(item));
			}
		} else if (o != null && o.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(o); i++) {
				result.addAll(items(Array.get(o, i)));
			}
		} else if (o != null) {
			for (String item : o.toString().split(",")) {
				if (!item.trim().isEmpty()) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}
}
