package kd.bos.workflow.engine.impl.el.comparetype;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import de.odysseus.el.misc.TypeConverter;

/**
 * Helpers of the compare types over multi-value operands: the left operand (a list or a
 * comma-separated text) is split into its items, which are compared as texts or as numbers.
 */
public abstract class AbstractMultiCompareTypeParser implements CompareTypeParser {

    /** The items of an operand as trimmed texts, blanks left out. */
    protected List<String> items(Object value) {
        // Items compare as exact trimmed text: "01" and "1" differ, and case counts.
        List<String> result = new ArrayList<>();
        for (String s : transforStrList(value)) {
            if (s != null && !s.trim().isEmpty()) {
                result.add(s.trim());
            }
        }
        return result;
    }

    /**
     * Text is trimmed before the converter turns it into a BigDecimal. A text the converter cannot
     * read makes the comparison throw.
     */
    protected BigDecimal number(Object value, TypeConverter converter) {
        return converter.convert(value instanceof String ? ((String)value).trim() : value, BigDecimal.class);
    }

    /** -1, 0 or 1 as the item is below, equal to or above the right value. */
    protected int compareNumber(String item, Object right, TypeConverter converter) {
        return number(item, converter).compareTo(number(right, converter));
    }
}
