/*
 * Splits both operands into trimmed items and compares them as texts, never as numbers.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import java.util.List;

import de.odysseus.el.misc.TypeConverter;

/**
 * 包含全部: the left values contain every right value.
 */
public class ContainAllCompareTypeParserImpl extends AbstractMultiCompareTypeParser {

    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        List<String> values = items(left);
        List<String> wanted = items(right);
        // containsAll of an empty list is true, so an empty right side is ruled out first.
        return !wanted.isEmpty() && values.containsAll(wanted);
    }
}
