/*
 * Splits both operands into trimmed text items; the result is the negation of the contain-any
 * test.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import java.util.List;

import de.odysseus.el.misc.TypeConverter;

/**
 * 不包含: the left values contain none of the right values.
 */
public class NotContainCompareTypeParserImpl extends AbstractMultiCompareTypeParser {

    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        List<String> values = items(left);
        for (String w : items(right)) {
            if (values.contains(w)) {
                return false;
            }
        }
        // An empty right side has nothing to exclude, so the result is true.
        return true;
    }
}
