/*
 * Splits both operands into trimmed text items and returns true at the first right item found
 * among the left ones.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import java.util.List;

import de.odysseus.el.misc.TypeConverter;

/**
 * 包含任一: the left values contain at least one right value.
 */
public class ContainAnyCompareTypeParserImpl extends AbstractMultiCompareTypeParser {

    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        List<String> values = items(left);
        // An empty right side finds nothing and gives false; for example, left [a, b] and right
        // [b, c] is true at b.
        for (String w : items(right)) {
            if (values.contains(w)) {
                return true;
            }
        }
        return false;
    }
}
