package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

/**
 * 任一等于: at least one left value equals the right value.
 */
public class AnyEqualCompareTypeParserImpl extends AbstractMultiCompareTypeParser {

    /**
     * The right is taken whole and not split. A right of "a,b" can match no item, since the left
     * is split at commas.
     */
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        String expected = String.valueOf(right).trim();
        return items(left).contains(expected);
    }
}
